/*
 * Begins dragging a list row the moment its handle is pressed, handing the row's holder to the
 * owning fragment's ItemTouchHelper.
 */
package ru.privara.privara.ui.preference;

import android.view.MotionEvent;
import android.view.View;

/**
 * Слушатель нажатий на элемент для телодействия с ним перетаскиванием.
 */
final class DragHandleTouchListener implements View.OnTouchListener {
	WeatherParametersFragment.WidgetAdapter.ItemViewHolder holder;
	WeatherParametersFragment.WidgetAdapter adapter;
    DragHandleTouchListener(WeatherParametersFragment.WidgetAdapter adapter, WeatherParametersFragment.WidgetAdapter.ItemViewHolder holder) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	adapter.fragment.itemTouchHelper.startDrag(holder);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
