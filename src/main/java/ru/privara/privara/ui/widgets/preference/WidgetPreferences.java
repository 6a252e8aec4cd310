package ru.privara.privara.ui.widgets.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Класс для хранения настроек виджета
 */
public final class WidgetPreferences
{
    /**
     * Тип отображения виджета
     */
    private final String viewTypeKey = "view_type_widget";

    /**
     * Идентификатор точки, погода которой показывается в виджете (-1 — текущее местоположение)
     */
    private final String locationKey = "location";

    /**
     * Время последнего обновления данных виджета
     */
    private final String updateDateKey = "update_date";

    /**
     * Flag stored by setWithTime. It reads as false when never set.
     */
    private final String withTimeKey = "with_time";

    /**
     * Цвет фона
     */
    private final String backgroundColorKey = "background_color";

    /**
     * Цвет шрифта
     */
    private final String fontColorKey = "font_color";

    /**
     * Признак отображения часов
     */
    private final String showClockKey = "show_clock";

    /**
     * Выбранное пользователем приложение-часы
     */
    private final String clockApplicationKey = "clock_application";

    /**
     *  Признак отображения текущей погоды
     */
    private final String showCurrentWeatherKey = "show_current_weather";

    /**
     * Экземпляр настроек конкретного виджета, id которого указано в конструкторе
     */
    public final SharedPreferences preferences;

    /**
     * Открывает настройки конкретного виджета. Настройки привязаны к заданному id виджета
     * @param context - контекст
     * @param widgetId - идентификатор виджета, настройки которого используются
     */
    public WidgetPreferences( Context context, int widgetId )
    {
        String widgetPrefixKey = "pref_widget_";
        // Each widget has its own file, for example "pref_widget_42" for id 42, so clearing one
        // widget's preferences leaves the others untouched.
        preferences = context.getSharedPreferences( widgetPrefixKey + widgetId, Context.MODE_PRIVATE );
    }

    /**
     * Возвращает тип отображения, выбранный для данного виджета
     * @return - идентификатор типа отображения, по умолчанию 0
     */
    public final int getViewType()
    {
        // Also 0 after the preferences were cleared on deletion.
        return preferences.getInt( viewTypeKey, 0 );
    }

    /**
     * Сохраняет полученное значение в настройках данного виджета
     * @param updateDate - время последнего обновления данных виджета
     */
    public final void setUpdateDate( long updateDate )
    {
        preferences.edit().putLong( updateDateKey, updateDate ).apply();
    }

    /**
     * Сохраняет признак with_time в настройках данного виджета
     * @param withTime - значение признака
     */
    public final void setWithTime( boolean withTime )
    {
        preferences.edit().putBoolean( withTimeKey, withTime ).apply();
    }

    /**
     * Возвращает идентификатор точки для формирования данного виджета
     * @return - целочисленное значение, хранящееся под заданным ключем, по умолчанию -1
     */
    public final int getLocation()
    {
        // -1 is both the default and the stored value for the current location, so a widget never
        // configured behaves as a current-location widget.
        return preferences.getInt( locationKey, -1 );
    }

    /**
     * Возвращает признак with_time данного виджета
     * @return - логическое значение, хранящееся под заданным ключем
     */
    public final boolean getWithTime()
    {
        return preferences.getBoolean( withTimeKey, false );
    }

    /**
     *
     * @return - логическое значение для отображения часов
     */
    public final boolean getShowClock()
    {
        // False when never saved. The configuration screen writes it under "show_clock".
        return preferences.getBoolean( showClockKey, false );
    }


    /**
     * Возвращает цвет фона виджета
     * @return - по умолчанию 0xff000000
     */
    public final int getBackgroundColor()
    {
        // 0xff000000 is an ARGB int for opaque black.
        return preferences.getInt( backgroundColorKey, 0xff000000 );
    }

    /**
     * Возвращает цвет шрифта виджета
     * @return - по умолчанию 0xffffffff
     */
    public final int getFontColor()
    {
        // 0xffffffff is an ARGB int for opaque white.
        return preferences.getInt( fontColorKey, 0xffffffff );
    }

    /**
     * Возвращает название пакета программы часы
     * @return - по умолчанию пустая строка
     */
    public final String getClockApplication()
    {
        // An empty string means no clock application has been chosen.
        return preferences.getString(clockApplicationKey, "");
    }
}
