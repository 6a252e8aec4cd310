package ru.privara.privara.ui.widgets;

/**
 * Класс-обертка для виджета 4х3
 */
public class PrivaraWidget4x3 extends PrivaraWidgetProvider {
}
