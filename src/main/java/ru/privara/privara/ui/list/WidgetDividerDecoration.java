/*
 * Draws the theme's list divider under each visible child of a RecyclerView. The constructor reads
 * the drawable once. getItemOffsets reserves its intrinsic height below every item, and onDraw
 * paints it into that gap across the parent's width inside its padding.
 */
package ru.privara.privara.ui.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class WidgetDividerDecoration extends RecyclerView.ItemDecoration {
	private final Drawable divider;
	private final int[] themeAttrs = { android.R.attr.listDivider };

	public WidgetDividerDecoration(Context context) {
		// The array holds one attribute, so index 0 below is the theme's listDivider; recycling
		// returns the TypedArray to the framework once the drawable has been read.
		final TypedArray ta = context.obtainStyledAttributes(this.themeAttrs);
		this.divider = ta.getDrawable(0);
		ta.recycle();
	}

	@Override
	public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Only the bottom is offset, so each item, the last one included, gets room for exactly
		// one divider below it.
		outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
	}

	@Override
	public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();
		final int childCount = parent.getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The divider starts just past the child's bottom margin, which is where the space
			// reserved by getItemOffsets begins.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + this.divider.getIntrinsicHeight();
			this.divider.setBounds(left, top, right, bottom);
			this.divider.draw(c);
		}
	}
}
