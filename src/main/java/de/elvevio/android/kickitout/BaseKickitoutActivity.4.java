package de.elvevio.android.kickitout;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueCup;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;
import java.util.Collections;
import java.util.List;

/**
 * Base for the game's screens; it holds the own team, the game state and the shared tournament
 * state. Most methods here call the webservices on the calling thread and turn
 * ConnectivityException into a warning. The offer and message methods wrap their calls in
 * executeInBackground and post dialogs back with runOnUiThread.
 */
public abstract class BaseKickitoutActivity extends FragmentActivity
        implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    protected Team team;
    protected GameState gameState ;
    /**
     * Singleton shared by every activity, so a change made here is seen by all screens.
     */
    protected final TournamentState tournamentState = TournamentState.getInstance();

    /**
     * sends a team's password to an email address.
     *
     * @param email an email address
     * @return true if successfule
     */
    public boolean registerEmailAddress(String email) throws ConnectivityException {
        TeamCsvWebservice tws = TeamCsvWebservice.getInstance();
        String ok = tws.sendPasswordToEmail(LoginTokenProvider.get(), email, "");
        // Success only when the server answers exactly "ok"; a null answer gives false.
        return "ok".equals(ok);
    }

    /**
     * registers for a friendly and stores it as the current match
     * @return true if registration for friendly was successful
     */
    @Deprecated
    public boolean registerForFriendly(int formation) {
        try {
            // Registers without a buddy, passing 0 as the buddy id.
            gameState.setCurrentMatch(MatchCsvWebservice.getInstance().registerForFriendly(LoginTokenProvider.get(), formation,0));
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        // If the server call throws, the current match is left unchanged, so the result reflects
        // whatever match was stored before.
        return gameState.getCurrentMatch()!=null;
    }
    
    public boolean registerForFriendlyWithBuddy(long budddy) {
        try {
            // Passes formation 0 when registering with a buddy.
            gameState.setCurrentMatch(MatchCsvWebservice.getInstance().registerForFriendly(LoginTokenProvider.get(), 0,budddy));
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        return gameState.getCurrentMatch()!=null;
    }

    /**
     * Register the team for a league.
     *
     * @param leagueId id of the league
     * @return the registration result, 0 if failed
     */
    public int registerForLeague(int leagueId) {
        // Stays 0 when the call throws, which callers treat as a failed signup.
        int id = 0;
        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            id = tws.registerTeamForTournament(LoginTokenProvider.get(),leagueId,KickItOutApplication.getInstance().getAndroidId());
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        return id;
    }

    /**
     * Register a new team for a tournament
     *
     * @param id id of the basisTournament
     * @return id of the tournament if successful, otherwise 0
     */
    public int registerForTournament(int id) {
        int result=0;

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            // register for tournamemt on tournament server
            int tournamentId = tws.registerTeamForTournament(LoginTokenProvider.get(),id,KickItOutApplication.getInstance().getAndroidId());

            // Zero or negative means the registration failed, so the current tournament is cleared
            // rather than left pointing at an earlier one.
            if (tournamentId > 0) {
                if (tournamentId <= 1024) {
                    // small results are no tournament ids, keep the requested id
                    tournamentId = id;
                }
                result = tournamentId;
                Tournament newTournament = tws.getTournamentById(tournamentId);
                if(newTournament != null) {
                    tournamentState.setCurrentTournament(newTournament);
                    // Drops matches cached for the previous tournament so they do not mix with the
                    // newly loaded one.
                    tournamentState.getCurrentTournamentMatches().clear();
                    // The cast to long is needed because getTeamIds() is matched against a Long.
                    // An int would be boxed to Integer and never be equal to it.
                    if(!tournamentState.getCurrentTournament().getTeamIds().contains((long) team.getId())) {
                        tournamentState.getCurrentTournament().addTeamId(team.getId());
                    }
                    Log.d("KiO", "now registered for tournament " + tournamentId);
                } else {
                    Log.d("KiO", "tournament not loaded: " + tournamentId);
                }
            } else {
                tournamentState.setCurrentTournament(null);
                result = 0;
            }
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }

        return result;
    }

    /**
     * sends an team's password to an email address
     *
     * @param team team name
     * @return true if successful
     * @throws ConnectivityException
     */
    public boolean resendPassword(String team) throws ConnectivityException {
        Log.d("KiO", "password send to email for team " + team);
        TeamCsvWebservice tws = TeamCsvWebservice.getInstance();
        // Only the team name identifies the account here; token and email are sent empty.
        String ok = tws.sendPasswordToEmail("", "", team);
        return "ok".equals(ok);
    }

    /**
     * set the ticket prices
     *
     * @param ticketPrice
     * @param ticketPriceLeague
     */
    public void saveTicketPrices(int ticketPrice, int ticketPriceLeague) {
        // update ticket prices already on client side
        InventoryEntity stadium = CachedInventory.getInstance().findStadium();
        // The stadium entry is updated locally before the server call, so the new prices stay
        // visible even if the call fails. The later refresh replaces them with the server's
        // values.
        stadium.put("opt3", Integer.toString(ticketPrice));
        stadium.put("opt4", Integer.toString(ticketPriceLeague));

        try {
            TeamCsvWebservice cws = TeamCsvWebservice.getInstance();
            cws.setTicketPrices(LoginTokenProvider.get(), ticketPrice, ticketPriceLeague);
            // update stadium data on client
            CachedInventory.getInstance().updateInventoryFromServer();
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
    }

    /**
     * load the stored search params for the transferlist screen
     *
     * @param prefix
     * @param sp
     * @param searchRunnable
     */
    public void loadSearchParams(String prefix, PlayerSearchParams sp, Runnable searchRunnable) {
        // Keys are prefixed, so each screen keeps its own search parameters. The prefix must match
        // the one used in saveSearchParams.
        SharedPreferences prefs = getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
        sp.minQ = prefs.getInt(prefix + "tlist_min", 0);
        sp.maxQ = prefs.getInt(prefix + "tlist_max", 100);
        sp.position = prefs.getString(prefix + "TRANSFERLIST_POSITION", "GOAL");
        // No specialist is stored by default; allowAnyPosition defaults to true and maxFee to -1.
        sp.specialist = prefs.getString(prefix + "TRANSFERLIST_SPECIALIST", null);
        sp.minAge = prefs.getInt(prefix + "tlist_min_age", 17);
        sp.maxAge = prefs.getInt(prefix + "tlist_max_age", 40);
        sp.minFee = prefs.getLong(prefix + "tlist_min_fee", 0);
        sp.maxFee = prefs.getLong(prefix + "tlist_max_fee", -1);
        sp.plussigns = prefs.getInt(prefix + "tlist_plussigns", 0);
        sp.onSearch = searchRunnable;
        sp.allowAnyPosition = prefs.getBoolean(prefix + "SEARCHPARAM_ALLOWANY", true);
    }

    public void saveSearchParams(String prefix, PlayerSearchParams sp) {
        SharedPreferences prefs = getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt(prefix + "tlist_min", sp.minQ);
        edit.putInt(prefix + "tlist_max", sp.maxQ);
        edit.putString(prefix + "TRANSFERLIST_POSITION", sp.position);
        edit.putString(prefix + "TRANSFERLIST_SPECIALIST", sp.specialist);
        edit.putString(prefix + "TRANSFERLIST_FEET", sp.feet);
        edit.putInt(prefix + "tlist_min_age", sp.minAge);
        edit.putInt(prefix + "tlist_max_age", sp.maxAge);
        edit.putLong(prefix + "tlist_min_fee", sp.minFee);
        edit.putLong(prefix + "tlist_max_fee", sp.maxFee);
        edit.putInt(prefix + "tlist_plussigns", sp.plussigns);
        edit.putBoolean(prefix + "SEARCHPARAM_ALLOWANY", sp.allowAnyPosition);
        // apply() writes to disk asynchronously. setWithSound uses commit() instead, which blocks
        // until the write is done.
        edit.apply();
    }

    public void saveDefaultLounge(SharedPreferences preferences, int defaultLounge) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("default_lounge", defaultLounge);
        ed.apply();
    }

    public void saveDefaultSort(SharedPreferences preferences, String defaultSort) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("default_sort", defaultSort);
        ed.apply();
    }

    public String getDefaultSort(SharedPreferences preferences) {
        return preferences.getString("default_sort","");
    }

    public int getDefaultLounge(SharedPreferences preferences) {
        return preferences.getInt("default_lounge", 0);
    }

    /**
     * Reads the same key as switchedToAdvancedView(), so both pairs of methods must keep the key
     * name in step.
     */
    protected boolean switchedAdvancedViewSetting() {
        return getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).getBoolean("switched_to_advanced_view", false);
    }

    protected void saveSwitchedAdvancedViewSetting() {
        SharedPreferences.Editor ed = getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).edit();
        ed.putBoolean("switched_to_advanced_view", true);
        ed.apply();
    }


    public void saveMainScreenMode(SharedPreferences preferences, int mode) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("mainscreen_mode", mode);
        ed.apply();
    }

    public void saveMainScreenPage(SharedPreferences preferences, int pageIndex) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("MAINSCREEN_PAGE", pageIndex);
        ed.apply();
    }

    public int getMainScreenPage(SharedPreferences preferences) {
        // Defaults to page 1 when nothing was saved.
        return preferences.getInt("MAINSCREEN_PAGE", 1);
    }

    private void saveSwitchedToAdvancedView() {
        SharedPreferences.Editor ed = getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).edit();
        ed.putBoolean("switched_to_advanced_view", true);
        ed.apply();
    }

    private boolean switchedToAdvancedView() {
        return getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).getBoolean("switched_to_advanced_view", false);
    }

    protected boolean isTiredPlayerSetup() {
        List<Player> players = MyPlayersHolder.getInstance().getCachedPlayers();
        for (Player player : players) {
            if (player.isSetup()) {
                // The bound is inclusive: a set-up player with health exactly 80 counts as tired.
                // An empty player list gives false.
                if (player.getHealth() <= 80) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setWithSound(boolean withSound) {
        SharedPreferences.Editor ed = getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).edit();
        ed.putBoolean("SOUND", withSound);
        ed.commit();
    }

    public boolean withSound() {
        // Sound is on unless it was explicitly switched off.
        return getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).getBoolean("SOUND", true);
    }

    public void acceptOffer(final long messageId) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                try {

                    int jid = TeamCsvWebservice.getInstance().acceptOffer(LoginTokenProvider.get(),messageId);
                    // Positive means accepted and negative means not enough cash. Zero shows no
                    // dialog and leaves the caches as they are.
                    if (jid > 0) { // contact sucessful and offer valid
                        runOnUiThread(new Runnable() {
                            public void run() {

                                DialogTools.showDialog(BaseKickitoutActivity.this, R.string.message_sent, R.drawable.player_offer);

                            }
                        });
                        // The team and player caches are expired so the next access reloads them
                        // after the accepted offer.
                        MyTeamHolder.getInstance().expire();
                        MyPlayersHolder.getInstance().expire();

                        MessagesHolder.getInstance().update();
                    } else if(jid < 0 ) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DialogTools.showDialog(BaseKickitoutActivity.this, R.string.offer_not_enough_cash,R.drawable.cross);
                            }
                        });

                    }

                } catch (ConnectivityException e) {
                    showConnectivityWarningUsingHandler();
                }
            }
        });
    }

    public void denyOffer(final long messageId) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                try {

                    TeamCsvWebservice.getInstance().denyOffer(LoginTokenProvider.get(),messageId);
                    // The confirmation is shown whenever the call returns, whatever the server did
                    // with the denial.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogTools.showDialog(BaseKickitoutActivity.this, R.string.message_sent, R.drawable.player_offer);
                        }
                    });

                } catch (ConnectivityException e) {
                    showConnectivityWarningUsingHandler();
                }

            }
        });
    }

    public void deleteMessage(final long messageId) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                try {

                    EventsCsvWebService.getInstance().removeMessage(LoginTokenProvider.get(),messageId);
                    // The local copy is removed only after the server call returned without
                    // throwing. A connectivity failure is swallowed and the message stays.
                    MessagesHolder.getInstance().remove(messageId);
                } catch (ConnectivityException e) {
                }
            }
        });
    }

    public void denyApply(final long messageId) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                try {

                    // The $n placeholder in the rejection text is replaced by the name of the clan
                    // returned by getMyClan().
                    TeamCsvWebservice.getInstance().rejectMembership(LoginTokenProvider.get(),messageId,getString(R.string.clan),getString(R.string.clan_apply_rejection).replace("$n",getMyClan().getName()));
                } catch (ConnectivityException e) {
                }
            }
        });
    }

    public void addToMyClan(final long messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogTools.doWithProgressDialog(BaseKickitoutActivity.this, getString(R.string.waitforserver), new Runnable() {

                    @Override
                    public void run() {
                        try {
                            TeamCsvWebservice.getInstance().addTeamToMyClan(LoginTokenProvider.get(), getTeam().getClan(), messageId);
                        } catch (ConnectivityException e) {
                            showConnectivityWarningUsingHandler();
                        };
                    }
                });
            }
        });

    }

    /**
     * remove message from server
     *
     * @param messageId message id
     */
    protected void removeMessage(long messageId) {
        try {
            EventsCsvWebService.getInstance().removeMessage(LoginTokenProvider.get(), messageId);
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
    }

    public void confirmNewBuddyInvitiation(final long inviteeTeamId) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    TeamCsvWebservice twc = TeamCsvWebservice.getInstance();
                    boolean b = twc.confirmBuddyInvitation(LoginTokenProvider.get(), inviteeTeamId);
                    if (b) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DialogTools.showDialog(BaseKickitoutActivity.this, R.string.message_sent, R.drawable.menuicon_buddies);
                            }
                        });
                    }
                } catch (ConnectivityException e) {
                    showConnectivityWarningUsingHandler();
                }
            }
        });
    }

    /**
     * load leagues list; with applied 0 also updates whether the own team takes part in a league
     *
     * @param applied       filter flag passed to the server
     * @param clan          clan name to filter leagues for
     * @param minGameId     game id parameter
     * @param maxGameId     game id parameter
     * @return a list of leagues
     */
    public List<League> getLeagues(int applied, String clan, int minGameId, int maxGameId) {

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            List<League> leagues = tws.getLeagues(LoginTokenProvider.get(), clan, applied, maxGameId, minGameId);

            if(applied==0) {
                // Reset before the scan, so leaving every league is reflected. If the team appears
                // in several leagues, the last one in the list sets leagueName.
                gameState.participatingInLeague = false;
                for (League l : leagues) {
                    List<Long> teamIds = l.getTeamIds();
                    TeamsCache.getInstance().putTeamsInfosIntoCacheLater(teamIds);
                    // The cast to long is needed for contains() to match the Long team ids.
                    if (teamIds.contains((long) team.getId())) {
                        Log.d("KiO", "participating in league...");
                        gameState.participatingInLeague = true;
                        gameState.leagueName = GUITools.formatLeagueDivisionNo(l)+" "+l.getName();

                    }
                }
            }
            return leagues;
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        // Collections.emptyList() is immutable, so callers must not add to the list returned on
        // failure.
        return Collections.emptyList();
    }

    /**
     * load league cups list
     *
     * @param applied       filter flag passed to the server
     * @param minGameId     game id parameter
     * @return a list of league cups
     */
    public List<LeagueCup> getLeagueCups(int applied, int minGameId) {

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            List<LeagueCup> cups = tws.getMyLeagueCups(LoginTokenProvider.get(), minGameId, applied);

            return cups;
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }


        return Collections.emptyList();
    }

    /**
     * load league cups from server
     *
     * @param leagueId league id
     * @return league cups for the league
     */
    public List<LeagueCup> getLeagueCupsForLeague(long leagueId) {

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            List<LeagueCup> leagueCups = tws.getLeagueCupsForLeague(leagueId);
            return leagueCups;
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }


        return Collections.emptyList();
    }

    /**
     * load league of a leagueCup
     *
     * @param leagueCupId id of cup
     * @return league for the cup
     */
    public League getLeagueForLeagueCup(long leagueCupId) {

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            List<League> leagues = tws.getLeagueForLeagueCup(leagueCupId);
            // An empty result gives null; otherwise only the first league is used.
            if(leagues.isEmpty()) {
                return null;
            }
            return leagues.get(0);
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }


        return null;
    }

    /**
     * Get league data from server.
     *
     * @param leagueId league id
     * @return a league
     */
    public League getLeague(int leagueId) {

        try {
            TournamentCsvWebservice tws = TournamentCsvWebservice.getInstance();
            List<League> leagues = tws.getLeague(LoginTokenProvider.get(), leagueId);
            // An empty result gives null; otherwise only the first league is used.
            if(leagues.isEmpty()) {
                return null;
            }
            return leagues.get(0);
        } catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }


        return null;
    }

    /**
     * signup for a league and warn if fails
     *
     * @param leagueId
     * @param handler
     * @return
     */
    public int signupForLeague(final int leagueId, Handler handler) {
        final int i = registerForLeague(leagueId);
        // 0 is returned both for a refused signup and for a connectivity failure.
        if (i == 0) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    DialogTools.showWarning(BaseKickitoutActivity.this, getResources().getString(R.string.warn_signupfailed));
                }
            });
        } else {
            // The success dialog is posted 2000 ms later, while a failure warning is posted right
            // away. registerForLeague itself runs on the calling thread.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    DialogTools.showSuccessDialog(BaseKickitoutActivity.this, getResources().getString(R.string.leagueSignupSuccess), R.drawable.kio_champion_trophy);
                }
            }, 2000);
        }
        return i;
    }

    /**
     * handle start of scout search and send it to the webservice
     *
     * @param sp
     */
    public void startScoutSearch(PlayerSearchParams sp) {
        Log.d("KiO", "starting scout search with params: " + sp.toString());
        try {
            String plussigns;
            StringBuilder sb = new StringBuilder();
            // Builds one '+' per plus sign, e.g. 3 gives "+++" and 0 gives an empty string.
            for (int i = 0; i < sp.plussigns; i++) {
                sb.append("+");
            }
            plussigns = sb.toString();

            TeamCsvWebservice tws = TeamCsvWebservice.getInstance();
            long jobId = tws.startScoutSearch(LoginTokenProvider.get(), sp.position, sp.minQ, sp.maxQ, sp.minAge, sp.maxAge, plussigns, sp.specialist, sp.feet);
            if (jobId > 0) {
                // scout job generated on server, so manipulate inventory
                InventoryEntity scout = CachedInventory.getInstance().findInventoryEntityByType("Scout");
                // Marks the scout as busy locally, before the inventory is reloaded from the
                // server.
                scout.put("opt1", "1");
                CachedInventory.getInstance().updateInventoryFromServer();
            }
        } catch (ConnectivityException e) {
            // A connectivity failure here is only logged; no warning is shown to the user.
            Log.w("scout", "could not start search");
        }
    }

    /**
     * load the current match from server, if it's set and game still running
     *
     * @return the current match
     * @throws ConnectivityException
     */
    public Match updateCurrentMatch() throws ConnectivityException {
        Match cm = gameState.getCurrentMatch();
        if (cm != null) {
            // Played matches are returned without a reload. When the own team is team1, the
            // traffic amount is reset to 0.
            if (cm.isPlayed()) {
                // also return past matches
                if(cm.getTeam1Id() == getTeam().getId()) {
                    GameState.getInstance().setTrafficAmount(0);
                }
                return cm;
            }
            Match mm = getWithEvents(cm.getId());
            if (mm != null) {
                gameState.setCurrentMatch(mm);
                // Checks the team1 id of the previously stored match, not the reloaded one. The
                // traffic amount is only set when the own team is team1.
                if(cm.getTeam1Id() == getTeam().getId()) {
                    GameState.getInstance().setTrafficAmount(calcTrafficAmount(cm));
                }
                return mm;
            }
        }
        return cm;
    }

    /**
     * calcs the amount of traffic, will be higher for league matches than for cups and friendlies
     * and grows with stadium capacity
     * @return the traffic amount
     */
    public int calcTrafficAmount(Match match) {
        int capacity = CachedInventory.getInstance().getStadiumSeats()+CachedInventory.getInstance().getStadiumStands();
        float factor = match.isFriendly() ? 0.3f: 0.5f;
        // The league check comes after the friendly check, so a match flagged as both gets the
        // league factor 1.
        if(match.isLeague()) factor = 1f;
        // Worked example: a cup match with 30000 seats and 10000 stands gives (0.5*8 +
        // 40000/80000*12)*4 = (4 + 6)*4 = 40, and 40 + 20 = 60. A league match in an 80000 stadium
        // gives (8 + 12)*4 + 20 = 100. A friendly with no capacity gives round(9.6) + 20 = 30.
        float amount = (factor * 8 + (float)capacity/80000f * 12) * 4;
        return Math.round(amount)+20;
    }

    /**
     * load match from server
     *
     * @param matchId id of the match to fetch
     * @return the match or null, if matchId is 0
     * @throws ConnectivityException
     */
    public Match getWithEvents(long matchId) throws ConnectivityException {
        // Id 0 means there is no match, so no server call is made.
        if (matchId == 0L) {
            return null;
        }
        Log.d("KiO", "loading match " + matchId);

        return MatchCsvWebservice.getInstance().get(matchId, true, false);
    }


    /**
     * declare the own team ready for the current match.
     *
     * @param walkover flag passed to the server
     * @throws ConnectivityException
     */
    public void notifyReadyForCurrentMatch(boolean walkover) throws ConnectivityException {
        Match cm = gameState.getCurrentMatch();
        // Only declares ready when the own team is one of the two teams in the stored match.
        if (cm != null && team != null && (cm.getTeam1Id() == team.getId() || cm.getTeam2Id() == team.getId())) {
            Match mm = MatchCsvWebservice.getInstance().notifyReady(LoginTokenProvider.get(), cm.getId(), walkover);
            // A null reply or a non-positive id leaves the stored match untouched and sends no
            // ready notification.
            if (mm != null && mm.getId() > 0) {
                gameState.setCurrentMatch(mm);

                gameState.notifyDeclaredReady(mm.getId());

            }
        }
    }


    /**
     * Place an offer for a player, if the team has enough cash.
     *
     * @param playerId player
     * @param opt      options
     * @param fee      fee
     * @param blockAfterDays days parameter passed to the server
     * @return true if successful
     */
    public boolean placeOfferForPlayer(long playerId, int opt, long fee, long blockAfterDays,String message) {
        try {
            // The cash check is done on the client. If the fee exceeds the cash, the method
            // returns false without contacting the server.
            if (team.getCash() >= fee) {
                PlayerCsvWebservice wss = PlayerCsvWebservice.getInstance();
                return wss.placeOfferForPlayer(LoginTokenProvider.get(), playerId, opt, fee, team.getId(), team.getName(),blockAfterDays,message);
            }
        } catch (ConnectivityException e1) {
            showConnectivityWarningUsingHandler();
        }
        return false;
    }

    /**
     * mark as Not for sale or reset
     *
     * @param playerId  player id
     * @param not       not for sale or reset to normal
     * @return result of the server call
     */
    protected boolean playerNotForSale(int playerId, boolean not) {
        try {
            Log.d("KiO","marking player "+playerId+" "+(not?"notforsale":"now for sale")+"...");
            PlayerCsvWebservice wss = PlayerCsvWebservice.getInstance();
            boolean result = wss.playerNotForSale(LoginTokenProvider.get(),playerId,not);
            // The player cache is refreshed after the call whatever the server answered.
            MyPlayersHolder.getInstance().update();

            return result;
        } catch (ConnectivityException e1) {
            showConnectivityWarningUsingHandler();
        }
        return false;
    }
    public Team getTeam1(Match match) {
        if(match != null) {
            // Returns null while the own team is not loaded, even though the lookup could fall
            // back to the teams cache.
            if(team != null) {
                return getOtherTeam(match.getTeam1Id());
            }
        }
        return null;
    }
    /**
     * get a team: the own team or one from the teams cache
     */
    public Team getOtherTeam(int teamId) {
        // The own team is returned as the activity's instance, not the cached copy.
        if(team != null && teamId == team.getId()) {
            return team;
        }
        return TeamsCache.getInstance().getTeam(teamId);
    }

}
