package ru.privara.privara.ui;

import android.view.View;

final class ActLocationsDetails$3 implements View.OnClickListener {
    final ActLocationsDetails activity;

    ActLocationsDetails$3(ActLocationsDetails activity) {
        this.activity = activity;
    }

    /**
     * Closes this screen through the activity's finishScreen helper.
     */
    @Override
    public final void onClick(View v) {
        ActLocationsDetails.finishScreen(this.activity);
    }
}
