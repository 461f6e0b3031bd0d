/*
 * Stores app settings as key/value pairs in one private SharedPreferences file, and applies the
 * saved font colour to text views. Every getter and setter opens the same file by name on each
 * call, so nothing is cached and any Context in the app sees the same values. Setters write with
 * commit, so a value is on disk when the call returns.
 */
package com.calvitec.englishwords3500.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.TextView;

import com.calvitec.englishwords3500.view.OverlayTextView;
import com.calvitec.englishwords3500.view.ScaledTextView;

public class SettingsManager
{
	/**
	 * Changing any key string makes values saved under the old string unreachable. Read each key
	 * with the getter of the same type it was written with, because SharedPreferences throws
	 * ClassCastException when a key holds another type.
	 */
	public static final String TAG_LOCALE = "locale";
	public static final String TAG_SET_BG = "sett_bg";
	public static final String TAG_DEFAULT_CUSTOM_URL = "custom_dict_url";
	public static final String TAG_FONT_COLOR = "font_color";
	public static final String TAG_LEARNED_COUNT = "learned_count";
	public static final String TAG_FIRST_LAUNCH = "first_launch";
	public static final String TAG_TRAY_NOTIFICATION_CATS = "tray_notification_cats";
	public static final String TAG_TRAY_NOTIFICATION_BEFORE = "tray_notification_before";
	public static final String TAG_TRAY_NOTIFICATION_AFTER = "tray_notification_after";
	public static final String TAG_TRAY_NOTIFICATION_DURATION = "tray_notification_duration";
	public static final String TAG_TRAY_NOTIFICATION_ELAPSED = "tray_notification_elapsed";
	public static final String TAG_TRAY_NOTIFICATION_LAST_DURATION = "tray_notification_lsat_duration";
	public static final String TAG_TRAY_NOTIFICATION_LAST_ELAPSED = "tray_notification_last_elapsed";

	// settings viewer
	public static final String TAG_SET_RULE = "sett_rule";
	public static final String TAG_SET_REPEAT = "repeat";
	public static final String TAG_SET_COMMENT = "comment_count";
	public static final String TAG_SET_WORD_COUNT = "word_count";
	public static final String TAG_DONT_SHOW_RATE_DIALOG = "dont_show_dialog";
	

	/**
	 * This name identifies the whole store, so renaming it starts every setting again from its
	 * default.
	 */
	private static final String PREFS_NAME = "prefs_settiongs";

	public static boolean isValue(Context context, String tag, boolean def)
	{
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return data.getBoolean(tag, def);
	}

	/**
	 * A missing boolean reads as true here, so a flag counts as set until it is written false.
	 */
	public static boolean isValue(Context context, String tag)
	{
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return data.getBoolean(tag, true);
	}

	// return null if not exits
	public static String getString(Context context, String tag)
	{
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return data.getString(tag, null);
	}

	// return -1 if not exits
	public static int getInt(Context context, String tag)
	{
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return data.getInt(tag, -1);
	}

	/**
	 * Lets callers pick their own fallback when -1 is a meaningful stored value.
	 */
	public static int getInt(Context context, String tag, int defaultValue)
	{
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return data.getInt(tag, defaultValue);
	}

	// return -1 if not exits
	public static long getLong(Context context, String tag)
	{
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return data.getLong(tag, -1);
	}

	/**
	 * commit blocks the calling thread until the write finishes, and its success result is
	 * ignored.
	 */
	public static void setValue(Context context, String tag, boolean value)
	{
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.putBoolean(tag, value);
		editor.commit();
	}

	public static void setValue(Context context, String tag, String value)
	{
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.putString(tag, value);
		editor.commit();
	}

	public static void setValue(Context context, String tag, int value)
	{
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.putInt(tag, value);
		editor.commit();
	}

	public static void setValue(Context context, String tag, long value)
	{
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.putLong(tag, value);
		editor.commit();
	}

	/**
	 * Reads TAG_FONT_COLOR, falling back to white when it is missing or empty, and applies it to
	 * the view. Color.parseColor throws IllegalArgumentException for a stored string it cannot
	 * parse.
	 */
	public static void setFontColor(Context context, TextView text)
	{
		String currentColor = getString(context, SettingsManager.TAG_FONT_COLOR);
		if (currentColor == null || currentColor.length() == 0)
			currentColor = "#FFFFFF";

		int color = Color.parseColor(currentColor);
		text.setTextColor(color);

		// Only a colour other than the exact string "#FFFFFF" that also tests dark turns off the
		// outline stroke on the two custom views. For example, "#000000" gives darkness 1, so the
		// stroke is disabled. The comparison is case-sensitive, so "#ffffff" goes on to the dark
		// test, which returns false for it.
		if (currentColor.compareTo("#FFFFFF") != 0)
			if (isColorDark(color))
			{
				if (text instanceof OverlayTextView)
					((OverlayTextView) text).disableDrawStroke();
				if (text instanceof ScaledTextView)
					((ScaledTextView) text).disableDrawStroke();
			}
	}

	public static boolean isColorDark(int color)
	{
		// Darkness is one minus the weighted luminance (0.299 R + 0.587 G + 0.114 B) / 255. Pure
		// red (255,0,0) gives 1 - 0.299 = 0.701, so it counts as dark. Grey (128,128,128) gives
		// about 0.498, so it counts as light.
		double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		// A darkness of exactly 0.5 counts as dark.
		if (darkness < 0.5)
			return false; // It's a light color
		else
			return true; // It's a dark color
	}
}
