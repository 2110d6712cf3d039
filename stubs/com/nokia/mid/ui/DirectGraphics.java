// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It holds only what the game uses, built on plain MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws images flipped or rotated, through Graphics.drawRegion.
 *
 * Nokia rotations turn counter-clockwise, while Sprite's TRANS_ROT* turn clockwise, so
 * ROTATE_90 is TRANS_ROT270 and ROTATE_270 is TRANS_ROT90. When a flip and a rotation are
 * combined, the image is rotated first and flipped after, which is what the region arithmetic
 * in GameCanvas.drawRegion assumes (FLIP_HORIZONTAL | ROTATE_270 swaps x and y).
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics graphics;

    /**
     * Nokia's DirectGraphics is an interface. Here it is a class with a package-private
     * constructor, built through DirectUtils.
     */
    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws the whole image at (x, y) with the given anchor, rotated and/or flipped as
     * manipulation says (0 for neither).
     *
     * @throws IllegalArgumentException if the rotation part is not 0, 90, 180 or 270
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation),
                x, y, anchor);
    }

    /**
     * Maps a Nokia manipulation to a Sprite TRANS_* constant.
     */
    static int toTransform(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        if (rotation != 0 && rotation != ROTATE_90 && rotation != ROTATE_180
                && rotation != ROTATE_270) {
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        if (flipH && flipV) {
            // Both flips together are a half turn.
            return plain((rotation + 180) % 360);
        }
        if (flipH) {
            // A mirror after a counter-clockwise turn equals the mirror before the same turn
            // clockwise, which is what TRANS_MIRROR_ROT* means.
            return mirrored(rotation);
        }
        if (flipV) {
            // A vertical flip is a horizontal flip followed by a half turn.
            return mirrored((rotation + 180) % 360);
        }
        return plain(rotation);
    }

    /** Sprite transform for a counter-clockwise turn by ccw degrees. */
    private static int plain(int ccw) {
        switch (ccw) {
            case ROTATE_90:
                return Sprite.TRANS_ROT270;
            case ROTATE_180:
                return Sprite.TRANS_ROT180;
            case ROTATE_270:
                return Sprite.TRANS_ROT90;
            default:
                return Sprite.TRANS_NONE;
        }
    }

    /** Sprite transform for a mirror followed by a clockwise turn by cw degrees. */
    private static int mirrored(int cw) {
        switch (cw) {
            case 90:
                return Sprite.TRANS_MIRROR_ROT90;
            case 180:
                return Sprite.TRANS_MIRROR_ROT180;
            case 270:
                return Sprite.TRANS_MIRROR_ROT270;
            default:
                return Sprite.TRANS_MIRROR;
        }
    }
}
