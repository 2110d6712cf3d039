import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen-level drawing and menu state. The draw routines assume a 176x208 screen, and most images
 * are static so every instance shares them.
 */
public class GameScreen implements Runnable {

	public MenuItem[] panels;

	public static GameCanvas display;

	public static int mode = 0;

	private Dialog dialog;

	private PartyMember[] effects;

	public static Player player;

	public static boolean flyUnlocked = false;

	boolean ready;

	private static boolean pendingFlag = false;

	private static int idleTicks = 0;

	public static boolean paused = false;

	private int blinkTick;

	private final int itemCount;

	public static int frame = 0;

	private CharacterData[] characters;

	Skill uiState;

	public static int frameCounter = 0;

	public int itemIndex;

	public int lineOffset;

	public String[] body;

	public String pageTitle;

	private int color;

	private static final int[] colors = new int[] { 16777062, 16777062,
			16777062, 16777062, 16777062, 16777062 };

	private final int gridCols;

	private final int gridRows2;

	private final int cellSize;

	public static int animFrame;

	public static short budget = 5;

	private int screenId;

	private String infoText;

	private boolean smsSent;

	private static int menuType;

	public static Image barImage;

	public static Image attributeIcons;

	public static Image digitFont;

	public static Image bigNumberImage;

	public static Image mmsBackground;

	public static Image mmsMessage;

	public static Image expBar;

	private static int selectedMenuIndex = 0;

	private boolean exitRequested;

	public boolean isPaused;

	public static Image cornerImage;

	public static Image panelImage;

	public static Image arrowImage;

	public static Image skillIcon;

	public static Image barSheet;

	public static Image activeBackground;

	public static Image shopIcon;

	public static Image equipIcon;

	public static Image baseBackground;

	public static Image frameBorder;

	public static Image cardImage;

	public static Image tabImage;

	public static Image itemImage;

	public static Image itemFrame;

	public static Image backIcon;

	public static Image buttonHighlight;

	public static Image buttonImage;

	public static Image coverImage;

	public static Image overlayImage;

	public static Image background;

	public static Image thumbnailImage;

	public static Image extraImage;

	public static Image bottomBar;

	public static Image selectedEquipIcon;

	private static Image ribbonImage;

	private boolean needsReload;

	int lastPanel;

	private static Image frameTileImage;

	private static Image rangeImage2;

	private static Image cornerImage2;

	private static Image cornerImageAlt;

