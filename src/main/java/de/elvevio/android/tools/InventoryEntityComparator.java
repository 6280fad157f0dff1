package de.elvevio.android.tools;

import de.elvevio.android.kickitout.model.InventoryEntity;

import java.util.Arrays;
import java.util.Comparator;

/**
 * sorts entities by type and name
 */
public class InventoryEntityComparator implements Comparator<InventoryEntity> {
	// sorts by type order, type, name, subtype and then id
	@Override
	public int compare(InventoryEntity ie1, InventoryEntity ie2) {
		if (ie1 == null || ie2 == null) {
			return 0;
		}
		// Entities with a null name sort before all named entities and compare equal to each other.
		if (ie1.getName() == null || ie2.getName() == null) {
			return ie1.getName() == null ? (ie2.getName() == null ? 0 : -1) : 1;
		}
		// indexOf yields -1 for types missing from INVENTORY_SORT_ORDER, so those sort before
		// every listed type.
		int i1 = Arrays.asList(GUITools.INVENTORY_SORT_ORDER).indexOf(ie1.getPhysicalEntityType());
		int i2 = Arrays.asList(GUITools.INVENTORY_SORT_ORDER).indexOf(ie2.getPhysicalEntityType());
		if (i1 != i2) {
			return i1 - i2;
		}
		int result = ie1.getPhysicalEntityType().compareTo(ie2.getPhysicalEntityType());
		if (result != 0) {
			return result;
		}
		result = ie1.getName().compareTo(ie2.getName());
		if (result == 0) {
			// The id breaks ties only when both subtypes are present.
			if (ie1.getSubtype() != null && ie2.getSubtype() != null) {
				result = ie1.getSubtype().compareTo(ie2.getSubtype());
				if (result == 0) {
					result = ie1.getId() - ie2.getId();
				}
			} else if (ie1.getSubtype() != null || ie2.getSubtype() != null) {
				result = ie1.getSubtype() == null ? -1 : 1;
			}
		}
		return result;
	}
}
