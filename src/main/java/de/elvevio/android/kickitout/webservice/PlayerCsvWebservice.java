/*
 * Sends player-related requests to the server and turns the replies into model objects or result
 * codes. Each method fills a string map of request parameters, usually starting from
 * createLoginTokenOnlyParameters, and sends it by name through the inherited client or
 * getSecureClient. List calls pass each reply line and an empty template object to deserializer,
 * then build the real model from the returned property map. Single-result calls split the reply on
 * '|' and read only the first field, either as an "ok" status or as an integer through
 * parseIntSafe. The only state is the singleton that getInstance returns.
 */
package de.elvevio.android.kickitout.webservice;

import android.text.TextUtils;

import de.elvevio.android.kickitout.model.NegotiationOffer;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerCsvWebservice extends BaseCsvWebservice implements IPlayerWebservice {

	/**
	 * Created when the class initializes; getInstance hands out this same object every time.
	 */
	private static PlayerCsvWebservice instance=new PlayerCsvWebservice();
	
	public static PlayerCsvWebservice getInstance() {
		return instance;
	}
	
	@Override
	public List<Player> getPlayersInfo(int[] playerslist)
			throws ConnectivityException {
		Map<String, String> headers=new HashMap<String, String>();
		// Ids are comma-joined into one id parameter: {3, 7, 12} becomes "3,7,12", and an empty
		// array sends an empty string. This request carries no login token.
		String s="";
		for (int id:playerslist) {
			if (s.length()!=0) s+=",";
			 s+=Integer.toString(id);
		}
		headers.put("id", s);
		List<String> data=client.callMultiResult("getPlayersInfo",headers);

		List<Player> result=new ArrayList<Player>();
		
		for (String line:data) {
			// The Player built from null is only a template for deserializer. The resulting
			// property map builds the real Player, one per reply line, in reply order.
			Map<String,String> props=deserializer.deserialize(line, new Player(null));
			Player item=new Player(props);
			result.add(item);
		}
		
		return result;
	}

	@Override
	public List<TransferlistEntry> getScoutListEntries(String loginToken,long scoutId)
			throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		// A scoutId of 0 leaves the scout parameter out entirely.
		if (scoutId!=0) headers.put("scout", Long.toString(scoutId));
		List<String> data=client.callMultiResult("getScoutResults",headers);

		List<TransferlistEntry> result=new ArrayList<TransferlistEntry>();
		
		for (String line:data) {
			Map<String,String> props=deserializer.deserialize(line, new TransferlistEntry(null));
			TransferlistEntry item=new TransferlistEntry(props);
			result.add(item);
		}
		
		return result;
	}

	@Override
	public List<Player> getScoutListPlayers(String loginToken) throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		// This is the same getScoutResults call as getScoutListEntries, but it sends no scout
		// parameter and reads each line as a Player instead of a TransferlistEntry.
		List<String> data=client.callMultiResult("getScoutResults",headers);

		List<Player> result=new ArrayList<Player>();
		
		for (String line:data) {
			Map<String,String> props=deserializer.deserialize(line, new Player(null));
			Player item=new Player(props);
			result.add(item);
		}
		
		return result;
	}

	@Override
	public Integer setFreePlayer(String loginToken, int playerId)
			throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("playerId", Integer.toString(playerId));
		
		// This call uses client. placeOfferForPlayer, playerNotForSale and acceptNegotiationOffer
		// use getSecureClient instead.
		String res=client.callSingleResult("setfreePlayer",headers);

		// SimpleStringSplitter.next returns the text before the first '|', or the whole reply when
		// there is none. That first field goes to parseIntSafe with 0 as the second argument.
		TextUtils.SimpleStringSplitter sss=new TextUtils.SimpleStringSplitter('|');
		sss.setString(res);
		return parseIntSafe(sss.next(),0);
	}

	@Override
	public boolean placeOfferForPlayer(String loginToken, long playerId,
			int target, long bid, int teamId,
			String teamName, long transferfee, String playerName)
			throws ConnectivityException {

		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		// The offer is sent as a message through sendMessage. Subject and tag mark it as an offer,
		// ccself is fixed at 1, and target is passed on as given.
		headers.put("subject", "OFFER");
		// The fields are comma-joined in this fixed order: player id, bid, team id, team name,
		// transfer fee, player name. For example, 123, 5000, 200, "clubX", 10000, "hi" gives
		// "123,5000,200,clubX,10000,hi".
		headers.put("body", Long.toString(playerId)+","+
				Long.toString(bid)+","+
				Integer.toString(teamId)+","+
				teamName+","+
				Long.toString(transferfee)+","+
				playerName);
		headers.put("ccself","1");
		headers.put("tag", "offer");
		headers.put("target", Integer.toString(target));

		String res=getSecureClient().callSingleResult("sendMessage",headers);
		
		TextUtils.SimpleStringSplitter sss=new TextUtils.SimpleStringSplitter('|');
		sss.setString(res);
		// Only an exact, case-sensitive "ok" as the first field counts as success. Any other first
		// field returns false.
		String statuscode=sss.next();
		if ("ok".equals(statuscode))
			return true;
		return false;
	}

	@Override
	public boolean playerNotForSale(String loginToken, int id, boolean notforsale) throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("playerId", Integer.toString(id));
		// The flag is sent as "1" or "0". Success again means the first '|' field is exactly "ok".
		headers.put("notforsale", notforsale ? "1" :"0");
		
		String res=getSecureClient().callSingleResult("notforsale",headers);
		
		TextUtils.SimpleStringSplitter sss=new TextUtils.SimpleStringSplitter('|');
		sss.setString(res);
		String statuscode=sss.next();
		if ("ok".equals(statuscode)) 
			return true;
		return false;
	}

	@Override
	public List<NegotiationOffer> getNegotiationOffers(String loginToken, int playerId) throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("player", Integer.toString(playerId));
		// Reading offers uses client. acceptNegotiationOffer calls the same negotiation function
		// through getSecureClient and adds an accept parameter.
		List<String> data=client.callMultiResult("negotiation",headers);

		List<NegotiationOffer> result=new ArrayList<NegotiationOffer>();
		
		for (String line:data) {
			// Here the template is a NegotiationOffer of type NO_OFFER rather than an object built
			// from null.
			Map<String,String> props=deserializer.deserialize(line, new NegotiationOffer(NegotiationOffer.Type.NO_OFFER));
			NegotiationOffer item=new NegotiationOffer(props);
			result.add(item);
		}
		
		return result;
	}

	@Override
	public int acceptNegotiationOffer(String loginToken, int playerId, int offerNo)
			throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("player", Integer.toString(playerId));
		// offerNo is sent under the key accept alongside the player id.
		headers.put("accept", Integer.toString(offerNo));
		String res=getSecureClient().callSingleResult("negotiation",headers);
		TextUtils.SimpleStringSplitter sss=new TextUtils.SimpleStringSplitter('|');
		sss.setString(res);
		// Like setFreePlayer, a non-numeric first field gives the fallback 0.
		return parseIntSafe(sss.next(),0); 
	}
}
