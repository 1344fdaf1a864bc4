/*
 * Keeps a simulated call log in one SQLite table and turns its rows back into entry objects tied
 * to conversations. getInstance hands out one shared helper. insertEntry writes a row, storing the
 * direction as its enum ordinal, the missed flag as 0 or 1 and the time as text in dateFormat's
 * pattern. getEntries reads the newest rows, pairs each with a conversation from the list it is
 * given and deletes rows that have no match. It then parses the stored time back with the same
 * dateFormat, so both methods depend on that one pattern.
 */
package f.industries.fakemessages.WhatsappManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CallLogDatabase extends SQLiteOpenHelper {
    private static CallLogDatabase instance = null;

    public CallLogDatabase(Context context) {
        super(
                context,
                "dbchiamate.db",     //Database Name
                null,               //Cursor Factory
                1);
    }

    /**
     * Synchronized so that two threads calling this at the same time cannot each create a helper
     * and lose one of them.
     */
    public static synchronized CallLogDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CallLogDatabase(context);
        }
        return instance;
    }

    /**
     * Shared by insertEntry and getEntries, so text written with this pattern is what getEntries
     * expects to parse; a changed pattern makes older rows fall back to the current time.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd-MM, HH:mm:ss", Locale.getDefault());

    public ArrayList<CallLogEntry> getEntries(ArrayList<Conversation> cvs) {
        ArrayList<CallLogEntry> clogs = new ArrayList<CallLogEntry>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Descending id with LIMIT 50 returns at most the 50 most recently inserted rows, newest
        // first, and the result list keeps that order.
        Cursor cursor = db.rawQuery("SELECT * FROM `logchiamate` ORDER BY `id` DESC LIMIT 50", null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int cid = cursor.getInt(cursor.getColumnIndex("convId"));
                String callDuration = cursor.getString(cursor.getColumnIndex("callDuration"));
                int direction = cursor.getInt(cursor.getColumnIndex("callDirection"));
                boolean isMissed = cursor.getInt(cursor.getColumnIndex("isMissed")) == 1;
                String callTime = cursor.getString(cursor.getColumnIndex("callTime"));
                int eventCount = cursor.getInt(cursor.getColumnIndex("eventCount"));

                Conversation conversation = null;
                // Linear scan of the given list; the first conversation whose id matches is used.
                for (Conversation candidate : cvs) {
                    if (candidate.conversationId == cid)
                    {
                        conversation = candidate;
                        break;
                    }
                }
                // Entries whose conversation no longer exists are removed
                if (conversation == null)
                {
                    // The row is removed from the table and left out of the result, so an orphaned
                    // entry does not come back on later calls.
                    db.execSQL("DELETE FROM `logchiamate` WHERE `id`=" + id + ";");
                }
                else {
                    CallLogEntry entry = new CallLogEntry();
                    entry.id = id;
                    entry.convId = cid;
                    entry.callDuration = callDuration;
                    // Turns the stored ordinal back into the enum: 0 gives INCOMING and 1 gives
                    // OUTGOING, so reordering the enum changes the meaning of every saved row.
                    entry.direction = CallLogEntry.CallDirection.values()[direction];
                    entry.isMissed = isMissed;
                    entry.conversation = conversation;
                    entry.eventCount = eventCount;

                    try {
                        // If callTime is null or does not match the pattern, the catch below uses
                        // the current time instead of dropping the entry.
                        Date date = dateFormat.parse(callTime);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        entry.callTime = cal;
                    } catch (Exception e) {
                        entry.callTime = Calendar.getInstance();
                    }

                    clogs.add(entry);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Closes the helper's database once reading is done; insertEntry opens it again through
        // getWritableDatabase.
        db.close();
        return clogs;
    }

    public long insertEntry(CallLogEntry entry) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("convId", entry.convId);
        contentValues.put("callDuration", entry.callDuration);
        // Stored as the ordinal so getEntries can index CallDirection.values() with it.
        contentValues.put("callDirection", entry.direction.ordinal());
        contentValues.put("isMissed", entry.isMissed?1:0);
        contentValues.put("callTime", dateFormat.format(entry.callTime.getTime()));
        contentValues.put("eventCount", entry.eventCount);

        // Returns the new row id, or -1 if the insert fails.
        return this.getWritableDatabase().insert("logchiamate", null, contentValues);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; onUpgrade is empty because the
        // version is still 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS `logchiamate` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "`convId` INTEGER ," +
                "`callDuration` VARCHAR, " +
                "`callDirection` INTEGER , " +
                "`isMissed` INTEGER, " +
                "`callTime` VARCHAR, " +
                "`eventCount` INTEGER" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
