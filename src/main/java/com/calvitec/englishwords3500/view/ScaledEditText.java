/*
 * An editable text field that draws its own text at the largest size that fits. On every onDraw,
 * calcSize starts the custom paint at a size ceiling and shrinks it until the text, plus a margin
 * of a twentieth of the view on each side, fits. It then lays out one start point per character.
 * Each character is drawn with the base, red or green paint, chosen by the three colour flags that
 * the make methods set before requesting a redraw. The ceiling is the larger of a dimension
 * resource and the layout's text size, and the stored gravity decides horizontal placement.
 * Watchers added through this class are remembered so they can be detached together.
 */
package com.calvitec.englishwords3500.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.calvitec.englishwords3500.R;

import java.util.ArrayList;

public class ScaledEditText extends EditText{


    /**
     * One single-character string per character of the current text, rebuilt by every calcSize;
     * null until the first draw.
     */
    private String[] letters;
    /**
     * Baseline start point for each entry of letters, at the same index.
     */
    private Point[] letterPositions;
    /**
     * Largest text size in sp that calcSize starts shrinking from; the constructor replaces this
     * default.
     */
    private int maxTextSize = 50;
    private Paint paint;
    private Paint redPaint;
    private Paint greenPaint;
    /**
     * Baseline origin of the whole string, set by calcSize from the text bounds and gravity.
     */
    private Point textPosition = new Point();
    private int gravity = Gravity.CENTER;

    public boolean isLastRed() {
        return isLastRed;
    }

    /**
     * Affects only the final character, and onDraw gives both all-green and all-red precedence
     * over it.
     */
    public void makeLastRed(boolean isRed){
        this.isLastRed = isRed;
        invalidate();
    }

    private boolean isLastRed = false;

    public boolean isAllGreen() {
        return isAllGreen;
    }

    /**
     * Turning green on clears red, so these setters never leave both whole-text colours on;
     * turning green off leaves red unchanged.
     */
    public void makeAllGreen(boolean isGreen){
        this.isAllGreen = isGreen;
        if (isAllGreen)
            isAllRed = false;
        invalidate();
    }

    private boolean isAllGreen = false;

    public boolean isAllRed() {
        return isAllRed;
    }

    /**
     * Mirror of makeAllGreen: turning red on clears green.
     */
    public void makeAllRed(boolean isRed){this.isAllRed = isRed;
        if (isAllRed)
            isAllGreen = false;
        invalidate();}

    private boolean isAllRed = false;

