import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state lives in static fields shared by every instance, and the methods read and write
 * it directly.
 */
public final class GameCanvas extends Canvas implements Runnable {


    public static final int itemCount = ((GameCanvas) null).binaryValues.length;
    public static final int maxIndex = ((GameCanvas) null).pairCount + 1;
    /**
     * maxIndex is static, so reading it through a null expression throws nothing; lastRow equals
     * pairCount.
     */
    public static final int lastRow = ((GameCanvas) null).maxIndex - 1;
    /**
     * 27 / 3 = 9.
     */
    public static final int cellSize = abs(-27) / 3;
    public static final int[][] colorTable = {
            {120, 66, 17},
            {120, 254, 33},
            {120, 66, 17},
            {120, 66, 17},
            {120, 254, 33}
    };
    public static int timeLimit = 1500;
    public static int frameCounter3 = 0;
    public static int savedSlot = 0;
    public static SpriteFont buttonSprite2;
    public static SpriteFont fontSprite;
    public static SpriteFont menuSprite;
    public static SpriteFont iconSprite;
    public static int selectedIndex = -1;
    public static int score = 0;
    public static int cursorIndex = 0;
    public static boolean isTouchDown = false;
    public static long clock;
    public static SpriteFont[] sprites;
    public static int keyState = 0;
    public static int keysPressed = 0;
    public static int bonusCount2 = 0;
    public static int cameraMode = 0;
    public static short[] charWidths;
    public static int lastAction = -1;
    public static int hoverIndex = -1;
    public static String[] labelTexts;
    public static int[] byteTable;
    public static final int[] ORIGIN_OFFSET = {
            0, 0, 73728
    };
    public static short[] shortTable;
    public static int[] buttonStates = new int[4];
    public static boolean[] flags = new boolean[4];
    public static int aimAngle = 0;
    public static int activeMask = 0;
    public static int[] playerPos = new int[3];
    public static int[] carPrevPosition = new int[3];
    public static byte combatLevel = 0;
    public static int cameraYaw = 0;
    public static int[] targetPos;
    public static int bulletCount = 0;
    public static int spinLevel = 0;
    public static boolean moveDone = false;
    public static int blockCount;
    public static Sprite[] actors;
    public static int lastCheckpoint = -1;
    public static int boardWidth = 0;
    public static int boardHeight = 0;
    public static byte[] tileTypes = null;
    public static byte[] cellFlagBits;
    public static SpriteFont activeBanner = null;
    public static short[] overlayMap = null;
    public static byte[] levelData2 = null;
    public static byte[] bufA = null;
    public static byte[] backBuffer2;
    public static int gameState;
    public static int[] cameraTarget2 = new int[3];
    public static int[] enemyX = new int[2];
    public static int[] offsetTable = new int[2];
    public static int[][] rowCache = new int[2][];
    public static int[][] colCache = new int[2][];
    public static byte[][] layerDataA = new byte[7][];
    public static int deltaTime;
    public static short[] iconCodes = {
            4625, 4610, 4384, 4369, 4130,
            289, 4114, 8704, 528, 8993,
            8707, 8497, 8722, 8467, 4402,
            8483, 13073, 4896, 13345, 13075,
            12609, 13090, 12836, 8771, 12852,
            17426, 5169
    };
    public static short[] iconOffsets = {
            232, 256, 234, 256, 236, 256,
            240, 256, 244, 256, 250, 256,
            256, 256
    };
    public static int[] baseValues;
    public static int boostCount;
    public static byte aiLevel = 0;
    public static int ammoCount;
    public static int comboWindow;
    public static int[][] routeTable;
    public static int checkpointTotal = 0;
    public static int cameraTarget;
    public static int attackIndex;
    public static int fogState;
    public static int eventCount;
    public static int firstTick;
    public static int comboCount;
    public static Sprite activeSprite;
    public static int cameraX;
    public static int cameraY2;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraLocked;
    public static int actionCount;
    public static int blinkCounter;
    public static long bestCost2;
    public static int iconWidth;
    public static int bonusLeft;
    public static int advanceTurn;
    public static int dirtyFlags;
    public static int[] cameraPos;
    public static boolean cameraFlag;
    public static int aimX = 0;
    public static int aimY = 0;
    public static int animTick2;
    public static int startAngle;
    public static int endAngle;
    public static int dragSpeedX;
    public static int dragSpeedY = 0;
    public static int zoomLevel;
    public static Sprite cueBall;
    public static Sprite bestPiece;
    public static int[] bufferAz;
    public static int[] bufferAA;
    public static int itemCount2;
    public static int headingX;
    public static int colOffset;
    public static int animPhase2 = 0;
    public static int hudOffset;
    public static int zoomStep;
    public static int headingX2;
    public static int headingY;
    public static Sprite actorG;
    public static boolean crashed2 = false;
    public static boolean hitFlag;
    public static boolean dirty;
    public static boolean isLevelReady;
    public static int[][] candidateStates;
    public static Hashtable cacheTable;


