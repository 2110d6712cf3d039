import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map actor: the hero and the party members who walk behind him (actors, by character id), and
 * the people, monsters and event tiles of the current map (Dialog.actors). The statics hold the
 * world state of map exploration.
 *
 * posX/posY is the centre of the actor's 16x16 footprint, in map pixels. An action is a direction
 * (0 up, 1 down, 2 left, 3 right), plus 4 while walking; facing holds the current one.
 */
public class Config {
	public static final int MONSTER = 0;
	public static final int PERSON = 1;
	public static final int EVENT = 2;

	/** Frames a defeated monster stays away before it comes back to its place. */
	private static final int RESPAWN = 300;
	/**
	 * Followers step onto the leader's position from TRAIL moves ago, so each member stays four
	 * leader steps behind the one before.
	 */
	private static final int TRAIL = 4;

	public static Player party;
	public static CharacterData currentMember;
	/** The party's map actors, by roster character id. */
	public static Config[] actors = new Config[4];
	/** The leader the player walks with; the camera follows him unless Background.target is set. */
	public static Config hero;
	/** Page portraits (script op 2), by sprite kind of /a. */
	public static Config[] icons = new Config[0];
	public static int tick;
	/** A monster was touched: GameScreen leaves the map for a battle (states 15 and 5). */
	public static boolean pending;
	/** Index in Dialog.actors of the monster that started the battle, -1 none. */
	public static int eventIndex = -1;
	/** Cloud flying (驾雾腾云): the hero passes walls and actors. */
	public static boolean flyMode;
	/** While flying: the hero is over a place where he can land. */
	public static boolean canLand;
	/** Index in Dialog.actors of the actor whose script the hero started last. */
	public static int selectedIndex;
	/** Effect balloons of showBalloon: kinds 0-3 use firstBalloon (ops 41, 66), 4-7 secondBalloon (op 67). */
	public static Balloon firstBalloon = new Balloon();
	public static Balloon secondBalloon = new Balloon();
	/** Script started when the side menu asks for flying before it is allowed. */
	public static int unlockHint = 8;

	static {
		for (int i = 0; i < actors.length; i++) {
			actors[i] = new Config();
		}
		// Until GameScreen picks another leader, the hero is roster character 0's actor.
		hero = actors[0];
	}

	public Sprite sprite;
	public int type = PERSON;
	/** Script id (people, event tiles) or troop index into /et (monsters); -1 none. */
	public int script = -1;
	public int posX;
	public int posY;
	public int startX;
	public int startY;
	public int speedX;
	public int speedY;
	public int speed = 4;
	public int facing = 1;
	public int frame;
	public int counter;
	public boolean visible = true;
	public boolean moving;
	public boolean scripted;
	public boolean flipped;
	public boolean inParty;
	public Config leader;

	int targetX;
	int targetY;
	boolean moved;
	private final int[] trailX = new int[TRAIL];
	private final int[] trailY = new int[TRAIL];
	private int trailHead;

	/**
	 * Sets the action (0-7). A script walk (moving and scripted) takes its target from
	 * GameScreen.walkTargetX/walkTargetY, which ops 4 and 60 set before they call this.
	 */
	public void setAction(int action, boolean restart) {
		facing = action;
		// Only left (2) and right (3) change the mirroring; up and down keep the last side, since
		// a sheet has no left row.
		if (action % 4 == 2) {
			flipped = true;
		} else if (action % 4 == 3) {
			flipped = false;
		}
		if (restart) {
			frame = 0;
		}
		// Only a script walk takes its target here; wander sets targetX/targetY itself, after it
		// sets moving.
		if (moving && scripted) {
			targetX = GameScreen.walkTargetX;
			targetY = GameScreen.walkTargetY;
		}
	}

	/** Stops any walk and stands still where the actor is. */
	public void reset() {
		moving = false;
		scripted = false;
		speedX = 0;
		speedY = 0;
		// facing % 4 drops the walking flag, so the actor stands in the same direction.
		setAction(facing % 4, true);
	}

	/** After the hero was placed: his place is his start and nobody is behind him yet. */
	public void refresh() {
		reset();
		startX = posX;
		startY = posY;
		clearTrail();
	}

	public void follow(Config leader) {
		this.leader = leader;
		posX = leader.posX;
		posY = leader.posY;
		setAction(leader.facing % 4, true);
		visible = true;
		clearTrail();
		// Both trails start out filled with the shared spot, so the follower never walks toward
		// old points.
		leader.clearTrail();
	}

	/** Shows effect balloon kind (0-7) over this actor until a script releases it. */
	public void showBalloon(int kind) {
		Balloon balloon = kind < 4 ? firstBalloon : secondBalloon;
		balloon.owner = this;
		// One balloon per group: showing kind 1 while kind 0 is up moves the same balloon and
		// replaces its mark.
		balloon.kind = kind % 4;
		balloon.active = true;
	}

	void moveBy(int dx, int dy) {
		// Stores the place before the move; after the increment trailHead points at the oldest of
		// the last four.
		trailX[trailHead] = posX;
		trailY[trailHead] = posY;
		trailHead = (trailHead + 1) % TRAIL;
		posX += dx;
		posY += dy;
		moved = true;
		frame++;
	}

