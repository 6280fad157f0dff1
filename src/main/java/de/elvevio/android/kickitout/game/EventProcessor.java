/*
 * Turns server push notifications, each an event-type string plus a data string that is a single
 * value or comma-separated fields, into local state changes and UI messages. handleNotification
 * tests the type against each known name in turn. A matching branch may refresh cached holders
 * (match, tournament, team, players, challenges, inventory, messages) through webservice calls,
 * update GameState or TournamentState, show a status-bar notification, and enqueue EventType
 * messages on EventMessageQueue. makeMatchCurrent, reEnterTournament, the two lock starters and
 * the squad-warning helpers are shared by several branches. The single instance is created lazily
 * by getInstance, and an unknown type matches no branch and causes no action.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.MainMenuActivity;
import de.elvevio.android.kickitout.MatchResultActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.storage.StatisticsStorage;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Implements NotificationConsumer, so it is fed through handleNotification; the class has no
 * instance fields, and all state it touches lives in the singletons it calls.
 */
public class EventProcessor implements NotificationConsumer {

    private static final String LOG_TAG = "KiO/EventPrcr";

    /**
     * Created on the first getInstance call; nothing here ever resets it.
     */
    private static EventProcessor instance;

    /**
     * Static synchronized locks the class object, so two threads calling this for the first time
     * cannot create two instances.
     */
    public synchronized static EventProcessor getInstance() {
        if (EventProcessor.instance == null) {
            instance = new EventProcessor();
        }
        return instance;
    }

