package ru.privara.privara.ui.widgets;

/**
 * Класс-обертка для масштабируемого виджета 4х3
 */
public class PrivaraWidget4x3Resizable extends PrivaraWidgetProvider {
}
