import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen implements Runnable {

	public MenuItem[] panels;
	public static int frameCount = 0;

	private static final long THREAD_FRAME_MS = 80L;
	private static final int BACKGROUND_LOAD_TIME = 200;
	public static String labelText = "装备升级";
	public static GameCanvas display;
	public static int mode = 0;
	public static Graphics graphics;
	private Background background2;
	public static boolean[] flags;
	private Dialog dialog;
	public int count;
	public boolean dirty = false;
	public boolean[] enabled;
	private CharacterData[] cells;
	public static Player player;
	public static int[] valueTable;
	public int level = 0;
	public static short highLimit;
	
	public static short maxLimit;
	
	public static byte saveSlot = 0;
	public byte saveFlag = 0;
	public static boolean cleared = false;
	public static boolean flyUnlocked = false;
	public static short cap = GameScreen.levelCaps[0];
	public static short armorLevel = 0;

	public static short budget = 5;

	boolean ready;
	boolean animate;
	private static boolean paused2 = false;
	private static int idleTicks = 0;
	public static int previousState = 1;
	int levelIndex;
	public static boolean loaded = false;
	public static int selectedSlot = 0;
	public static boolean paused = false;

	private final int panelTop;
	private final int panelWidth;
	private final int panelHeight;
	private final int maxItems;
	private int listY;
	public int offsetX2;
	public final int capacity;
	public int cursorX3;
	public static int bannerY = 130;
	int cursorX4;
	int cursorX5;
	private boolean busy;
	public static int frameCounter = 0;
	public static boolean autoMode = true;
	public static int moveX = 0;
	public static int moveY = 0;
	public int offsetX;
	public static int gold = 0;
	public int costSum;
	public String[] lines;
	public int gridY;
	public static int colorValue;
	public static boolean hidden = false;
	public int highlight;
	public static int counter;
	public int itemIndex;
	public int lineOffset;
	public String[] body;
	public String pageTitle;
	public int choiceIndex;
	public int columnIndex;
	private int color;
	private String[] dialogLines;
	private boolean dialogWaitKey;
	private static final int[] highlightColors = new int[] { 0x00FFFF66,
			0x00FFFF66, 0x00FFFF66, 0x00FFFF66, 0x00FFFF66, 0x00FFFF66 };
	private int cursorX2;
	private String message3;
	private int cursorY2;
	private int columnOffset;
	private int loadTimer;
	private boolean slideIn;
	private int panelH;
	private int scrollY;
	private String saveName;
	private final int baseValue;

	
	public void handleEvent(int param, short[] args) {
		switch (param) {
		case 1: {
			frameCounter = 6;
			gold = args[0];
			break;
		}
		case 2: {
			frameCounter = 4;
			color = 0x00FFFF66;
			// A slot value of 2 applies to either save slot; otherwise the page is shown only for
			// the current slot.
			if (saveSlot == args[3] || args[3] == 2) {
				itemIndex = args[2];
				this.lineOffset = 0;
				this.body = Utils.wrapText(
						(String) Script.strings.elementAt(args[1]), 165);
				pageTitle = (String) Script.strings.elementAt(args[0]);
			}
			break;
		}
		case 3: {
			// show msg
			if (saveSlot == args[2] || args[2] == 2) {
				frameCounter = 3;
				dialogWaitKey = true;
				showMessage((String) Script.strings.elementAt(args[0]),
						args[1], 15);
			}
			break;
		}
		case 4: {
			Actor cfg = dialog.actors[args[0]];
			cfg.visible = true;
			cfg.moving = true;
			moveX = args[1];
			moveY = args[2];
			cfg.scripted = true;
			if (moveX != cfg.posX) {
				cfg.speedX = args[3];
			}
			if (args[5] == 1) {
				cfg.speedX = -cfg.speedX;
			}
			if (moveY != cfg.posY) {
				cfg.speedY = args[4];
				if (args[6] == 1) {
					cfg.speedY = -cfg.speedY;
				}
			}
			if (cfg.speedX > 0) {
				cfg.setAction(7, false);
				cfg.flipped = false;
			} else if (cfg.speedX < 0) {
				cfg.setAction(6,
						false);
				cfg.flipped = true;
			}

			if (cfg.speedY > 0) {
				cfg.setAction(5, false);
			} else if (cfg.speedY < 0) {
				cfg.setAction(4, false);
			}

			autoMode = args[5] == 1;
			break;
		}
		case 5: {
			frameCounter = 2;
			dialog.speech.active = true;
			dialog.speech.textIndex = args[0];
			dialog.speech.nameIndex = args[1];
			dialog.speech.onLeft = args[2] == 1;
			break;
		}
		case 6: {
			frameCounter = 11;
			offsetX = 0;
			break;
		}
		case 7: {
			busy = false;
			frameCounter = 12;
			break;
		}
		case 8: {
			levelIndex = args[0];
			Utils.spawnX = args[1];
			Utils.spawnY = args[2];
			enterScreen(2);
			break;
		}
		case 13:
		{
			frameCounter = 7;
			choiceIndex = args[0];
			this.lineOffset = 0;
			String text = (String) Script.strings.elementAt(args[1]);
			StringBuffer buffer = new StringBuffer();
			// Keeps the text up to and including the first full-width full stop. If there is none,
			// indexOf gives -1 and nothing is kept.
			buffer.append(text.substring(0, text.indexOf("。") + 1));
			buffer.append("|客服电话：|010-00000000");
			this.dialogLines = Utils.wrapText(buffer.toString(),
					146);
			break;
		}
		case 14: {
			player.setStat(args[0], args[1]);
			break;
		}
		case 15: {
			// 获取经验
			frameCounter = 3;
			StringBuffer buffer = new StringBuffer();
			switch (args[0]) {
			case 4: {
				for (int index = 0; index < player.memberCount; ++index) {
					((PartyState) player).members[index]
							.exp += args[1];
				}
				buffer.append("全体");
				break;
			}
			default: {
				CharacterData.roster[args[0]].exp += args[1];
				buffer.append(((ItemDef) CharacterData.roster[args[0]]).name
						.substring(1));
				break;
			}
			}
			buffer.append("获取");
			buffer.append(args[1]);
			buffer.append("经验");
			showMessage(buffer.toString(), 5, 10);
			break;
		}
		case 16: {
			Enemy member = (CharacterData) ((PartyState) player).members[args[0]];
			int skill = args[1];
			// Grows the skill array by one and appends. A skill already known is added again.
			short[] skills = new short[member.skills.length + 1];
			Utils.arraycopy(member.skills, 0, skills, 0,
					member.skills.length);
			skills[member.skills.length] = (short) skill;
			member.skills = skills;
			break;
		}
		case 18: {
			// 显示角色
			Actor actor = dialog.actors[Script.vars[args[0]]];
			actor.visible = true;
			actor.setAction(args[1], false);
			actor.posX = actor.startX = args[2];
			actor.posY = actor.startY = args[3];
			frameCounter = 0;
			break;
		}
		case 19: {
			body = Utils.wrapText(
					(String) Script.strings.elementAt(args[0]),
					156);
			idleTicks = 0;
			frameCounter = 13;
			break;
		}
		case 20: {
			frameCounter = 7;
			choiceIndex = args[0];
			lineOffset = 0;
			dialogLines = Utils.wrapText(
					(String) Script.strings.elementAt(args[1]), 146);
			frameCounter = 25;

			break;
		}
		case 23: {
			Script.vars[args[0]] = (byte) budget;
			break;
		}
		case 24: {
			// 灵石
			if (args[0] == 0) {
				// The count is clamped to 0..99, so storing it as a byte in case 23 cannot
				// overflow.
				budget += args[1];
				if (budget > 99) {
					budget = 99;
					showMessage("灵石数量已满", 2, 10);
					frameCounter = 3;
				}
			} else {
				// Subtraction happens only while some remain, and the result is floored at 0.
				if (budget > 0) {
					budget -= args[1];
					if (budget < 0) {
						budget = 0;
					}
				}
			}
			break;
		}
		case 28: {
			Script.status = 3;
			break;
		}
		case 29: {
			frameCounter = 9;
			break;
		}
		case 30: {
			frameCounter = 1;
			break;
		}
		case 31: {
			frameCounter = 18;
			cursorX2 = 0;
			level = args[0];
			columnIndex = args[1];
			break;
		}
		case 32: {
			Actor actor = dialog.actors[Script.vars[args[0]]];
			actor.visible = false;
			frameCounter = 0;
			break;
		}
		case 33: {
			// 展示画面
			int imageId = args[0];
			int style = args[1];
			String[] text = Utils.wrapText(
					(String) Script.strings.elementAt(args[2]),
					141);
			runLoading(imageId, style, text);
			frameCounter = 0;
			break;
		}
		case 34:
		{
			int id = args[0];
			player.addMember(id);
			syncLevelSelection();
			break;
		}
		case 35:
		{
			int id = args[0];
			player.removeMember(id);
			syncLevelSelection();
			break;
		}
		case 36:
		{
			int points = args[0];
			player.addMember(points);
			break;
		}
		case 37: {
			counter = 0;
			onIdle();
			background2.reset(true);
			dialog.clear();
			dialog.reset();
			levelIndex = dialog.mapId;
			try {
				// Loading failures are swallowed so the map still initialises and places the hero.
				Utils.sleep(BACKGROUND_LOAD_TIME);
				background2.load("/m", dialog.mapId);
				background2.build(true);
				dialog.load("/a", animate);
				dialog.load("/s", dialog.mapId);
			} catch (Exception e) {
			}

			dialog.init();
			dialog.start();
			// The hero is placed before every actor is reset and then refreshed, so all actors
			// start from the same tick.
			int[] spawn = dialog.spawnPoint(dialog.entrance);
			Actor.hero.posX = spawn[0];
			Actor.hero.posY = spawn[1];
			Actor.hero.setAction(dialog.facing % 8, false);
			Actor.hero.frame = 0;
			Actor.tick = 0;
			for (int index = 0; index < dialog.actors.length; ++index) {
				Actor actor = dialog.actors[index];
				if (actor != null) {
					actor.reset();
				}
			}

			Actor.hero.refresh();
			syncLevelSelection();
			enterScreen(Utils.mapScreens[levelIndex]);
			break;
		}
		case 38: {
			Script.vars[args[0]] = (byte) Actor.selectedIndex;
			break;
		}
		case 39: {
			if (Script.vars[args[0]] == 0) {
				if (Utils.tryUnlock(18)) {
					cleared = true;
					frameCounter = 3;
					showMessage("恭喜习得开锁术", 5, 20);
					enterStage(4);
				} else {
					frameCounter = 3;
					showMessage("机会失去了就", 5, 20);
				}
			}
			break;
		}
		case 40: {
			// 解锁飞行
			if (Script.vars[args[0]] == 0) {
				if (Utils.tryUnlock(17)) {
					flyUnlocked = true;
					frameCounter = 3;
					showMessage("驾雾腾云开启", 5, 20);
					enterStage(4);
				} else {
					frameCounter = 3;
					showMessage("驾雾腾云开启失败", 5, 20);
				}
			}
			break;
		}
		case 41:
		{
			int heroStoryId = Script.vars[args[1]];
			dialog.actors[heroStoryId].setLevel(args[0]);
			frameCounter = 15;
			gold = args[2];
			break;
		}
		case 45: {
			// 表现动作
			byte heroStoryId = Script.vars[args[0]];
			dialog.actors[heroStoryId].setAction(args[1], false);
			dialog.actors[heroStoryId].speedX = 0;
			dialog.actors[heroStoryId].speedY = 0;
			break;
		}
		case 48: {
			for (int index = 0; index < ((PartyState) player).activeCount; ++index) {
				((Enemy) ((PartyState) player).members[index]).defeated = true;
				((CharacterData) ((PartyState) player).members[index]).updateState();
			}
			break;
		}
		case 49: {
			Actor actor = dialog.actors[args[0]];
			actor.visible = true;
			actor.setAction(args[1], false);
			actor.posX = actor.startX = args[2];
			actor.posY = actor.startY = args[3];
			frameCounter = 0;
			break;
		}
		case 50: {
			Actor actor = dialog.actors[args[0]];
			actor.visible = false;
			frameCounter = 0;
			break;
		}
		case 51: {
			if (args[0] == 1) {
				hidden = true;
				paused = false;
			} else {
				hidden = false;
				paused = false;
			}
			break;
		}
		case 53: {
			Background.target = dialog.actors[args[0]];
			break;
		}
		case 54: {
			// 金钱
			if (args[0] == 0) {
				player.money += args[1];
				Script.vars[args[2]] = 0;
				frameCounter = 3;
				StringBuffer buffer = new StringBuffer();
				buffer.append("恭喜获取");
				buffer.append(args[1]);
				buffer.append("金钱");
				showMessage(buffer.toString(), 5, 10);
			} else {
				// The money is deducted only when affordable. The script variable reports the
				// outcome: 0 means paid, 1 means not enough.
				if (args[1] <= player.money) {
					Script.vars[args[2]] = 0;
					player.money -= args[1];
				} else {
					Script.vars[args[2]] = 1;
				}
			}
			break;
		}
		case 55: {
			Script.vars[args[0]] = (byte) Utils.random(0,
					99);
			break;
		}
		case 57:
		{
			short id = args[1];
			short kind = args[0];
			short[] list = null;
			switch (kind) {
			case 0:
				list = player.items;
				break;
			case 1: {
				list = player.pets;
				break;
			}
			}

			// The variable starts at 1 (not held) and becomes 0 on the first match. The kind must
			// be 0 or 1, or list stays null.
			Script.vars[args[2]] = 1;
			for (int index = 0; index < list.length; ++index) {
				if (list[index] == id) {
					Script.vars[args[2]] = 0;
					break;
				}
			}
			break;
		}
		case 58: {
			short kind = args[0];
			short id = args[1];
			short[] list = null;
			switch (kind) {
			case 0:
				list = player.items;
				break;
			case 1:
				list = player.pets;
				break;
			}
			// Removes at most one entry, and only if the id is present.
			for (int index = 0; index < list.length; ++index) {
				if (list[index] == id) {
					if (kind == 0) {
						player.removeItem(id);
					} else {
						player.removePet(id);
					}
					break;
				}
			}
			break;
		}
		case 59: {
			// 表现动作
			short index = args[0];
			dialog.actors[index].setAction(args[1], false);
			dialog.actors[index].speedX = 0;
			dialog.actors[index].speedY = 0;
			break;
		}
		case 60: {
			int index = 60 == param ? args[0]
					: Script.vars[args[0]];
			Actor actor = dialog.actors[index];
			actor.visible = true;
			actor.moving = true;
			actor.scripted = true;
			autoMode = false;
			actor.speed = args[2];
			switch (args[3]) {
			case 0:
				moveX = actor.posX + args[1];
				moveY = actor.posY;
				actor.speedX = args[2];
				actor.speedY = 0;
				break;
			case 1:
				moveX = actor.posX - args[1];
				moveY = actor.posY;
				actor.speedX = -args[2];
				actor.speedY = 0;
				break;
			case 2:
				moveY = actor.posY + args[1];
				moveX = actor.posX;
				actor.speedY = args[2];
				actor.speedX = 0;
				break;
			case 3:
				moveY = actor.posY - args[1];
				moveX = actor.posX;
				actor.speedY = -args[2];
				actor.speedX = 0;
				break;
			}
			// Direction modulo 4 plus 4 picks one of the walk actions 4 to 7, the same range case
			// 4 uses.
			actor.setAction(actor.direction % 4 + 4, false);
			break;
		}
		case 61: {
			costSum = args[0];
			// The script value is stored doubled.
			costSum <<= 1;
			int[] colors = new int[] { 16711680,
					16777215 };
			// args[1] selects red (0) or white (1).
			colorValue = colors[args[1]];
			frameCounter = 19;
			break;
		}
		case 65: {
			busy = false;
			lines = Utils.wrapText(
					(String) Script.strings.elementAt(args[0]),
					146);
			gridY = args[1];
			listY = 213;
			frameCounter = 26;
			break;
		}
		case 66: {
			dialog.actors[args[1]].setLevel(args[0]);
			frameCounter = 15;
			gold = args[2];
			break;
		}
		case 67: {
			dialog.actors[args[1]].setLevel(args[0]);
			frameCounter = 23;
			gold = args[2];
			break;
		}
		case 71: {
			Script.vars[args[0]] = (byte) armorLevel;
			break;
		}
		case 72: {
			boolean unlocked = false;
			// Only levels 1 and 2 can unlock. Any other value leaves armorLevel unchanged and
			// saves nothing.
			if (args[1] == 1) {
				if (Utils.tryUnlock(28)) {
					unlocked = true;
				}
			} else if (args[1] == 2) {
				if (Utils.tryUnlock(29)) {
					unlocked = true;
				}
			}
			if (unlocked) {
				armorLevel = (short) args[1];
				Script.vars[args[0]] = (byte) args[1];
				enterStage(4);
			}
			break;
		}
		case 73:
		{
			saveSelection();
			break;
		}
		case 74: {
			frameCounter = 27;
			choiceIndex = args[0];
			lineOffset = 0;
			dialogLines = Utils.wrapText(
					(String) Script.strings.elementAt(args[1]), 146);
			break;
		}
		case 77: {
			saveFlag = (byte) args[0];
			saveRecord();
			frameCounter = 3;
			showMessage("女生版已开启", 5, 20);
			break;
		}
		default:
			break;
		}
	}

	public void showMessage(String message, int colorIndex, int duration) {
		this.message3 = message;
		// colorIndex must be 0 to 5. cursorY2 stores the message colour and cursorX2 its duration.
		cursorY2 = highlightColors[colorIndex];
		cursorX2 = duration;
	}

	private void runLoading(int imageId, int style, String[] text) {
		Image image = Utils.loadImage(new StringBuffer().append("/dh").append(imageId).append(".png").toString());
		columnOffset = 1;
		loadTimer = 0;
		for (;;) {
			// Each phase step is given a frame budget of at least 80 ms. This call blocks until a
			// step sets the phase outside 1 to 4.
			long frameEnd = System.currentTimeMillis() + THREAD_FRAME_MS;
			switch (columnOffset) {
			case 1:
				advanceIntro();
				clearScreen();
				break;
			case 2:
				advanceLoading(style);
				drawIntro(image);
				break;
			case 3:
				GameCanvas.latchPressed();
				updateCredits(text);
				GameCanvas.latchReleased();
				drawCredits(image, text);
				break;
			case 4:
				GameCanvas.latchPressed();
				updateScroll();
				GameCanvas.latchReleased();
				drawScroll(image, text);
				break;
			default:
				// any other phase ends the sequence
				return;
			}
			display.flushFrame();
			// wait out the rest of the frame
			for (long currentTime = System.currentTimeMillis(); frameEnd > currentTime; currentTime = System.currentTimeMillis()) {
				Thread.yield();
			}
		}
	}

	private void advanceIntro() {
		// Uses a post-increment, so phase 1 lasts 7 frames (values 0 to 6), about 560 ms of black
		// screen.
		if (loadTimer++ > 5) {
			loadTimer = 0;
			columnOffset = 2;
		}
	}

	private void clearScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
	}

	private void advanceLoading(int i) {
		// Adding 2 per frame and passing 70 at 72 gives 36 frames of reveal. Only styles 0 and 1
		// move on to a later phase.
		loadTimer += 2;
		if (loadTimer > 70) {
			loadTimer = 0;
			switch (i) {
			case 0:
				columnOffset = 3;
				slideIn = true;
				panelH = 208;
				break;
			case 1:
				columnOffset = 4;
				scrollY = 198;
				break;
			default:
				break;
			}
		}
	}

	private void drawIntro(Image image) {
		int height = image.getHeight();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		if (columnOffset != 3 && columnOffset != 4) {
			// The clip is centred on the image's vertical middle and grows by 2 px per frame each
			// way. For a 100 px image with loadTimer 20, it spans y 55 to 95.
			pushClip(graphics, 0, 25 + (height >> 1) - loadTimer, 176, loadTimer << 1);
		}
		drawAlignedImage(graphics, image, 0, 0, image.getWidth(), height, 0, 0, 25, 20);
		if (columnOffset != 3 && columnOffset != 4) {
			popClip(graphics);
		}
	}

	private void updateCredits(String[] text) {
		// Compares the value before the decrement. Text rises 1 px per frame from 208, and exit is
		// allowed once it passes 164 - 16*(lines+1). With 3 lines that is y 100.
		if (panelH-- < 164 - 16 * (text.length + 1)) {
			slideIn = false;
		}
		if (GameCanvas.isSoftLeft() && !slideIn) {
			columnOffset = -1;
		}
	}

	private void drawCredits(Image image, String[] text) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		drawAlignedImage(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 25, 20);
		if (slideIn) {
			graphics.setColor(16777215);
			// Text shows only in the 44 px band starting at y 149.
			pushClip(graphics, 0, 149, 176, 44);
			for (int i = 0; i < text.length; i++) {
				drawAlignedText(graphics, text[i], 17, panelH + i * 16, 20);
			}
			popClip(graphics);
		} else {
			graphics.setColor(16777215);
			drawAlignedText(graphics, "退出", 171, 203, 40);
		}
	}

	private void updateScroll() {
		loadTimer++;
		// Scrolls 1 px every second frame. Exit is accepted only after 240 frames, about 19 s.
		if (loadTimer % 2 == 0) {
			scrollY--;
		}
		if (loadTimer > 240 && GameCanvas.isSoftLeft()) {
			columnOffset = -1;
		}
	}

	private void drawScroll(Image image, String[] text) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		drawAlignedImage(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 25, 20);
		// After 240 frames the text is replaced by the exit label, which matches the point where
		// input is accepted.
		if (loadTimer <= 240) {
			graphics.setColor(16777215);
			for (int i = 0; i < text.length; i++) {
				pushClip(graphics, 0, 149, 176, 44);
				drawAlignedText(graphics, text[i], 88, scrollY + i * 16, 18);
				popClip(graphics);
			}
		} else {
			graphics.setColor(16777215);
			drawAlignedText(graphics, "退出", 171, 203, 40);
		}
	}

	public void enterStage(int stage) {
		saveRecords(stage, true);
	}

	/**
	 * Returns null if any write throws before the final buffer is read, so callers must handle a
	 * null result.
	 */
	private byte[] buildSaveData(int mode) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			switch (mode) {
			// Mode 0 returns a single zero byte with no checksum. Any mode other than 0 to 2
			// writes an empty payload plus its checksum.
			case 0:
				out.close();
				byteStream.close();
				return new byte[1];
			case 1:
				writeSystemData(out);
				Player.instance.save(out);
				Script.save(out);
				Dialog.save(out);
				break;
			case 2:
				writeGameState(out);
				break;
			}
			bytes = byteStream.toByteArray();
			// the payload is followed by its checksum
			long checksum = Utils.checksum(bytes, 0, bytes.length);
			bytes = null;
			out.writeInt((int) checksum);
			out.flush();
			// The buffer is read again so that the returned array includes the trailing checksum.
			bytes = byteStream.toByteArray();
			out.close();
			byteStream.close();
		} catch (Exception e) {
		}
		return bytes;
	}

	private void saveRecord() {
		try {
			// Opens or creates the store and appends a new one-byte record on each call instead of
			// replacing an earlier one.
			RecordStore store = RecordStore.openRecordStore(saveName, true);
			byte[] data = new byte[] { saveFlag };
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
