import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's party, money and inventory. members holds every roster character, the party's
 * memberCount first; memberIds holds their roster ids in the same order.
 *
 * Save format (DataOutputStream): byte memberCount; short memberIds[roster length]; int money;
 * the items and then the equipment, each as short n then n x (short id, short count); then per
 * roster character: short level, int exp, int hp, int mp, int power, short equipped[4],
 * short n + n x short skillLevels, short n + n x short skillIds.
 */
public class Player extends PartyState {
	/**
	 * Counts never exceed 99, which also keeps them within the short the save stores them in.
	 */
	public static final int MAX_STACK = 99;
	private static final int START_MONEY = 100;

	public static Player instance;

	public int memberCount;
	public int money;
	// ItemCatalog ids and counts, in order of arrival
	public short[] itemIds = new short[0];
	public int[] itemCounts = new int[0];
	// ItemDef2 ids and counts of the pieces not worn
	public short[] equipIds = new short[0];
	public int[] equipCounts = new int[0];

	public Player(CharacterData[] roster) {
		members = new PartyMember[roster.length];
		memberIds = new short[roster.length];
		for (int i = 0; i < roster.length; i++) {
			members[i] = roster[i];
			memberIds[i] = (short) roster[i].id;
		}
		instance = this;
	}

	/**
	 * New game: the edition's hero (character 0, or 1 in the female edition) alone, with the
	 * starting money and potions.
	 */
	public void reset() {
		CharacterData[] roster = CharacterData.roster;
		// Puts the roster back in its own order, undoing moves made by addMember and removeMember.
		for (int i = 0; i < members.length && i < roster.length; i++) {
			members[i] = roster[i];
			memberIds[i] = (short) roster[i].id;
		}
		memberCount = 0;
		// Only the hero is in the party afterwards; everyone else waits after memberCount.
		addMember(GameScreen.saveSlot == 1 ? 1 : 0);
		money = START_MONEY;
		itemIds = new short[0];
		itemCounts = new int[0];
		equipIds = new short[0];
		equipCounts = new int[0];
		addItem(109, 2);
		addItem(107, 1);
	}

	public void addMember(int id) {
		int index = indexOf(memberIds, id);
		// Also true when id is not in the roster (index -1), so unknown ids are ignored, like
		// members already in the party.
		if (index < memberCount) {
			return;
		}
		// The new member takes the first place after the party; those in between shift back by
		// one.
		move(index, memberCount);
		memberCount++;
	}

	public void removeMember(int id) {
		int index = indexOf(memberIds, id);
		// The last party member is never removed.
		if (index < 0 || index >= memberCount || memberCount <= 1) {
			return;
		}
		move(index, memberCount - 1);
		memberCount--;
	}

	public void addItem(int id, int count) {
		int i = indexOf(itemIds, id);
		if (i < 0) {
			itemIds = append(itemIds, id);
			itemCounts = append(itemCounts, 0);
			i = itemIds.length - 1;
		}
		// Anything over 99 is lost.
		itemCounts[i] = Math.min(MAX_STACK, itemCounts[i] + count);
	}

	public void removeItem(int id) {
		int i = indexOf(itemIds, id);
		if (i < 0) {
			return;
		}
		// The entry goes once its count reaches zero, so the lists hold no zero counts.
		if (--itemCounts[i] <= 0) {
			itemIds = removeAt(itemIds, i);
			itemCounts = removeAt(itemCounts, i);
		}
	}

	public void addEquip(int id, int count) {
		int i = indexOf(equipIds, id);
		if (i < 0) {
			equipIds = append(equipIds, id);
			equipCounts = append(equipCounts, 0);
			i = equipIds.length - 1;
		}
		equipCounts[i] = Math.min(MAX_STACK, equipCounts[i] + count);
	}

	public void removeEquip(int id) {
		int i = indexOf(equipIds, id);
		if (i < 0) {
			return;
		}
		if (--equipCounts[i] <= 0) {
			equipIds = removeAt(equipIds, i);
			equipCounts = removeAt(equipCounts, i);
		}
	}

	/**
	 * How many more of id can be bought: tab 1 is the item shop, any other tab the equipment shop.
	 */
	public int getBuyLimit(int id, int tab) {
		if (tab == 1) {
			int i = indexOf(itemIds, id);
			// 0 when the stack is already full.
			return MAX_STACK - (i < 0 ? 0 : itemCounts[i]);
		}
		int i = indexOf(equipIds, id);
		return MAX_STACK - (i < 0 ? 0 : equipCounts[i]);
	}

