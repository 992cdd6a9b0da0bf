/*
 * Exercises ChatActivity against the cache and the backend. Tests seed api.db directly with chats
 * of group g, open the screen with that group_id, then compare the rows' creation times in display
 * order. Rows run newest first in pages of 20: selecting the last row loads older ones below, and
 * an idle scroll at the top picks up newer ones.
 */
package com.bellazo.idolrank;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatActivityTest extends AppTest {

    /**
     * Creation times of the list rows in display order, for comparing with range.
     */
    static List<Long> creations(ListView list) {
        List<Long> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((ChatItem) list.getItemAtPosition(i)).creation);
        }
        return rows;
    }

    /**
     * Descending from from to to, both ends included: range(30, 11) is 30, 29, down to 11, twenty
     * values.
     */
    static List<Long> range(long from, long to) {
        List<Long> rows = new ArrayList<>();
        for (long c = from; c >= to; c--) {
            rows.add(c);
        }
        return rows;
    }

    ChatActivity open() {
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("group_id", "g")).setup().get();
    }

    /**
     * A complete chat of group g. creation also names the id and the text, so each chat is unique.
     */
    static JSONObject chat(long creation) throws Exception {
        return new JSONObject().put("chat_id", "c" + creation).put("group_id", "g").put("write_id", "u")
                .put("name", "n").put("user_image", "").put("text", "t" + creation)
                .put("creation", creation).put("delete", false);
    }

    @Test
    public void guestTapAsksForANicknameAndAUsersMessageComesBackByPush() throws Exception {
        startSignedIn();
        ChatActivity activity = open();
        TextView send = activity.findViewById(R.id.chat_add);
        // substring(1) drops the label's first character and checks only the rest.
        assertEquals(" Send", send.getText().toString().substring(1));
        EditText text = activity.findViewById(R.id.chat_text);
        text.setText("hello");
        send.performClick();
        // A guest's tap neither sends nor clears the text; it opens the nickname dialog instead.
        assertEquals("hello", text.getText().toString());
        answerNicknameDialog("Mina");
        waitFor(() -> utils.loadStr(app, "user_type").equals("user"));

        // Now a user, the same tap sends, and the message reaches the list while waitFor delivers
        // pushes.
        send.performClick();
        ListView list = activity.findViewById(R.id.chat_list);
        waitFor(() -> list.getCount() == 1);
        ChatItem item = (ChatItem) list.getItemAtPosition(0);
        assertEquals("hello", item.text);
        assertEquals("Mina", item.name);
    }

    @Test
    public void pagesOlderChatsBelowAndNewerOnTop() throws Exception {
        DBHelper db = new DBHelper(app, "api.db", null, 1);
        db.setDB();
        for (int i = 1; i <= 30; i++) {
            db.insertChat(chat(i));
        }
        ChatActivity activity = open();
        ListView list = activity.findViewById(R.id.chat_list);
        // Opening shows the first page: the newest 20 of 30.
        assertEquals(range(30, 11), creations(list));

        // Selecting the last row of the page loads the remaining 10 older chats below.
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(range(30, 1), creations(list));

        // Stored directly, as a push would store it, so only the idle scroll at the top brings it
        // into the list.
        db.insertChat(chat(31));
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(range(31, 1), creations(list));
    }

    @Test
    public void storedChatsLackingAFieldAreLeftOut() throws Exception {
        DBHelper db = new DBHelper(app, "api.db", null, 1);
        db.setDB();
        for (int i = 1; i <= 22; i++) {
            JSONObject chat = chat(i);
            if (i == 1 || i == 22) {
                chat.remove("name");
            }
            db.insertChat(chat);
        }
        ChatActivity activity = open();
        ListView list = activity.findViewById(R.id.chat_list);
        // Chats 1 and 22 lack name. The first page still reads 20 rows, 22 down to 3, but drops
        // 22, leaving 19.
        assertEquals(range(21, 3), creations(list));

        list.setSelection(18);
        shadowOf(Looper.getMainLooper()).idle();
        // The next page reads 2 and 1; 1 is dropped, so the list runs 21 down to 2.
        assertEquals(range(21, 2), creations(list));
    }
}
