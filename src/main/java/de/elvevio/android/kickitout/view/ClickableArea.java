/*
 * Pairs a circle, given by centre x, y and radius, with its InventoryEntity.
 */
package de.elvevio.android.kickitout.view;

import de.elvevio.android.kickitout.model.InventoryEntity;

class ClickableArea {
	float x=0,y=0,radius=0;
	InventoryEntity ie;
	ClickableArea(float x,float y,float radius,InventoryEntity ie) {
		this.x=x;
		this.y=y;
		this.radius=radius;;
		this.ie = ie;
	}
}
