/*
 * Drives the app under Robolectric through its social screens, while other teams act as the other
 * players. Those teams are registered through the app's own web services against the stub game
 * server. Each test starts a new phone with StartTest.quickStart and uses the other teams' tokens
 * to place server-side state such as offers, invitations, clan applications, matches and events.
 * It then opens a main-menu screen with open and polls with Phone.waitFor until the screen
 * reflects that state. The helpers tap, find, dialog and yes act on view trees and the latest
 * dialog, and tile maps a server message to its tile. Outcomes are checked on screen and on the
 * server through teamField and the inbox.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.TeamAndPlace;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.InventoryItemVisualizer;

import stubs.gameserver.GameServer;

/** Messages, buddies, clans, other teams, achievements, top lists, statistics, feedback and the Facebook page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialTest {
	/**
	 * Shared by every test in the class and bumped once per registration, so names built in one
	 * run keep differing even when the nano-time part repeats.
	 */
	private static int teams;

	// ---- the other players (their phones talk to the server through the app's own web services) ----

	private static String register(String name) throws Exception {
		// Makes sure the stub server runs before the web service is called on the test thread.
		Phone.server();
		// String concatenation joins the numbers as text: for "Buyer", a nano-time remainder of
		// 4217 and a counter of 0, this gives "Buyer 42170". The token returned is the key that
		// every other helper takes.
		return TeamCsvWebservice.getInstance().registerTeam(name + " " + System.nanoTime() % 100000 + (teams++), "blue",
				"white", "de", "1", "emu", "", 4, "", "");
	}

	/**
	 * Reads the team's numeric id from the server by token; parseInt throws if the field is not a
	 * number.
	 */
	private static int id(String token) {
		return Integer.parseInt(Phone.server().teamField(token, "id"));
	}

	private static String name(String token) {
		return Phone.server().teamField(token, "name");
	}

	/**
	 * Reads the team's non-generic messages with that team's own token, the way its phone would.
	 */
	private static List<TeamMessage> inbox(String token) throws Exception {
		return EventsCsvWebService.getInstance().getAllNonGenericMessages(token);
	}

	/**
	 * True as soon as other appears among the buddies the service returns for token (asked with
	 * 100); false after a full scan.
	 */
	private static boolean buddies(String token, int other) throws Exception {
		for (TeamBuddy b : TeamCsvWebservice.getInstance().getBuddies(token, 100))
			if (b.getBuddyId() == other)
				return true;
		return false;
	}

	// ---- the player's side ----

	/** Taps the main menu entry with this label and follows to the screen it opens. */
	private static Activity open(Activity main, int label) {
		// The menu lives on a page of the main screen that is not always showing; when hmenu is
		// absent, the screen swipes to it and the animation gets 1.5 s.
		if (main.findViewById(R.id.hmenu) == null) {
			((MainMenuActivity) main).right2left(null); // swipe to the page with the menu
			Phone.idle(1500);
		}
		ViewGroup menu = main.findViewById(R.id.hmenu);
		// Every entry whose MenuText equals the label is clicked, with no break. If none matches,
		// nothing is clicked and follow returns whichever activity is current.
		for (int i = 0; i < menu.getChildCount(); i++) {
			ViewGroup entry = (ViewGroup) menu.getChildAt(i);
			if (((TextView) entry.findViewById(R.id.MenuText)).getText().toString().equals(main.getString(label)))
				entry.getChildAt(0).performClick();
		}
		// Returns the activity reached once nothing new has started for 3 s.
		return Phone.follow(3000);
	}

	/** Clicks the button of the view tree with this text, then lets its animation end. */
	private static void tap(View root, String text) {
		// Takes the first match in depth-first order. The failure message lists the visible texts
		// of the tree to show what was there instead.
		View b = find(root, text);
		assertNotNull(text + " not in " + Phone.texts(root), b);
		b.performClick();
		Phone.idle(1000);
	}

	/**
	 * Unlike Phone's text collection, this ignores visibility, so a hidden TextView with the text
	 * matches too.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	/**
	 * The most recently shown dialog; callers rely on their preceding click having shown a new
	 * one.
	 */
	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Confirms the latest dialog's question, then gives 1.5 s for the request it sends.
	 */
	private static void yes() {
		dialog().findViewById(R.id.ButtonY).performClick();
		Phone.idle(1500);
	}

	/**
	 * Polls up to 8 s for a showing dialog with exactly this text.
	 */
	private static boolean shown(String text) {
		return Phone.waitFor(() -> Phone.dialogTexts().contains(text), 8000);
	}

	/**
	 * The first cached player that is not set up; fails the test if every player is in the setup.
	 */
	private static Player benchPlayer() {
		for (Player p : MyPlayersHolder.getInstance().getCachedPlayers())
			if (!p.isSetup())
				return p;
		throw new AssertionError("no bench player");
	}

	/**
	 * Bids as buyer for the seller's player, with the buyer's own id and name from the server.
	 */
	private static void offer(String buyer, int seller, Player p, long bid) throws Exception {
		PlayerCsvWebservice.getInstance().placeOfferForPlayer(buyer, p.getId(), seller, bid, id(buyer), name(buyer), 1000,
				p.getName());
	}

	// ---- 1. messages ----

	@Test
	public void inboxAcceptsAnOfferABuddyInvitationAndAClanApplication() throws Exception {
		// quickStart leaves the phone on the main screen with a team whose token
		// LoginTokenProvider returns.
		Activity main = StartTest.quickStart();
		String me = LoginTokenProvider.get();
		String buyer = register("Buyer"), friend = register("Friend"), applicant = register("Applicant");
		// The clan exists only on the server, so the restart that follows is what lets the app
		// fetch a team that already has it.
		Phone.server().foundClan(me, "ABC", "Alphabet");
		main = Phone.restart(); // the founder's app starts with the clan
		Player p = benchPlayer();
		offer(buyer, id(me), p, 5000);
		TeamCsvWebservice.getInstance().sendBuddyInvitation(friend, id(me));
		TeamCsvWebservice.getInstance().applyForMembership(applicant, "ABC", id(me), id(applicant), name(applicant), 0);

		Activity messages = open(main, R.string.messages);
		ViewGroup tiles = messages.findViewById(R.id.container);
		// Three tiles are expected: the offer, the buddy invitation and the clan application,
		// loaded in the background.
		assertTrue(Phone.waitFor(() -> tiles.getChildCount() == 3, 12000));
		String accept = messages.getString(R.string.accept), sent = messages.getString(R.string.message_sent);
		assertTrue(Phone.texts(tile(tiles, "APPLY")).toString(), Phone.texts(tile(tiles, "APPLY")).contains(
				name(applicant) + " (team id " + id(applicant) + ", prestige 0) wants to join clan ABC."));
		act(tile(tiles, "APPLY"), accept);
		// Accepting the application is checked on the server, where the applicant's clan field
		// becomes the abbreviation.
		assertTrue(Phone.waitFor(() -> "ABC".equals(Phone.server().teamField(applicant, "clan")), 12000));
		View invitation = tile(tiles, "BUDDY_INVITATION");
		// The tile's team button opens the inviting team's profile; follow picks up the activity
		// it starts.
		act(invitation, messages.getString(R.string.team)); // first a look at the inviting team
		Activity team = Phone.follow(3000);
		assertTrue("reached " + team, team instanceof OtherTeamActivity);
		assertTrue(Phone.waitFor(() -> Phone.texts(team).contains(name(friend)), 10000));
		// The tile still shows its buttons from the first act, so a single tap reaches accept.
		tap(invitation, accept); // the tile's second tap reads the team id again
		assertTrue(shown(sent));
		assertTrue(buddies(me, id(friend)));
		dialog().dismiss();
		act(tile(tiles, "OFFER"), accept);
		yes(); // the offer asks first
		assertTrue(shown(sent));
		// Worked through: the seller starts at 100000 (as the refusal test also asserts) and gains
		// the 5000 bid, giving 105000. The buyer loses it, 100000 − 5000 = 95000.
		assertEquals("105000", Phone.server().teamField(me, "cash"));
		assertEquals("95000", Phone.server().teamField(buyer, "cash"));
		// Only the PLAYER_SOLD notices may remain; the three handled messages are gone.
		assertEquals(0, inbox(me).stream().filter(m -> !m.get("subject").startsWith("PLAYER_SOLD")).count());
	}

	@Test
	public void inboxFiltersByTagAndDeletesOneOrAll() throws Exception {
		Activity main = StartTest.quickStart();
		String me = LoginTokenProvider.get(), other = register("Other");
		// A bid of 100 and two invitations give three tiles, exactly one of them an offer.
		offer(other, id(me), benchPlayer(), 100);
		TeamCsvWebservice.getInstance().sendBuddyInvitation(other, id(me));
		TeamCsvWebservice.getInstance().sendBuddyInvitation(register("Third"), id(me));
		Activity messages = open(main, R.string.messages);
		ViewGroup tiles = messages.findViewById(R.id.container);
		assertTrue(Phone.waitFor(() -> tiles.getChildCount() == 3, 12000));
		View offers = messages.findViewById(R.id.messagefilter_offer);
		// The offer filter toggles: the first click leaves the single offer tile, the second
		// restores all three.
		offers.performClick();
		assertEquals(1, tiles.getChildCount());
		offers.performClick(); // again: no filter
		assertEquals(3, tiles.getChildCount());

		// The first click opens the tile's buttons, so its remove button can be clicked; the
		// deletion is checked in the server inbox.
		tiles.getChildAt(0).performClick();
		tiles.getChildAt(0).findViewById(R.id.ButtonRemove).performClick();
		assertTrue(Phone.waitFor(() -> inboxSize(me) == 2, 12000));
		// Delete-all asks first; the idle lets the question appear before yes answers it.
		messages.findViewById(R.id.ButtonDeleteAll).performClick();
		Phone.idle(1000);
		yes();
		assertTrue(Phone.waitFor(() -> inboxSize(me) == 0, 12000));
	}

	/** The message's tile (found by the message id it is tagged with). */
	private static View tile(ViewGroup tiles, String subject) throws Exception {
		// Walks the inbox and the tiles together. A tile matches when its TAGKEY_MESSAGE tag
		// equals the message id as a Long, so a tag of another type never matches. With two
		// messages of one subject, the first in inbox order that has a tile wins.
		for (TeamMessage m : inbox(LoginTokenProvider.get()))
			for (int i = 0; i < tiles.getChildCount(); i++)
				if (subject.equals(m.get("subject")) && Long.valueOf(m.getId()).equals(tiles.getChildAt(i).getTag(R.id.TAGKEY_MESSAGE)))
					return tiles.getChildAt(i);
		throw new AssertionError(subject + " not shown");
	}

	/** Opens the tile's buttons and taps one. */
	private static void act(View tile, String button) {
		// The first click opens the tile's buttons; tap then clicks the named one and waits out
		// the animation.
		tile.performClick();
		tap(tile, button);
	}

	/**
	 * Turns the checked exception into an unchecked one so the inbox can be read inside waitFor's
	 * BooleanSupplier.
	 */
	private static int inboxSize(String token) {
		try {
			return inbox(token).size();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void declinedOfferAndApplicationAreAnsweredAndAnOfferBeyondTheBuyersCashIsRefused() throws Exception {
		Activity main = StartTest.quickStart();
		String me = LoginTokenProvider.get(), buyer = register("Buyer"), applicant = register("Applicant");
		Phone.server().foundClan(me, "XYZ", "Last letters");
		main = Phone.restart();
		// The bid is far above the buyer's cash, so accepting must fail.
		offer(buyer, id(me), benchPlayer(), 1000000); // more than the buyer's cash
		TeamCsvWebservice.getInstance().applyForMembership(applicant, "XYZ", id(me), id(applicant), name(applicant), 0);
		Activity messages = open(main, R.string.messages);
		ViewGroup tiles = messages.findViewById(R.id.container);
		// APPLY and OFFER are expected; on timeout the message shows what the screen held.
		assertTrue(Phone.texts(messages).toString(), Phone.waitFor(() -> tiles.getChildCount() == 2, 12000)); // APPLY, OFFER
		View offer = tile(tiles, "OFFER"), apply = tile(tiles, "APPLY");
		act(offer, messages.getString(R.string.accept));
		yes();
		assertTrue(shown(messages.getString(R.string.offer_not_enough_cash)));
		dialog().dismiss();
		// The refused sale leaves the seller's cash at its starting 100000.
		assertEquals("100000", Phone.server().teamField(me, "cash"));

		// The offer tile is still open from act. Deny asks for confirmation, unlike denying the
		// application.
		tap(offer, messages.getString(R.string.deny));
		yes();
		act(apply, messages.getString(R.string.deny));
		// My inbox empties once both are answered; the buyer then holds a REFUSAL and the
		// applicant one answer.
		assertTrue(Phone.waitFor(() -> inboxSize(me) == 0, 12000));
		List<String> answers = new ArrayList<>();
		for (TeamMessage m : inbox(buyer))
			answers.add(m.get("subject"));
		assertTrue(answers.toString(), answers.contains("REFUSAL"));
		assertTrue(Phone.waitFor(() -> inboxSize(applicant) == 1, 12000));
		// The denied applicant's clan field on the server stays empty.
		assertEquals("", Phone.server().teamField(applicant, "clan"));
	}

	// ---- 2. buddies ----

	@Test
	public void buddySearchedByNameIsInvitedAndShownOnceConfirmed() throws Exception {
		Activity main = StartTest.quickStart();
		String me = LoginTokenProvider.get(), friend = register("Pal");
		Activity buddies = open(main, R.string.buddies);
		// Add-buddy opens a text-entry dialog; the idle lets it show before its field is filled.
		buddies.findViewById(R.id.btnAddBuddy).performClick();
		Phone.idle(1000);
		((EditText) dialog().findViewById(R.id.textentry)).setText(name(friend));
		dialog().findViewById(R.id.ButtonOkay).performClick();
		// The confirmation question carries the team name in place of $n.
		assertTrue(shown(buddies.getString(R.string.reallyInvite).replace("$n", name(friend))));
		yes();
		assertTrue(shown(buddies.getString(R.string.message_sent)));
		// The friend's inbox shows the invitation as its first message.
		assertEquals("BUDDY_INVITATION", inbox(friend).get(0).get("subject"));

		// The friend confirms on the server. The open buddy list picks this up without any tap,
		// which is why the test waits up to 15 s.
		TeamCsvWebservice.getInstance().confirmBuddyInvitation(friend, id(me));
		assertTrue(Phone.waitFor(() -> Phone.texts(buddies).contains(name(friend)), 15000));
	}

	@Test
	public void unknownNameIsNotFoundAndASecondInvitationIsRefused() throws Exception {
		Activity main = StartTest.quickStart();
		String friend = register("Mate");
		// A second invitation to the same team is refused by the service, which returns false.
		assertTrue(TeamCsvWebservice.getInstance().sendBuddyInvitation(friend, id(LoginTokenProvider.get())));
		assertFalse(TeamCsvWebservice.getInstance().sendBuddyInvitation(friend, id(LoginTokenProvider.get())));
		Activity buddies = open(main, R.string.buddies);
		buddies.findViewById(R.id.btnAddBuddy).performClick();
		Phone.idle(1000);
		((EditText) dialog().findViewById(R.id.textentry)).setText("No such team");
		dialog().findViewById(R.id.ButtonOkay).performClick();
		// The not-found message repeats the searched text in place of $n.
		assertTrue(shown(buddies.getString(R.string.teamNotFound).replace("$n", "No such team")));
	}

	@Test
	public void bumpingPhonesMakesBuddiesAndInactiveBuddiesAreRemoved() throws Exception {
		// The shadow sensor manager gets an accelerometer before the phone starts.
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Activity main = StartTest.quickStart();
		String me = LoginTokenProvider.get(), bumper = register("Bumper"), gone = register("Gone");
		// The invitation and its confirmation make the gone team a buddy from the start.
		TeamCsvWebservice.getInstance().sendBuddyInvitation(gone, id(me));
		TeamCsvWebservice.getInstance().confirmBuddyInvitation(me, id(gone));
		Activity buddies = open(main, R.string.buddies);
		assertTrue(Phone.waitFor(() -> Phone.texts(buddies).contains(name(gone)), 10000));

		// the other phone bumps, then this one: the search dialog is open and the phone is shaken
		TeamCsvWebservice.getInstance().createBumpBuddyInvitation(bumper, System.currentTimeMillis());
		// The bump the other phone made is stamped with the current time. The search dialog must
		// then be open when this phone is shaken.
		buddies.findViewById(R.id.btnAddBuddy).performClick();
		Phone.idle(500);
		// Two readings 20 ms apart by their nanosecond timestamps, with x jumping from 0 to 15
		// while z stays at 9.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, 9 }).setTimestamp(1000000000L).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 15, 0, 9 }).setTimestamp(1020000000L).build());
		// The bumper shows in the list, and the server records the friendship from the bumper's
		// side too.
		assertTrue(Phone.waitFor(() -> Phone.texts(buddies).contains(name(bumper)), 15000));
		assertTrue(buddies(bumper, id(me)));

		// Marks the buddy gone on the server. Remove-inactive asks, and only that buddy
		// disappears.
		Phone.server().setTeamState(gone, GameServer.TeamState.GONE);
		buddies.findViewById(R.id.btnRemoveInactive).performClick();
		Phone.idle(1000);
		yes();
		assertTrue(Phone.waitFor(() -> !Phone.texts(buddies).contains(name(gone)), 10000));
		assertTrue(buddies(me, id(bumper)));
		assertFalse(buddies(me, id(gone)));
	}

	// ---- 3. clans ----

	private static int position(ListView list, String abbr) {
		// The list's items are Clans; returns −1 when the abbreviation is not among them.
		for (int i = 0; i < list.getCount(); i++)
			if (abbr.equals(((Clan) list.getItemAtPosition(i)).getAbbreviation()))
				return i;
		return -1;
	}

	@Test
	public void clanIsListedAppliedToJoinedAndLeft() throws Exception {
		String founder = register("Founder");
		Phone.server().foundClan(founder, "FCB", "Founders");
		Activity main = StartTest.quickStart();
		String me = LoginTokenProvider.get();
		Activity clans = open(main, R.string.clans);
		ListView list = (ListView) ((ViewPager) clans.findViewById(R.id.pager)).getChildAt(0);
		assertTrue(Phone.waitFor(() -> position(list, "FCB") >= 0, 12000));
		// The selection scrolls the row into the laid-out children. performItemClick takes a child
		// index relative to the first visible row, e.g. position 12 with row 10 first visible
		// gives child 2.
		list.setSelection(position(list, "FCB"));
		Phone.idle(500);
		list.performItemClick(list.getChildAt(position(list, "FCB") - list.getFirstVisiblePosition()), 0, 0);
		Phone.idle(1000);
		// The details dialog loads its member list in the background, so the founder's name is
		// awaited.
		Dialog details = dialog();
		assertTrue(Phone.waitFor(() -> Phone.texts(details.getWindow().getDecorView()).contains(name(founder)), 12000));
		details.findViewById(R.id.ButtonApply).performClick();
		Phone.idle(500);
		yes();
		assertTrue(shown(clans.getString(R.string.message_sent)));
		TeamMessage apply = inbox(founder).get(0);
		assertEquals("APPLY", apply.get("subject"));

		// the founder accepts: the open screen shows the own clan and its challenge (the members' match counts twice)
		Phone.server().addPlayedMatch(me, founder, 1, 0);
		// The match is recorded before the founder accepts. The 10% checked below comes from the
		// clan challenge counting it twice.
		TeamCsvWebservice.getInstance().addTeamToMyClan(founder, "FCB", id(me));
		String member = clans.getString(R.string.clan_member_of) + " FCB";
		// The screen has to find out about the membership itself, so the wait is long.
		assertTrue(Phone.waitFor(() -> Phone.texts(clans).contains(member), 30000));
		assertTrue(Phone.waitFor(() -> Phone.texts(clans).contains("10%"), 12000));
		// the member leaves: the screen shows no clan again
		clans.findViewById(R.id.clan_abbr).performClick();
		// Tapping the clan abbreviation opens the clan dialog, whose leave button asks for
		// confirmation.
		Phone.idle(1000);
		dialog().findViewById(R.id.ButtonLeaveClan).performClick();
		Phone.idle(500);
		yes();
		assertTrue(Phone.waitFor(() -> !Phone.texts(clans).contains(member), 30000));
		// With no clan, the screen shows its no-clan info in place of the clan.
		assertTrue(clans.findViewById(R.id.no_clan_info).isShown());
	}

	@Test
	public void aClanFoundedWithTheItemIsShownItsFounderCannotLeaveAndTheListTypesFilterTheClans() throws Exception {
		Phone.server().foundClan(register("Neighbour"), "NBR", "Neighbours"); // the app caches a clan list without its own clan
		Activity main = StartTest.quickStart();
		String me = LoginTokenProvider.get();
		// The item is placed on the server. The RELOAD_INVENTORY event is what makes the app fetch
		// it, and the wait ends when the cached inventory counts one.
		Phone.server().addItem(me, "Clan Foundation", "Clan Foundation", "");
		Phone.server().addEvent(me, "RELOAD_INVENTORY", "");
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().countInventoryEntityByType("Clan Foundation") == 1, 10000));
		// ClubTest's helpers reach the inventory and tap the clan-foundation item, whose use
		// button opens the founding form.
		BaseKickitoutActivity inventory = (BaseKickitoutActivity) ClubTest.open(main, 2, R.string.inventory);
		ClubTest.tapItem(inventory, 6, InventoryItemVisualizer.getName(inventory, "Clan Foundation"));
		ClubTest.click(dialog().findViewById(R.id.ButtonUse), 500);
		((EditText) dialog().findViewById(R.id.clan_abbr)).setText("OWN");
		((EditText) dialog().findViewById(R.id.clan_name)).setText("Own clan");
		((EditText) dialog().findViewById(R.id.clan_descr)).setText("Ours");
		dialog().findViewById(R.id.ButtonOkay).performClick();
		// Founding is confirmed through the app's cached team, which then carries the new
		// abbreviation.
		assertTrue(Phone.waitFor(() -> "OWN".equals(MyTeamHolder.getInstance().getCachedTeam().getClan()), 10000));
		inventory.finish();
		Activity clans = open(main, R.string.clans);
		assertTrue(Phone.waitFor(() -> Phone.texts(clans).contains(clans.getString(R.string.clan_founder) + " - OWN"), 12000));
		clans.findViewById(R.id.clan_abbr).performClick();
		Phone.idle(1000);
		// The founder's clan dialog offers neither leaving nor applying.
		assertEquals(View.GONE, dialog().findViewById(R.id.ButtonLeaveClan).getVisibility());
		assertEquals(View.GONE, dialog().findViewById(R.id.ButtonApply).getVisibility());
		// Even the service call to leave does not remove the founder; the server keeps the clan.
		TeamCsvWebservice.getInstance().leaveClan(me);
		assertEquals("OWN", Phone.server().teamField(me, "clan"));
		// The newcomer list type includes the new clan, while the champions type lists none.
		assertTrue(TeamCsvWebservice.getInstance().getClans(me, "newcomer11").stream().anyMatch(c -> "OWN".equals(c.getAbbreviation())));
		assertTrue(TeamCsvWebservice.getInstance().getClans(me, "clanchampions").isEmpty());
	}

	// ---- 4. another team ----

	@Test
	public void otherTeamsProfileShowsInfoInventoryAndAchievements() throws Exception {
		Activity main = StartTest.quickStart();
		String other = register("Visited");
		TeamCsvWebservice.getInstance().sendBuddyInvitation(other, id(LoginTokenProvider.get()));
		TeamCsvWebservice.getInstance().confirmBuddyInvitation(LoginTokenProvider.get(), id(other));
		Activity buddies = open(main, R.string.buddies);
		// Waits for the name anywhere in the tree, visible or not, since find ignores visibility.
		assertTrue(Phone.waitFor(() -> find(buddies.getWindow().getDecorView(), name(other)) != null, 10000));
		((ListView) buddies.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.emblem).performClick();
		// The emblem of the first buddy row opens that team's profile activity.
		Activity team = Phone.follow(3000);
		assertTrue("reached " + team, team instanceof OtherTeamActivity);
		// info with the stadium from the team's inventory, then the achievements page
		assertTrue(Phone.waitFor(() -> Phone.texts(team).contains(name(other)) && Phone.texts(team).toString().contains("Aschenplatz"), 10000));
		((ViewPager) team.findViewById(R.id.pager)).setCurrentItem(3);
		// Page 3 of the profile's pager holds the achievements.
		assertTrue(Phone.waitFor(() -> Phone.texts(team).contains("Matches played"), 10000));
	}

	@Test
	public void playedMatchesShowInTheHeadToHeadTheAchievementsAndTheHighestResults() throws Exception {
		Activity main = StartTest.quickStart();
		String me = LoginTokenProvider.get(), rival = register("Rival");
		// Worked from my side: 0:5 lost and 2:1 won, so two matches, one win, no draw and one
		// loss.
		Phone.server().addPlayedMatch(rival, me, 5, 0);
		Phone.server().addPlayedMatch(me, rival, 2, 1);
		MatchPairingStats pairing = MatchCsvWebservice.getInstance().getPairingStats(id(me), id(rival));
		assertEquals(List.of(2, 1, 0, 1), List.of(pairing.getMatchesCount(), pairing.getWinCount(), pairing.getRemisCount(), pairing.getLostCount()));
		((BaseKickitoutActivity) main).showOtherTeam(id(rival));
		// showOtherTeam starts the profile activity, and follow launches it.
		Activity team = Phone.follow(3000);
		assertTrue(Phone.waitFor(() -> Phone.texts(team).toString().contains(" 5:0 (2:0)") && Phone.texts(team).toString().contains(" 2:1 (1:0)"), 10000));
		((ViewPager) team.findViewById(R.id.pager)).setCurrentItem(3);
		// The rival's five goals show as a silver goals-scored achievement.
		assertTrue(Phone.waitFor(() -> Phone.texts(team).contains("Goals scored - Silver"), 10000));

		Activity achievements = open(main, R.string.achievements);
		achievements.findViewById(R.id.ButtonArchivist).performClick();
		Activity stats = Phone.follow(3000);
		((ViewPager) stats.findViewById(R.id.pager)).setCurrentItem(Settings.ARCHIVIST_PAGES.length - 1); // highest results
		// The highest results list both matches with the same scores as the profile.
		assertTrue(Phone.waitFor(() -> Phone.texts(stats).toString().contains(" 5:0 (2:0)") && Phone.texts(stats).toString().contains(" 2:1 (1:0)"), 10000));
	}

	// ---- 5. achievements, top lists, statistics ----

	@Test
	public void achievementsLeadToTheStatisticsWithTheStrengthChart() throws Exception {
		Activity main = StartTest.quickStart();
		// two days of stored statistics (the server's daily NEW_ITEMS event records them)
		Phone.server().addEvent(LoginTokenProvider.get(), "NEW_ITEMS", "");
		// Each event gets 6 s so the app can handle it before the next one arrives.
		Phone.idle(6000);
		Phone.server().addEvent(LoginTokenProvider.get(), "NEW_ITEMS", "");
		Phone.idle(6000);
		Activity achievements = open(main, R.string.achievements);
		// Waits until the three achievements are listed.
		assertTrue(Phone.waitFor(() -> Phone.texts(achievements).containsAll(List.of("Matches played", "Matches won", "Goals scored")), 12000));
		achievements.findViewById(R.id.ButtonArchivist).performClick();
		Activity stats = Phone.follow(3000);
		assertTrue("reached " + stats, stats instanceof StatsActivity);
		// The graph view must both exist and be shown.
		assertTrue(Phone.waitFor(() -> stats.findViewById(R.id.graph) != null && stats.findViewById(R.id.graph).isShown(), 12000));
	}

	@Test
	public void topListsRankTheTeamsByTheirValue() throws Exception {
		// The veteran registers before this phone's team, which the veterans list must reflect.
		String veteran = register("Veteran");
		Activity main = StartTest.quickStart();
		Activity top = open(main, R.string.toplists);
		// The top-list screen shows its type label once loaded.
		assertTrue(Phone.waitFor(() -> Phone.texts(top).contains(top.getString(R.string.toplisttype_q)), 12000));
		List<TeamAndPlace> cash = ((BaseKickitoutActivity) top).getTopList("cash");
		// From index 1 on, each entry's place is its index plus one (index 1 is place 2), and cash
		// never rises down the list. The first entry's place is not checked.
		for (int i = 1; i < cash.size(); i++) {
			assertEquals(i + 1, cash.get(i).getPlace());
			assertTrue(cash.get(i - 1).getCash() >= cash.get(i).getCash());
		}
		List<String> veterans = new ArrayList<>();
		// The veteran must appear, and rank ahead of this phone's team.
		for (TeamAndPlace t : ((BaseKickitoutActivity) top).getTopList("veterans"))
			veterans.add(t.getName());
		assertTrue(veterans.indexOf(name(veteran)) >= 0);
		assertTrue(veterans.indexOf(name(veteran)) < veterans.indexOf(name(LoginTokenProvider.get())));
	}

	// ---- 6. feedback and the Facebook page ----

	@Test
	public void feedbackIsSentAndAnEmptyTextIsRefused() {
		Activity main = StartTest.quickStart();
		Activity feedback = open(main, R.string.faq);
		// The bug-report button shows a dialog, which is closed so the send button can be clicked.
		feedback.findViewById(R.id.ButtonBugreport).performClick();
		Phone.idle(500);
		dialog().dismiss();
		// Sending with no text shows no confirmation.
		feedback.findViewById(R.id.ButtonSend).performClick();
		Phone.idle(1500);
		assertFalse(Phone.dialogTexts().contains(feedback.getString(R.string.feedback_sent)));
		((EditText) feedback.findViewById(R.id.EditTextFeedback)).setText("The ball is square");
		feedback.findViewById(R.id.ButtonSend).performClick();
		assertTrue(shown(feedback.getString(R.string.feedback_sent)));
	}

	@Test
	public void facebookHandsThePageToTheBrowser() {
		Activity main = StartTest.quickStart();
		((MainMenuActivity) main).right2left(null);
		// Swipes to the menu page and clicks the entry's first child, the way open does.
		Phone.idle(1500);
		View entry = find(main.findViewById(R.id.hmenu), main.getString(R.string.facebook));
		((ViewGroup) entry.getParent()).getChildAt(0).performClick();
		Phone.idle(1500);
		// This activity is built here rather than through Phone.follow, so the browser intent it
		// starts stays queued and can be read below.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity fb = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
		Phone.launched.add(fb); // the next phone pauses it (it finishes at once, but stays resumed here)
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().startsWith("https://www.facebook.com/"));
		assertTrue(fb.isFinishing());
	}
}
