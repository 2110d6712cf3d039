/**
 * A battle unit: an enemy template from /md2, a troop member copied from one, or (as
 * CharacterData) a playable character.
 *
 * stats: [0] min attack, [1] max attack, [2] defence, [3] dodge x100, [4] critical x100,
 * [5] max HP. maxValues: [0] speed x10, [1] hit rate x10.
 */
public class PartyMember {
	// Enemy templates of the current battle, indexed by template id.
	public static PartyMember[] templates = new PartyMember[0];

	public int id;
	public String name = "";
	public int level = 1;
	// enemy: experience reward; character: experience gathered in the current level
	public int exp;
	// enemy: money reward
	public int money;
	public int[] stats = new int[6];
	public int hp;
	public int mp;
	public int maxMp;
	public int power;
	public int maxPower;
	public int[] maxValues = new int[2];
	public short[] skillIds = new short[0];
	public boolean defeated;

	public PartyMember copy() {
		PartyMember m = new PartyMember();
		// defeated is not copied; a copy starts not defeated.
		m.id = id;
		m.name = name;
		m.level = level;
		m.exp = exp;
		m.money = money;
		// Arrays are copied so troop members never share stats with their template.
		m.stats = copyOf(stats);
		m.maxMp = maxMp;
		m.maxPower = maxPower;
		m.maxValues = copyOf(maxValues);
		m.skillIds = new short[skillIds.length];
		System.arraycopy(skillIds, 0, m.skillIds, 0, skillIds.length);
		// A copy starts at full HP and MP with no power, whatever the source had.
		m.hp = stats[5];
		m.mp = maxMp;
		m.power = 0;
		return m;
	}

	/**
	 * Returns 4 when the member is down; otherwise 0 and a medicine restores rate HP (targetId 0)
	 * or MP (targetId 1). A skill book only answers 0; the caller teaches the skill.
	 */
	public int applyItem(ItemCatalog item) {
		// Nothing is applied to a member who is down.
		if (hp <= 0) {
			return 4;
		}
		// Types 1 and 2 change neither HP nor MP.
		if (item.type == 0) {
			if (item.targetId == 1) {
				// Capped at the maximum: 30 of 50 MP plus 40 gives 50.
				mp = Math.min(maxMp, mp + item.rate);
			} else {
				hp = Math.min(stats[5], hp + item.rate);
			}
		}
		return 0;
	}

	public String toString() {
		return name;
	}

	static int[] copyOf(int[] src) {
		int[] dst = new int[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}
}
