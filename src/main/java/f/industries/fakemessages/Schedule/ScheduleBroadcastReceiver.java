/*
 * Fires scheduled fake calls and messages, and arms or cancels the alarms that trigger them.
 * scheduleAlarm packs a ScheduledEvent into a broadcast PendingIntent keyed by the event id. When
 * that alarm fires, onReceive unpacks the event under a partial wake lock and posts it on the
 * EventBus. It then either starts the call screen or stores the message and shows a notification,
 * and last it deletes the event from EventDatabase on a background thread. The notification's
 * reply button sends a "rispondi" broadcast back to this receiver, which cancels the notification
 * and opens MainActivity.
 */
package f.industries.fakemessages.Schedule;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import f.industries.fakemessages.ChiamataActivity;
import f.industries.fakemessages.MainActivity;
import f.industries.fakemessages.Utils.ChatUpdateEvent;
import f.industries.fakemessages.Utils.ParcelUtils;
import f.industries.fakemessages.WhatsappManager.ConversationDatabase;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.EventDatabase;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.MessageDatabase;
import f.industries.fakewhats.R;

import java.io.File;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class ScheduleBroadcastReceiver extends BroadcastReceiver {

    public ScheduleBroadcastReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A partial wake lock keeps the CPU running while the broadcast is handled. It is released
        // on the no-event path and on the event path.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fakemessages");
        wakeLock.acquire();
        // When no event is unmarshalled, only the "rispondi" action from the reply button is acted
        // on. Any other such intent just releases the wake lock.
        final ScheduledEvent event = ParcelUtils.unmarshall(intent.getByteArrayExtra("con"), ScheduledEvent.CREATOR);
        if (event == null) {
            if ("rispondi".equals(intent.getAction())) {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses the same id 123 that showReplyNotification passes to notify, so the message
                // notification is removed.
                notificationManager.cancel(123);
                // Passes on con_pos, which showReplyNotification fills with the conversation id;
                // it is −1 if the extra is absent.
                openConversation(context, intent.getIntExtra("con_pos", -1));
            }
            wakeLock.release();
            return;
        } else {
            // The event is posted before any branch, so EventBus subscribers see every fired event
            // whatever its type.
            EventBus.getDefault().post(event);
            if (event.type == ScheduledEvent.EventType.CALL)
                startCallActivity(context, event.conversation);
            else if (event.type == ScheduledEvent.EventType.MESSAGE) {
                // A sticky Integer on the EventBus is compared with the event's conversation id.
                // On a match, neither the notification nor the database insert happens here, but
                // the ChatUpdateEvent below is still posted.
                Integer openConversationId = EventBus.getDefault().getStickyEvent(Integer.class);
                if (openConversationId == null || openConversationId != event.conversationId) {
                    showReplyNotification(context, event);
                    MessageDatabase database = MessageDatabase.getInstance(context.getApplicationContext());
                    Message message = new Message(Message.MessageType.TEXT);
                    message.setReadStatus(2);
                    message.setMessage(event.text);
                    message.setType(1);
                    // The insert runs in an explicit transaction on the writable database and is
                    // marked successful before it ends, so the row is committed.
                    database.getWritableDatabase().beginTransaction();
                    database.insertMessage(event.conversationId, message);
                    database.getWritableDatabase().setTransactionSuccessful();
                    database.getWritableDatabase().endTransaction();
                    // The conversation's unread count rises by one for each message stored here.
                    ConversationDatabase.getInstance(context.getApplicationContext()).incrementUnreadCount(event.conversationId);
                }
                EventBus.getDefault().post(new ChatUpdateEvent(ChatUpdateEvent.ChatUpdateType.NEW_MESSAGE, event.conversationId));
            }
            // Deletes the event off the main thread on its own HandlerThread, since each scheduled
            // event fires once; the thread then quits.
            final HandlerThread thread = new HandlerThread("databaseHandler");
            thread.start();
            new Handler(thread.getLooper()).post(new Runnable() {

                @Override
                public void run() {
                    EventDatabase database = EventDatabase.getInstance(context.getApplicationContext());
                    database.deleteEvent(event.id);
                    thread.quit();
                }
            });
        }
        wakeLock.release();
    }

    /**
     * Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK
     * empties that task first, so the call screen is its only activity, and the extra marks the
     * call as scheduled.
     */
    private void startCallActivity(Context context, Conversation otherUser) {
        Intent intent = new Intent(context.getApplicationContext(), ChiamataActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("con", otherUser);
        intent.putExtra("scheduled", true);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Restarts MainActivity in a cleared task and hands it the con_pos value.
     */
    private void openConversation(Context context, int index) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("con_pos", index);
        context.getApplicationContext().startActivity(intent);
    }

    private void showReplyNotification(Context context, ScheduledEvent event) {
        Intent replyIntent = new Intent(context, ScheduleBroadcastReceiver.class);
        replyIntent.setAction("rispondi");
        replyIntent.putExtra("con_pos", event.conversationId);
        // Extras are not part of PendingIntent equality, so FLAG_CANCEL_CURRENT on request code
        // 123 is what makes the newest con_pos replace an earlier one.
        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, 123, replyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Tapping the notification body only opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

        String name = event.conversation.getFriendName();
        // Group conversations get a "BETA @ " prefix on the notification title.
        if (event.conversation.isGroup())
            name = "BETA @ " + name;

        Bitmap icon = null;
        try {
            File imageFile = new File(event.conversation.getUserPictureUrl());
            if (imageFile != null && imageFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 decodes the image at half its width and height, a quarter of the
                // pixels.
                options.inSampleSize = 2;
                icon = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            }
            // A missing file, or one that does not decode, gets the message icon instead.
            if (icon == null)
                icon = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_message_white_24dp);

        } catch (Exception e) {
            // Any exception, such as new File throwing on a null picture path, also falls back to
            // the message icon.
            icon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_message_white_24dp);
        }

        // toCircleBitmap recycles the bitmap it receives, so only the returned bitmap may be used
        // afterwards.
        icon = toCircleBitmap(icon);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setLargeIcon(icon)
                        .setSmallIcon(R.drawable.ic_message_white_24dp)
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .setContentTitle(name)
                        .setContentText(event.text);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setAutoCancel(true);

        mBuilder.addAction(R.drawable.ic_reply_black_24dp, context.getString(R.string.reply), replyPendingIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 123 means each new message notification replaces the previous one instead
        // of stacking.
        mNotifyMgr.notify(123, mBuilder.build());

    }

    /**
     * Draws an oval filling the bitmap's bounds, then draws the source with SRC_IN, so image
     * pixels are kept only inside the oval. A non-square input yields an ellipse rather than a
     * circle.
     */
    private Bitmap toCircleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(circleBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clearing to transparent first leaves every pixel outside the oval transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFFFF0000); // Color don't care
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        bitmap.recycle();
        return circleBitmap;
    }

    /**
     * Cancelling needs a PendingIntent equal to the scheduled one; extras are not part of that
     * equality, and both use the event id as request code.
     */
    public void cancelAlarm(Context context, ScheduledEvent event) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ScheduleBroadcastReceiver.class);
        intent.putExtra("con", ParcelUtils.marshall(event));

        // Each event has its own request code, so cancelling one leaves the alarms of the others.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, event.id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

    }

    /**
     * Arms a wake-up alarm for the event's clock time on today's date, or on tomorrow's if that
     * moment has passed. The date is written into event.time itself, since time refers to the same
     * Calendar. An 08:00 event scheduled at 09:30 fires at 08:00 tomorrow; scheduled at 07:00, it
     * fires at 08:00 today.
     */
    public void scheduleAlarm(Context context, ScheduledEvent event) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ScheduleBroadcastReceiver.class);
        intent.putExtra("con", ParcelUtils.marshall(event));

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this id, so the newly
        // marshalled event bytes are the ones delivered. FLAG_ONE_SHOT lets the PendingIntent fire
        // only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, event.id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar time = event.time;
        Calendar now = Calendar.getInstance();
        time.set(Calendar.YEAR, now.get(Calendar.YEAR));
        time.set(Calendar.MONTH, now.get(Calendar.MONTH));
        time.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        if (System.currentTimeMillis() > time.getTimeInMillis())
            time.add(Calendar.DAY_OF_MONTH, 1);

        // set lets the system batch the delivery, so the alarm can arrive somewhat after the
        // requested time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
    }
}
