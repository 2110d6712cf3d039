/**
 * A named definition: item, equipment or skill. values holds a stat bonus in the order of
 * PartyMember.stats.
 */
public class ItemDef {
	public int id;
	public String name = "";
	public String description = "";
	public int type;
	public int[] values = new int[6];
	// items: 0 the player picks one member, 2 the whole party
	public int useMode;

	public void copyFrom(ItemDef other) {
		id = other.id;
		name = other.name;
		description = other.description;
		type = other.type;
		useMode = other.useMode;
		// Copied so the two definitions do not share one values array.
		values = copyValues(other.values);
	}

	/**
	 * useMode is not set here and keeps its current value.
	 */
	public void copyFromStats(CharacterStats from) {
		id = from.id;
		name = from.name;
		description = from.description;
		type = from.type;
		values = copyValues(from.values);
	}

	private static int[] copyValues(int[] src) {
		int[] dst = new int[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}
}
