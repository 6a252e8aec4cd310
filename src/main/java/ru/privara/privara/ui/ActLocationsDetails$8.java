package ru.privara.privara.ui;

import android.animation.ValueAnimator;

final class ActLocationsDetails$8 implements ValueAnimator.AnimatorUpdateListener {
    final ActLocationsDetails activity;

    ActLocationsDetails$8(ActLocationsDetails activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Run the progress backwards when moving to an earlier position
        float animatedFraction;
        if (this.activity.targetIndex < this.activity.currentIndex) {
            animatedFraction = 1.0f - valueAnimator.getAnimatedFraction();
        } else {
            animatedFraction = valueAnimator.getAnimatedFraction();
        }
        // For example, a fraction of 0.25 becomes 0.75 when moving backwards, so the progress
        // counts down from 1 to 0.
        ActLocationsDetails.applyScrollProgress(this.activity, this.activity.targetIndex, animatedFraction);
    }
}
