package ru.privara.privara.ui.widgets;

/**
 * Класс-обертка для виджета
 */
public class PrivaraWidgetVariantB extends PrivaraWidgetProvider {
}
