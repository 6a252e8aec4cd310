/*
 * Stand-in for Google Mobile Ads' ad request (DFP), which can't be had here; ads are not rebuilt.
 * Built with new PublisherAdRequest.Builder().build(); it carries nothing.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
