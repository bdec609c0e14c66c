import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SceneRendererTest
{
	@Test
	public void aBowledBallIsRecordedAndDrawnInItsPathColour()
	{
		AnimationTest.init();		// the headless J2SE device, for lcdui Images
		new SceneRenderer(TrigMath.buildSinTable(TrigMathTest.sinFile()), null);
		SceneRenderer.screenWidth = 240;
		SceneRenderer.screenHeight = 320;
		SceneRenderer.setMode((byte) 1);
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
		Image img = Image.createImage(240, 320);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		SceneRenderer.render(g);
		int px[] = new int[240 * 320], red = 0;
		img.getRGB(px, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < px.length; i++) if ((px[i] & 0xffffff) == 0xff0000) red++;		// path 1's colour
		assertTrue("path pixels: " + red, red > 50);
	}
}
