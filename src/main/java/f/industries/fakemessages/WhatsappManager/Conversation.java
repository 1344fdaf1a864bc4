/*
 * Holds one chat's contact details, message list and display state, and is Serializable so it can
 * travel in a Bundle, as QuickContactInfo reads it. Defaults for the name, last-seen text, number
 * and number type come from string resources through MainActivity.appContext, so that context must
 * be set before any instance is built. ConversationDatabase fills it through the setters when
 * loading and reads it through the getters when saving. The last-seen text is shown either as
 * stored or as a time of day placed in a today or yesterday phrase.
 */
package f.industries.fakemessages.WhatsappManager;

import android.content.Context;

import f.industries.fakemessages.MainActivity;
import f.industries.fakewhats.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Conversation implements Serializable {
    /**
     * These initializers run on every construction, including when ConversationDatabase builds an
     * object that it then overwrites with setters.
     */
    public String friendName = MainActivity.appContext.getString(R.string.default_user_name);
    private String lastSeen = MainActivity.appContext.getString(R.string.default_last_seen);
    public String userPictureUrl;
    public String backgroundImageUrl;
    /**
     * May be null; getLastMessage handles both null and empty.
     */
    public ArrayList<Message> messages;
    /**
     * Boxed and null until set from the database row id.
     */
    public Integer conversationId;
    public String statusDate = "";
    public String statusText = "";
    public int isGroupFlag = 0;
    public String phoneNumber = MainActivity.appContext.getString(R.string.default_number);
    public String phoneType = MainActivity.appContext.getString(R.string.default_number_type);
    public int groupId = 1;

    private int unreadCount = 0;
    private int readStatus = 0;
    /**
     * False means lastSeen is shown as stored; true means lastSeen is an HH:mm time that
     * getLastSeenText wraps in a today or yesterday phrase.
     */
    private boolean lastSeenType = false;
    /**
     * -1 matches the column default in ConversationDatabase.
     */
    private int creatorId=-1;
    private String firstDate;

    public String getFirstDate() {
        return firstDate;
    }

    public void setFirstDate(String firstDate) {
        this.firstDate = firstDate;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    private boolean isUnknown = false;

    public boolean isUnknown() {
        return isUnknown;
    }

    public void setUnknown(boolean unknown) {
        isUnknown = unknown;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getFriendName() {
        return friendName;
    }

    /**
     * The last list element is taken as the newest message; a null or empty list gives a fresh
     * placeholder from Message.createEmptyMessage.
     */
    public Message getLastMessage(Context context) {
        if (messages == null)
            return Message.createEmptyMessage(context);
        else
        if (messages.size() == 0)
            return Message.createEmptyMessage(context);
        else
            return messages.get(messages.size() - 1);
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public String getLastSeenText(Context context)
    {
        String text="";
        if (!lastSeenType)
            text =lastSeen;
        else {
            boolean isYesterday = false;
            try {
                // Both the stored time and the current time are reduced to HH:mm, so only times of
                // day are compared: with now 09:15 and lastSeen 22:40, 09:15 is before 22:40,
                // which is read as yesterday.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                Date date = formatter.parse(lastSeen);
                // If parsing throws, isYesterday stays false and the today phrase is used.
                isYesterday = formatter.parse(formatter.format(Calendar.getInstance().getTime())).before(date);
            } catch (Exception e) {
            }
            // The raw lastSeen string is the single argument put into the chosen resource format.
            text = isYesterday?
                    String.format(context.getString(R.string.last_seen_yesterday),lastSeen):
                    String.format(context.getString(R.string.last_seen_today),lastSeen);
            }

        return text;
    }
    public ArrayList<Message> getMessages() {
        return messages;
    }

    public String getUserPictureUrl() {
        return userPictureUrl;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public int getIsGroup() {
        return isGroupFlag;
    }

    /**
     * Any positive flag counts as a group, not only 1.
     */
    public boolean isGroup() {
        return isGroupFlag > 0;
    }

    public void setIsGroup(int val) {
        isGroupFlag = val;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    /**
     * The boolean is stored in lastSeenType, so true selects the time-based branch of
     * getLastSeenText.
     */
    public void setLastSeen(String lastSeen, boolean isToday) {
        this.lastSeen = lastSeen;
        this.lastSeenType = isToday;
    }
    public boolean isLastSeenType()
    {
        return lastSeenType;
    }

    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    public void setUserPictureUrl(String userPictureUrl) {
        this.userPictureUrl = userPictureUrl;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
