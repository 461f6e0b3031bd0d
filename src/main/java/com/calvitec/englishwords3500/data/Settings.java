/*
 * Loads app settings from a comma-separated CSV stream, splitting the first field of each line on
 * semicolons. A value saved through SettingsManager overrides the CSV default, and a stored -1 is
 * treated as no saved value. Fixed row positions supply the sort rule, a word count per rule, five
 * repeat intervals in hours, a comment value and, from row 12 on, the dictionary files. Each up,
 * down and switch method changes one field, wraps it within its range and persists it at once.
 * reset instead clears saved values so the CSV defaults apply on the next load.
 */
package com.calvitec.englishwords3500.data;

import android.content.Context;

import au.com.bytecode.opencsv.CSVReader;
import com.calvitec.englishwords3500.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Settings {
    /**
     * A rule's position in this array is its sortType value, which also indexes wordsCountForType.
     */
    public static final String[] ruleNames = {"Ascending", "Descending", "Shuffle", "Random"};
    /**
     * One word count per sort rule, indexed by sortType; wordsUp and wordsDown keep each one
     * within 5 to 999 by wrapping.
     */
    public int[] wordsCountForType = new int[4];
    /**
     * Wait in hours before a word at step 1 to 5 is available again, read as wordsRepeatTime[step
     * - 1] by Dictionary.Word.refreshAvail. Values of 52,560 hours (six years) or more display as
     * infinite.
     */
    public int[] wordsRepeatTime = new int[5];
    public int sortType;
    public int comment;
    public ArrayList<DictionaryInfo> dicts = new ArrayList<DictionaryInfo>();
    private Context context;

    /**
     * Minutes between tray notifications; switchMessageState treats 0 as off.
     */
    private int notificationPeriod = DEFAULT_NOTIFICATION_PERIOD;
    private int notificationDuration = DEFAULT_NOTIFICATION_DURATION;
    /**
     * Millisecond offsets kept within one day by the After and Before adjusters through modulo
     * MS_IN_DAY.
     */
    private long notificationAfter = 0;
    private long notificationBefore = 0;

    /**
     * Expected row layout: row 0 holds the rule name, rows 1 to 4 the word counts, rows 5 to 9 the
     * repeat hours and row 10 the comment; row 11 is skipped. Each row from 12 on gives a file
     * name in column 0 and a version in column 2. Any parse or index failure is printed and leaves
     * the later fields at their initial values.
     */
    public Settings(InputStream inputStream, Context context) {
        this.context = context;
        List<String[]> settings = new ArrayList<String[]>();
        try {
            // Uses the default opencsv comma separator, unlike Dictionary's caret; only the first
            // field of each line is used.
            CSVReader reader = new CSVReader(new InputStreamReader(inputStream));

            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                String[] sp = nextLine[0].split(";");
                settings.add(sp);
            }

            int sortValue = SettingsManager.getInt(context, SettingsManager.TAG_SET_RULE);
            // If the CSV rule name matches none of ruleNames, sortType stays 0.
            if (sortValue == -1) {
                if (settings.get(0)[1].equals(ruleNames[0])) {
                    sortType = 0;
                } else if (settings.get(0)[1].equals(ruleNames[1])) {
                    sortType = 1;
                } else if (settings.get(0)[1].equals(ruleNames[2])) {
                    sortType = 2;
                } else if (settings.get(0)[1].equals(ruleNames[3])) {
                    sortType = 3;
                }
            } else {
                sortType = sortValue;
            }

            for (int i = 1; i < 5; i++) {
                int wordValues = SettingsManager.getInt(context, SettingsManager.TAG_SET_WORD_COUNT + (i - 1));
                if (wordValues == -1) {
                    wordsCountForType[i - 1] = Integer.parseInt(settings.get(i)[1]);
                } else {
                    wordsCountForType[i - 1] = wordValues;
                }
            }

            // Stored in milliseconds and divided with truncation, so 150,000 ms becomes 2 minutes.
            long lastElapsedPeriod = SettingsManager.getLong(context,
                    SettingsManager.TAG_TRAY_NOTIFICATION_ELAPSED);
            if (lastElapsedPeriod != -1) {
                notificationPeriod = (int) (lastElapsedPeriod / 60000); //transform to minutes
            } else {
                notificationPeriod = DEFAULT_NOTIFICATION_PERIOD;
            }

            lastElapsedPeriod = SettingsManager.getLong(context, SettingsManager.TAG_TRAY_NOTIFICATION_DURATION);
            if (lastElapsedPeriod != -1) {
                notificationDuration = (int) (lastElapsedPeriod / 1000); //transform to seconds
            } else {
                notificationDuration = DEFAULT_NOTIFICATION_DURATION;
            }

            notificationAfter = SettingsManager.getLong(context, SettingsManager.TAG_TRAY_NOTIFICATION_AFTER);
            if (notificationAfter == -1) {
                notificationAfter = 0;
            }

            notificationBefore = SettingsManager.getLong(context, SettingsManager.TAG_TRAY_NOTIFICATION_BEFORE);
            if (notificationBefore == -1) {
                notificationBefore = 0;
            }

            // Writes period and duration back in whole units, so a missing value is stored as 0
            // and 150,000 ms becomes 120,000.
            SettingsManager.setValue(this.context, SettingsManager.TAG_TRAY_NOTIFICATION_ELAPSED,
                    (long) (notificationPeriod * 60 * 1000));
            SettingsManager.setValue(this.context, SettingsManager.TAG_TRAY_NOTIFICATION_DURATION,
                    (long) (notificationDuration * 1000));

            for (int i = 5; i < 10; i++) {
                int timeValue = SettingsManager.getInt(this.context, SettingsManager.TAG_SET_REPEAT + (i - 5));
                if (timeValue != -1) {
                    wordsRepeatTime[i - 5] = timeValue;
                } else {
                    wordsRepeatTime[i - 5] = Integer.parseInt(settings.get(i)[1]);
                }
                // Values near a year or a month snap to it: 8,544 to 9,000 hours become 8,760, and
                // 672 to 760 become 672. For example, 13 months of 672 hours, 8,736, is read as
                // one year.
                if (wordsRepeatTime[i - 5] >= HOUR_IN_YEAR - 216 && wordsRepeatTime[i - 5]
                        <= HOUR_IN_YEAR + 240) {
                    wordsRepeatTime[i - 5] = HOUR_IN_YEAR;
                }
                if (wordsRepeatTime[i - 5] >= HOUR_IN_MONTH && wordsRepeatTime[i - 5]
                        <= HOUR_IN_MONTH + 88) {
                    wordsRepeatTime[i - 5] = HOUR_IN_MONTH;
                }
            }

            int commentValue = SettingsManager.getInt(this.context, SettingsManager.TAG_SET_COMMENT);
            if (commentValue != -1) {
                comment = commentValue;
            } else {
                comment = Integer.parseInt(settings.get(10)[1]);
            }

            // Column 0 is the file name that Dictionary.Word uses as its media folder prefix, and
            // column 2 is parsed as a float version.
            for (int i = 12; i < settings.size(); i++) {
                DictionaryInfo info = new DictionaryInfo(settings.get(i)[0],
                        Float.parseFloat(settings.get(i)[2]));
                dicts.add(info);
            }
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes -1 to the saved repeat times and word counts so the next construction falls back to
     * the CSV values, but leaves wordsRepeatTime and wordsCountForType in this object unchanged.
     * Notification fields are reset both in memory and in storage. The saved rule is cleared, the
     * font color is set to white, DBWorker re-applies the language, and the saved comment is left
     * untouched.
     */
    public void reset() {
        for (int i = 0; i < 5; i++) {
            SettingsManager.setValue(context, SettingsManager.TAG_SET_REPEAT + i, -1);
        }

        for (int i = 0; i < 4; i++) {
            SettingsManager.setValue(context, SettingsManager.TAG_SET_WORD_COUNT + i, -1);
        }

        notificationPeriod = DEFAULT_NOTIFICATION_PERIOD;
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_ELAPSED,
                (long) (notificationPeriod * 60 * 1000));

        notificationDuration = DEFAULT_NOTIFICATION_DURATION;
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_DURATION,
                (long) (notificationDuration * 1000));

        notificationAfter = 0;
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_AFTER, notificationAfter);

        notificationBefore = 0;
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_BEFORE, notificationBefore);

        SettingsManager.setValue(context, SettingsManager.TAG_SET_RULE, -1);
        SettingsManager.setValue(context, SettingsManager.TAG_FONT_COLOR, "#FFFFFF");
        DBWorker.getInstance().setUpLanguage(context);
    }

    /**
     * Cycles 0, 1, 2, 3 and back to 0; ruleUp goes the other way, and both persist the value
     * immediately.
     */
    public void ruleDown() {
        ++sortType;
        if (sortType > 3) {
            sortType = 0;
        }
        SettingsManager.setValue(context, SettingsManager.TAG_SET_RULE, sortType);
    }

    public void ruleUp() {
        --sortType;
        if (sortType < 0) {
            sortType = 3;
        }
        SettingsManager.setValue(context, SettingsManager.TAG_SET_RULE, sortType);
    }

    /**
     * Affects only the count for the current sortType. Dropping below 5 wraps to 999, and wordsUp
     * wraps above 999 back to 5.
     */
    public void wordsDown() {
        --wordsCountForType[sortType];

        if (wordsCountForType[sortType] < 5) {
            wordsCountForType[sortType] = MAX_NOTIFICATION_DURATION;
        }
        SettingsManager.setValue(context, SettingsManager.TAG_SET_WORD_COUNT + sortType, wordsCountForType[sortType]);
    }

    public void wordsUp() {
        ++wordsCountForType[sortType];
        if (wordsCountForType[sortType] > MAX_NOTIFICATION_DURATION) {
            wordsCountForType[sortType] = 5;
        }
        SettingsManager.setValue(context, SettingsManager.TAG_SET_WORD_COUNT + sortType, wordsCountForType[sortType]);
    }

    public int getWordCount() {
        return wordsCountForType[sortType];
    }

    /**
     * The step grows with the value: below 24 hours it adds an hour, below a week a day, below
     * four weeks a week, below a year 672 hours, and below six years a year. Six years or more
     * wraps to 1. Example: 7,392 hours (11 months) + 672 = 8,064, which divides to 12 months and
     * is replaced by 8,760.
     */
    public void repeatUp(int step) {
        int hours = wordsRepeatTime[step];
        if (hours < 24) { //vary hours
            ++hours;
        } else if (hours < HOUR_IN_WEEK) { //vary days
            hours += 24;
        } else if (hours < HOUR_IN_MONTH) { //vary weeks
            hours += HOUR_IN_WEEK;
        } else if (hours < HOUR_IN_YEAR) { //vary months
            hours += HOUR_IN_MONTH;
            if (hours / HOUR_IN_MONTH == 12) {
                hours = HOUR_IN_YEAR;
            }
        } else if (hours < HOUR_IN_YEAR * 6) { //vary year
            hours += HOUR_IN_YEAR;
        } else {
            hours = 1;
        }
        wordsRepeatTime[step] = hours;
        SettingsManager.setValue(context, SettingsManager.TAG_SET_REPEAT + step, wordsRepeatTime[step]);
    }

    /**
     * Reverses repeatUp: 1 wraps to 52,560, which makeHumanTime shows as infinite. A value on a
     * boundary drops by the smaller unit, so 168 hours minus 24 gives 144.
     */
    public void repeatDown(int step) {
        int hours = wordsRepeatTime[step];
        if (hours == 1) {
            hours = HOUR_IN_YEAR * 6;
        } else if (hours <= 24) {
            --hours;
        } else if (hours <= HOUR_IN_WEEK) {
            hours -= 24;
        } else if (hours <= HOUR_IN_MONTH) {
            hours -= HOUR_IN_WEEK;
        } else if (hours <= HOUR_IN_YEAR) {
            // A year is 8,760 hours and 8,760 / 672 = 13, so it is first set to 8,064 and then
            // reduced to 7,392, i.e. 11 months, undoing the snap in repeatUp.
            if (hours / HOUR_IN_MONTH == 13) {
                hours = 12 * HOUR_IN_MONTH;
            }
            hours -= HOUR_IN_MONTH;
        } else {
            hours -= HOUR_IN_YEAR;
        }
        wordsRepeatTime[step] = hours;
        SettingsManager.setValue(context, SettingsManager.TAG_SET_REPEAT + step, wordsRepeatTime[step]);
    }

    public String getRepeat(int step) {
        int hours = wordsRepeatTime[step];
        return makeHumanTime(hours);
    }


    /**
     * Wraps past 999 minutes to 0. The value is stored in ms under both the current key and the
     * LAST key that switchMessageState restores from. 999 minutes is 59,940,000 ms, which still
     * fits in an int before widening.
     */
    public void messagePeriodUp() {
        ++notificationPeriod;
        if (notificationPeriod > MAX_NOTIFICATION_PERIOD) {
            notificationPeriod = MIN_NOTIFICATION_PERIOD;
        }
        long ms = notificationPeriod * 60 * 1000;
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_ELAPSED, ms);
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_LAST_ELAPSED, ms);
    }

    public void messagePeriodDown() {
        --notificationPeriod;
        if (notificationPeriod < MIN_NOTIFICATION_PERIOD) {
            notificationPeriod = MAX_NOTIFICATION_PERIOD;
        }
        long ms = notificationPeriod * 60 * 1000;
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_ELAPSED, ms);
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_LAST_ELAPSED, ms);
    }

    public int getMessagePeriod() {
        return notificationPeriod;
    }

    /**
     * Same wrapping as the period, here in seconds from 0 to 999, stored in ms.
     */
    public void messageDurationUp() {
        ++notificationDuration;
        if (notificationDuration > MAX_NOTIFICATION_DURATION) {
            notificationDuration = MIN_NOTIFICATION_DURATION;
        }
        long ms = notificationDuration * 1000;
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_DURATION, ms);
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_LAST_DURATION, ms);
    }

    public void messageDurationDown() {
        --notificationDuration;
        if (notificationDuration < MIN_NOTIFICATION_DURATION) {
            notificationDuration = MAX_NOTIFICATION_DURATION;
        }
        long ms = notificationDuration * 1000;
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_DURATION, ms);
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_LAST_DURATION, ms);
    }

    public int getMessageDuration() {
        return notificationDuration;
    }

    /**
     * Turning off sets the period to 0 but keeps the LAST value. Turning on restores minutes from
     * it, e.g. 300,000 ms gives 5, or uses DEFAULT_NOTIFICATION_PERIOD when no value above 0 is
     * stored.
     */
    public void switchMessageState() {
        if (notificationPeriod > 0) {
            notificationPeriod = 0;
            SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_ELAPSED, 0L);
        } else {
            long lastElapsedPeriod = SettingsManager.getLong(context,
                    SettingsManager.TAG_TRAY_NOTIFICATION_LAST_ELAPSED);
            if (lastElapsedPeriod > 0) {
                notificationPeriod = (int) (lastElapsedPeriod / 60000); //transform to minutes
            } else {
                notificationPeriod = DEFAULT_NOTIFICATION_PERIOD;
            }
            long ms = notificationPeriod * 60 * 1000;
            SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_ELAPSED, ms);
            SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_LAST_ELAPSED, ms);
        }
    }

    /**
     * Same on/off toggle for the duration, restoring seconds from the LAST duration key.
     */
    public void switchMessageRemoveState() {
        if (notificationDuration > 0) {
            notificationDuration = 0;
            SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_DURATION, 0L);
        } else {
            long lastElapsedPeriod = SettingsManager.getLong(context,
                    SettingsManager.TAG_TRAY_NOTIFICATION_LAST_DURATION);
            if (lastElapsedPeriod > 0) {
                notificationDuration = (int) (lastElapsedPeriod / 1000); //transform to seconds
            } else {
                notificationDuration = DEFAULT_NOTIFICATION_DURATION;
            }
            long ms = notificationDuration * 1000;
            SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_DURATION, ms);
            SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_LAST_DURATION, ms);
        }
    }

    /**
     * Adds and wraps modulo one day: 84,600,000 ms plus 3,600,000 gives 88,200,000, which wraps to
     * 1,800,000.
     */
    public void messageAfterUp(final long inc) {
        notificationAfter += inc;
        notificationAfter %= MS_IN_DAY;
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_AFTER, notificationAfter);
    }

    /**
     * A negative result is brought back into the day: 0 minus 1,800,000 stays -1,800,000 after %,
     * and adding 86,400,000 gives 84,600,000.
     */
    public void messageAfterDown(final long dec) {
        notificationAfter -= dec;
        if (notificationAfter < 0) {
            notificationAfter %= MS_IN_DAY;
            notificationAfter += MS_IN_DAY;
        }
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_AFTER, notificationAfter);
    }

    public long getMessageAfterTime() {
        return notificationAfter;
    }

    /**
     * Same wrap rules as messageAfterUp and messageAfterDown, applied to notificationBefore.
     */
    public void messageBeforeUp(final long inc) {
        notificationBefore += inc;
        notificationBefore %= MS_IN_DAY;
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_BEFORE, notificationBefore);
    }

    public void messageBeforeDown(final long dec) {
        notificationBefore -= dec;
        if (notificationBefore < 0) {
            notificationBefore %= MS_IN_DAY;
            notificationBefore += MS_IN_DAY;
        }
        SettingsManager.setValue(context, SettingsManager.TAG_TRAY_NOTIFICATION_BEFORE, notificationBefore);
    }

    public long getMessageBeforeTime() {
        return notificationBefore;
    }

    /**
     * Picks the unit by range and divides with truncation. For example, 336 hours gives 336 / 168
     * = 2 with the weeks string, and 1,000 hours falls in the one-month range as 1,000 / 672 = 1.
     * Values of 52,560 or more, zero or negative give the infin string.
     */
    private String makeHumanTime(int hours) {
        if (hours == 1) {
            return "1 " + context.getString(R.string.hour);
        } else if (hours > 1 && hours < 24) {
            return hours + " " + context.getString(R.string.hours);
        } else if (hours == 24) {
            return "1 " + context.getString(R.string.day);
        } else if (hours > 24 && hours < HOUR_IN_WEEK) {
            return hours / 24 + " " + context.getString(R.string.days);
        } else if (hours == HOUR_IN_WEEK) {
            return "1 " + context.getString(R.string.week);
        } else if (hours > HOUR_IN_WEEK && hours < HOUR_IN_MONTH) {
            return hours / HOUR_IN_WEEK + " " + context.getString(R.string.weeks);
        } else if (hours >= HOUR_IN_MONTH && hours < HOUR_IN_MONTH * 2) {
            return hours / HOUR_IN_MONTH + " " + context.getString(R.string.month);
        } else if (hours >= HOUR_IN_MONTH * 2 && hours < HOUR_IN_YEAR) {
            return hours / HOUR_IN_MONTH + " " + context.getString(R.string.months);
        } else if (hours >= HOUR_IN_YEAR && hours < HOUR_IN_YEAR * 2) {
            return hours / HOUR_IN_YEAR + " " + context.getString(R.string.year);
        } else if (hours >= HOUR_IN_YEAR * 2 && hours < HOUR_IN_YEAR * 6) {
            return hours / HOUR_IN_YEAR + " " + context.getString(R.string.years);
        } else {
            return context.getString(R.string.infin);
        }
    }

    public static class DictionaryInfo {
        public final String fileName;
        public final float version;

        public DictionaryInfo(final String fileName , final float version) {
            if (fileName == null) {
                throw new NullPointerException("Parameter 'name' should not be null.");
            }
            this.fileName = fileName;
            this.version = version;
        }
    }

    /**
     * The notification period in minutes and the duration in seconds both wrap within 0 to 999;
     * MAX_NOTIFICATION_DURATION also bounds the word counts.
     */
    private static final int MIN_NOTIFICATION_PERIOD = 0;
    private static final int MAX_NOTIFICATION_PERIOD = 999;

    private static final int MIN_NOTIFICATION_DURATION = 0;
    private static final int MAX_NOTIFICATION_DURATION = 999;

    private static final int DEFAULT_NOTIFICATION_PERIOD = 0;
    private static final int DEFAULT_NOTIFICATION_DURATION = 0;

    /**
     * A month here is four weeks (672 hours) and a year 365 days (8,760 hours), so 12 months,
     * 8,064 hours, fall short of a year; repeatUp replaces them with a year.
     */
    private static final int HOUR_IN_WEEK = 24 * 7;
    private static final int HOUR_IN_MONTH = 24 * 7 * 4;
    private static final int HOUR_IN_YEAR = 24 * 365;

    /**
     * 86,400,000 ms, the wrap length for the After and Before offsets.
     */
    private static final long MS_IN_DAY = 24 * 60 * 60 * 1000;
}
