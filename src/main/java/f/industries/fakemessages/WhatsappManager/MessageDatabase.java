/*
 * Persists chat messages in one SQLite table keyed by an autoincrement id and grouped by
 * conversationId, and rebuilds them as Message objects. onCreate builds the current table
 * directly, while onUpgrade adds columns and converts old rows version by version, so a file from
 * any earlier version ends up with every column the loader reads. loadConversation reads one
 * conversation and then links replies in memory by id. insertMessage and updateMessage write the
 * fields back, and one shared helper is kept in a static field.
 */
package f.industries.fakemessages.WhatsappManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import f.industries.fakemessages.Utils.Pair;

import java.util.ArrayList;

public class MessageDatabase extends SQLiteOpenHelper {

    private static MessageDatabase instance = null;



    public MessageDatabase(Context context) {
        // Version 6 must stay in step with the last block in onUpgrade; raising it without a
        // matching block leaves old files unchanged.
        super(context, "messaggiWhatsapp.db", null, 6);
    }

    public static synchronized MessageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // isStarred and replyTo default to 0, and a replyTo of 0 is read by loadConversation as no
        // reply.
        String sql = "CREATE TABLE IF NOT EXISTS `messaggiWA` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `conversationId` INTEGER, `message` VARCHAR, `picture` VARCHAR, `time` VARCHAR, `type` INTEGER, `readStatus` INTEGER, `messageType` INTEGER," +
                "`isStarred` INTEGER DEFAULT 0," +
                "`replyTo` INTEGER DEFAULT 0" +
                ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Blocks are cumulative: a version 1 file runs every block in order, while a version 4
        // file runs only the last two, since version 4 has no block of its own.
        if(oldVersion < 2) {
            db.execSQL("ALTER TABLE messaggiWA ADD COLUMN isAudio BOOLEAN;");

        }
        if(oldVersion < 3) {
            db.execSQL("ALTER TABLE messaggiWA ADD COLUMN messageType INTEGER;");
            // Order matters: every row starts as TEXT, then AUDIO, IMAGE and OTHER overwrite it in
            // turn, so a row with type below zero ends as OTHER even if it also had a picture.
            // isAudio is NULL on rows from version 1, so IMAGE takes every row that is not audio.
            db.execSQL("UPDATE messaggiWA SET messageType = " + Message.MessageType.TEXT.ordinal() + ";");
            db.execSQL("UPDATE messaggiWA SET messageType = " + Message.MessageType.AUDIO.ordinal() + " WHERE isAudio = 1;");
            db.execSQL("UPDATE messaggiWA SET messageType = " + Message.MessageType.IMAGE.ordinal() + " WHERE isAudio IS NOT 1 AND picture != '';");
            db.execSQL("UPDATE messaggiWA SET messageType = " + Message.MessageType.OTHER.ordinal() + " WHERE type < 0;");
            db.execSQL("UPDATE messaggiWA SET message = '' WHERE messageType = " + Message.MessageType.IMAGE.ordinal() + ";");
        }
        if(oldVersion < 5) {
            db.execSQL("ALTER TABLE messaggiWA ADD COLUMN isStarred INTEGER DEFAULT 0;");
        }
        if(oldVersion < 6) {
            db.execSQL("ALTER TABLE messaggiWA ADD COLUMN replyTo INTEGER DEFAULT 0;");
        }
    }

    /**
     * Left empty so that opening a file with a newer version does nothing, instead of the default
     * behaviour of throwing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean deleteMessage(int messageId) {
        return   getReadableDatabase().delete("messaggiWA", "`id`='" + messageId + "'", null) > 0;
    }

    public boolean deleteByConversation(int conversationId) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "`conversationId`='" + conversationId + "'";
        // Returns true when at least one message of the conversation was removed.
        return db.delete("messaggiWA",  sql, null)
                > 0;
    }

    /**
     * Removes only rows of this conversation whose type equals the given value; both values are
     * passed as bound arguments.
     */
    public boolean deleteByType(int conversationId, int type) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "`conversationId`=? AND `type`=?";
        return db.delete("messaggiWA",  sql, new String[]{String.valueOf(conversationId), String.valueOf(type)})
                > 0;
    }

    /**
     * Resets the reply link of message id to 0, the value loadConversation treats as no reply.
     */
    public void clearReplyTo(int id) {
        String query = "UPDATE messaggiWA SET replyTo = '0' WHERE id = '" + id + "';";

        getWritableDatabase().execSQL(query);
    }

    /**
     * Returns the conversation's messages in the order the query yields them, paired with the
     * largest type value seen, starting from 1. For example, types 0, 1 and 3 give 3, while rows
     * whose types are all 0 or negative give 1.
     */
    public Pair<ArrayList<Message>, Integer> loadConversation(int conversationId) {


        ArrayList<Message> output = new ArrayList<>();
        SparseArray<Message> id2OriginalMsg = new SparseArray<>();
        int lastId = 1;
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT * FROM `messaggiWA` WHERE `conversationId`=" + conversationId;

        Cursor cs = db.rawQuery(query, null);

        if (cs.moveToFirst()) {
            do {

                int id = cs.getInt(cs.getColumnIndex("id"));
                String text = cs.getString(cs.getColumnIndex("message"));
                String picture = cs.getString(cs.getColumnIndex("picture"));
                String time = cs.getString(cs.getColumnIndex("time"));
                int type = cs.getInt(cs.getColumnIndex("type"));
                int readStatus = cs.getInt(cs.getColumnIndex("readStatus"));
                int messageType = cs.getInt(cs.getColumnIndex("messageType"));

                boolean isStarred = cs.getInt(cs.getColumnIndex("isStarred")) != 0;

                int replyTo = cs.getInt(cs.getColumnIndex("replyTo"));
                // A NULL messageType reads as 0 and so becomes TEXT; a number beyond the enum's
                // constants throws.
                Message message = new Message(Message.MessageType.values()[messageType]);
                message.setMessageId(id);
                message.setMessage(text);
                message.setPicture(picture);
                message.setTime(time);
                message.setType(type);
                message.setReadStatus(readStatus);
                message.setStarred(isStarred);
                message.setReplyTo(replyTo);

                output.add(message);
                id2OriginalMsg.put(id, message);

                if(type > lastId)
                    lastId = type;

            } while (cs.moveToNext());
        }
        cs.close();
        db.close();

        // Load replies
        for(int i = 0; i < id2OriginalMsg.size(); i++) {
            Message message = id2OriginalMsg.get(id2OriginalMsg.keyAt(i));
            if(message.getReplyTo() > 0) {
                Message replyTarget = id2OriginalMsg.get(message.getReplyTo());
                if(replyTarget != null) {
                    message.setReplyTarget(replyTarget);
                }
            }
        }
        id2OriginalMsg.clear();

        return new Pair<>(output, lastId);

    }
    /**
     * Returns the new row id, or -1 on failure; the time stored is the raw HH:mm text from
     * getTime(true).
     */
    public long insertMessage(int conversationId, Message message) {

        ContentValues cv = new ContentValues();
        cv.put("conversationId", conversationId);
        cv.put("message", message.getMessage());
        cv.put("picture", message.getPicture());
        cv.put("time", message.getTime(true));
        cv.put("type", message.getType());
        cv.put("readStatus", message.getReadStatus());
        cv.put("messageType", message.messageType.ordinal());
        cv.put("isStarred", message.isStarred() ? 1 : 0);
        cv.put("replyTo", message.getReplyTo());
        SQLiteDatabase db = getWritableDatabase();
        return db.insert("messaggiWA", null, cv);
    }

    /**
     * Sets the same read status on every message of the conversation at once.
     */
    public void updateReadStatus(int conversationId, int statusValue) {
        ContentValues cv = new ContentValues();
        cv.put("readStatus", statusValue);
        String selection = "`conversationId`=" + conversationId;
        SQLiteDatabase db = getWritableDatabase();
        db.update("messaggiWA", cv, selection, null);

    }

    /**
     * Rewrites the row with messageId but leaves its picture and messageType as they were.
     */
    public void updateMessage(int messageId, int convId, String message, String time, int type, int readStatus, boolean isStarred, int replyTo) {
        ContentValues cv = new ContentValues();
        cv.put("conversationId", convId);
        cv.put("message", message);
        cv.put("time", time);
        cv.put("type", type);
        cv.put("readStatus", readStatus);
        cv.put("isStarred", isStarred ? 1 : 0);
        cv.put("replyTo", replyTo);
        String selection = "`id`=" + messageId;
        getWritableDatabase().update("messaggiWA", cv, selection, null);
    }



}
