/*
 * Robolectric tests drive the main menu against the server stub from Phone.server(): they read and
 * change team fields there, restart the app with again() and check what the screen shows or
 * starts. Static helpers find the views: showInfo steps the news carousel, page jumps the
 * ViewPager, calendarDay scrolls the calendar, menuButton finds a menu entry's button by its
 * label, and all flattens a view tree. started() removes the next queued activity intent, so tests
 * call it once before a click to clear older intents and again after it to read the click's own.
 * overlayTexts reads the tutorial windows through reflection.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.TutorialManager;

/** The main screen: status and news, calendar, challenges, coach actions, dialogs, menu, tutorial. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp") // a tall screen: the pager's lists get room below the status bars
public class MainScreenTest {

	/**
	 * Quick-starts a new team and fails the test unless the activity reached is the main menu, so
	 * the cast below cannot throw.
	 */
	static MainMenuActivity main() {
		Activity a = StartTest.quickStart();
		assertTrue("reached " + a, a instanceof MainMenuActivity);
		return (MainMenuActivity) a;
	}

	/** The app started again (as after the player leaves and comes back). */
	static MainMenuActivity again() {
		Activity a = Phone.restart();
		assertTrue("reached " + a, a instanceof MainMenuActivity);
		return (MainMenuActivity) a;
	}

	/**
	 * Login token of the current team, the key for every team field read or written on the server
	 * stub.
	 */
	static String token() {
		return LoginTokenProvider.get();
	}

	/** Steps the team-info carousel to the right until its text contains part; its index, or -1. */
	static int showInfo(Activity a, String part) {
		View box = a.findViewById(R.id.infobox_mainnews);
		// Waits for the box to show any text before searching, so a box still loading is not taken
		// as having no match.
		Phone.waitFor(() -> Phone.texts(box).size() > 0, 10000);
		// At most 60 steps. The returned index counts right-clicks, so 0 means the text was
		// already showing; a hidden right arrow marks the end and gives -1 early.
		for (int i = 0; i < 60; i++) {
			if (String.join(" ", Phone.texts(box)).contains(part))
				return i;
			View right = box.findViewById(R.id.right);
			if (right.getVisibility() != View.VISIBLE)
				return -1;
			right.performClick();
			// Lets the carousel switch before its texts are read again.
			Phone.idle(800);
		}
		return -1;
	}

	/** Swipes the main pager to page index; the pages shown (index and its neighbours). */
	static ViewGroup page(Activity a, int index) {
		ViewPager pager = a.findViewById(R.id.pager);
		// false jumps without the swipe animation; the idle lets the pages lay out before callers
		// search the returned pager.
		pager.setCurrentItem(index, false);
		Phone.idle(500);
		return pager;
	}

	static View calendarDay(Activity a, int day) {
		RecyclerView cal = a.findViewById(R.id.calendar);
		// Days are 1-based and adapter positions 0-based, so day 5 is position 4. Scrolling first
		// matters because findViewHolderForAdapterPosition returns null for a position that is not
		// laid out.
		cal.scrollToPosition(day - 1);
		Phone.idle(500);
		return cal.findViewHolderForAdapterPosition(day - 1).itemView;
	}

	static Intent started() {
		// getNextStartedActivity removes the intent it returns and gives null when none is queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static View menuButton(ViewGroup page, int textId) {
		// Matches a MenuText label exactly against the resource text, then takes the Button from
		// the label's parent, so a label and its button must share one parent.
		for (View v : all(page))
			if (v instanceof TextView && v.getId() == R.id.MenuText && page.getContext().getString(textId).equals(((TextView) v).getText().toString()))
				return ((ViewGroup) v.getParent()).findViewById(R.id.Button);
		// Reached only when no page held by the pager carries that label.
		throw new AssertionError("no menu entry " + page.getContext().getString(textId));
	}

	/**
	 * Pre-order walk: the view itself first, then each child's subtree in child order; a leaf
	 * gives a one-element list.
	 */
	static List<View> all(View v) {
		List<View> out = new ArrayList<>();
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(all(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Texts of the tutorial overlay windows showing. */
	@SuppressWarnings("unchecked")
	static List<String> overlayTexts() {
		try {
			// WindowManagerGlobal is a hidden platform class, so its static getInstance is called
			// by reflection with a null target.
			Object g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
			Field f = g.getClass().getDeclaredField("mViews");
			f.setAccessible(true);
			List<String> out = new ArrayList<>();
			// Iterates a copy of the window root list, and only roots containing an arrow_l view
			// count as tutorial overlays.
			for (View v : new ArrayList<>((List<View>) f.get(g)))
				if (v.findViewById(R.id.arrow_l) != null)
					out.addAll(Phone.texts(v));
			return out;
		} catch (ReflectiveOperationException e) {
			// Reflection failures become unchecked, so callers inside waitFor lambdas need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void statusAndNewsShowTheTeamTickerAndInfosAndReadNewsStayRead() {
		MainMenuActivity m = main();
		// The team name from the server and a balance of 100000 in the app's price format must
		// both be on screen.
		assertTrue(Phone.texts(m).contains(Phone.server().teamField(token(), "name")));
		assertTrue(Phone.texts(m).contains(GUITools.formatPrice(100000)));
		assertTrue(Integer.parseInt(((TextView) m.findViewById(R.id.TextViewMainMenuPower)).getText().toString()) > 20);
		assertTrue(Phone.waitFor(() -> ((TextView) m.findViewById(R.id.TextViewNews)).getText().toString().startsWith("Welcome to the new season"), 5000));
		// the carousel: the info-box news (JSON), then the news feed entry, then the pre-season hint
		assertTrue(showInfo(m, "A new season has started!") >= 0); // after other infos (e.g. open tournaments)
		// Season kick-off sits exactly one step right of wherever the first search stopped.
		assertEquals(1, showInfo(m, "Season kick-off"));
		assertTrue(showInfo(m, "12") > 0);
		MainMenuActivity m2 = again();
		// Its position while unread, to compare against after it has been read.
		int unread = showInfo(m2, "Season kick-off");
		// Tapping the carousel image opens the shown entry as a dialog.
		m2.findViewById(R.id.infobox_mainnews).findViewById(R.id.image).performClick();
		assertTrue(Phone.dialogTexts().contains("Season kick-off"));
		// read, it stays marked read and moves behind the other hints
		assertTrue(showInfo(again(), "Season kick-off") > unread);
		// the server's specials: the running one with the time it still runs, then the coming one with its start
		MainMenuActivity m3 = again();
		View box = m3.findViewById(R.id.infobox_mainnews);
		assertTrue(showInfo(m3, "20% off all stadium items") >= 0);
		// The running special carries the running_for label followed by a space, the coming one
		// the start label and ": ".
		assertTrue(String.join(" ", Phone.texts(box)).contains(m3.getString(R.string.running_for) + " "));
		assertTrue(showInfo(m3, "An Energydrink with every pack") > 0);
		assertTrue(String.join(" ", Phone.texts(box)).contains(m3.getString(R.string.start) + ": "));
	}

	@Test
	public void calendarDaysOpenTheirTournamentAndTheLastDayStartsTheNextSeason() {
		MainMenuActivity m = main();
		// The calendar is a string with one letter per day; indexOf gives the 0-based position of
		// the first 'L' and 'P', and +1 turns it into a day number, so an 'L' at index 2 is day 3.
		int league = KngCalendar.getInstance().getCalendar().indexOf('L') + 1, cup = KngCalendar.getInstance().getCalendar().indexOf('P') + 1;
		// Each pair holds a day and the expected extra: 0 for league, 1 for cup.
		for (int[] d : new int[][] { { league, 0 }, { cup, 1 } }) {
			// Drops queued intents, so started() after the click returns this click's intent.
			started();
			calendarDay(m, d[0]).performClick();
			Intent i = started();
			assertEquals(TournamentActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(d[1] == 0 ? "league" : "cup", i.getStringExtra("extra"));
		}
		int last = KngCalendar.getInstance().getTotalDays();
		// Puts the team on the season's last day on the server; again() restarts so the screen
		// reads it.
		Phone.server().setTeamField(token(), "day", Integer.toString(last));
		m = again();
		calendarDay(m, last).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOkay).performClick();
		// Confirming moves the team to season "2" and back to day "1".
		assertTrue(Phone.waitFor(() -> "2".equals(Phone.server().teamField(token(), "season")), 5000));
		assertEquals("1", Phone.server().teamField(token(), "day"));
		// the screen that moved the day on shows the new season
		MainMenuActivity shown = m;
		assertTrue(Phone.waitFor(() -> Phone.texts(shown).contains(shown.getString(R.string.season) + " 2"), 10000));
	}

	@Test
	public void nextDayOnlyOnTheLastDayOfTheSeason() {
		MainMenuActivity m = main();
		Phone.server().setTeamField(token(), "day", "5");
		m = again();
		// Clears the dialog record, so a null latest dialog proves the click opened none.
		ShadowDialog.reset();
		calendarDay(m, 5).performClick();
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals("5", Phone.server().teamField(token(), "day"));
	}

	@Test
	public void challengesPageAndBoxShowTheTeamsProgress() {
		MainMenuActivity m = main();
		View challenges = page(m, 3).findViewById(R.id.challenges); // the page is built before the progress changes
		Phone.server().setTeamField(token(), "matches", "2");
		// Queues an UPDATE_CHALLENGES event for the team after setting its match count to 2.
		Phone.server().addEvent(token(), "UPDATE_CHALLENGES", "");
		TextView box = (TextView) m.findViewById(R.id.infobox_challenge).findViewById(R.id.TextViewChallenge);
		assertTrue(Phone.waitFor(() -> box.getText().toString().contains("Play 5 matches"), 15000));
		// Progress reads played over needed: 2 of 5.
		assertEquals("2/5", ((TextView) m.findViewById(R.id.infobox_challenge).findViewById(R.id.tvChallengeProgress)).getText().toString());
		// the screen's next update (a team reload) refreshes the page with the new challenges
		Phone.server().addEvent(token(), "PRESTIGE_CHANGE", "0");
		// 40% is 2/5 as a percentage; on failure the message lists the page's texts.
		assertTrue(Phone.texts(challenges).toString(), Phone.waitFor(() -> Phone.texts(challenges).contains("2/5") && Phone.texts(challenges).contains("40%"), 10000));
	}

	/** The coach page's action list of a new team that owns a coach; its visible use buttons. */
	static List<View> coachActions(View[] list) {
		main();
		CoachActionsHolder.getInstance().reset(); // cached for 30 s: an earlier test's team may have used its actions
		Phone.server().addItem(token(), "Coach", "Coach", "1", "0", "5", "kng_pep_talk"); // experience 5, knows the pep talk
		// again() restarts so the app loads the new coach item; page 0 holds the coach actions.
		View coach = page(again(), 0).findViewById(R.id.coach_actions);
		list[0] = coach;
		assertTrue(Phone.waitFor(() -> String.join(" ", Phone.texts(coach)).contains("Pep talk"), 10000));
		List<View> use = new ArrayList<>();
		// isShown also excludes buttons inside a hidden parent.
		for (View v : all(coach))
			if (v.getId() == R.id.use && v.isShown())
				use.add(v);
		return use;
	}

	@Test
	public void aCoachActionIsUsedAndNoLongerOffered() {
		View[] coach = new View[1];
		// only the action the coach has learned offers its button
		assertEquals(1, coachActions(coach).size());
		// a Coach Course teaches the coach pressing (4-3-3 needs more experience)
		Phone.server().addItem(token(), "Coach Course", "Coach Course", "");
		// Reloads the cached inventory so the coach screen sees the course.
		CachedInventory.getInstance().updateInventoryFromServer();
		CoachActivity screen = (CoachActivity) Phone.launch(new Intent(Phone.current, CoachActivity.class));
		ListView list = screen.findViewById(R.id.list);
		// The coach screen lists three actions; the third (index 2) cannot be learned yet, the
		// second is learned here.
		assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 3, 10000));
		assertFalse(list.getAdapter().getView(2, null, list).findViewById(R.id.learn).isEnabled());
		list.getAdapter().getView(1, null, list).findViewById(R.id.learn).performClick();
		// The expected description is the coach_descr template with its three placeholders filled
		// with 5, 2 and 30.
		String descr = screen.getString(R.string.coach_descr).replace("$x", "5").replace("$cas", "2").replace("$totalcas", "30");
		assertTrue(Phone.waitFor(() -> descr.equals(((TextView) screen.findViewById(R.id.coach_descr)).getText().toString()), 10000));
		// both learned actions are used, and each is then no longer offered
		View actions = page(again(), 0).findViewById(R.id.coach_actions);
		for (String action : new String[] { "Pep talk", "Pressing" }) {
			// use() runs again after the wait because the view found inside the lambda is not
			// kept.
			assertTrue(action, Phone.waitFor(() -> use(actions, action) != null, 10000));
			use(actions, action).performClick();
			assertTrue(Phone.waitFor(() -> !String.join(" ", Phone.texts(actions)).contains(action), 10000));
		}
		// After one more restart the pep talk is still gone, so the server, not only the screen,
		// holds the use.
		assertFalse(String.join(" ", Phone.texts(page(again(), 0).findViewById(R.id.coach_actions))).contains("Pep talk"));
	}

	/** The shown use button of the coach page's row of that action, or null. */
	static View use(View list, String action) {
		// row.getParent() == list keeps only direct children as rows; rows whose use button is
		// hidden are skipped.
		for (View row : all(list))
			if (row.getParent() == list && String.join(" ", Phone.texts(row)).contains(action) && row.findViewById(R.id.use).isShown())
				return row.findViewById(R.id.use);
		return null;
	}

	@Test
	public void aCoachActionOnAFailingServerWarnsAndStaysOffered() {
		View[] coach = new View[1];
		List<View> use = coachActions(coach);
		// The server stub now fails its calls, so the click's request cannot succeed.
		Phone.server().setFailing(true);
		try {
			use.get(0).performClick();
			assertTrue(Phone.waitFor(() -> ShadowToast.showedToast(coach[0].getContext().getString(R.string.warn_network)), 5000));
		} finally {
			// Resets in finally so a failed assertion does not leave the stub failing.
			Phone.server().setFailing(false);
		}
		// The failed use left the pep talk offered after a restart.
		assertTrue(String.join(" ", Phone.texts(page(again(), 0).findViewById(R.id.coach_actions))).contains("Pep talk"));
	}

	@Test
	public void exitHelpAndReviewPrompt() {
		MainMenuActivity m = main();
		// The logo opens a dialog that holds a main menu button.
		m.findViewById(R.id.ImageViewLogo).performClick();
		assertTrue(Phone.dialogTexts().toString(), Phone.dialogTexts().size() > 0 && ShadowDialog.getLatestDialog().findViewById(R.id.ButtonMainMenu) != null);
		ShadowDialog.getLatestDialog().dismiss();
		m.findViewById(R.id.help).performClick();
		Phone.idle(800);
		assertTrue(Phone.dialogTexts().toString().contains(m.getString(R.string.help_mainmenu)));
		// 100 matches: the review prompt is asked for once; with no store it ends quietly
		Phone.server().setTeamField(token(), "matches", "100");
		m = again();
		// Gives the restarted screen time to bring up and close the prompt.
		Phone.idle(2000);
		// The pleaseRateShown10 setting records that the prompt was asked for.
		assertTrue(m.getBooleanSetting("pleaseRateShown10"));
		assertFalse(m.isFinishing());
	}

	@Test
	public void menuEntriesOpenTheirScreensAndItemEntriesNeedTheirItem() {
		MainMenuActivity m = main();
		started();
		List<String> opened = new ArrayList<>();
		// Clicks every Button on page 1 and the neighbouring pages the pager holds, in tree order,
		// which sets the expected list's order.
		for (View b : all(page(m, 1)))
			if (b.getId() == R.id.Button) {
				b.performClick();
				Phone.idle(600);
				Intent i = started();
				// A click that starts nothing adds no entry; a dialog it opened is dismissed
				// before the next click.
				if (i != null)
					opened.add(i.getComponent().getClassName().replace("de.elvevio.android.kickitout", "") + ":" + i.getStringExtra("extra"));
				if (ShadowDialog.getLatestDialog() != null)
					ShadowDialog.getLatestDialog().dismiss();
			}
		assertEquals("[.TournamentActivity:league, .TournamentActivity:cup, .PlayersActivity:null, .SetupSquadActivity:null, "
				+ ".TransferlistActivity:null, .FriendlyLounges2Activity:null, .ShopActivity:null, .StadiumActivity:null, .MessagesActivity:null, "
				+ ".InventoryActivity:null, .TransactionsActivity:null, .ProfileActivity:null, .TopListActivity:null, .BuddyActivity:null, "
				+ ".FeedbackActivity:null]", opened.toString());
		// Rows are page, label and icon: without their items the coach entry keeps its normal icon
		// while stats shows a disabled one, and neither starts a screen.
		for (int[] e : new int[][] { { 1, R.string.coach, R.drawable.menuicon_coach }, { 2, R.string.stats, R.drawable.menuicon_archivist_disabled } }) {
			View b = menuButton(page(m, e[0]), e[1]);
			// Compares the button's bitmap with the resource decoded at 72 by 72.
			assertTrue(((BitmapDrawable) ((ImageButton) b).getDrawable()).getBitmap().sameAs(BaseKickitoutActivity.decodeSampledBitmapFromResource(m.getResources(), e[2], 72, 72)));
			b.performClick();
			Phone.idle(600);
			assertEquals(null, started());
		}
		Phone.server().addItem(token(), "Coach", "Coach", "1", "0", "0", "");
		Phone.server().addItem(token(), "Archivist", "Archivist", "1", "0", "0", "");
		// Restarts so the menu reads the new Coach and Archivist items.
		m = again();
		started();
		menuButton(page(m, 1), R.string.coach).performClick();
		Phone.idle(600);
		assertEquals(CoachActivity.class.getName(), started().getComponent().getClassName());
		menuButton(page(m, 2), R.string.stats).performClick();
		Phone.idle(600);
		assertEquals(StatsActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void aNewTeamSeesTheTutorialStepsUnlessSwitchedOffInProfile() {
		// Resets tutorial progress so the steps begin from the first one.
		TutorialManager.getInstance(RuntimeEnvironment.getApplication()).resetProgress();
		MainMenuActivity m = main();
		String name = Phone.server().teamField(token(), "name");
		assertTrue(Phone.waitFor(() -> overlayTexts().contains("Welcome, " + name + "! First set up your squad."), 5000));
		menuButton(page(m, 1), R.string.setupSquad).performClick();
		Phone.idle(600);
		// leaving a screen hides its step and moves on to the next
		new Instrumentation().callActivityOnPause(m);
		Activity squad = Phone.follow(3000);
		assertTrue(squad instanceof SetupSquadActivity);
		assertTrue(overlayTexts().toString(), Phone.waitFor(() -> overlayTexts().contains(m.getString(R.string.tutorial_setupsquad)), 5000));
		assertFalse(overlayTexts().contains("Welcome, " + name + "! First set up your squad."));
		new Instrumentation().callActivityOnPause(squad);

		// switched off in the profile, no step shows
		MainMenuActivity m2 = again();
		menuButton(page(m2, 2), R.string.profile).performClick();
		Phone.idle(600);
		new Instrumentation().callActivityOnPause(m2);
		Activity profile = Phone.follow(3000);
		((CheckBox) profile.findViewById(R.id.CheckBoxShowTutorial)).setChecked(false);
		new Instrumentation().callActivityOnPause(profile);
		// Progress is reset again, so only the profile setting can keep the steps hidden.
		TutorialManager.getInstance(RuntimeEnvironment.getApplication()).resetProgress();
		again();
		Phone.idle(2500);
		// No overlay window with an arrow_l view is showing.
		assertEquals(new ArrayList<String>(), overlayTexts());
	}
}
