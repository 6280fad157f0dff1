package de.elvevio.android.kickitout;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import de.elvevio.android.kickitout.game.ChallengesHolder;
import de.elvevio.android.kickitout.game.EventListener;
import de.elvevio.android.kickitout.game.MatchHistoryHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.MatchResultViewProvider;
import de.elvevio.android.storage.StatisticsStorage;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.Tools;
import java.util.Map;

/**
 * Base for the game's activities. It holds the current team and handles list item clicks and
 * permission results.
 */
public abstract class BaseKickitoutActivity extends FragmentActivity implements
        AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    protected Team team;
    /**
     * Created with the activity on the main thread, so it posts to the main looper. It is used for
     * face loading and for deferred navigation.
     */
    private Handler handlerB = new Handler();

    /**
     * Fills a team stats layout. Without a match count view it returns at once and nothing else is
     * filled. isKng() switches between the strength graph with personality counts and the
     * text-based match history analysis.
     */
    public void showTeamStats(View v) {
        TextView txtMatchCount = ((TextView) v.findViewById(R.id.TextViewMatchCount));
        if (txtMatchCount == null) return;
        String c = team.get("matches");
        txtMatchCount.setText(getResources().getString(R.string.matchesPlayed) + ": " + (c == null ? "" : c) + " ");

        ImageView faceBest = (ImageView) v.findViewById(R.id.face_best);
        Player bestPlayer = MyPlayersHolder.getInstance().getBestPlayer();
        TextView bestText = (TextView) v.findViewById(R.id.TextViewBestPlayerInfo);
        if (bestPlayer == null) {
            bestText.setText("");
        } else {
            faceBest.setTag(R.id.TAGKEY_PLAYER, bestPlayer.getId());
            // Goalkeepers get the two team colors swapped so their face is drawn differently from
            // field players.
            if ("GOAL".equals(bestPlayer.getPlayerPosition()))
                FaceBitmapProducer.fillFaceAsyncMini(this, faceBest, handlerB, bestPlayer.getId(), bestPlayer.getFace(), team.get("color2"), team.get("color1"));
            else
                FaceBitmapProducer.fillFaceAsyncMini(this, faceBest, handlerB, bestPlayer.getId(), bestPlayer.getFace(), team.get("color1"), team.get("color2"));
            faceBest.setOnClickListener(v1 -> showPlayerDetail(bestPlayer.getId()));
            bestText.setText(getResources().getString(R.string.bestplayer) + ": " + bestPlayer.get("firstname") + " " + bestPlayer.getName() + " (" + getString(R.string.quality) + " " + bestPlayer.getQ() + ")");
        }


        ImageView faceGoalgetter = (ImageView) v.findViewById(R.id.face_goalgetter);
        TextView textGoalgetter = (TextView) v.findViewById(R.id.TextViewGoalgetterInfo);
        Player goalGetter = MyPlayersHolder.getInstance().getBestGoalgetter();
        if (goalGetter == null) {
            textGoalgetter.setText("");
        } else {
            faceGoalgetter.setTag(R.id.TAGKEY_PLAYER, goalGetter.getId());
            if ("GOAL".equals(goalGetter.getPlayerPosition()))
                FaceBitmapProducer.fillFaceAsyncMini(this, faceGoalgetter, handlerB, goalGetter.getId(), goalGetter.getFace(), team.get("color2"), team.get("color1"));
            else
                FaceBitmapProducer.fillFaceAsyncMini(this, faceGoalgetter, handlerB, goalGetter.getId(), goalGetter.getFace(), team.get("color1"), team.get("color2"));
            textGoalgetter.setText(getResources().getString(R.string.goalgetter) + ": " + goalGetter.get("firstname") + " " + goalGetter.getName() + " (" + goalGetter.getGoals() + " " + getString(R.string.goals) + ")");
            faceGoalgetter.setOnClickListener(v1 -> showPlayerDetail(goalGetter.getId()));
        }

        TextView textSalary = ((TextView) v.findViewById(R.id.TextViewSalaryInfo));
        if (isKng()) {
            v.findViewById(R.id.LinearLayoutStats201).setVisibility(View.GONE);
        } else {
            String salaryText = getResources().getString(R.string.salaryPerMatch);
            int teamSalary = MyPlayersHolder.getInstance().calcTeamSalary();
            salaryText = salaryText.replace("$s", Integer.toString(teamSalary));
            // "$f" receives 70% of the team salary, rounded to the nearest int. For example, 1234
            // becomes 863.8 and shows as 864.
            salaryText = salaryText.replace("$f", Integer.toString((int) Math.round(teamSalary * 0.7)));
            textSalary.setText(salaryText);
        }
        String playerCountText = getResources().getString(R.string.playerCount);
        playerCountText = playerCountText.replace("$p", Integer.toString(MyPlayersHolder.getInstance().countPlayers()));
        // The "$m" maximum shown next to the player count is the fixed value 40.
        playerCountText = playerCountText.replace("$m", Integer.toString(40));
        ((TextView) v.findViewById(R.id.TextViewPlayerCount)).setText(playerCountText);

        String playerAgeText = getResources().getString(R.string.playerAge);
        playerAgeText = playerAgeText.replace("$a", Integer.toString(MyPlayersHolder.getInstance().calcAveragePlayerAge()));
        playerAgeText = playerAgeText.replace("$y", Integer.toString(MyPlayersHolder.getInstance().getYoungestPlayerAge()));
        playerAgeText = playerAgeText.replace("$o", Integer.toString(MyPlayersHolder.getInstance().getOldestPlayerAge()));
        ((TextView) v.findViewById(R.id.TextViewPlayerAge)).setText(playerAgeText);


        if (isKng()) {
            v.findViewById(R.id.LinearLayoutStats205).setVisibility(View.GONE);
        } else {
            String prestigePerMatchText = getResources().getString(R.string.prestigePerMatch);
            // "%.2f" uses the device's default locale, so 2.5 shows as "2.50" or "2,50".
            prestigePerMatchText = prestigePerMatchText.replace("$pm", String.format("%.2f", getPrestigePerMatch()));
            ((TextView) v.findViewById(R.id.TextViewPrestigePerMatch)).setText(prestigePerMatchText);
        }

        TextView txtStats = ((TextView) v.findViewById(R.id.stats));
        if (isKng()) {
            txtStats.setText(R.string.quality);
            StatisticsStorage statStor = new StatisticsStorage(this, team.getScenario());
            DataPoint[] series = statStor.readAsDataPoints("strength");
            LineGraphSeries<DataPoint> graphSeries = new LineGraphSeries<>(series);
            // A line needs at least two points, so the graph stays hidden for zero or one stored
            // values. The x axis then ends exactly at the last point.
            if (series.length > 1) {
                GraphView statisticsView = v.findViewById(R.id.graph);
                statisticsView.setVisibility(View.VISIBLE);
                statisticsView.addSeries(graphSeries);
                statisticsView.getViewport().setXAxisBoundsManual(true);
                statisticsView.getViewport().setMaxX(graphSeries.getHighestValueX());
            }

            v.findViewById(R.id.container9).setVisibility(View.VISIBLE);
            fillPersonalitiesInfo(v);
        } else {

            v.findViewById(R.id.container9).setVisibility(View.GONE);
            Map stats = MatchHistoryHolder.calcStats(team.getId());
            int anzGames = Integer.parseInt(Tools.nullTo0(stats.get("matches")));
            // With no matches it returns before any division by anzGames. txtStats then keeps
            // whatever text it already had.
            if (anzGames == 0) return;
            int won = Integer.parseInt(Tools.nullTo0(stats.get("matches_won")));
            int lost = Integer.parseInt(Tools.nullTo0(stats.get("matches_lost")));
            // Integer division truncates, so 2 of 3 shows as 66%, and won plus lost percentages
            // can add up to less than 100.
            int wonPerc = 100 * won / anzGames;
            int lostPerc = 100 * lost / anzGames;
            String t = getString(R.string.matches) + ": " + Integer.toString(anzGames) + " · " + getString(R.string.won) + ": " + GUITools.addFontTagHighlight(Integer.toString(won)) + " (" + GUITools.addFontTagHighlight(Integer.toString(wonPerc) + "%") + ") · ";
            // Ties are not read from the map. They are derived as matches minus won minus lost.
            t += getString(R.string.tied) + ": " + Integer.toString(anzGames - lost - won) + " · ";
            t += getString(R.string.lost) + ": " + GUITools.addFontTagRed(Integer.toString(lost)) + " (" + GUITools.addFontTagRed(Integer.toString(lostPerc) + "%") + ")<br/>";
            int scored = Integer.parseInt(Tools.nullTo0(stats.get("goals")));
            int scoredAg = Integer.parseInt(Tools.nullTo0(stats.get("goals_taken")));
            // Goals per match are shown with one decimal, so 7 goals in 3 matches shows as 2.3.
            t += getString(R.string.goals) + ": " + GUITools.addFontTagHighlight(Integer.toString(scored)) + ":" + GUITools.addFontTagRed(Integer.toString(scoredAg)) + " (" + GUITools.addFontTagHighlight(String.format("%.1f", scored * 1.0f / anzGames)) + ":" + GUITools.addFontTagRed(String.format("%.1f", scoredAg * 1.0f / anzGames)) + getString(R.string.perMatch) + ")<br/>";
            // The text uses nullTo0, but the percentage casts the raw value to Integer. These
            // surprise and sensation entries must be Integer or null in the map. 1 of 3 matches
            // shows as 33%.
            t += getString(R.string.analysis_surprise) + ": " + getString(R.string.won) + ": " + GUITools.addFontTagHighlight(Tools.nullTo0(stats.get("surprises_won"))) + " (" + GUITools.addFontTagHighlight(String.format("%.0f%%", (stats.get("surprises_won") == null ? 0 : ((Integer) stats.get("surprises_won")).intValue()) * 100.0f / anzGames)) + ") · ";
            t += getString(R.string.tied) + ": " + Tools.nullTo0(stats.get("surprises_tied")) + " (" + String.format("%.0f%%", (stats.get("surprises_tied") == null ? 0 : ((Integer) stats.get("surprises_tied")).intValue()) * 100.0f / anzGames) + ") · ";
            t += getString(R.string.lost) + ": " + GUITools.addFontTagRed(Tools.nullTo0(stats.get("surprises_lost"))) + " (" + GUITools.addFontTagRed(String.format("%.0f%%", (stats.get("surprises_lost") == null ? 0 : ((Integer) stats.get("surprises_lost")).intValue()) * 100.0f / anzGames)) + ")";
            t += " · " + getString(R.string.analysis_sensation) + ": " + getString(R.string.won) + ": " + GUITools.addFontTagHighlight(Tools.nullTo0(stats.get("sensations_won"))) + " (" + GUITools.addFontTagHighlight(String.format("%.0f%%", (stats.get("sensations_won") == null ? 0 : ((Integer) stats.get("sensations_won")).intValue()) * 100.0f / anzGames)) + ") · ";
            t += getString(R.string.tied) + ": " + Tools.nullTo0(stats.get("sensations_tied")) + " (" + String.format("%.0f%%", (stats.get("sensations_tied") == null ? 0 : ((Integer) stats.get("sensations_tied")).intValue()) * 100.0f / anzGames) + ") · ";
            t += getString(R.string.lost) + ": " + GUITools.addFontTagRed(Tools.nullTo0(stats.get("sensations_lost"))) + " (" + GUITools.addFontTagRed(String.format("%.0f%%", (stats.get("sensations_lost") == null ? 0 : ((Integer) stats.get("sensations_lost")).intValue()) * 100.0f / anzGames)) + ")";
            t += "<br/>";
            t += getString(R.string.counter_tactics) + " " + getString(R.string.stats) + ":<br/>";
            // Every ordered pair of tactics is checked, including a tactic against itself. Keys
            // look like "<tac>_<oppTac>_won", "_tied" and "_lost". Pairs with no recorded matches
            // are left out.
            for (String tac : Settings.TACTICS_FOR_PSR) {
                for (String oppTac : Settings.TACTICS_FOR_PSR) {
                    int tacWon = Integer.parseInt(Tools.nullTo0(stats.get(tac + "_" + oppTac + "_won")));
                    int tacTied = Integer.parseInt(Tools.nullTo0(stats.get(tac + "_" + oppTac + "_tied")));
                    int tacLost = Integer.parseInt(Tools.nullTo0(stats.get(tac + "_" + oppTac + "_lost")));
                    int tacMatches = tacWon + tacTied + tacLost;
                    if (tacMatches > 0) {
                        t += GUITools.addFontTagHighlight(tac) + " - " + oppTac + ": ";
                        t += getString(R.string.won) + ": " + GUITools.addFontTagHighlight(Integer.toString(tacWon)) + ", ";
                        t += getString(R.string.tied) + ": " + GUITools.addFontTagHighlight(Integer.toString(tacTied)) + ", ";
                        t += getString(R.string.lost) + ": " + GUITools.addFontTagRed(Integer.toString(tacLost));
                        // The ratio ignores ties. 3 won, 5 tied and 1 lost shows as 75:25. With
                        // only ties the ratio is skipped, which avoids dividing by zero.
                        if (tacWon + tacLost > 0) {
                            t += " (" + GUITools.addFontTagHighlight(String.format("%.0f", tacWon * 100.0f / (tacWon + tacLost))) + ":" + GUITools.addFontTagRed(String.format("%.0f", tacLost * 100.0f / (tacWon + tacLost))) + ")";
                        }
                        t += "<br/>";
                    }
                }
            }
            // The text carries <br/> and font tags, so it must go through Html.fromHtml to show
            // line breaks and colors.
            Spanned spanned = Html.fromHtml(t);
            txtStats.setText(spanned);
        }
    }

    /**
     * Personality keys are passed as exact strings. "$n" in the info text becomes the number of
     * distinct personalities in the squad.
     */
    protected void fillPersonalitiesInfo(View v) {
        ((TextView) v.findViewById(R.id.personality_count_cool_as_cucumber)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("COOL_AS_A_CUCUMBER")));
        ((TextView) v.findViewById(R.id.personality_count_cold_as_ice)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("COLD_AS_ICE")));
        ((TextView) v.findViewById(R.id.personality_count_jester)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("JESTER")));
        ((TextView) v.findViewById(R.id.personality_count_lumberjack)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("LUMBERJACK")));
        ((TextView) v.findViewById(R.id.personality_count_skyrocket)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("SKYROCKET")));
        ((TextView) v.findViewById(R.id.personality_count_wisenheimer)).setText(Integer.toString(MyPlayersHolder.getInstance().countPlayersWithPersonality("WISENHEIMER")));
        ((TextView) v.findViewById(R.id.personality_info)).setText(getString(R.string.personality_info).replace("$n", Integer.toString(MyPlayersHolder.getInstance().countDistinctPersonalities())));

    }

    /**
     * The start is posted with a 10 ms delay on handlerB, so it runs after the current click
     * handling has returned.
     */
    public void showPlayerDetail(final int playerId) {
        handlerB.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BaseKickitoutActivity.this, PlayerDetailActivity.class);
                intent.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_VIEW.name());
                intent.putExtra("playerId", playerId);
                startActivity(intent);
            }
        }, 10);
    }

    /**
     * Zero matches give 0 instead of a division by zero. 25 prestige over 10 matches gives 2.5.
     */
    private double getPrestigePerMatch() {
        if (team.getMatches() == 0) return 0;
        return 1.0 * team.getPrestige() / team.getMatches();
    }

    /**
     * A new MediaPlayer is created for every whistle. Any exception during playback is ignored, so
     * a sound problem never reaches the caller.
     */
    public void playWhistle() {
        if (withSound()) {
            MediaPlayer p = MediaPlayer.create(this, R.raw.whistle);
            try {
                if (p.isPlaying()) p.pause();
                p.seekTo(0);
                p.start();
            } catch (Exception e) {
            }
        }
    }

    public EventListener getEventListener() {
        return KickItOutApplication.getInstance().getEventListener();
    }


    /**
     * The listener is removed as well, so nothing fires even if the view is enabled again later.
     */
    protected void disableButton(View v) {
        v.setEnabled(false);
        v.setOnClickListener(null);
    }

    public void gotoMainMenu() {
        clearInternalTeamData();
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Order matters here. Event listening stops before the login token is invalidated. The
     * scenario token is cleared while team is still set, because clearInternalTeamData() sets team
     * to null.
     */
    public void startOver() {
        getEventListener().stopListening();
        LoginTokenProvider.saveLoginToken("invalid");
        Log.i("KiO", "abandoning team for scenario " + team.getScenario());
        saveTokenForScenario(team.getScenario(), null);
        clearInternalTeamData();
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Resets every holder and cache of the current team. Use it before switching or abandoning a
     * team.
     */
    public void clearInternalTeamData() {
        // delete all existing team information
        saveSearchParams("", new PlayerSearchParams());
        // Two search parameter sets are kept: the default one with prefix "" and the scouting one
        // with prefix "scout_".
        saveSearchParams("scout_", new PlayerSearchParams());
        MyTeamHolder.getInstance().expire();
        MyTeamHolder.getInstance().clear();
        MyTeamHolder.getInstance().removePersisted();
        ChallengesHolder.getInstance().reset();
        TournamentState.getInstance().reset();
        MyPlayersHolder.getInstance().expire();
        NotificationHandler.getShownEvents().clear();
        KickItOutApplication.getInstance().getEventListener().stopListening();

        // clear selection states and stored statistics series
        if (team != null) {
            // Team-specific storage is keyed by scenario. So team must be read here, before it is
            // set to null at the end.
            StatisticsStorage statStor = new StatisticsStorage(this, team.getScenario());
            // Removes selection slots 0 to 4.
            for (int r = 0; r < 5; r++) {
                getSelectionStorage().removeSelectionInfo(r);
            }
            statStor.clearSeries("cash");
            statStor.clearSeries("strength");
            team = null;
        }
    }

    /**
     * Asks for coarse location at most once. The "asked_for_permission" flag is set only when the
     * dialog's button is used, right before the system request.
     */
    protected void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && !getBooleanSetting("asked_for_permission", false)) {
            DialogTools.showDialog(this, R.string.location_info, R.drawable.regional_cup_platinum, v -> {
                setBooleanSetting("asked_for_permission", true);
                Log.d("KiO", "requesting missing permissions...");
                String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                // The request code 3456 must match the one checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, 3456);
            });
        } else {
            Log.d("KiO", "all permissions already granted");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only results for the location request from checkPermissions are handled.
        if (requestCode == 3456) {
            for (int permission : grantResults) {
            }
        }
    }


    /**
     * Recursively clears the bitmap of every ImageView in the subtree.
     */
    private void unbindDrawables(View view) {
        if (view instanceof ImageView) ((ImageView) view).setImageBitmap(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Advanced features are hidden when the main screen mode stored in "KickItOutPrefs" is 0.
     */
    public boolean hideAdvancedFeatures() {
        int mainScreenMode = getMainScreenMode(getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE));
        return mainScreenMode == 0;
    }

    /**
     * Prestige and payout lines are added only when positive. Any exception while building or
     * showing the dialog is ignored.
     */
    public void showWonMatchDialog(MatchResultViewProvider mp) {
        try {
            String text = GUITools.addFontTagHighlight(getString(R.string.won).toUpperCase() + "!") + "<br/>";
            if (mp.getPrestige() > 0)
                text += getString(R.string.prestige) + " +" + Integer.toString(mp.getPrestige()) + "<br/>";
            if (mp.getPayout() > 0)
                text += (getString(R.string.yourcashis) + " +" + Integer.toString(mp.getPayout()));
            DialogTools.showEmblemSuccessDialog(this, text, getTeam().getEmblemType(), getTeam().get("color1"), getTeam().get("color2"), getTeam().getStars());
        } catch (Exception e) {
        }
    }

    private void showSponsorpayOfferWall() {
        try {
            // Fyber must be started with the app id, the team id as user id and the security token
            // before the offer wall is requested.
            Fyber.with(getString(R.string.sponsorpayAppId), this)
                    .withUserId(Integer.toString(team.getId()))
                    .withSecurityToken(getString(R.string.sponsorPaySecret))
                    .start();
            OfferWallRequester.create(new RequestCallback() {
                @Override
                public void onAdAvailable(Intent intent) {
                    // The offer wall result comes back under request code 3756.
                    startActivityForResult(intent, 3756);
                }

                @Override
                public void onAdNotAvailable(AdFormat adFormat) {
                    DialogTools.showWarning(BaseKickitoutActivity.this, "Sorry, no offers available");
                }

                @Override
                public void onRequestError(RequestError requestError) {
                    Log.d("KiO", "Something went wrong with the request: " + requestError.getDescription());
                }
            }).request(this);
        } catch (RuntimeException e) {
            // Runtime failures while starting the offer wall are only logged, so the activity
            // keeps running.
            Log.d("KiO", "Exception during start of SponsorPay", e);
        }
    }
}
