/*
 * Exercises DetailActivity end to end. A story the backend adds reaches the cache by push, and
 * replies written by another guest through a synchronous client arrive through lookups and pushes.
 * The list shows one row before the replies, then the replies newest first. A guest sees no reply
 * box; after becoming a user, a sent reply appears at the top.
 */
package com.bellazo.idolrank;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DetailActivityTest extends AppTest {

    DetailActivity open(String storyId) {
        return Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("doc_id", storyId)).setup().get();
    }

    static String text(ListView list, int position) {
        return ((DetailItem) list.getItemAtPosition(position)).text;
    }

    /**
     * Another device: a new guest writes count replies to the story, the oldest first.
     */
    void replyFromAnotherDevice(String storyId, int count) {
        // SyncHttpClient runs each post on this thread, so the key is set and every reply exists
        // when the method returns.
        SyncHttpClient client = new SyncHttpClient();
        // A one-element array, because the anonymous handler can only write through a final
        // reference.
        final String[] key = new String[1];
        client.post(backend.url + "/user/guest", new RequestParams("language", "eng"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                key[0] = response.optJSONObject("info").optString("access_key");
            }
        });
        // Reply i is created before reply i+1, so reply 25 is the newest.
        for (int i = 1; i <= count; i++) {
            client.post(backend.url + "/reply/create", new RequestParams("access_key", key[0],
                    "story_id", storyId, "text", "reply " + i), new JsonHttpResponseHandler());
        }
    }

    @Test
    public void pushedStoryShowsWithItsRepliesPageByPageAndTakesAUsersReply() throws Exception {
        MainActivity main = startSignedIn().get();
        String storyId = backend.addStory("Operator", "Concert tonight").getString("story_id");
        DBHelper db = new DBHelper(app, "api.db", null, 1);
        db.setDB();
        // The story arrives only by push, so the test waits until delivery has stored it.
        waitFor(() -> !db.select_one(storyId).equals(""));
        replyFromAnotherDevice(storyId, 25);

        DetailActivity guestView = open(storyId);
        assertEquals(View.GONE, guestView.findViewById(R.id.edit_layout).getVisibility());
        assertEquals("Concert tonight", ((TextView) guestView.findViewById(R.id.detail_text)).getText().toString());
        assertEquals("Operator", ((TextView) guestView.findViewById(R.id.detail_name)).getText().toString());
        ListView list = guestView.findViewById(R.id.detail_list);
        // 21 rows: the first row plus the newest 20 replies, 25 down to 6.
        waitFor(() -> list.getCount() == 21);
        assertEquals("reply 25", text(list, 1));
        assertEquals("reply 6", text(list, 20));
        // The rest come by push, and show when the end of the list is reached.
        waitFor(() -> db.select(storyId, "", 200, 0, false).size() == 25);
        // Selecting the last row and reporting an idle scroll loads the remaining five, 5 down to
        // 1.
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(26, list.getCount());
        assertEquals("reply 1", text(list, 25));

        // Renaming through the settings button turns the guest into a user; a new DetailActivity
        // is opened afterwards instead of reusing guestView.
        main.findViewById(R.id.config_name_btn).performClick();
        answerNicknameDialog("Mina");
        waitFor(() -> utils.loadStr(app, "user_type").equals("user"));
        DetailActivity userView = open(storyId);
        ListView userList = userView.findViewById(R.id.detail_list);
        EditText reply = userView.findViewById(R.id.detail_reply);
        reply.setText("my reply");
        // The IME send action submits, and the field is empty as soon as the call returns.
        reply.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", reply.getText().toString());
        // 27 is the 26 rows seen before plus the new reply, which lands at row 1 as the newest.
        waitFor(() -> userList.getCount() == 27);
        assertEquals("my reply", text(userList, 1));
    }

    @Test
    public void storedRepliesLackingAFieldAreLeftOut() throws Exception {
        DBHelper db = new DBHelper(app, "api.db", null, 1);
        db.setDB();
        // This reply has no user_info object.
        JSONObject reply = new JSONObject().put("reply_id", "r1").put("story_id", "s").put("write_id", "u")
                .put("text", "no user info").put("creation", 1).put("delete", false);
        db.insertReply(reply);
        // r2 reuses the same object with a new id, text and creation, and adds user_info.
        db.insertReply(reply.put("reply_id", "r2").put("text", "kept").put("creation", 2)
                .put("user_info", new JSONObject().put("name", "n").put("user_image", "")));
        ListView list = open("s").findViewById(R.id.detail_list);
        // Two rows: the first row plus kept, so r1, which lacks user_info, is left out.
        assertEquals(2, list.getCount());
        assertEquals("kept", text(list, 1));
    }
}
