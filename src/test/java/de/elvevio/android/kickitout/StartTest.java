package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import de.elvevio.android.kickitout.game.MyTeamHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The way in: the launcher, quick start, the start with a saved token, and a server that fails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	static Activity quickStart() {
		Activity reached = null;
		// the generated name may already be taken by an earlier test's team (the app then asks for one by hand)
		for (int attempt = 0; attempt < 3; attempt++) {
			Activity welcome = Phone.start();
			assertTrue("first start shows " + welcome, welcome instanceof WelcomeActivity);
			welcome.findViewById(R.id.ButtonAutoRegister).performClick();
			reached = Phone.follow(5000);
			if (!(reached instanceof RegisterActivity))
				break;
		}
		return reached;
	}

	@Test
	public void quickStartRegistersATeamAndShowsItInTheMainMenu() {
		Activity main = quickStart();
		assertTrue("reached " + main, main instanceof MainMenuActivity);
		String name = Phone.server().teamField(LoginTokenProvider.get(), "name");
		assertTrue(Phone.texts(main) + " lacks " + name, Phone.texts(main).contains(name));

		// a second start with the saved token goes straight to the main menu
		main.finish();
		assertTrue(Phone.restart() instanceof MainMenuActivity);
	}

	@Test
	public void failingServerShowsTheWarningAndRetryReachesTheMainMenu() {
		quickStart();
		// the token is stored but no team data, as right after a login (a known team starts offline instead)
		MyTeamHolder.getInstance().clear();
		MyTeamHolder.getInstance().removePersisted();
		Phone.server().setFailing(true);
		try {
			Activity start = Phone.restart();
			assertTrue(start instanceof KickitoutActivity);
			View retry = start.findViewById(R.id.ButtonTryAgain);
			assertEquals(View.VISIBLE, retry.getVisibility());
			assertTrue(Phone.dialogTexts().contains(start.getString(R.string.warn_connectivity)));
			Phone.server().setFailing(false);
			retry.performClick();
			Activity after = Phone.follow(5000);
			assertTrue("reached " + after, after instanceof MainMenuActivity);
		} finally {
			Phone.server().setFailing(false);
		}
	}
}
