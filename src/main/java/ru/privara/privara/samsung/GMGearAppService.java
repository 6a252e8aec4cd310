/*
 * Supplies channel 1 to the base service; the watch face agent uses 2.
 */
package ru.privara.privara.samsung;

/**
 * The watch app's agent: it sends the settings on its own channel.
 */
public final class GMGearAppService extends BaseGearService {

    @Override
    int getChannelId() {
        return 1;
    }
}
