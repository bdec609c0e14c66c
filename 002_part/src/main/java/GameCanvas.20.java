import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] groupBase = {0, 1};
    /**
     * Reading a static member through a cast null reference never dereferences it, so class
     * initialisation does not throw. The value is categoryCount.
     */
    public static final int pairCount = ((GameCanvas) null).categoryCount;
    /**
     * This is one more than pairCount, so lastRow equals pairCount. On screen 52 that is the row
     * just after the pair rows, and it opens screen 56 rather than a level list.
     */
    public static final int pairSlotCount = ((GameCanvas) null).pairCount + 1;
    public static final int lastRow = ((GameCanvas) null).pairSlotCount - 1;
    public static final int scaledBase = scaleValue(-27) / 3;
    public static final int MAX_SPEED_CAP = ((GameCanvas) null).categoryCount;
    /**
     * Integer division: a categoryCount of 3 gives 75 / 5 = 15.
     */
    public static final int pairSpacing = 75 / (((GameCanvas) null).categoryCount + 2);
    public static int defaultInterval = 1500;
    public static SpriteFont hudSprite;
    public static SpriteFont selectSprite;
    public static SpriteFont arrowLabel;
    public static SpriteFont fontSprite;
    public static SpriteFont menuSprite;
    public static SpriteFont countLabel;
    public static int queuedIndex = -1;
    public static int effectState;
    public static long timestamp;
    public static int keysPressed;
    public static short[] stringOffsets;
    public static boolean hasSave2;
    public static int activeIndex = -1;
    public static int stepCount = 0;
    public static int secondaryIndex = 0;
    public static int[] slotMotion;
    public static int difficulty = 0;
    public static int levelIndex2;
    public static int aimAngle;
    /**
     * Ten rows of 18, matching the 18 positions per group.
     */
    public static byte[][] progressGrid = new byte[10][18];
    public static int[] progressScores = new int[10];
    public static byte[] progressFlags = new byte[10];
    public static int rangeStart;
    public static int rangeEnd;
    public static int rangeStep;
    public static SpriteFont overlaySprite;
    public static byte[] pairFlags = new byte[2];
    public static int[][] pairValues = new int[2][];
    public static short[] shapeMasks = {4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484, 13345,
            8514};
    public static int[] commandList;
    public static int[] categoryList;
    public static SpriteFont iconSprite;
    public static SpriteFont effectSprite;
    public static SpriteFont tileSprite;
    public static SpriteFont digitSprite;
    public static short[] lineStarts;
    public static short[] lineEnds;
    public static short[] lineWidths;
    public static SpriteFont bannerSprite;
    public static int[] slotValues;
    public static int[] slotTargets;
    public static int[] modeList;
    public static boolean layoutDirty;
    public static int[][] numberTable;
    public static boolean flagActive;
    public static long startTime;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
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
    public static DataTable markData;
    public static DataTable completionData;
    public static DataTable blockData;
    public static int turnCount;
    public static boolean initialized;
    public static boolean actionPending;
    public static boolean isFlipped;
    public static String statusText;
    public static int currentMode;
    public static int focusState;
    public static int dirtyMask;
    public static SpriteFont backgroundSprite;
    public static int actionTarget;
    public static boolean cleared;
    public static boolean isMessageTyped;
    public static int markerHeight;
    public static int markerOffset;
    public static int markerY;
    public static int listTop;
    public static int markerTargetA;
    public static int markerLayer;
    public static boolean hasSelection;
    public static int selectedItem;
    public static int itemCount3;
    public static int[] slotEntries;
    public static String[] itemLabels;
    public static int flashTicks;
    public static String titleText;
    public static boolean confirmPending;
    public static int titleBlock;
    public static String footerText;
    public static int[] helpLines;
    public static int[][] slotBounds;
    public static int firstVisible;
    public static int lastSelected;
    public static int lastSelected2;
    public static byte[] entries;
    public static int entryCount;
    public static int entryTotal;
    public static int bannerX;
    public static boolean inMenu;
    public static int itemCursor;
    public static boolean canPickup;
    public static int[] progressSlots;
    public static boolean autoPlay;
    public static byte baseMode;
    public static String statusText3;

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
                } while (isLocked(levelIndex2, aimAngle));
            } else {
                // Stepping back from 0 gives -1, not the last group, because % keeps the sign; the
                // next line wraps it to MAX_SPEED_CAP - 1.
                levelIndex2 = (levelIndex2 + dir) % MAX_SPEED_CAP;
                if (dir < 0 && levelIndex2 < 0) levelIndex2 = MAX_SPEED_CAP - 1;
                if (dir > 0 && levelIndex2 >= MAX_SPEED_CAP) levelIndex2 = 0;
            }
        }

        // 选择处理
        if ((keysPressed & 81952) != 0) {
            if (selectedItem == 1) {
                startLevel(levelIndex2, aimAngle + 1, 1, 0);
            } else {
                selectedItem = 1;
            }
        }
    }

    private static void handleActions() {
        // 返回键
        if ((keysPressed & 32768) != 0) {
            switch (focusState) {
                case 57:
                case 7:
                    // inMenu is true only for the duration of popState and is reset straight
                    // afterwards.
                    inMenu = true;
                    popState();
                    inMenu = false;
                    return;
                case 18:
                    if (canPickup) {
                        // Leaving screen 18 while canPickup is set also clears initialized.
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
                        statusText3 = getString(19 + baseMode);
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
            if (53 == focusState && selectedItem <= 0) {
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
            if (53 == focusState && selectedItem >= itemCount3 - 1) {
                selectedItem = itemCount3 - 1;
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
        if ((51 == focusState || 54 == focusState || 52 == focusState)) {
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
        if (focusState == 18) {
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
            if (!isSlotActive2(selectedItem)) {
                switch (focusState) {
                    case 57:
                        if (selectedItem == 0) {
                            if (cleared) {
                                inMenu = true;
                                popState();
                                inMenu = false;
                                startMode(4);
                            } else {
                                changeScreen(52, true);
                            }
                        } else {
                            if (!autoPlay) {
                                isMessageTyped = true;
                            }
                            initLevel(false);
                            changeScreen(51, true);
                        }
                        break;
                    case 51:
                        selectCategory(selectedItem + 1);
                        changeScreen(52, true);
                        dirtyMask = -1;
                        break;
                    case 52:
                        if (isSlotActive2(selectedItem)) {
                            break;
                        }
                        if (selectedItem < pairCount) {
                            levelIndex2 = selectedItem;
                            changeScreen(53, false);
                            dirtyMask = -1;
                        } else if (selectedItem == lastRow) {
                            changeScreen(56, false);
                        }
                        break;
                    case 53:
                        loadLevel(levelIndex2, selectedItem, false);
                        if (isFixed(levelIndex2)) {
                            setFlag(levelIndex2, 2);
                        }
                        if (isMarked(levelIndex2, selectedItem)) {
                            setState(levelIndex2, selectedItem, 2);
                        }
                        syncRecordStore(true);
                        break;
                    case 54:
                        bannerX = selectedItem + 1;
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
                        resetTurn();
                        break;
                    case 7:
                        if (selectedItem == 0 && currentMode == 2) {
                            queueMusic(12);
                            playQueuedMusic();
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
            if (focusState != 8 && actionTarget != -1 && !soundPlayed) {
                queueMusic(12);
                playQueuedMusic();
            }
        }

        // 列表展开动画及按键重绘
        if (focusState == 16 && itemCursor < 80 * itemCount3) {
            itemCursor += 80;
            dirtyMask = -1;
        }
        if (isKeyPressed(15700)) {
            dirtyMask = -1;
        }
    }

    private static void notifySelectionChanged() {
        if ((focusState == 16 || focusState == 6 || focusState == 53 || focusState == 18
                || focusState == 57 || focusState == 7 || focusState == 56)
                && selectedItem != lastSelected2) {
            lastSelected2 = selectedItem;
            queueMusic(17);
        }
    }

    private static boolean isSlotScreen() {
        return focusState == 16 || focusState == 6 || focusState == 53 || focusState == 18;
    }

    private static void updateScrollWindow() {
        if (!isSlotScreen()) return;

        // Screens 16, 6 and 53 show 4, 5 and 5 rows. Example with a window of 5: moving down to
        // item 7 sets firstVisible to 3, so rows 3..7 are shown.
        int window = Integer.MAX_VALUE;
        if (focusState == 16) {
            window = 4;
        } else if (focusState == 6 || focusState == 53) {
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
                    if (firstVisible > itemCount3 - window) {
                        firstVisible = itemCount3 - window;
                    }
                }
            }
            lastSelected = selectedItem;
        }
    }

    private static void selectNextItem() {
        selectedItem++;
        if (selectedItem >= itemCount3) {
            selectedItem = 0;
        }
        setSelectedItem(selectedItem);
    }

    private static void selectPrevItem() {
        selectedItem--;
        if (selectedItem < 0) {
            selectedItem = itemCount3 - 1;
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
        int height = itemCount3 * 20 + 12;
        if (show) {
            menuSprite.layoutText(titleText, 224);
            // layoutLines is shared and static, so it must be read straight after this layoutText
            // call, before another layout overwrites it.
            titleBlock = SpriteFont.layoutLines[0] * (menuSprite.getDefaultHeight() + menuSprite.lineGap) + 7;
            height += titleBlock;
        }
        if (footerText != null) {
            fontSprite.layoutText(footerText, 224);
            height += SpriteFont.layoutLines[0] * (fontSprite.getDefaultHeight() + fontSprite.lineGap) + 5;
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

        if (isSlotActive2(index)) {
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
        if (getTick() % 10 < 5) {
            if (isSlotMarked(index)) {
                countLabel.setPaletteIndex(6);
                countLabel.drawText(g, getString(103), 229, baseY + 5, 10);
            } else if (isSlotActive2(index)) {
                selectSprite.drawFrame(g, 10, 216, baseY - 2, 0, 0, 0);
            } else if (focusState == 53) {
                if (isCompleted(levelIndex2, index)) {
                    arrowLabel.drawFrame(g, 1, 207, baseY - 3, 0, 0, 0);
                } else if (isBlocked(levelIndex2, index)) {
                    arrowLabel.drawFrame(g, 0, 207, baseY - 3, 0, 0, 0);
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

        setClipRect(g, 0, markerY - markerHeight / 2 + 0, 240, markerHeight);
        int y = listTop + 6 + 5;

        if (confirmPending) {
            menuSprite.setPaletteIndex(0);
            menuSprite.layoutText(titleText, 224);
            menuSprite.drawLayout(g, titleText, SpriteFont.layoutLines, 120, y + 1, 0, -1, 17);
            y += titleBlock;
        }

        y++;
        for (int i = 0; i < itemCount3; i++) {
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
            fontSprite.drawLayout(g, footerText, SpriteFont.layoutLines, 120, y + 1, 0, -1, 17);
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
        markerLayer = markerOffset;
        stepSlotMotion(2);
        markerOffset = slotPosition(2);
    }

    private static void refreshHeight() {
        markerTargetA = markerHeight;
        stepSlotMotion(3);
        markerHeight = slotPosition(3);
    }

    /**
     * While opening (hasSelection true), height settles before width starts; while closing, width
     * settles first. A dimension counts as settled when a step leaves it unchanged.
     */
    private static void updateMenuLayout() {
        if (markerHeight == -1) return;
        if (!hasSelection) {
            refreshWidth();
            if (markerOffset == markerLayer) {
                refreshHeight();
            }
        } else {
            refreshHeight();
            if (markerHeight == markerTargetA) {
                refreshWidth();
            }
        }

        // Once both dimensions stop changing and the width has gone negative, the panel is closed:
        // markerHeight -1 disables both this update and drawMenu.
        if (markerHeight == markerTargetA && markerOffset == markerLayer) {
            if (markerOffset < 0) {
                hasSelection = false;
                markerOffset = 0;
                markerHeight = -1;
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
        if (markerHeight == -1) return;
        drawPanel(g, (240 - markerOffset) / 2,
                markerY - markerHeight / 2 - 0 + 0,
                markerOffset, markerHeight + 0);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawBorderedBox(g, x, y, w, h);
    }

    /** 获取槽位是否激活 - 从int标志位读取 */
    private static boolean isSlotActive2(int slot) {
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
        for (int i = 0; i < itemCount3; i++) {
            if (!isSlotHidden(i) && getSlotValue(i) == value) {
                return i;
            }
        }
        // A miss also returns 0, which cannot be told apart from a match in slot 0.
        return 0;
    }

    /** 设置槽位激活状态 - 写入int标志位 */
    private static void setSlotActive(int slot, boolean active) {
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
        setSlotActive(slot, active);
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

        hasSave2 = helpLines[0] == 77;
        if (!hasSave2) {
            stopEffectSound();
        } else if (focusState == 18) {
            queueMusic(12);
        }

        // Row 1 updates isFlipped only when it holds a value. actionPending is recomputed either
        // way, so it always ends up the inverse of isFlipped.
        if (helpLines[1] >= 0) {
            isFlipped = helpLines[1] == 64;
        }
        actionPending = !isFlipped;

        // Example: a row 2 value of 76 gives difficulty 2. Values below 74 leave difficulty
        // unchanged.
        if (helpLines[2] >= 74) {
            difficulty = helpLines[2] - 74;
        }
    }

    private static String formatLabeledNumber(int value) {
        return new StringBuffer().append(getString(296)).append(formatNumber(value)).toString();
    }

    private static String formatNumberWithUnit(int value) {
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
        return slotIndex(levelIndex2, aimAngle);
    }

    private static int slotIndex(int group, int position) {
        // Each group owns 18 consecutive positions, so group 1 at position 5 gives 23. group must
        // be 0 or 1.
        return groupBase[group] * 18 + position;
    }

    /** 条目低7位为值，最高位置位表示未启用 */
    private static int entryValue(int index) {
        return entries[index] & 0x7f;
    }

    private static boolean isEntryEnabled(int index) {
        if ((entries[index] & 0x80) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Disabled and cleared entries are checked too; after clearEntries every entry reads 0, so a
     * lookup for 0 succeeds.
     */
    private static boolean containsEntry(int value) {
        for (int i = 0; i < entries.length; i++) {
            if (entryValue(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static void setEntry(int index, int value, boolean enabled) {
        entries[index] = (byte) (value & 0x7f);
        // The value is cut to 7 bits, so 130 is stored as 2.
        entries[index] |= enabled ? 0 : 128;
    }

    private static void clearEntries() {
        for (int i = 0; i < entries.length; i++) {
            entries[i] = 0;
        }
        entryCount = 0;
    }

    /**
     * Returns -1 when every entry is enabled.
     */
    private static int findDisabledEntry() {
        for (int i = 0; i < entries.length; i++) {
            if (!isEntryEnabled(i)) {
                return i;
            }
        }
        return -1;
    }

    private static int getEntryTotal() {
        return entryTotal;
    }
}
