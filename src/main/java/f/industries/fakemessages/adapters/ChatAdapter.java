/*
 * Fills each row of a conversation list from a Conversation: the friend's name, an unread-count
 * badge, a preview of the last message with a media icon and read ticks, and a round avatar.
 * getView runs once per visible row and reuses a recycled row view when one is passed in, so its
 * branches reset the visibility and tint that an earlier item may have left behind. A listener set
 * through setClickListener receives avatar taps. Those taps are wired only when
 * MainActivity.betaEnabled is on and the conversation is not a group.
 */
package f.industries.fakemessages.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.MainActivity;
import f.industries.fakemessages.Utils.OnMessageActionListener;
import f.industries.fakemessages.Utils.transformations.CircleTransform;
import f.industries.fakewhats.R;

import java.io.File;
import java.util.ArrayList;

import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.Message;

public class ChatAdapter extends ArrayAdapter {
    Context context;
    /**
     * The same list object handed to the superclass; getItemAt reads from it by position.
     */
    ArrayList<Conversation> items;
    /**
     * Read once from the system setting in the constructor and then used to format every
     * last-message time.
     */
    boolean is24Hour;
    /**
     * When true, rows show the conversation's status text and phone type instead of the last
     * message.
     */
    private boolean showAlternate;
    /**
     * Optional; avatar taps do nothing while it is null.
     */
    private OnMessageActionListener clickListener;

    /**
     * Delegates to getItemAt, so callers get the Conversation at that position in items.
     */
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ChatAdapter(Context context, ArrayList<Conversation> objects) {
        super(context, 0, objects);
        this.context = context;
        this.items = objects;

        this.is24Hour = DateFormat.is24HourFormat(this.context);
    }

    public void setClickListener(OnMessageActionListener listener) {
        this.clickListener = listener;
    }

