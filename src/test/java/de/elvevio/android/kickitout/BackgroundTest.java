package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.gameserver.CompetitionFunctions;

/** Background jobs: events polled from the server become notifications that open their screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {

	/**
	 * Polls the shadow notification manager for up to 40 s and keeps the last notification whose
	 * text contains the given text; the one-element array carries the result out of the lambda.
	 */
	private static Notification awaitNotification(String text) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] found = new Notification[1];
		assertTrue("no notification " + text, Phone.waitFor(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications())
				if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
					found[0] = n;
			return found[0] != null;
		}, 40000));
		return found[0];
	}

	@Test
	public void polledEventsBecomeNotificationsThatOpenTheirScreen() {
		StartTest.quickStart();
		String token = LoginTokenProvider.get();
		// a result for a match the server no longer has is skipped; the events after it still come
		Phone.server().addEvent(token, "MATCH_PLAYED", "999999");
		Phone.server().addEvent(token, "PLAYER_SOLD", "Hans Muster");
		Notification sold = awaitNotification("Hans Muster");
		// Tapping the notification is expected to open the main menu.
		assertEquals(MainMenuActivity.class.getName(),
				shadowOf(sold.contentIntent).getSavedIntent().getComponent().getClassName());

		// with sound on, the lock notification plays the whistle
		RuntimeEnvironment.getApplication().getSharedPreferences(KickItOutApplication.PREFS_NAME, 0).edit().putBoolean("SOUND", true).commit();
		Phone.server().addEvent(token, "LEAGUE_FRIENDLY_LOCK", "0"); // a lock that has already ended (the app's statics outlive a test)
		Notification lock = awaitNotification(RuntimeEnvironment.getApplication().getString(R.string.notification_next_league_match));
		// The sound URI is built from the app's package and the raw whistle resource id.
		assertEquals("android.resource://de.elvevio.android.kickngoal/" + R.raw.whistle, String.valueOf(lock.sound));
	}

	@Test
	public void aTeamThatHasPlayedLittleWantsToPlayOnce() {
		StartTest.quickStart();
		String token = LoginTokenProvider.get();
		// A team with few matches whose terms were accepted two days ago; the cached team is
		// expired so that the restart reads these fields from the server.
		Phone.server().setTeamField(token, "matches", "3");
		Phone.server().setTeamField(token, "acceptedAgbDate", Long.toString(System.currentTimeMillis() - 2 * 86400000L));
		de.elvevio.android.kickitout.game.MyTeamHolder.getInstance().expire();
		Phone.restart();
		awaitNotification(RuntimeEnvironment.getApplication().getString(R.string.your_team_wants_to_play));
		// The app records in its preferences that this notification was shown.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(KickItOutApplication.PREFS_NAME, 0).getBoolean("NOTIFICATION_SHOWN", false));
	}

	@Test
	public void theWidgetShowsTheNextLeagueMatchAndTheLeagueTable() {
		BaseKickitoutActivity main = (BaseKickitoutActivity) StartTest.quickStart();
		String token = LoginTokenProvider.get();
		League open = null;
		// Takes the last league that has no country limit, fewer than 15 teams and no pass, so the
		// new team can join it.
		for (League l : main.getLeagues(0, "us", 0, 100))
			if (l.getCountries().isEmpty() && l.getTeamIds().size() < 15 && !l.needsPass())
				open = l;
		// A positive result means the registration succeeded; the league is then started on the
		// server so that it has fixtures.
		assertTrue(main.registerForLeague(open.getId()) > 0);
		CompetitionFunctions.startLeague(token);

		// the widget's alarm and its own update action start the update service
		shadowOf(AppWidgetManager.getInstance(main)).createWidget(KioAppWidgetProvider.class, R.layout.widget);
		// The widget's own update action is sent as a broadcast; the provider is expected to start
		// WidgetUpdateService.
		main.sendBroadcast(new Intent(main, KioAppWidgetProvider.class).setAction("de.elvevio.android.kickitout.widget.update"));
		Phone.idle(500);
		assertEquals(WidgetUpdateService.class.getName(), shadowOf(main.getApplication()).peekNextStartedService().getComponent().getClassName());
		// Robolectric's widget manager takes no update by provider name, so the service's views are applied here
		View widget = Robolectric.buildService(WidgetUpdateService.class).create().get().buildUpdate(main).apply(main, null);
		// The next match line must contain the team's name, and the league line must show the
		// chosen league's name.
		String myName = Phone.server().teamField(token, "name");
		assertTrue(((TextView) widget.findViewById(R.id.widget_match)).getText().toString().contains(myName));
		assertEquals(open.getName(), ((TextView) widget.findViewById(R.id.widget_league)).getText().toString());
		assertEquals(16, ((TextView) widget.findViewById(R.id.widget_table)).getText().toString().split("\n").length);
	}

	@Test
	public void aBuddyLinkInvitesThatTeamOnce() throws Exception {
		Activity main = StartTest.quickStart();
		String me = LoginTokenProvider.get();
		// The name gets a suffix from nanoTime so that repeated runs do not register a name that
		// is taken.
		String friend = TeamCsvWebservice.getInstance().registerTeam("Linked Friends " + System.nanoTime() % 100000, "blue",
				"white", "de", "1", "emu", "", 4, "", "");
		// Opening the buddy link for the friend's id lands on the main menu.
		Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kio://buddy/" + Phone.server().teamField(friend, "id")))
				.setClass(main, UriReceiverActivity.class));
		assertTrue(Phone.current instanceof MainMenuActivity);
		// the friend's phone confirms the invitation it got; a second one would be refused by the server
		assertTrue(TeamCsvWebservice.getInstance().confirmBuddyInvitation(friend, Long.parseLong(Phone.server().teamField(me, "id"))));
		// The buddy extra is removed from the intent once it has been handled.
		assertFalse(Phone.current.getIntent().hasExtra("buddy"));
	}

	@Test
	public void anActivationLinkActivatesTheOfficeOnceAcrossRefreshes() {
		Activity main = StartTest.quickStart();
		String token = LoginTokenProvider.get();
		// An office item is added and the inventory is reloaded before the activation link is
		// opened.
		Phone.server().addItem(token, "Office", "Office", "1", "0", "0", "0");
		CachedInventory.getInstance().updateInventoryFromServer();
		long cash = Long.parseLong(Phone.server().teamField(token, "cash"));
		Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kio://activate/KIO-OFFICE-2026")).setClass(main, UriReceiverActivity.class));
		for (int i = 0; i < 3; i++) { // the main menu refreshes (updateUI) on each resume
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(Phone.current);
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(Phone.current);
			Phone.idle(1500);
		}
		// Cash grew by exactly 5000 after three resumes, so the activation was paid out only once.
		assertEquals(cash + 5000, Long.parseLong(Phone.server().teamField(token, "cash")));
	}

	@Test
	public void aLeagueMatchStartVibratesThePhone() {
		StartTest.quickStart();
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		Phone.server().addEvent(LoginTokenProvider.get(), "LEAGUE_MATCH_START", "4711");
		// Waits up to 20 s for the vibrator to report 222 ms; the event is then expected to lead
		// to BeforeMatchActivity.
		assertTrue(Phone.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 222, 20000));
		assertTrue(Phone.follow(3000) instanceof BeforeMatchActivity);
	}
}
