import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] binaryValues = {0, 1};
    public static final int itemCount = binaryValues.length;
    public static final int maxIndex = GameCanvas.pairCount + 1;
    public static final int lastRow = maxIndex - 1;
    /**
     * 27 / 3 = 9.
     */
    public static final int cellSize = abs(-27) / 3;
    /**
     * With two binary values this is 75 / 4 = 18; adding values changes it.
     */
    public static final int STEP_SIZE = 75 / (itemCount + 2);
    public static SpriteFont buttonSprite;
    public static SpriteFont headerFont;
    public static SpriteFont hudFont;
    public static SpriteFont selectSprite;
    public static SpriteFont fontSprite;
    public static SpriteFont titleFont;
    public static SpriteFont menuSprite;
    public static SpriteFont iconSprite;
    public static String statusText;
    public static int selectedIndex = -1;
    public static int previousState;
    public static boolean needsRedraw = false;
    public static long clock;
    public static long lastTickTime;
    public static SpriteFont[] sprites;
    public static int mode;
    public static byte[] resourceData;
    public static short[] stringOffsets;
    public static int difficulty = 0;
    public static int selectionMode;
    public static int levelIndex2;
    public static int aimAngle;
    public static byte levelIndex;
    public static int[] targetPos;
    public static int[] originPos;
    public static int pendingScreen = -1;
    public static int cursorX;
    public static int cursorY;
    public static int selectionCount;
    public static int[] rowHeights = {22, 20, 22, 22};
    public static int[][] pairTables = new int[2][];
    public static int phaseTimer;
    public static int[] scoreRow;
    public static long distanceCache;
    public static Image backgroundImage;
    public static int keyState;
    public static int bonusLeft;
    public static int bestStep;
    public static int cursorBaseY;
    public static int bestAngle;
    public static int bestDepth;
    public static int frameCounter;
    public static int animTimer;
    public static int blinkTimer;
    public static int scrollOffset;
    public static int idleTimer;
    public static boolean isFlipped;
    public static SpriteFont backgroundSprite;
    public static int[] lastPositions;
    public static boolean cleared;
    public static int columnCount;
    public static int[] choiceIds;
    public static int bestIndex;
    public static int[] cellStates;
    public static int[] bossHp;
    public static byte[][] bossFrames;
    public static byte bossType;
    public static int[] bestTable;
    public static boolean autoPlay;
    public static short coinCount;
    public static byte baseMode;
    public static int bestCost;
    public static int[][] bestScores;
    public static int[] recordCounters;
    public static int slideOffset;
    public static int baseX;
    public static int endX;
    public static int endY;
    public static SpriteFont cursorSheet;
    public static Sprite actorI;
    public static int panelX;
    public static int panelY;
    public static int tickSpacing;
    public static int maxTick;
    public static final int[] colorRamp;
    public static int offsetX;
    private static int[] patternBuffer;
    public static short[] probabilities;
    public static byte[] inputData;
    public static int inputPos;
    public static long codeValue;
    public static long rangeValue;
    public static final int OFFSET_BEST_TABLE;
    public static final int OFFSET_BOSS_HP;
    public static final int OFFSET_BOSS_FRAMES;
    public static final int OFFSET_BEST_SCORES;
    public static final int OFFSET_COUNTERS;
    public static final int OFFSET_CLEARED;
    public static final int OFFSET_POSITIONS;
    public static final int OFFSET_HINT;
    public static final int RECORD_SIZE;
    public static byte[] cachedBytes;
    public static boolean hintShown;
    public static String messageText;

    private static void initLayout() {
        slideOffset = 0;
        baseX = 190;
        endX = 240;
        endY = 165;
        offsetX = 22 + keyState;
        panelX = 0;
        panelY = 190 + abs(bestDepth) - bonusLeft / 2;
        int width;
        // Subtraction binds before the shifts: the difference loses its low 16 bits, then is
        // halved.
        maxTick = (width = targetPos[1] - originPos[1] >> 16 >> 1) / 100;
        // Rounds to the nearest hundred with exact halves down: 250 gives 2 ticks, 251 gives 3.
        if (width % 100 > 50) {
            maxTick++;
        }
        // width must not be zero or this divides by zero.
        tickSpacing = bestAngle * 100 / width;
        // paintTitle draws ticks 0..maxTick, so colorRamp needs at least 8 entries.
        if (maxTick > 7) {
            maxTick = 7;
        }
        loadResources("/mnmp");
        cursorSheet = new SpriteFont();
        cursorSheet.loadData(getChunk(0), 0);
        cursorSheet.buildPalette(0, 0, -1, -1);
        actorI = new Sprite(cursorSheet, 0, 0, null);
        // 18 frames per set; levelIndex2 must be 0 or 1. levelIndex2 1 with aimAngle 40 gives
        // frame 22.
        int frame = binaryValues[levelIndex2] * 18 + aimAngle % 18;
        actorI.setFrame(frame);
        actorI.setPosition(endX, endY);
        // cursorSheet must be built before releasing, since its data comes from the loaded chunk.
        releaseResources();
        resetCounters(1);
    }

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
        actorI.setPosition(endX, endY);
        actorI.update(clock);
        if (isKeyPressed(-13631489)) {
            setPhase2(0);
            setMode(5);
            // paintTitle draws actorI, so it must not run once these are dropped.
            actorI = null;
            cursorSheet = null;
        }
        if (slideOffset > 22 || endX < 167 || panelX > offsetX) {
            resetCounters(1);
        }
    }

    private static void paintTitle(Graphics graphics) {
        setClipRect(graphics, 0, 0, 240, 320);
        backgroundSprite.drawFrame(graphics, 3, 120, 160, 0, 0, 0);
        // Anchor 6 places the image by its left edge, vertically centred on baseX.
        graphics.drawImage(backgroundImage, slideOffset, baseX, 6);
        int x = bestStep + slideOffset;
        int y = cursorBaseY + baseX - (bonusLeft >> 1);
        sprites[19].drawFrame(graphics, 34, x, y, 0, 0, 0);
        actorI.draw(graphics);
        selectSprite.drawFrame(graphics, 1 + binaryValues[levelIndex2], 20, 40, 0, 0, 0);
        for (int i = 0; i <= maxTick; i++) {
            paintScaleMark(graphics, i, panelX, panelY - tickSpacing * i);
        }
        // The result panel appears only once the slide has reached its 22-pixel end.
        if (slideOffset >= 22) {
            paintResultPanel(graphics, columnCount, 121, 33, 108, 70);
        }
        // blinking prompt at the bottom of the screen
        if (mode == 0 && getStageIndex() % 14 < 7) {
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
        // colorIndex indexes binaryValues, so choiceIds entries and levelIndex2 must be 0 or 1.
        int colorIndex = selectionMode == 0 ? choiceIds[index] : levelIndex2;
        int slotId = getSlotId(index);
        drawBorderedBox(graphics, x, y, w, h);
        int centerX = x + w / 2;
        SpriteFont sprite;
        int palette;
        // The current column is drawn with palettes 1 and 0, all others with 2.
        if (index == columnCount) {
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
        if (index == columnCount) {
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
                // drawn.
                graphics.drawRGB(patternBuffer, 0, 16, px, py, 16, 16, true);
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
            cachedBytes = new byte[RECORD_SIZE];
            // Version byte; a record with another version or length is ignored on load.
            cachedBytes[0] = 4;
            cachedBytes[1] = (byte) (isFlipped ? 1 : 0);
            cachedBytes[2] = (byte) difficulty;
            cachedBytes[3] = (byte) (autoPlay ? 1 : 0);
            cachedBytes[4] = baseMode;
            writeShort(cachedBytes, 5, coinCount);
            writeInt(cachedBytes, 7, bestCost);
            cachedBytes[11] = bossType;
            writeInt(cachedBytes, 12, bestIndex);
            for (int i = 0; i < itemCount; i++) {
                writeInt(cachedBytes, 16 + i * 4, cellStates[i]);
            }
            for (int i = 0; i < itemCount; i++) {
                writeInt(cachedBytes, OFFSET_BEST_TABLE + i * 4, bestTable[i]);
            }
            for (int i = 0; i < itemCount; i++) {
                writeInt(cachedBytes, OFFSET_BOSS_HP + i * 4, bossHp[i]);
            }
            int k = 0;
            for (int row = 0; row < bossFrames.length; row++) {
                for (int col = 0; col < bossFrames[row].length; col++) {
                    cachedBytes[OFFSET_BOSS_FRAMES + k] = bossFrames[row][col];
                    k++;
                }
            }
            for (int row = 0; row < itemCount; row++) {
                for (int col = 0; col < 3; col++) {
                    writeInt(cachedBytes, OFFSET_BEST_SCORES + 4 * (row * 3 + col), bestScores[row][col]);
                }
            }
            for (int row = 0; row < 7; row++) {
                writeInt(cachedBytes, OFFSET_COUNTERS + 4 * row, recordCounters[row]);
            }
            cachedBytes[OFFSET_CLEARED] = (byte) (cleared ? 1 : 0);
            // Positions are stored as one byte each, so values outside -128..127 are truncated and
            // come back sign-extended.
            for (int row = 0; row < 241; row++) {
                cachedBytes[OFFSET_POSITIONS + row] = (byte) lastPositions[row];
            }
            cachedBytes[OFFSET_HINT] = (byte) (hintShown ? 1 : 0);
            try {
                // Only the first record is used: overwritten when present, added when the store is
                // empty.
                if ((enumeration = (store = RecordStore.openRecordStore("PG10", true))
                        .enumerateRecords(null, null, false)).hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), cachedBytes, 0, cachedBytes.length);
                } else {
                    store.addRecord(cachedBytes, 0, cachedBytes.length);
                }
            } catch (Exception ex) {}
        } else {
            // Defaults are set first, so a missing or mismatched record leaves the fresh-level
            // values.
            initLevel(false);
            try {
                if ((enumeration = (store = RecordStore.openRecordStore("PG10", true))
                        .enumerateRecords(null, null, false)).hasNextElement()) {
                    cachedBytes = store.getRecord(enumeration.nextRecordId());
                    byte version;
                    if ((version = cachedBytes[0]) == 4 && cachedBytes.length == RECORD_SIZE) {
                        isFlipped = cachedBytes[1] == 1;
                        difficulty = cachedBytes[2];
                        autoPlay = cachedBytes[3] == 1;
                        baseMode = cachedBytes[4];
                        coinCount = readShort(cachedBytes, 5);
                        bestCost = readInt(cachedBytes, 7);
                        bossType = cachedBytes[11];
                        bestIndex = readInt(cachedBytes, 12);
                        for (int i = 0; i < itemCount; i++) {
                            cellStates[i] = readInt(cachedBytes, 16 + i * 4);
                        }
                        for (int i = 0; i < itemCount; i++) {
                            bestTable[i] = readInt(cachedBytes, OFFSET_BEST_TABLE + i * 4);
                        }
                        for (int i = 0; i < itemCount; i++) {
                            bossHp[i] = readInt(cachedBytes, OFFSET_BOSS_HP + i * 4);
                        }
                        int k = 0;
                        for (int row = 0; row < bossFrames.length; row++) {
                            for (int col = 0; col < bossFrames[row].length; col++) {
                                bossFrames[row][col] = cachedBytes[OFFSET_BOSS_FRAMES + k];
                                k++;
                            }
                        }
                        for (int row = 0; row < itemCount; row++) {
                            for (int col = 0; col < 3; col++) {
                                bestScores[row][col] = readInt(cachedBytes, OFFSET_BEST_SCORES + 4 * (row * 3 + col));
                            }
                        }
                        for (int row = 0; row < 7; row++) {
                            recordCounters[row] = readInt(cachedBytes, OFFSET_COUNTERS + 4 * row);
                        }
                        cleared = cachedBytes[OFFSET_CLEARED] == 1;
                        for (int row = 0; row < 241; row++) {
                            lastPositions[row] = cachedBytes[OFFSET_POSITIONS + row];
                        }
                        hintShown = cachedBytes[OFFSET_HINT] == 1;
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
        cachedBytes = null;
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
}
