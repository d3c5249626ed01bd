/*
 * Launches the MIDlet and follows it through the splash, the sound prompt and resource loading to
 * the main menu. It then checks the loaded images and frames, and that the game's view is the
 * canvas on display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.game;
import static unnamed.Emulator.press;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.waitState;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashSoundPromptAndLoadingLeadToTheMainMenu() {
        Emulator.start();
        waitState(2);
        waitFor(() -> GameScreen.splashFrame == 2, 10000);
        waitState(3);
        assertTrue(game.soundEnabled);
        // Right turns sound off and left turns it back on, so select confirms with sound enabled.
        press(GameCanvas.keyRight);
        assertFalse(game.soundEnabled);
        press(GameCanvas.keyLeft);
        assertTrue(game.soundEnabled);

        press(GameCanvas.keySelect);
        waitState(4);
        // Loading runs in steps; after step 3 the game reaches state 5, with loading finished at
        // step 8.
        waitFor(() -> game.loadStep > 3, 10000);
        waitState(5);
        assertFalse(game.loadingResources);
        assertEquals(8, game.loadStep);
        // The loaded figures can be drawn: the player group holds the five body sheets.
        assertEquals(5, game.partImages[0].length);
        assertEquals(32, game.animationFrames[0].length);
        assertSame("the game's view is the canvas on show", Display.getDisplay(Emulator.midlet).getCurrent(), game.view);
    }
}
