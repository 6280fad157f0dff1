package de.elvevio.android.tools;

import de.elvevio.android.kickitout.model.InventoryEntity;

/**
 * Uses an inventory entity with a number (option, count or player id) and a text; onSuccess may
 * be null. Returns the result of the use.
 */
public interface InventoryEntityUseListener {
	int use(InventoryEntity entity, int value, String strValue, Runnable onSuccess);
}
