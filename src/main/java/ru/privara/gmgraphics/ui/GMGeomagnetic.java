/*
 * Draws a horizontal row of geomagnetic indicators, one column itemWidth wide for each entry of
 * the inherited values list, with an SVG icon chosen by the value and the value's number centred
 * over it. Each constructor runs readAttributes, which builds the text paint and gets the icon
 * source. computeSize derives the icon size, icon position and text baseline from itemWidth.
 * onDraw reads those fields, so it relies on computeSize having run first.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import ru.privara.gmgraphics.AppResources;
import ru.privara.gmgraphics.SvgBitmapCache;

public class GMGeomagnetic extends GMListView {

    private int iconSize;
    private int topPadding;
    private int iconLeft;
    private int textBaseline;

    private SvgBitmapCache iconProvider;

    private TextPaint textPaint;

	public GMGeomagnetic(final Context context) {
		super(context);
		readAttributes(null, 0);
	}

	public GMGeomagnetic(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, 0);
	}

	public GMGeomagnetic(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs, defStyle);
	}

    @Override
    protected final void computeSize(final int widthSpec, final int heightSpec) {
        super.computeSize(widthSpec, heightSpec);
        // The icon is half the column width, so itemWidth 40 gives a 20 px icon placed at x 10;
        // the content height is the paddings plus the icon.
        iconSize = itemWidth / 2;
        contentHeight = getPaddingTop() + iconSize + getPaddingBottom();
        if (contentWidth < minWidth) {
            contentWidth = minWidth;
        }
        topPadding = getPaddingTop();
        iconLeft = (itemWidth - iconSize) / 2;
        final Rect textBounds = new Rect();
        textPaint.getTextBounds("9", 0, 1, textBounds);
        // The baseline sits half a digit's cap height below the icon's vertical centre, so the
        // digit looks centred: top padding 4, icon 20 and a "9" whose top is -10 give 4 + 10 + 5 =
        // 19.
        textBaseline = (topPadding + (iconSize / 2)) + Math.abs(textBounds.top) / 2;
    }

    @Override final void readAttributes(final AttributeSet attrs, final int defStyle) {
        super.readAttributes(attrs, defStyle);
        final TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.StyleableRes.GMGeomagnetic, defStyle, 0);
        final int txtSize = a.getDimensionPixelSize(AppResources.StyleableRes.GMGeomagnetic_geomagneticTextSize, 15);
        final int txtColor = a.getColor(AppResources.StyleableRes.GMGeomagnetic_geomagneticTextColor, Color.WHITE);
        a.recycle();
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(txtSize);
        textPaint.setColor(txtColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
        iconProvider = SvgBitmapCache.getInstance(getContext());
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (values != null) {
            for (int i = 0; i < values.size(); ++i) {
                // Entries must be Integers, because the cast throws ClassCastException for
                // anything else.
                int value = (Integer) values.get(i);
                // Индекс ограничен диапазоном 0..8
                if (value > 8) {
                    value = 8;
                }
                if (value < 0) {
                    value = 0;
                }
                final Bitmap bitmap = iconProvider.getIndicatorBitmap("geomagnetic_" + value, iconSize, 0);
                canvas.drawBitmap(bitmap, iconLeft, topPadding, null);
                canvas.drawText(String.valueOf(values.get(i)), itemWidth / 2, textBaseline, textPaint);
                // Moves the origin one column to the right, so each item is drawn at the same
                // local coordinates.
                canvas.translate(itemWidth, 0);
            }
        }
    }

}
