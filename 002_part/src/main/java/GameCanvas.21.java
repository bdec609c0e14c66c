import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int COURSE_COUNT = ((GameCanvas) null).courseList.length;
    public static final int LEVEL_CAP = ((GameCanvas) null).levelBase + 1;
    public static final int LEVEL_FLOOR = ((GameCanvas) null).LEVEL_CAP - 1;
    public static final int SCALED_OFFSET = scaleValue(-27) / 3;
    public static final int COURSE_TOTAL = ((GameCanvas) null).COURSE_COUNT;
    public static final int COURSE_SPACING = 75 / (((GameCanvas) null).COURSE_COUNT + 2);
    public static int intervalMs = 1500;
    public static boolean optionFlag;
    public static int frameCounter;
    public static Sprite mainFont;
    public static Sprite smallFont;
    public static Sprite largeFont;
    public static Sprite barSprite;
    public static Sprite iconSprite;
    public static Sprite titleFont;
    public static boolean goalOverride = false;
    public static int loadStep;
    public static Sprite[] sprites;
    public static int keyState;
    public static boolean noticeEnabled;
    public static int pendingState = -2;
    public static int requestedState = -1;
    public static int stateTimer = 0;
    public static int stateStep = 0;
    public static int gameState;
    public static boolean[] softKeyFlags = new boolean[4];
    public static int pauseTimer = 0;
    public static int selectionMode;
    public static int currentCourse;
    public static int currentHole;
    public static int eventMode;
    public static int currentEvent;
    public static byte[][] holeScores = new byte[10][18];
    public static int[] totalScores = new int[10];
    public static byte[] playerStates = new byte[10];
    public static int viewX;
    public static int viewY;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int resourceIndex;
    public static byte[] resourceData = null;
    public static int resourceLength;
    public static byte[] textData;
    public static byte[] textOffsets;
    public static final int FIXED_RATIO = fixedDivide(655360, 65536);
    public static Sprite ballSprite;
    public static int ballFrame;
    public static int[] ballPosition = new int[3];
    public static byte[] ballFlags = new byte[2];
    public static byte[][] levelChunks = new byte[7][];
    public static Sprite clubSprite;
    public static Sprite playerSprite;
    public static Sprite shadowSprite;
    public static byte[] mapData;
    public static byte[] heightData;
    public static byte[] terrainData;
    public static short[] terrainHeights;
    public static byte[] objectData;
    public static Sprite objectSprite;
    public static int[] trajectoryX;
    public static int[] trajectoryY;
    public static boolean ballMoving;
    public static boolean roundActive;
    public static boolean ballInHole;
    public static boolean ballOutOfBounds;
    public static short[] windTable;
    public static int shotPower;
    public static int shotAngle;
    public static int shotSpin;
    public static int aimX;
    public static int aimY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int windSpeed;
    public static int windDirection;
    public static int lie;
    public static Sprite hudSprite;
    public static Resource mainResource;
    public static int resourceId;
    public static int resourceCount;
    public static int resourceState;
    public static Resource introResource;
    public static Resource menuResource;
    public static Resource courseResource;
    public static Resource playResource;
    public static Resource resultResource;
    public static boolean resourcesLoaded;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static Graphics screenGraphics;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static String statusText;
    public static int menuId;
    public static int redrawFlags;
    public static Sprite menuSprite;
    public static int softKeyLabel;
    public static int[] savedRound;
    public static int transitionValue;
    public static int panelWidth;
    public static int menuCenterY;
    public static int menuTop;
    public static int menuSelection;
    public static int menuItemCount;
    public static String menuTitle;
    public static int[] menuItems;
    public static int menuScroll;
    public static int lastSelection;
    public static byte[] roundHoles;
    public static int currentHoleIndex;
    public static int roundHoleCount;
    public static int resolvedHole;
    public static int resolvedCourse;
    public static int roundCondition;
    public static int[] roundHoleCourses;
    public static int courseStates;
    public static int[] holeStates;
    public static final int[][][] eventTable;
    public static int[] coursePoints;
    public static byte[][] eventBonus;
    public static byte completionState;
    public static int[] eventStates;
    public static int menuDepth;
    public static int[] selectionStack;
    public static int[] menuStack;
    public static boolean noticeShown;
    public static int menuSlideOffset;
    public static int nextMenuId;
    public static boolean transitionFlag;
    public static int transitionMenuId;
    public static int pendingSelection;
    public static boolean fullRedraw;
    public static byte preferredCondition;
    public static int credits;

    private static void pickRoundHoles(int course, int mode, int selection, int first, int last) {
        // The hole bounds arrive counted from 1 and are turned into 0-based indexes here. In mode
        // 4 a bound of 0 or below therefore falls through to the random pick.
        first--;
        last--;
        resetRoundHoles();
        switch (mode) {
            case 0:
            case 3:
                roundHoleCount = last - first + 1;
                for (int hole = first; hole <= last; hole++) {
                    setRoundHole(hole - first, hole, false);
                }
                break;
            case 1:
            case 2:
                {
                    // Mode 1 takes the hole count from column 9 of the event. Mode 2 does too when
                    // selection is 5, and plays 3 holes otherwise.
                    roundHoleCount = mode == 1 ? eventTable[course][currentEvent][9] : selection == 5 ? eventTable[course][currentEvent][9] : 3;
                    int low = first;
                    int high = last;
                    for (int slot = 0; slot < roundHoleCount; slot++) {
                        // Starting at -1 forces at least one draw, because isHoleLocked treats any
                        // negative hole as locked. The loop below only ends once some hole in
                        // low..high is unlocked and not excluded, so at least one such hole must
                        // exist.
                        int hole = -1;
                        int holeCourse;
                        // With selection 0 each slot plays its own course, slot i on course i.
                        // Slots past the last course get a random course.
                        if ((holeCourse = selection == 0 ? slot : course) >= COURSE_COUNT) {
                            holeCourse = randomInRange(0, COURSE_COUNT - 1);
                        }
                        if (selection == 0) {
                            roundHoleCourses[slot] = holeCourse;
                        }
                        // draw random holes until an unlocked, allowed one comes up
                        for (; isHoleLocked(holeCourse, hole) || isHoleExcluded(hole); hole = randomInRange(low, high)) {}
                        setRoundHole(slot, hole, false);
                    }
                    break;
                }
            case 4:
                {
                    roundHoleCount = 1;
                    int slot;
                    int hole;
                    if (first >= 0 && last >= 0) {
                        slot = 0;
                        hole = first;
                    } else {
                        int[] candidates = new int[18];
                        int candidateCount = 0;
                        // Candidates are the holes whose rating equals 3 minus the event's goal
                        // value. At least one must match, or the random range below runs from 0 to
                        // -1.
                        int rating = 3 - getGoalValue(currentCourse, currentEvent);
                        for (int index = 0; index < 18; index++) {
                            if (holeRating(index) == rating) {
                                candidates[candidateCount] = index;
                                candidateCount++;
                            }
                        }
                        slot = 0;
                        hole = candidates[randomInRange(0, candidateCount - 1)];
                    }
                    setRoundHole(slot, hole, false);
                    break;
                }
            default:
                break;
        }
    }

    private static boolean resolveCurrentHole() {
        if (currentRoundIndex() >= 0) {
            // The top bit of each entry is not part of the hole number and is masked off.
            resolvedHole = roundHoles[currentRoundIndex()] & 0x7f;
            // Selection 0 keeps a course per slot, as filled in by pickRoundHoles.
            resolvedCourse = selectionMode == 0 ? roundHoleCourses[currentRoundIndex()] : currentCourse;
            return true;
        }
        resolvedHole = -1;
        resolvedCourse = -1;
        return false;
    }

    /**
     * Resume layout of savedRound: [0] event, [1] course, [2] hole count, [3..20] round holes,
     * [21..200] hole scores at 21 + player*18 + hole, [201..210] totals, [211..220] player states,
     * [232..240] opponents for slots 1 to 9.
     */
    private static void startEvent(int course, int event, boolean resume) {
        roundActive = true;
        initPlayers(5);
        currentHole = -1;
        if (resume) {
            currentCourse = savedRound[1];
            currentEvent = savedRound[0];
            roundHoleCount = savedRound[2];
            for (int index = 0; index < 18; index++) {
                roundHoles[index] = (byte) savedRound[3 + index];
            }
            eventMode = eventTable[currentCourse][currentEvent][5];
        } else {
            currentEvent = event;
            eventMode = eventTable[course][currentEvent][5];
            pickRoundHoles(course, eventMode, selectionMode, eventTable[course][currentEvent][6], eventTable[course][currentEvent][7]);
        }
        resolveCurrentHole();
        currentHole = resolvedHole;
        currentCourse = resolvedCourse;
        roundCondition = preferredCondition;
        setOpponent(0, 0);
        if (resume) {
            for (int index = 1; index < 10; index++) {
                // Only the low 28 bits of each saved opponent word are used.
                setOpponent(index, savedRound[231 + index] & 0xfffffff);
            }
            for (int player = 0; player < 10; player++) {
                for (int hole = 0; hole < 18; hole++) {
                    holeScores[player][hole] = (byte) savedRound[21 + player * 18 + hole];
                }
            }
            for (int player = 0; player < 10; player++) {
                totalScores[player] = savedRound[201 + player];
            }
            for (int player = 0; player < 10; player++) {
                playerStates[player] = (byte) savedRound[211 + player];
            }
        } else {
            for (int index = 1; index < 10; index++) {
                setOpponent(index, 10);
            }
            int count;
            // With two players only slot 1 gets the event's opponent, and the rest keep 10. With
            // ten players slot i takes opponent i.
            if ((count = opponentCount(eventMode)) == 2) {
                for (int index = 1; index < 2; index++) {
                    setOpponent(1, eventOpponent(currentCourse, currentEvent));
                }
            } else if (count == 10) {
                for (int index = 1; index < 10; index++) {
                    setOpponent(index, index);
                }
            }
            resetScores();
        }
        setGameState(3);
    }

    private static void startCustomRound(int course, int hole, int selection, int mode) {
        roundActive = true;
        initPlayers(selection);
        eventMode = mode;
        int first = hole;
        int last = hole;
        // Mode 2 always draws from the whole course, holes 1 to 18, whatever hole was passed.
        if (2 == eventMode) {
            first = 1;
            last = 18;
        }
        pickRoundHoles(course, eventMode, selection, first, last);
        resolveCurrentHole();
        currentHole = resolvedHole;
        currentCourse = resolvedCourse;
        setOpponent(0, 0);
        for (int index = 1; index < 10; index++) {
            setOpponent(index, index);
        }
        setGameState(3);
    }

    private static void startQuickRound() {
        // startCustomRound leaves roundCondition alone, so this random value from 1 to 5 stays in
        // force for the round.
        roundCondition = randomInRange(1, 5);
        // Course -1 with selection 0 gives each slot its own course, and mode 2 with selection 0
        // picks 3 holes out of all 18.
        startCustomRound(-1, -1, 0, 2);
    }

    // states are packed as 3-bit fields, one per index
    private static int getPacked(int packed, int index) {
        // Multiplication binds tighter than the shift, and the shift binds tighter than the mask,
        // so this is (packed >> 3*index) & 7. For packed 0b101000000 and index 2 it gives 5, and
        // one int holds ten fields.
        return packed >> index * 3 & 7;
    }

    private static int setPacked(int packed, int index, int value) {
        // Clears the three bits of the field, then ORs in the new value. The value must be 0 to 7,
        // since higher bits would land in the next field.
        return packed & ~(7 << index * 3) | value << index * 3;
    }

    private static boolean isCourseLocked(int course) {
        // A course index outside 0..COURSE_COUNT-1 counts as locked but never as new.
        if (course >= 0 && course < COURSE_COUNT) {
            if (getPacked(courseStates, course) == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static boolean isCourseNew(int course) {
        if (course >= 0 && course < COURSE_COUNT) {
            if (getPacked(courseStates, course) == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void setCourseState(int course, int state) {
        courseStates = setPacked(courseStates, course, state);
    }

    // each course keeps its hole states in two ints of nine holes each
    private static boolean isHoleLocked(int course, int hole) {
        // Negative indexes, and any hole that holeId maps to 36 or above, count as locked. Course
        // 1, hole 12 reads field 3 of holeStates[3].
        if (hole >= 0 && course >= 0 && holeId(course, hole) < 36) {
            if (getPacked(holeStates[course * 2 + hole / 9], hole % 9) == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static void setHoleState(int course, int hole, int state) {
        int index = course * 2 + hole / 9;
        holeStates[index] = setPacked(holeStates[index], hole % 9, state);
    }

    // the goal type sits in the high half of the event's goal word
    private static int getGoalType(int course, int event) {
        // The type is not shifted down, so it compares against multiples of 65536: 0, 65536,
        // 131072 and 196608.
        return eventTable[course][event][8] & ~0xffff;
    }

    private static short getGoalValue(int course, int event) {
        // The low half is read as a signed short, so 0xfffe gives -2.
        return (short) (eventTable[course][event][8] & 0xffff);
    }

    private static boolean isGoalMet() {
        if (goalOverride) {
            return true;
        }
        int goalType;
        switch (goalType = getGoalType(currentCourse, currentEvent)) {
            case 0:
            case 65536:
                if (goalType == 0) {
                    if (totalScores[0] <= getGoalValue(currentCourse, currentEvent)) {
                        return true;
                    }
                    return false;
                }
                if (totalScores[0] == getGoalValue(currentCourse, currentEvent)) {
                    return true;
                }
                return false;
            case 131072:
                if (scoreToPar(0) <= getGoalValue(currentCourse, currentEvent) - 1) {
                    return true;
                }
                return false;
            case 196608:
                {
                    // match play against the opponent in slot 1
                    int decidedHoles = roundLength();
                    int won = 0;
                    int lost = 0;
                    for (int hole = 0; hole <= currentHoleIndex; hole++) {
                        if (holeScores[0][hole] < holeScores[1][hole]) {
                            won++;
                        } else if (holeScores[0][hole] == holeScores[1][hole]) {
                            decidedHoles--;
                        } else {
                            lost++;
                        }
                    }
                    if (won >= decidedHoles / 2 + 1) {
                        return true;
                    }
                    if (currentHoleIndex == roundLength() - 1) {
                        if (won >= lost) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
            default:
                return true;
        }
    }

    /**
     * Losing a majority of the decided holes ends the match, with no final-hole tie rule here.
     */
    private static boolean isMatchLost() {
        int decidedHoles = roundLength();
        int lost = 0;
        for (int hole = 0; hole <= currentHoleIndex; hole++) {
            if (holeScores[0][hole] > holeScores[1][hole]) {
                lost++;
            } else if (holeScores[0][hole] == holeScores[1][hole]) {
                decidedHoles--;
            }
        }
        if (lost >= decidedHoles / 2 + 1) {
            return true;
        }
        return false;
    }

    /**
     * Points are paid only when the goal is met on a new or open event, so a replay of a cleared
     * event gives none. The bonus is the event's target plus 3, less the score to par, kept within
     * 0 to 127. For example, target 0 and 2 under par gives 5.
     */
    private static void awardEventResult(int course, int event) {
        int points = 0;
        int reward = 0;
        int bonus = 0;
        boolean goalMet = isGoalMet();
        int value;
        if (isEventAvailable(course, event) && goalMet) {
            value = eventTable[course][event][2];
            points = value;
        } else if (isEventCleared(course, event)) {
            value = 0;
            points = value;
        }
        if (goalMet) {
            reward = eventTable[course][event][3];
            int target = eventTable[course][event][4];
            target += 3;
            if ((bonus = target - scoreToPar(0)) < 0) {
                bonus = 0;
            }
            if (bonus > 127) {
                bonus = 127;
            }
        }
        // Points are added before advanceEvent, so the unlock checks there already see this
        // result.
        coursePoints[course] += points;
        addCredits(reward);
        eventBonus[course][event] += bonus;
        if (goalMet) {
            advanceEvent(course, event);
        }
    }

    /**
     * Starts at 127 and takes off every bonus earned. Once that leaves 1 or less, it reports 2
     * while the last event of the last course is neither cleared nor perfect, and 1 otherwise.
     */
    private static int remainingBonus() {
        int remaining = 127;
        for (int course = 0; course < eventBonus.length; course++) {
            for (int event = 0; event < eventBonus[course].length; event++) {
                remaining -= eventBonus[course][event];
            }
        }
        if (remaining <= 1) {
            remaining = !isEventCleared(COURSE_COUNT - 1, eventTable[COURSE_COUNT - 1].length - 1) && !isEventPerfect(COURSE_COUNT - 1, eventTable[COURSE_COUNT - 1].length - 1) ? 2 : 1;
        }
        return remaining;
    }

    /**
     * A state above 2 is final. Otherwise it becomes 3 only when every course is complete, and 2
     * in any other case, so a call also lifts 0 or 1 to 2.
     */
    private static void updateCompletionState() {
        if (completionState > 2) {
            return;
        }
        completionState = 3;
        for (int course = 0; course < COURSE_COUNT; course++) {
            if (!isCourseComplete(course)) {
                completionState = 2;
                return;
            }
        }
    }

    /**
     * The played event moves up one state and stops at 4. Every other event of the course that is
     * still locked opens as new once the course points reach its threshold in column 1, and a
     * locked course becomes new along with it.
     */
    private static void advanceEvent(int course, int event) {
        for (int index = 0; index < eventTable[course].length; index++) {
            if (index == event) {
                int state;
                if ((state = getPacked(eventStates[course], index) + 1) > 4) {
                    state = 4;
                }
                setEventState(course, index, state);
                // Only the step that first clears the event, with every event of the course done,
                // opens the next course. Its points restart at 0 and its event 0 goes up one
                // state. The recursion stops at the last course.
                if (isCourseComplete(course) && state == 3 && course < COURSE_COUNT - 1) {
                    coursePoints[course + 1] = 0;
                    advanceEvent(course + 1, 0);
                }
            } else if (coursePoints[course] >= eventTable[course][index][1] && isEventLocked(course, index)) {
                setEventState(course, index, 1);
                if (isCourseLocked(course)) {
                    setCourseState(course, 1);
                }
            }
        }
        updateCompletionState();
    }

    // event states: 0 locked, 1 new, 2 open, 3 cleared, 4 perfect
    private static boolean isEventLocked(int course, int event) {
        if (getPacked(eventStates[course], event) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isEventNew(int course, int event) {
        if (getPacked(eventStates[course], event) == 1) {
            return true;
        }
        return false;
    }

    private static boolean isEventAvailable(int course, int event) {
        if (getPacked(eventStates[course], event) != 2 && getPacked(eventStates[course], event) != 1) {
            return false;
        }
        return true;
    }

    private static boolean isEventCleared(int course, int event) {
        if (getPacked(eventStates[course], event) == 3) {
            return true;
        }
        return false;
    }

    private static boolean isEventPerfect(int course, int event) {
        if (getPacked(eventStates[course], event) == 4) {
            return true;
        }
        return false;
    }

    private static boolean areAllEventsLocked(int course) {
        for (int event = 0; event < eventTable[course].length; event++) {
            if (!isEventLocked(course, event)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCourseComplete(int course) {
        for (int event = 0; event < eventTable[course].length; event++) {
            if (!isEventCleared(course, event) && !isEventPerfect(course, event)) {
                return false;
            }
        }
        return true;
    }

    private static void setEventState(int course, int event, int state) {
        eventStates[course] = setPacked(eventStates[course], event, state);
    }

    /**
     * Slots 0 to 7 are used and depth starts at -1, so a ninth push is dropped.
     */
    private static void pushMenu() {
        if (menuDepth == 7) {
            return;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selectionStack[menuDepth] = hasSelectionMap() ? toStoredSelection(menuSelection) : menuSelection;
    }

    private static void popMenu() {
        // Needs a matching push, since it reads the slot at menuDepth before lowering it. The
        // stored selection is set after openMenu so that it applies to the reopened menu.
        openMenu(menuStack[menuDepth], true);
        if (menuStack[menuDepth] == 16 && !noticeShown && noticeEnabled && !isNoticeDismissed()) {
            showMessage(22);
        }
        int selection;
        setSelection(selection = hasSelectionMap() ? fromStoredSelection(selectionStack[menuDepth]) : selectionStack[menuDepth]);
        pendingSelection = selection;
        lastSelection = menuSelection;
        menuDepth--;
    }

    private static void clearMenuStack() {
        menuDepth = -1;
    }

    private static void updateMenu() {
        if (menuId == 16 || menuId == 6) {
            updateBackground();
        }
        switch (menuId) {
            case -1:
                // Target 9999 leaves the menus for game state 12 instead of opening a menu, and
                // waits until transitionValue goes below 0. An ordinary transition finishes at 0.
                if (nextMenuId == 9999) {
                    if (transitionValue < 0) {
                        finishTransition();
                        setGameState(12);
                    }
                    break;
                }
                if (transitionValue <= 0) {
                    finishTransition();
                    menuId = transitionMenuId;
                    openMenu(nextMenuId, transitionFlag);
                    if (pendingSelection != -1) {
                        setSelection(pendingSelection);
                    }
                }
                break;
            case 13:
                updateMenu13();
                break;
            case 16:
                // Any key in mask 0xd04 forces a full redraw before the shared input handling
                // below.
                if ((keyState & 0xd04) != 0) {
                    redrawFlags = -1;
                }
                // falls through
            default:
                if (fullRedraw) {
                    redrawFlags = -1;
                }
                updateMenuInput();
                break;
            // Cases written after default are still matched by value; default only takes the menus
            // not listed.
            case 52:
            case 53:
                {
                    int leftKey = -1;
                    if (!isItemAvailable(menuSelection)) {
                        leftKey = 184;
                    }
                    // The soft keys are reset, and the screen redrawn, only when the left label
                    // changes, not on every frame.
                    if (softKeyLabel != leftKey) {
                        setSoftKeys(leftKey, 183);
                        redrawFlags = -1;
                    }
                    updateMenuInput();
                    break;
                }
            case 55:
                updateMenu55();
                break;
            case 56:
                {
                    int leftKey = -1;
                    if (itemPrice(menuSelection) <= credits && itemLevel(menuSelection) < 5) {
                        leftKey = 184;
                    }
                    if (softKeyLabel != leftKey) {
                        setSoftKeys(leftKey, 183);
                        redrawFlags = -1;
                    }
                    updateMenuInput();
                    break;
                }
            case 60:
                updateMenu60();
                break;
            case 61:
                updateMenu61();
                break;
            case 62:
                updateMenu62();
                break;
        }
        updateSoftKeys();
        updateScrolling();
        updateMenuAnimation();
    }

    private static void paintMenu(Graphics graphics) {
        setClipRect(graphics, 0, 0, 240, 320);
        if ((redrawFlags & 1) != 0) {
            switch (menuId) {
                case -1:
                    if (nextMenuId == 9999) {
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        redrawFlags = -1;
                        break;
                    }
                    if (fullRedraw) {
                        drawTransition(graphics);
                        break;
                    }
                    graphics.drawImage(backBuffer, 0, 0, 0);
                    break;
                case 6:
                case 7:
                case 57:
                    setClipRect(backGraphics, 0, 0, 240, 320);
                    menuSprite.drawFrame(backGraphics, 3, 120, 160, 0, 0, 0);
                    graphics.drawImage(backBuffer, 0, 0, 0);
                    break;
                case 8:
                case 9:
                    graphics.drawImage(backBuffer, 0, 0, 0);
                    redrawFlags = -1;
                    break;
                case 13:
                case 18:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 60:
                case 61:
                case 62:
                    setClipRect(backGraphics, 0, 0, 240, 320);
                    menuSprite.drawFrame(backGraphics, 3, 120, 160, 0, 0, 0);
                    graphics.drawImage(backBuffer, 0, 0, 0);
                    if (menuId == 13 && hasTextOverlay()) {
                        redrawFlags = -1;
                        break;
                    }
                    menuSprite.beginOverlay();
                    menuSprite.setOverlayText(179);
                    menuSprite.drawFrame(graphics, 4, 120, 18, 0, 0, 0);
                    menuSprite.endOverlay();
                    redrawFlags = -1;
                    break;
                case 16:
                    drawMenu16Background(graphics);
                    break;
                default:
                    break;
            }
            // Bit 1 marks the background. Once it is drawn, that bit is cleared and bits 2 and 4
            // are set so the rest of the screen follows. A -1 set in the cases above loses bit 1
            // here too.
            redrawFlags &= ~1;
            redrawFlags |= 6;
        }
        // Soft keys are skipped during the exit transition to game state 12.
        if (((redrawFlags & 4) != 0 || fullRedraw) && (menuId != -1 || nextMenuId != 9999)) {
            drawSoftKeys(graphics);
        }
        switch (menuId) {
            case 6:
                drawMenuFrame(graphics);
                drawMenu6Overlay(graphics);
                break;
            case 13:
            case 16:
            case 51:
            case 52:
            case 54:
            case 60:
            case 61:
            case 62:
                break;
            case 55:
                // While transitionValue is -1, nothing beyond the background and soft keys is
                // drawn.
                if (transitionValue == -1) {
                    return;
                }
                // Centered on the 240-pixel screen, so a panel 200 wide starts at x 20.
                drawPanel(graphics, (240 - panelWidth) / 2, 65, panelWidth, 180);
                break;
            default:
                drawMenuFrame(graphics);
                break;
        }
        switch (menuId) {
            case 6:
                drawMenu6(graphics);
                return;
            case 7:
            case 8:
            case 9:
                drawItemGrid(graphics, 0, null);
                return;
            case 13:
                drawMenu13(graphics);
                return;
            case 16:
                drawMenu16(graphics);
                return;
            case 18:
                titleFont.setPalette(0);
                titleFont.drawString(graphics, menuTitle, 120, 18, 3);
                drawItemGrid(graphics, 0, menuItems);
                drawFooter(graphics, 265);
                return;
            case 51:
                drawChoiceScreen(graphics, false);
                redrawFlags = -1;
                return;
            case 52:
                drawMenu52(graphics);
                redrawFlags = -1;
                return;
            case 53:
                drawMenu53(graphics);
                return;
            case 54:
                drawChoiceScreen(graphics, true);
                redrawFlags = -1;
                return;
            case 55:
                drawMenu55(graphics);
                return;
            case 56:
                drawMenu56(graphics);
                return;
            case 57:
                drawMenu57(graphics);
                return;
            case 60:
                drawMenu60(graphics);
                return;
            case 61:
                drawMenu61(graphics);
                return;
            case 62:
                drawMenu62(graphics);
                break;
            default:
                break;
        }
    }

    private static boolean isRestricted() {
        return false;
    }

    private static void drawMenu16(Graphics graphics) {
        int y = 215;
        redrawFlags = -1;
        int visible = menuItemCount > 4 ? 4 : menuItemCount;
        int scroll = menuScroll;
        int drawnCount = 0;
        // Rows wrap around the list with a modulo, so menuItemCount must not be 0. Hidden items do
        // not move y, so fewer than four rows may show.
        for (int row = scroll; row < scroll + visible; row++) {
            int item;
            if (!isItemHidden(item = row % menuItemCount)) {
                int offset;
                // Each row starts 80 pixels further left and is clamped at 0, so the rows slide in
                // one after another. With menuSlideOffset 40, row 0 sits at 0, row 1 at -40 and
                // row 2 at -120.
                if ((offset = menuSlideOffset - (row - scroll) * 80) > 0) {
                    offset = 0;
                }
                drawListItem(graphics, 15 + offset, y, item, item == menuSelection);
                y += 21;
            }
        }
        Sprite arrows = sprites[19];
        int upY = 203;
        int downY = 290;
        // make the scroll arrows bob
        if (tickCount() % 16 < 8) {
            upY--;
            downY++;
        }
        arrows.drawFrame(graphics, 66, 75, upY, 0, 0, 0);
        arrows.drawFrame(graphics, 67, 75, downY, 0, 0, 0);
    }

    private static void drawMenu6(Graphics graphics) {
        // The visible band is transitionValue high and centered on menuCenterY, so it opens from
        // the middle as the value grows.
        setClipRect(graphics, 0, menuCenterY - transitionValue / 2 + 0, 240, transitionValue);
        int y = menuTop + 6 + 1 + 0;
        int scroll;
        // Five rows wrap through the list with a modulo, so menuItemCount must not be 0.
        for (int row = scroll = menuScroll; row < scroll + 5 + 0; row++) {
            int item = row % menuItemCount;
            drawMenuEntry(graphics, y, item, item == menuSelection, -1, true, false);
            y += 20;
        }
        // Restores the full-screen clip so later drawing is not cut to the band.
        setClipRect(graphics, 0, 0, 240, 320);
    }

    private static void drawCenteredFrame(Graphics graphics, Sprite sprite, int frame, int x, int y) {
        // frames 5 and 7 blink to their pressed variant
        if ((frame == 7 || frame == 5) && tickCount() % 12 < 6) {
            // For 6 ticks of every 12, the next frame is drawn one pixel down and right. Centering
            // uses the size of the frame actually drawn.
            frame++;
            x++;
            y++;
        }
        sprite.drawFrame(graphics, frame, x - (sprite.frameWidth(frame) >> 1), y - (sprite.frameHeight(frame) >> 1), 0, 0, 0);
    }

    private static void drawProgressBar(Graphics graphics, int style, int percent, int x, int y) {
        // The fill area is the frame less a 1-pixel border on each side. A frame 102 wide gives
        // 100 pixels, and 37 percent fills 37 of them.
        int barWidth = barSprite.frameWidth(0) - 2;
        int barHeight = barSprite.frameHeight(0) - 2;
        graphics.setClip(0, 0, 240, 320);
        barSprite.drawFrame(graphics, 0, x + 0, y, 0, 0, 0);
        // Only the filled share of the bar shows through this clip. A percent above 100 reaches
        // past the inner width.
        graphics.setClip(x + 0, y + 0, percent * barWidth / 100, barHeight);
        barSprite.drawFrame(graphics, 11 + style, x + 0, y, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
    }
}
