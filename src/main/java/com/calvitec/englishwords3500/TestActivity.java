/*
 * Runs a multiple-choice test over the words DBWorker holds in learningWords, with one ViewPager
 * page per word. Pages are revealed one at a time. The adapter's count starts at 1 and grows only
 * after the newest word is answered or skipped, so the user can go back to earlier words but never
 * past the newest one. Each page shows up to three translations above a list of candidate words.
 * Picking or skipping stores the result in the Word's redId, greenId and rightAnswer fields, plays
 * a sound and, after DELAY, reveals the next page or opens FinishActivity once every word is done.
 */
package com.calvitec.englishwords3500;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary.Word;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.view.ScaledTextView;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends BaseActivity {

	private static final String LOG_TAG = "TestActivity";

	private ViewPager viewPager;

	private int screenWidth;
	private int screenHeight;

	private WordsPageAdapter adapter;

	/**
	 * Milliseconds next() waits before moving on, which leaves the red and green marking visible
	 * for that long.
	 */
	private int DELAY = 1500;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this runs ahead of the
		// branch that sets the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Check if we have word to learn
		if (DBWorker.getInstance().learningWords.size() == 0) {
			// With no words there is nothing to show, and the adapter's count of 1 would make
			// instantiateItem read index 0 of an empty list.
			finish();
		} else {
			// Reset failure words
			for (int i = 0; i < DBWorker.getInstance().learningWords.size(); i++) {
				Word w = DBWorker.getInstance().learningWords.get(i);

				// Both ids at -1 mean unanswered. checkAnswer and the right arrow accept an answer
				// only in that state, so marks left over from an earlier test would lock these
				// pages.
				w.redId = -1;
				w.greenId = -1;
			}

			setContentView(R.layout.activity_learn);
			setupBg(StartActivity.class);
			setUpTitle(R.drawable.title_test);
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				setUpLink(false);

			Display display = getWindowManager().getDefaultDisplay();
			// Display.getSize only exists from this API level. Older devices fall back to getWidth
			// and getHeight, and both values feed the sizing in instantiateItem.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
			} else {
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}

			viewPager = (ViewPager) findViewById(R.id.viewPager);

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
					System.gc();
				}
			});
		}
	}

	/**
	 * The pager adapter reports currCount pages rather than words.size(), so next() controls how
	 * far the user can page.
	 */
	private class WordsPageAdapter extends PagerAdapter {
		private LayoutInflater inflater;

		private ArrayList<Word> words;

		/**
		 * Starts at -1 so the first setPrimaryItem call, for position 0, passes the change check.
		 */
		private int previousPosition = -1;

		public View mCurrentView;

		/**
		 * Number of pages revealed so far. The newest page is index currCount - 1, and only next()
		 * increases it.
		 */
		private int currCount = 1;

		public WordsPageAdapter(Activity activity) {
			inflater = LayoutInflater.from(activity);

			// The same list object as DBWorker's, so marks written on these Word objects are
			// visible through DBWorker too.
			words = DBWorker.getInstance().learningWords;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// ViewPager calls setPrimaryItem repeatedly for the same page, so the delayed enable
			// is scheduled only once per page change.
			if (previousPosition != position) {
				mCurrentView = (View) object;

				final ImageView imgLeftArrow = (ImageView) mCurrentView.findViewById(R.id.imgLeftArrow);
				final ImageView imgRightArrow = (ImageView) mCurrentView.findViewById(R.id.imgRightArrow);

				// Enable the arrows 1s after the page changed
				imgLeftArrow.postDelayed(new Runnable() {
					@Override
					public void run() {
						imgLeftArrow.setEnabled(true);
						imgRightArrow.setEnabled(true);
					}
				}, 1000);

				previousPosition = position;
			}
		}

		/**
		 * Builds a page for the word at position, sizes its views from the screen dimensions and
		 * wires its arrows and answer list. It returns the view itself as the page key.
		 */
		@Override
		public Object instantiateItem(View collection, final int position) {
			int rowHeight;
			int smallSpace;
			int bottomMargin;
			int arrowHeight;
			int arrowWidth;
			int arrowPadding;
			int spaceWidth;

			View layout = inflater.inflate(R.layout.page_test, null);

			final Word w = words.get(position);

			final ImageView imgLeftArrow = (ImageView) layout.findViewById(R.id.imgLeftArrow);
			final ImageView imgRightArrow = (ImageView) layout.findViewById(R.id.imgRightArrow);
			final ListView list = (ListView) layout.findViewById(R.id.list);
			View divider = layout.findViewById(R.id.divider);
			ListView list_translates = (ListView) layout.findViewById(R.id.list_translates);

			// Width and column ratios are fractions of the screen width; row and divider ratios
			// are fractions of the column width.
			float widthToScreen = 0.46875f;
			float spaceToScreen = 0.265625f;
			float rowHeightToImg = 0.23333333f;
			float dividerHeightToImg = 0.033333335f;
			float arrowWidthToScreen = 0.0546875f;

			// Worked example for a 720 x 1280 screen: column 337, spaceWidth 191, bottomMargin
			// (1280 - 337) / 6 = 157, rowHeight 78, smallSpace 11, arrowWidth 191, arrowHeight
			// 573.
			int screenItemWidth = (int) (screenWidth * widthToScreen);
			spaceWidth = (int) (screenWidth * spaceToScreen);
			bottomMargin = (screenHeight - screenItemWidth) / 6;
			rowHeight = (int) (screenItemWidth * rowHeightToImg);
			smallSpace = (int) (screenItemWidth * dividerHeightToImg);
			// The arrows fill the two side strips beside the central column and are three times as
			// tall as they are wide.
			arrowWidth = (screenWidth - screenItemWidth) / 2;
			arrowHeight = arrowWidth * 3;

			// arrowWidth equals the same screen fraction as spaceWidth, since 1 - 0.46875 = 2 x
			// 0.265625. Padding this much on each side therefore leaves about screenWidth x
			// 0.0546875 for the image. In the example, 95 - 19 = 76, and 191 - 2 x 76 = 39.
			arrowPadding = (spaceWidth / 2) - ((int) (screenWidth * arrowWidthToScreen) / 2);

			layout.setPadding(0, bottomMargin, 0, bottomMargin);

			// These casts require the lists, divider and arrows to sit directly inside a
			// LinearLayout in page_test.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) list_translates.getLayoutParams();
			lp.width = screenItemWidth;
			list_translates.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) divider.getLayoutParams();
			lp.width = screenItemWidth;
			lp.height = smallSpace;
			lp.setMargins(0, smallSpace, 0, smallSpace);
			divider.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) list.getLayoutParams();
			lp.width = screenItemWidth;
			list.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) imgLeftArrow.getLayoutParams();
			lp.width = arrowWidth;
			lp.height = arrowHeight;
			imgLeftArrow.setPadding(arrowPadding, 0, arrowPadding, 0);
			imgLeftArrow.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) imgRightArrow.getLayoutParams();
			lp.width = arrowWidth;
			lp.height = arrowHeight;
			imgRightArrow.setPadding(arrowPadding, 0, arrowPadding, 0);
			imgRightArrow.setLayoutParams(lp);

			// smallSpace serves as the gap between rows in both lists and also as the divider's
			// thickness and margins.
			list.setDividerHeight(smallSpace);

			final AnswersAdapter answer_adapter = new AnswersAdapter(getApplicationContext(), w, rowHeight);
			list.setAdapter(answer_adapter);

			list_translates.setDividerHeight(smallSpace);

			TranslationsAdapter trans_adapter = new TranslationsAdapter(getApplicationContext(), w, rowHeight);
			list_translates.setAdapter(trans_adapter);

			imgLeftArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both arrows stay disabled until setPrimaryItem re-enables them a second
					// after the page change, which blocks rapid repeated paging.
					imgLeftArrow.setEnabled(false);
					imgRightArrow.setEnabled(false);

					int currId = viewPager.getCurrentItem();
					// On the first page there is no earlier word, so the left arrow leaves the
					// test and returns to LearnActivity.
					if (currId != 0)
						viewPager.setCurrentItem(currId - 1);
					else {
						DBWorker.getInstance().shuffleIfNeeded();
						startActivityBack(TestActivity.this, LearnActivity.class);
						TestActivity.this.finish();
					}
				}
			});
			imgRightArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgLeftArrow.setEnabled(false);
					imgRightArrow.setEnabled(false);

					// If the newest word is already answered, a press matches neither branch and
					// does nothing, because checkAnswer has already scheduled next().
					int currId = viewPager.getCurrentItem();
					// If a page already revealed lies ahead, go to it. Otherwise skipping the
					// newest word, while it is unanswered, counts as a failure, and next() decides
					// whether the test ends.
					if (currId < currCount - 1)
						viewPager.setCurrentItem(currId + 1);
					else if (w.redId == -1 && w.greenId == -1) {
						// On the last word, currCount equals words.size(), so the next() called by
						// failWord opens FinishActivity instead of revealing a page.
						if (currId < words.size() - 1)
							failWord(answer_adapter, false);
						else {
							imgRightArrow.setEnabled(false);
							failWord(answer_adapter, true);
						}
					}
				}
			});

			// New pages start with both arrows off; the delayed task from setPrimaryItem turns
			// them on.
			imgLeftArrow.setEnabled(false);
			imgRightArrow.setEnabled(false);
			list.setVisibility(View.VISIBLE);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// The tapped row's position is the chooser index that checkAnswer compares
					// with the correct one.
					answer_adapter.checkAnswer(position);
				}
			});

			((ViewPager) collection).addView(layout);
			return layout;
		}

		/**
		 * Marks the correct row green without a red one, records a wrong answer, plays the fail
		 * sound and schedules next().
		 */
		public void failWord(AnswersAdapter answersAdapter, boolean isFinal) {
			answersAdapter.failed();

			failSound();
			next();
		}

		/**
		 * After DELAY, either opens FinishActivity once every word has a page, or reveals one more
		 * page. currCount is raised before notifyDataSetChanged so getCount already reports the
		 * new size, and setCurrentItem comes after so the target index exists. Example: with 10
		 * words, currCount 3 becomes 4 and the pager moves to index 3; at 10 the test finishes.
		 */
		private void next() {
			viewPager.postDelayed(new Runnable() {
				public void run() {
					if (currCount >= words.size()) {
						Log.d(LOG_TAG, words.toString());
						Intent i = new Intent();
						i.putExtra(FinishActivity.EXTRA_FROM_TEST, true);
						startActivity(getApplicationContext(), FinishActivity.class, i);
						TestActivity.this.finish();
					} else {
						currCount++;
						notifyDataSetChanged();
						viewPager.setCurrentItem(currCount - 1);
					}
				}
			}, DELAY);
		}

		@Override
		public int getCount() {
			return currCount;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * A destroyed page is rebuilt by instantiateItem if the user returns to it. Its colors
		 * come back because they are stored on the Word.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Lists the candidates returned by makeChooser. The correct row is wherever the word
		 * itself sits in that list, found by indexOf.
		 */
		public class AnswersAdapter extends BaseAdapter {

			private Word w;

			/**
			 * Holds the chooser, not the outer adapter's words; getView and indexOf read this
			 * list.
			 */
			private ArrayList<Word> words;

			private LayoutInflater inflater;

			private int rowHeight;

			public AnswersAdapter(Context c, Word w, int rowHeight) {
				this.rowHeight = rowHeight;
				words = w.makeChooser();
				this.w = w;

				inflater = LayoutInflater.from(c);
			}

			public void failed() {
				updateColors(-1, words.indexOf(w));
				w.rightAnswer = false;
			}

			public void checkAnswer(int id) {
				// A set red or green index means this word was already answered or skipped, so
				// later taps are ignored.
				if (w.redId != -1 || w.greenId != -1)
					return; // already answered, wait for the next word

				// Example: chooser [cat, dog, sun] for dog and a tap on row 2. indexOf gives 1,
				// which differs from 2, so row 2 turns red and row 1 green.
				w.rightAnswer = words.indexOf(w) == id;
				if (w.rightAnswer) {
					updateColors(-1, id);
					successSound();
				} else {
					updateColors(id, words.indexOf(w));
					failSound();
				}

				next();
			}

			/**
			 * The indexes live on the Word, so they outlast this adapter and are what checkAnswer
			 * and the right arrow test. notifyDataSetChanged redraws the rows in their new colors.
			 */
			private void updateColors(int redId, int greenId) {
				w.redId = redId;
				w.greenId = greenId;

				notifyDataSetChanged();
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
				ScaledTextView view = (ScaledTextView) inflater.inflate(R.layout.row_translation, null);
				view.setText(words.get(position).word);

				// A red match takes precedence over green. Rows with neither mark use the font
				// color from settings.
				if (position == w.redId)
					view.setTextColor(Color.RED);
				else if (position == w.greenId)
					view.setTextColor(Color.GREEN);
				else
					SettingsManager.setFontColor(getApplicationContext(), view);

				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight);
				view.setLayoutParams(params);

				return view;
			}
		}
	}

	/**
	 * Shows at most three of a word's translations, each with its own alignment. Being static, it
	 * keeps a Context to apply the settings font color.
	 */
	private static class TranslationsAdapter extends BaseAdapter {

		private List<String> words;

		private List<Integer> aligns;

		private LayoutInflater inflater;

		private int rowHeight;

		private Context context;

		public TranslationsAdapter(Context c, Word w, int rowHeight) {
			this.rowHeight = rowHeight;

			this.context = c;

			// The words and aligns lists are cut to three separately. getView reads aligns at
			// every word position, so aligns needs at least as many entries as the words shown.
			// With no translation both lists are empty and nothing is shown.
			if (w.translation != null) {
				if (w.translation.words.size() > 3)
					words = w.translation.words.subList(0, 3);
				else
					words = w.translation.words;

				if (w.translation.align.size() > 3)
					aligns = w.translation.align.subList(0, 3);
				else
					aligns = w.translation.align;

			} else {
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
			ScaledTextView view = (ScaledTextView) inflater.inflate(R.layout.row_translation_learn, null);
			view.setText(words.get(position));

			SettingsManager.setFontColor(context, view);
			// 0 centers, 1 aligns left, 2 aligns right; any other value keeps the layout's own
			// gravity.
			switch (aligns.get(position)) {
				case 0 :
					view.setGravity(Gravity.CENTER);
					break;
				case 1 :
					view.setGravity(Gravity.LEFT);
					break;
				case 2 :
					view.setGravity(Gravity.RIGHT);
					break;
				default :
					break;
			}

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight);
			view.setLayoutParams(params);

			return view;
		}
	}
}
