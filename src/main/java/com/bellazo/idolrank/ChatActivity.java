/*
 * Shows the chat messages of one group and posts new ones. Messages come from the local database
 * through dbHelper.select as JSON strings. makeChatItem turns each string into a ChatItem, and the
 * ChatAdapter shows them. The adapter's ends set firstCreation and lastCreation, which in turn
 * bound later loads. Scrolling to the bottom appends older rows, and coming to rest at the top
 * reloads from firstCreation. Sending posts the text to the server, but the list itself changes
 * only through getList. While alive, the activity is stored on the application object.
 */
package com.bellazo.idolrank;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.view.IconicsButton;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    public static final String TAG = "jlog " + ChatActivity.class.getSimpleName();
    IdolrankApplication idolrankApplication;
    DBHelper dbHelper;
    Utils utils = new Utils();
    ChatAdapter adapter;
    ListView listView;
    String imageUrl = "";
    ArrayList<ChatItem> itemArray = new ArrayList<>();

    /**
     * Creation values of the adapter's first and last items, refreshed at the end of each getList.
     * They stay 0 until a load returns rows.
     */
    long lastCreation = 0;
    long firstCreation = 0;
    /**
     * Row limit for the first load; each getList then overwrites it with the adapter's item count.
     */
    int adapterCount = 20;
    int apiLimit = 20;
    /**
     * Time of the last load of older rows, in seconds, used to throttle onScroll.
     */
    long lastMoreChatLoad = 0;
    /**
     * True while the list sits at the top; onScroll clears it, and reloadChat does nothing while
     * it is false.
     */
    boolean reload = true;

    String groupId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        idolrankApplication = (IdolrankApplication) getApplication();
        // Stored on the application object until this activity is destroyed.
        idolrankApplication.chatActivity = this;

        Intent myIntent = getIntent();
        // Both copies of the group id come from the same extra and are null if the extra is
        // absent.
        idolrankApplication.GroupId = myIntent.getStringExtra("group_id");
        groupId = myIntent.getStringExtra("group_id");

        // The database is opened here so that it is ready for the getList call at the end of
        // onCreate.
        dbHelper = new DBHelper(this, "api.db", null, 1);
        dbHelper.setDB();

        // Base address that makeChatItem joins with each row's user_image through Utils.makeUrl.
        imageUrl = utils.loadStr(this, "image_url");

        // initListView must run before getList, which needs the adapter it creates. The first load
        // starts from creation 0 and is limited to 20 rows.
        initListView();
        initBottom();
        getList(0, adapterCount, false);
    }


    @Override
    protected void onDestroy() {
        idolrankApplication.chatActivity = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }



    public void initBottom() {
        IconicsButton chat_add = (IconicsButton) findViewById(R.id.chat_add);
        chat_add.setText("{faw-plus} " + chat_add.getText().toString());
        chat_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest users are sent to the nickname change on mainActivity instead of posting.
                String user_type = utils.loadStr(ChatActivity.this, "user_type");
                if (user_type.equals("guest")) {
                    idolrankApplication.mainActivity.nickNameChange();
                } else {
                    onClickSave();
                }
            }
        });
    }

    public void initListView() {
        adapter = new ChatAdapter(this, itemArray);
        listView = (ListView) findViewById(R.id.chat_list);
        listView.setAdapter(adapter);
        listView.refreshDrawableState();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Reload newer chats once the list comes to rest at the very top
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    View c = listView.getChildAt(0);
                    // Estimates the scroll offset as if all rows were as tall as the first visible
                    // one. With the first visible row at 2, 100 px tall and its top at -30, the
                    // offset is 30 + 200 = 230. It is 0 only when row 0 is flush with the top.
                    int scrolly = -c.getTop() + listView.getFirstVisiblePosition() * c.getHeight();
                    if (scrolly == 0) {
                        reload = true;
                        reloadChat();
                    }
                }
            }

            @Override
            public void onScroll(
                    AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                // True when the visible range reaches the last item. With 20 items, the first
                // visible at 12 and 8 visible, 20 - 12 = 8. The adapter check keeps an empty list
                // from triggering loads.
                if (visibleItemCount == totalItemCount - firstVisibleItem && adapter.getCount() != 0) {
                    long now = System.currentTimeMillis()/1000;
                    // Loads older rows at most once every two seconds. With a last load at 100, a
                    // time of 101 fails (101 < 101 is false) and 102 passes.
                    if (lastMoreChatLoad + 1 < now) {
                        getList(lastCreation, apiLimit, true);
                        lastMoreChatLoad = now;
                    }
                }
                if (visibleItemCount != 0 && reload) {
                    View c = listView.getChildAt(0);
                    int scrolly = -c.getTop() + listView.getFirstVisiblePosition() * c.getHeight();
                    // Once the first row leaves offset 0, reloads stay off until the list rests at
                    // the top again.
                    if (scrolly != 0) {
                        reload = false;
                    }
                }
            }
        });
    }

    public void reloadChat(){
        try {
            if (reload) {
                getList(firstCreation, apiLimit, false);
            }

        } catch (NullPointerException e) {
        }
    }


    /**
     * With older true, rows are appended after the last item; otherwise they go in front of the
     * first. The creation and limit are passed straight to dbHelper.select.
     */
    private void getList(long creation, int limit, boolean older) {
        // Only a newer-load from before the current first item empties the list first. Calling
        // with 0 while firstCreation is 5000 clears it, but reloadChat passes firstCreation itself
        // and does not.
        if (adapter.getCount() > 0 && !older && creation < firstCreation) {
            adapter.clear();
        }

        ArrayList<String> json_list = dbHelper.select(groupId,"", limit, creation, older);

        Log.d(TAG,"getList creation : " + creation + " limit : " +  limit + " older : " +  older);


        if (json_list.size() > 0) {
            if (!older) {
                // Walking backwards and inserting at 0 keeps the query's order at the top: rows a,
                // b, c go in as c, then b, then a, which leaves a, b, c.
                for (int i = json_list.size() - 1; i >= 0; i--){
                    String jsonDoc = json_list.get(i);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonDoc);
                        // getBoolean throws when "delete" is missing, so such rows are logged and
                        // skipped like rows that cannot be parsed. Rows that makeChatItem cannot
                        // read are skipped too.
                        boolean delete = jsonObject.getBoolean("delete");
                        if (!delete) {
                            ChatItem chatItem = makeChatItem(jsonObject, imageUrl);
                            if (chatItem != null) {
                                adapter.insert(chatItem, 0);
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("error", "getList json older_false : " + e.toString());
                    }
                }
            } else {
                // Older rows are appended in the order the query returns them.
                for (int i = 0; i < json_list.size(); i++) {
                    String jsonDoc = json_list.get(i);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonDoc);
                        boolean delete = jsonObject.getBoolean("delete");
                        if (!delete) {
                            ChatItem chatItem = makeChatItem(jsonObject, imageUrl);
                            if (chatItem != null) {
                                adapter.add(chatItem);
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("error", "getList json older_true : " + e.toString());
                    }
                }

            }
            // The list is notified only when the query returned rows.
            adapter.notifyDataSetChanged();
        }

        // If the adapter is empty, firstCreation and lastCreation keep their previous values.
        adapterCount = adapter.getCount();

        if (adapterCount != 0) {
            ChatItem item = adapter.getItem(0);
            firstCreation =  item.creation;

            item = adapter.getItem(adapterCount - 1);
            lastCreation = item.creation;
        }
    }

    /**
     * Returns null if name, text, user_image or creation is missing or of the wrong type, and
     * getList skips such rows. The image address is built from the base passed in.
     */
    public ChatItem makeChatItem(JSONObject object, String imageUrl) {
        ChatItem item = null;
        try {
            String name = object.getString("name");
            String text = object.getString("text");
            String user_image = Utils.makeUrl(imageUrl, object.getString("user_image"));
            long creation = object.getLong("creation");

            item = new ChatItem();
            item.name = name;
            item.text = text;
            item.user_image = user_image;
            item.creation = creation;
        } catch (JSONException e) {
            Log.d(TAG, "error : " + e.toString());
        }

        return item;
    }

    /**
     * Empty text is ignored. Otherwise the field is cleared before the request is sent, whatever
     * the outcome. The new message is not added to the list here.
     */
    public void onClickSave() {
        EditText chat_text = (EditText) findViewById(R.id.chat_text);
        String text = chat_text.getText().toString();

        if (text.length() != 0) {
            chat_text.setText("");

            AsyncHttpClient mHttpClient = new AsyncHttpClient();

            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("access_key", utils.loadStr(this, "access_key"));
            paramMap.put("text", text);
            paramMap.put("group_id", groupId);

            RequestParams para = new RequestParams(paramMap);

            // Sends the access key, text and group id to the chat create endpoint under
            // utils.apiUrl.
            mHttpClient.post(this, utils.apiUrl + "/chat/create", para, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    Log.d(TAG,result.toString());


                    try {

                        // The "info" value is not used. A reply without it is only logged.
                        result.getJSONObject("info");

                    } catch (JSONException e) {
                        Log.d("error","error : " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject result) {
                    try {
                        // A failure with no JSON body is ignored, and only error code 444 in the
                        // "error" object is passed to accessKeyError.
                        if (result != null) {
                            JSONObject error = result.getJSONObject("error");
                            int code = error.getInt("code");
                            if (code == 444) {
                                utils.accessKeyError(ChatActivity.this, ChatActivity.this);
                            }
                        }
                    } catch (JSONException er) {
                        Log.d(TAG, "error : " + er.toString());
                    }
                }

            });

        }
    }

}