    /**
     * Synchronized on the singleton, so notifications are processed one at a time, and a slow
     * webservice call in one branch delays every later event. Each branch compares a distinct
     * literal with literal.equals(eventType), so at most one branch acts per call and a null type
     * matches none. NumberFormatException from parsing eventData is not caught here and leaves the
     * method.
     */
    @Override
    public synchronized void handleNotification(String eventType, String eventData) {
        Log.i(LOG_TAG, "incoming event: " + eventType + " - " + eventData);
        // Declared long because match ids are parsed with Long.parseLong; the
        // FOUND_FRIENDLY_OPPONENT and MATCH_PLAYED branches both assign it.
        long id = 0;

        // eventData is the match id. The fetch passes false as its second argument, whereas
        // makeMatchCurrent passes true, so this branch does not go through that helper.
        if ("FOUND_FRIENDLY_OPPONENT".equals(eventType)) {
            id = Long.parseLong(eventData);
            Match m;
            try {
                m = MatchCsvWebservice.getInstance().get(id, false, true);
            } catch (ConnectivityException e) {
                Log.d("KiO", "could not load match " + id);
                m = null;
            }

            if (m != null) {
                // The current match is set, and the event listener notified, before
                // GOTO_BEFORE_MATCH is queued, so the match is already in GameState when the
                // message enters the queue.
                GameState.getInstance().setCurrentMatch(m);
                KickItOutApplication.getInstance().getEventListener().notifyAnyUserAction();
                Log.d(LOG_TAG, "sending GOTO_BEFORE_MATCH");
                EventMessageQueue.getInstance().enqueue(EventType.GOTO_BEFORE_MATCH);
            } else {
                Log.e("notification", "no match found for id " + id);
            }
        }

        // Clears the current match and the offering flag first, then queues
        // UPDATE_NOTIFICATION_INFO ahead of NO_FRIENDLY_OPPONENT.
        if ("NO_FRIENDLY_OPPONENT".equals(eventType)) {
            Log.d(LOG_TAG, "sending NO_FRIENDLY_OPPONENT");

            GameState.getInstance().setCurrentMatch(null);
            GameState.getInstance().setCurrentlyOfferingFriendly(false);
            Log.d(LOG_TAG, "sending UPDATE_NOTIFICATION_INFO");
            EventMessageQueue.getInstance().enqueue(EventType.UPDATE_NOTIFICATION_INFO);
            EventMessageQueue.getInstance().enqueue(EventType.NO_FRIENDLY_OPPONENT);
        }

        // eventData is a whole number of minutes. Unlike the friendly lock below, this branch
        // neither calls ensureActive nor shows a status-bar notification.
        if ("LEAGUE_TOURNAMENT_LOCK".equals(eventType)) {
            int minutes = Integer.parseInt(eventData);
            startLeagueTournamentLock(minutes);
            Log.d(LOG_TAG, "sending LEAGUE_TOURNAMENT_LOCK");
            EventMessageQueue.getInstance().enqueue(EventType.SHOW_TOURNAMENT_LOCK);
        }

        if ("LEAGUE_FRIENDLY_LOCK".equals(eventType)) {
            int minutes = Integer.parseInt(eventData);
            startLeagueFriendlyLock(minutes);
            // The listener receives the same minute count as the lock length.
            KickItOutApplication.getInstance().getEventListener().ensureActive(minutes);
            Log.d(LOG_TAG, "sending LEAGUE_FRIENDLY_LOCK");
            EventMessageQueue.getInstance().enqueue(EventType.SHOW_FRIENDLY_LOCK);
        }

        if ("CHALLENGE_COMPLETED".equals(eventType)) {
            // update challenge
            try {
                // The three calls run in order inside one try, so a ConnectivityException from
                // MyPlayersHolder.update skips ChallengesHolder.update and leaves challenges as
                // reset() left them.
                ChallengesHolder.getInstance().reset();
                MyPlayersHolder.getInstance().update();
                ChallengesHolder.getInstance().update();
            } catch (ConnectivityException e) {
                Log.d(LOG_TAG, "could not update challenge or players");
            }
            // Outside the try, so the inventory refresh and both queue messages happen even when
            // the updates above failed; eventData travels unchanged with CHALLENGE_SUCCESS.
            CachedInventory.getInstance().updateInventoryFromServer();
            Log.d(LOG_TAG, "sending CHALLENGE_COMPLETED");
            EventMessageQueue.getInstance().enqueue(EventType.CHALLENGE_UPDATED);
            EventMessageQueue.getInstance().enqueue(EventType.CHALLENGE_SUCCESS, eventData);
        }
        // The current tournament is read once, before TOURNAMENT_START can replace it, so
        // TOURNAMENT_CANCEL sees it as it was when this event arrived.
        Tournament t = TournamentState.getInstance().getCurrentTournament();

        // eventData is the tournament id. With current tournament 7 and an event for 9,
        // reEnterTournament fetches 9 and installs it only if it is neither played nor cancelled;
        // t is then re-read, so it holds 9 on success or whatever was current before when nothing
        // was replaced.
        if ("TOURNAMENT_START".equals(eventType)) {
            int tournamentId = Integer.parseInt(eventData);
            if (t == null || t.getId() != tournamentId) {
                Log.d(LOG_TAG, "reentering tournament " + tournamentId);
                reEnterTournament(tournamentId);
                t = TournamentState.getInstance().getCurrentTournament();
            }
            // This uses the tournament that is current after reEnterTournament ran.
            if (t != null) {
                try {
                    Log.d(LOG_TAG, "fetching tournament matches for " + tournamentId);
                    // Matches are fetched for the id from the event, not from t.getId(). The
                    // countdown is zeroed only when at least one match came back.
                    List<Match> matches = TournamentCsvWebservice.getInstance().getTournamentMatches(tournamentId, true);
                    TournamentState.getInstance().setCurrentTournamentMatches(matches);
                    if (matches.size() > 0) {
                        t.setCountdown(0);
                    }
                    // The current match is read from GameState after startTournamentMatch with our
                    // team id; if none is set, the branch only logs.
                    TournamentState.getInstance().startTournamentMatch(MyTeamHolder.getInstance().getTeam().getId());
                    Match m = GameState.getInstance().getCurrentMatch();
                    if (m != null) {
                        EventMessageQueue.getInstance().enqueue(EventType.GOTO_BEFORE_MATCH);
                        KickItOutApplication.getInstance().getEventListener().notifyAnyUserAction();
                        // Only round 1 vibrates, while the fanfare plays for every round.
                        if(m.getRound()==1) {
                            KickItOutApplication.getInstance().vibrate();
                        }
                        KickItOutApplication.getInstance().playSound(R.raw.fanfare);
                    } else {
                        Log.d("KiO", "got tournament start but no match with our teamId found");
                    }
                } catch (ConnectivityException e) {
                    Log.e(LOG_TAG, "could not start tournament " + tournamentId, e);
                } catch (ClientOutdatedException e) {
                    Log.e(LOG_TAG, "could not start tournament " + tournamentId, e);
                } catch (TeamBannedException e) {
                    Log.e(LOG_TAG, "could not start tournament " + tournamentId, e);
                } catch (AgbNotAcceptedException e) {
                    Log.e(LOG_TAG, "could not start tournament " + tournamentId, e);
                }
            }
        }

        // The message carrying matchId is built up front. If that id is already current the whole
        // branch is skipped, so a repeated start for the same match does nothing.
        if ("LEAGUE_MATCH_START".equals(eventType)) {
            int matchId = Integer.parseInt(eventData);
            final Message message = new Message(EventType.GOTO_BEFORE_MATCH, matchId);
            GameState gameState = GameState.getInstance();
            if (!gameState.isCurrentMatchId(matchId)) {
                try {
                    makeMatchCurrent(matchId);
                    KickItOutApplication.getInstance().getEventListener().notifyAnyUserAction();
                    KickItOutApplication.getInstance().vibrate();
                    KickItOutApplication.getInstance().playSound(R.raw.fanfare);
                } catch (ConnectivityException e) {
                }
                Log.d(LOG_TAG, "League match start - sending GOTO_BEFORE_MATCH");
                EventMessageQueue.getInstance().enqueue(message);
            }
        }

        // The message is queued before the holder update, so it reaches the queue even when the
        // update fails.
        if ("ACHIEVEMENT".equals(eventType)) {
            Log.d(LOG_TAG, "Incoming ACHIEVEMENT event: " + eventData);
            EventMessageQueue.getInstance().enqueue(EventType.ACHIEVEMENT, eventData);
            try {
                AchievementsHolder.getInstance().update();
            } catch (ConnectivityException e) {
            }
        }
        // The warning goes both to the UI queue and to the status bar.
        if ("SQUAD_INVALID".equals(eventType)) {
            Log.d(LOG_TAG, "sending WARN_SQUAD_INVALID");
            EventMessageQueue.getInstance().enqueue(EventType.WARN_SQUAD_INVALID);
            sendSquadInvalidNotification();
        }

        // Only forwarded to the queue; no local state changes.
        if ("MATCH_PLAYER_Q_EXCEEDED".equals(eventType)) {
            Log.d(LOG_TAG, "sending MATCH_PLAYER_Q_EXCEEDED");
            EventMessageQueue.getInstance().enqueue(EventType.MATCH_PLAYER_Q_EXCEEDED);
        }

        if ("CHALLENGE_PROGRESS".equals(eventType)) {
            // challenge id, value, needed
            Log.d(LOG_TAG, "Incoming CHALLENGE_PROGRESS event: " + eventData);
            // For "12,30,120" the fields are challenge 12, value 30 and needed 120.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(eventData);
            int challengeId = Integer.valueOf(splitter.next());
            int points = Integer.valueOf(splitter.next());
            int neededValue = Integer.valueOf(splitter.next());
            // Only the first active challenge is updated locally, and only when its id matches;
            // progress for other ids is just reported through the queue.
            Challenge currentChallenge = ChallengesHolder.getInstance().getFirstActiveChallenge();
            if (currentChallenge != null && currentChallenge.getId() == challengeId) {
                currentChallenge.setValue(points);
            }
            // The percentage uses integer division: 30*100/120 gives 25, and 1*100/3 gives 33. A
            // needed value of 0 throws ArithmeticException before anything is queued.
            EventMessageQueue.getInstance().enqueue(EventType.CHALLENGE_PROGRESS, (points * 100) / neededValue);
            EventMessageQueue.getInstance().enqueue(EventType.CHALLENGE_UPDATED);
        }

        // Uses t as read before the TOURNAMENT_START branch. When there is no current tournament,
        // nothing is cancelled or queued.
        if ("TOURNAMENT_CANCEL".equals(eventType)) {
            if (t != null) {
                t.cancel();
                TournamentState.getInstance().setCurrentTournament(null);
                EventMessageQueue.getInstance().enqueue(EventType.WARN_TOURNAMENT_CANCELLED);
            }
        }

        // Ignored completely while the league friendly lock minutes are non-zero. eventData is the
        // inviting team id; its name replaces "$n" in the invitation text, and the status-bar
        // notification appears only when a wearable is present.
        if ("BUDDY_FRIENDLY".equals(eventType) && GameState.getInstance().getLeagueFriendlyLockMinutes() == 0) {
            int teamId = Integer.parseInt(eventData);
            Log.d(LOG_TAG, "Incoming BUDDY_FRIENDLY from team " + teamId);
            Team team = TeamsCache.getInstance().getTeamNow(teamId);
            EventMessageQueue.getInstance().enqueue(EventType.BUDDY_FRIENDLY, teamId);
            if (KickItOutApplication.getInstance().hasWearable()) {
                KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class,
                        R.drawable.notification_buddies,
                        getString(R.string.messageBuddyFriendlyInvitation).replace("$n", team.getName()),
                        "play_buddy", teamId, 0, 0L);
            }
        }

