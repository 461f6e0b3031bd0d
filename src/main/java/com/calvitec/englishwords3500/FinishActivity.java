/*
 * Shows the result screen after a learning or test round and decides where the user goes next.
 * When it opens, it scores the round through DBWorker.performTestEnding and picks a result image
 * from that score. It adds the words answered right to a stored running total and may offer a rate
 * dialog. The left arrow or a right swipe repeats the same kind of round, and the right arrow or a
 * left swipe moves on. In test mode moving on goes to dictation; otherwise newWords advances the
 * words and picks a fresh set. The enableNewWords flag keeps newWords from running twice when the
 * user leaves with the back action instead.
 */
package com.calvitec.englishwords3500;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.data.SimpleGestureFilter;

import java.util.ArrayList;

public class FinishActivity extends BaseActivity implements
        SimpleGestureFilter.SimpleGestureListener, BaseActivity.BackListener {

    private static final String LOG_TAG = "FinishActivity";

    /**
     * Boolean intent extra: true when this screen follows TestActivity, false or absent when it
     * follows WriteActivity.
     */
    public static final String EXTRA_FROM_TEST = "from_test";

    private ImageView imgNew;
    private ImageView bgImage;

    private SimpleGestureFilter detector;

    private boolean isFromTest;
    private int score;

    /**
     * Kept as a field so the dialog's button listeners, built before the dialog exists, can
     * dismiss it once it is shown.
     */
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // With no words in the current round there is nothing to score, so the activity closes at
        // once and skips all setup below.
        if (DBWorker.getInstance().learningWords.size() == 0) {
            finish();
        } else {
            setContentView(R.layout.activity_finish);
            // The gesture filter reports swipes back to this activity through onSwipe; it is fed
            // from dispatchTouchEvent.
            detector = new SimpleGestureFilter(this, this);

            setupBg(StartActivity.class);
            // Registers this activity as the back listener, so backListener runs when the user
            // goes back to StartActivity.
            setBack(StartActivity.class, this);
            setUpLink(true);
            ImageView imgLeftArrow = (ImageView) findViewById(R.id.imgLeftArrow);
            ImageView imgRightArrow = (ImageView) findViewById(R.id.imgRightArrow);

            int screenWidth, screenHeight;
            // Sizes are fractions of the screen width, so the layout scales with the display.
            final float widthToScreen = 0.46875f, spaceToScreen = 0.265625f, arrowWidthToScreen = 0.0546875f;

            Display display = getWindowManager().getDefaultDisplay();
            // Display.getSize exists only from HONEYCOMB_MR2 on; older devices use the older width
            // and height getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } else {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }

            // Example for a 1080 pixel wide screen: size = 506, space = 286, arrowWidth = (1080 -
            // 506) / 2 = 287, arrowHeight = 861, and arrowPadding = 143 - 59 / 2 = 114.
            int size = (int) (screenWidth * widthToScreen);
            int space = (int) (screenWidth * spaceToScreen);

            int margin = (screenHeight - size) / 4;
            int arrowWidth = (screenWidth - size) / 2;
            int arrowHeight = arrowWidth * 3;
            int arrowPadding = (space / 2) - ((int) (screenWidth * arrowWidthToScreen) / 2);

            RelativeLayout.LayoutParams  params = (RelativeLayout.LayoutParams) imgLeftArrow.getLayoutParams();
            params.width = arrowWidth;
            params.height = arrowHeight;
            imgLeftArrow.setPadding(arrowPadding, 0, arrowPadding, 0);
            imgLeftArrow.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) imgRightArrow.getLayoutParams();
            params.width = arrowWidth;
            params.height = arrowHeight;
            imgRightArrow.setPadding(arrowPadding, 0, arrowPadding, 0);
            imgRightArrow.setLayoutParams(params);

            imgLeftArrow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getLeft();
                }
            });

            imgRightArrow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getRight();
                }
            });

            DBWorker worker = DBWorker.getInstance();

            int learnedCount = SettingsManager.getInt(getApplicationContext(), SettingsManager.TAG_LEARNED_COUNT, 0);

            boolean showDialog =  !SettingsManager.isValue(getApplicationContext(), SettingsManager.TAG_DONT_SHOW_RATE_DIALOG, false);

            isFromTest = getIntent().getBooleanExtra(EXTRA_FROM_TEST, false);
            // performTestEnding runs before the count below, so the count sees the rightAnswer
            // flags as that call leaves them.
            score = DBWorker.getInstance().performTestEnding(isFromTest);

            int learnedJustNow = 0;
            for (int i = 0; i < DBWorker.getInstance().learningWords.size(); i++) {
                Dictionary.Word word = DBWorker.getInstance().learningWords.get(i);
                if (word.rightAnswer)
                    learnedJustNow++;
            }

            // The stored total grows by this round's right answers and is written back at once, so
            // it builds up across rounds.
            learnedCount += learnedJustNow;

            SettingsManager.setValue(getApplicationContext(), SettingsManager.TAG_LEARNED_COUNT, learnedCount);

            Log.e("learnedCount", learnedCount + "");

            // The dialog appears once the running total reaches the threshold in the loaded
            // settings, unless the user turned it off.
            if (learnedCount >= worker.getSettings().comment && showDialog) {
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.dialog_rate, null);
                View rate = view.findViewById(R.id.rate);
                View no = view.findViewById(R.id.no);
                View remind = view.findViewById(R.id.remind);
                rate.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If no app can open the store link, the exception is only printed; the
                        // flag is still set and the dialog still closes.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            String pn = "com.calvitec.englishwords3500";
                            i.setData(Uri.parse("market://details?id=" + pn));
                            startActivity(i);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }

                        SettingsManager.setValue(getApplicationContext(), SettingsManager.TAG_DONT_SHOW_RATE_DIALOG, true);
                        alert.dismiss();
                    }
                });
                no.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SettingsManager.setValue(getApplicationContext(), SettingsManager.TAG_DONT_SHOW_RATE_DIALOG, true);
                        alert.dismiss();
                    }
                });
                // Remind only closes the dialog and leaves the flag unset, so it comes back after
                // a later round while the total stays at or above the threshold.
                remind.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.rate_title));
                alertDialog.setView(view);

                alert = alertDialog.create();
                alert.show();
            }

            imgNew = (ImageView) findViewById(R.id.imgNew);
            bgImage = (ImageView) findViewById(R.id.bgImage);

            regTouchBtn(imgNew, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // newWords returns false when no words are left to select; it has then pointed
                    // the back target at WordsSelectorActivity, which onBack uses.
                    if (newWords(true))
                    {
                        if (isFromTest)
                            startActivityBack(FinishActivity.this, TestActivity.class);
                        else
                            startActivityBack(FinishActivity.this, WriteActivity.class);
                        finish();
                    }
                    else
                        onBack();
                }
            });

            // Scores 1 to 5 each pick a result image; any other score leaves bgImage as the layout
            // set it.
            switch (score) {
            case 1:
                bgImage.setImageResource(R.drawable.result_1);
                break;
            case 2:
                bgImage.setImageResource(R.drawable.result_2);
                break;
            case 3:
                bgImage.setImageResource(R.drawable.result_3);
                break;
            case 4:
                bgImage.setImageResource(R.drawable.result_4);
                break;
            case 5:
                bgImage.setImageResource(R.drawable.result_5);
                break;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Every touch is first given to the gesture filter, then passed on as usual, so swipes are
        // seen without stopping taps on the buttons.
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        // A left swipe runs the right action and a right swipe the left one. Other directions are
        // ignored.
        switch (direction) {
        case SimpleGestureFilter.SWIPE_LEFT:
            getRight();
            break;
        case SimpleGestureFilter.SWIPE_RIGHT:
            getLeft();
            break;
        }
    }

    @Override
    public void onDoubleTap() {
    }

    /**
     * Repeats the round in the same mode. shuffleIfNeeded runs first so the next screen gets the
     * words in their new order.
     */
    private void getLeft() {
        DBWorker.getInstance().shuffleIfNeeded();

        if (isFromTest)
            startActivityBack(this, TestActivity.class);
        else
            startActivityBack(this, WriteActivity.class);
        finish();
    }

    /**
     * Moves each word answered right in this round one step forward; words answered wrong keep
     * their step.
     */
    private void wordNextStep() {
        DBWorker worker = DBWorker.getInstance();
        for (int i = 0; i < worker.learningWords.size(); i++) {
            Dictionary.Word w = worker.learningWords.get(i);
            if (w.rightAnswer) w.incStep();
            worker.saveChangedWords();
        }
    }

    /**
     * Sets enableNewWords first, so a later backListener call does not advance the words again. It
     * advances the right-answered words, refreshes availability, then builds the next round from
     * the selected words. With an empty selection it points back navigation at
     * WordsSelectorActivity with EXTRA_BACK, shows the message only when mess is true, and returns
     * false.
     */
    private boolean newWords(boolean mess)
    {
        boolean result = true;
        enableNewWords = true;
        wordNextStep();

        DBWorker worker = DBWorker.getInstance();
        worker.refreshAvailabness();
        ArrayList<Dictionary.Word> selectedWords = worker.getSelectedWords();
        if (selectedWords.size() == 0) {
            Intent intent = new Intent();
            intent.putExtra(WordsSelectorActivity.EXTRA_BACK, true);
            setBack(WordsSelectorActivity.class, this, intent);

            if (mess)
                showMessage(R.string.no_words);
            result = false;
        } else {
            ArrayList<Dictionary.Word> restWords = new ArrayList<Dictionary.Word>();
            worker.makeSelection(selectedWords, restWords);
        }

        return result;
    }

    /**
     * Test mode goes on to DictationActivity; otherwise a new word set is built and LearnActivity
     * starts. The current intent is passed along in both cases, so EXTRA_FROM_TEST goes with it.
     * When no words are left, the method goes back and returns without calling finish.
     */
    private void getRight() {
        if (isFromTest) {
            DBWorker.getInstance().shuffleIfNeeded();
            startActivity(this, DictationActivity.class, getIntent());
        } else {
            if (newWords(true))
                startActivity(this, LearnActivity.class, getIntent());
            else {
                onBack();
                return;
            }
        }

        finish();
    }

    /**
     * Set by newWords and read by backListener so the words advance only once per visit to this
     * screen.
     */
    private boolean enableNewWords = false;
    @Override
    public void backListener() {
        // Leaving a non-test round by going back still advances the words, silently, unless a
        // forward action has already done so.
        if (!isFromTest && !enableNewWords)
            newWords(false);
    }
}
