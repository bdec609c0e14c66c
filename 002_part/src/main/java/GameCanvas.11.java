import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int ENTRY_COUNT = ((GameCanvas) null).entries.length;
	public static final int INDEX_LIMIT = ((GameCanvas) null).maxIndex + 1;
	public static final int DEFAULT_STEP = abs(-27) / 3;
	public static final int TOTAL_ENTRIES = ((GameCanvas) null).ENTRY_COUNT;
	public static int tickLimit = 1500;
	public static int ticks;
	public static int elapsed;
	public static SpriteFont titleFont;
	public static SpriteFont font;
	public static int selectedIndex = -1;
	public static int itemCount;
	public static SpriteFont[] sprites;
	public static int gameTimer;
	public static int keysHeld;
	public static int keysPressed;
	public static int lastKey;
	public static int pendingState = -1;
	public static ByteArrayInputStream[] resourceStreams;
	public static final int[] baseVector = { 0, 0, 73728 };
	public static int[] stateFlags = new int[44];
	public static int[] optionSlots = new int[4];
	public static int currentPlayer;
	public static int[] ballPos = new int[3];
	public static int[] restPos = new int[3];
	public static int holeIndex;
	public static int holeCount;
	public static int worldWidth;
	public static int worldHeight;
	public static int[] teePos;
	public static int[] holePos;
	public static int objectCount;
	public static int[][] objects;
	public static Actor[] actors;
	public static int viewMode;
	public static int mapWidth;
	public static int mapHeight;
	public static int shotCount;
	public static SpriteFont overlaySprite = null;
	public static int controlMode;
	public static int[] tmpNormal = new int[3];
	public static int[] tmpEdgeX = new int[3];
	public static int[] tmpEdgeY = new int[3];
	public static int[] playerBallX = new int[2];
	public static int[] playerBallY = new int[2];
	public static int[][] pathBuffers = new int[2][];
	public static byte[][] dataBlocks = new byte[7][];
	public static int hudOffsetX;
	public static int hudOffsetY;
	public static int scrollX;
	public static int scrollY;
	public static int scrollTargetX;
	public static int scrollTargetY;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int messageX;
	public static int messageY;
	public static int messageTimer;
	public static long lastFrameTime;
	public static int[] gradientPixels;
	public static Image minimapImage;
	public static int minimapWidth;
	public static int minimapHeight;
	public static int minimapHoleX;
	public static int minimapHoleY;
	public static int minimapViewHalfWidth;
	public static int minimapViewHalfHeight;
	public static int minimapScale;
	public static int minimapFixedScale;
	public static int minimapX;
	public static int minimapSlideState;
	public static int minimapTimer;
	public static int minimapFlags;
	public static int[] minimapPalette;
	public static int minimapTeeHoleSpan;
	public static int minimapTeeY;
	public static int[] viewCenter;
	public static int heightOriginX;
	public static int heightOriginY;
	public static int heightGridWidth;
	public static int heightGridHeight;
	public static int[] normals;
	public static boolean redrawNeeded;
	public static short[] heights;
	public static int[] gridPointX;
	public static int[] gridPointY;
	public static int[] gridColors;
	public static int[] gridHeights;
	public static int flagScreenX;
	public static int flagScreenY;
	public static int gridPointCount;
	public static int initialAimAngle;
	public static int aimAngle;
	public static int holeAngle;
	public static int angleVelocity;
	public static int distanceVelocity;
	public static int aimDistance;
	public static int[] markedObjects;
	public static int markedCount;
	public static int remainingMarked;
	public static int[] aimTarget;
	public static int[] cameraPos;
	public static boolean shotPending;
	public static boolean inputHandled;
	public static boolean ballInMotion;
	public static boolean aimBlocked;
	public static boolean aiming;

	/* Fills a rectangle with a left-to-right ARGB gradient from fromColor to toColor. */
	private static void drawHorizontalGradient(Graphics graphics, int x, int y, int width, int height, int toColor, int fromColor) {
		// The pixel buffer is shared with drawVerticalGradient and only ever grows, so a smaller
		// later call reuses the larger array. Only the first width*height entries are valid.
		if (gradientPixels == null || gradientPixels.length < width * height) {
			gradientPixels = new int[width * height];
		}
		int toA = toColor >> 24 & 0xff;
		int toR = toColor >> 16 & 0xff;
		int toG = toColor >> 8 & 0xff;
		int toB = toColor & 0xff;
		int fromA = fromColor >> 24 & 0xff;
		int fromR = fromColor >> 16 & 0xff;
		int fromG = fromColor >> 8 & 0xff;
		int fromB = fromColor & 0xff;
		for (int col = 0; col < width; col++) {
			// The weight runs from 0 to 255 and never reaches 256. Column 0 is pure fromColor and
			// the last column is 255/256 of toColor. With width 4 the weights are 0, 64, 128 and
			// 192.
			int weight = (col << 8) / width;
			int color = toA * weight + fromA * (255 - weight) >> 8 << 24 | toR * weight + fromR * (255 - weight) >> 8 << 16
					| toG * weight + fromG * (255 - weight) >> 8 << 8 | toB * weight + fromB * (255 - weight) >> 8;
			for (int row = 0; row < height; row++) {
				gradientPixels[col + row * width] = color;
			}
		}
		// Passing true makes drawRGB honour the alpha byte, so translucent end colours blend over
		// what is already drawn.
		graphics.drawRGB(gradientPixels, 0, width, x, y, width, height, true);
	}

	/* Fills a rectangle with a top-to-bottom ARGB gradient from fromColor to toColor. */
	private static void drawVerticalGradient(Graphics graphics, int x, int y, int width, int height, int toColor, int fromColor) {
		if (gradientPixels == null || gradientPixels.length < width * height) {
			gradientPixels = new int[width * height];
		}
		int toA = toColor >> 24 & 0xff;
		int toR = toColor >> 16 & 0xff;
		int toG = toColor >> 8 & 0xff;
		int toB = toColor & 0xff;
		int fromA = fromColor >> 24 & 0xff;
		int fromR = fromColor >> 16 & 0xff;
		int fromG = fromColor >> 8 & 0xff;
		int fromB = fromColor & 0xff;
		for (int row = 0; row < height; row++) {
			// The weight is row*256/height, so the bottom row is 255/256 of toColor, mirroring the
			// horizontal version.
			int weight = (row << 8) / height;
			int color = toA * weight + fromA * (255 - weight) >> 8 << 24 | toR * weight + fromR * (255 - weight) >> 8 << 16
					| toG * weight + fromG * (255 - weight) >> 8 << 8 | toB * weight + fromB * (255 - weight) >> 8;
			int rowStart = row * width;
			for (int col = 0; col < width; col++) {
				gradientPixels[rowStart + col] = color;
			}
		}
		graphics.drawRGB(gradientPixels, 0, width, x, y, width, height, true);
	}

	private static int planarDistance(int[] from, int[] to) {
		// The differences are widened to long because squaring 16.16 coordinates overflows 32
		// bits. The root is halved on return.
		long dx = from[0] - to[0];
		long dy = from[1] - to[1];
		return (int) (sqrt(dx * dx + dy * dy) >> 1);
	}

	/* Keeps the aim target inside the world; stops aim movement when it hits an edge. */
	private static void clampAimTarget() {
		boolean clamped = false;
		if (aimTarget[0] < 0) {
			aimTarget[0] = 0;
			clamped = true;
		}
		if (aimTarget[1] < 0) {
			aimTarget[1] = 0;
			clamped = true;
		}
		if (aimTarget[0] >= worldWidth) {
			// The target is pulled back one unit (65536 in 16.16) inside the far edge, so it stays
			// strictly below worldWidth and worldHeight.
			aimTarget[0] = worldWidth - 65536;
			clamped = true;
		}
		if (aimTarget[1] >= worldHeight) {
			aimTarget[1] = worldHeight - 65536;
			clamped = true;
		}
		if (clamped) {
			angleVelocity = 0;
			distanceVelocity = 0;
			// The target moved, so the shown distance is recomputed from the resting ball
			// position.
			aimDistance = planarDistance(restPos, aimTarget);
		}
	}

	private static boolean overlapsMinimap(int x, int y, int width, int height) {
		// This tests the rectangle against the region ending at x=238 and starting at y=155, sized
		// by the current minimap image.
		return 238 - minimapWidth < x + width && 238 > x && 155 < y + height && 155 + minimapHeight > y;
	}

	/* Slides the minimap in, or out of the way when it would cover the flag, the aim or a ball. */
	private static void updateMinimap() {
		minimapTimer--;
		// Bit 2 requests a re-check and bit 1 enables the flag test. The check waits until the
		// timer runs out and is then spaced 6 ticks apart.
		if ((minimapFlags & 2) != 0 && minimapTimer <= 0) {
			int flagX = flagScreenX - 5;
			int flagY = flagScreenY - 22;
			// This is a 10x44 box around the flag point, offset 5 left and 22 up.
			boolean covered = (minimapFlags & 1) != 0 && overlapsMinimap(flagX, flagY, 10, 44);
			if (viewMode == 1) {
				int cameraX = scaleHorizontal(fixedToInt(cameraPos[0]));
				int cameraY = scaleVertical(fixedToInt(cameraPos[1]));
				if (controlMode != 48) {
					int aimX = worldToScreenX(aimTarget[0]) - cameraX;
					int aimY = worldToScreenY(aimTarget[1]) - cameraY;
					covered = covered || overlapsMinimap(aimX - 10, aimY - 6, 20, 12);
				}
				// The loop stops at the first overlap. The current player's ball is skipped here
				// and tested on its own below.
				for (int player = 0; player < 2 && !covered; player++) {
					if (currentPlayer != player && playerState(player) != 10 && !isPlayerFinished(player)) {
						covered = overlapsMinimap(worldToScreenX(playerBallX[player]) - cameraX - 3,
								worldToScreenY(playerBallY[player]) - cameraY - 3, 6, 6);
					}
				}
				if (!covered) {
					covered = overlapsMinimap(worldToScreenX(ballPos[0]) - cameraX - 3, worldToScreenY(ballPos[1]) - cameraY - 3, 6, 6);
				}
			}
			// Slide states: 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
			minimapSlideState = covered ? 3 : 1;
			minimapTimer = 6;
			minimapFlags &= ~2;
		}
		switch (minimapSlideState) {
			case 1:
				minimapX -= slideStep();
				// The minimap stops at x=238, where it is shown and the distance label becomes
				// visible.
				if (minimapX < 238) {
					minimapX = 238;
					minimapSlideState = 2;
					minimapTimer = 6;
					return;
				}
				break;
			case 3:
				minimapX += slideStep();
				if (minimapX > hiddenMinimapX()) {
					minimapX = hiddenMinimapX();
					minimapSlideState = 0;
				}
				break;
			default:
				break;
		}
	}

	private static void hideMinimap() {
		minimapSlideState = 0;
		minimapX = hiddenMinimapX();
		minimapFlags &= ~2;
	}

	private static void drawMinimap(Graphics graphics, int x, int y) {
		// When the left edge is at 240 or beyond, nothing is drawn.
		if (x - minimapWidth >= 240) {
			return;
		}
		// Anchor 10 is RIGHT|VCENTER, so x is the right edge and y the vertical centre. The +2
		// then skips the frame.
		graphics.drawImage(minimapImage, x, y, 10);
		x += 2;
		y += 2;
		int flagX = minimapHoleX + x - minimapWidth;
		int flagY = minimapHoleY + y - (minimapHeight >> 1);
		sprites[19].drawFrame(graphics, 34, flagX, flagY, 0, 0, 0);
		if (controlMode != 48) {
			int mapBallX = scaleHorizontal(fixedScale(minimapFixedScale, ballPos[0] >> 1));
			int mapBallY = scaleHorizontal(fixedScale(minimapFixedScale, ballPos[1] >> 1));
			int mapAimX = scaleHorizontal(fixedScale(minimapFixedScale, aimTarget[0] >> 1));
			int mapAimY = scaleHorizontal(fixedScale(minimapFixedScale, aimTarget[1] >> 1));
			int ballX = fixedToInt(mapBallX) + x - minimapWidth;
			int ballY = fixedToInt(mapBallY) + y - (minimapHeight >> 1);
			int aimX = fixedToInt(mapAimX) + x - minimapWidth;
			int aimY = fixedToInt(mapAimY) + y - (minimapHeight >> 1);
			int tile = tileAt(aimTarget);
			// The aim counts as blocked on tile 4, on a hazard tile, or when aimBlocked is set. It
			// is drawn as a red cross, otherwise as a white square.
			boolean blocked = tile == 4 || isHazardTile(tile) || aimBlocked;
			if (blocked) {
				setColor(graphics, 16711680);
				graphics.drawLine(aimX - 2, aimY - 2, aimX + 2, aimY + 2);
				graphics.drawLine(aimX - 2, aimY + 2, aimX + 2, aimY - 2);
			} else {
				setColor(graphics, 16777215);
				graphics.drawRect(aimX - 2, aimY - 2, 4, 4);
			}
			setColor(graphics, blocked ? 16711680 : 5866);
			graphics.drawLine(ballX, ballY, aimX, aimY);
			font.setPalette(blocked ? 1 : 0);
			// The aim distance label appears only while the map is fully shown (state 2).
			if (minimapSlideState == 2) {
				String text = formatDistance(aimDistance >> 16);
				font.measure(text);
				// The label is centred under the aim (anchor 17, TOP|HCENTER) unless it would run
				// past x=238. In that case it is right-aligned there (anchor 24, TOP|RIGHT).
				if (aimX < 238 - SpriteFont.lastWidth / 2) {
					font.drawString(graphics, text, aimX, aimY + 6, 17);
				} else {
					font.drawString(graphics, text, 238, aimY + 6, 24);
				}
			}
		} else {
			int mapViewX = scaleHorizontal(fixedScale(minimapFixedScale, viewCenter[0] >> 1));
			int mapViewY = scaleHorizontal(fixedScale(minimapFixedScale, viewCenter[1] >> 1));
			int viewX = fixedToInt(mapViewX) + x - minimapWidth;
			int viewY = fixedToInt(mapViewY) + y - (minimapHeight >> 1);
			setColor(graphics, 16777215);
			graphics.drawRect(viewX - minimapViewHalfWidth, viewY - minimapViewHalfHeight, 2 * minimapViewHalfWidth, 2 * minimapViewHalfHeight);
		}
		if (viewMode == 1) {
			font.setPalette(0);
			String text = formatDistance(displayDistance(holePos, restPos));
			// When the map's right edge is past 240, the hole distance is centred above it.
			// Otherwise it is right-aligned at 235.
			if (x > 240) {
				font.drawString(graphics, text, x - minimapWidth / 2 - 5, y - (minimapHeight >> 1) - 6, 33);
			} else {
				font.drawString(graphics, text, 235, y - (minimapHeight >> 1) - 6, 40);
			}
		}
	}

	/* Renders the course into the minimap image, picking the smallest scale that gives a usable size. */
	private static void buildMinimap() {
		System.gc();
		int scale = 2;
		while (true) {
			minimapScale = scale;
			minimapHeight = scaleVertical(minimapScale * (mapHeight >> 1));
			minimapWidth = scaleHorizontal(minimapScale * (mapWidth >> 1));
			// The scale grows from 2 until the map reaches 100 px high, 50 px wide, or 70x35.
			if (minimapHeight >= 100 || minimapWidth >= 50 || minimapHeight >= 70 && minimapWidth >= 35) {
				break;
			}
			scale = minimapScale + 1;
		}
		minimapScale--;
		minimapScale++;
		minimapFixedScale = fixedScale(minimapScale << 16, 1048576);
		byte[] tiles = new byte[minimapWidth * minimapHeight];
		byte[] shades = new byte[minimapWidth * minimapHeight];
		for (int row = 0; row < minimapHeight; row++) {
			for (int col = 0; col < minimapWidth; col++) {
				// Each map pixel samples the course every 16/scale units. With scale 4 that is
				// every 4th unit.
				int worldX = screenToWorld(col * 16 / minimapScale << 1);
				int worldY = screenToWorld(row * 16 / minimapScale << 1);
				int tile = tileTypeAt(worldX, worldY);
				tiles[col + row * minimapWidth] = (byte) tile;
				shades[col + row * minimapWidth] = (byte) shadeAt(worldX, worldY);
			}
		}
		int imageWidth = minimapWidth + 4;
		int imageHeight = minimapHeight + 4;
		int[] pixels = new int[imageWidth * imageHeight];
		for (int row = 0; row < minimapHeight; row++) {
			for (int col = 0; col < minimapWidth; col++) {
				int pixelY = row + 2;
				int pixelX = col + 2;
				byte tile = tiles[col + row * minimapWidth];
				byte shade = shades[col + row * minimapWidth];
				// On the last row and column the neighbour is the tile itself, so the map border
				// never counts as an edge.
				byte below = row == minimapHeight - 1 ? tile : tiles[col + (row + 1) * minimapWidth];
				byte right = col == minimapWidth - 1 ? tile : tiles[col + 1 + row * minimapWidth];
				boolean edge;
				// Tile 4 is outlined on all four sides, while other tiles compare only below and
				// right.
				if (tile == 4) {
					byte above = row == 0 ? tile : tiles[col + (row - 1) * minimapWidth];
					byte left = col == 0 ? tile : tiles[col - 1 + row * minimapWidth];
					edge = tile != above || tile != below || tile != left || tile != right;
				} else {
					if (tile == 23) {
						// Tile 23 pixels stay 0, which is fully transparent in the alpha image.
						continue;
					}
					edge = tile != below || tile != right;
				}
				// The palette holds two entries per shade: even for fill, odd for edge.
				pixels[pixelX + pixelY * imageWidth] = minimapPalette[edge ? shade * 2 + 1 : shade * 2];
			}
		}
		// Two-pixel frame around the map
		for (int col = 0; col < imageWidth; col++) {
			// This draws a two-pixel frame, outer ring -3750211 and inner ring -1710623. It
			// accounts for the +4 in the image size.
			pixels[col] = -3750211;
			pixels[imageWidth + col] = -1710623;
			pixels[imageWidth * imageHeight - 2 * imageWidth + col] = -1710623;
			pixels[imageWidth * imageHeight - imageWidth + col] = -3750211;
		}
		for (int row = 0; row < imageHeight; row++) {
			pixels[imageWidth * row] = -3750211;
			pixels[imageWidth * row + 1] = -1710623;
			pixels[imageWidth * row + imageWidth - 2] = -1710623;
			pixels[imageWidth * row + imageWidth - 1] = -3750211;
		}
		// From here on, minimapWidth and minimapHeight include the frame. The overlap tests and
		// drawing rely on this.
		minimapWidth = imageWidth;
		minimapHeight = imageHeight;
		minimapImage = Image.createRGBImage(pixels, minimapWidth, minimapHeight, true);
		System.gc();
		minimapHoleX = fixedToInt(scaleHorizontal(fixedScale(minimapFixedScale, holePos[0] >> 1)));
		minimapHoleY = fixedToInt(scaleHorizontal(fixedScale(minimapFixedScale, holePos[1] >> 1)));
		minimapTeeY = fixedToInt(scaleHorizontal(fixedScale(minimapFixedScale, teePos[1] >> 1)));
		minimapTeeHoleSpan = abs(minimapTeeY - minimapHoleY);
		minimapViewHalfWidth = fixedToInt(scaleHorizontal(fixedScale(minimapFixedScale, screenToWorld(120) << 16 >> 1)));
		minimapViewHalfHeight = fixedToInt(scaleHorizontal(fixedScale(minimapFixedScale, screenToWorld(160) << 16 >> 1)));
		hideMinimap();
	}

	private static void prepareHeightMap() {
		int cellCount = heightGridWidth * heightGridHeight;
		for (int row = 0; row < heightGridHeight; row++) {
			for (int col = 0; col < heightGridWidth; col++) {
				int index = col + row * heightGridWidth;
				// This inverts the heights in place, so it must run exactly once per loaded grid;
				// a second run restores the original. Normals are computed after it.
				heights[index] = (short) (255 - heights[index]);
			}
		}
		normals = new int[3 * cellCount];
		computeNormals();
		gridPointX = new int[400];
		gridPointY = new int[400];
		gridColors = new int[400];
		gridHeights = new int[400];
		gridPointCount = 0;
		int count = 0;
		// markedObjects must already hold room for every object whose flag bit 4 is set.
		for (int index = 0; index < objectCount; index++) {
			if ((objects[index][4] & 4) != 0) {
				markedObjects[count++] = index;
			}
		}
		markedCount = count;
		remainingMarked = markedCount;
	}

	/* Computes a unit surface normal for each height grid cell from its two neighbouring slopes. */
	private static void computeNormals() {
		int[] normal = tmpNormal;
		int[] edgeX = tmpEdgeX;
		int[] edgeY = tmpEdgeY;
		// Starting at 1 lets each cell use the cells above and to the left. Each normal is stored
		// at the up-left index, so the last row and column get no normal.
		for (int row = 1; row < heightGridHeight; row++) {
			for (int col = 1; col < heightGridWidth; col++) {
				int index = col + row * heightGridWidth;
				int left = index - 1;
				int up = index - heightGridWidth;
				int upLeft = up - 1;
				// The low 4 bits are dropped, then the height is scaled by 2^11.
				int baseHeight = heights[upLeft] >> 4 << 11;
				int rightHeight = heights[up] >> 4 << 11;
				int lowerHeight = heights[left] >> 4 << 11;
				int slopeX = rightHeight - baseHeight;
				int slopeY = lowerHeight - baseHeight;
				// Slopes are capped at ±4096 to limit how steep a normal can lean.
				if (abs(slopeX) > 4096) {
					slopeX = sign(slopeX) * 4096;
				}
				if (abs(slopeY) > 4096) {
					slopeY = sign(slopeY) * 4096;
				}
				// 524288 is 8<<16, the 8-unit cell size used by heightAt.
				setVector(edgeX, 524288, 0, slopeX);
				setVector(edgeY, 0, 524288, slopeY);
				cross(normal, edgeX, edgeY);
				normalize(normal);
				int offset = upLeft * 3;
				normals[offset++] = normal[0];
				normals[offset++] = normal[1];
				normals[offset] = normal[2];
			}
		}
	}

	private static void updateGridColors() {
		// Height differences are measured from the ball once it is on the green, otherwise from
		// the hole.
		int[] reference = isOnGreen(ballPos) ? ballPos : holePos;
		int referenceHeight = heightAt(reference[0], reference[1]) >> 11;
		for (int row = 0; row < 40; row++) {
			for (int col = 0; col < 10; col++) {
				int index = col + row * 10;
				int height = gridHeights[index] & 0xff;
				// A zero colour marks an unused grid point and is never recoloured.
				if (gridColors[index] != 0) {
					gridColors[index] = heightDiffColor(referenceHeight - height >> 1);
				}
			}
		}
	}

	/* Translucent colour for a height difference relative to the reference point. */
	private static int heightDiffColor(int diff) {
		// Differences under 5 get one neutral colour. Beyond ±40 each side uses a fixed colour,
		// and all results carry alpha 0x80.
		if (abs(diff) < 5) {
			return -2137063527;
		}
		if (diff > 0) {
			if (diff > 40) {
				return -2141473281;
			}
			return 0x80000000 | (40 - diff) * 91 / 40 << 16 | (40 - diff) * 23296 / 40 << 8 | 0xff;
		}
		if (diff < -40) {
			return -2130732199;
		}
		return 0x80ff0000 | (40 + diff) * 155 / 40 << 8 | (40 + diff) * 16711680 / 40;
	}

	private static void startAiming() {
		setBusy(true);
		ballInMotion = false;
		stateFlags[0] &= ~1;
		angleVelocity = 0;
		distanceVelocity = 0;
		shotPending = false;
		gridPointCount = 0;
		if (holeType(holeIndex) != 1) {
			applyOption(defaultOption());
		}
		initialAimAngle = angleOf(aimTarget[0] - ballPos[0], aimTarget[1] - ballPos[1]);
		holeAngle = angleOf(holePos[0] - restPos[0], holePos[1] - restPos[1]);
		aimAngle = initialAimAngle;
		redrawNeeded = true;
		centerOnAim();
		if (controlMode == 0) {
			resetAimView();
		}
		setPhase(2);
		aiming = true;
		refreshAim();
	}

	/* Whether turning the aim by the current velocity would leave the range around the hole direction. */
	private static boolean wouldLeaveAimRange(int range) {
		if (angleVelocity == 0) {
			return false;
		}
		int upper = holeAngle + range;
		int lower = holeAngle - range;
		int next = aimAngle + angleVelocity;
		// Angles run 0..4096 per full turn. When the range straddles 0 or 4096, the next angle is
		// shifted by a turn so the comparison works. For example, hole 100 with range 300 gives
		// bounds -200..400, and 4000 becomes -96, which is inside. The bounds themselves count as
		// leaving.
		if (lower < 0 && upper > 0) {
			if (next > 2048) {
				next -= 4096;
			}
		} else if (lower < 4096 && upper > 4096 && next < 2048) {
			next += 4096;
		}
		if (next < upper && next > lower) {
			return false;
		}
		return true;
	}

	private static void applyAngleVelocity() {
		aimAngle += angleVelocity;
		// This is valid while a step is smaller than a full turn. The result lies in 0..4096
		// inclusive.
		if (aimAngle < 0) {
			aimAngle = (aimAngle + 4096) % 4096;
		} else if (aimAngle > 4096) {
			aimAngle = aimAngle % 4096;
		}
	}

	private static void handleAimInput() {
		inputHandled = false;
		// Turning goes up 2 per tick to 16. Distance speed goes up 0.125 per tick to 10.0 in
		// 16.16.
		updateAimVelocity(2, 16, 8192, 655360);
		if ((keysPressed & 0x40000) != 0) {
			onLeftSoftKey();
			redrawNeeded = true;
		}
		if ((keysPressed & 0x80000) != 0) {
			onRightSoftKey();
			redrawNeeded = true;
		}
	}

	/* Accelerates aim turning (left/right keys) and aim distance (up/down keys), stopping when released. */
	private static void updateAimVelocity(int turnStep, int maxTurn, int distanceStep, int maxDistanceSpeed) {
		if ((keysHeld & 0x1010) != 0) {
			// Reversing the turn direction first drops the opposite velocity to 0, so the turn
			// changes at once. Distance speed has no such reset.
			if (angleVelocity < 0) {
				angleVelocity = 0;
			}
			angleVelocity += turnStep;
			if (angleVelocity > maxTurn) {
				angleVelocity = maxTurn;
			}
		} else if ((keysHeld & 0x2040) != 0) {
			if (angleVelocity > 0) {
				angleVelocity = 0;
			}
			angleVelocity -= turnStep;
			if (angleVelocity < -maxTurn) {
				angleVelocity = -maxTurn;
			}
		} else {
			angleVelocity = 0;
		}
		if ((keysHeld & 0x404) != 0) {
			distanceVelocity += distanceStep;
			if (distanceVelocity > maxDistanceSpeed) {
				distanceVelocity = maxDistanceSpeed;
			}
		} else if ((keysHeld & 0x900) != 0) {
			distanceVelocity -= distanceStep;
			if (distanceVelocity < -maxDistanceSpeed) {
				distanceVelocity = -maxDistanceSpeed;
			}
		} else {
			distanceVelocity = 0;
		}
	}

	/* Bilinear interpolation of the height grid at a 16.16 fixed-point position; edge cells are not interpolated. */
	private static int heightAt(int x, int y) {
		int cellX = ((x >> 16) - heightOriginX) / 8;
		int cellY = ((y >> 16) - heightOriginY) / 8;
		boolean outside = false;
		if (cellX < 0) {
			cellX = 0;
			outside = true;
		}
		// The last row and column count as outside, so the +1 neighbours below are always in
		// range.
		if (cellX >= heightGridWidth - 1) {
			cellX = heightGridWidth - 1;
			outside = true;
		}
		if (cellY < 0) {
			cellY = 0;
			outside = true;
		}
		if (cellY >= heightGridHeight - 1) {
			cellY = heightGridHeight - 1;
			outside = true;
		}
		int index = cellX + cellY * heightGridWidth;
		if (outside) {
			return heights[index] << 11;
		}
		short topLeft = heights[index];
		short topRight = heights[index + 1];
		short bottomLeft = heights[index + heightGridWidth];
		short bottomRight = heights[index + heightGridWidth + 1];
		long offsetX = x - (cellX * 8 + heightOriginX << 16);
		long offsetY = y - (cellY * 8 + heightOriginY << 16);
		// The cell is 524288 (8.0) wide, so the weights sum to 2^38 = 274877906944. Dividing by 64
		// and shifting right by 21 removes 2^27, leaving height<<11, the same scale as the outside
		// path.
		return (int) ((offsetY * offsetX * (topLeft - topRight - bottomLeft + bottomRight) + offsetY * 524288L * (bottomLeft - topLeft)
				+ offsetX * 524288L * (topRight - topLeft) + 274877906944L * topLeft) / 64L >> 21);
	}
}
