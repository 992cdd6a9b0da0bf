/*
 * The launcher screen is driven from a local cache. onCreate registers the activity with the
 * application, opens api.db, wires two list adapters, the tab buttons and the settings fragment,
 * then signs in as a guest when no access key is saved. Every server call goes through ApiHandler,
 * which hands parsed replies to onAnswer. Lookups write each returned group or notice into the
 * database, and showLists rebuilds both adapters from it, so the lists show cached rows, never the
 * raw reply. Profile edits post to the backend, and saveUser copies the returned user into
 * preferences and refreshes ConfigFragment.
 */
package com.bellazo.idolrank;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher screen. A new install signs in as a guest. The buttons on top show one of three
 * pages: the groups, the notices and the settings (ConfigFragment). Both lists are read from the
 * local database, which the lookups fill.
 */
public class MainActivity extends AppCompatActivity {
    public static final String TAG = "jlog " + MainActivity.class.getSimpleName();
    /**
     * onActivityResult uses these request codes to tell a gallery pick from a camera shot; any
     * code other than REQUEST_GALLERY is treated as the camera.
     */
    static final int REQUEST_GALLERY = 1;
    static final int REQUEST_CAMERA = 2;
    IdolrankApplication idolrankApplication;
    DBHelper dbHelper;
    Utils utils = new Utils();
    GroupAdapter groupAdapter;
    NoticeAdapter noticeAdapter;
    /**
     * Page size for both lookups and both cache reads, so each list shows at most 20 rows.
     */
    int listLimit = 20;
    // Three-letter ISO 639-2 code, for example "eng" for English.
    String language = Locale.getDefault().getISO3Language();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        idolrankApplication = (IdolrankApplication) getApplication();
        // Set first so other screens and the push path can reach this activity. saveUser reads
        // idolrankApplication.configFragment, so that must be set before any sign-in reply
        // arrives.
        idolrankApplication.mainActivity = this;

        // Same file name and version that PushReceiver opens, so pushed documents and lookups land
        // in one cache. Every user calls setDB right after construction, before any query.
        dbHelper = new DBHelper(this, "api.db", null, 1);
        dbHelper.setDB();

        // The adapters start empty; onResume fills them from the cache through showLists.
        groupAdapter = new GroupAdapter(this, new ArrayList<GroupItem>());
        // A tapped group opens ChatActivity with its id in the group_id extra.
        groupAdapter.setItemClickEventListener(new GroupAdapter.ItemClickEventListener() {
            @Override
            public void onGroupEvent(String id) {
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra("group_id", id);
                startActivity(intent);
            }
        });
        ((ListView) findViewById(R.id.main_group_list)).setAdapter(groupAdapter);
        noticeAdapter = new NoticeAdapter(this, new ArrayList<NoticeItem>());
        ((ListView) findViewById(R.id.main_notices)).setAdapter(noticeAdapter);

