/*
 * Lets the user browse the words of one dictionary or one category, filter them by tab and
 * learning step, select rows and move the selected words to a chosen step. onCreate loads the word
 * source once into initialWords. The tab buttons and arrows change currTab and currViewTypeId, and
 * filterRows rebuilds the shared words list that WordsAdapter and its alphabet indexer read.
 * updateUI then recomputes the selection flags that decide what the arrows, the step label and the
 * save button do. A local broadcast receiver keeps a progress dialog in step with translation
 * loading in DBWorker.
 */
package com.calvitec.englishwords3500;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.Dictionary.Category;
import com.calvitec.englishwords3500.data.Dictionary.Word;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.view.PinnedHeaderListView;
import com.calvitec.englishwords3500.view.PinnedHeaderListView.PinnedHeaderAdapter;
import com.calvitec.englishwords3500.view.StringArrayAlphabetIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowseWordsActivity extends BaseActivity {

	private Button study, all, done;

	/**
	 * Uses the adapter both as the pinned-header source and as the scroll listener; see
	 * setupListView.
	 */
	private PinnedHeaderListView listView;
	private WordsAdapter mAdapter;
	private ImageView leftArrow, rightArrow, select, save;
	private TextView step;
	/**
	 * currTab indexes availViewTypesForTabs, currViewTypeId is a position inside that tab's row,
	 * and currViewType is the view type found there; currSelectedStep is the target step used by
	 * save.
	 */
	private int currTab, currViewType, currViewTypeId, currSelectedStep;
	/**
	 * Both are recomputed only by updateUI; allSelected is false for an empty list.
	 */
	private boolean allSelected, smthSelected;

	private String[] steps, viewTypesNames;

	private int dictId;
	private Dictionary mCurrentDict;

	/**
	 * 0 - study 1 - all 2 - learned
	 */
	private int[][] availViewTypesForTabs = { { 0, 1, 2, 3, 4, 5, 6 },
			{ 0, 1, 2, 3, 4, 5, 6, 7 }, { 7 }, };

	/**
	 * The full unfiltered source list; words holds the filtered subset and is cleared and refilled
	 * in place so the adapter and indexer keep the same list object.
	 */
	private ArrayList<Dictionary.Word> initialWords;
	private ArrayList<Dictionary.Word> words = new ArrayList<>();
	private ArrayList<Dictionary.Category> cats = new ArrayList<>();
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Reacts to translation loading: the end action re-checks the loading state, and progress
	 * actions update the dialog text.
	 */
	private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action == null)
				return;
			switch (action) {
			case DBWorker.ACTION_END_TRANSLATION_PARSE:
					toggleState();
					break;
			case DBWorker.ACTION_TRANSLATE_PROCESS:
				if (pd != null) {
					String msg=intent.getStringExtra("msg");
					// For a non-custom dictionary, a progress message containing "custom" closes
					// the dialog and drops it, so later progress messages are ignored.
					if(!isItCustomDictionary() && msg.indexOf("custom")!=-1)
						{
						pd.dismiss();
						pd = null;
						break;
					}
					pd.setMessage("In progress: "
							+ intent.getStringExtra("msg"));
				}
				break;
			}
		}
	};
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_browse_words);
		setupBg();

		steps = getResources().getStringArray(R.array.steps);
		viewTypesNames = getResources().getStringArray(R.array.view_types);
		study = (Button) findViewById(R.id.study);
		all = (Button) findViewById(R.id.all);
		done = (Button) findViewById(R.id.done);
		select = (ImageView) findViewById(R.id.imgSelect);
		save = (ImageView) findViewById(R.id.imgSave);
		leftArrow = (ImageView) findViewById(R.id.imgLeftArrow);
		rightArrow = (ImageView) findViewById(R.id.imgRightArrow);
		step = (TextView) findViewById(R.id.txtStep);
		listView = (PinnedHeaderListView) findViewById(R.id.list);

		regTouchBtn(leftArrow, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (smthSelected) {
					if (currSelectedStep > 0)
						setCurrSelectedStep(currSelectedStep - 1);
				} else {
					if (currViewTypeId > 0)
						setViewTypeId(currViewTypeId - 1);
				}

			}
		});
		regTouchBtn(rightArrow, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (smthSelected) {
					if (currSelectedStep < steps.length - 1)
						setCurrSelectedStep(currSelectedStep + 1);
				} else {
					if (currViewTypeId < availViewTypesForTabs[currTab].length - 1)
						setViewTypeId(currViewTypeId + 1);
				}
			}
		});

		selectClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < words.size(); i++)
					words.get(i).selected = !allSelected;
				mAdapter.notifyDataSetChanged();
				updateUI();
			}
		};

		regTouchBtn(select, selectClick);

		regTouchBtn(save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < words.size(); i++) {
					Word w = words.get(i);
					if (w.selected) {
						w.setStep(currSelectedStep);
						w.setTime(0);
						w.selected = false;
					}
				}
				DBWorker.getInstance().saveChangedWords();
                filterRows();
				updateUI();
                mAdapter.notifyDataSetChanged();
            }
		});

		study.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				study.setBackgroundResource(R.drawable.tab_bg_selected);
				all.setBackgroundResource(R.drawable.tab_bg);
				done.setBackgroundResource(R.drawable.tab_bg);
				selectTab(0);
			}
		});

		all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				all.setBackgroundResource(R.drawable.tab_bg_selected);
				study.setBackgroundResource(R.drawable.tab_bg);
				done.setBackgroundResource(R.drawable.tab_bg);
				selectTab(1);
			}
		});

		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done.setBackgroundResource(R.drawable.tab_bg_selected);
				study.setBackgroundResource(R.drawable.tab_bg);
				all.setBackgroundResource(R.drawable.tab_bg);
				selectTab(2);
			}
		});

		applyTypeface(study);
		applyTypeface(all);
		applyTypeface(done);
		applyTypeface(step);

        // Exactly one source is used: a dictionary id wins, otherwise a category id is needed;
        // with neither the activity leaves before the adapter or receiver are set up, which is why
        // onDestroy checks mBroadcastManager for null.
        dictId = getIntent().getIntExtra(DictActivity.EXTRA_DICT_ID, -1);
        int catId = getIntent().getIntExtra(DictActivity.EXTRA_CAT_ID, -1);

        ArrayList<Word> arr;
        if (dictId!=-1){
            Dictionary d = DBWorker.getInstance().getDicts().get(dictId);
            mCurrentDict = d;
            cats.addAll(d.categories);
            if(d.isCustomDictionary())
                arr=d.getAllCustomWords();
            else
                arr=d.getAllWords();
        }else{
            if (catId==-1) {
                goBack();
                return;
            }
            Category c = DBWorker.getInstance().getAllCategories().get(catId);
            cats.add(c);
            arr=c.words;
        }

		initialWords = arr;

		List<Integer> initDone = new ArrayList<>();

		// Collects the view types (step + 1) of words that count as done, meaning not refreshable
		// or at step 6, so the done tab can offer only the steps that actually occur.
		for (int i = 0; i < initialWords.size(); i++) {
			Word w = initialWords.get(i);
			if (!w.refreshAvail() || w.getStep() == 6) {
				if (!initDone.contains(w.getStep() + 1))
					initDone.add(w.getStep() + 1);
			}
		}

		// With a single step found, the done tab keeps its default row; otherwise the aggregate
		// type 0 is added in front, e.g. done words at steps 2 and 6 give {3, 7}, then {0, 3, 7}.
		if (initDone.size() > 1) {
			initDone.add(0);
			Collections.sort(initDone);
			int[] intArr = new int[initDone.size()];
			int i = 0;
			for (Integer integer : initDone)
				intArr[i++] = integer;

			availViewTypesForTabs[2] = intArr;
		}

		// main part begin
		mAdapter = new WordsAdapter(BrowseWordsActivity.this,
				R.layout.list_item, android.R.id.text1);

		listView.setAdapter(mAdapter);
		setupListView();

		// Selects the all tab on start, which fills the list through selectTab(1) and
		// setViewTypeId(0).
		all.performClick();

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                words.get(position).selected = !words.get(position).selected;
                mAdapter.notifyDataSetChanged();
				updateUI();
			}
		});

		// handle translation loading
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		mBroadcastManager.registerReceiver(mLocalReceiver, getActionIntent());

		// Called once here as well, so a translation load already running when the activity opens
		// shows the dialog without waiting for a broadcast.
		toggleState();
	}

	private View.OnClickListener selectClick;

	private IntentFilter getActionIntent() {
		IntentFilter filter = new IntentFilter(DBWorker.ACTION_END_TRANSLATION_PARSE);
		filter.addAction(DBWorker.ACTION_TRANSLATE_PROCESS);
		return filter;
	}

	@Override
	protected void onDestroy() {
		if (mBroadcastManager != null)
			mBroadcastManager.unregisterReceiver(mLocalReceiver);
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

    /**
     * In category mode this is false; with a dictionary id it follows the dictionary and falls
     * back to true if none was stored.
     */
    public boolean isItCustomDictionary(){
        if(dictId!=-1)
            return mCurrentDict != null ? mCurrentDict.isCustomDictionary()
                    : true;
        return false;
    }

	/**
	 * Replaces any existing dialog with a fresh non-cancelable one while DBWorker reports loading,
	 * and dismisses it otherwise.
	 */
	public void toggleState() {
		boolean isLoading = DBWorker.getInstance().isInLoadingTranslation();

		if (isLoading) {
			if (pd != null)
				pd.dismiss();
			pd = new ProgressDialog(this);
			pd.setTitle("Preparing. Please wait..");
			pd.setMessage("Loading translations");
			pd.setCancelable(false);
			pd.show();
		} else {
			// The reference is kept after dismissing, so later progress broadcasts still reach
			// this dialog.
			if (pd != null)
				pd.dismiss();
		}
	}

	/**
	 * Recomputes the selection flags from the filtered list and switches the bar between two
	 * modes: with a selection the label shows a target step and the arrows change it; without one
	 * it shows the view type name and the arrows change the filter.
	 */
	private void updateUI() {
		boolean oldSmthSelected = smthSelected;
		boolean smthSelectedChanged=false;
		
		smthSelected = false;
		allSelected = words.size() != 0;

		for (int i = 0; i < words.size(); i++)
			if (words.get(i).selected){
				smthSelected = true;
				break;
			}

		for (int i = 0; i < words.size(); i++)
			if (!words.get(i).selected){
				allSelected = false;
				break;
			}
		
		if(smthSelected!=oldSmthSelected)
			smthSelectedChanged=true;

		save.setEnabled(smthSelected);
		if (smthSelected) {
			save.setImageResource(R.drawable.btn_save);

			step.setTextColor(getResources().getColor(
					R.color.text_step_selected));
			// Going from no selection to some resets the target step to the first one; adding rows
			// to an existing selection keeps the chosen step.
			if (smthSelectedChanged)
				currSelectedStep = 0;
			step.setText(steps[currSelectedStep]);
		} else {
			save.setImageResource(R.drawable.btn_save_disabled);
			step.setTextColor(Color.WHITE);
			step.setText(viewTypesNames[currViewType]);
		}
		
		if(allSelected)
			select.setImageResource(R.drawable.btn_unselect_all);
		else select.setImageResource(R.drawable.btn_select_all);
	}

	private void setupListView() {

		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.list_item_header, listView, false);
		TextView text = (TextView) v.findViewById(R.id.header_text);
		applyTypeface(text);
		listView.setPinnedHeaderView(v);

		listView.setOnScrollListener(mAdapter);
		listView.setDividerHeight(0);
	}

	/**
	 * Every tab change restarts at the first view type of that tab's row in availViewTypesForTabs.
	 */
	private void selectTab(int tabId) {
		currTab = tabId;
		setViewTypeId(0);
	}

	private void setViewTypeId(int id) {
		// Clears the selection on all source words, not only the visible ones, so no hidden row
		// stays selected after the filter changes.
		for (int i = 0; i < initialWords.size(); i++)
			initialWords.get(i).selected = false;
		currViewTypeId = id;
		currViewType = availViewTypesForTabs[currTab][currViewTypeId];
		step.setText(viewTypesNames[currViewType]);
		filterRows();
		updateUI();
	}

	/**
	 * View type 0 is the aggregate view of a tab, and any other type k keeps words at step k - 1:
	 * the study tab keeps refreshable words (below step 6 for type 0), the all tab keeps every
	 * word at the matching step, and the done tab keeps words that are not refreshable, or for
	 * type 0 also words at step 6.
	 */
	private void filterRows() {
		words.clear();
		if (currTab != 2) {
			if (currViewType == 0 && currTab == 1) {
				words.addAll(initialWords);
			} else if (currViewType == 0 && currTab == 0) {
				for (int i = 0; i < initialWords.size(); i++) {
					Word w = initialWords.get(i);
					if (w.refreshAvail() && w.getStep() < 6) {
						words.add(w);
					}
				}
			} else if (currTab == 1) {
				for (int i = 0; i < initialWords.size(); i++) {
					Word w = initialWords.get(i);
					// For example, view type 3 keeps words at step 2.
					if (w.getStep() == currViewType - 1)
						words.add(w);
				}
			} else {
				for (int i = 0; i < initialWords.size(); i++) {
					Word w = initialWords.get(i);
					if (w.getStep() == currViewType - 1 && w.refreshAvail())
						words.add(w);
				}
			}
		} else {
			if (currViewType == 0) {
				for (int i = 0; i < initialWords.size(); i++) {
					Word w = initialWords.get(i);
					if (!w.refreshAvail() || w.getStep() == 6)
						words.add(w);
				}
			} else {
				for (int i = 0; i < initialWords.size(); i++) {
					Word w = initialWords.get(i);
					if (w.getStep() == currViewType - 1 && !w.refreshAvail())
						words.add(w);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void setCurrSelectedStep(int stepId) {
		currSelectedStep = stepId;
		step.setText(steps[currSelectedStep]);
	}

	/**
	 * Reads the activity's words, cats and steps directly, so it always shows the current filter
	 * result without its own copy.
	 */
	public class WordsAdapter extends BaseAdapter implements SectionIndexer,
			OnScrollListener, PinnedHeaderAdapter {

		private SectionIndexer mIndexer;
		private LayoutInflater inflater;

		public WordsAdapter(Context context, int resourceId,
				int textViewResourceId) {
			inflater = LayoutInflater.from(context);
			// Built over the same words and cats list objects that filterRows and onCreate fill
			// later.
			mIndexer = new StringArrayAlphabetIndexer(words, cats);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so the selection
			// icon starts from its layout state and only needs hiding.
			View v = inflater.inflate(R.layout.row_word, null);
			Word currWord = words.get(position);
			TextView text = (TextView) v.findViewById(R.id.text);
			TextView step = (TextView) v.findViewById(R.id.step);
			ImageView iconSelected = (ImageView) v.findViewById(R.id.icon);

			text.setText(currWord.word);
			SettingsManager.setFontColor(parent.getContext(), text);

			if(!currWord.selected)
				iconSelected.setVisibility(View.INVISIBLE);	
			step.setText(steps[currWord.getStep()]);
			applyTypeface(text);
			bindSectionHeader(v, position);

			return v;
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

		/**
		 * Shows the letter header on the first row of a section and hides the divider on the last
		 * row; with sections starting at 0 and 5, row 0 gets the header and row 4 gets no divider.
		 */
		private void bindSectionHeader(View itemView, int position) {
			TextView headerView = (TextView) itemView.findViewById(R.id.header_text);

			View dividerView = itemView.findViewById(R.id.list_divider);

			final int section = getSectionForPosition(position);

			if (getPositionForSection(section) == position) {
				String title = (String) mIndexer.getSections()[section];
				headerView.setText(title);
				headerView.setVisibility(View.VISIBLE);
				dividerView.setVisibility(View.GONE);
				applyTypeface(headerView);
			} else {
				headerView.setVisibility(View.GONE);
				dividerView.setVisibility(View.VISIBLE);
			}

			// This second check decides the divider on its own, overriding the divider visibility
			// set in the branch above.
			if ((getPositionForSection(section + 1) - 1) == position) {
				dividerView.setVisibility(View.GONE);
			} else {
				dividerView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			return (mIndexer == null) ? -1 : mIndexer
					.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			return (mIndexer == null) ? -1 : mIndexer
					.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return (mIndexer == null) ? new String[] { " " } : mIndexer
					.getSections();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Forwards the first visible position so the list can move or retitle its pinned
			// header while scrolling.
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view)
						.configureHeaderView(firstVisibleItem);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public int getPinnedHeaderState(int position) {
			// 0 - gone, 1 - visible, 2 - pushed up
			if (mIndexer == null || getCount() == 0) {
				return 0;
			}

			if (position < 0) {
				return 0;
			}

			// The header should get pushed up if the top item shown
			// is the last item in a section for a particular letter.
			int section = getSectionForPosition(position);
			// A row directly before the next section's start is the last row of its section, so
			// the header is pushed up by the incoming one.
			int nextSectionPosition = getPositionForSection(section + 1);
			if (nextSectionPosition != -1
					&& position == nextSectionPosition - 1) {
				return 2;
			}

			return 1;
		}

		/**
		 * Sets the pinned header to the title of the section that holds the given position; the
		 * alpha argument is not used here.
		 */
		@Override
		public void configurePinnedHeader(View v, int position, int alpha) {
			TextView header = (TextView) v;
			final int section = getSectionForPosition(position);
			final String title = (String) getSections()[section];
			header.setText(title);
		}
	}
}
