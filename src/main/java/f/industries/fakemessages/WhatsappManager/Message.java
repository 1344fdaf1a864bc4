/*
 * Holds one chat message as a Serializable object with its text, optional picture, time, integer
 * type, read status, kind, star flag and reply link. On construction the time is set to the
 * current clock as an HH:mm string. getTime(true) returns that string raw for storage, while
 * getTime(false) converts it to a 12-hour form for display. A reply link has two parts: replyTo
 * holds the target's row id, and replyTarget holds the resolved object that MessageDatabase fills
 * in after loading.
 */
package f.industries.fakemessages.WhatsappManager;

import android.content.Context;

import f.industries.fakewhats.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Message implements Serializable {

    public String message;
    private String time;
    public int type = 0;
    public int readStatus = 0;
    public MessageType messageType = MessageType.TEXT;

    private boolean starred = false;
    private int replyTo = 0;
    /**
     * Not transient, so serializing a message also writes the message it replies to.
     */
    private Message replyTarget = null;

    /**
     * Constants are stored and migrated by ordinal, so inserting or reordering them would change
     * the meaning of rows already in the database.
     */
    public enum MessageType {
        TEXT, IMAGE, AUDIO, VIDEO, OTHER, CUSTOM_AUDIO, GIF;
    }


    public String picture;
    private int messageId;

    public Message(MessageType messageType) {
        Calendar cal = Calendar.getInstance();
        int hour= cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // Pads both parts to two digits, for example 9:05 gives "09:05", which matches the HH:mm
        // pattern getTime parses.
        String sHour = hour < 10 ? "0" + hour : "" + hour;
        String sMinute = minute < 10 ? "0" + minute : "" + minute;

        time = sHour + ":" + sMinute;
        this.messageType = messageType;

    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public String getPicture() { return picture; }

    public int getReadStatus() {
        return readStatus;
    }

    public String getTime(boolean forDB) {
        // Stored value is returned unchanged for the database
        if(forDB)
            return time;

        // Display
        String finalTime = time;

        try {
            // Both formatters use the default locale, so the am/pm marker text depends on it.
            SimpleDateFormat smdf = new SimpleDateFormat("HH:mm");

            // The desired format of date
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");

            // Parsing the date
            Date date = smdf.parse(time);

            // Formatting the date
            finalTime = formatter.format(date);
            // For example "14:05" formats to "02:05 PM" and becomes "2:05 PM"; "--:--" fails to
            // parse and is returned unchanged.
            if(finalTime.startsWith("0"))
                finalTime = finalTime.substring(1);

            // Some locales print the marker in lower case; these replacements turn it into upper
            // case.
            finalTime = finalTime.replace("am", "AM");
            finalTime = finalTime.replace("pm", "PM");

        } catch(Exception e) {
            // Do nothing, we'll return raw time
        }

        return finalTime;

    }


    public int getType() {
        return type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPicture(String picture) { this.picture = picture; }

    public void setReadStatus(int readStatus) { this.readStatus = readStatus; }

    public void setType(int type) {
        this.type = type;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isAudio() {
        return messageType == MessageType.AUDIO || messageType == MessageType.CUSTOM_AUDIO;
    }


    /**
     * Placeholder shown when there are no messages. Its "--:--" time cannot be parsed by
     * getTime(false), so it is displayed as is.
     */
    public static Message createEmptyMessage(Context ctx) {
        Message msg = new Message(MessageType.TEXT);
        msg.setMessage(ctx.getString(R.string.no_messages));
        msg.setType(1);
        msg.setTime("--:--");
        return msg;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public int getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(int replyTo) {
        this.replyTo = replyTo;
    }

    public Message getReplyTarget() {
        return replyTarget;
    }

    public void setReplyTarget(Message replyTarget) {
        this.replyTarget = replyTarget;
    }
}
