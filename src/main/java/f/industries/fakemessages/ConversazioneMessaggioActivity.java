/*
 * Edits one message of a fake chat and hands the result back to the calling screen. onCreate reads
 * the conversation, message and position from the intent and the conversation list from a sticky
 * EventBus event. It then fills the editor controls, adds one radio button per group member, and
 * shows a one-item preview list. That preview list holds the same Message object being edited, so
 * every control change that runs updateMessage on the preview item already changes the message.
 * Save runs updateMessage once more and returns the message with its position; delete returns only
 * the position.
 */
package f.industries.fakemessages;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import f.industries.fakemessages.Group.GroupInfo;
import f.industries.fakemessages.Group.GroupMembers;
import f.industries.fakemessages.Utils.LengthPicker.LengthPicker;
import f.industries.fakemessages.Utils.LengthPicker.LengthPickerDialog;
import f.industries.fakemessages.Utils.SettingsSwitch;
import f.industries.fakemessages.Group.GroupListView;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.GroupDatabase;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.adapters.MessageAdapter;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class ConversazioneMessaggioActivity extends AppCompatActivity {

    ViewGroup rootLayout;
    EmojiEditText messageEdit;
    TextView timeText;
    RadioGroup authorGroup, statusGroup;
    CardView extraSettingsCard;
    Conversation contact;
    Message message;
    /**
     * Taken from the "con_pos" extra, default 0, and passed back unchanged in both the save and
     * the delete result.
     */
    int position;
    Button changeTimeButton;
    SettingsSwitch starredSwitch;
    GroupMembers groupData;
    GroupDatabase groupLoader;
    ImageView emojiButton;
    EmojiPopup emojiPopup;
    RelativeLayout lengthLayout;
    TextView lengthText;
    Button changeLengthButton;


    Tracker tracker;
    /**
     * Holds exactly one element, the edited message itself, so previewMessages.get(0) and message
     * are the same object.
     */
    ArrayList<Message> previewMessages;
    GroupListView messageList;
    MessageAdapter previewAdapter;

    /**
     * Conversation list from the sticky event; used only to name group members and passed to the
     * preview adapter.
     */
    ArrayList<Conversation> contacts;

    SharedPreferences preferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(f.industries.fakewhats.R.layout.activity_conversazione_messaggio);

        getSupportActionBar().setTitle(getResources().getString(f.industries.fakewhats.R.string.edit_message));

        // The same "PREF" file supplies PROFILE_IMAGE for the preview adapter at the end of
        // onCreate.
        preferences = getSharedPreferences("PREF", Context.MODE_PRIVATE);

        // If the application object is not an AnalyticsApplication, the cast throws, the error is
        // swallowed and tracker stays null.
        try {
            tracker = ((AnalyticsApplication) this.getApplication()).getDefaultTracker();
        } catch (Exception e) {
        }


        rootLayout = (ViewGroup) findViewById(f.industries.fakewhats.R.id.root_view_conv_msg);
        messageEdit = (EmojiEditText) findViewById(f.industries.fakewhats.R.id.txtEditMsg);
        timeText = (TextView) findViewById(f.industries.fakewhats.R.id.txtEditTime);
        authorGroup = (RadioGroup) findViewById(f.industries.fakewhats.R.id.rdgAutore);
        extraSettingsCard = (CardView) findViewById(f.industries.fakewhats.R.id.cardExtraSettings);
        statusGroup = (RadioGroup) findViewById(f.industries.fakewhats.R.id.rdgStato);
        changeTimeButton = (Button) findViewById(f.industries.fakewhats.R.id.btnChangeTime);
        starredSwitch = (SettingsSwitch) findViewById(f.industries.fakewhats.R.id.switchStarred);
        emojiButton = (ImageView) findViewById(f.industries.fakewhats.R.id.btnEmoji);
        // The popup is tied to the root layout and the message field, so both must be found before
        // it is built.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootLayout).build(messageEdit);

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiPopup.toggle();

            }
        });

        lengthLayout = (RelativeLayout) findViewById(f.industries.fakewhats.R.id.layoutLength);
        lengthText = (TextView) findViewById(f.industries.fakewhats.R.id.txtEditMsgLength);
        changeLengthButton = (Button) findViewById(f.industries.fakewhats.R.id.btnChangeMsgLength);


        // Setting emoji size
        messageEdit.setEmojiSize((int) (messageEdit.getTextSize() * 1.3));

        // The "con" and "MSg" extras are required: contact and message are dereferenced below
        // without null checks.
        contact = (Conversation) getIntent().getSerializableExtra("con");
        message = (Message) getIntent().getSerializableExtra("MSg");
        position = getIntent().getIntExtra("con_pos", 0);

        // With no sticky list, an empty one is used, so group members resolved through contactIds
        // all show "Unknown".
        contacts = EventBus.getDefault().getStickyEvent(ArrayList.class);
        if (contacts==null){
            contacts=new ArrayList<>();
        }


        // A message with a non-empty picture, a type other than IMAGE and a replyTo other than -1
        // keeps an empty, disabled text field; any other message has its text loaded for editing.
        if (message.getPicture() != null && !message.getPicture().isEmpty() && message.messageType != Message.MessageType.IMAGE
                && message.getReplyTo() != -1) {
            messageEdit.setEnabled(false);
            emojiButton.setEnabled(false);
        } else {
            messageEdit.setText(message.getMessage());

        }

        timeText.setText(message.getTime(true));

        // For audio, the message text is treated as the "mm:ss" length. The text field is hidden
        // but still read by updateMessage, which is how a new length is saved. An audio message
        // with a picture cannot change its length.
        if (message.isAudio()) {
            messageEdit.setVisibility(View.GONE);
            emojiButton.setVisibility(View.GONE);
            if (message.getPicture() != null) {
                changeLengthButton.setEnabled(false);
            }
            lengthText.setText(message.getMessage());
        } else {
            lengthLayout.setVisibility(View.GONE);
        }


        // Type 0 is the user. In a one-to-one chat any other type means the friend; in a group,
        // member buttons added below are checked by their id instead.
        if (message.getType() == 0) {
            authorGroup.check(f.industries.fakewhats.R.id.rdMe);
        } else if (!contact.isGroup()) {
            authorGroup.check(f.industries.fakewhats.R.id.rdMyFriend);
        }

        // Each member button's view id is the member id, so the checked id that updateMessage
        // reads doubles as the message type.
        if (contact.isGroup()) {
            RadioButton rdFriend = (RadioButton) findViewById(f.industries.fakewhats.R.id.rdMyFriend);
            rdFriend.setVisibility(View.GONE);
            groupLoader = GroupDatabase.getInstance(getApplicationContext());
            groupData = groupLoader.getGroupConversation(contact.conversationId);

            // Conversation set
            HashMap<Integer, String> contactIds = new HashMap<>();
            for (Conversation con : contacts) {
                if (!con.isGroup()) {
                    contactIds.put(con.conversationId, con.getFriendName());
                }
            }

            // members is walked by index, then each entry is fetched by its key from keyAt.
            for (int i = 0; i < groupData.members.size(); i++) {

                int memberId = groupData.members.keyAt(i);
                GroupInfo member = groupData.members.get(memberId);

                RadioButton memberButton = new RadioButton(this);

                memberButton.setId(member.id);

                // When getIsGroup() is 1 the member's stored name is shown. Otherwise the name
                // comes from the conversation whose id equals member.order, for example order 7
                // matching conversation 7, with "Unknown" when none matches.
                if (contact.getIsGroup() == 1) {
                    memberButton.setText(member.name);
                } else {
                    if (contactIds.containsKey(member.order)) {
                        memberButton.setText(contactIds.get(member.order));
                    } else {
                        memberButton.setText("Unknown");
                    }

                }

                memberButton.setTextColor(member.getColorInt());

                // Pre-checks the member who authored the message; this runs before any listener is
                // attached.
                if (message.getType() == member.id) {
                    memberButton.setChecked(true);
                }


                authorGroup.addView(memberButton);

            }
        }

        // Messages with a negative type get no editable author, status, time or starred flag.
        // getTouchables covers the member buttons added above, and the time reads "--:--".
        if (message.getType() < 0) {
            for (View rd : authorGroup.getTouchables()) {
                rd.setEnabled(false);

            }
            for (View rd : statusGroup.getTouchables()) {
                rd.setEnabled(false);

            }
            changeTimeButton.setEnabled(false);
            timeText.setText("--:--");

            starredSwitch.setEnabled(false);

            extraSettingsCard.setVisibility(View.GONE);
        }


        // 0 maps to rdV1G, 1 to rdV2G, and any other value to rdV2B; updateMessage writes back 0,
        // 1 or 2 the same way.
        if (message.getReadStatus() == 0) {
            statusGroup.check(f.industries.fakewhats.R.id.rdV1G);
        } else if (message.getReadStatus() == 1) {
            statusGroup.check(f.industries.fakewhats.R.id.rdV2G);
        } else {
            statusGroup.check(f.industries.fakewhats.R.id.rdV2B);
        }

        // Listeners are attached only after the initial checks, because those checks would
        // otherwise call updateMessage before previewMessages and previewAdapter exist.
        statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateMessage(previewMessages.get(0));
                previewAdapter.notifyDataSetChanged();

            }
        });

        authorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateMessage(previewMessages.get(0));
                previewAdapter.notifyDataSetChanged();

            }
        });

        // Typed text reaches the preview only when the field loses focus, not on each keystroke.
        messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updateMessage(previewMessages.get(0));
                    previewAdapter.notifyDataSetChanged();
                }
            }
        });

        changeTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the current time, then tries to parse "HH:mm" from the field. For
                // "--:--" or text without a colon, parsing throws and the current time is kept;
                // "09:05" gives 9 and 5.
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                try {
                    hour = Integer.parseInt(timeText.getText().toString().split(":")[0]);
                    minute = Integer.parseInt(timeText.getText().toString().split(":")[1]);
                } catch (Exception e) {

                }

                TimePickerDialog picker = new TimePickerDialog(
                        ConversazioneMessaggioActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                // Zero-pads both parts, so 9 and 5 become "09:05"; the picker is
                                // in 24-hour mode.
                                String hHour = "" + hourOfDay;
                                String hMin = "" + minute;
                                if (hourOfDay < 10)
                                    hHour = "0" + hourOfDay;
                                if (minute < 10)
                                    hMin = "0" + minute;
                                String text = hHour + ":" + hMin;

                                timeText.setText(text);

                                updateMessage(previewMessages.get(0));
                                previewAdapter.notifyDataSetChanged();
                                previewAdapter.notifyDataSetChanged();
                            }
                        },
                        hour,
                        minute,
                        true);

                picker.show();

            }
        });

        changeLengthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to 0 min 15 s when the length text is not "mm:ss".
                int min = 0;
                int sec = 15;

                try {
                    min = Integer.parseInt(lengthText.getText().toString().split(":")[0]);
                    sec = Integer.parseInt(lengthText.getText().toString().split(":")[1]);
                } catch (Exception e) {

                }

                LengthPickerDialog picker = new LengthPickerDialog(
                        ConversazioneMessaggioActivity.this,
                        new LengthPickerDialog.OnLengthSetListener() {
                            @Override
                            public void onLengthSet(LengthPicker view, int hours,
                                                  int minutes, int seconds) {

                                // The hours value is ignored. Minutes 1 and seconds 7 become
                                // "01:07", written to both the visible length and the hidden text
                                // field that updateMessage saves.
                                String text = String.format("%02d",minutes)+":"+String.format("%02d", seconds);

                                lengthText.setText(text);
                                messageEdit.setText(text);

                                updateMessage(previewMessages.get(0));
                                previewAdapter.notifyDataSetChanged();

                            }
                        },
                        0,
                        min,
                        sec,
                        true);

                picker.show();

            }
        });

        // The starred flag is written straight onto the message on each click, not through
        // updateMessage.
        starredSwitch.setChecked(message.isStarred());
        starredSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message.setStarred(starredSwitch.isSwitchChecked());

            }
        });

        // Preview message list

        messageList = (GroupListView) findViewById(f.industries.fakewhats.R.id.lstMessagePreview);
        // The preview list has no dividers and is disabled, so it only displays the message.
        messageList.setDivider(null);
        messageList.setEnabled(false);

        previewMessages = new ArrayList<>();
        previewMessages.add(message);

        // groupData is still null for one-to-one chats; an empty string is passed when no
        // PROFILE_IMAGE is stored.
        previewAdapter = new MessageAdapter(getApplicationContext(), previewMessages, contact, preferences.getString("PROFILE_IMAGE", ""),groupData,null,contacts);

        messageList.setAdapter(previewAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Copies the editor state into m. Text is copied only when non-empty, or for IMAGE messages,
     * where an empty caption is also stored. The check reads message's type, which is the same
     * object as the preview item.
     */
    private void updateMessage(Message m) {


        if (messageEdit.getText().toString().length() > 0) {


            m.setMessage(messageEdit.getText().toString());
        } else if (message.messageType == Message.MessageType.IMAGE) {
            // Image is empty
            m.setMessage(messageEdit.getText().toString());
        }

        // A negative type shows "--:--" in place of its time, so its stored time is kept.
        if (m.getType() >= 0) {
            m.setTime(timeText.getText().toString());
        }

        // rdMe gives type 0, any other choice in a one-to-one chat gives 1, and in a group the
        // checked member id becomes the type; if no button is checked that id is -1.
        if (m.getType() >= 0) {
            if (authorGroup.getCheckedRadioButtonId() == f.industries.fakewhats.R.id.rdMe) {
                m.setType(0);
            } else {
                if (!contact.isGroup()) {
                    m.setType(1);
                } else {
                    m.setType(authorGroup.getCheckedRadioButtonId());
                }


            }
        }

        if (statusGroup.getCheckedRadioButtonId() == f.industries.fakewhats.R.id.rdV1G) {
            m.setReadStatus(0);
        } else if (statusGroup.getCheckedRadioButtonId() == f.industries.fakewhats.R.id.rdV2G) {
            m.setReadStatus(1);
        } else {
            m.setReadStatus(2);
        }


    }

    /**
     * Applies the editor state once more before returning, so changes not yet committed (such as
     * text still focused) are saved.
     */
    private void saveAndReturn() {
        updateMessage(message);
        Intent result = new Intent();
        // The edited message goes back under "con" and its position under "con_pos".
        result.putExtra("con", message);
        result.putExtra("con_pos", position);
        setResult(RESULT_OK, result);
        finish();

    }

    /**
     * Unlike a save, a confirmed delete returns a result with only "con_pos" and no "con" extra.
     */
    private void confirmDelete() {
        // Show the delete confirmation dialog
        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(ConversazioneMessaggioActivity.this)
                .setIcon(f.industries.fakewhats.R.drawable.warning_icon)
                .setHeaderColor(f.industries.fakewhats.R.color.warning_color)
                .setTitle(getResources().getString(f.industries.fakewhats.R.string.warning))
                .setDescription(getResources().getString(f.industries.fakewhats.R.string.sure_to_delete))
                .setCancelable(true)
                .setPositive(getResources().getString(android.R.string.yes), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        Intent result = new Intent();
                        result.putExtra("con_pos", position);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                }).setNegative(getResources().getString(android.R.string.no), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).build().show();
    }


    /**
     * Menu creation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(f.industries.fakewhats.R.menu.edit_msg_menu, menu);

        // Hide remove message button
        if (message.getMessageId() < 0) {
            // A negative message id hides the delete action, so confirmDelete cannot be reached
            // for such messages.
            MenuItem deleteButton = menu.findItem(R.id.actionDeleteMessage);
            deleteButton.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both ids are checked independently, and super is called for every item, including the
        // two handled here.
        if (id == f.industries.fakewhats.R.id.actionDeleteMessage) {
            confirmDelete();

        }

        if (id == f.industries.fakewhats.R.id.actionSaveMessage) {
            saveAndReturn();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (emojiPopup != null && emojiPopup.isShowing()) {
            // If the emoji popup is being shown, dismiss it and don't do anything else
            // (such as exit the activity).
            emojiPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        // The popup is dismissed whenever the activity stops, so it does not stay open after the
        // screen leaves view.
        if (emojiPopup != null) {
            emojiPopup.dismiss();
        }
        super.onStop();
    }
}
