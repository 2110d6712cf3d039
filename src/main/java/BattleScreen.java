/*
 * Runs a turn-based battle as a phase state machine. The constructor keeps the player, troop and
 * definition tables. load() sets the canvas and copies the party from the player, so it must run
 * before init(), which lays out the enemies, clears the tallies and opens the first round. In
 * start(), each player action ends in nextActor(), which moves to the next living member or to
 * ENEMY_TURN, where one enemy acts per message before a new round. Every result shows as a message
 * that freezes input for MESSAGE_FRAMES frames unless confirm cuts it short.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Turn battle between the player's party and an enemy troop (StageTable). start() blocks: it runs
 * its own 80 ms frame loop on the game thread until the battle is over and leaves battleResult
 * set to WON (0), LOST (1) or ESCAPED (2). Each round every standing party member picks attack,
 * a learned skill, a medicine from the bag or escape; then every enemy acts.
 */
public class BattleScreen {
	public static final int WON = 0;
	public static final int LOST = 1;
	public static final int ESCAPED = 2;

	// false in GameUtil.specialBattles: escape is refused
	public static boolean escapable = true;

	public Image background;
	public int battleResult;

	private static final String[] COMMANDS = {"攻击", "技能", "物品", "逃跑"};
	/**
	 * The phases that belong to the player come first: drawParty highlights the actor while phase
	 * <= TARGET, so COMMAND, SKILL_LIST, ITEM_LIST and TARGET must keep the lowest values.
	 */
	private static final int COMMAND = 0, SKILL_LIST = 1, ITEM_LIST = 2, TARGET = 3, ENEMY_TURN = 4, END = 5;
	/**
	 * At 80 ms a frame, 12 frames hold a message for about 0.96 s, unless confirm is pressed.
	 */
	private static final int MESSAGE_FRAMES = 12;
	/**
	 * Rows visible in the skill or item window; drawList scrolls to keep the cursor among them.
	 */
	private static final int LIST_ROWS = 5;
	/**
	 * Picked by enemy id modulo 5; for example id 7 gives index 2, 0x336699.
	 */
	private static final int[] ENEMY_COLOURS = {0x996633, 0x669933, 0x336699, 0x993366, 0x999933};

	private final Random random = new Random();
	private final Player player;
	private final StageTable troop;
	private final Skill[] skillDefs;
	private final ItemCatalog[] itemDefs;
	private GameCanvas canvas;
	private PartyMember[] party;
	/**
	 * Centre x of each enemy, parallel to troop.members; layout() rebuilds it whenever an enemy
	 * leaves.
	 */
	private int[] enemyX = new int[0];

	private int phase;
	/**
	 * Index into party of the member now choosing; newRound sets -1 so the scan starts at
	 * party[0].
	 */
	private int actor;
	/**
	 * Shared by the command row and the lists, and reset to 0 on each change of phase.
	 */
	private int cursor;
	/**
	 * Index into party when targetAllies is true, otherwise into troop.members.
	 */
	private int target;
	private boolean targetAllies;
	// what the target phase is for: 0 attack, 1 skill, 2 item; pendingId is the skill or item id
	private int pendingKind;
	private int pendingId;
	private short[] listIds = new short[0];
	/**
	 * Index of the next troop member to act during ENEMY_TURN.
	 */
	private int enemyTurn;
	private int wait;
	// the result of the last action, shown while wait runs
	private String message = "";
	// why a choice was refused, shown until the next key
	private String hint = "";
	private String[] endLines = new String[0];
	private boolean running;
	private int expGained;
	private int moneyGained;
	private int beaten;

	/**
	 * Only player, troop, skills and items are kept; canvas and party are set later by load().
	 */
	public BattleScreen(GameScreen screen, Player player, StageTable troop, int unused1, int unused2,
			int unused3, boolean unused4, PartyMember[] unused5, Skill[] skills, ItemCatalog[] items) {
		this.player = player;
		this.troop = troop;
		this.skillDefs = skills;
		this.itemDefs = items;
	}

