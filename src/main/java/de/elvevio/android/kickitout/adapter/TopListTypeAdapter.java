/*
 * Shows each entry of Settings.TOP_LIST_TYPES as a styled button. The label is looked up by the
 * resource name "toplisttype_" plus the lowercased type in a fixed package. getItem returns the
 * raw type string, not the label.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.tools.GUITools;

import java.util.Locale;

public class TopListTypeAdapter extends ArrayAdapter<String> {

	private Context mContext;
	
	public TopListTypeAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		return Settings.TOP_LIST_TYPES.length;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button v = null;
		// Only Buttons are reused. Other views are replaced by a new, styled button.
		if (convertView != null && (convertView instanceof Button)) {
			v = (Button)convertView;
		} else {
			convertView = v = new Button(mContext);
			GUITools.setTypeface(v, mContext.getAssets());
			v.setTextColor(Color.rgb(80, 136, 20));
			v.setMinimumWidth(100);
		}
		String tlt = Settings.TOP_LIST_TYPES[position];
		String resIdStr = "toplisttype_"+tlt.toLowerCase(Locale.ENGLISH);
		// "Cash" would look up "toplisttype_cash". getIdentifier returns 0 when no resource
		// matches, and then the raw type is shown as the label.
		int resId = mContext.getResources().getIdentifier(resIdStr, "string", "de.elvevio.android.kickngoal");
		v.setText(resId>0 ? mContext.getResources().getString(resId) : tlt);
		
		return v;
	}
	
	@Override
	public String getItem(int position) {
		return Settings.TOP_LIST_TYPES[position];
	}
}
