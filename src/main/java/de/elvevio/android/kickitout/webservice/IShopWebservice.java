/*
 * Contract for the shop: listing items for a login token and language, and buying one item by id.
 */
package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public interface IShopWebservice {
	public List<ShopItem> getShop(String loginToken, String lang)
			throws ConnectivityException;

	int buyShopItem(String loginToken, long itemId)
			throws ConnectivityException;

}
