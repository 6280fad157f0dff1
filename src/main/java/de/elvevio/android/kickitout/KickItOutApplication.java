/*
 * Holds app-wide state and helpers for the whole process. On creation it registers itself as the
 * shared instance, fixes the version and the two-letter language, creates a location holder and
 * logs device facts. Other code reaches it through getInstance for the event listener, for sound
 * and vibration that obey the SOUND and VIBRATE_BEFORE_MATCH preferences in KickItOutPrefs, for
 * status-bar notifications and for memory checks. The event listener and the wearable background
 * are created on first request. onLowMemory frees the teams cache, and onTerminate stops the
 * listener and the location holder.
 */
package de.elvevio.android.kickitout;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.elvevio.android.kickitout.game.EventListener;
import de.elvevio.android.kickitout.game.LocationHolder;
import de.elvevio.android.kickitout.game.PollingEventListener;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.tools.GUITools;

import java.util.Calendar;

/**
 * Initialization of Constants and Global Settings
 */
public class KickItOutApplication extends Application {
	public static final String LOG_TAG = "KiO";
	public static final String LOG_TAG_TIMING = "KiOTiming";

	/**
	 * Notification id passed to every notify call here, so a new status-bar notification replaces
	 * the one already shown.
	 */
	public static final int NM_NOTIF = 548945;
	public static final int NM_LISTENER = 1234;

	public static final int GET_LEAGUES_MODE_UPCOMING = 0;
	public static final int GET_LEAGUES_MODE_MY = 2;


	public static final String GOOGLE_PLAY_URI = "market://search?q=pname:de.elvevio.android.kickitout";
	public static final int LOGIN_TOKEN_LENGTH = 24;

	public static final String PREFS_NAME = "KickItOutPrefs";

	private static final int PROD_SIGNATURE_HASHVALUE = -451783971;
	/**
	 * Length of the single vibration pulse in vibrate.
	 */
	private static final long BEFORE_MATCH_VIBRATE_MS = 222;

	/**
	 * Created in onCreate; getLastKnownLocation and onTerminate use it, so they need onCreate to
	 * have run.
	 */
	private LocationHolder locationHolder;

	private static KickItOutApplication instance;
	private LocationManager locationManager;
	private EventListener eventListener;
	private int clientVersionCode;
	private String clientVersionName;

	/**
	 * Default until onCreate replaces it with the device locale's language.
	 */
	private String language = "en";

	// do we run the "christmas edition"?
	private boolean isXmas = false;
	private Bitmap wearableBackground;
	/**
	 * Bound to the thread that constructs the application, which is the main thread, so Runnables
	 * posted here may touch the UI.
	 */
	private Handler handler = new Handler();

	private Boolean debugVersion = null;

	public KickItOutApplication() {
		Calendar cal = Calendar.getInstance();
		// Decided once at construction and true only from 23 to 26 December inclusive. So 26
		// December gives true and 27 December false, and a process started on 22 December stays
		// false.
		if (cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
			if (cal.get(Calendar.DAY_OF_MONTH) >= 23
					&& cal.get(Calendar.DAY_OF_MONTH) <= 26)
				isXmas = true;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "creating KickItOutApplication");
		// Set first so that getInstance returns the framework-created object rather than building
		// a new one.
		instance = this;
		gatherVersion();

		String lang = getContext().getResources().getConfiguration().locale
				.getLanguage();
		// Keeps the first two characters, lower-cased, as the language code that getLanguage
		// returns.
		language = lang.substring(0, 2).toLowerCase();
		Log.i(LOG_TAG,
				"init complete, version=" + clientVersionCode + ", language="
						+ lang + ", "
						+ (isDebugVersion() ? "debug" : "live") + ", game="
						+ "kng");
		Log.i(LOG_TAG,
				"system info: Android API Version " + Build.VERSION.SDK_INT + " " + Build.VERSION.CODENAME
						+ ", Bitmap config: " + GUITools.preferredBitmapOptions()
						+ ", max memory: " + Runtime.getRuntime().maxMemory()
						/ 1024 + "K, " + (getResources().getBoolean(R.bool.amazon) ? "isAmazon" : "")
						+ (getResources().getBoolean(R.bool.google) ? "isGoogle" : "")
						+ (getResources().getBoolean(R.bool.samsung) ? "isSamsung" : "")
						+ ", scaling factor: " + GUITools.calcScalingFactor()
		);
		locationHolder = new LocationHolder(this);
	}

	/**
	 * Creates the listener on the first call; synchronized so that two threads calling at once get
	 * the same instance.
	 */
	public synchronized EventListener getEventListener() {
		if (eventListener == null)
			renewEventListener();
		return eventListener;
	}

	public void renewEventListener() {
		// Replaces the current listener with a new polling one, which later getEventListener calls
		// return.
		eventListener = new PollingEventListener();
	}



	public synchronized boolean isDebugVersion() {
		return false;
	}


	public Context getContext() {
		return getApplicationContext();
	}

	public static KickItOutApplication getInstance() {
		if (instance == null) {
			instance = new KickItOutApplication();
		}
		return instance;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(LOG_TAG, "low memory, clearing caches...");
		TeamsCache.getInstance().freeMem();
	}

	@Override
	public void onTerminate() {
		Log.d(LOG_TAG, "app is being terminated");
		// The listener exists only if getEventListener or renewEventListener was called, hence the
		// null check.
		if (eventListener != null)
			eventListener.stopListening();
		locationHolder.stop();
		super.onTerminate();
	}


	public String getAndroidId() {
		String id = Secure.getString(getContext().getContentResolver(),
				Secure.ANDROID_ID);
		// Falls back to the fixed id emu when the system returns no id.
		if (id == null)
			id = "emu";
		return id;
	}

