/*
 * Shows a conversation's image messages full screen in a swipeable pager, with the sender name and
 * time of the current image in a toolbar. onCreate reads the page order, the id-to-message map,
 * the starting message id and the conversation from the Intent, and reads group data from EventBus
 * sticky events. It then builds the ImageSliderAdapter and jumps to the starting page. The first
 * display and every page change go through updateMessageInfo, which fills the toolbar texts and
 * the star icon. A photo tap switches between normal and immersive system UI, and the visibility
 * listener animates the toolbar to follow the bars.
 */
package f.industries.fakemessages;

import android.content.ComponentCallbacks2;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.Group.GroupMembers;
import f.industries.fakemessages.Utils.ImageSliderAdapter;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

public class ImageSliderActivity extends AppCompatActivity {

    @BindView(R.id.imgPager) ViewPager pagerImages;

    @BindView(R.id.toolbarImageSlider) Toolbar toolbar;
    @BindView(R.id.txtNome) EmojiTextView txtNome;
    @BindView(R.id.txtQuando) EmojiTextView txtQuando;

    /**
     * Set in onCreateOptionsMenu and null until then, so calls to updateMessageInfo made before
     * the menu exists leave the star icon alone.
     */
    Menu optionsMenu;
    /**
     * Message ids in page order: page index i shows the message whose id is positions.get(i).
     */
    ArrayList<Integer> positions;
    /**
     * All messages keyed by id, as passed in the Intent; both the adapter and updateMessageInfo
     * read this same map.
     */
    HashMap<Integer, Message> messagesById;
    Conversation contact;
    /**
     * Set only for group conversations, from the GroupMembers sticky event.
     */
    GroupMembers groupInfo;
    /**
     * Built only when getIsGroup() is 2; it maps conversationId to the Conversation from the
     * sticky contact list, so a group member can be shown under that contact's friend name.
     */
    HashMap<Integer, Conversation> contactsById;
    boolean is24HourFormat;
    ImageSliderAdapter imageAdapter;

