package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.gmgraphics.AppResources;

/**
 * Two-line time axis drawn over the columns of GMListView. The first line holds a date or month
 * label, shown once per run of equal labels. The second line holds either hour and minute text or
 * a day label. Entries of values must be Date objects.
 */
public class GMTimeList extends GMListView {

    // Размер по умолчанию для текста часов
    private final int defaultSize = 24;

    // Цвета
    private final int defaultColor = 0xffffffff;
    private int holidayColor = defaultColor;

    // Метки первой строки и основные метки второй строки
    private ArrayList<String> firstLines;
    private ArrayList<String> hourLabels;

    // Для дня
    private ArrayList<String> minuteLabels;
    private ArrayList<Integer> labelWidths;

    // Рисование
    private TextPaint hourPaint;        // краска для рисования текста
    private TextPaint minutePaint;      // краска для рисования текста
    private TextPaint firstLinePaint;   // краска для рисования текста
    private TextPaint secondLinePaint;  // краска для рисования текста
    private int timeBaseline;
    private int minuteOffset;
    private ArrayList<Integer> labelColors;       // цвет меток второй строки
    private int firstLineBaseline;

    // Типы отображения времени
    private final int hoursWithDateMode = 0;
    private final int hoursMode = 2;
    private final int daysWithMonthMode = 1;
    private final int daysMode = 3;
    private int timeShowMode = hoursWithDateMode;

    // Размер текста отображения времени для режимов отображения 0 и 2
    private int hourTextSize = defaultSize;
    private int minuteTextSize = 12;
    // Цвет текста для такого режима
    private int hourTextColor = defaultColor;
    private int minuteTextColor = defaultColor;
    // Цвет текста для 1 и 2 строки
    private int firstLineTextColor = defaultColor;
    private int secondLineTextColor = defaultColor;
    // Высота строк и размер текста 1 и 2 строки
    private int lineHeight;
    private int firstLineTextSize = defaultSize;
    private int secondLineTextSize = defaultSize;

    // Отступ между 1 и 2 строками
    private int paddingBetweenLines = 0;
    private int minutePadding = 0;   // отступ между минутами и часами
    private int timeCenterOffset = 0;   // смещение центра времени относительно центра колонки на timeCenterOffset пикселей

    private int scroll = 0;
    private boolean use24Hour = true;
    private final SimpleDateFormat amPmFormat = new SimpleDateFormat("a", Locale.getDefault());

    // Пока прокрутки не было, текст первой строки у правой границы колонки не рисуется
    private boolean layoutPending = true;

    public GMTimeList(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    public GMTimeList(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public GMTimeList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    /**
     * Width is the sum of per-character advances, and the int accumulator drops the fraction at
     * each step. Null or empty text gives 0.
     */
    private static int measureTextWidth(String s, TextPaint textPaint) {
        int w = 0;
        if (s != null && !s.equals("")) {
            float[] widths = new float[s.length()];
            textPaint.getTextWidths(s, widths);
            for (float width : widths)
                w += width;
        }
        return w;
    }



    /**
     * Hides the right-aligned first-line text of the leftmost column until the next setScroll.
     */
    public final void markDirty() {
        layoutPending = true;
        invalidate();
    }


    /**
     * Rebuilds every label list from values on each measure, so onDraw can index lists that have
     * the same length as values. hoursWithDateMode stacks a first line over hour and minute text.
     * daysWithMonthMode stacks it over day labels. hoursMode shows only hour and minute, and
     * daysMode only day labels.
     */
    @Override
    protected final void computeSize(int widthMeasureSpec, int heightMeasureSpec)  {
        super.computeSize(widthMeasureSpec, heightMeasureSpec);

        // высота блока с часом
        lineHeight = 0;
        firstLineBaseline = 0;

        // A line height is the full font extent, |top| + |bottom|. lineHeight stays 0 in modes
        // without a first line.
        if (timeShowMode == daysWithMonthMode || timeShowMode == hoursWithDateMode) {
            Paint.FontMetrics fontMetrics = firstLinePaint.getFontMetrics();
            lineHeight = Math.round(Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom));
            firstLineBaseline = Math.round(Math.abs(fontMetrics.top)) + getPaddingTop();
        }

        if (timeShowMode == hoursMode || timeShowMode == hoursWithDateMode) {
            Rect hourBounds = new Rect();
            Rect minuteBounds = new Rect();
            Paint.FontMetrics fontMetrics = hourPaint.getFontMetrics();

            String sHH = "24";
            hourPaint.getTextBounds(sHH, 0, sHH.length(), hourBounds);
            String sMM = "00";
            minutePaint.getTextBounds(sMM, 0, sMM.length(), minuteBounds);

            // базовая линия второй строки с учетом отступов
            timeBaseline = lineHeight + Math.round(Math.abs(fontMetrics.top)) +
                    getPaddingTop() + paddingBetweenLines;

            // Example: a first-line top of -28 and bottom of 7 give lineHeight 35. An hour top of
            // -22 and bottom of 6, with paddingTop 4 and paddingBetweenLines 2, give timeBaseline
            // 35 + 22 + 4 + 2 = 63 and lineHeight 63.
            lineHeight += Math.round(Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom));
            // Minutes are raised by the gap between the glyph heights of "24" and "00", so their
            // tops line up with the hour tops.
            minuteOffset = Math.abs(hourBounds.top) - Math.abs(minuteBounds.top);
        } else {
            Paint.FontMetrics fontMetrics = secondLinePaint.getFontMetrics();
            // базовая линия второй строки с учетом отступов
            timeBaseline = lineHeight + Math.round(Math.abs(fontMetrics.top)) +
                    getPaddingTop() + paddingBetweenLines;

            lineHeight += Math.round(Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom));
            minuteOffset = 0;
        }

