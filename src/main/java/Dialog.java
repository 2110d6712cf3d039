import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The people, monsters and event tiles of the current map (actors), the hero's walk among them
 * with the party behind him, and the speech bubble of script command 5. Touching an actor, or
 * pressing select in front of it, starts its script (Constants.start); so does an event tile
 * under the hero when a map begins. Touching a monster sets Config.pending for a battle against
 * its troop.
 *
 * Both files are UTF-8 text read as Background reads a map (blank and "//" lines skipped).
 * "/a", the sprite kinds, one line each in kind order:
 *   sprite N W H       the image resourceNames[N] cut into W x H cells (Config.Sprite);
 *                      kinds 0-3 are the roster characters 0-3; Config.icons[k] is kind k
 * "/s" + map number, the map's scene:
 *   progress P         the map's story stage (GameUtil.isUnlocked(progress, ...) allows flying)
 *   entrance X Y F     a place where the hero comes in, facing F (spawnPoint)
 *   actor K T X Y F S  sprite kind K (-1 none: not drawn), type T (0 monster, 1 person,
 *                      2 event tile), at map pixel (X, Y) facing F, with script id S (a monster:
 *                      troop index into /et); actors are numbered in file order
 */
public class Dialog {
	/**
	 * Half the collision box. Two footprints overlap when their centres are less than 2 * HALF =
	 * 12 apart on both axes.
	 */
	private static final int HALF = 6;

	/** The speech bubble of script command 5. */
	public static final Speech speech = new Speech();

	public Config[] actors = new Config[0];
	public int mapId;
	/** The entrance nearest to where the hero stood when the map began. */
	public int entrance;
	/** The hero's facing at that entrance. */
	public int facing = 1;
	public int progress;

	private final Background background;
	private final String[] names;
	private final Random random = new Random();
	private Config.Sprite[] sprites;
	private int[][] entrances = new int[0][];
	private boolean active;
	private int touching = -1;
	private Config lastHero;
	private int placeX;
	private int placeY;
	private int placeFacing;
	/**
	 * Holds the hero and at most three members who follow him.
	 */
	private final Config[] chain = new Config[Config.actors.length];
	private Config[] order = new Config[0];

	public Dialog(Background background, String[] names) {
		this.background = background;
		this.names = names;
	}

