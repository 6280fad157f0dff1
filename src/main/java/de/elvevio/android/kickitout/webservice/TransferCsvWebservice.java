/*
 * Searches the transfer list and buys or offers players. getTransferList sends every filter as a
 * string parameter through client, with no login token, and turns each reply line into a
 * TransferlistEntry. buyPlayer and offerPlayer send the login token through getSecureClient and
 * return the first '|' field of the reply as an Integer through parseIntSafe.
 */
package de.elvevio.android.kickitout.webservice;

import android.text.TextUtils;

import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferCsvWebservice extends BaseCsvWebservice implements ITransferWebservice {

	private static TransferCsvWebservice instance=new TransferCsvWebservice();
	
	public static TransferCsvWebservice getInstance() {
		return instance;
	}
	
	@Override
	public List<TransferlistEntry> getTransferList(String positionFilter,
			int minSkill, int maxSkill, int minAge, int maxAge,
			String specialist, String onlyFoot, long minPrice, long maxPrice, int skillscale,
			boolean premium, int offset,int count) throws ConnectivityException {
		List<TransferlistEntry> ret = new ArrayList<TransferlistEntry>();
		Map<String, String> headers=new HashMap<String, String>();
		// Several filters are sent under other keys: the skill bounds as minQ and maxQ, the prices
		// as minFee and maxFee, and skillscale further down as plusSigns.
		headers.put("pos", positionFilter);
		headers.put("minQ", Integer.toString(minSkill));
		headers.put("maxQ", Integer.toString(maxSkill));
		headers.put("minAge", Integer.toString(minAge));
		headers.put("maxAge", Integer.toString(maxAge));
		headers.put("minFee", Long.toString(minPrice));
		headers.put("maxFee", Long.toString(maxPrice));
		headers.put("offset", Integer.toString(offset));
		headers.put("count", Integer.toString(count));
		headers.put("premium", premium ? "1" : "0");
		
		// specialist and foot are left out when they are null, while the other filters are always
		// sent.
		if (specialist!=null)
			headers.put("specialist", specialist);
		if (onlyFoot!=null)
			headers.put("foot", onlyFoot);
		headers.put("plusSigns", Integer.toString(skillscale));
		
		List<String> result=client.callMultiResult("getTransferList",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new TransferlistEntry(null));
			TransferlistEntry item=new TransferlistEntry(props);
			ret.add(item);
		}
		
		return ret;
	}

	@Override
	public Integer buyPlayer(String loginToken, int playerId,
			long maxOffer) throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("playerId", Integer.toString(playerId));
		headers.put("fee", Long.toString(maxOffer));
		String res=getSecureClient().callSingleResult("buyPlayer", headers);
		// A null reply or the literal text "null" returns 0 before any splitting, so the splitter
		// never receives a null string.
		if (res==null || res.equals("null")) return 0;
		TextUtils.SimpleStringSplitter sss=new TextUtils.SimpleStringSplitter('|');
		sss.setString(res);
		return parseIntSafe(sss.next(),0);
	}

	@Override
	public Integer offerPlayer(String loginToken, int playerId, long fee, int auction)
			throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("playerId", Integer.toString(playerId));
		headers.put("fee", Long.toString(fee));
		// auction is passed on unchanged as an integer string.
		headers.put("auction", Integer.toString(auction));
		String res=getSecureClient().callSingleResult("offerPlayer", headers);
		TextUtils.SimpleStringSplitter sss=new TextUtils.SimpleStringSplitter('|');
		sss.setString(res);
		return parseIntSafe(sss.next(),0);
	}
}
