import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  // Qualified names avoid illegal forward references to fields declared further on.
  public static final int itemCount = GameCanvas.itemTable.length;
  public static final int maxIndex = GameCanvas.pairCount + 1;
  public static final int lastRow = maxIndex - 1;
  /**
   * abs(-27) / 3 gives 9.
   */
  public static final int cellSize = abs(-27) / 3;
  public static final int MAX_SPEED_CAP = itemCount;
  public static final int STEP_SIZE = 75 / (itemCount + 2);
  public static boolean hasSave;
  public static int savedSlot;
  public static SpriteFont bannerSprite;
  public static SpriteFont fontSprite;
  public static SpriteFont titleFont;
  public static SpriteFont activeScreen;
  public static int frameCounter4;
  public static int selectedIndex = -1;
  public static int score;
  public static boolean needsRedraw = false;
  public static int scrollDir;
  public static int tickValue;
  public static long clock;
  public static SpriteFont[] sprites;
  public static int keyState;
  public static int keysPressed;
  public static short[] stringIndex;
  public static int selectedOption = -1;
  public static int previousOption = -2;
  public static int focusIndex = -1;
  public static int[] slotValues = new int[5];
  public static int stageScore;
  public static int stageTime;
  public static int stageIndex;
  /**
   * 10 records of 18 bytes each, matching the grid block in saveState.
   */
  public static byte[][] recordGrid = new byte[10][18];
  public static int[] recordScores = new int[10];
  public static byte[] recordFlags = new byte[10];
  public static int mapWidth;
  public static int mapHeight;
  public static int cursorRow;
  public static byte[] saveBuffer = null;
  public static byte[] loadBuffer;
  public static byte[] tempBuffer;
  public static int[] columnWidths = {22, 20, 22, 22};
  public static int gameState;
  public static int[] recordTimes = new int[10];
  public static int[] recordValues = new int[10];
  public static int[] scratchIndices;
  public static int[] scratchValues;
  public static short[] eventShorts;
  public static int[] modeParams;
  public static int[] patternBuffer;
  public static int roundState;
  public static int modeValue;
  public static boolean flagChanged;
  public static long lastTime;
  public static int slotCount;
  public static int overlayMode;
  public static int dirtyFlags;
  public static int[] cameraPos;
  public static int viewLeft;
  public static int viewTop;
  public static int viewRight;
  public static int viewBottom;
  public static int scrollStartX;
  public static int scrollStartY;
  public static int scrollTargetX;
  public static int scrollTargetY;
  public static int scrollSpeed;
  public static int scrollStep;
  public static int scrollTimer;
  public static int boardState;
  public static int[] savedCameraPos;
  public static int saveCounter;
  public static Animator animator;
  public static boolean menuLocked;
  public static boolean menuAnimating;
  public static boolean inMenu;
  public static boolean freeScroll;
  public static int statsTotal;
  public static boolean menuRedraw;
  public static Image backdropImage;
  public static int[] eventData;
  public static int prevMode;
  public static int hoverItem;
  public static int dialogSlide;
  public static int dialogCenterY;
  public static int dialogHeight;
  public static int dialogState;
  public static int dialogType;
  public static boolean autoClose;
  public static int dialogTimer;
  public static short[] labelLayout;
  public static short[] messageWidths;
  public static int textLeft;
  public static int prevDialogState;
  public static String currentLabel;
  public static String dialogMessage;
  public static int dialogValue;
  public static SpriteFont resumeMusicFrame;
  public static int softkeyDirty;
  public static SpriteFont backgroundSprite;
  public static SpriteFont borderSprite;
  public static int message;
  public static int message2;
  public static int[] undoGroup;
  public static boolean undoState;
  public static boolean progressDirty;
  public static int markerHeight;
  public static int markerOffset;
  public static int markerY;
  public static int listTop;
  public static int markerTargetA;
  public static int markerLayer;
  public static boolean tickLoading;
  public static byte[] moveCount;
  public static int selectedTile;
  public static int bestIndex;
  public static int[] cellStates;
  public static final int[][][] levelTable;
  public static int[] bossHp;
  public static byte[][] bossFrames;
  public static byte bossType;
  public static int[] bestTable;
  public static boolean saving;
  public static boolean saveRequested;
  public static boolean autoPlay;
  public static short coinCount;
  public static byte baseMode;
  public static int bestCost;
  public static String statusText3;

  // Each event occupies four slots in eventData: value, active flag, state, handle.
  private static void addEvent(int value, int arg) {
    // Only 32 events fit. When every active flag is set, the new event is dropped without notice.
    for (int i = 0; i < 32; i++) {
      if (eventData[toIndex2(i, 1)] == 0) {
        eventData[toIndex2(i, 0)] = value;
        eventData[toIndex2(i, 1)] = 1;
        eventData[toIndex2(i, 2)] = 0;
        eventData[toIndex2(i, 3)] = createSlot(22, arg, 0, 0);
        return;
      }
    }
  }

  // Moves the camera by 11 pixels (16.16 fixed point) per tick and keeps it inside the map.
  private static void updateScroll() {
    // Left is tested before right and up before down, so when both keys of a pair are held only
    // the first one moves the camera.
    if ((keyState & 0x1010) != 0) {
      setVector(cameraPos, cameraPos[0] - 720896, cameraPos[1], cameraPos[2]);
    } else if ((keyState & 0x2040) != 0) {
      setVector(cameraPos, cameraPos[0] + 720896, cameraPos[1], cameraPos[2]);
    }
    if ((keyState & 0x404) != 0) {
      setVector(cameraPos, cameraPos[0], cameraPos[1] - 720896, cameraPos[2]);
    } else if ((keyState & 0x900) != 0) {
      setVector(cameraPos, cameraPos[0], cameraPos[1] + 720896, cameraPos[2]);
    }

    // 0x3d54 is the OR of the four direction masks (0x1010 | 0x2040 | 0x404 | 0x900). Any held
    // direction marks bit 2 dirty, even when the clamp below cancels the move.
    if ((keyState & 0x3d54) != 0) {
      dirtyFlags |= 2;
    }

    if (cameraPos[0] < scaleDown(120) << 16) {
      cameraPos[0] = scaleDown(120) << 16;
    }
    // The upper clamp runs after the lower one. On a map narrower than twice the margin, the
    // camera ends at mapWidth minus the margin.
    if (cameraPos[0] > mapWidth - (scaleDown(120) << 16)) {
      cameraPos[0] = mapWidth - (scaleDown(120) << 16);
    }

    if (cameraPos[1] < scaleDown(160) << 16) {
      cameraPos[1] = scaleDown(160) << 16;
    }
    if (cameraPos[1] > mapHeight - (scaleDown(160) << 16)) {
      cameraPos[1] = mapHeight - (scaleDown(160) << 16);
    }

    if ((keysPressed & 1) != 0) {
      // hoverItem is set to 0 first so that endTransition takes the restoreMode path.
      hoverItem = 0;
      endTransition();
      freeScroll = false;
    }

    animator.update(clock);
  }

  private static void enterGame(boolean z) {
    // Re-entering while already in state 48 must not overwrite prevMode with 48, or endTransition
    // would return to 48.
    if (gameState != 48) {
      prevMode = gameState;
      hoverItem = cursorRow;
    }
    setRefresh(false);

    setPhase2(48);
    if (cursorRow != 1) {
      startRound();
    }
    overlayMode = 1;
    if (z) {
      copyVector(cameraPos, savedCameraPos);
    }
    pausePanel();

    resetSlots();
  }

  private static void endTransition() {
    resetSlots();
    setPhase2(prevMode);
    // hoverItem 0 or 2 restores the previous mode. Any other value starts a new round.
    if ((hoverItem == 0) || (hoverItem == 2)) {
      restoreMode();
    } else {
      startRound();
    }

    resumePanel();

    resetCounters(1);
  }

  private static void showDialog(String string, String message, int i, int posY,
      int anim, boolean closeAutomatically, int timer) {
    currentLabel = string;
    dialogMessage = message;
    dialogValue = i;
    // The low 16 bits of posY are the centre line. Bits 0x10000 and 0x20000 are flags read further
    // down.
    dialogCenterY = posY & 0xffff;
    dialogSlide = 1;
    dialogState = 1;
    dialogType = anim;
    autoClose = closeAutomatically;
    dialogTimer = timer;

    if (dialogMessage != null) {
      if (dialogType == 0) {
        messageWidths = fontSprite.layoutText(dialogMessage, 210);
      } else {
        messageWidths = fontSprite.layoutText(dialogMessage, 230);
      }
    }

    // A type 0 dialog without a message, or a type 4 dialog with value 0, gets the short height.
    // With messageWidths[0] = 2 that is 10*3+8 = 38; with no message it is 28.
    if ((dialogType == 0 && dialogMessage == null)
        || (dialogType == 4 && dialogValue == 0)) {
      if (dialogMessage != null) {
        dialogHeight = 10 * (messageWidths[0] + 1) + 8;
        return;
      }
      dialogHeight = 28;
      return;
    }
    if (dialogType != 1 && dialogType != 4 && dialogType != 0) {
      textLeft = 120;
      labelLayout = fontSprite.layoutText(currentLabel, 230);
      int lineGap = fontSprite.lineGap;
      int padding = 2;
      // Type 3 keeps the font's own line gap and a padding of 2. The other boxed types use gap 5
      // and padding 4.
      if (dialogType != 3) {
        lineGap = 5;
        padding = 4;
      }
      dialogHeight = (labelLayout[0] * (lineGap + fontSprite
              .getDefaultHeight())) + (padding * 4);

      if (dialogMessage != null) {
        dialogHeight += 3 * fontSprite.getDefaultHeight();
      }
      if (dialogMessage != null) {
        dialogHeight += 14;
      }

      if ((posY & 0x10000) != 0) {
        // Shift by half of at least 74. A 60-pixel dialog moves 37, a 100-pixel one moves 50. Only
        // dialog types other than 0, 1 and 4 reach this.
        dialogCenterY += max(74, dialogHeight) >> 1;
      }
      if ((posY & 0x20000) != 0) {
        dialogCenterY -= max(74, dialogHeight) >> 1;
      }
      return;
    }
    if (dialogMessage != null) {
      // Type 0 with a message, and type 1 or type 4 with a nonzero value, land here. Two lines
      // give 10*4+8 = 48; no message gives 38.
      dialogHeight = 10 * (messageWidths[0] + 2) + 8;
      return;
    }
    dialogHeight = 38;
  }

  private static void resetPanel() {
    dialogSlide = 1;
    dialogState = 0;
  }

  private static void dismissPanel() {
    resetPanel();
  }

  private static void pausePanel() {
    // Guard against a second pause. Without it, 4 would be stored as prevDialogState and
    // resumePanel could never restore the real state.
    if (dialogState == 4) {
      return;
    }
    prevDialogState = dialogState;

    dialogState = 4;
  }

  private static void resumePanel() {
    // While gameState is 48 the panel stays paused. It is restored only after leaving that state.
    if (dialogState == 4 && gameState != 48) {
      dialogState = prevDialogState;
    }
  }

  private static void paintDialog(Graphics g) {
    animateDialog();
    if (dialogState == 0 || dialogState == 4) {
      return;
    }

    g.setColor(38107);

    if (dialogType == 0) {
      g.setClip(0, 0, 240, 320);
      fillTiledRect(g, 0, 0, 240, 320, 0, 100);
    } else if (dialogSlide == 240) {
      drawBorderedBox(g, 1, dialogCenterY - dialogHeight / 2, 238,
          dialogHeight);
      g.setClip(0, 0, 240, 320);
    }

    // Frame and text are drawn only once the slide-in is complete.
    if (dialogSlide != 240) {
      return;
    }

    fontSprite.setPaletteIndex(0);
    titleFont.setPaletteIndex(0);
    fontSprite.setPaletteIndex(0);

    switch (dialogType) {
    case 0: {
      int _dialogType = dialogValue;
      String label = getString(104 + toPaletteIndex(dialogValue));
      int offsetY = dialogCenterY + 4;

      activeScreen.setPaletteIndex(1);
      // The label is drawn twice: a shadow 4 pixels left, then the colored copy 4 pixels higher.
      drawOutlinedText(g, activeScreen, label, 120 - 4, offsetY, 3, 1, 1, 30);

      // Colors by dialogValue: 0 and 6 give 5, 1 gives 3, 2 gives 4, 3 gives 2, anything else 0.
      int clearBG = dialogValue == 0 ? 5
          : dialogValue == 3 ? 2
              : dialogValue == 6 ? 5
                  : dialogValue == 1 ? 3 : dialogValue == 2 ? 4 : 0;
      drawOutlinedText(g, activeScreen, label, 120, offsetY - 4, 3, clearBG,
          clearBG, 30);
      dialogValue = _dialogType;
      break;
    }

    case 1: {
      setPaintColor(g, 0xf48000);
      g.fillRect(0, dialogCenterY - 12, 240, 24);
      fontSprite.drawStringAt(g, currentLabel, 120, dialogCenterY
          - dialogHeight / 2 + 4 + 2, 17);
      titleFont.drawText(g, getString(147), 120, dialogCenterY - 2, 3);
      fontSprite.drawStringAt(g, dialogMessage, 120, dialogCenterY
          + dialogHeight / 2 - 4, 33);
      break;
    }
    case 3:
    case 5: {
      int y = dialogCenterY;
      if (dialogMessage != null) {
        setPaintColor(g, 0xf48000);
        g.fillRect(2, dialogCenterY - dialogHeight / 2 + 6, 236, 12);
        fontSprite.drawStringAt(g, dialogMessage, 120,
            dialogCenterY - dialogHeight / 2 + 13 - 1, 3);
        y += 8;
      }
      if (dialogType != 3) {
        fontSprite.lineGap = 5;
        y += 4;
      }

      labelLayout = fontSprite.layoutText(currentLabel, 230);
      fontSprite.drawLayout(g, currentLabel, labelLayout, textLeft, y, 0, -1,
          3);
      // The line gap is reset to 4 after drawing. showDialog reads it for type 3, so the gap set
      // for type 5 must not remain.
      fontSprite.lineGap = 4;
      break;
    }

    case 4: {
      setPaintColor(g, 0xf48000);
      g.fillRect(0, dialogCenterY - dialogHeight / 2 + 4, 240, 24);
      titleFont.drawStringAt(g, currentLabel, 120, dialogCenterY
          - dialogHeight / 2 + 4, 17);
      if (dialogValue > 0) {
        fontSprite.drawLayout(g, dialogMessage, messageWidths, 120,
            dialogCenterY + 2, 0, -1, 3);
        fontSprite.drawStringAt(g, formatCount(dialogValue), 120,
            dialogCenterY + dialogHeight / 2 - 4, 33);
      } else {
        fontSprite.drawLayout(g, dialogMessage, messageWidths, 120,
            dialogCenterY + dialogHeight / 2 - 4, 0, -1, 33);
      }
      break;
    }
    default:
      break;
    }
  }

  private static void animateDialog() {
    switch (dialogState) {
    case 1: {
      // Starting from 1, eight ticks of 30 reach 241, which is clamped to 240. The body is drawn
      // only at 240.
      dialogSlide += 30;
      if (dialogSlide >= 240) {
        dialogSlide = 240;
        dialogState = 2;
        resetCounters(2);
      }
      break;
    }
    case 2: {
      dialogTimer--;
      if ((keysPressed & 0x4020) != 0) {
        // 关闭所有弹框
        dismissPanel();
      } else if (autoClose && dialogTimer < 0) {
        // Auto-close fires once the timer goes below zero, so a timer of t keeps the dialog up for
        // t+1 ticks. The confirm keys close it at any time, whatever autoClose is.
        dialogState = 3;
      }
      break;
    }
    case 3: {
      dialogSlide -= 50;
      if (dialogSlide <= 0) {
        if (dialogSlide == -50) {
          dialogState = 0;
        }
        dialogSlide = 0;
      }
      // Slide-out takes 50 per tick and is clamped at 0 once, so the panel stays one extra frame
      // at 0 before closing. Example: 240, 190, 140, 90, 40, then -10 is shown as 0, and the next
      // tick reaches -50 and sets state 0.
      break;
    }
    default:
      break;
    }
  }

  private static boolean isDialogActive() {
    if (dialogState != 0) {
      return true;
    }
    return false;
  }

  private static void drawPanel(Graphics g, int x, int y, int width,
      int height, int flags) {
    drawFramedBox(g, -1, 0xFFFFFF, x, y, width, height, flags, 0);
  }

  private static void drawFramedBox(Graphics g, int titleId, int titleBgColor,
      int x, int y, int width, int height, int style, int titleTextWidth) {
    g.setColor(0xFFFFFF);

    int framePadding = 5;

    // A white body and four edge strips leave 5-pixel corners free for the corner frames drawn
    // below.
    g.fillRect(x + framePadding, y + framePadding, width - (framePadding << 1),
        height - (framePadding << 1));
    g.fillRect(x + framePadding, y, width - (framePadding << 1), framePadding);
    g.fillRect(x, y + framePadding, framePadding, height - (framePadding << 1));
    g.fillRect(x + width - framePadding, y + framePadding, framePadding, height
        - (framePadding << 1));
    g.fillRect(x + framePadding, y + height - framePadding, width
        - (framePadding << 1), framePadding);

    g.setColor(0);
    g.fillRect(x + framePadding, y, width - (framePadding << 1), 1);
    g.fillRect(x, y + framePadding, 1, height - (framePadding << 1));
    g.fillRect(x + width - 1, y + framePadding, 1, height
        - (framePadding << 1));
    g.fillRect(x + framePadding, y + height - 1, width - (framePadding << 1), 1);

    resumeMusicFrame.drawFrame(g, 0x1, x, y, 0, 0, 0);
    resumeMusicFrame.drawFrame(g, 0x2, x + width, y, 0, 0, 0);
    resumeMusicFrame.drawFrame(g, 0x4, x, y + height, 0, 0, 0);
    resumeMusicFrame.drawFrame(g, 0x3, x + width, y + height, 0, 0, 0);

    if (titleId != -1) {
      g.setColor(titleBgColor);
      g.fillRect(x + framePadding, y + framePadding - 2, width
          - (framePadding << 1), 1);
      g.fillRect(x + framePadding - 1, y + framePadding - 1, width
          - (framePadding << 1) + 2, 1);
      g.fillRect(x + framePadding - 2, y + framePadding, width
          - (framePadding << 1) + 4, 0x13);
      fontSprite.setPaletteIndex(1);
      // titleTextWidth is subtracted from the horizontal centre of the box.
      fontSprite.drawStringAt(g, getString(titleId),
          x + (width >> 1) - titleTextWidth, y + 4 + 9, 3);
    }

    if ((style == 0)) {
      resumeMusicFrame.drawFrame(g, 0x5, x, y + height, 0, 0, 0);
    } else if ((style == 1)) {
      resumeMusicFrame.drawFrame(g, 0x6, x + width, y + height, 0, 0, 0);
    } else if ((style == 2)) {
      resumeMusicFrame.drawFrame(g, 0x0, x + width - 20, y, 0x3, 0, 0);
    } else if ((style == 3)) {
      resumeMusicFrame.drawFrame(g, 0x0, x + width - 20, y + height, 0x1, 0, 0);
    }
  }

  private static boolean isActiveMode() {
    boolean flag = true;
    // States 16 and 56 are the only inactive ones.
    if ((gameState == 16) || (gameState == 56)) {
      flag = false;
    }

    return flag;
  }

  private static void resetState() {
    stopEffectSound();
    stopMusic();
    clearEffectQueue();
    pausePanel();
    resetAnimations();

    changeScreen(6, false);
  }

  private static void drawArrows(Graphics g) {
    int offset = 0;
    // Halving an odd height drops a pixel. Height 7 puts the top arrow 3 above and the bottom
    // arrow 4 below.
    int bottomMargin = (markerHeight & 1) != 0 ? 1 : 0;

    // The arrows bob 2 pixels apart for two of every four frames.
    if ((frameCounter4 & 3) < 2) {
      offset += 2;
    }

    sprites[19].drawFrame(g, 38, 120, markerY - markerHeight / 2 - offset, 0,
        0, 0);
    sprites[19].drawFrame(g, 37, 120, markerY + markerHeight / 2 + offset
        + bottomMargin, 0, 0, 0);
  }

  private static void handleCommand(int cmd) {
    int mode;
    switch (cmd) {
      case 58:
        resumePanel();
        if (saveRequested) {
          // saving is true only while saveGame runs.
          saving = true;
          saveGame();
          saving = false;
          saveRequested = false;
        }
        setMode(4);
        // Once hasSave is true it stays true. Otherwise it becomes true only when a slot has been
        // saved.
        hasSave = hasSave ? hasSave : savedSlot != -1;
        resetCounters(0);
        menuLocked = false;
        menuAnimating = false;
        menuRedraw = true;
        inMenu = true;
        return;
      case 59:
        mode = 1;
        break;
      case 60:
        changeScreen(18, false);
        return;
      case 61:
        mode = 2;
        break;
      case 62:
        mode = 0;
        break;
      default:
        return;
    }
    startMode(mode);
  }

  private static void setMessages(int a, int b) {
    message = a;
    message2 = b;
  }

  private static void drawMessages(Graphics g) {
    // Softkeys are repainted only when bit 4 is set, and the bit is cleared afterwards. A negative
    // message id leaves that side empty.
    if ((softkeyDirty & 4) == 0) {
      return;
    }

    backgroundSprite.enableAlphaOverride();
    backgroundSprite.setAlpha(153);

    if (message >= 0) {
      backgroundSprite.drawFrame(g, 0, 40, 311, 0, 0, 0);
      fontSprite.setPaletteIndex(0);
      fontSprite.drawStringAt(g, getString(message), 40, 311, 3);
    }

    if (message2 >= 0) {
      backgroundSprite.drawFrame(g, 0, 200, 311, 0, 0, 0);
      fontSprite.setPaletteIndex(0);
      fontSprite.drawStringAt(g, getString(message2), 200, 311, 3);
    }

    backgroundSprite.disableAlphaOverride();
    softkeyDirty &= ~4;
  }

  /**
   * undoGroup layout: 0..2 stage, score and tile; 3..20 moveCount; 21..200 the 10x18 grid row by
   * row; 201..210 scores; 211..220 flags; 221..230 times; 231..240 values. undoGroup needs at
   * least 241 entries.
   */
  private static void saveState() {
    undoGroup[0] = stageIndex;
    undoGroup[1] = stageScore;
    undoGroup[2] = selectedTile;
    for (int i = 0; i < 18; i++) {
      undoGroup[3 + i] = moveCount[i];
    }
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 18; j++) {
        undoGroup[21 + i * 18 + j] = recordGrid[i][j];
      }
    }
    for (int i = 0; i < 10; i++) {
      undoGroup[201 + i] = recordScores[i];
    }
    for (int i = 0; i < 10; i++) {
      undoGroup[211 + i] = recordFlags[i];
    }
    for (int i = 0; i < 10; i++) {
      undoGroup[221 + i] = recordTimes[i];
    }
    for (int i = 0; i < 10; i++) {
      // Only the low 28 bits of each record value are kept. The top four bits are lost on undo.
      undoGroup[231 + i] = recordValues[i] & 0xfffffff;
    }
    undoState = true;
  }

  private static void resetDistances() {
    // The cost starts at 9999999, and -1 or Integer.MAX_VALUE marks entries not reached yet.
    bestCost = 9999999;
    bestIndex = -1;
    for (int i = 0; i < cellStates.length; i++) {
      cellStates[i] = -1;
    }
    for (int i = 0; i < bestTable.length; i++) {
      bestTable[i] = -1;
    }
    for (int i = 0; i < bossHp.length; i++) {
      bossHp[i] = Integer.MAX_VALUE;
    }
  }

  private static void initLevel(boolean isNewGame) {
    autoPlay = true;
    baseMode = 0;
    coinCount = 0;
    bestCost = 20000;
    statusText3 = "";
    bossType = 2;

    for (int i = 0; i < itemCount; i++) {
      setFlag(i, 0);
    }
    // Flag 1 is set on item 0 only.
    setFlag(0, 1);
    for (int i = 0; i < itemCount; i++) {
      for (int j = 0; j < 18; j++) {
        setBit(i, j, 2);
      }
    }

    for (int i = 0; i < bestTable.length; i++) {
      bestTable[i] = 0;
    }
    setState(0, 0, 1);
    for (int i = 0; i < bossHp.length; i++) {
      bossHp[i] = -1;
    }
    // Only entry 0 starts at 0. Every other entry is -1.
    bossHp[0] = 0;
    for (int i = 0; i < bossFrames.length; i++) {
      // Each bossFrames row is sized from levelTable, so levelTable needs at least as many rows as
      // bossFrames.
      bossFrames[i] = new byte[levelTable[i].length];
      for (int j = 0; j < bossFrames[i].length; j++) {
        bossFrames[i][j] = 0;
      }
    }
    undoState = false;

    for (int i = 0; i < undoGroup.length; i++) {
      undoGroup[i] = 0;
    }

    clearBoard();
    resetStats();
    // Only a new game syncs here. startLevel syncs once itself after setting the level fields.
    if (isNewGame) {
      syncRecordStore(true);
    }
  }

  private static void startLevel(int level) {
    initLevel(false);

    undoState = false;
    baseMode = (byte) level;
    // Only the low 16 bits are kept. Costs above 32767 become negative in the short.
    coinCount = (short) (levelCost(level, 0) & 0xffff);
    statusText3 = getString(19 + baseMode);
    autoPlay = false;
    syncRecordStore(true);
    progressDirty = false;
  }

  private static void drawBorderedBox(Graphics g, int x, int y, int width,
      int height) {
    // The clip is set to the box first, so the backdrop and tiles draw only inside it. The full
    // 240x320 clip is restored at the end.
    g.setClip(x, y, width, height);

    // The backdrop is skipped for selectedIndex 3 or 4 and while a save is pending.
    if (selectedIndex != 4 && !saveRequested && selectedIndex != 3) {
      g.drawImage(backdropImage, 0, 0, 0);
    }

    int framePadding;
    framePadding = borderSprite.getGlyphAdvance(0);
    fillPatternBuffer(-939515830);
    fillTiledRegion(g, x, y + framePadding, width, height
        - (framePadding << 1));
    fillTiledRegion(g, x + framePadding, y, width - (framePadding << 1),
        framePadding);
    fillTiledRegion(g, x + framePadding, y + height - framePadding, width
            - (framePadding << 1), framePadding);

    borderSprite.enableAlphaOverride();
    borderSprite.setAlpha(200);

    borderSprite.drawFrame(g, 0x0, x, y, 0, 0, 0);
    borderSprite.drawFrame(g, 0x0, x, y + height, 0x2, 0, 0);
    borderSprite.drawFrame(g, 0x0, x + width, y, 0x1, 0, 0);
    borderSprite.drawFrame(g, 0x0, x + width, y + height, 0x3, 0, 0);
    borderSprite.disableAlphaOverride();

    g.setColor(0xcccccc); // border color
    g.drawLine(x, y + framePadding, x, y + height - framePadding - 1);
    g.drawLine(x + width - 1, y + framePadding, x + width - 1, y + height
            - framePadding - 1);
    g.drawLine(x + framePadding, y, x + width - framePadding - 1, y);
    g.drawLine(x + framePadding, y + height - 1, x + width - framePadding - 1, y
            + height - 1);
    g.setClip(0, 0, 240, 320);
  }

  private static void resetAnimations() {
    markerHeight = -1;
    markerOffset = 0;
    markerTargetA = -1;
    markerLayer = 0;

    startSlotMotion(3, -1, 4, 0);
    startSlotMotion(2, 0, 4, 0);
  }

  private static void startMarker(int startY, int targetA, int targetB) {
    markerHeight = 0;
    markerOffset = 0;
    markerTargetA = 0;
    markerLayer = 0;
    markerY = startY;
    // The list top sits half the target above the start. A start of 160 with target 100 gives 110.
    listTop = startY - (targetA / 2);

    startSlotMotion(3, 0, 4, 0);
    // Each slot is first set to 0 with mode 4, then moved to its target with mode 1 at 16<<5 =
    // 512.
    startSlotMotion(3, targetA, 1, 16 << 5);
    startSlotMotion(2, 0, 4, 0);
    startSlotMotion(2, targetB, 1, 16 << 5);
    tickLoading = false;
  }
}
