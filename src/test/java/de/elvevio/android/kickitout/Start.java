package de.elvevio.android.kickitout;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app as a phone does, from the launcher; on a first start it takes the
 * quick start. Writes a PNG of each screen reached under target/screens/ and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() {
		Activity a = Phone.start();
		if (a instanceof WelcomeActivity) {
			a.findViewById(R.id.ButtonAutoRegister).performClick();
			Phone.follow(5000);
		}
		for (int i = 0; i < Phone.launched.size(); i++)
			show(i + 1, Phone.launched.get(i));
	}

	private static void show(int n, Activity a) {
		String name = n + "-" + a.getClass().getSimpleName();
		System.out.println("== " + name + " (" + Phone.screenshot(a, name) + ")");
		for (String text : Phone.texts(a))
			System.out.println("   " + text);
	}
}
