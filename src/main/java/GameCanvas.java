import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All state lives in static fields, so every instance of this canvas shares it, and values persist
 * as long as the class stays loaded. The Runnable thread and the Canvas event callbacks all read
 * and write these same fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Everything down to lastRow is derived from this array's length. With two entries, itemCount
     * = pairCount = 2, maxIndex = 3 and lastRow = 2.
     */
    public static final int[] binaryValues = {0, 1};
    /**
     * Derived from an array length, so this and the fields built on it are not compile-time
     * constants and cannot be used as switch case labels. Declaring it above binaryValues would be
     * an illegal forward reference.
     */
    public static final int itemCount = binaryValues.length;
    public static final int pairCount = itemCount;
    public static final int maxIndex = pairCount + 1;
    public static final int lastRow = maxIndex - 1;
    /**
     * The value comes from a method call made during class initialization, so like itemCount it is
     * not a compile-time constant.
     */
    public static final int cellSize = abs(-27) / 3;
    /**
     * Equals itemCount, which is 2.
     */
    public static final int MAX_SPEED_CAP = itemCount;
    /**
     * Five rows of three components each. Rows 0, 2 and 3 hold identical values, and rows 1 and 4
     * hold identical values, so changing one of a matching set leaves its twins unchanged.
     */
    public static final int[][] colorTable = {{0x78, 0x42, 0x11}, {0x78, 0xfe, 0x21}, {0x78, 0x42, 0x11}, {0x78, 0x42, 0x11}, {0x78, 0xfe, 0x21}};
    /**
     * Integer division truncates: 75 / (2 + 2) = 18, not 18.75.
     */
    public static final int STEP_SIZE = (75 / (itemCount + 2));
    public static int timeLimit = 1500;
    public static boolean paused = false;
    public static boolean hasSave;
    public static boolean fullscreenFlag = false;
    public static SpriteFont bannerSprite, menuArt, titleLogo, splashArtSprite, selectSprite;
    public static SpriteFont golferPortraits, eventBadges, fontSprite, titleFont, activeScreen;
    public static SpriteFont menuSprite, countLabel;
    public static String statusText;
    public static int frameCountSnapshot;
    /**
     * Starts at -1, which is outside every array range, so it must be checked before it is used as
     * an index.
     */
    public static int currentMenu = -1;
    public static boolean isTouchDown = false;
    public static boolean needsRedraw = false;
    /**
     * Seven entries, kept parallel with flagMasks. The two tables agree at positions 0–3 and 6 and
     * differ only at 4 and 5 (0x80 and 0x200 here, 2 and 8 there).
     */
    public static int[] maskBitsA = {0x40000, 0x80000, 2, 8, 0x80, 0x200, 0x80000};
    public static int frameCounterC;
    public static int[] flagMasks = {0x40000, 0x80000, 2, 8, 2, 8, 0x80000};
    public static long lastTickTime;
    public static boolean wasLandscape = false;
    public static int selectedItem2 = -1;
    public static SpriteFont[] sprites;
    public static long endTime;
    public static int cursorIndex3 = -1;
    private static int errorCodeA;
    private static int errorCodeB;
    public static int[] resourceOffsets;
    public static byte[][] levelData;
    public static byte[] packedBytes;
    public static short[] charWidths;
    public static String[] stringTable;
    public static int playingSoundId = -1;
    public static boolean soundSwitchOn;
    public static boolean effectStartPending = false;
    /**
     * Starts at -2, not at the -1 used by the other index fields.
     */
    public static int queuedEffectId = -2;
    public static boolean effectQueueActive = false;
    public static int pausedTrackId = -1;
    public static Player music, gameMusic;
    public static ByteArrayInputStream[] soundStreams;
    public static String[] soundContentTypes;
    public static int[] effectQueue = new int[5];
    public static int effectQueueHead = 0;
    public static int animTick = 0;
    public static int[] sqrtLookup;
    public static Random random = new Random();
    /**
     * Three entries, the same length as the three-element position arrays declared further down.
     */
    public static  final int[] ORIGIN_OFFSET = {0, 0, 73728};
    public static short[] shortTable;
    public static byte[] angleTable;
    /**
     * The pool and actorStates are both sized 44 and indexed together, so resize them as a pair.
     * actorCount is bounded by this length.
     */
    public static Sprite[] actorPool = new Sprite[44];
    public static int[] actorStates = new int[44];
    /**
     * The arrays from here through ballMoved all have four slots, matching the four entries of
     * buttonWidths.
     */
    public static int[] buttonStates = new int[4];
    public static int[] motionStyles = new int[4];
    public static boolean[] flags = new boolean[4];
    public static int[] accelTable2 = new int[4];
    public static int[] ballSpeed = new int[4];
    public static int[] ballMoved = new int[4];
    public static byte[] extraBlob;
    public static int difficulty = 0;
    public static int roundFormat;
    public static int cameraY;
    /**
     * Ten rows of 18 cells. The ten matches cardTotals and cellFlags, which carry one entry per
     * row of this grid.
     */
    public static byte[][] grid = new byte[10][18];
    public static int[] cardTotals = new int[10];
    public static byte[] cellFlags = new byte[10];
    public static int[] playerPos = new int[3];
    public static int[] currentBallPos = new int[3];
    public static int golferOffsetX = 0;
    public static int cameraPitch;
    public static boolean assetsLoaded = false;
    /**
     * Five rows of three. Column 0 rises 0, 10, 15, 20, 25, column 1 is never positive, and column
     * 2 falls 4, 3, 3, 2, 1. A lookup by threshold depends on column 0 staying in ascending order.
     */
    public static final int[][] fieldScoreRanges = {{0, -1, 4}, {10, -1, 3}, {15, -2, 3}, {20, -2, 2}, {25, -2, 1}};
    public static int mapWidth, mapHeight;
    public static int[] loadedTeePos, targetPos;
    public static int replayCount;
    public static int[] hitBoxes = new int[40];
    public static int hitBoxCount;
    public static int[][] courseObjects;
    public static int blockCount;
    public static int[][] animationFrames;
    /**
     * Jagged table: row 1 has only four entries while the other rows have five, so index 4 exists
     * only in rows 0, 2 and 3.
     */
    public static int[][] collisionShapes = {{0, 2, 6, 0, 0}, {1, 3, 0, 40}, {1, 1, 0, 2, 0}, {3, 16, 16, 16, 0}};
    /**
     * One statement creates three separate arrays of length 3, so they do not share storage.
     */
    public static int[] hitTestObjectPos = new int[3], hitTravelDir = new int[3], hitNormalVec = new int[3];
    public static int currentIndex = -1;
    public static boolean waiting;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int mapWidthTiles;
    public static int tileCount;

    public static byte[] frameIds = null;
    public static SpriteFont groundTileSheet = null;
    public static byte[] defaultTiles = null;
    public static short[] cellTiles = null;
    public static byte[] saveData = null;
    public static byte[] cellFlagBits;
    public static SpriteFont overlayTileSheet = null;
    public static short[] overlayMap = null;
    public static byte[] overlayIndexBytes = null;
    public static byte[] bufA = null;
    public static byte[] overlayNormalIds = null;
    public static short[] blockMask = null;
    public static int horizonRowCount;
    public static byte[] horizonTileIds;
    public static byte[] horizonTileFlips;
    public static SpriteFont horizonTileSheet;
    /**
     * Four widths, one per slot of buttonStates.
     */
    public static int[] buttonWidths = {22, 20, 22, 22};
    public static int[] collisionTable;
    /**
     * The arguments are 10 << 16 = 655360 and 1 << 16 = 65536, which are 10 and 1 in 16.16 fixed
     * point. fixedDiv runs during class initialization, so any static field it reads that is
     * declared below this line still holds its default value at that moment.
     */
    public static final int fixedOne = fixedDiv(10 << 16, 1 << 16);
    public static SpriteFont backdrop;
    public static int gameState;
    public static int[] offsetScratchVec = new int[3], scratchVector = new int[3];
    public static int[] dimensions = new int[3];
    public static int[] posB = new int[3];
    public static int[] itemIcons = new int[10];
    public static short[] playerStatsPacked = new short[10];
    public static int[] frameTable = new int[10];
    public static int[] savedBallX = new int[2], savedBallY = new int[2];
    public static byte[] savedStrokeCounts = new byte[2];
    /**
     * Only the outer arrays are allocated here. Each of the two inner rows is null until it is
     * assigned, and the same holds for the seven entries of layerDataA and layerDataB.
     */
    public static int[][] rowCache = new int[2][], colCache = new int[2][];
    public static byte[][] layerDataA = new byte[7][];
    public static byte[][] layerDataB = new byte[7][];
    public static byte fillByte;
    public static String holeBonusText;
    public static int deltaTime;
    /**
     * Fifteen entries.
     */
    public static short[] presetStatTable = {4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484, 13345, 8514};
    /**
     * Twenty-seven entries, so this table and presetStatTable cannot be indexed in step.
     */
    public static short[] iconCodes = {4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 8707, 8497, 8722, 8467, 4402, 8483, 13073, 4896, 13345, 13075, 12609, 13090, 12836, 8771, 12852, 17426, 5169};
    /**
     * Seven pairs, and the second value of every pair is 256.
     */
    public static short[] iconOffsets = {232, 256, 234, 256, 236, 256, 240, 256, 244, 256, 250, 256, 256, 256};
    /**
     * Read as 16.16 fixed point, where 65536 equals 1, the seven entries fall in steps of about
     * 13107 (0.2): 144179 ≈ 2.2, then 2.0, 1.8, 1.6, 1.4, 1.2 and finally exactly 1.0.
     */
    public static int[] scaleStepsA = {144179, 131072, 117964, 104857, 91750, 78643, 65536};
    /**
     * Same seven-entry layout, ending at 0x10000 = 1.0 but falling in steps of about 0x1999 (0.1),
     * starting from 0x19999 ≈ 1.6.
     */
    public static int[] scaleStepsB = {0x19999, 0x18000, 0x16666, 0x14ccc, 0x13333, 0x11999, 0x10000};
    /**
     * Also seven entries ending at 0x10000, falling in steps of about 0x4CCC (0.3), starting from
     * 0x2CCCC ≈ 2.8. Index i lines up across all three scale tables.
     */
    public static int[] bunkerMeterSpeeds = {0x2cccc, 0x28000, 0x23333, 0x1e666, 0x19999, 0x14ccc, 0x10000};
    public static int[] bitMasks;
    public static int powerUpgradeExtra;
    public static int[] statUpgradePrices;
    public static SpriteFont tileShadeSheet;
    public static SpriteFont defaultSprite;
    public static SpriteFont altSprite, groundStripSprite;
    public static SpriteFont terrainCodeSheet;
    public static short[] shortTable2;
    public static byte[] levelHeaderData;
    public static short[] currentTiles;
    public static byte[] levelObjectData;
    public static short[] mapTiles;
    public static byte[] overlayTileChunk;
    public static byte[] levelScriptData;
    public static SpriteFont cursorSprite;
    public static int[] columnCounts;
    public static int[] columnTable;
    public static int[] flagTable;
    public static int[] clubLoftTable;
    public static int[] cellWeights;
    public static int[] cellRatios;
    public static int[] baseValues;
    public static int[] simBallVelocity;
    public static int[] normalVec;
    public static int[] simBallPos;
    public static int[] velocity;
    public static int[] gravityForce;
    public static int[] angularMomentum;
    public static int[] cameraOffset;
    public static int frameCounter, frameDelay, cupDropTick;
    public static boolean crashed;
    public static int airborneFrames, pinContactCount;
    public static int ammoCount;
    public static int[] driftVector;
    public static int comboWindow;
    public static int[][] shotPathPoints;
    public static int flightPlaybackIndex, flightPlaybackStep;
    public static int shotOutcome, bestTime;
    public static int compassAngle;
    public static int viewFollowEndTick, firstBounceTick, fogState, eventCount;
    public static int firstTick, rollStartTick, landingEffectId, windSpeedLevel, windHeadingDeg;
    public static Sprite activeSprite;
    public static int[] keyCodes;
    public static int swingMeterState, swingMeterValue, swingMeterSpeed, swingMeterAccel;
    public static int aimPowerPercent, lockedSwingPower;
    public static int swingAccuracy, progressPercent, remainingPercent;
    public static int cursorX, blinkTimer;
    public static int countdownMode, countdownValue, actionCount, distanceBest, blinkCounter;
    public static boolean resultShown;
    public static byte[] resultData;
    public static boolean newRecord;
    public static int animPhase;
    public static long stageStartTime, stageEndTime;
    public static int attempts;
    public static boolean resultPending, recordSaved, bonusAwarded;
    public static int[] resultValues;
    public static Image backgroundImage;
    public static int holeIntroPinX;
    public static int cursorBaseY;
    public static int moveStage;
    public static int workValue;
    public static int pieceStage, playCpuShot, advanceTurn, animFrame3;
    public static int bestBottom;
    public static int dirtyFlags, bestAngle, holeIntroPinY;
    public static int[] bannerPixels;
    public static int greenGridOriginX, greenGridOriginY;
    public static int[] scoreBuffer;
    public static int mapColumns;
    public static int mapPadRows;
    public static int mapRows;
    public static int mapPadColumns;
    public static int[] mapBuffer;
    public static boolean cameraFlag;
    public static int[] projectedX;
    public static int[] projectedY;
    public static int[] projectedZ;
    public static int[] projectedOrder;
    public static int aimSize;
    public static int ballScreenX, ballScreenY, frameCounter2, labelYOffset, bonusCount;
    public static int goalScreenY, playerScreenX, cacheIndex;
    public static int[] stepTable;
    public static int slopeDotTick, bgOffset, bannerX;
    public static int dragDirY, angleFrom, aimTurnRate, zoomLevel;
    public static int[] drawOrder;
    public static int activeTile, mapScrollSpeed;
    public static int[] viewEyePos;
    public static int[] axisVec;
    public static int[] rotatedPoints;
    public static int[] projectedPoints;
    public static int[] deltaVec;
    public static int[] transformedPoints;
    public static int[] frontPoints;
    public static int[] backPoints;
    public static int[] effectBuffer;
    public static int[] effectTimers;
    public static int[] effectIds;
    public static int[] effectParams;
    public static Image gridImage;
    public static Graphics bufferGraphicsA;
    public static int[] gridColors;
    public static int hintCount, bonusCount3;
    public static SpriteFont hintFont;
    public static Sprite hintSprite;
    public static Sprite markerSprite;
    public static int[] lastPos;
    public static int[] nextPos;
    public static int menuRowCount, courseDoneDialogState;
    public static int lastSlot;
    public static int pickupTimer;
    public static int pickupIndex;
    public static int[] lastPositions;
    public static short[] panelTiles;
    public static int panelIndex;
    public static boolean cleared;
    public static int clearTimer, clearStage;
    public static int[] clearEffects;
    public static Sprite playerSprite;
    public static Sprite goalSprite;
    public static Sprite shadowSprite;
    public static Sprite effectSprite;
    public static int[] spritePositions;
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    public static int[] overlayPixels;
    public static int messageIndex;
    public static boolean isMessageTyped;
    public static boolean hasSelection;
    public static int menuPanelHeight, menuPanelWidth, menuPanelCenterY;
    public static boolean markerVisible;
    public static boolean listScrolled;
    public static byte[][] messageData;
    public static byte[] messageBytes;
    public static byte[] messageFlags;
    public static short[] messageOffsets;
    public static short[] messageLengths;
    public static short[] messageWidths;
    public static byte[] listData;
    public static int listTop;
    public static boolean listActive;
    public static int[][] listBounds;
    public static boolean listChanged;
    public static boolean listLocked;
    public static boolean confirmPending;
    public static boolean confirmAccepted;
    public static int confirmIndex;
    public static int[] confirmOptions;
    public static int flashTicks;
    public static int titleBlock;
    public static int[] helpLines;
    public static int[] helpOffsets;
    public static int helpPage, helpScroll, helpLimit, helpX, helpY, helpCount;
    public static boolean screenDirty;
    public static Image screenImage;
    public static Graphics screenGraphics;
    public static Image panelImage;
    public static Graphics panelGraphics;
    public static Graphics canvasGraphics;
    public static int[] rectW, rectH, rectX, rectY;
    public static int[] rectColor;
    public static int[] rectTargetX;
    public static int[] rectTargetY;
    public static int[] rectSpeed;
    public static int[] rectTimer;
    public static int[] rectState;
    public static int roundHoleIndex, cellTotal;
    public static int rowCount, rowOffset, columnOffset;
    public static SpriteFont boardFont;
    public static SpriteFont boardFontSmall;
    public static int[] choiceIds;
    public static int choiceCount, choiceIndex, choiceX, choiceY;
    public static boolean choiceMade;
    public static int choiceTimer;
    public static int[][] slotBounds;
    public static byte[] cellValues2;
    public static int[][] cellLinks;
    public static int boardX, boardY, cellWidth, cellHeight, boardState;
    public static int[] boardScores;
    public static boolean boardReady;
    public static int roundIndex, roundCount, roundTimer, roundScore, roundBonus, roundTarget;
    public static int playerScore, opponentScore, playerTurn, turnTimer, turnCount;
    public static int moveIndex, moveTarget;
    public static int[] moveHistory;
    public static boolean gameOver, gameWon, gameDraw;
    public static int[][] moveTable;
    public static int hintX, hintY;
    public static boolean hintVisible;
    public static Hashtable resourceCache;
    public static int cacheSize, cacheLimit;
    public static int[] cacheKeys;
    public static int[] cacheSizes;
    public static int loadIndex, loadCount, loadProgress, loadStage, loadTimer, loadTotal, loadStep;
    public static boolean loadComplete;
    public static int textIndex;
    public static short[] textOffsets;
    public static short[] textLengths;
    public static int textX, textY;
    public static String titleText;
    public static String footerText;
    public static int textWidth;
    public static boolean textVisible;
    public static SpriteFont textFont;
    public static int dialogX, dialogY, dialogWidth;
    public static SpriteFont dialogFont;
    public static SpriteFont dialogTitleFont;
    public static int dialogHeight, dialogLines;
    public static int[] dialogOptions;
    public static boolean dialogOpen;
    public static boolean dialogClosing;
    public static int dialogTimer, dialogIndex, dialogScroll, dialogResult, dialogType, dialogOwner;
    public static boolean dialogModal;
    public static int optionIndex;
    public static int[] optionValues;
    public static String[] itemLabels;
    public static int itemLabelIndex;
    public static String noticeTitle;
    public static boolean restartPending;
    public static int creditsScroll;
    public static String noticeText;
    public static int[] messageColors;
    public static int[][] pathTable;
    public static int pathIndex, pathLength, pathStep;
    public static byte[] pathData;
    public static int trackX, trackY, trackAngle, trackSpeed, trackLap;
    public static int[] trackPoints;
    public static int trackPointCount;
    public static int[] trackWidths;
    /**
     * The events of each course, one row each: [0] name string (its help is the next string),
     * [1] course points that open it, [2] points and [3] credits for meeting the goal, [4] bonus
     * target, [5] mode (0 and 3 play holes [6]..[7], 1 and 2 play [9] random holes of them, 4 one
     * hole), [6] first and [7] last hole counted from 1, [8] goal type << 16 | goal value, [9] hole
     * count, [10] opponent golfer. tools/make-data.py writes the matching names.
     */
    public static final int[][][] levelTable = {
        {
            {221, 0, 10, 500, 0, 0, 1, 9, 2 << 16 | 3, 9, 1},
            {223, 0, 10, 500, 0, 0, 10, 18, 2 << 16 | 3, 9, 2},
            {225, 10, 15, 800, 1, 1, 1, 18, 3 << 16, 9, 3},
            {227, 10, 10, 600, 0, 2, 1, 18, 2 << 16 | 2, 3, 4},
            {229, 20, 10, 600, 0, 4, 4, 4, 3, 1, 1},
            {231, 30, 25, 1500, 2, 0, 1, 18, 2 << 16 | 5, 18, 2}
        },
        {
            {233, 0, 10, 500, 0, 0, 1, 9, 2 << 16 | 3, 9, 2},
            {235, 0, 10, 500, 0, 0, 10, 18, 2 << 16 | 3, 9, 3},
            {237, 10, 15, 800, 1, 1, 1, 18, 3 << 16, 9, 4},
            {239, 10, 10, 600, 0, 2, 1, 18, 2 << 16 | 2, 3, 1},
            {241, 20, 10, 600, 0, 4, 4, 4, 3, 1, 2},
            {243, 30, 25, 1500, 2, 0, 1, 18, 2 << 16 | 5, 18, 3}
        }
    };
    public static int bossTarget;
    public static int[] itemCounts;
    public static int[] itemLevels;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static int mainMenuSlideIn, targetState;
    public static boolean itemSelected;
    public static int nextFrom, selectedReturn;
    public static boolean itemUsed;
    public static int helpTextScrollX, helpIndex, scrollY, scrollLimit;
    public static String creditsText;
    public static short[] creditsLines;
    public static int[] creditsOffsets;
    public static int creditsIndex;
    public static int[] creditsWidths;
    public static int menuPage;
    public static boolean menuOpen;
    public static short careerGolferStats;
    public static byte careerGolfer;
    public static int optionPage;
    public static String optionTitle;
    public static int[][] optionBounds;
    public static int[] optionOffsets;
    public static int slideOffset, baseX, endX, endY;
    public static int panelX2;
    public static SpriteFont sliderFont;
    public static Sprite sliderSprite;
    public static int panelY2;
    public static int tickSpacing;
    public static int maxTick;
    public static int tickCount;
    // One colour per 100-yard mark on the hole preview, nearest first.
    public static final int[] colorRamp = {
        0xFFFFFF, 0xFFF0C0, 0xFFE080, 0xFFD040, 0xFFB000, 0xFF9000, 0xFF6000, 0xFF3000
    };
    public static int lastKeyState;
    private static int[] keyHistory;
    public static short[] probabilities;
    public static byte[] inputData;
    public static int inputPos;
    public static long elapsedTicks, totalTicks;


    public static byte[] saveRecordBuffer;

    public static boolean pollFlag;

    public static String messageText;
    public static final int upperIndex = ((GameCanvas) null).pairCount + 1;
    /**
     * upperIndex is static, so the null cast is never dereferenced and no NullPointerException
     * occurs. The value always equals pairCount.
     */
    public static final int lowerIndex = ((GameCanvas) null).upperIndex - 1;
    public static final int lookupThird = abs(-27) / 3;
    public static boolean musicPending;
    public static int effectDelay;
    public static int pendingEffect;
    public static SpriteFont logoSprite;
    public static SpriteFont menuArtSheet;
    public static SpriteFont titleLogoSheet;
    public static SpriteFont chunk2Sprite;
    public static SpriteFont menuIconSheet;
    public static SpriteFont golferPortraitSheet;
    public static SpriteFont eventBadgeSheet;
    public static SpriteFont headerFont;
    public static SpriteFont largeFont;
    public static SpriteFont listFont;
    public static SpriteFont extraFont;

    public static String currentText;
    public static int stateTick = -1;

    // Screen state
    public static int selectedIndex = -1;

    public static int optionValue;
    public static boolean optionEnabled = false;
    public static boolean featureEnabled = false;
    public static int[] keyMasks = {262144, 524288, 2, 8, 2, 8, 524288};
    public static long startTime;
    public static long elapsedTime;
    public static long loadStartTime;
    public static int cornerSprite = -1;
    public static int keyBlockTicks;
    public static int keyFlags;
    public static int keyEvents;
    private static int pressedKeys;
    private static int releasedKeys;
    public static byte[][] chunkData;
    public static byte[] chunkBuffer;
    public static short[] shortData;
    public static int selectedOption = -1;
    public static int gameMode;
    public static int listMode;
    public static int progressValue = 0;
    public static byte modeByte;
    public static int[] valueTable;
    public static int activeIndex = -1;
    public static int posX;
    public static int posY;
    public static int slotValue;
    public static byte[] stateBytes;
    public static int[] spacingTable = {22, 20, 22, 22};
    public static int[] cursorValues = new int[3];
    public static SpriteFont boxCornerSheet;
    public static short[] shortValues;
    public static int gridCount;
    public static int finishCount;
    public static int clubPanelPhase;
    public static int dialogFrame;
    public static int resetCount;
    public static SpriteFont backSprite;
    public static int stackDepth;
    public static int inputValue;
    public static Sprite minimapHintIcon;
    public static int timeoutCounter;
    public static boolean canRestart;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int transitionStep;
    public static int keyInputStep;
    public static int startStep;
    public static byte[] cpuAimSpreadTable;
    public static int dialogState;
    public static SpriteFont statBarSheet;
    public static int dialogMenuId;
    public static int redrawState;
    public static SpriteFont backgroundSprite;
    public static SpriteFont secondBackgroundSprite;
    public static int loadPhase;
    public static boolean effectsSuspended;
    public static byte languageIndex;
    public static String languageName;

    public final void paint(Graphics g) {
        // While wider than tall, game logic does not run, and only the warning is drawn, at most
        // once per 100 ms.
        if (getWidth() > getHeight()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            pauseMusic();
            drawPortraitWarning(g);
            wasLandscape = true;
            return;
        }

        // Set by the wider-than-tall branch, so the first normal frame afterwards repeats the
        // hide/show cycle.
        if (wasLandscape) {
            wasLandscape = false;
            hideNotify();
            showNotify();
            selectedItem2 = 10;
        }

        // Plays at most one queued entry per frame while music is not ready. The queue ends after
        // five entries or when animTick runs out, whichever comes first.
        if (effectQueueActive && !isSoundEffectPlaying()) {
            if (effectQueueHead < 5 && animTick > 0) {
                queueSoundEffect(effectQueue[effectQueueHead]);
            }
            effectQueueHead++;
            animTick--;
            if (animTick <= 0 || effectQueueHead >= 5) {
                effectQueueHead = 0;
                animTick = 0;
                effectQueueActive = false;
            }
        }

        updateKeyState();
        // Game logic runs inside paint, so it advances once per repaint and stops if repaints
        // stop.
        update();

        try {
            switch (selectedIndex) {
                case 0:
                    // Logo reveal while the first resources load
                    setClipRect(g, 0, 0, 240, 320);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);

                    if (stateTick > 3) {
                        int revealStart = 0;
                        int revealY = 0;
                        int revealWidth;

                        if (stateTick > 24) {
                            revealWidth = 240;
                        } else {
                            int logoWidth = logoSprite.getFrameBoundsWidth(0);
                            revealStart = 120 - logoWidth / 2;
                            // The clip grows from 0 to the logo width over ticks 4..23. A 100 px
                            // logo at tick 13 shows 50 px. From tick 25 on, the whole screen width
                            // is unclipped.
                            revealWidth = logoWidth * (stateTick - 3) / 20;
                        }

                        setClipRect(g, revealStart, revealY, revealWidth, 320);
                        logoSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
                    }
                    break;

                case 1:
                    // Loading screen
                    if (backgroundSprite != null) {
                        if (redrawState != 0) {
                            setClipRect(g, 0, 0, 240, 320);
                            backgroundSprite.drawFrame(g, 3, 120, 160, 0, 0, 0);
                            redrawState = 0;
                        }

                        g.setColor(8264);
                        g.fillRect(0, 308, 240, 12);

                        String loadingText = new StringBuffer()
                                .append(getString(81))
                                .append("...")
                                .toString();

                        // The full string with three dots is measured, so the centred x stays
                        // fixed while the dots appear.
                        textFont.measureText(loadingText);
                        // Show 0 to 3 trailing dots depending on the tick
                        String displayText = loadingText.substring(0, loadingText.length() - 3 + (stateTick & 3));
                        textFont.setPaletteIndex(0);
                        // Subtraction binds tighter than the shift, so this is (240 - width) / 2.
                        // A width of 100 gives x = 70.
                        textFont.drawText(g, displayText, 240 - SpriteFont.maxLineWidth >> 1, 314, 6);
                    }
                    break;

                case 3:
                    drawProgress(g);
                    break;

                case 4:
                    drawScene(g);
                    break;

                case 11:
                    paintMenu(g);
                    paintDialog(g);
                    break;

                case 12:
                    paintSplash(g);
                    break;

                case 13:
                case 14:
                    paintHelp(g);
                    break;

                case 15:
                    paintTitle(g);
                    break;

                case 16:
                    paintMessage(g);
                    drawMessages(g);
                    redrawState = 4;
                    break;
            }
        } catch (Exception e) {
        }

        // Runs even if drawing threw, because drawing exceptions are swallowed above.
        if (effectStartPending) {
            playQueuedEffect();
        }
    }

    private static void update() {
        try {
            frameCounter++;
            frameCountSnapshot = frameCounter;
            stateTick++;

            if (!effectsSuspended) {
                // On screen 3 the pending effect is discarded rather than played.
                if (selectedIndex == 3) {
                    musicPending = false;
                }

                // Post-decrement: the pending effect fires on the frame effectDelay goes from 1 to
                // 0. While the count runs, redrawState = -1 forces a full redraw every frame.
                if (effectDelay-- > 0) {
                    redrawState = -1;

                    if (effectDelay == 0 && musicPending && hasSave) {
                        musicPending = false;
                        playMusicTrack(pendingEffect);
                        pendingEffect = -1;
                    }
                }
            }

            if (restartPending) {
                playMusicTrack(22);
                restartPending = false;
            }

            switch (selectedIndex) {
                case 0:
                    loadStage(stateTick);
                    return;
                case 1:
                    if (stateTick >= 1) {
                        loadLevel(stateTick);
                    }
                    return;
                case 3:
                    processState(stateTick);
                    return;
                case 4:
                    if ((keysPressed & 65536) != 0 && isActiveMode()) {
                        resetState();
                        return;
                    }
                    tick();
                    return;
                case 5:
                    canRestart = true;
                    if (isActive(playerOnTurn)) {
                        setScreen(-1);
                        dismissPanel();
                    } else {
                        dismissPanel();
                        finish();
                        switchGameState(0);
                        beginFlight();
                    }
                    setMode(4);
                    // Ignores key presses for the next 3 key-block ticks after leaving screen 5.
                    resetCounters(3);
                    return;
                case 11:
                    updateMenu();
                    animateDialog();
                    dialogMenuId = menuId;
                    if (dialogState == 2) {
                        if (isKeyPressed(-13631489)) {
                            if (dialogMenuId != 13) {
                                dismissPanel();
                            }
                        }
                    }
                    return;
                case 12:
                    checkTimeout();
                    return;
                case 13:
                case 14:
                    startFromKeyInput();
                    return;
                case 15:
                    updateTransition();
                    return;
                case 16:
                    beginGameIfPurchased();
                    return;
            }
        } catch (Exception e) {
        }
    }

    private void drawPortraitWarning(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        String line2 = null;
        String line3 = null;
        String line4 = null;
        String line5 = null;
        String line6 = null;
        String line7 = null;

        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(16777215);

        line2 = "This game is ";
        line3 = "not supported in  ";
        line4 = "landscape mode. ";
        line5 = "Please switch ";
        line6 = "your device back to  ";
        line7 = "portrait mode. ";

        g.drawString(line2, w / 2, h / 2 - 40, 17);
        g.drawString(line3, w / 2, h / 2 - 20, 17);
        g.drawString(line7, w / 2, h / 2, 17);
        g.drawString(line5, w / 2, h / 2 + 20, 17);
        g.drawString(line6, w / 2, h / 2 + 40, 17);
        g.drawString(line4, w / 2, h / 2 + 60, 17);
    }

    // Little-endian 16-bit values
private static int[] readUnsignedShorts(byte[] data, int count) {
        int i;
        int[] result = new int[count];

        // data needs at least 2 * count bytes. Bytes 52, 18 read as 52 + 18 * 256 = 4660.
        for (i = 0; i < count; i++) {
            result[i] = (data[i << 1] & 255) + ((data[(i << 1) + 1] & 255) << 8);
        }

        return result;
    }

    // Little-endian 32-bit values
private static int[] readInts(byte[] data) {
        int i;
        // Trailing 1 to 3 bytes are ignored. A high byte of 128 or more gives a negative int.
        int[] result = new int[data.length >> 2];

        for (i = 0; i < result.length; i++) {
            result[i] = (data[i << 2] & 255)
                    + ((data[(i << 2) + 1] & 255) << 8)
                    + ((data[(i << 2) + 2] & 255) << 16)
                    + ((data[(i << 2) + 3] & 255) << 24);
        }

        return result;
    }

    private static short[] readShorts(byte[] data) {
        int j = 0;
        short[] result = new short[data.length >> 1];

        for (int i = 0; i < result.length; i++) {
            // Java evaluates operands left to right, so the first j++ reads the low byte. An odd
            // trailing byte is ignored.
            result[i] = (short) ((data[j++] & 255) + ((data[j++] & 255) << 8));
        }

        return result;
    }

    /**
     * Low byte first, matching readShort. Returns the offset just past the written bytes.
     */
private static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 255);
        buffer[offset++] = (byte) ((value >>> 8) & 255);
        return offset;
    }

    private static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 255);
        buffer[offset++] = (byte) ((value >>> 8) & 255);
        buffer[offset++] = (byte) ((value >>> 16) & 255);
        buffer[offset++] = (byte) ((value >>> 24) & 255);
        return offset;
    }

    private static short readShort(byte[] buffer, int offset) {
        // The first post-increment makes the second read fetch offset + 1.
        return (short) ((buffer[offset++] & 255) | (buffer[offset] & 255) << 8);
    }

    private static int readInt(byte[] buffer, int offset) {
        // Shifts bind tighter than |, so each byte is placed before combining.
        return (buffer[offset++] & 255)
                | (buffer[offset++] & 255) << 8
                | (buffer[offset++] & 255) << 16
                | (buffer[offset] & 255) << 24;
    }

    // Blends color1 over color2 using color1's alpha byte
private static int alphaBlendOver(int color1, int color2) {
        int a1 = (color1 >> 24) & 255;
        int r1 = color1 & 16711680;
        int g1 = color1 & 65280;
        int b1 = color1 & 255;

        // Weights sum to 256, not 255, so the division is a plain shift. Alpha 0 yields color2
        // unchanged, and alpha 255 still leaves 1/256 of color2.
        int a2 = 256 - a1;

        // Each channel is weighted in place by multiplying the masked value by its alpha share, so
        // the product lands one byte higher. The mask keeps that byte, and the final shift by 8
        // moves all three channels back. For example, red 255 at alpha 128 over red 0 gives 255 *
        // 128 / 256 = 127.
        int r = (color2 & 16711680) * a2 + r1 * a1 & ~16777215;
        int g = (color2 & 65280) * a2 + g1 * a1 & 16711680;
        int b = (color2 & 255) * a2 + b1 * a1 & 65280;

        return (r | g | b) >> 8;
    }

    private static void loadStage(int stage) {
        // Loading is spread one step per frame so paint keeps animating the logo. Ticks 4..23 fall
        // to the default case and only reveal the logo. Only stages 27 and 29 reach System.gc(),
        // because every other case returns.
        switch (stage) {
            case 0:
                loadResources("/d1");
                return;
            case 1:
                loadStartTime = System.currentTimeMillis();
                logoSprite = new SpriteFont();
                logoSprite.loadData(getChunk(0), 0);
                logoSprite.buildPaletteImages(0, 0, -1, -1);
                logoSprite.releaseData();
                return;
            case 2:
                boxCornerSheet = new SpriteFont();
                boxCornerSheet.loadData(getChunk(1), 0);
                boxCornerSheet.buildPaletteImages(0, 0, -1, -1);
                boxCornerSheet.releaseData();
                borderSprite = framedBoxSheet = boxCornerSheet;
                return;
            case 3:
                return;
            case 24:
                menuArtSheet = new SpriteFont();
                menuArtSheet.loadData(getChunk(3), 0);
                titleLogoSheet = new SpriteFont();
                titleLogoSheet.loadData(getChunk(4), 0);
                return;
            case 25:
                chunk2Sprite = new SpriteFont();
                chunk2Sprite.loadData(getChunk(2), 0);
                chunk2Sprite.prepareFrameImages(1);
                chunk2Sprite.prepareFrameImages(0);
                menuIconSheet = new SpriteFont();
                menuIconSheet.loadData(getChunk(13), 0);
                golferPortraitSheet = new SpriteFont();
                golferPortraitSheet.loadData(getChunk(14), 0);
                eventBadgeSheet = new SpriteFont();
                eventBadgeSheet.loadData(getChunk(15), 0);
                backgroundSprite = new SpriteFont();
                backgroundSprite.loadData(getChunk(11), 0);
                backgroundSprite.buildPaletteImages(0, 0, -1, -1);
                secondBackgroundSprite = new SpriteFont();
                secondBackgroundSprite.loadData(getChunk(12), 0);
                secondBackgroundSprite.buildPaletteImages(0, 0, -1, -1);
                groundStripSprite = secondBackgroundSprite;
                statBarSheet = new SpriteFont();
                statBarSheet.loadData(getChunk(16), 0);
                menuIconSheet.buildPaletteImages(0, 0, -1, -1);
                menuIconSheet.releaseData();
                golferPortraitSheet.buildPaletteImages(0, 0, -1, -1);
                golferPortraitSheet.releaseData();
                eventBadgeSheet.buildPaletteImages(0, 0, -1, -1);
                eventBadgeSheet.releaseData();
                menuArt = menuArtSheet;
                titleLogo = titleLogoSheet;
                splashArtSprite = chunk2Sprite;
                selectSprite = menuIconSheet;
                golferPortraits = golferPortraitSheet;
                eventBadges = eventBadgeSheet;
                barSprite = statBarSheet;
                return;
            case 26:
                textFont = new SpriteFont();
                textFont.loadData(getChunk(5), 0);
                textFont.cacheImagesOnDraw = true;
                textFont.adjustSpacing(1);

                headerFont = new SpriteFont();
                headerFont.loadData(getChunk(6), 0);
                headerFont.cacheImagesOnDraw = true;
                headerFont.adjustSpacing(0);

                largeFont = new SpriteFont();
                largeFont.loadData(getChunk(7), 0);
                largeFont.cacheImagesOnDraw = true;
                largeFont.adjustSpacing(0);

                listFont = new SpriteFont();
                listFont.loadData(getChunk(8), 0);
                listFont.cacheImagesOnDraw = true;
                listFont.adjustSpacing(0);

                extraFont = new SpriteFont();
                extraFont.loadData(getChunk(9), 0);
                extraFont.cacheImagesOnDraw = true;
                extraFont.adjustSpacing(0);
                fontSprite = textFont;
                titleFont = headerFont;
                activeScreen = largeFont;
                menuSprite = listFont;
                countLabel = iconSprite = font = extraFont;
                labelFont = textFont;
                messageFont = hudFont = largeFont;
                smallFont = listFont;
                return;
            case 27:
                SpriteFont.charMap = getChunk(10);
                collisionTable = readInts(getChunk(24));
                columnCounts = readInts(getChunk(21));
                columnTable = readInts(getChunk(23));
                flagTable = readInts(getChunk(22));
                cellWeights = readInts(getChunk(25));
                cellRatios = readInts(getChunk(26));
                clubLoftTable = readInts(getChunk(27));
                clubLoft = clubLoftTable;
                byte[] chunk28 = getChunk(28);
                sqrtLookup = new int[chunk28.length];
                // Stores the bytes as unsigned: -1 becomes 255.
                for (int k = sqrtLookup.length - 1; k >= 0; k--) {
                    sqrtLookup[k] = chunk28[k] & 255;
                }
                cpuAimSpreadTable = getChunk(29);
                extraBlob = getChunk(30);
                baseValues = readInts(getChunk(31));
                minimapPalette = readInts(getChunk(32));
                shortTable = readShorts(getChunk(17));
                angleTable = getChunk(20);
                // Every table above must be copied out of its chunk before the pack is released.
                releaseResources();
                break;
            case 28:
                // Chunk 0 and 1 here refer to the newly loaded "/sp" pack, not "/d1".
                loadResources("/sp");
                loadStringTable(getChunk(0), getChunk(1));
                return;
            case 29:
                // Keep the logo on screen for at least five seconds
                if (System.currentTimeMillis() - loadStartTime < 5000) {
                    stateTick--;
                    return;
                }
                headerFont.lineGap = 4;
                largeFont.lineGap = 6;
                textFont.lineGap = 4;
                textFont.lineGap = 4;
                listFont.lineGap = 4;
                textFont.lineGap = 4;
                extraFont.lineGap = 4;
                setMode(1);
                logoSprite = null;
                // Depends on the string table loaded at stage 28.
                languageName = getString(19 + languageIndex);
                break;
            default:
                return;
        }
        System.gc();
    }

    private static void loadLevel(int stage) {
        switch (stage) {
            case 1:
                return;
            case 2:
                loadSounds();
                // 31 slots cover indices 0..30, the highest index the tick mapping below can
                // produce.
                sprites = new SpriteFont[31];
                sprites2 = sprites;
                return;
            case 3:
                loadResources("/s1");
                return;
            case 15:
                loadResources("/s2");
                return;
            case 21:
                loadResources("/s3");
                return;
            case 24:
                loadResources("/s4");
                return;
            case 38:
                // Runs only after tick 37, so sprites 5, 16, 18, 19 and 25 must already be
                // unpacked. sprites[2] is never filled because loadSprite skips index 2.
                releaseResources();
                backdrop = sprites[16];
                backSprite = sprites[18];
                headingMarker = new Sprite();
                headingMarker.setSequence(sprites[19], 4);
                golfer = new Sprite();
                golfer.setSequence(sprites[5], 0);
                greenBall = new Sprite();
                greenBall.setSequence(sprites[25], 0);
                minimapHintIcon = new Sprite();
                minimapHintIcon.setSequence(sprites[19], 15);
                activeSprite = new Sprite();
                activeSprite.setSequence(sprites[19], 7);
                initSlots();
                clearMenuStack();
                syncRecordStore(false);
                careerGolferName = getString(19 + careerGolfer);
                System.gc();
                return;
            case 39:
                changeScreen(8, false);
                loadPhase = 1;
                break;
            default:
                // Each resource pack is followed by the ticks that unpack its sprites
                if (stage > 3 && stage < 15) {
                    int idx = stage - 3 - 1;
                    loadSprite(0 + idx, idx);
                    return;
                }
                if (stage > 15 && stage < 21) {
                    int idx = stage - 15 - 1;
                    loadSprite(11 + idx, idx);
                    return;
                }
                if (stage > 21 && stage < 24) {
                    int idx = stage - 21 - 1;
                    loadSprite(16 + idx, idx);
                    return;
                }
                if (stage > 24 && stage <= 37) {
                    int idx = stage - 24 - 1;
                    loadSprite(18 + idx, idx);
                    return;
                }
                break;
        }
    }

    private static void loadSprite(int index, int chunkId) {
        try {
            byte[] chunk;
            // Index 2 is always skipped and stays null.
            if (index == 2) {
                return;
            }
            chunk = getChunk(chunkId);
            // A missing chunk leaves the slot null without failing the tick.
            if (chunk == null) {
                return;
            }
            sprites[index] = new SpriteFont();
            sprites[index].loadData(chunk, 0);
            // Frees the pack's copy once the sprite holds the data.
            releaseChunk(chunkId);
            System.gc();

            if (index == 16) {
                sprites[index].cacheImagesOnDraw = true;
            }

            // Ordinary sprites get every palette built. Only indices 1 and 19 keep their raw data
            // afterwards, and sprite 16 gets neither palettes nor release.
            if (index != 16 && index != 18 && index != 0) {
                for (int i = 0; i < sprites[index].paletteCount; i++) {
                    sprites[index].buildPaletteImages(i, 0, -1, -1);
                }

                if (index != 0 && index != 18 && index != 1 && index != 19) {
                    sprites[index].releaseData();
                }
            } else if (index == 18) {
                sprites[index].buildPaletteImages(0, 0, 31, -1);
                sprites[index].enableAlphaOverride();
                sprites[index].setAlpha(153);
                sprites[index].buildPaletteImages(0, 32, -1, -1);
                sprites[index].disableAlphaOverride();
                sprites[index].releaseData();
            } else if (index == 0) {
                int i = 0;
                sprites[index].buildPaletteImages(0, 0, 6, -1);
                sprites[index].enableAlphaOverride();
                sprites[index].setAlpha(102);
                sprites[index].buildPaletteImages(0, 7, -1, -1);
                sprites[index].disableAlphaOverride();
                sprites[index].buildPaletteImages(1, 0, 6, -1);
                sprites[index].releaseData();
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    private static void drawSelectMenu(Graphics g) {
        listMode = eventRoundFormat;
        if (listMode == 2 || listMode == 1) {
            int count = roundHoleCount;
            // Two extra rows hold the header and padding. Four entries give 120 px, starting at y
            // = (320 - 120) / 2 + 7 = 107.
            int menuHeight = 20 * (count + 2);
            int startY = (320 - menuHeight) / 2 + 7;
            drawBorderedBox(g, 1, startY, 238, menuHeight);

            int y = startY - 2 - 4;
            y += 20;
            textFont.setPaletteIndex(0);
            textFont.drawText(g, getString(18), 13, y, 3);
            textFont.drawText(g, getString(17), 83, y, 3);
            textFont.drawText(g, getString(16), 172, y, 3);
            textFont.drawText(g, getString(162), 221, y, 3);

            y += 2;
            g.setColor(13421772);
            g.fillRect(1, y + 10, 238, 1);

            g.fillRect(25, startY, 1, menuHeight);
            g.fillRect(141, startY, 1, menuHeight);
            g.fillRect(203, startY, 1, menuHeight);
            y += 6;

            for (int i = 0; i < count; i++) {
                y += 20;
                int val1 = roundKind == 0 ? choiceIds[i] : courseIndex;
                int val2 = entryValue(i);

                // Highlight the selected row
                if (i == roundHoleIndex) {
                    listFont.setPaletteIndex(1);
                } else {
                    listFont.setPaletteIndex(2);
                }

                listFont.drawText(g, "" + (i + 1), 13, y, 3);
                // val1 must be 0 or 1, because binaryValues has only two entries.
                listFont.drawText(g, getString(35 + binaryValues[val1]), 83, y, 3);
                listFont.drawText(g, "" + (val2 + 1), 172, y, 3);
                listFont.drawText(g, "" + readFrameByte(val1, val2), 221, y, 3);
            }
        } else {
            drawBorderedBox(g, 5, 100, 230, 120);
            textFont.setPaletteIndex(7);
            textFont.drawText(g, getString(83), 120, 110, 17);

            // The hint is picked once on entry, so it does not change each frame.
            if (stateTick == 0) {
                cornerSprite = randomInRange(84, 94);
            }

            String text = getString(cornerSprite);
            short[] lines = textFont.layoutText(text, 220);
            textFont.setPaletteIndex(0);
            textFont.drawLayout(g, text, lines, 120, 167, 0, -1, 3);
        }
    }

    private static void drawProgress(Graphics g) {
        if (stateTick < 0) {
            return;
        }

        // The background and menu are drawn only when flagged or on the first tick. Frames in
        // between draw the bar and dots over the previous image.
        if (redrawState != 0 || stateTick == 0) {
            backgroundSprite.drawFrame(offscreenGraphics, 3, 120, 160, 0, 0, 0);
            g.drawImage(offscreenImage, 0, 0, 0);
            backgroundSprite.enableAlphaOverride();
            backgroundSprite.setAlpha(179);
            backgroundSprite.drawFrame(g, 4, 120, 38, 0, 0, 0);
            backgroundSprite.disableAlphaOverride();

            String text = "";
            int idx;

            if (roundKind == 5) {
                idx = levelTable[courseIndex][currentEvent][0];
                text = getString(idx);
            } else if (roundKind == 0) {
                idx = 10;
                text = getString(idx);
            } else if (roundKind == 1) {
                idx = 12;
                text = getString(idx);
            }

            headerFont.setPaletteIndex(0);
            headerFont.drawText(g, text, 120, 38, 3);
            drawSelectMenu(g);
            redrawState = 0;
        }

        if (stateTick >= 22) {
            // Blinking prompt once loading is done
            if ((frameCounter % 20) > 10) {
                String text = getString(82);
                textFont.setPaletteIndex(0);
                textFont.drawText(g, text, 120, 296, 33);
            }
            redrawState = -1;
            return;
        }

        sprites[29].drawFrame(g, 0, 120, 300, 0, 0, 0);

        // Progress bar filled by clipping the second frame
        int width = sprites[29].getFrameBoundsWidth(1);
        int left = 120 - width / 2;
        // Multiply before dividing to keep integer precision. A 200 px bar at tick 7 shows 200 * 7
        // / 21 = 66 px, and it is full at tick 21.
        width *= stateTick;
        width /= 21;
        left += 0;
        int height = sprites[29].getFrameBoundsHeight(0);
        setClipRect(g, left, (100 + 200), width, height);
        sprites[29].drawFrame(g, 1, 120, (100 + 200), 0, 0, 0);
        setClipRect(g, 0, 0, 240, 320);

        String text = new StringBuffer()
                .append(getString(81))
                .append("...")
                .toString();

        textFont.measureText(text);
        String displayText = text.substring(0, text.length() - 3 + (stateTick & 3));
        textFont.setPaletteIndex(0);
        textFont.drawText(g, displayText, 240 - SpriteFont.maxLineWidth >> 1, 296, 36);
    }

    private static void resetCounters(int mode) {
        // Also clears presses already collected, so input from before the switch cannot leak into
        // the new screen.
        keyBlockTicks = mode;
        keyState = 0;
        keysPressed = 0;
        latchedKeyMask = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        if (keyBlockTicks > 0) {
            return;
        }
        // Presses are ORed into a mask so several presses between frames are not lost. While
        // keyBlockTicks is positive, presses are dropped.
        pressedKeys |= getKeyMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases are never blocked, so a key held across a block is still seen as released.
        releasedKeys |= getKeyMask(keyCode);
    }
    public static Sprite firstSprite;
    public static Sprite secondSprite;
    public static Sprite thirdSprite;
    public static Sprite fourthSprite;
    public static Sprite fifthSprite;
    public static Sprite sixthSprite;
    public static int   cursorIndex = -1;
    public static int   pageIndex;
    public static int   itemIndex;
    public static int   requestedState = -1;
    public static byte[]                  rawData;

    // Maps a key code to its bit in the key state masks.
private static int getKeyMask(int keyCode) {
        switch (keyCode) {
            case -35:
                return 8388608;
            case -20:
                return 1048576;
            case -8:
                return 4194304;
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 0:
                return 2097152;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void updateKeyState() {
        if (keyBlockTicks > 0) keyBlockTicks--;
        keyState &= ~releasedKeys;
        keyState |= pressedKeys;
        releasedKeys &= pressedKeys;
        pressedKeys = 0;
        keysPressed = keyState & ~latchedKeyMask;
        latchedKeyMask = keyState;
    }

    private static boolean isKeyPressed(int key) {
        return (keysPressed & key) != 0;
    }

    private static boolean isKeyDown(int key) {
        return (latchedKeyMask & key) != 0;
    }

    private static boolean loadResources(String resPath) {
        releaseResources();
        try {
            System.gc();
            InputStream inputStream = "a".getClass().getResourceAsStream(resPath);
            int size = ((inputStream.read() & 255) << 24)
                + ((inputStream.read() & 255) << 16)
                + ((inputStream.read() & 255) << 8)
                + (inputStream.read() & 255);
            byte[] compressed = new byte[size];
            int total = 0;
            while (total < size) {
                total += inputStream.read(compressed, total, size - total);
            }
            inputStream.close();
            System.gc();

            InputStream stream = new ByteArrayInputStream(decompressLzma(compressed));
            cameraMode = stream.read() & 255;
            cameraMode += (stream.read() & 255) << 8;
            resourceOffsets = new int[cameraMode];
            int i = 0;
            while (i < cameraMode) {
                resourceOffsets[i] = stream.read() & 255;
                resourceOffsets[i] += (stream.read() & 255) << 8;
                resourceOffsets[i] += (stream.read() & 255) << 16;
                resourceOffsets[i] += (stream.read() & 255) << 24;
                i++;
            }
            levelData = new byte[cameraMode][];
            int i2 = 0;
            while (i2 < cameraMode - 1) {
                int chunkSize = resourceOffsets[i2 + 1] - resourceOffsets[i2];
                if (chunkSize > 0) {
                    levelData[i2] = new byte[chunkSize];
                    stream.read(levelData[i2]);
                }
                i2++;
            }
            stream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void releaseResources() {
        resourceOffsets = null;
        levelData        = null;
        cameraMode          = 0;
        System.gc();
    }

    private static void releaseChunk(int index) {
        if (index < 0 || index >= cameraMode - 1 || levelData == null) {
            return;
        }
        levelData[index] = null;
    }

    private static byte[] getChunk(int index) {
        return levelData[index];
    }

    private static void loadStringTable(byte[] data, byte[] widths2) {
        packedBytes = data;
        int count = (widths2[0] & 255) | ((widths2[1] & 255) << 8);
        int start = 0;
        charWidths = new short[count];
        for (int i = 0; i < count; i++) {
            charWidths[i] = (short) ((widths2[i * 2 + 2] & 255) + ((widths2[i * 2 + 3] & 255) << 8));
        }
        stringTable = new String[count];
        int i2 = 0;
        while (i2 < count) {
            stringTable[i2] = decodeString(i2);
            i2++;
        }
        packedBytes = null;
        charWidths = null;
    }

    private static String getString(int id) {
        if (stringTable[id].length() == 0) {
            return "";
        }
        return stringTable[id];
    }

    private static String decodeString(int id) {
        int start;
        if (id == 0) {
            start = 0;
        } else {
            start = charWidths[id - 1] & 65535;
        }
        int len = ((charWidths[id] & 65535) - start) - 1;
        if (len == 0) {
            return "";
        }
        try {
            // Prefix the bytes with their length so readUTF can decode them
            byte[] chunk = new byte[len + 2];
            System.arraycopy(packedBytes, start, chunk, 2, len);
            chunk[0] = (byte) ((len >> 8) & 255);
            chunk[1] = (byte) (len & 255);
            DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(chunk));
            return dis2.readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    private static String formatChar(int code) {
        return new StringBuffer().append("\u0001").append((char) code).toString();
    }

    private static void loadSounds() {
        try {
            loadResources("/snd");
            int i = 0;
            soundStreams = new ByteArrayInputStream[27];
            soundContentTypes  = new String[27];
            while (i < 27) {
                byte[] chunk = getChunk(i);
                if (chunk != null) {
                    soundStreams[i] = new ByteArrayInputStream(chunk);
                    soundContentTypes[i] = detectMimeType(chunk);
                }
                i++;
            }
            releaseResources();
        } catch (Exception e) {
            return;
        }
    }

    private static void queueSoundEffect(int index) {
        if (!soundSwitchOn || index < 0) {
            return;
        }
        queuedEffectId = index;
        effectStartPending  = true;
    }

    private static void playMusicTrack(int index) {
        if (!soundSwitchOn || index < 0) {
            return;
        }
        if (soundStreams[index] == null) {
            return;
        }
        if (gameMusic != null && gameMusic.getState() == 400) {
            return;
        }
        try {
            stopMusicTrack();
            soundStreams[index].reset();
            gameMusic = Manager.createPlayer(soundStreams[index], soundContentTypes[index]);
            gameMusic.prefetch();
            gameMusic.start();
            playingSoundId = index;
        } catch (Exception e) {
            return;
        }
    }

    private static void playQueuedEffect() {
        if (!soundSwitchOn || queuedEffectId < 0) {
            return;
        }
        if (soundStreams[queuedEffectId] == null) {
            return;
        }
        if (music != null && music.getState() == 400) {
            return;
        }
        try {
            effectStartPending = false;
            stopSoundEffect();
            soundStreams[queuedEffectId].reset();
            music = Manager.createPlayer(soundStreams[queuedEffectId], soundContentTypes[queuedEffectId]);
            music.prefetch();
            music.start();
        } catch (Exception e) {
            effectStartPending = true;
        }
    }

    private static int stopMusicTrack() {
        try {
            if (gameMusic == null) return -1;
            gameMusic.stop();
            gameMusic.deallocate();
            gameMusic.close();
            gameMusic   = null;
            playingSoundId = -1;
        } catch (Exception e) {}
        return -1;
    }

    private static void stopEffectSound() {
        stopMusicTrack();
    }

    private static int stopSoundEffect() {
        try {
            if (music == null) return -1;
            music.stop();
            music.deallocate();
            music.close();
            music = null;
        } catch (Exception e) {}
        return -1;
    }

    private static void pauseMusic() {
        if (playingSoundId < 0 || gameMusic == null || gameMusic.getState() != 400) {
            return;
        }
        pausedTrackId = playingSoundId;
        stopMusicTrack();
        stopSoundEffect();
    }

    private static void resumeMusic() {
        if (pausedTrackId < 0) return;
        playMusicTrack(pausedTrackId);
        pausedTrackId = -1;
    }

    private static void enqueueEffect(int index) {
        if (!soundSwitchOn || index < 0) {
            return;
        }
        if (effectQueueHead + animTick < 5) {
            animTick++;
            effectQueue[(effectQueueHead + animTick) - 1] = index;
        }
        effectQueueActive = true;
    }

    private static void clearEffectQueue() {
        effectQueueActive = false;
        effectQueueHead       = 0;
        animTick      = 0;
    }

    private static boolean isSoundEffectPlaying() {
        if (music == null) return false;
        try {
            return music.getState() == 400;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isMusicTrackPlaying() {
        if (gameMusic == null) return false;
        try {
            return gameMusic.getState() == 400;
        } catch (Exception e) {
            return false;
        }
    }

    private static String detectMimeType(byte[] b) {
        if (b[0] == 82 && b[1] == 73 && b[2] == 70 && b[3] == 70) {
            return "audio/x-wav";
        }
        if (b[0] == 35 && b[1] == 33 && b[2] == 65 && b[3] == 77 && b[4] == 82) {
            return "audio/amr";
        }
        return "audio/midi";
    }

    private static int abs(int v) {
        return TrigMath.abs(v);
    }

    private static int min(int a, int b) {
        return TrigMath.min(a, b);
    }

    private static int max(int a, int b) {
        return TrigMath.max(a, b);
    }

    private static int signum(int x) {
        if (x == 0) {
            return 0;
        }
        if (x < 0) {
            return -1;
        }
        return 1;
    }

    private static long sqrt(long n) {
        if (n == 0) {
            return 0L;
        }
        long shifted = n >> 2;
        long base;
        if (shifted >= 4294967296L) {
            base = 2 * sqrt(shifted);
        } else {
            base = 2 * approxSqrt(shifted);
        }
        long result = base + 1;
        if (n < result * result) {
            result--;
        }
        return result;
    }

    private static long approxSqrt(long n) {
        boolean overflow = false;
        if (n >= 2147483647L) {
            n = n >> 16;
            overflow = true;
        }
        int val = (int) n;
        if (n < 0) {
            val = -val;
        }
        int result;
        if (val >= 65536) {
            if (val >= 16777216) {
                if (val >= 268435456) {
                    if (val >= 1073741824) {
                        result = sqrtLookup[val >> 24] << 8;
                    } else {
                        result = sqrtLookup[val >> 22] << 7;
                    }
                } else if (val >= 67108864) {
                    result = sqrtLookup[val >> 20] << 6;
                } else {
                    result = sqrtLookup[val >> 18] << 5;
                }
            } else if (val >= 1048576) {
                if (val >= 4194304) {
                    result = sqrtLookup[val >> 16] << 4;
                } else {
                    result = sqrtLookup[val >> 14] << 3;
                }
            } else if (val >= 262144) {
                result = sqrtLookup[val >> 12] << 2;
            } else {
                result = sqrtLookup[val >> 10] << 1;
            }
            result = (result + 1 + (val / result)) / 2;
        } else if (val >= 256) {
            if (val >= 4096) {
                if (val >= 16384) {
                    result = sqrtLookup[val >> 8] >> 0;
                } else {
                    result = sqrtLookup[val >> 6] >> 1;
                }
            } else if (val >= 1024) {
                result = sqrtLookup[val >> 4] >> 2;
            } else {
                result = sqrtLookup[val >> 2] >> 3;
            }
            result += 1;
        } else {
            int tiny = sqrtLookup[val] >> 4;
            if (overflow) tiny <<= 8;
            return tiny;
        }
        if (result * result > val) {
            result--;
        }
        if (overflow) result <<= 8;
        return result;
    }

    // 16.16 fixed-point multiply
private static int fixedMul(int x, int y) {
        return (int) (((long) x * y) >> 16);
    }

    private static long fixedMulLong(long x, long y) {
        return (x * y) >> 16;
    }

    // 16.16 fixed-point y / x, treating a zero divisor as 1
private static int fixedDiv(int x, int y) {
        int denom = x == 0 ? 1 : x;
        return (int) ((((long) y) << 16) / denom);
    }

    private static int fixedMulDiv(int x, int y, int z) {
        return fixedMul(y, fixedDiv(z, x));
    }

    private static long newtonSqrt(long n) {
        long guess = (n + 65536) >> 1;
        int i = 0;
        while (i < 8) {
            guess = (guess + ((n << 16) / guess)) >> 1;
            i++;
        }
        return guess;
    }

    private static int square(int x) {
        return fixedMul(x, x);
    }

    private static int randomBelow(int bound) {
        return abs(random.nextInt()) % bound;
    }

    private static void setVector(int[] v, int x, int y, int z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    private static void copyVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    private static void copyVectorToLong(long[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    private static void subtractVectors(int[] out, int[] a, int[] b) {
        out[0] = b[0] - a[0];
        out[1] = b[1] - a[1];
        out[2] = b[2] - a[2];
    }

    private static int vectorLength(int[] v) {
        long lenSq = (((long) v[0] * v[0]) >> 16)
                   + (((long) v[1] * v[1]) >> 16)
                   + (((long) v[2] * v[2]) >> 16);
        return (int) newtonSqrt(lenSq);
    }

    private static void addVectors(int[] dst, int[] src) {
        dst[0] += src[0];
        dst[1] += src[1];
        dst[2] += src[2];
    }

    private static void addToLongVector(long[] dst, int[] src) {
        dst[0] += src[0];
        dst[1] += src[1];
        dst[2] += src[2];
    }

    private static void subtractVectorsInPlace(int[] dst, int[] src) {
        dst[0] -= src[0];
        dst[1] -= src[1];
        dst[2] -= src[2];
    }

    private static void scaleVector(int[] v, int s) {
        v[0] = (int) (((long) v[0] * s) >> 16);
        v[1] = (int) (((long) v[1] * s) >> 16);
        v[2] = (int) (((long) v[2] * s) >> 16);
    }

    private static void scaleLongVector(long[] v, long s) {
        v[0] = (v[0] * s) >> 16;
        v[1] = (v[1] * s) >> 16;
        v[2] = (v[2] * s) >> 16;
    }

    private static void crossProduct(int[] out, int[] a, int[] b) {
        long ax = a[0], ay = a[1], az = a[2];
        long bx = b[0], by = b[1], bz = b[2];
        out[0] = (int) ((ay * bz - az * by) >> 16);
        out[1] = (int) ((az * bx - ax * bz) >> 16);
        out[2] = (int) ((ax * by - ay * bx) >> 16);
    }

    private static int dotProduct(int[] a, int[] b) {
        return (a[0] >> 8) * (b[0] >> 8)
             + (a[1] >> 8) * (b[1] >> 8)
             + (a[2] >> 8) * (b[2] >> 8);
    }

    private static void normalizeVector(int[] v) {
        long vx = v[0], vy = v[1], vz = v[2];
        long lenSq = (vx * vx + vy * vy + vz * vz) >> 16;
        long len = newtonSqrt(lenSq);
        if (len == 0) len = 1;
        v[0] = (int) ((vx << 16) / len);
        v[1] = (int) ((vy << 16) / len);
        v[2] = (int) ((vz << 16) / len);
    }

    private static void rotateVector2D(int[] v, int angle) {
        int vx = v[0], vy = v[1];
        int cosA = cosDegrees(angle);
        int sinA = sinDegrees(angle);
        v[0] = fixedMul(vx, cosA) - fixedMul(vy, sinA);
        v[1] = fixedMul(vy, cosA) + fixedMul(vx, sinA);
    }

    private static void rotate2D(int[] v, int cosA, int sinA) {
        long vx = v[0], vy = v[1];
        v[0] = (int) ((vx * cosA - vy * sinA) >> 12);
        v[1] = (int) ((vy * cosA + vx * sinA) >> 12);
    }

    private static long distanceSquared(int[] a, int[] b) {
        long dx = (long) a[0] - b[0];
        long dy = (long) a[1] - b[1];
        return ((dx * dx) >> 16) + ((dy * dy) >> 16);
    }

    private static int distance(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        long sumSq = dx * dx + dy * dy;
        return (int) (sqrt(sumSq) >> 16);
    }

    private static long distanceSquaredLong(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return sqrt(dx * dx + dy * dy);
    }

    private static void transformPoint(int[] dst, int[] pt, int[] mat) {
        long px = pt[0], py = pt[1], pz = pt[2];
        dst[0] = (int) (((px * mat[0] + py * mat[3] + pz * mat[6]) >> 16) + mat[9]);
        dst[1] = (int) (((px * mat[1] + py * mat[4] + pz * mat[7]) >> 16) + mat[10]);
        dst[2] = (int) (((px * mat[2] + py * mat[5] + pz * mat[8]) >> 16) + mat[11]);
    }

    private static void projectToScreen(int[] screenOut, int[] worldPt) {
        long depth = -worldPt[2];
        if (depth > -65536) {
            screenOut[0] = 0;
            screenOut[1] = 0;
            return;
        }
        long focal = 35184372088832L / depth >> 6;
        screenOut[0] = 120 - (int) ((focal * worldPt[0]) >> 32);
        screenOut[1] = 210 + (int) ((focal * worldPt[1]) >> 32);
    }

    private static void projectToScreenAlt(int[] screenOut, int[] worldPt) {
        long depth = -worldPt[2];
        if (depth > -65536) {
            screenOut[0] = 0;
            screenOut[1] = 0;
            return;
        }
        long focal = 35184372088832L / depth >> 6;
        screenOut[0] = 120 - (int) ((focal * worldPt[0]) >> 32);
        screenOut[1] = 160 + (int) ((focal * worldPt[1]) >> 32);
    }

    private static void buildLookAt(int[] out, int[] eye, int[] target) {
        long dx = target[0] - eye[0];
        long dy = target[1] - eye[1];
        long dz = target[2] - eye[2];
        long lenSq = (dx * dx + dy * dy + dz * dz) >> 16;
        long len = newtonSqrt(lenSq);
        dx = (dx << 16) / len;
        dy = (dy << 16) / len;
        dz = (dz << 16) / len;

        long yxLenSq = (dy * dy + dx * dx) >> 16;
        long yxLen   = newtonSqrt(yxLenSq);
        long rx = (-dy << 16) / yxLen;
        long ry = (dx  << 16) / yxLen;
        long rz = 0;

        long ux = (-dz * ry) >> 16;
        long uy = (dz * rx) >> 16;
        long uz = (dx * ry - dy * rx) >> 16;

        out[0] = (int) rx;
        out[1] = (int) ux;
        out[2] = (int) dx;
        out[3] = (int) ry;
        out[4] = (int) uy;
        out[5] = (int) dy;
        out[6] = (int) rz;
        out[7] = (int) uz;
        out[8] = (int) dz;

        long ex = eye[0], ey = eye[1], ez = eye[2];
        out[9]  = -(int) ((rx * ex + ry * ey) >> 16);
        out[10] = -(int) ((ux * ex + uy * ey + uz * ez) >> 16);
        out[11] = -(int) ((dx * ex + dy * ey + dz * ez) >> 16);
    }

    // Sine of a 4096-step angle, read from a quarter-wave table
private static int sinFixed(int angle) {
        int a = angle & 4095;
        if (a > 2048) {
            int half = a - 2048;
            if (half > 1024) {
                return -shortTable[2048 - half];
            }
            return -shortTable[half];
        }
        if (a > 1024) {
            return shortTable[2048 - a];
        }
        return shortTable[a];
    }

    private static int cosFixed(int angle) {
        return sinFixed(angle + 1024);
    }

    private static int sinDegrees(int angle) {
        return sinFixed((angle * 4096) / 360) << 4;
    }

    private static int cosDegrees(int angle) {
        return cosFixed((angle * 4096) / 360) << 4;
    }

    private static int angleBetween(int x, int y) {
        return angleOfFixed(x, y) * 360 >> 12;
    }
    public static final int cellOffset = abs(-27) / 3;

    public static int frameCounter3 = 1500;

    public static int tickCounter;
    
    public static int startCursor = -1;
    public static int lastInputs;
    public static int lastKey = -1;

    // Current positions of the motions (10-bit fixed point).
    public static int[] motionPos = new int[4];

    // Flags indicating if each motion is still running.
    public static boolean[] motionRunning = new boolean[4];

    // Start positions of the motions.
    public static int[] motionStart = new int[4];
    // Target positions of the motions.
    public static int[] motionTarget = new int[4];
    // Step per update of the motions.
    public static int[] motionStep = new int[4];

    public static int activeSlot;

    // Currently active level (0 or 1).

    public static int[] originPos = new int[3];
    public static int[] anchorPos = new int[3];

    // Number of entries in objectTable.
    public static int entryCount;

    public static int[][] objectTable;
    public static byte[] tileData = null;
    public static byte[] tileFlags = null;
    
    public static byte[] ballStates;
    public static long distanceCache;
    public static int[] lookupTable;
    public static int[] positionBuffer;

    public static short[] cellMap;
    public static int[] stateBuffer;
    public static int[] durationBuffer;
    public static int[] cycleBuffer;
    public static int[] itemBuffer;
    public static int[] pathBuffer;
    public static int[] cursorBuffer;

    public static int[][] holeWaypoints;

    public static int[][] cpuShotRecords;
    public static short[] shortPool;
    
    public static String currentLabel;

    public static String dialogMessage;

    // When set, slots are not advanced.
    public static boolean skipTransition;

    // Row indexes in the order they were ranked.
    public static int[] rankOrder;
    
    // Returns the angle of (x, y) on a 0-4095 scale, using the arctangent table.
private static int angleOf(int x, int y)
    {
       // On this scale 1024 is a quarter turn, and (0, 0) gives 1024.
       if (x == 0) return (y >= 0) ? 1024 : 3072;
       if (x > 0) {
           // Dividing the smaller side by the larger keeps the index within 0..512, so angleTable
           // needs 513 entries. A doubled byte entry adds at most 510 within each octant.
           if (y >= 0)
               return (x >= y) ? ((angleTable[(y * 512) / x] & 0xff) << 1) + 1
                               : 1023 - ((angleTable[(x * 512) / y] & 0xff) << 1);
           y = -y;
           return (x >= y) ? 4095 - ((angleTable[(y * 512) / x] & 0xff) << 1)
                           : 3073 + ((angleTable[(x * 512) / y] & 0xff) << 1);
       }
       x = -x;
       if (y >= 0)
           return (x >= y) ? 2047 - ((angleTable[(y * 512) / x] & 0xff) << 1)
                           : 1025 + ((angleTable[(x * 512) / y] & 0xff) << 1);
       return (x >= -y) ? 2049 + ((angleTable[((-y) * 512) / x] & 0xff) << 1)
                        : 3071 - ((angleTable[(x * 512) / (-y)] & 0xff) << 1);
    }

    // Fixed-point variant (shift = 8) with the y axis pointing down.
private static int angleOfFixed(int x, int y)
    {
       // Shifting first keeps y * 512 in int range. >> rounds toward negative infinity, so -1
       // stays -1 and small negatives still count as negative.
       return angleOf(x >> 8, -(y >> 8));
    }
    
    private static int randomInRange(int min, int max) {
        // Both ends are inclusive, and max must be at least min. Example: (-2, 3) yields one of
        // six values.
        return min + abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Moves the slot cursor back to 'start' if that is lower, then past every
     * slot that has the active flag (0x20000) set.
     */
private static void advanceSlotCursor(int start) {
        // The cursor ends at the first inactive slot at or after min(start, cursor), or at 44 when
        // every slot from there on is active. While slots are freed only through releaseSlot,
        // every slot below the cursor is active.
        int k = start;
        boolean removeFirst = false;
        if (k < actorCount) {
            removeFirst = false;
        } else
            removeFirst = true;

        boolean removeAgain;
        do {
            removeAgain = false;
            if (removeFirst) {
                if (actorCount < 44) {
                    if ((actorStates[actorCount] & 0x20000) == 0) {
                        return;
                    }
                    k = actorCount + 1;
                    removeFirst = false;
                    removeAgain = true;
                }
            } else {
                actorCount = k;
                removeFirst = true;
                removeAgain = true;
            }
        } while (removeAgain);
    }

    /**
     * Creates a new sprite in the slot at the cursor with sprites[spriteIndex]
     * and sequence animSequence, sets startTimer, stores the low byte of priorityFlags as
     * priority and the rest as flags, marks the slot active (0x20000), and
     * returns the slot id (-1 if the pool is full).
     */
private static int createSlot(int spriteIndex, int animSequence, int startTimer,
            int priorityFlags) {
        // A cursor of 44 means no slot is free.
        if (actorCount >= 44)
            return -1;
        actorPool[actorCount] = new Sprite();
        actorPool[actorCount].setSequence(sprites[spriteIndex], animSequence);
        actorPool[actorCount].setStepTimer(startTimer);
        actorPool[actorCount].priority = priorityFlags & 0xFF;
        // Example: priorityFlags 0x80005 gives priority 5 and state 0xA0000, meaning active and
        // freed when finished.
        actorStates[actorCount] = 0x20000 | (priorityFlags & ~0xFF);
        int newSlot = actorCount;
        // Called with the cursor itself, so the cursor only moves forward past this now active
        // slot.
        advanceSlotCursor(newSlot);
        return newSlot;
    }

    /**
     * Reinitialises slot 'id' with sprites[spriteIndex] and sequence animSequence, sets priorityFlags, marks active (0x20000).
     */
private static void configureSlot(int id, int spriteIndex, int animSequence, int priorityFlags) {
        if (actorPool[id] == null)
            actorPool[id] = new Sprite();
        actorPool[id].setSequence(sprites[spriteIndex], animSequence);
        actorPool[id].priority = priorityFlags & 0xFF;
        actorStates[id] = 0x20000 | (priorityFlags & ~0xFF);
        // Configuring a slot above the cursor leaves the cursor as it is. Unlike createSlot, no
        // loop mode is set.
        if (id == actorCount)
            advanceSlotCursor(id);
    }

    /**
     * Sets a slot's sprite to a specific frame index without changing its
     * animation. 
     */
private static void setSlotFrame(int id, int frame) {
        if (actorPool[id] == null)
            return;
        actorPool[id].startSequence(frame);
    }

    /** Deactivates slot 'id', nulling its pool entry, and tries to advance the cursor. */
private static void releaseSlot(int id) {
        actorPool[id] = null;
        actorStates[id] = 0;
        // Freeing a slot below the cursor moves the cursor back to it.
        advanceSlotCursor(id);
    }

    /**
     *  If the slot is active, paints it at (x, y) then advances it.
     */
private static void drawSlot(int id, Graphics g, int x, int y) {
        if (!(isSlotActive(id)))
            return;
        // Painting comes before updating; the update may free the slot, so it can be gone after
        // this call.
        paintSlot(id, g, x, y);
        updateSlot(id);
    }

    /**
     * Advances a slot's animation. A finished slot is freed if it has flag
     * 0x80000 and is only advanced further if it has flag 0x40000.
     */
private static void updateSlot(int id) {
        // skipTransition also stops finished slots from being freed.
        if (skipTransition)
            return;
        if (actorPool[id] == null)
            return;
        // 0x80000 is checked first, so a finished slot with both flags is freed. Without 0x40000,
        // a finished slot is no longer updated.
        if (actorPool[id].isFinished()) {
            if ((actorStates[id] & 0x80000) != 0) {
                releaseSlot(id);
                return;
            }
            if ((actorStates[id] & 0x40000) == 0)
                return;
        }
        actorPool[id].update(clock);
    }

    /**
     * Applies the x-offset for slot 0, sets position, and draws it. 
     */
private static void paintSlot(int id, Graphics g, int x, int y) {
        if (actorPool[id] == null)
            return;
        if (id == 0) {
            x += golferOffsetX;
        }
        actorPool[id].setPosition(x, y);
        actorPool[id].paint(g);
    }

    private static boolean isSlotDone(int id) {
        // An empty slot counts as done.
        if (actorPool[id] == null)
            return true;
        return actorPool[id].isFinished();
    }

    private static boolean isSlotActive(int id) {
        return ((actorStates[id] & 0x20000) != 0);
    }

    /**
     * Initialises the fixed slots 0-2 and 4-11 as continuously updated sprites.
     */
private static void initSlots() {
        // Order matters for the cursor. Starting from 0, slot 0 moves it to 1, and slot 1 then
        // moves it past 2 to 3. Slots 4 to 11 are set while it sits at 3, so createSlot fills slot
        // 3 first and then skips to 12. 0x40000 without 0x80000 keeps these slots animating and
        // never frees them.
        configureSlot(0, 16, 0, 0x40000);
        configureSlot(11, 20, 0, 0x40000);
        configureSlot(2, 20, 1, 0x40000);
        configureSlot(1, 20, 2, 0x40000);
        configureSlot(4, 20, 3, 0x40000);
        configureSlot(5, 20, 4, 0x40000);
        configureSlot(6, 20, 5, 0x40000);
        configureSlot(7, 20, 6, 0x40000);
        configureSlot(8, 20, 7, 0x40000);
        configureSlot(9, 20, 8, 0x40000);
        configureSlot(10, 20, 9, 0x40000);
    }

    /**
     * Advances a motion by one step, returns the updated motion flag.
     */
private static boolean stepSlotMotion(int slot) {
        if ((motionStyles[slot] & 4) != 0)
            return false;
        if ((motionStyles[slot] & 1) != 0) {
            if (!(motionRunning[slot]))
                return motionRunning[slot];
            // Snap to the target once the remaining distance is below one step, so an uneven step
            // cannot overshoot. With neither bit 1 nor bit 4 set, position and flag stay
            // unchanged.
            if (abs(motionPos[slot] - motionTarget[slot]) < 
                    abs(motionStep[slot])) {
                motionPos[slot] = motionTarget[slot];
            } else
                motionPos[slot] += motionStep[slot];
            if (motionPos[slot] == motionTarget[slot])
                motionRunning[slot] = false;
        }
        return motionRunning[slot];
    }

    /**
     * Starts a motion towards dst. Style bit 4 jumps there at once; style
     * bit 1 moves linearly at the given speed.
     */
private static void startSlotMotion(int slot, int dst, int style, int speed) {
        // Only style bit 4 finishes at once. Otherwise the current position, wherever a previous
        // motion left it, becomes the start.
        motionRunning[slot] = (style & 4) == 0;
        if (!(motionRunning[slot]))
            motionPos[slot] = dst << 10;
        motionStart[slot] = motionPos[slot];
        motionTarget[slot] = dst << 10;
        motionStyles[slot] = style;
        if ((style & 1) != 0) {
            if (speed == 0)
                speed = 64;
            // Step = distance / (1024 / speed), so speed must be 1 to 1024, with 0 meaning 64;
            // above 1024 the divisor is 0 and the division throws. Example: dst 5 from 0 at speed
            // 64 gives 5120 / 16 = 320 per step, so 16 steps.
            speed = 1024 / speed;
            motionStep[slot] = (motionTarget[slot] - motionStart[slot]) / speed;
            return;
        }
    }

    /**
     * Returns the integer part of a motion's current position.
     */
private static int slotPosition(int slot) {
        // >> floors, so -512 gives -1.
        return motionPos[slot] >> 10;
    }

    /**
     * Releases the level data and images.
     */
private static void releaseHoleAssets() {
        releaseEvents();

        if (sprites[16] != null) {
        	sprites[16].frameImages = null;
        }
        assetsLoaded = false;
        frameIds = null;
        defaultTiles = null;
        frameFlags = null;
        groundTileSheet = null;
        overlayTileSheet = null;
        cellTiles = null;
        cellFlagBits = null;
        terrainCodeSheet = null;
        backgroundTiles = null;
        remapTileIds = null;

        cellFlagBits = null;
        overlayMap = null;
        tileData = null;
        tileFlags = null;
        blockMask = null;
        tileShadeSheet = null;
        positionBuffer = null;
        cellMap = null;
        itemBuffer = null;
        cycleBuffer = null;
        stateBuffer = null;
        durationBuffer = null;
        objectTable = null;
        animationFrames = null;
        actors = null;
        holeWaypoints = null;
        loadedTeePos = null;
        targetPos = null;
        // shotPathPoints and cpuShotRecords are only emptied, not dropped, so both must exist here.
        for (int i = 0; i < shotPathPoints.length; ++i)
            shotPathPoints[i] = null;
        for (int i = 0; i < 2; ++i) {
            colCache[i] = null;
            rowCache[i] = null;
        }
        pathBuffer = null;
        cursorBuffer = null;
        for (int i = 0; i < cpuShotRecords.length; ++i)
            cpuShotRecords[i] = null;
        currentLabel = null;
        dialogMessage = null;
        shortPool = null;
        messageWidths = null;
        horizonTileSheet = null;
        lookupTable = null;
        defaultSprite = null;
        altSprite = null;
        backgroundImage = null;
        System.gc();
    }

    
    private static byte readLevelByte(int idx)
    {
       return readFrameByte(courseIndex, idx);
    }

    private static byte readFrameByte(int level, int idx)
    {
       // Each level owns 18 bytes, and level must be 0 or 1. Example: level 1, idx 3 reads byte
       // 21.
       return extraBlob[binaryValues[level] * 18 + idx];
    }

    private static void setColumnState(int index, int state)
    {
       int s = 0;
       if (roundHoleIndex > 0)
       {
           int current;
           if ((current = columnValue(index)) < state) s = 2;
           else if (current > state) s = 1;
       }
       // The rank goes in the low 6 bits (0-63). The top 2 bits hold 2 if the stored rank rose, 1
       // if it fell, and 0 if it is unchanged or this is the first column. Example: old rank 3 and
       // new rank 1 give 0x41.
       cellFlags[index] = (byte) ((state & 0x3f) | (s << 6));
    }

    private static int columnValue(int index)
    {
       return cellFlags[index] & 0x3f;
    }

    private static int columnFlag(int index)
    {
       // Masking before the shift is needed because the byte is sign-extended. Flag 2 (0x80) is
       // negative and would shift to -2 without the mask.
       return (cellFlags[index] & 0xc0) >> 6;
    }

    /**
     * Saves the player origin (x, y) and combat state into the per-level tracking arrays before the board switches.
     */
private static void saveCursor(int playerSlot) {
        savedBallX[playerSlot] = originPos[0];
        savedBallY[playerSlot] = originPos[1];
        savedStrokeCounts[playerSlot] = holeStrokeCount;

    }

    /**
     * Restores origin and combat state saved for the specified level.
     */
private static void restoreCursor(int playerSlot) {
        int x = savedBallX[playerSlot], y = savedBallY[playerSlot];
        int val = cellValue(x, y);
        // originPos and anchorPos get identical arguments.
        setVector(originPos, x, y, val);
        setVector(anchorPos, x, y, val);
        holeStrokeCount = savedStrokeCounts[playerSlot];
    }

    /**
     * Alternates to the other level, unless that level's value is 10, in which case nothing changes.
     */
private static void switchToOtherPlayer() {

        int i = playerOnTurn;
        do {
            i = (i + 1) % 2;
        } while (i != playerOnTurn && playerType(i) == 10);
        if (i != playerOnTurn) {
            // Save must use the old playerOnTurn and restore the new one, hence this order.
            saveCursor(playerOnTurn);
            playerOnTurn = i;
            restoreCursor(i);
        }

    }

    /**
     * Returns the number of grid rows used by the given mode.
     */
private static int columnSize(int mode) {
        switch (mode) {
        case 0:
        case 2:
            return 10;
        case 1:
            return 2;
        case 3:
        case 4:
            return 1;
        default:
            return -1;
        }
    }

     /**
     * Appends a new column of values to the grid according to the mode,
     * then calls sortColumn.
     */
private static void fillColumn(int mode) {
        // Writes column roundHoleIndex without advancing it; roundHoleIndex must stay below 18, the grid
        // width.
        int x = roundHoleIndex;
        int cat;
        if ((cat = columnSize(mode)) == 2) {
            for (int i = 0; i < cat; ++i) {
                grid[i][x] = ballStates[i];
                cardTotals[i] += grid[i][x];
            }
        } else if (cat == 10) {
            int i = 0;
            grid[0][x] = ballStates[0];
            cardTotals[0] += grid[0][x];
            int t, l;
            for (i = 1; i < cat; ++i) {
                t = 0;
                short s1;
                s1 = playerStatsPacked[i];
                int value = lowNibble(s1) + secondNibble(s1)
                        + thirdNibble(s1) + fourthNibble(s1);
                // Picks the first row whose threshold (column 0) is at least the nibble sum; sums
                // above 25 use the last row. Example: sum 12 picks {15, -2, 3}, so the cell gets a
                // random value from -2 to 3.
                for (l = 0; l < fieldScoreRanges.length; ++l) {
                    if (value <= fieldScoreRanges[l][t]) {
                        break;
                    }
                }
                if (l >= fieldScoreRanges.length)
                    l = fieldScoreRanges.length - 1;
                t = randomInRange(fieldScoreRanges[l][1], fieldScoreRanges[l][2]);
                grid[i][x] = (byte) t;
                cardTotals[i] += grid[i][x];
            }
        } else {
            int i = 0;
            grid[0][x] = ballStates[0];
            cardTotals[0] += grid[0][x];
        }
        // Ranking uses the row count of roundFormat, not of mode.
        sortColumn(roundFormat);
    }

    /**
     * Ranks the rows by their sums, lowest first; rows with equal sums share a rank.
     */
private static void sortColumn(int mode) {
        int cat;
        if ((cat = columnSize(mode)) <= 1)
            return;
        // -1 marks a row not ranked yet; rankOrder needs room for at least cat entries.
        int[] rowRanks = new int[cat];
        for (int i = 0; i < rowRanks.length; ++i)
            rowRanks[i] = -1;
        boolean done = false;
        int state = -1, j = 0;
        // Each pass either ranks the lowest-sum unranked row, giving it a rank equal to the number
        // already ranked, or gives rows tied with the row just ranked that same rank. Example:
        // sums {5, 3, 3, 7} give ranks {2, 0, 0, 3} and rankOrder {1, 2, 0, 3}.
        while (!done) {
            if (state >= 0) {
                // The shared rank is read back from cellFlags, so setColumnState must already have
                // stored it for 'state' before this branch runs.
                int s = columnValue(state);
                int sum = cardTotals[state];
                for (int i = 0; i < cat; ++i) {
                    if (rowRanks[i] < 0 && cardTotals[i] == sum) {
                        rowRanks[i] = s;
                        setColumnState(i, s);
                        rankOrder[j++] = i;
                    }
                }
                state = -1;
            } else {
                int i = 0;
                for (; i <= rowRanks.length - 1; ++i)
                    if (rowRanks[i] < 0)
                        break;
                if (i > rowRanks.length - 1) {
                    done = true;
                } else {
                    state = i;
                    for (int k = 0; k < cat; ++k) {
                        // Strict comparison keeps the lowest index among equal sums.
                        if (rowRanks[k] < 0 && k != state) {
                            if (cardTotals[state] > cardTotals[k])
                                state = k;
                        }
                    }
                    int s = j;
                    rowRanks[state] = s;
                    setColumnState(state, s);
                    rankOrder[j++] = state;
                }
            }
        }
    }

    /**
     * Bubble-sorts all entries by objectTable[i][1].
     */
private static void sortEntries() {
        // Strict > keeps equal entries in order; entryCount 0 or 1 leaves the table untouched.
        int len = entryCount - 1;
        int i, j, k, v;
        for (; len >= 0; --len) {
            for (i = 1; i <= len; ++i) {
                if (objectTable[i - 1][1] > objectTable[i][1]) {
                    // Only the first 11 values of each row move; the row arrays themselves stay in
                    // place.
                    for (j = 0; j < 11; ++j) {
                        v = objectTable[i - 1][j];
                        objectTable[i - 1][j] = objectTable[i][j];
                        objectTable[i][j] = v;
                    }
                }
            }
        }
    }

    /**
     *  Binary-searches objectTable[i][1] for the first entry greater than y.
     */
private static int findEntry(int y) {
        int l = 0;
        int r = entryCount - 1;
        while (true) {
            // Needs entries sorted ascending by [1] and entryCount >= 1. Entries equal to y go
            // right, so the result is the first index with [1] > y, or entryCount when there is
            // none.
            if (r - l <= 1) {
                if (objectTable[l][1] > y)
                    return l;
                if (objectTable[r][1] > y)
                    return r;
                return r + 1;
            }
            int m = (l + r) >> 1;
            if (y < objectTable[m][1]) {
                r = m;
            } else
                l = m;
        }
    }

    /**
     * Tests whether point o lies inside one of the hit boxes.
     */
private static boolean hitTest(int[] o) {

        if (isOnPuttingGreen(o))
            return false;
        for (int i = 0; i < hitBoxCount; i++) {
            // Edges are inclusive: a box (10, 20, 5, 5) covers x 10 to 15 and y 20 to 25.
            if (o[0] >= hitBoxes[(i << 2) + 0]
                    && o[0] <= hitBoxes[(i << 2) + 0] + hitBoxes[(i << 2) + 2]
                    && o[1] >= hitBoxes[(i << 2) + 1]
                    && o[1] <= hitBoxes[(i << 2) + 1] + hitBoxes[(i << 2) + 3])
                return true;
        }
        return false;
    }

    /**
     *  Tests the segment from seg1 to seg2 against the entries whose y lies near it.
     */
private static void searchHit(int[] res, int[] seg1, int[] seg2) {
        int begin = findEntry(seg1[1] - 4718592);
        int end = findEntry(seg2[1] + 4718592);
        // Going toward smaller y, the window reaches the same margin past each end.
        if (seg1[1] > seg2[1]) { begin = findEntry(seg1[1] + 4718592); end = findEntry(seg2[1] - 4718592); }
        // Both branches scan from seg1's side toward seg2, and the first entry hit in that order
        // wins. begin == end scans nothing.
        if (begin < end) {
            // Forward order.
            for (int a = begin; a < end; a++)
                if (tryHit(res, seg1, seg2, a))
                    return;
        } else {
            // Reverse order.
            for (int a = begin - 1; a >= end; a--)
                if (tryHit(res, seg1, seg2, a))
                    return;
        }
        // tryHit can leave res[0] non-zero on a miss, so a search without a hit always reports 0
        // here.
        res[0] = 0;

    }

    /**
     *  Determines if the segment hits the entry, then performs the checks for its type.
     */
private static boolean tryHit(int[] res, int[] seg1, int[] seg2,
            int index) {
        res[0] = 0;
        // hitTestObjectPos is reused as scratch for the entry position and is overwritten on every call.
        setVector(hitTestObjectPos, objectTable[index][0], objectTable[index][1], 0);
        clipSegment(res, 3, seg1, seg2, hitTestObjectPos);
        if (res[0] == 0)
            return false;
        // Types other than 1, 0 and 31 never count as hits.
        switch (objectTable[index][3]) {
        case 1:
            if (isOnPuttingGreen(originPos) == false) {
                clipSegment(res, 2, seg1, seg2, hitTestObjectPos);
                if (res[0] == 1) {
                    res[1] = index;
                    res[6] = 65536;
                    return true;
                }
            }
            break;
        case 0:
        case 31:
            // collisionShapes[1][1] is 3, so type 0 and 31 entries with a pathDistance below 3 are
            // skipped.
            if (pathDistance(originPos, hitTestObjectPos) >= collisionShapes[1][1]) {
                clipSegment(res, 1, seg1, seg2, hitTestObjectPos);
                if (res[0] == 1) {
                    res[1] = index;
                    return true;
                }
            }
            break;
        }
        // A miss clears the hit index, but res[0] may keep what clipSegment wrote.
        res[1] = -1;
        return false;
    }
   public static SpriteFont selectFont;
   public static int cursorIndex2 = 0;
   public static long clock = 0L;
   public static int latchedKeyMask = 0;
   public static int actorCount = 0;
   public static int courseIndex = 0;
   public static int aimAngle = 0;
   public static int speedOffset = 0;
   public static int playerOnTurn = 0;
   public static byte holeStrokeCount = 0;
   public static int topSpinLevel = 0;
   public static int sideSpinTurn = 0;
   public static boolean landingSpinPending = false;
   public static int animFrame = 0;
   public static int clubGroup = -1;
   public static boolean powerBoostArmed = false;
   public static int bgOffsetX = 0;
   public static final int FIXED_RATIO = fixedDiv(655360, 65536);
   public static int[] playerTypeFlags = new int[10];
   public static int bossPhase = 0;
   public static int holeChunkBase = 0;
   public static int[][] shotPoints;
   public static int cameraRoll2;
   public static int cameraPitch2;
   public static int shotPowerPercent;
   public static int redrawFlag;
   public static boolean finished;
   public static int iconHeight;
   public static int iconWidth;
   public static int aimHeadingY;
   public static int[] aimTarget;
   public static boolean dirty3;
   public static int cellX;
   public static int cellY;
   public static int[] flagArray;
   public static int messageAnimPhase;
   public static int[][] pieceFlags;
   public static int[] pathEnd;
   public static boolean skipComputerShot;
   public static boolean computerShotSkipped;
   public static int obstacleHitCount;
   public static int[] obstacleHits;
   public static int[] groundHitEffects;
   public static boolean isOver;
   public static int roundGolferNumber;

   // Tests the segment pointA-pointB against collision shape "index" placed at origin; out[0] is 1 on a hit.
private static void clipSegment(int[] out, int index, int[] pointA, int[] pointB, int[] origin) {
      // Column 0 of the shape row picks the test. Type 1 reads radius, low z and high z from
      // columns 1 to 3, and type 3 reads width and depth from columns 1 and 2. Any other type
      // leaves out untouched, so out[0] keeps whatever the caller left there.
      switch(collisionShapes[index][0]) {
      case 1:
         // Table values are whole units, and the shift puts them on the same 16.16 scale as the
         // points.
         int lo = collisionShapes[index][2] << 16;
         int hi = collisionShapes[index][3] << 16;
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
            long radius = (long)(collisionShapes[index][1] << 16);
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
                        hitNormalVec[0] = pointB[0] - origin[0];
                        hitNormalVec[1] = pointB[1] - origin[1];
                        hitNormalVec[2] = 0;
                        normalizeVector(hitNormalVec);
                        hitTravelDir[0] = pointB[0] - pointA[0];
                        hitTravelDir[1] = pointB[1] - pointA[1];
                        hitTravelDir[2] = 0;
                        normalizeVector(hitTravelDir);
                        // The reported normal is the unit radial direction minus the unit travel
                        // direction, normalised again. out[5] is left unset.
                        hitNormalVec[0] -= hitTravelDir[0];
                        hitNormalVec[1] -= hitTravelDir[1];
                        normalizeVector(hitNormalVec);
                        out[0] = 1;
                        out[1] = 0;
                        out[2] = pointB[0];
                        out[3] = pointB[1];
                        out[4] = pointB[2];
                        out[7] = hitNormalVec[0];
                        out[8] = hitNormalVec[1];
                        out[9] = hitNormalVec[2];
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
         int minX = origin[0] - fixedMul(collisionShapes[index][1] << 16, 32768);
         int maxX = origin[0] + fixedMul(collisionShapes[index][1] << 16, 32768);
         int minY = origin[1] - fixedMul(collisionShapes[index][2] << 16, 32768);
         int maxY = origin[1] + fixedMul(collisionShapes[index][2] << 16, 32768);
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
      refreshDisplay();
   }

   private static void tick() {
      // While paused nothing advances, not even the clock-driven sprite.
      if (!effectsSuspended) {
         stepTransition();
         activeSprite.update(clock);
         if (gameState != 48) {
            updateRound();
         }

         if (selectedIndex == 4) {
            // computerShotSkipped latches, so the action fires once until something clears it.
            // skipComputerShot lets a request made earlier fire here even with no key down.
            if (isActive(playerOnTurn) && ((keysPressed & 16416) != 0 || skipComputerShot) && !computerShotSkipped && gameState != 11 && gameState != 48) {
               skipComputerShot = true;
               computerShotSkipped = true;
               // States 14 and 0 take the action without cancelling the current one.
               if (gameState != 14 && gameState != 0) {
                  finishSkippedShot();
               }
            }

            switch(gameState) {
            case 0:
               updateStateMachine();
               switch(cursorRow) {
               case 0:
                  if (isHumanGolfer(playerOnTurn)) {
                     handleInput();
                  }
                  break;
               case 1:
                  updateDrag();
                  break;
               case 2:
                  updateAim();
               }
               break;
            case 2:
               updateSwing();
               break;
            case 5:
               if (landingSpinPending) {
                  updateZoomKeys();
               }

               updateBallFlight();
               break;
            case 6:
               updateAim();
               break;
            case 9:
               tickTimer();
               break;
            case 11:
               tickWait();
               break;
            case 13:
               finishWhiff();
               break;
            case 14:
               replayCpuShot();
               break;
            case 16:
               for(int slot = 0; slot < 2; ++slot) {
                  // 268435455 keeps the low 28 bits, which clears the top four flag bits of both
                  // slots before the reload.
                  playerTypeFlags[slot] &= 268435455;
               }

               releaseHoleAssets();
               loadImages();
               changeScreen(13, true);
               break;
            case 18:
               if (landingSpinPending) {
                  updateZoomKeys();
               }

               updateFollowThrough();
               break;
            case 30:
               updateGimme();
               break;
            case 41:
               updateHint();
               break;
            case 48:
               updateScroll();
               break;
            case 52:
               updateResults();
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
               updateAimView();
               break;
            case 1:
               updateMapView();
               break;
            case 2:
               updateCourseView();
            }

         }
      }
   }

   private static void drawScene(Graphics g) {
      switch(cursorRow) {
      case 0:
         drawPerspectiveView(g);
         break;
      case 1:
         drawMap(g);
         break;
      case 2:
         paintCourse(g);
      }

      // Fade is drawn last so it covers the scene, the dialog, the hint and the HUD.
      if (gameState != 48) {
         paintDialog(g);
      }

      if (gameState == 56) {
         drawHint(g);
      }

      drawSprites(g);
      drawFade(g);
   }

   private static void computePlayerShot() {
      // Outside the window of -4..4, swingAccuracy is pinned to +4 or -4 (type-two position only)
      // and shotPowerPercent is zeroed before the shot is computed.
      if (getSwingAccuracy() < -4 || getSwingAccuracy() > 4) {
         if (isOnPuttingGreen(playerPos)) {
            swingAccuracy = (getSwingAccuracy() > 0 ? 1 : -1) * 4 + 0;
         }

         shotPowerPercent = 0;
      }

      if (isHighClub(selectedClubIndex)) {
         landingSpinPending = false;
      }

      if (isHumanGolfer(playerOnTurn)) {
         int power = powerForClubReach(shotPowerPercent * getFrameSize(selectedClubIndex) / 100);
         if (powerBoostArmed) {
            power += 5;
         }

         // Unary minus applies before the division. For example, lap -20 with yaw 0 gives
         // 2*(8*2*1)/11 = 2.
         int curve = 2 * (8 * (-getSwingAccuracy() / 10) * (1 + selectedClubIndex)) / 11;
         if (isOnPuttingGreen(playerPos) && isSmallIndex(selectedClubIndex) == 1) {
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
         int damped = curve - curve * accuracyStatOf(playerOnTurn) / 9;
         int turn = (damped >> 2) * 2048 / 180;
         shotOutcome = computeFrameSteer(isSmallIndex(selectedClubIndex), selectedClubIndex, power, currentBallPos, startAngle - turn, true, landingSpinPending, false, true, true, false, 9829);
         // 983040 and 1638400 are 15 and 25 units on the 16.16 scale. Each retry uses only the
         // distance beyond that mark, and it passes false where the first call passed true.
         int excess = shotPowerPercent - 983040;
         if (isOnPuttingGreen(playerPos) && shotOutcome == 3 && excess > 0) {
            int reducedPower = powerForClubReach(excess * getFrameSize(selectedClubIndex) / 100);
            shotOutcome = computeFrameSteer(isSmallIndex(selectedClubIndex), selectedClubIndex, reducedPower, currentBallPos, startAngle - turn, true, landingSpinPending, false, true, false, false, 9829);
            if (shotOutcome == 3) {
               int farExcess = shotPowerPercent - 1638400;
               if (farExcess > 0) {
                  int minPower = powerForClubReach(farExcess * getFrameSize(selectedClubIndex) / 100);
                  shotOutcome = computeFrameSteer(isSmallIndex(selectedClubIndex), selectedClubIndex, minPower, currentBallPos, startAngle - turn, true, landingSpinPending, false, true, false, false, 9829);
                  if (shotOutcome == 3) {
                     aiLevel = 2;
                  }
               }

               // The final call uses base power plus 40. The +5 from powerBoostArmed is dropped, and
               // aiLevel is raised to at least 1.
               power = powerForClubReach(shotPowerPercent * getFrameSize(selectedClubIndex) / 100) + 40;
               if (aiLevel == 0) {
                  aiLevel = 1;
               }
            }

            shotOutcome = computeFrameSteer(isSmallIndex(selectedClubIndex), selectedClubIndex, power, currentBallPos, startAngle - turn, true, landingSpinPending, false, true, true, false, 9829);
         }
      }

      // These per-shot inputs are cleared on every call, whether or not a shot was computed.
      topSpinLevel = 0;
      sideSpinTurn = 0;
      spinLevel = 0;
      powerBoostArmed = false;
   }

   private static void updateRate() {
      int temp;
      // The same yaw thresholds as getRangeIndex, but mapped straight to offsets 0, 3, 5 or 6, and
      // 8.
      if (selectedClubIndex <= 2) {
         temp = 0;
      } else if (selectedClubIndex <= 6) {
         temp = 3;
      } else if (selectedClubIndex <= 8) {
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

   private static void takeClub(int level) {
      // Setting the same level again is a no-op, so no refresh or countdown tick happens.
      if (level != selectedClubIndex) {
         selectedClubIndex = level;
         refreshLevel();
      }
   }

   private static void refreshLevel() {
      clubGroup = getRangeIndex(selectedClubIndex);
      // In view 2 the stance waits until actor 0 is ready. actorPool[0] must be non-null here.
      if (cursorRow != 2 || actorPool[0].isFinished()) {
         updateStance();
      }

      updateProgressBar();
   }

   private static void updateStance() {
      int offset;
      if (clubGroup == 4) {
         offset = 7;
      } else if (clubGroup == 3) {
         offset = 4;
      } else if (clubGroup == 2) {
         offset = 4;
      } else if (clubGroup == 1) {
         offset = 2;
      } else {
         offset = 1;
      }

      applyOffset(offset);
   }

   private static void setIdleStance() {
      applyOffset(7);
   }

   private static void updateSwing() {
      checkPrompt();
      // The bonus can only be armed during the last 5 frames of actor 0's current sequence.
      if (actorPool[0].step > actorPool[0].sequence.getSequenceLength(actorPool[0].frameIndex) - 5 && isHumanGolfer(playerOnTurn) && !isOnPuttingGreen(playerPos) && (keysPressed & 16416) != 0 && getSwingAccuracy() >= -4 && getSwingAccuracy() <= 4) {
         powerBoostArmed = true;
      }

      if (isGolferAnimDone()) {
         int sound;
         if (isSmallIndex(selectedClubIndex) == 1) {
            // On this path no sound is queued when the lap is outside -4..4.
            if (getSwingAccuracy() >= -4 && getSwingAccuracy() <= 4) {
               sound = 15;
               queueSoundEffect(sound);
            }
         } else {
            // Yaw 3..6, anything above 8 and negative yaw all fall to sound 14.
            if (selectedClubIndex >= 0 && selectedClubIndex <= 2) {
               sound = 12;
            } else if (selectedClubIndex >= 7 && selectedClubIndex <= 8) {
               sound = 13;
            } else {
               sound = 14;
            }

            queueSoundEffect(sound);
         }

         if (!isOnPuttingGreen(playerPos) && shotOutcome != 2 && shotOutcome != 1 && abs(shotPowerPercent - aimPowerPercent) < 327680 && abs(swingAccuracy) < 4) {
            enqueueEffect(-2);
         }

         switchGameState(18);
         if (cursorRow == 2) {
            canRestart = true;
         }

         if (powerBoostArmed) {
            dirty3 = true;
         }
      }

   }

   private static void updateFollowThrough() {
      if (!isGolferAnimDone()) {
         checkPrompt();
         // With no moves and the lap outside the window, the method returns after the prompt
         // check.
         if (getSwingAccuracy() < -4 || getSwingAccuracy() > 4) {
            return;
         }
      } else if (getSwingAccuracy() < -4 || getSwingAccuracy() > 4) {
         startRound();
         resetCounters(5);
         setPanel(titleFont, 7);
         showMessage(getString(152), 120, 160, 3, 7, 102, 20);
         updateStance();
         applyViewPos(currentBallPos);
         switchGameState(13);
         shotOutcome = -1;
         waitThen(20, roundState - 2, true);
         queueSoundEffect(6);
         return;
      }

      if (isGolferAnimDone()) {
         computePlayerShot();
         int terrain = angleOfFixed(targetPos[0] - playerPos[0], targetPos[1] - playerPos[1]);
         setupGreenCamera(terrain);
         switchGameState(5);
         if (cursorRow == 2 || isOnPuttingGreen(currentBallPos)) {
            applyOffset(9);
         } else {
            updateStance();
            startRound();
            applyViewPos(currentBallPos);
         }
      }

   }

   private static void updateBallFlight() {
      if (!finished) {
         // The target advances by the step chosen on the previous tick, which is 1 or 5.
         flightPlaybackIndex += flightPlaybackStep;
         updateBallMotion();
         // The crossing test covers the whole step, so cupDropTick is caught even with a step
         // of 5. The two equality tests below fire only when the target lands exactly on their
         // value.
         if (flightPlaybackIndex - cupDropTick < flightPlaybackStep && flightPlaybackIndex - cupDropTick >= 0) {
            queueSoundEffect(7);
         }

         if (rollStartTick == flightPlaybackIndex) {
            queueSoundEffect(16);
         }

         if (firstBounceTick == flightPlaybackIndex && landingEffectId != -2) {
            enqueueEffect(landingEffectId);
         }

         flightPlaybackStep = 1;
         // keyState means held, not just pressed, so the 5-step lasts as long as the key stays
         // down.
         if (isHumanGolfer(playerOnTurn) && (keyState & 16416) != 0 && !assetsLoaded) {
            flightPlaybackStep = 5;
         }

         if (flightPlaybackIndex >= shotPointCount) {
            int temp;
            // This branch runs once at most, because landingSpinPending is cleared at the end and the
            // next arrival goes on to the route checks.
            if (landingSpinPending && shotOutcome == 0) {
               sideSpinTurn = spinLevel;
               temp = paletteAt(simBallPos);
               switch(temp) {
               case 0:
                  sideSpinTurn >>= 1;
                  topSpinLevel >>= 1;
                  break;
               case 3:
                  sideSpinTurn = 0;
                  topSpinLevel = 0;
               }

               rotateVector2D(simBallVelocity, sideSpinTurn);
               rotateVector2D(angularMomentum, sideSpinTurn);
               copyVector(offsetScratchVec, simBallVelocity);
               normalizeVector(offsetScratchVec);
               scaleVector(offsetScratchVec, topSpinLevel * 65536);
               addVectors(simBallVelocity, offsetScratchVec);
               shotOutcome = computeFrame(isSmallIndex(selectedClubIndex), selectedClubIndex, 0, currentBallPos, aimTarget, true, false, false, true, true, true, 9829);
               landingSpinPending = false;
            } else if (isSequenceDone()) {
               switch(shotOutcome) {
               case 0:
                  cameraPitch = 60;
                  switchGameState(11);
                  copyVector(currentBallPos, shotPoints[shotPointCount - 1]);
                  temp = terrainAt(currentBallPos);
                  int tileIndex = toPaletteIndex(temp);
                  if (isOnPuttingGreen(playerPos) && temp == 2) {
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
                  switchGameState(9);
                  String message = new StringBuffer()
                     .append(getString(159))
                     .append("\n")
                     .append(getString(160))
                     .toString();
                  setPanel(activeScreen, 0);
                  setOverlay(titleFont, 0);
                  showMessage(message, 120, 160, 3, 7, 105, 20);
                  copyVector(currentBallPos, shotPoints[0]);
                  enqueueEffect(6);
                  break;
               case 2:
                  cameraPitch = 26;
                  switchGameState(9);
                  message = new StringBuffer()
                     .append(getString(158))
                     .append("\n")
                     .append(getString(160))
                     .toString();
                  setPanel(activeScreen, 6);
                  setOverlay(titleFont, 0);
                  showMessage(message, 120, 160, 3, 7, 105, 20);
                  copyVector(currentBallPos, shotPoints[0]);
                  enqueueEffect(6);
                  break;
               case 3:
                  // The difference is truncated to a byte when stored.
                  int damage = holeStrokeCount - readLevelByte(aimAngle);
                  if (!hasHoleFinished(playerOnTurn) && playerType(playerOnTurn) != 10) {
                     ballStates[playerOnTurn] = (byte)damage;
                  }

                  // Sets the top four flag bits, the mirror of the mask 268435455 used elsewhere.
                  playerTypeFlags[playerOnTurn] |= 0xf0000000;
                  cameraPitch = -1;
                  switchGameState(11);
                  copyVector(currentBallPos, shotPoints[shotPointCount - 1]);
               }
            }
         } else {
            // obstacleHits is flat (start, kind) pairs. Only the first pair whose start falls in the
            // step just taken counts, and kind 3 zeroes steer and bullet.
            for(int entry = 0; entry < obstacleHitCount; ++entry) {
               int start = obstacleHits[entry << 1];
               if (start >= flightPlaybackIndex - flightPlaybackStep && start < flightPlaybackIndex + 1) {
                  if (obstacleHits[(entry << 1) + 1] == 3) {
                     sideSpinTurn = 0;
                     topSpinLevel = 0;
                  }
                  break;
               }
            }

            // Events fire for ticks in the coming step window [flightPlaybackIndex, flightPlaybackIndex +
            // flightPlaybackStep), using the step already recomputed above.
            for(int row = 0; row < 32; ++row) {
               int eventTick = groundHitEffects[hitEffectFieldIndex(row, 0)];
               if (groundHitEffects[hitEffectFieldIndex(row, 1)] == 1 && eventTick >= flightPlaybackIndex && eventTick < flightPlaybackIndex + flightPlaybackStep) {
                  groundHitEffects[hitEffectFieldIndex(row, 2)] = 1;
                  groundHitEffects[hitEffectFieldIndex(row, 4)] = shotPoints[eventTick][0];
                  groundHitEffects[hitEffectFieldIndex(row, 5)] = shotPoints[eventTick][1];
               }
            }

            // Here flightPlaybackIndex < shotPointCount, so the index stays within the used shotPoints.
            copyVector(currentBallPos, shotPoints[flightPlaybackIndex]);
         }

      }
   }

   private static void tickTimer() {
      --cameraPitch;
      // Clamped to 0 so the state change runs once.
      if (cameraPitch < 0) {
         cameraPitch = 0;
         setCellValue(currentBallPos);
         switchGameState(19);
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
         switchGameState(41);
         assetsLoaded = false;
         isOver = false;
         if (isDisabled()) {
            endShotWait();
         }
      }

   }

   private static void endShotWait() {
      if (shotOutcome == 3) {
         switchGameState(52);
         cameraPitch = -1;
      } else {
         switchGameState(19);
      }

   }

   private static void finishWhiff() {
      if (messageAnimPhase == 4) {
         ++holeStrokeCount;
         ++actionCount;
         if (isOnPuttingGreen(playerPos)) {
            setIdleStance();
         } else {
            updateStance();
         }

         switchGameState(19);
      }

   }

   private static void drawHint(Graphics g) {
      // Blinks: the text is visible for 10 of every 20 stage counts.
      if (dialogState == 2 && frameCounter % 20 < 10) {
         fontSprite.setPaletteIndex(2);
         fontSprite.drawText(g, getString(178), 120, dialogHeight + 125 - 5, 33);
      }

   }

   private static void handleDialog() {
      if (isGolferAnimDone() || cursorRow == 1) {
         if (dialogState == 0) {
            showDialog(new StringBuffer().append(getString(195)).append("\n\n").toString(), getString(196), 0, 65661, 3, false, 0);
            // Integer.MAX_VALUE is the first argument passed to scheduleState.
            startTimedPause(Integer.MAX_VALUE, 5);
         }
      } else {
         checkPrompt();
      }
   }

   private static SpriteFont getSprite(int index) {
      return sprites[index];
   }

   private static SpriteFont selectSprite(int index) {
      if (binaryValues[courseIndex] == 2) {
         if (courseObjects[index][9] == 11 || courseObjects[index][9] == 12) {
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
         savedBallX[slot] = loadedTeePos[0];
         savedBallY[slot] = loadedTeePos[1];
         resetSlot(slot);
         pathEnd[slot] = pathLength - 1;
         for(int axis = 0; axis < 3; ++axis) {
            pieceFlags[slot][axis] = 0;
         }
      }

      playerOnTurn = 0;
      refreshPage();
      // playerOnTurn was just zeroed, so this is roundGolferNumber - 1. roundGolferNumber must be at least 1 for
      // a valid palette index.
      int paletteIndex = (playerOnTurn == 0 ? roundGolferNumber : playerType(playerOnTurn)) - 1;
      // The palette is built only when missing, so existing frame images are reused.
      if (backdrop.frameImages == null || backdrop.frameImages[paletteIndex] == null) {
         backdrop.buildPaletteImages(paletteIndex, 0, -1, -1);
      }

      restoreCursor(0);
   }

   private static void resetSlot(int slot) {
      int kind = columnSize(roundFormat);
      // Slot 0 always clears the top four bits. Slot 1 is cleared only for kind 2, or set for kind
      // 10.
      if (slot == 0) {
         playerTypeFlags[slot] &= 268435455;
      } else if (kind == 2 && slot < 2) {
         playerTypeFlags[slot] &= 268435455;
      } else if (kind == 10) {
         playerTypeFlags[slot] |= 0xf0000000;
      }

      // fillByte is shared, so resetting any slot zeroes it.
      fillByte = 0;
      savedStrokeCounts[slot] = 0;
   }
	public static int tickValue;
	public static int tickValue2;
	public static int stageValue;
	public static int lastCount;
	public static int[] deepRoughMeterSpeeds = new int[] {144179, 131072, 117964, 104857, 91750, 78643, 65536};
	public static int[] roughMeterSpeeds = new int[] {104857, 98304, 91750, 85196, 78643, 72089, 65536};
	public static short[] backgroundTiles;
	public static boolean shotReady;
	public static int bonusLeft;
	public static int[] greenGridNormals;
	public static Graphics bufferGraphics;
	public static Sprite sideSpinIndicator;
	public static Sprite topSpinIndicator;
	public static int[] aimCursorPoint;
	public static int[] mapViewOrigin;
	public static boolean initialized;
	public static boolean hitFlag;
	public static int highlightIndex;
	public static int lastHighlight;
	public static int replayIndex;
	public static Hashtable rotatedMaskSlots;
	public static boolean roundPaused;
	public static String careerGolferName;

	private static void startGame(boolean resume) {
		initialized = false;
		roundPaused = false;
		replayIndex = 0;
		clearFlags();
		int[] pos = currentBallPos;
		currentBallPos[1] = 0;
		pos[0] = 0;
		resetGame();
		takeClub(0);
		aimCursorPoint = new int[3];
		aimPoint = aimTarget = aimPos = targetPoint = lastAimPoint = savedCameraPos = aimCursorPoint;
		mapViewOrigin = new int[3];
		chooseAutoAim();
		updateStance();
		rollWind();
		finish();
		clearInputFlags();
		roundState = 0;
		distanceCache = 0L;
		finished = false;
		startTime = 0L;
		attempts = 0;
		highlightIndex = -1;
		hitFlag = false;
		gimme = false;
		lastHighlight = 0;
		topSpinLevel = 0;
		lastCount = 0;
		resetScores();
		assetsLoaded = false;
		ensureLookupArrays();
		// Only a resume plays the level effect and enters mode 4. A saved game picks the screen,
		// and otherwise the camera is locked.
		if(resume) {
			if(isActive(playerOnTurn)) {
				switchGameState(0);
				setScreen(-1);
			} else {
				switchGameState(0);
				beginFlight();
			}

			dismissPanel();
			stopEffectSound();
			playMusicTrack(23 + binaryValues[courseIndex]);
			setMode(4);
			resetCounters(0);
			canRestart = true;
		}

		powerBoostArmed = false;
		shotReady = false;
		replayIndex = 0;
		holeBonusText = null;
		topSpinIndicator = null;
		sideSpinIndicator = null;
		resetAim();

		// Blocks until planNextCpuShot reports true. Every field above is reset first so the solver
		// starts from a clean state.
		startCpuHolePlan();
		while(!planNextCpuShot()) {
			;
		}

	}

	private static int getCellAt(int[] pos) {
		return cellValue(pos[0], pos[1]);
	}

	private static int cellValue(int x, int y) {
		return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight ? 0 : heightAt(x, y);
	}

	private static int terrainAt(int[] pos) {
		return !inBounds(pos) ? buttonWidths[binaryValues[courseIndex]] : getTerrain(pos[0] >> 16, pos[1] >> 16);
	}

	private static int keyToCode(int key) {
		// Only the low 24 bits of the key are compared, so the top byte never affects the result.
		// Any value not listed maps to -1.
		switch(key & 16777215) {
			case 4419094:
				return 6;
			case 4991:
				return 20;
			case 6579300:
				return 5;
			case 6660902:
				return 0;
			case 8323072:
				return 19;
			case 8695980:
				return 4;
			case 8831544:
				return 1;
			case 9600819:
				return 22;
			case 11456598:
				return 2;
			case 14214805:
				return 3;
			case 16777200:
				return 16;
			case 16777201:
				return 17;
			case 16777202:
				return 18;
			case 16777203:
				return 21;
			default:
				return -1;
		}
	}

	/**
	 * x and y are pixels, and each board cell is 16 pixels (x >> 4). Off-board points return the
	 * buttonWidths entry for the current courseIndex, which must be 0 or 1.
	 */
private static int getTerrain(int x, int y) {
		if(x >= 0 && y >= 0 && x >> 4 < holeTileColumns && y >> 4 < holeTileRows) {
			int cellIndex = (x >> 4) + (y >> 4) * holeTileColumns;
			int cellId = cellTiles[cellIndex] & '\uffff';
			int defaultIndex = frameIds[cellIndex] & 255;
			// 0xFFFF marks a cell with no tile image, so the cell's default terrain is used
			// directly.
			if(cellId == '\uffff') {
				return defaultTiles[defaultIndex] & 255;
			} else {
				int tile;
				return (tile = getTileType(x, y, cellIndex)) < 0 ? defaultTiles[defaultIndex] & 255 : tile;
			}
		} else {
			return buttonWidths[binaryValues[courseIndex]];
		}
	}

	private static int getTileType(int x, int y, int cellIndex) {
		int cellId;
		short[] table;
		int index;
		// Ids past the end of backgroundTiles continue into remapTileIds. With 40 background
		// tiles, id 43 reads remapTileIds[3].
		if((cellId = cellTiles[cellIndex] & '\uffff') >= backgroundTiles.length) {
			table = remapTileIds;
			index = cellId - backgroundTiles.length;
		} else {
			table = backgroundTiles;
			index = cellId;
		}

		short shape = table[index];
		int pixelBase = terrainCodeSheet.pixelOffsets[shape] & ~0;
		int row = scaleUpBy(y) % 22;
		int column = scaleUp(x) % 22;
		int mirror;
		// two flip bits per cell, four cells packed in each byte
		if(((mirror = cellFlagBits[cellIndex >> 2] >> 6 - ((cellIndex & 3) << 1) & 3) & 1) != 0) {
			column = 22 - column - 1;
		}

		if((mirror & 2) != 0) {
			row = 22 - row - 1;
		}

		int pixelIndex;
		byte packed;
		int shift;
		// Each byte of pixelData holds two 4-bit palette indices. The parity of the pixel picks
		// the low nibble (odd) or the high nibble (even).
		pixelIndex = pixelBase + (row * 22 + column) / 2;
		if((row * 22 + column) % 2 == 1) {
			packed = terrainCodeSheet.pixelData[pixelIndex];
			shift = 0;
		} else {
			packed = terrainCodeSheet.pixelData[pixelIndex];
			shift = 4;
		}

		int color;
		int code;
		// A palette entry that keyToCode does not recognise gives -1. Callers then fall back to
		// the cell's default tile from defaultTiles.
		if((code = keyToCode(color = terrainCodeSheet.palettes[0][packed >> shift & 15])) < 0) {
			return -1;
		}

		return code;
	}

	/**
	 * Out-of-range points are pulled onto the nearest edge cell instead of returning the off-board
	 * value. A point past the right or bottom edge samples pixel 15, the last one of that cell.
	 */
private static int getClampedTerrain(int x, int y) {
		int cellX = x >> 4;
		int cellY = y >> 4;
		if(x < 0) {
			cellX = 0;
			x = 0;
		}

		if(cellX >= holeTileColumns) {
			cellX = holeTileColumns - 1;
			x = 15;
		}

		if(y < 0) {
			cellY = 0;
			y = 0;
		}

		if(cellY >= holeTileRows) {
			cellY = holeTileRows - 1;
			y = 15;
		}

		int cellIndex = cellX + cellY * holeTileColumns;
		int cellId = cellTiles[cellIndex] & '\uffff';
		int defaultIndex = frameIds[cellIndex] & 255;
		if(cellId == '\uffff') {
			return defaultTiles[defaultIndex] & 255;
		} else {
			int tile;
			return (tile = getTileType(x, y, cellIndex)) < 0 ? defaultTiles[defaultIndex] & 255 : tile;
		}
	}

	private static boolean isFlagSet(int flags) {
		return (flags & 16) != 0;
	}

	private static int toPaletteIndex(int value) {
		// Negative terrain stays -1. Otherwise only the low 4 bits give the kind.
		return value < 0 ? -1 : value & 15;
	}

	private static int paletteAt(int[] pos) {
		return toPaletteIndex(terrainAt(pos));
	}

	private static int terrainKind(int x, int y) {
		return toPaletteIndex(getTerrain(x, y));
	}

	private static int clampedKind(int x, int y) {
		return toPaletteIndex(getClampedTerrain(x, y));
	}

	/**
	 * The position is 16.16 fixed point. For example, 0x00230000 is pixel 35, which is cell 2,
	 * pixel 3. Off-board points, empty overlays and pixels blocked in blockMask all give 11.
	 */
private static int dirIndexAt(int[] pos) {
		int x = pos[0] >> 16;
		int y = pos[1] >> 16;
		int cellX = x >> 4;
		int cellY = y >> 4;
		int cellIndex = cellX + cellY * holeTileColumns;
		if(x >= 0 && y >= 0 && cellX < holeTileColumns && cellY < holeTileRows) {
			int overlayId;
			if((overlayId = overlayMap[cellIndex] & '\uffff') == '\uffff') {
				return 11;
			} else if((blockMask[(overlayId << 4) + (y & 15)] & '\u8000' >> (x & 15)) != 0) {
				return 11;
			} else {
				int count;
				// collisionTable holds three ints per overlay entry. Only the signs of the first
				// two choose the result.
				if((count = overlayNormalIds[overlayId] * 3) >= 0 && count <= collisionTable.length) {
					int first = collisionTable[count];
					int second = collisionTable[count + 1];
					if(first < 0) {
						if(second < 0) {
							return 10;
						} else {
							return second == 0 ? 8 : 6;
						}
					} else if(first == 0) {
						if(second < 0) {
							return 4;
						} else {
							return second == 0 ? 11 : 1;
						}
					} else if(second < 0) {
						return 9;
					} else {
						return second == 0 ? 7 : 5;
					}
				} else {
					return 11;
				}
			}
		} else {
			return 11;
		}
	}

	/**
	 * Values outside 0..15 give 16. With flag 1, 3 becomes (24 - 3) % 16 = 5. With flag 2, 0
	 * becomes 16.
	 */
private static byte mirrorCoord(int value, int flags) {
		if(value < 16 && value >= 0) {
			if((flags & 1) != 0) {
				value = (24 - value) % 16;
			}

			if((flags & 2) != 0) {
				value = 16 - value;
			}

			return (byte)value;
		} else {
			return 16;
		}
	}

	/**
	 * Always writes out. Type-2 terrain takes a vector from greenGridNormals on an 8-pixel grid offset by
	 * greenGridOriginX and greenGridOriginY, with three ints per entry. Other terrain takes an overlay's
	 * collisionTable record. Both are normalized, and every other case copies ORIGIN_OFFSET.
	 */
private static void shadeCell(int[] out, int xFixed, int yFixed) {
		int x = xFixed >> 16;
		int y = yFixed >> 16;
		int cellX = x >> 4;
		int cellY = y >> 4;
		int cellIndex = cellX + cellY * holeTileColumns;
		if(x >= 0 && y >= 0 && cellX < holeTileColumns && cellY < holeTileRows) {
			int kind;
			int[] result;
			if((kind = terrainKind(x, y)) == 2) {
				int aeIndex;
				if((aeIndex = ((x - greenGridOriginX) / 8 + (y - greenGridOriginY) / 8 * mapColumns) * 3) >= 0 && aeIndex < greenGridNormals.length) {
					setVector(out, fixedMul(greenGridNormals[aeIndex + 0], fixedOne), fixedMul(greenGridNormals[aeIndex + 1], fixedOne), greenGridNormals[aeIndex + 2]);
					normalizeVector(out);
					return;
				}

				result = out;
			} else {
				int overlayIdx;
				if((overlayIdx = overlayMap[cellIndex] & '\uffff') != '\uffff') {
					if((blockMask[(overlayIdx << 4) + (y & 15)] & '\u8000' >> (x & 15)) == 0) {
						int tileIdx;
						if((tileIdx = overlayNormalIds[overlayIdx] * 3) >= 0 && tileIdx < collisionTable.length) {
							setVector(out, collisionTable[tileIdx], collisionTable[tileIdx + 1], collisionTable[tileIdx + 2]);
							normalizeVector(out);
							return;
						}

						result = out;
						copyVector(result, ORIGIN_OFFSET);
						return;
					}

					result = out;
					copyVector(result, ORIGIN_OFFSET);
					return;
				}

				result = out;
			}

			copyVector(result, ORIGIN_OFFSET);
		} else {
			copyVector(out, ORIGIN_OFFSET);
		}
	}

	private static boolean isOnPuttingGreen(int[] pos) {
		return isPuttingGreenAt(pos[0], pos[1]);
	}

	private static boolean isPuttingGreenAt(int xFixed, int yFixed) {
		return terrainKind(xFixed >> 16, yFixed >> 16) == 2;
	}

	private static boolean isInBunker(int[] pos) {
		return terrainKind(pos[0] >> 16, pos[1] >> 16) == 3;
	}

	private static boolean isInRough(int[] pos) {
		return terrainKind(pos[0] >> 16, pos[1] >> 16) == 0;
	}

	private static boolean isInDeepRough(int[] pos) {
		return terrainKind(pos[0] >> 16, pos[1] >> 16) == 6;
	}

	private static void setCellValue(int[] pos) {
		pos[2] = getCellAt(pos);
	}

	private static boolean inBounds(int[] pos) {
		return pos[0] >= 0 && pos[1] >= 0 && pos[0] < mapWidth && pos[1] < mapHeight;
	}

	private static void setPage(int page) {
		int current;
		// Skips the call when the palette is already current.
		if((current = backdrop.currentPalette) == page) {
			return;
		}

		backdrop.setPaletteIndex(page);
	}

	private static void refreshPage() {
		int page;
		// Level 0 uses roundGolferNumber and other levels use their value mask. Both are 1-based, hence
		// the -1.
		setPage((page = playerOnTurn == 0 ? roundGolferNumber : playerType(playerOnTurn)) - 1);
	}

	private static void computeGolferOffset(int kind) {
		golferOffsetX = clubGroup == 4 ? (kind == 7 ? -40 : -40) : (clubGroup == 3 ? (kind == 4 ? -53 : -48) : (clubGroup == 2 ? (kind == 4 ? -53 : -40) : (clubGroup == 1 ? (kind == 2 ? -55 : -51) : -76)));
	}

	private static void applyOffset(int kind) {
		computeGolferOffset(kind);
		setSlotFrame(0, kind);
	}

	private static boolean isGolferAnimDone() {
		return isSlotDone(0);
	}

	private static void checkPrompt() {
		if(!isGolferAnimDone() || !isActive(playerOnTurn) || !skipComputerShot) {
			if(!roundPaused) {
				updateSlot(0);
			}

		}
	}

	private static void switchGameState(int phase) {
		gameState = phase;
	}

	private static void endRound() {
		fillColumn(roundFormat);
		setEntry(findDisabledEntry(), aimAngle, true);
		boolean lastColumn = roundHoleIndex == roundHoleCount - 1;
		if(roundKind == 5) {
			// In level 5 with roundFormat 1, a lead or win fills every remaining slot. The turn is
			// then treated as the last column, so no state is saved.
			if(roundFormat == 1 && !lastColumn && (isMatchLost() || isGoalMet())) {
				int columns = columnSize(roundFormat);
				int freeSlot = findDisabledEntry();
				int seed = isMatchLost() ? 1 : 0;

				for(int slot = freeSlot; slot < roundHoleCount; ++slot) {
					for(int col = 0; col < columns; ++col) {
						byte[] gridRow;
						int rowIdx;
						byte value;
						if(col == 0) {
							gridRow = grid[col];
							rowIdx = slot;
							value = (byte)seed;
						} else {
							gridRow = grid[col];
							rowIdx = slot;
							value = 0;
						}

						gridRow[rowIdx] = value;
						cardTotals[col] += grid[col][slot];
					}

					setEntry(slot, entryValue(slot), true);
				}

				lastColumn = true;
			}

			readCursor();
			if(!lastColumn) {
				saveState();
				lastPositions[1] = courseIndex;
			} else {
				cleared = false;
				awardEventResult(courseIndex, currentEvent);
			}
		} else {
			readCursor();
		}

		recordResult(lastColumn);
		dismissPanel();
		finish();
		switchGameState(16);
		setScreen(-1);
		roundState = -1;
		clearInputFlags();
		resetCounters(1);
		// Runs last so the stored record reflects the result and phase set above.
		syncRecordStore(true);
	}

	private static String getPlayerName(int index) {
		// Slot 0 in level 5 shows careerGolferName instead of a string-table entry.
		return index == 0 && roundKind == 5 ? careerGolferName : getString(itemIcons[index]);
	}

	private static String stripPrefix(String text) {
		int indexOf;
		// Drops everything up to the first space, so "A B C" becomes "B C". Text without a space
		// is returned unchanged.
		return (indexOf = text.indexOf(" ")) >= 0 ? text.substring(indexOf + 1, text.length()) : text;
	}

	private static int powerStatOf(int index) {
		return lowNibble(playerStatsPacked[index]);
	}

	private static int accuracyStatOf(int index) {
		return secondNibble(playerStatsPacked[index]);
	}

	private static int recoveryStatOf(int index) {
		return thirdNibble(playerStatsPacked[index]);
	}

	private static int spinStatOf(int index) {
		return fourthNibble(playerStatsPacked[index]);
	}

	private static int toPercent(int value) {
		// Maps v to (v + 5) * 10: 0 gives 50 and 5 gives 100.
		return (value + 5) * 100 / 10;
	}

	private static int presetStatsOf(int level, int stage) {
		// presetStatTable is three rows of five, so level must be 1..5 and stage 0..2. Level 2 at
		// stage 1 reads index 6.
		return presetStatTable[stage * 5 + (level - 1)];
	}

	private static int currentRate() {
		int kind;
		// Tables are 16.16 factors indexed by recoveryStatOf, which must be 0..6. deepRoughMeterSpeeds falls from
		// 2.2 to 1.0 in steps of 0.2, roughMeterSpeeds from 1.6 to 1.0, bunkerMeterSpeeds from 2.8 to 1.0. Type-2
		// terrain uses 0.75 and all other terrain 1.0.
		return (kind = terrainKind(playerPos[0] >> 16, playerPos[1] >> 16)) == 6 ? deepRoughMeterSpeeds[recoveryStatOf(playerOnTurn)] : (kind == 0 ? roughMeterSpeeds[recoveryStatOf(playerOnTurn)] : (kind == 3 ? bunkerMeterSpeeds[recoveryStatOf(playerOnTurn)] : (kind == 3 ? bunkerMeterSpeeds[recoveryStatOf(playerOnTurn)] : (kind == 2 ? 49152 : 65536))));
	}

	private static int currentRateScaled() {
		return currentRate() * 4;
	}

	private static int tileDimension() {
		return 16;
	}

	private static int ruleValue(int level, int stage) {
		int value;
		// A stored value equal to careerGolfer is reported as 5.
		return (value = levelTable[level][stage][10]) == careerGolfer ? 5 : value;
	}

	private static void setPlayerType(int index, int type) {
		playerTypeFlags[index] = type;
		int diff = difficulty;
		int[] icons;
		int slot;
		int iconIndex;
		int base;
		int level;
		switch(type) {
			case 0:
				if(roundKind == 5) {
					playerStatsPacked[index] = careerGolferStats;
					icons = itemIcons;
					slot = index;
					iconIndex = 163;
				} else if(roundKind == 1) {
					playerStatsPacked[index] = presetStatTable[10 + (roundGolferNumber - 1)];
					icons = itemIcons;
					slot = index;
					base = 19;
					level = roundGolferNumber;
					iconIndex = base + level;
				} else {
					playerStatsPacked[index] = presetStatTable[diff * 5 + (roundGolferNumber - 1)];
					icons = itemIcons;
					slot = index;
					iconIndex = 163;
				}
				break;
			// Type 10 only records the flag word. It leaves playerStatsPacked and itemIcons unchanged.
			case 10:
				return;
			default:
				if(columnSize(roundFormat) == 10) {
					// iconCodes holds three rows of nine, so diff must be 0..2 and type 1..9.
					playerStatsPacked[index] = iconCodes[diff * (iconCodes.length / 3) + (type - 1)];
					icons = itemIcons;
					slot = index;
					iconIndex = 26 + type - 1;
				} else {
					playerStatsPacked[index] = presetStatTable[diff * 5 + (type - 1)];
					icons = itemIcons;
					slot = index;
					base = 19;
					level = type;
					iconIndex = base + level;
				}
		}

		icons[slot] = iconIndex;
	}

	private static int isSmallIndex(int value) {
		return value <= 8 ? 0 : 1;
	}

	private static int getFrameOffset(int index) {
		return rowCache[playerOnTurn][index];
	}

	private static int getFrameSize(int index) {
		return colCache[playerOnTurn][index];
	}

	private static int scaleWeight(int index) {
		// iconOffsets holds a pair per price (0..6), chosen by whether index is above 8. A weight
		// of 100 with scale 232 gives 100 * 232 >> 8 = 90.
		short scale = iconOffsets[isSmallIndex(index) + 2 * powerStatOf(playerOnTurn)];
		return cellWeights[index] * scale >> 8;
	}

	private static int scaleRatio(int index) {
		return cellRatios[index] * 256 >> 8;
	}

	private static boolean isHumanGolfer(int index) {
		return playerType(index) == 0;
	}

	private static boolean isActive(int index) {
		// Only types 1..5 count as active. 0 and 10 do not.
		return playerTypeFlags[index] >= 1 && playerTypeFlags[index] <= 5;
	}

	private static void updateHint() {
		if(!isGolferAnimDone()) {
			checkPrompt();
		}

		int hintCount = 0;
		if(cameraPitch == -1) {
			String text = "";
			boolean added = false;
			int hintType = -2;
			boolean canHint = false;
			// each level shows this hint only once, tracked by one bit per level
			if((fillByte & 1 << playerOnTurn) == 0 && !isDisabled() && !isOnPuttingGreen(playerPos) && paletteAt(currentBallPos) == 2 && holeStrokeCount < readLevelByte(aimAngle) - 1) {
				canHint = true;
				if(shotOutcome != 3) {
					added = true;
					text = text + getString(140);
					hintType = 5;
				}
			}

			boolean pairHint = false;
			if(isHumanGolfer(playerOnTurn) && !isOnPuttingGreen(playerPos) && !isDisabled() && isOnPuttingGreen(currentBallPos) && pathDistance(currentBallPos, targetPos) < 6 && shotOutcome != 3) {
				if(added) {
					text = text + "\n";
				}

				text = text + getString(139);
				added = true;
				pairHint = true;
				hintType = 5;
			}

			if(isHumanGolfer(playerOnTurn) && !isDisabled()) {
				// This prefix does not set added, so it only appears when another hint is already
				// being shown.
				if(canHint && lockedSwingPower == aimPowerPercent && getSwingAccuracy() == 0) {
					text = getString(150) + "\n" + text;
				} else if(paletteAt(currentBallPos) == 2 && !isOnPuttingGreen(playerPos) && !pairHint && shotOutcome != 3) {
					text = getString(141) + "\n" + text;
					added = true;
				}
			}

			if(added) {
				if(isDialogActive()) {
					return;
				}

				// Returning early while a dialog is open leaves cameraPitch at -1 and skips the
				// fillByte update, so the hints are rebuilt on the next call.
				queueSoundEffect(hintType);
				setPanel(activeScreen, 0);
				setOverlay(titleFont, 0);
				showMessage(text, 120, 160, 3, 6, 106, 25);
				// cameraPitch is the message countdown: -1 means no message, and 35 starts one. It
				// drops by one on every call.
				cameraPitch = 35;
			}

			// The bit is set whenever the hint qualified, even if shotOutcome 3 kept its text from
			// showing, so the hint is used up for that level.
			if(canHint) {
				fillByte |= 1 << playerOnTurn;
			}
		}

		--cameraPitch;
		// Any of these pending bits cuts the countdown short.
		if((keysPressed & 16416) != 0) {
			finish();
			cameraPitch = 0;
		}

		// When the countdown ends, an active level with a pending action moves to phase 19 instead
		// of finishing the action.
		if(cameraPitch <= 0) {
			cameraPitch = -1;
			if(!isHumanGolfer(playerOnTurn) && skipComputerShot) {
				switchGameState(19);
				return;
			}

			endShotWait();
		}
	}

    // ===== 常量 =====
    public static final int[] courseSceneryIds = { 0, 1 };

    public static final int slotCount = pairCount + 1;
    public static final int maxSlot = slotCount - 1;
    public static final int SCALE_DIVISOR = 75 / (itemCount + 2);

    public static int frameBudget = 1500;
    public static int scrollX;
    public static int mutedMusicIndex;
    public static SpriteFont iconSprite;
    public static int[] slotValues = new int[4];
    public static int[] slotTargets = new int[4];
    public static boolean[] slotFlags = new boolean[4];
    public static int holeIndex;
    public static int promptTimer;
    public static int resultTimer;
    public static boolean pendingRefresh = false;
    public static int stepIndex;
    public static int[][] mapActorPositions;
    public static int[] cameraPos = new int[3];
    public static int levelWidth;
    public static int levelHeight;
    public static short[] tileLookup = null;
    public static byte[] tileTypes = null;
    public static short[] tileIndices = null;
    public static byte[] levelExtraData = null;
    public static short[] tileMasks = null;
    public static int sheetColumns;
    public static int sheetRows;
    public static int[] tileSpans = { 22, 20, 22, 22 };
    public static int[] rowOffsets;
    public static int[] slotPositionsX = new int[3];
    public static int[] slotPositionsY = new int[3];
    public static SpriteFont collisionAtlas;
    public static boolean overlayShown;
    public static int phaseCounter;
    public static int streakCount;
    public static int layoutState;
    public static int mapOriginX;
    public static int mapOriginY;
    public static boolean isLevelReady;
    public static int selectionIndex;
    public static int[][] candidates;
    public static int maskTileCount;
    public static int dirtyMask;
    public static boolean careerNotStarted;

    private static void updateResults() {
        // A negative timer marks the first call of the result phase. The block sets it to 50 at
        // its end, so the setup runs only once per phase.
        if (resultTimer < 0) {
            deltaTime = 0;
            // A positive delta means more strokes than the stored level byte, and a negative one
            // means fewer. A stroke count of 1 is checked first and outranks every delta.
            int delta = holeStrokeCount - readLevelByte(aimAngle);
            String text = "";
            int icon = 0;
            int align = 7;
            int yOffset = 105;
            int timeBonus = 0;
            holeBonusText = null;
            int amount;

            if (holeStrokeCount == 1) {
                icon = 129;
                align = 3;
                yOffset = 104;
                if (!isDisabled()) {
                    queueSoundEffect(20);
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
            if (isHumanGolfer(playerOnTurn)
                    && !isOnPuttingGreen(playerPos)
                    && delta <= 0) {
                resetStreak();
                applyOffset(10);
            }

            // The bonus is recorded and shown only outside auto play and while the mode is idle.
            if (timeBonus > 0
                    && !careerNotStarted
                    && isHumanGolfer(playerOnTurn)) {
                deltaTime = timeBonus;
                pendingScore = timeBonus;
                holeBonusText = formatNumber(timeBonus);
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
        if (!isGolferAnimDone()) {
            checkPrompt();
            return;
        }

        // Each call after the first takes two off the timer, once here and once in the test below,
        // so the 50 set above lasts about 25 calls. In trial mode the timer is forced to -1 and
        // the phase changes on this same call.
        resultTimer = isDisabled() ? -1 : resultTimer - 1;
        // After the phase change the timer is left below zero, so the next call runs the setup
        // block again.
        if (resultTimer-- <= 0) {
            switchGameState(19);
            holeBonusText = null;
        }
    }
    // The low three 0..15 nibbles of a packed golfer stat word; fourthNibble is the top one.
    private static int lowNibble(int value) {
        return value & 15;
    }

    private static int secondNibble(int value) {
        return value >> 4 & 15;
    }

    private static int thirdNibble(int value) {
        return value >> 8 & 15;
    }

    /**
     * A player's type without the top four "hole finished" bits: 0 human, 1..9 a computer golfer,
     * 10 an empty slot.
     */
    private static int playerType(int index) {
        return playerTypeFlags[index] & 0xfffffff;
    }

    // True once any of the top four bits marks the player's hole as finished.
    private static boolean hasHoleFinished(int index) {
        return (playerTypeFlags[index] & 0xf0000000) != 0;
    }

    // The help pages' swing demo (startSwingDemo) sets countdownMode; play there has no wind, hints,
    // jingles, result waits or other players' markers.
    private static boolean isDisabled() {
        return countdownMode != 0;
    }

    // Steps fadeLevel towards fadeTarget by fadeStep and darkens the screen by that alpha.
    private static void drawFade(Graphics g) {
        if (fadeLevel < fadeTarget) {
            fadeLevel = Math.min(fadeLevel + fadeStep, fadeTarget);
        } else if (fadeLevel > fadeTarget) {
            fadeLevel = Math.max(fadeLevel - fadeStep, fadeTarget);
        }
        if (fadeLevel > 0) {
            fillTranslucentRect(g, 0, 0, 240, 320, 0, fadeLevel);
        }
    }

    // Switches to the overhead map view; cameraFlag makes it take its zoom from the aim cursor.
    private static void startRound() {
        setScreen(1);
        cameraFlag = true;
    }

    // Drops the latched "skip this computer shot" request.
    private static void clearInputFlags() {
        skipComputerShot = false;
        computerShotSkipped = false;
    }

    // Each player's result on the hole about to start, read by fillColumn when it ends.
    private static void resetScores() {
        playerResults = ballStates = new byte[10];
    }

    // Aims at the pin with the longest club that reaches it, then clamps the aim to that club.
    private static void resetAim() {
        copyVector(aimPoint, targetPos);
        advanceCursor(pathDistance(playerPos, targetPos));
        clampCameraToTarget();
    }

    // Moves on to the round's next unplayed hole, if any is left.
    private static void readCursor() {
        if (resolveCurrentHole()) {
            aimAngle = resolvedHole;
            courseIndex = resolvedCourse;
        }
    }

    private static void resetStreak() {
        streakCount = 0;
    }

    /**
     * Hands the green loaded in level step 2 (cellMap, mapColumns x mapPadRows, one height per 8
     * units) and its origin from script record 3 to heightAt, and its normals to shadeCell.
     */
    private static void initTerrain() {
        heights = cellMap;
        heightGridWidth = mapColumns;
        heightGridHeight = mapPadRows;
        heightOriginX = greenGridOriginX = mapOriginX;
        heightOriginY = greenGridOriginY = mapOriginY;
        prepareHeightMap();
        greenGridNormals = normals;
    }

    // Club tables hold 7 levels per club; power follows the golfer's first stat, spin the fourth.
    private static int clubPowerOf(int club) {
        return readColumnA(powerStatOf(playerOnTurn), club);
    }

    private static int rotationOf(int club) {
        return readColumnB(spinStatOf(playerOnTurn), club);
    }

    // A recorded shot starts with no landing marks and no obstacle hits.
    private static void resetBestScore() {
        releaseEvents();
        obstacleHitCount = 0;
    }

    /**
     * Ground response in 16.16 per terrain kind: 0 rough, 1 fairway, 2 green, 3 bunker, 4 water,
     * 5, 6 deep rough. rollFriction row 1 is for putters, which roll with a 1.5 s step: kept under
     * 1 / 12 on the green so the eightfold friction over the cup cannot turn the ball round.
     */
    public static final int[][] rollFriction = {{98304, 39322, 26214, 393216, 393216, 65536, 196608},
            {13107, 9830, 5243, 26214, 26214, 9830, 19661}};
    // Share of tangential speed kept on a bounce; 5/7 (46811) and below would reverse it.
    public static final int[] bounceGrip = {52429, 58982, 55705, 47186, 47186, 58982, 49152};
    // Share of the landing speed sent back up along the normal.
    public static final int[] bounceDamping = {13107, 22938, 16384, 3277, 0, 22938, 6554};

    private static int rollFrictionOf(int kind, int putter) {
        return rollFriction[putter][kind];
    }

    private static int blendFactor(int kind, int putter) {
        return bounceGrip[kind];
    }

    private static int dampingFactor(int kind, int putter) {
        return bounceDamping[kind];
    }

    /**
     * Tests the step from prev to pos against the cup, 0.25 units in radius. A ball slower than 4.0
     * there drops in (shotResult 3); a faster one rides over it, holeState 1 while over the cup and
     * 2 once past it. Offsets are 8.8, as in isNearHole.
     */
    private static void updateGroundContact(int[] spin, int[] vel, int[] pos, int[] prev, int[] acc, int dt) {
        long stepX = pos[0] - prev[0] >> 8;
        long stepY = pos[1] - prev[1] >> 8;
        long toHoleX = holePosition[0] - prev[0] >> 8;
        long toHoleY = holePosition[1] - prev[1] >> 8;
        long length2 = stepX * stepX + stepY * stepY;
        // Fraction of the step, 0..256, at the point closest to the hole.
        long t = length2 == 0 ? 0 : (toHoleX * stepX + toHoleY * stepY << 8) / length2;
        t = t < 0 ? 0 : t > 256 ? 256 : t;
        long dx = toHoleX - (stepX * t >> 8);
        long dy = toHoleY - (stepY * t >> 8);
        if (dx * dx + dy * dy >= 4096L) {
            if (holeState == 1) {
                holeState = 2;
            }
            return;
        }
        holeState = 1;
        rollCount++;
        setVector(tempVectorA, vel[0], vel[1], 0);
        if (vectorLength(tempVectorA) < 262144) {
            closestApproach = (int) approxSqrt(dx * dx + dy * dy);
            shotResult = 3;
        }
    }

    private static void loadStageSprites() {

        // Each stage owns three consecutive chunks, so slot 1 uses chunks 3 to 5. Chunk 6 and the
        // layer chunks 7 to 20 are shared by all stages. courseIndex must be 0 or 1.
        int num = courseSceneryIds[courseIndex] * 3;

        try {

            loadResources("" + '/' + 's');

            byte[] bytes = getChunk(0 + num);
            horizonTileFlips = getChunk(2 + num);
            horizonTileIds = getChunk(1 + num);

            horizonTileSheet = new SpriteFont();

            horizonTileSheet.loadData(getChunk(6), 0);

            // Chunks 7 to 13 fill layerDataA and chunks 14 to 20 fill layerDataB, one per slot of
            // the 7-entry arrays.
            for (int index = 0; index <= 6; index++) {
                layerDataA[index] = getChunk(7 + index);
                layerDataB[index] = getChunk(14 + index);
            }

            // Width and height must be read before toShortArray drops the header.
            sheetColumns = bytes[0] & 255;
            sheetRows = bytes[1] & 255;
            bgOffsetX = sheetColumns;
            horizonRowCount = sheetRows;
            flagArray = new int[sheetRows];
            lineEnds = new int[sheetRows];
            currentTiles = toShortArray(bytes);
            releaseResources();

            System.gc();
            System.gc();

            for (int i8 = 0; i8 < currentTiles.length; i8++) {
                if (currentTiles[i8] >= 0) {
                    horizonTileSheet.buildPaletteImages(0, currentTiles[i8], currentTiles[i8], -1);
                }
            }

            horizonTileSheet.remapFrames(
                    currentTiles.length, currentTiles
            );
            horizonTileSheet.releaseData();
            currentTiles = null;
            System.gc();
        } catch (Exception ex) {

        }

    }

    private static void loadStageBackground(int n) {

        // Unlike loadStageSprites, the slot is not multiplied by 3 here, so slot 1 reads chunk 2.
        int num = courseSceneryIds[n];
        tileShadeSheet = new SpriteFont();
        tileShadeSheet.loadData(getChunk(1 + num), 0);
        releaseChunk(1 + num);
        System.gc();
        tileShadeSheet.buildPaletteImages(0, 0, -1, -1);
        tileShadeSheet.releaseData();
        if (altSprite != null) {
            altSprite.buildPaletteImages(0, 0, -1, -1);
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
        terrainCodeSheet = instance;
        backgroundTiles = new short[array.length];
        // The tiles are copied, so later changes to the caller's array do not reach
        // backgroundTiles.
        System.arraycopy(array, 0, backgroundTiles, 0, array.length);

    }

    private static void fillLayerOne(short[] array, int n) {

        // This needs groundTileSheet from loadCollisionLayers. Every non-negative tile gets a palette
        // before remapFrames runs.
        for (int i0 = 0; i0 < array.length; i0++) {
            if (array[i0] >= 0) {
                groundTileSheet.buildPaletteImages(0, array[i0], array[i0], -1);
            }
        }

        groundTileSheet.remapFrames(n, array);

    }

    private static void fillLayerTwo(short[] array, int n) {

        for (int i1 = 0; i1 < array.length; i1++) {
            if (array[i1] >= 0) {
                overlayTileSheet.buildPaletteImages(0, array[i1], array[i1], -1);
            }
        }

        overlayTileSheet.remapFrames(n, array);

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

            groundTileSheet = new SpriteFont();
            groundTileSheet.loadData(getChunk(1), 0);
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
            overlayTileSheet = new SpriteFont();
            overlayTileSheet.loadData(getChunk(0), 0);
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
                loadStageBackground(courseIndex);
                releaseResources();
                // Each resource file holds nine levels of ten chunks each. Level 20 opens file h2,
                // and step 3 then reads chunks 20 to 29.
                loadResources("" + '/' + 'h' + n / 9);
                holeChunkBase = n % 9 * 10;
                return;
            }
            case 2: {
                int currentIndex = currentSlotIndex() + 1;
                // This step needs cursorSprite from step 0. It sets cursorSprite to null at its
                // end, so it cannot run twice without step 0 running again first.
                cellMap =
                        new short[cursorSprite.getFrameWidth(currentIndex)
                                * cursorSprite.getFrameHeight(currentIndex)];

                int[] colorBytes = cursorSprite.decodeFrame(currentIndex);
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
                levelHeaderData = getChunk(0 + holeChunkBase);
                frameIds = getChunk(1 + holeChunkBase);
                frameFlags = getChunk(2 + holeChunkBase);
                levelObjectData = getChunk(3 + holeChunkBase);
                tileTypes = getChunk(4 + holeChunkBase);
                cellFlagBits = getChunk(5 + holeChunkBase);
                overlayTileChunk = getChunk(6 + holeChunkBase);
                overlayIndexBytes = getChunk(7 + holeChunkBase);
                levelExtraData = getChunk(8 + holeChunkBase);
                levelScriptData = getChunk(9 + holeChunkBase);
                return;
            case 4:
                releaseResources();
                return;
            case 5:
                // The first two header bytes are width and height. toShortArray skips three header
                // bytes before the tile values start.
                levelWidth = levelHeaderData[0] & 255;
                levelHeight = levelHeaderData[1] & 255;
                holeTileColumns = levelWidth;
                holeTileRows = levelHeight;
                currentTiles = toShortArray(levelHeaderData);
                levelHeaderData = null;
                System.gc();
                mapTiles = toShortArray(levelObjectData);
                levelObjectData = null;
                System.gc();
                overlayTileFrames = toShortArray(overlayTileChunk);
                overlayTileChunk = null;
                System.gc();
                System.gc();
                return;
            case 7:
                currentTiles = loadCollisionLayers(currentTiles, overlayTileFrames);
                defaultTiles = tileData;
                overlayNormalIds = tileFlags;
                System.gc();
                return;
            case 8:
                remapTileIndices(currentTiles, frameIds);
                remapTileIndices(overlayTileFrames, overlayIndexBytes);
                tileIndices = new short[overlayIndexBytes.length];
                // A stored byte of 255 compares equal to -1 here, so index 255 cannot be told
                // apart from an empty entry.
                for (int n4 = 0; n4 < overlayIndexBytes.length; n4++) {
                    tileIndices[n4] =
                            overlayIndexBytes[n4] != -1
                                    ? (short) (overlayIndexBytes[n4] & 255) : -1;
                }
                overlayIndexBytes = null;
                // This needs collisionAtlas from step 7, and step 11 sets it to null afterwards.
                buildTileMasks(overlayTileFrames);
                overlayMap = tileIndices;
                blockMask = tileMasks;
                return;
            case 9:
                rotatedMaskSlots = new Hashtable();
                maskTileCount = tileFlags.length;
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
                saveData = tileTypes;
                compactTilesWithRemap(mapTiles);
                cellTiles = remapTileIds;
                remapTileIds = mergedTileShapeIds;
                overlayTileFrames = null;
                collisionAtlas = null;
                mapTiles = null;
                System.gc();
                return;
            case 12:
                compactColors();
                mask = overlayMap;
                slopeGridFlatMask = blockMask;
                slopeGridRecordIds = overlayNormalIds;
                slopeGridVectors = collisionTable;
                return;
            case 13: {
                // Tiles are 16 pixels wide and stored in 16.16 fixed point, so 20 tiles give
                // 20*16*65536 = 20971520. Widths come from one byte, and the largest, 255, stays
                // within int range.
                mapWidth = holeTileColumns * 16 * 65536;
                mapHeight = holeTileRows * 16 * 65536;

                Vector vector = new Vector();
                hitBoxCount = 0;
                animFrame = 0;
                objectTable = new int[800][];
                blockCount = 0;
                actors = new Sprite[100];
                mapActorPositions = new int[100][2];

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
                                loadedTeePos = new int[3];
                                loadedTeePos[0] = scaleDown(array[1] << 16);
                                loadedTeePos[1] = scaleDown(array[2] << 16);
                            }
                            break;

                        case 2:
                            objectTable[animFrame] = new int[11];
                            objectTable[animFrame][0] = scaleDown(array[1] << 16);
                            objectTable[animFrame][1] = scaleDown(array[2] << 16);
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
                            mapOriginY = scaleDown(array[2]);
                            if (array[3] + 1 == mapColumns
                                    && array[4] + 1 == mapPadRows) {
                                mapColumns = array[3] + 1;
                                mapPadRows = array[4] + 1;
                            }
                            break;

                        case 5: {
                            int[] array2 = new int[3];
                            array2[0] = scaleDown(array[1] << 16);
                            array2[1] = scaleDown(array[2] << 16);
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
                                        scaleDown(array[2] << 16);
                                hitBoxes[(hitBoxCount << 2) + 2] =
                                        scaleDown(array[3] << 16);
                                hitBoxes[(hitBoxCount << 2) + 3] =
                                        scaleDown(array[4] << 16);
                                hitBoxCount++;
                            }
                            break;

                        case 9: {
                            // actors and mapActorPositions both hold 100 entries, and later type-9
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
                            sprite.sequence = sprites[array[3] - 1 + 2];
                            sprite.transform = array[5];
                            sprite.startSequence(array[4]);
                            actors[blockCount] = sprite;
                            mapActorPositions[blockCount][0] =
                                    scaleDown(array[1] << 16);
                            mapActorPositions[blockCount][1] =
                                    scaleDown(array[2] << 16);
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
                holeWaypoints = candidates;
                holePos = holePosition = targetPos;
                lookupRoute = teePos = loadedTeePos;
                entryCount = objectCount = animFrame;
                courseObjects = obstacles = objects = objectTable;
                levelScriptData = null;
                sortEntries();
                levelHeaderData = null;
                currentTiles = null;
                levelObjectData = null;
                mapTiles = null;
                overlayTileChunk = null;
                overlayTileFrames = null;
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
                int[] colorBytes = collisionAtlas.decodeFrame(n);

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
                    roundHoleIndex = findDisabledEntry();
                    needsRedraw = false;
                    fontSprite.frameImages = null;
                    fontSprite.frameImages = null;
                    titleFont.frameImages = null;
                    activeScreen.frameImages = null;
                    menuSprite.frameImages = null;
                    fontSprite.frameImages = null;
                    iconSprite.frameImages = null;
                    releaseHoleAssets();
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
                    buildMinimap();
                    return;

                case 20:
                    initTerrain();
                    return;

                case 21:
                    for (int i = 0; i < 2; i++) {
                        resetSlot(i);
                        int layer = powerStatOf(i);
                        rowCache[i] = readUnsignedShorts(layerDataA[layer], 11);
                        colCache[i] = readUnsignedShorts(layerDataB[layer], 11);
                    }

                    startGame(false);
                    return;

                case 22:
                    dirtyMask = -1;
                    return;

                case 23:
                    if (isKeyPressed(-13631489)) {
                        releaseResources();
                        playMusicTrack(23 + courseSceneryIds[courseIndex]);
                        if (!soundSwitchOn) {
                            mutedMusicIndex = 23 + courseSceneryIds[courseIndex];
                        }
                        initLayout();
                        setMode(15);
                        return;
                    }
                    // Without the key press, the menu index steps back by one and nothing else
                    // happens.
                    stateTick--;
                    break;

                default:
                    if (state >= 4) {
                        if (state > 18) {
                            return;
                        }
                        // States 4 to 18 map to load steps 0 to 14. Step 6 has no case, so state
                        // 10 does nothing. Any exception in a step is swallowed and leaves that
                        // step partly done.
                        loadLevelStep(currentSlotIndex(), state - 1 - 3);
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
     * all, it passes 11 to takeClub.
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

        takeClub(i);
        updateProgressBar();
    }

    /**
     * Type two allows indices 9 to 10, types three, zero and six allow 3 to 8, and all others
     * allow 0 to 8.
     */
private static int lowerBound() {
        if (isOnPuttingGreen(playerPos)) {
            return 9;
        }

        if (!isInBunker(playerPos)
                && !isInRough(playerPos)
                && !isInDeepRough(playerPos)) {
            return 0;
        }

        return 3;
    }

    private static int upperBound() {
        if (isOnPuttingGreen(playerPos)) {
            return 10;
        }
        return 8;
    }
    public static final int LIMIT_NEXT = pairCount + 1;
    public static final int LIMIT_PREV = LIMIT_NEXT - 1;
    public static final int THIRD_OF_27 = abs(-27) / 3;
    public static final int BASE_OFFSET_COPY = itemCount;
    public static final int SCALED_75 = 75 / (itemCount + 2);
    public static int selectedItem = -1;
    public static int pendingItem = -1;
    public static int timer;
    public static int subState;
    public static int waitTicks;
    public static int menuIndex;
    public static int lastSelected = -1;
    public static int previousState = -2;
    public static Player musicPlayer;
    // Ground normal used on flat ground (16.16 fixed point)
    public static final int[] UP_NORMAL = {0, 0, 65536};
    public static int[] viewPoint = new int[3];
    public static int[] holePosition;
    public static int spinForward;
    public static int spinSide;
    public static int strokeCount;
    public static int[][] obstacles;
    public static int focusIndex = -1;
    public static SpriteFont font;
    public static int[] shotDirection = new int[3];
    public static int[] tempVectorA = new int[3];
    public static int[] tempVectorB = new int[3];
    public static short[] slotMarks;
    public static int[] clubLoft;
    public static int[] ballVelocity;
    public static int[] launchDirection;
    public static int[] groundNormal;
    public static int[] acceleration;
    public static int[] ballSpin;
    public static int[] windForce;
    public static int flightPhase;
    public static int launchAngle;
    public static int closestApproach;
    public static boolean justBounced;
    public static int bounceCount;
    public static int rollCount;
    public static byte holeState;
    public static int hitFlags;
    public static int[] spinPush;
    public static int spinTicks;
    public static int[][] trailPoints;
    public static int trailCount;
    public static int penaltyCount;
    public static int strokeWeight;
    public static int shotResult;
    public static int shotDistance;
    public static int rollStartIndex;
    public static int firstBounceIndex;
    public static int apexIndex;
    public static int holedIndex;
    public static int stopIndex;
    public static int landingEffect;
    public static int windStrength;
    public static int windDirection;
    public static long lastTime;
    public static int rollUpdated;
    public static int effectTimer;
    public static short soundVolume;
    
    private static int computeFrame(int putterFlag, int shotClubIndex, int powerPercent, int[] pos, int[] target, boolean reset, boolean skipRecord, boolean flatTerrain, boolean useRoute, boolean record, boolean preview, int dt) {
        return computeFrameSteer(putterFlag, shotClubIndex, powerPercent, pos, angleOfFixed(target[0] - pos[0], target[1] - pos[1]), reset, skipRecord, flatTerrain, useRoute, record, preview, dt);
    }
    
    // Simulates a whole shot from pos and returns the result code (1 and 2 end the shot early, 3 means holed)
private static int computeFrameSteer(int putterFlag, int shotClubIndex, int powerPercent, int[] pos, int heading, boolean reset, boolean skipRecord, boolean flatTerrain, boolean useRoute, boolean record, boolean preview, int dt) {
        final int n = rotationOf(shotClubIndex) << 16;
        final int n2 = clubLoft[shotClubIndex] << 16;
        // In preview mode all setup is skipped and the simulation continues from the current ball
        // state and phase.
        if (!preview) {
            if (!flatTerrain) {
                powerPercent = scaleWeight(powerPercent);
            }
            // powerPercent is a percentage of the club's power: 80 with a power of 200 gives 160.0.
            final int n3 = powerPercent * (clubPowerOf(shotClubIndex) << 16) / 100;
            shotResult = 0;
            penaltyCount = 0;
            strokeWeight = 1;
            // closestApproach starts at 10000; any lower value after the loop marks the shot as
            // holed.
            closestApproach = 10000;
            clearShotPoints();
            // 1000 marks rollStartIndex and holedIndex as unset until the recording code fills
            // them.
            rollStartIndex = 1000;
            holedIndex = 1000;
            stopIndex = 0;
            flightPlaybackIndex = 0;
            addShotPoint(pos[0], pos[1], pos[2]);
            setCellValue(viewPoint);
            // The y component is negated here and for the wind, so both share one sign convention.
            shotDirection[0] = cosFixed(heading) << 4;
            shotDirection[1] = -sinFixed(heading) << 4;
            launchAngle = n2;
            // Launch speed is power·88/60 (5767168 is 88.0, 3932160 is 60.0), so power 60.0 gives
            // 88.0. Spin below scales with 60 divided by rotationOf.
            final int fixedMulDiv = fixedMulDiv(5767168, n3, 3932160);
            final int fixedDiv = fixedDiv(3932160, n);
            final int fixedMul = fixedMul(fixedMul(205887, 9175), fixedDiv);
            setVector(windForce, 0, 0, 0);
            if (reset) {
                setVector(windForce, 65536 * windStrength, 0, 0);
                rotateVector2D(windForce, windDirection);
                windForce[1] = -windForce[1];
            }
            // Backspin axis is perpendicular to the shot direction
            setVector(ballSpin, 0, 0, 65536);
            crossProduct(ballSpin, ballSpin, shotDirection);
            scaleVector(ballSpin, -fixedMul);
            copyVector(ballPosition, pos);
            copyVector(ballVelocity, shotDirection);
            // 655360 is 10.0, so launchAngle becomes the whole part of 10 divided by the loft. A
            // loft of 2 gives 5, and any loft above 10 gives 0, which takes the rolling branch
            // below.
            launchAngle = fixedDiv(655360, launchAngle) >> 16;
            ballVelocity[2] = sinDegrees(launchAngle);
            ballVelocity[0] = fixedMul(cosDegrees(launchAngle), ballVelocity[0]);
            ballVelocity[1] = fixedMul(cosDegrees(launchAngle), ballVelocity[1]);
            scaleVector(ballVelocity, fixedMulDiv);
            setVector(launchDirection, shotDirection[0], shotDirection[1], 0);
            setVector(acceleration, 0, 0, 0);
            // Loft 0 means a ground shot: it starts rolling at once on the terrain height, with
            // ten times the step.
            if (launchAngle == 0) {
                dt *= 10;
                startRolling();
                ballPosition[2] = heightAt(ballPosition[0], ballPosition[1]);
                rollStartIndex = 0;
            }
            else {
                flightPhase = 0;
            }
            justBounced = false;
            bounceCount = 0;
            rollCount = 0;
            firstBounceIndex = -1;
            apexIndex = -1;
            effectTimer = 0;
            if (record) {
                resetBestScore();
            }
            hitFlags = 0;
        }
        // array holds the position before each step and is refreshed only after the trail points
        // are added.
        final int[] array = new int[3];
        copyVector(array, ballPosition);
        // Buffer for searchHit: slot 0 hit flag, 1 obstacle index, 6 restitution, 7..9 surface
        // normal.
        final int[] array2 = new int[10];
        int steps = 0;
        int n4 = 0;
        int horizontalSpeed;
        // The loop continues while horizontal speed is at least 16384 (0.25), or stays between
        // 6553 and 16384 while rolling in phase 1 near the hole. It also ends after 1000 steps or
        // once n4 is set. Each isNearHole call in the condition may rewrite the velocity
        // through turnTowardHole.
        do {
            switch (flightPhase) {
                case 0: {
                    integrateBody(ballSpin, windForce, ballVelocity, ballPosition, acceleration, dt);
                    break;
                }
                case 1:
                case 2: {
                    int terrainAt;
                    if (flatTerrain) {
                        if (launchAngle != 0) {
                            terrainAt = 1;
                        }
                        else {
                            terrainAt = 2;
                        }
                    }
                    else {
                        terrainAt = terrainAt(ballPosition);
                        // Terrain 4 gives result 1 and a flagged terrain result 2; both only set
                        // n4, so the current step still completes.
                        if (terrainAt == 4) {
                            n4 = 1;
                            shotResult = 1;
                        }
                        if (isFlagSet(terrainAt)) {
                            n4 = 1;
                            shotResult = 2;
                        }
                    }
                    if (flatTerrain) {
                        copyVector(groundNormal, UP_NORMAL);
                    }
                    else {
                        shadeCell(groundNormal, ballPosition[0], ballPosition[1]);
                        // Doubling z before normalizing tilts a sloped normal back toward
                        // vertical, weakening the slope; flat normals stay as they are.
                        if (groundNormal[0] != 0 || groundNormal[1] != 0) {
                            groundNormal[2] <<= 1;
                            normalizeVector(groundNormal);
                        }
                    }
                    stepRolling(ballVelocity, ballPosition, acceleration, groundNormal, dt, rollFrictionOf(toPaletteIndex(terrainAt), putterFlag));
                    break;
                }
                default: {
                    break;
                }
            }
            // Leaving the bounds ends the shot with result 2 unless flatTerrain.
            if (!inBounds(ballPosition) && !flatTerrain) {
                shotResult = 2;
                break;
            }
            if (useRoute && flightPhase == 0) {
                resolveCollision(trailPoints[trailCount - 1], ballPosition, array2);
            }
            // Ball touched the ground while flying
            if (ballPosition[2] < 0 && flightPhase == 0) {
                if (flatTerrain) {
                    copyVector(groundNormal, UP_NORMAL);
                }
                else {
                    shadeCell(groundNormal, ballPosition[0], ballPosition[1]);
                }
                int n5;
                if (flatTerrain) {
                    n5 = 1;
                }
                else {
                    n5 = terrainAt(ballPosition);
                    final int surface = toPaletteIndex(n5);
                    if (record) {
                        switch (surface) {
                            case 1: {
                                addEvent(trailCount, 2);
                                landingEffect = 9;
                                break;
                            }
                            case 3: {
                                addEvent(trailCount, 0);
                                landingEffect = 8;
                                break;
                            }
                            case 4: {
                                addEvent(trailCount, 1);
                                firstBounceIndex = trailCount;
                                landingEffect = 11;
                                break;
                            }
                            case 0: {
                                addEvent(trailCount, 3);
                                landingEffect = 10;
                                break;
                            }
                            case 6: {
                                addEvent(trailCount, 4);
                                landingEffect = 10;
                                break;
                            }
                            case 2: {
                                landingEffect = 9;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
                if (n5 == 4) {
                    shotResult = 1;
                    break;
                }
                if (isFlagSet(n5)) {
                    shotResult = 2;
                    break;
                }
                // On palette 1 slopes, a grazing hit (|cos| under 50000, about 0.76) tilts the
                // normal halfway toward the reversed flight direction. Subtraction binds before
                // the shift, so each term is (n − d)/2.
                if (toPaletteIndex(n5) == 1 && (groundNormal[0] != 0 || groundNormal[1] != 0)) {
                    final int[] array3 = new int[3];
                    copyVector(array3, ballVelocity);
                    normalizeVector(array3);
                    if (abs(dotProduct(array3, groundNormal)) < 50000) {
                        groundNormal[0] = groundNormal[0] - array3[0] >> 1;
                        groundNormal[1] = groundNormal[1] - array3[1] >> 1;
                        groundNormal[2] = groundNormal[2] - array3[2] >> 1;
                    }
                }
                // Terrain 6 zeroes horizontal velocity before the bounce is computed.
                if (n5 == 6) {
                    ballVelocity[0] = 0;
                    ballVelocity[1] = 0;
                }
                // dotProduct is kept for the rebound below, after the normal component is removed
                // here.
                final int dotProduct = dotProduct(ballVelocity, groundNormal);
                ballVelocity[0] -= fixedMul(dotProduct, groundNormal[0]);
                ballVelocity[1] -= fixedMul(dotProduct, groundNormal[1]);
                ballVelocity[2] -= fixedMul(dotProduct, groundNormal[2]);
                // Hits on obstacle types 0 or 1 cancel all stored spin.
                if ((hitFlags & 3) != 0) {
                    ballSpin[0] = 0;
                    ballSpin[1] = 0;
                    ballSpin[2] = 0;
                    spinSide = 0;
                    spinForward = 0;
                    spinPush[0] = 0;
                    spinPush[1] = 0;
                }
                final int n6 = fixedMul(groundNormal[1], ballVelocity[2]) - fixedMul(groundNormal[2], ballVelocity[1]);
                final int n7 = fixedMul(groundNormal[2], ballVelocity[0]) - fixedMul(groundNormal[0], ballVelocity[2]);
                final int n8 = fixedMul(groundNormal[0], ballVelocity[1]) - fixedMul(groundNormal[1], ballVelocity[0]);
                final int n9 = fixedMul(groundNormal[1], ballSpin[2]) - fixedMul(groundNormal[2], ballSpin[1]);
                final int n10 = fixedMul(groundNormal[2], ballSpin[0]) - fixedMul(groundNormal[0], ballSpin[2]);
                final int n11 = fixedMul(groundNormal[0], ballSpin[1]) - fixedMul(groundNormal[1], ballSpin[0]);
                final int toPaletteIndex = toPaletteIndex(n5);
                // With blend b, n12 is 0.5·(7b − 5). At b = 1.0 the tangential velocity is kept
                // and the spin term below vanishes; b = 0.5 gives −0.75.
                final int n12 = fixedMul(32768, fixedMul(458752, blendFactor(toPaletteIndex, putterFlag)) - 327680);
                ballVelocity[0] = fixedMul(65536 - blendFactor(toPaletteIndex, putterFlag), n9) + fixedMul(n12, ballVelocity[0]);
                ballVelocity[1] = fixedMul(65536 - blendFactor(toPaletteIndex, putterFlag), n10) + fixedMul(n12, ballVelocity[1]);
                ballVelocity[2] = fixedMul(65536 - blendFactor(toPaletteIndex, putterFlag), n11) + fixedMul(n12, ballVelocity[2]);
                final int n13 = fixedMul(165536, blendFactor(toPaletteIndex, putterFlag) - 65536);
                ballSpin[0] += fixedMul(n13, n6);
                ballSpin[1] += fixedMul(n13, n7);
                ballSpin[2] += fixedMul(n13, n8);
                // The normal component was removed above and the recomputed terms lie along the
                // surface, so this leaves the ball with −damping·dot along the normal. A damping
                // of 0.5 sends it back at half its approach speed.
                final int fixedMul2 = fixedMul(dotProduct, dampingFactor(toPaletteIndex, putterFlag));
                ballVelocity[0] -= fixedMul(fixedMul2, groundNormal[0]);
                ballVelocity[1] -= fixedMul(fixedMul2, groundNormal[1]);
                ballVelocity[2] -= fixedMul(fixedMul2, groundNormal[2]);
                // Wind acts only until the first ground contact.
                setVector(windForce, 0, 0, 0);
                // A rebound rising at 0..2000 (under about 0.03) starts rolling, except in
                // skipRecord runs, which stop at the first bounce.
                if (ballVelocity[2] >= 0 && ballVelocity[2] <= 2000 && !skipRecord) {
                    startRolling();
                }
                ballPosition[2] = 0;
                justBounced = true;
                // The first bounce drops all spin and overrides the index set by the landing
                // marks.
                if (bounceCount++ == 0) {
                    firstBounceIndex = trailCount;
                    ballSpin[0] = 0;
                    ballSpin[1] = 0;
                    ballSpin[2] = 0;
                }
                if (skipRecord) {
                    break;
                }
            }
            if (!flatTerrain && (justBounced || flightPhase != 0)) {
                updateGroundContact(ballSpin, ballVelocity, ballPosition, array, acceleration, dt);
                rollUpdated = 1;
                if (shotResult == 3) {
                    break;
                }
            }
            if (record) {
                if (rollStartIndex == 1000 && flightPhase == 1) {
                    rollStartIndex = trailCount;
                }
                if (holedIndex == 1000 && shotResult == 3) {
                    holedIndex = trailCount;
                }
                // When dt is exactly 9829 or the ball is in phase 2, one point per step is
                // recorded; otherwise five points from 1/6 to 5/6 of the way.
                if (dt != 9829 && flightPhase != 2) {
                    // Interpolate extra trail points between the previous and the current position
                    for (int k = 1; k < 6; k++) {
                        addShotPoint(array[0] + (ballPosition[0] - array[0]) * k / 6, array[1] + (ballPosition[1] - array[1]) * k / 6,
                                array[2] + (ballPosition[2] - array[2]) * k / 6);
                    }
                }
                else {
                    addShotPoint(ballPosition[0], ballPosition[1], ballPosition[2]);
                }
            }
            copyVector(array, ballPosition);
            setVector(tempVectorA, ballVelocity[0], ballVelocity[1], 0);
            // stopIndex is the first trail index where horizontal speed drops under 32768 (0.5).
            if ((horizontalSpeed = vectorLength(tempVectorA)) < 32768 && stopIndex == 0) {
                stopIndex = trailCount;
            }
        } while ((horizontalSpeed >= 16384 || (launchAngle == 0 || horizontalSpeed >= 6553) && (horizontalSpeed >= 16384 || flightPhase == 1 && isNearHole(ballPosition, ballVelocity))
                && (horizontalSpeed >= 6553 || !isNearHole(ballPosition, ballVelocity))) && ++steps < 1000 && n4 == 0);
        // An obstacle hit can leave the ball on flagged terrain, so that terrain is checked once
        // more.
        if (hitFlags != 0 && shotResult != 2) {
            final int terrainAt2 = terrainAt(ballPosition);
            if (isFlagSet(terrainAt2)) {
                shotResult = 2;
            }
        }
        holeState = 0;
        if (closestApproach < 10000) {
            shotResult = 3;
            if (holedIndex == 1000) {
                holedIndex = trailCount;
            }
        }
        if (record) {
            // The playback's names for the recorded points: the ball drops in the cup (it leaves
            // the picture, the view stops following it, sound 7), it stops turning, it starts to
            // roll (sound 16), its first landing (the surface's effect), and from the apex on the
            // green close-up may show it.
            eventCount = landingTick = cupDropTick = viewFollowEndTick = holedIndex;
            firstTick = stopTick = stopIndex;
            rollStartTick = rollStartIndex;
            firstBounceTick = firstBounceIndex;
            landingEffectId = landingEffect;
            greenViewTick = apexIndex;
        }
        addShotPoint(ballPosition[0], ballPosition[1], ballPosition[2]);
        if (record && !skipRecord) {
            // 20 tail points normally, and only 2 when the shot ended with result 1 or 2.
            int n14 = 20;
            if (shotResult == 1 || shotResult == 2) {
                n14 = 2;
            }
            int n15 = ballPosition[0];
            int n16 = ballPosition[1];
            int n17 = ballPosition[2];
            int n18 = 0;
            int n19 = 0;
            int n20 = 0;
            int n21 = 0;
            int n22 = 0;
            int n23 = 0;
            if (shotResult == 3) {
                // Decelerating path that ends at the hole
                n18 = 2 * (holePosition[0] - n15) / 225;
                n19 = 2 * (holePosition[1] - n16) / 225;
                n20 = 2 * (holePosition[2] - n17) / 225;
                n21 = 15 * n18;
                n22 = 15 * n19;
                n23 = 15 * n20;
            }
            for (int k = 0; k < n14; ++k) {
                addShotPoint(n15, n16, n17);
                if (k < 15) {
                    n21 -= n18;
                    n22 -= n19;
                    n23 -= n20;
                    n15 += n21;
                    n16 += n22;
                    n17 += n23;
                }
            }
        }
        lastShotDistance = bestTime = pathDistance(trailPoints[0], trailPoints[trailCount - 1]);
        return shotResult;
    }
    
    private static void resolveCollision(final int[] array, final int[] array2, final int[] array3) {
        // Without horizontal movement no hit is searched and slot 0 reports none.
        if (array[0] == array2[0] && array[1] == array2[1]) {
            array3[0] = 0;
            return;
        }
        searchHit(array3, array, array2);
        int n;
        if (array3[0] == 1 && (n = array3[1]) != -1) {
            // Reflect the velocity on the hit surface (normal in slots 7..9, restitution in slot 6)
            final long n2 = (long) ballVelocity[0] * array3[7] + (long) ballVelocity[1] * array3[8] + (long) ballVelocity[2] * array3[9] >> 16;
            // n2 is v·n in 16.16, and shifting by 15 instead of 16 doubles it, so the velocity is
            // mirrored across the surface before restitution is applied.
            ballVelocity[0] -= (int)(n2 * array3[7] >> 15);
            ballVelocity[1] -= (int)(n2 * array3[8] >> 15);
            ballVelocity[2] -= (int)(n2 * array3[9] >> 15);
            ballVelocity[0] = (int)((long) ballVelocity[0] * array3[6] >> 16);
            ballVelocity[1] = (int)((long) ballVelocity[1] * array3[6] >> 16);
            // Type 31 surfaces always send the ball upward instead of scaling its vertical speed.
            if (obstacles[n][3] == 31) {
                if (ballVelocity[2] < 0) {
                    ballVelocity[2] = -ballVelocity[2];
                }
            }
            else {
                ballVelocity[2] = (int)((long) ballVelocity[2] * array3[6] >> 16);
            }
            // Java uses only the low five bits of a shift count, so types must stay in 0..31. Type
            // 31 sets the sign bit and makes hitFlags negative, which the later != 0 test still
            // counts.
            hitFlags |= 1 << obstacles[n][3];
            logObstacleHit(obstacles[n][3]);
        }
    }
    
    // One flight step: gravity, drag and lift from spin, plus wind
static void integrateBody(final int[] array, final int[] array2, final int[] array3, final int[] array4, final int[] array5, final int n) {
        final int speed = vectorLength(array3);
        final int spinRatio = fixedDiv(speed, vectorLength(array));
        final int e1 = fixedMul(1018, 2407);
        final int e2 = fixedMul(e1, speed);
        final int e3 = fixedMul(e2, speed);
        final int f2 = fixedDiv(6635, fixedMul(e3, 1008));
        final int n4 = 4547 + fixedMul(spinRatio, 64744);
        final int drag = fixedMul(spinRatio, 12384) + fixedMul(96012, signum(spinRatio));
        final int e4 = fixedMul(drag, f2);
        final int e5 = fixedMul(n4, f2);
        // Gravity is a constant −2108555 (about −32.17) on z. Drag acts along the velocity
        // direction, lift e6 is added to z only, and wind is added unchanged.
        setVector(array5, 0, 0, -2108555);
        final int n6 = -fixedMul(2108555, e4);
        // tempVectorA and tempVectorB are shared static scratch; the main loop, this method and
        // turnTowardHole all overwrite tempVectorA.
        copyVector(tempVectorA, array3);
        normalizeVector(tempVectorA);
        copyVector(tempVectorB, tempVectorA);
        scaleVector(tempVectorB, n6);
        array5[0] += tempVectorB[0];
        array5[1] += tempVectorB[1];
        array5[2] += tempVectorB[2];
        final int e6 = fixedMul(2108555, e5);
        copyVector(tempVectorB, tempVectorA);
        scaleVector(tempVectorB, e6);
        array5[0] += array2[0];
        array5[1] += array2[1];
        array5[2] += e6;
        long n11 = array3[0];
        long n12 = array3[1];
        long n13 = array3[2];
        // Velocity is updated first, then the position moves by the mean of old and new velocity;
        // n11..n13 keep the old values.
        array3[0] += fixedMul(array5[0], n);
        array3[1] += fixedMul(array5[1], n);
        array3[2] += fixedMul(array5[2], n);
        int vectorLength = (int)((array3[0] + n11) / 2L);
        int vectorLength2 = (int)((array3[1] + n12) / 2L);
        int vectorLength3 = (int)((array3[2] + n13) / 2L);
        array4[0] += fixedMul(vectorLength, n);
        array4[1] += fixedMul(vectorLength2, n);
        array4[2] += fixedMul(vectorLength3, n);
        // The apex is the first step before any bounce whose mean vertical velocity is negative.
        if (apexIndex < 0 && bounceCount == 0 && vectorLength3 < 0) {
            apexIndex = trailCount;
        }
        if (justBounced) {
            // On the first flight step after a bounce, more than 4 bounces or an upward speed
            // under 1000 halves horizontal speed and switches to rolling.
            if (bounceCount > 4 || (ballVelocity[2] >= 0 && ballVelocity[2] < 1000)) {
                ballVelocity[0] = ballVelocity[0] / 2;
                ballVelocity[1] = ballVelocity[1] / 2;
                startRolling();
            }
            justBounced = false;
        }
    }
    
    // Switches the ball to rolling and prepares the push from the stored spin
private static void startRolling() {
        flightPhase = 1;
        spinTicks = 50;
        // shotDirection stops being the aim and becomes the rolling direction.
        copyVector(shotDirection, ballVelocity);
        normalizeVector(shotDirection);
        // With hitFlags bit 1 set, spinPush is left untouched. Otherwise spinForward runs along
        // the new travel direction and spinSide across it.
        if ((hitFlags & 2) == 0) {
            spinPush[0] = spinForward * shotDirection[0] - spinSide * shotDirection[1];
            spinPush[1] = spinForward * shotDirection[1] + spinSide * shotDirection[0];
        }
    }
    
    // One rolling step on the ground with the given surface friction
private static void stepRolling(final int[] array, final int[] array2, final int[] array3, final int[] array4, final int n, final int n2) {
        // On palette 3 both the slope part of gravity and the spin push are skipped.
        final int b = paletteAt(array2) == 3 ? 1 : 0;
        // For a ground shot almost at rest (both speeds under 256) the slope is ignored; this
        // writes into the caller's normal array.
        if (launchAngle == 0 && abs(array[0]) < 256 && abs(array[1]) < 256) {
            array4[0] = 0;
            array4[1] = 0;
        }
        final long dotProduct = dotProduct(array, array4);
        final long n3 = array[0] + (dotProduct * array4[0] >> 16);
        final long n4 = array[1] + (dotProduct * array4[1] >> 16);
        final long n5 = array[2] + (dotProduct * array4[2] >> 16);
        array3[0] = 0;
        array3[1] = 0;
        array3[2] = -2108555;
        if (b == 0) {
            final long dotProduct2 = dotProduct(array3, array4);
            array3[0] -= (int)(dotProduct2 * array4[0] >> 16);
            array3[1] -= (int)(dotProduct2 * array4[1] >> 16);
            array3[2] -= (int)(dotProduct2 * array4[2] >> 16);
        }
        // spinTicks is decremented on every call because it is tested first. The push shrinks by a
        // tenth each step (1000, 900, 810) and applies only while ticks remain, outside the arena,
        // and off palette 3.
        if (spinTicks-- > 0 && !isPointNearPin(array2) && b == 0) {
            array3[0] += spinPush[0];
            array3[1] += spinPush[1];
            spinPush[0] = spinPush[0] * 9 / 10;
            spinPush[1] = spinPush[1] * 9 / 10;
        }
        long n10 = n2;
        // Friction is multiplied by 8 once holeState is 1 and at least one roll was counted.
        if (holeState == 1 && rollCount >= 1) {
            n10 <<= 3;
        }
        array3[0] = (int)(array3[0] - (n10 * n3 >> 16));
        array3[1] = (int)(array3[1] - (n10 * n4 >> 16));
        array3[2] = (int)(array3[2] - (n10 * n5 >> 16));
        final long n14 = array[0];
        final long n15 = array[1];
        array[0] += fixedMul(array3[0], n);
        array[1] += fixedMul(array3[1], n);
        array[2] += fixedMul(array3[2], n);
        // Stop the ball once it starts rolling back against the launch direction
        if (holeState == 0 && flightPhase != 2 && !isNearHole(ballPosition, ballVelocity) && launchAngle == 0
                && (fixedDiv(fixedMul(vectorLength(array), vectorLength(launchDirection)), dotProduct(array, launchDirection)) >> 4) < 0) {
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
            return;
        }
        // Position advances by the mean of old and new velocity, in x and y only.
        final int vectorLength = (int)((array[0] + n14) / 2L);
        final int vectorLength2 = (int)((array[1] + n15) / 2L);
        array2[0] += fixedMul(vectorLength, n);
        array2[1] += fixedMul(vectorLength2, n);
    }
    
    private static boolean isNearHole(final int[] array, final int[] array2) {
        final long n = holePosition[0] - array[0] >> 8;
        final long n2 = holePosition[1] - array[1] >> 8;
        final long n3 = n * n + n2 * n2;
        if (holeState > 0) {
            return false;
        }
        // Offsets are in 8.8, so 294912 is a radius of about 543/256 ≈ 2.12 units and 36864 is
        // 0.75 units. Inside the smaller radius the velocity is turned toward the hole. Any
        // holeState above zero returns false.
        if (n3 < 294912L) {
            if (n3 < 36864L) {
                turnTowardHole(array, array2);
            }
            return true;
        }
        return false;
    }
    
    // Turns the horizontal velocity towards the hole, keeping its speed
private static void turnTowardHole(final int[] array, final int[] array2) {
        final long n = holePosition[0] - array[0] >> 8;
        final long n2 = holePosition[1] - array[1] >> 8;
        final long approxSqrt = approxSqrt(n * n + n2 * n2);
        final long n3 = array2[0] >> 8;
        final long n4 = array2[1] >> 8;
        final long approxSqrt2 = approxSqrt(n3 * n3 + n4 * n4);
        // The scale is computed in 8.8 and shifted back to 16.16; the old horizontal speed is kept
        // but pointed at the hole.
        array2[0] = (int)(n * approxSqrt2 / approxSqrt) << 8;
        array2[1] = (int)(n2 * approxSqrt2 / approxSqrt) << 8;
        setVector(tempVectorA, array2[0], array2[1], 0);
        // If the redirected speed is below 1.0 it is multiplied by 3.5, since 163840 is 2.5 added
        // to the original.
        if (vectorLength(tempVectorA) < 65536) {
            array2[0] += fixedMul(array2[0], 163840);
            array2[1] += fixedMul(array2[1], 163840);
        }
    }
    public static int elapsed;
    public static int[] upwardAimPoint = new int[3];
    public static long bestCost2;
    public static int nearPinPointRun;
    public static int[] aimPoint;
    public static int plannedPowerPercent;
    
    private static void resolveCollision(int[] ballPos, int[] ballVel, int[] hitPos, int[] otherPos, int[] otherVel, int power) {
        int angle = angleOfFixed(hitPos[0] - otherPos[0], hitPos[1] - otherPos[1]);

        // Offset of both segment ends along the hit direction
        long dx = 28672 * cosFixed(angle) >> 12;
        // The y offset takes the negated sine; clampCameraToTarget uses the same sign for y.
        long dy = -28672 * sinFixed(angle) >> 12;

        long x1 = otherPos[0] + dx - targetPos[0];
        long y1 = otherPos[1] + dy - targetPos[1];

        long hitX = hitPos[0] - targetPos[0];
        long hitY = hitPos[1] - targetPos[1];

        long x2 = hitX + dx;
        long y2 = hitY + dy;

        // The check is skipped when both ends lie more than 48 * 1024 from the target along the
        // same axis, measured before the shift.
        if(min(abs((int) y1), abs((int) y2)) > 48 * 1024) return;
        if(min(abs((int) x1), abs((int) x2)) > 48 * 1024) return;

        // Coordinates drop to 1/256 here because b * b below is of fourth degree in them and must
        // stay within a long.
        x1 >>= 8;
        y1 >>= 8;
        x2 >>= 8;
        y2 >>= 8;
        
        // Quadratic coefficients of the segment/circle intersection
        long a = ((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1));
        long b = 2 * ((x2 - x1) * x1 + (y2 - y1) * y1);
        long c = (x1 * x1) + (y1 * y1);
        
        boolean snapped = false;
        if(a != 0) {
            boolean segmentHit = frameCounter == 2;
            boolean vertexHit = false;
            if(!segmentHit) {
                long hx = hitX >> 8;
                long hy = hitY >> 8;
                // Radii are compared in shifted units. 100 * 256 is a radius of 160 (40960
                // unshifted), and the 144 * 256 used for the wider test is a radius of 192.
                if((hx * hx) + (hy * hy) < 100 * 256) {
                    vertexHit = true;
                    segmentHit = true;
                } else {
                    // Closest point of the segment to the target
                    long t = -(b << 7) / a;
                    long s = 256 - t;
                    long px = (s * x1 + t * x2) >> 8;
                    long py = (s * y1 + t * y2) >> 8;
                    long distanceSquared = (px * px) + (py * py);
                    segmentHit = distanceSquared < 100 * 256 && t >= 0 && t <= 256;
                }
                if(aiLevel > 0) {
                    segmentHit = false;
                    vertexHit = false;
                }
            }

            int mul;
            long disc; 
            
            if(segmentHit) {
                // disc first holds the constant term c - r² and is overwritten with the
                // discriminant below.
                disc = c - 100 * 256;
                mul = 128;
                frameCounter = 2;
                
                if(cupDropTick > shotPointCount) {
                    cupDropTick = shotPointCount;
                    turnTowardHole(hitPos, ballVel);
                    snapped = true;
                }
                if(vertexHit) return;
            } else {
                disc = c - 144 * 256;
                mul = 100;
            }

            // A negative discriminant means the line misses the circle. In frameCounter 2 it is
            // clamped to 0, so the tangent point is used instead.
            if((disc = (b * b) - ((4 * a * disc))) < 0) {
                if(frameCounter != 2) return;
                disc = 0;
            }
            long root = approxSqrt(disc);

            // Roots are scaled so that 0x400 is the far end of the segment. (-b ± root) / (2a)
            // times 1024 is the same as shifting left by 9 and dividing by a.
            int t1 = (int) (((-b + root) << 9) / a);
            int t2 = (int) (((-b - root) << 9) / a);

            if(t1 > t2) {
                int tmp = t1;
                t1 = t2;
                t2 = tmp;
            }

            // t1 past 0x400 means the circle lies beyond the segment end. Outside frameCounter 2
            // this ends the check, as does t2 below 0.
            if(t1 > 0x400) {
                if(frameCounter != 2) return;
                else t2 = 0x400;
            }
            if(t2 < 0) {
                if(frameCounter != 2) return;
                else t2 = 0;
            }
            if(t2 > 0x400) return;
            
            // && binds tighter than ||, so the position moves when aiLevel is 0 during
            // frameCounter 2, or whenever pinContactCount is still below 1.
            if(aiLevel == 0 && frameCounter == 2 || pinContactCount < 1) {
                // t2 is in 1/1024 of the segment and the differences were shifted down by 8, so t2
                // * (x2 - x1) / 4 is the full-size offset. The end offsets cancel in x2 - x1, so
                // the move starts at otherPos, and t2 = 512 lands halfway toward the old hitPos.
                hitPos[0] = (int) (otherPos[0] + (t2 * (x2 - x1)) / 4 ) ;
                hitPos[1] = (int) (otherPos[1] + (t2 * (y2 - y1)) / 4 ) ;
            }
            
            if(snapped) return;
            // pinContactCount counts handled contacts. With a nonzero aiLevel, only the first contact
            // changes the velocity.
            pinContactCount++;
            
            if(aiLevel != 0 && pinContactCount > 1) return;

            long vx = targetPos[0] - hitPos[0];
            long vy = targetPos[1] - hitPos[1];
            long length;

            if(aiLevel != 0) {
                if((length = sqrt(vx*vx+vy*vy)) == 0) length = 1;
                // The vector is normalised to 16.16, so a unit vector has length 65536 and dot
                // products are shifted back by 16.
                vx = (vx << 16) / length;
                vy = (vy << 16) / length;

                copyVector(scratchVector, ballVel);
                scratchVector[2] = 0;
                normalizeVector(scratchVector);
                
                long dot = (scratchVector[0] * vx + scratchVector[1] * vy) >> 16;
                if(dot < -65000) {
                    // Moving straight at the target: turn by a random angle to either side
                    int turn = ((randomInRange(0, 1) == 0) ? 1 : -1) * randomInRange(341, 682);
                    int cosAngle = cosFixed(turn);
                    int sinAngle = sinFixed(turn);
                    rotate2D(scratchVector, cosAngle, sinAngle);
                    vx = -scratchVector[0];
                    vy = -scratchVector[1];
                }
            }

            if((length = sqrt(vx*vx+vy*vy)) == 0) length = 1;
            vx = (vx << 16) / length;
            vy = (vy << 16) / length;
            
            // This is the velocity component along the contact direction.
            long force = (ballVel[0] * vx + ballVel[1] * vy) >> 16;
            if(aiLevel != 0) mul = 256;
            
            // Velocity changes only for aiLevel 1 or while frameCounter is 2.
            if(aiLevel == 1 || frameCounter == 2) {
                long forceX = (force * vx) >> 16;
                long forceY = (force * vy) >> 16;
                // The normal component is removed (256 + mul) / 256 times. With mul 256 it is
                // fully mirrored, with mul 128 a normal speed of 1000 becomes -500, and with mul
                // 100 it becomes -390.
                forceX = (forceX * ((256 + mul))) / 256;
                forceY = (forceY * ((256 + mul))) / 256;
                ballVel[0] -= forceX;
                ballVel[1] -= forceY;
            }
            return;
        }

        // Degenerate segment
        if(frameCounter != 2 && c - 100 * 256 > 10) return;
        frameCounter = 2;
        shotOutcome = 3;
        if(cupDropTick > shotPointCount) {
            cupDropTick = shotPointCount;
        }
    }

    private static void clearShotPoints() {
        // Only the count is cleared; each entry is replaced with a new array when added again.
        shotPointCount = 0;
        trailCount = 0;
    }

    private static void addShotPoint(int px, int py, int pz) {        
        // Checkpoints beyond the array capacity are dropped silently.
        if(shotPointCount >= shotPoints.length) return;        

        shotPoints[shotPointCount] = new int[3];
        shotPoints[shotPointCount][0] = px; 
        shotPoints[shotPointCount][1] = py; 
        shotPoints[shotPointCount][2] = pz; 

        if(isNearPin(px, py)) {
            // nearPinPointRun counts the current run of in-arena shotPoints and restarts when the
            // previous checkpoint was outside.
            if(shotPointCount > 0 && !isNearPin(shotPoints[shotPointCount - 1][0], shotPoints[shotPointCount - 1][1])) {
                nearPinPointRun = 0;
            }
            nearPinPointRun++;
        }

        shotPointCount++;
        trailCount = shotPointCount;
    }

    private static void clampCameraToTarget() {        
        int r = scaledSpeed(100);
        long dist = clubReachAtPower(selectedClubIndex, r);
        
        boolean done = false;
        if(isOnPuttingGreen(playerPos)) {
            long distToTarget = pathDistance(playerPos, targetPos);
            copyVector(aimPoint, targetPos);
            
            // On a type-two position within reach, the aim stays exactly on the target and the
            // stepping below is skipped.
            if(dist >= distToTarget) done = true;
        }

        if(!done) { 
            int angle = angleOfFixed(aimPoint[0]-playerPos[0], aimPoint[1] - playerPos[1]);
            long dx = (cosFixed(angle)*(dist<<16)) >> 11;
            long dy = (sinFixed(angle)*(dist<<16)) >> 11;
            aimPoint[0] = playerPos[0] + (int) dx;
            aimPoint[1] = playerPos[1] - (int) dy;

            long d = planarDistance(playerPos,aimPoint) >> 16;
            
            int dix = 0;
            int diy = 0;

            if(dx > 0) dix = 1;
            else if(dx < 0) dix = -1;
            if(dy > 0) diy = 1;
            else if(dy < 0) diy = -1;

            // Step the point until its distance matches the limit exactly
            while(d != dist) {
                dx += 4096 * (d < dist?dix:-dix);
                dy += 4096 * (d < dist?diy:-diy);

                aimPoint[0] = playerPos[0] + (int) dx;
                aimPoint[1] = playerPos[1] - (int) dy;

                d = planarDistance(playerPos,aimPoint) >> 16;
            }
        }
        
        // The drag speeds are cleared after the aim point is final, and updateProgressBar reads
        // that new aimPoint.
        aimTurnRate = 0;
        aimDistanceRate = 0;
        updateProgressBar();
    }

    /**
     * This binary search over percentages 0 to 100 relies on computeDistanceLimit growing with the
     * percentage, as both of its formulas do for a non-negative offset. It returns -1 once the
     * distance leaves the current bracket. Otherwise it returns the upper end, so a distance
     * between the values for 37 and 38 gives 38.
     */
private static int powerForDistanceLimit(int distance) {
        int min = 0;
        int max = getFrameOffset(selectedClubIndex);
        int start = 0;
        int end = 100;
        
        // Binary search for the percentage giving this distance
        while(start < end) {
            if(distance < min || distance > max) return -1;
            int mid = (start + end) >> 1;
            int pos = computeDistanceLimit(selectedClubIndex, mid);
            
            if(start == mid || end == mid) break;
            if(pos == distance) return mid;
            if(pos < distance) {
                min = pos;
                start = mid;
            } else {
                max = pos;
                end = mid;
            }
        }
        return end;
    }
    
    /**
     * This is the same search against the 16.16 limit from clubReachAtPowerFixed.
     */
private static int powerForClubReach(int distance) {
        int min = 0;
        int max = getFrameSize(selectedClubIndex) << 16;
        int start = 0;
        int end = 100;
        
        while(start < end) {
            if(distance < min || distance > max) { return -1; }
            int mid = (start + end) >> 1;
            int pos = clubReachAtPowerFixed(selectedClubIndex, mid);
            
            if(start == mid || end == mid) break;
            if(pos == distance) return mid;
            if(pos < distance) {
                min = pos;
                start = mid;
            } else {
                max = pos;
                end = mid;
            }
        }
        return end;
    }

    private static int measureShotDistance(int depth) {
        setVector(upwardAimPoint,anchorPos[0],anchorPos[1]-(32*1024*64),0);
        computeFrame(isSmallIndex(selectedClubIndex), selectedClubIndex, depth, anchorPos, upwardAimPoint, false, true, true, false, false, false, 9829);
        return bestTime;
    }

    /**
     * The limit is linear in b when isSmallIndex is 1 and quadratic otherwise. With frame size 200
     * and b = 50, that gives 100 or 50.
     */
private static int clubReachAtPower(int a, int b) {
        if(isSmallIndex(a) == 1) {
            return (getFrameSize(a) * b) / 100;
        }
        return (getFrameSize(a) * b * b) / 10000;
    }
    
    /**
     * The linear form shifts first and keeps the fraction; the quadratic form truncates to whole
     * units before shifting. The linear product fits an int only while frame size times b stays
     * below 32768.
     */
private static int clubReachAtPowerFixed(int a, int b) {
        if(isSmallIndex(a) == 1) {
            return ((getFrameSize(a) << 16) * b) / 100;
        }
        return ((getFrameSize(a) * b * b) / 10000) << 16;
    }

    private static int computeDistanceLimit(int a, int b) {
        if(isSmallIndex(a) == 1) {
            return (getFrameOffset(a) * b) / 100;
        }
        return (getFrameOffset(a) * b * b) / 10000;
    }

    private static void chooseAutoAim() {
        cameraFlag = true;
        int maxPos = 100;
        int dist = pathDistance(playerPos,holeWaypoints[0]);
        boolean found = false;
        
        if(isHumanGolfer(playerOnTurn)) {
            copyVector(aimPoint, holeWaypoints[0]);
            int dist2 = pathDistance(playerPos,aimPoint);

            if(!hitTest(playerPos)) {
                maxPos = scaledSpeed(100);
            }
            long offsetLimit = clubReachAtPower(selectedClubIndex, maxPos);
            int moved;
             
            if(dist2 >= offsetLimit) {
                // This is the direction per unit of distance; it is halved here and doubled again
                // after scaling by offsetLimit.
                long dx = ((aimPoint[0] - playerPos[0]) / dist2) >> 1;
                long dy = ((aimPoint[1] - playerPos[1]) / dist2) >> 1;
                
                aimPoint[0] = (int) (playerPos[0] + ((offsetLimit * dx) << 1));
                aimPoint[1] = (int) (playerPos[1] + ((offsetLimit * dy) << 1));
                
                int type;
                if((type = terrainAt(aimPoint)) == 2) {
                    found = true;
                } else {
                    int[] md = null;
                    if(type == 1) {
                        md = new int[3];
                        copyVector(md, aimPoint);
                    }
                    // The search limit is converted to degrees: 512 and 819 out of 4096 become 45
                    // and 71 below.
                    int startAngle = isOnPuttingGreen(playerPos) ? 512 : 819;
                    startAngle = (startAngle * 360) / 4096;
                    
                    // Try rotating the point to both sides in growing steps
                    boolean cont = true;
                    int[] vec2 = new int[3];
                    int angle = 5;
                    // Each step tries +angle and then -angle, growing by 5 degrees. The inner loop
                    // negates angle twice, so it is positive again before growing. Each try starts
                    // from the saved vec2, so rotations do not accumulate.
                    while(angle <= startAngle && cont) {
                        copyVector(vec2, aimPoint);
                        for(int i = 1; i >= 0 && cont; i--, angle = -angle) {
                            subtractVectorsInPlace(aimPoint, playerPos);
                            rotateVector2D(aimPoint, angle);
                            addVectors(aimPoint, playerPos);
                            
                            // Terrain 2 is accepted at once; the first terrain 1 point is kept as
                            // a fallback.
                            int a3 = terrainAt(aimPoint);
                            if(a3 == 2) {
                                cont = false;
                                found = true;
                                break;
                            }
                            
                            if(md == null && a3 == 1) {
                                md = new int[3];
                                copyVector(md, aimPoint);
                            }
                            copyVector(aimPoint, vec2);
                        }
                        angle += 5;
                    }

                    if(cont && md != null) {
                        copyVector(aimPoint, md);
                        found = true;
                    }
                }
                moved = (int) offsetLimit;
            } else {
                copyVector(aimPoint, holeWaypoints[0]);
                found = true;
                moved = dist2;
            }
            
            setCameraTarget(moved);
        }

        // Each pass resumes scanning at idx, so candidates already passed over are not revisited.
        if(!found) {
            int percent = 100;
            copyVector(aimPoint, holeWaypoints[0]);
            int idx = 0;
            int startDist = dist;
            while(!found) {
                found = true;
                for(; idx < pathLength; idx++) {
                    int[] vec = holeWaypoints[idx];
                    int candidateDist = pathDistance(playerPos, vec);
                    if(selectClubForDistance(candidateDist)) {
                        copyVector(aimPoint, vec);
                        percent = powerForDistanceLimit(candidateDist);
                        dist = candidateDist;
                        break;
                    }
                }
                
                if(!hitTest(playerPos)) {
                    percent = scaledSpeed(percent);
                }

                plannedPowerPercent = percent;
                long offsetLimit = clubReachAtPower(selectedClubIndex, percent);
                // This guards the divisions below when the player stands on the chosen point.
                if(dist == 0) dist = 1;
                long dx = ((aimPoint[0] - playerPos[0]) / dist) >> 1;
                long dy = ((aimPoint[1] - playerPos[1]) / dist) >> 1;

                // A type-two position closer than one frame size aims straight at the target.
                if(isOnPuttingGreen(playerPos) && dist < getFrameSize(selectedClubIndex)) {
                    aimPoint[0] = targetPos[0];
                    aimPoint[1] = targetPos[1];
                } else {
                    aimPoint[0] = (int) (playerPos[0] + ((offsetLimit * dx) << 1));
                    aimPoint[1] = (int) (playerPos[1] + ((offsetLimit * dy) << 1));
                }
				
                if(isHumanGolfer(playerOnTurn)) {
                    offsetLimit = scaledRange(selectedClubIndex);           
                    // The limit never exceeds the distance to the chosen point.
                    offsetLimit = min((int) offsetLimit, dist);

                    aimPoint[0] = (int) (playerPos[0] + ((offsetLimit * dx) << 1));
                    aimPoint[1] = (int) (playerPos[1] + ((offsetLimit * dy) << 1));
                                        
                    int type;
                    if((type = terrainAt(aimPoint)) == 2) {
                        found = true;
                    } else {
                        int[] md = null;
                        if(type == 1) {
                            md = new int[3];
                            copyVector(md, aimPoint);
                        }

                        int jump = 5;
                        int endAngle = 30;
                        
                        // Prefer a later candidate that is closer to the first one
                        if(idx < pathLength - 1) {
                            if(pathDistance(holeWaypoints[idx+1], holeWaypoints[0]) < startDist) {
                                idx++;
                                found = false;
                                continue;
                            }
                        }

                        boolean cont = true;
                        int angle = jump;
                        int[] vec2 = new int[3];
                        while(angle <= endAngle && cont) {
                            copyVector(vec2, aimPoint);
                            for(int i = 1; i >= 0 && cont; i--, angle = -angle) {
                                subtractVectorsInPlace(aimPoint, playerPos);
                                rotateVector2D(aimPoint, angle);
                                addVectors(aimPoint, playerPos);
                                int a3 = terrainAt(aimPoint);
                                if(a3 == 2) {
                                    cont = false;
                                    found = true;
                                    break;
                                }
                                
                                if(md == null && a3 == 1) {
                                    md = new int[3];
                                    copyVector(md, aimPoint);
                                }
                                copyVector(aimPoint, vec2);
                            }
                            angle += jump;
                        }

                        if(cont && md != null) {
                            copyVector(aimPoint, md);
                            found = true;
                        }
                    }
                }
                setCameraTarget((int) offsetLimit);
            }
        }

        aimTurnRate = 0;
        aimDistanceRate = 0;
    }

    private static void rollWind() {        
        windSpeedLevel = 0;
        windStrength = 0;
        // In trial mode windSpeedLevel stays 0 and windHeadingDeg is left unchanged.
        if(isDisabled()) return;

        int min;
        int max;
        switch(difficulty) {
            case 0: min = 0; max = 3; break;
            case 1: min = 0; max = 6; break;
            default: min = 3; max = 9; break;
        }
        windSpeedLevel = randomInRange(min, max);
        // windHeadingDeg is always a multiple of 45, which updateHeading adds as degrees.
        windHeadingDeg = 45 * randomBelow(8);
        // The flight reads the wind as windStrength and windDirection.
        windStrength = windSpeedLevel;
        windDirection = windHeadingDeg;
    }

    private static void updateHeading() {
        // One correction each way keeps the result in 0 to 359 only while the raw value lies
        // between -360 and 719.
        compassAngle = 90 + windHeadingDeg - angleBetween(aimPoint[0] - anchorPos[0], aimPoint[1] - anchorPos[1]);
        if(compassAngle < 0) compassAngle += 360;
        if(compassAngle >= 360) compassAngle -= 360;
    }

    private static void drawWindGauge(Graphics graphics, int windOctant) {
        if(!isHumanGolfer(playerOnTurn) || gameState != 0) return;
        int gaugeY = 42 - (fontSprite.getDefaultHeight() + fontSprite.lineGap);
        if(windSpeedLevel == 0) {
            String str = getString(172);
            countLabel.setPaletteIndex(0);
            // Anchor 24 equals Graphics.TOP | Graphics.RIGHT, and 17 below equals Graphics.TOP |
            // Graphics.HCENTER.
            countLabel.drawStringAt(graphics, str, 235, 42 - countLabel.getDefaultHeight(), 24);
        } else {
            // The frame is set only when it differs, avoiding a redundant startSequence.
            if(activeSprite.frameIndex != keyCodes[windOctant]) activeSprite.startSequence(keyCodes[windOctant]);
            gaugeY -= 12;
            activeSprite.setPosition(204, gaugeY);
            activeSprite.paint(graphics);
            String str = new StringBuffer().append(windSpeedLevel).append(" ").append(getString(171)).toString();
            countLabel.setPaletteIndex(0);
            countLabel.drawStringAt(graphics, str, 204, 42 - countLabel.getDefaultHeight(), 17);
        }
    }
    
    private static int getSwingAccuracy() {
        return swingAccuracy - 0;
    }

    private static void resetVelocity() {
        swingMeterSpeed = -currentRate();
        swingMeterAccel = 0;
    }

    private static void updateProgressBar() {
        long d2 = distanceSquaredLong(playerPos, aimPoint) >> 1;
        long d = d2+0x10000;
        long max = scaledRange(selectedClubIndex);
        // aimPowerPercent is a 16.16 percentage of scaledRange(selectedClubIndex), capped at 100 << 16.
        aimPowerPercent = (d >= max << 16) ? 100 * 0x10000 : (int) ((d*100)/max);

        progressPercent = aimPowerPercent >> 16;
        // This builds a window of width tileDimension() centred on the percentage, shifted to stay
        // within 0 to 100. With 98 and width 10 it becomes 90 to 100 instead of 93 to 103.
        progressPercent += tileDimension() >> 1;

        remainingPercent = progressPercent - tileDimension();
        if(progressPercent > 100) {
            remainingPercent -= progressPercent - 100;
            progressPercent = 100;
        }
        if(remainingPercent < 0) {
            progressPercent += -remainingPercent;
            remainingPercent = 0;
        }
    }

    private static void startSwingMeter() {
        swingMeterValue = 0;
        lockedSwingPower = 0;
        updateProgressBar();
        swingMeterState = 1;
    }

    private static void queueSwingMeter() {
        swingMeterState = 9;
        cursorX = 6;
    }

    /**
     * This covers -1 and 0 as well as 1 and 2.
     */
private static boolean isBeforePowerLock() {
        if(swingMeterState <= 2) return true;
        return false;
    }

    private static void updateStateMachine() {
        if(finished) return;
        
        // Any bit of 0x4020 counts as the action key.
        boolean keyPressed = (keysPressed & 0x4020) != 0;
        
        // Touching with bit 8 forces state 8 from any state and locks the current percentage.
        if(isTouchDown && (keysPressed & 8) != 0) {
            swingMeterState = 8;
            lockedSwingPower = aimPowerPercent;
            swingAccuracy = 0;        
        }

        // State 1 starts the first swing and 2 swings between 0 and 100. States 3 and 5 pause, 6
        // swings between -10 and +10, 8 applies the shot, and 9 and 10 count down cursorX. Meter
        // values are 16.16.
        switch(swingMeterState) {
            case 0: break;
            case 1:         
                swingMeterSpeed = currentRateScaled();
                swingMeterAccel = 0;
                swingMeterState = 2;
                break;
            case 2:
                if(keyPressed) {
                    lockedSwingPower = swingMeterValue;
                    
                    if(isOnPuttingGreen(anchorPos)) {
                       swingAccuracy = 0;
                       swingMeterState = 8;
                    } else {
                       swingMeterState = 3;
                       blinkTimer = 0;                
                    }
                    aimDistanceRate = 0;
                    aimTurnRate = 0;
                    
                    return;
                }
                
                swingMeterSpeed += swingMeterAccel;
                swingMeterValue += swingMeterSpeed;
                
                // Bounce between the ends of the meter
                if(swingMeterValue > 100*0x10000) {
                    swingMeterValue = 100*0x10000;
                    swingMeterSpeed = -swingMeterSpeed;
                    swingMeterSpeed -= swingMeterAccel;
                    return;   
                } else if(swingMeterValue<=0) {
                    swingMeterValue = 0;
                    swingMeterSpeed = -swingMeterSpeed;
                    return; 
                }
                break;
            case 3:
                // A limit of blinkTimer > 5 makes the pause last seven calls.
                if(blinkTimer > 5) {
                    swingMeterState = 5;                            
                    blinkTimer = 0;                        
                    resetVelocity();
                    // The second meter starts at +10 (655360 is 10 << 16), and resetVelocity's
                    // negative rate moves it down first.
                    swingMeterValue = 655360;
                } else {
                    blinkTimer++;
                }                    
                return;
            case 4:
                swingMeterValue -= abs(swingMeterSpeed);
                if(swingMeterValue <= 0) {
                    swingMeterState = 5;
                    swingMeterValue = 655360;
                    return;
                }
                break;
            case 5:
                if(blinkTimer > 5) {
                    blinkTimer = 0;
                    swingMeterState = 6;                          
                } else {
                    blinkTimer++;
                }                  
                return; 
            case 6:
                if(keyPressed) {
                    // This takes the integer part of the second meter, so swingAccuracy ranges from
                    // -10 to 10.
                    swingAccuracy = swingMeterValue >> 16;
                    swingMeterState = 8;
                    return;
                }
                
                swingMeterSpeed += swingMeterAccel;
                swingMeterValue += swingMeterSpeed;
                
                if(swingMeterValue <= -655360) {
                    swingMeterValue = -655360;
                    swingMeterSpeed = -swingMeterSpeed;
                    swingMeterSpeed+=swingMeterAccel;
                    return;
                } else if(swingMeterValue>=655360) {
                   swingMeterValue = 655360;
                   swingMeterSpeed = -swingMeterSpeed;
                   swingMeterSpeed-=swingMeterAccel;
                   return;    
                }                
                break;
            case 8: 
                shotPowerPercent = lockedSwingPower;
                if(isSmallIndex(selectedClubIndex) == 1) {
                    applyOffset(8);
                } else {
                    updateRate();                 
                }
                landingSpinPending = isSmallIndex(selectedClubIndex) != 1;
                switchGameState(2);
                resetCounters(0);
                backdropDrawn = false;
                break;
            case 9:
                // With cursorX at 6 from queueSwingMeter, startSwingMeter runs on the sixth call.
                cursorX--;
                if(cursorX > 0) return;
                cursorX = 0;
                startSwingMeter();
                break;
            case 10:
                cursorX--;
                if(cursorX > 0) return;
                cursorX = 0;
                closeSwingMeter();
                break;
        }
    }

    private static void closeSwingMeter() {
        switchGameState(0);
        backdropDrawn = false;

        if(isOnPuttingGreen(anchorPos)) {
            setIdleStance();
        }
        // -1 matches no case, so the state machine idles and isBeforePowerLock returns true.
        swingMeterState = -1;
    }
	public static final int TABLE_LENGTH = GameCanvas.binaryValues.length;
	public static final int NEXT_INDEX = GameCanvas.pairCount + 1;
	public static final int BASE_INDEX = NEXT_INDEX - 1;
	public static final int SCALED_OFFSET = abs(-27) / 3;
	public static final int[][] LAYOUT_TABLE = {{120, 66, 17}, {120, 254, 33}, {120, 66, 17}, {120, 66, 17}, {120, 254, 33}};
	public static final int SPACING = 75 / (TABLE_LENGTH + 2);
	public static int interval = 1500;
	public static boolean demoFlag;
	public static SpriteFont labelFont;
	public static SpriteFont menuFont;
	public static SpriteFont messageFont;
	public static SpriteFont smallFont;
	public static boolean skipEnabled = false;
	public static boolean skipped = false;
	public static long timestamp;
	public static int tick;
	public static short[] stringOffsets;
	public static boolean soundOn = false;
	public static boolean vibrationOn = false;
	public static Sprite[] actors = new Sprite[44];
	public static int[] playerScores = new int[4];
	public static int[] playerTotals = new int[4];
	public static boolean[] playerDone = new boolean[4];
	public static int[] playerStrokes = new int[4];
	public static int[] playerHoles = new int[4];
	public static int[] playerPenalties = new int[4];
	public static int[] lastBallPos = new int[3];
	public static int[] ballPos = new int[3];
	public static int aimState = 0;
	public static int skipDelay;
	public static boolean gimme = false;
	public static int clubCount;
	public static int[] teePos;
	public static int[] holePos;
	public static int aimOffsetX;
	public static int aimOffsetY;
	public static boolean aimLocked;
	public static int shotCount;
	public static Sprite[] markers;
	public static int[] soundIds = new int[3];
	public static int meterType;
	public static int distanceUnit;
	public static SpriteFont overlayFont = null;
	public static byte[] courseData = null;
	public static byte[] holeData;
	public static byte[] mapData = null;
	public static int[] widths = {22, 20, 22, 22};
	public static int[] aimVector = new int[3];
	public static short[] scoreTable = new short[10];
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
	public static int windSpeed;
	public static int slopeX;
	public static int slopeY;
	public static int scrollSpeed;
	public static int[][] markerPositions;
	public static int markerCount;
	public static int lastMarker;
	public static int lie;
	public static int lieTimer;
	public static int swingTimer;
	public static int clubPanelTimer;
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
	public static boolean cameraTriggered;
	public static boolean stateEntered;
	public static int sceneTimer;
	public static int sceneIndex;
	public static int displayMode;
	public static Sprite flagSprite;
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
		// State 9 offsets by cursorX * 5 and state 10 by (6 - cursorX) * 5, so the two run in
		// opposite directions. cursorX 2 gives 10 in state 9 and 20 in state 10. Other states
		// draw unshifted.
		if (swingMeterState == 9) {
			step = cursorX;
			offsetY = step * 5;
		} else if (swingMeterState == 10) {
			step = 6 - cursorX;
			offsetY = step * 5;
		}
		drawMeter(graphics, 0, offsetY);
	}

	private static void drawMeter(Graphics graphics, int x, int y) {
		// Meters of players other than 0 are drawn only while hudTimer is 60.
		hudTimer = menuId;
		if (playerOnTurn != 0 && hudTimer != 60) {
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
		// Club names are strings 114 onward, one per club (selectedClubIndex).
		drawOutlinedText(graphics, labelFont, getString(114 + selectedClubIndex), 26 + x - 0, 311 + y, 3, 12, 0);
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
		if (swingMeterState != 0 && swingMeterState != 9) {
			int shownPower;
			// swingMeterValue, the power, is 16.16 fixed point. Its whole part is a percentage mapped onto
			// the 103-pixel bar, so 50% fills 51 pixels.
			int barWidth = ((shownPower = isBeforePowerLock() ? swingMeterValue : lockedSwingPower) >> 16) * 103 / 100;
			int blinkHidden;
			// In swing state 3 the bar and its cursor blink, hidden on even blinkTimer values.
			if ((blinkHidden = swingMeterState == 3 && blinkTimer % 2 < 1 ? 1 : 0) == 0) {
				graphics.setClip(95 + x, 307 + y, barWidth, 9);
				fillGradient(graphics, 95 + x, 307 + y, 51, 9, -1118720, -12541912);
				fillGradient(graphics, 146 + x, 307 + y, 52, 9, -1171456, -1118720);
				graphics.setClip(0, 0, 240, 320);
			}
			markerX = 95 + (aimPowerPercent >> 16) * 103 / 100 - 1;
			graphics.setColor(16777215);
			graphics.fillRect(markerX + x, 307 + y, 1, 9);
			if ((isBeforePowerLock() || swingMeterState == 3) && blinkHidden == 0) {
				sprites[27].drawFrame(graphics, 1, 95 + barWidth + x, 307 + y - 1, 0, 0, 0);
			}
			// Power of 100% or more gets a label next to the bar
			if (swingMeterState >= 3 && shownPower >= 6553600 && blinkHidden == 0) {
				smallFont.setPaletteIndex(4);
				smallFont.drawText(graphics, getString(167), 95 + barWidth + x + 3, 307 + y + 4 + 0, 6);
			}
		} else {
			markerX = 95 + (aimPowerPercent >> 16) * 103 / 100 + 0;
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
		if (swingMeterState >= 4 && swingMeterState <= 8) {
			// States 4 and 7 show accuracy. States 5, 6 and 8 show the whole part of swingMeterValue.
			int accuracyValue = swingMeterState != 6 && swingMeterState != 5 && swingMeterState != 8 ? swingAccuracy : swingMeterValue >> 16;
			// The cursor is not drawn in state 7 and blinks in state 5.
			if (swingMeterState == 6 || swingMeterState == 4 || swingMeterState == 8 || swingMeterState == 5 && blinkTimer % 2 < 1) {
				int cursorOffset;
				int baseX;
				if (swingMeterState == 4) {
					cursorOffset = (swingMeterValue >> 16) * 103 / 100;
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
		if (clubPanelPhase >= 2) {
			clubPanelTimer = 6;
			clubPanelPhase = 0;
			return;
		}
		if (clubPanelPhase == 1) {
			clubPanelTimer = 6;
		}
	}

	private static void closeClubPanel() {
		if (clubPanelPhase != 2) {
			clubPanelTimer = 6;
			clubPanelPhase = 2;
		}
	}

	private static void drawClubPanel(Graphics graphics) {
		if (clubPanelPhase == 3) {
			return;
		}
		int club = selectedClubIndex;
		int slide = 0;
		int base;
		int step;
		if (clubPanelPhase == 2) {
			base = 0;
			step = 6 - clubPanelTimer;
			// The slide is 20 pixels per timer step from x 190. clubPanelTimer 6 puts the panel 120
			// pixels right, past the 240-wide screen.
			slide = base + step * 20;
		} else if (clubPanelPhase == 0) {
			base = 0;
			step = clubPanelTimer;
			slide = base + step * 20;
		}
		drawPanel(graphics, 190 + slide, 293, 50, 27, -1);
		drawOutlinedText(graphics, labelFont, getString(114 + club), 215 + slide, 297, 17, 12, 1);
		smallFont.setPaletteIndex(2);
		smallFont.drawText(graphics, new StringBuffer().append("").append(formatCountWithUnit(scaledRange(club))).toString(), 215 + slide, 316, 33);
	}

	/**
	 * Panel states: 0 slides in, 1 holds for 14 frames, 2 slides out, 3 is hidden. State 3 returns
	 * before decrementing, so its Integer.MAX_VALUE timer never counts down.
	 */
private static void updateClubPanel() {
		if (clubPanelPhase == 3) {
			return;
		}
		clubPanelTimer--;
		if (clubPanelTimer < 0) {
			int nextTimer;
			switch (clubPanelPhase) {
				case 0:
					clubPanelPhase = 1;
					nextTimer = 14;
					break;
				case 1:
					closeClubPanel();
					return;
				case 2:
					clubPanelPhase = 3;
					nextTimer = Integer.MAX_VALUE;
					break;
				default:
					return;
			}
			clubPanelTimer = nextTimer;
		}
	}

	private static void setMode(int newMode) {
		selectedIndex = newMode;
		stateTick = -1;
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
		if (isActive(playerOnTurn) && screenState == 5 && (keysPressed & 0x4020) != 0) {
			dismissPanel();
		}
		// Skipping ends the hole for both players at once, using the same top flag bits set
		// wherever a hole ends here. Player 1 gets result 1. Player 0 gets the event's goal score in
		// event mode 4 (one rated hole), else 0. When key 2 is also pressed, the remaining slots
		// are filled first.
		if (skipEnabled && roundState != 5 && !paused && isKeyPressed(130)) {
			if (isKeyPressed(2)) {
				for (int slot = slotCursor; slot < roundHoleCount - 1; slot++) {
					setEntry(slot, entryValue(slot), true);
				}
				slotCursor = roundHoleCount - 1;
				skipped = true;
			}
			roundState = 4;
			stopAnimations();
			for (int player = 0; player < 2; player++) {
				playerTypeFlags[player] |= 0xf0000000;
				byte[] results;
				int index;
				byte result;
				if (player == 0) {
					if (eventRoundFormat == 4) {
						results = playerResults;
						index = player;
						result = (byte) getGoalValue(courseIndex, currentEvent);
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
				holeStrokeCount = 0;
				holeStrokes = 0;
				bestDistance = distance(lastBallPos, holePos);
				for (int player = 0; player < 2; player++) {
					playerResults[player] = 0;
					saveCursor(player);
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
								switchToOtherPlayer();
							} while (hasHoleFinished(playerOnTurn));
							checkGimme();
							manualAim = !assistEnabled;
							resetAim();
							chooseAutoAim();
						}
						gimmeCheckPending = false;
					}
					if (isHumanGolfer(playerOnTurn)) {
						setCommandSet(0);
					}
					beginFlight();
					switchGameState(0);
					swingTimer = 0;
					aimOffsetX = 0;
					aimOffsetY = 0;
					setRefresh(false);
					resetSwing();
					String message = null;
					if (gimme) {
						setPanel(messageFont, 0);
						showMessage(getString(154), 120, 160, 3, 7, 105, 25);
					} else if (isOnPuttingGreen(lastBallPos)) {
						int scoreDelta;
						int stringId;
						// Counts the shot about to be played, so 2 strokes on a par 5 gives -2.
						switch (scoreDelta = holeStrokeCount + 1 - readLevelByte(aimAngle)) {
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
						switchGameState(nextMode);
					} else if (isActive(playerOnTurn) && !cameraTriggered) {
						cameraTriggered = true;
						setPage(playerTypeFlags[playerOnTurn] - 1);
						nextMode = 14;
						switchGameState(nextMode);
					}
					// gameState 5 ends the aim phase. Only human players' shots are counted.
					if (gameState == 5) {
						roundState++;
						if (isHumanGolfer(playerOnTurn)) {
							holeStrokes++;
							holeStrokeCount++;
						}
						resetStateFlags();
						return;
					}
				}
				break;
			case 2:
				if (gameState == 19) {
					roundState = 3;
					setCommandSet(0);
					return;
				}
				break;
			case 3:
				// The shot's result (0 landed, 1 water, 2 out of bounds, 3 holed) is the lie the turn
				// ends on.
				lie = shotOutcome;
				setCommandSet(0);
				dismissPanel();
				if (isHumanGolfer(playerOnTurn)) {
					checkRecord();
				}
				// This reads as (human and lie 2) or lie 1. Lie 1 charges two strokes to any
				// player, lie 2 only to a human. holeStrokes is set to 2, not increased.
				if (isHumanGolfer(playerOnTurn) && lie == 2 || lie == 1) {
					holeStrokeCount += 2;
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
				if (isHumanGolfer(playerOnTurn) && !hasHoleFinished(playerOnTurn) && holeStrokeCount >= readLevelByte(aimAngle) + 9 - 1) {
					if (playerOnTurn == 0 && !hasHoleFinished(0) && playerType(0) != 10) {
						playerResults[playerOnTurn] = 9;
					}
					playerTypeFlags[playerOnTurn] |= 0xf0000000;
				}
				if (isHumanGolfer(playerOnTurn) && hasHoleFinished(playerOnTurn)) {
					// Only player 1 can be forfeited, so the loop body runs once.
					for (int player = 1; player < 2; player++) {
						if (!hasHoleFinished(1)) {
							scorePlannedCpuHole(1);
						}
					}
				}
				// Result 9 ends the hole with camera mode 56, plus a sound if the ball lay on the
				// green.
				if (isHumanGolfer(playerOnTurn) && playerResults[playerOnTurn] == 9) {
					if (isOnPuttingGreen(lastBallPos)) {
						queueSoundEffect(11);
					}
					switchGameState(56);
					// -1 matches no case, so updateRound idles until roundState is set elsewhere.
					roundState = -1;
					return;
				}
				roundState = 5;
				return;
			case 5:
				{
					if (messageAnimPhase != 4) {
						return;
					}
					int playersLeft = 0;
					for (int player = 0; player < 2; player++) {
						if (playerType(player) != 10 && !hasHoleFinished(player)) {
							playersLeft = 1;
						}
					}
					if (playersLeft != 0) {
						saveCursor(playerOnTurn);
						restoreCursor(playerOnTurn);
					}
					if (playersLeft == 0) {
						skipDelay = -1;
						setCommandSet(5);
						endRound();
						return;
					}
					// The gimme check is queued only when lie is neither 1 nor 2 and the accuracy is
					// within ±4.
					if (lie != 2 && lie != 1 && getSwingAccuracy() >= -4 && getSwingAccuracy() <= 4) {
						gimmeCheckPending = true;
					}
					resetStateFlags();
					roundState = 1;
					if (isHumanGolfer(playerOnTurn)) {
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
		// Takes the first enabled club, counting down from upperBound, whose range covers the
		// distance. If none does, the first club is selected and false is returned.
		for (int club = upperBound(); club >= lowerBound(); club--) {
			int range;
			if (!isOutOfRange(club) && (range = scaledRange(club)) >= requiredRange) {
				takeClub(club);
				return true;
			}
		}
		takeClub(lowerBound());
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
			setIdleStance();
			// A skip before step 2 comes before step 1 has counted the stroke, so the stroke is
			// counted here instead.
			if (gimmeStep < 2) {
				holeStrokeCount++;
				holeStrokes++;
			}
			gimmeStep = 7;
		}
		int nextStep;
		switch (gimmeStep) {
			case 0:
				if (isSequenceDone()) {
					queueSoundEffect(8);
					nextStep = 1;
					break;
				}
				return;
			case 1:
				if (isGolferAnimDone()) {
					enqueueEffect(15);
					holeStrokeCount++;
					holeStrokes++;
					nextStep = 2;
					break;
				}
				return;
			case 2:
				{
					if (actorPool[0].isFinished()) {
						queueSoundEffect(9);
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
				copyVector(markerPositions[shotPointCount - 1], holePos);
				lie = 3;
				shotOutcome = 3;
				lieTimer = 0;
				lastMarker = shotPointCount;
				enqueueEffect(7);
				switchGameState(5);
				recordScore();
				playerTypeFlags[playerOnTurn] |= 0xf0000000;
				roundState = 2;
				saveCursor(playerOnTurn);
				startDrop();
				return;
			default:
				// Steps 3 to 6 each pass after one frame.
				nextStep = gimmeStep + 1;
				break;
		}
		gimmeStep = nextStep;
	}
    // Outlined text: the text in outlinePalette at the eight neighbouring pixels, then in
    // textPalette on top.
    private static void drawOutlinedText(Graphics g, SpriteFont font, String text, int x, int y, int anchor, int outlinePalette, int textPalette) {
        font.setPaletteIndex(outlinePalette);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    font.drawText(g, text, x + dx, y + dy, anchor);
                }
            }
        }
        font.setPaletteIndex(textPalette);
        font.drawText(g, text, x, y, anchor);
    }

    private static int fixedToInt(int value) {
        return value >> 16;
    }

    // The minimap is drawn right-aligned at minimapX, so its left edge reaches 240 here.
    private static int hiddenMinimapX() {
        return 240 + minimapWidth;
    }

    // The ball shows while aiming and swinging (0, 2, 18), in flight (5), after a mishit (13)
    // and at rest (19) unless it was holed.
    private static boolean hidesBall(int state) {
        return state != 0 && state != 2 && state != 5 && state != 13 && state != 18 && (state != 19 || shotOutcome == 3);
    }

    // countdownMode is 1 while the help screen plays its live swing demo (startSwingDemo).
    private static boolean isDemoMode() {
        return countdownMode == 1;
    }

    // The help screen's live swing demo plays its shots again from the same lie; a practice
    // round (menu 55) plays its hole out as a quick round does.
    private static boolean isPracticeMode() {
        return isDemoMode();
    }

	private static void checkGimme() {
		gimme = false;
		long remaining;
		// Within a ground distance of 52000 the ball is given. When putting without assist, the
		// ball is holed at once with one stroke and no animation. Otherwise the gimme sequence
		// plays.
		if (!hasHoleFinished(playerOnTurn) && (remaining = pathDistanceLong(ballPos, holePos)) <= 52000L) {
			assistEnabled = isFlipped;
			if (isActive(playerOnTurn) && !assistEnabled) {
				copyVector(ballPos, holePos);
				playerTypeFlags[playerOnTurn] |= 0xf0000000;
				holeStrokeCount++;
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
			if (isHumanGolfer(playerOnTurn)) {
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
		if ((keyState & mask) == 0 && keyState != 0) {
			keyState = 0;
			keysPressed = 0;
			return true;
		}
		keyState &= mask;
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
		int club = selectedClubIndex;
		do {
			// Wraps past club 10 to the first club. At least one club must be enabled, or this
			// loop never ends.
			if (++club > 10) {
				club = lowerBound();
			}
		} while (isOutOfRange(club));
		takeClub(club);
		clampCameraToTarget();
		openClubPanel();
	}

	private static void previousClub() {
		int club = selectedClubIndex;
		do {
			club--;
			if (club < lowerBound()) {
				club = 10;
			}
		} while (isOutOfRange(club));
		takeClub(club);
		clampCameraToTarget();
		openClubPanel();
	}

	// Fills a rectangle with a translucent color in 60x60 tiles.
private static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
		// Rounds up to whole 60x60 tiles, so up to 59 extra pixels are painted past the width and
		// height; a width of 130 paints 180. The shared buffer must hold 3600 ints.
		int columns = width % 60 == 0 ? width / 60 : width / 60 + 1;
		int rows = height % 60 == 0 ? height / 60 : height / 60 + 1;
		int[] buffer = SpriteFont.scratchPixels;
		if (alpha < 0) {
			alpha = 0;
		}
		for (int i = 0; i < 3600; i++) {
			buffer[i] = alpha << 24 | color & 0xffffff;
		}
		for (int column = 0; column < columns; column++) {
			for (int row = 0; row < rows; row++) {
				drawRGBInClip(graphics, buffer, 60, x + column * 60, y + row * 60, 60, 60);
			}
		}
	}
	public static final int ENTRY_COUNT = ((GameCanvas) null).binaryValues.length;
	public static final int INDEX_LIMIT = ((GameCanvas) null).maxIndex + 1;
	public static final int DEFAULT_STEP = abs(-27) / 3;
	public static final int TOTAL_ENTRIES = ((GameCanvas) null).ENTRY_COUNT;
	public static int tickLimit = 1500;
	public static int ticks;
	public static int gameTimer;
	public static int pendingState = -1;
	public static ByteArrayInputStream[] resourceStreams;
	public static final int[] baseVector = { 0, 0, 73728 };
	public static int[] stateFlags = new int[44];
	public static int[] optionSlots = new int[4];
	public static int[] restPos = new int[3];
	public static int holeCount;
	public static int worldWidth;
	public static int worldHeight;
	public static int objectCount;
	public static int[][] objects;
	public static SpriteFont overlaySprite = null;
	public static int controlMode;
	public static int[] tmpNormal = new int[3];
	public static int[] tmpEdgeX = new int[3];
	public static int[] tmpEdgeY = new int[3];
	public static int[][] pathBuffers = new int[2][];
	public static byte[][] dataBlocks = new byte[7][];
	public static int hudOffsetY;
	public static int scrollTargetX;
	public static int scrollTargetY;
	public static int panelWidth;
	public static int panelHeight;
	public static int messageX;
	public static int messageY;
	public static int messageTimer;
	public static long lastFrameTime;
	public static int[] gradientPixels;
	public static Image minimapImage;
	public static int minimapWidth;
	public static int minimapHeight;
	public static int minimapHoleX;
	public static int minimapHoleY;
	public static int minimapViewHalfWidth;
	public static int minimapViewHalfHeight;
	public static int minimapScale;
	public static int minimapFixedScale;
	public static int minimapX;
	public static int minimapSlideState;
	public static int minimapTimer;
	public static int minimapFlags;
	public static int[] minimapPalette;
	public static int minimapTeeHoleSpan;
	public static int minimapTeeY;
	public static int[] viewCenter;
	public static int heightOriginX;
	public static int heightOriginY;
	public static int heightGridWidth;
	public static int heightGridHeight;
	public static int[] normals;
	public static boolean redrawNeeded;
	public static short[] heights;
	public static int[] gridPointX;
	public static int[] gridPointY;
	public static int[] gridPointHeights;
	public static int flagScreenX;
	public static int flagScreenY;
	public static int gridPointCount;
	public static int initialAimAngle;
	public static int holeAngle;
	public static int angleVelocity;
	public static int distanceVelocity;
	public static int aimDistance;
	public static int[] markedObjects;
	public static int markedCount;
	public static int remainingMarked;
	public static boolean shotPending;
	public static boolean inputHandled;
	public static boolean ballInMotion;
	public static boolean aimBlocked;
	public static boolean aiming;

	/* Fills a rectangle with a left-to-right ARGB gradient from fromColor to toColor. */
private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int toColor, int fromColor) {
		// The pixel buffer is shared with drawVerticalGradient and only ever grows, so a smaller
		// later call reuses the larger array. Only the first width*height entries are valid.
		if (gradientPixels == null || gradientPixels.length < width * height) {
			gradientPixels = new int[width * height];
		}
		int toA = toColor >> 24 & 0xff;
		int toR = toColor >> 16 & 0xff;
		int toG = toColor >> 8 & 0xff;
		int toB = toColor & 0xff;
		int fromA = fromColor >> 24 & 0xff;
		int fromR = fromColor >> 16 & 0xff;
		int fromG = fromColor >> 8 & 0xff;
		int fromB = fromColor & 0xff;
		for (int col = 0; col < width; col++) {
			// The weight runs from 0 to 255 and never reaches 256. Column 0 is pure fromColor and
			// the last column is 255/256 of toColor. With width 4 the weights are 0, 64, 128 and
			// 192.
			int weight = (col << 8) / width;
			int color = toA * weight + fromA * (255 - weight) >> 8 << 24 | toR * weight + fromR * (255 - weight) >> 8 << 16
					| toG * weight + fromG * (255 - weight) >> 8 << 8 | toB * weight + fromB * (255 - weight) >> 8;
			for (int row = 0; row < height; row++) {
				gradientPixels[col + row * width] = color;
			}
		}
		// Passing true makes drawRGB honour the alpha byte, so translucent end colours blend over
		// what is already drawn.
		drawRGBInClip(graphics, gradientPixels, width, x, y, width, height);
	}

	// drawRGB with alpha, cut to the clip as MIDP's drawRGB is (MicroEmulator's draws past it).
	private static void drawRGBInClip(Graphics graphics, int[] rgb, int scan, int x, int y, int width, int height) {
		int left = Math.max(x, graphics.getClipX());
		int top = Math.max(y, graphics.getClipY());
		int w = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth()) - left;
		int h = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight()) - top;
		if (w > 0 && h > 0) {
			graphics.drawRGB(rgb, (top - y) * scan + left - x, scan, left, top, w, h, true);
		}
	}

	/* Fills a rectangle with a top-to-bottom ARGB gradient from fromColor to toColor. */
private static void drawVerticalGradient(Graphics graphics, int x, int y, int width, int height, int toColor, int fromColor) {
		if (gradientPixels == null || gradientPixels.length < width * height) {
			gradientPixels = new int[width * height];
		}
		int toA = toColor >> 24 & 0xff;
		int toR = toColor >> 16 & 0xff;
		int toG = toColor >> 8 & 0xff;
		int toB = toColor & 0xff;
		int fromA = fromColor >> 24 & 0xff;
		int fromR = fromColor >> 16 & 0xff;
		int fromG = fromColor >> 8 & 0xff;
		int fromB = fromColor & 0xff;
		for (int row = 0; row < height; row++) {
			// The weight is row*256/height, so the bottom row is 255/256 of toColor, mirroring the
			// horizontal version.
			int weight = (row << 8) / height;
			int color = toA * weight + fromA * (255 - weight) >> 8 << 24 | toR * weight + fromR * (255 - weight) >> 8 << 16
					| toG * weight + fromG * (255 - weight) >> 8 << 8 | toB * weight + fromB * (255 - weight) >> 8;
			int rowStart = row * width;
			for (int col = 0; col < width; col++) {
				gradientPixels[rowStart + col] = color;
			}
		}
		drawRGBInClip(graphics, gradientPixels, width, x, y, width, height);
	}

	private static int planarDistance(int[] from, int[] to) {
		// The differences are widened to long because squaring 16.16 coordinates overflows 32
		// bits. The root is halved on return.
		long dx = from[0] - to[0];
		long dy = from[1] - to[1];
		return (int) (sqrt(dx * dx + dy * dy) >> 1);
	}

	/* Keeps the aim target inside the world; stops aim movement when it hits an edge. */
private static void clampAimTarget() {
		boolean clamped = false;
		if (aimCursorPoint[0] < 0) {
			aimCursorPoint[0] = 0;
			clamped = true;
		}
		if (aimCursorPoint[1] < 0) {
			aimCursorPoint[1] = 0;
			clamped = true;
		}
		if (aimCursorPoint[0] >= mapWidth) {
			// The target is pulled back one unit (65536 in 16.16) inside the far edge, so it stays
			// strictly below mapWidth and mapHeight.
			aimCursorPoint[0] = mapWidth - 65536;
			clamped = true;
		}
		if (aimCursorPoint[1] >= mapHeight) {
			aimCursorPoint[1] = mapHeight - 65536;
			clamped = true;
		}
		if (clamped) {
			aimTurnRate = 0;
			aimDistanceRate = 0;
			// The target moved, so the shown distance is recomputed from the resting ball
			// position.
			zoomLevel = planarDistance(currentBallPos, aimCursorPoint);
		}
	}

	private static boolean overlapsMinimap(int x, int y, int width, int height) {
		// This tests the rectangle against the region ending at x=238 and starting at y=155, sized
		// by the current minimap image.
		return 238 - minimapWidth < x + width && 238 > x && 155 < y + height && 155 + minimapHeight > y;
	}

	/* Slides the minimap in, or out of the way when it would cover the flag, the aim or a ball. */
private static void updateMinimap() {
		minimapTimer--;
		// Bit 2 requests a re-check and bit 1 enables the flag test. The check waits until the
		// timer runs out and is then spaced 6 ticks apart.
		if ((dirtyFlags & 2) != 0 && minimapTimer <= 0) {
			flagScreenX = aimX;
			flagScreenY = aimY;
			int flagX = flagScreenX - 5;
			int flagY = flagScreenY - 22;
			// This is a 10x44 box around the flag point, offset 5 left and 22 up.
			boolean covered = (dirtyFlags & 1) != 0 && overlapsMinimap(flagX, flagY, 10, 44);
			if (cursorRow == 1) {
				int mapLeftPx = scaleUp(fixedToInt(mapViewOrigin[0]));
				int mapTopPx = scaleUpBy(fixedToInt(mapViewOrigin[1]));
				if (controlMode != 48) {
					int aimX = scaleUpHigh(aimTarget[0]) - mapLeftPx;
					int aimY = scaleUpHighBy(aimTarget[1]) - mapTopPx;
					covered = covered || overlapsMinimap(aimX - 10, aimY - 6, 20, 12);
				}
				// The loop stops at the first overlap. The current player's ball is skipped here
				// and tested on its own below.
				for (int player = 0; player < 2 && !covered; player++) {
					if (playerOnTurn != player && playerType(player) != 10 && !hasHoleFinished(player)) {
						covered = overlapsMinimap(scaleUpHigh(savedBallX[player]) - mapLeftPx - 3,
								scaleUpHighBy(savedBallY[player]) - mapTopPx - 3, 6, 6);
					}
				}
				if (!covered) {
					covered = overlapsMinimap(scaleUpHigh(ballPos[0]) - mapLeftPx - 3, scaleUpHighBy(ballPos[1]) - mapTopPx - 3, 6, 6);
				}
			}
			// Slide states: 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
			minimapSlideState = covered ? 3 : 1;
			minimapTimer = 6;
			dirtyFlags &= ~2;
		}
		switch (minimapSlideState) {
			case 1:
				minimapX -= slideStep();
				// The minimap stops at x=238, where it is shown and the distance label becomes
				// visible.
				if (minimapX < 238) {
					minimapX = 238;
					minimapSlideState = 2;
					minimapTimer = 6;
					return;
				}
				break;
			case 3:
				minimapX += slideStep();
				if (minimapX > hiddenMinimapX()) {
					minimapX = hiddenMinimapX();
					minimapSlideState = 0;
				}
				break;
			default:
				break;
		}
	}

	private static void hideMinimap() {
		minimapSlideState = 0;
		minimapX = hiddenMinimapX();
		dirtyFlags &= ~2;
	}

	private static void drawMinimap(Graphics graphics, int x, int y) {
		// When the left edge is at 240 or beyond, nothing is drawn.
		if (x - minimapWidth >= 240) {
			return;
		}
		// Anchor 10 is RIGHT|VCENTER, so x is the right edge and y the vertical centre. The +2
		// then skips the frame.
		graphics.drawImage(minimapImage, x, y, 10);
		x += 2;
		y += 2;
		int flagX = minimapHoleX + x - minimapWidth;
		int flagY = minimapHoleY + y - (minimapHeight >> 1);
		sprites[19].drawFrame(graphics, 34, flagX, flagY, 0, 0, 0);
		if (controlMode != 48) {
			int mapBallX = scaleUp(fixedDiv(minimapFixedScale, ballPos[0] >> 1));
			int mapBallY = scaleUp(fixedDiv(minimapFixedScale, ballPos[1] >> 1));
			int mapAimX = scaleUp(fixedDiv(minimapFixedScale, aimTarget[0] >> 1));
			int mapAimY = scaleUp(fixedDiv(minimapFixedScale, aimTarget[1] >> 1));
			int ballX = fixedToInt(mapBallX) + x - minimapWidth;
			int ballY = fixedToInt(mapBallY) + y - (minimapHeight >> 1);
			int aimX = fixedToInt(mapAimX) + x - minimapWidth;
			int aimY = fixedToInt(mapAimY) + y - (minimapHeight >> 1);
			int tile = terrainAt(aimTarget);
			// The aim counts as blocked on tile 4, on a hazard tile, or when aimBlocked is set. It
			// is drawn as a red cross, otherwise as a white square.
			aimBlocked = hitFlag;
			boolean blocked = tile == 4 || isFlagSet(tile) || aimBlocked;
			if (blocked) {
				graphics.setColor(16711680);
				graphics.drawLine(aimX - 2, aimY - 2, aimX + 2, aimY + 2);
				graphics.drawLine(aimX - 2, aimY + 2, aimX + 2, aimY - 2);
			} else {
				graphics.setColor(16777215);
				graphics.drawRect(aimX - 2, aimY - 2, 4, 4);
			}
			graphics.setColor(blocked ? 16711680 : 5866);
			graphics.drawLine(ballX, ballY, aimX, aimY);
			font.setPaletteIndex(blocked ? 1 : 0);
			// The aim distance label appears only while the map is fully shown (state 2).
			if (minimapSlideState == 2) {
				aimDistance = zoomLevel;
				String text = formatCountWithUnit(aimDistance >> 16);
				font.measureText(text);
				// The label is centred under the aim (anchor 17, TOP|HCENTER) unless it would run
				// past x=238. In that case it is right-aligned there (anchor 24, TOP|RIGHT).
				if (aimX < 238 - SpriteFont.maxLineWidth / 2) {
					font.drawText(graphics, text, aimX, aimY + 6, 17);
				} else {
					font.drawText(graphics, text, 238, aimY + 6, 24);
				}
			}
		} else {
			int mapViewX = scaleUp(fixedDiv(minimapFixedScale, viewCenter[0] >> 1));
			int mapViewY = scaleUp(fixedDiv(minimapFixedScale, viewCenter[1] >> 1));
			int viewX = fixedToInt(mapViewX) + x - minimapWidth;
			int viewY = fixedToInt(mapViewY) + y - (minimapHeight >> 1);
			graphics.setColor(16777215);
			graphics.drawRect(viewX - minimapViewHalfWidth, viewY - minimapViewHalfHeight, 2 * minimapViewHalfWidth, 2 * minimapViewHalfHeight);
		}
		if (cursorRow == 1) {
			font.setPaletteIndex(0);
			String text = formatCountWithUnit(pathDistance(holePos, restPos));
			// When the map's right edge is past 240, the hole distance is centred above it.
			// Otherwise it is right-aligned at 235.
			if (x > 240) {
				font.drawText(graphics, text, x - minimapWidth / 2 - 5, y - (minimapHeight >> 1) - 6, 33);
			} else {
				font.drawText(graphics, text, 235, y - (minimapHeight >> 1) - 6, 40);
			}
		}
	}

	/* Renders the course into the minimap image, picking the smallest scale that gives a usable size. */
private static void buildMinimap() {
		System.gc();
		int scale = 2;
		while (true) {
			minimapScale = scale;
			minimapHeight = scaleUpBy(minimapScale * (holeTileRows >> 1));
			minimapWidth = scaleUp(minimapScale * (holeTileColumns >> 1));
			// The scale grows from 2 until the map reaches 100 px high, 50 px wide, or 70x35.
			if (minimapHeight >= 100 || minimapWidth >= 50 || minimapHeight >= 70 && minimapWidth >= 35) {
				break;
			}
			scale = minimapScale + 1;
		}
		minimapScale--;
		minimapScale++;
		minimapFixedScale = fixedDiv(minimapScale << 16, 1048576);
		byte[] tiles = new byte[minimapWidth * minimapHeight];
		byte[] shades = new byte[minimapWidth * minimapHeight];
		for (int row = 0; row < minimapHeight; row++) {
			for (int col = 0; col < minimapWidth; col++) {
				// Each map pixel samples the course every 16/scale units. With scale 4 that is
				// every 4th unit.
				int worldX = scaleDown(col * 16 / minimapScale << 1);
				int worldY = scaleDown(row * 16 / minimapScale << 1);
				int tile = getTerrain(worldX, worldY);
				tiles[col + row * minimapWidth] = (byte) tile;
				shades[col + row * minimapWidth] = (byte) terrainKind(worldX, worldY);
			}
		}
		int imageWidth = minimapWidth + 4;
		int imageHeight = minimapHeight + 4;
		int[] pixels = new int[imageWidth * imageHeight];
		for (int row = 0; row < minimapHeight; row++) {
			for (int col = 0; col < minimapWidth; col++) {
				int pixelY = row + 2;
				int pixelX = col + 2;
				byte tile = tiles[col + row * minimapWidth];
				byte shade = shades[col + row * minimapWidth];
				// On the last row and column the neighbour is the tile itself, so the map border
				// never counts as an edge.
				byte below = row == minimapHeight - 1 ? tile : tiles[col + (row + 1) * minimapWidth];
				byte right = col == minimapWidth - 1 ? tile : tiles[col + 1 + row * minimapWidth];
				boolean edge;
				// Tile 4 is outlined on all four sides, while other tiles compare only below and
				// right.
				if (tile == 4) {
					byte above = row == 0 ? tile : tiles[col + (row - 1) * minimapWidth];
					byte left = col == 0 ? tile : tiles[col - 1 + row * minimapWidth];
					edge = tile != above || tile != below || tile != left || tile != right;
				} else {
					if (tile == 23) {
						// Tile 23 pixels stay 0, which is fully transparent in the alpha image.
						continue;
					}
					edge = tile != below || tile != right;
				}
				// The palette holds two entries per shade: even for fill, odd for edge.
				pixels[pixelX + pixelY * imageWidth] = minimapPalette[edge ? shade * 2 + 1 : shade * 2];
			}
		}
		// Two-pixel frame around the map
		for (int col = 0; col < imageWidth; col++) {
			// This draws a two-pixel frame, outer ring -3750211 and inner ring -1710623. It
			// accounts for the +4 in the image size.
			pixels[col] = -3750211;
			pixels[imageWidth + col] = -1710623;
			pixels[imageWidth * imageHeight - 2 * imageWidth + col] = -1710623;
			pixels[imageWidth * imageHeight - imageWidth + col] = -3750211;
		}
		for (int row = 0; row < imageHeight; row++) {
			pixels[imageWidth * row] = -3750211;
			pixels[imageWidth * row + 1] = -1710623;
			pixels[imageWidth * row + imageWidth - 2] = -1710623;
			pixels[imageWidth * row + imageWidth - 1] = -3750211;
		}
		// From here on, minimapWidth and minimapHeight include the frame. The overlap tests and
		// drawing rely on this.
		minimapWidth = imageWidth;
		minimapHeight = imageHeight;
		minimapImage = Image.createRGBImage(pixels, minimapWidth, minimapHeight, true);
		System.gc();
		minimapHoleX = fixedToInt(scaleUp(fixedDiv(minimapFixedScale, holePos[0] >> 1)));
		minimapHoleY = fixedToInt(scaleUp(fixedDiv(minimapFixedScale, holePos[1] >> 1)));
		minimapTeeY = fixedToInt(scaleUp(fixedDiv(minimapFixedScale, teePos[1] >> 1)));
		minimapTeeHoleSpan = abs(minimapTeeY - minimapHoleY);
		minimapViewHalfWidth = fixedToInt(scaleUp(fixedDiv(minimapFixedScale, scaleDown(120) << 16 >> 1)));
		minimapViewHalfHeight = fixedToInt(scaleUp(fixedDiv(minimapFixedScale, scaleDown(160) << 16 >> 1)));
		bonusLeft = minimapHeight;
		holeIntroPinX = minimapHoleX;
		cursorBaseY = minimapHoleY;
		holeIntroPinY = minimapHoleY;
		hideMinimap();
	}

	private static void prepareHeightMap() {
		int cellCount = heightGridWidth * heightGridHeight;
		for (int row = 0; row < heightGridHeight; row++) {
			for (int col = 0; col < heightGridWidth; col++) {
				int index = col + row * heightGridWidth;
				// This inverts the heights in place, so it must run exactly once per loaded grid;
				// a second run restores the original. Normals are computed after it.
				heights[index] = (short) (255 - heights[index]);
			}
		}
		normals = new int[3 * cellCount];
		computeNormals();
		gridPointX = new int[400];
		gridPointY = new int[400];
		gridColors = new int[400];
		gridPointHeights = new int[400];
		gridPointCount = 0;
		int count = 0;
		// markedObjects must already hold room for every object whose flag bit 4 is set.
		for (int index = 0; index < objectCount; index++) {
			if ((objects[index][4] & 4) != 0) {
				markedObjects[count++] = index;
			}
		}
		markedCount = count;
		remainingMarked = markedCount;
	}

	/* Computes a unit surface normal for each height grid cell from its two neighbouring slopes. */
private static void computeNormals() {
		int[] normal = tmpNormal;
		int[] edgeX = tmpEdgeX;
		int[] edgeY = tmpEdgeY;
		// Starting at 1 lets each cell use the cells above and to the left. Each normal is stored
		// at the up-left index, so the last row and column get no normal.
		for (int row = 1; row < heightGridHeight; row++) {
			for (int col = 1; col < heightGridWidth; col++) {
				int index = col + row * heightGridWidth;
				int left = index - 1;
				int up = index - heightGridWidth;
				int upLeft = up - 1;
				// The low 4 bits are dropped, then the height is scaled by 2^11.
				int baseHeight = heights[upLeft] >> 4 << 11;
				int rightHeight = heights[up] >> 4 << 11;
				int lowerHeight = heights[left] >> 4 << 11;
				int slopeX = rightHeight - baseHeight;
				int slopeY = lowerHeight - baseHeight;
				// Slopes are capped at ±4096 to limit how steep a normal can lean.
				if (abs(slopeX) > 4096) {
					slopeX = signum(slopeX) * 4096;
				}
				if (abs(slopeY) > 4096) {
					slopeY = signum(slopeY) * 4096;
				}
				// 524288 is 8<<16, the 8-unit cell size used by heightAt.
				setVector(edgeX, 524288, 0, slopeX);
				setVector(edgeY, 0, 524288, slopeY);
				crossProduct(normal, edgeX, edgeY);
				normalizeVector(normal);
				int offset = upLeft * 3;
				normals[offset++] = normal[0];
				normals[offset++] = normal[1];
				normals[offset] = normal[2];
			}
		}
	}

	private static void updateGridColors() {
		// Height differences are measured from the ball once it is on the green, otherwise from
		// the hole.
		int[] reference = isOnPuttingGreen(ballPos) ? ballPos : holePos;
		int referenceHeight = heightAt(reference[0], reference[1]) >> 11;
		for (int row = 0; row < 40; row++) {
			for (int col = 0; col < 10; col++) {
				int index = col + row * 10;
				int height = gridPointHeights[index] & 0xff;
				// A zero colour marks an unused grid point and is never recoloured.
				if (gridColors[index] != 0) {
					gridColors[index] = heightDiffColor(referenceHeight - height >> 1);
				}
			}
		}
	}

	/* Translucent colour for a height difference relative to the reference point. */
private static int heightDiffColor(int diff) {
		// Differences under 5 get one neutral colour. Beyond ±40 each side uses a fixed colour,
		// and all results carry alpha 0x80.
		if (abs(diff) < 5) {
			return -2137063527;
		}
		if (diff > 0) {
			if (diff > 40) {
				return -2141473281;
			}
			return 0x80000000 | (40 - diff) * 91 / 40 << 16 | (40 - diff) * 23296 / 40 << 8 | 0xff;
		}
		if (diff < -40) {
			return -2130732199;
		}
		return 0x80ff0000 | (40 + diff) * 155 / 40 << 8 | (40 + diff) * 16711680 / 40;
	}

	private static void startAiming() {
		resetCounters(0);
		ballInMotion = false;
		stateFlags[0] &= ~1;
		angleVelocity = 0;
		distanceVelocity = 0;
		shotPending = false;
		gridPointCount = 0;
		if (isSmallIndex(selectedClubIndex) != 1) {
			updateRate();
		}
		initialAimAngle = angleOf(aimTarget[0] - ballPos[0], aimTarget[1] - ballPos[1]);
		holeAngle = angleOf(holePos[0] - restPos[0], holePos[1] - restPos[1]);
		startAngle = initialAimAngle;
		redrawNeeded = true;
		applyViewPos(aimTarget);
		if (controlMode == 0) {
			applyViewPos(ballPos);
		}
		controlMode = 2;
		aiming = true;
		refreshAim();
	}

	/* Whether turning the aim by the current velocity would leave the range around the hole direction. */
private static boolean wouldLeaveAimRange(int range) {
		if (aimTurnRate == 0) {
			return false;
		}
		int upper = endAngle + range;
		int lower = endAngle - range;
		int next = startAngle + aimTurnRate;
		// Angles run 0..4096 per full turn. When the range straddles 0 or 4096, the next angle is
		// shifted by a turn so the comparison works. For example, hole 100 with range 300 gives
		// bounds -200..400, and 4000 becomes -96, which is inside. The bounds themselves count as
		// leaving.
		if (lower < 0 && upper > 0) {
			if (next > 2048) {
				next -= 4096;
			}
		} else if (lower < 4096 && upper > 4096 && next < 2048) {
			next += 4096;
		}
		if (next < upper && next > lower) {
			return false;
		}
		return true;
	}

	private static void applyAngleVelocity() {
		startAngle += aimTurnRate;
		// This is valid while a step is smaller than a full turn. The result lies in 0..4096
		// inclusive.
		if (startAngle < 0) {
			startAngle = (startAngle + 4096) % 4096;
		} else if (startAngle > 4096) {
			startAngle = startAngle % 4096;
		}
	}

	private static void handleAimInput() {
		inputHandled = false;
		// Turning goes up 2 per tick to 16. Distance speed goes up 0.125 per tick to 10.0 in
		// 16.16.
		updateAimVelocity(2, 16, 8192, 655360);
		if ((keysPressed & 0x40000) != 0) {
			previousClub();
			redrawNeeded = true;
		}
		if ((keysPressed & 0x80000) != 0) {
			nextClub();
			redrawNeeded = true;
		}
	}

	/* Accelerates aim turning (left/right keys) and aim distance (up/down keys), stopping when released. */
private static void updateAimVelocity(int turnStep, int maxTurn, int distanceStep, int maxDistanceSpeed) {
		if ((keyState & 0x1010) != 0) {
			// Reversing the turn direction first drops the opposite velocity to 0, so the turn
			// changes at once. Distance speed has no such reset.
			if (angleVelocity < 0) {
				angleVelocity = 0;
			}
			angleVelocity += turnStep;
			if (angleVelocity > maxTurn) {
				angleVelocity = maxTurn;
			}
		} else if ((keyState & 0x2040) != 0) {
			if (angleVelocity > 0) {
				angleVelocity = 0;
			}
			angleVelocity -= turnStep;
			if (angleVelocity < -maxTurn) {
				angleVelocity = -maxTurn;
			}
		} else {
			angleVelocity = 0;
		}
		if ((keyState & 0x404) != 0) {
			distanceVelocity += distanceStep;
			if (distanceVelocity > maxDistanceSpeed) {
				distanceVelocity = maxDistanceSpeed;
			}
		} else if ((keyState & 0x900) != 0) {
			distanceVelocity -= distanceStep;
			if (distanceVelocity < -maxDistanceSpeed) {
				distanceVelocity = -maxDistanceSpeed;
			}
		} else {
			distanceVelocity = 0;
		}
	}

	/* Bilinear interpolation of the height grid at a 16.16 fixed-point position; edge cells are not interpolated. */
private static int heightAt(int x, int y) {
		int cellX = ((x >> 16) - heightOriginX) / 8;
		int cellY = ((y >> 16) - heightOriginY) / 8;
		boolean outside = false;
		if (cellX < 0) {
			cellX = 0;
			outside = true;
		}
		// The last row and column count as outside, so the +1 neighbours below are always in
		// range.
		if (cellX >= heightGridWidth - 1) {
			cellX = heightGridWidth - 1;
			outside = true;
		}
		if (cellY < 0) {
			cellY = 0;
			outside = true;
		}
		if (cellY >= heightGridHeight - 1) {
			cellY = heightGridHeight - 1;
			outside = true;
		}
		int index = cellX + cellY * heightGridWidth;
		if (outside) {
			return heights[index] << 11;
		}
		short topLeft = heights[index];
		short topRight = heights[index + 1];
		short bottomLeft = heights[index + heightGridWidth];
		short bottomRight = heights[index + heightGridWidth + 1];
		long offsetX = x - (cellX * 8 + heightOriginX << 16);
		long offsetY = y - (cellY * 8 + heightOriginY << 16);
		// The cell is 524288 (8.0) wide, so the weights sum to 2^38 = 274877906944. Dividing by 64
		// and shifting right by 21 removes 2^27, leaving height<<11, the same scale as the outside
		// path.
		return (int) ((offsetY * offsetX * (topLeft - topRight - bottomLeft + bottomRight) + offsetY * 524288L * (bottomLeft - topLeft)
				+ offsetX * 524288L * (topRight - topLeft) + 274877906944L * topLeft) / 64L >> 21);
	}
  public static final int[] FRAME_OFFSETS = {0, 1};
  public static final int INDEX_AFTER_BASE = pairCount + 1;
  public static final int COLUMNS = itemCount;
  public static final int COLUMN_WIDTH = 75 / (itemCount + 2);
  public static int counter;
  public static int phase;
  public static SpriteFont hudFont;
  public static int frameCount;
  public static int selection;
  public static int menuTop;
  public static int menuCount;
  public static boolean menuVisible = false;
  public static int[] keyStates = new int[4];
  public static byte[] textData;
  public static int golferIndex;
  public static int hudOffsetX = 0;
  public static boolean shotInProgress = false;
  public static Sprite[] objectActors;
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
  public static int windTimer;
  public static int cameraTick;
  public static int shotPhase;
  public static int holeInfoTimer;
  public static boolean aimReset;
  // Projected 40x10 ground grid
  public static int[] gridScreenX;
  public static int[] gridScreenY;
  public static int[] gridOnGreen;
  public static int[] gridHeight;
  public static int pinScreenX;
  public static int pinFrame;
  public static int pinScreenY;
  public static int ballFrame;
  public static int shadowFrame;
  public static int greenPinX;
  public static int greenPinY;
  public static int greenBallX;
  public static int greenBallY;
  public static int[] aimLineX;
  public static int[] aimLineY;
  public static int cameraAngle;
  public static int pinAngle;
  public static int angleInput;
  public static int powerInput;
  public static int[] visibleObjects;
  public static int visibleCount;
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
  public static int[] aimPos;
  public static int aimDirY;
  public static int aimDirX;
  public static boolean showTip;
  public static Sprite golfer;
  public static Sprite greenBall;
  public static boolean backgroundReady;
  public static boolean aimChanged;
  public static boolean redrawBackground;
  public static Graphics backgroundGraphics;

  private static void updateCourseView() {
    int sinAngle = sinFixed(cameraAngle);
    int cosAngle = cosFixed(cameraAngle);
    int groundHeight = heightAt(cameraPos[0], cameraPos[1]);
    // The >> 12 undoes the 4096 scale of sin and cos. 131072000 is 2000 << 16, so the target sits
    // 2000 units ahead, at the ground height under the camera. The product needs long because it
    // passes the int limit.
    viewTarget[0] = cameraPos[0] + (int) (131072000L * cosAngle >> 12);
    viewTarget[1] = cameraPos[1] - (int) (131072000L * sinAngle >> 12);
    viewTarget[2] = groundHeight;
    // The eye is 24 units (1572864) behind the camera position and 15 units (983040) above the
    // ground there.
    cameraEye[0] = cameraPos[0] - (int) (1572864L * cosAngle >> 12);
    cameraEye[1] = cameraPos[1] + (int) (1572864L * sinAngle >> 12);
    cameraEye[2] = groundHeight + 983040;
    buildLookAt(viewMatrix, cameraEye, viewTarget);
    int[] projected = projectedVec;
    int[] point = worldPoint;
    int[] forward = forwardVec;
    int[] side = sideVec;
    subtractVectors(forward, cameraEye, viewTarget);
    forward[2] = 0;
    normalizeVector(forward);
    copyVector(side, forward);
    rotate2D(side, cosFixed(1024), sinFixed(1024));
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
        gridOnGreen[index] = point[0] > 0 && point[1] > 0 && getTerrain(point[0] >> 16, point[1] >> 16) == 2 ? 1 : 0;
        transformPoint(projected, point, viewMatrix);
        projectToScreen(point, projected);
        gridScreenX[index] = point[0];
        gridScreenY[index] = point[1];
      }
    }
    updateVisibility();
    targetPos[2] = heightAt(targetPos[0], targetPos[1]);
    point[0] = targetPos[0];
    point[1] = targetPos[1];
    point[2] = targetPos[2];
    transformPoint(projected, point, viewMatrix);
    projectToScreen(point, projected);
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
    transformPoint(projected, point, viewMatrix);
    projectToScreen(point, projected);
    ballScreenX = point[0];
    ballScreenY = point[1];
    visibleCount = objectCount;
    for (int n = 0; n < visibleCount; n++) {
      int object = visibleObjects[n];
      point[0] = objects[object][0];
      point[1] = objects[object][1];
      // Objects are projected at a fixed height of 4 units (262144), not at the terrain height.
      point[2] = 262144;
      int distance = pathDistance(cameraPos, point);
      transformPoint(projected, point, viewMatrix);
      projectToScreen(point, projected);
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
    int sinAngle = sinFixed(angle);
    int cosAngle = cosFixed(angle);
    int groundHeight = heightAt(ballPos[0], ballPos[1]);
    greenTarget[0] = targetPos[0] + (int) (131072000L * cosAngle >> 12);
    greenTarget[1] = targetPos[1] - (int) (131072000L * sinAngle >> 12);
    greenTarget[2] = groundHeight;
    // The eye sits 20 units (1310720) behind the pin and 20 units above the ground under the ball.
    // The target uses that same ground height.
    greenEye[0] = targetPos[0] - (int) (1310720L * cosAngle >> 12);
    greenEye[1] = targetPos[1] + (int) (1310720L * sinAngle >> 12);
    greenEye[2] = groundHeight + 1310720;
    buildLookAt(greenMatrix, greenEye, greenTarget);
  }

  private static void updateBallAndAimLine() {
    int[] projected = projectedVec;
    int[] point = worldPoint;
    // One size step per 5 metres, capped at 3, gives ball frames 30 to 33 and shadow frames 34 to
    // 37. At 12 metres the step is 2, so the frames are 32 and 36.
    int sizeStep = pathDistance(cameraPos, ballPos) / 5;
    if (sizeStep > 3) {
      sizeStep = 3;
    }
    ballFrame = 30 + sizeStep;
    shadowFrame = 34 + sizeStep;
    ballPos[2] = heightAt(ballPos[0], ballPos[1]);
    point[0] = ballPos[0];
    point[1] = ballPos[1];
    point[2] = ballPos[2];
    transformPoint(projected, point, viewMatrix);
    projectToScreen(point, projected);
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
        transformPoint(projected, point, viewMatrix);
        projectToScreen(point, projected);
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
      startAngle = angleOfFixed(aimPos[0] - ballPos[0], aimPos[1] - ballPos[1]);
      angleInput = 0;
      aimDistance = planarDistance(ballPos, aimPos);
      powerInput = 0;
    }
    handleAimInput();
    aimDistance += powerInput;
    // The distance is clamped to at least 1 unit and at most the current club's range. The upper
    // clamp runs last, so it wins if the range is below 1.
    if (aimDistance < 65536) {
      aimDistance = 65536;
    }
    int maxDistance = scaledRange(selectedClubIndex) << 16;
    if (aimDistance > maxDistance) {
      aimDistance = maxDistance;
    }
    boolean moved = angleInput != 0 || powerInput != 0;
    if (powerInput != 0) {
      setCameraTarget(aimDistance >> 16);
    }
    if (moved) {
      int angle = startAngle;
      // Long arithmetic is needed here. A range of 300 units makes aimDistance 19660800, and
      // multiplied by a sine of up to 4096 that passes the int limit.
      long offsetX = (long) cosFixed(angle) * aimDistance >> 11;
      long offsetY = (long) sinFixed(angle) * aimDistance >> 11;
      aimPos[0] = ballPos[0] + (int) offsetX;
      // The y offset is subtracted, the same sign convention as the camera target.
      aimPos[1] = ballPos[1] - (int) offsetY;
      updateAimPath();
    }
    aimReset = false;
  }

  private static void renderBackground(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    drawHorizonRows(graphics, 198);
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
              graphics.setColor(fromColor);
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
              graphics.setColor(fromColor);
              graphics.drawLine(fromX, fromY, toX, toY);
            }
          }
        }
      }
    }
  }

  // Dots moving along the grid lines downhill to show the slope
private static void drawSlopeDots(Graphics graphics) {
    graphics.setColor(alphaBlendOver(-805306369, -816329437));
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
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(backgroundImage, 0, 0, 0);
    boolean pinVisible = pinScreenX >= 0 && pinScreenX < 240;
    sprites[5].drawFrame(graphics, 0 + FRAME_OFFSETS[golferIndex], 120, 210, 0, 0, 0);
    int animation = 0;
    if (terrainAt(ballPos) == 18) {
      animation = 1;
    }
    if (golfer.frameIndex != animation) golfer.startSequence(animation);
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
      graphics.setColor(-222);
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
        if (isPointNearPin(cameraPos)) {
          updateBallMotion();
        }
        break;
      case 19:
      case 54:
        if (isGolferAnimDone()) {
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
        int height = backSprite.getFrameHeight(24);
        int ballY = ballScreenY + 6;
        drawSpriteCentered(graphics, 40, ballScreenX + 2, ballY + 2);
        backSprite.disableAlphaOverride();
        // The clip is limited to a band as tall as frame 24, so the part of the ball drawn 6
        // pixels lower falls outside it. The full clip is restored afterwards.
        graphics.setClip(0, ballScreenY - height / 2 - 3, 240, height);
        drawSpriteCentered(graphics, 24, ballScreenX, ballY);
        graphics.setClip(0, 0, 240, 320);
      } else if (flightTick <= landingTick || gameState != 5) {
        drawSpriteCentered(graphics, shadowFrame, ballScreenX + 0, ballScreenY + 0);
        backSprite.disableAlphaOverride();
        drawSpriteCentered(graphics, ballFrame, ballScreenX, ballScreenY);
      }
    }
    drawPlayerHud(graphics, 120, 285);
    paintSlot(0, graphics, 120, 285);
    if ((gameState == 5 || gameState == 30) && !shotInProgress) {
      drawGreenView(graphics, 164, 80);
    }
    graphics.setClip(0, 0, 240, 320);
    drawHeader(graphics);
    drawHud(graphics);
    if (gameState == 0 || gameState == 2) {
      drawSlidingMeter(graphics);
    }
    drawWindGauge(graphics, ((compassAngle * 10) + 225) / 450 & 7);
    drawSoftkeys(graphics);
    if (centerMessage != null) {
      hudFont.setPaletteIndex(1);
      hudFont.drawText(graphics, centerMessage, 120, 165, 17);
    }
  }

  private static void drawPlayerHud(Graphics graphics, int x, int y) {
    hudGraphics.setColor(16711935);
    hudGraphics.fillRect(0, 0, 154, 38);
    sprites[17].drawSequenceStep(hudGraphics, actorPool[0].frameIndex, actorPool[0].step, 66, 9, 0, 0, 0);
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
    drawRGBInClip(graphics, hudPixels, 154, x + hudOffsetX - 66, y - 9, 154, 38);
  }

  private static void clearBackground() {
    int fadeColor = -2130706433;
    int groundColor = 7652420;
    backgroundGraphics.setColor(7652420);
    backgroundGraphics.fillRect(0, 198, 240, 122);
    // The ground fills rows 198 to 319, and the gradient covers its top 66 rows.
    drawVerticalGradient(backgroundGraphics, 0, 198, backgroundImage.getWidth(), 66, groundColor, fadeColor);
    backgroundReady = true;
  }

  private static boolean isPointNearPin(int[] point) {
    return isNearPin(point[0], point[1]);
  }

  private static boolean isNearPin(int x, int y) {
    // The box is 573440 (8.75 units) wide and centred on the pin, 4.375 units on each side, with
    // the edges included.
    int left = targetPos[0] - 286720;
    int top = targetPos[1] - 286720;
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
    targetPos[2] = heightAt(targetPos[0], targetPos[1]);
    point[0] = targetPos[0];
    point[1] = targetPos[1];
    point[2] = targetPos[2];
    transformPoint(projected, point, greenMatrix);
    projectToScreenAlt(point, projected);
    greenPinX = point[0];
    greenPinY = point[1];
    ballPos[2] = heightAt(ballPos[0], ballPos[1]);
    point[0] = ballPos[0];
    point[1] = ballPos[1];
    point[2] = ballPos[2];
    transformPoint(projected, point, greenMatrix);
    projectToScreenAlt(point, projected);
    greenBallX = point[0];
    greenBallY = point[1];
  }

  // Close-up window of the ball near the pin
private static void drawGreenView(Graphics graphics, int x, int y) {
    if (!isPointNearPin(ballPos)) {
      return;
    }
    // The view appears once the flight reaches greenViewTick with at least 15 flight frames, or
    // always in view 2.
    if (greenViewTick <= flightTick && flightFrames >= 15 || cursorRow == 2) {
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
          sprites[25].drawFrame(graphics, 8, greenBallX - originX + x + 0, greenBallY - originY + y + ballDrop - 6, 0, 0, 0);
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
    resetCounters(0);
    animTick = 0;
    resetCamera();
    startAngle = angleOfFixed(aimPos[0] - ballPos[0], aimPos[1] - ballPos[1]);
    pinAngle = angleOfFixed(targetPos[0] - ballPos[0], targetPos[1] - ballPos[1]);
    angleInput = 0;
    powerInput = 0;
    redrawBackground = true;
    if (cursorRow == 0) {
      showHoleInfo();
    }
    if (!isDemoMode() && gameState == 0) {
      String message = new StringBuffer().append(formatChar(5)).append(formatCountWithUnit(pathDistance(ballPos, targetPos)))
              .append(formatChar(6)).append(" ").append(getString(2)).toString();
      setPanel(messageFont, 0);
      showMessage(message, 120, 5, 17, 7, 104, 40);
    }
    setCommandSet(1);
    // Putting runs its own setup; other states set dirty bit 2 instead.
    if (gameState == 5) {
      setupGreenCamera(pinAngle);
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
      setPanel(hudFont, 1);
      showMessage(getString(181), 120, 125, 3, 7, 105, 20);
      showTip = false;
    }
  }
    public static int score = 0;
    public static int keyState = 0;
    public static int keysPressed = 0;
    public static int cameraMode = 0;
    public static int selectedClubIndex = 0;
    public static int spinLevel = 0;
    public static boolean moveDone = false;
    public static int holeTileColumns = 0;
    public static int holeTileRows = 0;
    public static int[] offsetTable = new int[2];
    public static byte aiLevel = 0;
    public static int shotPointCount = 0;
    public static int aimX = 0;
    public static int aimY = 0;
    public static int startAngle;
    public static int endAngle;
    public static int aimDistanceRate = 0;
    public static int aimHeadingX;
    public static int animPhase2 = 0;
    public static int hudOffset;
    public static int zoomStep;
    public static int refHeadingX;
    public static int refHeadingY;
    public static boolean turnOpenedMap = false;
    public static boolean dirty;

    private static void applyViewPos(int[] pos) {
        setViewPos(pos[0], pos[1]);
    }

    // Centres the 174x232 view on the given 16.16 position, clamped to the board.
private static void setViewPos(int x, int y) {
        // 5701632 is 87 << 16 and 7602176 is 116 << 16, half of 174 and 232 in 16.16. Example: x =
        // 200 << 16 gives a left edge of 113 << 16.
        mapViewOrigin[0] = x - 5701632;
        mapViewOrigin[1] = y - 7602176;
        if (mapViewOrigin[0] < 0) {
            mapViewOrigin[0] = 0;
        }

        int maxX = 174;
        int maxY = 232;
        // Shift binds looser than the subtraction, so this is (16 * holeTileColumns - 174) << 16.
        // Example: holeTileColumns 20 gives 146 << 16.
        maxX = 16 * holeTileColumns - maxX << 16;
        // The upper clamp runs after the zero clamp, so on a board narrower than the view the
        // upper bound wins.
        if (mapViewOrigin[0] > maxX) {
            mapViewOrigin[0] = maxX;
        }

        if (mapViewOrigin[1] < 0) {
            mapViewOrigin[1] = 0;
        }

        maxY = 16 * holeTileRows - maxY << 16;
        if (mapViewOrigin[1] > maxY) {
            mapViewOrigin[1] = maxY;
        }

        startSlotMotion(0, mapViewOrigin[0] >> 16, 4, 0);
        startSlotMotion(1, mapViewOrigin[1] >> 16, 4, 0);
        // Snapping runs after the scroll targets are set, so mapViewOrigin ends with no fractional bits
        // and an even scaled coordinate.
        clampViewPos();
        // Resets the speed moveViewPos passes to scrollAxisTo; drawMap raises it by one per route
        // frame up to 768.
        mapScrollSpeed = 512;
    }

    // Snaps the view position to an even scaled coordinate.
private static void clampViewPos() {
        int viewX = mapViewOrigin[0] >> 16;
        int viewY = mapViewOrigin[1] >> 16;
        int scaledX = scaleUp(viewX);
        int scaledY = scaleUpBy(viewY);
        // "& -2" clears the lowest bit, rounding down to even: 13 becomes 12.
        int evenX = scaledX & -2;
        int evenY = scaledY & -2;
        scaledX = scaleDown(evenX);
        scaledY = scaleDown(evenY);
        mapViewOrigin[0] = scaledX << 16;
        mapViewOrigin[1] = scaledY << 16;
    }

    private static void updateDrag() {
        // Drops the aim origin at the cursor and recomputes both angles; drag speed is zeroed so
        // the cursor does not keep moving from before.
        if (isTouchDown && (keysPressed & 512) != 0) {
            setVector(currentBallPos, aimCursorPoint[0], aimCursorPoint[1], 0);
            copyVector(playerPos, currentBallPos);
            chooseAutoAim();
            startAngle = angleOfFixed(aimCursorPoint[0] - currentBallPos[0], aimCursorPoint[1] - currentBallPos[1]);
            endAngle = angleOfFixed(targetPos[0] - currentBallPos[0], targetPos[1] - currentBallPos[1]);
            aimTurnRate = 0;
            aimDistanceRate = 0;
            cameraFlag = true;
        }

        // Press actions are exclusive and take priority; held-key drag only runs when none of them
        // fired.
        if ((keysPressed & 1) != 0) {
            enterGame(true);
        } else if ((keysPressed & 262144) != 0) {
            previousClub();
            applyViewPos(aimCursorPoint);
            cameraFlag = true;
        } else if ((keysPressed & 524288) != 0) {
            nextClub();
            applyViewPos(aimCursorPoint);
            cameraFlag = true;
        } else if ((keysPressed & 16416) != 0) {
            beginFlight();
        } else {
            // Each mask tests either of two bits. Horizontal drag gains 2 per call up to 16 either
            // way, and reversing direction first drops the speed to 0.
            if ((keyState & 4112) != 0) {
                if (aimTurnRate < 0) {
                    aimTurnRate = 0;
                }

                aimTurnRate += 2;
                if (aimTurnRate > 16) {
                    aimTurnRate = 16;
                }
            } else if ((keyState & 8256) != 0) {
                if (aimTurnRate > 0) {
                    aimTurnRate = 0;
                }

                aimTurnRate -= 2;
                if (aimTurnRate < -16) {
                    aimTurnRate = -16;
                }
            } else {
                aimTurnRate = 0;
            }

            // Vertical drag changes by 1 per call, limited to -10 to 10, and stops as soon as no
            // key is held.
            if ((keyState & 1028) != 0) {
                ++aimDistanceRate;
                if (aimDistanceRate > 10) {
                    aimDistanceRate = 10;
                }
            } else if ((keyState & 2304) != 0) {
                --aimDistanceRate;
                if (aimDistanceRate < -10) {
                    aimDistanceRate = -10;
                }
            } else {
                aimDistanceRate = 0;
            }
        }
    }

    private static int pathDistance(int[] from, int[] to) {
        int length = 0;
        // Returns half of rawDistance, rounded towards negative infinity by the arithmetic shift:
        // 41 gives 20.
        return (length = distance(from, to)) >> 1;
    }

    private static long pathDistanceLong(int[] from, int[] to) {
        long length = 0L;
        return (length = distanceSquaredLong(from, to)) >> 1;
    }

    private static void updateZoomKeys() {
        if ((keyState & 1028) != 0) {
            // topSpinLevel and spinLevel each stay within -4 to 4.
            if (topSpinLevel < 4) {
                ++topSpinLevel;
            }
        } else if ((keyState & 2304) != 0 && topSpinLevel > -4) {
            --topSpinLevel;
        }

        if ((keyState & 4112) != 0) {
            if (spinLevel <= -4) {
                return;
            }

            --spinLevel;
        } else {
            if ((keyState & 8256) == 0 || spinLevel >= 4) {
                return;
            }

            ++spinLevel;
        }

    }

    private static int scaledSpeed(int speed) {
        if (hitTest(currentBallPos)) {
            // The bonus is added before the percentage, so it gets scaled too. Example: speed 100,
            // a hit and percent 80 give 110 * 80 / 100 = 88.
            speed += 10;
        }

        int palette = paletteAt(currentBallPos);
        int percent = 100;
        // Only palettes 0, 3 and 6 read baseValues, so it needs at least seven entries; all other
        // palettes use 100 percent.
        if (palette == 0 || palette == 3 || palette == 6) {
            percent = baseValues[palette];
        }

        // A negative percentage would make the speed negative, so the result is floored at 0.
        if ((speed = speed * percent / 100) < 0) {
            speed = 0;
        }

        return speed;
    }

    private static int scaledRange(int value) {
        int extra = 0;
        return clubReachAtPower(value, scaledSpeed(100));
    }

    private static void updateMapView() {
        // A pending cameraFlag re-derives the zoom from the current distance and drops vertical
        // drag, so the jump is not applied on top of a drag.
        if (cameraFlag) {
            zoomLevel = planarDistance(currentBallPos, aimCursorPoint);
            aimDistanceRate = 0;
        }

        if (wouldLeaveAimRange(819)) {
            aimTurnRate = 0;
        }

        applyAngleVelocity();
        // Adds aimDistanceRate whole units per call, at most 10 either way.
        zoomLevel += aimDistanceRate << 16;
        // zoomLevel is 16.16, so 65536 is one whole unit. The upper clamp runs last and wins if
        // the range limit is below one unit.
        if (zoomLevel < 65536) {
            zoomLevel = 65536;
        }

        int maxZoom = scaledRange(selectedClubIndex) << 16;
        if (zoomLevel > maxZoom) {
            zoomLevel = maxZoom;
        }

        boolean moved;
        if (moved = !(aimTurnRate == 0 && aimDistanceRate == 0)) {
            setCameraTarget(zoomLevel >> 16);
            updateProgressBar();
        }

        if (moved || cameraFlag) {
            int angle = startAngle;
            int radius = zoomLevel + 32767;
            // Done in long because a 16.16 radius times the sine or cosine can exceed int range;
            // the shift drops 11 fractional bits of that product.
            long offsetX = (long) cosFixed(angle) * radius >> 11;
            long offsetY = (long) sinFixed(angle) * radius >> 11;
            aimCursorPoint[0] = currentBallPos[0] + (int) offsetX;
            // Y is subtracted, so a positive sine moves the cursor towards smaller y.
            aimCursorPoint[1] = currentBallPos[1] - (int) offsetY;
            clampAimTarget();
            dirty = true;
            dirtyFlags |= 2;
        }

        tryStartRoute();
        // cameraFlag is consumed here, so each request causes one reposition.
        cameraFlag = false;
        if (moved && turnOpenedMap) {
            // Heading is rebuilt as a 16.16 unit vector: x goes to aimHeadingX and y to aimHeadingY.
            // Example: deltas 3 and 4 give length 5, scale 65536 / 5 = 13107, so aimHeadingX = 39321
            // and aimHeadingY = 52428.
            long deltaX = (long) (aimCursorPoint[0] - currentBallPos[0]) >> 16;
            long deltaY = (long) (aimCursorPoint[1] - currentBallPos[1]) >> 16;
            long length;
            // A zero length is forced to 1 so the division below cannot divide by zero.
            if ((length = approxSqrt(deltaX * deltaX + deltaY * deltaY)) == 0L) {
                length = 1L;
            }

            long scale = 65536L / length;
            aimHeadingX = (int) (deltaX * scale);
            aimHeadingY = (int) (deltaY * scale);
        }

        if (gameState == 0) {
            applyViewPos(aimCursorPoint);
            // Both vectors are 16.16 unit vectors; shifting each factor by 8 first keeps the
            // products in int range (256 * 256 = 65536), so the sum is a 16.16 dot product and
            // 49152 is 0.75. Aiming finishes once the new heading lines up with (refHeadingX,
            // refHeadingY) by more than that, in either direction.
            if (turnOpenedMap && abs((refHeadingX >> 8) * (aimHeadingX >> 8) + (refHeadingY >> 8) * (aimHeadingY >> 8)) > 49152) {
                beginFlight();
            }

            minimapHintIcon.update(clock);
        }

        updateClubPanel();
        ++slopeDotTick;
        animPhase = slopeDotTick;
    }

    private static void drawHud(Graphics g) {
        if (!isDisabled() && gameState == 0 && isHumanGolfer(playerOnTurn) && !hasHoleFinished(playerOnTurn)) {
            if (!isDialogActive()) {
                if (checkButtons()) {
                    // Slides the panel in 30 px per frame until it sticks at 1: -89, -59, -29,
                    // then 1.
                    hudOffset = hudOffset >= 1 ? 1 : hudOffset + 30;
                    fontSprite.setPaletteIndex(0);
                    int x = 1 + hudOffset;
                    g.setColor(13640760);
                    g.fillRect(x, 4, 35, 16);
                    sprites[19].drawFrame(g, 62, x + 5, 12, 0, 0, 0);
                    fontSprite.drawText(g, aimAngle + 1 + "", x + 26, 12, 3);
                    x += 35;
                    g.setColor(2267679);
                    g.fillRect(x, 4, 70, 16);
                    fontSprite.drawText(g, stripPrefix(getPlayerName(playerOnTurn)), x + 35, 12, 3);
                    g.setColor(0);
                    g.fillRect(x, 4, 1, 16);
                    x += 70;
                    g.setColor(6119005);
                    g.fillRect(x, 4, 35, 16);
                    fontSprite.drawText(g, getItemDescription(0), x + 17, 12, 3);
                    g.setColor(0);
                    g.fillRect(x, 4, 1, 16);
                    x = 1 + hudOffset;
                    g.setColor(6863888);
                    g.fillRect(x, 20, 140, 16);
                    fontSprite.drawText(g, getString(161) + " " + (holeStrokeCount + 1), x + 2, 28, 6);
                    fontSprite.drawText(g, getString(162) + " " + readLevelByte(aimAngle), x + 140 - 2, 28, 10);
                    g.setColor(0);
                    g.fillRect(x, 20, 140, 1);
                    g.setColor(0);
                    // drawRect covers width + 1 by height + 1 pixels, so 139 by 31 outlines the
                    // 140 by 32 block of the two rows.
                    g.drawRect(1 + hudOffset, 4, 139, 31);
                }
            }
        }
    }

    // Draws a label next to a point, flipping its anchor so it stays on screen.
private static void drawLabel(Graphics g, SpriteFont font, String text, int x, int y, int gap, int anchor, int padding, int style) {
        font.measureText(text);
        int halfWidth = SpriteFont.maxLineWidth / 2;
        int textX = x;
        int textY = y + gap;
        if (textX + halfWidth > 238) {
            textX = 238;
            // Clears HCENTER (1) and LEFT (4) and sets RIGHT (8), so the text ends 2 px inside the
            // 240 px width.
            anchor = anchor & -2 & -5 | 8;
        } else if (textX - halfWidth < 4) {
            textX = 4;
            // Clears HCENTER (1) and RIGHT (8) and sets LEFT (4).
            anchor = anchor & -2 & -9 | 4;
        }

        // Text that would cross y 318 is flipped above the point: TOP (16) and VCENTER (2) are
        // cleared and BOTTOM (32) is set.
        if (y < 318 && textY + font.getDefaultHeight() > 318) {
            anchor = anchor & -17 & -3 | 32;
            textY = y - gap;
        }

        // Points outside the 240 by 320 screen are skipped; -1 serves as the skip marker for
        // textY.
        if (y > 320 || y < 0 || x > 240 || x < 0) {
            textY = -1;
        }

        if (textY != -1) {
            drawOutlinedText(g, font, text, textX, textY, anchor, padding, style);
        }

    }

    private static void drawMap(Graphics g) {
        if (gameState == 48) {
            applyViewPos(cameraPos);
        }

        int tileX = highWord(mapViewOrigin[0]);
        int tileY = highWord(mapViewOrigin[1]);
        scrollView(tileX, tileY);
        drawWorld(g);
        setClipRect(g, 0, 0, 240, 320);
        drawSpriteLayer(g, 0, 0, tileX, tileY, 174, 232);
        int originX = scaleUp(tileX) - 0;
        int originY = scaleUpBy(tileY) - 0;
        if (gameState == 0) {
            buildGrid(originX, originY);
            drawGridLines(g, 6, 6);
            drawGridDots(g, 6, 6);
        }

        aimX = 0 - scaleUpHigh(mapViewOrigin[0] - targetPos[0]);
        aimY = 0 - scaleUpHighBy(mapViewOrigin[1] - targetPos[1]);
        // Bit 0 of dirtyFlags is cleared each frame and set again only while the target is on
        // screen.
        dirtyFlags &= -2;
        if (aimX >= 0 && aimY >= 0 && aimX < 240 && aimY < 320) {
            dirtyFlags |= 1;
        }

        int ballX = scaleUpHigh(currentBallPos[0]) - originX;
        int ballY = scaleUpHighBy(currentBallPos[1]) - originY;
        int cursorX = scaleUpHigh(aimCursorPoint[0]) - originX;
        int cursorY = scaleUpHighBy(aimCursorPoint[1]) - originY;
        int terrain;
        // terrain is read again below for the title and blocked state, so this lookup must stay
        // ahead of that code.
        if ((terrain = terrainAt(aimCursorPoint)) != 4 && !isFlagSet(terrain)) {
            if (gameState == 0 || gameState == 2) {
                drawTrajectory(g);
            }
        } else if (gameState == 0) {
            setPaintColor(g, 16711680);
            g.drawLine(ballX, ballY, cursorX, cursorY);
        }

        boolean showName = gameState == 17 || gameState == 19 || gameState == 48;
        if (!isDisabled() || gameState == 48) {
            for (int player = 0; player < 2; ++player) {
                if (playerOnTurn != player && playerType(player) != 10 && !hasHoleFinished(player)) {
                    int otherBallX = scaleUpHigh(savedBallX[player]) - originX;
                    int otherBallY = scaleUpHighBy(offsetTable[player]) - originY;
                    sprites[21].drawFrame(g, 1, otherBallX, otherBallY, 0, 0, 0);
                }
            }

            int playerX = scaleUpHigh(playerPos[0]) - originX;
            int playerY = scaleUpHighBy(playerPos[1]) - originY;
            if (gameState != 0) {
                sprites[21].drawFrame(g, 0, playerX, playerY, 0, 0, 0);
            }

            if (showName) {
                if (gameState == 17) {
                    fontSprite.setPaletteIndex(--blinkCounter % 2);
                }

                if (!isOnPuttingGreen(playerPos)) {
                    String name = getPlayerName(playerOnTurn);
                    drawLabel(g, fontSprite, name, playerX, playerY, 8, 17, 12, 3);
                }

                fontSprite.setPaletteIndex(0);
            }
        }

        if (gameState == 0) {
            String title = getString(isFlagSet(terrain) ? 158 : 104 + toPaletteIndex(terrain));
            boolean blocked = terrain == 4 || isFlagSet(terrain) || hitFlag;
            if (blocked) {
                drawSlot(2, g, cursorX, cursorY);
                if (hitFlag) {
                    title = getString(169);
                }
            } else {
                int direction;
                if ((direction = dirIndexAt(aimCursorPoint)) >= 0) {
                    drawSlot(direction, g, cursorX, cursorY);
                }
            }

            int padding = blocked ? 0 : 12;
            int style = blocked ? 2 : 1;
            String subtitle = getString(114 + selectedClubIndex);
            fontSprite.measureText(title);
            int halfWidth = SpriteFont.maxLineWidth / 2;
            int textX = cursorX + 0;
            int anchor = 17;
            // Anchor 17 is TOP | HCENTER; 24 is TOP | RIGHT and 20 is TOP | LEFT, keeping the
            // label between x 4 and 238.
            if (textX + halfWidth > 238) {
                textX = 238;
                anchor = 24;
            } else if (textX - halfWidth < 4) {
                textX = 4;
                anchor = 20;
            }

            // The title is measured again so totalHeight reflects it; the subtitle sits under it
            // at that height plus 6 px.
            fontSprite.measureText(title);
            drawOutlinedText(g, fontSprite, subtitle, textX, cursorY + 37 + SpriteFont.totalHeight + 6, anchor, padding, style);
            if (!blocked) {
                style = 7;
            }

            drawOutlinedText(g, fontSprite, title, textX, cursorY + 37, anchor, padding, style);
        }

        if (isHumanGolfer(playerOnTurn)) {
            updateMinimap();
            drawMinimap(g, minimapX, 155);
        }

        if ((gameState == 0 || gameState == 11 || gameState == 19 || gameState == 2) && !hasHoleFinished(playerOnTurn)) {
            // Marker 39 is drawn 1 px down-right first so marker 27 paints over it.
            drawSpriteCentered(g, 39, ballX + 1, ballY + 1);
            drawSpriteCentered(g, 27, ballX, ballY);
            zoomStep = 27;
        }

        if (gameState == 5) {
            drawEvents(g, originX, originY);
            if (flightPlaybackIndex < shotPointCount) {
                int[] point = shotPathPoints[flightPlaybackIndex];
                // Height is 16.16. The shadow lies right of the point by half its height and below
                // it by the full height.
                int halfHeight = -(point[2] >> 1);
                int height = point[2];
                int shadowX = scaleUpHigh(point[0] - halfHeight) - originX;
                int shadowY = scaleUpHighBy(point[1] + height) - originY;
                int pointX = scaleUpHigh(point[0]) - originX;
                int pointY = scaleUpHighBy(point[1]) - originY;
                int halfPixels = point[2] >> 16 >> 1;
                if (point[2] >> 16 > 0 && flightPlaybackIndex < eventCount) {
                    drawSpriteCentered(g, 38, shadowX, shadowY);
                } else if (flightPlaybackIndex < eventCount) {
                    drawSpriteCentered(g, 39, pointX + 1, pointY + 1);
                }

                if (flightPlaybackIndex < eventCount) {
                    int frame = scaleValue(halfPixels, 1);
                    if (firstTick == 0 || flightPlaybackIndex < firstTick) {
                        // Cycles 0, 1, 2.
                        animPhase2 = (animPhase2 + 1) % 3;
                    }

                    drawScaledSprite(g, frame, pointX, pointY);
                }

                int viewX = point[0];
                // The view follows the point lifted by its height.
                int viewY = point[1] - point[2];
                // The first route point snaps the view; later points before viewFollowEndTick scroll
                // towards it at a speed that grows each frame.
                if (flightPlaybackIndex == 0) {
                    setViewPos(viewX, viewY);
                } else if (flightPlaybackIndex < viewFollowEndTick) {
                    ++mapScrollSpeed;
                    if (mapScrollSpeed > 768) {
                        mapScrollSpeed = 768;
                    }

                    moveViewPos(viewX, viewY);
                }

                drawGreenView(g, 164, 80);
            }
        }

        setClipRect(g, 0, 0, 240, 320);
        drawMenuText(g, 5, 5, 20);
        if (gameState == 48) {
            setPaintColor(g, -56798);
            // Corner brackets 15 px long, inset 10 px from each corner of the 240 by 320 screen.
            g.drawLine(10, 10, 25, 10);
            g.drawLine(10, 10, 10, 25);
            g.drawLine(230, 10, 215, 10);
            g.drawLine(230, 10, 230, 25);
            g.drawLine(230, 310, 215, 310);
            g.drawLine(230, 310, 230, 295);
            g.drawLine(10, 310, 25, 310);
            g.drawLine(10, 310, 10, 295);
        } else {
            drawHeader(g);
        }

        // Rounds windHeadingDeg * 10 / 450 to nearest and wraps to 0..7. Example: 68 gives 905 / 450 =
        // 2.
        drawWindGauge(g, (windHeadingDeg * 10 + 225) / 450 & 7);
        if (gameState == 5 && moveDone) {
            sprites[19].drawFrame(g, 8, 216, 296, 0, 0, 0);
            // With no spin and no power both indicator sprites are dropped, so a later change
            // starts fresh.
            if (topSpinLevel == 0 && spinLevel == 0) {
                sprites[19].drawFrame(g, 9, 216, 296, 0, 0, 0);
                sideSpinIndicator = null;
                topSpinIndicator = null;
            } else {
                int spinFrame = -1;
                if (spinLevel > 0) {
                    spinFrame = 1;
                }

                if (spinLevel < 0) {
                    spinFrame = 0;
                }

                if (spinFrame != -1) {
                    // Each indicator sprite is created once and kept until its animation finishes;
                    // clearing it lets the next frame start it again.
                    if (sideSpinIndicator == null) {
                        sideSpinIndicator = new Sprite();
                        sideSpinIndicator.setSequence(sprites[19], spinFrame);
                        sideSpinIndicator.setPosition(216, 296);
                    }

                    sideSpinIndicator.paint(g);
                    if (sideSpinIndicator.isFinished()) {
                        sideSpinIndicator = null;
                    } else {
                        sideSpinIndicator.update(clock);
                    }
                }

                int powerFrame = -1;
                if (topSpinLevel > 0) {
                    powerFrame = 2;
                }

                if (topSpinLevel < 0) {
                    powerFrame = 3;
                }

                if (powerFrame != -1) {
                    if (topSpinIndicator == null) {
                        topSpinIndicator = new Sprite();
                        topSpinIndicator.setSequence(sprites[19], powerFrame);
                        topSpinIndicator.setPosition(216, 296);
                    }

                    topSpinIndicator.paint(g);
                    if (topSpinIndicator.isFinished()) {
                        topSpinIndicator = null;
                    } else {
                        topSpinIndicator.update(clock);
                    }
                }
            }
        }

        drawHud(g);
        drawSoftkeys(g);
        if (isLevelReady && isBeforePowerLock()) {
            drawNavPanel(g, minimapX - minimapWidth / 2 + 5, 155 + minimapHeight / 2 + 29);
        }

        drawClubPanel(g);
    }

    private static void drawMenuText(Graphics g, int x, int y, int anchor) {
        String primary = null;
        String secondary = null;
        byte style = 0;
        switch (gameState) {
            case 5:
                style = 1;
                if (17 == anchor) {
                    primary = formatCountWithUnit(pathDistance(targetPos, currentBallPos));
                } else {
                    secondary = formatCountWithUnit(pathDistance(targetPos, currentBallPos));
                }
            // Case 5 falls through to this break, so it never picks up the case 48 text below.
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            default:
                break;
            case 48:
                style = 2;
                primary = getString(179);
                y -= 3;
        }

        // With anchor 17 only the primary text is drawn, in the case's style. Other anchors draw
        // primary in style 2 and secondary in style 1 at the same point.
        if (17 == anchor) {
            if (primary == null) {
                return;
            }

            drawOutlinedText(g, fontSprite, primary, x, y, anchor, 0, style);
        } else {
            if (primary != null) {
                drawOutlinedText(g, fontSprite, primary, x, y, anchor, 0, 2);
            }

            if (secondary == null) {
                return;
            }

            drawOutlinedText(g, fontSprite, secondary, x, y, anchor, 0, 1);
        }

    }

    // Like setViewPos, but scrolls towards the target step by step.
private static void moveViewPos(int x, int y) {
        int viewX = x - 5701632;
        int viewY = y - 7602176;
        if (viewX < 0) {
            viewX = 0;
        }

        int maxX = 174;
        int maxY = 232;
        maxX = 16 * holeTileColumns - maxX << 16;
        if (viewX > maxX) {
            viewX = maxX;
        }

        if (viewY < 0) {
            viewY = 0;
        }

        maxY = 16 * holeTileRows - maxY << 16;
        if (viewY > maxY) {
            viewY = maxY;
        }

        // Each axis sets its target and then steps before the position is read back below.
        startSlotMotion(0, viewX >> 16, 1, mapScrollSpeed);
        stepSlotMotion(0);
        startSlotMotion(1, viewY >> 16, 1, mapScrollSpeed);
        stepSlotMotion(1);
        mapViewOrigin[0] = slotPosition(0) << 16;
        mapViewOrigin[1] = slotPosition(1) << 16;
        clampViewPos();
    }
	public static final int gridCellH = pairCount + 1;
	public static int timerMsgTickCount;
	public static int handlePause;
	public static int itemIndex2;
	public static int animationIndex;
	public static int flashId = -1;
	public static int prevFlashId = -2;
	public static int soundId = -1;
	public static int _cmp = 0;
	public static byte[] itemFlags3 = new byte[10];
	public static int[] startPoint;
	public static int gameVariant;
	public static short[] mask = null;
	public static byte[] slopeGridRecordIds = null;
	public static short[] slopeGridFlatMask = null;
	public static int[] slopeGridVectors;
	public static int[] probePoint = new int[3];
	public static int[] aimDelta = new int[3];
	public static int[] counters = new int[10];
	public static short[] xOffset = 
	{
	    232, 256,
	    234, 256,
	    236, 256,
	    240, 256,
	    244, 256,
	    250, 256,
	    256, 256,
	};
	public static int itemIndex3;
	public static int centreX;
	public static int centreY;
	public static int drawCX;
	public static int drawCY;
	public static int quitMsg;
	public static int lastCellObjIndex;
	public static Image bufferImageA;
	public static int dragAngle;
	public static int targetAngle;
	public static int dragVelocityX;
	public static int dragVelocityY;
	public static Image bufferImageB;
	public static int gridOriginX;
	public static int gridOriginY;
	public static short[] gridHeights;
	public static int scaledFrame;
	public static int[] gridTiles;
	public static Image bufferImageC;
	public static int launchTimer;
	public static boolean allowBounce;
	public static boolean landed;
	public static int aimDirCos;
	public static int aimDirSin;
	public static boolean removeVerticalSpeed;
	public static byte[][] frameData;
	public static byte[] frameSizes;
	public static byte[] pixelData = new byte[83 * 65];
	public static short[] waterEdgeX = new short[65 * 41];
	public static short[] waterEdgeY = new short[65 * 41];
	public static short[] waterEdgeHeight = new short[65 * 41];
	public static byte[] vertexFlags = new byte[65 * 41];
	public static int pointCount;
	
	
	private static void drawEvents(Graphics im, int lCX, int lCY)
	{
		for (int ei = 0; ei < 32; ei++)
		{
			if (groundHitEffects[hitEffectFieldIndex(ei, 1)] == 1 && groundHitEffects[hitEffectFieldIndex(ei, 2)] == 1)
			{
				int xpos = scaleUp(highWord(groundHitEffects[hitEffectFieldIndex(ei, 4)])); 
				int ypos = scaleUpBy(highWord(groundHitEffects[hitEffectFieldIndex(ei, 5)])); 

				drawSlot(groundHitEffects[hitEffectFieldIndex(ei, 3)], im, xpos - lCX, ypos - lCY);
				
				if (isSlotDone(groundHitEffects[hitEffectFieldIndex(ei, 3)]))
				{
					// Once the slot's animation finishes, the event stops being drawn until field
					// 2 is set again.
					groundHitEffects[hitEffectFieldIndex(ei, 2)] = 0;					
				}	
			}			
		}
		
	}
	
	private static void drawObjectSprites(Graphics im, int cX, int cY, int VX, int VY, int width, int height) 
	{
		int group = 120;
		
		int start = findEntry((VY - group) << 16);
		int end   = findEntry((VY + height + group) << 16);
		
		int VX1 = VX - group;
		int VX2 = VX + width + group; 
		
		
		int offX = cX - scaleUp(VX); 
		int offY = cY - scaleUpBy(VY); 

		for(int it = start; it < end; it++)
		{
			// Only entries with bit 0 of field 4 set are drawn, and type 31 never is.
			if ((objectTable[it][4] & 1) == 0) continue;				
			if (objectTable[it][3] == 31) continue;
			int itemX = objectTable[it][0] >> 16; 
			int itemY = objectTable[it][1] >> 16;
			
			
			if (VX1 > itemX) continue;
			if (itemX > VX2) continue;				
			
			int typ = objectTable[it][3];
			
			SpriteFont spr = getSprite(typ); 
			// Type 1 always uses frame 29; its overlay is frame 30 at 70% alpha (178 of 255).
			int rot = typ == 1 ? 29 : objectTable[it][9];
			
			if (rot >= 0 && spr != null)
			{
				spr.drawFrame(im, rot, scaleUp(itemX) + offX, scaleUpBy(itemY) + offY, objectTable[it][10], 0, 0);
				
				// types 0 and 1 get a second overlay frame
				if (typ == 0 || typ == 1)
				{
					int a = 100;
					if (typ == 1)
					{
						rot  +=  1;
						a = 70;		
					}
					else
					{
						rot  += 13;
					}
					if (typ == 0)
					{
						spr.drawFrame(im, rot, scaleUp(itemX) + offX, scaleUpBy(itemY) + offY, 0, 0, objectTable[it][10]);
					}
					else
					{
						spr.enableAlphaOverride();					
						spr.setAlpha(255 * a / 100);
				
						spr.drawFrame(im, rot, scaleUp(itemX) + offX, scaleUpBy(itemY) + offY, 0, 0, objectTable[it][10]);
						
						spr.disableAlphaOverride();
					}
				}				
				
			}
		}	
	}

	private static void drawSpriteLayer(Graphics im, int cX, int cY, int VX, int VY, int width, int height) 
	{
		int group = 120;
		
		int offX = cX - scaleUp(VX); 
		int offY = cY - scaleUpBy(VY); 
		
		
		for(int i=0; i < blockCount; i++)
		{
			// A null actor ends the whole method, so the highlight below is skipped too.
			if (actors[i] == null) return;
			
			int x = (scaleUp(mapActorPositions[i][0]) >> 16) + offX;
			int y = (scaleUpBy(mapActorPositions[i][1]) >> 16) + offY;

		
			if (x < -group) continue;
			if (y < -group) continue;
			
			if (x > width + group) continue;
			if (y > height + group) continue;
			
			actors[i].setPosition(x, y);
			actors[i].paint(im);
			
			// Actors advance their animation on about half of the frames.
			if (randomBelow(2) == 0) actors[i].update(clock);
		}
		
		if (highlightIndex >= 0)
		{
			int x = objectTable[highlightIndex][0] >> 16;
			int y = objectTable[highlightIndex][1] >> 16;		

			int ity = objectTable[highlightIndex][3];
		
			if (getSprite(ity) != null)
			{
				getSprite(ity).setPaletteIndex(1);
				getSprite(ity).drawFrame(im, objectTable[highlightIndex][9], scaleUp(x) + offX, scaleUpBy(y) + offY, objectTable[highlightIndex][10], 0, 0);
				// Palette 1 marks the highlight; resetting to 0 keeps the shared sprite normal for
				// other objects.
				getSprite(ity).setPaletteIndex(0);
			}
		}
		
	}
		
	private static void drawTrajectory(Graphics im)
	{
		// Colours change every two segments; offsetting by the frame counter makes the dashes
		// march, and roundPaused freezes them.
		int cl0 = 3 - (frameCountSnapshot & 3);
		
		if (roundPaused) cl0 = 0;
		
		int ox = -scaleUpHigh(mapViewOrigin[0]);
		int oy = -scaleUpHighBy(mapViewOrigin[1]);   
	
		int prX = ox + scaleUpHigh(currentBallPos[0]);
		int prY = oy + scaleUpHighBy(currentBallPos[1]);

		int dx1 = aimCursorPoint[0] - currentBallPos[0];
		int dy1 = aimCursorPoint[1] - currentBallPos[1];
	
		// The squared length is shifted down to keep the root in the 16.16 scale of the
		// coordinates.
		int d = (int)approxSqrt(((long)dx1 * dx1 + (long)dy1 * dy1) >> 16);

		// Maps a 0..3600 angle onto the 4096-step circle used by sinFixed and cosFixed, so 450
		// becomes 512.
		int loftAngle = clubLoftTable[selectedClubIndex] * 4096 / 3600;

		// height of the arc at its middle
		int arcPeak = (d * sinFixed(loftAngle) / (2 * cosFixed(loftAngle))) >> 8;

		for(int i=0; i <= 32; i++) 
		{
			int nvx = ox + scaleUpHigh(currentBallPos[0] + (dx1 * i >> 5));
			// sinFixed over half a turn lifts the line from zero to a peak of arcPeak at i = 16 and
			// back down.
			int nvy = oy + scaleUpHighBy(currentBallPos[1] + (dy1 * i >> 5)) - (arcPeak * sinFixed(2048 * i >> 5) >> 12);
			
			int clx = 0x77AA00;
			
			if ((cl0 & 2) != 0) clx = 0xFFFF22;
	
			setPaintColor(im, clx);
			cl0++;
			im.drawLine(prX, prY, nvx, nvy);
			
			
			prX = nvx;
			prY = nvy;
		}

	}
	
	private static void drawHeader(Graphics im)
	{		
		if (isHumanGolfer(playerOnTurn) || hasHoleFinished(playerOnTurn)) return;
		
		setClipRect(im, 0, 0, 240, 320);
		setPaintColor(im, 0x000000);
		im.fillRect(0, 0, 240, 34);
		setPaintColor(im, 0x00ffff);
		im.fillRect(0, 32, 240, 2);
		String msg = !skipComputerShot?
		(getString(19 + playerType(playerOnTurn)) + " " + getString(174)):
		getString(175); 

		fontSprite.setPaletteIndex(7);
		fontSprite.drawText(im, msg, 120, 17, 3);		
		
	}
	
	
	private static void drawScaledSprite(Graphics im, int start, int sx, int sy)
	{
		// Only the upper end is clamped: 190 (cellSize is 9) gives frame 0, 100 gives 27, and
		// values under 100 give frames above 27.
		if (start > 100 + cellSize * 10) start = 100 + cellSize * 10;
	
		scaledFrame = 27 - (start - 100) / 10 * 3;
		drawSpriteCentered(im, scaledFrame + animPhase2, sx, sy);
	}
	
	private static void drawSpriteCentered(Graphics im, int rot, int px, int py)
	{
		int w = backSprite.getFrameBoundsWidth(rot);
		int h = backSprite.getFrameBoundsHeight(rot);
		
		// frames below 38 are drawn centred on the point
		if(rot < 38)	
		{
			backSprite.drawFrame(im, rot, px-(w>>1), py-(h>>1),0,0,0);
		}
		else
		{
			backSprite.drawFrame(im, rot,px, py,0,0,0);
		}
		
	}
	
	
	private static int scaleValue(int start, int win)
	{
		// Shift binds looser than +, so this is (100 + 100*start/(50 - start)) << (win - 1): start
		// = 25, win = 2 gives 400. start must not be 50 (division by zero) and win must be at
		// least 1.
		return 100 + 100 * start / (50 - start) << (win - 1); 		
	}
   
    
	private static void ensureLookupArrays()
	{
		// Each 6x6 array is allocated only once, so later calls keep its contents.
		if (slopeGridColors == null)	slopeGridColors = new int[36];
		if (slopeGridX == null)	slopeGridX = new int[36];
		if (slopeGridY == null)	slopeGridY = new int[36];
		if (gridHeights == null)	gridHeights = new short[36];
		if (gridTiles == null)	gridTiles = new int[36];	
	}

   
  
	private static int divideShift(int a, int b)
	{
		return (a / b) >> 16; 
	}
	

	/**
	 * Cells are 8 units, so buf1[0] = 100 << 16 gives gridOriginX = 12. Screen cell 0 sits two
	 * cells up and left, which makes index 14 (2 + 2*6) the cell holding buf1.
	 */
private static void buildGrid(int CX, int CY)
	{
		
		gridOriginX = divideShift(aimCursorPoint[0], 8);
		gridOriginY = divideShift(aimCursorPoint[1], 8);
	
		slopeGridX[0] = scaleUpHigh(gridOriginX * 8 << 16) - CX - scaleSize(22) * 2;
		slopeGridY[0] = scaleUpHighBy(gridOriginY * 8 << 16) - CY - scaleSizeBy(22) * 2;

		int iv0 = 0;

		int cy = slopeGridY[0];
	
		for(int i=0; i < 6; i++)
		{
			int cx = slopeGridX[0];
			for (int j=0; j < 6; j++)
			{
				gridTiles[i+(j*6)] = slopeSignsAt(i-2, j-2);
				gridHeights[i+(j*6)] = 1000;	
				slopeGridX[iv0] = cx;
				cx += scaleSize(22);
				slopeGridY[iv0] = cy;
				iv0++;				
			}
			cy += scaleSizeBy(22);
		}
		
		// the centre cell is the reference height
		gridHeights[14]=0;
		
		for(int x = 0; x < 6; x++)	   
		{
			for(int y = 0; y < 6; y++)
			{
				int DX = x + y*6;		
				if (x != 2 || y != 2)
				{
					gridHeights[x + y*6] = computeGridHeight(x, y);	
				}				

				slopeGridColors[DX] = colorFor(gridHeights[x + y*6]);				
			}
		}
	}

	private static int colorFor(short value)
	{
				if (value == 0)	return 0x9EFF99;
				else if (value > 0)	return 0xFF9B59;
				else return 0x5BB5FF;					
	}
	
	/**
	 * Height relative to the centre cell (2, 2): walks along the row toward column 2, then along
	 * column 2 toward row 2, adding or taking 5 per wall bit on each tile passed. The cell's own
	 * tile is not counted; the centre tile is.
	 */
private static short computeGridHeight(int cellCol, int cellRow) 
	{		
		int delta = 5;
		int mu = signum(cellCol - 2);
		int nu = signum(cellRow - 2);
		short z = 0;
		
		

		while(mu * (cellCol - 2) > 0 && mu != 0)
		{
			if ((gridTiles[cellCol-mu + cellRow * 6]&4)>0) 
			{
				if (mu > 0) z-= delta;
				else if (mu < 0) z+= delta;
			}
			if ((gridTiles[cellCol-mu + cellRow * 6]&8)>0) 
			{
				if (mu > 0) z+= delta;
				else if (mu < 0) z-= delta;
			}			
			
			cellCol-=mu;
		}
		
		while(nu * (cellRow - 2) > 0 && nu != 0)
		{
			if ((gridTiles[cellCol + (cellRow-nu) * 6]&1)>0) 
			{
				if (nu > 0) z-= delta;
				else if (nu < 0) z+= delta;
			}			
			
			if ((gridTiles[cellCol + (cellRow-nu) * 6]&2)>0) 
			{
				if (nu > 0) z+= delta;
				else if (nu < 0) z-= delta;
			}
			
			cellRow-=nu;
		}		
		return z;
	}	

	/**
	 * Returns a bit set from two signs: bit 4 when slopeVecX is positive, 8 when negative, 1 when
	 * slopeVecY is positive, 2 when negative, so 10 is 8|2. Off-board cells, empty blocks (mask
	 * 65535) and points whose slopeGridFlatMask bit is set all give 0.
	 */
private static int slopeSignsAt(int cellOffsetX, int cellOffsetY)
	{
		// A grid cell is 8 units and a board block is 16, so x = 40, y = 24 is block (2, 1), bit
		// 32768 >> 8 of row 8 in that block's slopeGridFlatMask entries.
		int x = (gridOriginX + cellOffsetX)*8;
		int y = (gridOriginY + cellOffsetY)*8;
		int blockCol = x >> 4;
		int blockRow = y >> 4;
		int bInd = blockCol + blockRow * holeTileColumns; 

		if (x < 0 || y < 0) return 0;
		if (blockCol >= holeTileColumns || blockRow >= holeTileRows) return 0;		
		
		bInd = mask[bInd] & 0xffff;
		if (bInd == 65535) return 0;		
		if ((slopeGridFlatMask[(bInd << 4) + (y & 0xf)] & (32768 >> (x & 0xf))) != 0) return 0;
		
		int	p = slopeGridRecordIds[bInd] * 3;
		if (p < 0 || p + 1 >= slopeGridVectors.length) return 0;
		
		int slopeVecX = slopeGridVectors[p];
		int slopeVecY = slopeGridVectors[p + 1];

		if (slopeVecX < 0) {
		
			if(slopeVecY < 0)		return 10;
			else if(slopeVecY == 0)  return 8;
			else	return 9;
		}
		else if (slopeVecX == 0)
		{
			if(slopeVecY < 0)		return 2;
			else if(slopeVecY == 0)	return 0;
			else	return 1;
		}
		else
		{
			if(slopeVecY < 0)		return 6;
			else if(slopeVecY == 0)  return 4;
			else	return 5;
		}	

	}	
    // The commands the round offers. updateRound lets a confirm key skip the scene only in set 5,
    // the end of the hole.
    private static void setCommandSet(int set) {
        screenState = set;
    }

    // A new shot distance in whole units: the power, in percent of the current club, that carries
    // the ball that far (-1 past the club's reach), found as tryStartRoute finds it.
    private static void setCameraTarget(int distance) {
        plannedPowerPercent = powerForClubReach(distance << 16);
    }

    // Skipping the hole: the golfer stands idle and queued sound effects are dropped.
    private static void stopAnimations() {
        setIdleStance();
        clearEffectQueue();
    }

    // A new shot starts with an empty meter and no accuracy left from the last one; beginFlight,
    // just before, has armed the meter.
    private static void resetSwing() {
        swingMeterValue = 0;
        swingAccuracy = 0;
    }

    // The hole's score against par, for a player still on the hole and in the game.
    private static void recordScore() {
        if (!hasHoleFinished(playerOnTurn) && playerType(playerOnTurn) != 10) {
            playerResults[playerOnTurn] = (byte) (holeStrokeCount - readLevelByte(aimAngle));
        }
    }

    // The ball drops into the hole in the green close-up: drawGreenView triples ballDrop up to 15.
    private static void startDrop() {
        ballDrop = 1;
    }

    // A tip for the next aim, which beginAiming shows once; 0 means none.
    private static void setTip(int tip) {
        showTip = tip != 0;
    }

    // Every view rebuilds what it caches on its next paint, the 3-D view facing the aim
    // (angleFrom).
    private static void refreshDisplay() {
        animating = false;
        clipEnabled = true;
        redrawBackground = true;
    }

    // The minimap slides in or out over 6 ticks, at least one pixel a tick.
    private static int slideStep() {
        return minimapWidth / 6 + 1;
    }

    // After the aim is set: keep it on the course, measure it from the resting ball and let the
    // minimap check again what it covers.
    private static void refreshAim() {
        clampAimTarget();
        aimDistance = planarDistance(restPos, aimTarget);
        dirtyFlags |= 2;
    }

    // Every course object is a candidate; updateCourseView sorts them by screen y and drops those
    // under the HUD.
    private static void updateVisibility() {
        if (visibleObjects == null || visibleObjects.length < objectCount) {
            visibleObjects = new int[objectCount];
        }
        for (int n = 0; n < objectCount; n++) {
            visibleObjects[n] = n;
        }
    }

    // Before a shot the camera stands at the ball and looks at the aim point.
    private static void resetCamera() {
        copyVector(cameraPos, ballPos);
        cameraAngle = angleOfFixed(aimPos[0] - ballPos[0], aimPos[1] - ballPos[1]);
        updateCourseView();
    }

    // The view behind the golfer turns with the aim, so the ground grid is projected again and the
    // cached background redrawn.
    private static void updateAimPath() {
        cameraAngle = startAngle;
        updateCourseView();
        redrawBackground = true;
        aimChanged = true;
    }

    // The 3-D view and the green close-up follow the flight updateBallFlight steps through (checkpoint
    // flightPlaybackIndex of shotPointCount); the ball moves with it while the shot is in the air.
    private static void updateBallMotion() {
        flightTick = flightPlaybackIndex;
        flightFrames = shotPointCount;
        if (gameState == 5 && flightPlaybackIndex < shotPointCount) {
            copyVector(ballPos, shotPoints[flightPlaybackIndex]);
        }
    }

    // Only the default camera, behind the ball, lines up with the dashed aim line.
    private static boolean showsAimLine(int mode) {
        return mode == 0;
    }

    // drawHoleInfo shows the hole panel while holeInfoTimer runs, as long as the aim message
    // beginAiming shows with it.
    private static void showHoleInfo() {
        holeInfoTimer = 40;
    }

	private static void drawGridLines(Graphics im, int cols, int rows)
	{
		if (gameState != 0) return;
		
		for(int r = 0; r < rows; r++)
		{
			for(int c = 0; c < cols - 1; c++)
			{
				int from = r * cols + c;
				int to = from + 1;
				setPaintColor(im, slopeGridColors[from]);
				im.drawLine(slopeGridX[from], slopeGridY[from], slopeGridX[to], slopeGridY[to]);
			}
		}
		
		for(int c = 0; c < cols; c++)
		{
			for(int r = 0; r < rows - 1; r++)
			{
				int from = c + r * cols;
				int to = from + cols;
				setPaintColor(im, slopeGridColors[from]);
				im.drawLine(slopeGridX[from], slopeGridY[from], slopeGridX[to], slopeGridY[to]);
			}
		}
	}
	
	// moving dots along the grid lines, speed depends on the height difference
private static void drawGridDots(Graphics im, int cols, int rows)
	{
		if (gameState != 0) return;
		
		int from = 0;
		setPaintColor(im, -1);
		
		for(int r = 0; r < rows; r++)
		{
			for(int c = 0; c < cols - 1; c++)
			{
				int to = from + 1;
				// Weights always sum to 65536 and the weight that grows with animPhase belongs to
				// the lower end, so dots run downhill, faster on steeper edges. Equal heights
				// leave the dot fixed on the 'to' end.
				int diff = gridHeights[to] - gridHeights[from];
				int wTo;
				int wFrom;
				if (diff < 0)
				{
					// With diff = -5 and animPhase = 10, wTo is 10000, so the dot sits about 15%
					// of the way from 'from'.
					wTo = -diff * 200 * animPhase % 65536;
					wFrom = 65536 - wTo;
				}
				else
				{
					wFrom = diff * 200 * animPhase % 65536;
					wTo = 65536 - wFrom;
				}
				int px = wFrom * slopeGridX[from] + wTo * slopeGridX[to] >> 16;
				int py = wFrom * slopeGridY[from] + wTo * slopeGridY[to] >> 16;
				im.drawLine(px - 1, py, px, py);
				// Together with the extra increment after the row, this skips the last column,
				// which has no right-hand neighbour.
				from++;
			}
			from++;
		}
		
		for(int c = 0; c < cols; c++)
		{
			for(int r = 0; r < rows - 1; r++)
			{
				int top = c + r * cols;
				int bottom = top + cols;
				int diff = gridHeights[bottom] - gridHeights[top];
				int wBottom;
				int wTop;
				if (diff < 0)
				{
					wBottom = -diff * 200 * animPhase % 65536;
					wTop = 65536 - wBottom;
				}
				else
				{
					wTop = diff * 200 * animPhase % 65536;
					wBottom = 65536 - wTop;
				}
				int px = wTop * slopeGridX[top] + wBottom * slopeGridX[bottom] >> 16;
				int py = wTop * slopeGridY[top] + wBottom * slopeGridY[bottom] >> 16;
				im.drawLine(px, py - 1, px, py);
			}
		}
	}
	
	private static int valueAt(int index)
	{
		return valueTable[index];
	}
	
	private static void beginFlight()
	{
		// From water or out of bounds the 3-D view is not entered; aiming starts over instead.
		if (isWaterOrOutOfBounds(playerPos))
		{
			startRound();
			return;
		}

		setRefresh(true);
		dragVelocityX = 0;
		dragVelocityY = 0;
	
		launchTimer = 0;
		// Only variant 0 keeps its bounce setting.
		if (gameVariant != 0) allowBounce = false;		
		
		landed = false;

		dragAngle = angleOfFixed(aimCursorPoint[0]-playerPos[0], aimCursorPoint[1]-playerPos[1]);
		endAngle = angleOfFixed(targetPos[0]-playerPos[0], targetPos[1]-playerPos[1]);
	
		aimDirCos = cosFixed(dragAngle);
		aimDirSin = sinFixed(dragAngle);
		angleFrom = dragAngle;		
		
		updateHeading();
		
		if (gameState == 0) updateStance();
		
		setScreen(0);
		
		stateFlags[0] |= 2;
		
		int crossWind = (int)(65536L * cosFixed(compassAngle*4096/360) * windSpeedLevel / 77824L);
		
		int scrollSign = crossWind >= 0 ? -1 : 1;
		
		// crossWind is the wind strength windSpeedLevel times the cosine of its angle to the view (compassAngle
		// counts from 90 degrees off the aim), over 19. skyScrollStep, of opposite sign, is how far per frame
		// drawHorizonRows scrolls the sky rows (16.16 pixels): for |crossWind| = 32768 scrollDivisor is 2 and skyScrollStep is
		// 32768, half a pixel; a scrollDivisor of 0 keeps the full 65536.
		int scrollDivisor = 4-(abs(crossWind) >> 14);	
		int skyScrollStep = 65536 * scrollSign;
		if (scrollDivisor != 0) skyScrollStep/=scrollDivisor;
		
		shiftHistory(skyScrollStep);
		
		// probe point a fixed distance ahead in the aim direction
		copyVector(aimDelta, aimCursorPoint);
		subtractVectorsInPlace(aimDelta, playerPos);
		aimDelta[2] = 0;
		copyVector(probePoint, aimDelta);
		normalizeVector(probePoint);
		scaleVector(probePoint, 655360);
		offsetVector(probePoint, 0, -4096);
		addVectors(probePoint, playerPos);
		
		int terrain = terrainAt(probePoint);
		removeVerticalSpeed = !isFlagSet(terrain) && terrain != 4 ? false : false;
		
		updateAimView();

		queueSwingMeter();
	}
	
	private static void resetFrames()
	{
		for (int i=0; i < 83; i++)	frameData[i] = new byte[200];
		for (int i=0; i < 83; i++)	frameSizes[i] = 0;	
	}
	
	private static void setPixel(int x, int y, int val)
	{
		// 65 values per x, so y must stay within 0..64.
		int t = x *65 + y;
		pixelData[t] = (byte)val;
	}
	
	
	
	private static byte getPixel(int x, int y)
	{
		int r = x *65 + y;
		return pixelData[r];
	}
	
	private static void resetPoints()
	{
		pointCount = 0;
	}

	
	private static void addPoint(int x, int y, int edgeHeight)
	{
		// pointCount must stay below the length of these arrays; nothing here checks it.
		waterEdgeX[pointCount] = (short)x;
		waterEdgeY[pointCount] = (short)y;
		waterEdgeHeight[pointCount] = (short)edgeHeight;
		vertexFlags[pointCount] = 0;
		pointCount++;
	}
	
	// sorts the points by row, then column, and marks the first and last point of each row
private static void sortPoints()
	{
		boolean swappedAny;

	
		do
		{
			swappedAny = false;
			for(int i=0; i < pointCount-1; i++)
			{
				// Bubble sort by row, then column; vertexFlags are not swapped, as all are still 0
				// here.
				if (waterEdgeY[i]  >  waterEdgeY[i + 1] || (waterEdgeY[i]  ==  waterEdgeY[i + 1] && waterEdgeX[i] > waterEdgeX[i + 1]))
				{
			
					short y = waterEdgeY[i];
					short x = waterEdgeX[i];
					short edgeHeight = waterEdgeHeight[i];

					waterEdgeY[i] = waterEdgeY[i+1];
					waterEdgeY[i+1] = y;
					
					waterEdgeX[i] = waterEdgeX[i+1];
					waterEdgeX[i+1] = x;
					
					waterEdgeHeight[i] = waterEdgeHeight[i+1];
					waterEdgeHeight[i+1] = edgeHeight;
					
					swappedAny = true;
				}
			}
		} while(swappedAny);
		
		short oy = -1;
		int i0  = -1;
				
		for(int i=0; i < pointCount; i++)
		{
			if (waterEdgeY[i] != oy)
			{	
				int i1 = i-1;
				if  (i0 != -1 && i1 != -1)
				{
					int cx = i1  - i0 + 1;
					if (cx > 1)
					{
						vertexFlags[i0] =  2;			
						vertexFlags[i1] =  3;		
					}
				}				
				i0 = i;
				oy = waterEdgeY[i];
			}
			else
			{
				// Inner points alternate by their overall index, not their position in the row.
				// Rows of more than one point then get 2 on the first point and 3 on the last.
				vertexFlags[i] = (byte)(i&1);
			}
		}			
		
		
		// Closes the final row, which the loop never reaches a row change for.
		int i1 = pointCount-1;
		if  (i0 != -1 && i1 != -1)
		{
			int cx = i1  - i0 + 1;
			if (cx > 1)
			{
					vertexFlags[i0] =  2;			
					vertexFlags[i1] =  3;		
			}
		}		
			
		
	}
			
	
	
	private static void buildPoints()
	{
		resetPoints();

		int sc = 491520;
		
		for(int i=0; i <= 64; i++)
		{	
			int ix = i;
			byte prev = pixelData[ix];			
			ix += 65;
			
			for(int i0=1; i0 < 83; i0++)
			{
				byte v2 = pixelData[ix];
				
				if (v2 != 4 && v2 != 5 && prev == 4)
				{
					// The point marks where a run of 4s ends on a value other than 4 or 5.
					int is = ix;
					int top;
					// walk back up over the run of 4s, at most 14 rows
					for (top = i0 - 1; top > 0 && top > i0 - 15; top--)
					{
						is -= 65;
						if (pixelData[is] != 4)
						{
							break;
						}
					}
					
					// x runs from 480 at column 0 to 0 at column 64 (491520 is 7.5 in 16.16). If
					// rows 5..7 hold 4 and row 8 ends them, top stops at 4 and the third value is
					// (8-4)*2 = 8.
					addPoint(480 - (i * sc >> 16), GROUND_BAND_HEIGHT - GROUND_ROW_HEIGHT * (i0 + 1), (i0 - top) * GROUND_ROW_HEIGHT);
				}
				prev = v2;
				ix += 65;
			}					
		}

		sortPoints();
	}     
    private static final int STRIP_PIECE_LENGTH = 67;
    private static final int GROUND_BAND_HEIGHT = 166;
    private static final int STRIP_TEXTURE_ROWS = 22;
    private static final int FAR_ROWS_START = 72;
    private static final int SCENE_W = 240;
    private static final int SCENE_H = 320;
    private static final int HORIZON_BASE = 154;
    private static final int VIEW_RANGE_SQ = 360000;
    private static final int HEADING_METER_Y = 68;
    private static final int GROUND_ROW_HEIGHT = 2;
    private static final int MID_X = 120;
    public static final int BASE_INDEX_NEXT = ((GameCanvas) null).pairCount + 1;
    public static final int STEP_COUNT = abs(-27) / 3;
    public static final int START_MODE = ((GameCanvas) null).itemCount;
    public static final int MODE_STEP = 75 / (((GameCanvas) null).itemCount + 2);
    public static int stageNumber;
    public static int pendingOption = -1;
    public static int cursorColumn;
    public static int cursorPage;
    public static int scoreTotal = 0;
    public static byte[][] gridCells = new byte[10][18];
    public static int trackIndex;
    public static int routeLength;
    public static int itemCountTotal;
    public static int[][] pathSegments = new int[2][];
    public static int routeCursor;
    public static int hudLeft;
    public static int hudTop;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudMarginX;
    public static int hudMarginY;
    public static int hudSpacingX;
    public static int hudSpacingY;
    public static Image logoImage;
    public static int angle;
    public static int[] leftEdgeDir;
    public static int[] rightEdgeDir;
    public static int[] rightDeltaVec;
    public static Sprite headingMarker;
    public static Sprite overlayActor;
    public static Image foregroundImage;
    public static Graphics foregroundBuffer;
    public static int horizonScroll;
    public static boolean animating;
    public static int bearing;
    public static boolean flagSet;
    public static boolean clipEnabled;
    public static int bannerOffset;
    /**
     * Holds courseObjects indices of the visible items; only the first lastHighlight entries are
     * valid.
     */
    public static int[] lineBuffer;
    public static int headingValue;
    public static Image backdropImage;
    public static Graphics backdropBuffer;

    // ── Strip background: screen-space sampling of terrain map ─────────────

private static void drawStrips() {
        // Each of the 83 rows steps x down by GROUND_ROW_HEIGHT, so rows use x = 164, 162, ... 0.
        int x = GROUND_BAND_HEIGHT;
        int cellStripLength = 491520;
        for (int i = 0; i < 83; i++) {
            x -= GROUND_ROW_HEIGHT;
            byte k = getPixel(i, 64);
            byte h = -1;
            int m1 = 1;
            int m2 = 0;
            int h1 = -1;
            int h2 = -1;
            int m = 0;
            // Cell 64, the left edge, opens the first run and cells 63 down to 0 extend or end it,
            // so a column covers 65 cells.
            for (int j = 63; j >= 0; j--) {
                if ((h = getPixel(i, j)) != k) {
                    // a run of equal cells ends: draw it as long strips, then the border pieces
                    int h0 = toPaletteSlot(k);
                    // Run length becomes strip length at 7.5 per cell, rounded down: 1 cell gives
                    // 7, 4 cells give 30.
                    int runStripLength = m1 * cellStripLength >> 16;
                    int hPos = m;
                    // Rounded up so the run is fully covered. The last 67-long piece can run past
                    // the run's end, and the next run, drawn afterwards, paints over the overlap.
                    int h3 = (runStripLength + STRIP_PIECE_LENGTH - 1) / STRIP_PIECE_LENGTH;
                    for (int h4 = 0; h4 < h3; h4++) {
                        drawStripSegment(x, h0, hPos, STRIP_PIECE_LENGTH);
                        hPos += STRIP_PIECE_LENGTH;
                    }
                    // Border pieces for the previous boundary are drawn only now, after the strips
                    // on both sides of it, so they stay on top. A value of -1 means there is no
                    // boundary yet.
                    if (h2 != -1) {
                        drawStripSegment(x, h1, m2, 8);
                        drawStripSegment(x, h2, m2, 8);
                    }
                    // An odd slot of the ended kind and an even slot of the new kind form the
                    // 8-long border at position m2.
                    h1 = (toPaletteSlot(k) << 1) + 7;
                    h2 = (toPaletteSlot(h) << 1) + 6;
                    m += runStripLength;
                    k = h;
                    m2 = m;
                    m1 = 1;
                } else {
                    m1++;
                }
            }
            // After the loop h equals k, so the final run uses its own kind. A column of one kind
            // is 65 cells, 487 long, in 8 pieces, with no border.
            int h5 = toPaletteSlot(h);
            int runStripLength = m1 * cellStripLength >> 16;
            int h0 = m;
            int h3 = (runStripLength + STRIP_PIECE_LENGTH - 1) / STRIP_PIECE_LENGTH;
            for (int h6 = 0; h6 < h3; h6++) {
                drawStripSegment(x, h5, h0, STRIP_PIECE_LENGTH);
                h0 += STRIP_PIECE_LENGTH;
            }
            if (h2 != -1) {
                drawStripSegment(x, h1, m2, 8);
                drawStripSegment(x, h2, m2, 8);
            }
        }
    }

    // Strips wider than the backdrop buffer continue in the foreground buffer.
private static void drawStripSegment(int x, int stripSlot, int dstY, int lenY) {
        // The source row repeats every 22 values of x.
        int row = x % STRIP_TEXTURE_ROWS;
        Image image = groundStripSprite.frameImages[0][stripSlot];
        // Positions below 264 go to the backdrop buffer, whose rows are offset by 208; the rest go
        // to the foreground buffer from 0. For example, dstY 240 with length 67 puts 24 in the
        // backdrop and the other 43, from source column 24, at the start of the foreground.
        if (dstY + lenY < 264) {
            backdropBuffer.drawRegion(image, 0, row, lenY, 2, 0, dstY, x + 208, 0);
        } else if (dstY >= 264) {
            foregroundBuffer.drawRegion(image, 0, row, lenY, 2, 0, dstY - 264, x, 0);
        } else {
            int i5 = 264 - dstY;
            backdropBuffer.drawRegion(image, 0, row, i5, 2, 0, dstY, x + 208, 0);
            foregroundBuffer.drawRegion(image, i5, row, lenY - i5, 2, 0, 0, x, 0);
        }
    }

    private static int computeScanOffset(int groundRow) {
        int i4, i5, i6, i7;
        // Below row 72 the offset grows by 63715 per row, so row 71 gives 4523765. From row 72 it
        // starts at 4587520 and grows by 1370298 per row, so row 82 gives 18290500. Negative rows
        // clamp to 0.
        if (groundRow < FAR_ROWS_START) {
            i4 = 0;
            i5 = 63715;
            i6 = groundRow;
            i7 = i4 + i6 * i5;
        } else {
            i6 = 4587520;
            i4 = groundRow - FAR_ROWS_START;
            i5 = 1370298;
            i7 = i6 + i4 * i5;
        }
        return Math.max(i7, 0);
    }

    private static void initView() {
        setClipRect(backdropBuffer, 0, 0, 264, 374);
        // clipEnabled selects angleFrom for this one build and is cleared at the end.
        int heading = clipEnabled ? angleFrom : angle;
        axisVec[0] = cosFixed(heading) << 4;
        axisVec[1] = -sinFixed(heading) << 4;
        axisVec[2] = 0;
        // Both edge directions are the heading turned 750 units, one each way.
        long i = sinFixed(750);
        long i2 = cosFixed(750);
        copyVector(leftEdgeDir, axisVec);
        rotate2D(leftEdgeDir, (int) i2, (int) (-i));
        copyVector(rightEdgeDir, axisVec);
        rotate2D(rightEdgeDir, (int) i2, (int) i);
        copyVector(offsetScratchVec, axisVec);
        // The negative scale moves the viewpoint back along the heading from the player.
        scaleVector(offsetScratchVec, -1638400);
        setVector(viewEyePos, playerPos[0] + offsetScratchVec[0], playerPos[1] + offsetScratchVec[1], 0);
        for (int i4 = 0; i4 < 83; i4++) {
            int computeScanOffset = computeScanOffset(i4);
            copyVector(deltaVec, leftEdgeDir);
            scaleVector(deltaVec, computeScanOffset);
            int i5 = 0;
            // Each column turns the left edge by 1536000 >> 16, about 23.4 units. Over 64 steps
            // that totals 1500, the span between the two edges.
            int i6 = 1536000;
            for (int i7 = 64; i7 >= 0; i7--) {
                long i8 = ((long) deltaVec[0]) << 1;
                long i9 = ((long) deltaVec[1]) << 1;
                int i10 = i5 >> 16;
                long i11 = cosFixed(i10);
                long i12 = sinFixed(i10);
                // The addition happens before the >> 16, since + binds tighter than >>.
                setPixel(i4, i7, clampedKind(
                        viewEyePos[0] + ((int) (((i8 * i11) - (i9 * i12)) >> 12)) >> 16,
                        viewEyePos[1] + ((int) (((i9 * i11) + (i8 * i12)) >> 12)) >> 16));
                i5 += i6;
            }
        }
        // buildVisibleList and drawStrips read the edge vectors, viewEyePos and the grid set above, so
        // they must follow the sampling.
        buildPoints();
        buildVisibleList();
        drawStrips();
        int i14 = 1627389951;
        drawVerticalGradient(foregroundBuffer, 0, 0, foregroundImage.getWidth(), 66, 0, i14);
        drawVerticalGradient(backdropBuffer, 0, 208, backdropImage.getWidth(), 66, 0, i14);
        // Marks the view as built, so drawPerspectiveView does not rebuild it every frame.
        animating = true;
        clipEnabled = false;
    }

    private static void buildVisibleList() {
        collectVisibleObjects();
        sortVisibleByDistance();
        dirty = true;
        int d0 = 0;
        int y0 = GROUND_BAND_HEIGHT;
        // Rows run from near to far: y0 drops from 164 to 0 while depth grows.
        for (int i2 = 0; i2 < 83; i2++) {
            y0 -= GROUND_ROW_HEIGHT;
            // deltaVec and rightDeltaVec use the previous row's depth, so each row is measured
            // from its near side. The first row has depth 0.
            copyVector(deltaVec, leftEdgeDir);
            scaleVector(deltaVec, d0);
            copyVector(rightDeltaVec, rightEdgeDir);
            scaleVector(rightDeltaVec, d0);
            d0 = computeScanOffset(i2);
            long dist;
            // A zero width occurs on the first row, where both edge points coincide; 65536 keeps
            // the division defined.
            if ((dist = distanceSquaredLong(deltaVec, rightDeltaVec)) == 0L) {
                dist = 65536L;
            }
            // This is (d0 >> 16) squared, so row 82 admits [5] up to about 77893. Items beyond
            // that never get a row; they keep frame 0 and are not drawn.
            long j = d0;
            long cos2 = j * j;
            // items not yet placed and within this row's depth go on this row
            long maxDistance = cos2 >> 32;
            for (int i3 = 0; i3 < lastHighlight; i3++) {
                int i5 = lineBuffer[i3];
                if (courseObjects[i5][8] != 0 || courseObjects[i5][5] > maxDistance) {
                    continue;
                }
                long i7 = courseObjects[i5][0] - viewEyePos[0] - (deltaVec[0] << 1);
                long i8 = courseObjects[i5][1] - viewEyePos[1] - (deltaVec[1] << 1);
                courseObjects[i5][6] = abs((int) (((i8 * axisVec[0]) - (i7 * axisVec[1]) >> 1) / dist * 480L >> 16));
                courseObjects[i5][7] = y0;
                // The frame grows as y0 grows toward the viewer. A y0 under 4 gives 0 and a y0 of
                // 90 or more gives -1, and drawObjects draws neither. A 0 leaves the item open to
                // later rows, which are farther and give 0 again.
                int i11 = y0 < 4 ? 0
                        : y0 < 8 ? 2 : y0 < 15 ? 4 : y0 < 25 ? 6 : y0 < 40 ? 8 : y0 < 60 ? 10 : y0 < 90 ? 12 : -1;
                // Kind 1 always gets a drawable frame, 12 when out of range, and that value is
                // kept in aimSize.
                if (courseObjects[i5][3] == 1) {
                    if (i11 < 0) {
                        i11 = 12;
                    }
                    aimSize = i11;
                }
                courseObjects[i5][8] = i11;
            }
        }
        animating = true;
    }

    private static void drawHorizonBand(Graphics graphics) {
        if (skipTransition) {
            return;
        }
        // The shift starts at horizonScroll on the top band and falls by 1/136 of it per row,
        // reaching 0 at row 136. For example, horizonScroll 34 gives shifts of 34, 17 and 0 at
        // rows 0, 68 and 136. drawObjectsWithOffset uses the same slope, so items stay on their
        // rows.
        int rowShift = horizonScroll << 16;
        int h2 = -(rowShift / 136);
        for (int i15 = 0; i15 < 170 && i15 < GROUND_BAND_HEIGHT; i15 += 4) {
            int xLow = 120 + highWord(rowShift);
            int yHigh = 4;
            // The last band is trimmed to 2 rows so the copy ends at row 166, screen row 320.
            if (i15 + 4 > GROUND_BAND_HEIGHT) {
                yHigh = GROUND_BAND_HEIGHT - i15;
            }
            // Each row starts in the backdrop at column xLow and continues from column 0 of the
            // foreground, matching drawStripSegment's split at 264.
            drawImageRegion(graphics, backdropImage, xLow, i15 + 208, 264 - xLow, yHigh, 0, 0, HORIZON_BASE + i15, 0);
            drawImageRegion(graphics, foregroundImage, 0, i15, 216, yHigh, 0, 264 - xLow, HORIZON_BASE + i15, 0);
            rowShift += (h2 * 4);
        }
    }

    private static void setRefresh(boolean b) {
        dirty = true;
        // Passing false also drops the current hit.
        if (!b) {
            hitFlag = false;
            highlightIndex = -1;
        }
    }

    private static void tryStartRoute() {
        // Runs at most one search per rebuild: buildVisibleList and setRefresh set dirty, and it
        // is cleared here.
        if (gameState != 0 || !isHumanGolfer(playerOnTurn) || !dirty) {
            return;
        }
        dirty = false;
        int powerForClubReach = powerForClubReach(zoomLevel);
        computeFrame(isSmallIndex(selectedClubIndex), selectedClubIndex, powerForClubReach, currentBallPos, aimCursorPoint, true, true, false, false, true, false, 9829);
        findRouteStep();
    }

    private static void findRouteStep() {
        int[] iArr2 = new int[10];
        highlightIndex = -1;
        hitFlag = false;
        int i = 0;
        // Tests each pair of consecutive route points, and the first hit stops the search. Fewer
        // than two points leave no highlight.
        while (i < shotPointCount - 1) {
            copyVector(scratchVector, shotPathPoints[i + 1]);
            searchHit(iArr2, shotPathPoints[i], scratchVector);
            if (!(hitFlag = iArr2[0] == 1)) {
                i++;
                continue;
            }
            highlightIndex = iArr2[1];
            // A hit on a kind 1 item clears the highlight and ends the search without testing
            // later pairs.
            if (courseObjects[highlightIndex][3] == 1) {
                hitFlag = false;
                highlightIndex = -1;
                return;
            }
            break;
        }
    }

    private static void drawNavPanel(Graphics graphics, int i, int i2) {
        minimapHintIcon.setPosition(i, i2);
        minimapHintIcon.paint(graphics);
        countLabel.drawText(graphics, getString(168), i, i2 + 15, 17);
    }

    private static void drawPerspectiveView(Graphics graphics) {
        if (!animating) {
            // The view is built lazily on the first frame after animating is cleared.
            initView();
        }
        if (!needsRedraw) {
            setClipRect(backdropBuffer, 0, 0, SCENE_W, SCENE_H);
            needsRedraw = true;
        }
        setClipRect(graphics, 0, 0, SCENE_W, SCENE_H);
        setClipRect(graphics, 0, 0, SCENE_W, SCENE_H);
        drawHorizonRows(graphics, HORIZON_BASE);
        drawHorizonBand(graphics);
        // clearHover resets aimX before drawObjects may set it, and drawHeadingMeter reads it
        // afterwards, so these calls must keep this order.
        clearHover(graphics);
        drawObjects(graphics);
        // This runs before drawHeadingMeter, so it sees the headingValue from the previous frame.
        drawAltitudeLabel(graphics);
        if (isHumanGolfer(playerOnTurn)) {
            drawHeadingMeter(graphics);
        }
        if (gameState == 0 || gameState == 18 ||
                (gameState == 19 && shotOutcome != 3) ||
                gameState == 13 || gameState == 2) {
            drawSpriteCentered(graphics, 40, 122, 292);
            drawSpriteCentered(graphics, 24, 120, 290);
        }
        switch (gameState) {
            case 2:
            case 11:
            case 18:
            case 41:
            case 52:
            case 56:
                break;
            // With moves left these states skip the prompt; otherwise they fall through to
            // default.
            case 19:
            case 54:
                if (isGolferAnimDone()) {
                    break;
                }
            default:
                checkPrompt();
                break;
        }
        // Bit 0 of actorStates[0] mirrors flagSet, and the other bits are kept.
        actorStates[0] = flagSet ?
                actorStates[0] | 1 :
                actorStates[0] & -2;
        drawPlayerHud(graphics, MID_X, 290);
        paintSlot(0, graphics, MID_X, 290);
        if (overlayActor != null) {
            overlayActor.paint(graphics);
        }
        if (isHumanGolfer(playerOnTurn)) {
            if (flagSet) {
                hideMinimap();
            }
            updateMinimap();
            drawMinimap(graphics, minimapX, HORIZON_BASE + 1);
        }
        setClipRect(graphics, 0, 0, SCENE_W, SCENE_H);
        drawHeader(graphics);
        // Rounds compassAngle to one of 8 steps of 45. For example, 22 gives 0, 23 gives 1, 100
        // gives 2, and 338 wraps to 0.
        drawWindGauge(graphics, ((compassAngle * 10) + 225) / 450 & 7);
        if (gameState == 0 || gameState == 2) {
            drawSlidingMeter(graphics);
        }
        drawClubPanel(graphics);
        drawHud(graphics);
        if (isLevelReady && isBeforePowerLock()) {
            drawNavPanel(graphics, (minimapX - (minimapWidth / 2)) + 5, (minimapHeight / 2) + 155 + 29);
        }
        if (holeBonusText != null) {
            titleFont.setPaletteIndex(1);
            titleFont.drawText(graphics, holeBonusText, MID_X, HORIZON_BASE + 11, 17);
        }
        drawSoftkeys(graphics);
    }

    private static void drawAltitudeLabel(Graphics graphics) {
        // While the heading marker is left of 89 the label slides left by 10 per frame; otherwise
        // it slides back by 10 and settles at 0. Sliding left, it rests at -74.
        bannerOffset = 79 > headingValue - 10 ?
                bannerOffset <= -64 ? -74 : bannerOffset - 10 :
                bannerOffset < -10 ? bannerOffset + 10 : 0;
        int surfaceKind = paletteAt(playerPos);
        int frame;
        // Only values 0, 1, 3 and 6 have a frame; any other value draws nothing. The text is
        // string 104 plus the value.
        switch (surfaceKind) {
            case 0:
                frame = 47;
                break;
            case 1:
                frame = 46;
                break;
            case 3:
                frame = 49;
                break;
            case 6:
                frame = 48;
                break;
            default:
                frame = -1;
                break;
        }
        if (frame >= 0) {
            sprites[19].drawFrame(graphics, frame, 79 - 40 + bannerOffset, 79 - 14,
                    0, 0, 0);
            String s = getString(104 + surfaceKind);
            drawWrappedText(graphics, fontSprite, s,
                    79 - 40 + bannerOffset, 79 - 22,
                    17, 12, 0,
                    12);
        }
    }

    private static void drawWrappedText(
            Graphics graphics, SpriteFont font,
            String string, int i, int i2,
            int i3, int i4, int i5,
            int i6) {
        int lineStart = 0;
        int lineNumber = 0;
        int lineEnd;
        // Each '\n' starts a new line i6 lower, and a trailing newline adds an empty last line.
        // Equal i4 and i5 give plain text in palette i5; otherwise the text is outlined.
        do {
            lineEnd = string.indexOf("\n", lineStart);
            if (lineEnd == -1) {
                if (i4 != i5) {
                    drawOutlinedText(graphics, font, string.substring(lineStart,
                            string.length()), i, i2 + lineNumber * i6, i3, i4, i5);
                } else {
                    font.setPaletteIndex(i5);
                    font.drawText(graphics, string.substring(lineStart,
                            string.length()), i, i2 + lineNumber * i6, i3);
                }
            } else {
                if (i4 != i5) {
                    drawOutlinedText(graphics, font, string.substring(lineStart, lineEnd), i,
                            i2 + lineNumber * i6, i3, i4, i5);
                } else {
                    font.setPaletteIndex(i5);
                    font.drawText(graphics, string.substring(lineStart, lineEnd), i,
                            i2 + lineNumber * i6, i3);
                }
                lineStart = lineEnd + 1;
                lineNumber++;
            }
        } while (lineEnd != -1);
    }

    private static void sortVisibleByDistance() {
        // Bubble sort ascending by [5]. The strict comparison keeps equal distances in collection
        // order.
        for (int i2 = lastHighlight - 1; i2 >= 0; i2--) {
            for (int i3 = 1; i3 <= i2; i3++) {
                if (courseObjects[lineBuffer[i3 - 1]][5] > courseObjects[lineBuffer[i3]][5]) {
                    int i4 = lineBuffer[i3 - 1];
                    lineBuffer[i3 - 1] = lineBuffer[i3];
                    lineBuffer[i3] = i4;
                }
            }
        }
    }

    private static void drawHeadingMeter(Graphics graphics) {
        int i;
        // drawObjects sets aimX this frame only when it draws a kind 1 item. A value of -1, or one
        // off screen, falls back to the bearing.
        if (aimX >= 0 && aimX < 240) {
            i = aimX;
        } else {
            // target off screen: place the marker by its bearing relative to the view
            long i3 = cosFixed(bearing);
            long i4 = sinFixed(bearing);
            long i5 = targetPos[0] - playerPos[0];
            long i6 = -(targetPos[1] - playerPos[1]);
            int rawBearing = angleOfFixed((int) ((i5 * i3 + i6 * i4) >> 12),
                    -((int) ((i6 * i3 - i5 * i4) >> 12)));
            // Angles use 4096 units per turn; this wraps the relative bearing into -2047..2048.
            int signedBearing = rawBearing & 4095;
            if (signedBearing > 2048) {
                signedBearing -= 4096;
            }
            if (signedBearing < -2048) {
                signedBearing += 4096;
            }
            // A turn of 750 units moves the marker by 480, so a bearing of -75 gives 168.
            i = 120 - ((signedBearing * 480) / 750);
        }
        int i7 = i;
        // The marker is clamped to 20..220. It uses animation 5 at the right limit, 6 at the left
        // limit and 4 between them.
        if (i > 220) {
            i7 = 220;
            if (headingMarker.frameIndex != 5) {
                headingMarker.startSequence(5);
            }
        } else if (i7 < 20) {
            i7 = 20;
            if (headingMarker.frameIndex != 6) {
                headingMarker.startSequence(6);
            }
        } else if (headingMarker.frameIndex != 4) {
            headingMarker.startSequence(4);
        }
        headingValue = i7;
        headingMarker.setPosition(headingValue, HEADING_METER_Y);
        headingMarker.paint(graphics);
        headingMarker.update(clock);
        sprites[19].drawFrame(graphics, 63, headingValue, HEADING_METER_Y, 0, 0, 0);
        drawOutlinedText(graphics, fontSprite, formatCountWithUnit(pathDistance(playerPos, targetPos)),
                headingValue, 45,
                17, 0, 2);
    }

    private static void drawObjects(Graphics graphics) {
        drawObjectsWithOffset(graphics, 0);
    }

    private static void drawObjectsWithOffset(Graphics graphics, int i) {
        int nSlope = (horizonScroll << 16) / 136;
        aimX = -1;
        dirtyFlags &= -2;
        int yWorld, xWorld, xDst;
        // Walks from the farthest item to the nearest, so nearer items are drawn over farther
        // ones.
        for (int i2 = lastHighlight - 1; i2 >= 0; i2--) {
            int i3 = lineBuffer[i2];
            xWorld = courseObjects[i3][6];
            yWorld = courseObjects[i3][7];
            xDst = (xWorld - (((horizonScroll << 16) - (nSlope * yWorld)) >> 16)) - MID_X;
            int yDst = (yWorld + HORIZON_BASE) + i;
            int iFrame = courseObjects[i3][8];
            // Frames of 0 or -1 (not placed, or outside the sized rows) are skipped.
            if (iFrame <= 0) {
                continue;
            }
            SpriteFont spriteFont = null;
            int kind = courseObjects[i3][3];
            switch (kind) {
                case 0:
                    spriteFont = selectSprite(i3);
                    break;
                case 1:
                    // Kind 1 sets bit 0 of dirtyFlags and records its screen position for the
                    // heading meter.
                    dirtyFlags |= 1;
                    aimX = xDst;
                    aimY = yDst;
                    iFrame = (iFrame - 0) + 15;
                    spriteFont = getSprite(kind);
                    break;
                // Kind 5 is never drawn.
                case 5:
                    continue;
                default:
                    if ((courseObjects[i3][4] & 2) == 0) {
                        continue;
                    }
                    spriteFont = getSprite(kind);
                    break;
            }
            if (spriteFont != null) {
                spriteFont.drawFrame(graphics, iFrame, xDst, yDst, 0, 0, 0);
            }
        }
    }

    private static void clearHover(Graphics graphics) {
        resetHover(0);
    }

    private static void resetHover(int i) {
        aimX = -1;
        dirtyFlags &= -2;
    }

    // Collects the items inside the view triangle and within range, with their squared distance.
private static void collectVisibleObjects() {
        // Resets the list. Every kept item gets frame 0, so buildVisibleList treats it as
        // unplaced.
        lastHighlight = 0;
        long[] fixed_v0 = new long[3],
                fixed_v1 = new long[3],
                fixed_v2 = new long[3],
                fixed_v3 = new long[3];

        copyVectorToLong(fixed_v0, leftEdgeDir);
        copyVectorToLong(fixed_v1, rightEdgeDir);
        scaleLongVector(fixed_v0, 0L);
        scaleLongVector(fixed_v1, 0L);
        addToLongVector(fixed_v0, viewEyePos);
        addToLongVector(fixed_v1, viewEyePos);

        // The far points lie 19660800 along each edge from viewEyePos.
        copyVectorToLong(fixed_v2, leftEdgeDir);
        copyVectorToLong(fixed_v3, rightEdgeDir);
        scaleLongVector(fixed_v2, 19660800L);
        scaleLongVector(fixed_v3, 19660800L);
        addToLongVector(fixed_v2, viewEyePos);
        addToLongVector(fixed_v3, viewEyePos);

        // edge line equations: left edge, right edge and near edge
        long l1 = fixed_v2[1] - fixed_v0[1];
        long l2 = -fixed_v2[0] + fixed_v0[0];
        long l3 = fixedMulLong(fixed_v0[0], -fixed_v2[1] + fixed_v0[1]) + fixedMulLong(fixed_v0[1], fixed_v2[0] - fixed_v0[0]);
        long l4 = fixed_v3[1] - fixed_v1[1];
        long l5 = -fixed_v3[0] + fixed_v1[0];
        long l6 = fixedMulLong(fixed_v1[0], -fixed_v3[1] + fixed_v1[1]) + fixedMulLong(fixed_v1[1], fixed_v3[0] - fixed_v1[0]);
        long l7 = fixed_v0[1] - fixed_v1[1];
        long l8 = -fixed_v0[0] + fixed_v1[0];
        long l9 = fixedMulLong(fixed_v1[0], -fixed_v0[1] + fixed_v1[1]) + fixedMulLong(fixed_v1[1], fixed_v0[0] - fixed_v1[0]);

        int i14 = fixedMul(131072, 19660800);
        int i15 = viewEyePos[1] + fixedMul(leftEdgeDir[1], i14);
        int i16 = viewEyePos[1] + fixedMul(rightEdgeDir[1], i14);
        int i17 = viewEyePos[1] + fixedMul(axisVec[1], i14);
        // The min and max y over viewEyePos and the three far points bound the scan. Only entries from
        // findEntry(min) up to, but not including, findEntry(max) are tested.
        int i18 = i15;
        int i19 = i15;
        if (i18 > i16) {
            i18 = i16;
        }
        if (i18 > i17) {
            i18 = i17;
        }
        if (i18 > viewEyePos[1]) {
            i18 = viewEyePos[1];
        }
        if (i19 < i16) {
            i19 = i16;
        }
        if (i19 < i17) {
            i19 = i17;
        }
        if (i19 < viewEyePos[1]) {
            i19 = viewEyePos[1];
        }
        int ie0 = findEntry(i18);
        int iE1 = findEntry(i19);
        for (int iE0 = ie0; iE0 < iE1; iE0++) {
            if ((courseObjects[iE0][4] & 2) != 0) {
                int i22 = courseObjects[iE0][0];
                int i23 = courseObjects[iE0][1];
                if (fixedMulLong(i22, l7) + fixedMulLong(i23, l8) + l9 <= 0L
                        && fixedMulLong(i22, l1) + fixedMulLong(i23, l2) + l3 <= 0L
                        && fixedMulLong(i22, l4) + fixedMulLong(i23, l5) + l6 >= 0L) {
                    // Offsets are shifted by 17 before squaring, and a sum above 360000 (600
                    // squared) drops the item.
                    int i28 = (viewEyePos[0] - i22) >> 17;
                    int i29 = (viewEyePos[1] - i23) >> 17;
                    int i30 = i28 * i28 + i29 * i29;
                    if (i30 <= VIEW_RANGE_SQ) {
                        lineBuffer[lastHighlight++] = iE0;
                        courseObjects[iE0][8] = 0;
                        courseObjects[iE0][5] = i30;
                    }
                }
            }
        }
        // Bearing from viewEyePos to aimCursorPoint, read later by drawHeadingMeter.
        bearing = angleOfFixed(aimCursorPoint[0] - viewEyePos[0], aimCursorPoint[1] - viewEyePos[1]);
    }
    public static SpriteFont mainSheet;
    public static int scrollValue1;
    public static int scrollValue2;
    public static SpriteFont[] sprites2;
    public static int heldKeys;
    public static int[] viewTarget = new int[3];
    public static int animIndex;
    public static int pendingActions;
    public static int cursorFrame;
    public static int keyFrameIndex;
    public static int appState;
    public static long lastTick;
    public static int stateIndex;
    public static Sprite effectActor;
    public static boolean headingPending;
    public static int[][] animTable;
    public static boolean hasFocus;
    public static int[] lineEnds;
    public static int drawnMapViewX;
    public static int drawnMapViewY;
    public static int tileWindowCol;
    public static int tileWindowTop;
    public static int tileRingCol;
    public static int tileRingTopRow;

    // ---- Graphics/resources ----
    public static Image backImage;
    public static Graphics targetGraphics;
    public static SpriteFont mainFont;
    public static SpriteFont altFont;
    public static int[] panelValues;
    public static int panelActive;

    /**
     * Fills lineEnds with the per-row steps drawHorizonRows adds each frame. The last 2 entries (mode 0)
     * or 4 entries (mode 1) get 0, mode 0 adds two half steps, and the rest get the full step.
     * With 8 entries in mode 0 this gives [n, n, n, n, n/2, n/2, 0, 0]. courseIndex must be 0 or
     * 1, and lineEnds needs at least 4 entries.
     */
private static void shiftHistory(int newest)
    {
        int last;
        if (binaryValues[courseIndex] == 0)
        {
            last = lineEnds.length - 1 - 2;
        }
        else
        {
            last = lineEnds.length - 1 - 4;
        }
        for (int i = last + 1; i < lineEnds.length; i++)
        {
            lineEnds[i] = 0;
        }

        int j = last;
        if (binaryValues[courseIndex] == 0)
        {
            lineEnds[j--] = newest >> 1;
            lineEnds[j--] = newest >> 1;
        }
        for (; j >= 0; j--)
        {
            lineEnds[j] = newest;
        }
    }

    private static void drawHorizonRows(Graphics g, int startY)
    {
        // Row positions in flagArray are 16.16 values. They stand still while gameState is 2 or
        // 18, or while windSpeedLevel is 0.
        if (gameState != 2 && gameState != 18 && windSpeedLevel != 0)
        {
            for (int i = horizonRowCount - 1; i >= 0; i--)
            {
                flagArray[i] += lineEnds[i];
            }
        }
        int baseAngle = angle;
        // One full row of bgOffsetX tiles at 22 pixels is the period the scroll wraps to.
        int rowPixels = bgOffsetX * 22;

        int bgIndex = 0;
        int screenY = startY - horizonRowCount * 22;
        for (int row = 0; row < horizonRowCount; row++)
        {
            // wrap the row's scroll position into [0, rowPixels)
            int scroll = baseAngle + (flagArray[row] >> 16);
            while (scroll < 0)
            {
                scroll += rowPixels;
            }
            while (scroll >= rowPixels)
            {
                scroll -= rowPixels;
            }
            int col = toUnits(scroll);
            // The count spans 241 pixels and the loop runs once more, so partly visible tiles at
            // both edges of the 240-pixel screen are drawn.
            int colCount = toUnits(scroll + 240 + 1) - col;
            int x = -unitRemainder(scroll);
            for (int i = 0; i <= colCount; i++)
            {
                int cell = col + bgIndex;
                // two transform bits per cell, four cells per byte
                int tileFlag = horizonTileFlips[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                horizonTileSheet.drawTile(g, horizonTileIds[cell], x, screenY, tileFlag);
                col++;
                if (col >= bgOffsetX)
                {
                    col = 0;
                }
                x += 22;
            }

            bgIndex += bgOffsetX;
            screenY += 22;
        }
    }

    private static void handleInput()
    {
        // The labelled block provides early exits. turnOpenedMap is cleared first, so it is true only
        // on the call that ended a round.
        label0:
        {
            turnOpenedMap = false;
            if (!isBeforePowerLock())
            {
                break label0;
            }
            if ((keysPressed & 1) != 0)
            {
                startRound();
                break label0;
            }
            if (gameState != 0)
            {
                break label0;
            }
            if ((keysPressed & 0x20000) != 0)
            {
                hasFocus = !hasFocus;
            }
            if ((keysPressed & 0x40000) != 0)
            {
                previousClub();
                dirtyFlags |= 2;
                cameraFlag = true;
            }
            if ((keysPressed & 0x80000) != 0)
            {
                nextClub();
                dirtyFlags |= 2;
                cameraFlag = true;
            }

            // Steering sets a fixed ±15. Pushing on while angle already sits at the ±120 limit
            // stops in a trial and otherwise counts as a crash and restarts the round.
            if ((keyState & (16|0x1000)) != 0)
            {
                aimTurnRate = 15;
                if (angle <= -120)
                {
                    if (isDisabled())
                    {
                        aimTurnRate = 0;
                    }
                    else
                    {
                        turnOpenedMap = true;
                        startRound();
                        break label0;
                    }
                }
            }
            else if ((keyState & ((1<<6)|(1<<13))) != 0)
            {
                aimTurnRate = -15;
                if (angle >= 120)
                {
                    if (isDisabled())
                    {
                        aimTurnRate = 0;
                    }
                    else
                    {
                        turnOpenedMap = true;
                        startRound();
                        break label0;
                    }
                }
            }
            else
            {
                aimTurnRate = 0;
            }

            // aimDistanceRate ramps by 1 per call up to ±10. Releasing the keys resets it to 0 at once.
            if ((keyState & (4|0x400)) != 0)
            {
                aimDistanceRate++;
                if (aimDistanceRate > 10)
                {
                    aimDistanceRate = 10;
                }
            }
            else if ((keyState & (0x100|0x800)) != 0)
            {
                aimDistanceRate--;
                if (aimDistanceRate < -10)
                {
                    aimDistanceRate = -10;
                }
            }
            else
            {
                aimDistanceRate = 0;
            }
        }
    }

    private static void updateAimView()
    {
        if (cameraFlag)
        {
            startAngle = angleOfFixed(aimCursorPoint[0] - playerPos[0], (aimCursorPoint[1] - playerPos[1]));
            zoomLevel = planarDistance(playerPos, aimCursorPoint);
            aimTurnRate = 0;
            aimDistanceRate = 0;
        }
        if (wouldLeaveAimRange(0x333))
        {
            aimTurnRate = 0;
        }
        int dragX = aimTurnRate;
        applyAngleVelocity();

        // zoomLevel is 16.16 fixed point. Each drag step adds one whole unit, the floor is 65536
        // (1.0), and the ceiling is scaledRange(selectedClubIndex) whole units.
        zoomLevel += aimDistanceRate << 16;
        if (zoomLevel < 65536)
        {
            zoomLevel = 65536;
        }
        int maxZoom;
        if ((zoomLevel > (maxZoom = (scaledRange(selectedClubIndex) << 16))))
        {
            zoomLevel = maxZoom;
        }
        int i;
        if ((i = (dragX != 0 || aimDistanceRate != 0 ? 1 : 0)) != 0)
        {
            setCameraTarget(zoomLevel >> 16);
            dirtyFlags |= 2;
        }
        if (i != 0 || cameraFlag)
        {
            int j;
            // The products are taken as long because a cosine times a 16.16 zoom can exceed 32
            // bits.
            long l = (long)cosFixed(j = startAngle) * (long)zoomLevel >> 11;
            long l1 = (long)sinFixed(j) * (long)zoomLevel >> 11;
            aimCursorPoint[0] = playerPos[0] + (int)l;
            aimCursorPoint[1] = playerPos[1] - (int)l1;
            clampAimTarget();
            dirty = true;
        }

        if (aimTurnRate != 0)
        {
            // Angles here use 4096 steps per turn. 1500 * 120 / 480 = 375 is the difference that
            // maps to the full ±120 deflection. When isOnPuttingGreen(playerPos) holds, the threshold is
            // 208 instead.
            int j = (isOnPuttingGreen(playerPos) ? 832 : 1500) * 120 / 480;
            int k;
            if ((k = (angleFrom - startAngle)) < -j)
            {
                k = (k + 4096) % 4096;
            }
            else if (k > j)
            {
                k = (k - 4096) % 4096;
            }
            // 480 * k / 1500 maps k = 375 to 120. bearing is updated only while the clamped angle
            // is strictly inside ±120.
            angle = 480 * k / 1500;
            if (angle < -120)
            {
                angle = -120;
            }
            if (angle > 120)
            {
                angle = 120;
            }
            horizonScroll = angle;
            if (angle > -120 && angle < 120)
            {
                bearing = angleOfFixed(aimCursorPoint[0] - viewEyePos[0],
                        (aimCursorPoint[1] - viewEyePos[1]));
            }
            updateHeading();
            headingPending = false;
            dirtyFlags |= 2;
        }
        int distance;
        // This must follow the aimCursorPoint update, because the hit test consumes the dirty flag set
        // there.
        checkObjectHits(distance = pathDistance(viewEyePos, aimCursorPoint));
        if (effectActor != null)
        {
            if (effectActor.isFinished())
            {
                effectActor = null;
            }
            else
            {
                effectActor.update(clock);
            }
        }
        updateClubPanel();
        cameraFlag = false;
        minimapHintIcon.update(clock);
    }

    /**
     * The test runs once per camera move: dirty clears the highlight and is consumed here. Nothing
     * is tested outside the idle phase or in a trial.
     */
private static void checkObjectHits(int distance)
    {
        if (dirty)
        {
            highlightIndex = -1;
            hitFlag = false;
        }
        if (!isHumanGolfer(phase) || !dirty || isDisabled())
        {
            return;
        }
        dirty = false;
        int slope = (angle << 16) / 136;
        int distSq;
        distSq = distance * distance;
        for (int i = lastHighlight - 1; i >= 0; i--)
        {
            int index = lineBuffer[i];
            // Only types 0 and 31 can be hit, and only while entry 5 is no more than the squared
            // distance.
            switch(objectTable[index][3])
            {
            case 0:
            case 31:
            {
                if (objectTable[index][5] > distSq)
                {
                    break;
                }
                int obX = objectTable[index][6];
                int obY = objectTable[index][7];
                // The sideways shift is angle * (1 - obY / 136): full at obY = 0 and none at obY =
                // 136.
                int left = obX - ((angle << 16) - slope * obY >> 16) - 120;
                int top = obY + 154;
                int boundBox[] = new int[4];
                // After the test above, the ratio is a 16.16 value of at most 1.0. alpha picks the
                // animTable row whose first two entries are the test point.
                int alpha = 128 - (128 * (int)approxSqrt(((long)objectTable[index][5] << 16) / distSq) >> 8);
                int bounds2[] = animTable[alpha];
                SpriteFont sprites = selectSprite(index);
                if (objectTable[index][8] < 0)
                {
                    break;
                }
                int j2 = sprites.getHitBoxCount(objectTable[index][8]);
                for (int i2 = 0; i2 < j2; i2++) {
                    if (sprites != null && sprites.getHitBoxCountUnchecked(objectTable[index][8]) > 0)
                    {
                        sprites.readHitBox(boundBox, objectTable[index][8], i2);
                        if (boundBox[1] > 0)
                        {
                            boundBox[1] -= 0xff;
                        }
                        // Box values arrive relative to the object. After these lines boundBox
                        // holds left, top, right and bottom on screen.
                        boundBox[0] += left;
                        boundBox[1] += top;
                        boundBox[2] += boundBox[0];
                        boundBox[3] += boundBox[1];
                        int mouseX = bounds2[0];
                        int mouseY = bounds2[1];
                        if (  (mouseX >= boundBox[0])  && (mouseY >= boundBox[1] )   && (mouseX <= boundBox[2] )   && (mouseY <= boundBox[3] ) )
                        {
                            // The first box that contains the point wins. It sets the highlight,
                            // raises bit 1 of pendingActions and ends the search.
                            highlightIndex = 128 - alpha;
                            hitFlag = true;
                            pendingActions |= 1;
                            return;
                        }
                        // Boxes after the first are tested against the fixed point in
                        // animTable[64].
                        alpha = 64;
                        bounds2 = animTable[64];
                    }
                }
                break;
            }
            default:
                break;
            }
        }
    }

    private static void drawSoftkeys(Graphics g)
    {
        if (selectedIndex == 4)
        {
            if ( !isActiveMode() )
            {
                return;
            }
        }
        SpriteFont sprites;
        int j  = (sprites = sprites2[19]).getFrameBoundsWidth(0);
        int k = 320 - sprites.getFrameBoundsHeight(0)-1;
        // The frame moves up one pixel for half of every 16 stage steps, so it alternates between
        // two heights.
        if (frameCounter%16 < 8)
        {
            k--;
        }
        sprites.drawFrame(g, 0, j+0, k, 0, 0, 0);
    }

    private static void drawRegion(int x, int y, int width, int height) {
        setClipRect(backdropBuffer, x, y, width, height);
    }

    private static void drawCell(Graphics graphics, int cellIndex, int screenX, int screenY) {
        if (cursorRow == 1) {
            // Only frameIds is bounds-checked. cellTiles, frameFlags and cellFlagBits are read
            // with the same index, so they must cover as many cells.
            if (cellIndex < 0 || cellIndex >= frameIds.length) {
                return;
            }
            // 255 in frameIds and 65535 in cellTiles mark an empty layer. The masks undo sign
            // extension before the compare.
            int frameId = (int) frameIds[cellIndex] & 0xff;
            if (frameId != 255) {
                // The first cell of each byte is in the high bits, so cell 5 reads byte 1 shifted
                // right by 4.
                byte flags = frameFlags[cellIndex >> 2];
                flags = (byte) (flags >> 6 - ((cellIndex & 3) << 1) & 3);
                groundTileSheet.drawTile(graphics, frameId, screenX, screenY, flags);
            }

            int tileValue = (int) cellTiles[cellIndex] & 0xffff;
            if (tileValue != 65535) {
                byte tileFlag = 0;
                // Tile values at or past backgroundTiles.length are drawn without transform bits.
                if (tileValue < backgroundTiles.length) {
                    tileFlag = cellFlagBits[cellIndex >> 2];
                    tileFlag = (byte) (tileFlag >> 6 - ((cellIndex & 3) << 1) & 3);
                }
                overlayTileSheet.drawTile(graphics, tileValue, screenX, screenY, tileFlag);
            }
        }
    }

    /**
     * Keeps the 12 by 17 tile window (left column tileWindowCol, top row tileWindowTop) around a point given
     * in 16-pixel units. It redraws only the tiles that scroll in. A move of a whole window or
     * more, or a pending canRestart, redraws everything.
     */
private static void scrollView(int mouseX, int mouseY) {
        int boardW = holeTileColumns;
        int boardH = holeTileRows;
        boolean redrawAll = canRestart;
        int dx;
        int tileCount;
        int screenCol;
        if (!redrawAll) {
            // Any leftward offset scrolls. (-dx + 15) >> 4 rounds up, so dx = -17 gives 2 columns.
            dx = mouseX - (tileWindowCol << 4);
            if (dx < 0) {
                tileCount = (-dx + 15) >> 4;
                if (tileCount >= 12) {
                    redrawAll = true;
                } else {
                    tileWindowCol -= tileCount;
                    tileRingCol -= tileCount;
                    // tileRingCol must stay within 0..11, just as tileRingTopRow must stay within
                    // 0..16.
                    if (tileRingCol < 0) tileRingCol += 12;
                    screenCol = tileWindowCol;
                    redrawTiles(screenCol, tileWindowTop, tileCount, 17);
                }
            } else if (dx > 18) {
                // Scrolling right starts only past 18 pixels: dx = 33 gives (33 - 1) >> 4 = 2
                // columns. The count is then cut so the window's right edge stops at boardW.
                tileCount = (dx - 1) >> 4;
                if (tileCount >= 12) {
                    redrawAll = true;
                } else {
                    if (tileWindowCol + 12 + tileCount > boardW) {
                        tileCount = boardW - 12 - tileWindowCol;
                    }
                    tileWindowCol += tileCount;
                    tileRingCol += tileCount;
                    if (tileRingCol >= 12) tileRingCol -= 12;
                    // Only the columns that just entered are redrawn. After a shift to tileWindowCol = 7
                    // with tileCount = 2, that is columns 17 and 18.
                    screenCol = tileWindowCol + 12 - tileCount;
                    redrawTiles(screenCol, tileWindowTop, tileCount, 17);
                }
            }
        }
        if (!redrawAll) {                       // only continue if no jump needed
            // Vertical scrolling mirrors the horizontal case with 17 rows. Scrolling down waits
            // for 40 pixels, and dy = 49 gives (49 - 17) >> 4 = 2 rows.
            int dy = mouseY - (tileWindowTop << 4);
            if (dy < 0) {
                tileCount = (-dy + 15) >> 4;
                if (tileCount >= 17) {
                    redrawAll = true;
                } else {
                    tileWindowTop -= tileCount;
                    tileRingTopRow -= tileCount;
                    if (tileRingTopRow < 0) tileRingTopRow += 17;
                    screenCol = tileWindowCol;
                    int screenRow = tileWindowTop;
                    redrawTiles(screenCol, screenRow, 12, tileCount);
                }
            } else if (dy > 40) {
                tileCount = (dy - 17) >> 4;
                if (tileCount >= 17) {
                    redrawAll = true;
                } else {
                    if (tileWindowTop + 17 + tileCount > boardH) {
                        tileCount = boardH - 17 - tileWindowTop;
                    }
                    tileWindowTop += tileCount;
                    tileRingTopRow += tileCount;
                    if (tileRingTopRow >= 17) tileRingTopRow -= 17;
                    screenCol = tileWindowCol;
                    int screenRow = tileWindowTop + 17 - tileCount;
                    redrawTiles(screenCol, screenRow, 12, tileCount);
                }
            }
        }
        if (redrawAll) {
            tileWindowCol = mouseX >> 4;
            tileWindowTop = mouseY >> 4;
            tileRingCol = 0;
            tileRingTopRow = 0;
            if (tileWindowCol > boardW - 12) {
                // A point past the last full window pins the window to the board edge and turns
                // the overflow into the ring offset. roundPaused then forces both offsets back to 0.
                tileRingCol = tileWindowCol - (boardW - 12);
                tileWindowCol = boardW - 12;
            }
            if (tileWindowTop > boardH - 17) {
                tileRingTopRow = tileWindowTop - (boardH - 17);
                tileWindowTop = boardH - 17;
            }
            if (roundPaused) {
                tileRingCol = 0;
                tileRingTopRow = 0;
            }
            // A board shorter than 17 rows leaves tileWindowTop negative here. Only the 17 + tileWindowTop
            // rows from row 0 are redrawn.
            boolean shortBoard = tileWindowTop < 0;
            int redrawCol;
            int redrawRow;
            int redrawW;
            int redrawH;
            if (shortBoard) {
                redrawCol = tileWindowCol;
                redrawRow = 0;
                redrawW = 12;
                redrawH = 17 + tileWindowTop;
            } else {
                redrawCol = tileWindowCol;
                redrawRow = tileWindowTop;
                redrawW = 12;
                redrawH = 17;
            }
            redrawTiles(redrawCol, redrawRow, redrawW, redrawH);
        }
        // canRestart asks for one full redraw and is cleared here. drawnMapViewX and drawnMapViewY keep
        // the point for drawWorld.
        canRestart = false;
        drawnMapViewX = mouseX;
        drawnMapViewY = mouseY;
    }

    private static void redrawTiles(int x, int y, int w, int h) {
        int boardW = holeTileColumns;
        int endX = x + w;
        int endY = y + h;
        // The requested area is first cut to the 12 by 17 tile window at (tileWindowCol, tileWindowTop). An
        // area wholly outside it draws nothing.
        if (x < tileWindowCol) {
            x = tileWindowCol;
        }
        if (endX > tileWindowCol + 12) {
            endX = tileWindowCol + 12;
        }
        if (y < tileWindowTop) {
            y = tileWindowTop;
        }
        if (endY > tileWindowTop + 17) {
            endY = tileWindowTop + 17;
        }
        if (x >= endX || y >= endY) {
            return;
        }
        drawRegion(0, 0, 264, 374);

        // Board cells are stored row by row, so cell (col, row) is col + row * holeTileColumns. This
        // offset advances by boardW for each row.
        int rowCellBase = (y * boardW);
        // The back buffer is a ring of 12 by 17 tiles of 22 pixels (264 by 374). tileRingCol and
        // tileRingTopRow are the ring slots of the window's first column and row, so board column x
        // lands in slot (x + tileRingCol - tileWindowCol) % 12.
        int ringStartX = toUnitBase((x + (tileRingCol - tileWindowCol)) % 12);
        // The pixel row of the first dirty tile.
        int ringStartY = toUnitBase((y + (tileRingTopRow - tileWindowTop)) % 17);
        int tileCursor;
        int ringPixelPos;
        // Single-column and single-row strips, as sent by scrollView, use their own loops. The
        // general case walks columns, then rows, wrapping pixel positions at 264 and 374.
        if (w == 1) {
            for (ringPixelPos = ringStartY, tileCursor = y; tileCursor < endY; tileCursor++) {
                if (ringPixelPos >= 374) {
                    ringPixelPos -= 374;
                }
                drawCell(backdropBuffer, x + rowCellBase, ringStartX, ringPixelPos);
                rowCellBase += boardW;
                ringPixelPos += 22;
            }
        } else if (h == 1) {
            for (ringPixelPos = ringStartX, tileCursor = x; tileCursor < endX; tileCursor++) {
                if (ringPixelPos >= 264) {
                    ringPixelPos -= 264;
                }
                drawCell(backdropBuffer, tileCursor + rowCellBase, ringPixelPos, ringStartY);
                ringPixelPos += 22;
            }
        } else {
            int rowOffset;
            for (ringPixelPos = ringStartX, tileCursor = x; tileCursor < endX; tileCursor++) {
                if (ringPixelPos >= 264) {
                    ringPixelPos -= 264;
                }
                rowOffset = rowCellBase;
                int pixelY = ringStartY;
                for (int row = y; row < endY; row++) {
                    if (pixelY >= 374) {
                        pixelY -= 374;
                    }
                    drawCell(backdropBuffer, tileCursor + rowOffset, ringPixelPos, pixelY);
                    rowOffset += boardW;
                    pixelY += 22;
                }
                ringPixelPos += 22;
            }
        }
        // the buffer wraps, so the dirty area may split into up to four blocks
        int wrapStartX = (x + tileRingCol - tileWindowCol) % 12;
        int wrapEndX = ((endX - 1) + tileRingCol - tileWindowCol) % 12 + 1;
        int wrapStartY = (y + tileRingTopRow - tileWindowTop) % 17;
        int wrapEndY = ((endY - 1) + tileRingTopRow - tileWindowTop) % 17 + 1;
        int redrawX;
        int redrawY;
        int redrawW;
        int redrawH;
        // Worked example: with tileRingCol = 10 and tileWindowCol = 0, columns 0 to 3 give wrapStartX = 10
        // and wrapEndX = (3 + 10) % 12 + 1 = 2, so the strip is drawn as ring columns 10..11 and
        // then 0..1.
        if (wrapStartX < wrapEndX) {
            if (wrapStartY < wrapEndY) {
                redrawX = wrapStartX;
                redrawY = wrapStartY;
                redrawW = wrapEndX - wrapStartX;
                redrawH = wrapEndY - wrapStartY;
            } else {
                redrawBlock(wrapStartX, wrapStartY, (wrapEndX - wrapStartX), (17 - wrapStartY));
                redrawX = wrapStartX;
                redrawY = 0;
                redrawW = wrapEndX - wrapStartX;
                redrawH = wrapEndY;
            }
        } else {
            if (wrapStartY < wrapEndY) {
                redrawBlock(wrapStartX, wrapStartY, (12 - wrapStartX), (wrapEndY - wrapStartY));
                redrawX = 0;
                redrawY = wrapStartY;
                redrawW = wrapEndX;
                redrawH = wrapEndY - wrapStartY;
            } else {
                redrawBlock(wrapStartX, wrapStartY, (12 - wrapStartX), (17 - wrapStartY));
                redrawBlock(wrapStartX, 0, (12 - wrapStartX), wrapEndY);
                redrawBlock(0, wrapStartY, wrapEndX, (17 - wrapStartY));
                redrawX = 0;
                redrawY = 0;
                redrawW = wrapEndX;
                redrawH = wrapEndY;
            }
        }
        redrawBlock(redrawX, redrawY, redrawW, redrawH);
    }

    private static void redrawBlock(int x, int y, int w, int h) {
        int tileW = toUnitBase(w);
        int tileH = toUnitBase(h);
        int px = toUnitBase(x);
        int py = toUnitBase(y);
        drawRegion(px, py, tileW, tileH);
        int wrapped = x - tileRingCol;
        if (wrapped < 0) {
            wrapped += 12;
        }
        int col = wrapped + tileWindowCol;
        int pixelX = col << 4;
        wrapped = y - tileRingTopRow;
        if (wrapped < 0) {
            wrapped += 17;
        }
        int row = wrapped + tileWindowTop;
        int pixelY = row << 4;
        switch (cursorRow) {
            case 1:
                drawObjectSprites(backdropBuffer, px, py, pixelX, pixelY, tileW, tileH);
                break;
            default:
                break;
        }
    }

    private static void drawWorld(Graphics src) {
        targetGraphics = src;
        int baseLeft = toUnitBase(tileRingCol);
        int baseTop = toUnitBase(tileRingTopRow);
        // The point is in 16-pixel board units, while buffer tiles are 22 pixels, hence the 22/16
        // rescale. An offset of 8 into the first tile becomes 11 buffer pixels.
        int left = baseLeft + (drawnMapViewX - tileWindowCol * 16) * 22 / 16;
        int top = baseTop + (drawnMapViewY - tileWindowTop * 16) * 22 / 16;
        if (left > 264) {
            left -= 264;
        }
        if (top > 374) {
            top -= 374;
        }
        // the back buffer wraps around; when the view crosses its edge it is drawn in pieces
        boolean singleX = left < baseLeft || left <= 24;
        boolean singleY = top < baseTop || top <= 54;
        int dx, dy, wx, wy, srcX, srcY;
        // The 240 by 320 screen fits in one piece while left <= 24 (264 - 240) and top <= 54 (374
        // - 320). Otherwise it is split at the buffer edge into two or four pieces.
        if (singleX) {
            if (singleY) {
                dx = 0;
                dy = 0;
                wx = 240;
                wy = 320;
                srcX = 0 - left;
                srcY = 0 - top;
            } else {
                int splitY = 374 - top;
                drawViewport(0, 0, 240, splitY, 0 - left, 0 - top);
                dx = 0;
                dy = 0 + splitY;
                wx = 240;
                wy = 320 - splitY;
                srcX = 0 - left;
                srcY = 0 + splitY;
            }
        } else if (singleY) {
            int splitX = 264 - left;
            drawViewport(0, 0, splitX, 320, 0 - left, 0 - top);
            dx = 0 + splitX;
            dy = 0;
            wx = 240 - splitX;
            wy = 320;
            srcX = 0 + splitX;
            srcY = 0 - top;
        } else {
            int splitX = 264 - left;
            int splitY = 374 - top;
            drawViewport(0, 0, splitX, splitY, 0 - left, 0 - top);
            drawViewport(0 + splitX, 0, 240 - splitX, splitY, 0 + splitX, 0 - top);
            drawViewport(0, 0 + splitY, splitX, 320 - splitY, 0 - left, 0 + splitY);
            dx = 0 + splitX;
            dy = 0 + splitY;
            wx = 240 - splitX;
            wy = 320 - splitY;
            srcX = 0 + splitX;
            srcY = 0 + splitY;
        }
        drawViewport(dx, dy, wx, wy, srcX, srcY);
        targetGraphics = null;
    }

    private static void drawViewport(int x, int y, int w, int h, int offsetX, int offsetY) {
        setClipRect(targetGraphics, x, y, w, h);
        // The whole image is drawn at a negative offset and the clip keeps only the piece. Anchor
        // 0 is TOP | LEFT.
        targetGraphics.drawImage(backImage, offsetX, offsetY, 0);
    }

    /**
     * The panel is replaced and any overlay is cleared. paletteCycle must already hold at least one
     * entry.
     */
private static void setPanel(SpriteFont panel, int value) {
        mainFont = panel;
        paletteCycleLength = 1;
        paletteCycle[0] = value;
        bodyFont = null;
    }

    private static void setOverlay(SpriteFont overlay, int newState) {
        bodyFont = overlay;
        bodyPalette = newState;
    }
    public static int savedSlot = -1;

    public static int[] endOffset = new int[3];
    public static int[] targetOffset = new int[3];
    public static int[] rotatedTarget = new int[3];
    public static int stageCounter;

    // Per-glyph animation state: position and velocity in 16.16 fixed point,
    // last movement direction, frame index, target position and remaining bounces
    public static int[] glyphX;
    public static int[] glyphY;
    public static int[] glyphVelX;
    public static int[] glyphVelY;
    public static int[] glyphDirX;
    public static int[] glyphDirY;
    public static int[] glyphFrame;
    public static int[] glyphTargetX;
    public static int[] glyphTargetY;
    public static int[] glyphBounces;
    public static int messageGlyphCount;
    public static int enterMotion;
    public static int exitMotion;
    public static int damping;
    public static int gravity;
    public static int stiffness;
    public static SpriteFont bodyFont;
    public static int[] paletteCycle;
    public static int bodyPalette;
    public static int bodyStartIndex;
    public static int paletteCycleLength;
    public static int paletteCycleIndex;
    public static boolean useFontAtlas;
    public static int[][] cpuToleranceTable;
    public static int cpuClubIndex;
    public static int cpuPutterFlag;
    public static int cpuWaypointIndex;
    public static int cpuBestPinDistance;
    public static int cpuToleranceRow;
    public static int cpuSearchPhase;
    public static int[] targetPoint;
    public static boolean cpuFoundShot;
    public static int startDistance;
    public static int cpuDistanceTolerance;
    public static int cpuTrialClubIndex;
    public static int cpuMaxTrialClub;
    public static int angleMin;
    public static int angleMax;
    public static int bestAngleError;
    public static int currentAngle;
    public static int cpuSimulationCount;
    public static int cpuShotsTried;
    public static int cpuLastWaypoint;
    // low byte: last candidate index, next byte: current candidate index
    public static int[] cpuWaypointRange;
    public static boolean isFlipped;

    private static void showMessage(final String s, int x, int y, final int flag, final int moveIn, final int moveOut, final int keepTime, final boolean withFontAtlas) {
        useFontAtlas = withFontAtlas;
        messageGlyphCount = 0;
        menuIndex = keepTime;
        messageAnimPhase = 0;
        enterMotion = moveIn;
        exitMotion = moveOut;
        paletteCycleIndex = 0;
        final int[] newlinePositions = new int[10];
        final int nlines = SpriteFont.splitLines(s, 0, s.length(), '\n', newlinePositions);
        int lh = GameCanvas.titleFont.lineGap + GameCanvas.titleFont.getFrameHeight(0);
        int lh2 = 0;
        bodyStartIndex = -1;
        if (GameCanvas.bodyFont != null && nlines >= 2) {
            lh2 = GameCanvas.bodyFont.lineGap + GameCanvas.bodyFont.getFrameHeight(0);
            if ((flag & 0x20) != 0x0) {
                y -= lh + lh2 * (nlines - 2);
            }
            else if ((flag & 0x2) != 0x0) {
                y -= (lh + lh2 * (nlines - 2)) >> 1;
            }
        }
        else if ((flag & 0x20) != 0x0) {
            y -= lh * (nlines - 1);
        }
        else if ((flag & 0x2) != 0x0) {
            y -= (lh * (nlines - 1)) >> 1;
        }
        int cury = y;
        for (int i = 0; i < nlines; ++i) {
            int heightGap;
            if (GameCanvas.bodyFont != null && i > 0) {
                if (bodyStartIndex < 0) {
                    bodyStartIndex = messageGlyphCount;
                }
                SpriteFont.textStart = newlinePositions[i] + 1;
                SpriteFont.textEnd = newlinePositions[i + 1];
                final String linetxt = s.substring(newlinePositions[i] + 1, newlinePositions[i + 1]);
                final short[] wrapLayout = GameCanvas.bodyFont.layoutText(linetxt, 240 - 4);
                if (wrapLayout[0] > 1) {
                    for (int j = 0; j < wrapLayout[0]; ++j) {
                        SpriteFont.textStart = ((j > 0) ? wrapLayout[(j - 1) * 2 + 1] : 0);
                        SpriteFont.textEnd = wrapLayout[2 * j + 1];
                        if (linetxt.charAt(SpriteFont.textEnd - 1) == ' ') {
                            --SpriteFont.textEnd;
                        }
                        if (linetxt.charAt(SpriteFont.textStart) == ' ') {
                            ++SpriteFont.textStart;
                        }
                        drawTextSegment(linetxt, x, cury, flag, GameCanvas.bodyFont);
                        cury += lh2;
                    }
                    continue;
                }
                drawTextSegment(s, x, cury, flag, GameCanvas.bodyFont);
                heightGap = lh2;
            }
            else {
                SpriteFont.textStart = newlinePositions[i] + 1;
                SpriteFont.textEnd = newlinePositions[i + 1];
                if (i == 0) {
                    final String linetxt = s.substring(newlinePositions[i] + 1, newlinePositions[i + 1]);
                    final short[] wrapLayout = GameCanvas.titleFont.layoutText(linetxt, 240 - 4);
                    if (wrapLayout[0] > 1) {
                        cury -= (wrapLayout[0] - 1) * lh / 2;
                        for (int j = 0; j < wrapLayout[0]; ++j) {
                            SpriteFont.textStart = ((j > 0) ? wrapLayout[(j - 1) * 2 + 1] : 0);
                            SpriteFont.textEnd = wrapLayout[2 * j + 1];
                            if (s.charAt(SpriteFont.textEnd - 1) == ' ') {
                                --SpriteFont.textEnd;
                            }
                            if (s.charAt(SpriteFont.textStart) == ' ') {
                                ++SpriteFont.textStart;
                            }
                            drawTextSegment(s, x, cury, flag, GameCanvas.titleFont);
                            cury += lh;
                        }
                        continue;
                    }
                }
                drawTextSegment(s, x, cury, flag, GameCanvas.titleFont);
                heightGap = lh;
            }
            cury += heightGap;
        }
        SpriteFont.textStart = -1;
        SpriteFont.textEnd = -1;
        if (GameCanvas.bodyFont != null) {
            SpriteFont.textStart = -1;
            SpriteFont.textEnd = -1;
        }
    }

    private static void showMessage(final String s, final int x, final int y, final int flag, final int moveIn, final int moveOut, final int keepTime) {
        showMessage(s, x, y, flag, moveIn, moveOut, keepTime, true);
    }

    private static void drawTextSegment(final String s, int x, int y, final int flag, final SpriteFont font) {
        y -= font.getPieceY(0, 0);
        if ((flag & 0x2B) != 0x0) {
            font.measureText(s);
            if ((flag & 0x8) != 0x0) {
                x -= SpriteFont.maxLineWidth;
            }
            else if ((flag & 0x1) != 0x0) {
                x -= SpriteFont.maxLineWidth >> 1;
            }
            if ((flag & 0x20) != 0x0) {
                y -= SpriteFont.totalHeight;
            }
            else if ((flag & 0x2) != 0x0) {
                y -= SpriteFont.totalHeight >> 1;
            }
        }
        int ox = x;
        final int oy = y;
        for (int textStart = (SpriteFont.textStart >= 0) ? SpriteFont.textStart : 0, textEnd = (SpriteFont.textEnd >= 0) ? SpriteFont.textEnd : s.length(), i = textStart; i < textEnd; ++i) {
            final char c = s.charAt(i);
            int idx;
            if (c > ' ') {
                int mappedIndex = -1;
                if (c <= '\u00ff') {
                    mappedIndex = (SpriteFont.charMap[c] & 0xFF);
                }
                else {
                    final String RUS_CHARMAP = "\u0411\u0413\u0414\u04163\u0418\u0419\u041b\u041f\u0423\u0424\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u0417\u042e\u042f\u0410\u0412\u0421\u0415\u041d\u041a\u041c\u041e\u0420\u0422\u0425\u0423?-\u042d\u0401\u011e\u0130\u015e\u010c\u011a\u0158\u0160\u0164\u010e\u010e\u00dd\u017d\u0147\u016e\u0106\u015a\u0143\u0179\u017b\u017b\u017b\u017b\u017b\u017b\u0104\u0118\u0141\u0141\u00ba";
                    final int ci = RUS_CHARMAP.indexOf(c);
                    if (ci < 0) {
                        continue;
                    }
                    mappedIndex = 86 + ci;
                }
                GameCanvas.glyphTargetX[GameCanvas.messageGlyphCount] = ox;
                GameCanvas.glyphTargetY[GameCanvas.messageGlyphCount] = oy;
                GameCanvas.glyphFrame[GameCanvas.messageGlyphCount] = mappedIndex;
                ++GameCanvas.messageGlyphCount;
                idx = font.getFrameBoundsWidth(mappedIndex);
            }
            else {
                if (c == ' ') {
                    idx = font.getFrameWidth(0);
                }
                else {
                    if (c != '\u0001') {
                        continue;
                    }
                    // control code: marker followed by a palette index
                    GameCanvas.glyphFrame[GameCanvas.messageGlyphCount++] = 255;
                    ++i;
                    GameCanvas.glyphFrame[GameCanvas.messageGlyphCount++] = s.charAt(i);
                    continue;
                }
            }
            ox += idx;
            ox += font.getPieceX(0, 0);
        }
    }

    private static void initSpriteMotion(final int motion) {
        damping = 36000;
        gravity = 0;
        stiffness = 34000;
        for (int i = 0; i < messageGlyphCount; ++i) {
            switch (motion) {
                case 0: {
                    final int r = randomInRange(0, 4095);
                    final int r2 = randomInRange(240, 320);
                    GameCanvas.glyphX[i] = 120 + (r2 * cosFixed(r) >> 12);
                    GameCanvas.glyphY[i] = 160 + (r2 * sinFixed(r) >> 12);
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 4: {
                    GameCanvas.glyphX[i] = -randomInRange(1, 240);
                    GameCanvas.glyphY[i] = GameCanvas.glyphTargetY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 6: {
                    if (i < messageGlyphCount >> 1) {
                        GameCanvas.glyphX[i] = -randomInRange(1, 240);
                    }
                    else {
                        GameCanvas.glyphX[i] = 240 + randomInRange(0, 240);
                    }
                    GameCanvas.glyphY[i] = GameCanvas.glyphTargetY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 7: {
                    GameCanvas.glyphX[i] = GameCanvas.glyphTargetX[i] - 240;
                    GameCanvas.glyphY[i] = GameCanvas.glyphTargetY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 3: {
                    GameCanvas.glyphX[i] = GameCanvas.glyphTargetX[i];
                    if (i < messageGlyphCount >> 1) {
                        GameCanvas.glyphY[i] = -randomInRange(1, 320);
                    }
                    else {
                        GameCanvas.glyphY[i] = 320 + randomInRange(0, 320);
                    }
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 102: {
                    GameCanvas.glyphTargetX[i] = GameCanvas.glyphX[i];
                    GameCanvas.glyphTargetY[i] = 320 + randomInRange(0, 320);
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 104: {
                    GameCanvas.glyphTargetX[i] = -randomInRange(1, 240);
                    GameCanvas.glyphTargetY[i] = GameCanvas.glyphY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 105: {
                    GameCanvas.glyphTargetX[i] = 240 + randomInRange(0, 240);
                    GameCanvas.glyphTargetY[i] = GameCanvas.glyphY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 106: {
                    if (i < messageGlyphCount >> 1) {
                        GameCanvas.glyphTargetX[i] = -randomInRange(1, 240);
                    }
                    else {
                        GameCanvas.glyphTargetX[i] = 240 + randomInRange(0, 240);
                    }
                    GameCanvas.glyphTargetY[i] = GameCanvas.glyphY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
            }
            GameCanvas.glyphX[i] <<= 16;
            GameCanvas.glyphY[i] <<= 16;
            GameCanvas.glyphTargetX[i] <<= 16;
            GameCanvas.glyphTargetY[i] <<= 16;
            GameCanvas.glyphVelX[i] = 0;
            GameCanvas.glyphVelY[i] = 0;
            GameCanvas.glyphDirX[i] = 0;
            GameCanvas.glyphDirY[i] = 0;
        }
    }

    private static void stepTransition() {
        switch (messageAnimPhase) {
            case 0: {
                initSpriteMotion(enterMotion);
                messageAnimPhase = 1;
                /*fall through*/
            }
            case 1: {
                if (!isMotionDone()) {
                    return;
                }
                messageAnimPhase = 2;
                break;
            }
            case 2: {
                paletteCycleIndex++;
                if (paletteCycleIndex >= paletteCycleLength) {
                    paletteCycleIndex = 0;
                }
                if (menuIndex != -10000) {
                    if (menuIndex-- > 0) {
                        return;
                    }
                    for (int i = 0; i < messageGlyphCount; ++i) {
                        GameCanvas.glyphX[i] >>= 16;
                        GameCanvas.glyphY[i] >>= 16;
                        GameCanvas.glyphTargetX[i] >>= 16;
                        GameCanvas.glyphTargetY[i] >>= 16;
                    }
                    initSpriteMotion(exitMotion);
                    messageAnimPhase = 3;
                    break;
                }
                break;
            }
            case 3: {
                if (isMotionDone()) {
                    messageAnimPhase = 4;
                    break;
                }
                return;
            }
        }
    }

    private static boolean isMotionDone() {
        boolean allSettled = true;
        for (int i = 0; i < messageGlyphCount; ++i) {
            final SpriteFont currentFont = (bodyStartIndex >= 0 && i >= bodyStartIndex) ? GameCanvas.bodyFont : GameCanvas.titleFont;
            if (GameCanvas.glyphFrame[i] == 255) {
                ++i;
            }
            else if (GameCanvas.glyphBounces[i] > 0) {
                int dx = (int)(((long)(GameCanvas.glyphTargetX[i] - GameCanvas.glyphX[i]) * stiffness) >> 16);
                int dy = (int)(((long)(GameCanvas.glyphTargetY[i] - GameCanvas.glyphY[i]) * stiffness) >> 16);
                final int nax = dx - (int)(((long)GameCanvas.glyphVelX[i] * damping) >> 16);
                final int nay = dy - (int)(((long)GameCanvas.glyphVelY[i] * damping) >> 16) + gravity;
                if (GameCanvas.glyphDirX[i] * nax < 0 || GameCanvas.glyphDirY[i] * nay < 0) {
                    --GameCanvas.glyphBounces[i];
                }
                GameCanvas.glyphDirX[i] = ((nax > 0) ? 1 : -1);
                GameCanvas.glyphDirY[i] = ((nay > 0) ? 1 : -1);
                GameCanvas.glyphVelX[i] += nax;
                GameCanvas.glyphVelY[i] += nay;
                GameCanvas.glyphX[i] += GameCanvas.glyphVelX[i];
                GameCanvas.glyphY[i] += GameCanvas.glyphVelY[i];
                if (gravity != 0) {
                    final int x = GameCanvas.glyphX[i] >> 16;
                    final int y = GameCanvas.glyphY[i] >> 16;
                    final int ymax = 320 - currentFont.lineGap - currentFont.getFrameHeight(0);
                    boolean sendOffScreen = false;
                    if (y > ymax) {
                        --GameCanvas.glyphBounces[i];
                        if (GameCanvas.glyphBounces[i] > 0) {
                            GameCanvas.glyphY[i] = (2 * ymax - y << 16);
                            GameCanvas.glyphVelY[i] = -(GameCanvas.glyphVelY[i] >> 2);
                        }
                        else {
                            GameCanvas.glyphY[i] = -320 * 65536;
                            sendOffScreen = true;
                        }
                    }
                    if (x < 0 || x > 240 || y < 0 || sendOffScreen) {
                        GameCanvas.glyphTargetX[i] = -240 * 65536;
                        GameCanvas.glyphTargetY[i] = -320 * 65536;
                        GameCanvas.glyphBounces[i] = 0;
                    }
                }
                allSettled = false;
            }
            else {
                GameCanvas.glyphX[i] = GameCanvas.glyphTargetX[i];
                GameCanvas.glyphY[i] = GameCanvas.glyphTargetY[i];
            }
        }
        return allSettled;
    }

    private static void drawSprites(final Graphics g) {
        if (GameCanvas.titleFont == null) {
            return;
        }
        if (messageAnimPhase >= 4 || messageAnimPhase <= 0) {
            return;
        }
        if (useFontAtlas) {}
        setClipRect(g, 0, 0, 240, 320);
        final int savedTitlePalette = GameCanvas.titleFont.currentPalette;
        final int titlePalette = paletteCycle[paletteCycleIndex];
        GameCanvas.titleFont.setPaletteIndex(titlePalette);
        if (bodyStartIndex >= 0) {
            GameCanvas.bodyFont.setPaletteIndex(bodyPalette);
        }
        for (int i = 0; i < messageGlyphCount; ++i) {
            if (GameCanvas.glyphFrame[i] == 255) {
                ++i;
                GameCanvas.titleFont.setPaletteIndex(GameCanvas.glyphFrame[i] == 32 ? titlePalette : GameCanvas.glyphFrame[i]);
            }
            else {
                if (bodyStartIndex >= 0 && i >= bodyStartIndex) {
                    GameCanvas.bodyFont.drawFrame(g, GameCanvas.glyphFrame[i], GameCanvas.glyphX[i] >> 16, GameCanvas.glyphY[i] >> 16, 0, 0, 0);
                }
                else {
                    GameCanvas.titleFont.drawFrame(g, GameCanvas.glyphFrame[i], (GameCanvas.glyphX[i] >> 16) + 0, GameCanvas.glyphY[i] >> 16, 0, 0, 0);
                }
            }
        }
        GameCanvas.titleFont.setPaletteIndex(savedTitlePalette);
        setClipRect(g, 0, 0, 240, 320);
    }

    private static boolean isSequenceDone() {
        return messageAnimPhase == 4;
    }

    private static void finish() {
        messageAnimPhase = 4;
    }

    private static void startCpuShotSearch(int defDir) {
        cpuLastWaypoint = (GameCanvas.cpuWaypointRange[GameCanvas.playerOnTurn] & 0xFF);
        cpuWaypointIndex = (GameCanvas.cpuWaypointRange[GameCanvas.playerOnTurn] >> 8 & 0xFF);
        cpuToleranceRow = defDir;
        cpuSearchPhase = 0;
        findReachableWaypoint(0);
        copyVector(GameCanvas.targetPoint, GameCanvas.holeWaypoints[cpuWaypointIndex]);
        GameCanvas.cpuWaypointRange[GameCanvas.playerOnTurn] = (cpuWaypointIndex << 8) + (GameCanvas.cpuWaypointRange[GameCanvas.playerOnTurn] & 0xFF);
        GameCanvas.powerBoostArmed = false;
        GameCanvas.skipComputerShot = !GameCanvas.isFlipped;
        GameCanvas.computerShotSkipped = false;
        GameCanvas.landingSpinPending = false;
    }

    private static void startPuttOrClubSearch() {
        if (isOnPuttingGreen(GameCanvas.currentBallPos)) {
            startPuttSearch();
        }
        else {
            startClubSearch();
        }
    }

    // Picks the first candidate from startIdx on that lies within the distance limit.
private static void findReachableWaypoint(final int startIdx) {
        final int minDist = computeDistanceLimit(0, scaledSpeed(100));
        for (int i = startIdx; i < GameCanvas.pathLength; ++i) {
            if (pathDistance(GameCanvas.holeWaypoints[i], GameCanvas.currentBallPos) < minDist) {
                GameCanvas.cpuWaypointIndex = i;
                return;
            }
        }
    }

    private static void startClubSearch() {
        GameCanvas.cpuBestPinDistance = 10000;
        GameCanvas.cpuShotsTried = 0;
        GameCanvas.cpuSimulationCount = 0;
        GameCanvas.startDistance = pathDistance(GameCanvas.currentBallPos, GameCanvas.holeWaypoints[GameCanvas.cpuWaypointIndex]);
        GameCanvas.cpuDistanceTolerance = GameCanvas.cpuToleranceTable[GameCanvas.cpuToleranceRow][0] << 16;
        if (GameCanvas.cpuWaypointIndex == 0) {
            GameCanvas.cpuDistanceTolerance = GameCanvas.cpuToleranceTable[GameCanvas.cpuToleranceRow][1];
        }
        GameCanvas.cpuTrialClubIndex = 0;
        GameCanvas.cpuMaxTrialClub = 8;
        GameCanvas.cpuSearchPhase = 1;
        GameCanvas.cpuFoundShot = false;
    }

    private static void stepClubSearch() {
        final int simulationsAtStart = GameCanvas.cpuSimulationCount;
        boolean shotFound = false;
        while (GameCanvas.cpuTrialClubIndex <= GameCanvas.cpuMaxTrialClub && !shotFound) {
            final int trialClub = GameCanvas.cpuTrialClubIndex;
            shotFound = tryCpuClub(GameCanvas.startDistance, GameCanvas.cpuDistanceTolerance, GameCanvas.cpuWaypointIndex, 0, trialClub);
            ++GameCanvas.cpuTrialClubIndex;
            if (GameCanvas.cpuSimulationCount - simulationsAtStart > 1) {
                break;
            }
        }
        if (GameCanvas.cpuTrialClubIndex <= GameCanvas.cpuMaxTrialClub && !shotFound) {
            return;
        }
        if (!GameCanvas.cpuFoundShot) {
            if (GameCanvas.cpuWaypointIndex < GameCanvas.cpuLastWaypoint) {
                ++GameCanvas.cpuWaypointIndex;
                findReachableWaypoint(GameCanvas.cpuWaypointIndex);
                startClubSearch();
                GameCanvas.cpuMaxTrialClub = 8;
                return;
            }
            copyVector(GameCanvas.targetPoint, GameCanvas.holeWaypoints[GameCanvas.cpuWaypointIndex]);
            GameCanvas.cpuClubIndex = 8;
        }
        GameCanvas.cpuSearchPhase = 3;
    }

    private static void startPuttSearch() {
        GameCanvas.cpuPutterFlag = 1;
        GameCanvas.cpuWaypointIndex = 0;
        final int holeDistance = pathDistance(GameCanvas.currentBallPos, GameCanvas.holeWaypoints[0]);
        GameCanvas.cpuClubIndex = 10;
        if (holeDistance > getFrameOffset(10)) {
            GameCanvas.cpuClubIndex = 9;
        }
        GameCanvas.plannedPowerPercent = fixedMul(6553600, holeDistance << 16);
        GameCanvas.plannedPowerPercent = fixedDiv(getFrameOffset(GameCanvas.cpuClubIndex) << 16, GameCanvas.plannedPowerPercent);
        GameCanvas.plannedPowerPercent += 10;
        GameCanvas.plannedPowerPercent = min(100, GameCanvas.plannedPowerPercent >> 16);
        GameCanvas.plannedPowerPercent = max(20, GameCanvas.plannedPowerPercent);
        GameCanvas.shotOutcome = computeFrame(GameCanvas.cpuPutterFlag, GameCanvas.cpuClubIndex, GameCanvas.plannedPowerPercent, GameCanvas.currentBallPos, GameCanvas.holeWaypoints[0], false, false, false, false, false, false, 9829);
        if (GameCanvas.shotOutcome == 3) {
            GameCanvas.cpuSearchPhase = 3;
            return;
        }
        copyVector(GameCanvas.endOffset, GameCanvas.shotPoints[GameCanvas.shotPointCount - 1]);
        subtractVectorsInPlace(GameCanvas.endOffset, GameCanvas.currentBallPos);
        copyVector(GameCanvas.targetOffset, GameCanvas.holeWaypoints[0]);
        subtractVectorsInPlace(GameCanvas.targetOffset, GameCanvas.currentBallPos);
        GameCanvas.targetAngle = angleBetween(GameCanvas.targetOffset[0], GameCanvas.targetOffset[1]);
        GameCanvas.endAngle = angleBetween(GameCanvas.endOffset[0], GameCanvas.endOffset[1]);
        int ai = GameCanvas.endAngle - GameCanvas.targetAngle;
        if (ai > 180) {
            ai -= 360;
        }
        if (ai < -180) {
            ai += 360;
        }
        GameCanvas.angleMin = min(0, ai);
        GameCanvas.angleMax = max(0, ai);
        GameCanvas.bestAngle = GameCanvas.angleMin;
        GameCanvas.currentAngle = GameCanvas.angleMin;
        copyVector(GameCanvas.targetPoint, GameCanvas.holeWaypoints[0]);
        GameCanvas.bestAngleError = 10000;
        GameCanvas.cpuSearchPhase = 2;
    }

    // Tries up to five rotations of the target per call and keeps the one whose path ends closest in angle.
private static void stepPuttAimSearch() {
        int nsc = 0;
        while (nsc < 5 && GameCanvas.currentAngle <= GameCanvas.angleMax) {
            copyVector(GameCanvas.rotatedTarget, GameCanvas.targetPoint);
            subtractVectorsInPlace(GameCanvas.rotatedTarget, GameCanvas.currentBallPos);
            rotateVector2D(GameCanvas.rotatedTarget, GameCanvas.currentAngle);
            addVectors(GameCanvas.rotatedTarget, GameCanvas.currentBallPos);
            GameCanvas.shotOutcome = computeFrame(GameCanvas.cpuPutterFlag, GameCanvas.cpuClubIndex, GameCanvas.plannedPowerPercent, GameCanvas.currentBallPos, GameCanvas.rotatedTarget, false, false, false, false, false, false, 9829);
            if (GameCanvas.shotOutcome == 3) {
                GameCanvas.bestAngle = GameCanvas.currentAngle;
                break;
            }
            copyVector(GameCanvas.endOffset, GameCanvas.shotPoints[GameCanvas.shotPointCount - 1]);
            subtractVectorsInPlace(GameCanvas.endOffset, GameCanvas.currentBallPos);
            copyVector(GameCanvas.targetOffset, GameCanvas.holeWaypoints[0]);
            subtractVectorsInPlace(GameCanvas.targetOffset, GameCanvas.currentBallPos);
            GameCanvas.targetAngle = angleBetween(GameCanvas.targetOffset[0], GameCanvas.targetOffset[1]);
            GameCanvas.endAngle = angleBetween(GameCanvas.endOffset[0], GameCanvas.endOffset[1]);
            final int cd = abs(GameCanvas.endAngle - GameCanvas.targetAngle);
            if (cd < GameCanvas.bestAngleError) {
                GameCanvas.bestAngle = GameCanvas.currentAngle;
                GameCanvas.bestAngleError = cd;
            }
            ++GameCanvas.currentAngle;
            ++nsc;
        }
        if (GameCanvas.shotOutcome == 3 || GameCanvas.currentAngle > GameCanvas.angleMax) {
            subtractVectorsInPlace(GameCanvas.targetPoint, GameCanvas.currentBallPos);
            rotateVector2D(GameCanvas.targetPoint, GameCanvas.bestAngle);
            addVectors(GameCanvas.targetPoint, GameCanvas.currentBallPos);
            GameCanvas.cpuSearchPhase = 3;
        }
    }

    /**
     * Turns the aim by a random angle whose bounds come from cpuAimSpreadTable by terrain, plays the
     * move, then updates the per-piece entries from the result.
     */
private static void playCpuShot()
    {
        takeClub(cpuClubIndex);
        // Terrain is looked up at the integer part of the fixed-point position.
        int terrain = getTerrain(playerPos[0] >> 16, playerPos[1] >> 16);
        int column = 0;
        int usedBit = 1;
        int row;
        if (terrain == 2)
        {
            row = spinStatOf(playerOnTurn);
            column = 4;
            usedBit = 3;
        }
        else if (terrain != 0 && terrain != 3 && terrain != 6)
        {
            row = accuracyStatOf(playerOnTurn);
        }
        else
        {
            row = recoveryStatOf(playerOnTurn);
            column = 2;
            usedBit = 2;
            plannedPowerPercent = scaledSpeed(plannedPowerPercent);
        }
        // Row 6 overrides the terrain row when, on terrain 2, entry 0 holds palette 2, or when
        // entry 2 is above zero.
        if (terrain == 2 && pieceFlags[playerOnTurn][0] == 2 || pieceFlags[playerOnTurn][2] > 0)
            row = 6;
        // cpuAimSpreadTable holds six bytes per row, and the chosen column and the next give the low and
        // high bound. Row 1, column 2 reads entries 8 and 9.
        byte low = cpuAimSpreadTable[row * 6 + column];
        byte high = cpuAimSpreadTable[row * 6 + column + 1];
        int minSpread = low / 2;
        int maxSpread = high / 2;
        // Once this terrain's bit is set in entry 1, the lower bound drops to 0 and the spread can
        // be zero. usedBit 3 tests and later sets both bits.
        if ((pieceFlags[playerOnTurn][1] & usedBit) != 0)
            minSpread = 0;
        int spread = randomInRange(minSpread, maxSpread);
        if (randomBelow(2) != 0)
            spread = -spread;
        // turn the aim point around the current position by the random spread
        subtractVectorsInPlace(aimPoint, playerPos);
        rotateVector2D(aimPoint, spread);
        addVectors(aimPoint, playerPos);
        shotOutcome = computeFrame(cpuPutterFlag, cpuClubIndex, plannedPowerPercent, playerPos, aimPoint, cpuWindOn, false, false, false, false, false, 9829);
        pieceFlags[playerOnTurn][0] = paletteAt(playerPos);
        pieceFlags[playerOnTurn][1] |= usedBit;
        int[] counters;
        int slot;
        int base;
        int add;
        // Results other than 1 and 2 clear entry 2 and set strokeCounts to cpuWaypointIndex plus the old
        // bits 8–15. Results 1 and 2 add one to entry 2 instead.
        if (shotOutcome != 2 && shotOutcome != 1)
        {
            pieceFlags[playerOnTurn][2] = 0;
            counters = strokeCounts;
            slot = playerOnTurn;
            base = cpuWaypointIndex;
            add = strokeCounts[playerOnTurn] & 0xff00;
        }
        else
        {
            counters = pieceFlags[playerOnTurn];
            slot = 2;
            base = counters[slot];
            add = 1;
        }
        counters[slot] = base + add;
    }

    private static void advanceTurn()
    {
        holeStrokeCount++;
        actionCount++;
        // Results 1 and 2 raise holeStrokeCount by three in total and force actionCount to 2.
        if (shotOutcome == 2 || shotOutcome == 1)
        {
            holeStrokeCount += 2;
            actionCount = 2;
        }
        if (skipComputerShot)
        {
            finishSkippedShot();
            return;
        }
        copyVector(lastAimPoint, aimPoint);
        if (cpuPutterFlag == 1)
            applyOffset(8);
        else
            updateRate();
        switchGameState(2);
        needsRedraw = false;
    }

    /**
     * Returns true only on a strict improvement whose landing palette is 1 or 2, which lets the
     * caller stop early. Landings on palette 3 and results 1 or 2 are never kept.
     */
private static boolean tryCpuClub(int heading, int mode, int candidate, int posY, int posX)
    {
        // heading is shifted by 16 to match the scale in which findShotPower compares lastShotDistance.
        int a1 = findShotPower(playerPos, holeWaypoints[candidate], heading << 16, posY, posX, mode);
        cpuShotsTried++;
        copyVector(cpuTrialRestPos, shotPoints[shotPointCount - 1]);
        if (shotOutcome == 2 || shotOutcome == 1)
            return false;
        int kind;
        if ((kind = paletteAt(cpuTrialRestPos)) == 3)
            return false;
        int dist = pathDistance(targetPos, cpuTrialRestPos);
        if (cpuBestPinDistance > dist)
        {
            cpuBestPinDistance = dist;
            cpuClubIndex = posX;
            cpuPutterFlag = posY;
            plannedPowerPercent = a1;
            cpuFoundShot = true;
            copyVector(aimPoint, holeWaypoints[candidate]);
            if (kind == 1 || kind == 2)
                return true;
        }
        return false;
    }

    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    // Only the low 24 bits count, so ARGB values such as -56798 draw their RGB part.
    private static void setPaintColor(Graphics g, int color) {
        g.setColor(color);
    }

    // Whole part of a 16.16 value: 0x00230000 gives 35.
    private static int highWord(int value) {
        return value >> 16;
    }

    // groundHitEffects holds 32 events of eight ints each.
    private static int hitEffectFieldIndex(int event, int field) {
        return (event << 3) + field;
    }

    // A board cell is 16 world units and a 22-pixel tile on screen, so 16 units make 22 pixels
    // (15 gives 20). Long arithmetic keeps 16.16 arguments in range.
    private static int scaleUp(int x) {
        return (int) ((long) x * 22 >> 4);
    }

    private static int scaleUpBy(int y) {
        return (int) ((long) y * 22 >> 4);
    }

    // 16.16 world position to whole screen pixels: 16 << 16 gives 22.
    private static int scaleUpHigh(int x) {
        return (int) ((long) x * 22 >> 20);
    }

    private static int scaleUpHighBy(int y) {
        return (int) ((long) y * 22 >> 20);
    }

    // Screen pixels to world units, the inverse of scaleUp: 120 gives 87, 160 gives 116.
    private static int scaleDown(int x) {
        return (int) ((long) x * 16 / 22);
    }

    // The slope grid steps 8 world units, half a tile, so a 22-pixel size becomes 11.
    private static int scaleSize(int width) {
        return width >> 1;
    }

    private static int scaleSizeBy(int height) {
        return height >> 1;
    }

    // Pixel sizes of 22-pixel back buffer tiles: tile 3 starts at 66, pixel 50 is in tile 2 at 6.
    private static int toUnitBase(int tiles) {
        return tiles * 22;
    }

    private static int toUnits(int pixels) {
        return pixels / 22;
    }

    private static int unitRemainder(int pixels) {
        return pixels % 22;
    }

    // Strip texture class of a terrain kind: 0 rough, 1 fairway, 2 green, 3 bunker, 4 water
    // (kind 5 with it), 5 heavy rough (kind 6 and up). drawStrips uses modules 0..5 for the long
    // strips and 2 * class + 6 and + 7 for the borders.
    private static int toPaletteSlot(byte kind) {
        return kind < 5 ? kind : kind == 5 ? 4 : 5;
    }

    // The same test drawMap uses for the aim cursor, without the object hit: water or a flagged
    // (out of bounds) terrain.
    private static boolean isWaterOrOutOfBounds(int[] pos) {
        int terrain = terrainAt(pos);
        return terrain == 4 || isFlagSet(terrain);
    }

    private static void offsetVector(int[] v, int dx, int dy) {
        v[0] += dx;
        v[1] += dy;
    }

    // The hole panel of drawHud shows while hasFocus is on; key 0x20000 toggles it in
    // handleInput. While hidden the panel waits 119 px left, so each showing slides in again
    // (-89, -59, -29, 1).
    private static boolean checkButtons() {
        if (!hasFocus) {
            hudOffset = -119;
        }
        return hasFocus;
    }

    // The map's slope grid, 6 by 6 points around the aim cursor (buildGrid, drawGridLines,
    // drawGridDots).
    public static int[] slopeGridX;
    public static int[] slopeGridY;
    public static int[] slopeGridColors;


    // binary search on the speed until the travelled distance is close enough to the limit
private static int findShotPower(int[] pose, int[] target, int limit, int yIn, int xIn, int tolerance)
    {
        // lo and hi bracket the speed and tighten as probes land short or long.
        int lo = 4;
        int hi = 100;
        int iter = 0;
        int step = 10;
        int dir = 0;
        int speed = plannedPowerPercent;
        int result;
        int next;
        while (true)
        {
            result = speed;
            computeFrame(yIn, xIn, speed, pose, target, cpuWindOn, false, false, false, false, false, 9829);
            cpuSimulationCount++;
            // An overshoot is accepted at once when it stops on palette 1 or 2, no farther than
            // the distance from player to target.
            if (lastShotDistance << 16 > limit)
            {
                int kind;
                if (((kind = paletteAt(shotPoints[shotPointCount - 1])) == 1 || kind == 2) && lastShotDistance <= pathDistance(playerPos, targetPos))
                {
                    next = speed;
                    break;
                }
                hi = speed;
                // step halves whenever the direction reverses. From 50 with step 10, an overshoot
                // probes 40, and a short landing there probes 45.
                if (dir == 1)
                    step >>= 1;
                dir = -1;
                next = speed - step;
            }
            else
            {
                lo = speed;
                if (dir == -1)
                    step >>= 1;
                dir = 1;
                next = speed + step;
            }
            speed = next;
            // Leaving the bracket, meeting the tolerance or reaching the fifth probe returns the
            // last speed actually tried, not the next one.
            if (next < lo || speed > hi)
            {
                next = result;
                break;
            }
            iter++;
            if (abs((lastShotDistance << 16) - limit) <= tolerance || iter >= 5)
            {
                next = result;
                break;
            }
        }
        return next;
    }

    private static void replayCpuShot()
    {
        loadCpuShot();
    }

    private static void finishSkippedShot()
    {
        skipComputerShot = true;
        computerShotSkipped = true;
        dismissPanel();
        setRefresh(false);
        resetCounters(0);
        // When active, results 0 and 3 advance to the last checkpoint and save it there; other
        // results move back to savedPos.
        if (isActive(playerOnTurn))
            if (shotOutcome == 0 || shotOutcome == 3)
            {
                copyVector(playerPos, shotPoints[shotPointCount - 1]);
                copyVector(savedPos, playerPos);
                if (shotOutcome == 3)
                {
                    playerTypeFlags[playerOnTurn] |= 0xf0000000;
                    ballStates[playerOnTurn] = (byte)(holeStrokeCount - readLevelByte(aimAngle));
                }
            }
            else
                copyVector(playerPos, savedPos);
        else
        {
            switchGameState(5);
            roundState = 2;
            flightPlaybackIndex = shotPointCount - flightPlaybackStep - 1;
            releaseEvents();
            int from = shotPoints[flightPlaybackIndex][0];
            int to = shotPoints[flightPlaybackIndex][1] - shotPoints[flightPlaybackIndex][2];
            if (isOnPuttingGreen(savedPos))
                return;
            startRound();
            setViewPos(from, to);
            return;
        }
        boolean proceed = true;
        if (!hasHoleFinished(playerOnTurn) && actionCount == 1)
        {
            long dist;
            // 52000 is less than 1 << 16. Within that distance, on the first action of an
            // unflagged index, the position snaps onto the target and costs one extra level.
            if ((dist = pathDistanceLong(playerPos, targetPos)) <= 52000L)
            {
                copyVector(playerPos, targetPos);
                holeStrokeCount++;
                playerTypeFlags[playerOnTurn] |= 0xf0000000;
                ballStates[playerOnTurn] = (byte)(holeStrokeCount - readLevelByte(aimAngle));
            }
            else if (dist >> 16 > distanceBest)
            {
                switchGameState(14);
                proceed = false;
            }
        }
        if (proceed)
        {
            roundState = 5;
            switchGameState(-1);
        }
    }

    private static void scorePlannedCpuHole(int index)
    {
        // The byte cast wraps cpuPlannedShotCount values above 127.
        holeStrokeCount = (byte) cpuPlannedShotCount;
        // Setting the top four bits marks this index as recorded.
        playerTypeFlags[index] |= 0xf0000000;
        ballStates[index] = (byte) (holeStrokeCount - readLevelByte(aimAngle));
    }

    private static void loadCpuShot()
    {
        // Reads one nine-int record in the layout planNextCpuShot writes: cpuPutterFlag, cpuClubIndex, plannedPowerPercent,
        // then position, then aim point.
        int[] stored;
        cpuPutterFlag = (stored = cpuShotTable[replayIndex++])[0];
        cpuClubIndex = stored[1];
        plannedPowerPercent = stored[2];
        playerPos[0] = stored[3];
        playerPos[1] = stored[4];
        playerPos[2] = stored[5];
        aimPoint[0] = stored[6];
        aimPoint[1] = stored[7];
        aimPoint[2] = stored[8];
        shotOutcome = computeFrame(cpuPutterFlag, cpuClubIndex, plannedPowerPercent, playerPos, aimPoint, cpuWindOn, false, false, false, true, false, 9829);
        advanceTurn();
    }

    private static void startCpuHolePlan()
    {
        playerOnTurn = 1;
        copyVector(playerPos, lookupRoute);
        cpuPlannedShotCount = 0;
        replayIndex = 0;
        cpuWindOn = true;
        if (isActive(playerOnTurn))
            chooseAutoAim();
    }

    /**
     * Runs the search states until one move is played and recorded. Returns true when no piece is
     * active or the move gave result 3.
     */
private static boolean planNextCpuShot()
    {
        if (!isActive(playerOnTurn))
        {
            resetGame();
            return true;
        }
        setPage(playerTypeFlags[playerOnTurn] - 1);
        copyVector(currentBallPos, playerPos);
        startCpuShotSearch(0);
        boolean done = false;
        while (!done)
        {
            // The last record slot is never written. When the table reaches it, the search
            // restarts from the beginning and cpuWindOn is cleared.
            if (cpuPlannedShotCount >= cpuShotTable.length - 1)
            {
                startCpuHolePlan();
                cpuWindOn = false;
                return false;
            }
            switch (cpuSearchPhase)
            {
            case 0:
                startPuttOrClubSearch();
                break;
            case 1:
                stepClubSearch();
                break;
            case 2:
                stepPuttAimSearch();
                break;
            case 3:
                playCpuShot();
                int[] checkpoint = shotPoints[shotPointCount - 1];
                // The record is taken before playerPos moves to the checkpoint, so loadCpuShot
                // replays from the same start.
                cpuShotTable[cpuPlannedShotCount++] = new int[] {
                    cpuPutterFlag,
                    cpuClubIndex,
                    plannedPowerPercent,
                    playerPos[0],
                    playerPos[1],
                    playerPos[2],
                    aimPoint[0],
                    aimPoint[1],
                    aimPoint[2]
                };
                if (shotOutcome == 0 || shotOutcome == 3)
                    copyVector(playerPos, checkpoint);
                done = true;
                break;
            }
        }
        if (shotOutcome != 3)
            return false;
        resetGame();
        chooseAutoAim();
        return true;
    }

    private static void compactTiles(short[] remap)
    {
        Hashtable table = new Hashtable();
        int added = 0;
        int base = remap.length;
        for (int cells = holeTileColumns * holeTileRows, idx = 0; idx < cells; idx++)
        {
            int tile;
            if ((tile = overlayMap[idx] & 65535) != 65535)
            {
                int sub;
                if ((sub = frameIds[idx] & 255) != 255)
                {
                    // Four cells share a byte, two bits each, with cell 0 in the top pair. For
                    // example, idx 5 reads byte 1 shifted by 4, which is bits 4–5.
                    int flagBits = (tileFlagBits[idx >> 2] >> 6 - ((idx & 3) << 1)) & 3;
                    int kBits = (frameFlags[idx >> 2] >> 6 - ((idx & 3) << 1)) & 3;
                    // rotation bits, flag bits, overlay tile and base tile packed into one key
                    Integer key = new Integer((kBits << 30) | (flagBits << 28) | ((tile & 65535) << 14) | (sub & 65535));
                    if (!table.containsKey(key))
                    {
                        // New slots are numbered after the remap.length existing entries, so the
                        // first distinct key gets slot base and repeated keys reuse their stored
                        // slot.
                        int newIndex = base + added;
                        table.put(key, new Integer(newIndex & 65535));
                        frameIds[idx] = (byte) newIndex;
                        added++;
                    }
                    else
                    {
                        Integer existing = (Integer) table.get(key);
                        frameIds[idx] = (byte) (existing.intValue() & 65535);
                    }
                    // Each distinct (rotation, overlay tile) pair gets the next maskTileCount slot.
                    // The table is shared with compactTilesWithRemap and consumed by
                    // compactColors.
                    Integer cacheKey = new Integer((kBits << 30) | (tile & 65535));
                    if (!rotatedMaskSlots.containsKey(cacheKey))
                    {
                        rotatedMaskSlots.put(cacheKey, new Integer(maskTileCount & 65535));
                        maskTileCount++;
                    }
                }
            }
        }
        fillLayerOne(remap, added + base);
        byte[] merged = new byte[base + added];
        // Earlier entries keep their indices, and each new slot then takes the byte of its source
        // tile.
        System.arraycopy(defaultTiles, 0, merged, 0, defaultTiles.length);
        Enumeration keys = table.keys();
        while (keys.hasMoreElements())
        {
            Integer key = (Integer) keys.nextElement();
            Integer slot = (Integer) table.get(key);
            int kBits = key.intValue() >> 30 & 3;
            int flagBits = key.intValue() >> 28 & 3;
            // Only 14 bits are decoded here, so the key round-trips only for overlay tiles below
            // 16384. sub always fits because it was masked to 8 bits.
            int tileBits = key.intValue() >> 14 & 16383;
            int srcTile = key.intValue() & 16383;
            int dst = slot.intValue() & 65535;
            buildTileImage(groundTileSheet, (short) srcTile, overlayTileFrames[tileBits], dst, flagBits, kBits);
            merged[dst] = defaultTiles[srcTile];
        }
        defaultTiles = merged;
        groundTileSheet.releaseData();
        System.gc();
    }

    private static void compactTilesWithRemap(short[] remap)
    {
        Hashtable table = new Hashtable();
        int added = 0;
        int base = remap.length;
        // Every entry starts at -1. A cell still at -1 afterwards had no overlay and a save byte
        // of -1.
        remapTileIds = new short[saveData.length];
        for (int idx = 0; idx < remapTileIds.length; idx++)
            remapTileIds[idx] = -1;
        for (int cells = holeTileColumns * holeTileRows, idx = 0; idx < cells; idx++)
        {
            int tile;
            if ((tile = overlayMap[idx] & 65535) == 65535)
            {
                // A cell without an overlay keeps its own tile id unless its byte is -1.
                if (saveData[idx] != -1)
                    remapTileIds[idx] = (short) (saveData[idx] & 255);
            }
            else
            {
                int sub;
                if ((sub = saveData[idx] & 255) != 255)
                {
                    int flagBits = (cellFlagBits[idx >> 2] >> 6 - ((idx & 3) << 1)) & 3;
                    int kBits = (frameFlags[idx >> 2] >> 6 - ((idx & 3) << 1)) & 3;
                    Integer key = new Integer((kBits << 30) | (flagBits << 28) | ((tile & 65535) << 14) | (sub & 65535));
                    if (!table.containsKey(key))
                    {
                        int newIndex = base + added;
                        table.put(key, new Integer(newIndex & 65535));
                        remapTileIds[idx] = (short) newIndex;
                        added++;
                    }
                    else
                    {
                        Integer existing = (Integer) table.get(key);
                        remapTileIds[idx] = (short) (existing.intValue() & 65535);
                    }
                    Integer cacheKey = new Integer(kBits << 30 | tile & 65535);
                    if (!rotatedMaskSlots.containsKey(cacheKey))
                    {
                        rotatedMaskSlots.put(cacheKey, new Integer(maskTileCount & 65535));
                        maskTileCount++;
                    }
                }
            }
        }
        // saveData is dropped once every cell is mapped; nothing below reads it.
        saveData = null;
        fillLayerTwo(remap, added + base);
        int remapLength = remap.length;
        mergedTileShapeIds = new short[added];
        Enumeration keys = table.keys();
        while (keys.hasMoreElements())
        {
            Integer key = (Integer) keys.nextElement();
            Integer slot = (Integer) table.get(key);
            int kBits = key.intValue() >> 30 & 3;
            int flagBits = key.intValue() >> 28 & 3;
            int tileBits = key.intValue() >> 14 & 16383;
            int srcTile = key.intValue() & 16383;
            int dst = slot.intValue() & 65535;
            buildTileImage(overlayTileSheet, (short) srcTile, overlayTileFrames[tileBits], dst, flagBits, kBits);
            // New slots start at remap.length, so subtracting it gives a 0-based index into
            // mergedTileShapeIds.
            mergedTileShapeIds[dst - remapLength] = backgroundTiles[srcTile];
        }

        overlayTileSheet.releaseData();
        System.gc();
    }

    /**
     * Must run after the passes that fill rotatedMaskSlots. It rewrites overlayMap to the cached slots,
     * builds the grown tables, then drops rotatedMaskSlots and sets maskTileCount to -1.
     */
private static void compactColors()
    {
        int cells = holeTileColumns * holeTileRows;
        for (int idx = 0; idx < cells; idx++)
        {
            int tile;
            if ((tile = overlayMap[idx] & 65535) != 65535)
            {
                int kBits = (frameFlags[idx >> 2] >> 6 - ((idx & 3) << 1)) & 3;
                Integer key = new Integer((kBits << 30) | (tile & 65535));
                if (rotatedMaskSlots.containsKey(key))
                {
                    Integer existing = (Integer) rotatedMaskSlots.get(key);
                    overlayMap[idx] = (short) (existing.intValue() & 65535);
                }
            }
        }

        byte[] merged = new byte[maskTileCount];
        System.arraycopy(overlayNormalIds, 0, merged, 0, overlayNormalIds.length);
        // Sixteen shorts per entry, one per row of a 16-by-16 bit mask.
        short[] blocks = new short[16 * maskTileCount];
        System.arraycopy(blockMask, 0, blocks, 0, blockMask.length);
        Enumeration keys = rotatedMaskSlots.keys();
        while (keys.hasMoreElements())
        {
            Integer key = (Integer) keys.nextElement();
            Integer slot = (Integer) rotatedMaskSlots.get(key);
            int tileBits = key.intValue() >> 0 & 65535;
            int kBits = key.intValue() >> 30 & 3;
            int dst = slot.intValue() & 65535;
            // Reads the old overlayNormalIds and blockMask by the original tile id, which works only because
            // both are replaced after the loop.
            merged[dst] = mirrorCoord(overlayNormalIds[tileBits], kBits);
            rotateTile(blocks, dst << 4, blockMask, tileBits << 4, kBits);
        }

        overlayNormalIds = merged;
        blockMask = blocks;
        tileShadeSheet = null;
        overlayTileFrames = null;
        rotatedMaskSlots = null;
        maskTileCount = -1;
        System.gc();
    }

    /**
     * Mode 0 and any other value copy the tile. Mode 1 mirrors each row, mode 2 reverses the row
     * order, and mode 3 does both, turning the tile half a turn.
     */
private static void rotateTile(short[] dest, int destOffset, short[] src, int srcOffset, int mode)
    {
        switch (mode)
        {
        default:
            for (int i = 0; i < 16; i++)
                dest[destOffset + i] = src[srcOffset + i];
            break;

        case 1:
            // reverse the 16 bits of each row
            for (int i = 0; i < 16; i++)
            {
                short result = 0;
                short bits = src[srcOffset + i];
                int count = 16;
                while (true)
                {
                    int remaining = count;
                    count = remaining - 1;
                    if (remaining <= 0)
                        break;
                    short shifted;
                    result = (short) ((shifted = (short) (result << 1)) | bits & 1);
                    bits >>= 1;
                }
                dest[destOffset + i] = result;
            }
            break;

        case 2:
            for (int i = 0; i < 16; i++)
                dest[destOffset + i] = src[srcOffset + 16 - i - 1];
            break;

        case 3:
            for (int i = 0; i < 16; i++)
            {
                short result = 0;
                short bits = src[srcOffset + 16 - i - 1];
                int count = 16;
                while (true)
                {
                    int remaining = count;
                    count = remaining - 1;
                    if (remaining <= 0)
                        break;
                    short shifted;
                    result = (short) ((shifted = (short) (result << 1)) | bits & 1);
                    bits >>= 1;
                }
                dest[destOffset + i] = result;
            }
            break;
        }
    }

    /**
     * Works in place on a 22-by-22 grid of 484 cells; rotation values outside 1–3 leave it
     * untouched.
     */
private static void flipTilePixels(int[] cells, int rotation)
    {
        switch (rotation)
        {
        case 1:
            for (int row = 0; row < 22; row++)
            {
                int start;
                // Row r spans r*22 to r*22+21, and swapping 11 pairs mirrors it left to right.
                int end = (start = row * 22) + 22 - 1;
                int count = 11;
                while (count > 0)
                {
                    int tmp = cells[start];
                    cells[start] = cells[end];
                    cells[end] = tmp;
                    count--;
                    start++;
                    end--;
                }
            }
            break;

        case 2:
            for (int row = 0; row < 22; row++)
            {
                int start = row;
                // Here row is really the column. 462 is 21*22, so column c pairs cell c with cell
                // 462+c and both ends move inward one row per swap.
                int end = 462 + row;
                int count = 11;
                while (count > 0)
                {
                    int tmp = cells[start];
                    cells[start] = cells[end];
                    cells[end] = tmp;
                    count--;
                    start += 22;
                    end -= 22;
                }
            }
            break;

        case 3:
            for (int row = 0; row < 11; row++)
            {
                // Cell i swaps with cell 483-i, so the first 11 rows (242 cells) cover every pair
                // once. Row 0 starts with 0 and 483.
                int start = row * 22;
                int end = (21 - row) * 22 + 22 - 1;
                int count = 22;
                if (row == 11)
                    count = 11;
                while (count > 0)
                {
                    int tmp = cells[start];
                    cells[start] = cells[end];
                    cells[end] = tmp;
                    count--;
                    start++;
                    end--;
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Builds one 22-by-22 image for slot from a sheet frame and a mask frame, each turned by its
     * own two bits.
     */
private static void buildTileImage(SpriteFont sheet, short srcIndex, short maskIndex, int slot, int rot, int maskRot)
    {
        boolean hasTransparent = false;
        int[] pixels = new int[484];
        int[] src;
        // The decoded frame is copied into a fresh array so that rotation and shading work on the
        // copy.
        System.arraycopy(src = sheet.decodeFrame(srcIndex), 0, pixels, 0, 484);
        int[] px = pixels;
        int[] maskPx = tileShadeSheet.decodeFrame(maskIndex);
        flipTilePixels(px, rot & 3);
        flipTilePixels(maskPx, maskRot & 3);
        for (int i = 0; i < 484; i++)
        {
            int maskValue = maskPx[i];
            // Pixels with zero alpha are left as they are and switch on alpha processing for the
            // image. Every other pixel is shaded by the low byte of the mask.
            if ((px[i + 0] & -16777216) == 0)
                hasTransparent = true;
            else
                px[i + 0] = blendColor(px[i + 0], maskValue & 255);
        }

        sheet.frameImages[0][slot] = Image.createRGBImage(px, 22, 22, hasTransparent);
    }

    // amount 128 keeps the colour, below darkens, above lightens
private static int blendColor(int color, int amount)
    {
        if (amount == 128)
            return color;
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = (color & 255);
        int outR;
        int outG;
        int outA;
        int outB;
        int outW;
        // On the dark side red and green scale by amount/128, so amount 64 turns red 200 into 100.
        // Blue ends up scaled the same way.
        if (amount < 128)
        {
            outR = (0 * (128 - amount) + r * amount) >> 7;
            outG = (0 * (128 - amount) + g * amount) >> 7;
            outA = 0 * (128 - amount);
            outB = b;
            outW = amount;
        }
        else
        {
            // On the light side amount 192 makes the offset 64, and red 0 rises to (255*64)>>7 =
            // 127. Blue moves toward 136 instead, so blue 0 becomes 68.
            amount -= 128;
            outR = (255 * amount + r * (128 - amount)) >> 7;
            outG = (255 * amount + g * (128 - amount)) >> 7;
            outA = 136 * amount;
            outB = b;
            outW = 128 - amount;
        }
        // Alpha is carried over unchanged.
        return color & -16777216 | ((outR & 255) << 16) | ((outG & 255) << 8) | ((outA + outB * outW) >> 7 & 255);
    }

    /**
     * Appends (last checkpoint index, value) unless value equals the last stored value; the first
     * call always appends.
     */
private static boolean logObstacleHit(int value)
    {
        if ((obstacleHitCount != 0 && obstacleHits[(obstacleHitCount - 1 << 1) + 1] != value) || obstacleHitCount == 0)
        {
            obstacleHits[obstacleHitCount << 1] = shotPointCount - 1;
            obstacleHits[(obstacleHitCount << 1) + 1] = value;
            obstacleHitCount++;
            return true;
        }
        return false;
    }

    /**
     * Walks 32 events of eight ints each.
     */
private static void releaseEvents()
    {
        for (int i = 0; i < 32; i++)
        {
            groundHitEffects[hitEffectFieldIndex(i, 1)] = 0;
            groundHitEffects[hitEffectFieldIndex(i, 2)] = 0;
            Sprite sprite;
            if ((sprite = actorPool[groundHitEffects[(i << 3) + 3]]) != null && sprite.sequence == sprites[22])
                releaseSlot(groundHitEffects[hitEffectFieldIndex(i, 3)]);
        }
    }
    public static boolean backdropDrawn = false;
    public static int[] savedPos = new int[3];
    public static int[] lookupRoute;
    public static byte[] tileFlagBits;
    public static short[] remapTileIds = null;
    public static byte[] frameFlags = null;
    public static int[] cpuTrialRestPos = new int[3];
    public static short[] mergedTileShapeIds;
    public static int lastShotDistance;
    public static int moveValue;
    public static int bestCount;
    public static int bestHeight;
    public static int[] lastAimPoint;
    public static int searchState;
    public static int[] strokeCounts;
    public static int[][] cpuShotTable;
    public static int cpuPlannedShotCount;
    public static boolean cpuWindOn;
  public static int scrollDir;
  public static short[] stringIndex;
  public static int previousOption = -2;
  public static int stageScore;
  public static int stageTime;
  /**
   * 10 records of 18 bytes each, matching the grid block in saveState.
   */
  public static byte[][] recordGrid = new byte[10][18];
  public static int[] recordScores = new int[10];
  public static byte[] recordFlags = new byte[10];
  public static byte[] loadBuffer;
  public static byte[] tempBuffer;
  public static int[] columnWidths = {22, 20, 22, 22};
  public static int[] recordTimes = new int[10];
  public static int[] recordValues = new int[10];
  public static int[] scratchIndices;
  public static int[] scratchValues;
  public static short[] eventShorts;
  public static int[] modeParams;
  public static int[] patternBuffer;
  public static int modeValue;
  public static boolean flagChanged;
  public static int overlayMode;
  public static int viewLeft;
  public static int viewTop;
  public static int viewRight;
  public static int viewBottom;
  public static int scrollStartX;
  public static int scrollStartY;
  public static int scrollStep;
  public static int scrollTimer;
  public static int[] savedCameraPos;
  public static int saveCounter;
  public static boolean menuLocked;
  public static boolean menuAnimating;
  public static boolean inMenu;
  public static boolean freeScroll;
  public static int statsTotal;
  public static boolean menuRedraw;
  public static int prevMode;
  public static int hoverItem;
  public static int dialogSlide;
  public static int dialogCenterY;
  public static boolean autoClose;
  public static short[] labelLayout;
  public static int textLeft;
  public static int prevDialogState;
  public static int dialogValue;
  public static SpriteFont framedBoxSheet;
  public static SpriteFont borderSprite;
  public static int message;
  public static int rightSoftkeyLabel;
  public static int[] savedEventRecord;
  public static boolean progressDirty;
  public static int menuPanelPrevHeight;
  public static int menuPanelPrevWidth;
  public static boolean tickLoading;
  public static byte[] recordHoles;
  public static int creditBalance;

  // Each event occupies four slots in groundHitEffects: value, active flag, state, handle.
private static void addEvent(int value, int arg) {
    // Only 32 events fit. When every active flag is set, the new event is dropped without notice.
    for (int i = 0; i < 32; i++) {
      if (groundHitEffects[hitEffectFieldIndex(i, 1)] == 0) {
        groundHitEffects[hitEffectFieldIndex(i, 0)] = value;
        groundHitEffects[hitEffectFieldIndex(i, 1)] = 1;
        groundHitEffects[hitEffectFieldIndex(i, 2)] = 0;
        groundHitEffects[hitEffectFieldIndex(i, 3)] = createSlot(22, arg, 0, 0);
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

    minimapHintIcon.update(clock);
  }

  private static void enterGame(boolean z) {
    // Re-entering while already in state 48 must not overwrite prevMode with 48, or endTransition
    // would return to 48.
    if (gameState != 48) {
      prevMode = gameState;
      hoverItem = cursorRow;
    }
    setRefresh(false);

    switchGameState(48);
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
    switchGameState(prevMode);
    // hoverItem 0 or 2 restores the previous mode. Any other value starts a new round.
    if ((hoverItem == 0) || (hoverItem == 2)) {
      setScreen(hoverItem);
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
      fillTranslucentRect(g, 0, 0, 240, 320, 0, 100);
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
      int savedDialogValue = dialogValue;
      String label = getString(104 + toPaletteIndex(dialogValue));
      int offsetY = dialogCenterY + 4;

      activeScreen.setPaletteIndex(1);
      // The label is drawn twice: a shadow 4 pixels left, then the colored copy 4 pixels higher.
      drawWrappedText(g, activeScreen, label, 120 - 4, offsetY, 3, 1, 1, 30);

      // Colors by dialogValue: 0 and 6 give 5, 1 gives 3, 2 gives 4, 3 gives 2, anything else 0.
      int labelPalette = dialogValue == 0 ? 5
          : dialogValue == 3 ? 2
              : dialogValue == 6 ? 5
                  : dialogValue == 1 ? 3 : dialogValue == 2 ? 4 : 0;
      drawWrappedText(g, activeScreen, label, 120, offsetY - 4, 3, labelPalette,
          labelPalette, 30);
      dialogValue = savedDialogValue;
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
        fontSprite.drawStringAt(g, formatNumber(dialogValue), 120,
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

    framedBoxSheet.drawFrame(g, 0x1, x, y, 0, 0, 0);
    framedBoxSheet.drawFrame(g, 0x2, x + width, y, 0, 0, 0);
    framedBoxSheet.drawFrame(g, 0x4, x, y + height, 0, 0, 0);
    framedBoxSheet.drawFrame(g, 0x3, x + width, y + height, 0, 0, 0);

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
      framedBoxSheet.drawFrame(g, 0x5, x, y + height, 0, 0, 0);
    } else if ((style == 1)) {
      framedBoxSheet.drawFrame(g, 0x6, x + width, y + height, 0, 0, 0);
    } else if ((style == 2)) {
      framedBoxSheet.drawFrame(g, 0x0, x + width - 20, y, 0x3, 0, 0);
    } else if ((style == 3)) {
      framedBoxSheet.drawFrame(g, 0x0, x + width - 20, y + height, 0x1, 0, 0);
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
    stopSoundEffect();
    clearEffectQueue();
    pausePanel();
    resetAnimations();

    changeScreen(6, false);
  }

  private static void drawArrows(Graphics g) {
    int offset = 0;
    // Halving an odd height drops a pixel. Height 7 puts the top arrow 3 above and the bottom
    // arrow 4 below.
    int bottomMargin = (menuPanelHeight & 1) != 0 ? 1 : 0;

    // The arrows bob 2 pixels apart for two of every four frames.
    if ((frameCountSnapshot & 3) < 2) {
      offset += 2;
    }

    sprites[19].drawFrame(g, 38, 120, menuPanelCenterY - menuPanelHeight / 2 - offset, 0,
        0, 0);
    sprites[19].drawFrame(g, 37, 120, menuPanelCenterY + menuPanelHeight / 2 + offset
        + bottomMargin, 0, 0, 0);
  }

  private static void handleCommand(int cmd) {
    int mode;
    switch (cmd) {
      case 58:
        resumePanel();
        if (roundPaused) {
          // inMenu is true only while popState runs.
          inMenu = true;
          popState();
          inMenu = false;
          roundPaused = false;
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
    openConfirmScreen(mode);
  }

  private static void setMessages(int a, int b) {
    message = a;
    actionTarget = a;
    rightSoftkeyLabel = b;
  }

  private static void drawMessages(Graphics g) {
    // Softkeys are repainted only when bit 4 is set, and the bit is cleared afterwards. A negative
    // message id leaves that side empty.
    if ((dirtyMask & 4) == 0) {
      return;
    }

    backgroundSprite.enableAlphaOverride();
    backgroundSprite.setAlpha(153);

    if (message >= 0) {
      backgroundSprite.drawFrame(g, 0, 40, 311, 0, 0, 0);
      fontSprite.setPaletteIndex(0);
      fontSprite.drawStringAt(g, getString(message), 40, 311, 3);
    }

    if (rightSoftkeyLabel >= 0) {
      backgroundSprite.drawFrame(g, 0, 200, 311, 0, 0, 0);
      fontSprite.setPaletteIndex(0);
      fontSprite.drawStringAt(g, getString(rightSoftkeyLabel), 200, 311, 3);
    }

    backgroundSprite.disableAlphaOverride();
    dirtyMask &= ~4;
  }

  /**
   * savedEventRecord layout: 0..2 stage, score and tile; 3..20 recordHoles; 21..200 the 10x18 grid row by
   * row; 201..210 scores; 211..220 flags; 221..230 times; 231..240 values. savedEventRecord needs at
   * least 241 entries.
   */
private static void saveState() {
    savedEventRecord[0] = currentEvent;
    savedEventRecord[1] = stageScore;
    savedEventRecord[2] = roundHoleCount;
    for (int i = 0; i < 18; i++) {
      savedEventRecord[3 + i] = recordHoles[i];
    }
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 18; j++) {
        savedEventRecord[21 + i * 18 + j] = recordGrid[i][j];
      }
    }
    for (int i = 0; i < 10; i++) {
      savedEventRecord[201 + i] = recordScores[i];
    }
    for (int i = 0; i < 10; i++) {
      savedEventRecord[211 + i] = recordFlags[i];
    }
    for (int i = 0; i < 10; i++) {
      savedEventRecord[221 + i] = recordTimes[i];
    }
    for (int i = 0; i < 10; i++) {
      // Only the low 28 bits of each record value are kept. The top four bits are lost on undo.
      savedEventRecord[231 + i] = recordValues[i] & 0xfffffff;
    }
    cleared = true;
  }

  private static void resetDistances() {
    // The cost starts at 9999999, and -1 or Integer.MAX_VALUE marks entries not reached yet.
    creditBalance = 9999999;
    courseStates = -1;
    for (int i = 0; i < holeStates.length; i++) {
      holeStates[i] = -1;
    }
    for (int i = 0; i < eventStates.length; i++) {
      eventStates[i] = -1;
    }
    for (int i = 0; i < coursePointTotals.length; i++) {
      coursePointTotals[i] = Integer.MAX_VALUE;
    }
  }

  private static void initLevel(boolean isNewGame) {
    careerNotStarted = true;
    careerGolfer = 0;
    careerGolferStats = 0;
    creditBalance = 20000;
    careerGolferName = "";
    careerCompletionState = 2;

    for (int i = 0; i < itemCount; i++) {
      setCourseState(i, 0);
    }
    // Flag 1 is set on item 0 only.
    setCourseState(0, 1);
    for (int i = 0; i < itemCount; i++) {
      for (int j = 0; j < 18; j++) {
        setHoleState(i, j, 2);
      }
    }

    for (int i = 0; i < eventStates.length; i++) {
      eventStates[i] = 0;
    }
    setEventState(0, 0, 1);
    for (int i = 0; i < coursePointTotals.length; i++) {
      coursePointTotals[i] = -1;
    }
    // Only entry 0 starts at 0. Every other entry is -1.
    coursePointTotals[0] = 0;
    for (int i = 0; i < eventRankBonus.length; i++) {
      // Each eventRankBonus row is sized from levelTable, so levelTable needs at least as many rows as
      // eventRankBonus.
      eventRankBonus[i] = new byte[levelTable[i].length];
      for (int j = 0; j < eventRankBonus[i].length; j++) {
        eventRankBonus[i][j] = 0;
      }
    }
    cleared = false;

    for (int i = 0; i < savedEventRecord.length; i++) {
      savedEventRecord[i] = 0;
    }

    resetTables();
    resetStats();
    // Only a new game syncs here. startLevel syncs once itself after setting the level fields.
    if (isNewGame) {
      syncRecordStore(true);
    }
  }

  private static void startLevel(int level) {
    initLevel(false);

    cleared = false;
    careerGolfer = (byte) level;
    // Only the low 16 bits are kept. Costs above 32767 become negative in the short.
    careerGolferStats = (short) (presetStatsOf(level, 0) & 0xffff);
    careerGolferName = getString(19 + careerGolfer);
    careerNotStarted = false;
    syncRecordStore(true);
    progressDirty = false;
  }

  private static void drawBorderedBox(Graphics g, int x, int y, int width,
      int height) {
    // The clip is set to the box first, so the backdrop and tiles draw only inside it. The full
    // 240x320 clip is restored at the end.
    g.setClip(x, y, width, height);

    // The backdrop is skipped for screens 3 and 4 and while a menu is open over a round.
    if (selectedIndex != 4 && !roundPaused && selectedIndex != 3) {
      g.drawImage(backdropImage, 0, 0, 0);
    }

    int framePadding;
    framePadding = borderSprite.getFrameBoundsWidth(0);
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
    menuPanelHeight = -1;
    menuPanelWidth = 0;
    menuPanelPrevHeight = -1;
    menuPanelPrevWidth = 0;

    startSlotMotion(3, -1, 4, 0);
    startSlotMotion(2, 0, 4, 0);
  }

  private static void startMarker(int startY, int targetA, int targetB) {
    menuPanelHeight = 0;
    menuPanelWidth = 0;
    menuPanelPrevHeight = 0;
    menuPanelPrevWidth = 0;
    menuPanelCenterY = startY;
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
    public static final int[] groupBase = {0, 1};
    /**
     * This is one more than pairCount, so lastRow equals pairCount. On screen 52 that is the row
     * just after the pair rows, and it opens screen 56 rather than a level list.
     */
    public static final int pairSlotCount = ((GameCanvas) null).pairCount + 1;
    public static final int scaledBase = abs(-27) / 3;
    /**
     * Integer division: a itemCount of 3 gives 75 / 5 = 15.
     */
    public static final int pairSpacing = 75 / (((GameCanvas) null).itemCount + 2);
    public static int defaultInterval = 1500;
    public static SpriteFont hudSprite;
    public static int queuedIndex = -1;
    public static int effectState;
    public static int stepCount = 0;
    public static int secondaryIndex = 0;
    public static int[] slotMotion;
    /**
     * Ten rows of 18, matching the 18 positions per group.
     */
    public static byte[][] progressGrid = new byte[10][18];
    public static int[] progressScores = new int[10];
    public static byte[] progressFlags = new byte[10];
    public static int rangeStart;
    public static int rangeEnd;
    public static int rangeStep;
    public static byte[] pairFlags = new byte[2];
    public static int[][] pairValues = new int[2][];
    public static short[] shapeMasks = {4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484, 13345,
            8514};
    public static int[] commandList;
    public static int[] categoryList;
    public static SpriteFont tileSprite;
    public static SpriteFont digitSprite;
    public static short[] lineStarts;
    public static short[] lineWidths;
    public static int[] modeList;
    public static boolean layoutDirty;
    public static int[][] numberTable;
    public static boolean flagActive;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int targetX;
    public static int targetY;
    public static int offsetX;
    public static int offsetY;
    public static int limitX;
    public static int limitY;
    public static int stackSize;
    public static int choiceValue;
    public static int upgradeLevel;
    public static int fireCount;
    public static int selectValue;
    public static int focusState;
    public static int actionTarget;
    public static int[] slotEntries;
    public static int firstVisible;
    public static int lastSoundedSelection;
    public static int[] progressSlots;

    private static void moveSelection() {
        if ((keysPressed & 32768) != 0) {
            // Back from the position step returns to group selection; back from group selection
            // leaves the screen.
            if (selectedItem == 1) {
                selectedItem = 0;
                return;
            } else {
                popState();
                return;
            }
        }

        // 方向键处理
        int dir = 0;
        if ((keysPressed & 8256) != 0) {
            dir = 1;
        } else if ((keysPressed & 4112) != 0) {
            dir = -1;
        }

        if (dir != 0) {
            if (selectedItem == 1) {
                // 循环模式：跳过锁定项
                do {
                    // Adding 18 before the modulo keeps the result in 0..17 when dir is -1,
                    // because Java's % keeps the dividend's sign. The loop relies on at least one
                    // unlocked position in the group; otherwise it never ends.
                    aimAngle = (aimAngle + dir + 18) % 18;
                } while (isHoleLocked(courseIndex, aimAngle));
            } else {
                // Stepping back from 0 gives -1, not the last group, because % keeps the sign; the
                // next line wraps it to MAX_SPEED_CAP - 1.
                courseIndex = (courseIndex + dir) % MAX_SPEED_CAP;
                if (dir < 0 && courseIndex < 0) courseIndex = MAX_SPEED_CAP - 1;
                if (dir > 0 && courseIndex >= MAX_SPEED_CAP) courseIndex = 0;
            }
        }

        // 选择处理
        if ((keysPressed & 81952) != 0) {
            if (selectedItem == 1) {
                startCustomRound(courseIndex, aimAngle + 1, 1, 0);
            } else {
                selectedItem = 1;
            }
        }
    }

    private static void handleActions() {
        // 返回键
        if ((keysPressed & 32768) != 0) {
            switch (menuId) {
                case 57:
                case 7:
                    // inMenu is true only for the duration of popState and is reset straight
                    // afterwards.
                    inMenu = true;
                    popState();
                    inMenu = false;
                    return;
                case 18:
                    if (roundPaused) {
                        // Leaving screen 18 while roundPaused is set also clears initialized.
                        initialized = false;
                    }
                    inMenu = true;
                    popState();
                    inMenu = false;
                    return;
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                    popState();
                    return;
                case 51:
                    // Saving and the status text change happen only after a message was typed; the
                    // flag is then cleared so it happens once.
                    if (isMessageTyped) {
                        syncRecordStore(false);
                        careerGolferName = getString(19 + careerGolfer);
                        isMessageTyped = false;
                    }
                    popState();
                    return;
                case 6:
                    handleCommand(58);
                    return;
                default:
                    return;
            }
        }

        // 上下导航
        if ((keysPressed & 1028) != 0) {
            // On screen 53 the list stops at the first and last rows instead of wrapping.
            if (53 == menuId && selectedItem <= 0) {
                selectedItem = 0;
            } else {
                // Bit 4 + row marks that row for redraw. The old row is marked before moving and
                // the new row after, plus 0x1000. Eighteen rows use bits 4..21, which stay inside
                // the 0xFFFFFF mask set by showMenu.
                dirtyMask |= 1 << 4 + selectedItem;
                // The do-while skips hidden slots. At least one visible slot must exist, or this
                // loop never ends.
                do {
                    selectPrevItem();
                } while (isSlotHidden(selectedItem));
                dirtyMask |= 1 << 4 + selectedItem | 0x1000;
                flashTicks = 0;
            }
        } else if ((keysPressed & 2304) != 0) {
            if (53 == menuId && selectedItem >= menuRowCount - 1) {
                selectedItem = menuRowCount - 1;
            } else {
                dirtyMask |= 1 << 4 + selectedItem;
                do {
                    selectNextItem();
                } while (isSlotHidden(selectedItem));
                dirtyMask |= 1 << 4 + selectedItem | 0x1000;
                flashTicks = 0;
            }
        }

        // 左右导航（特定界面）
        if ((51 == menuId || 54 == menuId || 52 == menuId)) {
            if ((keysPressed & 4112) != 0) {
                dirtyMask |= 1 << 4 + selectedItem;
                do {
                    selectPrevItem();
                } while (isSlotHidden(selectedItem));
                dirtyMask |= 1 << 4 + selectedItem | 0x1000;
                flashTicks = 0;
            } else if ((keysPressed & 8256) != 0) {
                dirtyMask |= 1 << 4 + selectedItem;
                do {
                    selectNextItem();
                } while (isSlotHidden(selectedItem));
                dirtyMask |= 1 << 4 + selectedItem | 0x1000;
                flashTicks = 0;
            }
        }

        // 界面18左右调节数值
        if (menuId == 18) {
            if ((keysPressed & 8256) != 0) {
                shiftSlotValue(1);
            } else if ((keysPressed & 4112) != 0) {
                shiftSlotValue(-1);
            }
        }

        // 确认键
        if ((keysPressed & 81952) != 0) {
            boolean soundPlayed = false;
            // Active slots ignore confirm. They are drawn with palette 2 and a frame instead.
            if (!isMenuItemLocked(selectedItem)) {
                switch (menuId) {
                    case 57:
                        if (selectedItem == 0) {
                            if (cleared) {
                                inMenu = true;
                                popState();
                                inMenu = false;
                                openConfirmScreen(4);
                            } else {
                                changeScreen(52, true);
                            }
                        } else {
                            if (!careerNotStarted) {
                                isMessageTyped = true;
                            }
                            initLevel(false);
                            changeScreen(51, true);
                        }
                        break;
                    case 51:
                        startLevel(selectedItem + 1);
                        changeScreen(52, true);
                        dirtyMask = -1;
                        break;
                    case 52:
                        if (isMenuItemLocked(selectedItem)) {
                            break;
                        }
                        if (selectedItem < pairCount) {
                            courseIndex = selectedItem;
                            changeScreen(53, false);
                            dirtyMask = -1;
                        } else if (selectedItem == lastRow) {
                            changeScreen(56, false);
                        }
                        break;
                    case 53:
                        startEvent(courseIndex, selectedItem, false);
                        if (isCourseNew(courseIndex)) {
                            setCourseState(courseIndex, 2);
                        }
                        if (isEventNew(courseIndex, selectedItem)) {
                            setEventState(courseIndex, selectedItem, 2);
                        }
                        syncRecordStore(true);
                        break;
                    case 54:
                        roundGolferNumber = selectedItem + 1;
                        changeScreen(55, false);
                        dirtyMask = -1;
                        break;
                    case 56:
                        tryUpgrade();
                        break;
                    case 6:
                        handleCommand(getSlotValue(selectedItem));
                        break;
                    case 16:
                        handleSelect();
                        break;
                    case 8:
                        answerSoundQuestion();
                        break;
                    case 7:
                        if (selectedItem == 0 && focusState == 2) {
                            queueSoundEffect(12);
                            playQueuedEffect();
                            soundPlayed = true;
                        }
                        onFireKey();
                        break;
                    case 18:
                        handleItemChoice();
                }
            }
            // The confirm sound plays once per press. soundPlayed stops screen 7 from queueing it
            // a second time, and screen 8 or an actionTarget of -1 suppresses it.
            if (menuId != 8 && actionTarget != -1 && !soundPlayed) {
                queueSoundEffect(12);
                playQueuedEffect();
            }
        }

        // 列表展开动画及按键重绘
        if (menuId == 16 && mainMenuSlideIn < 80 * menuRowCount) {
            mainMenuSlideIn += 80;
            dirtyMask = -1;
        }
        if (isKeyPressed(15700)) {
            dirtyMask = -1;
        }
    }

    private static void notifySelectionChanged() {
        if ((menuId == 16 || menuId == 6 || menuId == 53 || menuId == 18
                || menuId == 57 || menuId == 7 || menuId == 56)
                && selectedItem != lastSoundedSelection) {
            lastSoundedSelection = selectedItem;
            queueSoundEffect(17);
        }
    }

    private static boolean isSlotScreen() {
        return menuId == 16 || menuId == 6 || menuId == 53 || menuId == 18;
    }

    private static void updateScrollWindow() {
        if (!isSlotScreen()) return;

        // Screens 16, 6 and 53 show 4, 5 and 5 rows. Example with a window of 5: moving down to
        // item 7 sets firstVisible to 3, so rows 3..7 are shown.
        int window = Integer.MAX_VALUE;
        if (menuId == 16) {
            window = 4;
        } else if (menuId == 6 || menuId == 53) {
            window = 5;
        }

        if (selectedItem != lastSelected) {
            // A negative lastSelected forces the window to be recomputed on the first selection.
            if (lastSelected < 0
                    || selectedItem >= firstVisible + window
                    || selectedItem < firstVisible) {
                if (selectedItem > lastSelected) {
                    firstVisible = selectedItem - window + 1;
                    if (firstVisible < 0) firstVisible = 0;
                } else {
                    firstVisible = selectedItem;
                    // Moving up keeps the selected row at the top but never starts later than the
                    // last full window. With 8 items and a window of 5, that start is at most 3.
                    if (firstVisible > menuRowCount - window) {
                        firstVisible = menuRowCount - window;
                    }
                }
            }
            lastSelected = selectedItem;
        }
    }

    private static void selectNextItem() {
        selectedItem++;
        if (selectedItem >= menuRowCount) {
            selectedItem = 0;
        }
        setSelectedItem(selectedItem);
    }

    private static void selectPrevItem() {
        selectedItem--;
        if (selectedItem < 0) {
            selectedItem = menuRowCount - 1;
        }
        setSelectedItem(selectedItem);
    }

    private static void setSelectedItem(int index) {
        selectedItem = index;
    }

    private static void showMenu(boolean show, int markerIndex, int fixedHeight) {
        confirmPending = show;
        dirtyMask |= 0xFFFFFF;
        setSelectedItem(0);

        // Each row is 20 pixels plus 12 for padding, so 3 rows give 72. The title and footer
        // blocks are added on top, and a fixedHeight other than -1 replaces the whole sum.
        int height = menuRowCount * 20 + 12;
        if (show) {
            menuSprite.layoutText(titleText, 224);
            // layoutLines is shared and static, so it must be read straight after this layoutText
            // call, before another layout overwrites it.
            titleBlock = SpriteFont.layoutBuffer[0] * (menuSprite.getDefaultHeight() + menuSprite.lineGap) + 7;
            height += titleBlock;
        }
        if (footerText != null) {
            fontSprite.layoutText(footerText, 224);
            height += SpriteFont.layoutBuffer[0] * (fontSprite.getDefaultHeight() + fontSprite.lineGap) + 5;
        }
        if (fixedHeight != -1) {
            height = fixedHeight;
        }

        startMarker(markerIndex, height, 230);
        flashTicks = 0;
    }

    private static void drawItem(Graphics g, int y, int index, boolean selected, int valueId,
                                 boolean centered, boolean numbered) {
        String value = null;
        int baseY = y + 0;

        if (selected) {
            // Coordinates assume a 240x320 screen, with 120 as the horizontal centre; the clip is
            // restored to the full screen after drawing.
            backgroundSprite.drawFrame(g, 1, 120, baseY - 7, 0, 0, 0);
        }

        value = getString(getSlotValue(index));

        if (isMenuItemLocked(index)) {
            menuSprite.setPaletteIndex(selected ? 1 : 2);
        } else {
            menuSprite.setPaletteIndex(selected ? 1 : 0);
        }

        if (numbered) {
            value = new StringBuffer().append(index + 1).append(". ").append(value).toString();
        }

        if (centered) {
            menuSprite.drawText(g, value, 120, baseY, 17);
        } else {
            menuSprite.drawText(g, value, 15, baseY, 20);
            if (itemLabels[index] != null) {
                menuSprite.drawText(g, getString(79), 225, baseY, 24);
            }
        }

        // Markers blink: they show for 5 ticks of every 10.
        if (frameCounter % 10 < 5) {
            if (isSlotMarked(index)) {
                countLabel.setPaletteIndex(6);
                countLabel.drawText(g, getString(103), 229, baseY + 5, 10);
            } else if (isMenuItemLocked(index)) {
                selectSprite.drawFrame(g, 10, 216, baseY - 2, 0, 0, 0);
            } else if (menuId == 53) {
                if (isEventPerfect(courseIndex, index)) {
                    eventBadges.drawFrame(g, 1, 207, baseY - 3, 0, 0, 0);
                } else if (isEventCleared(courseIndex, index)) {
                    eventBadges.drawFrame(g, 0, 207, baseY - 3, 0, 0, 0);
                }
            }
        }

        if (valueId != -1) {
            menuSprite.setPaletteIndex(selected ? 1 : 0);
            value = getString(valueId);
            int[][] bounds = slotBounds;
            // Arrows around the value appear only on the selected row, and only when its bounds
            // allow more than one value.
            if (selected && bounds[index][1] != bounds[index][0]) {
                value = new StringBuffer().append("< ").append(value).append(" >").toString();
            }
            menuSprite.drawText(g, value, 180, baseY, 17);
        }
    }

    private static void drawItems(Graphics g, int mode, int[] values) {
        int metric = 20;

        setClipRect(g, 0, menuPanelCenterY - menuPanelHeight / 2 + 0, 240, menuPanelHeight);
        int y = listTop + 6 + 5;

        if (confirmPending) {
            menuSprite.setPaletteIndex(0);
            menuSprite.layoutText(titleText, 224);
            menuSprite.drawLayout(g, titleText, SpriteFont.layoutBuffer, 120, y + 1, 0, -1, 17);
            y += titleBlock;
        }

        y++;
        for (int i = 0; i < menuRowCount; i++) {
            // A row's redraw bit is cleared even when mode is not 0 and nothing was drawn.
            int bit = 1 << 4 + i;
            if (mode == 0) {
                drawItem(g, y, i, (i == selectedItem), (values == null) ? -1 : values[i],
                        (values == null), false);
            }
            dirtyMask &= ~bit;
            y += metric;
        }

        if (footerText != null) {
            y++;
            fontSprite.setPaletteIndex(2);
            fontSprite.layoutText(footerText, 224);
            fontSprite.drawLayout(g, footerText, SpriteFont.layoutBuffer, 120, y + 1, 0, -1, 17);
        }

        setClipRect(g, 0, 0, 240, 320);
        // While flashTicks is positive, the selected row is redrawn each frame, one tick per
        // frame.
        if (flashTicks > 0) {
            flashTicks--;
            dirtyMask |= 1 << 4 + selectedItem;
        }
    }

    private static void refreshWidth() {
        // The previous width is saved before stepping so updateMenuLayout can tell whether this
        // step moved it.
        menuPanelPrevWidth = menuPanelWidth;
        stepSlotMotion(2);
        menuPanelWidth = slotPosition(2);
    }

    private static void refreshHeight() {
        menuPanelPrevHeight = menuPanelHeight;
        stepSlotMotion(3);
        menuPanelHeight = slotPosition(3);
    }

    /**
     * While opening (hasSelection true), height settles before width starts; while closing, width
     * settles first. A dimension counts as settled when a step leaves it unchanged.
     */
private static void updateMenuLayout() {
        if (menuPanelHeight == -1) return;
        if (!hasSelection) {
            refreshWidth();
            if (menuPanelWidth == menuPanelPrevWidth) {
                refreshHeight();
            }
        } else {
            refreshHeight();
            if (menuPanelHeight == menuPanelPrevHeight) {
                refreshWidth();
            }
        }

        // Once both dimensions stop changing and the width has gone negative, the panel is closed:
        // menuPanelHeight -1 disables both this update and drawMenu.
        if (menuPanelHeight == menuPanelPrevHeight && menuPanelWidth == menuPanelPrevWidth) {
            if (menuPanelWidth < 0) {
                hasSelection = false;
                menuPanelWidth = 0;
                menuPanelHeight = -1;
            }
            return;
        }
        dirtyMask |= 0xffb;
    }

    private static void resetSlots() {
        // itemLabels must hold at least 18 entries.
        for (int i = 0; i < 18; i++) {
            itemLabels[i] = null;
        }
        startSlotMotion(2, -1, 1, 384);
        startSlotMotion(3, 0, 1, 384);
        hasSelection = true;
    }

    private static void drawMenu(Graphics g) {
        if (menuPanelHeight == -1) return;
        drawPanel(g, (240 - menuPanelWidth) / 2,
                menuPanelCenterY - menuPanelHeight / 2 - 0 + 0,
                menuPanelWidth, menuPanelHeight + 0);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawBorderedBox(g, x, y, w, h);
    }

    /** 获取槽位是否激活 - 从int标志位读取 */
private static boolean isMenuItemLocked(int slot) {
        // Entry layout: bit 31 active, bit 30 hidden, bit 29 marked, low 29 bits the value.
        if ((slotEntries[slot] & 0x80000000) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /** 获取槽位是否隐藏 - 从int标志位读取 */
private static boolean isSlotHidden(int slot) {
        if ((slotEntries[slot] & 0x40000000) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /** 获取槽位是否标记 - 从int标志位读取 */
private static boolean isSlotMarked(int slot) {
        if ((slotEntries[slot] & 0x20000000) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /** 获取槽位值 - 从int标志位读取 */
private static int getSlotValue(int slot) {
        return slotEntries[slot] & 0x1FFFFFFF;
    }

    /** 根据值查找槽位索引 */
private static int findSlotByValue(int value) {
        for (int i = 0; i < menuRowCount; i++) {
            if (!isSlotHidden(i) && getSlotValue(i) == value) {
                return i;
            }
        }
        // A miss also returns 0, which cannot be told apart from a match in slot 0.
        return 0;
    }

    /** 设置槽位激活状态 - 写入int标志位 */
private static void setMenuItemLocked(int slot, boolean active) {
        if (active) {
            slotEntries[slot] |= 0x80000000;
        } else {
            slotEntries[slot] &= 0x7FFFFFFF;
        }
    }

    /** 设置槽位隐藏状态 - 写入int标志位 */
private static void setSlotHidden(int slot, boolean hidden) {
        if (hidden) {
            slotEntries[slot] |= 0x40000000;
        } else {
            slotEntries[slot] &= 0xBFFFFFFF;
        }
    }

    /** 设置槽位标记状态 - 写入int标志位 */
private static void setSlotMarked(int slot, boolean marked) {
        if (marked) {
            slotEntries[slot] |= 0x20000000;
        } else {
            slotEntries[slot] &= 0xDFFFFFFF;
        }
    }

    /** 设置槽位值并清除激活、隐藏标志 */
private static void setSlotValue(int slot, int value) {
        setSlot(slot, value, false, false);
    }

    /** 设置槽位值及激活、隐藏标志 */
private static void setSlot(int slot, int value, boolean active, boolean hidden) {
        // The value is stored raw before the flags are applied, so the marked bit survives only if
        // the value carries it. Values must fit in 29 bits or they spill into the marked flag.
        slotEntries[slot] = value;
        setMenuItemLocked(slot, active);
        setSlotHidden(slot, hidden);
    }

    private static void shiftSlotValue(int delta) {
        int[] lines = helpLines;
        int[][] bounds = slotBounds;
        if (lines[selectedItem] == -1) return;

        dirtyMask |= 1 << 4 + selectedItem;
        lines[selectedItem] += delta;
        // The value wraps at both ends. With bounds {74, 76}, stepping 76 up gives 74 and stepping
        // 74 down gives 76.
        if (lines[selectedItem] > bounds[selectedItem][1]) {
            lines[selectedItem] = bounds[selectedItem][0];
        }
        if (lines[selectedItem] < bounds[selectedItem][0]) {
            lines[selectedItem] = bounds[selectedItem][1];
        }

        soundSwitchOn = helpLines[0] == 77;
        if (!soundSwitchOn) {
            stopEffectSound();
        } else if (menuId == 18) {
            queueSoundEffect(12);
        }

        // Row 1 updates isFlipped only when it holds a value. skipComputerShot is recomputed either
        // way, so it always ends up the inverse of isFlipped.
        if (helpLines[1] >= 0) {
            isFlipped = helpLines[1] == 64;
        }
        skipComputerShot = !isFlipped;

        // Example: a row 2 value of 76 gives difficulty 2. Values below 74 leave difficulty
        // unchanged.
        if (helpLines[2] >= 74) {
            difficulty = helpLines[2] - 74;
        }
    }

    private static String formatLabeledNumber(int value) {
        return new StringBuffer().append(getString(296)).append(formatNumber(value)).toString();
    }

    private static String formatCountWithUnit(int value) {
        return new StringBuffer().append(formatNumber(value)).append(" ").append(getString(1)).toString();
    }

    private static String formatSigned(int value) {
        // Only positive values get "+"; zero prints as "0", and negatives carry their own "-".
        return new StringBuffer().append(value > 0 ? "+" : "").append(value).toString();
    }

    /** 按千位加逗号分隔格式化整数 */
private static String formatNumber(int value) {
        // Groups digits in threes from the right: 1234567 gives "1,234,567". The do-while emits at
        // least one digit, so 0 gives "0".
        String separator = ",";
        String result = "";
        int remaining = value;
        if (value <= 0) {
            remaining = -remaining;
        }
        int digits = 0;
        do {
            if (digits == 3) {
                result = new StringBuffer().append(separator).append(result).toString();
                digits = 0;
            }
            result = new StringBuffer().append("").append(remaining % 10).append(result).toString();
            digits++;
        } while ((remaining /= 10) > 0);
        if (value < 0) {
            result = new StringBuffer().append("-").append(result).toString();
        }
        return result;
    }

    private static void resetTables() {
        for (int i = 0; i < progressGrid.length; i++) {
            for (int j = 0; j < progressGrid[0].length; j++) {
                progressGrid[i][j] = 0;
            }
        }
        for (int i = 0; i < progressScores.length; i++) {
            progressScores[i] = 0;
        }
        for (int i = 0; i < progressFlags.length; i++) {
            progressFlags[i] = 0;
        }
        // The loop bound is progressFlags.length (10), so progressSlots needs at least 10 entries.
        for (int i = 0; i < progressFlags.length; i++) {
            progressSlots[i] = -1;
        }
    }

    private static int currentSlotIndex() {
        return slotIndex(courseIndex, aimAngle);
    }

    private static int slotIndex(int group, int position) {
        // Each group owns 18 consecutive positions, so group 1 at position 5 gives 23. group must
        // be 0 or 1.
        return groupBase[group] * 18 + position;
    }

    /** 条目低7位为值，最高位置位表示未启用 */
private static int entryValue(int index) {
        return roundHoles[index] & 0x7f;
    }

    private static boolean isEntryEnabled(int index) {
        if ((roundHoles[index] & 0x80) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Disabled and cleared entries are checked too; after clearEntries every entry reads 0, so a
     * lookup for 0 succeeds.
     */
private static boolean containsEntry(int value) {
        for (int i = 0; i < roundHoles.length; i++) {
            if (entryValue(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static void setEntry(int index, int value, boolean enabled) {
        roundHoles[index] = (byte) (value & 0x7f);
        // The value is cut to 7 bits, so 130 is stored as 2.
        roundHoles[index] |= enabled ? 0 : 128;
    }

    private static void clearEntries() {
        for (int i = 0; i < roundHoles.length; i++) {
            roundHoles[i] = 0;
        }
        roundHoleIndex = 0;
    }

    /**
     * Returns -1 when every entry is enabled.
     */
private static int findDisabledEntry() {
        for (int i = 0; i < roundHoles.length; i++) {
            if (!isEntryEnabled(i)) {
                return i;
            }
        }
        return -1;
    }

    private static int getEntryTotal() {
        return roundHoleCount;
    }
    public static final int COURSE_COUNT = ((GameCanvas) null).binaryValues.length;
    public static final int LEVEL_CAP = ((GameCanvas) null).pairCount + 1;
    public static final int LEVEL_FLOOR = ((GameCanvas) null).LEVEL_CAP - 1;
    public static final int COURSE_TOTAL = ((GameCanvas) null).COURSE_COUNT;
    public static final int COURSE_SPACING = 75 / (((GameCanvas) null).COURSE_COUNT + 2);
    public static int intervalMs = 1500;
    public static boolean optionFlag;
    public static SpriteFont barSprite;
    public static boolean goalOverride = false;
    public static int stateTimer = 0;
    public static int stateStep = 0;
    public static boolean[] softKeyFlags = new boolean[4];
    public static int pauseTimer = 0;
    public static int roundKind;
    public static int eventRoundFormat;
    public static int currentEvent;
    public static int resourceIndex;
    public static byte[] resourceData = null;
    public static int resourceLength;
    public static int[] ballPosition = new int[3];
    public static byte[] ballFlags = new byte[2];
    public static byte[][] levelChunks = new byte[7][];
    public static SpriteFont clubSprite;
    public static byte[] heightData;
    public static byte[] terrainData;
    public static short[] terrainHeights;
    public static SpriteFont objectSprite;
    public static int[] trajectoryX;
    public static int[] trajectoryY;
    public static boolean ballMoving;
    public static boolean roundActive;
    public static boolean ballInHole;
    public static boolean ballOutOfBounds;
    public static short[] windTable;
    public static int shotPower;
    public static int shotAngle;
    public static int shotSpin;
    public static int cameraZ;
    public static int resourceId;
    public static int resourceCount;
    public static int resourceState;
    public static boolean resourcesLoaded;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int menuId;
    public static int[] savedRound;
    public static byte[] roundHoles = new byte[18];
    public static int roundHoleCount;
    public static int resolvedHole;
    public static int resolvedCourse;
    public static int roundCondition;
    public static int[] roundHoleCourses;
    public static int courseStates;
    public static int[] holeStates;
    public static final int[][][] eventTable = levelTable;
    public static int[] coursePointTotals;
    public static byte[][] eventRankBonus;
    public static byte careerCompletionState;
    public static int[] eventStates;
    public static int menuDepth;
    public static int[] selectionStack;
    public static int[] menuStack;
    public static int nextMenuId;
    public static boolean transitionFlag;
    public static int transitionMenuId;
    public static int pendingSelection;
    public static boolean fullRedraw;

    private static void pickRoundHoles(int course, int mode, int selection, int first, int last) {
        // The hole bounds arrive counted from 1 and are turned into 0-based indexes here. In mode
        // 4 a bound of 0 or below therefore falls through to the random pick.
        first--;
        last--;
        clearEntries();
        switch (mode) {
            case 0:
            case 3:
                roundHoleCount = last - first + 1;
                for (int hole = first; hole <= last; hole++) {
                    setEntry(hole - first, hole, false);
                }
                break;
            case 1:
            case 2:
                {
                    // Mode 1 takes the hole count from column 9 of the event. Mode 2 does too when
                    // selection is 5, and plays 3 holes otherwise.
                    roundHoleCount = mode == 1 ? eventTable[course][currentEvent][9] : selection == 5 ? eventTable[course][currentEvent][9] : 3;
                    int low = first;
                    int high = last;
                    for (int slot = 0; slot < roundHoleCount; slot++) {
                        // Starting at -1 forces at least one draw, because isHoleLocked treats any
                        // negative hole as locked. The loop below only ends once some hole in
                        // low..high is unlocked and not excluded, so at least one such hole must
                        // exist.
                        int hole = -1;
                        int holeCourse;
                        // With selection 0 each slot plays its own course, slot i on course i.
                        // Slots past the last course get a random course.
                        if ((holeCourse = selection == 0 ? slot : course) >= COURSE_COUNT) {
                            holeCourse = randomInRange(0, COURSE_COUNT - 1);
                        }
                        if (selection == 0) {
                            roundHoleCourses[slot] = holeCourse;
                        }
                        // draw random holes until an unlocked, allowed one comes up
                        for (; isHoleLocked(holeCourse, hole) || containsEntry(hole); hole = randomInRange(low, high)) {}
                        setEntry(slot, hole, false);
                    }
                    break;
                }
            case 4:
                {
                    roundHoleCount = 1;
                    int slot;
                    int hole;
                    if (first >= 0 && last >= 0) {
                        slot = 0;
                        hole = first;
                    } else {
                        int[] candidates = new int[18];
                        int candidateCount = 0;
                        // Candidates are the holes whose rating equals 3 minus the event's goal
                        // value. At least one must match, or the random range below runs from 0 to
                        // -1.
                        int rating = 3 - getGoalValue(courseIndex, currentEvent);
                        for (int index = 0; index < 18; index++) {
                            if (readFrameByte(course, index) == rating) {
                                candidates[candidateCount] = index;
                                candidateCount++;
                            }
                        }
                        slot = 0;
                        hole = candidates[randomInRange(0, candidateCount - 1)];
                    }
                    setEntry(slot, hole, false);
                    break;
                }
            default:
                break;
        }
    }

    private static boolean resolveCurrentHole() {
        if (findDisabledEntry() >= 0) {
            // The top bit of each entry is not part of the hole number and is masked off.
            resolvedHole = roundHoles[findDisabledEntry()] & 0x7f;
            // Selection 0 keeps a course per slot, as filled in by pickRoundHoles.
            resolvedCourse = roundKind == 0 ? roundHoleCourses[findDisabledEntry()] : courseIndex;
            return true;
        }
        resolvedHole = -1;
        resolvedCourse = -1;
        return false;
    }

    /**
     * Resume layout of savedRound: [0] event, [1] course, [2] hole count, [3..20] round holes,
     * [21..200] hole scores at 21 + player*18 + hole, [201..210] totals, [211..220] player states,
     * [232..240] opponents for slots 1 to 9.
     */
private static void startEvent(int course, int event, boolean resume) {
        roundActive = true;
        roundKind = 5;
        aimAngle = -1;
        if (resume) {
            courseIndex = savedRound[1];
            currentEvent = savedRound[0];
            roundHoleCount = savedRound[2];
            for (int index = 0; index < 18; index++) {
                roundHoles[index] = (byte) savedRound[3 + index];
            }
            eventRoundFormat = eventTable[courseIndex][currentEvent][5];
        } else {
            currentEvent = event;
            eventRoundFormat = eventTable[course][currentEvent][5];
            pickRoundHoles(course, eventRoundFormat, roundKind, eventTable[course][currentEvent][6], eventTable[course][currentEvent][7]);
        }
        roundFormat = eventRoundFormat;
        resolveCurrentHole();
        aimAngle = resolvedHole;
        courseIndex = resolvedCourse;
        roundGolferNumber = careerGolfer;
        setPlayerType(0, 0);
        if (resume) {
            for (int index = 1; index < 10; index++) {
                // Only the low 28 bits of each saved opponent word are used.
                setPlayerType(index, savedRound[231 + index] & 0xfffffff);
            }
            for (int player = 0; player < 10; player++) {
                for (int hole = 0; hole < 18; hole++) {
                    grid[player][hole] = (byte) savedRound[21 + player * 18 + hole];
                }
            }
            for (int player = 0; player < 10; player++) {
                cardTotals[player] = savedRound[201 + player];
            }
            for (int player = 0; player < 10; player++) {
                cellFlags[player] = (byte) savedRound[211 + player];
            }
        } else {
            for (int index = 1; index < 10; index++) {
                setPlayerType(index, 10);
            }
            int count;
            // With two players only slot 1 gets the event's opponent, and the rest keep 10. With
            // ten players slot i takes opponent i.
            if ((count = columnSize(eventRoundFormat)) == 2) {
                for (int index = 1; index < 2; index++) {
                    setPlayerType(1, ruleValue(courseIndex, currentEvent));
                }
            } else if (count == 10) {
                for (int index = 1; index < 10; index++) {
                    setPlayerType(index, index);
                }
            }
            resetTables();
        }
        setMode(3);
    }

    private static void startCustomRound(int course, int hole, int selection, int mode) {
        roundActive = true;
        roundKind = selection;
        eventRoundFormat = mode;
        roundFormat = eventRoundFormat;
        int first = hole;
        int last = hole;
        // Mode 2 always draws from the whole course, holes 1 to 18, whatever hole was passed.
        if (2 == eventRoundFormat) {
            first = 1;
            last = 18;
        }
        pickRoundHoles(course, eventRoundFormat, selection, first, last);
        resolveCurrentHole();
        aimAngle = resolvedHole;
        courseIndex = resolvedCourse;
        setPlayerType(0, 0);
        for (int index = 1; index < 10; index++) {
            setPlayerType(index, index);
        }
        resetTables();
        setMode(3);
    }

    private static void startQuickRound() {
        // startCustomRound leaves roundGolferNumber alone, so this random value from 1 to 5 stays in
        // force for the round.
        roundGolferNumber = randomInRange(1, 5);
        // Course -1 with selection 0 gives each slot its own course, and mode 2 with selection 0
        // picks 3 holes out of all 18.
        startCustomRound(-1, -1, 0, 2);
    }

    // states are packed as 3-bit fields, one per index
private static int getPacked(int packed, int index) {
        // Multiplication binds tighter than the shift, and the shift binds tighter than the mask,
        // so this is (packed >> 3*index) & 7. For packed 0b101000000 and index 2 it gives 5, and
        // one int holds ten fields.
        return packed >> index * 3 & 7;
    }

    private static int setPacked(int packed, int index, int value) {
        // Clears the three bits of the field, then ORs in the new value. The value must be 0 to 7,
        // since higher bits would land in the next field.
        return packed & ~(7 << index * 3) | value << index * 3;
    }

    private static boolean isCourseLocked(int course) {
        // A course index outside 0..COURSE_COUNT-1 counts as locked but never as new.
        if (course >= 0 && course < COURSE_COUNT) {
            if (getPacked(courseStates, course) == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static boolean isCourseNew(int course) {
        if (course >= 0 && course < COURSE_COUNT) {
            if (getPacked(courseStates, course) == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void setCourseState(int course, int state) {
        courseStates = setPacked(courseStates, course, state);
    }

    // each course keeps its hole states in two ints of nine holes each
private static boolean isHoleLocked(int course, int hole) {
        // Negative indexes, and any hole that holeId maps to 36 or above, count as locked. Course
        // 1, hole 12 reads field 3 of holeStates[3].
        if (hole >= 0 && course >= 0 && slotIndex(course, hole) < 36) {
            if (getPacked(holeStates[course * 2 + hole / 9], hole % 9) == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static void setHoleState(int course, int hole, int state) {
        int index = course * 2 + hole / 9;
        holeStates[index] = setPacked(holeStates[index], hole % 9, state);
    }

    // the goal type sits in the high half of the event's goal word
private static int getGoalType(int course, int event) {
        // The type is not shifted down, so it compares against multiples of 65536: 0, 65536,
        // 131072 and 196608.
        return eventTable[course][event][8] & ~0xffff;
    }
    // The highest of the four 4-bit values packed into a stat word, lowNibble being the lowest.
    private static int fourthNibble(int packed) {
        return packed >> 12 & 15;
    }

    /**
     * Main menu 16 and options 18 are the menus whose rows removeItem drops, so the menu stack keeps
     * their selection as the item value and finds its row again when the menu is rebuilt.
     */
    private static boolean hasSelectionMap() {
        return menuId == 16 || menuId == 18;
    }

    private static short getGoalValue(int course, int event) {
        // The low half is read as a signed short, so 0xfffe gives -2.
        return (short) (eventTable[course][event][8] & 0xffff);
    }

    private static boolean isGoalMet() {
        if (goalOverride) {
            return true;
        }
        int goalType;
        switch (goalType = getGoalType(courseIndex, currentEvent)) {
            case 0:
            case 65536:
                if (goalType == 0) {
                    if (cardTotals[0] <= getGoalValue(courseIndex, currentEvent)) {
                        return true;
                    }
                    return false;
                }
                if (cardTotals[0] == getGoalValue(courseIndex, currentEvent)) {
                    return true;
                }
                return false;
            case 131072:
                if (columnValue(0) <= getGoalValue(courseIndex, currentEvent) - 1) {
                    return true;
                }
                return false;
            case 196608:
                {
                    // match play against the opponent in slot 1
                    int decidedHoles = getEntryTotal();
                    int won = 0;
                    int lost = 0;
                    for (int hole = 0; hole <= roundHoleIndex; hole++) {
                        if (grid[0][hole] < grid[1][hole]) {
                            won++;
                        } else if (grid[0][hole] == grid[1][hole]) {
                            decidedHoles--;
                        } else {
                            lost++;
                        }
                    }
                    if (won >= decidedHoles / 2 + 1) {
                        return true;
                    }
                    if (roundHoleIndex == getEntryTotal() - 1) {
                        if (won >= lost) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
            default:
                return true;
        }
    }

    /**
     * Losing a majority of the decided holes ends the match, with no final-hole tie rule here.
     */
private static boolean isMatchLost() {
        int decidedHoles = getEntryTotal();
        int lost = 0;
        for (int hole = 0; hole <= roundHoleIndex; hole++) {
            if (grid[0][hole] > grid[1][hole]) {
                lost++;
            } else if (grid[0][hole] == grid[1][hole]) {
                decidedHoles--;
            }
        }
        if (lost >= decidedHoles / 2 + 1) {
            return true;
        }
        return false;
    }

    /**
     * Points are paid only when the goal is met on a new or open event, so a replay of a cleared
     * event gives none. The bonus is the event's target plus 3, less player 0's rank (0 for first),
     * kept within 0 to 127. For example, target 0 and third place gives 1.
     */
private static void awardEventResult(int course, int event) {
        int points = 0;
        int reward = 0;
        int bonus = 0;
        boolean goalMet = isGoalMet();
        int value;
        if (isEventAvailable(course, event) && goalMet) {
            value = eventTable[course][event][2];
            points = value;
        } else if (isEventCleared(course, event)) {
            value = 0;
            points = value;
        }
        if (goalMet) {
            reward = eventTable[course][event][3];
            int target = eventTable[course][event][4];
            target += 3;
            if ((bonus = target - columnValue(0)) < 0) {
                bonus = 0;
            }
            if (bonus > 127) {
                bonus = 127;
            }
        }
        // Points are added before advanceEvent, so the unlock checks there already see this
        // result.
        coursePointTotals[course] += points;
        creditBalance += reward;
        eventRankBonus[course][event] += bonus;
        if (goalMet) {
            advanceEvent(course, event);
        }
    }

    /**
     * Starts at 127 and takes off every bonus earned. Once that leaves 1 or less, it reports 2
     * while the last event of the last course is neither cleared nor perfect, and 1 otherwise.
     */
private static int remainingBonus() {
        int remaining = 127;
        for (int course = 0; course < eventRankBonus.length; course++) {
            for (int event = 0; event < eventRankBonus[course].length; event++) {
                remaining -= eventRankBonus[course][event];
            }
        }
        if (remaining <= 1) {
            remaining = !isEventCleared(COURSE_COUNT - 1, eventTable[COURSE_COUNT - 1].length - 1) && !isEventPerfect(COURSE_COUNT - 1, eventTable[COURSE_COUNT - 1].length - 1) ? 2 : 1;
        }
        return remaining;
    }

    /**
     * A state above 2 is final. Otherwise it becomes 3 only when every course is complete, and 2
     * in any other case, so a call also lifts 0 or 1 to 2.
     */
private static void updateCompletionState() {
        if (careerCompletionState > 2) {
            return;
        }
        careerCompletionState = 3;
        for (int course = 0; course < COURSE_COUNT; course++) {
            if (!isCourseComplete(course)) {
                careerCompletionState = 2;
                return;
            }
        }
    }

    /**
     * The played event moves up one state and stops at 4. Every other event of the course that is
     * still locked opens as new once the course points reach its threshold in column 1, and a
     * locked course becomes new along with it.
     */
private static void advanceEvent(int course, int event) {
        for (int index = 0; index < eventTable[course].length; index++) {
            if (index == event) {
                int state;
                if ((state = getPacked(eventStates[course], index) + 1) > 4) {
                    state = 4;
                }
                setEventState(course, index, state);
                // Only the step that first clears the event, with every event of the course done,
                // opens the next course. Its points restart at 0 and its event 0 goes up one
                // state. The recursion stops at the last course.
                if (isCourseComplete(course) && state == 3 && course < COURSE_COUNT - 1) {
                    coursePointTotals[course + 1] = 0;
                    advanceEvent(course + 1, 0);
                }
            } else if (coursePointTotals[course] >= eventTable[course][index][1] && isEventLocked(course, index)) {
                setEventState(course, index, 1);
                if (isCourseLocked(course)) {
                    setCourseState(course, 1);
                }
            }
        }
        updateCompletionState();
    }

    // event states: 0 locked, 1 new, 2 open, 3 cleared, 4 perfect
private static boolean isEventLocked(int course, int event) {
        if (getPacked(eventStates[course], event) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isEventNew(int course, int event) {
        if (getPacked(eventStates[course], event) == 1) {
            return true;
        }
        return false;
    }

    private static boolean isEventAvailable(int course, int event) {
        if (getPacked(eventStates[course], event) != 2 && getPacked(eventStates[course], event) != 1) {
            return false;
        }
        return true;
    }

    private static boolean isEventCleared(int course, int event) {
        if (getPacked(eventStates[course], event) == 3) {
            return true;
        }
        return false;
    }

    private static boolean isEventPerfect(int course, int event) {
        if (getPacked(eventStates[course], event) == 4) {
            return true;
        }
        return false;
    }

    private static boolean areAllEventsLocked(int course) {
        for (int event = 0; event < eventTable[course].length; event++) {
            if (!isEventLocked(course, event)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCourseComplete(int course) {
        for (int event = 0; event < eventTable[course].length; event++) {
            if (!isEventCleared(course, event) && !isEventPerfect(course, event)) {
                return false;
            }
        }
        return true;
    }

    private static void setEventState(int course, int event, int state) {
        eventStates[course] = setPacked(eventStates[course], event, state);
    }

    /**
     * Slots 0 to 7 are used and depth starts at -1, so a ninth push is dropped.
     */
private static void pushState() {
        if (menuDepth == 7) {
            return;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selectionStack[menuDepth] = hasSelectionMap() ? getSlotValue(selectedItem) : selectedItem;
    }

    private static void popState() {
        // Needs a matching push, since it reads the slot at menuDepth before lowering it. The
        // stored selection is set after changeScreen so that it applies to the reopened menu.
        changeScreen(menuStack[menuDepth], true);
        // Back on the main menu its music (track 22) restarts if sound is on, nothing is playing
        // and the caller did not set inMenu to keep it quiet.
        if (menuStack[menuDepth] == 16 && !inMenu && soundSwitchOn && !isMusicTrackPlaying()) {
            playMusicTrack(22);
        }
        int selection;
        setSelectedItem(selection = hasSelectionMap() ? findSlotByValue(selectionStack[menuDepth]) : selectionStack[menuDepth]);
        pendingSelection = selection;
        // The restored selection is not a move, so notifySelectionChanged plays no sound for it.
        lastSoundedSelection = selectedItem;
        menuDepth--;
    }

    private static void clearMenuStack() {
        menuDepth = -1;
    }

    private static void updateMenu() {
        if (menuId == 16 || menuId == 6) {
            drawTransition(backdropBuffer);
        }
        switch (menuId) {
            case -1:
                // Target 9999 leaves the menus for game state 12 instead of opening a menu, and
                // waits until menuPanelHeight goes below 0. An ordinary transition finishes at 0.
                if (nextMenuId == 9999) {
                    if (menuPanelHeight < 0) {
                        resetAnimations();
                        setMode(12);
                    }
                    break;
                }
                if (menuPanelHeight <= 0) {
                    resetAnimations();
                    menuId = transitionMenuId;
                    changeScreen(nextMenuId, transitionFlag);
                    if (pendingSelection != -1) {
                        setSelectedItem(pendingSelection);
                    }
                }
                break;
            case 13:
                handleMenuInput();
                break;
            case 16:
                // Any key in mask 0xd04 forces a full redraw before the shared input handling
                // below.
                if ((keyState & 0xd04) != 0) {
                    dirtyMask = -1;
                }
                // falls through
            default:
                if (fullRedraw) {
                    dirtyMask = -1;
                }
                handleActions();
                break;
            // Cases written after default are still matched by value; default only takes the menus
            // not listed.
            case 52:
            case 53:
                {
                    int leftKey = -1;
                    if (!isMenuItemLocked(selectedItem)) {
                        leftKey = 184;
                    }
                    // The soft keys are reset, and the screen redrawn, only when the left label
                    // changes, not on every frame.
                    if (message != leftKey) {
                        setMessages(leftKey, 183);
                        dirtyMask = -1;
                    }
                    handleActions();
                    break;
                }
            case 55:
                moveSelection();
                break;
            case 56:
                {
                    int leftKey = -1;
                    if (statUpgradeCost(selectedItem) <= creditBalance && careerStatLevel(selectedItem) < 5) {
                        leftKey = 184;
                    }
                    if (message != leftKey) {
                        setMessages(leftKey, 183);
                        dirtyMask = -1;
                    }
                    handleActions();
                    break;
                }
            case 60:
                updateLevelSelect();
                break;
            case 61:
                updateCreditsScroll();
                break;
            case 62:
                updateOptionsInput();
                break;
        }
        notifySelectionChanged();
        updateScrollWindow();
        updateMenuLayout();
    }

    private static void paintMenu(Graphics graphics) {
        setClipRect(graphics, 0, 0, 240, 320);
        if ((dirtyMask & 1) != 0) {
            switch (menuId) {
                case -1:
                    if (nextMenuId == 9999) {
                        graphics.drawImage(backdropImage, 0, 0, 0);
                        dirtyMask = -1;
                        break;
                    }
                    if (fullRedraw) {
                        drawTransition(graphics);
                        break;
                    }
                    graphics.drawImage(backdropImage, 0, 0, 0);
                    break;
                case 6:
                case 7:
                case 57:
                    setClipRect(backdropBuffer, 0, 0, 240, 320);
                    backgroundSprite.drawFrame(backdropBuffer, 3, 120, 160, 0, 0, 0);
                    graphics.drawImage(backdropImage, 0, 0, 0);
                    break;
                case 8:
                case 9:
                    graphics.drawImage(backdropImage, 0, 0, 0);
                    dirtyMask = -1;
                    break;
                case 13:
                case 18:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 60:
                case 61:
                case 62:
                    setClipRect(backdropBuffer, 0, 0, 240, 320);
                    backgroundSprite.drawFrame(backdropBuffer, 3, 120, 160, 0, 0, 0);
                    graphics.drawImage(backdropImage, 0, 0, 0);
                    if (menuId == 13 && isDialogActive()) {
                        dirtyMask = -1;
                        break;
                    }
                    backgroundSprite.enableAlphaOverride();
                    backgroundSprite.setAlpha(179);
                    backgroundSprite.drawFrame(graphics, 4, 120, 18, 0, 0, 0);
                    backgroundSprite.disableAlphaOverride();
                    dirtyMask = -1;
                    break;
                case 16:
                    drawSplash(graphics);
                    break;
                default:
                    break;
            }
            // Bit 1 marks the background. Once it is drawn, that bit is cleared and bits 2 and 4
            // are set so the rest of the screen follows. A -1 set in the cases above loses bit 1
            // here too.
            dirtyMask &= ~1;
            dirtyMask |= 6;
        }
        // Soft keys are skipped during the exit transition to game state 12.
        if (((dirtyMask & 4) != 0 || fullRedraw) && (menuId != -1 || nextMenuId != 9999)) {
            drawMessages(graphics);
        }
        switch (menuId) {
            case 6:
                drawMenu(graphics);
                drawArrows(graphics);
                break;
            case 13:
            case 16:
            case 51:
            case 52:
            case 54:
            case 60:
            case 61:
            case 62:
                break;
            case 55:
                // While menuPanelHeight is -1, nothing beyond the background and soft keys is
                // drawn.
                if (menuPanelHeight == -1) {
                    return;
                }
                // Centered on the 240-pixel screen, so a panel 200 wide starts at x 20.
                drawPanel(graphics, (240 - menuPanelWidth) / 2, 65, menuPanelWidth, 180);
                break;
            default:
                drawMenu(graphics);
                break;
        }
        switch (menuId) {
            case 6:
                drawPauseMenu(graphics);
                return;
            case 7:
            case 8:
            case 9:
                drawItems(graphics, 0, null);
                return;
            case 13:
                paintPanel(graphics);
                return;
            case 16:
                drawMainMenu(graphics);
                return;
            case 18:
                titleFont.setPaletteIndex(0);
                titleFont.drawText(graphics, titleText, 120, 18, 3);
                drawItems(graphics, 0, helpLines);
                paintTitleBar(graphics, 265);
                return;
            case 51:
                drawSelectionScreen(graphics, false);
                dirtyMask = -1;
                return;
            case 52:
                drawCareerHub(graphics);
                dirtyMask = -1;
                return;
            case 53:
                drawEventSelect(graphics);
                return;
            case 54:
                drawSelectionScreen(graphics, true);
                dirtyMask = -1;
                return;
            case 55:
                drawOptionsMenu(graphics);
                return;
            case 56:
                drawUpgradeList(graphics);
                return;
            case 57:
                drawHelpScreen(graphics);
                return;
            case 60:
                drawLevelPage(graphics);
                return;
            case 61:
                paintCredits(graphics);
                return;
            case 62:
                drawOptionsScreen(graphics);
                break;
            default:
                break;
        }
    }

    private static boolean isRestricted() {
        return false;
    }

    private static void drawMainMenu(Graphics graphics) {
        int y = 215;
        dirtyMask = -1;
        int visible = menuRowCount > 4 ? 4 : menuRowCount;
        int scroll = firstVisible;
        int drawnCount = 0;
        // Rows wrap around the list with a modulo, so menuRowCount must not be 0. Hidden items do
        // not move y, so fewer than four rows may show.
        for (int row = scroll; row < scroll + visible; row++) {
            int item;
            if (!isSlotHidden(item = row % menuRowCount)) {
                int offset;
                // Each row starts 80 pixels further left and is clamped at 0, so the rows slide in
                // one after another. With mainMenuSlideIn 40, row 0 sits at 0, row 1 at -40 and
                // row 2 at -120.
                if ((offset = mainMenuSlideIn - (row - scroll) * 80) > 0) {
                    offset = 0;
                }
                drawMenuItem(graphics, 15 + offset, y, item, item == selectedItem);
                y += 21;
            }
        }
        SpriteFont arrows = sprites[19];
        int upY = 203;
        int downY = 290;
        // make the scroll arrows bob
        if (frameCounter % 16 < 8) {
            upY--;
            downY++;
        }
        arrows.drawFrame(graphics, 66, 75, upY, 0, 0, 0);
        arrows.drawFrame(graphics, 67, 75, downY, 0, 0, 0);
    }

    private static void drawPauseMenu(Graphics graphics) {
        // The visible band is menuPanelHeight high and centered on menuPanelCenterY, so it opens from
        // the middle as the value grows.
        setClipRect(graphics, 0, menuPanelCenterY - menuPanelHeight / 2 + 0, 240, menuPanelHeight);
        int y = listTop + 6 + 1 + 0;
        int scroll;
        // Five rows wrap through the list with a modulo, so menuRowCount must not be 0.
        for (int row = scroll = firstVisible; row < scroll + 5 + 0; row++) {
            int item = row % menuRowCount;
            drawItem(graphics, y, item, item == selectedItem, -1, true, false);
            y += 20;
        }
        // Restores the full-screen clip so later drawing is not cut to the band.
        setClipRect(graphics, 0, 0, 240, 320);
    }

    private static void drawCentered(Graphics graphics, SpriteFont sprite, int frame, int x, int y) {
        // frames 5 and 7 blink to their pressed variant
        if ((frame == 7 || frame == 5) && frameCounter % 12 < 6) {
            // For 6 ticks of every 12, the next frame is drawn one pixel down and right. Centering
            // uses the size of the frame actually drawn.
            frame++;
            x++;
            y++;
        }
        sprite.drawFrame(graphics, frame, x - (sprite.getFrameWidth(frame) >> 1), y - (sprite.getFrameHeight(frame) >> 1), 0, 0, 0);
    }

    private static void drawProgressBar(Graphics graphics, int style, int percent, int x, int y) {
        // The fill area is the frame less a 1-pixel border on each side. A frame 102 wide gives
        // 100 pixels, and 37 percent fills 37 of them.
        int barWidth = barSprite.getFrameWidth(0) - 2;
        int barHeight = barSprite.getFrameHeight(0) - 2;
        graphics.setClip(0, 0, 240, 320);
        barSprite.drawFrame(graphics, 0, x + 0, y, 0, 0, 0);
        // Only the filled share of the bar shows through this clip. A percent above 100 reaches
        // past the inner width.
        graphics.setClip(x + 0, y + 0, percent * barWidth / 100, barHeight);
        barSprite.drawFrame(graphics, 11 + style, x + 0, y, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
    }
    public static final int typeCount = itemCount;
    public static final int scaledOffset = abs(-27) / 3;
    public static final int optionCount = itemCount;
    public static int resumeDelay;
    public static int stateCounter;
    public static int stateParam;
    public static int stateResult;
    /**
     * -1 means no slot to resume.
     */
    public static int resumeSlot = -1;
    public static boolean settingFlag = false;
    public static int[] slotData = new int[5];
    public static int limitValue;
    public static final int scaleFactor = fixedDiv(655360, 65536);
    public static int menuParam;
    public static SpriteFont panelSprite;
    public static int[] primaryBuffer;
    public static int[] secondaryBuffer;
    public static int[] patternData;
    public static int frameTick;
    public static int savedState;
    public static SpriteFont iconFont;
    public static boolean hintShown;
    public static boolean blinkDisabled;

    private static void drawStatsPanel(final Graphics g, int x, int y, final boolean b) {
        // The stats come from presetStatsOf for the selected item (+1) when b is set, or when
        // menuId is 51. Otherwise they come from careerGolferStats.
        final int elapsed = b ? presetStatsOf(GameCanvas.selectedItem + 1, 2) : (GameCanvas.menuId == 51) ? presetStatsOf(GameCanvas.selectedItem + 1, 0) : GameCanvas.careerGolferStats;
        x += 0;
        fontSprite.setPaletteIndex(0);
        fontSprite.drawText(g, getString(207), x, y + 1, 0x14);
        fontSprite.drawText(g, getString(208), x, y + 16, 0x14);
        fontSprite.drawText(g, getString(209), x, y + 31, 0x14);
        fontSprite.drawText(g, getString(210), x, y + 46, 0x14);
        // Bars start 95 px right of the labels, at x+95. The numbers sit 3 px left of each bar.
        // Rows are 15 px apart.
        x += 95;
        final int toPercent = toPercent(lowNibble(elapsed));
        // Each stat is shown as (value + 5) * 10, so a nibble of 0 shows 50 and 5 shows 100.
        final int n = (lowNibble(elapsed) + 5) * 10;
        drawProgressBar(g, 0, toPercent, x, y + 0 + 0);
        fontSprite.drawText(g, new StringBuffer().append("").append(n).toString(), x - 3, y + 0 + 1, 0x18);
        drawProgressBar(g, 1, toPercent(secondNibble(elapsed)), x, y + 15 + 0);
        final int n2 = (secondNibble(elapsed) + 5) * 10;
        fontSprite.drawText(g, new StringBuffer().append("").append(n2).toString(), x - 3, y + 15 + 1, 0x18);
        drawProgressBar(g, 2, toPercent(thirdNibble(elapsed)), x, y + 30 + 0);
        final int n3 = (thirdNibble(elapsed) + 5) * 10;
        fontSprite.drawText(g, new StringBuffer().append("").append(n3).toString(), x - 3, y + 30 + 1, 0x18);
        drawProgressBar(g, 3, toPercent(fourthNibble(elapsed)), x, y + 45 + 0);
        final int n4 = (fourthNibble(elapsed) + 5) * 10;
        fontSprite.drawText(g, new StringBuffer().append("").append(n4).toString(), x - 3, y + 45 + 1, 0x18);
    }

    private static void drawSelectionScreen(final Graphics g, final boolean b) {
        titleFont.setPaletteIndex(0);
        titleFont.drawText(g, titleText, 120, 18, 3);
        titleFont.drawText(g, getString(20 + GameCanvas.selectedItem), 120, 48, 3);
        fillPatternBuffer(-2012209078);
        // The first three icons sit on row y=100 at x = 60, 120, 180. The last two sit on row
        // y=160 at x = 90, 150. Every icon except the selected one is covered by a 50x50 tiled
        // patch.
        for (int i = 0; i < 5; ++i) {
            int n;
            int n2;
            int n3;
            if (i < 3) {
                n = 60;
                n2 = 100;
                n3 = i;
            } else {
                n = 90;
                n2 = 160;
                n3 = i % 3;
            }
            drawCentered(g, golferPortraits, 0 + i, n + n3 * 60, n2);
            if (i == GameCanvas.selectedItem) {
                drawCentered(g, selectSprite,  5, n + n3 * 60, n2);
            } else {
                fillTiledRegion(g, n + n3 * 60 - 25, n2 - 25, 50, 50);
            }
        }
        paintTitleBar(g, 270);
        drawStatsPanel(g, 35, 205, b);
    }

    private static void drawCareerHub(final Graphics g) {
        titleFont.setPaletteIndex(0);
        titleFont.drawText(g, titleText, 120, 18, 3);
        drawStatsPanel(g, 65, 60, false);
        // careerGolfer is used minus one, so it must be at least 1 for the frame and string 20+
        // lookups.
        drawCentered(g, golferPortraits, 0 + GameCanvas.careerGolfer - 1, 32, 85);
        fontSprite.drawText(g, getString(20 + GameCanvas.careerGolfer - 1), 120, 43, 3);
        drawOutlinedText(g, fontSprite, new StringBuffer().append(getString(206)).append(formatNumber(creditBalance)).toString(), 227, 120, 24, 12, 0);
        fillPatternBuffer(-2012209078);
        // The first two cells sit at y=165, x = 72 and 168. The third, extra cell is centred at
        // x=120, y=235 and uses frame 4 and string 38 instead of a binaryValues entry.
        for (int i = 0; i < maxIndex; ++i) {
            int n;
            int n2;
            int n3;
            if (i < 2) {
                n = 72;
                n2 = 165;
                n3 = i;
            } else {
                n = 120;
                n2 = 235;
                n3 = i % 2;
            }
            drawCentered(g, selectSprite, (i < typeCount) ? (1 + binaryValues[i]) : 4, n + n3 * 96, n2 + 0);
            fontSprite.setPaletteIndex(0);
            fontSprite.drawText(g, getString((i < typeCount) ? (35 + binaryValues[i]) : 38), n + n3 * 96, n2 + 35 + 2, 0x21);
            if (i == GameCanvas.selectedItem) {
                drawCentered(g, selectSprite,  7, n + n3 * 96, n2 + 0);
            }
            if (isMenuItemLocked(i)) {
                fillTiledRegion(g, n + n3 * 96 - 39, n2 - 25 + 0, 78, 50);
                drawCentered(g, selectSprite,  10, n + n3 * 96, n2 + 0);
            } else if (isCourseNew(i) && frameCounter % 10 < 5) {
                countLabel.setPaletteIndex(6);
                countLabel.drawText(g, getString(103), n + n3 * 96, n2 + 1 + 0, 3);
            }
        }
        paintTitleBar(g, 280);
    }

    private static void drawEventSelect(final Graphics g) {
        titleFont.setPaletteIndex(0);
        titleFont.drawText(g, titleText, 120, 18, 3);
        drawCentered(g, selectSprite,  1 + binaryValues[courseIndex], 45, 70);
        fontSprite.drawText(g, getString(35 + binaryValues[courseIndex]), 45, 105, 17);
        final String text = getString((remainingBonus() > 1) ? (areAllEventsLocked(itemCount - 1) ? 277 : 279) : 304);
        fontSprite.layoutText(text, 144);
        fontSprite.drawLayout(g, text, SpriteFont.layoutBuffer, 92, 70,  0, -1, 6);
        setClipRect(g, 0, GameCanvas.menuPanelCenterY - GameCanvas.menuPanelHeight / 2 + 0, 240, GameCanvas.menuPanelHeight);
        int n = GameCanvas.listTop + 6 + 3 + 0;
        final int firstRow = GameCanvas.firstVisible;
        // Five rows, 20 px apart, are drawn from firstVisible. Indices wrap modulo menuRowCount,
        // which must be non-zero here.
        for (int n2 = firstRow; n2 < firstRow + 5; ++n2, n += 20) {
            final int n3 = n2 % GameCanvas.menuRowCount;
            drawItem(g, n, n3, n3 == GameCanvas.selectedItem, -1, true, false);
        }
        setClipRect(g, 0, 0, 240, 320);
        // Frame 38 above the band is hidden on the first item, and frame 37 below it is hidden on
        // the last.
        if (GameCanvas.selectedItem != 0) {
            GameCanvas.sprites[19].drawFrame(g, 38, 120, GameCanvas.menuPanelCenterY - GameCanvas.menuPanelHeight / 2 - 0 - 0 + 0,  0, 0, 0);
        }
        if (GameCanvas.selectedItem != GameCanvas.menuRowCount - 1) {
            GameCanvas.sprites[19].drawFrame(g, 37, 120, GameCanvas.menuPanelCenterY + GameCanvas.menuPanelHeight / 2 + 0 + 0 + 0 + 0,  0, 0, 0);
        }
        paintTitleBar(g, 270);
        // Clearing the whole mask records that every item was repainted in this pass.
        GameCanvas.dirtyMask = 0;
    }

    private static void drawOptionsMenu(final Graphics g) {
        titleFont.setPaletteIndex(0);
        titleFont.drawText(g, titleText, 120, 18, 3);
        int n = 75;
        for (int i = 0; i < GameCanvas.menuRowCount; ++i) {
            drawItem(g, n, i, i == GameCanvas.selectedItem, -1, true, false);
            GameCanvas.dirtyMask &= ~(1 << 4 + i);
            n += 110;
        }
        drawCentered(g, selectSprite,  1 + binaryValues[courseIndex], 120, 128);
        fontSprite.setPaletteIndex(0);
        fontSprite.drawText(g, getString(35 + binaryValues[courseIndex]), 120, 162, 17);
        int n2 = 0;
        int n3 = 0;
        // For 10 of every 20 stage ticks the arrows move 1 px outward, which makes them pulse.
        if (frameCounter % 20 < 10) {
            n2 = 1;
        }
        String string = null;
        string = getString(39 + aimAngle);
        int n4;
        // The label always sits at y=215. The arrows go there only when item 1 is selected;
        // otherwise they flank the icon at y=128.
        if (GameCanvas.selectedItem == 1) {
            GameCanvas.menuSprite.setPaletteIndex(1);
            n4 = 215;
        } else {
            GameCanvas.menuSprite.setPaletteIndex(0);
            n4 = 128;
        }
        final String s = string;
        menuSprite.drawText(g, s, 120, 215,  3);
        GameCanvas.menuSprite.setPaletteIndex(1);
        menuSprite.drawText(g, "<  ", 70 - n2, n4,  10);
        menuSprite.drawText(g, "  >", 170 + n2, n4,  6);
        paintTitleBar(g, 270);
    }

    private static void drawUpgradeList(final Graphics g) {
        titleFont.setPaletteIndex(0);
        titleFont.drawText(g, titleText, 120, 18, 3);
        titleFont.setPaletteIndex(0);
        titleFont.drawText(g, new StringBuffer().append(getString(206)).append(formatNumber(creditBalance)).toString(), 10, 38, 0x14);
        setClipRect(g, 0, GameCanvas.menuPanelCenterY - GameCanvas.menuPanelHeight / 2, 240, GameCanvas.menuPanelHeight);
        int n = GameCanvas.listTop + 6 + 5;
        int n2 = 5;
        for (int i = 0; i < GameCanvas.menuRowCount; ++i, n += 20) {
            final boolean b = i == GameCanvas.selectedItem;
            if (b) {
                GameCanvas.backgroundSprite.drawFrame(g, 1, 120, n - 7 + 0,  0, 0, 0);
                GameCanvas.menuSprite.setPaletteIndex(1);
            } else {
                GameCanvas.menuSprite.setPaletteIndex(0);
            }
            final int tileCost = statUpgradeCost(i);
            // The displayed level is n3+1, capped at 10. Once n3 reaches 10, the entry switches to
            // palette 2 and no cost is drawn.
            final int n3 = 5 + careerStatLevel(i);
            if (i == GameCanvas.selectedItem) {
                n2 = n3;
            }
            int n4 = n3 + 1;
            if (n3 >= 10) {
                n4 = 10;
            }
            final boolean b2 = n3 >= 10;
            if (b2) {
                GameCanvas.menuSprite.setPaletteIndex(2);
            }
            menuSprite.drawText(g, new StringBuffer().append(getString(getSlotValue(i))).append(getString(211)).append(n4).toString(), 15, n + 0, 0x14);
            if (!b2) {
                // The cost is coloured by whether creditBalance covers it: palettes 0/3 when
                // affordable, 2/1 when not, with the first of each pair used for the selected row.
                if (tileCost <= creditBalance) { GameCanvas.fontSprite.setPaletteIndex((i == GameCanvas.selectedItem) ? 0 : 3); } else { GameCanvas.fontSprite.setPaletteIndex((i == GameCanvas.selectedItem) ? 2 : 1); }
                fontSprite.drawText(g, formatNumber(tileCost), 223, n + 2, 24);
            }
            GameCanvas.dirtyMask &= ~(1 << 4 + i);
        }
        // The clip is narrowed to the bottom band, y 188..320, so the stats panel and preview do
        // not paint over the list.
        setClipRect(g, 0, 188, 240, 132);
        drawStatsPanel(g, 40, 190, false);
        // The next-level preview bar shows on 2 of every 4 frames. It lands in the stats panel's
        // bar column: x 40+95 = 135, row y 190 + selectedItem*15. With selectedItem 2 that is
        // y=220, the third bar.
        final int n5 = (GameCanvas.frameCountSnapshot & 0x3) < 2 ? 1 : 0;
        if (n5 != 0 && n2 < 10) {
            drawProgressBar(g, GameCanvas.selectedItem, toPercent(n2 - 5 + 1), 135, 190 + GameCanvas.selectedItem * 15 + 0);
        }
        setClipRect(g, 0, 0, 240, 320);
    }

    private static void drawHelpScreen(final Graphics g) {
        drawItems(g, 0, null);
        drawStatsPanel(g, 65, 180, false);
        drawCentered(g, golferPortraits, 0 + GameCanvas.careerGolfer - 1, 32, 205);
        fontSprite.setPaletteIndex(0);
        fontSprite.drawText(g, careerGolferName, 120, 163,3);
        fontSprite.drawText(g, new StringBuffer().append(getString(206)).append(formatNumber(creditBalance)).toString(), 227, 240, 0x18);
        menuSprite.setPaletteIndex(0);
        menuSprite.drawText(g, getString(216), 5, 134,  0x14);
        g.setColor(13421772);
        g.drawLine(10, 257, 220, 257);
        final String string = getString(217);
        // The shadow copy is drawn first, at +1,+1 in palette 12, so the palette-0 text drawn next
        // ends up on top.
        fontSprite.setPaletteIndex(12);
        fontSprite.drawText(g, string, 16, 265,  0x14);
        fontSprite.setPaletteIndex(0);
        fontSprite.drawText(g, string, 15, 264,  0x14);
        String s = "";
        int i = 0;
        while (i < typeCount) {
            // s != "" compares references. It works because s is the "" literal until the first
            // append, which always returns a new String.
            if (!isCourseLocked(i) && !areAllEventsLocked(i)) { if (s != "") { s = new StringBuffer().append(s).append(", ").toString(); } s = new StringBuffer().append(s).append(getString(35 + binaryValues[i])).toString(); }
            ++i;
        }
        fontSprite.setPaletteIndex(0);
        fontSprite.layoutText(s, 220);
        fontSprite.drawLayout(g, s, SpriteFont.layoutBuffer, 120, 275,  0, -1, 17);
    }

    private static void drawTransition(final Graphics graphics) {
        // This does nothing until menuArt exists. changeScreen draws into the offscreen
        // backdropBuffer; paintMenu draws straight to the screen on a full redraw.
        if (GameCanvas.menuArt == null) {
            return;
        }
        backgroundSprite.drawFrame(graphics, 3, 0, 0,  0, 0, 0);
        // The gradient is applied to this one frame only and switched off before the next draw.
        menuArt.enableGradient(140, 250, 255, 0);
        menuArt.drawFrame(graphics, 0, 0, 160,  0, 0, 0);
        GameCanvas.menuArt.disableGradient();
        backgroundSprite.drawFrame(graphics, 6, 0, 0,  0, 0, 0);
    }

    private static void drawSplash(final Graphics g) {
        g.drawImage(GameCanvas.backdropImage, 0, 0, 0);
        titleLogo.drawFrame(g, 0,  8, 2, 0, 0, 0);
        // The initial timeLimit of 1500 lands here, so the first call starts at 0. After that the
        // counter runs 0..30 and wraps, a 31-call cycle.
        if (GameCanvas.timeLimit > 30) {
            GameCanvas.timeLimit = 0;
        }
        if (GameCanvas.timeLimit < 10) {
            // The alpha percent falls 50 → 0 over eight calls and is clamped after that. t=0 gives
            // 50, t=4 gives 25, t=9 gives -6 clamped to 0. 50 percent becomes 50*256/100 = 128 and
            // x = -30 + t*20.
            int n = 50 - GameCanvas.timeLimit * 50 / 8;
            if (n < 0) {
                n = 0;
            }
            // The alpha override is switched on only around this frame, so other draws of
            // sprites[19] keep their normal alpha.
            GameCanvas.sprites[19].enableAlphaOverride();
            GameCanvas.sprites[19].setAlpha(n * 256 / 100);
            GameCanvas.sprites[19].drawFrame(g, 65, -30 + GameCanvas.timeLimit * 20,  0, 0, 0, 0);
            GameCanvas.sprites[19].disableAlphaOverride();
        }
        GameCanvas.timeLimit++;
    }

    private static void drawMenuItem(final Graphics g, final int x, final int y, final int n, final boolean b) {
        // The shift reads as 1 << (4 + n) because + binds tighter than <<, so item n owns bit 4+n
        // of dirtyMask. This redraw block runs only while that bit is set.
        final int n2 = 1 << 4 + n;
        final boolean b2 = GameCanvas.slotEntries[n] == 13;
        if ((GameCanvas.dirtyMask & n2) != 0x0) {
            GameCanvas.splashArtSprite.setPaletteIndex(0);
            if (b) {
                final int n3 = 0;
                setPaintColor(g, 16777215);
                g.fillRect(0, y - 10, 0 + 75, 20);
                fillGradient(g, 75, y - 10, 0 + 75, 20, -12489682, -1);
                setPaintColor(g, 5954656);
                g.drawRect(0, y - 10 - 1, 0 + 150, 21);
                GameCanvas.menuSprite.setPaletteIndex(1);
            } else {
                GameCanvas.menuSprite.setPaletteIndex(0);
            }
            int n4 = getSlotValue(n);
            if (isMenuItemLocked(n)) {
                n4 = 79;
            }
            if (b2) {
                GameCanvas.fontSprite.setPaletteIndex(2);
                GameCanvas.fontSprite.drawText(g, getString(n4), x, y,  6);
            } else {
                GameCanvas.menuSprite.drawText(g, getString(n4), x, y,  6);
            }
            GameCanvas.dirtyMask &= ~n2;
        }
        // This sits outside the dirty check, so for an entry whose slotEntries value is 13 the marker
        // still blinks (5 of every 10 stage ticks) on frames where the label is not repainted.
        if (b2 && !blinkDisabled && b2 && frameCounter % 10 < 5) {
            GameCanvas.selectSprite.drawFrame(g, 0xF, 0x98, y - 1 + 0 - (GameCanvas.selectSprite.getFrameHeight(15) >> 1),  0, 0, 0);
        }
    }

    private static void removeItem(final int n) {
        int i;
        // Only the first slot whose value equals n is removed. Later slotEntries entries shift down
        // one place and menuRowCount drops by one. If nothing matches, nothing changes.
        for (i = 0; i < GameCanvas.menuRowCount && getSlotValue(i) != n; ++i) {}
        if (i < GameCanvas.menuRowCount) {
            for (int j = i + 1; j < GameCanvas.menuRowCount; ++j) {
                GameCanvas.slotEntries[j - 1] = GameCanvas.slotEntries[j];
            }
            --GameCanvas.menuRowCount;
        }
    }

    private static void changeScreen(final int screenId, final boolean b) {
        int style = 160;
        final int keyState = screenId;
        // With b false the current state is pushed before anything changes. Passing true replaces
        // the screen without keeping a way back.
        if (!b) {
            pushState();
        }
        GameCanvas.menuId = keyState;
        boolean b2 = true;
        boolean singleColumn = false;
        int messageA = -1;
        GameCanvas.footerText = null;
        switch (keyState) {
            case 6:
                // The resume slot is copied only when there is no save and the effect is ready. A
                // savedSlot of -1 means none, so no resumeDelay is set.
                if (!hasSave && isMusicTrackPlaying()) {
                    GameCanvas.savedSlot = GameCanvas.resumeSlot;
                }
                if (GameCanvas.savedSlot >= 0) {
                    GameCanvas.resumeDelay = 15;
                }
                stopEffectSound();
                stopSoundEffect();
                clearEffectQueue();
                GameCanvas.titleText = getString(57);
                GameCanvas.menuRowCount = 5;
                for (int i = 0; i < GameCanvas.menuRowCount; ++i) {
                    setSlotValue(i, 58 + i);
                    GameCanvas.itemLabels[i] = null;
                }
                messageA = 106;
                GameCanvas.roundPaused = true;
                setMessages(184, 183);
                break;
            case 18:
                GameCanvas.titleText = getString(66);
                GameCanvas.menuRowCount = 7;
                for (int i = 0; i < GameCanvas.menuRowCount; ++i) {
                    setSlotValue(i, 67 + i);
                    GameCanvas.itemLabels[i] = null;
                }
                // helpLines are filled by the original slot positions before the removals below
                // shift slotEntries. Entries whose items get removed are set to -1.
                GameCanvas.helpLines[0] = (GameCanvas.soundSwitchOn ? 77 : 78);
                GameCanvas.helpLines[1] = (GameCanvas.isFlipped ? 64 : 65);
                GameCanvas.helpLines[2] = 74 + GameCanvas.difficulty;
                if (GameCanvas.roundPaused) {
                    if (!isActive(1)) {
                        removeItem(68);
                        GameCanvas.helpLines[1] = -1;
                    }
                    removeItem(69);
                    GameCanvas.helpLines[2] = -1;
                    removeItem(71);
                    removeItem(73);
                }
                if (GameCanvas.careerNotStarted) {
                    removeItem(72);
                    removeItem(73);
                }
                setMessages(184, 183);
                break;
            case 7:
                if (GameCanvas.focusState == 4) {
                    GameCanvas.titleText = getString(219);
                    GameCanvas.footerText = getString(220);
                } else {
                    GameCanvas.titleText = getString(63);
                }
                GameCanvas.menuRowCount = 2;
                setSlotValue(0, 64);
                setSlotValue(1, 65);
                singleColumn = true;
                setMessages(184, 183);
                break;
            case 57:
                GameCanvas.titleText = getString(214);
                GameCanvas.footerText = getString(215);
                GameCanvas.menuRowCount = 2;
                setSlotValue(0, 64);
                setSlotValue(1, 65);
                singleColumn = true;
                style = 65;
                setMessages(184, 183);
                break;
            case 8:
                GameCanvas.titleText = getString(5);
                GameCanvas.menuRowCount = 2;
                setSlotValue(0, 64);
                setSlotValue(1, 65);
                singleColumn = true;
                GameCanvas.backgroundSprite.drawFrame(GameCanvas.backdropBuffer, 3, 120, 160,  0, 0, 0);
                setMessages(184, -1);
                break;
            case 16:
                GameCanvas.backgroundSprite.drawFrame(GameCanvas.backdropBuffer, 3, 120, 160,  0, 0, 0);
                GameCanvas.roundPaused = false;
                resetAnimations();
                GameCanvas.titleText = getString(8);
                GameCanvas.menuRowCount = 7;
                int stageIndex = 0;
                for (int i = 0; i < GameCanvas.menuRowCount; ++i) {
                    setSlot(i, 9 + i, isRestricted(), isRestricted());
                    GameCanvas.itemLabels[i] = null;
                }
                if (!Platform.supportsExtraItem()) {
                    removeItem(13);
                }
                if (!GameCanvas.cleared) {
                    removeItem(9);
                }
                if (GameCanvas.careerNotStarted) {
                    removeItem(72);
                }
                GameCanvas.mainMenuSlideIn = -240;
                b2 = false;
                GameCanvas.hintShown = false;
                GameCanvas.selectedItem = stageIndex;
                setMessages(184, -1);
                // Resetting timeLimit restarts the drawSplash slide-in for this screen.
                GameCanvas.timeLimit = 0;
                drawTransition(GameCanvas.backdropBuffer);
                break;
            case 13:
                GameCanvas.titleText = getString(95);
                GameCanvas.panelMode = roundFormat;
                setMessages(185, -1);
                break;
            case 60:
                GameCanvas.titleText = getString(70);
                setMessages(-1, 183);
                break;
            case 61:
                GameCanvas.titleText = getString(71);
                setMessages(-1, 183);
                break;
            case 62:
                GameCanvas.titleText = getString(72);
                setMessages(-1, 183);
                break;
            case 51:
            case 54:
                GameCanvas.titleText = getString(197);
                GameCanvas.menuRowCount = 5;
                for (int i = 0; i < GameCanvas.menuRowCount; ++i) {
                    setSlot(i, 20 + i, false, false);
                    GameCanvas.itemLabels[i] = null;
                }
                setMessages(184, 183);
                break;
            case 52:
                GameCanvas.titleText = getString(199);
                GameCanvas.menuRowCount = maxIndex;
                for (int i = 0; i < GameCanvas.menuRowCount; ++i) {
                    // The last row is never enabled here, whatever isFree says. Every row gets the
                    // same marked state from courseIndex.
                    setSlot(i, 39 + i, isCourseLocked(i) && i != lastRow, false);
                    GameCanvas.itemLabels[i] = null;
                    setSlotMarked(i, isCourseNew(courseIndex));
                }
                setMessages(184, 183);
                break;
            case 53:
                GameCanvas.titleText = getString(204);
                // Row count comes from levelTable for the current courseIndex, and each row's
                // label is entry [0] of that row.
                GameCanvas.menuRowCount = GameCanvas.levelTable[courseIndex].length;
                for (int i = 0; i < GameCanvas.menuRowCount; ++i) {
                    setSlot(i, GameCanvas.levelTable[courseIndex][i][0], isEventLocked(courseIndex, i), false);
                    GameCanvas.itemLabels[i] = null;
                    setSlotMarked(i, isEventNew(courseIndex, i));
                }
                messageA = 106;
                style = 185;
                setMessages(184, 183);
                break;
            case 55:
                GameCanvas.titleText = getString(205);
                GameCanvas.menuRowCount = 2;
                for (int i = 0; i < GameCanvas.menuRowCount; ++i) {
                    setSlot(i, 212 + i, false, false);
                    GameCanvas.itemLabels[i] = null;
                }
                setMessages(184, 183);
                // When pickup is off, the level and aim selections return to their first values.
                if (!GameCanvas.roundPaused) {
                    GameCanvas.courseIndex = 0;
                    GameCanvas.aimAngle = 0;
                }
                break;
            case 56:
                GameCanvas.titleText = getString(38);
                GameCanvas.menuRowCount = 4;
                for (int i = 0; i < GameCanvas.menuRowCount; ++i) {
                    setSlot(i, 207 + i, false, false);
                    GameCanvas.itemLabels[i] = null;
                }
                setMessages(184, 183);
                style = 105;
                break;
            default:
                setMessages(184, 183);
                break;
        }
        // Only case 16 clears b2 and skips showMenu. While roundPaused is set, any per-case style is
        // discarded in favour of 160.
        if (b2) {
            if (GameCanvas.roundPaused) {
                style = 160;
            }
            showMenu(singleColumn, style, messageA);
        }
        setMode(11);
        // This runs after showMenu and setMode, so any selection they made is overridden and item
        // 1 starts selected for these focus states.
        if (keyState == 7) {
            switch (GameCanvas.focusState) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                    GameCanvas.selectedItem = 1;
                    break;
                default:
                    break;
            }
        }
        resetScroll();
        GameCanvas.lastSelected = -1;
        GameCanvas.lastSoundedSelection = GameCanvas.selectedItem;
        // Setting every bit forces each menu item to repaint on the next frame, because
        // drawMenuItem only redraws items whose bit is set.
        GameCanvas.dirtyMask = -1;
    }

    private static void openConfirmScreen(final int focusState) {
        // focusState must be set before changeScreen(7), which reads it to pick the title and
        // footer and the initial selection.
        GameCanvas.focusState = focusState;
        changeScreen(7, false);
    }

  public static final int baseOffset = abs(-27) / 3;

  public static SpriteFont dialogSprite;

  public static String midletVersion;

  public static int currentScreen = -1;

  public static int selectedEntry = -1;

  public static int panelMode;

  public static int animLength;

  public static int cursorRow = 0;

  public static int markerX;

  public static int stepValue;

  public static short[] tableData = null;

  public static byte[] objectData = null;

  public static byte[] tiles;

  public static int iconFrame;

  public static int[] slotDeltas;

  public static int[] rowValues;

  public static int[] columnValues;

  public static int[] queueValues;

  public static boolean pendingFlag;

  public static int menuOffset;

  public static int bonusTimer;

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

  public static int tableRow;

  public static int tableCol;

  public static int pageCount;


  public static boolean restartPending2;

  public static int creditsHeight;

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
        startSwingDemo();
        break;
      case 71:
        buildCredits();
        break;
      case 72:
        openOptions();
        break;
      case 73:
        openConfirmScreen(3);
    }
    queueSoundEffect(10 + 2);
    // Shift binds looser than +, so this is 1 << (4 + sel); for example, sel 2 sets bit 6. Java
    // keeps only five bits of the shift count, so sel 28 would wrap to bit 0.
    dirtyMask |= 1 << 4 + sel;
  }

  private static int careerStatLevel(int index)
  {
    short s = careerGolferStats;
    switch (index)
    {
      case 0:
        return 0 + lowNibble(s) + 0;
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

  private static int statUpgradeCost(int index)
  {
    int i3 = careerGolferStats;
    switch (index)
    {
      case 0:
        // Only the first nibble's cost adds powerUpgradeExtra. Each nibble value is an index into statUpgradePrices.
        return statUpgradePrices[lowNibble(i3)] + powerUpgradeExtra;
      case 1:
        return statUpgradePrices[secondNibble(i3)];
      case 2:
        return statUpgradePrices[thirdNibble(i3)];
      case 3:
        return statUpgradePrices[fourthNibble(i3)];
    }
    // An index outside 0..3 costs 100000, so tryUpgrade refuses it unless creditBalance reaches that
    // amount.
    return 100000;
  }

  private static void tryUpgrade()
  {
    int sel = selectedItem;
    // Nibble values run up to 6 after clamping, so levels 5 and 6 both block another upgrade.
    if (careerStatLevel(sel) >= 5)
      return;
    int tile_cost = statUpgradeCost(sel);
    if (tile_cost <= creditBalance)
    {
      // The cost is kept here until the confirm screen, and case 5 of onFireKey deducts exactly
      // this amount from creditBalance. It must not change between the two.
      animPhase2 = tile_cost;
      openConfirmScreen(5);
    }
  }

  // Adds to the packed value and clamps each of its four nibbles to 6
private static void addPackedDelta(int slot)
  {
    int packedDelta = slot;
    short s = careerGolferStats;
    // The delta is added before any clamping, so a nibble that overflows carries into the next one
    // up. Example: 0x0005 + 0x0003 gives 0x0008, and the low nibble is then clamped to 0x0006.
    s = (short)(s + packedDelta);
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

    careerGolferStats = s;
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
          startEvent(-1, -1, true);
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
          // Both savedSlot and pausedTrackId are reset to -1.
          savedSlot = pausedTrackId = -1;
          releaseHoleAssets();
          loadImages();
          titleFont.lineGap = 4;
          // Like a restart, the question and the pause menu are left first, then the round.
          popState();
          popState();
          // The round is left, so the menus opened from here on are drawn outside it (as Resume
          // clears it for the round).
          roundPaused = false;
          startLevel(true);
          break;
        case 5:
          // The nibble for the chosen item is raised by its slotDeltas entry and clamped at 6. The
          // result is then written back into the current cell.
          popState();
          creditBalance -= animPhase2;
          int index = selectedItem;
          addPackedDelta(slotDeltas[index]);
          playerStatsPacked[slotIndex] = careerGolferStats;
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
    releaseHoleAssets();
    // A pending restart is flagged only when the save is being cleared and one exists.
    if (clearSave && soundSwitchOn)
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
    // This check follows popState, which may change menuRowCount, and clamps the selection back to
    // the first item.
    if (selectedItem >= menuRowCount)
    {
      selectedItem = 0;
    }
  }

  private static void handleSelect()
  {
    if (isSlotHidden(selectedItem) || isMenuItemLocked(selectedItem))
    {
      return;
    }

    switch (getSlotValue(selectedItem))
    {
      case 9:
        pushState();
        startEvent(lastPositions[1], lastPositions[0], true);
        setMode(3);
        return;
      case 10:
        pushState();
        startQuickRound();
        return;
      case 11:
        if (careerNotStarted)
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
        openConfirmScreen(0);
        break;
    }
    return;
  }

  private static void answerSoundQuestion()
  {
    // Choosing item 0 marks a save as present and sets menu entry 0 to string 77. Otherwise it
    // uses 78.
    soundSwitchOn = selectedItem == 0;
    if (soundSwitchOn)
    {
      playMusicTrack(22);
    }
    resetSlots();
    menuId = -1;
    clearMenuStack();
    nextMenuId = 9999;
    helpLines[0] = soundSwitchOn ? 77 : 78;
  }

  private static void checkTimeout()
  {
    if (isKeyPressed(-13631489))
    {
      changeScreen(16, false);
      if (soundSwitchOn)
      {
        playMusicTrack(22);
      }
    }
  }

  private static void paintSplash(Graphics g)
  {
    // The backdrop buffer is redrawn only when no menu is open. Otherwise the previous contents
    // are reused.
    if (currentMenu == -1)
    {
      menuArt.setPaletteIndex(0);
      menuArt.drawFrame(backdropBuffer, 1, 0, 160, 0, 0, 0);
      splashArtSprite.drawFrame(backdropBuffer, 2, 120, 318, 0, 0, 0);
      titleFont.setPaletteIndex(0);
    }

    setClipRect(g, 0, 0, 240, 320);

    g.drawImage(backdropImage, 0, 0, 0);

    fillPatternBuffer(-1342169016);
    fillTiledRegion(g, 0, 10, 240, 14);

    // Blinking prompt
    if (frameCountSnapshot % 14 < 14 >> 1)
    {
      fontSprite.setPaletteIndex(0);
      fontSprite.drawText(g, getString(82), 120, 17, 2 + 1);
    }
  }

  private static void loadImages()
  {
    // menuArt, titleLogo and golferPortraits are only created when one of the three sprites
    // tested here is missing. Every creation happens between loadResources and releaseResources.
    if (splashArtSprite == null || selectSprite == null || eventBadges == null)
    {
      loadResources("/d1");
      if (splashArtSprite == null)
      {
        splashArtSprite = new SpriteFont();
        splashArtSprite.loadData(getChunk(2), 0);
        splashArtSprite.prepareFrameImages(1);
        splashArtSprite.prepareFrameImages(0);
      }
      if (menuArt == null)
      {
        menuArt = new SpriteFont();
        menuArt.loadData(getChunk(3), 0);
      }

      if (titleLogo == null)
      {
        titleLogo = new SpriteFont();
        titleLogo.loadData(getChunk(4), 0);
      }

      if (selectSprite == null)
      {
        selectSprite = new SpriteFont();
        selectSprite.loadData(getChunk(13), 0);
        selectSprite.buildPaletteImages(0, 0, -1, -1);
        selectSprite.releaseData();
      }

      if (golferPortraits == null)
      {
        golferPortraits = new SpriteFont();
        golferPortraits.loadData(getChunk(14), 0);
        golferPortraits.buildPaletteImages(0, 0, -1, -1);
        golferPortraits.releaseData();
      }

      if (eventBadges == null)
      {
        eventBadges = new SpriteFont();
        eventBadges.loadData(getChunk(15), 0);
        eventBadges.buildPaletteImages(0, 0, -1, -1);
        eventBadges.releaseData();
      }

      releaseResources();
    }
  }

  private static int currentHelpId()
  {
    if (menuId == 52)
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
      if (isMenuItemLocked(selectedItem))
      {
        return 201;
      }
      return 200;
    }
    if (menuId == 51 || menuId == 54)
    {
      return 272 + selectedItem;
    }
    if (menuId == 55)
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
      return isMenuItemLocked(selectedItem) ? 80 : slotValue + 1;
    }
    return 194;
  }

  private static void resetScroll()
  {
    helpTextScrollX = 120;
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
    if (menuId == 53)
    {
      p = text.indexOf("*");
      if (p >= 0)
      {
        // Only the first "*" in the help text is replaced by the rule name.
        text = text.substring(0, p) + getString(0 + 19 + ruleValue(courseIndex, selectedItem)) + text.substring(p + 1, text.length());
      }
    }
    else if (menuId == 52 && helpIndex == 201)
    {
      p = text.indexOf("*");
      if (p >= 0)
      {
        // binaryValues is indexed with selectedItem - 1, so this branch needs selectedItem to be 1
        // or 2.
        text = text.substring(0, p) + getString(0 + 35 + binaryValues[selectedItem - 1]) + text.substring(p + 1, text.length());
      }
    }
    fontSprite.setPaletteIndex(0);
    fontSprite.measureText(text);
    y += 0 + 7;
    // Text wider than the bar scrolls horizontally
    if (SpriteFont.maxLineWidth < 236)
    {
      fontSprite.drawText(g, text, 120, y, 2 + 1);
    }
    else
    {
      // Text 236 pixels or wider is drawn from helpTextScrollX and scrolls. Shorter text stays centred.
      fontSprite.drawText(g, text, 0 + helpTextScrollX, y, 0 + 4 + 2);
    }
    scrollText(SpriteFont.maxLineWidth);
  }

  private static void scrollText(int width)
  {
    helpTextScrollX -= 2;
    // The text re-enters from the right edge, 240, only once it is fully off the left. Example:
    // text 300 pixels wide restarts after helpTextScrollX passes -300.
    if (helpTextScrollX < -width)
    {
      helpTextScrollX = 240;
    }
  }

  private static void buildCredits()
  {
    creditsText = replaceMarker(getString(285), "*", midletVersion) + "\n\n" + getString(286) + "\n\n" + getString(287);
    scrollY = 206;
    creditsLines = fontSprite.layoutText(creditsText, 232);
    // The first entry returned by wrapText is used as the line count. Example: 12 lines with
    // spacing 4 and height 10 give 168.
    creditsHeight = creditsLines[0] * (fontSprite.lineGap + fontSprite.getDefaultHeight());
    changeScreen(61, false);
  }

  private static void updateCreditsScroll()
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
    titleFont.setPaletteIndex(0);
    titleFont.drawText(g, titleText, 120, 18, 3);
    drawBorderedBox(g, 2, 60, 236, 220);
    // The clip is the bordered box inset by one pixel, so wrapped text never draws over the
    // border.
    g.setClip(3, 61, 234, 218);
    fontSprite.setPaletteIndex(0);
    fontSprite.drawLayout(g, creditsText, creditsLines, 120, scrollY, 0, -1, 17);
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

        // courseDoneDialogState 1 means the completion dialog is still due, and 2 means it has been shown.
        // After it, only screen 52 is opened, not 53.
        if (courseDoneDialogState == 1)
        {
          boolean allCompleted = true;
          // Every item is checked, so one unfinished item selects string 303.
          for (int i = 0; i < itemCount; i++)
          {
            if (!isCourseComplete(i))
            {
              allCompleted = false;
            }
          }
          showDialog(getString(allCompleted ? 304 : 303), getString(182), 0, 160, 2 + 1, false, Integer.MAX_VALUE);
          courseDoneDialogState = 2;
          return;
        }

        loadImages();
        titleFont.lineGap = 4;
        startLevel(false);
        if (careerCompletionState == 2 + 1)
        {
          // In the trial build, stage 3 shows a message and moves on to stage 4 instead of screen
          // 16.
          if (Platform.isTrial())
          {
            setMessages(185, -1);
            setMode(16);
            careerCompletionState = 4;
            return;
          }
          changeScreen(16, false);
          return;
        }
        changeScreen(52, false);
        if (courseDoneDialogState == 2)
        {
          courseDoneDialogState = 0;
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
        if (resolvedHole >= 0)
        {
          aimAngle = resolvedHole;
          courseIndex = resolvedCourse;
          roundState = 0;
          setMode(3);
        }
        else if (roundKind == 5)
        {
          courseDoneDialogState = 0;
          boolean won = isGoalMet();
          if (won)
          {
            showDialog(getString(266), getString(264), 0, 160, 2 + 1, false, Integer.MAX_VALUE);
            // 8 >> 2 is 2, and 6 >> 1 is 3.
            if (isCourseComplete(courseIndex) && getPacked(courseStates, courseIndex) == 8 >> 2)
            {
              courseDoneDialogState = 1;
              setCourseState(courseIndex, 6 >> 1);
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
          titleFont.lineGap = 4;
          startLevel(true);
        }
      }
    }
  }

  private static String getShortPlayerName(int index)
  {
    String s = getPlayerName(index);
    fontSprite.measureText(s);
    return stripPrefix(s);
  }

  private static String getItemDescription(int index)
  {
    return formatSigned(cardTotals[index]);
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
      drawSummaryTable(g);
    }
  }

  private static void paintGrid(Graphics g)
  {
    titleFont.setPaletteIndex(0);
    titleFont.drawText(g, titleText, 120, 18, 3);

    drawBorderedBox(g, 1, 70, 238, 220);
    int y = 80;
    fontSprite.setPaletteIndex(1);
    fontSprite.drawText(g, getString(100), 16, 80, 17);
    fontSprite.drawText(g, getString(99), 35, 80, 20);
    fontSprite.drawText(g, "1", 131, 80, 17);
    fontSprite.drawText(g, "2", 157, 80, 17);
    fontSprite.drawText(g, "3", 183, 80, 17);
    fontSprite.drawText(g, getString(102), 218, 80, 17);

    g.fillRect(1, 93, 238, 1);
    // Rows begin at y 106 and step 18, so the tenth row sits at 268, inside the box ending at 290.
    y += 26;
    int prevValueLabel = -1;
    // rankOrder must hold ten indices in 0..9, matching the ten rows of grid and cardTotals.
    for (int row = 0; row < 10; row++)
    {
      int mapRow = rankOrder[row];
      // Shade every other row and highlight entry 0
      if (row % 2 == 1 || mapRow == 0)
      {
        fillPatternBuffer(mapRow == 0 ? -922812416 : -939491584);
        fillTiledRegion(g, 2, y - 6, 236, 18);
      }
      fontSprite.setPaletteIndex(0);
      // The rank number is printed only when it changes, so tied rows share one label. A separator
      // is drawn above each new group except the first.
      if (columnValue(mapRow) + 1 != prevValueLabel)
      {
        prevValueLabel = columnValue(mapRow) + 1;
        fontSprite.drawText(g, "" + (columnValue(mapRow) + 1), 16, y + 0, 17);
        if (row != 0)
        {
          g.setColor(204, 204, 204);
          g.fillRect(1, y - 6, 238, 1);
        }
      }
      fontSprite.drawText(g, getShortPlayerName(mapRow), 35, y + 0, 20);
      // Columns after roundHoleIndex stay blank, and the column equal to roundHoleIndex uses palette 7.
      if (roundHoleIndex >= 0)
      {
        fontSprite.setPaletteIndex(roundHoleIndex == 0 ? 7 : 0);
        fontSprite.drawText(g, getItemLabel(mapRow, 0), 137, y + 0, 24);
      }
      if (roundHoleIndex >= 1)
      {
        fontSprite.setPaletteIndex(roundHoleIndex == 1 ? 7 : 0);
        fontSprite.drawText(g, getItemLabel(mapRow, 1), 163, y + 0, 24);
      }
      if (roundHoleIndex >= 1 + 1)
      {
        fontSprite.setPaletteIndex(roundHoleIndex == 2 ? 7 : 0);
        fontSprite.drawText(g, getItemLabel(mapRow, 2), 189, y + 0, 24);
      }
      fontSprite.setPaletteIndex(0);
      fontSprite.drawText(g, getItemDescription(mapRow), 231, y + 0, 24);
      y += 18;
    }

    g.setColor(204, 204, 204);
    g.fillRect(29, 70, 1, 23);
    g.fillRect(118, 70, 1, 220);
    g.fillRect(144, 70, 1, 220);
    g.fillRect(170, 70, 1, 220);
    g.fillRect(196, 70, 1, 220);
  }

    public static int slotIndex;

    public static int checkpoint = 0;

    public static int falling;

    public static int resultCount;

    public static short[] overlayTileFrames = new short[10];

    public static int pendingScore;

    public static short[] tileMap;

    public static int resumeState;

    public static int[] standingsOrder;

    public static int[] demoSavedFields;

    public static int[][] bestScores;

    public static int[] careerTallies;

    private static void drawStatsScreen(Graphics g) {
        titleFont.setPaletteIndex(0);

        titleFont.drawText(g, titleText, 120, 18, Graphics.HCENTER | Graphics.VCENTER);

        drawBorderedBox(g, 179, 43, 60, 25);

        fontSprite.setPaletteIndex(0);

        String itemHolder = "";

        int scoreHolder = 0;

        // Inclusive bound: columns 0 through roundHoleIndex are summed.
        for (int i = 0; i <= roundHoleIndex; i++) {
            scoreHolder += readLevelByte(entryValue(i));
        }

        fontSprite.drawText(g, getString(162) + " " + scoreHolder, 209, 55, Graphics.HCENTER | Graphics.VCENTER);

        // courseIndex indexes binaryValues, so it must be 0 or 1.
        itemHolder = itemHolder + formatChar(0) + getString(35 + binaryValues[courseIndex]) + formatChar(0) + " "

        + getString(301) + "\n ";

        if (roundKind != 1) {
            // The count is shown 1-based, as roundHoleIndex + 1.
            itemHolder =

                itemHolder + getString(302) + " " + (roundHoleIndex + 1);
        }

        fontSprite.layoutText(itemHolder, 170);

        fontSprite.drawLayout(g, itemHolder, SpriteFont.layoutBuffer, 90, 65, 0,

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

        // Always ten rows, so standingsOrder needs at least ten entries. Rows start at y 105 and step
        // 18, so the last sits at 267, inside the box ending at 289.
        for (int idx = 0; idx < 10; idx++) {
            int type1 = standingsOrder[idx];

            // shade every second row and the first entry
            if (idx % 2 == 1 || type1 == 0) {
                // The row whose standingsOrder value is 0 takes the first colour wherever it sits in the
                // list.
                fillPatternBuffer(type1 == 0 ? 0xC8FF0000 : 0xC8007F00);

                fillTiledRegion(g, 2, curY - 6, 236, 18);
            }

            // The number is drawn only when it differs from the previous row, so entries with the
            // same columnValue should sit next to each other in standingsOrder. A rule is drawn above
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

            fontSprite.drawText(g, getShortPlayerName(type1), 35, curY,

                Graphics.LEFT | Graphics.TOP);

            fontSprite.drawText(g, (cardTotals[type1] + scoreHolder) + "", 133,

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

        int cnt = roundHoleCount;

        // Integer width of each round column. roundHoleCount must be above zero or this throws.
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

            fontSprite.drawText(g, getShortPlayerName(j), 7, curY, 20);

            int pieceCnt = 0;

            for (int k = 0; k < cnt; k++) {
                // Columns past roundHoleIndex stay blank and do not count toward pieceCnt.
                if (k <= roundHoleIndex) {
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

        fontSprite.drawText(g, getShortPlayerName(0), 7, 180, 20);

        for (int k = 0; k < 3; k++) {
            // Only columns up to roundHoleIndex get a label.
            if (k <= roundHoleIndex) {
                fontSprite.drawText(g, getItemLabel(0, k), 103 + 30 * k + 15,

                    180, 17);
            }
        }

        fontSprite.drawText(g, getItemDescription(0), 216, 180, 17);
    }

    /**
     * Saves nine fields into demoSavedFields slots 0 to 8 before overwriting them for the level-select
     * screen. restoreState reads the same slots back, so the indices must stay paired and demoSavedFields
     * needs at least nine entries. actorPool[0] must be non-null.
     */
private static void startSwingDemo() {
        demoSavedFields[0] = swingMeterState;

        demoSavedFields[1] = countdownMode;

        demoSavedFields[2] = selectedClubIndex;

        demoSavedFields[3] = actorPool[0].frameIndex;

        demoSavedFields[4] = playerOnTurn;

        demoSavedFields[5] = swingMeterValue;

        demoSavedFields[6] = lockedSwingPower;

        demoSavedFields[7] = cursorRow;

        demoSavedFields[8] = aimPowerPercent;

        swingMeterState = 2;

        swingMeterValue = 0;

        countdownMode = 1;

        // Outside a round the club ranges the demo's meter reads are loaded here, as a hole's
        // loading step 21 does, and no hole's board is left for its lie test.
        if (!roundPaused) {
            holeTileColumns = holeTileRows = 0;
            loadStageSprites();
            for (int i = 0; i < 2; i++) {
                rowCache[i] = readUnsignedShorts(layerDataA[powerStatOf(i)], 11);
                colCache[i] = readUnsignedShorts(layerDataB[powerStatOf(i)], 11);
            }
        }

        takeClub(4);

        updateStance();

        sprites[16].setPaletteIndex(4);

        cursorRow = 1;

        aimPowerPercent = 0x640000;

        menuPage = 0;

        changeScreen(60, false);
    }

    /**
     * Undoes startSwingDemo from the same demoSavedFields slots. Setting dirtyMask to -1 makes the next draw
     * repaint, since the page draw methods return early while it is 0.
     */
private static void restoreState() {
        swingMeterState = demoSavedFields[0];

        countdownMode = demoSavedFields[1];

        takeClub(demoSavedFields[2]);

        actorPool[0].startSequence(demoSavedFields[3]);

        refreshPage();

        swingMeterValue = demoSavedFields[5];

        lockedSwingPower = demoSavedFields[6];

        cursorRow = demoSavedFields[7];

        aimPowerPercent = demoSavedFields[8];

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

            // Page 3 puts the swing meter in state 6 and locks it. Every other page resets swingMeterState
            // to 2 and offsets swingMeterValue by half of aimPowerPercent (0x320000 after startSwingDemo), except
            // page 0, which uses 0.
            if (menuPage == 3) {
                swingMeterState = 6;

                swingMeterValue = 0;

                lockedSwingPower = aimPowerPercent;
            }

            else {
                swingMeterState = 2;

                swingMeterValue = menuPage == 0 ? 0 : aimPowerPercent >> 1;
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
                drawSpriteCentered(g, 24, 120, 228);

                paintSlot(0, g, 120, 228);

                drawMeter(g, 10, -62);

                break;
            }

            case 1: {
                drawSpriteCentered(g, 24, 120, 208);

                paintSlot(0, g, 120, 208);

                sprites[19].drawFrame(g, 58, 31, 160, 0, 0, 0);

                sprites[19].drawFrame(g, 59, 209, 160, 0, 0, 0);

                break;
            }

            case 2: {
                drawSpriteCentered(g, 24, 120, 228);

                paintSlot(0, g, 120, 228);

                drawMeter(g, 10, -62);

                sprites[19].drawFrame(g, 61, 209, 205, 0, 0, 0);

                break;
            }

            case 3: {
                drawSpriteCentered(g, 24, 120, 228);

                paintSlot(0, g, 120, 228);

                drawMeter(g, 0, -62);

                sprites[19].drawFrame(g, 61, 67, 210, 0, 0, 0);

                break;
            }

            case 4: {
                drawSpriteCentered(g, 0, 120, 130);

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
     * The bonus counts only while isHumanGolfer(playerOnTurn) holds. It is added both to creditBalance and to
     * careerTallies[6], the running total shown in drawDetailStats.
     */
private static void addBonus(int value) {
        if (!isHumanGolfer(playerOnTurn)) {
            return;
        }

        creditBalance += value;

        careerTallies[6] += value;
    }

    private static void resetStats() {
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
                // Integer.MAX_VALUE marks a slot with no record. drawStatsTable leaves such cells
                // blank, and recordResult keeps the minimum.
                bestScores[i][j] = Integer.MAX_VALUE;
            }
        }

        for (int k = 0; k < careerTallies.length; k++) {
            careerTallies[k] = 0;
        }
    }

    private static void recordResult(boolean win) {
        // Automatic play never changes the stats.
        if (careerNotStarted) {
            return;
        }

        if (pendingScore > 0) {
            addBonus(pendingScore);
            pendingScore = 0;
        }

        if (win) {
            int pno = -1;

            if (roundFormat == 0) {
                // A best-score slot is picked only at difficulty 0, from fields 6 and 7 of the
                // current level entry. (1, 9) gives 0, (10, 18) gives 1 and (1, 18) gives 2. Any
                // other pair records no best score.
                int sn0 = levelTable[courseIndex][currentEvent][6];

                int sn1 = levelTable[courseIndex][currentEvent][7];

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
                if (bestScores[courseIndex][pno] > cardTotals[0]) {
                    bestScores[courseIndex][pno] = cardTotals[0];
                }
            }

            if (isGoalMet()) {
                // columnSize gives 2 for a match-play event, so this counts match-play wins.
                int stage = columnSize(roundFormat);

                if (stage == 2) {
                    careerTallies[5]++;
                }
            }
        }

        // Counts the outcome stored in grid row 0 at column roundHoleIndex, whether or not the run
        // was won.
        byte ch = grid[0][roundHoleIndex];

        if (ch == (byte)(-1)) {
            careerTallies[0]++;
        }

        else if (ch == (byte)(-2)) {
            careerTallies[1]++;
        }

        else if (ch == (byte)(-3)) {
            careerTallies[2]++;
        }
    }

    private static void checkRecord() {
        if (careerNotStarted) {
            return;
        }

        if (!isHumanGolfer(playerOnTurn)) {
            return;
        }

        // No record is checked when shotOutcome is 1 or 2, or when the swing accuracy is outside -4 to
        // 4.
        if (shotOutcome == 2 || shotOutcome == 1 || getSwingAccuracy() < -4 || getSwingAccuracy() > 4) {
            return;
        }

        int addScore = 0;

        String msg = null;

        // Club group 4 counts only when shotOutcome is 3, and it compares with careerTallies[4] for a
        // 3000 bonus. Other club groups compare with careerTallies[3] for 2000. A higher bestTime is
        // the better record in both cases.
        if (clubGroup == 4) {
            if (shotOutcome == 3) {
                if (bestTime > careerTallies[4]) {
                    careerTallies[4] = bestTime;

                    addScore = 3000;

                    msg =

                        getString(149) + " " + formatChar

                        (1) + formatCountWithUnit(bestTime) + formatChar

                        (0);
                }
            }
        }

        else if (bestTime > careerTallies[3]) {
            careerTallies[3] = bestTime;

            addScore = 2000;

            msg =

                getString(148) + " " + formatChar(1) + formatCountWithUnit(bestTime) + formatChar(0);
        }

        // msg is set in both branches that make addScore positive, so it is never null here. The
        // stats are synced only after the new record and bonus are in place.
        if (addScore > 0) {
            addBonus(addScore);

            msg = msg + "\n\n + " + formatNumber(addScore);

            showDialog(msg, getString(147), -1, 160, 5, true,

                60);

            resumeState = roundState;
            startTimedPause(60, resumeState);

            queueSoundEffect(5);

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

        fontSprite.drawText(g, getString(17), 50, 132, 17);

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

        fontSprite.drawText(g, careerTallies[0] + "", 224, 82, Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 93, bw, 1);

        fontSprite.drawText(g, getString(290), 14, 104,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, careerTallies[1] + "", 224, 104,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 115, bw, 1);

        fontSprite.drawText(g, getString(291), 14, 126,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, careerTallies[2] + "", 224, 126,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 137, bw, 1);

        fontSprite.drawText(g, getString(292), 14, 148,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, formatCountWithUnit(careerTallies[3]), 224, 148,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 159, bw, 1);

        fontSprite.drawText(g, getString(293), 14, 170,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, formatCountWithUnit(careerTallies[4]), 224, 170,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 181, bw, 1);

        fontSprite.drawText(g, getString(294), 14, 192,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, careerTallies[5] + "", 224, 192,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 203, bw, 1);

        // Only the bonus total row uses palette 7; palette 0 is restored for the last row.
        fontSprite.setPaletteIndex(7);

        fontSprite.drawText(g, getString(295), 14, 214,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, formatNumber(careerTallies[6]), 224, 214,

            Graphics.RIGHT | Graphics.VCENTER);

        g.fillRect(5, 225, bw, 1);

        fontSprite.setPaletteIndex(0);

        fontSprite.drawText(g, getString(300), 14, 236,

            Graphics.LEFT | Graphics.VCENTER);

        fontSprite.drawText(g, remainingBonus() + "", 224, 236,

            Graphics.RIGHT | Graphics.VCENTER);
    }

    private static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int transform, int destX, int destY, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }
    public static SpriteFont buttonSprite;
    public static int pendingScreen = -1;
    public static int cursorY;
    public static int selectionCount;
    public static int[] rowHeights = {22, 20, 22, 22};
    public static int[][] pairTables = new int[2][];
    public static int phaseTimer;
    public static int[] scoreRow;
    public static int animTimer;
    public static int idleTimer;
    public static int[] recordCounters;
    public static SpriteFont holeIntroSheet;
    public static Sprite holeIntroSprite;
    public static int panelX;
    public static int panelY;
    public static long codeValue;
    public static long rangeValue;
    // The save record: 16 bytes of settings, holeStates, then the blocks below in the order
    // syncRecordStore writes them; eventRankBonus holds one byte per event of each course.
    public static final int OFFSET_EVENT_STATES = 16 + itemCount * 4;
    public static final int OFFSET_COURSE_POINTS = OFFSET_EVENT_STATES + itemCount * 4;
    public static final int OFFSET_EVENT_RANK_BONUS = OFFSET_COURSE_POINTS + itemCount * 4;
    public static final int OFFSET_BEST_SCORES = OFFSET_EVENT_RANK_BONUS + levelTable[0].length + levelTable[1].length;
    public static final int OFFSET_COUNTERS = OFFSET_BEST_SCORES + itemCount * 3 * 4;
    public static final int OFFSET_CLEARED = OFFSET_COUNTERS + 7 * 4;
    public static final int OFFSET_POSITIONS = OFFSET_CLEARED + 1;
    public static final int OFFSET_HINT = OFFSET_POSITIONS + 241;
    public static final int RECORD_SIZE = OFFSET_HINT + 1;

    private static void initLayout() {
        slideOffset = 0;
        baseX = 190;
        endX = 240;
        endY = 165;
        offsetX = 22 + minimapWidth;
        panelX = 0;
        panelY = 190 + abs(holeIntroPinY) - bonusLeft / 2;
        int width;
        // Subtraction binds before the shifts: the difference loses its low 16 bits, then is
        // halved.
        maxTick = (width = targetPos[1] - originPos[1] >> 16 >> 1) / 100;
        // Rounds to the nearest hundred with exact halves down: 250 gives 2 ticks, 251 gives 3.
        if (width % 100 > 50) {
            maxTick++;
        }
        // width must not be zero or this divides by zero.
        tickSpacing = minimapTeeHoleSpan * 100 / width;
        // paintTitle draws ticks 0..maxTick, so colorRamp needs at least 8 entries.
        if (maxTick > 7) {
            maxTick = 7;
        }
        loadResources("/mnmp");
        holeIntroSheet = new SpriteFont();
        holeIntroSheet.loadData(getChunk(0), 0);
        holeIntroSheet.buildPaletteImages(0, 0, -1, -1);
        holeIntroSprite = new Sprite(holeIntroSheet, 0, 0, null);
        // 18 frames per set; courseIndex must be 0 or 1. courseIndex 1 with aimAngle 40 gives
        // frame 22.
        int frame = binaryValues[courseIndex] * 18 + aimAngle % 18;
        holeIntroSprite.startSequence(frame);
        holeIntroSprite.setPosition(endX, endY);
        // holeIntroSheet must be built before releasing, since its data comes from the loaded chunk.
        releaseResources();
        resetCounters(1);
    }

    public static int mode;

    private static void updateTransition() {
        slideOffset += 5;
        endX -= 5;
        panelX += 10;
        // Slides 5 pixels per tick and clamps each value at its end position.
        if (slideOffset > 22) {
            slideOffset = 22;
        }
        if (endX < 167) {
            endX = 167;
        }
        if (panelX > offsetX) {
            panelX = offsetX;
        }
        holeIntroSprite.setPosition(endX, endY);
        holeIntroSprite.update(clock);
        if (isKeyPressed(-13631489)) {
            switchGameState(0);
            setMode(5);
            // paintTitle draws holeIntroSprite, so it must not run once these are dropped.
            holeIntroSprite = null;
            holeIntroSheet = null;
        }
        if (slideOffset > 22 || endX < 167 || panelX > offsetX) {
            resetCounters(1);
        }
    }

    private static void paintTitle(Graphics graphics) {
        setClipRect(graphics, 0, 0, 240, 320);
        backgroundSprite.drawFrame(graphics, 3, 120, 160, 0, 0, 0);
        // Anchor 6 places the image by its left edge, vertically centred on baseX.
        graphics.drawImage(minimapImage, slideOffset, baseX, 6);
        int x = holeIntroPinX + slideOffset;
        int y = cursorBaseY + baseX - (bonusLeft >> 1);
        sprites[19].drawFrame(graphics, 34, x, y, 0, 0, 0);
        holeIntroSprite.paint(graphics);
        selectSprite.drawFrame(graphics, 1 + binaryValues[courseIndex], 20, 40, 0, 0, 0);
        for (int i = 0; i <= maxTick; i++) {
            paintScaleMark(graphics, i, panelX, panelY - tickSpacing * i);
        }
        // The result panel appears only once the slide has reached its 22-pixel end.
        if (slideOffset >= 22) {
            paintResultPanel(graphics, roundHoleIndex, 121, 33, 108, 70);
        }
        // blinking prompt at the bottom of the screen
        if (mode == 0 && frameCounter % 14 < 7) {
            titleFont.setPaletteIndex(0);
            String text = getString(82);
            titleFont.layoutText(text, 230);
            titleFont.drawLayout(graphics, text, SpriteFont.layoutBuffer, 120, 315, 0, -1, 33);
        }
    }

    private static void paintScaleMark(Graphics graphics, int index, int x, int y) {
        setPaintColor(graphics, colorRamp[index]);
        graphics.fillRect(x + 0, y, 1, 1);
        // Segments of width 1, 2, 3 and 39 with one-pixel gaps, ending in a 3x3 mark centred on y.
        graphics.fillRect(x + 1 + 1 + 0, y, 2, 1);
        graphics.fillRect(x + 3 + 2 + 0, y, 3, 1);
        graphics.fillRect(x + 6 + 3 + 0, y, 39, 1);
        graphics.fillRect(x + 6 + 3 + 39 + 0, y - 1, 3, 3);
        iconSprite.setPaletteIndex(0);
        SpriteFont font;
        Graphics g;
        String text;
        int textX;
        int textY;
        int textMode;
        // With marks closer than 10 pixels only the first label (below the mark) and the last
        // (above) are drawn, so labels do not overlap.
        if (tickSpacing < 10 && index != maxTick) {
            if (index != 0) {
                return;
            }
            font = iconSprite;
            g = graphics;
            text = formatCountWithUnit(index * 100);
            textX = x + 6 + 4 + 39 + 0;
            textY = y + 2;
            textMode = 24;
        } else {
            font = iconSprite;
            g = graphics;
            text = formatCountWithUnit(index * 100);
            textX = x + 6 + 4 + 39 + 0;
            textY = y - 2;
            textMode = 40;
        }
        font.drawText(g, text, textX, textY, textMode);
    }

    private static void paintResultPanel(Graphics graphics, int index, int x, int y, int w, int h) {
        // colorIndex indexes binaryValues, so choiceIds entries and courseIndex must be 0 or 1.
        int colorIndex = roundKind == 0 ? choiceIds[index] : courseIndex;
        int slotId = entryValue(index);
        drawBorderedBox(graphics, x, y, w, h);
        int centerX = x + w / 2;
        SpriteFont sprite;
        int palette;
        // The current column is drawn with palettes 1 and 0, all others with 2.
        if (index == roundHoleIndex) {
            sprite = menuSprite;
            palette = 1;
        } else {
            sprite = menuSprite;
            palette = 2;
        }
        sprite.setPaletteIndex(palette);
        y += 4;
        menuSprite.drawText(graphics, getString(35 + binaryValues[colorIndex]), centerX, y, 17);
        y += 15;
        menuSprite.drawText(graphics, getString(39 + slotId), centerX, y, 17);
        SpriteFont sprite2;
        int palette2;
        if (index == roundHoleIndex) {
            sprite2 = menuSprite;
            palette2 = 0;
        } else {
            sprite2 = menuSprite;
            palette2 = 2;
        }
        sprite2.setPaletteIndex(palette2);
        if (selectedIndex == 15) {
            y += menuSprite.getFrameHeight(0) + 8;
            menuSprite.drawText(graphics, formatCountWithUnit(pathDistance(originPos, targetPos)), centerX, y, 17);
            y += 15;
        } else {
            y += 20;
        }
        menuSprite.drawText(graphics, new StringBuffer().append(getString(162)).append(" ").append(readFrameByte(colorIndex, slotId)).toString(), centerX, y, 17);
    }

    private static void fillPatternBuffer(int value) {
        // 256 entries form one 16x16 ARGB tile for fillTiledRegion.
        if (patternBuffer == null) {
            patternBuffer = new int[256];
        }
        // The buffer is always filled with one value, so checking entry 0 is enough to skip a
        // refill.
        if (patternBuffer[0] != value) {
            for (int i = 0; i < patternBuffer.length; i++) {
                patternBuffer[i] = value;
            }
        }
    }

    // Fills the region with 16x16 tiles of the pattern buffer, clipped to the current clip.
private static void fillTiledRegion(Graphics graphics, int x, int y, int w, int h) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip becomes the overlap of the region and the current clip, so tiles running past
        // the region edge are cut off.
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int right;
        int rightW;
        if (x + w < clipX + clipWidth) {
            right = x;
            rightW = w;
        } else {
            right = clipX;
            rightW = clipWidth;
        }
        int clipW = right + rightW - (x > clipX ? x : clipX);
        int bottom;
        int bottomH;
        if (y + h < clipY + clipHeight) {
            bottom = y;
            bottomH = h;
        } else {
            bottom = clipY;
            bottomH = clipHeight;
        }
        graphics.setClip(left, top, clipW, bottom + bottomH - (y > clipY ? y : clipY));
        for (int px = x; px < w + x; px += 16) {
            for (int py = y; py < h + y; py += 16) {
                // processAlpha true lets the alpha bits of the pattern blend with what is already
                // drawn. The last tile of a row or column is cut at the region's edge.
                graphics.drawRGB(patternBuffer, 0, 16, px, py, Math.min(16, x + w - px), Math.min(16, y + h - py), true);
            }
        }
        // Restores the caller's clip exactly.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static long decodeDirectBits(int count) {
        long result = 0L;
        for (int i = count; i > 0; i--) {
            rangeValue >>= 1;
            result <<= 1;
            if (codeValue >= rangeValue) {
                codeValue -= rangeValue;
                result |= 1L;
            }
            // Keeps range at or above 2^24 by shifting in one input byte, the same rule decodeBit
            // uses.
            if (rangeValue < 16777216L) {
                rangeValue <<= 8;
                codeValue = codeValue << 8 | inputData[inputPos++] & 0xff;
            }
        }
        return result & ~0L;
    }

    private static int decodeBit(int index) {
        int prob = probabilities[index] & 0xffff;
        // bound splits the range by the 11-bit probability; the adapted probability moves 1/32 of
        // the way toward the decoded bit.
        long bound = (rangeValue >> 11) * prob;
        int bit = 0;
        int newProb;
        if (codeValue < bound) {
            rangeValue = bound;
            newProb = prob + (2048 - prob >> 5);
        } else {
            rangeValue -= bound;
            codeValue -= bound;
            newProb = prob - (prob >> 5);
            bit = 1;
        }
        if (rangeValue < 16777216L) {
            codeValue = codeValue << 8 | inputData[inputPos++] & 0xff;
            rangeValue <<= 8;
        }
        probabilities[index] = (short) newProb;
        return bit;
    }

    /**
     * Walks a binary tree of 2^bits nodes from index 1; subtracting 1 << bits leaves the value,
     * most significant bit first.
     */
private static int decodeBitTree(int base, int bits) {
        int m = 1;
        for (int i = bits; i > 0; i--) {
            m = m + m + decodeBit(base + m);
        }
        return m - (1 << bits);
    }

    /**
     * Same tree walk, but bits are assembled least significant first.
     */
private static int decodeReverseTree(int base, int bits) {
        int m = 1;
        int result = 0;
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(base + m);
            m = m + m + bit;
            result |= bit << i;
        }
        return result;
    }

    /**
     * Yields 0..7 and 8..15 from 3-bit trees chosen by posBit, or 16..271 from an 8-bit tree;
     * callers add 2.
     */
private static int decodeDistance(int base, int len) {
        if (decodeBit(base + 0) == 0) {
            return decodeBitTree(base + 2 + (len << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (len << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    // Unpacks LZMA data; the header holds the properties byte and the unpacked size.
private static byte[] decompressLzma(byte[] compressed) {
        // Not reentrant: the decoder state lives in static fields, so only one decode may run at a
        // time.
        int outSize = 0;
        Object unusedRef = null;
        if (compressed == null) {
            return null;
        }
        inputData = compressed;
        // Bytes 5..8 hold the low 32 bits of the unpacked size, little-endian; bytes 1..4 and
        // 9..12 are never read.
        for (int j = 0; j < 4; j++) {
            outSize += (inputData[j + 5] & 0xff) << j * 8;
        }
        // The properties byte is (pb * 5 + lp) * 9 + lc; for example 93 gives pb 2, lp 0, lc 3.
        int props = inputData[0] & 0xff;
        int pb = 0;
        for (; props >= 45; props -= 45) {
            pb++;
        }
        int lp = 0;
        for (; props >= 9; props -= 9) {
            lp++;
        }
        int lc = props;
        if (probabilities == null) {
            probabilities = new short[16384];
        }
        byte[] out = new byte[outSize];
        // 1846 fixed entries plus 768 per literal context; lc 3 with lp 0 needs 7990. lc + lp
        // above 4 would exceed the 16384-entry table.
        int probCount = 1846 + (768 << lc + lp);
        int state = 0;
        int afterMatch = 0;
        byte prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int pbMask = (1 << pb) - 1;
        int lpMask = (1 << lp) - 1;
        int unusedCounter = 0;
        // Probabilities are 11-bit, so 1024 means an even chance; only the first probCount entries
        // are reset, the rest keep old values.
        for (int j = 0; j < probCount; j++) {
            probabilities[j] = 1024;
        }
        // Compressed data starts after the 13-byte header; the first five bytes prime the 32-bit
        // range coder.
        inputPos = 13;
        codeValue = 0L;
        rangeValue = 4294967295L;
        for (int j = 0; j < 5; j++) {
            codeValue = codeValue << 8 | inputData[inputPos++] & 0xff;
        }
        // Each pass emits either one literal byte or one match; indices below 192 are the match
        // flags per state and position.
        while (outPos < outSize) {
            int posBit = outPos & pbMask;
            if (decodeBit(0 + (state << 4) + posBit) == 0) {
                // Literal contexts use the low lp bits of the position and the top lc bits of the
                // previous byte.
                int literal = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                // Literal state update: states 0..3 go to 0, 4..9 drop by 3, 10..11 drop by 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Right after a match the literal is decoded against the byte at distance rep0
                // until the first bit that differs, then as a plain literal.
                if (afterMatch != 0) {
                    int sym = 1;
                    int matchByte = out[outPos - rep0] & 0xff;
                    do {
                        int matchBit = matchByte >> 7 & 1;
                        matchByte <<= 1;
                        int bit = decodeBit(literal + (1 + matchBit << 8) + sym);
                        sym = sym << 1 | bit;
                        if (matchBit != bit) {
                            for (; sym < 256; sym = sym + sym | decodeBit(literal + sym)) {}
                            break;
                        }
                    } while (sym < 256);
                    prevByte = (byte) sym;
                    afterMatch = 0;
                } else {
                    int sym = 1;
                    while ((sym = sym + sym | decodeBit(literal + sym)) < 256) {}
                    prevByte = (byte) sym;
                }
                out[outPos++] = prevByte;
                continue;
            }
            afterMatch = 1;
            int len;
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // A zero here is a one-byte copy from rep0 with no length decoded.
                    if (decodeBit(240 + (state << 4) + posBit) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = out[outPos - rep0];
                        out[outPos++] = prevByte;
                        continue;
                    }
                } else {
                    // Reusing rep1..rep3 moves that distance to rep0 and shifts the others down,
                    // keeping the four most recent distances in order.
                    int tmp;
                    if (decodeBit(216 + state) == 0) {
                        tmp = rep1;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            tmp = rep2;
                        } else {
                            tmp = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = tmp;
                }
                len = decodeDistance(1332, posBit);
                state = state < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = decodeDistance(818, posBit);
                int slot;
                int dist;
                // The first 4 slots are the distance itself; higher slots give numBits extra bits
                // on a base, e.g. slot 9: numBits 3, base 24, range 24..31.
                if ((slot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                    int numBits = (slot >> 1) - 1;
                    int base = (2 | slot & 1) << numBits;
                    int low;
                    // Slots from 14 up read all but the last 4 extra bits directly, then 4 bits
                    // from the shared reverse tree at 802.
                    dist = slot < 14 ? base + decodeReverseTree(688 + base - slot - 1, numBits)
                            : (low = (int) (base + (decodeDirectBits(numBits - 4) << 4))) + decodeReverseTree(802, 4);
                } else {
                    dist = slot;
                }
                rep0 = dist;
                // Distances are stored one above the coded value; a coded value of -1 wraps rep0
                // to 0, which ends decoding.
                rep0++;
            }
            if (rep0 == 0) {
                break;
            }
            // Coded lengths start at 2; the copy also stops at outSize so a long match cannot
            // overrun the buffer.
            len += 2;
            do {
                prevByte = out[outPos - rep0];
                out[outPos++] = prevByte;
            } while (--len > 0 && outPos < outSize);
        }
        return out;
    }

    // Saves (true) or loads (false) the game state in the record store.
private static void syncRecordStore(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        if (save) {
            saveRecordBuffer = new byte[RECORD_SIZE];
            // Version byte; a record with another version or length is ignored on load.
            saveRecordBuffer[0] = 4;
            saveRecordBuffer[1] = (byte) (isFlipped ? 1 : 0);
            saveRecordBuffer[2] = (byte) difficulty;
            saveRecordBuffer[3] = (byte) (careerNotStarted ? 1 : 0);
            saveRecordBuffer[4] = careerGolfer;
            writeShort(saveRecordBuffer, 5, careerGolferStats);
            writeInt(saveRecordBuffer, 7, creditBalance);
            saveRecordBuffer[11] = careerCompletionState;
            writeInt(saveRecordBuffer, 12, courseStates);
            for (int i = 0; i < itemCount; i++) {
                writeInt(saveRecordBuffer, 16 + i * 4, holeStates[i]);
            }
            for (int i = 0; i < itemCount; i++) {
                writeInt(saveRecordBuffer, OFFSET_EVENT_STATES + i * 4, eventStates[i]);
            }
            for (int i = 0; i < itemCount; i++) {
                writeInt(saveRecordBuffer, OFFSET_COURSE_POINTS + i * 4, coursePointTotals[i]);
            }
            int k = 0;
            for (int row = 0; row < eventRankBonus.length; row++) {
                for (int col = 0; col < eventRankBonus[row].length; col++) {
                    saveRecordBuffer[OFFSET_EVENT_RANK_BONUS + k] = eventRankBonus[row][col];
                    k++;
                }
            }
            for (int row = 0; row < itemCount; row++) {
                for (int col = 0; col < 3; col++) {
                    writeInt(saveRecordBuffer, OFFSET_BEST_SCORES + 4 * (row * 3 + col), bestScores[row][col]);
                }
            }
            for (int row = 0; row < 7; row++) {
                writeInt(saveRecordBuffer, OFFSET_COUNTERS + 4 * row, recordCounters[row]);
            }
            saveRecordBuffer[OFFSET_CLEARED] = (byte) (cleared ? 1 : 0);
            // Positions are stored as one byte each, so values outside -128..127 are truncated and
            // come back sign-extended.
            for (int row = 0; row < 241; row++) {
                saveRecordBuffer[OFFSET_POSITIONS + row] = (byte) lastPositions[row];
            }
            saveRecordBuffer[OFFSET_HINT] = (byte) (hintShown ? 1 : 0);
            try {
                // Only the first record is used: overwritten when present, added when the store is
                // empty.
                if ((enumeration = (store = RecordStore.openRecordStore("PG10", true))
                        .enumerateRecords(null, null, false)).hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveRecordBuffer, 0, saveRecordBuffer.length);
                } else {
                    store.addRecord(saveRecordBuffer, 0, saveRecordBuffer.length);
                }
            } catch (Exception ex) {}
        } else {
            // Defaults are set first, so a missing or mismatched record leaves the fresh-level
            // values.
            initLevel(false);
            try {
                if ((enumeration = (store = RecordStore.openRecordStore("PG10", true))
                        .enumerateRecords(null, null, false)).hasNextElement()) {
                    saveRecordBuffer = store.getRecord(enumeration.nextRecordId());
                    byte version;
                    if ((version = saveRecordBuffer[0]) == 4 && saveRecordBuffer.length == RECORD_SIZE) {
                        isFlipped = saveRecordBuffer[1] == 1;
                        difficulty = saveRecordBuffer[2];
                        careerNotStarted = saveRecordBuffer[3] == 1;
                        careerGolfer = saveRecordBuffer[4];
                        careerGolferStats = readShort(saveRecordBuffer, 5);
                        creditBalance = readInt(saveRecordBuffer, 7);
                        careerCompletionState = saveRecordBuffer[11];
                        courseStates = readInt(saveRecordBuffer, 12);
                        for (int i = 0; i < itemCount; i++) {
                            holeStates[i] = readInt(saveRecordBuffer, 16 + i * 4);
                        }
                        for (int i = 0; i < itemCount; i++) {
                            eventStates[i] = readInt(saveRecordBuffer, OFFSET_EVENT_STATES + i * 4);
                        }
                        for (int i = 0; i < itemCount; i++) {
                            coursePointTotals[i] = readInt(saveRecordBuffer, OFFSET_COURSE_POINTS + i * 4);
                        }
                        int k = 0;
                        for (int row = 0; row < eventRankBonus.length; row++) {
                            for (int col = 0; col < eventRankBonus[row].length; col++) {
                                eventRankBonus[row][col] = saveRecordBuffer[OFFSET_EVENT_RANK_BONUS + k];
                                k++;
                            }
                        }
                        for (int row = 0; row < itemCount; row++) {
                            for (int col = 0; col < 3; col++) {
                                bestScores[row][col] = readInt(saveRecordBuffer, OFFSET_BEST_SCORES + 4 * (row * 3 + col));
                            }
                        }
                        for (int row = 0; row < 7; row++) {
                            recordCounters[row] = readInt(saveRecordBuffer, OFFSET_COUNTERS + 4 * row);
                        }
                        cleared = saveRecordBuffer[OFFSET_CLEARED] == 1;
                        for (int row = 0; row < 241; row++) {
                            lastPositions[row] = saveRecordBuffer[OFFSET_POSITIONS + row];
                        }
                        hintShown = saveRecordBuffer[OFFSET_HINT] == 1;
                    }
                }
            } catch (Exception ex) {}
        }
        // Runs after both save and load so the enumeration and store are always released.
        try {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
        saveRecordBuffer = null;
        System.gc();
    }

    private static void startFromKeyInput() {
        int keyCode = 0;
        // The first matching key wins, so the order sets priority when several are held.
        if (isKeyPressed(1028)) {
            keyCode = 21;
        } else if (isKeyPressed(2304)) {
            keyCode = 32;
        } else if (isKeyPressed(4112)) {
            keyCode = 23;
        } else if (isKeyPressed(8256)) {
            keyCode = 24;
        } else if (isKeyPressed(32768)) {
            keyCode = 26;
        } else if (isKeyPressed(81952)) {
            keyCode = 25;
        }
        // Only a true result changes screen; any exception leaves the screen unchanged.
        try {
            boolean purchased;
            if (purchased = Platform.isPurchased(keyCode)) {
                changeScreen(16, false);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void paintHelp(Graphics graphics) {
        try {
            Platform.drawScreen(graphics);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void beginGameIfPurchased() {
        if (isKeyPressed(81952)) {
            if (Platform.isAvailable()) {
                stopEffectSound();
                resetAnimations();
                setMode(13);
                // Set before saving so the flag is written to the record.
                hintShown = true;
                syncRecordStore(true);
                Platform.showNotice(getString(81), 0);
                return;
            }
            changeScreen(16, false);
        }
    }

    private static void paintMessage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        int previousPalette = fontSprite.currentPalette;
        messageText = getString(288);
        short[] lines = fontSprite.layoutText(messageText, 230);
        fontSprite.setPaletteIndex(8);
        fontSprite.drawLayout(graphics, messageText, lines, 120, 160, 0, -1, 3);
        // Restores the caller's palette so later text keeps its colour.
        fontSprite.setPaletteIndex(previousPalette);
    }

    public static MIDlet midlet;
    public static Thread loop;

    public GameCanvas(MIDlet m) {
        midlet = m;
        midletVersion = m.getAppProperty("MIDlet-Version");
        setFullScreenMode(true);
        ResourceLoader.init(m);
        TrigMath.initTables();
        choiceIds = roundHoleCourses = new int[18];
        groundHitEffects = new int[256];
        strokeCounts = cpuWaypointRange = pathEnd = new int[2];
        cpuToleranceTable = new int[][] {{8, 3 << 16}};
        pieceFlags = new int[2][3];
        shotPathPoints = trailPoints = shotPoints = new int[1000][];
        cpuShotRecords = cpuShotTable = new int[20][];
        originPos = ballPos = restPos = currentBallPos;
        anchorPos = playerPos;
        keyCodes = new int[8];
        simBallVelocity = ballVelocity = new int[3];
        angularMomentum = ballSpin = new int[3];
        simBallPos = ballPosition;
        groundNormal = new int[3];
        acceleration = new int[3];
        launchDirection = new int[3];
        windForce = new int[3];
        spinPush = new int[2];
        obstacleHits = new int[64];
        resultTimer = -1;
        standingsOrder = rankOrder = new int[10];
        paletteCycle = new int[1];
        glyphX = new int[128];
        glyphY = new int[128];
        glyphVelX = new int[128];
        glyphVelY = new int[128];
        glyphDirX = new int[128];
        glyphDirY = new int[128];
        glyphFrame = new int[128];
        glyphTargetX = new int[128];
        glyphTargetY = new int[128];
        glyphBounces = new int[128];
        markerPositions = shotPoints;
        viewEyePos = new int[3];
        axisVec = new int[3];
        deltaVec = new int[3];
        rightDeltaVec = new int[3];
        leftEdgeDir = new int[3];
        rightEdgeDir = new int[3];
        lineBuffer = new int[800];
        greenTarget = new int[3];
        greenEye = new int[3];
        cameraEye = new int[3];
        greenMatrix = new int[12];
        viewMatrix = new int[12];
        gridHeight = new int[400];
        gridOnGreen = new int[400];
        gridScreenX = new int[400];
        gridScreenY = new int[400];
        aimLineX = new int[24];
        aimLineY = new int[24];
        menuStack = new int[8];
        selectionStack = new int[8];
        slotEntries = new int[18];
        itemLabels = new String[18];
        helpLines = new int[18];
        // Rows with no value to show (options help, about, statistics, reset) keep -1.
        for (int i = 0; i < 18; i++) {
            helpLines[i] = -1;
        }
        holeStates = new int[itemCount * 2];
        eventStates = new int[itemCount];
        coursePointTotals = new int[itemCount];
        eventRankBonus = new byte[itemCount][];
        bestScores = new int[itemCount][3];
        recordCounters = careerTallies = new int[7];
        lastPositions = savedEventRecord = savedRound = new int[241];
        // The saved round copies the round's holes, scorecard and players (saveState).
        recordHoles = roundHoles;
        recordGrid = grid;
        recordScores = cardTotals;
        recordFlags = cellFlags;
        recordValues = playerTypeFlags;
        // A new event clears the scorecard and its ranking (resetTables).
        progressGrid = grid;
        progressScores = cardTotals;
        progressFlags = cellFlags;
        progressSlots = rankOrder;
        // Shop prices of a stat's next level, by its level now (5 and 6 are the top and buy nothing).
        statUpgradePrices = new int[] {2000, 3000, 4500, 6500, 9000, 9000, 9000};
        slotDeltas = new int[] {0x1, 0x10, 0x100, 0x1000};
        demoSavedFields = new int[9];
        // The help's swing demo can open before any round (startGame makes them anew per hole).
        aimPoint = aimTarget = aimPos = aimCursorPoint = new int[3];
        mapViewOrigin = new int[3];
        slotBounds = new int[][] {{77, 78}, {64, 65}, {74, 76}};
        backdropImage = Image.createImage(264, 374);
        backdropBuffer = backdropImage.getGraphics();
        offscreenImage = backImage = backdropImage;
        offscreenGraphics = backdropBuffer;
        foregroundImage = Image.createImage(216, 166);
        foregroundBuffer = foregroundImage.getGraphics();
        hudImage = Image.createImage(154, 38);
        hudGraphics = hudImage.getGraphics();
        hudPixels = new int[154 * 38];
        setMode(0);
    }

    public void start() {
        Display.getDisplay(midlet).setCurrent(this);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * paint runs the game logic, so each pass repaints once; clock counts the passes for the round
     * timers and the sprite player (which takes anything under one tick as one tick), elapsedTime
     * is the pass's length in the sprite player's unit (4096 per ms).
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            clock++;
            elapsedTime = (now - last) << 12;
            last = now;
            repaint();
            serviceRepaints();
            if (fullscreenFlag) {
                fullscreenFlag = false;
                if (midlet instanceof ProjectMain) {
                    ((ProjectMain) midlet).quit();
                } else {
                    ((GloftPG09) midlet).destroyApp(true);
                }
            }
            try {
                Thread.sleep(Math.max(1, 66 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    public static synchronized void pause(int reason) {
        effectsSuspended = true;
        pauseMusic();
    }

    public static synchronized void resume(int reason) {
        effectsSuspended = false;
        resumeMusic();
    }

    /**
     * Another screen over the canvas pauses the game; a hide that leaves the canvas shown (setting
     * it current again) does not.
     */
    protected void hideNotify() {
        if (!isShown()) {
            pause(0);
        }
    }

    protected void showNotify() {
        resume(0);
    }

    public static void destroy() {
        loop = null;
        stopMusicTrack();
        stopSoundEffect();
    }

    public static void shutdown() {
        soundStreams = null;
        releaseResources();
    }
}