    public ScaledEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The dimension comes in pixels and is turned into sp so it can be compared with the
        // layout size; e.g. 60 px at scaledDensity 2 gives 30 sp.
        maxTextSize = (int) pixelsToSp(context, getResources().getDimension(R.dimen.custom_text_size));
        float spTextSizeXml = pixelsToSp(context, getTextSize());
        if (maxTextSize < spTextSizeXml)
            maxTextSize = (int) spTextSizeXml;
        // The field default is assigned after EditText has applied the layout's gravity, so that
        // gravity is read again here.
        TypedArray gravityArray = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.gravity });
        gravity = gravityArray.getInt(0, gravity);
        gravityArray.recycle();

        paint = new Paint();
        paint.setColor(getTextColors().getDefaultColor());
        paint.setTextSize(spToPx(context, maxTextSize));
        paint.setAntiAlias(true);
        // The asset font is loaded only outside the layout editor preview.
        if (!this.isInEditMode())
        {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "gnuolane.ttf");
            paint.setTypeface(tf);
        }
        // Both coloured paints copy the base paint, font included, so only their colour differs;
        // calcSize copies the base paint's size into them on each draw.
        redPaint = new Paint(paint);
        redPaint.setColor(Color.RED);
        greenPaint = new Paint(paint);
        greenPaint.setColor(Color.GREEN);

        // A tap moves the cursor to the end of the text.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(getText().length());
            }
        });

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
        // onDraw paints with this paint rather than through the superclass, so the colour must be
        // copied here; the red and green paints keep their own colours.
        this.paint.setColor(color);
    }

    /**
     * Starts at maxTextSize and lowers the size 1 sp at a time until the bounds plus the padding
     * fit. For example, a 400x100 px view gives paddings of 20 and 5, so the text box may be at
     * most 360 wide and 90 high.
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
        // Draw text in center
        redPaint.setTextSize(paint.getTextSize());
        greenPaint.setTextSize(paint.getTextSize());

        // Centres the measured box vertically, with y as the baseline. bounds.top is negative
        // above the baseline, so subtracting it moves the baseline down; e.g. height 100, top -30
        // and box height 40 give 50 + 30 - 20 = 60.
        textPosition.y = getHeight() / 2 - bounds.top - bounds.height() / 2;
        // Only the horizontal part of the gravity counts: centred, left, or else right.
        int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontalGravity == Gravity.CENTER_HORIZONTAL)
        {
            // Centres the box horizontally; subtracting bounds.left cancels the glyphs' own left
            // offset.
            textPosition.x = getWidth() / 2 - bounds.left - bounds.width() / 2;
        }
        else if (horizontalGravity == Gravity.LEFT)
        {
            // The ink starts one padding in from the left edge.
            textPosition.x =  (paddingW - bounds.left);

        }
        else
            textPosition.x = getWidth() -  paddingW  - bounds.left - bounds.width();

        // get the positions of each letter of textview
        // we should place each letter separately to handle
        // some complicated glyphs
        letters = new String[str.length()];
        letterPositions = new Point[str.length()];
        // Walks the characters left to right, starting at the string origin and advancing by each
        // measured width.
        float currX = textPosition.x;
        for (int i = 0; i < str.length(); i++)
        {
            letters[i] = "" + str.charAt(i);
            float wCurr = paint.measureText(letters[i], 0, 1);


            letterPositions[i] = new Point();
            letterPositions[i].x = (int) currX;
            letterPositions[i].y = textPosition.y;
            if (i < str.length() - 1)
            {
                // The pair's width minus the two single widths is the spacing the font applies
                // between them, and its absolute value is added as a gap. For example, widths of
                // 10 and 12 with a pair width of 20 give a margin of -2, so x advances 2 + 10 =
                // 12.
                float wNext = paint.measureText("" + str.charAt(i+1), 0, 1);
                float wCurrNext = paint.measureText(letters[i] + str.charAt(i+1), 0, 2);
                float margin = (wCurrNext - wNext - wCurr);
                float whiteSpace = Math.abs(margin);
                currX += whiteSpace;
            }
            currX += wCurr;
        }
    }

    @Override
    public void setGravity(int g)
    {
        super.setGravity(g);
        // Stored because calcSize reads only this field, so gravity changes made after
        // construction take effect.
        this.gravity = g;
    }


    /**
     *
     * @param context Context
     * @param px pixel value
     * @return sp unit
     */
    public static float pixelsToSp(Context context, float px) {
        // scaledDensity includes the user's font scale; e.g. 48 px at 3.0 is 16 sp.
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }

    public static float spToPx(Context context, float sp)
    {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Inverse of pixelsToSp; e.g. 16 sp at 3.0 is 48 px.
        return sp * scaledDensity;
    }

    /**
     * Every watcher passed to addTextChangedListener, in the order added.
     */
    private ArrayList<TextWatcher> watchers = new ArrayList<>();

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        this.watchers.add(watcher);
    }

    public void removeTextChangedListeners(){
        // Detaches each remembered watcher from the view.
        for (int i =0; i < watchers.size(); i++)
            this.removeTextChangedListener(watchers.get(i));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Size and positions are redone on every draw, so they follow the latest text and view
        // size. The superclass onDraw is not called, so only the characters drawn here appear.
        calcSize();
        if (letters != null)
        {
            for (int i=0; i < letters.length; i++)
            {
                Point _textPosition = letterPositions[i];
                // Precedence is all green, then all red, then a red last character, otherwise the
                // base paint.
                if (isAllGreen)
                    canvas.drawText(letters[i], _textPosition.x, _textPosition.y, greenPaint);
                else if (isAllRed)
                    canvas.drawText(letters[i], _textPosition.x, _textPosition.y, redPaint);
                else if(isLastRed && i == letters.length - 1)
                    canvas.drawText(letters[i], _textPosition.x, _textPosition.y, redPaint);
                else
                    canvas.drawText(letters[i], _textPosition.x, _textPosition.y, paint);
            }
        }

    }
}
