/*
 * Lets a user create a group from a title and text. The save handler checks that both fields are
 * non-empty, shows a blocking progress dialog, and posts the title, text, device language and
 * stored access key to the group create endpoint. A response with an "info" object closes the
 * screen. Any other response leaves the screen open for another try, and server error code 444
 * goes to the shared access-key error handler.
 */
package com.bellazo.idolrank;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateActivity extends AppCompatActivity {
    public static final String TAG = "jlog " + GroupCreateActivity.class.getSimpleName();
    Utils utils = new Utils();
    /**
     * Kept as a field so the async callbacks can close it; each save replaces it with a new
     * dialog.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        // Shows the Up arrow; onOptionsItemSelected finishes on android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Takes a View so it can serve as a click handler. It reads both fields at click time, and
     * each accepted click sends a new request.
     */
    public void onClickSave(View v){
        EditText titleEditText = (EditText) findViewById(R.id.titleEditText);
        final String title = titleEditText.getText().toString();

        EditText textEditText = (EditText) findViewById(R.id.textEditText);
        final String text = textEditText.getText().toString();

        // If either field is empty, it returns without a dialog or a request and shows no message.
        if (title.length() == 0 || text.length() == 0) {
            return;
        }

        // Indeterminate and shown before the request starts. It is hidden on any failure, and
        // dismissed on any success.
        dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

        AsyncHttpClient mHttpClient = new AsyncHttpClient();

        // ISO 639-2 three-letter code of the default locale, for example "eng" for an English
        // locale.
        String language = Locale.getDefault().getISO3Language();
        HashMap para = new HashMap<>();
        para.put("access_key", utils.loadStr(this, "access_key"));
        para.put("title", title);
        para.put("text", text);
        para.put("language", language);

        RequestParams params = new RequestParams(para);
        mHttpClient.post(this, utils.apiUrl + "/group/create", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    // throws if the response carries no "info" object
                    response.getJSONObject("info");
                    dialog.dismiss();
                    // The screen closes only after the dialog is dismissed and only when "info" is
                    // present.
                    finish();
                } catch (JSONException e) {
                    dialog.dismiss();
                    Log.d("error", "error : " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                dialog.hide();
                if (response != null) {
                    try {
                        int error_code = response.getJSONObject("error").getInt("code");
                        // Only code 444 gets handling; other error codes and bodies without
                        // "error" are only logged.
                        if (error_code == 444) {
                            utils.accessKeyError(GroupCreateActivity.this, GroupCreateActivity.this);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "error : " + e.toString());
                    }
                }
            }
        });
    }
}
