/*
 * Renders one league table row. createView inflates, scales and fills the row. fillView takes the
 * own team directly and other teams from TeamsCache, colors the team name, loads the emblem and
 * strength, and writes place, matches, points and goals. It then picks a background through a
 * series of checks where the last match wins: division-based rules first, then the entry's
 * placeType. The row and the emblem carry the team id as a tag for the shared click listener.
 */
package de.elvevio.android.kickitout.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.GUITools;

public class TableEntryViewProvider extends ViewProvider {

	private Team myTeam;
	/**
	 * Zero-based index; the displayed place is position + 1.
	 */
	private int position;
	private TableEntry tableEntry;
	private View.OnClickListener listener;
	private int division;
	/**
	 * Last place that counts as promotion in divisions above 1.
	 */
	private int lastHigherDivisionQualifierPlace;

	public TableEntryViewProvider(Team myTeam, int position, int division, int lastHigherDivisionQualifierPlace, TableEntry tableEntry, View.OnClickListener listener) {
		this.position = position;
		this.tableEntry = tableEntry;
		this.listener = listener;
		this.division = division;
		this.myTeam = myTeam;
		this.lastHigherDivisionQualifierPlace = lastHigherDivisionQualifierPlace;
	}

	public View createView(LayoutInflater layoutInflater) {
		View view = layoutInflater.inflate(R.layout.tablelistrow, null);
		GUITools.scaleViewAndChildren(view);
		fillView(view);
		return view;
	}

	public void fillView(View view) {
		GUITools.setTypefaceByTag(view);
		final Team team;
		if (tableEntry.getTeamId() == myTeam.getId()) {
			team = myTeam;
		} else {
			// A null team shows "?" as its name and skips the emblem and strength, so those views
			// keep what an earlier fill left.
			team = TeamsCache.getInstance().getTeam(tableEntry.getTeamId());
		}

		TextView teamname = (TextView) view.findViewById(R.id.tableteamname);
		// The default color is set first so a reused row loses any highlight. The clan color
		// requires a non-empty clan of our own, so two teams without a clan are not marked.
		teamname.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
		if (tableEntry.getTeamId() == myTeam.getId()) {
			teamname.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
		} else if (team != null && !TextUtils.isEmpty(myTeam.getClan()) && TextUtils.equals(team.getClan(), myTeam.getClan())) {
			teamname.setTextColor(getColor(R.color.kio_clan_team));
		} 
		teamname.setText(team == null ? "?" : team.getName());

		if (team != null) {
			EmblemView team_emblem = (EmblemView) view.findViewById(R.id.emblem);
			team_emblem.loadEmblemForTeamAsync(team.getId());
			team_emblem.setTag(R.id.TAGKEY_TEAM, team.getId());
			team_emblem.setOnClickListener(listener);

			TextView qTxt = ((TextView) view.findViewById(R.id.strength));
			qTxt.setText(Integer.toString(team.getQ()));
		}

		TextView place = ((TextView) view.findViewById(R.id.tablePlace));
		place.setText(Integer.toString(position + 1) + ".");

		((TextView) view.findViewById(R.id.tableMatches)).setText(tableEntry.get("matches"));
		((TextView) view.findViewById(R.id.tablePoints)).setText(tableEntry.get("points"));

		((TextView) view.findViewById(R.id.tableGoals)).setText(tableEntry.get("goals") + "-" + tableEntry.get("goalsTaken"));

		// Starts transparent, and each later check overwrites it. In division 1, place 1 first
		// gets bonus (place 8 or better) and then first. In division 2 with a qualifier place of
		// 3, place 1 gets bonus and then up. Any division above 0 turns places 13 and below to
		// down. In division 0, only places 1 and 2 are colored.
		view.setBackgroundColor(view.getResources().getColor(R.color.background_transparent));

		if (division > 0 && position + 1 <= 8) {
			view.setBackgroundColor(view.getResources().getColor(R.color.table_background_bonus));
		}

		if ((division == 1 || division == 0) && position + 1 == 1) {
			view.setBackgroundColor(view.getResources().getColor(R.color.table_background_first));
		}

		if ((division > 1 && position + 1 <= lastHigherDivisionQualifierPlace) || (division == 0 && position+1==2)) {
			view.setBackgroundColor(view.getResources().getColor(R.color.table_background_up));
		}

		if (division > 0 && position + 1 >= 13) {
			view.setBackgroundColor(view.getResources().getColor(R.color.table_background_down));
		}

		// placeType overrides every division rule. A missing or unknown value matches none of
		// these tests, so the division color stays.
		if ("UP".equalsIgnoreCase(tableEntry.get("placeType"))) {
			view.setBackgroundColor(view.getResources().getColor(R.color.table_background_up));
		}

		if ("DOWN".equalsIgnoreCase(tableEntry.get("placeType"))) {
			view.setBackgroundColor(view.getResources().getColor(R.color.table_background_down));
		}

		if ("FIRST".equalsIgnoreCase(tableEntry.get("placeType"))) {
			view.setBackgroundColor(view.getResources().getColor(R.color.table_background_first));
		}

		if ("BONUS".equalsIgnoreCase(tableEntry.get("placeType"))) {
			view.setBackgroundColor(view.getResources().getColor(R.color.table_background_bonus));
		}

		if ("NONE".equalsIgnoreCase(tableEntry.get("placeType"))) {
			view.setBackgroundColor(view.getResources().getColor(R.color.background_transparent));
		}

		if ("GALAXY".equalsIgnoreCase(tableEntry.get("placeType"))) {
			view.setBackgroundColor(view.getResources().getColor(R.color.table_background_galaxy));
		}

		// The team id is tagged on the whole row so the shared listener knows which team was
		// pressed.
		view.setTag(R.id.TAGKEY_TEAM, tableEntry.getTeamId());
		view.setOnClickListener(listener);
	}
}
