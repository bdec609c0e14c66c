import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] binaryValues = new int[] {0, 1};
	public static final int itemCount = binaryValues.length;
	public static final int maxIndex = baseIndex + 1;
	public static final int lastRow = maxIndex - 1;
	/**
	 * 27 / 3 = 9.
	 */
	public static final int cellSize = abs(-27) / 3;
	public static final int MAX_SPEED_CAP = itemCount;
	/**
	 * With two binary values this is 75 / 4 = 18.
	 */
	public static final int STEP_SIZE = 75 / (itemCount + 2);
	public static int timeLimit = 1500;
	public static boolean hasSave;
	public static int frameCounter3;
	public static Sprite bannerSprite;
	public static Sprite fontSprite;
	public static Sprite menuSprite;
	public static Sprite countLabel;
	public static int currentMenu = -1;
	public static int selectedIndex = -1;
	public static int tickValue;
	public static int tickValue2;
	public static boolean needsRedraw = false;
	public static int frameCounterC;
	public static int cursorIndex2;
	public static int cameraMode;
	public static short[] charWidths;
	public static boolean hasTarget = false;
	public static int actionCode = -2;
	public static boolean cheatEnabled = false;
	public static ByteArrayInputStream[] soundStreams;
	public static final int[] ORIGIN_OFFSET = new int[] {0, 0, 73728};
	public static byte[] angleTable;
	public static int[] actorStates = new int[44];
	public static int stageValue;
	public static int difficulty = 0;
	public static int levelIndex;
	public static int levelIndex2;
	public static int aimAngle;
	public static int difficulty2;
	public static int cameraY;
	public static byte[][] grid = new byte[10][18];
	public static int[] columnSums = new int[10];
	public static byte[] cellFlags = new byte[10];
	public static int currentLevel;
	public static int[] playerPos = new int[3];
	public static int[] carPrevPosition = new int[3];
	public static int comboMultiplier = 0;
	public static int cameraYaw;
	public static int cameraPitch;
	public static boolean assetsLoaded = false;
	public static final int[][] damageTable = new int[][] {{0, -1, 4}, {10, -1, 3}, {15, -2, 3}, {20, -2, 2}, {25, -2, 1}};
	public static int mapWidth;
	public static int mapHeight;
	public static int[] bulletXs;
	public static int[] targetPos;
	public static int bulletCount;
	public static int lastCount;
	public static int blockCount;
	public static Actor[] actors;
	public static int[][] animationFrames;
	public static int[] lifeBars = new int[3];
	public static int[] manaBars = new int[3];
	public static int[] expBars = new int[3];
	public static int cursorRow;
	public static int lastCheckpoint = -1;
	public static boolean bonusFlag;
	public static int boardWidth;
	public static int boardHeight;
	public static byte[] frameIds = null;
	public static byte[] frameFlags;
	public static byte[] defaultTiles = null;
	public static short[] cellTiles = null;
	public static byte[] cellFlagBits;
	public static short[] overlayMap = null;
	public static byte[] bufB = null;
	public static short[] blockMask = null;
	public static int animFrame2;
	public static int[] buttonWidths = new int[] {22, 20, 22, 22};
	public static int[] collisionTable;
	public static final int fixedOne = fixedDiv(655360, 65536);
	public static Sprite backdrop;
	public static int gameState;
	public static int[] itemIcons = new int[10];
	public static short[] cellValues = new short[10];
	public static int[] flagWords = new int[10];
	public static int[][] rowCache = new int[2][];
	public static int[][] colCache = new int[2][];
	public static byte[][] layerDataB = new byte[7][];
	public static byte fillByte;
	public static String statusText2;
	public static short[] bitPatterns = new short[] {4369, 8720, 2, 4608, 32, 8738, 13089, 4115, 8976, 4145, 13107, 17458, 8484, 13345, 8514};
	public static short[] iconCodes = new short[] {4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 8707, 8497, 8722, 8467, 4402, 8483, 13073, 4896, 13345, 13075, 12609, 13090, 12836, 8771, 12852, 17426, 5169};
	public static short[] iconOffsets = new short[] {232, 256, 234, 256, 236, 256, 240, 256, 244, 256, 250, 256, 256, 256};
	public static int[] accelTable = new int[] {144179, 131072, 117964, 104857, 91750, 78643, 65536};
	public static int[] curveB = new int[] {104857, 98304, 91750, 85196, 78643, 72089, 65536};
	public static int[] blendCurveB = new int[] {183500, 163840, 144179, 124518, 104857, 85196, 65536};
	public static Sprite backgroundRenderer;
	public static short[] backgroundTiles;
	public static short[] remapTileIds;
	public static byte[] levelHeaderData;
	public static byte[] levelObjectData;
	public static byte[] levelEnemyData;
	public static short[] enemyTiles;
	public static int[] cellWeights;
	public static int[] cellRatios;
	public static boolean crashed;
	public static int airborneFrames;
	public static int cameraLocked;
	public static int bonusValue;
	public static boolean shotReady;
	public static int animPhase;
	public static long distanceCache;
	public static long startTime;
	public static int attempts;
	public static boolean finished;
	public static int bonusLeft;
	public static int bestAngle;
	public static int bestScore;
	public static int bufCount;
	public static int mapColumns;
	public static int[] bufferAe;
	public static int aimX;
	public static int frameCounter2;
	public static Graphics bufferGraphics;
	public static Actor cueBall;
	public static Actor bestPiece;
	public static int[] bufferAz;
	public static int[] bufferAA;
	public static boolean initialized;
	public static boolean hitFlag;
	public static int highlightIndex;
	public static int lastHighlight;
	public static boolean canRestart;
	public static boolean actionPending;
	public static int replayIndex;
	public static Hashtable cacheTable;
	public static int[] lastPositions;
	public static boolean cleared;
	public static int columnCount;
	public static int difficulty3;
	public static final int[][][] levelTable;
	public static boolean canPickup;
	public static short coinCount;
	public static byte baseMode;
	public static String statusText3;

	private static void startGame(boolean resume) {
		initialized = false;
		canPickup = false;
		replayIndex = 0;
		clearFlags();
		int[] pos = carPrevPosition;
		carPrevPosition[1] = 0;
		pos[0] = 0;
		resetGame();
		setLevel(0);
		bufferAz = new int[3];
		bufferAA = new int[3];
		updateCameraPath();
		updateStance();
		initCountdown();
		resetAnim();
		clearInputFlags();
		animPhase = 0;
		distanceCache = 0L;
		finished = false;
		startTime = 0L;
		attempts = 0;
		highlightIndex = -1;
		hitFlag = false;
		lastHighlight = 0;
		bulletCount = 0;
		lastCount = 0;
		resetScores();
		assetsLoaded = false;
		initGrid();
		// Only a resume plays the level effect and enters mode 4. A saved game picks the screen,
		// and otherwise the camera is locked.
		if(resume) {
			if(hasSavedGame()) {
				setPhase2(0);
				setScreen(-1);
			} else {
				setPhase2(0);
				lockCamera();
			}

			dismissPanel();
			stopEffectSound();
			playEffect(23 + binaryValues[levelIndex2]);
			setMode(4);
			resetCounters(0);
			canRestart = true;
		}

		bonusFlag = false;
		shotReady = false;
		replayIndex = 0;
		statusText2 = null;
		bestPiece = null;
		cueBall = null;
		resetAim();

		// Blocks until stepSolver reports true. Every field above is reset first so the solver
		// starts from a clean state.
		while(!stepSolver()) {
			;
		}

	}

	private static int getCellAt(int[] pos) {
		return cellValue(pos[0], pos[1]);
	}

	private static int cellValue(int x, int y) {
		return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight ? 0 : sampleHeight(x, y);
	}

	private static int terrainAt(int[] pos) {
		return !inBounds(pos) ? buttonWidths[binaryValues[levelIndex2]] : getTerrain(pos[0] >> 16, pos[1] >> 16);
	}

	private static int keyToCode(int key) {
		// Only the low 24 bits of the key are compared, so the top byte never affects the result.
		// Any value not listed maps to -1.
		switch(key & 16777215) {
			case 4419094:
				return 6;
			case 4991:
				return 20;
			case 6579300:
				return 5;
			case 6660902:
				return 0;
			case 8323072:
				return 19;
			case 8695980:
				return 4;
			case 8831544:
				return 1;
			case 9600819:
				return 22;
			case 11456598:
				return 2;
			case 14214805:
				return 3;
			case 16777200:
				return 16;
			case 16777201:
				return 17;
			case 16777202:
				return 18;
			case 16777203:
				return 21;
			default:
				return -1;
		}
	}

	/**
	 * x and y are pixels, and each board cell is 16 pixels (x >> 4). Off-board points return the
	 * buttonWidths entry for the current levelIndex2, which must be 0 or 1.
	 */
	private static int getTerrain(int x, int y) {
		if(x >= 0 && y >= 0 && x >> 4 < boardWidth && y >> 4 < boardHeight) {
			int cellIndex = (x >> 4) + (y >> 4) * boardWidth;
			int cellId = cellTiles[cellIndex] & '\uffff';
			int defaultIndex = frameIds[cellIndex] & 255;
			// 0xFFFF marks a cell with no tile image, so the cell's default terrain is used
			// directly.
			if(cellId == '\uffff') {
				return defaultTiles[defaultIndex] & 255;
			} else {
				int tile;
				return (tile = getTileType(x, y, cellIndex)) < 0 ? defaultTiles[defaultIndex] & 255 : tile;
			}
		} else {
			return buttonWidths[binaryValues[levelIndex2]];
		}
	}

	private static int getTileType(int x, int y, int cellIndex) {
		int cellId;
		short[] table;
		int index;
		// Ids past the end of backgroundTiles continue into remapTileIds. With 40 background
		// tiles, id 43 reads remapTileIds[3].
		if((cellId = cellTiles[cellIndex] & '\uffff') >= backgroundTiles.length) {
			table = remapTileIds;
			index = cellId - backgroundTiles.length;
		} else {
			table = backgroundTiles;
			index = cellId;
		}

		short shape = table[index];
		int pixelBase = backgroundRenderer.pixelOffsets[shape] & ~0;
		int row = scaleUpBy(y) % 22;
		int column = scaleUp(x) % 22;
		int mirror;
		// two flip bits per cell, four cells packed in each byte
		if(((mirror = cellFlagBits[cellIndex >> 2] >> 6 - ((cellIndex & 3) << 1) & 3) & 1) != 0) {
			column = 22 - column - 1;
		}

		if((mirror & 2) != 0) {
			row = 22 - row - 1;
		}

		int pixelIndex;
		byte packed;
		int shift;
		// Each byte of pixelData holds two 4-bit palette indices. The parity of pixelIndex picks
		// the low nibble (odd) or the high nibble (even).
		if((pixelIndex = pixelBase + (row * 22 + column) / 2) % 2 == 1) {
			packed = backgroundRenderer.pixelData[pixelIndex];
			shift = 0;
		} else {
			packed = backgroundRenderer.pixelData[pixelIndex];
			shift = 4;
		}

		int color;
		int code;
		// A palette entry that keyToCode does not recognise gives -1. Callers then fall back to
		// the cell's default tile from defaultTiles.
		if((code = keyToCode(color = backgroundRenderer.palettes[0][packed >> shift & 15])) < 0) {
			return -1;
		}

		return code;
	}

	/**
	 * Out-of-range points are pulled onto the nearest edge cell instead of returning the off-board
	 * value. A point past the right or bottom edge samples pixel 15, the last one of that cell.
	 */
	private static int getClampedTerrain(int x, int y) {
		int cellX = x >> 4;
		int cellY = y >> 4;
		if(x < 0) {
			cellX = 0;
			x = 0;
		}

		if(cellX >= boardWidth) {
			cellX = boardWidth - 1;
			x = 15;
		}

		if(y < 0) {
			cellY = 0;
			y = 0;
		}

		if(cellY >= boardHeight) {
			cellY = boardHeight - 1;
			y = 15;
		}

		int cellIndex = cellX + cellY * boardWidth;
		int cellId = cellTiles[cellIndex] & '\uffff';
		int defaultIndex = frameIds[cellIndex] & 255;
		if(cellId == '\uffff') {
			return defaultTiles[defaultIndex] & 255;
		} else {
			int tile;
			return (tile = getTileType(x, y, cellIndex)) < 0 ? defaultTiles[defaultIndex] & 255 : tile;
		}
	}

	private static boolean isFlagSet(int flags) {
		return (flags & 16) != 0;
	}

	private static int toPaletteIndex(int value) {
		// Negative terrain stays -1. Otherwise only the low 4 bits give the kind.
		return value < 0 ? -1 : value & 15;
	}

	private static int paletteAt(int[] pos) {
		return toPaletteIndex(terrainAt(pos));
	}

	private static int terrainKind(int x, int y) {
		return toPaletteIndex(getTerrain(x, y));
	}

	private static int clampedKind(int x, int y) {
		return toPaletteIndex(getClampedTerrain(x, y));
	}

	/**
	 * The position is 16.16 fixed point. For example, 0x00230000 is pixel 35, which is cell 2,
	 * pixel 3. Off-board points, empty overlays and pixels blocked in blockMask all give 11.
	 */
	private static int dirIndexAt(int[] pos) {
		int x = pos[0] >> 16;
		int y = pos[1] >> 16;
		int cellX = x >> 4;
		int cellY = y >> 4;
		int cellIndex = cellX + cellY * boardWidth;
		if(x >= 0 && y >= 0 && cellX < boardWidth && cellY < boardHeight) {
			int overlayId;
			if((overlayId = overlayMap[cellIndex] & '\uffff') == '\uffff') {
				return 11;
			} else if((blockMask[(overlayId << 4) + (y & 15)] & '\u8000' >> (x & 15)) != 0) {
				return 11;
			} else {
				int count;
				// collisionTable holds three ints per overlay entry. Only the signs of the first
				// two choose the result.
				if((count = bufB[overlayId] * 3) >= 0 && count <= collisionTable.length) {
					int first = collisionTable[count];
					int second = collisionTable[count + 1];
					if(first < 0) {
						if(second < 0) {
							return 10;
						} else {
							return second == 0 ? 8 : 6;
						}
					} else if(first == 0) {
						if(second < 0) {
							return 4;
						} else {
							return second == 0 ? 11 : 1;
						}
					} else if(second < 0) {
						return 9;
					} else {
						return second == 0 ? 7 : 5;
					}
				} else {
					return 11;
				}
			}
		} else {
			return 11;
		}
	}

	/**
	 * Values outside 0..15 give 16. With flag 1, 3 becomes (24 - 3) % 16 = 5. With flag 2, 0
	 * becomes 16.
	 */
	private static byte mirrorCoord(int value, int flags) {
		if(value < 16 && value >= 0) {
			if((flags & 1) != 0) {
				value = (24 - value) % 16;
			}

			if((flags & 2) != 0) {
				value = 16 - value;
			}

			return (byte)value;
		} else {
			return 16;
		}
	}

	/**
	 * Always writes out. Type-2 terrain takes a vector from bufferAe on an 8-pixel grid offset by
	 * bestScore and bufCount, with three ints per entry. Other terrain takes an overlay's
	 * collisionTable record. Both are normalized, and every other case copies ORIGIN_OFFSET.
	 */
	private static void shadeCell(int[] out, int xFixed, int yFixed) {
		int x = xFixed >> 16;
		int y = yFixed >> 16;
		int cellX = x >> 4;
		int cellY = y >> 4;
		int cellIndex = cellX + cellY * boardWidth;
		if(x >= 0 && y >= 0 && cellX < boardWidth && cellY < boardHeight) {
			int kind;
			int[] result;
			if((kind = terrainKind(x, y)) == 2) {
				int aeIndex;
				if((aeIndex = ((x - bestScore) / 8 + (y - bufCount) / 8 * mapColumns) * 3) >= 0 && aeIndex < bufferAe.length) {
					setVector(out, fixedMul(bufferAe[aeIndex + 0], fixedOne), fixedMul(bufferAe[aeIndex + 1], fixedOne), bufferAe[aeIndex + 2]);
					normalizeVector(out);
					return;
				}

				result = out;
			} else {
				int overlayIdx;
				if((overlayIdx = overlayMap[cellIndex] & '\uffff') != '\uffff') {
					if((blockMask[(overlayIdx << 4) + (y & 15)] & '\u8000' >> (x & 15)) == 0) {
						int tileIdx;
						if((tileIdx = bufB[overlayIdx] * 3) >= 0 && tileIdx < collisionTable.length) {
							setVector(out, collisionTable[tileIdx], collisionTable[tileIdx + 1], collisionTable[tileIdx + 2]);
							normalizeVector(out);
							return;
						}

						result = out;
						copyVector(result, ORIGIN_OFFSET);
						return;
					}

					result = out;
					copyVector(result, ORIGIN_OFFSET);
					return;
				}

				result = out;
			}

			copyVector(result, ORIGIN_OFFSET);
		} else {
			copyVector(out, ORIGIN_OFFSET);
		}
	}

	private static boolean isTypeTwo(int[] pos) {
		return isTypeTwoAt(pos[0], pos[1]);
	}

	private static boolean isTypeTwoAt(int xFixed, int yFixed) {
		return terrainKind(xFixed >> 16, yFixed >> 16) == 2;
	}

	private static boolean isTypeThree(int[] pos) {
		return terrainKind(pos[0] >> 16, pos[1] >> 16) == 3;
	}

	private static boolean isTypeZero(int[] pos) {
		return terrainKind(pos[0] >> 16, pos[1] >> 16) == 0;
	}

	private static boolean isTypeSix(int[] pos) {
		return terrainKind(pos[0] >> 16, pos[1] >> 16) == 6;
	}

	private static void setCellValue(int[] pos) {
		pos[2] = getCellAt(pos);
	}

	private static boolean inBounds(int[] pos) {
		return pos[0] >= 0 && pos[1] >= 0 && pos[0] < mapWidth && pos[1] < mapHeight;
	}

	private static void setPage(int page) {
		int current;
		// Skips the call when the palette is already current.
		if((current = backdrop.currentPalette) == page) {
			return;
		}

		backdrop.setPaletteIndex(page);
	}

	private static void refreshPage() {
		int page;
		// Level 0 uses difficulty3 and other levels use their value mask. Both are 1-based, hence
		// the -1.
		setPage((page = currentLevel == 0 ? difficulty3 : getValueMask(currentLevel)) - 1);
	}

	private static void computeOffset(int kind) {
		comboMultiplier = lastCheckpoint == 4 ? (kind == 7 ? -40 : -40) : (lastCheckpoint == 3 ? (kind == 4 ? -53 : -48) : (lastCheckpoint == 2 ? (kind == 4 ? -53 : -40) : (lastCheckpoint == 1 ? (kind == 2 ? -55 : -51) : -76)));
	}

	private static void applyOffset(int kind) {
		computeOffset(kind);
		setSlotFrame(0, kind);
	}

	private static boolean hasMoves() {
		return isSlotDone(0);
	}

	private static void checkPrompt() {
		if(!hasMoves() || !isActive(currentLevel) || !actionPending) {
			if(!canPickup) {
				updateSlot(0);
			}

		}
	}

	private static void setPhase2(int phase) {
		gameState = phase;
	}

	private static void advanceTurn() {
		fillColumn(difficulty2);
		setSlotData(findFreeSlot(), aimAngle, true);
		boolean lastColumn = columnCount == getTotalSlots() - 1;
		if(levelIndex == 5) {
			// In level 5 with difficulty2 1, a lead or win fills every remaining slot. The turn is
			// then treated as the last column, so no state is saved.
			if(difficulty2 == 1 && !lastColumn && (isAhead() || isWon())) {
				int columns = columnSize(difficulty2);
				int freeSlot = findFreeSlot();
				int seed = isAhead() ? 1 : 0;

				for(int slot = freeSlot; slot < getTotalSlots(); ++slot) {
					for(int col = 0; col < columns; ++col) {
						byte[] gridRow;
						int rowIdx;
						byte value;
						if(col == 0) {
							gridRow = grid[col];
							rowIdx = freeSlot;
							value = (byte)seed;
						} else {
							gridRow = grid[col];
							rowIdx = freeSlot;
							value = 0;
						}

						gridRow[rowIdx] = value;
						columnSums[col] += grid[col][freeSlot];
					}

					setSlotData(slot, getSlotId(slot), true);
				}

				lastColumn = true;
			}

			readCursor();
			if(!lastColumn) {
				saveState();
				lastPositions[1] = levelIndex2;
			} else {
				cleared = false;
				updateCell(levelIndex2, lastPositions[0]);
			}
		} else {
			readCursor();
		}

		recordResult(lastColumn);
		dismissPanel();
		resetAnim();
		setPhase2(16);
		setScreen(-1);
		animPhase = -1;
		clearInputFlags();
		resetCounters(1);
		// Runs last so the stored record reflects the result and phase set above.
		syncRecordStore(true);
	}

	private static String getItemName(int index) {
		// Slot 0 in level 5 shows statusText3 instead of a string-table entry.
		return index == 0 && levelIndex == 5 ? statusText3 : getString(itemIcons[index]);
	}

	private static String stripPrefix(String text) {
		int indexOf;
		// Drops everything up to the first space, so "A B C" becomes "B C". Text without a space
		// is returned unchanged.
		return (indexOf = text.indexOf(" ")) >= 0 ? text.substring(indexOf + 1, text.length()) : text;
	}

	private static int itemPrice(int index) {
		return lowNibble(cellValues[index]);
	}

	private static int itemDamage(int index) {
		return secondNibble(cellValues[index]);
	}

	private static int itemRange(int index) {
		return thirdNibble(cellValues[index]);
	}

	private static int itemSpeed(int index) {
		return fourthNibble(cellValues[index]);
	}

	private static int toPercent(int value) {
		// Maps v to (v + 5) * 10: 0 gives 50 and 5 gives 100.
		return (value + 5) * 100 / 10;
	}

	private static int levelCost(int level, int stage) {
		// bitPatterns is three rows of five, so level must be 1..5 and stage 0..2. Level 2 at
		// stage 1 reads index 6.
		return bitPatterns[stage * 5 + (level - 1)];
	}

	private static int currentRate() {
		int kind;
		// Tables are 16.16 factors indexed by itemRange, which must be 0..6. accelTable falls from
		// 2.2 to 1.0 in steps of 0.2, curveB from 1.6 to 1.0, blendCurveB from 2.8 to 1.0. Type-2
		// terrain uses 0.75 and all other terrain 1.0.
		return (kind = terrainKind(playerPos[0] >> 16, playerPos[1] >> 16)) == 6 ? accelTable[itemRange(currentLevel)] : (kind == 0 ? curveB[itemRange(currentLevel)] : (kind == 3 ? blendCurveB[itemRange(currentLevel)] : (kind == 3 ? blendCurveB[itemRange(currentLevel)] : (kind == 2 ? 49152 : 65536))));
	}

	private static int currentRateScaled() {
		return currentRate() * 4;
	}

	private static int tileDimension() {
		return 16;
	}

	private static int ruleValue(int level, int stage) {
		int value;
		// A stored value equal to baseMode is reported as 5.
		return (value = levelTable[level][stage][10]) == baseMode ? 5 : value;
	}

	private static void setItemType(int index, int type) {
		flagWords[index] = type;
		int diff = difficulty;
		int[] icons;
		int slot;
		int iconIndex;
		int base;
		int level;
		switch(type) {
			case 0:
				if(levelIndex == 5) {
					cellValues[index] = coinCount;
					icons = itemIcons;
					slot = index;
					iconIndex = 163;
				} else if(levelIndex == 1) {
					cellValues[index] = bitPatterns[10 + (difficulty3 - 1)];
					icons = itemIcons;
					slot = index;
					base = 19;
					level = difficulty3;
					iconIndex = base + level;
				} else {
					cellValues[index] = bitPatterns[diff * 5 + (difficulty3 - 1)];
					icons = itemIcons;
					slot = index;
					iconIndex = 163;
				}
				break;
			// Type 10 only records the flag word. It leaves cellValues and itemIcons unchanged.
			case 10:
				return;
			default:
				if(columnSize(difficulty2) == 10) {
					// iconCodes holds three rows of nine, so diff must be 0..2 and type 1..9.
					cellValues[index] = iconCodes[diff * (iconCodes.length / 3) + (type - 1)];
					icons = itemIcons;
					slot = index;
					iconIndex = 26 + type - 1;
				} else {
					cellValues[index] = bitPatterns[diff * 5 + (type - 1)];
					icons = itemIcons;
					slot = index;
					base = 19;
					level = type;
					iconIndex = base + level;
				}
		}

		icons[slot] = iconIndex;
	}

	private static int isSmallIndex(int value) {
		return value <= 8 ? 0 : 1;
	}

	private static int getFrameOffset(int index) {
		return rowCache[currentLevel][index];
	}

	private static int getFrameSize(int index) {
		return colCache[currentLevel][index];
	}

	private static int scaleWeight(int index) {
		// iconOffsets holds a pair per price (0..6), chosen by whether index is above 8. A weight
		// of 100 with scale 232 gives 100 * 232 >> 8 = 90.
		short scale = iconOffsets[isSmallIndex(index) + 2 * itemPrice(currentLevel)];
		return cellWeights[index] * scale >> 8;
	}

	private static int scaleRatio(int index) {
		return cellRatios[index] * 256 >> 8;
	}

	private static boolean isIdle(int index) {
		return getValueMask(index) == 0;
	}

	private static boolean isActive(int index) {
		// Only types 1..5 count as active. 0 and 10 do not.
		return flagWords[index] >= 1 && flagWords[index] <= 5;
	}

	private static void updateHint() {
		if(!hasMoves()) {
			checkPrompt();
		}

		int hintCount = 0;
		if(cameraPitch == -1) {
			String text = "";
			boolean added = false;
			int hintType = -2;
			boolean canHint = false;
			// each level shows this hint only once, tracked by one bit per level
			if((fillByte & 1 << currentLevel) == 0 && !isDisabled() && !isTypeTwo(playerPos) && paletteAt(carPrevPosition) == 2 && combatLevel < readLevelByte(aimAngle) - 1) {
				canHint = true;
				if(lastResult != 3) {
					added = true;
					text = text + getString(140);
					hintType = 5;
				}
			}

			boolean pairHint = false;
			if(isIdle(currentLevel) && !isTypeTwo(playerPos) && !isDisabled() && isTypeTwo(carPrevPosition) && pathDistance(carPrevPosition, targetPos) < 6 && lastResult != 3) {
				if(added) {
					text = text + "\n";
				}

				text = text + getString(139);
				added = true;
				pairHint = true;
				hintType = 5;
			}

			if(isIdle(currentLevel) && !isDisabled()) {
				// This prefix does not set added, so it only appears when another hint is already
				// being shown.
				if(canHint && cameraLocked == cameraYaw2 && getTargetLap() == 0) {
					text = getString(150) + "\n" + text;
				} else if(paletteAt(carPrevPosition) == 2 && !isTypeTwo(playerPos) && !pairHint && lastResult != 3) {
					text = getString(141) + "\n" + text;
					added = true;
				}
			}

			if(added) {
				if(isDialogActive()) {
					return;
				}

				// Returning early while a dialog is open leaves cameraPitch at -1 and skips the
				// fillByte update, so the hints are rebuilt on the next call.
				queueMusic(hintType);
				setPanel(activeScreen, 0);
				setOverlay(titleFont, 0);
				showMessage(text, 120, 160, 3, 6, 106, 25);
				// cameraPitch is the message countdown: -1 means no message, and 35 starts one. It
				// drops by one on every call.
				cameraPitch = 35;
			}

			// The bit is set whenever the hint qualified, even if lastResult 3 kept its text from
			// showing, so the hint is used up for that level.
			if(canHint) {
				fillByte |= 1 << currentLevel;
			}
		}

		--cameraPitch;
		// Any of these pending bits cuts the countdown short.
		if((pendingCount & 16416) != 0) {
			resetAnim();
			cameraPitch = 0;
		}

		// When the countdown ends, an active level with a pending action moves to phase 19 instead
		// of finishing the action.
		if(cameraPitch <= 0) {
			cameraPitch = -1;
			if(!isIdle(currentLevel) && actionPending) {
				setPhase2(19);
				return;
			}

			finishAction();
		}
	}
}
