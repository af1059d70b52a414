/*
 * Builds the panel's request payloads from JSON objects and turns response payloads back into JSON
 * text. A JSONException from put is rethrown as an unchecked IllegalArgumentException, so callers
 * have no checked exception to handle.
 */
package com.milerix.ultra.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The panel's wire encoding: a request is a JSON object, Base64-encoded, sent as {"data": ...};
 * a response carries its JSON the same way in "data".
 */
public class Security {

    /**
     * The account request for this device.
     */
    public static String getStringData(String deviceId, String versionName, boolean option, String deviceType) {
        try {
            return encode(new JSONObject().put("mac_address", deviceId).put("app_version", versionName)
                    .put("option", option).put("device_type", deviceType));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String getDeleteData(String mac, String id) {
        try {
            return encode(new JSONObject().put("mac_address", mac).put("playlist_id", id));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The request body.
     */
    public static JSONObject getJsonData(String data) {
        try {
            return new JSONObject().put("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The JSON text carried in a response's "data".
     */
    public static String getDecodedString(String data) {
        // Invalid Base64 makes Base64.decode throw IllegalArgumentException. The decoded bytes are
        // read as UTF-8, matching encode.
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static String encode(JSONObject json) {
        // NO_WRAP keeps the whole value on one line, so it can be placed in a JSON string as it
        // is.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
