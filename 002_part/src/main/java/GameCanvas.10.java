import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int TABLE_LENGTH = GameCanvas.dataTable.length;
	public static final int NEXT_INDEX = GameCanvas.baseIndex + 1;
	public static final int BASE_INDEX = NEXT_INDEX - 1;
	public static final int SCALED_OFFSET = scaleValue(-27) / 3;
	public static final int[][] LAYOUT_TABLE = {{120, 66, 17}, {120, 254, 33}, {120, 66, 17}, {120, 66, 17}, {120, 254, 33}};
	public static final int SPACING = 75 / (TABLE_LENGTH + 2);
	public static int interval = 1500;
	public static boolean demoFlag;
	public static SpriteFont titleFont;
	public static SpriteFont labelFont;
	public static SpriteFont menuFont;
	public static SpriteFont messageFont;
	public static SpriteFont smallFont;
	public static int clock;
	public static boolean skipEnabled = false;
	public static boolean skipped = false;
	public static long timestamp;
	public static SpriteFont[] sprites;
	public static int tick;
	public static int keysHeld;
	public static int keysPressed;
	public static short[] stringOffsets;
	public static boolean soundOn = false;
	public static int selectedIndex = -2;
	public static boolean vibrationOn = false;
	public static Random random = new Random();
	public static Sprite[] actors = new Sprite[44];
	public static int actorCount;
	public static int[] playerScores = new int[4];
	public static int[] playerTotals = new int[4];
	public static boolean[] playerDone = new boolean[4];
	public static int[] playerStrokes = new int[4];
	public static int[] playerHoles = new int[4];
	public static int[] playerPenalties = new int[4];
	public static int mode;
	public static int courseId;
	public static int holeIndex;
	public static int gameMode;
	public static int roundLength;
	public static int currentPlayer;
	public static int[] lastBallPos = new int[3];
	public static int[] ballPos = new int[3];
	public static int aimState = 0;
	public static byte strokes;
	public static int clubIndex;
	public static int skipDelay;
	public static boolean gimme = false;
	public static int clubCount;
	public static int[] teePos;
	public static int[] holePos;
	public static int aimOffsetX;
	public static int aimOffsetY;
	public static boolean aimLocked;
	public static int shotCount;
	public static int turnCount;
	public static int viewMode;
	public static Sprite[] markers;
	public static int[] soundIds = new int[3];
	public static int meterType;
	public static int distanceUnit;
	public static SpriteFont overlayFont = null;
	public static byte[] courseData = null;
	public static byte[] holeData;
	public static byte[] mapData = null;
	public static int slotValue;
	public static byte[] saveData;
	public static int[] widths = {22, 20, 22, 22};
	public static final int FIXED_RATIO = fixedDivide(655360, 65536);
	public static int cameraState;
	public static int[] aimVector = new int[3];
	public static short[] scoreTable = new short[10];
	public static int[] playerFlags = new int[10];
	public static int[][] distanceTables = new int[2][];
	public static int frameIndex;
	/**
	 * Read as 16.16 fixed point, these run from 2.2 down to 1.0 in steps of 0.2. The wide set runs
	 * from 2.8 to 1.0 in steps of 0.3.
	 */
	public static int[] zoomLevels = {144179, 131072, 117964, 104857, 91750, 78643, 65536};
	public static int[] zoomLevelsWide = {183500, 163840, 144179, 124518, 104857, 85196, 65536};
	public static int zoomIndex;
	public static int zoomTarget;
	public static short[] slotTable;
	public static int windDirection;
	public static int windSpeed;
	public static int slopeX;
	public static int slopeY;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;
	public static int[][] markerPositions;
	public static int markerCount;
	public static int lastMarker;
	public static int lie;
	public static int lieTimer;
	public static int swingState;
	public static int power;
	public static int accuracy;
	public static int targetPower;
	public static int lockedPower;
	public static int swingTimer;
	public static int slideStep;
	public static int blinkTimer;
	public static int panelState;
	public static int panelTimer;
	public static int holeStrokes;
	public static int bestDistance;
	public static boolean refreshPending;
	public static byte[] playerResults;
	public static boolean gimmeCheckPending;
	public static int gimmeStep;
	public static int roundState;
	public static long waitDuration;
	public static long waitStart;
	public static int nextRoundState;
	public static boolean paused;
	public static boolean cameraTriggered;
	public static boolean stateEntered;
	public static int sceneTimer;
	public static int sceneIndex;
	public static int displayMode;
	public static Sprite ballSprite;
	public static Sprite flagSprite;
	public static boolean resultPending;
	public static int handicap;
	public static int transitionState;
	public static boolean manualAim;
	public static boolean assistEnabled;
	public static int screenState;
	public static int hudTimer;
	public static int slotCursor;

	// Draws the swing meter while it slides in or out.
	private static void drawSlidingMeter(Graphics graphics) {
		int offsetY = 0;
		int step;
		// State 9 offsets by slideStep * 5 and state 10 by (6 - slideStep) * 5, so the two run in
		// opposite directions. slideStep 2 gives 10 in state 9 and 20 in state 10. Other states
		// draw unshifted.
		if (swingState == 9) {
			step = slideStep;
			offsetY = step * 5;
		} else if (swingState == 10) {
			step = 6 - slideStep;
			offsetY = step * 5;
		}
		drawMeter(graphics, 0, offsetY);
	}

	private static void drawMeter(Graphics graphics, int x, int y) {
		// Meters of players other than 0 are drawn only while hudTimer is 60.
		if (currentPlayer != 0 && hudTimer != 60) {
			return;
		}
		int showAccuracy;
		Graphics target;
		int frameX;
		int frameY;
		int frameWidth;
		// meterType 2 hides the accuracy bar. The frame shifts 27 pixels left and narrows, and the
		// club box moves 52 pixels right to follow the power bar.
		if ((showAccuracy = meterType != 2 ? 1 : 0) == 0) {
			x -= 27;
			graphics.setColor(0);
			target = graphics;
			frameX = x + 93 - 1;
			frameY = y + 305 - 1;
			frameWidth = 108;
		} else {
			graphics.setColor(0);
			target = graphics;
			frameX = x + 41 - 1;
			frameY = y + 305 - 1;
			frameWidth = 160;
		}
		target.drawRect(frameX, frameY, frameWidth, 14);
		drawPowerBar(graphics, x, y);
		if (showAccuracy != 0) {
			drawAccuracyBar(graphics, x, y);
		} else {
			x += 52;
		}
		drawClubBox(graphics, x, y);
	}

	private static void drawClubBox(Graphics graphics, int x, int y) {
		graphics.setColor(0);
		graphics.drawRect(x + 12 - 1 - 0, y + 305 - 1, 29, 14);
		graphics.setColor(16777215);
		graphics.drawRect(x + 12 - 0, y + 305, 27, 12);
		graphics.setColor(0);
		graphics.drawRect(x + 12 + 1 - 0, y + 305 + 1, 25, 10);
		graphics.setColor(3487029);
		graphics.fillRect(x + 14, y + 307, 24, 9);
		// Club names are strings 114 onward, one per clubIndex.
		drawOutlinedText(graphics, labelFont, getString(114 + clubIndex), 26 + x - 0, 311 + y, 3, 12, 0);
	}

	private static void drawPowerBar(Graphics graphics, int x, int y) {
		graphics.setColor(16777215);
		graphics.drawRect(x + 93, y + 305, 106, 12);
		graphics.setColor(0);
		graphics.drawRect(x + 93 + 1, y + 305 + 1, 104, 10);
		graphics.setColor(3487029);
		graphics.fillRect(x + 95, y + 307, 103, 9);
		int offset = 0;
		sprites[27].drawFrame(graphics, 5, 95 + x, 301 + y, 0, 0, 0);
		sprites[27].drawFrame(graphics, 4, 146 + x, 301 + y, 0, 0, 0);
		sprites[27].drawFrame(graphics, 3, 198 + x + 0, 301 + y, 0, 0, 0);
		int markerX;
		if (swingState != 0 && swingState != 9) {
			int shownPower;
			// power is 16.16 fixed point. Its whole part is a percentage mapped onto the 103-pixel
			// bar, so 50% fills 51 pixels.
			int barWidth = ((shownPower = isPowerPhase() ? power : lockedPower) >> 16) * 103 / 100;
			int blinkHidden;
			// In swing state 3 the bar and its cursor blink, hidden on even blinkTimer values.
			if ((blinkHidden = swingState == 3 && blinkTimer % 2 < 1 ? 1 : 0) == 0) {
				graphics.setClip(95 + x, 307 + y, barWidth, 9);
				fillGradient(graphics, 95 + x, 307 + y, 51, 9, -1118720, -12541912);
				fillGradient(graphics, 146 + x, 307 + y, 52, 9, -1171456, -1118720);
				graphics.setClip(0, 0, 240, 320);
			}
			markerX = 95 + (targetPower >> 16) * 103 / 100 - 1;
			graphics.setColor(16777215);
			graphics.fillRect(markerX + x, 307 + y, 1, 9);
			if ((isPowerPhase() || swingState == 3) && blinkHidden == 0) {
				sprites[27].drawFrame(graphics, 1, 95 + barWidth + x, 307 + y - 1, 0, 0, 0);
			}
			// Power of 100% or more gets a label next to the bar
			if (swingState >= 3 && shownPower >= 6553600 && blinkHidden == 0) {
				smallFont.setPalette(4);
				smallFont.drawString(graphics, getString(167), 95 + barWidth + x + 3, 307 + y + 4 + 0, 6);
			}
		} else {
			markerX = 95 + (targetPower >> 16) * 103 / 100 + 0;
		}
		// Tick positions are kept in 16.16 so the 103/20-pixel spacing does not drift. There are
		// 19 ticks: the middle one is 4 high and every fifth is 3 high.
		int tickX = (95 << 16) + (103 << 16) / 20;
		for (int tickIndex = 1; tickIndex < 20; tickIndex++) {
			int tickHeight = tickIndex == 10 ? 4 : tickIndex % 5 == 0 ? 3 : 2;
			graphics.setColor(16777215);
			graphics.fillRect((tickX >> 16) + x, 307 + y, 1, tickHeight);
			tickX += (103 << 16) / 20;
		}
		sprites[27].drawFrame(graphics, 0, markerX + x, 307 + y + 9, 0, 0, 0);
	}

	private static void drawAccuracyBar(Graphics graphics, int x, int y) {
		graphics.setColor(16777215);
		graphics.drawRect(x + 41, y + 305, 52, 12);
		graphics.setColor(0);
		graphics.drawRect(x + 41 + 1, y + 305 + 1, 50, 10);
		fillGradient(graphics, 68 + x + 0, 307 + y, 24, 9, -12260354, -16776961);
		fillGradient(graphics, 43 + x, 307 + y, 25, 9, -16776961, -12260354);
		fillGradient(graphics, 64 + x - 1, 307 + y, 4, 9, -16711936, -16776961);
		fillGradient(graphics, 68 + x - 1, 307 + y, 4, 9, -16776961, -16711936);
		if (swingState >= 4 && swingState <= 8) {
			// States 4 and 7 show accuracy. States 5, 6 and 8 show the whole part of power.
			int accuracyValue = swingState != 6 && swingState != 5 && swingState != 8 ? accuracy : power >> 16;
			// The cursor is not drawn in state 7 and blinks in state 5.
			if (swingState == 6 || swingState == 4 || swingState == 8 || swingState == 5 && blinkTimer % 2 < 1) {
				int cursorOffset;
				int baseX;
				if (swingState == 4) {
					cursorOffset = (power >> 16) * 103 / 100;
					baseX = 94;
				} else {
					// Accuracy is drawn at 2.5 pixels per unit from x 68, so a value of 4 lands 10
					// pixels right. Integer division truncates toward zero.
					cursorOffset = accuracyValue * 50 / 20;
					baseX = 68;
				}
				sprites[27].drawFrame(graphics, 1, baseX + cursorOffset + x, 307 + y - 1, 0, 0, 0);
			}
		}
	}

	private static void openClubPanel() {
		// A panel that is sliding out or hidden restarts its slide-in. One already shown only has
		// its hold reset to 6 frames.
		if (panelState >= 2) {
			panelTimer = 6;
			panelState = 0;
			return;
		}
		if (panelState == 1) {
			panelTimer = 6;
		}
	}

	private static void closeClubPanel() {
		if (panelState != 2) {
			panelTimer = 6;
			panelState = 2;
		}
	}

	private static void drawClubPanel(Graphics graphics) {
		if (panelState == 3) {
			return;
		}
		int club = clubIndex;
		int slide = 0;
		int base;
		int step;
		if (panelState == 2) {
			base = 0;
			step = 6 - panelTimer;
			// The slide is 20 pixels per timer step from x 190. panelTimer 6 puts the panel 120
			// pixels right, past the 240-wide screen.
			slide = base + step * 20;
		} else if (panelState == 0) {
			base = 0;
			step = panelTimer;
			slide = base + step * 20;
		}
		drawPanel(graphics, 190 + slide, 293, 50, 27, -1);
		drawOutlinedText(graphics, labelFont, getString(114 + club), 215 + slide, 297, 17, 12, 1);
		smallFont.setPalette(2);
		smallFont.drawString(graphics, new StringBuffer().append("").append(formatDistance(getClubDistance(club))).toString(), 215 + slide, 316, 33);
	}

	/**
	 * Panel states: 0 slides in, 1 holds for 14 frames, 2 slides out, 3 is hidden. State 3 returns
	 * before decrementing, so its Integer.MAX_VALUE timer never counts down.
	 */
	private static void updateClubPanel() {
		if (panelState == 3) {
			return;
		}
		panelTimer--;
		if (panelTimer < 0) {
			int nextTimer;
			switch (panelState) {
				case 0:
					panelState = 1;
					nextTimer = 14;
					break;
				case 1:
					closeClubPanel();
					return;
				case 2:
					panelState = 3;
					nextTimer = Integer.MAX_VALUE;
					break;
				default:
					return;
			}
			panelTimer = nextTimer;
		}
	}

	private static void setMode(int newMode) {
		mode = newMode;
		// Changing mode restarts the gimme sequence and clears the per-state flags.
		gimmeStep = 0;
		resetStateFlags();
		if (refreshPending) {
			refreshPending = false;
			refreshDisplay();
		}
	}

	// Advances the state machine of the hole being played.
	private static void updateRound() {
		if (isSceneSkippable() && screenState == 5 && (keysPressed & 0x4020) != 0) {
			skipScene();
		}
		// Skipping ends the hole for both players at once, using the same top flag bits set
		// wherever a hole ends here. Player 1 gets result 1. Player 0 gets the match result in
		// game mode 4, else 0. When key 2 is also pressed, the remaining slots are filled first.
		if (skipEnabled && roundState != 5 && !isSkipBlocked() && isKeyPressed(130)) {
			if (isKeyPressed(2)) {
				for (int slot = slotCursor; slot < getSlotCount() - 1; slot++) {
					setSlotData(slot, getSlotValue(slot), true);
				}
				slotCursor = getSlotCount() - 1;
				skipped = true;
			}
			roundState = 4;
			stopAnimations();
			for (int player = 0; player < 2; player++) {
				playerFlags[player] |= 0xf0000000;
				byte[] results;
				int index;
				byte result;
				if (player == 0) {
					if (gameMode == 4) {
						results = playerResults;
						index = player;
						result = (byte) getMatchResult(courseId, roundLength);
					} else {
						results = playerResults;
						index = player;
						result = 0;
					}
				} else {
					results = playerResults;
					index = player;
					result = 1;
				}
				results[index] = result;
			}
			resultPending = false;
		}
		switch (roundState) {
			case 0:
				copyVector(lastBallPos, teePos);
				copyVector(ballPos, lastBallPos);
				strokes = 0;
				holeStrokes = 0;
				bestDistance = distance(lastBallPos, holePos);
				for (int player = 0; player < 2; player++) {
					playerResults[player] = 0;
					updatePlayer(player);
				}
				roundState = 1;
				setCommandSet(1);
				// Outside demo mode, case 1 starts on the next update. In demo mode it runs at
				// once.
				if (!isDemoMode()) {
					return;
				}
				// falls through
			case 1:
				// stateEntered makes this setup run once per entry. resetStateFlags clears it on
				// each state change.
				if (!stateEntered) {
					stateEntered = true;
					copyVector(lastBallPos, ballPos);
					if (gimmeCheckPending) {
						checkGimme();
						// && binds tighter than ||. The turn passes on unless holeStrokes is 1 and
						// either the ball ended farther than bestDistance or a gimme is active.
						if (holeStrokes != 1 || distance(ballPos, holePos) <= bestDistance && !gimme) {
							holeStrokes = 0;
							bestDistance = distance(ballPos, holePos);
							// Skips players who have finished. At least one player must be
							// unfinished here, or this loop never ends.
							do {
								advancePlayer();
							} while (hasFinishedHole(currentPlayer));
							checkGimme();
							manualAim = !assistEnabled;
							updateAimLine();
						}
						gimmeCheckPending = false;
					}
					if (isHumanPlayer(currentPlayer)) {
						setCommandSet(0);
					}
					resetView();
					setCameraMode(0);
					swingTimer = 0;
					aimOffsetX = 0;
					aimOffsetY = 0;
					setAimIndex(-1);
					resetSwing();
					String message = null;
					if (gimme) {
						setPanel(messageFont, 0);
						showMessage(getString(154), 120, 160, 3, 7, 105, 25);
					} else if (isOnGreen(lastBallPos)) {
						int scoreDelta;
						int stringId;
						// Counts the shot about to be played, so 2 strokes on a par 5 gives -2.
						switch (scoreDelta = strokes + 1 - getPar(holeIndex)) {
							case -3:
								stringId = 157;
								message = getString(stringId);
								break;
							case -2:
								stringId = 156;
								message = getString(stringId);
								break;
							case -1:
								message = getString(155);
								if (!isPracticeMode()) {
									setTip(-2);
								}
								break;
							default:
								break;
						}
					}
					if (isDemoMode()) {
						message = null;
					}
					if (message != null) {
						setPanel(messageFont, 0);
						showMessage(message, 120, 160, 3, 7, 105, 15);
						return;
					}
				} else {
					int nextMode;
					if (gimme) {
						nextMode = 30;
						setCameraMode(nextMode);
					} else if (isPutting(currentPlayer) && !cameraTriggered) {
						cameraTriggered = true;
						applyPlayerSetting(playerFlags[currentPlayer] - 1);
						nextMode = 14;
						setCameraMode(nextMode);
					}
					// cameraState 5 ends the aim phase. Only human players' shots are counted.
					if (cameraState == 5) {
						roundState++;
						if (isHumanPlayer(currentPlayer)) {
							holeStrokes++;
							strokes++;
						}
						resetStateFlags();
						return;
					}
				}
				break;
			case 2:
				if (cameraState == 19) {
					roundState = 3;
					setCommandSet(0);
					return;
				}
				break;
			case 3:
				setCommandSet(0);
				skipScene();
				if (isHumanPlayer(currentPlayer)) {
					saveProgress();
				}
				// This reads as (human and lie 2) or lie 1. Lie 1 charges two strokes to any
				// player, lie 2 only to a human. holeStrokes is set to 2, not increased.
				if (isHumanPlayer(currentPlayer) && lie == 2 || lie == 1) {
					strokes += 2;
					holeStrokes = 2;
				}
				resetStateFlags();
				// Keeps roundState 254 if a call above started the timed pause, so the pause still
				// runs.
				if (roundState != 254) {
					roundState = 4;
				}
				setCommandSet(0);
				return;
			case 4:
				if (isPracticeMode()) {
					roundState = 1;
					return;
				}
				// Too many strokes ends the hole for the player
				if (isHumanPlayer(currentPlayer) && !hasFinishedHole(currentPlayer) && strokes >= getPar(holeIndex) + 9 - 1) {
					if (currentPlayer == 0 && !hasFinishedHole(0) && getPlayerStatus(0) != 10) {
						playerResults[currentPlayer] = 9;
					}
					playerFlags[currentPlayer] |= 0xf0000000;
				}
				if (isHumanPlayer(currentPlayer) && hasFinishedHole(currentPlayer)) {
					// Only player 1 can be forfeited, so the loop body runs once.
					for (int player = 1; player < 2; player++) {
						if (!hasFinishedHole(1)) {
							forfeitPlayer(1);
						}
					}
				}
				// Result 9 ends the hole with camera mode 56, plus a sound if the ball lay on the
				// green.
				if (isHumanPlayer(currentPlayer) && playerResults[currentPlayer] == 9) {
					if (isOnGreen(lastBallPos)) {
						playSound(11);
					}
					setCameraMode(56);
					// -1 matches no case, so updateRound idles until roundState is set elsewhere.
					roundState = -1;
					return;
				}
				roundState = 5;
				return;
			case 5:
				{
					if (transitionState != 4) {
						return;
					}
					int playersLeft = 0;
					for (int player = 0; player < 2; player++) {
						if (getPlayerStatus(player) != 10 && !hasFinishedHole(player)) {
							playersLeft = 1;
						}
					}
					if (playersLeft != 0) {
						updatePlayer(currentPlayer);
						nextPlayer();
					}
					if (playersLeft == 0) {
						skipDelay = -1;
						setCommandSet(5);
						endRound();
						return;
					}
					// The gimme check is queued only when lie is neither 1 nor 2 and wind speed is
					// within ±4.
					if (lie != 2 && lie != 1 && getWindSpeed() >= -4 && getWindSpeed() <= 4) {
						gimmeCheckPending = true;
					}
					resetStateFlags();
					roundState = 1;
					if (isHumanPlayer(currentPlayer)) {
						setCommandSet(0);
						return;
					}
					break;
				}
			case 6:
				roundState = 1;
				setCommandSet(0);
				return;
			case 254:
				updatePause();
				return;
			case 255:
				updateWait();
				break;
			default:
				break;
		}
	}

	// Picks the longest available club that reaches the given distance.
	private static boolean selectClubForDistance(int requiredRange) {
		// Takes the first enabled club, counting down from getLastClub, whose range covers the
		// distance. If none does, the first club is selected and false is returned.
		for (int club = getLastClub(); club >= getFirstClub(); club--) {
			int range;
			if (!isClubDisabled(club) && (range = getClubRange(club)) >= requiredRange) {
				selectClub(club);
				return true;
			}
		}
		selectClub(getFirstClub());
		return false;
	}

	private static void startGimme() {
		gimme = true;
		gimmeStep = 0;
		skipDelay = 4;
	}

	private static void updateGimme() {
		skipDelay--;
		// The confirm keys can skip only after the four frames set by startGimme have run out.
		if ((keysPressed & 0x4020) != 0 && skipDelay <= 0) {
			skipAnimation();
			// A skip before step 2 comes before step 1 has counted the stroke, so the stroke is
			// counted here instead.
			if (gimmeStep < 2) {
				strokes++;
				holeStrokes++;
			}
			gimmeStep = 7;
		}
		int nextStep;
		switch (gimmeStep) {
			case 0:
				if (introStepDone()) {
					playSound(8);
					nextStep = 1;
					break;
				}
				return;
			case 1:
				if (pickupStepDone()) {
					startEffect(15);
					strokes++;
					holeStrokes++;
					nextStep = 2;
					break;
				}
				return;
			case 2:
				{
					if (actors[0].isDone()) {
						playSound(9);
					}
					// Move the ball towards the hole in fixed steps
					long dx = holePos[0] - lastBallPos[0] >> 8;
					long dy = holePos[1] - lastBallPos[1] >> 8;
					long length;
					if ((length = sqrt(dx * dx + dy * dy)) == 0L) {
						length = 1L;
					}
					// Normalizes the direction in fixed point. invLength is 2^24 / length, so
					// stepX and stepY are the unit vector scaled by 65536. For dx 3000 and dy
					// 4000, length is 5000, invLength is 3355 and stepX is 39316, about 0.6 of
					// 65536.
					long invLength = 16777216L / length;
					int stepY = (int) (dy * invLength >> 8);
					int stepX = (int) (dx * invLength >> 8);
					// Once the squared distance is 36864 or less, the ball snaps onto the hole
					// instead of stepping again.
					if (distanceSquared(holePos, ballPos) > 36864L) {
						// Each frame moves 16384 units along the path, a quarter of the scaled
						// unit vector; with stepX 39316 that adds 9829. stepX is at most about
						// 65536, so 16384 * stepX fits in an int.
						ballPos[0] += 16384 * stepX >> 16;
						ballPos[1] += 16384 * stepY >> 16;
						return;
					}
					copyVector(ballPos, holePos);
					nextStep = 3;
					break;
				}
			case 7:
				copyVector(markerPositions[markerCount - 1], holePos);
				lie = 3;
				lieTimer = 0;
				lastMarker = markerCount;
				startEffect(7);
				setCameraMode(5);
				recordScore();
				playerFlags[currentPlayer] |= 0xf0000000;
				roundState = 2;
				updatePlayer(currentPlayer);
				startDrop();
				return;
			default:
				// Steps 3 to 6 each pass after one frame.
				nextStep = gimmeStep + 1;
				break;
		}
		gimmeStep = nextStep;
	}

	private static void checkGimme() {
		gimme = false;
		long remaining;
		// Within a ground distance of 52000 the ball is given. When putting without assist, the
		// ball is holed at once with one stroke and no animation. Otherwise the gimme sequence
		// plays.
		if (!hasFinishedHole(currentPlayer) && (remaining = groundDistance(ballPos, holePos)) <= 52000L) {
			if (isPutting(currentPlayer) && !assistEnabled) {
				copyVector(ballPos, holePos);
				playerFlags[currentPlayer] |= 0xf0000000;
				strokes++;
				return;
			}
			startGimme();
		}
	}

	private static void startTimedPause(int duration, int nextState) {
		setCommandSet(3);
		waitStart = clock;
		waitDuration = duration;
		nextRoundState = nextState;
		roundState = 254;
		paused = true;
	}

	private static void waitThen(int duration, int nextState, boolean start) {
		// A new wait starts only when none is pending, since waitDuration 0 means idle. nextState
		// -1 means the state after the current one.
		if (start && waitDuration == 0L) {
			waitDuration = duration;
			waitStart = clock;
			nextRoundState = nextState != -1 ? nextState : roundState + 1;
			roundState = 255;
			return;
		}
		if (clock - waitStart > waitDuration) {
			if (isHumanPlayer(currentPlayer)) {
				setCommandSet(0);
			}
			resetStateFlags();
			roundState = nextRoundState;
			waitDuration = 0L;
		}
	}

	private static void updatePause() {
		// Confirm keys end the pause early. filterKeys(0) then discards every key so none pass
		// through the pause.
		if ((keysPressed & 0x4020) != 0) {
			waitDuration = 0L;
			setCommandSet(2);
		}
		filterKeys(0);
		if (clock - waitStart > waitDuration) {
			roundState = nextRoundState;
			waitDuration = 0L;
			paused = false;
		}
	}

	private static void updateWait() {
		waitThen(0, -1, false);
		if (isKeyPressed(-13631489) && keysPressed != 0) {
			waitDuration = 0L;
		}
	}

	private static void resetStateFlags() {
		cameraTriggered = false;
		stateEntered = false;
	}

	// Keeps only the keys in the mask; returns true if other keys were held.
	private static boolean filterKeys(int mask) {
		// With mask 0, all keys are cleared, and the result is true only if something was held.
		if ((keysHeld & mask) == 0 && keysHeld != 0) {
			keysHeld = 0;
			keysPressed = 0;
			return true;
		}
		keysHeld &= mask;
		keysPressed &= mask;
		return false;
	}

	private static boolean isHighClub(int club) {
		if (club >= 9) {
			return true;
		}
		return false;
	}

	private static void nextClub() {
		int club = clubIndex;
		do {
			// Wraps past club 10 to the first club. At least one club must be enabled, or this
			// loop never ends.
			if (++club > 10) {
				club = getFirstClub();
			}
		} while (isClubDisabled(club));
		selectClub(club);
		updateClubInfo();
		openClubPanel();
	}

	private static void previousClub() {
		int club = clubIndex;
		do {
			club--;
			if (club < getFirstClub()) {
				club = 10;
			}
		} while (isClubDisabled(club));
		selectClub(club);
		updateClubInfo();
		openClubPanel();
	}

	// Fills a rectangle with a translucent color in 60x60 tiles.
	private static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
		// Rounds up to whole 60x60 tiles, so up to 59 extra pixels are painted past the width and
		// height; a width of 130 paints 180. The shared buffer must hold 3600 ints.
		int columns = width % 60 == 0 ? width / 60 : width / 60 + 1;
		int rows = height % 60 == 0 ? height / 60 : height / 60 + 1;
		int[] buffer = SpriteFont.rgbBuffer;
		if (alpha < 0) {
			alpha = 0;
		}
		for (int i = 0; i < 3600; i++) {
			buffer[i] = alpha << 24 | color & 0xffffff;
		}
		for (int column = 0; column < columns; column++) {
			for (int row = 0; row < rows; row++) {
				graphics.drawRGB(buffer, 0, 60, x + column * 60, y + row * 60, 60, 60, true);
			}
		}
	}
}
