/*
 * Robolectric tests that drive the chat screen through its views, dialogs and activity results,
 * then check both the rows it draws and the rows its database helpers store. Most tests create a
 * conversation, open ConversazioneActivity with the same extras and sticky EventBus list that the
 * home screen uses, act through clicks and dialog items, and hand each child activity's result
 * back with receiveResult. The helpers at the bottom type and send text, pick dialog items, find
 * rows by their text and flatten query results into "a|b" strings. Each helper idles the main
 * looper so posted work has run before a check. setUp gives each test fresh helper singletons, and
 * tearDown removes sticky events and puts back the saved default exception handler.
 */
package f.industries.fakemessages;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import f.industries.fakemessages.Group.GroupInfo;
import f.industries.fakemessages.Group.GroupMembers;
import f.industries.fakemessages.Profile.ProfileActivity;
import f.industries.fakemessages.Utils.MessageReplyBinder;
import f.industries.fakemessages.WhatsappManager.CallLogDatabase;
import f.industries.fakemessages.WhatsappManager.CallLogEntry;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.ConversationDatabase;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.MessageDatabase;
import f.industries.fakemessages.WhatsappManager.QuickContactInfo;
import f.industries.fakemessages.adapters.ConversationAdapter;
import f.industries.fakewhats.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen and the screens it opens: message editor, media viewer, profile and call. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The Robolectric application. It is the context for every helper call and is also stored in
     * MainActivity.appContext.
     */
    private Application app;
    /**
     * The default uncaught-exception handler as it was before the test, saved so tearDown can
     * restore it.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This is read before any activity starts, so it holds the handler from before the test
        // and not one an activity installed.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // The database helpers are process-wide singletons; each test gets fresh ones on its own files.
        for (Class<?> c : new Class<?>[]{MessageDatabase.class, ConversationDatabase.class, CallLogDatabase.class,
                f.industries.fakemessages.WhatsappManager.GroupDatabase.class}) {
            // getDeclaredField throws NoSuchFieldException if a helper has no static field named
            // exactly "instance", and setUp then fails every test.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // Setting the static field to null makes the next getInstance call build a new helper,
            // so no test reuses a helper from an earlier test.
            f.set(null, null);
        }
        // The static context is pointed at this test's application before any activity or helper
        // is created.
        MainActivity.appContext = app;
        // HomeTest's introOpensOnFirstRunOnly shows that the intro activity starts when this key
        // is missing, so storing false keeps MainActivity from starting it. commit() writes
        // synchronously, so the value is in place before setup.
        app.getSharedPreferences("PREF", 0).edit().putBoolean("1start2", false).commit();
    }

    @After
    public void tearDown() {
        // The sticky lists posted by openChat and by some tests would otherwise reach the
        // activities of the next test.
        EventBus.getDefault().removeAllStickyEvents();
        // ChiamataActivity installs a process-wide handler that would swallow later failures.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    // A new chat from the home list, a message from each side, back to the list.
    @Test
    public void newChatStoresBothSidesAndReturnsThemToHome() {
        // The try block closes the controller on exit, so each activity it builds is torn down
        // even when an assertion fails.
        try (ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup()) {
            home.get().findViewById(R.id.action_new_chat).performClick();
            // The intent that the new-chat button started is captured, and the chat is built from
            // it so its extras match what the app sent.
            Intent open = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(ConversazioneActivity.class.getName(), open.getComponent().getClassName());
            try (ActivityController<ConversazioneActivity> chat = Robolectric.buildActivity(ConversazioneActivity.class, open).setup()) {
                ConversazioneActivity a = chat.get();
                send(a, "Ciao");
                // Tapping the sender name opens a list dialog. Item 1 makes the friend the sender,
                // which is why "Hey there" is stored with type 1 below.
                a.findViewById(R.id.txtSender).performClick();
                pickItem(1);
                send(a, "Hey there");

                int id = a.conversation.conversationId;
                // Type 0 is my side and type 1 is the friend's. Ordering by id gives the send
                // order, so the expected string is "[Ciao|0, Hey there|1]".
                assertEquals("[Ciao|0, Hey there|1]", rows(MessageDatabase.getInstance(app),
                        "SELECT message, type FROM messaggiWA WHERE conversationId=? ORDER BY id", id).toString());
                View mine = row(a, "Ciao");
                View friend = row(a, "Hey there");
                // Only rows of my own messages carry the read-status view and only friend rows
                // carry the user-name view, so these two checks show that each message got its own
                // layout.
                assertNotNull(mine.findViewById(R.id.stato_lettura));
                assertNotNull(friend.findViewById(R.id.txt_nome_utente));

                shadowOf(a).clickMenuItem(android.R.id.home);
                // Leaving through the toolbar home button sets RESULT_OK. That result and its
                // intent are passed to the home activity so it can refresh its list.
                assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).getResultCode());
                shadowOf(home.get()).receiveResult(open, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            idle();
            ListView list = home.get().findViewById(R.id.listaConversazioni);
            // The database is fresh, so the new chat is the only row and count minus one is
            // position 0.
            View homeRow = list.getAdapter().getView(list.getCount() - 1, null, list);
            assertEquals("Hey there", ((TextView) homeRow.findViewById(R.id.txtConvUltimaChat)).getText().toString());
            assertTrue(((TextView) homeRow.findViewById(R.id.txtConvUltimaChatOrario)).getText().length() > 0);
        }
    }

    // Tapping a row opens the editor; its saved text reaches the database row.
    @Test
    public void editorSaveUpdatesTheRow() {
        Conversation c = newChat(false);
        try (ActivityController<ConversazioneActivity> chat = openChat(c)) {
            ConversazioneActivity a = chat.get();
            send(a, "Typo");
            // tapRow clicks the row that shows the text and returns the intent it started, which
            // should target the message editor.
            Intent edit = tapRow(a, "Typo");
            assertEquals(ConversazioneMessaggioActivity.class.getName(), edit.getComponent().getClassName());
            try (ActivityController<ConversazioneMessaggioActivity> ed = Robolectric.buildActivity(ConversazioneMessaggioActivity.class, edit).setup()) {
                ((EditText) ed.get().findViewById(R.id.txtEditMsg)).setText("Fixed");
                // Choosing the friend radio button before saving changes the stored type from 0 to
                // 1 as well as the text.
                ed.get().findViewById(R.id.rdMyFriend).performClick();
                shadowOf(ed.get()).clickMenuItem(R.id.actionSaveMessage);
                // Without this call the chat never sees the editor's result, and neither the
                // database nor the list would change.
                shadowOf(a).receiveResult(edit, shadowOf(ed.get()).getResultCode(), shadowOf(ed.get()).getResultIntent());
            }
            assertEquals("[Fixed|1]", rows(MessageDatabase.getInstance(app),
                    "SELECT message, type FROM messaggiWA WHERE conversationId=?", c.conversationId).toString());
            assertNotNull(row(a, "Fixed"));
        }
    }

    // Deleting in the editor returns only con_pos, and the chat removes the row.
    @Test
    public void editorDeleteRemovesTheRow() {
        Conversation c = newChat(false);
        try (ActivityController<ConversazioneActivity> chat = openChat(c)) {
            ConversazioneActivity a = chat.get();
            send(a, "Keep");
            send(a, "Drop");
            Intent edit = tapRow(a, "Drop");
            try (ActivityController<ConversazioneMessaggioActivity> ed = Robolectric.buildActivity(ConversazioneMessaggioActivity.class, edit).setup()) {
                shadowOf(ed.get()).clickMenuItem(R.id.actionDeleteMessage);
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
                Intent result = shadowOf(ed.get()).getResultIntent();
                assertTrue(result.hasExtra("con_pos"));
                // A save's result carries the edited message under "con" and a deletion's result
                // does not, so the chat can tell the two apart from the extras alone.
                assertNull(result.getSerializableExtra("con"));
                shadowOf(a).receiveResult(edit, shadowOf(ed.get()).getResultCode(), result);
            }
            assertEquals("[Keep]", rows(MessageDatabase.getInstance(app),
                    "SELECT message FROM messaggiWA WHERE conversationId=?", c.conversationId).toString());
            // row returns null when no laid-out row starts with the text, which here shows the row
            // was removed.
            assertNull(row(a, "Drop"));
        }
    }

    // The length picker hands the chosen length back to the editor of an audio message.
    @Test
    public void lengthPickerSetsAudioLength() {
        Conversation c = newChat(false);
        // An audio message with no file: the only kind whose length can be changed.
        Message audio = new Message(Message.MessageType.AUDIO);
        // The text of an audio message holds its length as "mm:ss".
        audio.setMessage("00:15");
        audio.setMessageId(5);
        Intent edit = new Intent(app, ConversazioneMessaggioActivity.class)
                .putExtra("con", c).putExtra("MSg", audio).putExtra("con_pos", 3);
        try (ActivityController<ConversazioneMessaggioActivity> ed = Robolectric.buildActivity(ConversazioneMessaggioActivity.class, edit).setup()) {
            ed.get().findViewById(R.id.btnChangeMsgLength).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ArrayList<NumberPicker> wheels = new ArrayList<>();
            // collect walks the dialog's views in tree order, so the picker indexes follow the
            // layout's order.
            collect(dialog.getWindow().getDecorView(), NumberPicker.class, wheels);
            // The wheel at index 1 is set to 1 and the wheel at index 2 to 7, and the label then
            // reads "01:07". The wheel at index 0 is left unchanged.
            wheels.get(1).setValue(1);
            wheels.get(2).setValue(7);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The label is checked only after the looper idles, so the update reaches it first.
            idle();
            assertEquals("01:07", ((TextView) ed.get().findViewById(R.id.txtEditMsgLength)).getText().toString());
            shadowOf(ed.get()).clickMenuItem(R.id.actionSaveMessage);
            Message saved = (Message) shadowOf(ed.get()).getResultIntent().getSerializableExtra("con");
            assertEquals("01:07", saved.getMessage());
            // The position given in the intent, 3, comes back unchanged, which lets the chat
            // update the right row.
            assertEquals(3, shadowOf(ed.get()).getResultIntent().getIntExtra("con_pos", -1));
        }
    }

    // A date row (negative type) shows "--:--" for its time; saving keeps its stored time.
    @Test
    public void editorSaveKeepsTimeOfDateRow() {
        Message date = new Message(Message.MessageType.TEXT);
        date.setMessage("5 March 2020");
        // A negative type marks a date row, whose text is a date and not a message.
        date.setType(-1);
        date.setTime("14:05");
        Intent edit = new Intent(app, ConversazioneMessaggioActivity.class)
                .putExtra("con", newChat(false)).putExtra("MSg", date).putExtra("con_pos", 0);
        try (ActivityController<ConversazioneMessaggioActivity> ed = Robolectric.buildActivity(ConversazioneMessaggioActivity.class, edit).setup()) {
            assertEquals("--:--", ((TextView) ed.get().findViewById(R.id.txtEditTime)).getText().toString());
            shadowOf(ed.get()).clickMenuItem(R.id.actionSaveMessage);
            Message saved = (Message) shadowOf(ed.get()).getResultIntent().getSerializableExtra("con");
            // The editor showed "--:--" in place of the time, yet saving keeps the "14:05" stored
            // in the message.
            assertEquals("14:05", saved.getTime(true));
        }
    }

    // The call button opens the call screen, and ending the call logs it.
    @Test
    public void callButtonOpensCallAndLogsIt() {
        Conversation c = newChat(false);
        try (ActivityController<ConversazioneActivity> chat = openChat(c)) {
            // Calling is a toolbar menu item, so it is clicked through the shadow and not through
            // a view.
            shadowOf(chat.get()).clickMenuItem(R.id.actionCall);
            Intent call = shadowOf(chat.get()).getNextStartedActivity();
            assertEquals(ChiamataActivity.class.getName(), call.getComponent().getClassName());
            try (ActivityController<ChiamataActivity> ch = Robolectric.buildActivity(ChiamataActivity.class, call).setup()) {
                assertEquals(c.getFriendName(), ((TextView) ch.get().findViewById(R.id.txtCallName)).getText().toString());
                ch.get().findViewById(R.id.btnEndFakeCall).performClick();
                // Ending the call finishes the activity, and the log row is checked after its
                // controller has closed.
                assertTrue(ch.get().isFinishing());
            }
        }
        // direction 1 = outgoing, not missed
        assertEquals("[" + c.conversationId + "|1|0]", rows(CallLogDatabase.getInstance(app),
                "SELECT convId, callDirection, isMissed FROM logchiamate", null).toString());
    }

    // A call-log row recycled from an incoming call shows an outgoing call's arrow unrotated.
    @Test
    public void callLogRowResetsArrowForOutgoingCall() {
        Conversation c = newChat(false);
        ArrayList<CallLogEntry> calls = new ArrayList<>();
        // One entry is made per direction in enum order, so position 0 holds the first direction
        // and position 1 the second.
        for (CallLogEntry.CallDirection d : CallLogEntry.CallDirection.values()) {
            CallLogEntry e = new CallLogEntry();
            e.conversation = c;
            e.direction = d;
            e.callTime = Calendar.getInstance();
            calls.add(e);
        }
        ConversationAdapter adapter = new ConversationAdapter(app, calls);
        ListView parent = new ListView(app);
        View row = adapter.getView(0, null, parent);
        // A row built from scratch for the first direction has its arrow turned by 180 degrees.
        assertEquals(180f, row.findViewById(R.id.stato_lettura).getRotation(), 0f);
        // The first row is passed back as convertView, so the adapter reuses it and must put the
        // rotation back to 0 for the second direction.
        assertEquals(0f, adapter.getView(1, row, parent).findViewById(R.id.stato_lettura).getRotation(), 0f);
    }

    // MessageAdapter's system rows: the lock icon of the security row, the unknown-sender row.
    @Test
    public void systemRowsShowLockAndUnknownSender() {
        try (ActivityController<ConversazioneActivity> chat = openChat(newChat(true))) {
            idle();
            // The security row is found anywhere under the message list by searching for its
            // string.
            TextView security = findText(chat.get().findViewById(R.id.lstMessaggi), app.getString(R.string.cripto_desc));
            Spanned text = (Spanned) security.getText();
            // Exactly one ImageSpan covers the first character, which is the icon drawn in front
            // of the security text.
            assertEquals(1, text.getSpans(0, 1, ImageSpan.class).length);
            assertNotNull(findText(chat.get().findViewById(R.id.lstMessaggi), app.getString(R.string.unknown_user_warning)));
        }
        // The same check on a chat that is not marked unknown finds no warning row.
        try (ActivityController<ConversazioneActivity> chat = openChat(newChat(false))) {
            idle();
            assertNull(findText(chat.get().findViewById(R.id.lstMessaggi), app.getString(R.string.unknown_user_warning)));
        }
    }

    // A reply to a friend's message shows it in the bar, stores replyTo and its bubble quotes the target; X drops it.
    @Test
    public void replyCarriesReplyToAndDrawsQuote() {
        Conversation c = newChat(false);
        try (ActivityController<ConversazioneActivity> chat = openChat(c)) {
            ConversazioneActivity a = chat.get();
            a.findViewById(R.id.txtSender).performClick();
            // Item 1 makes the friend the sender, so "Question?" is the friend's message. The next
            // pick of item 0 switches back to my side.
            pickItem(1);
            send(a, "Question?");
            a.findViewById(R.id.txtSender).performClick();
            pickItem(0);
            ListView list = a.findViewById(R.id.lstMessaggi);
            int pos = a.messages.size() - 1;
            // The long-click listener is called directly with the last position. The view argument
            // is null because only the position is used to find the message.
            list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
            // Item 0 of the long-press menu starts a reply, which shows the reply bar with the
            // quoted message.
            pickItem(0);
            View bar = a.findViewById(R.id.lytConvReply);
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(c.getFriendName(), ((TextView) bar.findViewById(R.id.replyFriendName)).getText().toString());
            assertEquals("Question?", ((TextView) bar.findViewById(R.id.replyMessage)).getText().toString());
            // "Answer" is sent while the reply bar is open, so it is stored with replyTo set to
            // the id of "Question?".
            send(a, "Answer");
            list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
            pickItem(0);
            // A second reply is started and then cancelled with the X button, so "Plain" is sent
            // without a replyTo. The query below therefore matches "Answer" alone.
            a.findViewById(R.id.btnCancelReply).performClick();
            assertEquals(View.GONE, bar.getVisibility());
            send(a, "Plain");

            // The expected replyTo is the id of the message at the long-pressed position, which is
            // the id stored when "Question?" was saved.
            int target = a.messages.get(pos).getMessageId();
            assertEquals("[Answer|" + target + "]", rows(MessageDatabase.getInstance(app),
                    "SELECT message, replyTo FROM messaggiWA WHERE replyTo != 0", null).toString());
            View answer = row(a, "Answer");
            assertEquals(View.VISIBLE, answer.findViewById(R.id.lytReply).getVisibility());
            assertEquals("Question?", ((TextView) answer.findViewById(R.id.replyMessage)).getText().toString());
            assertEquals(View.GONE, a.findViewById(R.id.lytConvReply).getVisibility());
        }
    }

    // A reply view bound to a group member's message, then to my own, takes my colour;
    // a fresh bar keeps the drawable's own colour.
    @Test
    public void replyBarRecoloursAfterMemberReply() {
        Conversation group = new Conversation();
        // The group flag is set to 1 so the binder treats the quoted message as coming from a
        // group.
        group.setIsGroup(1);
        GroupMembers members = new GroupMembers(9);
        // The member is stored under key 5, the same number as fromBea's type, so binding fromBea
        // finds this member.
        members.members.put(5, new GroupInfo(5, "Bea", "FF0000", 0));
        Message fromBea = new Message(Message.MessageType.TEXT);
        fromBea.setMessage("Hi");
        fromBea.setType(5);
        Message mine = new Message(Message.MessageType.TEXT);
        mine.setMessage("Hello");
        View reply = LayoutInflater.from(app).inflate(R.layout.layout_message_reply, null);
        // The same reply view is bound twice: first to the member's message, then to my own. The
        // second binding must replace the member's bar colour.
        MessageReplyBinder.bindReplyMessage(fromBea, group, members, app, reply, new HashMap<Integer, Conversation>(), null);
        MessageReplyBinder.bindReplyMessage(mine, group, members, app, reply, new HashMap<Integer, Conversation>(), null);
        Drawable bar = reply.findViewById(R.id.replyViewColor).getBackground();
        assertTrue(bar instanceof GradientDrawable);
        // After my own message is bound, the bar's GradientDrawable holds the colorAccent
        // resource.
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), ((GradientDrawable) bar).getColor().getDefaultColor());
        View fresh = LayoutInflater.from(app).inflate(R.layout.layout_message_reply, null);
        // A view that was never bound still has the colour from its layout's drawable, so binding
        // did not change the shared drawable.
        assertEquals(0xFF9C27B0, ((GradientDrawable) fresh.findViewById(R.id.replyViewColor).getBackground()).getColor().getDefaultColor());
    }

    // Deleting a quoted message (long press, delete) clears the reply that pointed at it.
    @Test
    public void deletingQuotedMessageDropsTheQuote() {
        Conversation c = newChat(false);
        try (ActivityController<ConversazioneActivity> chat = openChat(c)) {
            ConversazioneActivity a = chat.get();
            send(a, "Question?");
            ListView list = a.findViewById(R.id.lstMessaggi);
            int pos = a.messages.size() - 1;
            list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
            // Item 0 starts a reply to "Question?", so "Answer" is sent as a reply to it.
            pickItem(0);
            send(a, "Answer");
            list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
            // Item 2 of the same long-press menu deletes "Question?". The reply that pointed at it
            // must have replyTo reset to 0.
            pickItem(2);

            assertEquals("[Answer|0]", rows(MessageDatabase.getInstance(app),
                    "SELECT message, replyTo FROM messaggiWA WHERE conversationId=?", c.conversationId).toString());
            assertNull(row(a, "Question?"));
            // The "Answer" bubble hides its quote box once the message it quoted is gone.
            assertEquals(View.GONE, row(a, "Answer").findViewById(R.id.lytReply).getVisibility());
        }
    }

    // An image message opens the viewer on its page, with sender and time in the toolbar.
    @Test
    public void imageMessageOpensSlider() throws Exception {
        // Storage permissions are granted before picking, so the activity can read the file at the
        // returned URI.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Conversation c = newChat(false);
        File png = writePng();
        try (ActivityController<ConversazioneActivity> chat = openChat(c)) {
            ConversazioneActivity a = chat.get();
            a.findViewById(R.id.txtSender).performClick();
            // The friend is made the sender, so the viewer should later show the friend's name.
            pickItem(1);
            a.findViewById(R.id.iconaAllegato).performClick();
            // Item 0 of the attachment dialog starts a picker. Its result returns the PNG's file
            // URI as if the user had chosen it.
            pickItem(0);
            Intent pick = shadowOf(a).getNextStartedActivity();
            shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            Message image = a.messages.get(a.messages.size() - 1);
            // The last message in the list is the new one, and it has the IMAGE type.
            assertEquals(Message.MessageType.IMAGE, image.messageType);

            ListView list = a.findViewById(R.id.lstMessaggi);
            int pos = a.messages.size() - 1;
            list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
            pickItem(0);
            View bar = a.findViewById(R.id.lytConvReply);
            // A reply to an image quotes the photo string instead of any text, and shows a preview
            // view.
            assertEquals(app.getString(R.string.photo), ((TextView) bar.findViewById(R.id.replyMessage)).getText().toString());
            assertEquals(View.VISIBLE, bar.findViewById(R.id.replyPreview).getVisibility());
            // A plain tap on the image row opens the image viewer instead of the message editor.
            list.performItemClick(null, pos, pos);
            Intent show = shadowOf(a).getNextStartedActivity();
            assertEquals(ImageSliderActivity.class.getName(), show.getComponent().getClassName());
            try (ActivityController<ImageSliderActivity> s = Robolectric.buildActivity(ImageSliderActivity.class, show).setup()) {
                idle();
                assertEquals(c.getFriendName(), ((TextView) s.get().findViewById(R.id.txtNome)).getText().toString());
                // The expected time uses the device's 12/24-hour setting, the same flag the viewer
                // uses.
                assertEquals(image.getTime(android.text.format.DateFormat.is24HourFormat(app)),
                        ((TextView) s.get().findViewById(R.id.txtQuando)).getText().toString());
                ViewPager pager = s.get().findViewById(R.id.imgPager);
                // The chat holds a single image, so the pager has one page.
                assertEquals(1, pager.getAdapter().getCount());
                assertNotNull(pager.findViewById(R.id.imgFullscreen));
            }
        }
    }

    // The camera button: a cancelled pick or crop sends nothing; a cropped pick is sent as an image.
    @Test
    public void cameraPickIsCroppedAndCancelSendsNothing() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Conversation c = newChat(false);
        File png = writePng();
        try (ActivityController<ConversazioneActivity> chat = openChat(c)) {
            ConversazioneActivity a = chat.get();
            a.findViewById(R.id.iconaFotocamera).performClick();
            Intent pick = shadowOf(a).getNextStartedActivity();
            // A cancelled pick returns a null intent, and nothing is sent.
            shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_CANCELED, null);
            a.findViewById(R.id.iconaFotocamera).performClick();
            pick = shadowOf(a).getNextStartedActivity();
            // A successful pick does not send at once. It starts a crop activity, whose intent is
            // read next.
            shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            Intent crop = shadowOf(a).getNextStartedActivity();
            shadowOf(a).receiveResult(crop, android.app.Activity.RESULT_CANCELED, null);
            // A cancelled crop also leaves the message table empty.
            assertEquals("[]", rows(MessageDatabase.getInstance(app), "SELECT id FROM messaggiWA", null).toString());

            // The crop activity is run on the same intent, and its real result code and intent are
            // handed back to the chat.
            try (ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup()) {
                shadowOf(a).receiveResult(crop, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
            }
            // The stored row has a picture, messageType 1 and sender type 0, so a cropped camera
            // image is sent from my side.
            assertEquals("[1|0]", rows(MessageDatabase.getInstance(app),
                    "SELECT messageType, type FROM messaggiWA WHERE picture IS NOT NULL", null).toString());
        }
    }

    // The profile saves the status and the number; the number dialog has its own title.
    @Test
    public void profileSavesStatusAndNumber() {
        Conversation c = newChat(false);
        try (ActivityController<ConversazioneActivity> chat = openChat(c)) {
            shadowOf(chat.get()).clickMenuItem(R.id.actionViewContact);
            Intent open = shadowOf(chat.get()).getNextStartedActivity();
            try (ActivityController<ProfileActivity> p = Robolectric.buildActivity(ProfileActivity.class, open).setup()) {
                p.get().findViewById(R.id.cardStato).performClick();
                AlertDialog status = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditText) status.findViewById(R.id.txtDate)).setText("1 May 2020");
                ((EditText) status.findViewById(R.id.txtStatus)).setText("Busy");
                status.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The looper is idled between the two dialogs so that the status save has finished
                // first.
                idle();

                p.get().findViewById(R.id.cellInfo).performClick();
                AlertDialog number = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(app.getString(R.string.edit_number), ((TextView) number.findViewById(R.id.alertTitle)).getText().toString());
                ArrayList<EditText> inputs = new ArrayList<>();
                // The number dialog's first EditText is the number input.
                collect(number.getWindow().getDecorView(), EditText.class, inputs);
                inputs.get(0).setText("+39 555 0101");
                number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                assertEquals("+39 555 0101", ((TextView) p.get().findViewById(R.id.txtNumero)).getText().toString());
            }
        }
        // This query runs after both activities have closed, and shows that all three values
        // reached the conversation row.
        assertEquals("[1 May 2020|Busy|+39 555 0101]", rows(ConversationDatabase.getInstance(app),
                "SELECT statusDate, statusText, phoneNumber FROM conversazioni WHERE id=?", c.conversationId).toString());
    }

    // A group member with an empty status shows the default status, also on a recycled row.
    @Test
    public void groupProfileShowsTheDefaultStatusOnARecycledRow() {
        Conversation busy = newChat(false), plain = newChat(false);
        busy.setStatusText("Busy");
        ArrayList<Conversation> all = new ArrayList<>();
        all.add(busy);
        all.add(plain);
        // The profile looks up group members by id in this sticky list of all chats, so both chats
        // must be in it.
        EventBus.getDefault().postSticky(all);
        Conversation group = new Conversation();
        group.setIsGroup(2);
        ArrayList<Integer> members = new ArrayList<>();
        members.add(busy.conversationId);
        members.add(plain.conversationId);
        // gconvList lists the member conversations by id, in the order the user list shows them.
        Intent open = new Intent(app, ProfileActivity.class).putExtra("con", group).putExtra("gconvList", members);
        try (ActivityController<ProfileActivity> p = Robolectric.buildActivity(ProfileActivity.class, open).setup()) {
            ListView list = p.get().findViewById(R.id.lstGroupUsers);
            View row = list.getAdapter().getView(0, null, list);
            // The first row, which showed "Busy", is reused for the second member. An empty status
            // must show the default text instead of the leftover one.
            row = list.getAdapter().getView(1, row, list);
            assertEquals(app.getString(R.string.default_status), ((TextView) row.findViewById(R.id.txtConvAbout)).getText().toString());
        }
    }

    // --- helpers ---

    private Conversation newChat(boolean unknown) {
        Conversation c = new Conversation();
        c.setUnknown(unknown);
        ConversationDatabase db = ConversationDatabase.getInstance(app);
        // The conversation is stored with group flag 0 and an empty message list.
        db.insertConversation(c, MessageDatabase.getInstance(app), 0);
        // The id is read back as the last id inserted. This matches c only because nothing else is
        // inserted in between.
        c.conversationId = db.getLastConversationId();
        return c;
    }

    private File writePng() throws Exception {
        File png = new File(app.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 8 ARGB bitmap compressed to PNG gives the picker a real, decodable image
            // file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Opens the chat as MainActivity does: the extras and the sticky list of all chats. */
    private ActivityController<ConversazioneActivity> openChat(Conversation c) {
        // This one-chat list is posted as a sticky event, the same way the home screen passes its
        // list of all chats.
        ArrayList<Conversation> all = new ArrayList<>();
        all.add(c);
        EventBus.getDefault().postSticky(all);
        Intent i = new Intent(app, ConversazioneActivity.class).putExtra("con", c).putExtra("con_pos", 0)
                .putExtra("nuovo", false).putExtra("azione", QuickContactInfo.ContactAction.NONE.ordinal());
        return Robolectric.buildActivity(ConversazioneActivity.class, i).setup();
    }

    private static void send(ConversazioneActivity a, String text) {
        ((EditText) a.findViewById(R.id.messageEditText)).setText(text);
        a.findViewById(R.id.btnInviaMessaggio).performClick();
        // The looper is idled after the send so the list has updated before any row is read.
        idle();
    }

    private static void pickItem(int which) {
        // This assumes the latest dialog is an AlertDialog with a list. Any other dialog makes the
        // cast or getListView fail.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, which, which);
        idle();
    }

    /** Taps the row showing text and returns the editor intent it starts. */
    private static Intent tapRow(ConversazioneActivity a, String text) {
        ListView list = a.findViewById(R.id.lstMessaggi);
        // getPositionForView maps the drawn row to its adapter position, so the click is reported
        // at the row that shows the text.
        int pos = list.getPositionForView(row(a, text));
        list.performItemClick(null, pos, pos);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The list row (as drawn) whose message text starts with text, or null. */
    private static View row(ConversazioneActivity a, String text) {
        ListView list = a.findViewById(R.id.lstMessaggi);
        // The looper is idled first so the list has laid out its newest rows.
        idle();
        // Only children the list has drawn are searched, so a message that is off screen is
        // reported as null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txt_messaggio);
            // A row matches when its text starts with the searched text, and the first match is
            // returned. Rows without a txt_messaggio view are skipped.
            if (t != null && t.getText().toString().startsWith(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static TextView findText(View v, String text) {
        // The search is depth first and the view itself is checked before its children, so the
        // first TextView in tree order that contains the text is returned.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static <T> void collect(View v, Class<T> type, ArrayList<T> out) {
        // Matches are added in tree order, parents before children. Callers index the result list
        // by that order.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static ArrayList<String> rows(SQLiteOpenHelper db, String sql, Object arg) {
        ArrayList<String> out = new ArrayList<>();
        // With a null argument the query runs with no bind values. Otherwise the one argument is
        // turned into a string for the single placeholder.
        try (Cursor cs = db.getReadableDatabase().rawQuery(sql, arg == null ? null : new String[]{String.valueOf(arg)})) {
            while (cs.moveToNext()) {
                StringBuilder b = new StringBuilder();
                // The columns of each row are joined with "|". A row with "Ciao" and 0 becomes
                // "Ciao|0", and the list prints as "[Ciao|0]".
                for (int i = 0; i < cs.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(cs.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }

    private static void idle() {
        // Runs every task now due on the main looper, such as posted list updates and dialog
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
