/*
 * Maps an integer temperature to an opaque color. An exact threshold match picks that color stop,
 * values past either end take the end stop, and any other value gets each channel interpolated
 * linearly between the two stops around it. Celsius and Fahrenheit inputs use separate threshold
 * tables that share one color table by position.
 */
package ru.privara.gmgraphics;

import android.graphics.Color;

public final class TemperatureColors {
    private static final int[] colors = {
            0xFFFF0000, 0xFFFF7800, 0xFFFFD300, 0xFF66D915, 0xFFAAE2B8, 
            0xFFBFD9CF, 0xFFC3D2D6, 0xFFABD3E0,    0xFF95D6EE, 0xFF20C5FF, 
            0XFF1045FF, 0XFF6700F9, 0xFF5600AF    };
    /**
     * Thresholds run downward from 40 to -40, and index i pairs with colors[i], so both arrays
     * must keep the same length and order.
     */
    private static final int[] thresholds = {
                40,         30,         20,         10,         2, 
                1, 			  0,         -1,         -2,        -10, 
                -20,        -30,        -40    };
    
    private static final int[] altThresholds = {
        104,         86,         68,         50,         36, 
         34, 			32,         30,         28,        14, 
         -4,        -22,        -40    };
    
    /**
     * @param temperature Temperature value
     * @return Color for temperature
     */
    static public int colorFor(int temperature) {
        int from = -1, to = -1;
        for (int i = 0; i < thresholds.length; ++i) {
            if (temperature == thresholds[i])
                return colors[i];
        }
        // Exact matches have already returned, so past this clamp only values strictly between two
        // thresholds remain.
        if (thresholds[0] < temperature)
            return colors[0];
        else if (thresholds[thresholds.length - 1] > temperature)
            return colors[thresholds.length - 1];
        // linear interpolation between the two nearest thresholds
        for (int i = 1; i < thresholds.length; ++i) {
            // Because the thresholds descend, from is the warmer neighbour and to the colder one;
            // values from 2 down to -2 never reach this loop, since every integer there is a
            // threshold.
            if (temperature < thresholds[i - 1] && temperature > thresholds[i]) {
                to = i;
                from = i - 1;
                break;
            }
        }
        int td = thresholds[from] - thresholds[to];
        int offset = temperature - thresholds[to];
        // Each channel starts at the colder stop and moves by the per-degree step times offset,
        // with the step integer-divided before the multiply. For 25, the value lies between 30 and
        // 20, so green = 211 + (120 - 211) / 10 * 5 = 211 - 9 * 5 = 166.
        int r = Color.red(colors[to]) + (Color.red(colors[from]) - Color.red(colors[to])) / td * offset;
        int g = Color.green(colors[to]) + (Color.green(colors[from]) - Color.green(colors[to])) / td * offset;
        int b = Color.blue(colors[to]) + (Color.blue(colors[from]) - Color.blue(colors[to])) / td * offset;
        return Color.rgb(r, g, b);
    }
    
    static public int colorWithAlpha(int temperature, int alpha){
        int colorFor = colorFor(temperature);
        // alpha is a percentage: 100 maps to 255 and 50 to 127 through integer division.
        return Color.argb(alpha*255/100, Color.red(colorFor), Color.green(colorFor), Color.blue(colorFor));
    }
    
    /**
     * ratio weights color1 and 1 - ratio weights color2, and the cast truncates each channel; the
     * inputs' alpha is ignored, so the result is always opaque.
     */
    static public int blendColors(int color1, int color2, float ratio) {
        return Color.argb(255, 
                (int) (Color.red(color1) * ratio + Color.red(color2) * (1 - ratio)),
                (int) (Color.green(color1) * ratio + Color.green(color2) * (1 - ratio)),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * (1 - ratio)));
    }
    
    /**
     * Same as colorFor, for temperature in degrees Fahrenheit.
     */
    static public int colorForAlt(int altTemperature) {
        int from = -1, to = -1;
        for (int i = 0; i < altThresholds.length; ++i) {
            if (altTemperature == altThresholds[i])
                return colors[i];
        }
        if (altThresholds[0] < altTemperature)
            return colors[0];
        else if (thresholds[altThresholds.length - 1] > altTemperature)
            return colors[altThresholds.length - 1];
        for (int i = 1; i < altThresholds.length; ++i) {
            if (altTemperature < altThresholds[i - 1] && altTemperature > altThresholds[i]) {
                to = i;
                from = i - 1;
                break;
            }
        }
        int td = altThresholds[from] - altThresholds[to];
        int offset = altTemperature - altThresholds[to];
        // Same interpolation as colorFor. For example, 35 lies between 36 and 34, so td is 2 and
        // offset is 1, and red = 191 + (170 - 191) / 2 = 181.
        int r = Color.red(colors[to]) + (Color.red(colors[from]) - Color.red(colors[to])) / td * offset;
        int g = Color.green(colors[to]) + (Color.green(colors[from]) - Color.green(colors[to])) / td * offset;
        int b = Color.blue(colors[to]) + (Color.blue(colors[from]) - Color.blue(colors[to])) / td * offset;
        return Color.rgb(r, g, b);
    }
    
    static public int colorWithAlphaAlt(int altTemperature, int alpha){
        int colorFor = colorForAlt(altTemperature);
        return Color.argb(alpha*255/100, Color.red(colorFor), Color.green(colorFor), Color.blue(colorFor));
    }
}
