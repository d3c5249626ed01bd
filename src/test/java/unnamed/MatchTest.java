/*
 * Plays quick matches through the emulator's key presses and checks how the game reacts. To reach
 * rare moments quickly, tests also write GameScreen's static match fields from the test thread,
 * such as the ball, clock, goals and period, and then wait for the game loop to respond. Each test
 * ends back in the main menu, state 5, as the next setup expects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.game;
import static unnamed.Emulator.kickOff;
import static unnamed.Emulator.leaveMatch;
import static unnamed.Emulator.looseBallOverTheRightLine;
import static unnamed.Emulator.playFirstHalf;
import static unnamed.Emulator.press;
import static unnamed.Emulator.pressAll;
import static unnamed.Emulator.sleep;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.waitState;
import static unnamed.GameCanvas.keyBack;
import static unnamed.GameCanvas.keyDown;
import static unnamed.GameCanvas.keySelect;
import static unnamed.GameCanvas.keyUp;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {
    private static final int FIVE = '5';
    private static final int ZERO = '0';

    @Before
    public void atMainMenu() {
        // Emulator.game is static, so a game started by another test class in the same JVM is
        // reused here; only with none is a new one started.
        if (game == null) {
            Emulator.toMainMenu();
        } else if (game.gameState != 5) {
            // A match left by a failed test is saved on the way out; it is not to be continued.
            Emulator.restart();
            game.deleteSave();
        }
        // halfDuration is static and playFirstHalf sets it to 1500 ms; putting back 90000 ms keeps
        // a half from ending in the middle of a test that does not want it to.
        GameScreen.halfDuration = 90000L;
        assertEquals(5, game.gameState);
    }

    /** Gives the ball to side 1's selected player, standing at x, y. */
    private static void giveBallTo(int x, int y) {
        byte car = GameScreen.controlledPlayer;
        int[] player = game.getPlayer((byte) 1, car);
        // The position is set first and possession given after, so the ball is handed over at the
        // new spot; both coordinates are converted to the fixed-point form the player array holds.
        player[0] = GameScreen.intToFixed(x);
        player[1] = GameScreen.intToFixed(y);
        game.givePossession((byte) 1, car);
    }

    @Test
    public void quickGameOffersOnlyUnlockedTeams() {
        game.loadCupInfo();
        game.quickUnlockCount = 2;
        game.saveCupInfo();
        press(keySelect);
        waitState(7);
        // With two open teams, three downs go 0, 1, 0, 1, so the cursor wraps over just those two.
        pressAll(keyDown, keyDown, keyDown);
        assertEquals("two unlocked teams", 1, GameScreen.menuIndex);
        press(keySelect);
        waitState(13);
        assertEquals("/gtat", game.dataFile);
        // loadTotal is asserted only once loading has passed step 2.
        waitFor(() -> game.loadStep > 2, 10000);
        assertEquals(7, game.loadTotal);
        waitState(15);
        assertEquals(2, game.opponentTeam);
        leaveMatch();

        game.quickUnlockCount = 0;
        game.saveCupInfo();
        press(keySelect);
        waitState(7);
        press(keyDown);
        assertEquals("the first team is always open", 0, GameScreen.menuIndex);
        // The team menu is drawn straight into a TextRecorder, which keeps each string as
        // text@colour; 555555 is the grey of a locked team's name.
        Emulator.TextRecorder screen = new Emulator.TextRecorder();
        ((GameScreen2) game.canvas).drawTeamMenu(screen);
        assertTrue("locked teams are named in grey", screen.drawn.toString().contains(GameScreen2.opponentNames[1] + " @555555"));
        press(keyBack);
        waitState(5);
    }

    @Test
    public void fiveStartsPlayAndTheClockRuns() {
        Emulator.startQuickMatch();
        // Before 5 is pressed play has not started, and half a second later the clock still reads
        // 0.
        assertFalse(GameScreen.inPlay);
        sleep(500);
        assertEquals(0, GameScreen.matchClock);
        // 2000 ms make a minute on the clock: 61000 ms is half past 30.
        GameScreen.matchClock = 61000L;
        Emulator.TextRecorder hud = new Emulator.TextRecorder();
        ((GameScreen2) game.canvas).drawMatchHud(hud);
        assertTrue(hud.drawn.toString(), hud.drawn.toString().contains("30:30@ff0000"));
        // Reset to 0 so the wait below sees time counted by the running clock, not the value set
        // above.
        GameScreen.matchClock = 0L;
        kickOff();
        waitFor(() -> GameScreen.matchClock > 1000, 5000);
        leaveMatch();
    }

    @Test
    public void heldDirectionMovesAndReleaseStops() {
        Emulator.startQuickMatch();
        kickOff();
        sleep(1500);
        giveBallTo(150, 200);
        GameScreen2 canvas = (GameScreen2) game.canvas;
        byte car = GameScreen.controlledPlayer;
        // keyPressed and keyReleased are called apart, unlike press, so the key stays held for as
        // long as the wait takes.
        canvas.keyPressed(keyUp);
        // Holding up makes index 4 of the player array fall below minus two units; the wait polls
        // until it does.
        waitFor(() -> game.getPlayer((byte) 1, car)[4] < -GameScreen.intToFixed(2), 3000);
        canvas.keyReleased(keyUp);
        waitFor(() -> game.getPlayer((byte) 1, GameScreen.controlledPlayer)[4] == 0, 1000);
        leaveMatch();
    }

    @Test
    public void fivePassesZeroShootsOrSwitches() {
        Emulator.startQuickMatch();
        kickOff();
        sleep(300);
        giveBallTo(150, 173);
        waitFor(() -> game.hasBall((byte) 1, GameScreen.controlledPlayer), 2000);
        press(FIVE);
        waitFor(() -> game.getBallMode() == 0, 2000);

        giveBallTo(150, 173);
        waitFor(() -> game.hasBall((byte) 1, GameScreen.controlledPlayer), 2000);
        int shots = GameScreen.homeShots;
        press(ZERO);
        // press already sleeps 300 ms, so the shot is counted by the time it returns.
        assertEquals("0 with the ball shoots", shots + 1, GameScreen.homeShots);

        game.givePossession((byte) 0, (byte) 0);
        byte car = GameScreen.controlledPlayer;
        press(ZERO);
        assertNotEquals("0 without the ball switches player", car, GameScreen.controlledPlayer);
        leaveMatch();
    }

    private static String opponents() {
        // Joins side 0's five positions into one string, so any movement by any of them makes it
        // differ from an earlier copy.
        StringBuilder positions = new StringBuilder();
        for (byte p = 0; p < 5; p++) {
            positions.append(game.getPlayerX((byte) 0, p)).append(',').append(game.getPlayerY((byte) 0, p)).append(' ');
        }
        return positions.toString();
    }

    @Test
    public void theOtherSideAndTheCameraFollowPlay() {
        Emulator.startQuickMatch();
        // Before kickoff, a side 0 player with a side 1 player beside it steps aside.
        int[] player = game.getPlayer((byte) 0, (byte) 0);
        int[] beside = game.getPlayer((byte) 1, (byte) 0);
        player[0] = beside[0] = GameScreen.intToFixed(300);
        player[1] = GameScreen.intToFixed(150);
        beside[1] = GameScreen.intToFixed(160);
        player[6] = GameScreen.intToFixed(1);
        player[7] = 0;
        game.computeSidestep((byte) 0, (byte) 0, 0);
        // The result is left in game.velocity; a length that converts to a non-zero integer shows
        // the player stepped aside.
        assertNotEquals(0, GameScreen.fixedToInt(game.length(game.velocity)));

        int cameraX = game.cameraX;
        String start = opponents();
        kickOff();
        waitFor(() -> !opponents().equals(start), 5000);
        giveBallTo(420, 250);
        waitFor(() -> game.cameraX != cameraX, 3000);

        // Paused, the camera is still; a ball within 10 px of the view's centre does not move it.
        press(keyBack);
        waitState(-2);
        game.cameraX = -100;
        GameScreen.ballData[0] = GameScreen.intToFixed(100 + (GameScreen.viewWidth >> 1) + 5);
        game.clampCamera();
        // clampCamera, called directly while paused, leaves cameraX at the -100 set above.
        assertEquals(-100, game.cameraX);
        leaveMatch();
    }

    @Test
    public void aGoalCountsForTheSideThatScoredAndShowsItsBanner() {
        Emulator.startQuickMatch();
        kickOff();
        sleep(300);
        looseBallOverTheRightLine();
        // In the first period this line counts for the home side.
        waitFor(() -> GameScreen.homeGoals == 1, 2000);
        assertEquals(0, GameScreen.awayGoals);
        assertTrue("goal banner", game.goalBannerShown);
        assertTrue(GameScreen.goalScored);
        press(FIVE);
        waitFor(() -> !GameScreen.goalScored && !GameScreen.inPlay, 3000);
        assertEquals("the side that conceded kicks off", 0, GameScreen.possessionSide);

        // After half time the teams have changed ends, so the same line counts for the other side.
        GameScreen.matchPeriod = 1;
        looseBallOverTheRightLine();
        waitFor(() -> GameScreen.awayGoals == 1, 2000);
        assertEquals(1, GameScreen.homeGoals);
        leaveMatch();
    }

    @Test
    public void halfTimeFullTimeAndTheResult() {
        Emulator.startQuickMatch();
        playFirstHalf();
        press(FIVE);
        assertEquals(1, GameScreen.matchPeriod);
        assertFalse(GameScreen.halfTimeShown);
        kickOff();
        // Set during the second half so that it ends with a winner and matchOver rather than extra
        // time.
        GameScreen.homeGoals = 1;
        waitFor(() -> GameScreen.matchOver, 5000);
        assertEquals(2, GameScreen.matchPeriod);
        press(FIVE);
        waitState(19);
        // On the result screen, state 19, menuIndex 1 marks a win; the screen then returns to the
        // main menu with no key pressed.
        assertEquals("won", 1, GameScreen.menuIndex);
        waitState(5);
    }

    @Test
    public void aDrawGoesToExtraTimeThenPenalties() {
        Emulator.startQuickMatch();
        playFirstHalf();
        press(FIVE);
        kickOff();
        // A level score at the end of the second half shows the extra-time panel, and the match
        // goes on.
        waitFor(() -> GameScreen.extraTimeShown, 5000);
        assertFalse(GameScreen.matchOver);
        press(FIVE);
        kickOff();
        waitFor(() -> GameScreen.penaltiesShown, 5000);
        assertEquals(3, GameScreen.matchPeriod);
        assertFalse(GameScreen.matchOver);

        // The other side shoots first; then 5 takes our penalty.
        waitFor(() -> {
            press(FIVE);
            return game.awayPenaltiesTaken == 1;
        }, 30000);
        waitFor(() -> {
            press(FIVE);
            return game.homePenaltiesTaken == 1;
        }, 30000);

        // Five each taken and one goal ahead: the next round ends the match. The next quick game
        // counts its penalties from none taken and kicks off with 5.
        game.homePenaltiesTaken = game.awayPenaltiesTaken = 5;
        GameScreen.homeGoals = GameScreen.awayGoals + 1;
        waitFor(() -> {
            press(FIVE);
            return GameScreen.matchOver;
        }, 30000);
        press(FIVE);
        waitState(19);
        waitState(5);
        Emulator.startQuickMatch();
        assertEquals(0, game.homePenaltiesTaken);
        assertEquals(0, game.awayPenaltiesTaken);
        kickOff();
        leaveMatch();
    }

    /** The ball crosses the right-hand line in the tick in which the clock ends the half. */
    private static void goalOnTheWhistle() {
        looseBallOverTheRightLine();
        // One millisecond before the end, so the next tick both ends the half and sees the ball
        // over the line.
        GameScreen.matchClock = GameScreen.halfDuration - 1;
        waitFor(() -> GameScreen.halfTimeShown || GameScreen.extraTimeShown, 2000);
        assertTrue("the goal counts in the same tick", GameScreen.goalScored);
    }

    @Test
    public void aGoalOnTheWhistleLeavesThePanelToFire() {
        Emulator.startQuickMatch();
        kickOff();
        sleep(300);
        goalOnTheWhistle();
        assertEquals(1, GameScreen.homeGoals);
        // The goal's 5 s pass with no key; the half-time panel still waits for fire.
        sleep(5500);
        press(FIVE);
        assertFalse("fire leaves the half-time panel", GameScreen.halfTimeShown);
        kickOff();

        // A level score on the second half's whistle: fire at once leaves the extra-time panel
        // and ends the goal, so that play goes on.
        goalOnTheWhistle();
        // After half time the same line counts for away, which makes the score 1-1 and brings the
        // extra-time panel.
        assertEquals(1, GameScreen.awayGoals);
        press(FIVE);
        assertFalse(GameScreen.extraTimeShown);
        assertFalse(GameScreen.goalScored);
        kickOff();
        leaveMatch();
    }

    @Test
    public void pauseMenuContinuesShowsStatsAndLeaves() {
        Emulator.startQuickMatch();
        kickOff();
        // Back pauses the match, and select on the first pause entry continues it.
        press(keyBack);
        waitState(-2);
        press(keySelect);
        waitState(15);

        press(keyBack);
        waitState(-2);
        // The second entry shows the statistics. Back closes them while the game stays paused, and
        // up then select return to the first entry and to play.
        pressAll(keyDown, keySelect);
        assertTrue("match statistics", GameScreen.statsShown);
        press(keyBack);
        assertFalse(GameScreen.statsShown);
        pressAll(keyUp, keySelect);
        waitState(15);

        // pauseApp, which the device calls on an interruption, puts the game in the pause state at
        // once.
        Emulator.midlet.pauseApp();
        assertEquals(-2, game.gameState);
        // The pause screen puts its cursor back on the first entry when it is next drawn.
        waitFor(() -> !game.resetPauseCursor, 2000);
        leaveMatch();
    }
}
