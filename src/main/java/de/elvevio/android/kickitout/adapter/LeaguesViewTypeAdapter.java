/*
 * Shows one button per entry of Settings.leaguesViewType, for the count given at construction, and
 * labels each button with a localized string when one exists.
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

/**
 * 
 * Adapter for league chooser (available leagues)
 * 
 *
 */
public class LeaguesViewTypeAdapter extends ArrayAdapter<String> {
	private Context mContext;
	/**
	 * Becomes getCount, so it must not exceed the length of Settings.leaguesViewType, or getView
	 * and getItem index past the array.
	 */
	private int length;

	public LeaguesViewTypeAdapter(Context context, int textViewResourceId,
			int length) {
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
		// A view is reused only when it is a Button. Typeface, colour and width are set once, on
		// new buttons.
		if (convertView != null && convertView instanceof Button) {
			b = (Button) convertView;
		} else {

			b = new Button(mContext);
			GUITools.setTypeface(b, mContext.getAssets());
			b.setTextColor(Color.rgb(80, 136, 20));
			b.setMinimumWidth(100);
		}
		String text = Settings.leaguesViewType[position];

		// i18n
		int i18nID = mContext.getResources().getIdentifier("leaguesViewType_"+Integer.toString(position),
				"string", "de.elvevio.android.kickngoal");
		if (i18nID > 0)
			text = mContext.getResources().getString(i18nID);

		b.setText(text);

		return b;
	}

	@Override
	public String getItem(int i) {
		// Returns the raw entry, not the localized label.
		return Settings.leaguesViewType[i];
	}
}
