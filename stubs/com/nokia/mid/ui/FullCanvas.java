// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It holds only what the game uses, built on plain MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen, with no title or soft-key labels.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Nokia's FullCanvas throws IllegalStateException from addCommand. This stub does not override
     * addCommand.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
