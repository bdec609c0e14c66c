/**
 * Holds global mutable options as static fields with their starting values; nothing in this class
 * reads, stores or checks them.
 */
public final class Settings {
    public static boolean soundEnabled    = false;
    public static boolean musicEnabled    = false;
    public static boolean vibrationEnabled = true;
    /**
     * Integer option that starts at 2; no range is enforced here.
     */
    public static int     volumeSteps     = 2;
    public static boolean pauseOnFocusLoss = false;
    public static int     defaultSpeed    = 1;
    public static boolean hapticsEnabled  = true;
    public static boolean fullScreen      = false;
    public static boolean showFps         = true;
    public static int     retryCount      = 1;
    public static boolean debugOverlay    = false;
    public static boolean autoSave        = true;
    public static boolean tutorialSeen    = false;
    public static boolean alwaysOn        = false;
    public static boolean invertY         = false;
    public static boolean netEnabled      = false;
    public static boolean hintsEnabled    = true;
    public static boolean showIntro       = true;
}
