import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static final int[] FRAME_OFFSETS = {0, 1};
  public static final int INDEX_AFTER_BASE = baseIndex + 1;
  /**
   * Equals baseIndex.
   */
  public static final int BASE_INDEX = INDEX_AFTER_BASE - 1;
  /**
   * 27 / 3, so 9.
   */
  public static final int SPACING = abs(-27) / 3;
  public static final int COLUMNS = columnCount;
  public static final int COLUMN_WIDTH = 75 / (columnCount + 2);
  public static int interval = 1500;
  public static int counter;
  public static int phase;
  public static Sprite hudFont;
  public static Sprite titleFont;
  public static Sprite messageFont;
  public static int frameCount;
  public static int selection;
  public static long elapsedTime;
  public static Sprite[] sprites;
  public static int menuIndex;
  public static int menuTop;
  public static int menuCount;
  public static short[] textOffsets;
  public static boolean menuVisible = false;
  public static ByteArrayInputStream[] resourceStreams;
  public static Actor[] actors = new Actor[44];
  public static int[] keyStates = new int[4];
  public static byte[] textData;
  public static int golferIndex;
  public static int cameraMode;
  // World positions in 16.16 fixed point: camera, ball and pin
  public static int[] cameraPos = new int[3];
  public static int[] ballPos = new int[3];
  public static int hudOffsetX = 0;
  public static int holeIndex;
  public static boolean shotInProgress = false;
  public static int[] teePos;
  public static int[] pinPos;
  // Course objects: [0],[1] world position, [3] type, [6],[7] screen position, [8] frame
  public static int[][] objects;
  public static Actor[] objectActors;
  public static int viewMode;
  public static int clubCount;
  public static byte[] saveData = null;
  public static Sprite overlaySprite = null;
  public static int gameState;
  public static int[] forwardVec = new int[3];
  public static int[] projectedVec = new int[3];
  public static int[] worldPoint = new int[3];
  public static int[] sideVec = new int[3];
  public static int[][] trajectoryPoints = new int[2][];
  public static byte[][] textBuffers = new byte[7][];
  public static String centerMessage;
  public static short[] holeLengths;
  public static int landingTick;
  public static int aimTick;
  public static int flightTick;
  public static int viewTick;
  public static int greenViewTick;
  public static int aimSpeed;
  public static int stopTick;
  public static int windAngle;
  public static int windForce;
  public static int windTimer;
  public static int scoreTotal;
  public static int strokeCount;
  public static int cameraTick;
  public static int shotPhase;
  public static long lastTickTime;
  public static int holeInfoTimer;
  public static int dirtyFlags;
  public static boolean aimReset;
  // Projected 40x10 ground grid
  public static int[] gridScreenX;
  public static int[] gridScreenY;
  public static int[] gridOnGreen;
  public static int[] gridHeight;
  public static int pinScreenX;
  public static int pinFrame;
  public static int pinScreenY;
  public static int ballScreenX;
  public static int ballScreenY;
  public static int ballFrame;
  public static int shadowFrame;
  public static int greenPinX;
  public static int greenPinY;
  public static int greenBallX;
  public static int greenBallY;
  public static int[] aimLineX;
  public static int[] aimLineY;
  public static int animTick;
  public static int cameraAngle;
  public static int aimAngle;
  public static int pinAngle;
  public static int angleInput;
  public static int powerInput;
  public static int aimDistance;
  public static int[] visibleObjects;
  public static int visibleCount;
  public static int objectCount;
  public static int[] cameraTarget;
  public static int[] cameraEye;
  public static int[] viewMatrix;
  public static int[] greenTarget;
  public static int[] greenEye;
  public static int[] greenMatrix;
  public static Image hudImage;
  public static Graphics hudGraphics;
  public static int[] hudPixels;
  public static int flightFrames;
  public static int ballDrop;
  public static Sprite ballSprite;
  public static int[] aimPos;
  public static int aimDirY;
  public static int aimDirX;
  public static boolean showTip;
  public static Actor golfer;
  public static Actor greenBall;
  public static boolean backgroundReady;
  public static boolean aimChanged;
  public static boolean redrawBackground;
  public static Image backgroundImage;
  public static Graphics backgroundGraphics;

  private static void updateCourseView() {
    int sinAngle = sin(cameraAngle);
    int cosAngle = cos(cameraAngle);
    int groundHeight = heightAt(cameraPos[0], cameraPos[1]);
    // The >> 12 undoes the 4096 scale of sin and cos. 131072000 is 2000 << 16, so the target sits
    // 2000 units ahead, at the ground height under the camera. The product needs long because it
    // passes the int limit.
    cameraTarget[0] = cameraPos[0] + (int) (131072000L * cosAngle >> 12);
    cameraTarget[1] = cameraPos[1] - (int) (131072000L * sinAngle >> 12);
    cameraTarget[2] = groundHeight;
    // The eye is 24 units (1572864) behind the camera position and 15 units (983040) above the
    // ground there.
    cameraEye[0] = cameraPos[0] - (int) (1572864L * cosAngle >> 12);
    cameraEye[1] = cameraPos[1] + (int) (1572864L * sinAngle >> 12);
    cameraEye[2] = groundHeight + 983040;
    lookAt(viewMatrix, cameraEye, cameraTarget);
    int[] projected = projectedVec;
    int[] point = worldPoint;
    int[] forward = forwardVec;
    int[] side = sideVec;
    subtract(forward, cameraEye, cameraTarget);
    forward[2] = 0;
    normalize(forward);
    copyVector(side, forward);
    rotateVector(side, cos(1024), sin(1024));
    // Project the ground grid in front of the camera
    for (int row = 0; row < 40; row++) {
      for (int col = 0; col < 10; col++) {
        int index = col + row * 10;
        // Columns run from -4.5 to +4.5 side steps of 8, so the grid is centred on the camera.
        // Rows start one forward step behind it. With index col + row * 10, neighbours along a row
        // differ by 1 and along a column by 10.
        point[0] = cameraPos[0] + ((col - 5) * side[0] * 8 + (side[0] * 8 >> 1) + (row - 1) * forward[0] * 8);
        point[1] = cameraPos[1] + ((col - 5) * side[1] * 8 + (side[1] * 8 >> 1) + (row - 1) * forward[1] * 8);
        point[2] = heightAt(point[0], point[1]);
        // Height is kept in 1/32 units (>> 11) for the slope dots.
        gridHeight[index] = (short) (point[2] >> 11);
        // Only points with positive world coordinates are looked up. Terrain type 2 marks the
        // cells that get grid lines and slope dots. The stored 1 is later passed straight to
        // setColor.
        gridOnGreen[index] = point[0] > 0 && point[1] > 0 && terrainAt(point[0] >> 16, point[1] >> 16) == 2 ? 1 : 0;
        transform(projected, point, viewMatrix);
        project(point, projected);
        gridScreenX[index] = point[0];
        gridScreenY[index] = point[1];
      }
    }
    updateVisibility();
    pinPos[2] = heightAt(pinPos[0], pinPos[1]);
    point[0] = pinPos[0];
    point[1] = pinPos[1];
    point[2] = pinPos[2];
    transform(projected, point, viewMatrix);
    project(point, projected);
    pinScreenX = point[0];
    pinScreenY = point[1];
    pinFrame = 0;
    // Rows 198 to 320 are the ground area below the sky. Outside that range the pin is marked -1,
    // which paintCourse treats as not visible.
    if (pinScreenY < 198 || pinScreenY > 320) {
      pinScreenX = -1;
      pinScreenY = -1;
    }
    ballPos[2] = heightAt(ballPos[0], ballPos[1]);
    point[0] = ballPos[0];
    point[1] = ballPos[1];
    point[2] = ballPos[2];
    transform(projected, point, viewMatrix);
    project(point, projected);
    ballScreenX = point[0];
    ballScreenY = point[1];
    visibleCount = objectCount;
    for (int n = 0; n < visibleCount; n++) {
      int object = visibleObjects[n];
      point[0] = objects[object][0];
      point[1] = objects[object][1];
      // Objects are projected at a fixed height of 4 units (262144), not at the terrain height.
      point[2] = 262144;
      int distance = metersBetween(cameraPos, point);
      transform(projected, point, viewMatrix);
      project(point, projected);
      objects[object][6] = point[0];
      objects[object][7] = point[1];
      int frame;
      if (objects[object][3] == 5) {
        frame = abs(285 - objects[object][7]) < 100 ? 3 : 1;
      } else if (objects[object][3] == 1) {
        // pinFrame keeps the frame of the last type 1 object processed.
        pinFrame = frame = distance < 2 ? 12 : distance < 4 ? 10 : distance < 8 ? 8 : distance < 16 ? 6 : 4;
      } else {
        frame = distance < 2 ? 12
                : distance < 3 ? 10 : distance < 4 ? 8 : distance < 6 ? 6 : distance < 10 ? 4 : distance < 16 ? 2 : 0;
      }
      objects[object][8] = frame;
    }
    // Sort visible objects back to front by screen y
    boolean swapped;
    do {
      swapped = false;
      for (int n = 0; n < visibleCount - 1; n++) {
        int first = visibleObjects[n];
        int second = visibleObjects[n + 1];
        if (objects[first][7] > objects[second][7]) {
          visibleObjects[n] = second;
          visibleObjects[n + 1] = first;
          swapped = true;
        }
      }
    } while (swapped);
    // Drop objects hidden behind the bottom HUD
    do {
      // visibleObjects is sorted by ascending screen y, so trimming from the end removes the
      // objects lowest on screen. Any object with y of 285 or more sits under the HUD drawn at y
      // 285.
      int last = visibleObjects[visibleCount - 1];
      if (objects[last][7] < 285) {
        return;
      }
      visibleCount--;
    } while (visibleCount != 0);
  }

  private static void setupGreenCamera(int angle) {
    int sinAngle = sin(angle);
    int cosAngle = cos(angle);
    int groundHeight = heightAt(ballPos[0], ballPos[1]);
    greenTarget[0] = pinPos[0] + (int) (131072000L * cosAngle >> 12);
    greenTarget[1] = pinPos[1] - (int) (131072000L * sinAngle >> 12);
    greenTarget[2] = groundHeight;
    // The eye sits 20 units (1310720) behind the pin and 20 units above the ground under the ball.
    // The target uses that same ground height.
    greenEye[0] = pinPos[0] - (int) (1310720L * cosAngle >> 12);
    greenEye[1] = pinPos[1] + (int) (1310720L * sinAngle >> 12);
    greenEye[2] = groundHeight + 1310720;
    lookAt(greenMatrix, greenEye, greenTarget);
  }

  private static void updateBallAndAimLine() {
    int[] projected = projectedVec;
    int[] point = worldPoint;
    // One size step per 5 metres, capped at 3, gives ball frames 30 to 33 and shadow frames 34 to
    // 37. At 12 metres the step is 2, so the frames are 32 and 36.
    int sizeStep = metersBetween(cameraPos, ballPos) / 5;
    if (sizeStep > 3) {
      sizeStep = 3;
    }
    ballFrame = 30 + sizeStep;
    shadowFrame = 34 + sizeStep;
    ballPos[2] = heightAt(ballPos[0], ballPos[1]);
    point[0] = ballPos[0];
    point[1] = ballPos[1];
    point[2] = ballPos[2];
    transform(projected, point, viewMatrix);
    project(point, projected);
    ballScreenX = point[0];
    ballScreenY = point[1];
    if (gameState != 5) {
      int dx = cameraPos[0] - aimPos[0];
      int dy = cameraPos[1] - aimPos[1];
      int lastHeight = 0;
      // Point 0 is the aim position and point 23 is 23/24 of the way toward the camera. Walking
      // down from 23 carries the last non-zero height forward, so a zero height reuses the height
      // nearer the camera, or 0 if there is none yet.
      for (int step = 23; step >= 0; step--) {
        point[0] = aimPos[0] + dx * step / 24;
        point[1] = aimPos[1] + dy * step / 24;
        int height = heightAt(point[0], point[1]);
        if (height != 0) {
          lastHeight = height;
        }
        point[2] = lastHeight;
        transform(projected, point, viewMatrix);
        project(point, projected);
        aimLineX[step] = point[0];
        aimLineY[step] = point[1];
      }
    }
  }

  private static void updateAim() {
    animTick++;
    aimChanged = false;
    // Key 512 cancels any pending angle change.
    if (isKeyDown(512)) {
      angleInput = 0;
    }
    if (aimReset) {
      aimAngle = angleTo(aimPos[0] - ballPos[0], aimPos[1] - ballPos[1]);
      angleInput = 0;
      aimDistance = distanceBetween(ballPos, aimPos);
      powerInput = 0;
    }
    handleAimInput();
    aimDistance += powerInput;
    // The distance is clamped to at least 1 unit and at most the current club's range. The upper
    // clamp runs last, so it wins if the range is below 1.
    if (aimDistance < 65536) {
      aimDistance = 65536;
    }
    int maxDistance = clubRange(currentClub()) << 16;
    if (aimDistance > maxDistance) {
      aimDistance = maxDistance;
    }
    boolean moved = angleInput != 0 || powerInput != 0;
    if (powerInput != 0) {
      setShotDistance(aimDistance >> 16);
    }
    if (moved) {
      int angle = aimAngle;
      // Long arithmetic is needed here. A range of 300 units makes aimDistance 19660800, and
      // multiplied by a sine of up to 4096 that passes the int limit.
      long offsetX = (long) cos(angle) * aimDistance >> 11;
      long offsetY = (long) sin(angle) * aimDistance >> 11;
      aimPos[0] = ballPos[0] + (int) offsetX;
      // The y offset is subtracted, the same sign convention as the camera target.
      aimPos[1] = ballPos[1] - (int) offsetY;
      updateAimPath();
    }
    aimReset = false;
  }

  private static void renderBackground(Graphics graphics) {
    setClip(graphics, 0, 0, 240, 320);
    drawSky(graphics, 198);
    clearBackground();
    // Outside state 0 the background holds only sky and plain ground.
    if (gameState != 0) {
      return;
    }
    updateVisibility();
    for (int row = 0; row < 40; row++) {
      for (int col = 0; col < 9; col++) {
        // Horizontal edges join col to col + 1, so col stops at 8. The vertical pass joins row to
        // row + 10 and stops at row 38.
        int from = col + row * 10;
        int to = from + 1;
        int fromColor = gridOnGreen[from];
        int toColor = gridOnGreen[to];
        if (fromColor != 0 && toColor != 0) {
          int fromX = gridScreenX[from];
          int fromY = gridScreenY[from];
          // A projected point at exactly (0, 0) is treated as unset, and its edges are skipped.
          if (fromX != 0 || fromY != 0) {
            int toX = gridScreenX[to];
            int toY = gridScreenY[to];
            if (toX != 0 || toY != 0) {
              setColor(graphics, fromColor);
              graphics.drawLine(fromX, fromY, toX, toY);
            }
          }
        }
      }
    }
    for (int col = 0; col < 10; col++) {
      for (int row = 0; row < 39; row++) {
        int from = col + row * 10;
        int to = from + 10;
        int fromColor = gridOnGreen[from];
        int toColor = gridOnGreen[to];
        if (fromColor != 0 && toColor != 0) {
          int fromX = gridScreenX[from];
          int fromY = gridScreenY[from];
          if (fromX != 0 || fromY != 0) {
            int toX = gridScreenX[to];
            int toY = gridScreenY[to];
            if (toX != 0 || toY != 0) {
              setColor(graphics, fromColor);
              graphics.drawLine(fromX, fromY, toX, toY);
            }
          }
        }
      }
    }
  }

  // Dots moving along the grid lines downhill to show the slope
  private static void drawSlopeDots(Graphics graphics) {
    setColor(graphics, mixColors(-805306369, -816329437));
    for (int row = 0; row < 40; row++) {
      for (int col = 0; col < 9; col++) {
        int from = col + row * 10;
        int to = from + 1;
        if (gridOnGreen[from] != 0 && gridOnGreen[to] != 0) {
          int slope;
          int toWeight;
          int fromWeight;
          // The weight grows by |slope| * 200 each tick and wraps at 65536, so the dot slides from
          // the higher end toward the lower end and then starts over. Steeper edges move faster.
          // With a slope of 1 at animTick 100 the weight is 20000, about 0.3 of the way along.
          if ((slope = gridHeight[to] - gridHeight[from]) < 0) {
            toWeight = -slope * 200 * animTick & 0xffff;
            fromWeight = 65536 - toWeight;
          } else {
            fromWeight = slope * 200 * animTick & 0xffff;
            toWeight = 65536 - fromWeight;
          }
          int fromX = gridScreenX[from];
          int fromY = gridScreenY[from];
          if (fromX != 0 || fromY != 0) {
            int toX = gridScreenX[to];
            int toY = gridScreenY[to];
            if (toX != 0 || toY != 0) {
              // Weighted average of the two endpoints in 16.16. With weights up to 65536 and
              // screen coordinates in the hundreds, the products stay within int range.
              graphics.fillRect(fromWeight * fromX + toWeight * toX >> 16, fromWeight * fromY + toWeight * toY >> 16, 1, 1);
            }
          }
        }
      }
    }
    for (int col = 0; col < 10; col++) {
      for (int row = 0; row < 39; row++) {
        int from = col + row * 10;
        int to = from + 10;
        if (gridOnGreen[from] != 0 && gridOnGreen[to] != 0) {
          int slope;
          int toWeight;
          int fromWeight;
          // Same downhill weighting as the horizontal edges.
          if ((slope = gridHeight[to] - gridHeight[from]) < 0) {
            toWeight = -slope * 200 * animTick & 0xffff;
            fromWeight = 65536 - toWeight;
          } else {
            fromWeight = slope * 200 * animTick & 0xffff;
            toWeight = 65536 - fromWeight;
          }
          int fromX = gridScreenX[from];
          int fromY = gridScreenY[from];
          if (fromX != 0 || fromY != 0) {
            int toX = gridScreenX[to];
            int toY = gridScreenY[to];
            if (toX != 0 || toY != 0) {
              graphics.fillRect(fromWeight * fromX + toWeight * toX >> 16, fromWeight * fromY + toWeight * toY >> 16, 1, 1);
            }
          }
        }
      }
    }
  }

  private static void paintCourse(Graphics graphics) {
    // The background image is cached and rebuilt only on first use or when redrawBackground is
    // set. clearBackground marks it ready.
    if (!backgroundReady || redrawBackground) {
      renderBackground(backgroundGraphics);
      redrawBackground = false;
    }
    setClip(graphics, 0, 0, 240, 320);
    graphics.drawImage(backgroundImage, 0, 0, 0);
    boolean pinVisible = pinScreenX >= 0 && pinScreenX < 240;
    sprites[5].drawFrame(graphics, 0 + FRAME_OFFSETS[golferIndex], 120, 210, 0, 0, 0);
    int animation = 0;
    if (currentLie() == 18) {
      animation = 1;
    }
    golfer.setAnimation(animation);
    golfer.setPosition(120, 210);
    golfer.paint(graphics);
    golfer.update(elapsedTime);
    if (pinVisible) {
      sprites[1].drawFrame(graphics, pinFrame, pinScreenX, pinScreenY, 0, 0, 0);
    }
    if (gameState == 0 && angleInput == 0 && powerInput == 0) {
      drawSlopeDots(graphics);
    }
    updateBallAndAimLine();
    if (gameState == 0 && showsAimLine(cameraMode) && !shotInProgress) {
      int prevX = ballScreenX;
      int prevY = ballScreenY;
      setColor(graphics, -222);
      // Dashed line whose dashes alternate every two frames
      for (int step = 23; step >= 0; step--) {
        int pointX = aimLineX[step];
        int pointY = aimLineY[step];
        // (frameCount & 3) < 2 flips every two frames, switching the drawn segments between even
        // and odd steps. The first segment starts at the ball.
        if (((frameCount & 3) < 2) == ((step & 1) == 0)) {
          graphics.drawLine(prevX, prevY, pointX, pointY);
        }
        prevX = pointX;
        prevY = pointY;
      }
    }
    // The ball never moves in states 2, 11, 18, 41, 52 and 56. In state 5 it moves only while the
    // camera is near the green, and in 19 and 54 only when no transition is running.
    switch (gameState) {
      case 2:
      case 11:
      case 18:
      case 41:
      case 52:
      case 56:
        break;
      case 5:
        if (isNearGreen(cameraPos)) {
          updateBallMotion();
        }
        break;
      case 19:
      case 54:
        if (isTransitioning()) {
          break;
        }
        updateBallMotion();
        break;
      default:
        updateBallMotion();
        break;
    }
    if (!hidesBall(cameraMode)) {
      if (shotInProgress && shotPhase > 3 && shotPhase <= 7) {
        int height = ballSprite.getFrameHeight(24);
        int ballY = ballScreenY + 6;
        drawBall(graphics, 40, ballScreenX + 2, ballY + 2);
        ballSprite.reset();
        // The clip is limited to a band as tall as frame 24, so the part of the ball drawn 6
        // pixels lower falls outside it. The full clip is restored afterwards.
        setClip(graphics, 0, ballScreenY - height / 2 - 3, 240, height);
        drawBall(graphics, 24, ballScreenX, ballY);
        setClip(graphics, 0, 0, 240, 320);
      } else if (flightTick <= landingTick || gameState != 5) {
        drawBall(graphics, shadowFrame, ballScreenX + 0, ballScreenY + 0);
        ballSprite.reset();
        drawBall(graphics, ballFrame, ballScreenX, ballScreenY);
      }
    }
    drawPlayerHud(graphics, 120, 285);
    drawPlayerLabel(0, graphics, 120, 285);
    if ((gameState == 5 || gameState == 30) && !shotInProgress) {
      drawGreenView(graphics, 164, 80);
    }
    setClip(graphics, 0, 0, 240, 320);
    drawStatus(graphics, 5, 5, 20);
    drawHoleInfo(graphics);
    if (gameState == 0 || gameState == 2) {
      drawClubSelector(graphics);
    }
    drawWindIndicator(graphics);
    drawSoftkeys(graphics);
    if (centerMessage != null) {
      hudFont.setStyle(1);
      hudFont.drawString(graphics, centerMessage, 120, 165, 17);
    }
  }

  private static void drawPlayerHud(Graphics graphics, int x, int y) {
    hudGraphics.setColor(16711935);
    hudGraphics.fillRect(0, 0, 154, 38);
    sprites[17].drawAnimationFrame(hudGraphics, actors[0].animation, actors[0].frame, 66, 9, 0, 0, 0);
    // hudPixels must hold at least 154 * 38 entries.
    hudImage.getRGB(hudPixels, 0, 154, 0, 0, 154, 38);
    // Magenta becomes fully transparent, everything else semi-transparent
    for (int n = 0; n < hudPixels.length; n++) {
      // 16711935 is 0xFF00FF. Masking with 0x00FFFFFF gives alpha 0, while the other mask,
      // 0xA0FFFFFF, keeps the colour at alpha 160.
      if ((hudPixels[n] & 0xffffff) == 16711935) {
        hudPixels[n] = hudPixels[n] & 16777215;
      } else {
        hudPixels[n] = hudPixels[n] & -1593835521;
      }
    }
    // Offsetting by -66 and -9 cancels the sprite's position inside the buffer, so the sprite
    // lands at (x + hudOffsetX, y).
    graphics.drawRGB(hudPixels, 0, 154, x + hudOffsetX - 66, y - 9, 154, 38, true);
  }

  private static void clearBackground() {
    int fadeColor = -2130706433;
    int groundColor = 7652420;
    backgroundGraphics.setColor(7652420);
    backgroundGraphics.fillRect(0, 198, 240, 122);
    // The ground fills rows 198 to 319, and the gradient covers its top 66 rows.
    fillGradient(backgroundGraphics, 0, 198, backgroundImage.getWidth(), 66, groundColor, fadeColor);
    backgroundReady = true;
  }

  private static boolean isPointNearPin(int[] point) {
    return isNearPin(point[0], point[1]);
  }

  private static boolean isNearPin(int x, int y) {
    // The box is 573440 (8.75 units) wide and centred on the pin, 4.375 units on each side, with
    // the edges included.
    int left = pinPos[0] - 286720;
    int top = pinPos[1] - 286720;
    if (x >= left && x <= left + 573440 && y >= top && y <= top + 573440) {
      return true;
    }
    return false;
  }

  private static void drawGreenFrame(Graphics graphics, int x, int y) {
    graphics.setClip(x, y, 72, 136);
    sprites[25].drawFrame(graphics, 1, x, y, 0, 0, 0);
  }

  private static void projectGreenView() {
    int[] projected = projectedVec;
    int[] point = worldPoint;
    pinPos[2] = heightAt(pinPos[0], pinPos[1]);
    point[0] = pinPos[0];
    point[1] = pinPos[1];
    point[2] = pinPos[2];
    transform(projected, point, greenMatrix);
    projectToGreen(point, projected);
    greenPinX = point[0];
    greenPinY = point[1];
    ballPos[2] = heightAt(ballPos[0], ballPos[1]);
    point[0] = ballPos[0];
    point[1] = ballPos[1];
    point[2] = ballPos[2];
    transform(projected, point, greenMatrix);
    projectToGreen(point, projected);
    greenBallX = point[0];
    greenBallY = point[1];
  }

  // Close-up window of the ball near the pin
  private static void drawGreenView(Graphics graphics, int x, int y) {
    if (!isNearGreen(ballPos)) {
      return;
    }
    // The view appears once the flight reaches greenViewTick with at least 15 flight frames, or
    // always in view mode 2.
    if (greenViewTick <= flightTick && flightFrames >= 15 || viewMode == 2) {
      projectGreenView();
      // The window is 72 x 136 with the pin at its centre (36, 68), so the close-up is drawn only
      // when the ball falls inside it.
      if (abs(greenPinY - greenBallY) <= 68 && abs(greenPinX - greenBallX) <= 36) {
        int originX = greenPinX - 36;
        int originY = greenPinY - 68;
        drawGreenFrame(graphics, x, y);
        sprites[25].drawFrame(graphics, 6, greenPinX - originX + x + 0, greenPinY - originY + y - 3, 0, 0, 0);
        graphics.setClip(x, y, 72, 136);
        if (flightTick >= landingTick && ballDrop < 15) {
          // ballDrop triples each frame until it reaches 15. If that leaves the ball above the
          // pin, it is pulled down to the pin's row.
          ballDrop += 2 * ballDrop;
          if (greenBallY + ballDrop < greenPinY) {
            ballDrop += greenPinY - greenBallY - ballDrop;
          }
        } else if (flightTick < landingTick) {
          sprites[25].drawFrame(graphics, 8, greenBallX + x + 0, greenBallY + y + ballDrop - 6, 0, 0, 0);
        }
        greenBall.setPosition(greenBallX - originX + x + 0, greenBallY - originY + y + ballDrop - 6);
        greenBall.paint(graphics);
        if (stopTick == 0 || flightTick < stopTick) {
          greenBall.update(elapsedTime);
        }
        if (flightTick > landingTick) {
          sprites[25].drawFrame(graphics, 7, greenPinX - originX + x + 0, greenPinY - originY + y - 3, 0, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // The border is drawn last, with the full clip, so it covers the window edges.
        sprites[25].drawFrame(graphics, 0, x, y, 0, 0, 0);
      }
    }
  }

  private static void beginAiming() {
    setInputLocked(false);
    animTick = 0;
    resetCamera();
    aimAngle = angleTo(aimPos[0] - ballPos[0], aimPos[1] - ballPos[1]);
    pinAngle = angleTo(pinPos[0] - ballPos[0], pinPos[1] - ballPos[1]);
    angleInput = 0;
    powerInput = 0;
    redrawBackground = true;
    if (viewMode == 0) {
      showHoleInfo();
    }
    if (!isDemo() && gameState == 0) {
      String message = new StringBuffer().append(getLabel(5)).append(formatDistance(metersBetween(ballPos, pinPos)))
              .append(getLabel(6)).append(" ").append(getText(2)).toString();
      selectFont(messageFont, 0);
      showMessage(message, 120, 5, 17, 7, 104, 40);
    }
    setSoftkeys(1);
    // Putting runs its own setup; other states set dirty bit 2 instead.
    if (gameState == 5) {
      startPutt();
    } else {
      dirtyFlags |= 2;
    }
    if (aimChanged) {
      // The direction is taken in whole units and scaled to length 65536. For dx 3 and dy 4 the
      // length is 5, the scale 13107 and the result (39321, 52428). A zero length becomes 1 so the
      // division cannot fail.
      long dx = (long) (aimPos[0] - ballPos[0]) >> 16;
      long dy = (long) (aimPos[1] - ballPos[1]) >> 16;
      long length;
      if ((length = sqrt(dx * dx + dy * dy)) == 0L) {
        length = 1L;
      }
      long scale = 65536L / length;
      aimDirX = (int) (dx * scale);
      aimDirY = (int) (dy * scale);
    }
    // The tip is shown once, then cleared.
    if (showTip) {
      selectFont(hudFont, 1);
      showMessage(getText(181), 120, 125, 3, 7, 105, 20);
      showTip = false;
    }
  }
}
