/*
 * Draws a horizontal row of indicator cells, one per element of the inherited values list, each
 * itemWidth wide. readAttributes builds the text paints from styled attributes. computeSize
 * derives the icon size and the view height from the cell width. onDraw then draws each cell at
 * the canvas origin and shifts the canvas one cell to the right. showMode picks the drawing: mode
 * 1 draws a "hum_" level icon over its value, and mode 0 draws a "wind_" icon chosen with a
 * direction, over a scaled value and its unit.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import ru.privara.gmgraphics.R;
import ru.privara.gmgraphics.SvgBitmapCache;

public class GMIndicatorList extends GMListView
{
    /**
     * One element of the values list; onDraw casts every element to this type, so the list must
     * hold only Indicator objects. Mode 1 reads only value, while mode 0 reads all four fields.
     */
    public static final class Indicator
    {
        public final int value;
        public final int direction;
        public String unit;
        /**
         * Multiplies value only for the number shown in mode 0, and the icon choice uses the raw
         * value: with value 3 and scale 1.5 the text is Math.round(4.5) = 5 while the icon stays
         * "wind_small".
         */
        public final float scale;

        public Indicator(int value)
        {
            this.value = value;
            this.direction = 0;
            this.scale = 1;
        }

        public Indicator(int value, int direction, String unit, float scale)
        {
            this.value = value;
            this.direction = direction;
            this.unit = unit;
            this.scale = scale;
        }
    }

    private SvgBitmapCache iconCache;

    private int indicatorTextSize;
    private int textPadding;
    private TextPaint textPaint;
    private TextPaint smallTextPaint;
    private int barHeight;
    /**
     * 1 selects the "hum_" drawing and 0 the wind drawing; it also sets the main text alignment
     * and the icon size ratio.
     */
    private int showMode;

    public GMIndicatorList(Context context)
    {
        super(context);
        readAttributes(null, 0);
    }

    public GMIndicatorList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public GMIndicatorList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    /**
     * Calls the base first, then reads this view's attributes and builds both paints. When an
     * attribute is missing, the pixel defaults apply: text size 10, padding 15 and white text.
     */
    @Override
    final void readAttributes(AttributeSet attrs, int defStyle)
    {
        super.readAttributes(attrs, defStyle);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GMIndicatorList, defStyle, 0);

        indicatorTextSize = a.getDimensionPixelSize(R.styleable.GMIndicatorList_indicatorTextSize, 10);
        showMode = a.getInteger(R.styleable.GMIndicatorList_indicatorShowMode, 0);
        int indicatorTextColor = a.getColor(R.styleable.GMIndicatorList_indicatorTextColor, 0xffffffff);
        textPadding = a.getDimensionPixelSize(R.styleable.GMIndicatorList_indicatorPaddingText, 15);
        int smallTextSize = a.getDimensionPixelSize(R.styleable.GMIndicatorList_smallTextSize, 10);
        int smallTextColor = a.getColor(R.styleable.GMIndicatorList_smallTextColor, 0xffffffff);

        // Recycle.
        a.recycle();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(indicatorTextSize);
        textPaint.setColor(indicatorTextColor);
        // Mode 1 draws its number centred on the cell middle. Mode 0 measures and positions its
        // text itself, so it needs left alignment.
        textPaint.setTextAlign(showMode == 1 ? Paint.Align.CENTER : Paint.Align.LEFT);

        smallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setTextSize(smallTextSize);
        smallTextPaint.setColor(smallTextColor);
        smallTextPaint.setTextAlign(Paint.Align.LEFT);

        if(this.typeface != null)
        {
            textPaint.setTypeface(this.typeface);
            smallTextPaint.setTypeface(this.typeface);
        }

        iconCache = SvgBitmapCache.getInstance(getContext());
    }

    @Override
    protected final void computeSize(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.computeSize(widthMeasureSpec, heightMeasureSpec);
        if (showMode == 1)
        {
            // The icon size is a fixed share of the cell width: with itemWidth 72, mode 1 gives
            // (int)(72 / 3.6) = 20 and mode 0 gives (int)(72 / 3.2) = 22.
            barHeight = (int) (itemWidth / 3.6f);
        } else
        {
            barHeight = (int) (itemWidth / 3.2f);
        }

        // The height is the icon plus the gap and one line of text, which matches the text
        // baseline onDraw computes.
        contentHeight = getPaddingTop() + barHeight + textPadding + indicatorTextSize + getPaddingBottom();
        // The width the base computed is raised to minWidth when it is smaller.
        if (contentWidth < minWidth)
        {
            contentWidth = minWidth;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (values == null)
            return;

        // Centres a barHeight-wide box in the cell; the bitmap is requested with size barHeight.
        int barLeft  = itemWidth / 2 - barHeight / 2;
        int barTop = getPaddingTop();
        // The text baseline sits textPadding plus one text size below the bottom of the icon.
        int indicatorTextY = barTop + barHeight + indicatorTextSize + textPadding;

        Bitmap bitmap;
        String bitmapName;

        // Each pass draws at the cell origin and ends by translating the canvas one cell right, so
        // the shifts add up across items.
        for (int i = 0; i < values.size(); i++)
        {
            Indicator indicator = (Indicator)values.get(i);

            if(showMode == 1) // DRAW HUMIDITY
            {
                bitmapName = "hum_";
                // Picks hum_0 to hum_3 in steps of 25: 60 gives 60 / 25.0 = 2.4, which is not
                // above 3, so the integer 60 / 25 = 2 gives "hum_2"; 100 gives 4.0, above 3, so
                // "hum_3".
                int level = indicator.value / 25.0f > 3 ? 3 : indicator.value / 25;
                bitmapName += String.valueOf(level);
                bitmap = iconCache.getIndicatorBitmap(bitmapName, barHeight, 0);
                canvas.drawBitmap(bitmap, barLeft, barTop, null);
                canvas.drawText(String.valueOf(indicator.value), (itemWidth / 2), indicatorTextY, textPaint);
            }
            else if (showMode == 0) // DRAW WIND
            {
                // Scaled and rounded for display only; the icon thresholds below use the raw
                // value.
                int value = Math.round(indicator.value * indicator.scale);
                int direction = indicator.direction;

                bitmapName = "wind_zero";
                // The raw value picks the icon: 0 or below gives "wind_zero", 1 to 3 "wind_small",
                // 4 to 7 "wind_normal", and 8 and up "wind_big".
                if(indicator.value > 0 && indicator.value < 4)
                    bitmapName = "wind_small";
                else if(indicator.value >= 4 && indicator.value < 8)
                    bitmapName = "wind_normal";
                else if(indicator.value >= 8)
                    bitmapName = "wind_big";

                // Draw a bitmap for selected direction
                bitmap = iconCache.getIndicatorBitmap(bitmapName, barHeight, direction);
                canvas.drawBitmap(bitmap, barLeft, barTop, null);

                // CENTERING
                if(indicator.value != 0)
                {
                    // The number and the unit are measured with their own paints so the pair can
                    // be centred as one block.
                    int textWidth = (int) textPaint.measureText(String.valueOf(value));
                    int unitWidth = (int) smallTextPaint.measureText(" " + indicator.unit);
                    int totalWidth = unitWidth + textWidth;

                    // The block starts at half the spare width: with itemWidth 72, number width 20
                    // and unit width 16, it starts at (72 - 36) / 2 = 18, and the unit follows at
                    // 38.
                    canvas.drawText(String.valueOf(value),  (itemWidth - totalWidth) / 2, indicatorTextY, textPaint);
                    canvas.drawText(" " + indicator.unit, (textWidth) + (itemWidth - totalWidth) / 2, indicatorTextY, smallTextPaint);
                }
                else
                {
                    // A raw value of zero prints "0" alone, without the unit. It is centred by
                    // hand because textPaint is left-aligned in this mode.
                    canvas.drawText("0", itemWidth / 2 - textPaint.measureText("0") / 2, indicatorTextY, textPaint);
                }
            }
            else
                continue;
            // Reached only in modes 0 and 1; for any other mode the continue skips both the
            // drawing and this shift.
            canvas.translate(itemWidth, 0);
        }
    }
}