        // Рассчитываем высоту
        contentHeight = getPaddingTop() + lineHeight + getPaddingBottom() + paddingBetweenLines;

        if (isInEditMode())
            contentWidth = itemWidth * 5;

        firstLines	= new ArrayList<String>();
        hourLabels	= new ArrayList<String>();
        minuteLabels = new ArrayList<String>();
        labelColors	= new ArrayList<Integer>();
        labelWidths = new ArrayList<Integer>();

        if (isInEditMode()) {
            firstLines.add("Январь");
            firstLines.add("Январь");
            firstLines.add("Февраль");
            firstLines.add("Февраль");
            firstLines.add("Февраль");

            hourLabels.add("0");
            hourLabels.add("3");
            hourLabels.add("6");
            hourLabels.add("9");
            hourLabels.add("12");

            labelColors.add(0);
            labelColors.add(0);
            labelColors.add(0);
            labelColors.add(0);
            labelColors.add(0);

        } else if (values != null){
            // Fields are read in GMT, not the device zone, to match amPmFormat.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this array needs seven entries
            // starting with Sunday. MONTH is 0-based, so the month arrays need twelve entries.
            String[] days = getResources().getStringArray(AppResources.StringRes.GMGrafics_day_of_week_short);
            if (timeShowMode == hoursWithDateMode || timeShowMode == hoursMode) {
                String[] months = getResources().getStringArray(AppResources.StringRes.GMGrafics_months_R);
                for (int i = 0; i < values.size(); i++) {
                    calendar.setTime( (Date) values.get(i) );
                    String line = days[calendar.get(Calendar.DAY_OF_WEEK) - 1] + ", " +
                            String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + " " +
                            months[calendar.get(Calendar.MONTH)].toLowerCase();
                    firstLines.add(line);

                    // In 12-hour mode HOUR gives 0 for both noon and midnight, and this is shown
                    // as 12. Minutes join the hour as "h:mm" only when non-zero, and the minute
                    // label holds the AM/PM marker instead.
                    int hour = calendar.get(use24Hour ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
                    int minutes = calendar.get(Calendar.MINUTE);

                    String h;
                    String m;
                    if (use24Hour) {
                        m = (minutes < 10) ? "0" + String.valueOf(minutes) : String.valueOf(minutes);
                        h = String.valueOf(hour);

                    } else {
                        h = String.valueOf((hour == 0) ? 12 : hour);
                        if (minutes > 0)
                            h = h + ":" + (minutes < 10 ? "0" : "") + String.valueOf(minutes);

                        m = amPmFormat.format(values.get(i));
                    }

                    hourLabels.add(h);
                    minuteLabels.add(m);

                    // Combined width of the hour and minute text, used in onDraw to center the
                    // pair in its column.
                    labelWidths.add(measureTextWidth(h, hourPaint) + measureTextWidth(m, minutePaint));
                }
            } else {
                String[] months = getResources().getStringArray(AppResources.StringRes.GMGrafics_months);
                for (int i = 0; i < values.size(); i++) {
                    calendar.setTime( (Date) values.get(i) );
                    String month = months[calendar.get(Calendar.MONTH)];
                    firstLines.add(month);

                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    String label = days[dayOfWeek - 1] + ", " + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                    hourLabels.add(label);

                    // Saturdays and Sundays take holidayColor, and other days take the second-line
                    // color.
                    int color = (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY)
                            ? holidayColor : secondLineTextColor;
                    labelColors.add(color);
                }
            }
        }
    }


