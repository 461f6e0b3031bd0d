/*
 * Checks the tray notification: the Settings screen edits its period, its duration and an
 * after/before time window with arrows that repeat while held, and stores the values through
 * SettingsManager in milliseconds. Leaving the app schedules an elapsed-realtime wakeup alarm and
 * enables the boot receiver, and coming back cancels the alarm. The alarm's broadcast starts
 * TrayNotificationService, which posts one word from the chosen categories with its translations
 * and removes it after the set duration. The alarm and notification managers are read through
 * Robolectric shadows, and time is moved with later(), so each expected trigger time is the
 * current elapsed realtime plus the period.
 */
package com.calvitec.englishwords3500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

public class TrayNotificationTest extends UserSession {

    @Test
    public void heldArrowsRepeatFasterAndTimesWrapAroundMidnight() {
        SettingsActivity settings = fromMenu(R.id.imgSettings, SettingsActivity.class);
        // The period starts off, and the first press of up sets one minute at once.
        assertEquals("off", text(settings, R.id.txtPeriod));
        touch(settings, R.id.clickPeriodUp, MotionEvent.ACTION_DOWN);
        assertEquals("1 minutes", text(settings, R.id.txtPeriod));
        // While held, the second step comes 450 ms after the press, so 449 ms is one short.
        later(449);
        assertEquals("1 minutes", text(settings, R.id.txtPeriod));
        later(1);
        assertEquals("2 minutes", text(settings, R.id.txtPeriod));
        // The next step comes sooner: 405 ms.
        later(405);
        assertEquals("3 minutes", text(settings, R.id.txtPeriod));
        touch(settings, R.id.clickPeriodUp, MotionEvent.ACTION_UP);
        // After release the value stays and is stored in milliseconds: 3 × 60000 = 180000.
        later(2000);
        assertEquals("3 minutes", text(settings, R.id.txtPeriod));
        assertEquals(180000, SettingsManager.getLong(app, "tray_notification_elapsed"));
        // The on/off toggle shows off and then brings back the kept three minutes.
        tap(settings, R.id.clickNotificationOnOff);
        assertEquals("off", text(settings, R.id.txtPeriod));
        tap(settings, R.id.clickNotificationOnOff);
        assertEquals("3 minutes", text(settings, R.id.txtPeriod));

        touch(settings, R.id.clickDurationDown, MotionEvent.ACTION_DOWN);
        touch(settings, R.id.clickDurationDown, MotionEvent.ACTION_UP);
        // One press of down shows 999 seconds.
        assertEquals("999 seconds", text(settings, R.id.txtDuration));
        tap(settings, R.id.clickNotificationRemoveOnOff);
        assertEquals("off", text(settings, R.id.txtDuration));

        // Times are minutes of the day shown as hh:mm; a press moves one minute at once, and each
        // held repeat jumps to the next multiple of five, wrapping at midnight: 23:59 to 23:55,
        // 23:56 to 00:00, 00:01 to 00:05.
        assertEquals("00:00", text(settings, R.id.txtAfter));
        touch(settings, R.id.clickAfterDown, MotionEvent.ACTION_DOWN);
        assertEquals("23:59", text(settings, R.id.txtAfter));
        later(450);
        assertEquals("23:55", text(settings, R.id.txtAfter));
        touch(settings, R.id.clickAfterDown, MotionEvent.ACTION_UP);
        touch(settings, R.id.clickAfterUp, MotionEvent.ACTION_DOWN);
        assertEquals("23:56", text(settings, R.id.txtAfter));
        later(450);
        assertEquals("00:00", text(settings, R.id.txtAfter));
        touch(settings, R.id.clickAfterUp, MotionEvent.ACTION_UP);
        touch(settings, R.id.clickBeforeUp, MotionEvent.ACTION_DOWN);
        later(450);
        touch(settings, R.id.clickBeforeUp, MotionEvent.ACTION_UP);
        assertEquals("00:05", text(settings, R.id.txtBefore));
        touch(settings, R.id.clickBeforeDown, MotionEvent.ACTION_DOWN);
        touch(settings, R.id.clickBeforeDown, MotionEvent.ACTION_UP);
        assertEquals("00:04", text(settings, R.id.txtBefore));
        // 00:04 is stored as 4 × 60000 ms.
        assertEquals(4 * 60000, SettingsManager.getLong(app, "tray_notification_before"));
    }

