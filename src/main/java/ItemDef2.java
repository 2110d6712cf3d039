/**
 * Equipment, read from /ad1 by CharacterStats.createAdItems. type is the slot (0 weapon, 1 armour,
 * 2 helmet, 3 boots); all is indexed by equipment id; unused ids are null.
 */
public class ItemDef2 extends ItemStats {
	/**
	 * Empty until /ad1 is read; an unused id gives null.
	 */
	public static ItemDef2[] all = new ItemDef2[0];

	public int requiredLevel;
	// 2 = either gender
	public int requiredGender = 2;
	// 4 = any character
	public int ownerId = 4;
	// sum of values, a rough worth of the piece
	public int value;
}
