/*
 * Drives the game through an emulator to check that a match closed in its second half is saved,
 * then resumed or discarded, and that music follows the sound setting. A shared helper plants a
 * 1-2 score, restarts the MIDlet and clears the static match fields, so any score seen afterwards
 * must come from the save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.game;
import static unnamed.Emulator.kickOff;
import static unnamed.Emulator.leaveMatch;
import static unnamed.Emulator.looseBallOverTheRightLine;
import static unnamed.Emulator.playFirstHalf;
import static unnamed.Emulator.press;
import static unnamed.Emulator.pressAll;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.waitState;
import static unnamed.GameCanvas.keyBack;
import static unnamed.GameCanvas.keyDown;
import static unnamed.GameCanvas.keySelect;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    /**
     * Key code of the '5' character, pressed once the first half has been played.
     */
    private static final int FIVE = '5';

    @Before
    public void atMainMenu() {
        if (game == null) {
            Emulator.toMainMenu();
        }
        assertEquals(5, game.gameState);
    }

    /** Plays into the second half, sets the score to 1-2 and closes the MIDlet mid-match. */
    private static void closeDuringSecondHalf() {
        Emulator.startQuickMatch();
        playFirstHalf();
        press(FIVE);
        // A long half keeps the clock from running out before the MIDlet is closed.
        GameScreen.halfDuration = 90000L;
        kickOff();
        // Waiting until the clock passes 500 lets a resumed match be told apart from a fresh one
        // whose clock starts at zero.
        waitFor(() -> GameScreen.matchClock > 500, 5000);
        GameScreen.homeGoals = 1;
        GameScreen.awayGoals = 2;
        Emulator.restart();
        // A new VM would start with these cleared; only the save may bring them back.
        GameScreen.homeGoals = 0;
        GameScreen.awayGoals = 0;
        GameScreen.matchPeriod = 0;
        GameScreen.matchClock = 0;
    }

    @Test
    public void aClosedMatchIsContinuedWithScoreHalfAndClock() {
        closeDuringSecondHalf();
        // Select on the first prompt reaches state 22, and select there resumes the match in state
        // 15.
        press(keySelect);
        waitState(22);
        press(keySelect);
        waitState(15);
        assertEquals(1, GameScreen.homeGoals);
        assertEquals(2, GameScreen.awayGoals);
        assertEquals(1, GameScreen.matchPeriod);
        assertTrue(GameScreen.matchClock > 500);
        assertFalse("the save is used up", game.loadGame());
        leaveMatch();
    }

    @Test
    public void noDiscardsTheSavedMatch() {
        closeDuringSecondHalf();
        press(keySelect);
        waitState(22);
        // Back at state 22 declines the saved match, so the next match starts from the cleared 0-0
        // fields.
        press(keyBack);
        waitState(7);
        assertFalse(game.loadGame());
        press(keySelect);
        waitState(15);
        assertEquals(0, GameScreen.homeGoals);
        assertEquals(0, GameScreen.matchPeriod);
        leaveMatch();
    }

    @Test
    public void musicPlaysOnlyWithSoundOn() {
        // Sound must be on here; the test switches it off and on again, so later tests still find
        // it enabled.
        assertTrue(game.soundEnabled);
        Emulator.restart();
        assertSame("intro", game.musicPlayers[0], game.currentMusicPlayer);
        Emulator.startQuickMatch();
        kickOff();
        scoreOnTheRight();
        assertSame("goal", game.musicPlayers[3], game.currentMusicPlayer);
        leaveMatch();

        // From state 5, two downs and select reach state 6, where each select flips the sound
        // setting.
        pressAll(keyDown, keyDown, keySelect);
        waitState(6);
        press(keySelect);
        assertFalse(game.soundEnabled);
        assertNull(game.currentMusicPlayer);
        press(keyBack);
        waitState(5);
        Emulator.startQuickMatch();
        kickOff();
        scoreOnTheRight();
        assertNull(game.currentMusicPlayer);
        leaveMatch();

        pressAll(keyDown, keyDown, keySelect);
        waitState(6);
        press(keySelect);
        assertTrue(game.soundEnabled);
        press(keyBack);
        waitState(5);
    }

    private static void scoreOnTheRight() {
        // Reading the count first makes the wait succeed only once one more home goal is scored,
        // within three seconds.
        int goals = GameScreen.homeGoals;
        looseBallOverTheRightLine();
        waitFor(() -> GameScreen.homeGoals == goals + 1, 3000);
    }
}
