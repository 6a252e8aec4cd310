package ru.privara.privara.ui;

import android.animation.Animator;

/**
 * Handles the end of the icon spin. Only an exact 360-degree end value triggers the reset, so a
 * cancelled or partial turn keeps its angle.
 */
final class ActLocationsDetails$1 implements Animator.AnimatorListener {
    final ActLocationsDetails activity;

    ActLocationsDetails$1(ActLocationsDetails activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Reset the rotation after a full turn so the next spin starts from zero
        if (this.activity.rotatingIcon.getRotation() == 360.0f) {
            this.activity.rotatingIcon.setRotation(0.0f);
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }
}
