/*
 * Shows every match of a league as one row, with a round header only on the first row of each
 * round. setMatches stores the list, takes the highest round number as the round count, raises
 * lastPlayedRound to the latest played round, and then counts the matches per round. getView reads
 * those counts to name each round, so they must be rebuilt whenever the list changes. Rows that
 * can be opened carry a match id tag and get the click listener given to setListener. That
 * listener is read when a row is bound, so rows bound before setListener is called do not get it.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Adapter for the complete schedule of a league
 * 
 *
 */
public class LeagueScheduleCompleteAdapter extends ArrayAdapter<Match> {

	/**
	 * Starts at 1. setMatches only raises it to the highest played round and never lowers it.
	 * setRound overwrites it with any value.
	 */
	private int lastPlayedRound = 1;
	private int rounds = 0;
	/**
	 * Entry round-1 holds the number of matches in that round; it is rebuilt by
	 * updateMatchesPerRound.
	 */
	private int matchesInRound[];
	private View.OnClickListener listener;
	private BaseKickitoutActivity activity;
	/**
	 * Last positive height seen on a bound row; it stays 0 until a row has been laid out.
	 */
	private int rowHeight;
	private List<Match> mMatches = new ArrayList<>();
	private boolean ko;
	private boolean koRematch;

	public LeagueScheduleCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		activity = (BaseKickitoutActivity) context;
	}

	/**
	 * Example: matches in rounds 1, 1, 2 and 3, with only round 2 played and lastPlayedRound at 1,
	 * give rounds=3 and lastPlayedRound=2.
	 */
	public synchronized void setMatches(List<Match> matches) {
		this.mMatches = matches;
		int maxrounds = 0;
		for (Match m : matches) {
			if (m.getRound() > maxrounds)
				maxrounds = m.getRound();
			if (m.isPlayed() && m.getRound() > lastPlayedRound)
				lastPlayedRound = m.getRound();
		}
		rounds = maxrounds;
		// Must run after rounds and mMatches are set, because it sizes and fills the array from
		// them.
		updateMatchesPerRound();
		notifyDataSetChanged();
	}

	private void updateMatchesPerRound() {
		// Rounds must be numbered from 1 to rounds, because each match counts at index round-1.
		// For example, rounds 1, 1 and 2 give {2, 1}.
		matchesInRound = new int[rounds];
		for (int i = 1; i <= rounds; i++) {
			matchesInRound[i - 1] = 0;
		}
		for (Match m : mMatches) {
			matchesInRound[m.getRound() - 1]++;
		}
	}

	/**
	 * Set the round which matches should be shown.
	 */
	public void setRound(int round) {
		// getView never reads this value; only getRound returns it, and the rebind just refreshes
		// the rows.
		lastPlayedRound = round;
		notifyDataSetChanged();
	}

	/**
	 * Get the current round.
	 */
	public int getRound() {
		return lastPlayedRound;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		// Only new rows are inflated, scaled and given typefaces; recycled rows keep those
		// settings.
		if (row == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = vi.inflate(R.layout.schedulerow, null);
			GUITools.scaleViewAndChildren(row);
			GUITools.setTypefaceByTag(row);
		}

		// A row has height 0 before layout, so only measured heights replace rowHeight.
		if (row.getHeight() > 0)
			rowHeight = row.getHeight();
		Match m = mMatches.get(position);
		if (m != null) {

			TextView roundTV = (TextView) row.findViewById(R.id.TextViewRound);
			// br is the number of matches in this match's round; it is used to name the round.
			int br = matchesInRound[m.getRound() - 1];
			// The header shows only when the round differs from the previous row's round, so the
			// list must be sorted by round to get one header per round.
			if (position != 0 && m.getRound() == mMatches.get(position - 1).getRound()) {
				roundTV.setVisibility(View.GONE);
			} else {
				roundTV.setVisibility(View.VISIBLE);
				// The fifth argument is true only when the round has exactly 8 matches and ko is
				// off.
				String roundname = GUITools.getTournamentRoundName(activity, br, m.getRound(), ko, br == 8 && !ko, koRematch);
				// Header suffix: the played date if the match is played, otherwise the countdown
				// if it is known, otherwise no suffix.
				if (m.isPlayed()) {
					roundTV.setText(roundname
							+ " ("
							+ GUITools.formatDateTime(
									m.getPlayedDate(),
									activity.getResources().getConfiguration().locale)
							+ ")");
				} else if (m.getCountdownSeconds() != Match.MATCHTIME_UNKNOWN){
					roundTV.setText(roundname
							+ " ("
							+ GUITools.formatTimespan(activity,
									m.getCountdownSeconds()) + ")");
				}
				else{
					roundTV.setText(roundname);
				}
			}
			
			TextView team1_TV = (TextView) row
					.findViewById(R.id.TextViewTournamentMatchT1);
			team1_TV.setVisibility(View.GONE);
			Team team1 = activity.getTeam1(m);
			// "?" is shown when getTeam1 returns null.
			String team1String = "?";
			if (team1 != null)
				team1String = team1.getName();
			final TextView team1V = (TextView) row.findViewById(R.id.TextViewTournamentMatchTeam1);
			// The colour is reset first because a recycled row may still carry a highlight. After
			// that comes own-team highlight, then the clan colour when the own team has a
			// non-empty clan that matches, otherwise the default colour.
			team1V.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
			if (team1 != null) {
				if (team1.getId() == activity.getTeam().getId()) {
					team1V.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
				} else if (!TextUtils.isEmpty(activity.getTeam().getClan()) && TextUtils.equals(team1.getClan(), activity.getTeam().getClan())){
					team1V.setTextColor(activity.getResources().getColor(R.color.kio_clan_team)); 
				}else{
					team1V.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
				}
			}
			team1V.setText(team1String);

			final Team team2 = activity.getTeam2(m);
			String team2String = "?";
			if (team2 != null)
				team2String = team2.getName();
			
			final TextView team2V = (TextView) row
					.findViewById(R.id.TextViewTournamentMatchTeam2);
			// Same colour rules as team 1: reset, then own team, then same clan, then default.
			team2V.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
			if (team2 != null){
				if (team2.getId() == activity.getTeam().getId()) {
					team2V.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
				} else if (!TextUtils.isEmpty(activity.getTeam().getClan()) && TextUtils.equals(team2.getClan(), activity.getTeam().getClan())){
					team2V.setTextColor(activity.getResources().getColor(R.color.kio_clan_team)); 
				}else{
					team2V.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
				}
			}
			team2V.setText(team2String);

			TextView result = (TextView) row
					.findViewById(R.id.TextViewTournamentMatchResult);

			String resultS;
			// Cleared first because a recycled row may still hold the id of another match.
			row.setTag(R.id.TAGKEY_MATCH_CA, null);
			// Played matches, and unplayed ones with both teams known, get a MATCH tag. Unplayed
			// matches that involve the own team also get the CA tag. A match with an unknown team
			// gets no tag.
			if (m.isPlayed()) {
				resultS = " " + m.getResult();
				row.setTag(R.id.TAGKEY_MATCH, Long.valueOf(m.getId()));
			} else {
				if (team1 != null && team2 != null
						&& (team1.getId() == activity.getTeam()
								.getId() || team2.getId() == activity
										.getTeam().getId())) {
					// own team has to play
					row.setTag(R.id.TAGKEY_MATCH,
							Long.valueOf(m.getId()));
					row.setTag(R.id.TAGKEY_MATCH_CA,
							Long.valueOf(m.getId()));
				} else if (team1 != null && team2 != null) {
					row.setTag(R.id.TAGKEY_MATCH,
							Long.valueOf(m.getId()));
				} else {
					row.setTag(R.id.TAGKEY_MATCH, null);
				}
				resultS = "  : ";
			}
			result.setText(resultS);

			// Only rows with a match tag get the listener attached.
			if (row.getTag(R.id.TAGKEY_MATCH) != null) {
				row.setOnClickListener(listener);
			}
		}

		return row;
	}

	@Override
	public int getCount() {
		return mMatches.size();
	}

	@Override
	public Match getItem(int i) {
		return mMatches.get(i);
	}

	/**
	 * Highest round number found by the last setMatches call; 0 before that call.
	 */
	public int getRounds() {
		return rounds;
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public void setKo(boolean ko) {
		this.ko = ko;
	}
	
	public boolean getKo(){
		return ko;
	}

	public void setKoRematch(boolean koRematch) {
		this.koRematch = koRematch;
	}

	public boolean getKoRematch() {
		return koRematch;
	}


}
