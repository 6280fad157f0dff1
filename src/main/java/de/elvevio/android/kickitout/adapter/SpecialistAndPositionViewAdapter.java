/*
 * Lists each entry of Settings.SPECIALIST_POSITIONS as a SpecialistAndPositionView showing a
 * localized position label and a specialist label. Each entry holds a position and a specialist
 * separated by '/'. The specialist is looked up in Settings.SPECIALISTS, and its label comes from
 * the string resource at the same index in Settings.SPECIALIST_RESIDS.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.view.SpecialistAndPositionView;

import java.util.Arrays;

public class SpecialistAndPositionViewAdapter extends ArrayAdapter<String> {

	private Context mContext;
	
	public SpecialistAndPositionViewAdapter(Context context, int textViewResourceId, int i) {
		super(context, textViewResourceId);
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		return Settings.SPECIALIST_POSITIONS.length;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SpecialistAndPositionView v = null;
		if (convertView != null && (convertView instanceof SpecialistAndPositionView)) {
			v = (SpecialistAndPositionView)convertView;
		} else {
			convertView = v = new SpecialistAndPositionView(mContext);
		}
		
		String sp = Settings.SPECIALIST_POSITIONS[position];
		
		// An entry "ABCD/x" gives a pos of "ABCD" and a spec of "x", and the position key becomes
		// "playerposition_AB". pos needs at least two characters, or substring throws
		// StringIndexOutOfBoundsException.
		TextUtils.SimpleStringSplitter sss = new TextUtils.SimpleStringSplitter('/');
		sss.setString(sp);
		String pos = sss.next();
		String spec = sss.next();
		
		// SPECIALISTS and SPECIALIST_RESIDS are read as parallel arrays. A specialist that is not
		// found gives an empty label.
		int ssi = Arrays.asList(Settings.SPECIALISTS).indexOf(spec);
		String ss;
		if (ssi>=0) {
			ss = getContext().getResources().getString(Settings.SPECIALIST_RESIDS[ssi]);
		} else {
			ss = "";
		}
		
		// mContext must be a BaseKickitoutActivity for this name-based string lookup.
		v.setPosition(((BaseKickitoutActivity)mContext).getString("playerposition_"+pos.substring(0, 2)));
		v.setSpecialist(ss);
		// Forces a redraw, since a recycled view may still show the labels of another entry.
		v.invalidate();
		
		return v;
	}
	
	@Override
	public String getItem(int position) {
		return Settings.SPECIALIST_POSITIONS[position];
	}
}
