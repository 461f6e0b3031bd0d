/*
 * Builds the app's home screen with four buttons: start, about, dictionary and settings. The start
 * button parses the translations, checks how many dictionaries there are and opens
 * WordsSelectorActivity. With one dictionary it passes that dictionary's index; with more it asks
 * for the dictionary chooser. On resume it reapplies the background when the stored background
 * flag is set.
 */
package com.calvitec.englishwords3500;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.SettingsManager;

public class MainActivity extends BaseActivity {

    private ImageView imgStart;
    private ImageView imgAbout;
    private ImageView imgDict;
    private ImageView imgSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        setupBg();

        // Sets the inherited canGoBack flag to false for the home screen.
        canGoBack = false;

        imgStart = (ImageView) findViewById(R.id.imgStart);
        imgAbout = (ImageView) findViewById(R.id.imgAbout);
        imgDict = (ImageView) findViewById(R.id.imgDict);
        imgSettings = (ImageView) findViewById(R.id.imgSettings);

        regTouchBtn(imgStart, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startGame();
            }
        });
        regTouchBtn(imgAbout, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(MainActivity.this, AboutActivity.class);
            }
        });
        regTouchBtn(imgDict, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(MainActivity.this, DictActivity.class);
            }
        });
        regTouchBtn(imgSettings, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(MainActivity.this, SettingsActivity.class);
            }
        });
    }

    @Override
    protected void onResume() {
        boolean isUpdateBg = SettingsManager.isValue(MainActivity.this, SettingsManager.TAG_SET_BG, false);

        // The background is reloaded only when TAG_SET_BG is stored as true.
        if (isUpdateBg) {
            updateBg();
            SettingsManager.setValue(MainActivity.this, SettingsManager.TAG_SET_BG, true);
        }

        super.onResume();
    }

    private void startGame() {
        // Translations are parsed before the dictionary list is read below.
        DBWorker.getInstance().runParseTransaltes();

        Intent i = new Intent();

        if (DBWorker.getInstance().getDicts().size() == 0) {
            showMessage(R.string.something_wrong);
        } else {
            // With a single dictionary, indexOf finds the element taken from index 0, so the id
            // passed is 0 and the chooser is skipped.
            if (DBWorker.getInstance().getDicts().size() == 1) {
                Dictionary availDict = DBWorker.getInstance().getDicts().get(0);
                int id = DBWorker.getInstance().getDicts().indexOf(availDict);

                i.putExtra(WordsSelectorActivity.EXTRA_DICT_ID, id);
            } else
                i.putExtra(WordsSelectorActivity.EXTRA_DICT_SELECTOR, true);

            startActivity(this, WordsSelectorActivity.class, i);
        }
    }
}
