package de.elvevio.android.tools;

/**
 * Decides whether an inventory entity of the given type and subtype belongs to the filter.
 */
public interface InventoryFilter {
	boolean acceptsPhysicalEntityType(String type, String subtype, String filter);
}
