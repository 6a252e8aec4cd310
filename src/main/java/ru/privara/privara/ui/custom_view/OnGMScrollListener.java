/*
 * Callbacks from the GM scroll views: the new and old offsets along the view's scroll axis, and a
 * notice when polling finds the scroll has stopped.
 */
package ru.privara.privara.ui.custom_view;

import android.view.View;

public interface OnGMScrollListener {
    void onScrolled(View view, int offset, int oldOffset);
    void onScrollFinished(View view);
}
