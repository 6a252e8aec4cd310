/*
 * Base for background agents that accept watch accessory connections and push the app settings to
 * the watch. onCreate initializes the accessory framework and stops the service if that fails.
 * Connection requests that carry a peer are accepted, and a successful response stores the socket,
 * sends settings on the subclass channel and registers this service for loss notices.
 * Settings-changed starts resend through that socket, and losing the connection clears it and
 * stops the service.
 */
package ru.privara.privara.samsung;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import ru.privara.privara.util.AppUtils;

public abstract class BaseGearService extends SAAgent implements GearSocket.ConnectionLostListener {

    /**
     * Socket type the framework creates for each connection; sockets handed to
     * onServiceConnectionResponse are cast back to it.
     */
    private static final Class<GearSocket> SOCKET_CLASS = GearSocket.class;
    private final IBinder binder;

    /**
     * Null until a connection succeeds and again after it is lost; onStartCommand treats null as
     * the signal to stop.
     */
    private GearSocket socket;

    BaseGearService() {
        super("GMGearService", SOCKET_CLASS);
        this.binder = new LocalBinder();
        this.socket = null;
    }

    abstract int getChannelId();

    @Override
    public final void onConnectionLost() {
        // Clearing first means a later settings-change start stops the service instead of writing
        // to a dead socket.
        this.socket = null;
        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {

        try {
            super.onCreate();
            SA accessory = new SA();
            accessory.initialize(this);
        }  catch(SsdkUnsupportedException e) {
            int errType = e.getType();
            // Each listed error type stops the service; other type values leave it running.
            if (errType == 0 || errType == 1) {
                // vendor or device not supported
                this.stopSelf();
            } else if (errType == 2) {
                // Accessory SDK library is not installed
                this.stopSelf();
            } else if (errType == 3) {
                // Accessory SDK library update is required
                this.stopSelf();
            } else if (errType == 4) {
                // Accessory SDK library update is recommended
                this.stopSelf();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, final int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int peerAgentFindStatus) {
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        if (peerAgent != null) {
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int errorCode) {
        // 0 - connection success
        if (errorCode == 0 && socket != null) {
            this.socket = (GearSocket)socket;
            // Settings are pushed right away, so the watch need not ask for them.
            this.socket.sendSettings(getChannelId());
            this.socket.listener = this;
        }
    }

    private final class LocalBinder extends Binder { private LocalBinder() { } }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With no live socket there is nothing to update, so the service stops and asks not to be
        // recreated.
        if (intent.getAction().equals("action_changed_settings")) {
            if (socket == null) {
                this.stopSelf();
                return Service.START_NOT_STICKY;
            } else {
                socket.sendSettings(getChannelId());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static void startWatchServices(Context appContext) {

        // Starts both watch services only if the watch manager package is installed; the action
        // makes a connected service resend settings and an unconnected one stop.
        if (AppUtils.isPackageInstalled("com.samsung.android.app.watchmanager", appContext)) {
            Intent appIntent = new Intent("action_changed_settings", null, appContext, GMGearAppService.class);
            appContext.startService(appIntent);

            appIntent = new Intent("action_changed_settings", null, appContext, GMGearWatchFaceService.class);
            appContext.startService(appIntent);
        }
    }


}
