/*
 * Builds wind speed labels by scaling the raw wind value with UnitConverter.scaleSpeed and
 * choosing a unit word from string-array resources. Codes 0 and 1 take fixed entries of
 * wind_units. Codes 2 and 3 pick the mph or knot wording by the plural form of the scaled speed.
 * Any other code gives an empty unit.
 */
package ru.privara.privara.util;

import android.content.Context;

import gis.meteo.aze.R;

public final class WindUnitFormatter {

    public static String getWindUnit(Context context, int wind, int unit) {
        int speed = UnitConverter.scaleSpeed(wind, unit);
        switch (unit) {
            case 0:
                return context.getResources().getStringArray(R.array.wind_units)[0];

            case 1:
                return context.getResources().getStringArray(R.array.wind_units)[1];

            case 2:
                return context.getResources().getStringArray(R.array.wind_units_mph)[UnitConverter.getPluralForm(speed)];

            case 3:
                return context.getResources().getStringArray(R.array.wind_units_knot)[UnitConverter.getPluralForm(speed)];

            default:
                return "";
        }
    }

    /**
     * Scales the value and appends the unit word; e.g. wind 5 with unit 1 gives "18 " plus the
     * second wind_units entry.
     */
    public static String getWindLabel(Context context, int wind, int unit) {
        return UnitConverter.scaleSpeed(wind, unit) + " " + getWindUnit(context, wind, unit);
    }

}
