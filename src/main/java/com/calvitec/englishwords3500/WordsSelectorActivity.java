/*
 * Lets the user pick which word categories to study, in one of two modes: a list of dictionaries
 * or a list of one dictionary's categories. Both lists read and change objects held by the
 * DBWorker singleton. The mode and the chosen dictionary index come from intent extras and from
 * the static fields isDict and dictId, so they carry over to later instances of this activity.
 * Tapping a dictionary row restarts this activity in category mode for that dictionary. The play
 * button turns the selected words into a selection and opens StartActivity, and onPause saves the
 * selected category names.
 */
package com.calvitec.englishwords3500;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.SettingsManager;

import java.util.ArrayList;

public class WordsSelectorActivity extends BaseActivity {
    private ListView list;
    private ImageView play;
    private CatsAdapter catsAdapter;
    private DictAdapter dictAdapter;

    public static final String EXTRA_DICT_SELECTOR = "extra_dict_selector";
    public static final String EXTRA_DICT_ID = "extra_dict_selector_id";
    public static final String EXTRA_BACK = "extra_back";

    /**
     * Index of the current dictionary in DBWorker.getDicts(). Because it is static, it outlives
     * the activity: CatsAdapter's constructor reads it, and the play button passes it on to
     * StartActivity.
     */
    private static int dictId = 0;
    /**
     * Mode last asked for, kept across instances; it is set from EXTRA_DICT_SELECTOR or when play
     * is pressed.
     */
    private static boolean isDict;
    private boolean isDictSelector;

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes availability first, so the counts and the play button state drawn next match
        // data that may have changed while paused; each instance creates only one of the two
        // adapters.
        DBWorker.getInstance().refreshAvailabness();
        renewPlayBtn();
        if (dictAdapter != null) dictAdapter.notifyDataSetChanged();
        else if (catsAdapter != null) catsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        DBWorker dbw = DBWorker.getInstance();
        StringBuilder sb = new StringBuilder();
        // Joins the names of the selected categories, each followed by ';'. For example, selected
        // "Food" and "Home" give "Food;Home;", and no selection stores an empty string.
        for (Dictionary.Category cat : dbw.getAllCategories())
            if (cat.isSelected) sb.append(cat.name).append(';');
        String cats = sb.toString();
        SettingsManager.setValue(this, SettingsManager.TAG_TRAY_NOTIFICATION_CATS, cats);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_words_selector);

        // Back path: counts dictionaries that have a selected category and available words, and
        // dictId ends at the last one found. With qualifying dictionaries 0 and 2, dictId becomes
        // 2 and cnt 2, so the dictionary list is shown. With none, dictId keeps its old value and
        // the category list is shown.
        if (getIntent().hasExtra(EXTRA_BACK)) {
            ArrayList<Dictionary> dictionaries = DBWorker.getInstance().getDicts();
            int cnt = 0;
            for (Dictionary dictionary : dictionaries) {
                if (dictionary.isAnyCatsSelected() && dictionary.availWords.size() != 0) {
                    dictId = dictionaries.indexOf(dictionary);
                    cnt++;
                }
            }
            isDictSelector = cnt > 1;
        } else {
            // Without the extra, isDict keeps its value from an earlier instance, so the activity
            // reopens in the mode it was last in.
            if (getIntent().hasExtra(EXTRA_DICT_SELECTOR))
                isDict = getIntent().getBooleanExtra(EXTRA_DICT_SELECTOR, false);
            isDictSelector = isDict;
        }
        if (isDictSelector) setupBg();
        else {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DICT_SELECTOR, true);
            setupBg(WordsSelectorActivity.class, intent);
        }
        play = (ImageView) findViewById(R.id.imgPlay);
        list = (ListView) findViewById(R.id.list);
        renewPlayBtn();

        if (isDictSelector) {
            setUpTitle(R.drawable.title_dict);
            dictAdapter = new DictAdapter(getApplicationContext());
            list.setAdapter(dictAdapter);
            play.setEnabled(false);
        } else {
            // -1 marks an absent extra; in that case dictId keeps its static value. It must be set
            // before CatsAdapter is built, because the constructor reads it.
            if (getIntent().getIntExtra(EXTRA_DICT_ID, -1) != -1)
                dictId = getIntent().getIntExtra(EXTRA_DICT_ID, -1);
            setUpTitle(R.drawable.title_cats);
            catsAdapter = new CatsAdapter(getApplicationContext());
            list.setAdapter(catsAdapter);
        }

        regTouchBtn(play, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DBWorker dbWorker = DBWorker.getInstance();
                ArrayList<Dictionary.Word> selectedWords = dbWorker.getSelectedWords();
                // With nothing selected, a message is shown and the activity stays open.
                if (selectedWords.size() == 0) showMessage(R.string.no_words);
                else {
                    dbWorker.makeSelection(selectedWords, null);
                    // Remembers the current mode so the next plain launch reopens it.
                    isDict = isDictSelector;
                    Intent i = new Intent();
                    i.putExtra(EXTRA_DICT_ID, dictId);
                    startActivity(WordsSelectorActivity.this, StartActivity.class, i);
                    finish();
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isDictSelector) dictAdapter.click(position);
                else catsAdapter.click(position);
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    public void renewPlayBtn() {
        // play is null until onCreate has found the view, so calls before that do nothing.
        if (play != null) {
            boolean enabled = false;
            ArrayList<Dictionary.Category> cats = DBWorker.getInstance().getAllCategories();
            // Enabled as soon as any category in getAllCategories is selected, whichever
            // dictionary it belongs to.
            for (int i = 0; i < cats.size(); i++)
                if (cats.get(i).isSelected) {
                    enabled = true;
                    break;
                }

            play.setEnabled(enabled);
            if (enabled) play.setImageResource(R.drawable.btn_play);
            else play.setImageResource(R.drawable.btn_play_disabled);
        }
    }

    public class DictAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Dictionary> dicts;

        public DictAdapter(Context cnt) {
            inflater = LayoutInflater.from(cnt);
            dicts = DBWorker.getInstance().getDicts();
        }

        @Override
        public int getCount() {
            return dicts.size();
        }

        @Override
        public Object getItem(int position) {
            return dicts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("deprecation")
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so rows are never reused.
            final View view = inflater.inflate(R.layout.row_dictionary, null);
            final Dictionary dict = dicts.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            View iconClicker = view.findViewById(R.id.iconClicker);
            TextView text = (TextView) view.findViewById(R.id.text);
            TextView wordCount = (TextView) view.findViewById(R.id.word);
            iconClicker.setVisibility(View.VISIBLE);
            iconClicker.setOnClickListener(new CheckClicker(dict));
            applyTypeface(text);
            applyTypeface(wordCount);
            // The check icon shows only when the dictionary has a selected category and also has
            // available words.
            if (dict.isAnyCatsSelected() && dict.availWords.size() != 0) icon.setVisibility(View.VISIBLE);
            else icon.setVisibility(View.INVISIBLE);
            wordCount.setText(dict.availWords.size() + " / " + dict.wordCount);
            text.setText(dict.name);
            SettingsManager.setFontColor(getApplicationContext(), text);
            SettingsManager.setFontColor(getApplicationContext(), wordCount);
            // Runs after setFontColor, so dictionaries with no available words are always drawn in
            // the tab_selected color.
            if (dict.availWords.size() == 0) {
                text.setTextColor(getResources().getColor(R.color.tab_selected));
                wordCount.setTextColor(getResources().getColor(R.color.tab_selected));
            }
            return view;
        }

        public void click(int position) {
            Intent i = new Intent();
            Dictionary availDict = dicts.get(position);
            i.putExtra(EXTRA_DICT_SELECTOR, false);
            // indexOf turns the row's object back into its index in getDicts() for the extra that
            // category mode reads.
            i.putExtra(EXTRA_DICT_ID, DBWorker.getInstance().getDicts().indexOf(availDict));
            startActivity(WordsSelectorActivity.this, WordsSelectorActivity.class, i);
            finish();
        }

        /**
         * Tapping the icon area of a row toggles that dictionary's selection, while tapping the
         * rest of the row opens its categories.
         */
        public class CheckClicker implements View.OnClickListener{
            Dictionary dict;

            public CheckClicker(Dictionary dict) {
                this.dict = dict;
            }

            @Override
            public void onClick(View v) {
                // After the toggle, the rows are redrawn and the play button is rechecked, since
                // the selection may have changed.
                dict.selectClick();
                notifyDataSetChanged();
                renewPlayBtn();
            }
        }
    }

    public class CatsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Dictionary.Category> cats;

        public CatsAdapter(Context cnt) {
            inflater = LayoutInflater.from(cnt);
            // Shows the categories of the dictionary at the static dictId, so an index out of
            // range fails here.
            cats = DBWorker.getInstance().getDicts().get(dictId).categories;
        }

        @Override
        public int getCount() {
            return cats.size();
        }

        @Override
        public Object getItem(int position) {
            return cats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("deprecation")
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.row_dictionary, null);
            Dictionary.Category currCat = cats.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView text = (TextView) view.findViewById(R.id.text);
            TextView wordCount = (TextView) view.findViewById(R.id.word);
            SettingsManager.setFontColor(getApplicationContext(), text);
            SettingsManager.setFontColor(getApplicationContext(), wordCount);
            // Drawing a row has a side effect: a category with no available words is greyed and
            // deselected, which also changes what onPause saves.
            if (currCat.availWords.size() == 0) {
                text.setTextColor(getResources().getColor(R.color.tab_selected));
                wordCount.setTextColor(getResources().getColor(R.color.tab_selected));
                currCat.isSelected = false;
            }
            applyTypeface(text);
            applyTypeface(wordCount);
            if (currCat.isSelected) icon.setVisibility(View.VISIBLE);
            else icon.setVisibility(View.INVISIBLE);
            text.setText(currCat.name);
            // Shows available words over all words, for example "12 / 40".
            wordCount.setText(currCat.availWords.size() + " / " + currCat.words.size());
            return view;
        }

        public void click(int position) {
            // Categories with no available words cannot be toggled.
            if (cats.get(position).availWords.size() != 0) {
                cats.get(position).isSelected = !cats.get(position).isSelected;
                renewPlayBtn();
                notifyDataSetChanged();
                // Flags DBWorker that the category selection changed.
                DBWorker.getInstance().selectionChanged = true;
            }
        }
    }
}