	public void drawEquipSlots(Graphics graphics, String[] labels,
			int index) {
		for (int row = 0; row < 4; ++row) {
			// The clip is reset to the full screen before each draw so that a clip left by an
			// earlier call cannot cut this one.
			graphics.setClip(0, 0, 176, 208);
			display.drawRegion(graphics, attributeIcons, 0, row * 11 + 33,
					23, 11, 0, 16, 92 + row * 26, 0);
			graphics.setClip(0, 0, 176, 208);
			drawNumberString(labels[row + 1], 42, 92 + row * 25 + 3,
					bigNumberImage, graphics);
		}
		display.drawRegion(graphics, attributeIcons, 0, 22, 23, 11, 0,
				16, 73, 0);
		graphics.setClip(0, 0, 176, 208);
		display.drawRegion(graphics, expBar, 0, 0, 112, 6, 0, 46, 77, 0);
		// labels[0] must read "current/total" with a non-zero total. A missing slash or a
		// non-number throws NumberFormatException, and a zero total divides by zero. For "31/120"
		// the bar is 30*112/120 = 28 px of 112.
		int current = Integer.parseInt(labels[0].substring(0, labels[0].indexOf("/")));
		int total = Integer.parseInt(labels[0].substring(labels[0].indexOf("/") + 1));
		int barWidth = Math.abs(current - 1) * 112 / total;
		graphics.setClip(0, 0, 176, 208);
		display.drawRegion(graphics, expBar, 0, 6, barWidth, 2, 0, 46, 79, 0);
		// digitFont holds 13 equal-width glyphs side by side, so one glyph is a thirteenth of the
		// image. With 8-px glyphs, "31/120" is 48 px wide and starts at 102 - 24 = 78, centred on
		// x = 102.
		int charWidth = digitFont.getWidth() / 13;
		int textLength = labels[0].length();
		graphics.setClip(0, 0, 176, 208);
		drawNumberString(labels[0], 102 - charWidth * textLength / 2, 70, digitFont, graphics);
		String[] names = new String[4];
		for (int col = 0; col < 4; ++col) {
			// An equipment value of -1 marks an empty slot and gets the fixed label. Any other
			// value indexes ItemDef2.items, and that entry must be an EquipmentDef or the cast
			// throws ClassCastException.
			if (characters[0].equipment[col] != -1) {
				names[col] = ((EquipmentDef) ItemDef2.items[characters[0].equipment[col]]).name;
			} else {
				names[col] = "\u6ca1\u6709\u88c5\u5907";
			}
		}
		for (int col = 0; col < 4; ++col) {
			graphics.setClip(0, 0, 176, 208);
			graphics.getFont().stringWidth(names[col]);
			int lineHeight = graphics.getFont().getHeight();
			graphics.setColor(16777062);
			// Each name is centred vertically in a 22-px cell, and the cells are 24 px apart.
			graphics.drawString(names[col], 92, 90 + (22 - lineHeight) / 2 + col * 24, 0);
		}
		graphics.setClip(0, 0, 176, 208);
		display.drawRegion(graphics, barSheet, 140, 0, 11, 11, 0, 83, 16, 0);
		graphics.setClip(0, 0, 176, 208);
		String text = Integer.toString(index);
		// The number is right-aligned so that its last glyph ends at x = 80, however many digits
		// it has.
		drawNumberString(text, -text.length() * digitFont.getWidth() / 13 + 80, 18, digitFont, graphics);
		// The two soft-key icons change sides when swappedSoftKeys is set.
		if (!GameCanvas.swappedSoftKeys) {
			display.drawRegion(graphics, attributeIcons, 0, 77, 23, 11, 0, 14, 189, 0);
			display.drawRegion(graphics, attributeIcons, 0, 88, 23, 11, 0, 139, 189, 0);
		} else {
			display.drawRegion(graphics, attributeIcons, 0, 88, 23, 11, 0, 14, 189, 0);
			display.drawRegion(graphics, attributeIcons, 0, 77, 23, 11, 0, 139, 189, 0);
		}
	}

	public static void drawPlayerCard(Graphics graphics, int slot, Image portrait,
			int extra, int[] stats) {
		if (portrait != null) {
			graphics.setClip(111, 8, 48, 50);
			display.drawRegion(graphics, portrait, 0, 0,
					portrait.getWidth(), portrait.getHeight(), 0,
					109 - 50 * (animFrame % 2), 8, 0);
			// This restores the full clip so later draws are not confined to the portrait window.
			graphics.setClip(0, 0, 176, 208);
		}
		graphics.setClip(0, 0, 176, 208);
		// barSheet is read as a row of 35-px cells, and slot picks one of them.
		display.drawRegion(graphics, barSheet, slot * 35, 0, 35,
				barSheet.getHeight(), 0, 17, 16, 0);
		for (int row = 0; row < 2; ++row) {
			graphics.setClip(0, 0, 176, 208);
			display.drawRegion(graphics, attributeIcons, 0, row * 11, 23,
					11, 0, 17, 31 + row * 13, 0);
		}
		drawStatBars(graphics, stats, 46, 33);
	}

