/*
 * Screen behaviour shared by the app's activities: it loads a custom typeface, records the
 * foreground activity in MyApplication, and stops the tray notification while a screen is showing.
 * On pause, it restarts the notification when notification categories are stored in settings.
 * Subclasses call setupBg after setContentView to bind the background view and wire the back
 * button, which either finishes this screen or starts a given activity. Image and text buttons get
 * touch listeners that tint while pressed and fire only if the finger lifts inside the view; all
 * of them share one hitRect. The back key replays a synthetic release on the back button, so it
 * follows whatever handler setupBg or setBack installed.
 */
package com.calvitec.englishwords3500;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.view.BackgroundView;
import com.calvitec.englishwords3500.view.ScaledTextView;

public class BaseActivity extends Activity {

	public static interface BackListener {
	    void backListener();
	}
	
	/**
	 * When false, onKeyDown hands the back key to the default Activity handling instead of onBack.
	 */
	protected boolean canGoBack = true;
	
	/**
	 * Shared by every touch listener here, and rewritten on each event before the contains check.
	 * Only right and bottom are set, from the touched view's size, so left and top stay 0 and the
	 * rect covers the view in its own coordinates.
	 */
	private Rect hitRect = new Rect();

	/**
	 * Stays null unless setupBg finds a BackgroundView; onDestroy recycles it only when set, and
	 * updateBg needs it bound first.
	 */
	private BackgroundView bgView;

