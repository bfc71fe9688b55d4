package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that fills the
 * whole screen. Everything else the game uses is Canvas's own.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands can be added here, unlike Nokia's, whose addCommand throws.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
