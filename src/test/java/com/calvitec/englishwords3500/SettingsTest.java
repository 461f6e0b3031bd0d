/*
 * Checks the settings screen: each arrow changes its value and the value is saved, a new language
 * is used by the next translation round, and a picked image replaces the main-menu background.
 * saved() calls reparseSettings before reading, so checks against it show what was stored.
 */
package com.calvitec.englishwords3500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Settings;
import com.calvitec.englishwords3500.data.SettingsManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsTest extends UserSession {

    /** A new Settings reads the saved values back. */
    private Settings saved() {
        DBWorker.getInstance().reparseSettings();
        return DBWorker.getInstance().getSettings();
    }

    @Test
    public void everyArrowChangesItsValueAndKeepsIt() {
        SettingsActivity settings = fromMenu(R.id.imgSettings, SettingsActivity.class);
        // Defaults after a first launch: Ascending, 10 words, White, French, and repeat times from
        // 1 day to 3 months.
        assertEquals("Ascending", text(settings, R.id.txtSordRule));
        assertEquals("10", text(settings, R.id.txtWordCount));
        assertEquals("White", text(settings, R.id.txtFont));
        assertEquals("French", text(settings, R.id.txtLang));
        assertEquals("1 day", text(settings, R.id.txtRepeat1));
        assertEquals("3 days", text(settings, R.id.txtRepeat2));
        assertEquals("1 week", text(settings, R.id.txtRepeat3));
        assertEquals("1 month", text(settings, R.id.txtRepeat4));
        assertEquals("3 months", text(settings, R.id.txtRepeat5));

        // Down cycles Descending, Shuffle, Random and back to Ascending.
        String[] rules = {"Descending", "Shuffle", "Random", "Ascending"};
        for (String rule : rules) {
            tap(settings, R.id.clickDown1);
            assertEquals(rule, text(settings, R.id.txtSordRule));
        }
        tap(settings, R.id.clickUp1);
        assertEquals("Random", text(settings, R.id.txtSordRule));
        // One up from Ascending gives Random, saved as sortType 3.
        assertEquals(3, saved().sortType);

        // The count of the rule wraps from 5 to 999.
        for (int i = 0; i < 6; i++)
            tap(settings, R.id.clickDown2);
        // Six downs from 10 end on 999 after passing 5, and one up from 999 wraps back to 5.
        assertEquals("999", text(settings, R.id.txtWordCount));
        tap(settings, R.id.clickUp2);
        assertEquals("5", text(settings, R.id.txtWordCount));
        // The count is kept for each sort rule: index 3 (Random) now holds 5, while index 0
        // (Ascending) keeps 10.
        assertEquals(5, saved().wordsCountForType[3]);
        assertEquals(10, saved().wordsCountForType[0]);

        tap(settings, R.id.clickDown3);
        assertEquals("Yellow", text(settings, R.id.txtFont));
        // The font text is drawn in the colour that it names.
        assertEquals(Color.parseColor("#FFEB3B"), ((TextView) settings.findViewById(R.id.txtFont)).getCurrentTextColor());
        tap(settings, R.id.clickUp3);
        tap(settings, R.id.clickUp3);
        assertEquals("Peach", text(settings, R.id.txtFont));
        // The chosen colour is saved as a hex string under font_color.
        assertEquals("#FFAB91", SettingsManager.getString(app, "font_color"));

        // The repeat times climb hours, days, weeks, months and years, then show infinity.
        tap(settings, R.id.clickDown2_1);
        // 24 hours down one rung is 23 hours, 1 week up is 2 weeks, and 1 month up is 2 months.
        assertEquals("23 hours", text(settings, R.id.txtRepeat1));
        tap(settings, R.id.clickUp2_3);
        assertEquals("2 weeks", text(settings, R.id.txtRepeat3));
        tap(settings, R.id.clickUp2_4);
        assertEquals("2 months", text(settings, R.id.txtRepeat4));
        for (int i = 0; i < 9; i++)
            tap(settings, R.id.clickUp2_5);
        // From 3 months, eight ups reach 11 months and the ninth skips to 1 year.
        assertEquals("1 year", text(settings, R.id.txtRepeat5));
        tap(settings, R.id.clickUp2_5);
        assertEquals("2 years", text(settings, R.id.txtRepeat5));
        for (int i = 0; i < 4; i++)
            tap(settings, R.id.clickUp2_5);
        // Four ups from 2 years reach 6 years, 52560 hours, which is shown as the infinity sign.
        assertEquals("\u221E", text(settings, R.id.txtRepeat5));
        tap(settings, R.id.clickUp2_5);
        // One more up wraps to 1 hour.
        assertEquals("1 hour", text(settings, R.id.txtRepeat5));
        assertEquals(23, saved().wordsRepeatTime[0]);
        // Slot 0 keeps the 23 set above, and slot 4 holds the wrapped 1.
        assertEquals(1, saved().wordsRepeatTime[4]);

        // Reset takes config.csv's values again, white and the language for the device.
        tap(settings, R.id.clickDown4);
        // Down on the language arrow gives Spanish.
        assertEquals("Spanish", text(settings, R.id.txtLang));
        tap(settings, R.id.imgReset);
        assertEquals("Ascending", text(settings, R.id.txtSordRule));
        assertEquals("10", text(settings, R.id.txtWordCount));
        assertEquals("White", text(settings, R.id.txtFont));
        assertEquals("French", text(settings, R.id.txtLang));
        assertEquals("1 day", text(settings, R.id.txtRepeat1));
        assertEquals("3 months", text(settings, R.id.txtRepeat5));
        // After the reset, slot 0 holds 24 hours again.
        assertEquals(24, saved().wordsRepeatTime[0]);
    }

    @Test
    public void aNewLanguageShowsInTheNextRound() throws Exception {
        // After a reset the next start reads the French file again; Spanish is picked meanwhile.
        SettingsActivity settings = fromMenu(R.id.imgSettings, SettingsActivity.class);
        tap(settings, R.id.imgReset);
        tap(settings, R.id.back);
        tap(back(MainActivity.class), R.id.imgStart);
        tap(next(WordsSelectorActivity.class), R.id.back);
        // Spanish is picked while the translation task is running.
        whileTasksRun(() -> {
            tap(back(MainActivity.class), R.id.imgSettings);
            tap(next(SettingsActivity.class), R.id.clickUp4);
        });
        settings = (SettingsActivity) screen.get();
        assertEquals("Spanish", text(settings, R.id.txtLang));
        // The locale key changes to es straight away.
        assertEquals("es", SettingsManager.getString(app, "locale"));
        tap(settings, R.id.back);
        tap(back(MainActivity.class), R.id.imgStart);
        runTasks();
        tap(next(WordsSelectorActivity.class), R.id.imgPlay);
        tap(next(StartActivity.class), R.id.typeLearn);
        LearnActivity learn = next(LearnActivity.class);
        View page = page((ViewPager) learn.findViewById(R.id.viewPager));
        ListView translations = (ListView) page.findViewById(R.id.list);
        // The first translation shown is "brazo", where French gave "bras", so the next round
        // loaded the Spanish file.
        assertEquals("brazo", ((TextView) translations.getChildAt(0)).getText().toString());
    }

    /** The colour in the middle of the main menu's background. */
    private int background(MainActivity main) {
        View bg = main.findViewById(R.id.bgImage);
        later(20);
        Bitmap shot = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        bg.draw(new Canvas(shot));
        // The centre pixel is read, so borders or scaling at the edges do not change the result.
        return shot.getPixel(bg.getWidth() / 2, bg.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChosenImageBecomesTheBackground() throws Exception {
        MainActivity main = launch();
        int standard = background(main);
        // standard keeps the default colour to compare with after the reset below.
        assertEquals(0xFF1A2A4A, standard);
        tap(main, R.id.imgSettings);
        SettingsActivity settings = next(SettingsActivity.class);
        tap(settings, R.id.btnBackground);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnChoose).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The chooser asks for any image with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Writes a 40 by 60 solid red PNG and hands back its file URI as the picker's result.
        File image = new File(app.getCacheDir(), "picked.png");
        Bitmap red = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The picked image is stored in the app's files under the name in
        // cutsom_background_filename.
        assertTrue(settings.getFileStreamPath(app.getString(R.string.cutsom_background_filename)).exists());
        tap(settings, R.id.back);
        // The image is solid red, so the centre is red whatever the scaling.
        assertEquals(Color.RED, background(back(MainActivity.class)));

        tap(main, R.id.imgSettings);
        settings = next(SettingsActivity.class);
        tap(settings, R.id.btnBackground);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReset).performClick();
        File saved = settings.getFileStreamPath(app.getString(R.string.cutsom_background_filename));
        // btnReset deletes the stored image, and the default colour returns.
        assertFalse(saved.exists());
        tap(settings, R.id.back);
        assertEquals(standard, background(back(MainActivity.class)));

        // The reset of all settings removes a chosen background too.
        tap(main, R.id.imgSettings);
        settings = next(SettingsActivity.class);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Delivering the same result again stores the image again, and the reset of all settings
        // deletes it.
        assertTrue(saved.exists());
        tap(settings, R.id.imgReset);
        assertFalse(saved.exists());
    }
}
