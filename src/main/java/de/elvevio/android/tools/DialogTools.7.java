package de.elvevio.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerListAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.view.FBSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Static helpers that build and show the game's themed dialogs; every dialog here uses the shared
 * DLG_THEME.
 */
public class DialogTools {

    public static int DLG_THEME;
    private static Random rnd = new Random();

    /**
     * Lists the player's own cached players as replacements for the one at pos. Picking a row
     * reports the player id to clickListener and dismisses the dialog.
     */
    public static void showReplacePlayerDialog(final BaseKickitoutActivity activity, int originalPlayerId, final Vector2 pos, final OnItemClickListener clickListener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_replaceplayer);
        dialog.setCanceledOnTouchOutside(true);
        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        root.startAnimation(a);
        final ListView lv = (ListView) dialog.findViewById(R.id.list);

        String title = activity.getResources().getString(R.string.replace);

        TextView tv = (TextView) dialog.findViewById(R.id.title);
        tv.setText(title);

        // Works on a copy, so the removals below leave the holder's cached list untouched.
        List<Player> m = new ArrayList<Player>(MyPlayersHolder.getInstance().getCachedPlayers());
        for (Iterator<Player> it = m.iterator(); it.hasNext(); ) {
            final Player player = it.next();
            // Drops the player being replaced and anyone with a transfer fee above zero, i.e.
            // currently listed for transfer.
            if (player.getId() == originalPlayerId || player.getCurrentTransferFee() > 0)
                it.remove();
        }

        final PlayerListAdapter adapter = new PlayerListAdapter(activity, R.layout.playerslistrow_setup, m);

        // Sorts by game quality at pos, highest first (q2 - q1). Qualities are rounded to whole
        // numbers, so 71.4 and 70.6 both count as 71 and tie.
        Comparator<Player> cmpBestFit = (o1, o2) -> {
            long base = 0;
            int q1 = (int) (Math.round(PlayerQCalculator.calculatePlayerGameQuality(activity, o1, pos)) + base);
            int q2 = (int) (base + Math.round(PlayerQCalculator.calculatePlayerGameQuality(activity, o2, pos)));
            return (q2 - q1);
        };

        // Sorts by each player's index in Settings.PLAYER_POSITIONS. A position missing from that
        // array gets -1 and sorts ahead of all known ones.
        Comparator<Player> cmpPositions = (o1, o2) -> {
            int ix1 = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(o1.getPlayerPosition());
            int ix2 = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(o2.getPlayerPosition());
            return ix1 - ix2;
        };
        FBSpinner order = (FBSpinner) dialog.findViewById(R.id.order);
        final ResourceStringsAdapter spinAdapter = new ResourceStringsAdapter(activity, 0);
        // The order here must match the spinner indices used below: 0 is best fit, 1 is by
        // positions.
        final int[] sortOptions = new int[]{
                R.string.order_by_bestfit,
                R.string.order_by_positions
        };
        spinAdapter.setStringIds(sortOptions);
        order.setAdapter(spinAdapter);
        spinAdapter.notifyDataSetChanged();

        // default sort
        SharedPreferences sp = activity.getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
        // Only "pos" (in any case) selects position order. Any other stored value, including none,
        // falls back to best fit.
        String defaultSort = activity.getDefaultSort(sp);
        if ("pos".equalsIgnoreCase(defaultSort)) {
            adapter.setPos("ALL", cmpPositions);
            order.setSelection(1);
        } else {
            adapter.setPos("ALL", cmpBestFit);
            order.setSelection(0);
        }

