import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable {

	public MenuItem[] panels;

	public static int cursorStep = 0;

	public static Player player;

	Scene scene;

	private final int originX;

	private final int originY;

	boolean enabled;

	private static boolean flag = false;

	private static int idleTicks = 0; // 计数器

	private static int lastKeyState = -1;

	private int fadeStep;

	private int bottomOffset;

	private final int baseWidth;

	private final int panelTop;

	private final int panelWidth;

	private final int panelHeight;

	private final int maxItems;

	private final int rowSpacing;

	private int menuCursor;

	private final int mapWidth;

	public final int capacity;

	public static int sceneIndex = 0;

	private int cursorX2;

	private int cursorY2;

	private final int buttonLeft;

	private final int buttonTop;

	private final int buttonWidth;

	private final int buttonHeight;

	private final int buttonGap;

	private final int hintY;

	private final int hintX;

	private int columnOffset;

	private int loadTimer;

	private final int bottomY;

	public static short budget = 5;

	private static String purchasePrompt = "";

	private int dialogY;

	private int pressCount2;

	private Image bannerImage;

	private Image iconImage;

	public static final int[] columnOffsets = {
		0, 10, 17, 21, 24, 26
	};

	public int[] menuOrder;

	private String message;

	private int screenMode;

	private int previousScreenMode;

	private final String[] mainMenuItems;

	private final String[] shopMenuItems;

	private final String[] messageTexts;

	private int firstVisible;

	private int lastVisible;

	public static int category = 0;

	public static int activeTab = 0;

	private int mainMenuCursor;

	private int itemCursor;

	private int visibleCount;

	private int actionCursor;

	int buyCount;

	private String statusText;

	public static int backgroundColor = 0x663300;

	public static Image barImage;

	public static Image attributeIcons;

	public static Image digitFont;

	public static Image bigNumberImage;

	public static Image cornerImage;

	public static Image panelImage;

	public static Image barSheet;

	public static Image equipIcon;

	public static Image cardImage;

	public static Image buttonImage;

	public static Image bottomBar;

	private int menuState;

	private void handleStageInput() {
		if (GameCanvas.isSoftLeft()) {
			enterMode(3);
			GameCanvas.useLegacyKeys = true;
			// Leaving the stage drops these static images. Each use site reloads the ones it needs
			// when it finds them null, as with jm19 below.
			bottomBar = null;
			bannerImage = null;
			iconImage = null;
			barImage = null;
			attributeIcons = null;
			digitFont = null;
			bigNumberImage = null;
			barSheet = null;
		}

		if (GameCanvas.isLastKey('1')) {
			dialogY = 0;
			pressCount2 = 1;
		}
		if (GameCanvas.isLastKey('2')) {
			dialogY = 1;
			pressCount2 = 1;
		}
		if (GameCanvas.isLastKey('3')) {
			dialogY = 2;
			// Row 3 opens the normal dialog when priceLevel is 0, or when priceLevel is 1 while
			// supportStep is below 3. Any other level shows the final support text as a message
			// instead.
			if (GameUtil.priceLevel != 0 && (GameUtil.priceLevel != 1 || GameUtil.supportStep >= 3)) {
				message = GameUtil.supportTexts[2];
				pressCount2 = 2;
			} else {
				pressCount2 = 1;
			}
		}
		if (GameCanvas.isLastKey('4')) {
			dialogY = 3;
			if (GameUtil.expRate < 4) {
				pressCount2 = 1;
			} else {
				// dialogY is 3 here, so this reads entry 4, the same message handleStagePurchase
				// shows once expRate reaches 4.
				message = purchaseMessages[dialogY + 1];
				pressCount2 = 2;
			}
		}
		if (GameCanvas.isLastKey('5')) {
			enterMode(3);
			GameCanvas.useLegacyKeys = true;
			bottomBar = null;
			bannerImage = null;
			iconImage = null;
			barImage = null;
			attributeIcons = null;
			digitFont = null;
			bigNumberImage = null;
			barSheet = null;
		}
		if (GameCanvas.isLastKey('6')) {
			// bottomBar may have been released on an earlier exit, so it is reloaded before row 5
			// is shown.
			if (bottomBar == null) {
				bottomBar = GameUtil.loadImage("/jm19.png");
			}
			dialogY = 5;
			menuState = 0;
			pressCount2 = 1;
		}
		if (GameCanvas.isLastKey('7')) {
			dialogY = 6;
			pressCount2 = 1;
		}

		// 循环
		for (int i = 0; i < 7; i++) {
			// Each tick the selected row's entry steps up toward columnOffsets.length - 1 (5) and
			// every other entry steps back to 0, so the values stay within 0..5. menuOrder needs
			// at least 7 entries.
			if (i == dialogY && menuOrder[i] < columnOffsets.length - 1) {
				menuOrder[i]++;
			}
			if (i != dialogY && menuOrder[i] != 0) {
				menuOrder[i]--;
			}
		}
		if (GameCanvas.isConfirm()) {
			switch (dialogY) {
				case 0:
				pressCount2 = 1;
				break;
				case 1:
				case 6:
				pressCount2 = 1;
				menuState = 0;
				break;
				case 2:
				if (GameUtil.priceLevel != 0 && (GameUtil.priceLevel != 1 || GameUtil.supportStep >= 3)) {
					message = GameUtil.supportTexts[2];
					pressCount2 = 2;
					break;
				}
				pressCount2 = 1;
				break;
				case 3:
				if (GameUtil.expRate >= 4) {
					message = purchaseMessages[dialogY + 1];
					pressCount2 = 2;
				} else
					pressCount2 = 1;
				break;
				case 4:
				enterMode(3);
				GameCanvas.useLegacyKeys = true;
				bottomBar = null;
				bannerImage = null;
				iconImage = null;
				barImage = null;
				attributeIcons = null;
				digitFont = null;
				bigNumberImage = null;
				barSheet = null;
				break;
				case 5:
				if (bottomBar == null) {
					bottomBar = GameUtil.loadImage("/jm19.png");
				}
				pressCount2 = 1;
				break;
				default:
				break;
			}
		}

		if (GameCanvas.isPressed(16)
			|| GameCanvas.isPressed(4)) {
			dialogY++;
		}
		if (GameCanvas.isPressed(1)
			|| GameCanvas.isPressed(64)) {
			dialogY--;
		}
		dialogY = clampBetween(dialogY, 0, menuLabels2.length - 1); // 限制
	}

	private void drawFrame(Graphics graphics) {
		drawMenuGrid(graphics);
	}

	private void handleStagePurchase() {
		if (GameCanvas.isConfirm()) {
			switch (dialogY) {
				case 0:
				{
					int tily = 0;
					// A full budget refuses before any SMS is sent. tily is always 0, so a
					// successful purchase adds budgetSteps[0].
					if (budget == GameUtil.budgetLimit) {
						message = "\u9006\u5929\u4e39\u8d85\u8fc7\u4e0a\u9650";
					} else if (GameUtil.sendSms(21)) {
						player.money += GameUtil.bonusMoney;
						// Caps the budget at budgetLimit; the cast is needed because budget is a
						// short.
						if (budget + GameUtil.budgetStep >= GameUtil.budgetLimit) {
							budget = (short) GameUtil.budgetLimit;
						} else {
							budget += GameUtil.budgetSteps[tily];
						}
						message = purchaseMessages[dialogY];
					} else {
						message = "\u9006\u5929\u4e39\u8d2d\u4e70\u5931\u8d25";
					}
					pressCount2 = 2;
					break;
				}
				case 1:
				if (GameUtil.sendSms(11)) {
					if (budget + GameUtil.budgetStep >= GameUtil.budgetLimit) {
						budget = (short) GameUtil.budgetLimit;
					} else {
						budget += GameUtil.budgetStep;
					}
					player.money += 9999;
					message = purchaseMessages[dialogY];
				} else {
					message = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
				}
				pressCount2 = 2;
				break;
				case 2:
				if (GameUtil.supportStep < 3) {
					if (GameUtil.sendSms(11)) {
						GameUtil.supportStep++;
						if (budget + GameUtil.budgetStep >= GameUtil.budgetLimit) {
							budget = (short) GameUtil.budgetLimit;
						} else {
							budget += GameUtil.budgetStep;
						}
						// Persists the incremented supportStep right away, so the 3-purchase limit
						// holds across sessions.
						saveProgress(4);
						message = purchaseMessages[dialogY];
					} else {
						message = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
					}
				} else {
					message = GameUtil.supportTexts[2];
				}
				pressCount2 = 2;
				break;
				case 3:
				if (GameUtil.expRate < 4) {
					if (GameUtil.sendSms(11)) {
						player.money += GameUtil.bonusMoney;
						if (budget + GameUtil.budgetStep >= 99) {
							budget = 99;
						} else {
							budget += GameUtil.budgetStep;
						}
						message = purchaseMessages[dialogY];
						// Doubling means a value of 2 reaches the cap of 4 after one more
						// purchase, and a value of 1 needs two. After that the branch at 363
						// refuses.
						GameUtil.expRate *= 2;
						saveProgress(4);
						if (GameUtil.expRate == 2) {
							message = purchaseMessages[dialogY];
						} else if (GameUtil.expRate == 4) {
							message = purchaseMessages[dialogY + 1];
						}
					} else {
						message = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
					}
				} else {
					message = "\u5df2\u7ecf\u5f00\u542f\u6700\u9ad8\u7ecf\u9a8c";
				}
				pressCount2 = 2;
				break;
				case 6:
				enterMode(1);
				GameCanvas.useLegacyKeys = true;
				bottomBar = null;
				bannerImage = null;
				iconImage = null;
				barImage = null;
				attributeIcons = null;
				digitFont = null;
				bigNumberImage = null;
				barSheet = null;
				break;
				default:
				break;
			}
		}
		// Row 5 runs its own update every tick, and soft-left does not close it here, so that
		// screen handles its own back key.
		if (dialogY == 5) {
			updateLearnState();
		}
		// 关闭
		if (GameCanvas.isSoftLeft() && dialogY != 5) {
			pressCount2 = 0;
		}
	}

	private void drawStageMessage(Graphics graphics) {
		String lines[] = null;
		if (dialogY != 5) {
			if (dialogY == 2) {
				if (GameUtil.supportStep < 3) {
					StringBuffer buffer = new StringBuffer();
					buffer.append(purchasePrompt);
					// Indexes supportTexts[supportStep - 1], so this branch needs supportStep
					// between 1 and 2.
					buffer.append(GameUtil.supportTexts[GameUtil.supportStep - 1]);
					buffer.append("|\u5ba2\u670d\u7535\u8bdd\uff1a|010-00000000");
					lines = GameUtil.splitLines(buffer.toString(), 156);
					paintDialogBottom(lines);
				} else {
					message = GameUtil.supportTexts[2];
					pressCount2 = 2;
				}
			} else {
				lines = GameUtil.splitLines(rewardMessages[dialogY], 156);
				paintDialogBottom(lines);
			}
		} else {
			drawLearnState(graphics);
		}
	}

	private void clearMessageOnInput() {
		if (GameCanvas.isSoftLeft() || GameCanvas.isConfirm()) {
			pressCount2 = 0;
		}
	}

	private void drawDialogText(Graphics graphics) {
		drawMessageBox(graphics, message, 0xff9933);
	}

	/**
	 * Screen modes: 0 main menu, 1 and 4 item list, 2 buy/detail submenu, 3 item detail, 5
	 * quantity, 6 status message, 7 SMS offer.
	 */
	private void updateCurrentScreen() {
		// 更新input
		switch (screenMode) {
			default:
			break;
			case 0:
			updateMainMenu();
			break;
			case 1:
			updateItemList();
			break; // 展示物品
			case 2:
			updateItemAction();
			break;
			case 3:
			updateReturnToList();
			break;
			case 4:
			updateItemList();
			break;
			case 5:
			updateBuyCount();
			break;
			case 6:
			updateBuyResult();
			break;
			case 7:
			updateSmsResult();
			break;
		}
		return;
	}

	private void drawCurrentScreen(Graphics graphics) {
		// 更新show
		switch (screenMode) {
			default:
			break;
			case 0:
			drawMainMenu(graphics);
			break;
			case 1:
			drawItemList(graphics);
			break;
			case 2:
			drawItemAction(graphics);
			break;
			case 3:
			drawItemDetail(graphics);
			break;
			case 4:
			drawItemList(graphics);
			break;
			case 5:
			drawBuyCount(graphics);
			break;
			case 6:
			drawStatusText(graphics);
			break;
			case 7:
			drawHelpText(graphics);
			break;
		}
	}

	/**
	 * previousScreenMode always records the mode being left, and updateBuyResult returns to it. So
	 * callers set a mode before switching to 6 to choose where dismissing the status message
	 * lands.
	 */
	private void setScreenMode(int mode, boolean resetCursor) {
		previousScreenMode = screenMode;
		screenMode = mode;
		if (!resetCursor) {
			return;
		}
		switch (screenMode) {
			default:
			break;
			case 0:
			mainMenuCursor = 0;
			break; // main cursor0
			case 1:
			itemCursor = 0;
			firstVisible = 0;
			// Shows at most visibleCount + 1 rows: with 3 items and visibleCount 5 this is 2, and
			// with 10 items it is 5. An empty list gives -1.
			lastVisible = GameUtil.shopLists[category * 2].length < visibleCount + 1 ? (GameUtil.shopLists[category * 2].length - 1) : visibleCount;
			break;
			case 2:
			actionCursor = 0;
			break;
			case 5:
			buyCount = 1;
			break; // count1
		}
	}

	private void updateMainMenu() {
		if (GameCanvas.isSoftLeft()) {
			enterMode(3);
			barImage = null;
			attributeIcons = null;
			digitFont = null;
			bigNumberImage = null;
			barSheet = null;
			equipIcon = null;
		}
		// The list screens draw these images, so they are loaded before entering mode 1.
		if (GameCanvas.isConfirm()) {
			switch (mainMenuCursor) {
				default:
				break;
				case 0:
				if (cardImage == null) {
					cardImage = GameUtil.loadImage("/jm24.png");
				}
				if (equipIcon == null) {
					equipIcon = GameUtil.loadImage("/jm15.png");
				}
				if (buttonImage == null) {
					buttonImage = GameUtil.loadImage("/jm23.png");
				}
				setScreenMode(1, true);
				break;
				case 1:
				enterMode(3);
				break;
			}
		}
		if (GameCanvas.isPressed(1)) {
			mainMenuCursor--;
		}
		if (GameCanvas.isPressed(16)) {
			mainMenuCursor++;
		}
		mainMenuCursor = clampBetween(mainMenuCursor, 0, mainMenuItems.length - 1);
	}

	private void drawMainMenu(Graphics graphics) {
		paintFrame(false);
		drawPanel(graphics, panelImage, 10 + 31, 16 + 48, 150 - 56, 15 + 64);
		graphics.setColor(0xffffff);
		drawAlignedText(graphics, "\u6b22\u8fce\u5149\u4e34", 63 + 25, 74 - 1, 18);
		for (int i = 0; i < mainMenuItems.length; i++) {
			if (i != mainMenuCursor) {
				graphics.setColor(0xff9933);
			} else {
				graphics.setColor(0xffff66);
			}
			drawAlignedText(graphics, mainMenuItems[i], 160 - 72, 91 + 8 + 16 * i, 18);
		}
	}

	private void updateItemList() {
		if (GameCanvas.isPressed(1)) {
			itemCursor--;
			// The cursor is clamped first, and the visible window then shifts by one row, so the
			// window keeps its size.
			itemCursor = GameUtil.clamp(itemCursor, 0, GameUtil.shopLists[category * 2].length - 1);
			if (itemCursor < firstVisible) {
				firstVisible--;
				lastVisible--;
			}
		}
		if (GameCanvas.isPressed(16)) {
			itemCursor++;
			itemCursor = GameUtil.clamp(itemCursor, 0, GameUtil.shopLists[category * 2].length - 1);
			if (itemCursor > lastVisible) {
				firstVisible++;
				lastVisible++;
			}
		}
		if (GameCanvas.isConfirm()) {
			setScreenMode(2, true);
		}
		if (GameCanvas.isSoftLeft()) {
			setScreenMode(0, false);
		}
		return;
	}

	private void drawItemList(Graphics graphics) {
		drawItemGrid(graphics);
	}

	private void drawMoneyBar(Graphics graphics, boolean showBar) {
		drawBackground(graphics);
		drawGlyphText(graphics, String.valueOf(player.money));
	}

	private void drawItemGrid(Graphics graphics) { // 物品列表
		// An empty shop list draws nothing at all, not even the money bar.
		if (GameUtil.shopLists[category * 2].length <= 0) {
			return;
		}

		ItemStats defs[] = null;
		short list[] = GameUtil.shopLists[category * 2];
		boolean flag = category != 18;
		if (category == 18) {
			flag = false;
		}
		if (activeTab == 1) {
			defs = ItemCatalog.items;
		} else if (activeTab == 0) {
			defs = ItemDef2.items;
		}
		drawMoneyBar(graphics, flag);
		String as[] = new String[lastVisible - firstVisible + 1];
		String as4[] = new String[lastVisible - firstVisible + 1];
		int j = 0;
		int k = 0;
		for (int i = firstVisible; i <= lastVisible; i++) {
			as[j] = ((ItemInfo) defs[list[i]]).name;
			// Integer division truncates: a base value of 150 at 80 percent costs 120, and 15 at
			// 33 percent costs 4.
			int price = (defs[list[i]].baseValue * GameUtil.pricePercents[GameUtil.priceLevel]) / 100;
			as4[j] = new StringBuffer().append(price).append("\u91d1\u94b1").toString();
			if (itemCursor == i) {
				k = j;
			}
			j++;
		}
		// These say whether the cursor has items above it (not at the first) and below it (not at
		// the last).
		boolean flag2 = itemCursor != 0;
		boolean flag3 = itemCursor != list.length - 1;
		drawListMenu(graphics, as, as4, k, flag3, flag2, 20, 20);
	}

	private void updateItemAction() {
		if (GameCanvas.isPressed(1)) {
			actionCursor--;
		}
		if (GameCanvas.isPressed(16)) {
			actionCursor++;
		}
		actionCursor = clampBetween(actionCursor, 0, shopMenuItems.length - 1);
		if (GameCanvas.isConfirm()) {
			// Mode 5 is only entered with a positive limit, which keeps buyCount's upper bound at
			// 1 or more.
			int stock = player.getBuyLimit(GameUtil.shopLists[category * 2][itemCursor], activeTab);
			switch (actionCursor) {
				default:
				break;
				case 0:
				if (stock <= 0) {
					// Passing through mode 1 first makes the out-of-stock message return to the
					// item list rather than the action menu.
					setScreenMode(1, false);
					statusText = messageTexts[2];
					setScreenMode(6, true);
					return;
				}
				setScreenMode(5, true);
				break;
				case 1:
				setScreenMode(3, true);
				break;
			}
		}
		if (GameCanvas.isSoftLeft()) {
			setScreenMode(1, false);
		}
	}

	private void drawItemAction(Graphics graphics) {
		drawItemList(graphics);
		graphics.translate(0, 0);
		drawSubMenu(graphics, shopMenuItems, actionCursor);
		graphics.translate(0, 0);
	}

	private void updateReturnToList() {
		if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
			setScreenMode(2, false);
		}
	}

	private void drawItemDetail(Graphics graphics) {
		drawItemList(graphics);

		ItemStats defs[] = null;
		short list[] = GameUtil.shopLists[category * 2];
		if (activeTab == 1) {
			defs = ItemCatalog.items;
		} else if (activeTab == 0) {
			defs = ItemDef2.items;
		}
		graphics.translate(0, 0);
		drawInfoDialog(graphics, ((ItemInfo) defs[list[itemCursor]]).name,
			((ItemInfo) defs[list[itemCursor]]).description);
		graphics.translate(0, 0);
	}

	private void updateBuyCount() {
		if (GameCanvas.isDown()) {
			buyCount--;
			// buyCount stays between 1 and the player's buy limit for the selected item.
			buyCount = (buyCount < 1) ? 1 : buyCount;
		}
		if (GameCanvas.isUp()) {
			buyCount++;
			int count = player.getBuyLimit(GameUtil.shopLists[category * 2][itemCursor], activeTab);
			buyCount = (buyCount > count) ? count : buyCount;
		}
		if (GameCanvas.isSoftLeft()) {
			setScreenMode(2, false);
		}
		if (GameCanvas.isConfirm()) {
			ItemStats defs[] = null;
			short list[] = GameUtil.shopLists[category * 2];
			if (activeTab == 1) {
				defs = ItemCatalog.items;
			} else if (activeTab == 0) {
				defs = ItemDef2.items;
			}
			int price = (defs[list[itemCursor]].baseValue * GameUtil.pricePercents[GameUtil.priceLevel]) / 100;
			int total = price * buyCount;
			short id = list[itemCursor];
			// Money is checked against the full total before any item is added, and is deducted
			// only after the items are added.
			if (player.money >= total) {
				if (activeTab == 1) {
					player.addCatalogItem(id, (short) buyCount);
				} else if (activeTab == 0) {
					player.addItem(id, (short) buyCount);
				}
				player.money -= total;
				setScreenMode(1, false);
				statusText = messageTexts[0];
				setScreenMode(6, true);
			} else {
				// Passing through mode 7 first means dismissing the "not enough money" message
				// lands on the SMS offer screen.
				setScreenMode(7, true);
				statusText = messageTexts[1];
				setScreenMode(6, true);
			}
		}
	}

	private void drawBuyCount(Graphics graphics) {
		drawItemList(graphics);
		ItemStats defs[] = null;
		short list[] = GameUtil.shopLists[category * 2];
		if (activeTab == 1) {
			defs = ItemCatalog.items;
		} else if (activeTab == 0) {
			defs = ItemDef2.items;
		}
		int count = player.getBuyLimit(GameUtil.shopLists[category * 2][itemCursor], activeTab);
		boolean flag = buyCount != 1;
		boolean flag2 = buyCount != count;
		int price = (defs[list[itemCursor]].baseValue * GameUtil.pricePercents[GameUtil.priceLevel]) / 100;
		graphics.translate(0, 0);
		drawBuyPanel(graphics, buttonImage, ((ItemInfo) defs[list[itemCursor]]).name, String.valueOf(buyCount), String.valueOf(buyCount * price), flag, flag2);
		graphics.translate(0, 0);
	}

	private void updateBuyResult() {
		if (GameCanvas.isSoftLeft() || GameCanvas.isConfirm()) {
			setScreenMode(previousScreenMode, false);
		}
	}

	private void drawStatusText(Graphics graphics) {
		drawItemList(graphics);
		drawMessageBox(graphics, statusText, 0xffff66);
	}

	private void updateSmsResult() {
		if (GameCanvas.isConfirm()) {
			// Confirm here sends the SMS and adds 9999 money; no item is bought on this path.
			boolean smsSent = GameUtil.sendSms(11);
			if (smsSent) {
				player.money += 9999;
				// Both outcomes pass through mode 5, so dismissing the result returns to the
				// buy-count screen.
				setScreenMode(5, false);
				statusText = messageTexts[0];
				setScreenMode(6, true);
			} else {
				setScreenMode(5, false);
				statusText = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
				setScreenMode(6, true);
			}
		}
		if (GameCanvas.isSoftLeft()) {
			setScreenMode(5, false);
		}
	}

	private void drawHelpText(Graphics graphics) {
		drawItemList(graphics);
		String lines[] = GameUtil.splitLines(rewardMessages[1], 156);
		graphics.translate(0, 0);
		paintDialogBottom(lines);
		graphics.translate(0, 0);
	}

	private void drawCharacterAnim(Graphics graphics) {
		int off = 2;
		int off2 = 176;
		int y = 78 + 24;
		// A 6-tick sway: state 0 draws at 2/176, states 1, 2 and 5 at 1/177, and states 3 and 4 at
		// 0/178, so the two images move apart and back.
		int state = idleTicks % 6;
		if ((state >= 1 && state <= 2) || (state > 4 && state <= 6)) {
			off--;
			off2++;
		} else if (state > 2 && state <= 4) {
			off -= 2;
			off2 += 2;
		}
		drawAlignedImage(graphics, bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight(), 0, off, y, 3 + 2);
		drawAlignedImage(graphics, bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight(), 8192, off2, y, 8 + 1);
	}

	private void drawBuyPanel(Graphics graphics, Image iconImage, String name, String count, String price, boolean canMinus, boolean canPlus) {
		StringBuffer sb = new StringBuffer();
		sb.append("\u603b\u4ef7");
		sb.append(":  ");
		sb.append(price);
		sb.append(" \u91d1\u94b1");
		drawPanel(graphics, panelImage, 10 + 8, 48 + 9, 150 - 10, 15 + 78);
		graphics.setColor(0xff9933);
		drawAlignedText(graphics, name, 63 + 25, 74 - 9 + 0, 18);
		graphics.setColor(0xffff66);
		drawAlignedText(graphics, count, 83 - 15, 65 + 21, 18);
		graphics.setColor(0xff9933);
		drawAlignedText(graphics, "\u4e2a", 99 - 1, 64 + 22, 20);
		drawAlignedText(graphics, sb.toString(), 63 + 25, 90 + 18, 18);
		if (iconImage != null) {
			if (canMinus) {
				drawAlignedImage(graphics, iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), 0, 48, 91 + 1, 0x14);
			}
			if (canPlus) {
				drawAlignedImage(graphics, iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), 8372, 78, 91 + 1, 0x14);
			}
		}
	}

	/**
	 * Static, and it shares the static cursorStep. Top is (208 - 145) >> 1 = 31, because
	 * subtraction binds tighter than the shift, so rows start at 41. The panel height at 849 comes
	 * from the previous call's row count: after a 4-row call the next panel is 41 + 3*21 + 10 =
	 * 114 tall, while the very first call (cursorStep 0) gets 30.
	 */
	public static void drawOptionList(Graphics graphics, String items[],
		int selected) {
		int width = 44;
		int top = 208 - 145 >> 1;
		int innerWidth = 176 - (width << 1);
		int start = top + 10;
		// the panel height uses the row count left over from the previous call
		drawPanel(graphics, cornerImage, 13, top, 150, start + (cursorStep - 1) * 21 + 10);
		// When the loop ends cursorStep equals items.length, and that is the value the next call
		// sizes its panel with.
		cursorStep = 0;
		do {
			if (cursorStep >= items.length) {
				break;
			}
			if (selected != cursorStep) {
				graphics.setColor(0xff9933);
			} else {
				graphics.setColor(0xffff66);
			}
			drawAlignedText(graphics, items[cursorStep], 63 + 25, start + cursorStep * 21 + 10, 3);
			cursorStep++;
		} while (true);
	}

	public void drawPanelFrame(Graphics graphics, int itemsRow[][],
		Image icons[], Image iconOverlay) {
		graphics.setColor(backgroundColor);
		// Clips to the bottom strip (y 144..208) while filling it, then restores the full 176x208
		// clip so later drawing is not cut off.
		graphics.setClip(0, 144, 176, 64);
		graphics.fillRect(0, 144, 176, 64);
		drawBorderBox(graphics, 0, 144, 176, 64);
		graphics.setClip(0, 0, 176, 208);

		drawStageRows(graphics, icons, iconOverlay, itemsRow, 0, 144 + 11);
	}

}
