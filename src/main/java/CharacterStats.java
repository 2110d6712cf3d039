/**
 * Builds the game data from the tables GameScreen loads (idData, adData, sdData, mdData), and
 * holds the item record being read, which ItemDef/ItemStats.copyFromStats copy.
 *
 * Each table is a list of unsigned 16-bit values. A string is a length followed by that many
 * UTF-16 chars; signed fields are stored as their 16-bit pattern.
 *
 * /id, /ad1, /sd1: tableLength (highest id + 1), recordCount, then records:
 *   id, type, name, description, values x6, baseValue, extraValue, rate, targetId, cost, range,
 *   duration, requiredId, then
 *   /id: useMode
 *   /ad1: requiredLevel, requiredGender, ownerId
 *   /sd1: costType, attributes x6
 * /md2: tableLength, recordCount, heroCount (heroes are ids 0..heroCount-1), then records:
 *   id, name, gender, level, stats x6, maxMp, maxPower, maxValues x2, exp, money, growth x7,
 *   equipped x4, skillCount, skillIds...
 */
public class CharacterStats {
	public int id;
	public int type;
	public String name;
	public String description;
	public int[] values = new int[6];
	public int baseValue;
	public int extraValue;
	public int rate;
	public int targetId;
	public int cost;
	public int range;
	public int duration;
	public int requiredId;

	private int[] data;
	private int pos;

	public Player createPlayer() {
		Player player = new Player(CharacterData.roster);
		player.reset();
		return player;
	}

	public CharacterData[] createRoster() {
		open(GameScreen.mdData);
		next();
		int records = next();
		// The third header value, heroCount, sizes the roster.
		CharacterData[] roster = new CharacterData[next()];
		for (int r = 0; r < records; r++) {
			// Read without advancing: readMember reads the id itself.
			int memberId = data[pos];
			if (memberId < roster.length) {
				CharacterData c = new CharacterData();
				readMember(c);
				roster[memberId] = c;
			} else {
				// A record beyond the roster is still read, so pos reaches the next record.
				readMember(new PartyMember());
			}
		}
		CharacterData.roster = roster;
		return roster;
	}

	public ItemCatalog[] createItems() {
		open(GameScreen.idData);
		ItemCatalog[] all = new ItemCatalog[next()];
		for (int records = next(); records > 0; records--) {
			readRecord();
			ItemCatalog item = new ItemCatalog();
			item.copyFromStats(this);
			item.useMode = next();
			// item.id must be below the table length.
			all[item.id] = item;
		}
		ItemCatalog.all = all;
		return all;
	}

	public ItemDef2[] createAdItems() {
		open(GameScreen.adData);
		ItemDef2[] all = new ItemDef2[next()];
		for (int records = next(); records > 0; records--) {
			readRecord();
			ItemDef2 item = new ItemDef2();
			item.copyFromStats(this);
			item.requiredLevel = next();
			item.requiredGender = next();
			item.ownerId = next();
			for (int i = 0; i < item.values.length; i++) {
				// value is the sum of the six values: 5, 3, -2, 0, 0, 0 gives 6.
				item.value += item.values[i];
			}
			all[item.id] = item;
		}
		ItemDef2.all = all;
		return all;
	}

	public Skill[] createSkills() {
		open(GameScreen.sdData);
		Skill[] all = new Skill[next()];
		for (int records = next(); records > 0; records--) {
			readRecord();
			Skill skill = new Skill();
			skill.copyFromStats(this);
			skill.costType = next();
			for (int i = 0; i < skill.attributes.length; i++) {
				skill.attributes[i] = nextSigned();
			}
			all[skill.id] = skill;
		}
		Skill.all = all;
		return all;
	}

	/**
	 * Enemy templates for the given template ids, indexed by template id; other entries are null.
	 */
	public PartyMember[] createMembers(short[] templateIds) {
		open(GameScreen.mdData);
		PartyMember[] templates = new PartyMember[next()];
		int records = next();
		// Skips heroCount.
		next();
		for (int r = 0; r < records; r++) {
			PartyMember m = new PartyMember();
			readMember(m);
			for (int i = 0; i < templateIds.length; i++) {
				if (templateIds[i] == m.id) {
					// Templates not asked for are read and dropped.
					templates[m.id] = m;
					break;
				}
			}
		}
		return templates;
	}

	private void open(int[] table) {
		data = table;
		pos = 0;
	}

	private int next() {
		return data[pos++];
	}

	private int nextSigned() {
		// The 16-bit pattern as signed: 0xFFFF gives -1.
		return (short) data[pos++];
	}

	private String nextString() {
		char[] chars = new char[next()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) next();
		}
		return new String(chars);
	}

	private void readRecord() {
		id = next();
		type = next();
		name = nextString();
		description = nextString();
		values = new int[6];
		for (int i = 0; i < values.length; i++) {
			values[i] = nextSigned();
		}
		baseValue = next();
		extraValue = next();
		rate = next();
		targetId = nextSigned();
		cost = next();
		range = next();
		duration = next();
		requiredId = nextSigned();
	}

	private void readMember(PartyMember m) {
		m.id = next();
		m.name = nextString();
		// Read for every record; only a hero keeps it.
		int gender = next();
		m.level = next();
		for (int i = 0; i < m.stats.length; i++) {
			m.stats[i] = next();
		}
		m.maxMp = next();
		m.maxPower = next();
		for (int i = 0; i < m.maxValues.length; i++) {
			m.maxValues[i] = next();
		}
		m.exp = next();
		m.money = next();
		int[] growth = new int[7];
		for (int i = 0; i < growth.length; i++) {
			growth[i] = next();
		}
		short[] equipped = new short[4];
		for (int i = 0; i < equipped.length; i++) {
			// Signed so -1 marks an empty slot.
			equipped[i] = (short) nextSigned();
		}
		m.skillIds = new short[next()];
		for (int i = 0; i < m.skillIds.length; i++) {
			m.skillIds[i] = (short) next();
		}
		// Every member starts at full HP and MP.
		m.hp = m.stats[5];
		m.mp = m.maxMp;
		if (m instanceof CharacterData) {
			CharacterData c = (CharacterData) m;
			c.gender = gender;
			c.startLevel = m.level;
			// A hero starts with no experience or money; the record's values are read and
			// discarded.
			c.exp = 0;
			c.money = 0;
			c.growth = growth;
			for (int i = 0; i < m.stats.length; i++) {
				c.baseStats[i] = m.stats[i];
			}
			c.defaultEquipIds = equipped;
			c.equipped = new short[equipped.length];
			// A copy, so later equipping leaves the defaults intact.
			System.arraycopy(equipped, 0, c.equipped, 0, equipped.length);
			c.active = true;
			c.unlocked = true;
			c.refresh();
			// Set after refresh so HP matches the maximum with equipment included.
			c.hp = c.stats[5];
		}
	}
}
