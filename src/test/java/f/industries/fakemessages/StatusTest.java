/*
 * Robolectric tests that drive the status screens from the fake-mode home and then check both the
 * SQLite files the app writes and the views the home redraws. Each test seeds contacts and
 * statuses through the app's store singletons, builds the home with fakeHome(), and clicks its way
 * forward. open() builds whatever activity the last click started, and back() or deliver() hands
 * that activity's result to its parent through the remembered request intent. The requests map and
 * the opened list are shared by these helpers. setUp and tearDown null the store singletons, and
 * tearDown also clears EventBus, so one test's state cannot leak into the next.
 */
package f.industries.fakemessages;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import f.industries.fakemessages.WhatsappManager.CallLogDatabase;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.ConversationDatabase;
import f.industries.fakemessages.WhatsappManager.GroupDatabase;
import f.industries.fakemessages.WhatsappManager.MessageDatabase;
import f.industries.fakemessages.WhatsappManager.Sta.FullscreenStaActivity;
import f.industries.fakemessages.WhatsappManager.Sta.Manager.MyStaSeenByEditActivity;
import f.industries.fakemessages.WhatsappManager.Sta.Manager.StaFriendEditActivity;
import f.industries.fakemessages.WhatsappManager.Sta.Manager.TxtStaActivity;
import f.industries.fakemessages.WhatsappManager.Sta.StaManagerActivity;
import f.industries.fakemessages.WhatsappManager.Sta.StatusEntry;
import f.industries.fakemessages.WhatsappManager.StatusUtils;
import f.industries.fakewhats.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The status jobs run through their screens as the fake-mode home starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StatusTest {

    /**
     * The Robolectric application of the current test; preferences, stores, database paths and the
     * cache dir are all taken from it.
     */
    private Application app;
    /**
     * Maps each activity built by open() to the intent that started it, so deliver() can answer
     * that exact request; only activities built by open() have an entry.
     */
    private final HashMap<Activity, Intent> requests = new HashMap<>();
    /**
     * Every activity built here, including the home and recreated viewers, so tearDown can
     * unregister whichever ones are still on EventBus.
     */
    private final ArrayList<Activity> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Nulling the singletons first makes the first getInstance in this test open the stores
        // against this test's data dir.
        resetStores();
        app = RuntimeEnvironment.getApplication();
        // Written with commit(), which is synchronous, before any activity is built, so the home's
        // first read already sees both values.
        app.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putBoolean("1start2", false).putBoolean("fkStart", true).commit();
        // A 24-hour system clock makes picked times come out as text such as '10:05', which is the
        // form the queries below match.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    @After
    public void tearDown() throws Exception {
        resetStores();
        // the screens are left open; those still subscribed would get the next test's events
        for (Activity a : opened) {
            if (EventBus.getDefault().isRegistered(a)) EventBus.getDefault().unregister(a);
        }
        // Sticky events would otherwise be handed to the next test's subscribers as soon as they
        // register.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void myImageStatusIsStoredAndShownOnHome() throws Exception {
        MainActivity home = fakeHome();
        // The options icon starts StaManagerActivity; open() must follow directly, since it
        // consumes the next started intent.
        home.findViewById(R.id.imgStaOptions).performClick();
        StaManagerActivity manager = open(home, StaManagerActivity.class);

        shadowOf(manager).clickMenuItem(R.id.actionNewSta);
        idle(); // the dialog draws its rows, with their icons
        clickItem(0); // add image
        // The manager asks for storage only after the add-image item is chosen, so the grant has
        // to come after clickItem.
        grantAsked(manager);
        pickAndCrop(manager);

        ArrayList<String[]> stored = rows("statiWA.db", "SELECT contactId, imagePath, time FROM stati");
        assertEquals(1, stored.size());
        // Own statuses are stored with contactId -1.
        assertEquals("-1", stored.get(0)[0]);
        assertTrue(new File(stored.get(0)[1]).length() > 0);
        // The stored time text is reused to build the label the home is expected to show, for
        // example "Today, 14:30".
        String time = stored.get(0)[2];

        // Home redraws its status tab only when the manager's result is delivered to it.
        back(manager, home);
        assertEquals(app.getString(R.string.today) + ", " + time, text(home, R.id.txtMyStaInfo));
        assertEquals(View.VISIBLE, home.findViewById(R.id.circleSta).getVisibility());
    }

    @Test
    public void everyImageStatusKeepsItsOwnFile() throws Exception {
        contact("Anna", 0);
        // Granting up front means no request is pending, which is why the loops below call no
        // grantAsked.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = fakeHome();
        home.findViewById(R.id.imgStaOptions).performClick();
        StaManagerActivity manager = open(home, StaManagerActivity.class);
        // Two image statuses of mine here plus two of Anna's below make four rows; pick.png is
        // rewritten on each pass, so four distinct paths can only come from the app's own file
        // naming.
        for (int k = 0; k < 2; k++) {
            shadowOf(manager).clickMenuItem(R.id.actionNewSta);
            idle();
            clickItem(0); // add image
            pickAndCrop(manager);
        }
        ((BottomNavigationView) manager.findViewById(R.id.staManNavigation)).setSelectedItemId(R.id.action_sta_friends);
        shadowOf(manager).clickMenuItem(R.id.actionNewSta);
        clickItem(0); // Anna
        StaFriendEditActivity friend = open(manager, StaFriendEditActivity.class);
        for (int k = 0; k < 2; k++) {
            shadowOf(friend).clickMenuItem(R.id.actionNewSta);
            pickAndCrop(friend);
        }

        // bitmap generation ids restart with the process (here they are all 0): names must not come from them
        assertEquals(4, count("statiWA.db", "SELECT DISTINCT imagePath FROM stati"));
    }

    @Test
    public void friendStatusAddedShowsUnderNewStatuses() throws Exception {
        int anna = contact("Anna", 0);
        MainActivity home = fakeHome();
        home.findViewById(R.id.imgStaOptions).performClick();
        StaManagerActivity manager = open(home, StaManagerActivity.class);
        ((BottomNavigationView) manager.findViewById(R.id.staManNavigation)).setSelectedItemId(R.id.action_sta_friends);

        shadowOf(manager).clickMenuItem(R.id.actionNewSta);
        clickItem(0); // Anna
        StaFriendEditActivity friend = open(manager, StaFriendEditActivity.class);
        shadowOf(friend).clickMenuItem(R.id.actionNewSta);
        // Permissions were not granted beforehand in this test, so the friend screen makes its own
        // request.
        grantAsked(friend);
        pickAndCrop(friend);
        back(friend, manager);
        back(manager, home);

        // The friend status is stored under Anna's conversation id, which contact() returned.
        assertEquals(1, count("statiWA.db", "SELECT * FROM stati WHERE contactId = " + anna));
        LinearLayout fresh = (LinearLayout) home.findViewById(R.id.lytNewSta);
        assertEquals(1, fresh.getChildCount());
        assertEquals("Anna", text(fresh.getChildAt(0), R.id.txtStaName));
        assertEquals(0, ((LinearLayout) home.findViewById(R.id.lytOldSta)).getChildCount());
    }

    @Test
    public void viewingAFriendStatusMovesItToViewed() throws Exception {
        // Anna starts with readStatus -1; the last assertion expects viewing her single status to
        // write 0 into her conversations row.
        int anna = contact("Anna", -1);
        status(anna, now(0));
        MainActivity home = fakeHome();
        LinearLayout fresh = (LinearLayout) home.findViewById(R.id.lytNewSta);
        LinearLayout viewed = (LinearLayout) home.findViewById(R.id.lytOldSta);
        assertEquals(1, fresh.getChildCount());

        fresh.getChildAt(0).performClick();
        // The viewer is opened and closed at once; its delivered result is what moves Anna's row
        // from lytNewSta to lytOldSta.
        back(open(home, FullscreenStaActivity.class), home);

        assertEquals(0, fresh.getChildCount());
        assertEquals(1, viewed.getChildCount());
        assertEquals(1, count("conversazioniWhatsapp.db", "SELECT * FROM conversazioni WHERE readStatus = 0 AND id = " + anna));
    }

    @Test
    public void addedViewerIsCountedOnMyStatusPage() throws Exception {
        int anna = contact("Anna", 0);
        status(-1, now(-5));
        // Two statuses of mine five minutes apart; the id kept is that of the newer one.
        int mine = status(-1, now(0));
        MainActivity home = fakeHome();
        home.findViewById(R.id.imgStaOptions).performClick();
        StaManagerActivity manager = open(home, StaManagerActivity.class);
        ListView list = (ListView) manager.findViewById(R.id.lstMySta);
        list.performItemClick(list.getChildAt(1), 1, 1); // the newer status
        MyStaSeenByEditActivity seen = open(manager, MyStaSeenByEditActivity.class);

        seen.findViewById(R.id.btnAddUser).performClick();
        clickItem(0); // Anna
        // Adding a viewer asks for the viewing time in a TimePickerDialog; the positive button
        // stores it as '10:05'.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(seen, manager);
        back(manager, home);

        // The visualizzazioni row must link this exact status to Anna's conversation.
        assertEquals(1, count("statiWA.db", "SELECT * FROM visualizzazioni WHERE time = '10:05' AND statusId = " + mine + " AND viewerConvId = " + anna));
        home.findViewById(R.id.lytMySta).performClick();
        FullscreenStaActivity page = open(home, FullscreenStaActivity.class);
        // The page opens at the older status, which has no viewers; one tap moves it to the newer
        // status, which now counts Anna.
        assertEquals("0", text(page, R.id.txtVis));
        tap(page.findViewById(R.id.imgSta)); // on to the newer status
        assertEquals("1", text(page, R.id.txtVis));
    }

    @Test
    public void editingMyStatusTimeKeepsItsDay() throws Exception {
        status(-1, now(0));
        MainActivity home = fakeHome();
        home.findViewById(R.id.imgStaOptions).performClick();
        StaManagerActivity manager = open(home, StaManagerActivity.class);
        ((ListView) manager.findViewById(R.id.lstMySta)).getChildAt(0).findViewById(R.id.btnEditTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result is not delivered here; its intent is read directly instead.
        manager.onBackPressed();

        // The "con" extra is a map from contact id to that contact's statuses, so key -1 holds
        // mine.
        HashMap<Integer, ArrayList<StatusEntry>> mine = (HashMap) shadowOf(manager).getResultIntent().getSerializableExtra("con");
        Calendar date = mine.get(-1).get(0).getDate();
        // The year is checked next to the new hour so that a date which lost its day part while
        // the hour was set would fail.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), date.get(Calendar.YEAR));
        assertEquals(10, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, count("statiWA.db", "SELECT * FROM stati WHERE time = '10:05'"));
    }

    @Test
    public void viewerResumesAtFirstUnseenStatusAndRecordsTheLastSeen() throws Exception {
        int anna = contact("Anna", -1);
        status(anna, now(-5));
        status(anna, now(0));
        MainActivity home = fakeHome();
        LinearLayout fresh = (LinearLayout) home.findViewById(R.id.lytNewSta);

        // only the first of two seen: still new
        fresh.getChildAt(0).performClick();
        back(open(home, FullscreenStaActivity.class), home);
        assertEquals(1, fresh.getChildCount());

        // opens at the second; a tap on the last one closes the viewer
        fresh.getChildAt(0).performClick();
        FullscreenStaActivity page = open(home, FullscreenStaActivity.class);
        // The tap lands on the last status, so the viewer finishes by itself instead of paging.
        tap(page.findViewById(R.id.imgSta));
        assertTrue(page.isFinishing());
        // The viewer already finished, so its result is delivered without pressing back.
        deliver(page, home);
        assertEquals(0, fresh.getChildCount());
        // After both statuses are seen, Anna's conversations row is expected to hold readStatus 1.
        assertEquals(1, count("conversazioniWhatsapp.db", "SELECT * FROM conversazioni WHERE readStatus = 1 AND id = " + anna));
    }

    @Test
    public void deletingAFriendsLastStatusRemovesTheirRow() throws Exception {
        int anna = contact("Anna", -1);
        status(anna, now(0));
        MainActivity home = fakeHome();
        home.findViewById(R.id.imgStaOptions).performClick();
        StaManagerActivity manager = open(home, StaManagerActivity.class);
        ((BottomNavigationView) manager.findViewById(R.id.staManNavigation)).setSelectedItemId(R.id.action_sta_friends);
        ((LinearLayout) manager.findViewById(R.id.lytFriendSta)).getChildAt(0).performClick();
        StaFriendEditActivity friend = open(manager, StaFriendEditActivity.class);

        ((ListView) friend.findViewById(R.id.lstFriendSta)).getChildAt(0).findViewById(R.id.btnDeleteSta).performClick();
        confirm();
        back(friend, manager);
        back(manager, home);

        // Since the status was Anna's last one, neither home list may keep a row for her.
        assertEquals(0, count("statiWA.db", "SELECT * FROM stati"));
        assertEquals(0, ((LinearLayout) home.findViewById(R.id.lytNewSta)).getChildCount());
        assertEquals(0, ((LinearLayout) home.findViewById(R.id.lytOldSta)).getChildCount());
    }

    @Test
    public void clearAllRemovesEveryStatus() throws Exception {
        status(-1, now(0));
        status(contact("Anna", -1), now(0));
        MainActivity home = fakeHome();
        home.findViewById(R.id.imgStaOptions).performClick();
        StaManagerActivity manager = open(home, StaManagerActivity.class);
        ((BottomNavigationView) manager.findViewById(R.id.staManNavigation)).setSelectedItemId(R.id.action_sta_settings);

        manager.findViewById(R.id.btnClearAllSta).performClick();
        confirm();
        back(manager, home);

        assertEquals(0, count("statiWA.db", "SELECT * FROM stati"));
        // With no status of mine left, the label falls back to the touch-to-add text.
        assertEquals(app.getString(R.string.touch_to_add_status), text(home, R.id.txtMyStaInfo));
        assertEquals(0, ((LinearLayout) home.findViewById(R.id.lytNewSta)).getChildCount());
    }

    @Test
    public void textStatusIsWrittenAndStored() {
        MainActivity home = fakeHome();
        // This button starts the manager, which asks for storage at once and only then starts the
        // editor.
        home.findViewById(R.id.btnNewTextSta).performClick();
        StaManagerActivity manager = open(home, StaManagerActivity.class);
        grantAsked(manager);
        TxtStaActivity editor = open(manager, TxtStaActivity.class);

        ((TextView) editor.findViewById(R.id.txtNewSta)).setText("Hello");
        editor.findViewById(R.id.btnSendSta).performClick();
        // Advances the main looper clock by 300 ms, so delayed work posted by the send click runs
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(editor.isFinishing());
        // The editor returns the path of the file it rendered under "txtStatus".
        String path = shadowOf(editor).getResultIntent().getStringExtra("txtStatus");
        assertTrue(new File(path).length() > 0);
        deliver(editor, manager);

        // The manager stores that same path as a status of mine (contactId -1).
        assertEquals(1, count("statiWA.db", "SELECT * FROM stati WHERE contactId = -1 AND imagePath = '" + path + "'"));
    }

    // The Me tab's "+" -> add text status asks for storage first; a refusal warns and opens no editor.
    @Test
    public void refusedStorageKeepsTheTextStatusEditorClosed() {
        MainActivity home = fakeHome();
        home.findViewById(R.id.imgStaOptions).performClick();
        StaManagerActivity manager = open(home, StaManagerActivity.class);
        shadowOf(manager).clickMenuItem(R.id.actionNewSta);
        idle();
        clickItem(1); // add text status
        ShadowActivity.PermissionsRequest r = shadowOf(manager).getLastRequestedPermission();
        // Each requested permission is answered with PERMISSION_DENIED.
        int[] denied = new int[r.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        manager.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, denied);
        idle();

        // the last screen started is the permission request, not the editor
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(manager).getNextStartedActivity().getAction());
        // The warning is found by collecting the text of every TextView in the latest dialog's
        // window.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.no_write_permissions)));
        assertEquals(0, count("statiWA.db", "SELECT * FROM stati"));
    }

    @Test
    public void replyToAFriendStatusQuotesItsImage() throws Exception {
        int anna = contact("Anna", -1);
        // The status id is kept so the reply row can be checked against it.
        int sta = status(anna, now(0));
        MainActivity home = fakeHome();
        ((LinearLayout) home.findViewById(R.id.lytNewSta)).getChildAt(0).performClick();
        FullscreenStaActivity page = open(home, FullscreenStaActivity.class);

        page.findViewById(R.id.lytReply).performClick();
        idle();
        Dialog reply = ShadowDialog.getLatestDialog();
        ((TextView) reply.findViewById(R.id.messageEditText)).setText("Nice!");
        reply.findViewById(R.id.btnInviaMessaggio).performClick();
        idle();

        ArrayList<String[]> sent = rows("messaggiWhatsapp.db", "SELECT replyTo, picture FROM messaggiWA WHERE conversationId = " + anna);
        assertEquals(1, sent.size());
        // replyTo holds the negated status id; for status id 3 it would hold "-3".
        assertEquals(String.valueOf(-sta), sent.get(0)[0]);
        // The reply's picture column must equal the status's imagePath, not a copy of it.
        assertEquals(rows("statiWA.db", "SELECT imagePath FROM stati WHERE id = " + sta).get(0)[0], sent.get(0)[1]);

        // the chat opened from home draws the reply with the status picture quoted
        back(page, home);
        // Anna's conversation is the only one, so it is row 0 of the chat list.
        home.findViewById(R.id.btnChats).performClick();
        ListView chats = (ListView) home.findViewById(R.id.listaConversazioni);
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        ConversazioneActivity chat = open(home, ConversazioneActivity.class);
        ImageView quoted = null;
        ListView rows = (ListView) chat.findViewById(R.id.lstMessaggi);
        // Whichever row shows a visible replyPreview is taken as the quoted picture.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i).findViewById(R.id.replyPreview);
            if (r != null && r.getVisibility() == View.VISIBLE) quoted = (ImageView) r;
        }
        // The preview image loads asynchronously: this polls up to 250 × 20 ms, about 5 s of real
        // time, running the main looper on each round.
        for (int i = 0; i < 250 && quoted.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(quoted.getDrawable() != null);
    }

    // A press of 500-750 ms is paused by the hold task (a real timer) yet counts as a tap: the progress must run on.
    @Test
    public void tapAfterAShortHoldLetsTheNextStatusRunOut() throws Exception {
        status(-1, now(-5));
        status(-1, now(0));
        MainActivity home = fakeHome();
        home.findViewById(R.id.lytMySta).performClick();
        FullscreenStaActivity page = open(home, FullscreenStaActivity.class);
        View img = page.findViewById(R.id.imgSta);

        // The press starts at (300, 300), the same point tap() uses.
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        // A real 800 ms sleep lets the hold timer fire; idle() then runs what it posted to the
        // main looper.
        Thread.sleep(800);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 300, 0));
        idle();

        // the second (last) status runs out after 4 s and closes the viewer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        // Closing may also depend on real-time work, so this polls for up to 100 × 20 ms, about 2
        // s.
        for (int i = 0; i < 100 && !page.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(page.isFinishing());
    }

    @Test
    public void replyDialogClosesWhenTheViewerIsRecreated() throws Exception {
        status(contact("Anna", -1), now(0));
        MainActivity home = fakeHome();
        ((LinearLayout) home.findViewById(R.id.lytNewSta)).getChildAt(0).performClick();
        // Built directly instead of through open(), because recreate() needs the
        // ActivityController.
        ActivityController<FullscreenStaActivity> viewer = Robolectric.buildActivity(FullscreenStaActivity.class,
                parceled(shadowOf(home).getNextStartedActivity())).setup();
        opened.add(viewer.get());
        viewer.get().findViewById(R.id.lytReply).performClick();
        idle();

        viewer.recreate(); // as on a rotation
        // recreate() makes a new activity instance, which is added too so tearDown can unregister
        // it.
        opened.add(viewer.get());
        idle();
        // After recreation the reply dialog fragment, tagged "dialog_main", must be gone.
        assertEquals(null, viewer.get().getSupportFragmentManager().findFragmentByTag("dialog_main"));
    }

    @Test
    public void statusLaterThanNowCountsAsYesterdayInRowsAndPager() throws Exception {
        // Anna's clock time is later than now, so it was posted yesterday: Bert's is newer.
        status(contact("Anna", -1), now(30));
        status(contact("Bert", -1), now(-30));
        MainActivity home = fakeHome();
        LinearLayout fresh = (LinearLayout) home.findViewById(R.id.lytNewSta);
        // Bert's status is newer, so his row comes first.
        assertEquals("Bert", text(fresh.getChildAt(0), R.id.txtStaName));
        assertEquals("Anna", text(fresh.getChildAt(1), R.id.txtStaName));

        fresh.getChildAt(1).performClick();
        ViewPager pager = (ViewPager) open(home, FullscreenStaActivity.class).findViewById(R.id.sta_pager);
        // The viewer pages through both contacts in row order and opens at the clicked second row,
        // index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    // ---- helpers ----

    /** The stores are process-wide singletons, while each test has a fresh app and data dir. */
    private static void resetStores() throws Exception {
        // For each listed store class, every static field typed as that class itself is nulled, so
        // the next getInstance builds a fresh store; static fields of any other type are left
        // alone.
        for (Class<?> k : new Class<?>[]{StatusUtils.class, ConversationDatabase.class, MessageDatabase.class,
                GroupDatabase.class, CallLogDatabase.class}) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == k) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * Inserts a conversation with this name and readStatus and returns its id as reported by
     * getLastConversationId.
     */
    private int contact(String name, int readStatus) {
        Conversation c = new Conversation();
        c.friendName = name;
        c.setReadStatus(readStatus);
        ConversationDatabase store = ConversationDatabase.getInstance(app);
        store.insertConversation(c, MessageDatabase.getInstance(app), 0);
        return store.getLastConversationId();
    }

    /** Stores a status of contactId (-1 = mine) posted at the given time, with a picture; returns its id. */
    private int status(int contactId, Calendar time) throws Exception {
        StatusEntry e = new StatusEntry();
        e.setContactId(contactId);
        // The nanoTime suffix gives every seeded status its own picture file.
        e.setImagePath(image("sta" + System.nanoTime() + ".png").getPath());
        e.setDate(time);
        StatusUtils store = StatusUtils.getInstance(app);
        store.insertStatus(e);
        return store.getLastStatusId(true);
    }

    /**
     * The current time shifted by the given minutes; for example, now(-5) is five minutes ago.
     */
    private static Calendar now(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c;
    }

    /**
     * Writes a 90×160 red PNG into the cache dir; writing an existing name overwrites that file.
     */
    private File image(String name) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Presses the positive button of the confirmation dialog on screen. */
    private void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /**
     * Counts the rows a query returns, not a COUNT(*) value, so "SELECT DISTINCT imagePath" gives
     * the number of distinct paths.
     */
    private int count(String dbName, String sql) {
        return rows(dbName, sql).size();
    }

    /** The rows a query gives on one of the app's databases, each as its column texts. */
    private ArrayList<String[]> rows(String dbName, String sql) {
        // A separate read-only connection is opened for each query and closed before returning, so
        // the app's own connections are left untouched.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, null);
        ArrayList<String[]> out = new ArrayList<>();
        while (c.moveToNext()) {
            String[] row = new String[c.getColumnCount()];
            // Every column is read as text; a SQL NULL comes back as null.
            for (int k = 0; k < row.length; k++) row[k] = c.getString(k);
            out.add(row);
        }
        c.close();
        db.close();
        return out;
    }

    private MainActivity fakeHome() {
        // The fake_mode extra selects the fake home; setup() runs create, start and resume before
        // anything is clicked.
        Intent i = new Intent(app, MainActivity.class).putExtra("fake_mode", true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        opened.add(home);
        // Switches the home to its status tab, whose views the tests then look up.
        home.findViewById(R.id.btnStatus).performClick();
        return home;
    }

    /** Builds the activity that `from` just started, from the intent it started it with. */
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // Consumes the next started intent, so it must be called right after the click that
        // started cls, before any other start is taken.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The activity receives a parcel copy of the intent, so extras that do not survive
        // parceling fail here just as they would on a device.
        T a = Robolectric.buildActivity(cls, parceled(i)).setup().get();
        requests.put(a, i);
        opened.add(a);
        return a;
    }

    /** Presses back on child and hands its result to parent. */
    private void back(Activity child, Activity parent) {
        // onBackPressed sets the child's result and finishes it; deliver() then passes that result
        // on.
        child.onBackPressed();
        deliver(child, parent);
    }

    private void deliver(Activity child, Activity parent) {
        // The reply uses the child's original request intent, so the parent sees its own request
        // code.
        shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(), parceled(shadowOf(child).getResultIntent()));
        idle();
    }

    /** A copy of the intent as another activity gets it: its extras go through a Parcel. */
    private static Intent parceled(Intent i) {
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        // Rewinds the parcel so reading starts at the data just written, not after it.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    /** Grants the storage permissions the activity asked for and answers its request. */
    private void grantAsked(Activity a) {
        // Needs a permission request already made by the activity; the request it takes is the
        // latest one.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Granted at app level, so later permission checks pass as well as this callback.
        shadowOf(app).grantPermissions(r.requestedPermissions);
        int[] granted = new int[r.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
    }

    /** Answers the image chooser (200) with a picture, runs the cropper and answers its request (203). */
    private void pickAndCrop(Activity a) throws Exception {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The activity must first have started a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File f = image("pick.png");
        // The chooser answers with a file Uri to a freshly written pick.png; the app then starts
        // the cropper.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        // The cropper is only created, not started or resumed; its result code and intent are read
        // as they stand after onCreate.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadowOf(a).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** A short tap right of the back zone of a status page. */
    private static void tap(View v) {
        // Down and up come with no time between them, so the press is a tap and never a hold.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 300, 0));
        idle();
    }

    private void clickItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static ArrayList<String> texts(View v) {
        ArrayList<String> out = new ArrayList<>();
        // Button and EditText extend TextView, so their texts are collected too.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // Children are visited depth-first, in child order.
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static void idle() {
        // Runs only the main-looper tasks that are due now; delayed tasks need idleFor to move the
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
