/*
 * Shows specialist keys as rows, each with a localized name, a two-letter abbreviation and an
 * icon, all looked up through the activity's name-based resource helpers. The list is not passed
 * to super, so the count and the items come only from the specialists field.
 */
package de.elvevio.android.kickitout.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.tools.GUITools;

import java.util.List;
import java.util.Locale;

public class SpecialistsAdapter extends ArrayAdapter<String> {
	
	private final List<String> specialists;
	private BaseKickitoutActivity activity;
	
	public SpecialistsAdapter(BaseKickitoutActivity context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId);
		this.activity = context;
		this.specialists = objects;
	}

	public int getCount() {
		return specialists.size();
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView;
		if (convertView == null) {
			// Only rows that are not recycled get inflated; a recycled row is rebound in place.
			rowView = View.inflate(activity, R.layout.specialist_row, null);
		} else {
			rowView = convertView;
		}
		GUITools.setTypefaceByTag(rowView);
		TextView tvSpec = ((TextView)rowView.findViewById(R.id.TextViewSpecialist));
		// Three keys have dedicated strings and are matched case-insensitively. Any other key
		// becomes its lowercase form plus "Specialist", e.g. "Foo" gives "fooSpecialist".
		if ("superstitious".equalsIgnoreCase(specialists.get(position))) {
			tvSpec.setText(activity.getString(R.string.superstitious));
		} else if ("man_to_man_marker".equalsIgnoreCase(specialists.get(position))) {
			tvSpec.setText(activity.getString(R.string.manToManMarkerSpecialist));
		} else if ("counter_ace".equalsIgnoreCase(specialists.get(position))) {
			tvSpec.setText(activity.getString(R.string.counterAceSpecialist));
		} else {
			tvSpec.setText(activity.getString(specialists.get(position).toLowerCase(Locale.ENGLISH)+"Specialist"));
		}
		((TextView)rowView.findViewById(R.id.TextViewSpecialistAbbr)).setText(activity.getString("specabbr_"+specialists.get(position).toLowerCase(Locale.ENGLISH).substring(0, 2)));
		((ImageView)rowView.findViewById(R.id.ImageViewSpecialist)).setImageDrawable(activity.getDrawable("specialist_"+specialists.get(position).toLowerCase(Locale.ENGLISH)));
		
		return rowView;
	}

	@Override
	public String getItem(int position) {
		return specialists.get(position);
	}

}
