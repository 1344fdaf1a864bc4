/*
 * Stores conversations in one SQLite table and rebuilds Conversation objects, pulling each one's
 * messages and group id from a MessageDatabase. Every read goes through readConversations, which
 * maps each column onto the object's setters. insertConversation writes the row and then copies
 * its messages into the message store under the newest id, while updateConversation rewrites all
 * columns for one id. The schema is at version 11: onCreate builds the full table for new installs
 * and onUpgrade adds columns step by step for older ones, so a new column must be added in both
 * places. The read methods close the database handle when they finish.
 */
package f.industries.fakemessages.WhatsappManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import f.industries.fakemessages.Utils.Pair;

import java.util.ArrayList;

public class ConversationDatabase extends SQLiteOpenHelper {
    private static ConversationDatabase instance = null;

    public ConversationDatabase(Context context) {
        super(
                context,
                "conversazioniWhatsapp.db",     //Database Name
                null,           //Cursor Factory
                11);                //Database Version
    }

    public static synchronized ConversationDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ConversationDatabase(context);
        }
        return instance;
    }

    /**
     * Removes only this table's row; messages held by MessageDatabase are not touched here.
     * Returns true if at least one row was deleted.
     */
    public boolean deleteConversation(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.delete("conversazioni", "`id`='" + id + "'", null) > 0;
    }

    public ArrayList<Conversation> getConversations(MessageDatabase mdb) {
        // A limit of -1 makes readConversations read every row.
        return getConversationsLimit(mdb, -1);
    }

    public ArrayList<Conversation> getConversationsLimit(MessageDatabase mdb, int limit) {
        ArrayList<Conversation> conversazioni = new ArrayList<Conversation>();
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no ORDER BY, so the order of conversations is whatever SQLite returns.
        Cursor cursor = db.rawQuery("SELECT * FROM `conversazioni` ", null);
        return readConversations(mdb, limit, conversazioni, db, cursor);
    }

    public ArrayList<Conversation> getConversationById(MessageDatabase mdb, int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // id is the primary key, so the list holds at most one conversation.
        Cursor cursor = db.rawQuery("SELECT * FROM `conversazioni` WHERE `id` = ?", new String[]{String.valueOf(id)});
        return readConversations(mdb, -1, new ArrayList<Conversation>(), db, cursor);
    }

    /**
     * Shared by all readers; it takes ownership of the cursor and database and closes both before
     * returning.
     */
    private ArrayList<Conversation> readConversations(MessageDatabase mdb, int limit, ArrayList<Conversation> conversazioni, SQLiteDatabase db, Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String friendName = cursor.getString(cursor.getColumnIndex("friendName"));
                String lastSeen = cursor.getString(cursor.getColumnIndex("lastSeen"));
                int lastSeenType = cursor.getInt(cursor.getColumnIndex("lastSeenType"));
                // Any nonzero value counts as unknown.
                boolean isUnknown = cursor.getInt(cursor.getColumnIndex("isUnknown")) != 0;
                String userPictureUrl = cursor.getString(cursor.getColumnIndex("userPictureUrl"));
                String backgroundImageUrl = cursor.getString(cursor.getColumnIndex("backgroundImageUrl"));
                String statusDate = cursor.getString(cursor.getColumnIndex("statusDate"));
                String statusText = cursor.getString(cursor.getColumnIndex("statusText"));
                int isGroup = cursor.getInt(cursor.getColumnIndex("isGroup"));
                String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
                String phoneType = cursor.getString(cursor.getColumnIndex("phoneType"));
                int unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
                int readStatus = cursor.getInt(cursor.getColumnIndex("readStatus"));
                int creatorId = cursor.getInt(cursor.getColumnIndex("creatorId"));
                // Null for rows that existed before the version 11 column was added; it is
                // replaced by an empty string below.
                String firstDate = cursor.getString(cursor.getColumnIndex("firstDate"));

                // Runs one MessageDatabase lookup per row; the pair's first item is the message
                // list and the second is the group id.
                Pair<ArrayList<Message>, Integer> lpair = mdb.loadConversation(id);
                ArrayList<Message> messages = lpair.first;
                int groupId = lpair.second;

                Conversation aggiunta = new Conversation();
                aggiunta.conversationId = id;
                aggiunta.setFriendName(friendName);
                // Only the stored value 1 selects the time-based last-seen display.
                aggiunta.setLastSeen(lastSeen,lastSeenType ==1);
                aggiunta.setUserPictureUrl(userPictureUrl);
                aggiunta.setMessages(messages);
                aggiunta.setBackgroundImageUrl(backgroundImageUrl);
                aggiunta.setStatusDate(statusDate);
                aggiunta.setStatusText(statusText);
                aggiunta.setPhoneNumber(phoneNumber);
                aggiunta.setPhoneType(phoneType);
                aggiunta.setIsGroup(isGroup);
                // The group id comes from the message store, not from this table.
                aggiunta.groupId = groupId;
                aggiunta.setUnreadCount(unreadCount);
                aggiunta.setReadStatus(readStatus);
                aggiunta.setUnknown(isUnknown);
                aggiunta.setCreatorId(creatorId);
                aggiunta.setFirstDate(firstDate!=null?firstDate:"");

                conversazioni.add(aggiunta);

                // A non-negative limit returns only the first conversation
                if (limit >= 0)
                    break;
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Closing here means the next call on this helper opens the database again.
        db.close();
        return conversazioni;
    }

    /**
     * The isGroup argument is written instead of conv.getIsGroup(), so the caller decides the
     * group flag at insert time.
     */
    public long insertConversation(Conversation conv, MessageDatabase mdb, int isGroup) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("friendName", conv.getFriendName());
        contentValues.put("lastSeen", conv.getLastSeen());
        contentValues.put("lastSeenType", conv.isLastSeenType()?1:0);
        contentValues.put("isUnknown",conv.isUnknown()?1:0) ;
        contentValues.put("userPictureUrl", conv.getUserPictureUrl());
        contentValues.put("backgroundImageUrl", conv.getBackgroundImageUrl());
        contentValues.put("statusDate", conv.getStatusDate());
        contentValues.put("statusText", conv.getStatusText());
        contentValues.put("isGroup", isGroup);
        contentValues.put("phoneNumber", conv.getPhoneNumber());
        contentValues.put("phoneType", conv.getPhoneType());
        contentValues.put("unreadCount", conv.getUnreadCount());
        contentValues.put("readStatus", conv.getReadStatus());
        contentValues.put("creatorId", conv.getCreatorId());
        contentValues.put("firstDate", conv.getFirstDate());

        // res is the new row id, or -1 if the insert failed.
        long res = this.getWritableDatabase().insert("conversazioni", null, contentValues);

        // Messages are linked to the highest id in the table, which AUTOINCREMENT makes the row
        // just inserted. Each message is then inserted into the message store one at a time.
        int convId = getLastConversationId();
        if (conv.getMessages() != null)
            for (int i = 0; i < conv.getMessages().size(); i++)
                mdb.insertMessage(convId, conv.getMessages().get(i));

        return res;
    }

    /**
     * Returns 0 when the table is empty; the LIMIT 1 query leaves at most one loop pass.
     */
    public int getLastConversationId() {
        int ret =0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM `conversazioni` ORDER BY `id` DESC LIMIT 1", null);
        if (cursor.moveToFirst()) {
            do {
                ret = cursor.getInt(cursor.getColumnIndex("id"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return ret;
    }

    /**
     * The increment happens inside SQL, so no count is read into Java and written back.
     */
    public void incrementUnreadCount(int convId) {
        getReadableDatabase().execSQL("UPDATE conversazioni SET unreadCount = unreadCount + 1 WHERE id = " + convId);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The defaults of -1 for readStatus and creatorId match those that onUpgrade gives when it
        // adds the same columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `conversazioni` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "`friendName` VARCHAR, " +
                "`lastSeen` VARCHAR, " +
                "`userPictureUrl` VARCHAR, " +
                "`backgroundImageUrl` VARCHAR, " +
                "`statusDate` VARCHAR, " +
                "`statusText` VARCHAR, " +
                "`isGroup` INTEGER DEFAULT 0, " +
                "`phoneNumber` VARCHAR, " +
                "`phoneType` VARCHAR, " +
                "`unreadCount` INTEGER DEFAULT 0, " +
                "`readStatus` INTEGER DEFAULT -1, " +
                "`lastSeenType` INTEGER DEFAULT 0, " +
                "`isUnknown` INTEGER DEFAULT 0, " +
                "`creatorId` INTEGER DEFAULT -1, " +
                "`firstDate` VARCHAR" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when the old version is below it, so an install at version 4 runs every
        // step from 5 through 11 in order.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN statusDate VARCHAR;");
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN statusText VARCHAR;");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN isGroup INTEGER DEFAULT 0;");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN phoneNumber VARCHAR;");
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN phoneType VARCHAR;");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN unreadCount INTEGER DEFAULT 0;");
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN readStatus INTEGER DEFAULT -1;");
        }
        if (oldVersion < 7) {
            // Coming from any version below 7 sets readStatus to -1 on every row, including rows
            // that the version 6 step just created with that default.
            db.execSQL("UPDATE conversazioni SET readStatus = -1;");
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN lastSeenType INTEGER DEFAULT 0;");
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN isUnknown INTEGER DEFAULT 0;");
        }
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN creatorId INTEGER DEFAULT -1;");
        }
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE conversazioni ADD COLUMN firstDate VARCHAR;");
        }
    }

    /**
     * Matches by conversationId; if no row has that id, nothing changes.
     */
    public void updateConversation(Conversation conv) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("friendName", conv.getFriendName());
        contentValues.put("lastSeen", conv.getLastSeen());
        contentValues.put("lastSeenType", conv.isLastSeenType()?1:0);
        contentValues.put("isUnknown",conv.isUnknown()?1:0) ;
        contentValues.put("userPictureUrl", conv.getUserPictureUrl());
        contentValues.put("backgroundImageUrl", conv.getBackgroundImageUrl());
        contentValues.put("statusDate", conv.getStatusDate());
        contentValues.put("statusText", conv.getStatusText());
        // Unlike insertConversation, the group flag here comes from the object itself.
        contentValues.put("isGroup", conv.getIsGroup());
        contentValues.put("phoneNumber", conv.getPhoneNumber());
        contentValues.put("phoneType", conv.getPhoneType());
        contentValues.put("unreadCount", conv.getUnreadCount());
        contentValues.put("readStatus", conv.getReadStatus());
        contentValues.put("creatorId", conv.getCreatorId());
        contentValues.put("firstDate",  conv.getFirstDate());

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("conversazioni", contentValues, "`id`=" + conv.conversationId, null);
    }
}
