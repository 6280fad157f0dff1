/*
 * Shows tournaments as list rows and turns a tap on a row's sign-up button into a server
 * registration. setTournaments rebuilds the row list for one lounge, and getView lets a
 * TournamentsViewProvider fill each row with this adapter as its click listener. onClick, signup
 * and the delayed reset share the blocked flag, so further sign-up taps are ignored until two
 * seconds after the registration call returns. A successful sign-up opens the tournament screen
 * and finishes the current one.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.TournamentActivity;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.TournamentsViewProvider;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * adapter for tournament list. shows list of tournaments and signup buttons for each row
 */
public class TournamentListAdapter extends ArrayAdapter<Tournament> implements View.OnClickListener {
    /**
     * Wait after a registration call before sign-up taps are accepted again.
     */
    private static final long UNBLOCK_DELAY_MS = 2000;
    private BaseKickitoutActivity activity;
    private List<Tournament> mTournaments = new ArrayList<Tournament>();
    /**
     * Created along with the adapter, so posted work runs on the looper of the thread that
     * constructed it.
     */
    private Handler signupHandler = new Handler();
    private int teamQ;

    public TournamentListAdapter(Context context, int textViewResourceId, List<Tournament> objects, int teamQ) {
        super(context, textViewResourceId, objects);
        // The context must be a BaseKickitoutActivity, otherwise the cast throws
        // ClassCastException.
        activity = (BaseKickitoutActivity) context;
        this.mTournaments = objects;
        this.teamQ = teamQ;
    }

    public void signup(int tournamentId) {
        Log.d("KiO", "signup for tournament " + tournamentId);
        // A result of 0 means the registration failed; any other value is passed to
        // TournamentActivity as the "id" extra.
        final int result = activity.registerForTournament(tournamentId);
        signupHandler.post(() -> {
            if (result == 0) {
                DialogTools.showWarning(activity, activity.getResources().getString(R.string.warn_signupfailed));
            } else {
                if (activity.isKng()) {
                    TournamentState.getInstance().reset();
                }
                Intent tournamentActivity = new Intent(activity, TournamentActivity.class);
                tournamentActivity.putExtra("id", result);
                activity.startActivity(tournamentActivity);
                activity.finish();
            }
        });

        // Runs after UNBLOCK_DELAY_MS whether registration succeeded or failed, and is the only
        // place blocked goes back to false.
        signupHandler.postDelayed(() -> blocked = false, UNBLOCK_DELAY_MS);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Scaling is applied only to freshly inflated rows so recycled rows are not scaled twice,
        // while the typeface is set on every call.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.tournamentlistrow, null);

            // dynamic layout
            GUITools.scaleViewAndChildren(convertView);
        }
        GUITools.setTypefaceByTag(convertView);
        Tournament t = mTournaments.get(position);
        if (t != null) {
            // Registering this adapter as listener routes the row's sign-up button clicks to
            // onClick; a null entry leaves a recycled row's old content in place.
            TournamentsViewProvider provider = new TournamentsViewProvider(activity, activity.getTeam(), t, R.layout.tournamentlistrow, teamQ);
            provider.setListener(this);
            provider.fillView(convertView);
        }

        return convertView;
    }

    public int getCount() {
        return mTournaments.size();
    }

    /**
     * Keeps only tournaments in the given lounge: joinable ones first, then non-joinable ones in
     * input order. The result replaces mTournaments, which getView and getCount read instead of
     * the list given to the super constructor.
     */
    public synchronized void setTournaments(List<Tournament> t, String lounge) {
        this.mTournaments = new ArrayList<Tournament>();

        for (Tournament turn : t) {
            TournamentsViewProvider tournamentsViewProvider = new TournamentsViewProvider(activity, activity.getTeam(), turn, 0, teamQ);
            if (turn.isInLounge(lounge) && tournamentsViewProvider.mayJoinTournament(turn)) {
                mTournaments.add(turn);
            }
        }
        int strength = MyPlayersHolder.getInstance().calcTeamQ();

        // strength appears on both sides of the difference, so the joinable entries end up ordered
        // by ascending getMaxQ.
        Collections.sort(mTournaments, new Comparator<Tournament>() {
            public int compare(Tournament t1, Tournament t2) {
                return t1.getMaxQ() - strength - (t2.getMaxQ() - strength);
            }
        });

        // Second pass over the input appends the non-joinable lounge tournaments unsorted after
        // the sorted joinable ones.
        for (Tournament turn : t) {
            TournamentsViewProvider tournamentsViewProvider = new TournamentsViewProvider(activity, activity.getTeam(), turn, 0, teamQ);
            if (turn.isInLounge(lounge) && !tournamentsViewProvider.mayJoinTournament(turn)) {
                mTournaments.add(turn);
            }
        }
        notifyDataSetChanged();
    }

    private boolean blocked;

    @Override
    public synchronized void onClick(View v) {
        if (v.getId() == R.id.ButtonSignupTournament) {
            if (!blocked) {
                blocked = true;
                // The button must carry an Integer tournament id under TAGKEY_ID; a missing tag
                // fails on unboxing.
                int tId = (Integer) v.getTag(R.id.TAGKEY_ID);
                // blocked is set before the server call starts, so repeated taps during the
                // progress dialog are dropped.
                DialogTools.doWithProgressDialog(activity, activity.getString(R.string.waitforserver), () -> signup(tId));
            }
        }
    }

    public void setTeamQ(int teamQ) {
        this.teamQ = teamQ;
        notifyDataSetChanged();
    }
}
