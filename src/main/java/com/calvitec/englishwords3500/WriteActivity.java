/*
 * Runs a dictation drill: each ViewPager page shows up to three translations of one word from
 * DBWorker's shared learningWords list, and the user types the English word. The adapter starts
 * with one page and adds the next only after the newest word is finished, either typed exactly or
 * failed by a wrong letter or the right arrow. The Word objects are the shared state: their typed
 * text and result flags are reset on create and updated as the user types, so pages rebuilt by the
 * adapter show earlier results. After the last word the activity opens FinishActivity; the left
 * arrow on the first page goes back to DictationActivity.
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

public class WriteActivity extends BaseActivity {

	private ViewPager viewPager;
	private int screenWidth, screenHeight;
	private View title;
	private WordsPageAdapter adapter;
	InputMethodManager imm = null;
	/**
	 * Pause in milliseconds inside next(). Callers already wait 1000 ms before calling next(), so
	 * a finished word moves on after about 2.5 seconds.
	 */
	private int DELAY = 1500;
	/**
	 * Kept apart from screenHeight: the layout listener only fills it while it is zero, and
	 * onCreate sets it to the display height before any layout pass, so row heights stay fixed
	 * while screenHeight is narrowed to the root view minus the title.
	 */
	private int totalScreenHeight = 0;


	/**
	 * Posts the keyboard-showing runnables from the focus listener, so pending ones can be
	 * cancelled with removeCallbacks.
	 */
	private final Handler _handler = new Handler();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With no words to learn there is nothing to page through, so the activity closes at once.
		if (DBWorker.getInstance().learningWords.size() == 0) {
			finish();
			return;
		} else {
			// Clears results from any earlier run so every word starts unanswered; instantiateItem
			// reads these fields when building each page.
			for (int i = 0; i < DBWorker.getInstance().learningWords.size(); i++) {
				DBWorker.getInstance().learningWords.get(i).writedString = null;
				DBWorker.getInstance().learningWords.get(i).isFailed = false;
				DBWorker.getInstance().learningWords.get(i).isDictationFinished = false;
			}

			setContentView(R.layout.activity_write);
			title = findViewById(R.id.title);
			setupBg(StartActivity.class);
			setUpTitle(R.drawable.title_write);
			// large and xlarge screens
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				setUpLink(false);
			}

			final View activityRootView = findViewById(R.id.mainLayout);
			// Runs on every layout pass and keeps the width and usable height current; only pages
			// inflated afterwards pick up the new values.
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Log.i("root view", "" + activityRootView.getHeight());
					screenWidth = activityRootView.getWidth();
					if (screenHeight != activityRootView.getHeight() - title.getHeight()) {
						screenHeight = activityRootView.getHeight() - title.getHeight();
						Log.i("screen height", "" + screenHeight);

					}
					if (totalScreenHeight == 0) {
						totalScreenHeight = activityRootView.getHeight() - title.getHeight();
					}
				}
			});

			// Gives pages built before the first layout pass a size to work from, using the full
			// display; the listener above later replaces width and height.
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
			viewPager = (ViewPager)findViewById(R.id.viewPager);
			adapter = new WordsPageAdapter(this);
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {

				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// Focuses the field tagged "edit" in the page the adapter recorded as primary,
					// which fires its focus listener and shows the keyboard.
					if (adapter != null && adapter.mCurrentView != null) {
						View v = adapter.mCurrentView.findViewWithTag("edit");
						v.requestFocus();
					}
					System.gc();
				}
			});
		}

	}

	private class WordsPageAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		private ArrayList<Word> words;
		private int currCount;
		public View mCurrentView;
		private int previousPosition = -1;

		public WordsPageAdapter(Activity activity) {
			inflater = LayoutInflater.from(activity);
			words = DBWorker.getInstance().learningWords;
			// Only the first word is reachable at the start; further pages appear through
			// incCount().
			currCount = 1;
		}

		/**
		 * Because getItemPosition returns POSITION_NONE, notifyDataSetChanged makes the pager
		 * rebuild its pages, which is why each page's state is kept in its Word.
		 */
		public void incCount() {
			currCount++;
			notifyDataSetChanged();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// setPrimaryItem is called repeatedly for the same page; the guard runs this setup
			// once per change of position.
			if (previousPosition != position) {
				mCurrentView = (View)object;
				final ImageView imgLeftArrow = (ImageView)mCurrentView.findViewById(R.id.imgLeftArrow);
				final ImageView imgRightArrow = (ImageView)mCurrentView.findViewById(R.id.imgRightArrow);
				// Arrows are disabled when a page is built or clicked; re-enabling them one second
				// after the page becomes primary blocks taps during the page transition.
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

		private void next() {
			viewPager.postDelayed(new Runnable() {

				@Override
				public void run() {
					// With 10 words and currCount 10, every word has been shown, so the drill
					// ends; with currCount 3 it becomes 4 and the pager jumps to index 3, the page
					// just added.
					if (currCount >= words.size()) {
						startActivity(getApplicationContext(), FinishActivity.class);
						finish();
						return;
					} else {
						incCount();
						viewPager.setCurrentItem(currCount - 1);
					}
				}
			}, DELAY);

		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Builds one page for words[position], sizing its views from the current screen
			// values.
			View view = inflater.inflate(R.layout.page_dictation, null);
			final Word w = words.get(position);
			final ImageView imgRepeat = (ImageView)view.findViewById(R.id.imgRepeat);
			final ImageView imgLeftArrow = (ImageView)view.findViewById(R.id.imgLeftArrow);
			final ImageView imgRightArrow = (ImageView)view.findViewById(R.id.imgRightArrow);
			final ScaledEditText txtWord = (ScaledEditText)view.findViewById(R.id.text);
			View divider = view.findViewById(R.id.divider);
			ListView list = (ListView)view.findViewById(R.id.list);

			imgRepeat.setVisibility(View.GONE);

			// sizes are proportions of the screen
			float widthToScreen = 0.46875f;
			float spaceToScreen = 0.265625f;
			float arrowWidthToScreen = 0.0546875f;
			// For a 720 x 1280 screen: size 337, space 191, arrowWidth (720-337)/2 = 191,
			// arrowHeight 573, arrowPadding 95 - 39/2 = 76, repeatSize 383/3 = 127, rowHeight 93,
			// dividerHeight 13.
			int size = (int)(screenWidth * widthToScreen);
			int space = (int)(screenWidth * spaceToScreen);
			int margin = (screenHeight - size) / 4;
			float rowHeightToScreen = 0.072916664f;
			int rowHeight = (int)(totalScreenHeight * rowHeightToScreen);
			int arrowWidth = (screenWidth - size) / 2;
			int arrowHeight = arrowWidth * 3;
			int arrowPadding = space / 2 - (int)(screenWidth * arrowWidthToScreen) / 2;
			int repeatSize = (screenWidth - size) / 3;
			int repeatMargin = margin / 4;
			float dividerHeightToScree = 0.010416667f;
			int dividerHeight = (int)(screenHeight * dividerHeightToScree);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imgRepeat.getLayoutParams();
			params.width = repeatSize;
			params.height = repeatSize;
			params.setMargins(0, repeatMargin, 0, repeatMargin);
			imgRepeat.setLayoutParams(params);

			LinearLayout.LayoutParams paramsList = (LinearLayout.LayoutParams)list.getLayoutParams();
			paramsList.width = size;
			list.setLayoutParams(paramsList);

			LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams)divider.getLayoutParams();
			params3.width = size;
			params3.height = dividerHeight;
			params3.setMargins(0, dividerHeight, 0, dividerHeight);
			divider.setLayoutParams(params3);

			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)txtWord.getLayoutParams();
			params2.width = size;
			params2.height = rowHeight;
			txtWord.setLayoutParams(params2);

			SettingsManager.setFontColor(getApplicationContext(), txtWord);

			LinearLayout.LayoutParams left = (LinearLayout.LayoutParams)imgLeftArrow.getLayoutParams();
			left.width = arrowWidth;
			left.height = arrowHeight;
			imgLeftArrow.setPadding(arrowPadding, 0, arrowPadding, 0);
			imgLeftArrow.setLayoutParams(left);

			LinearLayout.LayoutParams right = (LinearLayout.LayoutParams)imgRightArrow.getLayoutParams();
			right.width = arrowWidth;
			right.height = arrowHeight;
			imgRightArrow.setPadding(arrowPadding, 0, arrowPadding, 0);
			imgRightArrow.setLayoutParams(right);

			list.setDividerHeight(dividerHeight);

			TranslationsAdapter adapterT = new TranslationsAdapter(getApplicationContext(), w, rowHeight);
			list.setAdapter(adapterT);

			// Only unfinished words accept input; finished ones are locked and coloured by their
			// stored result.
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
			// The watcher is attached first, so restoring an unfinished word's saved prefix passes
			// through it again, matches as a prefix and is saved unchanged.
			String savedValue = w.writedString;
			if (savedValue != null) {
				txtWord.setText(savedValue);
			}
			txtWord.setCursorVisible(false);

			imgLeftArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					imgLeftArrow.setEnabled(false);
					imgRightArrow.setEnabled(false);

					// Steps back one page, or from the first page reshuffles if needed and returns
					// to DictationActivity.
					int currId = viewPager.getCurrentItem();
					if (currId != 0) {
						viewPager.setCurrentItem(currId - 1);
					} else {
						DBWorker.getInstance().shuffleIfNeeded();
						startActivityBack(WriteActivity.this, DictationActivity.class);
						finish();
					}
				}
			});
			imgRightArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					imgLeftArrow.setEnabled(false);
					imgRightArrow.setEnabled(false);

					// Moves forward, or on the newest page gives up on the word.
					performFailing(w, txtWord);
				}
			});

			// Both arrows stay disabled until setPrimaryItem re-enables them after one second.
			imgLeftArrow.setEnabled(false);
			imgRightArrow.setEnabled(false);
			((ViewPager)container).addView(view);
			txtWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				private Runnable show_ime = null;

				@Override
				public void onFocusChange(final View v, boolean hasFocus) {
					// Cancels a keyboard request still pending from an earlier focus change, so
					// the keyboard is only requested for the latest focused field.
					if (show_ime != null) {
						_handler.removeCallbacks(show_ime);
					}
					if (hasFocus) {
						show_ime = new Runnable() {
							@Override
							public void run() {
								imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
								if (imm != null) {
									imm.showSoftInput(v, 0);
								}
							}
						};
						_handler.post(show_ime);
					}
				}
			});
			// imm stays null until the keyboard has been requested once, so only pages built
			// before that take focus here; later pages get focus through onPageSelected and
			// setPrimaryItem.
			if (imm == null) {
				txtWord.requestFocus();
			}

			return view;
		}

		/**
		 * When viewing an earlier page (currId below currCount - 1) this only steps forward and
		 * marks nothing. On the newest page an unfinished word is failed: the correct spelling is
		 * shown in red, the flags are set, and next() runs after 1000 ms plus DELAY.
		 */
		public void performFailing(Word w, ScaledEditText txtWord) {
			int currId = viewPager.getCurrentItem();
			if (currId < currCount - 1) {
				viewPager.setCurrentItem(currId + 1);
			} else {
				if (!w.isDictationFinished) {
					failSound(w.soundPath());
					// Listeners are removed before setText so the watcher does not judge the
					// forced answer as user input.
					txtWord.removeTextChangedListeners();
					txtWord.makeAllRed(true);
					txtWord.setText(w.word);
					w.writedString = w.word;

					w.isFailed = true;
					w.rightAnswer = false;
					w.isDictationFinished = true;

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							next();
						}
					}, 1000);
				}
			}
		}

		@Override
		public int getCount() {
			return currCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}

	/**
	 * Lists up to three translations of a word, each aligned by its code: 0 centre, 1 left, 2
	 * right; any other code keeps the row layout's gravity.
	 */
	private static class TranslationsAdapter extends BaseAdapter {
		private List<String> words;
		private List<Integer> aligns;
		private LayoutInflater inflater;
		private int rowHeight;

		public TranslationsAdapter(Context c, Word w, int rowHeight) {
			this.rowHeight = rowHeight;
			if (w.translation != null) {
				// show at most three translations
				if (w.translation.words.size() > 3) {
					// subList returns a view backed by the word's own list, not a copy.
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
				// A word with no translation gets empty lists, so its page shows no rows.
				words = new ArrayList<String>();
				aligns = new ArrayList<Integer>();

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
			// convertView is not reused; with at most three rows each call inflates a fresh row.
			ScaledTextView view = (ScaledTextView)inflater.inflate(R.layout.row_translation_learn, null);

			view.setText(words.get(position));
			SettingsManager.setFontColor(parent.getContext(), view);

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

			// Rows get the same height as the edit field so translations and the typed word line
			// up.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight);
			view.setLayoutParams(params);

			return view;
		}

	}

	/**
	 * Judges each edit of one page's field against its word and records the outcome on the Word.
	 */
	private class MyTxtWatcher implements TextWatcher {

		private ScaledEditText txtWord;
		private Word word;
		/**
		 * One-shot flag: while set, the next text change is skipped and the flag clears.
		 */
		private boolean dontHandle = false;

		public MyTxtWatcher(ScaledEditText txtWord, Word word) {
			this.txtWord = txtWord;
			this.word = word;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (dontHandle) {
				dontHandle = false;
			} else {
				if (!word.isDictationFinished) {
					String currWord = txtWord.getText().toString();
					String targetWord = word.word;
					// For target "apple": "app" is a prefix and is saved, "apx" fails the word,
					// and "apple" turns green and advances.
					if (targetWord.equals(currWord)) {
						txtWord.makeAllGreen(true);
						successSound(word.soundPath());

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								adapter.next();
							}
						}, 1000);
						// Flags are set at once, not inside the delayed runnable, so edits made
						// during the delay fail the isDictationFinished check and are ignored.
						word.isDictationFinished = true;
						word.writedString = word.word;
						word.rightAnswer = true;
					} else if (targetWord.startsWith(currWord)) {
						txtWord.makeLastRed(false);
						word.writedString = currWord;
					} else {
						adapter.performFailing(word, txtWord);
					}

				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}
}
