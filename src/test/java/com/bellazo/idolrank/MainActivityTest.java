/*
 * Tests the app's main flows under Robolectric against the backend that the base class AppTest
 * sets up, reading the app's saved values back through `utils` and `app`. Each test starts an
 * activity, clicks views by id, and then checks saved values, list contents, the intents that were
 * started, or the user record held by `backend`. Results that depend on the network are awaited
 * with `waitFor` or `settle`, so every assertion that follows a backend call comes after one of
 * them. The static `save` helper fills in and submits the group form, and the last test uses it
 * too.
 */
package com.bellazo.idolrank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * Fills in the group form and submits it by clicking the third child (index 2) of the text
     * field's parent, so this helper depends on that layout keeping its save control in that
     * position.
     */
    static void save(GroupCreateActivity form, String title, String text) {
        ((EditText) form.findViewById(R.id.titleEditText)).setText(title);
        EditText textEditText = form.findViewById(R.id.textEditText);
        textEditText.setText(text);
        ((ViewGroup) textEditText.getParent()).getChildAt(2).performClick();
    }

    @Test
    public void newInstallSignsInAsGuestAndShowsThreePages() throws Exception {
        MainActivity main = startSignedIn().get();
        // Sign-in has to store the user type and image base URL that the backend returned, and the
        // image URL must point at this backend's `/image/` path.
        assertEquals("guest", utils.loadStr(app, "user_type"));
        assertEquals(backend.url + "/image/", utils.loadStr(app, "image_url"));
        TextView name = main.findViewById(R.id.config_name);
        // A guest still gets a non-empty name, and the settings page shows that same name.
        assertFalse(utils.loadStr(app, "name").equals(""));
        assertEquals(utils.loadStr(app, "name"), name.getText().toString());

        View groups = main.findViewById(R.id.main_groups);
        View settings = main.findViewById(R.id.main_settings);
        assertEquals(View.VISIBLE, groups.getVisibility());
        // Switching tabs hides the groups page and shows the settings page, which holds the
        // notification switch.
        main.findViewById(R.id.main_tab_settings).performClick();
        assertEquals(View.GONE, groups.getVisibility());
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertNotNull(main.findViewById(R.id.config_notification_switch));
    }

    @Test
    public void groupMadeInTheFormShowsAfterResumeAndOpensItsChat() throws Exception {
        ActivityController<MainActivity> controller = startSignedIn();
        MainActivity main = controller.get();
        main.findViewById(R.id.main_group_create).performClick();
        // The form is built from the intent that the create button started, so it receives
        // whatever extras the main activity put there.
        GroupCreateActivity form = Robolectric.buildActivity(GroupCreateActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // A form with an empty title must stay open, and `settle` lets any pending work run before
        // that is checked.
        save(form, "", "no title");
        settle();
        assertFalse(form.isFinishing());
        save(form, "Fans", "Daily talk");
        waitFor(form::isFinishing);

        // The new group appears only after the activity pauses and resumes, so this test relies on
        // the list reloading in `onResume`.
        controller.pause().resume();
        ListView groups = main.findViewById(R.id.main_group_list);
        waitFor(() -> groups.getCount() == 1);
        GroupItem item = (GroupItem) groups.getItemAtPosition(0);
        assertEquals("Fans", item.title);
        // A row view is built through the adapter and its `group_layout` is clicked; this must
        // start `ChatActivity` with the item's `group_id` as an extra.
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.group_layout).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(item.group_id, chat.getStringExtra("group_id"));
    }

    @Test
    public void noticePageListsTheOperatorsNoticesInTheUsersLanguage() throws Exception {
        // Takes the default locale's three-letter ISO language code, for example "eng" under an
        // English locale.
        String language = Locale.getDefault().getISO3Language();
        backend.addNotice(language, "Idolrank", "first");
        // This notice goes in "kor", or in "eng" when the user's language is already "kor", so it
        // never matches the user's language and must be filtered out.
        backend.addNotice(language.equals("kor") ? "eng" : "kor", "Idolrank", "another language");
        backend.addNotice(language, "Idolrank", "second");
        MainActivity main = startSignedIn().get();
        ListView notices = main.findViewById(R.id.main_notices);
        waitFor(() -> notices.getCount() > 0);
        // Exactly the two notices in the user's language are shown, newest first, so "second",
        // which was added last, comes at the top.
        assertEquals(2, notices.getCount());
        assertEquals("second", ((NoticeItem) notices.getItemAtPosition(0)).text);
    }

    @Test
    public void settingsChangeTheUserAndReachTheBackend() throws Exception {
        MainActivity main = startSignedIn().get();
        // The access key is read once, before any change, and is used afterwards to read this
        // user's record from the backend.
        String key = utils.loadStr(app, "access_key");
        TextView name = main.findViewById(R.id.config_name);
        String guestName = name.getText().toString();

        main.findViewById(R.id.config_name_btn).performClick();
        // An empty nickname leaves the shown name unchanged. A real name replaces it and turns the
        // stored user type from "guest" into "user".
        answerNicknameDialog("");
        settle();
        assertEquals(guestName, name.getText().toString());
        main.findViewById(R.id.config_name_btn).performClick();
        answerNicknameDialog("Mina");
        waitFor(() -> name.getText().toString().equals("Mina"));
        assertEquals("user", utils.loadStr(app, "user_type"));

        main.findViewById(R.id.config_profile_image_btn).performClick();
        // Item 0 of the profile-image dialog starts a gallery pick (`ACTION_PICK`). Item 1,
        // further down, starts a camera capture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // These eight bytes are registered as the picked picture's content. The test later fetches
        // `image_url` plus `user_image` and expects the same bytes back, so the upload must send
        // the stream unchanged.
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 0, 13, 10, 45, 45, (byte) 0xd9};
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(bytes));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        waitFor(() -> !utils.loadStr(app, "user_image").equals(""));
        try (InputStream served = new URL(utils.loadStr(app, "image_url") + utils.loadStr(app, "user_image")).openStream()) {
            assertArrayEquals(bytes, served.readAllBytes());
        }
        String galleryImage = utils.loadStr(app, "user_image");
        main.findViewById(R.id.config_profile_image_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera result carries a 4×4 bitmap under "data". The test waits until the stored
        // image name differs from the gallery upload's name, so a second upload must produce a new
        // file name.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        waitFor(() -> !utils.loadStr(app, "user_image").equals(galleryImage));

        main.findViewById(R.id.config_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // With `checkActivities(true)`, Robolectric makes `startActivity` throw when no activity
        // resolves the intent. The rate button therefore finds no market app and must show the
        // toast text asserted below, leading space included.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.config_rate).performClick();
        shadowOf(app).checkActivities(false);
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
        // Waits until the backend holds a "hart" count of 2 for this key.
        waitFor(() -> backend.user(key).optInt("hart") == 2);

        main.findViewById(R.id.config_email_inquiry).performClick();
        assertEquals("mailto:contact@mail.example", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.config_line_inquiry).performClick();
        assertEquals("line://msg/text/hi", shadowOf(main).getNextStartedActivity().getDataString());

        // Turning the switch on saves the flag locally at once, without waiting, and only
        // afterwards reaches the backend.
        main.findViewById(R.id.config_notification_switch).performClick();
        assertTrue(utils.loadBool(app, "notification_push_flag"));
        waitFor(() -> backend.user(key).optBoolean("notification_push_flag"));
    }

    @Test
    public void refusedAccessKeyIsForgottenAndMainActivitySignsInAgain() throws Exception {
        // The backend does not know this key. Saving the form must make the app clear the stored
        // key, finish the form and start `MainActivity` so that it signs in again.
        utils.saveStr(app, "access_key", "refused");
        GroupCreateActivity form = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
        save(form, "Fans", "Daily talk");
        waitFor(form::isFinishing);
        assertEquals("", utils.loadStr(app, "access_key"));
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }
}