	public void load() {
		canvas = GameScreen.display;
		// party holds the player's own member objects, so HP, MP and rage changed in battle stay
		// on them afterwards.
		party = new PartyMember[player.memberCount];
		for (int i = 0; i < party.length; i++) {
			party[i] = player.members[i];
			party[i].defeated = party[i].hp <= 0;
		}
	}

	/** Spreads the standing enemies evenly across the screen. */
	public void layout() {
		int n = troop.itemCount;
		enemyX = new int[n];
		for (int i = 0; i < n; i++) {
			// For example three enemies get 176/6 = 29, 528/6 = 88 and 880/6 = 146; with none the
			// loop does not run, so there is no division by zero.
			enemyX[i] = 176 * (2 * i + 1) / (2 * n);
		}
	}

	public void init() {
		// the script battle (command 31) calls init() without layout()
		layout();
		battleResult = WON;
		expGained = 0;
		moneyGained = 0;
		beaten = 0;
		wait = 0;
		message = "";
		hint = "";
		// newRound goes through checkEnd, so a troop that is already empty is won at once.
		newRound();
	}

	public void start() {
		// achievement counters: coins = battles fought, agilityStat = won, hp = escaped
		GameScreen.coins++;
		running = true;
		Graphics g = canvas.backGraphics;
		while (running) {
			// The deadline is taken before the work, so update and draw count towards the 80 ms
			// and the yield loop only fills what is left.
			long frameEnd = System.currentTimeMillis() + 80L;
			GameCanvas.latchPressed();
			update();
			GameCanvas.latchReleased();
			draw(g);
			canvas.flushFrame();
			while (System.currentTimeMillis() < frameEnd) {
				Thread.yield();
			}
		}
	}

	/** Lets go of the images and the party once the caller has nothing more to show. */
	public void finish() {
		background = null;
		party = null;
		listIds = null;
		endLines = null;
	}

