/*
 * Drives study rounds through the app's screens under Robolectric: a category is picked in the
 * word selector, the Start screen offers four modes, and each mode's pager is stepped through by
 * taps, typed letters and waits. The round's words are read back from DBWorker's learningWords,
 * which Play fills, so most tests compare that list before and after a screen. The Finish screen
 * is checked after Write and Test for its score image, the rating dialog, the learned count and
 * the word steps. The last tests restart the app, or mark words in the browser, to check that
 * steps persist and that a round with no available words is refused.
 */
package com.calvitec.englishwords3500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.view.ScaledEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StudyRoundTest extends UserSession {

    /**
     * Builds a fresh list of the current round's words in DBWorker's order on every call, so
     * assertions compare plain strings and always see the round chosen last.
     */
    private static List<String> words() {
        List<String> round = new ArrayList<>();
        for (Dictionary.Word w : DBWorker.getInstance().learningWords)
            round.add(w.word);
        return round;
    }

    /** The preselected "noun - body" makes a round of its six words, then a mode is picked. */
    private StartActivity startRound() {
        tap(fromMenu(R.id.imgStart, WordsSelectorActivity.class), R.id.imgPlay);
        return next(StartActivity.class);
    }

    @Test
    public void pickAModeWhileTranslationsLoad() {
        // A new language makes the Start button parse the translations again.
        SettingsManager.setValue(app, "locale", "es");
        // Clears the parsed translations so that Play has to parse them again for the new locale;
        // the progress dialog checked below depends on that work still being pending.
        DBWorker.getInstance().resetTranslateParsing();
        tap(fromMenu(R.id.imgStart, WordsSelectorActivity.class), R.id.imgPlay);
        // The round is fixed before the translations load: the six body words, in alphabetical
        // order.
        assertEquals(Arrays.asList("arm", "ear", "eye", "hand", "head", "nose"), words());
        startTasks();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The Start screen is only created at first, so the progress dialog can be seen while
        // loading runs; the rest of its lifecycle and idle() let the loading finish and close it.
        screen = Robolectric.buildActivity(StartActivity.class, intent).create();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        screen.start().resume().visible();
        idle();
        assertFalse(progress.isShowing());
        // A Spanish first translation shows that the new locale was parsed.
        assertEquals("brazo", word("arm").translation.words.get(0));
        int[] modes = {R.id.typeLearn, R.id.typeDict, R.id.typeTest, R.id.typeWrite};
        Class<?>[] screens = {LearnActivity.class, DictationActivity.class, TestActivity.class,
                WriteActivity.class};
        // The two arrays are matched by index, so each mode button must start the screen at the
        // same position; they must keep the same order and length.
        for (int i = 0; i < modes.length; i++) {
            tap(screen.get(), modes[i]);
            assertEquals(screens[i].getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void learnPagesThroughTheRoundAndGoesToTest() throws Exception {
        tap(startRound(), R.id.typeLearn);
        LearnActivity learn = next(LearnActivity.class);
        // Learn plays the first word's sound as soon as it opens; its player is kept to check
        // later that it was released.
        assertEquals(asset("words/sound/arm.mp3"), lastSound());
        ShadowMediaPlayer arm = players.get(players.size() - 1);
        ViewPager pager = (ViewPager) learn.findViewById(R.id.viewPager);
        // One page per word of the round.
        assertEquals(6, pager.getAdapter().getCount());
        View page = page(pager);
        assertEquals("arm", ((TextView) page.findViewById(R.id.text)).getText().toString());
        ListView translations = (ListView) page.findViewById(R.id.list);
        // The first row of the translation list holds the word's first French translation.
        assertEquals("bras", ((TextView) translations.getChildAt(0)).getText().toString());
        // The first page has no way back, so its left arrow is hidden.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.imgLeftArrow).getVisibility());
        // The arrows wait a second after the page is shown.
        tap(page.findViewById(R.id.imgRightArrow));
        // The tap before the wait is ignored and the pager stays on page 0.
        assertEquals(0, pager.getCurrentItem());
        later(1000);
        // The player is released once its sound has ended.
        assertEquals(ShadowMediaPlayer.State.END, arm.getState());
        tap(page.findViewById(R.id.imgRightArrow));
        // After the wait the right arrow moves to page 1 and plays that word's sound.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(asset("words/sound/ear.mp3"), lastSound());
        later(1000);
        // page(pager) is read again after each move, because the shown page view changes.
        page = page(pager);
        tap(page.findViewById(R.id.imgLeftArrow));
        assertEquals(0, pager.getCurrentItem());
        later(1000);
        page = page(pager);
        // Repeat creates a new player rather than reusing one, so the count grows by exactly one.
        int played = players.size();
        tap(page.findViewById(R.id.imgRepeat));
        assertEquals(played + 1, players.size());
        assertEquals(asset("words/sound/arm.mp3"), lastSound());
        // From page 0, five taps reach the last page and the sixth, tapped on the last page,
        // leaves Learn for Test.
        for (int i = 0; i < 6; i++) {
            tap(page(pager).findViewById(R.id.imgRightArrow));
            later(1000);
        }
        next(TestActivity.class);
    }

    /** The row of the list that shows the text. */
    private static int row(ListView list, String text) {
        // Only laid-out rows are counted; the four choices of a Test page all fit, so each one is
        // found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(text))
                return i;
        // -1 when no row shows the text.
        return -1;
    }

    /**
     * Gives the first row whose text differs from the word, used to pick a wrong choice; the test
     * fails if every choice is the word.
     */
    private static int otherRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (!((TextView) list.getChildAt(i)).getText().toString().equals(text))
                return i;
        throw new AssertionError("every choice is " + text);
    }

    /**
     * The Test screen marks an answer by the text colour of its row, red or green.
     */
    private static int color(ListView list, int row) {
        return ((TextView) list.getChildAt(row)).getCurrentTextColor();
    }

    @Test
    public void testPicksAnswersAndGivesUp() throws Exception {
        tap(startRound(), R.id.typeTest);
        TestActivity test = next(TestActivity.class);
        ViewPager pager = (ViewPager) test.findViewById(R.id.viewPager);
        List<String> round = words();
        for (int i = 0; i < round.size(); i++) {
            String word = round.get(i);
            assertEquals(i, pager.getCurrentItem());
            // The Test pager grows one page at a time: on word i it holds i + 1 pages, so there is
            // never a page ahead to move to.
            assertEquals(i + 1, pager.getAdapter().getCount());
            View page = page(pager);
            ListView translations = (ListView) page.findViewById(R.id.list_translates);
            // The translation list shows the word's first translation, and the choices must
            // include the word itself.
            assertEquals(word("" + word).translation.words.get(0),
                    ((TextView) translations.getChildAt(0)).getText().toString());
            ListView choices = (ListView) page.findViewById(R.id.list);
            assertEquals(4, choices.getCount());
            int right = row(choices, word);
            // ear and eye are failed two ways, by a wrong choice and by the right arrow with no
            // choice, which is why both end with rightAnswer false.
            if (word.equals("ear")) {
                int wrong = otherRow(choices, word);
                tapRow(choices, wrong);
                later(20);
                assertEquals(Color.RED, color(choices, wrong));
                assertEquals(Color.GREEN, color(choices, right));
                assertEquals(raw(R.raw.cancel), lastSound());
            } else if (word.equals("eye")) {
                // The wait lets the arrows respond; the right arrow with no choice made gives up
                // the word, shows the right row in green and plays cancel.
                later(1000);
                tap(page.findViewById(R.id.imgRightArrow));
                later(20);
                assertEquals(Color.GREEN, color(choices, right));
                assertEquals(raw(R.raw.cancel), lastSound());
            } else if (word.equals("hand") || word.equals("nose")) {
                // An arrow tapped while the answer shows neither fails the word nor skips one,
                // and the last answer still ends the test.
                later(1000);
                tapRow(choices, right);
                tap(page.findViewById(word.equals("hand") ? R.id.imgRightArrow : R.id.imgLeftArrow));
                later(20);
                assertEquals(Color.GREEN, color(choices, right));
                assertEquals(raw(R.raw.ok), lastSound());
            } else {
                tapRow(choices, right);
                later(20);
                assertEquals(Color.GREEN, color(choices, right));
                assertEquals(raw(R.raw.ok), lastSound());
            }
            // The next pass of the loop expects the pager on the next word, so each answer is
            // followed by this wait.
            later(1500);
        }
        // Two failed words leave four of six right, the score checked below.
        assertFalse(word("ear").rightAnswer);
        assertFalse(word("eye").rightAnswer);
        assertTrue(word("arm").rightAnswer);
        assertTrue(word("hand").rightAnswer);
        FinishActivity finish = next(FinishActivity.class);
        assertTrue(finish.getIntent().getBooleanExtra("from_test", false));
        // Four of six right is 66 %: score 2.
        assertEquals(R.drawable.result_2, shadowOf(((ImageView) finish.findViewById(R.id.bgImage))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dictationChecksEachLetter() throws Exception {
        tap(startRound(), R.id.typeDict);
        DictationActivity dictation = next(DictationActivity.class);
        assertEquals(asset("words/sound/arm.mp3"), lastSound());
        later(1000);
        ViewPager pager = (ViewPager) dictation.findViewById(R.id.viewPager);
        // Once the wait is over, the focused view of the pager is the edit of the shown page.
        ScaledEditText edit = (ScaledEditText) focused(pager);
        type(edit, "a");
        // A right letter leaves the last letter unmarked, a wrong one marks it red.
        assertFalse(edit.isLastRed());
        type(edit, "x");
        assertTrue(edit.isLastRed());
        // A right letter after a wrong one replaces it, so the text is ar, not axr.
        type(edit, "r");
        assertEquals("ar", edit.getText().toString());
        assertFalse(edit.isLastRed());
        type(edit, "m");
        // A complete word turns all green and plays ok; after 1500 ms the pager moves on and plays
        // the next word's sound.
        assertTrue(edit.isAllGreen());
        assertEquals(raw(R.raw.ok), lastSound());
        later(1500);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(asset("words/sound/ear.mp3"), lastSound());
        View page = page(pager);
        assertEquals("oreille", ((TextView) ((ListView) page.findViewById(R.id.list)).getChildAt(0))
                .getText().toString());
        later(1000);
        // A keyboard may replace a wrong first letter with another.
        edit = (ScaledEditText) focused(pager);
        type(edit, "x");
        edit.setText("e");
        assertFalse(edit.isLastRed());
        // The right arrow gives up the word: the edit is filled with the answer, all red, and
        // cancel plays.
        tap(page.findViewById(R.id.imgRightArrow));
        assertTrue(edit.isAllRed());
        assertEquals("ear", edit.getText().toString());
        assertEquals(raw(R.raw.cancel), lastSound());
        later(1500);
        // subList(2, 5) is eye, hand and head, leaving nose for the last page.
        for (String word : words().subList(2, 5)) {
            type(focused(pager), word);
            later(1500);
        }
        // Going back while the last word shows still ends the dictation.
        answerLastAndGoBack(pager, "nose", 1500);
        // Dictation leads on to Write.
        next(WriteActivity.class);
    }

    /**
     * Once the arrows of the last page work, types its answer and taps the left arrow of that page
     * before the round moves on, then waits out the delay.
     */
    private void answerLastAndGoBack(ViewPager pager, String answer, int delay) {
        later(1000);
        ScaledEditText last = focused(pager);
        type(last, answer);
        // The arrow is searched in the page holding the edit, two levels up, so it belongs to the
        // page just answered.
        tap(((View) last.getParent().getParent()).findViewById(R.id.imgLeftArrow));
        later(delay);
    }

    /** Types each answer on its page of the Write screen, a whole round, and shows Finish. */
    private FinishActivity write(WriteActivity write, String... answers) {
        ViewPager pager = (ViewPager) write.findViewById(R.id.viewPager);
        for (String answer : answers) {
            type(focused(pager), answer);
            // Write needs 2500 ms per answer in these tests, longer than the 1500 ms of Test and
            // Dictation.
            later(2500);
        }
        return next(FinishActivity.class);
    }

    @Test
    public void writeFailsOnTheFirstWrongLetter() throws Exception {
        tap(startRound(), R.id.typeWrite);
        WriteActivity write = next(WriteActivity.class);
        ViewPager pager = (ViewPager) write.findViewById(R.id.viewPager);
        ScaledEditText edit = (ScaledEditText) focused(pager);
        type(edit, "arm");
        assertTrue(edit.isAllGreen());
        assertTrue(word("arm").rightAnswer);
        later(2500);
        edit = (ScaledEditText) focused(pager);
        // The x is the first wrong letter, so the word ends at once: all red and filled with ear.
        type(edit, "ex");
        assertTrue(edit.isAllRed());
        assertEquals("ear", edit.getText().toString());
        assertFalse(word("ear").rightAnswer);
        assertEquals(raw(R.raw.cancel), lastSound());
        later(2500);
        for (String word : Arrays.asList("eye", "hand", "head")) {
            type(focused(pager), word);
            later(2500);
        }
        // Going back while the last word shows still ends the round.
        answerLastAndGoBack(pager, "nose", 2500);
        FinishActivity finish = next(FinishActivity.class);
        assertFalse(finish.getIntent().getBooleanExtra("from_test", false));
    }

    /** A quick horizontal fling across the screen, fed to the activity. */
    private void swipe(android.app.Activity activity, float fromX, float toX) {
        long now = android.os.SystemClock.uptimeMillis();
        float y = 200;
        // Every event shares the same down time; the event times step by 10 ms, so the whole drag
        // lasts 50 ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /**
     * Returns the drawable resource the result image was made from, which the tests compare with
     * result_2 to result_5.
     */
    private static int score(FinishActivity finish) {
        return shadowOf(((ImageView) finish.findViewById(R.id.bgImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void finishAfterWriteScoresRatesAndMovesOn() {
        // Starting at 6, the five right words bring the count to 11, past the threshold of 10.
        SettingsManager.setValue(app, "learned_count", 6);
        tap(startRound(), R.id.typeWrite);
        // ex fails ear; the other five words are right.
        FinishActivity finish = write(next(WriteActivity.class), "arm", "ex", "eye", "hand", "head", "nose");
        // Five of six is 83 %: score 4. The count passes the threshold of 10, so the dialog shows.
        assertEquals(R.drawable.result_4, score(finish));
        assertEquals(11, SettingsManager.getInt(app, "learned_count", 0));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // Remind closes the dialog without setting dont_show_dialog, so the dialog shows again
        // after the next round.
        rate.findViewById(R.id.remind).performClick();
        assertFalse(rate.isShowing());

        // New words: the five right words move up a step and "ear" is left to write again.
        tap(finish, R.id.imgNew);
        assertEquals(1, word("arm").getStep());
        assertEquals(0, word("ear").getStep());
        // Only the failed word stays in the round.
        assertEquals(Arrays.asList("ear"), words());
        finish = write(next(WriteActivity.class), "ear");
        assertEquals(R.drawable.result_5, score(finish));
        rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // Rate opens the store page and sets dont_show_dialog, so no later round shows the dialog.
        rate.findViewById(R.id.rate).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calvitec.englishwords3500", store.getDataString());
        assertTrue(SettingsManager.isValue(app, "dont_show_dialog", false));

        // A short drag is no swipe; a swipe to the right repeats the round in the same mode.
        swipe(finish, 150, 210);
        // A drag of 60 pixels, from 150 to 210, starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // From 50 to 280 is a swipe to the right.
        swipe(finish, 50, 280);
        finish = write(next(WriteActivity.class), "ear");
        // No new dialog: the latest is still the one dismissed by Rate.
        assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
        // Back leaves for the mode chooser and still moves the right word up a step.
        finish.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(finish.isFinishing());
        assertEquals(1, word("ear").getStep());
        // The mode chooser opened by Back starts Write again.
        tap(next(StartActivity.class), R.id.typeWrite);
        finish = write(next(WriteActivity.class), "ear");

        // A swipe to the left goes on; with no words left the user returns to the selection.
        swipe(finish, 280, 50);
        // ear was at step 1 after Back, so this third right Write moves it to step 2.
        assertEquals(2, word("ear").getStep());
        assertEquals(app.getString(R.string.no_words), ShadowToast.getTextOfLatestToast());
        WordsSelectorActivity selector = next(WordsSelectorActivity.class);
        // The selector opened with no words left carries extra_back.
        assertTrue(selector.getIntent().hasExtra("extra_back"));
    }

    /** Picks the right answer on every page of the Test round that was started. */
    private FinishActivity testRound() {
        TestActivity test = next(TestActivity.class);
        ViewPager pager = (ViewPager) test.findViewById(R.id.viewPager);
        for (String word : words()) {
            ListView choices = (ListView) page(pager).findViewById(R.id.list);
            // Each page is answered with the row that shows its word, so every answer is right.
            tapRow(choices, row(choices, word));
            later(1500);
        }
        return next(FinishActivity.class);
    }

    @Test
    public void finishAfterTestGoesToDictationOrRepeats() {
        // The count starts at the threshold of 10, and the rating dialog shows after this round.
        SettingsManager.setValue(app, "learned_count", 10);
        tap(startRound(), R.id.typeTest);
        FinishActivity finish = testRound();
        assertEquals(R.drawable.result_5, score(finish));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.no).performClick();
        // No also sets dont_show_dialog.
        assertTrue(SettingsManager.isValue(app, "dont_show_dialog", false));
        // Back after a Test round moves no step.
        tap(finish, R.id.back);
        assertEquals(0, word("arm").getStep());
        tap(next(StartActivity.class), R.id.typeTest);
        finish = testRound();
        // The left arrow repeats the Test round.
        tap(finish, R.id.imgLeftArrow);
        assertEquals(TestActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Steps only move after Write.
        assertEquals(0, word("arm").getStep());
        // The right arrow goes on to Dictation.
        tap(finish, R.id.imgRightArrow);
        next(DictationActivity.class);
    }

    @Test
    public void learnedWordsWaitForTheirRepeatTimeAndSurviveARestart() {
        tap(startRound(), R.id.typeWrite);
        // With all six right, the right arrow leads to the word selection.
        tap(write(next(WriteActivity.class), "arm", "ear", "eye", "hand", "head", "nose"),
                R.id.imgRightArrow);
        WordsSelectorActivity selector = next(WordsSelectorActivity.class);
        ListView list = (ListView) selector.findViewById(R.id.list);
        // Row 2 is noun - body; 0 / 6 and the selected colour show that none of its words can be
        // studied now.
        TextView body = (TextView) list.getChildAt(2).findViewById(R.id.word);
        assertEquals("0 / 6", body.getText().toString());
        assertEquals(selector.getResources().getColor(R.color.tab_selected), body.getCurrentTextColor());

        // The first repeat time in config.csv is 24 hours.
        passHours(23);
        // Leaving and relaunching rebuilds the selector; at 23 hours the six words still wait, so
        // Basic English shows 18 of 24.
        selector.onBackPressed();
        tap(launch(), R.id.imgStart);
        list = (ListView) next(WordsSelectorActivity.class).findViewById(R.id.list);
        assertEquals("18 / 24", ((TextView) list.getChildAt(0).findViewById(R.id.word)).getText().toString());
        passHours(2);
        // Two more hours pass the 24-hour mark; pause and resume refresh the counts and all 24 are
        // available again.
        screen.pause().resume();
        idle();
        assertEquals("24 / 24", ((TextView) list.getChildAt(0).findViewById(R.id.word)).getText().toString());

        // A new start of the app reads the steps back from words.db.
        app.onCreate();
        assertEquals(1, word("arm").getStep());
        // fish was not in the round and keeps step 0.
        assertEquals(0, word("fish").getStep());
    }

    @Test
    public void chooseWords() {
        WordsSelectorActivity dicts = fromMenu(R.id.imgStart, WordsSelectorActivity.class);
        ListView list = (ListView) dicts.findViewById(R.id.list);
        // Two dictionaries; only the first, the preselected one, shows its icon.
        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Basic English", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals("24 / 24", ((TextView) row.findViewById(R.id.word)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.icon).getVisibility());
        assertTrue(dicts.findViewById(R.id.imgPlay).isEnabled());

        // Tapping a dictionary opens its categories in a new selector.
        tapRow(list, 0);
        WordsSelectorActivity cats = next(WordsSelectorActivity.class);
        list = (ListView) cats.findViewById(R.id.list);
        assertEquals(4, list.getCount());
        // Categories are sorted by name: colours, animals, body, motion.
        assertEquals("noun - body", ((TextView) list.getChildAt(2).findViewById(R.id.text)).getText().toString());
        assertEquals("6 / 6", ((TextView) list.getChildAt(2).findViewById(R.id.word)).getText().toString());
        // Tapping the preselected body deselects it and leaves nothing chosen, so Play is
        // disabled; choosing animals and body enables it again.
        tapRow(list, 2);
        assertFalse(cats.findViewById(R.id.imgPlay).isEnabled());
        tapRow(list, 1);
        tapRow(list, 2);
        assertTrue(cats.findViewById(R.id.imgPlay).isEnabled());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.icon).getVisibility());

        tap(cats, R.id.imgPlay);
        // The rule "Ascending" takes ten of the twelve words and sorts them.
        List<String> round = words();
        assertEquals(10, round.size());
        List<String> sorted = new ArrayList<>(round);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, round);
        next(StartActivity.class);
        // The chosen categories are saved for the tray notification, each followed by a semicolon.
        assertEquals("noun - animals;noun - body;", SettingsManager.getString(app, "tray_notification_cats"));
    }

    @Test
    public void playWithNoAvailableWordsShowsTheMessage() {
        // Every word of the preselected "noun - body" is moved to "Learned" in the browser.
        DictActivity dict = fromMenu(R.id.imgDict, DictActivity.class);
        tap(dict, R.id.category);
        // Row 2 of the category list is noun - body.
        tapRow((ListView) dict.findViewById(R.id.list), 2);
        BrowseWordsActivity browse = next(BrowseWordsActivity.class);
        tap(browse, R.id.imgSelect);
        // Six taps on the right arrow bring the step shown to Learned, which Save then stores.
        for (int i = 0; i < 6; i++)
            tap(browse, R.id.imgRightArrow);
        assertEquals("Learned", text(browse, R.id.txtStep));
        tap(browse, R.id.imgSave);
        tap(browse, R.id.back);
        tap(back(DictActivity.class), R.id.back);

        tap(back(MainActivity.class), R.id.imgStart);
        WordsSelectorActivity dicts = next(WordsSelectorActivity.class);
        // Six words fewer than the 24 of the dictionary.
        assertEquals("18 / 24", text(((ListView) dicts.findViewById(R.id.list)).getChildAt(0), R.id.word));
        tap(dicts, R.id.imgPlay);
        // Play with nothing available shows the no-words toast and starts no screen.
        assertEquals(app.getString(R.string.no_words), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        tapRow((ListView) dicts.findViewById(R.id.list), 0);
        ListView cats = (ListView) next(WordsSelectorActivity.class).findViewById(R.id.list);
        View body = cats.getChildAt(2);
        assertEquals("0 / 6", text(body, R.id.word));
        // A category with no available words is drawn in the selected colour.
        assertEquals(app.getResources().getColor(R.color.tab_selected),
                ((TextView) body.findViewById(R.id.text)).getCurrentTextColor());
        tapRow(cats, 2);
        // Tapping it does not select it, and its icon stays hidden.
        assertFalse(DBWorker.getInstance().getAllCategories().get(2).isSelected);
        assertEquals(View.INVISIBLE, cats.getChildAt(2).findViewById(R.id.icon).getVisibility());
    }
}
