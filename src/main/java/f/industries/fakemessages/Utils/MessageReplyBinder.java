/*
 * Fills the quoted-reply block of a message bubble, either for a replied-to message or for a
 * status. The two entry points find the reply views in itemView and pass them to bindReplyViews or
 * bindStatusReply. Each of those shows the block, calls setReplyAuthor for the name line and color
 * bar, then calls bindReplyMedia for the type icon, preview and caption. Exactly one of message
 * and status is passed down as non-null, and that choice selects every branch below. Views are
 * only updated here, so a value set for one reply stays on a reused view unless a later branch
 * overwrites it.
 */
package f.industries.fakemessages.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.Group.GroupInfo;
import f.industries.fakemessages.Group.GroupMembers;
import f.industries.fakemessages.Utils.transformations.CornerTransformation;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.Message.MessageType;
import f.industries.fakemessages.WhatsappManager.Sta.StatusEntry;
import f.industries.fakewhats.R;

import java.util.HashMap;

/**
 * This Class is used to Bind data from Messages or Statuses in Replies
 */
public class MessageReplyBinder {
    /**
     *
     * @param message View message to draw
     * @param conversation view messages parent conversation
     * @param currentMembers If conversation is a group, current members list
     * @param context view context
     * @param itemView the view containing the reply layout
     * @param allConversations reference to the Hash Map containing all conversations
     */
    public static void bindReplyMessage(Message message, Conversation conversation, GroupMembers currentMembers,
                                        Context context, View itemView, HashMap<Integer, Conversation> allConversations,
                                        ViewGroup parentView) {
        // A null itemView makes the call a no-op; the views found below are used without null
        // checks, so the layout must contain them all.
        if (itemView == null) // safeguard to prevent crashes
            return;

        LinearLayout replyLayout = (LinearLayout) itemView.findViewById(R.id.lytReply);
        View replyViewColor = (View) itemView.findViewById(R.id.replyViewColor);
        EmojiTextView replyFriendName = (EmojiTextView) itemView.findViewById(R.id.replyFriendName);
        EmojiTextView replyMessage = (EmojiTextView) itemView.findViewById(R.id.replyMessage);
        ImageView replyType = (ImageView) itemView.findViewById(R.id.replyType);
        ImageView replyPreview = (ImageView) itemView.findViewById(R.id.replyPreview);

        // The located views are passed on, so both entry points share the same binding logic.
        bindReplyViews(message, conversation, currentMembers, context, itemView, allConversations, parentView, replyLayout,
                replyViewColor, replyFriendName, replyMessage, replyType, replyPreview);
    }

    /**
     *
     * @param statusFileName the path of the status image
     * @param conversation the conversation of the activity
     * @param context activity context
     * @param itemView the View of the current layout of the message
     * @param allConversations reference to the Hash Map containing all conversations
     * @param parentView ViewGroup of the layout of the message
     */
    public static void bindReplyText(String statusFileName, Conversation conversation, GroupMembers currentMembers, Context context,
                                     View itemView, HashMap<Integer, Conversation> allConversations, ViewGroup parentView) {
        if (itemView == null) //safeguard to prevent crashes
            return;

        LinearLayout replyLayout = (LinearLayout) itemView.findViewById(R.id.lytReply);
        View replyViewColor = (View) itemView.findViewById(R.id.replyViewColor);
        EmojiTextView replyFriendName = (EmojiTextView) itemView.findViewById(R.id.replyFriendName);
        EmojiTextView replyMessage = (EmojiTextView) itemView.findViewById(R.id.replyMessage);
        ImageView replyType = (ImageView) itemView.findViewById(R.id.replyType);
        ImageView replyPreview = (ImageView) itemView.findViewById(R.id.replyPreview);

        // The path is wrapped in a new StatusEntry that carries only the image path, so the status
        // branch can reuse bindStatusReply; currentMembers and allConversations are not used on
        // this path.
        StatusEntry fakeStatus = new StatusEntry();
        fakeStatus.setImagePath(statusFileName);
        bindStatusReply(fakeStatus, context, conversation, itemView, parentView, replyLayout, replyViewColor, replyFriendName,
                replyMessage, replyType, replyPreview);
    }

