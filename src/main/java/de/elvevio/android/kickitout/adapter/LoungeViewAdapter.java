/*
 * Shows one button per entry of Settings.friendly_lounges, for the count given at construction,
 * and labels each button with a localized string when one exists.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.tools.GUITools;

/**
 * 
 * Adapter for lounges (available friendly matches)
 * 
 *
 */
public class LoungeViewAdapter extends ArrayAdapter<String> {
	private Context mContext;
	/**
	 * Becomes getCount, so it must not exceed the length of Settings.friendly_lounges.
	 */
	private int length;

	public LoungeViewAdapter(Context context, int textViewResourceId, int length) {
		super(context, textViewResourceId);
		this.mContext = context;
		this.length = length;
	}

	@Override
	public int getCount() {
		return length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button b;
		// A view is reused only when it is a Button; styling is applied once, to new buttons.
		if (convertView != null && convertView instanceof Button) {
			b = (Button) convertView;
		} else {

			b = new Button(mContext);
			GUITools.setTypeface(b, mContext.getAssets());
			b.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
			b.setMinimumWidth(100);
		}
		String text = Settings.friendly_lounges[position];

		// i18n
		int i18nID = mContext.getResources().getIdentifier("friendlylounge_"+text, "string",
				"de.elvevio.android.kickngoal");
		if (i18nID > 0)
			text = mContext.getResources().getString(i18nID);

		b.setText(text);

		return b;
	}

	@Override
	public String getItem(int i) {
		// Returns the raw entry, not the localized label.
		return Settings.friendly_lounges[i];
	}
}
