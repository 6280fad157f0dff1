/*
 * Robolectric tests of the transfer list and the scout screens, each starting from a freshly
 * quick-started team. Server state is arranged with Phone.server() and with the stub
 * TransferFunctions, which offers players, sets the squad size and brings the scout back. The
 * screens are then driven by tapping views, and the outcome is checked on the server through owns
 * and in the app's caches. Transfer-list pages are found by the mode string of their adapter
 * instead of by pager position, and rows() drops the adapter's trailing load-more row. yes and
 * warning read the latest dialog, so each must follow the tap that opened that dialog.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.TransferListAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.tools.GUITools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubs.gameserver.TransferFunctions;

/** Transfer list (search, tabs, buying, its locks and refusals) and scouting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferTest {

	/** Taps a main-menu entry by its label (on the first page, else on the next page the player swipes to). */
	static Activity open(Activity main, int label) {
		// The label is first looked for on the page that is shown.
		View button = menuButton(main.getWindow().getDecorView(), main.getString(label));
		if (button == null) {
			((MainMenuActivity) main).right2left(null);
			Phone.idle(1500);
			button = menuButton(main.getWindow().getDecorView(), main.getString(label));
		}
		button.performClick();
		return Phone.follow(3000);
	}

	static View menuButton(View v, String label) {
		if (!(v instanceof ViewGroup))
			return null;
		ViewGroup g = (ViewGroup) v;
		TextView text = g.findViewById(R.id.MenuText);
		// A group matches only when the MenuText is its direct child, which the parent check
		// enforces because findViewById also finds deeper views. The first ImageButton among that
		// group's children is then returned.
		if (text != null && text.getParent() == g && label.contentEquals(text.getText()))
			for (int i = 0; i < g.getChildCount(); i++)
				if (g.getChildAt(i) instanceof ImageButton)
					return g.getChildAt(i);
		// The search recurses into each child; a child that yields a hit is searched a second time
		// to return the result.
		for (int i = 0; i < g.getChildCount(); i++)
			if (menuButton(g.getChildAt(i), label) != null)
				return menuButton(g.getChildAt(i), label);
		return null;
	}

	static Activity mainMenu() {
		// The newest MainMenuActivity is found by walking the launched list from its end.
		for (int i = Phone.launched.size() - 1; ; i--)
			if (Phone.launched.get(i) instanceof MainMenuActivity)
				return Phone.launched.get(i);
	}

	/**
	 * Returns null when the page's view is not created. ViewPager keeps only the pages next to the
	 * current one, so the tests set the current item before reading a distant tab.
	 */
	static ListView page(Activity a, String mode) {
		ViewPager pager = a.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof ListView && ((ListView) pager.getChildAt(i)).getAdapter() instanceof TransferListAdapter
					&& mode.equals(((TransferListAdapter) ((ListView) pager.getChildAt(i)).getAdapter()).getMode()))
				return (ListView) pager.getChildAt(i);
		return null;
	}

	static List<TransferlistEntry> rows(ListView lv) {
		List<TransferlistEntry> out = new ArrayList<>();
		TransferListAdapter a = (TransferListAdapter) lv.getAdapter();
		// When more entries can be loaded, the last adapter row is the load-more row, not an
		// entry: a count of 21 gives 20 entries.
		for (int i = 0; i < a.getCount() - (a.isThereMore() ? 1 : 0); i++)
			out.add(a.getItem(i));
		return out;
	}

	static TransferlistEntry row(ListView lv, Predicate<TransferlistEntry> p) {
		for (TransferlistEntry e : rows(lv))
			if (p.test(e))
				return e;
		throw new AssertionError("no such row in " + rows(lv));
	}

	/** Taps the row's buy button; answers whether it was enabled. */
	static boolean tapBuy(ListView lv, TransferlistEntry e) {
		// The entry's index in rows() is its adapter position. The row is built detached, just for
		// its button.
		View button = lv.getAdapter().getView(rows(lv).indexOf(e), null, lv).findViewById(R.id.ButtonBuyPlayer);
		button.performClick();
		Phone.idle(500);
		// performClick runs the listener even on a disabled button, which is how a lock's warning
		// dialog appears; the result tells whether a lock applied.
		return button.isEnabled();
	}

	static void yes() {
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonY).performClick();
		Phone.idle(1000);
	}

	static String warning() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
	}

	static boolean owns(String token, int playerId) {
		// The player is owned when the stub's owner record equals this team's id.
		return Phone.server().teamField(token, "id").equals(TransferFunctions.ownerOf(playerId));
	}

	@Test
	public void searchAndBuyOnTheTransferList() {
		Activity main = StartTest.quickStart();
		String token = LoginTokenProvider.get();
		TransferlistActivity tl = (TransferlistActivity) open(main, R.string.transferlist);
		ListView all = page(tl, "tlist_type_all");
		assertTrue(Phone.waitFor(() -> !rows(all).isEmpty(), 10000));
		// Before any search, the first page lists only keepers.
		for (TransferlistEntry e : rows(all))
			assertEquals("GOAL", e.getPlayerPosition());

		tl.findViewById(R.id.buttonSearch).performClick();
		Phone.idle(1000);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((FBSpinner) dlg.findViewById(R.id.spinnerPosition)).setSelection(5);
		EditText qmin = dlg.findViewById(R.id.qmin), qmax = dlg.findViewById(R.id.qmax);
		qmax.setText("250");
		// The max-Q field caps entries at 199.
		assertEquals("199", qmax.getText().toString());
		qmin.setText("20");
		qmax.setText("35");
		dlg.findViewById(R.id.buttonGo).performClick();
		assertTrue(Phone.waitFor(() -> !rows(all).isEmpty() && "ATTACKER".equals(rows(all).get(0).getPlayerPosition()), 10000));
		for (TransferlistEntry e : rows(all))
			assertTrue(e + "", "ATTACKER".equals(e.getPlayerPosition()) && e.getQ() >= 20 && e.getQ() <= 35);

		// The first row with no lock reasons is bought.
		TransferlistEntry p = row(all, e -> tl.findBuyPlayerLockReasons(e).isEmpty());
		long cash = Long.parseLong(Phone.server().teamField(token, "cash"));
		assertTrue(tapBuy(all, p));
		yes();
		assertTrue(Phone.waitFor(() -> owns(token, p.getId()), 10000));
		// The screen must show the cash before the purchase less the fee, formatted as the screen
		// formats it.
		String left = GUITools.formatPrice(cash - p.getCurrentTransferFee());
		assertTrue(Phone.waitFor(() -> left.contentEquals(((TextView) tl.findViewById(R.id.TextViewTransferlistCash)).getText())
				&& MyPlayersHolder.getInstance().getCachedPlayers().stream().anyMatch(x -> x.getId() == p.getId()), 15000));
		// The bought player drops out of the list.
		assertFalse(rows(all).stream().anyMatch(x -> x.getId() == p.getId()));

		// the next visit keeps the search
		tl.finish();
		TransferlistActivity again = (TransferlistActivity) open(main, R.string.transferlist);
		assertEquals("ATTACKER", again.params.position);
		assertEquals(35, again.params.maxQ);
		assertTrue(Phone.waitFor(() -> !rows(page(again, "tlist_type_all")).isEmpty(), 10000));
		assertEquals("ATTACKER", rows(page(again, "tlist_type_all")).get(0).getPlayerPosition());
		// the foot too
		again.findViewById(R.id.buttonSearch).performClick();
		Phone.idle(1000);
		// A tap on the feet button sets the search to LEFT, as the last assert checks.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonFeet).performClick();
		Phone.idle(500);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonGo).performClick();
		Phone.idle(1000);
		again.finish();
		assertEquals("LEFT", ((TransferlistActivity) open(main, R.string.transferlist)).params.feet);
	}

	@Test
	public void tabsSplitTheListAndPremiumOnlyWhereTheScenarioAllowsIcu() {
		Activity main = StartTest.quickStart();
		String token = LoginTokenProvider.get();
		Phone.server().addItem(token, 50, "ICU", "ICU", "1");
		// The RELOAD_INVENTORY event makes the app fetch its inventory again, and the wait
		// confirms the 50 ICU arrived.
		Phone.server().addEvent(token, "RELOAD_INVENTORY", "");
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().countInventoryEntityByType("ICU") == 50, 15000));
		TransferlistActivity tl = (TransferlistActivity) open(main, R.string.transferlist);
		ViewPager pager = tl.findViewById(R.id.pager);
		// This scenario shows four tabs; the challenge scenario below shows three.
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		Phone.idle(500);
		assertTrue(Phone.waitFor(() -> !rows(page(tl, "tlist_type_auctions_only")).isEmpty(), 10000));
		assertTrue(rows(page(tl, "tlist_type_auctions_only")).stream().allMatch(e -> e.getAuctionFactor() > 0));
		// Rows with a positive auction factor appear only on the auctions tab, and the
		// without-auctions tab holds none.
		assertTrue(rows(page(tl, "tlist_type_without_auctions")).stream().allMatch(e -> e.getAuctionFactor() == 0));
		pager.setCurrentItem(3);
		Phone.idle(500);
		ListView premium = page(tl, "tlist_type_premium");
		assertTrue(Phone.waitFor(() -> !rows(premium).isEmpty(), 10000));
		for (TransferlistEntry e : rows(premium))
			assertTrue(e.getCurrentTransferFee() < 0);
		TransferlistEntry p = row(premium, e -> tl.findBuyPlayerLockReasons(e).isEmpty());
		tapBuy(premium, p);
		yes();
		assertTrue(Phone.waitFor(() -> owns(token, p.getId()), 10000));
		// The fee is negative, so adding it spends ICU: with a fee of -20, 30 of the 50 remain.
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().countInventoryEntityByType("ICU") == 50 + p.getCurrentTransferFee(), 15000));

		// another scenario has no premium tab
		tl.finish();
		Phone.server().setTeamField(token, "scenario", "challenge");
		// The team data is expired so that the restarted app reads the new scenario.
		MyTeamHolder.getInstance().expire();
		main.finish();
		Activity other = open(Phone.restart(), R.string.transferlist);
		assertEquals(3, ((ViewPager) other.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void buyLocksRefuseWithTheirReason() {
		Activity main = StartTest.quickStart();
		String token = LoginTokenProvider.get();
		TransferlistActivity tl = (TransferlistActivity) open(main, R.string.transferlist);
		ListView all = page(tl, "tlist_type_all");
		assertTrue(Phone.waitFor(() -> !rows(all).isEmpty(), 10000));
		// The strength cap is the average Q plus 15: with an average of 40, players above 55 are
		// locked.
		int maxQ = MyPlayersHolder.getInstance().calcAveragePlayerQ() + 15;
		long cash = tl.getTeam().getCash();
		// This player is too expensive but within the cap, so cash is the only lock reason.
		TransferlistEntry pricey = row(all, e -> e.getCurrentTransferFee() > cash && e.getQ() <= maxQ);
		assertFalse(tapBuy(all, pricey));
		// The warning is the reason's text followed by one space.
		assertEquals(tl.getString(R.string.warn_cash) + " ", warning());
		TransferlistEntry strong = row(all, e -> e.getCurrentTransferFee() <= cash && e.getQ() > maxQ);
		assertFalse(tapBuy(all, strong));
		assertEquals(tl.getString(R.string.warn_strength) + " ", warning());

		// own player, debt and a full squad
		int own = MyPlayersHolder.getInstance().getCachedPlayers().stream().filter(x -> "GOAL".equals(x.getPlayerPosition())).findFirst().get().getId();
		// One of the team's own keepers is put on the list at 1000.
		TransferFunctions.offer(own, 1000);
		Phone.server().addItem(token, "Debt", "Debt", "1", "5000");
		Phone.server().addEvent(token, "RELOAD_INVENTORY", "");
		// A squad of 40 leaves no room for another player; the wait checks both the debt and the
		// full squad in the caches.
		TransferFunctions.squadSize(token, 40);
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().hasDebt() && !MyPlayersHolder.getInstance().canHaveAnotherPlayer(), 15000));
		tl.finish();
		// The list is opened again so that its lock reasons see the debt and the full squad.
		TransferlistActivity again = (TransferlistActivity) open(main, R.string.transferlist);
		ListView list = page(again, "tlist_type_all");
		assertTrue(Phone.waitFor(() -> rows(list).stream().anyMatch(e -> e.getId() == own), 10000));
		assertFalse(tapBuy(list, row(list, e -> e.getId() == own)));
		String warning = warning();
		// All three reasons must appear in one warning.
		for (int r : new int[] { R.string.warn_own_player, R.string.warn_debt, R.string.warn_playermax })
			assertTrue(warning, warning.contains(again.getString(r)));
	}

	@Test
	public void refusalsOfTheServerShowTheirMessage() {
		// -4: a player bought today and listed again by his new owner
		StartTest.quickStart();
		String first = LoginTokenProvider.get();
		TransferlistActivity tl = (TransferlistActivity) open(Phone.current, R.string.transferlist);
		ListView all = page(tl, "tlist_type_all");
		assertTrue(Phone.waitFor(() -> !rows(all).isEmpty(), 10000));
		TransferlistEntry sold = row(all, e -> tl.findBuyPlayerLockReasons(e).isEmpty());
		tapBuy(all, sold);
		yes();
		assertTrue(Phone.waitFor(() -> owns(first, sold.getId()), 10000));
		// The first team lists the player it has just bought at 5000.
		TransferFunctions.offer(sold.getId(), 5000);

		// A second quick start registers a new team, whose token is the one used from here on.
		Activity main = StartTest.quickStart();
		TransferlistActivity other = (TransferlistActivity) open(main, R.string.transferlist);
		ListView list = page(other, "tlist_type_all");
		assertTrue(Phone.waitFor(() -> rows(list).stream().anyMatch(e -> e.getId() == sold.getId()), 10000));
		List<TransferlistEntry> cheap = new ArrayList<>();
		for (TransferlistEntry e : rows(list))
			if (other.findBuyPlayerLockReasons(e).isEmpty() && e.getId() != sold.getId())
				cheap.add(e);
		// Offering at 0 takes the player off the list, which matches the not-on-list message.
		TransferFunctions.offer(cheap.get(0).getId(), 0);
		// The price is raised by 1000 after the list was loaded, so the fee shown no longer
		// matches the server's.
		TransferFunctions.offer(cheap.get(1).getId(), cheap.get(1).getCurrentTransferFee() + 1000);
		int[] messages = { R.string.warn_transfer_failed_recently_sold, R.string.warn_transfer_failed_not_on_list,
				R.string.warn_transfer_failed_different_price };
		// The players are in the same order as their messages.
		TransferlistEntry[] players = { row(list, e -> e.getId() == sold.getId()), cheap.get(0), cheap.get(1) };
		for (int i = 0; i < 3; i++) {
			tapBuy(list, players[i]);
			yes();
			String text = other.getString(messages[i]);
			assertTrue(text, Phone.waitFor(() -> Phone.dialogTexts().contains(text), 10000));
			// The dialog is dismissed so that the next check reads the next refusal's dialog.
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	/** A new team gets a scout (and ICU), sends him for attackers of Q 30..40; he is away, then returns to the scout screen. */
	static ScoutListActivity scoutReturns(boolean discovery) {
		Activity main = StartTest.quickStart();
		String token = LoginTokenProvider.get();
		Phone.server().addItem(token, 100, "ICU", "ICU", "1");
		// The scout item's last field is the discovery flag.
		Phone.server().addItem(token, "Scout", "Scout", "1", "0", discovery ? "1" : "0");
		Phone.server().addEvent(token, "RELOAD_INVENTORY", "");
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().hasScout(), 15000));
		// The app is restarted so that the main menu shows the scout entry.
		main.finish();
		main = Phone.restart();
		ScoutListActivity sl = (ScoutListActivity) open(main, R.string.scout);
		// The search button is shown while the scout is at home and hidden while he is away.
		assertEquals(View.VISIBLE, sl.findViewById(R.id.buttonSearch).getVisibility());
		sl.findViewById(R.id.buttonSearch).performClick();
		Phone.idle(1000);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((FBSpinner) dlg.findViewById(R.id.spinnerPosition)).setSelection(5);
		((EditText) dlg.findViewById(R.id.qmin)).setText("30");
		((EditText) dlg.findViewById(R.id.qmax)).setText("40");
		dlg.findViewById(R.id.buttonGo).performClick();
		assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains(sl.getString(R.string.scout_started)), 10000));
		assertTrue(Phone.waitFor(() -> sl.findViewById(R.id.buttonSearch).getVisibility() != View.VISIBLE, 10000));
		// The info text is expected with its $m placeholder filled by 119.
		assertTrue(Phone.texts(sl).toString(), Phone.texts(sl).contains(sl.getString(R.string.scoutListInfo).replace("$m", "119")));
		// The stub brings the scout back on the server, and the screen is opened again to show his
		// finds.
		TransferFunctions.scoutReturns(token);
		sl.finish();
		return (ScoutListActivity) open(main, R.string.scout);
	}

	@Test
	public void scoutIsSentAndHisFindsAreOfferedOnTheScoutItem() {
		ScoutListActivity back = scoutReturns(false);
		String token = LoginTokenProvider.get();
		ListView found = back.findViewById(R.id.ListViewScoutList);
		// The scout must bring exactly three players.
		assertTrue(Phone.waitFor(() -> found.getAdapter().getCount() == 3, 10000));
		for (int i = 0; i < 3; i++) {
			// Each row carries its player as a tag, which is checked against the search: attackers
			// of Q 30 to 40.
			Player p = (Player) found.getAdapter().getView(i, null, found).getTag(R.id.TAGKEY_PLAYER_DETAIL);
			assertTrue(p + "", "ATTACKER".equals(p.getPlayerPosition()) && p.getQ() >= 30 && p.getQ() <= 40);
		}
		// the scout item offers them in the inventory
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().findInventoryEntityByType("Scout").getOpt3() == -3, 15000));
		back.finish();
		InventoryActivity inv = (InventoryActivity) open(mainMenu(), R.string.inventory);
		ViewPager pages = inv.findViewById(R.id.pager);
		boolean[] tapped = { false };
		// Each page is made current in turn so that its ListView gets created.
		for (int page = 0; page < pages.getAdapter().getCount(); page++) {
			pages.setCurrentItem(page);
			Phone.idle(300);
			for (int c = 0; c < pages.getChildCount(); c++)
				if (pages.getChildAt(c) instanceof ListView) {
					ListView lv = (ListView) pages.getChildAt(c);
					for (int i = 0; i < lv.getAdapter().getCount(); i++) {
						View row = lv.getAdapter().getView(i, null, lv);
						InventoryEntity ie = (InventoryEntity) row.getTag(R.id.TAGKEY_ITEM);
						assertEquals(View.GONE, row.findViewById(R.id.ButtonUse).getVisibility()); // the row binds no Use
						if (ie != null && "Scout".equals(ie.get("pet")) && !tapped[0])
							tapped[0] = lv.performItemClick(row, i, i);
					}
				}
		}
		Phone.idle(500);
		ListView offers = ShadowDialog.getLatestDialog().findViewById(R.id.ListViewScoutList);
		// The offers dialog lists the scout's three finds.
		assertTrue(Phone.waitFor(() -> rows(offers).size() == 3, 10000));
		TransferlistEntry p = row(offers, e -> inv.findBuyPlayerLockReasons(e).isEmpty());
		tapBuy(offers, p);
		yes();
		assertTrue(Phone.waitFor(() -> owns(token, p.getId()), 10000));

		// he is back, so he can be sent again
		ScoutListActivity again = (ScoutListActivity) open(mainMenu(), R.string.scout);
		again.findViewById(R.id.buttonSearch).performClick();
		Phone.idle(1000);
		Dialog dlg = ShadowDialog.getLatestDialog();
		EditText qmax = dlg.findViewById(R.id.qmax);
		qmax.setText("250");
		// The same 199 cap applies in the scout search.
		assertEquals("199", qmax.getText().toString());
		((EditText) dlg.findViewById(R.id.agemin)).setText(""); // no lower age limit
		dlg.findViewById(R.id.buttonGo).performClick();
		// The hidden button shows that the scout has left again.
		assertTrue(Phone.waitFor(() -> again.findViewById(R.id.buttonSearch).getVisibility() != View.VISIBLE, 10000));
	}

	@Test
	public void discoveryScoutsExclusiveOfferIsBoughtWithIcu() {
		ScoutListActivity back = scoutReturns(true);
		assertTrue(Phone.waitFor(() -> back.findViewById(R.id.LayoutExclusiveOffers).getVisibility() == View.VISIBLE, 10000));
		// The price is read from the screen so that the ICU check can use it.
		int price = Integer.parseInt(((TextView) back.findViewById(R.id.playerPriceIcuOnly)).getText().toString());
		View buy = back.findViewById(R.id.ButtonBuyPlayerIcuOnly);
		assertTrue(buy.isEnabled());
		buy.performClick();
		Phone.idle(1000);
		// The warning must hold no unfilled $ placeholder; with (?s), the pattern also matches
		// across line breaks.
		assertFalse(warning(), warning().matches("(?s).*\\$[a-z].*"));
		yes();
		// The purchase closes the scout screen.
		assertTrue(Phone.waitFor(back::isFinishing, 10000));
		// The exclusive offer is paid from the 100 ICU that scoutReturns gave.
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().countInventoryEntityByType("ICU") == 100 - price, 15000));
		assertTrue(Phone.waitFor(() -> MyPlayersHolder.getInstance().countPlayers() == 18, 15000));
	}
}
