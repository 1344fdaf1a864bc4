/*
 * Keeps statuses and their seen-by items in an SQLite database of two tables, `stati` and
 * `visualizzazioni`, linked by each item's statusId. getStatuses reads both tables against the
 * current conversations: it drops rows whose contact or viewer is gone, attaches each item to its
 * status, and orders each contact's list by time of day. Writes go either through the single-row
 * insert, update and delete methods, or through the static saveStatuses and saveItems. The static
 * methods write under the caller's ids and need getInstance to have run first. Times are stored as
 * text and read back as today's date, so toSortKey decides which day a time belongs to.
 */
package f.industries.fakemessages.WhatsappManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import f.industries.fakemessages.WhatsappManager.Sta.StatusEntry;
import f.industries.fakemessages.WhatsappManager.Sta.StatusItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stores statuses (contactId -1 = the user's own) and the items of who saw them. A status's row id
 * is kept in StatusEntry.id; an item's row id in StatusItem.id and its status id in
 * StatusItem.statusId. Only the time of day "HH:mm" is stored.
 */
public class StatusUtils extends SQLiteOpenHelper {

    /**
     * Shared by getInstance and by the static save methods, which read it directly.
     */
    private static StatusUtils instance = null;

    /**
     * Read only by parseTime, to turn a stored time back into hours and minutes.
     */
    DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public StatusUtils(Context context) {
        super(context, "statiWA.db", null, 1);
    }

    /**
     * Synchronized, so two first calls cannot each create a helper. Later callers get the first
     * instance, whatever context they pass.
     */
    public static synchronized StatusUtils getInstance(Context context) {
        if (instance == null) {
            instance = new StatusUtils(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run without failing on a database that already has the tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `stati` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `contactId` INTEGER, `imagePath` VARCHAR, `time` VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS `visualizzazioni` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `statusId` INTEGER, `viewerConvId` INTEGER, `time` VARCHAR);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Statuses by contact id, each list oldest first. Statuses and items whose conversation is not
     * in cvs are deleted while loading.
     */
    public HashMap<Integer, ArrayList<StatusEntry>> getStatuses(ArrayList<Conversation> cvs) {
        HashMap<Integer, ArrayList<StatusEntry>> output = new HashMap<>();
        HashMap<Integer, StatusEntry> byId = new HashMap<>();
        // Opens the database writable rather than readable, because stale rows found below are
        // deleted during the load.
        SQLiteDatabase db = getWritableDatabase();

        Cursor cs = db.rawQuery("SELECT * FROM `stati` ORDER BY `id`", null);
        if (cs.moveToFirst()) {
            do {
                int id = cs.getInt(cs.getColumnIndex("id"));
                int contactId = cs.getInt(cs.getColumnIndex("contactId"));
                Conversation contact = findConversation(cvs, contactId);
                // Own statuses (contactId -1) are kept with no contact. Any other status whose
                // conversation is gone is deleted, along with its items.
                if (contactId != -1 && contact == null) {
                    deleteStatus(id);
                    continue;
                }
                StatusEntry entry = new StatusEntry();
                entry.setId(id);
                entry.setContactId(contactId);
                entry.setContact(contact);
                entry.setImagePath(cs.getString(cs.getColumnIndex("imagePath")));
                entry.setDate(parseTime(cs.getString(cs.getColumnIndex("time"))));
                // The key comes from the entry's formatted time, not its row id, so the lists are
                // ordered by time of day using the yesterday rule of toSortKey.
                entry.sortKey = toSortKey(entry.formatTime(true));

                if (!output.containsKey(contactId)) {
                    output.put(contactId, new ArrayList<StatusEntry>());
                }
                output.get(contactId).add(entry);
                // byId lets the second pass attach each item to its status by row id.
                byId.put(id, entry);
            } while (cs.moveToNext());
        }
        cs.close();

        cs = db.rawQuery("SELECT * FROM `visualizzazioni` ORDER BY `id`", null);
        if (cs.moveToFirst()) {
            do {
                int id = cs.getInt(cs.getColumnIndex("id"));
                int statusId = cs.getInt(cs.getColumnIndex("statusId"));
                Conversation viewer = findConversation(cvs, cs.getInt(cs.getColumnIndex("viewerConvId")));
                // An item is dropped when its viewer's conversation is gone or its status was not
                // loaded, which includes statuses just deleted in the first pass.
                if (viewer == null || !byId.containsKey(statusId)) {
                    deleteItem(id);
                    continue;
                }
                StatusItem item = new StatusItem();
                item.setId(id);
                item.setStatusId(statusId);
                item.setViewer(viewer);
                item.setTime(cs.getString(cs.getColumnIndex("time")));
                byId.get(statusId).getSeenBy().add(item);
            } while (cs.moveToNext());
        }
        cs.close();

        for (ArrayList<StatusEntry> list : output.values()) {
            Collections.sort(list, new Comparator<StatusEntry>() {
                @Override
                public int compare(StatusEntry a, StatusEntry b) {
                    // Ascending: a smaller key is older, so each list runs oldest first. Keys lie
                    // within one day either side of zero, so the subtraction cannot overflow.
                    return a.sortKey - b.sortKey;
                }
            });
        }
        return output;
    }

    private Conversation findConversation(ArrayList<Conversation> cvs, int convId) {
        // Linear search that returns the first conversation with that id, or null.
        for (Conversation c : cvs) {
            if (c.conversationId == convId) {
                return c;
            }
        }
        return null;
    }

    private Calendar parseTime(String time) {
        // Starts from now and replaces only the hour and minute, so the result is dated today. If
        // the text does not parse, the current time stays.
        Calendar cal = Calendar.getInstance();
        try {
            Calendar parsed = Calendar.getInstance();
            parsed.setTime(timeFormat.parse(time));
            cal.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
        } catch (Exception e) {
        }
        return cal;
    }

    private ContentValues statusValues(StatusEntry status) {
        ContentValues cv = new ContentValues();
        cv.put("contactId", status.getContactId());
        cv.put("imagePath", status.getImagePath());
        cv.put("time", status.formatTime(true));
        return cv;
    }

    public long insertStatus(StatusEntry status) {
        // Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
        return getWritableDatabase().insert("stati", null, statusValues(status));
    }

    /**
     * Highest id of the statuses (true) or of the seen-by items (false), 0 when empty.
     */
    public int getLastStatusId(boolean statuses) {
        int out = 0;
        // MAX over an empty table yields NULL, which getInt reads as 0.
        Cursor cs = getReadableDatabase().rawQuery("SELECT MAX(`id`) FROM " + (statuses ? "`stati`" : "`visualizzazioni`"), null);
        if (cs.moveToFirst()) {
            out = cs.getInt(0);
        }
        cs.close();
        return out;
    }

    public int generateId(boolean statuses) {
        return getLastStatusId(statuses);
    }

    /**
     * Deletes one status and its seen-by items.
     */
    public void deleteStatus(int id) {
        SQLiteDatabase db = getWritableDatabase();
        // Items go first; their statusId still refers to the row that is removed next.
        db.delete("visualizzazioni", "`statusId`=?", new String[]{String.valueOf(id)});
        db.delete("stati", "`id`=?", new String[]{String.valueOf(id)});
    }

    public void deleteStatusById(int id) {
        deleteStatus(id);
    }

    /**
     * Deletes only the status row; the callers write it back through saveStatuses, so its seen-by
     * items stay.
     */
    public void deleteStatus(StatusEntry status) {
        getWritableDatabase().delete("stati", "`id`=?", new String[]{String.valueOf(status.getId())});
    }

    public void removeStatus(StatusEntry status) {
        deleteStatus(status);
    }

    /**
     * Deletes every status of a contact (-1 = own) and their seen-by items.
     */
    public void deleteStatuses(int contactId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = new String[]{String.valueOf(contactId)};
        // The subquery finds the contact's status ids, so it has to run before the status rows are
        // deleted on the next line.
        db.delete("visualizzazioni", "`statusId` IN (SELECT `id` FROM `stati` WHERE `contactId`=?)", args);
        db.delete("stati", "`contactId`=?", args);
    }

    public void deleteStatusesFor(int contactId) {
        deleteStatuses(contactId);
    }

    /**
     * Writes each status under its id, inserting it again if it was deleted.
     */
    public static void saveStatuses(ArrayList<StatusEntry> statuses) {
        // Statuses removed with deleteStatus(StatusEntry) come back here under their old ids, so
        // their remaining items match them again.
        SQLiteDatabase db = instance.getWritableDatabase();
        for (StatusEntry status : statuses) {
            ContentValues cv = instance.statusValues(status);
            cv.put("id", status.getId());
            // With CONFLICT_REPLACE, a write to an existing id replaces that row, and a write to a
            // missing id becomes an insert.
            db.insertWithOnConflict("stati", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private ContentValues itemValues(StatusItem item) {
        ContentValues cv = new ContentValues();
        cv.put("statusId", item.getStatusId());
        // The viewer's conversation id is stored so that getStatuses can find the viewer again,
        // and drop the item once that conversation is gone.
        cv.put("viewerConvId", item.getViewer().conversationId);
        cv.put("time", item.getTime(true));
        return cv;
    }

    public long insertItem(StatusItem item) {
        return getWritableDatabase().insert("visualizzazioni", null, itemValues(item));
    }

    public void updateItem(StatusItem item) {
        getWritableDatabase().update("visualizzazioni", itemValues(item), "`id`=?", new String[]{String.valueOf(item.getId())});
    }

    public void deleteItem(int id) {
        getWritableDatabase().delete("visualizzazioni", "`id`=?", new String[]{String.valueOf(id)});
    }

    /**
     * Writes each item under its id.
     */
    public static void saveItems(ArrayList<StatusItem> items) {
        SQLiteDatabase db = instance.getWritableDatabase();
        for (StatusItem item : items) {
            ContentValues cv = instance.itemValues(item);
            cv.put("id", item.getId());
            // As in saveStatuses, an existing id is replaced and a missing one is inserted.
            db.insertWithOnConflict("visualizzazioni", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Minutes of the day of an "HH:mm" time, minus a day when it is later than now (it was posted
     * yesterday, as in StatusPagerAdapter.formatStatusTime), so a larger key is newer.
     */
    public static int toSortKey(String time) {
        String[] parts = time.split(":");
        int key = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        Calendar now = Calendar.getInstance();
        // Example at 10:00 (600): 09:30 gives 570 and stays today, while 23:15 gives 1395, which
        // is later than now, so it becomes -45 and sorts as older than 09:30.
        if (key > now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) {
            key -= 1440;
        }
        return key;
    }

    /**
     * The entries ordered by their sortKey, newest first.
     */
    public static Map<Integer, StatusEntry> sortByKey(Map<Integer, StatusEntry> entries) {
        ArrayList<Map.Entry<Integer, StatusEntry>> list = new ArrayList<>(entries.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Integer, StatusEntry>>() {
            @Override
            public int compare(Map.Entry<Integer, StatusEntry> a, Map.Entry<Integer, StatusEntry> b) {
                // Comparing b before a puts the largest key, the newest status, first; the
                // LinkedHashMap below keeps that order.
                return b.getValue().sortKey - a.getValue().sortKey;
            }
        });
        Map<Integer, StatusEntry> sorted = new LinkedHashMap<>();
        for (Map.Entry<Integer, StatusEntry> entry : list) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
