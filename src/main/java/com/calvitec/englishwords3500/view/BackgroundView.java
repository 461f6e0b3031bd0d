package com.calvitec.englishwords3500.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calvitec.englishwords3500.R;
import com.calvitec.englishwords3500.data.Tools;

import java.io.File;

/**
 * Draws a full-view background bitmap, loaded and cropped in onMeasure each time the measured size
 * changes.
 */
public class BackgroundView extends View
{
	private boolean isBlurry = true;
	private Bitmap bg;
	private Rect src, dst;
	private int cachedWidth, cachedHeight;

	public BackgroundView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BackgroundView, 0, 0);

		try
		{
			// Defaults to the blurry image.
			isBlurry = typedArray.getBoolean(R.styleable.BackgroundView_isBgBlurry, true);

		}
		finally
		{
			typedArray.recycle();
		}
	}

	protected String getBackgroundFileName()
	{
		return getContext().getString(R.string.cutsom_background_filename);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Decoding is skipped in the layout editor and when the size is unchanged. clearCache sets
		// -1 to force a reload on the next measure.
		if (!isInEditMode() && (cachedWidth != viewWidth || cachedHeight != viewHeight))
		{
			cachedWidth = viewWidth;
			cachedHeight = viewHeight;

			Bitmap temp = BitmapFactory.decodeResource(getResources(), isBlurry ? R.drawable.bg : R.drawable.bg2);
			boolean isExternalBg = Tools.internalFileExists(getContext(), getBackgroundFileName());
			// A custom file only replaces the blurry background. It is center-cropped to exactly
			// the view size, so the equal-ratio branch below handles it.
			if (isBlurry && isExternalBg)
			{
				File file = getContext().getFileStreamPath(getBackgroundFileName());
				temp = BitmapFactory.decodeFile(file.getAbsolutePath());
				temp = scaleCenterCrop(temp, cachedHeight, cachedWidth);
			}

			float ratio = (float) temp.getHeight() / (float) temp.getWidth();
			float screenRation = (float) viewHeight / (float) viewWidth;

			// Here the image is relatively wider than the view, so it is scaled to view height and
			// the rightmost viewWidth columns are shown. For example, 1000x500 into 720x1280 gives
			// ky 2.56, width 2560 and offset 1840.
			if (ratio < screenRation)
			{// background needs to reduce width
				if (temp.getHeight() != viewHeight)
				{
					float ky = (float) viewHeight / (float) temp.getHeight();
					int targetW = (int) (temp.getWidth() * ky);
					bg = Bitmap.createScaledBitmap(temp, targetW, viewHeight, true);
					temp.recycle();
				}
				else
					bg = temp;

				int offset = bg.getWidth() - viewWidth;
				src = new Rect(offset, 0, viewWidth + offset, viewHeight);
				dst = new Rect(0, 0, viewWidth, viewHeight);
			}
			else if (ratio > screenRation)
			{// background needs to reduce height
				// Here the image is relatively taller, so it is scaled to view width and only the
				// top viewHeight rows are kept.
				if (temp.getWidth() != viewWidth)
				{
					float kx = (float) viewWidth / (float) temp.getWidth();
					int targetH = (int) (temp.getHeight() * kx);
					bg = Bitmap.createScaledBitmap(temp, viewWidth, targetH, true);
					temp.recycle();
				}
				else
					bg = temp;

				src = new Rect(0, 0, viewWidth, viewHeight);
				dst = new Rect(0, 0, viewWidth, viewHeight);
			}
			else
			{
				if (temp.getWidth() != viewWidth)
				{
					bg = Bitmap.createScaledBitmap(temp, viewWidth, viewHeight, true);
					temp.recycle();
				}
				else
				{
					bg = Bitmap.createBitmap(temp);
					temp.recycle();
				}

				src = new Rect(0, 0, viewWidth, viewHeight);
				dst = new Rect(0, 0, viewWidth, viewHeight);
			}
		}

		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * For example, 400x300 into 200x200 takes scale max(0.5, 0.667) = 0.667. The scaled image is
	 * 267x200 with left about -33, so about 33 px are cut from each side.
	 */
	public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth)
	{
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		// Compute the scaling factors to fit the new height and width, respectively.
		// To cover the final image, the final scaling will be the bigger
		// of these two.
		float xScale = (float) newWidth / sourceWidth;
		float yScale = (float) newHeight / sourceHeight;
		float scale = Math.max(xScale, yScale);

		// Now get the size of the source bitmap when scaled
		float scaledWidth = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;

		// Let's find out the upper left coordinates if the scaled bitmap
		// should be centered in the new size give by the parameters
		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;

		// The target rectangle for the new, scaled version of the source bitmap will now
		// be
		RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

		// Finally, we create a new bitmap of the specified size and draw our new,
		// scaled bitmap onto it.
		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, null, targetRect, null);

		return dest;
	}

	public void clearCache()
	{
		cachedWidth = -1;
		cachedHeight = -1;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// bg is only loaded outside edit mode, so drawing is skipped there as well.
		if (!isInEditMode())
			canvas.drawBitmap(bg, src, dst, null);
	}

	/**
	 * The cached size is kept, so a later measure at the same size does not reload bg unless
	 * clearCache was called.
	 */
	public void recycle()
	{
		if (bg != null && !bg.isRecycled())
		{
			bg.recycle();
			bg = null;
		}
	}
}
