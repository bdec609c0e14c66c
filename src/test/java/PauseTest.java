/*
 * Checks that the game lets go of its music when the MIDlet is paused or another screen covers the
 * canvas, and starts the menu music again on return; the calls to pauseApp and startApp stand in
 * for the platform's own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest
{
	static void menuMusicPlays()
	{
		// State 400 is the MMAPI Player.STARTED, so a created but stopped player does not pass.
		GameHost.waitFor("the menu music", 5, () -> GameCanvas.playingSoundId == 22 && GameCanvas.gameMusic != null && GameCanvas.gameMusic.getState() == 400);
	}

	@Test
	public void pausingStopsTheMusicAndResumingPlaysItAgain()
	{
		GameHost.start();
		// Sound on: the answer starts the menu music.
		GameHost.press(GameHost.FIRE);
		menuMusicPlays();
		ProjectMain midlet = (ProjectMain) GameCanvas.midlet;

		midlet.pauseApp();
		assertTrue(GameCanvas.effectsSuspended);
		assertNull(GameCanvas.gameMusic);
		midlet.startApp();
		// The game resumes on its own frames, so the flag is awaited rather than checked at once.
		GameHost.waitFor("the game to run again", 5, () -> !GameCanvas.effectsSuspended);
		menuMusicPlays();

		// Another screen over the canvas (a call, say) does the same.
		Display display = Display.getDisplay(midlet);
		display.setCurrent(new Form("call"));
		GameHost.waitFor("the music to stop", 5, () -> GameCanvas.gameMusic == null && GameCanvas.effectsSuspended);
		display.setCurrent(ProjectMain.gameCanvas);
		menuMusicPlays();
		assertEquals(12, GameCanvas.selectedIndex);
	}
}
