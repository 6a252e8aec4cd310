/*
 * Stores a broadcast location as the current one when present and asks the background service to
 * refresh the nearby list.
 */
package ru.privara.privara.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import ru.privara.privara.Settings2;
import ru.privara.privara.service.GMIntentService;

public class FindCurrentLocationReceiver extends BroadcastReceiver {

    private final String TAG = "FindCurrentLocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String locType = intent.getStringExtra("type_location");
        Location loc = intent.getParcelableExtra("location");
        // Read before the store below, so the service gets the previous position for its distance
        // comparison.
        Location oldLocation = Settings2.instance.getCurrentLocation();
        if (loc != null) {
            Settings2.instance.setCurrentLocation(loc);
        }
        GMIntentService.startNearbyUpdate(context, loc, oldLocation, locType);
    }
}
