import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's store and trial service, which is an outside billing service and is not
 * rebuilt here. It answers as an unpaid trial with no store in reach: the game then hides its store
 * item and, after the last course, shows its trial message and goes back to the main menu.
 */
public final class Platform {
    private static String notice;

    public static boolean isTrial() {
        return true;
    }

    public static boolean isPurchased(int key) {
        return false;
    }

    public static boolean isAvailable() {
        return false;
    }

    public static boolean supportsExtraItem() {
        return false;
    }

    public static void showNotice(String text, int kind) {
        notice = text;
    }

    public static void playSound(String text, int kind) {
        notice = text;
    }

    public static void drawScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        if (notice != null) {
            g.setColor(0xffffff);
            g.drawString(notice, g.getClipWidth() / 2, g.getClipHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }
}
