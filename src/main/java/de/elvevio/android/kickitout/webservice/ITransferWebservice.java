package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public interface ITransferWebservice {
    /**
     * Thirteen positional filters and no login token: position, then skill and age bounds as ints,
     * specialist and foot, price bounds as longs, then the skill scale (sent as plusSigns), the
     * premium flag and offset/count paging. Swapped ints still compile.
     */
    List<TransferlistEntry> getTransferList(String positionFilter, int minSkill, int maxSkill, int minAge, int maxAge, String specialist,
                                            String onlyFoot, long minPrice, long maxPrice, int skillscale,
                                            boolean premium, int offset, int count) throws ConnectivityException;

    Integer buyPlayer(String loginToken, int playerId, long maxOffer) throws ConnectivityException;

    Integer offerPlayer(String loginToken, int playerId, long fee, int auction) throws ConnectivityException;
}
