/*
 * Robolectric tests that drive the app's competition screens end to end against the game server
 * reached through Phone.server(), checking both what the screens show and what the server
 * recorded. Each test calls start() for a fresh team, then moves through screens by tapping views
 * that the find/collect tree walk or inDialogs locates, and uses Phone.follow and Phone.waitFor to
 * wait for the next activity or a condition. State outlives a single test in the singletons
 * (TournamentState, GameState, MyTeamHolder, CachedInventory, EventMessageQueue) and in
 * Phone.launched, so start() must pause old screens and clear tournament and match state before
 * anything else. League tests set the team's "day" field on the server before
 * CompetitionFunctions.startLeague, so the schedule and cup start from a chosen point.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import de.elvevio.android.kickitout.adapter.LeagueScheduleCompleteAdapter;
import de.elvevio.android.kickitout.adapter.ScorerListAdapter;
import de.elvevio.android.kickitout.adapter.TableAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;

import stubs.gameserver.CompetitionFunctions;

/** Tournament lounge, a league's screen with today's match, leagues (join, browse) and organizing a tournament. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompetitionTest {

	/**
	 * Signs up through the lounge for the tournament listed as Beginners Cup, lands on its
	 * tournament screen, and then reads the team's cash from the server, not from the app,
	 * expecting 99000 after the signup.
	 */
	@Test
	public void loungeSignsUpForATournament() {
		BaseKickitoutActivity main = start();
		Activity lounge = openFromMenuPopup(main, R.string.leagues);
		assertTrue("reached " + lounge, lounge instanceof TournamentLoungeActivity);
		// The assertion fails unless Phone.waitFor reports the name shown within 10000 ms; the
		// lounge list fills after the screen opens.
		assertTrue(Phone.waitFor(() -> Phone.texts(lounge).contains("Beginners Cup"), 10000));
		// Every row carries a signup button, but rows the team may not join hide theirs, so only a
		// shown one is taken: the first in tree order.
		View signup = find(lounge.getWindow().getDecorView(), v -> v.getId() == R.id.ButtonSignupTournament && v.isShown());
		signup.performClick();
		Activity t = Phone.follow(5000);
		assertTrue("reached " + t, t instanceof TournamentActivity);
		assertTrue(Phone.waitFor(() -> Phone.texts(t).contains("Beginners Cup"), 10000));
		assertEquals("99000", Phone.server().teamField(LoginTokenProvider.get(), "cash"));
	}

	/** Rows the team may not join hide their button and show the limit; the server refuses them too. */
	@Test
	public void loungeEntryRulesRefuse() {
		BaseKickitoutActivity main = start();
		Activity lounge = openFromMenuPopup(main, R.string.leagues);
		ListView list = (ListView) find(lounge.getWindow().getDecorView(), v -> v instanceof ListView);
		// Rows arrive after the screen opens, so at least six must be present before the loop
		// reads them; the message carries the list and its count for a failing run.
		assertTrue(list + " " + list.getAdapter().getCount(), Phone.waitFor(() -> list.getAdapter().getCount() >= 6, 10000));
		List<String> joinable = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row per position, so each row is
			// read without waiting for the ListView to lay out its children.
			View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
			if (row.findViewById(R.id.ButtonSignupTournament).getVisibility() == View.VISIBLE)
				joinable.add(name);
			if (name.equals("Masters Cup"))
				assertTrue(((TextView) row.findViewById(R.id.tournamentinfo1)).getText().toString().contains(lounge.getString(R.string.minQ)));
			if (name.equals("Champions Trophy"))
				assertTrue(((TextView) row.findViewById(R.id.tournamentinfo1)).getText().toString().contains(lounge.getString(R.string.needsPass)));
		}
		joinable.removeIf(n -> n.startsWith("Cup of")); // organized by other teams
		// The comparison is against an ordered list, so the three joinable names must come in
		// adapter order, and no other visible row may remain.
		assertEquals(List.of("Beginners Cup", "Club Cup", "Weekend Cup"), joinable);
		BaseKickitoutActivity l = (BaseKickitoutActivity) lounge;
		// registerForTournament returns 0 on a refusal and the tournament's id on success, so the
		// server's rules are checked here apart from the hidden buttons.
		assertEquals(0, l.registerForTournament(103)); // strength
		assertEquals(0, l.registerForTournament(104)); // pass
		assertEquals(0, l.registerForTournament(105)); // entry fee
		assertEquals(101, l.registerForTournament(101));
		// Order matters: 106 is asked only after 101 has already succeeded, and 102 then still
		// succeeds.
		assertEquals(0, l.registerForTournament(106)); // not free-to-play: one a day
		assertEquals(102, l.registerForTournament(102));
		// The pass names Champions Trophy and expires an hour (3600000 ms) from now; with it, 104,
		// refused above, is accepted.
		Phone.server().addItem(LoginTokenProvider.get(), "Tournament Access Pass", "Pass", "0", "Champions Trophy",
				Long.toString(System.currentTimeMillis() + 3600000));
		assertEquals(104, l.registerForTournament(104));
	}

	/**
	 * Joins an open league, moves the server to a league day, starts the league, and checks the
	 * league pages and what the Continue button does.
	 */
	@Test
	public void leagueShowsTableMatchesScorersAndContinueReadiesTodaysMatch() throws Exception {
		BaseKickitoutActivity main = start();
		String token = LoginTokenProvider.get();
		int league = joinOpenLeague(main);
		Phone.server().setTeamField(token, "day", "20"); // the second league day
		CompetitionFunctions.startLeague(token);
		MyTeamHolder.getInstance().expire();
		tap(main.getWindow().getDecorView(), main.getString(R.string.leagues));
		Phone.follow(5000);
		TournamentActivity t = (TournamentActivity) launched(TournamentActivity.class);
		ViewPager pager = t.findViewById(R.id.pager);
		// The pager is set to page 2 and given 2000 ms so its lists can fill; rows() then tells
		// the lists apart by adapter class, wherever the pager placed them.
		pager.setCurrentItem(2);
		Phone.idle(2000);
		assertEquals(16, rows(pager, TableAdapter.class));
		assertEquals(240, rows(pager, LeagueScheduleCompleteAdapter.class));
		assertTrue(rows(pager, ScorerListAdapter.class) > 0);
		View go = t.findViewById(R.id.ButtonContinue);
		assertTrue(go.isEnabled());
		// Clearing the current match first means the wait below succeeds only if the click itself
		// produced a match.
		GameState.getInstance().setCurrentMatch(null);
		go.performClick();
		assertTrue(Phone.waitFor(() -> GameState.getInstance().getCurrentMatch() != null, 10000));
		Match m = GameState.getInstance().getCurrentMatch();
		assertEquals(2, m.getRound());
		// The team may be either side of the match, so either ready flag set to "1" is enough.
		assertTrue("1".equals(m.get("team1ready")) || "1".equals(m.get("team2ready")));
		Phone.idle(500);
		List<String> started = new ArrayList<>();
		// Each call removes one recorded activity start from Robolectric's queue, so the loop
		// drains it until null and keeps every class name.
		for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			started.add(i.getComponent().getClassName());
		assertTrue(started.toString(), started.contains(BeforeMatchActivity.class.getName()));
		assertEquals(league, TournamentState.getInstance().getMyCurrentTournament(TournamentState.TournamentType.LEAGUE).getId());
		// With the server on day 21, notifyReady for the same league returns null, in contrast
		// with the league day above.
		Phone.server().setTeamField(token, "day", "21"); // no league match that day
		assertNull(TournamentCsvWebservice.getInstance().notifyReady(token, league));
	}

	/** The team's league match is about to start while the app holds no tournament: the start takes the app to the match. */
	@Test
	public void tournamentStartTakesTheAppToTheMatch() throws Exception {
		BaseKickitoutActivity main = start();
		String token = LoginTokenProvider.get();
		int league = joinOpenLeague(main);
		Phone.server().setTeamField(token, "day", "13"); // the first league day
		CompetitionFunctions.startLeague(token);
		// A non-null answer shows the server accepted the ready notice for day 13.
		assertNotNull(TournamentCsvWebservice.getInstance().notifyReady(token, league)); // kick-off in a minute
		// No current tournament is held yet, so reaching the match below has to come from the
		// event alone.
		assertNull(TournamentState.getInstance().getCurrentTournament());
		// The TOURNAMENT_START event carries the league id as its text; the app gets up to 20000
		// ms to pick it up and set a current match.
		Phone.server().addEvent(token, "TOURNAMENT_START", Integer.toString(league));
		assertTrue(Phone.waitFor(() -> GameState.getInstance().getCurrentMatch() != null, 20000));
		assertTrue(Phone.follow(3000) instanceof BeforeMatchActivity);
		assertEquals(league, TournamentState.getInstance().getCurrentTournament().getId());
	}

	/** The league's cup, drawn when the league starts: the main menu's cup entry shows its matches. */
	@Test
	public void leagueCupOpensFromTheMenu() {
		BaseKickitoutActivity main = start();
		String token = LoginTokenProvider.get();
		int league = joinOpenLeague(main);
		Phone.server().setTeamField(token, "day", "20"); // after the first cup day
		CompetitionFunctions.startLeague(token);
		// The old screens are paused before the restart, so their regular jobs stop before the new
		// menu takes over.
		pauseAll();
		Activity menu = Phone.restart(); // the next start rejoins the running league and cup
		tap(menu.getWindow().getDecorView(), main.getString(R.string.leagueCup));
		Phone.follow(5000);
		TournamentActivity t = (TournamentActivity) launched(TournamentActivity.class);
		// The cup's name is the league's name followed by " Cup".
		String cup = main.getLeague(league).getName() + " Cup";
		assertTrue(Phone.texts(t).toString(), Phone.waitFor(() -> Phone.texts(t).contains(cup), 15000));
		// the first round played, the second drawn
		assertTrue(Phone.waitFor(() -> scheduleSizes(t.findViewById(R.id.pager)).contains(12), 15000));
	}

	@Test
	public void leaguesJoinOneAndBrowseAnother() {
		BaseKickitoutActivity main = start();
		Activity a = Phone.launch(new android.content.Intent(main, LeaguesActivity.class));
		// A new team belongs to no league, so the hint is the sign that the screen has loaded.
		assertTrue(Phone.waitFor(() -> a.findViewById(R.id.TextViewNoLeagueHint).isShown(), 10000));
		a.findViewById(R.id.ButtonJoinLeague).performClick();
		assertTrue(Phone.waitFor(() -> inDialogs(v -> v.getId() == R.id.ButtonRegisterForLeague) != null, 10000));
		// The dialog can list several register buttons; the first enabled one in tree order is
		// clicked.
		inDialogs(v -> v.getId() == R.id.ButtonRegisterForLeague && v.isEnabled()).performClick();
		assertTrue(Phone.waitFor(() -> a.findViewById(R.id.FrameLayoutMyLeague).isShown(), 15000));
		String name = Phone.server().teamField(LoginTokenProvider.get(), "name");
		assertTrue(Phone.waitFor(() -> Phone.texts(a).contains(name), 10000));
		// another league by its definition, division and group
		a.findViewById(R.id.ButtonOtherLeagues).performClick();
		assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains("Liga Brasil"), 10000));
		// The row is the parent of the matching name view, so the division buttons searched next
		// belong to that league alone.
		View row = (View) inDialogs(v -> v.getId() == R.id.leaguename && "Liga Brasil".equals(((TextView) v).getText().toString())).getParent();
		// contentEquals compares the button's CharSequence text with "1" without building a
		// String.
		find(row.findViewById(R.id.divisions), v -> v instanceof Button && "1".contentEquals(((Button) v).getText())).performClick();
		assertTrue(Phone.waitFor(() -> Phone.texts(a).stream().anyMatch(s -> s.contains("Liga Brasil")), 15000));
	}

	/** A league cup for which the server has no league: the screen shows no league and offers joining one. */
	@Test
	public void leagueCupWithoutLeagueShowsNoLeague() {
		BaseKickitoutActivity main = start();
		// Asks for the cup of league 999999, which the server does not know.
		main.showLeagueCup(999999, 0);
		Activity a = Phone.follow(3000);
		assertTrue(Phone.waitFor(() -> a.findViewById(R.id.ButtonJoinLeague).isShown(), 10000));
		assertTrue(a.findViewById(R.id.TextViewNoLeagueHint).isShown());
	}

	/** Events queued while the app was away are handled once the leagues screen is back. */
	@Test
	public void leaguesHandlesEventsQueuedWhileAway() {
		BaseKickitoutActivity main = start();
		Activity a = Phone.launch(new android.content.Intent(main, LeaguesActivity.class));
		assertTrue(Phone.waitFor(() -> a.findViewById(R.id.TextViewNoLeagueHint).isShown(), 10000));
		// While paused, the screen gets no lifecycle calls, so the join and the queued event below
		// happen without it seeing them.
		pauseAll(); // the app goes to the background
		// Joins directly through the server call rather than through the paused screen.
		joinOpenLeague(main);
		EventMessageQueue.getInstance().enqueue(EventType.JOINED_LEAGUE);
		// Resuming the screen is what lets it read the queued JOINED_LEAGUE event and switch to
		// showing its league.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		assertTrue(Phone.waitFor(() -> a.findViewById(R.id.FrameLayoutMyLeague).isShown(), 10000));
	}

	/** The join dialog's closed leagues name the rule they break: country, full, licence; the server refuses them. */
	@Test
	public void joinDialogTellsWhyALeagueIsClosed() {
		BaseKickitoutActivity main = start();
		Activity a = Phone.launch(new android.content.Intent(main, LeaguesActivity.class));
		assertTrue(Phone.waitFor(() -> a.findViewById(R.id.ButtonJoinLeague).isShown(), 10000));
		a.findViewById(R.id.ButtonJoinLeague).performClick();
		assertTrue(Phone.waitFor(() -> inDialogs(v -> v.getId() == R.id.ButtonRegisterForLeague) != null, 10000));
		List<View> closed = new ArrayList<>();
		// Only disabled register buttons inside the dialog's container are collected: these are
		// the closed leagues.
		collect(inDialogs(v -> v.getId() == R.id.container), v -> v.getId() == R.id.ButtonRegisterForLeague && !v.isEnabled(), closed);
		for (View b : closed) {
			// View.performClick runs the click listener even on a disabled view, which is how each
			// closed league's warning dialog is raised.
			b.performClick();
			Phone.idle(1000);
		}
		List<String> shown = Phone.dialogTexts();
		// All three warnings must be among the texts of the shown dialogs, so the closed leagues
		// must cover each rule at least once.
		for (int warning : new int[] { R.string.warn_wrong_country, R.string.warn_league_full, R.string.warn_need_pass })
			assertTrue(shown.toString(), shown.contains(main.getString(warning)));
		// Applies the same three rules, with the 16-team limit, to every league returned, and
		// expects the server to refuse each league that breaks one.
		for (League l : main.getLeagues(0, "us", 0, 100))
			if (!l.getCountries().isEmpty() || l.getTeamIds().size() >= 16 || l.needsPass())
				assertEquals(l.getName(), 0, main.registerForLeague(l.getId()));
	}

	@Test
	public void ticketOrganizesATournament() {
		BaseKickitoutActivity main = start();
		String token = LoginTokenProvider.get();
		// The ticket is added on the server and the cached inventory refreshed, so the inventory
		// screen lists it.
		Phone.server().addItem(token, "Tournament Ticket", "Tournament Ticket", "0");
		CachedInventory.getInstance().updateInventoryFromServer();
		Activity inv = Phone.launch(new android.content.Intent(main, InventoryActivity.class));
		((ViewPager) inv.findViewById(R.id.pager)).setCurrentItem(3); // paperwork
		Phone.idle(1000);
		List<ListView> lists = new ArrayList<>();
		collect(inv.findViewById(R.id.pager), v -> v instanceof ListView, lists);
		for (ListView l : lists)
			for (int i = 0; i < l.getAdapter().getCount(); i++) {
				View row = l.getAdapter().getView(i, null, l);
				// Each row carries its InventoryEntity under TAGKEY_ITEM; rows whose "pet" value
				// is Tournament Ticket are clicked.
				if ("Tournament Ticket".equals(((InventoryEntity) row.getTag(R.id.TAGKEY_ITEM)).get("pet")))
					l.performItemClick(row, i, i);
			}
		// The click opens a dialog whose Use button leads to the organizer form.
		inDialogs(v -> v.getId() == R.id.ButtonUse).performClick();
		Activity o = Phone.follow(3000);
		assertTrue("reached " + o, o instanceof OrganizeTournamentActivity);
		((CheckBox) o.findViewById(R.id.CheckBoxInviteSelf)).setChecked(true);
		// a cleared range field: the form says the tournament cannot start and lets the player try again
		((TextView) o.findViewById(R.id.EditTextPrestigeFrom)).setText("");
		o.findViewById(R.id.start).performClick();
		assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains(o.getString(R.string.tournament_problem)), 5000));
		// The start button stays enabled after the failed attempt, so the same form can be sent
		// again.
		assertTrue(o.findViewById(R.id.start).isEnabled());
		inDialogs(v -> v.getId() == R.id.ButtonOkay).performClick();
		((TextView) o.findViewById(R.id.EditTextPrestigeFrom)).setText("0");
		o.findViewById(R.id.start).performClick();
		assertTrue(Phone.follow(5000) instanceof TournamentActivity);
		// A tournament organized by a team is named "Cup of " plus the team's name, the same
		// prefix the lounge test drops.
		assertEquals("Cup of " + Phone.server().teamField(token, "name"), TournamentState.getInstance().getCurrentTournament().getName());
		CachedInventory.getInstance().updateInventoryFromServer();
		// Organizing consumes the ticket: after a refresh the inventory has no entity of that
		// type.
		assertEquals(null, CachedInventory.getInstance().findInventoryEntityByType("Tournament Ticket"));
	}

	/** The organizer picks a buddy on the buddy list; the buddies-only tournament lets the buddy sign up. */
	@Test
	public void ticketInvitesABuddy() throws Exception {
		BaseKickitoutActivity main = start();
		String token = LoginTokenProvider.get();
		// registerTeam returns the new team's token, used below with teamField and the register
		// calls; the nanoTime suffix varies the name between runs.
		String buddy = TeamCsvWebservice.getInstance().registerTeam("Buddy " + System.nanoTime() % 100000, "blue", "white",
				"de", "1", "emu", "", 4, "", "");
		int buddyId = Integer.parseInt(Phone.server().teamField(buddy, "id"));
		// The buddy sends the invitation and the organizer confirms it with its own token, so the
		// two teams end up buddies before the form opens.
		TeamCsvWebservice.getInstance().sendBuddyInvitation(buddy, main.getTeam().getId());
		TeamCsvWebservice.getInstance().confirmBuddyInvitation(token, buddyId);
		Phone.server().addItem(token, "Tournament Ticket", "Tournament Ticket", "0");
		CachedInventory.getInstance().updateInventoryFromServer();
		Activity o = Phone.launch(new android.content.Intent(main, OrganizeTournamentActivity.class));
		// The right arrow of the type spinner moves to the next type.
		o.findViewById(R.id.spinnerType).findViewById(R.id.FBButtonRight).performClick(); // buddies only
		((CheckBox) o.findViewById(R.id.CheckBoxInviteSelf)).setChecked(true);
		o.findViewById(R.id.buddies).performClick();
		Activity b = Phone.follow(3000);
		assertTrue("reached " + b, b instanceof BuddyActivity);
		assertTrue(Phone.waitFor(() -> find(b.getWindow().getDecorView(), v -> v.getId() == R.id.checkbox && v.isShown()) != null, 10000));
		find(b.getWindow().getDecorView(), v -> v.getId() == R.id.checkbox).performClick();
		b.findViewById(R.id.ButtonOkay).performClick();
		Phone.idle(1000);
		// The buddy screen's result is handed to the organizer screen by hand, with
		// BuddyActivity's result code and intent, as onActivityResult would receive it.
		shadowOf(o).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		o.findViewById(R.id.start).performClick();
		assertTrue(Phone.follow(5000) instanceof TournamentActivity);
		int t = TournamentState.getInstance().getCurrentTournament().getId();
		// Success returns the tournament's id, so the buddy's signup is accepted.
		assertEquals(t, TournamentCsvWebservice.getInstance().registerTeamForTournament(buddy, t, "1"));
	}

	/** The organizer invites the own clan's members; the clan-only tournament lets a member sign up, no one else. */
	@Test
	public void ticketInvitesTheClanMembers() throws Exception {
		start();
		String token = LoginTokenProvider.get();
		String member = TeamCsvWebservice.getInstance().registerTeam("Member " + System.nanoTime() % 100000, "blue", "white",
				"de", "1", "emu", "", 4, "", "");
		String other = TeamCsvWebservice.getInstance().registerTeam("Other " + System.nanoTime() % 100000, "red", "white",
				"de", "1", "emu", "", 4, "", "");
		// The clan abbreviation is "C" plus up to three digits from nanoTime.
		String abbr = "C" + System.nanoTime() % 1000;
		Phone.server().foundClan(token, abbr, "Organizers");
		// The member joins the clan through the server field only, without going through the app.
		Phone.server().setTeamField(member, "clan", abbr);
		Phone.server().addItem(token, "Tournament Ticket", "Tournament Ticket", "0");
		BaseKickitoutActivity main = (BaseKickitoutActivity) Phone.restart(); // the app learns of the clan
		Activity o = Phone.launch(new android.content.Intent(main, OrganizeTournamentActivity.class));
		o.findViewById(R.id.spinnerType).findViewById(R.id.FBButtonRight).performClick(); // invited only
		((CheckBox) o.findViewById(R.id.CheckBoxInviteSelf)).setChecked(true);
		assertTrue(Phone.waitFor(() -> o.findViewById(R.id.inviteClan).isShown(), 10000));
		o.findViewById(R.id.inviteClan).performClick();
		// Inviting the clan fills buddyList with one entry: the single member set up above.
		assertTrue(Phone.waitFor(() -> ((ViewGroup) o.findViewById(R.id.buddyList)).getChildCount() == 1, 10000));
		o.findViewById(R.id.start).performClick();
		assertTrue(Phone.follow(5000) instanceof TournamentActivity);
		int t = TournamentState.getInstance().getCurrentTournament().getId();
		// A team outside the clan is refused with 0, while the member gets the tournament's id.
		assertEquals(0, TournamentCsvWebservice.getInstance().registerTeamForTournament(other, t, "1"));
		assertEquals(t, TournamentCsvWebservice.getInstance().registerTeamForTournament(member, t, "1"));
	}

	// ---- helpers ----

	/**
	 * A new team. The screens of an earlier test are paused as a phone pauses what it leaves (else their regular
	 * jobs go on), and the app's tournament state of the earlier team is dropped (it outlives the team).
	 */
	private static BaseKickitoutActivity start() {
		// Pausing runs before the quick start, so jobs of the earlier test's screens are stopped
		// before the new team exists.
		pauseAll();
		BaseKickitoutActivity main = (BaseKickitoutActivity) StartTest.quickStart();
		// Reset only after the new team starts, so nothing of the earlier team's tournaments is
		// left for the screens opened next.
		TournamentState.getInstance().reset();
		GameState.getInstance().setCurrentMatch(null);
		main.setWithSound(false); // the success sound's player is null under Robolectric
		return main;
	}

	private static void pauseAll() {
		// Walks every activity in Phone.launched; pausing one that is already paused throws a
		// RuntimeException, which is swallowed so the loop reaches the rest.
		for (Activity a : Phone.launched)
			try {
				InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
			} catch (RuntimeException e) {
				// already paused
			}
	}

	private static int joinOpenLeague(BaseKickitoutActivity a) {
		// Takes the first league returned that is free to play, open to all countries, needs no
		// pass and has fewer than 16 teams; registering must return a positive value.
		for (League l : a.getLeagues(0, "us", 0, 100))
			if (l.isFree2Play() && l.getCountries().isEmpty() && !l.needsPass() && l.getTeamIds().size() < 16) {
				assertTrue(a.registerForLeague(l.getId()) > 0);
				return l.getId();
			}
		// Fails the test when no returned league passes all four checks.
		throw new AssertionError("no open league");
	}

	/** Opens the main menu popup (menu key) and taps the entry with that label. */
	private static Activity openFromMenuPopup(Activity main, int label) {
		// The menu key is sent straight to onKeyDown, and the idle gives the popup time to show
		// before inDialogs looks for it.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Phone.idle(500);
		tap(inDialogs(v -> v.getId() == R.id.PopupTable), main.getString(label));
		return Phone.follow(5000);
	}

	/** Taps the icon of the menu entry labelled text. */
	private static void tap(View root, String text) {
		// The label is a MenuText TextView with exactly this text; the tappable icon is the first
		// ImageButton under the label's parent.
		View label = find(root, v -> v instanceof TextView && v.getId() == R.id.MenuText && text.equals(((TextView) v).getText().toString()));
		assertNotNull(text, label);
		find((View) label.getParent(), v -> v instanceof ImageButton).performClick();
		// The pause lets the tap's work, such as starting a screen, run before the caller goes on.
		Phone.idle(1500);
	}

	private static int rows(View pager, Class<?> adapter) {
		// Takes the first ListView whose adapter is an instance of the class; a subclass adapter
		// matches too.
		View list = find(pager, v -> v instanceof ListView && adapter.isInstance(((ListView) v).getAdapter()));
		assertNotNull(adapter.getSimpleName(), list);
		return ((ListView) list).getAdapter().getCount();
	}

	private static List<Integer> scheduleSizes(View pager) {
		List<ListView> lists = new ArrayList<>();
		// The pager can hold several schedule lists; each one's row count is returned in tree
		// order.
		collect(pager, v -> v instanceof ListView && ((ListView) v).getAdapter() instanceof LeagueScheduleCompleteAdapter, lists);
		List<Integer> sizes = new ArrayList<>();
		for (ListView l : lists)
			sizes.add(l.getAdapter().getCount());
		return sizes;
	}

	private static View inDialogs(Predicate<View> p) {
		// Looks through the dialogs Robolectric recorded as shown, skips those no longer showing,
		// and returns the first match in the first dialog that has one, or null if none does.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && find(d.getWindow().getDecorView(), p) != null)
				return find(d.getWindow().getDecorView(), p);
		return null;
	}

	private static Activity launched(Class<?> cls) {
		// Returns the first launched activity of that class in Phone.launched's order, and fails
		// the test with the whole list when there is none.
		for (Activity a : Phone.launched)
			if (cls.isInstance(a))
				return a;
		throw new AssertionError(cls + " not launched: " + Phone.launched);
	}

	private static View find(View v, Predicate<View> p) {
		// The first match in a depth-first walk that visits a parent before its children and
		// children in index order; the whole tree is still walked.
		List<View> out = new ArrayList<>();
		collect(v, p, out);
		return out.isEmpty() ? null : out.get(0);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> void collect(View v, Predicate<View> p, List<T> out) {
		// The unchecked cast holds only if the predicate accepts views of type T; otherwise the
		// error shows up later when the caller reads from the list.
		if (p.test(v))
			out.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), p, out);
	}
}
