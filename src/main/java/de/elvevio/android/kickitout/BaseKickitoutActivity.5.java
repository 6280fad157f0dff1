package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MatchHistoryHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.ui.MatchHistoryEntryViewProvider;
import de.elvevio.android.kickitout.ui.TutorialOverlay;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.AnimatedClickListener;
import de.elvevio.android.tools.AnimatedParentViewClickListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.TutorialManager;
import de.elvevio.android.transport.ConnectivityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseKickitoutActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    protected FirebaseAnalytics mFirebaseAnalytics;
    protected GameState gameState;
    /**
     * Shared singleton, so tournament changes made here are seen by every activity.
     */
    protected final TournamentState tournamentState = TournamentState.getInstance();
    protected View root;
    /**
     * A Handler created without a Looper binds to the constructing thread, here the UI thread, so
     * posted runnables touch views safely.
     */
    private Handler handlerB=new Handler();
    private TutorialManager tutorialManager;
    private TutorialOverlay tutorialOverlay;
    protected Team team;

    public String getTeam1Q(Match match) {
        Team team1=getTeam1(match);
        // Other teams show their server Q with a "~" prefix. The own team shows the Q computed
        // from its current players. A missing team shows "?".
        String team1Q= team1 !=null?!team1.equals(team)?"~"+ team1.getQStr(): Integer.toString(MyPlayersHolder.getInstance().calcTeamQ()) :"?";
        team1Q= team1!=null?team1Q:"?";
        return team1Q;
    }

    public Team getTeam2(Match match) {
        // Yields null, and so "?" in the display helpers, when there is no own team or no match.
        if(team!=null && match!=null)
            return getOtherTeam(match.getTeam2Id());
        return null;
    }

    public String getTeam2Q(Match match) {
        Team team2=getTeam2(match);
        String team2Q=team2!=null?!team2.equals(team)?"~"+ team2.getQStr(): Integer.toString(MyPlayersHolder.getInstance().calcTeamQ()) :"?";
        team2Q=team2!=null?team2Q:"?";
        return team2Q;
    }

    public String getPairing(Match match) {

        Team team1=getTeam1(match);
        Team team2=getTeam2(match);
        return ((team1!=null)?team1.getName():"?") +" - "+((team2!=null)?team2.getName():"?");
    }

    public String getPairingInfo(Match match) {
        Team team1=getTeam1(match);
        String team1Q= team1 !=null?!team1.equals(team)?"~"+ team1.getQStr(): Integer.toString(MyPlayersHolder.getInstance().calcTeamQ()) :"?";

        Team team2=getTeam2(match);
        String team2Q= team2 !=null?!team2.equals(team)?"~"+ team2.getQStr(): Integer.toString(MyPlayersHolder.getInstance().calcTeamQ()) :"?";


        return (team1!=null?team1Q:"?") +" - "+
                (team2!=null?team2Q:"?");
    }

    public List<Player> getScoutList() {
        // Empty when the inventory has no scout item or the request fails.
        List<Player> inventoryFromServer= Collections.emptyList();
        if(CachedInventory.getInstance().hasScout()) {
            try {
                inventoryFromServer=PlayerCsvWebservice.getInstance().getScoutListPlayers(LoginTokenProvider.get());
            } catch (ConnectivityException e) {
                showConnectivityWarningUsingHandler();
            }
        }
        return inventoryFromServer;
    }

    public List<TransferlistEntry> getScoutOffers(long playerId) {
        List<TransferlistEntry> offers;
        try {
            offers = PlayerCsvWebservice.getInstance().getScoutListEntries(LoginTokenProvider.get(),playerId);
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            offers= Collections.emptyList();
        }
        return offers;
    }

    public List<TableEntry> getTable(int tournamentId) {
        List<TableEntry> table;
        try {
            Log.d("KiO","fetching table for league/tournament "+tournamentId);
            table= TournamentCsvWebservice.getInstance().getTable(tournamentId);
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            // Returns null on connectivity failure, where the other fetchers return an empty list,
            // so callers must check for null.
            table=null;
        }
        return table;
    }

    public List<Team> getFriendliesFromServer(int division) {
        List<Team> teamList=new ArrayList<>();
        boolean ourTeamInList=false;
        try {
            // Requires team to be non-null, since its country code is read before the request.
            teamList= MatchCsvWebservice.getInstance().getFriendlies(LoginTokenProvider.get(), MyTeamHolder.calcTeamLevel(MyPlayersHolder.getInstance().calcTeamQ()), division, team.getCountryCode());
            // The loop variable shadows the field, so the own team is compared via this.team. Only
            // other teams go into TeamsCache.
            for (Team team : teamList) {
                if(!team.equals(this.team))
                    TeamsCache.getInstance().add(team);
                else {
                    // Whether the own team appears in the list is the only signal for the
                    // offering-friendly flag. On connectivity failure the flag is left unchanged.
                    ourTeamInList=true;
                    gameState.setCurrentlyOfferingFriendly(true);
                }
            }
            if(!ourTeamInList)
                gameState.setCurrentlyOfferingFriendly(false);

        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        return teamList;
    }

    public int buyShopItem(int shopItemId, String itemNameDevOnly, long costs) {
        int result;
        try {
            result=ShopCsvWebservice.getInstance().buyShopItem(LoginTokenProvider.get(), shopItemId);
            // A result above 0 means the purchase succeeded. Connectivity failure yields 0.
            if(result>0) {
                // purchase worked: refresh shop, inventory and own team
                ShopHolder.getInstance().update();
                CachedInventory.getInstance().updateInventoryFromServer();
                MyTeamHolder.getInstance().expire();
                // pick up events that may belong to the purchase
                pollAndHandleEventsNow();
                // Only purchases that cost something are logged, and the amount is sent as a
                // string.
                if(costs>0 && !isKng()) {
                    // log ICU purchase in analytics
                    Bundle params=new Bundle();
                    params.putString("item_name",itemNameDevOnly);
                    params.putString("virtual_currency_name", "ICU");
                    params.putString("value", costs+"");
                    mFirebaseAnalytics.logEvent("spend_virtual_currency",params);

                }
            }
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            result=0;
        }
        return result;
    }

    public boolean checkForTournamentFinish() {
        if(tournamentState.getCurrentTournament()==null)
            return true;
        // An empty match list counts as not finished, while no current tournament counts as
        // finished.
        if(tournamentState.getCurrentTournamentMatches().size()==0)
            return false;

        boolean viewedLastResult=true;
        for (Match m : tournamentState.getCurrentTournamentMatches()) {
            if (!m.isPlayed()) {
                viewedLastResult = false;
                break;
            }
        }

        // all matches played: ask the server whether the tournament has a winner
        if(viewedLastResult && tournamentState.getCurrentTournament()!=null) {
            try {
                Tournament tournament= TournamentCsvWebservice.getInstance().getTournamentById(tournamentState.getCurrentTournament().getId());
                int winner=tournament.getWinner();
                // A winner id of 0 means no winner yet. The tournament then stays current and
                // false is returned, as it is on connectivity failure.
                if(winner!=0) {
                    Log.d("KiO","finishing tournament, winner is team id "+winner);
                    tournamentState.lastTournamentWinner =winner;
                    tournamentState.setCurrentTournament(null);
                }
            } catch (ConnectivityException e) {
                showConnectivityWarningUsingHandler();
            }

        }
        return tournamentState.getCurrentTournament() == null;
    }

    private UpdateTransferlistThread asyncUpdateThread;

    public int inviteBuddyForFriendly(long playerId) {
        int rv;
        try {
            rv=MatchCsvWebservice.getInstance().inviteBuddy(LoginTokenProvider.get(), playerId);

        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            // A result of 0 means the invitation could not be sent because of connectivity.
            rv=0;
        }
        return rv;
    }

    public List<Extension> getYourExtensions() {
        List<Extension> extensions;
        try {
            extensions = TeamCsvWebservice.getInstance().getTeamExtensions(LoginTokenProvider.get());

        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
            extensions= Collections.emptyList();
        }
        return extensions;
    }

    public boolean homeCountryFits(List<String> countryCodes) {
        // An empty list means no country restriction.
        return countryCodes.isEmpty() || countryCodes.contains(team.get("countryCode"));
    }

    protected void prepareAndBindButton(int buttonId, View.OnClickListener listener) {
        Button button=(Button) findViewById(buttonId);
        GUITools.setTypeface(button, getAssets());
        button.setOnClickListener(listener);
    }

    protected void bindButton(int buttonId, View.OnClickListener listener) {
        findViewById(buttonId).setOnClickListener(listener);
    }

    /**
     * INVISIBLE keeps the view's layout space, while vanishView's GONE releases it. Unknown ids
     * are ignored in both.
     */
    protected void hideView(int viewId) {
        View v=findViewById(viewId);
        if(v!=null)
            v.setVisibility(View.INVISIBLE);
    }

    protected void vanishView(int viewId) {
        View v=findViewById(viewId);
        if(v!=null)
            v.setVisibility(View.GONE);
    }

    protected void showView(int viewId) {
        View v=findViewById(viewId);
        if(v!=null)
            v.setVisibility(View.VISIBLE);
    }

    protected void fillTextView(int textViewId, String text) {
        TextView tv=(TextView) findViewById(textViewId);
        if(tv!=null)
            tv.setText(Html.fromHtml(text));
    }

    /**
     * Unlike the show/hide helpers, this and readFromEditText throw if the id is not found in the
     * layout.
     */
    protected void fillEditText(int editTextId, String text) {
        ((EditText) findViewById(editTextId)).setText(text);
    }

    protected String readFromEditText(int editTextId) {
        return ((EditText) findViewById(editTextId)).getText().toString();
    }

    public void showUrl(String url) {
        Log.d("KiO","showing URL: "+url);
        Uri uri=Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void setBooleanSetting(String key, boolean value) {
        // All settings share the private "KickItOutPrefs" file. commit() writes synchronously on
        // the calling thread.
        SharedPreferences.Editor editor=getSharedPreferences("KickItOutPrefs",0).edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    public boolean getBooleanSetting(String key) {
        return getBooleanSetting(key,false);
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        return getSharedPreferences("KickItOutPrefs",0).getBoolean(key,defaultValue);
    }

    public void setIntSetting(String key, int value) {
        SharedPreferences.Editor editor=getSharedPreferences("KickItOutPrefs",0).edit();
        editor.putInt(key,value);
        editor.commit();
    }

    public void setStringSetting(String key, String value) {
        SharedPreferences.Editor editor=getSharedPreferences("KickItOutPrefs",0).edit();
        editor.putString(key,value);
        editor.commit();
    }

    public String getStringSetting(String key, String defaultValue) {
        return getSharedPreferences("KickItOutPrefs",0).getString(key,defaultValue);
    }

    public int getIntSetting(String key) {
        // Missing keys read as 0.
        return getSharedPreferences("KickItOutPrefs",0).getInt(key,0);
    }

    protected int getIntSettingDefault(String key, int defaultValue) {
        return getSharedPreferences("KickItOutPrefs",0).getInt(key,defaultValue);
    }

    public void loadTransferlistAsync(PlayerSearchParams params, int startAt, int amount, PlayerlistUpdater updater) {
        // stop a still running load before starting a new one
        if(asyncUpdateThread!=null)
            asyncUpdateThread.stopIt();
        asyncUpdateThread=new UpdateTransferlistThread(params, startAt, amount, updater);
        // Minimum priority keeps the load from competing with the UI thread.
        asyncUpdateThread.setPriority(Thread.MIN_PRIORITY);
        asyncUpdateThread.start();
    }


    public void updateLastMatches(final ViewGroup container, final int count, final long teamId, final Boolean home, final String competition) {
        if(container==null)
            return;

        executeInBackground(new Runnable() {
            public void run() {
                List<Match> matches;
                // Team id 0 together with an empty competition shows the locally held history. Any
                // other combination goes to the server.
                if(teamId==0&& TextUtils.isEmpty(competition)) {
                    // default mode: show my last matches
                    matches= MatchHistoryHolder.get().getMax(count);
                    fillMatchesContainer(matches,container,count,teamId);
                } else {
                    // we have something special to show
                    try {
                        long team=teamId;
                        // Team id 0 with a competition given means the own team.
                        if(team==0)
                            team= BaseKickitoutActivity.this.team.getId();

                        Log.d("KiO","loading matchhistory for "+team);
                        matches = MatchCsvWebservice.getInstance().getHistory(team, count, home, competition);
                        fillMatchesContainer(matches,container,count,team);
                        sendFormationInfoEvent(team, matches);

                    } catch (ConnectivityException e) {
                        showConnectivityWarningUsingHandler();
                    }
                }
            }

            public void sendFormationInfoEvent(long team, List<Match> matches) {
                String formation="";
                if(!matches.isEmpty()) {
                    if(matches.get(0).getPlayedDate()!=null) {
                        // the given team played the latest match as team 1 or as team 2
                        if(matches.get(0).getTeam1Id() == team)
                            formation=matches.get(0).getTactics1();
                        else
                            formation=matches.get(0).getTactics2();
                        Log.d("KiO","found last played formation for team "+team + ": "+formation);

                        // The payload is "teamId,formation". For team 17 with formation F, this
                        // gives "17,F". It is only sent when the latest match has a played date.
                        EventMessageQueue.getInstance().enqueue(EventType.UPDATE_OTHERTEAM_FORMATION_INFO, team + "," + formation);
                    }

                }
            }
        });

    }

    protected void updateOurMatches(final ViewGroup container, final int count, final int teamIdA, final int teamIdB) {
        if(container==null)
            return;
        executeInBackground(new Runnable() {
            public void run() {
                try {
                    final List<Match> matches= MatchCsvWebservice.getInstance().getHistoryAgainst(teamIdA, teamIdB, count);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(container==null)
                                return;
                            container.removeAllViews();

                            int i=0;
                            boolean refreshNeeded=false;
                            for (Match match : matches) {

                                final MatchHistoryEntryViewProvider provider=new MatchHistoryEntryViewProvider(BaseKickitoutActivity.this,match);
                                provider.setListener(new View.OnClickListener() {
                                    public void onClick(final View v) {
                                        GUITools.playButtonAnim(BaseKickitoutActivity.this,v);
                                        // The 200 ms delay lets the button animation play before
                                        // the match screen opens. The clicked view's tag must hold
                                        // the Match.
                                        handlerB.postDelayed(new Runnable() {
                                            public void run() {
                                                Match match = (Match) v.getTag();
                                                showMatch(match);
                                            }
                                        },200);
                                    }
                                });
                                View view=provider.createView(getLayoutInflater());
                                refreshNeeded|=provider.getRefreshNeeded();
                                container.addView(view);
                                i++;
                                // As in fillMatchesContainer, at least one entry is shown when
                                // count is 0 or less.
                                if(i>=count)
                                    break;
                            }
                            if(refreshNeeded) {
                                Log.d("KiO","scheduling match history update because we have missing team names...");
                                // Unlike fillMatchesContainer, this fetches the history from the
                                // server again every 10 s until all team names are present.
                                handlerB.postDelayed(new Runnable() {
                                    public void run() {
                                        updateOurMatches(container, count, teamIdA, teamIdB);
                                    }
                                }, 10000);
                            }
                        }
                    });
                } catch (ConnectivityException e) {
                    showConnectivityWarningUsingHandler();
                }

            }
        });

    }

    private void fillMatchesContainer(final List<Match> matches, final ViewGroup container, final int maxChildViews, final long teamId) {
        // Called from a background thread, so all view changes are posted to the UI thread.
        runOnUiThread(() -> {
            if(container==null)
                return;
            container.removeAllViews();

            int numberOfViews =0;
            boolean refreshNeeded=false;
            for (Match match : matches) {

                final MatchHistoryEntryViewProvider provider=new MatchHistoryEntryViewProvider(this,match);
                provider.setListener(view -> {
                    GUITools.playButtonAnim(this,view);
                    // Delayed by 200 ms so the press animation is visible before
                    // MatchResultActivity starts.
                    handlerB.postDelayed(() -> {
                        Match m =(Match)view.getTag();
                        showMatch(m);
                    },200);
                });
                View view=provider.createView(getLayoutInflater());
                refreshNeeded|=provider.getRefreshNeeded();
                container.addView(view);
                // The count is checked only after a view is added, so a non-empty list always
                // shows at least one entry, even when maxChildViews is 0 or less.
                if(++numberOfViews >=maxChildViews)
                    break;
            }
            if(refreshNeeded) {
                Log.d("KiO","rescheduling this function because we have missing team names...");
                // Re-renders the same list every 10 s, without fetching again, for as long as any
                // entry still reports missing team names; there is no retry limit.
                handlerB.postDelayed(() -> fillMatchesContainer(matches,container, maxChildViews, teamId), 10000);
            }
        });
    }

    protected void showMatch(Match match) {
        showMatch(match.getId(),false);
    }

    public void showMatch(long match, boolean coachActions) {
        Intent intent = new Intent(this, MatchResultActivity.class);
        intent.putExtra("show",false);
        // The id is boxed as a Long extra, and "coachactions" is only present when true.
        intent.putExtra("match",Long.valueOf(match));
        if(coachActions)
            intent.putExtra("coachactions",true);
        startActivity(intent);
    }

    public View.OnClickListener createAnimatedClickListener(Runnable runnable) {
        return new AnimatedClickListener(this, R.anim.buttonpress,runnable);
    }
    protected View.OnClickListener createAnimatedParentViewClickListener(Runnable runnable) {
        return new AnimatedParentViewClickListener(this, R.anim.buttonpress,runnable);
    }

    public boolean rejoinTournament() {
        List<Tournament> tournaments=getMyRunningTournaments();
        for (Tournament tournament : tournaments) {
            // skip tournaments that have been left recently
            if(tournament!=null&&!tournamentState.isTournamentLeftRecently(tournament.getId())) {
                // A cancelled tournament clears the current tournament, even one chosen earlier in
                // this loop.
                if(tournament.isCancelled()) {
                    Log.d("KiO","leaving cancelled tournament: "+tournament.getId());
                    tournamentState.setCurrentTournament(null);
                    continue; // skip all the rest
                }
                // && binds tighter than ||, so this reads: the only running tournament, or a
                // 16-team non-KO one. If several qualify, the last one in the list becomes
                // current.
                if(tournaments.size()==1 || tournament.getTeamCount()==16 && !tournament.isKO()) {
                    Log.d("KiO","rejoining tournament: "+tournament.getId());
                    tournamentState.setCurrentTournament(tournament);
                }
            }
        }
        Log.i("KiO", "running tournaments " + tournaments.size());
        // When no tournaments are running, the previously stored list is kept rather than cleared.
        if (tournaments.size() > 0) {
            tournamentState.setMyRunningTournaments(tournaments);
        }
        return tournamentState.getCurrentTournament() !=null;
    }

    public TutorialManager getTutorialManager() {
        // Created lazily on first use and reused afterwards.
        return tutorialManager==null?(tutorialManager= TutorialManager.getInstance(this)):tutorialManager;
    }

    /**
     * show tutorial overlay, if we don't have to wait for other elements to fire first
     */
    public void handleTutorial() {
        if(this instanceof TabletActivity)
            return;
        if(!getSharedPreferences("KickItOutPrefs",0).getBoolean("SHOW_TUTORIAL",true))
            return;
        // Teams that have not started the tutorial but have more than 1000 prestige never get it.
        if(getTutorialManager().getProgress()<1 && getTeam().getPrestige()>1000)
            return; // no tutorial for teams with high prestige that have not started it

        final int resId=getTutorialManager().getNextTutorialResourceIdForActivity(this);
        final int targetButtonResId=getTutorialManager().getNextTutorialTargetButtonIdForActivity(this);
        Log.d("KiO","next tutorial resId: "+resId+", target button: "+targetButtonResId);
        // A resource id of 0 means there is no further tutorial step for this activity.
        if(resId!=0)
            handlerB.postDelayed(new Runnable() {
                public void run() {
                    // The 1 s delay can outlive the activity, so a finishing activity shows no
                    // overlay.
                    if(!isFinishing())
                        showTutorialOverlay(resId, targetButtonResId);
                }
            },1000);
    }

    private void showTutorialOverlay(int resId, int targetButtonId) {
        String tutorial=getResources().getString(resId)
                .replace("$n", GUITools.addFontTagHighlight(getTeam().getName())
                );
        View singleTarget=null;
        if(targetButtonId >0) {
            singleTarget=root.findViewById(targetButtonId);
            if(singleTarget==null)
                singleTarget=root.findViewById(R.id.ButtonMenu); // fall back to main menu, for buttons in dialogs
            if(singleTarget!=null) {
                Animation anim= AnimationUtils.loadAnimation(BaseKickitoutActivity.this, R.anim.pump_size);
                singleTarget.startAnimation(anim);
            }
        }
        Log.d("KiO","showing tutorial: "+tutorial);
        // Only one overlay at a time. The target's pump animation above has already started even
        // when this returns.
        if(tutorialOverlay !=null)
            return;
        TutorialOverlay overlay = new TutorialOverlay(BaseKickitoutActivity.this, tutorial,root,singleTarget);
        overlay.show();
        setTutorialOverlay(overlay);
    }

    protected void bindAnimatedButton(int buttonId, Runnable runnable) {
        View v=findViewById(buttonId);
        if(v==null)
            return;
        // A missing view is ignored here, while the View overload below requires a non-null view.
        v.setOnClickListener(createAnimatedClickListener(runnable));
    }

    public void bindAnimatedButton(View v, Runnable runnable) {
        v.setOnClickListener(createAnimatedClickListener(runnable));
    }

}
