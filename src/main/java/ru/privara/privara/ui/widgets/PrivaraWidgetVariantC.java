package ru.privara.privara.ui.widgets;

/**
 * Класс-обертка для виджета
 */
public class PrivaraWidgetVariantC extends PrivaraWidgetProvider {
}
