package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import ru.privara.gmgraphics.AppResources;

/**
 * Base for horizontal column views. Cell width comes from the screen width divided by
 * countVisibleItem, and the view is as wide as all its columns together.
 */
public class GMListView extends View {

    // Пустое значение
    final int emptyValue = -1;

    // Список элементов для колонок
    public ArrayList<?> values;

    // Количество отображаемых элементов
    private int countVisibleItem;

    // Ширина и высота ячейки
    int itemWidth = emptyValue;
    int itemHeight = emptyValue;

    // Минимальная ширина контрола
    int minWidth;

    // Отступы внутри ячейки
    int itemPaddingLeft;
    int itemPaddingRight;
    int itemPaddingTop;
    private int itemPaddingBottom;

    // Ширина и высота всего контрола
    int contentWidth = 0;
    int contentHeight = 0;

    // Типфеис для текста
    Typeface typeface;

    public GMListView(Context context) {
        super(context);
    }

    public GMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GMListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Функция рассчета размеров контрола
     * @param widthMeasureSpec  Настройка ширины
     * @param heightMeasureSpec Настройка высоты
     */
    void computeSize(int widthMeasureSpec, int heightMeasureSpec) {
        // itemWidth is derived only while it is still -1. With countVisibleItem 0, the sizes from
        // the previous measure stay unchanged.
        if (countVisibleItem != 0) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            // Ширина ячейки из ширины экрана
            if (itemWidth == emptyValue)
                itemWidth = (displayMetrics.widthPixels / countVisibleItem);

            // Получить ширину элементов
            if (values == null || values.size() == 0) {
                contentWidth = 0;
            } else {
                // Example: a 1080-pixel screen and 5 visible items give itemWidth 216, and 24
                // values then give contentWidth 5184.
                contentWidth = itemWidth * values.size();
            }

            // Получить высоту элементов
            if (this.itemHeight == emptyValue) {
                // An unset height defaults to the cell width, which gives square cells.
                this.itemHeight = itemWidth;
            }

            contentHeight = this.itemHeight;
        }
    }


    /**
     * Загрузка аттрибутов в контрол
     * @param attrs  Аттрибуты контрола
     */
    void readAttributes(AttributeSet attrs, int defStyle){
        // Загрузка аттрибутов
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, AppResources.StyleableRes.GMListView, defStyle, 0);

        // Defaults to 5 visible columns. Values of 0 or less are raised to 1 below, which keeps
        // the division in computeSize from dividing by zero.
        countVisibleItem = a.getInteger(
                AppResources.StyleableRes.GMListView_countItem, 5);

        // Отступ слева
        itemPaddingLeft = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMListView_itemPaddingLeft, 0);

        // Отступ справа
        itemPaddingRight = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMListView_itemPaddingRight, 0);

        // Отступ сверху
        itemPaddingTop = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMListView_itemPaddingTop, 0);

        // Отступ снизу
        itemPaddingBottom = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMListView_itemPaddingBottom, 0);

        // Минимальная длина
        minWidth = a.getDimensionPixelSize(
                AppResources.StyleableRes.GMListView_minWidth, 0);

        // На случай установки attr=0
        countVisibleItem = (countVisibleItem <= 0 ? 1 : countVisibleItem);

        a.recycle();

        // Обработчик исключений для создания типфеиса
        try {
            // Установка шрифта
            if (Build.VERSION.SDK_INT >= 16) {
                // The path is the directory string followed by the file name, so the directory
                // resource must end with a separator. The font is loaded only on API 16 and up,
                // and any failure leaves typeface null so the default font is used.
                typeface = Typeface.createFromAsset(
                        getContext().getAssets(),
                        getResources().getString(AppResources.FontRes.font_direcoty) +
                                getResources().getString(AppResources.FontRes.font_roboto_light));
            }
        } catch (Exception e) {}
    }


    public int getCountVisibleItem() {
        return countVisibleItem;
    }

    public int getItemWidth() {
        return itemWidth;
    }


    /**
     * Measure specs are ignored; the size comes only from contentWidth and contentHeight.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        computeSize(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(contentWidth, contentHeight);
    }


    /**
     * Устанавливает количество видимых на экране ячеек таблицы
     */
    public void setCountVisibleItem(int countVisibleItem) {
        // Unlike the attribute, this value is not clamped, and it does not change an itemWidth
        // that has already been derived.
        this.countVisibleItem = countVisibleItem;

        invalidate();
        requestLayout();
    }

    /**
     * Устанавливает высоту ячейки
     */
    public void setItemHeight(int itemHeight) {
        // Takes effect at the next measure, since no layout is requested here.
        this.itemHeight = itemHeight;
    }

    /**
     * Устанавливает ширину ячейки
     */
    public void setItemWidth(int itemWidth) {
        // Takes effect at the next measure. Setting -1 lets computeSize derive the width from the
        // screen again.
        this.itemWidth = itemWidth;
    }

    /**
     * Устанавливает минимальную ширину контрола
     */
    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    /**
     * Устанавливает список значений для грида
     */
    public void setValues(ArrayList<?> values) {
        // Requests a layout so contentWidth is recomputed for the new number of values.
        this.values = values;

        invalidate();
        requestLayout();
    }
}
