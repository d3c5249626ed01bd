package unnamed;

import com.torretia.framework.GameFrameworkMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameEngine {
    private static final byte GROUP_BG = 0;
    private static final byte GROUP_BTN = 1;
    private static final byte GROUP_STRIP = 2;
    private static final byte PHASE_CUP1 = 1;
    private static final byte PHASE_CUP2 = 2;
    private static final byte DEFEAT = 17;
    public int stateChangeCountdown = 0;
    public boolean langLoaded = false;
    public boolean gameOverSuppressed = false;
    public boolean exitPromptSuppressed = false;
    public long transitionTimestamp = 0L;
    public long pauseElapsedMs = 0L;
    public GameScreen2 view;
    public static Image[] images2 = new Image[3];
    public static int frameCounter = 0;
    public byte difficulty2 = 0;
    public byte cupCount;
    public byte phase;
    public byte cursorDir;
    public byte period;
    public boolean confirmPending;
    public int cupScore;
    public short pendingCount;
    public boolean splashLocked;
    public String statusText;
    public Random random;
    public boolean finished;
    public short timer;
    public byte direction;
    public boolean flipped2;
    public boolean dirty2;
    public boolean flagged;
    public byte languageIndex;
    public static int bonusLevel = 0;
    public static int frameCount = 0;
    public static int extraTime = 0;
    public static boolean demoMode = false;
    public static boolean cheatEnabled = false;
    public static boolean gameOver = false;
    public static int currentIndex;
    public String[] labels;
    public int[] positions;
    public String[] cupNames;
    public boolean cup1Unlocked;
    public boolean cup2Unlocked;
    public boolean cup3Unlocked;
    public boolean cup4Unlocked;
    public boolean hasTrophy;
    public boolean advance;
    public static int[] scoreTable;
    public int lastSelection;
    public byte stageType;
    public int lineHeight;
    public int pageWidth;
    public int cameraX;
    public int cameraY;
    public static long gameStartTime = 0L;
    public static long hintDelay = 3000L;
    public static long damageBurstStartTime = 0L;
    public static boolean lowHealthBlinkPhase = false;
    public byte currentStage;
    public static int comboCount;
    public static int focusIndex;
    public int[] velocity;
    public static int[] columnWidths;
    public static int[] playerData;
    public static int[] playerState;
    public static int[][] carRows;
    public static int[][] aiRows;
    public static int[] enemyX;
    public static int[] enemyY;
    public static byte activeSide;
    public static byte activePlayer;
    public static byte activeCar;
    public static boolean frozen;
    public static boolean actionPending;
    public static long elapsedSegment;
    public static boolean isDead;
    public static int matchCount;
    public static int matchesPlayed;
    public static byte bonus;
    public static int idleTicks;
    public static boolean flipped;
    public static boolean dirty = false;
    public static long goalTime;
    public static long kickTime;
    public static int aiLevel;
    public static int aiDelay;
    public static byte aggression;
    public static boolean introShown;
    public static boolean midShown;
    public static boolean endShown;
    public static boolean isTackling;
    public static boolean bannerShown;
    public int stepCounter;
    public Image[] spriteImages;
    public byte[] pieceTypes;
    public int[] pieceCounts;
    public boolean hasSaved;
    public boolean confirmShown;
    public long kickStamp;
    public int hintTimer;
    public static int boardWidth;
    public static int awayCooldown;
    public static int boardDepth;
    public static int[] boardCells;
    public static long roundDuration = 90000L;
    public int cursorX;
    public int cursorY;
    public boolean lostFocus;
    public int hitCount;
    public int missCount;
    public boolean hasSaveGame;
    public byte delayCounter;
    public byte maxEnergy;
    public static byte facing;
    public static boolean skipAnim;
    public boolean keyLeftHeld;
    public boolean keyRightHeld;
    public boolean keyUpHeld;
    public boolean keyDownHeld;
    public long lastInputTime;
    public int displayScore;
    public boolean collectingDigits;
    public int combo;
    public byte multiplier;
    public int[] boxCoords;
    public int[][] gridCells;
    public int[] buffer;
    public int[] rowCounts;
    public byte sortCount;
    public int lastKeyX;
    public int ballState;
    public byte attackerSide;
    public int[] homeSpot;
    public byte awayPassTarget;
    public int[] awaySpot;
    /**
     * 20.0 in 8-bit fixed point, raw value 5120.
     */
    public static final int fixedGravity = intToFixed(20);
    public int columnCount;
    public String dataFile;
    public int homeBase;
    public int awayBase;
    public int homeLeftX;
    public int homeRightX;
    public boolean isBoosted;
    public boolean isShielded;
    public int centerX;
    public int buttonSpacing;
    public int[] flags;
    public int[] awayHistory;
    public int lives;
    public int kitId;
    public boolean blocked;
    public byte controllingSide;
    public int[] passCandidates;
    public int[] enemyTarget;
    public int bonusScore;
    public byte available;
    public boolean enemyPending;
    public boolean isThrowIn;
    public int coinCount;
    public boolean initialized;
    public int[] itemIds;
    public int seed;
    public String playerName;
    public int lastKey;
    public int charIndex;
    public String messageText;
    public int loadStep;
    public int loadTotal;

    // Solves the line through (x1, y1) and (x2, y2) for the x at the given y.
    public static final int interpolate(int x1, int y1, int x2, int y2, int y) {
        // The divisor is y1 - y2, so the two points must have different y values or the integer
        // division throws ArithmeticException. The result truncates toward zero: for (0,0),
        // (10,10) and y = 5 it is (0 - 10) * 5 / (0 - 10) + 0 = 5.
        return (x1 - x2) * (y - y1) / (y1 - y2) + x1;
    }

    public static final boolean isBetween(int value, int bound1, int bound2) {
        if (value != bound1 && value != bound2) {
            if (value - bound1 > 0 && value - bound2 < 0 || value - bound1 < 0 && value - bound2 > 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Fixed-point helpers use 8 fractional bits.
    public static final int fixedToInt(int value) {
        // The arithmetic shift floors, so negative fractions round toward negative infinity: 640
        // (2.5) gives 2, and -128 (-0.5) gives -1.
        return value >> 8;
    }

    public static final int intToFixed(int value) {
        // 3 becomes 768. Only 23 integer bits remain, so inputs outside -8388608 to 8388607
        // overflow.
        return value << 8;
    }

    public static final int fixedMul(int x, int y) {
        // The product is widened to long so that it cannot overflow before the shift. 512 (2.0)
        // times 384 (1.5) gives 768 (3.0). The final cast to int wraps if the result exceeds the
        // int range.
        return (int) ((long) x * y >> 8);
    }

    public static final int fixedDiv(int x, int y) {
        // Division by zero yields 0 instead of throwing, so normalize turns a zero-length vector
        // into a zero vector.
        if (y == 0) {
            return 0;
        }
        // Shifting left by 16 and back by 8 keeps 8 extra bits through the integer division.
        // fixedDiv(768, 512) is 98304 >> 8 = 384, i.e. 3.0 / 2.0 = 1.5.
        return (int) (((long) x << 16) / y >> 8);
    }

    // Newton iteration, at most 12 steps.
    public static final int fixedSqrt(int value) {
        // The first guess is (value + 1.0) / 2. For 1024 (4.0) the estimates run 640, 524, 512,
        // which is 2.0.
        int estimate = value + 256 >> 1;
        // Stops early once the estimate reaches 0. An input of 0 halves the first guess of 128
        // down to 0 within 8 steps and returns 0.
        for (int step = 0; step < 12 && estimate != 0; step++) {
            estimate = estimate + fixedDiv(value, estimate) >> 1;
        }
        return estimate;
    }

    public final int length(int[] v) {
        // The sum of squares is a single int, so the length must stay under about 2896.0 (2^23
        // squared units) or the sum overflows.
        return fixedSqrt(fixedMul(v[0], v[0]) + fixedMul(v[1], v[1]) + fixedMul(v[2], v[2]));
    }

    public final int[] normalize(int[] v) {
        int len = length(v);
        return new int[]{fixedDiv(v[0], len), fixedDiv(v[1], len), fixedDiv(v[2], len)};
    }

    public final int dot(int[] v, int[] w) {
        return fixedMul(v[0], w[0]) + fixedMul(v[1], w[1]) + fixedMul(v[2], w[2]);
    }

    public final int[] subtract(int[] v, int[] w) {
        return new int[]{v[0] - w[0], v[1] - w[1], v[2] - w[2]};
    }

    public final int[] add(int[] v, int[] w) {
        return new int[]{v[0] + w[0], v[1] + w[1], v[2] + w[2]};
    }

    public final int[] scale(int[] v, int factor) {
        return new int[]{fixedMul(v[0], factor), fixedMul(v[1], factor), fixedMul(v[2], factor)};
    }

    public final int[] project(int[] v, int[] axis) {
        // dot(v, axis) is the length of v along axis only when axis has unit length. Otherwise the
        // result is also scaled by the squared length of axis.
        return scale(axis, dot(v, axis));
    }

    public final int[] reject(int[] v, int[] axis) {
        return subtract(v, project(v, axis));
    }

    public final int[] clampLength(int[] v, int max) {
        int len;
        // Returns the same array, not a copy, when v is already within max. Only a longer vector
        // gets a new array, scaled by max / len.
        if ((len = length(v)) <= max) {
            return v;
        }
        return scale(v, fixedDiv(max, len));
    }

    public final int[] cross(int[] v, int[] w) {
        // Right-handed, with 256 as 1.0: (256,0,0) cross (0,256,0) gives (0,0,256).
        return new int[]{fixedMul(v[1], w[2]) - fixedMul(v[2], w[1]), fixedMul(v[2], w[0]) - fixedMul(v[0], w[2]),
                fixedMul(v[0], w[1]) - fixedMul(v[1], w[0])};
    }

    public final int[] normalizedCopy(int[] v) {
        // Returns a new array built by normalize; the input is left unchanged.
        return normalize(v);
    }

    public final void clampCamera() {
        if (getBallX() < -cameraX - 10 + (comboCount >> 1)) {
            cameraX = -Math.max(0, getBallX() - (comboCount >> 1));
        } else if (getBallX() > -cameraX + 10 + (comboCount >> 1)) {
            cameraX = -(Math.min(515, getBallX() + (comboCount >> 1)) - comboCount);
        }
        if (getBallY() < -cameraY - 10 + (focusIndex >> 1)) {
            cameraY = -Math.max(0, getBallY() - (focusIndex >> 1));
            return;
        }
        if (getBallY() > -cameraY + 10 + (focusIndex >> 1)) {
            cameraY = -(Math.min(320, getBallY() + (focusIndex >> 1)) - focusIndex);
        }
    }

    public final void followTarget() {
        // The camera holds still while gameState is -2.
        if (gameState == -2) {
            return;
        }

        // cameraX and cameraY hold a negated offset, so the view centre is -cameraX plus half of
        // comboCount, and likewise for y with focusIndex.
        int viewX = -cameraX + (comboCount >> 1);
        int viewY = -cameraY + (focusIndex >> 1);
        int ballX = getBallX();
        int ballY = getBallY();
        int offsetX = 0;
        int offsetY = 0;
        // the further the view is from the ball, the bigger the step
        int stepX;
        // A distant ball is caught up quickly and a near one without jumping. With the view at 100
        // and the ball at 120, the view moves to 109 this frame.
        if (Math.abs(viewX - ballX) > 18) {
            stepX = 9;
        } else if (Math.abs(viewX - ballX) > 12) {
            stepX = 6;
        } else if (Math.abs(viewX - ballX) > 6) {
            stepX = 3;
        } else {
            stepX = 1;
        }

        int stepY;
        if (Math.abs(viewY - ballY) > 18) {
            stepY = 9;
        } else if (Math.abs(viewY - ballY) > 12) {
            stepY = 6;
        } else if (Math.abs(viewY - ballY) > 6) {
            stepY = 3;
        } else {
            stepY = 1;
        }

        int nextX;
        if (viewX > ballX) {
            nextX = viewX - stepX;  //move camera X to left
            // Snapping to the ball keeps a large step from overshooting it.
            if (nextX < ballX) {
                nextX = ballX;
            }
        } else {
            nextX = viewX + stepX;  //move camera X to right
            if (nextX > ballX) {
                nextX = ballX;
            }
        }
        int nextY;
        if (viewY > ballY) {
            nextY = viewY - stepY;
            if (nextY < ballY) {
                nextY = ballY;
            }
        } else {
            nextY = viewY + stepY;
            if (nextY > ballY) {
                nextY = ballY;
            }
        }

        cameraX = -nextX + (comboCount >> 1);
        cameraY = -nextY + (focusIndex >> 1);
        if (cameraX > GameScreen2.leftMargin) {
            cameraX = GameScreen2.leftMargin;
        }
        if (cameraY > GameScreen2.topY) {
            cameraY = GameScreen2.topY;
        }
        // The lower limits are applied after the upper ones, so when the view is larger than 515
        // by 320 these limits win and the upper limits are not kept.
        if (cameraX < -515 + view.getWidth()) {
            cameraX = -515 + view.getWidth();
        }
        if (cameraY < -320 + view.getHeight()) {
            cameraY = -320 + view.getHeight();
        }
    }

    public GameScreen(GameFrameworkMIDlet midlet) {
        super(midlet);
        byte[] offsets = new byte[4];
        offsets[1] = 7;
        offsets[2] = 12;
        offsets[3] = 19;
        cupCount = 1;
        phase = 1;
        cursorDir = 0;
        period = 0;
        confirmPending = false;
        cupScore = 0;
        pendingCount = 0;
        splashLocked = true;
        statusText = "\ufffd";
        finished = true;
        timer = -180;
        direction = 0;
        flipped2 = true;
        dirty2 = false;
        flagged = false;
        languageIndex = 0;
        labels = new String[10];
        positions = new int[10];
        cupNames = new String[]{"0", "1", "2", "3", "4", "5", "6", "7"};
        cup1Unlocked = false;
        cup2Unlocked = false;
        cup3Unlocked = false;
        cup4Unlocked = false;
        hasTrophy = false;
        advance = false;
        cameraX = 0;
        cameraY = 0;
        currentStage = 0;
        pieceTypes = new byte[11];
        pieceCounts = new int[11];
        hasSaved = false;
        confirmShown = false;
        hintTimer = 0;
        lostFocus = false;
        delayCounter = 0;
        maxEnergy = 20;
        collectingDigits = false;
        combo = 0;
        multiplier = 1;
        gridCells = new int[4][25];
        buffer = new int[4];
        rowCounts = new int[20];
        sortCount = 0;
        lastKeyX = -1;
        ballState = -1;
        columnCount = 2;
        homeLeftX = GameScreen2.leftBoxBackTopX;
        homeRightX = GameScreen2.rightBoxBackTopX;
        isBoosted = false;
        isShielded = false;
        centerX = GameScreen2.outerTopY + (GameScreen2.outerBottomY - GameScreen2.outerTopY >> 1) - 20 + 8;
        buttonSpacing = 20;
        lives = 3;
        available = 2;
        playerName = "";
        lastKey = -1;
        messageText = "";
        canvas = view = new GameScreen2(this);
        System.gc();
        System.getProperty("microedition.encoding");

        // touches every character of the status text; the hash codes are discarded
        char[] chars = statusText.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            new Character(chars[idx]).hashCode();
        }

        imageCount = 12;
        frameDelay = 100L;
        groupCount = 5;
        spriteGroupCount = 4;
        random = new Random(System.currentTimeMillis());
        loadSoundNames();
        allocImages();
        allocFontImages();
        lastSelection = -1;
        try {
            frameCounter = 0;
            // If one image fails to load, the exception is swallowed and that slot and every later
            // one stay null.
            images2[0] = Image.createImage("/1999.png");
            images2[1] = Image.createImage("/2000.png");
            images2[2] = Image.createImage("/2001.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Main menu input. While demoMode is set, left and right toggle extraTime between 0 and 1, and
     * select acts on it: 0 stops the loop, 1 closes the prompt. Otherwise up and down wrap over
     * entries 0 to 3.
     */
    public final void updateSubMenu() {
        if (demoMode) {
            // Keys 50, 52, 53, 54 and 56 are the MIDP keypad codes for 2, 4, 5, 6 and 8, so the
            // keypad mirrors the direction and select keys.
            if (pressedKey == GameCanvas.keyLeft || pressedKey == 52 || pressedKey == GameCanvas.keyRight || pressedKey == 54) {
                if (extraTime == 1) {
                    extraTime = 0;
                } else {
                    extraTime = 1;
                }
                return;
            }

            if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {

                switch (extraTime) {
                    case 0:
                        running = false;
                        return;
                    case 1:
                        demoMode = false;
                        finished = true;
                        break;
                    default:
                        break;
                }
            }

            return;
        }

        if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
            ++frameCount;
            if (frameCount > 3) {
                frameCount = 0;
            }
        } else if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
            --frameCount;
            if (frameCount < 0) {
                frameCount = 3;
            }
        } else if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
            switch (frameCount) {
                case 0:
                    confirmPending = false;
                    // loadGame() runs for both entry 0 and entry 1. Entry 0 goes to state 22 on a
                    // successful load without hasSaveGame; entry 1 goes there only with
                    // hasSaveGame.
                    if (loadGame() && !hasSaveGame) {
                        setState(22);
                    } else {
                        setState(7);
                    }
                    break;
                case 1:
                    if (loadGame() && hasSaveGame) {
                        setState(22);
                    } else {
                        setState(12);
                    }
                    break;
                case 2:
                    setState(6);
                    break;
                case 3:
                    // Entry 3 opens the two-choice prompt with choice 0 preselected.
                    demoMode = true;
                    extraTime = 0;
                    finished = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by states 23 and 24. Up and down wrap over GameScreen2.languages, and select loads
     * the table "/lang" followed by the index, e.g. "/lang2".
     */
    public final void applyLanguage() {
        if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
            ++frameCount;
            if (frameCount > GameScreen2.languages.length - 1) {
                frameCount = 0;
            }

            return;
        }

        if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
            --frameCount;
            if (frameCount < 0) {
                frameCount = GameScreen2.languages.length - 1;
            }

            return;
        }

        if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
            readStringTable(new StringBuffer("/lang").append(frameCount).toString());
            languageIndex = (byte) frameCount;
            langLoaded = true;
            saveSettings();
            // Language index 6 switches the view to short labels; nothing here switches it back.
            if (frameCount == 6) {
                view.shortLabels = true;
            }

            System.gc();
            // From state 23 the flow continues to state 3 or 2 depending on soundEnabled; from
            // state 24 it returns to state 6.
            if (gameState == 23) {
                if (soundEnabled) {
                    setState(3);
                } else {
                    setState(2);
                }
            } else {
                setState(6);
            }
        } else {
            // Back is honoured only in state 24, so in state 23 a language has to be chosen.
            if (pressedKey == GameCanvas.keyBack && gameState == 24) {
                setState(6);
                return;
            }
        }
    }

    /**
     * Picks the next state after a confirmation. Without confirmPending it returns to state 5.
     */
    public final void confirmAction() {
        advance = false;
        if (confirmPending) {
            confirmPending = false;
            // At cup 5 or higher in phase 1, play restarts from cup 1 with multiplier 1, and that
            // is saved before the score is offered to the leaderboard.
            if (cupCount >= 5 && phase == 1) {
                cupCount = 1;
                phase = 1;
                period = 0;
                multiplier = 1;
                saveCupInfo();
                playerName = "";
                loadLeaderboard();
                // State 21 is entered only for a non-zero score that insertHighScore accepts;
                // otherwise gameState is left unchanged.
                if (displayScore != 0 && insertHighScore(playerName, displayScore)) {
                    setState(21);
                }
            } else {
                if (matchesPlayed < matchCount) {
                    // An unlock is attempted only in phase 2 when cursorDir is not 5. State 11
                    // follows only when a cup was newly unlocked.
                    if (phase == 2 && cursorDir != 5) {
                        if (tryUnlock(period)) {
                            setState(11);
                        } else {
                            setState(12);
                        }
                    } else {
                        setState(12);
                    }
                } else {
                    playerName = "";
                    loadLeaderboard();
                    if (displayScore != 0 && insertHighScore(playerName, displayScore)) {
                        setState(21);
                    }
                }
            }
        } else {
            setState(5);
        }
    }

    /**
     * Unlocks cups 1 to 4 once each and saves straight away. Returns true only on the first
     * unlock; an already unlocked cup, or an index outside 1 to 4, returns false without saving.
     */
    public final boolean tryUnlock(byte index) {
        if (index == 1 && !cup1Unlocked) {
            cup1Unlocked = true;
            saveCupInfo();
            return true;
        }

        if (index == 2 && !cup2Unlocked) {
            cup2Unlocked = true;
            saveCupInfo();
            return true;
        }

        if (index == 3 && !cup3Unlocked) {
            cup3Unlocked = true;
            saveCupInfo();
            return true;
        }

        if (index == 4 && !cup4Unlocked) {
            cup4Unlocked = true;
            saveCupInfo();
            return true;
        }

        return false;
    }

    public final void handleInput() {
        switch (gameState) {
            case -2:
                // While gameOver is set only Back is handled, and it just clears the flag.
                if (gameOver) {
                    if (pressedKey == GameCanvas.keyBack) {
                        gameOver = false;
                    }

                    return;
                }

                if (demoMode) {
                    // In the prompt, left and right flip frameCount between 0 and 1. Select on 0
                    // leaves for state 5 after clearing entries 0 and 3 of flags and awayHistory;
                    // select on 1 closes the prompt.
                    if (pressedKey != GameCanvas.keyLeft && pressedKey != 52 && pressedKey != GameCanvas.keyRight && pressedKey != 54) {
                        if (pressedKey != GameCanvas.keySelect && pressedKey != GameCanvas.keyFire && pressedKey != 53) {
                            break;
                        }
                        switch (frameCount) {
                            case 0:
                                demoMode = false;
                                paused = false;
                                releaseSpellImages();
                                flags[3] = 0;
                                awayHistory[3] = 0;
                                flags[0] = 0;
                                awayHistory[0] = 0;
                                enemyPending = false;
                                setState(5);
                                transitionTimestamp = 0L;
                                pauseElapsedMs = 0L;
                                paused = false;
                                lowHealthBlinkPhase = false;
                                break;
                            case 1:
                                demoMode = false;
                                break;
                            default:
                                break;
                        }

                        heldKey = 0;
                        releasedKey = 0;
                        return;
                    }
                    if (frameCount == 1) {
                        frameCount = 0;
                        return;
                    }
                    frameCount = 1;
                    return;
                }

                // Up and down wrap over three entries, 0 to 2.
                if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
                    ++frameCount;
                    if (frameCount >= 3) {
                        frameCount = 0;
                    }

                    return;
                }

                if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
                    --frameCount;
                    if (frameCount < 0) {
                        frameCount = 2;
                    }

                    return;
                }

                if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
                    switch (frameCount) {
                        case 0:
                            try {
                                // The 700 ms pause comes before heldKey and releasedKey are zeroed,
                                // so values recorded during the pause are dropped. An interrupted
                                // sleep skips the zeroing.
                                Thread.sleep(700L);
                                heldKey = 0;
                                releasedKey = 0;
                            } catch (Exception ex) {
                            }

                            gameState = 15;
                            pressedKey = 0;
                            transitionTimestamp = 0L;
                            pauseElapsedMs = 0L;
                            paused = false;
                            lowHealthBlinkPhase = false;
                            return;
                        case 1:
                            gameOver = true;
                            return;
                        case 2:
                            demoMode = true;
                            frameCount = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keyBack) {
                    paused = false;
                    gameState = 15;
                    transitionTimestamp = 0L;
                    pauseElapsedMs = 0L;
                    paused = false;
                    lowHealthBlinkPhase = false;
                }
                return;
            case 2:
                return;
            case 3:
                // Left, right, 4 and 6 toggle sound. Select moves on to state 4, loads the view's
                // resources and saves the setting.
                if (pressedKey == GameCanvas.keyRight || pressedKey == GameCanvas.keyLeft || pressedKey == 52 || pressedKey == 54) {
                    soundEnabled = !soundEnabled;
                }
                if (pressedKey != GameCanvas.keySelect && pressedKey != GameCanvas.keyFire && pressedKey != 53) {
                    return;
                }
                setState(4);
                ((GameCanvas) view).loadResources();
                saveSettings();
                return;
            case 4:
                // Any key leaves state 4, but only once splashLocked is cleared.
                if (pressedKey != 0 && !splashLocked) {
                    setState(5);
                }
                return;
            case 5:
                updateSubMenu();
                return;
            case 6:
                if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
                    ++frameCount;
                    if (frameCount > 3) {
                        frameCount = 0;
                    }
                } else if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
                    --frameCount;
                    if (frameCount < 0) {
                        frameCount = 3;
                    }
                }

                // Right also activates the highlighted entry in this menu.
                if (pressedKey != GameCanvas.keySelect && pressedKey != GameCanvas.keyFire && pressedKey != 53 && pressedKey != GameCanvas.keyRight) {
                    if (pressedKey == GameCanvas.keyBack) {
                        setState(5);
                    }

                    return;
                }

                switch (frameCount) {
                    case 0:
                        // Entry 0 toggles sound in place and stays in this menu.
                        soundEnabled = !soundEnabled;
                        stopMusicIfStarted();
                        saveSettings();
                        return;
                    case 1:
                        loadLeaderboard();
                        setState(8);
                        return;
                    case 2:
                        setState(16);
                        return;
                    case 3:
                        setState(18);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
                    if (cursorDir == 0) {
                        return;
                    }
                    // Down stops at cursorDir - 1 and never goes beyond 3 when cursorDir is above
                    // 4. cursorDir 2 allows entries 0 and 1; cursorDir 6 allows 0 to 3. When
                    // cursorDir is 0, Down does nothing.
                    if (cursorDir > 0 && frameCount < cursorDir - 1) {
                        ++frameCount;
                    }
                    if (frameCount > (cursorDir > 4 ? (byte) 3 : cursorDir)) {
                        frameCount = cursorDir > 4 ? 3 : cursorDir - 1;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
                    --frameCount;
                    if (frameCount < 0) {
                        frameCount = 0;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
                    if (cursorDir >= 0) {
                        setState(13);
                    }
                    return;
                }

                // Key 52 also acts as Back here.
                if (pressedKey == GameCanvas.keyBack || pressedKey == 52) {
                    setState(5);
                }
                return;
            case 8:
                // While cheatEnabled is set only Back is handled; it clears the flag and sets
                // flipped2.
                if (cheatEnabled) {
                    if (pressedKey == GameCanvas.keyBack) {
                        cheatEnabled = false;
                        flipped2 = true;
                    }

                    return;
                }

                if (demoMode) {
                    if (pressedKey == GameCanvas.keyLeft || pressedKey == 52 || pressedKey == GameCanvas.keyRight || pressedKey == 54) {
                        if (extraTime == 1) {
                            extraTime = 0;
                        } else {
                            extraTime = 1;
                        }

                        return;
                    }

                    if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
                        switch (extraTime) {
                            case 0:
                                // Choice 0 resets and saves the leaderboard, then sets
                                // cheatEnabled.
                                resetLeaderboard();
                                saveLeaderboard();
                                demoMode = false;
                                cheatEnabled = true;
                                return;
                            case 1:
                                demoMode = false;
                                flipped2 = true;
                                break;
                            default:
                                break;
                        }
                    }

                    return;
                }

                if (pressedKey == GameCanvas.keySelect) {
                    // The prompt opens only when hasTrophy is set.
                    if (hasTrophy) {
                        demoMode = true;
                        flipped2 = false;
                        extraTime = 0;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keyBack) {
                    // Back returns to state 5 when the leaderboard was reached from state 21, and
                    // to state 6 otherwise.
                    if (prevState == 21) {
                        setState(5);
                    } else {
                        setState(6);
                    }
                }
                return;
            case 11:
                if (pressedKey == GameCanvas.keyBack) {
                    setState(12);
                }

                return;
            case 12:
                if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
                    confirmPending = true;
                    // cupCount counts from 1, while frameCount is a 0-based index.
                    frameCount = cupCount - 1;
                    setState(13);
                }

                if (pressedKey == GameCanvas.keyBack) {
                    setState(5);
                }

                return;
            case 15:
                handleKeyInput();
                return;
            case 16:
                {
                    int delta = 0;
                    // difficulty2 stays within 0 to 15.
                    if (pressedKey == 50 || pressedKey == GameCanvas.keyUp) {
                        difficulty2--;
                        if (difficulty2 < 0) {
                            difficulty2 = 0;
                        }
                        return;
                    }

                    if (pressedKey == 56 || pressedKey == GameCanvas.keyDown) {
                        difficulty2++;
                        if (difficulty2 > 15) {
                            difficulty2 = 15;
                        }
                        return;
                    }

                    if (pressedKey == GameCanvas.keyBack) {
                        setState(6);
                    }
                    return;
                }
            case 17:
                if (frameCount == 0) {
                    direction = 78;
                } else if (frameCount == 1) {
                    direction = 6;
                } else {
                    direction = 14;
                }

                // timer is the lowest scroll offset: the number of lines times lineHeight,
                // negated. With lineHeight 12 and 6 lines it is -72, and pendingCount then moves
                // in steps of 12 between -72 and 0. The cast to short needs lineHeight * 78 to
                // stay within 32768, so lineHeight can be at most 420.
                timer = (short) (-lineHeight * (direction - 0));
                if (pendingCount > timer && (pressedKey == GameCanvas.keyDown || pressedKey == 56)) {
                    pendingCount -= lineHeight;
                }

                if (pendingCount < 0 && (pressedKey == GameCanvas.keyUp || pressedKey == 50)) {
                    pendingCount += lineHeight;
                }

                if (pressedKey == GameCanvas.keyBack) {
                    setState(18);
                }

                return;
            case 18:
                if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
                    ++frameCount;
                    if (frameCount >= GameScreen2.helpMenu.length) {
                        frameCount = 0;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
                    --frameCount;
                    if (frameCount < 0) {
                        frameCount = GameScreen2.helpMenu.length - 1;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
                    // The scroll offset is reset before entering state 17, so each help page
                    // starts at the top.
                    pendingCount = 0;
                    setState(17);
                    return;
                }

                if (pressedKey == GameCanvas.keyBack) {
                    setState(6);
                }
                return;
            case 19:
                if (pressedKey != 0) {
                    confirmAction();
                    advance = false;
                }

                return;
            case 20:
                return;
            case 21:
                if (pressedKey != 0) {
                    handleNameKey(pressedKey);
                }

                return;
            case 22:
                if (pressedKey == GameCanvas.keySelect) {
                    confirmPending = hasSaveGame;
                    setState(13);
                    return;
                }

                // hasSaveGame is read after deleteSave() has run. True leads to state 12, false to
                // state 7.
                if (pressedKey == GameCanvas.keyBack) {
                    deleteSave();
                    confirmPending = hasSaveGame;
                    if (confirmPending) {
                        setState(12);
                    } else {
                        setState(7);
                    }
                }

                return;
            case 23:
                applyLanguage();
                return;
            case 24:
                applyLanguage();
                return;
            default:
                break;
        }
    }

    public final void resetImageBuffer() {
        // Drops every image reference and leaves imageCount empty slots, which stay null until
        // images are loaded again.
        images = null;
        images = new Image[imageCount];
    }

    public final void playMusic(int soundId, byte mode) {
        super.playMusic(soundId, mode);
    }

  /**
   * Every branch that calls resetImageArrays does so before its loadImage calls, because resetting
   * discards all loaded slots.
   */
  public final void onStateChanged(int i)
  {
    switch(i)
    {
    default:
      break;

    case 2:
      ((GameScreen2) view).refresh();
      resetImageArrays();
      loadImage(GROUP_BTN, "publisher");
      loadImage(GROUP_BG, "bg_decal");
      // The countdown starts from now, so the first tick does not subtract time spent before this
      // state.
      gameStartTime = System.currentTimeMillis();
      hintDelay = 4500L;
      break;

    case 3:
      // The string table is read only once per run, and states 3 and 23 share the flagged
      // guard.
      if (!flagged)
      {
        readStringTable("/lang" + languageIndex);
        System.gc();
        flagged = true;
      }

      for (i = 0; i < images2.length; i++)
        images2[i] = null;

      resetImageArrays();
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_STRIP, "strip");
      loadImage(GROUP_BTN, "button1");
      break;

    case 4:
      resetImageArrays();
      loadImage(GROUP_BG, "splash");
      hintDelay = 3000L;
      break;

    case 5:
      // fall through

    case 6:
      // fall through

    case 17:
      // fall through

    case 18:
      resetImageBuffer();
      // Entering state 17 (DEFEAT) keeps frameCount, and the other three states reset it.
      if (i != DEFEAT)
        frameCount = 0;

      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      System.gc();
      break;

    case 7:
      resetImageBuffer();
      frameCount = 0;
      loadIcon(1, 3);
      loadIcon(2, 4);
      loadIcon(3, 5);
      loadIcon(4, 6);
      loadItemIcon(7);
      // Fixed position of slot 3 onwards relative to cup icons: icons 1..4 go into slots 3..6 and
      // the gray icon into slot 7.
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      loadCupInfo();
      break;

    case 8:
      resetImageBuffer();
      frameCount = 0;
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      break;

    case 11:
      resetImageBuffer();
      frameCount = 0;
      loadIceAssets();
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      break;

    case 12:
      resetImageBuffer();
      frameCount = 0;
      loadIcon(1, 3);
      loadIcon(2, 4);
      loadIcon(3, 5);
      loadIcon(4, 6);
      loadItemIcon(7);
      loadItemIcon(8);
      loadItemIcon(9);
      loadItemIcon(10);
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      loadCupInfo();
      break;

    case 13:
      cameraX = 0;
      cameraY = 0;
      columnCount = 2;
      available = 2;
      resetImageArrays();
      clearFlags();
      loadCupInfo();
      loadIcon(0, 8);
      loadIcon(frameCount + 1, 9);
      loadImage(GROUP_BG, "bg_decal");
      loadImage(4, "versus");

      // frameCount + 1 is the same value passed to loadIcon above. getStatsIndex maps dataFile
      // back to it, and any index outside 1..4 leaves dataFile unchanged.
      switch(frameCount + 1)
      {
      case 1:
        dataFile = "/stat";
        break;

      case 2:
        dataFile = "/gtat";
        break;

      case 3:
        dataFile = "/ftat";
        break;

      case 4:
        dataFile = "/dtat";
        break;

      default:
        break;
      }

      ((GameScreen2) view).refresh();
      resetMatch();
      break;

    case 15:
      System.gc();
      break;

    case 16:
      difficulty2 = 0;
      break;

    case 19:
      releaseSpellImages();
      hintDelay = 3000L;
      loadImage(GROUP_BG, "ending" + frameCount);
      break;

    case 20:
      resetImageArrays();
      loadImage(GROUP_BTN, "infusio");
      loadImage(GROUP_BG, "bg_decal");
      hintDelay = 3000L;
      gameStartTime = System.currentTimeMillis();
      break;

    case 23:
      if (!flagged)
      {
        readStringTable("/lang" + languageIndex);
        System.gc();
        flagged = true;
      }

      resetImageArrays();
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      break;
    }
  }

  public final void releaseSpellImages()
  {
    resetImageArrays();
    partImages[2] = null;
    partImages[2] = null;
    partImages[2] = null;
  }

  public final boolean loadImage(int i, String src)
  {
    return super.loadImage(i, src);
  }

  /**
   * Only ids 7..10 load anything, each into the slot with the same number. Other ids are ignored.
   */
  public final void loadItemIcon(int i)
  {
    String src = null;
    switch(i)
    {
    default:
      break;

    case 7:
      src = "icon_gray";
      break;

    case 8:
      src = "shoes_silver";
      break;

    case 9:
      src = "shoes_gold";
      break;

    case 10:
      src = "check";
      break;
    }

    if (null != src)
    {
      loadImage(i, src);
    }
  }

  /**
   * Each sheet is loaded only when its slot is empty, so entering this state again keeps sheets
   * already in memory.
   */
  public final void loadIceAssets()
  {
    loadImage(0, "sts");
    if (null == partImages[3])
    {
      loadSpriteGroup(3, new String[]{"/sheet_of_ice.cpf"}, "/sheet_of_ice.spr", null, null, false);
    }

    if (null == imageGroups[4])
    {
      imageGroups[4] = loadSingleSheet("/spell_icons.cpf", false);
    }

    if (null == imageGroups[3])
    {
      imageGroups[3] = loadSingleSheet("/transmute.cpf", false);
    }
  }

  /**
   * Only ids 0..4 load an image. Any other id leaves the slot untouched.
   */
  public final void loadIcon(int i, int offset)
  {
    String src = null;
    switch(i)
    {
    default:
      break;

    case 0:
      src = "icon_ronaldo";
      break;

    case 1:
      src = "icon_skeleton";
      break;

    case 2:
      src = "icon_greenskins";
      break;

    case 3:
      src = "icon_frozenhell";
      break;

    case 4:
      src = "icon_dark";
      break;
    }

    if (null != src)
    {
      loadImage(offset, src);
    }
  }

  /**
   * Unlike loadIcon, any id outside 0..4 still loads a default avatar.
   */
  public final void loadAvatar(int i, int offset)
  {
    switch(i)
    {
    default:
      loadImage(offset, "avatar_ronalda");
      break;

    case 0:
      loadImage(offset, "avatar_ronaldo");
      break;

    case 1:
      loadImage(offset, "avatar_skeleton");
      break;

    case 2:
      loadImage(offset, "avatar_greenskins");
      break;

    case 3:
      loadImage(offset, "avatar_frozenhell");
      break;

    case 4:
      loadImage(offset, "avatar_dark");
      break;
    }
  }

  /**
   * Both references are dropped before System.gc(), so the old images can be collected before the
   * new arrays are allocated.
   */
  public final void resetImageArrays()
  {
    images = null;
    imageGroups = null;
    System.gc();
    images = new Image[imageCount];
    imageGroups = new Image[groupCount][];
  }

  /**
   * The record is 10 ints followed by 10 entries of a length byte plus that many chars. The order
   * must match saveLeaderboard. positions and labels must already hold 10 entries.
   */
  public final boolean loadLeaderboard()
  {
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_ldrboard", true);
      // On first run record 1 does not exist yet. The exception sends control to resetLeaderboard,
      // which writes defaults.
      byte[] byteData = new byte[rs.getRecordSize(1)];
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      DataInputStream dis = new DataInputStream(bais);
      rs.getRecord(1, byteData, 0);

      for (byte i = 0; i < 10; i++)
      {
        positions[i] = dis.readInt();
      }

      for (byte j = 0; j < 10; j++)
      {
        byte length = dis.readByte();
        labels[j] = "";
        for (byte k = 0; k < length; k++)
        {
          labels[j] += dis.readChar();
        }

      }

      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      // Resetting also clears hasTrophy and rewrites settings, so a broken leaderboard forces the
      // name to be entered again.
      resetLeaderboard();
      e.printStackTrace();
      try
      {
        rs.closeRecordStore();
      }
      catch(Exception ex)
      {
      }

      return false;
    }
    return true;
  }

  public final void resetLeaderboard()
  {
    positions = new int[10];
    labels = new String[10];
    for (byte i = 0; i < 10; i++)
    {
      positions[i] = 0;
      labels[i] = "c.ronaldo";
    }

    saveLeaderboard();
    hasTrophy = false;
    saveSettings();
  }

  public final boolean saveLeaderboard()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    RecordStore rs = null;
    byte[] byteData = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_ldrboard", true);
      for (byte i = 0; i < 10; i++)
      {
        dos.writeInt(positions[i]);
      }

      for (byte j = 0; j < 10; j++)
      {
        // The length goes into one signed byte, so a label of 128 characters or more does not read
        // back intact.
        dos.writeByte(labels[j].length());
        dos.writeChars(labels[j]);
      }

      dos.flush();
      byteData = baos.toByteArray();
      // Record 1 is overwritten once the store has any record. The first insertHighScore in a new store
      // gets id 1.
      if (rs.getNumRecords() > 0)
      {
        rs.setRecord(1, byteData, 0, byteData.length);
      }
      else
      {
        rs.addRecord(byteData, 0, byteData.length);
      }

      baos.reset();
      rs.closeRecordStore();
      return true;
    }
    catch(Exception e)
    {
      try { rs.closeRecordStore(); } catch(Exception ex) { }
    }

    return false;
  }

  /**
   * phase alternates 1 and 2, and cupCount grows only on the 2 to 1 step. Leaving phase 1 raises
   * period, capped at 5. cursorDir follows it when they were equal, so 2/2 becomes 3/3. The new
   * state is saved at once.
   */
  public final void advanceTurn()
  {
    if (phase == PHASE_CUP1)
    {
      phase = PHASE_CUP2;
      if (!(cursorDir == 5))
      {
        if (cursorDir == period)
        {
          cursorDir++;
        }
      }

      if (!(period == 5))
      {
        period++;
      }
    }
    else if (phase == PHASE_CUP2)
    {
      cupCount++;
      phase = PHASE_CUP1;
    }

    multiplier++;
    saveCupInfo();
  }

  /**
   * An empty store returns false and leaves every field untouched. Any read failure installs
   * defaults and saves them. cupNames must already hold 8 entries, because entries are assigned in
   * place.
   */
  public final boolean loadCupInfo()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("cruf_cupinfo", true);
      if (rs.getNumRecords() <= 0)
      {
        rs.closeRecordStore();
        return false;
      }

      byte[] byteData = new byte[rs.getRecordSize(1)];
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      DataInputStream dis = new DataInputStream(bais);
      rs.getRecord(1, byteData, 0);
      // Field order must match saveCupInfo exactly.
      cupCount = dis.readByte();
      cursorDir = dis.readByte();
      period = dis.readByte();
      cup1Unlocked = dis.readBoolean();
      cup2Unlocked = dis.readBoolean();
      cup3Unlocked = dis.readBoolean();
      cup4Unlocked = dis.readBoolean();
      phase = dis.readByte();

      for (byte i = 0; i < 8; i++)
      {
        cupNames[i] = dis.readUTF();
      }

      cupScore = dis.readInt();
      multiplier = dis.readByte();
      dis.close();
      bais.close();
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      cupCount = 1;
      cursorDir = 0;
      period = 0;
      cup1Unlocked = false;
      cup2Unlocked = false;
      cup3Unlocked = false;
      cup4Unlocked = false;
      phase = 1;
      multiplier = 1;
      cupNames = new String[]{"", "", "", "", "", "", "", ""};

      cupScore = 0;
      saveCupInfo();
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public final boolean saveCupInfo()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    RecordStore rs = null;
    byte[] byteData = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_cupinfo", true);
      dos.writeByte(cupCount);
      dos.writeByte(cursorDir);
      dos.writeByte(period);
      dos.writeBoolean(cup1Unlocked);
      dos.writeBoolean(cup2Unlocked);
      dos.writeBoolean(cup3Unlocked);
      dos.writeBoolean(cup4Unlocked);
      dos.writeByte(phase);

      for (byte i = 0; i < 8; i++)
      {
        dos.writeUTF(cupNames[i]);
      }

      dos.writeInt(cupScore);
      dos.writeByte(multiplier);
      dos.flush();
      byteData = baos.toByteArray();
      if (rs.getNumRecords() > 0)
      {
        rs.setRecord(1, byteData, 0, byteData.length);
      }
      else
      {
        rs.addRecord(byteData, 0, byteData.length);
      }

      baos.reset();
      dos.close();
      baos.close();
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      try { rs.closeRecordStore(); } catch(Exception ex) { }
      return false;
    }
    return true;
  }

  public final boolean loadSettings()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("cruf_settings", true);
      if (rs.getNumRecords() <= 0)
      {
        rs.closeRecordStore();
        return false;
      }

      byte[] byteData = new byte[rs.getRecordSize(1)];
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      DataInputStream dis = new DataInputStream(bais);
      rs.getRecord(1, byteData, 0);
      // Field order must match saveSettings exactly.
      soundEnabled = dis.readBoolean();
      languageIndex = dis.readByte();
      langLoaded = dis.readBoolean();
      hasTrophy = dis.readBoolean();
      dis.close();
      bais.close();
      rs.closeRecordStore();
      return true;
    }
    catch(Exception ex)
    {
      // On failure only soundEnabled is reset. The other fields keep their current values.
      soundEnabled = true;
      ex.printStackTrace();
      return false;
    }

  }

  public final boolean saveSettings()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    RecordStore rs = null;
    byte[] byteData = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_settings", true);
      dos.writeBoolean(soundEnabled);
      dos.writeByte(languageIndex);
      dos.writeBoolean(langLoaded);
      dos.writeBoolean(hasTrophy);
      dos.flush();
      byteData = baos.toByteArray();
      if (rs.getNumRecords() > 0)
      {
        rs.setRecord(1, byteData, 0, byteData.length);
      }
      else
      {
        rs.addRecord(byteData, 0, byteData.length);
      }

      baos.reset();
      dos.close();
      baos.close();
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      try { rs.closeRecordStore(); } catch(Exception ex) { }
      return false;
    }

    return true;
  }

  /**
   * gameStartTime holds the previous tick's time, and damageBurstStartTime ends up as the milliseconds since
   * then. hintDelay counts down by that amount each tick while lowHealthBlinkPhase is false. For example,
   * from 4500 it drops below 3000 after about 1.5 s, which sets frameCounter to 1.
   */
  public final void updateGame()
  {
    // in state 15 a gap of more than a second between ticks freezes the timers
    if (gameState == 15)
    {
      if (transitionTimestamp == 0L)
        transitionTimestamp = System.currentTimeMillis();

      pauseElapsedMs = System.currentTimeMillis();

      // A gap of more than 1000 ms between ticks pauses play. lowHealthBlinkPhase is set so the gap is not
      // charged against hintDelay, and it stays set until state 13 clears it.
      if ((pauseElapsedMs - transitionTimestamp) > 1000)
      {
        view.hideNotify();
        gameState = -2;
        paused = true;
        lowHealthBlinkPhase = true;
        // Rewinding gameStartTime makes the damageBurstStartTime computed below cover the whole gap rather than
        // just this tick.
        gameStartTime = transitionTimestamp;
      }
      else
      {
        gameState = 15;
        transitionTimestamp = System.currentTimeMillis();
      }
    }

    if (gameStartTime == 0L)
      gameStartTime = System.currentTimeMillis();

    damageBurstStartTime = System.currentTimeMillis() - gameStartTime;
    if (!lowHealthBlinkPhase)
      hintDelay -= damageBurstStartTime;

    gameStartTime = System.currentTimeMillis();

    switch(gameState)
    {
    default:
      break;

    case 0:
      loadFonts();
      // Settings must load before state 2, because languageIndex picks the string table that state
      // 3 reads.
      loadSettings();
      setState(2);
      ((GameScreen2) view).refresh();
      return;

    case 2:
      if (hintDelay < 3000L)
        frameCounter = 1;

      if (hintDelay < 1500L)
        frameCounter = 2;

      if (hintDelay < 0L)
      {
        setState(3);
        return;
      }
      break;

    case 3:
      return;

    case 4:
      ((GameScreen2) view).refresh();
      if (!dirty2)
      {
        if (soundEnabled)
        {
          ((GameScreen2) view).refresh();
          playMusic(2, (byte) 0);
        }
        dirty2 = true;
      }

      if (splashLocked)
      {
        runLoadStep(getActionTable());
        return;
      }
      // fall through

    case 19:
      // advance limits music start to once. matchCount compared with matchesPlayed selects
      // the variant of track 1.
      if (!advance)
      {
        if (soundEnabled)
        {
          ((GameScreen2) view).refresh();

          if (matchCount > matchesPlayed)
          {
            if (soundEnabled)
            {
              playMusic(1, (byte) 1);
            }
          }
          else if (matchCount <= matchesPlayed && soundEnabled)
          {
            playMusic(1, (byte) 2);
          }
        }
        advance = true;
      }

      if (hintDelay < 0L)
      {
        confirmAction();
        return;
      }
      break;

    case 13:
      ((GameScreen2) view).refresh();
      transitionTimestamp = 0L;
      pauseElapsedMs = 0L;
      lowHealthBlinkPhase = false;
      paused = false;
      loadMatchStep();
      return;

    case 15:
      updateTick();
      return;

    case 20:
      if (hintDelay < 0L)
      {
        setState(4);
      }
      break;
    }
  }

  /**
   * Convenience overload that uses 181 as the threshold for the four-argument check.
   */
  public final boolean isWithinRange(int[] v1, int[] v2, int[] sightLine)
  {
    return isWithinRange(v1, v2, sightLine, 181);
  }

  /**
   * Returns true when the dot product of the unit direction and the normalized offset from bounds
   * to position is below the threshold. Values are in the same fixed-point scale as dot's
   * result.
   */
  public final boolean isWithinRange(int[] bounds, int[] direction, int[] position, int distance)
  {
    int[] vector = subtract(position, bounds);
    int[] norm = normalize(vector);
    int[] unit = normalizedCopy(direction);
    int product = dot(unit, norm);

    if (product < distance)
      return true;

    return false;
  }

  /**
   * Both bounds are inclusive: value == floor or value == ceiling returns 0.
   */
  public final int compareToRange(int value, int floor, int ceiling)
  {
    if (value < floor)
    {
      return -1;
    }
    else if (value > ceiling)
    {
      return 1;
    }

    return 0;
  }

  public final int[] rotateVector(int[] vec1, int[] vec2, int factor)
  {
    int[] temp1 = scale(vec2, factor);
    // The result is also kept in the static scoreTable, so every call overwrites what the previous
    // one left there.
    scoreTable = add(vec1, temp1);

    return scoreTable;
  }

  public final int[] reflectVector(int[] vec1, int[] vec2, int[] vec3)
  {
    int[] temp1 = subtract(vec3, vec1);
    int[] temp2 = subtract(temp1, vec2);

    return temp2;
  }

  /**
   * If the length of scale rounds to zero, this reduces to a plain reflectVector. Otherwise a
   * factor is picked from a 3x3 table indexed by how the approach and facing dots classify. That
   * factor is multiplied by the distance ratio, and the step is capped at scale3 so it never
   * exceeds the caller's limit.
   */
  public final int[] resolveCollision(int[] vec0, int[] vec1, int[] vec2, int[] result, int[] scale, int[] scale2, int scale3)
  {
    int length = fixedToInt(length(scale));
    if (length == 0)
    {
      return reflectVector(vec0, vec1, result);
    }

    int[] offset = subtract(result, vec0);
    int vecLength = length(offset);
    int[] temp1 = normalize(offset);

    int facingDot = dot(normalizedCopy(vec2), normalizedCopy(scale2));
    int approachDot = dot(normalizedCopy(vec2), temp1);
    int ratio = fixedDiv(vecLength, length(vec1));

    int direction = compareToRange(approachDot, -181, 181);
    int magnitude = compareToRange(facingDot, -181, 181);
    int factor = 0;

    switch(direction)
    {
    case -1:
      switch(magnitude)
      {
      case -1:
        factor = intToFixed(2);
        break;

      case 0:
        factor = intToFixed(2);
        break;

      case 1:
        factor = 128;
        break;

      default:
        break;
      }
      break;

    case 0:
      switch(magnitude)
      {
      case -1:
        factor = intToFixed(4);
        break;

      case 0:
        factor = 205;
        break;

      case 1:
        factor = intToFixed(1);
        break;

      default:
        break;
      }
      break;

    case 1:
      switch(magnitude)
      {
      case -1:
        factor = 218;
        break;

      case 0:
        factor = 461;
        break;

      case 1:
        factor = intToFixed(4);
        break;

      default:
        break;
      }
      break;

    default:
      break;
    }

    int step = fixedMul(ratio, factor);

    // Only the upper bound is enforced here. A negative step passes through unchanged.
    if (step > scale3)
      step = scale3;

    return reflectVector(vec0, vec1, rotateVector(result, scale, step));
  }

  /**
   * source must hold at least offset + count entries, or the loop throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final int[] copyRange(int[] source, int offset, int count)
  {
    int[] copy = new int[count];
    for (int i = 0; i < count; i++)
    {
      copy[i] = source[offset + i];
    }

    return copy;
  }

  /**
   * State vectors are three 3-int blocks. The head block is entries 0..2, the mid block is 3..5
   * and the tail block is 6..8.
   */
  public static final int[] headVector(int[] vec)
  {
    return copyRange(vec, 0, 3);
  }

  public static final int[] midVector(int[] vec)
  {
    return copyRange(vec, 3, 3);
  }

  public static final int[] tailVector(int[] vec)
  {
    return copyRange(vec, 6, 3);
  }

  /**
   * temp2 works out to the negated mid vector, so its length is the length of dir. When that step
   * is longer than the remaining distance to pos, the object snaps onto pos and stops instead of
   * overshooting.
   */
  public final void updateMoveVector(int[] state, int[] pos)
  {
    clearVelocity();

    int[] dir = midVector(state);
    int[] origin = headVector(state);
    int[] temp1 = add(dir, origin);
    int[] temp2 = subtract(origin, temp1);

    if (length(temp2) > length(subtract(origin, pos)))
    {
      state[0] = pos[0];
      state[1] = pos[1];
      state[3] = 0;
      state[4] = 0;
      return;
    }

    // This branch runs only when the step still falls short of the target. The velocity left is
    // the correction from the current step to the exact target offset.
    velocity = subtract(subtract(pos, origin), dir);
  }

  public final void updateMoveWithSpeed(int[] state, int[] pos, int speed)
  {
    clearVelocity();

    int[] dir = midVector(state);
    int[] origin = headVector(state);
    int[] scale = tailVector(state);

    int[] direction = midVector(pos);

    velocity = resolveCollision(origin, dir, scale, headVector(pos), direction, tailVector(pos), speed);
  }

  /**
   * state needs at least 11 entries, because entries 3, 4, 6, 7 and 10 are written. The input is
   * clamped to velRange before it is added, and the sum is clamped to tail.
   */
  public final int[] stepPosition(int[] state, int[] inVec, int velRange, int tail, int accelScale)
  {
    int[] temp1 = clampLength(inVec, velRange);
    int[] temp = add(midVector(state), temp1);

    int[] temp2 = clampLength(temp, tail);
    state[3] = temp2[0];
    state[4] = temp2[1];

    // At zero speed the previous facing in state[6..7] is kept, so a stopped object does not lose
    // its heading.
    if (fixedToInt(length(temp2)) != 0)
    {
      byte prev = getDirection(state);
      int[] temp3 = normalize(temp2);
      state[6] = temp3[0];
      state[7] = temp3[1];

      // state[10] restarts at zero only when the facing direction computed from the state actually
      // changes.
      if (prev != getDirection(state))
      {
        state[10] = 0;
      }
    }

    return state;
  }

  public final byte[][] getBaseColors()
  {
    // A new table is built on each call, so callers may modify the result.
    byte[][] colorRanges = new byte[12][];

    colorRanges[0] = new byte[]{95, 0, 6};
    colorRanges[1] = new byte[]{0, 0, 0};
    colorRanges[2] = new byte[]{-108, 13, 22};
    colorRanges[3] = new byte[]{54, 54, 54};
    colorRanges[4] = new byte[]{119, 10, 17};
    colorRanges[5] = new byte[]{37, 37, 37};
    colorRanges[6] = new byte[]{-70, 11, 23};
    colorRanges[7] = new byte[]{70, 70, 70};
    colorRanges[8] = new byte[]{-47, 27, 39};
    colorRanges[9] = new byte[]{98, 98, 98};
    colorRanges[10] = new byte[]{-25, 39, 52};
    colorRanges[11] = new byte[]{112, 112, 112};

    return colorRanges;
  }

  public final byte[][] getExtendedColors()
  {
    byte[][] colorRanges = new byte[18][];
    colorRanges[0] = new byte[]{-127, 78, 0};
    colorRanges[1] = new byte[]{95, 0, 6};
    colorRanges[2] = new byte[]{-95, 96, 0};
    colorRanges[3] = new byte[]{119, 10, 17};
    colorRanges[4] = new byte[]{-59, 118, 0};
    colorRanges[5] = new byte[]{-108, 13, 22};
    colorRanges[6] = new byte[]{-20, -115, 0};
    colorRanges[7] = new byte[]{-70, 11, 23};
    colorRanges[8] = new byte[]{-4, -72, 82};
    colorRanges[9] = new byte[]{-47, 27, 39};
    colorRanges[10] = new byte[]{0, 0, 0};
    colorRanges[11] = new byte[]{95, 0, 6};
    colorRanges[12] = new byte[]{37, 37, 37};
    colorRanges[13] = new byte[]{119, 10, 17};
    colorRanges[14] = new byte[]{70, 70, 70};
    colorRanges[15] = new byte[]{-70, 11, 23};
    colorRanges[16] = new byte[]{98, 98, 98};
    colorRanges[17] = new byte[]{-47, 27, 39};

    return colorRanges;
  }

  public final byte[] getActionTable()
  {
    byte[] actions = new byte[25];

    actions[1] = 1;
    actions[2] = 2;
    actions[3] = 3;
    actions[4] = 8;
    actions[5] = 9;
    actions[6] = 10;
    actions[7] = 11;
    actions[8] = 16;
    actions[9] = 17;
    actions[10] = 18;
    actions[11] = 19;
    actions[12] = 21;
    actions[13] = 22;
    actions[14] = 23;
    actions[15] = 24;
    actions[16] = 25;
    actions[17] = 26;
    actions[18] = 27;
    actions[19] = 28;
    actions[20] = 29;
    actions[21] = 30;
    actions[22] = 31;
    actions[23] = 8;
    actions[24] = 16;

    return actions;
  }

  public final int getStatsIndex()
  {
    int index = 1;

    // dataFile only ever holds one of these literals, so identity comparison is enough
    if (dataFile == "/dtat")
    {
      index = 4;
    }
    else if (dataFile == "/gtat")
    {
      index = 2;
    }
    else if (dataFile == "/ftat")
    {
      index = 3;
    }

    return index;
  }

	public final void loadSkeleton(int i, byte[] faketable) {
		String skeletonCpf = "/skeleton.cpf";
		String sprMac = "/skeleton.spr";
		// Only teams 1 to 4 set kitId. Other values load the skeleton art and leave kitId
		// unchanged.
		switch (i) {
			case 1:
				skeletonCpf = "/skeleton.cpf";
				sprMac = "/skeleton.spr";
				kitId = 3;
				break;
			case 2:
				skeletonCpf = "/greenskins.cpf";
				sprMac = "/greenskins.spr";
				kitId = 5;
				break;
			case 3:
				skeletonCpf = "/frozenhell.cpf";
				sprMac = "/frozenhell.spr";
				kitId = 6;
				break;
			case 4:
				skeletonCpf = "/darkteam.cpf";
				sprMac = "/darkteam.spr";
				kitId = 7;
				break;
			default:
				break;
		}
		loadSpriteGroup(2, new String[]{skeletonCpf}, sprMac, null, faketable, false);
	}

	public final void runLoadStep(byte[] faketable) {
		String[] cpfReturns = new String[]{
				"/arms.cpf",
				"/legs.cpf",
				"/pelvis.cpf",
				"/torso.cpf",
				"/head.cpf"
		};
		// The last argument of the sheet loads indexes this list: 0 arms, 1 legs, 3 torso, 4 head.
		// Pelvis (2) is never reloaded here.
		int[] animationAmounts = readFrameCounts(cpfReturns);
		int[] frameSize = new int[]{1, 1};
		// Does one step per call and advances loadStep. Steps 6 and 7 fall through to the merge
		// below. Step 8 sleeps one second and hands off via confirmAction without advancing.
		switch (loadStep) {
			case 0:
				nextStep();
				return;

			case 1:
				loadSpriteGroup(0, cpfReturns, "/ronaldo.spr", null, faketable, false);
				System.gc();
				nextStep();
				return;

			case 2:
				getBaseColors();
				getExtendedColors();
				cloneSpriteGroup(0, 1);
				cloneSpriteGroup(0, 1);
				nextStep();
				return;

			case 3: {
				byte[][] dailyTips = getBaseColors();
				getExtendedColors();
				// The swap sheet is loaded first but stored after the plain arms sheet.
				Image[] imgArray = loadSheetAt("/arms_swap.cpf", dailyTips, faketable, 1, animationAmounts, 0, false);
				storeImages(1, animationAmounts, 0, loadSheetAt("/arms.cpf", dailyTips, faketable, 1, animationAmounts, 0, false));
				storeImages(1, animationAmounts, 0, imgArray);
				nextStep();
				return;
			}

			case 4: {
				byte[][] dailyTips = getBaseColors();
				getExtendedColors();
				Image[] imgArray = loadSheetSized("/torso.cpf", dailyTips, faketable, frameSize, animationAmounts, 3, false);
				storeImages(1, animationAmounts, 3, imgArray);
				storeImages(1, animationAmounts, 3, imgArray);
				nextStep();
				return;
			}

			case 5: {
				getBaseColors();
				Image[] imgArray = loadSheetSized("/legs.cpf", getExtendedColors(), faketable, frameSize, animationAmounts, 1, false);
				storeImages(1, animationAmounts, 1, imgArray);
				storeImages(1, animationAmounts, 1, imgArray);
				nextStep();
				return;
			}

			case 6: {
				Image[] imgArray = loadSheetSized("/head_swap.cpf", null, faketable, frameSize, animationAmounts, 4, false);
				storeImages(1, animationAmounts, 4, imgArray);
				storeImages(1, animationAmounts, 4, imgArray);
				break;
			}

			case 7:
				break;

			case 8:
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				splashLocked = false;
				confirmAction();
				return;

			default:
				return;
		}
		mergeSpriteGroup(0, 1);
		mergeSpriteGroup(0, 1);
		nextStep();
	}

	public final void placeSprites(int i) {
		loadAvatar(i, 6);
		loadIcon(i, 4);
		loadAvatar(0, 5);
		loadIcon(0, 3);
		loadAvatar(-1, 11);
	}

	public final void nextStep() {
		loadStep++;
	}

	/**
	 * Entering state 13 restarts the match loading and sets up a new match. A saved match that
	 * the player chose to continue in state 22 is then restored with its score, half and clock,
	 * and its save is used up.
	 */
	public final void resetMatch() {
		loadStep = 0;
		initMatch();
		if (hasSaveGame == confirmPending && loadGame()) {
			deleteSave();
			resetLayout();
			startKickoff(stageType);
		}
	}

	public final void loadMatchStep() {
		loadTotal = 7;
		System.gc();
		try {
			// An exception skips nextStep, so the failing step runs again on the next call. Sprite
			// sets are loaded only while null and kept across matches; a new team drops the goal.
			switch (loadStep) {
				case 0:
					nextStep();
					break;
				case 1:
					stepCounter = getStatsIndex();
					// Reloads the team art only when it is missing or the team changed since the
					// last load.
					if (imageGroups[2] == null || lastSelection != stepCounter) {
						loadSkeleton(stepCounter, getActionTable());
						imageGroups[1] = null;
					}
					lastSelection = stepCounter;
					nextStep();
					break;
				case 2:
					nextStep();
					break;
				case 3:
					currentIndex = frameCount;
					nextStep();
					break;
				case 4:
					if (imageGroups[2] == null) {
						imageGroups[2] = loadSingleSheet("/ball.cpf", false);
					}
					nextStep();
					System.gc();
					break;
				case 5:
					if (imageGroups[1] == null) {
						switch (stepCounter) {
							// The team number picks the goal sheet. Teams 1 and 2 use goal2 and
							// goal1 respectively; other values leave the goal unset.
							case 1:
								imageGroups[1] = loadSingleSheet("/goal2.cpf", true);
								break;
							case 2:
								imageGroups[1] = loadSingleSheet("/goal1.cpf", true);
								break;
							case 3:
								imageGroups[1] = loadSingleSheet("/goal3.cpf", true);
								break;
							case 4:
								imageGroups[1] = loadSingleSheet("/goal4.cpf", true);
								break;
							default:
								break;
						}
					}
					nextStep();
					break;
				case 6:
					loadImage(1, "button1");
					loadImage(2, "hud");
					loadImage(7, "scoreboard");
					nextStep();
					break;
				case 7:
					placeSprites(stepCounter);
					loadIceAssets();
					loadIcon(0, 8);
					loadIcon(frameCount + 1, 9);
					view.getWidth();
					view.getHeight();
					System.gc();
					cameraX = 0;
					cameraY = 0;
					nextStep();
					if (imageGroups[0] == null) {
						imageGroups[0] = loadSingleSheet("/playerindicator.cpf", false);
					}
					setState(15);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	public static final void initSkeletonStats() {
		enemyY = new int[19];
		enemyY[10] = 21;
		enemyY[9] = 50;
		enemyY[4] = intToFixed(10);
		enemyY[5] = intToFixed(40);
		enemyY[6] = intToFixed(12);
		enemyY[7] = intToFixed(10);
		enemyY[8] = intToFixed(140);
		enemyY[0] = intToFixed(2);
		enemyY[1] = intToFixed(3);
		enemyY[2] = intToFixed(1);
		enemyY[3] = intToFixed(18);
		enemyY[11] = intToFixed(12);
		enemyY[12] = 4;
		enemyY[13] = intToFixed(12);
		enemyY[14] = 6;
		enemyY[15] = 2;
		enemyY[17] = 1966114;
		enemyY[16] = 1441832;
		enemyY[18] = 786460;
	}

	public static final void initGreenskinsStats() {
		enemyY = new int[19];
		enemyY[10] = 21;
		enemyY[9] = 50;
		enemyY[4] = intToFixed(10);
		enemyY[5] = intToFixed(40);
		enemyY[6] = intToFixed(12);
		enemyY[7] = intToFixed(10);
		enemyY[8] = intToFixed(140);
		enemyY[0] = intToFixed(2);
		enemyY[1] = intToFixed(3);
		enemyY[2] = intToFixed(1);
		enemyY[3] = intToFixed(18);
		enemyY[11] = intToFixed(12);
		enemyY[12] = 4;
		enemyY[13] = intToFixed(12);
		enemyY[14] = 6;
		enemyY[15] = 2;
		enemyY[17] = 1966114;
		enemyY[16] = 1441832;
		enemyY[18] = 786460;
	}

	public static final void initDarkTeamStats() {
		enemyY = new int[19];
		enemyY[10] = 21;
		enemyY[9] = 35;
		enemyY[4] = intToFixed(10);
		enemyY[5] = intToFixed(40);
		enemyY[6] = intToFixed(12);
		enemyY[7] = intToFixed(7);
		enemyY[8] = intToFixed(100);
		enemyY[0] = intToFixed(2);
		enemyY[1] = intToFixed(5);
		enemyY[2] = intToFixed(1);
		enemyY[3] = intToFixed(30);
		enemyY[11] = intToFixed(12);
		enemyY[12] = 3;
		enemyY[13] = intToFixed(12);
		enemyY[14] = 6;
		enemyY[15] = 2;
		enemyY[17] = 2621480;
		enemyY[16] = 2359337;
		// Unlike the other three teams, this one leaves entry 18 at zero.
		enemyY[18] = 0;
	}

	public static final void initFrozenHellStats() {
		enemyY = new int[19];
		enemyY[10] = 21;
		enemyY[9] = 50;
		enemyY[4] = intToFixed(10);
		enemyY[5] = intToFixed(40);
		enemyY[6] = intToFixed(12);
		enemyY[7] = intToFixed(10);
		enemyY[8] = intToFixed(140);
		enemyY[0] = intToFixed(2);
		enemyY[1] = intToFixed(3);
		enemyY[2] = intToFixed(1);
		enemyY[3] = intToFixed(18);
		enemyY[11] = intToFixed(12);
		enemyY[12] = 4;
		enemyY[13] = intToFixed(12);
		// Entries 14 and 15 are zero here, while the other tables use 6 and 2.
		enemyY[14] = 0;
		enemyY[15] = 0;
		enemyY[17] = 1966114;
		enemyY[16] = 1441832;
		enemyY[18] = 786460;
	}

	public final void initMatch() {
		currentStage = 0;
		stepCounter = getStatsIndex();
		seed = 0;
		elapsedSegment = 0L;
		introShown = false;
		isDead = false;
		aggression = 0;
		aiLevel = 0;
		aiDelay = 0;
		goalTime = 0L;
		kickTime = 0L;
		// Arrays are allocated only once and reused by later matches. initMatch resets the scalars
		// but not the array contents.
		if (boardCells == null) {
			boardCells = new int[3];
		}
		if (velocity == null) {
			velocity = new int[3];
		}
		if (columnWidths == null) {
			int[] widths = new int[3];
			// Only element 2 starts non-zero, at 1 in fixed point.
			widths[2] = intToFixed(1);
			columnWidths = widths;
		}
		if (itemIds == null) {
			itemIds = new int[3];
		}
		if (playerData == null) {
			playerData = new int[9];
		}
		if (passCandidates == null) {
			passCandidates = new int[3];
		}
		if (enemyTarget == null) {
			enemyTarget = new int[3];
		}
		if (flags == null) {
			flags = new int[4];
		}
		if (awayHistory == null) {
			awayHistory = new int[4];
		}
		// The play area is capped at 515 x 320 regardless of the view size.
		comboCount = Math.min(view.getWidth(), 515);
		focusIndex = Math.min(view.getHeight(), 320);
		isDead = false;
		if (enemyX == null) {
			enemyX = readIntArray("/rtat");
		}
		// These are reference comparisons, so they match only when dataFile holds one of these
		// same literals. The stat table is rebuilt only when it is missing or lastSelection names
		// a different team.
		if (dataFile == "/stat") {
			if (enemyY == null || lastSelection != 1) {
				initSkeletonStats();
			}
		} else if (dataFile == "/gtat") {
			if (enemyY == null || lastSelection != 2) {
				initGreenskinsStats();
			}
		} else if (dataFile == "/ftat") {
			if (enemyY == null || lastSelection != 3) {
				initFrozenHellStats();
			}
		} else if (dataFile == "/dtat" && (enemyY == null || lastSelection != 4)) {
			initDarkTeamStats();
		}
		matchCount = 0;
		matchesPlayed = 0;
		if (carRows == null) {
			carRows = new int[5][22];
		}
		if (aiRows == null) {
			aiRows = new int[5][22];
		}
		if (playerState == null) {
			playerState = new int[13];
		}
		if (boxCoords == null) {
			loadShapes();
		}
		resetLayout();
		// Either 0 or 1, and it picks which side kicks off.
		stageType = (byte) Math.abs(System.currentTimeMillis() % 2L);
		startKickoff(stageType);
		if (lastKeyX == -1) {
			computeWidths((byte) 1);
		}
		// The side 0 team is rebuilt whenever the selected team differs from lastSelection.
		if (ballState == -1 || lastSelection != stepCounter) {
			computeWidths((byte) 0);
		}
		clampCamera();
	}

	public final void positionGoalkeepers() {
		// Field 15 of row 4 is 1 for the keeper placed at homeLeftX facing +1, and 0 for the one
		// at homeRightX facing -1. aggression 1 swaps which side gets which end.
		if (aggression != 1) {
			awayBase = homeLeftX;
			homeBase = homeRightX;
			carRows[4][15] = 1;
			carRows[4][0] = intToFixed(homeLeftX);
			carRows[4][1] = intToFixed(185);
			carRows[4][6] = intToFixed(1);
			carRows[4][9] = 2;
			aiRows[4][15] = 0;
			aiRows[4][0] = intToFixed(homeRightX);
			aiRows[4][1] = intToFixed(185);
			aiRows[4][6] = intToFixed(-1);
			aiRows[4][9] = 2;
			return;
		}
		homeBase = homeLeftX;
		awayBase = homeRightX;
		aiRows[4][15] = 1;
		aiRows[4][0] = intToFixed(homeLeftX);
		aiRows[4][1] = intToFixed(185);
		aiRows[4][6] = intToFixed(1);
		aiRows[4][9] = 2;
		carRows[4][15] = 0;
		carRows[4][0] = intToFixed(homeRightX);
		carRows[4][1] = intToFixed(185);
		carRows[4][6] = intToFixed(-1);
		carRows[4][9] = 2;
	}

	public final void setupKickoff(byte side) {
		activeSide = side;
		bonusLevel = 0;
		activeCar = 0;
		activePlayer = 0;
		int otherSide = side == 1 ? 0 : 1;
		int[][] team = getTeam(side);
		int[][] opponents = getTeam((byte) otherSide);
		// keep every outfield player inside its own half
		for (int p = 0; p < team.length - 1; p++) {
			if (opponents[4][15] == 0) {
				opponents[p][6] = intToFixed(-1);
				team[p][6] = intToFixed(1);
				// Fields 18/19 hold each player's base x/y. x is clamped to its own half, leaving
				// centerGap clear around midlineX. With midlineX 240 and centerGap 40, the limits
				// are 220 and 260.
				opponents[p][0] = Math.max(opponents[p][18], intToFixed(GameScreen2.midLineX + (GameScreen2.circleWidth >> 1)));
				team[p][0] = Math.min(team[p][18], intToFixed(GameScreen2.midLineX - (GameScreen2.circleWidth >> 1)));
			} else {
				opponents[p][6] = intToFixed(1);
				team[p][6] = intToFixed(-1);
				opponents[p][0] = Math.min(opponents[p][18], intToFixed(GameScreen2.midLineX - (GameScreen2.circleWidth >> 1)));
				team[p][0] = Math.max(team[p][18], intToFixed(GameScreen2.midLineX + (GameScreen2.circleWidth >> 1)));
			}
			opponents[p][1] = opponents[p][19];
			team[p][1] = team[p][19];
		}
		// Subtraction binds tighter than >>, so this is the pitch centre. A pitch from 20 to 460
		// gives 20 + 220 = 240.
		team[0][0] = intToFixed(GameScreen2.leftGoalLineTopX + (GameScreen2.rightGoalLineTopX - GameScreen2.leftGoalLineTopX >> 1));
		team[0][1] = intToFixed(centerX);
		awayPassTarget = -1;
		attackerSide = -1;
		int[] kickDir;
		if (side == 0) {
			hintDelay = 3000L;
			// nextInt() % 3 lies in -2..2, so the receiver is player 1, 2 or 3.
			int receiver = Math.abs(random.nextInt() % 3) + 1;
			kickDir = normalize(subtract(headVector(team[receiver]), headVector(team[0])));
			awayPassTarget = (byte) receiver;
		} else {
			// Side 1 always aims its kickoff at player 1.
			kickDir = normalize(subtract(headVector(team[1]), headVector(team[0])));
			attackerSide = 1;
		}
		team[0][6] = kickDir[0];
		team[0][7] = kickDir[1];
		playerState[9] = 1;
		applySteering();
	}

	public final void startKickoff(byte side) {
		cameraX = 0;
		cameraY = 0;
		boardWidth = 0;
		awayCooldown = 0;
		delayCounter = maxEnergy;
		resetTeams();
		positionGoalkeepers();
		// Must follow positionGoalkeepers, which sets row 4 field 15 that setupKickoff reads to
		// decide facing and halves.
		setupKickoff(side);
		isTackling = false;
		actionPending = false;
		isThrowIn = false;
		enemyPending = false;
		view.refresh();
	}

	public final void loadFonts() {
		spriteImages = loadNumberedFrames("window");
		fontImages = new Image[3][];
		try {
			// Each copy recolours the font's 85,85,85 pixels. Bytes are signed, so -1 is 255 and
			// -16 is 240.
			byte[][] whiteColors = {{85, 85, 85}, {-1, -1, -1}};
			fontImages[0] = loadSheetsBasic(new String[]{"/font.cpf"}, whiteColors, null, -1, false);
			byte[][] orangeColors = {{85, 85, 85}, {-16, 121, 2}};
			fontImages[1] = loadSheetsBasic(new String[]{"/font.cpf"}, orangeColors, null, -1, false);
			byte[][] redColors = {{85, 85, 85}, {-1, 0, 0}};
			fontImages[2] = loadSheetsBasic(new String[]{"/font.cpf"}, redColors, null, -1, false);
			// Line height comes from glyph image 1, and character width is the width of image 0
			// split into 15 columns. If loading fails, the remaining font slots stay null.
			lineHeight = fontImages[0][1].getHeight();
			pageWidth = fontImages[0][0].getWidth() / 15;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Direction bytes: high nibble 0x10 up / 0x20 down, low nibble 1 right / 2 left.
	public static final boolean isDirUp(byte dir) {
		return (dir & 0xf0) == 16;
	}

	public static final boolean isDirDown(byte dir) {
		return (dir & 0xf0) == 32;
	}

	public static final boolean isDirRight(byte dir) {
		return (dir & 0xf) == 1;
	}

	public static final boolean isDirLeft(byte dir) {
		return (dir & 0xf) == 2;
	}

	public static final byte withDirUp(byte dir) {
		return (byte) (dir & 0xf | 0x10);
	}

	public static final byte withDirDown(byte dir) {
		return (byte) (dir & 0xf | 0x20);
	}

	public static final byte withDirRight(byte dir) {
		return (byte) (dir & 0xf0 | 1);
	}

	public static final byte withDirLeft(byte dir) {
		return (byte) (dir & 0xf0 | 2);
	}

	/**
	 * Side 1 maps state 1 to 0 and every other state to 1. Side 0 always maps to 2, and any other
	 * side to 0.
	 */
	public static final int controlMode(byte side, byte state) {
		if (side == 1) {
			if (state == 1) {
				return 0;
			}
			if (state == 4) {
				return 1;
			}
			return 1;
		}
		if (side == 0) {
			return 2;
		}
		return 0;
	}

	public final int getTeamSize(byte side) {
		if (side == 1) {
			return carRows.length;
		}
		if (side == 0) {
			return aiRows.length;
		}
		return 0;
	}

	public final int[][] getTeam(byte side) {
		if (side == 1) {
			return carRows;
		}
		if (side == 0) {
			return aiRows;
		}
		return null;
	}

	public static final int[] getPlayer(byte side, byte index) {
		if (side == 1) {
			return carRows[index];
		}
		if (side == 0) {
			return aiRows[index];
		}
		return null;
	}

	public static final int getPlayerValue(byte side, byte index, int field) {
		if (side == 1) {
			return carRows[index][field];
		}
		if (side == 0) {
			return aiRows[index][field];
		}
		return 0;
	}

	public static final int getTeamStat(byte side, int stat) {
		if (side == 1) {
			// Side 1 reads enemyX (loaded from "/rtat") and side 0 reads enemyY. For side 1, stat
			// 1 is reported 2 fixed units lower. Any other side gets 0.
			if (stat == 1) {
				return enemyX[stat] - intToFixed(2);
			}
			return enemyX[stat];
		}
		if (side == 0) {
			return enemyY[stat];
		}
		return 0;
	}

	public final int getPlayerX(byte side, byte index) {
		return fixedToInt(getPlayer(side, index)[0]);
	}

	public final int getPlayerY(byte side, byte index) {
		return fixedToInt(getPlayer(side, index)[1]);
	}

	public final byte getPlayerState(byte side, byte index) {
		return (byte) getPlayer(side, index)[9];
	}

	public final byte getPlayerTarget(byte side, byte index) {
		return (byte) getPlayer(side, index)[10];
	}

	public final void setPlayerTarget(byte side, byte index, int target) {
		getPlayer(side, index)[10] = target;
	}

	public final void setPlayerState(byte side, byte index, int state) {
		getPlayer(side, index)[9] = state;
	}

	public static final byte getDirection(int[] player) {
		int[] heading = tailVector(player);
		byte dir = 0;
		// A component counts as movement only beyond ±180. A heading of (200, -50) gives right
		// only, 0x01.
		if (heading[0] >= 181) {
			dir = withDirRight((byte) 0);
		} else if (heading[0] <= -181) {
			dir = withDirLeft((byte) 0);
		}
		if (heading[1] >= 181) {
			dir = withDirDown(dir);
		} else if (heading[1] <= -181) {
			dir = withDirUp(dir);
		}
		return dir;
	}

	public final byte getPlayerDirection(byte side, byte index) {
		return getDirection(getPlayer(side, index));
	}

	public final int getBallX() {
		return fixedToInt(playerState[0]);
	}

	public final int getPlayerFrame(byte side, byte index) {
		if (side == 1) {
			return carRows[index][13];
		}
		// Any side other than 1 reads aiRows.
		return aiRows[index][13];
	}

	public final int getBallY() {
		return fixedToInt(playerState[1]);
	}

	public final int getBallHeight() {
		return fixedToInt(playerState[2]);
	}

	public final byte getBallMode() {
		return (byte) playerState[9];
	}

	public final int getPlayerSize(byte side) {
		return fixedToInt(getTeamStat(side, 3));
	}

	public final int getMargin() {
		return 8;
	}

	public final int getDefaultMargin() {
		return getMargin();
	}

	public final void clearVelocity() {
		velocity[0] = 0;
		velocity[1] = 0;
		velocity[2] = 0;
	}

	// Inserts an entry into the depth-sorted draw list, shifting the later entries down.
	public final void insertDrawOrder(int id, int depth) {
		byte carriedId = -1;
		int carriedDepth = 1000;
		boolean inserted = false;
		for (int i = 0; i < pieceTypes.length; i++) {
			if (inserted) {
				byte nextId = pieceTypes[i];
				int nextDepth = pieceCounts[i];
				pieceTypes[i] = carriedId;
				pieceCounts[i] = carriedDepth;
				carriedId = nextId;
				carriedDepth = nextDepth;
			}
			if (depth < pieceCounts[i] && !inserted) {
				carriedId = pieceTypes[i];
				carriedDepth = pieceCounts[i];
				pieceTypes[i] = (byte) id;
				pieceCounts[i] = depth;
				inserted = true;
			}
		}
	}

	public final void sortDrawOrder() {
		for (int i = 0; i < pieceTypes.length; i++) {
			pieceTypes[i] = -1;
			pieceCounts[i] = 1000;
		}
		// Ids are 0 for the ball, 10+p for side 1 and 20+p for side 0, with screen y as depth so
		// lower figures are drawn first. Both sides loop to carRows.length, which relies on aiRows
		// having the same row count (both are allocated as [5][22]).
		insertDrawOrder(0, getBallY());
		// The visible rectangle is widened by 10 on every side so sprites straddling the edge
		// still get drawn. With cameraX -100 and a width of 480, x runs from 90 to 590.
		int left = Math.max(-cameraX - 10, 0);
		int top = Math.max(-cameraY - 10, 0);
		int width = comboCount + 20;
		int height = focusIndex + 20;
		for (byte p = 0; p < carRows.length; p++) {
			if (isInRect(getPlayerX((byte) 1, p), getPlayerY((byte) 1, p), left, top, width, height)) {
				insertDrawOrder(10 + p, getPlayerY((byte) 1, p));
			}
			if (isInRect(getPlayerX((byte) 0, p), getPlayerY((byte) 0, p), left, top, width, height)) {
				insertDrawOrder(20 + p, getPlayerY((byte) 0, p));
			}
		}
	}

	public static final boolean isInRect(int x, int y, int left, int top, int width, int height) {
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}

	public final boolean hasBall(byte side, byte index) {
		// Ball mode 1 means the ball is held by activePlayer of activeSide.
		return side == activeSide && getBallMode() == 1 && activePlayer == index;
	}

	public final int[] resolveCollisions(byte side, byte index, byte otherSide, int[] pos) {
		// Contact distance is half of each side's stat 3 (the body size). For example, sizes of 18
		// and 12 give 9 + 6 = 15.
		int minDistance = (getTeamStat(side, 3) >> 1) + (getTeamStat(otherSide, 3) >> 1);
		int count = getTeamSize(otherSide);
		int state = getPlayerValue(side, index, 9);
		for (byte other = 0; other < count; other++) {
			// Skips only the player itself, so teammates collide as well as opponents.
			if (side != otherSide || index != other) {
				int[] offset = subtract(pos, headVector(getPlayer(otherSide, other)));
				int distance;
				if ((distance = length(offset)) < minDistance) {
					// In state 3, touching anyone but row 4 is a tackle rather than a push. If
					// field 2 has run out on side 0, field 11 is cleared instead; side 1 never
					// takes that branch.
					if (state == 3 && other != 4) {
						if (getPlayerValue(side, index, 2) <= 0 && side != 1) {
							getPlayer(side, index)[11] = 0;
						} else {
							// Players already in state 3 or 4 are not knocked down again.
							if (getPlayerValue(otherSide, other, 9) != 4 && getPlayerValue(otherSide, other, 9) != 3) {
								knockDown(otherSide, other, side);
							}
							if (hasBall(otherSide, other)) {
								setPhase(side, index);
							}
						}
					} else {
						// Pushes the position out along the separating vector by exactly the
						// overlap. For example, a distance of 10 against a contact distance of 15
						// moves it 5 away.
						pos = add(pos, clampLength(offset, minDistance - distance));
					}
				}
			}
		}
		return pos;
	}

	public final int[] movePlayer(byte side, byte index) {
		int[] player = getPlayer(side, index);
		int[] step = midVector(player);
		// When blocked, any side other than the high nibble of controllingSide has its step
		// shortened by bonusScore whole units, never below zero. A length of 5 with bonusScore 2
		// leaves 3.
		if (controllingSide >> 4 != side && blocked) {
			step = clampLength(step, intToFixed(Math.max(0, fixedToInt(length(step)) - bonusScore)));
		}
		int[] target = add(headVector(player), step);
		// The controlled side 1 player arriving within 10 units of the cursor on both axes
		// completes the pending pass and enters state 4.
		if (lostFocus && side == 1 && index == activeCar && isBetween(getPlayerX(side, index), cursorX - 10, cursorX + 10) && isBetween(getPlayerY(side, index), cursorY - 10, cursorY + 10)) {
			hasSaved = true;
			confirmShown = true;
			lostFocus = false;
			kickStamp = System.currentTimeMillis();
			flags[3] = 0;
			columnCount++;
			setPlayerState((byte) 1, activeCar, (byte) 4);
		}
		// Side 1 is resolved first, then side 0, so the side 0 push wins if the two disagree.
		return resolveCollisions(side, index, (byte) 0, resolveCollisions(side, index, (byte) 1, target));
	}

	public final byte pickBestCell (byte side) {
		int    slots   = getTeamSize (side);
		byte   bestIdx = -1;
		byte   i       = 0;
		// The last slot is never a candidate. Only a strictly lower cost replaces the current
		// best, so ties keep the earlier slot. Returns -1 when no slot qualifies.
		while (i < slots - 1) { // skip kicker slot (slots-1)
			int cost = computeCost (side, i);
			if (getPlayerValue (side, i, 9) != 4
					&& cost != -1) {
				bestIdx = i;
				byte j;
				for (j = (byte) (i + 1); j < slots - 1; j ++) {
					int cost2 = computeCost (side, j);
					if (getPlayerValue (side, j, 9) != 4
							&& cost2 != -1
							&& cost2 < cost) {
						break;
					}
				}
				i = j;
				continue;
			}
			i ++;
		}
		return bestIdx;
	}

	public final int computeCost (byte side, byte index) {
		int[] slot     = getPlayer (side, index);
		int[] ball;
		// While a player holds the ball, cost is measured from that holder's slot rather than from
		// the loose-ball state.
		if( playerState[9] == 1 ){
			ball = getPlayer (activeSide, activePlayer);
		} else{ ball = playerState; }
		// -1 marks a slot that isRange puts within reach of the ball's path. Otherwise the cost is
		// the length of the slot offset rejected against the ball's tail vector.
		if (isWithinRange (headVector (ball), tailVector (ball), headVector (slot))) {
			return -1;
		}
		return length (reject (subtract (headVector (slot), headVector (ball)), tailVector (ball)));
	}

	public final void setPhase (byte phase1, byte target) {
		if (target == 4) {
			int    effect;
			int    result;
			// The roll is 0..99 from the clock. With stat 15 equal to 5: below 10 gives 1, 10..49
			// gives 2, 50..99 gives 0.
			if ((effect = Math.abs ((int) (System.currentTimeMillis () % 100L))) < 15 - getTeamStat (phase1, 15)) {
				result = 1;
			} else if (effect < getTeamStat (phase1, 15) * 10) {
				result = 2;
			} else {
				result = 0;
			}
			// A shield forces result 2 and is used up by this one roll.
			if (isShielded) {
				isShielded = false;
				result = 2;
			}
			switch (result) {
				// Result 0 without a freeze only boosts the ball and keeps possession as it was;
				// result 1 returns with no change at all.
				case 0:
					if (! frozen) {
						isBoosted = true;
						applySteering ();
						return;
					}
					hintDelay = 5000L;
					break;
				case 1:
					return;
				case 2:
					hintDelay = 5000L;
					break;
				default:
					break;
			}
		}
		isTackling = false;
		// Possession counters reset only when the side changes, not when the ball passes within
		// one side.
		if (activeSide != phase1) {
			boardWidth  = 0;
			awayCooldown = 0;
			if (phase1 == 0) {
				if (target == 4) {
					delayCounter = maxEnergy;
				}
				// Math.abs of nextInt() % 4 keeps the seed in 0..3.
				seed = Math.abs (random.nextInt () % 4);
				clearTargets ();
			}
		}
		activeSide   = phase1;
		activePlayer = target;
		playerState[9] = 1;
		if (phase1 == 1) {
			setActiveCar (activePlayer);
		}
		if (phase1 == 0 && activeCar != findNearest ((byte) 1)) {
			releasedKey  = 48;
			heldKey = 48;
			handleKeyInput ();
		}
		awayPassTarget = -1;
		attackerSide   = -1;
		applySteering ();
	}

	public final boolean isSafe (byte ownSide, int x, int y) {
		if (getPlayer (ownSide, (byte) 4)[15] == 0) {
			return isNearRightRail (x, y);
		}
		return isNearLeftRail (x, y);
	}

	public final byte tryAttack (byte side) {
		if (! isSafe (side, getBallX (), getBallY ())) {
			return -1;
		}
		int tx; int ty; int tw; int th;
		int radius  = (getTeamStat (side, 3) >> 1)
				+ (intToFixed (getMargin ()) >> 1);
		int[] goal = getPlayer (side, (byte) 4);
		int[] target;
		(target = headVector (playerState))[2] = 0;
		if (getPlayerState (side, (byte) 4) == 5
				&& goal[10] >= 1) {
			// The sign of goal[7] decides whether the box lies above the slot y or starts at it.
			// The box always extends tw to the left of the slot x.
			if (goal[7] < 0) {
				// Stat 16 and 17 pack width in the high 16 bits and height in the low 16. For
				// example, 0x0014000A gives tw 20 and th 10.
				tw = getTeamStat (side, 16) >> 16;
				th = getTeamStat (side, 16) & 0xFFFF;
				ty = getPlayerY (side, (byte) 4) - th;
			} else {
				tw = getTeamStat (side, 17) >> 16;
				th = getTeamStat (side, 17) & 0xFFFF;
				ty = getPlayerY (side, (byte) 4);
			}
			tx = getPlayerX (side, (byte) 4) - tw;
			if (isInRect (getBallX (), getBallY (), tx, ty, tw, th)) {
				setPhase (side, (byte) 4);
				return 4;
			}
		} else {
			int dist;
			if ((dist = length (subtract (target, headVector (goal))))
					< radius
					&& playerState[2] < intToFixed (40)) {
				setPhase (side, (byte) 4);
				return 4;
			}
		}
		return -1;
	}

	public final byte tryPass (byte side) {
		int radius = (getTeamStat (side, 3) >> 1)
				+ (intToFixed (getMargin ()) >> 1);
		int slots = getTeamSize (side);
		int[] ball;
		(ball = headVector (playerState))[2] = 0;
		// The first slot in index order that is within the radius takes the ball, not the nearest
		// one.
		for (byte i = 0; i <  slots - 1; i ++) {
			int dist;
			if (getPlayerValue (side, i, 9) != 4
					&& (dist = length (
					subtract (ball, headVector (getPlayer (side, i)))))
					< radius) {
				setPhase (side, i);
				return i;
			}
		}
		return tryAttack (side);
	}

	public final void tryManeuvers () {
		// Side 1 gets the first chance; side 0 is tried only when side 1 took nothing.
		if (tryPass ((byte) 1) != -1) {
			return;
		}
		tryPass ((byte) 0);
	}

	public final void steerStraight () {
		int[]  active = getPlayer (activeSide, activePlayer);
		if (getPlayerState (activeSide, activePlayer) == 5) {
			return;
		}
		// Straight steering places the ball 5 units high, half of stat 3 ahead in the slot's
		// facing.
		int carSpeed = 5;
		int[] aim    = headVector (active);
		if (active[15] == 1)  {
			aim[0] += getTeamStat (activeSide, 3) >> 1;
		} else {
			aim[0] -= getTeamStat (activeSide, 3) >> 1;
		}
		aim[2] = intToFixed (carSpeed);
		playerState[0] = aim[0];
		playerState[1] = aim[1];
		playerState[2] = aim[2];
	}

	public final void updateCarState () {
		boardDepth = 0;
		playerState[6] = getPlayer (activeSide, activePlayer)[6];
		playerState[7] = getPlayer (activeSide, activePlayer)[7];
		playerState[8] = 0;
		playerState[3] = 0;
		playerState[4] = 0;
		playerState[5] = 0;
		// Slot 4 uses straight steering. Other holders place the ball ahead along their tail by
		// the margin radius.
		if (activePlayer == 4) {
			steerStraight ();
			return;
		}
		int[] active = getPlayer (activeSide, activePlayer);
		int   marginRadius = (getTeamStat (activeSide, 3) >> 1) +
				(intToFixed (getMargin ()) >> 1);
		int[] target = add (headVector (active), scale (tailVector  (active), marginRadius));
		if (isDirDown (getPlayerDirection (activeSide, activePlayer))) {
			target[1] -= intToFixed (getMargin ()) >> 1;
		}
		if (activeSide == 0 && stepCounter == 3) {
			if (isDirRight (getPlayerDirection (activeSide, activePlayer))) {
				target[0] += intToFixed (getMargin ()) >> 1;
			}
			if (isDirLeft (getPlayerDirection (activeSide, activePlayer))) {
				target[0] -= intToFixed (getMargin ()) >> 1;
			}
		}
		playerState[0] = target[0];
		playerState[1] = target[1];
		playerState[2] = 0;
	}

	public final void applySteering () {
		if (playerState[9] == 1) {
			updateCarState ();
			return;
		}
		int   drag = 80;
		int[] vel  = midVector (playerState);
		// Horizontal part of the velocity only
		int[] flat = new int[3];
		flat[0] = vel[0];
		flat[1] = vel[1];
		int speed;
		// Drag of 80 is applied only while the integer speed is nonzero and the ball moves along
		// its tail vector. Any other motion stops outright.
		if (fixedToInt (speed = length (flat)) != 0
				&& dot (flat, tailVector (playerState)) >= 0) {
			int[] dir = normalize (flat);
			dir = scale (dir, -drag);
			vel[0] += dir[0];
			vel[1] += dir[1];
			vel[2] -= boardDepth;
		} else {
			vel[0] = 0;
			vel[1] = 0;
			vel[2] = 0;
		}
		int[] newPos = add (headVector (playerState), vel);
		// sideOffset is half the frame size in pixels, so the ball's edge, not its centre, meets
		// walls.
		int   sideOffset = fixedToInt (intToFixed (getMargin ()) >> 1);
		if (fixedToInt (newPos[1]) <= GameScreen2.outerTopY + sideOffset) {
			tailVector (playerState);
			newPos[1] = intToFixed (GameScreen2.outerTopY + sideOffset);
			newPos[2] = 0;
			vel[0]    = 0;
			vel[1]    = 0;
			vel[2]    = 0;
		} else if (fixedToInt (newPos[1]) >= GameScreen2.outerBottomY - sideOffset) {
			newPos[1] = intToFixed (GameScreen2.outerBottomY - sideOffset);
			newPos[2] = 0;
			vel[0]    = 0;
			vel[1]    = 0;
			vel[2]    = 0;
		}
		if (isBoosted && !frozen) {
			int[] tail = tailVector (playerState);
			vel[0] = - vel[0] / 3;
			vel[1] = vel[1] / 3;
			tail[0] = -tail[0];
			newPos[0] = intToFixed (getBallX () + fixedToInt (vel[0]));
			newPos[1] = intToFixed (getBallY () + fixedToInt (vel[1]));
			newPos[2] = 0;
			playerState[6] = tail[0];
		} else if (fixedToInt (newPos[0]) <= GameScreen2.leftGoalLineTopX + sideOffset) {
			// The side walls slant. Their x is interpolated over y between the top and bottom
			// ends.
			int wallX = interpolate (GameScreen2.leftGoalLineTopX, GameScreen2.outerTopY,
					GameScreen2.leftGoalLineBottomX, GameScreen2.outerBottomY, fixedToInt (newPos[1]));
			if (fixedToInt (newPos[0]) <= wallX + sideOffset) {
				// While frozen, the ball may pass the wall by up to 20 pixels but is held inside
				// the rail span, starting 10 pixels below the rail top.
				if (frozen) {
					newPos[0] = Math.max (newPos[0], intToFixed (GameScreen2.leftGoalLineBottomX - 20));
					int rail = GameScreen2.smallBoxTopY + sideOffset + 10;
					newPos[2] = 0;
					if (fixedToInt (newPos[1]) < rail) {
						newPos[1] = intToFixed (rail);
					} else if (fixedToInt (newPos[1]) > GameScreen2.smallBoxBottomY - sideOffset) {
						newPos[1] = intToFixed (GameScreen2.smallBoxBottomY - sideOffset);
					}
				} else {
					vel[0]    = 0;
					vel[1]    = 0;
					vel[2]    = 0;
					newPos[0] = intToFixed (wallX + sideOffset);
					newPos[2] = 0;
				}
			}
		} else if (fixedToInt (newPos[0]) >= GameScreen2.rightGoalLineTopX - sideOffset) {
			int wallX = interpolate (GameScreen2.rightGoalLineTopX, GameScreen2.outerTopY,
					GameScreen2.rightGoalLineBottomX, GameScreen2.outerBottomY, fixedToInt (newPos[1]));
			if (fixedToInt (newPos[0]) >= wallX - sideOffset) {
				if (frozen) {
					newPos[0] = Math.min (newPos[0], intToFixed (GameScreen2.rightGoalLineBottomX + 20));
					int rail = GameScreen2.smallBoxTopY + sideOffset + 10;
					newPos[2] = 0;
					if (fixedToInt (newPos[1]) < rail) {
						newPos[1] = intToFixed (rail);
					} else if (fixedToInt (newPos[1]) > GameScreen2.smallBoxBottomY - sideOffset) {
						newPos[1] = intToFixed (GameScreen2.smallBoxBottomY - sideOffset);
					}
				} else {
					vel[0]    = 0;
					vel[1]    = 0;
					vel[2]    = 0;
					newPos[0] = intToFixed (wallX - sideOffset);
					newPos[2] = 0;
				}
			}
		}
		// While frozen, velocity is replaced by the tail vector times 7 whatever happened above.
		if (frozen) {
			vel = scale (tailVector (playerState), intToFixed (7));
		}
		playerState[3] = vel[0];
		playerState[4] = vel[1];
		playerState[5] = vel[2];
		playerState[0] = newPos[0];
		playerState[1] = newPos[1];
		playerState[2] = newPos[2];
		if (playerState[2] < 0) {
			playerState[2] = 0;
			// Each landing while moving sets the height velocity from boardDepth times 5 and then
			// lowers boardDepth by 70.
			if (fixedToInt (speed) == 0) {
				playerState[5] = 0;
			} else {
				playerState[5] = fixedMul (boardDepth, intToFixed (5));
				boardDepth    -= 70;
			}
		}
		if (fixedToInt (speed) == 0) {
			playerState[2] = 0;
		}
	}

	public final void checkRaceStart () {
		if (playerState[9] == 1 && activePlayer == 4) {
			return;
		}
		// A boost lasts one tick and suppresses the wall check for that tick.
		if (isBoosted) {
			isBoosted = false;
			return;
		}
		int left  = interpolate (GameScreen2.leftGoalLineTopX, GameScreen2.outerTopY,
				GameScreen2.leftGoalLineBottomX, GameScreen2.outerBottomY, getBallY ());
		int right = interpolate (GameScreen2.rightGoalLineTopX, GameScreen2.outerTopY,
				GameScreen2.rightGoalLineBottomX, GameScreen2.outerBottomY, getBallY ());
		int tolerance = fixedToInt (intToFixed (getMargin ())) >> 1;
		if (getBallX () <= left + tolerance) {
			if (isBetween (getBallY (), GameScreen2.smallBoxTopY + tolerance, GameScreen2.smallBoxBottomY - tolerance)
					&& getBallHeight () <= 25) {
				// Which counter a left-wall entry raises swaps when aggression is 1. The right
				// wall mirrors this.
				if (aggression != 1) {
					flipped = false;
					matchesPlayed++;
				} else {
					flipped = true;
					matchCount++;
				}
				frozen      = true;
				initialized = true;
				hintDelay   = 5000L;
				if (soundEnabled) {
					playMusic (1, (byte) 3);
				}
				hintTimer   = 2;
				idleTicks   = 0;
				keyLeftHeld   = true;
				return;
			}
			return;
		}
		if (getBallX () >= right - tolerance) {
			if (isBetween (getBallY (), GameScreen2.smallBoxTopY + tolerance, GameScreen2.smallBoxBottomY - tolerance)
					&& getBallHeight () <= 25) {
				if (aggression != 1) {
					flipped = true;
					matchCount++;
				} else {
					flipped = false;
					matchesPlayed++;
				}
				if (soundEnabled) {
					playMusic (1, (byte) 3);
				}
				hintTimer   = 2;
				frozen      = true;
				initialized = true;
				idleTicks   = 0;
				hintDelay   = 5000L;
				keyLeftHeld   = true;
				return;
			}
			return;
		}
	}

	public final byte findNearest (byte playerSide) {
		int     slots      = getTeamSize (playerSide);
		byte    idx        = -1;
		byte    i          = 0;
		while (i < slots - 1) {
			if (getPlayerValue (playerSide, i, 9) != 4
					&& ! hasBall (playerSide, i)) {
				int trackLimit;
				// The squared pixel distance avoids a square root. The inner loop stops at the
				// first later free slot that is strictly closer, so ties keep the earlier slot.
				if ((trackLimit = (getPlayerX (playerSide, i) - getBallX ())
						* (getPlayerX (playerSide, i) - getBallX ())
						+ (getPlayerY (playerSide, i) - getBallY ())
						* (getPlayerY (playerSide, i) - getBallY ()))
						>= 0) {
					idx = i;
					byte j;
					// Advance to the next free slot that is closer to the ball
					for (j = (byte) (i + 1); j < slots - 1
							&& (getPlayerValue (playerSide, j, 9) == 4
							|| hasBall (playerSide, j)
							|| trackLimit
							<= (getPlayerX (playerSide, j) - getBallX ())
							* (getPlayerX (playerSide, j) - getBallX ())
							+ (getPlayerY (playerSide, j) - getBallY ())
							* (getPlayerY (playerSide, j) - getBallY ())); j ++) {
					}
					i = j;
				}
				continue;
			}
			i ++;
		}
		return idx;
	}

	public final byte findNearestExcluding (byte playerSide) {
		int     slots      = getTeamSize (playerSide);
		byte    idx        = -1;
		byte    i          = 0;
		while (i < slots - 1) {
			if (getPlayerValue (playerSide, i, 9) != 4
					&& (playerSide != 1 || activeCar != i)
					&& ! hasBall (playerSide, i)) {
				int trackLimit;
				if ((trackLimit = (getPlayerX (playerSide, i) - getBallX ())
						* (getPlayerX (playerSide, i) - getBallX ())
						+ (getPlayerY (playerSide, i) - getBallY ())
						* (getPlayerY (playerSide, i) - getBallY ()))
						>= 0) {
					idx = i;
					byte j;
					// Advance to the next free slot that is closer to the ball
					for (j = (byte) (i + 1); j < slots - 1
							&& (getPlayerValue (playerSide, j, 9) == 4
							|| (playerSide == 1 && activeCar == j)
							|| hasBall (playerSide, j)
							|| trackLimit
							<= (getPlayerX (playerSide, j) - getBallX ())
							* (getPlayerX (playerSide, j) - getBallX ())
							+ (getPlayerY (playerSide, j) - getBallY ())
							* (getPlayerY (playerSide, j) - getBallY ())); j ++) {
					}
					i = j;
				}
				continue;
			}
			i ++;
		}
		return idx;
	}

	public final void selectNextCar () {
		byte nextCar = findNearestExcluding ((byte) 1);
		if (nextCar == -1) {
			nextCar = 0;
		}
		setActiveCar (nextCar);
	}

	public final void setActiveCar (byte newCar) {
		if (newCar == -1 || activeCar == newCar) {
			return;
		}
		// The value in column 21 moves with the active car, so at most one car keeps it when
		// flags[0] is 1.
		if (carRows[activeCar][21] != 0
				&& flags[0] == 1) {
			carRows[newCar][21] = carRows[activeCar][21];
			carRows[activeCar][21] = 0;
		}
		// The old car's heading is reset before the switch and the new car's after it.
		setHeading ((byte) 1, activeCar, (byte) 0);
		activeCar = newCar;
		setHeading ((byte) 1, activeCar, (byte) 0);
	}

	public final void planMove (byte side, byte index) {
		int[] active     = getPlayer (activeSide, activePlayer);
		int[] otherSlot  = getPlayer (side, index);
		// A side 0 slot closer than 25 pixels to the holder reacts only while its column 12 is 0.
		// When the slot is that close but column 12 is nonzero, nothing happens.
		if (side == 0
				&& length (subtract (headVector (otherSlot),
						headVector (active)))
						< intToFixed (25)) {
			if (otherSlot[12] == 0) {
				tryIntercept (side, index);
				if (! rollChance (getTeamStat (side, 14)) && ! blocked) {
					// A failed roll marks the slot with -1 and starts a wait taken from stat 9,
					// unless blocked.
					otherSlot[2]  = -1;
					otherSlot[12] = getTeamStat (side, 9);
					return;
				}
				otherSlot[2] = 1;
				return;
			}
		} else {
			executeStep (side, index, activeSide, activePlayer);
		}
	}

	public final boolean hasWinner () {
		// Any difference ends the match: after the second half, after extra time and after the
		// first five penalties each.
		if (matchCount != matchesPlayed) {
			isDead    = true;
			hintDelay = 3000L;
			return true;
		}
		return false;
	}

	public final void updateTick () {
		long delta = 0;
		if (isDead || introShown || midShown || bannerShown || endShown) {
			return;
		}
		if (aggression >= 3) {
			updateBoth ();
			updateOpponent (activeSide);
			return;
		}
		// ---- per-turn AI updates for both teams ----
		if (blocked && bonusScore != 10) {
			bonusScore ++;
		}
		tickStatus ((byte) 1);
		tickStatus ((byte) 0);
		if (activeCar != 4) {
			updateUnit ((byte) 1, activeCar);
		} else {
			updateUnit ((byte) 1);
		}
		if (activeSide == 1) {
			refreshBoard ();
		} else {
			updateAi ();
		}
		runAI ();
		// ---- position/phase post-processing ----
		if (! frozen) {
			updateKeeper ((byte) 1);
			updateKeeper ((byte) 0);
			checkRaceStart ();
		}
		if (getBallMode () == 0 && ! frozen) {
			tryManeuvers ();
		}
		applySteering ();
		updateBoth ();
		int action = flags[3];
		// A lead of two or more for matchesPlayed raises lostFocus once and places the
		// cursor.
		if (! lostFocus && matchesPlayed - matchCount >= 2
				&& ! confirmShown && action == 0) {
			lostFocus = true;
			cursorX = GameScreen2.midLineX;
			cursorY = centerX;
		}
		if (actionPending) {
			// At aggression 2 the limit is two thirds of roundDuration. For example, 90000 gives
			// 60000.
			long phaseLimit = aggression == 2
					? roundDuration * 2L / 3L
					: roundDuration;
			// The remainder up to the limit is credited as delta, time is clamped to the limit and
			// aggression steps up once.
			if (elapsedSegment + damageBurstStartTime >= phaseLimit) {
				delta = phaseLimit - elapsedSegment;
				if (aggression == 2) {
					elapsedSegment = roundDuration * 2L / 3L;
				} else {
					elapsedSegment = roundDuration;
				}
				aggression ++;
				if (aggression == 1) {
					elapsedSegment = 0L;
					introShown  = true;
					keyLeftHeld   = true;
					isThrowIn   = false;
					enemyPending    = false;
					clearFlags ();
				}
				if (aggression == 2) {
					if (! hasWinner ()) {
						elapsedSegment = 180000L;
						midShown    = true;
						keyLeftHeld   = true;
						isThrowIn   = false;
						enemyPending    = false;
					} else {
						elapsedSegment = 180000L;
					}
					clearFlags ();
				}
				if (aggression == 3) {
					// A draw after extra time goes to penalties.
					if (! hasWinner ()) {
						bannerShown = true;
						keyLeftHeld = true;
					}
					clearFlags ();
				}
			} else {
				elapsedSegment += damageBurstStartTime;
				delta = damageBurstStartTime;
			}
			addElapsed (delta);
		}
	}

	public final void addElapsed (long delta) {
		// Elapsed time is credited to whichever side is active. Other values credit nothing.
		if (activeSide == 1) {
			goalTime += delta;
			return;
		}
		if (activeSide == 0) {
			kickTime += delta;
		}
	}

	private boolean isNearLeftRail (int x, int y) {
		if (x > GameScreen2.leftPenaltyBoxBottomX) {
			return false;
		}
		// The y range is narrowed by 10 pixels at each end before the slanted edge is tested.
		if (! isBetween (y, GameScreen2.penaltyBoxBottomY + 10, GameScreen2.penaltyBoxTopY - 10)) {
			return false;
		}
		if (x <= interpolate (GameScreen2.leftPenaltyBoxTopX, GameScreen2.penaltyBoxTopY,
				GameScreen2.leftPenaltyBoxBottomX, GameScreen2.penaltyBoxBottomY, y)) {
			return true;
		}
		return false;
	}


	private boolean isNearRightRail (int x, int y) {
		if (x < GameScreen2.rightPenaltyBoxTopX) {
			return false;
		}
		if (! isBetween (y, GameScreen2.penaltyBoxBottomY + 10, GameScreen2.penaltyBoxTopY - 10)) {
			return false;
		}
		if (x >= interpolate (GameScreen2.rightPenaltyBoxTopX, GameScreen2.penaltyBoxTopY,
				GameScreen2.rightPenaltyBoxBottomX, GameScreen2.penaltyBoxBottomY, y)) {
			return true;
		}
		return false;
	}

	public final boolean loadGame () {
		try {
			RecordStore store;
			// Opening with create set to true makes an empty store. No records means no save.
			if ((store = RecordStore.openRecordStore ("cruf_game", true))
					.getNumRecords() <= 0) {
				store.closeRecordStore ();
				return false;
			}
			byte[]            data   = new byte[store.getRecordSize (1)];
			ByteArrayInputStream byteIn = new ByteArrayInputStream (data);
			DataInputStream    dataIn  = new DataInputStream (byteIn);
			store.getRecord (1, data, 0);
			// hasSaveGame stays false unless the read reaches its field.
			hasSaveGame = false;
			// Fields must be read in the order, types and count that saveGame writes: int, int,
			// byte, long, int, boolean.
			matchesPlayed = dataIn.readInt();
			matchCount  = dataIn.readInt();
			aggression    = dataIn.readByte();
			elapsedSegment = dataIn.readLong();
			stepCounter        = dataIn.readInt();
			hasSaveGame   = dataIn.readBoolean();
			// frameCount trails stepCounter by one after a load.
			frameCount      = stepCounter - 1;
			dataIn.close();
			byteIn.close();
			store.closeRecordStore ();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}


	public final boolean deleteSave () {
		// Any failure, including a missing store, reports false.
		try { RecordStore.deleteRecordStore ("cruf_game"); } catch (Exception e) { return false; }
		return true;
	}


	public final boolean saveGame () {
		ByteArrayOutputStream byteOut  = new ByteArrayOutputStream ();
		DataOutputStream      dataOut  = new DataOutputStream (byteOut);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore ("cruf_game", true);
			dataOut.writeInt     (matchesPlayed);
			dataOut.writeInt     (matchCount);
			dataOut.writeByte    (aggression);
			dataOut.writeLong    (elapsedSegment);
			dataOut.writeInt     (stepCounter);
			dataOut.writeBoolean (confirmPending);
			dataOut.flush ();
			byte[] data = byteOut.toByteArray();
			// A new store's first added record gets id 1, the id loadGame reads. Later saves
			// overwrite that same record.
			if (store.getNumRecords() > 0) {
				store.setRecord (1, data, 0, data.length);
			} else {
				store.addRecord (data, 0, data.length);
			}
			byteOut.reset();
			dataOut.close();
			byteOut.close();
			store.closeRecordStore ();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			try { store.closeRecordStore (); } catch (Exception e) { }
			return false;
		}
	}

	public final void steerOpponent (byte side) {
		if (side == 1) {
			int[] selectedPlayer = carRows[1];
			int[] tail = tailVector(selectedPlayer);
			int[] outerCorner = new int[3];
			outerCorner[0] = intToFixed (GameScreen2.rightGoalLineTopX);
			outerCorner[1] = intToFixed (GameScreen2.outerTopY);
			normalize(subtract(outerCorner, headVector(selectedPlayer)));
			int[] innerCorner = new int[3];
			innerCorner[0] = intToFixed (GameScreen2.rightGoalLineBottomX);
			innerCorner[1] = intToFixed (GameScreen2.outerBottomY);
			normalize(subtract(innerCorner, headVector(selectedPlayer)));
			// Tail y beyond plus or minus 215 sets a horizontal push and remembers the direction
			// in facing. Past 240 in x, facing 32 or 16 picks the vertical push.
			if(tail[1] > 215){
				velocity[0] = 90;
				velocity[1] = 0;
				facing = 16;
			}
			else if( tail[1] <  -215){
				velocity[0] = 90;
				velocity[1] = 0;
				facing = 32;
			}
			else if( tail[0] >= 240){
				if( facing == 32 ) {
					velocity[1] = 90;
					velocity[0] = 0;
				}
				else {
					velocity[1] = -90;
					velocity[0] = 0;
				}

			}
			// The push is added to the tail and normalized before it becomes car 1's heading.
			int[] velocity2 = normalize(add( velocity , tail ));
			carRows[1][6] = velocity2[0];
			carRows[1][7] = velocity2[1];
			carRows[1][10] = 0;
			applySteering();

		}
	}

	public final void updateOpponent (byte side) {
		if( ! actionPending ) {
			return;
		}
		if(isTackling){
			applySteering();
			tryManeuvers();
			checkRaceStart();
			if (frozen){ return; }
		}
		// A goalkeeper holding the ball ends the run and queues a crash.
		if(hasBall((byte) 0, (byte) 4)) {
			keyLeftHeld = true;
			keyRightHeld = true;
			return;
		}
		if(hasBall((byte) 1, (byte) 4)) {
			keyLeftHeld = true;
			keyRightHeld = true;
			return; 
		}
		// A ball at rest during a tackle hands the turn to the other side.
		if(playerState[3] == 0 && playerState[4] == 0 && playerState[5] == 0 && isTackling){
			keyLeftHeld = true;
			keyRightHeld = true;
			activeSide = (side == 1 ? (byte) 0 : (byte) 1);
			return;
		}
		if(side == 1){
			if( ! isTackling)
			steerOpponent((byte) 1);
			tickRound();
			return;
		}
		// hintDelay counts down by the frame time. Only after it goes negative does the AI kick,
		// once per tackle.
		if (hintDelay < 0L) {
			if(! isTackling){
				int trajectoryY =  fixedToInt (intToFixed (getMargin ())) >> 1;
				int centerCheck	 = Math.abs (random.nextInt () % 2);
				aiRows[1][8] = 0;
				// A coin flip aims at the top or bottom end of the left wall's rail span.
				if(centerCheck == 0){
					int trajectoryX = interpolate (GameScreen2.leftGoalLineTopX, GameScreen2.outerTopY,
							GameScreen2.leftGoalLineBottomX, GameScreen2.outerBottomY, GameScreen2.smallBoxTopY + trajectoryY);
					int[] aimPoint = new int[3];
					aimPoint[0] = intToFixed (trajectoryX);
					aimPoint[1] = intToFixed (GameScreen2.smallBoxTopY + trajectoryY);
					int[] heading = normalize(subtract(aimPoint, headVector(aiRows[1])));
					aiRows[1][6] = heading[0];
					aiRows[1][7] = heading[1];
				}
				else{
					int trajectoryX = interpolate (GameScreen2.leftGoalLineTopX, GameScreen2.outerTopY,
							GameScreen2.leftGoalLineBottomX, GameScreen2.outerBottomY, GameScreen2.smallBoxBottomY - trajectoryY);
					int[] aimPoint = new int[3];
					aimPoint[0] = intToFixed (trajectoryX);
					aimPoint[1] = intToFixed (GameScreen2.smallBoxBottomY - trajectoryY);
					int[] heading = normalize(subtract(aimPoint, headVector(aiRows[1])));
					aiRows[1][6] = heading[0];
					aiRows[1][7] = heading[1];
				}
				startKick((byte) 0 , (byte) 1 );
				missCount  ++;
				isTackling = true;
			}
		} else {
			hintDelay = hintDelay - damageBurstStartTime;
		}
		updateUnit((byte) 1);
	}

	public final void tickRound() {
		// Runs its body once every seventh call. The counter climbs from 0 to 6 and then resets.
		// The same counter is the away-side cooldown read in updateSlot.
		if (awayCooldown > 5) {
			awayCooldown = 0;
			if (isTackling)
				if (aiRows[4][9] != 4) {
					aiRows[4][9] = 4;
					aiRows[4][10] = 0;
					int coin;
					// The value is 0 or 1, giving an even chance of starting the drift upward or
					// downward.
					if ((coin = Math.abs(this.random.nextInt() % 2)) == 0)
						aiRows[4][7] = intToFixed(-1);
					else
						aiRows[4][7] = intToFixed(1);
				} else if (skipAnim) {
					return;
				} else {
					// Each later tick shifts y by 3 px in the chosen direction and recomputes x
					// with the same interpolate call.
					int y = this.getPlayerY((byte) 0, (byte) 4);
					if (aiRows[4][7] == intToFixed(-1))
						y -= 3;
					else
						y += 3;
					int x = interpolate(400, 105, 410, 235, y);
					aiRows[4][0] = intToFixed(x);
					aiRows[4][1] = intToFixed(y);
				}
			else {
				// y lies in 115..214, because the absolute value of nextInt() % 100 is 0..99.
				int y = 115 + Math.abs(this.random.nextInt() % 100);
				int x = interpolate(400, 105, 410, 235, y);
				aiRows[4][0] = intToFixed(x);
				aiRows[4][1] = intToFixed(y);
				return;
			}
		} else
			++awayCooldown;
	}

	public final void startRound(byte side) {
		// Teams are reset first, so the positions set below are not overwritten.
		this.resetTeams();
		activeSide = side;
		frozen = false;
		initialized = false;
		playerState[9] = 1;
		playerState[3] = 0;
		playerState[4] = 0;
		playerState[5] = 0;
		isTackling = false;
		playerState[1] = intToFixed(185);
		playerState[2] = 0;
		if (side == 0) {
			// Only side 0 gets the 8000 ms limit. The other side resets the away cooldown and the
			// velocity instead.
			hintDelay = 8000L;
		} else {
			awayCooldown = 0;
			facing = 32;
			velocity[0] = 0;
			velocity[1] = 30;
			velocity[2] = 0;
		}

		if (side == 1) {
			activeCar = 1;
			playerState[0] = intToFixed(290);
			carRows[1][0] = intToFixed(330);
			carRows[1][1] = intToFixed(185);
			carRows[1][6] = intToFixed(1);
			carRows[1][7] = carRows[1][8] = 0;
			carRows[1][3] = 0;
			carRows[1][4] = 0;
			carRows[1][5] = 0;
			carRows[1][9] = 2;
			carRows[1][10] = 0;
			aiRows[4][0] = intToFixed(450);
			aiRows[4][1] = intToFixed(160);
			aiRows[4][6] = intToFixed(-1);
			aiRows[4][9] = 2;
			aiRows[4][10] = 0;
		} else {
			activeCar = 4;
			playerState[0] = intToFixed(200);
			aiRows[1][0] = intToFixed(160);
			aiRows[1][1] = intToFixed(185);
			aiRows[1][6] = intToFixed(-1);
			aiRows[1][7] = aiRows[1][8] = 0;
			aiRows[1][3] = 0;
			aiRows[1][4] = 0;
			aiRows[1][5] = 0;
			aiRows[1][9] = 2;
			aiRows[1][10] = 0;
			carRows[4][0] = intToFixed(80);
			carRows[4][1] = intToFixed(160);
			carRows[4][6] = intToFixed(1);
			carRows[4][9] = 2;
			carRows[4][10] = 0;
		}

		activePlayer = 1;
		clampCamera();
		applySteering();
		skipAnim = false;
		this.resetCooldowns();
	}

	public final void endRound() {
		if (aggression >= 3) {
			// From aggression 3 on, no half restarts. The side is chosen and the hidden state
			// waits for a key.
			activeSide = flipped ? (byte) 0 : (byte) 1;
			keyUpHeld = true;
		} else {
			startKickoff(flipped ? (byte) 0 : (byte) 1);
			keyLeftHeld = false;
		}

		frozen = false;
		initialized = false;
	}

	public final void clearFlags() {
		hasSaved = false;
		confirmShown = false;
		lostFocus = false;
	}

	public final void handleResult() {
		// A frozen round ends without a key press once its timer has run out.
		if (frozen && hintDelay <= 0) {
			this.endRound();
		}

		// Only one screen state is handled per press, in this order of precedence.
		if (releasedKey == GameCanvas.keyFire || releasedKey == GameCanvas.keySelect || releasedKey == '5' || pressedKey == GameCanvas.keySelect) {
			if (introShown) {
				columnCount = available = 2;
				flags[3] = 0;
				this.resetLayout();
				startKickoff(((stageType == 1) ? (byte) 0 : (byte) 1));
				introShown = false;
				keyLeftHeld = false;
				elapsedSegment = 0L;
				clearStatus((byte) 1);
				clearStatus((byte) 0);
				clearFlags();
			} else if (midShown) {
				columnCount = available = 2;
				flags[3] = 0;
				this.resetLayout();
				midShown = false;
				this.startKickoff(stageType);
				keyLeftHeld = false;
				elapsedSegment = 0L;
				clearStatus((byte) 1);
				clearStatus((byte) 0);
				clearFlags();
			} else if (endShown) {
				endShown = false;
				keyDownHeld = true;
				startRound((byte) 0);
			} else if (bannerShown) {
				bannerShown = false;
				keyDownHeld = true;
				startRound((byte) 0);
			} else if (frozen) {
				this.endRound();
			} else if (keyRightHeld) {
				keyRightHeld = false;
				// Any value other than 1 becomes 0.
				activeSide = (activeSide == 1 ? (byte) 1 : (byte) 0);
				keyUpHeld = true;
			} else if (keyUpHeld) {
				keyUpHeld = false;
				// Once both counters reach 5 in aggression 3 with no winner, play moves to
				// aggression 4 with counters and scores reset.
				if (aggression == 3 && hitCount >= 5 && missCount >= 5) {
					if (!hasWinner()) {
						endShown = true;
						aggression = 4;
						hitCount = 0;
						missCount = 0;
						matchCount = 0;
						matchesPlayed = 0;
					}
				} else if (aggression == 4 && matchCount != matchesPlayed && hitCount == missCount) {
					isDead = true;
					hintDelay = 3000L;
				} else {
					startRound(activeSide);
					keyDownHeld = true;
				}
			} else if (keyDownHeld) {
				keyDownHeld = false;
				keyLeftHeld = false;
			}
		}

		heldKey = releasedKey = 0;
		actionPending = false;
	}

	public final void moveCursor() {
		if (aggression < 3) {
			if (activeSide == 0) {
				if (releasedKey == GameCanvas.keyFire || releasedKey == '5' || releasedKey == GameCanvas.keySelect) {
					actionPending = true;
					this.startShot((byte) 0, activePlayer);
					dirty = false;
					heldKey = releasedKey = 0;
				}
			} else if (releasedKey == GameCanvas.keyFire || releasedKey == '5') {
				actionPending = true;
			} else if (releasedKey == GameCanvas.keyUp || releasedKey == '2' || releasedKey == GameCanvas.keyLeft || releasedKey == '4') {
				// cycle the pass target forwards and aim at it
				attackerSide = (attackerSide == 3 ? (byte) 1 : (byte) (attackerSide + 1));
				int[] aim = normalize(subtract(headVector(carRows[attackerSide]), headVector(carRows[0])));
				carRows[0][6] = aim[0];
				carRows[0][7] = aim[1];
				this.itemIds = headVector(carRows[attackerSide]);
				heldKey = releasedKey = 0;
			} else if ((releasedKey == GameCanvas.keyDown || releasedKey == '8' || releasedKey == GameCanvas.keyRight || releasedKey == '6')) {
				// cycle the pass target backwards and aim at it
				attackerSide = (attackerSide == 1 ? (byte) 3 : (byte) (attackerSide - 1));
				int[] aim = normalize(subtract(headVector(carRows[attackerSide]), headVector(carRows[0])));
				carRows[0][6] = aim[0];
				carRows[0][7] = aim[1];
				this.itemIds = headVector(carRows[attackerSide]);
				heldKey = releasedKey = 0;
			}
		} else {
			actionPending = true;
		}
	}

	public final void handleKeyInput() {
		if (collectingDigits) {
			// The first digit becomes matchCount and the second matchesPlayed. After two digits
			// the match ends with a 3000 ms pause. Other keys are ignored while collecting.
			if (pressedKey == '0' || pressedKey == '1' || pressedKey == '2' || pressedKey == '3' || pressedKey == '4' || pressedKey == '5' || pressedKey == '6' || pressedKey == '7' || pressedKey == '8' || pressedKey == '9') {
				if (combo == 0) {
					matchCount = pressedKey - '0';
				} else {
					matchesPlayed = pressedKey - '0';
				}

				++combo;
				if (combo > 1) {
					collectingDigits = false;
					isDead = true;
					hintDelay = 3000L;
				}
			}

			return;
		}
		// Pausing is refused on the end screen and the intro screen.
		if (pressedKey == GameCanvas.keyBack && !isDead && !introShown) {
			paused = true;
			stopMusicIfStarted();
			gameState = -2;
			gameOverSuppressed = true;
			demoMode = false;
			frameCount = 0;
			return;
		}

		if (paused) {
			this.paused = false;
			heldKey = releasedKey = 0;
			return;
		}
		if (isDead && (releasedKey == GameCanvas.keyFire || releasedKey == GameCanvas.keySelect || releasedKey == '5'
				|| pressedKey == GameCanvas.keySelect)) {
			if (confirmPending) {
				if (matchCount > matchesPlayed) {
					loadCupInfo();
					if (phase == 2) {
						// In phase 2 the result goes four entries further along, after the phase 1
						// results.
						cupNames[cupCount - 1 + 4] = new StringBuffer(String.valueOf(matchCount)).append("-").append(matchesPlayed).toString();
					} else {
						cupNames[cupCount - 1] = new StringBuffer(String.valueOf(matchCount)).append("-").append(matchesPlayed).toString();
					}

					cupScore += matchCount * multiplier;
					displayScore = cupScore;
					saveCupInfo();
					advanceTurn();
				} else {
					loadCupInfo();
					if (phase == 2) {
						cupNames[cupCount - 1 + 4] = new StringBuffer(String.valueOf(matchCount)).append("-").append(matchesPlayed).toString();
					} else {
						cupNames[cupCount - 1] = new StringBuffer(String.valueOf(matchCount)).append("-").append(matchesPlayed).toString();
					}

					// A loss adds a score weighted by cupCount, saves it, then resets the cup
					// progress and saves again.
					cupScore += matchCount * cupCount;
					displayScore = cupScore;
					saveCupInfo();
					cupScore = 0;
					cupCount = 1;
					phase = 1;
					period = 0;
					multiplier = 1;
					saveCupInfo();
				}
			}

			// The check reads the scores after the cup bookkeeping above. A draw counts as a loss
			// (2). Winning cup 5 of phase 1 zeroes cupScore (3).
			if (matchCount > matchesPlayed && cupCount == 5 && phase == 1) {
				frameCount = 3;
				cupScore = 0;
				saveCupInfo();
			} else if (matchCount > matchesPlayed) {
				frameCount = 1;
			} else if (matchCount <= matchesPlayed) {
				frameCount = 2;
			}

			setState(19);
			return;
		}

		if (keyLeftHeld) {
			handleResult();
		}
		if (!isDead && !keyLeftHeld) {
			if (!actionPending) {
				if (activeSide == 0) {
					dirty = true;
				}

				moveCursor();
			}

			if (!actionPending) {
				return;
			}

			// Records when fire was pressed, so that a second press within 1000 ms shoots instead
			// of kicking.
			if (heldKey == GameCanvas.keyFire || heldKey == '5') {
				lastInputTime = System.currentTimeMillis();
				heldKey = 0;
				return;
			}

			if (heldKey == GameCanvas.keyUp || heldKey == '2') {
				if (activeCar == 4 && carRows[4][9] != 5) {
					if (aggression < 3) {
						setHeading((byte) 1, activeCar, (byte) 16);
					} else {
						carRows[4][1] -= intToFixed(8);
						carRows[4][7] = -181;
						carRows[4][6] = (carRows[4][15] == 1 ? 181 : -181);
						updateState((byte) 1, false, true);
					}

					updateUnit((byte) 1);
				} else if (carRows[activeCar][9] != 3) {
					setHeading((byte) 1, activeCar, (byte) 16);
				}

				return;
			}

			if (heldKey == GameCanvas.keyDown || heldKey == '8') {
				if (activeCar == 4 && carRows[4][9] != 5) {
					if (aggression < 3) {
						setHeading((byte) 1, activeCar, (byte) 32);
					} else {
						carRows[4][1] += intToFixed(8);
						carRows[4][7] = 181;
						carRows[4][6] = (carRows[4][15] == 1 ? 181 : -181);
						updateState((byte) 1, false, true);
					}

					updateUnit((byte) 1);
				} else if (carRows[activeCar][9] != 3) {
					setHeading((byte) 1, activeCar, (byte) 32);
				}

				return;
			}

			if (heldKey == GameCanvas.keyLeft || heldKey == '4') {
				if (activeCar != 4 && carRows[activeCar][9] != 3) {
					setHeading((byte) 1, activeCar, (byte) 2);
				}

				return;
			}

			if (heldKey != GameCanvas.keyRight && heldKey != '6') {
				// With no direction key held the selected player slows to a stop.
				if (activeCar != 4 && carRows[activeCar][9] != 3) {
					setHeading((byte) 1, activeCar, (byte) 0);
				}
				if (releasedKey == '0') {
					if (hasBall((byte) 1, activeCar) || aggression >= 3) {
						startKick((byte) 1, activeCar);
					} else {
						selectNextCar();
					}

					heldKey = releasedKey = 0;
					return;
				}

				if (releasedKey == GameCanvas.keyFire || releasedKey == '5') {
					if (hasBall((byte) 1, activeCar)) {
						if (carRows[activeCar][9] != 5) {
							if (aggression >= 3) {
								++hitCount;
							}

							if (activeCar != 4) {
								// a quick second press after the fire key shoots instead of kicking
								if (System.currentTimeMillis() - lastInputTime < 1000L && aggression < 3) {
									startShot((byte) 1, activeCar);
								} else {
									startKick((byte) 1, activeCar);
								}
							} else {
								if (attackerSide == -1) {
									if (getPlayerY((byte) 1, (byte) 4) > this.centerX) {
										attackerSide = 0;
									} else {
										attackerSide = 1;
									}
								}

								passBall((byte) 1, attackerSide);
							}

							bonusLevel = 0;
						}
					} else if (activeSide == 0 && aggression < 3 && activeCar != 4) {
						tryIntercept((byte) 1, activeCar);
					}

					heldKey = releasedKey = 0;
					return;
				}

				if (releasedKey == '*') {
					// A selection is applied only when the current mode has at least one entry.
					if (confirmPending && period > 0 || !confirmPending && cursorDir > 0) {
						startAction((byte) 1, activeCar, (byte) (currentStage + 1));
						releasedKey = 0;
						heldKey = 0;
					}
					return;
				}

				if (releasedKey == '#') {
					++currentStage;
					if (!confirmPending) {
						// currentStage wraps to 0 past the mode's count and never exceeds 3.
						if ((currentStage > cursorDir - 1)) {
							currentStage = 0;
						}

						if (currentStage > 3) {
							currentStage = 0;
						}
					} else {
						if (currentStage > period - 1) {
							currentStage = 0;
						}

						if (currentStage > 3) {
							currentStage = 0;
						}
					}

					releasedKey = heldKey = 0;
				}
			} else {
				if (activeCar != 4 && carRows[activeCar][9] != 3) {
					setHeading((byte) 1, activeCar, (byte) 1);
					return;
				}
			}
		}
	}

	/** Inserts a score into the top-ten table, shifting lower entries down. */
	public final boolean insertHighScore(String playerName, int insertScore) {
		String carriedName = "";
		int carriedScore = 0;
		String newName = playerName;
		int newScore = insertScore;
		boolean inserted = false;

		// The new entry takes the first slot whose score it equals or beats, so a tie ranks above
		// the old score. Every later entry shifts down one slot and the tenth one drops out.
		// Example: inserting 80 into 90, 80, 70 lands at slot 1 and moves the old 80 to slot 2.
		// Returns false when the score is below all ten.
		for (byte slot = 0; slot < 10; ++slot) {
			if (inserted) {
				String nextName = labels[slot];
				int nextScore = positions[slot];

				labels[slot] = carriedName;
				positions[slot] = carriedScore;

				carriedName = nextName;
				carriedScore = nextScore;
			}

			if (newScore >= positions[slot] && !inserted) {
				carriedName = labels[slot];
				carriedScore = positions[slot];

				labels[slot] = newName;
				positions[slot] = newScore;

				inserted = true;
			}
		}

		return inserted;
	}

	public final void collectCandidates(byte side, byte playerSlot) {
		for (int index = 0; index < boxCoords.length; index++) {
			if (findNearby(side, playerSlot, true, boxCoords[index] >> 16, boxCoords[index] & 0xffff)) {
				// Appends to this slot's list, and buffer holds its length. The lists must be
				// emptied first, as resetLayout does, or entries accumulate.
				gridCells[playerSlot][buffer[playerSlot]++] = index;
			}
		}
	}

	public final void refreshBoard() {
		if (!actionPending) {
			return;
		}
		if (frozen)
			return;

		// While blocked, only a controllingSide whose high nibble is 1 lets side 1 update.
		if ((blocked && (controllingSide >> 4) != 1)) {
			return;
		}

		decreaseCounter((byte) 1);
		int threshold = getTeamStat((byte) 1, 1);
		byte nearestSlot;
		// With no pass target chosen, the chaser is the nearest player instead, and its threshold
		// is halved.
		if ((nearestSlot = attackerSide) == -1) {
			nearestSlot = findNearestExcluding((byte) 1);
			threshold >>= 1;
		}

		// The last slot is excluded. The active player is steered directly, the chaser moves only
		// while playerState[9] is 0, and everyone else heads to a formation cell.
		for (byte slot = 0; slot < carRows.length - 1; ++slot) {
			if (slot == activeCar) {
				if (hasBall((byte) 1, slot)) {
					attackerSide = findPlacement((byte) 1, slot);
				}

				updateUnit((byte) 1, slot);
			} else if (playerState[9] == 0 && slot == nearestSlot) {
				executeMove((byte) 1, slot, threshold);
			} else {
				updateSlot((byte) 1, slot);
			}
		}

		updateCounter((byte) 1);
	}

	public final boolean overlapsCell(byte side, byte playerSlot, int x, int y) {
		// The hit box is 4x4 px around the cell, so the player must stand within 2 px of it.
		return isInRect(getPlayerX(side, playerSlot), getPlayerY(side, playerSlot), x - 2, y - 2, 4, 4);
	}

	public final boolean checkSlot(byte side, byte playerSlot, int index, boolean allowMirror) {
		// cells 0-14 and 15-29 are mirrored between the two halves
		if (allowMirror && aggression == 1) {
			if (index >= 15) {
				index -= 15;
			} else {
				index += 15;
			}
		}

		return overlapsCell(side, playerSlot, boxCoords[index] >> 16, boxCoords[index] & 0xffff);
	}

	public final boolean isSlotOpen(byte side, byte playerSlot, int index) {
		return checkSlot(side, playerSlot, index, true);
	}

	public final void placeAt(byte side, byte playerSlot, int index, boolean allowMirror) {
		if (allowMirror && aggression == 1) {
			if (index >= 15) {
				index -= 15;
			} else {
				index += 15;
			}
		}

		int x = intToFixed(boxCoords[index] >> 16);
		int y = intToFixed(boxCoords[index] & 0xffff);
		int[] homePos = new int[3];
		homePos[0] = x;
		homePos[1] = y;
		performMove(side, playerSlot, homePos);
	}

	public final void placeAtDefault(byte side, byte playerSlot, int index) {
		placeAt(side, playerSlot, index, true);
	}

	public final void updateSlot(byte side, byte playerSlot) {
		int cooldown = (side == 1 ? boardWidth : awayCooldown);
		int[] slot = getPlayer(side, playerSlot);
		int candidate = slot[14];
		int best;

		// A new cell is chosen only once this side's cooldown has run out. Otherwise the cell
		// stored in slot[14] is kept, and -1 there leaves the player unmoved.
		if (cooldown <= 0 && (best = findBestCandidate(side, playerSlot)) != -1 && best != candidate) {
			slot[14] = best;
			candidate = best;
		}

		if (candidate != -1) {
			placeAt(side, playerSlot, candidate, false);
		}
	}

	public final void pushSort(int value) {
		// sortCount is a byte, so one pass can hold at most 127 entries, and rowCounts must be at
		// least that long.
		this.rowCounts[this.sortCount++] = value;
	}

	public final int findBestCandidate(byte side, byte playerSlot) {
		Object ball = null;
		sortCount = 0;
		int[] cellArray = (side == 1 ? gridCells[playerSlot] : null);
		int cellCount = (side == 1 ? buffer[playerSlot] : 0);

		int priority = 0;
		int bestCell = -1;

		for (int index = 0; index < cellCount; ++index) {
			int val = cellArray[index];

			int orbitOffset = 0;
			int targetX = intToFixed(boxCoords[val] >> 16);
			int targetY = intToFixed(boxCoords[val] & 0xffff);
			int distLow = fixedSqrt(fixedMul(targetX - playerState[0], targetX - playerState[0]) + fixedMul(targetY - playerState[1], targetY - playerState[1]));

			if (activeSide == side) {
				int overshoot;
				// When this side is on the ball, priority is the distance from playerState to the
				// cell minus 50. Cells closer than 50 px are pushed above 60. Examples: 70 px
				// gives 20 and 30 px gives 80. A cell at exactly 50 px gets 0 and is skipped like
				// a crowded one.
				if ((overshoot = fixedToInt(distLow) - 50) < 0) {
					priority = orbitOffset + (60 - overshoot);
				} else {
					priority = orbitOffset + overshoot;
				}

				int pressureCount = countNeighbours(val, side, playerSlot, 50);
				// Any other team-mate inside a 100x100 square centred on the cell sets the
				// priority to 0, which removes the cell from the choice.
				if (pressureCount != 0) {
					priority = 0;
				}
			} else {
				// Without the ball, a lower sum is better. Nearer cells and cells with more
				// opponents inside the square are preferred.
				priority = orbitOffset + distLow + ((carRows.length - 1) - countOverlaps(val, (side == 1 ? (byte) 0 : (byte) 1), 50));
			}

			pushSort(priority);
		}

		// pick the smallest non-zero priority
		int sortIndex = 0;
		// Picks the smallest non-zero priority, and the earliest one on ties. Zero marks a
		// rejected cell and is never chosen. Example: priorities 0, 40, 25, 25, 30 give index 2,
		// which is then mapped back to a cell id. If every priority is zero, the result stays -1.
		while (sortIndex < this.sortCount) {
			if (this.rowCounts[sortIndex] != 0) {
				bestCell = sortIndex;

				int foundIndex = sortIndex + 1;
				while (foundIndex < this.sortCount && (this.rowCounts[foundIndex] == 0 || this.rowCounts[sortIndex] <= this.rowCounts[foundIndex])) {
					++foundIndex;
				}

				sortIndex = foundIndex;
			} else {
				++sortIndex;
			}
		}

		if (bestCell != -1) {
			bestCell = cellArray[bestCell];
		}

		return bestCell;
	}

	public final int countNeighbours(int index, byte side, byte playerSlot, int radius) {
		int matchCount = 0;

		int slotCount = getTeamSize(side);
		// The last slot is left out, as is the asking player itself.
		for (byte slotIndex = 0; slotIndex < slotCount - 1; ++slotIndex) {
			if (slotIndex != playerSlot) {
				int cx = boxCoords[index] >> 16;
				int cy = boxCoords[index] & 0xffff;
				if (isInRect(getPlayerX(side, slotIndex), getPlayerY(side, slotIndex), cx - radius, cy - radius, radius * 2, radius * 2)) {
					++matchCount;
				}
			}
		}

		return matchCount;
	}

	public final int countOverlaps(int index, byte side, int radius) {
		int hitCount = 0;
		int slotCount = getTeamSize(side);
		for (byte slotIndex = 0; slotIndex < slotCount - 1; ++slotIndex) {
			int cx = boxCoords[index] >> 16;
			int cy = boxCoords[index] & 0xffff;
			if (isInRect(getPlayerX(side, slotIndex), getPlayerY(side, slotIndex), cx - radius, cy - radius, radius * 2, radius * 2)) {
				++hitCount;
			}
		}

		return hitCount;
	}

	public final void loadShapes() {
		boxCoords = readIntArray("/ss");
	}

	public final void computeWidths(byte side) {
		int holderWidth = getTeamStat(side, 11);
		int count = 0;

		// Reach is the stat times the number of 80-steps before it goes negative, i.e. (stat / 80
		// + 1) * stat. Example: 200 steps through 120, 40, -40, so count is 3 and reach is 600. A
		// stat of 0 gives reach 0.
		while (holderWidth >= 0) {
			holderWidth -= 80;
			++count;
		}

		if (side == 1) {
			this.lastKeyX = getTeamStat(side, 11) * count;
		} else {
			this.ballState = getTeamStat(side, 11) * count;
		}
	}

	/** Picks a team-mate that a pass can reach; the target point is left in {@link #itemIds}. */
	public final byte findPlacement(byte side, byte playerSlot) {
		int repeatCount = 0;
		int slotCount = getTeamSize(side);
		int playerReach = (side == 1 ? this.lastKeyX : this.ballState);
		Object target = null;

		int[] self = getPlayer(side, playerSlot);

		for (byte slotIndex = 0; slotIndex < slotCount - 1; ++slotIndex) {
			int[] currentSlot = getPlayer(side, slotIndex);
			if (slotIndex != playerSlot && currentSlot[9] != 4) {
				int[] offset = subtract(headVector(currentSlot), headVector(self));
				int offsetMag = length(offset);

				// A mate qualifies only if the distance is between fixedGravity and this side's
				// reach, and the mate is not on the line of playerState's current travel.
				if (offsetMag <= playerReach && offsetMag >= fixedGravity && !isWithinRange(headVector(playerState), tailVector(playerState), headVector(currentSlot))) {
					// The offset is split into the part along this player's heading and the
					// perpendicular rest. The mate must cover the perpendicular rest at stat 1
					// speed within the ball's step count.
					int[] snapVector = project(offset, tailVector(self));
					int snapMag = length(snapVector);

					repeatCount = sumLeftover(getTeamStat(side, 11), snapMag);
					int[] perpVector = subtract(offset, snapVector);
					int timeNeeded = fixedDiv(length(perpVector), getTeamStat(side, 1));
					if (timeNeeded <= repeatCount) {
						if (side == 1) {
							this.homeSpot = null;
						} else {
							this.awaySpot = null;
						}

						this.itemIds = add(perpVector, headVector(currentSlot));
						return slotIndex;
					}

					// If the mate arrives late by no more than stat 13, a partial lead is used
					// instead. The corrected heading is kept in homeSpot or awaySpot for this
					// side.
					int deficit = fixedMul(timeNeeded - repeatCount, getTeamStat(side, 1));
					if (deficit <= getTeamStat(side, 13)) {
						int[] extra = scale(perpVector, fixedMul(repeatCount, getTeamStat(side, 1)));
						int[] heading = normalize(subtract(offset, extra));
						if (side == 1) {
							this.homeSpot = heading;
						} else {
							this.awaySpot = heading;
						}

						this.itemIds = add(extra, headVector(currentSlot));
						return slotIndex;
					}
				}
			}
		}

		if (side == 1) {
			this.homeSpot = null;
		} else {
			this.awaySpot = null;
		}

		// No receiver found: the target point is zeroed and -1 tells callers there is no pass.
		this.itemIds[0] = 0;
		this.itemIds[1] = 0;
		return -1;
	}

	public final int sumLeftover(int speed, int distance) {
		int covered = 0;
		int step = speed;

		int steps;
		// Counts how many steps it takes to cover the distance when each step is 80 shorter than
		// the one before. It stops early once the step turns negative. Example: speed 200 and
		// distance 350 cover 200, then 320, then 360, so 3 steps. The result is in fixed point.
		for (steps = 0; covered < distance && step >= 0; ++steps) {
			covered += step;
			step -= 80;
		}

		return steps * intToFixed(1);
	}

	public final void resetLayout() {
		// Candidate lists are rebuilt from formation 0 before the team's own formation is loaded.
		for (int index = 0; index < 4; ++index) {
			buffer[index] = 0;
		}

		loadFormations((byte) 0);

		for (byte slotIndex = 0; slotIndex < carRows.length - 1; ++slotIndex) {
			collectCandidates((byte) 1, slotIndex);
		}

		int formationKey = 1;
		// The comparison is by reference, so only these exact literals match. Any other dataFile
		// uses key 1.
		if (this.dataFile == "/dtat") {
			formationKey = 4;
		} else if (this.dataFile == "/gtat") {
			formationKey = 2;
		} else if (this.dataFile == "/ftat") {
			formationKey = 3;
		}

		this.loadFormations((byte) formationKey);
		if (aggression != 1) {
			boardCells[0] = intToFixed(135);
			boardCells[1] = intToFixed(180);
		} else {
			boardCells[0] = intToFixed(335);
			boardCells[1] = intToFixed(180);
		}
	}

    public final void loadFormations(byte side) {
        int[][] matrix = side == 0 ? carRows : aiRows;
        int[] data = null;
        if (side == 0) {
            data = readIntArray("/rreg");
        } else if (side == 1) {
            data = readIntArray("/sreg");
        } else if (side == 2) {
            data = readIntArray("/greg");
        } else if (side == 3) {
            data = readIntArray("/freg");
        } else if (side == 4) {
            data = readIntArray("/dreg");
        }
        // The last row is never filled. Each filled row takes four ints in order into columns 16
        // to 19, so the resource needs at least 4 × (rows − 1) values; with 6 rows that is 20.
        for (int i = 0; i < matrix.length - 1; i++) {
            matrix[i][16] = data[i * 4 + 0];
            matrix[i][17] = data[i * 4 + 1];
            matrix[i][18] = data[i * 4 + 2];
            matrix[i][19] = data[i * 4 + 3];
            // Side 0 is mirrored here and mirrored again when aggression is 1, so with both the x
            // columns 16 and 18 keep the values read. The y columns 17 and 19 are never mirrored.
            if (side == 0) {
                matrix[i][16] = mirrorX(matrix[i][16]);
                matrix[i][18] = mirrorX(matrix[i][18]);
            }
            if (aggression == 1) {
                matrix[i][16] = mirrorX(matrix[i][16]);
                matrix[i][18] = mirrorX(matrix[i][18]);
            }
        }
    }
    
    /**
     * True when the selected player is on the half picked by field 15 of slot 4: left of CENTER_X
     * when it is 1, at or right of CENTER_X otherwise.
     */
    public final boolean canPlay(byte side) {
        if (getPlayerValue(side, (byte) 4, 15) == 1) {
            if (getPlayerX(side, activeCar) < GameScreen2.midLineX) {
                return true;
            } else return false;
        } else {
            if (getPlayerX(side, activeCar) < GameScreen2.midLineX) return false; else return true;
        }
    }
    
    /**
     * Non-zero only on the half where canPlay returns true; on the other half the offset is 0.
     */
    public final int lineOffset(byte side) {
        int offset = 0;
        if (getPlayerValue(side, (byte) 4, 15) == 1) {
            if (getPlayerX(side, activeCar) < GameScreen2.midLineX) {
                // The shift applies after the subtraction, giving half the signed distance rounded
                // toward negative infinity: 3 units left of CENTER_X gives -2, 5 units right gives
                // 2.
                offset = getPlayerX(side, activeCar) - GameScreen2.midLineX >> 1;
            } else offset = 0;
        } else {
            if (getPlayerX(side, activeCar) < GameScreen2.midLineX) {
                offset = 0;
            } else offset = getPlayerX(side, activeCar) - GameScreen2.midLineX >> 1;
        }
        return offset;
    }
    
    public final void runAI() {
        if (!actionPending) return;
        if (frozen) return;
        // The AI drives the side that is not active.
        int side = activeSide == 1 ? 0 : 1;
        int enemy = side == 1 ? 0 : 1;
        // The high nibble of controllingSide holds the side allowed to move while blocked is
        // set.
        if (blocked && controllingSide >> 4 != side) {
            return;
        }
        // Full decisions run only when this cooldown is zero. updateCounter then sets it to 5, and
        // the next five calls only count down, so a full pass runs on every sixth call that gets
        // this far.
        int counter = side == 1 ? boardWidth : awayCooldown;
        if (counter > 0) {
            decreaseCounter((byte) side);
            moveUnassignedPlayers((byte) side);
            return;
        }
        byte tracked = -1;
        // The last row is skipped, as in loadFormations. On side 1 the selected player only gets
        // updateUnit.
        for (byte i = 0; i < carRows.length - 1; i++) {
            if (side == 1 && i == activeCar) {
                updateUnit((byte) side, i);
                continue;
            }
            if (side == 0 && canPlace(i)) {
                maybeStartAction(i);
            }
            // Players in state 7 or 8 make no decision and only get their action updated.
            if (getPlayerState((byte) side, i) != 7 && getPlayerState((byte) side, i) != 8) {
                int[] sprite = getPlayer((byte) side, i);
                if (canPlay(activeSide) && findNearest((byte) side) == i && activePlayer != 4) {
                    int stat = getTeamStat((byte) side, 1);
                    // Side 1 chases one point slower than its skill.
                    if (side == 1) --stat;
                    executeMove((byte) side, i, stat);
                    planMove((byte) side, i);
                    tracked = i;
                } else if (findNearby((byte) side, i, false, getBallX(), getBallY())) {
                    // For other ball[9] values this player neither moves nor tackles this call.
                    if (playerState[9] == 1 && activePlayer != 4) {
                        planMove((byte) side, i);
                        tracked = i;
                    } else if (playerState[9] == 0) {
                        int stat = getTeamStat((byte) side, 1);
                        if (side == 1) --stat;
                        executeMove((byte) side, i, stat);
                        tracked = i;
                    }
                } else {
                    // return to the formation spot, shifted with the play
                    int[] target = new int[3];
                    target[0] = sprite[18] + lineOffset((byte) side);
                    target[1] = sprite[19];
                    performMove((byte) side, i, target);
                }
            } else updateUnit((byte) side, i);
        }
        // If no one engaged, the nearest player chases at full skill, and the other side's nearest
        // chases too.
        if (getBallMode() == 0 && tracked == -1) {
            byte nearest = findNearest((byte) side);
            int stat = getTeamStat((byte) side, 1);
            if (nearest != -1) executeMove((byte) side, nearest, stat);
        }
        if (getBallMode() == 0) {
            byte nearest = findNearest((byte) enemy);
            int stat = getTeamStat((byte) enemy, 1);
            if (nearest != -1) executeMove((byte) enemy, nearest, stat); 
        }
        updateCounter((byte) side);
    }
    
    public final void clearTargets() {
        // The bound comes from carRows, so aiRows needs at least as many rows.
        for (byte i = 0; i < carRows.length; i++) {
            aiRows[i][14] = -1;
        }
    }
    
    public final void resetTeams() {
        blocked = false;
        for (byte i = 0; i < carRows.length; i++) {
            // Only columns 0 to 13 are zeroed. Columns 15 to 20, including the formation spots,
            // are kept.
            for (byte j = 0; j < 14; j++) {
                carRows[i][j] = 0;
            }
            carRows[i][14] = -1;
            carRows[i][9] = 2;
            carRows[i][21] = 0;
        }
        for (byte i = 0; i < aiRows.length; i++) {
            for (byte j = 0; j < 14; j++) {
                aiRows[i][j] = 0;
            }
            aiRows[i][14] = -1;
            aiRows[i][9] = 2;
            aiRows[i][21] = 0;
        }
        clearVelocity();
    }

    public final void moveUnassignedPlayers(byte side) {
        if (blocked && (controllingSide >> 4) != side) {
            return;
        }
        // Side 1 moves at half speed, and at a quarter when it falls back to the nearest player:
        // skill 8 gives 4, then 2.
        int speed = getTeamStat(side, 1); if (side == 1) speed >>= 1;
        byte targetDefender = -1;
        int totalPlayers = getTeamSize(side);
        // A defender chases only while ball[9] is 0; otherwise targetDefender stays -1 and every
        // player just updates its action.
        if (playerState[9] == 0) { 
            targetDefender = (side == 1) ? attackerSide : awayPassTarget;
            if (targetDefender == -1) {
                targetDefender = findNearest(side);
                if (side == 1) speed >>= 1;
            }
        }
        for (byte i = 0; i < totalPlayers - 1; i++) {
            if (getPlayerState(side, i) != 7 && getPlayerState(side, i) != 8) {
                if (hasBall(side, i)) {
                    // A side 0 player holding the ball is not updated here at all.
                    if (side == 1) updateUnit(side, i);
                } else if (playerState[9] != 0 || i != targetDefender) {
                    updateUnit(side, i);
                } else executeMove(side, i, speed);
            } else {
                updateUnit(side, i);
            }
        }
    }

    public final void decreaseCounter(byte side) {
        if (side == 1) {
            if (boardWidth > 0) --boardWidth;
        } else if (awayCooldown > 0) --awayCooldown;
    }

    public final void updateCounter(byte side) {
        if (side == 1) {
            if (boardWidth <= 0) boardWidth = 5;
        } else if (awayCooldown <= 0) awayCooldown = 5;
    }

    /**
     * Format: a big-endian int count followed by that many ints. Returns null on IOException.
     */
    public final int[] readIntArray(String path) {
        DataInputStream input = null;

        try {
            input = new DataInputStream(getClass().getResourceAsStream(path));
            int nums[] = new int[input.readInt()];
            for (int i = 0; i < nums.length; ++i)
                nums[i] = input.readInt();

            return nums;
        } catch (IOException ex) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex1) { ex1.printStackTrace(); }
                // Nulled so the finally block does not close the stream a second time.
                input = null;
            }
            return null;
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException ex1) { ex1.printStackTrace(); }
        }
    }

    public final boolean isMoving() {
        if (getBallMode() == 1) {
            // Speeds are compared after fixedToInt, so components that convert to 0 count as
            // standing still.
            if (fixedToInt(getPlayer(activeSide, activePlayer)[3]) != 0 || fixedToInt(getPlayer(activeSide, activePlayer)[4]) != 0) return true; else return false;
        } else if (fixedToInt(playerState[3]) != 0 || fixedToInt(playerState[4]) != 0) return true; else return false;
    }

    public final int mirrorX(int originalX) {
        int x = fixedToInt(originalX);
        // Reflects about the midpoint of INNER_LEFT_X and OUTER_RIGHT_X. If they summed to 100, x
        // 30 would become 70.
        int mirrored = (GameScreen2.rightGoalLineTopX + GameScreen2.leftGoalLineTopX) - x;
        return intToFixed(mirrored);
    }

    public final boolean findNearby(byte side, byte player, boolean ignoreOffset, int targetX, int targetY) {
        int[] slot = getPlayer(side, player);

        int x;
        int y;

        // ignoreOffset uses columns 16 and 17 as stored; otherwise columns 18 and 19 are used,
        // with x shifted by lineOffset.
        if (ignoreOffset) {
            x = fixedToInt(slot[16]);
            y = fixedToInt(slot[17]);
        } else {
            x = fixedToInt(slot[18]) + lineOffset(side);
            y = fixedToInt(slot[19]);
        }
        
        int dx = x - targetX;
        int dy = y - targetY;
        // Comparing squares avoids a square root, and the limit is inclusive.
        int distanceSquared = (dx * dx) + (dy * dy);
        
        // within 120 units
        if (distanceSquared <= 14400) {
            return true;
        }
        
        return false;
    }
    
    public final void updateKeeper(byte side) {
        if (frozen) {
            return;
        }
        
        int ballY = getBallY();
        int ballX = getBallX();
        int targetX = 0;
        int targetY = 0;
        int targetZ = 0;
        
        if (hasBall(side, (byte) 4)) {
            if (getPlayerValue(side, (byte) 4, 9) != 3
                    && getPlayerValue(side, (byte) 4, 9) != 5
                    && getPlayerValue(side, (byte) 4, 9) != 4) {
                // Side 0 first walks the keeper back to centerX on its goal line before it may
                // pass; side 1 skips this.
                if (side != 1 && getPlayerValue(side, (byte) 4, 1) != intToFixed(centerX)) {
                    int[] targetPoint = new int[3];
                    targetPoint[1] = intToFixed(centerX);
                    if (getPlayerValue(side, (byte) 4, 15) == 1) {
                        targetPoint[0] = intToFixed(homeLeftX);
                        getPlayer(side, (byte) 4)[6] = intToFixed(1);
                        getPlayer(side, (byte) 4)[7] = 0;
                    } else {
                        targetPoint[0] = intToFixed(homeRightX);
                        getPlayer(side, (byte) 4)[6] = intToFixed(-1);
                        getPlayer(side, (byte) 4)[7] = 0;
                    }
                    
                    applyForce(side, (byte) 4, targetPoint);
                    
                    // The step is doubled here; moveToFormation doubles it only when isTackling is
                    // set.
                    setPosition(side, (byte) 4, add(velocity, velocity));
                } else {
                    // A pass is made only once hintDelay is negative. Until then side 1 picks a
                    // pass target each call, and side 0 waits.
                    if (hintDelay >= 0L) {
                        if (side == 1) {
                            attackerSide = pickBestCell(side);
                            updateUnit(side);
                            return;
                        }
                        if (getPlayer(side, (byte) 4)[9] == 5) {
                            updateUnit(side);
                        }
                        return;
                    }
                    // The remainder is taken before Math.abs, so the result is always 0 to 2 and
                    // the pass goes to slot 1, 2 or 3.
                    passBall(side, (byte) (Math.abs(random.nextInt() % 3) + 1));
                }
            }
        } else if (!isSafe(side, ballX, ballY)) {
            moveToFormation(side);
        } else {
            int reserved = 0;
            if (activePlayer != 4) {
                if (getBallMode() != 1 && (fixedToInt(playerState[3]) != 0 || fixedToInt(playerState[4]) != 0
                        || !isBetween(getBallY(), getPlayerY(side, (byte) 4) + 20, getPlayerY(side, (byte) 4) - 20))) {
                    if (fixedToInt(playerState[3]) == 0 && fixedToInt(playerState[4]) == 0) {
                        moveToFormation(side);
                    } else {
                        randomizeDirection(side);
                    }
                } else {
                    isShielded = true;
                    playerWithBall(side, true);
                }
            }
        }
        updateUnit(side);
    }
    
    public final void randomizeDirection(byte side) {
        int skill = getTeamStat(side, 15);
        
        if (side == 1) {
            if (awayHistory[0] == 1 && awayHistory[1] == 2) --skill;
        } else {
            if (flags[0] == 1 && flags[1] == 2) --skill;
        }
        
        // Field 15 skill sets the chance, one point lower when flags 0 and 1 are 1 and 2. The
        // result also becomes the ai flag for updateState.
        boolean rollResult = rollChance(skill);
        if (!rollResult && !isEnemyWithinRange(side)) {
            int[] keeper = getPlayer(side, (byte) 4);
            // A failed roll with the ball out of range sets a random diagonal, with x following
            // field 15.
            keeper[6] = keeper[15] == 1 ? 181 : -181;
            if ((Math.abs(random.nextInt() % 2)) == 0) {
                keeper[7] = 181;
            } else {
                keeper[7] = -181;
            }
        } else {
            face(side);
        }
        
        updateState(side, rollResult, !rollResult);
    }

    public final void moveToFormation(byte side) {
        int ballY = getBallY();
        int targetX = 0;
        int targetY = 0;
        
        int[] mid = new int[3];

        // Clamps the target y to the goal band. Example: center 120, half width 30, ball at y 40
        // gives 90.
        if (ballY < centerX - buttonSpacing) {
            targetY = centerX - buttonSpacing;
        } else if (ballY > centerX + buttonSpacing) {
            targetY = centerX + buttonSpacing;
        } else 
            targetY = centerX;

        mid[1] = intToFixed(targetY);
        
        if (getPlayer(side, (byte) 4)[15] == 1) {
            targetX = homeLeftX;
            getPlayer(side, (byte) 4)[6] = intToFixed(1);
            getPlayer(side, (byte) 4)[7] = 0;
        } else {
            targetX = homeRightX;
            getPlayer(side, (byte) 4)[6] = intToFixed(-1);
            getPlayer(side, (byte) 4)[7] = 0;
        }
        
        mid[0] = intToFixed(targetX);
        
        applyForce(side, (byte) 4, mid);

        // isTackling is set to true in startKick and startShot when side 1 kicks.
        if (isTackling) {
            setPosition(side, (byte) 4, add(velocity, velocity));
        } else
        setPosition(side, (byte) 4, velocity);
    }

    public final void playerWithBall(byte side, boolean ai) {
        updateState(side, ai, false);
    }
    
    public final void face(byte side) {
        int[] entity = getPlayer(side, (byte) 4);
        int[] dist = subtract(headVector(playerState), headVector(entity));
        // A zero difference counts as negative and gives -181.
        if (dist[0] > 0) {
            entity[6] = 181;
        } else {
            entity[6] = -181;
        }
        if (dist[1] > 0) {
            entity[7] = 181;
        } else {
            entity[7] = -181;
        }
    }
    
    public final void setChasing(byte side) {
        face(side);
        int[] entity = getPlayer(side, (byte) 4);
        // reach is packed in the high 16 bits, height in the low 16 bits
        if (entity[7] == 181) {
            if (side == 0 && stepCounter == 3) {
                int reach = getTeamStat(side, 17) >> 16;
                int height = getTeamStat(side, 17) & 0xffff;
                entity[1] = playerState[1] - intToFixed(height);
                if (entity[6] == 181) {
                    entity[0] = playerState[0] - intToFixed(reach >> 1);
                    return;
                }
                entity[0] = playerState[0] + intToFixed(reach >> 1);
                return;
            }
            int reach = getTeamStat(side, 18) >> 16;
            int height = getTeamStat(side, 18) & 0xffff;
            entity[1] = playerState[1] - intToFixed(height);
            // face sets field 6 only to 181 or -181, so this test matches the == 181 tests used
            // elsewhere.
            if (entity[6] > 0) {
                entity[0] = playerState[0] - intToFixed(reach);
                return;
            }
            entity[0] = playerState[0] + intToFixed(reach);
            return;
        }
        int reach = getTeamStat(side, 16) >> 16;
        int height = getTeamStat(side, 16) & 0xffff;
        entity[1] = playerState[1] + intToFixed(height);
        if (entity[6] == 181) {
            entity[0] = playerState[0] - intToFixed(reach >> 1);
            return;
        }
        entity[0] = playerState[0] + intToFixed(reach >> 1);
    }

    public final void updateState(byte side, boolean ai, boolean faceDirection) {
        byte currentState = getPlayerState(side, (byte) 4);
        int[] keeper = getPlayer(side, (byte) 4);
        
        // Nothing happens while the keeper is already in state 5 or its field 12 delay is still
        // counting down in updateUnit.
        if (currentState != 5 
                && getPlayer(side, (byte) 4)[12] == 0) {
            if (playerState[9] == 1 && activeSide == side) {
                setPhase(side, (byte) 4);
                return;
            }
            if (isEnemyWithinRange(side)) {
                if (ai || activeSide == side) {
                    setPhase(side, (byte) 4);
                    return;
                }
            } else {
                // State 5 lasts half of skill 10 calls; updateUnit counts field 11 down and then
                // sends the keeper back to its start x.
                keeper[9] = 5;
                keeper[10] = 0;
                keeper[11] = getTeamStat(side, 10) >> 1;
                if (ai || activeSide == side) {
                    setChasing(side);
                    if (playerState[9] == 1) knockDown(activeSide, activePlayer, side);
                    setPhase(side, (byte) 4);
                    return;
                }
                if (!faceDirection) face(side);
            }
            return;
        }
    }

    public final boolean isEnemyWithinRange(byte side) {
        // The side argument is not used. This is true when the ball y is strictly within twice
        // buttonSpacing of centerX: center 120, half width 30 gives y 61 to 179.
        if (Math.abs(centerX - getBallY()) < buttonSpacing + buttonSpacing) return true; else return false;
    }
    
    public final void updateUnit(byte side) {
        int[] keeper = getPlayer(side, (byte) 4);
        int startX = side == 1 ? awayBase : homeBase;
        if (keeper[12] != 0) {
            keeper[12]--;
        }
        if (getPlayerState(side, (byte) 4) == 5) {
            if (keeper[11] == 0) {
                keeper[9] = 2;
                keeper[3] = 0;
                keeper[4] = 0;
                keeper[10] = 0;
                keeper[0] = intToFixed(startX);
                // After returning, field 12 is set from skill 9, which blocks updateState until it
                // counts back to 0.
                keeper[12] = getTeamStat(side, 9);
                keeper[7] = 0;
                keeper[6] = keeper[15] == 1 ? intToFixed(1) : intToFixed(-1);
                return;
            }
            keeper[11]--;
            return;
        }
        // A keeper with no velocity drops to state 2; one that starts moving from state 2 goes to
        // state 0. Other states are kept.
        if (keeper[3] == 0 && keeper[4] == 0) {
            keeper[9] = 2;
            keeper[10] = 0;
        } else if (keeper[9] == 2) {
            keeper[9] = 0;
            keeper[10] = 0;
        }
        int[] next = add(headVector(keeper), midVector(keeper));
        // The keeper holding the ball may stray 20 units further above or below the goal band than
        // one without it.
        if (hasBall(side, (byte) 4)) {
            if (next[1] > intToFixed(centerX + buttonSpacing + 20)) {
                next[1] = intToFixed(centerX + buttonSpacing + 20);
            } else if (next[1] < intToFixed(centerX - buttonSpacing - 20)) {
                next[1] = intToFixed(centerX - buttonSpacing - 20);
            }
        } else if (next[1] > intToFixed(centerX + buttonSpacing)) {
            next[1] = intToFixed(centerX + buttonSpacing);
        } else if (next[1] < intToFixed(centerX - buttonSpacing)) {
            next[1] = intToFixed(centerX - buttonSpacing);
        }
        keeper[0] = next[0];
        keeper[1] = next[1];
        keeper[7] = 0;
        keeper[6] = keeper[15] == 1 ? intToFixed(1) : intToFixed(-1);
        // For side 1, the selected keeper's velocity is cleared after each step, so it does not
        // carry over to the next call.
        if (side == 1 && activeCar == 4) {
            keeper[4] = 0;
            keeper[3] = 0;
        }
    }
    
    public final void tickDelay(byte actor) {
        if (getPlayer((byte) 0, (byte) 4)[9] != 5) {
            // The pass fires on every call while delayCounter is 0 and the keeper is not in state 5;
            // this method does not reload the delay.
            if (delayCounter == 0) {
                passBall((byte) 0, actor);
                return;
            } else --delayCounter;
        }
    }
    
    public final void passBall(byte side, byte targetSlot)
    {
        int[] m = getPlayer(side, (byte) 4);
        int[] shortTarget = getPlayer(side, targetSlot);
        if (side == 1) {
            attackerSide = targetSlot;
        } else {
            awayPassTarget = targetSlot;
        }
        
        int[] oldD = tailVector(m);
        
        itemIds = headVector(shortTarget);
        int[] passDist = normalize(subtract(itemIds, headVector(m)));

        m[6] = passDist[0];
        m[7] = passDist[1];
        
        startShot(side, (byte) 4);
        
        m[6] = oldD[0];
        m[7] = oldD[1];
    }
    
    public final void knockDown(byte side, byte slot, byte skillSide) {
        int[] player = getPlayer(side, slot);
        player[9] = 4;
        player[10] = 0;
        player[11] = getTeamStat(skillSide, 10);
    }
    
    public final void tryIntercept(byte side, byte target) {
        if (activePlayer == 4) return;
        int[] slot = getPlayer(side, target);
        if (activeSide != side && slot[9] != 4 && slot[9] != 3 
                && slot[12] == 0) {
            slot[9] = 3;
            slot[10] = 0;
            slot[11] = getTeamStat(side, 10) - 5;
            int[] v = scale(tailVector(slot), getTeamStat(side, 1));
            slot[3] = v[0];
            slot[4] = v[1];
            updateUnit(side, target);
            return;
        }
    }
    
    public final void startKick(byte side, byte targetIndex) {
        int[] slot = getPlayer(activeSide, activePlayer);
        // This aliases ball, so the ball is changed in place.
        int[] initQueryParam = playerState;
        initQueryParam[6] = slot[6];
        initQueryParam[7] = slot[7];
        // The ball starts ahead of the kicker by half of skill 3, half the ball size and 10, so it
        // begins outside the kicker.
        int setQueryParam = (getTeamStat(activeSide, 3) >> 1) + (intToFixed(getMargin()) >> 1) + intToFixed(10);
        int[] newPos = add(headVector(slot), scale(tailVector(slot), setQueryParam));
        initQueryParam[0] = newPos[0];
        initQueryParam[1] = newPos[1];
        initQueryParam[2] = 0;
        
        bonusLevel = getTeamStat(side, 11);
        
        // Shot speed is twice skill 11.
        int[] directionScale = scale(tailVector(initQueryParam), bonusLevel + bonusLevel);
        
        initQueryParam[3] = directionScale[0];
        initQueryParam[4] = directionScale[1];
        initQueryParam[5] = intToFixed(5);
        
        boardDepth = 150;
        if (side == 1) {
            ++aiLevel;
            isTackling = true;
            attackerSide = -1;
        } else {
            ++aiDelay;
            awayPassTarget = -1;
        }
        
        initQueryParam[9] = 0;
        
        slot[9] = 1;
        slot[10] = 0;
        if (side == 0) slot[14] = -1;
        
        updateUnit(side, targetIndex);
    }
    
    public final boolean isFacingGoal(byte side) {
        if (getPlayer(side, (byte) 4)[15] == 1) {
            // A zero x direction counts as not facing the goal.
            if (playerState[6] > 0) {
                return true;
            } else return false;
        } else {
            if (playerState[6] < 0) {
                return true;
            } else return false;
        }
    }
    
    public final void startShot(byte side, byte targetIndex) {
        int[] slot = getPlayer(activeSide, activePlayer);
        int[] initShotParam = playerState;
        initShotParam[6] = slot[6];
        initShotParam[7] = slot[7];
        int setShotParam = (getTeamStat(activeSide, 3) >> 1) + (intToFixed(getMargin()) >> 1) + intToFixed(10);
        int[] newPos = add(headVector(slot), scale(tailVector(slot), setShotParam));
        initShotParam[0] = newPos[0];
        initShotParam[1] = newPos[1];
        initShotParam[2] = 0;
        
        bonusLevel = getTeamStat(side, 11);
        
        Object mowDirection = null;
        
        byte passTarget = side == 1 ? attackerSide : awayPassTarget;
        
        // Only a non-keeper kick with no pass target recorded and the ball heading toward the
        // keeper's field-15 direction takes the shot branch. passBall calls this with slot 4, so a
        // pass always takes the else branch.
        if (targetIndex != 4 
                && passTarget == -1 
                && isFacingGoal(side)) {
            int[] directionScale = scale(tailVector(initShotParam), bonusLevel + bonusLevel);
            initShotParam[3] = directionScale[0];
            initShotParam[4] = directionScale[1];
            initShotParam[5] = intToFixed(5);
            
            boardDepth = 150;
            if (side == 1) {
                ++aiLevel;
                isTackling = true;
            } else {
                ++aiDelay;
            }
        } else {
            // Pass branch: uses the stored spot if set, at single rather than double speed, with a
            // larger z value (7 instead of 5) and boardDepth 200. Neither kick counter is
            // touched.
            int[] shotDirection;
            if (side == 1) {
                if (homeSpot != null)
                shotDirection = scale(homeSpot, bonusLevel);
                else shotDirection = scale(tailVector(initShotParam), bonusLevel);
            } else {
                if (awaySpot != null)
                shotDirection = scale(awaySpot, bonusLevel);
                else shotDirection = scale(tailVector(initShotParam), bonusLevel);
            }

            initShotParam[3] = shotDirection[0];
            initShotParam[4] = shotDirection[1];
            initShotParam[5] = intToFixed(7);
            
            boardDepth = 200;
        }
        
        initShotParam[9] = 0;
        
        slot[9] = 1;
        if (side == 0) slot[14] = -1;
        slot[10] = 0;
        
        updateUnit(side, targetIndex);
    }
    
    public final int[] clampPosition(byte side, byte uid, int[] newPos) {
        // The padding is half of skill 3, the same on both sides unless the ball holder's speed
        // widens one of them.
        int leftPad = fixedToInt(getTeamStat(side, 3) >> 1);
        int rightPad = leftPad;
        
        int ox = 0; int oy = 0;
        int topBoundary = GameScreen2.outerTopY + leftPad;
        int bottomBoundary = GameScreen2.outerBottomY - leftPad;
        int leftBoundary = GameScreen2.leftGoalLineTopX + leftPad;
        int rightBoundary = GameScreen2.rightGoalLineTopX - leftPad;
        
        byte dir = getPlayerDirection(side, uid);
        if (hasBall(side, uid)) {
            int bvx = fixedToInt(playerState[3]);
            if (isDirUp(dir)) topBoundary += bvx;
            
            if (isDirLeft(dir)) {
                leftBoundary += bvx;
                leftPad += bvx;
            } else
            if (isDirRight(dir)) {
                rightBoundary -= bvx;
                rightPad -= bvx;
            }
        }

        // y is clamped first so that the slanted side line is evaluated at an in-range y.
        if (fixedToInt(newPos[1]) <= topBoundary) {
            newPos[1] = intToFixed(topBoundary);
        } else if (fixedToInt(newPos[1]) >= bottomBoundary) {
            newPos[1] = intToFixed(bottomBoundary);
        }
        
        // the side lines are slanted, so the limit depends on y
        if (fixedToInt(newPos[0]) <= leftBoundary) {
            int pitchX = interpolate(GameScreen2.leftGoalLineTopX, GameScreen2.outerTopY, GameScreen2.leftGoalLineBottomX, GameScreen2.outerBottomY, fixedToInt(newPos[1]));
            
            if (fixedToInt(newPos[0]) <= pitchX + leftPad) {
                newPos[0] = intToFixed(pitchX + leftPad);
            }
        } else if (fixedToInt(newPos[0]) >= rightBoundary) {
            int pitchX = interpolate(GameScreen2.rightGoalLineTopX, GameScreen2.outerTopY, GameScreen2.rightGoalLineBottomX, GameScreen2.outerBottomY, fixedToInt(newPos[1]));
            
            if (fixedToInt(newPos[0]) >= pitchX - rightPad) {
                newPos[0] = intToFixed(pitchX - rightPad);
            }
        }
        
        // newPos is changed in place as well as returned.
        return newPos;
    }

    /**
     * Returns false only when the side-1 slot at activeCar lies inside the box spanned by side-0
     * slots home and away, and is within getPlayerSize(1) of the line between them on at least one
     * axis. Any point outside that box counts as clear.
     */
    public final boolean isClear(byte home, byte away)
    {
        int ballX = getPlayerX((byte) 1, activeCar);
        int ballY = getPlayerY((byte) 1, activeCar);
        int ax = getPlayerX((byte) 0, home);
        int ay = getPlayerY((byte) 0, home);
        int bx = getPlayerX((byte) 0, away);
        int by = getPlayerY((byte) 0, away);
        if(isBetween(ballX, ax, bx) && isBetween(ballY, ay, by))
        {
            int h2, v1;
            // The arguments are swapped between the two calls so that h2 is measured against ballX
            // and v1 against ballY.
            h2 = interpolate(ax, ay, bx, by, ballY);
            v1 = interpolate(ay, ax, by, bx, ballX);
            // Both gaps must exceed the stat; a gap exactly equal to it is treated as blocked.
            if(Math.abs(h2 - ballX) > getPlayerSize((byte) 1) && Math.abs(v1 - ballY) > getPlayerSize((byte) 1))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    //按 seed 选择战术
    public final void playTurn()
    {
        // A plan is chosen only when playerState[9] is 1. A seed outside 0 to 3 leaves the turn
        // without any move.
        if(playerState[9] == 1)
        {
            // An out-of-range activePlayer on side 0 is steered and kicked instead of following
            // any plan.
            if(isOutOfRange((byte) 0, activePlayer))
            {
                steerToward((byte) 0, activePlayer);
                startKick((byte) 0, activePlayer);
            }
            else if(seed == 0)
            {
                planStage1();
            }
            else if(seed == 1)
            {
                planStage2();
            }
            else if(seed == 2)
            {
                planStage3();
            }
            else if(seed == 3)
            {
                planStage4();
            }
        }
        else
        {
            // -1 means no pass target, and executeAction is then skipped.
            if(awayPassTarget != -1)
            {
                executeAction((byte) 0, awayPassTarget);
            }
        }
    }

    /**
     * Only the first side-0 slot found holding the ball acts, tested in the order 4, 0, 1, 2, 3.
     * If none holds it, nothing is done. planStage2 through planStage8 follow the same rule.
     */
    public final void planStage1()
    {
        // With slot 4 on the ball, the delay is 2 when isClear reports a clear line to slot 2 and
        // 3 otherwise. The other four slots are then sent to fixed values.
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else
            {
                tickDelay((byte) 3);
            }
            placeAtDefault((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 1, 6);
            placeAtDefault((byte) 0, (byte) 2, 24);
            placeAtDefault((byte) 0, (byte) 3, 16);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            tryApproach((byte) 0, activePlayer, 9);
            placeAtDefault((byte) 0, (byte) 1, 4);
            placeAtDefault((byte) 0, (byte) 2, 29);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            tryCommand((byte) 0, activePlayer, (byte) 0, 6);
            tryAction((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 2, 23);
            placeAtDefault((byte) 0, (byte) 3, 18);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            tryCommand((byte) 0, activePlayer, (byte) 0, 29);
            tryAction((byte) 0, (byte) 0, 12);
            placeAtDefault((byte) 0, (byte) 1, 6);
            placeAtDefault((byte) 0, (byte) 3, 18);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            tryCommand((byte) 0, activePlayer, (byte) 2, 19);
            tryAction((byte) 0, (byte) 1, 6);
            tryAction((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 2, 23);
        }
    }

    public final void planStage2()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else
            {
                tickDelay((byte) 3);
            }
            placeAtDefault((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 1, 3);
            placeAtDefault((byte) 0, (byte) 2, 25);
            placeAtDefault((byte) 0, (byte) 3, 19);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            tryCommand((byte) 0, activePlayer, (byte) 1, 8);
            tryAction((byte) 0, (byte) 1, 4);
            placeAtDefault((byte) 0, (byte) 2, 27);
            placeAtDefault((byte) 0, (byte) 3, 19);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            tryApproach((byte) 0, activePlayer, 2);
            placeAtDefault((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 2, 29);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            tryCommand((byte) 0, activePlayer, (byte) 0, 29);
            tryAction((byte) 0, (byte) 0, 12);
            placeAtDefault((byte) 0, (byte) 1, 6);
            placeAtDefault((byte) 0, (byte) 3, 18);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            tryCommand((byte) 0, activePlayer, (byte) 0, 18);
            tryAction((byte) 0, (byte) 1, 3);
            placeAtDefault((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 2, 23);
        }
    }

    public final void planStage3()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else
            {
                tickDelay((byte) 3);
            }
            placeAtDefault((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 1, 3);
            placeAtDefault((byte) 0, (byte) 2, 26);
            placeAtDefault((byte) 0, (byte) 3, 19);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            tryApproach((byte) 0, activePlayer, 11);
            placeAtDefault((byte) 0, (byte) 1, 4);
            placeAtDefault((byte) 0, (byte) 2, 14);
            placeAtDefault((byte) 0, (byte) 3, 6);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            tryApproach((byte) 0, activePlayer, 0);
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 2, 14);
            placeAtDefault((byte) 0, (byte) 3, 6);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            tryApproach((byte) 0, activePlayer, 8);
            placeAtDefault((byte) 0, (byte) 0, 11);
            placeAtDefault((byte) 0, (byte) 1, 1);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            if(isCloser((byte) 0, (byte) 3, (byte) 2))
            {
                tryApproach((byte) 0, activePlayer, 6);
                placeAtDefault((byte) 0, (byte) 0, 11);
                placeAtDefault((byte) 0, (byte) 1, 1);
                placeAtDefault((byte) 0, (byte) 2, 14);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 2, 22);
                tryAction((byte) 0, (byte) 2, 23);
                placeAtDefault((byte) 0, (byte) 0, 11);
                placeAtDefault((byte) 0, (byte) 1, 1);
            }
        }
    }

    public final void planStage4()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else
            {
                tickDelay((byte) 3);
            }
            placeAtDefault((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 1, 3);
            placeAtDefault((byte) 0, (byte) 2, 26);
            placeAtDefault((byte) 0, (byte) 3, 19);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            tryApproach((byte) 0, activePlayer, 11);
            placeAtDefault((byte) 0, (byte) 1, 4);
            placeAtDefault((byte) 0, (byte) 2, 14);
            placeAtDefault((byte) 0, (byte) 3, 6);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            tryApproach((byte) 0, activePlayer, 0);
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 2, 14);
            placeAtDefault((byte) 0, (byte) 3, 6);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 3))
            {
                tryApproach((byte) 0, activePlayer, 8);
                placeAtDefault((byte) 0, (byte) 0, 11);
                placeAtDefault((byte) 0, (byte) 1, 1);
                placeAtDefault((byte) 0, (byte) 3, 6);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 3, 27);
                tryAction((byte) 0, (byte) 3, 21);
                placeAtDefault((byte) 0, (byte) 0, 11);
                placeAtDefault((byte) 0, (byte) 1, 1);
            }
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            tryApproach((byte) 0, activePlayer, 6);
            placeAtDefault((byte) 0, (byte) 0, 11);
            placeAtDefault((byte) 0, (byte) 1, 1);
            placeAtDefault((byte) 0, (byte) 2, 14);
        }
    }


    /**
     * Used when awayHistory starts with 1 then 4. The low four bits of controllingSide give the
     * delay; for example 0x23 gives 3.
     */
    public final void planSingle()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            tickDelay((byte) (controllingSide & 0x0F));
            placeAtDefault((byte) 0, (byte) 0, 19);
        }
        else
        {
            tryApproach((byte) 0, activePlayer, 11);
        }
    }

    

    public final void playMove()
    {
        if(playerState[9] == 1)
        {
            // This check comes before the range check, so in this case even an out-of-range
            // activePlayer follows planSingle.
            if(awayHistory[0] == 1 && awayHistory[1] == 4)
            {
                planSingle();
                return;
            }
            if(isOutOfRange((byte) 0, activePlayer))
            {
                steerToward((byte) 0, activePlayer);
                startKick((byte) 0, activePlayer);
            }
            else if(seed == 0)
            {
                planStage5();
            }
            else if(seed == 1)
            {
                planStage6();
            }
            else if(seed == 2)
            {
                planStage7();
            }
            else if(seed == 3)
            {
                planStage8();
            }
        }
        else
        {
            // The same case on this branch acts on the slot taken from controllingSide's low four
            // bits and ignores awayPassTarget.
            if(awayHistory[0] == 1 && awayHistory[1] == 4)
            {
                executeAction((byte) 0, (byte) (controllingSide & 0x0F));
                return;
            }
            if(awayPassTarget != -1)
            {
                executeAction((byte) 0, awayPassTarget);
            }
        }
    }

    public final void planStage5()
    {
        // Unlike planStage1 to planStage4, a blocked line to slot 2 falls back to slot 3, and the
        // delay drops to 1 only when both are blocked.
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                tickDelay((byte) 3);
            }
            else
            {
                tickDelay((byte) 1);
            }
            placeAtDefault((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 1, 27);
            placeAtDefault((byte) 0, (byte) 2, 17);
            placeAtDefault((byte) 0, (byte) 3, 22);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            tryApproach((byte) 0, activePlayer, 9);
            placeAtDefault((byte) 0, (byte) 1, 13);
            placeAtDefault((byte) 0, (byte) 2, 6);
            placeAtDefault((byte) 0, (byte) 3, 23);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            if(isCloser((byte) 0, (byte) 1, (byte) 0))
            {
                tryApproach((byte) 0, activePlayer, 12);
                placeAtDefault((byte) 0, (byte) 0, 5);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 0, 14);
                tryAction((byte) 0, (byte) 0, 9);
            }
            placeAtDefault((byte) 0, (byte) 2, 3);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 0))
            {
                tryApproach((byte) 0, activePlayer, 4);
                placeAtDefault((byte) 0, (byte) 0, 9);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 0, 6);
                tryAction((byte) 0, (byte) 0, 9);
            }
            placeAtDefault((byte) 0, (byte) 1, 14);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            tryCommand((byte) 0, activePlayer, (byte) 0, 18);
            tryAction((byte) 0, (byte) 2, 6);
            tryAction((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 1, 13);
        }
    }

    public final void planStage6()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                tickDelay((byte) 3);
            }
            else
            {
                tickDelay((byte) 1);
            }
            placeAtDefault((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 1, 26);
            placeAtDefault((byte) 0, (byte) 2, 16);
            placeAtDefault((byte) 0, (byte) 3, 22);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            if(isCloser((byte) 0, (byte) 0, (byte) 1))
            {
                tryApproach((byte) 0, activePlayer, 5);
                placeAtDefault((byte) 0, (byte) 1, 12);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 1, 7);
                tryAction((byte) 0, (byte) 1, 12);
            }
            placeAtDefault((byte) 0, (byte) 2, 2);
            placeAtDefault((byte) 0, (byte) 3, 6);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            tryApproach((byte) 0, activePlayer, 12);
            placeAtDefault((byte) 0, (byte) 0, 5);
            placeAtDefault((byte) 0, (byte) 2, 2);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 1))
            {
                tryApproach((byte) 0, activePlayer, 4);
                placeAtDefault((byte) 0, (byte) 1, 12);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 1, 6);
                tryAction((byte) 0, (byte) 1, 12);
            }
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 3, 23);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            tryCommand((byte) 0, activePlayer, (byte) 1, 21);
            tryAction((byte) 0, (byte) 1, 14);
            placeAtDefault((byte) 0, (byte) 0, 5);
            placeAtDefault((byte) 0, (byte) 2, 3);
        }
    }

    public final void planStage7()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                tickDelay((byte) 3);
            }
            else
            {
                tickDelay((byte) 1);
            }
            placeAtDefault((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 1, 25);
            placeAtDefault((byte) 0, (byte) 2, 19);
            placeAtDefault((byte) 0, (byte) 3, 22);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            if(isCloser((byte) 0, (byte) 0, (byte) 2))
            {
                tryApproach((byte) 0, activePlayer, 4);
                placeAtDefault((byte) 0, (byte) 2, 2);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 2, 6);
                tryAction((byte) 0, (byte) 2, 2);
            }
            placeAtDefault((byte) 0, (byte) 1, 12);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            if(isCloser((byte) 0, (byte) 1, (byte) 2))
            {
                tryApproach((byte) 0, activePlayer, 12);
                placeAtDefault((byte) 0, (byte) 2, 4);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 2, 8);
                tryAction((byte) 0, (byte) 2, 4);
            }
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            tryApproach((byte) 0, activePlayer, 2);
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 1, 12);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            tryCommand((byte) 0, activePlayer, (byte) 2, 18);
            tryAction((byte) 0, (byte) 2, 2);
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 1, 12);
        }
    }

    public final void planStage8()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                tickDelay((byte) 3);
            }
            else
            {
                tickDelay((byte) 1);
            }
            placeAtDefault((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 1, 25);
            placeAtDefault((byte) 0, (byte) 2, 19);
            placeAtDefault((byte) 0, (byte) 3, 22);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            if(isCloser((byte) 0, (byte) 0, (byte) 3))
            {
                tryApproach((byte) 0, activePlayer, 4);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 3, 3);
            }
            // tryAction for slot 3 runs whichever of the two branches above was taken. The two
            // remaining slots go back to their saved targets rather than to fixed values.
            tryAction((byte) 0, (byte) 3, 6);
            steerToSavedTarget((byte) 0, (byte) 1);
            steerToSavedTarget((byte) 0, (byte) 2);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            if(isCloser((byte) 0, (byte) 1, (byte) 3))
            {
                tryApproach((byte) 0, activePlayer, 12);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 3, 14);
            }
            tryAction((byte) 0, (byte) 3, 6);
            steerToSavedTarget((byte) 0, (byte) 0);
            steerToSavedTarget((byte) 0, (byte) 2);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 3))
            {
                tryApproach((byte) 0, activePlayer, 2);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 3, 3);
            }
            tryAction((byte) 0, (byte) 3, 6);
            steerToSavedTarget((byte) 0, (byte) 0);
            steerToSavedTarget((byte) 0, (byte) 1);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            tryApproach((byte) 0, activePlayer, 6);
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 1, 13);
            placeAtDefault((byte) 0, (byte) 2, 3);
        }
    }

    //按 stepCounter 选择判定方式
    public final boolean canPlace(byte slot)
    {
        // Placement is refused when available is 0 or less or canAct refuses, whatever stepCounter
        // holds. A stepCounter outside 1 to 4 also returns false.
        if(available <= 0)
        {
            return false;
        }
        if(!canAct((byte) 0, slot))
        {
            return false;
        }
        if(stepCounter == 1)
        {
            return canPlaceTypeOne(slot);
        }
        if(stepCounter == 2)
        {
            return canPlaceTypeTwo(slot);
        }
        if(stepCounter == 3)
        {
            return canPlaceTypeThree(slot);
        }
        if(stepCounter == 4)
        {
            return canPlaceTypeFour(slot);
        }
        return false;
    }

    /**
     * Needs a nonzero activeSide, a playerState[9] other than 1, a ball position that isSafe
     * rejects, and the slot within range of the ball.
     */
    public final boolean canPlaceTypeOne(byte slot)
    {
        if(activeSide == 0)
        {
            return false;
        }
        if(playerState[9] == 1)
        {
            return false;
        }
        if(isSafe((byte) 0, getBallX(), getBallY()))
        {
            return false;
        }
        if(!findNearby((byte) 0, slot, false, getBallX(), getBallY()))
        {
            return false;
        }
        return true;
    }

    public final boolean canPlaceTypeTwo(byte slot)
    {
        return hasBall((byte) 0, slot) && !isOutOfRange((byte) 0, slot);
    }

    public final boolean canPlaceTypeThree(byte slot)
    {
        if(activeSide == 0)
        {
            return false;
        }
        if(!findNearby((byte) 0, slot, false, getBallX(), getBallY()))
        {
            return false;
        }
        // Taking 130 and 60 as width and height, the box is centred across the slot's x: a slot at
        // x 200 spans 135 to 335, and the box reaches 60 from the slot's y. The point tested is
        // the activeSide player when playerState[9] is 1, and the ball otherwise.
        if(!isInRect(playerState[9] == 1 ? getPlayerX(activeSide, activePlayer) : getBallX(), playerState[9] == 1 ? getPlayerY(activeSide, activePlayer) : getBallY(), getPlayerX((byte) 0, slot) - 65, getPlayerY((byte) 0, slot), 130, 60))
        {
            return false;
        }
        return true;
    }

    public final boolean isOutsideCenter()
    {
        // Both bounds are exclusive. With midLineX at 300, a ball at x 200 or 400 counts as
        // outside, and one from 201 to 399 counts as inside.
        return getBallX() > GameScreen2.midLineX - 100 && getBallX() < GameScreen2.midLineX + 100 ? false : true;
    }

    public final boolean canPlaceTypeFour(byte slot)
    {
        if(!isOutsideCenter())
        {
            return false;
        }
        // Only activeSide 1 adds the range and playerState[9] checks. Any other side needs just
        // the ball outside the centre band.
        if(activeSide == 1)
        {
            if(!findNearby((byte) 0, slot, false, getBallX(), getBallY()))
            {
                return false;
            }
            if(playerState[9] != 1)
            {
                return false;
            }
        }
        return true;
    }


    //输入姓名时的按键处理
    public final void handleNameKey(int keyCode)
    {
        // Maps '0' to '9' onto 0 to 9. Every other key falls outside that range; for example '*'
        // (42) gives -6.
        int group = keyCode - 48;
        String chars = "";
        // The pending character is committed only when a different key follows one that is being
        // cycled. With lastKey at -1 the XOR cancels, so nothing is committed, and a repeat of the
        // same key keeps cycling. This runs before every branch below, so '*', '#' and the soft
        // keys all see a pending character already moved into playerName.
        if(((lastKey != group ? 1 : 0) ^ (lastKey == -1 ? 1 : 0)) != 0)
        {
            playerName = new StringBuffer(String.valueOf(playerName)).append(messageText).toString();
            messageText = "";
        }
        if(keyCode == GameCanvas.keyBack)
        {
            charIndex = -1;
            return;
        }
        //'*' 删除末字符
        if(keyCode == 42)
        {
            // Because the check at the top has already committed any pending character, this
            // removes the character that was showing when there was one, and the last confirmed
            // one otherwise.
            if(playerName.length() > 0)
            {
                playerName = playerName.substring(0, playerName.length() - 1);
            }
            charIndex = -1;
            return;
        }
        //'#' 确认当前字符
        if(keyCode == 35)
        {
            playerName = new StringBuffer(String.valueOf(playerName)).append(messageText).toString();
            messageText = "";
            // lastKey is kept while charIndex drops to -1. Pressing the same digit again raises
            // charIndex to 0, so cycling restarts at that key's first character without another
            // commit.
            charIndex = -1;
            return;
        }
        if(keyCode != GameCanvas.keySelect && keyCode != GameCanvas.keyFire)
        {
            // New characters are refused once the name holds more than six, so typed names stop at
            // seven.
            if(playerName.length() > 6)
            {
                return;
            }
            // Key 4096 takes the first character of keyChars[0] and confirms it at once through
            // the '#' path. If that entry is empty, charAt throws, the catch keeps the previous
            // messageText, and '#' commits that instead.
            if(keyCode == 4096)
            {
                String first = view.keypadLetters[0];
                try
                {
                    messageText = new StringBuffer(String.valueOf(first.charAt(0))).toString();
                }
                catch(Exception e)
                {
                }
                handleNameKey(35);
                return;
            }
            //同一按键连按时轮换该键上的字符
            if(group >= 0 && group <= view.keypadLetters.length)
            {
                if(group != lastKey)
                {
                    charIndex = 0;
                    lastKey = group;
                }
                else
                {
                    charIndex++;
                    // Wraps back to the first character after the last one; a four-character key
                    // goes 0, 1, 2, 3, 0.
                    if(charIndex >= view.keypadLetters[lastKey].length())
                    {
                        charIndex = 0;
                    }
                }
            }
            else
            {
                lastKey = -1;
            }
            if(lastKey != -1)
            {
                chars = view.keypadLetters[lastKey];
            }
            // For a key outside the digit range, lastKey is -1 and chars stays empty, so charAt
            // throws. The catch turns that into a silent no-op that leaves messageText as it was.
            try
            {
                messageText = new StringBuffer(String.valueOf(chars.charAt(charIndex))).toString();
                return;
            }
            catch(Exception e)
            {
                return;
            }
        }
        // Soft-left or fire lands here. The pending character is always appended, but the name is
        // stored only in state 21.
        playerName = new StringBuffer(String.valueOf(playerName)).append(messageText).toString();
        if(gameState == 21)
        {
            if(playerName.length() == 0)
            {
                // An empty name is replaced by a fixed default so no blank record is written.
                playerName = "\u73a9\u5bb6";
            }
            // Records are loaded before adding so existing entries are kept alongside the new one.
            // They are saved before closing, and only then does the state change to 8.
            loadLeaderboard();
            insertHighScore(playerName, displayScore);
            saveLeaderboard();
            hasTrophy = true;
            saveSettings();
            setState(8);
            charIndex = -1;
        }
    }

    public final void loadSoundNames()
    {
        musicFiles = new String[]{"/intro.mid", "/win.mid", "/lose.mid", "/goal.mid"};
    }

	public final void updateUnit(byte side, byte slot) {
		try {
			int[] car = getPlayer(side, slot);
			// With playerState[9] at 0, a state-4 unit whose counter car[11] ran out falls to
			// state 2 at rest. This runs before the zone check below can act on it.
			if (playerState[9] == 0 && car[11] <= 0 && car[9] == 4) {
				car[9] = 2;
				car[3] = 0;
				car[4] = 0;
				car[10] = 0;
			}
			if (car[12] != 0)
				car[12]--;

			// Inside an active opposing zone, units not in states 2, 4, 7 or 8 take the other
			// side's pass state. A unit holding the ball also clears playerState[9].
			if (isInZone(side, slot) && car[9] != 4 && car[9] != 2 && car[9] != 7 && car[9] != 8) {
				knockDown(side, slot, side == 1 ? (byte) 0 : (byte) 1);
				if (hasBall(side, slot))
					playerState[9] = 0;
			} else {
				// Side 1 keeps its action status in flags and side 0 in awayHistory. car[21] is
				// cleared once that side has no action running.
				int[] status = side == 1 ? flags : awayHistory;
				if (status[0] == 0)
					car[21] = 0;

				if (car[9] != 1 && car[9] != 6 && car[9] != 7 && car[9] != 8)
					if (car[9] == 4) {
						if (car[11] != 0) {
							car[11]--;
							if (side == 0 && stepCounter == 1)
								car[10] = 5;
							if (side == 0 && stepCounter == 2)
								car[10] = 1;
							if (side == 0 && stepCounter == 3)
								car[10] = 1;
						} else {
							car[9] = 2;
							car[3] = 0;
							car[4] = 0;
							car[10] = 0;
						}
					} else if (fixedToInt(car[3]) == 0 && fixedToInt(car[4]) == 0) {
						car[9] = 2;
						car[10] = 0;
					} else {
						if (car[9] == 2) {
							car[9] = 0;
							car[10] = 0;
						}
						if (car[9] == 3)
							if (car[11] == 0) {
								car[9] = 0;
								car[10] = 0;
								// Leaving state 3 reloads the car[12] cooldown from stat 9. It
								// counts down by one per call above.
								car[12] = getTeamStat(side, 9);
							} else {
								car[11]--;
							}
						// The position is written only after the state changes above.
						int[] step = clampPosition(side, slot, movePlayer(side, slot));
						car[0] = step[0];
						car[1] = step[1];
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0..3 pick the four frames of this group and 4 always gives 20. 7 and 8 reuse the state-2
	 * frame, and the rest give 0. The four getters below share this layout.
	 */
	public final byte getWalkFrame(byte state) {
		int frame = 0;
		switch (state) {
		case 0:
			frame = 2;
			break;
		case 1:
			frame = 1;
			break;
		case 2:
			frame = 0;
			break;
		case 3:
			frame = 3;
			break;
		case 4:
			frame = 20;
			break;
		case 5:
			break;
		case 6:
		default:
			break;
		case 7:
			frame = 0;
			break;
		case 8:
			frame = 0;
		}

		return (byte) frame;
	}

	public final byte getAttackFrame(byte state) {
		int frame = 0;
		switch (state) {
		case 0:
			frame = 6;
			break;
		case 1:
			frame = 5;
			break;
		case 2:
			frame = 4;
			break;
		case 3:
			frame = 7;
			break;
		case 4:
			frame = 20;
			break;
		case 5:
			break;
		case 6:
		default:
			break;
		case 7:
			frame = 4;
			break;
		case 8:
			frame = 4;
		}

		return (byte) frame;
	}

	public final byte getGuardFrame(byte state) {
		int frame = 0;
		switch (state) {
		case 0:
			frame = 14;
			break;
		case 1:
			frame = 13;
			break;
		case 2:
			frame = 12;
			break;
		case 3:
			frame = 15;
			break;
		case 4:
			frame = 20;
			break;
		case 5:
			break;
		case 6:
		default:
			break;
		case 7:
			frame = 12;
			break;
		case 8:
			frame = 12;
		}

		return (byte) frame;
	}

	public final byte getHurtFrame(byte state) {
		int frame = 0;
		switch (state) {
		case 0:
			frame = 10;
			break;
		case 1:
			frame = 9;
			break;
		case 2:
			frame = 8;
			break;
		case 3:
			frame = 11;
			break;
		case 4:
			frame = 20;
			break;
		case 5:
			break;
		case 6:
		default:
			break;
		case 7:
			frame = 8;
			break;
		case 8:
			frame = 8;
		}

		return (byte) frame;
	}

	public final byte getDeadFrame(byte state) {
		int frame = 0;
		switch (state) {
		case 0:
			frame = 18;
			break;
		case 1:
			frame = 17;
			break;
		case 2:
			frame = 16;
			break;
		case 3:
			frame = 19;
			break;
		case 4:
			frame = 20;
			break;
		case 5:
			break;
		case 6:
		default:
			break;
		case 7:
			frame = 16;
			break;
		case 8:
			frame = 16;
		}

		return (byte) frame;
	}

	/**
	 * Slot 4 has its own animation ids, and unmapped states return -1.
	 */
	public final byte pickIdleAnim(byte side) {
		byte state = getPlayerState(side, (byte) 4);
		byte dir = getPlayerDirection(side, (byte) 4);

		if (state == 2)
			if (hasBall(side, (byte) 4))
				dir = 22;
			else
				dir = 21;
		else if (state == 1) {
			if (isDirUp(dir))
				dir = 27;
			else if (isDirDown(dir))
				dir = 28;
			else
				dir = 29;
		} else if (state == 0) {
			if (hasBall(side, (byte) 4))
				dir = 25;
			else
				dir = 24;
		} else if (state == 5 || state == 4) {
			if (getPlayer(side, (byte) 4)[7] == 181)
				dir = 31;
			else
				dir = 30;
		} else {
			dir = -1;
		}

		return dir;
	}

	public final void advanceAnim(byte side, byte slot, byte anim, byte state, byte dir) {
		int order = controlMode(side, slot);
		if (order == 1)
			order = 0;
		else if (order == 1)
			order = 0;
		// car[20] is a delay counter, and the frame advances only when it is already 0. The reload
		// of 1 advances every 2nd call. With bonusScore 10, units of the non-controlling side
		// reload to 6 and advance every 7th call.
		if (getPlayer(side, slot)[20] != 0) {
			getPlayer(side, slot)[20] = getPlayer(side, slot)[20] - 1;
		} else {
			getPlayer(side, slot)[20] = 1;
			if (slot != 4 && controllingSide >> 4 != side && blocked) {
				getPlayer(side, slot)[20] = 1 + (bonusScore >> 1);
			}

			if (aggression >= 3 && slot == 4 && side == 0) {
				setPlayerTarget(side, slot, 0);
			} else {
				int frame = getPlayerTarget(side, slot);
				// Past the last index of animationFrames[order][anim], the frame wraps to 0.
				frame = frame >= animationFrames[order][anim].length - 1 ? 0 : frame + 1;
				int[] unit;
				// On frame 1 of state 5, the unit is pushed by stat 18's packed offsets. y is
				// always added, and the x sign follows the heading in unit[6].
				if (state == 5 && frame == 1 && (unit = getPlayer(side, slot))[7] > 0) {
					int offset = getTeamStat(side, 18);
					// high half is the x step, low half the y step
					int stepX = offset >> 16;
					int stepY = getTeamStat(side, 18) & 0xffff;
					unit[1] += intToFixed(stepY);
					if (unit[6] > 0) {
						unit[0] += intToFixed(stepX);
					} else {
						unit[0] -= intToFixed(stepX);
					}
				}

				if (state == 3 && hasBall(side, slot)) {
					frame = 0;
					setPlayerState(side, slot, 0);
					getPlayer(side, slot)[12] = getTeamStat(side, 9);
				} else if (state != 4 && state != 3 && state != 5 || frame != 0) {
					// When state 7 ends it becomes state 8, and the unit snaps 3 units beside the
					// ball on the sign of playerState[6]/[7]. A zero component leaves that axis
					// unchanged.
					if (state == 7 && frame == 0) {
						unit = getPlayer(side, slot);
						setPlayerState(side, slot, 8);
						if (playerState[6] > 0) {
							unit[0] = intToFixed((getBallX() + 3));
						} else if (playerState[6] < 0) {
							unit[0] = intToFixed((getBallX() - 3));
						}

						if (playerState[7] > 0) {
							unit[1] = intToFixed((getBallY() + 3));
						} else if (playerState[7] < 0) {
							unit[1] = intToFixed((getBallY() - 3));
						}
					} else if (state != 0 && state != 5 && frame == 0) {
						setPlayerState(side, slot, 2);
						getPlayer(side, slot)[3] = 0;
						getPlayer(side, slot)[4] = 0;
						getPlayer(side, slot)[5] = 0;
					}
				} else {
					frame = animationFrames[order][anim].length - 1;
					if (slot == 4) {
						skipAnim = true;
					}
				}

				setPlayerTarget(side, slot, frame);
			}
		}
	}

	public final void updateAnim(byte side, byte slot) {
		if (!isSpecialBlocked(side, slot)) {
			byte state = getPlayerState(side, slot);
			byte dir = getPlayerDirection(side, slot);
			switch (dir) {
			case 1:
				getPlayer(side, slot)[13] = getWalkFrame(state);
				break;
			case 2:
				getPlayer(side, slot)[13] = getWalkFrame(state);
				break;
			case 16:
				getPlayer(side, slot)[13] = getAttackFrame(state);
				break;
			case 17:
				getPlayer(side, slot)[13] = getHurtFrame(state);
				break;
			case 18:
				getPlayer(side, slot)[13] = getHurtFrame(state);
				break;
			case 32:
				getPlayer(side, slot)[13] = getGuardFrame(state);
				break;
			case 33:
				getPlayer(side, slot)[13] = getDeadFrame(state);
				break;
			case 34:
				getPlayer(side, slot)[13] = getDeadFrame(state);
			}

			advanceAnim(side, slot, (byte) getPlayerValue(side, slot, 13), state, dir);
		}
	}

	public final void updateDefaultAnim(byte side) {
		getPlayer(side, (byte) 4)[13] = pickIdleAnim(side);
		byte state = getPlayerState(side, (byte) 4);
		byte dir = getPlayerDirection((byte) 1, (byte) 4);
		advanceAnim(side, (byte) 4, (byte) getPlayerValue(side, (byte) 4, 13), state, dir);
	}

	public final void updateAllAnims(byte side) {
		int count = getTeamSize(side);

		int slot;
		// Slots 0..count-2 go through updateAnim; slot 4 is always animated afterwards by
		// updateDefaultAnim.
		for (slot = 0; slot < count - 1; ++slot) {
			updateAnim(side, (byte) slot);
		}

		updateDefaultAnim(side);
	}

	public final void updateBoth() {
		if (!frozen) {
			updateAllAnims((byte) 1);
			updateAllAnims((byte) 0);
		}
	}

	public final boolean findNearbyTarget(byte side, byte slot, byte excludeSide, int distance) {
		int[] state = getPlayer(side, slot);
		int numSlots = getTeamSize(excludeSide);

		// The units of side excludeSide are scanned, and excludeSide equal to side skips the unit
		// itself. The first unit inside a square box of the given distance wins.
		for (int i = 0; i < numSlots; i++) {
			int[] otherState = getPlayer(excludeSide, (byte) i);

			if (excludeSide != side || i != slot) {
				int deltaX = Math.abs(otherState[0] - state[0]);
				int deltaY = Math.abs(otherState[1] - state[1]);

				if (deltaX <= distance && deltaY <= distance) {
					int[] heading = headVector(state);
					int[] otherHeading = headVector(otherState);
					int[] diff = subtract(heading, otherHeading);
					int[] tail = tailVector(state);
					int[] normTail = normalizedCopy(tail);
					velocity = reject(diff, normTail);

					int velLen = length(velocity);
					// A rejection of zero length is replaced by its cross product with
					// columnWidths, so the push never vanishes.
					if (fixedToInt(velLen) == 0) {
						velocity = cross(velocity, columnWidths);
					}

					return true;
				}
			}
		}

		return false;
	}

	public final void tryMoveTowards(byte side, byte slot, int maxDistance) {
		clearVelocity();
		// Search radius is 30 whole units plus maxDistance, which is already fixed-point.
		int distance = intToFixed(30) + maxDistance;

		if (!findNearbyTarget(side, slot, (byte) 1, distance)) {
			if (!findNearbyTarget(side, slot, (byte) 0, distance)) {
				return;
			}
		}
	}

	public final void applyForce(byte side, byte slot, int[] force) {
		int[] state = getPlayer(side, slot);
		updateMoveVector(state, force);
	}

	public final void moveToward(byte side, byte slot, byte targetSide, byte targetSlot) {
		int[] state = getPlayer(side, slot);
		int[] targetState = getPlayer(targetSide, targetSlot);
		int speed = getTeamStat(side, 7);
		updateMoveWithSpeed(state, targetState, speed);
	}

	public final void backupState(byte side, byte slot) {
		int[] state = getPlayer(side, slot);
		// Only the first 9 ball fields are copied. Entries 2 and 5 are zeroed on the copy, and
		// playerState is not touched.
		System.arraycopy(playerState, 0, playerData, 0, 9);
		int speed = getTeamStat(side, 7);
		playerData[2] = 0;
		playerData[5] = 0;
		updateMoveWithSpeed(state, playerData, speed);
	}

	public final int[] computePath(byte side, byte slot, int[] target, int speed) {
		int[] state = getPlayer(side, slot);
		int speed1 = getTeamStat(side, 0);
		int speed2 = getTeamStat(side, 2);

		// In action 2 (car[21]), both speeds are forced to 14 units, overriding the caller's
		// speed.
		if (state[21] == 2) {
			speed = intToFixed(14);
			speed1 = intToFixed(14);
		}

		return stepPosition(state, target, speed1, speed, speed2);
	}

	public final int[] computeRoute(byte side, byte slot, int[] waypoint) {
		int[] state = getPlayer(side, slot);
		int posVelocity = getTeamStat(side, 1);
		int negVelocity = getTeamStat(side, 0);
		int delta = getTeamStat(side, 2);

		if (state[21] == 2) {
			posVelocity = intToFixed(14);
			negVelocity = intToFixed(14);
		}

		return stepPosition(state, waypoint, negVelocity, posVelocity, delta);
	}

	public final void setHeading(byte side, byte slot, byte direction) {
		int[] state = null;

		// Slot 4 moves only vertically, by 4 units clamped to stat 1, and not while in state 5.
		// Key state is cleared either way.
		if (slot == 4) {
			state = getPlayer(side, slot);
			if (state[9] != 5) {
				int maxSpeed = getTeamStat(side, 1);
				int[] direction2 = new int[3];

				if (isDirUp(direction)) {
					direction2[1] = intToFixed(-4);
				} else if (isDirDown(direction)) {
					direction2[1] = intToFixed(4);
				}
				int[] clamped = clampLength(direction2, maxSpeed);
				state[3] = clamped[0];
				state[4] = clamped[1];
			}

			heldKey = 0;
			releasedKey = 0;
		} else {
			int[] heading = midVector(getPlayer(side, slot));
			int[] direction2 = new int[3];

			if (isDirUp(direction)) {
				direction2[1] = -128;
			} else if (isDirDown(direction)) {
				direction2[1] = 128;
			}

			if (isDirLeft(direction)) {
				direction2[0] = -128;
			} else if (isDirRight(direction)) {
				direction2[0] = 128;
			}

			// Direction 0 steers back against the unit's current mid vector.
			if (direction == 0) {
				direction2[0] = -heading[0];
				direction2[1] = -heading[1];
			}

			computeRoute(side, slot, direction2);
		}
	}

	public final void setPosition(byte side, byte slot, int[] position) {
		int[] state = getPlayer(side, slot);
		int speed = getTeamStat(side, 1);
		int[] clamped = clampLength(position, speed);
		state[3] = clamped[0];
		state[4] = clamped[1];

		// The heading is updated only for non-keeper units that actually move. A direction change
		// restarts the walk frame in car[10].
		if (slot != 4 && fixedToInt(length(clamped)) != 0) {
			byte oldDirection = getDirection(state);
			int[] unit = normalize(clamped);
			state[6] = unit[0];
			state[7] = unit[1];
			if (oldDirection != getDirection(state)) {
				state[10] = 0;
			}
		}

	}

	public final void performMove(byte side, byte slot, int[] position) {
		tryMoveTowards(side, slot, 0);
		if (fixedToInt(length(velocity)) == 0) {
			applyForce(side, slot, position);
		}
		computeRoute(side, slot, velocity);
		updateUnit(side, slot);
	}

	public final void executeStep(byte side, byte slot, byte targetSide, byte targetSlot) {
		moveToward(side, slot, targetSide, targetSlot);
		computeRoute(side, slot, velocity);
		updateUnit(side, slot);
	}

	public final void executeMove(byte side, byte slot, int speed) {
		backupState(side, slot);
		computePath(side, slot, velocity, speed);
		updateUnit(side, slot);
	}

	public final void executeAction(byte side, byte slot) {
		backupState(side, slot);
		computeRoute(side, slot, velocity);
		updateUnit(side, slot);
	}

	public final void resetCooldowns() {
		for (byte counter = 0; counter < carRows.length; counter++) {
			carRows[counter][20] = 1;
			aiRows[counter][20] = 1;
		}

	}

	public final void startAction(byte side, byte slot, byte action) {
		if (blocked) {
			return;
		}
		int[] car = getPlayer(side, slot);
		if (!canAct(side, slot)) {
			return;
		}
		if (action == 1) {
			// Action 1 is refused while this unit or side 0's slot 4 holds the ball.
			if (hasBall(side, slot) || hasBall((byte) 0, (byte) 4)) {
				return;
			}
		}
		int[] array = (side == 1) ? flags : awayHistory;
		// Status layout: [0] active, [1] action, [2] remaining ticks (50), [3] cooldown.
		array[0] = 1;
		array[1] = action;
		array[2] = 50;
		car[21] = action;
		if (action == 4) {
			blocked = true;
			// The side goes in the high nibble and the slot in the low nibble. Side 1, slot 3
			// gives 0x13; readers recover the side with >> 4.
			controllingSide = (byte) ((side << 4) | slot);
			bonusScore = 0;
		} else if (action == 1) {
			car[9] = 7;
			car[10] = 0;
			car[3] = 0;
			car[4] = 0;
			resetStatus(side);
		} else if (action == 3) {
			// x in the high half, y in the low half
			int val = (fixedToInt(car[0]) << 16)
					| (fixedToInt(car[1]) + 30);
			int[] array2 = (side == 1) ? passCandidates : enemyTarget;
			array2[0] = val;
			array2[1] = 0;
			array2[2] = 1;
		}
		if (side == 0) {
			enemyPending = true;
			kickStamp = System.currentTimeMillis();
			// The clock picks an index into opponentTaunts; abs after % keeps it in range.
			coinCount = Math.abs((int) kickStamp
					% GameScreen2.opponentTaunts.length);
			// Side 0 spends one of available and side 1 one of columnCount.
			available = (byte) (available - 1);
		} else {
			isThrowIn = true;
			kickStamp = System.currentTimeMillis();
			columnCount--;
		}
	}

	public final byte getAiMode() {
		return (byte) (stepCounter == 1 ? 1
				: (stepCounter == 2 ? 2 : (stepCounter == 3 ? 3 : (stepCounter == 4 ? 4 : 0))));
	}

	public final void maybeStartAction(byte slot) {
		if (rollChance(10)) {
			startAction((byte) 0, slot, getAiMode());
			return;
		}
		awayHistory[3] = 300;
	}

	/**
	 * Refused for slot 4, when aggression is above 2, for side 0 with none available, when
	 * blocked, and while the side has an action or cooldown running.
	 */
	public final boolean canAct(byte side, byte slot) {
		if (side == 0 && available <= 0)
			return false;
		if (slot == 4 || aggression > 2)
			return false;
		if (isSpecialBlocked(side, slot))
			return false;
		int active = (side == 1) ? ((flags[0] == 1) ? 1 : 0)
				: ((awayHistory[0] == 1) ? 1 : 0);
		int cooldown = (side == 1) ? flags[3] : awayHistory[3];
		return (active == 0 && cooldown == 0);
	}

	public final boolean isSpecialBlocked(byte side, byte slot) {
		if (!blocked)
			return false;
		// Only the non-controlling side is frozen, and only once bonusScore is exactly 10.
		if (controllingSide >> 4 != side && bonusScore == 10) {
			return true;
		}
		return false;
	}

	public final boolean isInZone(byte side, byte slot) {
		int[] attackData = (side == 1) ? enemyTarget : passCandidates;
		int[] statusArray = (side == 1) ? awayHistory : flags;
		boolean specialActive = (statusArray[0] == 1 && statusArray[1] == 3);
		if (!specialActive)
			return false;
		// The zone counts only on the last frame of animation animationFrames[3][0].
		if (attackData[1] == animationFrames[3][0].length - 1) {
			// 130 x 60 area around the packed x/y of the zone
			int left = (attackData[0] >> 16) - 65;
			int top = (attackData[0] & 0xffff) - 30;
			if (isInRect(getPlayerX(side, slot), getPlayerY(side, slot), left, top, 130, 60)) {
				return true;
			}
		}
		return false;
	}

	public final void tickStatus(byte side) {
		int[] statusArray = (side == 1) ? flags : awayHistory;
		// Cooldown drops only while columnCount is positive, by 2 when activeSide is 1. It is
		// clamped at 0.
		if (statusArray[3] != 0) {
			if (columnCount > 0) {
				if (activeSide == 1) {
					statusArray[3] -= 2;
				} else {
					statusArray[3]--;
				}
			}
			if (statusArray[3] < 0) {
				statusArray[3] = 0;
			}
		}
		// Action 1 never times out here; it ends elsewhere.
		if (statusArray[0] == 1 && statusArray[1] != 1) {
			if (statusArray[2] != 0) {
				// Action 4's duration counts only while bonusScore is 10.
				if (statusArray[1] != 4 || bonusScore == 10) {
					statusArray[2]--;
				}
				return;
			}
			if (statusArray[1] == 4) {
				blocked = false;
				controllingSide = -1;
			}
			if (statusArray[1] != 3) {
				resetStatus(side);
				return;
			}
			int[] specialStatus = (side == 1) ? passCandidates : enemyTarget;
			// Action 3 survives one extra tick through entry [2], then ends once entry [1] is 0.
			if (specialStatus[2] == 1) {
				specialStatus[2] = 0;
			} else if (specialStatus[1] == 0) {
				resetStatus(side);
			}
		}
	}

	public final void resetStatus(byte side) {
		int[] array = (side == 1) ? flags : awayHistory;
		array[0] = 0;
		array[1] = 0;
		array[2] = 0;
		// This sets a cooldown of 300, unlike clearStatus. Both reload every car[20] delay.
		array[3] = 300;
		resetCooldowns();
	}

	public final void clearStatus(byte side) {
		int[] array = (side == 1) ? flags : awayHistory;
		array[0] = 0;
		array[1] = 0;
		array[2] = 0;
		array[3] = 0;
		resetCooldowns();
	}

	public final boolean rollChance(int percent) {
		// The argument works in tenths, not percent: threshold is 10 - percent, and 10 or more
		// returns true with no draw. For percent 7 the threshold is 3, so it is true once three of
		// up to ten coin flips come up odd.
		int threshold = 10 - percent;
		if (threshold <= 0) {
			return true;
		}
		int hits = 0;
		// A new generator is seeded from the clock on every call, so calls within the same
		// millisecond flip the same sequence.
		Random rng = new Random(System.currentTimeMillis());
		for (int i = 0; i < 10; i++) {
			if (Math.abs(rng.nextInt() % 2) == 1) {
				hits++;
			}
			if (hits == threshold) {
				return true;
			}
		}
		return false;
	}

	public final void steerToward(byte side, byte slot) {
		int[] unit = getPlayer(side, slot);
		// The target y lies 12 units inside whichever limit is on the unit's side of centerX. The
		// target x depends on the keeper's entry 15.
		int targetY = getPlayerY(side, slot) > centerX ? (GameScreen2.smallBoxBottomY - 12)
				: (GameScreen2.smallBoxTopY + 12);
		int targetX = getPlayer(side, (byte) 4)[15] == 1 ? GameScreen2.rightBoxBackBottomX : GameScreen2.leftBoxBackBottomX;
		int dx = targetX - getPlayerX(side, slot);
		dx = intToFixed(dx);
		int dy = targetY - getPlayerY(side, slot);
		dy = intToFixed(dy);
		int length = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
		unit[6] = fixedDiv(dx, length);
		unit[7] = fixedDiv(dy, length);

	}

	public final void updateAi() {
		if (!actionPending)
			return;
		if (frozen)
			return;
		if (blocked && controllingSide >> 4 != 0)
			return;
		
		// Only stepCounter values 1..4 act; any other value does nothing.
		if(stepCounter == 1 ||stepCounter == 3)
			playTurn();
		else if(stepCounter == 4 ||stepCounter == 2)
			playMove();
		
	}

	public final boolean isOutOfRange(byte side, byte slot) {
		int[] keeper = getPlayer(side, (byte) 4);
		// Keeper entry 15 equal to 1 reverses which x direction counts as out.
		if (keeper[15] == 1) {
			if (getPlayerX(side, slot) > GameScreen2.rightPenaltyBoxTopX)
				return true;
		} else {
			if (getPlayerX(side, slot) < GameScreen2.leftPenaltyBoxTopX)
				return true;
		}
		return false;
	}

	public final boolean isCloser(byte side, byte slot, byte otherSlot) {
		int[] keeper = getPlayer(side, (byte) 4);
		if (keeper[15] == 1) {
			if (getPlayerX(side, slot) > getPlayerX(side, otherSlot))
				return true;
		} else {
			if (getPlayerX(side, slot) < getPlayerX(side, otherSlot))
				return true;
		}
		return false;
	}

	public final void steerAway(byte side, byte slot, byte targetSlot) {
		int[] unit = getPlayer(side, slot);
		int dx = getPlayerX(side, targetSlot) - getPlayerX(side, slot);
		dx = intToFixed(dx);
		int dy = getPlayerY(side, targetSlot) - getPlayerY(side, slot);
		dy = intToFixed(dy);
		int length = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
		unit[6] = fixedDiv(dx, length);
		unit[7] = fixedDiv(dy, length);

	}

	public final void steerToSavedTarget(byte side, byte slot) {
		int[] unit = getPlayer(side, slot);
		int[] target = new int[3];
		// Entries 18/19 are used when the other side is active, and 16/17 otherwise.
		if (activeSide != side) {
			target[0] = unit[18];
			target[1] = unit[19];
		} else {
			target[0] = unit[16];
			target[1] = unit[17];
		}
		performMove(side, slot, target);
	}

	public final void tryApproach(byte side, byte slot, int range) {

		// Side 0 may start an AI action before moving. A closed slot is sent to its default spot
		// instead.
		if (side == 0 && canPlace(slot))
			maybeStartAction(slot);
		if (!isSlotOpen(side, slot, range)) {
			placeAtDefault(side, slot, range);
			return;
		}
		steerToward(side, slot);
		startKick(side, slot);
	}

	public final void tryAction(byte side, byte slot, int range) {
		if (!isSlotOpen(side, slot, range)) {
			placeAtDefault(side, slot, range);
			return;
		}
		steerAway(side, slot, activePlayer);
	}

	public final void tryCommand(byte side, byte slot, byte target, int range) {
		if (!isSlotOpen(side, slot, range)) {
			placeAtDefault(side, slot, range);
			return;
		}
		steerAway(side, slot, target);
		if (side == 1) {
			attackerSide = target;
		} else {
			awayPassTarget = target;
		}
		startShot(side, slot);
	}
}
