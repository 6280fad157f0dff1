/*
 * Shows one clan member row: team name, clan score, emblem and country flag. createView inflates
 * include_clan_member, scales it and fills it. fillView can also refill an existing row. The name
 * and the emblem share the given click listener, and the emblem carries the team id under
 * TAGKEY_TEAM so the listener can tell rows apart.
 */
package de.elvevio.android.kickitout.ui;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.GUITools;

public class ClanMemberViewProvider extends ViewProvider {

	private Team team;
	private final boolean isFounder;
	private View.OnClickListener listener;
	private boolean showCheckbox;
	private boolean showButtons;
	/**
	 * Defaults to the color int 0, which is fully transparent, so rows have no background until
	 * setBackgroundColor is called.
	 */
	private int backgroundColor = 0;

	public ClanMemberViewProvider(Team team,boolean isFounder,View.OnClickListener listener) {
		super();
        this.team = team;
		this.isFounder = isFounder;
        this.listener = listener;
	}

	public View createView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.include_clan_member, null);
		GUITools.scaleViewAndChildren(v);
		fillView(v);
		return v;
	}

	/**
	 * Takes effect on the next fillView or createView, not on views already filled.
	 */
	public void setBackgroundColor(int color){
		this.backgroundColor = color;
	}
	
	public void fillView(View v) {
		GUITools.setTypefaceByTag(v);
		v.setBackgroundColor(backgroundColor);
		long teamId = team.getId();
        TextView clubName = (TextView) v.findViewById(R.id.teamname);
		// Founders' names pass through an HTML font-tag highlight and Html.fromHtml, while other
		// members get plain text.
		if (isFounder){
			clubName.setText(Html.fromHtml(GUITools.addFontTagHighlight(team.getName())));
		}else{
			clubName.setText(team.getName());
		}
        clubName.setOnClickListener(listener);
        ((TextView) v.findViewById(R.id.prestige)).setText(Integer.toString(team.getClanScore()));
        EmblemView viewImage = (EmblemView) v.findViewById(R.id.emblem);
        viewImage.setOnClickListener(listener);
        viewImage.loadEmblemForTeamAsync(teamId);
        viewImage.setTag(R.id.TAGKEY_TEAM,teamId);
        // The flag drawable is looked up by the country code itself and is skipped when the code
        // is absent.
        String flag = team.get("countryCode");
        if (flag != null){
    		ImageView viewFlag = (ImageView) v.findViewById(R.id.ImageViewFlag);
    		viewFlag.setImageDrawable(getDrawable(flag));
        }
	}
}
