import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // ---- Layout / misc constants ----
    public static final int[] binaryValues = {0, 1};
    // Accessed through a typed null so the initializers do not forward-reference other members
    public static final int maxIndex = ((GameCanvas) null).pairCount + 1;
    public static final int lastRow = maxIndex - 1;
    public static final int cellSize = adjustValue(-27) / 3;
    public static final int MAX_SPEED_CAP = ((GameCanvas) null).spriteTypeCount;
    public static final int STEP_SIZE = 75 / (((GameCanvas) null).spriteTypeCount + 2);

    public static int tickCount;
    public static SpriteFont mainSheet;
    public static int selectedIndex = -1;
    public static int scrollValue1;
    public static int scrollValue2;

    // ---- Timing ----
    public static long clock;

    public static int selectedItem2 = -1;
    public static SpriteFont[] sprites2;
    public static int keyState;
    public static int activeMask;
    public static int heldKeys;
    public static int releasedKeys;
    public static int[] buttonStates = new int[4];
    public static int levelIndex2;
    public static byte[][] grid = new byte[10][18];
    public static int phase;
    public static int[] playerPos = new int[3];
    public static int[][] objectTable;
    public static Sprite[] actors;
    public static int cursorRow;
    public static int lastCheckpoint = -1;

    // ---- Grid state ----
    public static int boardWidth;
    public static int boardHeight;
    public static byte[] frameIds = null;
    public static byte[] frameFlags;
    public static SpriteFont currentMusic = null;
    public static short[] cellTiles = null;
    public static byte[] levelData = null;
    public static byte[] cellFlagBits;
    public static SpriteFont activeBanner = null;
    public static byte[] levelData2 = null;
    public static int bgOffsetX;
    public static int animFrame2;
    public static byte[] backBuffer2;
    public static byte[] bgTileB;
    public static SpriteFont hudSheet;

    // ---- Game state ----
    public static int gameState;
    public static int[] cameraTarget = new int[3];
    public static int[] flagWords = new int[10];
    public static int[] enemyX = new int[2];
    public static byte[][] layerDataA = new byte[7][];
    public static int frameCounter;
    public static short[] backgroundTiles;
    public static int animIndex;
    public static int pendingActions;
    public static int cursorFrame;
    public static int keyFrameIndex;
    public static int cursorDir;
    public static int appState;
    public static int elapsedTime;
    public static long lastTick;
    public static int stateIndex;

    // ---- Car simulation state ----
    public static int dirtyFlags;
    public static boolean cameraFlag;
    public static int bannerX;
    public static int angleFrom;
    public static int dragSpeedX;
    public static int dragSpeedY;
    public static int zoomLevel;
    public static int[] carPos;
    public static int[] cameraPos;
    public static Sprite mainActor;
    public static Sprite effectActor;
    public static int angle;
    public static boolean headingPending;
    public static int bearing;
    public static boolean crashed2;
    public static int[][] animTable;
    public static boolean hasFocus;
    public static boolean hitFlag;
    public static int highlightIndex;
    public static boolean dirty;
    public static int[] lineBuffer;
    public static int lastHighlight;
    public static int[] flagArray;
    public static int[] lineEnds;
    public static int lastMouseX;
    public static int lastEvent;
    public static int dirty2;
    public static int drawRate;
    public static int hintCount2;
    public static int carryOverTime;
    public static boolean canRestart;

    // ---- Graphics/resources ----
    public static Image backImage;
    public static Graphics backBuffer;
    public static Graphics targetGraphics;
    public static SpriteFont mainFont;
    public static SpriteFont altFont;
    public static int[] panelValues;
    public static int panelState;
    public static int panelActive;
    public static boolean canPickup;

    /**
     * Fills lineEnds with the per-row steps drawRoad adds each frame. The last 2 entries (mode 0)
     * or 4 entries (mode 1) get 0, mode 0 adds two half steps, and the rest get the full step.
     * With 8 entries in mode 0 this gives [n, n, n, n, n/2, n/2, 0, 0]. levelIndex2 must be 0 or
     * 1, and lineEnds needs at least 4 entries.
     */
    private static void shiftHistory(int newest)
    {
        int last;
        if (binaryValues[levelIndex2] == 0)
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
        if (binaryValues[levelIndex2] == 0)
        {
            lineEnds[j--] = newest >> 1;
            lineEnds[j--] = newest >> 1;
        }
        for (; j >= 0; j--)
        {
            lineEnds[j] = newest;
        }
    }

    private static void drawRoad(Graphics g, int startY)
    {
        // Row positions in flagArray are 16.16 values. They stand still while gameState is 2 or
        // 18, or while cursorDir is 0.
        if (gameState != 2 && gameState != 18 && cursorDir != 0)
        {
            for (int i = animFrame2 - 1; i >= 0; i--)
            {
                flagArray[i] += lineEnds[i];
            }
        }
        int baseAngle = angle;
        // One full row of bgOffsetX tiles at 22 pixels is the period the scroll wraps to.
        int rowPixels = bgOffsetX * 22;

        int bgIndex = 0;
        int screenY = startY - animFrame2 * 22;
        for (int row = 0; row < animFrame2; row++)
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
                int tileFlag = bgTileB[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                hudSheet.drawTile(g, backBuffer2[cell], x, screenY, tileFlag);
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
        // The labelled block provides early exits. crashed2 is cleared first, so it is true only
        // on the call that ended a round.
        label0:
        {
            crashed2 = false;
            if (!isPreRace())
            {
                break label0;
            }
            if ((activeMask & 1) != 0)
            {
                startRound();
                break label0;
            }
            if (gameState != 0)
            {
                break label0;
            }
            if ((activeMask & 0x20000) != 0)
            {
                hasFocus = !hasFocus;
            }
            if ((activeMask & 0x40000) != 0)
            {
                selectPrevBall();
                dirtyFlags |= 2;
                cameraFlag = true;
            }
            if ((activeMask & 0x80000) != 0)
            {
                selectNextBall();
                dirtyFlags |= 2;
                cameraFlag = true;
            }

            // Steering sets a fixed ±15. Pushing on while angle already sits at the ±120 limit
            // stops in a trial and otherwise counts as a crash and restarts the round.
            if ((keyState & (16|0x1000)) != 0)
            {
                dragSpeedX = 15;
                if (angle <= -120)
                {
                    if (isTrial())
                    {
                        dragSpeedX = 0;
                    }
                    else
                    {
                        crashed2 = true;
                        startRound();
                        break label0;
                    }
                }
            }
            else if ((keyState & ((1<<6)|(1<<13))) != 0)
            {
                dragSpeedX = -15;
                if (angle >= 120)
                {
                    if (isTrial())
                    {
                        dragSpeedX = 0;
                    }
                    else
                    {
                        crashed2 = true;
                        startRound();
                        break label0;
                    }
                }
            }
            else
            {
                dragSpeedX = 0;
            }

            // dragSpeedY ramps by 1 per call up to ±10. Releasing the keys resets it to 0 at once.
            if ((keyState & (4|0x400)) != 0)
            {
                dragSpeedY++;
                if (dragSpeedY > 10)
                {
                    dragSpeedY = 10;
                }
            }
            else if ((keyState & (0x100|0x800)) != 0)
            {
                dragSpeedY--;
                if (dragSpeedY < -10)
                {
                    dragSpeedY = -10;
                }
            }
            else
            {
                dragSpeedY = 0;
            }
        }
    }

    private static void updateCar()
    {
        if (cameraFlag)
        {
            bannerX = angleOfFixed(cameraPos[0] - playerPos[0], (cameraPos[1] - playerPos[1]));
            zoomLevel = distance2(playerPos, cameraPos);
            dragSpeedX = 0;
            dragSpeedY = 0;
        }
        if (isBlocked(0x333))
        {
            dragSpeedX = 0;
        }
        int dragX = dragSpeedX;
        normalizeAngle();

        // zoomLevel is 16.16 fixed point. Each drag step adds one whole unit, the floor is 65536
        // (1.0), and the ceiling is scaledRange(currentSpeedLimit()) whole units.
        zoomLevel += dragSpeedY << 16;
        if (zoomLevel < 65536)
        {
            zoomLevel = 65536;
        }
        int maxZoom;
        if ((zoomLevel > (maxZoom = (scaledRange(currentSpeedLimit()) << 16))))
        {
            zoomLevel = maxZoom;
        }
        int i;
        if ((i = (dragX != 0 || dragSpeedY != 0 ? 1 : 0)) != 0)
        {
            setCameraTarget(zoomLevel >> 16);
            dirtyFlags |= 2;
        }
        if (i != 0 || cameraFlag)
        {
            int j;
            // The products are taken as long because a cosine times a 16.16 zoom can exceed 32
            // bits.
            long l = (long)cosFixed(j = bannerX) * (long)zoomLevel >> 11;
            long l1 = (long)sinFixed(j) * (long)zoomLevel >> 11;
            cameraPos[0] = playerPos[0] + (int)l;
            cameraPos[1] = playerPos[1] - (int)l1;
            clampScroll();
            dirty = true;
        }

        if (dragSpeedX != 0)
        {
            // Angles here use 4096 steps per turn. 1500 * 120 / 480 = 375 is the difference that
            // maps to the full ±120 deflection. When isTypeTwo(playerPos) holds, the threshold is
            // 208 instead.
            int j = (isTypeTwo(playerPos) ? 832 : 1500) * 120 / 480;
            int k;
            if ((k = (angleFrom - bannerX)) < -j)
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
            if (angle > -120 && angle < 120)
            {
                bearing = angleOfFixed(cameraPos[0] - carPos[0],
                        (cameraPos[1] - carPos[1]));
            }
            updateHeading();
            headingPending = false;
            dirtyFlags |= 2;
        }
        int distance;
        // This must follow the cameraPos update, because the hit test consumes the dirty flag set
        // there.
        checkObjectHits(distance = pathDistance(carPos, cameraPos));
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
        decrementCountdown();
        cameraFlag = false;
        mainActor.update(clock);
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
        if (!isIdle(phase) || !dirty || isTrial())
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
                int alpha = 128 - (128 * (int)approxSqrt((long)((objectTable[index][5] << 16) / distSq)) >> 8);
                int bounds2[] = animTable[alpha];
                SpriteFont sprites = selectSprite(index);
                if (objectTable[index][8] < 0)
                {
                    break;
                }
                int j2 = sprites.getRunLength(objectTable[index][8]);
                for (int i2 = 0; i2 < j2; i2++) {
                    if (sprites != null && sprites.getRunLengthAt(objectTable[index][8]) > 0)
                    {
                        sprites.readColor(boundBox, objectTable[index][8], i2);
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

    private static void drawDetailStats(Graphics g)
    {
        if (selectedIndex == 4)
        {
            if ( !isActiveMode() )
            {
                return;
            }
        }
        SpriteFont sprites;
        int j  = (sprites = sprites2[19]).getGlyphAdvance(0);
        int k = 320 - sprites.getGlyphOffset(0)-1;
        // The frame moves up one pixel for half of every 16 stage steps, so it alternates between
        // two heights.
        if (getStageIndex()%16 < 8)
        {
            k--;
        }
        sprites.drawFrame(g, 0, j+0, k, 0, 0, 0);
    }

    private static void drawRegion(int x, int y, int width, int height) {
        setClipRect(backBuffer, x, y, width, height);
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
                currentMusic.drawTile(graphics, frameId, screenX, screenY, flags);
            }

            int tileValue = (int) cellTiles[cellIndex] & 0xffff;
            if (tileValue != 65535) {
                byte tileFlag = 0;
                // Tile values at or past backgroundTiles.length are drawn without transform bits.
                if (tileValue < backgroundTiles.length) {
                    tileFlag = cellFlagBits[cellIndex >> 2];
                    tileFlag = (byte) (tileFlag >> 6 - ((cellIndex & 3) << 1) & 3);
                }
                activeBanner.drawTile(graphics, tileValue, screenX, screenY, tileFlag);
            }
        }
    }

    /**
     * Keeps the 12 by 17 tile window (left column dirty2, top row drawRate) around a point given
     * in 16-pixel units. It redraws only the tiles that scroll in. A move of a whole window or
     * more, or a pending canRestart, redraws everything.
     */
    private static void scrollView(int mouseX, int mouseY) {
        int boardW = boardWidth;
        int boardH = boardHeight;
        boolean jumpRequested = canRestart;
        int dx;
        int tileCount;
        int screenCol;
        if (!jumpRequested) {
            // Any leftward offset scrolls. (-dx + 15) >> 4 rounds up, so dx = -17 gives 2 columns.
            dx = mouseX - (dirty2 << 4);
            if (dx < 0) {
                tileCount = (-dx + 15) >> 4;
                if (tileCount >= 12) {
                    jumpRequested = true;
                } else {
                    dirty2 -= tileCount;
                    hintCount2 -= tileCount;
                    // hintCount2 must stay within 0..11, just as carryOverTime must stay within
                    // 0..16.
                    if (hintCount2 < 0) hintCount2 += 12;
                    screenCol = dirty2;
                    redrawTiles(screenCol, drawRate, tileCount, 17);
                }
            } else if (dx > 18) {
                // Scrolling right starts only past 18 pixels: dx = 33 gives (33 - 1) >> 4 = 2
                // columns. The count is then cut so the window's right edge stops at boardW.
                tileCount = (dx - 1) >> 4;
                if (tileCount >= 12) {
                    jumpRequested = true;
                } else {
                    if (dirty2 + 12 + tileCount > boardW) {
                        tileCount = boardW - 12 - dirty2;
                    }
                    dirty2 += tileCount;
                    hintCount2 += tileCount;
                    if (hintCount2 >= 12) hintCount2 -= 12;
                    // Only the columns that just entered are redrawn. After a shift to dirty2 = 7
                    // with tileCount = 2, that is columns 17 and 18.
                    screenCol = dirty2 + 12 - tileCount;
                    redrawTiles(screenCol, drawRate, tileCount, 17);
                }
            }
        }
        if (!jumpRequested) {                       // only continue if no jump needed
            // Vertical scrolling mirrors the horizontal case with 17 rows. Scrolling down waits
            // for 40 pixels, and dy = 49 gives (49 - 17) >> 4 = 2 rows.
            int dy = mouseY - (drawRate << 4);
            if (dy < 0) {
                tileCount = (-dy + 15) >> 4;
                if (tileCount >= 17) {
                    jumpRequested = true;
                } else {
                    drawRate -= tileCount;
                    carryOverTime -= tileCount;
                    if (carryOverTime < 0) carryOverTime += 17;
                    screenCol = dirty2;
                    int screenRow = drawRate;
                    redrawTiles(screenCol, screenRow, 12, tileCount);
                }
            } else if (dy > 40) {
                tileCount = (dy - 17) >> 4;
                if (tileCount >= 17) {
                    jumpRequested = true;
                } else {
                    if (drawRate + 17 + tileCount > boardH) {
                        tileCount = boardH - 17 - drawRate;
                    }
                    drawRate += tileCount;
                    carryOverTime += tileCount;
                    if (carryOverTime >= 17) carryOverTime -= 17;
                    screenCol = dirty2;
                    int screenRow = drawRate + 17 - tileCount;
                    redrawTiles(screenCol, screenRow, 12, tileCount);
                }
            }
        }
        if (jumpRequested) {
            dirty2 = mouseX >> 4;
            drawRate = mouseY >> 4;
            hintCount2 = 0;
            carryOverTime = 0;
            if (dirty2 > boardW - 12) {
                // A point past the last full window pins the window to the board edge and turns
                // the overflow into the ring offset. canPickup then forces both offsets back to 0.
                hintCount2 = dirty2 - (boardW - 12);
                dirty2 = boardW - 12;
            }
            if (drawRate > boardH - 17) {
                carryOverTime = drawRate - (boardH - 17);
                drawRate = boardH - 17;
            }
            if (canPickup) {
                hintCount2 = 0;
                carryOverTime = 0;
            }
            // A board shorter than 17 rows leaves drawRate negative here. Only the 17 + drawRate
            // rows from row 0 are redrawn.
            boolean targetC = drawRate < 0;
            int redrawCol;
            int redrawRow;
            int redrawW;
            int redrawH;
            if (targetC) {
                redrawCol = dirty2;
                redrawRow = 0;
                redrawW = 12;
                redrawH = 17 + drawRate;
            } else {
                redrawCol = dirty2;
                redrawRow = drawRate;
                redrawW = 12;
                redrawH = 17;
            }
            redrawTiles(redrawCol, redrawRow, redrawW, redrawH);
        }
        // canRestart asks for one full redraw and is cleared here. lastMouseX and lastEvent keep
        // the point for drawWorld.
        canRestart = false;
        lastMouseX = mouseX;
        lastEvent = mouseY;
    }

    private static void redrawTiles(int x, int y, int w, int h) {
        int boardW = boardWidth;
        int endX = x + w;
        int endY = y + h;
        // The requested area is first cut to the 12 by 17 tile window at (dirty2, drawRate). An
        // area wholly outside it draws nothing.
        if (x < dirty2) {
            x = dirty2;
        }
        if (endX > dirty2 + 12) {
            endX = dirty2 + 12;
        }
        if (y < drawRate) {
            y = drawRate;
        }
        if (endY > drawRate + 17) {
            endY = drawRate + 17;
        }
        if (x >= endX || y >= endY) {
            return;
        }
        drawRegion(0, 0, 264, 374);

        // Board cells are stored row by row, so cell (col, row) is col + row * boardWidth. This
        // offset advances by boardW for each row.
        int seduceGuilt = (y * boardW);
        // The back buffer is a ring of 12 by 17 tiles of 22 pixels (264 by 374). hintCount2 and
        // carryOverTime are the ring slots of the window's first column and row, so board column x
        // lands in slot (x + hintCount2 - dirty2) % 12.
        int pathId = toUnitBase((x + (hintCount2 - dirty2)) % 12);
        // This local hides the static animFrame2 used by drawRoad. Here it is the pixel row of the
        // first dirty tile.
        int animFrame2 = toUnitBase((y + (carryOverTime - drawRate)) % 17);
        int totalTiles;
        int pierceArmor;
        // Single-column and single-row strips, as sent by scrollView, use their own loops. The
        // general case walks columns, then rows, wrapping pixel positions at 264 and 374.
        if (w == 1) {
            for (pierceArmor = animFrame2, totalTiles = y; totalTiles < endY; totalTiles++) {
                if (pierceArmor >= 374) {
                    pierceArmor -= 374;
                }
                drawCell(backBuffer, x + seduceGuilt, pathId, pierceArmor);
                seduceGuilt += boardW;
                pierceArmor += 22;
            }
        } else if (h == 1) {
            for (pierceArmor = pathId, totalTiles = x; totalTiles < endX; totalTiles++) {
                if (pierceArmor >= 264) {
                    pierceArmor -= 264;
                }
                drawCell(backBuffer, totalTiles + seduceGuilt, pierceArmor, animFrame2);
                pierceArmor += 22;
            }
        } else {
            int rowOffset;
            for (pierceArmor = pathId, totalTiles = x; totalTiles < endX; totalTiles++) {
                if (pierceArmor >= 264) {
                    pierceArmor -= 264;
                }
                rowOffset = seduceGuilt;
                int pixelY = animFrame2;
                for (int row = y; row < endY; row++) {
                    if (pixelY >= 374) {
                        pixelY -= 374;
                    }
                    drawCell(backBuffer, totalTiles + rowOffset, pierceArmor, pixelY);
                    rowOffset += boardW;
                    pixelY += 22;
                }
                pierceArmor += 22;
            }
        }
        // the buffer wraps, so the dirty area may split into up to four blocks
        int wrapStartX = (x + hintCount2 - dirty2) % 12;
        int wrapEndX = ((endX - 1) + hintCount2 - dirty2) % 12 + 1;
        int wrapStartY = (y + carryOverTime - drawRate) % 17;
        int wrapEndY = ((endY - 1) + carryOverTime - drawRate) % 17 + 1;
        int redrawX;
        int redrawY;
        int redrawW;
        int redrawH;
        // Worked example: with hintCount2 = 10 and dirty2 = 0, columns 0 to 3 give wrapStartX = 10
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
        int wrapped = x - hintCount2;
        if (wrapped < 0) {
            wrapped += 12;
        }
        int col = wrapped + dirty2;
        int pixelX = col << 4;
        wrapped = y - carryOverTime;
        if (wrapped < 0) {
            wrapped += 17;
        }
        int row = wrapped + drawRate;
        int pixelY = row << 4;
        switch (cursorRow) {
            case 1:
                drawTileAt(backBuffer, px, py, pixelX, pixelY, tileW, tileH);
                break;
            default:
                break;
        }
    }

    private static void drawWorld(Graphics src) {
        targetGraphics = src;
        int baseLeft = toUnitBase(hintCount2);
        int baseTop = toUnitBase(carryOverTime);
        // The point is in 16-pixel board units, while buffer tiles are 22 pixels, hence the 22/16
        // rescale. An offset of 8 into the first tile becomes 11 buffer pixels.
        int left = baseLeft + (lastMouseX - dirty2 * 16) * 22 / 16;
        int top = baseTop + (lastEvent - drawRate * 16) * 22 / 16;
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
     * The panel is replaced and any overlay is cleared. panelValues must already hold at least one
     * entry.
     */
    private static void setPanel(SpriteFont panel, int value) {
        mainFont = panel;
        panelActive = 1;
        panelValues[0] = value;
        altFont = null;
    }

    private static void setOverlay(SpriteFont overlay, int newState) {
        altFont = overlay;
        panelState = newState;
    }
}
