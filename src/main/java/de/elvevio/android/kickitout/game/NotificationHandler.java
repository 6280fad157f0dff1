/*
 * Turns server notification messages into on-screen feedback: toasts and dialogs, screen changes,
 * and entries in a bounded feed of recent events. handleNotificationMessage switches on the
 * message's what field, reading m.arg1 as an id or number and m.obj as text that is often
 * comma-separated. Feed entries go through addShownEvent into a static queue that getShownEvents
 * exposes. Ping timestamps are static fields: notifyLastSentPing records the send time, and the
 * PING case records the receive time.
 */
package de.elvevio.android.kickitout.game;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BeforeMatchActivity;
import de.elvevio.android.kickitout.FriendlyLounges2Activity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.MatchResultActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.TournamentActivity;
import de.elvevio.android.kickitout.TournamentLoungeActivity;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.ShownEvent;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class NotificationHandler {
	/**
	 * Set only by the PING case. It stays 0 until the first ping reply arrives.
	 */
	private static long lastReceivedPing;

	/**
	 * Written by notifyLastSentPing and read by timeSinceLastSentPing to measure the ping round
	 * trip.
	 */
	private static long lastSentPing;

	private static final boolean SHOW_POPUPS = false;

	public static final int MAX_SHOWN_EVENTS = 15;
	
	/**
	 * Holds at most MAX_SHOWN_EVENTS entries. ArrayBlockingQueue.add throws when the queue is
	 * full, so every insert must go through addShownEvent, which drops the oldest entry first.
	 */
	private static Queue<ShownEvent> shownEvents = new ArrayBlockingQueue<ShownEvent>(MAX_SHOWN_EVENTS);
	
	public static void handleNotificationMessage(final BaseKickitoutActivity activity, Message m) {

		// One splitter serves every case that parses a comma-separated m.obj. Each such case calls
		// setString before its first next().
		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(',');
		
		switch (m.what) {
		case CONSUMED_ENERGYDRINK:
			DialogTools.showInfoToast(activity, activity.getString(R.string.extinstallsuccess), "Energydrink");
			break;
		case CONSUMED_ENERGYDRINK_XXL:
			DialogTools.showInfoToast(activity, activity.getString(R.string.extinstallsuccess), "Energydrink", "xxl");
			break;
		case CONSUMED_TRAINING_CAMP:
			DialogTools.showInfoToast(activity, activity.getString(R.string.extinstallsuccess), "Training Camp");
			break;
		case ACHIEVEMENT:
			// Lowercasing with Locale.ENGLISH keeps resource names independent of the device
			// locale. For example, obj "GOALS,GOLD,100" gives the string "achievement_goals" with
			// "$c" replaced by "100" and the drawable "achievement_goals_gold". A non-numeric
			// third field throws NumberFormatException out of this method.
			sp.setString(m.obj.toString().toLowerCase(Locale.ENGLISH));
			String category = sp.next();
			String level = sp.next();
			long amount = Long.parseLong(sp.next());
			
			DialogTools.showAchievementDialog(activity,
								activity.getString("achievement_"+category).replace("$c", Long.toString(amount)),
								activity.getDrawable("achievement_"+category+"_"+level),
								category, level, amount);
			break;
		case CONNECTION_ESTABLISHED:
			Log.d("KiOTiming", "connection established ");
			if (KickItOutApplication.getInstance().isDebugVersion())
				DialogTools.showInfoToast(activity, "eventqueue connected", "");
			break;
		case CONNECTION_LOST:
			if (KickItOutApplication.getInstance().isDebugVersion()) DialogTools.showInfoToast(activity, "eventqueue connection lost", "");
			break;
		case PING:
			// The round trip is the current time minus the last time notifyLastSentPing was
			// called. The receive time is stored only after that value has been logged.
			Log.d("KiOTiming", "PING eventqueue roundtrip "+timeSinceLastSentPing() +"ms");
			if (KickItOutApplication.getInstance().isDebugVersion())
				DialogTools.showInfoToast(activity, "eventqueue roundtrip "+timeSinceLastSentPing() +"ms", "");
			lastReceivedPing = System.currentTimeMillis();
			break;
		case PLAYER_CHANGE:

			// m.obj names the kind of change and is lowercased to build the "playerchange_" string
			// key. m.arg1 is the player id. A player missing from the MyPlayersHolder cache
			// produces no feed entry.
			String playerChangeType = (String) m.obj;
			Player changedPlayer = MyPlayersHolder.getInstance().findCachedPlayer(m.arg1);
			if (changedPlayer != null) {
				if (SHOW_POPUPS) DialogTools.showPlayerChangeToast(activity, changedPlayer, activity.getString("playerchange_"+playerChangeType.toLowerCase(Locale.ENGLISH)));
				
				addShownEvent(new ShownEvent(activity.getDrawable("player_beginner"), 
						changedPlayer.getName()+": "+activity.getString("playerchange_"+playerChangeType.toLowerCase(Locale.ENGLISH)).toLowerCase(), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The listener captures m, so a click opens the detail screen of the
						// player from this message.
						activity.showPlayerDetail(m.arg1);
					}
				}));
			}
			break;
		case FRIENDLY_OFFER_DENIED:
			DialogTools.showDialog(activity, R.string.friendly_offer_denied, R.drawable.buddy_friendly_denied);
			break;
		case PLAYER_IMPROVED:
			Player improvedPlayer = MyPlayersHolder.getInstance().findCachedPlayer(m.arg1);
			if (improvedPlayer!=null) {
				if (SHOW_POPUPS) DialogTools.showPlayerChangeToast(activity, improvedPlayer, (String) m.obj);
				
				addShownEvent(new ShownEvent(activity.getDrawable("event_up"), improvedPlayer.getName()+": "+activity.getString(R.string.quality)+" "+(String) m.obj, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						activity.showPlayerDetail(m.arg1);
					}
				}));
			}
			break;
		case PLAYER_INJURED:
			Player injuredPlayer = MyPlayersHolder.getInstance().findCachedPlayer(m.arg1);
			if (injuredPlayer!=null) {
				addShownEvent(new ShownEvent(activity.getDrawable("event_injury"), injuredPlayer.getName()+": "+activity.getString(R.string.health)+" "+(String) m.obj, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						activity.showPlayerDetail(m.arg1);
					}
				}));
			}
			break;
		case MATCH_COMPLETED:
			addShownEvent(new ShownEvent(activity.getDrawable("ball"), (String) m.obj, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showMatch(m.arg1, false);
				}
			}));
			break;
		case PLAYER_PROLONGATION:
			Player prolongedPlayer = MyPlayersHolder.getInstance().findCachedPlayer(m.arg1);
			if (prolongedPlayer!=null) {
				DialogTools.showPlayerChangeToast(activity, prolongedPlayer, (String) m.obj);
				addShownEvent(new ShownEvent(activity.getDrawable("prolongation"), prolongedPlayer.getName()+": "+(String) m.obj, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						activity.showPlayerDetail(m.arg1);
					}
				}));
			}
			break;
		case FORMATION_TRAINING:
			if (SHOW_POPUPS) DialogTools.showFormationTrainingToast(activity, m.arg1, (String) m.obj);
			
			// With m.obj "4-4-2" and m.arg1 75, the text after the formation training label reads
			// "4-4-2 → 75%".
			addShownEvent(new ShownEvent(activity.getDrawable("brain"), activity.getString(R.string.formation_training)+" "+java.lang.String.format("%s \u2192 %d%%", (String) m.obj, m.arg1)));
			
			break;
		case CHALLENGE_PROGRESS:
			DialogTools.showChallengeProgressToast(activity, m.arg1);
			break;
		case CHALLENGE_SUCCESS:
			String challenge = m.obj.toString();
			if (SHOW_POPUPS) DialogTools.showChallengeSuccessDialog(activity, challenge);
			
			addShownEvent(new ShownEvent(activity.getDrawable("challenge"),
					activity.getString(R.string.challengeCompleted)+" "+GUITools.addFontTagHighlight(challenge)));
			break;
		case BUILDING_SITE_ACCELERATED:
			DialogTools.showIconToast(activity, activity.getDrawable("building_site_acceleration"));
			break;
		case MORALE_CHANGE:
			String reason = activity.getString("morale_change_reason_"+m.obj.toString().toLowerCase(Locale.ENGLISH));
			if (SHOW_POPUPS) DialogTools.showMoraleToast(activity, m.arg1, reason);
			addShownEvent(new ShownEvent(activity.getDrawable("morale"),
					reason + ": "+activity.getString(R.string.morale)+" "+GUITools.addBoldTag(String.format("%+d", m.arg1))));
			
			break;
		case UNLOCKED_ITEM:
			// m.obj is "pet,subtype". The two parts are put under the map keys "pet" and "subtype"
			// so InventoryEntity and InventoryItemVisualizer can resolve the item's name and icon.
			sp.setString(m.obj.toString().toLowerCase(Locale.ENGLISH));
			String pet = sp.next();
			String subtype = sp.next();
			Map<String, String> map = new HashMap<String, String>();
			map.put("pet", pet);
			map.put("subtype", subtype);
			
			InventoryEntity item = new InventoryEntity(map);
			InventoryItemVisualizer v = new InventoryItemVisualizer(activity, item);
			DialogTools.showSuccessDialog(activity, 
						activity.getString(R.string.msg_unlocked_items).replace("$n", GUITools.addFontTagHighlight(v.getName())), 
						v.getDrawableResId());
			
			break;
		case GOTO_BEFORE_MATCH:
			// If the current screen is already BeforeMatchActivity, nothing is started, so the
			// same screen is not opened a second time.
			if (!(activity instanceof BeforeMatchActivity)) {
				final Intent notificationIntent = new Intent(activity, BeforeMatchActivity.class);
				notificationIntent.putExtra("matchId", Integer.valueOf(m.arg1));
				activity.startActivity(notificationIntent);
			}
			break;
		case GOTO_MATCH_RESULT:
			final Intent notificationResultIntent = new Intent(activity, MatchResultActivity.class);
			// If m.obj is not a number, the "match" extra is left out, but MatchResultActivity is
			// still started.
			try {
				notificationResultIntent.putExtra("match", Long.parseLong((String) m.obj));
			} catch (NumberFormatException e) {
				Log.d("KiO", "goto_match_result has non number content: "+m.obj);
			}
			
			activity.startActivity(notificationResultIntent);
			
			// The BeforeMatchActivity is finished after the result screen starts, so pressing back
			// does not return to it.
			if (activity instanceof BeforeMatchActivity) {
				activity.finish(); 
			}
				
			break;
		case WARN_SQUAD_INVALID:
			DialogTools.showWarning(activity, activity.getResources().getString(
					R.string.warn_squad_invalid));
			break;
		case WARN_TOURNAMENT_CANCELLED:
			DialogTools.showWarning(activity, activity.getResources().getString(
					R.string.tournamentCancelled));
			break;
		case NEW_PLAYER:
			DialogTools
					.showNewPlayerDialog(activity, Integer.valueOf((String) m.obj));
			break;
		case NEW_MESSAGE:
			if (SHOW_POPUPS) showNewMessagePopup(activity, m.arg1);
			addShownEvent(new ShownEvent(activity.getDrawable("menuicon_messages_new"),
					activity.getString(R.string.newMessages).replace("$n", Integer.toString(m.arg1))));
			
			break;
		case COACH_ACTION:
			if (SHOW_POPUPS) DialogTools.showIconToast(activity, activity.getDrawable("coach_action_"+m.obj.toString().toLowerCase(Locale.ENGLISH)));
			break;
		case BUDDY_FRIENDLY:
			// The calendar check and the lookup of the challenging team run on a background
			// thread. The toast and the invitation dialog are posted back to the UI thread. If a
			// match is already scheduled on the team's day, only the toast is shown and no
			// invitation appears.
			activity.executeInBackground(new Runnable() {
				public void run() {
					if (activity.isKng() && KngCalendar.getInstance().hasAnyScheduledMatchOnDay(activity.getTeam().getDay())) {
						activity.runOnUiThread(() -> DialogTools.showInfoToast(activity, activity.getString(R.string.cannot_accept_buddy_invitation), ""));
						return;
					}
					final Team challanger = activity.getOtherTeam(m.arg1);
					
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							DialogTools.showBuddyInvitation(activity, challanger, false);
							
						}
					});
					
				}
			});
			
			break;
		case MATCH_PLAYER_Q_EXCEEDED:
			
			Tournament currentTournament = TournamentState.getInstance().getCurrentTournament();
			// The toast names the current tournament, so it is skipped when there is no current
			// tournament.
			if (currentTournament != null) {
				DialogTools.showInfoToast(activity, activity.getResources().getString(
						R.string.matchPlayerQExceeded), currentTournament.getName());
			}
			break;		
		case SHOW_TOURNAMENT_LOCK:
			// "$m" is replaced with the lock duration in minutes taken from GameState.
			DialogTools.showDialog(activity,
					activity.getResources()
							.getString(R.string.leagueTournamentLock)
							.replace("$m", Integer.toString(GameState.getInstance().getLeagueTournamentLockMinutes())),
					R.drawable.kio_champion_trophy, null);
			break;
		case SHOW_FRIENDLY_LOCK:
			DialogTools.showDialog(activity,
					activity.getResources()
							.getString(R.string.leagueFriendlyLock)
							.replace("$m", Integer.toString(GameState.getInstance().getLeagueFriendlyLockMinutes())),
					R.drawable.kio_champion_trophy, null);
			break;
		case NEW_CHAT_MESSAGE:
			activity.updateTeamInfosAsync(true, true);
			break;
		case NEW_ITEM_EXT:
			// Unlike the other parsing cases, the text is not lowercased here, so the checks below
			// use equalsIgnoreCase. The format is "type,subtype,value".
			sp.setString((String)m.obj);
			String item_type = sp.next();
			String item_subtype = sp.next();
			String item_value = sp.next();
			DialogTools.showNewItemWithSubtypeToast(activity, item_type, item_subtype, item_value);
			
			// For a won scenario cup, the third field is the score. It is saved for the activity's
			// current scenario before the success dialog opens. A non-numeric value throws
			// NumberFormatException.
			if ("Cup".equalsIgnoreCase(item_type) && "won_scenario".equalsIgnoreCase(item_subtype)) {
				Scenario scenario = activity.getCurrentScenario();
				int score = Integer.parseInt(item_value);
				
				activity.saveScenarioScore(scenario, score);
				
				DialogTools.showScenarioSuccessDialog(activity, score);
			}
			break;
		case CRYSTAL_BALL:
			sp.setString(m.obj.toString());
			// Only the second field (completion, as an integer) and the third field are used.
			// Names after a further comma are not included, because next() stops at the next
			// comma.
			sp.next(); // skip first field
			int completion = Integer.valueOf(sp.next());
			String summaryPlayerNamesString = sp.next();
			
			DialogTools.showDialogWithWildcard(activity, R.string.crystal_ball_info, R.drawable.crystal_ball, completion, summaryPlayerNamesString);
			break;

	
		case WATCH_TOURNAMENT:
			// The tournament screen opens only when no tournament is current. m.obj carries its id
			// as a decimal string.
			if (TournamentState.getInstance().getCurrentTournament() == null) {
				final Intent notificationWatchTournamentIntent = new Intent(activity, TournamentActivity.class);
				notificationWatchTournamentIntent.putExtra("id", Integer.valueOf((String) m.obj));
				activity.startActivity(notificationWatchTournamentIntent);
			}
			break;
		case ENTER_TOURNAMENT:
			final Intent notificationTournamentIntent = new Intent(activity, TournamentLoungeActivity.class);
			notificationTournamentIntent.putExtra("auto_enter", (String) m.obj);
			activity.startActivity(notificationTournamentIntent);
			break;
		case OFFER_FRIENDLY:
			final Intent notificationIntent = new Intent(activity, FriendlyLounges2Activity.class);
			notificationIntent.putExtra("auto_offer", (String) m.obj);
			activity.startActivity(notificationIntent);
			break;

		// Message types without a case are ignored.
		default:
			break;

		}
	}

	/**
	 * Works on a copy of the cached messages. It checks the first messageCount of them, or one if
	 * messageCount is 0, and never more than the list holds. Each high-priority message among them
	 * is shown, and each one shown resets the unread count. For example, a count of 2 with 5
	 * cached messages checks only the first two.
	 */
	public static void showNewMessagePopup(BaseKickitoutActivity activity, int messageCount) {
		List<TeamMessage> messages = new ArrayList<TeamMessage>((Collection<TeamMessage>) MessagesHolder.getInstance()
				.getCached());
		
		if (messages.size()>0) {
			DialogTools.showIconToast(activity, activity.getResources().getDrawable(R.drawable.menuicon_messages_glow));
			if (messageCount==0) messageCount = 1; // make sure that we show at least one
			for (int i=0;i<messageCount && i<messages.size();i++) {
				TeamMessage msg = messages.get(i);
				if (msg.isHighPrio()) {
					DialogTools.showMessage(activity, msg);
					GameState.getInstance().resetUnreadMessagesCount();
				}
			}
		}
	}

	/**
	 * Before notifyLastSentPing is first called, lastSentPing is 0, so this returns the whole
	 * current epoch time in milliseconds.
	 */
	public static long timeSinceLastSentPing() {
		return System.currentTimeMillis() - lastSentPing;
	}

	public static void notifyLastSentPing() {
		lastSentPing = System.currentTimeMillis();
	}
	
	public static long getLastReceivedPing() {
		return lastReceivedPing;
	}

	public static void addShownEvent(ShownEvent event) {
		// For example, with 15 events queued, the 16th first removes the oldest one, so the queue
		// stays at 15 and add never hits a full queue.
		if (shownEvents.size()>=MAX_SHOWN_EVENTS) shownEvents.poll();
		shownEvents.add(event);
	}

	/**
	 * Returns the live queue itself, so callers see later additions and evictions.
	 */
	public static Queue<ShownEvent> getShownEvents() {
		return shownEvents;
	}
}
