/*
 * Pins DBHelper's query rules on a fresh Robolectric database for each test. select and selectLang
 * page newest first from an exclusive time bound, with older choosing the direction, plus a
 * write_id filter and a row limit. selectLang also keeps only the given language or all. Inserting
 * the same doc id replaces the earlier one, delete removes one document, and the count and tag
 * helpers keep the latest values per story.
 */
package com.bellazo.idolrank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    DBHelper db;

    @Before
    public void open() {
        db = new DBHelper(RuntimeEnvironment.getApplication(), "api.db", null, 1);
        // Robolectric gives each test a new application, so the database starts empty.
        db.setDB();
    }

    static List<String> texts(List<String> jsonList) throws Exception {
        List<String> texts = new ArrayList<>();
        for (String json : jsonList) {
            // Reduces each stored document to its text for short assertions; every document here
            // has one.
            texts.add(new JSONObject(json).getString("text"));
        }
        return texts;
    }

    /**
     * text repeats the id, so results read as ids.
     */
    static JSONObject story(String id, String language, long creation, long lastModify) throws Exception {
        return new JSONObject().put("story_id", id).put("write_id", "w").put("language", language)
                .put("creation", creation).put("last_modify", lastModify).put("text", id);
    }

    @Test
    public void selectPagesByExclusiveCreationNewestFirst() throws Exception {
        for (int i = 1; i <= 5; i++) {
            // Even creations get write_id even and odd ones get odd, to exercise the filter.
            db.insertChat(new JSONObject().put("chat_id", "c" + i).put("group_id", "g")
                    .put("write_id", i % 2 == 0 ? "even" : "odd").put("creation", i).put("text", "c" + i));
        }
        // Older than 3, newest first: 2 then 1; 3 itself is excluded.
        assertEquals(Arrays.asList("c2", "c1"), texts(db.select("g", "", 20, 3, true)));
        // Newer than 3, still returned newest first: 5 then 4.
        assertEquals(Arrays.asList("c5", "c4"), texts(db.select("g", "", 20, 3, false)));
        // With a limit of 2, only the two nearest below 5 come back: 4 and 3.
        assertEquals(Arrays.asList("c4", "c3"), texts(db.select("g", "", 2, 5, true)));
        // Newer than 0 with a limit of 2 gives the two newest, 5 and 4, not the two oldest.
        assertEquals(Arrays.asList("c5", "c4"), texts(db.select("g", "", 2, 0, false)));
        assertEquals(Arrays.asList("c4", "c2"), texts(db.select("g", "even", 20, 0, false)));
        // An unknown group gives an empty list, not null.
        assertEquals(0, db.select("other", "", 20, 0, false).size());
    }

    @Test
    public void selectLangTakesTheLanguageAndAllOnTheGivenTimeField() throws Exception {
        db.insertStory(story("eng-old", "eng", 1, 9));
        db.insertStory(story("kor", "kor", 2, 9));
        db.insertStory(story("all", "all", 3, 4));
        // kor is excluded and all is kept. Ordered on creation, all (3) comes before eng-old (1).
        assertEquals(Arrays.asList("all", "eng-old"), texts(db.selectLang("story", "", 20, 0, false, "eng", "creation")));
        // On last_modify, newer than 5: all has 4 and drops out, while eng-old has 9.
        assertEquals(Arrays.asList("eng-old"), texts(db.selectLang("story", "", 20, 5, false, "eng", "last_modify")));
    }

    @Test
    public void insertReplacesTheSameDocIdAndSelectOneFindsIt() throws Exception {
        db.insertStory(story("s", "eng", 1, 1));
        // Same story_id s, so the second insert replaces the first: total stays 1 and the edited
        // text wins.
        db.insertStory(story("s", "eng", 1, 2).put("text", "edited"));
        assertEquals(1, db.total("story"));
        assertEquals("edited", new JSONObject(db.select_one("s")).getString("text"));
        // A missing id gives "" rather than null.
        assertEquals("", db.select_one("missing"));
    }

    @Test
    public void countsAndTags() throws Exception {
        db.insertCount(new JSONObject().put("story_id", "s").put("like", 3).put("reply", 2));
        assertEquals(3, db.countLike("s"));
        assertEquals(2, db.countReply("s"));
        // A second count for s replaces like; countReply on an unknown story gives 0.
        db.insertCount(new JSONObject().put("story_id", "s").put("like", 5).put("reply", 2));
        assertEquals(5, db.countLike("s"));
        assertEquals(0, db.countReply("none"));

        db.insertTag("k1", "s1", "idol", 1);
        db.insertTag("k2", "s2", "idol", 2);
        db.insertTag("k3", "s3", "other", 3);
        // Only tag idol, newest first by the number: s2 then s1. k3, tagged other, is left out.
        assertEquals(Arrays.asList("s2", "s1"), db.selectTag("idol", 20, 0, false));
        // Older than 2 leaves only s1.
        assertEquals(Arrays.asList("s1"), db.selectTag("idol", 20, 2, true));
    }

    @Test
    public void deleteRemovesOneDocAndLaterQueriesStillRun() throws Exception {
        db.insertStory(story("a", "eng", 1, 1));
        db.insertStory(story("b", "eng", 2, 2));
        db.delete("a");
        assertEquals("", db.select_one("a"));
        // After the delete, total and select_one still answer, and only b remains.
        assertEquals(1, db.total("story"));
    }
}
