import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] binaryValues = {0, 1};
    public static final int upperIndex = ((GameCanvas) null).baseIndex + 1;
    /**
     * upperIndex is static, so the null cast is never dereferenced and no NullPointerException
     * occurs. The value always equals baseIndex.
     */
    public static final int lowerIndex = ((GameCanvas) null).upperIndex - 1;
    public static final int lookupThird = lookupValue(-27) / 3;
    public static boolean musicPending;
    public static int effectDelay;
    public static int pendingEffect;
    public static SpriteFont logoSprite;
    public static SpriteFont chunk3Sprite;
    public static SpriteFont chunk4Sprite;
    public static SpriteFont chunk2Sprite;
    public static SpriteFont chunk13Sprite;
    public static SpriteFont chunk14Sprite;
    public static SpriteFont chunk15Sprite;

    // Fonts
    public static SpriteFont textFont;
    public static SpriteFont headerFont;
    public static SpriteFont largeFont;
    public static SpriteFont listFont;
    public static SpriteFont extraFont;

    public static String currentText;
    public static int frameCounter;
    public static int stateTick = -1;

    // Screen state
    public static int screen = -1;

    public static int optionValue;
    public static boolean optionEnabled = false;
    public static boolean featureEnabled = false;
    public static int[] keyMasks = {262144, 524288, 2, 8, 2, 8, 524288};
    public static long startTime;
    public static long elapsedTime;
    public static boolean needsRedraw2 = false;
    public static int selectedItem2 = -1;
    public static SpriteFont[] sprites;
    public static long loadStartTime;
    public static int cornerSprite = -1;
    public static int keyBlockTicks;
    public static int keyFlags;
    public static int keysDown;
    public static int keyEvents;
    private static int pressedKeys;
    private static int releasedKeys;
    public static byte[][] chunkData;
    public static byte[] chunkBuffer;
    public static short[] shortData;
    public static int selectedIndex = -1;
    public static boolean hasSave;
    public static boolean hasTarget = false;
    public static boolean cheatEnabled = false;
    public static int selectedOption = -1;
    public static int[] effectQueue = new int[5];
    public static int scrollOffset = 0;
    public static int animTick = 0;
    public static int[] byteTable;
    public static short[] shortTable;
    public static byte[] angleTable;
    public static byte[] extraBlob;
    public static int gameMode;
    public static int groupIndex;
    public static int listMode;
    public static int stageIndex;
    public static int progressValue = 0;
    public static byte modeByte;
    public static int[] valueTable;
    public static int activeIndex = -1;
    public static int posX;
    public static int posY;
    public static int slotValue;
    public static byte[] stateBytes;
    public static int[] spacingTable = {22, 20, 22, 22};
    public static int[] collisionTable;
    public static SpriteFont backdrop;
    public static int[] cursorValues = new int[3];
    public static SpriteFont chunk1Sprite;
    public static short[] shortValues;
    public static int[] columnCounts;
    public static int[] columnTable;
    public static int[] flagTable;
    public static int[] carAngle;
    public static int[] cellWeights;
    public static int[] cellRatios;
    public static Sprite activeSprite;
    public static int gridCount;
    public static int finishCount;
    public static int panelState;
    public static int dialogFrame;
    public static int resetCount;
    public static SpriteFont backSprite;
    public static int stackDepth;
    public static int inputValue;
    public static Sprite actorD;
    public static Sprite actorE;
    public static Sprite actorF;
    public static Sprite actorG;
    public static int timeoutCounter;
    public static boolean canRestart;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int transitionStep;
    public static int keyInputStep;
    public static int startStep;
    public static byte[] kickOffsets;
    public static int dialogState;
    public static SpriteFont chunk16Sprite;
    public static int animTick3;
    public static int redrawState;
    public static SpriteFont backgroundSprite;
    public static SpriteFont secondBackgroundSprite;
    public static int loadPhase;
    public static int columnCount;
    public static int[] choiceIds;
    public static final int[][][] levelTable;
    public static boolean restartPending;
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
            needsRedraw2 = true;
            return;
        }

        // Set by the wider-than-tall branch, so the first normal frame afterwards repeats the
        // hide/show cycle.
        if (needsRedraw2) {
            needsRedraw2 = false;
            hideNotify();
            showNotify();
            selectedItem2 = 10;
        }

        // Plays at most one queued entry per frame while music is not ready. The queue ends after
        // five entries or when animTick runs out, whichever comes first.
        if (cheatEnabled && !isMusicReady()) {
            if (scrollOffset < 5 && animTick > 0) {
                queueMusic(effectQueue[scrollOffset]);
            }
            scrollOffset++;
            animTick--;
            if (animTick <= 0 || scrollOffset >= 5) {
                scrollOffset = 0;
                animTick = 0;
                cheatEnabled = false;
            }
        }

        updateKeyState();
        // Game logic runs inside paint, so it advances once per repaint and stops if repaints
        // stop.
        update();

        try {
            switch (screen) {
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
                            int logoWidth = logoSprite.getGlyphAdvance(0);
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
                        textFont.drawText(g, displayText, 240 - SpriteFont.lastTextWidth >> 1, 314, 6);
                    }
                    break;

                case 3:
                    drawProgress(g);
                    break;

                case 4:
                    drawScene(g);
                    break;

                case 11:
                    paintScreen(g);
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
        if (hasTarget) {
            playQueuedMusic();
        }
    }

    private static void update() {
        try {
            frameCounter++;
            stateTick++;

            if (!effectsSuspended) {
                // On screen 3 the pending effect is discarded rather than played.
                if (screen == 3) {
                    musicPending = false;
                }

                // Post-decrement: the pending effect fires on the frame effectDelay goes from 1 to
                // 0. While the count runs, redrawState = -1 forces a full redraw every frame.
                if (effectDelay-- > 0) {
                    redrawState = -1;

                    if (effectDelay == 0 && musicPending && hasSave) {
                        musicPending = false;
                        playEffect(pendingEffect);
                        pendingEffect = -1;
                    }
                }
            }

            if (restartPending) {
                playEffect(22);
                restartPending = false;
            }

            switch (screen) {
                case 0:
                    loadStage(stateTick);
                    return;
                case 1:
                    if (stateTick >= 1) {
                        loadLevel(stateTick);
                    }
                    return;
                case 3:
                    updatePosition(stateTick);
                    return;
                case 4:
                    if ((keysDown & 65536) != 0 && isActiveMode()) {
                        resetState();
                        return;
                    }
                    tick();
                    return;
                case 5:
                    canRestart = true;
                    if (isLocked()) {
                        setScreen(-1);
                        dismissPanel();
                    } else {
                        dismissPanel();
                        finish();
                        setPhase2(0);
                        gridSize();
                    }
                    setMode(4);
                    // Ignores key presses for the next 3 key-block ticks after leaving screen 5.
                    resetCounters(3);
                    return;
                case 11:
                    handleInput2();
                    animateDialog();
                    if (dialogState == 2) {
                        if (isKeyPressed(-13631489)) {
                            if (animTick3 != 13) {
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
        line4 = "portrait mode. ";
        line5 = "Please switch ";
        line6 = "your device back to  ";
        line7 = "landscape mode. ";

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
    private static int blendColor2(int color1, int color2) {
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
                logoSprite.buildPalette(0, 0, -1, -1);
                logoSprite.releaseData();
                return;
            case 2:
                chunk1Sprite = new SpriteFont();
                chunk1Sprite.loadData(getChunk(1), 0);
                chunk1Sprite.buildPalette(0, 0, -1, -1);
                chunk1Sprite.releaseData();
                return;
            case 3:
                return;
            case 24:
                chunk3Sprite = new SpriteFont();
                chunk3Sprite.loadData(getChunk(3), 0);
                chunk4Sprite = new SpriteFont();
                chunk4Sprite.loadData(getChunk(4), 0);
                return;
            case 25:
                chunk2Sprite = new SpriteFont();
                chunk2Sprite.loadData(getChunk(2), 0);
                chunk2Sprite.setVariant(1);
                chunk2Sprite.setVariant(0);
                chunk13Sprite = new SpriteFont();
                chunk13Sprite.loadData(getChunk(13), 0);
                chunk14Sprite = new SpriteFont();
                chunk14Sprite.loadData(getChunk(14), 0);
                chunk15Sprite = new SpriteFont();
                chunk15Sprite.loadData(getChunk(15), 0);
                backgroundSprite = new SpriteFont();
                backgroundSprite.loadData(getChunk(11), 0);
                backgroundSprite.buildPalette(0, 0, -1, -1);
                secondBackgroundSprite = new SpriteFont();
                secondBackgroundSprite.loadData(getChunk(12), 0);
                secondBackgroundSprite.buildPalette(0, 0, -1, -1);
                chunk16Sprite = new SpriteFont();
                chunk16Sprite.loadData(getChunk(16), 0);
                chunk13Sprite.buildPalette(0, 0, -1, -1);
                chunk13Sprite.releaseData();
                chunk14Sprite.buildPalette(0, 0, -1, -1);
                chunk14Sprite.releaseData();
                chunk15Sprite.buildPalette(0, 0, -1, -1);
                chunk15Sprite.releaseData();
                return;
            case 26:
                textFont = new SpriteFont();
                textFont.loadData(getChunk(5), 0);
                textFont.softwareRender = true;
                textFont.adjustSpacing(1);

                headerFont = new SpriteFont();
                headerFont.loadData(getChunk(6), 0);
                headerFont.softwareRender = true;
                headerFont.adjustSpacing(0);

                largeFont = new SpriteFont();
                largeFont.loadData(getChunk(7), 0);
                largeFont.softwareRender = true;
                largeFont.adjustSpacing(0);

                listFont = new SpriteFont();
                listFont.loadData(getChunk(8), 0);
                listFont.softwareRender = true;
                listFont.adjustSpacing(0);

                extraFont = new SpriteFont();
                extraFont.loadData(getChunk(9), 0);
                extraFont.softwareRender = true;
                extraFont.adjustSpacing(0);
                return;
            case 27:
                SpriteFont.charMap = getChunk(10);
                collisionTable = readInts(getChunk(24));
                columnCounts = readInts(getChunk(21));
                columnTable = readInts(getChunk(23));
                flagTable = readInts(getChunk(22));
                cellWeights = readInts(getChunk(25));
                cellRatios = readInts(getChunk(26));
                carAngle = readInts(getChunk(27));
                byte[] chunk28 = getChunk(28);
                byteTable = new int[chunk28.length];
                // Stores the bytes as unsigned: -1 becomes 255.
                for (int k = byteTable.length - 1; k >= 0; k--) {
                    byteTable[k] = chunk28[k] & 255;
                }
                kickOffsets = getChunk(29);
                extraBlob = getChunk(30);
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
                actorD = new Sprite();
                actorD.load(sprites[19], 4);
                actorE = new Sprite();
                actorE.load(sprites[5], 0);
                actorF = new Sprite();
                actorF.load(sprites[25], 0);
                actorG = new Sprite();
                actorG.load(sprites[19], 15);
                activeSprite = new Sprite();
                activeSprite.load(sprites[19], 7);
                initSlots();
                resetStack();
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
                sprites[index].softwareRender = true;
            }

            // Ordinary sprites get every palette built. Only indices 1 and 19 keep their raw data
            // afterwards, and sprite 16 gets neither palettes nor release.
            if (index != 16 && index != 18 && index != 0) {
                for (int i = 0; i < sprites[index].paletteCount; i++) {
                    sprites[index].buildPalette(i, 0, -1, -1);
                }

                if (index != 0 && index != 18 && index != 1 && index != 19) {
                    sprites[index].releaseData();
                }
            } else if (index == 18) {
                sprites[index].buildPalette(0, 0, 31, -1);
                sprites[index].enableAlphaOverride();
                sprites[index].setAlpha(153);
                sprites[index].buildPalette(0, 32, -1, -1);
                sprites[index].disableAlphaOverride();
                sprites[index].releaseData();
            } else if (index == 0) {
                int i = 0;
                sprites[index].buildPalette(0, 0, 6, -1);
                sprites[index].enableAlphaOverride();
                sprites[index].setAlpha(102);
                sprites[index].buildPalette(0, 7, -1, -1);
                sprites[index].disableAlphaOverride();
                sprites[index].buildPalette(1, 0, 6, -1);
                sprites[index].releaseData();
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    private static void drawSelectMenu(Graphics g) {
        if (listMode == 2 || listMode == 1) {
            int count = getTotalSlots();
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
                int val1 = gameMode == 0 ? choiceIds[i] : groupIndex;
                int val2 = getSlotId(i);

                // Highlight the selected row
                if (i == columnCount) {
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

            if (gameMode == 5) {
                idx = levelTable[groupIndex][stageIndex][0];
                text = getString(idx);
            } else if (gameMode == 0) {
                idx = 10;
                text = getString(idx);
            } else if (gameMode == 1) {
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
            if ((getTickCount() % 20) > 10) {
                String text = getString(82);
                textFont.setPaletteIndex(0);
                textFont.drawText(g, text, 120, 296, 33);
            }
            redrawState = -1;
            return;
        }

        sprites[29].drawFrame(g, 0, 120, 300, 0, 0, 0);

        // Progress bar filled by clipping the second frame
        int width = sprites[29].getGlyphAdvance(1);
        int left = 120 - width / 2;
        // Multiply before dividing to keep integer precision. A 200 px bar at tick 7 shows 200 * 7
        // / 21 = 66 px, and it is full at tick 21.
        width *= stateTick;
        width /= 21;
        left += 0;
        int height = sprites[29].getGlyphOffset(0);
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
        textFont.drawText(g, displayText, 240 - SpriteFont.lastTextWidth >> 1, 296, 36);
    }

    private static void resetCounters(int mode) {
        // Also clears presses already collected, so input from before the switch cannot leak into
        // the new screen.
        keyBlockTicks = mode;
        keyFlags = 0;
        keysDown = 0;
        keyEvents = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        if (keyBlockTicks > 0) {
            return;
        }
        // Presses are ORed into a mask so several presses between frames are not lost. While
        // keyBlockTicks is positive, presses are dropped.
        pressedKeys |= keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases are never blocked, so a key held across a block is still seen as released.
        releasedKeys |= keyToMask(keyCode);
    }
}
