/*
 * Shows the matches of one selected round of a league schedule. setMatches stores the list, moves
 * the round forward to the highest played round, and caches both the number of matches in that
 * round and the total number of rounds. getView and getItem find the n-th match of the current
 * round by scanning the whole list. setRound changes which matches are picked, but getCount keeps
 * the count cached by the last setMatches.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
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
 * extended adapter for league schedules
 *
 */
public class LeagueScheduleAdapter extends ArrayAdapter<Match> {

    /**
     * Rounds are numbered from 1; this is the round being displayed.
     */
    private int round = 1;

    private int matchesPerRound = 0;
    private int rounds = 0;

    private List<Match> mMatches = new ArrayList<>();

    private BaseKickitoutActivity activity;

    public LeagueScheduleAdapter(Context context, int layout) {
        super(context, layout);
        activity = (BaseKickitoutActivity) context;
    }

    public void setMatches(List<Match> matches) {

        this.mMatches = matches;

        // The round only moves up: if it is 1 and played matches exist in rounds 1 to 4, it
        // becomes 4; a higher round set earlier is kept.
        for (Match match : matches) {
            if (match.isPlayed() && match.getRound() > this.round) {
                this.round = match.getRound();
            }
        }

        matchesPerRound = countMatchesInCurrentRound();
        rounds = countRounds();

        this.notifyDataSetChanged();
    }

    /**
     * Returns the highest round number in the list, or 0 for an empty list.
     */
    private int countRounds() {
        int rounds = 0;
        for (Match m : mMatches) {
            if (m.getRound() > rounds)
                rounds = m.getRound();
        }
        return rounds;
    }

    public void setRound(int round) {
        this.round = round;
        this.notifyDataSetChanged();
    }

    public int getRound() {
        return round;
    }

    /**
     * gets the n-th match of the current round
     */
    private Match getByIndex(int n) {

        // n2 counts matches of the current round seen so far; for rounds [1,2,1,2] with round 2
        // and n = 1, the fourth entry is returned.
        int n2 = 0;
        for (Match m : mMatches) {
            if (m.getRound() == round) {
                if (n == n2)
                    return m;
                else
                    n2++;
            }
        }
        // Null when the round has n or fewer matches; getView then leaves the row unfilled.
        return null;
    }

    private int countMatchesInCurrentRound() {
        int n = 0;
        for (Match m : mMatches) {
            if (m.getRound() == round)
                n++;
        }
        return n;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Placeholder only; both branches below replace it.
        View v = new View(activity);

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.matchrow, null);
        } else {
            v = convertView;
        }

        GUITools.setTypefaceByTag(v);

        Match match = getByIndex(position);
        if (match != null) {

            ((TextView) v.findViewById(R.id.TextViewTournamentMatchT1)).setVisibility(View.GONE);


            // Unknown teams show "?", and the player's own team is drawn in the highlight colour.
            Team t1 = activity.getTeam1(match);
            String t1s = t1 == null ? "?" : t1.getName();
            TextView tv1 = ((TextView) v.findViewById(R.id.TextViewTournamentMatchTeam1));
            tv1.setTextColor((t1 != null && t1.getId() == activity.getTeam().getId() ? GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT : GUITools.KIO_TEXTCOLOR_INT));
            tv1.setText(t1s);


            Team t2 = activity.getTeam2(match);
            String t2s = t2 != null ? t2.getName() : "?";
            TextView tv2 = ((TextView) v.findViewById(R.id.TextViewTournamentMatchTeam2));
            tv2.setTextColor((t2 != null && t2.getId() == activity.getTeam().getId() ? GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT : GUITools.KIO_TEXTCOLOR_INT));
            tv2.setText(t2s);

            // Played matches show the result after a leading space, and unplayed ones show an
            // empty "  : " placeholder.
            String result = match.isPlayed() ? ((" ") + match.getResult()) : ("  : ");
            ((TextView) v.findViewById(R.id.TextViewTournamentMatchResult)).setText(result);
        }
        return v;
    }

    @Override
    public int getCount() {
        // Uses the count cached in setMatches, not a fresh count for the current round.
        return this.matchesPerRound;
    }

    @Override
    public Match getItem(int position) {

        return getByIndex(position);
    }

    public int getRounds() {
        return rounds;
    }
}