    /**
     * Played on the toolbar by uiVisibilityListener when the status bar appears or disappears.
     */
    private Animation slideUpAnimation, slideDownAnimation;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider);

        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        toolbar.bringToFront();



        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);

        // Emoji are drawn at 1.3 times the text size, e.g. a 40 px text size gives 52 px emoji;
        // the int cast truncates any fraction.
        txtNome.setEmojiSize(((int) (1.3 * txtNome.getTextSize())));
        txtQuando.setEmojiSize(((int) (1.3 * txtQuando.getTextSize())));


        // Starts with the bars visible but the content laid out behind them, so later switches to
        // hideSystemUi don't resize the pager.
        showSystemUi();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
        is24HourFormat = DateFormat.is24HourFormat(this);
        // The conversation extra must be present, because contact is dereferenced just below; a
        // missing "MSg" extra falls back to id 0.
        contact = (Conversation) getIntent().getSerializableExtra(ConversazioneActivity.KEY_CONVERSATION);
        positions = (ArrayList<Integer>) getIntent().getSerializableExtra("con_pos");

        messagesById = (HashMap<Integer, Message>) getIntent().getSerializableExtra("con");
        int messageId = getIntent().getIntExtra("MSg", 0);

        if (contact.isGroup()) {
            // The sticky GroupMembers event is removed once read, so a later opening of this
            // screen won't find this group's members.
            groupInfo = EventBus.getDefault().getStickyEvent(GroupMembers.class);
            EventBus.getDefault().removeStickyEvent(GroupMembers.class);
        }

        if (contact.getIsGroup() == 2) {
            contactsById = new HashMap<>();
            // The contact list sticky event is read but left registered; when getIsGroup() is 2 it
            // must be present, or the loop throws on null.
            ArrayList<Conversation> contatti = EventBus.getDefault().getStickyEvent(ArrayList.class);
            for (Conversation c : contatti) {
                contactsById.put(c.conversationId, c);
            }
        }

        // Any failure while setting up the action bar or the status bar colour is swallowed, so
        // the viewer still opens.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // Window.setStatusBarColor exists only from Lollipop on, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.md_black));
            }

        } catch (Exception ignored) {

        }

        imageAdapter = new ImageSliderAdapter(this, positions, messagesById);
        // The adapter always passes stopAutomatic as false, so every tap toggles the system UI.
        imageAdapter.setListener(new ImageSliderAdapter.OnImageTapListener() {
            @Override
            public void onImageTap(boolean stopAutomatic, float zoomScale, PhotoView imageView) {
                if (!stopAutomatic) {
                    onPhotoTapped(zoomScale, imageView);
                }
            }
        });
        pagerImages.setAdapter(imageAdapter);

        pagerImages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps the page index to a message, then passes that message's own getMessageId()
                // on; this relies on each map key equalling its message's id.
                updateMessageInfo(messagesById.get(positions.get(position)).getMessageId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Linear search for the page of the starting message: with positions [5, 9, 12] and
        // messageId 9 the loop stops at position 1; if no id matches, position ends at
        // positions.size().
        int position = 0;
        for (int pos : positions) {
            if (pos == messageId)
                break;
            position++;
        }

        pagerImages.setCurrentItem(position);
        // Fills the toolbar for the starting message directly instead of relying on a page-change
        // callback.
        updateMessageInfo(messageId);
    }

    /**
     * Looks up the message by id and shows its sender and time; an unknown id or a null map
     * changes nothing. Type 0 marks the user's own message, and any other type is the key into
     * groupInfo.members. When getIsGroup() is 1 the member's stored name is shown; otherwise the
     * member's conversationId is resolved through contactsById to that contact's friend name.
     * One-to-one chats always show the contact's friend name.
     */
    public void updateMessageInfo(int id) {

        if (messagesById != null) {
            Message m = messagesById.get(id);
            if (m != null) {
                if (m.getType() == 0)
                    txtNome.setText(getString(R.string.you));
                else {
                    if (contact.isGroup()) {
                        if (contact.getIsGroup() == 1)
                            txtNome.setText(groupInfo.members.get(m.getType()).name);
                        else {
                            txtNome.setText(contactsById.get(groupInfo.members.get(m.getType()).order).getFriendName());
                        }
                    } else txtNome.setText(contact.getFriendName());
                }

                // The time follows the device's 12/24-hour setting, which onCreate reads once.
                txtQuando.setText(m.getTime(is24HourFormat));

                if (optionsMenu != null) {
                    if (m.isStarred())
                        optionsMenu.findItem(R.id.actionStar).setIcon(R.drawable.ic_star_white_24dp);
                    else
                        optionsMenu.findItem(R.id.actionStar).setIcon(R.drawable.ic_star_border_white_24dp);
                }
            }
        }

    }

    /**
     * Makes two calls on the Glide instance for the application context, then asks the VM for a
     * garbage collection.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Glide.get(getApplicationContext()).clearMemory();
        Glide.get(getApplicationContext()).trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        System.gc();
    }

    /**
     * Immersive flags exist only from API 19, so older devices get just the fullscreen and
     * hide-navigation flags; the same LAYOUT_* flags as showSystemUi keep the content from being
     * laid out again.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(
                    SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | SYSTEM_UI_FLAG_IMMERSIVE
                            | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        else
            getWindow().getDecorView().setSystemUiVisibility(
                    SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | SYSTEM_UI_FLAG_FULLSCREEN // hide status bar

            );

    }

    /**
     * Dropping FULLSCREEN and HIDE_NAVIGATION brings the bars back, while the LAYOUT_* flags keep
     * the content drawn behind them.
     */
    private void showSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Follows the real bar state, so it also reacts when the user swipes the bars in during
     * immersive mode: a cleared FULLSCREEN bit means the status bar is showing and the toolbar
     * slides down; a set bit slides it up.
     */
    private View.OnSystemUiVisibilityChangeListener uiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if ((visibility & SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                toolbar.startAnimation(slideDownAnimation);
                getSupportActionBar().show();

            } else {
                getSupportActionBar().hide();
                toolbar.startAnimation(slideUpAnimation);
            }
        }
    };

    /**
     * Branches on the action bar's isShowing() result: true leads to hideSystemUi, false to showSystemUi.
     */
    public void onPhotoTapped(float zoomScale, PhotoView imageView) {

        if (getSupportActionBar().isShowing()) {
            hideSystemUi();

        } else {

            showSystemUi();

        }
    }


    /**
     * The home arrow closes the viewer; every other item falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Keeps the menu so that updateMessageInfo can switch the star icon on later page changes, and
     * sets the icon for the page shown now, since onCreate ran updateMessageInfo before the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_slider, menu);
        optionsMenu = menu;
        if (!positions.isEmpty())
            updateMessageInfo(positions.get(pagerImages.getCurrentItem()));
        return true;
    }
}
