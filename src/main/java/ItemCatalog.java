/**
 * Consumables (type 0), skill books (type 1) and quest items (type 2), read from /id by
 * CharacterStats.createItems. all is indexed by item id; unused ids are null.
 */
public class ItemCatalog extends ItemStats {
	/**
	 * Empty until /id is read; an id past the end throws.
	 */
	public static ItemCatalog[] all = new ItemCatalog[0];
}
