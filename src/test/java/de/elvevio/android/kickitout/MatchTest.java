/*
 * Robolectric tests play friendlies and league matches through the app against the game server at
 * BaseCsvWebservice.ACTUAL_URL, with other() acting as a second team that calls server functions
 * directly. beforeMatch chains the shared path: quick start, Coach and Slotmachine items added and
 * the inventory reloaded, a home offer in the first lounge, then the before-match screen. Tests
 * then check GameState, MatchHistoryHolder, dialogs and the server's own match record, while
 * CompetitionFunctions and MatchFunctions set up league situations on the stub.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MatchHistoryHolder;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.webservice.BaseCsvWebservice;
import de.elvevio.android.transport.StringListHttpClient;

import stubs.gameserver.CompetitionFunctions;
import stubs.gameserver.MatchFunctions;

/** Friendlies in lounges and with buddies, before the match, the match result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchTest {

	/** Another team's phone: a call of the game server's function f with key/value pairs. */
	static List<String> other(String f, String... kv) throws Exception {
		// kv alternates keys and values: ("id", "7", "flags", "0") gives two parameters; an odd
		// count reads past the array's end.
		Map<String, String> p = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		// Callers mostly take element 0 of the returned list.
		return new StringListHttpClient(BaseCsvWebservice.ACTUAL_URL).callMultiResult(f, p);
	}

	static String otherTeam() throws Exception {
		// The nanoTime suffix makes each call's team name differ; element 0 is later passed as
		// that team's loginToken.
		return other("register", "teamName", "Opponents " + System.nanoTime(), "agb", "1").get(0);
	}

	static Activity quickStart() {
		return StartTest.quickStart();
	}

	/**
	 * Server id of the team behind a login token, as a string.
	 */
	static String id(String token) {
		return Phone.server().teamField(token, "id");
	}

	/** The lounge screen, its rows loaded. */
	static FriendlyLounges2Activity lounges(Activity main) {
		// Launches the lounge screen and waits up to 10000 for its list to hold a row.
		Activity a = Phone.launch(new android.content.Intent(main, FriendlyLounges2Activity.class));
		FriendlyLounges2Activity l = (FriendlyLounges2Activity) a;
		assertTrue(Phone.waitFor(() -> ((ViewGroup) l.findViewById(R.id.list)).getChildCount() > 0, 10000));
		return l;
	}

	/** Offers in the lounge row (0 = the bot lounge, the weakest) on the given side. */
	static void offer(FriendlyLounges2Activity l, int row, int button) {
		((ViewGroup) l.findViewById(R.id.list)).getChildAt(row).findViewById(button).performClick();
		// Lets the click's request reach the server before the next step.
		Phone.idle(500);
	}

	/** Quick start, then a home friendly in the bot lounge, then the before-match screen. */
	static BeforeMatchActivity beforeMatch() {
		Activity main = quickStart();
		String token = LoginTokenProvider.get();
		Phone.server().addItem(token, "Coach", "Coach", "1", "0", "0", "0", "0");
		Phone.server().addItem(token, "Slotmachine", "Slotmachine", "1", "0", "0", "0", "0");
		// Reloads the cached inventory so the app sees the new items before the lounge opens.
		CachedInventory.getInstance().updateInventoryFromServer();
		FriendlyLounges2Activity l = lounges(main);
		offer(l, 0, R.id.ButtonHome);
		// The before-match box shows once the server has found an opponent.
		assertTrue(Phone.waitFor(() -> l.findViewById(R.id.beforeMatchBox).isShown(), 15000));
		l.findViewById(R.id.ButtonBeforeMatch).performClick();
		Activity b = Phone.follow(3000);
		assertTrue("reached " + b, b instanceof BeforeMatchActivity);
		return (BeforeMatchActivity) b;
	}

	@Test
	public void loungeFriendlyFindsAnOpponentAndLeadsBeforeTheMatch() {
		BeforeMatchActivity b = beforeMatch();
		String opponent = ((TextView) b.findViewById(R.id.TextViewBeforeMatchTeam2)).getText().toString();
		// The bot lounge's opponent name starts with "Robo"; the message shows the actual name.
		assertTrue(opponent, opponent.startsWith("Robo"));
		assertEquals(Phone.server().teamField(LoginTokenProvider.get(), "name"),
				((TextView) b.findViewById(R.id.TextViewBeforeMatchTeam1)).getText().toString());
	}

	@Test
	public void buddyInvitationIsAcceptedOnTheInvitedSide() throws Exception {
		quickStart();
		String me = LoginTokenProvider.get(), buddy = otherTeam();
		// The buddy invites this team, t being its id; the server answers "1".
		assertEquals("1", other("invite", "loginToken", buddy, "t", id(me)).get(0));
		// The expected dialog text is the invitation template with $n replaced by the buddy's
		// name.
		String text = Phone.current.getString(R.string.messageBuddyFriendlyInvitation)
				.replace("$n", Phone.server().teamField(buddy, "name"));
		assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains(text), 15000));
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.ButtonOkay).performClick();
		Activity b = Phone.follow(3000);
		assertTrue("reached " + b, b instanceof BeforeMatchActivity);
		// The inviter is team 1, compared as a string against the numeric id.
		assertEquals(id(buddy), "" + GameState.getInstance().getCurrentMatch().getTeam1Id());
		// the inviting side hears that the opponent was found
		assertTrue(other("getEvents", "loginToken", buddy, "onlyUnread", "1", "generic", "0").toString()
				.contains("FOUND_FRIENDLY_OPPONENT|" + GameState.getInstance().getCurrentMatch().getId() + "|"));
	}

	@Test
	public void beforeTheMatchCoachActionSlotMachineAndReadyPlayTheMatch() {
		BeforeMatchActivity b = beforeMatch();
		ViewGroup actions = b.findViewById(R.id.coach_actions);
		// Waits until the first action row exists and shows its use button.
		assertTrue(Phone.waitFor(() -> actions.getChildCount() > 0 && actions.getChildAt(0).findViewById(R.id.use).isShown(), 10000));
		actions.getChildAt(0).findViewById(R.id.use).performClick();
		// used: no further action this match (one allowed before a match)
		assertTrue(Phone.waitFor(() -> !actions.getChildAt(0).findViewById(R.id.use).isShown(), 10000));
		assertTrue(actions.getChildAt(0).findViewById(R.id.used).isShown());
		// Used coach actions are counted per match id as a long key; exactly 1 here.
		assertEquals(Integer.valueOf(1), GameState.getInstance().getUsedCoachActions().get((long) GameState.getInstance().getCurrentMatch().getId()));

		b.findViewById(R.id.ButtonReady).performClick();
		Phone.idle(1000);
		// the slot machine came up (it hides itself again once the result is in)
		assertTrue(b.findViewById(R.id.slotmachine).getVisibility() != View.GONE);
		// The ready click is recorded in GameState for this match id.
		assertTrue(GameState.getInstance().isDeclaredReady(GameState.getInstance().getCurrentMatch().getId()));
		// follow(500) is retried inside waitFor until the result screen is current.
		assertTrue(Phone.waitFor(() -> Phone.follow(500) instanceof MatchResultActivity, 30000));
	}

	@Test
	public void matchResultReplaysTheEventsAndEntersTheHistory() throws Exception {
		BeforeMatchActivity b = beforeMatch();
		int matchId = GameState.getInstance().getCurrentMatch().getId();
		b.findViewById(R.id.ButtonReady).performClick();
		assertTrue(Phone.waitFor(() -> Phone.follow(500) instanceof MatchResultActivity, 30000));
		Activity r = Phone.current;
		// The back button appears once the replay ends, hence the long limit of 90000.
		assertTrue(Phone.waitFor(() -> r.findViewById(R.id.back).getVisibility() == View.VISIBLE, 90000));
		// The server's match record is split at '|'; fields 3 and 4 must match the shown "goals1 :
		// goals2".
		String[] m = other("getFriendly", "id", "" + matchId).get(0).split("\\|");
		assertEquals(m[3] + " : " + m[4], ((TextView) r.findViewById(R.id.TextViewMatchResult)).getText().toString());
		assertTrue(Phone.texts(r).contains(r.getString(R.string.finalwhistle).toUpperCase() + "!"));
		// The newest history entry is this match.
		assertEquals(matchId, MatchHistoryHolder.getMax(1).get(0).getId());
	}

	@Test
	public void lostLeagueUpsetBringsTheCoachInterview() {
		BaseKickitoutActivity main = (BaseKickitoutActivity) quickStart();
		String token = LoginTokenProvider.get();
		Phone.server().addItem(token, "Coach", "Coach", "1", "0", "0", "0", "0");
		CachedInventory.getInstance().updateInventoryFromServer();
		// Registers in the first league that is free to play, has no country limit, needs no pass,
		// has fewer than 16 teams and accepts the registration with a positive result; the loop
		// stops there.
		for (League l : main.getLeagues(0, "us", 0, 100))
			if (l.isFree2Play() && l.getCountries().isEmpty() && !l.needsPass() && l.getTeamIds().size() < 16 && main.registerForLeague(l.getId()) > 0)
				break;
		Phone.server().setTeamField(token, "day", "20");
		CompetitionFunctions.startLeague(token);
		// Morale before the match, so the interview's effect can be checked.
		int morale = Integer.parseInt(Phone.server().teamField(token, "morale"));
		assertTrue(MatchFunctions.leagueUpset(token) != null);
		assertTrue(Phone.waitFor(() -> Phone.follow(500) instanceof MatchResultActivity, 30000));
		assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.coach_interview_add_morale) != null, 90000));
		ShadowDialog.getLatestDialog().findViewById(R.id.coach_interview_add_morale).performClick();
		// Adding morale raises it by one, e.g. 3 becomes "4".
		assertTrue(Phone.waitFor(() -> Phone.server().teamField(token, "morale").equals("" + (morale + 1)), 10000));
	}

	@Test
	public void loungeClosedToWeakTeamsAndAnUnansweredOfferIsWithdrawn() {
		FriendlyLounges2Activity l = lounges(quickStart());
		ViewGroup list = l.findViewById(R.id.list);
		// Three lounges; row 0 is the bot lounge, row 2 the star lounge.
		assertEquals(3, list.getChildCount());
		assertTrue(!list.getChildAt(2).findViewById(R.id.ButtonHome).isShown()); // the star lounge wants Q 60
		offer(l, 1, R.id.ButtonHome);
		// The home offer in row 1 is pending until paired or withdrawn.
		assertTrue(GameState.getInstance().isCurrentlyOfferingFriendly());
		assertTrue(Phone.texts(l).contains(l.getString(R.string.pendingOffer)));
		// nobody answers within the lounge's maxWait: the offer is withdrawn and a new one may be made
		assertTrue(Phone.waitFor(() -> !GameState.getInstance().isCurrentlyOfferingFriendly(), 20000));
		Phone.idle(1000);
		assertTrue(!Phone.texts(l).contains(l.getString(R.string.pendingOffer)));
		// The row's home button is back, so a new offer can be made.
		assertTrue(((ViewGroup) l.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.ButtonHome).isShown());
	}

	@Test
	public void twoOffersArePairedAndTheMatchIsPlayedOnceBothAreReady() throws Exception {
		FriendlyLounges2Activity l = lounges(quickStart());
		String me = LoginTokenProvider.get(), rival = otherTeam();
		offer(l, 1, R.id.ButtonHome);
		// The rival places an away offer ("home" 0) in lounge 2; element 0 is the friendly's id,
		// used for the later server reads.
		String matchId = other("placeFriendlyOffer", "loginToken", rival, "lounge", "2", "home", "0").get(0);
		assertTrue(Phone.waitFor(() -> l.findViewById(R.id.beforeMatchBox).isShown(), 15000));
		assertEquals(Phone.server().teamField(me, "name"), ((TextView) l.findViewById(R.id.TextViewBeforeMatchTeam1)).getText().toString());
		String rivalName = Phone.server().teamField(rival, "name");
		// The opponent's name may arrive after the box shows, so it is waited for.
		assertTrue(Phone.waitFor(() -> rivalName.equals(((TextView) l.findViewById(R.id.TextViewBeforeMatchTeam2)).getText().toString()), 10000));
		l.findViewById(R.id.ButtonBeforeMatch).performClick();
		BeforeMatchActivity b = (BeforeMatchActivity) Phone.follow(3000);
		b.findViewById(R.id.ButtonReady).performClick();
		Phone.follow(5000);
		// Only this side is ready, so no result screen opens and the before-match screen stays
		// current.
		assertEquals(b, Phone.current);
		String m = other("getFriendly", "id", matchId).get(0);
		assertTrue(m, m.contains("|0|1|0|0|F|")); // not played, home ready
		// The rival declares ready too, which lets the match be played.
		other("notifyReady", "loginToken", rival, "id", matchId, "flags", "0");
		assertTrue(Phone.waitFor(() -> Phone.follow(500) instanceof MatchResultActivity, 30000));
	}

	@Test
	public void buddyInvitationDeclinedOrGone() throws Exception {
		quickStart();
		String me = LoginTokenProvider.get(), buddy = otherTeam();
		other("invite", "loginToken", buddy, "t", id(me));
		assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonCancel).performClick();
		// Polls the buddy's unread events for the denial; a failing call counts as not yet.
		assertTrue(Phone.waitFor(() -> {
			try {
				return other("getEvents", "loginToken", buddy, "onlyUnread", "1", "generic", "0").toString().contains("FRIENDLY_OFFER_DENIED");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// the other way round: this team's invitation is declined
		other("sendMessage", "loginToken", buddy, "subject", "FRIENDLY_OFFER_DENIED", "body", "", "target", id(me), "generic", "1");
		assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains(Phone.current.getString(R.string.friendly_offer_denied)), 15000));
		// an invitation whose inviter meanwhile plays elsewhere is gone: no match, the before-match screen closes
		other("invite", "loginToken", buddy, "t", id(me));
		// Kept so a dialog opened by the new invitation can be told apart from the current one.
		Dialog invitation = ShadowDialog.getLatestDialog();
		assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != invitation, 15000));
		// The buddy places an offer in lounge 1 before this team accepts, so the invitation no
		// longer holds.
		other("placeFriendlyOffer", "loginToken", buddy, "lounge", "1", "home", "1");
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOkay).performClick();
		Activity b = Phone.follow(3000);
		// The before-match screen opens but finishes at once, with no current match left.
		assertTrue(b instanceof BeforeMatchActivity && b.isFinishing());
		assertEquals(null, GameState.getInstance().getCurrentMatch());
	}

	@Test
	public void pairingHistoryShowsBeforeTheNextMatch() {
		BeforeMatchActivity b = beforeMatch();
		b.findViewById(R.id.ButtonReady).performClick();
		assertTrue(Phone.waitFor(() -> Phone.follow(500) instanceof MatchResultActivity, 30000));
		// The played match's goals, kept before the next match replaces the current one.
		int[] g = { GameState.getInstance().getCurrentMatch().getGoals1(), GameState.getInstance().getCurrentMatch().getGoals2() };
		FriendlyLounges2Activity l = lounges(Phone.current);
		offer(l, 0, R.id.ButtonHome);
		assertTrue(Phone.waitFor(() -> l.findViewById(R.id.beforeMatchBox).isShown(), 15000));
		l.findViewById(R.id.ButtonBeforeMatch).performClick();
		Activity next = Phone.follow(3000);
		// Expected prefix "History: 1 matches, W won, D" with W 1 on a home win and D 1 on a draw;
		// 2 : 1 gives "1 won, 0".
		String history = next.getString(R.string.history) + ": 1 " + next.getString(R.string.matches) + ", "
				+ (g[0] > g[1] ? 1 : 0) + " " + next.getString(R.string.won) + ", " + (g[0] == g[1] ? 1 : 0);
		assertTrue(Phone.texts(next).toString(), Phone.waitFor(() -> ((TextView) next.findViewById(R.id.TextViewBeforeMatchHistory)).getText().toString().startsWith(history), 5000));
	}
}
