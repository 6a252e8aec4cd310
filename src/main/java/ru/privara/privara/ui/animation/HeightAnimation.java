/*
 * Animates a view's layout height between two pixel values over 300 ms by rewriting
 * LayoutParams.height on each frame and requesting layout. expand runs from the current height to
 * the height the view reports after being measured at its current width with no height limit.
 * collapse runs to zero.
 */
package ru.privara.privara.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.reflect.Method;

public final class HeightAnimation extends Animation {

    private final View target;
    private final int startHeight;
    private final int endHeight;

    private HeightAnimation(View target, int startHeight, int endHeight) {
        this.target = target;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
        setDuration(300);
    }

    public static void expand(View v) {
        v.startAnimation(new HeightAnimation(v, v.getHeight(), measureHeight(v)));
    }

    public static void collapse(View v) {
        v.startAnimation(new HeightAnimation(v, v.getHeight(), 0));
    }

    // Calls the view's own onMeasure via reflection; returns -1 if that fails
    private static int measureHeight(View v) {
        int height = -1;
        try {
            // getDeclaredMethod finds onMeasure only when the view's own runtime class declares
            // it; if the method is only inherited, this throws and -1 is returned.
            Method measure = v.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
            measure.setAccessible(true);
            // The width is capped at the current width and the height is left unspecified, so the
            // measured height is the content's natural height at that width.
            measure.invoke(v,
                    View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
        } catch (Exception e) {
            return height;
        }
        height = v.getMeasuredHeight();
        return height;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        // A linear blend truncated to int: from 0 to 200 at interpolatedTime 0.25 the height is
        // 50.
        int height = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        lp.height = height;
        target.requestLayout();
    }

    @Override public final boolean willChangeBounds() {
        return true;
    }
}
