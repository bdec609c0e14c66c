import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int LIMIT_NEXT = BASE_LIMIT + 1;
    public static final int LIMIT_PREV = LIMIT_NEXT - 1;
    public static final int THIRD_OF_27 = abs(-27) / 3;
    public static final int BASE_OFFSET_COPY = BASE_OFFSET;
    public static final int SCALED_75 = 75 / (BASE_OFFSET + 2);
    public static int gameState;
    public static int selectedItem = -1;
    public static int pendingItem = -1;
    public static int timer;
    public static int subState;
    public static int waitTicks;
    public static int menuIndex;
    public static int lastSelected = -1;
    public static int previousState = -2;
    public static Player musicPlayer;
    public static ByteArrayInputStream[] soundStreams;
    // Ground normal used on flat ground (16.16 fixed point)
    public static final int[] UP_NORMAL = {0, 0, 73728};
    public static int levelIndex;
    public static int[] viewPoint = new int[3];
    public static int[] holePosition;
    public static int spinForward;
    public static int spinSide;
    public static int strokeCount;
    public static int[][] obstacles;
    public static int focusIndex = -1;
    public static SpriteFont font;
    public static int[] shotDirection = new int[3];
    public static int[] tempVectorA = new int[3];
    public static int[] tempVectorB = new int[3];
    public static byte gameMode;
    public static short[] slotMarks;
    public static int[] clubLoft;
    public static int[] ballVelocity;
    public static int[] launchDirection;
    public static int[] ballPosition;
    public static int[] groundNormal;
    public static int[] acceleration;
    public static int[] ballSpin;
    public static int[] windForce;
    public static int flightPhase;
    public static int launchAngle;
    public static int closestApproach;
    public static boolean justBounced;
    public static int bounceCount;
    public static int rollCount;
    public static byte holeState;
    public static int hitFlags;
    public static int[] spinPush;
    public static int spinTicks;
    public static int[][] trailPoints;
    public static int trailCount;
    public static int penaltyCount;
    public static int strokeWeight;
    public static int shotResult;
    public static int shotDistance;
    public static int rollStartIndex;
    public static int firstBounceIndex;
    public static int apexIndex;
    public static int holedIndex;
    public static int stopIndex;
    public static int landingEffect;
    public static int windStrength;
    public static int windDirection;
    public static long lastTime;
    public static int bonusValue;
    public static int replayIndex;
    public static int rollUpdated;
    public static int effectTimer;
    public static short soundVolume;
    
    private static int computeFrame(int throttle, int gear, int brake, int[] pos, int[] target, boolean reset, boolean skipRecord, boolean autoDrive, boolean useRoute, boolean record, boolean preview, int dt) {
        return computeFrameSteer(throttle, gear, brake, pos, angleOfFixed(target[0] - pos[0], target[1] - pos[1]), reset, skipRecord, autoDrive, useRoute, record, preview, dt);
    }
    
    // Simulates a whole shot from pos and returns the result code (1 and 2 end the shot early, 3 means holed)
    private static int computeFrameSteer(int throttle, int gear, int brake, int[] pos, int heading, boolean reset, boolean skipRecord, boolean autoDrive, boolean useRoute, boolean record, boolean preview, int dt) {
        final int n = rotationOf(gear) << 16;
        final int n2 = clubLoft[gear] << 16;
        // In preview mode all setup is skipped and the simulation continues from the current ball
        // state and phase.
        if (!preview) {
            if (!autoDrive) {
                brake = scaleWeight(brake);
            }
            // brake is a percentage of the club's power: 80 with a power of 200 gives 160.0.
            final int n3 = brake * (clubPowerOf(gear) << 16) / 100;
            shotResult = 0;
            penaltyCount = 0;
            strokeWeight = 1;
            // closestApproach starts at 10000; any lower value after the loop marks the shot as
            // holed.
            closestApproach = 10000;
            resetCheckpoints();
            // 1000 marks rollStartIndex and holedIndex as unset until the recording code fills
            // them.
            rollStartIndex = 1000;
            holedIndex = 1000;
            stopIndex = 0;
            replayIndex = 0;
            addCheckpoint(pos[0], pos[1], pos[2]);
            setCellValue(viewPoint);
            // The y component is negated here and for the wind, so both share one sign convention.
            shotDirection[0] = cosFixed(heading) << 4;
            shotDirection[1] = -sinFixed(heading) << 4;
            launchAngle = n2;
            // Launch speed is power·88/60 (5767168 is 88.0, 3932160 is 60.0), so power 60.0 gives
            // 88.0. Spin below scales with 60 divided by rotationOf.
            final int fixedMulDiv = fixedMulDiv(5767168, n3, 3932160);
            final int fixedDiv = fixedDiv(3932160, n);
            final int fixedMul = fixedMul(fixedMul(205887, 9175), fixedDiv);
            setVector(windForce, 0, 0, 0);
            if (reset) {
                setVector(windForce, 65536 * windStrength, 0, 0);
                rotateVector2D(windForce, windDirection);
                windForce[1] = -windForce[1];
            }
            // Backspin axis is perpendicular to the shot direction
            setVector(ballSpin, 0, 0, 65536);
            crossProduct(ballSpin, ballSpin, shotDirection);
            scaleVector(ballSpin, -fixedMul);
            copyVector(ballPosition, pos);
            copyVector(ballVelocity, shotDirection);
            // 655360 is 10.0, so launchAngle becomes the whole part of 10 divided by the loft. A
            // loft of 2 gives 5, and any loft above 10 gives 0, which takes the rolling branch
            // below.
            launchAngle = fixedDiv(655360, launchAngle) >> 16;
            ballVelocity[2] = sinDegrees(launchAngle);
            ballVelocity[0] = fixedMul(cosDegrees(launchAngle), ballVelocity[0]);
            ballVelocity[1] = fixedMul(cosDegrees(launchAngle), ballVelocity[1]);
            scaleVector(ballVelocity, fixedMulDiv);
            setVector(launchDirection, shotDirection[0], shotDirection[1], 0);
            setVector(acceleration, 0, 0, 0);
            // Loft 0 means a ground shot: it starts rolling at once on the terrain height, with
            // ten times the step.
            if (launchAngle == 0) {
                dt *= 10;
                enterRecoveryPhase();
                ballPosition[2] = heightAt(ballPosition[0], ballPosition[1]);
                rollStartIndex = 0;
            }
            else {
                flightPhase = 0;
            }
            justBounced = false;
            bounceCount = 0;
            rollCount = 0;
            firstBounceIndex = -1;
            apexIndex = -1;
            effectTimer = 0;
            if (record) {
                resetBestScore();
            }
            hitFlags = 0;
        }
        // array holds the position before each step and is refreshed only after the trail points
        // are added.
        final int[] array = new int[3];
        copyVector(array, ballPosition);
        // Buffer for searchHit: slot 0 hit flag, 1 obstacle index, 6 restitution, 7..9 surface
        // normal.
        final int[] array2 = new int[10];
        int steps = 0;
        int n4 = 0;
        int horizontalSpeed;
        // The loop continues while horizontal speed is at least 16384 (0.25), or stays between
        // 6553 and 16384 while rolling in phase 1 near the hole. It also ends after 1000 steps or
        // once n4 is set. Each isCloseToTrack call in the condition may rewrite the velocity
        // through snapToTrack.
        do {
            switch (flightPhase) {
                case 0: {
                    integrateBody(ballSpin, windForce, ballVelocity, ballPosition, acceleration, dt);
                    break;
                }
                case 1:
                case 2: {
                    int terrainAt;
                    if (autoDrive) {
                        if (launchAngle != 0) {
                            terrainAt = 1;
                        }
                        else {
                            terrainAt = 2;
                        }
                    }
                    else {
                        terrainAt = terrainAt(ballPosition);
                        // Terrain 4 gives result 1 and a flagged terrain result 2; both only set
                        // n4, so the current step still completes.
                        if (terrainAt == 4) {
                            n4 = 1;
                            shotResult = 1;
                        }
                        if (isFlagSet(terrainAt)) {
                            n4 = 1;
                            shotResult = 2;
                        }
                    }
                    if (autoDrive) {
                        copyVector(groundNormal, UP_NORMAL);
                    }
                    else {
                        groundNormalAt(groundNormal, ballPosition[0], ballPosition[1]);
                        // Doubling z before normalizing tilts a sloped normal back toward
                        // vertical, weakening the slope; flat normals stay as they are.
                        if (groundNormal[0] != 0 || groundNormal[1] != 0) {
                            groundNormal[2] <<= 1;
                            normalizeVector(groundNormal);
                        }
                    }
                    stepSuspension(ballVelocity, ballPosition, acceleration, groundNormal, dt, steerFactor(toPaletteIndex(terrainAt), throttle));
                    break;
                }
                default: {
                    break;
                }
            }
            // Leaving the bounds ends the shot with result 2 unless autoDrive.
            if (!inBounds(ballPosition) && !autoDrive) {
                shotResult = 2;
                break;
            }
            if (useRoute && flightPhase == 0) {
                resolveCollision(trailPoints[trailCount - 1], ballPosition, array2);
            }
            // Ball touched the ground while flying
            if (ballPosition[2] < 0 && flightPhase == 0) {
                if (autoDrive) {
                    copyVector(groundNormal, UP_NORMAL);
                }
                else {
                    groundNormalAt(groundNormal, ballPosition[0], ballPosition[1]);
                }
                int n5;
                if (autoDrive) {
                    n5 = 1;
                }
                else {
                    n5 = terrainAt(ballPosition);
                    final int surface = toPaletteIndex(n5);
                    if (record) {
                        switch (surface) {
                            case 1: {
                                addSlot(trailCount, 2);
                                landingEffect = 9;
                                break;
                            }
                            case 3: {
                                addSlot(trailCount, 0);
                                landingEffect = 8;
                                break;
                            }
                            case 4: {
                                addSlot(trailCount, 1);
                                firstBounceIndex = trailCount;
                                landingEffect = 11;
                                break;
                            }
                            case 0: {
                                addSlot(trailCount, 3);
                                landingEffect = 10;
                                break;
                            }
                            case 6: {
                                addSlot(trailCount, 4);
                                landingEffect = 10;
                                break;
                            }
                            case 2: {
                                landingEffect = 9;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
                if (n5 == 4) {
                    shotResult = 1;
                    break;
                }
                if (isFlagSet(n5)) {
                    shotResult = 2;
                    break;
                }
                // On palette 1 slopes, a grazing hit (|cos| under 50000, about 0.76) tilts the
                // normal halfway toward the reversed flight direction. Subtraction binds before
                // the shift, so each term is (n − d)/2.
                if (toPaletteIndex(n5) == 1 && (groundNormal[0] != 0 || groundNormal[1] != 0)) {
                    final int[] array3 = new int[3];
                    copyVector(array3, ballVelocity);
                    normalizeVector(array3);
                    if (abs(dotProduct(array3, groundNormal)) < 50000) {
                        groundNormal[0] = groundNormal[0] - array3[0] >> 1;
                        groundNormal[1] = groundNormal[1] - array3[1] >> 1;
                        groundNormal[2] = groundNormal[2] - array3[2] >> 1;
                    }
                }
                // Terrain 6 zeroes horizontal velocity before the bounce is computed.
                if (n5 == 6) {
                    ballVelocity[0] = 0;
                    ballVelocity[1] = 0;
                }
                // dotProduct is kept for the rebound below, after the normal component is removed
                // here.
                final int dotProduct = dotProduct(ballVelocity, groundNormal);
                ballVelocity[0] -= fixedMul(dotProduct, groundNormal[0]);
                ballVelocity[1] -= fixedMul(dotProduct, groundNormal[1]);
                ballVelocity[2] -= fixedMul(dotProduct, groundNormal[2]);
                // Hits on obstacle types 0 or 1 cancel all stored spin.
                if ((hitFlags & 3) != 0) {
                    ballSpin[0] = 0;
                    ballSpin[1] = 0;
                    ballSpin[2] = 0;
                    spinSide = 0;
                    spinForward = 0;
                    spinPush[0] = 0;
                    spinPush[1] = 0;
                }
                final int n6 = fixedMul(groundNormal[1], ballVelocity[2]) - fixedMul(groundNormal[2], ballVelocity[1]);
                final int n7 = fixedMul(groundNormal[2], ballVelocity[0]) - fixedMul(groundNormal[0], ballVelocity[2]);
                final int n8 = fixedMul(groundNormal[0], ballVelocity[1]) - fixedMul(groundNormal[1], ballVelocity[0]);
                final int n9 = fixedMul(groundNormal[1], ballSpin[2]) - fixedMul(groundNormal[2], ballSpin[1]);
                final int n10 = fixedMul(groundNormal[2], ballSpin[0]) - fixedMul(groundNormal[0], ballSpin[2]);
                final int n11 = fixedMul(groundNormal[0], ballSpin[1]) - fixedMul(groundNormal[1], ballSpin[0]);
                final int toPaletteIndex = toPaletteIndex(n5);
                // With blend b, n12 is 0.5·(7b − 5). At b = 1.0 the tangential velocity is kept
                // and the spin term below vanishes; b = 0.5 gives −0.75.
                final int n12 = fixedMul(32768, fixedMul(458752, blendFactor(toPaletteIndex, throttle)) - 327680);
                ballVelocity[0] = fixedMul(65536 - blendFactor(toPaletteIndex, throttle), n9) + fixedMul(n12, ballVelocity[0]);
                ballVelocity[1] = fixedMul(65536 - blendFactor(toPaletteIndex, throttle), n10) + fixedMul(n12, ballVelocity[1]);
                ballVelocity[2] = fixedMul(65536 - blendFactor(toPaletteIndex, throttle), n11) + fixedMul(n12, ballVelocity[2]);
                final int n13 = fixedMul(165536, blendFactor(toPaletteIndex, throttle) - 65536);
                ballSpin[0] += fixedMul(n13, n6);
                ballSpin[1] += fixedMul(n13, n7);
                ballSpin[2] += fixedMul(n13, n8);
                // The normal component was removed above and the recomputed terms lie along the
                // surface, so this leaves the ball with −damping·dot along the normal. A damping
                // of 0.5 sends it back at half its approach speed.
                final int fixedMul2 = fixedMul(dotProduct, dampingFactor(toPaletteIndex, throttle));
                ballVelocity[0] -= fixedMul(fixedMul2, groundNormal[0]);
                ballVelocity[1] -= fixedMul(fixedMul2, groundNormal[1]);
                ballVelocity[2] -= fixedMul(fixedMul2, groundNormal[2]);
                // Wind acts only until the first ground contact.
                setVector(windForce, 0, 0, 0);
                // A rebound rising at 0..2000 (under about 0.03) starts rolling, except in
                // skipRecord runs, which stop at the first bounce.
                if (ballVelocity[2] >= 0 && ballVelocity[2] <= 2000 && !skipRecord) {
                    enterRecoveryPhase();
                }
                ballPosition[2] = 0;
                justBounced = true;
                // The first bounce drops all spin and overrides the index set by the landing
                // marks.
                if (bounceCount++ == 0) {
                    firstBounceIndex = trailCount;
                    ballSpin[0] = 0;
                    ballSpin[1] = 0;
                    ballSpin[2] = 0;
                }
                if (skipRecord) {
                    break;
                }
            }
            if (!autoDrive && (justBounced || flightPhase != 0)) {
                updateGroundContact(ballSpin, ballVelocity, ballPosition, array, acceleration, dt);
                rollUpdated = 1;
                if (shotResult == 3) {
                    break;
                }
            }
            if (record) {
                if (rollStartIndex == 1000 && flightPhase == 1) {
                    rollStartIndex = trailCount;
                }
                if (holedIndex == 1000 && shotResult == 3) {
                    holedIndex = trailCount;
                }
                // When dt is exactly 9829 or the ball is in phase 2, one point per step is
                // recorded; otherwise five points from 1/6 to 5/6 of the way.
                if (dt != 9829 && flightPhase != 2) {
                    // Interpolate extra trail points between the previous and the current position
                    for (int k = 1; k < 6; k++) {
                        addCheckpoint(array[0] + (ballPosition[0] - array[0]) * k / 6, array[1] + (ballPosition[1] - array[1]) * k / 6,
                                array[2] + (ballPosition[2] - array[2]) * k / 6);
                    }
                }
                else {
                    addCheckpoint(ballPosition[0], ballPosition[1], ballPosition[2]);
                }
            }
            copyVector(array, ballPosition);
            setVector(tempVectorA, ballVelocity[0], ballVelocity[1], 0);
            // stopIndex is the first trail index where horizontal speed drops under 32768 (0.5).
            if ((horizontalSpeed = vectorLength(tempVectorA)) < 32768 && stopIndex == 0) {
                stopIndex = trailCount;
            }
        } while ((horizontalSpeed >= 16384 || (launchAngle == 0 || horizontalSpeed >= 6553) && (horizontalSpeed >= 16384 || flightPhase == 1 && isCloseToTrack(ballPosition, ballVelocity))
                && (horizontalSpeed >= 6553 || !isCloseToTrack(ballPosition, ballVelocity))) && ++steps < 1000 && n4 == 0);
        // An obstacle hit can leave the ball on flagged terrain, so that terrain is checked once
        // more.
        if (hitFlags != 0 && shotResult != 2) {
            final int terrainAt2 = terrainAt(ballPosition);
            if (isFlagSet(terrainAt2)) {
                shotResult = 2;
            }
        }
        holeState = 0;
        if (closestApproach < 10000) {
            shotResult = 3;
            if (holedIndex == 1000) {
                holedIndex = trailCount;
            }
        }
        addCheckpoint(ballPosition[0], ballPosition[1], ballPosition[2]);
        if (record && !skipRecord) {
            // 20 tail points normally, and only 2 when the shot ended with result 1 or 2.
            int n14 = 20;
            if (shotResult == 1 || shotResult == 2) {
                n14 = 2;
            }
            int n15 = ballPosition[0];
            int n16 = ballPosition[1];
            int n17 = ballPosition[2];
            int n18 = 0;
            int n19 = 0;
            int n20 = 0;
            int n21 = 0;
            int n22 = 0;
            int n23 = 0;
            if (shotResult == 3) {
                // Decelerating path that ends at the hole
                n18 = 2 * (holePosition[0] - n15) / 225;
                n19 = 2 * (holePosition[1] - n16) / 225;
                n20 = 2 * (holePosition[2] - n17) / 225;
                n21 = 15 * n18;
                n22 = 15 * n19;
                n23 = 15 * n20;
            }
            for (int k = 0; k < n14; ++k) {
                addCheckpoint(n15, n16, n17);
                if (k < 15) {
                    n21 -= n18;
                    n22 -= n19;
                    n23 -= n20;
                    n15 += n21;
                    n16 += n22;
                    n17 += n23;
                }
            }
        }
        shotDistance = pathDistance(trailPoints[0], trailPoints[trailCount - 1]);
        return shotResult;
    }
    
    private static void resolveCollision(final int[] array, final int[] array2, final int[] array3) {
        // Without horizontal movement no hit is searched and slot 0 reports none.
        if (array[0] == array2[0] && array[1] == array2[1]) {
            array3[0] = 0;
            return;
        }
        searchHit(array3, array, array2);
        int n;
        if (array3[0] == 1 && (n = array3[1]) != -1) {
            // Reflect the velocity on the hit surface (normal in slots 7..9, restitution in slot 6)
            final long n2 = (long) ballVelocity[0] * array3[7] + (long) ballVelocity[1] * array3[8] + (long) ballVelocity[2] * array3[9] >> 16;
            // n2 is v·n in 16.16, and shifting by 15 instead of 16 doubles it, so the velocity is
            // mirrored across the surface before restitution is applied.
            ballVelocity[0] -= (int)(n2 * array3[7] >> 15);
            ballVelocity[1] -= (int)(n2 * array3[8] >> 15);
            ballVelocity[2] -= (int)(n2 * array3[9] >> 15);
            ballVelocity[0] = (int)((long) ballVelocity[0] * array3[6] >> 16);
            ballVelocity[1] = (int)((long) ballVelocity[1] * array3[6] >> 16);
            // Type 31 surfaces always send the ball upward instead of scaling its vertical speed.
            if (obstacles[n][3] == 31) {
                if (ballVelocity[2] < 0) {
                    ballVelocity[2] = -ballVelocity[2];
                }
            }
            else {
                ballVelocity[2] = (int)((long) ballVelocity[2] * array3[6] >> 16);
            }
            // Java uses only the low five bits of a shift count, so types must stay in 0..31. Type
            // 31 sets the sign bit and makes hitFlags negative, which the later != 0 test still
            // counts.
            hitFlags |= 1 << obstacles[n][3];
            addDedupPair(obstacles[n][3]);
        }
    }
    
    // One flight step: gravity, drag and lift from spin, plus wind
    private static void integrateBody(final int[] array, final int[] array2, final int[] array3, final int[] array4, final int[] array5, final int n) {
        final int speed = vectorLength(array3);
        final int spinRatio = fixedDiv(speed, vectorLength(array));
        final int e1 = fixedMul(1018, 2407);
        final int e2 = fixedMul(e1, speed);
        final int e3 = fixedMul(e2, speed);
        final int f2 = fixedDiv(6635, fixedMul(e3, 1008));
        final int n4 = 4547 + fixedMul(spinRatio, 64744);
        final int drag = fixedMul(spinRatio, 12384) + fixedMul(96012, signum(spinRatio));
        final int e4 = fixedMul(drag, f2);
        final int e5 = fixedMul(n4, f2);
        // Gravity is a constant −2108555 (about −32.17) on z. Drag acts along the velocity
        // direction, lift e6 is added to z only, and wind is added unchanged.
        setVector(array5, 0, 0, -2108555);
        final int n6 = -fixedMul(2108555, e4);
        // tempVectorA and tempVectorB are shared static scratch; the main loop, this method and
        // snapToTrack all overwrite tempVectorA.
        copyVector(tempVectorA, array3);
        normalizeVector(tempVectorA);
        copyVector(tempVectorB, tempVectorA);
        scaleVector(tempVectorB, n6);
        array5[0] += tempVectorB[0];
        array5[1] += tempVectorB[1];
        array5[2] += tempVectorB[2];
        final int e6 = fixedMul(2108555, e5);
        copyVector(tempVectorB, tempVectorA);
        scaleVector(tempVectorB, e6);
        array5[0] += array2[0];
        array5[1] += array2[1];
        array5[2] += e6;
        long n11 = array3[0];
        long n12 = array3[1];
        long n13 = array3[2];
        // Velocity is updated first, then the position moves by the mean of old and new velocity;
        // n11..n13 keep the old values.
        array3[0] += fixedMul(array5[0], n);
        array3[1] += fixedMul(array5[1], n);
        array3[2] += fixedMul(array5[2], n);
        int vectorLength = (int)((array3[0] + n11) / 2L);
        int vectorLength2 = (int)((array3[1] + n12) / 2L);
        int vectorLength3 = (int)((array3[2] + n13) / 2L);
        array4[0] += fixedMul(vectorLength, n);
        array4[1] += fixedMul(vectorLength2, n);
        array4[2] += fixedMul(vectorLength3, n);
        // The apex is the first step before any bounce whose mean vertical velocity is negative.
        if (apexIndex < 0 && bounceCount == 0 && vectorLength3 < 0) {
            apexIndex = trailCount;
        }
        if (justBounced) {
            // On the first flight step after a bounce, more than 4 bounces or an upward speed
            // under 1000 halves horizontal speed and switches to rolling.
            if (bounceCount > 4 || (ballVelocity[2] >= 0 && ballVelocity[2] < 1000)) {
                ballVelocity[0] = ballVelocity[0] / 2;
                ballVelocity[1] = ballVelocity[1] / 2;
                enterRecoveryPhase();
            }
            justBounced = false;
        }
    }
    
    // Switches the ball to rolling and prepares the push from the stored spin
    private static void enterRecoveryPhase() {
        flightPhase = 1;
        spinTicks = 50;
        // shotDirection stops being the aim and becomes the rolling direction.
        copyVector(shotDirection, ballVelocity);
        normalizeVector(shotDirection);
        // With hitFlags bit 1 set, spinPush is left untouched. Otherwise spinForward runs along
        // the new travel direction and spinSide across it.
        if ((hitFlags & 2) == 0) {
            spinPush[0] = spinForward * shotDirection[0] - spinSide * shotDirection[1];
            spinPush[1] = spinForward * shotDirection[1] + spinSide * shotDirection[0];
        }
    }
    
    // One rolling step on the ground with the given surface friction
    private static void stepSuspension(final int[] array, final int[] array2, final int[] array3, final int[] array4, final int n, final int n2) {
        // On palette 3 both the slope part of gravity and the spin push are skipped.
        final int b = paletteAt(array2) == 3 ? 1 : 0;
        // For a ground shot almost at rest (both speeds under 256) the slope is ignored; this
        // writes into the caller's normal array.
        if (launchAngle == 0 && abs(array[0]) < 256 && abs(array[1]) < 256) {
            array4[0] = 0;
            array4[1] = 0;
        }
        final long dotProduct = dotProduct(array, array4);
        final long n3 = array[0] + (dotProduct * array4[0] >> 16);
        final long n4 = array[1] + (dotProduct * array4[1] >> 16);
        final long n5 = array[2] + (dotProduct * array4[2] >> 16);
        array3[0] = 0;
        array3[1] = 0;
        array3[2] = -2108555;
        if (b == 0) {
            final long dotProduct2 = dotProduct(array3, array4);
            array3[0] -= (int)(dotProduct2 * array4[0] >> 16);
            array3[1] -= (int)(dotProduct2 * array4[1] >> 16);
            array3[2] -= (int)(dotProduct2 * array4[2] >> 16);
        }
        // spinTicks is decremented on every call because it is tested first. The push shrinks by a
        // tenth each step (1000, 900, 810) and applies only while ticks remain, outside the arena,
        // and off palette 3.
        if (spinTicks-- > 0 && !isInsideArena(array2) && b == 0) {
            array3[0] += spinPush[0];
            array3[1] += spinPush[1];
            spinPush[0] = spinPush[0] * 9 / 10;
            spinPush[1] = spinPush[1] * 9 / 10;
        }
        long n10 = n2;
        // Friction is multiplied by 8 once holeState is 1 and at least one roll was counted.
        if (holeState == 1 && rollCount >= 1) {
            n10 <<= 3;
        }
        array3[0] = (int)(array3[0] - (n10 * n3 >> 16));
        array3[1] = (int)(array3[1] - (n10 * n4 >> 16));
        array3[2] = (int)(array3[2] - (n10 * n5 >> 16));
        final long n14 = array[0];
        final long n15 = array[1];
        array[0] += fixedMul(array3[0], n);
        array[1] += fixedMul(array3[1], n);
        array[2] += fixedMul(array3[2], n);
        // Stop the ball once it starts rolling back against the launch direction
        if (holeState == 0 && flightPhase != 2 && !isCloseToTrack(ballPosition, ballVelocity) && launchAngle == 0
                && (fixedDiv(fixedMul(vectorLength(array), vectorLength(launchDirection)), dotProduct(array, launchDirection)) >> 4) < 0) {
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
            return;
        }
        // Position advances by the mean of old and new velocity, in x and y only.
        final int vectorLength = (int)((array[0] + n14) / 2L);
        final int vectorLength2 = (int)((array[1] + n15) / 2L);
        array2[0] += fixedMul(vectorLength, n);
        array2[1] += fixedMul(vectorLength2, n);
    }
    
    private static boolean isCloseToTrack(final int[] array, final int[] array2) {
        final long n = holePosition[0] - array[0] >> 8;
        final long n2 = holePosition[1] - array[1] >> 8;
        final long n3 = n * n + n2 * n2;
        if (holeState > 0) {
            return false;
        }
        // Offsets are in 8.8, so 294912 is a radius of about 543/256 ≈ 2.12 units and 36864 is
        // 0.75 units. Inside the smaller radius the velocity is turned toward the hole. Any
        // holeState above zero returns false.
        if (n3 < 294912L) {
            if (n3 < 36864L) {
                snapToTrack(array, array2);
            }
            return true;
        }
        return false;
    }
    
    // Turns the horizontal velocity towards the hole, keeping its speed
    private static void snapToTrack(final int[] array, final int[] array2) {
        final long n = holePosition[0] - array[0] >> 8;
        final long n2 = holePosition[1] - array[1] >> 8;
        final long approxSqrt = approxSqrt(n * n + n2 * n2);
        final long n3 = array2[0] >> 8;
        final long n4 = array2[1] >> 8;
        final long approxSqrt2 = approxSqrt(n3 * n3 + n4 * n4);
        // The scale is computed in 8.8 and shifted back to 16.16; the old horizontal speed is kept
        // but pointed at the hole.
        array2[0] = (int)(n * approxSqrt2 / approxSqrt) << 8;
        array2[1] = (int)(n2 * approxSqrt2 / approxSqrt) << 8;
        setVector(tempVectorA, array2[0], array2[1], 0);
        // If the redirected speed is below 1.0 it is multiplied by 3.5, since 163840 is 2.5 added
        // to the original.
        if (vectorLength(tempVectorA) < 65536) {
            array2[0] += fixedMul(array2[0], 163840);
            array2[1] += fixedMul(array2[1], 163840);
        }
    }
}
