/*
 * Offers a fixed ascending ladder of percentage offer values as styled buttons. Every position
 * indexes OFFER_VALUES directly, so getItem, getFactor and getValue always describe the same step.
 * maxUse limits how many leading steps are listed, and the auctions flag decides whether the
 * auction suffix can be appended to a label.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.tools.GUITools;

public class ScoutModAdapter extends ArrayAdapter<String>{

	private Context mContext;
	public static int[] OFFER_VALUES = new int[]{50, 80, 90, 100, 110, 120, 150, 200, 250, 300, 350, 400, 450, 500};
	private int maxUse = OFFER_VALUES.length-1;
	private boolean auctions = true;
	
	/**
	 * Returns the index of the 100 percent step, which is 3 with the current table, and falls back
	 * to 3 if 100 is absent.
	 */
	public static int getDefaultOfferIndex() {
		for (int i=0; i<OFFER_VALUES.length; i++) {
			if (OFFER_VALUES[i]==100) {
				return i;
			}
		}
		return 3;
	}
	
	public void setMaxUse(int maxUse) {
		this.maxUse = maxUse;
	}
	
	public ScoutModAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.mContext = context;
	}
	
	/**
	 * maxUse is the last index shown, so the count is maxUse + 1. The default lists all 14 values.
	 * maxUse must stay below OFFER_VALUES.length, or getItem indexes past the array.
	 */
	public int getCount() {
		return maxUse + 1;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Button v = null;
		// A convertView is reused only if it is a Button. Otherwise a new button is created and
		// styled once.
		if (convertView != null && (convertView instanceof Button)) {
			v = (Button)convertView;
		} else {
			convertView = v = new Button(mContext);
			GUITools.setTypeface(v, mContext.getAssets());
			v.setTextColor(Color.rgb(80, 136, 20));
			v.setMinimumWidth(40);
		}
		v.setText(getItem(position));
		return v;
	}
	
	@Override
	public String getItem(int position) {
		// Position 3 yields "100%". The auction suffix is appended only when the value is at least
		// 501 and auctions is true.
		return Integer.toString(OFFER_VALUES[position]) + "%" + (OFFER_VALUES[position]>=501 && auctions ? " - " + mContext.getString(R.string.auction) : "");
	}
	
	public double getFactor(int position) {
		// Turns the percentage into a multiplier, e.g. position 6 gives 150 * 0.01 = 1.5.
		return ((double)OFFER_VALUES[position]) * 0.01;
	}
	
	public int getValue(int position) {
		return OFFER_VALUES[position];
	}
	
	public void setAuctions(boolean auctions) {
		this.auctions = auctions;
	}
}
