/*
 * Checks the club screens (stadium, inventory, shop, packs, promotions, finances) by driving the
 * UI and comparing the server's records before and after. The helpers open a main menu entry by
 * page and label, find shown texts by walking the view tree, and locate list rows inside ViewPager
 * pages. Changes made on the server reach the app through events such as RELOAD_INVENTORY or a new
 * day, so the tests wait for the cached inventory or team to change before going on. A team starts
 * with 100,000 cash, which the offline test checks.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.TransactionsHolder;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import de.elvevio.android.kickitout.view.TinyFBSpinner;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubs.gameserver.ClubFunctions;

/** Club jobs: stadium, inventory, shop, packs, promotions, finances. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClubTest {

	/** Swipes the main menu's pager to this page (2: team management, 1: team), clicks the icon with this label and follows. */
	static Activity open(Activity main, int page, int label) {
		// The page must be current and settled before the label can be found, because find only
		// accepts shown views.
		ViewPager pager = main.findViewById(R.id.pager);
		pager.setCurrentItem(page);
		Phone.idle(500);
		((View) find(pager, main.getString(label)).getParent()).findViewById(R.id.Button).performClick();
		return Phone.follow(3000);
	}

	/** The shown TextView whose text starts with this. */
	static View find(View root, String text) {
		// Searches depth first in child order and returns the first match, so when several texts
		// share the prefix the earliest one in the tree wins.
		if (root == null)
			return null;
		if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text) && root.isShown())
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	static String token() {
		return LoginTokenProvider.get();
	}

	static long cash() {
		return Long.parseLong(Phone.server().teamField(token(), "cash"));
	}

	/** Clicks an animated button and lets its animation end and the app's work run. */
	static void click(View v, long ms) {
		// Fails at once when the view is hidden or disabled, because performClick alone would not
		// show that.
		assertTrue(v + " not clickable", v.isShown() && v.isEnabled());
		v.performClick();
		Phone.idle(ms);
	}

	/**
	 * Looks only in the dialog that was shown last.
	 */
	static View dialogView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void stadiumSetsTicketPricesExpandsAcceleratesAndRefurbishes() {
		Activity main = StartTest.quickStart();
		Activity stadium = open(main, 2, R.string.stadium);
		assertTrue("reached " + stadium, stadium instanceof StadiumActivity);
		// A new stadium has no wear, so the refurbish button is hidden.
		assertEquals(View.GONE, stadium.findViewById(R.id.ButtonRefurbish).getVisibility());
		// ticket prices: the stand price is saved and the screen closes
		((TinyFBSpinner) stadium.findViewById(R.id.spinnerPriceStand)).setSelection(7);
		click(stadium.findViewById(R.id.ButtonSaveTicketPrices), 2000);
		assertTrue(stadium.isFinishing());
		// Spinner position 7 is expected to save a stand price of 7.
		assertEquals(7, CachedInventory.getInstance().getTicketPriceStand());

		// expansion: the next stadium from the shop becomes a building site, paid in cash
		stadium = open(main, 2, R.string.stadium);
		long before = cash();
		click(stadium.findViewById(R.id.ButtonExpandStadium), 1000);
		click(dialogView(R.id.ButtonBuyShopItem), 3000);
		// The expansion costs 60,000 cash and adds one building site.
		assertEquals(before - 60000, cash());
		assertEquals(1, ClubFunctions.count(token(), "Building Site"));
		View site = stadium.findViewById(R.id.container_buildingsite);
		assertTrue(Phone.waitFor(site::isShown, 5000));
		assertTrue(Phone.texts(stadium).contains("12"));
		String ready = ((TextView) stadium.findViewById(R.id.TextViewBuildingSiteDuration)).getText().toString();
		// The duration text must have no placeholder left in it, such as "$n".
		assertFalse(ready, ready.matches(".*\\$[a-z].*"));
		// From 100,000 cash, 60,000 has been spent, and the remaining 40,000 is short of the
		// 1,000,000 that finishing a day with cash costs, so the button is disabled.
		assertFalse(stadium.findViewById(R.id.ButtonAccelerateWithCash).isEnabled());

		// with 12 ICU the site is finished at once from the inventory's site dialog: a bigger stadium
		Phone.server().addItem(token(), 12, "ICU", "ICU", "");
		Phone.server().addEvent(token(), "RELOAD_INVENTORY", "");
		// Waits until the app's cached inventory holds all 12 ICU, otherwise the ICU button could
		// still look unaffordable.
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().countInventoryEntityByType("ICU") == 12, 10000));
		stadium.finish();
		BaseKickitoutActivity inventory = (BaseKickitoutActivity) open(main, 2, R.string.inventory);
		// The inventory names the site after the next stadium's string resource followed by the
		// building site label.
		String siteName = inventory.getString("stadium_2") + " " + inventory.getString(R.string.building_site);
		ImageView acceleration = row(inventory.findViewById(R.id.pager), 0, siteName).findViewById(R.id.building_site_acceleration);
		assertTrue(acceleration.isShown() && acceleration.getDrawable() != null);
		tapItem(inventory, 0, siteName);
		click(dialogView(R.id.ButtonAccelerateWithIcu), 3000);
		inventory.finish();
		assertEquals(0, ClubFunctions.count(token(), "ICU"));
		// Finishing the site uses up all 12 ICU and is expected to give a stadium of 7000.
		assertEquals("7000", Phone.server().teamField(token(), "stadiumSize"));
		assertEquals(0, ClubFunctions.count(token(), "Building Site"));

		// a worn stadium is refurbished for 1,000,000
		ClubFunctions.newDay(token(), 1500000, 3, 0);
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().findStadiumDecaySeats() == 3, 10000));
		stadium = open(main, 2, R.string.stadium);
		click(stadium.findViewById(R.id.ButtonRefurbish), 1000);
		click(dialogView(R.id.ButtonY), 3000);
		assertEquals(500000, cash());
		assertEquals(0, CachedInventory.getInstance().findStadiumDecaySeats());
	}

	/** The list row showing this text on the pager's page. */
	static View row(ViewPager pager, int page, String text) {
		// Keeping every page alive lets list() find all page lists side by side.
		pager.setOffscreenPageLimit(pager.getAdapter().getCount());
		pager.setCurrentItem(page, false);
		Phone.waitFor(() -> find(list(pager, page), text) != null, 5000);
		View v = find(list(pager, page), text);
		// Walks up from the matched text to the row view whose parent is the ListView; it throws
		// if the text never appeared.
		while (!(v.getParent() instanceof ListView))
			v = (View) v.getParent();
		return v;
	}

	/** The list of this page once all are filled: with every page kept, the lists lie side by side in page order. */
	static View list(ViewPager pager, int page) {
		// Gives null until every page's ListView exists and has an adapter, so callers keep
		// waiting instead of reading a half-filled pager.
		List<View> lists = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof ListView) {
				if (((ListView) pager.getChildAt(i)).getAdapter() == null)
					return null;
				lists.add(pager.getChildAt(i));
			}
		// The lists are sorted by their left edge so that index i matches page i.
		lists.sort(Comparator.comparingInt(View::getLeft));
		return lists.size() == pager.getAdapter().getCount() ? lists.get(page) : null;
	}

	@Test
	public void shopSellsForCashOrIcuAndRefusesWhatTheClubCannotPay() {
		Activity main = StartTest.quickStart();
		Activity shop = open(main, 1, R.string.shop);
		ViewPager pager = shop.findViewById(R.id.pager);
		// Page 4 is the "Other" tab, where the relocation and the crystal ball are listed.
		assertEquals("Other", pager.getAdapter().getPageTitle(4));
		View relocation = row(pager, 4, "Relocation");
		relocation.performClick();
		Phone.idle(500);
		assertTrue(Phone.dialogTexts().contains("Move your club to another country"));
		ShadowDialog.getLatestDialog().dismiss();
		// no ICU: the ICU item cannot be bought; cash buys the relocation
		assertFalse(row(pager, 4, "Crystal ball").findViewById(R.id.ButtonBuyShopItem).isEnabled());
		click(relocation.findViewById(R.id.ButtonBuyShopItem), 3000);
		// 100,000 less the relocation's price of 15,000 gives 85,000.
		assertEquals(85000, cash());
		assertEquals(1, ClubFunctions.count(token(), "Relocation"));

		Phone.server().addItem(token(), 3, "ICU", "ICU", "");
		Phone.server().addEvent(token(), "RELOAD_INVENTORY", "");
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().countInventoryEntityByType("ICU") == 3, 10000));
		ClubFunctions.newDay(token(), 10000, 0, 0);
		// Waits for the cached team to show the new cash, because the buttons are enabled from
		// cached values.
		assertTrue(Phone.waitFor(() -> MyTeamHolder.getInstance().getCachedTeam().getCash() == 10000, 10000));
		shop.finish();
		shop = open(main, 1, R.string.shop);
		pager = shop.findViewById(R.id.pager);
		// 10,000 cash no longer buys a relocation (15,000); 3 ICU buy the crystal ball
		assertFalse(row(pager, 4, "Relocation").findViewById(R.id.ButtonBuyShopItem).isEnabled());
		click(row(pager, 4, "Crystal ball").findViewById(R.id.ButtonBuyShopItem), 3000);
		assertEquals(0, ClubFunctions.count(token(), "ICU"));
		assertEquals(1, ClubFunctions.count(token(), "Crystal Ball"));
		// The crystal ball is paid in ICU only, so the cash stays at 10,000.
		assertEquals(10000, cash());
	}

	/** Taps the inventory row of this item type on the pager's page: its detail dialog opens. */
	static void tapItem(Activity a, int page, String name) {
		// Clicking through the ListView runs its item click listener, which opens the detail
		// dialog; a plain click on the row would not.
		View row = row(a.findViewById(R.id.pager), page, name);
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Phone.idle(500);
	}

	@Test
	public void inventoryFiltersShowsAndUsesItemsAndRecyclesTrophies() {
		Activity main = StartTest.quickStart();
		Phone.server().addItem(token(), "Relocation", "Relocation", "");
		Phone.server().addItem(token(), "Kit Design", "Kit Design", "");
		Phone.server().addItem(token(), "KiO Cup", "KiO Cup", "", "1", Long.toString(System.currentTimeMillis()));
		Phone.server().addEvent(token(), "RELOAD_INVENTORY", "");
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().countInventoryEntityByType("KiO Cup") == 1, 10000));
		BaseKickitoutActivity inventory = (BaseKickitoutActivity) open(main, 2, R.string.inventory);
		ViewPager pager = inventory.findViewById(R.id.pager);
		String relocation = InventoryItemVisualizer.getName(inventory, "Relocation"), kit = InventoryItemVisualizer.getName(inventory, "Kit Design");
		// the filter: "other" holds the relocation and kit design, "trophies" the cup
		assertEquals(null, find((View) row(pager, 6, kit).getParent(), "KiO Cup"));
		assertEquals(null, find((View) row(pager, 7, "KiO Cup").getParent(), kit));

		// relocation: the country chosen in the dialog becomes the club's
		tapItem(inventory, 6, relocation);
		click(dialogView(R.id.ButtonUse), 500);
		((SmallFBSpinner) dialogView(R.id.spinnerCountry)).setSelection(3);
		click(dialogView(R.id.ButtonSaveCountry), 3000);
		// The server stores the chosen country in lower case.
		assertEquals(Settings.COUNTRIES[3].toLowerCase(), Phone.server().teamField(token(), "countryCode"));
		assertEquals(0, ClubFunctions.count(token(), "Relocation"));

		// kit design: new shirt colour through "appearance"
		tapItem(inventory, 6, kit);
		click(dialogView(R.id.ButtonUse), 500);
		((SmallFBSpinner) dialogView(R.id.spinnerColorTop)).setSelection(2);
		click(dialogView(R.id.ButtonSaveEmblem), 3000);
		assertEquals(Settings.COLORS[2], Phone.server().teamField(token(), "color1"));
		assertEquals(0, ClubFunctions.count(token(), "Kit Design"));

		// recycling the trophy pays its price
		long before = cash();
		tapItem(inventory, 7, "KiO Cup");
		click(dialogView(R.id.ButtonRecycle), 1000);
		click(dialogView(R.id.ButtonY), 3000);
		// The recycled cup is expected to pay 25,000 in cash.
		assertEquals(before + 25000, cash());
		assertEquals(0, ClubFunctions.count(token(), "KiO Cup"));
	}

	@Test
	public void packsAreListedButNoPurchaseCompletesWithoutAStore() {
		Activity main = StartTest.quickStart();
		Activity shop = open(main, 1, R.string.shop);
		View pack = row(shop.findViewById(R.id.pager), 0, "20 ICU");
		// no store: no price is known
		assertEquals("", ((TextView) pack.findViewById(R.id.price)).getText().toString());
		pack.findViewById(R.id.ButtonGetFromMarket).performClick();
		Phone.idle(2000);
		assertEquals("Sorry, Payment is unavailable. Please restart and try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ClubFunctions.count(token(), "ICU"));
		// The failed purchase is not left pending in the payment manager.
		assertFalse(((BaseKickitoutActivity) shop).getPaymentManager().hasPendingPayment("11"));

		// the packs screen lists the same packs and the club's ICU
		Activity packs = Phone.launch(new Intent(shop, GetPacksActivity.class));
		assertTrue(packs + " " + Phone.texts(packs), Phone.texts(packs).containsAll(List.of("You have 0 ICU.", "20 ICU\nA handful of ICU")));
	}

	/** Enters a promo code and sends it; answers the dialog's texts. */
	static List<String> sendCode(Activity promotion, String code) {
		((EditText) promotion.findViewById(R.id.promocode)).setText(code);
		click(promotion.findViewById(R.id.send), 3000);
		// The texts are read before the dialog is dismissed, since after that the latest dialog no
		// longer shows them.
		List<String> texts = Phone.dialogTexts();
		ShadowDialog.getLatestDialog().dismiss();
		return texts;
	}

	@Test
	public void promotionsRedeemCodesOnceListCampaignsAndAskBeforeTheOfferWall() {
		Activity main = StartTest.quickStart();
		main.findViewById(R.id.TextViewMainMenuIcu).performClick();
		Activity promotion = Phone.follow(3000);
		assertTrue(Phone.texts(promotion).contains("Follow us and get 5 ICU"));
		assertTrue(sendCode(promotion, "NOPE").contains(promotion.getString(R.string.warn_promocode)));
		assertTrue(sendCode(promotion, "kickoff").contains(promotion.getString(R.string.extinstallsuccess)));
		// The valid code gives 20 ICU; the same code in capitals is refused afterwards and the
		// count stays 20.
		assertEquals(20, ClubFunctions.count(token(), "ICU"));
		assertTrue(sendCode(promotion, "KICKOFF").contains(promotion.getString(R.string.warn_promocode)));
		assertEquals(20, ClubFunctions.count(token(), "ICU"));

		// the offer wall: the privacy hint first; accepted, the offer wall has nothing to offer
		click(promotion.findViewById(R.id.getFreeICU), 1000);
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Phone.dialogTexts().contains(promotion.getText(R.string.fyber_legal_hint).toString()));
		// Only after the privacy hint has been accepted does the offer wall answer that there is
		// nothing to offer.
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle(1000);
		assertTrue(Phone.dialogTexts().contains("Sorry, no offers available"));
	}

	@Test
	public void financesShowTheCashChartSponsoringOffersUpkeepAndTransactions() {
		Activity main = StartTest.quickStart();
		// Each day's cash is waited for before the next one is set, so that every day is recorded
		// for the chart.
		for (long c : new long[] { 90000, 80000, 70000 }) {
			ClubFunctions.newDay(token(), c, 0, 0);
			assertTrue(Phone.waitFor(() -> MyTeamHolder.getInstance().getCachedTeam().getCash() == c, 10000));
		}
		Activity finances = open(main, 2, R.string.financial);
		// three days stored: the cash chart
		assertEquals(1, ((GraphView) finances.findViewById(R.id.graph)).getSeries().size());
		// a sponsoring offer signed: a sponsor with its income, the fee paid
		ViewPager pager = finances.findViewById(R.id.pager);
		click(row(pager, 2, "Local brewery").findViewById(R.id.ButtonBuyShopItem), 3000);
		// Signing the sponsor costs a fee of 1000, so 70,000 becomes 69,000; the fee shows as
		// -1000 among the transactions.
		assertEquals(69000, cash());
		// Waits until the signed sponsor shows on page 1 before the totals are read.
		row(pager, 1, "Local brewery");
		String income = GUITools.formatPrice(50000);
		assertTrue(((TextView) finances.findViewById(R.id.TextViewTotalSponsoring)).getText().toString().contains(income));
		// the sponsor's income outweighs the players' contracts
		assertTrue(((TextView) finances.findViewById(R.id.TextViewTotalUpkeep)).getText().toString().startsWith(finances.getString(R.string.total_upkeep) + ": +"));
		// the fee among the transactions (once the 30 s cache has run out, here at once)
		TransactionsHolder.getInstance().reset();
		finances.finish();
		finances = open(main, 2, R.string.financial);
		View fee = row(finances.findViewById(R.id.pager), 0, finances.getString(R.string.transaction_shop));
		assertTrue(Phone.texts(fee).contains(GUITools.formatPrice(-1000)));
	}

	@Test
	public void aMillionInCashTakesADayOffABuildingSite() {
		Activity main = StartTest.quickStart();
		ClubFunctions.newDay(token(), 1100000, 0, 0);
		assertTrue(Phone.waitFor(() -> MyTeamHolder.getInstance().getCachedTeam().getCash() == 1100000, 10000));
		Activity stadium = open(main, 2, R.string.stadium);
		click(stadium.findViewById(R.id.ButtonExpandStadium), 1000);
		click(dialogView(R.id.ButtonBuyShopItem), 3000);
		View withCash = stadium.findViewById(R.id.ButtonAccelerateWithCash);
		assertTrue(Phone.waitFor(withCash::isShown, 5000));
		click(withCash, 3000);
		// 1,100,000 less 60,000 for the expansion and 1,000,000 for the acceleration leaves
		// 40,000.
		assertEquals(40000, cash());
		// 24 of 48 hours left: 6 ICU would finish it
		assertTrue(Phone.waitFor(() -> Phone.texts(stadium).contains("6"), 10000));
	}

	@Test
	public void anOfflineServerChargesNothing() {
		Activity main = StartTest.quickStart();
		Activity shop = open(main, 1, R.string.shop);
		View buy = row(shop.findViewById(R.id.pager), 4, "Relocation").findViewById(R.id.ButtonBuyShopItem);
		// The finally block turns the failure off again even when an assertion fails.
		Phone.server().setFailing(true);
		try {
			click(buy, 3000);
			assertEquals(shop.getString(R.string.warn_network), ShadowToast.getTextOfLatestToast());
		} finally {
			Phone.server().setFailing(false);
		}
		// The failed purchase leaves the starting 100,000 untouched and adds no relocation.
		assertEquals(100000, cash());
		assertEquals(0, ClubFunctions.count(token(), "Relocation"));
	}

	@Test
	public void debtStopsShopping() {
		Activity main = StartTest.quickStart();
		Phone.server().addItem(token(), "Debt", "Debt", "", "5000");
		Phone.server().addEvent(token(), "RELOAD_INVENTORY", "");
		// Waits until the cached inventory holds the debt, since the shop's buttons are enabled
		// from it.
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().hasDebt(), 10000));
		Activity shop = open(main, 1, R.string.shop);
		assertFalse(row(shop.findViewById(R.id.pager), 4, "Relocation").findViewById(R.id.ButtonBuyShopItem).isEnabled());
	}
}
