import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] binaryValues = new int[]{0, 1};
   public static final int itemCount = binaryValues.length;
   public static final int maxIndex = pairCount + 1;
   public static final int lastRow = maxIndex - 1;
   public static final int cellSize = abs(-27) / 3;
   public static final int MAX_SPEED_CAP = itemCount;
   public static int frameCounter3 = 0;
   public static SpriteFont helpScreen;
   public static SpriteFont selectFont;
   public static SpriteFont arrowLabel;
   public static SpriteFont fontSprite;
   public static SpriteFont titleFont;
   public static SpriteFont activeScreen;
   public static SpriteFont menuSprite;
   public static int selectedIndex = -1;
   public static boolean needsRedraw = false;
   public static int cursorIndex2 = 0;
   public static long clock = 0L;
   public static SpriteFont[] sprites;
   public static int cursorIndex = -1;
   public static int keyState;
   public static int keysPressed;
   public static int bonusCount2 = 0;
   public static int cameraMode;
   public static short[] charWidths;
   public static int cursorIndex4 = -1;
   public static boolean hasTarget = false;
   public static int actionCode = -2;
   public static boolean cheatEnabled = false;
   public static int lastAction = -1;
   public static ByteArrayInputStream[] soundStreams;
   public static int scrollOffset = 0;
   public static int animTick = 0;
   public static Sprite[] actorPool = new Sprite[44];
   public static int actorCount = 0;
   public static boolean[] flags = new boolean[4];
   public static int[] accelTable2 = new int[4];
   public static int difficulty = 0;
   public static int levelIndex = 0;
   public static int levelIndex2 = 0;
   public static int aimAngle = 0;
   public static int difficulty2;
   public static int speedOffset = 0;
   public static byte[][] grid = new byte[10][18];
   public static int[] columnSums = new int[10];
   public static int activeMask = 0;
   public static int[] playerPos = new int[3];
   public static int[] carPrevPosition = new int[3];
   public static int comboMultiplier = 0;
   public static byte combatLevel = 0;
   public static int cameraYaw;
   public static int cameraPitch;
   public static boolean assetsLoaded = false;
   public static int mapWidth;
   public static int mapHeight;
   public static int[] bulletXs;
   public static int[] targetPos;
   public static int bulletCount = 0;
   public static int steerValue = 0;
   public static boolean isFoulActive = false;
   public static int[] hitBoxes = new int[40];
   public static int animFrame = 0;
   public static int[][] itemTable;
   public static Sprite[] actors;
   /**
    * Collision shapes indexed by clipSegment, with column 0 holding the shape type.
    */
   public static int[][] animationTable = new int[][]{{0, 2, 6, 0, 0}, {1, 3, 0, 40}, {1, 1, 0, 2, 0}, {3, 16, 16, 16, 0}};
   public static int[] manaBars = new int[3];
   public static int[] expBars = new int[3];
   public static int cursorRow;
   public static int lastCheckpoint = -1;
   public static boolean bonusFlag = false;
   public static SpriteFont currentMusic = null;
   public static byte[] saveData = null;
   public static byte[] bufA = null;
   public static int bgOffsetX = 0;
   public static int[] buttonWidths = new int[]{22, 20, 22, 22};
   public static final int FIXED_RATIO = fixedDiv(655360, 65536);
   public static SpriteFont backdrop;
   public static int gameState;
   public static int[] cameraOffset2 = new int[3];
   public static int[] frameTable = new int[3];
   public static short[] cellValues = new short[10];
   public static int[] flagWords = new int[10];
   public static int[] enemyX = new int[2];
   public static int[] enemyY = new int[2];
   public static byte[] byteFlags = new byte[2];
   public static byte fillByte;
   public static int bossPhase = 0;
   public static SpriteFont defaultSprite;
   public static SpriteFont altSprite;
   public static int hoverIndex = 0;
   public static int[] ballPositions;
   public static int[] carState;
   public static int[] angularMomentum;
   public static int checkpointIndex;
   public static byte aiLevel;
   public static int[][] checkpoints;
   public static int checkpointTotal;
   public static int cameraTarget;
   public static int audioState;
   public static int lastResult;
   public static int lastCheckpoint2;
   public static int eventCount;
   public static int hitFlag2;
   public static int animationId;
   public static int compassAngle;
   public static Sprite activeSprite;
   public static int cameraY2;
   public static int cameraRoll2;
   public static int cameraPitch2;
   public static int cameraLocked;
   public static int gridSize;
   public static int bonusValue;
   public static int actionCount;
   public static byte[] ballStates;
   public static int animPhase;
   public static int redrawFlag;
   public static boolean finished;
   public static Image backgroundImage;
   public static int iconHeight;
   public static int iconWidth;
   public static int cellHeight;
   public static int cellWidth;
   public static int headingX;
   public static int[] aimTarget;
   public static boolean dirty3;
   public static int cellX;
   public static int cellY;
   public static int[] flagArray;
   public static boolean canRestart;
   public static int gameState2;
   public static int pathLength;
   public static int[][] pieceFlags;
   public static int[] pathEnd;
   public static boolean actionPending;
   public static boolean actionDone;
   public static int dedupCount;
   public static int[] dedupPairs;
   public static int[] eventData;
   public static int dialogHeight;
   public static int dialogState;
   public static boolean isOver;
   public static int difficulty3;

   // Tests the segment pointA-pointB against collision shape "index" placed at origin; out[0] is 1 on a hit.
   private static void clipSegment(int[] out, int index, int[] pointA, int[] pointB, int[] origin) {
      // Column 0 of the shape row picks the test. Type 1 reads radius, low z and high z from
      // columns 1 to 3, and type 3 reads width and depth from columns 1 and 2. Any other type
      // leaves out untouched, so out[0] keeps whatever the caller left there.
      switch(animationTable[index][0]) {
      case 1:
         // Table values are whole units, and the shift puts them on the same 16.16 scale as the
         // points.
         int lo = animationTable[index][2] << 16;
         int hi = animationTable[index][3] << 16;
         // A segment that lies wholly below or wholly above the z band misses. One that crosses
         // the band from below to above still goes on to the circle test.
         if (pointA[2] < lo && pointB[2] < lo) {
            out[0] = 0;
            return;
         } else if (pointA[2] > hi && pointB[2] > hi) {
            out[0] = 0;
            return;
         } else {
            long dxA = pointA[0] - origin[0];
            long dyA = pointA[1] - origin[1];
            long dxB = pointB[0] - origin[0];
            long dyB = pointB[1] - origin[1];
            long radius = (long)(animationTable[index][1] << 16);
            // Cheap square reject: both endpoints beyond the same side of the circle's bounding
            // square on x or on y.
            if ((!(dxA < -radius) || !(dxB < -radius)) && (!(dxA > radius) || !(dxB > radius))) {
               if ((!(dyA < -radius) || !(dyB < -radius)) && (!(dyA > radius) || !(dyB > radius))) {
                  // Shifting down by 8 leaves 8 fraction bits, so the squared and fourth-power
                  // terms below stay within a long.
                  dxA >>= 8;
                  dyA >>= 8;
                  dxB >>= 8;
                  dyB >>= 8;
                  long rShort = radius >> 8;
                  long rSq = rShort * rShort;
                  // This solves dSq*t^2 + halfB*t + (|A|^2 - r^2) = 0 for the point A + t*(B-A) on
                  // the circle. Despite its name, halfB is the full linear coefficient 2*(D.A).
                  long dSq = (dxB - dxA) * (dxB - dxA) + (dyB - dyA) * (dyB - dyA);
                  long halfB = (dxB - dxA) * dxA + (dyB - dyA) * dyA << 1;
                  long disc = halfB * halfB - (dSq * (dxA * dxA + dyA * dyA - rSq) << 2);
                  if (disc < 0L) {
                     out[0] = 0;
                     return;
                  } else if (dSq == 0L) {
                     out[0] = 0;
                     return;
                  } else {
                     long sqrtDisc = sqrt(disc);
                     long negB = -halfB;
                     // Shifting by 9 and dividing by dSq divides by 2a and scales the result by
                     // 1024, so 0..1024 spans the segment. With radius 3 and a segment from (-5,0)
                     // to (5,0), t0 = 204 and t1 = 819, which match entry at x = -3 (0.2) and exit
                     // at x = 3 (0.8).
                     long t0 = (negB + sqrtDisc << 9) / dSq;
                     long t1 = (negB - sqrtDisc << 9) / dSq;
                     if (t0 > t1) {
                        long swap = t0;
                        t0 = t1;
                        t1 = swap;
                     }

                     // Any overlap of the root interval with [0,1024] is a hit. If A already lies
                     // inside the circle, t0 is clamped to 0 and the hit point is A itself.
                     if (t0 <= 1024L && t1 >= 0L) {
                        if (t0 < 0L) {
                           t0 = 0L;
                        }

                        // The caller's pointB is overwritten with the contact point in 16.16, and
                        // pointB[2] keeps its z.
                        pointB[0] = (int)((long)pointA[0] + ((dxB - dxA) * t0 / 1024L << 8));
                        pointB[1] = (int)((long)pointA[1] + ((dyB - dyA) * t0 / 1024L << 8));
                        expBars[0] = pointB[0] - origin[0];
                        expBars[1] = pointB[1] - origin[1];
                        expBars[2] = 0;
                        normalizeVector(expBars);
                        manaBars[0] = pointB[0] - pointA[0];
                        manaBars[1] = pointB[1] - pointA[1];
                        manaBars[2] = 0;
                        normalizeVector(manaBars);
                        // The reported normal is the unit radial direction minus the unit travel
                        // direction, normalised again. out[5] is left unset.
                        expBars[0] -= manaBars[0];
                        expBars[1] -= manaBars[1];
                        normalizeVector(expBars);
                        out[0] = 1;
                        out[1] = 0;
                        out[2] = pointB[0];
                        out[3] = pointB[1];
                        out[4] = pointB[2];
                        out[7] = expBars[0];
                        out[8] = expBars[1];
                        out[9] = expBars[2];
                        out[6] = 16384;
                        return;
                     } else {
                        out[0] = 0;
                     }
                  }
               } else {
                  out[0] = 0;
               }
            } else {
               out[0] = 0;
            }

         }
         break;
      default:
         break;
      case 3:
         // 32768 is one half on the 16.16 scale, so these are half extents around origin. This
         // type only tests overlap of the segment's bounding box and fills no contact data.
         int minX = origin[0] - fixedMul(animationTable[index][1] << 16, 32768);
         int maxX = origin[0] + fixedMul(animationTable[index][1] << 16, 32768);
         int minY = origin[1] - fixedMul(animationTable[index][2] << 16, 32768);
         int maxY = origin[1] + fixedMul(animationTable[index][2] << 16, 32768);
         int pointAx = pointA[0];
         int pointBx = pointB[0];
         int pointAy = pointA[1];
         int pointBy = pointB[1];
         if ((!(pointAx < minX) || !(pointBx < minX)) && (!(pointAx > maxX) || !(pointBx > maxX)) && (!(pointAy < minY) || !(pointBy < minY)) && (!(pointAy > maxY) || !(pointBy > maxY))) {
            out[0] = 1;
         } else {
            out[0] = 0;
         }
      }

   }

   private static void setScreen(int screen) {
      cursorRow = screen;
      cellX = -149;
      canRestart = true;
   }

   private static void tick() {
      // While paused nothing advances, not even the clock-driven sprite.
      if (!isPaused()) {
         updateTransition();
         activeSprite.advance(clock);
         if (gameState != 48) {
            updateGameState();
         }

         if (selectedIndex == 4) {
            // actionDone latches, so the action fires once until something clears it.
            // actionPending lets a request made earlier fire here even with no key down.
            if (isActive(activeMask) && ((keysPressed & 16416) != 0 || actionPending) && !actionDone && gameState != 11 && gameState != 48) {
               actionPending = true;
               actionDone = true;
               // States 14 and 0 take the action without cancelling the current one.
               if (gameState != 14 && gameState != 0) {
                  cancelAction();
               }
            }

            switch(gameState) {
            case 0:
               updateStateMachine();
               switch(cursorRow) {
               case 0:
                  if (isIdle(activeMask)) {
                     handleInput();
                  }
                  break;
               case 1:
                  updateDrag();
                  break;
               case 2:
                  updateRotation();
               }
               break;
            case 2:
               handleEncounter();
               break;
            case 5:
               if (isFoulActive) {
                  updateZoomKeys();
               }

               updateTurn();
               break;
            case 6:
               updateRotation();
               break;
            case 9:
               tickTimer();
               break;
            case 11:
               tickWait();
               break;
            case 13:
               advanceStage();
               break;
            case 14:
               updatePending();
               break;
            case 16:
               for(int slot = 0; slot < 2; ++slot) {
                  // 268435455 keeps the low 28 bits, which clears the top four flag bits of both
                  // slots before the reload.
                  flagWords[slot] &= 268435455;
               }

               releaseResources2();
               loadImages();
               changeScreen(13, true);
               break;
            case 18:
               if (isFoulActive) {
                  updateZoomKeys();
               }

               handleRetreat();
               break;
            case 30:
               updateShot();
               break;
            case 41:
               updateHint();
               break;
            case 48:
               updateScroll();
               break;
            case 52:
               updateAim();
               break;
            case 56:
               handleDialog();
               break;
            default:
               break;
            }

            // This per-view update runs every tick regardless of which state branch ran above.
            switch(cursorRow) {
            case 0:
               updateCar();
               break;
            case 1:
               updateCamera2();
               break;
            case 2:
               updateCamera();
            }

         }
      }
   }

   private static void drawScene(Graphics g) {
      switch(cursorRow) {
      case 0:
         drawScene2(g);
         break;
      case 1:
         drawMap(g);
         break;
      case 2:
         drawFrame(g);
      }

      // Fade is drawn last so it covers the scene, the dialog, the hint and the HUD.
      if (gameState != 48) {
         paintDialog(g);
      }

      if (gameState == 56) {
         drawHint(g);
      }

      drawHUD(g);
      drawFade(g);
   }

   private static void updateMovement() {
      // Outside the lap window of -4..4, bonusValue is pinned to +4 or -4 (type-two position only)
      // and gridSize is zeroed before the shot is computed.
      if (getTargetLap() < -4 || getTargetLap() > 4) {
         if (isTypeTwo(playerPos)) {
            bonusValue = (getTargetLap() > 0 ? 1 : -1) * 4 + 0;
         }

         gridSize = 0;
      }

      if (isHighCode(cameraYaw)) {
         isFoulActive = false;
      }

      if (isIdle(activeMask)) {
         int power = computeShotPower(gridSize * getFrameSize(cameraYaw) / 100);
         if (bonusFlag) {
            power += 5;
         }

         // Unary minus applies before the division. For example, lap -20 with yaw 0 gives
         // 2*(8*2*1)/11 = 2.
         int curve = 2 * (8 * (-getTargetLap() / 10) * (1 + cameraYaw)) / 11;
         if (isTypeTwo(playerPos) && isSmallIndex(cameraYaw) == 1) {
            if (difficulty == 0) {
               curve >>= 2;
            } else if (difficulty == 2) {
               curve = curve * 3 / 2;
            }
         } else if (difficulty == 1) {
            // Using >> 1 rounds negative curves toward minus infinity, unlike / 2 in the branch
            // above.
            curve = curve * 3 >> 1;
         } else if (difficulty == 2) {
            curve <<= 1;
         }

         // A damping level of 9 cancels the curve completely.
         int damped = curve - curve * getDampingLevel(activeMask) / 9;
         int turn = (damped >> 2) * 2048 / 180;
         lastResult = angleDifference(isSmallIndex(cameraYaw), cameraYaw, power, carPrevPosition, headingX - turn, true, isFoulActive, false, true, true, false, 9829);
         // 983040 and 1638400 are 15 and 25 units on the 16.16 scale. Each retry uses only the
         // distance beyond that mark, and it passes false where the first call passed true.
         int excess = gridSize - 983040;
         if (isTypeTwo(playerPos) && lastResult == 3 && excess > 0) {
            int reducedPower = computeShotPower(excess * getFrameSize(cameraYaw) / 100);
            lastResult = angleDifference(isSmallIndex(cameraYaw), cameraYaw, reducedPower, carPrevPosition, headingX - turn, true, isFoulActive, false, true, false, false, 9829);
            if (lastResult == 3) {
               int farExcess = gridSize - 1638400;
               if (farExcess > 0) {
                  int minPower = computeShotPower(farExcess * getFrameSize(cameraYaw) / 100);
                  lastResult = angleDifference(isSmallIndex(cameraYaw), cameraYaw, minPower, carPrevPosition, headingX - turn, true, isFoulActive, false, true, false, false, 9829);
                  if (lastResult == 3) {
                     aiLevel = 2;
                  }
               }

               // The final call uses base power plus 40. The +5 from bonusFlag is dropped, and
               // aiLevel is raised to at least 1.
               power = computeShotPower(gridSize * getFrameSize(cameraYaw) / 100) + 40;
               if (aiLevel == 0) {
                  aiLevel = 1;
               }
            }

            lastResult = angleDifference(isSmallIndex(cameraYaw), cameraYaw, power, carPrevPosition, headingX - turn, true, isFoulActive, false, true, true, false, 9829);
         }
      }

      // These per-shot inputs are cleared on every call, whether or not a shot was computed.
      bulletCount = 0;
      steerValue = 0;
      bonusFlag = false;
   }

   private static void updateRate() {
      int temp;
      // The same yaw thresholds as getRangeIndex, but mapped straight to offsets 0, 3, 5 or 6, and
      // 8.
      if (cameraYaw <= 2) {
         temp = 0;
      } else if (cameraYaw <= 6) {
         temp = 3;
      } else if (cameraYaw <= 8) {
         int nTile = paletteAt(playerPos);
         if (nTile == 1) {
            temp = 5;
         } else {
            temp = 6;
         }
      } else {
         temp = 8;
      }

      applyOffset(temp);
   }

   private static int getRangeIndex(int value) {
      int range;
      // Buckets are 0 for <=2, 1 for 3..6, 2 or 3 for 7..8 (decided by the palette under
      // playerPos), and 4 for anything higher.
      if (value <= 2) {
         range = 0;
      } else if (value <= 6) {
         range = 1;
      } else if (value <= 8) {
         int nTile = paletteAt(playerPos);
         if (nTile == 1) {
            range = 2;
         } else {
            range = 3;
         }
      } else {
         range = 4;
      }

      return range;
   }

   private static void setLevel(int level) {
      // Setting the same level again is a no-op, so no refresh or countdown tick happens.
      if (level != cameraYaw) {
         cameraYaw = level;
         refreshLevel();
      }
   }

   private static void refreshLevel() {
      lastCheckpoint = getRangeIndex(cameraYaw);
      // In view 2 the stance waits until actor 0 is ready. actorPool[0] must be non-null here.
      if (cursorRow != 2 || actorPool[0].isReady()) {
         updateStance();
      }

      tickCountdown();
   }

   private static void updateStance() {
      int offset;
      if (lastCheckpoint == 4) {
         offset = 7;
      } else if (lastCheckpoint == 3) {
         offset = 4;
      } else if (lastCheckpoint == 2) {
         offset = 4;
      } else if (lastCheckpoint == 1) {
         offset = 2;
      } else {
         offset = 1;
      }

      applyOffset(offset);
   }

   private static void setIdleStance() {
      applyOffset(7);
   }

   private static void handleEncounter() {
      checkPrompt();
      // The bonus can only be armed during the last 5 frames of actor 0's current sequence.
      if (actorPool[0].frame > actorPool[0].font.getSequenceLength(actorPool[0].sequence) - 5 && isIdle(activeMask) && !isTypeTwo(playerPos) && (keysPressed & 16416) != 0 && getTargetLap() >= -4 && getTargetLap() <= 4) {
         bonusFlag = true;
      }

      if (hasMoves()) {
         int sound;
         if (isSmallIndex(cameraYaw) == 1) {
            // On this path no sound is queued when the lap is outside -4..4.
            if (getTargetLap() >= -4 && getTargetLap() <= 4) {
               sound = 15;
               queueMusic(sound);
            }
         } else {
            // Yaw 3..6, anything above 8 and negative yaw all fall to sound 14.
            if (cameraYaw >= 0 && cameraYaw <= 2) {
               sound = 12;
            } else if (cameraYaw >= 7 && cameraYaw <= 8) {
               sound = 13;
            } else {
               sound = 14;
            }

            queueMusic(sound);
         }

         if (!isTypeTwo(playerPos) && lastResult != 2 && lastResult != 1 && abs(gridSize - cameraLocked) < 327680 && abs(bonusValue) < 4) {
            enqueueEffect(-2);
         }

         setPhase2(18);
         if (cursorRow == 2) {
            canRestart = true;
         }

         if (bonusFlag) {
            dirty3 = true;
         }
      }

   }

   private static void handleRetreat() {
      if (!hasMoves()) {
         checkPrompt();
         // With no moves and the lap outside the window, the method returns after the prompt
         // check.
         if (getTargetLap() < -4 || getTargetLap() > 4) {
            return;
         }
      } else if (getTargetLap() < -4 || getTargetLap() > 4) {
         startRound();
         resetCounters(5);
         setPanel(titleFont, 7);
         showMessage(getString(152), 120, 160, 3, 7, 102, 20);
         updateStance();
         applyViewPos(carPrevPosition);
         setPhase2(13);
         lastResult = -1;
         delayedTransition(20, animPhase - 2, true);
         queueMusic(6);
         return;
      }

      if (hasMoves()) {
         updateMovement();
         int terrain = angleOfFixed(targetPos[0] - playerPos[0], targetPos[1] - playerPos[1]);
         updateRearView(terrain);
         setPhase2(5);
         if (cursorRow == 2 || isTypeTwo(carPrevPosition)) {
            applyOffset(9);
         } else {
            updateStance();
            startRound();
            applyViewPos(carPrevPosition);
         }
      }

   }

   private static void updateTurn() {
      if (!finished) {
         // The target advances by the step chosen on the previous tick, which is 1 or 5.
         cameraTarget += audioState;
         // The crossing test covers the whole step, so checkpointIndex is caught even with a step
         // of 5. The two equality tests below fire only when the target lands exactly on their
         // value.
         if (cameraTarget - checkpointIndex < audioState && cameraTarget - checkpointIndex >= 0) {
            queueMusic(7);
         }

         if (hitFlag2 == cameraTarget) {
            queueMusic(16);
         }

         if (lastCheckpoint2 == cameraTarget && animationId != -2) {
            enqueueEffect(animationId);
         }

         audioState = 1;
         // keyState means held, not just pressed, so the 5-step lasts as long as the key stays
         // down.
         if (isIdle(activeMask) && (keyState & 16416) != 0 && !assetsLoaded) {
            audioState = 5;
         }

         if (cameraTarget >= checkpointTotal) {
            int temp;
            // This branch runs once at most, because isFoulActive is cleared at the end and the
            // next arrival goes on to the route checks.
            if (isFoulActive && lastResult == 0) {
               temp = paletteAt(carState);
               switch(temp) {
               case 0:
                  steerValue >>= 1;
                  bulletCount >>= 1;
                  break;
               case 3:
                  steerValue = 0;
                  bulletCount = 0;
               }

               rotateVector2D(ballPositions, steerValue);
               rotateVector2D(angularMomentum, steerValue);
               copyVector(cameraOffset2, ballPositions);
               normalizeVector(cameraOffset2);
               scaleVector(cameraOffset2, bulletCount * 65536);
               addVectors(ballPositions, cameraOffset2);
               lastResult = angleDifferenceTo(isSmallIndex(cameraYaw), cameraYaw, 0, carPrevPosition, aimTarget, true, false, false, true, true, true, 9829);
               isFoulActive = false;
            } else if (isRouteOpen()) {
               switch(lastResult) {
               case 0:
                  cameraPitch = 60;
                  setPhase2(11);
                  copyVector(carPrevPosition, checkpoints[checkpointTotal - 1]);
                  temp = terrainAt(carPrevPosition);
                  int tileIndex = toPaletteIndex(temp);
                  if (isTypeTwo(playerPos) && temp == 2) {
                     isOver = true;
                  } else {
                     showDialog((String)null, (String)null, temp, 160, 0, true, 30);
                  }

                  if (tileIndex == 3 || tileIndex == 6 || tileIndex == 0) {
                     enqueueEffect(6);
                  }
                  break;
               case 1:
                  cameraPitch = 52;
                  setPhase2(9);
                  String message = new StringBuffer()
                     .append(getString(159))
                     .append("\n")
                     .append(getString(160))
                     .toString();
                  setPanel(activeScreen, 0);
                  setOverlay(titleFont, 0);
                  showMessage(message, 120, 160, 3, 7, 105, 20);
                  copyVector(carPrevPosition, checkpoints[0]);
                  enqueueEffect(6);
                  break;
               case 2:
                  cameraPitch = 26;
                  setPhase2(9);
                  message = new StringBuffer()
                     .append(getString(158))
                     .append("\n")
                     .append(getString(160))
                     .toString();
                  setPanel(activeScreen, 6);
                  setOverlay(titleFont, 0);
                  showMessage(message, 120, 160, 3, 7, 105, 20);
                  copyVector(carPrevPosition, checkpoints[0]);
                  enqueueEffect(6);
                  break;
               case 3:
                  // The difference is truncated to a byte when stored.
                  int damage = combatLevel - readLevelByte(aimAngle);
                  if (!hasFlag(activeMask) && getValueMask(activeMask) != 10) {
                     ballStates[activeMask] = (byte)damage;
                  }

                  // Sets the top four flag bits, the mirror of the mask 268435455 used elsewhere.
                  flagWords[activeMask] |= 0xf0000000;
                  cameraPitch = -1;
                  setPhase2(11);
                  copyVector(carPrevPosition, checkpoints[checkpointTotal - 1]);
               }
            }
         } else {
            // dedupPairs is flat (start, kind) pairs. Only the first pair whose start falls in the
            // step just taken counts, and kind 3 zeroes steer and bullet.
            for(int entry = 0; entry < dedupCount; ++entry) {
               int start = dedupPairs[entry << 1];
               if (start >= cameraTarget - audioState && start < cameraTarget + 1) {
                  if (dedupPairs[(entry << 1) + 1] == 3) {
                     steerValue = 0;
                     bulletCount = 0;
                  }
                  break;
               }
            }

            // Events fire for ticks in the coming step window [cameraTarget, cameraTarget +
            // audioState), using the step already recomputed above.
            for(int row = 0; row < 32; ++row) {
               int eventTick = eventData[toIndex2(row, 0)];
               if (eventData[toIndex2(row, 1)] == 1 && eventTick >= cameraTarget && eventTick < cameraTarget + audioState) {
                  eventData[toIndex2(row, 2)] = 1;
                  eventData[toIndex2(row, 4)] = checkpoints[eventTick][0];
                  eventData[toIndex2(row, 5)] = checkpoints[eventTick][1];
               }
            }

            // Here cameraTarget < checkpointTotal, so the index stays within the used checkpoints.
            copyVector(carPrevPosition, checkpoints[cameraTarget]);
         }

      }
   }

   private static void tickTimer() {
      --cameraPitch;
      // Clamped to 0 so the state change runs once.
      if (cameraPitch < 0) {
         cameraPitch = 0;
         setCellValue(carPrevPosition);
         setPhase2(19);
      }

   }

   private static void tickWait() {
      --cameraPitch;
      // A key press or isOver ends the wait at once. -1 also marks the wait as finished for later
      // states.
      if ((keysPressed & 16416) != 0 || isOver) {
         cameraPitch = -1;
      }

      if (cameraPitch < 0) {
         cameraPitch = -1;
         setPhase2(41);
         assetsLoaded = false;
         isOver = false;
         if (isTrial()) {
            finishAction();
         }
      }

   }

   private static void finishAction() {
      if (lastResult == 3) {
         setPhase2(52);
         cameraPitch = -1;
      } else {
         setPhase2(19);
      }

   }

   private static void advanceStage() {
      if (gameState2 == 4) {
         ++combatLevel;
         ++actionCount;
         if (isTypeTwo(playerPos)) {
            setIdleStance();
         } else {
            updateStance();
         }

         setPhase2(19);
      }

   }

   private static void drawHint(Graphics g) {
      // Blinks: the text is visible for 10 of every 20 stage counts.
      if (dialogState == 2 && getStageIndex() % 20 < 10) {
         fontSprite.setPaletteIndex(2);
         fontSprite.drawText(g, getString(178), 120, dialogHeight + 125 - 5, 33);
      }

   }

   private static void handleDialog() {
      if (hasMoves() || cursorRow == 1) {
         if (dialogState == 0) {
            showDialog(new StringBuffer().append(getString(195)).append("\n\n").toString(), getString(196), 0, 65661, 3, false, 0);
            // Integer.MAX_VALUE is the first argument passed to scheduleState.
            scheduleState(Integer.MAX_VALUE, 5);
         }
      } else {
         checkPrompt();
      }
   }

   private static SpriteFont getSprite(int index) {
      return sprites[index];
   }

   private static SpriteFont selectSprite(int index) {
      if (binaryValues[levelIndex2] == 2) {
         if (itemTable[index][9] == 11 || itemTable[index][9] == 12) {
            return altSprite;
         }
      }

      return defaultSprite;
   }

   private static void clearFlags() {
      for(int index = 0; index < flagArray.length; ++index) {
         flagArray[index] = 0;
      }

   }

   private static void resetGame() {
      for(int slot = 0; slot < 2; ++slot) {
         enemyX[slot] = bulletXs[0];
         enemyY[slot] = bulletXs[1];
         resetSlot(slot);
         pathEnd[slot] = pathLength - 1;
         for(int axis = 0; axis < 3; ++axis) {
            pieceFlags[slot][axis] = 0;
         }
      }

      activeMask = 0;
      refreshPage();
      // activeMask was just zeroed, so this is difficulty3 - 1. difficulty3 must be at least 1 for
      // a valid palette index.
      int paletteIndex = (activeMask == 0 ? difficulty3 : getValueMask(activeMask)) - 1;
      // The palette is built only when missing, so existing frame images are reused.
      if (backdrop.frameImages == null || backdrop.frameImages[paletteIndex] == null) {
         backdrop.buildPalette(paletteIndex, 0, -1, -1);
      }

      restoreCursor(0);
   }

   private static void resetSlot(int slot) {
      int kind = decodeType(difficulty2);
      // Slot 0 always clears the top four bits. Slot 1 is cleared only for kind 2, or set for kind
      // 10.
      if (slot == 0) {
         flagWords[slot] &= 268435455;
      } else if (kind == 2 && slot < 2) {
         flagWords[slot] &= 268435455;
      } else if (kind == 10) {
         flagWords[slot] |= 0xf0000000;
      }

      // fillByte is shared, so resetting any slot zeroes it.
      fillByte = 0;
      byteFlags[slot] = 0;
   }
}
