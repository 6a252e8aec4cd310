/*
 * Pins TemperatureColors: fixed colours at scale points, linear mixing between them, clamping past
 * both ends for Celsius and for the Fahrenheit variant, applying alpha, and blending two colours.
 */
package ru.privara.gmgraphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemperatureColorsTest {

    @Test
    public void celsiusScalePointsInterpolationAndEnds() {
        assertEquals(0xFFFFD300, TemperatureColors.colorFor(20));
        // 25 °C lies halfway between 30 (orange) and 20 (yellow)
        assertEquals(Color.rgb(255, 166, 0), TemperatureColors.colorFor(25));
        assertEquals(0xFFFF0000, TemperatureColors.colorFor(55));
        assertEquals(0xFF5600AF, TemperatureColors.colorFor(-55));
        // 50 percent of 255 is 127.5, kept as 127.
        assertEquals(Color.argb(127, 255, 211, 0), TemperatureColors.colorWithAlpha(20, 50));
    }

    @Test
    public void fahrenheitUsesItsOwnThresholds() {
        assertEquals(0xFFFFD300, TemperatureColors.colorForAlt(68));
        // 77 °F is 25 °C, so it gets the same midpoint colour as colorFor(25).
        assertEquals(Color.rgb(255, 166, 0), TemperatureColors.colorForAlt(77));
        assertEquals(0xFF5600AF, TemperatureColors.colorForAlt(-50));
        assertEquals(0xFFFF0000, TemperatureColors.colorForAlt(120));
    }

    @Test
    public void blendWeighsFirstColourByRatioAndIsOpaque() {
        // Ratio 0.25 weighs the first colour a quarter: red 255 × 0.25 = 63.75 gives 0x3F, blue
        // 255 × 0.75 = 191.25 gives 0xBF, and alpha is full even though the first colour's is
        // 0x80.
        assertEquals(0xFF3F00BF, TemperatureColors.blendColors(0x80FF0000, 0xFF0000FF, 0.25f));
        assertEquals(0xFFFF0000, TemperatureColors.blendColors(0xFFFF0000, 0xFF0000FF, 1f));
    }
}
