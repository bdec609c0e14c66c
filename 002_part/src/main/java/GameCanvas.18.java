import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Turns the aim by a random angle whose bounds come from kickOffsets by terrain, plays the
     * move, then updates the per-piece entries from the result.
     */
    private static void applyPieceMove()
    {
        loadCandidate(trialX);
        // Terrain is looked up at the integer part of the fixed-point position.
        int terrain = terrainAt(playerPos[0] >> 16, playerPos[1] >> 16);
        int column = 0;
        int usedBit = 1;
        int row;
        if (terrain == 2)
        {
            row = specialRow(activeMask);
            column = 4;
            usedBit = 3;
        }
        else if (terrain != 0 && terrain != 3 && terrain != 6)
        {
            row = normalRow(activeMask);
        }
        else
        {
            row = flatRow(activeMask);
            column = 2;
            usedBit = 2;
            applySpeed(targetSpeed);
        }
        // Row 6 overrides the terrain row when, on terrain 2, entry 0 holds palette 2, or when
        // entry 2 is above zero.
        if (terrain == 2 && pieceFlags[activeMask][0] == 2 || pieceFlags[activeMask][2] > 0)
            row = 6;
        // kickOffsets holds six bytes per row, and the chosen column and the next give the low and
        // high bound. Row 1, column 2 reads entries 8 and 9.
        byte low = kickOffsets[row * 6 + column];
        byte high = kickOffsets[row * 6 + column + 1];
        int minSpread = low / 2;
        int maxSpread = high / 2;
        // Once this terrain's bit is set in entry 1, the lower bound drops to 0 and the spread can
        // be zero. usedBit 3 tests and later sets both bits.
        if ((pieceFlags[activeMask][1] & usedBit) != 0)
            minSpread = 0;
        int spread = randomRange(minSpread, maxSpread);
        if (randomInt(2) != 0)
            spread = -spread;
        // turn the aim point around the current position by the random spread
        subtractVector(aimPoint, playerPos);
        rotateVector(aimPoint, spread);
        addVector(aimPoint, playerPos);
        lastResult = computeFrame(trialY, trialX, targetSpeed, playerPos, aimPoint, searchActive, false, false, false, false, false, 9829);
        pieceFlags[activeMask][0] = paletteAt(playerPos);
        pieceFlags[activeMask][1] |= usedBit;
        int[] counters;
        int slot;
        int base;
        int add;
        // Results other than 1 and 2 clear entry 2 and set strokeCounts to trialFlag plus the old
        // bits 8–15. Results 1 and 2 add one to entry 2 instead.
        if (lastResult != 2 && lastResult != 1)
        {
            pieceFlags[activeMask][2] = 0;
            counters = strokeCounts;
            slot = activeMask;
            base = trialFlag;
            add = strokeCounts[activeMask] & 0xff00;
        }
        else
        {
            counters = pieceFlags[activeMask];
            slot = 2;
            base = counters[slot];
            add = 1;
        }
        counters[slot] = base + add;
    }

    private static void advanceTurn()
    {
        combatLevel++;
        actionCount++;
        // Results 1 and 2 raise combatLevel by three in total and force actionCount to 2.
        if (lastResult == 2 || lastResult == 1)
        {
            combatLevel += 2;
            actionCount = 2;
        }
        if (actionPending)
        {
            beginActionStep();
            return;
        }
        copyVector(lastAimPoint, aimPoint);
        if (trialY == 1)
            applyOffset(8);
        else
            updateRate();
        setPhase2(2);
        needsRedraw = false;
    }

    /**
     * Returns true only on a strict improvement whose landing palette is 1 or 2, which lets the
     * caller stop early. Landings on palette 3 and results 1 or 2 are never kept.
     */
    private static boolean tryPlacement(int heading, int mode, int candidate, int posY, int posX)
    {
        // heading is shifted by 16 to match the scale in which searchPosition compares moveCount2.
        int a1 = searchPosition(playerPos, candidateStates[candidate], heading << 16, posY, posX, mode);
        trials++;
        copyVector(trialPosition, checkpoints[checkpointTotal - 1]);
        if (lastResult == 2 || lastResult == 1)
            return false;
        int kind;
        if ((kind = paletteAt(trialPosition)) == 3)
            return false;
        int dist = pathDistance(targetPos, trialPosition);
        if (trialBest > dist)
        {
            trialBest = dist;
            trialX = posX;
            trialY = posY;
            targetSpeed = a1;
            foundBetter = true;
            copyVector(aimPoint, candidateStates[candidate]);
            if (kind == 1 || kind == 2)
                return true;
        }
        return false;
    }

    // binary search on the speed until the travelled distance is close enough to the limit
    private static int searchPosition(int[] pose, int[] target, int limit, int yIn, int xIn, int tolerance)
    {
        // lo and hi bracket the speed and tighten as probes land short or long.
        int lo = 4;
        int hi = 100;
        int iter = 0;
        int step = 10;
        int dir = 0;
        int speed = targetSpeed;
        int result;
        while (true)
        {
            int next;
            result = speed;
            computeFrame(yIn, xIn, speed, pose, target, searchActive, false, false, false, false, false, 9829);
            expansions++;
            // An overshoot is accepted at once when it stops on palette 1 or 2, no farther than
            // the distance from player to target.
            if (moveCount2 << 16 > limit)
            {
                int kind;
                if (((kind = paletteAt(checkpoints[checkpointTotal - 1])) == 1 || kind == 2) && moveCount2 <= pathDistance(playerPos, targetPos))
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
            if (abs((moveCount2 << 16) - limit) <= tolerance || iter >= 5)
            {
                next = result;
                break;
            }
        }
        return next;
    }

    private static void replayStoredMove()
    {
        loadStoredMove();
    }

    private static void beginActionStep()
    {
        actionPending = true;
        actionDone = true;
        dismissPanel();
        clearRouteState();
        resetCounters(0);
        // When active, results 0 and 3 advance to the last checkpoint and save it there; other
        // results move back to savedPos.
        if (isActive(activeMask))
            if (lastResult == 0 || lastResult == 3)
            {
                copyVector(playerPos, checkpoints[checkpointTotal - 1]);
                copyVector(savedPos, playerPos);
                if (lastResult == 3)
                {
                    flagWords[activeMask] |= 0xf0000000;
                    ballStates[activeMask] = (byte)(combatLevel - readLevelByte(bestTime));
                }
            }
            else
                copyVector(playerPos, savedPos);
        else
        {
            setPhase2(5);
            animPhase = 2;
            cameraTarget = checkpointTotal - audioState - 1;
            releaseEvents();
            int from = checkpoints[cameraTarget][0];
            int to = checkpoints[cameraTarget][1] - checkpoints[cameraTarget][2];
            if (isTypeTwo(savedPos))
                return;
            startRound();
            setViewPos(from, to);
            return;
        }
        boolean proceed = true;
        if (!hasFlag(activeMask) && actionCount == 1)
        {
            long dist;
            // 52000 is less than 1 << 16. Within that distance, on the first action of an
            // unflagged index, the position snaps onto the target and costs one extra level.
            if ((dist = pathDistanceLong(playerPos, targetPos)) <= 52000L)
            {
                copyVector(playerPos, targetPos);
                combatLevel++;
                flagWords[activeMask] |= 0xf0000000;
                ballStates[activeMask] = (byte)(combatLevel - readLevelByte(bestTime));
            }
            else if (dist >> 16 > distanceBest)
            {
                setPhase2(14);
                proceed = false;
            }
        }
        if (proceed)
        {
            animPhase = 5;
            setPhase2(-1);
        }
    }

    private static void recordTurn(int index)
    {
        // The byte cast wraps cellCountValue values above 127.
        combatLevel = (byte) cellCountValue;
        // Setting the top four bits marks this index as recorded.
        flagWords[index] |= 0xf0000000;
        ballStates[index] = (byte) (combatLevel - readLevelByte(bestTime));
    }

    private static void loadStoredMove()
    {
        // Reads one nine-int record in the layout stepSolver writes: trialY, trialX, targetSpeed,
        // then position, then aim point.
        int[] stored;
        trialY = (stored = cameraTargets[replayIndex++])[0];
        trialX = stored[1];
        targetSpeed = stored[2];
        playerPos[0] = stored[3];
        playerPos[1] = stored[4];
        playerPos[2] = stored[5];
        aimPoint[0] = stored[6];
        aimPoint[1] = stored[7];
        aimPoint[2] = stored[8];
        lastResult = computeFrame(trialY, trialX, targetSpeed, playerPos, aimPoint, searchActive, false, false, false, true, false, 9829);
        advanceTurn();
    }

    private static void beginSearch()
    {
        activeMask = 1;
        copyVector(playerPos, lookupRoute);
        cellCountValue = 0;
        replayIndex = 0;
        searchActive = true;
        if (isActive(activeMask))
            updateCameraPath();
    }

    /**
     * Runs the search states until one move is played and recorded. Returns true when no piece is
     * active or the move gave result 3.
     */
    private static boolean stepSolver()
    {
        if (!isActive(activeMask))
        {
            resetGame();
            return true;
        }
        setAccelIndex(flagWords[activeMask] - 1);
        searchState = 0;
        boolean done = false;
        while (!done)
        {
            // The last record slot is never written. When the table reaches it, the search
            // restarts from the beginning and searchActive is cleared.
            if (cellCountValue >= cameraTargets.length - 1)
            {
                beginSearch();
                searchActive = false;
                return false;
            }
            switch (searchState)
            {
            case 0:
                tryStartRoute();
                break;
            case 1:
                findRouteStep();
                break;
            case 2:
                handleInput();
                break;
            case 3:
                applyPieceMove();
                int[] checkpoint = checkpoints[checkpointTotal - 1];
                // The record is taken before playerPos moves to the checkpoint, so loadStoredMove
                // replays from the same start.
                cameraTargets[cellCountValue++] = new int[] {
                    trialY,
                    trialX,
                    targetSpeed,
                    playerPos[0],
                    playerPos[1],
                    playerPos[2],
                    aimPoint[0],
                    aimPoint[1],
                    aimPoint[2]
                };
                if (lastResult == 0 || lastResult == 3)
                    copyVector(playerPos, checkpoint);
                done = true;
                break;
            }
        }
        if (lastResult != 3)
            return false;
        resetGame();
        updateCameraPath();
        return true;
    }

    private static void compactTiles(short[] remap)
    {
        Hashtable table = new Hashtable();
        int added = 0;
        int base = remap.length;
        for (int cells = boardWidth * boardHeight, idx = 0; idx < cells; idx++)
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
                    // Each distinct (rotation, overlay tile) pair gets the next colorCount slot.
                    // The table is shared with compactTilesWithRemap and consumed by
                    // compactColors.
                    Integer cacheKey = new Integer((kBits << 30) | (tile & 65535));
                    if (!cacheTable.containsKey(cacheKey))
                    {
                        cacheTable.put(cacheKey, new Integer(colorCount & 65535));
                        colorCount++;
                    }
                }
            }
        }
        fitTileTable(remap, added + base);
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
            buildTileImage(saveBuffer, (short) srcTile, enemyTiles[tileBits], dst, flagBits, kBits);
            merged[dst] = defaultTiles[srcTile];
        }
        defaultTiles = merged;
        saveBuffer.releaseData();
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
        for (int cells = boardWidth * boardHeight, idx = 0; idx < cells; idx++)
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
                    if (!cacheTable.containsKey(cacheKey))
                    {
                        cacheTable.put(cacheKey, new Integer(colorCount & 65535));
                        colorCount++;
                    }
                }
            }
        }
        // saveData is dropped once every cell is mapped; nothing below reads it.
        saveData = null;
        fitBlockTable(remap, added + base);
        int remapLength = remap.length;
        enemyTileIds = new short[added];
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
            buildTileImage(saveBufferB, (short) srcTile, enemyTiles[tileBits], dst, flagBits, kBits);
            // New slots start at remap.length, so subtracting it gives a 0-based index into
            // enemyTileIds.
            enemyTileIds[dst - remapLength] = backgroundTiles[srcTile];
        }

        saveBufferB.releaseData();
        System.gc();
    }

    /**
     * Must run after the passes that fill cacheTable. It rewrites overlayMap to the cached slots,
     * builds the grown tables, then drops cacheTable and sets colorCount to -1.
     */
    private static void compactColors()
    {
        int cells = boardWidth * boardHeight;
        for (int idx = 0; idx < cells; idx++)
        {
            int tile;
            if ((tile = overlayMap[idx] & 65535) != 65535)
            {
                int kBits = (frameFlags[idx >> 2] >> 6 - ((idx & 3) << 1)) & 3;
                Integer key = new Integer((kBits << 30) | (tile & 65535));
                if (cacheTable.containsKey(key))
                {
                    Integer existing = (Integer) cacheTable.get(key);
                    overlayMap[idx] = (short) (existing.intValue() & 65535);
                }
            }
        }

        byte[] merged = new byte[colorCount];
        System.arraycopy(bufB, 0, merged, 0, bufB.length);
        // Sixteen shorts per entry, one per row of a 16-by-16 bit mask.
        short[] blocks = new short[16 * colorCount];
        System.arraycopy(blockMask, 0, blocks, 0, blockMask.length);
        Enumeration keys = cacheTable.keys();
        while (keys.hasMoreElements())
        {
            Integer key = (Integer) keys.nextElement();
            Integer slot = (Integer) cacheTable.get(key);
            int tileBits = key.intValue() >> 0 & 65535;
            int kBits = key.intValue() >> 30 & 3;
            int dst = slot.intValue() & 65535;
            // Reads the old bufB and blockMask by the original tile id, which works only because
            // both are replaced after the loop.
            merged[dst] = mirrorCoord(bufB[tileBits], kBits);
            rotateTile(blocks, dst << 4, blockMask, tileBits << 4, kBits);
        }

        bufB = merged;
        blockMask = blocks;
        baseAtlas = null;
        enemyTiles = null;
        cacheTable = null;
        colorCount = -1;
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
    private static void rotateBoard(int[] cells, int rotation)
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
        int[] maskPx = baseAtlas.decodeFrame(maskIndex);
        rotateBoard(px, rot & 3);
        rotateBoard(maskPx, maskRot & 3);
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
    private static boolean addDedupPair(int value)
    {
        if ((dedupCount != 0 && dedupPairs[(dedupCount - 1 << 1) + 1] != value) || dedupCount == 0)
        {
            dedupPairs[dedupCount << 1] = checkpointTotal - 1;
            dedupPairs[(dedupCount << 1) + 1] = value;
            dedupCount++;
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
            eventData[toIndex2(i, 1)] = 0;
            eventData[toIndex2(i, 2)] = 0;
            Sprite sprite;
            if ((sprite = actorPool[eventData[(i << 3) + 3]]) != null && sprite.frameSet == sprites[22])
                releaseSlot(eventData[toIndex2(i, 3)]);
        }
    }

    public static final int maxIndex = pairCount + 1;
    public static final int lastRow = maxIndex - 1;
    /**
     * abs(-27)/3 is 9.
     */
    public static final int cellSize = abs(-27) / 3;
    public static int savedSlot;
    public static int frameCounter4;
    public static int score;
    public static boolean backdropDrawn = false;
    public static SpriteFont[] sprites;
    public static int keysPressed;
    public static int cameraMode;
    public static boolean cheatEnabled = false;
    public static int scrollOffset = 0;
    public static Sprite[] actorPool = new Sprite[44];
    public static boolean[] flags = new boolean[4];
    public static int bestTime;
    public static int cameraY;
    public static int activeMask;
    public static int[] savedPos = new int[3];
    public static int[] playerPos = new int[3];
    public static int comboMultiplier = 0;
    public static byte combatLevel;
    public static final int[][] damageTable = {
        {0, -1, 4},
        {10, -1, 3},
        {15, -2, 3},
        {20, -2, 2},
        {25, -2, 1}
    };
    public static int[] lookupRoute;
    public static int[] targetPos;
    public static int blockCount;
    public static Sprite[] actors;
    public static int[] expBars = new int[3];
    public static boolean bonusFlag;
    public static int boardWidth;
    public static int boardHeight;
    public static byte[] frameIds = null;
    public static byte[] tileFlagBits;
    public static SpriteFont saveBuffer = null;
    public static byte[] defaultTiles = null;
    public static short[] remapTileIds = null;
    public static byte[] saveData = null;
    public static byte[] cellFlagBits;
    public static SpriteFont saveBufferB = null;
    public static short[] overlayMap = null;
    public static byte[] frameFlags = null;
    public static byte[] bufB = null;
    public static short[] blockMask = null;
    public static SpriteFont hudSheet;
    public static int[] buttonWidths = {22, 20, 22, 22};
    public static int[] trialPosition = new int[3];
    public static int[] flagWords = new int[10];
    public static int[][] colCache = new int[2][];
    public static int[] accelTable = {144179, 131072, 117964, 104857, 91750, 78643, 65536};
    public static int[] blendCurveB = {183500, 163840, 144179, 124518, 104857, 85196, 65536};
    public static SpriteFont baseAtlas;
    public static short[] backgroundTiles;
    public static short[] enemyTileIds;
    public static short[] enemyTiles;
    public static int[][] checkpoints;
    public static int checkpointTotal;
    public static int cameraTarget;
    public static int audioState;
    public static int lastResult;
    public static int moveCount2;
    public static int compassAngle;
    public static int actionCount;
    public static int distanceBest;
    public static byte[] ballStates;
    public static int animPhase;
    public static long bestCost2;
    public static int bonusLeft;
    public static int bestStep;
    public static int moveStage;
    public static int pieceStage;
    public static int moveValue;
    public static int bestCount;
    public static int bestHeight;
    public static int bestBottom;
    public static int dirtyFlags;
    public static int bestAngle;
    public static int bestDepth;
    public static int bestScore;
    public static int aimX;
    public static Sprite bestPiece;
    public static int[] lastAimPoint;
    public static boolean needsRedraw;
    public static int[][] candidateStates;
    public static byte[] kickOffsets;
    public static int[][] pieceFlags;
    public static int trialX;
    public static int trialY;
    public static int targetSpeed;
    public static int trialFlag;
    public static int trialBest;
    public static int searchState;
    public static int[] aimPoint;
    public static boolean foundBetter;
    public static int expansions;
    public static int trials;
    public static int[] strokeCounts;
    public static boolean actionPending;
    public static boolean actionDone;
    public static int[][] cameraTargets;
    public static int cellCountValue;
    public static int replayIndex;
    public static boolean searchActive;
    public static Hashtable cacheTable;
    public static int colorCount;
    public static int dedupCount;
    public static int[] dedupPairs;
    public static int[] eventData;
}
