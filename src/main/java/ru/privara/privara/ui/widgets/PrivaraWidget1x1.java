package ru.privara.privara.ui.widgets;

/**
 * Класс-обертка для виджета 1х1
 */
public class PrivaraWidget1x1 extends PrivaraWidgetProvider {
}
