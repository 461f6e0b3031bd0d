/*
 * Defines the words database: two tables with identical columns, one for built-in words and one
 * for custom words. The schema version comes from MyApplication.DATABASE_VERSION. Raising that
 * version runs onUpgrade, which drops both tables and recreates them, erasing all stored progress.
 */
package com.calvitec.englishwords3500.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvitec.englishwords3500.MyApplication;

public class WordsSQLiteHelper extends SQLiteOpenHelper
{

	public static final String TABLE_WORDS = "words";
	public static final String TABLE_CUSTOM_WORDS = "custom_words";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_WORD = "word";
	public static final String COLUMN_STEP = "step_id";
	public static final String COLUMN_TIME= "time";

	private static final String DATABASE_NAME = "words.db";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_WORDS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_WORD + " text, " + COLUMN_STEP
			+ " integer, "+ COLUMN_TIME + " integer);";

	/**
	 * This has the same layout as the words table, so WordsDataSource reads both with one column
	 * list and one cursor mapping.
	 */
	private static final String DATABASE_CREATE_CUSTOM = "create table " + TABLE_CUSTOM_WORDS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_WORD + " text, " + COLUMN_STEP
			+ " integer, "+ COLUMN_TIME + " integer);";

	public WordsSQLiteHelper(Context context)
	{
		super(context, DATABASE_NAME, null, MyApplication.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE_CUSTOM);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The drops come first because onCreate's plain CREATE TABLE fails if the table still
		// exists.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CUSTOM_WORDS);
		onCreate(db);
	}

}
