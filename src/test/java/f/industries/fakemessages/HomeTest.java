/*
 * Robolectric tests of the home activity in normal and fake mode, together with the settings
 * switch, the about screen and the shortcut maker that it reaches. Tests add conversations,
 * messages, calls and statuses through the app's own helpers or with raw SQL, start activities
 * through start(), and check rows by asking adapters for fresh views or by querying the tables.
 * start() records each controller, and tearDown pauses, stops and destroys them all before it
 * closes and drops the helper singletons. setUp drops the helpers as well, sets 24-hour time so
 * times appear as "21:05", and writes preference keys the home screen reads. Activities started by
 * the code under test are read from the shadow's queue of started intents and are not launched.
 */
package f.industries.fakemessages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import f.industries.fakemessages.Group.GroupInfo;
import f.industries.fakemessages.Utils.ChatUpdateEvent;
import f.industries.fakemessages.Welcome.AppIntroActivity;
import f.industries.fakemessages.WhatsappManager.CallLogDatabase;
import f.industries.fakemessages.WhatsappManager.CallLogEntry;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.ConversationDatabase;
import f.industries.fakemessages.WhatsappManager.GroupDatabase;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.MessageDatabase;
import f.industries.fakemessages.WhatsappManager.QuickContactInfo;
import f.industries.fakemessages.WhatsappManager.StatusUtils;
import f.industries.fakemessages.Widget.IconWidgetConfigureActivity;
import f.industries.fakewhats.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screens (normal and fake mode), the shortcut maker and what they start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The application, also stored in MainActivity.appContext, and the context for every helper
     * call.
     */
    private Context app;
    /**
     * The "PREF" preferences file that the app reads. setUp fills it and some tests change it.
     */
    private SharedPreferences prefs;
    /**
     * Each controller built by start(), kept so tearDown can destroy the activities in the order
     * they started.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivity.appContext = app;
        dropDatabaseHelpers();
        // The 24-hour setting makes the rows show times such as "21:05" and "17:40" in the form
        // the tests expect.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        prefs = app.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // "1start2" set to false stops the intro from opening, as introOpensOnFirstRunOnly shows.
        // The other keys are written in the same commit so each test starts from the same
        // preferences.
        prefs.edit().putBoolean("1start2", false).putBoolean("fab_new_conversation", true).putString("VERSIONBETA", "1.9b1.1")
                .putBoolean("dykshown", true).putBoolean("fkStart", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Activities are destroyed before the helpers are closed, so none of them is left running
        // after its database is closed.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        dropDatabaseHelpers();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** The helpers are process singletons: close them and let the next test bind them to its own files. */
    private static void dropDatabaseHelpers() throws Exception {
        for (Class<?> c : new Class<?>[]{ConversationDatabase.class, MessageDatabase.class, GroupDatabase.class, CallLogDatabase.class, StatusUtils.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // A helper is closed only if this test created it, which releases its database file
            // before the field is set to null.
            if (f.get(null) != null) ((SQLiteOpenHelper) f.get(null)).close();
            f.set(null, null);
        }
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start and resume. Idling afterwards lets
        // posted loading work finish before the activity is returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private MainActivity home(Intent extras) {
        // The caller's intent is given the MainActivity component, so extras such as fake_mode
        // stay on it.
        return start(MainActivity.class, extras.setClass(app, MainActivity.class));
    }

    /** Stores a conversation with friend messages "HH:mm|text" through the app's own helper; returns its id. */
    private int addConversation(String name, int isGroup, String... messages) {
        Conversation c = new Conversation();
        c.setFriendName(name);
        c.setMessages(new ArrayList<Message>());
        // Each message is built with type 1, so every seeded message is a friend message.
        for (String m : messages) c.getMessages().add(message(m, 1));
        ConversationDatabase db = ConversationDatabase.getInstance(app);
        db.insertConversation(c, MessageDatabase.getInstance(app), isGroup);
        // The id is read back as the last id inserted. In a fresh database the first conversation
        // gets 1, the next 2, and so on.
        return db.getLastConversationId();
    }

    private void addStatus(int contactId) {
        ContentValues status = new ContentValues();
        status.put("contactId", contactId);
        // A status row needs only the contact id and a time. Its id column is what deleting a
        // contact must clear.
        status.put("time", "08:00");
        StatusUtils.getInstance(app).getWritableDatabase().insert("stati", null, status);
    }

    private static Message message(String timeAndText, int type) {
        Message m = new Message(Message.MessageType.TEXT);
        // The first five characters are the time and everything after the separator is the text,
        // so "21:05|see you" gives "21:05" and "see you".
        m.setTime(timeAndText.substring(0, 5));
        m.setMessage(timeAndText.substring(6));
        m.setType(type);
        return m;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(Activity a, int listId, int position) {
        ListView list = (ListView) a.findViewById(listId);
        // A fresh view is asked from the adapter instead of reading an on-screen child, so the
        // check does not depend on layout or scrolling.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> column(SQLiteDatabase db, String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    private List<String> messages(String where) {
        // The WHERE clause is joined straight into the SQL and results are ordered by id, which is
        // insertion order.
        return column(MessageDatabase.getInstance(app).getReadableDatabase(), "SELECT message FROM messaggiWA WHERE " + where + " ORDER BY id");
    }

    private Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    // Each stored conversation is a row (name, last message, time); a NEW_MESSAGE event reloads that row
    @Test
    public void homeListsConversationsAndReloadsARowOnNewMessage() {
        int anna = addConversation("007", 0, "09:10|first", "21:05|see you");
        MainActivity a = home(new Intent());

        View r = row(a, R.id.listaConversazioni, 0);
        assertEquals("007", text(r, R.id.txtConvNome));
        assertEquals("see you", text(r, R.id.txtConvUltimaChat));
        // The row shows the time of the conversation's newest message, here the later of the two.
        assertEquals("21:05", text(r, R.id.txtConvUltimaChatOrario));
        assertEquals(View.GONE, a.findViewById(R.id.txtNoConversations).getVisibility());

        // The message is written straight to the table. The row changes only when the NEW_MESSAGE
        // event with this conversation id is posted.
        MessageDatabase.getInstance(app).insertMessage(anna, message("22:30|late news", 1));
        EventBus.getDefault().post(new ChatUpdateEvent(ChatUpdateEvent.ChatUpdateType.NEW_MESSAGE, anna));
        // The event's effect is checked after the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("late news", text(row(a, R.id.listaConversazioni, 0), R.id.txtConvUltimaChat));
    }

    @Test
    public void emptyHomeShowsTheEmptyState() {
        MainActivity a = home(new Intent());
        // With no stored conversations the adapter has no rows, and both parts of the empty state
        // are shown.
        assertEquals(0, ((ListView) a.findViewById(R.id.listaConversazioni)).getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtNoConversations).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgNoConversations).getVisibility());
    }

    @Test
    public void introOpensOnFirstRunOnly() {
        prefs.edit().remove("1start2").commit();
        MainActivity first = home(new Intent());
        // With the key removed, the first launch starts the intro and then stores false.
        assertEquals(AppIntroActivity.class.getName(), nextStarted(first).getComponent().getClassName());
        assertFalse(prefs.getBoolean("1start2", true));

        // The second launch sees false and starts nothing, so the queue of started intents is
        // empty.
        assertNull(nextStarted(home(new Intent())));
    }

    // FAB menu -> new row + chat screen; the chat screen's result updates the row
    @Test
    public void fabCreatesChatAndGroupAndTheChatResultUpdatesTheRow() {
        MainActivity a = home(new Intent());
        a.findViewById(R.id.action_new_chat).performClick();
        Intent chat = nextStarted(a);
        assertEquals(ConversazioneActivity.class.getName(), chat.getComponent().getClassName());
        Conversation created = (Conversation) chat.getSerializableExtra("con");
        // The first new chat gets position 0 in the list and opens with "nuovo" true.
        assertEquals(0, chat.getIntExtra("con_pos", -1));
        assertTrue(chat.getBooleanExtra("nuovo", false));
        assertEquals(QuickContactInfo.ContactAction.NONE.ordinal(), chat.getIntExtra("azione", -1));

        a.findViewById(R.id.action_new_group).performClick();
        Intent group = nextStarted(a);
        // The group created next gets position 1, group flag 2 and the default group name from
        // resources.
        assertEquals(1, group.getIntExtra("con_pos", -1));
        assertEquals(2, ((Conversation) group.getSerializableExtra("con")).getIsGroup());
        assertEquals(a.getString(R.string.default_group_name), ((Conversation) group.getSerializableExtra("con")).getFriendName());

        SQLiteDatabase db = ConversationDatabase.getInstance(app).getReadableDatabase();
        // Both rows exist in the table straight after the clicks, with consecutive ids, before
        // either screen returns.
        assertEquals(Arrays.asList(created.conversationId + ":0", (created.conversationId + 1) + ":2"),
                column(db, "SELECT id || ':' || isGroup FROM conversazioni ORDER BY id"));

        created.setMessages(new ArrayList<>(Arrays.asList(message("18:45|hello there", 0))));
        // The chat's result carries the edited conversation and position 0. Its last message and
        // time replace the row's text.
        shadowOf(a).receiveResult(chat, Activity.RESULT_OK, new Intent().putExtra("con", created).putExtra("con_pos", 0));
        View r = row(a, R.id.listaConversazioni, 0);
        assertEquals("hello there", text(r, R.id.txtConvUltimaChat));
        assertEquals("18:45", text(r, R.id.txtConvUltimaChatOrario));
    }

    // A row tap opens its chat; each quick-contact button (avatar tap) sends its action
    @Test
    public void rowTapOpensChatAndQuickContactButtonsSendTheirAction() {
        addConversation("Anna", 0, "09:10|hi");
        int bruno = addConversation("Bruno", 0, "09:12|yo");
        MainActivity a = home(new Intent());
        ListView list = (ListView) a.findViewById(R.id.listaConversazioni);

        // A click at position 1 opens the second conversation. The started intent carries that
        // conversation, position 1 and "nuovo" false.
        list.performItemClick(row(a, R.id.listaConversazioni, 1), 1, 1);
        Intent open = nextStarted(a);
        assertEquals(bruno, ((Conversation) open.getSerializableExtra("con")).conversationId.intValue());
        assertEquals(1, open.getIntExtra("con_pos", -1));
        assertFalse(open.getBooleanExtra("nuovo", true));

        // The buttons are listed in the same order as ContactAction.values(), so the button at
        // index i must send ordinal i.
        int[] buttons = {R.id.btnSendMessage, R.id.btnCall, R.id.btnVideoCall, R.id.btnInfo};
        for (int i = 0; i < buttons.length; i++) {
            // Each round opens the quick-contact dialog again by tapping the avatar before
            // clicking the next button.
            row(a, R.id.listaConversazioni, 1).findViewById(R.id.imgConvFoto).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("quickContactInfo");
            assertEquals("Bruno", text(d.getView(), R.id.txtUsername));
            d.getView().findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent action = nextStarted(a);
            assertEquals(bruno, ((Conversation) action.getSerializableExtra("con")).conversationId.intValue());
            assertEquals(QuickContactInfo.ContactAction.values()[i].ordinal(), action.getIntExtra("azione", -1));
        }
    }

    private void longPressAndPick(MainActivity a, int position, int item) {
        ListView list = (ListView) a.findViewById(R.id.listaConversazioni);
        // The long press goes to a child of the ListView at that index, so that row must already
        // be laid out.
        assertTrue(list.getChildAt(position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The item index is the position in the long-press menu. Tests use 0, 1 and 2 for
        // delivered, read and delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Long-press items 0/1 set every message's read status (row ticks follow)
    @Test
    public void longPressMarksDeliveredAndRead() {
        int anna = addConversation("Anna", 0, "09:10|a", "09:11|b");
        MainActivity a = home(new Intent());
        // DISTINCT returns one value only when every message of the conversation has the same read
        // status.
        String readStatus = "SELECT DISTINCT readStatus FROM messaggiWA WHERE conversationId = " + anna;

        longPressAndPick(a, 0, 0);
        assertEquals(Arrays.asList("1"), column(MessageDatabase.getInstance(app).getReadableDatabase(), readStatus));
        // Item 1 changes the status from 1 to 2 for every message in the conversation.
        longPressAndPick(a, 0, 1);
        assertEquals(Arrays.asList("2"), column(MessageDatabase.getInstance(app).getReadableDatabase(), readStatus));
    }

    // Delete: a contact in a group loses only its own messages in that group
    @Test
    public void deletingAContactRemovesItsRowsAndOnlyItsGroupMessages() {
        int anna = addConversation("Anna", 0, "09:10|anna alone");
        int bruno = addConversation("Bruno", 0, "09:11|bruno alone");
        int group = addConversation("Team", 2);
        GroupDatabase groups = GroupDatabase.getInstance(app);
        // The member is linked to the first contact's conversation id through its last constructor
        // argument.
        int annaMember = groups.insertGroupMember(group, new GroupInfo(0, "Anna", "ff0000", anna));
        int otherMember = groups.insertGroupMember(group, new GroupInfo(0, "Carla", "00ff00", 0));
        // Bruno's own messages have type 1, the same number as Anna's member row
        assertEquals(1, annaMember);
        MessageDatabase.getInstance(app).insertMessage(group, message("10:00|anna in team", annaMember));
        MessageDatabase.getInstance(app).insertMessage(group, message("10:01|carla in team", otherMember));
        // The contact gets a status row, which deleting the contact must also remove.
        addStatus(anna);

        MainActivity a = home(new Intent());
        // Item 2 deletes the first row, which is the contact that belongs to the group.
        longPressAndPick(a, 0, 2);

        assertEquals(Collections.<String>emptyList(), messages("conversationId = " + anna));
        assertEquals(Arrays.asList("bruno alone"), messages("conversationId = " + bruno));
        assertEquals(Arrays.asList("carla in team"), messages("conversationId = " + group));
        assertEquals(Arrays.asList(bruno + "", group + ""), column(ConversationDatabase.getInstance(app).getReadableDatabase(), "SELECT id FROM conversazioni ORDER BY id"));
        // The deleted contact's member row is removed from the group, and the other member stays.
        assertEquals(Arrays.asList("Carla"), column(groups.getReadableDatabase(), "SELECT friendName FROM gruppi"));
        assertEquals(Collections.<String>emptyList(), column(StatusUtils.getInstance(app).getReadableDatabase(), "SELECT id FROM stati"));
        // Two rows remain: the other contact and the group.
        assertEquals(2, ((ListView) a.findViewById(R.id.listaConversazioni)).getAdapter().getCount());
        // The group's row now reuses a contact's view: its avatar opens nothing.
        ((ListView) a.findViewById(R.id.listaConversazioni)).getChildAt(1).findViewById(R.id.imgConvFoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("quickContactInfo"));
    }

    // The member of a type 1 group whose order equals the deleted contact's id stays
    @Test
    public void deletingAContactKeepsNamedMembersOfOtherGroups() {
        int anna = addConversation("Anna", 0, "09:10|hi");
        // The group is created with flag 1 instead of 2, and it has no member linked to the
        // contact.
        int club = addConversation("Club", 1);
        GroupDatabase groups = GroupDatabase.getInstance(app);
        groups.insertGroupMember(club, new GroupInfo(0, "Dora", "ff0000", 0));
        groups.insertGroupMember(club, new GroupInfo(0, "Eva", "00ff00", 1));
        // The contact's id, 1, equals the order of the second member, so the check shows that a
        // match on order alone does not remove a member.
        assertEquals(1, anna); // Eva's order, as the second named member

        longPressAndPick(home(new Intent()), 0, 2);
        assertEquals(Arrays.asList("Dora", "Eva"), column(groups.getReadableDatabase(), "SELECT friendName FROM gruppi ORDER BY id"));
    }

    // Picture messages of a version 1 message file are typed IMAGE after the upgrade
    @Test
    public void versionOnePictureMessagesBecomeImages() {
        // The version 1 file is built by hand under the helper's file name, so opening the helper
        // runs its upgrade from version 1.
        SQLiteDatabase v1 = app.openOrCreateDatabase("messaggiWhatsapp.db", Context.MODE_PRIVATE, null);
        v1.execSQL("CREATE TABLE messaggiWA (id INTEGER PRIMARY KEY AUTOINCREMENT, conversationId INTEGER, message VARCHAR, picture VARCHAR, time VARCHAR, type INTEGER, readStatus INTEGER)");
        // One row has an empty picture and the other has a path. After the upgrade only the row
        // with a path becomes IMAGE.
        v1.execSQL("INSERT INTO messaggiWA (conversationId, message, picture, time, type, readStatus) VALUES (7, 'hi', '', '09:10', 1, 0), (7, 'photo', '/pics/a.jpg', '09:11', 1, 0)");
        v1.setVersion(1);
        v1.close();

        // loadConversation returns a pair, and its first element is the list of messages in stored
        // order.
        List<Message> loaded = MessageDatabase.getInstance(app).loadConversation(7).first;
        assertEquals(Message.MessageType.TEXT, loaded.get(0).messageType);
        assertEquals(Message.MessageType.IMAGE, loaded.get(1).messageType);
        assertEquals("/pics/a.jpg", loaded.get(1).getPicture());
    }

    private static void swipe(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        // The press starts at (300, 300), moves half the distance, then lifts at 300 plus dx, with
        // 20 ms between events. A positive dx is a swipe to the right.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
    }

    // Fake name as title; tabs by buttons and by swipe; the Calls tab lists the call log
    @Test
    public void fakeHomeShowsNameSwitchesTabsAndListsCalls() {
        int anna = addConversation("Anna", 0, "09:10|hi");
        CallLogEntry call = new CallLogEntry();
        call.convId = anna;
        call.callDuration = "00:12";
        call.direction = CallLogEntry.CallDirection.INCOMING;
        call.isMissed = true;
        call.callTime = Calendar.getInstance();
        // The call time set here appears in the row as day, month name and 24-hour time.
        call.callTime.set(2020, Calendar.MARCH, 5, 17, 40);
        CallLogDatabase.getInstance(app).insertEntry(call);
        addStatus(anna);
        ConversationDatabase.getInstance(app).getWritableDatabase().execSQL("UPDATE conversazioni SET readStatus = -1");

        // fake_mode switches the home screen to fake mode, and fake_name becomes the action bar
        // title.
        MainActivity a = home(new Intent().putExtra("fake_mode", true).putExtra("fake_name", "Office"));
        assertEquals("Office", a.getSupportActionBar().getTitle().toString());
        // Anna's status is unseen: a row under "new" and a dot on the Status tab
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.lytNewSta)).getChildCount());
        assertTrue(((TextView) a.findViewById(R.id.btnStatus)).getText().toString().endsWith("●"));
        // The three tab contents are fetched once. Only one of them should be visible at a time.
        View chats = a.findViewById(R.id.listaConversazioni), status = a.findViewById(R.id.lytStati), calls = a.findViewById(R.id.listaChiamate);

        // The Calls button shows the call list, hides the chat list, and lists the call under the
        // contact's name.
        a.findViewById(R.id.btnCalls).performClick();
        assertEquals(View.VISIBLE, calls.getVisibility());
        assertEquals(View.GONE, chats.getVisibility());
        View r = row(a, R.id.listaChiamate, 0);
        assertEquals("Anna", text(r, R.id.txtConvNome));
        assertEquals("05 March, 17:40", text(r, R.id.txtConvUltimaChat));

        swipe(calls, 250);   // right: one tab back, to Status
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, calls.getVisibility());
        swipe(status, 250);
        assertEquals(View.VISIBLE, chats.getVisibility());
        swipe(chats, -250);  // left: forward again
        assertEquals(View.VISIBLE, status.getVisibility());
        // The Chats button goes straight back to the chat list, whichever tab is showing.
        a.findViewById(R.id.btnChats).performClick();
        assertEquals(View.VISIBLE, chats.getVisibility());
    }

    // The Settings switch turns the fake-mode menu's dots item off
    @Test
    public void dotsSwitchInSettingsHidesTheFakeMenuItem() {
        Intent fake = new Intent().putExtra("fake_mode", true);
        Toolbar bar = (Toolbar) home(fake).findViewById(R.id.toolbar);
        // In fake mode the dots menu item starts out visible.
        assertTrue(bar.getMenu().findItem(R.id.dots_conv_menu).isVisible());

        SettingsActivity s = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // The switch is clicked in the settings screen. A new home activity started from the same
        // intent reads the changed setting.
        s.findViewById(R.id.switchShowDots).performClick();

        bar = (Toolbar) home(fake).findViewById(R.id.toolbar);
        assertFalse(bar.getMenu().findItem(R.id.dots_conv_menu).isVisible());
    }

    // con_pos carries a conversation id (the notification's reply) and opens that conversation
    @Test
    public void conPosExtraOpensThatConversation() {
        addConversation("Anna", 0, "09:10|hi");
        int bruno = addConversation("Bruno", 0, "09:12|yo");
        // con_pos here holds a conversation id. The second conversation has id 2 in a fresh
        // database, and the chat it opens gets list position 1.
        MainActivity a = home(new Intent().putExtra("con_pos", bruno));
        // The home layout has loaded, and the chat is opened on launch without any click.
        assertNotNull(a.findViewById(R.id.listaChiamate));
        Intent open = nextStarted(a);
        assertEquals(ConversazioneActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(bruno, ((Conversation) open.getSerializableExtra("con")).conversationId.intValue());
        assertEquals(1, open.getIntExtra("con_pos", -1));
    }

    @Test
    public void drawerInfoOpensAboutAndShareFiresAChooser() {
        MainActivity a = home(new Intent());
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);

        nav.getMenu().performIdentifierAction(R.id.info_app, 0);
        Intent about = nextStarted(a);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The about screen is started from the captured intent and stays open after setup.
        assertFalse(start(AboutActivity.class, about).isFinishing());

        nav.getMenu().performIdentifierAction(R.id.share_app, 0);
        Intent chooser = nextStarted(a);
        // Share starts a chooser that wraps an ACTION_SEND intent. Its text is checked for a store
        // link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
    }

    @Test
    public void addButtonBroadcastsAShortcutToTheNamedFakeHome() {
        IconWidgetConfigureActivity w = start(IconWidgetConfigureActivity.class, new Intent(app, IconWidgetConfigureActivity.class));
        ((EditText) w.findViewById(R.id.appwidget_text)).setText("Office");
        GridView icons = (GridView) w.findViewById(R.id.lstIcons);
        // The icon is picked by clicking grid position 1. The shortcut's icon resource is then
        // ico2.
        icons.performItemClick(null, 1, 1);
        w.findViewById(R.id.add_button).performClick();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is used, because other broadcasts may have been sent earlier in the
        // test.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Office", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(w.getResources().getResourceName(R.drawable.ico2), icon.resourceName);
        // The shortcut's intent opens MainActivity in fake mode, with the name typed in the text
        // field.
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("fake_mode", false));
        assertEquals("Office", shortcut.getStringExtra("fake_name"));
    }
}
