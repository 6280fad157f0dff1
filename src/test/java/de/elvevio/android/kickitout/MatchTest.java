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
import de.elvevio.android.kickitout.webservice.BaseCsvWebservice;
import de.elvevio.android.transport.StringListHttpClient;

import stubs.gameserver.MatchFunctions;

/** Friendlies in lounges and with buddies, before the match, the match result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchTest {

	/** Another team's phone: a call of the game server's function f with key/value pairs. */
	static List<String> other(String f, String... kv) throws Exception {
		Map<String, String> p = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return new StringListHttpClient(BaseCsvWebservice.ACTUAL_URL).callMultiResult(f, p);
	}

	static String otherTeam() throws Exception {
		return other("register", "teamName", "Opponents " + System.nanoTime(), "agb", "1").get(0);
	}

	/** A new phone holds no current match either (the app's statics outlive a test). */
	static Activity quickStart() {
		GameState.getInstance().setCurrentMatch(null);
		return StartTest.quickStart();
	}

	static String id(String token) {
		return Phone.server().teamField(token, "id");
	}

	/** The lounge screen, its rows loaded. */
	static FriendlyLounges2Activity lounges(Activity main) {
		Activity a = Phone.launch(new android.content.Intent(main, FriendlyLounges2Activity.class));
		FriendlyLounges2Activity l = (FriendlyLounges2Activity) a;
		assertTrue(Phone.waitFor(() -> ((ViewGroup) l.findViewById(R.id.list)).getChildCount() > 0, 10000));
		return l;
	}

	/** Offers in the lounge row (0 = the bot lounge, the weakest) on the given side. */
	static void offer(FriendlyLounges2Activity l, int row, int button) {
		((ViewGroup) l.findViewById(R.id.list)).getChildAt(row).findViewById(button).performClick();
		Phone.idle(500);
	}

	/** Quick start, then a home friendly in the bot lounge, then the before-match screen. */
	static BeforeMatchActivity beforeMatch() {
		Activity main = quickStart();
		String token = LoginTokenProvider.get();
		MatchFunctions.giveItem(token, "Coach");
		MatchFunctions.giveItem(token, "Slotmachine");
		CachedInventory.getInstance().updateInventoryFromServer();
		FriendlyLounges2Activity l = lounges(main);
		offer(l, 0, R.id.ButtonHome);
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
		assertTrue(opponent, opponent.startsWith("Robo"));
		assertEquals(Phone.server().teamField(LoginTokenProvider.get(), "name"),
				((TextView) b.findViewById(R.id.TextViewBeforeMatchTeam1)).getText().toString());
	}

	@Test
	public void buddyInvitationIsAcceptedOnTheInvitedSide() throws Exception {
		quickStart();
		String me = LoginTokenProvider.get(), buddy = otherTeam();
		assertEquals("1", other("invite", "loginToken", buddy, "t", id(me)).get(0));
		String text = Phone.current.getString(R.string.messageBuddyFriendlyInvitation)
				.replace("$n", Phone.server().teamField(buddy, "name"));
		assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains(text), 15000));
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.ButtonOkay).performClick();
		Activity b = Phone.follow(3000);
		assertTrue("reached " + b, b instanceof BeforeMatchActivity);
		assertEquals(id(buddy), "" + GameState.getInstance().getCurrentMatch().getTeam1Id());
		// the inviting side hears that the opponent was found
		assertTrue(other("getEvents", "loginToken", buddy, "onlyUnread", "1", "generic", "0").toString()
				.contains("FOUND_FRIENDLY_OPPONENT|" + GameState.getInstance().getCurrentMatch().getId() + "|"));
	}

	@Test
	public void beforeTheMatchCoachActionSlotMachineAndReadyPlayTheMatch() {
		BeforeMatchActivity b = beforeMatch();
		ViewGroup actions = b.findViewById(R.id.coach_actions);
		assertTrue(Phone.waitFor(() -> actions.getChildCount() > 0 && actions.getChildAt(0).findViewById(R.id.use).isShown(), 10000));
		actions.getChildAt(0).findViewById(R.id.use).performClick();
		// used: no further action this match (one allowed before a match)
		assertTrue(Phone.waitFor(() -> !actions.getChildAt(0).findViewById(R.id.use).isShown(), 10000));
		assertEquals(Integer.valueOf(1), GameState.getInstance().getUsedCoachActions().get((long) GameState.getInstance().getCurrentMatch().getId()));

		b.findViewById(R.id.ButtonReady).performClick();
		Phone.idle(1000);
		assertEquals(View.VISIBLE, b.findViewById(R.id.slotmachine).getVisibility());
		assertTrue(GameState.getInstance().isDeclaredReady(GameState.getInstance().getCurrentMatch().getId()));
		assertTrue(Phone.waitFor(() -> Phone.follow(500) instanceof MatchResultActivity, 30000));
	}

	@Test
	public void matchResultReplaysTheEventsAndEntersTheHistory() throws Exception {
		BeforeMatchActivity b = beforeMatch();
		int matchId = GameState.getInstance().getCurrentMatch().getId();
		b.findViewById(R.id.ButtonReady).performClick();
		assertTrue(Phone.waitFor(() -> Phone.follow(500) instanceof MatchResultActivity, 30000));
		Activity r = Phone.current;
		assertTrue(Phone.waitFor(() -> r.findViewById(R.id.back).getVisibility() == View.VISIBLE, 90000));
		String[] m = other("getFriendly", "id", "" + matchId).get(0).split("\\|");
		assertEquals(m[3] + " : " + m[4], ((TextView) r.findViewById(R.id.TextViewMatchResult)).getText().toString());
		assertTrue(Phone.texts(r).contains(r.getString(R.string.finalwhistle).toUpperCase() + "!"));
		assertEquals(matchId, MatchHistoryHolder.getMax(1).get(0).getId());
	}
}
