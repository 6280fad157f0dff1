package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.view.KitTopView;
import de.elvevio.android.tools.RGB;

import java.util.Arrays;

/**
 * One {@link KitTopView} per entry of Settings.COLORS, in that order, so a position indexes Settings.COLORS.
 */
public class DressTopViewAdapter extends ArrayAdapter<String> {
	private Context mContext;

	public DressTopViewAdapter(Context c, int layout) {
		super(c, layout);
		mContext = c;
	}

	@Override
	public int getCount() {
		return Settings.COLORS.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KitTopView v;
		if (convertView instanceof KitTopView) {
			v = (KitTopView) convertView;
		} else {
			v = new KitTopView(mContext);
		}
		v.setColor(new RGB(getItem(position)));
		return v;
	}

	@Override
	public String getItem(int position) {
		return Settings.COLORS[position];
	}

	/**
	 * Position of the colour in Settings.COLORS; 0 for a colour not in the list.
	 */
	@Override
	public int getPosition(String color) {
		return Math.max(0, Arrays.asList(Settings.COLORS).indexOf(color));
	}
}
