package ru.privara.privara.ui.widgets;

/**
 * Класс-обертка для обычного виджета 4х1 (с фактом и прогнозом погоды)
 */
public class PrivaraWidget4x1_FactAndForecast extends PrivaraWidgetProvider {
}