        adapter.setPlayers(m);
        adapter.setComparePos(pos);

        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        order.setOnSpinListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection index is mapped back through sortOptions. The saved keys "best"
                // and "pos" are what the default-sort check above reads on the next opening.
                if (sortOptions[order.getSelection()] == R.string.order_by_bestfit) {
                    adapter.setPos("ALL", cmpBestFit);
                    adapter.notifyDataSetChanged();
                    SharedPreferences sp = activity.getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
                    activity.saveDefaultSort(sp, "best");
                } else if (sortOptions[order.getSelection()] == R.string.order_by_positions) {
                    adapter.setPos("ALL", cmpPositions);
                    adapter.notifyDataSetChanged();
                    SharedPreferences sp = activity.getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
                    activity.saveDefaultSort(sp, "pos");
                }
            }
        });

        View lv2 = dialog.findViewById(R.id.playerrow);
        // An id of zero or less means no original player. INVISIBLE hides the comparison row but
        // keeps its space in the layout.
        if (originalPlayerId > 0) {
            Player originalPlayer = MyPlayersHolder.getInstance().findCachedPlayer(originalPlayerId);
            adapter.fillPlayerIntoListrow(lv2, originalPlayer, pos);
        } else
            lv2.setVisibility(View.INVISIBLE);

        adapter.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's tag carries the player id, which is passed on as the item id. The
                // position argument is always 0.
                int id = (int) v.getTag(R.id.TAGKEY_PLAYER);
                clickListener.onItemClick(lv, v, 0, id);
                dialog.dismiss();
            }
        });

        View close = dialog.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });

        // Any exception from show() is swallowed, so the dialog simply does not appear.
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a tutorial text and advances the tutorial when OK is tapped.
     */
    public static void showTutorialDialog(final BaseKickitoutActivity activity, int textId) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_tutorial);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        Animation a = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(a);
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        // "$n" in the resource text is replaced with the team name before the text is parsed as
        // HTML.
        String text = activity.getResources().getString(textId).replace("$n", activity.getTeam().getName());
        tv.setText(Html.fromHtml(text));
        GUITools.setTypefaceRegular(tv, activity.getAssets());

        Button btnOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btnOkay, activity.getAssets());
        btnOkay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);
                try {
                    dialog.dismiss();
                    activity.getTutorialManager().doTutorialProgress();
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress tutorialDialog: " + e.getLocalizedMessage());
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reuses the tutorial layout, and its OK button also advances tutorial progress.
     */
    public static void showSecretaryDialog(final BaseKickitoutActivity activity, String title, String text) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_tutorial);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        Animation a = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(a);
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        // A non-empty title is prepended in bold highlight followed by a line break. An empty or
        // null title adds nothing.
        text = (!TextUtils.isEmpty(title) ? "<b>" + GUITools.addFontTagHighlight(title) + "</b>" + "<br>" : "") + text;
        tv.setText(Html.fromHtml(text));
        GUITools.setTypefaceRegular(tv, activity.getAssets());
        Button btnOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btnOkay, activity.getAssets());
        btnOkay.setOnClickListener(v -> {
            GUITools.playButtonAnim(activity, v);
            try {
                dialog.dismiss();
                activity.getTutorialManager().doTutorialProgress();
            } catch (Exception e) {
                Log.w("DialogTools", "Exception during progress tutorialDialog: " + e.getLocalizedMessage());
            }
        });

        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    public static void showJoinLeaguesDialog(final BaseKickitoutActivity activity, List<League> leagues) {
        // A null list shows no dialog at all. An empty list shows the dialog with the no-league
        // hint.
        if (leagues == null)
            return;

        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_joinleague);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);

        Animation a = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(a);

        if (leagues.size() == 0)
            dialog.findViewById(R.id.TextViewNoLeagueHint).setVisibility(View.VISIBLE);
        else
            dialog.findViewById(R.id.TextViewNoLeagueHint).setVisibility(View.GONE);

        ViewGroup container = (ViewGroup) dialog.findViewById(R.id.container);

        LayoutInflater inflater = activity.getLayoutInflater();
        for (League league : leagues) {
            View v = inflater.inflate(R.layout.joinleaguelistrow, null);
            GUITools.setTypefaceByTag(v);
            fillLeagueInfos(activity, league, v, dialog);
            container.addView(v);
        }

        View close = dialog.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills one league row. When dialog is null, the registration button is left unwired.
     */
    public static void fillLeagueInfos(final BaseKickitoutActivity activity, final League league, View leagueView, final Dialog dialog) {

        if (league == null)
            return;
        List<Long> teamlist = league.getTeamIds();
        // The id is cast to long so it boxes to a Long. As a boxed Integer it would never equal
        // the list's Long elements.
        boolean participating = teamlist.contains((long) activity.getTeam().getId());
        // A league counts as running only once the countdown has reached zero and a start date is
        // set.
        boolean running = league.getCountdown() <= 0 && league.getStartDate() != null;

        ImageView flag = (ImageView) leagueView.findViewById(R.id.flag);
        List<String> countries = league.getCountries();
        if (countries.size() == 0) {
            flag.setImageResource(R.drawable.worldflag);
        } else {
            // Picks a random country per call, so the flag can change each time the row is filled.
            String country = countries.get(rnd.nextInt(countries.size()));
            flag.setImageDrawable(activity.getDrawable(country));
        }

        // FREE2PLAY
        if (league.isFree2Play()) {
            ImageView iv_trophy = (ImageView) leagueView.findViewById(R.id.trophy);
            if (iv_trophy != null)
                iv_trophy.setImageResource(R.drawable.kio_beginnerleague_trophy);
        }
        ImageView iv_tactical = (ImageView) leagueView.findViewById(R.id.tactical);
        iv_tactical.setVisibility(league.getTactical() > 0 ? View.VISIBLE : View.GONE);
        if (iv_tactical != null)
            if (league.getTactical() < 0)
                iv_tactical.setImageResource(R.drawable.tactical_low);
        iv_tactical.setOnClickListener(v -> showDialog(activity, R.string.help_tactical, R.drawable.tactical));

        TextView tv = (TextView) leagueView.findViewById(R.id.leaguename);
        tv.setText(GUITools.formatLeagueDivisionNo(league) + " " + league.getName() + league.getGroupName() + " " + activity.getResources().getString(R.string.season) + " " + league.get("season"));

        // TIME STATUS //
        int countdown = league.getCountdown();
        Date now = new Date();
        Date date = new Date(countdown * 1000 + now.getTime());
        // A countdown of 0 means the league starts when full. Below 7200 seconds it is shown as a
        // relative span, e.g. 3600 as one hour. Otherwise it is shown as an absolute local date
        // and time.
        String remainingTime = countdown == 0 ? activity.getString(R.string.when_full) :
                countdown < 7200 ? GUITools.formatTimespan(activity, countdown) :
                        GUITools.formatDateTime(date, activity.getResources().getConfiguration().locale);
        boolean ignoringLimits = league.isLastMinuteRegistration();

        TextView tv_status = (TextView) leagueView.findViewById(R.id.leagueinfo4);
        TextView tv_starttime = (TextView) leagueView.findViewById(R.id.leagueinfo1);
        String st = "";
        int freeslots = 0;
        // REGISTRATION OPEN
        if (!running) {
            // Free slots are only computed before the start. For running leagues freeslots stays
            // 0, which the status and signup logic below rely on.
            freeslots = league.getTeamCount() - league.getTeamIds().size();
            boolean preregistration = league.needsPass() && !ignoringLimits && freeslots > 0;
            if (preregistration)
                tv_status.setText(Html.fromHtml(GUITools.addFontTagRed(activity.getString(R.string.preregistration))));
            else
                tv_status.setText(activity.getString(R.string.leaguesLastChance));
            st = GUITools.addFontTagHighlight(activity.getString(R.string.start) + ": ") + remainingTime + ". " +
                    GUITools.addFontTagHighlight(activity.getString(R.string.freeSlots) + ": ") + Integer.toString(freeslots) + "" + " " +
                    (league.getTactical() > 0 ? GUITools.addFontTagHighlight(activity.getString(R.string.tactical)) : "");
            tv_starttime.setText(Html.fromHtml(st));
            tv_starttime.setVisibility(View.VISIBLE);
        }
        // LEAGUE STARTED
        else
            tv_starttime.setVisibility(View.GONE);

        // PAYOUT AND BONUS //
        TextView tv_payout = (TextView) leagueView.findViewById(R.id.leagueinfo3);

        // Knockout leagues pay only the first two places; other leagues pay up to sixteen.
        // LEAGUE_PAYOUT_FACTOR must therefore have at least 16 entries.
        int maxpos = league.isKO() || league.isKORematch() ? 2 : 16;
        String payout = "";
        for (int pos = 0; pos < maxpos; pos++) {
            // Example: a payout of 1000 with a factor of 0.25 gives 250. Places that round to 0
            // are left out of the list.
            int p = (int) Math.round(league.getPayout() * Settings.LEAGUE_PAYOUT_FACTOR[pos]);
            if (p > 0) {
                if (payout.length() > 0)
                    payout += " + ";
                payout += GUITools.formatPrice(p);
            }
        }
        String bonus = "";
        for (int pos = 0; pos < 16; pos++) {
            int p = (int) Math.round(league.getBonus() * Settings.LEAGUE_BONUS_FACTOR[pos]);
            if (p > 0) {
                if (bonus.length() > 0)
                    bonus += " + ";
                bonus += Integer.toString(p);
            }
        }
        tv_payout.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(R.string.payout) + ": ")
                + payout + ", " + activity.getString(R.string.prestige) + ": " + bonus));

        // PARTICIPANTS //
        TextView tv_teams = (TextView) leagueView.findViewById(R.id.leagueParticipants);
        tv_teams.setSelected(true);
        String teams = GUITools.addFontTagHighlight(activity.getString(R.string.participants) + ": ");
        {
            int i = 0;
            for (Long teamId : teamlist) {
                Team cachedTeam = TeamsCache.getInstance().getCachedTeam(teamId);
                if (cachedTeam != null)
                    teams += cachedTeam.getName() + " (Q" + Integer.toString(cachedTeam.getQ()) + ") ";
                else
                    teams += teamId == activity.getTeam().getId() ? activity.getTeam().getName() + " " : "? ";
                teams += "· ";
                // Lists at most 16 teams for a participant and 8 otherwise, then appends "...".
                if (++i >= (participating ? 16 : 8)) {
                    teams += "...";
                    break;
                }
            }
        }
        tv_teams.setText(Html.fromHtml(teams));

        // TEAM STATUS //
        if (freeslots > 0) {
            if (participating)
                tv_status.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(R.string.leagueParticipating))));
            // Registration open
        } else if (!running)
            tv_status.setText(Html.fromHtml(GUITools.addFontTagRed(activity.getString(R.string.leagueFull))));
            // Not started
        else if (league.isPlayed() && league.getWinner() > 0)
            tv_status.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(R.string.winner)) + ": " + TeamsCache.getInstance().getTeam(league.getWinner()).getName()));
            // Winner
        else
            activity.executeInBackground(() -> {
                // Fetches the next match off the UI thread; the status view is then updated back
                // on the UI thread.
                List<Match> ms = activity.getNextLeagueMatches(1);
                activity.runOnUiThread(() -> {
                    if (!ms.isEmpty() && participating) {
                        final long matchIdFinal = ms.get(0).getId();
                        int time = ms.get(0).getCountdownSeconds();

                        Date now1 = new Date();
                        Date date1 = new Date(now1.getTime() + time * 1000);
                        String st1 = GUITools.addFontTagRed(activity.getString(R.string.nextMatch) + ": ") + (time < 7200 ? GUITools.formatTimespan(activity, time) : GUITools.formatDateTime(date1, activity.getResources().getConfiguration().locale));

                        // The opponent is whichever side of the match is not the own team.
                        Team opp = TeamsCache.getInstance().getCachedTeam(ms.get(0).getTeam1Id() == activity.getTeam().getId() ? ms.get(0).getTeam2Id() : ms.get(0).getTeam1Id());
                        if (opp != null)
                            st1 += " - " + opp.getName();
                        // Match type "P" gets the league cup suffix.
                        if ("P".equals(ms.get(0).getMatchType()))
                            st1 += " (" + activity.getString("leagueCup") + ")";
                        tv_status.setText(Html.fromHtml(st1));
                        tv_status.setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {
                            public void onClick(View v) {
                                activity.showMatch(matchIdFinal, true);
                            }
                        }));
                    } else
                        tv_status.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(R.string.leagueRunning))));
                });
            });
            // Running

        // REGISTRATION BUTTON //
        if (dialog != null) {
            Button btnSignup = (Button) leagueView.findViewById(R.id.ButtonRegisterForLeague);
            GUITools.setTypeface(btnSignup, null);

            boolean canSignup = !running && !GameState.getInstance().participatingInLeague && (activity.getTeam().isPremium() || league.isFree2Play())
                    && activity.homeCountryFits(countries) && !participating && freeslots > 0 && (ignoringLimits || !league.needsPass() || CachedInventory.getInstance().hasLeagueLicense(league.getLevel(), league.getName(), league.get("group")));
            if (canSignup) {
                btnSignup.setEnabled(true);
                final int leagueid = league.getId();
                // Created on the calling UI thread, so the posted success callback dismisses the
                // dialog there.
                final Handler h = new Handler();
                btnSignup.setOnClickListener(
                        activity.createAnimatedClickListener(() ->
                                doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver), () -> {
                                    // A result above zero means the signup succeeded. Otherwise
                                    // the dialog stays open.
                                    if (activity.signupForLeague(leagueid, h) > 0)
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    EventMessageQueue.getInstance().enqueue(EventType.JOINED_LEAGUE);
                                                    dialog.dismiss();
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        });
                                })));
            } else {
                // Reports the first failing condition in this order. Anything not covered, such as
                // a non-premium team on a paid league, ends in warn_unknown. Running leagues get
                // warn_league_full because their freeslots stays 0.
                int cause = (GameState.getInstance().participatingInLeague) ? R.string.warn_participating_in_league : (!activity.homeCountryFits(countries) ? R.string.warn_wrong_country :
                        (participating ? R.string.warn_participating_in_league :
                                (freeslots <= 0 ? R.string.warn_league_full :
                                        ((!ignoringLimits && league.needsPass() && !CachedInventory.getInstance().hasLeagueLicense(league.getLevel(), league.getName(), league.get("group"))) ? R.string.warn_need_pass : R.string.warn_unknown))));
                btnSignup.setEnabled(false);
                btnSignup.setOnClickListener(activity.createAnimatedClickListener(new Runnable() {
                    @Override
                    public void run() {
                        showWarning(activity, activity.getString(cause));
                    }
                }));
            }
        }
    }
}
