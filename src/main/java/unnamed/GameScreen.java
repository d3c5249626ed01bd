package unnamed;

import com.torretia.framework.GameFrameworkMIDlet;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameScreen extends GameEngine {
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
        if (getBallX() < -cameraX - 10 + comboCount >> 1) {
            cameraX = -Math.max(0, getBallX() - (comboCount >> 1));
        } else if (getBallX() > -cameraX + 10 + comboCount >> 1) {
            cameraX = -(Math.min(515, getBallX() + (comboCount >> 1)) - comboCount);
        }
        if (getBallY() < -cameraY - 10 + focusIndex >> 1) {
            cameraY = -Math.max(0, getBallY() - (focusIndex >> 1));
            return;
        }
        if (getBallY() > -cameraY + 10 + focusIndex >> 1) {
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
        homeLeftX = GameScreen2.panelX;
        homeRightX = GameScreen2.panelY;
        isBoosted = false;
        isShielded = false;
        centerX = GameScreen2.panelLeft + (GameScreen2.panelRight - GameScreen2.panelLeft >> 1) - 20 + 8;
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
        groupTotal = 4;
        random = new Random(System.currentTimeMillis());
        loadSoundNames();
        allocImages();
        allocAnimGroups();
        lastSelection = -1;
        view = new GameScreen2(this);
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
            if (pendingKeys == GameCanvas.keyLeft || pendingKeys == 52 || pendingKeys == GameCanvas.keyRight || pendingKeys == 54) {
                if (extraTime == 1) {
                    extraTime = 0;
                } else {
                    extraTime = 1;
                }
                return;
            }

            if (pendingKeys == GameCanvas.keySelect || pendingKeys == GameCanvas.keyFire || pendingKeys == 53) {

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

        if (pendingKeys == GameCanvas.keyDown || pendingKeys == 56) {
            ++frameCount;
            if (frameCount > 3) {
                frameCount = 0;
            }
        } else if (pendingKeys == GameCanvas.keyUp || pendingKeys == 50) {
            --frameCount;
            if (frameCount < 0) {
                frameCount = 3;
            }
        } else if (pendingKeys == GameCanvas.keySelect || pendingKeys == GameCanvas.keyFire || pendingKeys == 53) {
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
        if (pendingKeys == GameCanvas.keyDown || pendingKeys == 56) {
            ++frameCount;
            if (frameCount > GameScreen2.languages.length - 1) {
                frameCount = 0;
            }

            return;
        }

        if (pendingKeys == GameCanvas.keyUp || pendingKeys == 50) {
            --frameCount;
            if (frameCount < 0) {
                frameCount = GameScreen2.languages.length - 1;
            }

            return;
        }

        if (pendingKeys == GameCanvas.keySelect || pendingKeys == GameCanvas.keyFire || pendingKeys == 53) {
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
            if (pendingKeys == GameCanvas.keyBack && gameState == 24) {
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
                    if (pendingKeys == GameCanvas.keyBack) {
                        gameOver = false;
                    }

                    return;
                }

                if (demoMode) {
                    // In the prompt, left and right flip frameCount between 0 and 1. Select on 0
                    // leaves for state 5 after clearing entries 0 and 3 of flags and awayHistory;
                    // select on 1 closes the prompt.
                    if (pendingKeys != GameCanvas.keyLeft && pendingKeys != 52 && pendingKeys != GameCanvas.keyRight && pendingKeys != 54) {
                        if (pendingKeys != GameCanvas.keySelect && pendingKeys != GameCanvas.keyFire && pendingKeys != 53) {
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

                        lastKeys = 0;
                        keyHold = 0;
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
                if (pendingKeys == GameCanvas.keyDown || pendingKeys == 56) {
                    ++frameCount;
                    if (frameCount >= 3) {
                        frameCount = 0;
                    }

                    return;
                }

                if (pendingKeys == GameCanvas.keyUp || pendingKeys == 50) {
                    --frameCount;
                    if (frameCount < 0) {
                        frameCount = 2;
                    }

                    return;
                }

                if (pendingKeys == GameCanvas.keySelect || pendingKeys == GameCanvas.keyFire || pendingKeys == 53) {
                    switch (frameCount) {
                        case 0:
                            try {
                                // The 700 ms pause comes before lastKeys and keyHold are zeroed,
                                // so values recorded during the pause are dropped. An interrupted
                                // sleep skips the zeroing.
                                Thread.sleep(700L);
                                lastKeys = 0;
                                keyHold = 0;
                            } catch (Exception ex) {
                            }

                            gameState = 15;
                            pendingKeys = 0;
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

                if (pendingKeys == GameCanvas.keyBack) {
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
                if (pendingKeys == GameCanvas.keyRight || pendingKeys == GameCanvas.keyLeft || pendingKeys == 52 || pendingKeys == 54) {
                    soundEnabled = !soundEnabled;
                }
                if (pendingKeys != GameCanvas.keySelect && pendingKeys != GameCanvas.keyFire && pendingKeys != 53) {
                    return;
                }
                setState(4);
                ((GameCanvas) view).loadResources();
                saveSettings();
                return;
            case 4:
                // Any key leaves state 4, but only once splashLocked is cleared.
                if (pendingKeys != 0 && !splashLocked) {
                    setState(5);
                }
                return;
            case 5:
                updateSubMenu();
                return;
            case 6:
                if (pendingKeys == GameCanvas.keyDown || pendingKeys == 56) {
                    ++frameCount;
                    if (frameCount > 3) {
                        frameCount = 0;
                    }
                } else if (pendingKeys == GameCanvas.keyUp || pendingKeys == 50) {
                    --frameCount;
                    if (frameCount < 0) {
                        frameCount = 3;
                    }
                }

                // Right also activates the highlighted entry in this menu.
                if (pendingKeys != GameCanvas.keySelect && pendingKeys != GameCanvas.keyFire && pendingKeys != 53 && pendingKeys != GameCanvas.keyRight) {
                    if (pendingKeys == GameCanvas.keyBack) {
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
                if (pendingKeys == GameCanvas.keyDown || pendingKeys == 56) {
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

                if (pendingKeys == GameCanvas.keyUp || pendingKeys == 50) {
                    --frameCount;
                    if (frameCount < 0) {
                        frameCount = 0;
                    }
                    return;
                }

                if (pendingKeys == GameCanvas.keySelect || pendingKeys == GameCanvas.keyFire || pendingKeys == 53) {
                    if (cursorDir >= 0) {
                        setState(13);
                    }
                    return;
                }

                // Key 52 also acts as Back here.
                if (pendingKeys == GameCanvas.keyBack || pendingKeys == 52) {
                    setState(5);
                }
                return;
            case 8:
                // While cheatEnabled is set only Back is handled; it clears the flag and sets
                // flipped2.
                if (cheatEnabled) {
                    if (pendingKeys == GameCanvas.keyBack) {
                        cheatEnabled = false;
                        flipped2 = true;
                    }

                    return;
                }

                if (demoMode) {
                    if (pendingKeys == GameCanvas.keyLeft || pendingKeys == 52 || pendingKeys == GameCanvas.keyRight || pendingKeys == 54) {
                        if (extraTime == 1) {
                            extraTime = 0;
                        } else {
                            extraTime = 1;
                        }

                        return;
                    }

                    if (pendingKeys == GameCanvas.keySelect || pendingKeys == GameCanvas.keyFire || pendingKeys == 53) {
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

                if (pendingKeys == GameCanvas.keySelect) {
                    // The prompt opens only when hasTrophy is set.
                    if (hasTrophy) {
                        demoMode = true;
                        flipped2 = false;
                        extraTime = 0;
                    }
                    return;
                }

                if (pendingKeys == GameCanvas.keyBack) {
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
                if (pendingKeys == GameCanvas.keyBack) {
                    setState(12);
                }

                return;
            case 12:
                if (pendingKeys == GameCanvas.keySelect || pendingKeys == GameCanvas.keyFire || pendingKeys == 53) {
                    confirmPending = true;
                    // cupCount counts from 1, while frameCount is a 0-based index.
                    frameCount = cupCount - 1;
                    setState(13);
                }

                if (pendingKeys == GameCanvas.keyBack) {
                    setState(5);
                }

                return;
            case 15:
                handleGameInput();
                return;
            case 16:
                {
                    int delta = 0;
                    // difficulty2 stays within 0 to 15.
                    if (pendingKeys == 50 || pendingKeys == GameCanvas.keyUp) {
                        difficulty2--;
                        if (difficulty2 < 0) {
                            difficulty2 = 0;
                        }
                        return;
                    }

                    if (pendingKeys == 56 || pendingKeys == GameCanvas.keyDown) {
                        difficulty2++;
                        if (difficulty2 > 15) {
                            difficulty2 = 15;
                        }
                        return;
                    }

                    if (pendingKeys == GameCanvas.keyBack) {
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
                if (pendingCount > timer && (pendingKeys == GameCanvas.keyDown || pendingKeys == 56)) {
                    pendingCount -= lineHeight;
                }

                if (pendingCount < 0 && (pendingKeys == GameCanvas.keyUp || pendingKeys == 50)) {
                    pendingCount += lineHeight;
                }

                if (pendingKeys == GameCanvas.keyBack) {
                    setState(18);
                }

                return;
            case 18:
                if (pendingKeys == GameCanvas.keyDown || pendingKeys == 56) {
                    ++frameCount;
                    if (frameCount >= GameScreen2.helpMenu.length) {
                        frameCount = 0;
                    }
                    return;
                }

                if (pendingKeys == GameCanvas.keyUp || pendingKeys == 50) {
                    --frameCount;
                    if (frameCount < 0) {
                        frameCount = GameScreen2.helpMenu.length - 1;
                    }
                    return;
                }

                if (pendingKeys == GameCanvas.keySelect || pendingKeys == GameCanvas.keyFire || pendingKeys == 53) {
                    // The scroll offset is reset before entering state 17, so each help page
                    // starts at the top.
                    pendingCount = 0;
                    setState(17);
                    return;
                }

                if (pendingKeys == GameCanvas.keyBack) {
                    setState(6);
                }
                return;
            case 19:
                if (pendingKeys != 0) {
                    confirmAction();
                    advance = false;
                }

                return;
            case 20:
                return;
            case 21:
                if (pendingKeys != 0) {
                    handleKey(pendingKeys);
                }

                return;
            case 22:
                if (pendingKeys == GameCanvas.keySelect) {
                    confirmPending = hasSaveGame;
                    setState(13);
                    return;
                }

                // hasSaveGame is read after deleteSave() has run. True leads to state 12, false to
                // state 7.
                if (pendingKeys == GameCanvas.keyBack) {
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

}
