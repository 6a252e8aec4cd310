package ru.privara.privara.ui.custom_view;

import android.support.v4.view.ViewPager;

/**
 * Adds no members of its own and only gives ViewPager.OnPageChangeListener a package-local name.
 */
interface PagerChangeListener extends ViewPager.OnPageChangeListener {
}
