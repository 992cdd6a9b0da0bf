/*
 * The start (README: mvn -q test -Dtest=Start), the host's part: the backend stand-in on this
 * machine with a story and a notice from its operator, and MainActivity launched under Robolectric,
 * printing what the main screen shows. It asserts nothing.
 */
package standin;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.idolrank.GroupItem;
import com.bellazo.idolrank.MainActivity;
import com.bellazo.idolrank.NoticeItem;
import com.bellazo.idolrank.R;
import com.bellazo.idolrank.Utils;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Backend backend = new Backend(0);
        Utils.apiUrl = backend.url;
        backend.addStory("Idolrank", "Welcome! Vote for your idol every day.");
        backend.addNotice(Locale.getDefault().getISO3Language(), "Idolrank", "The weekly ranking opens on Monday.");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        ListView notices = main.findViewById(R.id.main_notices);
        // Until signed in and the lookups have answered, or 10 s; pushes are delivered meanwhile.
        for (int i = 0; i < 1000 && notices.getCount() == 0; i++) {
            backend.deliver(app, new Utils().loadStr(app, "access_key"));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        ListView groups = main.findViewById(R.id.main_group_list);
        System.out.println("Backend stand-in: " + backend.url);
        System.out.println("Groups (" + groups.getCount() + "):");
        for (int i = 0; i < groups.getCount(); i++) {
            GroupItem item = (GroupItem) groups.getItemAtPosition(i);
            System.out.println("  " + item.title + ": " + item.text);
        }
        System.out.println("Notices (" + notices.getCount() + "):");
        for (int i = 0; i < notices.getCount(); i++) {
            NoticeItem item = (NoticeItem) notices.getItemAtPosition(i);
            System.out.println("  " + item.name + ": " + item.text);
        }
        System.out.println("Settings: " + ((TextView) main.findViewById(R.id.config_name)).getText());
        backend.stop();
    }
}
