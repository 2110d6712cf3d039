/**
 * A playable character (roster id 0..3). level, baseStats and maxMp move together through
 * growth; stats adds the equipped pieces and the opened acupoint skills to baseStats.
 * exp counts the experience gathered in the current level; GameUtil.expTable[level] is the
 * amount that completes it. Experience added from outside turns into levels at the next
 * refresh or updateState.
 */
public class CharacterData extends PartyMember {
	public static CharacterData[] roster = new CharacterData[0];

	// 0 male, 1 female
	public int gender;
	// the starting level, to which a new game returns
	public int startLevel = 1;
	public int[] baseStats = new int[6];
	// per level: the six stats, then maxMp
	public int[] growth = new int[7];
	// ItemDef2 id per slot, -1 = empty
	public short[] equipped = {-1, -1, -1, -1};
	public short[] defaultEquipIds = {-1, -1, -1, -1};
	// per acupoint: how many of its six skills (GameUtil.skillTable[p]) are open
	public short[] skillLevels = new short[6];
	public short[] defaultSkillLevels = new short[6];
	public boolean active;
	public boolean unlocked;
	public int selectIndex;

	/**
	 * Puts one piece of the player's equipment into slot type; the piece it replaces goes back
	 * into the player's equipment.
	 */
	public void equip(int type, int itemId) {
		Player player = Player.instance;
		short old = equipped[type];
		if (player != null) {
			// Without a Player only the slot changes; nothing returns to a bag.
			player.removeEquip(itemId);
			if (old != -1) {
				player.addEquip(old, 1);
			}
		}
		equipped[type] = (short) itemId;
		refresh();
	}

	/**
	 * Moves the level by levels (negative goes down) and starts the new level with no experience.
	 */
	public void setExpTo(int levels) {
		grow(levels);
		exp = 0;
		refresh();
	}

	/**
	 * Turns gathered experience into levels (up to GameScreen.cap and the end of
	 * GameUtil.expTable; a new level restores HP and MP), then recomputes stats from the level,
	 * the equipped pieces and the opened acupoints.
	 */
	public void refresh() {
		// Levelling stops at the lower of cap and the table's end; surplus experience stays in
		// exp.
		int top = Math.min(GameScreen.cap, GameUtil.expTable.length);
		boolean levelled = false;
		// Example: level 3, exp 250, expTable[3] 100, expTable[4] 120 gives level 5 with 30 left.
		while (level < top && exp >= GameUtil.expTable[level]) {
			exp -= GameUtil.expTable[level];
			grow(1);
			levelled = true;
		}
		for (int i = 0; i < stats.length; i++) {
			stats[i] = baseStats[i];
		}
		for (int slot = 0; slot < equipped.length; slot++) {
			if (equipped[slot] >= 0 && equipped[slot] < ItemDef2.all.length) {
				addBonus(ItemDef2.all[equipped[slot]]);
			}
		}
		for (int p = 0; p < skillLevels.length && p < GameUtil.skillTable.length; p++) {
			for (int s = 0; s < skillLevels[p]; s++) {
				int skillId = GameUtil.skillTable[p][s];
				if (skillId < Skill.all.length) {
					addBonus(Skill.all[skillId]);
				}
			}
		}
		// Refilled after stats are recomputed, so the new maximum is used.
		if (levelled) {
			hp = stats[5];
			mp = maxMp;
		}
		// Kept in range when the maximum drops, as on removing equipment.
		hp = Math.max(0, Math.min(hp, stats[5]));
		mp = Math.max(0, Math.min(mp, maxMp));
		power = Math.max(0, Math.min(power, maxPower));
	}

	public void clear() {
		defeated = false;
		hp = stats[5];
		mp = maxMp;
		power = 0;
	}

	/**
	 * refresh, and a defeated member comes back with full HP and MP.
	 */
	public void updateState() {
		refresh();
		if (defeated) {
			defeated = false;
			hp = stats[5];
			mp = maxMp;
		}
	}

	/**
	 * Acupoint state of skillId: 1 open, 0 the next one of its acupoint, 5 not reachable yet.
	 */
	public int skillState(int skillId) {
		for (int p = 0; p < GameUtil.skillTable.length && p < skillLevels.length; p++) {
			for (int s = 0; s < GameUtil.skillTable[p].length; s++) {
				if (GameUtil.skillTable[p][s] == skillId) {
					if (s < skillLevels[p]) {
						return 1;
					}
					// s equal to the open count is the next one; later ones are not reachable yet.
					return s == skillLevels[p] ? 0 : 5;
				}
			}
		}
		return 5;
	}

	/**
	 * Opens skillId when it is the next skill of its acupoint and returns 0; otherwise returns
	 * its skillState and changes nothing.
	 */
	public int openSkill(int skillId) {
		int state = skillState(skillId);
		if (state != 0) {
			return state;
		}
		for (int p = 0; p < GameUtil.skillTable.length && p < skillLevels.length; p++) {
			for (int s = 0; s < GameUtil.skillTable[p].length; s++) {
				if (GameUtil.skillTable[p][s] == skillId) {
					// State 0 ensures s equals skillLevels[p], so this opens exactly that skill.
					skillLevels[p]++;
					refresh();
					return 0;
				}
			}
		}
		return 5;
	}

	private void grow(int levels) {
		level += levels;
		for (int i = 0; i < baseStats.length; i++) {
			// Negative levels subtract the growth, so setExpTo(-1) undoes one level's gain.
			baseStats[i] += growth[i] * levels;
		}
		maxMp += growth[6] * levels;
	}

	private void addBonus(ItemDef def) {
		if (def == null) {
			return;
		}
		for (int i = 0; i < stats.length && i < def.values.length; i++) {
			stats[i] += def.values[i];
		}
	}
}