    private static void applyViewPos(int[] pos) {
        setViewPos(pos[0], pos[1]);
    }

    // Centres the 174x232 view on the given 16.16 position, clamped to the board.
    private static void setViewPos(int x, int y) {
        // 5701632 is 87 << 16 and 7602176 is 116 << 16, half of 174 and 232 in 16.16. Example: x =
        // 200 << 16 gives a left edge of 113 << 16.
        bufferAA[0] = x - 5701632;
        bufferAA[1] = y - 7602176;
        if (bufferAA[0] < 0) {
            bufferAA[0] = 0;
        }

        int maxX = 174;
        int maxY = 232;
        // Shift binds looser than the subtraction, so this is (16 * boardWidth - 174) << 16.
        // Example: boardWidth 20 gives 146 << 16.
        maxX = 16 * boardWidth - maxX << 16;
        // The upper clamp runs after the zero clamp, so on a board narrower than the view the
        // upper bound wins.
        if (bufferAA[0] > maxX) {
            bufferAA[0] = maxX;
        }

        if (bufferAA[1] < 0) {
            bufferAA[1] = 0;
        }

        maxY = 16 * boardHeight - maxY << 16;
        if (bufferAA[1] > maxY) {
            bufferAA[1] = maxY;
        }

        scrollAxisTo(0, bufferAA[0] >> 16, 4, 0);
        scrollAxisTo(1, bufferAA[1] >> 16, 4, 0);
        // Snapping runs after the scroll targets are set, so bufferAA ends with no fractional bits
        // and an even scaled coordinate.
        clampViewPos();
        // Resets the speed moveViewPos passes to scrollAxisTo; drawMap raises it by one per route
        // frame up to 768.
        itemCount2 = 512;
    }

    // Snaps the view position to an even scaled coordinate.
    private static void clampViewPos() {
        int viewX = bufferAA[0] >> 16;
        int viewY = bufferAA[1] >> 16;
        int scaledX = scaleUp(viewX);
        int scaledY = scaleUpBy(viewY);
        // "& -2" clears the lowest bit, rounding down to even: 13 becomes 12.
        int evenX = scaledX & -2;
        int evenY = scaledY & -2;
        scaledX = scaleDown(evenX);
        scaledY = scaleDownBy(evenY);
        bufferAA[0] = scaledX << 16;
        bufferAA[1] = scaledY << 16;
    }

    private static void updateDrag() {
        // Drops the aim origin at the cursor and recomputes both angles; drag speed is zeroed so
        // the cursor does not keep moving from before.
        if (isTouchDown && (keysPressed & 512) != 0) {
            setVector(carPrevPosition, bufferAz[0], bufferAz[1], 0);
            copyVector(playerPos, carPrevPosition);
            updateCameraPath();
            startAngle = angleOfFixed(bufferAz[0] - carPrevPosition[0], bufferAz[1] - carPrevPosition[1]);
            endAngle = angleOfFixed(targetPos[0] - carPrevPosition[0], targetPos[1] - carPrevPosition[1]);
            dragSpeedX = 0;
            dragSpeedY = 0;
            cameraFlag = true;
        }

        // Press actions are exclusive and take priority; held-key drag only runs when none of them
        // fired.
        if ((keysPressed & 1) != 0) {
            enterGame(true);
        } else if ((keysPressed & 262144) != 0) {
            selectPrevBall();
            applyViewPos(bufferAz);
            cameraFlag = true;
        } else if ((keysPressed & 524288) != 0) {
            selectNextBall();
            applyViewPos(bufferAz);
            cameraFlag = true;
        } else if ((keysPressed & 16416) != 0) {
            finishAiming();
        } else {
            // Each mask tests either of two bits. Horizontal drag gains 2 per call up to 16 either
            // way, and reversing direction first drops the speed to 0.
            if ((keyState & 4112) != 0) {
                if (dragSpeedX < 0) {
                    dragSpeedX = 0;
                }

                dragSpeedX += 2;
                if (dragSpeedX > 16) {
                    dragSpeedX = 16;
                }
            } else if ((keyState & 8256) != 0) {
                if (dragSpeedX > 0) {
                    dragSpeedX = 0;
                }

                dragSpeedX -= 2;
                if (dragSpeedX < -16) {
                    dragSpeedX = -16;
                }
            } else {
                dragSpeedX = 0;
            }

            // Vertical drag changes by 1 per call, limited to -10 to 10, and stops as soon as no
            // key is held.
            if ((keyState & 1028) != 0) {
                ++dragSpeedY;
                if (dragSpeedY > 10) {
                    dragSpeedY = 10;
                }
            } else if ((keyState & 2304) != 0) {
                --dragSpeedY;
                if (dragSpeedY < -10) {
                    dragSpeedY = -10;
                }
            } else {
                dragSpeedY = 0;
            }
        }
    }

