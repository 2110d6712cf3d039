// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It holds only what the game uses, built on plain MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Gives the Nokia drawing extension for a MIDP Graphics.
 */
public class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Returns a DirectGraphics that draws through the given Graphics.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