    /**
     * The shadow of the app's alarm manager, used to read the scheduled alarm.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Every notification currently posted, read through the shadow of the notification manager.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** Visits the word selection, so that its categories are saved, and sets the period. */
    private SettingsActivity chooseWordsAndPeriod() {
        tap(fromMenu(R.id.imgStart, WordsSelectorActivity.class), R.id.back);
        tap(back(MainActivity.class), R.id.imgSettings);
        SettingsActivity settings = next(SettingsActivity.class);
        // One press sets the period to one minute, the alarm interval the later tests expect.
        touch(settings, R.id.clickPeriodUp, MotionEvent.ACTION_DOWN);
        touch(settings, R.id.clickPeriodUp, MotionEvent.ACTION_UP);
        touch(settings, R.id.clickDurationUp, MotionEvent.ACTION_DOWN);
        // Up held for one repeat gives a duration of 2 seconds.
        later(450);
        touch(settings, R.id.clickDurationUp, MotionEvent.ACTION_UP);
        assertEquals("2 seconds", text(settings, R.id.txtDuration));
        return settings;
    }

    @Test
    public void aWordToLearnShowsInTheTrayWhileTheAppIsAway() throws Exception {
        chooseWordsAndPeriod();
        // Only the preselected category is saved.
        assertEquals("noun - body;", SettingsManager.getString(app, "tray_notification_cats"));
        screen.pause();
        // Pausing schedules a wakeup alarm one period ahead and enables the boot receiver, so the
        // alarm can be set again after a restart.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(boot));
        screen.resume();
        // Resuming cancels the alarm.
        assertNull(alarms().getNextScheduledAlarm());
        screen.pause();

        later(60000);
        // After a period has passed, the alarm's PendingIntent is sent by hand.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TrayNotificationService.class.getName(), start.getComponent().getClassName());
        // Handling the alarm starts the service and schedules the next alarm one period later.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms().getNextScheduledAlarm().triggerAtTime);

        ServiceController<TrayNotificationService> service =
                Robolectric.buildService(TrayNotificationService.class, start).create().startCommand(0, 1);
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        String word = shadowOf(shown).getContentTitle().toString();
        Dictionary.Word posted = null;
        // The posted word is found in noun - body by its title; the text must be its translations
        // joined by commas.
        for (Dictionary.Category cat : DBWorker.getInstance().getAllCategories())
            if (cat.name.equals("noun - body"))
                for (Dictionary.Word w : cat.words)
                    if (w.word.equals(word))
                        posted = w;
        assertEquals(String.join(", ", posted.translation.words), shadowOf(shown).getContentText().toString());
        later(2000);
        // The set duration of 2 seconds has removed the notification.
        assertEquals(0, notifications().size());
        assertTrue(!shadowOf(service.get()).isStoppedBySelf());
        // With a period under five minutes the service stops five minutes after it started.
        later(5 * 60000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void afterABootTheEnabledReceiverSchedulesAgain() {
        chooseWordsAndPeriod();
        screen.pause();
        // The app comes back, which cancels the alarm, and the device restarts.
        screen.resume();
        assertNull(alarms().getNextScheduledAlarm());
        // The boot broadcast reaches the receiver enabled on pause, which schedules the alarm one
        // period ahead again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms().getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void noPeriodNoWindowOrNoCategoriesShowNothing() {
        // Period 0: leaving the app sets no alarm.
        tap(fromMenu(R.id.imgStart, WordsSelectorActivity.class), R.id.back);
        back(MainActivity.class);
        screen.pause();
        assertNull(alarms().getNextScheduledAlarm());

        // Outside the after/before window the alarm starts no service, but comes again.
        SettingsManager.setValue(app, "tray_notification_elapsed", 60000L);
        Calendar now = Calendar.getInstance();
        // The window starts two hours and ends three hours from now, in milliseconds from
        // midnight, wrapped at 1440 minutes; at 22:30, minutes is 1350, after is 30 minutes and
        // before is 90 minutes.
        long minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        SettingsManager.setValue(app, "tray_notification_after", (minutes + 120) % 1440 * 60000);
        SettingsManager.setValue(app, "tray_notification_before", (minutes + 180) % 1440 * 60000);
        // Sends the alarm's broadcast directly, without waiting for the alarm.
        app.sendBroadcast(new Intent(app, TrayNotification.class));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms().getNextScheduledAlarm().triggerAtTime);

        // With no category chosen the service stops at once.
        SettingsManager.setValue(app, "tray_notification_cats", "");
        ServiceController<TrayNotificationService> service =
                Robolectric.buildService(TrayNotificationService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, notifications().size());
    }
}
