/*
 * Holds fixed integer identifiers for strings, drawables, fonts and styleable attribute groups,
 * sorted into nested holder classes with no instance state. Every int field is a public static
 * final constant, so Java copies its value into any class that reads it, and an edit here reaches
 * those classes only after they are recompiled. Each styleable group pairs an array of R.attr
 * references with index constants that name positions in that array.
 */
package ru.privara.gmgraphics;

/**
 * Идентификаторы ресурсов библиотеки
 */
public final class AppResources {

    /**
     * These are literal values rather than R references, so they do not follow any change to R and
     * must be edited by hand if the identifiers they match change.
     */
    public static final class StringRes {
        public static final int GMGrafics_day_of_week_short 	= 2131427328;
        public static final int GMGrafics_months            	= 2131427329;
        public static final int GMGrafics_months_R              = 2131427330;
    }

    public static final class DrawableRes {
        public static final int sun_icon_day = 2130837896;
        public static final int sun_icon_night  = 2130837897;
    }

    /**
     * Like the other holder classes, nothing here checks at run time that these values exist;
     * font_roboto_thin is not the next value after font_roboto_light, so no identifier can be
     * derived from another by offset.
     */
    public static final class FontRes {
        public static final int font_direcoty        = 2131230945;
        public static final int font_roboto_light    = 2131230946;
        public static final int font_roboto_thin     = 2131230948;
    }


    /**
     * Each int[] lists attribute references in a fixed order, and each int that follows gives the
     * zero-based position of one attribute in that array. Android's obtainStyledAttributes returns
     * a TypedArray indexed by position in the array passed to it, so every index constant has to
     * match that order exactly.
     */
    public static final class StyleableRes {
        /**
         * To add an attribute, append it here and add a constant with the next free index (2 in
         * this case); inserting it anywhere else means renumbering every constant after the
         * insertion point.
         */
        public static final int[] GMGeomagnetic = {
                R.attr.geomagneticTextSize, R.attr.geomagneticTextColor
        };
        public static final int GMGeomagnetic_geomagneticTextColor = 1;
        public static final int GMGeomagnetic_geomagneticTextSize = 0;

        /**
         * Thirteen attributes at positions 0 to 12: showMode is the last entry, so its constant is
         * 12, and alphaRect, the eleventh entry, is 10.
         */
        public static final int[] GMHistogram = {
                R.attr.maxValueTextSize, R.attr.minValueTextSize, R.attr.maxValueSignTextSize,
                R.attr.minValueSignTextSize, R.attr.paddingText, R.attr.textColor,
                R.attr.widthLine, R.attr.colorLine, R.attr.isShowSign,
                R.attr.isShowText, R.attr.alphaRect, R.attr.colorRect,
                R.attr.showMode
        };
        /**
         * The index constants are declared in alphabetical order, not array order, so an
         * attribute's place in the array comes from the value, not from where the constant is
         * declared.
         */
        public static final int GMHistogram_alphaRect = 10;
        public static final int GMHistogram_colorLine = 7;
        public static final int GMHistogram_colorRect = 11;
        public static final int GMHistogram_isShowSign = 8;
        public static final int GMHistogram_isShowText = 9;
        public static final int GMHistogram_maxValueSignTextSize = 2;
        public static final int GMHistogram_maxValueTextSize = 0;
        public static final int GMHistogram_minValueSignTextSize = 3;
        public static final int GMHistogram_minValueTextSize = 1;
        public static final int GMHistogram_paddingText = 4;
        public static final int GMHistogram_showMode = 12;
        public static final int GMHistogram_textColor = 5;
        public static final int GMHistogram_widthLine = 6;

        /**
         * Six attributes at positions 0 to 5; indicatorShowMode is fifth in the list, hence index
         * 4.
         */
        public static final int[] GMIndicatorList = {
                R.attr.indicatorTextSize, R.attr.smallTextSize, R.attr.smallTextColor,
                R.attr.indicatorTextColor, R.attr.indicatorShowMode, R.attr.indicatorPaddingText
        };
        public static final int GMIndicatorList_indicatorPaddingText = 5;
        public static final int GMIndicatorList_indicatorShowMode = 4;
        public static final int GMIndicatorList_indicatorTextColor = 3;
        public static final int GMIndicatorList_indicatorTextSize = 0;
        public static final int GMIndicatorList_smallTextColor = 2;
        public static final int GMIndicatorList_smallTextSize = 1;

