package de.elvevio.android.kickitout.model;

import java.util.Arrays;
import java.util.Map;

/**
 * A player offered on the transfer list or by a scout: the player columns plus the contract
 * length.
 */
public class TransferlistEntry extends Player {

	private static final String[] ENTRY_KEYS = Arrays.copyOf(Player.KEYS, Player.KEYS.length + 1);

	static {
		ENTRY_KEYS[Player.KEYS.length] = "contractLength";
	}

	public TransferlistEntry(Map<String, String> map) {
		super(map);
	}

	@Override
	public String[] getSerializationKeys() {
		return ENTRY_KEYS;
	}

	/**
	 * A negative transfer fee is a price in ICU, e.g. -50 costs 50 ICU. A cash price gives 0.
	 */
	public int getIcuPrice() {
		return getCurrentTransferFee() < 0 ? (int) -getCurrentTransferFee() : 0;
	}
}
