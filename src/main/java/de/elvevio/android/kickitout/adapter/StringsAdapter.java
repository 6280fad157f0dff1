/*
 * Shows an arbitrary String array as a column of styled Buttons. setStrings returns the adapter so
 * that it can be chained after construction. It must be called before the list view asks for the
 * count, because getCount reads strings.length and throws NullPointerException while the array is
 * null.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.tools.GUITools;

public class StringsAdapter extends ArrayAdapter<String> {

	private String[] strings;
	private Context mContext;
	
	public StringsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.mContext = context;
		
	}
	
	public StringsAdapter setStrings(String[] strings) {
		this.strings = strings;
		return this;
	}
	
	@Override
	public int getCount() {
		return strings.length;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button v = null;
		// Only Buttons are reused. Any other convertView is replaced by a new button that is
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
		return strings[position];
	}
}
