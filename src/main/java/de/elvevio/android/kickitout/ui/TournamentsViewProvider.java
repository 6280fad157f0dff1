/*
 * Builds and fills a list row for one tournament, and also acts as the comparator that orders
 * tournaments in that list. createView inflates the layout and hands it to fillView, which writes
 * the trophy, tactical badge, countdown, entry limits, prizes and participant names, then shows
 * either the sign-up button or the watch button. fillView and compare both call mayJoinTournament,
 * which reads the shared GameState, TournamentState, CachedInventory and MyPlayersHolder
 * singletons and, when the own team is already registered, stores that tournament as current in
 * TournamentState. setListener must be called before the view is filled, since fillView wraps
 * whatever listener is held at that moment.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TournamentsViewProvider extends ViewProvider implements Comparator<Tournament> {

    private final BaseKickitoutActivity activity;
    private Tournament tournament;
    private int layoutId;
    private final Team team;
    /**
     * Team quality given by the caller; mayJoinTournament checks it against minQ and maxQ, while
     * the info text compares against MyPlayersHolder.calcTeamQ() instead.
     */
    private int teamQ;
    /**
     * Sign-up click handler, null until setListener is called; each filled view wraps it in its
     * own AnimatedButtonListener.
     */
    private View.OnClickListener listener;

    /**
     * One instance can fill a row for its tournament and also sort any list through compare, which
     * uses team and teamQ but not the tournament field.
     */
    public TournamentsViewProvider(BaseKickitoutActivity activity, Team team, Tournament t, int layoutId, int teamQ) {
        this.activity = activity;
        this.tournament = t;
        this.layoutId = layoutId;
        this.team = team;
        this.teamQ = teamQ;
    }

    @Override
    public void fillView(View v) {
        GUITools.setTypefaceByTag(v);
        // With no tournament the inflated view is left unfilled and only its typefaces are set.
        if (tournament != null) {

            final View button = v.findViewById(R.id.ButtonSignupTournament);
            button.setTag(R.id.TAGKEY_ID, 0);
            String teams = GUITools.addFontTagHighlight(getString(R.string.participants) + ": ");

            List<Long> teamIds = tournament.getTeamIds();


            ImageView trophy = (ImageView) v.findViewById(R.id.image1);
            // getTrophyDrawable already falls back to the trainingball drawable, so the else
            // branch runs only when that fallback is null as well.
            Drawable drawable = ViewProvider.getTrophyDrawable(tournament.getTrophyName());
            if (drawable != null) {
                trophy.setImageDrawable(drawable);
            } else {
                trophy.setImageResource(R.drawable.trainingball);
            }
            trophy.setVisibility(View.VISIBLE);

            ImageView tactical = (ImageView) v.findViewById(R.id.tactical);
            // Hidden when tactical is 0; a negative value picks the low image and a positive value
            // the normal one.
            setVisibility(tactical, tournament.getTactical() != 0 ? View.VISIBLE : View.GONE);
            if (tactical != null && tournament.getTactical() < 0) {
                tactical.setImageResource(R.drawable.tactical_low);
            } else {
                tactical.setImageResource(R.drawable.tactical);
            }
            tactical.setOnClickListener(arg0 -> {
                DialogTools.showDialog(activity, R.string.help_tactical, R.drawable.tactical);
            });


            ((TextView) v.findViewById(R.id.name)).setText(tournament.getName());
            TextView infoText = (TextView) v.findViewById(R.id.tournamentinfo1);
            // Free slots are capacity minus registered teams, e.g. 16 with 10 ids gives 6.
            int tq = tournament.getTeamCount() - tournament.getTeamIds().size();


            int countdown = tournament.getCountdown();
            String countDownString;
            // Countdown is in seconds and shown in one unit band: below 60 as seconds, below 3600
            // as whole minutes, otherwise hours plus leftover minutes, e.g. 3725 gives 1 hour and
            // (3725/60)%60 = 2 min.
            if (countdown < 60) {
                countDownString = Integer.toString(countdown) + " " + getString(R.string.sec);
            } else if (countdown < 3600) {
                // minutes
                countDownString = Integer.toString(countdown / 60) + " " + getString(R.string.min);
            } else {
                countDownString = Integer.toString(countdown / 3600) + " " + getString(R.string.hours) + " " + Integer.toString((countdown / 60) % 60) + " " + getString(R.string.min);
            }

            int reco = tournament.getRegistrationOpenCountdown();

            // More than an hour before registration opens, an absolute time is shown, now plus
            // reco seconds; the 1000L keeps the millisecond product in long arithmetic so large
            // values do not overflow int.
            if (reco > 3600) {
                String s = getString(R.string.signupstarts_at).replace("$t", GUITools.formatDateTimeSeconds(System.currentTimeMillis() + reco * 1000L, activity.getResources().getConfiguration().locale));
                countDownString += " (" + s + ")";
            } else if (reco > 0) {
                // Adding 30 before dividing shifts the minute count up by half a minute before
                // rounding, so reco 29 shows 1 and reco 60 shows 2.
                String s2 = getString(R.string.signupstarts).replace("$m", Integer.toString(Math.round((reco + 30f) / 60f)));
                countDownString += " (" + s2 + ")";
            }

            // The deadline part appears only when a start date is set; the free-slot count is
            // always shown.
            String infoTextString = tournament.getStartDate() != null ? getString(R.string.deadline) + ": " + GUITools.addFontTagHighlight(countDownString) + " " : "";

            infoTextString += getString(R.string.freeSlots) + ": " + GUITools.addFontTagHighlight(Integer.toString(tq));
            if (tournament.getMinPrestige() > 0) {
                // Each limit is printed only when set, with the colour flag true when the own team
                // falls outside that limit.
                infoTextString += " " + getString(R.string.minPrestige) + ": " + GUITools.addFontTagRedOrGreen(Integer.toString(tournament.getMinPrestige()), this.team.getPrestige() < tournament.getMinPrestige());
            }
            if (tournament.getMaxLevel() > 0) {
                infoTextString += " " + getString(R.string.maxLevel) + ": " + GUITools.addFontTagRedOrGreen(Integer.toString(tournament.getMaxLevel()), this.team.calcLevel() > tournament.getMaxLevel());
            }

            if (tournament.getMinQ() > 0) {
                infoTextString += " " + getString(R.string.minQ) + ": " + GUITools.addFontTagRedOrGreen(Integer.toString(tournament.getMinQ()), MyPlayersHolder.getInstance().calcTeamQ() < tournament.getMinQ());
            }
            // A maxQ of 100 or more counts as no cap, so only lower caps are displayed.
            if (tournament.getMaxQ() < 100) {
                infoTextString += " " + getString(R.string.maxQ) + ": " + GUITools.addFontTagRedOrGreen(Integer.toString(tournament.getMaxQ()), MyPlayersHolder.getInstance().calcTeamQ() > tournament.getMaxQ());
            }
            if (tournament.needsPass()) {
                infoTextString += " " + GUITools.addFontTagRed(getString(R.string.needsPass));
            }

            infoText.setText(Html.fromHtml(infoTextString));


            TextView infoText2 = (TextView) v.findViewById(R.id.tournamentinfo2);
            // Later assignments override earlier ones, but the three type strings differ, so at
            // most one matches; any other type adds no suffix.
            String leagueString = "LEAGUE_SINGLE_MATCH".equals(tournament.getType()) ? " (" + getString(R.string.leagueMode) + ")" : "";
            leagueString = "LEAGUE".equals(tournament.getType()) ? " (" + getString(R.string.leagueRematchMode) + ")" : leagueString;
            leagueString = "KO_REMATCH".equals(tournament.getType()) ? " (" + getString(R.string.koRematchMode) + ")" : leagueString;

            infoText2.setText(Html.fromHtml(getString(R.string.size) + ": "
                    + GUITools.addFontTagHighlight(Integer.toString(tournament.getTeamCount())) + " "
                    + getString(R.string.rounds) + ": " + GUITools.addFontTagHighlight(Integer.toString(tournament.getRounds()))
                    + leagueString
            ));

            TextView infoText3 = (TextView) v.findViewById(R.id.tournamentinfo3);

            // Entry fee, first/second payout, prestige bonus and the reward1 text are each left
            // out when zero or empty.
            infoText3.setText(Html.fromHtml(
                    ((tournament.getEntryFee() > 0) ? getString(R.string.entryfee) + ": "
                            + GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getEntryFee())) + ", " : "") +

                            ((tournament.getPayout() == 0) ? ""
                                    : getString(R.string.payout) + ": "
                                    + GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getPayout())) + "/"
                                    + GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getPayoutSecond()))) +

                            ((tournament.getBonus() == 0) ? ""
                                    : " " + getString(R.string.prestige) + ": " + GUITools
                                    .addFontTagHighlight(Integer.toString(tournament.getBonus()))) +
                            (TextUtils.isEmpty(tournament.get("reward1")) ? "" : (" +" + tournament.get("reward1"))
                            )
            ));
            // Names are joined with " + ", leaving a trailing separator; teams absent from
            // TeamsCache appear as "?".
            for (Long id : teamIds) {
                Team team = TeamsCache.getInstance().getTeam(id);
                if (team != null) {
                    teams += team.getName() + " + ";
                } else {
                    teams += "? + ";
                }
            }
            TextView teampText = (TextView) v.findViewById(R.id.tournamentParticipants);
            teampText.setSelected(true);
            teampText.setText(Html.fromHtml(teams));

            // INVISIBLE rather than GONE keeps the button's space in the row.
            if (mayJoinTournament(tournament)) {
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
            } else {
                button.setEnabled(false);
                button.setVisibility(View.INVISIBLE);
            }

            // The tournament id is stored on the tag so handlers can read it from the clicked
            // view, as the watch handler below does.
            button.setTag(R.id.TAGKEY_ID, tournament.getId());
            button.setOnClickListener(new AnimatedButtonListener(button.getContext(), listener));


            ImageButton btnWatch = (ImageButton) v.findViewById(R.id.ButtonWatchTournament);
            if (btnWatch != null) {
                btnWatch.setTag(R.id.TAGKEY_ID, tournament.getId());
                // Watching is offered only when sign-up is not, the tournament has participants,
                // and it is not the "Clan Master Cup" with an own-clan team inside;
                // teamOfClanRegistered treats a clanless team as registered, so for that cup such
                // a team never gets the button.
                btnWatch.setVisibility((button.getVisibility() == View.VISIBLE || teamIds.isEmpty() || ("Clan Master Cup".equals(tournament.getName()) && teamOfClanRegistered(teamIds, team.getClan()))) ? View.GONE : View.VISIBLE);

                btnWatch.setOnClickListener(new AnimatedButtonListener(btnWatch.getContext(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The watch request is queued as an event whose payload is the tournament
                        // id as a string, read back from the clicked view's tag.
                        EventMessageQueue.getInstance().enqueue(EventType.WATCH_TOURNAMENT, v.getTag(R.id.TAGKEY_ID).toString());
                    }
                }));
            }
        }
        GUITools.setTypefaceByTag(v);
    }

    /**
     * Uses getCachedTeam, so only teams already in the cache can match; uncached teams count as
     * non-members.
     */
    private boolean teamOfClanRegistered(List<Long> teamIds, String clan) {
        if (clan == null || clan.isEmpty()) return true;

        for (Long id : teamIds) {
            Team t = TeamsCache.getInstance().getCachedTeam(id);
            if (t != null && clan.equals(t.getClan())) return true;
        }
        return false;
    }

    @Override
    public View createView(LayoutInflater inflater) {

        // Inflated without a parent, then scaled and filled at once.
        View view = inflater.inflate(layoutId, null);
        GUITools.scaleViewAndChildren(view);
        fillView(view);
        return view;
    }

    /**
     * Rules run in order and the first failing one returns false: global locks, the Universe Cup
     * qualifier once its pass is held, an active tournament or unplayed match, no free slot, own
     * team already registered, level and quality limits, exactly 11 set-up players, cash for the
     * fee, registration not yet open, pass requirement, an active FriendlyTour item, and last the
     * daily limit for non-premium teams outside free-to-play tournaments.
     */
    public boolean mayJoinTournament(Tournament t) {
        if (GameState.getInstance().getLeagueTournamentLockMinutes() > 0) return false;
        if (GameState.getInstance().isCurrentlyOfferingFriendly()) return false;
        if ("KiO Universe Cup Qualifier".equalsIgnoreCase(t.getName()) && CachedInventory.getInstance().hasTournamentPass("KiO Universe Cup")) {
            return false;
        }
        if (TournamentState.getInstance().getCurrentTournament() != null || (GameState.getInstance().getCurrentMatch() != null && !GameState.getInstance().getCurrentMatch().isPlayed())) {
            return false;
        }
        int freeSlots = t.getTeamCount() - t.getTeamIds().size();
        if (freeSlots == 0) {
            return false;
        }
        for (Long tid : t.getTeamIds()) {
            // Finding the own team also records this tournament as current in TournamentState,
            // from compare and fillView alike; from then on the current-tournament check above
            // returns false for every tournament.
            if (this.team.getId() == tid) {
                // already registered in this tournament
                TournamentState.getInstance().setCurrentTournament(t);
                return false;
            }
        }
        int level = this.team.calcLevel();
        if (t.getMaxLevel() > 0 && level > t.getMaxLevel()) {
            return false;
        }
        // minQ and maxQ are inclusive bounds on the teamQ field.
        if (teamQ < t.getMinQ() || teamQ > t.getMaxQ()) {
            return false;
        }
        if (MyPlayersHolder.getInstance().countSetupPlayers() != 11) {
            return false;
        }

        if (t.getEntryFee() != 0 && team.getCash() < t.getEntryFee()) {
            return false;
        }
        if (t.getRegistrationOpenCountdown() > 0) {
            return false;
        }

        // When a pass is required, holding it decides the result at once, skipping the
        // FriendlyTour, free-to-play, premium and daily checks below.
        if (t.needsPass()) {
            if (!CachedInventory.getInstance().hasTournamentPass(t.getName())) {
                return false;
            } else {
                return true;
            }
        }

        if (CachedInventory.getInstance().findInventoryEntityByType("FriendlyTour", "active") != null) {
            return false;
        }

        if (t.isFree2Play()) {
            return true;
        }
        if (team.isPremium()) {
            return true;
        }
        // A non-premium team in a paid tournament may join only if its last tournament lies more
        // than 24 hours back (86,400,000 ms, which fits in int); with no recorded date joining is
        // allowed.
        if (team.getLastTournamentDate() != null) {
            return team.getLastTournamentDate().before(new Date(new Date().getTime() - 1000 * 60 * 60 * 24));
        }
        return true;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Joinable tournaments sort first, then higher prio, then nearer deadline; each call runs
     * mayJoinTournament up to four times, including its TournamentState side effect.
     */
    @Override
    public int compare(Tournament lhs, Tournament rhs) {
        // sort all playable first
        int availableRes = mayJoinTournament(lhs) && !mayJoinTournament(rhs) ? -1 : 0;
        // Yields -1 when only lhs is joinable, 1 when only rhs is, and 0 when both or neither are.
        availableRes = mayJoinTournament(rhs) && !mayJoinTournament(lhs) ? 1 : availableRes;

        if (availableRes == 0) {
            // prio is taken as rhs minus lhs, so the larger prio sorts first.
            int level = team.calcLevel();
            // if not playable, then sort by q needed so you know which tournaments are close
            int masterRes = prio(rhs, level) - prio(lhs, level);
            // if still equal, sort by deadline now
            if (masterRes == 0) {
                // Ascending countdown, e.g. 120 against 600 returns -480 and puts the 120-second
                // tournament first.
                return lhs.getCountdown() - rhs.getCountdown();
            }
            return masterRes;
        }
        return availableRes;
    }

    /**
     * return 110 - maxQ if the tournament's max level is above the given level, else 0
     *
     * @param t
     * @param level
     * @return
     */
    private int prio(Tournament t, int level) {
        // E.g. level 5 with maxLevel 10 and maxQ 60 gives 50; a maxLevel of 0 exceeds no level of
        // 0 or more, so it gives 0.
        int masterSort = 0;
        if (t.getMaxLevel() > level) {
            masterSort += 110 - t.getMaxQ();
        }
        return masterSort;
    }

}
