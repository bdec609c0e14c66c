import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The menus past the main menu, played through their keys as a new user reaches them. */
public class MenusTest
{
	@Before
	public void atMainMenu()
	{
		if (GameCanvas.midlet == null)
		{
			GameHost.toMainMenu();
		}
		for (int i = 0; i < 8 && GameCanvas.selectedIndex == 11 && GameCanvas.menuId != 16; i++)
		{
			GameHost.press(GameHost.RIGHT_SOFT);
		}
		if (GameCanvas.selectedIndex != 11 || GameCanvas.menuId != 16)
		{
			// A test left the game in a round: it is closed and opened again.
			((ProjectMain) GameCanvas.midlet).quit();
			GameHost.restart();
			GameHost.toMainMenu();
		}
	}

	/** Career from the main menu: a golfer for a new career (No on "continue your career?"). */
	private static void newCareer()
	{
		GameHost.choose(11);
		if (GameCanvas.menuId == 57)
		{
			GameHost.choose(65);
		}
		assertEquals(51, GameCanvas.menuId);
	}

	private static void yes()
	{
		assertEquals(7, GameCanvas.menuId);
		GameHost.choose(64);
	}

	@Test
	public void careerPicksAGolferACourseAndAnEvent()
	{
		newCareer();
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		assertEquals(52, GameCanvas.menuId);
		assertEquals(2, GameCanvas.careerGolfer);
		assertEquals("M. Brook", GameCanvas.careerGolferName);
		// Lakeside, Highland (locked) and the shop.
		assertEquals(3, GameCanvas.menuRowCount);
		GameHost.press(GameHost.FIRE);
		assertEquals(53, GameCanvas.menuId);
		assertEquals(6, GameCanvas.menuRowCount);
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(52, GameCanvas.menuId);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the event to load", 5, () -> GameCanvas.selectedIndex == 3);
		assertEquals(5, GameCanvas.roundKind);
		assertEquals(0, GameCanvas.currentEvent);
		assertEquals(9, GameCanvas.roundHoleCount);
	}

	@Test
	public void practicePlaysTheChosenHoleOfTheChosenCourse()
	{
		GameHost.choose(12);
		assertEquals(54, GameCanvas.menuId);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		assertEquals(55, GameCanvas.menuId);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the hole to load", 5, () -> GameCanvas.selectedIndex == 3);
		assertEquals(1, GameCanvas.roundKind);
		assertEquals(2, GameCanvas.roundGolferNumber);
		assertEquals(1, GameCanvas.courseIndex);
		assertEquals(1, GameCanvas.roundHoleCount);
		assertEquals(1, GameCanvas.roundHoles[0] & 0x7f);
		RoundTest.toHole();
		int[] tee = GameCanvas.ballPos.clone();
		RoundTest.swing();
		// The next shot starts where the ball lies, as a quick round's does.
		assertTrue(GameCanvas.ballPos[1] != tee[1] || GameCanvas.ballPos[0] != tee[0] || GameCanvas.lie != 0);
		assertEquals(GameCanvas.ballPos[0], GameCanvas.playerPos[0]);
		assertEquals(GameCanvas.ballPos[1], GameCanvas.playerPos[1]);
	}

	@Test
	public void anUpgradeCostsItsPointsAndRaisesTheStat()
	{
		newCareer();
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		assertEquals(56, GameCanvas.menuId);
		// Golfer 1 starts with every stat at 1 and 20,000 points; power 1 to 2 costs 3,000.
		assertEquals(20000, GameCanvas.creditBalance);
		assertEquals(0x1111, GameCanvas.careerGolferStats);
		GameHost.press(GameHost.FIRE);
		yes();
		assertEquals(56, GameCanvas.menuId);
		assertEquals(17000, GameCanvas.creditBalance);
		assertEquals(0x1112, GameCanvas.careerGolferStats);
		GameHost.press(GameHost.FIRE);
		yes();
		GameHost.press(GameHost.FIRE);
		yes();
		assertEquals(17000 - 4500 - 6500, GameCanvas.creditBalance);
		// Level 4 to 5 costs 9,000, more than is left: no OK key, and OK opens no question.
		assertEquals(-1, GameCanvas.message);
		GameHost.press(GameHost.FIRE);
		assertEquals(56, GameCanvas.menuId);
		assertEquals(0x1114, GameCanvas.careerGolferStats);
	}

	/** Counts how often the game rewinds a sound to play it. */
	static class CountingStream extends ByteArrayInputStream
	{
		int plays;

		CountingStream()
		{
			super(new byte[0]);
		}

		public synchronized void reset()
		{
			plays++;
		}
	}

