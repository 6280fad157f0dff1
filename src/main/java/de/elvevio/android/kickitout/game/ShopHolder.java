/*
 * Caches the shop item list, loaded for the current login token and app language, and answers
 * stadium questions from the cached list. A stadium item is one whose image name starts with
 * "stadium". Instances come from the lazily created singleton.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class ShopHolder extends CacheableObjectHolder<List<ShopItem>> {
	
	protected static ShopHolder instance;

	public static ShopHolder getInstance() {
		if (instance==null)
			instance = new ShopHolder();
		return instance;
	}

	@Override
	protected List<ShopItem> fetchObject() throws ConnectivityException {
		return ShopCsvWebservice.getInstance().getShop(LoginTokenProvider.get(), KickItOutApplication.getInstance().getLanguage());
	}
	
	/**
	 * True as soon as any available item is a stadium.
	 */
	public boolean canExpandStadium() {
		for (ShopItem item : getCached())
			if (item.isAvailable()) {
				if (item.getImage().startsWith("stadium")) {
					return true;
				}
			}
		return false;
	}
	
	public ShopItem getNextAvailableStadium() {
		// Returns the first available stadium in list order, or null when there is none.
		for (ShopItem item : getCached()) {
			if (item.isAvailable() && item.getImage().startsWith("stadium")) {
				return item;
			}
		}
		return null;
	}
	
	public ShopItem getNextStadium(String currentStadium) {
		// Maps the current stadium number to the image of the next one. For example, "2" gives
		// "stadium_3". Anything other than "0" to "4", including null, gives "stadium_0".
		String current = "stadium_0";
		if ("0".equalsIgnoreCase(currentStadium))
			current = "stadium_1";
		if ("1".equalsIgnoreCase(currentStadium))
			current = "stadium_2";
		if ("2".equalsIgnoreCase(currentStadium))
			current = "stadium_3";
		if ("3".equalsIgnoreCase(currentStadium))
			current = "stadium_4";
		if ("4".equalsIgnoreCase(currentStadium))
			current = "stadium_5";
		// Returns null when nothing is cached or no item has the wanted image.
		if (getCached() == null) return null;
		for (ShopItem item : getCached()) {
			if (item.getImage().equals(current)) {
				return item;
			}
		}
		return null;
	}

}
