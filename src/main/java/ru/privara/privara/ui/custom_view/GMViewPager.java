/*
 * onMeasure asks every attached page for its natural height, takes the tallest, caps it at
 * maxHeight and measures the pager at exactly that height.
 */
package ru.privara.privara.ui.custom_view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that takes the height of its tallest page, at most maxHeight, so that it can sit
 * inside a scroll view (which measures it with an unspecified height).
 */
public class GMViewPager extends ViewPager {

    private int maxHeight = Integer.MAX_VALUE;

    public GMViewPager(Context context) {
        super(context);
    }

    public GMViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeigth(int maxHeight) {
        this.maxHeight = maxHeight;
        // Requests a new layout so the new cap takes effect at once.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified height lets each page report its full content height; the width spec
            // is passed through unchanged.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, child.getMeasuredHeight());
        }
        // Example: pages of 300 and 450 px with maxHeight 400 give 400; with no pages the height
        // is 0.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(height, maxHeight), MeasureSpec.EXACTLY));
    }
}
