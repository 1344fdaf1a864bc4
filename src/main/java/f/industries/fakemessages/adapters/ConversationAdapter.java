/*
 * Shows a call log in the same row layout as the conversation list, one CallLogEntry per row. The
 * name and avatar come from the entry's Conversation, and the formatted call time takes the place
 * of the message preview. The read-status image becomes a call arrow whose rotation and tint show
 * the call's direction and whether it was missed.
 */
package f.industries.fakemessages.adapters;

import android.content.Context;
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

import f.industries.fakemessages.Utils.transformations.CircleTransform;
import f.industries.fakewhats.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import f.industries.fakemessages.WhatsappManager.CallLogEntry;
import f.industries.fakemessages.WhatsappManager.Conversation;

public class ConversationAdapter extends ArrayAdapter {
    Context context;
    /**
     * The same list object passed to the superclass; positions index into it directly.
     */
    ArrayList<CallLogEntry> items;
    boolean is24Hour;

    /**
     * Returns the CallLogEntry from items rather than going through the superclass.
     */
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ConversationAdapter(Context context, ArrayList<CallLogEntry> objects) {
        super(context, 0, objects);

        this.context = context;
        this.items = objects;
        this.is24Hour = DateFormat.is24HourFormat(this.context);
    }

    public CallLogEntry getItemAt(int position) {
        return this.items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.conversazioni_row, parent, false);
        }

        CallLogEntry callLog = getItemAt(position);
        // The name and picture come from the linked conversation, so each entry needs a non-null
        // one.
        final Conversation conv = callLog.conversation;

        EmojiTextView txtNome = (EmojiTextView) convertView.findViewById(R.id.txtConvNome);
        EmojiTextView txtUltimaChat = (EmojiTextView) convertView.findViewById(R.id.txtConvUltimaChat);
        TextView chatOrario = (TextView) convertView.findViewById(R.id.txtConvUltimaChatOrario);

        ImageView icona_messaggio = (ImageView) convertView.findViewById(R.id.icona_messaggio);
        ImageView statoLettura = (ImageView) convertView.findViewById(R.id.stato_lettura);

        // The time column is hidden because the call time is shown in the preview text instead.
        chatOrario.setVisibility(View.GONE);
        txtNome.setEmojiSize((int) (txtNome.getTextSize() * 1.3));
        txtNome.setText(conv.getFriendName());

        statoLettura.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_arrow));
        // The normal tint is set on every bind, so a recycled row that showed a missed call loses
        // its missed color.
        statoLettura.setColorFilter(ContextCompat.getColor(context, R.color.call_arrow_normal));
        icona_messaggio.setVisibility(View.GONE);

        // Only incoming calls are rotated; the rotation is reset first, so a recycled incoming row
        // does not keep its 180 degrees for an outgoing call.
        statoLettura.setRotation(0f);
        if (callLog.direction == CallLogEntry.CallDirection.INCOMING) {
            statoLettura.setRotation(180f);
            // Only incoming calls can get the missed color; an outgoing entry keeps the normal
            // tint.
            if (callLog.isMissed) {
                statoLettura.setColorFilter(ContextCompat.getColor(context, R.color.call_arrow_missed));
            }
        }

        // The pattern gives a two-digit day, the full month name in the default locale and a
        // 24-hour time; a new formatter is created for each row.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM, HH:mm");
        String dateString = simpleDateFormat.format(callLog.callTime.getTime());

        txtUltimaChat.setText(dateString);

        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .apply(new RequestOptions().transforms(new Transformation[]{new CircleTransform(context)}));

        boolean foundPicture = false;

        ImageView conversationBoxAvatar = (ImageView) convertView.findViewById(R.id.imgConvFoto);

        // The picture path is used only when it is non-null, non-empty and an existing regular
        // file.
        if(conv.getUserPictureUrl() != null && !conv.getUserPictureUrl().isEmpty()) {
            File f = new File(conv.getUserPictureUrl());

            if(f.exists() && f.isFile()) {
                Glide.with(context).load(conv.getUserPictureUrl()).apply(options).into(conversationBoxAvatar);
                foundPicture = true;
            }
        }

        // Otherwise the default avatar is loaded explicitly, so a recycled row does not keep
        // another contact's picture.
        if(!foundPicture) {
            Glide.with(context).load(R.drawable.avatar).apply(options).into(conversationBoxAvatar);
        }

        return convertView;
    }
}
