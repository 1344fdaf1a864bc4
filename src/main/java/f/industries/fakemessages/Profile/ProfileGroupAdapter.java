/*
 * Fills the conversation rows of a group profile screen, each with a name, a status line, an admin
 * label and a round picture. The list given to the constructor is the same object handed to
 * ArrayAdapter, so the parent's item count and the direct reads in getItem and getView work on one
 * list. Rows whose conversation id equals the owner id passed in get the admin label.
 */
package f.industries.fakemessages.Profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.Utils.transformations.CircleTransform;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakewhats.R;

import java.io.File;
import java.util.ArrayList;

public class ProfileGroupAdapter extends ArrayAdapter {


    ArrayList<Conversation> conversations;
    Context context;
    int ownerId;


    /**
     * Returns the Conversation at that position from the list the parent adapter also counts.
     */
    @Override
    public Object getItem(int position) {
        return getConversation(position);
    }


    /**
     * Resource id 0 is passed to the parent because getView inflates its own row layout and never
     * asks ArrayAdapter for one.
     */
    public ProfileGroupAdapter(Context context, ArrayList<Conversation> conversations, int ownerId) {
        super(context, 0, conversations);
        this.context = context;
        this.conversations = conversations;
        this.ownerId = ownerId;
    }


    public Conversation getConversation(int position) {
        return conversations.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation happens only when the ListView has no recycled row to offer.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.conversazioni_profilo_gruppo_row, parent, false);
        }

        Conversation conversation = getConversation(position);

        EmojiTextView txtNome = (EmojiTextView) convertView.findViewById(R.id.txtConvNome);
        ImageView imgFoto = (ImageView) convertView.findViewById(R.id.imgConvFoto);
        EmojiTextView txtInfo = (EmojiTextView) convertView.findViewById(R.id.txtConvAbout);
        TextView txtAdmin = (TextView) convertView.findViewById(R.id.txtAdmin);

        // Emoji are drawn 30% larger than the text, so 14 px text gives (int) 18.2 = 18 px emoji.
        txtNome.setEmojiSize((int) (txtNome.getTextSize() * 1.3));
        txtInfo.setEmojiSize((int) (txtInfo.getTextSize() * 1.3));

        txtNome.setText(conversation.getFriendName());

        // An empty status shows the default status text, as the row layout does.
        if (!conversation.getStatusText().isEmpty()) txtInfo.setText(conversation.getStatusText());
        else txtInfo.setText(R.string.default_status);

        // GONE is set explicitly because a recycled row may still be VISIBLE from the position it
        // showed before.
        if (conversation.conversationId != ownerId) {
            txtAdmin.setVisibility(View.GONE);
        } else {
            txtAdmin.setVisibility(View.VISIBLE);
        }


        boolean pictureLoaded = false;


        // The avatar shows while loading and on failure, and every image loaded with these options
        // is cropped by CircleTransform.
        final RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .apply(new RequestOptions().transform(new CircleTransform(context)));


        // A picture path is used only when it names an existing regular file. A null, empty or
        // dangling path falls through to the avatar.
        if (conversation.getUserPictureUrl() != null && !conversation.getUserPictureUrl().isEmpty()) {
            File file = new File(conversation.getUserPictureUrl());
            if (file.exists() && file.isFile()) {
                Glide.with(context).load(conversation.getUserPictureUrl()).apply(options).into(imgFoto);
                pictureLoaded = true;
            }
        }


        // The avatar is loaded through Glide rather than left alone, so it replaces whatever image
        // or pending request a recycled row still holds.
        if (!pictureLoaded) {
            Glide.with(context).load(R.drawable.avatar).apply(options).into(imgFoto);
        }

        return convertView;
    }

}
