/*
 * Draws a row of cells, one per Double in the inherited values list. Each cell holds a
 * "precipitation_" icon whose level from 1 to 12 follows the value, with the value as text above
 * it. readAttributes builds the text and area paints, and computeSize derives the bar width and
 * view height from the cell width. setValuesWithMode stores the mode before handing the values to
 * the base, and onDraw reads both. Mode 0 also fills a strip behind each bar and shows tenths.
 * Other modes scale the value by 25.4 before picking the icon, and mode 1 shows hundredths.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Locale;

import ru.privara.gmgraphics.R;
import ru.privara.gmgraphics.SvgBitmapCache;

public class GMPrecipitation extends GMListView
{
    private SvgBitmapCache iconCache;

    /**
     * The gap between the text baseline and the bar top, or the bottom padding when no bar is
     * drawn.
     */
    private int textPadding;
    private TextPaint textPaint;
    /**
     * Used instead of textPaint when the shown value is 0, so zero can have its own colour.
     */
    private TextPaint zeroTextPaint;
    private Paint areaPaint;

    /**
     * Set in computeSize from itemWidth; onDraw uses them in every cell.
     */
    private int barLeft;
    private int barWidth;

    /**
     * Changed only through setValuesWithMode; 0 draws the area strip.
     */
    private int mode = 0;

    public GMPrecipitation(Context context)
    {
        super(context);
        readAttributes(null, 0);
    }

    public GMPrecipitation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public GMPrecipitation(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    @Override
    final void readAttributes(AttributeSet attrs, int defStyle)
    {
        super.readAttributes(attrs, defStyle);

        // Defaults are text size 15 px, white text for both values and zero, no padding, and a
        // fully transparent area colour, so the strip does not show unless it is styled.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GMPrecipitation, defStyle, 0);

        int textSize = a.getDimensionPixelSize(R.styleable.GMPrecipitation_precipitationTextSize, 15);
        int textColor = a.getColor(R.styleable.GMPrecipitation_precipitationTextColor, 0xffffffff);
        int textZeroColor = a.getColor(R.styleable.GMPrecipitation_precipitationZeroTextColor, 0xffffffff);
        textPadding = a.getDimensionPixelSize(R.styleable.GMPrecipitation_precipitationTextPadding, 0);
        int areaColor = a.getColor(R.styleable.GMPrecipitation_precipitationAreaColor, 0x00000000);

        // Recycle.
        a.recycle();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if(this.typeface != null)
            textPaint.setTypeface(this.typeface);

        zeroTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        zeroTextPaint.setTextSize(textSize);
        zeroTextPaint.setColor(textZeroColor);
        zeroTextPaint.setTextAlign(Paint.Align.CENTER);

        if(this.typeface != null)
            zeroTextPaint.setTypeface(this.typeface);

        areaPaint = new Paint();
        areaPaint.setColor(areaColor);

        iconCache = SvgBitmapCache.getInstance(getContext());
    }

    @Override
    protected final void computeSize(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.computeSize(widthMeasureSpec, heightMeasureSpec);

        // Sizes are derived only once the base holds a real item width; until then the earlier
        // values stay.
        if (itemWidth != emptyValue)
        {
            // Example: itemWidth 90 gives barWidth 30 and barLeft 45 - 15 = 30, which centres the
            // bar.
            barWidth = itemWidth / 3;
            // The height comes from the level-12 icon at this width, the highest level onDraw can
            // pick.
            int barHeight = iconCache.getIndicatorBitmap("precipitation_12", barWidth, 0).getHeight();

            Rect textBounds = new Rect();
            textPaint.getTextBounds("9", 0, 1, textBounds);
            // The height of a digit above the baseline, taken from "9"; the height below counts it
            // twice.
            int textHeight = Math.abs(textBounds.top);

            contentHeight = barHeight + getPaddingTop() + textHeight + textHeight + textPadding + getPaddingBottom();

            if (contentWidth < minWidth)
            {
                contentWidth = minWidth;
            }

            barLeft = itemWidth / 2 - barWidth / 2;
        }
    }

    /**
     * The mode is stored before the values are passed on, so it is already set when the base
     * receives them.
     */
    public final void setValuesWithMode(ArrayList<?> value, int mode)
    {
        this.mode = mode;
        super.setValues(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (values == null)
            return;

        Bitmap bitmap;
        String bitmapName;

        for (int i = 0; i < values.size(); i++)
        {
            // The strip spans the bar column from the top padding to the bottom padding. It is
            // drawn first, so the icon lies over it.
            if(mode == 0)
                canvas.drawRect(barLeft, getPaddingTop(), barLeft + barWidth, contentHeight - getPaddingBottom(), areaPaint);

            double value = (Double) values.get(i);
            // Only the icon level uses the scaled value; the text reads the unscaled list element
            // again.
            if(mode != 0)
                value = value * 25.4f;

            // The level is the value rounded up and clamped to 0..12. For example, 0.3 gives 1; in
            // mode 1, 0.3 * 25.4 = 7.62 gives 8; 20 gives 12; and 0 or less gives no icon.
            int level = (int)Math.ceil(value);

            if(level > 12)
                level = 12;
            if(level < 0)
                level = 0;

            if(level == 0)
                bitmap = null;
            else
            {
                bitmapName = "precipitation_" + String.valueOf(level);
                bitmap = iconCache.getIndicatorBitmap(bitmapName, barWidth, 0);
            }

            // The baseline starts textPadding above the bottom padding. When an icon is drawn it
            // moves up by the icon height, so the text sits just above the bar.
            int textY = contentHeight - getPaddingBottom() - textPadding;
            if (bitmap != null)
            {
                // The bottom of the icon rests on the bottom padding.
                canvas.drawBitmap(bitmap, barLeft, contentHeight - getPaddingBottom() - bitmap.getHeight(), null);
                textY -= bitmap.getHeight();
            }

            double displayValue;
            // Rounded up to hundredths in mode 1 and to tenths otherwise: 0.123 shows as 0.13 or
            // 0.2. A millionth of the product is taken off first, so the binary error of an exact
            // step (1.1 parsed as a float is 1.1000000238, 0.07 * 100 is 7.000000000000001) does
            // not round it a whole step up.
            if(mode == 1)
                displayValue = Math.ceil(((Double) values.get(i)).doubleValue() * 100.0f * 0.999999) / 100.0f;
            else
                displayValue = Math.ceil(((Double) values.get(i)).doubleValue() * 10.0f * 0.999999) / 10.0f;

            // Whole numbers print without decimals, so 2.0 shows as "2". Fractional values print
            // through %s, so 0.13 stays "0.13". The replace turns any locale comma into a dot.
            String template = displayValue % 1 > 0? "%s": "%.0f";
            // The text is centred on the cell middle because both paints use centre alignment.
            canvas.drawText(String.format(Locale.getDefault(), template, displayValue).replace(",", "."), itemWidth / 2, textY, displayValue == 0? zeroTextPaint: textPaint);

            // Moves the origin to the next cell; the translations add up over the loop.
            canvas.translate(itemWidth, 0);
        }
    }
}