	public static void drawStatBars(Graphics graphics, int[] stats, int x,
			int y) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setClip(0, 0, 176, 208);
		display.drawRegion(graphics, barImage, 1, 38, 48, 8, 0, 45, 33, 0);
		display.drawRegion(graphics, barImage, 1, 38, 48, 8, 0, 45, 49, 0);
		// stats is {current, max, current, max} for the two bars. A current value of zero or below
		// gives an empty bar. A positive current needs a non-zero max. For 30 of 120 the bar is
		// 30*44/120 = 11 px of 44.
		int hpWidth = stats[0] <= 0 ? 0 : stats[0] * 44 / stats[1];
		int mpWidth = stats[2] <= 0 ? 0 : stats[2] * 44 / stats[3];
		display.drawRegion(graphics, barImage, 16, 33, hpWidth, 4, 0, 47, 35, 0);
		display.drawRegion(graphics, barImage, 16, 29, mpWidth, 4, 0, 47, 51, 0);
	}

	public static void drawListMenu(Graphics graphics, String[] labels, String[] values,
			int selected, boolean showLeft, boolean showRight, int x, int y) {
		// This is loaded on first use if no earlier load has set it.
		if (panelImage == null) {
			panelImage = GameUtil.loadImage("/jm02.png");
		}
		int top = y;
		int left = x;
		// The same margin is kept on both sides. x = 10 gives width 156.
		int width = 176 - (left << 1);
		int textX = left + 6;
		int valueX = 176 - textX;
		// Text is centred vertically in a 26-px row. Rows step by 25, so neighbouring panels
		// overlap by 1 px.
		int textY = top + (26 - graphics.getFont().getHeight()) / 2;
		for (int row = 0; row < labels.length; ++row) {
			drawPanel(graphics, panelImage, left, top + row * 25, width,
					26);
		}
		for (int row = 0; row < labels.length; ++row) {
			// The selected row is drawn in 0xFFFF66 and the others in 0xFF9933. The same scheme is
			// used in every list below.
			if (selected != row) {
				graphics.setColor(16750899);
			} else {
				graphics.setColor(16777062);
			}
			drawAlignedText(graphics, labels[row], textX + 11, textY
					+ row * 25, 0);
			// Values are right-aligned against a margin that mirrors the left text margin.
			drawAlignedText(graphics, values[row], valueX - 11 - graphics.getFont().stringWidth(values[row]),
					textY + row * 25, 0);
		}
		drawToggleIcon(graphics, showLeft, showRight, true);
	}

	public static void drawToggleIcon(Graphics graphics, boolean showA, boolean showB,
			boolean compact) {
		if (arrowImage == null) {
			arrowImage = GameUtil.loadImage("/jm18.png");
		}
		int startY = 169;
		int y;
		if (compact) {
			y = 169;
		} else {
			y = 189;
		}
		// bob the arrow up and down over a six-tick cycle
		int phase = idleTicks % 6;
		// Over phases 0..5 the offsets are 0,1,1,2,2,1.
		if (phase >= 1 && phase <= 2 || phase > 4 && phase <= 6) {
			++y;
		} else if (phase > 2 && phase <= 4) {
			y += 2;
		}
		// showA wins when both flags are set. With neither set, nothing is drawn.
		if (showA) {
			drawAlignedImage(graphics, arrowImage, 0, 0, arrowImage
					.getWidth(), arrowImage.getHeight(), 8372, 88, y, 18);
		} else if (showB) {
			drawAlignedImage(graphics, arrowImage, 0, 0, arrowImage
					.getWidth(), arrowImage.getHeight(), 0, 88, y, 18);
		}
	}

	public static void drawBackground(Graphics graphics) {
		drawPanel(graphics, cornerImage, 0, 0, 176, 208);
	}

	public static void drawMessageBox(Graphics graphics, String text, int color) {
		drawPanel(graphics, panelImage, 17, 74, 142, 36);
		graphics.setColor(color);
		drawAlignedText(graphics, text, 88, 92, 3);
	}

	public static void drawPanel(Graphics graphics, Image image, int x, int y,
			int width, int height) {
		graphics.setClip(0, 0, 176, 208);
		// The caller's colour is saved and restored so the panel fill does not change the colour
		// of the text drawn next.
		int color = graphics.getColor();
		graphics.setColor(6697728);
		graphics.fillRect(x, y, width, height);
		drawSmallFrame(graphics, x, y, width, height);
		graphics.setColor(color);
	}

	public static void drawConfirmButtons(Graphics graphics, int x, int y,
			int width, int height, int margin) {
		graphics.setColor(16777062);
		if (!GameCanvas.swappedSoftKeys) {
			drawAlignedText(graphics, "\u786e\u5b9a", x + margin, y + height
					- margin, 36);
			drawAlignedText(graphics, "\u53d6\u6d88", x + width - margin, y
					+ height - margin, 40);
		} else {
			drawAlignedText(graphics, "\u53d6\u6d88", x + margin, y + height
					- margin, 36);
			drawAlignedText(graphics, "\u786e\u5b9a", x + width - margin, y
					+ height - margin, 40);
		}
	}

	public static void drawOptionMenu(Graphics graphics, String[] items,
			int selected) {
		int top = 66;
		if (mode == 0) {
			top = 96;
		}
		// Subtraction binds before the shift. With top 96 (mode 0) this gives 66. With top 66 it
		// gives 81.
		int startY = (208 - top >> 1) + 10;
		drawInfoPanel(graphics);
		if (mode == 0) {
			for (int index = 0; index < items.length; ++index) {
				if (selected != index) {
					graphics.setColor(16750899);
				} else {
					graphics.setColor(16777062);
				}
				drawAlignedText(graphics, items[index], 88, startY + index
						* 24 + 11, 3);
			}
		} else if (menuType != 3) {
			// Outside mode 0, unless menuType is 3, the last item is never drawn.
			for (int index = 0; index < items.length - 1; ++index) {
				if (selected != index) {
					graphics.setColor(16750899);
				} else {
					graphics.setColor(16777062);
				}
				drawAlignedText(graphics, items[index], 88, startY + index
						* 24 + 11, 3);
			}
		} else {
			// Only the menuType 3 path records the selection in the static selectedMenuIndex.
			selectedMenuIndex = selected;
			for (int index = 0; index < items.length; ++index) {
				if (selected != index) {
					graphics.setColor(16750899);
				} else {
					graphics.setColor(16777062);
				}
				drawAlignedText(graphics, items[index], 88, startY + index
						* 24 + 11, 3);
			}
		}
	}

	public static void drawSubMenu(Graphics graphics, String[] labels,
			int selected) {
		drawInfoPanel(graphics);
		for (int index = 0; index < labels.length; ++index) {
			if (selected != index) {
				graphics.setColor(16750899);
			} else {
				graphics.setColor(16777062);
			}
			drawAlignedText(graphics, labels[index], 88, 74 + index * 24
					+ 11, 3);
		}
	}

	public static void drawInfoDialog(Graphics graphics, String title, String body) {
		drawPanel(graphics, panelImage, 18, 29, 140, 150);
		graphics.setColor(16777215);
		drawAlignedText(graphics, title, 88, 45, 3);
		graphics.setColor(16750899);
		// A wrap width of 122 keeps the lines inside the 140-px panel that starts at x = 18.
		String[] lines = GameUtil.wrapText(body, 122);
		for (int index = 0; index < lines.length; ++index) {
			drawAlignedText(graphics, lines[index], 27, 72 + index * 24, 5);
		}
		drawAlignedImage(graphics, backIcon, 0, 0, backIcon.getWidth(),
				backIcon.getHeight(), 0, 151, 172, 40);
	}

	public void triggerPending() {
		if (flyUnlocked) {
			exitRequested = true;
		}
	}

	public void drawPendingNotice(Graphics graphics) {
		graphics.setColor(0);
		// Each request is handled once: exitRequested is cleared after the message and result are
		// set. setResult(17) runs whether or not budget is negative.
		if (exitRequested && flyUnlocked) {
			if (budget < 0) {
				showMessage("\u60a8\u5f53\u524d\u6ca1\u6709\u7075\u77f3", 2, 10);
			} else {
				resetTurnState();
				showMessage("\u5df2\u4f7f\u7528\u9a7e\u96fe\u817e\u4e91\u672f", 2, 10);
			}
			setResult(17);
			exitRequested = false;
			if (GameCanvas.isSoftLeft()) {
				exitRequested = false;
			}
		}
	}

	/**
	 * Zeroes the counter of every entry of type 0, then flips Config.flyMode.
	 */
	public void resetTurnState() {
		Config[] configs = dialog.entries;
		for (int index = 0; index < configs.length; ++index) {
			if (configs[index].type == 0) {
				configs[index].counter = 0;
			}
		}
		if (Config.flyMode) {
			Config.flyMode = false;
		} else {
			Config.flyMode = true;
		}
	}


	/**
	 * This does nothing while a page is already showing, so calling it again does not rewind the
	 * text.
	 */
	public void initText() {
		if (!isPaused) {
			itemIndex = 3;
			lineOffset = 0;
			color = colors[0];
			body = GameUtil.wrapText(GameUtil.texts[Constants.textIds[7]], 136);
			pageTitle = GameUtil.texts[0];
			isPaused = true;
		}
	}

	public void drawText(Graphics graphics) {
		if (isPaused) {
			boolean hasIcon = itemIndex < Config.icons.length;
			if (hasIcon && itemIndex < Config.icons.length
					&& Config.icons[itemIndex] != null) {
			}
			String[] lines = new String[2];
			// Two lines are shown per page. Slots past the end of body are filled with empty
			// strings.
			for (int i = 0; i < 2; ++i) {
				if (i + lineOffset >= body.length) {
					lines[i] = "";
				} else {
					lines[i] = body[i + lineOffset];
				}
			}
			drawPopup(graphics, pageTitle, lines, color);
			if (GameCanvas.isConfirm()) {
				// Confirm advances one page. With 5 lines the pages start at 0, 2 and 4. The next
				// confirm resets the offset to 0 and clears isPaused, which ends the display.
				lineOffset += 2;
				if (lineOffset >= body.length) {
					lineOffset = 0;
					isPaused = false;
				}
			}
		}
	}

	private void loadCoreImages() {
		backIcon = GameUtil.loadImage("/jm22.png");
		ribbonImage = GameUtil.loadImage("/jm21.png");
		cornerImage = GameUtil.loadImage("/jm001.png");
		panelImage = GameUtil.loadImage("/jm02.png");
		frameTileImage = GameUtil.loadImage("/range1.png");
		rangeImage2 = GameUtil.loadImage("/range2.png");
		cornerImage2 = GameUtil.loadImage("/corner2.png");
		cornerImageAlt = GameUtil.loadImage("/corner22.png");
		attributeIcons = GameUtil.loadImage("/shuxing.png");
		// drawEquipSlots and drawPlayerCard read these images, and this method loads them only
		// when screenId is 2.
		if (screenId == 2) {
			bigNumberImage = GameUtil.loadImage("/artnumbig.png");
			barSheet = GameUtil.loadImage("/jm006.png");
			digitFont = GameUtil.loadImage("/artnum.png");
		}
	}

	public void loadMenuImages() {
		// The two MMS images are loaded once and kept. The others are reloaded on every call.
		if (mmsBackground == null) {
			mmsBackground = GameUtil.loadImage("/MMSbg.png");
		}
		if (mmsMessage == null) {
			mmsMessage = GameUtil.loadImage("/MMSmsg.png");
		}
		arrowImage = GameUtil.loadImage("/jm18.png");
		// This makes an alias of baseBackground, not a copy. If baseBackground is still null here,
		// this stays null too.
		activeBackground = baseBackground;
		bottomBar = GameUtil.loadImage("/jm19.png");
		cardImage = GameUtil.loadImage("/jm24.png");
		buttonImage = GameUtil.loadImage("/jm23.png");
	}

	private void loadStageImages(int stage, int variant) {
		// (-1, -1) loads the full set. Other stages load a subset and set needsReload; stage 1
		// loads nothing but still sets it.
		if (stage == -1 && variant == -1) {
			arrowImage = GameUtil.loadImage("/jm18.png");
			cardImage = GameUtil.loadImage("/jm24.png");
			barSheet = GameUtil.loadImage("/jm006.png");
			baseBackground = GameUtil.loadImage("/jm05.png");
			activeBackground = baseBackground;
			frameBorder = GameUtil.loadImage("/jm16.png");
			bottomBar = GameUtil.loadImage("/jm19.png");
			shopIcon = GameUtil.loadImage("/jm14.png");
			equipIcon = GameUtil.loadImage("/jm15.png");
			selectedEquipIcon = equipIcon;
			skillIcon = GameUtil.loadImage("/jm04.png");
			buttonImage = GameUtil.loadImage("/jm23.png");
			tabImage = GameUtil.loadImage("/jm20.png");
			itemImage = GameUtil.loadImage("/jm07.png");
			itemFrame = GameUtil.loadImage("/jm08.png");
		} else {
			if (stage != 1) {
				if (stage == 2) {
					arrowImage = GameUtil.loadImage("/jm18.png");
					shopIcon = GameUtil.loadImage("/jm14.png");
					equipIcon = GameUtil.loadImage("/jm15.png");
					if (variant == 0) {
						barSheet = GameUtil.loadImage("/jm06.png");
						baseBackground = GameUtil.loadImage("/jm05.png");
						activeBackground = baseBackground;
						frameBorder = GameUtil.loadImage("/jm16.png");
						buttonHighlight = GameUtil.loadImage("/jm17.png");
						bottomBar = GameUtil.loadImage("/jm19.png");
					} else if (variant == 1) {
						cardImage = GameUtil.loadImage("/jm24.png");
						skillIcon = GameUtil.loadImage("/jm04.png");
						buttonImage = GameUtil.loadImage("/jm23.png");
					}
				} else if (stage == 3) {
					equipIcon = GameUtil.loadImage("/jm15.png");
					arrowImage = GameUtil.loadImage("/jm18.png");
					cardImage = GameUtil.loadImage("/jm24.png");
					buttonImage = GameUtil.loadImage("/jm23.png");
				}
			}
			needsReload = true;
		}
	}

	private void loadCoverImages() {
		coverImage = GameUtil.loadImage("/jm28.png");
		background = GameUtil.loadImage("/coversmall_176.png");
	}

	private void unloadCoverImages() {
		// Dropping the references lets these images be garbage-collected.
		coverImage = null;
		overlayImage = null;
		thumbnailImage = null;
		background = null;
		extraImage = null;
	}

	public void drawLandingNotice(Graphics graphics) {
		graphics.setColor(0);
		if (exitRequested && flyUnlocked) {
			if (budget < 0) {
				showMessage("\u60a8\u5f53\u524d\u6ca1\u6709\u7075\u77f3", 2, 10);
			} else {
				showMessage("\u65e0\u6cd5\u964d\u843d\u6b64\u5904", 2, 10);
			}
			setResult(17);
			exitRequested = false;
			if (GameCanvas.isSoftLeft()) {
				exitRequested = false;
			}
		}
	}

	public void drawStopNotice(Graphics graphics) {
		graphics.setColor(0);
		if (exitRequested && flyUnlocked) {
			if (budget < 0) {
				showMessage("\u60a8\u5f53\u524d\u6ca1\u6709\u7075\u77f3", 2, 10);
			} else {
				resetTurnState();
				showMessage("\u5df2\u505c\u6b62\u9a7e\u96fe\u817e\u4e91\u672f", 2, 10);
			}
			setResult(17);
			exitRequested = false;
			if (GameCanvas.isSoftLeft()) {
				exitRequested = false;
			}
		}
	}

	/**
	 * Returns 0 while waiting, 1 when the message is sent and 2 when sending fails or the user
	 * cancels. Soft-left in the same tick turns even a success into 2.
	 */
	public int sendSms() {
		int result = 0;
		if (GameCanvas.isConfirm()) {
			if (GameUtil.sendMessage(21)) {
				int index = 0;
				// Money and stones are credited only when sending succeeds.
				player.money += GameUtil.smsMoney;
				// budget is a short, and compound assignment narrows without warning, so a large
				// total wraps around.
				budget += GameUtil.smsStones[index];
				smsSent = true;
				infoText = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
				result = 1;
			} else {
				result = 2;
				infoText = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
			}
		}
		if (GameCanvas.isSoftLeft()) {
			result = 2;
		}
		return result;
	}

	public void drawSkillUseText(Graphics graphics) {
		graphics.setColor(0);
		String line1 = "\u9006\u5929\u6280\u80fd\u4f7f\u7528\u65f6";
		int lineGap = 7;
		String line2 = new StringBuffer().append("\u9700\u8981").append(GameUtil.pillCount).append("\u9897\u9006\u5929\u4e39").toString();
		int rowGap = 7;
		int baseX = 0;
		int originY = 0;
		int padding = 0;
		int textX = baseX + 38;
		int textY = originY + 70;
		int boxWidth = 100;
		// This centres the text in a 90-px-high box. The two lines sit 11 px above and below that
		// centre.
		int centerY = textY + (90 / 2 - graphics.getFont().getHeight() / 2);
		int iconX = textX + 20;
		int buttonY = centerY + 45;
		int buttonWidth = boxWidth - 40;
		int buttonMargin = 5;
		int buttonGap = 11;
		graphics.translate(0, 0);
		drawInfoPanel(graphics);
		graphics.translate(0, 0);
		graphics.setColor(16777062);
		graphics.drawString(line1, textX + (boxWidth / 2 - graphics
				.getFont().stringWidth(line1) / 2), centerY - buttonGap, 0);
		graphics.drawString(line2, textX + (boxWidth / 2 - graphics
				.getFont().stringWidth(line2) / 2), centerY + buttonGap, 0);
	}

	private void drawIntroPanel(Graphics graphics) {
		drawPanel(graphics, cornerImage, 0 + 18, 0 + 70, 140, 90);
	}

	private void drawAttackProgress(Graphics graphics) {
		graphics.setColor(16777062);
		String label = "\u51b2\u7a74\u4e2d";
		int labelGap = 3;
		int baseX = 0;
		int originY = 0;
		int textX = baseX + 38;
		int textY = originY + 70;
		int boxWidth = 100;
		int labelY = textY + (90 / 2 - graphics
				.getFont().getHeight() / 2) - 25;
		int barX = textX + 20;
		int barY = labelY + 45;
		int barMaxWidth = boxWidth - 40;
		int barHeight = 5;
		graphics.setColor(16777062);
		graphics.drawString(label, (176 - graphics.getFont()
				.stringWidth(label)) / 2, labelY, 0);
		// The 100s cancel, leaving lastPanel*100/60 with integer division, so 30 gives 50. The
		// filled bar is lastPanel px wide against a 60-px outline.
		int percent = 100 * lastPanel * 100 / 60 / 100;
		graphics.drawString(new StringBuffer().append(percent)
				.append("%").toString(), (208 - graphics
				.getFont().stringWidth(new StringBuffer().append(percent)
				.append("%").toString())) / 2, labelY + 20, 0);
		graphics.setColor(16711680);
		graphics.fillRect(barX, barY, lastPanel, barHeight);
		graphics.setColor(0);
		graphics.drawRect(barX, barY, barMaxWidth, barHeight);
	}

	public void drawBuySuccess(Graphics graphics) {
		graphics.setColor(0);
		String text = "\u8d2d\u4e70\u6210\u529f";
		int textGap = 4;
		int baseX = 0;
		int originY = 0;
		int originX = 0;
		int textX = originY + 38;
		int textY = originX + 70;
		int boxWidth = 100;
		int centerY = textY + (90 / 2 - graphics.getFont().getHeight() / 2);
		int iconX = textX + 20;
		int buttonY = centerY + 45;
		int buttonWidth = boxWidth - 40;
		int buttonMargin = 5;
		int buttonGap = 11;
		drawSmsPanel(graphics);
		graphics.setColor(16777062);
		graphics.drawString(text, (176 - graphics.getFont().stringWidth(text)) / 2, 98, 0);
	}

	public void drawBuyFailure(Graphics graphics) {
		graphics.setColor(0);
		String text = "\u8d2d\u4e70\u5931\u8d25";
		int textGap = 4;
		int baseX = 0;
		int originY = 0;
		int textX = baseX + 38;
		int textY = originY + 70;
		int boxWidth = 100;
		int centerY = textY + (90 / 2 - graphics.getFont().getHeight() / 2);
		drawSmsPanel(graphics);
		graphics.setColor(16777062);
		graphics.drawString(text, (176 - graphics.getFont().stringWidth(text)) / 2, 98, 0);
	}
}
