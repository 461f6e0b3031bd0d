package com.calvitec.englishwords3500.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class Tools
{

	public static boolean isOnline(Context ctx)
	{
		if (ctx == null)
		{
			return false;
		}

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		// This returns null when no network is active, and that case returns false.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}

		return false;
	}

	public static String parseUnicode(String uniWord)
	{
		String translate = "";

		for (int i = 0; i < uniWord.length(); i++)
		{
			char curr = uniWord.charAt(i);
			char next = 'a';
			if (i + 1 < uniWord.length())
				next = uniWord.charAt(i + 1);

			if (curr == '\\' && next == 'u')
			{
				int hexVal = Integer.parseInt(uniWord.substring(i + 2, i + 6), 16);
				translate += (char) hexVal;
				// Together with the loop's i++, this moves six characters on, past the whole
				// escape.
				i += 5;
			}
			else
				translate += curr;
		}

		return translate;
	}

	public static boolean internalFileExists(Context context, String fileName)
	{
		// The name is resolved inside the app's private files directory.
		File file = context.getFileStreamPath(fileName);
		if (file != null && file.exists())
			return true;
		else
			return false;
	}
}