    private static int pathDistance(int[] from, int[] to) {
        int length = 0;
        // Returns half of rawDistance, rounded towards negative infinity by the arithmetic shift:
        // 41 gives 20.
        return (length = rawDistance(from, to)) >> 1;
    }

    private static long pathDistanceLong(int[] from, int[] to) {
        long length = 0L;
        return (length = rawDistanceLong(from, to)) >> 1;
    }

    private static void updateZoomKeys() {
        if ((keyState & 1028) != 0) {
            // bulletCount and spinLevel each stay within -4 to 4.
            if (bulletCount < 4) {
                ++bulletCount;
            }
        } else if ((keyState & 2304) != 0 && bulletCount > -4) {
            --bulletCount;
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
        if (hitTest(carPrevPosition)) {
            // The bonus is added before the percentage, so it gets scaled too. Example: speed 100,
            // a hit and percent 80 give 110 * 80 / 100 = 88.
            speed += 10;
        }

        int palette = paletteAt(carPrevPosition);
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
        return computeSpeedLimit(value, scaledSpeed(100));
    }

    private static void updateCamera2() {
        // A pending cameraFlag re-derives the zoom from the current distance and drops vertical
        // drag, so the jump is not applied on top of a drag.
        if (cameraFlag) {
            zoomLevel = distance2(carPrevPosition, bufferAz);
            dragSpeedY = 0;
        }

        if (isBlocked(819)) {
            dragSpeedX = 0;
        }

        normalizeAngle();
        // Adds dragSpeedY whole units per call, at most 10 either way.
        zoomLevel += dragSpeedY << 16;
        // zoomLevel is 16.16, so 65536 is one whole unit. The upper clamp runs last and wins if
        // the range limit is below one unit.
        if (zoomLevel < 65536) {
            zoomLevel = 65536;
        }

        int maxZoom = scaledRange(getSpinCount()) << 16;
        if (zoomLevel > maxZoom) {
            zoomLevel = maxZoom;
        }

        boolean moved;
        if (moved = !(dragSpeedX == 0 && dragSpeedY == 0)) {
            setCountdownStarted2(zoomLevel >> 16);
            updateProgressBar();
        }

        if (moved || cameraFlag) {
            int angle = startAngle;
            int radius = zoomLevel + 32767;
            // Done in long because a 16.16 radius times the sine or cosine can exceed int range;
            // the shift drops 11 fractional bits of that product.
            long offsetX = (long) cosFixed(angle) * radius >> 11;
            long offsetY = (long) sinFixed(angle) * radius >> 11;
            bufferAz[0] = carPrevPosition[0] + (int) offsetX;
            // Y is subtracted, so a positive sine moves the cursor towards smaller y.
            bufferAz[1] = carPrevPosition[1] - (int) offsetY;
            clampScroll();
            dirty = true;
            dirtyFlags |= 2;
        }

        tryStartRoute();
        // cameraFlag is consumed here, so each request causes one reposition.
        cameraFlag = false;
        if (moved && crashed2) {
            // Heading is rebuilt as a 16.16 unit vector: x goes to colOffset and y to headingX.
            // Example: deltas 3 and 4 give length 5, scale 65536 / 5 = 13107, so colOffset = 39321
            // and headingX = 52428.
            long deltaX = (long) (bufferAz[0] - carPrevPosition[0]) >> 16;
            long deltaY = (long) (bufferAz[1] - carPrevPosition[1]) >> 16;
            long length;
            // A zero length is forced to 1 so the division below cannot divide by zero.
            if ((length = approxSqrt(deltaX * deltaX + deltaY * deltaY)) == 0L) {
                length = 1L;
            }

            long scale = 65536L / length;
            colOffset = (int) (deltaX * scale);
            headingX = (int) (deltaY * scale);
        }

        if (gameState == 0) {
            applyViewPos(bufferAz);
            // Both vectors are 16.16 unit vectors; shifting each factor by 8 first keeps the
            // products in int range (256 * 256 = 65536), so the sum is a 16.16 dot product and
            // 49152 is 0.75. Aiming finishes once the new heading lines up with (headingX2,
            // headingY) by more than that, in either direction.
            if (crashed2 && abs((headingX2 >> 8) * (colOffset >> 8) + (headingY >> 8) * (headingX >> 8)) > 49152) {
                finishAiming();
            }

            actorG.update(clock);
        }

        decrementCountdown();
        ++animTick2;
    }

    private static void drawHud(Graphics g) {
        if (!isDisabled() && gameState == 0 && isIdle(activeMask) && !hasFlag(activeMask)) {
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
                    fontSprite.drawText(g, stripPrefix(getItemName(activeMask)), x + 35, 12, 3);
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
                    fontSprite.drawText(g, getString(161) + " " + (combatLevel + 1), x + 2, 28, 6);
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

        int tileX = highWord(bufferAA[0]);
        int tileY = highWord(bufferAA[1]);
        prepareTiles(tileX, tileY);
        drawBackground(g);
        setClipRect(g, 0, 0, 240, 320);
        drawTileLayer(g, 0, 0, tileX, tileY, 174, 232);
        int originX = scaleUp(tileX) - 0;
        int originY = scaleUpBy(tileY) - 0;
        if (gameState == 0) {
            updateVisibleObjects(originX, originY);
            drawObjectShadows(g, 6, 6);
            drawObjects(g, 6, 6);
        }

        aimX = 0 - scaleUpHigh(bufferAA[0] - targetPos[0]);
        aimY = 0 - scaleUpHighBy(bufferAA[1] - targetPos[1]);
        // Bit 0 of dirtyFlags is cleared each frame and set again only while the target is on
        // screen.
        dirtyFlags &= -2;
        if (aimX >= 0 && aimY >= 0 && aimX < 240 && aimY < 320) {
            dirtyFlags |= 1;
        }

        int ballX = scaleUpHigh(carPrevPosition[0]) - originX;
        int ballY = scaleUpHighBy(carPrevPosition[1]) - originY;
        int cursorX = scaleUpHigh(bufferAz[0]) - originX;
        int cursorY = scaleUpHighBy(bufferAz[1]) - originY;
        int terrain;
        // terrain is read again below for the title and blocked state, so this lookup must stay
        // ahead of that code.
        if ((terrain = terrainAt(bufferAz)) != 4 && !isFlagSet(terrain)) {
            if (gameState == 0 || gameState == 2) {
                drawAimGuide(g);
            }
        } else if (gameState == 0) {
            setPaintColor(g, 16711680);
            g.drawLine(ballX, ballY, cursorX, cursorY);
        }

        boolean showName = gameState == 17 || gameState == 19 || gameState == 48;
        if (!isTrial() || gameState == 48) {
            for (int player = 0; player < 2; ++player) {
                if (activeMask != player && getValueMask(player) != 10 && !hasFlag(player)) {
                    int markerX = scaleUpHigh(enemyX[player]) - originX;
                    int markerY = scaleUpHighBy(offsetTable[player]) - originY;
                    sprites[21].drawFrame(g, 1, markerX, markerY, 0, 0, 0);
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

                if (!isTypeTwo(playerPos)) {
                    String name = getItemName(activeMask);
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
                if ((direction = dirIndexAt(bufferAz)) >= 0) {
                    drawSlot(direction, g, cursorX, cursorY);
                }
            }

            int padding = blocked ? 0 : 12;
            int style = blocked ? 2 : 1;
            String subtitle = getString(114 + cameraYaw);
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

        if (isIdle(activeMask)) {
            updateMenuState();
            drawMiniMap(g, advanceTurn, 155);
        }

        if ((gameState == 0 || gameState == 11 || gameState == 19 || gameState == 2) && !hasFlag(activeMask)) {
            // Marker 39 is drawn 1 px down-right first so marker 27 paints over it.
            drawMarker(g, 39, ballX + 1, ballY + 1);
            drawMarker(g, 27, ballX, ballY);
            zoomStep = 27;
        }

        if (gameState == 5) {
            drawRouteTrail(g, originX, originY);
            if (cameraTarget < checkpointTotal) {
                int[] point = routeTable[cameraTarget];
                // Height is 16.16. The shadow lies right of the point by half its height and below
                // it by the full height.
                int halfHeight = -(point[2] >> 1);
                int height = point[2];
                int shadowX = scaleUpHigh(point[0] - halfHeight) - originX;
                int shadowY = scaleUpHighBy(point[1] + height) - originY;
                int pointX = scaleUpHigh(point[0]) - originX;
                int pointY = scaleUpHighBy(point[1]) - originY;
                int halfPixels = point[2] >> 16 >> 1;
                if (point[2] >> 16 > 0 && cameraTarget < eventCount) {
                    drawMarker(g, 38, shadowX, shadowY);
                } else if (cameraTarget < eventCount) {
                    drawMarker(g, 39, pointX + 1, pointY + 1);
                }

                if (cameraTarget < eventCount) {
                    int frame = sinDegrees(halfPixels, 1);
                    if (firstTick == 0 || cameraTarget < firstTick) {
                        // Cycles 0, 1, 2.
                        animPhase2 = (animPhase2 + 1) % 3;
                    }

                    drawBallFrame(g, frame, pointX, pointY);
                }

                int viewX = point[0];
                // The view follows the point lifted by its height.
                int viewY = point[1] - point[2];
                // The first route point snaps the view; later points before attackIndex scroll
                // towards it at a speed that grows each frame.
                if (cameraTarget == 0) {
                    setViewPos(viewX, viewY);
                } else if (cameraTarget < attackIndex) {
                    ++itemCount2;
                    if (itemCount2 > 768) {
                        itemCount2 = 768;
                    }

                    moveViewPos(viewX, viewY);
                }

                drawCountdown(g, 164, 80);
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
            drawStatusBar(g);
        }

        // Rounds comboCount * 10 / 450 to nearest and wraps to 0..7. Example: 68 gives 905 / 450 =
        // 2.
        drawTimer(g, (comboCount * 10 + 225) / 450 & 7);
        if (gameState == 5 && moveDone) {
            sprites[19].drawFrame(g, 8, 216, 296, 0, 0, 0);
            // With no spin and no power both indicator sprites are dropped, so a later change
            // starts fresh.
            if (bulletCount == 0 && spinLevel == 0) {
                sprites[19].drawFrame(g, 9, 216, 296, 0, 0, 0);
                cueBall = null;
                bestPiece = null;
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
                    if (cueBall == null) {
                        cueBall = new Sprite();
                        cueBall.setAnimation(sprites[19], spinFrame);
                        cueBall.setPosition(216, 296);
                    }

                    cueBall.paint(g);
                    if (cueBall.isFinished()) {
                        cueBall = null;
                    } else {
                        cueBall.update(clock);
                    }
                }

                int powerFrame = -1;
                if (bulletCount > 0) {
                    powerFrame = 2;
                }

                if (bulletCount < 0) {
                    powerFrame = 3;
                }

                if (powerFrame != -1) {
                    if (bestPiece == null) {
                        bestPiece = new Sprite();
                        bestPiece.setAnimation(sprites[19], powerFrame);
                        bestPiece.setPosition(216, 296);
                    }

                    bestPiece.paint(g);
                    if (bestPiece.isFinished()) {
                        bestPiece = null;
                    } else {
                        bestPiece.update(clock);
                    }
                }
            }
        }

        drawHud(g);
        drawOverlay(g);
        if (isLevelReady && isPreRace()) {
            drawLabelButton(g, advanceTurn - iconWidth / 2 + 5, 155 + bonusLeft / 2 + 29);
        }

        drawPanel(g);
    }

    private static void drawMenuText(Graphics g, int x, int y, int anchor) {
        String primary = null;
        String secondary = null;
        byte style = 0;
        switch (gameState) {
            case 5:
                style = 1;
                if (17 == anchor) {
                    primary = formatCountWithUnit(pathDistance(targetPos, carPrevPosition));
                } else {
                    secondary = formatCountWithUnit(pathDistance(targetPos, carPrevPosition));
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
        maxX = 16 * boardWidth - maxX << 16;
        if (viewX > maxX) {
            viewX = maxX;
        }

        if (viewY < 0) {
            viewY = 0;
        }

        maxY = 16 * boardHeight - maxY << 16;
        if (viewY > maxY) {
            viewY = maxY;
        }

        // Each axis sets its target and then steps before the position is read back below.
        scrollAxisTo(0, viewX >> 16, 1, itemCount2);
        stepScrollAxis(0);
        scrollAxisTo(1, viewY >> 16, 1, itemCount2);
        stepScrollAxis(1);
        bufferAA[0] = scrollAxisPos(0) << 16;
        bufferAA[1] = scrollAxisPos(1) << 16;
        clampViewPos();
    }

}
