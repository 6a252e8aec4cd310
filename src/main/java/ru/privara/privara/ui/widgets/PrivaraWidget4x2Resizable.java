package ru.privara.privara.ui.widgets;

/**
 * Класс-обертка для масштабируемого виджета 4х2
 */
public class PrivaraWidget4x2Resizable extends PrivaraWidgetProvider {
}
