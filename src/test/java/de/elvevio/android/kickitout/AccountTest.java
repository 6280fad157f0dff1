/*
 * Drives the account screens through Robolectric as a user would: it clicks views, types into
 * fields and follows to the next activity. It then checks the screen that was reached and, through
 * Phone.server(), what the server stored for the team. Most tests start from
 * StartTest.quickStart() or from the welcome screen via Phone.start(). The login token from
 * LoginTokenProvider links the app's team to the server's record, and "invalid" stands for no
 * active team. Tests that change the server's team state put it back in a finally block.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.view.SmallFBSpinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.gameserver.GameServer;
import stubs.gameserver.Purchases;

/** Account jobs: register, scenarios, log in, password, terms, outdated/banned, profile, start over. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
	/**
	 * The profile check boxes that profileSettingsPersistAndTheAccountDetailsShow toggles once and
	 * expects to find in the same state after a restart.
	 */
	private static final int[] SWITCHES = { R.id.CheckBoxSound, R.id.CheckBoxVibrate, R.id.CheckBoxFinish,
			R.id.CheckBoxCrashreports, R.id.CheckBoxShowTutorial, R.id.CheckBoxOldDesign, R.id.CheckBoxHideAnalyses,
			R.id.CheckBoxModernMenu };

	/**
	 * Clicks the view and returns the activity Phone.follow gives after waiting up to 3000 ms,
	 * which the tests treat as the screen that was reached.
	 */
	private static Activity click(Activity a, int id) {
		a.findViewById(id).performClick();
		return Phone.follow(3000);
	}

	private static Activity click(View v) {
		v.performClick();
		return Phone.follow(3000);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads a column of the current team's record on the server, keyed by the token the app holds
	 * now.
	 */
	private static String field(String key) {
		return Phone.server().teamField(LoginTokenProvider.get(), key);
	}

	/** A main menu entry, clicked as a player does: the pager is swiped to the page that shows it. */
	private static Activity menu(Activity main, int label) {
		// Tries each pager page in turn, because the wanted entry may only be touchable while its
		// page is showing; the 300 ms idle lets the page settle before the touchables are read.
		ViewPager pager = main.findViewById(R.id.pager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
			Phone.idle(300);
			// A menu entry is an ImageButton whose parent's texts include the label, so the
			// label's string resource identifies it whatever its position.
			for (View v : main.getWindow().getDecorView().getTouchables())
				if (v instanceof ImageButton && v.getParent() instanceof ViewGroup
						&& Phone.texts((View) v.getParent()).contains(main.getString(label)))
					return click(v);
		}
		// Reached only when no page shows the label.
		throw new AssertionError("no menu entry " + main.getString(label));
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Asserts that a fresh start lands on the welcome screen, which needs no team to be active.
	 */
	private static Activity welcome() {
		Activity a = Phone.start();
		assertTrue("start shows " + a, a instanceof WelcomeActivity);
		return a;
	}

	@Test
	public void registerByHandWithATakenNamePicksASuggestionAndReachesTheMainMenu() {
		// The name of a team that quickStart has just registered, used below as a name that is
		// already taken.
		String taken = name(StartTest.quickStart());
		Activity reg = click(welcome(), R.id.ButtonRegister);
		assertTrue(reg instanceof RegisterActivity);
		View register = reg.findViewById(R.id.ButtonRegister);
		((CheckBox) reg.findViewById(R.id.CheckBox01)).setChecked(true);
		// The register button stays disabled until both check boxes are ticked.
		assertFalse(register.isEnabled());
		((CheckBox) reg.findViewById(R.id.CheckBox02)).setChecked(true);
		assertTrue(register.isEnabled());

		// too short once the disallowed characters are gone: refused on the screen
		type(reg, R.id.EditTextTeamName, "Kick?!#:ers");
		// Clicking stays on RegisterActivity because the name is refused before anything is sent.
		assertTrue(click(register) instanceof RegisterActivity);
		assertTrue(Phone.dialogTexts().contains(reg.getString(R.string.warn_minletters)));
		// The field now holds the name with the characters "?!#:" removed, and "Kickers" is what
		// remains.
		assertEquals("Kickers", text(reg, R.id.EditTextTeamName));

		// a taken name brings the server's suggestions; picking one fills the name field
		type(reg, R.id.EditTextTeamName, taken + "?");
		((SmallFBSpinner) reg.findViewById(R.id.spinnerColorTop)).setSelection(5);
		((SmallFBSpinner) reg.findViewById(R.id.spinnerCountry)).setSelection(3);
		click(register);
		// The first suggestion in the dialog the server's answer opens; it must contain the taken
		// name.
		TextView suggestion = (TextView) ((ViewGroup) dialog().findViewById(R.id.suggestions)).getChildAt(0);
		assertTrue(suggestion.getText().toString().contains(taken));
		click(suggestion);
		assertEquals(suggestion.getText().toString(), text(reg, R.id.EditTextTeamName));
		assertTrue(register.isEnabled());

		Activity main = click(register);
		assertTrue("reached " + main, main instanceof MainMenuActivity);
		// The chosen colour index 5 and country index 3 from the spinners reach the server as
		// Settings.COLORS[5] and Settings.COUNTRIES[3].
		assertEquals(suggestion.getText().toString(), field("name"));
		assertEquals(Settings.COLORS[5], field("color1"));
		assertEquals(Settings.COUNTRIES[3], field("countryCode"));
	}

	private static String name(Activity main) {
		assertTrue(main instanceof MainMenuActivity);
		return field("name");
	}

	private static View starter(Activity welcome, int position) {
		RecyclerView r = welcome.findViewById(R.id.starters);
		// Scrolling first makes sure the RecyclerView has bound a holder for the position; without
		// it findViewHolderForAdapterPosition can return null.
		r.scrollToPosition(position);
		Phone.idle(300);
		return r.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.start);
	}

	@Test
	public void startAScenarioFromTheWelcomeStartersThenContinueIt() {
		// Starter position 1 is expected to start Settings.SCENARIOS[1], which the server's
		// "scenario" field then confirms.
		Scenario underdog = Settings.SCENARIOS[1];
		click(starter(welcome(), 1));
		Dialog start = dialog();
		((EditText) start.findViewById(R.id.EditTextTeamName)).setText("Underdogs United");
		Activity main = click(start.findViewById(R.id.ButtonStart));
		assertTrue("reached " + main, main instanceof MainMenuActivity);
		String token = LoginTokenProvider.get();
		assertEquals(underdog.getId(), field("scenario"));

		// back to the main menu (Welcome) through the exit dialog
		click(main, R.id.ImageViewLogo);
		// The exit dialog's main menu button leads back to the welcome screen.
		assertTrue(click(dialog().findViewById(R.id.ButtonMainMenu)) instanceof WelcomeActivity);
		// with no team active, continuing the scenario brings back its token
		View cont = starter(welcome(), 1);
		// Leaving through the exit dialog clears the token, yet the starter now reads "continue"
		// and clicking it restores the earlier token.
		assertEquals("invalid", LoginTokenProvider.get());
		assertEquals(cont.getContext().getString(R.string.continueGame), ((TextView) cont).getText().toString());
		assertTrue(click(cont) instanceof MainMenuActivity);
		assertEquals(token, LoginTokenProvider.get());
	}

	@Test
	public void aScenarioCanOnlyBeStartedOnceTheEasierOneIsSolved() {
		Activity welcome = welcome();
		click(starter(welcome, 2));
		// Scenario 2 is locked while scenario 1 has no saved score: the start button is disabled
		// and the hint is shown.
		assertFalse(dialog().findViewById(R.id.ButtonStart).isEnabled());
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.finishEasierScenarioBeforeHint).getVisibility());
		dialog().dismiss();

		((BaseKickitoutActivity) welcome).setIntSetting("scenario_score_" + Settings.SCENARIOS[1].getId(), 12);
		welcome = welcome();
		click(starter(welcome, 2));
		assertTrue(dialog().findViewById(R.id.ButtonStart).isEnabled());

		// it starts, and once won its success dialog shows the score it saved
		((EditText) dialog().findViewById(R.id.EditTextTeamName)).setText("Last Ones Standing");
		BaseKickitoutActivity main = (BaseKickitoutActivity) click(dialog().findViewById(R.id.ButtonStart));
		assertEquals(Settings.SCENARIOS[2].getId(), field("scenario"));
		// A NEW_ITEM_EXT event carrying a score of 31 is expected to open the success dialog, with
		// "$n" in its text replaced by 31, and to save 31 as the scenario's score.
		Phone.server().addEvent(LoginTokenProvider.get(), "NEW_ITEM_EXT", "Cup,won_scenario,31");
		String success = main.getString(R.string.scenario_success).replace("$n", "31");
		// Polls for up to 10 s, because the event only arrives when the app next fetches it from
		// the server.
		assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains(success), 10000));
		assertEquals(31, main.getScenarioScore(Settings.SCENARIOS[2].getId()));
	}

	@Test
	public void logInWithTeamNameAndPasswordReachesTheMainMenu() {
		String name = name(StartTest.quickStart()), token = LoginTokenProvider.get();
		Activity login = click(welcome(), R.id.ButtonLogin);
		type(login, R.id.EditTextTeamName, name);
		type(login, R.id.EditTextPassword, "wrong");
		// A wrong password keeps LoginActivity open and shows the problem text in the result view.
		assertTrue(click(login, R.id.ButtonLogin) instanceof LoginActivity);
		assertEquals(login.getString(R.string.problem), text(login, R.id.TextViewLoginResult));

		// The real password read back from the server logs in with the same token quickQuickStart
		// registered.
		type(login, R.id.EditTextPassword, Phone.server().passwordOf(token));
		Activity main = click(login, R.id.ButtonLogin);
		assertTrue("reached " + main, main instanceof MainMenuActivity);
		assertEquals(token, LoginTokenProvider.get());
	}

	@Test
	public void passwordReminderMailsThePasswordToTheProfileAddress() {
		String name = name(StartTest.quickStart()), token = LoginTokenProvider.get();
		Activity profile = menu(Phone.current, R.string.profile);
		type(profile, R.id.EditTextEmail, "coach@example.org");
		click(profile, R.id.ButtonLogin);
		String mail = Phone.server().lastMailTo("coach@example.org");
		// The reminder mail sent to the profile's address ends with a space and the team's
		// password.
		assertTrue(mail, mail.endsWith(" " + Phone.server().passwordOf(token)));

		Activity login = click(welcome(), R.id.ButtonSendPasswort);
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.EditTextTeamName2, "No such team here");
		click(login, R.id.ButtonSend);
		// An unknown team name gives the "not sent" text; the name of the registered team gives
		// the "sent" text.
		assertEquals(login.getString(R.string.passwordNotSent), text(login, R.id.TextViewLoginResult));
		type(login, R.id.EditTextTeamName2, name);
		click(login, R.id.ButtonSend);
		assertEquals(login.getString(R.string.passwordSent), text(login, R.id.TextViewLoginResult));
	}

	@Test
	public void termsNotAcceptedLeadToTheTermsScreenAndAcceptingGoesOn() {
		StartTest.quickStart().finish();
		String token = LoginTokenProvider.get();
		// The team is marked as not having accepted the terms on the server, so the restart has to
		// go to AgbActivity.
		Phone.server().setAgbAccepted(token, false);
		Activity agb = Phone.restart();
		assertTrue("reached " + agb, agb instanceof AgbActivity);
		assertEquals(agb.getString(R.string.terms_accept_terms), text(agb, R.id.CheckBox01));
		View accept = agb.findViewById(R.id.ButtonAccept);
		assertFalse(accept.isEnabled());
		// Ticking only the first box leaves accept disabled; both boxes enable it.
		click(agb, R.id.CheckBox01);
		assertFalse(accept.isEnabled());
		click(agb, R.id.CheckBox02);
		assertTrue(accept.isEnabled());
		Activity main = click(accept);
		assertTrue("reached " + main, main instanceof MainMenuActivity);
		// Accepting is expected to set acceptedAgbDate to something other than "0".
		assertNotEquals("0", Phone.server().teamField(token, "acceptedAgbDate"));
	}

	@Test
	public void outdatedClientShowsTheUpdateScreenAndABannedTeamDoesNotStart() {
		StartTest.quickStart().finish();
		String token = LoginTokenProvider.get();
		// The finally block sets the team state back to OK even when an assertion fails, so later
		// restarts are not stuck on the update or ban screens.
		try {
			Phone.server().setTeamState(token, GameServer.TeamState.UPDATE);
			Activity start = Phone.restart();
			assertTrue(start instanceof KickitoutActivity);
			assertEquals(start.getString(R.string.must_update), text(start, R.id.TextViewWaitForServer));
			assertEquals(View.VISIBLE, start.findViewById(R.id.ButtonUpdate).getVisibility());

			Phone.server().setTeamState(token, GameServer.TeamState.BANNED);
			assertTrue(Phone.restart() instanceof KickitoutActivity);
			// Only the text's prefix is compared, since the ban's end time follows it.
			String banned = start.getString(R.string.you_are_banned_until);
			assertTrue(Phone.dialogTexts().toString(), Phone.dialogTexts().stream().anyMatch(t -> t.startsWith(banned)));
		} finally {
			Phone.server().setTeamState(token, GameServer.TeamState.OK);
		}
	}

	@Test
	public void profileSettingsPersistAndTheAccountDetailsShow() throws Exception {
		Activity main = StartTest.quickStart();
		String token = LoginTokenProvider.get();
		// The profile's pack list is then expected to show "Transfer pack" and "3x".
		Purchases.addPack(token, 2, 3);
		Activity profile = menu(main, R.string.profile);
		assertTrue(profile instanceof ProfileActivity);
		// sound is on by default, for the screen and for the app's notifications alike
		assertTrue(((CheckBox) profile.findViewById(R.id.CheckBoxSound)).isChecked());
		// Sound is checked both on the screen and in the application object, so the check box has
		// to reach the app's setting at once.
		assertTrue(KickItOutApplication.getInstance().withSound());
		boolean[] set = new boolean[SWITCHES.length];
		// Each switch is clicked once and the state after the click is recorded; only sound's
		// default is assumed, and the others are compared against what the click gave.
		for (int i = 0; i < SWITCHES.length; i++) {
			CheckBox box = profile.findViewById(SWITCHES[i]);
			box.performClick();
			set[i] = box.isChecked();
		}
		assertFalse(KickItOutApplication.getInstance().withSound());
		assertEquals(field("bonusCode"), text(profile, R.id.TextViewBonusCode));
		List<String> packs = Phone.texts(profile.findViewById(R.id.packlist));
		assertTrue(packs.toString(), packs.contains("Transfer pack") && packs.contains("3x"));
		// The device team count must be a positive number without a leading zero.
		assertTrue(text(profile, R.id.TextViewTeamsOnDevice).matches("[1-9][0-9]* teams on this device"));

		// The QR image is read back with ZXing from the view's pixels and must encode the buddy
		// link built from the team's id.
		Bitmap qr = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals("kio://buddy/" + field("id"), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());

		click(profile, R.id.ButtonEnterBirthday);
		((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing OK in the date picker sets ENTERED_BIRTHDAY; the wait's result is not asserted,
		// and the disabled birthday button checked after the restart covers it.
		Phone.waitFor(() -> ((BaseKickitoutActivity) Phone.current).getBooleanSetting("ENTERED_BIRTHDAY"), 5000);
		type(profile, R.id.EditTextEmail, "boss@example.org");
		click(profile, R.id.ButtonLogin);
		assertEquals("", text(profile, R.id.EditTextKik));
		type(profile, R.id.EditTextKik, "kickboss");
		click(profile, R.id.ButtonSaveKik);
		// Saving the Kik name closes the profile screen.
		assertTrue(profile.isFinishing());

		// after a restart the switches, the address and the Kik name are back
		main.finish();
		profile = menu(Phone.restart(), R.string.profile);
		for (int i = 0; i < SWITCHES.length; i++)
			assertEquals(set[i], ((CheckBox) profile.findViewById(SWITCHES[i])).isChecked());
		assertEquals("boss@example.org", text(profile, R.id.EditTextEmail));
		assertEquals("kickboss", text(profile, R.id.EditTextKik));
		assertFalse(profile.findViewById(R.id.ButtonEnterBirthday).isEnabled());
	}

	@Test
	public void startOverClearsTheTeamAndTheNextStartGoesToWelcome() {
		Activity main = StartTest.quickStart();
		click(main, R.id.ImageViewLogo);
		// The exit dialog's dismiss button leads to a second dialog, whose ButtonY confirms
		// starting over.
		click(dialog().findViewById(R.id.ButtonDismiss));
		Activity welcome = click(dialog().findViewById(R.id.ButtonY));
		assertTrue("reached " + welcome, welcome instanceof WelcomeActivity);
		// Starting over clears the token and the cached team, and the next start again reaches the
		// welcome screen.
		assertEquals("invalid", LoginTokenProvider.get());
		assertNull(MyTeamHolder.getInstance().getCachedTeam());
		welcome.finish();
		assertTrue(Phone.restart() instanceof WelcomeActivity);
	}
}
