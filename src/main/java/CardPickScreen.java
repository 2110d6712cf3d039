/*
 * Runs a twelve-card prize board. The constructor lays twelve slots clockwise around a 4×4 ring,
 * loads the icon strip and deals reward ids 0–11 to the slots at random. update() drives a small
 * state machine. In the idle state, handleInput moves the cursor and spends 3 from
 * GameScreen.budget to start a timed spin. The spin stops on a randomly chosen slot, and
 * grantReward pays out that slot's reward. paint() draws the current state; paintBoard shows the
 * ring, the budget and a scrolling description of the card under the cursor. When the budget is
 * short, the screen offers a purchase through GameUtil.sendSms(21).
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardPickScreen {

	/**
	 * Reward ids used as case labels in the switches; fourMark, sixMark and tenMark also serve as
	 * slot offsets in the constructor.
	 */
	private final int zeroMark= 0;
	private final int twoMark=2;
	private final int fourMark=4;
	private final int sixMark=6;
	private final int eightMark=8;
	private final int tenMark=10;
	
	/**
	 * Scrolling descriptions for the three experience rewards, chosen in handleInput from the
	 * reward id under the cursor.
	 */
	private final String expBonus500Text = "每个角色的经验值立即增加500!";
	private final String expBonus2000Text = "每个角色的经验值立即增加2000!";
	private final String expBonus10000Text = "每个角色的经验值立即增加10000!";

	/** 每张卡片对应的图标序号*/
	private int[] cardKinds =
	{
		0,
		0,
		1,
		1,
		0,
		2,
		4,
		4,
		3,
		3,
		5,
		4
	};
	/** 光标*/
	private final int cursorStart = 1;
	private final int cursorStep=1;
	/** 高*/
	private final int gridHeight = 160;
	private final int maxTries = 3;
	
	/**
	 * Wrap threshold: the text restarts once scrollX + width falls below this x, the left edge of
	 * the 20..156 clip.
	 */
	private final int textMargin=20;
	private String hintText = "每次消耗3颗逆天丹！";
	private final int scrollStep = 5;
	/**
	 * Starts at 200, right of the clip, so the first pass enters from off screen; each later pass
	 * restarts at 136.
	 */
	private int scrollX = 200;
	
	/** 初始化状态*/
	private final int stateIdle = 0;
	/** 获得状态*/
	private final int stateRewardView = 1;
	/** 购买成功*/
	private final int stateBought = 2;
	/** 购买失败*/
	private final int stateFailed = 3;
	/** 逆天丹不足*/
	private final int stateNotEnough = 4;

	/** 状态*/
	private int state;
	/** 卡片条目*/
	public int[][] cards = new int[12][3];
	/** 滚动文本*/
	private String scrollText = new String("");
	/** 游戏屏幕*/
	private GameScreen game;
	/** 卡片条目宽度*/
	private int cardWidth =25;
	/** 卡片条目高度*/
	private int cardHeight=25;
	/** 卡片获得图标*/
	private Image cardIcon;
	/** 掉落等待*/
	private boolean rewardPending;
	/** 卡片条目编号*/
	public  int selectedIndex;
	/** 揭示延迟(ms)*/
	private final int revealDelayMs = 3000;
	/** 揭示开始时间*/
	private long revealStartMs;
	/** 光标*/
	private int cursor;
	/** 旋转*/
	private final int spinCount = 3;
	/** gapX*/
	private int gapX;
	/** gapY*/
	private int gapY;
	
	/** 揭示中*/
	private  boolean revealing;

	/**
	 * With the 176-pixel screen width, gapX = (176 - 100) / 5 = 15 and gapY = (160 - 100) / 5 =
	 * 12, so four 25-pixel cards per side fit the 160-pixel grid area with equal gaps.
	 */
	public CardPickScreen(GameScreen gameScreen) {
		game = gameScreen;
		gapX = (176 - (cardWidth * 4)) / (5);
		gapY=  (gridHeight-(cardHeight *4))/(5);
		for(int i = 0;i<4;i++)
		{
			// Slots 0–3 run left to right along the top at x 15, 55, 95, 135, y 12; slots 6–9 run
			// right to left along the bottom at x 136, 96, 56, 16, y 123.
			cards[i][0]=gapX*(i+1)+cardWidth*(i+0);
			cards[i][1]=gapY;
			cards[i + sixMark][0] = 176 - ((gapX * (i + 1)) + (cardWidth * (i + 1)));
			cards[i + sixMark][1] = gapY * 4 + cardHeight * 3;
		}
		for (int i = 0; i < 2; i++) {
			// Slots 4–5 go down the right column (y 49, 86) and slots 10–11 go up the left column
			// (y 86, 49), so a rising index walks the ring clockwise, which the spin and the arrow
			// keys rely on.
			cards[i + fourMark][0] = gapX * 4 + cardWidth * 3;
			cards[i + fourMark][1] = gapY * (i + 2) + cardHeight * (i + 1);
			cards[i + tenMark][0] = gapX*1;
			cards[i + tenMark][1] = gridHeight - ((gapY * (i + 2)) + (cardHeight * (i + 2)));
		}

		// Shuffling fills column 2 of each slot, which paintBoard, grantReward and handleInput all
		// read as the slot's reward id.
		loadIcon();
		shuffleCards();
	}

	//--------------------------------------------------------------------------
	// 加载资源 
	//--------------------------------------------------------------------------
	public void loadIcon() {
		try {
			// Loads only when no icon is held, so repeated calls reuse the image; on IOException
			// the field stays null and a message is printed.
			if (cardIcon == null) {
				cardIcon = Image.createImage("/prozeIcon.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("幸运转轮的资源加载失败");
		}
	}

	public void releaseIcon() {
		// paintBoard draws from cardIcon, so loadIcon has to run again before the board is shown
		// after this.
		cardIcon = null;
		System.gc();
	}

	//--------------------------------------------------------------------------
	// Paint渲染
	//--------------------------------------------------------------------------
	public void paint(Graphics gr) {

		// Every state except the reward view paints the board first and overlays its panel; each
		// message is centred at x = (176 - width) / 2.
		switch (state) {
			case stateIdle:
				paintBoard(gr);
				break;
			case stateRewardView:
				paintGetScreen(gr);
				break;
			case stateBought:
				paintBoard(gr);
				GameScreen.drawSmsPanel(gr);
				gr.setColor(16777062);
				gr.drawString("购买成功！", (176
						- gr.getFont().stringWidth("购买成功！")) / (2), 98, 0);
				break;
			case stateFailed:
				paintBoard(gr);
				GameScreen.drawSmsPanel(gr);
				gr.setColor(16777062);
				gr.drawString("购买失败！", (176
						- gr.getFont().stringWidth("购买失败！")) / (2), 98, 0);
				break;
			case stateNotEnough:
				paintBoard(gr);
				GameScreen.drawConfirmPanel(gr);
				gr.setColor(16777062);
				gr.drawString("逆天丹不足，", (176
						- gr.getFont().stringWidth("逆天丹不足，")) / (2), 86, 0);
				gr.drawString("是否立即购买？", (176
						- gr.getFont().stringWidth("是否立即购买？")) / (2), 110, 0);
				break;
		}
	}

	private void paintGetScreen(Graphics gr) {
		// 清除整个屏幕以获得干净的背景
		gr.setColor(GameScreen.backgroundColor);
		gr.fillRect(0, 0, 176, 208);
		// 绘制面板框架
		gr.setColor(16777215);

		GameScreen.drawFrame(gr, 0, 0, 176, 208);
		// 显示包装描述在内容区域内
		GameScreen.drawWrappedText(gr, "获得逆天丹20颗！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。|客服电话：|010-12345678",
				0, 0, 176, 208, 11);
		// 绘制软键提示
		if(!GameCanvas.swappedSoftKeys)
		{
			// The two 23×11 soft-key labels trade places at x 14 and 139 when swappedSoftKeys is
			// set, the same flag that swaps keys in isConfirm and isSoftLeft.
			GameScreen.drawAnchoredRegion(gr, GameScreen.attributeIcons, 0, 99, 23, 11, 0, 14, 187, 0);
			GameScreen.drawAnchoredRegion(gr, GameScreen.attributeIcons, 0, 88, 23, 11, 0, 139, 187, 0);
		}
		else
		{
			GameScreen.drawAnchoredRegion(gr, GameScreen.attributeIcons, 0, 88, 23, 11, 0, 14, 187, 0);
			GameScreen.drawAnchoredRegion(gr, GameScreen.attributeIcons, 0, 99, 23, 11, 0, 139, 187, 0);
		}
	}

	private void paintBoard(Graphics gr) {
		// Resets any clip left by earlier drawing so the whole screen is repainted.
		gr.setClip(0, 0, 176, 208);
		game.drawPageBackground(gr);

		if(!GameCanvas.swappedSoftKeys)
		{
			GameScreen.drawAnchoredRegion(gr, GameScreen.attributeIcons, 0, 110, 23, 11, 0, 14, 187, 0);
			GameScreen.drawAnchoredRegion(gr, GameScreen.attributeIcons, 0, 88, 23, 11, 0, 139, 187, 0);
		}
		else
		{
			GameScreen.drawAnchoredRegion(gr, GameScreen.attributeIcons, 0, 88, 23, 11, 0, 14, 187, 0);
			GameScreen.drawAnchoredRegion(gr, GameScreen.attributeIcons, 0, 110, 23, 11, 0, 139, 187, 0);
		}

		gr.setColor(16750899);
		// Two lines at y 159 and 160 divide the card ring from the text strip starting at y 164.
		gr.drawLine(5, gridHeight + 0 - 1, 176 - 6, gridHeight - 1);
		gr.drawLine(5, gridHeight, 176 - 6, gridHeight);

		for (int i = 0; i < cards.length; i++) {
			// cardKinds maps the slot's reward id to a column of the icon strip, x = cardKinds[id]
			// * 25; ids that share a reward share a column, e.g. ids 6, 7 and 11 all use column 4.
			GameScreen.drawAnchoredRegion(gr, cardIcon, cardKinds[cards[i][2]] * cardWidth, 0, cardWidth, cardWidth, 0, cards[i][0], cards[i][1], 0);

			if (i == cursor) {
				gr.setColor(16776960);
				// Two nested yellow rectangles give the cursor slot a two-pixel outline.
				gr.drawRect(cards[i][0] - 1, cards[i][1] - 1, cardWidth + 2, cardHeight + 2);
				gr.drawRect(cards[i][0], cards[i][1], cardWidth, cardHeight);
			}
		}

		// The hint fills the ring's inside: x = 15 + 25 = 40, y = 12 + 25 = 37, width 176 - 80 =
		// 96, height 160 - (24 + 25) * 2 = 62.
		GameScreen.drawWrappedText(gr, hintText, gapX + cardWidth, gapY + cardHeight, 176 - ((gapX + cardWidth) * 2), gridHeight - (((gapY * 2) + cardHeight) * 2), 11);
		GameScreen.drawAnchoredRegion(gr, GameScreen.barImage, 1, 46, 10, 8, 0, 75, 190, 0);
		GameScreen.drawAnchoredRegion(gr, GameScreen.barImage, 11, 46, 10, 4, 0, 75, 186, 0);
		GameScreen.drawNumberString(String.valueOf(GameScreen.budget), 90, 190, GameScreen.digitFont, gr);
		// 描述文本
		gr.setClip(20, 164, 136, 40);
		gr.setColor(16750899);
		// Moves 5 pixels left on every paint, so speed follows the frame rate; text 150 wide
		// restarts at 136 once scrollX drops below 20 - 150 = -130.
		scrollX -= scrollStep;
		gr.drawString(scrollText, scrollX, 164, 0);
		int textWidth = gr.getFont().stringWidth(scrollText);
		if (scrollX < textMargin - textWidth) {
			scrollX = 136;
		}
		// Restores the full clip before the reward panel is drawn over the board.
		gr.setClip(0, 0, 176, 208);
		// 绘制获得奖励的提示
		if (rewardPending) {
			GameScreen.drawInfoPanel(gr);
			// Messages use the same id grouping by which grantReward pays out.
			switch (cards[selectedIndex][2]) {
				case zeroMark:
				case 1:
				case 4:
					GameScreen.drawWrappedText(gr, "您获得了500经验的奖励！", 8, 64, 160, 100, 11);
					break;
				case 2:
				case 3:
					GameScreen.drawWrappedText(gr, "您获得了2000经验的奖励！", 8, 64, 160, 100, 11);
					break;
				case 5:
					GameScreen.drawWrappedText(gr, "您获得了10000经验的奖励！", 8, 64, 160, 100, 11);
					break;
				case 6:
				case 7:
				case 11:
					GameScreen.drawWrappedText(gr, "您获得了一个HP补给道具的奖励！！", 8, 64, 160, 100, 11);
					break;
				case 8:
				case 9:
					GameScreen.drawWrappedText(gr, "您获得了一个MP补给道具的奖励！！", 8, 64, 160, 100, 11);
					break;
				case tenMark:
					GameScreen.drawWrappedText(gr, "您获得了一把极品武器的奖励！！", 8, 64, 160, 100, 11);
					break;
			}
		}

	}

	private void shuffleCards() {
		// Each slot first gets its own id, so the result is always a permutation of 0–11.
		for (int i = 0; i < cards.length; ++i) {
			cards[i][2] = i;
		}

		// (12 + 1) / 2 = 6 random swaps; a and b may coincide, and >>> 1 clears the sign bit so
		// the modulo stays in 0..11.
		for (int i = 0; i < (cards.length + 1) / 2; ++i) {
			int a = (GameUtil.random.nextInt() >>> 1) % cards.length;
			int b = (GameUtil.random.nextInt() >>> 1) % cards.length;
			int tmp = cards[a][2];
			cards[a][2] = cards[b][2];
			cards[b][2] = tmp;
		}
	}

	public void startReveal() {
		// The target slot is fixed here, but handleInput reveals it only after at least 3000 ms of
		// spinning, once the cursor reaches it.
		revealing = true;
		revealStartMs = System.currentTimeMillis();
		selectedIndex = (GameUtil.random.nextInt() >>> 1) % cards.length;
	}

	//--------------------------------------------------------------------------
	// Rewards
	//--------------------------------------------------------------------------
	public void grantReward() {
		// Pays out for the slot at selectedIndex: every party member gains experience, or one item
		// or one equipment piece is added.
		switch (cards[selectedIndex][2]) {
			case zeroMark:
			case 1:
			case 4:
				for (int i = 0; i < GameScreen.player.memberCount; ++i) {
					GameScreen.player.members[i].exp += 500;
				}
				break;
			case 2:
			case 3:
				for (int i = 0; i < GameScreen.player.memberCount; ++i) {
					GameScreen.player.members[i].exp += 2000;
				}
				break;
			case 5:
				for (int i = 0; i < GameScreen.player.memberCount; ++i) {
					GameScreen.player.members[i].exp += 10000;
				}
				break;
			case 6:
			case 7:
			case 11:
				{
					final int hpPotionId = 109;
					for (int i = 0; i < 1; ++i) {
						GameScreen.player.addItem(hpPotionId, 1);
					}
					break;
				}
			case 8:
			case 9:
				{
					final int mpPotionId = 107;
					for (int i = 0; i < 1; ++i) {
						GameScreen.player.addItem(mpPotionId, 1);
					}
					break;
				}
			case tenMark:
				final int premiumWeaponStart = 48;
				final int premiumWeaponCount = 4;
				// One of the four consecutive equipment ids 48–51, chosen at random.
				int premiumWeaponId = premiumWeaponStart + (GameUtil.random.nextInt() >>> 1) % premiumWeaponCount;
				GameScreen.player.addEquip(premiumWeaponId, 1);
				break;
		}
	}

	//--------------------------------------------------------------------------
	// 更新
	//--------------------------------------------------------------------------
	public void update() {
		// Only the idle state runs handleInput; the other states just wait for confirm, the soft
		// key or any key and change state.
		switch (state) {
			case stateIdle:
				handleInput();
				break;
			case stateRewardView:
				if (GameCanvas.isConfirm()) {
					// Confirm in the reward view only changes money and budget when
					// GameUtil.sendSms(21) is true; otherwise it shows the failure message.
					if (GameUtil.sendSms(21)) {
						// On success the player gets GameUtil.smsMoney money, and the first entry
						// of GameUtil.smsRewards is added to the budget that spins spend.
						final int rewardPointBonus = GameUtil.smsMoney;
						final int[] rewardGoldBonus = GameUtil.smsRewards;
						final int rewardBonusIndex = 0;
						GameScreen.player.money += rewardPointBonus;
						GameScreen.budget += rewardGoldBonus[rewardBonusIndex];
						state = stateBought;
					} else {
						state = stateFailed;
					}
				}
				if (GameCanvas.isSoftLeft()) {
					state = stateIdle;
				}
				break;
			case stateBought:
			case stateFailed:
				// Any key bit within 0x3FFF newly pressed this frame dismisses the result.
				if (GameCanvas.anyPressed()) {
					state = stateIdle;
				}
				break;
			case stateNotEnough:
				if (GameCanvas.isConfirm()) {
					// Confirm opens the purchase offer; the soft key returns to the board.
					state = stateRewardView;
				}
				if (GameCanvas.isSoftLeft()) {
					state = stateIdle;
				}
				break;
		}
	}

	private void handleInput() {
		if (!revealing) {
			// Bits 64 and 1 (left, up) step back and bits 4 and 16 (right, down) step forward;
			// held keys count too, so holding moves one slot per update.
			if (GameCanvas.isPressed(64) || GameCanvas.isPressed(1) || GameCanvas.isHeld(64) || GameCanvas.isHeld(1)) {
				// Wraps from slot 0 back to 11; the forward step wraps from 11 to 0.
				cursor = cursor == 0 ? cards.length - 1 : cursor - 1;
			}
			if (GameCanvas.isPressed(4) || GameCanvas.isPressed(16) || GameCanvas.isHeld(4) || GameCanvas.isHeld(16)) {
				cursor = cursor == cards.length - 1 ? 0 : cursor + 1;
			}
			if (GameCanvas.isConfirm()) {
				// The budget check comes before the pending check, so collecting a pending reward
				// with confirm also needs a budget of at least 3, though only a new spin deducts
				// it.
				if (GameScreen.budget >= 3) {
					if (!rewardPending) {
						GameScreen.budget -= 3;
						startReveal();
					} else {
						rewardPending = false;
						grantReward();
					}
				} else {
					state = stateNotEnough;
				}
			}
			// With no pending reward the soft key leaves this screen, frees the icon and makes
			// sure the /MMSbg.png and /MMSmsg.png images are loaded; with one pending it collects
			// the reward instead.
			if (GameCanvas.isSoftLeft()) {
				if (!rewardPending) {
					game.setSubMode(0, false);
					releaseIcon();
					if (GameScreen.mmsBackground == null) {
						GameScreen.mmsBackground = GameUtil.loadImage("/MMSbg.png");
					}
					if (GameScreen.mmsMessage == null) {
						GameScreen.mmsMessage = GameUtil.loadImage("/MMSmsg.png");
					}
				} else {
					rewardPending = false;
					grantReward();
				}
			}
		} else {
			// During a spin the cursor advances one slot per update whatever the keys; after 3000
			// ms it stops the first time it reaches selectedIndex, so the spin runs up to one
			// extra lap.
			cursor = ++cursor % cards.length;
			if (System.currentTimeMillis() - revealStartMs > revealDelayMs) {
				if (cursor == selectedIndex) {
					revealing = false;
					rewardPending = true;
				}
			}
		}
		// Runs on every idle update, spins included, so the scrolling text follows the slot under
		// the cursor.
		switch (cards[cursor][2]) {
			case zeroMark:
			case 1:
			case 4:
				scrollText = expBonus500Text;
				break;
			case 2:
			case 3:
				scrollText = expBonus2000Text;
				break;
			case 5:
				scrollText = expBonus10000Text;
				break;
			case 6:
			case 7:
			case 11:
				int hpPotionId = 109;
				// HP and MP cards show their item definitions' descriptions; the weapon card
				// always shows equipment 48's, whichever of 48–51 is later granted.
				scrollText = game.itemDefs[hpPotionId].description;
				break;
			case 8:
			case 9:
				final int mpPotionId = 107;
				scrollText = game.itemDefs[mpPotionId].description;
				break;
			case tenMark:
				final int premiumWeaponStart = 48;
				scrollText = game.equipDefs[premiumWeaponStart].description;
				break;
		}
	}
}
