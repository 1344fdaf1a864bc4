/*
 * EventBus event carrying a message written for the conversation with the given id, such as a
 * reply to a status.
 */
package f.industries.fakemessages.Utils;

import f.industries.fakemessages.WhatsappManager.Message;

public class MessageEvent {
    public final int conversationId;
    public final Message message;

    public MessageEvent(int conversationId, Message message) {
        this.conversationId = conversationId;
        this.message = message;
    }
}
