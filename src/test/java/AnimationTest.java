import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test data (walk.spr, walk.anim, walkpal.bin): 4 frames of 4x4, frame i filled with colour
// index i + 1. Sequence 0 stops (2 ticks a frame) with lists for headings 0 [0 1 2 3] and
// 4 [3 2 1 0]; sequence 1 loops (3 ticks) for heading 2; sequence 2 bounces (1 tick) for heading 6.
public class AnimationTest
{
	@BeforeClass
	public static void init()
	{
		// a J2SE device without a screen, so that lcdui Images can be made and drawn on
		J2SEDevice device = new J2SEDevice();
		device.init(new EmulatorContext()
		{
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		});
		DeviceFactory.setDevice(device);
		ResourceLoader.init(new MIDlet()
		{
			protected void startApp() {}
			protected void pauseApp() {}
			protected void destroyApp(boolean unconditional) {}
		});
	}

	@Test
	public void frameForATickAndHeadingFollowsStopLoopAndBounce()
	{
		Animation anim = new Animation("walk");
		assertEquals(2, anim.getFrameId(0, 5, 0));
		assertEquals(3, anim.getFrameId(0, 100, 0));
		// a heading without a list takes the nearest one, clockwise first: 7 -> 0, 3 -> 4, 2 -> 4
		assertEquals(1, anim.getFrameId(0, 2, 7));
		assertEquals(2, anim.getFrameId(0, 2, 3));
		assertEquals(2, anim.getFrameId(0, 2, 2));
		assertEquals(0, anim.getFrameId(1, 13, 2));
		assertEquals(1, anim.getFrameId(1, 17, 5));
		int bounce[] = {0, 1, 2, 3, 2, 1, 0, 1};
		for (int tick = 0; tick < bounce.length; tick++) assertEquals(bounce[tick], anim.getFrameId(2, tick, 6));
		assertEquals(-1, anim.getFrameId(3, 0, 0));
	}

	@Test
	public void drawPutsTheFramesReferencePixelAtThePointInTheChosenPalette()
	{
		Animation anim = new Animation("walk", 1);		// palette 1 of walkpal.bin: index 1 0x102030, 2 0x405060
		Image img = Image.createImage(16, 16);
		Graphics g = img.getGraphics();
		anim.draw(g, 8, 8, 0, 2, 0, 1, 1, 0);			// frame 1 over 7..10 both ways
		anim.draw(g, 4, 4, 0, 0, 0, 1, 1, 1);			// frame 0 over 3..6, mirrored about x = 4: 1..4 across
		assertEquals(0xff405060, pixel(img, 7, 7));
		assertEquals(0xff405060, pixel(img, 10, 10));
		assertEquals(0xffffffff, pixel(img, 11, 11));
		assertEquals(0xff102030, pixel(img, 1, 3));
		assertEquals(0xff102030, pixel(img, 4, 6));
		assertEquals(0xffffffff, pixel(img, 5, 3));
	}

	private static int pixel(Image img, int x, int y)
	{
		int px[] = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return (px[0]);
	}
}
