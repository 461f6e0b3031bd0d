/*
 * Alarm-driven receiver that, each time it fires, starts TrayNotificationService if the current
 * time of day lies inside a configured window, then sets the next alarm for the configured period.
 * Each alarm is one-shot, so the chain continues only because every receive sets another.
 * restartNotification and stopNotification build the same broadcast PendingIntent (request code 0,
 * same target class), so they can cancel an alarm that another method set.
 */
package com.calvitec.englishwords3500;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.calvitec.englishwords3500.data.SettingsManager;

import java.util.Calendar;

/**
 * The Class TrayNotification.
 */
public class TrayNotification extends BroadcastReceiver {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// A period of zero or less means notifications are off. Nothing is shown and no new alarm
		// is set, so the chain stops.
		long elapsed = SettingsManager.getLong(context, SettingsManager.TAG_TRAY_NOTIFICATION_ELAPSED);

		long after = SettingsManager.getLong(context, SettingsManager.TAG_TRAY_NOTIFICATION_AFTER);
		long before = SettingsManager.getLong(context, SettingsManager.TAG_TRAY_NOTIFICATION_BEFORE);

		if (elapsed > 0) {
			Calendar c = Calendar.getInstance();
			int minutes = c.get(Calendar.MINUTE);
			int hours = c.get(Calendar.HOUR_OF_DAY);

			// The window bounds are stored as milliseconds since midnight and compared here in
			// minutes of the day.
			long after_mins = after / 60000;
			long before_mins = before / 60000;
			long current_mins = hours * 60 + minutes;

			// If after is below before, the window is ordinary; if after is above before, it wraps
			// past midnight. Example: after 1320 (22:00) and before 420 (07:00) include 23:30
			// (1410) but exclude 12:00 (720). Equal bounds count as always inside.
			boolean in_interval = (((after_mins < before_mins) && (current_mins >= after_mins) && (current_mins <= before_mins))
			|| (after_mins > before_mins) && ((current_mins >= after_mins) || (current_mins <= before_mins)) || (after_mins == before_mins));

			if (in_interval) {
				Intent i = new Intent(context, TrayNotificationService.class);
				context.startService(i);

				Log.d(TrayNotification.class.getName(), "On tray notification.");
			}

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent i = new Intent(context, TrayNotification.class);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + elapsed, pi);
		}
	}

	/**
	 * Restart notification.
	 * 
	 * @param context
	 *            the context
	 */
	public static void restartNotification(Context context) {
		// The boot receiver stays enabled only while a positive period is set, and is disabled
		// otherwise.
		long elapsed = SettingsManager.getLong(context, SettingsManager.TAG_TRAY_NOTIFICATION_ELAPSED);
		if (elapsed > 0) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent i = new Intent(context, TrayNotification.class);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

			am.cancel(pi);
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + elapsed, pi);

			BootReceiver.enableBootReceiver(context);

			Log.d(TrayNotification.class.getName(), "Notifications is scheduled for " + elapsed + "ms.");
		} else
			BootReceiver.disableBootReceiver(context);
	}

	/**
	 * Stop notification.
	 * 
	 * @param context
	 *            the context
	 */
	public static void stopNotification(Context context) {
		Log.d(TrayNotification.class.getName(), "Notifications is stoped.");

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null)
			return;

		Intent i = new Intent(context, TrayNotification.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

		am.cancel(pi);
	}
}