	/**
	 * Script gift of one unit: kind 0 an item, kind 1 a piece of equipment.
	 */
	public void addOne(int kind, int id) {
		if (kind == 0) {
			addItem(id, 1);
		} else {
			addEquip(id, 1);
		}
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeByte(memberCount);
		// The whole roster order is written, not only the party, so read() can rebuild members
		// from it.
		for (int i = 0; i < memberIds.length; i++) {
			out.writeShort(memberIds[i]);
		}
		out.writeInt(money);
		writeList(out, itemIds, itemCounts);
		writeList(out, equipIds, equipCounts);
		CharacterData[] roster = CharacterData.roster;
		for (int i = 0; i < roster.length; i++) {
			CharacterData c = roster[i];
			out.writeShort(c.level);
			out.writeInt(c.exp);
			out.writeInt(c.hp);
			out.writeInt(c.mp);
			out.writeInt(c.power);
			for (int slot = 0; slot < c.equipped.length; slot++) {
				out.writeShort(c.equipped[slot]);
			}
			writeShorts(out, c.skillLevels);
			writeShorts(out, c.skillIds);
		}
	}

	public void read(DataInputStream in) throws IOException {
		CharacterData[] roster = CharacterData.roster;
		memberCount = in.readByte();
		for (int i = 0; i < memberIds.length; i++) {
			memberIds[i] = in.readShort();
			// The saved ids must be roster indices.
			members[i] = roster[memberIds[i]];
		}
		money = in.readInt();
		int n = in.readShort();
		itemIds = new short[n];
		itemCounts = new int[n];
		for (int i = 0; i < n; i++) {
			itemIds[i] = in.readShort();
			itemCounts[i] = in.readShort();
		}
		n = in.readShort();
		equipIds = new short[n];
		equipCounts = new int[n];
		for (int i = 0; i < n; i++) {
			equipIds[i] = in.readShort();
			equipCounts[i] = in.readShort();
		}
		for (int i = 0; i < roster.length; i++) {
			CharacterData c = roster[i];
			// The saved level is read first; the saved exp then replaces whatever setExpTo left.
			c.setExpTo(in.readShort() - c.level);
			c.exp = in.readInt();
			// Held aside and assigned after setExpTo and the skill lists, so those steps cannot
			// overwrite the saved values.
			int hp = in.readInt();
			int mp = in.readInt();
			int power = in.readInt();
			// The save holds one short per equipped slot; the array length must match what was
			// written.
			for (int slot = 0; slot < c.equipped.length; slot++) {
				c.equipped[slot] = in.readShort();
			}
			c.skillLevels = readShorts(in);
			c.skillIds = readShorts(in);
			c.hp = hp;
			c.mp = mp;
			c.power = power;
			c.refresh();
		}
	}

	private void move(int from, int to) {
		PartyMember member = members[from];
		short id = memberIds[from];
		int step = from < to ? 1 : -1;
		// Rotates one entry: from 3 to 1 turns a, b, c, d into a, d, b, c, keeping the others in
		// order.
		for (int i = from; i != to; i += step) {
			members[i] = members[i + step];
			memberIds[i] = memberIds[i + step];
		}
		members[to] = member;
		memberIds[to] = id;
	}

	private static void writeList(DataOutputStream out, short[] ids, int[] counts) throws IOException {
		out.writeShort(ids.length);
		for (int i = 0; i < ids.length; i++) {
			out.writeShort(ids[i]);
			out.writeShort(counts[i]);
		}
	}

	private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	private static short[] readShorts(DataInputStream in) throws IOException {
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	private static int indexOf(short[] ids, int id) {
		// First match wins; -1 when absent.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	private static short[] append(short[] src, int value) {
		short[] dst = new short[src.length + 1];
		System.arraycopy(src, 0, dst, 0, src.length);
		dst[src.length] = (short) value;
		return dst;
	}

	private static int[] append(int[] src, int value) {
		int[] dst = new int[src.length + 1];
		System.arraycopy(src, 0, dst, 0, src.length);
		dst[src.length] = value;
		return dst;
	}

	private static short[] removeAt(short[] src, int index) {
		short[] dst = new short[src.length - 1];
		System.arraycopy(src, 0, dst, 0, index);
		// Copies the dst.length - index entries after index back by one.
		System.arraycopy(src, index + 1, dst, index, dst.length - index);
		return dst;
	}

	private static int[] removeAt(int[] src, int index) {
		int[] dst = new int[src.length - 1];
		System.arraycopy(src, 0, dst, 0, index);
		System.arraycopy(src, index + 1, dst, index, dst.length - index);
		return dst;
	}
}
