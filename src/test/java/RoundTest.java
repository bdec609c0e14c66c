import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest
{
	static void toHole()
	{
		GameHost.waitFor("the hole to load", 60, () -> GameCanvas.selectedIndex == 3 && GameCanvas.stateTick >= 22);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the hole preview", 20, () -> GameCanvas.selectedIndex == 15);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the 3-D view", 20, () -> GameCanvas.selectedIndex == 4 && GameCanvas.gameState == 0);
	}

	/** The scorecard is up (menuId stays 13 while the next hole is played). */
	static boolean onCard()
	{
		return GameCanvas.selectedIndex == 11 && GameCanvas.menuId == 13;
	}

	/** The main menu: the game is started, or the round that a test left is quit from the pause menu. */
	static void mainMenu()
	{
		if (GameCanvas.midlet == null)
		{
			GameHost.toMainMenu();
			return;
		}
		GameHost.waitFor("aiming", 30, () -> GameCanvas.gameState == 0 && GameCanvas.swingMeterState == 2);
		GameHost.press(GameHost.LEFT_SOFT);
		GameHost.frames(10);
		GameHost.choose(61);
		GameHost.choose(64);
		for (int i = 0; i < 8 && GameCanvas.menuId != 16; i++)
		{
			GameHost.press(GameHost.RIGHT_SOFT);
		}
		GameHost.waitFor("the main menu", 10, () -> GameCanvas.selectedIndex == 11 && GameCanvas.menuId == 16);
	}

	/** A quick round's first hole. */
	static void newQuickRound()
	{
		mainMenu();
		GameHost.choose(10);
		toHole();
		GameHost.waitFor("the power meter", 20, () -> GameCanvas.swingMeterState == 2);
	}

	static void hold(int keyCode, int frames)
	{
		GameHost.waitFor("keys", 10, () -> GameCanvas.keyBlockTicks == 0);
		GameHost.keypad().keyPressed(keyCode);
		GameHost.frames(frames);
		GameHost.keypad().keyReleased(keyCode);
		GameHost.frames(2);
	}

	/** Locks the power once it reaches percent, then the accuracy once it reads within [lo, hi]. */
	static void swingAt(int percent, int lo, int hi)
	{
		GameHost.waitFor("power", 20, () -> GameCanvas.swingMeterValue >= percent << 16 && GameCanvas.swingMeterSpeed > 0 && GameCanvas.keyBlockTicks == 0);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("accuracy", 20, () -> GameCanvas.swingMeterState == 6 && GameCanvas.swingMeterValue >> 16 >= lo && GameCanvas.swingMeterValue >> 16 <= hi);
		GameHost.press(GameHost.FIRE);
	}

	/** On how many of the last swing's flight frames the map view's origin moved. */
	static int viewMoves;

	/**
	 * Locks the power near 60 and the accuracy in the middle; a picked-up hole is closed with fire.
	 * Returns the frames drawn while the ball flew.
	 */
	static int swing()
	{
		GameHost.waitFor("aiming", 60, () -> GameCanvas.gameState == 0 && GameCanvas.swingMeterState == 2 && GameCanvas.roundState == 1 || GameCanvas.gameState == 56 || onCard());
		if (GameCanvas.gameState == 56)
		{
			GameHost.press(GameHost.FIRE);
			GameHost.frames(20);
			return 0;
		}
		if (onCard())
		{
			return 0;
		}
		GameHost.waitFor("power", 20, () -> GameCanvas.swingMeterValue >= 54 << 16 && GameCanvas.swingMeterSpeed > 0);
		GameHost.press(GameHost.FIRE);
		if (GameCanvas.swingMeterState != 8)
		{
			GameHost.waitFor("accuracy", 20, () -> GameCanvas.swingMeterState == 6 && Math.abs(GameCanvas.swingMeterValue >> 16) <= 1);
			GameHost.press(GameHost.FIRE);
		}
		long[] flight = {0, 0, 0};
		viewMoves = 0;
		GameHost.waitFor("the shot", 60, () -> {
			if (GameCanvas.gameState == 5 && GameCanvas.clock != flight[1])
			{
				flight[0]++;
				flight[1] = GameCanvas.clock;
				long view = (long) GameCanvas.mapViewOrigin[0] << 32 | GameCanvas.mapViewOrigin[1] & 0xFFFFFFFFL;
				viewMoves += flight[0] > 1 && view != flight[2] ? 1 : 0;
				flight[2] = view;
			}
			return GameCanvas.gameState == 0 && GameCanvas.roundState == 1 && GameCanvas.stateEntered || GameCanvas.gameState == 56 || onCard();
		});
		return (int) flight[0];
	}

	@Test
	public void aQuickRoundIsPlayedHoleByHoleToTheScorecard()
	{
		newQuickRound();
		assertEquals(3, GameCanvas.roundHoleCount);
		assertEquals(0, GameCanvas.holeStrokeCount);
		int[] tee = GameCanvas.ballPos.clone();
		int drive = swing();
		// The map view follows the ball.
		assertTrue("the map view moved " + viewMoves + " times in " + drive + " frames", viewMoves > 5);
		// The stroke is counted under the one name the hole-out and the card read (water or out of
		// bounds add two).
		assertEquals(GameCanvas.lie == 1 || GameCanvas.lie == 2 ? 3 : 1, GameCanvas.holeStrokeCount);
		// The next shot starts where the ball lies (the field's finished slot is skipped).
		assertEquals(0, GameCanvas.playerOnTurn);
		assertEquals(GameCanvas.ballPos[0], GameCanvas.playerPos[0]);
		assertEquals(GameCanvas.ballPos[1], GameCanvas.playerPos[1]);
		assertTrue(GameCanvas.ballPos[1] != tee[1] || GameCanvas.ballPos[0] != tee[0] || GameCanvas.lie != 0);
		// The second shot flies over its frames as the first did (its playback starts at the first checkpoint).
		int flown = swing();
		assertTrue("flew " + flown + " frames of " + GameCanvas.shotPointCount, flown > GameCanvas.shotPointCount / 2);
		for (int i = 0; i < 20 && !onCard(); i++)
		{
			swing();
		}
		GameHost.waitFor("the scorecard", 20, () -> onCard());
		// The card holds the hole's score against par; the standings read the ranking the sort wrote.
		int score = GameCanvas.grid[0][0];
		assertTrue("score " + score, score >= -3 && score <= 9);
		assertEquals(score, GameCanvas.cardTotals[0]);
		assertTrue(GameCanvas.standingsOrder == GameCanvas.rankOrder);
		GameHost.frames(10);
		GameHost.press(GameHost.FIRE);
		toHole();
		assertEquals(1, GameCanvas.roundHoleIndex);
		assertEquals(0, GameCanvas.holeStrokeCount);
	}

	@Test
	public void theAimTurnsTheClubChangesAndKey0ChangesTheView() throws Exception
	{
		newQuickRound();
		// The ground's strips run from the view's left edge (cell 64) to its right (cell 0): with water
		// at the right edge only, each row's left end is drawn in the colour of the rest.
		java.util.Arrays.fill(GameCanvas.pixelData, (byte) 1);
		for (int row = 0; row < 83; row++)
		{
			GameCanvas.pixelData[row * 65] = 4;
		}
		step("drawStrips");
		int[] near = new int[100];
		GameCanvas.backdropImage.getRGB(near, 0, 100, 0, 370, 100, 1);
		assertEquals(near[50], near[3]);
		int angle = GameCanvas.startAngle;
		hold(GameHost.LEFT, 10);
		assertTrue(GameCanvas.startAngle != angle);
		int club = GameCanvas.selectedClubIndex;
		GameHost.press(GameHost.POUND);
		assertTrue(GameCanvas.selectedClubIndex != club);
		GameHost.press(GameHost.STAR);
		assertEquals(club, GameCanvas.selectedClubIndex);
		// Key 0: the overhead map, where the aim turns too; again: free look; again: back to the 3-D view.
		GameHost.press('0');
		assertEquals(1, GameCanvas.cursorRow);
		angle = GameCanvas.startAngle;
		hold(GameHost.RIGHT, 10);
		assertTrue(GameCanvas.startAngle != angle);
		int[] map = GameCanvas.mapViewOrigin.clone();
		GameHost.press('0');
		assertEquals(48, GameCanvas.gameState);
		// The free look starts where the map view was.
		assertEquals(map[0], GameCanvas.mapViewOrigin[0]);
		assertEquals(map[1], GameCanvas.mapViewOrigin[1]);
		// A tap whose press and release come before the frame that leaves the free look leaves no key held.
		GameHost.keypad().keyPressed('0');
		GameHost.keypad().keyReleased('0');
		GameHost.frames(2);
		assertEquals(0, GameCanvas.gameState);
		assertEquals(0, GameCanvas.cursorRow);
		assertEquals(0, GameCanvas.keyState);
		// So the next press counts.
		GameHost.press('0');
		assertEquals(1, GameCanvas.cursorRow);
		// Free look, then the 3-D view again, where the next test starts.
		GameHost.press('0');
		GameHost.press('0');
		// Turned right till the flag is at the view's left end: the lie's label slides left and rests there.
		GameHost.keypad().keyPressed(GameHost.RIGHT);
		GameHost.waitFor("the label's end", 10, () -> GameCanvas.bannerOffset <= -74);
		long end = GameCanvas.clock + 10;
		int[] lowest = {0};
		GameHost.waitFor("10 frames", 10, () -> {
			lowest[0] = Math.min(lowest[0], GameCanvas.bannerOffset);
			return GameCanvas.clock >= end;
		});
		GameHost.keypad().keyReleased(GameHost.RIGHT);
		GameHost.frames(2);
		assertEquals(-74, lowest[0]);
	}

	/** Accuracy outside -4..4 is a mishit: the stroke counts and the ball stays. */
	@Test
	public void aMishitCountsAStrokeAndLeavesTheBall()
	{
		newQuickRound();
		int[] tee = GameCanvas.ballPos.clone();
		swingAt(60, 8, 10);
		GameHost.waitFor("the next shot", 30, () -> GameCanvas.gameState == 0 && GameCanvas.holeStrokeCount == 1 && GameCanvas.swingMeterState == 2);
		assertEquals(tee[0], GameCanvas.ballPos[0]);
		assertEquals(tee[1], GameCanvas.ballPos[1]);
	}

	/** Out of bounds costs the stroke and two more, and the shot is played again from the same place. */
	@Test
	public void aShotOutOfBoundsCostsTwoStrokesMoreAndIsPlayedAgain()
	{
		newQuickRound();
		for (int i = 0; i < 3 && GameCanvas.lie != 2; i++)
		{
			int strokes = GameCanvas.holeStrokeCount;
			int[] from = GameCanvas.ballPos.clone();
			// Square to the hole, which runs up the map from its middle.
			GameCanvas.startAngle = 0;
			swingAt(90, -1, 1);
			GameHost.waitFor("the next shot", 60, () -> GameCanvas.gameState == 0 && GameCanvas.holeStrokeCount > strokes && GameCanvas.swingMeterState == 2);
			if (GameCanvas.lie == 2)
			{
				assertEquals(strokes + 3, GameCanvas.holeStrokeCount);
				assertEquals(from[0], GameCanvas.ballPos[0]);
				assertEquals(from[1], GameCanvas.ballPos[1]);
			}
		}
		assertEquals(2, GameCanvas.lie);
	}

	/** A ball that comes to rest inside the gimme distance is holed with one more stroke, and the hole's result follows. */
	@Test
	public void aBallAtRestInsideTheGimmeDistanceIsHoled()
	{
		newQuickRound();
		// A shot into the water or out of bounds (gameState 9) is played again till one comes to rest.
		do
		{
			// The shot is played again once aiming is back.
			GameHost.waitFor("aiming", 60, () -> GameCanvas.gameState == 0 && GameCanvas.swingMeterState == 2 && GameCanvas.roundState == 1);
			swingAt(60, -1, 1);
			GameHost.waitFor("the lie", 60, () -> GameCanvas.gameState == 11 || GameCanvas.gameState == 9);
		}
		while (GameCanvas.gameState == 9);
		int strokes = GameCanvas.holeStrokeCount;
		GameCanvas.ballPos[0] = GameCanvas.holePos[0] + 65536 / 2;
		GameCanvas.ballPos[1] = GameCanvas.holePos[1];
		// The hole is given: the ball goes in, the stroke counts and the result is shown.
		GameHost.waitFor("the result", 60, () -> GameCanvas.gameState == 52);
		assertEquals(strokes + 1, GameCanvas.holeStrokeCount);
		assertEquals(GameCanvas.holePos[0], GameCanvas.ballPos[0]);
		GameHost.waitFor("the scorecard", 20, () -> onCard());
		GameHost.frames(10);
		GameHost.press(GameHost.FIRE);
		toHole();
	}

	/** Side spin held in flight is what the landing turns the ball by (halved in the rough, none in a bunker). */
	@Test
	public void sideSpinHeldInFlightTurnsTheBallWhereItLands()
	{
		newQuickRound();
		swingAt(60, -1, 1);
		// Left: side spin; Up: top spin, which a bunker takes away with the side spin.
		GameHost.keypad().keyPressed(GameHost.UP);
		GameHost.keypad().keyPressed(GameHost.LEFT);
		GameHost.waitFor("the lie", 60, () -> GameCanvas.gameState == 11 || GameCanvas.gameState == 9);
		GameHost.keypad().keyReleased(GameHost.UP);
		GameHost.keypad().keyReleased(GameHost.LEFT);
		// Water and out of bounds (state 9) take no landing.
		assertTrue("turned by " + GameCanvas.sideSpinTurn, GameCanvas.sideSpinTurn < 0 || GameCanvas.topSpinLevel == 0 || GameCanvas.gameState == 9);
	}

	/** Runs one of the game's own private steps. */
	static Object step(String name, Object... args) throws Exception
	{
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, int.class);
		java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** Each hole's wind: Easy 0..3, Normal 0..6, Hard 3..9. */
	@Test
	public void theWindRangeFollowsTheDifficulty() throws Exception
	{
		newQuickRound();
		int[][] range = {{0, 3}, {0, 6}, {3, 9}};
		for (int difficulty = 0; difficulty < 3; difficulty++)
		{
			GameCanvas.difficulty = difficulty;
			int min = 99, max = -1;
			for (int i = 0; i < 200; i++)
			{
				step("rollWind");
				min = Math.min(min, GameCanvas.windStrength);
				max = Math.max(max, GameCanvas.windStrength);
			}
			assertEquals(range[difficulty][0], min);
			assertEquals(range[difficulty][1], max);
		}
		GameCanvas.difficulty = 0;
	}

	/** A hole's result against par earns a career golfer its bonus: a hole in one 10,000, then albatross to bogey. */
	@Test
	public void theResultIsTakenAgainstTheHolesPar() throws Exception
	{
		newQuickRound();
		int par = (Byte) step("readLevelByte", GameCanvas.aimAngle);
		int[] bonus = {8000, 4000, 1500, 500, 0};
		GameCanvas.careerNotStarted = false;
		for (int strokes = par - 3; strokes <= par + 2; strokes++)
		{
			GameCanvas.holeStrokeCount = (byte) strokes;
			GameCanvas.resultTimer = -1;
			step("updateResults");
			assertEquals(strokes == 1 ? 10000 : bonus[Math.min(strokes - par + 3, 4)], GameCanvas.deltaTime);
		}
		GameCanvas.careerNotStarted = true;
		GameCanvas.holeStrokeCount = 0;
	}

	@Test
	public void aFullTeeShotStopsBetweenTheClubsCarryAndItsFullRange()
	{
		mainMenu();
		GameHost.choose(12);
		// Golfer 1, course A, hole 3 (520 yd, par 5).
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		toHole();
		GameHost.waitFor("power", 60, () -> GameCanvas.swingMeterState == 2 && GameCanvas.roundState == 1 && GameCanvas.swingMeterSpeed > 0);
		int club = GameCanvas.selectedClubIndex;
		int[] tee = GameCanvas.ballPos.clone();
		GameCanvas.windStrength = 0;
		GameHost.press(GameHost.FIRE);
		// The power is locked at the top of the meter: the club's whole range.
		GameCanvas.lockedSwingPower = 100 << 16;
		GameHost.waitFor("accuracy", 20, () -> GameCanvas.swingMeterState == 6 && Math.abs(GameCanvas.swingMeterValue >> 16) <= 1);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the shot", 60, () -> GameCanvas.gameState == 0 && GameCanvas.roundState == 1 && GameCanvas.stateEntered);
		double yards = Math.hypot(GameCanvas.ballPos[0] - tee[0], GameCanvas.ballPos[1] - tee[1]) / 2 / 65536;
		// /s: colCache is the club's carry at full power, rowCache its carry and roll on the fairway.
		String range = club + ": " + yards + " yd, table " + GameCanvas.colCache[0][club] + ".." + GameCanvas.rowCache[0][club];
		assertTrue(range, yards >= GameCanvas.colCache[0][club] * 0.95 && yards <= GameCanvas.rowCache[0][club] * 1.05);
	}
}
