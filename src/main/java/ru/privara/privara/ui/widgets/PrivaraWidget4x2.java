package ru.privara.privara.ui.widgets;

/**
 * Класс-обертка для виджета 4х2
 */
public class PrivaraWidget4x2 extends PrivaraWidgetProvider {
}
