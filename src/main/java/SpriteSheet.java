import javax.microedition.lcdui.Graphics;

// The sheet an Animation draws from: a .spr file is SpriteFont data, and a frame id is a
// SpriteFont frame.
public class SpriteSheet
{
	public SpriteFont font = new SpriteFont();
	
	// load a sheet with its own palettes; null if the file cannot be read
	public static SpriteSheet load(String path)
	{
		return (load(path, null, 0));
	}
	
	// load a sheet and draw it with palette paletteNumber. The palette file, when it can
	// be read, replaces the sheet's palettes: it holds whole palettes one after another, each
	// as many 32-bit little-endian ARGB entries as the sheet's palettes have.
	public static SpriteSheet load(String path, String palettePath, int paletteNumber)
	{
		byte data[] = ResourceLoader.loadFile(path);
		if (data == null) return (null);
		
		SpriteSheet sheet = new SpriteSheet();
		SpriteFont f = sheet.font;
		f.loadData(data, 0);
		
		byte pal[] = (palettePath != null) ? ResourceLoader.loadFile(palettePath) : null;
		if (pal != null)
		{
			int n = f.paletteSize, pos = 0;
			f.paletteCount = pal.length / (n * 4);
			for (int p = 0; p < f.paletteCount; p++)
			{
				f.palettes[p] = new int[n];
				for (int c = 0; c < n; c++, pos += 4) f.palettes[p][c] = ((int)pal[pos] & 0xff) | (((int)pal[pos + 1] & 0xff) << 8) | (((int)pal[pos + 2] & 0xff) << 16) | (((int)pal[pos + 3]) << 24);
			}
		}
		
		f.setPaletteIndex(paletteNumber);
		f.buildPaletteImages(f.currentPalette, 0, -1, -1);
		return (sheet);
	}
	
	// draw a frame with its reference pixel (refX, refY) at (x, y); flip bit 1 mirrors it
	// left-right and bit 2 up-down, about that point
	public void draw(Graphics g, int x, int y, int frameId, int refX, int refY, int flip)
	{
		font.drawFrame(g, frameId, ((flip & 1) != 0) ? x + refX : x - refX, ((flip & 2) != 0) ? y + refY : y - refY, flip, 0, 0);
	}
}
