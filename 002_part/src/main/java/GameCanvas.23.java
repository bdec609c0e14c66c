import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  public static final int[] binaryValues = { 0, 1 };

  /**
   * Static fields initialise in textual order, so binaryValues must stay above this line.
   */
  public static final int itemCount = binaryValues.length;

  public static final int maxIndex = indexBase + 1;

  public static final int lastRow = maxIndex - 1;

  public static final int baseOffset = scaleValue(-27) / 3;

  public static final int MAX_SPEED_CAP = itemCount;

  /**
   * Integer division: 75 / 4 is 18.
   */
  public static final int STEP_SIZE = 75 / (itemCount + 2);

  public static int savedSlot;

  public static boolean fullscreenFlag = false;

  public static SpriteFont menuSprite;

  public static SpriteFont gameScreen;

  public static SpriteFont helpScreen;

  public static SpriteFont buttonSprite2;

  public static SpriteFont selectSprite;

  public static SpriteFont confirmScreen;

  public static SpriteFont arrowLabel;

  public static SpriteFont fontSprite;

  public static SpriteFont titleFont;

  public static SpriteFont dialogSprite;

  public static String statusText4;

  public static int frameCounter4;

  public static int currentMenu = -1;

  public static int currentScreen = -1;

  public static int stateIndex;

  public static int stateParam;

  public static int stateTimer;

  public static long lastTickTime;

  public static long endTime;

  public static long clock;

  public static int selectedIndex = -1;

  public static byte[] resourceData;

  public static short[] stringIndex;

  public static int selectedEntry = -1;

  public static boolean hasSave2;

  public static int lastAction = -1;

  public static int activeIndex = 0;

  public static int animFrame;

  public static int actorCount;

  public static int levelIndex2;

  public static int levelIndex;

  public static int panelMode;

  public static int animLength;

  public static byte[][] grid = new byte[10][18];

  public static int[] columnSums = new int[10];

  public static int slotIndex;

  public static int cursorRow = 0;

  public static int markerX;

  public static int markerY;

  public static int offsetX;

  public static int offsetY;

  public static int limitX;

  public static int limitY;

  public static int stepValue;

  public static short[] tableData = null;

  public static byte[] objectData = null;

  public static byte[] tiles;

  public static final int fixedOne = fixedDiv(655360, 65536);

  public static SpriteFont iconSprite;

  public static int iconFrame;

  public static short[] cellValues = new short[10];

  public static short[] bitPatterns = { 4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484, 13345, 8514 };

  public static int[] slotDeltas;

  public static int animPhase2;

  public static int bossTimer;

  public static int[] curveE;

  public static SpriteFont cursorSprite;

  public static byte[] stateBytes;

  public static int[] rowValues;

  public static int[] columnValues;

  public static int[] pairValues;

  public static int[] queueValues;

  public static int[] patternData;

  public static boolean pendingFlag;

  public static int animPhase;

  public static int menuOffset;

  public static int menuCount;

  public static int scrollLimit;

  public static int bonusValue;

  public static int bonusTimer;

  public static int comboCount;

  public static int comboTimer;

  public static int fadeLevel;

  public static short[] lineBreaks;

  public static int fadeStep;

  public static int fadeTarget;

  public static int flashTimer;

  public static int flashColor;

  public static int shakeTimer;

  public static int shakeOffset;

  public static int delayTimer;

  public static boolean shakeActive;

  public static int delayLimit;

  public static int[][] animTable;

  public static int tableRow;

  public static int tableCol;

  public static int pageIndex;

  public static int pageCount;

  public static Image backdropImage;

  public static Graphics backdropBuffer;

  public static int[][] candidateStates;

  public static Hashtable cacheTable;

  public static int focusState;

  public static int screenId;

  public static int dirtyMask;

  public static int[] lastPositions;

  public static int selectedItem;

  public static int itemCount3;

  public static String titleText;

  public static int[] menuItems;

  public static int columnCount;

  public static int cursorRow2;

  public static int cursorCol;

  public static int bestIndex;

  public static byte stage;

  public static int targetState;

  public static boolean inMenu;

  public static boolean restartPending2;

  public static int recordValue;

  public static int pickupX;

  public static int helpIndex;

  public static int scrollY;

  public static int creditsHeight;

  public static String creditsText;

  public static short[] creditsLines;

  public static int[] rankOrder;

  public static int pickupCount;

  public static boolean autoPlay;

  public static short coinCount;

  public static int bestCost;

  public static boolean hintShown;

  private static void handleItemChoice()
  {
    int sel = selectedItem;
    switch (getSlotValue(sel))
    {
      case 67:
      case 68:
      case 69:
        shiftSlotValue(1);
        break;
      case 70:
        saveState2();
        break;
      case 71:
        buildCredits();
        break;
      case 72:
        openOptions();
        break;
      case 73:
        startMode(3);
    }
    queueMusic(10 + 2);
    // Shift binds looser than +, so this is 1 << (4 + sel); for example, sel 2 sets bit 6. Java
    // keeps only five bits of the shift count, so sel 28 would wrap to bit 0.
    dirtyMask |= 1 << 4 + sel;
  }

  private static int getHeadOffset(int index)
  {
    short s = coinCount;
    switch (index)
    {
      case 0:
        return 0 + firstNibble(s) + 0;
      case 1:
        return 0 + secondNibble(s) + 0;
      case 2:
        return 0 + thirdNibble(s) + 0;
      case 3:
        return 0 + fourthNibble(s) + 0;
    }
    // An index outside 0..3 reads as level 0.
    return 0;
  }

  private static int getTileCost(int index)
  {
    int i3 = coinCount;
    switch (index)
    {
      case 0:
        // Only the first nibble's cost adds bossTimer. Each nibble value is an index into curveE.
        return curveE[firstNibble(i3)] + bossTimer;
      case 1:
        return curveE[secondNibble(i3)];
      case 2:
        return curveE[thirdNibble(i3)];
      case 3:
        return curveE[fourthNibble(i3)];
    }
    // An index outside 0..3 costs 100000, so tryUpgrade refuses it unless bestCost reaches that
    // amount.
    return 100000;
  }

  private static void tryUpgrade()
  {
    int sel = selectedItem;
    // Nibble values run up to 6 after clamping, so levels 5 and 6 both block another upgrade.
    if (getHeadOffset(sel) >= 5)
      return;
    int tile_cost = getTileCost(sel);
    if (tile_cost <= bestCost)
    {
      // The cost is kept here until the confirm screen, and case 5 of onFireKey deducts exactly
      // this amount from bestCost. It must not change between the two.
      animPhase2 = tile_cost;
      startMode(5);
    }
  }

  // Adds to the packed value and clamps each of its four nibbles to 6
  private static void addPackedDelta(int slot)
  {
    int slot_idx = slot;
    short s = coinCount;
    // The delta is added before any clamping, so a nibble that overflows carries into the next one
    // up. Example: 0x0005 + 0x0003 gives 0x0008, and the low nibble is then clamped to 0x0006.
    s = (short)(s + slot_idx);
    // A top nibble of 8 or more makes the short negative, but masking with 0xf000 still yields
    // 0x8000 to 0xF000, so those values are clamped as well.
    if ((s & 0xf000) > 0x6000)
    {
      s = (short)(0x6000 | s & 0xfff);
    }
    if ((s & 0xf00) > 0x600)
    {
      s = (short)(0x600 | s & 0xf0ff);
    }
    if ((s & 0xf0) > 0x60)
    {
      s = (short)(0x60 | s & 0xff0f);
    }
    if ((s & 0xf) > 6)
    {
      s = (short)(6 | s & 0xfff0);
    }

    coinCount = s;
  }

  private static void onFireKey()
  {
    if (selectedItem == 0)
    {
      switch (focusState)
      {
        case 0:
          fullscreenFlag = true;
          break;
        case 4:
          loadLevel(-1, -1, true);
          setMode(3);
          break;
        case 3:
          initLevel(true);
          popState();
          break;
        case 1:
          popState();
          popState();
          startGame(true);
          break;
        case 2:
          // Both savedSlot and lastAction are reset to -1.
          savedSlot = lastAction = -1;
          releaseResources2();
          loadImages();
          titleFont.lineSpacing = 4;
          startLevel(true);
          break;
        case 5:
          // The nibble for the chosen item is raised by its slotDeltas entry and clamped at 6. The
          // result is then written back into the current cell.
          popState();
          bestCost -= animPhase2;
          int index = selectedItem;
          addPackedDelta(slotDeltas[index]);
          cellValues[slotIndex] = coinCount;
          dirtyMask = -1;
          syncRecordStore(true);
      }
      return;
    }
    switch (focusState)
    {
      case 4:
        changeScreen(52, true);
        break;
      default:
        // inMenu is true only for the duration of this popState call.
        inMenu = true;
        popState();
        inMenu = false;
    }
  }

  private static void startLevel(boolean clearSave)
  {
    clearFlags();
    releaseResources2();
    // A pending restart is flagged only when the save is being cleared and one exists.
    if (clearSave && hasSave2)
    {
      restartPending2 = true;
    }
    syncRecordStore(true);
    targetState = 1;
    if (!clearSave)
    {
      inMenu = true;
    }

    popState();
    inMenu = false;
    // This check follows popState, which may change itemCount3, and clamps the selection back to
    // the first item.
    if (selectedItem >= itemCount3)
    {
      selectedItem = 0;
    }
  }

  private static void handleSelect()
  {
    if (isSlotHidden(selectedItem) || isSlotActive2(selectedItem))
    {
      return;
    }

    switch (getSlotValue(selectedItem))
    {
      case 9:
        pushState();
        loadLevel(lastPositions[1], lastPositions[0], true);
        setMode(3);
        return;
      case 10:
        pushState();
        newGame();
        return;
      case 11:
        if (autoPlay)
        {
          changeScreen(51, false);
        }
        else
        {
          changeScreen(57, false);
        }
        return;
      case 12:
        changeScreen(54, false);
        return;
      case 13:
        stopEffectSound();
        resetAnimations();
        hintShown = true;
        syncRecordStore(true);
        Platform.playSound(getString(81), 0);
        setMode(13);
        return;
      case 14:
        changeScreen(18, false);
        return;
      case 15:
        startMode(0);
        break;
    }
    return;
  }

  private static void resetTurn()
  {
    // Choosing item 0 marks a save as present and sets menu entry 0 to string 77. Otherwise it
    // uses 78.
    hasSave2 = selectedItem == 0;
    if (hasSave2)
    {
      playEffect(22);
    }
    resetSlots();
    screenId = -1;
    resetStack();
    recordValue = 9999;
    menuItems[0] = hasSave2 ? 77 : 78;
  }

  private static void checkTimeout()
  {
    if (isKeyPressed(-13631489))
    {
      changeScreen(16, false);
      if (hasSave2)
      {
        playEffect(22);
      }
    }
  }

  private static void paintSplash(Graphics g)
  {
    // The backdrop buffer is redrawn only when no menu is open. Otherwise the previous contents
    // are reused.
    if (currentMenu == -1)
    {
      gameScreen.setPalette(0);
      gameScreen.drawFrame(backdropBuffer, 1, 0, 160, 0, 0, 0);
      buttonSprite2.drawFrame(backdropBuffer, 2, 120, 318, 0, 0, 0);
      titleFont.setPalette(0);
    }

    setClipRect(g, 0, 0, 240, 320);

    g.drawImage(backdropImage, 0, 0, 0);

    fillPatternBuffer(-1342169016);
    fillTiledRegion(g, 0, 10, 240, 14);

    // Blinking prompt
    if (frameCounter4 % 14 < 14 >> 1)
    {
      fontSprite.setPalette(0);
      fontSprite.drawString(g, getString(82), 120, 17, 2 + 1);
    }
  }

  private static void loadImages()
  {
    // gameScreen, helpScreen and confirmScreen are only created when one of the three sprites
    // tested here is missing. Every creation happens between loadResources and releaseResources.
    if (buttonSprite2 == null || selectSprite == null || arrowLabel == null)
    {
      loadResources("/d1");
      if (buttonSprite2 == null)
      {
        buttonSprite2 = new SpriteFont();
        buttonSprite2.load(packedBytes(2), 0);
        buttonSprite2.setOption(1);
        buttonSprite2.setOption(0);
      }
      if (gameScreen == null)
      {
        gameScreen = new SpriteFont();
        gameScreen.load(packedBytes(3), 0);
      }

      if (helpScreen == null)
      {
        helpScreen = new SpriteFont();
        helpScreen.load(packedBytes(4), 0);
      }

      if (selectSprite == null)
      {
        selectSprite = new SpriteFont();
        selectSprite.load(packedBytes(13), 0);
        selectSprite.setRegion(0, 0, -1, -1);
        selectSprite.prepare();
      }

      if (confirmScreen == null)
      {
        confirmScreen = new SpriteFont();
        confirmScreen.load(packedBytes(14), 0);
        confirmScreen.setRegion(0, 0, -1, -1);
        confirmScreen.prepare();
      }

      if (arrowLabel == null)
      {
        arrowLabel = new SpriteFont();
        arrowLabel.load(packedBytes(15), 0);
        arrowLabel.setRegion(0, 0, -1, -1);
        arrowLabel.prepare();
      }

      releaseResources();
    }
  }

  private static int currentHelpId()
  {
    if (screenId == 52)
    {
      if (selectedItem < 0)
      {
        return -1;
      }
      // The last row on screen 52 has its own help text, checked before the active test.
      if (selectedItem == lastRow)
      {
        return 203;
      }
      if (isSlotActive2(selectedItem))
      {
        return 201;
      }
      return 200;
    }
    if (screenId == 51 || screenId == 54)
    {
      return 272 + selectedItem;
    }
    if (screenId == 55)
    {
      return selectedItem == 0 ? 305 : 306;
    }
    int slotValue = getSlotValue(selectedItem);
    switch (slotValue)
    {
      case 70:
        return 310;
      case 71:
        return 191;
      case 10:
        return 186;
      case 11:
        return 187;
      case 12:
        return 188;
      case 13:
        return 189;
      case 14:
        return 190;
      case 15:
        return 192;
      case 72:
        return 312;
      case 73:
        return 311;
      case 67:
        return 307;
      case 68:
        return 308;
      case 69:
        return 309;
    }
    if (slotValue >= 221 && slotValue <= 261)
    {
      // Slot values 221..261 map to the next string id, except active slots, which share id 80.
      return isSlotActive2(selectedItem) ? 80 : slotValue + 1;
    }
    return 194;
  }

  private static void resetScroll()
  {
    pickupX = 120;
  }

  private static void paintTitleBar(Graphics g, int y)
  {
    int helpId = currentHelpId();
    // When the help id changes, the scroll position is reset so new text does not start part-way
    // through.
    if (helpIndex != helpId)
    {
      helpIndex = helpId;
      resetScroll();
    }
    g.setColor(8266);
    // The bar is filled before the early return so an old message is cleared even when there is no
    // help id.
    g.fillRect(0, y - 1 + 0, 240, 0 + 15);
    if (helpIndex < 0)
    {
      return;
    }
    String text = getString(helpIndex);
    int p = 0;
    if (screenId == 53)
    {
      p = text.indexOf("*");
      if (p >= 0)
      {
        // Only the first "*" in the help text is replaced by the rule name.
        text = text.substring(0, p) + getString(0 + 19 + ruleValue(levelIndex2, selectedItem)) + text.substring(p + 1, text.length());
      }
    }
    else if (screenId == 52 && helpIndex == 201)
    {
      p = text.indexOf("*");
      if (p >= 0)
      {
        // binaryValues is indexed with selectedItem - 1, so this branch needs selectedItem to be 1
        // or 2.
        text = text.substring(0, p) + getString(0 + 35 + binaryValues[selectedItem - 1]) + text.substring(p + 1, text.length());
      }
    }
    fontSprite.setPalette(0);
    fontSprite.measure(text);
    y += 0 + 7;
    // Text wider than the bar scrolls horizontally
    if (SpriteFont.maxLineWidth < 236)
    {
      fontSprite.drawString(g, text, 120, y, 2 + 1);
    }
    else
    {
      // Text 236 pixels or wider is drawn from pickupX and scrolls. Shorter text stays centred.
      fontSprite.drawString(g, text, 0 + pickupX, y, 0 + 4 + 2);
    }
    scrollText(SpriteFont.maxLineWidth);
  }

  private static void scrollText(int width)
  {
    pickupX -= 2;
    // The text re-enters from the right edge, 240, only once it is fully off the left. Example:
    // text 300 pixels wide restarts after pickupX passes -300.
    if (pickupX < -width)
    {
      pickupX = 240;
    }
  }

  private static void buildCredits()
  {
    creditsText = replaceMarker(getString(285), "*", statusText4) + "\n\n" + getString(286) + "\n\n" + getString(287);
    scrollY = 206;
    creditsLines = fontSprite.wrapText(creditsText, 232);
    // The first entry returned by wrapText is used as the line count. Example: 12 lines with
    // spacing 4 and height 10 give 168.
    creditsHeight = creditsLines[0] * (fontSprite.lineSpacing + fontSprite.getLineHeight());
    changeScreen(61, false);
  }

  private static void updateScroll2()
  {
    boolean cleared = isKeyPressed(32768);
    if (cleared)
    {
      popState();
      dirtyMask = -1;
      return;
    }

    int i;
    if (isKeyDown(2304))
    {
      // Held keys move the text 5 pixels per call. Otherwise it drifts up by 1.
      i = scrollY - 5;
    }
    else if (isKeyDown(1028))
    {
      i = scrollY + 5;
    }
    else
    {
      i = scrollY - 1;
    }
    scrollY = i;
    // Wrap the scrolling text around the visible area
    if (scrollY + creditsHeight < 60)
    {
      scrollY = 280;
    }
    else if (scrollY > 280)
    {
      scrollY = 60 - creditsHeight;
    }
  }

  private static void paintCredits(Graphics g)
  {
    titleFont.setPalette(0);
    titleFont.drawString(g, titleText, 120, 18, 3);
    drawBorderedBox(g, 2, 60, 236, 220);
    // The clip is the bordered box inset by one pixel, so wrapped text never draws over the
    // border.
    g.setClip(3, 61, 234, 218);
    fontSprite.setPalette(0);
    fontSprite.drawWrapped(g, creditsText, creditsLines, 120, scrollY, 0, -1, 17);
  }

  private static String replaceMarker(String haystack, String needle, String value)
  {
    int p = haystack.indexOf(needle);
    if (p >= 0)
    {
      // Only the first occurrence is replaced, and the cut skips exactly one character, so the
      // needle must be a single character.
      haystack = haystack.substring(0, p) + value + haystack.substring(p + 1);
    }
    return haystack;
  }

  private static void handleMenuInput()
  {
    if (isDialogActive())
    {
      if (!isDialogActive() || isKeyPressed(81952))
      {
        dismissPanel();

        // pickupCount 1 means the completion dialog is still due, and 2 means it has been shown.
        // After it, only screen 52 is opened, not 53.
        if (pickupCount == 1)
        {
          boolean allCompleted = true;
          // Every item is checked, so one unfinished item selects string 303.
          for (int i = 0; i < itemCount; i++)
          {
            if (!allDone(i))
            {
              allCompleted = false;
            }
          }
          showDialog(getString(allCompleted ? 304 : 303), getString(182), 0, 160, 2 + 1, false, Integer.MAX_VALUE);
          pickupCount = 2;
          return;
        }

        loadImages();
        titleFont.lineSpacing = 4;
        startLevel(false);
        if (stage == 2 + 1)
        {
          // In the trial build, stage 3 shows a message and moves on to stage 4 instead of screen
          // 16.
          if (Platform.isTrial())
          {
            setMessages(185, -1);
            setMode(16);
            stage = 4;
            return;
          }
          changeScreen(16, false);
          return;
        }
        changeScreen(52, false);
        if (pickupCount == 2)
        {
          pickupCount = 0;
          return;
        }
        changeScreen(53, false);
        return;
      }
    }
    else
    {
      if (isKeyPressed(81952) || panelMode == 4)
      {
        if (cursorRow2 >= 0)
        {
          levelIndex = cursorRow2;
          levelIndex2 = cursorCol;
          animPhase = 0;
          setMode(3);
        }
        else if (actorCount == 5)
        {
          pickupCount = 0;
          boolean won = isWon();
          if (won)
          {
            showDialog(getString(266), getString(264), 0, 160, 2 + 1, false, Integer.MAX_VALUE);
            // 8 >> 2 is 2, and 6 >> 1 is 3.
            if (allDone(levelIndex2) && getCell(bestIndex, levelIndex2) == 8 >> 2)
            {
              pickupCount = 1;
              setFlag(levelIndex2, 6 >> 1);
            }
          }
          else
          {
            showDialog(getString(265), getString(263), 0, 160, 2 + 1, false, Integer.MAX_VALUE);
          }
          dirtyMask = -1;
        }
        else
        {
          loadImages();
          titleFont.lineSpacing = 4;
          startLevel(true);
        }
      }
    }
  }

  private static String getItemName2(int index)
  {
    String s = getItemName(index);
    fontSprite.measure(s);
    return stripPrefix(s);
  }

  private static String getItemDescription(int index)
  {
    return formatSigned(columnSums[index]);
  }

  private static String getItemLabel(int row, int col)
  {
    return formatSigned(grid[row][col]);
  }

  private static void paintPanel(Graphics g)
  {
    if (isDialogActive())
    {
      paintDialog(g);
      return;
    }

    int hintOffset = columnSize(panelMode);

    // panelMode 2 is tested first, so its grid wins over any columnSize result.
    if (panelMode == 2)
    {
      paintGrid(g);
      return;
    }
    if (hintOffset == 10)
    {
      drawStatsScreen(g);
      return;
    }
    if (hintOffset == 1 + 1)
    {
      drawResultsGrid(g);
      return;
    }
    if (panelMode == 2 + 1)
    {
      drawSummary(g);
    }
  }

  private static void paintGrid(Graphics g)
  {
    titleFont.setPalette(0);
    titleFont.drawString(g, titleText, 120, 18, 3);

    drawBorderedBox(g, 1, 70, 238, 220);
    int y = 80;
    fontSprite.setPalette(1);
    fontSprite.drawString(g, getString(100), 16, 80, 17);
    fontSprite.drawString(g, getString(99), 35, 80, 20);
    fontSprite.drawString(g, "1", 131, 80, 17);
    fontSprite.drawString(g, "2", 157, 80, 17);
    fontSprite.drawString(g, "3", 183, 80, 17);
    fontSprite.drawString(g, getString(102), 218, 80, 17);

    g.fillRect(1, 93, 238, 1);
    // Rows begin at y 106 and step 18, so the tenth row sits at 268, inside the box ending at 290.
    y += 26;
    int prevValueLabel = -1;
    // rankOrder must hold ten indices in 0..9, matching the ten rows of grid and columnSums.
    for (int row = 0; row < 10; row++)
    {
      int mapRow = rankOrder[row];
      // Shade every other row and highlight entry 0
      if (row % 2 == 1 || mapRow == 0)
      {
        fillPatternBuffer(mapRow == 0 ? -922812416 : -939491584);
        fillTiledRegion(g, 2, y - 6, 236, 18);
      }
      fontSprite.setPalette(0);
      // The rank number is printed only when it changes, so tied rows share one label. A separator
      // is drawn above each new group except the first.
      if (columnValue(mapRow) + 1 != prevValueLabel)
      {
        prevValueLabel = columnValue(mapRow) + 1;
        fontSprite.drawString(g, "" + (columnValue(mapRow) + 1), 16, y + 0, 17);
        if (row != 0)
        {
          g.setColor(204, 204, 204);
          g.fillRect(1, y - 6, 238, 1);
        }
      }
      fontSprite.drawString(g, getItemName2(mapRow), 35, y + 0, 20);
      // Columns after columnCount stay blank, and the column equal to columnCount uses palette 7.
      if (columnCount >= 0)
      {
        fontSprite.setPalette(columnCount == 0 ? 7 : 0);
        fontSprite.drawString(g, getItemLabel(mapRow, 0), 137, y + 0, 24);
      }
      if (columnCount >= 1)
      {
        fontSprite.setPalette(columnCount == 1 ? 7 : 0);
        fontSprite.drawString(g, getItemLabel(mapRow, 1), 163, y + 0, 24);
      }
      if (columnCount >= 1 + 1)
      {
        fontSprite.setPalette(columnCount == 2 ? 7 : 0);
        fontSprite.drawString(g, getItemLabel(mapRow, 2), 189, y + 0, 24);
      }
      fontSprite.setPalette(0);
      fontSprite.drawString(g, getItemDescription(mapRow), 231, y + 0, 24);
      y += 18;
    }

    g.setColor(204, 204, 204);
    g.fillRect(29, 70, 1, 23);
    g.fillRect(118, 70, 1, 220);
    g.fillRect(144, 70, 1, 220);
    g.fillRect(170, 70, 1, 220);
    g.fillRect(196, 70, 1, 220);
  }
}