    /**
     * Загрузка аттрибутов в контрол
     * @param attrs  Аттрибуты контрола
     */
    @Override
    final void readAttributes(AttributeSet attrs, int defStyle){
        // Each constructor calls this after the base constructor. It builds every paint, so it
        // must run before computeSize or onDraw use them.
        super.readAttributes(attrs, defStyle);

        // Загрузка аттрибутов
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, AppResources.StyleableRes.GMTimeIndicator, defStyle, 0);

        hourTextSize = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMTimeIndicator_hourTextSize, defaultSize);

        minuteTextSize = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMTimeIndicator_minuteTextSize, minuteTextSize);

        hourTextColor = a.getColor(
                AppResources.StyleableRes.GMTimeIndicator_hourTextColor, hourTextColor);
        minuteTextColor = a.getColor(
                AppResources.StyleableRes.GMTimeIndicator_minuteTextColor, minuteTextColor);

        timeShowMode = a.getInteger(
                AppResources.StyleableRes.GMTimeIndicator_timeShowMode, hoursWithDateMode);

        // Цвета меток
        firstLineTextColor = a.getColor(
                AppResources.StyleableRes.GMTimeIndicator_firstLineTextColor, firstLineTextColor);

        // Размер текста для первой строки
        firstLineTextSize = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMTimeIndicator_firstLineTextSize, defaultSize);

        secondLineTextColor = a.getColor(
                AppResources.StyleableRes.GMTimeIndicator_secondLineTextColor, secondLineTextColor);
        secondLineTextSize = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMTimeIndicator_secondLineTextSize, defaultSize);

        paddingBetweenLines = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMTimeIndicator_paddingBetweenFirstSecondLine, paddingBetweenLines);

        // Отступ между часами и минутами
        minutePadding = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMTimeIndicator_minutePadding, minutePadding);
        // Смещение центра времени относительно центра колонки в пикселях
        timeCenterOffset = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMTimeIndicator_timeCenterOffset, timeCenterOffset);

        // Цвета текста выходных
        holidayColor = a.getColor(
                AppResources.StyleableRes.GMTimeIndicator_holidayColor, holidayColor);

        a.recycle();

        hourPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        hourPaint.setTextSize(hourTextSize);
        hourPaint.setColor(hourTextColor);
        hourPaint.setTextAlign(Paint.Align.LEFT);

        minutePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        minutePaint.setTextSize(minuteTextSize);
        minutePaint.setColor(minuteTextColor);
        // Minutes are drawn right-aligned at the end of the combined hour-and-minute width, and
        // hours left-aligned at its start.
        minutePaint.setTextAlign(Paint.Align.RIGHT);

        firstLinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        firstLinePaint.setTextSize(firstLineTextSize);
        firstLinePaint.setColor(firstLineTextColor);

        secondLinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        secondLinePaint.setTextSize(secondLineTextSize);
        secondLinePaint.setColor(secondLineTextColor);
        secondLinePaint.setTextAlign(Paint.Align.CENTER);

        if (typeface != null) {
            hourPaint.setTypeface(typeface);
            minutePaint.setTypeface(typeface);
            firstLinePaint.setTypeface(typeface);
            secondLinePaint.setTypeface(typeface);
        }

        // DateFormatSymbols.getInstance(Locale) needs API 9, so older devices keep the
        // default-locale AM/PM symbols.
        if (!isInEditMode()) {
            // AM/PM по-английски, время всегда в GMT
            if (Build.VERSION.SDK_INT >= 9)
                amPmFormat.setDateFormatSymbols(DateFormatSymbols.getInstance(new Locale("us")));
            amPmFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    }

    /**
     * Устанавливает список значений для грида и режим 24-часового времени
     */
    public final void setValuesAndClockMode(ArrayList<?> values, boolean use24Hour) {
        // Set before setValues so the re-measure it requests builds labels with the new clock
        // mode.
        this.use24Hour = use24Hour;
        super.setValues(values);
    }



    /**
     * Draws from the leftmost visible column through the last one. Nothing is drawn until values
     * are set and itemWidth is known.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (values == null || itemWidth == emptyValue)
            return;

        String currentLabel = "";
        int leftIndex = 0;
        int index;

        // Example: scroll 250 with itemWidth 100 gives leftIndex 2.
        leftIndex = scroll / itemWidth;

        // рисуем !!!!!
        for (index = leftIndex; index < firstLines.size(); index++) {

            if (timeShowMode == hoursWithDateMode || timeShowMode == daysWithMonthMode) {
                // The leftmost visible column pins its first-line text to the visible left edge.
                // The last column is excluded because index + 1 is read below.
                if (leftIndex == index && (firstLines.size() - 1 != index)) {
                    // первая видимая слева колонка: текст первой строки рисуется с учетом прокрутки

                    // длиину текста прибавляем к смещению - получаем координату правого края текста
                    int rightTextSide = scroll + (int) firstLinePaint.measureText(firstLines.get(index)) + itemPaddingLeft;
                    // This is the column under the right end of the text. For example, scroll 250,
                    // text width 120 and itemPaddingLeft 10 give 380, so idx is 3. The value is
                    // clamped to the last column.
                    int idx = rightTextSide / itemWidth;

                    if (idx >= firstLines.size())
                        idx = firstLines.size() - 1;

                    // When the column under the text's right end has the same label, the text
                    // stays pinned.
                    if (firstLines.get(index).equals(firstLines.get(idx))) {
                        // если у текущей и правой колонки равны - рисуем текст от левого отступа
                        canvas.drawText(firstLines.get(index), scroll + itemPaddingLeft, firstLineBaseline, firstLinePaint);

                    } else if (!firstLines.get(index).equals(firstLines.get(index + 1))) {
                        // у следующей колонки другой текст - прижимаем текст к правой границе текущей колонки
                        if (!layoutPending) {
                            // Alignment goes back to LEFT after each right-aligned draw, because
                            // every other first-line draw relies on it.
                            firstLinePaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(firstLines.get(index), itemWidth * (index + 1) , firstLineBaseline, firstLinePaint);
                            firstLinePaint.setTextAlign(Paint.Align.LEFT);
                        }

                    } else {
                        // у следующей колонки тот же текст, но правая колонка idx - с другим

                        if ( scroll + firstLinePaint.measureText(firstLines.get(index)) + itemPaddingLeft  <= (itemWidth * idx) ) {
                            // если правый край текста не вышел за левую границу колонки idx
                            canvas.drawText(firstLines.get(index), scroll + itemPaddingLeft, firstLineBaseline, firstLinePaint);
                        } else {
                            // иначе прижимаем текст к левой границе колонки idx
                            firstLinePaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(firstLines.get(index), idx * itemWidth, firstLineBaseline, firstLinePaint);
                            firstLinePaint.setTextAlign(Paint.Align.LEFT);
                        }
                    }

                    // Later columns compare against this value so the same label is not repeated.
                    currentLabel = firstLines.get(index);

                } else if (!currentLabel.equals(firstLines.get(index))) {
                    // стандартное отображение левого отступа когда текущая дата не совпадает с предыдущей
                    canvas.drawText(
                            firstLines.get(index), itemPaddingLeft + (index * itemWidth), firstLineBaseline, firstLinePaint);
                    currentLabel = firstLines.get(index);
                }
            }

            // Day labels are centered in the column, each in the color chosen in computeSize.
            if (timeShowMode == daysWithMonthMode || timeShowMode == daysMode) {
                secondLinePaint.setColor(labelColors.get(index));
                canvas.drawText(hourLabels.get(index),
                        itemWidth * index + itemWidth / 2, timeBaseline, secondLinePaint);

            } else {
                // Example: itemWidth 100 and a label width of 40 put the hour start at 30 plus
                // timeCenterOffset within the column.
                canvas.drawText(
                        hourLabels.get(index),
                        itemWidth * index + (itemWidth - labelWidths.get(index)) / 2 + timeCenterOffset,
                        timeBaseline,
                        hourPaint);

                canvas.drawText(
                        minuteLabels.get(index),
                        itemWidth * index + (itemWidth - labelWidths.get(index)) / 2 +
                                labelWidths.get(index) + timeCenterOffset + minutePadding,
                        timeBaseline - minuteOffset,
                        minutePaint);
            }
        }
    }


    /**
     * Устанавливает цвет текста часов
     */
    public void setHourTextColor(int color) {
        hourTextColor = color;
        hourPaint.setColor(hourTextColor);
        invalidate();
    }


    /**
     * Устанавливает цвет текста минут
     */
    public void setMinuteTextColor(int color) {
        minuteTextColor = color;
        minutePaint.setColor(minuteTextColor);
        hourPaint.setColor(hourTextColor);
        invalidate();
    }


    public void setScroll(int scroll) {
        // Negative offsets clamp to 0. scroll is the pixel offset of the visible area within this
        // view and feeds leftIndex in onDraw.
        this.scroll = (scroll < 0) ? 0 : scroll;
        // после прокрутки текст первой строки рисуется с учетом смещения
        layoutPending = false;
        invalidate();
    }


    /**
     * Устанавливает цвет строки дат(внутри)
     */
    public void setSecondLineTextColor(int color) {
        secondLineTextColor = color;
        secondLinePaint.setColor(secondLineTextColor);
        invalidate();
    }

}
