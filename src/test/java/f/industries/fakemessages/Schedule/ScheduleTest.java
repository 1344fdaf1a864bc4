/*
 * Drives scheduling end to end under Robolectric. Conversations are inserted straight into the
 * app's databases, and events are created either through the scheduler and its editor screen or
 * stored and armed directly by arm. Each alarm is then fired by sending its PendingIntent by hand
 * and idling the main looper, standing in for the system. Assertions read the shadow AlarmManager
 * and NotificationManager, the message table and the activities started. Each test gets fresh
 * database singletons and closes every activity it opened, and the process-wide uncaught-exception
 * handler is put back after every test.
 */
package f.industries.fakemessages.Schedule;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import f.industries.fakemessages.ChiamataActivity;
import f.industries.fakemessages.ConversazioneActivity;
import f.industries.fakemessages.MainActivity;
import f.industries.fakemessages.WhatsappManager.CallLogDatabase;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.ConversationDatabase;
import f.industries.fakemessages.WhatsappManager.EventDatabase;
import f.industries.fakemessages.WhatsappManager.GroupDatabase;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.MessageDatabase;
import f.industries.fakemessages.WhatsappManager.StatusUtils;
import f.industries.fakewhats.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduling a fake message or call. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    Application app;
    /**
     * Every controller created through start(), plus one built directly in the group test, is
     * collected here so tearDown can close it.
     */
    List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test method, so this holds whatever default handler was
     * installed just before that test ran.
     */
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singletons first makes the first getInstance call in this test create new
        // helpers bound to this test's application.
        dropDatabaseHelpers();
        // The static context on MainActivity is pointed at this test's application before any
        // activity or receiver runs.
        MainActivity.appContext = app;
        // Stores the same start-up flags used elsewhere in these tests (1start2 false, dykshown
        // true), so the home opens straight to its normal screen.
        app.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putBoolean("1start2", false).putBoolean("dykshown", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Closing a controller destroys its activity, so timers or handlers set up in onCreate do
        // not leak into the next test.
        for (ActivityController<?> c : opened) c.close();
        // EventBus.getDefault() is a process-wide instance, so sticky events posted in one test
        // would otherwise still be delivered in the next.
        EventBus.getDefault().removeAllStickyEvents();
        dropDatabaseHelpers();
        // ChiamataActivity installs a process-wide handler
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** The app's database helpers are process singletons: each test works on its own files. */
    private static void dropDatabaseHelpers() throws Exception {
        for (Class<?> c : new Class<?>[]{ConversationDatabase.class, MessageDatabase.class, EventDatabase.class,
                CallLogDatabase.class, GroupDatabase.class, StatusUtils.class}) {
            // Every listed class must declare a static field named instance. Otherwise
            // getDeclaredField throws NoSuchFieldException and setUp or tearDown fails.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Schedules a 21:30 message to the only contact through the UI, fires it, and checks the
     * notification, the stored row, the unread badge on the home list, and that the Reply action
     * ends in the contact's chat.
     */
    @Test
    public void scheduledMessagePostsNotificationStoresItAndReplyOpensChat() {
        Conversation anna = contact("Anna", 0);
        ScheduleMainActivity scheduler = openScheduler();
        schedule(scheduler, 0, false, 21, 30, "Ciao!");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Saving one event arms exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The trigger time is read back in the default time zone. Only the hour and minute picked
        // in the editor are compared; the date is not checked.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The alarm's PendingIntent targets ScheduleBroadcastReceiver, so firing it runs that
        // receiver.
        assertEquals(ScheduleBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        fire(alarm);

        // The receiver posts under the fixed id 123, which later tests also look up.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
        assertEquals("Anna", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ciao!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Cursor c = MessageDatabase.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT message, type, readStatus FROM messaggiWA WHERE conversationId = ?", new String[]{"" + anna.conversationId});
        assertTrue(c.moveToFirst());
        assertEquals("Ciao!", c.getString(0));
        // type 1 and readStatus 2 are the exact values the receiver stores for a scheduled
        // incoming message.
        assertEquals(1, c.getInt(1));
        assertEquals(2, c.getInt(2));
        c.close();

        MainActivity home = start(MainActivity.class, null);
        ListView list = home.findViewById(R.id.listaConversazioni);
        // Position 0 is Anna's row, since she is the only conversation; getView builds a fresh row
        // view from the adapter's current data.
        TextView unread = list.getAdapter().getView(0, null, list).findViewById(R.id.txtUnreadCount);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("1", unread.getText().toString());

        // the notification's Reply action: an intent without "con"
        send(n.actions[0].actionIntent);
        // Sending the Reply action both cancels notification 123 and starts MainActivity, with an
        // intent the test then hands to a real instance.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123));
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        // The home started from that intent forwards to ConversazioneActivity, passing the
        // conversation as the serializable extra con.
        MainActivity fakeHome = start(MainActivity.class, reopen);
        Intent chat = shadowOf(fakeHome).getNextStartedActivity();
        assertEquals(ConversazioneActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Anna", ((Conversation) chat.getSerializableExtra("con")).getFriendName());
    }

    /**
     * A scheduled 08:15 call starts the ringing screen with scheduled set. Declining closes the
     * screen, and the call then appears as the single entry in the calls tab of the fake-mode
     * home.
     */
    @Test
    public void scheduledCallRingsAndDeclineIsListedInCallsTab() {
        contact("Bruno", 0);
        // Call events are saved with empty text here. only() also asserts that exactly one alarm
        // was armed.
        fire(only(schedule(openScheduler(), 0, true, 8, 15, "")));

        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(ChiamataActivity.class.getName(), ring.getComponent().getClassName());
        assertTrue(ring.getBooleanExtra("scheduled", false));
        ChiamataActivity call = start(ChiamataActivity.class, ring);
        // A scheduled call opens with the answer controls shown, because it arrives as incoming.
        assertEquals(View.VISIBLE, call.findViewById(R.id.lytAnswer).getVisibility());
        call.findViewById(R.id.callBtnDecline).performClick();
        assertTrue(call.isFinishing());

        // The fake_mode extra opens the home in the mode that shows the calls tab checked below.
        MainActivity fake = start(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fake_mode", true));
        fake.findViewById(R.id.btnCalls).performClick();
        ListView calls = fake.findViewById(R.id.listaChiamate);
        assertEquals(View.VISIBLE, calls.getVisibility());
        assertEquals(1, calls.getAdapter().getCount());
        assertEquals("Bruno", ((TextView) calls.getAdapter().getView(0, null, calls).findViewById(R.id.txtConvNome)).getText().toString());
    }

    /**
     * Arms a 10:00 message for row 0 and an 11:00 call for row 1. It deletes the first through the
     * editor's menu and the second through the row's own button, checking the list, the database
     * and the armed alarms after each step.
     */
    @Test
    public void twoEventsAreArmedAndDeletingOneInTheEditorLeavesTheOther() {
        contact("Anna", 0);
        contact("Bruno", 0);
        ScheduleMainActivity scheduler = openScheduler();
        schedule(scheduler, 0, false, 10, 0, "uno");
        schedule(scheduler, 1, true, 11, 0, "");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The second event's id is kept so the surviving alarm can be matched to it after the
        // first is deleted.
        int keep = scheduler.events.get(1).id;

        // open the first row in the editor and delete it
        ListView rows = scheduler.findViewById(R.id.lstScheduledEvents);
        // Arguments are (view, position, id); position 0 is the first scheduled event in the list.
        rows.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(scheduler).getNextStartedActivityForResult();
        ScheduledEventManagerActivity editor = start(ScheduledEventManagerActivity.class, edit.intent);
        shadowOf(editor).clickMenuItem(R.id.actionDeleteMessage);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the delete is confirmed, the editor finishes with result code 1415, which the
        // scheduler handles as a deletion.
        assertEquals(1415, shadowOf(editor).getResultCode());
        // Robolectric does not route results between activities, so the editor's result is handed
        // to the scheduler by hand.
        shadowOf(scheduler).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        assertEquals(1, scheduler.events.size());
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1, EventDatabase.getInstance(app).loadEvents(scheduler.conversations).size());
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        // The remaining PendingIntent's request code equals the kept event's id, which shows that
        // alarms are created and cancelled per event id.
        assertEquals(keep, shadowOf(left.get(0).operation).getRequestCode());

        // the row's own delete button takes the other one
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnDeleteSchedule).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(EventDatabase.getInstance(app).loadEvents(scheduler.conversations).isEmpty());
        // Once the last event is gone, the scheduler shows its empty-list text.
        assertEquals(View.VISIBLE, scheduler.findViewById(R.id.txtNoScheduledEvents).getVisibility());
    }

    /**
     * With a group chat open and resumed, a fired message is stored and appended to that chat's
     * list without posting a notification. Once the chat is paused, the next message notifies,
     * with a title that includes the group name.
     */
    @Test
    public void messageWhileItsChatIsOpenGoesToTheChatAndAGroupNotificationNamesTheGroup() {
        Conversation group = contact("Calcetto", 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<ConversazioneActivity> chat = Robolectric.buildActivity(ConversazioneActivity.class,
                new Intent(app, ConversazioneActivity.class).putExtra("con", group).putExtra("con_pos", 0)).setup();
        // Built directly rather than through start(), so it is added to opened by hand for
        // teardown.
        opened.add(chat);

        fire(arm(group, "Stasera?"));
        // While the chat is in the foreground, notification 123 is never posted.
        assertNull(shadowOf(nm).getNotification(123));
        assertEquals(1, messageRows(group));
        ListView messages = chat.get().findViewById(R.id.lstMessaggi);
        // The newest message is the last item in the chat adapter.
        assertEquals("Stasera?", ((Message) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1)).getMessage());

        // Only paused: the activity stays created, but that alone is enough for the next message
        // to notify.
        chat.pause();
        fire(arm(group, "Alle 9"));
        assertEquals(2, messageRows(group));
        assertTrue(shadowOf(nm).getNotification(123).extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Calcetto"));
    }

    /**
     * Runs once with a scheduled call declined while ringing and once with an outgoing call ended.
     * Each time, exactly one new timer thread must start, and it must be dead within about two
     * seconds after the screen is destroyed.
     */
    @Test
    public void callTimersEndWithTheCallScreen() throws Exception {
        Conversation bruno = contact("Bruno", 0);
        // a scheduled call declined while ringing (its 45 s auto-decline is pending), then an outgoing call
        for (boolean scheduled : new boolean[]{true, false}) {
            Set<Thread> before = timerThreads();
            ActivityController<ChiamataActivity> call = Robolectric.buildActivity(ChiamataActivity.class,
                    new Intent(app, ChiamataActivity.class).putExtra("con", bruno).putExtra("scheduled", scheduled)).setup();
            // Taking the set difference against threads alive before setup isolates the timer this
            // call screen started, ignoring any other Timer- threads already running.
            Set<Thread> started = timerThreads();
            started.removeAll(before);
            assertEquals(1, started.size());
            call.get().findViewById(scheduled ? R.id.callBtnDecline : R.id.btnEndFakeCall).performClick();
            call.pause().stop().destroy();
            // join(2000) limits the wait for each thread; the following isAlive check then fails
            // if a timer kept running.
            for (Thread t : started) t.join(2000);
            for (Thread t : started) assertFalse(t.isAlive());
        }
    }

    /**
     * While the call screen is alive, its own default handler receives uncaught exceptions and
     * passes them on to the handler that was there before. After destroy, that earlier handler is
     * the default again.
     */
    @Test
    public void callScreenHandsCrashesOnAndPutsThePreviousHandlerBack() throws Exception {
        final List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                seen.add(e);
            }
        };
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is installed first, so the call screen finds it as the previous
        // handler and must forward to it.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        ActivityController<ChiamataActivity> call = Robolectric.buildActivity(ChiamataActivity.class,
                new Intent(app, ChiamataActivity.class).putExtra("con", contact("Bruno", 0))).setup();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        worker.start();
        // The default handler runs on the dying worker before it terminates, so after join the
        // exception is already recorded.
        worker.join();
        // Exactly one entry means the exception was forwarded once and not reported twice.
        assertEquals(1, seen.size());
        call.pause().stop().destroy();
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        // Puts back the handler from before the test; tearDown restores the one saved when the
        // instance was created.
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * Native graphics mode makes bitmap decoding real. A picture file holding non-image bytes must
     * not stop the message notification from being posted with its text.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatDoesNotDecodeStillGivesTheNotification() throws Exception {
        Conversation anna = contact("Anna", 0);
        File bad = new File(app.getFilesDir(), "broken.jpg");
        FileOutputStream out = new FileOutputStream(bad);
        out.write("not an image".getBytes("UTF-8"));
        out.close();
        // Only the in-memory conversation gets the path. arm passes this same object on to the
        // receiver through the event.
        anna.setUserPictureUrl(bad.getAbsolutePath());
        fire(arm(anna, "Ciao!"));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
        assertEquals("Ciao!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // --- helpers ---

    private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        // A null intent lets Robolectric build a default one for the class. Each controller is
        // registered for teardown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    private Conversation contact(String name, int isGroup) {
        Conversation c = new Conversation();
        c.setFriendName(name);
        ConversationDatabase db = ConversationDatabase.getInstance(app);
        // The isGroup value is written both to the database row and to the returned object. The
        // new row's id is read back right after the insert and copied onto the object, so later
        // queries by conversationId find its messages.
        db.insertConversation(c, MessageDatabase.getInstance(app), isGroup);
        c.conversationId = db.getLastConversationId();
        c.setIsGroup(isGroup);
        return c;
    }

    /** The home's menu Extensions → Schedule, as MainActivity sends it. */
    private ScheduleMainActivity openScheduler() {
        MainActivity home = start(MainActivity.class, null);
        shadowOf(home).clickMenuItem(R.id.actionSchedule);
        // The home answers the Schedule menu item by starting an intent, and that intent is used
        // to start the scheduler.
        return start(ScheduleMainActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** Adds an event for the picked conversation, sets it in the editor, saves it; returns the scheduler. */
    private ScheduleMainActivity schedule(ScheduleMainActivity scheduler, int row, boolean call, int hour, int minute, String text) {
        // The add item opens a dialog listing conversations. Choosing row starts the editor for a
        // result; the event type, time and text are set there, and saving returns the result,
        // which is passed back by hand.
        shadowOf(scheduler).clickMenuItem(R.id.actionAddSchedule);
        ListView pick = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog's own list item view is built and passed, with row used as both position and
        // id.
        pick.performItemClick(pick.getAdapter().getView(row, null, pick), row, row);
        ShadowActivity.IntentForResult edit = shadowOf(scheduler).getNextStartedActivityForResult();
        ScheduledEventManagerActivity editor = start(ScheduledEventManagerActivity.class, edit.intent);
        editor.findViewById(call ? R.id.rdEventCall : R.id.rdEventMessage).performClick();
        editor.findViewById(R.id.btnChangeEventTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the picker and then confirmed with the positive button, so the editor
        // receives it through the dialog's listener.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) editor.findViewById(R.id.txtEventText)).setText(text);
        shadowOf(editor).clickMenuItem(R.id.actionSaveMessage);
        shadowOf(scheduler).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        return scheduler;
    }

    /** A message event stored and armed as the scheduler does, for a conversation it does not list (a group). */
    private ShadowAlarmManager.ScheduledAlarm arm(Conversation conv, String text) {
        ScheduledEvent e = new ScheduledEvent();
        e.conversationId = conv.conversationId;
        e.conversation = conv;
        e.text = text;
        e.time = Calendar.getInstance();
        e.type = ScheduledEvent.EventType.MESSAGE;
        e.triggerType = ScheduledEvent.TriggerType.TIME;
        EventDatabase.getInstance(app).insertEvent(e);
        e.id = EventDatabase.getInstance(app).getLastEventId();
        new ScheduleBroadcastReceiver().scheduleAlarm(app, e);
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> out = new HashSet<>();
        // getAllStackTraces covers every live thread, and java.util.Timer names its threads Timer-
        // followed by a counter by default.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) out.add(t);
        }
        return out;
    }

    private int messageRows(Conversation conv) {
        Cursor c = MessageDatabase.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT id FROM messaggiWA WHERE conversationId = ?", new String[]{"" + conv.conversationId});
        // Counts the stored messages for this conversation only, so rows from other conversations
        // are ignored.
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The scheduler's one armed alarm. */
    private ShadowAlarmManager.ScheduledAlarm only(ScheduleMainActivity scheduler) {
        List<ShadowAlarmManager.ScheduledAlarm> list = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, list.size());
        return list.get(0);
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        send(alarm.operation);
    }

    /** Sends as the system does for an alarm or a notification action, then runs the receiver. */
    private void send(android.app.PendingIntent pi) {
        try {
            // send() declares a checked CanceledException, which is rethrown as an AssertionError
            // so the test fails with the cause.
            pi.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idling the main looper delivers the queued broadcast or activity start, and runs
        // anything the receiver posts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
