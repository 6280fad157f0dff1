/*
 * Fills one match row with match type, both team names and the result, highlighting whichever team
 * is the activity's own team. Team lookups go through the activity; a missing team or one still
 * named "?" sets a flag that callers can read with getRefreshNeeded after fillView. The row
 * carries the match as tag and uses the listener from setListener, and setResource must be called
 * before createView to replace the small match row layout used by default.
 */
package de.elvevio.android.kickitout.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.tools.GUITools;

public class MatchHistoryEntryViewProvider extends ViewProvider {
		/**
		 * Set by fillView when team data was incomplete; nothing resets it to false once set.
		 */
		private boolean mRefreshNeeded = false;
		private final Match match;
		private final BaseKickitoutActivity activity;
		private View.OnClickListener listener;
		
		private int resource = R.layout.matchrow_small;
		
		public MatchHistoryEntryViewProvider(BaseKickitoutActivity activity, Match match) {
			this.activity = activity;
			this.match = match;
		}
		
		@Override
		public View createView(LayoutInflater inflater) {
			View v = inflater.inflate(resource, null);
			GUITools.scaleViewAndChildren(v);
			fillView(v);
			return v;
		}

		@Override
		public void fillView(View v) {
			GUITools.setTypefaceByTag(v);
			TextView matchType = (TextView) v.findViewById(R.id.TextViewTournamentMatchT1);
			
			String mt = match.getMatchType();
			// in KNG mode, match type T is shown as L
			matchType.setText((this.activity.isKng() && "T".equalsIgnoreCase(mt)?"L":mt)+" ");
			
			String team1Name = "?";
			Team team1 = activity.getTeam1(match);
			if(team1 != null) {
				team1Name = team1.getName();
			}
			TextView team1View = (TextView) v.findViewById(R.id.TextViewTournamentMatchTeam1);
			// Comparing ids against the activity's team picks the highlight color for the player's
			// own side.
			team1View.setTextColor((team1 != null && team1.getId() == activity.getTeam().getId()) ? GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT : GUITools.KIO_TEXTCOLOR_INT);
			team1View.setText(team1Name);
			
			String team2Name = "?";
			Team team2 = activity.getTeam2(match);
			if(team2 != null) {
				team2Name = team2.getName();
			}
			TextView team2View = (TextView) v.findViewById(R.id.TextViewTournamentMatchTeam2);
			team2View.setTextColor((team2 != null && team2.getId() == activity.getTeam().getId()) ? GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT : GUITools.KIO_TEXTCOLOR_INT);
			team2View.setText(team2Name);
			
			// A team that is unknown or still carries the "?" name counts as incomplete data.
			if(team1 == null || team2 == null) {
				mRefreshNeeded = true;
			} else {
				if("?".equals(team1.getName()) || "?".equals(team2.getName())) {
					mRefreshNeeded = true;
				}
			}
			
			// Unplayed matches show a blank score placeholder instead of the result.
			String result = "  : ";
			if(match.isPlayed()) {
				result =" "+match.getResult();
			}
			
			TextView resultView = (TextView) v.findViewById(R.id.TextViewTournamentMatchResult);
			resultView.setText(result);
			
			v.setTag(match);
			v.setOnClickListener(listener);
		}
		
		public void setListener(View.OnClickListener listener) {
			this.listener = listener;
		}
		
		public boolean getRefreshNeeded() {
			return mRefreshNeeded;
		}

		public void setResource(int resource) {
			this.resource = resource;
		} 
	}
