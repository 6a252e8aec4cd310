/*
 * Draws a row of weather icons, one per entry of values, in cells sized by GMListView.
 * Constructors read attributes after the parent constructor. computeSize sets a square box side
 * that onDraw uses, so a measure must come before a useful draw. onDraw gets each icon from
 * SvgBitmapCache and moves the canvas one cell right after each icon.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import ru.privara.gmgraphics.SvgBitmapCache;

public class GMWeatherBitmapView extends GMListView {

    /**
     * Side of the square icon box, min(itemHeight, itemWidth); e.g. cells 120 wide and 80 high
     * give 80.
     */
    private int size;

    public GMWeatherBitmapView(Context context)
    {
        super(context);

        readAttributes(null, 0);
    }

    public GMWeatherBitmapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        readAttributes(attrs, 0);
    }

    public GMWeatherBitmapView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        readAttributes(attrs, defStyle);
    }

    @Override
    protected final void computeSize(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.computeSize(widthMeasureSpec, heightMeasureSpec);

        size = Math.min(itemHeight, itemWidth);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // itemWidth stays at emptyValue until computeSize has run.
        if (isInEditMode() || itemWidth == emptyValue)
            return;

        SvgBitmapCache svgBitmapCache = SvgBitmapCache.getInstance(getContext());
        for (int i = 0; i < values.size(); i ++) {
            // Each value is cast to String for the cache lookup; the icon width excludes both
            // horizontal paddings, e.g. 80 - 8 - 8 = 64.
            Bitmap bitmap = svgBitmapCache.getWeatherBitmap( (String)values.get(i), size - itemPaddingLeft - itemPaddingRight);
            // The size-wide box is centred in the cell; the icon, narrower by both paddings, starts
            // the left padding into it.
            canvas.drawBitmap(
                bitmap, itemPaddingLeft + (itemWidth - size) / 2, itemPaddingTop, null);
            // Translations add up, so the same cell-local x puts item i at i * itemWidth.
            canvas.translate(itemWidth, 0);
        }
    }
}
