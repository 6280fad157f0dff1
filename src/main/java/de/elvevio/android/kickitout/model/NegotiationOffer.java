/*
 * Represents a contract offer read from map entries, or the shared NO_OFFERS marker built from an
 * empty map with type NO_OFFER. Offers built from a map keep the default type OFFER, and their
 * numeric fields are read through getInt by key.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class NegotiationOffer extends MapStoredEntity implements
		CsvDeserializable, Serializable {

	/**
	 * Built from an empty map, so getType rather than the field getters tells this marker apart
	 * from a real offer.
	 */
	public static final NegotiationOffer NO_OFFERS = new NegotiationOffer(
			Type.NO_OFFER);
	private Type type = Type.OFFER;

	public enum Type {
		OFFER, NO_OFFER
	};

	public NegotiationOffer(Type type) {
		super(Collections.<String, String> emptyMap());
		this.type = type;
	}

	/**
	 * The type is left at its default OFFER.
	 */
	public NegotiationOffer(Map<String, String> map) {
		super(map);
	}

	public int getId() {
		return getInt("id");
	}

	public int getPlayerId() {
		return getInt("player");
	}

	public int getAddSeasons() {
		return getInt("addSeasons");
	}

	public int getNewSalary() {
		return getInt("newSalary");
	}

	public int getCost() {
		return getInt("cost");
	}

	public int getICUCost() {
		return getInt("ICUcost");
	}

	public String toString() {
		// Short label such as "7P42" for offer id 7 and player 42.
		return getId() + "P" + getPlayerId();
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "player", "addSeasons", "newSalary", "cost",
				"ICUcost" };
	}

	public Type getType() {
		return type;
	}
}
