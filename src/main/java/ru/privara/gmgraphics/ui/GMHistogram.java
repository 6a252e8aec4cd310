/*
 * Draws a stepped line chart with one column itemWidth wide for each value: each column gets a
 * horizontal stroke at a height proportional to its value, a vertical gradient stroke joining it
 * to the previous column, and an optional number label. When secondValues is set, a second line is
 * drawn for those values, and in each column a translucent rectangle fills the space between the
 * two lines. computeSize turns the combined value range and the label space into minValue,
 * pixelScale and bottomPadding. onDraw maps each value to a y coordinate with these fields and
 * hands each column to drawBarSegment. computeSize also measures the widths used for signed
 * labels, so drawing relies on it having run.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;

import ru.privara.gmgraphics.AppResources;
import ru.privara.gmgraphics.TemperatureColors;

public class GMHistogram extends GMListView {

    private Paint linePaint;
    private Paint gradientPaint;
    private Paint rectPaint;
    private TextPaint maxValuePaint;
    private TextPaint minValuePaint;
    private TextPaint maxSignPaint;
    private TextPaint minSignPaint;

    /**
     * Pixels per unit of value; computeSize caps it at six density-independent pixels.
     */
    private float pixelScale;
    private int colorRect;
    /**
     * Gap left below the chart: the bottom padding, unless the scale cap shrinks the chart, in
     * which case it is set to centre the chart vertically.
     */
    private int bottomPadding;
    /**
     * Cap heights of a digit in the max and min label paints, measured in computeSize only while
     * text is shown.
     */
    private int maxValueTextHeight;
    private int minValueTextHeight;

    /**
     * Smallest value across both lists; onDraw places it on the baseline deltaTop.
     */
    private float minValue;

    /**
     * Pixel widths of one, two and three digits in the max value paint and of both signs in the
     * max sign paint; they stay 0 until computeSize runs with signs shown.
     */
    private int maxDigitWidth1 = 0;
    private int maxDigitWidth2 = 0;
    private int maxDigitWidth3 = 0;
    private int maxPlusWidth = 0;
    private int maxMinusWidth = 0;
    private int maxSignTextHeight = 0;

    /**
     * Same measurements for the min paints, taken only when secondValues is set.
     */
    private int minDigitWidth1 = 0;
    private int minDigitWidth2 = 0;
    private int minDigitWidth3 = 0;
    private int minPlusWidth = 0;
    private int minMinusWidth = 0;
    private int minSignTextHeight = 0;

    // Показывать ли текстовое значение каждой колонки
    private boolean showText;
    /**
     * Even when this is true, drawBarSegment prints signs only for colour schemes 1 and 2.
     */
    private boolean showSign;

    // Режим отображения
    // 0 — цвет по значению
    // 1 — постоянный цвет и дробные значения
    private int showMode;

    // Размер шрифта значений в пискелях
    private int maxValueTextSize;
    /**
     * Sign text sizes are read apart from the digit sizes but default to the same pixel values.
     */
    private int minValueTextSize;
    private int maxValueSignTextSize;
    private int minValueSignTextSize;
    // Ширина линии в пикселях
    private int widthLine;
    private int textColor;

    // Прозрачность зоны: 0-100
    // По умолчанию 10%
    private int alphaRect;
    // Отступ текста от линии в пикселях
    private int paddingText;
    // Цвет линии с заливкой
    private int lineColor;

    // Схема цветов
    public int colorScheme = -1;

    /**
     * Defaults are plain pixel counts, because getDimensionPixelSize returns its default value
     * without conversion.
     */
    private final int defaultMaxValueTextSize = 10;
    private final int defaultMinValueTextSize = 8;
    private final int defaultWidthLine = 5;
    private final int defaultAlphaRect = 10;
    private final int defaultPaddingText = 2;
    private final int defaultColor = Color.parseColor("#FFEB7FFF");
    private final  String plusSign = "+";
    /**
     * The typographic minus character rather than the ASCII hyphen, so its measured width is that
     * of this glyph.
     */
    private final String minusSign = "−";

    /**
     * Lower values, one for each entry of values. When it is null the view draws one line;
     * otherwise onDraw reads it at every index of values.
     */
    public ArrayList<Float> secondValues;

    public GMHistogram(final Context context) {
        super(context);
        readAttributes(null, 0);
    }

	public GMHistogram(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, 0);
	}

	public GMHistogram(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs, defStyle);
	}

    /**
     * Draws the segment at y = val, an optional label above it (or below it when isMin), and, when
     * hasPrev, a vertical connector at prevBarLeft. The connector's gradient runs from prevColor
     * to lineColor. Equal heights get no connector.
     */
    private void drawBarSegment(Canvas canvas, int prevBarLeft, int val, int startRight, int lineColor, int prevVal, int prevColor, boolean hasPrev, float realVal, boolean isMin, boolean showTextVal) {
        // The horizontal stroke spans the whole column, from prevBarLeft to startRight.
        linePaint.setColor(lineColor);
        canvas.drawLine(prevBarLeft, val, startRight, val, linePaint);
        if (showText && showTextVal) {
            if (showMode == 1) {
                String label;
                // A value with a fractional part keeps it, so -2.5 prints "2.5" while -3.0 prints
                // "3"; this mode never prints the sign.
                if (Math.abs(realVal - (int)realVal) > 0) {
                    label = String.valueOf(Math.abs(realVal));
                }
                else {
                    label = String.valueOf(Math.abs((int)realVal));
                }
                // Подположим, что минус не добавит кегля
                // computeSize leaves the shared paints LEFT-aligned when signs are on; labels here
                // are centred.
                minValuePaint.setTextAlign(Paint.Align.CENTER);
                maxValuePaint.setTextAlign(Paint.Align.CENTER);
                if (isMin) {
                    canvas.drawText(label, ((startRight - prevBarLeft) / 2) + prevBarLeft, paddingText + val + minValueTextSize - widthLine, minValuePaint);
                }
                else {
                    canvas.drawText(label, ((startRight - prevBarLeft) / 2) + prevBarLeft, val - paddingText - widthLine / 2, maxValuePaint);
                }
            }
            else {
                // The cast truncates toward zero, so -2.7 is labelled "2".
                String label = String.valueOf(Math.abs((int)realVal));
                // сверяем, что можно рисовать в формате +7
                // В остальных случаях рисуем по центру
                if (showSign && (colorScheme == 1 || colorScheme == 2 && realVal < 0)) {
                    // deltaWidth becomes the width of the whole sign-plus-digits group, and
                    // deltaShow is how far the digits start after the sign; for zero the sign
                    // stays empty and both start at 0.
                    int deltaWidth = 0;
                    int deltaShow = 0;
                    String sign = "";


                    minValuePaint.setTextAlign(Paint.Align.LEFT);
                    maxValuePaint.setTextAlign(Paint.Align.LEFT);

                    if (realVal > 0) {
                        deltaWidth = isMin ? minPlusWidth : maxPlusWidth;
                        deltaShow = isMin ? minPlusWidth : maxPlusWidth;
                        sign = plusSign;
                    }
                    else if (realVal < 0) {
                        deltaWidth = isMin ? minMinusWidth : maxMinusWidth;
                        deltaShow = isMin ? minMinusWidth : maxMinusWidth;
                        sign = minusSign;
                    }

                    // The widths come from "9", "99" and "999", so every label of one length gets
                    // the same width whatever its digits.
                    switch (label.length()) {
                        case 1:
                            deltaWidth += isMin ? minDigitWidth1 : maxDigitWidth1;
                            break;
                        case 2:
                            deltaWidth += isMin ? minDigitWidth2 : maxDigitWidth2;
                            break;
                        case 3:
                            deltaWidth += isMin ? minDigitWidth3 : maxDigitWidth3;
                            break;
                        default:
                            // Больше 3 знаков нам не надо обрабатывать :)
                            // Просто пока
                            deltaWidth += isMin ? minDigitWidth3 : maxDigitWidth3;
                            break;
                    }

                    // Centres the group in the column: a column from 0 to 40 with a 16 px group
                    // starts at x 12.
                    final int left = prevBarLeft + ((startRight - prevBarLeft - deltaWidth) / 2);

                    if (isMin) {
                        if (realVal != 0) {
                            // The sign's baseline is raised by half the height difference so a
                            // smaller sign sits at mid-height of the digits; digits 10 px tall and
                            // a sign 6 px tall raise it by 2 px.
                            canvas.drawText(sign, left, paddingText + val + minValueTextSize - widthLine - (minValueTextHeight - minSignTextHeight) / 2, minSignPaint);
                        }
                        // Min labels go below their line, offset by the text size, and max labels
                        // go above it.
                        canvas.drawText(label, left + deltaShow, paddingText + val + minValueTextSize - widthLine, minValuePaint);
                    }
                    else {
                        if (realVal != 0) {
                            canvas.drawText(sign, left, val - paddingText - widthLine / 2 - (maxValueTextHeight - maxSignTextHeight) / 2, maxSignPaint);
                        }
                        canvas.drawText(label, left + deltaShow, val - paddingText - widthLine / 2, maxValuePaint);
                    }
                }
                else {
                    minValuePaint.setTextAlign(Paint.Align.CENTER);
                    maxValuePaint.setTextAlign(Paint.Align.CENTER);
                    if (isMin) {
                        canvas.drawText(label, ((startRight - prevBarLeft) / 2) + prevBarLeft, paddingText + val + minValueTextSize - widthLine, minValuePaint);
                    }
                    else {
                        canvas.drawText(label, ((startRight - prevBarLeft) / 2) + prevBarLeft, val - paddingText - widthLine / 2, maxValuePaint);
                    }
                }
            }
        }
        // The connector lies on the column's left edge and runs from the previous y to this y,
        // extended by half a stroke at each end so it overlaps both horizontal strokes. A smaller
        // y is higher on screen, so val < prevVal means this column is higher than the last.
        if (hasPrev) {
            if (val < prevVal) {
                // The gradient runs along the connector, from prevColor at the old height to
                // lineColor at the new one, and CLAMP holds the end colours beyond it.
                gradientPaint.setShader(new LinearGradient(prevBarLeft, prevVal + widthLine / 2, prevBarLeft, val - widthLine / 2, prevColor, lineColor, Shader.TileMode.CLAMP));
                canvas.drawLine(prevBarLeft, prevVal + widthLine / 2, prevBarLeft, val - widthLine / 2, gradientPaint);
            } else if (val > prevVal) {
                gradientPaint.setShader(new LinearGradient(prevBarLeft, prevVal - widthLine / 2, prevBarLeft, val + widthLine / 2, prevColor, lineColor, Shader.TileMode.CLAMP));
                canvas.drawLine(prevBarLeft, prevVal - widthLine / 2, prevBarLeft, val + widthLine / 2, gradientPaint);
            }
        }
    }

    /**
     * Derives minValue, pixelScale and bottomPadding from the value range and the label space, and
     * refreshes the digit and sign widths that signed labels need.
     */
    @Override
    protected final void computeSize(final int widthSpec, final int heightSpec) {
        super.computeSize(widthSpec, heightSpec);
        // Максимальный масштаб в пикселях на единицу значения
        int maxPixelScale = (int) (6 * getResources().getDisplayMetrics().density);

        pixelScale = 1.0f;
        float minVal, maxVal;
        // The edit-mode preview uses a fixed range of 10 to 20. Its sample list holds Integers,
        // and this branch never casts them to Float.
        if (isInEditMode()) {
            minVal = 10f;
            maxVal = 20f;
        }
        else if (values != null) {
            // Sentinels that any value between them replaces; in this branch the entries must be
            // Floats.
            minVal = 999;
            maxVal = -999;

            for (int i = 0; i < values.size();  ++i) {
                if (minVal > (Float) values.get(i)) {
                    minVal = (Float) values.get(i);
                }
                if (maxVal < (Float) values.get(i)) {
                    maxVal = (Float) values.get(i);
                }
            }
            // Both lists feed one range, so the two lines share a single scale.
            if (secondValues != null) {
                for (int i = 0; i < secondValues.size(); ++i) {
                    if (minVal > secondValues.get(i)) {
                        minVal = secondValues.get(i);
                    }
                    if (maxVal < secondValues.get(i)) {
                        maxVal = secondValues.get(i);
                    }
                }
            }
        }
        else {
            minVal = 999;
            maxVal = -999;
        }
        minValue = minVal;
        // Height left for the strokes after two line widths and the paddings; the label heights
        // are subtracted below, and the result is then divided by the range. Example:
        // contentHeight 100, widthLine 4, no padding, max text height 10, paddingText 2 and one
        // line give 100 - 8 - 12 = 80, and a range of 10 to 20 gives 8 px per unit.
        pixelScale = contentHeight - widthLine * 2 - getPaddingBottom() - getPaddingTop();
        final Rect textBounds = new Rect();
        if (showText) {
            maxValuePaint.getTextBounds("9", 0, 1, textBounds);
            maxValueTextHeight = Math.abs(textBounds.top);
            minValuePaint.getTextBounds("9", 0, 1, textBounds);
            minValueTextHeight = Math.abs(textBounds.top);
            pixelScale -= maxValueTextHeight + paddingText;
            if (showSign) {
                maxValuePaint.setTextAlign(Paint.Align.LEFT);

                maxDigitWidth1 = (int)maxValuePaint.measureText("9");
                maxDigitWidth2 = (int)maxValuePaint.measureText("99");
                maxDigitWidth3 = (int)maxValuePaint.measureText("999");

                // Sign widths come from the sign paint, which has its own text size, while digit
                // widths come from the value paint.
                maxPlusWidth = (int)maxSignPaint.measureText(plusSign);
                maxMinusWidth = (int)maxSignPaint.measureText(minusSign);

                maxSignPaint.getTextBounds("9", 0, 1, textBounds);
                maxSignTextHeight = Math.abs(textBounds.top);
            }
            if (secondValues != null) {
                pixelScale -= minValueTextHeight + paddingText;
                if (showSign) {
                    minValuePaint.setTextAlign(Paint.Align.LEFT);

                    minDigitWidth1 = (int)minValuePaint.measureText("9");
                    minDigitWidth2 = (int)minValuePaint.measureText("99");
                    minDigitWidth3 = (int)minValuePaint.measureText("999");

                    minPlusWidth = (int)minSignPaint.measureText(plusSign);
                    minMinusWidth = (int)minSignPaint.measureText(minusSign);

                    minSignPaint.getTextBounds("9", 0, 1, textBounds);
                    minSignTextHeight = Math.abs(textBounds.top);
                }
            }
        }
        // When all values are equal, a positive height divided by zero gives Infinity, which the
        // cap below turns into maxPixelScale.
        pixelScale /= maxVal - minVal;

        bottomPadding = getPaddingBottom();  // Определение отступа

        // Continuing the example at density 1: 8 exceeds 6, so the scale becomes 6, realHeight
        // becomes 60 + 12 = 72 and bottomPadding becomes (100 - 72) / 2 = 14, which centres the
        // chart.
        if (pixelScale > maxPixelScale) {
            pixelScale = maxPixelScale;
            int realHeight = (int)((maxVal - minVal) * pixelScale);
            if (showText) {
                realHeight += maxValueTextHeight + paddingText;
                if (secondValues != null) {
                    realHeight += minValueTextHeight + paddingText;
                }
            }
            bottomPadding = (contentHeight - realHeight) / 2;
        }
    }

	/**
	 * Reads the styled attributes into fields and builds every paint from them; each constructor
	 * calls it after the base constructor.
	 */
	@Override
    protected final void readAttributes(final AttributeSet attrs, final int defStyle) {
        super.readAttributes(attrs, defStyle);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.StyleableRes.GMHistogram, defStyle, 0);

        // Считываем настройки, размеры получаем сразу в пикселях
        maxValueTextSize = a.getDimensionPixelSize(AppResources.StyleableRes.GMHistogram_maxValueTextSize, defaultMaxValueTextSize);
        minValueTextSize = a.getDimensionPixelSize(AppResources.StyleableRes.GMHistogram_minValueTextSize, defaultMinValueTextSize);
        widthLine = a.getDimensionPixelSize(AppResources.StyleableRes.GMHistogram_widthLine, defaultWidthLine);
        textColor = a.getColor(AppResources.StyleableRes.GMHistogram_textColor, Color.WHITE);
        showSign = a.getBoolean(AppResources.StyleableRes.GMHistogram_isShowSign, true);
        showText = a.getBoolean(AppResources.StyleableRes.GMHistogram_isShowText, true);
        alphaRect = a.getInteger(AppResources.StyleableRes.GMHistogram_alphaRect, defaultAlphaRect);
        paddingText = a.getDimensionPixelSize(AppResources.StyleableRes.GMHistogram_paddingText, defaultPaddingText);
        colorRect = a.getColor(AppResources.StyleableRes.GMHistogram_colorRect, defaultColor);
        lineColor = a.getColor(AppResources.StyleableRes.GMHistogram_colorLine, defaultColor);
        // Считываем режим отображения
        showMode = a.getInteger(AppResources.StyleableRes.GMHistogram_showMode, 0);

        maxValueSignTextSize = a.getDimensionPixelSize(AppResources.StyleableRes.GMHistogram_maxValueSignTextSize, defaultMaxValueTextSize);
        minValueSignTextSize = a.getDimensionPixelSize(AppResources.StyleableRes.GMHistogram_minValueSignTextSize, defaultMinValueTextSize);

        // Контроль, если ширина линии не кратна 2
        // То уменьшаем её, чтобы работать со смещением
        if (widthLine % 2 != 0) {
            widthLine = widthLine - 1;
        }

        a.recycle();

        itemPaddingLeft = 0;
        itemPaddingRight = 0;

        //Настройка стандартного цвета и прочего для простых линий
        linePaint = new Paint();
        linePaint.setStrokeWidth(widthLine);
        linePaint.setStyle(Paint.Style.STROKE);

        //Настройка цвета и прочего для линий градиента
        gradientPaint = new Paint();
        gradientPaint.setStrokeWidth(widthLine);
        gradientPaint.setStyle(Paint.Style.STROKE);

        // onDraw sets its colour for each column before filling.
        rectPaint = new Paint();

        //Настройка всего, что касается рисования текста большей величины
        maxValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        maxValuePaint.setTextSize(maxValueTextSize);
        maxValuePaint.setColor(textColor);
        maxValuePaint.setTextAlign(Paint.Align.CENTER);
        //Настройка всего, что касается рисования текста меньшей величины
        minValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        minValuePaint.setTextSize(minValueTextSize);
        minValuePaint.setColor(textColor);
        minValuePaint.setTextAlign(Paint.Align.CENTER);
        //Настройка всего, что касается рисования знака большей величины
        maxSignPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        maxSignPaint.setTextSize(maxValueSignTextSize);
        maxSignPaint.setColor(textColor);
        maxSignPaint.setTextAlign(Paint.Align.LEFT);
        //Настройка всего, что касается рисования знака меньшей величины
        minSignPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        minSignPaint.setTextSize(minValueSignTextSize);
        minSignPaint.setColor(textColor);
        minSignPaint.setTextAlign(Paint.Align.LEFT);

        if (typeface != null) {
            maxValuePaint.setTypeface(typeface);
            minValuePaint.setTypeface(typeface);
            maxSignPaint.setTypeface(typeface);
            minSignPaint.setTypeface(typeface);
        }

        // Sample data for the layout editor; onDraw's single-line branch draws nothing in edit
        // mode.
        if (isInEditMode()) {
            final ArrayList<Integer> values = new ArrayList<Integer>();
            values.add(10);
            values.add(18);
            values.add(15);
            values.add(20);
            values.add(12);
            values.add(12);
            this.values = values;
        }
    }

    /**
     * Leaves secondValues as it was, so after setValueRange the view keeps drawing two lines.
     * Entries that are not Floats fail at the casts in computeSize and onDraw.
     */
    public final void setValues(final ArrayList<?> values, int scheme) {
        this.values = values;
        this.colorScheme = scheme;
        this.invalidate();
        this.requestLayout();
    }

    /**
     * secondValues needs at least as many entries as values, because onDraw reads it at each index
     * of values.
     */
    public final void setValueRange(final ArrayList<Float> values, final ArrayList<Float> secondValues, int scheme) {
        this.values = values;
        this.secondValues = secondValues;
        this.colorScheme = scheme;
        this.invalidate();
        this.requestLayout();
    }

    // Функция считывания прозрачности
    public int getAlphaRect() {
        return alphaRect;
    }
    // Функция считывания установленного размера шрифта
    public int getMaxValueTextSize() {
        return maxValueTextSize;
    }
    // Функция считывания установленного размера шрифта
    public int getMinValueTextSize() {
        return minValueTextSize;
    }
    // Функция считывания отступа текста от линии
    public int getPaddingTextInPixel() {
        return paddingText;
    }
    // Функция запроса цвета для текста значений
    public int getTextColor() {
        return textColor;
    }
    // Функция запроса толщины линии
    public int getWidthLine() {
        return widthLine;
    }

    // Отрисовка графика
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (secondValues == null) {
            if (!isInEditMode()) {
                int prevVal = 0;
                int prevBarLeft = 0;
                // The y of minValue: the content bottom less bottomPadding and half a stroke, so
                // the lowest stroke stays inside.
                int deltaTop = contentHeight - bottomPadding - widthLine / 2;
                int prevColor = lineColor;
                int currentColor;
                for (int i = 0;  i < values.size(); ++i) {
                    // Example: deltaTop 86, minValue 10, pixelScale 6 and value 15 give y = 86 -
                    // 30 = 56.
                    int val = deltaTop - Math.round(((Float) values.get(i) - minValue) * pixelScale);
                    // Mode 0 colours each column by its rounded value. Mode 1 carries prevColor
                    // forward, and since it starts as lineColor, every segment is lineColor.
                    if (showMode == 0) {
                        if (colorScheme == 2) {
                            currentColor = TemperatureColors.colorForAlt(Math.round((Float) values.get(i))); // Определяем цвета
                        }
                        else {
                            currentColor = TemperatureColors.colorFor(Math.round((Float) values.get(i))); // Определяем цвета
                        }
                    }
                    else {
                        currentColor = prevColor;
                    }
                    // Passing i > 0 leaves the first column without a connector.
                    drawBarSegment(canvas, prevBarLeft, val, prevBarLeft + itemWidth, currentColor, prevVal, prevColor, i > 0, (Float) values.get(i), false, true);
                    prevVal = val;
                    prevBarLeft += itemWidth;
                    prevColor = currentColor;
                }
            }
        }
        // Рисуем второй
        else {
            // Начало отрисовки минимального
            int deltaTop = contentHeight - bottomPadding - widthLine / 2;
            // Space for the min labels under the lower line is taken off the baseline.
            if (showText) {
                deltaTop = deltaTop - minValueTextHeight - paddingText;
            }

            int prevBarLeft = 0;
            int prevValMax = 0;
            int prevValMin = 0;
            int prevColorMax = lineColor;
            int prevColorMin = lineColor;


            // alphaRect is a percentage scaled to 0..255, so 10 gives 25.
            int colorRect = Color.argb(alphaRect * 255 / 100, Color.red(this.colorRect), Color.green(this.colorRect), Color.blue(this.colorRect));

            for (int i = 0;  i < values.size(); ++i) {
                int currentValMax = deltaTop - Math.round(((Float) values.get(i) - minValue) * pixelScale);
                int currentColorMax;
                if (showMode == 0) {
                    if (colorScheme == 2) {
                        currentColorMax = TemperatureColors.colorForAlt(Math.round((Float) values.get(i))); // Определяем цвета
                    }
                    else {
                        currentColorMax = TemperatureColors.colorFor(Math.round((Float) values.get(i))); // Определяем цвета
                    }
                }
                else {
                    currentColorMax = prevColorMax;
                }
                int currentValMin = deltaTop - Math.round((secondValues.get(i) - minValue) * pixelScale);
                int currentColorMin;
                if (showMode == 0) {
                    if (colorScheme == 2) {
                        currentColorMin = TemperatureColors.colorForAlt(Math.round(secondValues.get(i))); // Определяем цвета
                    }
                    else {
                        currentColorMin = TemperatureColors.colorFor(Math.round(secondValues.get(i))); // Определяем цвета
                    }
                }
                else {
                    currentColorMin = prevColorMin;
                }

                // In mode 0 the fill for each column takes the colour of the rounded midpoint of
                // its two values: 20 and 12 give 12 + 4 = 16.
                if (showMode == 0) {
                    if (colorScheme == 2) {
                        colorRect = TemperatureColors.colorWithAlphaAlt(Math.round(secondValues.get(i) + Math.abs((Float) values.get(i) - secondValues.get(i)) / 2),
                                alphaRect);
                    }
                    else {
                        colorRect = TemperatureColors.colorWithAlpha(Math.round(secondValues.get(i) + Math.abs((Float) values.get(i) - secondValues.get(i)) / 2),
                                alphaRect);
                    }

                }
                // Рисуем основной заполняющий четырёхугольник
                rectPaint.setColor(colorRect);
                // The fill runs from the lower edge of the upper stroke to the upper edge of the
                // lower stroke.
                canvas.drawRect(prevBarLeft, currentValMax + widthLine / 2, prevBarLeft + itemWidth, currentValMin - widthLine / 2, rectPaint);

                // Отрисовываем все детали
                drawBarSegment(canvas, prevBarLeft, currentValMax, prevBarLeft + itemWidth, currentColorMax, prevValMax, prevColorMax, i > 0, (Float) values.get(i), false, true);
                // The min label is skipped when both values are equal, so only one number shows,
                // above the line.
                drawBarSegment(canvas, prevBarLeft, currentValMin, prevBarLeft + itemWidth, currentColorMin, prevValMin, prevColorMin, i > 0, secondValues.get(i), true, !(((Float) values.get(i)).floatValue() == secondValues.get(i).floatValue()));

                prevBarLeft += itemWidth;
                prevValMax = currentValMax;
                prevColorMax = currentColorMax;
                prevValMin = currentValMin;
                prevColorMin = currentColorMin;
            }
        }
    }

    /**
     * Функция, устанавливающая прозрачность
     * @param alphaRect Прозрачность, целое значение от 0 до 100
     */
    public void setAlphaRect(final int alphaRect) {
        // Only redraws, because alphaRect affects only the fill drawn in two-line mode.
        this.alphaRect = alphaRect;
        this.invalidate();
    }
    /**
     * Функции установки размеров шрифтов значений
     * @param maxValueTextSize размер
     */
    public void setMaxValueTextSize(final int maxValueTextSize) {
        this.maxValueTextSize = maxValueTextSize;
        // The sign paints keep their own size here.
        this.maxValuePaint.setTextSize(maxValueTextSize);
        this.invalidate();
        this.requestLayout();
    }
    /**
     * Функции установки размеров шрифтов значений
     * @param minValueTextSize размер
     */
    public void setMinValueTextSize(final int minValueTextSize) {
        this.minValueTextSize = minValueTextSize;
        this.minValuePaint.setTextSize(minValueTextSize);
        this.invalidate();
        this.requestLayout();
    }

    /**
     * Функция, устанавливающая расстояние от текста до линии в пикселях
     */
    public void setPaddingTextInPixel(final int paddingText) {
        this.paddingText = paddingText;
        this.invalidate();
        this.requestLayout();
    }
    /**
     * @param showSign выводить знак значения или нет.
     */
    public void setShowSign(final boolean showSign) {
        this.showSign = showSign;
        this.invalidate();
        // computeSize measures the sign and digit widths only while signs are shown.
        this.requestLayout();
    }
    /**
     * @param showText выводить текстовое значение или нет.
     */
    public void setShowText(final boolean showText) {
        this.showText = showText;
        this.invalidate();
        this.requestLayout();
    }
    /**
     * Задаём цвет текстовых значений
     */
    public void setTextColor(final int color) {
        // A colour change leaves sizes untouched, so only a redraw is requested.
        this.textColor = color;
        this.maxValuePaint.setColor(textColor);
        this.minValuePaint.setColor(textColor);
        this.maxSignPaint.setColor(textColor);
        this.minSignPaint.setColor(textColor);
        this.invalidate();
    }

    /**
     * Функции установки ширины линии
     * @param width ширина в пикселях
     */
    public void setWidthLine(final  int width) {
        // Both stroke paints take the new width, since the plain segments and the connectors are
        // drawn with separate paints.
        this.widthLine = width;
        this.linePaint.setStrokeWidth(width);
        this.gradientPaint.setStrokeWidth(width);
        this.invalidate();
        this.requestLayout();
    }

}
