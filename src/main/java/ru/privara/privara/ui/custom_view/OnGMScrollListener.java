package ru.privara.privara.ui.custom_view;

import android.view.View;

/**
 * Callbacks from GMScrollView and GMHorizontalScrollView: every scroll change, and the end
 * detected by polling.
 */
public interface OnGMScrollListener {
    void onScrolled(View view, int from, int to);
    void onScrollFinished(View view);
}
