package ru.privara.privara.ui.custom_view;

/**
 * Supplies the page count and the icon shown for the page at a given position.
 */
public interface PageCountProvider {
    int getCount();
    int getIconResId(int position);
}
