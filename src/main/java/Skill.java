/**
 * Skills, read from /sd1 by CharacterStats.createSkills. type 0 is a battle skill, type 1 an
 * acupoint skill whose values are a passive stat bonus once opened. all is indexed by skill id.
 *
 * attributes: [0] power (damage, or HP healed), [1] effect (0 damage, 1 heal), [2] MP cost,
 * [3] target (0 one, 1 all), [4] rage cost, [5] hit count.
 */
public class Skill extends ItemStats {
	/**
	 * Empty until /sd1 is read; the ids in GameUtil.skillTable index it.
	 */
	public static Skill[] all = new Skill[0];

	// 0 costs MP (attributes[2]), 1 costs rage (attributes[4])
	public int costType;
	public int[] attributes = new int[6];
}
