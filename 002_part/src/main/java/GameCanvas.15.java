import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: renders the strip-based horizon and track view, builds the list of visible
// track items and their screen positions, and draws the heading meter and navigation panel.
public final class GameCanvas extends Canvas implements Runnable {
    private static final int LONG_TILES = 67;
    private static final int Y_ORIGIN = 166;
    private static final int COLS_PER_PIECE = 22;
    private static final int ANGLE_COARSE = 72;
    private static final int SCREEN_WPIC = 240;
    private static final int SCENE_H = 320;
    private static final int HORIZON_BASE = 154;
    private static final int ENERGY_THRESH = 360000;
    private static final int HMETER_Y = 68;
    private static final int LAYER_STEP = 2;
    private static final int MID_X = 120;
    public static final int BASE_INDEX_NEXT = ((GameCanvas) null).baseIndex + 1;
    public static final int BASE_INDEX = ((GameCanvas) null).BASE_INDEX_NEXT - 1;
    public static final int STEP_COUNT = abs(-27) / 3;
    public static final int START_MODE = ((GameCanvas) null).modeLevel;
    public static final int MODE_STEP = 75 / (((GameCanvas) null).modeLevel + 2);
    public static int timeLimit = 1500;
    public static int stageNumber;
    public static SpriteFont smallFont;
    public static SpriteFont fontSprite;
    public static SpriteFont titleFont;
    public static SpriteFont countLabel;
    public static int scrollX;
    public static int scrollY;
    public static int tickCount;
    public static long clock;
    public static int selectedOption = -1;
    public static SpriteFont[] sprites;
    public static int pendingOption = -1;
    public static int menuTop;
    public static int menuCount;
    public static int cursorRow;
    public static int cursorColumn;
    public static int cursorPage;
    public static short[] textOffsets;
    public static boolean paused = false;
    public static short[] textLengths;
    public static int[] actorStates = new int[44];
    public static int scoreTotal = 0;
    public static byte[][] gridCells = new byte[10][18];
    public static int activeMask;
    public static int[] playerPos = new int[3];
    public static int[] carPrevPosition = new int[3];
    public static int cameraYaw;
    public static int trackIndex;
    public static int[] targetPos;
    public static int routeLength;
    /**
     * Columns used here: [0] and [1] position compared with carPos, [3] kind, [4] flags (bit value
     * 2 makes an entry a candidate), [5] squared distance, [6] screen x, [7] row y, [8] draw
     * frame, where 0 means not yet placed on a row.
     */
    public static int[][] itemTable;
    public static int selectedItem;
    public static int itemCountTotal;
    public static byte[] mapData = null;
    public static byte[] tileData;
    public static int gameState;
    public static int[] cameraOffset2 = new int[3];
    public static int[] cameraTarget2 = new int[3];
    public static int[] slotValues = new int[10];
    public static int[][] pathSegments = new int[2][];
    public static String statusText2;
    public static SpriteFont buttonSprite3;
    public static int[][] routeTable;
    public static int checkpointTotal;
    public static int routeCursor;
    public static int lastResult;
    public static int compassAngle;
    public static int hudLeft;
    public static int hudTop;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudMarginX;
    public static int hudMarginY;
    public static int hudSpacingX;
    public static int hudSpacingY;
    public static long startTime;
    public static Image logoImage;
    public static int iconWidth;
    public static int bonusLeft;
    public static int advanceTurn;
    public static int dirtyFlags;
    public static int aimX;
    public static int aimSize;
    public static int aimY;
    public static int angle;
    public static int angleFrom;
    public static int zoomLevel;
    public static int[] carPos;
    public static int[] axisVec;
    public static int[] leftEdgeDir;
    public static int[] rightEdgeDir;
    public static int[] deltaVec;
    public static int[] rightDeltaVec;
    public static Image gridImage;
    public static int[] destinationPos;
    public static Sprite headingMarker;
    public static Sprite navPanelActor;
    public static Sprite overlayActor;
    public static Image foregroundImage;
    public static Graphics foregroundBuffer;
    public static int horizonScroll;
    public static boolean animating;
    public static boolean needsRedraw;
    public static int bearing;
    public static boolean flagSet;
    public static boolean clipEnabled;
    public static boolean hitFlag;
    public static int highlightIndex;
    public static boolean dirty;
    public static boolean isLevelReady;
    public static int bannerOffset;
    /**
     * Holds itemTable indices of the visible items; only the first lastHighlight entries are
     * valid.
     */
    public static int[] lineBuffer;
    public static int lastHighlight;
    public static int headingValue;
    public static Image backdropImage;
    public static Graphics backdropBuffer;
    public static boolean skipTransition;

