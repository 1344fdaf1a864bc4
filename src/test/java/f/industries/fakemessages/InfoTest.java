/*
 * Robolectric tests for the conversation info screen, driven the way the chat screen drives it.
 * Each test rebuilds the database singletons and stores conversations, group members and messages
 * directly. It opens the chat with a sticky EventBus contact list and clicks the chat's menu item
 * to start the info activity. It then works the info screen's dialogs and saves. Finally it checks
 * the stored rows and, after feeding the info result back into the chat, the chat's views.
 * Main-looper idling follows most clicks, because dialog callbacks and list refreshes are queued
 * on it rather than run at once.
 */
package f.industries.fakemessages;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.thebluealliance.spectrum.SpectrumDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import f.industries.fakemessages.Group.GroupInfo;
import f.industries.fakemessages.Group.GroupMembers;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.ConversationDatabase;
import f.industries.fakemessages.WhatsappManager.GroupDatabase;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.MessageDatabase;
import f.industries.fakewhats.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact/group info screen, opened from the chat as the chat opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoTest {

    /**
     * The Robolectric application, used as the context for the database helpers and the launch
     * intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set up again for each test by freshStores, so no test sees rows written by another.
     */
    private MessageDatabase messages;
    private ConversationDatabase conversations;
    private GroupDatabase groups;

    @Before
    public void freshStores() throws Exception {
        // the helpers are process singletons: bind them to this test's files
        for (Class<?> c : new Class<?>[]{ConversationDatabase.class, MessageDatabase.class, GroupDatabase.class}) {
            // Reading the private static field by name, so a rename of that field in any of the
            // three helpers breaks every test here.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // Clearing the cached instance forces the getInstance calls below to build new
            // helpers, not reuse one from an earlier test.
            f.set(null, null);
        }
        // Must run after the reset loop, otherwise it would return the previous test's helper.
        messages = MessageDatabase.getInstance(app);
        conversations = ConversationDatabase.getInstance(app);
        groups = GroupDatabase.getInstance(app);
    }

    @After
    public void clearSticky() {
        // openChat posts the contact list as a sticky event; leaving it would hand one test's list
        // to the next test's chat.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void contactEditIsStoredAndShownByTheChat() {
        // The integer passed to store is the group type: 0 for a single contact, and 1 or 2 for
        // the two group kinds tested below.
        Conversation contact = store("Anna", 0, null);
        ConversazioneActivity chat = openChat(contact);
        ConversazioneInfoActivity info = openInfo(chat);

        ((EditText) info.findViewById(R.id.txtConvInfoNome)).setText("Bruno");
        // Clicking this view marks the contact unknown, which the stored row must show after
        // saving.
        info.unknownContact.performClick();
        // A picked time is stored as a time, so the chat shows it as "last seen today at".
        info.findViewById(R.id.btnConvInfoLastSeenTime).performClick();
        // The click is expected to open a time picker, which is then the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 9, minute 5, which the test expects to be stored zero-padded as "09:05".
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's callback run before the save reads the chosen time.
        idle();
        shadowOf(info).clickMenuItem(R.id.actionSave);

        // Reloaded from the database, not read from the activity, so the asserts prove the values
        // were written.
        Conversation stored = load(contact.conversationId);
        assertEquals("Bruno", stored.getFriendName());
        assertTrue(stored.isUnknown());
        assertEquals("09:05", stored.getLastSeen());
        assertTrue(stored.isLastSeenType());

        // Hands the info screen's result back to the chat, as if the info activity had just
        // returned.
        returnTo(chat, info);
        assertEquals("Bruno", ((TextView) chat.findViewById(R.id.txtToolbarName)).getText().toString());
        assertTrue(rowTexts(chat).contains(chat.getString(R.string.unknown_user_warning)));
        // Finishing sets the chat's own result, whose "con" extra must carry the renamed
        // conversation.
        chat.finish(); // what the home list gets back
        assertEquals("Bruno", ((Conversation) shadowOf(chat).getResultIntent().getSerializableExtra("con")).getFriendName());
    }

    @Test
    public void namedMemberJoinsTypeOneGroup() {
        Conversation group = store("Team", 1, null);
        ConversazioneInfoActivity info = openInfo(openChat(group));
        // With no members, the empty label shows and the admin button stays hidden.
        assertEquals(View.VISIBLE, info.txtNoMembers.getVisibility());
        assertEquals(View.GONE, info.btnSetAdmin.getVisibility());

        info.btnAddUserGroup.performClick();
        AlertDialog dialog = latestDialog();
        // Takes the first EditText found in the dialog's view tree as the name field.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Carla");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the list refresh that follows the dialog run before the checks.
        idle();

        GroupInfo member = onlyMember(group);
        assertEquals("Carla", member.name);
        assertEquals(Arrays.asList("Carla"), memberNames(info));
        assertEquals(View.GONE, info.txtNoMembers.getVisibility());
    }

    /** Also: the picker rows show the contacts' pictures cropped to a circle (CircleTransform). */
    @Test
    public void contactJoinsTypeTwoGroupAndBecomesAdmin() throws Exception {
        Conversation friend = store("Dario", 0, redSquare("dario.png"));
        Conversation group = store("Family", 2, null);
        // The contact list is the friend followed by the group itself, so row 0 of the add-member
        // picker is expected to be the friend.
        ConversazioneInfoActivity info = openInfo(openChat(group, friend, group));

        info.btnAddUserGroup.performClick();
        AlertDialog dialog = latestDialog();
        // Waits for the avatar of row 0, which Glide loads asynchronously.
        Bitmap avatar = waitForBitmap((android.widget.ImageView) dialog.getListView().getChildAt(0).findViewById(R.id.imgConvFoto));
        // A transparent corner with a red centre shows the square red image was cut to a circle.
        assertEquals(0, Color.alpha(avatar.getPixel(0, 0)));
        assertEquals(Color.RED, avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));
        shadowOf(dialog.getListView()).performItemClick(0);

        GroupInfo member = onlyMember(group);
        // For a type-2 group the member's order holds the conversation id of the contact it came
        // from.
        assertEquals((int) friend.conversationId, member.order);
        assertEquals(Arrays.asList("Dario"), memberNames(info));

        info.btnSetAdmin.performClick();
        AlertDialog admins = latestDialog();
        // The test expects item 1 of the admin list to be the friend. Saving then stores that
        // friend's conversation id as the group's creator id.
        shadowOf(admins.getListView()).performItemClick(1);
        shadowOf(info).clickMenuItem(R.id.actionSave);
        assertEquals((int) friend.conversationId, load(group.conversationId).getCreatorId());
    }

    @Test
    public void memberRenameAndRecolourAreStored() {
        Conversation group = store("Club", 1, null);
        // Colours are six hex digits without a leading "#" or alpha.
        addMember(group, "Elio", "000000");
        ConversazioneInfoActivity info = openInfo(openChat(group));

        memberRow(info).findViewById(R.id.btnRenameUser).performClick();
        AlertDialog dialog = latestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Elena");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Elena", onlyMember(group).name);
        assertEquals(Arrays.asList("Elena"), memberNames(info));

        // The second entry of the group-member colour array.
        int blue = app.getResources().getIntArray(R.array.colori_gruppi_utenti)[1];
        memberRow(info).findViewById(R.id.btnChangeColor).performClick();
        idle();
        // The colour picker is a fragment, found by the tag the screen gives it.
        SpectrumDialog colours = (SpectrumDialog) info.getSupportFragmentManager().findFragmentByTag("dialogo_colore_adapter");
        // Selecting a colour only marks it; the positive button below confirms the choice.
        colours.onColorSelected(blue);
        ((AlertDialog) colours.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The stored colour drops the alpha byte and uses uppercase hex. For example, 0xFF0000FF
        // masks to 0x0000FF and is stored as "0000FF".
        assertEquals(String.format("%06X", 0xFFFFFF & blue), onlyMember(group).color);
        // The member's name in the row is drawn in the chosen colour.
        assertEquals(blue, ((TextView) memberRow(info).findViewById(R.id.txtUtenteGruppoNome)).getCurrentTextColor());
    }

    /** Only the group's messages from that member go, not other chats' messages of the same type. */
    @Test
    public void deletedMemberTakesOnlyItsGroupMessages() {
        Conversation group = store("Work", 1, null);
        GroupInfo member = addMember(group, "Fabio", "00FF00");
        Conversation single = store("Gina", 0, null);
        // Because the first member's id equals the friend type of a single chat, deleting by type
        // alone would also wipe the single chat's message. This assert makes that case real.
        assertEquals(1, member.id); // the type of a single chat's friend messages
        message(single, 1, "from a friend of a single chat");
        message(group, member.id, "from the member");
        // Type 0 is the user's own message, which must survive the member's deletion.
        message(group, 0, "from me");

        ConversazioneActivity chat = openChat(group);
        ConversazioneInfoActivity info = openInfo(chat);
        // Delete first asks for confirmation; the next line confirms it.
        memberRow(info).findViewById(R.id.btnDeleteUser).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // The member and its messages are gone before any save, so deletion is written at once.
        assertEquals(0, groups.getGroupConversation(group.conversationId).members.size());
        assertEquals(View.VISIBLE, info.txtNoMembers.getVisibility());
        // loadConversation returns a pair whose first element is the message list.
        assertEquals(Arrays.asList("from me"), texts(messages.loadConversation(group.conversationId).first));
        assertEquals(Arrays.asList("from a friend of a single chat"), texts(messages.loadConversation(single.conversationId).first));

        shadowOf(info).clickMenuItem(R.id.actionSave);
        returnTo(chat, info);
        // After the result is fed back, the chat's message rows no longer include the member's
        // message.
        List<String> shown = rowTexts(chat);
        assertTrue(shown.contains("from me"));
        assertFalse(shown.contains("from the member"));
    }

    @Test
    public void pictureIsPickedCroppedAndStored() throws Exception {
        Conversation contact = store("Ivo", 0, null);
        ConversazioneInfoActivity info = openInfo(openChat(contact));

        // With no storage permission yet, tapping the picture is expected to request it with code
        // 7.
        info.findViewById(R.id.imgConvInfoFoto).performClick();
        grantStorage(info, 7);
        pickAndCrop(info, redSquare("picked.png"));
        shadowOf(info).clickMenuItem(R.id.actionSave);

        // After saving, the conversation's picture path must name a real file.
        String path = load(contact.conversationId).getUserPictureUrl();
        assertNotNull(path);
        assertTrue(new File(path).isFile());
    }

    // --- the app's own paths, shared with SettingsTest ---

    /** No permission yet: the screen asks for storage; the grant opens the picker. */
    static void grantStorage(Activity activity, int requestCode) {
        // The last permission request the activity made; its request code must match the caller's.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        // Grants the permissions in the shadow application, so later permission checks succeed.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Two results of 0 (granted), matching the two permissions the screen is expected to
        // request.
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{0, 0});
    }

    /** Answers the picker (200) with an image, runs the cropper it starts (203) and hands back its result. */
    static void pickAndCrop(Activity activity, File image) {
        ShadowActivity screen = shadowOf(activity);
        // Takes the next started activity for result and checks it is the image picker, request
        // code 200.
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        // Answers the picker with a file URI of the given image.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // That answer is expected to start the cropper with request code 203.
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        // Only create is run. The cropper's result code and intent are then read and passed back
        // as the crop result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        screen.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    static File redSquare(String name) throws Exception {
        // A 64 by 64 opaque red PNG. The red centre is what waitForBitmap and the circle check
        // look for.
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // Written to the application's cache directory under the given name.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    // --- helpers ---

    private Conversation store(String name, int isGroup, File picture) {
        Conversation c = new Conversation();
        c.setFriendName(name);
        c.setUserPictureUrl(picture != null ? picture.getAbsolutePath() : null);
        conversations.insertConversation(c, messages, isGroup);
        // Reloads by the last inserted id, so the returned object carries the conversationId the
        // database assigned.
        return load(conversations.getLastConversationId());
    }

    private Conversation load(int id) {
        // The first row of the lookup; an unknown id makes get(0) throw.
        return conversations.getConversationById(messages, id).get(0);
    }

    private GroupInfo addMember(Conversation group, String name, String color) {
        // The id 0 is replaced by the id returned from the insert; the order is 0.
        GroupInfo g = new GroupInfo(0, name, color, 0);
        g.id = groups.insertGroupMember(group.conversationId, g);
        return g;
    }

    private GroupInfo onlyMember(Conversation group) {
        GroupMembers members = groups.getGroupConversation(group.conversationId);
        // Asserts exactly one member, so valueAt(0) is that member.
        assertEquals(1, members.members.size());
        return members.members.valueAt(0);
    }

    private void message(Conversation c, int type, String text) {
        Message m = new Message(Message.MessageType.TEXT);
        m.setMessage(text);
        // The type selects the sender: 0 for the user's own message, or a member id inside a
        // group.
        m.setType(type);
        messages.insertMessage(c.conversationId, m);
    }

    /** Opens the chat as the home does: the conversation as loaded, and the contact list as a sticky event. */
    private ConversazioneActivity openChat(Conversation c, Conversation... contacts) {
        // The sticky list is the given contacts, or just the conversation itself when none are
        // given. The chat reads it when created.
        EventBus.getDefault().postSticky(new ArrayList<>(Arrays.asList(contacts.length > 0 ? contacts : new Conversation[]{c})));
        // The freshly loaded conversation goes in "con", at list position 0.
        Intent intent = new Intent(app, ConversazioneActivity.class).putExtra("con", load(c.conversationId)).putExtra("con_pos", 0);
        // setup takes the chat to resumed, so its options menu exists for clickMenuItem.
        return Robolectric.buildActivity(ConversazioneActivity.class, intent).setup().get();
    }

    private ConversazioneInfoActivity openInfo(ConversazioneActivity chat) {
        shadowOf(chat).clickMenuItem(R.id.actionEditContact);
        // Peeks rather than consumes, so returnTo can later take the same started intent.
        Intent intent = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(ConversazioneInfoActivity.class.getName(), intent.getComponent().getClassName());
        ConversazioneInfoActivity info = Robolectric.buildActivity(ConversazioneInfoActivity.class, intent).setup().get();
        // Lets work the info screen queued during setup, such as filling the member list, finish.
        idle();
        return info;
    }

    private void returnTo(ConversazioneActivity chat, ConversazioneInfoActivity info) {
        // The info screen must have set RESULT_OK before its intent is delivered.
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
    }

    private View memberRow(ConversazioneInfoActivity info) {
        // Idles first, so pending adapter changes are laid out before the row is read.
        idle();
        // Only the first row; the tests using this have one member.
        return info.lstGroupUsers.getChildAt(0);
    }

    private List<String> memberNames(ConversazioneInfoActivity info) {
        idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < info.lstGroupUsers.getChildCount(); i++) {
            names.add(((TextView) info.lstGroupUsers.getChildAt(i).findViewById(R.id.txtUtenteGruppoNome)).getText().toString());
        }
        return names;
    }

    private static List<String> rowTexts(ConversazioneActivity chat) {
        android.widget.ListView list = chat.findViewById(R.id.lstMessaggi);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds every row with a null convertView, so rows off screen are included too.
            collectTexts(adapter.getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collectTexts(View v, List<String> out) {
        // Texts are trimmed, so padding around a message does not affect contains checks.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString().trim());
        // Recurses depth-first through child views, collecting texts in layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> texts(List<Message> list) {
        List<String> out = new ArrayList<>();
        for (Message m : list) out.add(m.getMessage());
        return out;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Returns the first match in depth-first order, or null if the tree holds none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) d;
    }

    /** Glide decodes off the main thread and delivers on it. */
    private static Bitmap waitForBitmap(android.widget.ImageView view) throws InterruptedException {
        // Up to 500 tries with 20 ms sleeps, about ten seconds, before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            if (view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                Bitmap b = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
                // Waits for a bitmap with a red centre, so a different bitmap shown first does not
                // end the wait.
                if (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.RED) return b;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the picture never loaded");
    }

    private static void idle() {
        // Runs every task currently queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
