/*
 * A read-only text view that draws its string itself at the largest size that fits. On every
 * onDraw, calcSize shrinks the paint from a size ceiling until the text, plus a twentieth of the
 * view on each side, fits. It then places the baseline by height and horizontal gravity. The whole
 * string is drawn in one call, optionally over a grey copy drawn first. That copy is an outline
 * stroke, or a filled backing once disableDrawStroke has been called. Layout attributes decide
 * whether the asset font is used and whether the copy starts on.
 */
package com.calvitec.englishwords3500.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.calvitec.englishwords3500.R;

public class ScaledTextView extends TextView{

    private Paint paint;
    /**
     * Copy of the main paint drawn underneath it; a round-joined grey stroke unless calcSize
     * switches it to fill.
     */
    private Paint paint_overlay;
    private int maxTextSize = 50;
    private Point textPosition = new Point();
    private int gravity = Gravity.CENTER;

    private int _overlayColor = 0xffB2B2B0;
    /**
     * Replaced in the constructor by 1.5 dp rounded to whole pixels.
     */
    private float _strokeWidth = 2;
    /**
     * isDrawStroke only goes from true to false, through disableDrawStroke.
     */
    private boolean isDrawOverlay = false, isDrawStroke = true;
    private boolean applyTypeface;

    public ScaledTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        maxTextSize = (int) pixelsToSp(context, getResources().getDimension(R.dimen.custom_text_size));

        // The typeface is applied unless the layout turns it off; the overlay is drawn only when the
        // layout asks for it.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScaledTextView, 0, 0);
        try {
            applyTypeface = typedArray.getBoolean(R.styleable.ScaledTextView_isApplyTypeface, true);
            isDrawOverlay = typedArray.getBoolean(R.styleable.ScaledTextView_isDrawOverlay, false);
        }finally {
            typedArray.recycle();
        }
        // The field default is assigned after TextView has applied the layout's gravity, so that
        // gravity is read again here.
        TypedArray gravityArray = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.gravity });
        gravity = gravityArray.getInt(0, gravity);
        gravityArray.recycle();

        // The ceiling becomes the larger of the resource size and the layout text size, both
        // compared in sp.
        float spTextSizeXml = pixelsToSp(context, getTextSize());
        if (maxTextSize < spTextSizeXml)
            maxTextSize = (int) spTextSizeXml;

        paint = new Paint();
        paint.setColor(getTextColors().getDefaultColor());
        paint.setTextSize(spToPx(context, maxTextSize));
        paint.setAntiAlias(true);
        if (!this.isInEditMode() && applyTypeface)
        {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "gnuolane.ttf");
            paint.setTypeface(tf);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For example, at density 2 this is 3 px, and at 1.5 it is 2.25, rounded to 2.
        _strokeWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, dm));
        // Copied after the font is set, so the overlay uses the same typeface and starting size.
        paint_overlay = new Paint(paint);
        paint_overlay.setStyle(Paint.Style.STROKE);
        paint_overlay.setStrokeJoin(Paint.Join.ROUND);
        paint_overlay.setStrokeWidth(_strokeWidth);
        paint_overlay.setColor(_overlayColor);
        paint_overlay.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Only the main paint follows the new colour; the overlay keeps its grey.
        this.paint.setColor(color);
    }

    public void setOverlayEnable(boolean isEnable){
        isDrawOverlay = isEnable;
        invalidate();
    }
    public void disableDrawStroke(){
        // No redraw is requested, so the change shows on the next draw.
        this.isDrawStroke = false;
    }
    /**
     * Lowers the size 1 sp at a time from maxTextSize until the text bounds plus a padding of one
     * twentieth of the view on each side fit. It then sets textPosition, using the same vertical
     * centring and horizontal gravity rules as the edit field.
     */
    private void calcSize()
    {
        String str = getText().toString();
        int textSize = maxTextSize;
        paint.setTextSize(spToPx(getContext(), textSize));
        int paddingToSize = 20;
        int paddingW = getWidth() / paddingToSize;
        int paddingH = getHeight() / paddingToSize;

        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);

        while (bounds.width() + paddingW * 2 > getWidth() || bounds.height() + paddingH * 2 > getHeight())
        {
            textSize--;
            paint.setTextSize(spToPx(getContext(), textSize));
            paint.getTextBounds(str, 0, str.length(), bounds);
        }
        if (!isDrawStroke)
        {
            // Fill style with zero width turns the overlay from an outline into a plain filled
            // copy behind the text.
            paint_overlay.setStyle(Paint.Style.FILL);
            paint_overlay.setStrokeWidth(0);
        }
        // Draw text in center
        paint_overlay.setTextSize(paint.getTextSize());
        textPosition.y = getHeight() / 2 - bounds.top - bounds.height() / 2;
        int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontalGravity == Gravity.CENTER_HORIZONTAL)
        {
            textPosition.x = getWidth() / 2 - bounds.left - bounds.width() / 2;
        }
        else if (horizontalGravity == Gravity.LEFT)
        {
            textPosition.x =  paddingW  - bounds.left;

        }
        else
            textPosition.x = getWidth() -  paddingW  - bounds.left - bounds.width();
    }

    @Override
    public void setGravity(int g)
    {
        super.setGravity(g);
        this.gravity = g;
    }


    /**
     *
     * @param context Context
     * @param px pixel value
     * @return sp unit
     */
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }

    public static float spToPx(Context context, float sp)
    {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scaledDensity;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        calcSize();
        if (getText().toString().equals("ch\u00f4\u0309 trong cu\u0340ng")) {
        }
        String text = getText().toString();
        if (isDrawOverlay)
            canvas.drawText(text, textPosition.x, textPosition.y, paint_overlay);
        // The overlay is drawn first, so the main text paints over it.
        canvas.drawText(text, textPosition.x, textPosition.y, paint);

    }
}
