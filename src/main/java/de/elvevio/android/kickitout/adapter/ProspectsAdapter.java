/*
 * Offers four buttons for a prospect rating, from blank to three plus signs, and converts between
 * list position and sign count in both directions.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.tools.GUITools;

public class ProspectsAdapter extends ArrayAdapter<String> {
	/**
	 * labels and signs are parallel arrays: position i shows labels[i] and stands for signs[i],
	 * with the blank first entry mapping to -1.
	 */
	private static final String[] labels = {"","+","++","+++"};
	private static final int[] signs = {-1,1,2,3};
	private Context mContext;

	public ProspectsAdapter(Context context, int resource) {
		super(context, resource);
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		return labels.length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button button;
		// reuse the existing button if there is one
		if (convertView != null && convertView instanceof Button) {
			button = (Button) convertView;
		}
		else {
			// no existing view. create new
			button = new Button(mContext);
			GUITools.setTypeface(button, mContext.getAssets());
			button.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
			button.setMinimumWidth(40);
		}
		
		button.setText(labels[position]);
		return button;
	}
	
	@Override
	public String getItem(int position) {
		return labels[position];
	}
	
	public int getPlusSigns(int position) {
		return signs[position];
	}

	/**
	 * Reverse lookup: 3 gives position 3 and 1 gives position 1. A count not found in signs, such
	 * as 0, falls back to position 0, the blank entry.
	 */
	public static int signsToPos(int plusSigns) {
		int result = 0;
		for(int i=0;i<signs.length;i++){
			if(plusSigns == signs[i]) {
				result = i;
				break;
			}
		}
		return result;
	}
}
