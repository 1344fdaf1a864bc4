/*
 * The application object. It holds the state the screens share while the app runs (the log lines,
 * fake mode, the profile edit lock and the ids of group members deleted in the info screen),
 * installs the emoji provider before any emoji view inflates, and hands out the analytics tracker.
 */
package f.industries.fakemessages;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import java.util.ArrayList;

public class AnalyticsApplication extends Application {
    public ArrayList<String> logs = new ArrayList<>();
    public boolean fakeMode = false;
    public boolean editingDisabled = false;
    public ArrayList<Integer> deletedIds = new ArrayList<>();

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Conversation's field initialisers read appContext, and the alarm receiver can build a
        // Conversation before any activity has started.
        MainActivity.appContext = getApplicationContext();
        EmojiManager.install(new IosEmojiProvider());
    }

    /** Gets the default Tracker for this Application, creating it on first use **/
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_TRACKING_ID");
        }
        return tracker;
    }
}
