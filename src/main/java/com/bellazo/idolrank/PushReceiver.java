/*
 * Each broadcast opens the same api.db cache the screens use, parses the json extra and dispatches
 * on type. A missing or unknown type parses the document but stores nothing. Only chats touch live
 * UI, and only when the open chat screen shows the chat's group_id.
 */
package com.bellazo.idolrank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives what the backend pushes: one document a push, "type" chat, reply or story and "json"
 * the document. Each is stored in the local cache; a chat of the group that ChatActivity shows
 * reloads its list.
 */
public class PushReceiver extends BroadcastReceiver {
    public static final String TAG = "jlog " + PushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        DBHelper dbHelper = new DBHelper(context, "api.db", null, 1);
        dbHelper.setDB();
        try {
            // A malformed json extra ends in the JSONException handler, so nothing is stored and
            // nothing is reloaded.
            JSONObject doc = new JSONObject(intent.getStringExtra("json"));
            if ("chat".equals(type)) {
                dbHelper.insertChat(doc);
                IdolrankApplication idolrankApplication = (IdolrankApplication) context.getApplicationContext();
                // chatActivity is null when no chat screen has registered. A chat without group_id
                // throws here after it has already been stored.
                if (idolrankApplication.chatActivity != null
                        && doc.getString("group_id").equals(idolrankApplication.GroupId)) {
                    idolrankApplication.chatActivity.reloadChat();
                }
            } else if ("reply".equals(type)) {
                dbHelper.insertReply(doc);
            } else if ("story".equals(type)) {
                dbHelper.insertStory(doc);
            }
        } catch (JSONException e) {
            Log.d(TAG, "error : " + e.toString());
        }
    }
}
