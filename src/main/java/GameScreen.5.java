import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game loop and scene state for a fixed 176x208 screen; updateState runs one frame of whichever
 * screenState is active.
 */
public class GameScreen implements Runnable {
	public Entity[] entities;
	public static int mode = 0;
	public static String upgradeTitle = "\u88c5\u5907\u5347\u7ea7";
	public static GameCanvas canvas;
	public static int subState = 0;
	public static Graphics graphics;
	public MIDlet midlet;
	private Background background;
	public static boolean[] flags;
	private MapView mapView;
	public int value;
	public boolean[] switches;
	private PartyMember[] members;
	public static Player player;
	private Battle battle;
	public Skill[] skills;
	public Item[] items;
	public int battleId = 0;
	public static CharacterStats gameData;
	public static short lives = 3;
	public static short hp;
	public static short levelNo;
	public static int points = 0;
	public static boolean paused = false;
	public static boolean isLoading = false;
	boolean running;
	private static int tickCount = 0;
	public static int dialogType = 1;
	public static String currentText = "";
	int mapIndex;
	EnemyTroop enemyTroop;
	public boolean hasMessage;
	public int messageTimer;
	private static int lastKeyState = -1;
	private int cursor;
	public static boolean blackScreen = false;
	private int frameIndex;
	private final int baseHeight;
	private int scrollY;
	public int progress;
	private static int flashCounter = 0;
	private String message;
	int offsetX;
	public static String[] backgroundPaths = { "/zddt1.png", "/zddt2.png", "/zddt3.png" };
	public String backgroundPath;
	private boolean screenClosed;
	private int charCount;
	private static int barDivisions = 11;
	private static int topBarUnits = 2;
	private static int bottomBarUnits = 3;
	public static int screenState = 0;
	public int wipeX;
	public boolean wipeDone;
	public static int timer = 0;
	public boolean letterbox;
	public boolean captionActive;
	public int flashCount;
	public int captionTick;
	public String[] lines;
	public int lineIndex;
	public int lineTime;
	public static int flashColor;
	public static boolean hideBackground = false;
	public int wipeY;
	public int portraitIndex;
	public int pageOffset;
	public String[] pageLines;
	public String pageTitle;
	public int waitTicks;
	public int choiceFlag;
	public int resultFlag;
	private int pageStyle;
	private String[] promptLines;
	private boolean skippable;
	private int tickCounter;
	private String tipText;
	private int tipStyle;
	private boolean redraw;
	private int promptStyle;
	public static Image panelImage;

	// shows the two splash images one after the other, then opens screen 14
	private void updateIntro() {
		String[] gif = { "/tb1.png", "/tb.png" };
		int[] delay = { 0, 0 };
		Image img = null;
		Graphics backG = canvas.bufferGraphics;
		backG.setColor(0);

		// flashCounter is static, so the intro runs once per class load: 0 and 1 each show a
		// splash, 2 spends one extra frame, and 3 opens screen 14.
		switch (flashCounter) {
		case 0: {
			try {
				img = Image.createImage(gif[flashCounter]);
			} catch (IOException e) {
			}
			backG.setColor(delay[0]);
			backG.fillRect(0, 0, 176, 208);
			// (88, 104) is the centre of the 176x208 screen.
			drawAlignedImage(backG, img, 0, 0, img.getWidth(), img.getHeight(), 0, 88, 104, 3);
			canvas.flushFrame();
			try {
				// Blocks the calling thread for 1.6 s so the splash stays up.
				Thread.sleep(1600L);
			} catch (InterruptedException e) {
			}
			backG.fillRect(0, 0, 176, 208);
			flashCounter++;
			break;
		}

		case 1: {
			try {
				img = Image.createImage(gif[flashCounter]);
			} catch (IOException e) {
			}
			backG.setColor(delay[0]);
			backG.fillRect(0, 0, 176, 208);
			drawAlignedImage(backG, img, 0, 0, img.getWidth(), img.getHeight(), 0, 88, 104, 3);
			canvas.flushFrame();
			try {
				Thread.sleep(1600L);
			} catch (InterruptedException e) {
			}
			backG.fillRect(0, 0, 176, 208);
			flashCounter++;
			break;
		}

		case 2:
			flashCounter++;
			break;

		case 3:
			enterScreen(14);
			break;

		default:
			break;
		}
		canvas.flushFrame();
	}

