/*
 * Lets the user reorder a RecyclerView's items by dragging them up or down, and keeps the supplied
 * list in the same order as the adapter. ItemTouchHelper calls getMovementFlags when an item is
 * touched, onSelectedChanged and onChildDrawOver while it is dragged, onMove for each swap of
 * positions, and clearView when it is released. The dragStarted flag is reset in getMovementFlags,
 * so onChildDrawOver raises the item only once per drag. Alpha and elevation go back to 1 and 0
 * once the drag is over.
 */
package ru.privara.privara.ui.list;

import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.Collections;
import java.util.List;

public final class WidgetDragCallback extends ItemTouchHelper.Callback {
	private final String tag = "OrderItemTouchHelper";
	@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
	private final List<?> items;
	/**
	 * Reset whenever ItemTouchHelper asks for movement flags, and set on the first drag frame
	 * drawn after that.
	 */
	private boolean dragStarted = false;

	public WidgetDragCallback(List<?> items) {
		super();
		this.items = items;
	}

	/**
	 * Elevation exists only from Lollipop on, so older devices get only the alpha reset.
	 */
	private static void resetItemView(RecyclerView.ViewHolder viewHolder) {
		viewHolder.itemView.setAlpha(1.0f);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			viewHolder.itemView.setElevation(0.0f);
		}
	}

	@Override
	public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		resetItemView(viewHolder);
	}

	@Override
	public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		this.dragStarted = false;
		// Only vertical drags are allowed. The swipe flags are 0, so no swipe is ever started and
		// onSwiped is left empty.
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	}

	@Override
	public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		super.onSelectedChanged(viewHolder, actionState);
		// The lifted look (alpha 0.8, elevation 8) is applied when a drag picks the item up.
		// clearView and resetItemView undo it.
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
			viewHolder.itemView.setAlpha(0.8f);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				viewHolder.itemView.setElevation(8f);
			}
		}
	}

	@Override
	public final boolean onMove(RecyclerView recyclerView,
	                            RecyclerView.ViewHolder viewHolder,
	                            RecyclerView.ViewHolder target) {
		// Example: with [A,B,C,D,E], moving 1 to 3 rotates subList(1,4) [B,C,D] by -1 to [C,D,B],
		// giving [A,C,D,B,E]. Moving 3 to 1 rotates the same range by 1 to [D,B,C].
		int fromPosition = viewHolder.getAdapterPosition();
		int toPosition = target.getAdapterPosition();

		// The item is moved in the backing list before the adapter is notified, shifting the items
		// between, so the list stays in the same order the adapter shows. Returning true accepts
		// every move.
		Collections.rotate(this.items.subList(Math.min(fromPosition, toPosition), Math.max(fromPosition, toPosition) + 1),
		                   fromPosition < toPosition ? -1 : 1);
		recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	@Override
	public final void onChildDrawOver(Canvas c,
	                                  RecyclerView recyclerView,
	                                  RecyclerView.ViewHolder viewHolder,
	                                  float dX,
	                                  float dY,
	                                  int actionState,
	                                  boolean isCurrentlyActive) {
		super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

		// This runs on every frame drawn. The flag keeps the elevation from being set again on
		// every frame of one drag. Any frame outside a drag, such as the settle animation after
		// release, restores the normal look.
		if (!dragStarted && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				viewHolder.itemView.setElevation(8f);
			}
			dragStarted = true;
		} else if (actionState != ItemTouchHelper.ACTION_STATE_DRAG) {
			resetItemView(viewHolder);
		}
	}

	@Override
	public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
	}
}
