package ru.privara.privara.ui;

import android.animation.Animator;

final class ActLocationsDetails$7 implements Animator.AnimatorListener {
    final ActLocationsDetails activity;

    ActLocationsDetails$7(ActLocationsDetails activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Drop the entry only after the removal animation finishes, so the adapter and indicator
        // rebuild from the shortened list.
        this.activity.locationIds.remove(this.activity.currentIndex);
        ActLocationsDetails.refreshAfterRemoval(this.activity);
        this.activity.locationsAdapter.refresh();
        this.activity.pageIndicator.rebuild();
        // Select the target page only when requested, then reset the indicator's scroll to the
        // start.
        if (this.activity.scrollToTarget) {
            this.activity.pageIndicator.setSelectedPage(this.activity.targetIndex);
        }
        this.activity.pageIndicator.scrollTo(0);
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }
}
