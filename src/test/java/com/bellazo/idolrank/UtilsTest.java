/*
 * Checks two helpers in `Utils`: how `makeUrl` joins an image base with a file name, and how
 * `formatTimeString` turns a past `Date` into relative or absolute text.
 */
package com.bellazo.idolrank;

import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void makeUrlJoinsOnlyBareFileNames() {
        // An empty name gives an empty string rather than the base URL, and an absolute URL passes
        // through unchanged. Only a bare name is appended to the base.
        assertEquals("", Utils.makeUrl("http://host/image/", ""));
        assertEquals("https://cdn/a.jpg", Utils.makeUrl("http://host/image/", "https://cdn/a.jpg"));
        assertEquals("http://host/image/a.jpg", Utils.makeUrl("http://host/image/", "a.jpg"));
    }

    @Test
    public void formatTimeStringIsRelativeForAWeekThenADate() {
        Context context = RuntimeEnvironment.getApplication();
        Utils utils = new Utils();
        long now = System.currentTimeMillis();
        long minute = 60000;
        // The test covers 30 seconds, 5 minutes, 3 hours and 2 days as relative text. At 8 days
        // the text is a date that does not end with "ago"; the exact cut-over between 2 and 8 days
        // is not tested.
        assertEquals("just now", utils.formatTimeString(context, new Date(now - 30000)));
        assertEquals("5 min ago", utils.formatTimeString(context, new Date(now - 5 * minute)));
        assertEquals("3 hours ago", utils.formatTimeString(context, new Date(now - 3 * 60 * minute)));
        assertEquals("2 days ago", utils.formatTimeString(context, new Date(now - 2 * 24 * 60 * minute)));
        assertFalse(utils.formatTimeString(context, new Date(now - 8 * 24 * 60 * minute)).endsWith("ago"));
    }
}
