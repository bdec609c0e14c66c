import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsToTheMainMenuAndExitEndsTheMidlet()
	{
		GameHost.toMainMenu();
		// No saved round and no store: the rows are quick round, career, practice, options, exit.
		assertEquals(5, GameCanvas.menuRowCount);
		assertEquals(10, GameHost.slotValue(0));
		GameHost.choose(15);
		GameHost.waitFor("exit question", 5, () -> GameCanvas.menuId == 7);
		GameHost.press(GameHost.UP);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the MIDlet to end", 10, () -> ProjectMain.gameCanvas == null);
		assertNull(GameCanvas.loop);
	}
}
