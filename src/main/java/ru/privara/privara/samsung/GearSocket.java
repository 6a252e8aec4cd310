/*
 * Accessory socket that talks to the watch app. It builds a settings message from the shared
 * settings object and answers two text requests from the watch: one for the favourite locations as
 * a JSON array, and one for the settings again. Each send runs on a new thread through
 * SendMessageTask. When the link drops, it notifies the listener set by the owning service.
 */
package ru.privara.privara.samsung;

import com.samsung.android.sdk.accessory.SASocket;

import org.json.JSONArray;
import org.json.JSONException;

import ru.privara.data.LocationWeather;
import ru.privara.privara.Settings2;

class GearSocket extends SASocket{

    public interface ConnectionLostListener{ void onConnectionLost(); }

    /**
     * Set by the owning service after a successful connect; while it is null, a lost connection
     * notifies no one.
     */
    ConnectionLostListener listener;

    public GearSocket() {
        super(GearSocket.class.getName());
    }

    public final void sendSettings(int channelId) {

        int currentPointId = Settings2.instance.getGearLocationId();
        // -1 means no watch point is chosen, so the current point's id is used, or the fixed
        // default when there is no current point.
        if (currentPointId == -1) {
            LocationWeather lw = Settings2.instance.getCurrentPoint();
            if (lw != null) {
                currentPointId = lw.locationId;
            } else {
                // точка по умолчанию
                currentPointId = 4368;
            }
        }
        final String languageCode = Settings2.instance.language;
        final int ws = Settings2.instance.windSpeedUnit;
        final int tu = Settings2.instance.temperatureUnit;
        final int du = Settings2.instance.distanceUnit;
        final int pu = Settings2.instance.pressureUnit;
        // Note the inversion: a true hourFormat is sent as 0 and false as 1.
        final int hf = Settings2.instance.hourFormat?0 : 1;

        String message = String.format("currentPointID=%s;languageCode=%s;speed_unit=%s;temp_unit=%s;distance_unit=%s;pressure_unit=%s;time_format=%s",
                currentPointId, languageCode, ws, tu, du, pu, hf);

        final Thread thread = new Thread(new SendMessageTask(channelId, message, GearSocket.this));
        thread.start();
    }

    @Override
    public void onError(int channelId, String errorMessage, int errorCode) {
    }

    @Override
    public void onReceive(int channelId, byte[] data) {

        final String message = new String(data);

        if (message.equalsIgnoreCase("get_location_list")) {

            String stringMessage;
            JSONArray messageArray = new JSONArray();
            try {
                // Favourites without stored data are skipped, and a JSON failure sends an empty
                // string instead of the array.
                for (int locationId: Settings2.instance.getFavoriteIds()) {
                    LocationWeather lw = Settings2.instance.getLocationData(locationId);
                    if (lw != null) {
                        messageArray.put(lw.toJson());
                    }
                }
                stringMessage = messageArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                stringMessage = "";
            }

            final Thread thread = new Thread(new SendMessageTask(channelId, stringMessage, GearSocket.this));
            thread.start();

        } else if (message.equalsIgnoreCase("get_current_location")) {
            sendSettings(channelId);
        }
    }

    @Override
    protected void onServiceConnectionLost(int reason){
        if (this.listener != null) {
            this.listener.onConnectionLost();
        }
    }
}
