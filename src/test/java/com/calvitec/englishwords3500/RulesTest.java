/*
 * Tests the rules beneath the learning screens: the mark that performTestEnding gives, the
 * repeat-time ladder of Settings, and when a word at a step is due again. score fills
 * DBWorker.learningWords with the first words of the shipped dictionary, so the result depends
 * only on how many of them are marked right.
 */
package com.calvitec.englishwords3500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.Settings;

import org.junit.Test;

import java.util.ArrayList;

/** The rules under the jobs: scores, the repeat ladder and when a word comes back. */
public class RulesTest extends UserSession {

    /**
     * Builds a finished test of `of` words in which the first `right` were answered right; 0 of 0
     * leaves the list empty.
     */
    private static int score(int right, int of) {
        DBWorker db = DBWorker.getInstance();
        ArrayList<Dictionary.Word> all = db.getDicts().get(0).getAllWords();
        db.learningWords.clear();
        for (int i = 0; i < of; i++) {
            Dictionary.Word w = all.get(i);
            w.rightAnswer = i < right;
            db.learningWords.add(w);
        }
        return db.performTestEnding(false);
    }

    @Test
    public void theScoreFollowsTheShareOfRightAnswers() {
        // From the pairs: 19/20 gives 5, 16 to 18 give 4, 14 to 15 give 3, 10 to 13 give 2, 9 or
        // fewer give 1, and an empty test gives 1.
        assertEquals(5, score(19, 20));
        assertEquals(4, score(18, 20));
        assertEquals(4, score(16, 20));
        assertEquals(3, score(15, 20));
        assertEquals(3, score(14, 20));
        assertEquals(2, score(13, 20));
        assertEquals(2, score(10, 20));
        assertEquals(1, score(9, 20));
        assertEquals(1, score(0, 0));
    }

    /**
     * Puts the hours into repeat slot 0, moves it one rung and returns the new value.
     */
    private static int up(Settings settings, int hours) {
        settings.wordsRepeatTime[0] = hours;
        settings.repeatUp(0);
        return settings.wordsRepeatTime[0];
    }

    private static int down(Settings settings, int hours) {
        settings.wordsRepeatTime[0] = hours;
        settings.repeatDown(0);
        return settings.wordsRepeatTime[0];
    }

    @Test
    public void theRepeatLadderSkipsTwelveMonthsAndWraps() {
        Settings settings = DBWorker.getInstance().getSettings();
        // One hour at a time below a day, then a day at a time (24 to 48), a week (168 to 336) and
        // a month of 672 hours (672 to 1344).
        assertEquals(24, up(settings, 23));
        assertEquals(48, up(settings, 24));
        assertEquals(336, up(settings, 168));
        assertEquals(1344, up(settings, 672));
        // 7392 is 11 months, and the next rung is 8760, one year, so 12 times 672 is skipped.
        assertEquals(8760, up(settings, 7392));
        assertEquals(17520, up(settings, 8760));
        // 52560 is the top rung and wraps to 1, and down from 1 wraps back to the top.
        assertEquals(1, up(settings, 52560));
        assertEquals(52560, down(settings, 1));
        assertEquals(23, down(settings, 24));
        assertEquals(144, down(settings, 168));
        // Going down, 168 becomes 144 (6 days) and 672 becomes 504 (3 weeks).
        assertEquals(504, down(settings, 672));
        assertEquals(7392, down(settings, 8760));
        assertEquals("11 months", settings.getRepeat(0));
        assertEquals(8760, down(settings, 17520));
    }

    @Test
    public void aWordComesBackAfterTheRepeatTimeOfItsStep() {
        Dictionary.Word word = word("cat");
        // A word that has not been given a step yet is available at once.
        assertTrue(word.refreshAvail());
        word.setStep(5);
        word.setTime(android.os.SystemClock.uptimeMillis());
        assertFalse(word.refreshAvail());
        // Step 5 waits for the fifth repeat time of config.csv, 2016 hours.
        passHours(2015);
        assertFalse(word.refreshAvail());
        // 2015 hours is one short of 2016, and two more pass it.
        passHours(2);
        assertTrue(word.refreshAvail());
        word.setStep(6);
        word.setTime(0);
        // At step 6 the word is not available, even with time 0.
        assertFalse(word.refreshAvail());
    }
}
