/*
 * A dialog for typing a text reply to a single status entry, shown with the quoted status above
 * the input field. show() puts the conversation, the entry and the listener straight into the
 * instance before showing it. onCreateDialog then builds the view, wiring the emoji popup, the
 * soft keyboard, the send/mic button state and the quote header. Pressing send with text builds a
 * Message, hands it to the listener and dismisses the dialog. Cancelling the dialog reports to the
 * listener instead. onResume anchors the window to the bottom of the screen.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;

import f.industries.fakemessages.Utils.ChatEmojiEditText;
import f.industries.fakemessages.Utils.MessageReplyBinder;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakewhats.R;

public class ReplyFragmentDialog extends DialogFragment {

    /**
     * The caller is told of exactly one of two outcomes: onReplySent receives the finished message
     * just before the dialog dismisses itself, and onCancelled fires when the dialog is cancelled.
     */
    public interface ReplyListener {
        void onReplySent(Message message);

        void onCancelled();
    }

    private ChatEmojiEditText messageInput;
    private ImageView emojiToggle;
    private ImageView sendButton;
    private ViewGroup rootView;
    Conversation conversation;
    StatusEntry statusEntry;
    EmojiPopup emojiPopup;
    private ReplyListener replyListener;
    private ImageView cameraButton;
    private ImageView attachButton;

    /**
     * The state is set as plain fields rather than as fragment arguments, so it exists only on
     * this instance, and the dialog is added under the tag "dialog_main".
     */
    public static void show(AppCompatActivity activity, Conversation conversation, StatusEntry statusEntry, ReplyListener listener) {
        ReplyFragmentDialog dialog = new ReplyFragmentDialog();
        dialog.conversation = conversation;
        dialog.statusEntry = statusEntry;
        dialog.replyListener = listener;
        dialog.show(activity.getSupportFragmentManager(), "dialog_main");
    }

    @Override
    public void onStop() {
        // The emoji popup is built on the dialog's view, so it is dismissed here so that it does
        // not stay up once the dialog stops.
        if (emojiPopup != null) {
            emojiPopup.dismiss();
        }
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the fragment has no status to reply to and no listener: it
        // closes.
        if (statusEntry == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(createView());
        return builder.create();
    }

    private View createView() {
        View v = View.inflate(getContext(), R.layout.layout_reply, null);
        messageInput = (ChatEmojiEditText) v.findViewById(R.id.messageEditText);
        rootView = (ViewGroup) v.findViewById(R.id.rootView);
        emojiToggle = (ImageView) v.findViewById(R.id.emojiToggle);
        cameraButton = (ImageView) v.findViewById(R.id.iconaFotocamera);
        attachButton = (ImageView) v.findViewById(R.id.iconaAllegato);
        sendButton = (ImageView) v.findViewById(R.id.btnInviaMessaggio);

        // Emoji are drawn at 1.3 times the input's text size; for example, a text size of 40 px
        // gives emoji of 52 px, truncated to an int.
        int size = (int) (1.3 * messageInput.getTextSize());
        messageInput.setEmojiSize(size);

        emojiToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // emojiPopup is assigned further down in createView. A click can only arrive after
                // createView has returned, so the field is set by then.
                emojiPopup.toggle();
            }
        });

        // The popup is bound to the inflated root and to messageInput. When the soft keyboard
        // opens, the popup is dismissed, so the two are never shown together.
        emojiPopup = EmojiPopup.Builder.fromRootView(v)
                .setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
                    @Override
                    public void onKeyboardOpen(int size) {
                        emojiPopup.dismiss();
                    }
                })
                .build(messageInput);

        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Showing the keyboard is posted so it runs after the focus change is done and the
                // view is attached. It runs on both gaining and losing focus, the latter also when
                // the dialog hides on stop, so it may run after the fragment is detached: it uses
                // the view's context.
                messageInput.post(new Runnable() {

                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) messageInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);

                    }
                });
            }
        });

        // The focus request comes after the focus listener is set, so the listener fires and the
        // dialog opens with the keyboard shown.
        messageInput.requestFocus();

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button state follows whether the field is empty. Typing the first character
                // switches to the send icon and hides the camera and attach icons. Deleting the
                // last character brings back the mic and both icons.
                if (messageInput.getText().toString().length() == 0) {
                    sendButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mic));
                    cameraButton.setVisibility(View.VISIBLE);
                    attachButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.send_me));
                    cameraButton.setVisibility(View.GONE);
                    attachButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the field closes the emoji popup, resets the toggle icon to the smiley
                // and asks for the keyboard.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }

                emojiToggle.setImageResource(R.drawable.smiley);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(messageInput, 0);
            }
        });

        messageInput.setHandleDismissingKeyboard(new ChatEmojiEditText.DismissKeyboardListener() {
            @Override
            public void onDismissKeyboard() {
                // The smiley icon is restored only when the popup was actually showing at the
                // moment the keyboard was dismissed.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                    emojiToggle.setImageResource(R.drawable.smiley);
                }

                // Hide the keyboard from the focused view, if any
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                messageInput.clearFocus();
            }
        });



        View replyColor = v.findViewById(R.id.replyViewColor);
        LinearLayout lytMessaggioBianco = (LinearLayout) v.findViewById(R.id.lytMessaggioBianco);

        LinearLayout lytConvReply = (LinearLayout) v.findViewById(R.id.lytConvReply);
        EmojiTextView replyFriendName = (EmojiTextView) v.findViewById(R.id.replyFriendName);
        EmojiTextView replyMessage = (EmojiTextView) v.findViewById(R.id.replyMessage);
        ImageView replyType = (ImageView) v.findViewById(R.id.replyType);
        ImageView replyPreview = (ImageView) v.findViewById(R.id.replyPreview);
        ImageView buttonCancel = (ImageView) v.findViewById(R.id.btnCancelReply);
        // INVISIBLE rather than GONE keeps the cancel button's space in the quote header, while
        // the button cannot be pressed, because the reply target is fixed to this status.
        buttonCancel.setVisibility(View.INVISIBLE);

        lytMessaggioBianco.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.messaggio_bianco_tondo_esteso));

        // The quote header is filled from the status entry and the conversation; no message is
        // passed to the binder.
        MessageReplyBinder.bindStatusReply(statusEntry, getContext(),
                conversation, null, null, lytConvReply, replyColor,
                replyFriendName, replyMessage, replyType, replyPreview);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field sends nothing. With no listener a tap does nothing and the dialog
                // stays open.
                if (messageInput.getText().length() > 0) {
                    if (replyListener != null) {
                        // The reply is a plain text message that copies the status entry's read
                        // status.
                        Message message = new Message(Message.MessageType.TEXT);
                        message.setReadStatus(2);
                        message.setMessage(messageInput.getText().toString());
                        message.setReadStatus(statusEntry.getReadStatus());
                        message.setType(0);
                        // The negated status id marks this reply as pointing at a status entry
                        // rather than at a message, so no reply target object is set; the
                        // picture carries the status image for the quote.
                        message.setReplyTo(-statusEntry.getId());
                        message.setReplyTarget(null);
                        message.setPicture(statusEntry.getImagePath());
                        // The listener receives the message before dismiss(). Since dismiss() does
                        // not go through onCancel, a sent reply never also triggers onCancelled.
                        replyListener.onReplySent(message);
                        dismiss();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // The window is set on every resume to sit at the bottom with a transparent background, so
        // only the layout's own backgrounds show.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onResume();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancellation, such as a back press or a touch outside the dialog, is reported only when
        // a listener was supplied.
        if (replyListener != null) {
            replyListener.onCancelled();
        }
    }
}
