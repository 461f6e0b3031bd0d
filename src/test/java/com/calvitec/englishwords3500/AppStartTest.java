/*
 * Checks a first launch from start to finish. It covers the data DBWorker has parsed, the
 * first-launch settings, the French translations, and that each of the four main-menu buttons
 * starts its own screen. It also checks the About screen's site link and back button, and that a
 * press ending outside the start button starts nothing. Started screens are read from the shadow
 * application's record of started intents, which getNextStartedActivity takes one at a time,
 * oldest first.
 */
package com.calvitec.englishwords3500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.view.BackgroundView;

import org.junit.Test;

import java.util.Arrays;

public class AppStartTest extends UserSession {

    @Test
    public void appStartsWithParsedDataAndOpensEveryScreenFromTheMenu() {
        DBWorker db = DBWorker.getInstance();
        // Index 0 is the shipped dictionary and index 1 is the custom one, so the order of
        // getDicts matters to every check below.
        assertEquals(2, db.getDicts().size());
        Dictionary shipped = db.getDicts().get(0);
        assertEquals("Basic English", shipped.name);
        assertEquals(24, shipped.wordCount);
        assertTrue(db.getDicts().get(1).isCustomDictionary());
        assertEquals(10, db.getSettings().comment);
        // First launch: "noun - body" is preselected and the language follows the device.
        for (Dictionary.Category cat : db.getAllCategories())
            assertEquals(cat.name, cat.name.equals("noun - body"), cat.isSelected);
        // The language follows the device, so this run stores "fr", and the translation checks
        // below rely on it.
        assertEquals("fr", SettingsManager.getString(app, "locale"));
        // Once the first start has run, the first_launch key no longer reads as set.
        assertFalse(SettingsManager.isValue(app, "first_launch"));
        assertEquals("bras", word("arm").translation.words.get(0));
        // A word can carry several translations, and the list keeps them in this order: "chien"
        // before "chienne".
        assertEquals(Arrays.asList("chien", "chienne"), word("dog").translation.words);
        assertEquals(Arrays.asList("\u0153il", "yeux"), word("eye").translation.words);

        MainActivity main = launch();
        assertTrue(main.findViewById(R.id.bgImage) instanceof BackgroundView);
        assertTrue(main.findViewById(R.id.bgImage).getWidth() > 0);
        // buttons[i] and screens[i] are paired by index, so both arrays must keep the same length
        // and order.
        int[] buttons = {R.id.imgStart, R.id.imgAbout, R.id.imgDict, R.id.imgSettings};
        Class<?>[] screens = {WordsSelectorActivity.class, AboutActivity.class,
                DictActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            tap(main.findViewById(buttons[i]));
            // Each tap must start exactly one activity, because one extra start would shift every
            // later pairing by one.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aboutOpensTheSiteAndGoesBack() {
        AboutActivity about = fromMenu(R.id.imgAbout, AboutActivity.class);
        tap(about, R.id.open_url);
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.wordsapp.example/", site.getDataString());
        tap(about, R.id.back);
        assertTrue(about.isFinishing());
    }

    @Test
    public void aFailedTapOutsideTheButtonDoesNothing() {
        MainActivity main = launch();
        View start = main.findViewById(R.id.imgStart);
        long now = android.os.SystemClock.uptimeMillis();
        // Action 0 is ACTION_DOWN at (5, 5), inside the view.
        start.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, 5, 5, 0));
        // Action 1 is ACTION_UP at x = -40, left of the view, so the press ends outside it and no
        // click is delivered.
        start.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, 1, -40, 5, 0));
        idle();
        // null means that no activity was started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
