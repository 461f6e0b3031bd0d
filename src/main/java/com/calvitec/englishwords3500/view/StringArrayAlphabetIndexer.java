/*
 * Supplies fast-scroll sections for a word list, using the category names in list order as the
 * sections. Both lookups scan linearly and test membership with contains on each category's own
 * word list. A word that belongs to several categories is therefore mapped to the earliest one.
 */
package com.calvitec.englishwords3500.view;

import android.widget.SectionIndexer;

import com.calvitec.englishwords3500.data.Dictionary;

import java.util.ArrayList;

/**
 * SectionIndexer that uses the given categories as sections and maps
 * each word to the first category that contains it.
 */
public class StringArrayAlphabetIndexer implements SectionIndexer {
    /**
     * Filled once in the constructor, so categories added to cats later do not appear here.
     */
    protected String[] sections;
    protected ArrayList<Dictionary.Word> words;
    protected ArrayList<Dictionary.Category> cats;

    public StringArrayAlphabetIndexer(ArrayList<Dictionary.Word> array, ArrayList<Dictionary.Category> cats) {
        words = array;
        this.cats = cats;
        sections = new String[cats.size()];
        for (int i = 0; i < cats.size(); i++) {
            sections[i] = cats.get(i).name;
        }
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // The section's position is the index of the first word in the list belonging to that
        // category. If no word does, or the section is past the end, words.size() is returned.
        if (section < cats.size()) {
            Dictionary.Category c = cats.get(section);
            int size = words.size();
            for (int i=0; i < words.size(); i++)
            {
                Dictionary.Word w = words.get(i);
                if (c.words.contains(w))
                    return i;
            }
            return size;
        }
        //  error case
        return words.size();
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the index of the first category containing the word, or -1 if none does; a
        // position outside the list makes words.get throw.
        Dictionary.Word w = words.get(position);
        int id = -1;
        for (int i=0; i < cats.size(); i++)
        {
            Dictionary.Category c = cats.get(i);
            if (c.words.contains(w))
            {
                id = i; break;
            }
        }
        return id;
    }
}
