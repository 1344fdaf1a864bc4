/*
 * Stores scheduled events in one SQLite table, one row per event, and turns rows back into
 * ScheduledEvent objects tied to their conversation. Enum fields are stored as ordinals, and the
 * time of day is stored as an HH:mm:ss string through the shared timeFormat. insertEvent,
 * updateEvent and loadEvents therefore all depend on that one format. loadEvents takes the current
 * conversation list and deletes any row whose conversation is not in it, so rows can disappear as
 * a side effect of reading. getInstance hands out one shared helper held in a static field.
 */
package f.industries.fakemessages.WhatsappManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import f.industries.fakemessages.Schedule.ScheduledEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EventDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper returned by getInstance; it is built on the first call with the context passed
     * then, and later contexts are ignored.
     */
    private static EventDatabase instance = null;

    /**
     * Handles only the time of day, so a stored trigger time carries no date; reads and writes
     * share this one formatter.
     */
    DateFormat timeFormat;

    public EventDatabase(Context context) {
        // Schema version 1 with an empty onUpgrade, so changes to onCreate reach only database
        // files created from scratch.
        super(context, "eventiS.db", null, 1);
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers.
     */
    public static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // triggerType and eventType hold enum ordinals, so reordering those enum constants would
        // remap stored rows; triggerTime holds the HH:mm:ss text and eventData the event text.
        String sql = "CREATE TABLE IF NOT EXISTS `eventi` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `convId` INTEGER , `triggerType` INTEGER , `eventType` INTEGER, `triggerTime` VARCHAR, `eventData` VARCHAR);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public boolean deleteEvent(int eventId) {
        // Returns true when a row with that id existed; an unknown id deletes nothing and returns
        // false.
        return   getReadableDatabase().delete("eventi", "`id`=" + eventId, null) > 0;
    }

    /**
     * Reads every row and looks up its convId in allConvs by linear search. Rows whose
     * conversation is absent are deleted on the spot and left out of the result, so an empty
     * allConvs deletes every event. Each kept event gets the matching Conversation object
     * attached.
     */
    public ArrayList<ScheduledEvent> loadEvents(ArrayList<Conversation> allConvs) {


        ArrayList<ScheduledEvent> output = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT * FROM `eventi` ";

        Cursor cs = db.rawQuery(query, null);

        if (cs.moveToFirst()) {
            do {

                int id = cs.getInt(cs.getColumnIndex("id"));
                int convId = cs.getInt(cs.getColumnIndex("convId"));
                int triggerTypeInt = cs.getInt(cs.getColumnIndex("triggerType"));
                int eventTypeInt = cs.getInt(cs.getColumnIndex("eventType"));
                String triggerTimeStr = cs.getString(cs.getColumnIndex("triggerTime"));
                String eventData = cs.getString(cs.getColumnIndex("eventData"));

                // Get the conversation
                Conversation eventConv = null;
                for(Conversation conv : allConvs) {
                    if(conv.conversationId.intValue() == convId) {
                        eventConv = conv;
                        break;
                    }
                }

                if(eventConv == null) {
                    // Conversation doesn't exist anymore
                    String sql = "DELETE FROM `eventi` WHERE `id`=" + id +";";
                    db.execSQL(sql);
                } else {

                    ScheduledEvent event = new ScheduledEvent();
                    event.id = id;
                    event.conversationId = convId;
                    // Indexing values() by the stored number throws if it lies beyond the enum's
                    // constants.
                    event.triggerType = ScheduledEvent.TriggerType.values()[triggerTypeInt];
                    event.type = ScheduledEvent.EventType.values()[eventTypeInt];
                    event.conversation = eventConv;

                    // Try to parse time
                    try {
                        // The parsed Date falls on the epoch day, so only hour, minute and second
                        // are meaningful; for example "14:05:00" yields 14:05:00 on 1 January 1970
                        // in the default time zone.
                        Date d = timeFormat.parse(triggerTimeStr);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(d);
                        event.time = cal;
                    } catch (Exception e) {
                        // A null or unparsable time falls back to the current moment instead of
                        // dropping the event.
                        event.time = Calendar.getInstance();
                    }

                    event.text = eventData;

                    output.add(event);
                }

            } while (cs.moveToNext());
        }
        cs.close();
        db.close();


        return output;

    }

    /**
     * Returns the row id SQLite assigns, or -1 if the insert fails; event.id itself is not set
     * here.
     */
    public long insertEvent(ScheduledEvent event) {
        ContentValues cv = new ContentValues();
        cv.put("convId", event.conversationId);
        cv.put("triggerType", event.triggerType.ordinal());
        cv.put("eventType", event.type.ordinal());
        // Only the time of day is written, so the date part of event.time is lost.
        String timeStr = timeFormat.format(event.time.getTime());
        cv.put("triggerTime", timeStr);
        cv.put("eventData", event.text);
        SQLiteDatabase db = getWritableDatabase();
        return db.insert("eventi", null, cv);
    }

    /**
     * Returns the highest id in the table, or 0 when the table is empty; LIMIT 1 means the loop
     * body runs at most once.
     */
    public int getLastEventId() {
        int out = 0;

        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT * FROM `eventi` ORDER BY `id` DESC LIMIT 1";

        Cursor cs = db.rawQuery(query, null);

        if (cs.moveToFirst()) {
            do {
                out = cs.getInt(cs.getColumnIndex("id"));
            } while (cs.moveToNext());
        }
        cs.close();
        db.close();

        return out;
    }

    /**
     * Rewrites every column of the row whose id is event.id; if no row matches, nothing changes
     * and no error is raised.
     */
    public void updateEvent(ScheduledEvent event) {
        ContentValues cv = new ContentValues();
        cv.put("convId", event.conversationId);
        cv.put("triggerType", event.triggerType.ordinal());
        cv.put("eventType", event.type.ordinal());
        String timeStr = timeFormat.format(event.time.getTime());
        cv.put("triggerTime", timeStr);
        cv.put("eventData", event.text);
        String selection = "`id`=" + event.id;
        getWritableDatabase().update("eventi", cv, selection, null);
    }
}
