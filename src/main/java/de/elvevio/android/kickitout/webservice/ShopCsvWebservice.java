/*
 * Lists shop items and buys one by id. The listing turns each reply line into a ShopItem through
 * deserializer, and the purchase returns the first '|' field of the reply through parseIntSafe.
 */
package de.elvevio.android.kickitout.webservice;

import android.text.TextUtils;

import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopCsvWebservice extends BaseCsvWebservice implements IShopWebservice {

	private static ShopCsvWebservice instance=new ShopCsvWebservice();
	
	public static ShopCsvWebservice getInstance() {
		return instance;
	}

	@Override
	public List<ShopItem> getShop(String loginToken, String lang)
			throws ConnectivityException {
		List<ShopItem> ret=new ArrayList<ShopItem>();

		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("lang", lang);
		// lang is passed on as given, and domain is always Android.
		headers.put("domain", "Android");

		List<String> result=client.callMultiResult("shoplist", headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new ShopItem(null));
			ShopItem item=new ShopItem(props);
			ret.add(item);
		}
		return ret;
	}
	
	@Override
	public int buyShopItem(String loginToken, long id) throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("id", Long.toString(id));
		// The purchase goes through getSecureClient and the listing through client. The reply's
		// first '|' field is returned through parseIntSafe with 0 as the second argument.
		String res = getSecureClient().callSingleResult("shop", headers);
		TextUtils.SimpleStringSplitter sss=new TextUtils.SimpleStringSplitter('|');
		sss.setString(res);
		return parseIntSafe(sss.next(),0);
	}
}
