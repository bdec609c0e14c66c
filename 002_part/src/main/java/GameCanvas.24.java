import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] binaryValues = {0, 1};

    public static final int itemCount = binaryValues.length;

    public static int slotIndex = -2;

    public static SpriteFont buttonSprite2;

    public static int checkpoint = 0;

    public static SpriteFont arrowLabel;

    public static SpriteFont fontSprite;

    public static SpriteFont titleFont;

    public static String statusText;

    public static long lastTickTime;

    public static SpriteFont[] sprites;

    public static final int maxIndex = pairCount + 1;

    /**
     * Equals pairCount.
     */
    public static final int lastRow = maxIndex - 1;

    /**
     * Evaluates to 9.
     */
    public static final int cellSize = abs(-27) / 3;

    /**
     * Equals itemCount, which is 2.
     */
    public static final int MAX_SPEED_CAP = itemCount;

    /**
     * Each row is the x, y and anchor for the text of level-select pages 0 to 4, so there must be
     * one row per page. 17 is HCENTER|TOP and 33 is HCENTER|BOTTOM. This puts the text near the
     * top (y 66) or the bottom (y 254) of the box that runs from 60 to 260.
     */
    public static final int[][] colorTable = new int[][]{
         {120, 66, 17}, {120, 254, 33}, {120, 66, 17}, {120, 66, 17}, {120, 254, 33}};

    /**
     * Integer division: 75 / (2 + 2) gives 18, the row pitch drawStatsTable uses for its header
     * gap.
     */
    public static final int STEP_SIZE = 75 / (itemCount + 2);

    public static int actionCode = 0;

    public static int scrollOffset;

    public static Sprite[] actorPool = new Sprite[44];

    public static int actorCount;

    public static boolean[] flags = new boolean[4];

    public static int[] accelTable2 = new int[4];

    public static byte[] extraBlob;

    public static int levelIndex;

    public static int levelIndex2;

    public static int difficulty2;

    public static int cameraY;

    public static byte[][] grid = new byte[10][18];

    public static int[] columnSums = new int[10];

    public static int activeMask;

    public static int comboMultiplier = 0;

    public static int cameraYaw;

    public static int mapHeight;

    public static int falling;

    public static int[] targetPos;

    public static int bulletCount;

    public static int resultCount;

    public static int hitBoxCount;

    public static int animFrame;

    public static int blockCount;

    public static int cursorRow;

    public static int lastCheckpoint = -1;

    public static byte[] saveData = null;

    public static int animFrame2;

    public static short[] cellValues;

    public static short[] enemyTiles = new short[10];

    public static int[][] rowCache = new int[2][];

    public static int pendingScore;

    public static short[] bitPatterns = {4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484, 13345,
            8514};

    public static byte[] levelObjectData;

    public static short[] tileMap;

    public static int[] baseValues;

    public static int[] ballPositions;

    public static int lastResult;

    public static int bestTime;

    public static int cameraX;

    public static int cameraY2;

    public static int cameraYaw2;

    public static int cameraLocked;

    public static int countdownMode;

    public static int resumeState;

    public static long startTime;

    public static short[] cellMap;

    public static int itemCount2;

    public static int[][] animTable;

    public static int lastHighlight;

    public static int headingValue;

    public static int lastEvent;

    public static int drawRate;

    public static int animPhase;

    public static int[][] candidateStates;

    public static int dirtyMask;

    public static String titleText;

    public static int columnCount;

    public static final int[][][] levelTable;

    public static int[] lookupBi;

    public static int[] lookupBj;

    public static int menuPage;

    public static boolean autoPlay;

    public static int bestCost;

    public static int[][] bestScores;

    public static int[] lookupBk;

    public static int optionPage;



    private static void drawStatsScreen(Graphics g) {
        titleFont.setPaletteIndex(0);

        titleFont.drawText(g, titleText, 120, 18, Graphics.HCENTER | Graphics.VCENTER);

        drawBorderedBox(g, 179, 43, 60, 25);

        fontSprite.setPaletteIndex(0);

        String itemHolder = "";

        int scoreHolder = 0;

        // Inclusive bound: columns 0 through columnCount are summed.
        for (int i = 0; i <= columnCount; i++) {
            scoreHolder += readLevelByte(getSlotId(i));
        }

        fontSprite.drawText(g, getString(162) + " " + scoreHolder, 209, 55, Graphics.HCENTER | Graphics.VCENTER);

        // levelIndex2 indexes binaryValues, so it must be 0 or 1.
        itemHolder = itemHolder + formatChar(0) + getString(35 + binaryValues[levelIndex2]) + formatChar(0) + " "

        + getString(301) + "\n ";

        if (levelIndex != 1) {
            // The count is shown 1-based, as columnCount + 1.
            itemHolder =

                itemHolder + getString(302) + " " + (columnCount + 1);
        }

        fontSprite.layoutText(itemHolder, 170);

        fontSprite.drawLayout(g, itemHolder, SpriteFont.lastLayout, 90, 65, 0,

            -1, Graphics.HCENTER | Graphics.BOTTOM);

        drawBorderedBox(g, 1, 69, 238, 220);

        int curY = 69 + 10;

        fontSprite.setPaletteIndex(1);

        fontSprite.drawText(g, getString(100), 16, curY,

            Graphics.HCENTER | Graphics.TOP);

        fontSprite.drawText(g, getString(99), 35, curY,

            Graphics.LEFT | Graphics.TOP);

        fontSprite.drawText(g, getString(102), 134, curY,

            Graphics.HCENTER | Graphics.TOP);

        fontSprite.drawText(g, getString(218), 175, curY,

            Graphics.HCENTER | Graphics.TOP);

        fontSprite.drawText(g, getString(101), 217, curY,

            Graphics.HCENTER | Graphics.TOP);

        g.fillRect(1, curY + 13, 238, 1);

        curY += 26;

        fontSprite.setPaletteIndex(0);

        int lastLevel = -1;

        // Always ten rows, so lookupBi needs at least ten entries. Rows start at y 105 and step
        // 18, so the last sits at 267, inside the box ending at 289.
        for (int idx = 0; idx < 10; idx++) {
            int type1 = lookupBi[idx];

            // shade every second row and the first entry
            if (idx % 2 == 1 || type1 == 0) {
                // The row whose lookupBi value is 0 takes the first colour wherever it sits in the
                // list.
                fillPatternBuffer(type1 == 0 ? 0xC8FF0000 : 0xC8007F00);

                fillTiledRegion(g, 2, curY - 6, 236, 18);
            }

            // The number is drawn only when it differs from the previous row, so entries with the
            // same columnValue should sit next to each other in lookupBi. A rule is drawn above
            // each new group except the first.
            if (columnValue(type1) + 1 != lastLevel) {
                lastLevel = columnValue(type1) + 1;

                fontSprite.drawText(g, lastLevel + "", 15, curY,

                    Graphics.HCENTER | Graphics.TOP);

                if (idx != 0) {
                    g.setColor(0xCCCCCC);

                    g.fillRect(1, curY - 6, 238, 1);
                }
            }

            fontSprite.drawText(g, getItemName2(type1), 35, curY,

                Graphics.LEFT | Graphics.TOP);

            fontSprite.drawText(g, (columnSums[type1] + scoreHolder) + "", 133,

                curY, Graphics.HCENTER | Graphics.TOP);

            int props = columnFlag(type1);

            // Bit 1 wins over bit 2 when both are set. With neither bit set, a dash is shown.
            if ((props & 1) != 0) {
                sprites[19].drawFrame(g, 0, 179, curY + 4, 2, 0,

                    0);
            }

            else if ((props & 2) != 0) {
                sprites[19].drawFrame(g, 0, 179, curY + 4, 0, 0, 0);
            }

            else {
                fontSprite.drawText(g, "-", 175, curY, Graphics.HCENTER | Graphics.TOP);
            }

            fontSprite.drawText(g, getItemDescription(type1), 226, curY, Graphics.RIGHT | Graphics.TOP);

            curY += 18;
        }

        g.setColor(0xCCCCCC);

        // This short divider covers only the header, from 69 to 93, just past the header rule at
        // 92.
        g.fillRect(29, 69, 1, 24);

        g.fillRect(196, 69, 1, 220);

        g.fillRect(154, 69, 1, 220);

        g.fillRect(112, 69, 1, 220);
    }

    private static void drawResultsGrid(Graphics g) {
        titleFont.setPaletteIndex(0);

        titleFont.drawText(g, titleText, 120, 18, Graphics.HCENTER | Graphics.VCENTER);

        int cnt = getTotalSlots();

        // Integer width of each round column. getTotalSlots() must be above zero or this throws.
        // With 3 slots each column is 39 px, so the columns span 78 to 195, where the closing
        // divider is drawn.
        int width = 117 / cnt;

        drawBorderedBox(g, 1, 125, 238, 90);

        int curY = 137;

        fontSprite.setPaletteIndex(1);

        // Anchor 20 is LEFT|TOP; the 17 used elsewhere is HCENTER|TOP.
        fontSprite.drawText(g, getString(99), 7, 137, 20);

        for (int i = 0; i < cnt; i++) {
            fontSprite.drawText(g, (i + 1) + "", 78 + width * i + width / 2,

                curY, Graphics.HCENTER | Graphics.TOP);
        }

        fontSprite.drawText(g, getString(102), 217, curY,

            Graphics.HCENTER | Graphics.TOP);

        g.fillRect(1, curY + 17, 238, 1);

        curY += 32;

        fontSprite.setPaletteIndex(0);

        for (int j = 0; j < 2; j++) {
            // With j only 0 and 1 this test is always true, so both rows are shaded, the first in
            // the first colour.
            if (j % 2 == 1 || j == 0) {
                fillPatternBuffer(j == 0 ? 0xC8FF0000 : 0xC8007F00);

                fillTiledRegion(g, 2, curY - 7, 236, 22);
            }

            fontSprite.drawText(g, getItemName2(j), 7, curY, 20);

            int pieceCnt = 0;

            for (int k = 0; k < cnt; k++) {
                // Columns past columnCount stay blank and do not count toward pieceCnt.
                if (k <= columnCount) {
                    String score = "O";

                    pieceCnt++;

                    // A row gets "X" in a column when either of the two rows has a smaller grid
                    // value there, so a tie marks both rows "O". pieceCnt ends as the number of
                    // shown columns this row did not lose.
                    for (int m = 0; m < 2; m++) {
                        if (grid[j][k] > grid[m][k]) {
                            score = "X";

                            pieceCnt--;

                            break;
                        }
                    }

                    fontSprite.drawText(g, score, 78 + width * k + width / 2, curY,

                        Graphics.HCENTER | Graphics.TOP);
                }
            }

            fontSprite.drawText(g, pieceCnt + "", 217, curY, Graphics.HCENTER | Graphics.TOP);

            curY += 22;
        }

        g.setColor(0xCCCCCC);

        for (int n = 0; n < cnt; n++) {
            g.fillRect(78 + n * width, 125, 1, 90);
        }

        g.fillRect(195, 125, 1, 90);
    }

    private static void drawSummaryTable(Graphics g) {
        titleFont.setPaletteIndex(0);

        titleFont.drawText(g, titleText, 120, 18, Graphics.HCENTER | Graphics.VCENTER);

        drawBorderedBox(g, 1, 140, 238, 60);

        g.setColor(0xCCCCCC);

        for (int i = 0; i < 3; i++) {
            // Three 30 px columns starting at 103 end at 193, where the right divider sits.
            g.fillRect(103 + i * 30, 140, 1, 60);
        }

        g.fillRect(193, 140, 1, 60);

        fontSprite.setPaletteIndex(1);

        fontSprite.drawText(g, getString(99), 7, 150, 20);

        for (int j = 0; j < 3; j++) {
            fontSprite.drawText(g, (j + 1) + "", 103 + 30 * j + 15, 150, 17);
        }

        fontSprite.drawText(g, getString(102), 216, 150, 17);

        g.fillRect(1, 140 + 26, 238, 1);

        fontSprite.setPaletteIndex(0);

        fontSprite.drawText(g, getItemName2(0), 7, 180, 20);

        for (int k = 0; k < 3; k++) {
            // Only columns up to columnCount get a label.
            if (k <= columnCount) {
                fontSprite.drawText(g, getItemLabel(0, k), 103 + 30 * k + 15,

                    180, 17);
            }
        }

        fontSprite.drawText(g, getItemDescription(0), 216, 180, 17);
    }

    /**
     * Saves nine fields into lookupBj slots 0 to 8 before overwriting them for the level-select
     * screen. restoreState reads the same slots back, so the indices must stay paired and lookupBj
     * needs at least nine entries. actorPool[0] must be non-null.
     */
    private static void saveState2() {
        lookupBj[0] = cameraX;

        lookupBj[1] = countdownMode;

        lookupBj[2] = cameraYaw;

        lookupBj[3] = actorPool[0].SCALE_DIVISOR;

        lookupBj[4] = activeMask;

        lookupBj[5] = cameraY2;

        lookupBj[6] = cameraLocked;

        lookupBj[7] = cursorRow;

        lookupBj[8] = cameraYaw2;

        cameraX = 2;

        cameraY2 = 0;

        countdownMode = 1;

        setLevel(4);

        updateStance();

        sprites[16].setPaletteIndex(4);

        cursorRow = 1;

        cameraYaw2 = 0x640000;

        menuPage = 0;

        changeScreen(60, false);
    }

    /**
     * Undoes saveState2 from the same lookupBj slots. Setting dirtyMask to -1 makes the next draw
     * repaint, since the page draw methods return early while it is 0.
     */
    private static void restoreState() {
        cameraX = lookupBj[0];

        countdownMode = lookupBj[1];

        setLevel(lookupBj[2]);

        actorPool[0].setScaleDivisor(lookupBj[3]);

        refreshMode();

        cameraY2 = lookupBj[5];

        cameraLocked = lookupBj[6];

        cursorRow = lookupBj[7];

        cameraYaw2 = lookupBj[8];

        popState();

        dirtyMask = -1;
    }

    private static void updateLevelSelect() {
        // back key
        if (isKeyPressed(0x8000)) {
            restoreState();

            return;
        }

        // up or down
        if (isKeyPressed(0x3050)) {
            // The combined key test above uses 0x3050, which is the up mask 0x1010 together with
            // the down mask 0x2040. Both are tested in turn, so pressing both leaves menuPage
            // unchanged.
            if (isKeyPressed(0x1010)) {
                menuPage--;

                // menuPage wraps within 0 to 9, matching the "n/10" counter.
                if (menuPage < 0) {
                    menuPage = 9;
                }
            }

            if (isKeyPressed(0x2040)) {
                menuPage++;

                if (menuPage >= 10) {
                    menuPage = 0;
                }
            }

            dirtyMask = -1;

            // Page 3 moves the camera to position 6 and locks it. Every other page resets cameraX
            // to 2 and offsets cameraY2 by half of cameraYaw2 (0x320000 after saveState2), except
            // page 0, which uses 0.
            if (menuPage == 3) {
                cameraX = 6;

                cameraY2 = 0;

                cameraLocked = cameraYaw2;
            }

            else {
                cameraX = 2;

                cameraY2 = menuPage == 0 ? 0 : cameraYaw2 >> 1;
            }
        }
    }

    private static void drawLevelPage(Graphics g) {
        // Skips drawing until something sets dirtyMask non-zero. It is cleared again at the end,
        // so the page is painted once per change.
        if (dirtyMask == 0) {
            return;
        }

        int idx = 0;

        titleFont.setPaletteIndex(0);

        titleFont.drawText(g, titleText, 120, 18, Graphics.HCENTER | Graphics.VCENTER);

        fontSprite.setPaletteIndex(0);

        fontSprite.drawText(g, "" + (menuPage + 1) + "/" + 10, 120, 45,

            Graphics.HCENTER | Graphics.VCENTER);

        sprites[19].drawFrame(g, 39, 90, 45, 0, 0, 0);

        sprites[19].drawFrame(g, 40, 150, 45, 0, 0, 0);

        drawBorderedBox(g, 1, 60, 238, 200);

        String text = "";

        int x = 0;

        int y = 0;

        int alignMode = 0;

        if (menuPage >= 5) {
            // Pages 5 to 9 each show two strings starting at 85 + (page - 5) * 2. Page 5 shows 85
            // and 86, and page 9 shows 93 and 94. Nothing past 94 is shown, and the blank-line gap
            // goes only between the two strings.
            int first = 85 + (menuPage - 5) * 2;

            for (int j = 0; j < 2; j++) {
                if (first + j > 94) {
                    break;
                }

                text = text + getString(first + j);

                if (first + j < 94 &&

                    j != 1) {
                    text = text + "\n\n\n";
                }
            }

            x = 120;

            y = 160;

            alignMode = Graphics.HCENTER | Graphics.VCENTER;
        }

        else {
            // Pages 0 to 4 use strings 280 to 284, placed by the matching colorTable row.
            text = getString(menuPage + 280);

            x = colorTable[menuPage][0];

            y = colorTable[menuPage][1];

            alignMode = colorTable[menuPage][2];
        }

        // A width of 234 keeps the wrapped text inside the 238 px box.
        short lo[] =

            fontSprite.layoutText(text, 234);

        int y1 = y;

        fontSprite.setPaletteIndex(0);

        fontSprite.drawLayout(g, text, lo, x, y1 + idx, 0, -1,

            alignMode);

        switch (menuPage) {
            case 0: {
                drawBackdrop(g, 24, 120, 228);

                paintSlot(0, g, 120, 228);

                drawControlPanel(g, 10, -62);

                break;
            }

            case 1: {
                drawBackdrop(g, 24, 120, 208);

                paintSlot(0, g, 120, 208);

                sprites[19].drawFrame(g, 58, 31, 160, 0, 0, 0);

                sprites[19].drawFrame(g, 59, 209, 160, 0, 0, 0);

                break;
            }

            case 2: {
                drawBackdrop(g, 24, 120, 228);

                paintSlot(0, g, 120, 228);

                drawControlPanel(g, 10, -62);

                sprites[19].drawFrame(g, 61, 209, 205, 0, 0, 0);

                break;
            }

            case 3: {
                drawBackdrop(g, 24, 120, 228);

                paintSlot(0, g, 120, 228);

                drawControlPanel(g, 0, -62);

                sprites[19].drawFrame(g, 61, 67, 210, 0, 0, 0);

                break;
            }

            case 4: {
                drawBackdrop(g, 0, 120, 130);

                sprites[19].drawFrame(g, 58, 85, 130, 0, 0, 0);

                sprites[19].drawFrame(g, 59, 155, 130, 0, 0, 0);

                sprites[19].drawFrame(g, 60, 120, 95, 0, 0, 0);

                sprites[19].drawFrame(g, 61, 120, 165, 0, 0, 0);

                break;
            }

            default:
                break;
        }

        dirtyMask = 0;
    }

    /**
     * The bonus counts only while isIdle(activeMask) holds. It is added both to bestCost and to
     * lookupBk[6], the running total shown in drawDetailStats.
     */
    private static void addBonus(int value) {
        if (!isIdle(activeMask)) {
            return;
        }

        bestCost += value;

        lookupBk[6] += value;
    }

    private static void resetStats() {
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
                // Integer.MAX_VALUE marks a slot with no record. drawStatsTable leaves such cells
                // blank, and recordResult keeps the minimum.
                bestScores[i][j] = Integer.MAX_VALUE;
            }
        }

        for (int k = 0; k < lookupBk.length; k++) {
            lookupBk[k] = 0;
        }
    }

    private static void recordResult(boolean win) {
        // Automatic play never changes the stats.
        if (autoPlay) {
            return;
        }

        if (pendingScore > 0) {
            addBonus(pendingScore);
        }

        if (win) {
            int pno = -1;

            if (difficulty2 == 0) {
                // A best-score slot is picked only at difficulty 0, from fields 6 and 7 of the
                // current level entry. (1, 9) gives 0, (10, 18) gives 1 and (1, 18) gives 2. Any
                // other pair records no best score.
                int sn0 = levelTable[levelIndex2][cameraY][6];

                int sn1 = levelTable[levelIndex2][cameraY][7];

                if (sn0 == 1 && sn1 == 9) {
                    pno = 0;
                }

                else if (sn0 == 10 && sn1 == 18) {
                    pno = 1;
                }

                else if (sn0 == 1 && sn1 == 18) {
                    pno = 2;
                }
            }

            if (pno >= 0) {
                // Lower is better here. Slots start at Integer.MAX_VALUE from resetStats, so the
                // first win always records.
                if (bestScores[levelIndex2][pno] > columnSums[0]) {
                    bestScores[levelIndex2][pno] = columnSums[0];
                }
            }

            if (isWon()) {
                int stage = getLevelResult(difficulty2);

                if (stage == 2) {
                    lookupBk[5]++;
                }
            }
        }

        // Counts the outcome stored in grid row 0 at column columnCount, whether or not the run
        // was won.
        byte ch = grid[0][columnCount];

        if (ch == (byte)(-1)) {
            lookupBk[0]++;
        }

        else if (ch == (byte)(-2)) {
            lookupBk[1]++;
        }

        else if (ch == (byte)(-3)) {
            lookupBk[2]++;
        }
    }

    private static void checkRecord() {
        if (autoPlay) {
            return;
        }

        if (!isIdle(activeMask)) {
            return;
        }

        // No record is checked when lastResult is 1 or 2, or when the target lap is outside -4 to
        // 4.
        if (lastResult == 2 || lastResult == 1 || getTargetLap() < -4 || getTargetLap() > 4) {
            return;
        }

        int addScore = 0;

        String msg = null;

        // Checkpoint 4 counts only when lastResult is 3, and it compares with lookupBk[4] for a
        // 3000 bonus. Other checkpoints compare with lookupBk[3] for 2000. A higher bestTime is
        // the better record in both cases.
        if (lastCheckpoint == 4) {
            if (lastResult == 3) {
                if (bestTime > lookupBk[4]) {
                    lookupBk[4] = bestTime;

                    addScore = 3000;

                    msg =

                        getString(149) + " " + formatChar

                        (1) + formatCountWithUnit(bestTime) + formatChar

                        (0);
                }
            }
        }

        else if (bestTime > lookupBk[3]) {
            lookupBk[3] = bestTime;

            addScore = 2000;

            msg =

                getString(148) + " " + formatChar(1) + formatCountWithUnit(bestTime) + formatChar(0);
        }

        // msg is set in both branches that make addScore positive, so it is never null here. The
        // stats are synced only after the new record and bonus are in place.
        if (addScore > 0) {
            addBonus(addScore);

            msg = msg + "\n\n + " + formatCount(addScore);

            showDialog(msg, getString(147), -1, 160, 5, true,

                60);

            scheduleState(60, resumeState);

            queueMusic(5);

            syncRecordStore(true);
        }
    }

    private static void openOptions() {
        optionPage = 0;

        changeScreen(62, false);
    }

    private static void updateOptionsInput() {
        // back key
        if (isKeyPressed(0x8000)) {
            // Returns to the previous screen and forces a repaint.
            popState();

            dirtyMask = -1;

            return;
        }

        // up or down
        if (isKeyPressed(0x3050)) {
            if (isKeyPressed(0x1010)) {
                optionPage--;

                // optionPage wraps within 0 and 1, matching the "n / 2" counter.
                if (optionPage < 0) {
                    optionPage = 1;
                }
            }

            if (isKeyPressed(0x2040)) {
                optionPage++;

                if (optionPage >= 2) {
                    optionPage = 0;
                }
            }

            dirtyMask = -1;
        }
    }

    private static void drawOptionsScreen(Graphics g) {
        if (dirtyMask == 0) {
            return;
        }

        titleFont.setPaletteIndex(0);

        titleFont.drawText(g, titleText, 120, 18, Graphics.HCENTER | Graphics.VCENTER);

        fontSprite.setPaletteIndex(0);

        fontSprite.drawText(g, "" + (optionPage + 1) + " / " + 2, 120, 45,

            Graphics.HCENTER | Graphics.VCENTER);

        sprites[19].drawFrame(g, 39, 90, 45, 0, 0, 0);

        sprites[19].drawFrame(g, 40, 150, 45, 0, 0, 0);

        if (optionPage == 0) {
            drawStatsTable(g);
        }

        else if (optionPage == 1) {
            drawDetailStats(g);
        }

        dirtyMask = 0;
    }

    private static void drawStatsTable(Graphics g) {
        int idx = 0;

        int bw = 230;

        int bh = 75;

        drawBorderedBox(g, 5, 122, bw, bh);

        g.setColor(0xCCCCCC);

        g.fillRect(96, 122, 1, bh);

        g.fillRect(142, 122, 1, bh);

        g.fillRect(188, 122, 1, bh);

        fontSprite.setPaletteIndex(1);

        fontSprite.drawText(g, getString(16), 50, 132, 17);

        fontSprite.drawText(g, getString(297), 119, 132, 17);

        fontSprite.drawText(g, getString(298), 165, 132, 17);

        fontSprite.drawText(g, getString(102), 211, 132, 17);

        // With STEP_SIZE at 18, the header rule sits at 145 and the first data row at 158. Later
        // rows step 18, so with two types the last row is at 176, inside the box ending at 197.
        g.fillRect(5, 132 + STEP_SIZE - 5, bw, 1);

        int curY = 132 + (STEP_SIZE + 8);

        // bestScores needs a row for each of the itemCount types, each with at least three slots.
        for (int type = 0; type < itemCount; type++) {
            fontSprite.setPaletteIndex(0);

            fontSprite.drawText(g, getString(35 + binaryValues[type]), 50,

                curY, 17);

            if (bestScores[type][0] != Integer.MAX_VALUE) {
                fontSprite.drawText(g, formatSigned(bestScores[type][0]),

                    119, curY, 17);
            }

            if (bestScores[type][1] != Integer.MAX_VALUE) {
                fontSprite.drawText(g, formatSigned(bestScores[type][1]),

                    165, curY, 17);
            }

            if (bestScores[type][2] != Integer.MAX_VALUE) {
                fontSprite.drawText(g, formatSigned(bestScores[type][2]),

                    211, curY, 17);
            }

            curY += 18;
        }
    }

    private static void drawDetailStats(Graphics g) {
        int bw = 230;

        int bh = 180;

        // Rows step 22 px from y 82, with a rule 11 px below each.
        drawBorderedBox(g, 5, 70, bw, bh);

        fontSprite.setPaletteIndex(0);

        fontSprite.drawText(g, getString(289), 14, 82,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, lookupBk[0] + "", 224, 82, Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 93, bw, 1);

        fontSprite.drawText(g, getString(290), 14, 104,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, lookupBk[1] + "", 224, 104,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 115, bw, 1);

        fontSprite.drawText(g, getString(291), 14, 126,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, lookupBk[2] + "", 224, 126,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 137, bw, 1);

        fontSprite.drawText(g, getString(292), 14, 148,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, formatCountWithUnit(lookupBk[3]), 224, 148,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 159, bw, 1);

        fontSprite.drawText(g, getString(293), 14, 170,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, formatCountWithUnit(lookupBk[4]), 224, 170,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 181, bw, 1);

        fontSprite.drawText(g, getString(294), 14, 192,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, lookupBk[5] + "", 224, 192,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 203, bw, 1);

        // Only the bonus total row uses palette 7; palette 0 is restored for the last row.
        fontSprite.setPaletteIndex(7);

        fontSprite.drawText(g, getString(295), 14, 214,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, formatCount(lookupBk[6]), 224, 214,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 225, bw, 1);

        fontSprite.setPaletteIndex(0);

        fontSprite.drawText(g, getString(300), 14, 236,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, remainingPoints() + "", 224, 236,

            Graphics.RIGHT | Graphics.VCENTER);
    }

    private static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int transform, int destX, int destY, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

}
