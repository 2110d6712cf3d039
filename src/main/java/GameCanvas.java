/*
 * Full-screen canvas that renders through a 176×208 off-screen buffer and turns key events into
 * per-frame bitmasks. Drawing goes into backBuffer through backGraphics or its DirectGraphics
 * wrapper. flushFrame requests a repaint and waits, and paint copies the buffer to the screen.
 * keyPressed and keyReleased update heldKeys from device key codes. latchPressed derives the keys
 * newly down this frame, and latchReleased clears keys that were released before a latch could see
 * them. Game code reads this state through static queries such as isPressed, isHeld, isConfirm and
 * isSoftLeft.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas {
    /**
     * Every frame is drawn here first; paint only copies this image to the screen.
     */
    public Image backBuffer = GameUtil.createImage(176, 208);
    public Graphics backGraphics = backBuffer.getGraphics();
	public static GameCanvas instance;
	/**
     * 获取该 Graphics 对象所绑定的 DirectGraphics 实例。
     *
     * @return DirectGraphics 对象
     */
	public DirectGraphics getDirectGraphics()
	{
		return directGraphics;
	}
	/** 直接绘图实例（像素级绘制 API）。*/
	private DirectGraphics directGraphics;
	/** 逻辑绘制区域的宽度（像素单位）。*/
	public static int screenWidth = 176;
	/** 逻辑绘制区域的高度（像素单位）。*/
	public static int screenHeight = 208;
	/** 游戏使用的字体。*/
	public static Font font;

