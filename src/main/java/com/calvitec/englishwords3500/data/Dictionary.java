/*
 * Builds an in-memory word dictionary from a caret-separated CSV stream; the first field of each
 * line is split on semicolons into category, word, and optional sound and picture file names.
 * Consecutive rows that share a category name are gathered into one Category. Each Word is matched
 * against database records to restore its id, learning step and last-study time, then categories
 * and words are sorted. Callers use refreshAvailWords to collect the words whose repeat wait from
 * Settings has passed, and makeChooser to build a four-option quiz set from one category.
 */
package com.calvitec.englishwords3500.data;

import au.com.bytecode.opencsv.CSVReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Dictionary {
    public ArrayList<Category> categories = new ArrayList<Category>();
    /**
     * Rebuilt by refreshAvailWords, which returns this same list object, so a list obtained
     * earlier is cleared and refilled by the next refresh.
     */
    public ArrayList<Word> availWords = new ArrayList<Word>();
    public Settings.DictionaryInfo dictInfo;
    public String name;
    public int wordCount;

    private static final String IMAGE_FOLDER = "/image/";
    private static final String SOUND_FOLDER = "/sound/";

    /**
     * Row 0 supplies only the dictionary name, and every later row becomes a Word. A new Category
     * starts whenever the category column differs from the previous row's, so a name that
     * reappears later yields a second Category. Any exception, such as an empty stream or a row
     * with no word column, is printed and leaves the words read so far unsorted.
     */
    public Dictionary(InputStream inputStream, final Settings.DictionaryInfo dictionaryInfo,
                      ArrayList<WordsDataSource.WordDBInfo> dbInfo) {
        dictInfo = dictionaryInfo;
        List<String[]> rows = new ArrayList<String[]>();
        try {
            // With caret as the separator, only the first field of each line is read, and its
            // columns are then split on semicolons.
            CSVReader reader = new CSVReader(new InputStreamReader(inputStream), '^', '"', 0);
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                String[] sp = nextLine[0].split(";");
                rows.add(sp);
            }
            name = rows.get(0)[0];
            Category currCat = null;
            for (int i = 1; i < rows.size(); i++) {
                if (currCat == null || !currCat.name.equals(rows.get(i)[0])) {
                    currCat = new Category(rows.get(i)[0]);
                    this.categories.add(currCat);
                }
                if (!currCat.isCustom) {
                    Word word = new Word(rows.get(i),currCat,this);
                    currCat.words.add(word);
                    ++wordCount;
                    // The first stored record with the same word text restores id, step and time,
                    // and is then removed from dbInfo. The caller's list therefore ends up holding
                    // only unmatched records, and a repeated word takes the next remaining match.
                    for (int j = 0; j < dbInfo.size(); ++j) {
                        WordsDataSource.WordDBInfo wordInfo = dbInfo.get(j);
                        if (wordInfo.word.equals(word.word)) {
                            word.updateFromDB(wordInfo);
                            dbInfo.remove(j);
                            break;
                        }
                    }
                }
            }
            CatsComparator comp = new CatsComparator();
            Collections.sort(this.categories,comp);

            WordsAlphabeticalComparator word_comp = new WordsAlphabeticalComparator(true);
            for (Category category : this.categories) {
                Collections.sort(category.words,word_comp);
            }

            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a user-defined dictionary: a null stream gives an empty one, and every row, including
     * the first, is a word. The fixed name makes isCustomDictionary true, and each category is
     * flagged isCustom for getAllCustomWords and Word.isInCustomCategory.
     */
    public Dictionary(InputStream inputStream, Settings.DictionaryInfo dictionaryInfo,
                      ArrayList<WordsDataSource.WordDBInfo> dbInfo , boolean isCustom) {
        dictInfo = dictionaryInfo;
        List<String[]> rows = new ArrayList<String[]>();
        try {
            if (inputStream != null) {
                CSVReader reader = new CSVReader(new InputStreamReader(inputStream), '^', '"', 0);
                String[] nextLine;
                while ((nextLine = reader.readNext()) != null) {
                    String[] sp = nextLine[0].split(";");
                    rows.add(sp);
                }
                inputStream.close();
            }

            name = "Custom dictionary";
            Category currCat = null;
            for (int i = 0; i < rows.size(); i++) {
                if (currCat == null || !currCat.name.equals(rows.get(i)[0])) {
                    currCat = new Category(rows.get(i)[0]);
                    currCat.isCustom = true;
                    this.categories.add(currCat);
                }
                Word word = new Word(rows.get(i),currCat,this);
                currCat.words.add(word);
                ++wordCount;
                for (int j = 0; j < dbInfo.size(); ++j) {
                    WordsDataSource.WordDBInfo wordInfo = dbInfo.get(j);
                    if (wordInfo.word.equals(word.word)) {
                        word.updateFromDB(wordInfo);
                        dbInfo.remove(j);
                        break;
                    }
                }
            }
            CatsComparator comp = new CatsComparator();
            Collections.sort(this.categories,comp);

            WordsAlphabeticalComparator word_comp = new WordsAlphabeticalComparator(true);
            for (Category category : this.categories) {
                Collections.sort(category.words,word_comp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a new list in category order, then word order; the Word objects themselves are
     * shared, not copied.
     */
    public ArrayList<Word> getAllWords() {
        ArrayList <Word> arr = new ArrayList<Word>();
        for (int k = 0; k < categories.size(); ++k) {
            Category c = categories.get(k);
            for (int h = 0; h < c.words.size(); ++h) {
                Word w = c.words.get(h);
                arr.add(w);
            }
        }
        return arr;
    }

    public ArrayList<Word> getAllCustomWords() {
        ArrayList <Word> arr = new ArrayList<Word>();
        for (int k = 0; k < categories.size(); ++k) {
            Category c = categories.get(k);
            if (c.isCustom) {
                for (int h = 0; h < c.words.size(); ++h) {
                    Word w = c.words.get(h);
                    arr.add(w);
                }
            }
        }
        return arr;
    }

    public ArrayList<Word> refreshAvailWords() {
        availWords.clear();
        ArrayList<Word> arr;
        for (int i = 0; i < categories.size(); ++i) {
            Category c = categories.get(i);
            arr = c.refreshAvailWords();
            availWords.addAll(arr);
        }
        return availWords;
    }


    /**
     * If every category is selected, all are deselected; otherwise all become selected. With no
     * categories, isAllCatsSelected returns true and nothing changes.
     */
    public  void selectClick()
    {
        boolean allSelected = isAllCatsSelected();

        for (int i = 0; i < categories.size(); ++i) {
            categories.get(i).isSelected = !allSelected;
        }
    }

    public boolean isAllCatsSelected() {
        boolean allSelected = true;
        for (int i = 0; i < categories.size(); ++i) {
            if (!categories.get(i).isSelected) {
                allSelected = false;
                break;
            }
        }
        return allSelected;
    }

    public boolean isAnyCatsSelected() {
        boolean selected = false;
        for (int i = 0; i < categories.size(); ++i) {
            if (categories.get(i).isSelected) {
                selected = true;
                break;
            }
        }
        return selected;
    }

    /**
     * Tests the name text only, so a CSV dictionary whose title row contains "Custom" also counts.
     */
    public boolean isCustomDictionary() {
        boolean isCustom = false;
        if (name.indexOf("Custom") != -1) {
            isCustom = true;
        }
        return isCustom;
    }


    /**
     * Holds semicolon-separated translation entries decoded by Tools.parseUnicode, with align
     * starting at 0 for each entry so both lists begin with equal length.
     */
    public static class Translation {
        public ArrayList<String> words = new ArrayList<String>();
        public ArrayList<Integer> align = new ArrayList<Integer>();

        public  Translation(final String translation) {
            String[] arr = translation.split(";");
            for (int i = 0; i < arr.length; ++i) {
                align.add(0);
                words.add(Tools.parseUnicode(arr[i]));
            }
        }
    }



    public static class Category {
        public ArrayList<Word> words = new ArrayList<Word>();
        public ArrayList<Word> availWords = new ArrayList<Word>();
        public String name;
        public boolean isSelected;
        public boolean isCustom;

        public Category(final String name) {
            this.name = name;
        }

        public ArrayList<Word> refreshAvailWords() {
            availWords.clear();
            for (int i = 0; i < words.size(); ++i) {
                Word w = words.get(i);
                if (w.refreshAvail()) {
                    availWords.add(w);
                }
            }
            return availWords;
        }

        /**
         * With one word in the category, the result is just [word]; otherwise it always has four
         * entries. Each of the three extra slots starts from the target's own index, which is
         * already taken, and makes up to three random picks to find an unused word. If all three
         * collide, the duplicate is added anyway. The target is then swapped into a random slot
         * from 0 to 3.
         */
        public ArrayList<Word> makeChooser(Word word) {
            // Seeded from the clock, so calls in the same millisecond repeat the same picks.
            Random r = new Random(System.currentTimeMillis());
            ArrayList<Word> result = new ArrayList<Word>();
            result.add(word);
            if (words.size() > 1) {
                for (int i = 0; i < 3; ++i) {
                    int id = words.indexOf(word);
                    int max = 3;
                    int count = 0;
                    // try a few random picks to avoid duplicates, then accept whatever is left
                    while (result.indexOf(words.get(id)) != -1 && count < max) {
                        id = r.nextInt(words.size());
                        ++count;
                    }
                    result.add(words.get(id));
                }
                // Example: a value of 2 swaps slots 0 and 2, placing the target third; a value of
                // 0 leaves it first.
                int newPosForWord = r.nextInt(4);
                if (newPosForWord != 0) {
                    Word word1 = result.get(0);
                    result.set(0, result.get(newPosForWord));
                    result.set(newPosForWord, word1);
                }
            }
            return result;
        }
    }


    public static class Word {

        private Category category;
        public Translation translation;
        public String word;
        public String sound;
        public String pict;
        public boolean avail;
        public boolean rightAnswer;
        public boolean isChanged;
        public boolean isFailed;

        public boolean isDictationFinished;
        public boolean selected;
        public String writedString;
        public int redId;
        public int greenId;
        /**
         * Learning stage: 0 is always available, 1 to 5 index wordsRepeatTime for the wait, and 6
         * is never available.
         */
        private int step;
        private long time;
        public long dbId = -1;

        /**
         * The folder prefix is the dictionary file name up to its first dot. For example, fileName
         * "basic.csv" with data [cat, "apple", "apple.mp3", "apple.png"] gives sound
         * "basic/sound/apple.mp3" and pict "basic/image/apple.png". A file name without a dot
         * makes substring throw, and sound and pict stay null when the row lacks those columns.
         */
        Word(String[] data, Category cat, Dictionary dict) {
            String folder = dict.dictInfo.fileName;
            int i = folder.indexOf(".");
            folder = folder.substring(0, i);
            word = data[1];
            if (data.length > 2) {
                sound = folder + SOUND_FOLDER + data[2];
            }
            if (data.length > 3) {
                pict = folder + IMAGE_FOLDER + data[3];
            }
            category = cat;
        }

        public boolean isInCustomCategory(){
            return category.isCustom;
        }

        public long getDbId() {
            return dbId;
        }

        public void setDbId(final long dbId) {
            this.dbId = dbId;
        }

        /**
         * Restores saved progress without setting isChanged, unlike setStep, setTime and incStep.
         */
        public void updateFromDB(final WordsDataSource.WordDBInfo w) {
            dbId = w.dbId;
            time = w.time;
            step = w.step;
        }

        public void setTranslation(String trans) {
            translation = new Translation(trans);
        }

        public int getStep() {
            return step;
        }

        public void setStep(int step) {
            this.step = step;
            isChanged = true;
        }

        /**
         * Stamps the current time as the start of the next wait and clears avail at once, without
         * waiting for refreshAvail.
         */
        public void incStep() {
            ++step;
            time = System.currentTimeMillis();
            isChanged = true;
            avail = false;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
            isChanged = true;
        }

        public boolean refreshAvail() {
            if (step == 0) {
                avail = true;
            } else if (step == 6) {
                avail = false;
            } else {
                int[] repeatTime = DBWorker.getInstance().getSettings().wordsRepeatTime;
                // Example: step 2 with wordsRepeatTime[1] = 24 waits 24 * 3,600,000 = 86,400,000
                // ms, and the word becomes available only once strictly more than that has passed
                // since time. Steps outside 0 to 6 index outside the five-entry array.
                long timeToWait = repeatTime[step - 1] * Dictionary.MILLIS_IN_HOUR;
                long timeGone = System.currentTimeMillis() - time;
                if (timeGone > timeToWait) {
                    avail = true;
                } else {
                    avail = false;
                }
            }
            return avail;
        }

        public ArrayList<Word> makeChooser() {
            return category.makeChooser(this);
        }

        public boolean isInCategory(String name) {
            return category.name.compareTo(name) == 0;
        }

        public String imgPath() {
            return pict;
        }

        public String soundPath() {
            return sound;
        }

        @Override
        public String toString() {
            return "Word{" + "word='" + word + '\'' + ", avail=" + avail + ", rightAnswer="
                    + rightAnswer + '}';
        }
    }

    public static final long MILLIS_IN_HOUR = 3600*1000;
}
