/*
 * Settings screen that edits a shared Settings object from DBWorker and redraws the matching
 * labels after every change. Tap arrows call one stepping method and then the matching show
 * method. Press-and-hold arrows for period, duration, after and before post a Runnable on one
 * Handler. That Runnable reposts itself with a shrinking delay until the touch ends or the
 * activity stops. All hold loops share the animation_time and time_delta fields. Reset and the
 * background dialog delete the custom background file, and an image picked through the system
 * chooser is copied into that file.
 */
package com.calvitec.englishwords3500;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Settings;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.view.ScaledTextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class SettingsActivity extends BaseActivity
{
	/**
	 * Read from DBWorker in onCreate and read again after a reset, so later handlers act on
	 * whatever object DBWorker holds after reparseSettings.
	 */
	private Settings settings;

	/**
	 * Each arrow has an image view and a separate hit view, and both are handed together to
	 * regTouchHandler.
	 */
	private ImageView arrowUp1, arrowUp2, arrowUp3, arrowUp4;
	private ImageView arrowDown1, arrowDown2, arrowDown3, arrowDown4;
	/**
	 * Five entries, one per repeat slot, in the same index order as txtRepeats and the
	 * RepeatArrowClicker ids.
	 */
	private ImageView[] arrowsRepeatUp, arrowsRepeatDown;

	private View arrowHandUp1, arrowHandUp2, arrowHandUp3, arrowHandUp4;
	private View arrowHandDown1, arrowHandDown2, arrowHandDown3, arrowHandDown4;
	private View[] arrowsRepeatHandUp, arrowsRepeatHandDown;

	private View notificationOnOff;
	private ImageView periodUp;
	private ImageView afterUp;
	private ImageView beforeUp;
	private ImageView durationUp;
	private ImageView periodDown;
	private ImageView afterDown;
	private ImageView beforeDown;
	private ImageView durationDown;
	private View periodHandUp;
	private View afterHandUp;
	private View beforeHandUp;
	private View durationHandUp;
	private View periodHandDown;
	private View afterHandDown;
	private View beforeHandDown;
	private View durationHandDown;
	private View notificationRemoveOnOff;

	private ScaledTextView txtSortRule, txtWordCount, txtFont, txtLang, txtPeriod, txtDuration, txtAfter, txtBefore;
	private ScaledTextView[] txtRepeats;

	private ImageView imgReset;

	/**
	 * Request code handed to startActivityForResult in pickImage and checked again in
	 * onActivityResult.
	 */
	private static final int PICK_PHOTO_FOR_BACKGROUND = 1005;

	/**
	 * Created while the activity is constructed, so it uses the main thread's Looper and every
	 * hold loop runs on the UI thread.
	 */
	private Handler _handler = new Handler();

	/**
	 * Delay in ms between steps of a hold loop. Each press resets it to 500, and each step
	 * multiplies it by 0.9 while it is above 50. The sequence runs 500, 450, 405, 364, … 57, 51,
	 * 45, then stays at 45.
	 */
	private int animation_time = 1000;
	/**
	 * Step size in ms for the after and before loops, set to one minute on each press. After every
	 * step the loop recomputes it from the new value.
	 */
	private long time_delta = 60 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_settings);

		// Loaded before any handler is registered, since every click handler below dereferences
		// this field.
		settings = DBWorker.getInstance().getSettings();

		arrowUp1 = (ImageView)findViewById(R.id.arrUp1);
		arrowUp2 = (ImageView)findViewById(R.id.arrUp2);
		arrowUp3 = (ImageView)findViewById(R.id.arrUp3);
		arrowUp4 = (ImageView)findViewById(R.id.arrUp4);

		arrowDown1 = (ImageView)findViewById(R.id.arrDown1);
		arrowDown2 = (ImageView)findViewById(R.id.arrDown2);
		arrowDown3 = (ImageView)findViewById(R.id.arrDown3);
		arrowDown4 = (ImageView)findViewById(R.id.arrDown4);

		arrowHandUp1 = findViewById(R.id.clickUp1);
		arrowHandUp2 = findViewById(R.id.clickUp2);
		arrowHandUp3 = findViewById(R.id.clickUp3);
		arrowHandUp4 = findViewById(R.id.clickUp4);

		arrowHandDown1 = findViewById(R.id.clickDown1);
		arrowHandDown2 = findViewById(R.id.clickDown2);
		arrowHandDown3 = findViewById(R.id.clickDown3);
		arrowHandDown4 = findViewById(R.id.clickDown4);

		periodUp = (ImageView)findViewById(R.id.periodUp);
		durationUp = (ImageView)findViewById(R.id.durationUp);
		afterUp = (ImageView)findViewById(R.id.afterUp);
		beforeUp = (ImageView)findViewById(R.id.beforeUp);

		periodDown = (ImageView)findViewById(R.id.periodDown);
		durationDown = (ImageView)findViewById(R.id.durationDown);
		afterDown = (ImageView)findViewById(R.id.afterDown);
		beforeDown = (ImageView)findViewById(R.id.beforeDown);

		periodHandUp = findViewById(R.id.clickPeriodUp);
		durationHandUp = findViewById(R.id.clickDurationUp);
		afterHandUp = findViewById(R.id.clickAfterUp);
		beforeHandUp = findViewById(R.id.clickBeforeUp);

		periodHandDown = findViewById(R.id.clickPeriodDown);
		durationHandDown = findViewById(R.id.clickDurationDown);
		afterHandDown = findViewById(R.id.clickAfterDown);
		beforeHandDown = findViewById(R.id.clickBeforeDown);

		notificationOnOff = findViewById(R.id.clickNotificationOnOff);
		notificationRemoveOnOff = findViewById(R.id.clickNotificationRemoveOnOff);

		txtPeriod = (ScaledTextView)findViewById(R.id.txtPeriod);
		txtDuration = (ScaledTextView)findViewById(R.id.txtDuration);
		txtAfter = (ScaledTextView)findViewById(R.id.txtAfter);
		txtBefore = (ScaledTextView)findViewById(R.id.txtBefore);

		txtRepeats = new ScaledTextView[5];
		txtRepeats[0] = (ScaledTextView)findViewById(R.id.txtRepeat1);
		txtRepeats[1] = (ScaledTextView)findViewById(R.id.txtRepeat2);
		txtRepeats[2] = (ScaledTextView)findViewById(R.id.txtRepeat3);
		txtRepeats[3] = (ScaledTextView)findViewById(R.id.txtRepeat4);
		txtRepeats[4] = (ScaledTextView)findViewById(R.id.txtRepeat5);

		arrowsRepeatUp = new ImageView[5];
		arrowsRepeatUp[0] = (ImageView)findViewById(R.id.arrUp2_1);
		arrowsRepeatUp[1] = (ImageView)findViewById(R.id.arrUp2_2);
		arrowsRepeatUp[2] = (ImageView)findViewById(R.id.arrUp2_3);
		arrowsRepeatUp[3] = (ImageView)findViewById(R.id.arrUp2_4);
		arrowsRepeatUp[4] = (ImageView)findViewById(R.id.arrUp2_5);

		arrowsRepeatDown = new ImageView[5];
		arrowsRepeatDown[0] = (ImageView)findViewById(R.id.arrDown2_1);
		arrowsRepeatDown[1] = (ImageView)findViewById(R.id.arrDown2_2);
		arrowsRepeatDown[2] = (ImageView)findViewById(R.id.arrDown2_3);
		arrowsRepeatDown[3] = (ImageView)findViewById(R.id.arrDown2_4);
		arrowsRepeatDown[4] = (ImageView)findViewById(R.id.arrDown2_5);

		arrowsRepeatHandUp = new View[5];
		arrowsRepeatHandUp[0] = findViewById(R.id.clickUp2_1);
		arrowsRepeatHandUp[1] = findViewById(R.id.clickUp2_2);
		arrowsRepeatHandUp[2] = findViewById(R.id.clickUp2_3);
		arrowsRepeatHandUp[3] = findViewById(R.id.clickUp2_4);
		arrowsRepeatHandUp[4] = findViewById(R.id.clickUp2_5);

		arrowsRepeatHandDown = new View[5];
		arrowsRepeatHandDown[0] = findViewById(R.id.clickDown2_1);
		arrowsRepeatHandDown[1] = findViewById(R.id.clickDown2_2);
		arrowsRepeatHandDown[2] = findViewById(R.id.clickDown2_3);
		arrowsRepeatHandDown[3] = findViewById(R.id.clickDown2_4);
		arrowsRepeatHandDown[4] = findViewById(R.id.clickDown2_5);

		// Binds one up and one down RepeatArrowClicker to each of the five repeat slots, using the
		// slot index as the clicker id.
		for (int i = 0; i < arrowsRepeatUp.length; i++)
		{
			RepeatArrowClicker click = new RepeatArrowClicker(i, true);
			regTouchHandler(arrowsRepeatHandUp[i], arrowsRepeatUp[i], click);

			click = new RepeatArrowClicker(i, false);
			regTouchHandler(arrowsRepeatHandDown[i], arrowsRepeatDown[i], click);
		}

		txtSortRule = (ScaledTextView)findViewById(R.id.txtSordRule);
		txtWordCount = (ScaledTextView)findViewById(R.id.txtWordCount);
		txtFont = (ScaledTextView)findViewById(R.id.txtFont);
		txtLang = (ScaledTextView)findViewById(R.id.txtLang);

		imgReset = (ImageView)findViewById(R.id.imgReset);

		ImageView btnBackground = (ImageView)findViewById(R.id.btnBackground);

		if (btnBackground != null)
			regTouchBtn(btnBackground, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBackgroundChooser();
				}
			});

		// Reset order matters. The defaults are written first, then DBWorker reparses its settings
		// and translation state, and only then is the field re-fetched, so the labels drawn at the
		// end show the new values.
		regTouchBtn(imgReset, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				settings.reset();

				DBWorker.getInstance().reparseSettings();
				DBWorker.getInstance().resetTranslateParsing();
                settings = DBWorker.getInstance().getSettings();

				boolean defaultUk = false;

				// The locale tag is overwritten with "fr" only when the device language code is
				// "en" or "us"; for any other language the stored tag is left unchanged.
				Locale locale = Locale.getDefault();
				if (locale.getLanguage().equals("en") || locale.getLanguage().equals("us"))
					defaultUk = true;

				if (defaultUk)
					SettingsManager.setValue(v.getContext(), SettingsManager.TAG_LOCALE, "fr");

				// Context.deleteFile just returns false when no custom background file exists, so
				// reset also works when none was ever chosen.
				deleteFile(getString(R.string.cutsom_background_filename));
				updateBg();

				fullUpdateUI();
			}
		});

		// Sort rule arrows. showRule also redraws the word count, so both labels update together.
		regTouchHandler(arrowHandUp1, arrowUp1, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.ruleUp();
				showRule();
			}
		});
		regTouchHandler(arrowHandDown1, arrowDown1, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.ruleDown();
				showRule();
			}
		});

		regTouchHandler(arrowHandUp2, arrowUp2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.wordsUp();
				showWordCount();
			}
		});
		regTouchHandler(arrowHandDown2, arrowDown2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.wordsDown();
				showWordCount();
			}
		});

		// Font colour is stepped through DBWorker rather than the settings field, and showFont
		// reads the new name and colour tag back.
		regTouchHandler(arrowHandUp3, arrowUp3, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBWorker.getInstance().fontColorUp();
				showFont();
			}
		});
		regTouchHandler(arrowHandDown3, arrowDown3, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBWorker.getInstance().fontColorDown();
				showFont();
			}
		});

		regTouchHandler(arrowHandUp4, arrowUp4, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Translation parsing is reset after each language change so it is redone for the
				// newly selected language.
				DBWorker.getInstance().langUp();
				DBWorker.getInstance().resetTranslateParsing();
				showLang();
			}
		});
		regTouchHandler(arrowHandDown4, arrowDown4, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBWorker.getInstance().langDown();
				DBWorker.getInstance().resetTranslateParsing();
				showLang();
			}
		});

		// Pressing resets the delay to 500 and posts the loop at once, so the first step happens
		// immediately. Releasing removes the pending callback, which ends the loop.
		regTouchHandler(periodHandUp, periodUp, new OnTouchListener() {
			@Override
			public void onDown(View v) {
				animation_time = 500;
				_handler.post(onMessagePeriodUp);
			}

			@Override
			public void onUp(View v) {
				_handler.removeCallbacks(onMessagePeriodUp);
			}
		});

		regTouchHandler(periodHandDown, periodDown, new OnTouchListener() {
			@Override
			public void onDown(View v) {
				animation_time = 500;
				_handler.post(onMessagePeriodDown);
			}

			@Override
			public void onUp(View v) {
				_handler.removeCallbacks(onMessagePeriodDown);
			}
		});

		regTouchHandler(durationHandUp, durationUp, new OnTouchListener() {
			@Override
			public void onDown(View v) {
				animation_time = 500;
				_handler.post(onMessageDurationUp);
			}

			@Override
			public void onUp(View v) {
				_handler.removeCallbacks(onMessageDurationUp);
			}
		});

		regTouchHandler(durationHandDown, durationDown, new OnTouchListener() {
			@Override
			public void onDown(View v) {
				animation_time = 500;
				_handler.post(onMessageDurationDown);
			}

			@Override
			public void onUp(View v) {
				_handler.removeCallbacks(onMessageDurationDown);
			}
		});

		// The on/off toggles use a plain click, not a hold. The label shows the "off" string
		// whenever getMessagePeriod returns 0 or less.
		notificationOnOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				settings.switchMessageState();
				showPeriodTime();
			}
		});

		notificationRemoveOnOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				settings.switchMessageRemoveState();
				showDurationTime();
			}
		});

		//after

		regTouchHandler(afterHandUp, afterUp, new OnTouchListener() {
			@Override
			public void onDown(View v) {
				animation_time = 500;
				// Resetting the step here makes the first step of every press exactly one minute.
				// Snapping to five-minute multiples only begins from the second step.
				time_delta = 60*1000;
				_handler.post(onMessageAfterUp);
			}

			@Override
			public void onUp(View v) {
				_handler.removeCallbacks(onMessageAfterUp);
			}
		});

		regTouchHandler(afterHandDown, afterDown, new OnTouchListener() {
			@Override
			public void onDown(View v) {
				animation_time = 500;
				time_delta = 60*1000;
				_handler.post(onMessageAfterDown);
			}

			@Override
			public void onUp(View v) {
				_handler.removeCallbacks(onMessageAfterDown);
			}
		});

		//before

		regTouchHandler(beforeHandUp, beforeUp, new OnTouchListener() {
			@Override
			public void onDown(View v) {
				animation_time = 500;
				// Same one-minute first step as the after arrows, since both pairs share the
				// time_delta field.
				time_delta = 60*1000;
				_handler.post(onMessageBeforeUp);
			}

			@Override
			public void onUp(View v) {
				_handler.removeCallbacks(onMessageBeforeUp);
			}
		});

		regTouchHandler(beforeHandDown, beforeDown, new OnTouchListener() {
			@Override
			public void onDown(View v) {
				animation_time = 500;
				time_delta = 60*1000;
				_handler.post(onMessageBeforeDown);
			}

			@Override
			public void onUp(View v) {
				_handler.removeCallbacks(onMessageBeforeDown);
			}
		});

		setupBg();

		fullUpdateUI();
	}

	/**
	 * Click listener for one repeat slot. id selects the slot from 0 to 4, and isUp chooses
	 * between repeatUp and repeatDown. After either call, all five repeat labels are redrawn.
	 */
	public class RepeatArrowClicker implements View.OnClickListener
	{
		private int id;
		private boolean isUp;

		public RepeatArrowClicker(int id, boolean isUp)
		{
			this.id = id;
			this.isUp = isUp;
		}

		@Override
		public void onClick(View v) {
			if (isUp)
				settings.repeatUp(id);
			else
				settings.repeatDown(id);

			showRepeatTimes();
		}
	}

	/**
	 * Hold loop body: apply one step, redraw, shrink the delay, then repost itself. It keeps
	 * running until onUp or onStop removes it from the Handler.
	 */
	private final Runnable onMessagePeriodUp = new Runnable() {
		@Override
		public void run() {

			settings.messagePeriodUp();
			showPeriodTime();

			if (animation_time > 50)
				animation_time = (int)(animation_time * 0.9f);

			_handler.postDelayed(this, animation_time);
		}
	};
	private final Runnable onMessagePeriodDown = new Runnable() {
		@Override
		public void run() {

			settings.messagePeriodDown();
			showPeriodTime();

			if (animation_time > 50)
				animation_time = (int)(animation_time * 0.9f);

			_handler.postDelayed(this, animation_time);
		}
	};

	private final Runnable onMessageDurationUp = new Runnable() {
		@Override
		public void run() {

			settings.messageDurationUp();
			showDurationTime();

			if (animation_time > 50)
				animation_time = (int)(animation_time * 0.9f);

			_handler.postDelayed(this, animation_time);
		}
	};
	private final Runnable onMessageDurationDown = new Runnable() {
		@Override
		public void run() {

			settings.messageDurationDown();
			showDurationTime();

			if (animation_time > 50)
				animation_time = (int)(animation_time * 0.9f);

			_handler.postDelayed(this, animation_time);
		}
	};

	private final Runnable onMessageAfterUp = new Runnable() {
		@Override
		public void run() {
			settings.messageAfterUp(time_delta);

			showAfterTime();

			if (animation_time > 50)
				animation_time = (int)(animation_time * 0.9f);

			// next step lands on a 5-minute boundary
			long current = settings.getMessageAfterTime();
			// Worked example: a current value of 420000 ms (7 min) leaves a remainder of 120000,
			// giving a delta of 180000, the distance up to 600000. At exactly 600000 the remainder
			// is 0, so the delta is a full 300000.
			time_delta = 5*60*1000 - current%(5*60*1000);

			_handler.postDelayed(this, animation_time);
		}
	};

	private final Runnable onMessageAfterDown = new Runnable() {
		@Override
		public void run() {
			// The step uses the delta computed on the previous run; the new delta is derived only
			// after this step, from the updated value.
			settings.messageAfterDown(time_delta);
			showAfterTime();

			if (animation_time > 50)
				animation_time = (int)(animation_time * 0.9f);

			long current = settings.getMessageAfterTime();
			// Distance down to the previous five-minute multiple. For 420000 ms the delta is
			// 120000, which reaches 300000. An exact multiple such as 600000 gives a remainder of
			// 0, so a full 300000 is used instead.
			time_delta = current%(5*60*1000) != 0 ? current%(5*60*1000) : 5*60*1000;

			_handler.postDelayed(this, animation_time);
		}
	};

	/**
	 * Mirrors onMessageAfterUp but steps and reads the before time and redraws txtBefore.
	 */
	private final Runnable onMessageBeforeUp = new Runnable() {
		@Override
		public void run() {
			settings.messageBeforeUp(time_delta);

			showBeforeTime();

			if (animation_time > 50)
				animation_time = (int)(animation_time * 0.9f);

			long current = settings.getMessageBeforeTime();
			// Same rounding as the after loop: 420000 gives 180000, and an exact multiple gives
			// 300000.
			time_delta = 5*60*1000 - current%(5*60*1000);

			_handler.postDelayed(this, animation_time);
		}
	};

	private final Runnable onMessageBeforeDown = new Runnable() {
		@Override
		public void run() {
			settings.messageBeforeDown(time_delta);
			showBeforeTime();

			if (animation_time > 50)
				animation_time = (int)(animation_time * 0.9f);

			long current = settings.getMessageBeforeTime();
			// Same downward rounding as the after loop: the remainder, or 300000 when the value is
			// already a multiple of five minutes.
			time_delta = current%(5*60*1000) != 0 ? current%(5*60*1000) : 5*60*1000;

			_handler.postDelayed(this, animation_time);
		}
	};

	/**
	 * Opens the system content chooser filtered to image MIME types. The result returns to
	 * onActivityResult under PICK_PHOTO_FOR_BACKGROUND.
	 */
	public void pickImage()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_PHOTO_FOR_BACKGROUND);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for other request codes, cancelled picks and a null data intent are ignored.
		if (requestCode == PICK_PHOTO_FOR_BACKGROUND && resultCode == RESULT_OK) {

			if (data != null) {
				try {
					// Copies the picked content in 4096-byte chunks into the app-private file
					// named by the resource string. MODE_PRIVATE replaces any earlier file.
					InputStream inputStream = getContentResolver().openInputStream(data.getData());

					String FILENAME = getString(R.string.cutsom_background_filename);
					FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);

					int bufferSize = 4096;
					byte[] buffer = new byte[bufferSize];
					while (true) {
						int len = inputStream.read(buffer);
						if (len == -1) break;
						fos.write(buffer, 0, len);
					}

					fos.close();
					inputStream.close();
					// The background flag is set only after the copy finishes. Any exception on
					// the way is printed, and both the flag and the background stay as they were.
					SettingsManager.setValue(this, SettingsManager.TAG_SET_BG, true);

					updateBg();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Dialog with three buttons. Choose starts the picker, reset deletes the custom file and
	 * redraws the background, and cancel only closes the dialog.
	 */
	protected void showBackgroundChooser()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_bg);

		Button btnChoose = (Button)dialog.findViewById(R.id.btnChoose);
		btnChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage();
				dialog.dismiss();
			}
		});

		Button btnReset = (Button)dialog.findViewById(R.id.btnReset);
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteFile(getString(R.string.cutsom_background_filename));
				updateBg();

				dialog.dismiss();
			}
		});

		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Removes all eight hold loops so none keeps stepping and reposting once the screen stops,
	 * even if its onUp was never delivered.
	 */
	@Override
	public void onStop() {
		super.onStop();

		_handler.removeCallbacks(onMessagePeriodUp);
		_handler.removeCallbacks(onMessagePeriodDown);
		_handler.removeCallbacks(onMessageDurationUp);
		_handler.removeCallbacks(onMessageDurationDown);
		_handler.removeCallbacks(onMessageAfterUp);
		_handler.removeCallbacks(onMessageAfterDown);
		_handler.removeCallbacks(onMessageBeforeUp);
		_handler.removeCallbacks(onMessageBeforeDown);
	}

	private void showRule()
	{
		// sortType is used directly as an index into Settings.ruleNames, so it must stay within
		// that array's bounds.
		int sortRule = settings.sortType;
		txtSortRule.setText(Settings.ruleNames[sortRule]);

		showWordCount();
	}

	private void showWordCount()
	{
		int count = settings.getWordCount();
		// Concatenating with an empty string turns the count into a String before it is passed to
		// setText.
		txtWordCount.setText("" + count);
	}

	private void showLang()
	{
		String lang = DBWorker.getInstance().getCurrLangName();
		txtLang.setText(lang);
	}

	private void showFont()
	{
		String colorName = DBWorker.getInstance().getCurrFontColorName();
		txtFont.setText(colorName);

		// A missing or empty font colour tag falls back to white. Color.parseColor throws
		// IllegalArgumentException for any tag it cannot parse.
		String tag = SettingsManager.getString(this, SettingsManager.TAG_FONT_COLOR);

		if (tag == null || tag.length() == 0)
			tag = "#FFFFFF";

		txtFont.setTextColor(Color.parseColor(tag));
	}

	private void showRepeatTimes()
	{
		for (int i = 0; i < 5; i++)
			txtRepeats[i].setText(settings.getRepeat(i));
	}

	private void showPeriodTime()
	{
		int count = settings.getMessagePeriod();

		// Only a positive period is shown in minutes; zero or a negative value shows the "off"
		// string.
		if (count > 0)
			txtPeriod.setText(count + " " + getString(R.string.minutes));
		else
			txtPeriod.setText(getString(R.string.off));
	}

	private void showDurationTime()
	{
		int count = settings.getMessageDuration();

		if (count > 0)
			txtDuration.setText(count + " " + getString(R.string.seconds));
		else
			txtDuration.setText(getString(R.string.off));
	}

	private void showAfterTime()
	{
		// The stored time is in ms. Dividing by 60000 keeps whole minutes, which are shown as
		// HH:MM: 27900000 ms is 465 minutes, shown as "07:45".
		long m = settings.getMessageAfterTime() / 60000;
		String time = String.format("%02d:%02d", m/60, m%60);
		txtAfter.setText(time);
	}

	private void showBeforeTime()
	{
		long m = settings.getMessageBeforeTime() / 60000;
		String time = String.format("%02d:%02d", m/60, m%60);
		txtBefore.setText(time);
	}

	/**
	 * Redraws every label from current state; called at the end of onCreate and after a reset.
	 * showRule already draws the word count, so that label is set twice.
	 */
	public void fullUpdateUI()
	{
		showRule();
		showWordCount();
		showFont();
		showLang();
		showRepeatTimes();
		showPeriodTime();
		showDurationTime();
		showAfterTime();
		showBeforeTime();
	}
}
