package ru.privara.privara.ui.widgets;

/**
 * Класс-обертка для виджета 2х1
 */
public class PrivaraWidget2x1 extends PrivaraWidgetProvider {
}