	public void setMessage(String message) {
		this.message = message;
		messageTimer = 15;
		hasMessage = true;
	}

	public static int[] loadIntArray(String path) {
		int[] result = null;
		try {
			// Format: an int count, then that many unsigned shorts (0..65535). Any read failure
			// returns null or a partly filled array.
			DataInputStream is = new DataInputStream(path.getClass().getResourceAsStream(path));

			result = new int[is.readInt()];

			for (int i = 0; i < result.length; i++) {
				if (i % 10 == 0) {}

				result[i] = is.readUnsignedShort();
			}

			is.close();
		} catch (Exception e) {

		}
		return result;
	}

	public PartyMember[] loadTiles(short[] t) {
		return gameData.createMembers(t);
	}

	/**
	 * Order matters: background or black first, then the map, then the letterbox bars, and a
	 * closed screen blacks out everything last.
	 */
	private void drawScene(boolean withMap) {
		if (!hideBackground) {
			background.draw();
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
		if (blackScreen) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
		if (withMap) {
			mapView.prepare();
		}
		mapView.draw(withMap);
		if (letterbox) {
			drawLetterbox();
		}
		if (screenClosed) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
	}

	// black bars at top and bottom; captions are typed out in the top bar
	private void drawLetterbox() {
		// Integer division: 208 / 11 = 18, so the top bar is 36 px and the bottom bar is 54 px.
		int top = 208 / barDivisions * topBarUnits;
		int bottom = 208 / barDivisions * bottomBarUnits;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, top);
		graphics.fillRect(0, 208 - bottom, 176, bottom);
		if (captionActive) {
			captionTick++;
			// Shift binds looser than minus, so this is (176 - width) / 2. A 100 px line starts at
			// x = 38.
			int textX = 176 - graphics.getFont().stringWidth(lines[lineIndex]) >> 1;
			if (captionTick < lineTime) {
				graphics.setColor(16777215);
				if (charCount >= lines[lineIndex].length()) {
					drawText(graphics, lines[lineIndex], textX, top / 2 - GameCanvas.font.getHeight() / 2, 20);
				} else {
					drawText(graphics, lines[lineIndex].substring(0, charCount), textX, top / 2 - GameCanvas.font.getHeight() / 2, 20);
				}
				// One more character appears every 5 ticks.
				if (captionTick % 5 == 0) {
					charCount++;
				}
			} else {
				lineIndex++;
				if (lineIndex >= lines.length) {
					captionActive = false;
				} else {
					captionTick = 0;
				}
			}
		}
	}

	// shows two lines of the page at a time and pages on with the confirm key
	private void drawPage() {
		String[] page = new String[2];
		for (int i = 0; i < 2; i++) {
			// Lines past the end are blank, so an odd count still fills a two-line page.
			if (i + pageOffset >= pageLines.length) {
				page[i] = "";
			} else {
				page[i] = pageLines[i + pageOffset];
			}
		}
		drawTextPage(graphics, pageTitle, page, pageStyle);
		if (GameCanvas.isConfirmPressed()) {
			pageOffset += 2;
			// With 5 lines, offsets go 0, 2, 4, then reset and close the page.
			if (pageOffset >= pageLines.length) {
				pageOffset = 0;
				screenState = 0;
			}
		}
	}