        /**
         * countItem comes first, so its index is 0; minWidth is sixth and last, index 5.
         */
        public static final int[] GMListView = {
                R.attr.countItem, R.attr.itemPaddingLeft, R.attr.itemPaddingRight,
                R.attr.itemPaddingTop, R.attr.itemPaddingBottom, R.attr.minWidth
        };
        public static final int GMListView_countItem = 0;
        public static final int GMListView_itemPaddingBottom = 4;
        public static final int GMListView_itemPaddingLeft = 1;
        public static final int GMListView_itemPaddingRight = 2;
        public static final int GMListView_itemPaddingTop = 3;
        public static final int GMListView_minWidth = 5;

        /**
         * Five entries; precipitationZeroTextColor comes fourth, so its constant is 3.
         */
        public static final int[] GMPrecipitation = {
                R.attr.precipitationTextSize, R.attr.precipitationTextPadding, R.attr.precipitationTextColor,
                R.attr.precipitationZeroTextColor, R.attr.precipitationAreaColor
        };
        public static final int GMPrecipitation_precipitationAreaColor = 4;
        public static final int GMPrecipitation_precipitationTextColor = 2;
        public static final int GMPrecipitation_precipitationTextPadding = 1;
        public static final int GMPrecipitation_precipitationTextSize = 0;
        public static final int GMPrecipitation_precipitationZeroTextColor = 3;

        /**
         * Thirteen entries, running from solidLineColor at 0 to textUnitPaddingTop at 12.
         */
        public static final int[] GMSunProgress = {
                R.attr.solidLineColor, R.attr.dashLineColor, R.attr.lineWidth,
                R.attr.dashSolidSize, R.attr.dashSpaceSize, R.attr.valueTextSize,
                R.attr.unitTextSize, R.attr.signTextSize, R.attr.valueTextColor,
                R.attr.unitTextColor, R.attr.textPaddingDay, R.attr.textPaddingNight,
                R.attr.textUnitPaddingTop
        };
        public static final int GMSunProgress_dashLineColor = 1;
        public static final int GMSunProgress_dashSolidSize = 3;
        public static final int GMSunProgress_dashSpaceSize = 4;
        public static final int GMSunProgress_lineWidth = 2;
        public static final int GMSunProgress_signTextSize = 7;
        public static final int GMSunProgress_solidLineColor = 0;
        public static final int GMSunProgress_textPaddingDay = 10;
        public static final int GMSunProgress_textPaddingNight = 11;
        public static final int GMSunProgress_textUnitPaddingTop = 12;
        public static final int GMSunProgress_unitTextColor = 9;
        public static final int GMSunProgress_unitTextSize = 6;
        public static final int GMSunProgress_valueTextColor = 8;
        public static final int GMSunProgress_valueTextSize = 5;

        /**
         * Thirteen entries; holidayColor is twelfth, index 11, just before timeShowMode at 12.
         */
        public static final int[] GMTimeIndicator = {
                R.attr.hourTextSize, R.attr.minuteTextSize, R.attr.hourTextColor,
                R.attr.minuteTextColor, R.attr.firstLineTextSize, R.attr.secondLineTextSize,
                R.attr.firstLineTextColor, R.attr.secondLineTextColor, R.attr.paddingBetweenFirstSecondLine,
                R.attr.minutePadding, R.attr.timeCenterOffset, R.attr.holidayColor,
                R.attr.timeShowMode
        };
        public static final int GMTimeIndicator_firstLineTextColor = 6;
        public static final int GMTimeIndicator_firstLineTextSize = 4;
        public static final int GMTimeIndicator_holidayColor = 11;
        public static final int GMTimeIndicator_hourTextColor = 2;
        public static final int GMTimeIndicator_hourTextSize = 0;
        public static final int GMTimeIndicator_minutePadding = 9;
        public static final int GMTimeIndicator_minuteTextColor = 3;
        public static final int GMTimeIndicator_minuteTextSize = 1;
        public static final int GMTimeIndicator_paddingBetweenFirstSecondLine = 8;
        public static final int GMTimeIndicator_secondLineTextColor = 7;
        public static final int GMTimeIndicator_secondLineTextSize = 5;
        public static final int GMTimeIndicator_timeCenterOffset = 10;
        public static final int GMTimeIndicator_timeShowMode = 12;
    }
}
