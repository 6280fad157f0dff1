/*
 * Renders ranking rows for teams. Each row shows the team name, highlighted when it equals the
 * current team's name, the place, a value column whose meaning depends on listType, an emblem and
 * a years-in-game image. Row backgrounds alternate. clear and add are overridden to work on the
 * teams field instead of ArrayAdapter's own storage, and setTopList replaces that list outright.
 * None of these notifies, so the caller refreshes the list.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.TeamAndPlace;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TopListAdapter extends ArrayAdapter<TeamAndPlace> {

	private BaseKickitoutActivity activity;

	private List<TeamAndPlace> teams = new ArrayList<TeamAndPlace>();
	private String listType = "q";
	private int offset = 0;
	/**
	 * Shifts the parity of the stripes. With markerOffset 1, position 0 is transparent and
	 * position 1 is tinted.
	 */
	private int markerOffset = 0;
	private View.OnClickListener listener;
	
	public TopListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		activity = (BaseKickitoutActivity) context;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = new View(activity); 
	    if(convertView==null){
		    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = inflater.inflate(R.layout.toplistrow, null);
	    }
	    GUITools.setTypefaceByTag(convertView);
		TeamAndPlace te = teams.get(position);
		if (te != null) {
			TextView teamName = (TextView) convertView.findViewById(R.id.toplistteamname);
			teamName.setText(te.get("name"));
			// The current team is matched by name, not id, with null checks on the activity and
			// the team.
			if (activity!=null && activity.getTeam()!=null && activity.getTeam().getName().equals(te.get("name"))) {
				teamName.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
			} else {
				teamName.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
			}
			
			TextView place = (TextView) convertView.findViewById(R.id.toplistPlace);
			// Place 3 shows "3.". A place of zero or less shows nothing.
			if (te.getPlace()>0) {
				place.setText(Integer.toString(te.getPlace())+".");
			} else {
				place.setText("");
			}
			
			TextView value = (TextView) convertView.findViewById(R.id.toplistValue);
			String valStr = "";
			// listType is matched case-insensitively and defaults to "q".
			if ("q".equalsIgnoreCase(listType)) {
				valStr = te.get("q");
			} else if ("matches".equalsIgnoreCase(listType)) {
				valStr = GUITools.formatPrice(te.getMatches());
			} else if ("cash".equalsIgnoreCase(listType)) {
				// A missing or non-numeric cash value makes Long.parseLong throw
				// NumberFormatException.
				valStr = GUITools.formatPrice(Long.parseLong(te.get("cash")));
			} else if ("prestige".equalsIgnoreCase(listType)) {
				valStr = GUITools.formatPrice(te.getPrestige());
			} else if ("weeklycupwinners".equalsIgnoreCase(listType) || "champions".equalsIgnoreCase(listType)) {
				// these lists show no value
			} else if ("stars".equalsIgnoreCase(listType)) {
				valStr = te.get("stars");
			} else if ("veterans".equalsIgnoreCase(listType)) {
				// The value is read as milliseconds since the epoch and formatted with the
				// configuration's locale.
				Date d = new Date(Long.parseLong(te.get("value")));
				valStr = GUITools.formatDate(d, activity.getResources().getConfiguration().locale);
			} else {
				// Digit-only values are formatted, so "1500" passes through formatPrice, while
				// anything else, such as "n/a", is shown as it is. A digit string beyond the int
				// range makes Integer.parseInt throw.
				valStr = te.get("value");
				if (!TextUtils.isEmpty(valStr) && TextUtils.isDigitsOnly(valStr)) {
					valStr = GUITools.formatPrice(Integer.parseInt(valStr));
				}
			}
			
			value.setText(valStr);
			
			EmblemView emblem = (EmblemView)convertView.findViewById(R.id.emblem);
			activity.initEmblemWithTeam(te, emblem, true);
			ImageView years = (ImageView)convertView.findViewById(R.id.years);
			activity.initImageViewWithYears(te.calcYearsInGame(), years);

			// Every emblem gets the same listener, and the team id is stored on the emblem under
			// TAGKEY_TEAM.
			emblem.setOnClickListener(listener);
			emblem.setTag(R.id.TAGKEY_TEAM, te.getId());
			// Both branches set a colour so that a recycled row does not keep the stripe from its
			// earlier position.
			if (((position+markerOffset)%2)==0) {
				convertView.setBackgroundColor(convertView.getResources().getColor(R.color.white_trans1));
			} else {
				convertView.setBackgroundColor(convertView.getResources().getColor(R.color.transparent));
			}
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return teams.size();
	}
	
	@Override
	public void clear() {
		teams.clear();
	}
	

	@Override
	public void add(TeamAndPlace object) {
		teams.add(object);
	}

	public void setTopList(List<TeamAndPlace> teams) {
		this.teams = teams;
	}

	public void setTopListType(String listType) {
		this.listType = listType;
	}
	
	public void setMarkerOffset(int markerOffset) {
		this.markerOffset = markerOffset;
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

}