	@Test
	public void soundOffSilencesTheMenuMusic()
	{
		CountingStream music = new CountingStream();
		GameCanvas.soundStreams[22] = music;
		// The host answers No to the sound question.
		assertFalse(GameCanvas.soundSwitchOn);
		// Back from practice to the main menu starts its music when sound is on.
		GameHost.choose(12);
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(0, music.plays);
		GameHost.choose(14);
		GameHost.choose(67);
		assertEquals(77, GameCanvas.helpLines[0]);
		assertTrue(GameCanvas.soundSwitchOn);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.choose(12);
		GameHost.press(GameHost.RIGHT_SOFT);
		assertTrue(music.plays > 0);
		GameHost.choose(14);
		GameHost.choose(67);
		assertFalse(GameCanvas.soundSwitchOn);
	}

	@Test
	public void helpAboutAndStatisticsOpenFromOptionsAndBackReturns()
	{
		newCareer();
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.choose(14);
		// With a career the options offer statistics and reset.
		assertEquals(7, GameCanvas.menuRowCount);
		GameHost.choose(71);
		assertEquals(61, GameCanvas.menuId);
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(18, GameCanvas.menuId);
		assertEquals(71, GameHost.slotValue(GameCanvas.selectedItem));
		GameHost.choose(72);
		assertEquals(62, GameCanvas.menuId);
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(18, GameCanvas.menuId);
		assertEquals(72, GameHost.slotValue(GameCanvas.selectedItem));
		// Help pages through ten pages with left and right, over its swing demo.
		GameHost.choose(70);
		assertEquals(60, GameCanvas.menuId);
		GameHost.press(GameHost.LEFT);
		assertEquals(9, GameCanvas.menuPage);
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(18, GameCanvas.menuId);
		assertEquals(70, GameHost.slotValue(GameCanvas.selectedItem));
	}

	@Test
	public void resetClearsProgress()
	{
		newCareer();
		GameHost.press(GameHost.FIRE);
		assertFalse(GameCanvas.careerNotStarted);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.choose(14);
		GameHost.choose(73);
		yes();
		assertEquals(18, GameCanvas.menuId);
		assertTrue(GameCanvas.careerNotStarted);
		assertEquals(20000, GameCanvas.creditBalance);
		assertEquals(0, GameCanvas.careerGolferStats);
		// Without a career the options hide statistics and reset.
		assertEquals(5, GameCanvas.menuRowCount);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.choose(11);
		assertEquals(51, GameCanvas.menuId);
	}