// -------------------------
// 按键状态与事件维护（使用位掩码简化三态：持续/点按/抬起）
// -------------------------
	/** 持续按住的按键位掩码（keyPressed 置位，keyReleased 清位）。*/
	public static int heldKeys = 0;
	/** 本帧首次被按下的按键位掩码（latchPressed 计算）。*/
	public static int pressedKeys = 0;
	/** 上一帧持续按住的按键位掩码（用于边沿检测）。*/
	private static int prevHeld = 0;
	/** 已抬起但尚未从 heldKeys 中清除的按键（latchReleased 清除）。*/
	private static int releasedKeys = 0;
	/** 是否使用“遗留键码”映射（true 使用 mapKeyCode；false 使用 mapKeyCodeNoAlt）。*/
	public static boolean useLegacyKeys = true;
	/** 最近一次按下的数字键码。*/
	public static int lastDigitKey = 0;
	/** 软键是否已交换 */
	public static boolean swappedSoftKeys = false;
	
	public GameCanvas(MIDlet midlet) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		backGraphics.setFont(font);
		// Wraps backGraphics, so DirectGraphics drawing lands in the back buffer and obeys its
		// clip.
		directGraphics = DirectUtils.getDirectGraphics(backGraphics);
		instance = this;
	}

	protected void hideNotify() {
	}

	protected void showNotify() {
	}

	//--------------------------------------------------------------------------
	// 渲染
	//--------------------------------------------------------------------------
	public void flushFrame() {
		repaint(0, 0, screenWidth, screenHeight);
		// Blocks until the requested paint has run, so the buffer reaches the screen before the
		// next frame draws over it.
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		g.drawImage(backBuffer, 0, 0, 0);
	}

	/**
	 * Draws the width×height region at (x, y) of src at (dstX, dstY) by narrowing the clip to the
	 * destination rectangle and drawing the whole image shifted so only that region shows.
	 */
	public void drawRegion(DirectGraphics gr, Image src, int x, int y, int width, int height, int transform, int dstX, int dstY, int anchor) {
		if (transform == 0) {
			// Trims an untransformed region that runs past the right or bottom image edge.
			if (x + width > src.getWidth()) {
				width = src.getWidth() - x;
			}
			if (y + height > src.getHeight()) {
				height = src.getHeight() - y;
			}
		}
		int imageWidth = src.getWidth();
		int imageHeight = src.getHeight();
		// The clip is read from and restored on backGraphics, so gr must draw onto backGraphics,
		// as directGraphics does.
		int clipX = backGraphics.getClipX();
		int clipY = backGraphics.getClipY();
		int clipW = backGraphics.getClipWidth();
		int clipH = backGraphics.getClipHeight();
		// A quarter turn lays the region on its side: it lands height wide and width tall.
		int rotation = transform & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
		boolean quarterTurn = rotation == DirectGraphics.ROTATE_90 || rotation == DirectGraphics.ROTATE_270;
		int dstWidth = quarterTurn ? height : width;
		int dstHeight = quarterTurn ? width : height;
		// The destination is treated as the rectangle with top-left (dstX, dstY); if it misses the
		// current clip, nothing is drawn.
		if (GameUtil.intersects(clipX, clipY, clipX + clipW, clipY + clipH, dstX, dstY, dstX + dstWidth, dstY + dstHeight)) {
			int clipRectX = Math.max(dstX, clipX);
			int clipRectY = Math.max(dstY, clipY);
			int clipRectW = Math.min(dstX + dstWidth, clipX + clipW) - clipRectX;
			int clipRectH = Math.min(dstY + dstHeight, clipY + clipH) - clipRectY;
			backGraphics.setClip(clipRectX, clipRectY, clipRectW, clipRectH);
			// Each case moves (x, y) to where the region's top-left lands in the transformed
			// image; for ROTATE_180 on a 100×80 image, a 20×30 region at (10, 5) moves to x = 100
			// - 30 = 70, y = 80 - 35 = 45.
			switch(transform)
			{
				case 0:	
					// nothing to do
					break;

				case DirectGraphics.ROTATE_90:	
					{
						int t = x; x = y; y = imageWidth - (t + width); // x,y = (y, image_width - (x + w))
					}
					break;
				case DirectGraphics.ROTATE_180:	
					x = imageWidth - (x + width);   // x,y = (image_width - (x + w), image_height - (y + h))
					y = imageHeight - (y + height);
					break;
				case DirectGraphics.ROTATE_270:	
					{
						int t = y; y = x; x = imageHeight - (t + height); // x,y = (image_height - (y + h), x)
					}
					break;
				case DirectGraphics.FLIP_HORIZONTAL:	
					x = imageWidth - (x + width);   // x,y = (image_width - (x + w), y)
					break;

				case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90:	
					{
						int t = x; x = imageHeight - (y + height); // x,y = (image_height - (y + h), image_width - (x + w))
						y = imageWidth - (t + width);
					}
					break;

				case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270:	
					{
						int t = x; x = y; y = t;        // x,y = (y, x)
					}
					break;

				case DirectGraphics.FLIP_VERTICAL:	
					y = imageHeight - (y + height);   // x,y = (x, image_height - (y + h))
					break;
			}
			// Offsetting by (x, y) places the region exactly on the narrowed clip.
			gr.drawImage(src, dstX - x, dstY - y, anchor, transform);
			backGraphics.setClip(clipX, clipY, clipW, clipH);
		}
	}

	/**
	 * gr is not used; drawing goes through directGraphics onto the back buffer.
	 */
	public void drawRegion(Graphics gr, Image src, int x, int y, int width, int height, int transform, int dstX, int dstY, int anchor) {
		if (transform == 0) {
			if (x + width > src.getWidth()) {
				width = src.getWidth() - x;
			}
			if (y + height > src.getHeight()) {
				height = src.getHeight() - y;
			}
		}

		drawRegion(directGraphics, src, x, y, width, height, transform, dstX, dstY, anchor);
	}


	// Input handling using bitmasks
	/**
	 * 提取本帧第一次按键集合。
	 */
	public static void latchPressed() {
		// A key counts as newly pressed when it is held now but was not at the last latch:
		// prevHeld 0x0001 and heldKeys 0x0101 give 0x0100.
		pressedKeys = ~prevHeld & heldKeys;
		prevHeld = heldKeys;
	}

	/** 将本帧抬起集合从 heldKeys 中清除。 */
	public static void latchReleased() {
		// Called after latchPressed in a frame, this lets a key pressed and released between
		// frames still show once in pressedKeys before being cleared.
		heldKeys &= ~releasedKeys;
		releasedKeys = 0;
	}

	protected void keyPressed(int keyCode) {
		int mapped;
		if (useLegacyKeys) {
			mapped = mapKeyCode(keyCode);
		} else {
			mapped = mapKeyCodeNoAlt(keyCode);
		}

		heldKeys |= mapped;

		// Track digit keys
		if (keyCode >= 48 && keyCode <= 57) {
			// Codes 48–57 are the number keys KEY_NUM0 to KEY_NUM9.
			lastDigitKey = keyCode;
		}
	}

	protected void keyReleased(int keyCode) {
		int mapped;
		if (useLegacyKeys) {
			mapped = mapKeyCode(keyCode);
		} else {
			mapped = mapKeyCodeNoAlt(keyCode);
		}

		// A key that latchPressed has already seen is cleared now; otherwise clearing waits for
		// latchReleased so the press is not lost.
		if ((prevHeld & mapped) != 0) {
			heldKeys &= ~mapped;
		} else {
			releasedKeys |= mapped;
		}

		// Any release clears this, even the release of a different key.
		lastDigitKey = 0;
	}

	public static boolean isHeld(int mask) {
		return (heldKeys & mask) != 0;
	}

	public static boolean isPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}

	public static boolean anyPressed() {
		// 0x3FFF covers every bit the two key maps produce, 0x0001 through 0x2000.
		return isPressed(0x3FFF);
	}

	// Convenience mappings
	public static boolean isUp() {
		// True from the first frame of a press for as long as the key stays down.
		return isPressed(0x0001) || isHeld(0x0001);
	}

	public static boolean isDown() {
		return isPressed(0x0010) || isHeld(0x0010);
	}

	public static boolean isLeft() {
		return isPressed(0x0040) || isHeld(0x0040);
	}

	public static boolean isRight() {
		return isPressed(0x0004) || isHeld(0x0004);
	}

	/**
	 * Confirm is the centre key (0x0100) plus one soft key: code -6 (0x1000) normally and code -7
	 * (0x2000) when swappedSoftKeys is set; isSoftLeft takes the other soft key.
	 */
	public static boolean isConfirm() {
		if (swappedSoftKeys)
		{
			return isPressed(0x2000 | 0x0100);
		}
		else
		{
			return isPressed(0x1000 | 0x0100);
		}
	}

	public static boolean isSoftLeft() {
    if (swappedSoftKeys)
  {
    return isPressed(0x1000);
  }
		else
		{
			return isPressed(0x2000);
		}
	}

	/**
	 * Number keys 2, 4, 5, 6 and 8 share bits with the negative direction and select codes, so
	 * either key steers or confirms.
	 */
	private static int mapKeyCode(int key) {
		switch (key) {
			case Canvas.KEY_NUM2:
			case -1:
				return 0x0001;

			case Canvas.KEY_NUM3:
				return 0x0002;

			case Canvas.KEY_NUM5:
			case -5:
				return 0x0100;

			case Canvas.KEY_POUND:
				return 0x0200;

			case Canvas.KEY_STAR:
				return 0x0800;

			case Canvas.KEY_NUM0:
				return 0x0400;

			case -7:
				return 0x2000;

			case -6:
				return 0x1000;

			case Canvas.KEY_NUM4:
			case -3:
				return 0x0040;

			case Canvas.KEY_NUM6:
			case -4:
				return 0x0004;

			case Canvas.KEY_NUM8:
			case -2:
				return 0x0010;

			case Canvas.KEY_NUM9:
				return 0x0008;

			case Canvas.KEY_NUM7:
				return 0x0020;

			case Canvas.KEY_NUM1:
				return 0x0080;

			default:
				return 0x0000;
		}
	}

		/**
		 * Same bits as mapKeyCode, except that number keys 2, 4, 5, 6 and 8 map to 0, leaving only
		 * the negative codes to steer and confirm.
		 */
		private static int mapKeyCodeNoAlt(int key) {
		switch (key) {
			case -1:
			//up
				return 0x0001;

			case Canvas.KEY_NUM3:
				return 0x0002;

			case -5:
			//ok
				return 0x0100;

			case Canvas.KEY_POUND:
				return 0x0200;

			case Canvas.KEY_STAR:
				return 0x0800;

			case Canvas.KEY_NUM0:
				return 0x0400;

			case -7:
				return 0x2000;

			case -6:
				return 0x1000;

			case -3:
				return 0x0040;

			case -4:
				return 0x0004;

			case -2:
			//down
				return 0x0010;

			case Canvas.KEY_NUM9:
				return 0x0008;

			case Canvas.KEY_NUM7:
				return 0x0020;

			case Canvas.KEY_NUM1:
				return 0x0080;

			default:
				return 0x0000;
		}
	}
	public static boolean isLastKey(int key) {
		if (lastDigitKey == key) {
			return true;
		}
		return false;
	}

}