    // ── Strip background: screen-space sampling of terrain map ─────────────

    private static void drawStrips() {
        // Each of the 83 rows steps x down by LAYER_STEP, so rows use x = 164, 162, ... 0.
        int x = Y_ORIGIN;
        int trgtDy = 491520;
        for (int i = 0; i < 83; i++) {
            x -= LAYER_STEP;
            byte k = getPixel(i, 0);
            byte h = -1;
            int m1 = 1;
            int m2 = 0;
            int h1 = -1;
            int h2 = -1;
            int m = 0;
            // Cell 0 opens the first run and cells 64 down to 1 extend or end it, so a column
            // covers 65 cells.
            for (int j = 64; j > 0; j--) {
                if ((h = getPixel(i, j)) != k) {
                    // a run of equal cells ends: draw it as long strips, then the border pieces
                    int h0 = toPaletteSlot(k);
                    // Run length becomes strip length at 7.5 per cell, rounded down: 1 cell gives
                    // 7, 4 cells give 30.
                    int trgtDyWhole = m1 * trgtDy >> 16;
                    int hPos = m;
                    // Rounded up so the run is fully covered. The last 67-long piece can run past
                    // the run's end, and the next run, drawn afterwards, paints over the overlap.
                    int h3 = (trgtDyWhole + LONG_TILES - 1) / LONG_TILES;
                    for (int h4 = 0; h4 < h3; h4++) {
                        drawStripSegment(x, h0, hPos, LONG_TILES);
                        hPos += LONG_TILES;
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
                    m += trgtDyWhole;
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
            int trgtDyWhole = m1 * trgtDy >> 16;
            int h0 = m;
            int h3 = (trgtDyWhole + LONG_TILES - 1) / LONG_TILES;
            for (int h6 = 0; h6 < h3; h6++) {
                drawStripSegment(x, h5, h0, LONG_TILES);
                h0 += LONG_TILES;
            }
            if (h2 != -1) {
                drawStripSegment(x, h1, m2, 8);
                drawStripSegment(x, h2, m2, 8);
            }
        }
    }

    // Strips wider than the backdrop buffer continue in the foreground buffer.
    private static void drawStripSegment(int x, int pal_slot, int dstY, int lenY) {
        // The source row repeats every 22 values of x.
        int row = x % COLS_PER_PIECE;
        Image image = buttonSprite3.frameImages[0][pal_slot];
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

    private static int computeScanOffset(int iscandeep) {
        int i4, i5, i6, i7;
        // Below row 72 the offset grows by 63715 per row, so row 71 gives 4523765. From row 72 it
        // starts at 4587520 and grows by 1370298 per row, so row 82 gives 18290500. Negative rows
        // clamp to 0.
        if (iscandeep < ANGLE_COARSE) {
            i4 = 0;
            i5 = 63715;
            i6 = iscandeep;
            i7 = i4 + i6 * i5;
        } else {
            i6 = 4587520;
            i4 = iscandeep - 72;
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
        copyVector(cameraOffset2, axisVec);
        // The negative scale moves the viewpoint back along the heading from the player.
        scaleVector(cameraOffset2, -1638400);
        setVector(carPos, playerPos[0] + cameraOffset2[0], playerPos[1] + cameraOffset2[1], 0);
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
                setGridCell(i4, i7, clampedKind(
                        carPos[0] + ((int) (((i8 * i11) - (i9 * i12)) >> 12)) >> 16,
                        carPos[1] + ((int) (((i9 * i11) + (i8 * i12)) >> 12)) >> 16));
                i5 += i6;
            }
        }
        // buildVisibleList and drawStrips read the edge vectors, carPos and the grid set above, so
        // they must follow the sampling.
        refreshLookups();
        buildVisibleList();
        drawStrips();
        int i14 = 1627389951;
        drawGradientV(foregroundBuffer, 0, 0, foregroundImage.getWidth(), 66, 0, i14);
        drawGradientV(backdropBuffer, 0, 208, backdropImage.getWidth(), 66, 0, i14);
        // Marks the view as built, so drawScene2 does not rebuild it every frame.
        animating = true;
        clipEnabled = false;
    }

    private static void buildVisibleList() {
        collectVisibleObjects();
        sortVisibleByDistance();
        dirty = true;
        int d0 = 0;
        int y0 = Y_ORIGIN;
        // Rows run from near to far: y0 drops from 164 to 0 while depth grows.
        for (int i2 = 0; i2 < 83; i2++) {
            y0 -= LAYER_STEP;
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
                if (itemTable[i5][8] != 0 || itemTable[i5][5] > maxDistance) {
                    continue;
                }
                long i7 = itemTable[i5][0] - carPos[0] - (deltaVec[0] << 1);
                long i8 = itemTable[i5][1] - carPos[1] - (deltaVec[1] << 1);
                itemTable[i5][6] = abs((int) (((i8 * axisVec[0]) - (i7 * axisVec[1]) >> 1) / dist * 480L >> 16));
                itemTable[i5][7] = y0;
                // The frame grows as y0 grows toward the viewer. A y0 under 4 gives 0 and a y0 of
                // 90 or more gives -1, and drawObjects draws neither. A 0 leaves the item open to
                // later rows, which are farther and give 0 again.
                int i11 = y0 < 4 ? 0
                        : y0 < 8 ? 2 : y0 < 15 ? 4 : y0 < 25 ? 6 : y0 < 40 ? 8 : y0 < 60 ? 10 : y0 < 90 ? 12 : -1;
                // Kind 1 always gets a drawable frame, 12 when out of range, and that value is
                // kept in aimSize.
                if (itemTable[i5][3] == 1) {
                    if (i11 < 0) {
                        i11 = 12;
                    }
                    aimSize = i11;
                }
                itemTable[i5][8] = i11;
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
        int nAccum = horizonScroll << 16;
        int h2 = -(nAccum / 136);
        for (int i15 = 0; i15 < 170 && i15 < 166; i15 += 4) {
            int xLow = 120 + highWord(nAccum);
            int yHigh = 4;
            // The last band is trimmed to 2 rows so the copy ends at row 166, screen row 320.
            if (i15 + 4 > 166) {
                yHigh = 166 - i15;
            }
            // Each row starts in the backdrop at column xLow and continues from column 0 of the
            // foreground, matching drawStripSegment's split at 264.
            drawImageRegion(graphics, backdropImage, xLow, i15 + 208, 264 - xLow, yHigh, 0, 0, 154 + i15, 0);
            drawImageRegion(graphics, foregroundImage, 0, i15, 216, yHigh, 0, 264 - xLow, 154 + i15, 0);
            nAccum += (h2 * 4);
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
        if (gameState != 0 || !isIdle(activeMask) || !dirty) {
            return;
        }
        dirty = false;
        int searchTrackIndexScaled = searchTrackIndexScaled(zoomLevel);
        computeFrame(isSmallIndex(cameraYaw), cameraYaw, searchTrackIndexScaled, carPrevPosition, destinationPos, true, true, false, false, true, false, 9829);
        findRouteStep();
    }

    private static void findRouteStep() {
        int[] iArr2 = new int[10];
        highlightIndex = -1;
        hitFlag = false;
        int i = 0;
        // Tests each pair of consecutive route points, and the first hit stops the search. Fewer
        // than two points leave no highlight.
        while (i < checkpointTotal - 1) {
            copyVector(cameraTarget2, routeTable[i + 1]);
            searchHit(iArr2, routeTable[i], cameraTarget2);
            if (!(hitFlag = iArr2[0] == 1)) {
                i++;
                continue;
            }
            highlightIndex = iArr2[1];
            // A hit on a kind 1 item clears the highlight and ends the search without testing
            // later pairs.
            if (itemTable[highlightIndex][3] == 1) {
                hitFlag = false;
                highlightIndex = -1;
                return;
            }
            break;
        }
    }

    private static void drawNavPanel(Graphics graphics, int i, int i2) {
        navPanelActor.setPosition(i, i2);
        navPanelActor.draw(graphics);
        countLabel.drawText(graphics, getString(168), i, i2 + 15, 17);
    }

    private static void drawScene2(Graphics graphics) {
        if (!animating) {
            // The view is built lazily on the first frame after animating is cleared.
            initView();
        }
        if (!needsRedraw) {
            setClipRect(backdropBuffer, 0, 0, SCREEN_WPIC, SCENE_H);
            needsRedraw = true;
        }
        setClipRect(graphics, 0, 0, SCREEN_WPIC, SCENE_H);
        setClipRect(graphics, 0, 0, SCREEN_WPIC, SCENE_H);
        drawRoad(graphics, HORIZON_BASE);
        drawHorizonBand(graphics);
        // clearHover resets aimX before drawObjects may set it, and drawHeadingMeter reads it
        // afterwards, so these calls must keep this order.
        clearHover(graphics);
        drawObjects(graphics);
        // This runs before drawHeadingMeter, so it sees the headingValue from the previous frame.
        drawAltitudeLabel(graphics);
        if (isIdle(activeMask)) {
            drawHeadingMeter(graphics);
        }
        if (gameState == 0 || gameState == 18 ||
                (gameState == 19 && lastResult != 3) ||
                gameState == 13 || gameState == 2) {
            drawPanel(graphics, 40, 122, 292);
            drawPanel(graphics, 24, 120, 290);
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
                if (hasMoves()) {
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
        drawBanner(graphics, MID_X, 290);
        paintSlot(0, graphics, MID_X, 290);
        if (overlayActor != null) {
            overlayActor.draw(graphics);
        }
        if (isIdle(activeMask)) {
            if (flagSet) {
                resetMenuState();
            }
            updateMenuState();
            drawMiniMap(graphics, advanceTurn, HORIZON_BASE + 1);
        }
        setClipRect(graphics, 0, 0, SCREEN_WPIC, SCENE_H);
        drawCursorBox(graphics);
        // Rounds compassAngle to one of 8 steps of 45. For example, 22 gives 0, 23 gives 1, 100
        // gives 2, and 338 wraps to 0.
        drawTimer(graphics, ((compassAngle * 10) + 225) / 450 & 7);
        if (gameState == 0 || gameState == 2) {
            drawStatus(graphics);
        }
        drawCountdown(graphics);
        drawHud(graphics);
        if (isLevelReady && isPreRace()) {
            drawNavPanel(graphics, (advanceTurn - (iconWidth / 2)) + 5, (bonusLeft / 2) + 155 + 29);
        }
        if (statusText2 != null) {
            titleFont.setPaletteIndex(1);
            titleFont.drawText(graphics, statusText2, MID_X, HORIZON_BASE + 11, 17);
        }
        drawBlinkingColon(graphics);
    }

    private static void drawAltitudeLabel(Graphics graphics) {
        // While the heading marker is left of 89 the label slides left by 10 per frame; otherwise
        // it slides back by 10 and settles at 0.
        bannerOffset = 79 > headingValue - 10 ?
                bannerOffset < -74 ? -74 : bannerOffset - 10 :
                bannerOffset < -10 ? bannerOffset + 10 : 0;
        int iS = paletteAt(playerPos);
        int frame;
        // Only values 0, 1, 3 and 6 have a frame; any other value draws nothing. The text is
        // string 104 plus the value.
        switch (iS) {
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
            String s = getString(104 + iS);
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
        int NewIndx2 = 0;
        int iIdxCnt = 0;
        int NewIndx;
        // Each '\n' starts a new line i6 lower, and a trailing newline adds an empty last line.
        // Equal i4 and i5 give plain text in palette i5; otherwise the text is outlined.
        do {
            NewIndx = string.indexOf("\n", NewIndx2);
            if (NewIndx == -1) {
                if (i4 != i5) {
                    drawOutlinedText(graphics, font, string.substring(NewIndx2,
                            string.length()), i, i2 + iIdxCnt * i6, i3, i4, i5);
                } else {
                    font.setPaletteIndex(i5);
                    font.drawText(graphics, string.substring(NewIndx2,
                            string.length()), i, i2 + iIdxCnt * i6, i3);
                }
            } else {
                if (i4 != i5) {
                    drawOutlinedText(graphics, font, string.substring(NewIndx2, NewIndx), i,
                            i2 + iIdxCnt * i6, i3, i4, i5);
                } else {
                    font.setPaletteIndex(i5);
                    font.drawText(graphics, string.substring(NewIndx2, NewIndx), i,
                            i2 + iIdxCnt * i6, i3);
                }
                NewIndx2 = NewIndx + 1;
                iIdxCnt++;
            }
        } while (NewIndx != -1);
    }

    private static void sortVisibleByDistance() {
        // Bubble sort ascending by [5]. The strict comparison keeps equal distances in collection
        // order.
        for (int i2 = lastHighlight - 1; i2 >= 0; i2--) {
            for (int i3 = 1; i3 <= i2; i3++) {
                if (itemTable[lineBuffer[i3 - 1]][5] > itemTable[lineBuffer[i3]][5]) {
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
            int hat = angleOfFixed((int) ((i5 * i3 + i6 * i4) >> 12),
                    -((int) ((i6 * i3 - i5 * i4) >> 12)));
            // Angles use 4096 units per turn; this wraps the relative bearing into -2047..2048.
            int hrz = hat & 4095;
            if (hrz > 2048) {
                hrz -= 4096;
            }
            if (hrz < -2048) {
                hrz += 4096;
            }
            // A turn of 750 units moves the marker by 480, so a bearing of -75 gives 168.
            i = 120 - ((hrz * 480) / 750);
        }
        int i7 = i;
        // The marker is clamped to 20..220. It uses animation 5 at the right limit, 6 at the left
        // limit and 4 between them.
        if (i > 220) {
            i7 = 220;
            if (headingMarker.animation != 5) {
                headingMarker.setAnimation(5);
            }
        } else if (i7 < 20) {
            i7 = 20;
            if (headingMarker.animation != 6) {
                headingMarker.setAnimation(6);
            }
        } else if (headingMarker.animation != 4) {
            headingMarker.setAnimation(4);
        }
        headingValue = i7;
        headingMarker.setPosition(headingValue, HMETER_Y);
        headingMarker.draw(graphics);
        headingMarker.update(clock);
        sprites[19].drawFrame(graphics, 63, headingValue, HMETER_Y, 0, 0, 0);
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
            xWorld = itemTable[i3][6];
            yWorld = itemTable[i3][7];
            xDst = (xWorld - (((horizonScroll << 16) - (nSlope * yWorld)) >> 16)) - MID_X;
            int yDst = (yWorld + HORIZON_BASE) + i;
            int iFrame = itemTable[i3][8];
            // Frames of 0 or -1 (not placed, or outside the sized rows) are skipped.
            if (iFrame <= 0) {
                continue;
            }
            SpriteFont spriteFont = null;
            int kind = itemTable[i3][3];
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
                    if ((itemTable[i3][4] & 2) == 0) {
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
        addToLongVector(fixed_v0, carPos);
        addToLongVector(fixed_v1, carPos);

        // The far points lie 19660800 along each edge from carPos.
        copyVectorToLong(fixed_v2, leftEdgeDir);
        copyVectorToLong(fixed_v3, rightEdgeDir);
        scaleLongVector(fixed_v2, 19660800L);
        scaleLongVector(fixed_v3, 19660800L);
        addToLongVector(fixed_v2, carPos);
        addToLongVector(fixed_v3, carPos);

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
        int i15 = carPos[1] + fixedMul(leftEdgeDir[1], i14);
        int i16 = carPos[1] + fixedMul(rightEdgeDir[1], i14);
        int i17 = carPos[1] + fixedMul(axisVec[1], i14);
        // The min and max y over carPos and the three far points bound the scan. Only entries from
        // findEntry(min) up to, but not including, findEntry(max) are tested.
        int i18 = i15;
        int i19 = i15;
        if (i18 > i16) {
            i18 = i16;
        }
        if (i18 > i17) {
            i18 = i17;
        }
        if (i18 > carPos[1]) {
            i18 = carPos[1];
        }
        if (i19 < i16) {
            i19 = i16;
        }
        if (i19 < i17) {
            i19 = i17;
        }
        if (i19 < carPos[1]) {
            i19 = carPos[1];
        }
        int ie0 = findEntry(i18);
        int iE1 = findEntry(i19);
        for (int iE0 = ie0; iE0 < iE1; iE0++) {
            if ((itemTable[iE0][4] & 2) != 0) {
                int i22 = itemTable[iE0][0];
                int i23 = itemTable[iE0][1];
                if (fixedMulLong(i22, l7) + fixedMulLong(i23, l8) + l9 <= 0L
                        && fixedMulLong(i22, l1) + fixedMulLong(i23, l2) + l3 <= 0L
                        && fixedMulLong(i22, l4) + fixedMulLong(i23, l5) + l6 >= 0L) {
                    // Offsets are shifted by 17 before squaring, and a sum above 360000 (600
                    // squared) drops the item.
                    int i28 = (carPos[0] - i22) >> 17;
                    int i29 = (carPos[1] - i23) >> 17;
                    int i30 = i28 * i28 + i29 * i29;
                    if (i30 <= ENERGY_THRESH) {
                        lineBuffer[lastHighlight++] = iE0;
                        itemTable[iE0][8] = 0;
                        itemTable[iE0][5] = i30;
                    }
                }
            }
        }
        // Bearing from carPos to destinationPos, read later by drawHeadingMeter.
        bearing = angleOfFixed(destinationPos[0] - carPos[0], destinationPos[1] - carPos[1]);
    }
}