	@Test
	public void progressAndOptionsSurviveANewStart()
	{
		GameHost.choose(14);
		GameHost.choose(68);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.RIGHT);
		assertTrue(GameCanvas.isFlipped);
		assertEquals(1, GameCanvas.difficulty);
		GameHost.press(GameHost.RIGHT_SOFT);
		// The options are saved with the next save, here the golfer's upgrade.
		newCareer();
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		yes();
		int points = GameCanvas.creditBalance;
		short stats = GameCanvas.careerGolferStats;
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.choose(15);
		yes();
		GameHost.restart();
		GameHost.toMainMenu();
		GameHost.choose(11);
		assertEquals(57, GameCanvas.menuId);
		assertEquals("M. Brook", GameCanvas.careerGolferName);
		assertEquals(points, GameCanvas.creditBalance);
		assertEquals(stats, GameCanvas.careerGolferStats);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.choose(14);
		assertEquals(64, GameCanvas.helpLines[1]);
		assertEquals(75, GameCanvas.helpLines[2]);
	}

	/** A new career's first golfer, course and event, played to the first tee. */
	private static void toACareerEventsTee()
	{
		newCareer();
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		toTheTee();
	}

	/** A career hole holed at par adds the banner's 500 to the points and to "Points earned" once. */
	@Test
	public void aHoleHoledAtParAddsItsBonusToThePoints() throws Exception
	{
		toACareerEventsTee();
		// No longest drive record, whose bonus would be added too.
		GameCanvas.careerTallies[3] = Integer.MAX_VALUE;
		int points = GameCanvas.creditBalance, earned = GameCanvas.careerTallies[6];
		RoundTest.swingAt(60, -1, 1);
		GameHost.waitFor("the lie", 60, () -> GameCanvas.gameState == 11);
		// One stroke short of par, at rest inside the gimme distance.
		GameCanvas.holeStrokeCount = (byte) ((Byte) RoundTest.step("readLevelByte", GameCanvas.aimAngle) - 1);
		GameCanvas.ballPos[0] = GameCanvas.holePos[0] + 65536 / 2;
		GameCanvas.ballPos[1] = GameCanvas.holePos[1];
		GameHost.waitFor("the scorecard", 60, () -> RoundTest.onCard());
		assertEquals(500, GameCanvas.deltaTime);
		assertEquals(points + 500, GameCanvas.creditBalance);
		assertEquals(earned + 500, GameCanvas.careerTallies[6]);
	}

	/** Presses fire through the loading screen and the hole preview to the tee. */
	private static void toTheTee()
	{
		for (int i = 0; i < 100 && GameCanvas.selectedIndex != 4; i++)
		{
			GameHost.press(GameHost.FIRE);
		}
		assertEquals(4, GameCanvas.selectedIndex);
		// The first frames on the tee take no keys.
		GameHost.frames(20);
	}

	/**
	 * The screen's pixels (one in 25) at the left middle of the 3-D view that still hold the menu
	 * backdrop's colour, as they do where the view is not drawn again.
	 */
	static int unpaintedGround()
	{
		BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		int n = 0;
		for (int y = 155; y < 265; y += 5)
		{
			for (int x = 0; x < 120; x += 5)
			{
				n += (screen.getRGB(x, y) & 0xffffff) == 0x203040 ? 1 : 0;
			}
		}
		return n;
	}

	/** The left soft key in a round opens the pause menu; its opening takes a few frames. */
	private static void pause()
	{
		GameHost.press(GameHost.LEFT_SOFT);
		assertEquals(6, GameCanvas.menuId);
		GameHost.frames(10);
	}

	private static boolean offered(int stringId)
	{
		for (int i = 0; i < GameCanvas.menuRowCount; i++)
		{
			if (GameHost.slotValue(i) == stringId)
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void pauseMenuResumesRestartsAndQuitsTheRound()
	{
		GameHost.choose(10);
		toTheTee();
		pause();
		GameHost.choose(58);
		assertEquals(4, GameCanvas.selectedIndex);
		GameHost.frames(5);
		// The 3-D view is drawn whole again, none of the menu left in it.
		assertEquals(0, unpaintedGround());
		pause();
		GameHost.choose(60);
		// In a round the options keep sound and help, and leave out difficulty and reset.
		assertEquals(18, GameCanvas.menuId);
		assertTrue(offered(67) && offered(70) && !offered(69) && !offered(73));
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(6, GameCanvas.menuId);
		GameHost.choose(59);
		yes();
		assertEquals(4, GameCanvas.selectedIndex);
		GameHost.frames(20);
		assertEquals(0, unpaintedGround());
		pause();
		GameHost.choose(61);
		yes();
		// Back on the main menu, where the round started, with nothing of the round left on the
		// menu stack.
		assertEquals(11, GameCanvas.selectedIndex);
		assertEquals(16, GameCanvas.menuId);
		assertEquals(0, GameCanvas.menuDepth);
	}

	@Test
	public void quitRoundLeavesTheEventListWhereAFinishedEventDoes()
	{
		newCareer();
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		assertEquals(53, GameCanvas.menuId);
		int listY = GameCanvas.menuPanelCenterY;
		GameHost.press(GameHost.FIRE);
		toTheTee();
		pause();
		GameHost.choose(61);
		yes();
		// Back on the course list; its course opens the event list at the same place as before.
		assertEquals(52, GameCanvas.menuId);
		GameHost.press(GameHost.FIRE);
		assertEquals(53, GameCanvas.menuId);
		assertEquals(listY, GameCanvas.menuPanelCenterY);
	}

	/** Runs one of the game's own private steps, as the round would at that point. */
	private static Object step(String name, Object... args) throws Exception
	{
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
		{
			types[i] = args[i] instanceof Boolean ? boolean.class : int.class;
		}
		java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	@Test
	public void aSavedRoundSurvivesANewStartAndContinues() throws Exception
	{
		toACareerEventsTee();
		assertEquals(9, GameCanvas.roundHoleCount);
		// The first hole played in 5: what a career event keeps at the end of a hole (endRound).
		GameCanvas.roundHoles[0] &= 0x7f;
		GameCanvas.grid[0][0] = 5;
		GameCanvas.cardTotals[0] = 1;
		step("saveState");
		step("syncRecordStore", true);
		assertTrue(GameCanvas.cleared);
		pause();
		GameHost.choose(62);
		yes();
		GameHost.restart();
		GameHost.toMainMenu();
		assertEquals(9, GameHost.slotValue(0));
		GameHost.choose(9);
		GameHost.waitFor("the round to load", 5, () -> GameCanvas.selectedIndex == 3);
		assertEquals(5, GameCanvas.roundKind);
		assertEquals(0, GameCanvas.currentEvent);
		assertEquals(0, GameCanvas.courseIndex);
		assertEquals(9, GameCanvas.roundHoleCount);
		// The second hole is next, with the first one's score on the card.
		assertEquals(1, GameCanvas.aimAngle);
		assertEquals(5, GameCanvas.grid[0][0]);
		assertEquals(1, GameCanvas.cardTotals[0]);
		toTheTee();
		pause();
		GameHost.choose(61);
		yes();
		// Quitting keeps the saved round; a reset clears it.
		assertEquals(16, GameCanvas.menuId);
		assertEquals(9, GameHost.slotValue(0));
		GameHost.choose(14);
		GameHost.choose(73);
		yes();
		GameHost.press(GameHost.RIGHT_SOFT);
		assertFalse(GameCanvas.cleared);
		assertEquals(10, GameHost.slotValue(0));
	}

	@Test
	public void winningLakesidesLastEventOpensHighland() throws Exception
	{
		newCareer();
		GameHost.press(GameHost.FIRE);
		assertEquals(52, GameCanvas.menuId);
		// Every Lakeside event cleared but the last, which is won as a round's end wins it.
		int last = GameCanvas.eventTable[0].length - 1;
		for (int e = 0; e < last; e++)
		{
			step("setEventState", 0, e, 3);
		}
		step("setEventState", 0, last, 2);
		step("advanceEvent", 0, last);
		assertEquals(false, step("isCourseLocked", 1));
		// Back from Lakeside's events, the course list opens Highland's.
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(52, GameCanvas.menuId);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		assertEquals(53, GameCanvas.menuId);
		assertEquals(1, GameCanvas.courseIndex);
	}

	@Test
	public void winningTheLastEventOfTheTrialShowsItsMessageThenTheMainMenu() throws Exception
	{
		toACareerEventsTee();
		// Every event of every course is cleared but the last course's last one, which this round
		// wins on its last hole.
		int course = GameCanvas.COURSE_COUNT - 1;
		int event = GameCanvas.eventTable[course].length - 1;
		for (int c = 0; c <= course; c++)
		{
			step("setCourseState", c, 2);
			for (int e = 0; e < GameCanvas.eventTable[c].length; e++)
			{
				step("setEventState", c, e, c == course && e == event ? 2 : 3);
			}
		}
		GameCanvas.courseIndex = course;
		GameCanvas.currentEvent = event;
		for (int i = 1; i < GameCanvas.roundHoles.length; i++)
		{
			GameCanvas.roundHoles[i] &= 0x7f;
		}
		GameCanvas.roundHoleIndex = GameCanvas.roundHoleCount - 1;
		GameCanvas.goalOverride = true;
		step("endRound");
		GameHost.waitFor("the scorecard", 10, () -> RoundTest.onCard());
		assertEquals(3, GameCanvas.careerCompletionState);
		for (int i = 0; i < 10 && GameCanvas.selectedIndex != 16; i++)
		{
			GameHost.press(GameHost.FIRE);
			GameHost.frames(10);
		}
		GameCanvas.goalOverride = false;
		// The trial build's message: no further course is offered.
		assertEquals(16, GameCanvas.selectedIndex);
		assertEquals(4, GameCanvas.careerCompletionState);
		GameHost.press(GameHost.FIRE);
		assertEquals(11, GameCanvas.selectedIndex);
		assertEquals(16, GameCanvas.menuId);
		// The event's menus are still on the menu stack: the next test starts the game anew.
		((ProjectMain) GameCanvas.midlet).quit();
		GameHost.restart();
		GameHost.toMainMenu();
	}

	@Test
	public void theStatisticsKeepTheBestScoreOfTheEventPlayed() throws Exception
	{
		newCareer();
		GameHost.press(GameHost.FIRE);
		step("setEventState", 0, 1, 1);
		GameHost.press(GameHost.FIRE);
		// The back nine, its last hole played 2 under par.
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		toTheTee();
		assertEquals(1, GameCanvas.currentEvent);
		for (int i = 1; i < GameCanvas.roundHoles.length; i++)
		{
			GameCanvas.roundHoles[i] &= 0x7f;
		}
		GameCanvas.roundHoleIndex = GameCanvas.roundHoleCount - 1;
		GameCanvas.ballStates[0] = -2;
		step("endRound");
		GameHost.waitFor("the scorecard", 10, () -> RoundTest.onCard());
		// The back nine's cell of the course, and the eagle on page 2.
		assertEquals(Integer.MAX_VALUE, GameCanvas.bestScores[0][0]);
		assertEquals(GameCanvas.cardTotals[0], GameCanvas.bestScores[0][1]);
		assertEquals(Integer.MAX_VALUE, GameCanvas.bestScores[0][2]);
		assertEquals(1, GameCanvas.careerTallies[1]);
		// The event's menus are still on the menu stack: the next test starts the game anew.
		((ProjectMain) GameCanvas.midlet).quit();
		GameHost.restart();
		GameHost.toMainMenu();
	}
}
