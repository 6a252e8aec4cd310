package ru.privara.privara.ui.custom_view;

/**
 * Supplies the page count and the width of the page at a given position.
 */
public interface PageCountProvider {
    int getPageCount();
    int getPageWidth(int position);
}
