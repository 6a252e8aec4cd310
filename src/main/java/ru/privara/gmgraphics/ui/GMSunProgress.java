/*
 * Draws a circular arc track with an icon at a progress point along it, plus a signed temperature
 * with its unit. value is the progress fraction and -1 means no data; with no data only a dash is
 * drawn. Mode 1 puts the arc above the text with the day icon, and mode 2 puts it below the text
 * with the night icon. onMeasure records the width and calls updateLayout, which derives the arc
 * geometry, the text baselines and the height. setValue changes the data and redoes the layout
 * only when the shape changes, and onDraw paints from the fields these fill.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import ru.privara.gmgraphics.R;

public class GMSunProgress extends View
{
    private final int defaultSolidColor = 0xffffffff;
    private final int defaultDashSolidSize = 15;
    private final int defaultLineWidth = 2;
    private final int defaultValueTextSize = 80;
    private final int defaultUnitTextSize = 30;
    private final int defaultValueTextColor = 0xffffffff;
    private final int defaultUnitTextColor = 0xffffffff;
    private final int defaultPaddingDay = 0;
    private final int defaultPaddingNight = 0;
    /**
     * The rise of the arc as a share of the value text height: updateLayout rounds 0.4 ×
     * textHeight into topPadding, so 60 gives 24.
     */
    private final float topRatio = 0.4f;

    private RectF arcBounds;
    private float arcRadius;
    private float progressAngle;
    /**
     * Degrees left free around the icon between the solid and dashed parts; updateLayout replaces
     * the initial 5 with 1.5 times the angle the icon covers.
     */
    private float gapAngle = 5;
    /**
     * Canvas angles in degrees, 0 at three o'clock and growing clockwise, as drawArc takes them.
     */
    private float startAngle;
    private float endAngle;
    private Paint solidPaint;
    private Paint dashPaint;

    /**
     * -1 means no data; otherwise it is the fraction of the way from startAngle to endAngle, so 0
     * puts the icon at the start and 1 at the end.
     */
    private float value = -1;
    /**
     * Mode 1 places the arc over the text with the day icon, and mode 2 places it under the text
     * with the night icon.
     */
    private int mode = 1;

    private String sign = "+";
    private String valueText = "40";
    private String unitText = "°C";

    private Paint valuePaint;
    private Paint signPaint;
    private Paint unitPaint;
    private Bitmap dayIcon;
    private Bitmap nightIcon;

    private float topPadding;
    private int iconSize;
    private float arcSpan;
    private float contentHeight;
    /**
     * The width from the last onMeasure; it is 0 before the first measure.
     */
    private float measuredWidth;

    private int solidLineColor = defaultSolidColor;
    private int dashLineColor = defaultSolidColor;
    private int dashSolidSize = defaultDashSolidSize;
    private int dashSpaceSize = defaultDashSolidSize;
    private int lineWidth = defaultLineWidth;
    private int valueTextSize = defaultValueTextSize;
    private int unitTextSize = defaultUnitTextSize;
    private int valueTextColor = defaultValueTextColor;
    private int unitTextColor = defaultSolidColor;
    private int signTextSize = defaultValueTextSize;
    private int textPaddingDay = defaultPaddingDay;
    private int textPaddingNight = defaultPaddingNight;
    private int textUnitPaddingTop = defaultPaddingDay;

    private float valueBaselineY;
    private float unitBaselineY;
    private float signBaselineY;

    public GMSunProgress(Context context)
    {
        super(context);

        readAttributes(null, 0);
    }

    public GMSunProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        readAttributes(attrs, 0);
    }

    public GMSunProgress(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        readAttributes(attrs, defStyle);
    }

    /**
     * Recomputes the height, the arc geometry and the text baselines from measuredWidth, mode and
     * whether value is -1, then sets the measured size. Every draw position comes from here, so
     * this must run after any of these inputs changes.
     */
    private void updateLayout()
    {
        float textHeight = measureTextTop(valuePaint);
        topPadding = Math.round(topRatio * textHeight);

        if (value == -1)
        {
            // contentHeight is the view height; it is passed as the height to
            // setMeasuredDimension.
            contentHeight = textHeight + topPadding;
        } else
        {
            if (mode == 1)
            {
                contentHeight = textHeight + topPadding + textPaddingDay;
            } else
            {
                contentHeight = textHeight + topPadding + textPaddingNight;
            }
        }

        // Before the first measure the width is 0; stopping here leaves the geometry and the
        // measured size as they were.
        if (measuredWidth == 0 || contentHeight == 0)
            return;

        // The icon size is the day drawable's intrinsic width and is used for both icons.
        Drawable iconDrawable = getResources().getDrawable(R.drawable.sun_icon_day);
        if (iconDrawable != null)
            iconSize = iconDrawable.getIntrinsicWidth();
        else
            iconSize = 0;
        // The chord leaves half an icon at each side, so the icon stays inside the width at either
        // end of the arc.
        arcSpan = measuredWidth - iconSize;
        // A chord c with rise h spans a central angle θ where tan(θ/4) = 2h/c, so 2·atan(2h/c) is
        // θ/2 in radians. Example: c 300 and h 30 give atan(0.2) = 0.197, doubled to 0.395, so θ
        // is about 45.2 degrees.
        float arcAngle = halfRadToFullDeg((float) (2 * Math.atan((2 * topPadding) / arcSpan)));
        // The circle radius from the chord and rise is r = c²/(8h) + h/2. With c 300 and h 30 this
        // is 90000/240 + 15 = 390; as a check, asin(150/390) is about 22.6 degrees, half of 45.2.
        arcRadius = (arcSpan * arcSpan) / (8 * topPadding) + topPadding / 2;

        float iconAngle = 0;
        // asin(iconSize / 2r) is half the angle a chord as wide as the icon spans. With icon 40
        // and r 390 the icon covers about 5.9 degrees, so the gap is about 8.8.
        if (arcRadius != 0)
            iconAngle = halfRadToFullDeg((float) Math.asin(iconSize / (2 * arcRadius)));

        gapAngle = iconAngle * 1.5f;

        // Mode 1 runs clockwise over the top, where 270 is twelve o'clock, so 45.2 degrees gives
        // 247.4 to 292.6. Other modes run from 90 + a/2 down to 90 - a/2 along the bottom, so end
        // minus start and the progress angle are negative.
        if (mode == 1)
        {
            startAngle = 270 - arcAngle / 2;
        } else
        {
            startAngle = 90 + arcAngle / 2;
        }

        if (mode == 1)
        {
            endAngle = 270 + arcAngle / 2;
        } else
        {
            endAngle = 90 - arcAngle / 2;
        }

        progressAngle = calculateProgressAngle();

        if (mode == 1 && value != -1)
        {
            // In mode 1 the text starts below the rise of the arc, half an icon and the day
            // padding; the unit adds its own top padding.
            valueBaselineY = topPadding + textHeight + iconSize / 2.0f + textPaddingDay;
            unitBaselineY = topPadding + measureTextTop(unitPaint) + iconSize / 2.0f + textPaddingDay + textUnitPaddingTop;
            // Centres the sign on the digits: with digit height 60 and sign height 20, the sign
            // baseline is (60 - 20)/2 + 20 = 40 below the text top.
            signBaselineY = topPadding + (textHeight - measureTextTop(signPaint)) / 2 + measureTextTop(signPaint) + iconSize / 2.0f + textPaddingDay;
            // The circle's top edge sits half an icon below the view top, so the icon fits at the
            // peak.
            arcBounds = new RectF(measuredWidth / 2 - arcRadius, iconSize / 2.0f, measuredWidth / 2 + arcRadius, iconSize / 2.0f + arcRadius * 2);
        } else if (mode == 2 && value != -1)
        {
            valueBaselineY = textHeight;
            unitBaselineY = measureTextTop(unitPaint) + textUnitPaddingTop;
            signBaselineY = (textHeight - measureTextTop(signPaint)) / 2 + measureTextTop(signPaint);
            // In mode 2 the text sits at the top. The circle's bottom edge is placed at textHeight
            // + topPadding + night padding, so the arc's chord lies at textHeight plus the night
            // padding and the arc dips topPadding below it.
            arcBounds = new RectF(measuredWidth / 2 - arcRadius, topPadding - arcRadius * 2 + textHeight + textPaddingNight, measuredWidth / 2 + arcRadius, textHeight + topPadding + textPaddingNight);
        } else
        {
            // With no data there is no arc, and the text moves down by half of topPadding.
            valueBaselineY = topPadding / 2 + textHeight;
            unitBaselineY = measureTextTop(unitPaint) + topPadding / 2;
            signBaselineY = (textHeight - measureTextTop(signPaint)) / 2 + measureTextTop(signPaint) + topPadding / 2;
            arcBounds = new RectF(0, 0, 0, 0);
        }

        // Room for the icon is added last, in every branch including the one with no data.
        contentHeight += iconSize;

        // Replaces the height the base onMeasure set; contentHeight is truncated to an int.
        setMeasuredDimension((int) measuredWidth, (int) contentHeight);
    }

    // Converts a half angle in radians to the full angle in degrees.
    private static float halfRadToFullDeg(float rad)
    {
        return (float) (360 * rad / Math.PI);
    }

    /**
     * The height of the digits "40" above the baseline for the given paint. Every text offset in
     * updateLayout builds on it, so descenders are not counted.
     */
    private static float measureTextTop(Paint paint)
    {
        Rect bounds = new Rect();
        paint.getTextBounds("40", 0, 2, bounds);
        return Math.abs(bounds.top);
    }

    /**
     * Every constructor calls this; it must run before updateLayout, which measures text with the
     * paints built here.
     */
    private void readAttributes(AttributeSet attrs, int defStyle)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GMSunProgress, defStyle, 0);

        solidLineColor = a.getInteger(R.styleable.GMSunProgress_solidLineColor, defaultSolidColor);
        dashLineColor = a.getInteger(R.styleable.GMSunProgress_dashLineColor, defaultSolidColor);
        dashSolidSize = a.getDimensionPixelSize(R.styleable.GMSunProgress_dashSolidSize, defaultDashSolidSize);
        dashSpaceSize = a.getDimensionPixelSize(R.styleable.GMSunProgress_dashSpaceSize, defaultDashSolidSize);

        lineWidth = a.getDimensionPixelSize(R.styleable.GMSunProgress_lineWidth, defaultLineWidth);

        valueTextSize = a.getDimensionPixelSize(R.styleable.GMSunProgress_valueTextSize, defaultValueTextSize);
        valueTextColor = a.getInteger(R.styleable.GMSunProgress_valueTextColor, defaultValueTextColor);
        unitTextSize = a.getDimensionPixelSize(R.styleable.GMSunProgress_unitTextSize, defaultUnitTextSize);
        unitTextColor = a.getInteger(R.styleable.GMSunProgress_unitTextColor, defaultUnitTextColor);
        signTextSize = a.getDimensionPixelSize(R.styleable.GMSunProgress_signTextSize, defaultValueTextSize);

        textPaddingDay = a.getDimensionPixelSize(R.styleable.GMSunProgress_textPaddingDay, defaultPaddingDay);
        textPaddingNight = a.getDimensionPixelSize(R.styleable.GMSunProgress_textPaddingNight, defaultPaddingNight);
        textUnitPaddingTop = a.getDimensionPixelSize(R.styleable.GMSunProgress_textUnitPaddingTop, defaultPaddingDay);

        // Recycle.
        a.recycle();

        // The solid paint draws the part of the arc already covered and the dashed paint the rest;
        // the dash gap defaults to the same 15 px as the dash.
        solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        solidPaint.setColor(solidLineColor);
        solidPaint.setStrokeWidth(lineWidth);
        solidPaint.setStyle(Paint.Style.STROKE);
        solidPaint.setShadowLayer(7.0f, 0.0f, 1.0f, Color.argb(64, 0, 0, 0));

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setColor(dashLineColor);
        dashPaint.setStrokeWidth(lineWidth);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{dashSolidSize, dashSpaceSize}, 0));
        dashPaint.setShadowLayer(7.0f, 0.0f, 1.0f, Color.argb(64, 0, 0, 0));

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setColor(valueTextColor);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setShadowLayer(10.0f, 0.0f, 1.0f, Color.argb(51, 0, 0, 0));

        signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        signPaint.setTextSize(signTextSize);
        signPaint.setColor(valueTextColor);
        signPaint.setTextAlign(Paint.Align.LEFT);
        signPaint.setStyle(Paint.Style.STROKE);
        signPaint.setShadowLayer(10.0f, 0.0f, 1.0f, Color.argb(51, 0, 0, 0));

        unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setTextSize(unitTextSize);
        unitPaint.setColor(unitTextColor);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setStyle(Paint.Style.STROKE);
        unitPaint.setShadowLayer(7.0f, 0.0f, 1.0f, Color.argb(64, 0, 0, 0));

        // Typefaces are loaded only on API 16 and later, and any failure is swallowed, so the
        // paints keep their default typeface.
        try
        {
            if (Build.VERSION.SDK_INT >= 16)
            {
                Typeface typefaceThin = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_direcoty) + getResources().getString(
                        R.string.font_roboto_thin));
                valuePaint.setTypeface(typefaceThin);
                signPaint.setTypeface(typefaceThin);

                Typeface typefaceLight = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_direcoty) + getResources().getString(
                        R.string.font_roboto_light));
                unitPaint.setTypeface(typefaceLight);
            }
        } catch (Exception ex)
        {
        }

        // Icons are decoded at resource size, and onDraw centres both on the progress point using
        // iconSize.
        dayIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sun_icon_day);
        nightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sun_icon_night);
    }

    /**
     * Multiplies the signed arc span by value: with start 247.4, end 292.6 and value 0.5 this
     * gives 22.6, which puts the icon at 270, the top of the circle.
     */
    private float calculateProgressAngle()
    {
        return (endAngle - startAngle) * value;
    }

    private static float degToRad(float deg)
    {
        return (float) (deg * Math.PI / 180);
    }

    /**
     * The point on the circle at the icon's angle; the canvas y axis points down, matching
     * drawArc, so 270 degrees lands at the top.
     */
    private float getProgressX()
    {
        return (float) (arcBounds.centerX() + Math.cos(degToRad(startAngle + progressAngle)) * arcRadius);
    }

    private float getProgressY()
    {
        return (float) (arcBounds.centerY() + Math.sin(degToRad(startAngle + progressAngle)) * arcRadius);
    }

    public final void setValue(float value, int mode, int temperature, String units)
    {
        boolean hadData = this.value != -1;
        this.value = value;

        // Zero gets no sign, negatives a minus character and positives "+", while the digits hold
        // the absolute value, so -5 shows as minus and "5".
        sign = "";
        if (temperature < 0)
        {
            sign = "\u2212";
        } else if (temperature > 0)
        {
            sign = "+";
        }

        valueText = String.valueOf(Math.abs(temperature));
        unitText = units;

        // Only a mode change or a switch between no data and data moves the arc and the text and
        // may change the height, so only then is the full layout redone and a new layout
        // requested; otherwise only the icon position changes.
        if (this.mode != mode || hadData != (value != -1))
        {
            // mode is stored before updateLayout, which reads it.
            this.mode = mode;
            updateLayout();
            requestLayout();
        } else
        {
            this.progressAngle = calculateProgressAngle();
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (value != -1)
        {
            // The alignment is reset on each draw because the no-data branch switches valuePaint
            // to centre.
            valuePaint.setTextAlign(Paint.Align.LEFT);

            // The direction makes the gap shorten the solid part in both modes, since angles grow
            // along the arc in mode 1 and shrink in mode 2.
            int direction = 1;
            if (mode == 1)
                direction = -1;

            // The solid arc stops half a gap before the icon: in mode 1, with progress 22.6 and
            // gap 8.8, it sweeps 18.2 degrees.
            float sweep = progressAngle + (direction * gapAngle / 2);
            // When the icon is nearer the start than half a gap, the sweep would run backwards, so
            // the solid part is left out.
            if ((mode == 1 && startAngle + sweep < startAngle) || (mode == 2 && startAngle + sweep > startAngle))
                sweep = 0;

            canvas.drawArc(arcBounds, startAngle, sweep, false, solidPaint);


            // The dashed arc starts half a gap past the icon and runs to endAngle, and is drawn
            // only while that start has not passed the end. In the example it starts at 274.4 and
            // sweeps 18.2.
            if ((mode == 1 && startAngle + progressAngle - (direction * gapAngle / 2) < endAngle) || (mode == 2 && startAngle + progressAngle - (direction * gapAngle / 2) > endAngle))
                canvas.drawArc(arcBounds, startAngle + progressAngle - (direction * gapAngle / 2), endAngle - (startAngle + progressAngle - (direction * gapAngle / 2)), false, dashPaint);

            Bitmap icon = null;
            switch (mode)
            {
                case 1:
                    icon = dayIcon;
                    break;
                case 2:
                    icon = nightIcon;
                    break;
            }

            if (icon != null)
                canvas.drawBitmap(icon, getProgressX() - iconSize / 2, getProgressY() - iconSize / 2, null);

            // For units containing "F" a plus sign is hidden. This clears the field itself, and
            // the next setValue sets it again.
            if(unitText.contains("F") && sign.compareTo("+") == 0)
            {
                sign = "";
            }

            float valueTextWidth = valuePaint.measureText(valueText);
            float signWidth = signPaint.measureText(sign);
            // The digits are centred on the view, with the sign to their left and the unit to
            // their right, each on its own baseline. Width 300, digits 80 and sign 30 put the sign
            // at 80, the digits at 110 and the unit at 190.
            float signLeft = measuredWidth / 2 - valueTextWidth / 2 - signWidth;

            canvas.drawText(sign, signLeft, signBaselineY, signPaint);
            canvas.drawText(valueText, signLeft + signWidth, valueBaselineY, valuePaint);
            canvas.drawText(unitText, signLeft + signWidth + valueTextWidth, unitBaselineY, unitPaint);
        } else
        {
            valuePaint.setTextAlign(Paint.Align.CENTER);
            // With no data a single centred dash is drawn, with its baseline at the bottom of the
            // content height.
            canvas.drawText("\u2014", measuredWidth / 2, contentHeight, valuePaint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // The base sets the measured size first; updateLayout then replaces the height with
        // contentHeight once the width is known.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = getMeasuredWidth();
        updateLayout();
    }
}
