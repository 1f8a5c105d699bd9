package com.kimjunco.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the porting library's Canvas, which can't be had. It hands the Canvas
 * events to the game's own entry points; the emulated device already gives the key codes
 * the game handles (-1..-4 arrows, -5 fire, -6/-7 soft keys, digits, '#', '*').
 */
public abstract class ConvKeyCanvas extends Canvas {
    protected abstract void paigw(Graphics g);

    protected abstract void keyPressgw(int code);

    protected abstract void keyReleasgw(int code);

    protected abstract void pointerPressgw(int x, int y);

    protected abstract void pointerReleasgw(int x, int y);

    protected abstract void pointerDragggw(int x, int y);

    public final void repaigw() {
        repaint();
    }

    protected final void paint(Graphics g) {
        paigw(g);
    }

    protected final void keyPressed(int code) {
        keyPressgw(code);
    }

    protected final void keyReleased(int code) {
        keyReleasgw(code);
    }

    protected final void pointerPressed(int x, int y) {
        pointerPressgw(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        pointerReleasgw(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        pointerDragggw(x, y);
    }
}
