/*
 * Wraps one inventory item, a number or a text value, and a follow-up action in a click handler. A
 * click passes all four to the use handler given at construction. Which constructor is used
 * decides whether the number or the text carries the value.
 */
package de.elvevio.android.tools;

import android.view.View;

import de.elvevio.android.kickitout.model.InventoryEntity;

public class AccelerateBuildingSiteListener implements View.OnClickListener{

	
	private final InventoryEntityUseListener useHandler;
	private final InventoryEntity ie;
	private Runnable postRunnable;
	private int value=0;
	private String strValue;
	
	public AccelerateBuildingSiteListener(
			final InventoryEntityUseListener useHandler, final InventoryEntity ie, final int value, final Runnable postRunnable) {
		this.useHandler = useHandler;
		this.ie = ie;
		this.value = value;
		this.strValue = "";
		this.postRunnable = postRunnable;
	}
	
	/**
	 * Leaves value at its initial 0, so a click passes 0 together with the given text.
	 */
	public AccelerateBuildingSiteListener(
			final InventoryEntityUseListener useHandler, final InventoryEntity ie, final String strValue, final Runnable postRunnable) {
		this.useHandler = useHandler;
		this.ie = ie;
		this.strValue = strValue;
		this.postRunnable = postRunnable;
	}

	@Override
	public void onClick(View v) {
		
		// Both value fields are passed on every click, and the handler tells them apart. This
		// class never runs postRunnable itself.
		useHandler.use(ie, value, strValue, postRunnable);
	}

	

}
