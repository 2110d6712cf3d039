/**
 * Adds numeric effect fields to ItemDef and copies them together with the base fields, either from
 * another ItemStats or from a CharacterStats.
 */
public abstract class ItemStats extends ItemDef {

	//--------------------------------------------------------------------------
	// 参数
	//--------------------------------------------------------------------------
	public int		baseValue	       = 0;
	public int      extraValue         = 0;
	public int		rate		       = 0;
	public int targetId= -1;
	public int cost= 0;

	public int range= 0;
	public int duration= 0;
	public int requiredId= -1;

	public void copyFrom(ItemDef other) {
		super.copyFrom(other);
		// other must be an ItemStats; otherwise the cast throws ClassCastException after the base
		// fields have already been copied.
		final ItemStats stats = (ItemStats)other;
		baseValue = stats.baseValue;
		extraValue = stats.extraValue;
		rate = stats.rate;
		targetId = stats.targetId;
		cost = stats.cost;
		range = stats.range;
		duration = stats.duration;
		requiredId = stats.requiredId; 
	}

	public void copyFromStats(CharacterStats from) {
		super.copyFromStats(from);
		baseValue = from.baseValue;
		extraValue = from.extraValue;
		rate = from.rate;
		targetId = from.targetId;
		cost = from.cost;
		range = from.range;
		duration = from.duration;
		requiredId = from.requiredId; 
	}
}
