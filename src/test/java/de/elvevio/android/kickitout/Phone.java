package de.elvevio.android.kickitout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyTeamHolder;

import stubs.gameserver.GameServer;

/**
 * Does the phone's part for tests: Robolectric only records the activities and services that the app starts, so
 * this launches them in turn, runs the main looper and gives the app's background threads time.
 */
public final class Phone {
	public static Activity current;
	/** Every activity launched, in order. */
	public static final List<Activity> launched = new ArrayList<>();
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static KickItOutApplication previousApp;

	private Phone() {
	}

	public static GameServer server() {
		return GameServer.ensureStarted();
	}

	/**
	 * A new phone: the app holds no team (the app's statics outlive a Robolectric test, so this clears them the way
	 * the app's own "start over" does), then the launcher starts.
	 */
	public static Activity start() {
		server();
		// the phone plays the app's sounds (Robolectric's media player knows no file unless told)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// the screens of an earlier test end with its phone (else their regular jobs run on)
		// and their windows go, so that what their views still animate (a list's smooth scroll) ends with them
		for (Activity a : launched) {
			try {
				InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
			} catch (RuntimeException e) {
				// already paused
			}
			try {
				a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
			} catch (RuntimeException e) {
				// no window left
			}
		}
		launched.clear();
		// the earlier test's app polls for events no more (its listener would take this phone's)
		if (previousApp != null && previousApp != RuntimeEnvironment.getApplication())
			previousApp.getEventListener().stopListening();
		previousApp = (KickItOutApplication) RuntimeEnvironment.getApplication();
		// what the earlier test's threads still start is not this phone's
		idle(1500);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		// nor does a new phone hold a current match, a pending offer or queued messages
		GameState.getInstance().setCurrentMatch(null); // first: it sets up the app's storage the queue uses
		GameState.getInstance().setCurrentlyOfferingFriendly(false);
		while (EventMessageQueue.getInstance().poll() != null)
			;
		LoginTokenProvider.saveLoginToken("invalid");
		Robolectric.buildActivity(KickitoutActivity.class).create().get().clearInternalTeamData();
		return restart();
	}

	/**
	 * Starts the app again, as a new process would: the running services end, the team is fetched anew, and the
	 * launcher activity follows its flow until it rests.
	 */
	public static Activity restart() {
		for (ServiceController<? extends Service> running : services.values())
			running.destroy();
		services.clear();
		MyTeamHolder.getInstance().expire();
		return launch(new Intent(RuntimeEnvironment.getApplication(), KickitoutActivity.class));
	}

	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			current = Robolectric.buildActivity(cls, intent).setup().get();
			launched.add(current);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return follow(5000);
	}

	/** Runs the looper and launches what the app starts, until nothing new is started for quietMs. */
	public static Activity follow(long quietMs) {
		long quietUntil = System.currentTimeMillis() + quietMs;
		long giveUp = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < quietUntil && System.currentTimeMillis() < giveUp) {
			idle(100);
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			while (service != null) {
				startService(service);
				service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					current = Robolectric.buildActivity(cls, next).setup().get();
					launched.add(current);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				quietUntil = System.currentTimeMillis() + quietMs;
			}
		}
		return current;
	}

	/** A service is created once; each later start only delivers the intent. */
	private static void startService(Intent intent) {
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> running = services.get(cls);
			if (running == null)
				services.put(cls, running = Robolectric.buildService(cls, intent).create());
			running.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets ms of time pass for background threads while the main looper runs (its clock advancing too). Each 20 ms
	 * step runs at most 200 of the tasks that are due, as a phone's main thread gets on with what is posted while it
	 * works (Robolectric's idle would run until nothing is due, and threads that post every few ms never let it end).
	 */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		do {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			for (int n = 0; n < 200 && !main.isIdle(); n++)
				main.runOneTask();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			idle(100);
		}
		return true;
	}

	/** The texts of the visible TextViews (buttons included) of the activity's window. */
	public static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	/** The texts of the dialogs that are showing. */
	public static List<String> dialogTexts() {
		List<String> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				collect(d.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the activity's window into target/screens/name.png. */
	public static File screenshot(Activity a, String name) {
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}
}