	private void updateState() {
		// Cleared every frame, so a trigger lasts only for the frame it was raised in.
		Events.triggered = false;
		if (screenState == 0) {
			background.update(true);
			if (!wipeDone) {
				drawScene(false);
			}
			SaveData.tick();
		}
		if (screenState == 27) {
			drawPrompt(graphics, promptLines, promptStyle);
			updatePrompt();
		}
		switch (screenState) {
		case 1:
			background.update(true);
			drawScene(true);
			break;
		case 2:
			mapView.dialog.update(false);
			drawScene(true);
			if (!mapView.dialog.visible) {
				screenState = 0;
			}
			break;
		case 3:
			if (!wipeDone) {
				background.update(true);
				drawScene(true);
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
			}
			if (skippable && GameCanvas.isConfirmPressed()) {
				screenState = 0;
			}
			if (tickCounter <= 0) {
				screenState = 0;
				break;
			}
			drawTip(graphics, tipText, tipStyle);
			tickCounter--;
			break;
		case 4: {
			if (!wipeDone) {
				background.update(true);
				drawScene(true);
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
			}
			// The portrait is drawn only when the index is inside Events.actors and that slot is
			// not null.
			boolean inRange = portraitIndex < Events.actors.length;
			drawPage();
			if (inRange && portraitIndex < Events.actors.length && Events.actors[portraitIndex] != null) {
				// Resets the clip so earlier drawing cannot cut the portrait off.
				graphics.setClip(0, 0, 176, 208);
				Events.actors[portraitIndex].sprite.draw(canvas, 34, 155, false, false, 0);
			}
			break;
		}
		case 6:
			background.update(true);
			drawScene(false);
			timer--;
			if (timer <= 0) {
				screenState = 0;
			}
			break;
		case 7:
			background.update(true);
			drawScene(false);
			graphics.translate(0, 0);
			drawFullPanel(promptLines);
			graphics.translate(0, 0);
			if (GameCanvas.isConfirmPressed()) {
				SaveData.flags[choiceFlag] = 0;
				screenState = 0;
			}
			// Checked after confirm, so cancel wins if both keys register in the same frame.
			if (GameCanvas.isCancelPressed()) {
				SaveData.flags[choiceFlag] = 1;
				screenState = 0;
			}
			break;
		case 11:
			// closing wipe
			background.update(true);
			drawScene(false);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, wipeY);
			graphics.fillRect(0, 208 - wipeY, 176, 208);
			graphics.fillRect(0, 0, wipeX, 208);
			graphics.fillRect(176 - wipeX, 0, 176, 208);
			// From 0 at 6 px a frame, this is reached after 15 steps at 90. It is clamped to 88,
			// half the width, and wipeY is then 105.
			if (wipeX >= 88) {
				screenState = 0;
				wipeDone = true;
				screenClosed = true;
				wipeX = 88;
				break;
			}
			wipeX += 6;
			wipeY += 7;
			break;
		case 12:
			// opening wipe
			if (Events.triggered) {
				Events.triggered = false;
			}
			background.update(true);
			// The first frame after a closing wipe only clears wipeDone. From 88 and 105, both
			// edges reach 0 after 15 frames.
			if (wipeDone) {
				wipeDone = false;
				break;
			}
			drawScene(false);
			wipeX -= 6;
			wipeY -= 7;
			if (wipeX <= 0) {
				screenState = 0;
				wipeX = 0;
				break;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, wipeY);
			graphics.fillRect(0, 208 - wipeY, 176, 208);
			graphics.fillRect(0, 0, wipeX, 208);
			graphics.fillRect(176 - wipeX, 0, 176, 208);
			break;
		case 13:
			// tickCount is static and is not advanced here.
			if (tickCount >= waitTicks) {
				background.needsRefresh = true;
				enterScreen(1);
				screenState = 0;
				break;
			}
			for (int i = 0; i < pageLines.length; i++) {
				graphics.setColor(16777215);
				drawText(graphics, pageLines[i], 10, 10 + i * 13, 20);
			}
			break;
		case 14:
			background.update(true);
			drawScene(false);
			drawFullPanel(promptLines);
			if (GameCanvas.isConfirmPressed()) {
				SaveData.flags[choiceFlag] = 0;
				screenState = 0;
			}
			if (GameCanvas.isCancelPressed()) {
				SaveData.flags[choiceFlag] = 1;
				screenState = 0;
			}
			break;
		case 15:
			background.update(true);
			drawScene(true);
			timer--;
			if (timer <= 0) {
				screenState = 0;
				Events.firstEvent.active = false;
			}
			break;
		case 18:
			// battle loading, one step per frame
			tickCounter++;
			if (tickCounter < 8) {
				if (tickCounter == 1) {
					currentText = Util.tips[Util.random(0, Util.tips.length - 1)];
				}
				drawLoading(tickCounter, 7);
			}
			switch (tickCounter) {
			case 1:
				Util.setLoadMode(1);
				break;
			case 2:
				enemyTroop = new EnemyTroop(battleId);
				PartyMember.templates = loadTiles(Util.resolveIds(((Troop) enemyTroop).memberIds, true));
				break;
			case 3:
				for (int i = 0; i < ((Troop) enemyTroop).memberIds.length; i++) {
					((Troop) enemyTroop).members[i] = (PartyMember) PartyMember.templates[((Troop) enemyTroop).memberIds[i]].copy();
				}
				break;
			case 5: {
				this.battle = new Battle(this, player, enemyTroop, 4, 0, 0, false, members, items, skills);
				// mapBackgrounds values are 1-based: 1..3 select backgroundPaths[0..2].
				backgroundPath = backgroundPaths[Util.mapBackgrounds[mapIndex] - 1];
				this.battle.background = Util.loadImage(0, backgroundPath);
				if (Util.contains(battleId, Util.specialBattles)) {
					Battle.escapable = false;
					break;
				}
				Battle.escapable = true;
				break;
			}
			case 6:
				this.battle.load();
				this.battle.init();
				break;
			case 7:
				this.battle.start();
				break;
			case 8: {
				resetBattleState();
				this.battle.finish();
				Battle.escapable = true;
				break;
			}
			case 9:
				SaveData.flags[resultFlag] = (byte) this.battle.result;
				this.battle = null;
				enemyTroop = null;
				Util.setLoadMode(0);
				// At most one life per battle, even if points is 60 or more.
				if (points >= 30) {
					points -= 30;
					lives++;
				}
				switchMode(4);
				screenState = 0;
				break;
			default:
				break;
			}
			break;
		case 19:
			graphics.setColor(flashColor);
			// Even counts fill the screen with flashColor and odd counts redraw the scene. A count
			// of 6 gives three flashes.
			if (flashCount > 0) {
				if (flashCount % 2 == 0) {
					graphics.fillRect(0, 0, 176, 208);
				} else {
					drawScene(false);
				}
			} else {
				screenState = 0;
			}
			flashCount--;
			break;
		case 23:
			background.update(true);
			drawScene(true);
			timer--;
			if (timer <= 0) {
				screenState = 0;
				Events.secondEvent.active = false;
			}
			break;
		case 25:
			background.update(true);
			drawScene(false);
			drawCenteredPanel(promptLines);
			if (GameCanvas.isConfirmPressed()) {
				SaveData.flags[choiceFlag] = 0;
				screenState = 0;
			}
			if (GameCanvas.isCancelPressed()) {
				SaveData.flags[choiceFlag] = 1;
				screenState = 0;
			}
			break;
		case 26: {
			// scrolling text, upwards by lineTime pixels per frame
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(16777215);
			drawBox(graphics, 0, 0, 176, 208);
			int line;
			for (line = 0; line < lines.length; line++) {
				// Rows are 21 px apart. A row is drawn only while some part of it can be on
				// screen.
				if (scrollY + line * 21 + 21 + 21 >= 0 && scrollY + line * 21 <= 208) {
					drawText(graphics, lines[line], 15, scrollY + line * 21, 20);
				}
			}
			drawOverlay(graphics);
			// line now equals lines.length, so this ends once the last row has scrolled above the
			// top. With 10 lines that is at scrollY <= -210.
			if (scrollY + line * 21 <= 0) {
				background.needsRefresh = true;
				enterScreen(1);
				screenState = 0;
			}
			scrollY -= lineTime;
			break;
		}
		case 28:
			updateMenuScreen();
			break;
		default:
			break;
		}
	}

	public void drawCenteredPanel(String[] text) {
		int top = 44 + 10;
		drawPanel(graphics, panelImage, 0, 44, 176, 100);
		for (int i = 0; i < text.length; i++) {
			drawText(graphics, text[i], 88, top + i * 23, 18);
		}
		drawPanelFrame(graphics, 0, 44, 176, 100, 7);
	}

	public void drawFullPanel(String[] text) {
		int height = 208;
		// Text starts below the height of panelImage, with 23 px between rows.
		int top = 0 + panelImage.getHeight();
		drawPanel(graphics, panelImage, 0, 0, 176, height);
		graphics.setColor(16777062);
		for (int i = 0; i < text.length; i++) {
			drawText(graphics, text[i], 15, top + i * 23 + 5, 20);
		}
		drawPanelFrame(graphics, 0, 0, 176, height, 4);
	}
}
