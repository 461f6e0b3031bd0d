/*
 * Mode menu for the selected dictionary that blocks input with a progress dialog while DBWorker
 * loads translations. onCreate closes at once when there are no learning words. Otherwise it
 * resolves the dictionary, wires the four mode buttons and registers a local receiver. The
 * receiver updates or dismisses the dialog on progress broadcasts and calls toggleState when
 * parsing ends, and toggleState shows or hides the dialog from DBWorker's loading flag. onResume
 * leaves the screen when any learning word has become unavailable.
 */
package com.calvitec.englishwords3500;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;

public class StartActivity extends BaseActivity {
    private ImageView imgLearn, imgDict, imgTest, imgWrite;
    private Dictionary mCurrentDict;
    public static final String EXTRA_DICT_ID = "extra_dict_selector_id";
    /**
     * Static, so the value outlives the activity instance: an intent without the extra reuses the
     * last selected id, and 0 is used if none was ever given.
     */
    private static int dictId;
    private LocalBroadcastManager mBroadcastManager;
    private ProgressDialog pd;

    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case DBWorker.ACTION_TRANSLATE_PROCESS:
                        if (pd != null) {
                            String word = intent.getStringExtra("msg");
                            // For a non-custom dictionary, the first progress word containing
                            // "custom" dismisses the dialog and clears pd, so the null check above
                            // ignores later progress broadcasts. In every other case the word is
                            // shown as the dialog message.
                            if (!isItCustomDictionary() && word.indexOf("custom") != -1) {
                                pd.dismiss();
                                pd = null;
                            } else
                                pd.setMessage("In progress: " + word);
                        }
                        break;
                    case DBWorker.ACTION_END_TRANSLATION_PARSE:
                        toggleState();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //no title at all
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // With nothing to learn, the activity finishes before any layout, dictionary or receiver
        // is set up, which is why onDestroy checks mBroadcastManager for null.
        if (DBWorker.getInstance().learningWords.size() == 0) {
            finish();
        } else {
            setContentView(R.layout.activity_start);
            Intent intent = new Intent();
            intent.putExtra(WordsSelectorActivity.EXTRA_BACK, true);
            setupBg(WordsSelectorActivity.class, intent);

            // Large and xlarge screens get the same title drawable, and smaller sizes get no title
            // from this block.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                setUpTitle(R.drawable.title_type);
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                setUpTitle(R.drawable.title_type);
            }
            setUpLink(false);


            // -1 marks a missing extra, and in that case the stored dictId is kept. For example,
            // an intent carrying 3 sets dictId to 3, and a later intent without the extra still
            // resolves dictionary 3.
            if (getIntent().getIntExtra(StartActivity.EXTRA_DICT_ID, -1) != -1)
                dictId = getIntent().getIntExtra(StartActivity.EXTRA_DICT_ID, -1);
            mCurrentDict = DBWorker.getInstance().getDicts().get(dictId);

            imgLearn = (ImageView) findViewById(R.id.typeLearn);
            imgDict = (ImageView) findViewById(R.id.typeDict);
            imgTest = (ImageView) findViewById(R.id.typeTest);
            imgWrite = (ImageView) findViewById(R.id.typeWrite);
            // Each mode button shuffles the words when DBWorker decides it is needed, starts its
            // activity and finishes this menu.
            regTouchBtn(imgLearn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBWorker.getInstance().shuffleIfNeeded();
                    startActivity(getApplicationContext(), LearnActivity.class);
                    finish();
                }
            });
            regTouchBtn(imgDict, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBWorker.getInstance().shuffleIfNeeded();
                    startActivity(getApplicationContext(), DictationActivity.class);
                    finish();
                }
            });
            regTouchBtn(imgTest, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBWorker.getInstance().shuffleIfNeeded();
                    startActivity(getApplicationContext(), TestActivity.class);
                    finish();
                }
            });
            regTouchBtn(imgWrite, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBWorker.getInstance().shuffleIfNeeded();
                    startActivity(getApplicationContext(), WriteActivity.class);
                    finish();
                }
            });

            mBroadcastManager = LocalBroadcastManager.getInstance(this);
            // The receiver is registered before toggleState reads the loading flag, so an
            // end-of-parse broadcast sent after that check still reaches the receiver.
            mBroadcastManager.registerReceiver(mLocalReceiver, getActionIntent());
            toggleState();
        }
    }

    private IntentFilter getActionIntent() {
        IntentFilter filter = new IntentFilter(DBWorker.ACTION_END_TRANSLATION_PARSE);
        filter.addAction(DBWorker.ACTION_TRANSLATE_PROCESS);
        return filter;
    }

    @Override
    protected void onDestroy() {
        // The unregister is skipped on the early-finish path, where no receiver was registered,
        // and a dialog still showing is dismissed before the activity goes.
        if (mBroadcastManager != null)
            mBroadcastManager.unregisterReceiver(mLocalReceiver);
        if (pd != null)
            pd.dismiss();
        super.onDestroy();
    }

    /**
     * Returns false when dictId is -1. Otherwise it returns true when no dictionary was resolved
     * and the dictionary's own answer when one was. For example, dictId 2 with mCurrentDict null
     * gives true.
     */
    public boolean isItCustomDictionary() {
        if (dictId != -1)
            if (mCurrentDict != null)
                return mCurrentDict.isCustomDictionary();
            else
                return true;
        else
            return false;
    }

    /**
     * Keeps the dialog in step with DBWorker's loading flag. It is called once from onCreate and
     * again when the end-of-parse broadcast arrives.
     */
    public void toggleState() {
        boolean isLoading = DBWorker.getInstance().isInLoadingTranslation();
        if (isLoading) {
            // A new dialog is created every time loading is reported, and replaces one that
            // already exists.
            if (pd != null)
                pd.dismiss();
            pd = new ProgressDialog(this);
            pd.setTitle("Preparing. Please wait..");
            pd.setMessage("Loading translations");
            pd.setCancelable(false);
            pd.show();
        } else {
            if (pd != null)
                pd.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Availability is refreshed before the scan so the scan reads current flags. One
        // unavailable learning word is enough to call goBack, and the break stops the scan after
        // the first one.
        DBWorker.getInstance().refreshAvailabness();
        for (int i = 0; i < DBWorker.getInstance().learningWords.size(); i++) {
            if (!DBWorker.getInstance().learningWords.get(i).avail) {
                goBack();
                break;
            }
        }
    }
}
