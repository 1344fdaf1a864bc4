/*
 * Builds list rows for a chat conversation: getView picks a row layout from each message's type (0
 * for own messages, positive for other senders, -1 to -3 for system rows) and media kind, then
 * fills in sender name, text, media, time, star, read ticks and reply preview. Conversations whose
 * getIsGroup() is 2 resolve sender names and photos through contactsById, which the constructor
 * fills once from the non-group contacts. Each row's bubble shape and top margin depend on the
 * type of the message just before it, so rows are built with their predecessor in view. Selection
 * lives in a position-keyed SparseBooleanArray, and every change to it calls notifyDataSetChanged
 * so rows are rebuilt with the highlight. Audio play taps are passed back to the activity by
 * position.
 */
package f.industries.fakemessages.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiUtils;

import f.industries.fakemessages.ConversazioneActivity;
import f.industries.fakemessages.Group.GroupInfo;
import f.industries.fakemessages.Group.GroupMembers;
import f.industries.fakemessages.Utils.MessageReplyBinder;
import f.industries.fakemessages.Utils.SpannableBuilder;
import f.industries.fakemessages.Utils.transformations.CircleTransform;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakewhats.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MessageAdapter extends ArrayAdapter {
    /**
     * Positions currently selected; only true entries are stored, so a missing key and false both
     * read as unselected.
     */
    private SparseBooleanArray selectedItems;
    private Conversation contact;
    public GroupMembers groupInfo;
    /**
     * Maps conversationId to a non-group contact; it is filled only when the conversation's
     * getIsGroup() is 2, and group rows look up member.order here for the sender's name and photo.
     */
    public HashMap<Integer, Conversation> contactsById;
    /**
     * Backing list read by getMessage; removeMessagesOfType edits it in place.
     */
    private ArrayList<Message> messages;
    private Context context;
    /**
     * File path of the user's own photo, shown beside own audio messages.
     */
    private String photoPath;
    /**
     * Read once at construction; it picks both the time format and how many padding spaces text
     * rows get, so a later change to the system setting is not picked up by this adapter.
     */
    private boolean is24Hour;
    private ConversazioneActivity activity;

    @Override
    public Object getItem(int position) {
        // Returns the same Message that getMessage gives for this position.
        return getMessage(position);
    }

    public MessageAdapter(Context context, ArrayList<Message> messages, Conversation conversation, String photoPath, GroupMembers groupInfo, ConversazioneActivity activity, ArrayList<Conversation> contacts) {
        // Resource id 0 is passed because getView inflates its own layouts for each row.
        super(context, 0, messages);
        this.activity = activity;
        this.context = context;
        this.messages = messages;
        this.contact = conversation;
        this.photoPath = photoPath;
        this.groupInfo = groupInfo;
        this.is24Hour = DateFormat.is24HourFormat(this.context);
        selectedItems = new SparseBooleanArray();
        contactsById = new HashMap<>();
        // contacts is only used for conversations whose getIsGroup() is 2; for any other value the
        // map stays empty.
        if (conversation.getIsGroup() == 2) {
            for (Conversation contact : contacts) {
                if (!contact.isGroup()) {
                    contactsById.put(contact.conversationId, contact);
                }
            }
        }
    }

    /**
     * Removes every message of the given type in place; going through the iterator keeps the list
     * walk valid while elements are dropped, and no refresh of the list view happens here.
     */
    public void removeMessagesOfType(int type) {
        Iterator<Message> iterator = messages.iterator();
        while (iterator.hasNext()) {
            Message m = iterator.next();
            if (m.getType() == type) {
                iterator.remove();
            }
        }
    }

    public Message getMessage(int position) {
        return messages.get(position);
    }

    private static int countLines(String str) {
        // Splits on CRLF, CR or LF; split drops trailing empty strings, so "a\n" counts as 1 line
        // and an empty string also counts as 1.
        String[] lines = str.split("\r\n|\r|\n");
        return lines.length;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated for each call; the layout is chosen first from the message type
        // and media kind, then filled in.
        final Message m = getMessage(position);
        int type = m.getType();
        int layoutResource;

        if (type == 0) {
            // Own messages: the audio layout, the text layout, or the photo layout for any other
            // kind.
            layoutResource = m.isAudio() ? R.layout.wa_message_row_me_audio : m.messageType == Message.MessageType.TEXT ? R.layout.wa_message_row_me_new : R.layout.wa_message_row_me_photo;
        } else {
            // Other senders: the audio layout, the photo layout for image, video or gif, and the
            // text layout otherwise.
            layoutResource = m.isAudio() ? R.layout.wa_message_row_friend_audio : (m.messageType == Message.MessageType.IMAGE || m.messageType == Message.MessageType.VIDEO || m.messageType == Message.MessageType.GIF) ? R.layout.wa_message_row_friend_photo : R.layout.wa_message_row_friend_new;
        }

        // negative types are system rows: -1 chat start date, -2 unknown user warning, -3 security info
        if (type == -1) {
            layoutResource = R.layout.wa_message_row_data;
        } else if (type == -2) {
            layoutResource = R.layout.wa_message_row_unknow_user;
        } else if (type == -3) {
            layoutResource = R.layout.wa_message_row_security;
        }

        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResource, parent, false);

        // Selected rows get the highlight colour on their root view; unselected rows keep the
        // layout's own background.
        if (selectedItems.get(position, false)) {
            view.findViewById(R.id.rootViewMsg).setBackgroundColor(ContextCompat.getColor(context, R.color.selected_item_bg));
        }

        if (type == -1) {
            EmojiTextView txtMessage = view.findViewById(R.id.txt_messaggio);
            txtMessage.setText(m.message);
        } else if (type == -2) {
            // the unknown user row has no dynamic content
        } else if (type == -3) {
            TextView txtMessage = (TextView) view.findViewById(R.id.txt_messaggio);
            txtMessage.setText(SpannableBuilder.withImage("  " + getContext().getString(R.string.cripto_desc), ContextCompat.getDrawable(getContext(), R.drawable.ic_security_lock), txtMessage.getPaint(), 0, 1));
        } else {
            if (type != 0) {
                EmojiTextView nomeUtente = (EmojiTextView) view.findViewById(R.id.txt_nome_utente);
                // Emoji are drawn 1.3 times the text size, e.g. 14px text gives int(18.2) = 18px
                // emoji.
                nomeUtente.setEmojiSize((int) (nomeUtente.getTextSize() * 1.3));

                EmojiTextView nomeUtenteReply = (EmojiTextView) view.findViewById(R.id.txt_nome_utente_reply);
                if (nomeUtenteReply != null) {
                    nomeUtenteReply.setEmojiSize((int) (nomeUtenteReply.getTextSize() * 1.3));
                }

                // Sender names appear only in group chats that have member data; otherwise the
                // name views collapse to height 0 and stay in the layout.
                boolean mostraNomeUtente = contact.isGroup() && groupInfo != null;
                if (mostraNomeUtente) {
                    // The message type of another sender doubles as the key of the group member
                    // who wrote it.
                    GroupInfo member = groupInfo.getMember(type);
                    if (member != null) {
                        // For getIsGroup() 2 the name comes from the contact linked by
                        // member.order; for other groups it comes from the name stored on the
                        // member.
                        if (contact.getIsGroup() == 2) {
                            if (contactsById.containsKey(member.order)) {
                                nomeUtente.setText(contactsById.get(member.order).getFriendName());
                            } else {
                                nomeUtente.setText("NOT FOUND!");
                            }
                        } else {
                            nomeUtente.setText(member.name);
                        }
                        nomeUtente.setTextColor(member.getColorInt());
                    } else {
                        nomeUtente.setText("NOT FOUND!");
                    }

                    if (nomeUtenteReply != null) {
                        // The reply header repeats the sender name with the same colour.
                        nomeUtenteReply.setText(nomeUtente.getText());
                        nomeUtenteReply.setTextColor(nomeUtente.getCurrentTextColor());
                    }
                } else {
                    nomeUtente.getLayoutParams().height = 0;
                    if (nomeUtenteReply != null) {
                        nomeUtenteReply.getLayoutParams().height = 0;
                    }
                }
            }

            TextView txtData = view.findViewById(R.id.txt_messaggio_ora);
            ImageView imgStarred = view.findViewById(R.id.imgStarred);

            if (m.isAudio()) {
                ImageView playAudio = view.findViewById(R.id.btnPlayAudio);
                AppCompatSeekBar audioSeekBar = view.findViewById(R.id.audioSeekBar);
                TextView durationAudio = view.findViewById(R.id.durata_audio);
                durationAudio.setText(m.getMessage());
                // Avatars are cropped to a circle, with the default avatar shown while loading.
                RequestOptions options = new RequestOptions().placeholder(R.drawable.avatar).apply(new RequestOptions().transforms(new Transformation[]{new CircleTransform(context)}));

                ImageView imgFotoProfilo = view.findViewById(R.id.imgFotoProfilo);
                String photoPath;
                // Own audio rows use the user's own photo path; other rows use the conversation's
                // picture or, in type-2 groups, the linked member contact's picture.
                if (type == 0) {
                    photoPath = this.photoPath;
                    File imgFile = new File(photoPath);
                    if (imgFile.exists() && imgFile.isFile()) {
                        Glide.with(context).load(imgFile).apply(options).into(imgFotoProfilo);
                    } else {
                        Glide.with(context).load(R.drawable.avatar).apply(options).into(imgFotoProfilo);
                    }
                } else {
                    photoPath = this.contact.getUserPictureUrl();

                    if (contact.getIsGroup() == 2) {
                        // A missing member or linked contact sets the path to null, which falls
                        // through to the default avatar below.
                        GroupInfo member = groupInfo.getMember(type);
                        if (member != null) {
                            if (contactsById.containsKey(member.order)) {
                                photoPath = contactsById.get(member.order).getUserPictureUrl();
                            } else {
                                photoPath = null;
                            }
                        } else {
                            photoPath = null;
                        }
                    }

                    // The default avatar is used when the path is null, empty, or does not point
                    // at an existing regular file.
                    if (photoPath != null && !photoPath.isEmpty()) {
                        File imgFile = new File(photoPath);
                        if (imgFile.exists() && imgFile.isFile()) {
                            Glide.with(context).load(imgFile).apply(options).into(imgFotoProfilo);
                        } else {
                            Glide.with(context).load(R.drawable.avatar).apply(options).into(imgFotoProfilo);
                        }
                    } else {
                        Glide.with(context).load(R.drawable.avatar).apply(options).into(imgFotoProfilo);
                    }
                    // Group audio rows get a 66dp tall audio block; the two setPadding calls use
                    // raw pixels, not dp.
                    if (contact.isGroup()) {
                        RelativeLayout ly_audio = (RelativeLayout) view.findViewById(R.id.ly_audio);
                        ViewGroup.LayoutParams params = ly_audio.getLayoutParams();
                        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66f, context.getResources().getDisplayMetrics());
                        ly_audio.setLayoutParams(params);
                        FrameLayout frame_bottoni = view.findViewById(R.id.frame_bottoni);
                        frame_bottoni.setPadding(0, 14, 0, 4);

                        FrameLayout controls = view.findViewById(R.id.controls);
                        controls.setPadding(0, 14, 0, 4);
                    }
                }

                // The seek bar range and the play button are set up only when the message has a
                // picture value.
                if (m.getPicture() != null) {
                    // duration text is "mm:ss"; the seek bar counts tenths of a second
                    int max = -1;
                    // Example: "1:30" gives (30 + 1 * 60) * 10 = 900; text without a colon or with
                    // non-numeric parts leaves max at -1, so the seek bar keeps the max from its
                    // layout.
                    try {
                        int minutes = Integer.parseInt(m.getMessage().split(":")[0]);
                        max = (Integer.parseInt(m.getMessage().split(":")[1]) + minutes * 60) * 10;
                    } catch (Exception ignored) {
                    }

                    if (max > 0) {
                        audioSeekBar.setMax(max);
                    }

                    if (activity != null) {
                        playAudio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the row position is handed back; the activity resolves the
                                // message from it.
                                activity.playAudio(position);
                            }
                        });
                    }
                }

            } else if (m.messageType == Message.MessageType.TEXT) {
                EmojiTextView txtMessage = (EmojiTextView) view.findViewById(R.id.txt_messaggio);

                // A message made of exactly this single character is drawn at five times the text
                // size and gets the same padding whichever side sent it.
                if (m.getMessage().equals("\u2764")) {
                    txtMessage.setEmojiSize((int) (txtMessage.getTextSize() * 5.0));

                    if (is24Hour) {
                        // Trailing spaces keep the text clear of the time: 12 in 24-hour mode and
                        // 16 in 12-hour mode, where the time text is longer.
                        txtMessage.setText(appendPadding(m.isStarred(), (m.getMessage() + "            ")));
                    } else {
                        txtMessage.setText(appendPadding(m.isStarred(), (m.getMessage() + "                ")));
                    }

                } else {
                    txtMessage.setEmojiSize((int) (txtMessage.getTextSize() * 1.3));
                    // Own messages get 14 or 18 spaces and other senders 12 or 14; appendPadding
                    // then adds two more when the message is starred.
                    if (type == 0) {
                        if (is24Hour) {
                            txtMessage.setText(appendPadding(m.isStarred(), (m.getMessage() + "              ")));
                        } else {
                            txtMessage.setText(appendPadding(m.isStarred(), (m.getMessage() + "                  ")));
                        }
                    } else {
                        if (is24Hour) {
                            txtMessage.setText(appendPadding(m.isStarred(), (m.getMessage() + "            ")));
                        } else {
                            txtMessage.setText(appendPadding(m.isStarred(), (m.getMessage() + "              ")));
                        }
                    }


                    // Counts are taken on the padded text but compared with the raw message
                    // length. For example, one emoji stored as a surrogate pair has count 1 and
                    // length 2, so it is drawn at 1.9 times the text size; two such emoji with
                    // nothing else give 1.7.
                    if (EmojiUtils.emojisCount(txtMessage.getText().toString()) != 0) {
                        if (EmojiUtils.emojisCount(txtMessage.getText().toString()) < 3) {
                            if (EmojiUtils.emojisCount(txtMessage.getText().toString()) * 2 == m.getMessage().length()) {

                                switch (EmojiUtils.emojisCount(txtMessage.getText().toString())) {
                                    case 1:
                                        txtMessage.setEmojiSize((int) (txtMessage.getTextSize() * 1.9));
                                        break;
                                    case 2:
                                        txtMessage.setEmojiSize((int) (txtMessage.getTextSize() * 1.7));
                                        break;
                                    case 3:
                                        txtMessage.setEmojiSize((int) (txtMessage.getTextSize() * 1.5));
                                        break;
                                    default:
                                        break;
                                }

                                // The already padded text is reapplied so the new emoji size takes
                                // effect.
                                txtMessage.setText(txtMessage.getText() + "");
                            }
                        }
                    }


                }

                // Lines are counted on the padded text; a single-line message from another sender
                // lets the time view shrink to its content.
                int lines = countLines(txtMessage.getText().toString());
                if (type >= 1) {
                    if (lines == 1) {
                        ViewGroup.LayoutParams layoutParams = txtData.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        txtData.setLayoutParams(layoutParams);
                    }
                }
            } else {
                ImageView imgMessage = (ImageView) view.findViewById(R.id.img_messaggio);

                // Media that fails or is still loading shows the not-found image.
                RequestOptions options = new RequestOptions().placeholder(R.drawable.imgnotfound);

                if (m.messageType == Message.MessageType.VIDEO) {
                    ImageView imgPlayVideo = view.findViewById(R.id.btnPlayVideo);
                    imgPlayVideo.setVisibility(View.VISIBLE);
                    TextView txtDuration = view.findViewById(R.id.txtDurataVideo);
                    ImageView imgVDurationIcon = view.findViewById(R.id.imgDurataVideo);
                    // For videos the message text holds the duration label shown over the
                    // thumbnail.
                    txtDuration.setText(m.message);
                    imgVDurationIcon.setVisibility(View.VISIBLE);
                    txtDuration.setVisibility(View.VISIBLE);

                    // The thumbnail comes from getPicture(); on failure the play button's image is
                    // swapped for a warning icon, and returning false lets Glide go on with its
                    // own failure handling on imgMessage.
                    Glide.with(context).load(m.getPicture()).apply(options).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            RequestOptions err = new RequestOptions().dontAnimate().dontTransform();
                            Glide.with(getContext()).load(R.drawable.ic_warning_white_36dp).apply(err).into(imgPlayVideo);

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(imgMessage);
                } else if (m.messageType == Message.MessageType.GIF) {
                    Glide.with(context).load(m.getPicture()).apply(options).into(imgMessage);
                } else {
                    Glide.with(context).load(m.getPicture()).apply(options).into(imgMessage);
                }
            }

            // Time and star are set for every non-system row; the caption branch below may clear
            // them again.
            txtData.setText(m.getTime(is24Hour));
            imgStarred.setVisibility(m.isStarred() ? View.VISIBLE : View.INVISIBLE);

            // Images with non-empty text show a caption block that takes over the time, star and
            // read ticks from the picture overlay; videos never show a caption.
            if (m.messageType == Message.MessageType.IMAGE || m.messageType == Message.MessageType.VIDEO) {
                RelativeLayout lytCaption = view.findViewById(R.id.lytImageDesc);
                if (m.messageType == Message.MessageType.VIDEO || m.getMessage().isEmpty()) {
                    lytCaption.setVisibility(View.GONE);
                } else {
                    lytCaption.setVisibility(View.VISIBLE);

                    // The overlay time and star are blanked so they are not shown twice, once on
                    // the picture and once under the caption.
                    txtData.setText("");
                    imgStarred.setVisibility(View.INVISIBLE);

                    EmojiTextView txtMessage = (EmojiTextView) view.findViewById(R.id.txt_messaggio);

                    txtMessage.setEmojiSize((int) (txtMessage.getTextSize() * 1.3));
                    if (type == 0) {
                        if (is24Hour) {
                            // Caption padding uses the same space counts as text rows: 14 or 18
                            // for own messages, 12 or 14 for others.
                            txtMessage.setText(appendPadding(m.isStarred(), (m.getMessage() + "              ")));
                        } else {
                            txtMessage.setText(appendPadding(m.isStarred(), (m.getMessage() + "                  ")));
                        }
                    } else {
                        if (is24Hour) {
                            txtMessage.setText(appendPadding(m.isStarred(), (m.getMessage() + "            ")));
                        } else {
                            txtMessage.setText(appendPadding(m.isStarred(), (m.getMessage() + "              ")));
                        }
                    }

                    TextView txtDataCaption = view.findViewById(R.id.txt_messaggio_ora_2);
                    ImageView imgStarredCaption = view.findViewById(R.id.imgStarred_2);

                    txtDataCaption.setText(m.getTime(is24Hour));
                    imgStarredCaption.setVisibility(m.isStarred() ? View.VISIBLE : View.INVISIBLE);

                    if (type == 0) {
                        ImageView imgReadStatus = view.findViewById(R.id.stato_lettura_2);
                        if (m.getReadStatus() == 0) {
                            imgReadStatus.setImageResource(R.drawable.v_1_gray);
                        } else if (m.getReadStatus() == 1) {
                            imgReadStatus.setImageResource(R.drawable.v_2_gray);
                        } else {
                            imgReadStatus.setImageResource(R.drawable.v_2_blues);
                        }

                        // The overlay tick view is hidden; the ticks are drawn in the caption
                        // instead.
                        imgReadStatus = view.findViewById(R.id.stato_lettura);
                        imgReadStatus.setVisibility(View.GONE);
                    }

                    view.findViewById(R.id.imgGradient).setVisibility(View.GONE);
                }
            }

            ViewGroup layoutMessaggio = view.findViewById(R.id.layoutMessaggio);

            if (type == 0) {
                // Normal bubbles come first; the block below swaps in the "second" style when the
                // previous row is of the same type.
                layoutMessaggio.setBackgroundResource(R.drawable.green_bubble_normal);
            } else {
                layoutMessaggio.setBackgroundResource(R.drawable.white_bubble_normal);
            }

            boolean hasReply = false;
            // A positive replyTo with a resolved target binds the quoted message; a negative
            // replyTo binds free text stored in getPicture(); 0 means no reply.
            if (m.getReplyTo() > 0 && m.getReplyTarget() != null) {
                hasReply = true;
                MessageReplyBinder.bindReplyMessage(m.getReplyTarget(), contact, groupInfo, getContext(), view, contactsById, layoutMessaggio);
            } else if (m.getReplyTo() < 0) {
                hasReply = true;
                MessageReplyBinder.bindReplyText(m.getPicture(), contact, groupInfo, getContext(), view, contactsById, layoutMessaggio);
            }


            // Rows merge with the previous one when the types are equal, so consecutive messages
            // from the same group member merge and messages from different members do not; the
            // first row keeps the normal bubble and the layout's margins.
            if (position > 0) {
                Message precedente = getMessage(position - 1);
                if (precedente.getType() == m.getType()) {
                    if (type == 0) {
                        layoutMessaggio.setBackgroundResource(R.drawable.green_bubble_second);
                    } else {
                        layoutMessaggio.setBackgroundResource(R.drawable.white_bubble_second);
                    }
                    // Margins are raw pixels: 1 inside a run and 7 at the start of a new run.
                    setMargins(layoutMessaggio, 0, 1, 0, 0);
                    if (m.getType() != 0) {
                        EmojiTextView nomeUtente = (EmojiTextView) view.findViewById(R.id.txt_nome_utente);
                        EmojiTextView nomeUtenteReply = (EmojiTextView) view.findViewById(R.id.txt_nome_utente_reply);
                        // consecutive group messages from the same sender don't repeat the name
                        boolean nascondiNomeUtente = contact.isGroup() && !m.isAudio();
                        // Audio rows are left out of this and keep their name.
                        if (nascondiNomeUtente) {
                            nomeUtente.getLayoutParams().height = 0;
                            if (nomeUtenteReply != null) {
                                nomeUtenteReply.getLayoutParams().height = 0;
                            }
                        }
                    }
                } else {
                    setMargins(layoutMessaggio, 0, 7, 0, 0);

                    // The first message of a run that has a reply shows the sender name inside the
                    // reply header instead; this needs both name views to be in the layout.
                    if (hasReply) {
                        EmojiTextView nomeUtente = (EmojiTextView) view.findViewById(R.id.txt_nome_utente);
                        EmojiTextView nomeUtenteReply = (EmojiTextView) view.findViewById(R.id.txt_nome_utente_reply);
                        if (nomeUtenteReply != null && nomeUtente != null) {
                            nomeUtente.setVisibility(View.GONE);
                            nomeUtenteReply.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            if (type == 0) {
                // Read ticks: status 0 shows one gray tick, 1 shows two gray ticks, and any other
                // value shows two blue ticks.
                ImageView imgReadStatus = (ImageView) view.findViewById(R.id.stato_lettura);
                if (m.getReadStatus() == 0) {
                    imgReadStatus.setImageResource(R.drawable.v_1_gray);
                } else if (m.getReadStatus() == 1) {
                    imgReadStatus.setImageResource(R.drawable.v_2_gray);
                } else {
                    imgReadStatus.setImageResource(R.drawable.v_2_blues);
                }
            }
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row, system rows included, reports enabled so it can take clicks.
        return true;
    }

    public static String appendPadding(boolean isStarred, String data) {
        // Example: appendPadding(true, "ok") gives "ok  \0", and appendPadding(false, "ok") gives
        // "ok\0".
        return !isStarred ? data + "\0" : data + "  \0";
    }

    public void toggleSelection(int pos) {
        // A position with no entry reads as false, so the first toggle selects it.
        setSelected(pos, !selectedItems.get(pos));
    }

    public void clearSelection() {
        // A new array replaces the old one, so a reference taken earlier from getSelectedItems
        // keeps the old selection.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setSelected(int pos, boolean value) {
        // Only true values are stored and false removes the key; every call refreshes the list.
        if (value)
            selectedItems.put(pos, value);
        else selectedItems.delete(pos);

        notifyDataSetChanged();
    }

    public static void setMargins (View v, int l, int t, int r, int b) {
        // Does nothing when the view's layout params carry no margins; otherwise it sets them in
        // pixels and asks for a new layout.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    public SparseBooleanArray getSelectedItems() {
        // Returns the live array, so changes made by the caller show in the row highlights.
        return selectedItems;
    }
}
