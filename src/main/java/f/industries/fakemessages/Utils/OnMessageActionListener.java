/*
 * Single-method callback that hands a Conversation and an int tag to its implementer.
 */
package f.industries.fakemessages.Utils;

import f.industries.fakemessages.WhatsappManager.Conversation;

/**
 * Listener notified with a conversation and an associated int value.
 */
public interface OnMessageActionListener {
    void onMessageAction(Conversation conversation, int messageTag);
}
