import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable{

    public static final int[] binaryValues = {0, 1};
    public static final int itemCount = binaryValues.length;
    public static final int maxIndex = GameCanvas.pairCount + 1;
    public static final int lastRow = maxIndex - 1;
    public static final int cellOffset = abs(-27) / 3;

    public static final int MAX_SPEED_CAP = itemCount;

    /**
     * 75 / 4 = 18 with integer division.
     */
    public static final int STEP_SIZE = 75 / (itemCount + 2);

    public static int frameCounter3 = 1500;

    public static int elapsedTicks;

    public static int tickCounter;

    public static SpriteFont activeScreen;

    public static SpriteFont menuSprite;
    
    public static int frameCounter4;
    
    public static int currentMenu = -1;

    public static int score;

    // Time value passed to the sprites when they are advanced.
    public static long clock;

    public static int selectedItem2 = -1;

    // The sprites.
    public static SpriteFont[] sprites;
    
    public static int startCursor = -1;

    public static int keyState;
    public static int lastInputs;
    public static int lastKey = -1;

    public static int scrollOffset = 0;
    
    public static int animTick = 0;

    public static int[] byteTable;

    // A pseudo-random number generator.
    public static Random random = new Random();
    
    // Arctangent table for angle computation.
    public static byte[] angleTable;

    // Pool of sprite slots.
    public static Sprite[] actorPool = new Sprite[44];

    // Per-slot flags (0x20000 active, 0x40000 keep updating, 0x80000 free when finished).
    public static int[] actorStates = new int[44];

    // Cursor to the first free slot.
    public static int actorCount;

    // Current positions of the motions (10-bit fixed point).
    public static int[] movPosX = new int[4];
    // Motion style flags.
    public static int[] channelPitches = new int[4];

    // Flags indicating if each motion is still running.
    public static boolean[] movFlag = new boolean[4];

    // Start positions of the motions.
    public static int[] movPosY = new int[4];
    // Target positions of the motions.
    public static int[] movVelX = new int[4];
    // Step per update of the motions.
    public static int[] movTargetX = new int[4];

    public static byte[] extraBlob;

    public static int difficulty = 0;

    public static int activeSlot;

    public static int difficulty2;

    /**
     * 10 rows by 18 columns; fillColumn writes column columnCount.
     */
    public static byte[][] grid = new byte[10][18];
    // Sum of each row of the grid.
    public static int[] columnSums = new int[10];

    // Per row: change flag (2 bits) | rank (6 bits).
    public static byte[] cellFlags = new byte[10];

    // Currently active level (0 or 1).
    public static int currentLevel;

    public static int[] originPos = new int[3];
    public static int[] anchorPos = new int[3];

    // Horizontal offset applied when drawing slot 0.
    public static int comboMultiplier = 0;

    public static byte combatLevel;

    public static boolean assetsLoaded = false;

    /**
     * Rows are {threshold, min, max} as read by fillColumn, with thresholds ascending.
     */
    public static final int[][] damageTable = { { 0, -1, 4 },
            { 10, -1, 3 }, { 15, -2, 3 }, { 20, -2, 2 }, { 25, -2, 1 }, };

    public static int[] bulletXs;
    public static int[] targetPos;

    // Hit boxes, four values each (x, y, w, h).
    public static int[] hitBoxes = new int[40];
    /**
     * Must not exceed 10, the number of boxes hitBoxes can hold.
     */
    public static int hitBoxCount;

    // Number of entries in objectTable.
    public static int entryCount;

    public static int[][] objectTable;
    public static Sprite[] actors;
    public static int[][] animationFrames;
    
    public static int[][] animationTable = { { 0, 2, 6, 0, 0 },
            { 1, 3, 0, 40 },
            { 1, 1, 0, 2, 0 },
            { 3, 16, 16, 16, 0 }, };

    public static int[] lifeBars = new int[3];

    public static byte[] frameIds = null;
    public static byte[] frameFlags;
    public static SpriteFont currentMusic = null;
    public static byte[] defaultTiles = null;
    public static short[] cellTiles = null;
    public static byte[] cellFlagBits;

    public static SpriteFont activeBanner = null;

    public static short[] overlayMap = null;
    public static byte[] tileData = null;
    public static byte[] tileFlags = null;
    public static short[] blockMask = null;
    public static SpriteFont hudSheet;

    public static short[] cellValues = new short[10];

    public static int[] enemyX = new int[2];

    public static int[] enemyY = new int[2];

    public static byte[] byteFlags = new byte[2];

    public static int[][] rowCache = new int[2][];
    public static int[][] colCache = new int[2][];

    public static SpriteFont baseAtlas;
    public static SpriteFont defaultSprite;
    public static SpriteFont altSprite;
    public static SpriteFont backgroundRenderer;

    public static short[] shortTable;
    public static short[] remapTileIds;
    public static int[][] routeTable;

    public static Sprite activeSprite;
    
    public static byte[] ballStates;
    public static long distanceCache;
    public static int[] lookupTable;
    public static Image backgroundImage;
    public static int[] positionBuffer;

    public static short[] cellMap;
    public static int[] stateBuffer;
    public static int[] durationBuffer;
    public static int[] cycleBuffer;
    public static int[] itemBuffer;
    public static int[] pathBuffer;
    public static int[] cursorBuffer;

    public static int[][] candidateStates;

    public static int[][] enemyTable;
    public static short[] shortPool;

    public static short[] messageWidths;
    
    public static String currentLabel;

    public static String dialogMessage;

    // Index of the current grid column.
    public static int columnCount;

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
     * Creates a new sprite in the slot at the cursor with sprites[sprite_id]
     * and sequence seq_id, sets in_time, stores the low byte of border_type as
     * priority and the rest as flags, marks the slot active (0x20000), and
     * returns the slot id (-1 if the pool is full).
     */
    private static int createSlot(int sprite_id, int seq_id, int in_time,
            int border_type) {
        // A cursor of 44 means no slot is free.
        if (actorCount >= 44)
            return -1;
        actorPool[actorCount] = new Sprite();
        actorPool[actorCount].setSequence(sprites[sprite_id], seq_id);
        actorPool[actorCount].setLoopMode(in_time);
        actorPool[actorCount].priority = border_type & 0xFF;
        // Example: border_type 0x80005 gives priority 5 and state 0xA0000, meaning active and
        // freed when finished.
        actorStates[actorCount] = 0x20000 | (border_type & ~0xFF);
        int slot_id = actorCount;
        // Called with the cursor itself, so the cursor only moves forward past this now active
        // slot.
        advanceSlotCursor(slot_id);
        return slot_id;
    }

    /**
     * Reinitialises slot 'id' with sprites[sprite_id] and sequence seq_id, sets border_type, marks active (0x20000).
     */
    private static void configureSlot(int id, int sprite_id, int seq_id, int border_type) {
        if (actorPool[id] == null)
            actorPool[id] = new Sprite();
        actorPool[id].setSequence(sprites[sprite_id], seq_id);
        actorPool[id].priority = border_type & 0xFF;
        actorStates[id] = 0x20000 | (border_type & ~0xFF);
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
        actorPool[id].setFrame(frame);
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
            x += comboMultiplier;
        }
        actorPool[id].setPosition(x, y);
        actorPool[id].draw(g);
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
        if ((channelPitches[slot] & 4) != 0)
            return false;
        if ((channelPitches[slot] & 1) != 0) {
            if (!(movFlag[slot]))
                return movFlag[slot];
            // Snap to the target once the remaining distance is below one step, so an uneven step
            // cannot overshoot. With neither bit 1 nor bit 4 set, position and flag stay
            // unchanged.
            if (abs(movPosX[slot] - movVelX[slot]) < 
                    abs(movTargetX[slot])) {
                movPosX[slot] = movVelX[slot];
            } else
                movPosX[slot] += movTargetX[slot];
            if (movPosX[slot] == movVelX[slot])
                movFlag[slot] = false;
        }
        return movFlag[slot];
    }

    /**
     * Starts a motion towards dst. Style bit 4 jumps there at once; style
     * bit 1 moves linearly at the given speed.
     */
    private static void startSlotMotion(int slot, int dst, int style, int speed) {
        // Only style bit 4 finishes at once. Otherwise the current position, wherever a previous
        // motion left it, becomes the start.
        movFlag[slot] = (style & 4) == 0;
        if (!(movFlag[slot]))
            movPosX[slot] = dst << 10;
        movPosY[slot] = movPosX[slot];
        movVelX[slot] = dst << 10;
        channelPitches[slot] = style;
        if ((style & 1) != 0) {
            if (speed == 0)
                speed = 64;
            // Step = distance / (1024 / speed), so speed must be 1 to 1024, with 0 meaning 64;
            // above 1024 the divisor is 0 and the division throws. Example: dst 5 from 0 at speed
            // 64 gives 5120 / 16 = 320 per step, so 16 steps.
            speed = 1024 / speed;
            movTargetX[slot] = (movVelX[slot] - movPosY[slot]) / speed;
            return;
        }
    }

    /**
     * Returns the integer part of a motion's current position.
     */
    private static int slotPosition(int slot) {
        // >> floors, so -512 gives -1.
        return movPosX[slot] >> 10;
    }

    /**
     * Releases the level data and images.
     */
    private static void releaseResources2() {
        saveCursorReset();

        if (sprites[16] != null) {
        	sprites[16].frameImages = null;
        }
        assetsLoaded = false;
        frameIds = null;
        defaultTiles = null;
        frameFlags = null;
        currentMusic = null;
        activeBanner = null;
        cellTiles = null;
        cellFlagBits = null;
        backgroundRenderer = null;
        shortTable = null;
        remapTileIds = null;

        cellFlagBits = null;
        overlayMap = null;
        tileData = null;
        tileFlags = null;
        blockMask = null;
        baseAtlas = null;
        positionBuffer = null;
        cellMap = null;
        itemBuffer = null;
        cycleBuffer = null;
        stateBuffer = null;
        durationBuffer = null;
        objectTable = null;
        animationFrames = null;
        actors = null;
        candidateStates = null;
        bulletXs = null;
        targetPos = null;
        // routeTable and enemyTable are only emptied, not dropped, so both must exist here.
        for (int i = 0; i < routeTable.length; ++i)
            routeTable[i] = null;
        for (int i = 0; i < 2; ++i) {
            colCache[i] = null;
            rowCache[i] = null;
        }
        pathBuffer = null;
        cursorBuffer = null;
        for (int i = 0; i < enemyTable.length; ++i)
            enemyTable[i] = null;
        currentLabel = null;
        dialogMessage = null;
        shortPool = null;
        messageWidths = null;
        hudSheet = null;
        lookupTable = null;
        defaultSprite = null;
        altSprite = null;
        backgroundImage = null;
        System.gc();
    }

    
    private static byte readLevelByte(int idx)
    {
       return readFrameByte(activeSlot, idx);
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
       if (columnCount > 0)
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
    private static void saveCursor(int lev_id) {
        enemyX[lev_id] = originPos[0];
        enemyY[lev_id] = originPos[1];
        byteFlags[lev_id] = combatLevel;

    }

    /**
     * Restores origin and combat state saved for the specified level.
     */
    private static void restoreCursor(int lev_id) {
        int x = enemyX[lev_id], y = enemyY[lev_id];
        int val = cellValue(x, y);
        // originPos and anchorPos get identical arguments.
        setVector(originPos, x, y, val);
        setVector(anchorPos, x, y, val);
        combatLevel = byteFlags[lev_id];
    }

    /**
     * Alternates to the other level, unless that level's value is 10, in which case nothing changes.
     */
    private static void advanceRow() {

        int i = currentLevel;
        do {
            i = (i + 1) % 2;
        } while (i != currentLevel && getValueMask(i) == 10);
        if (i != currentLevel) {
            // Save must use the old currentLevel and restore the new one, hence this order.
            saveCursor(currentLevel);
            currentLevel = i;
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
        // Writes column columnCount without advancing it; columnCount must stay below 18, the grid
        // width.
        int x = columnCount;
        int cat;
        if ((cat = columnSize(mode)) == 2) {
            for (int i = 0; i < cat; ++i) {
                grid[i][x] = ballStates[i];
                columnSums[i] += grid[i][x];
            }
        } else if (cat == 10) {
            int i = 0;
            grid[0][x] = ballStates[0];
            columnSums[0] += grid[0][x];
            int t, l;
            for (i = 1; i < cat; ++i) {
                t = 0;
                short s1;
                s1 = cellValues[i];
                int value = lowNibble(s1) + secondNibble(s1)
                        + thirdNibble(s1) + fourthNibble(s1);
                // Picks the first row whose threshold (column 0) is at least the nibble sum; sums
                // above 25 use the last row. Example: sum 12 picks {15, -2, 3}, so the cell gets a
                // random value from -2 to 3.
                for (l = 0; l < damageTable.length; ++l) {
                    if (value <= damageTable[l][t]) {
                        break;
                    }
                }
                if (l >= damageTable.length)
                    l = damageTable.length - 1;
                t = randomInRange(damageTable[l][1], damageTable[l][2]);
                grid[i][x] = (byte) t;
                columnSums[i] += grid[i][x];
            }
        } else {
            int i = 0;
            grid[0][x] = ballStates[0];
            columnSums[0] += grid[0][x];
        }
        // Ranking uses the row count of difficulty2, not of mode.
        sortColumn(difficulty2);
    }

    /**
     * Ranks the rows by their sums, lowest first; rows with equal sums share a rank.
     */
    private static void sortColumn(int mode) {
        int cat;
        if ((cat = columnSize(mode)) <= 1)
            return;
        // -1 marks a row not ranked yet; rankOrder needs room for at least cat entries.
        int[] stopingPoints = new int[cat];
        for (int i = 0; i < stopingPoints.length; ++i)
            stopingPoints[i] = -1;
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
                int sum = columnSums[state];
                for (int i = 0; i < cat; ++i) {
                    if (stopingPoints[i] < 0 && columnSums[i] == sum) {
                        stopingPoints[i] = s;
                        setColumnState(i, s);
                        rankOrder[j++] = i;
                    }
                }
                state = -1;
            } else {
                int i = 0;
                for (; i <= stopingPoints.length - 1; ++i)
                    if (stopingPoints[i] < 0)
                        break;
                if (i > stopingPoints.length - 1) {
                    done = true;
                } else {
                    state = i;
                    for (int k = 0; k < cat; ++k) {
                        // Strict comparison keeps the lowest index among equal sums.
                        if (stopingPoints[k] < 0 && k != state) {
                            if (columnSums[state] > columnSums[k])
                                state = k;
                        }
                    }
                    int s = j;
                    stopingPoints[state] = s;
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

        if (isTypeTwo(o))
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
        // lifeBars is reused as scratch for the entry position and is overwritten on every call.
        setVector(lifeBars, objectTable[index][0], objectTable[index][1], 0);
        clipSegment(res, 3, seg1, seg2, lifeBars);
        if (res[0] == 0)
            return false;
        // Types other than 1, 0 and 31 never count as hits.
        switch (objectTable[index][3]) {
        case 1:
            if (isTypeTwo(originPos) == false) {
                clipSegment(res, 2, seg1, seg2, lifeBars);
                if (res[0] == 1) {
                    res[1] = index;
                    res[6] = 65536;
                    return true;
                }
            }
            break;
        case 0:
        case 31:
            // animationTable[1][1] is 3, so type 0 and 31 entries with a pathDistance below 3 are
            // skipped.
            if (pathDistance(originPos, lifeBars) >= animationTable[1][1]) {
                clipSegment(res, 1, seg1, seg2, lifeBars);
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

}
