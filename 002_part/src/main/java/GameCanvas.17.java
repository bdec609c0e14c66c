import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int maxIndex = GameCanvas.pairCount + 1;
    public static final int cellSize = abs(-27) / 3;
    public static final int MAX_SPEED_CAP = GameCanvas.itemCount;
    public static final int STEP_SIZE = 75 / (GameCanvas.itemCount + 2);
    public static int lastCheckpoint;
    public static int bonusCount2;
    public static int cameraMode;
    public static int activeMask;
    public static int[] carPrevPosition = new int[3];
    public static int mapWidth;
    public static boolean bonusFlag;
    public static Sprite[] actors;
    public static int savedSlot = -1;
    public static boolean isFoulActive;
    public static byte[] bufA = null;

    public static int[] endOffset = new int[3];
    public static int[] targetOffset = new int[3];
    public static int[] rotatedTarget = new int[3];
    public static int[] enemyY = new int[2];
    public static int[] accelTable = {144179, 131072, 117964, 104857, 91750, 78643, 65536};
    public static int[] curveB = {104857, 98304, 91750, 85196, 78643, 72089, 65536};

    public static short[] backgroundTiles;

    public static int[][] checkpoints;
    public static int checkpointTotal;
    public static int lastResult;

    public static long bestCost2;
    public static int iconWidth;
    public static int bonusLeft;
    public static int bestStep;
    public static int cursorBaseY;
    public static int moveStage;
    public static int stageCounter;
    public static int pieceStage;

    // Per-glyph animation state: position and velocity in 16.16 fixed point,
    // last movement direction, frame index, target position and remaining bounces
    public static int[] glyphX;
    public static int[] glyphY;
    public static int[] glyphVelX;
    public static int[] glyphVelY;
    public static int[] glyphDirX;
    public static int[] glyphDirY;
    public static int[] glyphFrame;
    public static int[] glyphTargetX;
    public static int[] glyphTargetY;
    public static int[] glyphBounces;
    public static int hintIndex;
    public static int gameState2;
    public static int menuIndex;
    public static int enterMotion;
    public static int exitMotion;
    public static int damping;
    public static int gravity;
    public static int stiffness;
    public static SpriteFont titleFont;
    public static SpriteFont bodyFont;
    public static int[] paletteCycle;
    public static int bodyPalette;
    public static int bodyStartIndex;
    public static int paletteCycleLength;
    public static int paletteCycleIndex;
    public static boolean useFontAtlas;

    public static int pathLength;
    public static int[][] candidateStates;
    public static int[][] spawnTable;
    public static int trialX;
    public static int trialY;
    public static int targetSpeed;
    public static int trialFlag;
    public static int trialBest;
    public static int spawnIndex;
    public static int trialCount;
    public static int[] targetPoint;
    public static boolean foundBetter;
    public static int startDistance;
    public static int spawnValue;
    public static int turnIndex;
    public static int turnLimit;
    public static int angleMin;
    public static int angleMax;
    public static int bestAngle;
    public static int targetAngle;
    public static int endAngle;
    public static int bestAngleError;
    public static int currentAngle;
    public static int expansions;
    public static int trials;
    public static int lastCandidate;
    // low byte: last candidate index, next byte: current candidate index
    public static int[] searchRanges;
    public static boolean actionPending;
    public static boolean actionDone;
    public static boolean isFlipped;

    private static void layoutTextBlock(final String s, int x, int y, final int flag, final int moveIn, final int moveOut, final int keepTime, final boolean bFontAtlast) {
        useFontAtlas = bFontAtlast;
        hintIndex = 0;
        menuIndex = keepTime;
        gameState2 = 0;
        enterMotion = moveIn;
        exitMotion = moveOut;
        paletteCycleIndex = 0;
        final int[] line_break = new int[10];
        final int nlines = SpriteFont.splitLines(s, 0, s.length(), '\n', line_break);
        int lh = GameCanvas.titleFont.lineGap + GameCanvas.titleFont.getFrameHeight(0);
        int lh2 = 0;
        bodyStartIndex = -1;
        if (GameCanvas.bodyFont != null && nlines >= 2) {
            lh2 = GameCanvas.bodyFont.lineGap + GameCanvas.bodyFont.getFrameHeight(0);
            if ((flag & 0x20) != 0x0) {
                y -= lh + lh2 * (nlines - 2);
            }
            else if ((flag & 0x2) != 0x0) {
                y -= (lh + lh2 * (nlines - 2)) >> 1;
            }
        }
        else if ((flag & 0x20) != 0x0) {
            y -= lh * (nlines - 1);
        }
        else if ((flag & 0x2) != 0x0) {
            y -= (lh * (nlines - 1)) >> 1;
        }
        int cury = y;
        for (int i = 0; i < nlines; ++i) {
            int heightGap;
            if (GameCanvas.bodyFont != null && i > 0) {
                if (bodyStartIndex < 0) {
                    bodyStartIndex = hintIndex;
                }
                SpriteFont.textStart = line_break[i] + 1;
                SpriteFont.textEnd = line_break[i + 1];
                final String linetxt = s.substring(line_break[i] + 1, line_break[i + 1]);
                final short[] linebreak = GameCanvas.bodyFont.layoutText(linetxt, 240 - 4);
                if (linebreak[0] > 1) {
                    for (int j = 0; j < linebreak[0]; ++j) {
                        SpriteFont.textStart = ((j > 0) ? linebreak[(j - 1) * 2 + 1] : 0);
                        SpriteFont.textEnd = linebreak[2 * j + 1];
                        if (linetxt.charAt(SpriteFont.textEnd - 1) == ' ') {
                            --SpriteFont.textEnd;
                        }
                        if (linetxt.charAt(SpriteFont.textStart) == ' ') {
                            ++SpriteFont.textStart;
                        }
                        drawTextSegment(linetxt, x, cury, flag, GameCanvas.bodyFont);
                        cury += lh2;
                    }
                    continue;
                }
                drawTextSegment(s, x, cury, flag, GameCanvas.bodyFont);
                heightGap = lh2;
            }
            else {
                SpriteFont.textStart = line_break[i] + 1;
                SpriteFont.textEnd = line_break[i + 1];
                if (i == 0) {
                    final String linetxt = s.substring(line_break[i] + 1, line_break[i + 1]);
                    final short[] linebreak = GameCanvas.titleFont.layoutText(linetxt, 240 - 4);
                    if (linebreak[0] > 1) {
                        cury -= (linebreak[0] - 1) * lh / 2;
                        for (int j = 0; j < linebreak[0]; ++j) {
                            SpriteFont.textStart = ((j > 0) ? linebreak[(j - 1) * 2 + 1] : 0);
                            SpriteFont.textEnd = linebreak[2 * j + 1];
                            if (s.charAt(SpriteFont.textEnd - 1) == ' ') {
                                --SpriteFont.textEnd;
                            }
                            if (s.charAt(SpriteFont.textStart) == ' ') {
                                ++SpriteFont.textStart;
                            }
                            drawTextSegment(s, x, cury, flag, GameCanvas.titleFont);
                            cury += lh;
                        }
                        continue;
                    }
                }
                drawTextSegment(s, x, cury, flag, GameCanvas.titleFont);
                heightGap = lh;
            }
            cury += heightGap;
        }
        SpriteFont.textStart = -1;
        SpriteFont.textEnd = -1;
        if (GameCanvas.bodyFont != null) {
            SpriteFont.textStart = -1;
            SpriteFont.textEnd = -1;
        }
    }

    private static void layoutTextBlock(final String s, final int x, final int y, final int flag, final int moveIn, final int moveOut, final int keepTime) {
        layoutTextBlock(s, x, y, flag, moveIn, moveOut, keepTime, true);
    }

    private static void drawTextSegment(final String s, int x, int y, final int flag, final SpriteFont font) {
        y -= font.getPieceY(0, 0);
        if ((flag & 0x2B) != 0x0) {
            font.measureText(s);
            if ((flag & 0x8) != 0x0) {
                x -= SpriteFont.maxLineWidth;
            }
            else if ((flag & 0x1) != 0x0) {
                x -= SpriteFont.maxLineWidth >> 1;
            }
            if ((flag & 0x20) != 0x0) {
                y -= SpriteFont.totalHeight;
            }
            else if ((flag & 0x2) != 0x0) {
                y -= SpriteFont.totalHeight >> 1;
            }
        }
        int ox = x;
        final int oy = y;
        for (int textStart = (SpriteFont.textStart >= 0) ? SpriteFont.textStart : 0, textEnd = (SpriteFont.textEnd >= 0) ? SpriteFont.textEnd : s.length(), i = textStart; i < textEnd; ++i) {
            final char c = s.charAt(i);
            int idx;
            if (c > ' ') {
                int mappedIndex = -1;
                if (c <= '\u00ff') {
                    mappedIndex = (SpriteFont.charMap[c] & 0xFF);
                }
                else {
                    final String RUS_CHARMAP = "\u0411\u0413\u0414\u04163\u0418\u0419\u041b\u041f\u0423\u0424\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u0417\u042e\u042f\u0410\u0412\u0421\u0415\u041d\u041a\u041c\u041e\u0420\u0422\u0425\u0423?-\u042d\u0401\u011e\u0130\u015e\u010c\u011a\u0158\u0160\u0164\u010e\u010e\u00dd\u017d\u0147\u016e\u0106\u015a\u0143\u0179\u017b\u017b\u017b\u017b\u017b\u017b\u0104\u0118\u0141\u0141\u00ba";
                    final int ci = RUS_CHARMAP.indexOf(c);
                    if (ci < 0) {
                        continue;
                    }
                    mappedIndex = 86 + ci;
                }
                GameCanvas.glyphTargetX[GameCanvas.hintIndex] = ox;
                GameCanvas.glyphTargetY[GameCanvas.hintIndex] = oy;
                GameCanvas.glyphFrame[GameCanvas.hintIndex] = mappedIndex;
                ++GameCanvas.hintIndex;
                idx = font.getGlyphAdvance(mappedIndex);
            }
            else {
                if (c == ' ') {
                    idx = font.getFrameWidth(0);
                }
                else {
                    if (c != '\u0001') {
                        continue;
                    }
                    // control code: marker followed by a palette index
                    GameCanvas.glyphFrame[GameCanvas.hintIndex++] = 255;
                    ++i;
                    GameCanvas.glyphFrame[GameCanvas.hintIndex++] = s.charAt(i);
                    continue;
                }
            }
            ox += idx;
            ox += font.getPieceX(0, 0);
        }
    }

    private static void initSpriteMotion(final int motion) {
        damping = 36000;
        gravity = 0;
        stiffness = 34000;
        for (int i = 0; i < hintIndex; ++i) {
            switch (motion) {
                case 0: {
                    final int r = randomInRange(0, 4095);
                    final int r2 = randomInRange(240, 320);
                    GameCanvas.glyphX[i] = 120 + (r2 * cosFixed(r) >> 12);
                    GameCanvas.glyphY[i] = 160 + (r2 * sinFixed(r) >> 12);
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 4: {
                    GameCanvas.glyphX[i] = -randomInRange(1, 240);
                    GameCanvas.glyphY[i] = GameCanvas.glyphTargetY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 6: {
                    if (i < hintIndex >> 1) {
                        GameCanvas.glyphX[i] = -randomInRange(1, 240);
                    }
                    else {
                        GameCanvas.glyphX[i] = 240 + randomInRange(0, 240);
                    }
                    GameCanvas.glyphY[i] = GameCanvas.glyphTargetY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 7: {
                    GameCanvas.glyphX[i] = GameCanvas.glyphTargetX[i] - 240;
                    GameCanvas.glyphY[i] = GameCanvas.glyphTargetY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 3: {
                    GameCanvas.glyphX[i] = GameCanvas.glyphTargetX[i];
                    if (i < hintIndex >> 1) {
                        GameCanvas.glyphY[i] = -randomInRange(1, 320);
                    }
                    else {
                        GameCanvas.glyphY[i] = 320 + randomInRange(0, 320);
                    }
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 102: {
                    GameCanvas.glyphTargetX[i] = GameCanvas.glyphX[i];
                    GameCanvas.glyphTargetY[i] = 320 + randomInRange(0, 320);
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 104: {
                    GameCanvas.glyphTargetX[i] = -randomInRange(1, 240);
                    GameCanvas.glyphTargetY[i] = GameCanvas.glyphY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 105: {
                    GameCanvas.glyphTargetX[i] = 240 + randomInRange(0, 240);
                    GameCanvas.glyphTargetY[i] = GameCanvas.glyphY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
                case 106: {
                    if (i < hintIndex >> 1) {
                        GameCanvas.glyphTargetX[i] = -randomInRange(1, 240);
                    }
                    else {
                        GameCanvas.glyphTargetX[i] = 240 + randomInRange(0, 240);
                    }
                    GameCanvas.glyphTargetY[i] = GameCanvas.glyphY[i];
                    GameCanvas.glyphBounces[i] = 2;
                    break;
                }
            }
            GameCanvas.glyphX[i] <<= 16;
            GameCanvas.glyphY[i] <<= 16;
            GameCanvas.glyphTargetX[i] <<= 16;
            GameCanvas.glyphTargetY[i] <<= 16;
            GameCanvas.glyphVelX[i] = 0;
            GameCanvas.glyphVelY[i] = 0;
            GameCanvas.glyphDirX[i] = 0;
            GameCanvas.glyphDirY[i] = 0;
        }
    }

    private static void stepTransition() {
        switch (gameState2) {
            case 0: {
                initSpriteMotion(enterMotion);
                gameState2 = 1;
                /*fall through*/
            }
            case 1: {
                if (!isMotionDone()) {
                    return;
                }
                gameState2 = 2;
                break;
            }
            case 2: {
                paletteCycleIndex++;
                if (paletteCycleIndex >= paletteCycleLength) {
                    paletteCycleIndex = 0;
                }
                if (menuIndex != -10000) {
                    if (menuIndex-- > 0) {
                        return;
                    }
                    for (int i = 0; i < hintIndex; ++i) {
                        GameCanvas.glyphX[i] >>= 16;
                        GameCanvas.glyphY[i] >>= 16;
                        GameCanvas.glyphTargetX[i] >>= 16;
                        GameCanvas.glyphTargetY[i] >>= 16;
                    }
                    initSpriteMotion(exitMotion);
                    gameState2 = 3;
                    break;
                }
                break;
            }
            case 3: {
                if (isMotionDone()) {
                    gameState2 = 4;
                    break;
                }
                return;
            }
        }
    }

    private static boolean isMotionDone() {
        boolean bCompleteBatch = true;
        for (int i = 0; i < hintIndex; ++i) {
            final SpriteFont currentFont = (bodyStartIndex >= 0 && i >= bodyStartIndex) ? GameCanvas.bodyFont : GameCanvas.titleFont;
            if (GameCanvas.glyphFrame[i] == 255) {
                ++i;
            }
            else if (GameCanvas.glyphBounces[i] > 0) {
                int dx = (int)(((long)(GameCanvas.glyphTargetX[i] - GameCanvas.glyphX[i]) * stiffness) >> 16);
                int dy = (int)(((long)(GameCanvas.glyphTargetY[i] - GameCanvas.glyphY[i]) * stiffness) >> 16);
                final int nax = dx - (int)(((long)GameCanvas.glyphVelX[i] * damping) >> 16);
                final int nay = dy - (int)(((long)GameCanvas.glyphVelY[i] * damping) >> 16) + gravity;
                if (GameCanvas.glyphDirX[i] * nax < 0 || GameCanvas.glyphDirY[i] * nay < 0) {
                    --GameCanvas.glyphBounces[i];
                }
                GameCanvas.glyphDirX[i] = ((nax > 0) ? 1 : -1);
                GameCanvas.glyphDirY[i] = ((nay > 0) ? 1 : -1);
                GameCanvas.glyphVelX[i] += nax;
                GameCanvas.glyphVelY[i] += nay;
                GameCanvas.glyphX[i] += GameCanvas.glyphVelX[i];
                GameCanvas.glyphY[i] += GameCanvas.glyphVelY[i];
                if (gravity != 0) {
                    final int x = GameCanvas.glyphX[i] >> 16;
                    final int y = GameCanvas.glyphY[i] >> 16;
                    final int ymax = 320 - currentFont.lineGap - currentFont.getFrameHeight(0);
                    boolean bOutOfs = false;
                    if (y > ymax) {
                        --GameCanvas.glyphBounces[i];
                        if (GameCanvas.glyphBounces[i] > 0) {
                            GameCanvas.glyphY[i] = (2 * ymax - y << 16);
                            GameCanvas.glyphVelY[i] = -(GameCanvas.glyphVelY[i] >> 2);
                        }
                        else {
                            GameCanvas.glyphY[i] = -320 * 65536;
                            bOutOfs = true;
                        }
                    }
                    if (x < 0 || x > 240 || y < 0 || bOutOfs) {
                        GameCanvas.glyphTargetX[i] = -240 * 65536;
                        GameCanvas.glyphTargetY[i] = -320 * 65536;
                        GameCanvas.glyphBounces[i] = 0;
                    }
                }
                bCompleteBatch = false;
            }
            else {
                GameCanvas.glyphX[i] = GameCanvas.glyphTargetX[i];
                GameCanvas.glyphY[i] = GameCanvas.glyphTargetY[i];
            }
        }
        return bCompleteBatch;
    }

    private static void drawSprites(final Graphics g) {
        if (GameCanvas.titleFont == null) {
            return;
        }
        if (gameState2 >= 4 || gameState2 <= 0) {
            return;
        }
        if (useFontAtlas) {}
        setClipRect(g, 0, 0, 240, 320);
        final int wSave = GameCanvas.titleFont.paletteIndex;
        final int medlw = paletteCycle[paletteCycleIndex];
        GameCanvas.titleFont.setPaletteIndex(medlw);
        if (bodyStartIndex >= 0) {
            GameCanvas.bodyFont.setPaletteIndex(bodyPalette);
        }
        for (int i = 0; i < hintIndex; ++i) {
            if (GameCanvas.glyphFrame[i] == 255) {
                ++i;
                GameCanvas.titleFont.setPaletteIndex(GameCanvas.glyphFrame[i] == 32 ? medlw : GameCanvas.glyphFrame[i]);
            }
            else {
                if (bodyStartIndex >= 0 && i >= bodyStartIndex) {
                    GameCanvas.bodyFont.drawFrame(g, GameCanvas.glyphFrame[i], GameCanvas.glyphX[i] >> 16, GameCanvas.glyphY[i] >> 16, 0, 0, 0);
                }
                else {
                    GameCanvas.titleFont.drawFrame(g, GameCanvas.glyphFrame[i], (GameCanvas.glyphX[i] >> 16) + 0, GameCanvas.glyphY[i] >> 16, 0, 0, 0);
                }
            }
        }
        GameCanvas.titleFont.setPaletteIndex(wSave);
        setClipRect(g, 0, 0, 240, 320);
    }

    private static boolean isSequenceDone() {
        return gameState2 == 4;
    }

    private static void finish() {
        gameState2 = 4;
    }

    private static void beginSearch(int defDir) {
        lastCandidate = (GameCanvas.searchRanges[GameCanvas.activeMask] & 0xFF);
        trialFlag = (GameCanvas.searchRanges[GameCanvas.activeMask] >> 8 & 0xFF);
        spawnIndex = defDir;
        trialCount = 0;
        findCandidate(0);
        copyVector(GameCanvas.targetPoint, GameCanvas.candidateStates[trialFlag]);
        GameCanvas.searchRanges[GameCanvas.activeMask] = (trialFlag << 8) + (GameCanvas.searchRanges[GameCanvas.activeMask] & 0xFF);
        GameCanvas.bonusFlag = false;
        GameCanvas.actionPending = !GameCanvas.isFlipped;
        GameCanvas.actionDone = false;
        GameCanvas.isFoulActive = false;
    }

    private static void startMove() {
        if (isTypeTwo(GameCanvas.carPrevPosition)) {
            startRefine();
        }
        else {
            initSearchStep();
        }
    }

    // Picks the first candidate from startIdx on that lies within the distance limit.
    private static void findCandidate(final int startIdx) {
        final int minDist = computeDistanceLimit(0, scaledSpeed(100));
        for (int i = startIdx; i < GameCanvas.pathLength; ++i) {
            if (pathDistance(GameCanvas.candidateStates[i], GameCanvas.carPrevPosition) < minDist) {
                GameCanvas.trialFlag = i;
                return;
            }
        }
    }

    private static void initSearchStep() {
        GameCanvas.trialBest = 10000;
        GameCanvas.trials = 0;
        GameCanvas.expansions = 0;
        GameCanvas.startDistance = pathDistance(GameCanvas.carPrevPosition, GameCanvas.candidateStates[GameCanvas.trialFlag]);
        GameCanvas.spawnValue = GameCanvas.spawnTable[GameCanvas.spawnIndex][0] << 16;
        if (GameCanvas.trialFlag == 0) {
            GameCanvas.spawnValue = GameCanvas.spawnTable[GameCanvas.spawnIndex][1];
        }
        GameCanvas.turnIndex = 0;
        GameCanvas.turnLimit = 8;
        GameCanvas.trialCount = 1;
        GameCanvas.foundBetter = false;
    }

    private static void searchStep() {
        final int expansionsZ = GameCanvas.expansions;
        boolean foundZ = false;
        while (GameCanvas.turnIndex <= GameCanvas.turnLimit && !foundZ) {
            final int curTurnZ = GameCanvas.turnIndex;
            foundZ = tryPlacement(GameCanvas.startDistance, GameCanvas.spawnValue, GameCanvas.trialFlag, 0, curTurnZ);
            ++GameCanvas.turnIndex;
            if (GameCanvas.expansions - expansionsZ > 1) {
                break;
            }
        }
        if (GameCanvas.turnIndex <= GameCanvas.turnLimit && !foundZ) {
            return;
        }
        if (!GameCanvas.foundBetter) {
            if (GameCanvas.trialFlag < GameCanvas.lastCandidate) {
                ++GameCanvas.trialFlag;
                findCandidate(GameCanvas.trialFlag);
                initSearchStep();
                GameCanvas.turnLimit = 8;
                return;
            }
            copyVector(GameCanvas.targetPoint, GameCanvas.candidateStates[GameCanvas.trialFlag]);
            GameCanvas.trialX = 8;
        }
        GameCanvas.trialCount = 3;
    }

    private static void startRefine() {
        GameCanvas.trialY = 1;
        GameCanvas.trialFlag = 0;
        final int dbn = pathDistance(GameCanvas.carPrevPosition, GameCanvas.candidateStates[0]);
        GameCanvas.trialX = 10;
        if (dbn > getFrameOffset(10)) {
            GameCanvas.trialX = 9;
        }
        GameCanvas.targetSpeed = fixedMul(6553600, dbn << 16);
        GameCanvas.targetSpeed = fixedDiv(getFrameOffset(GameCanvas.trialX) << 16, GameCanvas.targetSpeed);
        GameCanvas.targetSpeed += 10;
        GameCanvas.targetSpeed = min(100, GameCanvas.targetSpeed >> 16);
        GameCanvas.targetSpeed = max(20, GameCanvas.targetSpeed);
        GameCanvas.lastResult = computeFrame(GameCanvas.trialY, GameCanvas.trialX, GameCanvas.targetSpeed, GameCanvas.carPrevPosition, GameCanvas.candidateStates[0], false, false, false, false, false, false, 9829);
        if (GameCanvas.lastResult == 3) {
            GameCanvas.trialCount = 3;
            return;
        }
        copyVector(GameCanvas.endOffset, GameCanvas.checkpoints[GameCanvas.checkpointTotal - 1]);
        subtractVectorsInPlace(GameCanvas.endOffset, GameCanvas.carPrevPosition);
        copyVector(GameCanvas.targetOffset, GameCanvas.candidateStates[0]);
        subtractVectorsInPlace(GameCanvas.targetOffset, GameCanvas.carPrevPosition);
        GameCanvas.targetAngle = angleBetween(GameCanvas.targetOffset[0], GameCanvas.targetOffset[1]);
        GameCanvas.endAngle = angleBetween(GameCanvas.endOffset[0], GameCanvas.endOffset[1]);
        int ai = GameCanvas.endAngle - GameCanvas.targetAngle;
        if (ai > 180) {
            ai -= 360;
        }
        if (ai < -180) {
            ai += 360;
        }
        GameCanvas.angleMin = min(0, ai);
        GameCanvas.angleMax = max(0, ai);
        GameCanvas.bestAngle = GameCanvas.angleMin;
        GameCanvas.currentAngle = GameCanvas.angleMin;
        copyVector(GameCanvas.targetPoint, GameCanvas.candidateStates[0]);
        GameCanvas.bestAngleError = 10000;
        GameCanvas.trialCount = 2;
    }

    // Tries up to five rotations of the target per call and keeps the one whose path ends closest in angle.
    private static void refineMove() {
        int nsc = 0;
        while (nsc < 5 && GameCanvas.currentAngle <= GameCanvas.angleMax) {
            copyVector(GameCanvas.rotatedTarget, GameCanvas.targetPoint);
            subtractVectorsInPlace(GameCanvas.rotatedTarget, GameCanvas.carPrevPosition);
            rotateVector2D(GameCanvas.rotatedTarget, GameCanvas.currentAngle);
            addVectors(GameCanvas.rotatedTarget, GameCanvas.carPrevPosition);
            GameCanvas.lastResult = computeFrame(GameCanvas.trialY, GameCanvas.trialX, GameCanvas.targetSpeed, GameCanvas.carPrevPosition, GameCanvas.rotatedTarget, false, false, false, false, false, false, 9829);
            if (GameCanvas.lastResult == 3) {
                GameCanvas.bestAngle = GameCanvas.currentAngle;
                break;
            }
            copyVector(GameCanvas.endOffset, GameCanvas.checkpoints[GameCanvas.checkpointTotal - 1]);
            subtractVectorsInPlace(GameCanvas.endOffset, GameCanvas.carPrevPosition);
            copyVector(GameCanvas.targetOffset, GameCanvas.candidateStates[0]);
            subtractVectorsInPlace(GameCanvas.targetOffset, GameCanvas.carPrevPosition);
            GameCanvas.targetAngle = angleBetween(GameCanvas.targetOffset[0], GameCanvas.targetOffset[1]);
            GameCanvas.endAngle = angleBetween(GameCanvas.endOffset[0], GameCanvas.endOffset[1]);
            final int cd = abs(GameCanvas.endAngle - GameCanvas.targetAngle);
            if (cd < GameCanvas.bestAngleError) {
                GameCanvas.bestAngle = GameCanvas.currentAngle;
                GameCanvas.bestAngleError = cd;
            }
            ++GameCanvas.currentAngle;
            ++nsc;
        }
        if (GameCanvas.lastResult == 3 || GameCanvas.currentAngle >= GameCanvas.angleMax) {
            subtractVectorsInPlace(GameCanvas.targetPoint, GameCanvas.carPrevPosition);
            rotateVector2D(GameCanvas.targetPoint, GameCanvas.bestAngle);
            addVectors(GameCanvas.targetPoint, GameCanvas.carPrevPosition);
            GameCanvas.trialCount = 3;
        }
    }
}
