/*
 * Supplies channel 2 to the base service, apart from the app agent's 1.
 */
package ru.privara.privara.samsung;

/**
 * The watch face's agent: it sends the settings on its own channel.
 */
public final class GMGearWatchFaceService extends BaseGearService {

    @Override
    int getChannelId() {
        return 2;
    }
}