    public Conversation getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.conversazioni_row, parent, false);
        }
        final Conversation c = getItemAt(position);

        EmojiTextView chatNome = (EmojiTextView) convertView.findViewById(R.id.txtConvNome);
        EmojiTextView chatUltimaChat = (EmojiTextView) convertView.findViewById(R.id.txtConvUltimaChat);
        TextView chatOra = (TextView) convertView.findViewById(R.id.txtConvUltimaChatOrario);
        TextView txtUnreadCount = (TextView) convertView.findViewById(R.id.txtUnreadCount);

        ImageView statusIcon = (ImageView) convertView.findViewById(R.id.stato_lettura);
        ImageView icona_messaggio = (ImageView) convertView.findViewById(R.id.icona_messaggio);
        ImageView imgCallIcon = (ImageView) convertView.findViewById(R.id.imgCall);
        imgCallIcon.setVisibility(View.INVISIBLE);

        // Emoji are drawn at 1.3 times the text size, truncated to an int; a 40 px font gives 52
        // px emoji.
        chatNome.setEmojiSize((int) (chatNome.getTextSize() * 1.3));
        chatUltimaChat.setEmojiSize((int) (chatUltimaChat.getTextSize() * 1.3));
        chatNome.setText(c.getFriendName());

        // A count of zero or below hides the badge and uses the normal time color; a count of 3
        // shows the badge text 3 and turns the time green.
        if (c.getUnreadCount() < 1) {
            txtUnreadCount.setVisibility(View.GONE);
            chatOra.setTextColor(ContextCompat.getColor(context, R.color.ultima_chat_orario));
        } else {
            txtUnreadCount.setVisibility(View.VISIBLE);
            txtUnreadCount.setText(Integer.toString(c.getUnreadCount()));
            chatOra.setTextColor(ContextCompat.getColor(context, R.color.md_green_300));
        }

        // In alternate mode no last message is fetched, so the icons and ticks fall to the else
        // branch and the status text is written further down.
        Message lastMsg = showAlternate ? null : c.getLastMessage(getContext());

        if (lastMsg != null) {
            chatUltimaChat.setText(lastMsg.getMessage());
            chatOra.setText(lastMsg.getTime(is24Hour));

            if (lastMsg.isAudio()) {
                icona_messaggio.setVisibility(View.VISIBLE);
                // The icon view is shared by every message kind, so each branch clears or sets the
                // tint that a previously bound row may have left.
                icona_messaggio.clearColorFilter();
                icona_messaggio.setImageResource(R.drawable.microfono_bianco);
            } else if(lastMsg.messageType == Message.MessageType.IMAGE) {
                icona_messaggio.setVisibility(View.VISIBLE);
                icona_messaggio.clearColorFilter();
                icona_messaggio.setImageResource(R.drawable.camera);

                // Image messages replace the message text with the localized image label.
                chatUltimaChat.setText(this.context.getString(R.string.image));
            } else if(lastMsg.messageType == Message.MessageType.VIDEO) {
                icona_messaggio.setVisibility(View.VISIBLE);
                icona_messaggio.setColorFilter(Color.argb(255, 125, 132, 136));
                icona_messaggio.setImageResource(R.drawable.ic_videocam_black_24dp);
            } else {
                icona_messaggio.setVisibility(View.GONE);
            }

            // A type above zero hides the ticks; otherwise read status 0 picks v_1_gray, 1 picks
            // v_2_gray and any other value picks v_2_blues.
            if (lastMsg.getType() > 0) {
                statusIcon.setVisibility(View.GONE);
            } else {
                statusIcon.setVisibility(View.VISIBLE);
                if (lastMsg.getReadStatus() == 0) {
                    statusIcon.setImageResource(R.drawable.v_1_gray);
                } else if (lastMsg.getReadStatus() == 1) {
                    statusIcon.setImageResource(R.drawable.v_2_gray);
                } else {
                    statusIcon.setImageResource(R.drawable.v_2_blues);
                }
            }
        } else {
            // Without a last message, both icons are hidden.
            statusIcon.setVisibility(View.GONE);
            icona_messaggio.setVisibility(View.GONE);
        }

        // Runs after the message block, so these values overwrite the preview and the time.
        if (showAlternate) {
            chatUltimaChat.setText(c.statusText);
            chatOra.setText(c.phoneType);
            chatOra.setAllCaps(true);
        }

        ImageView conversationBoxAvatar = (ImageView) convertView.findViewById(R.id.imgConvFoto);

        // setOnClickListener makes the view clickable, so both are cleared first; without this, a
        // recycled row would keep the tap handler of the item it showed before.
        conversationBoxAvatar.setOnClickListener(null);
        conversationBoxAvatar.setClickable(false);
        if (MainActivity.betaEnabled && !c.isGroup()) {
            conversationBoxAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null) {
                        // Reports the conversation and position captured when this row was bound.
                        clickListener.onMessageAction(c, position);
                    }
                }
            });
        }

        // Both the placeholder and the error image are the default avatar, and loads using these
        // options are cropped to a circle by CircleTransform.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .apply(new RequestOptions().transforms(new Transformation[]{new CircleTransform(context)}));

        boolean foundPicture = false;

        // The picture path is loaded only when it is non-null, non-empty and names an existing
        // regular file; a directory or a missing file falls through to the default avatar.
        if (c.getUserPictureUrl() != null && !c.getUserPictureUrl().isEmpty()) {
            File f = new File(c.getUserPictureUrl());

            if (f.exists() && f.isFile()) {
                Glide.with(context).load(c.getUserPictureUrl()).apply(options).into(conversationBoxAvatar);
                foundPicture = true;
            }
        }

        // Loading the default avatar explicitly replaces any picture the recycled view still
        // holds.
        if (!foundPicture) {
            Glide.with(context).load(R.drawable.avatar).apply(options).into(conversationBoxAvatar);
        }

        return convertView;
    }
}
