import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SceneRendererTest
{
	/** A renderer on the 240x320 screen that draws the paths (mode 1). */
	static void renderer()
	{
		AnimationTest.init();		// the headless J2SE device, for lcdui Images
		new SceneRenderer(TrigMath.buildSinTable(TrigMathTest.sinFile()), null);
		SceneRenderer.screenWidth = 240;
		SceneRenderer.screenHeight = 320;
		SceneRenderer.setMode((byte) 1);
	}

	/** Renders the scene on black and counts the pixels of one colour. */
	static int drawn(int colour)
	{
		Image img = Image.createImage(240, 320);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		SceneRenderer.render(g);
		int px[] = new int[240 * 320], n = 0;
		img.getRGB(px, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < px.length; i++) if ((px[i] & 0xffffff) == colour) n++;
		return n;
	}

	@Test
	public void aBowledBallIsRecordedAndDrawnInItsPathColour()
	{
		renderer();
		// released 2 m up at 9 m short of the middle, 30 m/s forward and 2 m/s down (cm, 16.16)
		Game.launch(0, -900 << 16, 200 << 16, 0, 3000 << 16, -200 << 16);
		SceneRenderer.startPath(0, -900 << 16, 200 << 16, 0, 3000 << 16, -200 << 16, 1);
		int ball[] = new int[3], lowest = Integer.MAX_VALUE;
		for (int i = 0; i < 60 && SceneRenderer.phase < 2; i++)
		{
			SceneRenderer.step();
			Game.getBallPosition(ball);
			lowest = Math.min(lowest, ball[2]);
		}
		assertEquals("the ball passed the far end", 2, SceneRenderer.phase);
		assertTrue("it bounced", lowest < 10 << 16 && ball[2] > 40 << 16);
		int red = drawn(0xff0000);		// path 1's colour
		assertTrue("path pixels: " + red, red > 50);
	}

	@Test
	public void aSlowBallFillsItsPathAndStillReachesTheFarEnd()
	{
		renderer();
		// rolled from the middle at 1.5 m/s: some 7 s, more steps than the path's 151 points
		Game.launch(0, 0, 0, 0, 150 << 16, 0);
		SceneRenderer.startPath(0, 0, 0, 0, 150 << 16, 0, 2);
		for (int i = 0; i < 400 && SceneRenderer.phase < 2; i++)
		{
			SceneRenderer.step();
		}
		assertEquals("the ball passed the far end", 2, SceneRenderer.phase);
		int yellow = drawn(0xffff00);	// path 2's colour
		assertTrue("path pixels: " + yellow, yellow > 50);
	}
}
