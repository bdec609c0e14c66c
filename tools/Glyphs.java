import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Renders the printable ASCII characters of a system font as 1-bit glyphs for tools/make-data.py.
 * Usage: java tools/Glyphs.java SIZE BOLD(0|1). Prints "size LINEHEIGHT", then one line per
 * character 32..126: "ADVANCE ROWS" where ROWS is LINEHEIGHT strings of ADVANCE '0'/'1'.
 */
public class Glyphs {
	public static void main(String[] args) {
		Font font = new Font(Font.SANS_SERIF, "1".equals(args[1]) ? Font.BOLD : Font.PLAIN, Integer.parseInt(args[0]));
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(font);
		int h = fm.getAscent() + fm.getDescent();
		StringBuilder out = new StringBuilder("size " + h + "\n");
		for (char c = 32; c < 127; c++) {
			int w = Math.max(1, fm.charWidth(c));
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(font);
			g.drawString(String.valueOf(c), 0, fm.getAscent());
			out.append(w);
			for (int y = 0; y < h; y++) {
				out.append(' ');
				for (int x = 0; x < w; x++) {
					out.append((img.getRGB(x, y) & 0xFF) > 127 ? '1' : '0');
				}
			}
			out.append('\n');
		}
		System.out.print(out);
	}
}
