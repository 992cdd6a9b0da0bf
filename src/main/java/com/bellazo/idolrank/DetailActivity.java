/*
 * Shows one story and its replies: the header comes from the story row cached in the local
 * database, and the reply list is filled only by reading that database through getList. Network
 * calls write replies into the database (getReplyApi, sendReply) and then call getList, which
 * reads rows back, skips deleted or already-shown replies, and either prepends or appends them.
 * The fields firstCreation and lastCreation hold the creation times of the top and bottom rows.
 * Paging on scroll and posting a reply pass them back into getList. Guests get the list but no
 * reply input row.
 */
package com.bellazo.idolrank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    public static final String TAG = "jlog " + DetailActivity.class.getSimpleName();
    Utils utils = new Utils();
    DBHelper dbHelper;
    /**
     * Story id read from the launching intent; it is the database key for the header and replies
     * and the story_id in every request.
     */
    String doc_id;
    ListView listView;
    DetailAdapter adapter;
    private AsyncHttpClient mHttpClient;

    /**
     * Creation time of the bottom adapter row, refreshed at the end of every getList. It is the
     * cursor for reading more rows with older true and is sent to the queue request. It stays 0
     * while the list is empty.
     */
    long lastCreation = 0;
    /**
     * Creation time of the top adapter row, refreshed by getList. After a reply is posted it is
     * passed to getList with older false.
     */
    long firstCreation = 0;
    int adapterCount = 0;
    /**
     * Row cap for each database read in getList and the limit sent with the queue request.
     */
    int listLimit = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Shows the Up arrow; its android.R.id.home click finishes the activity in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // getExtras() is used without a check, so the starting intent must carry extras that
        // include "doc_id".
        doc_id = intent.getExtras().getString("doc_id");

        // Opens "api.db" at version 1 and calls setDB before initListView reads the story row and
        // getList reads replies.
        dbHelper = new DBHelper(this, "api.db", null, 1);
        dbHelper.setDB();

        // Order matters: initListView creates the adapter that getList fills. The first getList
        // shows replies already cached in the database at once, and getReplyApi then refreshes
        // them from the server and calls getList again.
        initListView();
        getList(0, listLimit, false);
        getReplyApi();

        EditText editText = (EditText) findViewById(R.id.detail_reply);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action posts. The box is cleared at once, before the
                // request finishes, so the typed text is not kept if the post fails.
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    sendReply(v.getText().toString());
                    v.setText("");
                }
                // Returning false reports the action as not consumed, so the editor's default
                // handling still runs.
                return false;
            }
        });

        String user_type = utils.loadStr(this, "user_type");
        // For guests the whole input row is set to GONE, so it takes no space and no reply can be
        // typed.
        if(user_type.equals("guest")){
            LinearLayout edit_layout = (LinearLayout)findViewById(R.id.edit_layout);
            edit_layout.setVisibility(LinearLayout.GONE);
        }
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
     * Builds the empty adapter, attaches the scroll listener that pages in older replies, and adds
     * a header built from the cached story JSON.
     */
    private void initListView() {
        String image_url = utils.loadStr(this, "image_url");

        ArrayList<DetailItem> itemArray = new ArrayList<DetailItem>();
        adapter = new DetailAdapter(this, itemArray);
        listView = (ListView) findViewById(R.id.detail_list);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // True only while the last row is on screen and the adapter has rows. It is read when
            // scrolling stops, so one fling triggers at most one load.
            boolean more = false;

            @Override public void onScrollStateChanged( AbsListView view, int scrollState ) {
                if ( scrollState == SCROLL_STATE_IDLE ) {
                    if ( more ) {
                        // Reads more rows from the database past the current bottom row and sends
                        // the same cursor to the queue endpoint.
                        getList(lastCreation, listLimit, true);
                        getReplyMoreQueue();
                    }
                }
            }

            @Override
            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
                // The visible count equals the rows from the first visible one to the end only
                // when the last row is showing. Example: 25 rows in total, first visible 18, 7
                // visible gives 25 - 18 = 7, so true. The total includes the header row.
                if ( visibleItemCount == totalItemCount - firstVisibleItem ) {
                    // With no replies only the header is in the list, so no load is asked for.
                    if(adapter.getCount() != 0) {
                        more = true;
                    } else {
                        more = false;
                    }
                } else {
                    more = false;
                }
            }
        });


        View header = getLayoutInflater().inflate(R.layout.activity_detail_header, null, false);
        ImageView profile_image = (ImageView) header.findViewById(R.id.detail_profile_image);
        ImageView image_view = (ImageView) header.findViewById(R.id.detail_image_view);
        FrameLayout image_view_layout = (FrameLayout) header.findViewById(R.id.detail_image_view_layout);
        TextView text_view = (TextView) header.findViewById(R.id.detail_text);
        TextView name_view = (TextView) header.findViewById(R.id.detail_name);
        TextView creation_view = (TextView) header.findViewById(R.id.detail_creation);

        // The story JSON comes from the local database by doc_id. Keys are read in order and the
        // first missing one stops the rest. Fields read before it keep their values, and later
        // ones stay empty or 0: the header then shows blank text, the default avatar and no image.
        String json = dbHelper.select_one(doc_id);
        long creation = 0;
        String name = "", text = "", image = "", image_size = "", profile_url = "";
        try {
            JSONObject object = new JSONObject(json);
            name = object.getJSONObject("user_info").getString("name");
            text = object.getString("text");
            // makeUrl combines the stored image_url base with the path from the story JSON.
            image = utils.makeUrl(image_url, object.getString("image"));
            image_size = object.getString("image_size");
            profile_url = utils.makeUrl(image_url, object.getJSONObject("user_info").getString("user_image"));
            creation = object.getLong("creation");
        } catch (JSONException e) {
            Log.d(TAG, "error : " + e.toString());
        }

        // profile_image
        if(profile_url.length() > 0) {
            // A remote avatar fades in; an empty URL falls back to the bundled user_image
            // drawable. Both are cropped to a circle.
            Glide.with(this).load(profile_url).crossFade()
                    .bitmapTransform(new CropCircleTransformation(this))
                    .into(profile_image);
        } else {
            Glide.with(this).load(R.drawable.user_image)
                    .bitmapTransform(new CropCircleTransformation(this))
                    .into(profile_image);
        }

        // image
        boolean hide = false;
        if(image.length() > 0){
            // image_size is read as "WIDTHxHEIGHT"; if it splits into fewer than two parts, the
            // image area is hidden.
            String[] size = image_size.split("x");
            if(size.length > 1) {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int devicewidth = displaymetrics.widthPixels;
                int imagewidth = Integer.parseInt(size[0]);
                int imageheight = Integer.parseInt(size[1]);

                // Scales the height to fill the device width while keeping the aspect ratio.
                // Example: device width 1080 and image 800x600 give 1080 / 800 * 600 = 810. The
                // float cast keeps 1080 / 800 from truncating to 1.
                imageheight = (int) ((float) devicewidth / imagewidth * imageheight);
                imagewidth = devicewidth;

                image_view.getLayoutParams().width = imagewidth;
                image_view.getLayoutParams().height = imageheight;
                // The frame gets the same height, so it wraps exactly the scaled image.
                image_view_layout.getLayoutParams().height = imageheight;

                image_view.setVisibility(View.VISIBLE);
                image_view_layout.setVisibility(View.VISIBLE);

                // DiskCacheStrategy.ALL keeps both the source and the resized image on disk. The
                // transparent placeholder fills the space that is already reserved while the load
                // runs.
                Glide.with(this)
                        .load(image)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .placeholder(R.drawable.transparency)
                        .into(image_view);
            } else {
                hide = true;
            }
        } else {
            hide = true;
        }

        if(hide) {
            // INVISIBLE alone would still reserve layout space, so the frame's height is also set
            // to 0 to collapse it.
            image_view_layout.getLayoutParams().height = 0;
            image_view_layout.setVisibility(View.INVISIBLE);
        }

        // text
        text_view.setText(text);

        // name
        name_view.setText(name);

        // creation
        Date date = new Date(creation);
        // creation is taken as epoch milliseconds; when the key was missing it is 0.
        creation_view.setText(utils.formatTimeString(this, date));

        // The header becomes row 0 of the ListView, which is why onScroll's totalItemCount is one
        // more than the adapter count.
        listView.addHeaderView(header);
    }

    /**
     * Requests up to 20 replies with creation 0 and older false and stores each returned item in
     * the database. It then re-reads the database through getList and sends the queue request.
     */
    private void getReplyApi() {
        String access_key = utils.loadStr(this, "access_key");

        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        // The raw map becomes RequestParams, sent as query parameters on the GET.
        HashMap para = new HashMap<>();
        para.put("access_key", access_key);
        para.put("limit", "20");
        para.put("creation", "0");
        para.put("story_id", doc_id);
        para.put("older", "false");

        RequestParams params = new RequestParams(para);
        mHttpClient.get(this, utils.apiUrl + "/reply/lookup", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray list = response.getJSONArray("items");
                    // The try wraps the whole loop, so a JSONException on one item stops storing
                    // the items after it, but getList still runs below.
                    for (int i = 0; i < list.length(); i++) {
                        dbHelper.insertReply(list.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    Log.d("error", "getList json : " + e.toString());
                }
                // Rows already in the adapter are skipped by haveComment, so this re-read adds
                // only replies that are not yet shown.
                getList(0, listLimit, false);
                getReplyMoreQueue();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // A failure is only logged when it has a JSON body; the list keeps the rows it
                // already shows.
                if (response != null) {
                    Log.d(TAG, "error getMoreStoryQueue : " + response.toString());
                }
            }
        });
    }

    /**
     * Sends the current lastCreation cursor with older true and limit listLimit to the queue
     * endpoint. Failures with a JSON body are logged.
     */
    private void getReplyMoreQueue() {
        String access_key = utils.loadStr(this, "access_key");

        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        HashMap para = new HashMap<>();
        para.put("access_key", access_key);
        // String concatenation turns the numbers into request values; lastCreation is "0" while
        // the list is empty.
        para.put("limit", "" + listLimit);
        para.put("creation", "" + lastCreation);
        para.put("story_id", "" + doc_id);
        para.put("older", "true");

        RequestParams params = new RequestParams(para);
        mHttpClient.get(this, utils.apiUrl + "/reply/lookup_queue", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                if (response != null) {
                    Log.d(TAG, "error getMoreStoryQueue : " + response.toString());
                }
            }
        });
    }

    /**
     * Reads up to limit rows for doc_id from the database relative to creation. With older true,
     * rows are appended at the bottom in the order returned. With older false, they are prepended
     * so that the returned order is kept above the existing rows. It then refreshes firstCreation
     * and lastCreation from the adapter's ends.
     */
    public void getList(long creation, int limit, boolean older) {
        ArrayList<String> json_list = dbHelper.select(doc_id, "", limit, creation, older);
        if (json_list.size() > 0) {
            if(older) {
                for (int i = 0; i < json_list.size(); i++) {
                    try {
                        JSONObject jsonObject = new JSONObject(json_list.get(i));
                        // getBoolean throws when "delete" is missing, so such a row is logged and
                        // skipped, the same as malformed JSON.
                        boolean delete = jsonObject.getBoolean("delete");
                        // The reply_id check makes repeated reads safe: rows already shown are not
                        // added a second time.
                        boolean have = haveComment(jsonObject.getString("reply_id"));
                        if (!delete && !have) {
                            DetailItem commentItem = makeCommentData(jsonObject);
                            if (commentItem != null) {
                                adapter.add(commentItem);
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("error", "getList json : " + e.toString());
                    }
                }
            } else {
                // Iterating backwards while inserting each row at 0 keeps the returned order.
                // Example: rows A, B, C insert C, then B, then A at index 0, leaving A, B, C above
                // the old rows.
                for (int i = json_list.size() - 1; i >= 0 ; i--) {
                    try {
                        JSONObject jsonObject = new JSONObject(json_list.get(i));
                        boolean delete = jsonObject.getBoolean("delete");
                        boolean have = haveComment(jsonObject.getString("reply_id"));
                        if (!delete && !have) {
                            DetailItem commentItem = makeCommentData(jsonObject);
                            if (commentItem != null) {
                                adapter.insert(commentItem, 0);
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("error", "getList json : " + e.toString());
                    }
                }
            }
            // Runs only when the database returned rows.
            adapter.notifyDataSetChanged();
        }

        // Recomputed even when nothing was read, so the cursors always match the adapter's current
        // top and bottom rows.
        adapterCount = adapter.getCount();
        if(adapterCount != 0){
            DetailItem it = adapter.getItem(0);
            firstCreation = it.creation;

            it = adapter.getItem(adapterCount - 1);
            lastCreation = it.creation;
        }
    }

    /**
     * Returns null if any of the keys is missing; getList then leaves the row out.
     */
    public DetailItem makeCommentData(JSONObject object){
        String image_url = utils.loadStr(this, "image_url");
        DetailItem returnItem = null;

        try {
            String reply_id = object.getString("reply_id");
            String user_id = object.getString("write_id");
            String name = object.getJSONObject("user_info").getString("name");
            // The avatar URL uses the same image_url base as the header's avatar.
            String profile_url = utils.makeUrl(image_url, object.getJSONObject("user_info").getString("user_image"));
            String text = object.getString("text");
            long creation = object.getLong("creation");

            // The JSON field "write_id" is stored as user_id.
            returnItem = new DetailItem(reply_id, user_id, name, profile_url, text, creation);
        } catch (JSONException e) {
            Log.d(TAG, "error : " + e.toString());
        }

        return returnItem;
    }

    /**
     * Linear scan over the adapter, so each check costs one pass per row.
     */
    private boolean haveComment(String reply_id){
        boolean have = false;

        for(int i=0; i<adapter.getCount(); i++){
            DetailItem obj = adapter.getItem(i);
            // Rows match on reply_id alone; the first match ends the scan.
            if(obj.reply_id.equals(reply_id)){
                have = true;
                break;
            }
        }

        return have;
    }

    /**
     * Posts the text for doc_id. On success the returned "info" reply is stored in the database
     * and shown through getList, not added to the adapter directly.
     */
    private void sendReply(String text) {
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        HashMap para = new HashMap<>();
        para.put("access_key", utils.loadStr(this, "access_key"));
        para.put("story_id", doc_id);
        para.put("text", text);

        RequestParams params = new RequestParams(para);
        mHttpClient.post(getBaseContext(), utils.apiUrl + "/reply/create", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject object = response.getJSONObject("info");
                    dbHelper.insertReply(object);

                    // Reads with older false from the current top row's time, and any row that is
                    // not yet shown is prepended. When the list was empty, firstCreation is still
                    // 0.
                    getList(firstCreation, listLimit, false);
                } catch (JSONException e) {
                    Log.d(TAG, "error : " + e.toString());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                if (response != null) {
                    Log.d(TAG, "sendReply error: " + statusCode + " : " + response.toString());
                    try {
                        int error_code = response.getJSONObject("error").getInt("code");
                        // Error code 444 is passed to utils.accessKeyError with this activity as
                        // both arguments; other codes are only logged.
                        if (error_code == 444) {
                            utils.accessKeyError(DetailActivity.this, DetailActivity.this);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "error : " + e.toString());
                    }
                }
            }
        });
    }
}
