/*
 * Callback that receives the inventory entity of a building that was tapped.
 */
package de.elvevio.android.tools;

import de.elvevio.android.kickitout.model.InventoryEntity;

public interface BuildingClickListener {

	public void onBuildingClicked(InventoryEntity ie);
	
}