    /**
     * Shows the reply layout and binds author and content of a replied message
     */
    public static void bindReplyViews(Message message, Conversation conversation, GroupMembers currentMembers, Context context,
                                      View itemView, HashMap<Integer, Conversation> allConversations, ViewGroup parentView,
                                      LinearLayout replyLayout, View replyViewColor, EmojiTextView replyFriendName,
                                      EmojiTextView replyMessage, ImageView replyType, ImageView replyPreview) {

        replyLayout.setVisibility(View.VISIBLE);
        // status is null here, so setReplyAuthor takes its message branch and bindReplyMedia picks
        // the caption from the message type.
        setReplyAuthor(context, message, null, conversation, replyFriendName, replyViewColor,
                allConversations, currentMembers);
        bindReplyMedia(message, null, context, itemView, parentView, replyLayout, replyMessage,
                replyType, replyPreview);
    }

    /**
     * Internal method that is the equivalent of the bindReplyViews() method for statuses instead of messages
     */
    public static void bindStatusReply(StatusEntry status, Context context, Conversation conversation, View itemView,
                                       ViewGroup parentView, LinearLayout replyLayout, View replyViewColor,
                                       EmojiTextView replyFriendName, EmojiTextView replyMessage,
                                       ImageView replyType, ImageView replyPreview) {
        replyLayout.setVisibility(View.VISIBLE);
        // message, allConversations and currentMembers are all null, so only the status branch of
        // setReplyAuthor runs, and it needs none of them.
        setReplyAuthor(context, null, status, conversation, replyFriendName, replyViewColor, null, null);
        bindReplyMedia(null, status, context, itemView, parentView, replyLayout, replyMessage,
                replyType, replyPreview);

    }

    /**
     * Bind data to the top part of the bubble, that is, name and color of the author
     */
    public static void setReplyAuthor(Context context, Message message, StatusEntry status,
                                      Conversation conversation, EmojiTextView replyFriendName,
                                      View replyViewColor, HashMap<Integer, Conversation> allConversations,
                                      GroupMembers currentMembers) {
        // status is checked first, so it wins if both are given; if both are null, nothing
        // changes.
        if (status != null) {
            // The name reads as the conversation's friend name, a filled circle, then the
            // localized status label, all shown in purple.
            replyFriendName.setText(conversation.getFriendName() + " \u25cf " + context.getString(R.string.menu_status));
            setGradientColor(replyViewColor, context, R.color.md_purple_500);
            replyFriendName.setTextColor(ContextCompat.getColor(context, R.color.md_purple_500));
        } else if (message != null) {
            // A type of 0 marks the message as the user's own; in a group, any other type is used
            // as the key for the member lookup in currentMembers.
            if (message.getType() == 0) {
                replyFriendName.setText(context.getString(R.string.you));
                setGradientColor(replyViewColor, context, R.color.colorAccent);
                replyFriendName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            } else if (conversation.isGroup() && currentMembers != null) {
                GroupInfo member = currentMembers.getMember(message.getType());

                if (member != null) {
                    // When getIsGroup() is 2, the display name comes from the conversation whose
                    // map key is member.order; otherwise it comes from member.name.
                    if (conversation.getIsGroup() == 2) {
                        if (allConversations.containsKey(member.order))
                            replyFriendName.setText(allConversations.get(member.order).getFriendName());
                        else
                            replyFriendName.setText("NOT FOUND!");
                    } else {
                        replyFriendName.setText(member.name);
                    }
                    // The member color tints the bar's GradientDrawable, as setGradientColor does,
                    // so the bar keeps its shape and later binds can recolor it.
                    Drawable bar = replyViewColor.getBackground();
                    if (bar instanceof GradientDrawable) {
                        ((GradientDrawable) bar.mutate()).setColor(member.getColorInt());
                    }
                    replyFriendName.setTextColor(member.getColorInt());
                } else {
                    // With no matching member, only the name text changes; the bar and text colors
                    // keep whatever they held before.
                    replyFriendName.setText("NOT FOUND!");
                }
            } else {
                replyFriendName.setText(conversation.getFriendName());
                setGradientColor(replyViewColor, context, R.color.md_purple_500);
                replyFriendName.setTextColor(ContextCompat.getColor(context, R.color.md_purple_500));
            }
        }
    }

