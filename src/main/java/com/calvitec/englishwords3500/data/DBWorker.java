/*
 * Holds the app's single shared word store. It loads settings, the bundled and custom
 * dictionaries, and the language and font-colour lists from assets, then merges saved progress
 * from WordsDataSource and fills in translations in the background. init must run first, because
 * every other method reads the stored context and data source; parseDictionaries then rebuilds the
 * categories and word lists and starts the translation task last. makeSelection and
 * shuffleIfNeeded fill learningWords from a word pool, and performTestEnding grades the answers
 * recorded on those words. Static flags coordinate the background task with resetTranslateParsing,
 * and progress and completion are reported through local broadcasts.
 */
package com.calvitec.englishwords3500.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import au.com.bytecode.opencsv.CSVReader;
import com.calvitec.englishwords3500.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class DBWorker {

	private Context context;
	/**
	 * Broadcast when the translation task finishes normally; it carries no extra.
	 */
	public static final String ACTION_END_TRANSLATION_PARSE = "END_TRANSLATION_PARSE";
	/**
	 * Broadcast for each progress step; its "msg" extra holds the language, the percent and the
	 * current word.
	 */
	public static final String ACTION_TRANSLATE_PROCESS = "LOADING_TRANSLATION_PARSE";
	private Settings settings;
	private ArrayList<Dictionary> dictionaries = new ArrayList<Dictionary>();
	/**
	 * Built-in words, filled in parseDictionaries from non-custom categories; translations from
	 * the locale file are applied only to this list.
	 */
	private ArrayList<Dictionary.Word> allWords = new ArrayList<Dictionary.Word>();
	/**
	 * Words of custom categories, kept apart so that custom translations can be matched per
	 * category.
	 */
	private ArrayList<Dictionary.Word> allCustomWords = new ArrayList<Dictionary.Word>();
	private ArrayList<Dictionary.Category> allCategories = new ArrayList<Dictionary.Category>();
	/**
	 * The current learning set, rebuilt by makeSelection and read by performTestEnding.
	 */
	public ArrayList<Dictionary.Word> learningWords = new ArrayList<Dictionary.Word>();
	public boolean selectionChanged = true;

	private ArrayList<String> languageTags = new ArrayList<String>();
	private ArrayList<String> fontColorTags = new ArrayList<String>();
	private ArrayList<String> languageNames = new ArrayList<String>();
	private ArrayList<String> fontColorNames = new ArrayList<String>();
	private WordsDataSource wordsSource;
	/**
	 * Static and volatile so the background task and the UI thread see the same state; clearing
	 * isTranslatesLoading is what makes a running task stop.
	 */
	private volatile static boolean isTranslatesLoading = false;
	/**
	 * Set only when a full pass completes without cancellation, so a later run skips that part.
	 */
	private volatile static boolean isWordsTranslateParsed = false;
	private volatile static boolean isCustomWordsTranslateParsed = false;

	private void sendBroadcast(Context context, String _action) {
		sendBroadcast(context, _action, null);
	}

	/**
	 * The extra is attached only for non-null, non-empty messages.
	 */
	private void sendBroadcast(Context context, String _action, String _msg) {
		LocalBroadcastManager mBroadcastManager = LocalBroadcastManager.getInstance(context);
		Intent i = new Intent(_action);
		if (_msg != null && _msg.length() > 0)
			i.putExtra("msg", _msg);
		mBroadcastManager.sendBroadcast(i);
	}

	public void sendEndTranslateBroadcast(Context _context) {
		sendBroadcast(_context, ACTION_END_TRANSLATION_PARSE);
	}

	public void sendTranslationBroadcast(Context _context, String _state) {
		sendBroadcast(_context, ACTION_TRANSLATE_PROCESS, _state);
	}

	/**
	 * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
	 */
	private static DBWorker singleton = new DBWorker();

	private DBWorker() {

	}

	/**
	 * Must be called before any other method, since parsing and settings lookups use the stored
	 * context and an opened data source; a failure to open is only printed, leaving wordsSource
	 * unusable.
	 */
	public void init(Context _context) {
		context = _context;
		reparseSettings();
		try {
			wordsSource = new WordsDataSource(_context);
			wordsSource.open();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Settings getSettings() {
		return settings;
	}

	public ArrayList<Dictionary> getDicts() {
		return dictionaries;
	}

	public ArrayList<Dictionary.Category> getAllCategories() {
		return allCategories;
	}

	/**
	 * Steps the saved font colour one entry back, wrapping from the first to the last; an unknown
	 * saved tag counts as index 0, so with 4 colours it becomes index 3.
	 */
	public void fontColorUp() {
		String id = SettingsManager.getString(context, SettingsManager.TAG_FONT_COLOR);
		int fontId = findFontColor(id);
		if (fontId == -1)
			fontId = 0;
		fontId--;
		if (fontId < 0)
			fontId = fontColorTags.size() - 1;
		id = fontColorTags.get(fontId);
		SettingsManager.setValue(context, SettingsManager.TAG_FONT_COLOR, id);
	}

	/**
	 * Steps forward with wrap-around: with 4 colours, index 3 goes to 0, and an unknown tag goes
	 * to 1.
	 */
	public void fontColorDown() {
		String id = SettingsManager.getString(context, SettingsManager.TAG_FONT_COLOR);
		int fontId = findFontColor(id);
		if (fontId == -1)
			fontId = 0;
		fontId++;
		if (fontId >= fontColorTags.size())
			fontId = 0;
		id = fontColorTags.get(fontId);
		SettingsManager.setValue(context, SettingsManager.TAG_FONT_COLOR, id);
	}

	/**
	 * Falls back to the first name when the saved tag is not listed.
	 */
	public String getCurrFontColorName() {
		String id = SettingsManager.getString(context, SettingsManager.TAG_FONT_COLOR);
		int fontId = findFontColor(id);
		if (fontId == -1) {
			fontId = 0;
		}
		id = fontColorNames.get(fontId);
		return id;
	}

	public String getCurrLangName() {
		String lang = SettingsManager.getString(context, SettingsManager.TAG_LOCALE);
		int langId = findLocale(lang);
		if (langId == -1) {
			langId = 0;
		}
		lang = languageNames.get(langId);
		return lang;
	}

	/**
	 * Same wrap-around stepping as fontColorUp, applied to the language tag list.
	 */
	public void langUp() {
		String lang = SettingsManager.getString(context, SettingsManager.TAG_LOCALE);
		int langId = findLocale(lang);
		if (langId == -1)
			langId = 0;
		langId--;
		if (langId < 0)
			langId = languageTags.size() - 1;
		lang = languageTags.get(langId);
		SettingsManager.setValue(context, SettingsManager.TAG_LOCALE, lang);
	}

	public void langDown() {
		String lang = SettingsManager.getString(context, SettingsManager.TAG_LOCALE);
		int langId = findLocale(lang);
		if (langId == -1)
			langId = 0;
		langId++;
		if (langId >= languageTags.size())
			langId = 0;
		lang = languageTags.get(langId);
		SettingsManager.setValue(context, SettingsManager.TAG_LOCALE, lang);
	}

	/**
	 * Writes back only words marked changed; the mark is cleared before the write, so each change
	 * is saved once.
	 */
	public void saveChangedWords() {
		for (int i = 0; i < allWords.size(); i++) {
			Dictionary.Word w = allWords.get(i);
			if (w.isChanged) {
				w.isChanged = false;
				wordsSource.addOrUpdateWord(w);
			}
		}

		for (int i = 0; i < allCustomWords.size(); i++) {
			Dictionary.Word w = allCustomWords.get(i);
			if (w.isChanged) {
				w.isChanged = false;
				wordsSource.addOrUpdateWord(w);
			}
		}

	}

	public void shuffleIfNeeded() {
		// sort type 3 is the random order
		if (settings.sortType == 3) {
			ArrayList<Dictionary.Word> temp = new ArrayList<Dictionary.Word>();
			temp.addAll(learningWords);
			learningWords.clear();

			// Draws without replacement: each step moves one random remaining word, so every order
			// is possible and no word is lost or duplicated.
			Random r = new Random(System.currentTimeMillis());

			while (temp.size() > 0) {
				int id = r.nextInt(temp.size());
				learningWords.add(temp.get(id));
				temp.remove(id);
			}
		}
	}

	public void sortCats() {
		CatsComparator comp = new CatsComparator();
		Collections.sort(allCategories, comp);
	}
	
	/**
	 * Joins the available words of every selected category in category order; the list is new, so
	 * callers may change it.
	 */
	public ArrayList<Dictionary.Word> getSelectedWords() {
		ArrayList<Dictionary.Word> words = new ArrayList<Dictionary.Word>();
		ArrayList<Dictionary.Category> cats = allCategories;
		for (int i = 0; i < cats.size(); i++) {
			if (cats.get(i).isSelected)
				words.addAll(cats.get(i).availWords);
		}
		return words;
	}

	/**
	 * Builds learningWords of about wordsCountForType[sortType] words and forces each of
	 * _withConcreteWords into the set. _availableWords is modified, because forced and picked
	 * words are removed from it.
	 */
	public void makeSelection(ArrayList<Dictionary.Word> _availableWords, ArrayList<Dictionary.Word> _withConcreteWords) {
		learningWords.clear();
		ArrayList<Dictionary.Word> temp = new ArrayList<Dictionary.Word>();
		int targetWordsCount = settings.wordsCountForType[settings.sortType];
		Random r = new Random(System.currentTimeMillis());
		
		if (_withConcreteWords != null) {
			// Forced words use up part of the target; if there are more forced words than the
			// target, the loop below picks nothing.
			targetWordsCount -= _withConcreteWords.size();
			for (int i=0;i<_withConcreteWords.size();i++)
				_availableWords.remove(_withConcreteWords.get(i));
		}

		// Stops early when the pool runs out, so the set may be smaller than the target.
		while (temp.size() < targetWordsCount && _availableWords.size() > 0) {
			int id = r.nextInt(_availableWords.size());
			temp.add(_availableWords.get(id));
			_availableWords.remove(id);
		}
		
		if (_withConcreteWords != null) {
			for (int j = 0; j < _withConcreteWords.size(); j++) {
				// Puts the forced word at a random position and moves the displaced word to the
				// end, e.g. [a,b,c] with x at position 1 gives [a,x,c,b].
				if (temp.size() != 0) {
					int position = r.nextInt(temp.size());
					Dictionary.Word tempW = temp.get(position);
					temp.set(position, _withConcreteWords.get(j));
					temp.add(tempW);
				}
				else
					temp.add(_withConcreteWords.get(j));
			}
		}

		learningWords.addAll(temp);

		// sort type 0 is alphabetical, 1 is reverse alphabetical
		switch (settings.sortType) {
			case 0: {
				WordsAlphabeticalComparator comp = new WordsAlphabeticalComparator(true);
				Collections.sort(learningWords, comp);
			}
				break;
			case 1: {
				WordsAlphabeticalComparator comp = new WordsAlphabeticalComparator(false);
				Collections.sort(learningWords, comp);
			}
				break;
		}
	}

	/**
	 * Uses the device language when it appears in lang.csv, otherwise the first listed tag;
	 * parseLangs must have run first.
	 */
	public void setUpLanguage(Context _context) {
		Locale current = _context.getResources().getConfiguration().locale;
		String localeCode = current.getLanguage();
		int langId = findLocale(localeCode);
		if (langId != -1)
			SettingsManager.setValue(_context, SettingsManager.TAG_LOCALE, localeCode);
		else
			SettingsManager.setValue(_context, SettingsManager.TAG_LOCALE, languageTags.get(0));
	}

	/**
	 * The order of steps matters. Settings come first, since the dictionary files are named in
	 * them. Categories must be complete and sorted before selection flags are set, and languages
	 * must be parsed before setUpLanguage. Translation starts last, after allWords and
	 * allCustomWords exist. Any exception stops the remaining steps and is only printed, so the
	 * lists may be left partly filled.
	 */
	public void parseDictionaries(boolean isFirstLaunch) {
		reparseSettings();

		ArrayList<Settings.DictionaryInfo> dicts = settings.dicts;

		dictionaries.clear();
		allWords.clear();
		allCustomWords.clear();
		allCategories.clear();
		ArrayList<WordsDataSource.WordDBInfo> allWordsProgress = wordsSource.getAllWords();

		try {
			for (int i = 0; i < dicts.size(); i++) {
				InputStream is = context.getAssets().open(dicts.get(i).fileName);
				Dictionary dict = new Dictionary(is, dicts.get(i), allWordsProgress);
				allCategories.addAll(dict.categories);
				dictionaries.add(dict);
			}

			addCustomDictionary();

			CatsComparator comp = new CatsComparator();
			Collections.sort(allCategories, comp);
			
			// The saved selection is a semicolon-separated list of category names, matched
			// case-insensitively.
			String selected_cats = SettingsManager.getString(context, SettingsManager.TAG_TRAY_NOTIFICATION_CATS);
			String[] selected;
			if (selected_cats != null)
				selected = selected_cats.split(";");
			else
				selected = new String[0];

			for (int i = 0; i < allCategories.size(); i++) {
				Dictionary.Category cat = allCategories.get(i);
				if (cat.isCustom)
					allCustomWords.addAll(cat.words);
				else
					allWords.addAll(cat.words);
				for (String s: selected) {
					if (cat.name.compareToIgnoreCase(s) == 0)
						cat.isSelected = true;
				}
				// On first launch one named category is selected by default, in addition to any
				// saved ones.
				if (isFirstLaunch && cat.name.compareToIgnoreCase("noun - body") == 0)
					cat.isSelected = true;
			}
			parseLangs();
			parseFontColors();

			if (isFirstLaunch)
				setUpLanguage(context);

			runParseTransaltes();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a task only when none is marked as loading; the flag itself is set inside
	 * doInBackground.
	 */
	public void runParseTransaltes() {
		if (isTranslatesLoading == false) {
			ParseTranslatesTask task = new ParseTranslatesTask();
			task.execute();			
		}
	}
	
	/**
	 * When no custom file exists, the stream stays null and the dictionary is still built from it
	 * together with saved custom progress; a stream that was opened is closed in finally.
	 */
	private void addCustomDictionary() {
		InputStream is = null;
		try {
			String customDictinaryFilename = context.getString(R.string.cutsom_dict_filename);
			if (Tools.internalFileExists(context, customDictinaryFilename)) {
				is = context.openFileInput(customDictinaryFilename);
			}
			Settings.DictionaryInfo info = new Settings.DictionaryInfo(customDictinaryFilename, 1.2f);
			ArrayList<WordsDataSource.WordDBInfo> allCustomWordsProgress = wordsSource.getAllCustomWords();
			Dictionary dict = new Dictionary(is, info, allCustomWordsProgress, true);
			allCategories.addAll(dict.categories);
			dictionaries.add(dict);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (is != null)
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Returns the first dictionary whose name contains "Custom", or null if there is none.
	 */
	public Dictionary getCustomDictionary() {
		ArrayList<Dictionary> dics = DBWorker.getInstance().getDicts();
		Iterator<Dictionary> iterator = dics.iterator();
		while (iterator.hasNext()) {
			Dictionary dictionary = iterator.next();
			if (dictionary.name.indexOf("Custom") != -1)
				return dictionary;
		}
		return null; 
	}
	
	/**
	 * Clears the custom-parsed flag so that the next runParseTransaltes re-reads custom
	 * translations. The rebuilt categories are appended at the end of allCategories, and sortCats
	 * restores name order. Nothing happens when no custom dictionary was loaded.
	 */
	public void refreshCustomDictionary() {
		isCustomWordsTranslateParsed = false;
		Dictionary dict = getCustomDictionary();
		if (dict != null) {
			allCategories.removeAll(dict.categories);
			dictionaries.remove(dict);
			allCustomWords.clear();
			addCustomDictionary();
			dict = getCustomDictionary();
			if (dict != null) {
				for (int i=0; i<dict.categories.size(); i++)
					allCustomWords.addAll(dict.categories.get(i).words);
			}
		}
	}
	
	/**
	 * The first comma field of each line is split on ';' into a tag, then a display name; the two
	 * lists stay index-aligned for findFontColor.
	 */
	private void parseFontColors() {
		fontColorTags.clear();
		fontColorNames.clear();
		List<String[]> list = new ArrayList<String[]>();
		try {
			InputStream is = context.getAssets().open("colors.csv");
			CSVReader reader = new CSVReader(new InputStreamReader(is));
			while (true) {
				String[] nextLine = reader.readNext();
				if (nextLine == null) {
					break;
				}
				list.add(nextLine[0].split(";"));
			}
			for (int i = 0; i < list.size(); i++) {
				fontColorNames.add(list.get(i)[1]);
				fontColorTags.add(list.get(i)[0]);
			}
			is.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Here the order is reversed: the display name comes first, then the tag.
	 */
	private void parseLangs() {
		languageTags.clear();
		languageNames.clear();
		List<String[]> list = new ArrayList<String[]>();
		try {
			InputStream is = context.getAssets().open("lang.csv");
			CSVReader reader = new CSVReader(new InputStreamReader(is));
			while (true) {
				String[] nextLine = reader.readNext();
				if (nextLine == null) {
					break;
				}
				list.add(nextLine[0].split(";"));
			}
			for (int i = 0; i < list.size(); i++) {
				languageNames.add(list.get(i)[0]);
				languageTags.add(list.get(i)[1]);
			}
			is.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reparseSettings() {
		try {
			settings = new Settings(context.getAssets().open("config.csv"), context);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates to each dictionary, built-in and custom alike.
	 */
	public void refreshAvailabness() {
		for (int i = 0; i < dictionaries.size(); i++) {
			Dictionary d = dictionaries.get(i);
			d.refreshAvailWords();
		}
	}

	/**
	 * Grades learningWords by the share of words with rightAnswer set; an empty set scores 1.
	 */
	public int performTestEnding(boolean _isFromTest) {
		if (learningWords.size() == 0)
			return 1;
		int i, succ = 0, score;
		for (i = 0; i < learningWords.size(); i++) {
			Dictionary.Word w = learningWords.get(i);
			if (w.rightAnswer)
				succ++;
		}
		int percentage = 0;
		if (learningWords.size() > 0)
			percentage = 100 * (succ) / (learningWords.size());
		score = percentToScore(percentage);
		return score;
	}

	private int percentToScore(int percentage) {
		if (percentage >= 95)
			return 5;
		if (percentage >= 80)
			return 4;
		if (percentage >= 70)
			return 3;
		if (percentage >= 50)
			return 2;
		return 1;
	}

	private int findFontColor(String _tag) {
		for (int i = 0; i < fontColorTags.size(); i++)
			if (fontColorTags.get(i).equals(_tag))
				return i;
		return -1;
	}

	private int findLocale(String _tag) {
		for (int i = 0; i < languageTags.size(); i++)
			if (languageTags.get(i).equals(_tag))
				return i;
		return -1;
	}

	public static DBWorker getInstance() {
		return singleton;
	}

	public boolean isInLoadingTranslation() {
		return isTranslatesLoading;
	}

	/**
	 * Clearing isTranslatesLoading makes a running task cancel itself at its next check; resetting
	 * the parsed flags makes the next run reload both files.
	 */
	public void resetTranslateParsing() {
		isTranslatesLoading = false;
		isWordsTranslateParsed = false;
		isCustomWordsTranslateParsed = false;
	}

	/**
	 * Runs parseTranslates and then parseCustomDictionaryTranslates off the UI thread; each is
	 * skipped if its flag says it is already parsed.
	 */
	private class ParseTranslatesTask extends AsyncTask<Void, String, Void> {
		@Override
		protected Void doInBackground(Void... _params) {
			isTranslatesLoading = true;

			parseTranslates();

			parseCustomDictionaryTranslates();

			return null;
		}

		public void parseTranslates() {
			if (isWordsTranslateParsed)
				return;
			List<String[]> list = new ArrayList<String[]>();
			String lang = SettingsManager.getString(context, SettingsManager.TAG_LOCALE);
			try {
				// The file name comes from the saved locale tag. The '\0' separator makes each
				// line a single field, which is then split on ';'.
				InputStream is = context.getAssets().open("lang/" + lang + ".csv");
				CSVReader reader = new CSVReader(new InputStreamReader(is),
						'\0',
						'"',
						0);
				list.clear();
				while (true) {
					String[] nextLine = reader.readNext();
					if (nextLine == null) {
						break;
					}
					list.add(nextLine[0].split(";"));
				}
				for (int i = 0; i < list.size(); i++) {
					// Polled on every row and every word so that resetTranslateParsing stops the
					// work quickly. A stopped run does not count as parsed.
					if (isTranslatesLoading == false) {
						cancel(true);
						break;
					}
					// The first field is the English word and the rest is rejoined with ';', so
					// "cat;gato;minino" gives "gato;minino".
					String engWord = list.get(i)[0];
					String transWord = "";
					for (int k = 1; k < list.get(i).length; k++) {
						transWord += list.get(i)[k];
						if (k + 1 < list.get(i).length)
							transWord += ";";
					}
					// The percent of rows done before this one, e.g. row 50 of 200 gives 25%.
					int percent = Math.round((float) i / (float) list.size() * 100f);
					publishProgress(lang + " " + percent + "%" + " " + engWord);
					for (int j = 0; j < allWords.size(); j++) {
						if (isTranslatesLoading == false) {
							cancel(true);
							break;
						}
						Dictionary.Word w = allWords.get(j);
						// Every word in allWords with this exact spelling receives the
						// translation.
						if (!w.isInCustomCategory()) {
							if (w.word.equals(engWord)) {
								w.setTranslation(transWord);
							}
						}
					}
				}
				is.close();
				// A cancelled run stays unparsed, so the next run repeats it.
				isWordsTranslateParsed = !isCancelled();
			}
			catch (Exception e) {
				e.printStackTrace();
				isWordsTranslateParsed = false;
			}
		}

		/**
		 * Rows are category;word;translation...; a word is updated only when both its spelling and
		 * its category match.
		 */
		public void parseCustomDictionaryTranslates() {
			if (isCustomWordsTranslateParsed)
				return;
			List<String[]> list = new ArrayList<String[]>();
			try {
				String customDictinaryFilename = context.getString(R.string.cutsom_dict_filename);
				InputStream is = null;
				if (Tools.internalFileExists(context, customDictinaryFilename))
					is = context.openFileInput(customDictinaryFilename);
				// With no custom file nothing is read and the flag stays false.
				if (is != null) {
					CSVReader reader = new CSVReader(new InputStreamReader(is),
							'\0',
							'"',
							0);
					list.clear();
					while (true) {
						String[] nextLine = reader.readNext();
						if (nextLine == null) {
							break;
						}
						list.add(nextLine[0].split(";"));
					}
					for (int i = 0; i < list.size(); i++) {
						if (isTranslatesLoading == false) {
							cancel(true);
							break;
						}
						String catName = list.get(i)[0];
						String engWord = list.get(i)[1];
						String transWord = list.get(i)[2];
						int percent = Math.round((float) i / (float) list.size() * 100f);
						publishProgress(percent + "%" + " (custom dictionary) " + " " + engWord);
						for (int j = 0; j < allCustomWords.size(); j++) {
							if (isTranslatesLoading == false) {
								cancel(true);
								break;
							}
							Dictionary.Word w = allCustomWords.get(j);
							if (w.isInCustomCategory()) {
								if (w.word.equals(engWord) && w.isInCategory(catName)) {
									// Rebuilds the translation from field 2 onward, so
									// "Animals;cat;gato;minino" gives "gato;minino".
									transWord = "";
									int end = list.get(i).length;
									for (int k = 2; k < end; k++) {
										transWord += list.get(i)[k];
										transWord += (k + 1 == end ? "" : ";");
									}
									w.setTranslation(transWord);
								}
							}
						}
					}
					is.close();
					isCustomWordsTranslateParsed = !isCancelled();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				isCustomWordsTranslateParsed = false;
			}
		}

		/**
		 * Runs on the UI thread and forwards each message as a progress broadcast.
		 */
		@Override
		protected void onProgressUpdate(String... _values) {
			sendTranslationBroadcast(context, _values[0]);
			super.onProgressUpdate(_values);
		}

		/**
		 * AsyncTask skips this method after cancel, so a stopped run sends no end broadcast and
		 * leaves the flag as the reset set it.
		 */
		@Override
		protected void onPostExecute(Void result) {
			isTranslatesLoading = false;
			sendEndTranslateBroadcast(context);
			super.onPostExecute(result);
		}
	}
}
