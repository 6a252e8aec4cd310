/*
 * getTypeface caches each font by file name in a static map, so a font is read from the assets
 * once per process. loadTypeface is the same call under another name, and applyTypeface pushes one
 * typeface down a view tree.
 */
package ru.privara.privara;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import gis.meteo.aze.R;

/**
 * Fonts from the assets' font folder, loaded once per file name, and applied to view trees.
 */
public final class ViewUtils {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    private ViewUtils() {
    }

    public static synchronized Typeface getTypeface(Context context, String fontFile) {
        Typeface typeface = typefaces.get(fontFile);
        if (typeface == null) {
            // The path prefix comes from the font_direcoty string resource, while the cache key is
            // the bare file name.
            typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_direcoty) + fontFile);
            typefaces.put(fontFile, typeface);
        }
        return typeface;
    }

    public static Typeface loadTypeface(Context context, String fontFile) {
        return getTypeface(context, fontFile);
    }

    /**
     * Sets the typeface on every TextView in the tree under root.
     */
    public static void applyTypeface(View root, Typeface typeface) {
        // Recursive and depth-first. Subclasses of TextView such as Button and EditText match too,
        // and other leaf views are left alone.
        if (root instanceof TextView) {
            ((TextView) root).setTypeface(typeface);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }
}
