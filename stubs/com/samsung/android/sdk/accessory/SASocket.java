/*
 * Stand-in for the Samsung accessory SDK's socket: what the app sends goes to the connected peer.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    SAPeerAgent peer;

    protected SASocket(String name) {
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);

    public void send(int channelId, byte[] data) throws IOException {
        if (peer == null) {
            throw new IOException("not connected");
        }
        // Delivers the bytes straight to the in-process peer on this thread, not over an accessory
        // link as the SDK does.
        peer.receive(channelId, data);
    }
}
