/*
 * Turns the phone's GSM cell into a CellInfo2 and, when a position is also known, reports both to
 * the service under the name "cells". sendCellData calls collectCellRecord on the caller's thread,
 * so the TelephonyManager is read there, and only the HTTP request moves to a new thread. Every
 * failure is printed and swallowed. A failed read yields a record of -1 fields, and a failed
 * request is simply dropped.
 */
package ru.privara.cell;

import android.content.Context;
import android.location.Location;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import ru.privara.data.HttpClient;

/**
 * Reads the serving cell from the TelephonyManager and reports cells with their positions to the
 * forecast service, which uses them for its cell-tower lookups.
 */
public final class CellCollector {

    /**
     * The given cell, or the phone's serving cell when it is null. All fields stay -1 when there
     * is no GSM cell or it can't be read.
     */
    public static CellInfo2 collectCellRecord(Context context, CellLocation cellLocation) {
        CellInfo2 info = new CellInfo2();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (cellLocation == null) {
                cellLocation = tm.getCellLocation();
            }
            String operator = tm.getNetworkOperator();
            // Only a GSM cell with a known cid and an operator string longer than three characters
            // is read. The first three characters become mcc and the rest mnc, e.g. "12345" gives
            // mcc 123 and mnc 45.
            if (cellLocation instanceof GsmCellLocation && ((GsmCellLocation) cellLocation).getCid() != -1
                    && operator != null && operator.length() > 3) {
                GsmCellLocation gsm = (GsmCellLocation) cellLocation;
                info.mcc = Integer.parseInt(operator.substring(0, 3));
                info.mnc = Integer.parseInt(operator.substring(3));
                info.lac = gsm.getLac();
                // cellId is set last, so if a parse above throws, cellId stays -1 and sendCellData
                // sends nothing.
                info.cellId = gsm.getCid();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Sends the cell (the serving one when cellLocation is null) and the position to the service,
     * off the calling thread. Nothing is sent without a known cell and a position.
     */
    public static void sendCellData(Context context, CellLocation cellLocation, Location location) {
        CellInfo2 info = collectCellRecord(context, cellLocation);
        if (info.cellId == -1 || location == null) {
            return;
        }
        // The parameters are turned into plain strings here, before the thread starts, so the
        // thread reads no Location or TelephonyManager state.
        final HashMap<String, String> params = new HashMap<>();
        params.put("mcc", String.valueOf(info.mcc));
        params.put("mnc", String.valueOf(info.mnc));
        params.put("lac", String.valueOf(info.lac));
        params.put("cellid", String.valueOf(info.cellId));
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("lng", String.valueOf(location.getLongitude()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(HttpClient.buildUrl(params, "cells")).openConnection();
                    // Asking for the response code is what makes the connection send the request;
                    // the body is never read and the status is ignored.
                    con.getResponseCode();
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
