/*
 * Shows one notification with a random word from one of the categories listed in settings,
 * separated by semicolons. It matches the chosen name to DBWorker's categories ignoring case,
 * refreshes that category's available words and picks one. The notification text is its first one
 * to three translations. If any setting or piece of data is missing, the service stops for that
 * start id without notifying. Handler tasks hide the notification after the duration and later
 * stop the service; a new start first removes tasks still pending from the previous one.
 */
package com.calvitec.englishwords3500;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary.Category;
import com.calvitec.englishwords3500.data.Dictionary.Word;
import com.calvitec.englishwords3500.data.SettingsManager;

import java.util.List;
import java.util.Random;

/**
 * The Class TrayNotificationService.
 */
public class TrayNotificationService extends Service {
	/**
	 * A fixed id, so each new message replaces the previous one rather than stacking.
	 */
	private static final int _NOTIFICATION_ID = 520093697;
	/**
	 * stopSelf(int) stops the service only if this is still the most recent start id, so a newer
	 * start keeps it alive.
	 */
	private int _startId = 0;
	private int _messageId = 0;

	private Handler _handler = new Handler();

	private NotificationManager _nm = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		_nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (_nm != null)
			_nm.cancelAll();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		_startId = startId;
		// Without this, timers from an earlier start could hide the new message or stop the
		// service too soon.
		_handler.removeCallbacks(_stop_self);
		_handler.removeCallbacks(_hide_message);

		long duration = SettingsManager.getLong(this, SettingsManager.TAG_TRAY_NOTIFICATION_DURATION);
		long period = SettingsManager.getLong(this, SettingsManager.TAG_TRAY_NOTIFICATION_ELAPSED);
		String selected_cats = SettingsManager.getString(this, SettingsManager.TAG_TRAY_NOTIFICATION_CATS);

		// A negative duration disables the service. A duration of zero shows the message but never
		// schedules hiding or stopping.
		if ((duration < 0) || (selected_cats == null)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		String[] cats = selected_cats.split(";");

		if (cats.length == 0) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		Random r = new Random(System.currentTimeMillis());
		int num = r.nextInt(cats.length);

		Category c = null;
		for (Category cat : DBWorker.getInstance().getAllCategories()) {
			if (cat.name.equalsIgnoreCase(cats[num])) {
				c = cat;
				break;
			}
		}

		if (c == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// Refreshed before reading, so availWords reflects the category's current state.
		c.refreshAvailWords();

		if ((c.availWords == null) || (c.availWords.size() == 0)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		num = r.nextInt(c.availWords.size());
		Word w = c.availWords.get(num);

		if ((w == null) || (w.translation == null)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		List<String> trans = w.translation.words;
		if ((trans == null) || (trans.size() == 0)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		// Joins at most three translations, e.g. [a, b, c, d] gives "a, b, c".
		String translates = trans.get(0);
		if (trans.size() > 1)
			translates += ", " + trans.get(1);
		if (trans.size() > 2)
			translates += ", " + trans.get(2);

		_showMessage(w.word, translates);

		if (duration > 0) {
			_handler.postDelayed(_hide_message, duration);
			// When the period exceeds five minutes (300000 ms), the service stops after twice the
			// duration; otherwise it stops after five minutes. Example: period 600000 and duration
			// 10000 stop after 20000 ms, while period 60000 stops after 300000 ms.
			_handler.postDelayed(_stop_self, period > 5 * 60 * 1000 ? 2 * duration : 5 * 60 * 1000);
		}

		return START_NOT_STICKY;
	}

	/** The _stop_self. */
	private Runnable _stop_self = new Runnable() {
		@Override
		public void run() {
			stopSelf(_startId);
		}
	};

	/**
	 * Shows message.
	 * 
	 * @param word
	 *            the word
	 * @param translates
	 *            the translates
	 */
	private void _showMessage(String word, String translates) {
		if (_nm != null) {
			if (_messageId != 0) {
				_nm.cancel(_messageId);
				_messageId = 0;
			}

			// The content intent carries an empty Intent; with auto-cancel set, tapping the
			// notification only dismisses it.
			PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(),
			PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_tray)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
					.setTicker(String.format("%s - %s", word, translates))
					.setContentTitle(word)
					.setContentText(translates)
					.setAutoCancel(true)
					.setContentIntent(i);
			_messageId = _NOTIFICATION_ID;
			_nm.notify(_messageId, mBuilder.build());
		}
	}

	/** The _hide_message. */
	private final Runnable _hide_message = new Runnable() {
		@Override
		public void run() {
			// Removes every notification of this app, the same as onDestroy does.
			if (_nm != null)
				_nm.cancelAll();
		}
	};
}
