/*
 * Fixed inventory of eight items, each built from a map holding only a "pet" name and an optional
 * "subtype", with no server access.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.model.InventoryEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DummyInventory extends Inventory {

	/**
	 * When no subtype is given, null is stored under "subtype" as it is.
	 */
	private InventoryEntity createDummy(String pet, String subtype) {
		Map<String, String> itemMap = new HashMap<String, String>();
		itemMap.put("pet", pet);
		itemMap.put("subtype", subtype);
		return new InventoryEntity(itemMap);
		
	}

	public DummyInventory() {
		inventory = new ArrayList<InventoryEntity>();
		inventory.add(createDummy("Villa", null));
		inventory.add(createDummy("Airport", null));
		inventory.add(createDummy("Academy", null));
		inventory.add(createDummy("Office", "4"));
		inventory.add(createDummy("Stadium", "5"));
		inventory.add(createDummy("Jet", null));
		inventory.add(createDummy("Training Center", "2"));
		inventory.add(createDummy("Parking Deck", "2"));
	}
	

}
