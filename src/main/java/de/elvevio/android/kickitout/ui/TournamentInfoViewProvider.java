/*
 * Fills an existing tournament-info view for one tournament, because createView refuses to inflate
 * one. It sets the name, a trophy or fallback image, the tactical icon, a size/rounds/mode line,
 * payouts and a prestige/reward line. It then writes one status line into tournamentinfo4, picked
 * in order from cancelled, registration countdown, or the current match in GameState. When a
 * winner exists, the winner's name overwrites that line, taken from the own team or from
 * TeamsCache.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

public class TournamentInfoViewProvider extends ViewProvider {

	private final BaseKickitoutActivity activity;
	private Tournament tournament;
	private final Team team;

	public TournamentInfoViewProvider(BaseKickitoutActivity activity, Team team, Tournament tournament) {
		this.activity = activity;
		this.tournament = tournament;
		this.team = team;
	}
	
	@Override
	public View createView(LayoutInflater inflater) {
		// Every call throws; callers must use fillView on an included tournament-info layout.
		throw new IllegalStateException("this provider cannot create a view, use fillView on a include_tournamentinfo instead instead");
	}

	public void fillView(View view) {
		((TextView) view.findViewById(R.id.title)).setText(tournament.getName());
        ImageView image = view.findViewById(R.id.image1);
        String trophyName = tournament.getTrophyName();
        // When getTrophyDrawable returns null, the training ball image is used.
        final Drawable trophyDrawable = getTrophyDrawable(trophyName);
        if(trophyDrawable!=null) {
		    image.setImageDrawable(trophyDrawable);
        } else {
            image.setImageResource(R.drawable.trainingball);
        }
        image.setVisibility(View.VISIBLE);
        final ImageView tacticalImageView = view.findViewById(R.id.tactical);
		int tacticalFactor = tournament.getTactical();
        // A tactical factor of 0 hides the icon, a negative one switches to the low icon, and a
        // positive one keeps the default icon and adds a highlighted "tactical" label to the first
        // info line.
        setVisibility(tacticalImageView, tacticalFactor==0?View.GONE:View.VISIBLE);
        if(tacticalImageView!=null&&tacticalFactor<0) {
            tacticalImageView.setImageResource(R.drawable.tactical_low);
        }

        tacticalImageView.setOnClickListener(v -> DialogTools.showDialog(activity, R.string.help_tactical,R.drawable.tactical));
		((TextView)view.findViewById(R.id.tournamentinfo1)).setText(
				Html.fromHtml(getString(R.string.size) + ": "
						+  GUITools.addFontTagHighlight(Integer
						.toString(tournament.getTeamCount()))
						+ "  "
						+ (getString(R.string.rounds))
						+ ": "
						+  GUITools.addFontTagHighlight(Integer
						.toString(tournament.getRounds()) +
                        (("LEAGUE_SINGLE_MATCH".equals(tournament.getType())? " ("+getString(R.string.leagueMode)+")":"")
                        + ("LEAGUE".equals(tournament.getType())? " ("+getString(R.string.leagueRematchMode)+")":"")
                                + ("KO_REMATCH".equals(tournament.getType())? " ("+getString(R.string.koRematchMode)+")":"")
						+ (tacticalFactor>0?" "+GUITools.addFontTagHighlight(getString(R.string.tactical)):"")))));
		((TextView)view.findViewById(R.id.tournamentinfo2)).setText(
				Html.fromHtml( getString(R.string.payout) + ": "
								+
                        GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getPayout())) + "/"+
                        GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getPayoutSecond()))));
		((TextView)view.findViewById(R.id.tournamentinfo3)).setText(
				Html.fromHtml((tournament.getBonus() > 0 ? getString(R.string.prestige) + ": "
						+  GUITools.addFontTagHighlight(Integer.toString(tournament.getBonus())) : "")
						+ (!TextUtils.isEmpty(tournament.get("reward1")) ? " + " +
                        GUITools.addFontTagHighlight((tournament.get("reward1")))
						: "")));
		
		if(tournament.isCancelled()) {
			((TextView)view.findViewById(R.id.tournamentinfo4)).setText(
					Html.fromHtml(GUITools.addFontTagRed(getString(R.string.tournamentCancelled))));
		}
		else if(tournament.getCountdown() > 0) {
			// Free slots are the capacity minus the joined teams, e.g. 16 - 12 = 4.
			int freeSlots = tournament.getTeamCount()-tournament.getTeamIds().size();
			
			int countdown = tournament.getCountdown();
			// Under 60 seconds the countdown is shown in seconds, otherwise in rounded minutes:
			// 150 s gives 2.5, which rounds to 3 min, and 90 s gives 2 min.
			String countdownText = countdown < 60?
							(Integer.toString(countdown)+" "+getString(R.string.sec)):
							(Long.toString(Math.round((countdown*1.0)/60.0))+" "+getString(R.string.min));
			((TextView)view.findViewById(R.id.tournamentinfo4)).setText(
					Html.fromHtml(getString(R.string.deadline) + ": "+ GUITools.addFontTagHighlight(countdownText)
							+ " "
							+ getString(R.string.freeSlots) + ": "+  GUITools.addFontTagHighlight(Integer.toString(freeSlots))));
			
			ProgressBar bar = view.findViewById(R.id.TournamentProgressBarCountdown);
			// The bar fills as the deadline nears: 200 s gives 50 and shows 50, and 400 s or more
			// shows 0.
			int progress = countdown/4;
			bar.setProgress(100-(progress>100?100:progress));
		} else {
			Match nextMatch = GameState.getInstance().getCurrentMatch();
			// The kickoff countdown is written only below 899 seconds; a null match shows the
			// starts-soon text, and a later match leaves the line unchanged.
			if(nextMatch!=null&&nextMatch.getCountdownSeconds()<899)
				((TextView)view.findViewById(R.id.tournamentinfo4)).setText(
                        Html.fromHtml(getString(R.string.countdownUntilKickoff)+": "+GUITools.addFontTagHighlight(Integer.toString(nextMatch.getCountdownSeconds())+" "+getString(R.string.sec))));

			if(nextMatch==null)
				((TextView)view.findViewById(R.id.tournamentinfo4)).setText(R.string.tournamentstartsoon);
		}
		
		if(tournament.getWinner()>0) {
		    // The name stays empty when the winner is neither the own team nor found in
		    // TeamsCache.
		    String winnerName = "";    
		    int winnerId = tournament.getWinner();
		    if(winnerId==team.getId()) {
		        winnerName = team.getName();
		    } else {
		        // get winner from cache
		        Team winnerTeam = TeamsCache.getInstance().getTeam(winnerId);
		        if(winnerTeam!=null) {
		            winnerName = winnerTeam.getName();
		        }
		    }
		    		    
		    ((TextView)view.findViewById(R.id.tournamentinfo4)).setText(
	                Html.fromHtml(getString(R.string.winner) + ": "+  GUITools.addFontTagHighlight(winnerName)));
		}
	}

}
