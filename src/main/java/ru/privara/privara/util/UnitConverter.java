/*
 * Converts raw weather values into the units picked by small integer codes, with each method using
 * its own code mapping. In every converter, code 0 or an unrecognised code returns the value
 * unchanged. It also supplies plural-form selection and signed number formatting for display, and
 * WindUnitFormatter relies on it.
 */
package ru.privara.privara.util;

public final class UnitConverter {

    /**
     * Unit 1 divides millimetres by 25.4, e.g. 254 → 10.0.
     */
    public static double toInches(double mm, int unit) {
        switch (unit) {
            case 1:
                return mm / 25.4f;
            default:
                return mm;
        }
    }

    public static int toMiles(float m, int unit) {
        switch (unit) {
            case 1:
                return (int) (m * 0.6214);
            case 0:
                return (int) m;
            default:
                return (int) m;
        }
    }

    /**
     * The factors match converting m/s to km/h (code 1), mph (2) and knots (3); any other code
     * keeps factor 1.
     */
    public static float getSpeedFactor(int windUnit) {
        float f = 1;
        switch (windUnit) {
            case 2:
                f = 2.2369363f;
                break;
            case 1:
                f = 3.6f;
                break;
            case 3:
                f = 1.9438444f;
                break;
        }
        return f;
    }

    public static int scaleSpeed(int wind, int unit) {
        return Math.round(wind * getSpeedFactor(unit));
    }

    /**
     * Like AppUtils.getPluralIndex, but all of 10–20 give form 2; e.g. 22 → 1, 12 → 2, 1 → 0.
     */
    public static int getPluralForm(int n) {
        return ((n % 10 == 1) && ((n < 10) || (n > 20))) ? 0 : (((n % 10 == 2) || (n % 10 == 3) || (n % 10 == 4)) && ((n < 10) || (n > 20))) ? 1 : 2;
    }

    /**
     * Codes 1 and 2 divide by 0.75 and round, e.g. 750 → 1000; code 3 divides by 25.4 to two
     * decimals, e.g. 760 → 29.92.
     */
    public static float convertPressure(int value, int unit) {
        switch (unit) {
            case 0:
                return value;

            case 1:
                return Math.round(value / 0.75f);

            case 2:
                return Math.round(value / 0.75f);

            case 3:
                return (float) (AppUtils.roundToHundredths(value / 25.4f));

            default:
                return value;
        }
    }

    /**
     * Scale 1 gives a rounded Fahrenheit value, e.g. 20 → 68 and -3 → 27 (26.6 rounded).
     */
    public static int toFahrenheit(int degreeC, int scale) {
        if (scale == 1)
            degreeC = Math.round(degreeC * 9.0f / 5.0f + 32);

        return degreeC;
    }

    /**
     * Zero is always "0". Scale 0 prefixes "+" to positive values; other scales show only "-" for
     * negatives.
     */
    public static String formatSigned(int value, int scale)
    {
        String result;
        if(value == 0)
            result = "0";
        else
        {
            result = "";
            if(scale == 0)
                result += value > 0 ? "+" : "-";
            else
                result += value < 0 ? "-" : "";
            result += Math.abs(value);
        }

        return result;
    }
}
