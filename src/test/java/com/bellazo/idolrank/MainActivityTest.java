package com.bellazo.idolrank;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MainActivityTest extends AppTest {

    @Test
    public void newInstallSignsInAsGuestAndShowsThreePages() throws Exception {
        MainActivity main = startSignedIn();
        waitFor(() -> !utils.loadStr(app, "name").equals(""));
        assertEquals("guest", utils.loadStr(app, "user_type"));
        assertEquals(backend.url + "/image/", utils.loadStr(app, "image_url"));
        TextView name = main.findViewById(R.id.config_name);
        assertEquals(utils.loadStr(app, "name"), name.getText().toString());

        View groups = main.findViewById(R.id.main_groups);
        View settings = main.findViewById(R.id.main_settings);
        assertEquals(View.VISIBLE, groups.getVisibility());
        main.findViewById(R.id.main_tab_settings).performClick();
        assertEquals(View.GONE, groups.getVisibility());
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertNotNull(main.findViewById(R.id.config_notification_switch));
    }
}
