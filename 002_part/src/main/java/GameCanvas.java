import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    public static int frameCounter3;
    public static int savedSlot;
    public static boolean fullscreenFlag = false;
    public static SpriteFont bannerSprite, gameScreen, helpScreen, buttonSprite2, selectSprite;
    public static SpriteFont confirmScreen, arrowLabel, fontSprite, titleFont, activeScreen;
    public static SpriteFont menuSprite, countLabel;
    public static String statusText;
    public static int frameCounter4;
    /**
     * Starts at -1, which is outside every array range, so it must be checked before it is used as
     * an index.
     */
    public static int currentMenu = -1;
    public static int selectedIndex = -1;
    public static int score;
    public static int cursorIndex;
    public static boolean isTouchDown = false;
    public static boolean needsRedraw = false;
    /**
     * Seven entries, kept parallel with flagMasks. The two tables agree at positions 0–3 and 6 and
     * differ only at 4 and 5 (0x80 and 0x200 here, 2 and 8 there).
     */
    public static int[] maskBitsA = {0x40000, 0x80000, 2, 8, 0x80, 0x200, 0x80000};
    public static int frameCounterC;
    public static int[] flagMasks = {0x40000, 0x80000, 2, 8, 2, 8, 0x80000};
    public static int cursorIndex2;
    public static long clock;
    public static long lastTickTime;
    public static boolean needsRedraw2 = false;
    public static int selectedItem2 = -1;
    public static SpriteFont[] sprites;
    public static long endTime;
    public static int cursorIndex3 = -1;
    public static int getTileN;
    public static int keyState;
    public static int keysPressed;
    public static int bonusCount2;
    private static int errorCodeA;
    private static int errorCodeB;
    public static int cameraMode;
    public static int[] resourceOffsets;
    public static byte[][] levelData;
    public static byte[] packedBytes;
    public static short[] charWidths;
    public static String[] stringTable;
    public static int cursorIndex4 = -1;
    public static boolean hasSave2;
    public static boolean hasTarget = false;
    /**
     * Starts at -2, not at the -1 used by the other index fields.
     */
    public static int actionCode = -2;
    public static boolean cheatEnabled = false;
    public static int lastAction = -1;
    public static Player music, gameMusic;
    public static ByteArrayInputStream[] soundStreams;
    public static String[] labelTexts;
    public static int[] effectQueue = new int[5];
    public static int scrollOffset = 0;
    public static int animTick = 0;
    public static int[] byteTable;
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
    public static int actorCount;
    /**
     * The arrays from here through ballMoved all have four slots, matching the four entries of
     * buttonWidths.
     */
    public static int[] buttonStates = new int[4];
    public static int[] channelPitches = new int[4];
    public static boolean[] flags = new boolean[4];
    public static int[] accelTable2 = new int[4];
    public static int[] ballSpeed = new int[4];
    public static int[] ballMoved = new int[4];
    public static byte[] extraBlob;
    public static int difficulty = 0;
    public static int levelIndex, levelIndex2, aimAngle, difficulty2;
    public static int cameraY;
    /**
     * Ten rows of 18 cells. The ten matches columnSums and cellFlags, which carry one entry per
     * row of this grid.
     */
    public static byte[][] grid = new byte[10][18];
    public static int[] columnSums = new int[10];
    public static byte[] cellFlags = new byte[10];
    public static int activeMask;
    public static int[] playerPos = new int[3];
    public static int[] carPrevPosition = new int[3];
    public static int comboMultiplier = 0;
    public static byte combatLevel;
    public static int cameraYaw, cameraPitch;
    public static boolean assetsLoaded = false;
    /**
     * Five rows of three. Column 0 rises 0, 10, 15, 20, 25, column 1 is never positive, and column
     * 2 falls 4, 3, 3, 2, 1. A lookup by threshold depends on column 0 staying in ascending order.
     */
    public static final int[][] damageTable = {{0, -1, 4}, {10, -1, 3}, {15, -2, 3}, {20, -2, 2}, {25, -2, 1}};
    public static int mapWidth, mapHeight;
    public static int[] bulletXs, targetPos;
    public static int bulletCount, replayCount;
    public static boolean isFoulActive;
    public static int[] hitBoxes = new int[40];
    public static int hitBoxCount;
    public static int animFrame;
    public static int[][] itemTable;
    public static int blockCount;
    public static Sprite[] actors;
    public static int[][] animationFrames;
    /**
     * Jagged table: row 1 has only four entries while the other rows have five, so index 4 exists
     * only in rows 0, 2 and 3.
     */
    public static int[][] animationTable = {{0, 2, 6, 0, 0}, {1, 3, 0, 40}, {1, 1, 0, 2, 0}, {3, 16, 16, 16, 0}};
    /**
     * One statement creates three separate arrays of length 3, so they do not share storage.
     */
    public static int[] lifeBars = new int[3], manaBars = new int[3], expBars = new int[3];
    public static int cursorRow;
    public static int currentIndex = -1;
    public static boolean waiting;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int mapWidthTiles;
    public static int tileCount;

    public static byte[] frameIds = null;
    public static byte[] frameFlags;
    public static SpriteFont currentMusic = null;
    public static byte[] defaultTiles = null;
    public static short[] cellTiles = null;
    public static byte[] saveData = null;
    public static byte[] cellFlagBits;
    public static SpriteFont activeBanner = null;
    public static short[] overlayMap = null;
    public static byte[] levelData2 = null;
    public static byte[] bufA = null;
    public static byte[] bufB = null;
    public static short[] blockMask = null;
    public static int bgOffsetX, animFrame2;
    public static byte[] backBuffer2;
    public static byte[] bgTileB;
    public static SpriteFont hudSheet;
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
    public static int[] cameraOffset2 = new int[3], cameraTarget2 = new int[3];
    public static int[] dimensions = new int[3];
    public static int[] posB = new int[3];
    public static int[] itemIcons = new int[10];
    public static short[] cellValues = new short[10];
    public static int[] frameTable = new int[10];
    public static int[] enemyX = new int[2], enemyY = new int[2];
    public static byte[] byteFlags = new byte[2];
    /**
     * Only the outer arrays are allocated here. Each of the two inner rows is null until it is
     * assigned, and the same holds for the seven entries of layerDataA and layerDataB.
     */
    public static int[][] rowCache = new int[2][], colCache = new int[2][];
    public static byte[][] layerDataA = new byte[7][];
    public static byte[][] layerDataB = new byte[7][];
    public static byte fillByte;
    public static String statusText2;
    public static int deltaTime;
    /**
     * Fifteen entries.
     */
    public static short[] bitPatterns = {4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484, 13345, 8514};
    /**
     * Twenty-seven entries, so this table and bitPatterns cannot be indexed in step.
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
    public static int[] blendCurveB = {0x2cccc, 0x28000, 0x23333, 0x1e666, 0x19999, 0x14ccc, 0x10000};
    public static int[] bitMasks;
    public static int bossPhase, bossTimer;
    public static int[] curveE;
    public static SpriteFont baseAtlas;
    public static SpriteFont defaultSprite;
    public static SpriteFont altSprite, buttonSprite3;
    public static SpriteFont backgroundRenderer;
    public static short[] shortTable2;
    public static short[] remapTileIds;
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
    public static int[] carAngle;
    public static int[] cellWeights;
    public static int[] cellRatios;
    public static int[] baseValues;
    public static int[] ballPositions;
    public static int[] normalVec;
    public static int[] carState;
    public static int[] velocity;
    public static int[] gravityForce;
    public static int[] angularMomentum;
    public static int[] cameraOffset;
    public static int frameCounter, frameDelay, checkpointIndex;
    public static boolean crashed;
    public static int airborneFrames, boostCount;
    public static byte aiLevel;
    public static int ammoCount;
    public static int[] driftVector;
    public static int comboWindow;
    public static int[][] routeTable;
    public static int checkpointTotal, cameraTarget, audioState;
    public static int lastResult, bestTime;
    public static int compassAngle;
    public static int attackIndex, lastCheckpoint2, fogState, eventCount;
    public static int firstTick, hitFlag2, animationId, cursorDir, comboCount;
    public static Sprite activeSprite;
    public static int[] keyCodes;
    public static int cameraX, cameraY2, cameraTargetX, cameraTargetY;
    public static int cameraYaw2, cameraLocked;
    public static int bonusValue, progressPercent, remainingPercent;
    public static int cursorX, blinkTimer;
    public static int countdownMode, countdownValue, actionCount, distanceBest, blinkCounter;
    public static boolean resultShown;
    public static byte[] resultData;
    public static boolean newRecord;
    public static int stageIndex, animPhase;
    public static long stageStartTime, stageEndTime;
    public static int attempts;
    public static boolean resultPending, recordSaved, bonusAwarded;
    public static int[] resultValues;
    public static Image backgroundImage;
    public static int bestStep;
    public static int cursorBaseY;
    public static int moveStage;
    public static int workValue;
    public static int pieceStage, applyPieceMove, advanceTurn, animFrame3;
    public static int bestBottom;
    public static int dirtyFlags, bestAngle, bestDepth;
    public static int[] bannerPixels;
    public static int bestScore, bufCount;
    public static int[] scoreBuffer;
    public static int mapColumns;
    public static int mapPadRows;
    public static int mapRows;
    public static int mapPadColumns;
    public static int[] mapBuffer;
    public static boolean cameraFlag;
    public static short[] tileIndices;
    public static int[] projectedX;
    public static int[] projectedY;
    public static int[] projectedZ;
    public static int[] projectedOrder;
    public static int aimX, aimSize, aimY;
    public static int ballScreenX, ballScreenY, frameCounter2, labelYOffset, bonusCount;
    public static int goalScreenY, playerScreenX, cacheIndex;
    public static int[] stepTable;
    public static int[] offsetTable;
    public static int animTick2, bgOffset, bannerX;
    public static int dragDirY, angleFrom, dragSpeedX, dragSpeedY, zoomLevel;
    public static int[] drawOrder;
    public static int activeTile, itemCount2;
    public static int[] carPos;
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
    public static int itemCount3, pickupCount;
    public static int lastSlot;
    public static int pickupTimer;
    public static int pickupIndex;
    public static int[] panelX, panelY, lastPositions;
    public static short[] panelTiles;
    public static int panelIndex;
    public static boolean cleared;
    public static int clearTimer, clearStage;
    public static int[] clearEffects;
    public static Sprite playerSprite;
    public static Sprite ballSprite;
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
    public static int markerHeight, markerOffset, markerY;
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
    public static int selectedItem;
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
    public static int columnCount, cellTotal;
    public static int cursorRow2, cursorCol;
    public static int bestIndex;
    public static int rowCount, rowOffset, columnOffset;
    public static SpriteFont boardFont;
    public static SpriteFont boardFontSmall;
    public static int[] choiceIds;
    public static int choiceCount, choiceIndex, choiceX, choiceY;
    public static boolean choiceMade;
    public static int choiceTimer;
    public static int[][] cellStates;
    public static int[][] slotBounds;
    public static byte[] cellValues2;
    public static int[][] cellLinks;
    public static int boardX, boardY, boardWidth, boardHeight, cellWidth, cellHeight, boardState;
    public static int[] boardScores;
    public static boolean boardReady;
    public static int roundIndex, roundCount, roundTimer, roundScore, roundBonus, roundTarget;
    public static int playerScore, opponentScore, playerTurn, turnTimer, turnCount;
    public static int moveCount, moveIndex, moveTarget;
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
    public static int optionCount;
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
     * These blank finals get no initializer here. The compiler requires each one to be assigned
     * exactly once during class initialization and rejects any read by simple name that comes
     * before that assignment.
     */
    public static final int[][][] levelTable;
    public static final int frameCountFinal;
    public static int[] bossHp;
    public static byte[][] bossFrames;
    public static byte bossType;
    public static int[] bestTable;
    public static int bossTarget;
    public static int[] itemCounts;
    public static int[] itemLevels;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static int itemCursor, targetState;
    public static boolean itemSelected;
    public static int nextFrom, selectedReturn;
    public static boolean itemUsed;
    public static int pickupX, helpIndex, scrollY, scrollLimit;
    public static String creditsText;
    public static short[] creditsLines;
    public static int[] creditsOffsets;
    public static int creditsIndex;
    public static int[] creditsWidths;
    public static int menuPage;
    public static boolean menuOpen;
    public static short coinCount;
    public static byte baseMode;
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
    public static final int[] colorRamp;
    public static int lastKeyState;
    private static int[] keyHistory;
    public static short[] probabilities;
    public static byte[] inputData;
    public static int inputPos;
    public static long elapsedTicks, totalTicks;

    /**
     * Like the group above, each of these constants is assigned exactly once during class
     * initialization. Because none has an initializer on its declaration, none is a compile-time
     * constant.
     */
    public static final int NO_INDEX;
    public static final int STEP_LIMIT;
    public static final int UNIT_SCALE;
    public static final int VIEW_HEIGHT;
    public static final int VIEW_DISTANCE;
    public static final int FOLLOW_DISTANCE;
    public static final int NEAR_PLANE;
    public static final int FAR_PLANE;
    public static final int FRAME_RATE;
    public static final int MIN_SPEED;
    public static final int MAX_TURN;
    public static final int GRIP_SCALE;
    public static final int BRAKE_RATE;
    public static final int MAX_RANGE;

    public static byte[] cachedBytes;

    public static boolean pollFlag;

    public static String messageText;

}