        // Only sets the dropout flag and asks the UI to refresh.
        if ("TOURNAMENT_DROPOUT".equals(eventType)) {
            Log.d(LOG_TAG, "received TOURNAMENT_DROPOUT");
            TournamentState.getInstance().setDropoutStatus(true);
            EventMessageQueue.getInstance().enqueue(EventType.UPDATE_UI);
        }

        if ("RELOAD_BUDDIES".equals(eventType)) {
            // Buddies are refreshed from the server before RELOAD_BUDDIES is queued.
            BuddiesCache.getInstance().updateBuddiesFromServer();
            Log.d(LOG_TAG, "sending to UI RELOAD_BUDDIES");
            EventMessageQueue.getInstance().enqueue(EventType.RELOAD_BUDDIES);
        }
        // eventData is the match id. A match already shown is skipped; otherwise makeMatchCurrent
        // fetches it and makes it current, and the result path runs only when the fetched match is
        // played.
        if ("MATCH_PLAYED".equals(eventType)) {
            id = Long.parseLong(eventData);
            if (!GameState.getInstance().isMatchShown(id)) {
                try {
                    Match m = makeMatchCurrent(id);
                    if (m != null && m.isPlayed()) {
                        Log.i(LOG_TAG, "match played: " + id);

                        GameState.getInstance().setCurrentlyOfferingFriendly(false);

                        // The match goes into history and the team is expired, transactions and
                        // table reset before GOTO_MATCH_RESULT is queued with the id. Traffic is
                        // zeroed and the launcher badge count set to 1.
                        MatchHistoryHolder.insertMatch(m);
                        MyTeamHolder.getInstance().expire();
                        TransactionsHolder.getInstance().reset();
                        TableHolder.getInstance().reset();
                        EventMessageQueue.getInstance().enqueue(EventType.GOTO_MATCH_RESULT, eventData);
                        GameState.getInstance().setTrafficAmount(0);
                        ShortcutBadger.applyCount(KickItOutApplication.getInstance().getContext(), 1);

                        // The wearable flag is consumed via sentResultToWearable before its
                        // notification is shown. The title has the form "A - B 2:1", and the last
                        // argument is the current time plus 60000 ms, one minute ahead.
                        if(GameState.getInstance().isSendNextResultToWearable()) {
                            GameState.getInstance().sentResultToWearable();
                            Team team1 = TeamsCache.getInstance().getTeamNow(m.getTeam1Id());
                            Team team2 = TeamsCache.getInstance().getTeamNow(m.getTeam2Id());

                            KickItOutApplication.getInstance().displayStatusBarNotification(MatchResultActivity.class, R.drawable.notification_match, team1.getName() + " - " + team2.getName() + " " + m.getGoals1() +":"+ m.getGoals2(), "show_match", m.getId(), 0, System.currentTimeMillis()+60000L);
                        }

                        // Independent of the wearable check, so a league result with the wearable
                        // flag set produces two notifications with the same text.
                        if (m.isLeague()) {
                            Team team1 = TeamsCache.getInstance().getTeamNow(m.getTeam1Id());
                            Team team2 = TeamsCache.getInstance().getTeamNow(m.getTeam2Id());

                            KickItOutApplication.getInstance().displayStatusBarNotification(MatchResultActivity.class, R.drawable.notification_league, team1.getName() + " - " + team2.getName() + " " + m.getGoals1() +":"+ m.getGoals2(), "show_match", m.getId(), 0, System.currentTimeMillis()+60000L);
                        }
                    } else {
                        Log.w(LOG_TAG, "match not found or not yet played: " + id);
                    }
                } catch (ConnectivityException e) {
                    GameState.getInstance().setCurrentlyOfferingFriendly(false);
                    Log.i(LOG_TAG, "sending GOTO_MATCH_RESULT");
                    EventMessageQueue.getInstance().enqueue(EventType.GOTO_MATCH_RESULT);
                }
            } else {
                Log.w(LOG_TAG, "match already shown: " + id);
            }
        }

