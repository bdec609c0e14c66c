import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int maxIndex = ((GameCanvas) null).pairCount + 1;
    public static final int cellSize = abs(-27) / 3;
    public static final int MAX_SPEED_CAP = ((GameCanvas) null).itemCount;
    public static final int STEP_SIZE = 75 / (((GameCanvas) null).itemCount + 2);
    public static int frameCounter3;
    public static int savedSlot;
    public static SpriteFont fontSprite;
    public static SpriteFont countLabel;
    public static boolean isTouchDown = false;
    public static boolean needsRedraw = false;
    public static int keyState;
    public static int keysPressed;
    public static int bonusCount2;
    public static int cameraMode;
    public static short[] charWidths;
    public static int lastAction = -1;
    public static ByteArrayInputStream[] soundStreams;
    public static short[] shortTable;
    public static int[] actorStates = new int[44];
    public static int[] buttonStates = new int[4];
    public static int[] accelTable2 = new int[4];
    public static int difficulty = 0;
    public static int activeMask;
    public static int[] playerPos = new int[3];
    public static int[] anchorPos = new int[3];
    public static int cameraYaw;
    public static int cameraPitch;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] targetPos;
    public static boolean isFoulActive;
    public static int hitBoxCount;
    public static int animFrame;
    public static int blockCount;
    public static Sprite[] actors;
    public static int[] expBars = new int[3];
    public static int cursorRow;
    public static int lastCheckpoint = -1;
    public static int boardWidth;
    public static int boardHeight;
    public static int mapWidthTiles;
    public static int elapsed;
    public static byte[] frameFlags;
    public static byte[] defaultTiles = null;
    public static byte[] tileTypes = null;
    public static byte[] cellFlagBits;
    public static int bgOffsetX;
    public static int animFrame2;
    public static int[] buttonWidths = {22, 20, 22, 22};
    public static int gameState;
    public static int[] posA = new int[3];
    public static int[] cameraTarget2 = new int[3];
    public static byte[][] layerDataA = new byte[7][];
    public static String statusText2;
    public static int frameCounter;
    public static int checkpointIndex;
    public static int boostCount;
    public static byte aiLevel;
    public static int[][] checkpoints;
    public static int checkpointTotal;
    public static int lastResult;
    public static int bestTime;
    public static int cursorDir;
    public static int comboCount;
    public static int compassAngle;
    public static Sprite activeSprite;
    public static int[] keyCodes;
    public static int cameraX;
    public static int cameraY2;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraYaw2;
    public static int cameraLocked;
    public static int bonusValue;
    public static int progressPercent;
    public static int remainingPercent;
    public static int cursorX;
    public static int blinkTimer;
    public static long bestCost2;
    public static boolean finished;
    public static boolean cameraFlag;
    public static int dragSpeedX;
    public static int dragSpeedY;
    public static int checkpointHits;
    public static int[] aimPoint;
    public static boolean backdropDrawn;
    public static int pathLength;
    public static int[][] candidateStates;
    public static int targetSpeed;
    
    private static void resolveCollision(int[] ballPos, int[] ballVel, int[] hitPos, int[] otherPos, int[] otherVel, int power) {
        int angle = angleOfFixed(hitPos[0] - otherPos[0], hitPos[1] - otherPos[1]);

        // Offset of both segment ends along the hit direction
        long dx = 28672 * cosFixed(angle) >> 12;
        // The y offset takes the negated sine; clampCameraToTarget uses the same sign for y.
        long dy = -28672 * sinFixed(angle) >> 12;

        long x1 = otherPos[0] + dx - targetPos[0];
        long y1 = otherPos[1] + dy - targetPos[1];

        long hitX = hitPos[0] - targetPos[0];
        long hitY = hitPos[1] - targetPos[1];

        long x2 = hitX + dx;
        long y2 = hitY + dy;

        // The check is skipped when both ends lie more than 48 * 1024 from the target along the
        // same axis, measured before the shift.
        if(min(abs((int) y1), abs((int) y2)) > 48 * 1024) return;
        if(min(abs((int) x1), abs((int) x2)) > 48 * 1024) return;

        // Coordinates drop to 1/256 here because b * b below is of fourth degree in them and must
        // stay within a long.
        x1 >>= 8;
        y1 >>= 8;
        x2 >>= 8;
        y2 >>= 8;
        
        // Quadratic coefficients of the segment/circle intersection
        long a = ((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1));
        long b = 2 * ((x2 - x1) * x1 + (y2 - y1) * y1);
        long c = (x1 * x1) + (y1 * y1);
        
        boolean snapped = false;
        if(a != 0) {
            boolean segmentHit = frameCounter == 2;
            boolean vertexHit = false;
            if(!segmentHit) {
                long hx = hitX >> 8;
                long hy = hitY >> 8;
                // Radii are compared in shifted units. 100 * 256 is a radius of 160 (40960
                // unshifted), and the 144 * 256 used for the wider test is a radius of 192.
                if((hx * hx) + (hy * hy) < 100 * 256) {
                    vertexHit = true;
                    segmentHit = true;
                } else {
                    // Closest point of the segment to the target
                    long t = -(b << 7) / a;
                    long s = 256 - t;
                    long px = (s * x1 + t * x2) >> 8;
                    long py = (s * y1 + t * y2) >> 8;
                    long distanceSquared = (px * px) + (py * py);
                    segmentHit = distanceSquared < 100 * 256 && t >= 0 && t <= 256;
                }
                if(aiLevel > 0) {
                    segmentHit = false;
                    vertexHit = false;
                }
            }

            int mul;
            long disc; 
            
            if(segmentHit) {
                // disc first holds the constant term c - r² and is overwritten with the
                // discriminant below.
                disc = c - 100 * 256;
                mul = 128;
                frameCounter = 2;
                
                if(checkpointIndex > checkpointTotal) {
                    checkpointIndex = checkpointTotal;
                    snapToTrack(hitPos, ballVel);
                    snapped = true;
                }
                if(vertexHit) return;
            } else {
                disc = c - 144 * 256;
                mul = 100;
            }

            // A negative discriminant means the line misses the circle. In frameCounter 2 it is
            // clamped to 0, so the tangent point is used instead.
            if((disc = (b * b) - ((4 * a * disc))) < 0) {
                if(frameCounter != 2) return;
                disc = 0;
            }
            long root = approxSqrt(disc);

            // Roots are scaled so that 0x400 is the far end of the segment. (-b ± root) / (2a)
            // times 1024 is the same as shifting left by 9 and dividing by a.
            int t1 = (int) (((-b + root) << 9) / a);
            int t2 = (int) (((-b - root) << 9) / a);

            if(t1 > t2) {
                int tmp = t1;
                t1 = t2;
                t2 = tmp;
            }

            // t1 past 0x400 means the circle lies beyond the segment end. Outside frameCounter 2
            // this ends the check, as does t2 below 0.
            if(t1 > 0x400) {
                if(frameCounter != 2) return;
                else t2 = 0x400;
            }
            if(t2 < 0) {
                if(frameCounter != 2) return;
                else t2 = 0;
            }
            if(t2 > 0x400) return;
            
            // && binds tighter than ||, so the position moves when aiLevel is 0 during
            // frameCounter 2, or whenever boostCount is still below 1.
            if(aiLevel == 0 && frameCounter == 2 || boostCount < 1) {
                // t2 is in 1/1024 of the segment and the differences were shifted down by 8, so t2
                // * (x2 - x1) / 4 is the full-size offset. The end offsets cancel in x2 - x1, so
                // the move starts at otherPos, and t2 = 512 lands halfway toward the old hitPos.
                hitPos[0] = (int) (otherPos[0] + (t2 * (x2 - x1)) / 4 ) ;
                hitPos[1] = (int) (otherPos[1] + (t2 * (y2 - y1)) / 4 ) ;
            }
            
            if(snapped) return;
            // boostCount counts handled contacts. With a nonzero aiLevel, only the first contact
            // changes the velocity.
            boostCount++;
            
            if(aiLevel != 0 && boostCount > 1) return;

            long vx = targetPos[0] - hitPos[0];
            long vy = targetPos[1] - hitPos[1];
            long length;

            if(aiLevel != 0) {
                if((length = sqrt(vx*vx+vy*vy)) == 0) length = 1;
                // The vector is normalised to 16.16, so a unit vector has length 65536 and dot
                // products are shifted back by 16.
                vx = (vx << 16) / length;
                vy = (vy << 16) / length;

                copyVector(cameraTarget2, ballVel);
                cameraTarget2[2] = 0;
                normalizeVector(cameraTarget2);
                
                long dot = (cameraTarget2[0] * vx + cameraTarget2[1] * vy) >> 16;
                if(dot < -65000) {
                    // Moving straight at the target: turn by a random angle to either side
                    int turn = ((randomInRange(0, 1) == 0) ? 1 : -1) * randomInRange(341, 682);
                    int cosAngle = cosFixed(turn);
                    int sinAngle = sinFixed(turn);
                    rotate2D(cameraTarget2, cosAngle, sinAngle);
                    vx = -cameraTarget2[0];
                    vy = -cameraTarget2[1];
                }
            }

            if((length = sqrt(vx*vx+vy*vy)) == 0) length = 1;
            vx = (vx << 16) / length;
            vy = (vy << 16) / length;
            
            // This is the velocity component along the contact direction.
            long force = (ballVel[0] * vx + ballVel[1] * vy) >> 16;
            if(aiLevel != 0) mul = 256;
            
            // Velocity changes only for aiLevel 1 or while frameCounter is 2.
            if(aiLevel == 1 || frameCounter == 2) {
                long forceX = (force * vx) >> 16;
                long forceY = (force * vy) >> 16;
                // The normal component is removed (256 + mul) / 256 times. With mul 256 it is
                // fully mirrored, with mul 128 a normal speed of 1000 becomes -500, and with mul
                // 100 it becomes -390.
                forceX = (forceX * ((256 + mul))) / 256;
                forceY = (forceY * ((256 + mul))) / 256;
                ballVel[0] -= forceX;
                ballVel[1] -= forceY;
            }
            return;
        }

        // Degenerate segment
        if(frameCounter != 2 && c - 100 * 256 > 10) return;
        frameCounter = 2;
        lastResult = 3;
        if(checkpointIndex > checkpointTotal) {
            checkpointIndex = checkpointTotal;
        }
    }

    private static void resetCheckpoints() {
        // Only the count is cleared; each entry is replaced with a new array when added again.
        checkpointTotal = 0;
    }

    private static void addCheckpoint(int px, int py, int pz) {        
        // Checkpoints beyond the array capacity are dropped silently.
        if(checkpointTotal >= checkpoints.length) return;        

        checkpoints[checkpointTotal] = new int[3];
        checkpoints[checkpointTotal][0] = px; 
        checkpoints[checkpointTotal][1] = py; 
        checkpoints[checkpointTotal][2] = pz; 

        if(isCoordInArena(px, py)) {
            // checkpointHits counts the current run of in-arena checkpoints and restarts when the
            // previous checkpoint was outside.
            if(checkpointTotal > 0 && !isCoordInArena(checkpoints[checkpointTotal - 1][0], checkpoints[checkpointTotal - 1][1])) {
                checkpointHits = 0;
            }
            checkpointHits++;
        }

        checkpointTotal++;
    }

    private static void clampCameraToTarget() {        
        int r = scaledSpeed(100);
        long dist = computeSpeedLimit(cameraYaw, r);
        
        boolean done = false;
        if(isTypeTwo(playerPos)) {
            long distToTarget = pathDistance(playerPos, targetPos);
            copyVector(aimPoint, targetPos);
            
            // On a type-two position within reach, the aim stays exactly on the target and the
            // stepping below is skipped.
            if(dist >= distToTarget) done = true;
        }

        if(!done) { 
            int angle = angleOfFixed(aimPoint[0]-playerPos[0], aimPoint[1] - playerPos[1]);
            long dx = (cosFixed(angle)*(dist<<16)) >> 11;
            long dy = (sinFixed(angle)*(dist<<16)) >> 11;
            aimPoint[0] = playerPos[0] + (int) dx;
            aimPoint[1] = playerPos[1] - (int) dy;

            long d = distance2(playerPos,aimPoint) >> 16;
            
            int dix = 0;
            int diy = 0;

            if(dx > 0) dix = 1;
            else if(dx < 0) dix = -1;
            if(dy > 0) diy = 1;
            else if(dy < 0) diy = -1;

            // Step the point until its distance matches the limit exactly
            while(d != dist) {
                dx += 4096 * (d < dist?dix:-dix);
                dy += 4096 * (d < dist?diy:-diy);

                aimPoint[0] = playerPos[0] + (int) dx;
                aimPoint[1] = playerPos[1] - (int) dy;

                d = distance2(playerPos,aimPoint) >> 16;
            }
        }
        
        // The drag speeds are cleared after the aim point is final, and updateProgressBar reads
        // that new aimPoint.
        dragSpeedX = 0;
        dragSpeedY = 0;
        updateProgressBar();
    }

    /**
     * This binary search over percentages 0 to 100 relies on computeDistanceLimit growing with the
     * percentage, as both of its formulas do for a non-negative offset. It returns -1 once the
     * distance leaves the current bracket. Otherwise it returns the upper end, so a distance
     * between the values for 37 and 38 gives 38.
     */
    private static int searchTrackIndex(int distance) {
        int min = 0;
        int max = getFrameOffset(cameraYaw);
        int start = 0;
        int end = 100;
        
        // Binary search for the percentage giving this distance
        while(start < end) {
            if(distance < min || distance > max) return -1;
            int mid = (start + end) >> 1;
            int pos = computeDistanceLimit(cameraYaw, mid);
            
            if(start == mid || end == mid) break;
            if(pos == distance) return mid;
            if(pos < distance) {
                min = pos;
                start = mid;
            } else {
                max = pos;
                end = mid;
            }
        }
        return end;
    }
    
    /**
     * This is the same search against the 16.16 limit from computeSpeedLimitScaled.
     */
    private static int searchTrackIndexScaled(int distance) {
        int min = 0;
        int max = getFrameSize(cameraYaw) << 16;
        int start = 0;
        int end = 100;
        
        while(start < end) {
            if(distance < min || distance > max) { return -1; }
            int mid = (start + end) >> 1;
            int pos = computeSpeedLimitScaled(cameraYaw, mid);
            
            if(start == mid || end == mid) break;
            if(pos == distance) return mid;
            if(pos < distance) {
                min = pos;
                start = mid;
            } else {
                max = pos;
                end = mid;
            }
        }
        return end;
    }

    private static int computeTrackOffset(int depth) {
        setVector(posA,anchorPos[0],anchorPos[1]-(32*1024*64),0);
        computeFrame(isSmallIndex(cameraYaw), cameraYaw, depth, anchorPos, posA, false, true, true, false, false, false, 9829);
        return bestTime;
    }

    /**
     * The limit is linear in b when isSmallIndex is 1 and quadratic otherwise. With frame size 200
     * and b = 50, that gives 100 or 50.
     */
    private static int computeSpeedLimit(int a, int b) {
        if(isSmallIndex(a) == 1) {
            return (getFrameSize(a) * b) / 100;
        }
        return (getFrameSize(a) * b * b) / 10000;
    }
    
    /**
     * The linear form shifts first and keeps the fraction; the quadratic form truncates to whole
     * units before shifting. The linear product fits an int only while frame size times b stays
     * below 32768.
     */
    private static int computeSpeedLimitScaled(int a, int b) {
        if(isSmallIndex(a) == 1) {
            return ((getFrameSize(a) << 16) * b) / 100;
        }
        return ((getFrameSize(a) * b * b) / 10000) << 16;
    }

    private static int computeDistanceLimit(int a, int b) {
        if(isSmallIndex(a) == 1) {
            return (getFrameOffset(a) * b) / 100;
        }
        return (getFrameOffset(a) * b * b) / 10000;
    }

    private static void updateCameraPath() {
        cameraFlag = true;
        int maxPos = 100;
        int dist = pathDistance(playerPos,candidateStates[0]);
        boolean found = false;
        
        if(isIdle(activeMask)) {
            copyVector(aimPoint, candidateStates[0]);
            int dist2 = pathDistance(playerPos,aimPoint);

            if(!hitTest(playerPos)) {
                maxPos = scaledSpeed(100);
            }
            long offsetLimit = computeSpeedLimit(getRange(), maxPos);
            int moved;
             
            if(dist2 >= offsetLimit) {
                // This is the direction per unit of distance; it is halved here and doubled again
                // after scaling by offsetLimit.
                long dx = ((aimPoint[0] - playerPos[0]) / dist2) >> 1;
                long dy = ((aimPoint[1] - playerPos[1]) / dist2) >> 1;
                
                aimPoint[0] = (int) (playerPos[0] + ((offsetLimit * dx) << 1));
                aimPoint[1] = (int) (playerPos[1] + ((offsetLimit * dy) << 1));
                
                int type;
                if((type = terrainAt(aimPoint)) == 2) {
                    found = true;
                } else {
                    int[] md = null;
                    if(type == 1) {
                        md = new int[3];
                        copyVector(md, aimPoint);
                    }
                    // The search limit is converted to degrees: 512 and 819 out of 4096 become 45
                    // and 71 below.
                    int startAngle = isTypeTwo(playerPos) ? 512 : 819;
                    startAngle = (startAngle * 360) / 4096;
                    
                    // Try rotating the point to both sides in growing steps
                    boolean cont = true;
                    int[] vec2 = new int[3];
                    int angle = 5;
                    // Each step tries +angle and then -angle, growing by 5 degrees. The inner loop
                    // negates angle twice, so it is positive again before growing. Each try starts
                    // from the saved vec2, so rotations do not accumulate.
                    while(angle <= startAngle && cont) {
                        copyVector(vec2, aimPoint);
                        for(int i = 1; i >= 0 && cont; i--, angle = -angle) {
                            subtractVectorsInPlace(aimPoint, playerPos);
                            rotateVector2D(aimPoint, angle);
                            addVectors(aimPoint, playerPos);
                            
                            // Terrain 2 is accepted at once; the first terrain 1 point is kept as
                            // a fallback.
                            int a3 = terrainAt(aimPoint);
                            if(a3 == 2) {
                                cont = false;
                                found = true;
                                break;
                            }
                            
                            if(md == null && a3 == 1) {
                                md = new int[3];
                                copyVector(md, aimPoint);
                            }
                            copyVector(aimPoint, vec2);
                        }
                        angle += 5;
                    }

                    if(cont && md != null) {
                        copyVector(aimPoint, md);
                        found = true;
                    }
                }
                moved = (int) offsetLimit;
            } else {
                copyVector(aimPoint, candidateStates[0]);
                found = true;
                moved = dist2;
            }
            
            setCameraTarget(moved);
        }

        // Each pass resumes scanning at idx, so candidates already passed over are not revisited.
        if(!found) {
            int percent = 100;
            copyVector(aimPoint, candidateStates[0]);
            int idx = 0;
            int startDist = dist;
            while(!found) {
                found = true;
                for(; idx < pathLength; idx++) {
                    int[] vec = candidateStates[idx];
                    int candidateDist = pathDistance(playerPos, vec);
                    if(selectBestBall(candidateDist)) {
                        copyVector(aimPoint, vec);
                        percent = searchTrackIndex(candidateDist);
                        dist = candidateDist;
                        break;
                    }
                }
                
                if(!hitTest(playerPos)) {
                    percent = scaledSpeed(percent);
                }

                targetSpeed = percent;
                long offsetLimit = computeSpeedLimit(cameraYaw, percent);
                // This guards the divisions below when the player stands on the chosen point.
                if(dist == 0) dist = 1;
                long dx = ((aimPoint[0] - playerPos[0]) / dist) >> 1;
                long dy = ((aimPoint[1] - playerPos[1]) / dist) >> 1;

                // A type-two position closer than one frame size aims straight at the target.
                if(isTypeTwo(playerPos) && dist < getFrameSize(cameraYaw)) {
                    aimPoint[0] = targetPos[0];
                    aimPoint[1] = targetPos[1];
                } else {
                    aimPoint[0] = (int) (playerPos[0] + ((offsetLimit * dx) << 1));
                    aimPoint[1] = (int) (playerPos[1] + ((offsetLimit * dy) << 1));
                }
				
                if(isIdle(activeMask)) {
                    offsetLimit = scaledRange(getRange());           
                    // The limit never exceeds the distance to the chosen point.
                    offsetLimit = min((int) offsetLimit, dist);

                    aimPoint[0] = (int) (playerPos[0] + ((offsetLimit * dx) << 1));
                    aimPoint[1] = (int) (playerPos[1] + ((offsetLimit * dy) << 1));
                                        
                    int type;
                    if((type = terrainAt(aimPoint)) == 2) {
                        found = true;
                    } else {
                        int[] md = null;
                        if(type == 1) {
                            md = new int[3];
                            copyVector(md, aimPoint);
                        }

                        int jump = 5;
                        int endAngle = 30;
                        
                        // Prefer a later candidate that is closer to the first one
                        if(idx < pathLength - 1) {
                            if(pathDistance(candidateStates[idx+1], candidateStates[0]) < startDist) {
                                idx++;
                                found = false;
                                continue;
                            }
                        }

                        boolean cont = true;
                        int angle = jump;
                        int[] vec2 = new int[3];
                        while(angle <= endAngle && cont) {
                            copyVector(vec2, aimPoint);
                            for(int i = 1; i >= 0 && cont; i--, angle = -angle) {
                                subtractVectorsInPlace(aimPoint, playerPos);
                                rotateVector2D(aimPoint, angle);
                                addVectors(aimPoint, playerPos);
                                int a3 = terrainAt(aimPoint);
                                if(a3 == 2) {
                                    cont = false;
                                    found = true;
                                    break;
                                }
                                
                                if(md == null && a3 == 1) {
                                    md = new int[3];
                                    copyVector(md, aimPoint);
                                }
                                copyVector(aimPoint, vec2);
                            }
                            angle += jump;
                        }

                        if(cont && md != null) {
                            copyVector(aimPoint, md);
                            found = true;
                        }
                    }
                }
                setCameraTarget((int) offsetLimit);
            }
        }

        dragSpeedX = 0;
        dragSpeedY = 0;
    }

    private static void initCountdown() {        
        cursorDir = 0;
        // In trial mode cursorDir stays 0 and comboCount is left unchanged.
        if(isTrial()) return;

        int min;
        int max;
        switch(difficulty) {
            case 0: min = 0; max = 3; break;
            case 1: min = 0; max = 6; break;
            default: min = 3; max = 9; break;
        }
        cursorDir = randomInRange(min, max);
        // comboCount is always a multiple of 45, which updateHeading adds as degrees.
        comboCount = 45 * randomBelow(8);
    }

    private static void updateHeading() {
        // One correction each way keeps the result in 0 to 359 only while the raw value lies
        // between -360 and 719.
        compassAngle = 90 + comboCount - angleBetween(aimPoint[0] - anchorPos[0], aimPoint[1] - anchorPos[1]);
        if(compassAngle < 0) compassAngle += 360;
        if(compassAngle >= 360) compassAngle -= 360;
    }

    private static void drawTimer(Graphics graphics, int stickIndex) {
        if(!isIdle(activeMask) || gameState != 0) return;
        int timerY = 42 - (fontSprite.getDefaultHeight() + fontSprite.lineGap);
        if(cursorDir == 0) {
            String str = getString(172);
            countLabel.setPaletteIndex(0);
            // Anchor 24 equals Graphics.TOP | Graphics.RIGHT, and 17 below equals Graphics.TOP |
            // Graphics.HCENTER.
            countLabel.drawStringAt(graphics, str, 235, 42 - countLabel.getDefaultHeight(), 24);
        } else {
            // The frame is set only when it differs, avoiding a redundant setFrame.
            if(activeSprite.frameIndex != keyCodes[stickIndex]) activeSprite.setFrame(keyCodes[stickIndex]);
            timerY -= 12;
            activeSprite.setPosition(204, timerY);
            activeSprite.paint(graphics);
            String str = new StringBuffer().append(cursorDir).append(" ").append(getString(171)).toString();
            countLabel.setPaletteIndex(0);
            countLabel.drawStringAt(graphics, str, 204, 42 - countLabel.getDefaultHeight(), 17);
        }
    }
    
    private static int getTargetLap() {
        return bonusValue - 0;
    }

    private static void resetVelocity() {
        cameraTargetX = -currentRate();
        cameraTargetY = 0;
    }

    private static void updateProgressBar() {
        long d2 = distanceSquaredLong(playerPos, aimPoint) >> 1;
        long d = d2+0x10000;
        long max = scaledRange(cameraYaw);
        // cameraYaw2 is a 16.16 percentage of scaledRange(cameraYaw), capped at 100 << 16.
        cameraYaw2 = (d >= max << 16) ? 100 * 0x10000 : (int) ((d*100)/max);

        progressPercent = cameraYaw2 >> 16;
        // This builds a window of width tileDimension() centred on the percentage, shifted to stay
        // within 0 to 100. With 98 and width 10 it becomes 90 to 100 instead of 93 to 103.
        progressPercent += tileDimension() >> 1;

        remainingPercent = progressPercent - tileDimension();
        if(progressPercent > 100) {
            remainingPercent -= progressPercent - 100;
            progressPercent = 100;
        }
        if(remainingPercent < 0) {
            progressPercent += -remainingPercent;
            remainingPercent = 0;
        }
    }

    private static void beginRun() {
        cameraY2 = 0;
        cameraLocked = 0;
        updateProgressBar();
        cameraX = 1;
    }


    private static void startFinish() {
        cameraX = 9;
        cursorX = 6;
    }

    /**
     * This covers -1 and 0 as well as 1 and 2.
     */
    private static boolean isPreRace() {
        if(cameraX <= 2) return true;
        return false;
    }

    private static void updateStateMachine() {
        if(finished) return;
        
        // Any bit of 0x4020 counts as the action key.
        boolean keyPressed = (keysPressed & 0x4020) != 0;
        
        // Touching with bit 8 forces state 8 from any state and locks the current percentage.
        if(isTouchDown && (keysPressed & 8) != 0) {
            cameraX = 8;
            cameraLocked = cameraYaw2;
            bonusValue = 0;        
        }

        // State 1 starts the first swing and 2 swings between 0 and 100. States 3 and 5 pause, 6
        // swings between -10 and +10, 8 applies the shot, and 9 and 10 count down cursorX. Meter
        // values are 16.16.
        switch(cameraX) {
            case 0: break;
            case 1:         
                cameraTargetX = currentRateScaled();
                cameraTargetY = 0;
                cameraX = 2;
                break;
            case 2:
                if(keyPressed) {
                    cameraLocked = cameraY2;
                    
                    if(isTypeTwo(anchorPos)) {
                       bonusValue = 0;
                       cameraX = 8;
                    } else {
                       cameraX = 3;
                       blinkTimer = 0;                
                    }
                    dragSpeedY = 0;
                    dragSpeedX = 0;
                    
                    return;
                }
                
                cameraTargetX += cameraTargetY;
                cameraY2 += cameraTargetX;
                
                // Bounce between the ends of the meter
                if(cameraY2 > 100*0x10000) {
                    cameraY2 = 100*0x10000;
                    cameraTargetX = -cameraTargetX;
                    cameraTargetX -= cameraTargetY;
                    return;   
                } else if(cameraY2<=0) {
                    cameraY2 = 0;
                    cameraTargetX = -cameraTargetX;
                    return; 
                }
                break;
            case 3:
                // A limit of blinkTimer > 5 makes the pause last seven calls.
                if(blinkTimer > 5) {
                    cameraX = 5;                            
                    blinkTimer = 0;                        
                    resetVelocity();
                    // The second meter starts at +10 (655360 is 10 << 16), and resetVelocity's
                    // negative rate moves it down first.
                    cameraY2 = 655360;
                } else {
                    blinkTimer++;
                }                    
                return;
            case 4:
                cameraY2 -= abs(cameraTargetX);
                if(cameraY2 <= 0) {
                    cameraX = 5;
                    cameraY2 = 655360;
                    return;
                }
                break;
            case 5:
                if(blinkTimer > 5) {
                    blinkTimer = 0;
                    cameraX = 6;                          
                } else {
                    blinkTimer++;
                }                  
                return; 
            case 6:
                if(keyPressed) {
                    // This takes the integer part of the second meter, so bonusValue ranges from
                    // -10 to 10.
                    bonusValue = cameraY2 >> 16;
                    cameraX = 8;
                    return;
                }
                
                cameraTargetX += cameraTargetY;
                cameraY2 += cameraTargetX;
                
                if(cameraY2 <= -655360) {
                    cameraY2 = -655360;
                    cameraTargetX = -cameraTargetX;
                    cameraTargetX+=cameraTargetY;
                    return;
                } else if(cameraY2>=655360) {
                   cameraY2 = 655360;
                   cameraTargetX = -cameraTargetX;
                   cameraTargetX-=cameraTargetY;
                   return;    
                }                
                break;
            case 8: 
                if(isSmallIndex(cameraYaw) == 1) {
                    applyOffset(8);
                } else {
                    updateRate();                 
                }
                isFoulActive = isSmallIndex(cameraYaw) != 1;
                setPhase2(2);
                resetCounters(0);
                backdropDrawn = false;
                break;
            case 9:
                // With cursorX at 6 from startFinish, beginRun runs on the sixth call.
                cursorX--;
                if(cursorX > 0) return;
                cursorX = 0;
                beginRun();
                break;
            case 10:
                cursorX--;
                if(cursorX > 0) return;
                cursorX = 0;
                endRace();
                break;
        }
    }

    private static void endRace() {
        setPhase2(0);
        backdropDrawn = false;

        if(isTypeTwo(anchorPos)) {
            setIdleStance();
        }
        // -1 matches no case, so the state machine idles and isPreRace returns true.
        cameraX = -1;
    }
}
