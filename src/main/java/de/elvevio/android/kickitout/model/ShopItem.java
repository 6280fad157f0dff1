/*
 * Map-backed shop item whose numeric fields are parsed from their string entries on each call, so
 * a null or non-numeric entry makes parseInt or parseLong throw NumberFormatException.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class ShopItem extends MapStoredEntity implements CsvDeserializable {

	public ShopItem(Map<String, String> map) {
		super(map);
	}

	public int getId() {
		return Integer.parseInt(get("id"));
	}
	
	public String getName() {
		return get("name");
	}

	public String getDescription() {
		return get("description");
	}
	
	public long getPrice() {
		// Parsed as a long, so prices beyond the int range still fit.
		return Long.parseLong(get("price"));
	}

	public long getPriceICU() {
		return Long.parseLong(get("priceICU"));
	}
	
	public boolean isAvailable() {
		// Only the exact string "1" means available.
		return "1".equals(get("available"));
	}
	
	public String getImage() {
		return get("image");
	}

	public String getCategory() {
		return get("category");
	}


	public int getBuildingTimeHours() {
		return Integer.parseInt(get("buildingtime"));
	}

	public int getUpkeep() {
		return Integer.parseInt(get("upkeep"));
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "name", "description", "price", 
				"available", "image","category", "buildingtime", "upkeep", "priceICU",
		};
	}

}
