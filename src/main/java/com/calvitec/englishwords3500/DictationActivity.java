/*
 * Runs a dictation drill over DBWorker's learningWords. Each page plays a word's sound, shows up
 * to three translations and has a field where the user types the word letter by letter.
 * WordsPageAdapter reveals pages one at a time: it starts with one, and each finished word (typed
 * correctly or given up with the right arrow) calls next(), which reveals another page or opens
 * WriteActivity after the last word. MyTxtWatcher checks each keystroke and writes progress into
 * the shared Word objects (writedString, isFailed, isDictationFinished), so pages the pager
 * rebuilds can restore their state. Page sizes come from screen dimensions read in onCreate and
 * updated by a global layout listener.
 */
package com.calvitec.englishwords3500;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary.Word;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.view.ScaledEditText;
import com.calvitec.englishwords3500.view.ScaledTextView;

import java.util.ArrayList;
import java.util.List;

public class DictationActivity extends BaseActivity {

    /**
     * Height available to the pager. It starts as the full display height, and the layout listener
     * then sets it to the root view height minus the title height. Margins and divider height are
     * derived from it.
     */
    private int screenHeight;
    private int screenWidth;
    private WordsPageAdapter adapter;
    private ViewPager viewPager;
    private View title;
    InputMethodManager imm = null;
    /**
     * Delay in milliseconds between finishing a word and next() revealing the following page or
     * ending the lesson.
     */
    private int DELAY = 1500;
    /**
     * Full-height reference for translation row height. onCreate sets it from the display before
     * any layout pass, so the listener's "only if 0" branch changes it only if the display
     * reported 0.
     */
    private int totalScreenHeight = 0;


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // With no words there is nothing to dictate. Returning early also guarantees that get(0)
        // below has an element.
        if (DBWorker.getInstance().learningWords.size() == 0) {
            finish();
            return;
        }
        // Clears the per-word dictation state so every page starts blank and unlocked. The adapter
        // and the watcher read and write these same Word objects.
        for (int i = 0; i < DBWorker.getInstance().learningWords.size(); i++) {
            DBWorker.getInstance().learningWords.get(i).writedString = null;
            DBWorker.getInstance().learningWords.get(i).isFailed = false;
            DBWorker.getInstance().learningWords.get(i).isDictationFinished = false;
        }

        setContentView(R.layout.activity_dictation);
        title = findViewById(R.id.title);

