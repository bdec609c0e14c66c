import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RoundTest
{
	/** Each test starts the game anew: one left by another test is closed and opened again. */
	@Before
	public void newGame()
	{
		if (GameCanvas.midlet != null)
		{
			((ProjectMain) GameCanvas.midlet).quit();
			GameHost.restart();
		}
	}

	static void toHole()
	{
		GameHost.waitFor("the hole to load", 60, () -> GameCanvas.selectedIndex == 3 && GameCanvas.stateTick >= 22);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the hole preview", 20, () -> GameCanvas.selectedIndex == 15);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the 3-D view", 20, () -> GameCanvas.selectedIndex == 4 && GameCanvas.gameState == 0);
	}

	/** Locks the power near 60 and the accuracy in the middle; a picked-up hole is closed with fire. */
	static void swing()
	{
		GameHost.waitFor("aiming", 60, () -> GameCanvas.gameState == 0 && GameCanvas.cameraX == 2 && GameCanvas.roundState == 1 || GameCanvas.gameState == 56 || GameCanvas.menuId == 13);
		if (GameCanvas.gameState == 56)
		{
			GameHost.press(GameHost.FIRE);
			GameHost.frames(20);
			return;
		}
		if (GameCanvas.menuId == 13)
		{
			return;
		}
		GameHost.waitFor("power", 20, () -> GameCanvas.cameraY2 >= 54 << 16 && GameCanvas.cameraTargetX > 0);
		GameHost.press(GameHost.FIRE);
		if (GameCanvas.cameraX != 8)
		{
			GameHost.waitFor("accuracy", 20, () -> GameCanvas.cameraX == 6 && Math.abs(GameCanvas.cameraY2 >> 16) <= 1);
			GameHost.press(GameHost.FIRE);
		}
		GameHost.waitFor("the shot", 60, () -> GameCanvas.gameState == 0 && GameCanvas.roundState == 1 && GameCanvas.stateEntered || GameCanvas.gameState == 56 || GameCanvas.menuId == 13);
	}

	@Test
	public void aQuickRoundIsPlayedHoleByHoleToTheScorecard()
	{
		GameHost.toMainMenu();
		GameHost.choose(10);
		toHole();
		assertEquals(3, GameCanvas.roundHoleCount);
		assertEquals(0, GameCanvas.combatLevel);
		int[] tee = GameCanvas.ballPos.clone();
		swing();
		// The stroke is counted under the one name the hole-out and the card read.
		assertEquals(1, GameCanvas.combatLevel);
		// The next shot starts where the ball lies (the field's finished slot is skipped).
		assertEquals(0, GameCanvas.activeMask);
		assertEquals(GameCanvas.ballPos[0], GameCanvas.playerPos[0]);
		assertEquals(GameCanvas.ballPos[1], GameCanvas.playerPos[1]);
		assertTrue(GameCanvas.ballPos[1] != tee[1] || GameCanvas.ballPos[0] != tee[0] || GameCanvas.lie != 0);
		for (int i = 0; i < 20 && GameCanvas.menuId != 13; i++)
		{
			swing();
		}
		GameHost.waitFor("the scorecard", 20, () -> GameCanvas.selectedIndex == 11 && GameCanvas.menuId == 13);
		// The card holds the hole's score against par; the standings read the ranking the sort wrote.
		int score = GameCanvas.grid[0][0];
		assertTrue("score " + score, score >= -3 && score <= 9);
		assertEquals(score, GameCanvas.columnSums[0]);
		assertTrue(GameCanvas.lookupBi == GameCanvas.rankOrder);
		GameHost.frames(10);
		GameHost.press(GameHost.FIRE);
		toHole();
		assertEquals(1, GameCanvas.columnCount);
		assertEquals(0, GameCanvas.combatLevel);
	}

	@Test
	public void aFullTeeShotStopsBetweenTheClubsCarryAndItsFullRange()
	{
		GameHost.toMainMenu();
		GameHost.choose(12);
		// Golfer 1, course A, hole 3 (520 yd, par 5).
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		toHole();
		GameHost.waitFor("power", 60, () -> GameCanvas.cameraX == 2 && GameCanvas.roundState == 1 && GameCanvas.cameraTargetX > 0);
		int club = GameCanvas.cameraYaw;
		int[] tee = GameCanvas.ballPos.clone();
		GameCanvas.windStrength = 0;
		GameHost.press(GameHost.FIRE);
		// The power is locked at the top of the meter: the club's whole range.
		GameCanvas.cameraLocked = 100 << 16;
		GameHost.waitFor("accuracy", 20, () -> GameCanvas.cameraX == 6 && Math.abs(GameCanvas.cameraY2 >> 16) <= 1);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the shot", 60, () -> GameCanvas.gameState == 0 && GameCanvas.roundState == 1 && GameCanvas.stateEntered);
		double yards = Math.hypot(GameCanvas.ballPos[0] - tee[0], GameCanvas.ballPos[1] - tee[1]) / 2 / 65536;
		// /s: colCache is the club's carry at full power, rowCache its carry and roll on the fairway.
		String range = club + ": " + yards + " yd, table " + GameCanvas.colCache[0][club] + ".." + GameCanvas.rowCache[0][club];
		assertTrue(range, yards >= GameCanvas.colCache[0][club] * 0.95 && yards <= GameCanvas.rowCache[0][club] * 1.05);
	}
}
