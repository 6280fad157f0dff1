/*
 * Keeps app widgets refreshed by running WidgetUpdateService. onUpdate arms a repeating alarm for
 * it, onReceive starts it at once for the custom update action, and onDisabled cancels the alarm
 * when the last widget is removed.
 */
package de.elvevio.android.kickitout;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

/**
 * App widget provider that schedules periodic updates through
 * WidgetUpdateService.
 */
public class KioAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Five minutes, 300000 ms, between alarm runs.
	 */
	private static final long UPDATE_INTERVAL_MS = 5 * 60 * 1000;
	private PendingIntent service = null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The first trigger is the start of the current hour, so 14:37 gives 14:00. That time has
		// passed, so the alarm fires at once and then every five minutes.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);

		Intent intent = new Intent(context, WidgetUpdateService.class);
		if (service == null) {
			Log.d(KickItOutApplication.LOG_TAG, "starting widget alarm service");
			service = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
		}

		// RTC alarms do not wake a sleeping device; setting the alarm again with an equal
		// PendingIntent replaces the earlier schedule.
		alarmManager.setRepeating(AlarmManager.RTC, time.getTime().getTime(),
				UPDATE_INTERVAL_MS, service);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("de.elvevio.android.kickitout.widget.update"
				.equals(intent.getAction()))
			context.startService(new Intent(context, WidgetUpdateService.class));
		// The superclass still passes the standard widget broadcasts on to onUpdate and
		// onDisabled.
		super.onReceive(context, intent);
	}

	@Override
	public void onDisabled(Context context) {
		// A new receiver instance handles each broadcast, so the alarm's PendingIntent is looked up
		// again; without one there is nothing to cancel.
		service = PendingIntent.getService(context, 0, new Intent(context, WidgetUpdateService.class),
				PendingIntent.FLAG_NO_CREATE);
		if (service == null)
			return;
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(service);
	}
}
