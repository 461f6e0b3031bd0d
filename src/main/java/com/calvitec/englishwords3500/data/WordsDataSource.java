/*
 * Reads and writes per-word progress (text, step, time) in two SQLite tables: one for built-in
 * words and one for custom-category words. open must be called before any query or write, because
 * database is assigned only there, and close releases the helper's connection. addOrUpdateWord
 * picks the table from the word's category. It then either updates the row by the word's stored
 * id, or inserts a new row and writes the new id back into the word.
 */
package com.calvitec.englishwords3500.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;

public class WordsDataSource
{
	private SQLiteDatabase database;
	private WordsSQLiteHelper dbHelper;
	/**
	 * The order of these columns matches the positional indexes read in cursorToWord.
	 */
	private String[] allColumns =
		{ WordsSQLiteHelper.COLUMN_ID, WordsSQLiteHelper.COLUMN_WORD, WordsSQLiteHelper.COLUMN_STEP, WordsSQLiteHelper.COLUMN_TIME };

	public WordsDataSource(Context context)
	{
		dbHelper = new WordsSQLiteHelper(context);
	}

	public void open() throws SQLException
	{

		database = dbHelper.getWritableDatabase();

	}

	public void close()
	{
		dbHelper.close();

	}

	/**
	 * Plain row holder returned by both list queries.
	 */
	public static class WordDBInfo
	{
		public long dbId;
		public String word;
		public int step;
		public long time;
	}
	
	/**
	 * The id is a long, so concatenating it needs no quoting or escaping.
	 */
	private String where(long word_id)
	{
		return WordsSQLiteHelper.COLUMN_ID + " = " + word_id;
	}

	private ContentValues makeContentFromWord(Dictionary.Word w)
	{
		ContentValues values = new ContentValues();
		values.put(WordsSQLiteHelper.COLUMN_WORD, w.word);
		values.put(WordsSQLiteHelper.COLUMN_STEP, w.getStep());
		values.put(WordsSQLiteHelper.COLUMN_TIME, w.getTime());

		return values;
	}
	
	public void addOrUpdateWord(Dictionary.Word w)
	{
		ContentValues values = makeContentFromWord(w);
		// An id of -1 marks a word that has no row yet.
		if (w.getDbId() != -1)
		{
			if (w.isInCustomCategory())
				database.update(WordsSQLiteHelper.TABLE_CUSTOM_WORDS, values, where(w.getDbId()), null);
			else
				database.update(WordsSQLiteHelper.TABLE_WORDS, values, where(w.getDbId()), null);
		}
		else
		{
			long insertId = 0;
			if (w.isInCustomCategory())
				insertId = database.insert(WordsSQLiteHelper.TABLE_CUSTOM_WORDS, null, values);
			else
				insertId = database.insert(WordsSQLiteHelper.TABLE_WORDS, null, values);
			// insert returns -1 on failure, so the word keeps -1 and is inserted again on its next
			// save.
			w.setDbId(insertId);
		}
	}


	public ArrayList<WordDBInfo> getAllWords()
	{
		ArrayList<WordDBInfo> words = new ArrayList<WordDBInfo>();

		Cursor cursor = database.query(WordsSQLiteHelper.TABLE_WORDS, allColumns, null, null, null, null, null);

		// On an empty table moveToFirst fails and isAfterLast is true, so an empty list is
		// returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			WordDBInfo w = cursorToWord(cursor);
			words.add(w);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();

		return words;
	}

	public ArrayList<WordDBInfo> getAllCustomWords()
	{
		ArrayList<WordDBInfo> words = new ArrayList<WordDBInfo>();

		Cursor cursor = database.query(WordsSQLiteHelper.TABLE_CUSTOM_WORDS, allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			WordDBInfo w = cursorToWord(cursor);
			words.add(w);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();

		return words;
	}

	/**
	 * Reads by position, relying on the allColumns order: id, word, step, time.
	 */
	private WordDBInfo cursorToWord(Cursor cursor)
	{
		WordDBInfo w = new WordDBInfo();
		w.dbId = cursor.getLong(0);
		w.word = cursor.getString(1);
		w.step = cursor.getInt(2);
		w.time = cursor.getLong(3);

		return w;
	}

}