        setupBg(StartActivity.class);
        setUpTitle(R.drawable.title_dictation);
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            setUpLink(false);
        }

        final View activityRootView = findViewById(R.id.mainLayout);
        // This runs on every layout pass, including when the window resizes for the soft keyboard,
        // so screenHeight follows the visible area. Pages read it only when they are instantiated.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i("root view", activityRootView.getHeight() + "");
                screenWidth = activityRootView.getWidth();
                if (screenHeight != activityRootView.getHeight() - title.getHeight()) {
                    screenHeight = activityRootView.getHeight() - title.getHeight();
                    Log.i("screen height", screenHeight + "");
                }
                if (totalScreenHeight == 0) {
                    totalScreenHeight = activityRootView.getHeight() - title.getHeight();
                }
            }
        });

        // These are first estimates from the whole display, with no title subtracted, used until
        // the layout listener replaces them.
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            totalScreenHeight = size.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            totalScreenHeight = display.getHeight();
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new WordsPageAdapter(this);
        // Pages read screenWidth and screenHeight when they are instantiated. Attaching the
        // adapter after 1000 ms means the values from the layout listener are used if it has run
        // by then.
        viewPager.postDelayed(new Runnable() {

            @Override
            public void run() {
                viewPager.setAdapter(adapter);
            }
        }, 1000);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position indexes learningWords directly because page i always shows word i.
                Word w = DBWorker.getInstance().learningWords.get(position);
                playSound(w.soundPath());
                if (adapter != null && adapter.mCurrentView != null) {
                    View v = adapter.mCurrentView.findViewWithTag("edit");
                    v.requestFocus();
                }
                System.gc();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Selecting the initial page does not fire onPageSelected, so the first word's sound is
        // played here.
        Word w = DBWorker.getInstance().learningWords.get(0);
        playSound(w.soundPath());
    }

    /**
     * Reshuffles if DBWorker decides to, then replaces this activity with WriteActivity.
     */
    private void nextLesson() {
        DBWorker.getInstance().shuffleIfNeeded();
        startActivity(getApplicationContext(), WriteActivity.class);
        finish();
    }

    /**
     * Only the first currCount words have pages. incCount raises the count, so the user can never
     * swipe past the newest revealed word.
     */
    private class WordsPageAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private ArrayList<Word> words;
        private int currCount;
        /**
         * Starts at -1 so that the first setPrimaryItem call always takes the branch.
         */
        private int previousPosition = -1;

        public View mCurrentView;

        public WordsPageAdapter(Activity activity) {
            super();
            this.inflater = LayoutInflater.from(activity);
            this.words = DBWorker.getInstance().learningWords;
            this.currCount = 1;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls setPrimaryItem repeatedly, so this work runs only when the primary
            // position changes. The arrows, disabled when the page was built and on each click,
            // come back 1000 ms after the page becomes primary. Taps during a page change
            // therefore have no effect.
            if (previousPosition != position) {
                this.mCurrentView = (View) object;
                final ImageView imgLeftArrow = (ImageView) this.mCurrentView.findViewById(R.id.imgLeftArrow);
                final ImageView imgRightArrow = (ImageView) this.mCurrentView.findViewById(R.id.imgRightArrow);
                imgLeftArrow.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imgLeftArrow.setEnabled(true);
                        imgRightArrow.setEnabled(true);
                    }
                }, 1000);

                if (adapter != null && adapter.mCurrentView != null) {
                    View v = adapter.mCurrentView.findViewWithTag("edit");
                    v.requestFocus();
                }

                previousPosition = position;
            }
        }

        /**
         * Raises the page count and notifies the pager. Because getItemPosition returns
         * POSITION_NONE, the pager then discards and re-instantiates its live pages.
         */
        public void incCount() {
            this.currCount++;
            this.notifyDataSetChanged();
        }

        /**
         * After DELAY (1500 ms), the last word leads to the next lesson; otherwise one more page
         * is revealed and shown at index currCount - 1. Both follow the newest page, not the one
         * shown, so swiping back during the delay changes neither.
         */
        private void next() {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currCount >= words.size()) {
                        nextLesson();
                    } else {
                        incCount();
                        viewPager.setCurrentItem(currCount - 1);
                    }
                }
            }, DELAY);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every data change rebuilds all live pages. A page's typed text and finished state
            // survive only because they are stored on the Word.
            return POSITION_NONE;
        }


        @Override
        public Object instantiateItem(View container, final int position) {
            // Inflated without a parent, so the layout params cast below come from the page
            // layout's own attributes.
            View view = inflater.inflate(R.layout.page_dictation, null);
            final Word w = words.get(position);
            ImageView imgRepeat = (ImageView) view.findViewById(R.id.imgRepeat);
            final ImageView imgLeftArrow = (ImageView) view.findViewById(R.id.imgLeftArrow);
            final ImageView imgRightArrow = (ImageView) view.findViewById(R.id.imgRightArrow);
            final ScaledEditText txtWord = (ScaledEditText) view.findViewById(R.id.text);
            View divider = view.findViewById(R.id.divider);
            ListView list = (ListView) view.findViewById(R.id.list);

            // All sizes are fractions of the screen. With screenWidth 720 and screenHeight 1200:
            // size = 337, space = 191, arrowWidth = (720-337)/2 = 191, arrowHeight = 573, and
            // arrowPadding = 95 - 39/2 = 76. Further, repeatSize = 127, margin = (1200-337)/4 =
            // 215, repeatMargin = 53 and dividerHeight = 12. rowHeight uses totalScreenHeight, so
            // it does not shrink when the keyboard opens.
            float widthToScreen = 0.46875f;
            float spaceToScreen = 0.265625f;
            float arrowWidthToScreen = 0.0546875f;
            int size = (int) (screenWidth * widthToScreen);
            int space = (int) (screenWidth * spaceToScreen);
            int margin = (screenHeight - size) / 4;
            float rowHeightToScreen = 0.072916664f;
            int rowHeight = (int) (totalScreenHeight * rowHeightToScreen);
            int arrowWidth = (screenWidth - size) / 2;
            int arrowHeight = arrowWidth * 3;
            int arrowPadding = space / 2 - ((int) (screenWidth * arrowWidthToScreen)) / 2;
            int repeatSize = (screenWidth - size) / 3;
            int repeatMargin = margin / 4;
            float dividerHeightToScree = 0.010416667f;
            int dividerHeight = (int) (screenHeight * dividerHeightToScree);

            view.setPadding(0, 0, 0, repeatMargin / 2);

            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgRepeat
                        .getLayoutParams();
                params.width = repeatSize;
                params.height = repeatSize;
                params.setMargins(0, repeatMargin, 0, repeatMargin / 2);
                imgRepeat.setLayoutParams(params);
            }

            // The repeat button is hidden for words whose sound path contains "custom_dictionary".
            imgRepeat.setVisibility((w.sound != null) &&
                    (w.sound.indexOf("custom_dictionary") != -1) ?
                    View.GONE : View.VISIBLE);

            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
                params.width = size;
                list.setLayoutParams(params);
            }

            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
                params.width = size;
                params.height = dividerHeight;
                params.setMargins(0, dividerHeight, 0, dividerHeight);
                divider.setLayoutParams(params);
            }

            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txtWord.getLayoutParams();
                params.width = size;
                params.height = rowHeight;
                txtWord.setLayoutParams(params);
                SettingsManager.setFontColor(getApplicationContext(), txtWord);
            }

            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgLeftArrow.getLayoutParams();
                params.width = arrowWidth;
                params.height = arrowHeight;
                imgLeftArrow.setPadding(arrowPadding, 0, arrowPadding, 0);
                imgLeftArrow.setLayoutParams(params);
            }

            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgRightArrow.getLayoutParams();
                params.width = arrowWidth;
                params.height = arrowHeight;
                imgRightArrow.setPadding(arrowPadding, 0, arrowPadding, 0);
                imgRightArrow.setLayoutParams(params);
            }

            list.setDividerHeight(dividerHeight);
            TranslationsAdapter transAdapter = new TranslationsAdapter(getApplicationContext(), w, rowHeight);
            list.setAdapter(transAdapter);

            // Unfinished words get a live watcher. Finished words are locked and colored by their
            // outcome: red for given up, green for typed correctly.
            if (!w.isDictationFinished) {
                txtWord.addTextChangedListener(new MyTxtWatcher(txtWord, w));
            } else {
                txtWord.setEnabled(false);
                if (w.isFailed) {
                    txtWord.makeAllRed(true);
                } else {
                    txtWord.makeAllGreen(true);
                }
            }
            // The watcher is attached before the saved text is restored. The restore therefore
            // passes through onTextChanged, which re-checks the text and colors the last letter
            // again.
            String savedValue = w.writedString;
            if (savedValue != null) {
                txtWord.setText(savedValue);
            }
            txtWord.setCursorVisible(false);
            // Steps back one page. On the first page it leaves the drill for TestActivity instead.
            imgLeftArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    imgLeftArrow.setEnabled(false);
                    imgRightArrow.setEnabled(false);
                    int currId = viewPager.getCurrentItem();
                    if (currId != 0) {
                        viewPager.setCurrentItem(currId - 1);
                    } else {
                        DBWorker.getInstance().shuffleIfNeeded();
                        startActivityBack(DictationActivity.this, TestActivity.class);
                        finish();
                    }
                }
            });
            // Moves forward if a later page is already revealed. On the newest page it gives up
            // the word: it fills in the answer in red, marks it failed and finished, and schedules
            // next(). If that word is already finished, the click does nothing, because the
            // pending next() will advance.
            imgRightArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("imgRightArrow",  position + "");
                    imgLeftArrow.setEnabled(false);
                    imgRightArrow.setEnabled(false);
                    int currId = viewPager.getCurrentItem();
                    if (currId < currCount - 1) {
                        viewPager.setCurrentItem(currId + 1);
                    } else {
                        if (!w.isDictationFinished) {
                            failSound();
                            // The watcher is removed before setText so that filling in the answer
                            // is not judged as typing.
                            txtWord.removeTextChangedListeners();
                            txtWord.makeAllRed(true);
                            txtWord.setText(w.word);
                            w.writedString = w.word;
                            w.isFailed = true;
                            w.isDictationFinished = true;
                            next();
                        }
                    }
                }
            });
            // Both arrows start disabled; setPrimaryItem enables them 1000 ms after the page
            // becomes primary.
            imgLeftArrow.setEnabled(false);
            imgRightArrow.setEnabled(false);
            imgRepeat.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playSound(w.soundPath());
                }
            });
            ((ViewPager) container).addView(view);

            // Showing the keyboard is posted rather than done at once. Any pending post is
            // cancelled on every focus change, so a field that loses focus before the post runs
            // never opens the keyboard.
            txtWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                private Runnable show_ime = null;

                @Override
                public void onFocusChange(final View v, boolean hasFocus) {
                    if (show_ime != null)
                        _handler.removeCallbacks(show_ime);
                    if (hasFocus) {
                        show_ime = new Runnable() {
                            @Override
                            public void run() {
                                imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.showSoftInput(v, 0);
                            }
                        };
                        _handler.post(show_ime);
                    }
                }
            });
            // imm stays null until the first show_ime runnable has run. Only pages built before
            // then grab focus here; later pages get focus through setPrimaryItem and
            // onPageSelected.
            if (imm == null)
                txtWord.requestFocus();
            return view;
        }

        @Override
        public int getCount() {
            return this.currCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


    /**
     * Created while the activity is constructed, so runnables posted to it run on the UI thread.
     */
    private final Handler _handler = new Handler();

    private class MyTxtWatcher implements TextWatcher {

        private ScaledEditText txtWord;
        private Word word;
        /**
         * Last text accepted for this word. A growing length compared with it means the user has
         * just added a character.
         */
        private String prevsVal;
        /**
         * Set just before a programmatic setText so the onTextChanged call it causes is skipped
         * once.
         */
        private boolean dontHandle = false;

        public MyTxtWatcher(ScaledEditText txtWord, Word word) {
            super();
            this.txtWord = txtWord;
            this.word = word;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (dontHandle) {
                dontHandle = false;
                return;
            }

            // Ignores any edits that arrive after the word has been finished.
            if (word.isDictationFinished)
                return;

            String currWord = txtWord.getText().toString();
            String targetWord = word.word;
            // When the last letter is red and the user types another, the wrong letter is dropped
            // and the new one is kept. Example: target "cat", previous text "cx" with x red,
            // typing "a" gives "cxa", which becomes "c" + "a" = "ca".
            if (txtWord.isLastRed() && currWord.length() > prevsVal.length()) {
                currWord = currWord.substring(0, currWord.length() - 2) +
                        currWord.substring(currWord.length() - 1, currWord.length());
            }
            // Only the newest letter is colored: red when the text is no longer a prefix of the
            // target, normal otherwise.
            if (targetWord.startsWith(currWord)) {
                txtWord.makeLastRed(false);
            } else {
                txtWord.makeLastRed(true);
            }
            // Writes the corrected text back with the cursor at the end, guarded by dontHandle so
            // the write is not checked a second time.
            if (!currWord.equals(txtWord.getText().toString())) {
                dontHandle = true;
                txtWord.setText(currWord);
                txtWord.setSelection(currWord.length());
            }

            // An exact match turns the whole word green and schedules next(). Because next() waits
            // DELAY, the finished flags below are already set by the time it runs.
            if (targetWord.equals(currWord)) {
                txtWord.makeAllGreen(true);
                adapter.next();
                successSound();
                word.isDictationFinished = true;
                word.writedString = word.word;
            } else {
                // A partial answer is saved so that a page rebuilt after notifyDataSetChanged
                // shows the same text.
                prevsVal = currWord;
                word.writedString = currWord;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Shows at most three translations of a word, each row with a fixed height and its own
     * alignment. Alignments are looked up by the same index as the words, so align needs at least
     * as many entries as the words shown.
     */
    private static class TranslationsAdapter extends BaseAdapter {

        private List<String> words;
        private List<Integer> aligns;
        private LayoutInflater inflater;
        private int rowHeight;

        public TranslationsAdapter(Context c, Word w, int rowHeight) {
            super();
            this.rowHeight = rowHeight;
            if (w.translation != null) {
                // subList returns a view of the word's own list, not a copy.
                if (w.translation.words.size() > 3) {
                    words = w.translation.words.subList(0, 3);
                } else {
                    words = w.translation.words;
                }
                if (w.translation.align.size() > 3) {
                    aligns = w.translation.align.subList(0, 3);
                } else {
                    aligns = w.translation.align;
                }
            } else {
                // A word without translations gets empty lists, so the ListView shows no rows.
                words = new ArrayList<String>();
                aligns = new ArrayList<Integer>();
            }
            this.inflater = LayoutInflater.from(c);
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
            // Alignment codes are 0 for center, 1 for left and 2 for right. Any other value leaves
            // the gravity set in the row layout.
            switch (aligns.get(position)) {
                case 0:
                    view.setGravity(Gravity.CENTER);
                    break;
                case 1:
                    view.setGravity(Gravity.LEFT);
                    break;
                case 2:
                    view.setGravity(Gravity.RIGHT);
                    break;
            }
            // Each row gets the height computed from totalScreenHeight, matching the height of the
            // edit field.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    rowHeight);
            view.setLayoutParams(params);

            return view;
        }
    }
}
