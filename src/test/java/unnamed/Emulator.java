package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.GameCanvas.keyBack;
import static unnamed.GameCanvas.keyDown;
import static unnamed.GameCanvas.keySelect;

import java.nio.file.Files;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import cruf.RonaldoSoccer;

/**
 * Runs the MIDlet in MicroEmulator's headless device inside the test JVM, started as the README's
 * start command starts it. Record stores are files under a temporary home, so a restart finds
 * what the last run saved. Keys go in through the displayed canvas, as the device delivers them.
 */
final class Emulator {
    static RonaldoSoccer midlet;
    static GameScreen game;

    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("emulator-home").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    private Emulator() {
    }

    /** Starts a new MIDlet and waits until its engine exists. */
    static void start() {
        final Object previous = midlet;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "cruf.RonaldoSoccer", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet() instanceof RonaldoSoccer
                && ((RonaldoSoccer) MIDletBridge.getCurrentMIDlet()).soccerEngine != null, 20000);
        midlet = (RonaldoSoccer) MIDletBridge.getCurrentMIDlet();
        game = midlet.soccerEngine;
    }

    /** Starts and answers the sound prompt with select, then waits for the main menu. */
    static void toMainMenu() {
        start();
        waitState(3);
        press(GameCanvas.keySelect);
        waitState(5);
    }

    /**
     * Closes the MIDlet as the emulator does when its window closes (destroyApp), lets its loop
     * end, and starts it again.
     */
    static void restart() {
        final RonaldoSoccer old = midlet;
        midlet.destroyApp(true);
        game.running = false;
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 20000);
        toMainMenu();
    }

    static void press(int key) {
        GameScreen2 canvas = (GameScreen2) game.canvas;
        canvas.keyPressed(key);
        sleep(150);
        canvas.keyReleased(key);
        sleep(150);
    }

    static void pressAll(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    static void waitState(final int state) {
        waitFor(() -> game.gameState == state, 20000);
    }

    /** Waits for the condition; the game's loop thread must stay alive meanwhile. */
    static void waitFor(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            assertTrue("the game loop stopped", game == null || game.thread.isAlive() || !game.running);
            assertTrue("timed out in state " + game.gameState, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 5 starts play; it is pressed again if a frame let it pass. */
    static void kickOff() {
        waitFor(() -> {
            press('5');
            return GameScreen.inPlay;
        }, 10000);
    }

    /** With short halves, plays out the first half of a match that waits for its kickoff. */
    static void playFirstHalf() {
        GameScreen.halfDuration = 1500L;
        kickOff();
        waitFor(() -> GameScreen.halfTimeShown, 5000);
    }

    /** From the main menu into a quick match against the first team, before kickoff. */
    static void startQuickMatch() {
        press(GameCanvas.keySelect);
        waitState(7);
        press(GameCanvas.keySelect);
        waitState(15);
    }

    /** Pause menu, third entry, yes: back at the main menu. */
    static void leaveMatch() {
        waitFor(() -> {
            if (game.gameState != -2) {
                press(keyBack);
            }
            return game.gameState == -2;
        }, 20000);
        pressAll(keyDown, keyDown, keySelect);
        assertTrue(GameScreen.dialogOpen);
        press(keySelect);
        waitState(5);
    }

    /** The keepers are held still, and a loose ball crosses the right-hand goal line. */
    static void looseBallOverTheRightLine() {
        GameScreen.awayTeam[4][12] = 100;
        GameScreen.homeTeam[4][12] = 100;
        int[] ball = GameScreen.ballData;
        ball[9] = 0;
        ball[3] = GameScreen.intToFixed(10);
        ball[4] = 0;
        ball[5] = 0;
        ball[2] = 0;
        ball[1] = GameScreen.intToFixed(140);
        ball[0] = GameScreen.intToFixed(451);
    }

    /** Keeps each string a screen draws, as text@colour lines, and draws nothing. */
    static final class TextRecorder extends Graphics {
        final StringBuilder drawn = new StringBuilder();
        private int color;

        public void setColor(int rgb) {
            color = rgb;
        }

        public int getColor() {
            return color;
        }

        public void drawString(String text, int x, int y, int anchor) {
            drawn.append(text).append('@').append(Integer.toHexString(color)).append('\n');
        }

        public void setFont(Font font) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }
    }
}
