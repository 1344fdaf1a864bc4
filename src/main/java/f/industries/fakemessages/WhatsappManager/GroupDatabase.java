/*
 * Stores group members in one SQLite table, each row tying a member name and a name colour to a
 * group id. The convId column is read into GroupInfo.order; by the method note below it holds a
 * contact's conversation id in some groups and a member index in others. getGroupConversation
 * builds a GroupMembers keyed by row id, insertGroupMember and updateGroupMember write single
 * members, and rows are deleted by row id, by group id, or by conversation through
 * takeGroupsByConversation. Schema version 3 added the convId column.
 */
package f.industries.fakemessages.WhatsappManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import f.industries.fakemessages.Group.GroupInfo;
import f.industries.fakemessages.Group.GroupMembers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GroupDatabase extends SQLiteOpenHelper {

    private static GroupDatabase instance = null;

    public GroupDatabase(Context context) {
        super(
                context,
                "grouppiWA.db",     //Database Name
                null,           //Cursor Factory
                3);                //Database Version
    }

    public static synchronized GroupDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new GroupDatabase(context);
        }
        return instance;
    }

    /**
     * Deletes one member row by its row id; returns true if a row was removed.
     */
    public boolean deleteGroup(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.delete("gruppi", "`id`='" + id + "'", null) > 0;
    }

    /**
     * Removes every member of one group.
     */
    public boolean deleteGroupsByGroupId(int groupId) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.delete("gruppi", "`group_id`='" + groupId + "'", null) > 0;
    }

    /**
     * Returns a map from group_id to row id for rows with this convId in the given groups, and
     * then deletes those rows. Only groups whose convId holds a contact's conversation id (type 2)
     * may be given: the other groups keep a plain member index there.
     */
    public HashMap<Integer,Integer> takeGroupsByConversation(int convId, List<Integer> groupIds) {
        HashMap<Integer,Integer> groups = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Arguments follow the placeholders: convId first, then the group ids in list order;
        // convId 7 with groups [2, 5] gives {"7","2","5"} and the clause IN (?,?).
        String[] args = new String[groupIds.size() + 1];
        args[0] = String.valueOf(convId);
        for (int i = 0; i < groupIds.size(); i++) args[i + 1] = String.valueOf(groupIds.get(i));
        String where = "`convId` = ? AND `group_id` IN (" + TextUtils.join(",", Collections.nCopies(groupIds.size(), "?")) + ")";
        Cursor cursor = db.rawQuery("SELECT * FROM `gruppi` WHERE " + where, args);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                // The map keeps one row per group, so if a group has several rows with this
                // convId, the last one read replaces the earlier ids.
                groups.put(groupId, id);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The same clause and arguments are reused, so the rows deleted are the rows just read
        // into the map.
        db.delete("gruppi", where, args);
        db.close();
        return groups;
    }

    public GroupMembers getGroupConversation(int groupID) {
        GroupMembers members = new GroupMembers(groupID);
        SQLiteDatabase db = this.getReadableDatabase();
        // Members come back keyed by row id in the order SQLite returns them; the convId column is
        // passed as the member's order.
        Cursor cursor = db.rawQuery("SELECT * FROM `gruppi` WHERE `group_id`= " + groupID, null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String friendName = cursor.getString(cursor.getColumnIndex("friendName"));
                String nameColor = cursor.getString(cursor.getColumnIndex("nameColor"));
                int order = cursor.getInt(cursor.getColumnIndex("convId"));

                GroupInfo aggiunta = new GroupInfo(id, friendName, nameColor,order);
                members.members.put(id,aggiunta);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return members;
    }

    /**
     * Returns the new row id cast to int, or -1 if the insert fails.
     */
    public int insertGroupMember(int groupId, GroupInfo member) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("group_id", groupId);
        contentValues.put("friendName", member.name);
        contentValues.put("nameColor", member.color);
        contentValues.put("convId", member.order);

        return (int) this.getWritableDatabase().insert("gruppi", null, contentValues);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A member inserted without a colour gets '#ffffff', and one without convId gets 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `gruppi` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "`group_id` INTEGER, " +
                "`nameColor` VARCHAR  DEFAULT '#ffffff', " +
                "`friendName` VARCHAR, " +
                "`convId` INTEGER DEFAULT 0" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from version 1 or 2 adds convId, and existing members get 0.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE gruppi ADD COLUMN convId INTEGER DEFAULT 0;");
        }
    }

    /**
     * Updates by member.id; name, colour and order are rewritten, while group_id is left as it is.
     */
    public void updateGroupMember(GroupInfo member) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("friendName", member.name);
        contentValues.put("nameColor", member.color);
        contentValues.put("convId", member.order);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("gruppi", contentValues, "`id`=" + member.id, null);

    }
}
