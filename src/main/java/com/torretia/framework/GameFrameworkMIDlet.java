/*
 * MIDlet entry point that, on the first startApp only, creates a GameEngine bound to itself and
 * starts its loop thread; pause and destroy do nothing.
 */
package com.torretia.framework;

import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;

public class GameFrameworkMIDlet
        extends MIDlet {
    public GameEngine engine;

    public void pauseApp() {
    }

    public void startApp() {
        if (engine == null) {
            startEngine();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void startEngine() {
        engine = new GameEngine(this);
        engine.startThread();
    }
}
