import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable {
	public MenuItem[] dialogs;

	public static GameCanvas screen;
	public static int frame = 0;
	public static int frameCounter = 0;
	public static int bannerY = 130;
	public static short budget = 5;
	public static int activeTab = 0;
	public static int animFrame;
	public static boolean paused = false;
	public static Image barSheet;
	public static Image expBar;
	public static Image equipIconSheet;
	public static Image[] frames;
	public static Image barSegment;
	public static Image barEnd;
	public static Image cornerImage;
	public static Image arrowImage;
	public static Image attributeIcons;
	public static Image mmsBackground;
	public static Image mmsMessage;

	public static Player player;

	public static short lowLimit;
	public static short midLimit;
	public static short highLimit;
	public short pageSize = 256;

	public static short maxLimit;

	boolean inited;

	private static boolean loaded = false;
	private final int offX3;
	private final int offX4;
	public int oY2;
	public final int item;
	public int oX3;
	private String infoText;
	private String[] infoLines;
	private boolean smsSent;
	private final int oY3;
	private final int oY5;
	private int selectedLevel;
	public static int[] requiredValues = new int[15];
	private int firstVisible;
	private int lastVisible;
	private int pageIndex;
	private static String incompleteLabel = "\u672a\u5b8c\u6210";
	private static String doneText = "\u5df2\u5b8c\u6210";
	private static String equippingText = "\u88c5\u5907\u4e2d";
	public static int[] playerStats = new int[5];
	private StringBuffer descriptionBuffer;
	public static String[] skillDescriptions = new String[15];
	private int matchedIndex;

	private static Image maskImage;
	private static int marqueeX = 202;
	private int screenState;
	int oY4;
	private int[] itemIndices;
	private String state4Text;
	private String state5Text;
	private String state0Text;
	private String state2Text;
	private String scrollText;
	private int scrollTop;
	private int selectedIndexInPage;
	private boolean justEntered;
	private int tabIndex2;

	private static Image frameTileImage;
	private static Image frameTileImage2;
	private static Image cornerImage2;
	private static Image cornerImageAlt;

	private void paintState(Graphics g) {
		switch (screenState) {
			case 0:
				drawMainPanel(g);
				// In state 0 the info panel is painted only while the post-SMS message is pending.
				if (justEntered) {
					drawInfoPanel(g);
					drawWrappedText(g, state0Text, 8, 64, 160, 100, 11);
				}
				break;
			case 1:
				drawMainPanel(g);
				drawInfoPanel(g);
				drawWrappedText(g, state0Text, 8, 64, 160, 100, 11);
				break;
			case 2:
				drawMainPanel(g);
				drawInfoPanel(g);
				drawWrappedText(g, state2Text, 8, 64, 160, 100, 11);
				break;
			case 3:
				paintDialogBottom(infoLines);
				break;
			case 4:
				drawMainPanel(g);
				drawInfoPanel(g);
				drawWrappedText(g, state4Text, 8, 64, 160, 100, 11);
				break;
			case 5:
				drawMainPanel(g);
				drawInfoPanel(g);
				drawWrappedText(g, state5Text, 8, 64, 160, 100, 11);
				break;
		}
	}

	private void processSmsSend() {
		if (GameCanvas.isConfirm()) {
			if (GameUtil.sendSms(21)) {
				int smsCost = 0;
				// On success, the player gets money and the first reward entry is added to budget.
				// The short field narrows implicitly on +=.
				player.money += GameUtil.smsMoney;
				budget += GameUtil.smsRewards[smsCost];
				smsSent = true;
				infoText = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
				// On success, the player goes back to the list with justEntered set, so the result
				// is shown once and the next confirm is swallowed.
				oY2 = 1;
				screenState = 0;
				justEntered = true;
			} else {
				infoText = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
				oY2 = 2;
			}
			// The sub-state is set to 2 on both success and failure.
			setSubState(2);
		}
		if (GameCanvas.isSoftLeft()) {
			screenState = 0;
		}
	}

	private void drawMainPanel(Graphics g) {
		drawBackground2(g);
		g.setClip(0, 0, 176, 208);
		g.setColor(16750899);
		g.drawLine(5, 50, 170, 50);
		g.drawLine(5, 51, 170, 51);
		if (!GameCanvas.swappedSoftKeys) {
			screen.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 14, 189, 0);
			screen.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 138, 189, 0);
		} else {
			screen.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 14, 189, 0);
			screen.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 138, 189, 0);
		}
		int tab = 0;
		while (tab < 4) {
			screen.drawRegion(g, equipIconSheet, 16 * tab, 0, 16, 16, 0, 25 + tab * 36, 19, 0);
			if (tab == tabIndex2) {
				g.setColor(16750899);
				g.drawRect(25 + tab * 36 - 1, 18, 18, 18);
				g.drawRect(25 + tab * 36 - 2, 17, 18, 18);
			}
			g.setClip(0, 0, 176, 208);
			++tab;
		}
		g.setClip(0, 0, 176, 208);
		// The gap is chosen so four rows plus 20px of padding fill 104px. For example, a 12px font
		// gives (104-48-20)/3 = 12.
		int lineGap = (104 - g.getFont().getHeight() * 4 - 20) / 3;
		// This clip hides rows scrolled above scrollTop or pushed below the visible window.
		g.setClip(0, 62, 176, 84);
		int row = 0;
		// Each of the four tabs owns a quarter of shopItemIds; itemIndices maps a row of the
		// current tab into the full array.
		while (row < GameUtil.shopItemIds.length / 4) {
			if (row != selectedIndexInPage) {
				g.setColor(16750899);
			} else {
				g.setColor(16777062);
			}
			String label = ((ItemDef) ItemTable.items[GameUtil.shopItemIds[itemIndices[row]]]).name;
			g.drawString(label, (176 - g.getFont().stringWidth(label)) / 2,
					62 + (row - scrollTop) * (lineGap + g.getFont().getHeight()), 0);
			++row;
		}
		g.setColor(16750899);
		g.setClip(0, 0, 176, 208);
		g.drawLine(5, 162, 170, 162);
		g.drawLine(5, 163, 170, 163);
		g.setClip(20, 165, 136, 40);
		g.setColor(16750899);
		// The marquee moves 8px per paint. Once the text's right end passes the clip's left edge
		// (20), it restarts at 156, the clip's right edge (20+136).
		marqueeX -= 8;
		String text = scrollText;
		g.drawString(text, marqueeX, 165, 0);
		int textWidth = g.getFont().stringWidth(text);
		if (marqueeX < 20 - textWidth) {
			marqueeX = 156;
		}
		g.setClip(0, 0, 176, 208);
		// The arrow position flips only when the sixth row (index 5) is selected.
		boolean onRight = selectedIndexInPage == 5;
		boolean onLeft = !onRight;
		if (onRight) {
			screen.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 127,
					152 + animFrame % 3, 0);
		}
		if (onLeft) {
			screen.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 180, 127,
					152 + animFrame % 3, 0);
		}
	}

	private void updateScreen() {
		switch (screenState) {
			case 0:
				scrollText = ((ItemDef) ItemTable.items[GameUtil.shopItemIds[itemIndices[selectedIndexInPage]]]).description;
				if (GameCanvas.isConfirm()) {
					// The first confirm after returning from the SMS result only dismisses the
					// info panel that state 0 shows while justEntered is set.
					if (justEntered) {
						justEntered = false;
						return;
					}
					boolean hasEquip = false;
					// With no equipment at all, state 1 is shown directly and the matching loop is
					// skipped.
					if (player.equipIds.length == 0) {
						screenState = 1;
						return;
					}
					// The loop does not break, so matchedIndex ends at the last matching slot.
					for (int k = 0; k < player.equipIds.length; ++k) {
						if (player.equipIds[k] != GameUtil.shopEquipIds[selectedIndexInPage + tabIndex2 * 6]) {
							continue;
						}
						hasEquip = true;
						matchedIndex = k;
					}
					if (!hasEquip) {
						screenState = 1;
						return;
					}
					// Buying costs 3 budget, so below that the flow goes to state 5 (the SMS
					// offer) instead of state 2.
					if (budget >= 3) {
						screenState = 2;
					} else {
						screenState = 5;
					}
				}
				if (GameCanvas.isSoftLeft()) {
					// The equip icon sheet is freed before the two SMS images are loaded;
					// resetSelection reloads it.
					releaseEquipIcon();
					if (mmsBackground == null) {
						mmsBackground = GameUtil.loadImage("/MMSbg.png");
					}
					if (mmsMessage == null) {
						mmsMessage = GameUtil.loadImage("/MMSmsg.png");
					}
					setSubMode(0, false);
				}
				if (GameCanvas.isPressed(1)) {
					// Up moves both the scroll window and the selection by one, each clamped at 0.
					if (scrollTop > 0) {
						--scrollTop;
					}
					if (selectedIndexInPage > 0) {
						--selectedIndexInPage;
					}
				}
				if (GameCanvas.isPressed(16)) {
					// Down lets scrollTop advance until the last four rows are visible. Selection
					// stops at the last row of the tab.
					if (scrollTop < GameUtil.shopItemIds.length / 4 - 4) {
						++scrollTop;
					}
					if (selectedIndexInPage < GameUtil.shopItemIds.length / 4 - 1) {
						++selectedIndexInPage;
					}
				}
				// Changing tab resets the selection and scroll, then rebuilds itemIndices. For
				// example, with 24 items (6 per tab), tab 2 maps row 0 to index 12.
				if (GameCanvas.isPressed(64) && tabIndex2 > 0) {
					--tabIndex2;
					selectedIndexInPage = 0;
					scrollTop = 0;
					int i = 0;
					int count = GameUtil.shopItemIds.length / 4;
					while (i < count) {
						itemIndices[i] = i + tabIndex2 * (GameUtil.shopItemIds.length / 4);
						++i;
					}
				}
				if (GameCanvas.isPressed(4) && tabIndex2 < 3) {
					++tabIndex2;
					selectedIndexInPage = 0;
					scrollTop = 0;
					int i = 0;
					int count = GameUtil.shopItemIds.length / 4;
					while (i < count) {
						itemIndices[i] = i + tabIndex2 * (GameUtil.shopItemIds.length / 4);
						++i;
					}
				}
				break;
			case 1:
				if (!GameCanvas.isConfirm() && !GameCanvas.isSoftLeft()) {
					break;
				}
				screenState = 0;
				break;
			case 2:
				if (GameCanvas.isConfirm()) {
					// Safe to subtract only because state 2 is reachable only when budget >= 3 was
					// checked in state 0.
					budget -= 3;
					player.addItem(GameUtil.shopItemIds[itemIndices[selectedIndexInPage]]);
					player.useEquip(GameUtil.shopEquipIds[itemIndices[selectedIndexInPage]]);
					screenState = 4;
					// maxLimit is read back as playerStats[4] by refreshEquipStatus.
					++GameScreen.maxLimit;
				}
				if (GameCanvas.isSoftLeft()) {
					screenState = 0;
				}
				break;
			case 3:
				if (GameCanvas.isConfirm()) {
					// processSmsSend checks isConfirm again itself, so it must run in the same
					// update as the key press.
					processSmsSend();
				}
				if (GameCanvas.isSoftLeft()) {
					screenState = 0;
				}
				break;
			case 4:
				if (!GameCanvas.isConfirm() && !GameCanvas.isSoftLeft()) {
					break;
				}
				screenState = 0;
				break;
			case 5:
				// The text is rewrapped every update, at 146px, for state 3's dialog to paint.
				infoLines = GameUtil.wrapText(
						"\u83b7\u5f97\u9006\u5929\u4e3920\u9897\uff01\u8d60\u795e\u79d8\u793c\u7269\uff01\u53d1\u90011\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\u53ea\u97002\u5143\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u8baf\u8d39\u3002|\u5ba2\u670d\u7535\u8bdd\uff1a|010-00000000",
						146);
				if (GameCanvas.isConfirm()) {
					screenState = 3;
				}
				if (!GameCanvas.isSoftLeft()) {
					break;
				}
				screenState = 0;
				break;
		}
	}

	/**
	 * Edges are tiled in whole 5px steps (w/5 and h/5 tiles). The 11px corners are drawn last so
	 * they cover the tile ends.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		int i = 0;
		int maxW = w / 5;
		while (i < maxW) {
			screen.drawRegion(g, frameTileImage, 0, 0, 5, 5, 0, x + i * 5, y, 0);
			screen.drawRegion(g, frameTileImage, 5, 0, 5, 5, 0, x + i * 5,
					y + h - 5, 0);
			++i;
		}
		i = 0;
		int maxH = h / 5;
		while (i < maxH) {
			screen.drawRegion(g, frameTileImage, 10, 0, 5, 5, 0, x, y + i * 5, 0);
			screen.drawRegion(g, frameTileImage, 15, 0, 5, 5, 0, x + w - 5,
					y + i * 5, 0);
			++i;
		}
		screen.drawRegion(g, cornerImage, 0, 0, 11, 11, 0, x, y, 0);
		screen.drawRegion(g, cornerImage, 0, 0, 11, 11, 8192, x + w - 11, y, 0);
		screen.drawRegion(g, cornerImage, 0, 0, 11, 11, 8372, x, y + h - 11, 0);
		screen.drawRegion(g, cornerImage, 0, 0, 11, 11, 180, x + w - 11, y + h - 11,
				0);
	}

	/**
	 * Same layout as drawFrame with 4px edge tiles, 10px corners at top-left and bottom-right, and
	 * 5px corners at the other two.
	 */
	public static void drawSmallFrame(Graphics g, int x, int y, int w, int h) {
		int i = 0;
		int maxW = w / 4;
		while (i < maxW) {
			screen.drawRegion(g, frameTileImage2, 0, 0, 4, 4, 0, x + i * 4, y, 0);
			screen.drawRegion(g, frameTileImage2, 0, 0, 4, 4, 0, x + i * 4,
					y + h - 4, 0);
			++i;
		}
		i = 0;
		int maxH = h / 4;
		while (i < maxH) {
			screen.drawRegion(g, frameTileImage2, 4, 0, 4, 4, 0, x, y + i * 4, 0);
			screen.drawRegion(g, frameTileImage2, 4, 0, 4, 4, 0, x + w - 4,
					y + i * 4, 0);
			++i;
		}
		screen.drawRegion(g, cornerImage2, 0, 0, 10, 10, 0, x, y, 0);
		screen.drawRegion(g, cornerImageAlt, 0, 0, 5, 5, 8192, x + w - 5, y, 0);
		screen.drawRegion(g, cornerImageAlt, 0, 0, 5, 5, 8372, x, y + h - 5, 0);
		screen.drawRegion(g, cornerImage2, 0, 0, 10, 10, 180, x + w - 10, y + h - 10,
				0);
	}

	public static void drawEmptyPanel(Graphics g, int x, int y, int w, int h, int color) {
	}

	// The digit sheet holds 13 equal cells: 0-9, '/', '+', '-'
	public static void drawNumberString(String str, int x, int y, Image img, Graphics g) {
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		int charW = imgW / 13;
		int charH = imgH;
		g.setClip(0, 0, 240, 320);
		int i = 0;
		while (i < str.length()) {
			String ch = str.substring(i, i + 1);
			g.setClip(x + i * charW, y, charW, charH);
			if (ch.equals("/")) {
				// '/', '+' and '-' sit in cells 10, 11 and 12, after the ten digits.
				g.drawImage(img, x + (i - 10) * charW, y, 0);
			} else if (ch.equals("+")) {
				g.drawImage(img, x + (i - 11) * charW, y, 0);
			} else if (ch.equals("-")) {
				g.drawImage(img, x + (i - 12) * charW, y, 0);
			} else {
				// Each glyph is drawn by clipping to one cell and shifting the whole sheet left by
				// the digit's cell index. For example, '7' at i=2 clips at x+2*charW and draws the
				// sheet at x-5*charW. Any character other than a digit, '/', '+' or '-' makes
				// parseInt throw NumberFormatException.
				g.drawImage(img, x + (i - Integer.parseInt(ch)) * charW, y, 0);
			}
			++i;
		}
		g.setClip(0, 0, 240, 320);
	}

	public static void drawNumberStringClipped(String str, int x, int y, Image img, Graphics g,
			int viewW, int viewH) {
		// Same cell trick as drawNumberString, but the cell width comes from viewW instead of the
		// image width, so the caller must pass the full sheet width.
		int charW = viewW / 13;
		int charH = viewH;
		g.setClip(0, 0, 240, 320);
		int i = 0;
		while (i < str.length()) {
			String ch = str.substring(i, i + 1);
			g.setClip(x + i * charW, y, charW, charH);
			if (ch.equals("/")) {
				g.drawImage(img, x + (i - 10) * charW, y, 0);
			} else if (ch.equals("+")) {
				g.drawImage(img, x + (i - 11) * charW, y, 0);
			} else if (ch.equals("-")) {
				g.drawImage(img, x + (i - 12) * charW, y, 0);
			} else {
				g.drawImage(img, x + (i - Integer.parseInt(ch)) * charW, y, 0);
			}
			++i;
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Lines wrap at w - 2*margin (160 and 11 give 138px). Each line starts margin+1 below y, one
	 * font height apart.
	 */
	public static void drawWrappedText(Graphics g, String text, int x, int y, int w, int pad, int margin) {
		String[] lines = GameUtil.wrapText(text, w - 2 * margin);
		g.setClip(0, 0, 240, 320);
		int i = 0;
		while (i < lines.length) {
			g.setColor(16777062);
			g.drawString(lines[i], x + margin, y + margin + i * g.getFont().getHeight() + 1, 0);
			++i;
		}
		g.setClip(0, 0, 240, 320);
	}

	public static void drawWrappedTextIndented(Graphics g, String text, int x, int y, int w, int pad, int margin) {
		String[] lines = GameUtil.wrapText(text, w - 2 * margin);
		g.setClip(0, 0, 240, 320);
		int i = 0;
		while (i < lines.length) {
			g.setColor(16777062);
			// The indent is fixed at 15px rather than following margin.
			g.drawString(lines[i], x + 15, y + margin + i * g.getFont().getHeight() + 1, 0);
			++i;
		}
		g.setClip(0, 0, 240, 320);
	}

	public static void drawWrappedTextColored(Graphics g, String text, int x, int y, int w, int pad, int margin,
			int color) {
		String[] lines = GameUtil.wrapText(text, w - 2 * margin);
		g.setClip(0, 0, 240, 320);
		int i = 0;
		while (i < lines.length) {
			g.setColor(color);
			g.drawString(lines[i], x + margin, y + margin + i * g.getFont().getHeight() + 1, 0);
			++i;
		}
		g.setClip(0, 0, 240, 320);
	}

	public void drawBackground2(Graphics g) {
		g.setClip(0, 0, 176, 208);
		// Black fills the whole screen first; the inner fill leaves a 1px black border around it.
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(6697728);
		g.fillRect(1, 1, 174, 206);
		drawInsetFrame(g, 0, 0, 176, 208);
		g.setClip(0, 0, 176, 208);
	}

	public void drawInsetFrame(Graphics g, int x, int y, int w, int h) {
		GameScreen.drawFrame(g, x + 1, y + 1, w - 2, h - 2);
	}

	public static void drawSmsPanel(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(6697728);
		g.fillRect(8, 83, 160, 61);
		GameScreen.drawSmallFrame(g, 8, 83, 160, 61);
		if (!GameCanvas.swappedSoftKeys) {
			if (!GameCanvas.swappedSoftKeys) {
				screen.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 19, 128, 0);
				screen.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 134, 128, 0);
			} else {
				screen.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 19, 128, 0);
				screen.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 134, 128, 0);
			}
		}
	}

	public static void drawConfirmPanel(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(6697728);
		g.fillRect(8, 69, 160, 89);
		GameScreen.drawSmallFrame(g, 8, 69, 160, 89);
		if (!GameCanvas.swappedSoftKeys) {
			screen.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 19, 141, 0);
			screen.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 134, 141, 0);
		} else {
			screen.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 19, 141, 0);
			screen.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 134, 141, 0);
		}
	}

	public static void drawInfoPanel(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(6697728);
		g.fillRect(8, 64, 160, 100);
		GameScreen.drawSmallFrame(g, 8, 64, 160, 100);
		if (!GameCanvas.swappedSoftKeys) {
			screen.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 19, 146, 0);
			screen.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 134, 146, 0);
		} else {
			screen.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 19, 146, 0);
			screen.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 134, 146, 0);
		}
	}

	public void loadImages() {
		// barSheet is always reloaded, while the other sheets load only if they are not already
		// held.
		barSheet = GameUtil.loadImage("/jm006.png");
		if (expBar == null) {
			expBar = GameUtil.loadImage("/jingyan.png");
		}
		if (equipIconSheet == null) {
			equipIconSheet = GameUtil.loadImage("/equipicon.png");
		}
		frames = new Image[4];
		frames[0] = GameUtil.loadImage("/jm11.png");
		frames[1] = GameUtil.loadImage("/jm12.png");
		frames[2] = GameUtil.loadImage("/jm13.png");
		frames[3] = GameUtil.loadImage("/jm014.png");
	}

	/**
	 * Call this only after loadImages. frames is null afterwards, so a second call throws
	 * NullPointerException.
	 */
	public void releaseImages() {
		barSheet = null;
		expBar = null;
		equipIconSheet = null;
		GameScreen.frames[0] = null;
		GameScreen.frames[1] = null;
		GameScreen.frames[2] = null;
		GameScreen.frames[3] = null;
		GameScreen.frames = null;
	}

	public void loadPackImages() {
		if (maskImage == null) {
			maskImage = GameUtil.loadImage("/packicon.png");
		}
		barSheet = GameUtil.loadImage("/jm006.png");
	}

	public void releasePackImages() {
		maskImage = null;
		barSheet = null;
	}

	public void initScreen() {
		firstVisible = 0;
		lastVisible = 3;
		pageIndex = 0;
		barSheet = GameUtil.loadImage("/jm006.png");
	}

	public void releaseMainImage() {
		barSheet = null;
	}

	public void loadSkillImages() {
		if (barSegment == null) {
			barSegment = GameUtil.loadImage("/jm48.png");
		}
		if (barEnd == null) {
			barEnd = GameUtil.loadImage("/jm49.png");
		}
	}

	public void releaseSkillImages() {
		barSegment = null;
		barEnd = null;
	}

	public void refreshEquipStatus() {
		// The 15 entries form five groups of three, and entry i compares against playerStats[i/3].
		// For example, entry 7 uses highLimit.
		GameScreen.playerStats[0] = GameScreen.lowLimit;
		GameScreen.playerStats[1] = GameScreen.midLimit;
		GameScreen.playerStats[2] = GameScreen.highLimit;
		GameScreen.playerStats[3] = ((PlayerTeam) player).roles[0].level;
		GameScreen.playerStats[4] = GameScreen.maxLimit;
		// 256 means no entry is marked as equipping.
		if (pageSize != 256) {
			skillDescriptions[pageSize] = equippingText;
		}
		// The description is built before the status loop below, so it uses statuses from the
		// previous refresh.
		descriptionBuffer.delete(0, descriptionBuffer.length());
		descriptionBuffer.append(GameUtil.achievementTitles[selectedLevel / 3]);
		descriptionBuffer.append(GameScreen.requiredValues[selectedLevel]);
		// Group 3 compares against the first role's level and takes a different unit suffix from
		// the count-based groups.
		if (selectedLevel / 3 == 3) {
			descriptionBuffer.append("\u7ea7\uff0c");
		} else {
			descriptionBuffer.append("\u6b21\uff0c");
		}
		if (GameScreen.skillDescriptions[selectedLevel].equals(incompleteLabel)) {
			descriptionBuffer.append(String.valueOf(String.valueOf(GameScreen.skillDescriptions[selectedLevel]))
					+ "\uff0c");
			descriptionBuffer
					.append("\u8ddd\u5b8c\u6210\u8fd8\u5dee"
							+ (GameScreen.requiredValues[selectedLevel] - GameScreen.playerStats[selectedLevel / 3]));
			if (selectedLevel / 3 == 3) {
				descriptionBuffer.append("\u7ea7\u3002");
			} else {
				descriptionBuffer.append("\u6b21\u3002");
			}
		} else {
			descriptionBuffer.append(String.valueOf(String.valueOf(GameScreen.skillDescriptions[selectedLevel]))
					+ "\u3002");
		}
		int i = 0;
		while (i < 15) {
			if (pageSize == i) {
				GameScreen.skillDescriptions[i] = equippingText;
			} else if (GameScreen.requiredValues[i] > GameScreen.playerStats[i / 3]) {
				GameScreen.skillDescriptions[i] = incompleteLabel;
			} else {
				GameScreen.skillDescriptions[i] = doneText;
			}
			++i;
		}
	}

	public void resetSelection() {
		if (equipIconSheet == null) {
			equipIconSheet = GameUtil.loadImage("/equipicon.png");
		}
		tabIndex2 = 0;
		selectedIndexInPage = 0;
		scrollTop = 0;
		int i = 0;
		// This rebuilds the row mapping for tab 0 after the selection is reset.
		int count = GameUtil.shopItemIds.length / 4;
		while (i < count) {
			itemIndices[i] = i + tabIndex2 * (GameUtil.shopItemIds.length / 4);
			++i;
		}
	}

	public void releaseEquipIcon() {
		equipIconSheet = null;
	}
}