	private Typeface gnuolane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// applyTypeface hands out this field, so it works only after this onCreate has run.
		gnuolane = Typeface.createFromAsset(getAssets(), "gnuolane.ttf");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bgView != null) {
			bgView.recycle();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.currentActivity = this;
		
        TrayNotification.stopNotification(this.getApplicationContext());
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A missing or empty categories string leaves the notification stopped after onResume
		// stopped it.
		String cats = SettingsManager.getString(this, SettingsManager.TAG_TRAY_NOTIFICATION_CATS);
		if (cats != null && cats.length() > 0) {
			TrayNotification.restartNotification(getApplicationContext());
		}
	}

	public void applyTypeface(TextView tv) {
		tv.setTypeface(gnuolane);
	}

	/**
	 * The cast sits in a try, so a bgImage of another type, which throws ClassCastException, just
	 * leaves bgView null. With this overload the back button finishes with the back animation and
	 * returns to whatever lies below on the stack.
	 */
	protected void setupBg() {
		try {
			bgView = (BackgroundView) findViewById(R.id.bgImage);
		}
		catch (Exception e) {}
		
		ImageView backBtn = (ImageView) findViewById(R.id.back);
		if (backBtn != null) {
			regTouchBtn(backBtn, new View.OnClickListener() {
				public void onClick(View view) {
					goBack();
				}
			});
		}
	}

	/**
	 * Here the back button does not just finish: it explicitly starts activity c, then finishes
	 * this one.
	 */
	protected void setupBg(final Class<? extends Activity> c) {
		try {
			bgView = (BackgroundView) findViewById(R.id.bgImage);
		}
		catch (Exception e) {}
		setBack(c, null);
	}
	

	/**
	 * The given intent is reused, so its extras reach c; its target class is overwritten with c.
	 */
	protected void setupBg(final Class<? extends Activity> c, final Intent intent) {
		try {
			bgView = (BackgroundView) findViewById(R.id.bgImage);
		}
		catch (Exception e) {}
		setBack(c, null, intent);
	}
	
	/**
	 * The listener runs before navigation starts, so it can save state the next screen reads.
	 */
	protected void setBack(final Class<? extends Activity> c, final BackListener listener) {
		ImageView backBtn = (ImageView) findViewById(R.id.back);
		if (backBtn != null) {
			regTouchBtn(backBtn, new View.OnClickListener() {
				public void onClick(View view) {
					if (listener != null) {
						listener.backListener();
					}
					startActivityBack(getApplicationContext(), c);
					finish();
				}
			});
		}
	}
	
	
	protected void setBack(final Class<? extends Activity> c, final BackListener listener, final Intent intent) {
		ImageView backBtn = (ImageView) findViewById(R.id.back);
		if (backBtn != null) {
			regTouchBtn(backBtn, new View.OnClickListener() {
				public void onClick(View view) {
					if (listener != null) {
						listener.backListener();
					}
					startActivityBack(getApplicationContext(), c, intent);
					finish();
				}
			});
		}
	}

	/**
	 * Drops BackgroundView's cache and forces a new measure and redraw, for example after the
	 * background setting changes.
	 */
	protected void updateBg() {
		bgView.clearCache();
		bgView.requestLayout();
		bgView.invalidate();
	}

	/**
	 * Multiplying by grey 150 scales each colour channel to about 150/255, roughly 59 percent, so
	 * the image darkens while pressed. Returning true consumes every event, so only this listener
	 * decides the click. For a 100x40 button, lifting at (50,20) fires the click, while lifting at
	 * (120,20) or (-5,20) only clears the tint. The view must have a drawable, since d is used
	 * without a check.
	 */
	protected void regTouchBtn(final ImageView view, final View.OnClickListener listener) {
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hitRect.right = v.getWidth();
				hitRect.bottom = v.getHeight();
				int x = (int)event.getX();
				int y = (int)event.getY();
				Drawable d = view.getDrawable();
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					d.setColorFilter(Color.argb(0xff, 150, 150, 150), Mode.MULTIPLY);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (hitRect.contains(x, y))	{
						d.setColorFilter(Color.argb(0xff, 150, 150, 150), Mode.MULTIPLY);
					} else {
						d.setColorFilter(null);
					}
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					d.setColorFilter(null);
					if (hitRect.contains(x, y))	{
						listener.onClick(view);
					}
				} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
					d.setColorFilter(null);
				}
				return true;
			}
		});
	}
	
	/**
	 * Text turns grey on down and move wherever the finger is, and always turns white on release
	 * or cancel.
	 */
	protected void regTouchBtn(final TextView view, final View.OnClickListener listener) {
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hitRect.right = v.getWidth();
				hitRect.bottom = v.getHeight();
				int x = (int)event.getX();
				int y = (int)event.getY();
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setTextColor(Color.argb(0xff, 150, 150, 150));
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					view.setTextColor(Color.argb(0xff, 150, 150, 150));
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					view.setTextColor(Color.argb(0xff, 0xff, 0xff, 0xff));
					if (hitRect.contains(x, y))	{
						listener.onClick(view);
					}
				} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
					view.setTextColor(Color.argb(0xff, 0xff, 0xff, 0xff));
				}
				// Consuming all events means the TextView's own click handling never runs.
				return true;
			}
		});
	}

	protected void showMessage(int id) {
		showMessage(getResources().getString(id));
	}

	protected void showMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * overridePendingTransition applies to the transition started by the finish call just before
	 * it.
	 */
	protected void goBack() {
		finish();
		overridePendingTransition(R.anim.back_to_right, R.anim.back_to_left);
	}

	/**
	 * The synthetic ACTION_UP is placed at (0,0). For any back button with a nonzero size, that
	 * point lies inside hitRect, so the button's touch listener fires its click as a real tap
	 * would. No ACTION_DOWN is sent first, and the UP branch only clears the tint. The layout must
	 * contain the back view, since backBtn is used without a check.
	 */
	protected void onBack() {
		ImageView backBtn = (ImageView) findViewById(R.id.back);
		
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 200;
		float x = 0.0f;
		float y = 0.0f;
		
		int metaState = 0;

		MotionEvent motionEvent = MotionEvent.obtain(
				downTime, 
				eventTime, 
				MotionEvent.ACTION_UP, 
				x, 
				y, 
				metaState
				);		

		backBtn.dispatchTouchEvent(motionEvent);
	} 
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Returning true without calling super stops the default finish, so every back press goes
		// through the button's handler.
		if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack) {
			onBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	
	/**
	 * Forward navigation uses the to_right and to_left pair, while the startActivityBack variants
	 * use the back_ pair.
	 */
	protected void startActivity(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.to_right, R.anim.to_left);
	}

	protected void startActivityBack(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.back_to_right, R.anim.back_to_left);
	}
	
	/**
	 * The caller's intent is modified in place: its component is replaced by cls before starting.
	 */
	protected void startActivityBack(Context context, Class<?> cls, Intent intent) {
		intent.setClass(context, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.back_to_right, R.anim.back_to_left);
	}
	
	protected void startActivity(Context context, Class<?> cls, Intent intent) {
		intent.setClass(context, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.to_right, R.anim.to_left);
	}

	protected void setUpTitle(int resId) {
		ImageView title = (ImageView) findViewById(R.id.titleText);
		
		if (title != null) {
			title.setImageResource(resId);
			title.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The link stays where the layout put it only when right is false on a large or xlarge screen.
	 * In every other case it is right-aligned. For example, a normal-size phone with right false
	 * still gets right alignment. The ALIGN_PARENT_RIGHT rule needs the link's parent to be a
	 * RelativeLayout, because the params are cast.
	 */
	protected void setUpLink(boolean right) {
		ScaledTextView link = (ScaledTextView) findViewById(R.id.link);
		if (link != null) {
			if (!right && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || 
					(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
				
			} else {
				link.setGravity(Gravity.RIGHT);
				
			    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) link.getLayoutParams();
			    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    link.setLayoutParams(layoutParams);
			    
			}

			// The TextView overload of regTouchBtn supplies the grey-while-pressed text feedback
			// for the link.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://www.wordsapp.example"));
					startActivity(i);
				}
			};
			
			regTouchBtn(link, listener);
			link.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * One dialog serves nested show and hide calls; currProgressCount tracks how many shows are
	 * still open.
	 */
	private Dialog dialog;
	private int currProgressCount;

	/**
	 * Only the first call opens a dialog, so later messages are ignored. With two shows and one
	 * hide, the count is 1 and the dialog stays open; the second hide dismisses it.
	 */
	protected void showProgressIndicator(String mess) {
		currProgressCount++;
		if (currProgressCount == 1) {
			dialog = ProgressDialog.show(this, getString(R.string.wait), mess, true);
			// Returning true for the back key consumes it, so the user cannot cancel the dialog
			// with back; other keys pass through.
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return KeyEvent.KEYCODE_BACK == keyCode;
				}
			});
		}
	}

	protected void showProgressIndicator(int id) {
		String mess = getString(id);
		showProgressIndicator(mess);
	}



	/**
	 * The count can drop below zero if hide is called more often than show, and then a later show
	 * opens no dialog until the count reaches 1 again. The swallowed exception covers a dialog
	 * that was never created or whose window is already gone.
	 */
	protected void hideProgressIndicator() {
		currProgressCount--;
		if (currProgressCount < 1) {
			try{
				dialog.dismiss();
			}catch(Exception ex){
			}
		}
	}

	protected Context currContext() {
		return this;
	}
	
	////// SOUND
	
	private MediaPlayer mp;

	protected void successSound() {
		playSound(R.raw.ok);
	}

	protected void failSound() {
		playSound(R.raw.cancel);
	}

	/**
	 * The next argument is an asset path, played by playSound(String) after the raw sound
	 * completes.
	 */
	protected void successSound(String next) {
		playSound(R.raw.ok, next);
	}

	protected void failSound(String next) {
		playSound(R.raw.cancel, next);
	}
	
    /**
     * Each call creates a new player in mp and releases it on completion. For example, "a/b.wav"
     * becomes "a/b.mp3": the substring keeps everything up to and including the last dot. Any
     * failure, such as a missing asset, is swallowed and nothing plays. path must be non-null,
     * because endsWith runs before the try.
     */
    protected void playSound(String path) {
    	// wav assets are played from their mp3 counterpart
    	if (path.endsWith("wav")) {
    		path = path.substring(0, path.lastIndexOf(".")+1) + "mp3";
    	}

    	try {
    		mp = new MediaPlayer();
    		AssetFileDescriptor afd = getAssets().openFd(path);
    		mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    		mp.prepare();
    		afd.close();
    		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    			public void onCompletion(MediaPlayer mp) {
    			if (mp != null) mp.release();
    			}
    		});
    		mp.start();
		} catch (Exception e) {

		}
    }
    
    /**
     * MediaPlayer.create returns null when it fails, which play's null check turns into silence.
     */
    protected void playSound(int rawId, String next) {
    	mp = MediaPlayer.create(getApplicationContext(), rawId);
    	play(next);
    }

    protected void playSound(int rawId) {
    	mp = MediaPlayer.create(getApplicationContext(), rawId);
    	play();
    }

	private void play() {
	    if (mp != null) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                if (mp != null) mp.release();
                }
            });
            mp.start();
	    }
	}
    
    /**
     * On completion the raw player is released, and the chained asset sound replaces mp with a new
     * player.
     */
    private void play(final String next) {
	    if (mp != null) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                if (mp != null) mp.release();
                playSound(next);
                }
            });
            mp.start();
	    }
	}
   
	/**
	 * Touches on the handler view, which may be larger than the image, drive the tint on a
	 * separate image. hitRect is sized from the handler, and the click receives the image view.
	 */
	public void regTouchHandler(View handler, final ImageView view, final View.OnClickListener listener) {
		handler.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hitRect.right = v.getWidth();
				hitRect.bottom = v.getHeight();
				int x = (int)event.getX();
				int y = (int)event.getY();
				Drawable d = view.getDrawable();
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					d.setColorFilter(Color.argb(0xff, 150, 150, 150), Mode.MULTIPLY);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (hitRect.contains(x, y))	{
						d.setColorFilter(Color.argb(0xff, 150, 150, 150), Mode.MULTIPLY);
					} else {
						d.setColorFilter(null);
					}
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					d.setColorFilter(null);
					if (hitRect.contains(x, y))	{
						listener.onClick(view);
					}
				} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
					d.setColorFilter(null);
				}
				return true;
			}
		});
	}

	/**
	 * Reports press and release instead of a click, for press-and-hold behaviour.
	 */
	public static interface OnTouchListener {
		void onDown(View view);

		void onUp(View view);
	}

	/**
	 * onDown fires on each down. onUp fires at most once per press, either when the finger slides
	 * out of the handler or on up or cancel, because isPressed is cleared first. Sliding back in
	 * re-tints the image but does not call onDown again. For example, down, move out, move in,
	 * then up gives onDown, then onUp, and nothing on the final up. Each registration keeps its
	 * own isPressed.
	 */
	public void regTouchHandler(View handler, final ImageView view, final OnTouchListener listener) {
		handler.setOnTouchListener(new View.OnTouchListener() {
			private boolean isPressed = false;
			public boolean onTouch(View v, MotionEvent event) {
				hitRect.right = v.getWidth();
				hitRect.bottom = v.getHeight();
				int x = (int)event.getX();
				int y = (int)event.getY();
				Drawable d = view.getDrawable();
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					d.setColorFilter(Color.argb(0xff, 150, 150, 150), Mode.MULTIPLY);
					isPressed = true;
					listener.onDown(view);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (hitRect.contains(x, y))	{
						d.setColorFilter(Color.argb(0xff, 150, 150, 150), Mode.MULTIPLY);
					} else {
						d.setColorFilter(null);
						if (isPressed) {
							isPressed = false;
							listener.onUp(view);
						}
					}
				} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					d.setColorFilter(null);
					if (isPressed) {
						isPressed = false;
						listener.onUp(view);
	         		}
				}
				return true;
			}
		});
	}

}
