/*
 * Shows and edits the profile screen for one conversation passed in through the launching Intent,
 * as either a group or a single contact. onCreate binds the views, reads the conversation, its
 * list position and shared preferences, then calls setupContent. setupContent fills the header,
 * the status, the number or member list and the media strip. It wires edit dialogs: single-contact
 * edits are written back through the conversation database, while the group status goes into
 * preferences. updateProfileImage loads the avatar and tints the app bar from its dominant colour,
 * onOffsetChanged toggles the toolbar header as the app bar collapses, and onBackPressed returns
 * the possibly edited conversation and its position.
 */
package f.industries.fakemessages.Profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.Transformation;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiPopup;

import f.industries.fakemessages.AnalyticsApplication;
import f.industries.fakemessages.Group.GroupListView;
import f.industries.fakemessages.MainActivity;
import f.industries.fakemessages.Utils.AppUtils;
import f.industries.fakemessages.Utils.transformations.CircleTransform;
import f.industries.fakemessages.WhatsappManager.ConversationDatabase;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakewhats.R;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ProfileActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Conversation store; the edit dialogs save through it only when it is non-null, otherwise
     * they show an error toast.
     */
    ConversationDatabase contactManager;
    /**
     * Conversation read from the "con" extra; the dialogs change it in place, and onBackPressed
     * sends this same object back.
     */
    Conversation contact;
    /**
     * Position read from "con_pos" (0 if absent) and echoed back unchanged in the result so the
     * caller can find the entry to replace.
     */
    int contactPosition;
    @BindView(R.id.cellInfo)  LinearLayout cellInfo;
    @BindView(R.id.txtNumero)
    TextView txtNumero;
    @BindView(R.id.txtTipoNumero)
    TextView txtTipoNumero;
    /**
     * Filled only in the group branch with the sticky-event conversations whose ids appear in the
     * "gconvList" extra.
     */
    ArrayList<Conversation> groupMembers;
    @BindView(R.id.lstGroupUsers) GroupListView lstGroupUsers;
    ProfileGroupAdapter groupAdapter;
    @BindView(R.id.cardReportSpam)
    LinearLayout cardReportSpam;
    @BindView(R.id.imgConvFoto) ImageView imgConvFoto;
    @BindView(R.id.txtGroupSize)
    TextView txtGroupSize;
    @BindView(R.id.cardMedia)
    LinearLayout cardMedia;
    @BindView(R.id.lstMedia)
    LinearLayout lstMedia;
    @BindView(R.id.txtMediaCount)
    TextView txtMediaCount;
    @BindView(R.id.cardGroup)
    LinearLayout cardGroup;
    @BindView(R.id.cardExitGroup)
    LinearLayout cardExitGroup;
    @BindView(R.id.lytMyAbout)
    RelativeLayout lytMyAbout;
    @BindView(R.id.txtConvAbout)
    EmojiTextView txtConvAbout;
    @BindView(R.id.txtAdmin)
    TextView txtAdmin;
    @BindView(R.id.cardStato)
    LinearLayout cardStato;
    @BindView(R.id.statoData)
    TextView txtStatoData;
    @BindView(R.id.statoTesto)
    EmojiTextView txtStatoTesto;
    @BindView(R.id.imageProfilo)
    ImageView imgProfilo;
    @BindView(R.id.toolbar_header_view)
    protected HeaderView toolbarHeaderView;
    @BindView(R.id.float_header_view)
    protected HeaderView floatHeaderView;
    @BindView(R.id.appbarProfilo)
    protected AppBarLayout appBarLayout;
    @BindView(R.id.collapsing_toolbar)
    protected CollapsingToolbarLayout collapsingToolbar;
    @BindView(R.id.toolbarProfilo)
    protected Toolbar toolbar;
    /**
     * "PREF" preferences holding the group status under "setStatuss", an image path under
     * "PROFILE_IMAGE" and the "media_add" guide flag.
     */
    SharedPreferences prefs;
    /**
     * Its editingDisabled flag, read at the end of setupContent, decides whether the edit taps
     * stay active.
     */
    AnalyticsApplication analyticsApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_new);
        // Must follow setContentView so the bound fields are found in the inflated layout, and
        // must precede setupContent, which uses them.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        analyticsApp=(AnalyticsApplication)getApplication();
        prefs = this.getSharedPreferences("PREF",Context.MODE_PRIVATE);
        contactManager = ConversationDatabase.getInstance(getApplicationContext());
        // setupContent dereferences this without a null check, so the launching Intent has to
        // carry "con".
        contact = (Conversation) getIntent().getSerializableExtra("con");
        contactPosition = getIntent().getIntExtra("con_pos",0);

        // Runs last because it needs contact, prefs, contactManager and analyticsApp already set.
        setupContent();
    }

    /**
     * Fills the screen in two branches chosen by getIsGroup(), then sets up the media strip for
     * both. Edit listeners are attached first and replaced with no-op listeners at the end when
     * editing is disabled, so that step has to stay last.
     */
    private void setupContent() {
        appBarLayout.addOnOffsetChangedListener(this);
        updateProfileImage();

        // Only the value 2 takes the group branch; any other value is treated as a single contact.
        if(contact.getIsGroup()==2){
            //GRUPPO
            cardStato.setVisibility(View.GONE);
            // Default subheader, replaced below only when a member's conversationId equals the
            // creator id.
            String subheader = getString(R.string.group_created_by_you);

            // A negative creator id shows the admin label; zero or positive hides it.
            if(contact.getCreatorId()<0)
                txtAdmin.setVisibility(View.VISIBLE);
            else
                txtAdmin.setVisibility(View.GONE);

            //Imposto i partecipanti
            groupMembers = new ArrayList<>();
            // A missing extra becomes an empty list, so no members match and the count below shows
            // 1.
            ArrayList<Integer> convGroupIds = (ArrayList<Integer>) getIntent().getSerializableExtra("gconvList");
            if(convGroupIds==null)
                convGroupIds=new ArrayList<>();

            // Candidates are the sticky ArrayList event on the default EventBus, which is read but
            // not removed; none posted means no candidates.
            ArrayList<Conversation> fakeContacts = EventBus.getDefault().getStickyEvent(ArrayList.class);
            if(fakeContacts==null)
                fakeContacts=new ArrayList<>();

            // Keeps candidates whose id is listed; for example, ids [3, 7] against candidates 3, 5
            // and 7 give members 3 and 7.
            for(Conversation c : fakeContacts){
                if(convGroupIds.contains(c.conversationId)){
                    groupMembers.add(c);
                    if(c.conversationId==contact.getCreatorId())
                        subheader = getString(R.string.group_created_by_friend,c.friendName);
                }
            }

            //Imposto adapter
            toolbarHeaderView.setNameAndStatus(contact.getFriendName(),subheader);
            floatHeaderView.setNameAndStatus(contact.getFriendName(),subheader);
            // The adapter also receives the creator id along with the members.
            groupAdapter=new ProfileGroupAdapter(this,groupMembers,contact.getCreatorId());
            lstGroupUsers.setAdapter(groupAdapter);

            //Imposto immagine profilo
            txtConvAbout.setEmojiSize((int)(txtConvAbout.getTextSize()*1.3));
            // Shown in a circle in imgConvFoto only when the stored path names an existing regular
            // file; otherwise the layout's image stays.
            String s_imgProfilo=prefs.getString("PROFILE_IMAGE","");
            if(!s_imgProfilo.isEmpty() && !s_imgProfilo.equals("")) {
                File imgFile = new File(s_imgProfilo);
                if (imgFile.exists() && imgFile.isFile()) {
                    com.bumptech.glide.Glide.with(this)
                            .load(s_imgProfilo)
                            .apply(new com.bumptech.glide.request.RequestOptions()
                                    .apply(new com.bumptech.glide.request.RequestOptions()
                                            .transforms(new Transformation[]{new CircleTransform(this)})))
                            .into(imgConvFoto);
                }
            }

            // For example, 4 matched members display 5.
            txtGroupSize.setText(String.format(getString(R.string.group_partecipants),groupMembers.size()+1));//Più user editabile

            //STATUS
            String status =prefs.getString("setStatuss","");
            if(!status.isEmpty())
                txtConvAbout.setText(status);

            // The group status is edited in preferences only; the conversation and the database
            // are not touched.
            lytMyAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this);
                    builder.setTitle(R.string.edit_status);
                    final EditText input = new EditText(ProfileActivity.this);
                    TextView title = new TextView(ProfileActivity.this);
                    input.setHint(R.string.edit_status);
                    title.setText(R.string.edit_status);
                    input.setText(prefs.getString("setStatuss",""));

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(10, 0, 10, 0);
                    LinearLayout layout = new LinearLayout(ProfileActivity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(title, lp);
                    layout.addView(input, lp);
                    builder.setView(layout);

                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String status = input.getText().toString();
                            // Saved even when empty, in which case the view shows the default
                            // status string instead.
                            prefs.edit().putString("setStatuss",status).apply();
                            if(!status.isEmpty())
                                txtConvAbout.setText(status);
                            else
                                txtConvAbout.setText(R.string.default_status);
                        }
                    });
                    builder.create().show();
                }
            });
        }else{
            // Single contact: the group-only cards are hidden.
            cardGroup.setVisibility(View.GONE);
            cardExitGroup.setVisibility(View.GONE);

            // Both headers get the same text so the collapsed and expanded states match.
            toolbarHeaderView.setNameAndStatus(contact.getFriendName(),contact.getLastSeenText(this));
            floatHeaderView.setNameAndStatus(contact.getFriendName(),contact.getLastSeenText(this));

            //STATUS
            txtStatoTesto.setEmojiSize((int)(txtStatoTesto.getTextSize()*1.3));
            txtStatoData.setText(contact.getStatusDate());
            txtStatoTesto.setText(contact.getStatusText());
            // Overrides the raw text just set when the status is null or empty.
            if(contact.getStatusText() == null || contact.getStatusText().isEmpty())
                txtStatoTesto.setText(getResources().getString(R.string.default_status));


            //NUMBER
            txtNumero.setText(contact.getPhoneNumber());
            txtTipoNumero.setText(contact.getPhoneType());
            if(contact.getPhoneNumber() == null || contact.getPhoneNumber().isEmpty())
                txtNumero.setText(getResources().getString(R.string.default_number));
            if(contact.getPhoneType() == null || contact.getPhoneType().isEmpty())
                txtTipoNumero.setText(getResources().getString(R.string.default_number_type));

            // Edits the status date and text on contact and saves the whole conversation.
            cardStato.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this);
                    builder.setTitle(R.string.edit_date_and_status);

                    // Inflated with a null parent because the dialog supplies its own container.
                    View v_dlg=getLayoutInflater().inflate(R.layout.dialog_edit_status, null);
                    builder.setView(v_dlg);

                    ImageView btnEmoji=(ImageView) v_dlg.findViewById(R.id.btnEmoji);
                    EditText txtDate = (EditText) v_dlg.findViewById(R.id.txtDate);
                    final EmojiEditText txtStatus= (EmojiEditText) v_dlg.findViewById(R.id.txtStatus);
                    // The popup is rooted at the dialog view and toggled by the emoji button.
                    final EmojiPopup emojiPopup = EmojiPopup.Builder.fromRootView(v_dlg)
                            .build(txtStatus);
                    txtStatus.setEmojiSize((int)(txtStatus.getTextSize()*1.3));

                    txtDate.setText(contact.getStatusDate());
                    txtStatus.setText(contact.getStatusText());

                    btnEmoji.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emojiPopup.toggle();
                        }
                    });

                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The date is kept as free text, with no parsing or validation.
                            contact.setStatusDate(txtDate.getText().toString());
                            contact.setStatusText(txtStatus.getText().toString());
                            txtStatoData.setText(contact.getStatusDate());
                            txtStatoTesto.setText(contact.getStatusText());
                            if(contact.getStatusText() == null || contact.getStatusText().isEmpty())
                                txtStatoTesto.setText(getResources().getString(R.string.default_status));

                            if (contactManager != null)
                                contactManager.updateConversation(contact);
                            else
                                Toast.makeText(ProfileActivity.this,"Error. Retry!",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.create().show();
                }
            });

            cellInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this);
                    builder.setTitle(R.string.edit_number);

                    final EditText inputNumber = new EditText(ProfileActivity.this);
                    final TextView titleNumber = new TextView(ProfileActivity.this);
                    final EditText inputNumType = new EditText(ProfileActivity.this);
                    final TextView titleNumType = new TextView(ProfileActivity.this);

                    inputNumber.setHint(R.string.edit_number);
                    titleNumber.setText(R.string.edit_number);
                    inputNumType.setHint(R.string.edit_number_type);
                    titleNumType.setText(R.string.edit_number_type);
                    inputNumber.setText(contact.getPhoneNumber());
                    // Prefilled from the shown text, so an empty stored type appears as the
                    // default type string and is saved as that string if left unchanged.
                    inputNumType.setText(txtTipoNumero.getText());

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(10, 0, 10, 0);
                    LinearLayout layout = new LinearLayout(ProfileActivity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(titleNumber, lp);
                    layout.addView(inputNumber, lp);
                    layout.addView(titleNumType, lp);
                    layout.addView(inputNumType, lp);
                    builder.setView(layout);

                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored as typed; an empty number only changes what is displayed,
                            // falling back to the default string below.
                            contact.setPhoneNumber(inputNumber.getText().toString());
                            contact.setPhoneType(inputNumType.getText().toString());
                            txtNumero.setText(contact.getPhoneNumber());
                            txtTipoNumero.setText(contact.getPhoneType());
                            if(contact.getPhoneNumber() == null || contact.getPhoneNumber().isEmpty())
                                txtNumero.setText(getResources().getString(R.string.default_number));
                            if(contact.getPhoneType() == null || contact.getPhoneType().isEmpty())
                                txtTipoNumero.setText(getResources().getString(R.string.default_number_type));

                            if (contactManager != null)
                                contactManager.updateConversation(contact);
                            else
                                Toast.makeText(ProfileActivity.this,"Error. Retry!",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.create().show();
                }
            });
        }

        // The tap only shows a one-time guide; the flag is written before the prompt appears, so
        // it never shows again even if dismissed.
        cardMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //GUIDE
                if(!prefs.getBoolean("media_add",false)) {
                    prefs.edit().putBoolean("media_add",true).apply();
                    new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(ProfileActivity.this)
                            .setBackgroundColour(android.support.v4.content.ContextCompat.getColor(ProfileActivity.this, R.color.colorPrimary))
                            .setTarget(findViewById(R.id.txtProfileMedia))
                            .setPrimaryText(getResources().getString(R.string.media))
                            .setSecondaryText(getResources().getString(R.string.tutorial_add_media))
                            .setCaptureTouchEventOutsidePrompt(true)
                            .setPromptStateChangeListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
                                @Override
                                public void onPromptStateChanged(uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {
                                    // Only a press on the focal target closes the prompt; touches
                                    // outside it are captured.
                                    if (state == uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                                        prompt.finish();
                                    }
                                }
                            }).show();
                }
            }
        });

        //--MEDIA--
        int size = (int)MainActivity.scaleForDensity(60,this);
        int imageCount=0;

        // A null message list leaves imageCount at 0, which hides the media card below.
        if(contact.getMessages()!=null) {
            for (Message m : contact.getMessages()) {
                // Only image-type messages that have a picture are counted.
                if (m.getPicture() != null && m.messageType == Message.MessageType.IMAGE) {
                    // only the first 10 images get a preview, all are counted
                    if(imageCount<10){
                        ImageView imgMedia = new ImageView(this);
                        com.bumptech.glide.request.RequestOptions glideOptions = new com.bumptech.glide.request.RequestOptions()
                                .centerCrop()
                                .placeholder(R.drawable.imgnotfound);
                        // A 20% thumbnail loads first, with imgnotfound shown as the placeholder.
                        com.bumptech.glide.Glide.with(this)
                                .load(m.getPicture())
                                .thumbnail(0.2f)
                                .apply(glideOptions)
                                .into(imgMedia);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 0, 10, 0);
                        lp.width=size;
                        lp.height=size;
                        imgMedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        lstMedia.addView(imgMedia, lp);
                    }
                    imageCount++;
                }
            }
        }

        // For example, 13 images give 10 previews and a count of 13; zero hides the whole media
        // card.
        if(imageCount>0) {
            lstMedia.getLayoutParams().height= FrameLayout.LayoutParams.MATCH_PARENT;
        }else{
            cardMedia.setVisibility(View.GONE);
        }
        txtMediaCount.setText(Integer.toString(imageCount));


        //DISABLE BUTTONS
        if(analyticsApp.editingDisabled){
            View.OnClickListener ocl = new View.OnClickListener() {@Override public void onClick(View v) {}};
            cardMedia.setOnClickListener(ocl);
            cardStato.setOnClickListener(ocl);
            cellInfo.setOnClickListener(ocl);
            lytMyAbout.setOnClickListener(ocl);
        }
    }

    /**
     * Loads the picture URL, or the bundled avatar when it is null or empty, into imgProfilo. It
     * then decodes a bitmap on its own to choose the app bar colour. Any exception in that colour
     * step is caught and leaves the default colours.
     */
    public void updateProfileImage() {
        com.bumptech.glide.request.RequestOptions myOptions = new com.bumptech.glide.request.RequestOptions()
                .placeholder(R.drawable.avatar);

        if (contact.getUserPictureUrl() != null && !contact.getUserPictureUrl().isEmpty()) {
            com.bumptech.glide.Glide.with(this)
                    .load(contact.getUserPictureUrl())
                    .apply(myOptions)
                    .into(imgProfilo);
        } else {
            com.bumptech.glide.Glide.with(this)
                    .load(R.drawable.avatar)
                    .apply(myOptions)
                    .into(imgProfilo);
        }

        try {
            // Starting from the avatar resource means a missing or unreadable picture file still
            // yields a colour.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
            if (contact.getUserPictureUrl() != null && !contact.getUserPictureUrl().isEmpty()){
                File imgFile = new File(contact.getUserPictureUrl());
                if (imgFile.exists() && imgFile.isFile())
                    bitmap = AppUtils.decodeSampledBitmap(imgFile,300,300);
            }

            final int currentColor = PaletteHelper.getDominantColor(this, bitmap);
            final double darkness = PaletteHelper.getDarkness(currentColor);

            // Only a darkness strictly between 0.2 and 0.8 tints the bar; for example, 0.5 tints,
            // while 0.1 or 0.9 keep the theme colours.
            if(darkness>0.2 && darkness<0.8) {
                appBarLayout.setBackgroundColor(currentColor);
                collapsingToolbar.setContentScrimColor(currentColor);
                collapsingToolbar.setStatusBarScrimColor(currentColor);
            }
        }catch (Exception e){}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profilo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up calls finish() without setResult, so the caller receives RESULT_CANCELED and no
        // conversation, unlike onBackPressed.
        boolean toReturn = true;
        switch(item.getItemId()){
            case android.R.id.home: finish(); break;
            case R.id.editContactInfo: break;
            default: toReturn=super.onOptionsItemSelected(item);
        }
        return toReturn;
    }

    /**
     * Records whether toolbarHeaderView was last set to GONE, so visibility changes only when the
     * threshold is crossed.
     */
    private boolean toolbarHidden = false;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        final int maxScroll = appBarLayout.getTotalScrollRange();
        // For example, a range of 300 and an offset of -150 give 0.5, and -300 gives 1. A range of
        // 0 gives NaN, which matches neither branch.
        final float percentage = (float) Math.abs(offset) / (float) maxScroll;

        // The header is shown only when fully collapsed and hidden at any smaller collapse.
        if(percentage==1f && toolbarHidden){
            toolbarHeaderView.setVisibility(View.VISIBLE);
            toolbarHidden = !toolbarHidden;

        }else if(percentage<1f && !toolbarHidden){
            toolbarHeaderView.setVisibility(View.GONE);
            toolbarHidden = !toolbarHidden;
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with "con" and "con_pos" so the caller can replace the entry at that
        // position with the edited conversation.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("con", contact);
        returnIntent.putExtra("con_pos",contactPosition);
        setResult(RESULT_OK,returnIntent);
        finish();
    }
}
