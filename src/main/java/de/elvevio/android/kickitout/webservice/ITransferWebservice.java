package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public interface ITransferWebservice {
    /**
     * Thirteen positional filters: ints for country, position, level, melee and ages, longs for
     * the price bounds, so swapped ints still compile.
     */
    List<TransferlistEntry> getTransferList(String loginToken, int page, int countryId, int positionId, int level, String team,
                                            String player, long minPrice, long maxPrice, int melee,
                                            boolean skillOnly, int ageFrom, int ageTo) throws ConnectivityException;

    Integer buyPlayer(String loginToken, int playerId, long price) throws ConnectivityException;

    Integer offerPlayer(String loginToken, int playerId, long price, int money) throws ConnectivityException;
}
