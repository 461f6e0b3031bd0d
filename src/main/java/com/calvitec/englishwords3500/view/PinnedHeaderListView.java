package com.calvitec.englishwords3500.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that draws the header of the section at the top over the list. The adapter tells the
 * header state of the first visible row: 0 hidden, 1 shown at the top, 2 pushed up by the next
 * section's first row.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter adapter;
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        // The pinned header replaces the top fading edge.
        if (headerView != null)
            setFadingEdgeLength(0);
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        super.setAdapter(listAdapter);
        adapter = (PinnedHeaderAdapter) listAdapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int firstVisibleItem) {
        if (headerView == null || adapter == null)
            return;
        int top = 0;
        int alpha = MAX_ALPHA;
        switch (adapter.getPinnedHeaderState(firstVisibleItem)) {
            case 0:
                headerVisible = false;
                return;
            case 2:
                // The first row is the last one of its section: once its bottom is above the
                // header's height, the header moves up with it and fades.
                View firstView = getChildAt(0);
                if (firstView != null && firstView.getBottom() < headerHeight) {
                    top = firstView.getBottom() - headerHeight;
                    alpha = MAX_ALPHA * (headerHeight + top) / headerHeight;
                }
                break;
        }
        adapter.configurePinnedHeader(headerView, firstVisibleItem, alpha);
        if (headerView.getTop() != top)
            headerView.layout(0, top, headerWidth, headerHeight + top);
        headerVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible)
            drawChild(canvas, headerView, getDrawingTime());
    }
}