	public int getClientVersionCode() {
		// Zero or an empty name means gatherVersion has not run; it always sets both values.
		if (clientVersionCode == 0)
			gatherVersion();
		return clientVersionCode;
	}

	public String getClientVersionName() {
		if (TextUtils.isEmpty(clientVersionName))
			gatherVersion();
		return clientVersionName;
	}

	private void gatherVersion() {
		clientVersionCode = 10310;
		clientVersionName = "1.3.1";

		// Debuggable builds get a d suffix, so 1.3.1 becomes 1.3.1d while the code stays 10310.
		if (isDebuggable()) {
			clientVersionName += "d";
		}
	}

	public boolean isDebuggable() {
		// True when the installed package carries the debuggable manifest flag.
		return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	public String getLanguage() {
		return language;
	}

	public boolean isXmas() {
		return isXmas;
	}

	public long getMaxMem() {
		return Runtime.getRuntime().maxMemory();
	}

	public void showConnectivityWarningUsingHandler() {
		// Posting through the handler lets background threads show the toast on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), R.string.warn_network,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Short form: takes the text from a string resource, uses an empty command, and passes a time
	 * of 0 so the current time is used.
	 */
	public void displayStatusBarNotification(Class<?> activity, int iconId,
											 int textId, int id, int sound) {
		displayStatusBarNotification(activity, iconId, getText(textId)
				.toString(), "", id, sound, 0);
	}

	@SuppressLint("NewApi")
	public void displayStatusBarNotification(Class<?> activity, int iconId,
											 String text, String command, int id, int soundId, long when) {
		// Zero stands for now.
		if (when == 0)
			when = System.currentTimeMillis();

		Notification notification;

		// Tapping the notification opens the given activity with id and command as extras.
		PendingIntent contentIntent = makeStatusBarIntent(activity, id, command);

		// On wearables the card shows the icon over the cached background bitmap and hides the
		// icon on the card itself.
		NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender()
				.setContentIcon(iconId).setHintHideIcon(true).setBackground(getWearablebackground());

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(iconId).setContentTitle(getText(R.string.app_name))
				.setContentText(text).setWhen(when).extend(extender)
				.setContentIntent(contentIntent);
		// A sound is set only for a positive resource id and when the SOUND setting is on; that
		// setting defaults to on.
		if (soundId > 0 && withSound()) {
			Uri uri = Uri.parse("android.resource://de.elvevio.android.kickngoal/"
					+ soundId);
			builder.setSound(uri);
		}

		notification = builder.build();
		Log.d(KickItOutApplication.LOG_TAG, "notification: " + text);
		// Always posted under NM_NOTIF, not the id parameter, which only travels in the intent
		// extras.
		NotificationManagerCompat.from(this).notify(NM_NOTIF, notification);
	}

	private Bitmap getWearablebackground() {
		// Decoded once and then kept; the drawable must be a BitmapDrawable, or the cast throws.
		if (wearableBackground == null) {
			Drawable drawable = getResources().getDrawable(R.drawable.bg_wearable);
			wearableBackground = ((BitmapDrawable) drawable).getBitmap();
		}
		return wearableBackground;
	}

	private PendingIntent makeStatusBarIntent(Class<?> activity, int id,
                                              String command) {
		// Request code 0 with FLAG_UPDATE_CURRENT: PendingIntents match on the intent's component
		// but not on its extras. Notifications for the same activity therefore share one
		// PendingIntent, and the latest call overwrites its id and command.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		Intent notificationIntent = new Intent(this, activity);
		// If the activity already exists, the activities above it are cleared and it receives the
		// intent in onNewIntent, instead of a new instance being stacked.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notificationIntent.putExtra("id", id);
		notificationIntent.putExtra("command", command);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, flags);
		return contentIntent;
	}

	public boolean withSound() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Sound is on unless the user has stored false.
		return settings.getBoolean("SOUND", true);
	}

	public static long getUsedMemorySize() {

		long freeSize = 0L;
		long totalSize = 0L;
		// Stays -1 if reading the runtime figures throws, so a negative result means the size is
		// unknown.
		long usedSize = -1L;
		try {
			Runtime info = Runtime.getRuntime();
			freeSize = info.freeMemory();
			totalSize = info.totalMemory();
			usedSize = totalSize - freeSize;
		} catch (Exception e) {
		}
		return usedSize;
	}

	public static boolean hasLowHeap() {
		// Compares the maximum heap in whole MiB, rounded down, against 32. A 32 MiB limit counts
		// as low and 48 MiB does not; 32.9 MiB rounds to 32 and counts as low.
		return Runtime.getRuntime().maxMemory() / 1024 / 1024 <= 32;
	}


	public Location getLastKnownLocation() {
		return locationHolder.getLastLocation();
	}


	public void vibrate() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Defaults to on when the preference was never stored.
		boolean vibrate = settings.getBoolean("VIBRATE_BEFORE_MATCH", true);
		if (!vibrate)
			return;

		Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Devices without a vibrator are skipped without a message.
		if (vib.hasVibrator()) {
			vib.vibrate(BEFORE_MATCH_VIBRATE_MS);
		}
	}

	public void playSound(int resId) {
		boolean playSound = withSound();
		if (!playSound)
			return;

		MediaPlayer mp = MediaPlayer.create(this, resId);

		// Each call creates its own player, which the completion listener or the catch block
		// releases. If create returns null, the first call on it throws, the catch finds mp null,
		// and nothing plays.
		try {
			if (mp.isPlaying()) {
				mp.pause();
			}
			// Rewinds to the start before playing.
			mp.seekTo(0);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
		} catch (Exception e) {
			// ignore
			if (mp != null)
				mp.release();
		}
	}

	public boolean hasWearable() {
		return false;
	}

}
