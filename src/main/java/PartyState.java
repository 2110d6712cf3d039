/**
 * A group of members: the player's party (Player) or an enemy troop (StageTable).
 */
public class PartyState {
	public PartyMember[] members = new PartyMember[0];
	/**
	 * For the player's party, memberIds[i] is the roster id of members[i].
	 */
	public short[] memberIds = new short[0];
	// troop only: formation columns and the number of live enemies
	public int columns;
	public int itemCount;
}
