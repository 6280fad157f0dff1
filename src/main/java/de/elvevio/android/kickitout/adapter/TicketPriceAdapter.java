/*
 * Offers ticket prices as text views, where the price of each row is its position, formatted by
 * GUITools.formatPrice. No item list is stored: count bounds the positions, and getItem builds
 * each label when it is asked for.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.elvevio.android.tools.GUITools;

/**
 * Ticket prices 0..count-1; the position is the price, so a stored price is its own selection index.
 */
public class TicketPriceAdapter extends ArrayAdapter<String> {
	private Context mContext;
	/**
	 * Number of prices offered; with count 5 the choices are 0 through 4, and a stored price of 5
	 * or more has no row.
	 */
	private int count;

	public TicketPriceAdapter(Context c, int layout, int count) {
		super(c, layout);
		mContext = c;
		this.count = count;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v;
		// A reused view keeps its typeface and colour, so only the text changes.
		if (convertView instanceof TextView) {
			v = (TextView) convertView;
		} else {
			v = new TextView(mContext);
			GUITools.setTypeface(v, mContext.getAssets());
			v.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
		}
		v.setText(getItem(position));
		return v;
	}

	@Override
	public String getItem(int position) {
		return GUITools.formatPrice(position);
	}
}
