import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    // ===== 常量 =====
    public static final int[] stageSlots = { 0, 1 };

    public static final int slotCount = pairCount + 1;
    public static final int maxSlot = slotCount - 1;
    /**
     * abs(-27) / 3 is 9.
     */
    public static final int cellSize = abs(-27) / 3;

    public static final int[][] colorTable = { { 120, 66, 17 }, { 120, 254, 33 }, { 120, 66, 17 }, { 120, 66, 17 }, { 120, 254, 33 } };
    public static final int SCALE_DIVISOR = 75 / (itemCount + 2);

    public static int frameBudget = 1500;
    public static int scrollX;
    public static int scrollX2;
    public static SpriteFont bannerSprite;
    public static SpriteFont confirmScreen;
    public static SpriteFont arrowLabel;
    public static SpriteFont fontSprite;
    public static SpriteFont titleFont;
    public static SpriteFont activeScreen;
    public static SpriteFont menuSprite;
    public static SpriteFont iconSprite;
    public static int currentMenu = -1;
    public static int score;
    public static boolean needsRedraw = false;
    public static long lastTickTime;
    public static int selectedItem2 = -1;
    public static SpriteFont[] sprites;
    public static int cursorIndex3 = -1;
    public static int mode;
    public static int keyState;
    public static byte[] packedBytes;
    public static short[] charWidths;
    public static boolean hasSave2;
    public static boolean hasTarget = false;
    public static int[] slotValues = new int[4];
    public static int[] slotTargets = new int[4];
    public static boolean[] slotFlags = new boolean[4];
    public static int levelIndex2;
    public static int holeIndex;
    public static int roundIndex;
    public static int gameMode;
    public static int[] playerPos = new int[3];
    public static byte strokeCount;
    public static int promptTimer;
    public static int resultTimer;
    public static boolean pendingRefresh = false;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] bulletXs;
    public static int[] targetPos;
    public static int stepIndex;
    /**
     * Four values per box, for ten boxes.
     */
    public static int[] hitBoxes = new int[40];
    public static int hitBoxCount;
    public static int animFrame;
    public static int[][] objectTable;
    public static int blockCount;
    public static Sprite[] actors;
    public static int[][] unitPositions;
    public static int[] cameraPos = new int[3];
    public static int boardWidth;
    public static int boardHeight;
    public static int levelWidth;
    public static int levelHeight;
    public static byte[] frameIds = null;
    public static byte[] frameFlags;
    public static SpriteFont currentMusic = null;
    public static byte[] tileData = null;
    public static short[] tileLookup = null;
    public static byte[] tileTypes = null;
    public static byte[] cellFlagBits;
    public static SpriteFont activeBanner = null;
    public static short[] tileIndices = null;
    public static byte[] levelData2 = null;
    public static byte[] levelExtraData = null;
    public static byte[] tileFlags = null;
    public static short[] tileMasks = null;
    public static int sheetColumns;
    public static int sheetRows;
    public static byte[] backBuffer2;
    public static byte[] bgTileB;
    public static SpriteFont hudSheet;
    public static int[] tileSpans = { 22, 20, 22, 22 };
    public static int[] rowOffsets;
    public static int[] slotPositionsX = new int[3];
    public static int[] slotPositionsY = new int[3];
    public static int[][] colCache = new int[2][];
    public static int[][] rowCache = new int[2][];
    public static byte[][] layerDataA = new byte[7][];
    public static byte[][] layerDataB = new byte[7][];
    public static String statusText2;
    public static int deltaTime;
    public static SpriteFont collisionAtlas;
    public static SpriteFont baseAtlas;
    public static SpriteFont altSprite;
    public static SpriteFont backgroundRenderer;
    public static short[] backgroundTiles;
    public static byte[] levelHeaderData;
    public static short[] currentTiles;
    public static byte[] levelObjectData;
    public static short[] mapTiles;
    public static byte[] levelEnemyData;
    public static short[] enemyTiles;
    public static byte[] levelScriptData;
    public static int hoverIndex;
    public static SpriteFont cursorSprite;
    public static int[] columnCounts;
    public static int[] columnTable;
    public static int[] flagTable;
    public static boolean overlayShown;
    public static int phaseCounter;
    public static int tickCounter;
    public static int streakCount;
    public static long startTime;
    public static int layoutState;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int mapColumns;
    public static int mapPadRows;
    public static short[] cellMap;
    public static boolean isLevelReady;
    public static int selectionIndex;
    public static int pathLength;
    public static int[][] candidates;
    public static Hashtable cacheTable;
    public static int colorCount;
    public static int dirtyMask;
    public static int columnCount;
    public static final int[][][] layoutTable;
    public static boolean autoPlay;

    private static void updateResults() {
        // A negative timer marks the first call of the result phase. The block sets it to 50 at
        // its end, so the setup runs only once per phase.
        if (resultTimer < 0) {
            deltaTime = 0;
            // A positive delta means more strokes than the stored level byte, and a negative one
            // means fewer. A stroke count of 1 is checked first and outranks every delta.
            int delta = strokeCount - readLevelByte(holeIndex);
            String text = "";
            int icon = 0;
            int align = 7;
            int yOffset = 105;
            int timeBonus = 0;
            statusText2 = null;
            int amount;

            if (strokeCount == 1) {
                icon = 129;
                align = 3;
                yOffset = 104;
                if (!isDisabled()) {
                    queueMusic(20);
                }
                applyOffset(10);
                amount = 10000;
                timeBonus = amount;
            } else {
                switch (delta) {
                    case -3:
                        align = 3;
                        yOffset = 104;
                        icon = 130;
                        if (!isDisabled()) {
                            enqueueEffect(20);
                        }
                        applyOffset(10);
                        amount = 8000;
                        timeBonus = amount;
                        break;
                    case -2:
                        align = 0;
                        yOffset = 106;
                        icon = 131;
                        if (!isDisabled()) {
                            enqueueEffect(20);
                        }
                        applyOffset(10);
                        amount = 4000;
                        timeBonus = amount;
                        break;
                    case -1:
                        align = 0;
                        yOffset = 106;
                        icon = 132;
                        if (!isDisabled()) {
                            enqueueEffect(20);
                        }
                        applyOffset(10);
                        amount = 1500;
                        timeBonus = amount;
                        break;
                    case 0:
                        icon = 133;
                        if (!isDisabled()) {
                            enqueueEffect(5);
                        }
                        applyOffset(10);
                        amount = 500;
                        timeBonus = amount;
                        break;
                    case 1:
                        icon = 134;
                        if (!isDisabled()) {
                            enqueueEffect(6);
                        }
                        applyOffset(11);
                        break;
                    case 2:
                        icon = 135;
                        if (!isDisabled()) {
                            enqueueEffect(6);
                        }
                        applyOffset(11);
                        break;
                    case 3:
                        icon = 136;
                        if (!isDisabled()) {
                            enqueueEffect(6);
                        }
                        applyOffset(11);
                        break;
                    // Deltas beyond ±3 get a composed text instead of an icon. Any delta of -4 or
                    // less earns the 4000 bonus, and any delta of 4 or more earns none.
                    default:
                        if (delta > 0) {
                            text = new StringBuffer().append(delta).append(getString(137)).toString();
                            applyOffset(11);
                            if (!isDisabled()) {
                                enqueueEffect(6);
                            }
                            break;
                        } else {
                            text = new StringBuffer().append(0 - delta).append(getString(138)).toString();
                            applyOffset(10);
                            if (!isDisabled()) {
                                enqueueEffect(20);
                            }
                            amount = 4000;
                            timeBonus = amount;
                            break;
                        }
                }
            }

            // A result at or under delta 0 gets a streak reset and an extra applyOffset(10), but
            // only while the mode is idle and the position is not type two.
            if (isIdle(gameMode)
                    && !isTypeTwo(playerPos)
                    && delta <= 0) {
                resetStreak();
                applyOffset(10);
            }

            // The bonus is recorded and shown only outside auto play and while the mode is idle.
            if (timeBonus > 0
                    && !autoPlay
                    && isIdle(gameMode)) {
                deltaTime = timeBonus;
                statusText2 = formatCount(timeBonus);
            }

            if (!isDisabled()) {
                if (icon != 0) {
                    text = getString(icon);
                }
                SpriteFont panel;
                int panelIndex;
                // Both branches use the same panel. Only the frame differs: 4 for delta 0 and 0
                // otherwise.
                if (delta == 0) {
                    panel = activeScreen;
                    panelIndex = 4;
                } else {
                    panel = activeScreen;
                    panelIndex = 0;
                }
                setPanel(panel, panelIndex);
                showMessage(text, 120, 125, 3, align, yOffset, 20);
            }

            resultTimer = 50;
            syncRecordStore(true);
        }

        // With no moves the countdown is skipped, and the timer keeps its value until moves
        // return.
        if (!hasMoves()) {
            checkPrompt();
            return;
        }

        // Each call after the first takes two off the timer, once here and once in the test below,
        // so the 50 set above lasts about 25 calls. In trial mode the timer is forced to -1 and
        // the phase changes on this same call.
        resultTimer = isTrial() ? -1 : resultTimer - 1;
        // After the phase change the timer is left below zero, so the next call runs the setup
        // block again.
        if (resultTimer-- <= 0) {
            setPhase2(19);
            statusText2 = null;
        }
    }

    private static void loadStageSprites() {

        // Each stage owns three consecutive chunks, so slot 1 uses chunks 3 to 5. Chunk 6 and the
        // layer chunks 7 to 20 are shared by all stages. levelIndex2 must be 0 or 1.
        int num = stageSlots[levelIndex2] * 3;

        try {

            loadResources("" + '/' + 's');

            byte[] bytes = getChunk(0 + num);
            bgTileB = getChunk(2 + num);
            backBuffer2 = getChunk(1 + num);

            hudSheet = new SpriteFont();

            hudSheet.loadData(getChunk(6), 0);

            // Chunks 7 to 13 fill layerDataA and chunks 14 to 20 fill layerDataB, one per slot of
            // the 7-entry arrays.
            for (int index = 0; index <= 6; index++) {
                layerDataA[index] = getChunk(7 + index);
                layerDataB[index] = getChunk(14 + index);
            }

            // Width and height must be read before toShortArray drops the header.
            sheetColumns = bytes[0] & 255;
            sheetRows = bytes[1] & 255;
            currentTiles = toShortArray(bytes);
            releaseResources();

            System.gc();
            System.gc();

            for (int i8 = 0; i8 < currentTiles.length; i8++) {
                if (currentTiles[i8] >= 0) {
                    hudSheet.buildPalette(0, currentTiles[i8], currentTiles[i8], -1);
                }
            }

            hudSheet.remapFrames(
                    currentTiles.length, currentTiles
            );
            hudSheet.releaseData();
            currentTiles = null;
            System.gc();
        } catch (Exception ex) {

        }

    }

    private static void loadStageBackground(int n) {

        // Unlike loadStageSprites, the slot is not multiplied by 3 here, so slot 1 reads chunk 2.
        int num = stageSlots[n];
        baseAtlas = new SpriteFont();
        baseAtlas.loadData(getChunk(1 + num), 0);
        releaseChunk(1 + num);
        System.gc();
        baseAtlas.buildPalette(0, 0, -1, -1);
        baseAtlas.releaseData();
        if (altSprite != null) {
            altSprite.buildPalette(0, 0, -1, -1);
            altSprite.releaseData();
        }

        System.gc();

    }

    private static void loadLayerOne(short[] array) {

        loadResources("" + '/' + 'm' + '1');
        SpriteFont instance;
        (instance = new SpriteFont())
                .loadData(getChunk(0), 0);
        releaseChunk(0);
        releaseResources();
        System.gc();
        backgroundRenderer = instance;
        backgroundTiles = new short[array.length];
        // The tiles are copied, so later changes to the caller's array do not reach
        // backgroundTiles.
        System.arraycopy(array, 0, backgroundTiles, 0, array.length);

    }

    private static void fillLayerOne(short[] array, int n) {

        // This needs currentMusic from loadCollisionLayers. Every non-negative tile gets a palette
        // before remapFrames runs.
        for (int i0 = 0; i0 < array.length; i0++) {
            if (array[i0] >= 0) {
                currentMusic.buildPalette(0, array[i0], array[i0], -1);
            }
        }

        currentMusic.remapFrames(n, array);

    }

    private static void fillLayerTwo(short[] array, int n) {

        for (int i1 = 0; i1 < array.length; i1++) {
            if (array[i1] >= 0) {
                activeBanner.buildPalette(0, array[i1], array[i1], -1);
            }
        }

        activeBanner.remapFrames(n, array);

    }

    private static short[] loadCollisionLayers(short[] array, short[] array2) {

        short[] array3 = array;

        try {

            loadResources("" + '/' + 'm');
            byte[] chunk = getChunk(0);

            // tileFlags follows the enemy layer and tileData the current layer. Each entry is
            // copied from the chunk at that tile's index, and negative tiles keep 0.
            tileFlags = new byte[array2.length];
            for (int i2 = 0; i2 < array2.length; i2++) {
                if (array2[i2] >= 0) {
                    tileFlags[i2] = chunk[array2[i2]];
                }
            }
            // Each chunk is released before the next one is loaded, so only one is held at a time.
            releaseChunk(0);

            System.gc();

            currentMusic = new SpriteFont();
            currentMusic.loadData(getChunk(1), 0);
            releaseChunk(1);

            System.gc();

            collisionAtlas = new SpriteFont();
            collisionAtlas.loadData(getChunk(2), 0);
            releaseChunk(2);

            System.gc();

            byte[] chunk2 = getChunk(3);
            tileData = new byte[array.length];
            for (int i3 = 0; i3 < array.length; i3++) {
                if (array[i3] >= 0) {
                    tileData[i3] = chunk2[array[i3]];
                }
            }
            releaseChunk(3);
            releaseResources();

            System.gc();
        } catch (Exception ex) {
        }

        // The input is returned unchanged. A failure part way through leaves the earlier fields
        // set and the rest as they were.
        return array3;

    }

    private static short[] loadSecondaryLayer(short[] array) {

        short[] array2 = array;
        // This call runs outside the try, so its exceptions reach the caller.
        loadLayerOne(array);

        try {
            loadResources("" + '/' + 'm' + '2');
            activeBanner = new SpriteFont();
            activeBanner.loadData(getChunk(0), 0);
            releaseChunk(0);
            releaseResources();

            System.gc();
        } catch (Exception ex) {
        }

        return array2;

    }

    // 跳过 3 字节头，其后按小端序读取 16 位值
    private static short[] toShortArray(byte[] array) {

        // An input of 0 or 1 bytes gives a negative size and throws, and an odd trailing byte is
        // dropped. The cast makes 0xFFFF read as -1, which callers skip through their >= 0 checks.
        // For example, 5 bytes ending 0x34, 0x12 give one value, 0x1234.
        short[] array2 = new short[(array.length - 3) / 2];
        int i8 = 3;

        for (int i9 = 0; i9 < array2.length; i9++) {
            array2[i9] = (short) ((array[i8++] & 255) + ((array[i8++] & 255) << 8));
        }

        return array2;

    }

    private static void remapTileIndices(short[] array, byte[] array2) {

        for (int i10 = 0; i10 < array2.length; i10++) {
            // Entries are read as unsigned bytes, so an entry already set to -1 looks up index
            // 255.
            if (array[array2[i10] & 255] < 0) {
                array2[i10] = -1;
            }
        }

    }

    private static void loadLevelStep(int n, int n2) {

        switch (n2) {
            case 0: {
                loadResources("" + '/' + 'i' + 'g');
                cursorSprite = new SpriteFont();
                cursorSprite.loadData(getChunk(0), 0);
                return;
            }
            case 1: {
                // This chunk is read from the resource set opened in step 0, so it has to be
                // loaded before releaseResources below.
                loadStageBackground(levelIndex2);
                releaseResources();
                // Each resource file holds nine levels of ten chunks each. Level 20 opens file h2,
                // and step 3 then reads chunks 20 to 29.
                loadResources("" + '/' + 'h' + n / 9);
                hoverIndex = n % 9 * 10;
                return;
            }
            case 2: {
                int currentIndex = getCurrentIndex() + 1;
                // This step needs cursorSprite from step 0. It sets cursorSprite to null at its
                // end, so it cannot run twice without step 0 running again first.
                cellMap =
                        new short[cursorSprite.getFrameWidth(currentIndex)
                                * cursorSprite.getFrameHeight(currentIndex)];

                int[] colorBytes = cursorSprite.readColor(currentIndex);
                for (int i1 = 0; i1 < cellMap.length; i1++) {
                    cellMap[i1] = (short) (colorBytes[i1] & 255);
                }

                mapColumns = cursorSprite.getFrameWidth(currentIndex) + 1;
                mapPadRows = cursorSprite.getFrameHeight(currentIndex) + 1;

                // 向右、向下各扩展一格，重复最后一行/列
                short[] array = new short[mapColumns * mapPadRows];
                // For example, a 3 by 2 frame gives mapColumns 4, mapPadRows 3 and 12 cells. The
                // extra column copies column 2 and the extra row copies row 1.
                int frameW = cursorSprite.getFrameWidth(currentIndex);
                int frameH = cursorSprite.getFrameHeight(currentIndex);
                for (int i = 0; i < mapPadRows; i++) {
                    int srcRow = i < frameH ? i : frameH - 1;
                    for (int j = 0; j < mapColumns; j++) {
                        int srcCol = j < frameW ? j : frameW - 1;
                        array[i * mapColumns + j] = cellMap[srcRow * frameW + srcCol];
                    }
                }
                cellMap = array;
                cursorSprite = null;
                System.gc();
                return;
            }
            case 3:
                levelHeaderData = getChunk(0 + hoverIndex);
                frameIds = getChunk(1 + hoverIndex);
                frameFlags = getChunk(2 + hoverIndex);
                levelObjectData = getChunk(3 + hoverIndex);
                tileTypes = getChunk(4 + hoverIndex);
                cellFlagBits = getChunk(5 + hoverIndex);
                levelEnemyData = getChunk(6 + hoverIndex);
                levelData2 = getChunk(7 + hoverIndex);
                levelExtraData = getChunk(8 + hoverIndex);
                levelScriptData = getChunk(9 + hoverIndex);
                return;
            case 4:
                releaseResources();
                return;
            case 5:
                // The first two header bytes are width and height. toShortArray skips three header
                // bytes before the tile values start.
                levelWidth = levelHeaderData[0] & 255;
                levelHeight = levelHeaderData[1] & 255;
                boardWidth = levelWidth;
                boardHeight = levelHeight;
                currentTiles = toShortArray(levelHeaderData);
                levelHeaderData = null;
                System.gc();
                mapTiles = toShortArray(levelObjectData);
                levelObjectData = null;
                System.gc();
                enemyTiles = toShortArray(levelEnemyData);
                levelEnemyData = null;
                System.gc();
                System.gc();
                return;
            case 7:
                currentTiles = loadCollisionLayers(currentTiles, enemyTiles);
                System.gc();
                return;
            case 8:
                remapTileIndices(currentTiles, frameIds);
                remapTileIndices(enemyTiles, levelData2);
                tileIndices = new short[levelData2.length];
                // A stored byte of 255 compares equal to -1 here, so index 255 cannot be told
                // apart from an empty entry.
                for (int n4 = 0; n4 < levelData2.length; n4++) {
                    tileIndices[n4] =
                            levelData2[n4] != -1
                                    ? (short) (levelData2[n4] & 255) : -1;
                }
                levelData2 = null;
                // This needs collisionAtlas from step 7, and step 11 sets it to null afterwards.
                buildTileMasks(enemyTiles);
                return;
            case 9:
                cacheTable = new Hashtable();
                colorCount = tileFlags.length;
                compactTiles(currentTiles);
                currentTiles = null;
                System.gc();
                return;
            case 10:
                currentTiles = loadSecondaryLayer(mapTiles);
                remapTileIndices(currentTiles, tileTypes);
                System.gc();
                return;
            case 11:
                compactTilesWithRemap(mapTiles);
                enemyTiles = null;
                collisionAtlas = null;
                mapTiles = null;
                System.gc();
                return;
            case 12:
                prepareLevelLayout();
                return;
            case 13: {
                // Tiles are 16 pixels wide and stored in 16.16 fixed point, so 20 tiles give
                // 20*16*65536 = 20971520. Widths come from one byte, and the largest, 255, stays
                // within int range.
                mapWidth = boardWidth * 16 * 65536;
                mapHeight = boardHeight * 16 * 65536;

                Vector vector = new Vector();
                hitBoxCount = 0;
                animFrame = 0;
                objectTable = new int[800][];
                blockCount = 0;
                actors = new Sprite[100];
                unitPositions = new int[100][2];

                int[] array = new int[16];
                int pos = 0;

                // 关卡脚本：每条记录先是字段数，随后为 16 位字段
                while (pos < levelScriptData.length) {
                    // Each field is cast to short before it is stored, so raw values above 32767
                    // arrive negative. The array holds 16 fields, and any field a record does not
                    // set keeps the previous record's value.
                    int fieldCount = levelScriptData[pos++] & 255;

                    for (int i = 0; i < fieldCount; i++) {
                        array[i] = (short) ((levelScriptData[pos++] & 255)
                                        + ((levelScriptData[pos++] & 255) << 8));
                    }

                    // Records 1, 2, 5, 8 and 9 shift their positions left by 16 into 16.16 fixed
                    // point before scaling.
                    switch (array[0]) {

                        case 1:
                            if (array[3] == 0) {
                                bulletXs = new int[3];
                                bulletXs[0] = scaleDown(array[1] << 16);
                                bulletXs[1] = scaleDownBy(array[2] << 16);
                            }
                            break;

                        case 2:
                            objectTable[animFrame] = new int[11];
                            objectTable[animFrame][0] = scaleDown(array[1] << 16);
                            objectTable[animFrame][1] = scaleDownBy(array[2] << 16);
                            objectTable[animFrame][3] = array[3];
                            objectTable[animFrame][9] = array[4];
                            objectTable[animFrame][4] = array[5];
                            objectTable[animFrame][10] = array[6];

                            // A type-1 object sets targetPos, which later fills candidates[0]. If
                            // several appear, the last one wins.
                            if (objectTable[animFrame][3] == 1) {
                                targetPos = new int[3];
                                targetPos[0] = objectTable[animFrame][0];
                                targetPos[1] = objectTable[animFrame][1];
                            }

                            animFrame++;
                            break;

                        case 3:
                            // The origin is scaled without the 16-bit shift that the position
                            // records use.
                            mapOriginX = scaleDown(array[1]);
                            mapOriginY = scaleDownBy(array[2]);
                            if (array[3] + 1 == mapColumns
                                    && array[4] + 1 == mapPadRows) {
                                mapColumns = array[3] + 1;
                                mapPadRows = array[4] + 1;
                            }
                            break;

                        case 5: {
                            int[] array2 = new int[3];
                            array2[0] = scaleDown(array[1] << 16);
                            array2[1] = scaleDownBy(array[2] << 16);
                            array2[2] = 0;
                            vector.addElement(array2);
                            break;
                        }

                        case 8:
                            // hitBoxes has 40 entries at four per box, so only the first 10 type-8
                            // records are kept.
                            if (hitBoxCount < 10) {
                                hitBoxes[(hitBoxCount << 2) + 0] =
                                        scaleDown(array[1] << 16);
                                hitBoxes[(hitBoxCount << 2) + 1] =
                                        scaleDownBy(array[2] << 16);
                                hitBoxes[(hitBoxCount << 2) + 2] =
                                        scaleDown(array[3] << 16);
                                hitBoxes[(hitBoxCount << 2) + 3] =
                                        scaleDownBy(array[4] << 16);
                                hitBoxCount++;
                            }
                            break;

                        case 9: {
                            // actors and unitPositions both hold 100 entries, and later type-9
                            // records are ignored.
                            if (blockCount >= actors.length) {
                                break;
                            }

                            Sprite sprite = new Sprite();
                            // A graphic of 0 drops the record. Graphic 1 maps to sprites[2], so
                            // the first two sprites are never used by actors.
                            if (array[3] == 0) {
                                break;
                            }
                            sprite.graphic = sprites[array[3] - 1 + 2];
                            sprite.flags = array[5];
                            sprite.setAction(array[4]);
                            actors[blockCount] = sprite;
                            unitPositions[blockCount][0] =
                                    scaleDown(array[1] << 16);
                            unitPositions[blockCount][1] =
                                    scaleDownBy(array[2] << 16);
                            blockCount++;
                            break;
                        }

                        default:
                            break;
                    }
                }

                // Entry 0 is reserved, so pathLength is one more than the number of type-5
                // records.
                pathLength = vector.size() + 1;
                candidates = new int[pathLength][];

                for (int i = 1; i < candidates.length; i++) {
                    candidates[i] = (int[]) vector.elementAt(i - 1);
                }
                // 按 y 坐标排序，下标 0 留给目标点
                for (int i = pathLength - 1; i >= 1; i--) {
                    // Each pass leaves the largest y among entries 1..i at position i, which gives
                    // ascending y. The swap copies three values, so every entry from the vector
                    // must have 3 elements. Equal y values are not swapped.
                    for (int j = i - 1; j >= 1; j--) {
                        if (candidates[i][1] < candidates[j][1]) {
                            for (int k = 0; k < 3; k++) {
                                int n5 = candidates[i][k];
                                candidates[i][k] = candidates[j][k];
                                candidates[j][k] = n5;
                            }
                        }
                    }
                }

                candidates[0] = new int[3];
                copyVector(candidates[0], targetPos);
                levelScriptData = null;
                sortEntries();
                levelHeaderData = null;
                currentTiles = null;
                levelObjectData = null;
                mapTiles = null;
                levelEnemyData = null;
                enemyTiles = null;
                levelExtraData = null;
                levelScriptData = null;
                isLevelReady = true;
                System.gc();
                return;
            }
            case 14:
                loadStageSprites();
                break;
            default:
                break;
        }

    }

    // 每个图块生成 16 行 16 位掩码，颜色值 128 处置位
    private static void buildTileMasks(short[] array) {

        // Tiles with a negative index keep 16 zero rows. The left pixel lands in bit 15, so a row
        // with only pixel 0 set is 0x8000, which reads as -32768. Atlas colour rows are read with
        // a stride of 22.
        tileMasks = new short[16 * array.length];

        for (int i = 0; i < array.length; i++) {
            short n;
            if ((n = array[i]) >= 0) {
                int n2 = i << 4;
                int[] colorBytes = collisionAtlas.readColor(n);

                for (int j = 0; j < 16; j++) {
                    short n3 = (short) 0;
                    for (int k = 0; k < 16; k++) {
                        int index = scaleUpBy(j) * 22 + scaleUp(k);
                        n3 = (short) ((n3 << 1) | ((colorBytes[index] & 255) == 128 ? 1 : 0));
                    }
                    tileMasks[n2 + j] = n3;
                }
            }
        }

    }

    private static void processState(int state) {
        try {
            switch (state) {

                case 0:
                    columnCount = findFreeSlot();
                    needsRedraw = false;
                    fontSprite.frames = null;
                    fontSprite.frames = null;
                    titleFont.frames = null;
                    activeScreen.frames = null;
                    menuSprite.frames = null;
                    fontSprite.frames = null;
                    iconSprite.frames = null;
                    releaseResources2();
                    return;

                case 1:
                    return;

                case 2:
                    stopEffectSound();
                    return;

                case 3:
                    setScreen(-1);
                    return;

                case 19:
                    buildMap();
                    return;

                case 20:
                    initTerrain();
                    return;

                case 21:
                    for (int i = 0; i < 2; i++) {
                        resetSlot(i);
                        int layer = itemPrice(i);
                        rowCache[i] = unpackBytes(layerDataA[layer], 11);
                        colCache[i] = unpackBytes(layerDataB[layer], 11);
                    }

                    startGame(false);
                    return;

                case 22:
                    dirtyMask = -1;
                    return;

                case 23:
                    if (isKeyPressed(-13631489)) {
                        releaseResources2();
                        playEffect(23 + stageSlots[levelIndex2]);
                        if (!hasSave2) {
                            scrollX2 = 23 + stageSlots[levelIndex2];
                        }
                        initLayout();
                        setMode(15);
                        return;
                    }
                    // Without the key press, the menu index steps back by one and nothing else
                    // happens.
                    currentMenu--;
                    break;

                default:
                    if (state >= 4) {
                        if (state > 18) {
                            return;
                        }
                        // States 4 to 18 map to load steps 0 to 14. Step 6 has no case, so state
                        // 10 does nothing. Any exception in a step is swallowed and leaves that
                        // step partly done.
                        loadLevelStep(getCurrentIndex(), state - 1 - 3);
                        return;
                    }
                    break;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The tables store 7 rows per column, so row 2 of column 3 is entry 23.
     */
    private static int readColumnA(int row, int column) {
        return columnCounts[column * 7 + row];
    }

    private static int readColumnB(int row, int column) {
        return columnTable[column * 7 + row];
    }

    private static int readColumnC(int row, int column) {
        return flagTable[column * 7 + row];
    }

    /**
     * A valid index must lie within both the position's bounds and the range 0 to 10.
     */
    private static boolean isOutOfRange(int n) {
        if (n >= lowerBound()
                && n <= upperBound()
                && n >= 0
                && n < 11) {
            return false;
        }

        return true;
    }

    /**
     * Starts at the first valid index from lowerBound, then moves to each later valid index while
     * scaledRange stays at least n. It stops at the first index below n. With no valid index at
     * all, it passes 11 to setLevel.
     */
    private static void advanceCursor(int n) {
        int i = lowerBound();
        while (i < 11 && isOutOfRange(i)) {
            i++;
        }

        for (int j = i + 1; j < 11; j++) {
            if (!isOutOfRange(j)) {
                if (scaledRange(j) < n) {
                    break;
                }
                i = j;
            }
        }

        setLevel(i);
        updateProgressBar();
    }

    /**
     * Type two allows indices 9 to 10, types three, zero and six allow 3 to 8, and all others
     * allow 0 to 8.
     */
    private static int lowerBound() {
        if (isTypeTwo(playerPos)) {
            return 9;
        }

        if (!isTypeThree(playerPos)
                && !isTypeZero(playerPos)
                && !isTypeSix(playerPos)) {
            return 0;
        }

        return 3;
    }

    private static int upperBound() {
        if (isTypeTwo(playerPos)) {
            return 10;
        }
        return 8;
    }
}
