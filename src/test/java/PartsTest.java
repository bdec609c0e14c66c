import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

// The parts of ResourceLoader and PlaybackThread that the game does not call, used as a caller would, on the
// running emulator (its record stores and media players).
public class PartsTest
{
	@BeforeClass
	public static void emulator()
	{
		// The game runs beside the tests with sound off, so only the tests' sounds play.
		GameHost.toMainMenu();
	}

	@Test
	public void aRecordWrittenIsReadBack()
	{
		assertNull(ResourceLoader.readRecord("parts"));
		byte[] data = {3, 1, 4, 1, 5};
		assertEquals(true, ResourceLoader.writeRecord("parts", data, 4));
		assertArrayEquals(new byte[] {3, 1, 4, 1}, ResourceLoader.readRecord("parts"));
		// A second write replaces the record rather than adding one.
		ResourceLoader.writeRecord("parts", data, 5);
		assertArrayEquals(data, ResourceLoader.readRecord("parts"));
	}

	@Test
	public void queuedSoundsPlayOnTheGamesPlayers()
	{
		PlaybackThread audio = new PlaybackThread();
		new Thread(audio).start();
		audio.queuePlay(5, 100);
		GameHost.waitFor("the effect", 5, () -> GameCanvas.playingSoundId == 5 && GameCanvas.gameMusic != null && GameCanvas.gameMusic.getState() == 400);
		assertEquals(5, audio.currentPlay);
		audio.queueLoop(22, 100);
		GameHost.waitFor("the music", 5, () -> GameCanvas.music != null && GameCanvas.music.getState() == 400);
		assertEquals(22, audio.currentLoop);
		audio.stopLoop();
		assertNull(GameCanvas.music);
		audio.running = false;
	}
}
