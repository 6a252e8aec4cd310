/*
 * setViewPager registers the indicator as the pager's page listener and builds one ImageView per
 * page. onPageSelected resizes and reselects the icons, and all three callbacks are then
 * forwarded. refresh has to be called again whenever the adapter's page count or icons change.
 */
package ru.privara.privara.ui.custom_view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A centred row of page icons, one per page of a ViewPager whose adapter is a PageCountProvider.
 * The current page's icon is selected and drawn at activeSize, the others at inactiveSize. The
 * pager's page callbacks are passed on to the listener set with setOnPageChangeListener.
 */
public class IconPageIndicator extends LinearLayout implements PagerChangeListener {

    /**
     * Pixel sizes read by refresh and select. They start at 0, so they must be set before
     * setViewPager for the icons to show.
     */
    public int activeSize;
    public int inactiveSize;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public IconPageIndicator(Context context) {
        this(context, null);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        // Removes this from the old pager, so switching pagers doesn't leave it receiving the
        // callbacks of both.
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(this);
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        refresh();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null)
            return;
        // The adapter has to implement PageCountProvider, or this cast throws.
        PageCountProvider provider = (PageCountProvider) adapter;
        for (int i = 0; i < provider.getCount(); i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(provider.getIconResId(i));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(icon, new LayoutParams(inactiveSize, inactiveSize));
        }
        // Marks the pager's current page, so the row is right before any page change arrives.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            boolean selected = i == position;
            int size = selected ? activeSize : inactiveSize;
            getChildAt(i).setSelected(selected);
            // New layout params on every child trigger a relayout with the new sizes.
            getChildAt(i).setLayoutParams(new LayoutParams(size, size));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The icons are updated before the listener is told, so it sees the new selection.
        select(position);
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
