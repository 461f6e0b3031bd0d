/*
 * Draws its text twice in each onDraw: first an outline pass with a grey stroke, or a plain fill
 * pass when the stroke is disabled, then a normal pass on top. The first pass temporarily swaps
 * the paint style and text colour. While it runs, invalidate calls are ignored, so those temporary
 * changes do not schedule another draw.
 */
package com.calvitec.englishwords3500.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

// TextView that draws an outline stroke under its text, unless the stroke is disabled.
public class OverlayTextView extends TextView
{

	public OverlayTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The stroke width is 1.5 dp converted to pixels and rounded; at density 2.0 that is 3 px.
		// This replaces the field default of 2.
		_strokeWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, dm));
	}

	public OverlayTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		_strokeWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, dm));
	}

	public OverlayTextView(Context context)
	{
		super(context);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		_strokeWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, dm));
	}

	/**
	 * True only during the first drawing pass, while the paint and colours are swapped.
	 */
	private boolean _skipInvalidate = false;
	private ColorStateList _overlayColors = ColorStateList.valueOf(0xffb2aeb0);
	private float _strokeWidth = 2F;
	private boolean isDrawStroke = true;

	/**
	 * Takes effect at the next draw, because it does not invalidate the view itself.
	 */
	public void disableDrawStroke()
	{
		isDrawStroke = false;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		_skipInvalidate = true;
		Paint paint = getPaint();

		if (paint != null)
		{
			Paint.Style old_style = paint.getStyle();
			Paint.Join old_join = paint.getStrokeJoin();
			float old_width = paint.getStrokeWidth();

			// Saved so the view's own colours can be restored after the outline pass replaces
			// them.
			ColorStateList old_colors = getTextColors();

			if (isDrawStroke)
			{
				// Set stroke properties
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeWidth(_strokeWidth);

				// Draw outline
				setTextColor(_overlayColors);
				// Anti-aliasing is switched on here and is not restored afterwards.
				paint.setAntiAlias(true);
			}
			else
			{
				// With the stroke off, the first pass just fills the text in its own colour.
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(0);
			}

			super.onDraw(canvas);

			paint.setStyle(old_style);
			paint.setStrokeJoin(old_join);
			paint.setStrokeWidth(old_width);
			// setTextColor normally triggers invalidate, but _skipInvalidate is still true here,
			// so no redraw is queued.
			setTextColor(old_colors);

		}
		// Cleared before the second pass, so later changes redraw the view normally.
		_skipInvalidate = false;
		// The second pass draws the filled text over the outline, using the restored paint and
		// colour.
		super.onDraw(canvas);
	}

	@Override
	public void invalidate(Rect dirty)
	{
		if (_skipInvalidate == false)
		{
			super.invalidate(dirty);
		}
	}

	@Override
	public void invalidate(int l, int t, int r, int b)
	{
		if (_skipInvalidate == false)
		{
			super.invalidate(l, t, r, b);
		}
	}

	@Override
	public void invalidate()
	{
		if (_skipInvalidate == false)
		{
			super.invalidate();
		}
	}
}
