/*
 * Runs a small football game for a Java ME (MIDP) device as a state machine keyed on gameState.
 * updateGame advances the shared timers and does the per-state work on each call, handleInput acts
 * on pressedKey for the current state, and onStateChanged loads the images and data that the state
 * number it is given needs. Menus, options, help, credits, the leaderboard and name entry lead
 * into matches, which load in steps and then run through updateTick. During a match the players
 * live in the static homeTeam and awayTeam rows and the ball in ballData, all in fixed point with
 * 8 fractional bits, and they move by vector steering, formation cells and scripted opponent
 * plans. Settings, cup progress, the leaderboard and a saved match are kept in four record stores.
 */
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
    /**
     * Image slot indices handed to loadImage. In most menu states slot 0 holds the backdrop and
     * slots 1 and 2 hold the button images.
     */
    private static final byte IMAGE_BG = 0;
    private static final byte IMAGE_BUTTON = 1;
    private static final byte IMAGE_BUTTON2 = 2;
    /**
     * The two values cupLeg takes. advanceCupProgress alternates between them, and legResults uses
     * the leg to pick which half of its entries to write.
     */
    private static final byte FIRST_LEG = 1;
    private static final byte SECOND_LEG = 2;
    /**
     * State number of the help page. onStateChanged keeps menuIndex when entering it, because case
     * 17 of handleInput reads menuIndex to pick the chosen topic's line count.
     */
    private static final byte STATE_HELP_PAGE = 17;
    public int wrapStartIndex = 0;
    /**
     * Set once a language has been chosen and stored with saveSettings. loadSettings restores it.
     */
    public boolean langLoaded = false;
    /**
     * Set when the Back key pauses a match from handleKeyInput.
     */
    public boolean resetPauseCursor = false;
    public boolean exitPromptSuppressed = false;
    /**
     * Wall-clock times of the previous and current match tick. 0 means unset, and updateGame
     * compares the two to detect a stall of more than a second while in state 15.
     */
    public long lastMatchTick = 0L;
    public long matchTickNow = 0L;
    public GameScreen2 view;
    /**
     * Three splash frames loaded by the constructor. splashFrame picks the one to show, and
     * entering state 3 nulls all three to free memory.
     */
    public static Image[] splashImages = new Image[3];
    /**
     * Index into splashImages. In state 2 it moves from 0 to 1 and then to 2 as countdownMs falls
     * below 3000 and then 1500.
     */
    public static int splashFrame = 0;
    /**
     * First visible line of the credits screen. Entering state 16 resets it to 0.
     */
    public byte creditsScroll = 0;
    /**
     * Cup round counted from 1. A first-leg result is written to legResults entry cupRound - 1 and
     * a second-leg result to entry cupRound + 3.
     */
    public byte cupRound;
    public byte cupLeg;
    /**
     * Number of opponents open in quick mode. It limits the state-7 cursor, and the item cycle on
     * '#' when cupMatch is false.
     */
    public byte quickUnlockCount;
    /**
     * Unlock count reached in the cup. It is passed to tryUnlock, limits the item cycle when
     * cupMatch is true, and drops back to 0 when a cup run ends.
     */
    public byte cupUnlockCount;
    /**
     * True while a cup match is played. saveGame stores it, and loadGame reads it back into
     * savedCupMode.
     */
    public boolean cupMatch;
    /**
     * Running cup score. A win adds homeGoals times multiplier; a loss adds homeGoals times
     * cupRound before the cup is reset.
     */
    public int cupScore;
    /**
     * Vertical offset of the help text in pixels. It is 0 at the top and moves in lineHeight
     * steps, never below helpScrollMin.
     */
    public short helpScroll;
    /**
     * True from construction until step 8 of runLoadStep. While it is set, state 4 keeps loading
     * and ignores keys.
     */
    public boolean loadingResources;
    public String statusText;
    public Random random;
    /**
     * Cleared while the exit prompt covers the main menu, and set again when the prompt is
     * dismissed.
     */
    public boolean menuVisible;
    public short helpScrollMin;
    /**
     * Line count of the selected help topic: 78, 6 or 14. It is set each time state 17 handles a
     * key.
     */
    public byte helpLineCount;
    /**
     * Cleared while the reset prompt covers the leaderboard, and set again when the prompt or the
     * reset notice is dismissed.
     */
    public boolean scoresVisible;
    /**
     * Guards the intro music, so state 4 starts it at most once.
     */
    public boolean introMusicStarted;
    /**
     * Set after the first string table read in state 3 or 23, so entering either state again skips
     * the read.
     */
    public boolean stringsLoaded;
    /**
     * Suffix of the "/lang" resource that holds the strings. saveSettings stores it.
     */
    public byte languageIndex;
    /**
     * Kick strength, stat 11 of the kicking side. shoot and shootOrPass set it, and kickoff and
     * the player's own kick reset it to 0.
     */
    public static int kickSpeed = 0;
    /**
     * Cursor shared by every menu. It also carries the chosen opponent into state 13 (menuIndex +
     * 1 is the team number) and the ending image number into state 19.
     */
    public static int menuIndex = 0;
    /**
     * 0 or 1: the highlighted button of a two-button prompt. Left and right toggle it.
     */
    public static int dialogChoice = 0;
    /**
     * Set while a two-button prompt is open on the main menu or the leaderboard.
     */
    public static boolean dialogOpen = false;
    /**
     * Set after the leaderboard has been reset. Until it is cleared, only Back is handled on that
     * screen.
     */
    public static boolean resetNoticeShown = false;
    /**
     * Set while the pause menu shows match statistics instead of its entries.
     */
    public static boolean statsShown = false;
    /**
     * menuIndex as it stood at match load step 3.
     */
    public static int opponentIndex;
    /**
     * Ten names with ten scores, in descending order as kept by insertHighScore. saveLeaderboard
     * stores them and loadLeaderboard reads them back into these arrays.
     */
    public String[] highScoreNames;
    public int[] highScores;
    /**
     * Eight score strings such as "3-1". First legs write entry cupRound - 1 and second legs entry
     * cupRound + 3; they are saved with the cup data.
     */
    public String[] legResults;
    /**
     * Reward flags that tryUnlock sets once and that are persisted with the cup data. They are
     * never cleared in this code.
     */
    public boolean item1Unlocked;
    public boolean item2Unlocked;
    public boolean item3Unlocked;
    public boolean item4Unlocked;
    /**
     * Set once a name has been entered for the leaderboard. The leaderboard's reset prompt opens
     * only while it is set.
     */
    public boolean nameSaved;
    /**
     * Guards the result music so the result screen starts it once. confirmAction clears it for the
     * next screen.
     */
    public boolean resultMusicStarted;
    /**
     * Last vector returned by addScaled.
     */
    public static int[] scaledSum;
    /**
     * Opponent team of the last loaded match, -1 before the first. Comparing it with opponentTeam
     * decides whether sprites, goal art, stats and pass reach must be loaded again.
     */
    public int lastSelection;
    /**
     * Side given the first kickoff, 0 or 1, drawn in initMatch. The second half starts with the
     * other side and extra time with this one again.
     */
    public byte kickoffSide;
    /**
     * Font metrics measured in loadFonts. lineHeight is also the scroll step of the help text.
     */
    public int lineHeight;
    public int charWidth;
    /**
     * Negated scroll position of the view over the 515 x 320 pitch: the left edge of the view is
     * at pitch x -cameraX, and the centre at -cameraX plus half of viewWidth.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Time of the previous updateGame call, 0 until the first.
     */
    public static long lastTickTime = 0L;
    /**
     * Millisecond countdown shared by splash screens, result screens, goal pauses, the keeper's
     * hold and the penalty AI. updateGame lowers it by tickDelta on each call unless countdownHeld
     * is set.
     */
    public static long countdownMs = 3000L;
    /**
     * Milliseconds between the last two updateGame calls. updateTick also adds it to matchClock.
     */
    public static long tickDelta = 0L;
    /**
     * Set when a stalled tick paused the match, so the stall is not charged to countdownMs.
     * Entering match load and resuming clear it.
     */
    public static boolean countdownHeld = false;
    /**
     * 0-based index of the power item to use. '*' starts item selectedItem + 1, and '#' cycles it.
     */
    public byte selectedItem;
    /**
     * View size capped to the 515 x 320 pitch, set by initMatch.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Scratch steering vector. seekPoint, pursueTarget and findSidestep write it, and the caller
     * hands it straight on to accelerate, setVelocity or its own checks, so it must be read before
     * the next steering call.
     */
    public int[] velocity;
    /**
     * The z unit vector, (0, 0, 1.0) in fixed point. findSidestep crosses with it to keep a push
     * from vanishing.
     */
    public static int[] unitZ;
    /**
     * Reused 9-entry snapshot of the ball, flattened to the ground by moveTowardBall before a
     * player chases it.
     */
    public static int[] ballCopy;
    /**
     * Ball record of 13 ints: entries 0 to 2 position, 3 to 5 velocity, 6 to 8 facing, and 9 the
     * mode, 1 while held by possessionPlayer and 0 while loose.
     */
    public static int[] ballData;
    /**
     * Five player rows of 22 ints per side, row 4 the keeper. Fields: 0 to 2 position, 3 to 5
     * velocity, 6 to 8 facing, 9 state, 10 animation frame, 11 state timer, 12 cooldown, 13
     * animation, 14 target cell, 15 keeper end flag (row 4), 16 to 19 attack and home formation
     * spots, 20 animation delay, 21 running action.
     */
    public static int[][] homeTeam;
    public static int[][] awayTeam;
    /**
     * Team stats by number. homeStats comes from "/rtat" and awayStats from the init method of the
     * opponent. Among them 0 caps acceleration, 1 speed, 3 body size, 7 pursuit lead, 9 cooldown
     * length, 10 state duration, 11 kick speed, 13 pass lateness, 14 tackle chance and 15 keeper
     * skill.
     */
    public static int[] homeStats;
    public static int[] awayStats;
    /**
     * Side (1 home, 0 away) and slot of the ball holder, or of the last holder while the ball is
     * loose.
     */
    public static byte possessionSide;
    public static byte possessionPlayer;
    /**
     * Home slot steered by the keys; 4 means the keeper.
     */
    public static byte controlledPlayer;
    /**
     * Set from a goal until the restart. While it is set the AI, keepers and animations stop, and
     * updateBall carries the ball into the net.
     */
    public static boolean goalScored;
    /**
     * False until the kickoff key starts play. handleStoppedPlay clears it again on each call.
     */
    public static boolean inPlay;
    /**
     * Elapsed milliseconds of the current period, compared in updateTick with halfDuration, or
     * with two thirds of it in period 2.
     */
    public static long matchClock;
    public static boolean matchOver;
    /**
     * Current score. checkGoal raises them, and in a shoot-out they count penalty goals.
     */
    public static int homeGoals;
    public static int awayGoals;
    public static byte ballFrame;
    /**
     * Reset to 0 whenever a goal is scored.
     */
    public static int bannerTick;
    /**
     * Which side scored the last goal. The other side takes the restart.
     */
    public static boolean homeScoredLast;
    /**
     * Set while the away side waits for the player to press fire at its kickoff.
     */
    public static boolean awayKickoffWaiting = false;
    /**
     * Milliseconds each side has held the ball, credited by addElapsed.
     */
    public static long homePossessionTime;
    public static long awayPossessionTime;
    /**
     * Shots counted by shoot, and by shootOrPass when it shoots.
     */
    public static int homeShots;
    public static int awayShots;
    /**
     * Period of play: 0 first half, 1 second half with ends swapped, 2 extra time, 3 penalties, 4
     * sudden-death penalties.
     */
    public static byte matchPeriod;
    /**
     * Panel flags raised when a period ends. While any is set updateTick does nothing, and fire in
     * handleStoppedPlay moves on.
     */
    public static boolean halfTimeShown;
    public static boolean extraTimeShown;
    public static boolean suddenDeathShown;
    /**
     * Set while a home shot travels, and while any penalty kick travels. The penalty code and
     * returnKeeperToGoal read it.
     */
    public static boolean shotInFlight;
    public static boolean penaltiesShown;
    /**
     * Opponent number 1 to 4, derived from dataFile by getOpponentTeam.
     */
    public int opponentTeam;
    public Image[] windowTiles;
    /**
     * Draw list of 11 entries: ids sorted by depth, the screen y. Id -1 with depth 1000 marks a
     * free entry.
     */
    public byte[] drawOrderIds;
    public int[] drawOrderDepths;
    /**
     * Bonus marker flags: the marker appears once the away side leads by two, and the controlled
     * home player collects it by running over it.
     */
    public boolean bonusBannerShown;
    public boolean bonusCollected;
    /**
     * Start time of the item or bonus banner.
     */
    public long bannerStartTime;
    public int goalShake;
    /**
     * Per side, ticks left before the next full AI pass. reloadCounter sets it to 5 and
     * decreaseCounter lowers it.
     */
    public static int homeCooldown;
    public static int awayCooldown;
    /**
     * Gravity and bounce strength of the loose ball: it is taken from the vertical speed each
     * tick, turned into the rebound on landing, and lowered by 70 per bounce.
     */
    public static int bounceFactor;
    /**
     * Centre of the home half: (135, 180), or (335, 180) in the second half, set by resetLayout.
     */
    public static int[] homeHalfCenter;
    /**
     * Length of a half in milliseconds. Extra time lasts two thirds of it.
     */
    public static long halfDuration = 90000L;
    public int bonusMarkerX;
    public int bonusMarkerY;
    public boolean bonusMarkerShown;
    /**
     * Penalties each side has taken in the current shoot-out round.
     */
    public int homePenaltiesTaken;
    public int awayPenaltiesTaken;
    /**
     * Cup flag read back from the saved match by loadGame.
     */
    public boolean savedCupMode;
    /**
     * Ticks the away keeper waits before passing. delayKeeperPass counts it down, and it restarts
     * from keeperPassDelayMax at each kickoff and when the away keeper gets the ball.
     */
    public byte keeperPassDelay;
    public byte keeperPassDelayMax;
    /**
     * Vertical turn, 16 or 32, that sweepPenaltyAim uses at the front of its sweep. It records
     * which extreme the aim reached last, so the sweep swings back the other way.
     */
    public static byte penaltySwerveDir;
    /**
     * Set when the keeper's animation reaches its last frame in a state that holds it; the penalty
     * keeper stops diving once it is set.
     */
    public static boolean keeperAnimDone;
    /**
     * Set while play waits for fire after a goal, a period end or a penalty.
     */
    public boolean playStopped;
    /**
     * Penalty sequence flags that handleStoppedPlay steps through: a saved or missed kick, then
     * the end of that turn, then readiness for the next kick.
     */
    public boolean penaltyMissed;
    public boolean penaltyRoundOver;
    public boolean penaltyReady;
    /**
     * Time fire was pressed. Releasing it within 1000 ms passes rather than shoots.
     */
    public long lastFireTime;
    /**
     * Cup score offered to the leaderboard.
     */
    public int displayScore;
    /**
     * While set, the next two digit keys set the score directly.
     */
    public boolean collectingDigits;
    public int scoreDigitIndex;
    /**
     * Weight of the cup score: 1 at the start of a cup and one more per leg played.
     */
    public byte multiplier;
    /**
     * Formation cells read from "/ss", each packed as x << 16 | y in whole pixels.
     */
    public int[] formationCells;
    /**
     * For each home outfield slot, the indices of formation cells near its attack spot, with
     * candidateCounts as the list lengths. resetLayout rebuilds them.
     */
    public int[][] candidateCells;
    public int[] candidateCounts;
    /**
     * Scratch priorities for findBestCandidate, one per candidate cell of the slot being scored.
     */
    public int[] cellPriorities;
    public byte priorityCount;
    /**
     * Pass reach per side from computePassReach, -1 until it has been computed.
     */
    public int homePassReach;
    public int awayPassReach;
    /**
     * Slot a side is passing to, or -1. The matching Dir field holds a corrected heading for a
     * leading pass, or null for a plain one.
     */
    public byte homePassTarget;
    public int[] homePassDir;
    public byte awayPassTarget;
    public int[] awayPassDir;
    /**
     * 20 pixels in fixed point (5120). Team-mates closer than this are not offered a pass.
     */
    public static final int minPassDistance = intToFixed(20);
    /**
     * Power items the home side may still use; both sides start with 2, and half time and extra
     * time restore 2.
     */
    public int homeItemUses;
    /**
     * Resource name of the opponent, one of four string literals assigned in onStateChanged and
     * compared by identity elsewhere.
     */
    public String dataFile;
    /**
     * Goal-line x each keeper returns to. homeKeeperX and awayKeeperX swap ends when matchPeriod
     * is 1.
     */
    public int awayKeeperX;
    public int homeKeeperX;
    /**
     * Goal-line x of the left and right keeper positions, taken from the view's box geometry.
     */
    public int leftKeeperX;
    public int rightKeeperX;
    /**
     * One-shot keeper flags. A parry makes the next ball update rebound and is consumed by
     * checkGoal; a sure catch forces the next save roll in givePossession to a catch.
     */
    public boolean keeperParried;
    public boolean keeperSureCatch;
    /**
     * Centre y of both goals, and half of the keeper's patrol span around it.
     */
    public int goalCenterY;
    public int goalHalfWidth;
    /**
     * Item status per side: 0 active flag, 1 action number, 2 remaining duration, 3 cooldown.
     */
    public int[] homeItemStatus;
    public int[] awayItemStatus;
    public int lives;
    /**
     * Kit number set by loadOpponentSprites.
     */
    public int kitId;
    /**
     * Time stop state. The owner is packed as side << 4 | slot, and timeStopStrength climbs to 10
     * while it lasts.
     */
    public boolean timeStopActive;
    public byte timeStopOwner;
    /**
     * Ice patch per side: entry 0 the packed position x << 16 | y, entry 1 its animation frame,
     * entry 2 a flag set when it is laid.
     */
    public int[] homeIcePatch;
    public int[] awayIcePatch;
    public int timeStopStrength;
    /**
     * Power items the away side may still use this half.
     */
    public byte awayItemUses;
    public boolean awayItemBannerShown;
    public boolean homeItemBannerShown;
    /**
     * Index into GameScreen2.opponentTaunts, chosen when the away side uses an item.
     */
    public int tauntIndex;
    public boolean goalBannerShown;
    /**
     * World point a pass or kickoff is aimed at.
     */
    public int[] passTargetPoint;
    /**
     * Opponent attack plan 0 to 3, drawn when the away side gains the ball.
     */
    public int aiPlan;
    /**
     * Name entry: lastKey is the digit key pressed last or -1, charIndex the letter chosen on it,
     * and pendingLetter the letter not yet appended.
     */
    public String playerName;
    public int lastKey;
    public int charIndex;
    public String pendingLetter;
    /**
     * Current step of runLoadStep or loadMatchStep, and the number of match load steps.
     */
    public int loadStep;
    public int loadTotal;

    // Solves the line through (x1, y1) and (x2, y2) for the x at the given y.
    public static final int interpolate(int x1, int y1, int x2, int y2, int y) {
        // Integer arithmetic truncates toward zero, and y1 must differ from y2. Example: the line
        // through (10, 0) and (20, 100) at y 50 gives (10 - 20) * 50 / -100 + 10 = 15.
        return (x1 - x2) * (y - y1) / (y1 - y2) + x1;
    }

    /**
     * Inclusive range test that accepts the bounds in either order: isBetween(5, 10, 0) and
     * isBetween(10, 10, 0) are both true, while isBetween(11, 10, 0) is false.
     */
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
        // The arithmetic shift rounds toward negative infinity: 384 (1.5) gives 1, and -384 gives
        // -2.
        return value >> 8;
    }

    public static final int intToFixed(int value) {
        // Example: 3 becomes 768. Inputs beyond about 8.3 million overflow the int.
        return value << 8;
    }

    public static final int fixedMul(int x, int y) {
        // The product is formed in long so two large fixed values do not overflow before the
        // shift: 512 (2.0) times 768 (3.0) gives 393216 >> 8 = 1536, which is 6.0.
        return (int) ((long) x * y >> 8);
    }

    public static final int fixedDiv(int x, int y) {
        // A zero divisor yields 0 instead of an exception, so normalising a zero vector gives a
        // zero vector.
        if (y == 0) {
            return 0;
        }
        // The dividend is shifted by 16 and the quotient back by 8, which leaves 8 fractional
        // bits: 768 / 512 gives (768 << 16) / 512 = 98304, then 384, which is 1.5.
        return (int) (((long) x << 16) / y >> 8);
    }

    // Newton iteration, at most 12 steps.
    public static final int fixedSqrt(int value) {
        // Starts from (value + 1.0) / 2. For 1024 (4.0) the estimates run 640, 524, 512 and stay
        // at 512 (2.0). A value of 0 halves the estimate down to 0, which ends the loop.
        int estimate = value + 256 >> 1;
        for (int step = 0; step < 12 && estimate != 0; step++) {
            estimate = estimate + fixedDiv(value, estimate) >> 1;
        }
        return estimate;
    }

    public final int length(int[] v) {
        // Length of a three-component fixed vector, z included. (768, 1024, 0) gives 1280, that is
        // 3, 4 and 5 in whole units.
        return fixedSqrt(fixedMul(v[0], v[0]) + fixedMul(v[1], v[1]) + fixedMul(v[2], v[2]));
    }

    public final int[] normalize(int[] v) {
        int len = length(v);
        // Divides each component by the length. A zero vector stays zero because fixedDiv returns
        // 0 for a zero divisor.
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
        // factor is fixed point: 128 halves the vector and 512 doubles it.
        return new int[]{fixedMul(v[0], factor), fixedMul(v[1], factor), fixedMul(v[2], factor)};
    }

    public final int[] project(int[] v, int[] axis) {
        // axis is expected to be of unit length; a longer axis inflates the result by its squared
        // length.
        return scale(axis, dot(v, axis));
    }

    public final int[] reject(int[] v, int[] axis) {
        // Whatever is left after removing the part along axis, the sideways component relative to
        // axis.
        return subtract(v, project(v, axis));
    }

    public final int[] clampLength(int[] v, int max) {
        int len;
        // Returns v itself when it is short enough and a new scaled array otherwise, so a caller
        // writing into the result may change the input. Example: length 10.0 with max 4.0 is
        // scaled by 0.4.
        if ((len = length(v)) <= max) {
            return v;
        }
        return scale(v, fixedDiv(max, len));
    }

    public final int[] cross(int[] v, int[] w) {
        // Cross product in fixed point. A zero input gives a zero result.
        return new int[]{fixedMul(v[1], w[2]) - fixedMul(v[2], w[1]), fixedMul(v[2], w[0]) - fixedMul(v[0], w[2]),
                fixedMul(v[0], w[1]) - fixedMul(v[1], w[0])};
    }

    public final int[] normalizedCopy(int[] v) {
        // Same as normalize; a new array is returned.
        return normalize(v);
    }

    /**
     * Recentres the view on the ball only once the ball has drifted more than 10 pixels from the
     * view centre, and keeps the view inside the pitch from 0 to 515 by 0 to 320. Example:
     * viewWidth 240, cameraX 0 and ball x 300 exceed 0 + 10 + 120, so cameraX becomes -(min(515,
     * 420) - 240) = -180 and the centre lands on 300.
     */
    public final void clampCamera() {
        if (getBallX() < -cameraX - 10 + (viewWidth >> 1)) {
            cameraX = -Math.max(0, getBallX() - (viewWidth >> 1));
        } else if (getBallX() > -cameraX + 10 + (viewWidth >> 1)) {
            cameraX = -(Math.min(515, getBallX() + (viewWidth >> 1)) - viewWidth);
        }
        // The vertical axis follows the same rule against 320 and viewHeight; the early return
        // only skips the opposite vertical test.
        if (getBallY() < -cameraY - 10 + (viewHeight >> 1)) {
            cameraY = -Math.max(0, getBallY() - (viewHeight >> 1));
            return;
        }
        if (getBallY() > -cameraY + 10 + (viewHeight >> 1)) {
            cameraY = -(Math.min(320, getBallY() + (viewHeight >> 1)) - viewHeight);
        }
    }

    /**
     * Eases the view centre toward the ball by up to 9 pixels per axis per call, then keeps the
     * view inside the pitch. In state -2, the pause menu, the camera stays still.
     */
    public final void followTarget() {
        if (gameState == -2) {
            return;
        }

        // cameraX and cameraY hold a negated offset, so the view centre is -cameraX plus half of
        // viewWidth, and likewise for y with viewHeight.
        int viewX = -cameraX + (viewWidth >> 1);
        int viewY = -cameraY + (viewHeight >> 1);
        int ballX = getBallX();
        int ballY = getBallY();
        // the further the view is from the ball, the bigger the step
        int stepX;
        // A gap over 18 pixels steps 9, over 12 steps 6, over 6 steps 3, and otherwise 1.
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

        // A step that would pass the ball stops on it. Example: centre 100, ball 110 and a gap of
        // 10 give step 3 and a new centre of 103.
        int nextX;
        if (viewX > ballX) {
            nextX = viewX - stepX;  //move camera X to left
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

        // The centre is turned back into a negated offset, then clamped: leftMargin and topY bound
        // it from above, and the pitch size minus the view size bounds it from below.
        cameraX = -nextX + (viewWidth >> 1);
        cameraY = -nextY + (viewHeight >> 1);
        if (cameraX > GameScreen2.leftMargin) {
            cameraX = GameScreen2.leftMargin;
        }
        if (cameraY > GameScreen2.topY) {
            cameraY = GameScreen2.topY;
        }
        if (cameraX < -515 + view.getWidth()) {
            cameraX = -515 + view.getWidth();
        }
        if (cameraY < -320 + view.getHeight()) {
            cameraY = -320 + view.getHeight();
        }
    }

    /**
     * Sets every default, creates the GameScreen2 view and seeds random from the clock. The
     * engine's sizes are fixed before loadSoundNames and the allocation calls, and the three
     * splash frames load last; a failed load leaves the entries from that point null.
     */
    public GameScreen(GameFrameworkMIDlet midlet) {
        super(midlet);
        cupRound = 1;
        cupLeg = FIRST_LEG;
        quickUnlockCount = 0;
        cupUnlockCount = 0;
        cupMatch = false;
        cupScore = 0;
        helpScroll = 0;
        loadingResources = true;
        statusText = "\ufffd";
        menuVisible = true;
        helpScrollMin = -180;
        helpLineCount = 0;
        scoresVisible = true;
        introMusicStarted = false;
        stringsLoaded = false;
        languageIndex = 0;
        highScoreNames = new String[10];
        highScores = new int[10];
        legResults = new String[]{"0", "1", "2", "3", "4", "5", "6", "7"};
        item1Unlocked = false;
        item2Unlocked = false;
        item3Unlocked = false;
        item4Unlocked = false;
        nameSaved = false;
        resultMusicStarted = false;
        cameraX = 0;
        cameraY = 0;
        selectedItem = 0;
        drawOrderIds = new byte[11];
        drawOrderDepths = new int[11];
        bonusBannerShown = false;
        bonusCollected = false;
        goalShake = 0;
        bonusMarkerShown = false;
        keeperPassDelay = 0;
        keeperPassDelayMax = 20;
        collectingDigits = false;
        scoreDigitIndex = 0;
        multiplier = 1;
        candidateCells = new int[4][25];
        candidateCounts = new int[4];
        cellPriorities = new int[20];
        priorityCount = 0;
        homePassReach = -1;
        awayPassReach = -1;
        homeItemUses = 2;
        leftKeeperX = GameScreen2.leftBoxBackTopX;
        rightKeeperX = GameScreen2.rightBoxBackTopX;
        keeperParried = false;
        keeperSureCatch = false;
        // 12 pixels above the midpoint between outerTopY and outerBottomY, as minus 20 plus 8.
        goalCenterY = GameScreen2.outerTopY + (GameScreen2.outerBottomY - GameScreen2.outerTopY >> 1) - 20 + 8;
        goalHalfWidth = 20;
        lives = 3;
        awayItemUses = 2;
        playerName = "";
        lastKey = -1;
        pendingLetter = "";
        // The view receives this screen, and the same object is stored both as canvas and as view.
        canvas = view = new GameScreen2(this);
        System.gc();
        System.getProperty("microedition.encoding");

        // touches every character of the status text; the hash codes are discarded
        char[] chars = statusText.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            new Character(chars[idx]).hashCode();
        }

        // Sizes for the engine's allocations below: 12 image slots, 5 image groups and 4 sprite
        // groups, with frameDelay at 100.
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
            splashFrame = 0;
            splashImages[0] = Image.createImage("/1999.png");
            splashImages[1] = Image.createImage("/2000.png");
            splashImages[2] = Image.createImage("/2001.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Main menu input. While dialogOpen is set, left and right toggle dialogChoice between 0 and 1, and
     * select acts on it: 0 stops the loop, 1 closes the prompt. Otherwise up and down wrap over
     * entries 0 to 3.
     */
    public final void handleMainMenuInput() {
        // Digit keys 4 and 6 (codes 52 and 54) double as left and right, and 5 (code 53) as
        // select.
        if (dialogOpen) {
            if (pressedKey == GameCanvas.keyLeft || pressedKey == 52 || pressedKey == GameCanvas.keyRight || pressedKey == 54) {
                if (dialogChoice == 1) {
                    dialogChoice = 0;
                } else {
                    dialogChoice = 1;
                }
                return;
            }

            if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {

                switch (dialogChoice) {
                    case 0:
                        running = false;
                        return;
                    case 1:
                        dialogOpen = false;
                        menuVisible = true;
                        break;
                    default:
                        break;
                }
            }

            return;
        }

        // Down or 8 moves to the next entry and up or 2 to the previous one, wrapping over the
        // four entries.
        if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
            ++menuIndex;
            if (menuIndex > 3) {
                menuIndex = 0;
            }
        } else if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
            --menuIndex;
            if (menuIndex < 0) {
                menuIndex = 3;
            }
        } else if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
            // Entry 2 opens the options in state 6; entry 3 opens the prompt whose first choice
            // stops running.
            switch (menuIndex) {
                case 0:
                    cupMatch = false;
                    // loadGame() runs for both entry 0 and entry 1. Entry 0 goes to state 22 on a
                    // successful load without savedCupMode; entry 1 goes there only with
                    // savedCupMode.
                    if (loadGame() && !savedCupMode) {
                        setState(22);
                    } else {
                        setState(7);
                    }
                    break;
                case 1:
                    if (loadGame() && savedCupMode) {
                        setState(22);
                    } else {
                        setState(12);
                    }
                    break;
                case 2:
                    setState(6);
                    break;
                case 3:
                    dialogOpen = true;
                    dialogChoice = 0;
                    menuVisible = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the cursor over GameScreen2.languages with wrap-around and, on select, loads "/lang"
     * plus the index, stores the choice and leaves. Back is honoured only in state 24; state 23
     * has no way back and needs a choice.
     */
    public final void handleLanguageMenuInput() {
        if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
            ++menuIndex;
            if (menuIndex > GameScreen2.languages.length - 1) {
                menuIndex = 0;
            }

            return;
        }

        if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
            --menuIndex;
            if (menuIndex < 0) {
                menuIndex = GameScreen2.languages.length - 1;
            }

            return;
        }

        if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
            readStringTable(new StringBuffer("/lang").append(menuIndex).toString());
            languageIndex = (byte) menuIndex;
            langLoaded = true;
            saveSettings();
            // Language index 6 switches the view to its short labels.
            if (menuIndex == 6) {
                view.shortLabels = true;
            }

            System.gc();
            // From state 23 play goes on to state 3 when soundEnabled is set and to state 2
            // otherwise; from state 24 it returns to the options in state 6.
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
            if (pressedKey == GameCanvas.keyBack && gameState == 24) {
                setState(6);
                return;
            }
        }
    }

    /**
     * Picks the next state after a confirmation. Without cupMatch it returns to state 5.
     */
    public final void confirmAction() {
        // Clearing resultMusicStarted lets the next result screen play its music again.
        resultMusicStarted = false;
        if (cupMatch) {
            cupMatch = false;
            // At cup 5 or higher in the first leg, play restarts from cup 1 with multiplier 1, and that
            // is saved before the score is offered to the leaderboard.
            if (cupRound >= 5 && cupLeg == FIRST_LEG) {
                cupRound = 1;
                cupLeg = FIRST_LEG;
                cupUnlockCount = 0;
                multiplier = 1;
                saveCupInfo();
                // An empty playerName starts name entry fresh. When displayScore is 0 or ranks
                // below all ten entries, no new state is set here.
                playerName = "";
                loadLeaderboard();
                if (displayScore != 0 && insertHighScore(playerName, displayScore)) {
                    setState(21);
                }
            } else {
                // A cup win moves on to the cup screen, state 12, through the unlock screen, state
                // 11, when an item was newly unlocked; a draw or loss ends the run and offers the
                // score to the leaderboard.
                if (awayGoals < homeGoals) {
                    // An unlock is attempted only in the second leg when quickUnlockCount is not 5.
                    // State 11 follows only when a cup was newly unlocked.
                    if (cupLeg == SECOND_LEG && quickUnlockCount != 5) {
                        if (tryUnlock(cupUnlockCount)) {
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
     * Sets the flag of item index 1 to 4 the first time that index arrives and saves at once. A
     * repeat, or any other index such as 0 or 5, returns false and leaves the saved data as it
     * was.
     */
    public final boolean tryUnlock(byte index) {
        if (index == 1 && !item1Unlocked) {
            item1Unlocked = true;
            saveCupInfo();
            return true;
        }

        if (index == 2 && !item2Unlocked) {
            item2Unlocked = true;
            saveCupInfo();
            return true;
        }

        if (index == 3 && !item3Unlocked) {
            item3Unlocked = true;
            saveCupInfo();
            return true;
        }

        if (index == 4 && !item4Unlocked) {
            item4Unlocked = true;
            saveCupInfo();
            return true;
        }

        return false;
    }

    /**
     * Routes pressedKey by gameState. The numeric codes are digit keys (50 for '2' up, 52 for '4'
     * left, 53 for '5' select, 54 for '6' right, 56 for '8' down) that mirror the GameCanvas
     * navigation keys.
     */
    public final void handleInput() {
        switch (gameState) {
            // State -2 is the pause menu: entry 0 resumes, 1 shows statistics, 2 opens the quit
            // prompt.
            case -2:
                // While statsShown is set only Back is handled, and it just clears the flag.
                if (statsShown) {
                    if (pressedKey == GameCanvas.keyBack) {
                        statsShown = false;
                    }

                    return;
                }

                if (dialogOpen) {
                    // In the prompt, left and right flip menuIndex between 0 and 1. Select on 0
                    // leaves for state 5 after clearing entries 0 and 3 of homeItemStatus and
                    // awayItemStatus; select on 1 closes the prompt.
                    if (pressedKey != GameCanvas.keyLeft && pressedKey != 52 && pressedKey != GameCanvas.keyRight && pressedKey != 54) {
                        if (pressedKey != GameCanvas.keySelect && pressedKey != GameCanvas.keyFire && pressedKey != 53) {
                            break;
                        }
                        switch (menuIndex) {
                            case 0:
                                dialogOpen = false;
                                paused = false;
                                releaseMatchImages();
                                homeItemStatus[3] = 0;
                                awayItemStatus[3] = 0;
                                homeItemStatus[0] = 0;
                                awayItemStatus[0] = 0;
                                awayItemBannerShown = false;
                                setState(5);
                                lastMatchTick = 0L;
                                matchTickNow = 0L;
                                paused = false;
                                countdownHeld = false;
                                break;
                            case 1:
                                dialogOpen = false;
                                break;
                            default:
                                break;
                        }

                        heldKey = 0;
                        releasedKey = 0;
                        return;
                    }
                    if (menuIndex == 1) {
                        menuIndex = 0;
                        return;
                    }
                    menuIndex = 1;
                    return;
                }

                if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
                    ++menuIndex;
                    if (menuIndex >= 3) {
                        menuIndex = 0;
                    }

                    return;
                }

                if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 2;
                    }

                    return;
                }

                if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
                    switch (menuIndex) {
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

                            // Resuming assigns gameState directly rather than through setState,
                            // and zeroes the tick times so the next updateGame does not see the
                            // pause as a stall.
                            gameState = 15;
                            pressedKey = 0;
                            lastMatchTick = 0L;
                            matchTickNow = 0L;
                            paused = false;
                            countdownHeld = false;
                            return;
                        case 1:
                            statsShown = true;
                            return;
                        case 2:
                            dialogOpen = true;
                            menuIndex = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }

                // Back resumes like entry 0, without the 700 ms wait.
                if (pressedKey == GameCanvas.keyBack) {
                    paused = false;
                    gameState = 15;
                    lastMatchTick = 0L;
                    matchTickNow = 0L;
                    paused = false;
                    countdownHeld = false;
                }
                return;
            case 2:
                return;
            // State 3 toggles sound with left, right, 4 or 6. Select moves on to state 4, starts
            // view.loadResources and stores the choice.
            case 3:
                if (pressedKey == GameCanvas.keyRight || pressedKey == GameCanvas.keyLeft || pressedKey == 52 || pressedKey == 54) {
                    soundEnabled = !soundEnabled;
                }
                if (pressedKey != GameCanvas.keySelect && pressedKey != GameCanvas.keyFire && pressedKey != 53) {
                    return;
                }
                setState(4);
                view.loadResources();
                saveSettings();
                return;
            case 4:
                // Any key leaves state 4, but only once loadingResources is cleared.
                if (pressedKey != 0 && !loadingResources) {
                    setState(5);
                }
                return;
            case 5:
                handleMainMenuInput();
                return;
            case 6:
                // Options: sound, leaderboard, credits and help. Right acts as select here.
                if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
                    ++menuIndex;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }
                } else if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }
                }

                if (pressedKey != GameCanvas.keySelect && pressedKey != GameCanvas.keyFire && pressedKey != 53 && pressedKey != GameCanvas.keyRight) {
                    if (pressedKey == GameCanvas.keyBack) {
                        setState(5);
                    }

                    return;
                }

                switch (menuIndex) {
                    case 0:
                        // Sound toggles in place without leaving the menu; the music stops if it
                        // was started and the setting is saved at once.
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
            // State 7 picks a quick-match opponent. Select starts match loading in state 13 with
            // menuIndex as the choice.
            case 7:
                if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
                    if (quickUnlockCount == 0) {
                        return;
                    }
                    // Down stops at quickUnlockCount - 1 and never goes beyond 3 when
                    // quickUnlockCount is above 4. quickUnlockCount 2 allows entries 0 and 1;
                    // quickUnlockCount 6 allows 0 to 3. When quickUnlockCount is 0, Down does
                    // nothing.
                    if (quickUnlockCount > 0 && menuIndex < quickUnlockCount - 1) {
                        ++menuIndex;
                    }
                    if (menuIndex > (quickUnlockCount > 4 ? (byte) 3 : quickUnlockCount)) {
                        menuIndex = quickUnlockCount > 4 ? 3 : quickUnlockCount - 1;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
                    if (quickUnlockCount >= 0) {
                        setState(13);
                    }
                    return;
                }

                // Back or 4 returns to the main menu.
                if (pressedKey == GameCanvas.keyBack || pressedKey == 52) {
                    setState(5);
                }
                return;
            case 8:
                // While resetNoticeShown is set only Back is handled; it clears the flag and sets
                // scoresVisible.
                if (resetNoticeShown) {
                    if (pressedKey == GameCanvas.keyBack) {
                        resetNoticeShown = false;
                        scoresVisible = true;
                    }

                    return;
                }

                if (dialogOpen) {
                    if (pressedKey == GameCanvas.keyLeft || pressedKey == 52 || pressedKey == GameCanvas.keyRight || pressedKey == 54) {
                        if (dialogChoice == 1) {
                            dialogChoice = 0;
                        } else {
                            dialogChoice = 1;
                        }

                        return;
                    }

                    if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
                        switch (dialogChoice) {
                            case 0:
                                // Choice 0 resets and saves the leaderboard, then sets
                                // resetNoticeShown.
                                resetLeaderboard();
                                saveLeaderboard();
                                dialogOpen = false;
                                resetNoticeShown = true;
                                return;
                            case 1:
                                dialogOpen = false;
                                scoresVisible = true;
                                break;
                            default:
                                break;
                        }
                    }

                    return;
                }

                // Select offers the reset prompt. Back goes to the main menu when the leaderboard
                // came from name entry, state 21, and to the options otherwise.
                if (pressedKey == GameCanvas.keySelect) {
                    // The prompt opens only when nameSaved is set.
                    if (nameSaved) {
                        dialogOpen = true;
                        scoresVisible = false;
                        dialogChoice = 0;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keyBack) {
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
                // Select starts the next cup match with cupMatch set.
                if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
                    cupMatch = true;
                    // cupRound counts from 1, while menuIndex is a 0-based index.
                    menuIndex = cupRound - 1;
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
                    // creditsScroll stays within 0 to 15.
                    if (pressedKey == 50 || pressedKey == GameCanvas.keyUp) {
                        creditsScroll--;
                        if (creditsScroll < 0) {
                            creditsScroll = 0;
                        }
                        return;
                    }

                    if (pressedKey == 56 || pressedKey == GameCanvas.keyDown) {
                        creditsScroll++;
                        if (creditsScroll > 15) {
                            creditsScroll = 15;
                        }
                        return;
                    }

                    if (pressedKey == GameCanvas.keyBack) {
                        setState(6);
                    }
                    return;
                }
            case 17:
                // Help topic 0 has 78 lines, topic 1 has 6 and every other topic 14.
                if (menuIndex == 0) {
                    helpLineCount = 78;
                } else if (menuIndex == 1) {
                    helpLineCount = 6;
                } else {
                    helpLineCount = 14;
                }

                // helpScrollMin is the lowest scroll offset: the number of lines times lineHeight,
                // negated. With lineHeight 12 and 6 lines it is -72, and helpScroll then moves
                // in steps of 12 between -72 and 0. The cast to short needs lineHeight * 78 to
                // stay within 32768, so lineHeight can be at most 420.
                helpScrollMin = (short) (-lineHeight * (helpLineCount - 0));
                if (helpScroll > helpScrollMin && (pressedKey == GameCanvas.keyDown || pressedKey == 56)) {
                    helpScroll -= lineHeight;
                }

                if (helpScroll < 0 && (pressedKey == GameCanvas.keyUp || pressedKey == 50)) {
                    helpScroll += lineHeight;
                }

                if (pressedKey == GameCanvas.keyBack) {
                    setState(18);
                }

                return;
            case 18:
                // Help menu: the cursor wraps over GameScreen2.helpMenu, and select opens the
                // chosen topic scrolled to its top.
                if (pressedKey == GameCanvas.keyDown || pressedKey == 56) {
                    ++menuIndex;
                    if (menuIndex >= GameScreen2.helpMenu.length) {
                        menuIndex = 0;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keyUp || pressedKey == 50) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = GameScreen2.helpMenu.length - 1;
                    }
                    return;
                }

                if (pressedKey == GameCanvas.keySelect || pressedKey == GameCanvas.keyFire || pressedKey == 53) {
                    helpScroll = 0;
                    setState(17);
                    return;
                }

                if (pressedKey == GameCanvas.keyBack) {
                    setState(6);
                }
                return;
            case 19:
                // Any key on the result screen moves on through confirmAction, just as an expired
                // countdown does in updateGame.
                if (pressedKey != 0) {
                    confirmAction();
                    resultMusicStarted = false;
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
                // Select continues the saved match; savedCupMode, read by the earlier loadGame,
                // decides whether it is a cup match.
                if (pressedKey == GameCanvas.keySelect) {
                    cupMatch = savedCupMode;
                    setState(13);
                    return;
                }

                // savedCupMode is read after deleteSave() has run. True leads to state 12, false to
                // state 7.
                if (pressedKey == GameCanvas.keyBack) {
                    deleteSave();
                    cupMatch = savedCupMode;
                    if (cupMatch) {
                        setState(12);
                    } else {
                        setState(7);
                    }
                }

                return;
            case 23:
                handleLanguageMenuInput();
                return;
            case 24:
                handleLanguageMenuInput();
                return;
            default:
                break;
        }
    }

    /**
     * Drops every image slot but keeps imageGroups; resetImageArrays clears both.
     */
    public final void resetImageBuffer() {
        images = null;
        images = new Image[imageCount];
    }

    public final void playMusic(int loopCount, byte trackIndex) {
        // Passes both arguments to GameEngine unchanged.
        super.playMusic(loopCount, trackIndex);
    }

  public final void onStateChanged(int i)
  {
    // Loads what state i shows. In most menu states slots 0 to 2 hold the backdrop and button
    // images, and match states use further slots.
    switch(i)
    {
    default:
      break;

    // Splash state: countdownMs starts at 4500, so each of the three frames shows for about 1.5 s
    // before state 3 follows.
    case 2:
      view.refresh();
      resetImageArrays();
      loadImage(IMAGE_BUTTON, "publisher");
      loadImage(IMAGE_BG, "bg_decal");
      lastTickTime = System.currentTimeMillis();
      countdownMs = 4500L;
      break;

    // Sound prompt: the string table is read once, the splash frames are released, then the
    // prompt's images load.
    case 3:
      if (!stringsLoaded)
      {
        readStringTable("/lang" + languageIndex);
        System.gc();
        stringsLoaded = true;
      }

      // The loop reuses the parameter i as its counter; the switch has already branched on it.
      for (i = 0; i < splashImages.length; i++)
        splashImages[i] = null;

      resetImageArrays();
      loadImage(IMAGE_BG, "bg_decal");
      loadImage(IMAGE_BUTTON2, "strip");
      loadImage(IMAGE_BUTTON, "button1");
      break;

    // Loading screen, with a 3000 ms countdown.
    case 4:
      resetImageArrays();
      loadImage(IMAGE_BG, "splash");
      countdownMs = 3000L;
      break;

    case 5:
      // fall through

    case 6:
      // fall through

    case 17:
      // fall through

    case 18:
      resetImageBuffer();
      // Entering state 17 (STATE_HELP_PAGE) keeps menuIndex, and the other three states reset it.
      if (i != STATE_HELP_PAGE)
        menuIndex = 0;

      loadImage(IMAGE_BG, "bg_decal");
      loadImage(IMAGE_BUTTON, "button1");
      loadImage(IMAGE_BUTTON2, "button2");
      System.gc();
      break;

    // Quick-match selection shows the four opponent icons in slots 3 to 6 and the gray icon in
    // slot 7, then refreshes unlock progress with loadCupInfo.
    case 7:
      resetImageBuffer();
      menuIndex = 0;
      loadIcon(1, 3);
      loadIcon(2, 4);
      loadIcon(3, 5);
      loadIcon(4, 6);
      loadItemIcon(7);
      loadImage(IMAGE_BG, "bg_decal");
      loadImage(IMAGE_BUTTON, "button1");
      loadImage(IMAGE_BUTTON2, "button2");
      loadCupInfo();
      break;

    case 8:
      resetImageBuffer();
      menuIndex = 0;
      loadImage(IMAGE_BG, "bg_decal");
      loadImage(IMAGE_BUTTON, "button1");
      loadImage(IMAGE_BUTTON2, "button2");
      break;

    case 11:
      resetImageBuffer();
      menuIndex = 0;
      loadPowerItemAssets();
      loadImage(IMAGE_BG, "bg_decal");
      loadImage(IMAGE_BUTTON, "button1");
      loadImage(IMAGE_BUTTON2, "button2");
      break;

    // Cup screen: the same images as state 7 plus item icons in slots 8 to 10.
    case 12:
      resetImageBuffer();
      menuIndex = 0;
      loadIcon(1, 3);
      loadIcon(2, 4);
      loadIcon(3, 5);
      loadIcon(4, 6);
      loadItemIcon(7);
      loadItemIcon(8);
      loadItemIcon(9);
      loadItemIcon(10);
      loadImage(IMAGE_BG, "bg_decal");
      loadImage(IMAGE_BUTTON, "button1");
      loadImage(IMAGE_BUTTON2, "button2");
      loadCupInfo();
      break;

    // Match setup: resets the camera and item uses, loads both team icons and the versus image,
    // picks dataFile from the chosen opponent, then starts a fresh match with resetMatch.
    case 13:
      cameraX = 0;
      cameraY = 0;
      homeItemUses = 2;
      awayItemUses = 2;
      resetImageArrays();
      resetBonusMarker();
      loadCupInfo();
      loadIcon(0, 8);
      loadIcon(menuIndex + 1, 9);
      loadImage(IMAGE_BG, "bg_decal");
      loadImage(4, "versus");

      // menuIndex + 1 is the same value passed to loadIcon above. getOpponentTeam maps dataFile
      // back to it, and any index outside 1..4 leaves dataFile unchanged.
      switch(menuIndex + 1)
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

      view.refresh();
      resetMatch();
      break;

    case 15:
      System.gc();
      break;

    case 16:
      creditsScroll = 0;
      break;

    // Result screen: shows ending image menuIndex (1 for a win, 2 for a draw or loss, 3 for
    // winning the fifth cup's first leg, as set in handleKeyInput) until countdownMs runs out or a
    // key is pressed.
    case 19:
      releaseMatchImages();
      countdownMs = 3000L;
      loadImage(IMAGE_BG, "ending" + menuIndex);
      break;

    // A second logo screen for 3000 ms, after which updateGame moves to state 4.
    case 20:
      resetImageArrays();
      loadImage(IMAGE_BUTTON, "infusio");
      loadImage(IMAGE_BG, "bg_decal");
      countdownMs = 3000L;
      lastTickTime = System.currentTimeMillis();
      break;

    // Language choice: like state 3, it reads the string table only once.
    case 23:
      if (!stringsLoaded)
      {
        readStringTable("/lang" + languageIndex);
        System.gc();
        stringsLoaded = true;
      }

      resetImageArrays();
      loadImage(IMAGE_BG, "bg_decal");
      loadImage(IMAGE_BUTTON, "button1");
      loadImage(IMAGE_BUTTON2, "button2");
      break;
    }
  }

  /**
   * Clears the image slots and groups and the partImages entry 2, releasing match graphics before
   * a menu or result screen.
   */
  public final void releaseMatchImages()
  {
    resetImageArrays();
    partImages[2] = null;
    partImages[2] = null;
    partImages[2] = null;
  }

  public final boolean loadImage(int imageSlot, String src)
  {
    // Delegates to GameEngine and passes its boolean result back.
    return super.loadImage(imageSlot, src);
  }

  public final void loadItemIcon(int imageSlot)
  {
    // Slots 7 to 10 each have a fixed image; any other slot loads nothing.
    String src = null;
    switch(imageSlot)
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
      loadImage(imageSlot, src);
    }
  }

  public final void loadPowerItemAssets()
  {
    // Slot 0 is replaced on each call, while the ice sprite group and the two sheets load only
    // when missing, so they stay loaded between matches.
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

  public final void loadIcon(int teamId, int imageSlot)
  {
    // teamId 0 is the home side and 1 to 4 follow opponentTeam; any other id loads nothing.
    String src = null;
    switch(teamId)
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
      loadImage(imageSlot, src);
    }
  }

  public final void loadAvatar(int teamId, int imageSlot)
  {
    // Unlike loadIcon, any id outside 0 to 4 (loadMatchPortraits passes -1) loads a default
    // avatar.
    switch(teamId)
    {
    default:
      loadImage(imageSlot, "avatar_ronalda");
      break;

    case 0:
      loadImage(imageSlot, "avatar_ronaldo");
      break;

    case 1:
      loadImage(imageSlot, "avatar_skeleton");
      break;

    case 2:
      loadImage(imageSlot, "avatar_greenskins");
      break;

    case 3:
      loadImage(imageSlot, "avatar_frozenhell");
      break;

    case 4:
      loadImage(imageSlot, "avatar_dark");
      break;
    }
  }

  public final void resetImageArrays()
  {
    // The old arrays are dropped and a collection requested before the new ones are allocated.
    images = null;
    imageGroups = null;
    System.gc();
    images = new Image[imageCount];
    imageGroups = new Image[groupCount][];
  }

  /**
   * The record is 10 ints followed by 10 entries of a length byte plus that many chars. The order
   * must match saveLeaderboard. highScores and highScoreNames must already hold 10 entries.
   */
  public final boolean loadLeaderboard()
  {
    // rs stays null if opening fails; the inner catch then absorbs the failed close.
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_ldrboard", true);
      // A missing record 1 throws, which drops into the reset path below.
      byte[] byteData = new byte[rs.getRecordSize(1)];
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      DataInputStream dis = new DataInputStream(bais);
      rs.getRecord(1, byteData, 0);

      for (byte i = 0; i < 10; i++)
      {
        highScores[i] = dis.readInt();
      }

      for (byte j = 0; j < 10; j++)
      {
        byte length = dis.readByte();
        highScoreNames[j] = "";
        for (byte k = 0; k < length; k++)
        {
          // Each name is rebuilt one char at a time from the stored length.
          highScoreNames[j] += dis.readChar();
        }

      }

      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      // resetLeaderboard also writes the defaults back, so a broken record is replaced on the
      // first failed read.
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
    // Fresh arrays of ten zero scores with one default name, written out at once. nameSaved is
    // cleared and stored too, so the reset prompt stays closed until a name is entered again.
    highScores = new int[10];
    highScoreNames = new String[10];
    for (byte i = 0; i < 10; i++)
    {
      highScores[i] = 0;
      highScoreNames[i] = "c.ronaldo";
    }

    saveLeaderboard();
    nameSaved = false;
    saveSettings();
  }

  public final boolean saveLeaderboard()
  {
    // Writes ten ints, then for each name a length byte and its chars, mirroring loadLeaderboard.
    // writeByte keeps only the low 8 bits of the length, and writeChars stores two bytes per char,
    // which readChar reads back.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    RecordStore rs = null;
    byte[] byteData = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_ldrboard", true);
      for (byte i = 0; i < 10; i++)
      {
        dos.writeInt(highScores[i]);
      }

      for (byte j = 0; j < 10; j++)
      {
        dos.writeByte(highScoreNames[j].length());
        dos.writeChars(highScoreNames[j]);
      }

      dos.flush();
      byteData = baos.toByteArray();
      // Record 1 is overwritten when the store has records and added otherwise, so the data always
      // sits in the first record.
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
      // A failure returns false after a best-effort close; rs may still be null here.
      try { rs.closeRecordStore(); } catch(Exception ex) { }
    }

    return false;
  }

  /**
   * cupLeg alternates 1 and 2, and cupRound grows only on the 2 to 1 step. Leaving leg 1 raises
   * cupUnlockCount, capped at 5. quickUnlockCount follows it when they were equal, so 2/2 becomes
   * 3/3. The new state is saved at once.
   */
  public final void advanceCupProgress()
  {
    // Example: at round 2, leg 1, with both counts at 2, a call gives leg 2, counts of 3 and 3 and
    // one more multiplier; the next call gives round 3, leg 1, and raises the multiplier again.
    if (cupLeg == FIRST_LEG)
    {
      cupLeg = SECOND_LEG;
      if (!(quickUnlockCount == 5))
      {
        if (quickUnlockCount == cupUnlockCount)
        {
          quickUnlockCount++;
        }
      }

      if (!(cupUnlockCount == 5))
      {
        cupUnlockCount++;
      }
    }
    else if (cupLeg == SECOND_LEG)
    {
      cupRound++;
      cupLeg = FIRST_LEG;
    }

    multiplier++;
    saveCupInfo();
  }

  /**
   * An empty store returns false and leaves every field untouched. Any read failure installs
   * defaults and saves them. legResults must already hold 8 entries, because entries are assigned in
   * place.
   */
  public final boolean loadCupInfo()
  {
    try
    {
      // Field order must mirror saveCupInfo: three bytes, four booleans, the leg byte, eight UTF
      // strings, the score int and the multiplier byte.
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
      cupRound = dis.readByte();
      quickUnlockCount = dis.readByte();
      cupUnlockCount = dis.readByte();
      item1Unlocked = dis.readBoolean();
      item2Unlocked = dis.readBoolean();
      item3Unlocked = dis.readBoolean();
      item4Unlocked = dis.readBoolean();
      cupLeg = dis.readByte();

      for (byte i = 0; i < 8; i++)
      {
        legResults[i] = dis.readUTF();
      }

      cupScore = dis.readInt();
      multiplier = dis.readByte();
      dis.close();
      bais.close();
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      // The defaults restart the cup at round 1, leg 1 and multiplier 1 with nothing unlocked and
      // no results.
      cupRound = 1;
      quickUnlockCount = 0;
      cupUnlockCount = 0;
      item1Unlocked = false;
      item2Unlocked = false;
      item3Unlocked = false;
      item4Unlocked = false;
      cupLeg = FIRST_LEG;
      multiplier = 1;
      legResults = new String[]{"", "", "", "", "", "", "", ""};

      cupScore = 0;
      saveCupInfo();
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public final boolean saveCupInfo()
  {
    // Serialises the cup fields in the order loadCupInfo reads them and keeps them as record 1 of
    // "cruf_cupinfo".
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    RecordStore rs = null;
    byte[] byteData = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_cupinfo", true);
      dos.writeByte(cupRound);
      dos.writeByte(quickUnlockCount);
      dos.writeByte(cupUnlockCount);
      dos.writeBoolean(item1Unlocked);
      dos.writeBoolean(item2Unlocked);
      dos.writeBoolean(item3Unlocked);
      dos.writeBoolean(item4Unlocked);
      dos.writeByte(cupLeg);

      for (byte i = 0; i < 8; i++)
      {
        dos.writeUTF(legResults[i]);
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
    // Reads soundEnabled, languageIndex, langLoaded and nameSaved from record 1. An empty store
    // returns false with the fields untouched; a read error turns sound on and returns false.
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
      soundEnabled = dis.readBoolean();
      languageIndex = dis.readByte();
      langLoaded = dis.readBoolean();
      nameSaved = dis.readBoolean();
      dis.close();
      bais.close();
      rs.closeRecordStore();
      return true;
    }
    catch(Exception ex)
    {
      soundEnabled = true;
      ex.printStackTrace();
      return false;
    }

  }

  public final boolean saveSettings()
  {
    // Writes the four settings in loadSettings order into record 1 of "cruf_settings".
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
      dos.writeBoolean(nameSaved);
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
   * lastTickTime holds the previous tick's time, and tickDelta ends up as the milliseconds since
   * then. countdownMs counts down by that amount each tick while countdownHeld is false. For example,
   * from 4500 it drops below 3000 after about 1.5 s, which sets splashFrame to 1.
   */
  public final void updateGame()
  {
    // in state 15 a gap of more than a second between ticks freezes the timers
    if (gameState == 15)
    {
      if (lastMatchTick == 0L)
        lastMatchTick = System.currentTimeMillis();

      matchTickNow = System.currentTimeMillis();

      // A gap of more than 1000 ms between ticks pauses play. countdownHeld is set so the gap is not
      // charged against countdownMs, and it stays set until state 13 clears it.
      if ((matchTickNow - lastMatchTick) > 1000)
      {
        view.hideNotify();
        gameState = -2;
        paused = true;
        countdownHeld = true;
        // Rewinding lastTickTime makes the tickDelta computed below cover the whole gap rather than
        // just this tick.
        lastTickTime = lastMatchTick;
      }
      else
      {
        // A normal tick keeps state 15 and moves lastMatchTick forward.
        gameState = 15;
        lastMatchTick = System.currentTimeMillis();
      }
    }

    // The first call starts the clock here, so tickDelta is 0 rather than the whole epoch.
    if (lastTickTime == 0L)
      lastTickTime = System.currentTimeMillis();

    tickDelta = System.currentTimeMillis() - lastTickTime;
    if (!countdownHeld)
      countdownMs -= tickDelta;

    lastTickTime = System.currentTimeMillis();

    switch(gameState)
    {
    default:
      break;

    // State 0 is the boot step: fonts and settings load, then the splash state 2 starts.
    case 0:
      loadFonts();
      loadSettings();
      setState(2);
      view.refresh();
      return;

    // The splash frame changes as the countdown passes 3000 and 1500 ms; below 0 the sound prompt,
    // state 3, follows.
    case 2:
      if (countdownMs < 3000L)
        splashFrame = 1;

      if (countdownMs < 1500L)
        splashFrame = 2;

      if (countdownMs < 0L)
      {
        setState(3);
        return;
      }
      break;

    case 3:
      return;

    // Loading screen: starts the intro music once when sound is on, then performs one runLoadStep
    // per call while loadingResources is set. runLoadStep's last step clears the flag and leaves
    // the state through confirmAction.
    case 4:
      view.refresh();
      if (!introMusicStarted)
      {
        if (soundEnabled)
        {
          view.refresh();
          playMusic(2, (byte) 0);
        }
        introMusicStarted = true;
      }

      if (loadingResources)
      {
        runLoadStep(getActionTable());
        return;
      }
      // fall through

    case 19:
      // resultMusicStarted limits music start to once. homeGoals above awayGoals plays track 1
      // (win), otherwise track 2 (lose).
      if (!resultMusicStarted)
      {
        if (soundEnabled)
        {
          view.refresh();

          if (homeGoals > awayGoals)
          {
            if (soundEnabled)
            {
              playMusic(1, (byte) 1);
            }
          }
          else if (homeGoals <= awayGoals && soundEnabled)
          {
            playMusic(1, (byte) 2);
          }
        }
        resultMusicStarted = true;
      }

      // When the countdown expires, the result screen confirms on its own.
      if (countdownMs < 0L)
      {
        confirmAction();
        return;
      }
      break;

    // Match loading: each call clears the pause bookkeeping and runs one loadMatchStep.
    case 13:
      view.refresh();
      lastMatchTick = 0L;
      matchTickNow = 0L;
      countdownHeld = false;
      paused = false;
      loadMatchStep();
      return;

    // A running match advances one simulation tick per call.
    case 15:
      updateTick();
      return;

    case 20:
      if (countdownMs < 0L)
      {
        setState(4);
      }
      break;
    }
  }

  public final boolean isOutsideCone(int[] coneApex, int[] coneAxis, int[] testPoint)
  {
    // 181 / 256 is about 0.707, the cosine of 45 degrees, so the default cone is 90 degrees wide.
    return isOutsideCone(coneApex, coneAxis, testPoint, 181);
  }

  /**
   * Returns true when the dot product of the unit cone axis and the normalized offset from
   * coneApex to testPoint is below cosLimit. Values are in the same fixed-point scale as dot's
   * result.
   */
  public final boolean isOutsideCone(int[] coneApex, int[] coneAxis, int[] testPoint, int cosLimit)
  {
    // A testPoint on the apex gives a zero direction and a cosine of 0, so with a positive
    // cosLimit it counts as outside.
    int[] toPoint = subtract(testPoint, coneApex);
    int[] toPointDir = normalize(toPoint);
    int[] axisDir = normalizedCopy(coneAxis);
    int cosAngle = dot(axisDir, toPointDir);

    if (cosAngle < cosLimit)
      return true;

    return false;
  }

  public final int compareToRange(int value, int floor, int ceiling)
  {
    // -1 below floor, 1 above ceiling, 0 inside including both ends.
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

  public final int[] addScaled(int[] baseVec, int[] addVec, int factor)
  {
    // The result is also kept in the static scaledSum, so every call overwrites what the previous
    // one left there.
    scaledSum = add(baseVec, scale(addVec, factor));

    return scaledSum;
  }

  public final int[] seekSteering(int[] fromPos, int[] fromVel, int[] toPos)
  {
    // The steering that would turn fromVel into a velocity reaching toPos in one step: the offset
    // minus the current velocity.
    int[] toTarget = subtract(toPos, fromPos);

    return subtract(toTarget, fromVel);
  }

  /**
   * If the length of targetVel rounds to zero, this reduces to a plain seekSteering. Otherwise a
   * factor is picked from a 3x3 table indexed by how the approach and facing dots classify. That
   * factor is multiplied by reachTicks, and the lead is capped at maxLead so it never exceeds the
   * caller's limit.
   */
  public final int[] pursuitSteering(int[] chaserPos, int[] chaserVel, int[] chaserFacing, int[] targetPos, int[] targetVel, int[] targetFacing, int maxLead)
  {
    // A target moving at less than one whole unit per tick is treated as stationary.
    if (fixedToInt(length(targetVel)) == 0)
    {
      return seekSteering(chaserPos, chaserVel, targetPos);
    }

    int[] offset = subtract(targetPos, chaserPos);
    int targetDistance = length(offset);
    int[] targetDir = normalize(offset);

    // facingDot compares the two facings, and approachDot compares the chaser's facing with the
    // direction to the target.
    int facingDot = dot(normalizedCopy(chaserFacing), normalizedCopy(targetFacing));
    int approachDot = dot(normalizedCopy(chaserFacing), targetDir);
    // Ticks the chaser needs at its current speed; a stopped chaser gives 0 through fixedDiv, and
    // so no lead.
    int reachTicks = fixedDiv(targetDistance, length(chaserVel));

    // Each dot is classed -1 below -181, 1 above 181 and 0 in between, a split at about 45 and 135
    // degrees.
    int approachClass = compareToRange(approachDot, -181, 181);
    int facingClass = compareToRange(facingDot, -181, 181);
    int factor = 0;

    switch(approachClass)
    {
    case -1:
      switch(facingClass)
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
      switch(facingClass)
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
      switch(facingClass)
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

    // Example: reachTicks 10.0 (2560) with factor 128 (0.5) gives leadTime 1280, five ticks of the
    // target's motion. The table's other factors are 2.0, 4.0, 1.0 and 205, 218 and 461, about
    // 0.8, 0.85 and 1.8.
    int leadTime = fixedMul(reachTicks, factor);

    // Only the upper bound is enforced here. A negative leadTime passes through unchanged.
    if (leadTime > maxLead)
      leadTime = maxLead;

    // The chaser seeks the point the target reaches after leadTime ticks at its current velocity.
    return seekSteering(chaserPos, chaserVel, addScaled(targetPos, targetVel, leadTime));
  }

  public static final int[] copyRange(int[] source, int offset, int count)
  {
    // count entries starting at offset must lie inside source, or an
    // ArrayIndexOutOfBoundsException is thrown.
    int[] copy = new int[count];
    for (int i = 0; i < count; i++)
    {
      copy[i] = source[offset + i];
    }

    return copy;
  }

  public static final int[] getPosition(int[] vec)
  {
    // The three getters return copies, so writing to the result leaves the row untouched.
    return copyRange(vec, 0, 3);
  }

  public static final int[] getVelocity(int[] vec)
  {
    return copyRange(vec, 3, 3);
  }

  public static final int[] getFacing(int[] vec)
  {
    return copyRange(vec, 6, 3);
  }

  /**
   * backStep works out to the negated velocity, so its length is the length of fromVel. When that
   * step is longer than the remaining distance to targetPos, the object snaps onto targetPos and
   * stops instead of overshooting.
   */
  public final void seekPoint(int[] state, int[] targetPos)
  {
    // velocity is cleared first, so after a snap it stays zero for the caller.
    clearVelocity();

    int[] fromVel = getVelocity(state);
    int[] fromPos = getPosition(state);
    int[] nextPos = add(fromVel, fromPos);
    int[] backStep = subtract(fromPos, nextPos);

    if (length(backStep) > length(subtract(fromPos, targetPos)))
    {
      // Only x, y and their speeds are written; z and the facing stay as they were.
      state[0] = targetPos[0];
      state[1] = targetPos[1];
      state[3] = 0;
      state[4] = 0;
      return;
    }

    velocity = subtract(subtract(targetPos, fromPos), fromVel);
  }

  public final void pursueTarget(int[] state, int[] targetState, int maxLead)
  {
    // velocity is cleared and then replaced by the pursuit steering, whose lead is capped at
    // maxLead ticks.
    clearVelocity();

    int[] fromVel = getVelocity(state);
    int[] fromPos = getPosition(state);
    int[] fromFacing = getFacing(state);

    int[] targetVel = getVelocity(targetState);

    velocity = pursuitSteering(fromPos, fromVel, fromFacing, getPosition(targetState), targetVel, getFacing(targetState), maxLead);
  }

  /**
   * state needs at least 11 entries, because entries 3, 4, 6, 7 and 10 are written. The input is
   * clamped to maxSteer before it is added, and the sum is clamped to maxSpeed.
   */
  public final int[] steerVelocity(int[] state, int[] steer, int maxSteer, int maxSpeed, int accelScale)
  {
    // Example: maxSteer 2.0 cuts a steer of length 5.0 to 2.0 before it is added, and a sum of
    // length 7.0 with maxSpeed 4.0 is cut to 4.0.
    int[] clampedSteer = clampLength(steer, maxSteer);
    int[] newVel = add(getVelocity(state), clampedSteer);

    int[] cappedVel = clampLength(newVel, maxSpeed);
    state[3] = cappedVel[0];
    state[4] = cappedVel[1];

    // Below one whole unit of speed the facing is left alone, so a stopping player keeps looking
    // the way it ran. A change of direction restarts the animation frame.
    if (fixedToInt(length(cappedVel)) != 0)
    {
      byte oldDir = getDirection(state);
      int[] newFacing = normalize(cappedVel);
      state[6] = newFacing[0];
      state[7] = newFacing[1];

      if (oldDir != getDirection(state))
      {
        state[10] = 0;
      }
    }

    return state;
  }

  public final byte[][] getBaseColors()
  {
    // Builds a fresh 12-row table of three-byte entries on each call; runLoadStep hands it to the
    // sheet loaders as recolorPairs.
    byte[][] recolorPairs = new byte[12][];

    recolorPairs[0] = new byte[]{95, 0, 6};
    recolorPairs[1] = new byte[]{0, 0, 0};
    recolorPairs[2] = new byte[]{-108, 13, 22};
    recolorPairs[3] = new byte[]{54, 54, 54};
    recolorPairs[4] = new byte[]{119, 10, 17};
    recolorPairs[5] = new byte[]{37, 37, 37};
    recolorPairs[6] = new byte[]{-70, 11, 23};
    recolorPairs[7] = new byte[]{70, 70, 70};
    recolorPairs[8] = new byte[]{-47, 27, 39};
    recolorPairs[9] = new byte[]{98, 98, 98};
    recolorPairs[10] = new byte[]{-25, 39, 52};
    recolorPairs[11] = new byte[]{112, 112, 112};

    return recolorPairs;
  }

  public final byte[][] getExtendedColors()
  {
    // Builds a fresh 18-row table in the same three-byte format; runLoadStep uses it for the legs
    // sheet.
    byte[][] recolorPairs = new byte[18][];
    recolorPairs[0] = new byte[]{-127, 78, 0};
    recolorPairs[1] = new byte[]{95, 0, 6};
    recolorPairs[2] = new byte[]{-95, 96, 0};
    recolorPairs[3] = new byte[]{119, 10, 17};
    recolorPairs[4] = new byte[]{-59, 118, 0};
    recolorPairs[5] = new byte[]{-108, 13, 22};
    recolorPairs[6] = new byte[]{-20, -115, 0};
    recolorPairs[7] = new byte[]{-70, 11, 23};
    recolorPairs[8] = new byte[]{-4, -72, 82};
    recolorPairs[9] = new byte[]{-47, 27, 39};
    recolorPairs[10] = new byte[]{0, 0, 0};
    recolorPairs[11] = new byte[]{95, 0, 6};
    recolorPairs[12] = new byte[]{37, 37, 37};
    recolorPairs[13] = new byte[]{119, 10, 17};
    recolorPairs[14] = new byte[]{70, 70, 70};
    recolorPairs[15] = new byte[]{-70, 11, 23};
    recolorPairs[16] = new byte[]{98, 98, 98};
    recolorPairs[17] = new byte[]{-47, 27, 39};

    return recolorPairs;
  }

  public final byte[] getActionTable()
  {
    // A 25-entry byte table handed to the sprite loaders. Entry 0 stays 0, and entries 23 and 24
    // repeat the values 8 and 16.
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

  public final int getOpponentTeam()
  {
    // Any other dataFile, including "/stat" and null, yields 1.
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

	public final void loadOpponentSprites(int teamNumber, byte[] actionTable) {
		// Loads the opponent's sprite sheet into sprite group 2 and sets kitId. A teamNumber
		// outside 1 to 4 loads the team-1 files and leaves kitId unchanged.
		String sheetPath = "/skeleton.cpf";
		String framePath = "/skeleton.spr";
		switch (teamNumber) {
			case 1:
				sheetPath = "/skeleton.cpf";
				framePath = "/skeleton.spr";
				kitId = 3;
				break;
			case 2:
				sheetPath = "/greenskins.cpf";
				framePath = "/greenskins.spr";
				kitId = 5;
				break;
			case 3:
				sheetPath = "/frozenhell.cpf";
				framePath = "/frozenhell.spr";
				kitId = 6;
				break;
			case 4:
				sheetPath = "/darkteam.cpf";
				framePath = "/darkteam.spr";
				kitId = 7;
				break;
			default:
				break;
		}
		loadSpriteGroup(2, new String[]{sheetPath}, framePath, null, actionTable, false);
	}

	public final void runLoadStep(byte[] actionTable) {
		// Loads the home sprites one stage per call while state 4 runs. Body parts come from five
		// sheets whose frame counts are read again on every call; steps 1 to 5 load and recolour
		// them, steps 6 and 7 end by merging groups, and step 8 finishes loading.
		String[] partSheets = new String[]{
				"/arms.cpf",
				"/legs.cpf",
				"/pelvis.cpf",
				"/torso.cpf",
				"/head.cpf"
		};
		// Order matters: positions 0 to 4 of partSheets are the part indices passed to the sheet
		// loaders below.
		int[] partFrameCounts = readFrameCounts(partSheets);
		int[] frameSize = new int[]{1, 1};
		switch (loadStep) {
			case 0:
				nextStep();
				return;

			case 1:
				loadSpriteGroup(0, partSheets, "/ronaldo.spr", null, actionTable, false);
				System.gc();
				nextStep();
				return;

			case 2:
				getBaseColors();
				getExtendedColors();
				// Group 1 starts as a clone of group 0, and the following steps overwrite it part
				// by part.
				cloneSpriteGroup(0, 1);
				cloneSpriteGroup(0, 1);
				nextStep();
				return;

			case 3: {
				byte[][] recolorPairs = getBaseColors();
				getExtendedColors();
				Image[] imgArray = loadSheetAt("/arms_swap.cpf", recolorPairs, actionTable, 1, partFrameCounts, 0, false);
				storeImages(1, partFrameCounts, 0, loadSheetAt("/arms.cpf", recolorPairs, actionTable, 1, partFrameCounts, 0, false));
				storeImages(1, partFrameCounts, 0, imgArray);
				nextStep();
				return;
			}

			case 4: {
				byte[][] recolorPairs = getBaseColors();
				getExtendedColors();
				Image[] imgArray = loadSheetSized("/torso.cpf", recolorPairs, actionTable, frameSize, partFrameCounts, 3, false);
				storeImages(1, partFrameCounts, 3, imgArray);
				storeImages(1, partFrameCounts, 3, imgArray);
				nextStep();
				return;
			}

			case 5: {
				getBaseColors();
				Image[] imgArray = loadSheetSized("/legs.cpf", getExtendedColors(), actionTable, frameSize, partFrameCounts, 1, false);
				storeImages(1, partFrameCounts, 1, imgArray);
				storeImages(1, partFrameCounts, 1, imgArray);
				nextStep();
				return;
			}

			case 6: {
				Image[] imgArray = loadSheetSized("/head_swap.cpf", null, actionTable, frameSize, partFrameCounts, 4, false);
				storeImages(1, partFrameCounts, 4, imgArray);
				storeImages(1, partFrameCounts, 4, imgArray);
				// Steps 6 and 7 break out to the merge of group 1 into group 0 below and then
				// advance.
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
				// At this point cupMatch is still false from the constructor, so confirmAction
				// moves to the main menu, state 5.
				loadingResources = false;
				confirmAction();
				return;

			default:
				return;
		}
		mergeSpriteGroup(0, 1);
		mergeSpriteGroup(0, 1);
		nextStep();
	}

	public final void loadMatchPortraits(int teamNumber) {
		// The opponent's avatar and icon go to slots 6 and 4, the home ones to 5 and 3, and a
		// default avatar to slot 11.
		loadAvatar(teamNumber, 6);
		loadIcon(teamNumber, 4);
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
		// The condition compares savedCupMode as left by an earlier loadGame before this loadGame
		// call refreshes it, so the saved match is restored only when that earlier value matches
		// the mode being started.
		loadStep = 0;
		initMatch();
		if (savedCupMode == cupMatch && loadGame()) {
			deleteSave();
			// resetLayout and startKickoff run again because loadGame may change matchPeriod,
			// which moves the formations and the keepers.
			resetLayout();
			startKickoff(kickoffSide);
		}
	}

	public final void loadMatchStep() {
		// Runs one load step per call from state 13; after step 7 the match starts in state 15.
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
					opponentTeam = getOpponentTeam();
					if (imageGroups[2] == null || lastSelection != opponentTeam) {
						loadOpponentSprites(opponentTeam, getActionTable());
						imageGroups[1] = null;
					}
					lastSelection = opponentTeam;
					nextStep();
					break;
				case 2:
					nextStep();
					break;
				case 3:
					// menuIndex is copied into the static opponentIndex.
					opponentIndex = menuIndex;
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
						switch (opponentTeam) {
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
					loadImage(IMAGE_BUTTON, "button1");
					loadImage(2, "hud");
					loadImage(7, "scoreboard");
					nextStep();
					break;
				case 7:
					// The last step loads portraits, item art and team icons, recentres the camera
					// and enters play, state 15.
					loadMatchPortraits(opponentTeam);
					loadPowerItemAssets();
					loadIcon(0, 8);
					loadIcon(menuIndex + 1, 9);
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
		// Fills awayStats for opponent 1. Entries 16 to 18 each pack two values, in the high and
		// low 16 bits, read by the keeper catch box and placement code.
		awayStats = new int[19];
		awayStats[10] = 21;
		awayStats[9] = 50;
		awayStats[4] = intToFixed(10);
		awayStats[5] = intToFixed(40);
		awayStats[6] = intToFixed(12);
		awayStats[7] = intToFixed(10);
		awayStats[8] = intToFixed(140);
		awayStats[0] = intToFixed(2);
		awayStats[1] = intToFixed(3);
		awayStats[2] = intToFixed(1);
		awayStats[3] = intToFixed(18);
		awayStats[11] = intToFixed(12);
		awayStats[12] = 4;
		awayStats[13] = intToFixed(12);
		awayStats[14] = 6;
		awayStats[15] = 2;
		awayStats[17] = 1966114;
		awayStats[16] = 1441832;
		awayStats[18] = 786460;
	}

	public static final void initGreenskinsStats() {
		// Same values as initSkeletonStats, entry for entry.
		awayStats = new int[19];
		awayStats[10] = 21;
		awayStats[9] = 50;
		awayStats[4] = intToFixed(10);
		awayStats[5] = intToFixed(40);
		awayStats[6] = intToFixed(12);
		awayStats[7] = intToFixed(10);
		awayStats[8] = intToFixed(140);
		awayStats[0] = intToFixed(2);
		awayStats[1] = intToFixed(3);
		awayStats[2] = intToFixed(1);
		awayStats[3] = intToFixed(18);
		awayStats[11] = intToFixed(12);
		awayStats[12] = 4;
		awayStats[13] = intToFixed(12);
		awayStats[14] = 6;
		awayStats[15] = 2;
		awayStats[17] = 1966114;
		awayStats[16] = 1441832;
		awayStats[18] = 786460;
	}

	public static final void initDarkTeamStats() {
		// Opponent 4 differs from the others: stat 9 is 35, stat 7 is 7.0, stat 8 is 100.0, stat 1
		// is 5.0, stat 3 is 30.0 and stat 12 is 3, with its own packed keeper entries and entry 18
		// at 0.
		awayStats = new int[19];
		awayStats[10] = 21;
		awayStats[9] = 35;
		awayStats[4] = intToFixed(10);
		awayStats[5] = intToFixed(40);
		awayStats[6] = intToFixed(12);
		awayStats[7] = intToFixed(7);
		awayStats[8] = intToFixed(100);
		awayStats[0] = intToFixed(2);
		awayStats[1] = intToFixed(5);
		awayStats[2] = intToFixed(1);
		awayStats[3] = intToFixed(30);
		awayStats[11] = intToFixed(12);
		awayStats[12] = 3;
		awayStats[13] = intToFixed(12);
		awayStats[14] = 6;
		awayStats[15] = 2;
		awayStats[17] = 2621480;
		awayStats[16] = 2359337;
		awayStats[18] = 0;
	}

	public static final void initFrozenHellStats() {
		// Same as initSkeletonStats except stats 14 and 15 are 0. rollChance(0) then needs ten
		// heads in ten flips for its tackles, and its keeper's save roll in givePossession never
		// lands on a catch.
		awayStats = new int[19];
		awayStats[10] = 21;
		awayStats[9] = 50;
		awayStats[4] = intToFixed(10);
		awayStats[5] = intToFixed(40);
		awayStats[6] = intToFixed(12);
		awayStats[7] = intToFixed(10);
		awayStats[8] = intToFixed(140);
		awayStats[0] = intToFixed(2);
		awayStats[1] = intToFixed(3);
		awayStats[2] = intToFixed(1);
		awayStats[3] = intToFixed(18);
		awayStats[11] = intToFixed(12);
		awayStats[12] = 4;
		awayStats[13] = intToFixed(12);
		awayStats[14] = 0;
		awayStats[15] = 0;
		awayStats[17] = 1966114;
		awayStats[16] = 1441832;
		awayStats[18] = 786460;
	}

	public final void initMatch() {
		// Prepares a new match: clears the counters, allocates the shared arrays on first use,
		// loads both stat sets, places both teams and picks a kickoff side at random.
		selectedItem = 0;
		opponentTeam = getOpponentTeam();
		aiPlan = 0;
		matchClock = 0L;
		halfTimeShown = false;
		matchOver = false;
		matchPeriod = 0;
		homeShots = 0;
		awayShots = 0;
		homePenaltiesTaken = 0;
		awayPenaltiesTaken = 0;
		homePossessionTime = 0L;
		awayPossessionTime = 0L;
		if (homeHalfCenter == null) {
			homeHalfCenter = new int[3];
		}
		if (velocity == null) {
			velocity = new int[3];
		}
		if (unitZ == null) {
			int[] widths = new int[3];
			widths[2] = intToFixed(1);
			unitZ = widths;
		}
		if (passTargetPoint == null) {
			passTargetPoint = new int[3];
		}
		if (ballCopy == null) {
			ballCopy = new int[9];
		}
		if (homeIcePatch == null) {
			homeIcePatch = new int[3];
		}
		if (awayIcePatch == null) {
			awayIcePatch = new int[3];
		}
		if (homeItemStatus == null) {
			homeItemStatus = new int[4];
		}
		if (awayItemStatus == null) {
			awayItemStatus = new int[4];
		}
		// The view size is capped at the pitch size, so the camera clamps stay within the pitch on
		// large screens.
		viewWidth = Math.min(view.getWidth(), 515);
		viewHeight = Math.min(view.getHeight(), 320);
		matchOver = false;
		if (homeStats == null) {
			homeStats = readIntArray("/rtat");
		}
		// The away stats are rebuilt when none exist or the opponent changed since the last match.
		if (dataFile == "/stat") {
			if (awayStats == null || lastSelection != 1) {
				initSkeletonStats();
			}
		} else if (dataFile == "/gtat") {
			if (awayStats == null || lastSelection != 2) {
				initGreenskinsStats();
			}
		} else if (dataFile == "/ftat") {
			if (awayStats == null || lastSelection != 3) {
				initFrozenHellStats();
			}
		} else if (dataFile == "/dtat" && (awayStats == null || lastSelection != 4)) {
			initDarkTeamStats();
		}
		homeGoals = 0;
		awayGoals = 0;
		if (homeTeam == null) {
			homeTeam = new int[5][22];
		}
		if (awayTeam == null) {
			awayTeam = new int[5][22];
		}
		if (ballData == null) {
			ballData = new int[13];
		}
		if (formationCells == null) {
			loadFormationCells();
		}
		resetLayout();
		// The parity of the clock picks kickoffSide.
		kickoffSide = (byte) Math.abs(System.currentTimeMillis() % 2L);
		startKickoff(kickoffSide);
		// The home pass reach depends only on homeStats and is computed once; the away value is
		// redone for a new opponent.
		if (homePassReach == -1) {
			computePassReach((byte) 1);
		}
		if (awayPassReach == -1 || lastSelection != opponentTeam) {
			computePassReach((byte) 0);
		}
		clampCamera();
	}

	public final void positionGoalkeepers() {
		// Field 15 of row 4 is 1 for the keeper placed at leftKeeperX facing +1, and 0 for the one
		// at rightKeeperX facing -1. matchPeriod 1 swaps which side gets which end.
		if (matchPeriod != 1) {
			// Both keepers stand at y 185 in the rest state 2, facing the opposite end.
			homeKeeperX = leftKeeperX;
			awayKeeperX = rightKeeperX;
			homeTeam[4][15] = 1;
			homeTeam[4][0] = intToFixed(leftKeeperX);
			homeTeam[4][1] = intToFixed(185);
			homeTeam[4][6] = intToFixed(1);
			homeTeam[4][9] = 2;
			awayTeam[4][15] = 0;
			awayTeam[4][0] = intToFixed(rightKeeperX);
			awayTeam[4][1] = intToFixed(185);
			awayTeam[4][6] = intToFixed(-1);
			awayTeam[4][9] = 2;
			return;
		}
		awayKeeperX = leftKeeperX;
		homeKeeperX = rightKeeperX;
		awayTeam[4][15] = 1;
		awayTeam[4][0] = intToFixed(leftKeeperX);
		awayTeam[4][1] = intToFixed(185);
		awayTeam[4][6] = intToFixed(1);
		awayTeam[4][9] = 2;
		homeTeam[4][15] = 0;
		homeTeam[4][0] = intToFixed(rightKeeperX);
		homeTeam[4][1] = intToFixed(185);
		homeTeam[4][6] = intToFixed(-1);
		homeTeam[4][9] = 2;
	}

	public final void setupKickoff(byte side) {
		// Puts both teams in their halves for a kickoff by side, puts its slot 0 on the centre
		// spot and turns it toward a receiver; the ball is then placed at the kicker's feet.
		possessionSide = side;
		kickSpeed = 0;
		controlledPlayer = 0;
		possessionPlayer = 0;
		int otherSide = side == 1 ? 0 : 1;
		int[][] team = getTeam(side);
		int[][] opponents = getTeam((byte) otherSide);
		// keep every outfield player inside its own half
		for (int p = 0; p < team.length - 1; p++) {
			if (opponents[4][15] == 0) {
				opponents[p][6] = intToFixed(-1);
				team[p][6] = intToFixed(1);
				// Fields 18/19 hold each player's base x/y. x is clamped to its own half, leaving
				// circleWidth / 2 clear on each side of midLineX. With midLineX 252 and circleWidth
				// 87, the limits are 209 and 295.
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
		// Centre spot: x halfway between the goal lines' top x values, y at goalCenterY.
		team[0][0] = intToFixed(GameScreen2.leftGoalLineTopX + (GameScreen2.rightGoalLineTopX - GameScreen2.leftGoalLineTopX >> 1));
		team[0][1] = intToFixed(goalCenterY);
		awayPassTarget = -1;
		homePassTarget = -1;
		int[] kickDir;
		// The away side aims at a random slot 1 to 3 and resets countdownMs to 3000; the home side
		// starts aimed at slot 1, and handleKickoffKey lets the player change it.
		if (side == 0) {
			countdownMs = 3000L;
			int receiver = Math.abs(random.nextInt() % 3) + 1;
			kickDir = normalize(subtract(getPosition(team[receiver]), getPosition(team[0])));
			awayPassTarget = (byte) receiver;
		} else {
			kickDir = normalize(subtract(getPosition(team[1]), getPosition(team[0])));
			homePassTarget = 1;
		}
		team[0][6] = kickDir[0];
		team[0][7] = kickDir[1];
		ballData[9] = 1;
		updateBall();
	}

	public final void startKickoff(byte side) {
		// resetTeams comes first because it zeroes fields 0 to 13, which positionGoalkeepers and
		// setupKickoff then fill in.
		cameraX = 0;
		cameraY = 0;
		homeCooldown = 0;
		awayCooldown = 0;
		keeperPassDelay = keeperPassDelayMax;
		resetTeams();
		positionGoalkeepers();
		setupKickoff(side);
		shotInFlight = false;
		inPlay = false;
		homeItemBannerShown = false;
		awayItemBannerShown = false;
		view.refresh();
	}

	public final void loadFonts() {
		// Builds three recoloured copies of the font sheet in fontImages 0 to 2 from two-entry
		// colour tables. lineHeight is the height of image 1 and charWidth one fifteenth of image
		// 0's width; a failure leaves them as they were.
		windowTiles = loadNumberedFrames("window");
		fontImages = new Image[3][];
		try {
			byte[][] whiteColors = {{85, 85, 85}, {-1, -1, -1}};
			fontImages[0] = loadSheetsBasic(new String[]{"/font.cpf"}, whiteColors, null, -1, false);
			byte[][] orangeColors = {{85, 85, 85}, {-16, 121, 2}};
			fontImages[1] = loadSheetsBasic(new String[]{"/font.cpf"}, orangeColors, null, -1, false);
			byte[][] redColors = {{85, 85, 85}, {-1, 0, 0}};
			fontImages[2] = loadSheetsBasic(new String[]{"/font.cpf"}, redColors, null, -1, false);
			lineHeight = fontImages[0][1].getHeight();
			charWidth = fontImages[0][0].getWidth() / 15;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Direction bytes: high nibble 0x10 up / 0x20 down, low nibble 1 right / 2 left.
	public static final boolean isDirUp(byte dir) {
		// Example: 0x21 is down and right, 0x12 up and left, and 0 means no clear direction.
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
		// Keeps the horizontal nibble and replaces the vertical one: withDirUp(0x21) gives 0x11.
		return (byte) (dir & 0xf | 0x10);
	}

	public static final byte withDirDown(byte dir) {
		return (byte) (dir & 0xf | 0x20);
	}

	public static final byte withDirRight(byte dir) {
		// Keeps the vertical nibble and replaces the horizontal one: withDirRight(0x12) gives
		// 0x11.
		return (byte) (dir & 0xf0 | 1);
	}

	public static final byte withDirLeft(byte dir) {
		return (byte) (dir & 0xf0 | 2);
	}

	/**
	 * Side 1 maps player 1 to 0 and every other player to 1. Side 0 always maps to 2, and any other
	 * side to 0.
	 */
	public static final int getSpriteGroup(byte side, byte playerIndex) {
		if (side == 1) {
			if (playerIndex == 1) {
				return 0;
			}
			if (playerIndex == 4) {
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
		// Row count of the side's team, 5 as allocated in initMatch; an unknown side gives 0.
		if (side == 1) {
			return homeTeam.length;
		}
		if (side == 0) {
			return awayTeam.length;
		}
		return 0;
	}

	public final int[][] getTeam(byte side) {
		// Side 1 is home and 0 away; any other side yields null.
		if (side == 1) {
			return homeTeam;
		}
		if (side == 0) {
			return awayTeam;
		}
		return null;
	}

	public static final int[] getPlayer(byte side, byte index) {
		if (side == 1) {
			return homeTeam[index];
		}
		if (side == 0) {
			return awayTeam[index];
		}
		return null;
	}

	public static final int getPlayerValue(byte side, byte index, int field) {
		if (side == 1) {
			return homeTeam[index][field];
		}
		if (side == 0) {
			return awayTeam[index][field];
		}
		return 0;
	}

	public static final int getTeamStat(byte side, int stat) {
		if (side == 1) {
			// Side 1 reads homeStats (loaded from "/rtat") and side 0 reads awayStats. For side 1, stat
			// 1 is reported 2 fixed units lower. Any other side gets 0.
			if (stat == 1) {
				return homeStats[stat] - intToFixed(2);
			}
			return homeStats[stat];
		}
		if (side == 0) {
			return awayStats[stat];
		}
		return 0;
	}

	public final int getPlayerX(byte side, byte index) {
		// Whole-pixel coordinates from the fixed row values.
		return fixedToInt(getPlayer(side, index)[0]);
	}

	public final int getPlayerY(byte side, byte index) {
		return fixedToInt(getPlayer(side, index)[1]);
	}

	/**
	 * State in field 9: 0 running, 1 kicking, 2 at rest, 3 tackling, 4 knocked down, 5 keeper save
	 * pose, and 7 then 8 the two phases that follow action 1.
	 */
	public final byte getPlayerState(byte side, byte index) {
		return (byte) getPlayer(side, index)[9];
	}

	public final byte getPlayerAnimFrame(byte side, byte index) {
		return (byte) getPlayer(side, index)[10];
	}

	public final void setPlayerAnimFrame(byte side, byte index, int newAnimFrame) {
		getPlayer(side, index)[10] = newAnimFrame;
	}

	public final void setPlayerState(byte side, byte index, int state) {
		getPlayer(side, index)[9] = state;
	}

	/**
	 * Each facing component beyond ±181 (about 0.707) sets one nibble: (256, 0) gives 1, right;
	 * (181, 181) gives 0x21 = 33, down-right; a facing within ±180 on both axes gives 0.
	 */
	public static final byte getDirection(int[] player) {
		int[] heading = getFacing(player);
		byte dir = 0;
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
		return fixedToInt(ballData[0]);
	}

	public final int getPlayerAnim(byte side, byte index) {
		if (side == 1) {
			return homeTeam[index][13];
		}
		// Any side other than 1 reads awayTeam.
		return awayTeam[index][13];
	}

	public final int getBallY() {
		return fixedToInt(ballData[1]);
	}

	public final int getBallHeight() {
		return fixedToInt(ballData[2]);
	}

	public final byte getBallMode() {
		// 1 while a player holds the ball, 0 while it is loose.
		return (byte) ballData[9];
	}

	public final int getPlayerSize(byte side) {
		// Stat 3 in whole pixels, the body size used for collisions and reach.
		return fixedToInt(getTeamStat(side, 3));
	}

	public final int getBallSize() {
		// Ball diameter in pixels; half of it is the radius used in the wall and goal tests.
		return 8;
	}

	public final int getBallDrawHeight() {
		return getBallSize();
	}

	public final void clearVelocity() {
		velocity[0] = 0;
		velocity[1] = 0;
		velocity[2] = 0;
	}

	// Inserts an entry into the depth-sorted draw list, shifting the later entries down.
	public final void insertDrawOrder(int id, int depth) {
		// A new entry goes before the first one with a greater depth, so equal depths keep
		// insertion order, and the last entry falls off when the list is full. Free entries hold
		// depth 1000, so any smaller depth finds room.
		byte carriedId = -1;
		int carriedDepth = 1000;
		boolean inserted = false;
		for (int i = 0; i < drawOrderIds.length; i++) {
			if (inserted) {
				byte nextId = drawOrderIds[i];
				int nextDepth = drawOrderDepths[i];
				drawOrderIds[i] = carriedId;
				drawOrderDepths[i] = carriedDepth;
				carriedId = nextId;
				carriedDepth = nextDepth;
			}
			if (depth < drawOrderDepths[i] && !inserted) {
				carriedId = drawOrderIds[i];
				carriedDepth = drawOrderDepths[i];
				drawOrderIds[i] = (byte) id;
				drawOrderDepths[i] = depth;
				inserted = true;
			}
		}
	}

	public final void sortDrawOrder() {
		for (int i = 0; i < drawOrderIds.length; i++) {
			drawOrderIds[i] = -1;
			drawOrderDepths[i] = 1000;
		}
		// Ids are 0 for the ball, 10+p for side 1 and 20+p for side 0, with screen y as depth so
		// lower figures are drawn first. Both sides loop to homeTeam.length, which relies on awayTeam
		// having the same row count (both are allocated as [5][22]).
		insertDrawOrder(0, getBallY());
		// Only players inside the view plus a 10-pixel margin (20 added to each size) are listed,
		// while the ball is always listed.
		int left = Math.max(-cameraX - 10, 0);
		int top = Math.max(-cameraY - 10, 0);
		int width = viewWidth + 20;
		int height = viewHeight + 20;
		for (byte p = 0; p < homeTeam.length; p++) {
			if (isInRect(getPlayerX((byte) 1, p), getPlayerY((byte) 1, p), left, top, width, height)) {
				insertDrawOrder(10 + p, getPlayerY((byte) 1, p));
			}
			if (isInRect(getPlayerX((byte) 0, p), getPlayerY((byte) 0, p), left, top, width, height)) {
				insertDrawOrder(20 + p, getPlayerY((byte) 0, p));
			}
		}
	}

	public static final boolean isInRect(int x, int y, int left, int top, int width, int height) {
		// Inclusive on all four edges, so a box of width 4 spans 5 pixels.
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}

	public final boolean hasBall(byte side, byte index) {
		// Ball mode 1 means the ball is held by possessionPlayer of possessionSide.
		return side == possessionSide && getBallMode() == 1 && possessionPlayer == index;
	}

	public final int[] resolveCollisions(byte side, byte index, byte otherSide, int[] pos) {
		// Checks pos against every unit of otherSide and returns a corrected position. minDistance
		// is the sum of both sides' half sizes, and a unit of the same side skips itself.
		int minDistance = (getTeamStat(side, 3) >> 1) + (getTeamStat(otherSide, 3) >> 1);
		int count = getTeamSize(otherSide);
		int state = getPlayerValue(side, index, 9);
		for (byte other = 0; other < count; other++) {
			if (side != otherSide || index != other) {
				int[] offset = subtract(pos, getPosition(getPlayer(otherSide, other)));
				int distance;
				if ((distance = length(offset)) < minDistance) {
					// A tackling unit (state 3) that meets a non-keeper is not pushed: a failed
					// away tackle, field 2 not positive, ends by zeroing field 11; otherwise it
					// knocks the other unit down, unless it is already down or tackling, and takes
					// the ball from it.
					if (state == 3 && other != 4) {
						if (getPlayerValue(side, index, 2) <= 0 && side != 1) {
							getPlayer(side, index)[11] = 0;
						} else {
							if (getPlayerValue(otherSide, other, 9) != 4 && getPlayerValue(otherSide, other, 9) != 3) {
								knockDown(otherSide, other, side);
							}
							if (hasBall(otherSide, other)) {
								givePossession(side, index);
							}
						}
					} else {
						// Otherwise pos is pushed out along the offset by the overlap. Example:
						// minDistance 18.0 at distance 12.0 pushes 6.0; the push can never exceed
						// the offset itself.
						pos = add(pos, clampLength(offset, minDistance - distance));
					}
				}
			}
		}
		return pos;
	}

	public final int[] movePlayer(byte side, byte index) {
		// Proposes the next position from the velocity, then resolves collisions against home
		// units first and away units second.
		int[] player = getPlayer(side, index);
		int[] step = getVelocity(player);
		// When timeStopActive, any side other than the high nibble of timeStopOwner has its step
		// shortened by timeStopStrength whole units, never below zero. A length of 5 with timeStopStrength 2
		// leaves 3.
		if (timeStopOwner >> 4 != side && timeStopActive) {
			step = clampLength(step, intToFixed(Math.max(0, fixedToInt(length(step)) - timeStopStrength)));
		}
		int[] target = add(getPosition(player), step);
		// The controlled side 1 player arriving within 10 units of the bonus marker on both axes
		// collects it: one more power-item use, no cooldown, and the player enters state 4.
		if (bonusMarkerShown && side == 1 && index == controlledPlayer && isBetween(getPlayerX(side, index), bonusMarkerX - 10, bonusMarkerX + 10) && isBetween(getPlayerY(side, index), bonusMarkerY - 10, bonusMarkerY + 10)) {
			bonusBannerShown = true;
			bonusCollected = true;
			bonusMarkerShown = false;
			bannerStartTime = System.currentTimeMillis();
			homeItemStatus[3] = 0;
			homeItemUses++;
			setPlayerState((byte) 1, controlledPlayer, 4);
		}
		return resolveCollisions(side, index, (byte) 0, resolveCollisions(side, index, (byte) 1, target));
	}

	public final byte pickPassTarget (byte side) {
		// Keeps a running minimum of computeCost over the outfield slots, skipping knocked-down
		// ones and costs of -1. Equal costs keep the earlier slot, and -1 is returned when none
		// qualifies.
		int    slots   = getTeamSize (side);
		byte   bestIdx = -1;
		byte   i       = 0;
		while (i < slots - 1) { // skip the keeper (slot slots-1)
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
		// While the ball is held, the holder's row stands in for the ball, so the holder's facing
		// defines the cone.
		if( ballData[9] == 1 ){
			ball = getPlayer (possessionSide, possessionPlayer);
		} else{ ball = ballData; }
		// -1 marks a slot outside the 45-degree cone ahead of the ball (isOutsideCone). Otherwise
		// the cost is the length of the slot offset rejected against the ball's facing.
		if (isOutsideCone (getPosition (ball), getFacing (ball), getPosition (slot))) {
			return -1;
		}
		return length (reject (subtract (getPosition (slot), getPosition (ball)), getFacing (ball)));
	}

	public final void givePossession (byte side, byte index) {
		// Hands the ball to a unit. A keeper first rolls its save; then possession, the AI plan
		// and home control are updated, and the ball is placed with the new holder.
		if (index == 4) {
			int    saveRoll;
			int    saveOutcome;
			// saveRoll is 0 to 99 from the clock. With stat 15 at 2: below 13 the keeper misses
			// and nothing changes, 13 to 19 it catches, 20 and above it parries. With stat 15 at
			// 0, 0 to 14 misses and no roll catches.
			if ((saveRoll = Math.abs ((int) (System.currentTimeMillis () % 100L))) < 15 - getTeamStat (side, 15)) {
				saveOutcome = 1;
			} else if (saveRoll < getTeamStat (side, 15) * 10) {
				saveOutcome = 2;
			} else {
				saveOutcome = 0;
			}
			if (keeperSureCatch) {
				keeperSureCatch = false;
				saveOutcome = 2;
			}
			switch (saveOutcome) {
				case 0:
					// A parry bounces the ball away through updateBall unless a goal is already
					// being shown. A catch sets countdownMs to 5000, the time the keeper holds
					// before updateKeeper passes.
					if (! goalScored) {
						keeperParried = true;
						updateBall ();
						return;
					}
					countdownMs = 5000L;
					break;
				case 1:
					return;
				case 2:
					countdownMs = 5000L;
					break;
				default:
					break;
			}
		}
		shotInFlight = false;
		// A change of side resets both AI cooldowns; for the away side it also restarts the
		// keeper's pass delay and drops stale cell targets.
		if (possessionSide != side) {
			homeCooldown  = 0;
			awayCooldown = 0;
			if (side == 0) {
				if (index == 4) {
					keeperPassDelay = keeperPassDelayMax;
				}
				// Math.abs of nextInt() % 4 keeps the aiPlan in 0..3.
				aiPlan = Math.abs (random.nextInt () % 4);
				clearTargets ();
			}
		}
		possessionSide   = side;
		possessionPlayer = index;
		ballData[9] = 1;
		if (side == 1) {
			setControlledPlayer (possessionPlayer);
		}
		// When the away side wins the ball and the controlled home player is not the nearest, a
		// '0' key (48) is fed through handleKeyInput, which during normal play switches control to
		// another player.
		if (side == 0 && controlledPlayer != findNearest ((byte) 1)) {
			releasedKey  = 48;
			heldKey = 48;
			handleKeyInput ();
		}
		awayPassTarget = -1;
		homePassTarget   = -1;
		updateBall ();
	}

	public final boolean isInOwnPenaltyArea (byte ownSide, int x, int y) {
		// The keeper's field 15 tells which end the side defends: 0 the right area, anything else
		// the left.
		if (getPlayer (ownSide, (byte) 4)[15] == 0) {
			return isInRightPenaltyArea (x, y);
		}
		return isInLeftPenaltyArea (x, y);
	}

	public final byte tryKeeperCatch (byte side) {
		// Only while the ball is inside the side's own penalty area. A keeper in save pose 5 from
		// its second frame catches inside the box its dive reaches; otherwise it catches within
		// the combined radius while the ball is below 40 units high.
		if (! isInOwnPenaltyArea (side, getBallX (), getBallY ())) {
			return -1;
		}
		int tx; int ty; int tw; int th;
		int radius  = (getTeamStat (side, 3) >> 1)
				+ (intToFixed (getBallSize ()) >> 1);
		int[] keeperRow = getPlayer (side, (byte) 4);
		int[] ballPos;
		(ballPos = getPosition (ballData))[2] = 0;
		if (getPlayerState (side, (byte) 4) == 5
				&& keeperRow[10] >= 1) {
			// The sign of keeperRow[7] decides whether the box lies above the slot y or starts at it.
			// The box always extends tw to the left of the slot x.
			if (keeperRow[7] < 0) {
				// Stats 16 and 17 pack the box width in the high 16 bits and its height in the low
				// 16 bits.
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
				givePossession (side, (byte) 4);
				return 4;
			}
		} else {
			if (length (subtract (ballPos, getPosition (keeperRow)))
					< radius
					&& ballData[2] < intToFixed (40)) {
				givePossession (side, (byte) 4);
				return 4;
			}
		}
		return -1;
	}

	public final byte tryTakeBall (byte side) {
		// Gives the ball to the first outfield unit in slot order that is not knocked down and
		// whose ground distance to the ball is within half a body plus half a ball; failing that,
		// the keeper tries to catch. Returns the slot, or -1.
		int radius = (getTeamStat (side, 3) >> 1)
				+ (intToFixed (getBallSize ()) >> 1);
		int slots = getTeamSize (side);
		int[] ball;
		(ball = getPosition (ballData))[2] = 0;
		for (byte i = 0; i <  slots - 1; i ++) {
			if (getPlayerValue (side, i, 9) != 4
					&& length (
					subtract (ball, getPosition (getPlayer (side, i))))
					< radius) {
				givePossession (side, i);
				return i;
			}
		}
		return tryKeeperCatch (side);
	}

	public final void pickUpLooseBall () {
		// The home side is tested first, so it wins when both sides reach the ball in the same
		// tick.
		if (tryTakeBall ((byte) 1) != -1) {
			return;
		}
		tryTakeBall ((byte) 0);
	}

	public final void placeBallAtKeeper () {
		// A keeper in save pose 5 leaves the ball where it is.
		int[]  active = getPlayer (possessionSide, possessionPlayer);
		if (getPlayerState (possessionSide, possessionPlayer) == 5) {
			return;
		}
		// The keeper holds the ball 5 units high, half of stat 3 ahead in his facing.
		int holdHeight = 5;
		int[] aim    = getPosition (active);
		if (active[15] == 1)  {
			aim[0] += getTeamStat (possessionSide, 3) >> 1;
		} else {
			aim[0] -= getTeamStat (possessionSide, 3) >> 1;
		}
		aim[2] = intToFixed (holdHeight);
		ballData[0] = aim[0];
		ballData[1] = aim[1];
		ballData[2] = aim[2];
	}

	public final void placeBallAtHolder () {
		// Taking hold resets the bounce, the velocity and the vertical facing, and copies the
		// holder's horizontal facing to the ball.
		bounceFactor = 0;
		ballData[6] = getPlayer (possessionSide, possessionPlayer)[6];
		ballData[7] = getPlayer (possessionSide, possessionPlayer)[7];
		ballData[8] = 0;
		ballData[3] = 0;
		ballData[4] = 0;
		ballData[5] = 0;
		// Slot 4, the keeper, holds it in his hands. Other holders place the ball ahead along
		// their facing by the ball radius.
		if (possessionPlayer == 4) {
			placeBallAtKeeper ();
			return;
		}
		int[] active = getPlayer (possessionSide, possessionPlayer);
		int   marginRadius = (getTeamStat (possessionSide, 3) >> 1) +
				(intToFixed (getBallSize ()) >> 1);
		int[] target = add (getPosition (active), scale (getFacing  (active), marginRadius));
		// A holder facing down gets the ball half a ball higher on screen, and opponent 3's away
		// holder gets it half a ball further to the side it faces.
		if (isDirDown (getPlayerDirection (possessionSide, possessionPlayer))) {
			target[1] -= intToFixed (getBallSize ()) >> 1;
		}
		if (possessionSide == 0 && opponentTeam == 3) {
			if (isDirRight (getPlayerDirection (possessionSide, possessionPlayer))) {
				target[0] += intToFixed (getBallSize ()) >> 1;
			}
			if (isDirLeft (getPlayerDirection (possessionSide, possessionPlayer))) {
				target[0] -= intToFixed (getBallSize ()) >> 1;
			}
		}
		ballData[0] = target[0];
		ballData[1] = target[1];
		ballData[2] = 0;
	}

	public final void updateBall () {
		// Moves the loose ball one tick through drag, gravity, walls, parries, goal-line rails and
		// bounces. A held ball is simply placed with its holder.
		if (ballData[9] == 1) {
			placeBallAtHolder ();
			return;
		}
		// 80 is about 0.31 units of speed lost per tick along the ground direction.
		int   drag = 80;
		int[] vel  = getVelocity (ballData);
		// Horizontal part of the velocity only
		int[] flat = new int[3];
		flat[0] = vel[0];
		flat[1] = vel[1];
		int speed;
		// speed is measured before the drag. Under one whole unit, or when the motion runs against
		// the ball's facing, all velocity is zeroed. Example: a ground speed of 3.0 (768) becomes
		// 688 after one tick.
		if (fixedToInt (speed = length (flat)) != 0
				&& dot (flat, getFacing (ballData)) >= 0) {
			int[] dir = normalize (flat);
			dir = scale (dir, -drag);
			vel[0] += dir[0];
			vel[1] += dir[1];
			vel[2] -= bounceFactor;
		} else {
			vel[0] = 0;
			vel[1] = 0;
			vel[2] = 0;
		}
		int[] newPos = add (getPosition (ballData), vel);
		// ballRadius is half the ball size in pixels, so the ball's edge, not its centre, meets
		// walls.
		int   ballRadius = fixedToInt (intToFixed (getBallSize ()) >> 1);
		// The top and bottom touchlines stop the ball dead on the line, grounded.
		if (fixedToInt (newPos[1]) <= GameScreen2.outerTopY + ballRadius) {
			getFacing (ballData);
			newPos[1] = intToFixed (GameScreen2.outerTopY + ballRadius);
			newPos[2] = 0;
			vel[0]    = 0;
			vel[1]    = 0;
			vel[2]    = 0;
		} else if (fixedToInt (newPos[1]) >= GameScreen2.outerBottomY - ballRadius) {
			newPos[1] = intToFixed (GameScreen2.outerBottomY - ballRadius);
			newPos[2] = 0;
			vel[0]    = 0;
			vel[1]    = 0;
			vel[2]    = 0;
		}
		// A parried ball rebounds: x speed reversed and cut to a third, y speed cut to a third,
		// and the x facing flipped.
		if (keeperParried && !goalScored) {
			int[] tail = getFacing (ballData);
			vel[0] = - vel[0] / 3;
			vel[1] = vel[1] / 3;
			tail[0] = -tail[0];
			newPos[0] = intToFixed (getBallX () + fixedToInt (vel[0]));
			newPos[1] = intToFixed (getBallY () + fixedToInt (vel[1]));
			newPos[2] = 0;
			ballData[6] = tail[0];
		} else if (fixedToInt (newPos[0]) <= GameScreen2.leftGoalLineTopX + ballRadius) {
			// The left goal line is slanted, so its x at the ball's y comes from interpolate;
			// without a goal the ball stops against it.
			int wallX = interpolate (GameScreen2.leftGoalLineTopX, GameScreen2.outerTopY,
					GameScreen2.leftGoalLineBottomX, GameScreen2.outerBottomY, fixedToInt (newPos[1]));
			if (fixedToInt (newPos[0]) <= wallX + ballRadius) {
				// While goalScored, the ball may pass the wall by up to 20 pixels but is held inside
				// the rail span, starting 10 pixels below the rail top.
				if (goalScored) {
					newPos[0] = Math.max (newPos[0], intToFixed (GameScreen2.leftGoalLineBottomX - 20));
					int rail = GameScreen2.smallBoxTopY + ballRadius + 10;
					newPos[2] = 0;
					if (fixedToInt (newPos[1]) < rail) {
						newPos[1] = intToFixed (rail);
					} else if (fixedToInt (newPos[1]) > GameScreen2.smallBoxBottomY - ballRadius) {
						newPos[1] = intToFixed (GameScreen2.smallBoxBottomY - ballRadius);
					}
				} else {
					vel[0]    = 0;
					vel[1]    = 0;
					vel[2]    = 0;
					newPos[0] = intToFixed (wallX + ballRadius);
					newPos[2] = 0;
				}
			}
		} else if (fixedToInt (newPos[0]) >= GameScreen2.rightGoalLineTopX - ballRadius) {
			// Mirror of the left goal line for the right one.
			int wallX = interpolate (GameScreen2.rightGoalLineTopX, GameScreen2.outerTopY,
					GameScreen2.rightGoalLineBottomX, GameScreen2.outerBottomY, fixedToInt (newPos[1]));
			if (fixedToInt (newPos[0]) >= wallX - ballRadius) {
				if (goalScored) {
					newPos[0] = Math.min (newPos[0], intToFixed (GameScreen2.rightGoalLineBottomX + 20));
					int rail = GameScreen2.smallBoxTopY + ballRadius + 10;
					newPos[2] = 0;
					if (fixedToInt (newPos[1]) < rail) {
						newPos[1] = intToFixed (rail);
					} else if (fixedToInt (newPos[1]) > GameScreen2.smallBoxBottomY - ballRadius) {
						newPos[1] = intToFixed (GameScreen2.smallBoxBottomY - ballRadius);
					}
				} else {
					vel[0]    = 0;
					vel[1]    = 0;
					vel[2]    = 0;
					newPos[0] = intToFixed (wallX - ballRadius);
					newPos[2] = 0;
				}
			}
		}
		// While goalScored, velocity is replaced by the tail vector times 7 whatever happened above.
		if (goalScored) {
			vel = scale (getFacing (ballData), intToFixed (7));
		}
		ballData[3] = vel[0];
		ballData[4] = vel[1];
		ballData[5] = vel[2];
		ballData[0] = newPos[0];
		ballData[1] = newPos[1];
		ballData[2] = newPos[2];
		// Landing below ground clamps the height to 0. Example: bounceFactor 150 after a shot
		// gives a rebound of 750 and leaves 80; the next landing gives 400 and leaves 10.
		if (ballData[2] < 0) {
			ballData[2] = 0;
			// Each landing while moving sets the height velocity from bounceFactor times 5 and then
			// lowers bounceFactor by 70.
			if (fixedToInt (speed) == 0) {
				ballData[5] = 0;
			} else {
				ballData[5] = fixedMul (bounceFactor, intToFixed (5));
				bounceFactor    -= 70;
			}
		}
		// A ball slower than one unit along the ground stays on the ground.
		if (fixedToInt (speed) == 0) {
			ballData[2] = 0;
		}
	}

	public final void checkGoal () {
		// Scores when the ball crosses a slanted goal line inside the goal mouth at height 25 or
		// less; a crossing outside the mouth ends the check without a goal. A ball held by a
		// keeper cannot score, and a pending parry uses up this call.
		if (ballData[9] == 1 && possessionPlayer == 4) {
			return;
		}
		if (keeperParried) {
			keeperParried = false;
			return;
		}
		int left  = interpolate (GameScreen2.leftGoalLineTopX, GameScreen2.outerTopY,
				GameScreen2.leftGoalLineBottomX, GameScreen2.outerBottomY, getBallY ());
		int right = interpolate (GameScreen2.rightGoalLineTopX, GameScreen2.outerTopY,
				GameScreen2.rightGoalLineBottomX, GameScreen2.outerBottomY, getBallY ());
		// tolerance is half the ball size, 4 pixels.
		int tolerance = fixedToInt (intToFixed (getBallSize ())) >> 1;
		if (getBallX () <= left + tolerance) {
			if (isBetween (getBallY (), GameScreen2.smallBoxTopY + tolerance, GameScreen2.smallBoxBottomY - tolerance)
					&& getBallHeight () <= 25) {
				// Which counter a left-wall entry raises swaps when matchPeriod is 1. The right
				// wall mirrors this.
				if (matchPeriod != 1) {
					homeScoredLast = false;
					awayGoals++;
				} else {
					homeScoredLast = true;
					homeGoals++;
				}
				goalScored      = true;
				goalBannerShown = true;
				countdownMs   = 5000L;
				if (soundEnabled) {
					playMusic (1, (byte) 3);
				}
				goalShake   = 2;
				bannerTick   = 0;
				playStopped   = true;
				return;
			}
			return;
		}
		if (getBallX () >= right - tolerance) {
			if (isBetween (getBallY (), GameScreen2.smallBoxTopY + tolerance, GameScreen2.smallBoxBottomY - tolerance)
					&& getBallHeight () <= 25) {
				if (matchPeriod != 1) {
					homeScoredLast = true;
					homeGoals++;
				} else {
					homeScoredLast = false;
					awayGoals++;
				}
				if (soundEnabled) {
					playMusic (1, (byte) 3);
				}
				goalShake   = 2;
				goalScored      = true;
				goalBannerShown = true;
				bannerTick   = 0;
				countdownMs   = 5000L;
				playStopped   = true;
				return;
			}
			return;
		}
	}

	public final byte findNearest (byte playerSide) {
		// Returns the outfield slot nearest the ball by squared whole-pixel distance, skipping
		// knocked-down units and the holder. Ties keep the earlier slot, and -1 means none.
		int     slots      = getTeamSize (playerSide);
		byte    idx        = -1;
		byte    i          = 0;
		while (i < slots - 1) {
			if (getPlayerValue (playerSide, i, 9) != 4
					&& ! hasBall (playerSide, i)) {
				int bestDistSq;
				if ((bestDistSq = (getPlayerX (playerSide, i) - getBallX ())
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
							|| bestDistSq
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
		// Like findNearest, except that on side 1 the controlled player is skipped too.
		int     slots      = getTeamSize (playerSide);
		byte    idx        = -1;
		byte    i          = 0;
		while (i < slots - 1) {
			if (getPlayerValue (playerSide, i, 9) != 4
					&& (playerSide != 1 || controlledPlayer != i)
					&& ! hasBall (playerSide, i)) {
				int bestDistSq;
				if ((bestDistSq = (getPlayerX (playerSide, i) - getBallX ())
						* (getPlayerX (playerSide, i) - getBallX ())
						+ (getPlayerY (playerSide, i) - getBallY ())
						* (getPlayerY (playerSide, i) - getBallY ()))
						>= 0) {
					idx = i;
					byte j;
					// Advance to the next free slot that is closer to the ball
					for (j = (byte) (i + 1); j < slots - 1
							&& (getPlayerValue (playerSide, j, 9) == 4
							|| (playerSide == 1 && controlledPlayer == j)
							|| hasBall (playerSide, j)
							|| bestDistSq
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

	public final void selectNextPlayer () {
		// Passes control to the home outfield player nearest the ball other than the current one,
		// or to slot 0 when none qualifies.
		byte nextPlayer = findNearestExcluding ((byte) 1);
		if (nextPlayer == -1) {
			nextPlayer = 0;
		}
		setControlledPlayer (nextPlayer);
	}

	public final void setControlledPlayer (byte newPlayer) {
		// Both the old and the new player get a zero-direction steer, which brakes them against
		// their current velocity.
		if (newPlayer == -1 || controlledPlayer == newPlayer) {
			return;
		}
		// The value in column 21 moves with the active car, so at most one car keeps it when
		// homeItemStatus[0] is 1.
		if (homeTeam[controlledPlayer][21] != 0
				&& homeItemStatus[0] == 1) {
			homeTeam[newPlayer][21] = homeTeam[controlledPlayer][21];
			homeTeam[controlledPlayer][21] = 0;
		}
		steerInDirection ((byte) 1, controlledPlayer, (byte) 0);
		controlledPlayer = newPlayer;
		steerInDirection ((byte) 1, controlledPlayer, (byte) 0);
	}

	public final void pressBallHolder (byte side, byte index) {
		// An away presser within 25 units of the holder tackles once its cooldown in field 12 is
		// clear, and does nothing while it runs. The home side, or a presser further away, chases
		// the holder instead.
		int[] ballHolder     = getPlayer (possessionSide, possessionPlayer);
		int[] presser  = getPlayer (side, index);
		if (side == 0
				&& length (subtract (getPosition (presser),
						getPosition (ballHolder)))
						< intToFixed (25)) {
			if (presser[12] == 0) {
				tryTackle (side, index);
				if (! rollChance (getTeamStat (side, 14)) && ! timeStopActive) {
					// A failed roll marks the slot with -1 and starts a wait taken from stat 9,
					// unless timeStopActive.
					presser[2]  = -1;
					presser[12] = getTeamStat (side, 9);
					return;
				}
				// A success sets field 2 to 1, which resolveCollisions reads to let the tackle
				// knock the holder down and take the ball.
				presser[2] = 1;
				return;
			}
		} else {
			chasePlayer (side, index, possessionSide, possessionPlayer);
		}
	}

	public final boolean hasWinner () {
		// Any difference ends the match: after the second half, after extra time and after the
		// first five penalties each.
		if (homeGoals != awayGoals) {
			matchOver    = true;
			countdownMs = 3000L;
			return true;
		}
		return false;
	}

	public final void updateTick () {
		// Advances one match tick in this order: items, the controlled player, the attacking and
		// defending AI, keepers and goal check, loose-ball pickup, the ball, animations, the bonus
		// marker and the clock. A shown panel or the end of the match freezes it.
		long delta = 0;
		if (matchOver || halfTimeShown || extraTimeShown || penaltiesShown || suddenDeathShown) {
			return;
		}
		// From period 3 on, only animations and the penalty kick run.
		if (matchPeriod >= 3) {
			updateBothTeamAnims ();
			updatePenaltyKick (possessionSide);
			return;
		}
		// ---- per-turn AI updates for both teams ----
		if (timeStopActive && timeStopStrength != 10) {
			timeStopStrength ++;
		}
		tickStatus ((byte) 1);
		tickStatus ((byte) 0);
		if (controlledPlayer != 4) {
			updateUnit ((byte) 1, controlledPlayer);
		} else {
			moveKeeper ((byte) 1);
		}
		if (possessionSide == 1) {
			runHomeAttack ();
		} else {
			updateAi ();
		}
		runDefenceAI ();
		// ---- position/phase post-processing ----
		if (! goalScored) {
			updateKeeper ((byte) 1);
			updateKeeper ((byte) 0);
			checkGoal ();
		}
		if (getBallMode () == 0 && ! goalScored) {
			pickUpLooseBall ();
		}
		updateBall ();
		updateBothTeamAnims ();
		int homeItemCooldown = homeItemStatus[3];
		// A lead of two or more for awayGoals raises bonusMarkerShown once and places the
		// marker at the centre spot.
		if (! bonusMarkerShown && awayGoals - homeGoals >= 2
				&& ! bonusCollected && homeItemCooldown == 0) {
			bonusMarkerShown = true;
			bonusMarkerX = GameScreen2.midLineX;
			bonusMarkerY = goalCenterY;
		}
		if (inPlay) {
			// At matchPeriod 2 the limit is two thirds of halfDuration. For example, 90000 gives
			// 60000.
			long phaseLimit = matchPeriod == 2
					? halfDuration * 2L / 3L
					: halfDuration;
			// The remainder up to the limit is credited as delta, time is clamped to the limit and
			// matchPeriod steps up once.
			if (matchClock + tickDelta >= phaseLimit) {
				delta = phaseLimit - matchClock;
				if (matchPeriod == 2) {
					matchClock = halfDuration * 2L / 3L;
				} else {
					matchClock = halfDuration;
				}
				matchPeriod ++;
				if (matchPeriod == 1) {
					matchClock = 0L;
					halfTimeShown  = true;
					playStopped   = true;
					homeItemBannerShown   = false;
					awayItemBannerShown    = false;
					resetBonusMarker ();
				}
				if (matchPeriod == 2) {
					if (! hasWinner ()) {
						// matchClock is parked at 180000, and handleStoppedPlay sets it back to 0
						// when extra time starts.
						matchClock = 180000L;
						extraTimeShown    = true;
						playStopped   = true;
						homeItemBannerShown   = false;
						awayItemBannerShown    = false;
					} else {
						matchClock = 180000L;
					}
					resetBonusMarker ();
				}
				if (matchPeriod == 3) {
					// A draw after extra time goes to penalties.
					if (! hasWinner ()) {
						penaltiesShown = true;
						playStopped = true;
					}
					resetBonusMarker ();
				}
			} else {
				matchClock += tickDelta;
				delta = tickDelta;
			}
			addElapsed (delta);
		}
	}

	public final void addElapsed (long delta) {
		// Credits delta to the side in possession; any other side value is ignored.
		if (possessionSide == 1) {
			homePossessionTime += delta;
			return;
		}
		if (possessionSide == 0) {
			awayPossessionTime += delta;
		}
	}

	private boolean isInLeftPenaltyArea (int x, int y) {
		// Inside when x is at most the box's bottom corner x, y lies in the shifted range, and x
		// is on or left of the slanted front edge at that y.
		if (x > GameScreen2.leftPenaltyBoxBottomX) {
			return false;
		}
		// The y range is widened by 10 pixels at each end before the slanted edge is tested.
		if (! isBetween (y, GameScreen2.penaltyBoxBottomY + 10, GameScreen2.penaltyBoxTopY - 10)) {
			return false;
		}
		if (x <= interpolate (GameScreen2.leftPenaltyBoxTopX, GameScreen2.penaltyBoxTopY,
				GameScreen2.leftPenaltyBoxBottomX, GameScreen2.penaltyBoxBottomY, y)) {
			return true;
		}
		return false;
	}


	private boolean isInRightPenaltyArea (int x, int y) {
		// Mirror of the left test: x at least the box's top corner x, and on or right of its
		// slanted edge.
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
		// Reads the saved match in saveGame's order: away goals, home goals, period, clock,
		// opponent and cup flag. An empty store returns false, and the record is left in place.
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore ("cruf_game", true))
					.getNumRecords() <= 0) {
				store.closeRecordStore ();
				return false;
			}
			byte[]            data   = new byte[store.getRecordSize (1)];
			ByteArrayInputStream byteIn = new ByteArrayInputStream (data);
			DataInputStream    dataIn  = new DataInputStream (byteIn);
			store.getRecord (1, data, 0);
			// savedCupMode stays false unless the read reaches its field.
			savedCupMode = false;
			awayGoals = dataIn.readInt();
			homeGoals  = dataIn.readInt();
			matchPeriod    = dataIn.readByte();
			matchClock = dataIn.readLong();
			opponentTeam        = dataIn.readInt();
			savedCupMode   = dataIn.readBoolean();
			// menuIndex trails opponentTeam by one after a load.
			menuIndex      = opponentTeam - 1;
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
		// Drops the whole "cruf_game" store; false when it could not be deleted, for example when
		// it does not exist.
		try { RecordStore.deleteRecordStore ("cruf_game"); } catch (Exception e) { return false; }
		return true;
	}


	public final boolean saveGame () {
		// Stores the score, period, clock, opponent and cup flag as record 1; loadGame reads them
		// back in the same order.
		ByteArrayOutputStream byteOut  = new ByteArrayOutputStream ();
		DataOutputStream      dataOut  = new DataOutputStream (byteOut);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore ("cruf_game", true);
			dataOut.writeInt     (awayGoals);
			dataOut.writeInt     (homeGoals);
			dataOut.writeByte    (matchPeriod);
			dataOut.writeLong    (matchClock);
			dataOut.writeInt     (opponentTeam);
			dataOut.writeBoolean (cupMatch);
			dataOut.flush ();
			byte[] data = byteOut.toByteArray();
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

	public final void sweepPenaltyAim (byte side) {
		// Only side 1 aims this way. Each call nudges the taker's facing by a small push (90 is
		// about 0.35), sweeping the aim up and down, and moves the ball with it.
		if (side == 1) {
			int[] selectedPlayer = homeTeam[1];
			int[] tail = getFacing(selectedPlayer);
			// Tail y beyond plus or minus 215 sets a horizontal push and remembers the direction
			// in penaltySwerveDir. Past 240 in x, penaltySwerveDir 32 or 16 picks the vertical push.
			if(tail[1] > 215){
				// When no threshold is crossed, the previous push left in velocity is reused.
				velocity[0] = 90;
				velocity[1] = 0;
				penaltySwerveDir = 16;
			}
			else if( tail[1] <  -215){
				velocity[0] = 90;
				velocity[1] = 0;
				penaltySwerveDir = 32;
			}
			else if( tail[0] >= 240){
				if( penaltySwerveDir == 32 ) {
					velocity[1] = 90;
					velocity[0] = 0;
				}
				else {
					velocity[1] = -90;
					velocity[0] = 0;
				}

			}
			// The push is added to the facing and normalized before it becomes the taker's heading.
			int[] newHeading = normalize(add( velocity , tail ));
			homeTeam[1][6] = newHeading[0];
			homeTeam[1][7] = newHeading[1];
			homeTeam[1][10] = 0;
			updateBall();

		}
	}

	public final void updatePenaltyKick (byte side) {
		// Runs one penalty tick for the kicking side once play has started: a flying ball is moved
		// and checked, a caught or stopped ball ends the kick, the home taker keeps aiming until
		// fire, and the away taker shoots once its countdown expires.
		if( ! inPlay ) {
			return;
		}
		if(shotInFlight){
			updateBall();
			pickUpLooseBall();
			checkGoal();
			if (goalScored){ return; }
		}
		// A goalkeeper holding the ball ends this penalty; play waits for fire.
		if(hasBall((byte) 0, (byte) 4)) {
			playStopped = true;
			penaltyMissed = true;
			return;
		}
		if(hasBall((byte) 1, (byte) 4)) {
			playStopped = true;
			penaltyMissed = true;
			return; 
		}
		// A ball at rest after the shot hands the turn to the other side.
		if(ballData[3] == 0 && ballData[4] == 0 && ballData[5] == 0 && shotInFlight){
			playStopped = true;
			penaltyMissed = true;
			possessionSide = (side == 1 ? (byte) 0 : (byte) 1);
			return;
		}
		if(side == 1){
			if( ! shotInFlight)
			sweepPenaltyAim((byte) 1);
			updatePenaltyKeeper();
			return;
		}
		// countdownMs counts down by the frame time. Only after it goes negative does the AI kick,
		// once per penalty.
		if (countdownMs < 0L) {
			if(! shotInFlight){
				int ballRadius =  fixedToInt (intToFixed (getBallSize ())) >> 1;
				int coinFlip	 = Math.abs (random.nextInt () % 2);
				awayTeam[1][8] = 0;
				// A coin flip aims just inside the top or bottom post of the left goal.
				if(coinFlip == 0){
					int goalLineX = interpolate (GameScreen2.leftGoalLineTopX, GameScreen2.outerTopY,
							GameScreen2.leftGoalLineBottomX, GameScreen2.outerBottomY, GameScreen2.smallBoxTopY + ballRadius);
					int[] aimPoint = new int[3];
					aimPoint[0] = intToFixed (goalLineX);
					aimPoint[1] = intToFixed (GameScreen2.smallBoxTopY + ballRadius);
					int[] heading = normalize(subtract(aimPoint, getPosition(awayTeam[1])));
					awayTeam[1][6] = heading[0];
					awayTeam[1][7] = heading[1];
				}
				else{
					int goalLineX = interpolate (GameScreen2.leftGoalLineTopX, GameScreen2.outerTopY,
							GameScreen2.leftGoalLineBottomX, GameScreen2.outerBottomY, GameScreen2.smallBoxBottomY - ballRadius);
					int[] aimPoint = new int[3];
					aimPoint[0] = intToFixed (goalLineX);
					aimPoint[1] = intToFixed (GameScreen2.smallBoxBottomY - ballRadius);
					int[] heading = normalize(subtract(aimPoint, getPosition(awayTeam[1])));
					awayTeam[1][6] = heading[0];
					awayTeam[1][7] = heading[1];
				}
				// shoot places and launches the ball along the taker's facing, set just above.
				shoot((byte) 0 , (byte) 1 );
				awayPenaltiesTaken  ++;
				shotInFlight = true;
			}
		} else {
			countdownMs = countdownMs - tickDelta;
		}
		moveKeeper((byte) 1);
	}

	public final void updatePenaltyKeeper() {
		// Runs its body once every seventh call. The counter climbs from 0 to 6 and then resets.
		// The same counter is the away-side cooldown read in moveToBestCell.
		if (awayCooldown > 5) {
			awayCooldown = 0;
			if (shotInFlight)
				if (awayTeam[4][9] != 4) {
					awayTeam[4][9] = 4;
					awayTeam[4][10] = 0;
					if (Math.abs(this.random.nextInt() % 2) == 0)
						awayTeam[4][7] = intToFixed(-1);
					else
						awayTeam[4][7] = intToFixed(1);
				} else if (keeperAnimDone) {
					return;
				} else {
					int y = this.getPlayerY((byte) 0, (byte) 4);
					if (awayTeam[4][7] == intToFixed(-1))
						y -= 3;
					else
						y += 3;
					// The keeper's x follows the slanted line from (400, 105) to (410, 235): y 170
					// gives (400 - 410) * 65 / -130 + 400 = 405.
					int x = interpolate(400, 105, 410, 235, y);
					awayTeam[4][0] = intToFixed(x);
					awayTeam[4][1] = intToFixed(y);
				}
			else {
				// Before the shot the keeper hops to a random y from 115 to 214 on that line.
				int y = 115 + Math.abs(this.random.nextInt() % 100);
				int x = interpolate(400, 105, 410, 235, y);
				awayTeam[4][0] = intToFixed(x);
				awayTeam[4][1] = intToFixed(y);
				return;
			}
		} else
			++awayCooldown;
	}

	public final void setupPenaltyKick(byte side) {
		// Resets both teams and sets up one penalty for side: the taker in slot 1 holding the ball
		// in front of it, the other side's keeper in goal.
		this.resetTeams();
		possessionSide = side;
		goalScored = false;
		goalBannerShown = false;
		ballData[9] = 1;
		ballData[3] = 0;
		ballData[4] = 0;
		ballData[5] = 0;
		shotInFlight = false;
		ballData[1] = intToFixed(185);
		ballData[2] = 0;
		// The away taker waits 8000 ms; the home taker's aim starts moving down with the push (0,
		// 30).
		if (side == 0) {
			countdownMs = 8000L;
		} else {
			awayCooldown = 0;
			penaltySwerveDir = 32;
			velocity[0] = 0;
			velocity[1] = 30;
			velocity[2] = 0;
		}

		if (side == 1) {
			controlledPlayer = 1;
			ballData[0] = intToFixed(290);
			homeTeam[1][0] = intToFixed(330);
			homeTeam[1][1] = intToFixed(185);
			homeTeam[1][6] = intToFixed(1);
			homeTeam[1][7] = homeTeam[1][8] = 0;
			homeTeam[1][3] = 0;
			homeTeam[1][4] = 0;
			homeTeam[1][5] = 0;
			homeTeam[1][9] = 2;
			homeTeam[1][10] = 0;
			awayTeam[4][0] = intToFixed(450);
			awayTeam[4][1] = intToFixed(160);
			awayTeam[4][6] = intToFixed(-1);
			awayTeam[4][9] = 2;
			awayTeam[4][10] = 0;
		} else {
			controlledPlayer = 4;
			ballData[0] = intToFixed(200);
			awayTeam[1][0] = intToFixed(160);
			awayTeam[1][1] = intToFixed(185);
			awayTeam[1][6] = intToFixed(-1);
			awayTeam[1][7] = awayTeam[1][8] = 0;
			awayTeam[1][3] = 0;
			awayTeam[1][4] = 0;
			awayTeam[1][5] = 0;
			awayTeam[1][9] = 2;
			awayTeam[1][10] = 0;
			homeTeam[4][0] = intToFixed(80);
			homeTeam[4][1] = intToFixed(160);
			homeTeam[4][6] = intToFixed(1);
			homeTeam[4][9] = 2;
			homeTeam[4][10] = 0;
		}

		possessionPlayer = 1;
		clampCamera();
		updateBall();
		keeperAnimDone = false;
		this.resetAnimDelays();
	}

	public final void restartAfterGoal() {
		if (matchPeriod >= 3) {
			// From matchPeriod 3 on, no half restarts. The side is chosen and the hidden state
			// waits for a key.
			possessionSide = homeScoredLast ? (byte) 0 : (byte) 1;
			penaltyRoundOver = true;
		} else {
			startKickoff(homeScoredLast ? (byte) 0 : (byte) 1);
			// A goal in the tick that ended the half leaves its panel waiting for a key.
			playStopped = halfTimeShown || extraTimeShown;
		}

		goalScored = false;
		goalBannerShown = false;
	}

	public final void resetBonusMarker() {
		bonusBannerShown = false;
		bonusCollected = false;
		bonusMarkerShown = false;
	}

	public final void handleStoppedPlay() {
		// Handles play stopped by a goal, a period panel or a penalty. An expired goal pause
		// restarts by itself; otherwise fire or select acts on the first flag set in a fixed chain
		// of checks.
		if (goalScored && countdownMs <= 0) {
			this.restartAfterGoal();
		}

		if (releasedKey == GameCanvas.keyFire || releasedKey == GameCanvas.keySelect || releasedKey == '5' || pressedKey == GameCanvas.keySelect) {
			// Half time: item uses and the home cooldown reset, formations reload for the swapped
			// ends, and the side that did not take the first kickoff starts.
			if (halfTimeShown) {
				homeItemUses = awayItemUses = 2;
				homeItemStatus[3] = 0;
				this.resetLayout();
				startKickoff(((kickoffSide == 1) ? (byte) 0 : (byte) 1));
				halfTimeShown = false;
				goalScored = false;
				playStopped = false;
				matchClock = 0L;
				clearStatus((byte) 1);
				clearStatus((byte) 0);
				resetBonusMarker();
			} else if (extraTimeShown) {
				homeItemUses = awayItemUses = 2;
				homeItemStatus[3] = 0;
				this.resetLayout();
				extraTimeShown = false;
				goalScored = false;
				this.startKickoff(kickoffSide);
				playStopped = false;
				matchClock = 0L;
				clearStatus((byte) 1);
				clearStatus((byte) 0);
				resetBonusMarker();
			} else if (suddenDeathShown) {
				suddenDeathShown = false;
				penaltyReady = true;
				setupPenaltyKick((byte) 0);
			} else if (penaltiesShown) {
				penaltiesShown = false;
				penaltyReady = true;
				setupPenaltyKick((byte) 0);
			} else if (goalScored) {
				this.restartAfterGoal();
			} else if (penaltyMissed) {
				penaltyMissed = false;
				// possessionSide stays 1 when it was 1 and becomes 0 otherwise.
				possessionSide = (possessionSide == 1 ? (byte) 1 : (byte) 0);
				penaltyRoundOver = true;
			} else if (penaltyRoundOver) {
				penaltyRoundOver = false;
				// Once both counters reach 5 in matchPeriod 3 with no winner, play moves to
				// matchPeriod 4 with counters and scores reset.
				if (matchPeriod == 3 && homePenaltiesTaken >= 5 && awayPenaltiesTaken >= 5) {
					if (!hasWinner()) {
						suddenDeathShown = true;
						matchPeriod = 4;
						homePenaltiesTaken = 0;
						awayPenaltiesTaken = 0;
						homeGoals = 0;
						awayGoals = 0;
					}
				} else if (matchPeriod == 4 && homeGoals != awayGoals && homePenaltiesTaken == awayPenaltiesTaken) {
					// In sudden death, a difference after an equal number of kicks ends the match.
					matchOver = true;
					countdownMs = 3000L;
				} else {
					setupPenaltyKick(possessionSide);
					penaltyReady = true;
				}
				// A decided shoot-out ends the match, so play is no longer stopped.
				playStopped = !matchOver;
			} else if (penaltyReady) {
				penaltyReady = false;
				playStopped = false;
			}
		}

		// While play is stopped, keys are consumed and inPlay cleared on every call.
		heldKey = releasedKey = 0;
		inPlay = false;
	}

	public final void handleKickoffKey() {
		// Before play starts: on an away kickoff, fire makes the away kicker kick toward the
		// receiver chosen in setupKickoff; on a home kickoff, fire starts play and the direction
		// keys cycle the receiver among slots 1 to 3. In penalties play starts at once.
		if (matchPeriod < 3) {
			if (possessionSide == 0) {
				if (releasedKey == GameCanvas.keyFire || releasedKey == '5' || releasedKey == GameCanvas.keySelect) {
					inPlay = true;
					this.shootOrPass((byte) 0, possessionPlayer);
					awayKickoffWaiting = false;
					heldKey = releasedKey = 0;
				}
			} else if (releasedKey == GameCanvas.keyFire || releasedKey == '5') {
				inPlay = true;
			} else if (releasedKey == GameCanvas.keyUp || releasedKey == '2' || releasedKey == GameCanvas.keyLeft || releasedKey == '4') {
				// cycle the pass target forwards and aim at it
				homePassTarget = (homePassTarget == 3 ? (byte) 1 : (byte) (homePassTarget + 1));
				int[] aim = normalize(subtract(getPosition(homeTeam[homePassTarget]), getPosition(homeTeam[0])));
				homeTeam[0][6] = aim[0];
				homeTeam[0][7] = aim[1];
				this.passTargetPoint = getPosition(homeTeam[homePassTarget]);
				heldKey = releasedKey = 0;
			} else if ((releasedKey == GameCanvas.keyDown || releasedKey == '8' || releasedKey == GameCanvas.keyRight || releasedKey == '6')) {
				// cycle the pass target backwards and aim at it
				homePassTarget = (homePassTarget == 1 ? (byte) 3 : (byte) (homePassTarget - 1));
				int[] aim = normalize(subtract(getPosition(homeTeam[homePassTarget]), getPosition(homeTeam[0])));
				homeTeam[0][6] = aim[0];
				homeTeam[0][7] = aim[1];
				this.passTargetPoint = getPosition(homeTeam[homePassTarget]);
				heldKey = releasedKey = 0;
			}
		} else {
			inPlay = true;
		}
	}

	public final void handleKeyInput() {
		// Match input: score entry, pause, the end-of-match confirmation, stopped play and
		// kickoff, then steering, kicking, tackling and items for the controlled player.
		if (collectingDigits) {
			// The first digit becomes homeGoals and the second awayGoals. After two digits
			// the match ends with a 3000 ms pause. Other keys are ignored while collecting.
			if (pressedKey == '0' || pressedKey == '1' || pressedKey == '2' || pressedKey == '3' || pressedKey == '4' || pressedKey == '5' || pressedKey == '6' || pressedKey == '7' || pressedKey == '8' || pressedKey == '9') {
				if (scoreDigitIndex == 0) {
					homeGoals = pressedKey - '0';
				} else {
					awayGoals = pressedKey - '0';
				}

				++scoreDigitIndex;
				if (scoreDigitIndex > 1) {
					collectingDigits = false;
					matchOver = true;
					countdownMs = 3000L;
				}
			}

			return;
		}
		// Back pauses unless the match is over or half time is shown.
		if (pressedKey == GameCanvas.keyBack && !matchOver && !halfTimeShown) {
			paused = true;
			stopMusicIfStarted();
			gameState = -2;
			resetPauseCursor = true;
			dialogOpen = false;
			menuIndex = 0;
			return;
		}

		// The first key after a pause only clears paused.
		if (paused) {
			this.paused = false;
			heldKey = releasedKey = 0;
			return;
		}
		if (matchOver && (releasedKey == GameCanvas.keyFire || releasedKey == GameCanvas.keySelect || releasedKey == '5'
				|| pressedKey == GameCanvas.keySelect)) {
			if (cupMatch) {
				if (homeGoals > awayGoals) {
					loadCupInfo();
					if (cupLeg == SECOND_LEG) {
						// In the second leg the result goes four entries further along, after the
						// first-leg results.
						legResults[cupRound - 1 + 4] = new StringBuffer(String.valueOf(homeGoals)).append("-").append(awayGoals).toString();
					} else {
						legResults[cupRound - 1] = new StringBuffer(String.valueOf(homeGoals)).append("-").append(awayGoals).toString();
					}

					cupScore += homeGoals * multiplier;
					displayScore = cupScore;
					saveCupInfo();
					advanceCupProgress();
				} else {
					loadCupInfo();
					if (cupLeg == SECOND_LEG) {
						legResults[cupRound - 1 + 4] = new StringBuffer(String.valueOf(homeGoals)).append("-").append(awayGoals).toString();
					} else {
						legResults[cupRound - 1] = new StringBuffer(String.valueOf(homeGoals)).append("-").append(awayGoals).toString();
					}

					// A loss adds a score weighted by cupRound, saves it, then resets the cup
					// progress and saves again.
					cupScore += homeGoals * cupRound;
					displayScore = cupScore;
					saveCupInfo();
					cupScore = 0;
					cupRound = 1;
					cupLeg = FIRST_LEG;
					cupUnlockCount = 0;
					multiplier = 1;
					saveCupInfo();
				}
			}

			// The check reads the scores after the cup bookkeeping above. A draw counts as a loss
			// (2). Winning cup 5 in the first leg zeroes cupScore (3).
			if (homeGoals > awayGoals && cupRound == 5 && cupLeg == FIRST_LEG) {
				menuIndex = 3;
				cupScore = 0;
				saveCupInfo();
			} else if (homeGoals > awayGoals) {
				menuIndex = 1;
			} else if (homeGoals <= awayGoals) {
				menuIndex = 2;
			}

			setState(19);
			return;
		}

		if (playStopped) {
			handleStoppedPlay();
		}
		if (!matchOver && !playStopped) {
			if (!inPlay) {
				if (possessionSide == 0) {
					awayKickoffWaiting = true;
				}

				handleKickoffKey();
			}

			if (!inPlay) {
				return;
			}

			// Records when fire was pressed, so that letting go within 1000 ms passes instead of
			// shooting.
			if (heldKey == GameCanvas.keyFire || heldKey == '5') {
				lastFireTime = System.currentTimeMillis();
				heldKey = 0;
				return;
			}

			if (heldKey == GameCanvas.keyUp || heldKey == '2') {
				if (controlledPlayer == 4 && homeTeam[4][9] != 5) {
					if (matchPeriod < 3) {
						steerInDirection((byte) 1, controlledPlayer, (byte) 16);
					} else {
						homeTeam[4][1] -= intToFixed(8);
						homeTeam[4][7] = -181;
						homeTeam[4][6] = (homeTeam[4][15] == 1 ? 181 : -181);
						tryKeeperSave((byte) 1, false, true);
					}

					moveKeeper((byte) 1);
				} else if (homeTeam[controlledPlayer][9] != 3) {
					steerInDirection((byte) 1, controlledPlayer, (byte) 16);
				}

				return;
			}

			if (heldKey == GameCanvas.keyDown || heldKey == '8') {
				if (controlledPlayer == 4 && homeTeam[4][9] != 5) {
					if (matchPeriod < 3) {
						steerInDirection((byte) 1, controlledPlayer, (byte) 32);
					} else {
						homeTeam[4][1] += intToFixed(8);
						homeTeam[4][7] = 181;
						homeTeam[4][6] = (homeTeam[4][15] == 1 ? 181 : -181);
						tryKeeperSave((byte) 1, false, true);
					}

					moveKeeper((byte) 1);
				} else if (homeTeam[controlledPlayer][9] != 3) {
					steerInDirection((byte) 1, controlledPlayer, (byte) 32);
				}

				return;
			}

			if (heldKey == GameCanvas.keyLeft || heldKey == '4') {
				if (controlledPlayer != 4 && homeTeam[controlledPlayer][9] != 3) {
					steerInDirection((byte) 1, controlledPlayer, (byte) 2);
				}

				return;
			}

			if (heldKey != GameCanvas.keyRight && heldKey != '6') {
				// With no direction key held the selected player slows to a stop.
				if (controlledPlayer != 4 && homeTeam[controlledPlayer][9] != 3) {
					steerInDirection((byte) 1, controlledPlayer, (byte) 0);
				}
				if (releasedKey == '0') {
					if (hasBall((byte) 1, controlledPlayer) || matchPeriod >= 3) {
						shoot((byte) 1, controlledPlayer);
					} else {
						selectNextPlayer();
					}

					heldKey = releasedKey = 0;
					return;
				}

				if (releasedKey == GameCanvas.keyFire || releasedKey == '5') {
					if (hasBall((byte) 1, controlledPlayer)) {
						if (homeTeam[controlledPlayer][9] != 5) {
							if (matchPeriod >= 3) {
								++homePenaltiesTaken;
							}

							if (controlledPlayer != 4) {
								// let go within a second of the press: pass (or shoot with no target)
								if (System.currentTimeMillis() - lastFireTime < 1000L && matchPeriod < 3) {
									shootOrPass((byte) 1, controlledPlayer);
								} else {
									shoot((byte) 1, controlledPlayer);
								}
							} else {
								if (homePassTarget == -1) {
									if (getPlayerY((byte) 1, (byte) 4) > this.goalCenterY) {
										homePassTarget = 0;
									} else {
										homePassTarget = 1;
									}
								}

								passBall((byte) 1, homePassTarget);
							}

							kickSpeed = 0;
						}
					} else if (possessionSide == 0 && matchPeriod < 3 && controlledPlayer != 4) {
						tryTackle((byte) 1, controlledPlayer);
					}

					heldKey = releasedKey = 0;
					return;
				}

				if (releasedKey == '*') {
					if (cupMatch && cupUnlockCount > 0 || !cupMatch && quickUnlockCount > 0) {
						startAction((byte) 1, controlledPlayer, (byte) (selectedItem + 1));
						releasedKey = 0;
						heldKey = 0;
					}
					return;
				}

				if (releasedKey == '#') {
					++selectedItem;
					if (!cupMatch) {
						// selectedItem wraps to 0 past the mode's count and never exceeds 3.
						if ((selectedItem > quickUnlockCount - 1)) {
							selectedItem = 0;
						}

						if (selectedItem > 3) {
							selectedItem = 0;
						}
					} else {
						if (selectedItem > cupUnlockCount - 1) {
							selectedItem = 0;
						}

						if (selectedItem > 3) {
							selectedItem = 0;
						}
					}

					releasedKey = heldKey = 0;
				}
			} else {
				if (controlledPlayer != 4 && homeTeam[controlledPlayer][9] != 3) {
					steerInDirection((byte) 1, controlledPlayer, (byte) 1);
					return;
				}
			}
		}
	}

	/** Inserts a score into the top-ten table, shifting lower entries down. */
	public final boolean insertHighScore(String playerName, int insertScore) {
		String carriedName = "";
		int carriedScore = 0;
		boolean inserted = false;

		for (byte slot = 0; slot < 10; ++slot) {
			if (inserted) {
				String nextName = highScoreNames[slot];
				int nextScore = highScores[slot];

				highScoreNames[slot] = carriedName;
				highScores[slot] = carriedScore;

				carriedName = nextName;
				carriedScore = nextScore;
			}

			if (insertScore >= highScores[slot] && !inserted) {
				carriedName = highScoreNames[slot];
				carriedScore = highScores[slot];

				highScoreNames[slot] = playerName;
				highScores[slot] = insertScore;

				inserted = true;
			}
		}

		return inserted;
	}

	public final void collectCandidates(byte side, byte playerSlot) {
		for (int index = 0; index < formationCells.length; index++) {
			if (isNearFormationSpot(side, playerSlot, true, formationCells[index] >> 16, formationCells[index] & 0xffff)) {
				// Appends to this slot's list, and candidateCounts holds its length. The lists must be
				// emptied first, as resetLayout does, or entries accumulate.
				candidateCells[playerSlot][candidateCounts[playerSlot]++] = index;
			}
		}
	}

	public final void runHomeAttack() {
		if (!inPlay) {
			return;
		}
		if (goalScored)
			return;

		// While timeStopActive, only a timeStopOwner whose high nibble is 1 lets side 1 update.
		if ((timeStopActive && (timeStopOwner >> 4) != 1)) {
			return;
		}

		decreaseCounter((byte) 1);
		int chaseSpeed = getTeamStat((byte) 1, 1);
		byte chaserSlot;
		// With no pass target chosen, the chaser is the nearest player instead, and its chaseSpeed
		// is halved.
		if ((chaserSlot = homePassTarget) == -1) {
			chaserSlot = findNearestExcluding((byte) 1);
			chaseSpeed >>= 1;
		}

		// The last slot is excluded. The active player is steered directly, the chaser moves only
		// while ballData[9] is 0, and everyone else heads to a formation cell.
		for (byte slot = 0; slot < homeTeam.length - 1; ++slot) {
			if (slot == controlledPlayer) {
				if (hasBall((byte) 1, slot)) {
					homePassTarget = findPassReceiver((byte) 1, slot);
				}

				updateUnit((byte) 1, slot);
			} else if (ballData[9] == 0 && slot == chaserSlot) {
				chaseBallAtSpeed((byte) 1, slot, chaseSpeed);
			} else {
				moveToBestCell((byte) 1, slot);
			}
		}

		reloadCounter((byte) 1);
	}

	public final boolean overlapsCell(byte side, byte playerSlot, int x, int y) {
		return isInRect(getPlayerX(side, playerSlot), getPlayerY(side, playerSlot), x - 2, y - 2, 4, 4);
	}

	public final boolean isOnCell(byte side, byte playerSlot, int cellIndex, boolean allowMirror) {
		// cells 0-14 and 15-29 are mirrored between the two halves
		if (allowMirror && matchPeriod == 1) {
			if (cellIndex >= 15) {
				cellIndex -= 15;
			} else {
				cellIndex += 15;
			}
		}

		return overlapsCell(side, playerSlot, formationCells[cellIndex] >> 16, formationCells[cellIndex] & 0xffff);
	}

	public final boolean isOnPlanCell(byte side, byte playerSlot, int cellIndex) {
		return isOnCell(side, playerSlot, cellIndex, true);
	}

	public final void moveToCell(byte side, byte playerSlot, int cellIndex, boolean allowMirror) {
		if (allowMirror && matchPeriod == 1) {
			if (cellIndex >= 15) {
				cellIndex -= 15;
			} else {
				cellIndex += 15;
			}
		}

		int x = intToFixed(formationCells[cellIndex] >> 16);
		int y = intToFixed(formationCells[cellIndex] & 0xffff);
		int[] cellPos = new int[3];
		cellPos[0] = x;
		cellPos[1] = y;
		performMove(side, playerSlot, cellPos);
	}

	public final void moveToPlanCell(byte side, byte playerSlot, int cellIndex) {
		moveToCell(side, playerSlot, cellIndex, true);
	}

	public final void moveToBestCell(byte side, byte playerSlot) {
		int cooldown = (side == 1 ? homeCooldown : awayCooldown);
		int[] playerRow = getPlayer(side, playerSlot);
		int targetCell = playerRow[14];
		int best;

		// A new cell is chosen only once this side's cooldown has run out. Otherwise the cell
		// stored in playerRow[14] is kept, and -1 there leaves the player unmoved.
		if (cooldown <= 0 && (best = findBestCandidate(side, playerSlot)) != -1 && best != targetCell) {
			playerRow[14] = best;
			targetCell = best;
		}

		if (targetCell != -1) {
			moveToCell(side, playerSlot, targetCell, false);
		}
	}

	public final void addPriority(int value) {
		// priorityCount is a byte, so one pass can hold at most 127 entries, and cellPriorities must be at
		// least that long.
		this.cellPriorities[this.priorityCount++] = value;
	}

	public final int findBestCandidate(byte side, byte playerSlot) {
		priorityCount = 0;
		int[] cellArray = (side == 1 ? candidateCells[playerSlot] : null);
		int cellCount = (side == 1 ? candidateCounts[playerSlot] : 0);

		int priority = 0;
		int bestCell = -1;

		for (int index = 0; index < cellCount; ++index) {
			int cellId = cellArray[index];

			int targetX = intToFixed(formationCells[cellId] >> 16);
			int targetY = intToFixed(formationCells[cellId] & 0xffff);
			int ballToCell = fixedSqrt(fixedMul(targetX - ballData[0], targetX - ballData[0]) + fixedMul(targetY - ballData[1], targetY - ballData[1]));

			if (possessionSide == side) {
				int overshoot;
				// When this side is on the ball, priority is the distance from ballData to the
				// cell minus 50. Cells closer than 50 px are pushed above 60. Examples: 70 px
				// gives 20 and 30 px gives 80. A cell at exactly 50 px gets 0 and is skipped like
				// a crowded one.
				if ((overshoot = fixedToInt(ballToCell) - 50) < 0) {
					priority = 60 - overshoot;
				} else {
					priority = overshoot;
				}

				int pressureCount = countNeighbours(cellId, side, playerSlot, 50);
				if (pressureCount != 0) {
					priority = 0;
				}
			} else {
				priority = ballToCell + ((homeTeam.length - 1) - countOverlaps(cellId, (side == 1 ? (byte) 0 : (byte) 1), 50));
			}

			addPriority(priority);
		}

		// pick the smallest non-zero priority
		int sortIndex = 0;
		while (sortIndex < this.priorityCount) {
			if (this.cellPriorities[sortIndex] != 0) {
				bestCell = sortIndex;

				int foundIndex = sortIndex + 1;
				while (foundIndex < this.priorityCount && (this.cellPriorities[foundIndex] == 0 || this.cellPriorities[sortIndex] <= this.cellPriorities[foundIndex])) {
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

	public final int countNeighbours(int cellIndex, byte side, byte playerSlot, int radius) {
		int matesNear = 0;

		int slotCount = getTeamSize(side);
		for (byte slotIndex = 0; slotIndex < slotCount - 1; ++slotIndex) {
			if (slotIndex != playerSlot) {
				int cx = formationCells[cellIndex] >> 16;
				int cy = formationCells[cellIndex] & 0xffff;
				if (isInRect(getPlayerX(side, slotIndex), getPlayerY(side, slotIndex), cx - radius, cy - radius, radius * 2, radius * 2)) {
					++matesNear;
				}
			}
		}

		return matesNear;
	}

	public final int countOverlaps(int cellIndex, byte side, int radius) {
		int playersNear = 0;
		int slotCount = getTeamSize(side);
		for (byte slotIndex = 0; slotIndex < slotCount - 1; ++slotIndex) {
			int cx = formationCells[cellIndex] >> 16;
			int cy = formationCells[cellIndex] & 0xffff;
			if (isInRect(getPlayerX(side, slotIndex), getPlayerY(side, slotIndex), cx - radius, cy - radius, radius * 2, radius * 2)) {
				++playersNear;
			}
		}

		return playersNear;
	}

	public final void loadFormationCells() {
		formationCells = readIntArray("/ss");
	}

	public final void computePassReach(byte side) {
		int speedLeft = getTeamStat(side, 11);
		int count = 0;

		while (speedLeft >= 0) {
			speedLeft -= 80;
			++count;
		}

		if (side == 1) {
			this.homePassReach = getTeamStat(side, 11) * count;
		} else {
			this.awayPassReach = getTeamStat(side, 11) * count;
		}
	}

	/** Picks a team-mate that a pass can reach; the target point is left in {@link #passTargetPoint}. */
	public final byte findPassReceiver(byte side, byte playerSlot) {
		int ballSteps = 0;
		int slotCount = getTeamSize(side);
		int passReach = (side == 1 ? this.homePassReach : this.awayPassReach);
		int[] passer = getPlayer(side, playerSlot);

		for (byte slotIndex = 0; slotIndex < slotCount - 1; ++slotIndex) {
			int[] mateRow = getPlayer(side, slotIndex);
			if (slotIndex != playerSlot && mateRow[9] != 4) {
				int[] offset = subtract(getPosition(mateRow), getPosition(passer));
				int offsetMag = length(offset);

				// A mate qualifies only if the distance is between minPassDistance and this side's
				// reach, and the mate is not on the line of ballData's current travel.
				if (offsetMag <= passReach && offsetMag >= minPassDistance && !isOutsideCone(getPosition(ballData), getFacing(ballData), getPosition(mateRow))) {
					int[] alongVector = project(offset, getFacing(passer));
					int alongLength = length(alongVector);

					ballSteps = countBallSteps(getTeamStat(side, 11), alongLength);
					int[] perpVector = subtract(offset, alongVector);
					int timeNeeded = fixedDiv(length(perpVector), getTeamStat(side, 1));
					if (timeNeeded <= ballSteps) {
						if (side == 1) {
							this.homePassDir = null;
						} else {
							this.awayPassDir = null;
						}

						this.passTargetPoint = add(perpVector, getPosition(mateRow));
						return slotIndex;
					}

					// If the mate arrives late by no more than stat 13, a partial lead is used
					// instead. The corrected heading is kept in homePassDir or awayPassDir for this
					// side.
					int deficit = fixedMul(timeNeeded - ballSteps, getTeamStat(side, 1));
					if (deficit <= getTeamStat(side, 13)) {
						int[] extra = scale(perpVector, fixedMul(ballSteps, getTeamStat(side, 1)));
						int[] heading = normalize(subtract(offset, extra));
						if (side == 1) {
							this.homePassDir = heading;
						} else {
							this.awayPassDir = heading;
						}

						this.passTargetPoint = add(extra, getPosition(mateRow));
						return slotIndex;
					}
				}
			}
		}

		if (side == 1) {
			this.homePassDir = null;
		} else {
			this.awayPassDir = null;
		}

		this.passTargetPoint[0] = 0;
		this.passTargetPoint[1] = 0;
		return -1;
	}

	public final int countBallSteps(int speed, int distance) {
		int covered = 0;
		int step = speed;

		int steps;
		for (steps = 0; covered < distance && step >= 0; ++steps) {
			covered += step;
			step -= 80;
		}

		return steps * intToFixed(1);
	}

	public final void resetLayout() {
		for (int index = 0; index < 4; ++index) {
			candidateCounts[index] = 0;
		}

		loadFormations((byte) 0);

		for (byte slotIndex = 0; slotIndex < homeTeam.length - 1; ++slotIndex) {
			collectCandidates((byte) 1, slotIndex);
		}

		int formationKey = 1;
		if (this.dataFile == "/dtat") {
			formationKey = 4;
		} else if (this.dataFile == "/gtat") {
			formationKey = 2;
		} else if (this.dataFile == "/ftat") {
			formationKey = 3;
		}

		this.loadFormations((byte) formationKey);
		if (matchPeriod != 1) {
			homeHalfCenter[0] = intToFixed(135);
			homeHalfCenter[1] = intToFixed(180);
		} else {
			homeHalfCenter[0] = intToFixed(335);
			homeHalfCenter[1] = intToFixed(180);
		}
	}

    public final void loadFormations(byte teamIndex) {
        int[][] matrix = teamIndex == 0 ? homeTeam : awayTeam;
        int[] data = null;
        if (teamIndex == 0) {
            data = readIntArray("/rreg");
        } else if (teamIndex == 1) {
            data = readIntArray("/sreg");
        } else if (teamIndex == 2) {
            data = readIntArray("/greg");
        } else if (teamIndex == 3) {
            data = readIntArray("/freg");
        } else if (teamIndex == 4) {
            data = readIntArray("/dreg");
        }
        for (int i = 0; i < matrix.length - 1; i++) {
            matrix[i][16] = data[i * 4 + 0];
            matrix[i][17] = data[i * 4 + 1];
            matrix[i][18] = data[i * 4 + 2];
            matrix[i][19] = data[i * 4 + 3];
            // Team 0, the home side, is mirrored here and mirrored again when matchPeriod is 1, so
            // with both the x columns 16 and 18 keep the values read. The y columns 17 and 19 are
            // never mirrored.
            if (teamIndex == 0) {
                matrix[i][16] = mirrorX(matrix[i][16]);
                matrix[i][18] = mirrorX(matrix[i][18]);
            }
            if (matchPeriod == 1) {
                matrix[i][16] = mirrorX(matrix[i][16]);
                matrix[i][18] = mirrorX(matrix[i][18]);
            }
        }
    }
    
    /**
     * True when the selected player is on the half picked by field 15 of slot 4: left of midLineX
     * when it is 1, at or right of midLineX otherwise.
     */
    public final boolean isControlledInOwnHalf(byte side) {
        if (getPlayerValue(side, (byte) 4, 15) == 1) {
            if (getPlayerX(side, controlledPlayer) < GameScreen2.midLineX) {
                return true;
            } else return false;
        } else {
            if (getPlayerX(side, controlledPlayer) < GameScreen2.midLineX) return false; else return true;
        }
    }
    
    /**
     * Non-zero only on the half where isControlledInOwnHalf returns true; on the other half the
     * offset is 0.
     */
    public final int lineOffset(byte side) {
        int offset = 0;
        if (getPlayerValue(side, (byte) 4, 15) == 1) {
            if (getPlayerX(side, controlledPlayer) < GameScreen2.midLineX) {
                // The shift applies after the subtraction, giving half the signed distance rounded
                // toward negative infinity: 3 units left of midLineX gives -2, 5 units right gives
                // 2.
                offset = getPlayerX(side, controlledPlayer) - GameScreen2.midLineX >> 1;
            } else offset = 0;
        } else {
            if (getPlayerX(side, controlledPlayer) < GameScreen2.midLineX) {
                offset = 0;
            } else offset = getPlayerX(side, controlledPlayer) - GameScreen2.midLineX >> 1;
        }
        return offset;
    }
    
    public final void runDefenceAI() {
        if (!inPlay) return;
        if (goalScored) return;
        int side = possessionSide == 1 ? 0 : 1;
        int enemy = side == 1 ? 0 : 1;
        // The high nibble of timeStopOwner holds the side allowed to move while timeStopActive is
        // set.
        if (timeStopActive && timeStopOwner >> 4 != side) {
            return;
        }
        // Full decisions run only when this cooldown is zero. reloadCounter then sets it to 5, and
        // the next five calls only count down, so a full pass runs on every sixth call that gets
        // this far.
        int counter = side == 1 ? homeCooldown : awayCooldown;
        if (counter > 0) {
            decreaseCounter((byte) side);
            updateDuringCooldown((byte) side);
            return;
        }
        byte tracked = -1;
        // The last row is skipped, as in loadFormations. On side 1 the selected player only gets
        // updateUnit.
        for (byte i = 0; i < homeTeam.length - 1; i++) {
            if (side == 1 && i == controlledPlayer) {
                updateUnit((byte) side, i);
                continue;
            }
            if (side == 0 && shouldUseItem(i)) {
                maybeStartAction(i);
            }
            if (getPlayerState((byte) side, i) != 7 && getPlayerState((byte) side, i) != 8) {
                int[] playerRow = getPlayer((byte) side, i);
                if (isControlledInOwnHalf(possessionSide) && findNearest((byte) side) == i && possessionPlayer != 4) {
                    int stat = getTeamStat((byte) side, 1);
                    if (side == 1) --stat;
                    chaseBallAtSpeed((byte) side, i, stat);
                    pressBallHolder((byte) side, i);
                    tracked = i;
                } else if (isNearFormationSpot((byte) side, i, false, getBallX(), getBallY())) {
                    // For other ballData[9] values this player neither moves nor tackles this call.
                    if (ballData[9] == 1 && possessionPlayer != 4) {
                        pressBallHolder((byte) side, i);
                        tracked = i;
                    } else if (ballData[9] == 0) {
                        int stat = getTeamStat((byte) side, 1);
                        if (side == 1) --stat;
                        chaseBallAtSpeed((byte) side, i, stat);
                        tracked = i;
                    }
                } else {
                    // return to the formation spot, shifted with the play
                    int[] target = new int[3];
                    target[0] = playerRow[18] + lineOffset((byte) side);
                    target[1] = playerRow[19];
                    performMove((byte) side, i, target);
                }
            } else updateUnit((byte) side, i);
        }
        if (getBallMode() == 0 && tracked == -1) {
            byte nearest = findNearest((byte) side);
            int stat = getTeamStat((byte) side, 1);
            if (nearest != -1) chaseBallAtSpeed((byte) side, nearest, stat);
        }
        if (getBallMode() == 0) {
            byte nearest = findNearest((byte) enemy);
            int stat = getTeamStat((byte) enemy, 1);
            if (nearest != -1) chaseBallAtSpeed((byte) enemy, nearest, stat); 
        }
        reloadCounter((byte) side);
    }
    
    public final void clearTargets() {
        // The bound comes from homeTeam, so awayTeam needs at least as many rows.
        for (byte i = 0; i < homeTeam.length; i++) {
            awayTeam[i][14] = -1;
        }
    }
    
    public final void resetTeams() {
        timeStopActive = false;
        for (byte i = 0; i < homeTeam.length; i++) {
            for (byte j = 0; j < 14; j++) {
                homeTeam[i][j] = 0;
            }
            homeTeam[i][14] = -1;
            homeTeam[i][9] = 2;
            homeTeam[i][21] = 0;
        }
        for (byte i = 0; i < awayTeam.length; i++) {
            for (byte j = 0; j < 14; j++) {
                awayTeam[i][j] = 0;
            }
            awayTeam[i][14] = -1;
            awayTeam[i][9] = 2;
            awayTeam[i][21] = 0;
        }
        clearVelocity();
    }

    public final void updateDuringCooldown(byte side) {
        if (timeStopActive && (timeStopOwner >> 4) != side) {
            return;
        }
        int speed = getTeamStat(side, 1); if (side == 1) speed >>= 1;
        byte chaserSlot = -1;
        int totalPlayers = getTeamSize(side);
        // A chaser runs only while ballData[9] is 0; otherwise chaserSlot stays -1 and every
        // player just updates its action.
        if (ballData[9] == 0) { 
            chaserSlot = (side == 1) ? homePassTarget : awayPassTarget;
            if (chaserSlot == -1) {
                chaserSlot = findNearest(side);
                if (side == 1) speed >>= 1;
            }
        }
        for (byte i = 0; i < totalPlayers - 1; i++) {
            if (getPlayerState(side, i) != 7 && getPlayerState(side, i) != 8) {
                if (hasBall(side, i)) {
                    if (side == 1) updateUnit(side, i);
                } else if (ballData[9] != 0 || i != chaserSlot) {
                    updateUnit(side, i);
                } else chaseBallAtSpeed(side, i, speed);
            } else {
                updateUnit(side, i);
            }
        }
    }

    public final void decreaseCounter(byte side) {
        if (side == 1) {
            if (homeCooldown > 0) --homeCooldown;
        } else if (awayCooldown > 0) --awayCooldown;
    }

    public final void reloadCounter(byte side) {
        if (side == 1) {
            if (homeCooldown <= 0) homeCooldown = 5;
        } else if (awayCooldown <= 0) awayCooldown = 5;
    }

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
            if (fixedToInt(getPlayer(possessionSide, possessionPlayer)[3]) != 0 || fixedToInt(getPlayer(possessionSide, possessionPlayer)[4]) != 0) return true; else return false;
        } else if (fixedToInt(ballData[3]) != 0 || fixedToInt(ballData[4]) != 0) return true; else return false;
    }

    public final int mirrorX(int originalX) {
        int x = fixedToInt(originalX);
        // Reflects about the midpoint of the goal lines' top ends. If they summed to 100, x
        // 30 would become 70.
        int mirrored = (GameScreen2.rightGoalLineTopX + GameScreen2.leftGoalLineTopX) - x;
        return intToFixed(mirrored);
    }

    public final boolean isNearFormationSpot(byte side, byte player, boolean attackSpot, int targetX, int targetY) {
        int[] playerRow = getPlayer(side, player);

        int x;
        int y;

        // attackSpot uses columns 16 and 17 as stored; otherwise columns 18 and 19 are used,
        // with x shifted by lineOffset.
        if (attackSpot) {
            x = fixedToInt(playerRow[16]);
            y = fixedToInt(playerRow[17]);
        } else {
            x = fixedToInt(playerRow[18]) + lineOffset(side);
            y = fixedToInt(playerRow[19]);
        }
        
        int dx = x - targetX;
        int dy = y - targetY;
        int distanceSquared = (dx * dx) + (dy * dy);
        
        // within 120 units
        if (distanceSquared <= 14400) {
            return true;
        }
        
        return false;
    }
    
    public final void updateKeeper(byte side) {
        if (goalScored) {
            return;
        }
        
        int ballY = getBallY();
        int ballX = getBallX();
        if (hasBall(side, (byte) 4)) {
            if (getPlayerValue(side, (byte) 4, 9) != 3
                    && getPlayerValue(side, (byte) 4, 9) != 5
                    && getPlayerValue(side, (byte) 4, 9) != 4) {
                if (side != 1 && getPlayerValue(side, (byte) 4, 1) != intToFixed(goalCenterY)) {
                    int[] targetPoint = new int[3];
                    targetPoint[1] = intToFixed(goalCenterY);
                    if (getPlayerValue(side, (byte) 4, 15) == 1) {
                        targetPoint[0] = intToFixed(leftKeeperX);
                        getPlayer(side, (byte) 4)[6] = intToFixed(1);
                        getPlayer(side, (byte) 4)[7] = 0;
                    } else {
                        targetPoint[0] = intToFixed(rightKeeperX);
                        getPlayer(side, (byte) 4)[6] = intToFixed(-1);
                        getPlayer(side, (byte) 4)[7] = 0;
                    }
                    
                    moveTowardPoint(side, (byte) 4, targetPoint);
                    
                    // The step is doubled here; returnKeeperToGoal doubles it only when shotInFlight is
                    // set.
                    setVelocity(side, (byte) 4, add(velocity, velocity));
                } else {
                    // A pass is made only once countdownMs is negative. Until then side 1 picks a
                    // pass target each call, and side 0 waits.
                    if (countdownMs >= 0L) {
                        if (side == 1) {
                            homePassTarget = pickPassTarget(side);
                            moveKeeper(side);
                            return;
                        }
                        if (getPlayer(side, (byte) 4)[9] == 5) {
                            moveKeeper(side);
                        }
                        return;
                    }
                    passBall(side, (byte) (Math.abs(random.nextInt() % 3) + 1));
                }
            }
        } else if (!isInOwnPenaltyArea(side, ballX, ballY)) {
            returnKeeperToGoal(side);
        } else {
            if (possessionPlayer != 4) {
                if (getBallMode() != 1 && (fixedToInt(ballData[3]) != 0 || fixedToInt(ballData[4]) != 0
                        || !isBetween(getBallY(), getPlayerY(side, (byte) 4) + 20, getPlayerY(side, (byte) 4) - 20))) {
                    if (fixedToInt(ballData[3]) == 0 && fixedToInt(ballData[4]) == 0) {
                        returnKeeperToGoal(side);
                    } else {
                        diveForBall(side);
                    }
                } else {
                    keeperSureCatch = true;
                    keeperClaimBall(side, true);
                }
            }
        }
        moveKeeper(side);
    }
    
    public final void diveForBall(byte side) {
        int skill = getTeamStat(side, 15);
        
        if (side == 1) {
            if (awayItemStatus[0] == 1 && awayItemStatus[1] == 2) --skill;
        } else {
            if (homeItemStatus[0] == 1 && homeItemStatus[1] == 2) --skill;
        }
        
        // Field 15 skill sets the chance, one point lower when homeItemStatus 0 and 1 are 1 and 2. The
        // result also becomes the ai flag for tryKeeperSave.
        boolean rollResult = rollChance(skill);
        if (!rollResult && !isBallInFrontOfGoal(side)) {
            int[] keeper = getPlayer(side, (byte) 4);
            keeper[6] = keeper[15] == 1 ? 181 : -181;
            if ((Math.abs(random.nextInt() % 2)) == 0) {
                keeper[7] = 181;
            } else {
                keeper[7] = -181;
            }
        } else {
            face(side);
        }
        
        tryKeeperSave(side, rollResult, !rollResult);
    }

    public final void returnKeeperToGoal(byte side) {
        int ballY = getBallY();
        int targetX = 0;
        int targetY = 0;
        
        int[] goalPoint = new int[3];

        if (ballY < goalCenterY - goalHalfWidth) {
            targetY = goalCenterY - goalHalfWidth;
        } else if (ballY > goalCenterY + goalHalfWidth) {
            targetY = goalCenterY + goalHalfWidth;
        } else 
            targetY = goalCenterY;

        goalPoint[1] = intToFixed(targetY);
        
        if (getPlayer(side, (byte) 4)[15] == 1) {
            targetX = leftKeeperX;
            getPlayer(side, (byte) 4)[6] = intToFixed(1);
            getPlayer(side, (byte) 4)[7] = 0;
        } else {
            targetX = rightKeeperX;
            getPlayer(side, (byte) 4)[6] = intToFixed(-1);
            getPlayer(side, (byte) 4)[7] = 0;
        }
        
        goalPoint[0] = intToFixed(targetX);
        
        moveTowardPoint(side, (byte) 4, goalPoint);

        // shotInFlight is set to true in shoot and shootOrPass when side 1 kicks.
        if (shotInFlight) {
            setVelocity(side, (byte) 4, add(velocity, velocity));
        } else
        setVelocity(side, (byte) 4, velocity);
    }

    public final void keeperClaimBall(byte side, boolean willCatch) {
        tryKeeperSave(side, willCatch, false);
    }
    
    public final void face(byte side) {
        int[] keeperRow = getPlayer(side, (byte) 4);
        int[] toBall = subtract(getPosition(ballData), getPosition(keeperRow));
        if (toBall[0] > 0) {
            keeperRow[6] = 181;
        } else {
            keeperRow[6] = -181;
        }
        if (toBall[1] > 0) {
            keeperRow[7] = 181;
        } else {
            keeperRow[7] = -181;
        }
    }
    
    public final void placeKeeperAtBall(byte side) {
        face(side);
        int[] keeperRow = getPlayer(side, (byte) 4);
        // reach is packed in the high 16 bits, height in the low 16 bits
        if (keeperRow[7] == 181) {
            if (side == 0 && opponentTeam == 3) {
                int reach = getTeamStat(side, 17) >> 16;
                int height = getTeamStat(side, 17) & 0xffff;
                keeperRow[1] = ballData[1] - intToFixed(height);
                if (keeperRow[6] == 181) {
                    keeperRow[0] = ballData[0] - intToFixed(reach >> 1);
                    return;
                }
                keeperRow[0] = ballData[0] + intToFixed(reach >> 1);
                return;
            }
            int reach = getTeamStat(side, 18) >> 16;
            int height = getTeamStat(side, 18) & 0xffff;
            keeperRow[1] = ballData[1] - intToFixed(height);
            if (keeperRow[6] > 0) {
                keeperRow[0] = ballData[0] - intToFixed(reach);
                return;
            }
            keeperRow[0] = ballData[0] + intToFixed(reach);
            return;
        }
        int reach = getTeamStat(side, 16) >> 16;
        int height = getTeamStat(side, 16) & 0xffff;
        keeperRow[1] = ballData[1] + intToFixed(height);
        if (keeperRow[6] == 181) {
            keeperRow[0] = ballData[0] - intToFixed(reach >> 1);
            return;
        }
        keeperRow[0] = ballData[0] + intToFixed(reach >> 1);
    }

    public final void tryKeeperSave(byte side, boolean willCatch, boolean keepDirection) {
        byte currentState = getPlayerState(side, (byte) 4);
        int[] keeper = getPlayer(side, (byte) 4);
        
        // Nothing happens while the keeper is already in state 5 or its field 12 delay is still
        // counting down in moveKeeper.
        if (currentState != 5 
                && getPlayer(side, (byte) 4)[12] == 0) {
            if (ballData[9] == 1 && possessionSide == side) {
                givePossession(side, (byte) 4);
                return;
            }
            if (isBallInFrontOfGoal(side)) {
                if (willCatch || possessionSide == side) {
                    givePossession(side, (byte) 4);
                    return;
                }
            } else {
                // State 5 lasts half of skill 10 calls; moveKeeper counts field 11 down and then
                // sends the keeper back to its start x.
                keeper[9] = 5;
                keeper[10] = 0;
                keeper[11] = getTeamStat(side, 10) >> 1;
                if (willCatch || possessionSide == side) {
                    placeKeeperAtBall(side);
                    if (ballData[9] == 1) knockDown(possessionSide, possessionPlayer, side);
                    givePossession(side, (byte) 4);
                    return;
                }
                if (!keepDirection) face(side);
            }
            return;
        }
    }

    public final boolean isBallInFrontOfGoal(byte side) {
        if (Math.abs(goalCenterY - getBallY()) < goalHalfWidth + goalHalfWidth) return true; else return false;
    }
    
    public final void moveKeeper(byte side) {
        int[] keeper = getPlayer(side, (byte) 4);
        int startX = side == 1 ? homeKeeperX : awayKeeperX;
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
                // After returning, field 12 is set from skill 9, which blocks tryKeeperSave until it
                // counts back to 0.
                keeper[12] = getTeamStat(side, 9);
                keeper[7] = 0;
                keeper[6] = keeper[15] == 1 ? intToFixed(1) : intToFixed(-1);
                return;
            }
            keeper[11]--;
            return;
        }
        if (keeper[3] == 0 && keeper[4] == 0) {
            keeper[9] = 2;
            keeper[10] = 0;
        } else if (keeper[9] == 2) {
            keeper[9] = 0;
            keeper[10] = 0;
        }
        int[] next = add(getPosition(keeper), getVelocity(keeper));
        if (hasBall(side, (byte) 4)) {
            if (next[1] > intToFixed(goalCenterY + goalHalfWidth + 20)) {
                next[1] = intToFixed(goalCenterY + goalHalfWidth + 20);
            } else if (next[1] < intToFixed(goalCenterY - goalHalfWidth - 20)) {
                next[1] = intToFixed(goalCenterY - goalHalfWidth - 20);
            }
        } else if (next[1] > intToFixed(goalCenterY + goalHalfWidth)) {
            next[1] = intToFixed(goalCenterY + goalHalfWidth);
        } else if (next[1] < intToFixed(goalCenterY - goalHalfWidth)) {
            next[1] = intToFixed(goalCenterY - goalHalfWidth);
        }
        keeper[0] = next[0];
        keeper[1] = next[1];
        keeper[7] = 0;
        keeper[6] = keeper[15] == 1 ? intToFixed(1) : intToFixed(-1);
        if (side == 1 && controlledPlayer == 4) {
            keeper[4] = 0;
            keeper[3] = 0;
        }
    }
    
    public final void delayKeeperPass(byte receiverSlot) {
        if (getPlayer((byte) 0, (byte) 4)[9] != 5) {
            // The pass fires on every call while keeperPassDelay is 0 and the keeper is not in state 5;
            // this method does not reload the delay.
            if (keeperPassDelay == 0) {
                passBall((byte) 0, receiverSlot);
                return;
            } else --keeperPassDelay;
        }
    }
    
    public final void passBall(byte side, byte targetSlot)
    {
        int[] keeperRow = getPlayer(side, (byte) 4);
        int[] receiverRow = getPlayer(side, targetSlot);
        if (side == 1) {
            homePassTarget = targetSlot;
        } else {
            awayPassTarget = targetSlot;
        }
        
        int[] oldHeading = getFacing(keeperRow);
        
        passTargetPoint = getPosition(receiverRow);
        int[] passDir = normalize(subtract(passTargetPoint, getPosition(keeperRow)));

        keeperRow[6] = passDir[0];
        keeperRow[7] = passDir[1];
        
        shootOrPass(side, (byte) 4);
        
        keeperRow[6] = oldHeading[0];
        keeperRow[7] = oldHeading[1];
    }
    
    public final void knockDown(byte side, byte slot, byte skillSide) {
        int[] player = getPlayer(side, slot);
        player[9] = 4;
        player[10] = 0;
        player[11] = getTeamStat(skillSide, 10);
    }
    
    public final void tryTackle(byte side, byte tacklerSlot) {
        if (possessionPlayer == 4) return;
        int[] tackler = getPlayer(side, tacklerSlot);
        if (possessionSide != side && tackler[9] != 4 && tackler[9] != 3 
                && tackler[12] == 0) {
            tackler[9] = 3;
            tackler[10] = 0;
            tackler[11] = getTeamStat(side, 10) - 5;
            int[] v = scale(getFacing(tackler), getTeamStat(side, 1));
            tackler[3] = v[0];
            tackler[4] = v[1];
            updateUnit(side, tacklerSlot);
            return;
        }
    }
    
    public final void shoot(byte side, byte kickerSlot) {
        int[] kickerRow = getPlayer(possessionSide, possessionPlayer);
        int[] kickedBall = ballData;
        kickedBall[6] = kickerRow[6];
        kickedBall[7] = kickerRow[7];
        int kickOffset = (getTeamStat(possessionSide, 3) >> 1) + (intToFixed(getBallSize()) >> 1) + intToFixed(10);
        int[] newPos = add(getPosition(kickerRow), scale(getFacing(kickerRow), kickOffset));
        kickedBall[0] = newPos[0];
        kickedBall[1] = newPos[1];
        kickedBall[2] = 0;
        
        kickSpeed = getTeamStat(side, 11);
        
        int[] shotVelocity = scale(getFacing(kickedBall), kickSpeed + kickSpeed);
        
        kickedBall[3] = shotVelocity[0];
        kickedBall[4] = shotVelocity[1];
        kickedBall[5] = intToFixed(5);
        
        bounceFactor = 150;
        if (side == 1) {
            ++homeShots;
            shotInFlight = true;
            homePassTarget = -1;
        } else {
            ++awayShots;
            awayPassTarget = -1;
        }
        
        kickedBall[9] = 0;
        
        kickerRow[9] = 1;
        kickerRow[10] = 0;
        if (side == 0) kickerRow[14] = -1;
        
        updateUnit(side, kickerSlot);
    }
    
    public final boolean isFacingGoal(byte side) {
        if (getPlayer(side, (byte) 4)[15] == 1) {
            if (ballData[6] > 0) {
                return true;
            } else return false;
        } else {
            if (ballData[6] < 0) {
                return true;
            } else return false;
        }
    }
    
    public final void shootOrPass(byte side, byte kickerSlot) {
        int[] kickerRow = getPlayer(possessionSide, possessionPlayer);
        int[] ballRow = ballData;
        ballRow[6] = kickerRow[6];
        ballRow[7] = kickerRow[7];
        int startOffset = (getTeamStat(possessionSide, 3) >> 1) + (intToFixed(getBallSize()) >> 1) + intToFixed(10);
        int[] newPos = add(getPosition(kickerRow), scale(getFacing(kickerRow), startOffset));
        ballRow[0] = newPos[0];
        ballRow[1] = newPos[1];
        ballRow[2] = 0;
        
        kickSpeed = getTeamStat(side, 11);
        
        byte passTarget = side == 1 ? homePassTarget : awayPassTarget;
        
        if (kickerSlot != 4 
                && passTarget == -1 
                && isFacingGoal(side)) {
            int[] shotVelocity = scale(getFacing(ballRow), kickSpeed + kickSpeed);
            ballRow[3] = shotVelocity[0];
            ballRow[4] = shotVelocity[1];
            ballRow[5] = intToFixed(5);
            
            bounceFactor = 150;
            if (side == 1) {
                ++homeShots;
                shotInFlight = true;
            } else {
                ++awayShots;
            }
        } else {
            // Pass branch: uses the stored spot if set, at single rather than double speed, with a
            // larger z value (7 instead of 5) and bounceFactor 200. Neither kick counter is
            // touched.
            int[] passVelocity;
            if (side == 1) {
                if (homePassDir != null)
                passVelocity = scale(homePassDir, kickSpeed);
                else passVelocity = scale(getFacing(ballRow), kickSpeed);
            } else {
                if (awayPassDir != null)
                passVelocity = scale(awayPassDir, kickSpeed);
                else passVelocity = scale(getFacing(ballRow), kickSpeed);
            }

            ballRow[3] = passVelocity[0];
            ballRow[4] = passVelocity[1];
            ballRow[5] = intToFixed(7);
            
            bounceFactor = 200;
        }
        
        ballRow[9] = 0;
        
        kickerRow[9] = 1;
        if (side == 0) kickerRow[14] = -1;
        kickerRow[10] = 0;
        
        updateUnit(side, kickerSlot);
    }
    
    public final int[] clampPosition(byte side, byte slot, int[] newPos) {
        int leftPad = fixedToInt(getTeamStat(side, 3) >> 1);
        int rightPad = leftPad;
        
        int topBoundary = GameScreen2.outerTopY + leftPad;
        int bottomBoundary = GameScreen2.outerBottomY - leftPad;
        int leftBoundary = GameScreen2.leftGoalLineTopX + leftPad;
        int rightBoundary = GameScreen2.rightGoalLineTopX - leftPad;
        
        byte dir = getPlayerDirection(side, slot);
        if (hasBall(side, slot)) {
            int bvx = fixedToInt(ballData[3]);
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
        
        return newPos;
    }

    /**
     * Returns false only when the side-1 slot at controlledPlayer lies inside the box spanned by
     * side-0 slots fromSlot and toSlot, and is within getPlayerSize(1) of the line between them on
     * at least one axis. Any point outside that box counts as clear.
     */
    public final boolean isClear(byte fromSlot, byte toSlot)
    {
        int blockerX = getPlayerX((byte) 1, controlledPlayer);
        int blockerY = getPlayerY((byte) 1, controlledPlayer);
        int ax = getPlayerX((byte) 0, fromSlot);
        int ay = getPlayerY((byte) 0, fromSlot);
        int bx = getPlayerX((byte) 0, toSlot);
        int by = getPlayerY((byte) 0, toSlot);
        if(isBetween(blockerX, ax, bx) && isBetween(blockerY, ay, by))
        {
            int lineXAtBlocker, lineYAtBlocker;
            // The arguments are swapped between the two calls so that lineXAtBlocker is measured
            // against blockerX and lineYAtBlocker against blockerY.
            lineXAtBlocker = interpolate(ax, ay, bx, by, blockerY);
            lineYAtBlocker = interpolate(ay, ax, by, bx, blockerX);
            if(Math.abs(lineXAtBlocker - blockerX) > getPlayerSize((byte) 1) && Math.abs(lineYAtBlocker - blockerY) > getPlayerSize((byte) 1))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    //按 aiPlan 选择战术
    public final void runAttackPlan1to4()
    {
        // A plan is chosen only when ballData[9] is 1. A aiPlan outside 0 to 3 leaves the turn
        // without any move.
        if(ballData[9] == 1)
        {
            // A possessionPlayer of side 0 in the shooting zone aims and shoots instead of following
            // any plan.
            if(isInShootingZone((byte) 0, possessionPlayer))
            {
                aimAtGoal((byte) 0, possessionPlayer);
                shoot((byte) 0, possessionPlayer);
            }
            else if(aiPlan == 0)
            {
                attackPlan1();
            }
            else if(aiPlan == 1)
            {
                attackPlan2();
            }
            else if(aiPlan == 2)
            {
                attackPlan3();
            }
            else if(aiPlan == 3)
            {
                attackPlan4();
            }
        }
        else
        {
            // -1 means no pass target, and chaseBall is then skipped.
            if(awayPassTarget != -1)
            {
                chaseBall((byte) 0, awayPassTarget);
            }
        }
    }

    /**
     * Only the first side-0 slot found holding the ball acts, tested in the order 4, 0, 1, 2, 3.
     * If none holds it, nothing is done. attackPlan2 through attackPlan8 follow the same rule.
     */
    public final void attackPlan1()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                delayKeeperPass((byte) 2);
            }
            else
            {
                delayKeeperPass((byte) 3);
            }
            moveToPlanCell((byte) 0, (byte) 0, 9);
            moveToPlanCell((byte) 0, (byte) 1, 6);
            moveToPlanCell((byte) 0, (byte) 2, 24);
            moveToPlanCell((byte) 0, (byte) 3, 16);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 9);
            moveToPlanCell((byte) 0, (byte) 1, 4);
            moveToPlanCell((byte) 0, (byte) 2, 29);
            moveToPlanCell((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            dribbleThenPass((byte) 0, possessionPlayer, (byte) 0, 6);
            moveToCellFacingHolder((byte) 0, (byte) 0, 8);
            moveToPlanCell((byte) 0, (byte) 2, 23);
            moveToPlanCell((byte) 0, (byte) 3, 18);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            dribbleThenPass((byte) 0, possessionPlayer, (byte) 0, 29);
            moveToCellFacingHolder((byte) 0, (byte) 0, 12);
            moveToPlanCell((byte) 0, (byte) 1, 6);
            moveToPlanCell((byte) 0, (byte) 3, 18);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            dribbleThenPass((byte) 0, possessionPlayer, (byte) 2, 19);
            moveToCellFacingHolder((byte) 0, (byte) 1, 6);
            moveToCellFacingHolder((byte) 0, (byte) 0, 8);
            moveToPlanCell((byte) 0, (byte) 2, 23);
        }
    }

    public final void attackPlan2()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                delayKeeperPass((byte) 2);
            }
            else
            {
                delayKeeperPass((byte) 3);
            }
            moveToPlanCell((byte) 0, (byte) 0, 8);
            moveToPlanCell((byte) 0, (byte) 1, 3);
            moveToPlanCell((byte) 0, (byte) 2, 25);
            moveToPlanCell((byte) 0, (byte) 3, 19);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            dribbleThenPass((byte) 0, possessionPlayer, (byte) 1, 8);
            moveToCellFacingHolder((byte) 0, (byte) 1, 4);
            moveToPlanCell((byte) 0, (byte) 2, 27);
            moveToPlanCell((byte) 0, (byte) 3, 19);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 2);
            moveToPlanCell((byte) 0, (byte) 0, 9);
            moveToPlanCell((byte) 0, (byte) 2, 29);
            moveToPlanCell((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            dribbleThenPass((byte) 0, possessionPlayer, (byte) 0, 29);
            moveToCellFacingHolder((byte) 0, (byte) 0, 12);
            moveToPlanCell((byte) 0, (byte) 1, 6);
            moveToPlanCell((byte) 0, (byte) 3, 18);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            dribbleThenPass((byte) 0, possessionPlayer, (byte) 0, 18);
            moveToCellFacingHolder((byte) 0, (byte) 1, 3);
            moveToPlanCell((byte) 0, (byte) 0, 9);
            moveToPlanCell((byte) 0, (byte) 2, 23);
        }
    }

    public final void attackPlan3()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                delayKeeperPass((byte) 2);
            }
            else
            {
                delayKeeperPass((byte) 3);
            }
            moveToPlanCell((byte) 0, (byte) 0, 8);
            moveToPlanCell((byte) 0, (byte) 1, 3);
            moveToPlanCell((byte) 0, (byte) 2, 26);
            moveToPlanCell((byte) 0, (byte) 3, 19);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 11);
            moveToPlanCell((byte) 0, (byte) 1, 4);
            moveToPlanCell((byte) 0, (byte) 2, 14);
            moveToPlanCell((byte) 0, (byte) 3, 6);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 0);
            moveToPlanCell((byte) 0, (byte) 0, 10);
            moveToPlanCell((byte) 0, (byte) 2, 14);
            moveToPlanCell((byte) 0, (byte) 3, 6);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 8);
            moveToPlanCell((byte) 0, (byte) 0, 11);
            moveToPlanCell((byte) 0, (byte) 1, 1);
            moveToPlanCell((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            if(isCloser((byte) 0, (byte) 3, (byte) 2))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 6);
                moveToPlanCell((byte) 0, (byte) 0, 11);
                moveToPlanCell((byte) 0, (byte) 1, 1);
                moveToPlanCell((byte) 0, (byte) 2, 14);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 2, 22);
                moveToCellFacingHolder((byte) 0, (byte) 2, 23);
                moveToPlanCell((byte) 0, (byte) 0, 11);
                moveToPlanCell((byte) 0, (byte) 1, 1);
            }
        }
    }

    public final void attackPlan4()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                delayKeeperPass((byte) 2);
            }
            else
            {
                delayKeeperPass((byte) 3);
            }
            moveToPlanCell((byte) 0, (byte) 0, 8);
            moveToPlanCell((byte) 0, (byte) 1, 3);
            moveToPlanCell((byte) 0, (byte) 2, 26);
            moveToPlanCell((byte) 0, (byte) 3, 19);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 11);
            moveToPlanCell((byte) 0, (byte) 1, 4);
            moveToPlanCell((byte) 0, (byte) 2, 14);
            moveToPlanCell((byte) 0, (byte) 3, 6);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 0);
            moveToPlanCell((byte) 0, (byte) 0, 10);
            moveToPlanCell((byte) 0, (byte) 2, 14);
            moveToPlanCell((byte) 0, (byte) 3, 6);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 3))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 8);
                moveToPlanCell((byte) 0, (byte) 0, 11);
                moveToPlanCell((byte) 0, (byte) 1, 1);
                moveToPlanCell((byte) 0, (byte) 3, 6);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 3, 27);
                moveToCellFacingHolder((byte) 0, (byte) 3, 21);
                moveToPlanCell((byte) 0, (byte) 0, 11);
                moveToPlanCell((byte) 0, (byte) 1, 1);
            }
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 6);
            moveToPlanCell((byte) 0, (byte) 0, 11);
            moveToPlanCell((byte) 0, (byte) 1, 1);
            moveToPlanCell((byte) 0, (byte) 2, 14);
        }
    }


    /**
     * Used when awayItemStatus starts with 1 then 4. The low four bits of timeStopOwner give the
     * delay; for example 0x23 gives 3.
     */
    public final void attackPlanDuringTimeStop()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            delayKeeperPass((byte) (timeStopOwner & 0x0F));
            moveToPlanCell((byte) 0, (byte) 0, 19);
        }
        else
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 11);
        }
    }

    

    public final void runAttackPlan5to8()
    {
        if(ballData[9] == 1)
        {
            // This check comes before the shooting-zone check, so in this case even a
            // possessionPlayer in the shooting zone follows attackPlanDuringTimeStop.
            if(awayItemStatus[0] == 1 && awayItemStatus[1] == 4)
            {
                attackPlanDuringTimeStop();
                return;
            }
            if(isInShootingZone((byte) 0, possessionPlayer))
            {
                aimAtGoal((byte) 0, possessionPlayer);
                shoot((byte) 0, possessionPlayer);
            }
            else if(aiPlan == 0)
            {
                attackPlan5();
            }
            else if(aiPlan == 1)
            {
                attackPlan6();
            }
            else if(aiPlan == 2)
            {
                attackPlan7();
            }
            else if(aiPlan == 3)
            {
                attackPlan8();
            }
        }
        else
        {
            // The same case on this branch acts on the slot taken from timeStopOwner's low four
            // bits and ignores awayPassTarget.
            if(awayItemStatus[0] == 1 && awayItemStatus[1] == 4)
            {
                chaseBall((byte) 0, (byte) (timeStopOwner & 0x0F));
                return;
            }
            if(awayPassTarget != -1)
            {
                chaseBall((byte) 0, awayPassTarget);
            }
        }
    }

    public final void attackPlan5()
    {
        // Unlike attackPlan1 to attackPlan4, a blocked line to slot 2 falls back to slot 3, and the
        // delay drops to 1 only when both are blocked.
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                delayKeeperPass((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                delayKeeperPass((byte) 3);
            }
            else
            {
                delayKeeperPass((byte) 1);
            }
            moveToPlanCell((byte) 0, (byte) 0, 9);
            moveToPlanCell((byte) 0, (byte) 1, 27);
            moveToPlanCell((byte) 0, (byte) 2, 17);
            moveToPlanCell((byte) 0, (byte) 3, 22);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 9);
            moveToPlanCell((byte) 0, (byte) 1, 13);
            moveToPlanCell((byte) 0, (byte) 2, 6);
            moveToPlanCell((byte) 0, (byte) 3, 23);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            if(isCloser((byte) 0, (byte) 1, (byte) 0))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 12);
                moveToPlanCell((byte) 0, (byte) 0, 5);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 0, 14);
                moveToCellFacingHolder((byte) 0, (byte) 0, 9);
            }
            moveToPlanCell((byte) 0, (byte) 2, 3);
            moveToPlanCell((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 0))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 4);
                moveToPlanCell((byte) 0, (byte) 0, 9);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 0, 6);
                moveToCellFacingHolder((byte) 0, (byte) 0, 9);
            }
            moveToPlanCell((byte) 0, (byte) 1, 14);
            moveToPlanCell((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            dribbleThenPass((byte) 0, possessionPlayer, (byte) 0, 18);
            moveToCellFacingHolder((byte) 0, (byte) 2, 6);
            moveToCellFacingHolder((byte) 0, (byte) 0, 9);
            moveToPlanCell((byte) 0, (byte) 1, 13);
        }
    }

    public final void attackPlan6()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                delayKeeperPass((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                delayKeeperPass((byte) 3);
            }
            else
            {
                delayKeeperPass((byte) 1);
            }
            moveToPlanCell((byte) 0, (byte) 0, 9);
            moveToPlanCell((byte) 0, (byte) 1, 26);
            moveToPlanCell((byte) 0, (byte) 2, 16);
            moveToPlanCell((byte) 0, (byte) 3, 22);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            if(isCloser((byte) 0, (byte) 0, (byte) 1))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 5);
                moveToPlanCell((byte) 0, (byte) 1, 12);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 1, 7);
                moveToCellFacingHolder((byte) 0, (byte) 1, 12);
            }
            moveToPlanCell((byte) 0, (byte) 2, 2);
            moveToPlanCell((byte) 0, (byte) 3, 6);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 12);
            moveToPlanCell((byte) 0, (byte) 0, 5);
            moveToPlanCell((byte) 0, (byte) 2, 2);
            moveToPlanCell((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 1))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 4);
                moveToPlanCell((byte) 0, (byte) 1, 12);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 1, 6);
                moveToCellFacingHolder((byte) 0, (byte) 1, 12);
            }
            moveToPlanCell((byte) 0, (byte) 0, 10);
            moveToPlanCell((byte) 0, (byte) 3, 23);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            dribbleThenPass((byte) 0, possessionPlayer, (byte) 1, 21);
            moveToCellFacingHolder((byte) 0, (byte) 1, 14);
            moveToPlanCell((byte) 0, (byte) 0, 5);
            moveToPlanCell((byte) 0, (byte) 2, 3);
        }
    }

    public final void attackPlan7()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                delayKeeperPass((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                delayKeeperPass((byte) 3);
            }
            else
            {
                delayKeeperPass((byte) 1);
            }
            moveToPlanCell((byte) 0, (byte) 0, 8);
            moveToPlanCell((byte) 0, (byte) 1, 25);
            moveToPlanCell((byte) 0, (byte) 2, 19);
            moveToPlanCell((byte) 0, (byte) 3, 22);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            if(isCloser((byte) 0, (byte) 0, (byte) 2))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 4);
                moveToPlanCell((byte) 0, (byte) 2, 2);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 2, 6);
                moveToCellFacingHolder((byte) 0, (byte) 2, 2);
            }
            moveToPlanCell((byte) 0, (byte) 1, 12);
            moveToPlanCell((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            if(isCloser((byte) 0, (byte) 1, (byte) 2))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 12);
                moveToPlanCell((byte) 0, (byte) 2, 4);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 2, 8);
                moveToCellFacingHolder((byte) 0, (byte) 2, 4);
            }
            moveToPlanCell((byte) 0, (byte) 0, 10);
            moveToPlanCell((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 2);
            moveToPlanCell((byte) 0, (byte) 0, 10);
            moveToPlanCell((byte) 0, (byte) 1, 12);
            moveToPlanCell((byte) 0, (byte) 3, 21);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            dribbleThenPass((byte) 0, possessionPlayer, (byte) 2, 18);
            moveToCellFacingHolder((byte) 0, (byte) 2, 2);
            moveToPlanCell((byte) 0, (byte) 0, 10);
            moveToPlanCell((byte) 0, (byte) 1, 12);
        }
    }

    public final void attackPlan8()
    {
        if(hasBall((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                delayKeeperPass((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                delayKeeperPass((byte) 3);
            }
            else
            {
                delayKeeperPass((byte) 1);
            }
            moveToPlanCell((byte) 0, (byte) 0, 8);
            moveToPlanCell((byte) 0, (byte) 1, 25);
            moveToPlanCell((byte) 0, (byte) 2, 19);
            moveToPlanCell((byte) 0, (byte) 3, 22);
        }
        else if(hasBall((byte) 0, (byte) 0))
        {
            if(isCloser((byte) 0, (byte) 0, (byte) 3))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 4);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 3, 3);
            }
            // moveToCellFacingHolder for slot 3 runs whichever of the two branches above was taken.
            // The two remaining slots go back to their saved targets rather than to fixed values.
            moveToCellFacingHolder((byte) 0, (byte) 3, 6);
            steerToSavedTarget((byte) 0, (byte) 1);
            steerToSavedTarget((byte) 0, (byte) 2);
        }
        else if(hasBall((byte) 0, (byte) 1))
        {
            if(isCloser((byte) 0, (byte) 1, (byte) 3))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 12);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 3, 14);
            }
            moveToCellFacingHolder((byte) 0, (byte) 3, 6);
            steerToSavedTarget((byte) 0, (byte) 0);
            steerToSavedTarget((byte) 0, (byte) 2);
        }
        else if(hasBall((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 3))
            {
                dribbleThenShoot((byte) 0, possessionPlayer, 2);
            }
            else
            {
                dribbleThenPass((byte) 0, possessionPlayer, (byte) 3, 3);
            }
            moveToCellFacingHolder((byte) 0, (byte) 3, 6);
            steerToSavedTarget((byte) 0, (byte) 0);
            steerToSavedTarget((byte) 0, (byte) 1);
        }
        else if(hasBall((byte) 0, (byte) 3))
        {
            dribbleThenShoot((byte) 0, possessionPlayer, 6);
            moveToPlanCell((byte) 0, (byte) 0, 10);
            moveToPlanCell((byte) 0, (byte) 1, 13);
            moveToPlanCell((byte) 0, (byte) 2, 3);
        }
    }

    //按 opponentTeam 选择判定方式
    public final boolean shouldUseItem(byte slot)
    {
        // No item is used when awayItemUses is 0 or less or canAct refuses, whatever opponentTeam
        // holds. An opponentTeam outside 1 to 4 also returns false.
        if(awayItemUses <= 0)
        {
            return false;
        }
        if(!canAct((byte) 0, slot))
        {
            return false;
        }
        if(opponentTeam == 1)
        {
            return shouldUseTunnel(slot);
        }
        if(opponentTeam == 2)
        {
            return shouldUseSpeedUp(slot);
        }
        if(opponentTeam == 3)
        {
            return shouldUseIce(slot);
        }
        if(opponentTeam == 4)
        {
            return shouldUseTimeStop(slot);
        }
        return false;
    }

    /**
     * Needs a nonzero possessionSide, a ballData[9] other than 1, a ball position that
     * isInOwnPenaltyArea rejects, and the slot within range of the ball.
     */
    public final boolean shouldUseTunnel(byte slot)
    {
        if(possessionSide == 0)
        {
            return false;
        }
        if(ballData[9] == 1)
        {
            return false;
        }
        if(isInOwnPenaltyArea((byte) 0, getBallX(), getBallY()))
        {
            return false;
        }
        if(!isNearFormationSpot((byte) 0, slot, false, getBallX(), getBallY()))
        {
            return false;
        }
        return true;
    }

    public final boolean shouldUseSpeedUp(byte slot)
    {
        return hasBall((byte) 0, slot) && !isInShootingZone((byte) 0, slot);
    }

    public final boolean shouldUseIce(byte slot)
    {
        if(possessionSide == 0)
        {
            return false;
        }
        if(!isNearFormationSpot((byte) 0, slot, false, getBallX(), getBallY()))
        {
            return false;
        }
        // Taking 130 and 60 as width and height, the box is centred across the slot's x: a slot at
        // x 200 spans 135 to 335, and the box reaches 60 from the slot's y. The point tested is
        // the possessionSide player when ballData[9] is 1, and the ball otherwise.
        if(!isInRect(ballData[9] == 1 ? getPlayerX(possessionSide, possessionPlayer) : getBallX(), ballData[9] == 1 ? getPlayerY(possessionSide, possessionPlayer) : getBallY(), getPlayerX((byte) 0, slot) - 65, getPlayerY((byte) 0, slot), 130, 60))
        {
            return false;
        }
        return true;
    }

    public final boolean isOutsideCenter()
    {
        return getBallX() > GameScreen2.midLineX - 100 && getBallX() < GameScreen2.midLineX + 100 ? false : true;
    }

    public final boolean shouldUseTimeStop(byte slot)
    {
        if(!isOutsideCenter())
        {
            return false;
        }
        // Only possessionSide 1 adds the range and ballData[9] checks. Any other side needs just
        // the ball outside the centre band.
        if(possessionSide == 1)
        {
            if(!isNearFormationSpot((byte) 0, slot, false, getBallX(), getBallY()))
            {
                return false;
            }
            if(ballData[9] != 1)
            {
                return false;
            }
        }
        return true;
    }


    //输入姓名时的按键处理
    public final void handleNameKey(int keyCode)
    {
        int keyDigit = keyCode - 48;
        String keyLetters = "";
        if(((lastKey != keyDigit ? 1 : 0) ^ (lastKey == -1 ? 1 : 0)) != 0)
        {
            playerName = new StringBuffer(String.valueOf(playerName)).append(pendingLetter).toString();
            pendingLetter = "";
        }
        if(keyCode == GameCanvas.keyBack)
        {
            charIndex = -1;
            return;
        }
        //'*' 删除末字符
        if(keyCode == 42)
        {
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
            playerName = new StringBuffer(String.valueOf(playerName)).append(pendingLetter).toString();
            pendingLetter = "";
            charIndex = -1;
            return;
        }
        if(keyCode != GameCanvas.keySelect && keyCode != GameCanvas.keyFire)
        {
            if(playerName.length() > 6)
            {
                return;
            }
            // Key 4096 takes the first character of view.keypadLetters[0] and confirms it at once
            // through the '#' path. If that entry is empty, charAt throws, the catch keeps the
            // previous pendingLetter, and '#' commits that instead.
            if(keyCode == 4096)
            {
                String first = view.keypadLetters[0];
                try
                {
                    pendingLetter = new StringBuffer(String.valueOf(first.charAt(0))).toString();
                }
                catch(Exception e)
                {
                }
                handleNameKey(35);
                return;
            }
            //同一按键连按时轮换该键上的字符
            if(keyDigit >= 0 && keyDigit <= view.keypadLetters.length)
            {
                if(keyDigit != lastKey)
                {
                    charIndex = 0;
                    lastKey = keyDigit;
                }
                else
                {
                    charIndex++;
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
                keyLetters = view.keypadLetters[lastKey];
            }
            // For a key outside the digit range, lastKey is -1 and keyLetters stays empty, so charAt
            // throws. The catch turns that into a silent no-op that leaves pendingLetter as it was.
            try
            {
                pendingLetter = new StringBuffer(String.valueOf(keyLetters.charAt(charIndex))).toString();
                return;
            }
            catch(Exception e)
            {
                return;
            }
        }
        playerName = new StringBuffer(String.valueOf(playerName)).append(pendingLetter).toString();
        if(gameState == 21)
        {
            if(playerName.length() == 0)
            {
                playerName = "\u73a9\u5bb6";
            }
            loadLeaderboard();
            insertHighScore(playerName, displayScore);
            saveLeaderboard();
            nameSaved = true;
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
			int[] playerRow = getPlayer(side, slot);
			// With ballData[9] at 0, a state-4 unit whose counter playerRow[11] ran out falls to
			// state 2 at rest. This runs before the zone check below can act on it.
			if (ballData[9] == 0 && playerRow[11] <= 0 && playerRow[9] == 4) {
				playerRow[9] = 2;
				playerRow[3] = 0;
				playerRow[4] = 0;
				playerRow[10] = 0;
			}
			if (playerRow[12] != 0)
				playerRow[12]--;

			// Inside an active opposing zone, units not in states 2, 4, 7 or 8 take the other
			// side's pass state. A unit holding the ball also clears ballData[9].
			if (isInZone(side, slot) && playerRow[9] != 4 && playerRow[9] != 2 && playerRow[9] != 7 && playerRow[9] != 8) {
				knockDown(side, slot, side == 1 ? (byte) 0 : (byte) 1);
				if (hasBall(side, slot))
					ballData[9] = 0;
			} else {
				// Side 1 keeps its action status in homeItemStatus and side 0 in awayItemStatus.
				// playerRow[21] is cleared once that side has no action running.
				int[] status = side == 1 ? homeItemStatus : awayItemStatus;
				if (status[0] == 0)
					playerRow[21] = 0;

				if (playerRow[9] != 1 && playerRow[9] != 6 && playerRow[9] != 7 && playerRow[9] != 8)
					if (playerRow[9] == 4) {
						if (playerRow[11] != 0) {
							playerRow[11]--;
							if (side == 0 && opponentTeam == 1)
								playerRow[10] = 5;
							if (side == 0 && opponentTeam == 2)
								playerRow[10] = 1;
							if (side == 0 && opponentTeam == 3)
								playerRow[10] = 1;
						} else {
							playerRow[9] = 2;
							playerRow[3] = 0;
							playerRow[4] = 0;
							playerRow[10] = 0;
						}
					} else if (fixedToInt(playerRow[3]) == 0 && fixedToInt(playerRow[4]) == 0) {
						playerRow[9] = 2;
						playerRow[10] = 0;
					} else {
						if (playerRow[9] == 2) {
							playerRow[9] = 0;
							playerRow[10] = 0;
						}
						if (playerRow[9] == 3)
							if (playerRow[11] == 0) {
								playerRow[9] = 0;
								playerRow[10] = 0;
								// Leaving state 3 reloads the playerRow[12] cooldown from stat 9. It
								// counts down by one per call above.
								playerRow[12] = getTeamStat(side, 9);
							} else {
								playerRow[11]--;
							}
						int[] clampedPos = clampPosition(side, slot, movePlayer(side, slot));
						playerRow[0] = clampedPos[0];
						playerRow[1] = clampedPos[1];
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0..3 pick the four animations of this group and 4 always gives 20. 7 and 8 reuse the
	 * state-2 animation, and the rest give 0. The four getters below share this layout.
	 */
	public final byte getSideAnim(byte state) {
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

	public final byte getUpAnim(byte state) {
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

	public final byte getDownAnim(byte state) {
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

	public final byte getUpDiagonalAnim(byte state) {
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

	public final byte getDownDiagonalAnim(byte state) {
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

	public final byte pickKeeperAnim(byte side) {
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
		int spriteGroup = getSpriteGroup(side, slot);
		if (spriteGroup == 1)
			spriteGroup = 0;
		else if (spriteGroup == 1)
			spriteGroup = 0;
		// Entry 20 is a delay counter, and the frame advances only when it is already 0. The reload
		// of 1 advances every 2nd call. With timeStopStrength 10, units of the non-controlling side
		// reload to 6 and advance every 7th call.
		if (getPlayer(side, slot)[20] != 0) {
			getPlayer(side, slot)[20] = getPlayer(side, slot)[20] - 1;
		} else {
			getPlayer(side, slot)[20] = 1;
			if (slot != 4 && timeStopOwner >> 4 != side && timeStopActive) {
				getPlayer(side, slot)[20] = 1 + (timeStopStrength >> 1);
			}

			if (matchPeriod >= 3 && slot == 4 && side == 0) {
				setPlayerAnimFrame(side, slot, 0);
			} else {
				int frame = getPlayerAnimFrame(side, slot);
				// Past the last index of animationFrames[spriteGroup][anim], the frame wraps to 0.
				frame = frame >= animationFrames[spriteGroup][anim].length - 1 ? 0 : frame + 1;
				int[] unit;
				if (state == 5 && frame == 1 && (unit = getPlayer(side, slot))[7] > 0) {
					// high half is the x step, low half the y step
					int stepX = getTeamStat(side, 18) >> 16;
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
					// ball on the sign of ballData[6]/[7]. A zero component leaves that axis
					// unchanged.
					if (state == 7 && frame == 0) {
						unit = getPlayer(side, slot);
						setPlayerState(side, slot, 8);
						if (ballData[6] > 0) {
							unit[0] = intToFixed((getBallX() + 3));
						} else if (ballData[6] < 0) {
							unit[0] = intToFixed((getBallX() - 3));
						}

						if (ballData[7] > 0) {
							unit[1] = intToFixed((getBallY() + 3));
						} else if (ballData[7] < 0) {
							unit[1] = intToFixed((getBallY() - 3));
						}
					} else if (state != 0 && state != 5 && frame == 0) {
						setPlayerState(side, slot, 2);
						getPlayer(side, slot)[3] = 0;
						getPlayer(side, slot)[4] = 0;
						getPlayer(side, slot)[5] = 0;
					}
				} else {
					frame = animationFrames[spriteGroup][anim].length - 1;
					if (slot == 4) {
						keeperAnimDone = true;
					}
				}

				setPlayerAnimFrame(side, slot, frame);
			}
		}
	}

	public final void updateAnim(byte side, byte slot) {
		if (!isTimeStopped(side, slot)) {
			byte state = getPlayerState(side, slot);
			byte dir = getPlayerDirection(side, slot);
			switch (dir) {
			case 1:
				getPlayer(side, slot)[13] = getSideAnim(state);
				break;
			case 2:
				getPlayer(side, slot)[13] = getSideAnim(state);
				break;
			case 16:
				getPlayer(side, slot)[13] = getUpAnim(state);
				break;
			case 17:
				getPlayer(side, slot)[13] = getUpDiagonalAnim(state);
				break;
			case 18:
				getPlayer(side, slot)[13] = getUpDiagonalAnim(state);
				break;
			case 32:
				getPlayer(side, slot)[13] = getDownAnim(state);
				break;
			case 33:
				getPlayer(side, slot)[13] = getDownDiagonalAnim(state);
				break;
			case 34:
				getPlayer(side, slot)[13] = getDownDiagonalAnim(state);
			}

			advanceAnim(side, slot, (byte) getPlayerValue(side, slot, 13), state, dir);
		}
	}

	public final void updateKeeperAnim(byte side) {
		getPlayer(side, (byte) 4)[13] = pickKeeperAnim(side);
		byte state = getPlayerState(side, (byte) 4);
		byte dir = getPlayerDirection((byte) 1, (byte) 4);
		advanceAnim(side, (byte) 4, (byte) getPlayerValue(side, (byte) 4, 13), state, dir);
	}

	public final void updateAllAnims(byte side) {
		int count = getTeamSize(side);

		// Slots 0..count-2 go through updateAnim; slot 4 is always animated afterwards by
		// updateKeeperAnim.
		for (int slot = 0; slot < count - 1; ++slot) {
			updateAnim(side, (byte) slot);
		}

		updateKeeperAnim(side);
	}

	public final void updateBothTeamAnims() {
		if (!goalScored) {
			updateAllAnims((byte) 1);
			updateAllAnims((byte) 0);
		}
	}

	public final boolean findSidestep(byte side, byte slot, byte scanSide, int distance) {
		int[] state = getPlayer(side, slot);
		int numSlots = getTeamSize(scanSide);

		// The units of side scanSide are scanned, and scanSide equal to side skips the unit
		// itself. The first unit inside a square box of the given distance wins.
		for (int i = 0; i < numSlots; i++) {
			int[] otherState = getPlayer(scanSide, (byte) i);

			if (scanSide != side || i != slot) {
				int deltaX = Math.abs(otherState[0] - state[0]);
				int deltaY = Math.abs(otherState[1] - state[1]);

				if (deltaX <= distance && deltaY <= distance) {
					int[] ownPosition = getPosition(state);
					int[] otherPosition = getPosition(otherState);
					int[] diff = subtract(ownPosition, otherPosition);
					int[] tail = getFacing(state);
					int[] normTail = normalizedCopy(tail);
					velocity = reject(diff, normTail);

					// A rejection of zero length is replaced by its cross product with
					// unitZ, so the push never vanishes.
					if (fixedToInt(length(velocity)) == 0) {
						velocity = cross(velocity, unitZ);
					}

					return true;
				}
			}
		}

		return false;
	}

	public final void computeSidestep(byte side, byte slot, int extraRange) {
		clearVelocity();
		// Search radius is 30 whole units plus extraRange, which is already fixed-point.
		int distance = intToFixed(30) + extraRange;

		if (!findSidestep(side, slot, (byte) 1, distance)) {
			if (!findSidestep(side, slot, (byte) 0, distance)) {
				return;
			}
		}
	}

	public final void moveTowardPoint(byte side, byte slot, int[] destination) {
		seekPoint(getPlayer(side, slot), destination);
	}

	public final void moveToward(byte side, byte slot, byte targetSide, byte targetSlot) {
		int[] state = getPlayer(side, slot);
		int[] targetState = getPlayer(targetSide, targetSlot);
		int speed = getTeamStat(side, 7);
		pursueTarget(state, targetState, speed);
	}

	public final void moveTowardBall(byte side, byte slot) {
		int[] state = getPlayer(side, slot);
		// Only the first 9 ball fields are copied. Entries 2 and 5 are zeroed on the copy, and
		// ballData is not touched.
		System.arraycopy(ballData, 0, ballCopy, 0, 9);
		int speed = getTeamStat(side, 7);
		ballCopy[2] = 0;
		ballCopy[5] = 0;
		pursueTarget(state, ballCopy, speed);
	}

	public final int[] accelerateUpTo(byte side, byte slot, int[] steer, int maxSpeed) {
		int[] state = getPlayer(side, slot);
		int maxAccel = getTeamStat(side, 0);
		int speed2 = getTeamStat(side, 2);

		// In action 2 (state[21]), both speeds are forced to 14 units, overriding the caller's
		// maxSpeed.
		if (state[21] == 2) {
			maxSpeed = intToFixed(14);
			maxAccel = intToFixed(14);
		}

		return steerVelocity(state, steer, maxAccel, maxSpeed, speed2);
	}

	public final int[] accelerate(byte side, byte slot, int[] steer) {
		int[] state = getPlayer(side, slot);
		int maxSpeed = getTeamStat(side, 1);
		int maxAccel = getTeamStat(side, 0);
		int delta = getTeamStat(side, 2);

		if (state[21] == 2) {
			maxSpeed = intToFixed(14);
			maxAccel = intToFixed(14);
		}

		return steerVelocity(state, steer, maxAccel, maxSpeed, delta);
	}

	public final void steerInDirection(byte side, byte slot, byte direction) {
		if (slot == 4) {
			int[] state = getPlayer(side, slot);
			if (state[9] != 5) {
				int maxSpeed = getTeamStat(side, 1);
				int[] keyVector = new int[3];

				if (isDirUp(direction)) {
					keyVector[1] = intToFixed(-4);
				} else if (isDirDown(direction)) {
					keyVector[1] = intToFixed(4);
				}
				int[] clamped = clampLength(keyVector, maxSpeed);
				state[3] = clamped[0];
				state[4] = clamped[1];
			}

			heldKey = 0;
			releasedKey = 0;
		} else {
			int[] currentVelocity = getVelocity(getPlayer(side, slot));
			int[] keyVector = new int[3];

			if (isDirUp(direction)) {
				keyVector[1] = -128;
			} else if (isDirDown(direction)) {
				keyVector[1] = 128;
			}

			if (isDirLeft(direction)) {
				keyVector[0] = -128;
			} else if (isDirRight(direction)) {
				keyVector[0] = 128;
			}

			if (direction == 0) {
				keyVector[0] = -currentVelocity[0];
				keyVector[1] = -currentVelocity[1];
			}

			accelerate(side, slot, keyVector);
		}
	}

	public final void setVelocity(byte side, byte slot, int[] newVelocity) {
		int[] state = getPlayer(side, slot);
		int speed = getTeamStat(side, 1);
		int[] clamped = clampLength(newVelocity, speed);
		state[3] = clamped[0];
		state[4] = clamped[1];

		// The heading is updated only for non-keeper units that actually move. A direction change
		// restarts the animation frame in state[10].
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
		computeSidestep(side, slot, 0);
		if (fixedToInt(length(velocity)) == 0) {
			moveTowardPoint(side, slot, position);
		}
		accelerate(side, slot, velocity);
		updateUnit(side, slot);
	}

	public final void chasePlayer(byte side, byte slot, byte targetSide, byte targetSlot) {
		moveToward(side, slot, targetSide, targetSlot);
		accelerate(side, slot, velocity);
		updateUnit(side, slot);
	}

	public final void chaseBallAtSpeed(byte side, byte slot, int speed) {
		moveTowardBall(side, slot);
		accelerateUpTo(side, slot, velocity, speed);
		updateUnit(side, slot);
	}

	public final void chaseBall(byte side, byte slot) {
		moveTowardBall(side, slot);
		accelerate(side, slot, velocity);
		updateUnit(side, slot);
	}

	public final void resetAnimDelays() {
		for (byte counter = 0; counter < homeTeam.length; counter++) {
			homeTeam[counter][20] = 1;
			awayTeam[counter][20] = 1;
		}

	}

	public final void startAction(byte side, byte slot, byte action) {
		if (timeStopActive) {
			return;
		}
		int[] playerRow = getPlayer(side, slot);
		if (!canAct(side, slot)) {
			return;
		}
		if (action == 1) {
			if (hasBall(side, slot) || hasBall((byte) 0, (byte) 4)) {
				return;
			}
		}
		int[] status = (side == 1) ? homeItemStatus : awayItemStatus;
		status[0] = 1;
		status[1] = action;
		status[2] = 50;
		playerRow[21] = action;
		if (action == 4) {
			timeStopActive = true;
			timeStopOwner = (byte) ((side << 4) | slot);
			timeStopStrength = 0;
		} else if (action == 1) {
			playerRow[9] = 7;
			playerRow[10] = 0;
			playerRow[3] = 0;
			playerRow[4] = 0;
			resetStatus(side);
		} else if (action == 3) {
			// x in the high half, y in the low half
			int packedPos = (fixedToInt(playerRow[0]) << 16)
					| (fixedToInt(playerRow[1]) + 30);
			int[] icePatch = (side == 1) ? homeIcePatch : awayIcePatch;
			icePatch[0] = packedPos;
			icePatch[1] = 0;
			icePatch[2] = 1;
		}
		if (side == 0) {
			awayItemBannerShown = true;
			bannerStartTime = System.currentTimeMillis();
			// The clock picks an index into opponentTaunts; abs after % keeps it in range.
			tauntIndex = Math.abs((int) bannerStartTime
					% GameScreen2.opponentTaunts.length);
			// Side 0 spends one of awayItemUses and side 1 one of homeItemUses.
			awayItemUses = (byte) (awayItemUses - 1);
		} else {
			homeItemBannerShown = true;
			bannerStartTime = System.currentTimeMillis();
			homeItemUses--;
		}
	}

	public final byte getAiItem() {
		return (byte) (opponentTeam == 1 ? 1
				: (opponentTeam == 2 ? 2 : (opponentTeam == 3 ? 3 : (opponentTeam == 4 ? 4 : 0))));
	}

	public final void maybeStartAction(byte slot) {
		if (rollChance(10)) {
			startAction((byte) 0, slot, getAiItem());
			return;
		}
		awayItemStatus[3] = 300;
	}

	/**
	 * Refused for slot 4, when matchPeriod is above 2, for side 0 with none available, when
	 * timeStopActive, and while the side has an action or cooldown running.
	 */
	public final boolean canAct(byte side, byte slot) {
		if (side == 0 && awayItemUses <= 0)
			return false;
		if (slot == 4 || matchPeriod > 2)
			return false;
		if (isTimeStopped(side, slot))
			return false;
		int active = (side == 1) ? ((homeItemStatus[0] == 1) ? 1 : 0)
				: ((awayItemStatus[0] == 1) ? 1 : 0);
		int cooldown = (side == 1) ? homeItemStatus[3] : awayItemStatus[3];
		return (active == 0 && cooldown == 0);
	}

	public final boolean isTimeStopped(byte side, byte slot) {
		if (!timeStopActive)
			return false;
		// Only the non-controlling side is frozen, and only once timeStopStrength is exactly 10.
		if (timeStopOwner >> 4 != side && timeStopStrength == 10) {
			return true;
		}
		return false;
	}

	public final boolean isInZone(byte side, byte slot) {
		int[] icePatch = (side == 1) ? awayIcePatch : homeIcePatch;
		int[] statusArray = (side == 1) ? awayItemStatus : homeItemStatus;
		boolean iceActive = (statusArray[0] == 1 && statusArray[1] == 3);
		if (!iceActive)
			return false;
		// The zone counts only on the last frame of animation animationFrames[3][0].
		if (icePatch[1] == animationFrames[3][0].length - 1) {
			// 130 x 60 area around the packed x/y of the zone
			int left = (icePatch[0] >> 16) - 65;
			int top = (icePatch[0] & 0xffff) - 30;
			if (isInRect(getPlayerX(side, slot), getPlayerY(side, slot), left, top, 130, 60)) {
				return true;
			}
		}
		return false;
	}

	public final void tickStatus(byte side) {
		int[] statusArray = (side == 1) ? homeItemStatus : awayItemStatus;
		// Cooldown drops only while homeItemUses is positive, by 2 when possessionSide is 1. It is
		// clamped at 0.
		if (statusArray[3] != 0) {
			if (homeItemUses > 0) {
				if (possessionSide == 1) {
					statusArray[3] -= 2;
				} else {
					statusArray[3]--;
				}
			}
			if (statusArray[3] < 0) {
				statusArray[3] = 0;
			}
		}
		if (statusArray[0] == 1 && statusArray[1] != 1) {
			if (statusArray[2] != 0) {
				// Action 4's duration counts only while timeStopStrength is 10.
				if (statusArray[1] != 4 || timeStopStrength == 10) {
					statusArray[2]--;
				}
				return;
			}
			if (statusArray[1] == 4) {
				timeStopActive = false;
				timeStopOwner = -1;
			}
			if (statusArray[1] != 3) {
				resetStatus(side);
				return;
			}
			int[] icePatch = (side == 1) ? homeIcePatch : awayIcePatch;
			if (icePatch[2] == 1) {
				icePatch[2] = 0;
			} else if (icePatch[1] == 0) {
				resetStatus(side);
			}
		}
	}

	public final void resetStatus(byte side) {
		int[] status = (side == 1) ? homeItemStatus : awayItemStatus;
		status[0] = 0;
		status[1] = 0;
		status[2] = 0;
		// This sets a cooldown of 300, unlike clearStatus. Both reload every entry-20 delay.
		status[3] = 300;
		resetAnimDelays();
	}

	public final void clearStatus(byte side) {
		int[] status = (side == 1) ? homeItemStatus : awayItemStatus;
		status[0] = 0;
		status[1] = 0;
		status[2] = 0;
		status[3] = 0;
		resetAnimDelays();
	}

	public final boolean rollChance(int percent) {
		int threshold = 10 - percent;
		if (threshold <= 0) {
			return true;
		}
		int hits = 0;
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

	public final void aimAtGoal(byte side, byte slot) {
		int[] unit = getPlayer(side, slot);
		// The target y lies 12 units inside whichever limit is on the unit's side of goalCenterY. The
		// target x depends on the keeper's entry 15.
		int targetY = getPlayerY(side, slot) > goalCenterY ? (GameScreen2.smallBoxBottomY - 12)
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
		if (!inPlay)
			return;
		if (goalScored)
			return;
		if (timeStopActive && timeStopOwner >> 4 != 0)
			return;
		
		// Only opponentTeam values 1..4 act; any other value does nothing.
		if(opponentTeam == 1 ||opponentTeam == 3)
			runAttackPlan1to4();
		else if(opponentTeam == 4 ||opponentTeam == 2)
			runAttackPlan5to8();
		
	}

	public final boolean isInShootingZone(byte side, byte slot) {
		int[] keeper = getPlayer(side, (byte) 4);
		// Keeper entry 15 equal to 1 reverses which end counts as the shooting zone.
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

	public final void faceTeammate(byte side, byte slot, byte targetSlot) {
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
		if (possessionSide != side) {
			target[0] = unit[18];
			target[1] = unit[19];
		} else {
			target[0] = unit[16];
			target[1] = unit[17];
		}
		performMove(side, slot, target);
	}

	public final void dribbleThenShoot(byte side, byte slot, int cellIndex) {

		// Side 0 may start an AI action before moving. A player not yet on the cell is sent to it
		// instead.
		if (side == 0 && shouldUseItem(slot))
			maybeStartAction(slot);
		if (!isOnPlanCell(side, slot, cellIndex)) {
			moveToPlanCell(side, slot, cellIndex);
			return;
		}
		aimAtGoal(side, slot);
		shoot(side, slot);
	}

	public final void moveToCellFacingHolder(byte side, byte slot, int cellIndex) {
		if (!isOnPlanCell(side, slot, cellIndex)) {
			moveToPlanCell(side, slot, cellIndex);
			return;
		}
		faceTeammate(side, slot, possessionPlayer);
	}

	public final void dribbleThenPass(byte side, byte slot, byte receiverSlot, int cellIndex) {
		if (!isOnPlanCell(side, slot, cellIndex)) {
			moveToPlanCell(side, slot, cellIndex);
			return;
		}
		faceTeammate(side, slot, receiverSlot);
		if (side == 1) {
			homePassTarget = receiverSlot;
		} else {
			awayPassTarget = receiverSlot;
		}
		shootOrPass(side, slot);
	}
}
