package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The engine's MIDP canvas. The loop renders it once per frame, and every paint ends in
 * drawCurrentScreen, which GameScreen2 fills in for the game's screens.
 */
public class GameCanvas extends Canvas {
    // Key codes as the device sends them: the arrows, fire and the left and right soft keys.
    public static final int keyUp = -1;
    public static final int keyDown = -2;
    public static final int keyLeft = -3;
    public static final int keyRight = -4;
    public static final int keyFire = -5;
    public static final int keySelect = -6;
    public static final int keyBack = -7;

    public GameEngine controller;

    public GameCanvas(GameEngine engine) {
        controller = engine;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        drawCurrentScreen(g);
    }

    public void drawCurrentScreen(Graphics g) {
    }

    public final void render() {
        refresh();
    }

    /**
     * Paints at once rather than waiting for the next frame.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Starts the loading that runLoadStep does step by step while loadingResources is set.
     */
    public final void loadResources() {
        GameScreen game = (GameScreen) controller;
        game.loadStep = 0;
        game.loadingResources = true;
    }

    public final void drawImageMirrored(Graphics g, Image[] images, int index, int x, int y, int anchor, boolean mirrored) {
        Image image = images[index];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * Draws one frame of a loaded group's .spr data. animationFrames[group][animation] lists the frames
     * of an animation, frameParts[group][frame] the parts of a frame, and partPlacements[group][part]
     * packs a part's image index (high byte) with the signed x and y offsets of its top-left corner
     * from the figure's anchor (middle and low byte). A mirrored figure is flipped about the anchor.
     */
    public final void drawAnimationFrame(Graphics g, int group, int animation, int frame, int x, int y, boolean mirrored) {
        short[] parts = controller.frameParts[group][controller.animationFrames[group][animation][frame] & 255];
        for (int i = 0; i < parts.length; i++) {
            int part = controller.partPlacements[group][parts[i]];
            Image image = controller.partImages[group][part >> 16];
            int dx = (byte) (part >> 8);
            if (mirrored) {
                dx = -dx - image.getWidth();
            }
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    x + dx, y + (byte) part, Graphics.TOP | Graphics.LEFT);
        }
    }
}
