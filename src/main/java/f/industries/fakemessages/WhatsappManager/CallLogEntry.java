/*
 * Plain data holder for one call-log row plus its linked conversation; eventCount starts at 1 and
 * direction is saved by ordinal.
 */
package f.industries.fakemessages.WhatsappManager;

import java.util.Calendar;

public class CallLogEntry {
    public int id;
    public int convId;
    public Conversation conversation;
    public String callDuration;
    public CallDirection direction;
    public boolean isMissed;
    public Calendar callTime;
    public int eventCount =1;
    public enum CallDirection {
        INCOMING,
        OUTGOING
    }
}
