/*
 * Stand-in for the Samsung accessory SDK's peer: here, the watch itself. It asks an agent for a
 * connection, sends it requests, keeps what the app sends (channel and text) in received, and can
 * drop the connection.
 */
package com.samsung.android.sdk.accessory;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SAPeerAgent {
    public final BlockingQueue<Map.Entry<Integer, String>> received = new LinkedBlockingQueue<>();
    SASocket socket;

    public void connect(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    public void send(int channelId, String message) {
        socket.onReceive(channelId, message.getBytes());
    }

    public void disconnect() {
        SASocket s = socket;
        socket = null;
        s.peer = null;
        s.onServiceConnectionLost(0);
    }

    void receive(int channelId, byte[] data) {
        received.add(new AbstractMap.SimpleEntry<>(channelId, new String(data)));
    }
}
