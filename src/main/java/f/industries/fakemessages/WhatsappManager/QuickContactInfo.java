/*
 * A dialog fragment that shows a contact's name and picture with four action buttons. Each button
 * reports its ContactAction to the registered listener and then closes the dialog. The
 * conversation arrives as a Serializable argument under the key "con", so the caller must set the
 * arguments before the dialog is shown. The picture is loaded with Glide only when the stored path
 * names an existing file; otherwise the image defined in the layout stays in place. onCreateDialog
 * removes the title bar from the window.
 */
package f.industries.fakemessages.WhatsappManager;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakewhats.R;

import java.io.File;

public class QuickContactInfo extends DialogFragment {
    public enum ContactAction {
        SEND_MESSAGE,
        CALL_USER,
        VIDEOCALL_USER,
        USER_INFO,
        /**
         * No button in this dialog sends NONE.
         */
        NONE,
    }

    public interface OnContactActionListener {
        void onAction(ContactAction action);
    }

    /**
     * May be unset; notifyAction skips the callback when it is null.
     */
    private OnContactActionListener listener;

    public void setListener(OnContactActionListener listener) {
        this.listener = listener;
    }

    View rootView;

    // Function to handle the events
    private void notifyAction(ContactAction action) {
        if (listener != null) {
            listener.onAction(action);
        }
        // Dismisses even when there is no listener, so every button closes the dialog.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_quick_contact_info, container, false);
        // The key must match the one the caller uses when it builds the arguments Bundle.
        Conversation con = (Conversation) getArguments().getSerializable("con");

        EmojiTextView txtUsername = (EmojiTextView) rootView.findViewById(R.id.txtUsername);
        ImageView imgFotoProfilo = (ImageView) rootView.findViewById(R.id.imgFotoProfilo);
        ImageView btnSendMessage = (ImageView) rootView.findViewById(R.id.btnSendMessage);
        ImageView btnCall = (ImageView) rootView.findViewById(R.id.btnCall);
        ImageView btnVideoCall = (ImageView) rootView.findViewById(R.id.btnVideoCall);
        ImageView btnInfo = (ImageView) rootView.findViewById(R.id.btnInfo);

        // Emoji are drawn at 1.3 times the text size, so 20 px text gives 26 px emoji after the
        // int cast.
        txtUsername.setEmojiSize(((int) (txtUsername.getTextSize() * 1.3)));

        txtUsername.setText(con.getFriendName());
        // A null or empty path, or one that does not point to a regular file, skips loading and
        // keeps the image set in the layout.
        if (con.getUserPictureUrl() != null && !con.getUserPictureUrl().isEmpty()) {
            File pictureFile = new File(con.getUserPictureUrl());
            if (pictureFile.exists() && pictureFile.isFile()) {
                // The avatar drawable is shown while the image loads and again if loading fails.
                RequestOptions myOptions = new RequestOptions()
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar);
                Glide.with(this).load(con.getUserPictureUrl()).apply(myOptions).into(imgFotoProfilo);
            }
        }
        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send Message
                notifyAction(ContactAction.SEND_MESSAGE);
            }
        });
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call user
                notifyAction(ContactAction.CALL_USER);
            }
        });
        btnVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Videocall user
                notifyAction(ContactAction.VIDEOCALL_USER);
            }
        });
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open user info
                notifyAction(ContactAction.USER_INFO);
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is requested here, on the new dialog, because a window feature must be
        // requested before any content is set on it.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Request Window Feature
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Allow the dialog to be cancelled
        dialog.setCancelable(true);

        // Return the dialog
        return dialog;
    }
}
