/*
 * Serializable model of one posted status: the contact it belongs to (as both an id and a
 * Conversation), the stored image path, the time it was posted, the viewers in seenBy and its
 * row id in the store. The edit activities read and write it through plain getters and setters,
 * and formatTime turns the stored Calendar into the clock text shown for the status.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import f.industries.fakemessages.WhatsappManager.Conversation;

public class StatusEntry implements Serializable {

    public boolean selected = false;
    private int contactId;
    private Conversation contact;
    /**
     * The status's row id in the store.
     */
    private int id;
    private String imagePath;

    private Calendar date;

    /**
     * Order key set by the callers from StatusUtils.toSortKey; not stored.
     */
    public transient int sortKey;

    /**
     * Starts as an empty list rather than null, so callers can iterate and add to it right after
     * construction.
     */
    private ArrayList<StatusItem> seenBy = new ArrayList<>();

    public ArrayList<StatusItem> getSeenBy() {
        return seenBy;
    }

    public void setSeenBy(ArrayList<StatusItem> seenBy) {
        this.seenBy = seenBy;
    }

    public Conversation getContact() {
        return contact;
    }

    public void setContact(Conversation contact) {
        this.contact = contact;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    /**
     * Returns "00:00" when formatting throws, for example when date was never set. In 12-hour mode
     * a leading zero is dropped, so 09:05 PM becomes "9:05 PM"; the AM/PM marker follows the
     * default locale.
     */
    public String formatTime(boolean is24Hour) {

        DateFormat timeFormat;
        String timeText = "00:00";

        if (is24Hour) {
            try {
                timeText = new SimpleDateFormat("HH:mm").format(date.getTime());
            } catch (Exception e) {
            }
        } else {
            try {
                timeFormat = new SimpleDateFormat("hh:mm a");
                timeText = timeFormat.format(date.getTime());
                if (timeText.startsWith("0")) {
                    timeText = timeText.substring(1);
                }
            } catch (Exception e) {
                timeText = "00:00";
            }
        }

        return timeText;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Read state (0..2) given to a reply to this status; nothing sets another, so it is read.
     */
    public int getReadStatus() {
        return 2;
    }
}
