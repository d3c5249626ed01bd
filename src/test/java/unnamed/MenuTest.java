/*
 * Walks the options screens by key presses: the sound toggle kept across a restart, the high-score
 * reset behind a yes, the credits scroll and the three help pages. Each test returns to the main
 * menu, state 5, which the setup checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.game;
import static unnamed.Emulator.press;
import static unnamed.Emulator.pressAll;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.waitState;
import static unnamed.GameCanvas.keyBack;
import static unnamed.GameCanvas.keyDown;
import static unnamed.GameCanvas.keyRight;
import static unnamed.GameCanvas.keySelect;
import static unnamed.GameCanvas.keyUp;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void atMainMenu() {
        // A game is started again when none exists or its loop has been told to stop.
        if (game == null || !game.running) {
            Emulator.toMainMenu();
        }
        assertEquals(5, game.gameState);
    }

    /**
     * Down twice then select from the main menu open the options list, state 6; the entry is then
     * chosen by counting downs from the top.
     */
    private static void openOptionsEntry(int entry) {
        pressAll(keyDown, keyDown, keySelect);
        waitState(6);
        for (int i = 0; i < entry; i++) {
            press(keyDown);
        }
        press(keySelect);
    }

    @Test
    public void soundSettingSurvivesARestart() {
        boolean before = game.soundEnabled;
        openOptionsEntry(0);
        assertEquals(!before, game.soundEnabled);
        press(keyBack);
        waitState(5);

        // Record stores are files under the temporary home, so the restarted game reads the
        // setting saved before.
        Emulator.restart();
        assertEquals(!before, game.soundEnabled);
    }

    @Test
    public void highScoresResetOnlyAfterYes() {
        game.loadLeaderboard();
        game.insertHighScore("ann", 40);
        game.saveLeaderboard();
        game.nameSaved = true;
        openOptionsEntry(1);
        waitState(8);
        assertEquals("ann", game.highScoreNames[0]);
        assertEquals(40, game.highScores[0]);

        press(keySelect);
        assertTrue(GameScreen.dialogOpen);
        // Right then select answer no: the dialog closes and the score is kept.
        pressAll(keyRight, keySelect);
        assertFalse(GameScreen.dialogOpen);
        assertEquals(40, game.highScores[0]);

        // Select twice reopens the dialog and confirms on its default choice.
        pressAll(keySelect, keySelect);
        assertTrue("the cleared notice shows", GameScreen.resetNoticeShown);
        // Reloading from the record store shows that all ten rows were cleared there, not just in
        // memory.
        game.loadLeaderboard();
        for (int row = 0; row < 10; row++) {
            assertEquals(0, game.highScores[row]);
        }
        press(keyBack);
        assertFalse(GameScreen.resetNoticeShown);
        press(keyBack);
        waitState(6);
        press(keyBack);
        waitState(5);
    }

    @Test
    public void aboutScrollsAndKnowsTheVersion() {
        openOptionsEntry(2);
        waitState(16);
        pressAll(keyDown, keyDown);
        // Each key moves the credits by one step.
        assertEquals(2, game.creditsScroll);
        press(keyUp);
        assertEquals(1, game.creditsScroll);
        assertEquals("1.0.0", Emulator.midlet.getAppProperty("MIDlet-Version"));
        press(keyBack);
        waitState(6);
        press(keyBack);
        waitState(5);
    }

    @Test
    public void helpHasThreeScrollingPages() {
        openOptionsEntry(3);
        waitState(18);
        for (int page = 0; page < 3; page++) {
            // Coming back to the page list puts the cursor on the first page again.
            for (int i = 0; i < page; i++) {
                press(keyDown);
            }
            press(keySelect);
            waitState(17);
            assertEquals(page, GameScreen.menuIndex);
            press(keyDown);
            // One down scrolls the page up by one line height, and up brings it back to 0.
            assertEquals(-game.lineHeight, game.helpScroll);
            press(keyUp);
            assertEquals(0, game.helpScroll);
            press(keyBack);
            waitState(18);
        }
        press(keyBack);
        waitState(6);
        press(keyBack);
        waitState(5);
    }
}