        findViewById(R.id.main_group_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, GroupCreateActivity.class));
            }
        });

        // Each tab button shows its page and hides the other two.
        final View[] pages = {findViewById(R.id.main_groups), findViewById(R.id.main_notices), findViewById(R.id.main_settings)};
        int[] tabs = {R.id.main_tab_groups, R.id.main_tab_notices, R.id.main_tab_settings};
        for (int i = 0; i < tabs.length; i++) {
            // Copied into a final local so each listener captures its own page. All three
            // listeners share the pages array and compare views by identity.
            final View page = pages[i];
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (View p : pages) {
                        p.setVisibility(p == page ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
        // A restored activity gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            // commitNow runs the transaction at once, so the fragment exists before onCreate
            // returns and before any sign-in reply can reach saveUser.
            getSupportFragmentManager().beginTransaction().add(R.id.main_settings, new ConfigFragment()).commitNow();
        }

        // An empty key means never signed in, or signed out by accessKeyError. The guest reply
        // itself starts the first lookups, because onResume runs before the asynchronous sign-in
        // has saved a key and so skips them.
        if (utils.loadStr(this, "access_key").equals("")) {
            guestLogin();
        }
    }

    /**
     * The lists are shown from the cache and refreshed from the backend on every return here, once
     * signed in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showLists();
        // Until the guest sign-in answers, the key is still empty, so only the cached rows show.
        if (!utils.loadStr(this, "access_key").equals("")) {
            getListApi("group", "last_modify");
            getListApi("notice", "creation");
        }
    }

    private void guestLogin() {
        // Only the device language is sent; the reply's info object supplies the key, the image
        // base and the user.
        RequestParams params = new RequestParams("language", language);
        new AsyncHttpClient().post(this, utils.apiUrl + "/user/guest", params, new ApiHandler() {
            @Override
            void onAnswer(JSONObject response) throws JSONException {
                JSONObject info = response.getJSONObject("info");
                // access_key and image_url are saved before saveUser and the lookups, so the
                // lookups send the new key and showLists joins images to the new base.
                utils.saveStr(MainActivity.this, "access_key", info.getString("access_key"));
                utils.saveStr(MainActivity.this, "image_url", info.getString("image_url"));
                saveUser(info);
                getListApi("group", "last_modify");
                getListApi("notice", "creation");
            }
        });
    }

    /**
     * Saves what the screens show of the user and shows it on the settings page.
     */
    private void saveUser(JSONObject user) throws JSONException {
        // Any of the three fields missing throws JSONException, which ApiHandler logs; keys
        // already written before the throw stay written.
        utils.saveStr(this, "user_type", user.getString("user_type"));
        utils.saveStr(this, "name", user.getString("name"));
        utils.saveStr(this, "user_image", user.getString("user_image"));
        // Refreshes the settings page from the values just saved.
        idolrankApplication.configFragment.updateUserInfo();
    }

    /**
     * Looks up the newest groups or notices (kind), stores each in the local database and shows the
     * lists again.
     */
    private void getListApi(final String kind, String time_field) {
        // The time field is last_modify for groups and creation for notices, the same order
        // showLists reads. Time 0 with older false matches what showLists passes to selectLang.
        RequestParams params = new RequestParams("access_key", utils.loadStr(this, "access_key"),
                "language", language, time_field, "0", "limit", "" + listLimit, "older", "false");
        new AsyncHttpClient().get(this, utils.apiUrl + "/" + kind + "/lookup", params, new ApiHandler() {
            @Override
            void onAnswer(JSONObject response) throws JSONException {
                // A reply without an items array throws here, so nothing is stored and the lists
                // are not redrawn.
                JSONArray list = response.getJSONArray("items");
                for (int i = 0; i < list.length(); i++) {
                    // kind is only ever "group" or "notice" here, so every other value goes to
                    // insertNotice.
                    if (kind.equals("group")) {
                        dbHelper.insertGroup(list.getJSONObject(i));
                    } else {
                        dbHelper.insertNotice(list.getJSONObject(i));
                    }
                }
                // Redraws from the cache, not from the reply, so rows stored earlier or by push
                // also show.
                showLists();
            }
        });
    }

    private void showLists() {
        // makeUrl joins stored names to this base. Before sign-in it is "", so relative names pass
        // through unchanged.
        String imageUrl = utils.loadStr(this, "image_url");
        // Both adapters are cleared and rebuilt, so each call shows exactly the cached rows, never
        // duplicates of earlier calls.
        groupAdapter.clear();
        // As DBHelperTest shows: no write filter, at most listLimit rows, newer than time 0, the
        // device language or all, newest last_modify first.
        for (String json : dbHelper.selectLang("group", "", listLimit, 0, false, language, "last_modify")) {
            // A row missing any field is logged and skipped, so one bad document never empties the
            // list.
            try {
                JSONObject object = new JSONObject(json);
                GroupItem item = new GroupItem();
                item.group_id = object.getString("group_id");
                item.title = object.getString("title");
                item.text = object.getString("text");
                item.user_image = Utils.makeUrl(imageUrl, object.getString("user_image"));
                item.last_modify = object.getLong("last_modify");
                groupAdapter.add(item);
            } catch (JSONException e) {
                Log.d(TAG, "error : " + e.toString());
            }
        }
        noticeAdapter.clear();
        for (String json : dbHelper.selectLang("notice", "", listLimit, 0, false, language, "creation")) {
            try {
                JSONObject object = new JSONObject(json);
                NoticeItem item = new NoticeItem();
                item.name = object.getString("name");
                item.text = object.getString("text");
                item.user_image = Utils.makeUrl(imageUrl, object.getString("user_image"));
                item.creation = object.getLong("creation");
                noticeAdapter.add(item);
            } catch (JSONException e) {
                Log.d(TAG, "error : " + e.toString());
            }
        }
    }

    /**
     * A dialog with the name. OK sends a new name, which also makes a guest a user; an empty one
     * sends nothing.
     */
    public void nickNameChange() {
        final EditText editText = new EditText(this);
        // Prefilled with the saved name, so pressing OK without edits sends the same name again.
        editText.setText(utils.loadStr(this, "name"));
        new AlertDialog.Builder(this).setTitle(R.string.nickname).setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString();
                        if (name.length() == 0) {
                            return;
                        }
                        RequestParams params = new RequestParams("access_key",
                                utils.loadStr(MainActivity.this, "access_key"), "name", name);
                        new AsyncHttpClient().post(MainActivity.this, utils.apiUrl + "/user/name", params, new ApiHandler() {
                            @Override
                            void onAnswer(JSONObject response) throws JSONException {
                                // user_type and the settings page change only after the server
                                // answers with the updated user.
                                saveUser(response.getJSONObject("info"));
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A dialog offering the gallery or the camera; onActivityResult uploads the picture.
     */
    public void selectGalleryOrCamera() {
        String[] items = {getString(R.string.gallery), getString(R.string.camera)};
        new AlertDialog.Builder(this).setTitle(R.string.profile_image)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items: 0 is the gallery, anything else the
                        // camera.
                        if (which == 0) {
                            startActivityForResult(new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                        } else {
                            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and empty results upload nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            InputStream image;
            if (requestCode == REQUEST_GALLERY) {
                // The picked image is streamed straight from the content resolver without
                // decoding.
                image = getContentResolver().openInputStream(data.getData());
            } else {
                // Without EXTRA_OUTPUT the camera hands back a small bitmap in "data".
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The thumbnail is re-encoded in memory as JPEG at quality 90, so both branches
                // give RequestParams an InputStream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                image = new ByteArrayInputStream(out.toByteArray());
            }
            RequestParams params = new RequestParams("access_key", utils.loadStr(this, "access_key"));
            // Sent as a multipart file part named image.
            params.put("image", image, "image.jpg", "image/jpeg");
            new AsyncHttpClient().post(this, utils.apiUrl + "/user/image", params, new ApiHandler() {
                @Override
                void onAnswer(JSONObject response) throws JSONException {
                    saveUser(response.getJSONObject("info"));
                }
            });
        } catch (FileNotFoundException e) {
            Log.d(TAG, "error : " + e.toString());
        }
    }

    /**
     * Sends the saved notification_push_flag.
     */
    public void notificationUpdate() {
        // The flag is read back from preferences, so the caller must save it first. An unset flag
        // reads false and is sent as "false".
        RequestParams params = new RequestParams("access_key", utils.loadStr(this, "access_key"),
                "notification_push_flag", "" + utils.loadBool(this, "notification_push_flag"));
        new AsyncHttpClient().post(this, utils.apiUrl + "/user/notification", params, new ApiHandler() {
            @Override
            void onAnswer(JSONObject response) {
                Log.d(TAG, response.toString());
            }
        });
    }

    /**
     * Hands a success on to onAnswer. A refused access key (error code 444) goes to
     * utils.accessKeyError once, as in the other screens; other failures are only logged.
     */
    abstract class ApiHandler extends JsonHttpResponseHandler {
        /**
         * Subclasses parse the reply here. A JSONException is caught and logged in onSuccess, so a
         * malformed reply is dropped rather than crashing.
         */
        abstract void onAnswer(JSONObject response) throws JSONException;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                onAnswer(response);
            } catch (JSONException e) {
                Log.d(TAG, "error : " + e.toString());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            Log.d(TAG, "error : " + statusCode + " " + response);
            try {
                // response is checked for null first. accessKeyError finishes the activity, so
                // isFinishing stops a second failing reply from restarting the screen again. A
                // body without an error object throws and is only logged.
                if (response != null && response.getJSONObject("error").getInt("code") == 444 && !isFinishing()) {
                    utils.accessKeyError(MainActivity.this, MainActivity.this);
                }
            } catch (JSONException e) {
                Log.d(TAG, "error : " + e.toString());
            }
        }
    }
}
