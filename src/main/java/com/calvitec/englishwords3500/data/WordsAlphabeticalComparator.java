/*
 * Orders dictionary words by their text using String.compareTo, ascending by default or descending
 * when built with false.
 */
package com.calvitec.englishwords3500.data;

import java.util.Comparator;

public class WordsAlphabeticalComparator implements Comparator<Dictionary.Word>
{
	private boolean isAsc = true;
	
	public WordsAlphabeticalComparator(boolean isAsc)
	{
		this.isAsc = isAsc; 
	}

	public int compare(Dictionary.Word o1, Dictionary.Word o2)
	{
		if(isAsc)
			return o1.word.compareTo(o2.word);
		else
			return o2.word.compareTo(o1.word);
	}
}
