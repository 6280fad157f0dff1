/*
 * Robolectric tests that drive the squad screens of a freshly quick-started team and check the
 * results both in the views and in the stub server's data. Each test starts with
 * StartTest.quickStart. It then reaches a screen through the main menu with open, or launches an
 * activity directly with an intent, as detail and the academy tests do. Server state is arranged
 * through Phone.server(), and the app's caches are refreshed afterwards (give, reloaded,
 * reloadedContract), so the asserts read what the server holds rather than a stale cache. The view
 * helpers walk view trees depth-first, and the dialog helpers read ShadowDialog.getLatestDialog,
 * so each one must run right after the tap that opens its dialog.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.view.PlayerFaceOverlayView;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Squad jobs: line-up and slots, own players, player detail, training, academy, coach. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquadTest {

	// ---- jobs ----

	@Test
	public void lineUpIsChangedSavedAndReadBackOnTheNextVisit() throws Exception {
		Activity main = StartTest.quickStart();
		SetupSquadActivity setup = (SetupSquadActivity) open(main, R.string.setupSquad);
		// A bench player is put in tile 0 so that the second visit can show whether the changed
		// line-up was stored.
		int bench = replaceGoalkeeper(setup);
		// drag the first centre back onto the second: they change places
		int back1 = tiles(setup).get(1).getPlayer().getId(), back2 = tiles(setup).get(2).getPlayer().getId();
		// The ids were taken before the drag, so the two asserts below prove that the tiles
		// swapped and not that both kept their players.
		drag(setup, 1, 2);
		assertEquals(back1, tiles(setup).get(2).getPlayer().getId());
		assertEquals(back2, tiles(setup).get(1).getPlayer().getId());
		setup.findViewById(R.id.spinnerTactics).findViewById(R.id.FBButtonRight).performClick(); // 4-4-2 -> 3-4-3
		Phone.idle(300);
		// Starting the match sends the line-up and closes the screen, and the server's team row
		// then holds the new scheme.
		setup.findViewById(R.id.ButtonStartMatch).performClick();
		assertTrue(Phone.waitFor(setup::isFinishing, 10000));
		assertEquals("3-4-3", Phone.server().teamField(token(), "tactics"));

		// a fresh start of the app reads the line-up from the server's squad
		CurrentSetupHolder.clearCurrentSetup();
		// The static scheme is emptied as well, so the 3-4-3 asserted at the end can only have
		// come from the server's squad.
		CurrentSetupHolder.tacticsScheme = "";
		// The players are fetched again so that their isSetup flags and field positions are the
		// ones the server stored.
		MyPlayersHolder.getInstance().update();
		SetupSquadActivity again = (SetupSquadActivity) open(main, R.string.setupSquad);
		assertEquals(bench, tiles(again).get(0).getPlayer().getId());
		assertEquals(back1, tiles(again).get(2).getPlayer().getId());
		assertEquals("3-4-3", CurrentSetupHolder.tacticsScheme);
	}

	@Test
	public void lineUpSlotsAreSavedLoadedRenamedAndRemoved() {
		SetupSquadActivity setup = (SetupSquadActivity) open(StartTest.quickStart(), R.string.setupSquad);
		int keeper = tiles(setup).get(0).getPlayer().getId();
		List<View> slots = slots(setup);
		// A team without a Tactics Almanac gets five slots; the almanac test below expects
		// sixteen.
		assertEquals(5, slots.size());
		// Slot 0 stores the line-up while the original keeper is still in goal, before
		// replaceGoalkeeper changes it.
		slots.get(0).findViewById(R.id.ButtonSaveSelection).performClick();
		int bench = replaceGoalkeeper(setup);
		assertEquals(bench, tiles(setup).get(0).getPlayer().getId());

		// slots() taps the assistant-coach button again and reads the newest dialog, so the rows
		// are fetched fresh after each change instead of reusing views from a closed dialog.
		slots = slots(setup);
		// A filled slot shows its load button, and the removal at the end expects it hidden again.
		assertEquals(View.VISIBLE, slots.get(0).findViewById(R.id.ButtonLoadSelection).getVisibility());
		slots.get(0).findViewById(R.id.ButtonLoadSelection).performClick();
		Phone.idle(500);
		// Loading slot 0 brings back the keeper who was saved before the replacement.
		assertEquals(keeper, tiles(setup).get(0).getPlayer().getId());

		slots = slots(setup);
		slots.get(1).findViewById(R.id.selectionVariant).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.textentry)).setText("Attack");
		rename.findViewById(R.id.ButtonOkay).performClick();
		// The label is shown padded with one space on each side of the entered name.
		assertEquals(" Attack ", ((TextView) slots(setup).get(1).findViewById(R.id.selectionVariant)).getText().toString());

		slots(setup).get(0).findViewById(R.id.ButtonRemoveSelection).performClick();
		// Removing a slot asks for confirmation first; ButtonY confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonY).performClick();
		// An emptied slot hides its load button with INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, slots(setup).get(0).findViewById(R.id.ButtonLoadSelection).getVisibility());
	}

	@Test
	public void ownPlayersAreShownByPositionAndOpenTheirDetail() {
		PlayersActivity players = (PlayersActivity) open(StartTest.quickStart(), R.string.yourplayers);
		ListView goal = null;
		ViewGroup pager = players.findViewById(R.id.pager);
		// The pager holds one ListView per position page. Only the list whose first player is a
		// keeper is taken, and only while the pager is on item 0.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof ListView && ((ViewPager) pager).getCurrentItem() == 0
					&& "GOAL".equals(player(((ListView) pager.getChildAt(i)).getAdapter(), 0).getPlayerPosition()))
				goal = (ListView) pager.getChildAt(i);
		// The quick-start squad has exactly two keepers, so row 1 is the second of them.
		assertEquals(2, goal.getAdapter().getCount());
		assertEquals("GOAL", player(goal.getAdapter(), 1).getPlayerPosition());
		int id = player(goal.getAdapter(), 1).getId();
		// getView builds a row that is not attached to the list, and performClick runs the row's
		// own listener, which opens the detail screen.
		goal.getAdapter().getView(1, null, goal).performClick();
		Activity detail = Phone.follow(3000);
		assertTrue(detail instanceof PlayerDetailActivity);
		assertTrue(Phone.texts(detail).toString(), Phone.texts(detail).toString().contains(player(goal.getAdapter(), 1).getName()));
		// No raw resource-style key beginning with personality_ may appear among the detail texts.
		assertFalse(Phone.texts(detail).toString(), Phone.texts(detail).toString().contains("personality_"));
		assertEquals(id, detail.getIntent().getIntExtra("playerId", 0));
	}

	@Test
	public void playerIsListedTakenOffTheListAndFired() {
		StartTest.quickStart();
		Player p = benchPlayer(false);
		Activity detail = detail(p);
		// The first confirmed tap of the transfer button puts the player on the transfer list.
		click(detail, R.id.ButtonPlayerDetailTransfer);
		clickInDialog(R.id.ButtonY);
		assertTrue(Phone.waitFor(detail::isFinishing, 5000));
		// A listed player asks half of his transfer fee: a fee of 10000 is listed at 5000.
		assertEquals(p.getTransferFee() / 2, reloaded(p).getCurrentTransferFee());

		detail = detail(p);
		// The same button tapped again takes him off the list, and his current fee drops back to
		// 0.
		click(detail, R.id.ButtonPlayerDetailTransfer);
		clickInDialog(R.id.ButtonY);
		assertTrue(Phone.waitFor(detail::isFinishing, 5000));
		assertEquals(0, reloaded(p).getCurrentTransferFee());

		detail = detail(p);
		click(detail, R.id.ButtonPlayerDetailRemove);
		clickInDialog(R.id.ButtonY);
		assertTrue(Phone.waitFor(detail::isFinishing, 5000));
		// After he is fired, the refreshed cache no longer holds him, so reloaded returns null.
		assertNull(reloaded(p));
	}

	@Test
	public void contractNegotiationIsAccepted() {
		StartTest.quickStart();
		// The team gets 12 ICU, enough for the offer's ICU price; the existing comment below
		// expects 2 to be left.
		Phone.server().addItem(token(), 12, "ICU", "ICU", "");
		CachedInventory.getInstance().updateInventoryFromServer();
		Player p = benchPlayer(false);
		Activity detail = detail(p);
		click(detail, R.id.ButtonPlayerDetailProlongation);
		// The negotiation dialog fills its list asynchronously; the test waits until both offers
		// are there.
		assertTrue(Phone.waitFor(() -> list(ShadowDialog.getLatestDialog()).getAdapter().getCount() == 2, 5000));
		ListView offers = list(ShadowDialog.getLatestDialog());
		View accept = offers.getAdapter().getView(1, null, offers).findViewById(R.id.ButtonBuyShopItem);
		assertTrue(accept.isEnabled());
		accept.performClick();
		// The accepted offer raises the salary by 20 percent, with integer division: 1234 becomes
		// 148080 / 100 = 1480.
		int salary = p.getSalary() * 120 / 100;
		assertTrue(Phone.waitFor(() -> MyPlayersHolder.getInstance().findCachedPlayer(p.getId()).getSalary() == salary, 10000));
		// The team's cash must equal 100000 less four times the old salary, so a salary of 1500
		// leaves 94000.
		assertEquals(100000 - p.getSalary() * 4, Long.parseLong(Phone.server().teamField(token(), "cash")));
		assertEquals(4, CachedInventory.getInstance().findContractForPlayer(p.getId()).getOpt2());
		// the offer's 10 ICU are charged
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().countInventoryEntityByType("ICU") == 2, 10000));
	}

	@Test
	public void crystalBallRenameAndBoostAreUsedOnPlayers() {
		StartTest.quickStart();
		// give takes name triples (pet, name, subtype): here a crystal ball, a rename item and a
		// simple boost.
		give("Crystal Ball", "", "", "Rename Player", "", "", "Boost", "Simple boost", "simple");
		// The crystal ball is used on a bench player for whom canImprove is true.
		Player talent = benchPlayer(true);
		Activity detail = detail(talent);
		click(detail, R.id.ButtonPlayerDetailCrystalBall);
		clickInDialog(R.id.ButtonY);
		// Only the first ten characters of the info text are matched, so the whole dialog text
		// does not have to equal the resource string.
		String info = detail.getString(R.string.crystal_ball_info).substring(0, 10);
		assertTrue(Phone.waitFor(() -> Phone.dialogTexts().toString().contains(info), 10000));

		click(detail, R.id.ButtonPlayerDetailRename);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.firstname)).setText("Ann");
		((EditText) rename.findViewById(R.id.lastname)).setText("Leeway");
		rename.findViewById(R.id.ButtonOkay).performClick();
		// The player's name, as the cache returns it, is compared with the last name alone.
		assertTrue(Phone.waitFor(() -> "Leeway".equals(MyPlayersHolder.getInstance().findCachedPlayer(talent.getId()).getName()), 10000));

		Player done = benchPlayer(false);
		detail = detail(done);
		click(detail, R.id.ButtonPlayerDetailBoostSimple);
		clickInDialog(R.id.ButtonY);
		assertTrue(Phone.waitFor(() -> MyPlayersHolder.getInstance().findCachedPlayer(done.getId()).getEffBoost() > 0, 10000));
		// Using the boost consumes the only simple boost, so none is left in the inventory.
		assertNull(CachedInventory.getInstance().findInventoryEntityByType("Boost", "simple"));
	}

	@Test
	public void trainingMinigameWithSocksImprovesThePlayerAndStartsTheInterval() throws Exception {
		StartTest.quickStart();
		// A positive answer from buyShopItem counts as a successful purchase.
		assertTrue(ShopCsvWebservice.getInstance().buyShopItem(token(), 311) > 0); // the shop's Training field
		give("Wondersocks", "Wondersocks", "");
		// Robolectric's ShadowMediaPlayer needs media info for every data source. This provider
		// gives each source 1000 ms of playback and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the success sound
		// After the restart, the main menu shows the training entry, because the team now owns the
		// field.
		TrainingActivity training = (TrainingActivity) open(restart(), R.string.training);
		assertTrue(Phone.texts(training).contains(training.getString(R.string.training_field_1)));
		ListView candidates = training.findViewById(R.id.container_players);
		Player p = player(candidates.getAdapter(), 0);
		int q = p.getQ();
		// The first candidate is the one trained, and p and q keep his state from before the
		// training.
		candidates.getAdapter().getView(0, null, candidates).findViewById(R.id.training).performClick();
		Phone.idle(1500);
		click(training, R.id.socks);
		pauseAndResume(training); // the screen refreshes; the socks stay chosen
		click(training, R.id.ButtonTraining);
		TextView counter = training.findViewById(R.id.TextViewCounter);
		assertEquals("11/20", counter.getText().toString());
		ViewGroup field = training.findViewById(R.id.training_field);
		// Every shown ball is tapped unless it was created from the beer drawable, over and over
		// until the success dialog appears or 90 s pass.
		assertTrue(Phone.waitFor(() -> {
			for (int i = 0; i < field.getChildCount(); i++) {
				ImageView ball = (ImageView) field.getChildAt(i);
				if (ball.isShown() && shadowOf(ball.getDrawable()).getCreatedFromResId() != R.drawable.trainingbeer)
					ball.performClick();
			}
			return Phone.dialogTexts().contains(training.getString(R.string.trainingSuccessful));
		}, 90000));
		// A successful training raises the player's Q by exactly one.
		assertEquals(q + 1, MyPlayersHolder.getInstance().findCachedPlayer(p.getId()).getQ());
		// The socks are used up by the training.
		assertTrue(Phone.waitFor(() -> CachedInventory.getInstance().countInventoryEntityByType("Wondersocks") == 0, 5000));

		// the interval: the screen names it, and the server refuses another training
		assertTrue(Phone.waitFor(() -> ((TextView) training.findViewById(R.id.TextViewTrainingInfo2)).getText().length() > 0, 10000));
		List<Player> ready = MyPlayersHolder.getInstance().findPlayersForTraining();
		Player other = ready.get(0), third = ready.get(1);
		// A result of 0 means the server refused: the team's training interval is running.
		assertEquals(0, TeamCsvWebservice.getInstance().training(token(), other, 100, false, 0));
		// ... until two matches are played
		String rival = TeamCsvWebservice.getInstance().registerTeam("Rival " + System.nanoTime() % 100000, "blue", "white", "de", "1", "emu", "", 4, "", "");
		Phone.server().addPlayedMatch(token(), rival, 1, 0);
		// One played match is not enough: the server still refuses.
		assertEquals(0, TeamCsvWebservice.getInstance().training(token(), other, 100, false, 0));
		Phone.server().addPlayedMatch(rival, token(), 0, 0);
		// After the second match, with the rival at home, the same request is accepted.
		assertTrue(TeamCsvWebservice.getInstance().training(token(), other, 100, false, 0) > 0);
		// a Training Center lets the team train at once
		assertEquals(0, TeamCsvWebservice.getInstance().training(token(), third, 100, false, 0));
		give("Training Center", "Training Center", "1");
		assertTrue(TeamCsvWebservice.getInstance().training(token(), third, 100, false, 0) > 0);

		// the screen paused while the minigame runs: the training ends with one result, so one server call
		MyPlayersHolder.getInstance().update();
		pauseAndResume(training);
		candidates.getAdapter().getView(0, null, candidates).findViewById(R.id.training).performClick();
		Phone.idle(1500);
		click(training, R.id.ButtonTraining);
		// The screen is paused while the minigame's thread is still running.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(training);
		Thread.sleep(2000); // the main thread gets to the minigame's messages only once its thread has ended
		String unsuccessful = training.getString(R.string.trainingUnsuccessful);
		assertTrue(Phone.waitFor(() -> Phone.dialogTexts().stream().anyMatch(t -> t.contains(unsuccessful)), 10000));
		Phone.idle(1500);
		// After a further wait, exactly one unsuccessful dialog exists, so the pause did not bring
		// about a second result.
		assertEquals(1, Phone.dialogTexts().stream().filter(t -> t.contains(unsuccessful)).count());
	}

	@Test
	public void rookieContractIsUpgradedThenExchangedForARookie() {
		StartTest.quickStart();
		// The team gets a level-1 academy and a silver rookie contract.
		give("Academy", "Academy", "1", "Rookie Contract", "Rookie contract", "silver");
		// Seven rookie points are given, one item per call; the upgrade is expected to use all of
		// them.
		for (int i = 0; i < 7; i++)
			give("Rookie Point", "Rookie Point", "");
		// in this mode no menu leads to the academy (only the landscape page's building, which this mode does not show)
		AcademyActivity academy = (AcademyActivity) Phone.launch(new Intent(Phone.current, AcademyActivity.class));
		clickContract(academy);
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonUpgrade1).performClick();
		// The upgrade changes the subtype from silver to silver_specialist.
		assertTrue(Phone.waitFor(() -> "silver_specialist".equals(contract().getSubtype()), 10000));
		assertEquals(0, CachedInventory.getInstance().countInventoryEntityByType("Rookie Point"));

		// The squad size is recorded so that the exchange can be checked as exactly one more
		// player.
		int squad = MyPlayersHolder.getInstance().countPlayers();
		clickContract(academy);
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonExchangeRandom).performClick();
		assertTrue(Phone.waitFor(() -> MyPlayersHolder.getInstance().countPlayers() == squad + 1, 10000));
		// from the server: the dialog's entry may be older than the cache's, which removeLocally then misses
		assertNull(reloadedContract());
	}

	@Test
	public void coachScreenListsTheCoachActions() {
		StartTest.quickStart();
		give("Coach", "Coach", "1");
		CoachActivity coach = (CoachActivity) open(restart(), R.string.coach);
		ListView actions = coach.findViewById(R.id.list);
		// The coach screen's list is filled asynchronously and must reach three actions.
		assertTrue(Phone.waitFor(() -> actions.getAdapter().getCount() == 3, 5000));
		View row = actions.getAdapter().getView(2, null, actions);
		// Row 2 is built detached, so texts() reads it even though it is not on screen.
		assertTrue(texts(row).toString(), texts(row).toString().contains("4-3-3"));
	}

	// ---- rules and error paths ----

	@Test
	public void lockedOrForeignLineUpIsRefused() throws Exception {
		Activity main = StartTest.quickStart();
		// The lock is set on the server, so the line-up is refused there and not by the screen.
		Phone.server().lockSquad(token(), true);
		SetupSquadActivity setup = (SetupSquadActivity) open(main, R.string.setupSquad);
		int bench = replaceGoalkeeper(setup);
		setup.findViewById(R.id.ButtonStartMatch).performClick();
		assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains(setup.getString(R.string.warn_squad_invalid)), 15000));
		// The server kept the old line-up, so after a reload the replacing keeper is still not set
		// up.
		assertFalse(reloaded(bench).isSetup());
		// The lock is lifted so that the direct saveSquad calls below are judged only on the
		// foreign player.
		Phone.server().lockSquad(token(), false);

		// a line-up with a player of another team is refused as a whole
		Player in = reloaded(bench);
		List<Player> squad = MyPlayersHolder.getInstance().getCachedPlayers();
		Player out = squad.get(0);
		Map<String, String> stranger = squad.get(5).getMapCopy();
		stranger.put("id", "1");
		// The sixth cached player is replaced by a copy whose id is 1, which the existing comment
		// calls a player of another team.
		squad.set(5, new Player(stranger));
		in.setPositionOnField(out.getPositionOnField());
		// The bench player takes the removed player's field position, so eleven players stay on
		// the field.
		out.removeFromField();
		List<Player> answer = TeamCsvWebservice.getInstance().saveSquad(token(), new ArrayList<>(squad), "4-4-2");
		// The server answers with its squad, in which the bench player is still not set up: the
		// whole line-up was refused.
		assertFalse(find(answer, bench).isSetup());
		// fewer than 11 set up are not sent at all
		in.removeFromField();
		assertNull(TeamCsvWebservice.getInstance().saveSquad(token(), squad, "4-4-2"));
	}

	@Test
	public void playerInTheLineUpCannotBeFired() throws Exception {
		StartTest.quickStart();
		// The first cached player of a new team is asserted to be in the line-up.
		Player starter = MyPlayersHolder.getInstance().getCachedPlayers().get(0);
		assertTrue(starter.isSetup());
		assertEquals(View.GONE, detail(starter).findViewById(R.id.ButtonPlayerDetailRemove).getVisibility());
		// The server refuses with 0 even when the call bypasses the hidden button, and a reload
		// still finds the player.
		assertEquals(0, (int) PlayerCsvWebservice.getInstance().setFreePlayer(token(), starter.getId()));
		assertTrue(reloaded(starter) != null);
	}

	@Test
	public void rookieUpgradeNeedsRookiePoints() throws Exception {
		StartTest.quickStart();
		// A single rookie point is given, which is too few for the upgrade.
		give("Rookie Contract", "Rookie contract", "silver", "Rookie Point", "Rookie Point", "");
		AcademyActivity academy = (AcademyActivity) Phone.launch(new Intent(Phone.current, AcademyActivity.class));
		clickContract(academy);
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.ButtonUpgrade1).isEnabled());
		// Calling the server directly is refused with 0, and the contract keeps its silver
		// subtype.
		assertEquals(0, TeamCsvWebservice.getInstance().activateEntity(token(), contract().getId(), 1, "upgrade"));
		assertEquals("silver", reloadedContract().getSubtype());
	}

	@Test
	public void tacticsAlmanacGivesSixteenSlotsAndAnUnknownSchemeFallsBackToTheCoachsFirst() {
		StartTest.quickStart();
		give("Tactics Almanac", "Tactics Almanac", "");
		// a coach whose formations lack the line-up's 4-4-2: the screen opens on the first one he knows
		Phone.server().addItem(token(), "Coach", "Coach", "1", "0", "0", "kng_formation_343");
		CachedInventory.getInstance().updateInventoryFromServer();
		SetupSquadActivity setup = (SetupSquadActivity) open(restart(), R.string.setupSquad);
		// The almanac raises the slot count from five to sixteen.
		assertEquals(16, slots(setup).size());
		assertEquals(11, tiles(setup).size());
		assertTrue(Phone.texts(setup).toString(), Phone.texts(setup).contains("3-4-3"));
	}

	// ---- helpers ----

	static String token() {
		return LoginTokenProvider.get();
	}

	/** Clicks the main menu entry with this label (on the page, else in the Menu popup) and follows what it starts. */
	static Activity open(Activity main, int label) {
		// The main page is searched first for a MenuText view carrying the label.
		View text = find(main.getWindow().getDecorView(), main.getString(label));
		if (text == null) {
			// in this mode the main page's Menu button has no action; the menu key opens the menu
			main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			Phone.idle(500);
			// The popup opened by the menu key is the newest dialog, so it is searched next.
			text = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(label));
		}
		// On failure, the message lists the activity, its texts, the dialog texts and the
		// inventory.
		assertTrue(main + " " + Phone.texts(main) + Phone.dialogTexts() + CachedInventory.getInstance().getInventory(), text != null);
		ImageButton button = null;
		// The walk goes up from the label through its ancestors and stops at the first one whose
		// subtree contains an ImageButton, which is the entry's button.
		for (View v = text; button == null; v = (View) v.getParent())
			button = first(v, ImageButton.class);
		button.performClick();
		// follow returns the activity that the click started, and the idle gives that screen time
		// to load.
		Activity a = Phone.follow(3000);
		Phone.idle(1000);
		return a;
	}

	static View find(View v, String text) {
		// Only views with the MenuText id can match, compared by content. The search is
		// depth-first and the first hit wins.
		if (v.getId() == R.id.MenuText && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** All texts under v, shown or not (adapter rows are not attached). */
	static List<String> texts(View v) {
		// Views are visited in pre-order, and every TextView subclass, including buttons and edit
		// fields, adds its text.
		List<String> out = new ArrayList<>();
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	static <T extends View> T first(View v, Class<T> cls) {
		// v itself is checked before its children, so a matching root is returned at once.
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = first(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	static void give(String... petNameSubtype) {
		// The arguments are read in steps of three, so their count must be a multiple of three:
		// give("Coach", "Coach", "1") adds one item.
		for (int i = 0; i < petNameSubtype.length; i += 3)
			Phone.server().addItem(token(), petNameSubtype[i], petNameSubtype[i + 1], petNameSubtype[i + 2]);
		// The inventory is fetched once, after all items are added.
		CachedInventory.getInstance().updateInventoryFromServer();
	}

	/** The app started again, so the main menu shows what the team now owns. */
	static Activity restart() {
		// The current activity is finished before the restart.
		Phone.current.finish();
		return Phone.restart();
	}

	static void pauseAndResume(Activity a) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		Phone.idle(1500);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		Phone.idle(1500);
	}

	static void clickInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		Phone.idle(1500);
	}

	static List<PlayerFaceOverlayView> tiles(SetupSquadActivity setup) {
		// The wait's result is ignored; if the timeout passes, the list holds whatever children
		// exist. Index 0 is used as the goalkeeper's tile.
		Phone.waitFor(() -> ((ViewGroup) setup.findViewById(R.id.LayoutSquad)).getChildCount() == 11, 5000);
		List<PlayerFaceOverlayView> out = new ArrayList<>();
		ViewGroup field = setup.findViewById(R.id.LayoutSquad);
		for (int i = 0; i < field.getChildCount(); i++)
			out.add(field.getChildAt(i).findViewById(R.id.overlay));
		return out;
	}

	/** Replaces the goalkeeper through the replace dialog with the first bench player offered; returns his id. */
	static int replaceGoalkeeper(SetupSquadActivity setup) {
		tiles(setup).get(0).performClick();
		Phone.idle(1500);
		ListView lv = list(ShadowDialog.getLatestDialog());
		// The loop has no upper bound. It takes the first offered player who is not set up and
		// taps his row.
		for (int i = 0; ; i++)
			if (!player(lv.getAdapter(), i).isSetup()) {
				int id = player(lv.getAdapter(), i).getId();
				lv.getAdapter().getView(i, null, lv).performClick();
				Phone.idle(500);
				return id;
			}
	}

	/** Long press on a tile, move it over another and let go, as a finger does. */
	static void drag(SetupSquadActivity setup, int from, int to) {
		PlayerFaceOverlayView o = tiles(setup).get(from);
		// The parents are the tile frames, whose positions on the field are compared.
		View frame = (View) o.getParent(), target = (View) tiles(setup).get(to).getParent();
		o.performLongClick();
		// The offset from the source frame to the target frame plus half a tile lands the touch at
		// the target's centre: with frames at left 0 and 200 and a tile 100 wide, dx = 250.
		float dx = target.getLeft() - frame.getLeft() + o.getWidth() / 2f, dy = target.getTop() - frame.getTop() + o.getHeight() / 2f;
		// The move and the release follow the long click that started the drag, and both use the
		// same point.
		o.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, dy, 0));
		o.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, dy, 0));
		Phone.idle(300);
	}

	static List<View> slots(SetupSquadActivity setup) {
		click(setup, R.id.ButtonAssistantCoach);
		ViewGroup container = ShadowDialog.getLatestDialog().findViewById(R.id.container);
		List<View> out = new ArrayList<>();
		for (int i = 0; i < container.getChildCount(); i++)
			out.add(container.getChildAt(i));
		return out;
	}

	static ListView list(Dialog d) {
		return d.findViewById(R.id.list);
	}

	static Player player(ListAdapter adapter, int i) {
		// Adapter item ids are player ids, looked up in the cache; the result is null when the
		// player is not cached.
		return MyPlayersHolder.getInstance().findCachedPlayer((int) adapter.getItemId(i));
	}

	static Player benchPlayer(boolean canImprove) {
		// The first matching player in cache order is returned.
		for (Player p : MyPlayersHolder.getInstance().getCachedPlayers())
			if (!p.isSetup() && p.canImprove() == canImprove)
				return p;
		throw new AssertionError("no bench player with canImprove " + canImprove);
	}

	/** The player's detail, opened as the players list opens it. */
	static Activity detail(Player p) {
		Intent i = new Intent(Phone.current, PlayerDetailActivity.class).setAction("PLM_VIEW").putExtra("playerId", p.getId());
		Activity a = Phone.launch(i);
		Phone.idle(1000);
		return a;
	}

	static Player reloaded(Player p) {
		return reloaded(p.getId());
	}

	static Player reloaded(int id) {
		try {
			// update throws a checked exception, which is wrapped in an AssertionError so that
			// callers need not declare it.
			MyPlayersHolder.getInstance().update();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Returns null when the player is no longer in the refreshed squad.
		return MyPlayersHolder.getInstance().findCachedPlayer(id);
	}

	static Player find(List<Player> players, int id) {
		// A linear search that returns null when the id is absent.
		for (Player p : players)
			if (p.getId() == id)
				return p;
		return null;
	}

	static void clickContract(AcademyActivity academy) {
		ListView lv = academy.findViewById(R.id.list);
		// The academy list is expected to hold exactly one contract row.
		Phone.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 5000);
		View row = lv.getAdapter().getView(0, null, lv);
		// performItemClick passes the adapter's item id, so the list's item-click listener opens
		// the contract dialog.
		lv.performItemClick(row, 0, lv.getAdapter().getItemId(0));
		Phone.idle(500);
	}

	static de.elvevio.android.kickitout.model.InventoryEntity reloadedContract() {
		// The inventory is fetched from the server first, so the lookup reflects what the server
		// holds.
		CachedInventory.getInstance().updateInventoryFromServer();
		return contract();
	}

	static de.elvevio.android.kickitout.model.InventoryEntity contract() {
		// Returns the first Rookie Contract entry, or null when there is none.
		return CachedInventory.getInstance().findInventoryEntityByType("Rookie Contract");
	}
}
