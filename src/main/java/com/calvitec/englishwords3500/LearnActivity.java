/*
 * Pages through the current round's words one per page, showing each word with its translations
 * and playing its sound. A ViewPager gets its pages from WordsPageAdapter, which reads
 * DBWorker.learningWords. Each page is sized from the screen dimensions measured in onCreate, and
 * each translation line is drawn by TranslationsAdapter. The arrow buttons start disabled and are
 * enabled a short time after their page becomes the current one. Pressing the right arrow on the
 * last page starts the test through nextLesson.
 */
package com.calvitec.englishwords3500;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.view.ScaledTextView;

import java.util.ArrayList;

public class LearnActivity extends BaseActivity {
    /**
     * Base delay in milliseconds; the arrows are re-enabled DELAY * 2, that is 1000 ms, after a
     * page becomes current.
     */
    private int DELAY = 500;
    private int screenWidth, screenHeight;

    private ViewPager viewPager;
    private WordsPageAdapter adapter;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // With no words to page through, the activity closes before the layout is built.
        if (DBWorker.getInstance().learningWords.size() == 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_learn);
        setupBg(StartActivity.class);
        setUpTitle(R.drawable.title_learn);

        // The link is set up only on large and extra-large screens, found by masking the size bits
        // of screenLayout.
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            setUpLink(false);
        }

        Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize exists only from HONEYCOMB_MR2 on; older devices use the older width and
		// height getters. The fields are read later by instantiateItem.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
        else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new WordsPageAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page positions match indexes in learningWords, because the adapter reads the
                // same list.
                Dictionary.Word w = DBWorker.getInstance().learningWords.get(position);
                playSound(w.soundPath());
                System.gc();
            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override public void onPageScrollStateChanged(int state) { }
        });

        // The page-change listener fires only when the page changes, so the first word's sound is
        // played here directly.
        Dictionary.Word w = DBWorker.getInstance().learningWords.get(0);
        playSound(w.soundPath());
    }

    /**
     * Reorders the words if needed, then opens TestActivity and closes this screen.
     */
    private void nextLesson() {
        DBWorker.getInstance().shuffleIfNeeded();
        startActivity(getApplicationContext(), TestActivity.class);
        finish();
    }

    private class WordsPageAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        /**
         * Holds the same list object as DBWorker.learningWords, so getCount and the page-change
         * listener agree on positions.
         */
        private ArrayList<Dictionary.Word> words;
        /**
         * Last position handled by setPrimaryItem; -1 means none yet, so the first call always
         * runs.
         */
        private int previousPosition = -1;

        public WordsPageAdapter(Activity activity) {
            inflater = LayoutInflater.from(activity);
            words = DBWorker.getInstance().learningWords;
        }

        public View mCurrentView;

        @Override
        public void setPrimaryItem(ViewGroup container, final int position, Object object) {
            if (previousPosition != position) {
                this.mCurrentView = (View) object;

                final ImageView imgLeftArrow = (ImageView) mCurrentView.findViewById(R.id.imgLeftArrow);
                final ImageView imgRightArrow = (ImageView) mCurrentView.findViewById(R.id.imgRightArrow);

                imgLeftArrow.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (position != 0)
                            imgLeftArrow.setEnabled(true);
                        imgRightArrow.setEnabled(true);
                    }
                }, DELAY * 2);

                previousPosition = position;
            }
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final View container, final int position) {
            View view = inflater.inflate(R.layout.page_learn, null);
            final Dictionary.Word w = words.get(position);

            final ImageView imgRepeat = (ImageView) view.findViewById(R.id.imgRepeat);
            final ImageView imgLeftArrow = (ImageView) view.findViewById(R.id.imgLeftArrow);
            final ImageView imgRightArrow = (ImageView) view.findViewById(R.id.imgRightArrow);

            final TextView txtWord = (TextView) view.findViewById(R.id.text);
            View divider = view.findViewById(R.id.divider);
            ListView list = (ListView) view.findViewById(R.id.list);

            final float widthToScreen = 0.46875f, spaceToScreen = 0.265625f, rowHeightToScreen = 0.072916664f, dividerHeightToScree = 0.010416667f, arrowWidthToScreen = 0.0546875f;

            int size = (int) (screenWidth * widthToScreen);
            int space = (int) (screenWidth * spaceToScreen);

            int margin = (screenHeight - size) / 4;
            int repeatSize = margin / 2;
            int repeatMargin = margin / 4;
            int rowHeight = (int) (screenHeight * rowHeightToScreen);
            int dividerHeight = (int) (screenHeight * dividerHeightToScree);

            int arrowWidth = (screenWidth - size) / 2;
            int arrowHeight = arrowWidth * 3;
            int arrowPadding = (space / 2) - ((int) (screenWidth * arrowWidthToScreen) / 2);

            view.setPadding(0, 0, 0, repeatMargin / 2);

            LinearLayout.LayoutParams  params =
                    (LinearLayout.LayoutParams) imgRepeat.getLayoutParams();
            params.width = repeatSize;
            params.height = repeatSize;
            params.setMargins(0, repeatMargin, 0, repeatMargin / 2);
            imgRepeat.setLayoutParams(params);


            params = (LinearLayout.LayoutParams) txtWord.getLayoutParams();
            params.width = size;
            params.height = rowHeight;
            txtWord.setLayoutParams(params);
            SettingsManager.setFontColor(getApplicationContext(), txtWord);

            params = (LinearLayout.LayoutParams) divider.getLayoutParams();
            params.width = size;
            params.height = dividerHeight;
            params.setMargins(0, dividerHeight, 0, 0);
            divider.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) list.getLayoutParams();
            params.width = size;
            params.setMargins(0, dividerHeight, 0, dividerHeight);
            list.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) imgLeftArrow.getLayoutParams();
            params.width = arrowWidth;
            params.height = arrowHeight;
            imgLeftArrow.setPadding(arrowPadding, 0, arrowPadding, 0);
            imgLeftArrow.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) imgRightArrow.getLayoutParams();
            params.width = arrowWidth;
            params.height = arrowHeight;
            imgRightArrow.setPadding(arrowPadding, 0, arrowPadding, 0);
            imgRightArrow.setLayoutParams(params);

            list.setDividerHeight(dividerHeight);

            txtWord.setText(w.word);

            TranslationsAdapter transAdapter = new TranslationsAdapter(getApplicationContext(), w, rowHeight);
            list.setAdapter(transAdapter);
            // A word without a translation hides the list; the adapter then has no rows.
            list.setVisibility(w.translation == null ? View.GONE : View.VISIBLE);

            Drawable btnRepeat = getResources().getDrawable(R.drawable.btn_repeat);
            imgRepeat.setImageDrawable(btnRepeat);

            // The repeat button is hidden for words whose sound string contains
            // "custom_dictionary".
            imgRepeat.setVisibility(((w.sound != null) && (w.sound.indexOf("custom_dictionary") != -1)) ? View.GONE : View.VISIBLE);

            // Both arrows start disabled and are enabled by the delayed task in setPrimaryItem.
            imgLeftArrow.setEnabled(false);
            imgRightArrow.setEnabled(false);

            imgLeftArrow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both arrows are disabled before the page changes, so quick repeated taps
                    // cannot skip pages before the next delayed enable.
                    imgLeftArrow.setEnabled(false);
                    imgRightArrow.setEnabled(false);
                    int currId = viewPager.getCurrentItem();
                    if (currId != 0)
                        viewPager.setCurrentItem(currId - 1);
                }
            });

            imgRightArrow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgLeftArrow.setEnabled(false);
                    imgRightArrow.setEnabled(false);
                    int currId = viewPager.getCurrentItem();
                    // On the last page the right arrow leaves the pager and starts the test.
                    if (currId < adapter.getCount() - 1)
                        viewPager.setCurrentItem(currId + 1);
                    else
                        nextLesson();
                }
            });

            imgLeftArrow.setEnabled(false);
            imgRightArrow.setEnabled(false);

            if (position == 0) {
                imgLeftArrow.setVisibility(View.INVISIBLE);
            }

            imgRepeat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(w.soundPath());
                }
            });

            ((ViewPager) container).addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Shows one row per translation line of a word, using the word list and the align list side by
     * side, indexed by the same position.
     */
    private static class TranslationsAdapter extends BaseAdapter {
        private ArrayList<String> words;
        private ArrayList<Integer> aligns;
        private LayoutInflater inflater;
        private int rowHeight;

        public TranslationsAdapter(Context c, Dictionary.Word w, int rowHeight) {
            this.rowHeight = rowHeight;

            // Without a translation both lists are empty, so getCount is 0.
            if (w.translation != null) {
                words = w.translation.words;
                aligns = w.translation.align;
            } else {
                words = new ArrayList<String>();
                aligns = new ArrayList<>();
            }

            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public Object getItem(int position) {
            return words.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScaledTextView view = (ScaledTextView) inflater.inflate(R.layout.row_translation_learn, null);
            view.setText(words.get(position));

            SettingsManager.setFontColor(parent.getContext(), view);

            // Align 0 centers the row, 1 aligns it left and 2 aligns it right; other values keep
            // the gravity from the row layout.
            switch (aligns.get(position)) {
                case 0: view.setGravity(Gravity.CENTER); break;
                case 1: view.setGravity(Gravity.LEFT); break;
                case 2: view.setGravity(Gravity.RIGHT); break;
            }

            // Each row gets the fixed height measured by the page, rowHeight, and the full width
            // of the list.
            ListView.LayoutParams params = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, rowHeight);
            view.setLayoutParams(params);
            return view;
        }
    }
}