	/** Walks one frame toward the leader's oldest trail point if the leader moved. */
	void followStep() {
		// The leader stood still this frame, so the follower stops its walk animation and stays
		// put.
		if (leader == null || !leader.moved) {
			if (facing >= 4) {
				setAction(facing % 4, false);
			}
			return;
		}
		// The oldest trail point; the whole gap is covered in one frame, so the follower lands
		// exactly on it.
		int x = leader.trailX[leader.trailHead];
		int y = leader.trailY[leader.trailHead];
		int dx = x - posX;
		int dy = y - posY;
		if (dx != 0 || dy != 0) {
			// Ties go to the vertical directions.
			if (Math.abs(dx) > Math.abs(dy)) {
				setAction(dx > 0 ? 7 : 6, false);
			} else {
				setAction(dy > 0 ? 5 : 4, false);
			}
			moveBy(dx, dy);
		}
	}

	/**
	 * One frame of a walk toward (targetX, targetY) at speedX/speedY; on arrival the actor stands,
	 * and a script waiting on walks (GameScreen.frameCounter 1) goes on when no walk is left.
	 */
	void walkStep() {
		int dx = 0;
		int dy = 0;
		if (speedX != 0) {
			dx = speedX;
			// The last step is clamped onto the target: posX 10, speedX 2, target 15 gives 12, 14,
			// then dx 1 to land on 15.
			if (speedX > 0 ? posX + dx >= targetX : posX + dx <= targetX) {
				dx = targetX - posX;
				speedX = 0;
			}
		}
		if (speedY != 0) {
			dy = speedY;
			if (speedY > 0 ? posY + dy >= targetY : posY + dy <= targetY) {
				dy = targetY - posY;
				speedY = 0;
			}
		}
		if (dx != 0 || dy != 0) {
			moveBy(dx, dy);
		}
		// The walk ends once both axes have arrived, and at once if both speeds were zero from the
		// start.
		if (speedX == 0 && speedY == 0) {
			moving = false;
			scripted = false;
			setAction(facing % 4, false);
		}
	}

	/**
	 * A hidden monster counts frames and comes back to its place after RESPAWN, when the hero is
	 * not standing there.
	 */
	void respawnStep() {
		if (type == MONSTER && !visible) {
			counter++;
			// The place counts as clear only if the hero is more than 32 pixels from it on at
			// least one axis.
			boolean clear = Math.abs(hero.posX - startX) > 32 || Math.abs(hero.posY - startY) > 32;
			if (counter >= RESPAWN && clear) {
				counter = 0;
				posX = startX;
				posY = startY;
				visible = true;
			}
		}
	}

	void clearTrail() {
		for (int i = 0; i < TRAIL; i++) {
			trailX[i] = posX;
			trailY[i] = posY;
		}
		moved = false;
	}

	/** Draws the actor with its feet on the footprint's bottom edge; camX/camY is the camera. */
	void draw(GameCanvas canvas, int camX, int camY, int lift) {
		if (sprite == null) {
			return;
		}
		// Row 0 faces down, row 1 up, row 2 sideways. A walker alternates cells 1 and 2, changing
		// every two frames.
		int row = facing % 4 == 1 ? 0 : facing % 4 == 0 ? 1 : 2;
		int col = facing >= 4 ? 1 + ((frame >> 1) & 1) : 0;
		// posY + 8 is the footprint's bottom edge; Sprite.draw puts the cell's bottom centre
		// there.
		sprite.draw(canvas, posX - camX, posY + 8 - camY - lift, flipped, false, row * 3 + col);
	}

	/**
	 * A sprite sheet of equal cells, numbered row by row; the actor sheets of /a have 3 rows (down,
	 * up, right; left is right mirrored) of 3 cells (standing, two walk steps), so cell 0 faces
	 * the viewer.
	 */
	public static class Sprite {
		private final Image image;
		private final int width;
		private final int height;

		public Sprite(Image image, int width, int height) {
			this.image = image;
			this.width = width;
			this.height = height;
		}

		/** Draws a cell with its bottom centre at (x, y). */
		public void draw(GameCanvas canvas, int x, int y, boolean flipX, boolean flipY, int cell) {
			if (image == null) {
				return;
			}
			// At least one column, so an image narrower than a cell does not cause a division by
			// zero below.
			int columns = Math.max(1, image.getWidth() / width);
			int sx = cell % columns * width;
			int sy = cell / columns * height;
			int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
			// Both flips make a half turn; mirror plus half turn alone is a vertical flip.
			if (flipX && flipY) {
				transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
			} else if (flipX) {
				transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
			} else if (flipY) {
				transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
			}
			// A cell outside the sheet would make drawRegion throw IllegalArgumentException, so
			// cell 0 is drawn instead.
			if (sx + width > image.getWidth() || sy + height > image.getHeight()) {
				sx = 0;
				sy = 0;
			}
			canvas.backGraphics.drawRegion(image, sx, sy, width, height, transform, x - width / 2,
					y - height, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** An effect balloon over an actor (showBalloon); a script wait releases it. */
	public static class Balloon {
		private static final String[] MARKS = { "！", "？", "…", "♪" };

		public boolean active;
		Config owner;
		int kind;

		void draw(Graphics g, int camX, int camY) {
			if (!active || owner == null || !owner.visible) {
				return;
			}
			int x = owner.posX - camX;
			// 38 pixels above the footprint centre puts the balloon over the sprite's head.
			int y = owner.posY - camY - 38;
			g.setColor(0xffffff);
			g.fillRoundRect(x - 9, y, 18, 16, 6, 6);
			g.setColor(0);
			g.drawRoundRect(x - 9, y, 18, 16, 6, 6);
			g.drawString(MARKS[kind], x, y + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
