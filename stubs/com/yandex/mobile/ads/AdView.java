/*
 * Stand-in for Yandex Mobile Ads' banner view, which can't be had here; ads are not rebuilt.
 * It keeps its block id and the last request it was asked to load, and shows nothing.
 */
package com.yandex.mobile.ads;

public final class AdView {
    private String blockId;
    private AdRequest lastRequest;
    private boolean destroyed;

    public String getBlockId() {
        // Always null here, as nothing sets blockId; the SDK's view has setBlockId.
        return blockId;
    }

    public void loadAd(AdRequest request) {
        if (!destroyed) {
            lastRequest = request;
        }
    }

    public void destroy() {
        destroyed = true;
        lastRequest = null;
    }
}