        // eventData is "name,level". The level is parsed to int and the name kept as text in the
        // Message.
        if ("FORMATION_TRAINING".equals(eventType)) {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(eventData);
            String formationName = splitter.next();
            String formationLevel = splitter.next();
            Log.d(LOG_TAG, "sending FORMATION_TRAINING");
            final Message message = new Message(EventType.FORMATION_TRAINING, Integer.parseInt(formationLevel), formationName);
            EventMessageQueue.getInstance().enqueue(message);
        }
        // The team is expired before getTeam, then its cash and getQ values are appended to the
        // scenario's statistics lists with a limit argument of 300. Every listed exception is
        // swallowed, so both reload messages are queued regardless.
        if ("NEW_ITEMS".equals(eventType)) {
            CachedInventory.getInstance().updateInventoryFromServer();
            MyTeamHolder.getInstance().expire();
            try {
                Team t2 = MyTeamHolder.getInstance().getTeam();
                Log.i(LOG_TAG, "saving daily stats for day " + t2.getDay());
                StatisticsStorage st = new StatisticsStorage(KickItOutApplication.getInstance(), t2.getScenario());
                st.appendToListWithLimit("cash", t2.getCash(), 300);
                st.appendToListWithLimit("strength", t2.getQ(), 300);
            } catch (ClientOutdatedException e) {
            } catch (ConnectivityException e) {
            } catch (TeamBannedException e) {
            } catch (AgbNotAcceptedException e) {
            }
            Log.d(LOG_TAG, "sending RELOAD_TEAM");
            EventMessageQueue.getInstance().enqueue(EventType.RELOAD_TEAM);
            EventMessageQueue.getInstance().enqueue(EventType.RELOAD_INVENTORY);

        }
        // The inventory is refreshed from the server before the UI is told.
        if ("RELOAD_INVENTORY".equals(eventType)) {
            CachedInventory.getInstance().updateInventoryFromServer();
            Log.d(LOG_TAG, "sending RELOAD_INVENTORY");
            EventMessageQueue.getInstance().enqueue(EventType.RELOAD_INVENTORY);
        }
        // eventData is forwarded unchanged after the inventory refresh.
        if ("NEW_ITEM_EXT".equals(eventType)) {
            CachedInventory.getInstance().updateInventoryFromServer();
            Log.i(LOG_TAG, "sending NEW_ITEM_EXT - " + eventData);
            EventMessageQueue.getInstance().enqueue(EventType.NEW_ITEM_EXT, eventData);
        }

