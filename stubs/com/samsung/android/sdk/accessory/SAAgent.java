/*
 * Stand-in for the Samsung accessory SDK's agent, the app-side service of a watch connection.
 * A peer (SAPeerAgent) asks it for a connection; on accepting, it creates the socket of the class
 * given to the constructor, joins it to the peer and reports the new connection.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.Intent;

import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {
    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            Constructor<? extends SASocket> constructor = socketClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            socket = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            onError(peerAgent, e.toString(), 1);
            return;
        }
        socket.peer = peerAgent;
        peerAgent.socket = socket;
        // Reports success at once on the calling thread, right after the socket is made, whereas
        // the SDK delivers this callback asynchronously once its accessory service has set up the
        // link.
        onServiceConnectionResponse(peerAgent, socket, 0);
    }
}
