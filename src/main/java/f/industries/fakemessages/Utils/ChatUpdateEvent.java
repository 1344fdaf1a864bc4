/*
 * EventBus event about the chat list. ON_HOME is posted sticky while the home list is shown;
 * NEW_MESSAGE tells it that a message was added to the conversation with the given id.
 */
package f.industries.fakemessages.Utils;

public class ChatUpdateEvent {
    public enum ChatUpdateType {
        ON_HOME,
        NEW_MESSAGE
    }

    private final ChatUpdateType type;
    private final int conversationId;

    public ChatUpdateEvent(ChatUpdateType type) {
        this(type, -1);
    }

    public ChatUpdateEvent(ChatUpdateType type, int conversationId) {
        this.type = type;
        this.conversationId = conversationId;
    }

    public ChatUpdateType getType() {
        return type;
    }

    /** -1 when the event names no conversation **/
    public int getConversationId() {
        return conversationId;
    }
}
