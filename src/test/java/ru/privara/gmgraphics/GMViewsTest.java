/*
 * Renders each gmgraphics chart view off screen and checks its size, drawn texts and sampled
 * pixels. A view is built from an AttributeSet that always carries countItem 4. It is then
 * measured with the given width spec and an unspecified height, laid out at its measured size, and
 * drawn into a TextLog. TextLog is a bitmap-backed Canvas that records every drawText call before
 * drawing it. setUp resets the SvgBitmapCache singleton, so icons come from a cache built for the
 * current test's application. Expected widths, centres and pixel positions follow from the 80 px
 * column width given in the class comment.
 */
package ru.privara.gmgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.privara.gmgraphics.ui.GMGeomagnetic;
import ru.privara.gmgraphics.ui.GMHistogram;
import ru.privara.gmgraphics.ui.GMIndicatorList;
import ru.privara.gmgraphics.ui.GMPrecipitation;
import ru.privara.gmgraphics.ui.GMSunProgress;
import ru.privara.gmgraphics.ui.GMTimeList;
import ru.privara.gmgraphics.ui.GMWeatherBitmapView;

/**
 * The views built from attributes as a layout gives them (320 px wide screen, countItem 4: 80 px
 * columns), measured, drawn, and read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GMViewsTest {

    private Application app;

    /** Canvas that also logs the texts drawn, their colours, sizes and horizontal centres. */
    static final class TextLog extends Canvas {
        /**
         * The four lists are appended together, one entry per drawText call, so one index refers
         * to one text, its colour, size and centre.
         */
        final List<String> texts = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        final List<Float> sizes = new ArrayList<>();
        final List<Float> centres = new ArrayList<>();
        /**
         * Kept so a test can read pixels back after drawing.
         */
        final Bitmap bitmap;

        TextLog(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            colors.add(paint.getColor());
            sizes.add(paint.getTextSize());
            // LEFT, CENTER, RIGHT: x is the left edge, the centre, the right edge
            centres.add(x + paint.measureText(text) * (1 - paint.getTextAlign().ordinal()) / 2);
            // Passed on, so the bitmap holds the text pixels as well as the log.
            super.drawText(text, x, y, paint);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A cache left from an earlier test belongs to that test's application; resetting it gives
        // each test a cache for its own application.
        SvgBitmapCacheTest.freshCache(app);
    }

    /** Attributes as name/value pairs of R.attr ids and XML values; countItem is 4. */
    private static AttributeSet attrs(Object... pairs) {
        // countItem 4 is always added first, the column count that every expected width and centre
        // assumes.
        org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.countItem, "4");
        for (int i = 0; i < pairs.length; i += 2)
            b.addAttribute((Integer) pairs[i], (String) pairs[i + 1]);
        return b.build();
    }

    private static TextLog draw(View view, int widthSpec) {
        // The height is unspecified, so each view reports its natural height, which the bitmap
        // then takes.
        view.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The bitmap has the measured size, so a pixel position in it is the same as a position in
        // the view.
        TextLog canvas = new TextLog(Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    private static TextLog draw(View view) {
        // With an unspecified width, a view sizes itself from its item count: two items at 80 px
        // give 160.
        return draw(view, View.MeasureSpec.UNSPECIFIED);
    }

    private static void layOut(View view) {
        // Measuring and laying out clears any pending layout request, so a later isLayoutRequested
        // reflects only what the next setter did.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static ArrayList<Float> floats(Float... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Test
    public void histogramDrawsOneSeriesAtValueHeightsInTemperatureColours() {
        GMHistogram histogram = new GMHistogram(app, attrs(R.attr.widthLine, "4px", R.attr.isShowText, "false"));
        histogram.setValues(floats(10f, 20f), 1);
        Bitmap b = draw(histogram).bitmap;

        // Two values at 80 px per column give a width of 160.
        assertEquals(160, b.getWidth());
        // 80 px high, 6 px per degree: the 10 °C step at y 68, the 20 °C step 60 px higher
        assertEquals(TemperatureColors.colorFor(10), b.getPixel(40, 68));
        assertEquals(TemperatureColors.colorFor(20), b.getPixel(120, 8));
        // Above the 10 °C step, the first column stays fully transparent.
        assertEquals(0, b.getPixel(40, 8));
    }

    @Test
    public void histogramFillsBandBetweenMaxAndMin() {
        GMHistogram histogram = new GMHistogram(app, attrs(R.attr.widthLine, "4px", R.attr.isShowText, "false",
                R.attr.alphaRect, "100"));
        // Each column gets a max and a min, and the band between them is filled.
        histogram.setValueRange(floats(20f, 20f), floats(10f, 10f), 1);
        Bitmap b = draw(histogram).bitmap;

        assertEquals(TemperatureColors.colorFor(20), b.getPixel(40, 8));
        // y 38 lies halfway between the 20 °C edge at y 8 and the 10 °C edge at y 68, so the band
        // there takes the colour of 15 °C.
        assertEquals(TemperatureColors.colorFor(15), b.getPixel(40, 38));
        assertEquals(TemperatureColors.colorFor(10), b.getPixel(120, 68));
    }

    @Test
    public void histogramSettersReachPaintsAndAskForLayout() {
        GMHistogram histogram = new GMHistogram(app, attrs(R.attr.widthLine, "4px", R.attr.isShowText, "false",
                R.attr.isShowSign, "false"));
        FrameLayout parent = new FrameLayout(app);
        // The histogram needs a parent, because requestLayout marks its ancestors and the parent's
        // isLayoutRequested shows it.
        parent.addView(histogram);
        histogram.setValueRange(floats(20f, 20f), floats(10f, 10f), 1);
        // Clears the requests left by addView and setValueRange, so the assert below sees only
        // setWidthLine's request.
        layOut(parent);

        // Changing the line width must request a new layout, not just a redraw.
        histogram.setWidthLine(8);
        assertTrue(parent.isLayoutRequested());
        Bitmap b = draw(histogram).bitmap;
        // 8 px strokes at y 6 and 66 (6 px per degree, 10 px bottom padding) cover rows 2-9 and 62-69
        assertEquals(TemperatureColors.colorFor(20), b.getPixel(40, 9));
        assertEquals(TemperatureColors.colorFor(10), b.getPixel(40, 63));

        // Laid out again before each setter, so each assert is about that setter alone.
        layOut(parent);
        histogram.setShowText(true);
        assertTrue(parent.isLayoutRequested());
        layOut(parent);
        histogram.setShowSign(true);
        assertTrue(parent.isLayoutRequested());
        // The text sizes are checked only through the sizes drawn below.
        histogram.setMaxValueTextSize(20);
        histogram.setMinValueTextSize(16);
        TextLog canvas = draw(histogram);
        // With signs on, each value is drawn as a sign and then a number, max then min, so two
        // columns give eight texts.
        assertEquals(Arrays.asList("+", "20", "+", "10", "+", "20", "+", "10"), canvas.texts);
        // Indices 1 and 3 are the first column's max and min numbers, each drawn at its own size.
        assertEquals(Arrays.asList(20f, 16f), Arrays.asList(canvas.sizes.get(1), canvas.sizes.get(3)));
    }

    @Test
    public void histogramConstantModeCentresLabelsWithSignsOn() {
        // showMode 1 draws each value as a bare number; no sign text appears.
        GMHistogram pressure = new GMHistogram(app, attrs(R.attr.showMode, "1"));
        pressure.setValues(floats(2.5f, 3f), 1);
        TextLog canvas = draw(pressure);

        // 2.5 keeps its decimal and 3 is drawn without a trailing zero.
        assertEquals(Arrays.asList("2.5", "3"), canvas.texts);
        // 40 and 120 are the middles of the two 80 px columns.
        assertEquals(Arrays.asList(40f, 120f), canvas.centres);
    }

    @Test
    public void indicatorListDrawsWindTurnedByDirectionWithSpeedAndUnit() {
        GMIndicatorList wind = new GMIndicatorList(app, attrs(R.attr.indicatorShowMode, "0",
                R.attr.indicatorTextSize, "12px", R.attr.indicatorPaddingText, "4px"));
        ArrayList<GMIndicatorList.Indicator> values = new ArrayList<>();
        // This indicator is drawn as "10" from the values 5 and 2f.
        values.add(new GMIndicatorList.Indicator(5, 90, "m/s", 2f));
        values.add(new GMIndicatorList.Indicator(0, 0, "m/s", 2f));
        wind.setValues(values);
        TextLog canvas = draw(wind);

        // icon 80 / 3.2 = 25 px, then padding and text
        assertEquals(25 + 4 + 12, canvas.bitmap.getHeight());
        // The unit text follows only the first number; the second column shows just "0".
        assertEquals(Arrays.asList("10", " m/s", "0"), canvas.texts);
        // the wind_normal arrow, turned to point right, covers a point right of the icon centre
        assertEquals(0xFFFFA726, canvas.bitmap.getPixel(28 + 19, 12));
    }

    @Test
    public void indicatorListDrawsHumidityLevelIcon() {
        GMIndicatorList humidity = new GMIndicatorList(app, attrs(R.attr.indicatorShowMode, "1"));
        ArrayList<GMIndicatorList.Indicator> values = new ArrayList<>();
        // Humidity indicators take one value; 80 and 30 select different level icons, as the
        // trailing comments on the pixel checks name them.
        values.add(new GMIndicatorList.Indicator(80));
        values.add(new GMIndicatorList.Indicator(30));
        humidity.setValues(values);
        TextLog canvas = draw(humidity);

        assertEquals(Arrays.asList("80", "30"), canvas.texts);
        assertEquals(0xFF1565C0, canvas.bitmap.getPixel(40, 11));   // hum_3
        assertEquals(0xFF90CAF9, canvas.bitmap.getPixel(120, 11));  // hum_1
    }

    @Test
    public void geomagneticDrawsClampedGradeIconsAndRawNumbers() {
        GMGeomagnetic geomagnetic = new GMGeomagnetic(app, attrs(R.attr.geomagneticTextColor, "#ff000000"));
        // 12 lies above the highest grade, so its icon is the geomagnetic_8 one, while the drawn
        // text keeps the raw 12.
        geomagnetic.setValues(new ArrayList<>(Arrays.asList(3, 12)));
        TextLog canvas = draw(geomagnetic);

        assertEquals(160, canvas.bitmap.getWidth());
        assertEquals(40, canvas.bitmap.getHeight());
        assertEquals(0xFFC0CA33, canvas.bitmap.getPixel(40, 6));    // geomagnetic_3
        assertEquals(0xFFC62828, canvas.bitmap.getPixel(120, 6));   // geomagnetic_8
        assertEquals(Arrays.asList("3", "12"), canvas.texts);
        // The first text takes the colour given by geomagneticTextColor.
        assertEquals(Integer.valueOf(0xFF000000), canvas.colors.get(0));
    }

    @Test
    public void precipitationIconLevelFollowsAmount() {
        GMPrecipitation precipitation = new GMPrecipitation(app, attrs(R.attr.precipitationAreaColor, "#ff00ff00"));
        // Mode 0 draws 0 and 20 without decimals and 5.3 with one.
        precipitation.setValuesWithMode(new ArrayList<>(Arrays.asList(0.0, 5.3, 20.0)), 0);
        TextLog canvas = draw(precipitation);
        Bitmap b = canvas.bitmap;
        // Pixels are sampled upward from the bottom row, where the bars start.
        int bottom = b.getHeight() - 1;

        assertEquals(240, b.getWidth());
        assertEquals(Arrays.asList("0", "5.3", "20"), canvas.texts);
        // bar 26 px wide from x 27; the level-12 icon is 78 px high, level 6 fills its lower half
        assertEquals(0xFF00FF00, b.getPixel(40, bottom - 5));
        // The second column, 5.3, has the icon colour near the bottom but the area colour at
        // bottom - 60, above its filled half; the third, 20, is filled at both heights.
        assertEquals(0xFF1E88E5, b.getPixel(120, bottom - 5));
        assertEquals(0xFF00FF00, b.getPixel(120, bottom - 60));
        assertEquals(0xFF1E88E5, b.getPixel(200, bottom - 60));
    }

    @Test
    public void timeListDrawsDayOnceAndHoursOfEachColumn() {
        GMTimeList hours = new GMTimeList(app, attrs(R.attr.timeShowMode, "0"));
        // 2024-05-01 09:00 and 12:30 GMT, a Wednesday
        hours.setValuesAndClockMode(new ArrayList<>(Arrays.asList(new Date(1714554000000L), new Date(1714566600000L))), true);
        TextLog canvas = draw(hours);

        assertEquals(160, canvas.bitmap.getWidth());
        // The day label is drawn once; then with the clock flag true each column's hour and
        // minutes are drawn as two texts.
        assertEquals(Arrays.asList("Wed, 1 may", "9", "00", "12", "30"), canvas.texts);
    }

    @Test
    public void precipitationShowsExactStepsUnchanged() {
        GMPrecipitation mm = new GMPrecipitation(app, attrs());
        // as the XML parser reads it: Float.parseFloat("1.1") kept in a double
        mm.setValuesWithMode(new ArrayList<>(Arrays.asList((double) 1.1f)), 0);
        GMPrecipitation inches = new GMPrecipitation(app, attrs());
        // In mode 1, an amount with two decimals is drawn unchanged.
        inches.setValuesWithMode(new ArrayList<>(Arrays.asList(0.07)), 1);

        assertEquals(Arrays.asList("1.1"), draw(mm).texts);
        assertEquals(Arrays.asList("0.07"), draw(inches).texts);
    }

    @Test
    public void timeListPadsMinutesUnderTen() {
        GMTimeList hours = new GMTimeList(app, attrs(R.attr.timeShowMode, "0"));
        // 2024-05-01 09:05 GMT
        ArrayList<Date> at = new ArrayList<>(Arrays.asList(new Date(1714554300000L)));
        hours.setValuesAndClockMode(at, true);
        // Minutes under ten are padded to two digits; the hour is not padded.
        assertEquals(Arrays.asList("Wed, 1 may", "9", "05"), draw(hours).texts);

        hours.setValuesAndClockMode(at, false);
        // With the flag false, hour and minutes form a single text joined by a colon.
        assertEquals("9:05", draw(hours).texts.get(1));
    }

    @Test
    public void timeListDrawsMonthAndDaysWithWeekendsInHolidayColour() {
        GMTimeList days = new GMTimeList(app, attrs(R.attr.timeShowMode, "1",
                R.attr.holidayColor, "#ffff0000", R.attr.secondLineTextColor, "#ff0000ff"));
        // 2024-05-04 (Saturday) and 2024-05-06 (Monday), noon GMT
        days.setValues(new ArrayList<>(Arrays.asList(new Date(1714824000000L), new Date(1714996800000L))));
        TextLog canvas = draw(days);

        // The month is drawn once, then one label per day.
        assertEquals(Arrays.asList("May", "Sat, 4", "Mon, 6"), canvas.texts);
        // Index 0 is the month's text; Saturday takes the holiday colour and Monday the
        // second-line colour.
        assertEquals(Arrays.asList(0xFFFF0000, 0xFF0000FF), canvas.colors.subList(1, 3));
    }

    @Test
    public void sunProgressDrawsTemperatureAndSunHalfwayAlongDayArc() {
        GMSunProgress sun = new GMSunProgress(app, attrs(R.attr.valueTextSize, "40px"));
        // 0.5 puts the sun halfway along the arc; -5 is drawn as three texts: minus sign, number
        // and unit.
        sun.setValue(0.5f, 1, -5, "°C");
        // An exact 300 px width puts the middle of the arc at x 150.
        TextLog canvas = draw(sun, View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

        assertEquals(Arrays.asList("\u2212", "5", "°C"), canvas.texts);
        // the 24 px sun icon is centred on the top of the arc
        assertEquals(0xFFFFC107, canvas.bitmap.getPixel(150, 12));
    }

    @Test
    public void sunProgressWithoutDataDrawsDashOnly() {
        GMSunProgress sun = new GMSunProgress(app, attrs());
        // With progress -1 only a dash is drawn, whatever the other arguments are.
        sun.setValue(-1, 2, 0, "°C");
        TextLog canvas = draw(sun, View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

        assertEquals(Arrays.asList("\u2014"), canvas.texts);
    }

    @Test
    public void sunProgressLaysOutAgainWhenDataArrivesOrModeChanges() {
        GMSunProgress sun = new GMSunProgress(app, attrs(R.attr.valueTextSize, "40px", R.attr.textPaddingDay, "10px"));
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // Starting with no data makes the arrival of data below a change the view must lay out
        // again for.
        sun.setValue(-1, 1, 0, "°C");
        draw(sun, width);

        sun.setValue(0.5f, 1, -5, "°C");
        // Data arriving must request a layout.
        assertTrue(sun.isLayoutRequested());
        // drawn before that layout, the sun already sits on the top of the arc
        TextLog canvas = new TextLog(Bitmap.createBitmap(300, sun.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        sun.draw(canvas);
        assertEquals(0xFFFFC107, canvas.bitmap.getPixel(150, 12));

        draw(sun, width);
        // Changing only the second argument also requests a layout.
        sun.setValue(0.5f, 2, -5, "°C");
        assertTrue(sun.isLayoutRequested());
    }

    @Test
    public void weatherBitmapViewDrawsIconPerNameWithNodataForUnknown() {
        GMWeatherBitmapView icons = new GMWeatherBitmapView(app, attrs());
        // "x.unknown" has no icon of its own, so the nodata icon is drawn in its cell.
        icons.setValues(new ArrayList<>(Arrays.asList("d.c1", "x.unknown")));
        Bitmap b = draw(icons).bitmap;

        assertEquals(160, b.getWidth());
        assertEquals(0xFFFFC107, b.getPixel(40, 40));
        assertEquals(0xFF9E9E9E, b.getPixel(120, 40));
        // Row 2 of the first icon is fully transparent.
        assertTrue(b.getPixel(40, 2) == 0);
    }

    @Test
    public void weatherBitmapViewCentresIconBetweenItemPaddings() {
        GMWeatherBitmapView icons = new GMWeatherBitmapView(app, attrs(R.attr.itemPaddingLeft, "8px",
                R.attr.itemPaddingRight, "8px"));
        icons.setValues(new ArrayList<>(Arrays.asList("d.c1")));
        Bitmap b = draw(icons).bitmap;

        // the 64 px icon from x 8 to 72: its sun (radius 27) spans x 13 to 67 around the cell centre
        assertEquals(0xFFFFC107, b.getPixel(65, 32));
        // x 11 lies between the left padding at 8 and the sun's edge at 13, so it stays
        // transparent.
        assertEquals(0, b.getPixel(11, 32));
    }
}