	//--------------------------------------------------------------------------
	// turn flow
	//--------------------------------------------------------------------------
	private void update() {
		// While a message runs, nothing else happens and no phase advances. This is why the
		// enemies' actions play out one message each.
		if (wait > 0) {
			wait--;
			if (GameCanvas.isConfirm()) {
				wait = 0;
			}
			return;
		}
		// The hint is cleared before the phase handles the key, and a refusal sets it again
		// afterwards, so a refusal stays on screen until the next press.
		if (GameCanvas.anyPressed()) {
			hint = "";
		}
		switch (phase) {
		case COMMAND:
			updateCommand();
			break;
		case SKILL_LIST:
		case ITEM_LIST:
			updateList();
			break;
		case TARGET:
			updateTarget();
			break;
		case ENEMY_TURN:
			if (enemyTurn < troop.itemCount) {
				enemyAct(troop.members[enemyTurn++]);
				// Checked after each enemy so that a wiped-out party ends the battle at once.
				checkEnd();
			} else {
				newRound();
			}
			break;
		case END:
			// Only confirm or the left soft key leaves the loop, so the end lines stay until then.
			if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
				running = false;
			}
			break;
		}
	}

	private void newRound() {
		actor = -1;
		nextActor();
	}

	private void nextActor() {
		// Checked first so that a battle ended by the last action does not hand a turn to another
		// member.
		if (checkEnd()) {
			return;
		}
		// The scan only goes forward from actor, so each living member acts at most once a round.
		for (int i = actor + 1; i < party.length; i++) {
			if (party[i].hp > 0) {
				actor = i;
				phase = COMMAND;
				cursor = 0;
				return;
			}
		}
		phase = ENEMY_TURN;
		enemyTurn = 0;
	}

	private void show(String text) {
		message = text;
		wait = MESSAGE_FRAMES;
	}

	private boolean checkEnd() {
		// END is sticky: later calls keep the result already chosen.
		if (phase == END) {
			return true;
		}
		// Zero means hurt() has removed every enemy from the troop.
		if (troop.itemCount == 0) {
			win();
			return true;
		}
		if (standing(false).length == 0) {
			battleResult = LOST;
			endBattle(new String[] {"全军覆没"});
			return true;
		}
		return false;
	}

	private void win() {
		battleResult = WON;
		GameScreen.agilityStat++;
		GameScreen.coins2 += beaten;
		player.money += moneyGained;
		// Three fixed lines plus at most one level-up line per member; the array is trimmed to n
		// below.
		String[] lines = new String[3 + party.length];
		int n = 0;
		lines[n++] = "战斗胜利";
		lines[n++] = "经验 +" + expGained;
		lines[n++] = "金钱 +" + moneyGained;
		for (int i = 0; i < party.length; i++) {
			// Only living members share the experience and are refreshed.
			if (party[i].hp > 0) {
				CharacterData member = (CharacterData) party[i];
				int level = member.level;
				// The experience is added first and then turned into levels by updateState. A
				// member who gains several levels gets one line with the final level.
				member.exp += expGained;
				member.updateState();
				if (member.level > level) {
					lines[n++] = member.name + "升到" + member.level + "级";
				}
			}
		}
		String[] shown = new String[n];
		System.arraycopy(lines, 0, shown, 0, n);
		endBattle(shown);
	}

	private void endBattle(String[] lines) {
		endLines = lines;
		phase = END;
	}

	//--------------------------------------------------------------------------
	// the player's choices
	//--------------------------------------------------------------------------
	private void updateCommand() {
		if (GameCanvas.isPressed(1 | 64)) {
			// The cursor wraps: going back from 0 gives (0 + 4 - 1) % 4 = 3, the escape command.
			cursor = (cursor + COMMANDS.length - 1) % COMMANDS.length;
		} else if (GameCanvas.isPressed(16 | 4)) {
			cursor = (cursor + 1) % COMMANDS.length;
		} else if (GameCanvas.isConfirm()) {
			switch (cursor) {
			case 0:
				pendingKind = 0;
				openTarget(false);
				break;
			case 1:
				openList(SKILL_LIST, usableSkills(party[actor]), "没有可用的技能");
				break;
			case 2:
				openList(ITEM_LIST, bagMedicines(), "没有可用的物品");
				break;
			default:
				escape();
				break;
			}
		}
	}

	private void openList(int listPhase, short[] ids, String emptyText) {
		// An empty list leaves the phase unchanged and only shows the hint.
		if (ids.length == 0) {
			hint = emptyText;
			return;
		}
		listIds = ids;
		cursor = 0;
		phase = listPhase;
	}

	private void updateList() {
		if (GameCanvas.isPressed(1)) {
			cursor = (cursor + listIds.length - 1) % listIds.length;
		} else if (GameCanvas.isPressed(16)) {
			cursor = (cursor + 1) % listIds.length;
		} else if (GameCanvas.isSoftLeft()) {
			backToCommand();
		} else if (GameCanvas.isConfirm()) {
			// Kept for the target phase, which reads it after the next confirm.
			pendingId = listIds[cursor];
			if (phase == SKILL_LIST) {
				Skill skill = skillDefs[pendingId];
				// The cost is checked only here; actSkill deducts it without checking again.
				if (!canPay(party[actor], skill)) {
					hint = skill.costType == 0 ? "内力不足" : "怒气不足";
					return;
				}
				pendingKind = 1;
				// A skill on the whole side skips target choice; heal skills aim at allies and
				// damage skills at enemies.
				if (skill.attributes[3] == 1) {
					actSkill(party[actor], skill, null, false);
					return;
				}
				openTarget(skill.attributes[1] == 1);
			} else {
				pendingKind = 2;
				ItemCatalog item = itemDefs[pendingId];
				// Use mode 2 applies the item to every standing member but removes only one from
				// the bag.
				if (item.useMode == 2) {
					PartyMember[] all = standing(false);
					for (int i = 0; i < all.length; i++) {
						all[i].applyItem(item);
					}
					player.removeItem(pendingId);
					show(party[actor].name + "对全体使用" + item.name);
					nextActor();
					return;
				}
				openTarget(true);
			}
		}
	}

	private void backToCommand() {
		phase = COMMAND;
		cursor = 0;
	}

	private void openTarget(boolean allies) {
		targetAllies = allies;
		// Ally choice starts on the actor itself; enemy choice starts on index 0.
		target = allies ? actor : 0;
		phase = TARGET;
	}

	private void updateTarget() {
		int n = targetAllies ? party.length : troop.itemCount;
		if (GameCanvas.isPressed(1 | 64)) {
			// A step of n - 1 moves back by one modulo n.
			moveTarget(n, n - 1);
		} else if (GameCanvas.isPressed(16 | 4)) {
			moveTarget(n, 1);
		} else if (GameCanvas.isSoftLeft()) {
			backToCommand();
		} else if (GameCanvas.isConfirm()) {
			PartyMember user = party[actor];
			PartyMember to = targetAllies ? party[target] : troop.members[target];
			if (pendingKind == 0) {
				show(attack(user, to));
			} else if (pendingKind == 1) {
				actSkill(user, skillDefs[pendingId], to, false);
				// actSkill calls nextActor itself, so returning here avoids a second call.
				return;
			} else {
				ItemCatalog item = itemDefs[pendingId];
				// A return of 4 refuses the item: the phase stays TARGET and nothing is consumed.
				if (to.applyItem(item) == 4) {
					hint = "角色死亡无法使用";
					return;
				}
				player.removeItem(pendingId);
				show(user.name + "对" + to.name + "使用" + item.name);
			}
			nextActor();
		}
	}

	private void moveTarget(int n, int step) {
		// Tries at most n steps and stops on the first living one. For example n = 3 from 0
		// forward visits 1, 2, 0; if none is alive, target ends where it started.
		for (int i = 0; i < n; i++) {
			target = (target + step) % n;
			PartyMember m = targetAllies ? party[target] : troop.members[target];
			if (m.hp > 0) {
				return;
			}
		}
	}

	private void escape() {
		if (!escapable) {
			hint = "无法逃跑";
			return;
		}
		// nextInt(100) < 60 means a 60% chance; a failed escape still uses the member's turn.
		if (random.nextInt(100) < 60) {
			battleResult = ESCAPED;
			GameScreen.hp++;
			endBattle(new String[] {"逃跑成功"});
			return;
		}
		show("逃跑失败");
		nextActor();
	}

	/** Battle skills the member has learned, in the order learned. */
	private short[] usableSkills(PartyMember member) {
		short[] ids = new short[member.skillIds.length];
		int n = 0;
		for (int i = 0; i < member.skillIds.length; i++) {
			int id = member.skillIds[i];
			// Only type 0 (battle) skills with ids inside the table are listed.
			if (id >= 0 && id < skillDefs.length && skillDefs[id] != null && skillDefs[id].type == 0) {
				ids[n++] = (short) id;
			}
		}
		return first(ids, n);
	}

	/** Ids of the medicines (ItemCatalog type 0) the bag holds. */
	private short[] bagMedicines() {
		short[] ids = new short[player.itemIds.length];
		int n = 0;
		for (int i = 0; i < player.itemIds.length; i++) {
			int id = player.itemIds[i];
			// Slots with a count of zero are skipped; only type 0 medicines are listed.
			if (player.itemCounts[i] > 0 && id < itemDefs.length && itemDefs[id] != null && itemDefs[id].type == 0) {
				ids[n++] = (short) id;
			}
		}
		return first(ids, n);
	}

	private static short[] first(short[] ids, int n) {
		short[] result = new short[n];
		System.arraycopy(ids, 0, result, 0, n);
		return result;
	}

	private int countInBag(int id) {
		// Returns the count of the first slot holding id, or 0 when the bag has none.
		for (int i = 0; i < player.itemIds.length; i++) {
			if (player.itemIds[i] == id) {
				return player.itemCounts[i];
			}
		}
		return 0;
	}

	//--------------------------------------------------------------------------
	// actions
	//--------------------------------------------------------------------------
	private void enemyAct(PartyMember enemy) {
		// foes is never empty here. ENEMY_TURN is entered only after checkEnd, and every enemy
		// action is followed by checkEnd, which ends the battle once the party is down.
		PartyMember[] foes = standing(false);
		PartyMember to = foes[random.nextInt(foes.length)];
		// Tries a random skill 30% of the time; a pick it cannot use falls back to a normal
		// attack.
		if (enemy.skillIds.length > 0 && random.nextInt(100) < 30) {
			int id = enemy.skillIds[random.nextInt(enemy.skillIds.length)];
			if (id >= 0 && id < skillDefs.length && skillDefs[id] != null && skillDefs[id].type == 0
					&& canPay(enemy, skillDefs[id])) {
				// byEnemy is true, so actSkill does not move the party's actor on; the ENEMY_TURN
				// case advances instead.
				actSkill(enemy, skillDefs[id], skillDefs[id].attributes[1] == 1 ? enemy : to, true);
				return;
			}
		}
		show(attack(enemy, to));
	}

	/**
	 * Normal attack: hits with the attacker's hit rate less the target's dodge; damage is a roll
	 * between the attacker's min and max attack less half the target's defence, doubled on a
	 * critical hit.
	 */
	private String attack(PartyMember from, PartyMember to) {
		// For example maxValues[1] 800 against dodge 1500 gives 80 - 15 = 65, a 65% chance to hit;
		// any result below 20 is raised to 20%.
		int hit = from.maxValues[1] / 10 - to.stats[3] / 100;
		if (random.nextInt(100) >= Math.max(hit, 20)) {
			return from.name + "的攻击被" + to.name + "闪开了";
		}
		// Critical chance is stats[4]/100 percent. Doubling comes after defence: a roll of 30
		// against defence 40 gives 10, or 20 on a crit. A roll of 15 gives -5, which the floor
		// raises to 1.
		int damage = roll(from) - to.stats[2] / 2;
		boolean critical = random.nextInt(100) < from.stats[4] / 100;
		if (critical) {
			damage *= 2;
		}
		damage = Math.max(1, damage);
		hurt(to, damage);
		return from.name + (critical ? "暴击" : "攻击") + to.name + "，伤害" + damage;
	}

	/**
	 * Pays the skill's cost and applies it: attributes[0] power, [1] 0 damage / 1 heal, [3] 0 one
	 * target / 1 the whole side, [5] hits. Damage adds an attack roll and ignores dodge.
	 */
	private void actSkill(PartyMember user, Skill skill, PartyMember to, boolean byEnemy) {
		int[] a = skill.attributes;
		if (skill.costType == 0) {
			user.mp -= a[2];
		} else {
			user.power -= a[4];
		}
		boolean heal = a[1] == 1;
		// heal == byEnemy picks the side. A party heal gives standing(false), the party, and party
		// damage gives the enemies. An enemy heal gives the enemies, and enemy damage gives the
		// party.
		PartyMember[] targets = a[3] == 1 ? standing(heal == byEnemy) : new PartyMember[] {to};
		int total = 0;
		for (int i = 0; i < targets.length; i++) {
			PartyMember t = targets[i];
			if (heal) {
				int before = t.hp;
				// Capped at max HP stats[5], and total counts only what was restored: 90 of 100
				// with power 30 adds 10.
				t.hp = Math.min(t.stats[5], t.hp + a[0]);
				total += t.hp - before;
				continue;
			}
			// At least one hit, and the hits stop once the target is down; each hit does at least
			// 1 damage.
			for (int h = 0; h < Math.max(1, a[5]) && t.hp > 0; h++) {
				int damage = Math.max(1, a[0] + roll(user) - t.stats[2] / 2);
				hurt(t, damage);
				total += damage;
			}
		}
		String who = targets.length == 1 ? targets[0].name : "全体";
		show(user.name + "使用" + skill.name + "，" + who + (heal ? "恢复" : "受到伤害") + total);
		if (!byEnemy) {
			nextActor();
		}
	}

	private boolean canPay(PartyMember member, Skill skill) {
		if (skill.costType == 0) {
			return member.mp >= skill.attributes[2];
		}
		return member.power >= skill.attributes[4];
	}

	private int roll(PartyMember m) {
		// A value from stats[0] to stats[1] inclusive; for 10..14 this is 10 + nextInt(5). When
		// the maximum is below the minimum, the bound 1 always gives stats[0].
		return m.stats[0] + random.nextInt(Math.max(1, m.stats[1] - m.stats[0] + 1));
	}

	/**
	 * Takes HP off and adds rage. A beaten enemy leaves the troop; its experience and money are
	 * kept for the win.
	 */
	private void hurt(PartyMember m, int damage) {
		m.hp = Math.max(0, m.hp - damage);
		// Each hit adds 10 rage up to maxPower, including the hit that beats the target.
		m.power = Math.min(m.maxPower, m.power + 10);
		if (m.hp > 0) {
			return;
		}
		m.defeated = true;
		// Only troop members are removed; a beaten party member stays in party with defeated set.
		for (int i = 0; i < troop.itemCount; i++) {
			if (troop.members[i] == m) {
				expGained += m.exp;
				moneyGained += m.money;
				beaten++;
				troop.removeAt(i);
				// Rebuilds enemyX for the smaller troop so drawEnemies stays in step with
				// troop.itemCount.
				layout();
				return;
			}
		}
	}

	/** The standing members of one side, enemies or the party. */
	private PartyMember[] standing(boolean enemies) {
		PartyMember[] side = enemies ? troop.members : party;
		int size = enemies ? troop.itemCount : party.length;
		PartyMember[] all = new PartyMember[size];
		int n = 0;
		for (int i = 0; i < size; i++) {
			if (side[i].hp > 0) {
				all[n++] = side[i];
			}
		}
		PartyMember[] result = new PartyMember[n];
		System.arraycopy(all, 0, result, 0, n);
		return result;
	}

	//--------------------------------------------------------------------------
	// drawing
	//--------------------------------------------------------------------------
	private void draw(Graphics g) {
		g.setClip(0, 0, 176, 208);
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0x101020);
			g.fillRect(0, 0, 176, 208);
		}
		drawEnemies(g);
		drawParty(g);
		// Menus are hidden while a message runs, so a key that only skips the message does not
		// look like a menu choice.
		if (wait == 0 && phase == COMMAND) {
			drawCommands(g);
		} else if (wait == 0 && (phase == SKILL_LIST || phase == ITEM_LIST)) {
			drawList(g);
		} else if (wait == 0 && phase == END) {
			drawEnd(g);
		}
		// The top bar is drawn last, so it covers anything else in the first 16 pixels.
		g.setColor(0);
		g.fillRect(0, 0, 176, 16);
		g.setColor(0xffffff);
		g.drawString(topLine(), 88, 2, Graphics.TOP | Graphics.HCENTER);
		if (wait == 0 && phase != ENEMY_TURN) {
			g.setColor(0xffff66);
			// Confirm sits on the left unless the soft keys are swapped; back is drawn on the
			// other side.
			drawSoftKey(g, "确定", !GameCanvas.swappedSoftKeys);
			if (phase == SKILL_LIST || phase == ITEM_LIST || phase == TARGET) {
				drawSoftKey(g, "返回", GameCanvas.swappedSoftKeys);
			}
		}
	}

	private String topLine() {
		if (wait > 0) {
			return message;
		}
		if (hint.length() > 0) {
			return hint;
		}
		switch (phase) {
		case COMMAND:
			return party[actor].name + "的行动";
		case SKILL_LIST:
			return "选择技能";
		case ITEM_LIST:
			return "选择物品";
		case TARGET:
			return "选择目标";
		default:
			return "";
		}
	}

	private void drawSoftKey(Graphics g, String label, boolean left) {
		g.drawString(label, left ? 2 : 174, 206, Graphics.BOTTOM | (left ? Graphics.LEFT : Graphics.RIGHT));
	}

	private void drawEnemies(Graphics g) {
		for (int i = 0; i < troop.itemCount; i++) {
			PartyMember e = troop.members[i];
			int x = enemyX[i];
			g.setColor(ENEMY_COLOURS[e.id % ENEMY_COLOURS.length]);
			g.fillRect(x - 14, 34, 28, 28);
			if (wait == 0 && phase == TARGET && !targetAllies && target == i) {
				g.setColor(0xffff00);
				g.drawRect(x - 16, 32, 31, 31);
				g.fillTriangle(x - 4, 22, x + 4, 22, x, 28);
			}
			g.setColor(0xffffff);
			g.drawString(e.name, x, 64, Graphics.TOP | Graphics.HCENTER);
			drawBar(g, x - 14, 80, 28, e.hp, e.stats[5], 0xcc2222);
		}
	}

	private void drawParty(Graphics g) {
		g.setColor(0x202040);
		g.fillRect(0, 118, 176, 74);
		for (int i = 0; i < party.length; i++) {
			PartyMember m = party[i];
			// Rows are 18 px apart from y 120, so four rows fit the panel from 118 to 192.
			int y = 120 + i * 18;
			if (wait == 0 && phase <= TARGET && i == actor) {
				g.setColor(0x405080);
				g.fillRect(0, y - 1, 176, 17);
			}
			if (wait == 0 && phase == TARGET && targetAllies && target == i) {
				g.setColor(0xffff00);
				g.drawRect(0, y - 1, 175, 16);
			}
			g.setColor(m.hp > 0 ? 0xffffff : 0x808080);
			g.drawString(m.name, 2, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(m.hp + "/" + m.stats[5], 90, y, Graphics.TOP | Graphics.RIGHT);
			g.drawString(m.mp + "/" + m.maxMp, 146, y, Graphics.TOP | Graphics.RIGHT);
			g.drawString(String.valueOf(m.power), 174, y, Graphics.TOP | Graphics.RIGHT);
			drawBar(g, 48, y + 14, 42, m.hp, m.stats[5], 0xcc2222);
			drawBar(g, 104, y + 14, 42, m.mp, m.maxMp, 0x2255cc);
		}
	}

	private void drawBar(Graphics g, int x, int y, int width, int value, int max, int colour) {
		g.setColor(0x404040);
		g.fillRect(x, y, width, 2);
		if (max > 0) {
			g.setColor(colour);
			// For example 42 * 30 / 120 gives 10 px. Negative values draw an empty bar, and max 0
			// draws only the grey track.
			g.fillRect(x, y, width * Math.max(0, value) / max, 2);
		}
	}

	private void drawCommands(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 98, 176, 18);
		for (int i = 0; i < COMMANDS.length; i++) {
			// Four commands 44 px apart, centred at 22, 66, 110 and 154.
			int x = 22 + i * 44;
			if (i == cursor) {
				g.setColor(0xffff66);
				g.drawRect(x - 20, 99, 39, 15);
			} else {
				g.setColor(0xff9933);
			}
			g.drawString(COMMANDS[i], x, 100, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawList(Graphics g) {
		// Scrolls so the cursor stays within the window. With 8 ids and cursor 6, min(2, 3) = 2
		// shows rows 2..6; with cursor 2 the result is clamped to 0.
		int top = Math.max(0, Math.min(cursor - LIST_ROWS + 1, listIds.length - LIST_ROWS));
		g.setColor(0x000000);
		g.fillRect(8, 20, 160, LIST_ROWS * 16 + 4);
		g.setColor(0xff9933);
		g.drawRect(8, 20, 159, LIST_ROWS * 16 + 3);
		for (int r = 0; r < LIST_ROWS && top + r < listIds.length; r++) {
			int id = listIds[top + r];
			int y = 22 + r * 16;
			String name;
			String right;
			if (phase == SKILL_LIST) {
				Skill s = skillDefs[id];
				name = s.name;
				right = s.costType == 0 ? "内力" + s.attributes[2] : "怒气" + s.attributes[4];
			} else {
				name = itemDefs[id].name;
				right = "x" + countInBag(id);
			}
			g.setColor(top + r == cursor ? 0xffff66 : 0xff9933);
			g.drawString(name, 14, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(right, 162, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	private void drawEnd(Graphics g) {
		// Three lines give h = 56 and y = (118 - 56) / 2 + 8 = 39, centring the box over the enemy
		// area.
		int h = endLines.length * 16 + 8;
		// kept below the top line (0..16), which is drawn over it: a party of four that all level
		// up has seven lines
		int y = Math.max(18, (118 - h) / 2 + 8);
		g.setColor(0x000000);
		g.fillRect(20, y, 136, h);
		g.setColor(0xff9933);
		g.drawRect(20, y, 135, h - 1);
		g.setColor(0xffff66);
		for (int i = 0; i < endLines.length; i++) {
			g.drawString(endLines[i], 88, y + 4 + i * 16, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
