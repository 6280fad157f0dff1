/*
 * Contract for player calls. It covers scout lists and their transfer entries, player details by
 * id, placing a bid, and listing and accepting negotiation offers. It also covers releasing a
 * player and setting the not-for-sale flag. Every method may throw ConnectivityException, so
 * callers must handle failed connections.
 */
package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.NegotiationOffer;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public interface IPlayerWebservice {
	public List<Player> getScoutListPlayers(String loginToken)
			throws ConnectivityException;

	public List<Player> getPlayersInfo(int playerIds[])
			throws ConnectivityException;

	public List<TransferlistEntry> getScoutListEntries(String loginToken, long scoutId) throws ConnectivityException;

	public boolean placeOfferForPlayer(String loginToken, long playerId, int target, long bid, int teamId, 
			String teamName, long transferfee, String playerName) throws ConnectivityException;

	public List<NegotiationOffer> getNegotiationOffers(String loginToken, int playerId) throws ConnectivityException;
	
	public Integer setFreePlayer (String loginToken, int playerId) throws ConnectivityException;

	public int acceptNegotiationOffer(String loginToken, int playerId, int offerNo) throws ConnectivityException;

	public boolean playerNotForSale(String loginToken, int playerId, boolean notForSale) throws ConnectivityException;

}
