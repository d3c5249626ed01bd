package cruf;

import com.torretia.framework.GameFrameworkMIDlet;

import unnamed.GameScreen;
import unnamed.GameScreen2;

/**
 * These overrides never call the superclass methods, so the inherited engine field stays null
 * here.
 */
public class RonaldoSoccer extends GameFrameworkMIDlet {
    public GameScreen soccerEngine;
    public GameScreen2 screen;

    public final void destroyApp(boolean unconditional) {
        // Progress is written only during a match: in play (15) or in its pause menu (-2), where
        // hideNotify puts it when the runtime hides the display before destroying the MIDlet.
        if (soccerEngine.gameState == 15 || soccerEngine.gameState == -2) {
            soccerEngine.saveGame();
        }
    }

    public final void startApp() {
        // MIDP calls startApp again when resuming from pause, so this guard keeps a second engine
        // and thread from being created.
        if (soccerEngine == null) {
            soccerEngine = new GameScreen(this);
            screen = soccerEngine.view;
            getAppProperty("MIDlet-Version");
            soccerEngine.startThread();
        }
    }

    public final void pauseApp() {
        screen.hideNotify();
    }
}
