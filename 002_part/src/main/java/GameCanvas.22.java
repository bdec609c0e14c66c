import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Type i maps to sprite frame 1+binaryValues[i] and string 35+binaryValues[i].
     */
    public static final int[] binaryValues = {0, 1};
    public static final int itemCount = binaryValues.length;
    public static final int typeCount = itemCount;
    /**
     * One cell per type plus one extra cell: 2 + 1 = 3.
     */
    public static final int pairCount = typeCount + 1;
    public static final int lastRow = pairCount - 1;
    public static final int scaledOffset = scaleValue(-27) / 3;
    public static final int optionCount = itemCount;
    /**
     * 75 / (2 + 2) = 18, the fraction being dropped by integer division.
     */
    public static final int STEP_SIZE = 75 / (itemCount + 2);
    /**
     * Any value above 30 makes the first drawSplash call restart the counter at 0.
     */
    public static int timeLimit = 1500;
    public static boolean hasSave;
    public static int resumeDelay;
    public static int savedSlot;
    public static SpriteFont bannerSprite;
    public static SpriteFont gameScreen;
    public static SpriteFont helpScreen;
    public static SpriteFont buttonSprite2;
    public static SpriteFont selectSprite;
    public static SpriteFont confirmScreen;
    public static SpriteFont fontSprite;
    public static SpriteFont titleFont;
    public static SpriteFont menuSprite;
    public static SpriteFont countLabel;
    public static String messageText;
    public static int frameCounter4;
    public static int stateCounter;
    public static int stateParam;
    public static int stateResult;
    public static SpriteFont[] sprites;
    public static short[] textIndex;
    /**
     * -1 means no slot to resume.
     */
    public static int resumeSlot = -1;
    public static boolean isFlipped;
    public static boolean settingFlag = false;
    public static int[] slotData = new int[5];
    public static int difficulty = 0;
    public static int modeValue;
    public static int levelIndex2;
    public static int aimAngle;
    public static int stageValue;
    public static int progressValue;
    public static int bonusValue;
    public static int limitValue;
    public static int rangeValue;
    public static byte[] bufB = null;
    public static final int scaleFactor = fixedDiv(655360, 65536);
    public static SpriteFont iconSprite;
    public static int menuParam;
    public static SpriteFont overlaySprite;
    public static short[] slotTable;
    public static byte[] rawData;
    public static SpriteFont panelSprite;
    public static int[] primaryBuffer;
    public static int[] secondaryBuffer;
    public static int[] patternData;
    public static long timestamp;
    public static short[] offsetTable;
    public static int frameTick;
    public static int savedState;
    public static SpriteFont iconFont;
    public static int transitionValue;
    public static GameData primaryData;
    public static GameData secondaryData;
    public static int scrollOffset;
    public static Image backdropImage;
    public static Graphics backdropBuffer;
    public static boolean isFlipped2;
    public static int focusState;
    public static int pauseWheelAnim;
    /**
     * Bit 4+i marks menu item i for repaint. -1 marks all items, 0 marks none.
     */
    public static int dirtyMask;
    public static SpriteFont backgroundSprite;
    public static boolean cleared2;
    public static int markerHeight;
    public static int markerY;
    public static int listTop;
    public static int selectedItem;
    public static int itemCount3;
    public static int[] lookupBa;
    public static String[] itemLabels;
    public static String titleText;
    public static boolean hintShown;
    public static String footerText;
    public static int[] helpLines;
    public static int firstVisible;
    public static int lastSelected;
    public static int lastSelected2;
    /**
     * Indexed [levelIndex2][row], and entry [0] of each row is the row's string id.
     */
    public static final int[][][] levelTable;
    public static int itemCursor;
    public static boolean canPickup;
    public static boolean autoPlay;
    public static short coinCount;
    public static byte butStates;
    public static int bestCost;
    public static String resultText;
    public static boolean blinkDisabled;

    private static void drawStatsPanel(final Graphics g, int x, int y, final boolean b) {
        // The stats come from levelCost for the selected item (+1) when b is set, or when
        // pauseWheelAnim is 51. Otherwise they come from coinCount.
        final int elapsed = b ? levelCost(GameCanvas.selectedItem + 1, 2) : (GameCanvas.pauseWheelAnim == 51) ? levelCost(GameCanvas.selectedItem + 1, 0) : GameCanvas.coinCount;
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
        drawBar(g, 0, toPercent, x, y + 0 + 0);
        fontSprite.drawText(g, new StringBuffer().append("").append(n).toString(), x - 3, y + 0 + 1, 0x18);
        drawBar(g, 1, toPercent(secondNibble(elapsed)), x, y + 15 + 0);
        final int n2 = (secondNibble(elapsed) + 5) * 10;
        fontSprite.drawText(g, new StringBuffer().append("").append(n2).toString(), x - 3, y + 15 + 1, 0x18);
        drawBar(g, 2, toPercent(thirdNibble(elapsed)), x, y + 30 + 0);
        final int n3 = (thirdNibble(elapsed) + 5) * 10;
        fontSprite.drawText(g, new StringBuffer().append("").append(n3).toString(), x - 3, y + 30 + 1, 0x18);
        drawBar(g, 3, toPercent(fourthNibble(elapsed)), x, y + 45 + 0);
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
            drawCentered(g, confirmScreen, 0 + i, n + n3 * 60, n2);
            if (i == GameCanvas.selectedItem) {
                drawCentered(g, selectSprite,  5, n + n3 * 60, n2);
            } else {
                fillTiledRegion(g, n + n3 * 60 - 25, n2 - 25, 50, 50);
            }
        }
        paintTitleBar(g, 270);
        drawStatsPanel(g, 35, 205, b);
    }

    private static void drawCharacterScreen(final Graphics g) {
        titleFont.setPaletteIndex(0);
        titleFont.drawText(g, titleText, 120, 18, 3);
        drawStatsPanel(g, 65, 60, false);
        // butStates is used minus one, so it must be at least 1 for the frame and string 20+
        // lookups.
        drawCentered(g, confirmScreen, 0 + GameCanvas.butStates - 1, 32, 85);
        fontSprite.drawText(g, getString(20 + GameCanvas.butStates - 1), 120, 43, 3);
        drawOutlinedText(g, fontSprite, new StringBuffer().append(getString(206)).append(formatCount(bestCost)).toString(), 227, 120, 24, 12, 0);
        fillPatternBuffer(-2012209078);
        // The first two cells sit at y=165, x = 72 and 168. The third, extra cell is centred at
        // x=120, y=235 and uses frame 4 and string 38 instead of a binaryValues entry.
        for (int i = 0; i < pairCount; ++i) {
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
            if (isSlotActive2(i)) {
                fillTiledRegion(g, n + n3 * 96 - 39, n2 - 25 + 0, 78, 50);
                drawCentered(g, selectSprite,  10, n + n3 * 96, n2 + 0);
            } else if (isFixed(i) && getStageIndex() % 10 < 5) {
                countLabel.setPaletteIndex(6);
                countLabel.drawText(g, getString(103), n + n3 * 96, n2 + 1 + 0, 3);
            }
        }
        paintTitleBar(g, 280);
    }

    private static void drawStageSelect(final Graphics g) {
        titleFont.setPaletteIndex(0);
        titleFont.drawText(g, titleText, 120, 18, 3);
        drawCentered(g, selectSprite,  1 + binaryValues[levelIndex2], 45, 70);
        fontSprite.drawText(g, getString(35 + binaryValues[levelIndex2]), 45, 105, 17);
        final String text = getString((remainingPoints() > 1) ? (allOpen(itemCount - 1) ? 277 : 279) : 304);
        fontSprite.layoutText(text, 144);
        fontSprite.drawLayout(g, text, SpriteFont.layoutBuffer, 92, 70,  0, -1, 6);
        setClipRect(g, 0, GameCanvas.markerY - GameCanvas.markerHeight / 2 + 0, 240, GameCanvas.markerHeight);
        int n = GameCanvas.listTop + 6 + 3 + 0;
        final int firstRow = GameCanvas.firstVisible;
        // Five rows, 20 px apart, are drawn from firstVisible. Indices wrap modulo itemCount3,
        // which must be non-zero here.
        for (int n2 = firstRow; n2 < firstRow + 5; ++n2, n += 20) {
            final int n3 = n2 % GameCanvas.itemCount3;
            drawItem(g, n, n3, n3 == GameCanvas.selectedItem, -1, true, false);
        }
        setClipRect(g, 0, 0, 240, 320);
        // Frame 38 above the band is hidden on the first item, and frame 37 below it is hidden on
        // the last.
        if (GameCanvas.selectedItem != 0) {
            GameCanvas.sprites[19].drawFrame(g, 38, 120, GameCanvas.markerY - GameCanvas.markerHeight / 2 - 0 - 0 + 0,  0, 0, 0);
        }
        if (GameCanvas.selectedItem != GameCanvas.itemCount3 - 1) {
            GameCanvas.sprites[19].drawFrame(g, 37, 120, GameCanvas.markerY + GameCanvas.markerHeight / 2 + 0 + 0 + 0 + 0,  0, 0, 0);
        }
        paintTitleBar(g, 270);
        // Clearing the whole mask records that every item was repainted in this pass.
        GameCanvas.dirtyMask = 0;
    }

    private static void drawOptionsMenu(final Graphics g) {
        titleFont.setPaletteIndex(0);
        titleFont.drawText(g, titleText, 120, 18, 3);
        int n = 75;
        for (int i = 0; i < GameCanvas.itemCount3; ++i) {
            drawItem(g, n, i, i == GameCanvas.selectedItem, -1, true, false);
            GameCanvas.dirtyMask &= ~(1 << 4 + i);
            n += 110;
        }
        drawCentered(g, selectSprite,  1 + binaryValues[levelIndex2], 120, 128);
        fontSprite.setPaletteIndex(0);
        fontSprite.drawText(g, getString(35 + binaryValues[levelIndex2]), 120, 162, 17);
        int n2 = 0;
        int n3 = 0;
        // For 10 of every 20 stage ticks the arrows move 1 px outward, which makes them pulse.
        if (getStageIndex() % 20 < 10) {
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
        titleFont.drawText(g, new StringBuffer().append(getString(206)).append(formatCount(bestCost)).toString(), 10, 38, 0x14);
        setClipRect(g, 0, GameCanvas.markerY - GameCanvas.markerHeight / 2, 240, GameCanvas.markerHeight);
        int n = GameCanvas.listTop + 6 + 5;
        int n2 = 5;
        for (int i = 0; i < GameCanvas.itemCount3; ++i, n += 20) {
            final boolean b = i == GameCanvas.selectedItem;
            if (b) {
                GameCanvas.backgroundSprite.drawFrame(g, 1, 120, n - 7 + 0,  0, 0, 0);
                GameCanvas.menuSprite.setPaletteIndex(1);
            } else {
                GameCanvas.menuSprite.setPaletteIndex(0);
            }
            final int tileCost = getTileCost(i);
            // The displayed level is n3+1, capped at 10. Once n3 reaches 10, the entry switches to
            // palette 2 and no cost is drawn.
            final int n3 = 5 + getHeadOffset(i);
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
                // The cost is coloured by whether bestCost covers it: palettes 0/3 when
                // affordable, 2/1 when not, with the first of each pair used for the selected row.
                if (tileCost <= bestCost) { GameCanvas.fontSprite.setPaletteIndex((i == GameCanvas.selectedItem) ? 0 : 3); } else { GameCanvas.fontSprite.setPaletteIndex((i == GameCanvas.selectedItem) ? 2 : 1); }
                fontSprite.drawText(g, formatCount(tileCost), 223, n + 2, 24);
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
        final int n5 = (GameCanvas.frameCounter4 & 0x3) < 2 ? 1 : 0;
        if (n5 != 0 && n2 < 10) {
            drawBar(g, GameCanvas.selectedItem, toPercent(n2 - 5 + 1), 135, 190 + GameCanvas.selectedItem * 15 + 0);
        }
        setClipRect(g, 0, 0, 240, 320);
    }

    private static void drawHelpScreen(final Graphics g) {
        drawItems(g, 0, null);
        drawStatsPanel(g, 65, 180, false);
        drawCentered(g, confirmScreen, 0 + GameCanvas.butStates - 1, 32, 205);
        fontSprite.setPaletteIndex(0);
        fontSprite.drawText(g, resultText, 120, 163,3);
        fontSprite.drawText(g, new StringBuffer().append(getString(206)).append(formatCount(bestCost)).toString(), 227, 240, 0x18);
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
            if (!isFree(i) && !allOpen(i)) { if (s != "") { s = new StringBuffer().append(s).append(", ").toString(); } s = new StringBuffer().append(s).append(getString(35 + binaryValues[i])).toString(); }
            ++i;
        }
        fontSprite.setPaletteIndex(0);
        fontSprite.layoutText(s, 220);
        fontSprite.drawLayout(g, s, SpriteFont.layoutBuffer, 120, 275,  0, -1, 17);
    }

    private static void drawTransition() {
        // This does nothing until gameScreen exists. Drawing goes to the offscreen backdropBuffer,
        // not to the screen.
        if (GameCanvas.gameScreen == null) {
            return;
        }
        final Graphics graphics = GameCanvas.backdropBuffer;
        backgroundSprite.drawFrame(graphics, 3, 0, 0,  0, 0, 0);
        // The gradient is applied to this one frame only and switched off before the next draw.
        gameScreen.enableGradient(140, 250, 255, 0);
        gameScreen.drawFrame(graphics, 0, 0, 160,  0, 0, 0);
        GameCanvas.gameScreen.disableGradient();
        backgroundSprite.drawFrame(graphics, 6, 0, 0,  0, 0, 0);
    }

    private static void drawSplash(final Graphics g) {
        g.drawImage(GameCanvas.backdropImage, 0, 0, 0);
        helpScreen.drawFrame(g, 0,  8, 2, 0, 0, 0);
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
        final boolean b2 = GameCanvas.lookupBa[n] == 13;
        if ((GameCanvas.dirtyMask & n2) != 0x0) {
            GameCanvas.buttonSprite2.setPaletteIndex(0);
            if (b) {
                final int n3 = 0;
                setPaintColor(g, 16777215);
                g.fillRect(0, y - 10, 0 + 75, 20);
                drawGradientH(g, 75, y - 10, 0 + 75, 20, -12489682, -1);
                setPaintColor(g, 5954656);
                g.drawRect(0, y - 10 - 1, 0 + 150, 21);
                GameCanvas.menuSprite.setPaletteIndex(1);
            } else {
                GameCanvas.menuSprite.setPaletteIndex(0);
            }
            int n4 = getSlotValue(n);
            if (isSlotActive2(n)) {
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
        // This sits outside the dirty check, so for an entry whose lookupBa value is 13 the marker
        // still blinks (5 of every 10 stage ticks) on frames where the label is not repainted.
        if (b2 && !blinkDisabled && b2 && getStageIndex() % 10 < 5) {
            GameCanvas.selectSprite.drawFrame(g, 0xF, 0x98, y - 1 + 0 - (GameCanvas.selectSprite.getFrameHeight(15) >> 1),  0, 0, 0);
        }
    }

    private static void removeItem(final int n) {
        int i;
        // Only the first slot whose value equals n is removed. Later lookupBa entries shift down
        // one place and itemCount3 drops by one. If nothing matches, nothing changes.
        for (i = 0; i < GameCanvas.itemCount3 && getSlotValue(i) != n; ++i) {}
        if (i < GameCanvas.itemCount3) {
            for (int j = i + 1; j < GameCanvas.itemCount3; ++j) {
                GameCanvas.lookupBa[j - 1] = GameCanvas.lookupBa[j];
            }
            --GameCanvas.itemCount3;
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
        GameCanvas.pauseWheelAnim = keyState;
        boolean b2 = true;
        boolean singleColumn = false;
        int messageA = -1;
        GameCanvas.footerText = null;
        switch (keyState) {
            case 6:
                // The resume slot is copied only when there is no save and the effect is ready. A
                // savedSlot of -1 means none, so no resumeDelay is set.
                if (!hasSave && isEffectReady()) {
                    GameCanvas.savedSlot = GameCanvas.resumeSlot;
                }
                if (GameCanvas.savedSlot >= 0) {
                    GameCanvas.resumeDelay = 15;
                }
                resetSession();
                stopMusic();
                clearEffectQueue();
                GameCanvas.titleText = getString(57);
                GameCanvas.itemCount3 = 5;
                for (int i = 0; i < GameCanvas.itemCount3; ++i) {
                    setSlotValue(i, 58 + i);
                    GameCanvas.itemLabels[i] = null;
                }
                messageA = 106;
                GameCanvas.canPickup = true;
                setMessages(184, 183);
                break;
            case 18:
                GameCanvas.titleText = getString(66);
                GameCanvas.itemCount3 = 7;
                for (int i = 0; i < GameCanvas.itemCount3; ++i) {
                    setSlotValue(i, 67 + i);
                    GameCanvas.itemLabels[i] = null;
                }
                // helpLines are filled by the original slot positions before the removals below
                // shift lookupBa. Entries whose items get removed are set to -1.
                GameCanvas.helpLines[0] = (GameCanvas.isFlipped ? 77 : 78);
                GameCanvas.helpLines[1] = (GameCanvas.isFlipped2 ? 64 : 65);
                GameCanvas.helpLines[2] = 74 + GameCanvas.difficulty;
                if (GameCanvas.canPickup) {
                    if (!isActive(1)) {
                        removeItem(68);
                        GameCanvas.helpLines[1] = -1;
                    }
                    removeItem(69);
                    GameCanvas.helpLines[2] = -1;
                    removeItem(71);
                    removeItem(73);
                }
                if (GameCanvas.autoPlay) {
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
                GameCanvas.itemCount3 = 2;
                setSlotValue(0, 64);
                setSlotValue(1, 65);
                singleColumn = true;
                setMessages(184, 183);
                break;
            case 57:
                GameCanvas.titleText = getString(214);
                GameCanvas.footerText = getString(215);
                GameCanvas.itemCount3 = 2;
                setSlotValue(0, 64);
                setSlotValue(1, 65);
                singleColumn = true;
                style = 65;
                setMessages(184, 183);
                break;
            case 8:
                GameCanvas.titleText = getString(5);
                GameCanvas.itemCount3 = 2;
                setSlotValue(0, 64);
                setSlotValue(1, 65);
                singleColumn = true;
                GameCanvas.backgroundSprite.drawFrame(GameCanvas.backdropBuffer, 3, 120, 160,  0, 0, 0);
                setMessages(184, -1);
                break;
            case 16:
                GameCanvas.backgroundSprite.drawFrame(GameCanvas.backdropBuffer, 3, 120, 160,  0, 0, 0);
                GameCanvas.canPickup = false;
                resetAnimations();
                GameCanvas.titleText = getString(8);
                GameCanvas.itemCount3 = 7;
                int stageIndex = 0;
                for (int i = 0; i < GameCanvas.itemCount3; ++i) {
                    setSlot(i, 9 + i, hasNoSave(), hasNoSave());
                    GameCanvas.itemLabels[i] = null;
                }
                if (!Platform.supportsExtraItem()) {
                    removeItem(13);
                }
                if (!GameCanvas.cleared2) {
                    removeItem(9);
                }
                if (GameCanvas.autoPlay) {
                    removeItem(72);
                }
                GameCanvas.itemCursor = -240;
                b2 = false;
                GameCanvas.hintShown = false;
                GameCanvas.selectedItem = stageIndex;
                setMessages(184, -1);
                // Resetting timeLimit restarts the drawSplash slide-in for this screen.
                GameCanvas.timeLimit = 0;
                drawTransition();
                break;
            case 13:
                GameCanvas.titleText = getString(95);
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
                GameCanvas.itemCount3 = 5;
                for (int i = 0; i < GameCanvas.itemCount3; ++i) {
                    setSlot(i, 20 + i, false, false);
                    GameCanvas.itemLabels[i] = null;
                }
                setMessages(184, 183);
                break;
            case 52:
                GameCanvas.titleText = getString(199);
                GameCanvas.itemCount3 = pairCount;
                for (int i = 0; i < GameCanvas.itemCount3; ++i) {
                    // The last row is never enabled here, whatever isFree says. Every row gets the
                    // same marked state from levelIndex2.
                    setSlot(i, 39 + i, isFree(i) && i != lastRow, false);
                    GameCanvas.itemLabels[i] = null;
                    setSlotMarked(i, isFixed(levelIndex2));
                }
                setMessages(184, 183);
                break;
            case 53:
                GameCanvas.titleText = getString(204);
                // Row count comes from levelTable for the current levelIndex2, and each row's
                // label is entry [0] of that row.
                GameCanvas.itemCount3 = GameCanvas.levelTable[levelIndex2].length;
                for (int i = 0; i < GameCanvas.itemCount3; ++i) {
                    setSlot(i, GameCanvas.levelTable[levelIndex2][i][0], isOpen(levelIndex2, i), false);
                    GameCanvas.itemLabels[i] = null;
                    setSlotMarked(i, isMarked(levelIndex2, i));
                }
                messageA = 106;
                style = 185;
                setMessages(184, 183);
                break;
            case 55:
                GameCanvas.titleText = getString(205);
                GameCanvas.itemCount3 = 2;
                for (int i = 0; i < GameCanvas.itemCount3; ++i) {
                    setSlot(i, 212 + i, false, false);
                    GameCanvas.itemLabels[i] = null;
                }
                setMessages(184, 183);
                // When pickup is off, the level and aim selections return to their first values.
                if (!GameCanvas.canPickup) {
                    GameCanvas.levelIndex2 = 0;
                    GameCanvas.aimAngle = 0;
                }
                break;
            case 56:
                GameCanvas.titleText = getString(38);
                GameCanvas.itemCount3 = 4;
                for (int i = 0; i < GameCanvas.itemCount3; ++i) {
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
        // Only case 16 clears b2 and skips showMenu. While canPickup is set, any per-case style is
        // discarded in favour of 160.
        if (b2) {
            if (GameCanvas.canPickup) {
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
        GameCanvas.lastSelected2 = GameCanvas.selectedItem;
        // Setting every bit forces each menu item to repaint on the next frame, because
        // drawMenuItem only redraws items whose bit is set.
        GameCanvas.dirtyMask = -1;
    }

    private static void startMode(final int focusState) {
        // focusState must be set before changeScreen(7), which reads it to pick the title and
        // footer and the initial selection.
        GameCanvas.focusState = focusState;
        changeScreen(7, false);
    }

}
