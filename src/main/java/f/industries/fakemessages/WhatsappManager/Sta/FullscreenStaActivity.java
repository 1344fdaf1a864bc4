/*
 * Shows one contact's status entries full screen in a ViewPager, with all pages built and timed by
 * StatusPagerAdapter from data passed in the launching intent. The activity is the pager's
 * page-change listener: it pauses the adapter's timer while a scroll is under way and restarts it
 * when the pager goes idle. The adapter moves the pager back through its own listener. While
 * resumed, the activity receives MessageEvents from EventBus, stores each reply in the database
 * and gathers it per conversation id. Back returns the adapter's maxIndexByPage and these replies
 * as the result.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;

import com.bumptech.glide.Glide;

import f.industries.fakemessages.Utils.MessageEvent;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.MessageDatabase;
import f.industries.fakemessages.WhatsappManager.Sta.transformers.TiltTransformer;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullscreenStaActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private StatusPagerAdapter pagerAdapter;
    public int conversationPosition = -1;
    public int startItem = 0;
    int lastScrollState = -1;
    boolean pageChanged = false;
    boolean resumeOnIdle = false;
    SharedPreferences preferences;
    /**
     * Status lists keyed by contact id; the id read from the "pos" extra must be a key here, since
     * onCreate reads its list without a null check.
     */
    private HashMap<Integer, ArrayList<StatusEntry>> statusesByContact;
    private int contactId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sta_fullscreen_view);
        preferences = getSharedPreferences("PREF", Context.MODE_PRIVATE);

        dbHelper = MessageDatabase.getInstance(getApplicationContext());
        replies = new HashMap<>();
        pager = (ViewPager) findViewById(R.id.sta_pager);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int startIndex = getIntent().getIntExtra("con_pos", 0);
        contactId = getIntent().getIntExtra("pos", -1);
        statusesByContact = (HashMap<Integer, ArrayList<StatusEntry>>) getIntent().getSerializableExtra("con");

        ArrayList conversations = (ArrayList) getIntent().getSerializableExtra("conversa");

        // The start index is clamped to a valid entry, and any bad value falls back to 0; for
        // example, "con_pos" 5 with a list of 3 entries starts at entry 0.
        if (startIndex < 0)
            startIndex = 0;

        if (statusesByContact.get(contactId).size() <= startIndex)
            startIndex = 0;

        pagerAdapter = new StatusPagerAdapter(this, statusesByContact,
                size, preferences.getString("PROFILE_IMAGE", ""), contactId, startIndex, conversations);
        pagerAdapter.setCallback(new StatusPagerAdapter.TapCallback() {
            @Override
            public void onTapLeft() {

            }

            @Override
            public void onTapRight() {

            }
        });
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new TiltTransformer());
        pager.addOnPageChangeListener(this);
        // Navigation from the adapter animates the pager to the page, while a selection from the
        // adapter jumps there without animation.
        pagerAdapter.setPageChangeListener(new StatusPagerAdapter.PageChangeListener() {
            @Override
            public void onPageNavigated(int position, boolean forward) {
                pager.setCurrentItem(position, true);
            }

            @Override
            public void onPageSelected(int position) {
                pager.setCurrentItem(position, false);
            }
        });

        pagerAdapter.notifyPageChanged();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this.getApplicationContext()).clearMemory();
        Glide.get(this.getApplicationContext()).trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        System.gc();

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The selection is forwarded only while pageChanged is set, that is, after a user drag has
        // turned into settling, so calls to setCurrentItem made by the adapter are not sent back
        // to it.
        if (pageChanged)
            pagerAdapter.selectPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Every state other than idle pauses the adapter's timer, and idle restarts it with
        // resumeOnIdle, which is then cleared so it applies to one restart only.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            pagerAdapter.restartTimer(resumeOnIdle);
            resumeOnIdle = false;
        } else {
            pagerAdapter.pauseTimer();
        }

        // An example: DRAGGING then SETTLING marks a user page change, and SETTLING then IDLE ends
        // it. A drag released straight to IDLE leaves the flag unchanged.
        if (lastScrollState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
            pageChanged = true;
        } else if (lastScrollState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE) {
            pageChanged = false;
        }

        lastScrollState = state;
    }

    @Override
    public void onBackPressed() {

        // The first back press closes the adapter's slide menu if it is open. The activity
        // finishes with its result only when closeSlideMenu reports that there was nothing to
        // close.
        if (!pagerAdapter.closeSlideMenu()) {
            Intent intent = new Intent();
            intent.putExtra("dataConv", pagerAdapter.maxIndexByPage);
            intent.putExtra("dataReply", replies);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private HashMap<Integer, ArrayList<Message>> replies;
    private MessageDatabase dbHelper;


    @Override
    protected void onResume() {
        // Registering in onResume and unregistering in onPause means reply events reach this
        // activity only while it is in the foreground.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MessageEvent event) {
        Message message = event.message;
        // The insert runs inside a transaction on the writable database. Its returned row id,
        // narrowed to int, becomes the message id before the message is recorded for the result.
        dbHelper.getWritableDatabase().beginTransaction();
        message.setMessageId((int) dbHelper.insertMessage(event.conversationId, message));
        dbHelper.getWritableDatabase().setTransactionSuccessful();
        dbHelper.getWritableDatabase().endTransaction();
        // The first reply for a conversation creates that conversation's list, and later replies
        // are appended to it.
        if (!replies.containsKey(event.conversationId)) {
            replies.put(event.conversationId, new ArrayList<Message>());
        }

        replies.get(event.conversationId).add(message);

    }

}
