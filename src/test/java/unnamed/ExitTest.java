/*
 * Checks the main menu's exit entry. Up from the main menu reaches entry 3, and select asks first.
 * The dialog's other choice closes it and keeps the loop running, while choice 0 ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.game;
import static unnamed.Emulator.press;
import static unnamed.Emulator.waitFor;
import static unnamed.GameCanvas.keyRight;
import static unnamed.GameCanvas.keySelect;
import static unnamed.GameCanvas.keyUp;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() {
        Emulator.toMainMenu();
        press(keyUp);
        assertEquals(3, GameScreen.menuIndex);
        press(keySelect);
        assertTrue(GameScreen.dialogOpen);
        press(keyRight);
        press(keySelect);
        assertFalse(GameScreen.dialogOpen);
        assertTrue(game.running);

        // Reopened, the dialog starts on choice 0 again, so one more select confirms.
        press(keySelect);
        assertEquals(0, GameScreen.dialogChoice);
        press(keySelect);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof cruf.RonaldoSoccer), 10000);
    }

}
