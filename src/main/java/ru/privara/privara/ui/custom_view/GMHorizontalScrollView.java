/*
 * Horizontal scroll view that forwards each horizontal scroll change to an OnGMScrollListener and
 * detects a stop by polling. scrollCheckRunnable compares the current scrollX with the value
 * stored by its previous run. If they match it reports the scroll finished; otherwise it stores
 * the new value and reposts itself 20 ms later. Both the runnable and lastScrollX are public.
 */
package ru.privara.privara.ui.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class GMHorizontalScrollView extends HorizontalScrollView {

    public Runnable scrollCheckRunnable = new Runnable() {
        @Override
        public final void run() {
            int scrollX = getScrollX();
            // While lastScrollX is still -1, a run at any other position stores that position and
            // polls again instead of reporting.
            if (lastScrollX - scrollX == 0) {
                if (listener != null)
                    listener.onScrollFinished(GMHorizontalScrollView.this);
            }
            else {
                lastScrollX = scrollX;
                postDelayed(scrollCheckRunnable, 20);
            }
        }
    };
    public int lastScrollX = -1;
    private OnGMScrollListener listener;

    public GMHorizontalScrollView(Context context) {
        super(context);
    }

    public GMHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GMHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the horizontal offsets reach the listener; the vertical values are dropped.
        if (listener != null)
            listener.onScrolled(this, l, oldl);
    }

    public void setOnGMScrollListener(OnGMScrollListener listener) {
        this.listener = listener;
    }
}
