/*
 * Carries one scheduled call or message, with its database id, conversation, trigger, time and
 * text, and flattens it into a Parcel for intents and alarm extras. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order.
 */
package f.industries.fakemessages.Schedule;

import android.os.Parcel;
import android.os.Parcelable;

import f.industries.fakemessages.WhatsappManager.Conversation;

import java.util.Calendar;

public class ScheduledEvent implements Parcelable {

    public enum EventType {
        MESSAGE, CALL
    }

    public enum TriggerType {
        TIME, MESSAGE
    }

    public int id;
    public int conversationId;
    public TriggerType triggerType;
    public EventType type;
    public Calendar time;
    public String text;
    public Conversation conversation;

    public ScheduledEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(conversationId);
        // Enums travel as ordinals, with −1 for null. Reordering or inserting constants therefore
        // changes the meaning of events already marshalled into pending alarms.
        dest.writeInt(triggerType == null ? -1 : triggerType.ordinal());
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeSerializable(time);
        dest.writeString(text);
        dest.writeSerializable(this.conversation);
    }

    public static final Creator<ScheduledEvent> CREATOR = new Creator<ScheduledEvent>() {
        @Override
        public ScheduledEvent createFromParcel(Parcel source) {
            return new ScheduledEvent(source);
        }

        @Override
        public ScheduledEvent[] newArray(int size) {
            return new ScheduledEvent[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a −1 ordinal restores null.
     */
    protected ScheduledEvent(Parcel in) {
        this.id = in.readInt();
        this.conversationId = in.readInt();
        int triggerTypeTmp = in.readInt();
        this.triggerType = triggerTypeTmp == -1 ? null : TriggerType.values()[triggerTypeTmp];
        int typeTmp = in.readInt();
        this.type = typeTmp == -1 ? null : EventType.values()[typeTmp];
        this.time = (Calendar) in.readSerializable();
        this.text = in.readString();
        this.conversation = (Conversation) in.readSerializable();
    }

}
