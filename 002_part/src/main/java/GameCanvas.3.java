import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int pairCount = pairBase + 1;
    public static final int itemCount = pairCount - 1;
    public static final int maxIndex = abs(-27) / 3;
    public static final int lastRow = rowBase;
    public static final int cellSize = 75 / (rowBase + 2);
    public static int MAX_SPEED_CAP;
    public static int STEP_SIZE;
    public static Sprite firstSprite;
    public static Sprite secondSprite;
    public static Sprite thirdSprite;
    public static Sprite fourthSprite;
    public static Sprite fifthSprite;
    public static Sprite sixthSprite;
    public static int   cursorIndex = -1;
    public static int   frameCounterC;
    public static int   cursorIndex2;
    public static int   pageIndex;
    public static int   itemIndex;
    public static long    lastTickTime;
    public static boolean needsRedraw2   = false;
    public static long    endTime;
    public static int   requestedState = -1;
    public static int   getTileN;
    public static int   keyState;
    public static int   keysPressed;
    public static int   bonusCount2;
    private static int  pendingPresses;
    private static int  pendingReleases;
    public static int   cameraMode;
    public static int[]     resourceOffsets;
    public static byte[][]  levelData;
    public static byte[]    packedBytes;
    public static short[]   charWidths;
    public static String[]  stringTable;
    public static int   cursorIndex4 = -1;
    public static boolean hasSave2;
    public static boolean hasTarget = false;
    public static int   actionCode = -2;
    public static boolean cheatEnabled = false;
    public static int   lastAction  = -1;
    public static Player                  music;
    public static Player                  gameMusic;
    public static ByteArrayInputStream[]  soundStreams;
    public static String[]                labelTexts;
    public static int[]                   effectQueue = new int[5];
    public static int   scrollOffset   = 0;
    public static int   animTick  = 0;
    public static int[]                   byteTable;
    public static Random                  random = new Random();
    public static short[]                 shortTable;
    public static byte[]                  rawData;

    // Maps a key code to its bit in the key state masks.
    private static int getKeyMask(int keyCode) {
        switch (keyCode) {
            case -35:
                return 8388608;
            case -20:
                return 1048576;
            case -8:
                return 4194304;
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 0:
                return 2097152;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void updateKeyState() {
        if (getTileN > 0) getTileN--;
        keyState &= ~pendingReleases;
        keyState |= pendingPresses;
        pendingReleases &= pendingPresses;
        pendingPresses = 0;
        keysPressed = keyState & ~bonusCount2;
        bonusCount2 = keyState;
    }

    private static boolean isKeyPressed(int key) {
        return (keysPressed & key) != 0;
    }

    private static boolean isKeyDown(int key) {
        return (bonusCount2 & key) != 0;
    }

    private static boolean loadResources(String resPath) {
        releaseResources();
        try {
            System.gc();
            InputStream inputStream = "a".getClass().getResourceAsStream(resPath);
            int size = ((inputStream.read() & 255) << 24)
                + ((inputStream.read() & 255) << 16)
                + ((inputStream.read() & 255) << 8)
                + (inputStream.read() & 255);
            byte[] compressed = new byte[size];
            int total = 0;
            while (total < size) {
                total += inputStream.read(compressed, total, size - total);
            }
            inputStream.close();
            System.gc();

            InputStream stream = new ByteArrayInputStream(decompressLzma(compressed));
            cameraMode = stream.read() & 255;
            cameraMode += (stream.read() & 255) << 8;
            resourceOffsets = new int[cameraMode];
            int i = 0;
            while (i < cameraMode) {
                resourceOffsets[i] = stream.read() & 255;
                resourceOffsets[i] += (stream.read() & 255) << 8;
                resourceOffsets[i] += (stream.read() & 255) << 16;
                resourceOffsets[i] += (stream.read() & 255) << 24;
                i++;
            }
            levelData = new byte[cameraMode][];
            int i2 = 0;
            while (i2 < cameraMode - 1) {
                int chunkSize = resourceOffsets[i2 + 1] - resourceOffsets[i2];
                if (chunkSize > 0) {
                    levelData[i2] = new byte[chunkSize];
                    stream.read(levelData[i2]);
                }
                i2++;
            }
            stream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void releaseResources() {
        resourceOffsets = null;
        levelData        = null;
        cameraMode          = 0;
        System.gc();
    }

    private static void releaseChunk(int index) {
        if (index < 0 || index >= cameraMode - 1 || levelData == null) {
            return;
        }
        levelData[index] = null;
    }

    private static byte[] getChunk(int index) {
        return levelData[index];
    }

    private static void loadStringTable(byte[] data, byte[] widths2) {
        packedBytes = data;
        int count = (widths2[0] & 255) | ((widths2[1] & 255) << 8);
        int start = 0;
        charWidths = new short[count];
        for (int i = 0; i < count; i++) {
            charWidths[i] = (short) ((widths2[i * 2 + 2] & 255) + ((widths2[i * 2 + 3] & 255) << 8));
        }
        stringTable = new String[count];
        int i2 = 0;
        while (i2 < count) {
            stringTable[i2] = decodeString(i2);
            i2++;
        }
        packedBytes = null;
        charWidths = null;
    }

    private static String getString(int id) {
        if (stringTable[id].length() == 0) {
            return "";
        }
        return stringTable[id];
    }

    private static String decodeString(int id) {
        int start;
        if (id == 0) {
            start = 0;
        } else {
            start = charWidths[id - 1] & 65535;
        }
        int len = ((charWidths[id] & 65535) - start) - 1;
        if (len == 0) {
            return "";
        }
        try {
            // Prefix the bytes with their length so readUTF can decode them
            byte[] chunk = new byte[len + 2];
            System.arraycopy(packedBytes, start, chunk, 2, len);
            chunk[0] = (byte) ((len >> 8) & 255);
            chunk[1] = (byte) (len & 255);
            DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(chunk));
            return dis2.readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    private static String formatChar(int code) {
        return new StringBuffer().append("\u0001").append((char) code).toString();
    }

    private static void loadSounds() {
        try {
            loadResources("/snd");
            int i = 0;
            soundStreams = new ByteArrayInputStream[27];
            labelTexts  = new String[27];
            while (i < 27) {
                byte[] chunk = getChunk(i);
                if (chunk != null) {
                    soundStreams[i] = new ByteArrayInputStream(chunk);
                    labelTexts[i] = detectMimeType(chunk);
                }
                i++;
            }
            releaseResources();
        } catch (Exception e) {
            return;
        }
    }

    private static void queueMusic(int index) {
        if (!hasSave2 || index < 0) {
            return;
        }
        actionCode = index;
        hasTarget  = true;
    }

    private static void playEffect(int index) {
        if (!hasSave2 || index < 0) {
            return;
        }
        if (soundStreams[index] == null) {
            return;
        }
        if (gameMusic != null && gameMusic.getState() == 400) {
            return;
        }
        try {
            stopEffect();
            soundStreams[index].reset();
            gameMusic = Manager.createPlayer(soundStreams[index], labelTexts[index]);
            gameMusic.prefetch();
            gameMusic.start();
            cursorIndex4 = index;
        } catch (Exception e) {
            return;
        }
    }

    private static void playQueuedMusic() {
        if (!hasSave2 || actionCode < 0) {
            return;
        }
        if (soundStreams[actionCode] == null) {
            return;
        }
        if (music != null && music.getState() == 400) {
            return;
        }
        try {
            hasTarget = false;
            stopMusic();
            soundStreams[actionCode].reset();
            music = Manager.createPlayer(soundStreams[actionCode], labelTexts[actionCode]);
            music.prefetch();
            music.start();
        } catch (Exception e) {
            hasTarget = true;
        }
    }

    private static int stopEffect() {
        try {
            if (gameMusic == null) return -1;
            gameMusic.stop();
            gameMusic.deallocate();
            gameMusic.close();
            gameMusic   = null;
            cursorIndex4 = -1;
        } catch (Exception e) {}
        return -1;
    }

    private static void stopEffectSound() {
        stopEffect();
    }

    private static int stopMusic() {
        try {
            if (music == null) return -1;
            music.stop();
            music.deallocate();
            music.close();
            music = null;
        } catch (Exception e) {}
        return -1;
    }

    private static void pauseMusic() {
        if (cursorIndex4 < 0 || gameMusic == null || gameMusic.getState() != 400) {
            return;
        }
        lastAction = cursorIndex4;
        stopEffect();
        stopMusic();
    }

    private static void resumeMusic() {
        if (lastAction < 0) return;
        playEffect(lastAction);
        lastAction = -1;
    }

    private static void enqueueEffect(int index) {
        if (!hasSave2 || index < 0) {
            return;
        }
        if (scrollOffset + animTick < 5) {
            animTick++;
            effectQueue[(scrollOffset + animTick) - 1] = index;
        }
        cheatEnabled = true;
    }

    private static void clearEffectQueue() {
        cheatEnabled = false;
        scrollOffset       = 0;
        animTick      = 0;
    }

    private static boolean isMusicReady() {
        if (music == null) return false;
        try {
            return music.getState() == 400;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isEffectReady() {
        if (gameMusic == null) return false;
        try {
            return gameMusic.getState() == 400;
        } catch (Exception e) {
            return false;
        }
    }

    private static String detectMimeType(byte[] b) {
        if (b[0] == 82 && b[1] == 73 && b[2] == 70 && b[3] == 70) {
            return "audio/x-wav";
        }
        if (b[0] == 35 && b[1] == 33 && b[2] == 65 && b[3] == 77 && b[4] == 82) {
            return "audio/amr";
        }
        return "audio/midi";
    }

    private static int signum(int x) {
        if (x == 0) {
            return 0;
        }
        if (x < 0) {
            return -1;
        }
        return 1;
    }

    private static long sqrt(long n) {
        if (n == 0) {
            return 0L;
        }
        long shifted = n >> 2;
        long base;
        if (shifted >= 4294967296L) {
            base = 2 * sqrt(shifted);
        } else {
            base = 2 * approxSqrt(shifted);
        }
        long result = base + 1;
        if (n < result * result) {
            result--;
        }
        return result;
    }

    private static long approxSqrt(long n) {
        boolean overflow = false;
        if (n >= 2147483647L) {
            n = n >> 16;
            overflow = true;
        }
        int val = (int) n;
        if (n < 0) {
            val = -val;
        }
        int result;
        if (val >= 65536) {
            if (val >= 16777216) {
                if (val >= 268435456) {
                    if (val >= 1073741824) {
                        result = byteTable[val >> 24] << 8;
                    } else {
                        result = byteTable[val >> 22] << 7;
                    }
                } else if (val >= 67108864) {
                    result = byteTable[val >> 20] << 6;
                } else {
                    result = byteTable[val >> 18] << 5;
                }
            } else if (val >= 1048576) {
                if (val >= 4194304) {
                    result = byteTable[val >> 16] << 4;
                } else {
                    result = byteTable[val >> 14] << 3;
                }
            } else if (val >= 262144) {
                result = byteTable[val >> 12] << 2;
            } else {
                result = byteTable[val >> 10] << 1;
            }
            result = (result + 1 + (val / result)) / 2;
        } else if (val >= 256) {
            if (val >= 4096) {
                if (val >= 16384) {
                    result = byteTable[val >> 8] >> 0;
                } else {
                    result = byteTable[val >> 6] >> 1;
                }
            } else if (val >= 1024) {
                result = byteTable[val >> 4] >> 2;
            } else {
                result = byteTable[val >> 2] >> 3;
            }
            result += 1;
        } else {
            int tiny = byteTable[val] >> 4;
            if (overflow) tiny <<= 8;
            return tiny;
        }
        if (result * result > val) {
            result--;
        }
        if (overflow) result <<= 8;
        return result;
    }

    // 16.16 fixed-point multiply
    private static int fixedMul(int x, int y) {
        return (int) (((long) x * y) >> 16);
    }

    private static long fixedMulLong(long x, long y) {
        return (x * y) >> 16;
    }

    // 16.16 fixed-point y / x, treating a zero divisor as 1
    private static int fixedDiv(int x, int y) {
        int denom = x == 0 ? 1 : x;
        return (int) ((((long) y) << 16) / denom);
    }

    private static int fixedMulDiv(int x, int y, int z) {
        return fixedMul(y, fixedDiv(z, x));
    }

    private static long newtonSqrt(long n) {
        long guess = (n + 65536) >> 1;
        int i = 0;
        while (i < 8) {
            guess = (guess + ((n << 16) / guess)) >> 1;
            i++;
        }
        return guess;
    }

    private static int square(int x) {
        return fixedMul(x, x);
    }

    private static int randomBelow(int bound) {
        return abs(random.nextInt()) % bound;
    }

    private static void setVector(int[] v, int x, int y, int z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    private static void copyVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    private static void copyVectorToLong(long[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    private static void subtractVectors(int[] out, int[] a, int[] b) {
        out[0] = b[0] - a[0];
        out[1] = b[1] - a[1];
        out[2] = b[2] - a[2];
    }

    private static int vectorLength(int[] v) {
        long lenSq = (((long) v[0] * v[0]) >> 16)
                   + (((long) v[1] * v[1]) >> 16)
                   + (((long) v[2] * v[2]) >> 16);
        return (int) newtonSqrt(lenSq);
    }

    private static void addVectors(int[] dst, int[] src) {
        dst[0] += src[0];
        dst[1] += src[1];
        dst[2] += src[2];
    }

    private static void addToLongVector(long[] dst, int[] src) {
        dst[0] += src[0];
        dst[1] += src[1];
        dst[2] += src[2];
    }

    private static void subtractVectorsInPlace(int[] dst, int[] src) {
        dst[0] -= src[0];
        dst[1] -= src[1];
        dst[2] -= src[2];
    }

    private static void scaleVector(int[] v, int s) {
        v[0] = (int) (((long) v[0] * s) >> 16);
        v[1] = (int) (((long) v[1] * s) >> 16);
        v[2] = (int) (((long) v[2] * s) >> 16);
    }

    private static void scaleLongVector(long[] v, long s) {
        v[0] = (v[0] * s) >> 16;
        v[1] = (v[1] * s) >> 16;
        v[2] = (v[2] * s) >> 16;
    }

    private static void crossProduct(int[] out, int[] a, int[] b) {
        long ax = a[0], ay = a[1], az = a[2];
        long bx = b[0], by = b[1], bz = b[2];
        out[0] = (int) ((ay * bz - az * by) >> 16);
        out[1] = (int) ((az * bx - ax * bz) >> 16);
        out[2] = (int) ((ax * by - ay * bx) >> 16);
    }

    private static int dotProduct(int[] a, int[] b) {
        return (a[0] >> 8) * (b[0] >> 8)
             + (a[1] >> 8) * (b[1] >> 8)
             + (a[2] >> 8) * (b[2] >> 8);
    }

    private static void normalizeVector(int[] v) {
        long vx = v[0], vy = v[1], vz = v[2];
        long lenSq = (vx * vx + vy * vy + vz * vz) >> 16;
        long len = newtonSqrt(lenSq);
        if (len == 0) len = 1;
        v[0] = (int) ((vx << 16) / len);
        v[1] = (int) ((vy << 16) / len);
        v[2] = (int) ((vz << 16) / len);
    }

    private static void rotateVector2D(int[] v, int angle) {
        int vx = v[0], vy = v[1];
        int cosA = cosDegrees(angle);
        int sinA = sinDegrees(angle);
        v[0] = fixedMul(vx, cosA) - fixedMul(vy, sinA);
        v[1] = fixedMul(vy, cosA) + fixedMul(vx, sinA);
    }

    private static void rotate2D(int[] v, int cosA, int sinA) {
        long vx = v[0], vy = v[1];
        v[0] = (int) ((vx * cosA - vy * sinA) >> 12);
        v[1] = (int) ((vy * cosA + vx * sinA) >> 12);
    }

    private static long distanceSquared(int[] a, int[] b) {
        long dx = (long) a[0] - b[0];
        long dy = (long) a[1] - b[1];
        return ((dx * dx) >> 16) + ((dy * dy) >> 16);
    }

    private static int distance(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        long sumSq = dx * dx + dy * dy;
        return (int) (sqrt(sumSq) >> 16);
    }

    private static long distanceSquaredLong(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return sqrt(dx * dx + dy * dy);
    }

    private static void transformPoint(int[] dst, int[] pt, int[] mat) {
        long px = pt[0], py = pt[1], pz = pt[2];
        dst[0] = (int) (((px * mat[0] + py * mat[3] + pz * mat[6]) >> 16) + mat[9]);
        dst[1] = (int) (((px * mat[1] + py * mat[4] + pz * mat[7]) >> 16) + mat[10]);
        dst[2] = (int) (((px * mat[2] + py * mat[5] + pz * mat[8]) >> 16) + mat[11]);
    }

    private static void projectToScreen(int[] screenOut, int[] worldPt) {
        long depth = -worldPt[2];
        if (depth > -65536) {
            screenOut[0] = 0;
            screenOut[1] = 0;
            return;
        }
        long focal = 35184372088832L / depth >> 6;
        screenOut[0] = 120 - (int) ((focal * worldPt[0]) >> 32);
        screenOut[1] = 210 + (int) ((focal * worldPt[1]) >> 32);
    }

    private static void projectToScreenAlt(int[] screenOut, int[] worldPt) {
        long depth = -worldPt[2];
        if (depth > -65536) {
            screenOut[0] = 0;
            screenOut[1] = 0;
            return;
        }
        long focal = 35184372088832L / depth >> 6;
        screenOut[0] = 120 - (int) ((focal * worldPt[0]) >> 32);
        screenOut[1] = 160 + (int) ((focal * worldPt[1]) >> 32);
    }

    private static void buildLookAt(int[] out, int[] eye, int[] target) {
        long dx = target[0] - eye[0];
        long dy = target[1] - eye[1];
        long dz = target[2] - eye[2];
        long lenSq = (dx * dx + dy * dy + dz * dz) >> 16;
        long len = newtonSqrt(lenSq);
        dx = (dx << 16) / len;
        dy = (dy << 16) / len;
        dz = (dz << 16) / len;

        long yxLenSq = (dy * dy + dx * dx) >> 16;
        long yxLen   = newtonSqrt(yxLenSq);
        long rx = (-dy << 16) / yxLen;
        long ry = (dx  << 16) / yxLen;
        long rz = 0;

        long ux = (-dz * ry) >> 16;
        long uy = (dz * rx) >> 16;
        long uz = (dx * ry - dy * rx) >> 16;

        out[0] = (int) rx;
        out[1] = (int) ux;
        out[2] = (int) dx;
        out[3] = (int) ry;
        out[4] = (int) uy;
        out[5] = (int) dy;
        out[6] = (int) rz;
        out[7] = (int) uz;
        out[8] = (int) dz;

        long ex = eye[0], ey = eye[1], ez = eye[2];
        out[9]  = -(int) ((rx * ex + ry * ey) >> 16);
        out[10] = -(int) ((ux * ex + uy * ey + uz * ez) >> 16);
        out[11] = -(int) ((dx * ex + dy * ey + dz * ez) >> 16);
    }

    // Sine of a 4096-step angle, read from a quarter-wave table
    private static int sinFixed(int angle) {
        int a = angle & 4095;
        if (a > 2048) {
            int half = a - 2048;
            if (half > 1024) {
                return -shortTable[2048 - half];
            }
            return -shortTable[half];
        }
        if (a > 1024) {
            return shortTable[2048 - a];
        }
        return shortTable[a];
    }

    private static int cosFixed(int angle) {
        return sinFixed(angle + 1024);
    }

    private static int sinDegrees(int angle) {
        return sinFixed((angle * 4096) / 360) << 4;
    }

    private static int cosDegrees(int angle) {
        return cosFixed((angle * 4096) / 360) << 4;
    }

    private static int angleBetween(int x, int y) {
        return angleOfFixed(x, y) * 360 >> 12;
    }
}
