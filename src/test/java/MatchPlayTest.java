import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Career match play against the computer golfer, played through the keys from a new start. */
public class MatchPlayTest
{
	@Before
	public void atMainMenu()
	{
		if (GameCanvas.midlet != null)
		{
			((ProjectMain) GameCanvas.midlet).quit();
			GameHost.restart();
		}
		GameHost.toMainMenu();
	}

	/** Runs one of the game's own private methods. */
	private static Object call(String name, Object... args) throws Exception
	{
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
		{
			types[i] = int.class;
		}
		java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** A new career's golfer, course A and its match play event (opened as its course points would), to the tee. */
	private static void toMatchPlayTee() throws Exception
	{
		GameHost.choose(11);
		if (GameCanvas.menuId == 57)
		{
			GameHost.choose(65);
		}
		GameHost.press(GameHost.FIRE);
		call("setEventState", 0, 2, 2);
		GameHost.press(GameHost.FIRE);
		assertEquals(53, GameCanvas.menuId);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		RoundTest.toHole();
		assertEquals(1, GameCanvas.roundFormat);
		assertEquals(9, GameCanvas.roundHoleCount);
	}

	@Test
	public void theComputerGolferTakesItsTurnsAndBothResultsGoOnTheCard() throws Exception
	{
		toMatchPlayTee();
		int computerTurns = 0;
		int hole = 0;
		for (; hole < 3 && computerTurns == 0; hole++)
		{
			if (hole > 0)
			{
				GameHost.frames(10);
				GameHost.press(GameHost.FIRE);
				RoundTest.toHole();
			}
			// The opponent is the event's golfer 3; its shots for the hole were found as the hole loaded.
			assertEquals(3, GameCanvas.playerTypeFlags[1]);
			assertTrue(GameCanvas.cpuPlannedShotCount > 0);
			for (int i = 0; i < 40 && !RoundTest.onCard(); i++)
			{
				if (GameCanvas.playerOnTurn == 0)
				{
					RoundTest.swing();
					continue;
				}
				// No key is pressed while the computer plays; its stroke count rises.
				int strokes = GameCanvas.savedStrokeCounts[1];
				GameHost.waitFor("the computer's turn", 30, () -> GameCanvas.playerOnTurn == 0 || RoundTest.onCard());
				assertTrue(GameCanvas.savedStrokeCounts[1] > strokes || RoundTest.onCard());
				computerTurns++;
			}
			GameHost.waitFor("the scorecard", 20, () -> RoundTest.onCard());
		}
		assertTrue(computerTurns > 0);
		// The match card (two rows, hole by hole) holds both golfers' results against par.
		assertEquals(1, GameCanvas.panelMode);
		assertEquals(GameCanvas.ballStates[0], GameCanvas.grid[0][hole - 1]);
		assertEquals(GameCanvas.ballStates[1], GameCanvas.grid[1][hole - 1]);
		GameHost.frames(10);
		GameHost.press(GameHost.FIRE);
		RoundTest.toHole();
		assertEquals(hole, GameCanvas.roundHoleIndex);
		assertTrue(GameCanvas.cpuPlannedShotCount > 0);
	}

	@Test
	public void aMatchDecidedForTheComputerEndsTheEventLost() throws Exception
	{
		toMatchPlayTee();
		// The computer has won the first four of the nine holes; this hole the player picks up.
		for (int h = 0; h < 4; h++)
		{
			GameCanvas.grid[0][h] = 1;
			GameCanvas.roundHoles[h + 1] &= 0x7f;
		}
		GameCanvas.roundHoleIndex = 4;
		GameCanvas.holeStrokeCount = 20;
		RoundTest.swing();
		RoundTest.swing();
		GameHost.waitFor("the scorecard", 20, () -> RoundTest.onCard());
		assertEquals(9, GameCanvas.grid[0][4]);
		// The holes left go to the computer too.
		for (int h = 5; h < 9; h++)
		{
			assertEquals(1, GameCanvas.grid[0][h]);
		}
		int points = GameCanvas.creditBalance;
		GameHost.frames(10);
		GameHost.press(GameHost.FIRE);
		assertEquals(call("getString", 265), GameCanvas.currentLabel);
		GameHost.frames(10);
		GameHost.press(GameHost.FIRE);
		// Back to the course's events, the event still open and nothing paid.
		assertEquals(53, GameCanvas.menuId);
		assertEquals(2, GameCanvas.eventStates[0] >> 6 & 7);
		assertEquals(points, GameCanvas.creditBalance);
	}
}