	/** Loads the sprite kinds; without reload only if they are not loaded yet. */
	public void loadData(String path, boolean reload) {
		if (sprites != null && !reload) {
			return;
		}
		String[] lines = Background.readLines(path);
		Vector kinds = new Vector();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("sprite ")) {
				int[] v = Background.numbers(lines[i].substring(7));
				kinds.addElement(new Config.Sprite(GameUtil.loadImage(names[v[0]]), v[1], v[2]));
			}
		}
		sprites = new Config.Sprite[kinds.size()];
		kinds.copyInto(sprites);
		Config.icons = new Config[sprites.length];
		for (int k = 0; k < sprites.length; k++) {
			Config.icons[k] = new Config();
			Config.icons[k].sprite = sprites[k];
		}
		// Sprite kinds 0-3 are the roster characters' own sheets.
		for (int i = 0; i < Config.actors.length && i < sprites.length; i++) {
			Config.actors[i].sprite = sprites[i];
		}
	}

	public void loadScene(String prefix, int map) {
		mapId = map;
		progress = 0;
		String[] lines = Background.readLines(prefix + map);
		Vector found = new Vector();
		Vector places = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith("progress ")) {
				progress = Background.numbers(line.substring(9))[0];
			} else if (line.startsWith("entrance ")) {
				places.addElement(Background.numbers(line.substring(9)));
			} else if (line.startsWith("actor ")) {
				int[] v = Background.numbers(line.substring(6));
				Config actor = new Config();
				// Kind -1 or an unknown kind leaves no sprite: the actor is not drawn but still
				// blocks and triggers.
				if (v[0] >= 0 && sprites != null && v[0] < sprites.length) {
					actor.sprite = sprites[v[0]];
				}
				actor.type = v[1];
				actor.posX = actor.startX = v[2];
				actor.posY = actor.startY = v[3];
				actor.setAction(v[4], true);
				actor.script = v[5];
				found.addElement(actor);
			}
		}
		actors = new Config[found.size()];
		found.copyInto(actors);
		entrances = new int[places.size()][];
		places.copyInto(entrances);
	}

	/** Drops the map's actors. */
	public void release() {
		actors = new Config[0];
		entrances = new int[0][];
		touching = -1;
	}

	/** Ends whatever the last scene left running: bubble, balloons, camera target, encounter. */
	public static void reset() {
		speech.close();
		Config.firstBalloon.active = false;
		Config.secondBalloon.active = false;
		Config.pending = false;
		Config.eventIndex = -1;
		Background.target = null;
	}

	/** One frame of the scene while a script runs: walks, the party, the end of a walk wait. */
	public void prepare() {
		syncLeader();
		boolean walking = false;
		for (int i = 0; i < actors.length; i++) {
			// moved is cleared every frame, so followers only step on frames their leader has
			// moved.
			actors[i].moved = false;
			if (actors[i].moving && actors[i].scripted) {
				actors[i].walkStep();
				walking |= actors[i].moving;
			}
		}
		stepParty();
		// frameCounter 1 means a script is waiting for walks; it goes on once no script walk is
		// left.
		if (!walking && GameScreen.frameCounter == 1) {
			GameScreen.frameCounter = 0;
		}
	}

	/** The map begins around the hero where the loader put him. */
	public void begin() {
		Config hero = Config.hero;
		entrance = 0;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < entrances.length; i++) {
			// Manhattan distance. A tie keeps the earlier entrance. With no entrances, entrance
			// stays 0 and facing keeps its last value.
			int d = Math.abs(entrances[i][0] - hero.posX) + Math.abs(entrances[i][1] - hero.posY);
			if (d < best) {
				best = d;
				entrance = i;
				facing = entrances[i][2];
			}
		}
		Config.pending = false;
		Config.eventIndex = -1;
		Background.target = null;
		touching = -1;
		// Records the current hero so syncLeader does not read the first frame as a change of
		// leader.
		lastHero = hero;
		placeX = hero.posX;
		placeY = hero.posY;
		placeFacing = hero.facing;
	}

	/** The entrance's place {x, y}; the hero's own place if the map has no such entrance. */
	public int[] spawnPoint(int index) {
		if (index >= 0 && index < entrances.length) {
			return new int[] { entrances[index][0], entrances[index][1] };
		}
		return new int[] { Config.hero.posX, Config.hero.posY };
	}

	public void setActive(boolean on) {
		if (!on) {
			draw(false);
		}
		active = on;
	}

	/** One frame of map exploration: the hero walks, talks and touches; then the scene is drawn. */
	public void update() {
		syncLeader();
		// Cleared every frame of exploration, so the camera follows the hero unless a script sets
		// a target.
		Background.target = null;
		Config.tick++;
		Config hero = Config.hero;
		for (int i = 0; i < actors.length; i++) {
			actors[i].moved = false;
		}
		int touched = -1;
		if (active && !hero.scripted) {
			int dir = -1;
			// The first held direction wins (up, down, left, right), so the hero never walks
			// diagonally.
			if (key(1)) {
				dir = 0;
			} else if (key(16)) {
				dir = 1;
			} else if (key(64)) {
				dir = 2;
			} else if (key(4)) {
				dir = 3;
			}
			if (dir >= 0) {
				touched = walkHero(dir);
			} else if (hero.facing >= 4) {
				hero.setAction(hero.facing % 4, false);
			}
			if (!Config.flyMode) {
				// An actor bumped into this frame takes precedence over the event tile under the
				// hero.
				if (touched < 0) {
					touched = eventAt(hero.posX, hero.posY);
				}
				// A touch fires only on the frame contact begins; standing on a tile or against an
				// actor does not fire again.
				if (touched >= 0 && touched != touching) {
					trigger(touched);
				} else if (GameCanvas.isConfirm() && !GameCanvas.isPressed(0x3000)) {
					talk();
				}
			}
			touching = touched;
		}
		for (int i = 0; i < actors.length; i++) {
			Config actor = actors[i];
			actor.respawnStep();
			if (actor.moving) {
				// The check uses the monster's next position, so it stops before stepping into the
				// hero. Only on the map, when not flying, and never during a script walk.
				if (actor.type == Config.MONSTER && !actor.scripted && GameScreen.state == 3
						&& !Config.flyMode && overlapsHero(actor.posX + actor.speedX, actor.posY + actor.speedY)) {
					actor.reset();
					trigger(i);
				} else {
					actor.walkStep();
				}
			} else if (actor.type == Config.MONSTER && actor.visible && !actor.scripted) {
				wander(i);
			}
		}
		stepParty();
		// Worked out after everyone has moved, so it matches the frame that is about to be drawn.
		Config.canLand = Config.flyMode && !background.blocked(hero.posX, hero.posY, HALF)
				&& actorAt(hero.posX, hero.posY) < 0;
		draw(false);
	}

	/** Draws the actors and the party by depth; with overlays also balloons and the bubble. */
	public void draw(boolean overlays) {
		syncLeader();
		Graphics g = background.canvas.backGraphics;
		// The clip is the full 176x208 screen.
		g.setClip(0, 0, 176, 208);
		int camX = background.camX;
		int camY = background.camY;
		int members = partyChain();
		int count = members;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].visible && actors[i].sprite != null) {
				count++;
			}
		}
		if (order.length < count) {
			order = new Config[count];
		}
		int n = 0;
		for (int i = 0; i < members; i++) {
			order[n++] = chain[i];
		}
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].visible && actors[i].sprite != null) {
				order[n++] = actors[i];
			}
		}
		// A stable insertion sort by posY: actors lower on screen are drawn later, in front. On
		// equal posY the party stays first.
		for (int i = 1; i < n; i++) {
			Config a = order[i];
			int j = i - 1;
			while (j >= 0 && order[j].posY > a.posY) {
				order[j + 1] = order[j];
				j--;
			}
			order[j + 1] = a;
		}
		for (int i = 0; i < n; i++) {
			int lift = 0;
			// Flying party members are drawn 10 pixels higher, over a white cloud at their feet.
			if (Config.flyMode && order[i].inParty) {
				lift = 10;
				g.setColor(0xffffff);
				g.fillArc(order[i].posX - camX - 10, order[i].posY - camY, 20, 8, 0, 360);
			}
			order[i].draw(background.canvas, camX, camY, lift);
		}
		if (overlays) {
			Config.firstBalloon.draw(g, camX, camY);
			Config.secondBalloon.draw(g, camX, camY);
			speech.draw(g);
		}
	}

	/** The party's place and the hero's facing, for the next map load. */
	public static void save(DataOutputStream out) throws IOException {
		// Only the facing is written; the position comes from the map loader.
		out.writeByte(Config.hero.facing);
	}

	public static void read(DataInputStream in) throws IOException {
		Config.hero.facing = in.readByte();
	}

	private static boolean key(int mask) {
		return GameCanvas.isHeld(mask) || GameCanvas.isPressed(mask);
	}

	/**
	 * Walks the hero one frame; returns the actor he bumped into, or -1. A hero who stands in a
	 * wall (a save made while flying) may walk out of it.
	 */
	private int walkHero(int dir) {
		Config hero = Config.hero;
		hero.setAction(dir + 4, false);
		int dx = dir == 2 ? -1 : dir == 3 ? 1 : 0;
		int dy = dir == 0 ? -1 : dir == 1 ? 1 : 0;
		// One pixel at a time, so a wall or an actor stops the hero at the last free pixel. Flying
		// adds 2 pixels a frame.
		int steps = Config.flyMode ? hero.speed + 2 : hero.speed;
		int x = hero.posX;
		int y = hero.posY;
		int bumped = -1;
		// Checked once, at the start: a hero inside a wall walks freely until the next frame.
		boolean stuck = background.blocked(x, y, HALF);
		for (int s = 0; s < steps; s++) {
			int nx = x + dx;
			int ny = y + dy;
			if (Config.flyMode || stuck) {
				// Flying or stuck ignores walls and actors, but the footprint stays inside the
				// map.
				if (nx < HALF || ny < HALF || nx > background.cols * Background.TILE - HALF
						|| ny > background.rows * Background.TILE - HALF) {
					break;
				}
			} else {
				if (background.blocked(nx, ny, HALF)) {
					break;
				}
				bumped = actorAt(nx, ny);
				if (bumped >= 0) {
					break;
				}
			}
			x = nx;
			y = ny;
		}
		// A single moveBy for the whole frame's step, so the trail gets one entry per frame.
		if (x != hero.posX || y != hero.posY) {
			hero.moveBy(x - hero.posX, y - hero.posY);
		}
		return bumped;
	}

	/** Select in front of an actor with a script (or a monster) touches it. */
	private void talk() {
		Config hero = Config.hero;
		int dir = hero.facing % 4;
		// Probes 14 pixels ahead. An actor whose centre is within 9 pixels of that point on each
		// axis is touched.
		int x = hero.posX + (dir == 2 ? -14 : dir == 3 ? 14 : 0);
		int y = hero.posY + (dir == 0 ? -14 : dir == 1 ? 14 : 0);
		for (int i = 0; i < actors.length; i++) {
			Config a = actors[i];
			if (a.visible && a.type != Config.EVENT && Math.abs(a.posX - x) < 10
					&& Math.abs(a.posY - y) < 10) {
				trigger(i);
				return;
			}
		}
	}

	private void trigger(int index) {
		Config a = actors[index];
		// An actor without a script, monster or not, does nothing when touched.
		if (a.script < 0) {
			return;
		}
		Config.hero.setAction(Config.hero.facing % 4, false);
		if (a.type == Config.MONSTER) {
			// For a monster, script is the troop index that the battle reads from level.
			GameScreen.instance.level = a.script;
			Config.eventIndex = index;
			Config.pending = true;
			return;
		}
		if (a.type == Config.PERSON) {
			int dx = Config.hero.posX - a.posX;
			int dy = Config.hero.posY - a.posY;
			// The person turns toward the hero. Ties go to the vertical directions.
			if (Math.abs(dx) > Math.abs(dy)) {
				a.setAction(dx > 0 ? 3 : 2, false);
			} else {
				a.setAction(dy > 0 ? 1 : 0, false);
			}
		}
		Config.selectedIndex = index;
		Constants.start(a.script);
	}

	/** The solid actor (person or monster) whose footprint the hero's would overlap at (x, y). */
	private int actorAt(int x, int y) {
		for (int i = 0; i < actors.length; i++) {
			Config a = actors[i];
			if (a.visible && a.type != Config.EVENT && Math.abs(a.posX - x) < 2 * HALF
					&& Math.abs(a.posY - y) < 2 * HALF) {
				return i;
			}
		}
		return -1;
	}

	private int eventAt(int x, int y) {
		for (int i = 0; i < actors.length; i++) {
			Config a = actors[i];
			// The hero's centre must be within 7 pixels of the tile's centre on each axis.
			if (a.visible && a.type == Config.EVENT && Math.abs(a.posX - x) < 8
					&& Math.abs(a.posY - y) < 8) {
				return i;
			}
		}
		return -1;
	}

	private boolean overlapsHero(int x, int y) {
		Config hero = Config.hero;
		return Math.abs(hero.posX - x) < 2 * HALF && Math.abs(hero.posY - y) < 2 * HALF;
	}

	/** Now and then a monster takes a short walk of 16 pixels, never far from its place. */
	private void wander(int index) {
		Config a = actors[index];
		// Each monster gets a chance every 24 frames, offset by index * 7 so they do not all start
		// on the same frame.
		if ((Config.tick + index * 7) % 24 != 0) {
			return;
		}
		// One chance in five to stay put.
		int dir = random.nextInt(5);
		if (dir == 4) {
			return;
		}
		int dx = dir == 2 ? -16 : dir == 3 ? 16 : 0;
		int dy = dir == 0 ? -16 : dir == 1 ? 16 : 0;
		int tx = a.posX + dx;
		int ty = a.posY + dy;
		// Keeps within 24 pixels of the start. The half-way point is tested too, so a wall between
		// here and the target is not crossed.
		if (Math.abs(tx - a.startX) > 24 || Math.abs(ty - a.startY) > 24
				|| background.blocked(tx, ty, HALF)
				|| background.blocked(a.posX + dx / 2, a.posY + dy / 2, HALF)) {
			return;
		}
		// 16 / 8 = 2 pixels a frame, so the walk takes 8 frames.
		a.speedX = dx / 8;
		a.speedY = dy / 8;
		a.moving = true;
		a.targetX = tx;
		a.targetY = ty;
		a.setAction(dir + 4, false);
	}

	/** The hero first, then each party member who follows the one before. */
	private int partyChain() {
		chain[0] = Config.hero;
		Config.hero.inParty = true;
		int n = 1;
		Player party = Config.party;
		if (party == null) {
			return n;
		}
		boolean found = true;
		// Each pass adds the member whose leader is the last actor in the chain. Members not
		// linked this way are neither drawn nor moved.
		while (found && n < chain.length) {
			found = false;
			for (int k = 0; k < party.memberCount && k < party.memberIds.length; k++) {
				int id = party.memberIds[k];
				if (id >= 0 && id < Config.actors.length) {
					Config a = Config.actors[id];
					if (a != Config.hero && a.leader == chain[n - 1]) {
						chain[n++] = a;
						found = true;
						break;
					}
				}
			}
		}
		return n;
	}

	private void stepParty() {
		int n = partyChain();
		for (int i = 1; i < n; i++) {
			chain[i].followStep();
		}
		// Cleared only after all followers have stepped, because each follower reads its own
		// leader's moved flag.
		Config.hero.moved = false;
		for (int i = 1; i < n; i++) {
			chain[i].moved = false;
		}
	}

	/**
	 * When the party's leader changed (GameScreen.rebuildFollowChain), the new leader takes the
	 * old one's place and the others gather behind him.
	 */
	private void syncLeader() {
		Config hero = Config.hero;
		if (lastHero != null && hero != lastHero) {
			// The new leader takes the old leader's place and facing from the previous frame; the
			// others then line up behind him, one after another.
			hero.leader = null;
			hero.posX = placeX;
			hero.posY = placeY;
			hero.setAction(placeFacing % 4, true);
			hero.clearTrail();
			int n = partyChain();
			for (int i = 1; i < n; i++) {
				chain[i].follow(chain[i - 1]);
			}
		}
		lastHero = hero;
		placeX = hero.posX;
		placeY = hero.posY;
		placeFacing = hero.facing;
	}

	/**
	 * A speech bubble at the top of the screen: the speaker's name and the text, both indices
	 * into Constants.strings, typed out two pages of lines at a time. Select completes a page,
	 * then turns it; after the last page the bubble closes.
	 */
	public static class Speech {
		private static final int WIDTH = 150;
		private static final int LINES = 2;

		public boolean active;
		public int textIndex;
		public int nameIndex;
		public boolean onLeft;

		private String[] lines;
		private int page;
		private int shown;
		private int wait;

		/** One frame; with auto the bubble turns its pages by itself after a while. */
		public void update(boolean auto) {
			if (!active) {
				return;
			}
			open();
			int length = pageLength();
			if (shown < length) {
				// Two characters appear each frame.
				shown += 2;
				if (GameCanvas.isConfirm()) {
					// Select completes the page at once; the return keeps the same press from also
					// turning it.
					shown = length;
				}
				return;
			}
			wait++;
			if (GameCanvas.isConfirm() || (auto && wait > 25)) {
				page += LINES;
				shown = 0;
				wait = 0;
				// Closing after the last page resets lines, so the next open wraps the new text.
				if (page >= lines.length) {
					close();
				}
			}
		}

		void close() {
			active = false;
			lines = null;
		}

		private void open() {
			if (lines == null) {
				// WIDTH - 12 leaves a 6-pixel margin on each side.
				lines = GameUtil.wrapText(string(textIndex), WIDTH - 12);
				page = 0;
				shown = 0;
				wait = 0;
			}
		}

		private int pageLength() {
			int length = 0;
			for (int i = page; i < page + LINES && i < lines.length; i++) {
				length += lines[i].length();
			}
			return length;
		}

		void draw(Graphics g) {
			if (!active) {
				return;
			}
			open();
			int h = GameCanvas.font.getHeight();
			int x = onLeft ? 4 : 176 - 4 - WIDTH;
			int y = 4;
			// One line for the name plus LINES text lines, with padding.
			int height = h * (LINES + 1) + 10;
			int tailX = onLeft ? x + 20 : x + WIDTH - 20;
			g.setColor(0xffffff);
			g.fillRoundRect(x, y, WIDTH, height, 10, 10);
			g.fillTriangle(tailX - 6, y + height - 1, tailX + 6, y + height - 1, tailX, y + height + 8);
			g.setColor(0x333333);
			g.drawRoundRect(x, y, WIDTH, height, 10, 10);
			String name = string(nameIndex);
			g.setColor(0x0066cc);
			g.drawString(name, x + 6, y + 4, Graphics.TOP | Graphics.LEFT);
			g.setColor(0);
			int left = shown;
			for (int i = 0; i < LINES && page + i < lines.length && left > 0; i++) {
				String line = lines[page + i];
				// shown counts characters across both lines: with shown 5 and lines of 3 and 4,
				// the first line is drawn whole and the second shows 2.
				if (left < line.length()) {
					line = line.substring(0, left);
				}
				left -= line.length();
				g.drawString(line, x + 6, y + 6 + h * (i + 1), Graphics.TOP | Graphics.LEFT);
			}
		}

		private static String string(int index) {
			if (index >= 0 && index < Constants.strings.size()) {
				return (String) Constants.strings.elementAt(index);
			}
			// An index out of range shows nothing.
			return "";
		}
	}
}
