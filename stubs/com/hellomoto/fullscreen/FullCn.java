package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone vendor's full-screen canvas, a host API that is not available here. It is
 * a plain MIDP Canvas that hands every key press and release on to KEYPRESSED and KEYRELEASED, so
 * pressing UP (key code -1) calls KEYPRESSED(-1).
 */
public abstract class FullCn extends Canvas {
    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }
}
