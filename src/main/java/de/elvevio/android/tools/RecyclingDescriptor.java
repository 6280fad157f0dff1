/*
 * A plain mutable holder that ties a pet and subtype pair to the recycling cash amount paid for
 * it.
 */
package de.elvevio.android.tools;

/**
 * capsule coupling information about recycling
 */
public class RecyclingDescriptor {
	public RecyclingDescriptor(String pet, String subtype, int cash) {
		this.pet = pet;
		this.subtype = subtype;
		this.cash = cash;
	}

	public String pet;
	public String subtype;
	public int cash;
}