        if ("PLAYER_IMPROVED".equals(eventType)) {
            // player, max-strength
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(eventData);
            int playerId = Integer.parseInt(splitter.next());
            int maxStrength = Integer.parseInt(splitter.next());
            EventMessageQueue.getInstance().enqueue(EventType.PLAYER_IMPROVED, playerId, " +1 " + getString(R.string.up_to) +
                    " " + maxStrength);
        }
        if ("PLAYER_INJURED".equals(eventType)) {
            // eventData is "player,weeks". Weeks are parsed and turned back into text, so
            // non-numeric weeks throw instead of being queued.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(eventData);
            int playerId = Integer.parseInt(splitter.next());
            int weeks = Integer.parseInt(splitter.next());
            EventMessageQueue.getInstance().enqueue(EventType.PLAYER_INJURED, playerId, "" + weeks);
        }
        if ("PROLONGATION".equals(eventType)) {
            // player,years
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(eventData);
            int playerId = Integer.parseInt(splitter.next());
            int years = Integer.parseInt(splitter.next());
            EventMessageQueue.getInstance().enqueue(EventType.PLAYER_PROLONGATION, playerId, getString(R.string.prolongation) +
                    " " + "+" + years);
        }
        if ("RELOAD_SQUAD".equals(eventType)) {
            // reload team and squad
            Log.d(LOG_TAG, "reloading squad by notification");
            // After the players update, checkSetup may warn about the setup and REFRESH_PLAYERS is
            // queued. eventData is then matched case-insensitively against known item names, or by
            // prefix for player purchases. A connectivity failure in the update skips all of this.
            try {
                MyPlayersHolder.getInstance().update();
                checkSetup();
                EventMessageQueue.getInstance().enqueue(EventType.REFRESH_PLAYERS);
                if ("Energydrink".equalsIgnoreCase(eventData)) {
                    EventMessageQueue.getInstance().enqueue(EventType.CONSUMED_ENERGYDRINK);
                } else if ("Energydrink_xxl".equalsIgnoreCase(eventData)) {
                    EventMessageQueue.getInstance().enqueue(EventType.CONSUMED_ENERGYDRINK_XXL);
                } else if ("Training Camp".equalsIgnoreCase(eventData)) {
                    EventMessageQueue.getInstance().enqueue(EventType.CONSUMED_TRAINING_CAMP);
                } else if (eventData.startsWith("PLAYER_BOUGHT") || eventData.startsWith("Rookie Contract")) {
                    // For purchases the team is expired. The first comma field is the tag itself
                    // and the second is the player id, whose cached face bitmap is dropped before
                    // NEW_PLAYER is sent.
                    MyTeamHolder.getInstance().expire();
                    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
                    splitter.setString(eventData);
                    splitter.next(); // ignore
                    int playerId = Integer.valueOf(splitter.next());
                    FaceBitmapProducer.removeFromCache(playerId);
                    Log.d(LOG_TAG, "sending NEW_PLAYER - " + playerId);
                    EventMessageQueue.getInstance().enqueue(EventType.NEW_PLAYER, Integer.toString(playerId));
                }
            } catch (ConnectivityException e) {
            }
        }
        if ("BUDDY_INVITATION".equals(eventType)) {
            // eventData is "teamId,teamName"; the splitter cuts at the next comma, so a team name
            // containing a comma is shortened.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(eventData);
            int teamId = Integer.parseInt(splitter.next());
            String teamName = splitter.next();
            Log.d(LOG_TAG, "sending BUDDY_INVITATION");
            final Message message = new Message(EventType.BUDDY_INVITATION, teamId, teamName);
            EventMessageQueue.getInstance().enqueue(message);
        }
        if ("PLAYER_SOLD".equals(eventType)) {
            // eventData is shown verbatim after the sold text, with the coins sound.
            String soldText = getString(R.string.sold_player);
            KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class, R.drawable.notification_cash,
                    soldText + ": " + eventData,
                    "", 0, R.raw.coins, 0L);
        }
        if ("PLAYER_OFFER".equals(eventType)) {
            // eventData is "playerId,price". An id of 0 or less gives an empty name; otherwise the
            // name comes from the cached players. The price is kept as text.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(eventData);
            int playerId = Integer.parseInt(splitter.next());
            String playerName = playerId > 0 ? MyPlayersHolder.getInstance().findCachedPlayer(playerId).getName() : "";
            String price = splitter.next();
            String offerText = getString(R.string.offer);
            KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class, R.drawable.notification_cash,
                    offerText + ": " + playerName + ", " + price,
                    "", 0, R.raw.coins, 0L);
        }
        if ("UPDATE_CHALLENGES".equals(eventType)) {
            // reload challenges
            Log.d(LOG_TAG, "updating challenges...");
            // GameState is notified and CHALLENGE_UPDATED queued only when the update succeeds.
            try {
                ChallengesHolder.getInstance().update();
                GameState.getInstance().notifyChallengeUpdated();
                EventMessageQueue.getInstance().enqueue(EventType.CHALLENGE_UPDATED);
            } catch (ConnectivityException e) {
            }
        }
        if ("UPDATE_MESSAGES".equals(eventType)) {
            // reload messages
            Log.d(LOG_TAG, "updating messages...");
            try {
                // A failed update is swallowed, so the unread count comes from whatever the holder
                // already has.
                MessagesHolder.getInstance().update();
            } catch (ConnectivityException e) {
            }
            int unreadCount = MessagesHolder.getInstance().countUnreadMessages();
            // With zero unread messages GameState keeps its previous count and nothing is queued.
            if (unreadCount > 0) {
                GameState.getInstance().setUnreadMessagesCount(unreadCount);
                final Message message = new Message(EventType.NEW_MESSAGE, unreadCount, eventData);
                Log.d(LOG_TAG, "sending NEW_MESSAGE - " + eventData);
                EventMessageQueue.getInstance().enqueue(message);
            }
        }
        if ("PRESTIGE_CHANGE".equals(eventType)) {
            // Forwarded as RELOAD_TEAM with the data; unlike MORALE_CHANGE, the team is not
            // expired here.
            EventMessageQueue.getInstance().enqueue(EventType.RELOAD_TEAM, eventData);
        }
        // Both coach-action types are forwarded with their raw data.
        if ("COACH_ACTION".equals(eventType)) {
            Log.d(LOG_TAG, "sending COACH_ACTION - " + eventData);
            EventMessageQueue.getInstance().enqueue(EventType.COACH_ACTION, eventData);
        }
        if ("OPPONENT_COACH_ACTION".equals(eventType)) {
            Log.d(LOG_TAG, "sending OPPONENT_COACH_ACTION - " + eventData);
            EventMessageQueue.getInstance().enqueue(EventType.OPPONENT_COACH_ACTION, eventData);
        }
        if ("MORALE_CHANGE".equals(eventType)) {
            // The team is expired first. eventData is "number,text": the first field becomes the
            // Message's int, the second its string.
            MyTeamHolder.getInstance().expire();
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(eventData);
            final Message message = new Message(EventType.MORALE_CHANGE, Integer.valueOf(splitter.next()), splitter.next());
            Log.d(LOG_TAG, "sending MORALE_CHANGE - " + eventData);
            EventMessageQueue.getInstance().enqueue(message);
        }
        // Resets tournament state and expires the team; nothing is queued for the UI.
        if ("SEASON_FINISHED".equals(eventType)) {
            TournamentState.getInstance().reset();
            MyTeamHolder.getInstance().expire();
        }
        // These three types are only forwarded with their raw data.
        if ("UNLOCKED_ITEM".equals(eventType)) {
            Log.d(LOG_TAG, "sending UNLOCKED_ITEM - " + eventData);
            EventMessageQueue.getInstance().enqueue(EventType.UNLOCKED_ITEM, eventData);
        }
        if ("CRYSTAL_BALL".equals(eventType)) {
            Log.d(LOG_TAG, "sending CRYSTAL_BALL - " + eventData);
            EventMessageQueue.getInstance().enqueue(EventType.CRYSTAL_BALL, eventData);
        }
        if ("BUILDING_SITE_ACCELERATED".equals(eventType)) {
            Log.d(LOG_TAG, "sending BUILDING_SITE_ACCELERATED - " + eventData);
            EventMessageQueue.getInstance().enqueue(EventType.BUILDING_SITE_ACCELERATED, eventData);
        }
        // Same "number,text" layout as MORALE_CHANGE, without expiring the team.
        if ("PLAYER_CHANGE".equals(eventType)) {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(eventData);
            final Message message = new Message(EventType.PLAYER_CHANGE, Integer.valueOf(splitter.next()), splitter.next());
            Log.d(LOG_TAG, "sending PLAYER_CHANGE - " + eventData);
            EventMessageQueue.getInstance().enqueue(message);
        }
        if("PURGE_EMBLEM".equals(eventType)) {
            // eventData must parse as a long; it is passed to purgeEmblemImage.
            ImageDownloader.purgeEmblemImage(Long.parseLong(eventData));
        }
        // Zeroes traffic and clears chat notifications without queuing a UI message.
        if("ASLEEP".equals(eventType)) {
            GameState.getInstance().setTrafficAmount(0);
            GameState.getInstance().clearAllNewChatMessageNotifications();
        }
        if("NEW_CHAT_MESSAGE".equals(eventType)) {
            // GameState gets the raw data. Only a non-empty, digits-only value is also parsed as a
            // team id to cache later; the emptiness test comes first because Long.parseLong
            // rejects an empty string.
            GameState.getInstance().notifyNewChatMessage(eventData);
            if(!TextUtils.isEmpty(eventData) && TextUtils.isDigitsOnly(eventData)) {
                TeamsCache.getInstance().putTeamInfoIntoCacheLater(Long.parseLong(eventData));
            }
            EventMessageQueue.getInstance().enqueue(EventType.NEW_CHAT_MESSAGE, eventData);
        }
        if("LEVEL_UP".equals(eventType)) {
            // the level must be numeric
            Integer.parseInt(eventData);
            EventMessageQueue.getInstance().enqueue(EventType.LEVEL_UP, eventData);
        }
        if("FRIENDLY_OFFER_DENIED".equals(eventType)) {
            // The denial is queued before any open buddy-invitation dialog is closed.
            EventMessageQueue.getInstance().enqueue(EventType.FRIENDLY_OFFER_DENIED, eventData);
            DialogTools.closeBuddyFriendlyInvitationDialog();
        }
        if("PING".equals(eventType)) {
            EventMessageQueue.getInstance().enqueue(EventType.PING, eventData);
        }
    }

    /**
     * Fetches with true as the second argument, unlike the friendly-opponent fetch. It sets the
     * current match only for a non-null result and returns that result, null included.
     * ConnectivityException reaches the caller. Callers pass int or long ids, since an int id
     * widens to long.
     */
    public Match makeMatchCurrent(long id) throws ConnectivityException {
        Match m = MatchCsvWebservice.getInstance().get(id, true, true);
        if (m != null) {
            GameState.getInstance().setCurrentMatch(m);
        }
        return m;
    }


    /**
     * The lock ends minutes * 60000 ms from now: 5 minutes gives 300000 ms later. It also shows
     * the next-league-match notification with the whistle sound.
     */
    public void startLeagueFriendlyLock(int minutes) {
        Date now = new Date();
        Date until = new Date(now.getTime() + minutes * 60000);
        GameState.getInstance().setLeagueFriendlyLock(until);
        KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class, R.drawable.notification_match, R.string.notification_next_league_match, 0, R.raw.whistle);
    }

    /**
     * Same end-time calculation as the friendly lock, stored as the tournament lock, with no
     * notification.
     */
    public void startLeagueTournamentLock(int minutes) {
        Date now = new Date();
        Date until = new Date(now.getTime() + minutes * 60000);
        GameState.getInstance().setLeagueTournamentLock(until);
    }

    /**
     * Resolves string resources through the application instance.
     */
    private String getString(int resourceId) {
        return KickItOutApplication.getInstance().getString(resourceId);
    }

    /**
     * A fetched tournament that is already played or cancelled is not installed, and a
     * connectivity failure is swallowed; in both cases the current tournament stays as it was.
     */
    public void reEnterTournament(int tournamentId) {
        try {
            Tournament t2 = TournamentCsvWebservice.getInstance().getTournamentById(tournamentId);
            if (!(t2.isPlayed() || t2.isCancelled())) {
                TournamentState.getInstance().setCurrentTournament(t2);
            }
        } catch (ConnectivityException e) {
        }

    }

    /**
     * Fewer than 11 setup players triggers only the status-bar warning; unlike the SQUAD_INVALID
     * event, nothing is queued.
     */
    private void checkSetup() {
        if(MyPlayersHolder.getInstance().countSetupPlayers()<11) {
            sendSquadInvalidNotification();
        }
    }

    /**
     * Shared by the SQUAD_INVALID branch and checkSetup. It uses the bad-setup icon and the
     * squad-invalid text.
     */
    private void sendSquadInvalidNotification() {
        KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class, R.drawable.notification_badsetup, R.string.warn_squad_invalid, 0, 0);
    }

}
