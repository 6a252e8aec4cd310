package ru.privara.privara.ui;

import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequestError;

final class ActLocationsDetails$4 implements AdEventListener {
    final ActLocationsDetails activity;

    ActLocationsDetails$4(ActLocationsDetails activity) {
        this.activity = activity;
    }

    @Override
    public final void onAdLoaded() {
        // Size the ad container to the ad's pixel height before it is shown.
        ActLocationsDetails.applyAdHeight(this.activity, this.activity.adView.getAdSize().getHeightInPixels(this.activity.adView.getContext()));
        // Detached after the first successful load so later load events no longer resize or
        // re-show the ad.
        this.activity.adView.setAdEventListener(null);
        ActLocationsDetails.showAdContent(this.activity);
    }

    @Override
    public final void onAdFailedToLoad(AdRequestError adRequestError) {
        String tag = ActLocationsDetails.TAG;
        adRequestError.toString();
    }

    @Override
    public final void onAdClosed() {
    }

    @Override
    public final void onAdOpened() {
    }

    @Override
    public final void onAdLeftApplication() {
    }
}
