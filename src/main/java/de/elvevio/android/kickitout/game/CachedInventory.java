/*
 * Singleton inventory that loads the logged-in team's items from the server when it is created,
 * and again when the list is empty or more than 120 seconds old. A failed load keeps the old list,
 * or starts an empty one, and shows a connectivity warning. removeLocally lets the app shrink
 * stacks without calling the server until the next refresh replaces the list.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * caches the inventory fetched from the server and allows to remove items from it locally
 */
public class CachedInventory extends Inventory {

	private static final long MIN_INVENTORY_UPDATE_INTERVAL_SECONDS = 120;
	private static final String LOG_TAG = "CachedInventory";
	private static CachedInventory instance;

	public static CachedInventory getInstance() {
		if (instance == null) {
			instance = new CachedInventory();
		}
		return instance;
	}

	private CachedInventory() {
		Log.d(LOG_TAG, "initializing InventoryCache");
		updateInventoryFromServer();
	}
	
	
	private Date lastUpdateInventory;

	@Override
	public List<InventoryEntity> getInventory() {
		// An empty inventory also counts as stale, so an empty result is fetched again on every
		// call.
		if (inventory == null || lastUpdateInventory == null || inventory.isEmpty() 
				|| new Date().getTime() - lastUpdateInventory.getTime() > MIN_INVENTORY_UPDATE_INTERVAL_SECONDS * 1000) {
			updateInventoryFromServer();
		}
		return inventory;
	}

	public void updateInventoryFromServer() {
		try {
			String token = LoginTokenProvider.get();
			// Without a token nothing is fetched and the timestamp stays unchanged, so inventory
			// can remain null here.
			if (TextUtils.isEmpty(token)) {
				return;
			}
			inventory = Collections.synchronizedList(new ArrayList<InventoryEntity>(TeamCsvWebservice.getInstance().getInventory(token)));
			lastUpdateInventory = new Date();
		} catch (ConnectivityException e) {
			if (this.inventory == null)  this.inventory = Collections.synchronizedList(new ArrayList<InventoryEntity>());
			KickItOutApplication.getInstance().showConnectivityWarningUsingHandler();
			Log.e("KiO", "could not get inventory");
		}
	}

	public void removeLocally(InventoryEntity invItem) {
		for (InventoryEntity entity: inventory) {
			// Matches by reference, not by equals, so only this exact list object is changed; for
			// example, a count of 3 becomes 2, and a count of 1 removes the entry.
			if (entity==invItem) {
				if (entity.getCount()==1) {
					/* last part of stack */
					inventory.remove(invItem);
				} else {
					entity.decCount(1);
				}
				break;
			}
		}
	}

	
}
