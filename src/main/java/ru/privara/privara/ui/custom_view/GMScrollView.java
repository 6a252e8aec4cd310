/*
 * Vertical scroll view that forwards each vertical scroll change to an OnGMScrollListener and
 * reports when scrolling stops. startScrollTracking schedules scrollCheckRunnable. The runnable
 * compares scrollY with the value from its previous run every 20 ms until two readings match, then
 * calls onScrollFinished.
 */
package ru.privara.privara.ui.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class GMScrollView extends ScrollView {

    public Runnable scrollCheckRunnable = new Runnable() {
        @Override
        public final void run() {
            int scrollY = getScrollY();
            if (lastScrollY - scrollY == 0) {
                if (listener != null)
                    listener.onScrollFinished(GMScrollView.this);
            }
            else {
                lastScrollY = scrollY;
                postDelayed(scrollCheckRunnable, 20);
            }
        }
    };
    private OnGMScrollListener listener;

    private int lastScrollY = -1;

    public GMScrollView(Context context) {
        super(context);
    }

    public GMScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GMScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void startScrollTracking() {
        postDelayed(scrollCheckRunnable, 20);
        // The reset happens before the posted check, which runs later on the same thread. The
        // first check therefore compares against -1 and keeps polling unless the position is -1.
        lastScrollY = -1;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null)
            listener.onScrolled(this, t, oldt);
    }

    public void setOnScrollListener(OnGMScrollListener listener) {
        this.listener = listener;
    }
}
