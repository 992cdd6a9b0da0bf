/*
 * Beyond the screen references, the class holds no state. Each reference stays null until its
 * screen sets it, and PushReceiver reads chatActivity and GroupId to decide whether a pushed chat
 * reloads the open chat screen. hartAdd is fire-and-forget: it posts the access key and type to
 * /hart/add and only logs the answer, so callers get no result and a failure changes nothing
 * locally.
 */
package com.bellazo.idolrank;

import android.app.Application;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Joins the screens: each stores itself here, so that the others and the push receiver can reach
 * it. GroupId is the group that chatActivity shows.
 */
public class IdolrankApplication extends Application {
    public static final String TAG = "jlog " + IdolrankApplication.class.getSimpleName();
    public ChatActivity chatActivity;
    public String GroupId;
    public MainActivity mainActivity;
    public ConfigFragment configFragment;
    Utils utils = new Utils();

    /**
     * Adds a heart of the given type (share, rate) to the user's total.
     */
    public void hartAdd(String type) {
        // An unset access key goes out as the empty string, because loadStr returns "" for missing
        // keys.
        RequestParams params = new RequestParams("access_key", utils.loadStr(this, "access_key"), "type", type);
        new AsyncHttpClient().post(this, utils.apiUrl + "/hart/add", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.d(TAG, "hartAdd error : " + statusCode);
            }
        });
    }
}
