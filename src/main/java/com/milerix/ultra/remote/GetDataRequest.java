/*
 * Each getResponse call sends one JSON POST on a shared OkHttp client, unless
 * AdapterAndroid.interceptRequest takes the request, in which case nothing is enqueued here. The
 * call completes on an OkHttp worker thread. Both callback paths end in deliver, which posts the
 * result to the main looper. So each enqueued call produces one listener call on the main thread,
 * carrying the request code given at construction.
 */
package com.milerix.ultra.remote;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import site.dravebex.player.AdapterAndroid;

/**
 * POSTs a JSON body and hands the JSON reply to the listener on the main thread, with this
 * request's code. A failed request (network error, non-2xx reply or a body that is not JSON)
 * hands null.
 */
public class GetDataRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * A refused or broken connection fails at once; a panel that does not answer is left to the
     * caller's own deadline (StartupSupport, 15 s), which cancels the call.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS).build();
    /**
     * One handler on the main looper is shared by every request, so results reach the listener on
     * the main thread whichever OkHttp thread finished the call.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public OnGetResponseListener listener;
    public int requestCode;
    /**
     * The call in flight, so a supervisor can cancel it.
     */
    public Call dravebexRequest;

    public GetDataRequest(int requestCode, OnGetResponseListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
    }

    public void getResponse(String url, JSONObject parameters) {
        // The playlist update/delete requests are taken over by AdapterAndroid.
        if (AdapterAndroid.interceptRequest(this, parameters, url)) return;
        Request request = new Request.Builder().url(url).header("User-Agent", "smart-tv")
                .header("Accept", "application/json")
                .post(RequestBody.create(JSON, parameters.toString())).build();
        // Stored before enqueue so a cancel can reach the call; a later getResponse on the same
        // object replaces it.
        dravebexRequest = CLIENT.newCall(request);
        dravebexRequest.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp also reports a cancelled call here, so a cancel also ends in a null
                // result.
                deliver(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject result = null;
                try (ResponseBody body = response.body()) {
                    // A non-2xx status or a missing body leaves result null; text that is not a
                    // JSON object makes the constructor throw, which also leaves null.
                    if (response.isSuccessful() && body != null) result = new JSONObject(body.string());
                } catch (IOException | JSONException ignored) {
                }
                deliver(result);
            }
        });
    }

    private void deliver(final JSONObject result) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // The listener field is read when the runnable runs, so setting it to null before
                // then drops the result.
                if (listener != null) listener.OnGetResponseResult(result, requestCode);
            }
        });
    }

    public interface OnGetResponseListener {
        void OnGetResponseResult(JSONObject result, int requestCode);
    }
}