    /**
     * Bind data to the bottom part of the bubble, showing contextually Type, Caption or Media Preview
     */
    public static void bindReplyMedia(Message message, StatusEntry status, Context context, View itemView,
                                      ViewGroup parentView, LinearLayout replyLayout, EmojiTextView replyMessage,
                                      ImageView replyType, ImageView replyPreview) {
        // A preview is loaded for any status and for image or video messages; every other case
        // hides both the type icon and the preview.
        if ((status != null || (message != null && (message.messageType == MessageType.IMAGE ||
                message.messageType == MessageType.VIDEO)))) {
            replyType.setVisibility(View.VISIBLE);
            replyPreview.setVisibility(View.VISIBLE);

            // Status entries use their image path and messages use their picture; thumbnail(0.1f)
            // first shows a copy at a tenth of the size while the full image loads.
            Glide.with(context)
                    .load(status != null ? status.getImagePath() : message.getPicture())
                    .apply(new RequestOptions()
                            .apply(new RequestOptions()
                                    .transforms(new Transformation[]{
                                            new com.bumptech.glide.load.resource.bitmap.CenterCrop(context),
                                            new CornerTransformation(context, 6, 0, CornerTransformation.Side.RIGHT)
                                    }))
                    ).thumbnail(0.1f)
                    .into(replyPreview);
        } else {
            replyType.setVisibility(View.GONE);
            replyPreview.setVisibility(View.GONE);
        }

        // The video check comes before the status test, so a video message never reaches the photo
        // branch.
        if (message != null && message.messageType == MessageType.VIDEO) {
            // Opaque gray tint for the camcorder icon; the later branches clear it so that a
            // reused view does not keep it.
            replyType.setColorFilter(Color.argb(255, 125, 132, 136));
            Glide.with(context)
                    .load(R.drawable.ic_videocam_black_24dp)
                    .thumbnail(0.5f)
                    .apply(new RequestOptions().dontAnimate())
                    .into(replyType);

            // The localized word is joined to " (%s)" before formatting, and the message text
            // fills %s; for text "0:42" the caption is the video label followed by " (0:42)".
            replyMessage.setText(String.format(context.getString(R.string.video) + " (%s)", message.getMessage()));
        } else if (status != null || (message != null && message.messageType == MessageType.IMAGE)) {
            replyType.clearColorFilter();
            Glide.with(context)
                    .load(R.drawable.camera)
                    .thumbnail(0.5f)
                    .apply(new RequestOptions().dontAnimate())
                    .into(replyType);

            replyMessage.setText(R.string.photo);
        } else if (message != null && message.isAudio()) {
            // Made visible again because the first block hid the type icon for non-media messages;
            // the preview stays hidden.
            replyType.setVisibility(View.VISIBLE);
            replyType.clearColorFilter();
            Glide.with(context)
                    .load(R.drawable.microfono_bianco)
                    .thumbnail(0.5f)
                    .apply(new RequestOptions().dontAnimate())
                    .into(replyType);

            replyMessage.setText(String.format(context.getString(R.string.audio) + " (%s)", message.getMessage()));

            // adjustReplyLayout runs for audio, text and the fallback, but not for images, videos
            // or statuses.
            adjustReplyLayout(parentView, itemView, replyLayout, context);
        } else if (message != null) {
            // Plain text messages show only their text; the type icon and preview were already
            // hidden above.
            replyMessage.setText(message.getMessage());
            adjustReplyLayout(parentView, itemView, replyLayout, context);
        } else {
            // Reached only when message and status are both null.
            replyMessage.setText("WAT");
            adjustReplyLayout(parentView, itemView, replyLayout, context);
        }
    }

    /**
     * Hook for adjusting the reply layout; currently does nothing
     */
    public static void adjustReplyLayout(ViewGroup parentView, View itemView, LinearLayout replyLayout,
                                         Context context) {
    }

    /**
     * Set a new color to the view background if it is a GradientDrawable
     */
    private static void setGradientColor(View view, Context context, int colorRes) {
        // Backgrounds of any other kind are left untouched, so the color is not applied to them.
        // mutate() gives this view its own state, so the color does not spread to other bars.
        Drawable drawable = view.getBackground();
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable.mutate()).setColor(ContextCompat.getColor(context, colorRes));
        }
    }
}
