/*
 * Runs the app's home screen in one of two layouts: a normal conversation list with a drawer and
 * floating menu, or a "fake" home with chats, status and calls tabs. onCreate picks the layout
 * from the intent extras, loads conversations from the database singletons and wires the views.
 * Opening or creating a chat stores the target in pendingConversation and then either shows an
 * interstitial ad or calls startConversationActivity. Results from the conversation, settings and
 * status screens come back through onActivityResult, and live updates arrive through EventBus
 * while the activity is registered between onResume and onPause.
 */
package f.industries.fakemessages;

import hotchemi.android.rate.StoreType;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.cunoraz.gifview.library.GifView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import f.industries.fakemessages.Schedule.ScheduleMainActivity;
import f.industries.fakemessages.Utils.OnMessageActionListener;
import f.industries.fakemessages.Utils.ChatUpdateEvent;
import f.industries.fakemessages.Utils.SwipeGestureListener;
import f.industries.fakemessages.Utils.AppUtils;
import f.industries.fakemessages.Utils.transformations.CircleTransform;
import f.industries.fakemessages.Welcome.AppIntroActivity;
import f.industries.fakemessages.WhatsappManager.CallLogDatabase;
import f.industries.fakemessages.WhatsappManager.CallLogEntry;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.ConversationDatabase;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.QuickContactInfo;
import f.industries.fakemessages.WhatsappManager.Sta.FullscreenStaActivity;
import f.industries.fakemessages.WhatsappManager.Sta.StaManagerActivity;
import f.industries.fakemessages.WhatsappManager.Sta.StatusEntry;
import f.industries.fakemessages.WhatsappManager.Sta.StatusPagerAdapter;
import f.industries.fakemessages.WhatsappManager.Sta.StatusRow;
import f.industries.fakemessages.WhatsappManager.GroupDatabase;
import f.industries.fakemessages.WhatsappManager.MessageDatabase;
import f.industries.fakemessages.WhatsappManager.StatusUtils;
import f.industries.fakemessages.Widget.IconWidgetConfigureActivity;
import f.industries.fakemessages.adapters.ChatAdapter;
import f.industries.fakemessages.adapters.ConversationAdapter;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener {

    /**
     * Static application context set in onCreate; onNavigationItemSelected passes it to
     * isPackageInstalled, so it must be set before the drawer is used.
     */
    public static Context appContext;

    /**
     * True when the intent carries fake_mode or a widget conversation id. It decides the layout,
     * the menu and which view fields are set; in normal mode the tab, status and call fields stay
     * null.
     */
    boolean fakeMode = false;
    /**
     * Holds the fake_name extra, which can be null when the extra is absent; openFakeMode passes
     * it on to the next instance.
     */
    String fakeName = "";
    /**
     * Static, so its value is shared by every MainActivity instance in the process. It controls
     * the quick-contact listener, the group type given to new groups and two extension menu items.
     */
    public static boolean betaEnabled = true;

    public void placeholder() {}

    //
    // Statistiche
    //

    Tracker tracker;
    /**
     * Set only when getApplication() is an AnalyticsApplication. onBackPressed writes to it
     * without a null check, which relies on onCreate having finished otherwise.
     */
    AnalyticsApplication analyticsApplication;
    SharedPreferences prefs;

    //
    // Database
    //

    ConversationDatabase conversationStore;
    /**
     * Message and group stores are passed into conversation queries and deletions, so the three
     * stores are used together rather than on their own.
     */
    MessageDatabase messageStore;
    GroupDatabase groupStore;

    //
    // Conversazioni
    //

    ArrayList<Conversation> conversations;
    /**
     * Adapter over the conversations list. updateEmptyState calls notifyDataSetChanged on it after
     * every change to the list.
     */
    ChatAdapter conversationAdapter;
    /**
     * Receives item clicks through onItemClick. In normal mode it is also registered for the
     * long-press context menu.
     */
    ListView conversationsList;

    /**
     * Pairs the conversation to open with its index in conversations. It must be set before
     * startConversationActivity runs, including when an ad is shown first and the ad's close
     * callback starts the conversation.
     */
    Pair<Conversation, Integer> pendingConversation;
    /**
     * Sent as the "nuovo" extra. createConversation sets it to true and openConversation sets it
     * to false.
     */
    boolean isNewConversation;
    /**
     * Optional action chosen in the quick-contact dialog. When it is null, as on the widget path,
     * no "azione" extra is added.
     */
    QuickContactInfo.ContactAction pendingAction;

    //
    // Interfaccia
    //

    TextView noConversationsText;
    ImageView noConversationsImage;
    FloatingActionsMenu newConvMenu;

    //
    // Modalità fake
    //

    FloatingActionButton newSomethingButton, newTextStatusButton;
    /**
     * Fake-mode tab controls. They are found only in the fake layout, so the tab methods must not
     * be called in normal mode.
     */
    Button callsButton, chatsButton, statusButton;
    ScrollView statusScroll; ListView callsList;
    LinearLayout oldStatusLayout;
    CallLogDatabase callLogStore;
    ArrayList<CallLogEntry> callLogEntries;
    ConversationAdapter callLogAdapter;

    //
    // Stati
    //

    StatusUtils statusStore;
    /**
     * Statuses grouped by conversation id, with key -1 for the user's own statuses. The list for
     * each key is read both at index 0 (contact and read state) and at its last index (latest
     * status).
     */
    HashMap<Integer, ArrayList<StatusEntry>> statusesByContact;
    ImageView statusOptionsButton, myStatusImage;
    CircleProgressView statusProgress;
    TextView myStatusInfo;
    LinearLayout newStatusHeader, newStatusLayout, oldStatusHeader;
    /**
     * Selected fake-mode tab: 0 chats, 1 status, 2 calls. Nothing else is used.
     */
    int currentTab = 0;


    /**
     * Stays null when the "call_settings" preference is true. Every use checks for null and falls
     * back to opening the conversation directly.
     */
    InterstitialAd interstitialAd;


    /**
     * Builds the whole screen in one pass. Later steps use fields set by earlier ones: the stores
     * must exist before the lists are loaded, and conversationAdapter must exist before the beta
     * listener is attached. If the application object is not an AnalyticsApplication, the activity
     * shows a toast and finishes without setting anything up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preference file read throughout the class for one-time flags, ad settings, the
        // custom title and the dialog counters.
        prefs = getSharedPreferences("PREF", Context.MODE_PRIVATE);

        Application application = getApplication();
        // The analytics application also carries the shared fakeMode flag and a fresh logs list.
        // That is why this branch guards the entire setup.
        if (application instanceof AnalyticsApplication) {
            analyticsApplication = (AnalyticsApplication) application;
            analyticsApplication.logs = new ArrayList<>();

            //
            // Modalità normale o "fake"
            //

            fakeMode = getIntent().getBooleanExtra("fake_mode", false);
            // A widget launch passes a conversation id as con_pos. Any value other than -1 forces
            // fake mode, and later in onCreate that conversation is opened. For example, con_pos 7
            // sets fakeMode and opens the conversation whose id is 7.
            int fromWidgetConv = getIntent().getIntExtra("con_pos", -1);
            if (fromWidgetConv != -1) {
                fakeMode = true;
            }

            // Publishes the mode on the application object so code outside this activity can read
            // it. onBackPressed resets it to false when leaving.
            analyticsApplication.fakeMode = fakeMode;

            // The two layouts hold different view ids. Every later findViewById depends on this
            // choice, which is why the rest of the setup branches on fakeMode again.
            if (!fakeMode) {
                setContentView(R.layout.activity_conv_list);
            } else {
                setContentView(R.layout.activity_fake_home);
                fakeName = getIntent().getStringExtra("fake_name");
            }

            // Assigned through this, but the field is static, so the latest instance's application
            // context wins.
            this.appContext = getApplicationContext();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            //Admob
            if (!fakeMode) {
                // The banner exists only in the normal layout. With ads turned off it is hidden
                // and its height set to 0, so the space it would take collapses.
                AdView adView = (AdView) findViewById(R.id.adHome);
                if (!prefs.getBoolean("call_settings", false)) {
                    adView.loadAd(AppUtils.buildAdRequest());
                } else {
                    adView.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                    params.height = 0;
                    adView.setLayoutParams(params);
                }
            }

            // A failure to build the tracker is swallowed and tracker stays null. Every
            // tracker.send below is guarded by a null check.
            try {
                tracker = analyticsApplication.getDefaultTracker();
            } catch (Exception ignored) {

            }

            // The same "call_settings" flag that hides the banner also skips creating the
            // interstitial, leaving interstitialAd null.
            if (!prefs.getBoolean("call_settings", false)) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                // Closing the ad preloads the next one and then opens the pending conversation.
                // This is how the "show ad, then open chat" paths in createConversation and
                // openConversation finish.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        loadInterstitial();
                        startConversationActivity();

                    }
                });
            }

            // Safe with ads turned off, because loadInterstitial does nothing when interstitialAd
            // is null.
            loadInterstitial();

            // These two views may be absent from a layout. updateEmptyState checks both for null
            // before toggling them.
            noConversationsText = (TextView) findViewById(R.id.txtNoConversations);
            noConversationsImage = (ImageView) findViewById(R.id.imgNoConversations);

            //
            // Database
            //

            conversationStore = ConversationDatabase.getInstance(getApplicationContext());
            // Singletons built from the application context rather than the activity, so they do
            // not hold a reference to this screen.
            messageStore = MessageDatabase.getInstance(getApplicationContext());
            groupStore = GroupDatabase.getInstance(getApplicationContext());
            statusStore = StatusUtils.getInstance(getApplicationContext());

            //
            // In caso sia il primo avvio dell'app
            //

            if (prefs.getBoolean("1start2", true)) {
                // The flag is cleared before the intro starts, so the intro appears only on the
                // first launch even if it is left early.
                prefs.edit().putBoolean("1start2", false).apply();
                startActivity(new Intent(this, AppIntroActivity.class));
            }

            placeholder();

            // Normal mode: title, floating menu, drawer, conversation list, tutorial, changelog,
            // beta notice and rating prompt.
            if (!fakeMode) {

                //
                // Nome applicazione
                //

                updateTitle();

                //
                // Tasto nuova conversazione
                //

                FloatingActionButton newChatButton = (FloatingActionButton) findViewById(R.id.fab);
                // Each menu button collapses this menu first, so the menu is closed when the next
                // screen opens.
                newConvMenu = (FloatingActionsMenu) findViewById(R.id.fabNewConv);

                // Starts a one-to-one conversation; newGroupButton below calls the same method
                // with true to start a group.
                final com.getbase.floatingactionbutton.FloatingActionButton newChatMenuButton = (com.getbase.floatingactionbutton.FloatingActionButton) findViewById(R.id.action_new_chat);
                newChatMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newConvMenu.collapse();
                        createConversation(false);
                    }
                });

                final com.getbase.floatingactionbutton.FloatingActionButton newGroupButton = (com.getbase.floatingactionbutton.FloatingActionButton) findViewById(R.id.action_new_group);
                newGroupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newConvMenu.collapse();
                        createConversation(true);
                    }
                });

                // Opens the icon widget setup. The button is hidden right after, but the same
                // screen is reachable from the actionFakeLauncher menu item.
                final com.getbase.floatingactionbutton.FloatingActionButton iconChatButton = (com.getbase.floatingactionbutton.FloatingActionButton) findViewById(R.id.action_new_fake_icon);
                iconChatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newConvMenu.collapse();

                        Intent launcherIntent = new Intent(MainActivity.this, IconWidgetConfigureActivity.class);
                        startActivity(launcherIntent);

                    }
                });

                // GONE removes the button from the menu's layout instead of leaving an empty slot.
                iconChatButton.setVisibility(View.GONE);

                //
                // Drawer
                //

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.setDrawerListener(toggle);
                toggle.syncState();

                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                navigationView.setNavigationItemSelectedListener(this);

                //
                // Lista conversazioni
                //

                conversations = new ArrayList<>();

                // getConversations may return null. In that case the empty list created above is
                // kept, so conversations is non-null from here on.
                ArrayList<Conversation> storedConversations = conversationStore.getConversations(messageStore);
                if (storedConversations != null) {
                    conversations = storedConversations;
                }

                // The adapter is built with this exact list object. Later code edits the list in
                // place and calls notifyDataSetChanged through updateEmptyState.
                conversationAdapter = new ChatAdapter(getApplicationContext(), conversations);

                conversationsList = (ListView) findViewById(R.id.listaConversazioni);
                conversationsList.setAdapter(conversationAdapter);
                conversationsList.setOnItemClickListener(this);
                registerForContextMenu(conversationsList);
                updateEmptyState();

                //
                // Tutorial conversazioni
                //

                if (!prefs.getBoolean("fab_new_conversation", false)) {

                    // The flag is stored before the prompt is shown, so the tutorial appears once.
                    // Pressing the focal target finishes the prompt.
                    prefs.edit().putBoolean("fab_new_conversation", true).apply();
                    new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this)
                            .setBackgroundColour(ContextCompat.getColor(this, R.color.colorPrimary))
                            .setTarget(newChatButton)
                            .setPrimaryText(getResources().getString(R.string.app_name))
                            .setSecondaryText(getResources().getString(R.string.tutorial_new_conv))
                            .setCaptureTouchEventOutsidePrompt(true)
                            .setPromptStateChangeListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
                                @Override
                                public void onPromptStateChanged(uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {

                                    if (state == uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                                        prompt.finish();
                                    }

                                }
                            })
                            .show();
                }

                //
                // Informazioni di aggiornamento applicazione
                //

                try
                {
                    // With no stored value the default 76 fails the test, so the changelog appears
                    // only when an older number is stored. For example, stored 70 shows it once
                    // and saves 76.
                    if (prefs.getInt("VERSION", 76) < 76) {
                        prefs.edit().putInt("VERSION", 76).apply();

                        DialogFragment fragment = new DialogMaterialFragment();
                        showChangelogDialog(fragment);
                    }
                    // When the version literal contains "b", the title gets a " (BETA)" suffix
                    // unless a custom app name is set. The warning dialog appears once per
                    // distinct beta version string stored in VERSIONBETA.
                    if ("1.9b1.1".contains("b")) {

                        try {
                            if (prefs.getString("fkappname", "").equals("")) {
                                getSupportActionBar().setTitle(getSupportActionBar().getTitle() + " (BETA)");
                            }
                        } catch (Exception e) {  }

                        // Sets the static flag and records wasinbeta, which the else branch below
                        // reads back into betaEnabled when it is false.
                        betaEnabled = true;
                        prefs.edit().putBoolean("wasinbeta", true).apply();
                        // Saving the new version string before showing the dialog means it shows
                        // once for that version, even if the app closes while the dialog is open.
                        if (!prefs.getString("VERSIONBETA", "1.0").equals("1.9b1.1")) {
                            prefs.edit().putString("VERSIONBETA", "1.9b1.1").apply();
                            new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                                    .setIcon(R.drawable.beta)
                                    .setHeaderColor(R.color.warning_color)
                                    .setTitle(getResources().getString(R.string.warning))
                                    .setDescription(getResources().getString(R.string.remember_this_is_beta))
                                    .setCancelable(false)
                                    .setPositive("Ok!", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog md, DialogAction which) {

                                            // Registra l'evento dell'accetazione
                                            if (tracker != null) {
                                                tracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("Beta")
                                                        .setAction("Dialogo")
                                                        .setLabel("Accetto di usare la Beta")
                                                        .build());
                                            }
                                        }
                                    })
                                    .build()
                                    .show();
                        }
                    } else if (!betaEnabled) {
                        // Restores the beta features for users who once ran a beta.
                        betaEnabled = prefs.getBoolean("wasinbeta", false);
                    }
                } catch (Exception e) {
                }

                //Richiedi di valutare l'app
                hotchemi.android.rate.AppRate
                        .with(this).setStoreType(StoreType.GOOGLEPLAY)
                        .setInstallDays(2)
                        .setLaunchTimes(3)
                        .setRemindInterval(2)
                        .setShowLaterButton(true)
                        .setDebug(false)
                        .setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener() {
                            @Override
                            public void onClickButton(int which) {
                            }
                        })
                        .monitor();

                // AppRate decides here whether its conditions are met. The monitor call above must
                // run first so the launch is counted.
                hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this);

            } else {

                //Colori barra
                Window window = getWindow();
                // Clears the translucent status bar flag so the solid colour set below on Lollipop
                // and later is drawn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }

                //
                // Nome modalità "fake"
                //

                getSupportActionBar().setTitle(fakeName);

                // Falls back to the normal title when no fake name was passed, so the bar is never
                // left blank.
                if (fakeName == null || fakeName.equals(""))
                    updateTitle();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                }

                // The single action button changes its icon by tab in setCurrentTab. The mini
                // text-status button is shown only on the status tab.
                newSomethingButton = (FloatingActionButton) findViewById(R.id.btnNewSomething);
                newTextStatusButton = (FloatingActionButton) findViewById(R.id.btnNewTextSta);
                newTextStatusButton.setSize(FloatingActionButton.SIZE_MINI);
                newTextStatusButton.setVisibility(View.GONE);
                callsButton = (Button) findViewById(R.id.btnCalls);
                chatsButton = (Button) findViewById(R.id.btnChats);
                statusButton = (Button) findViewById(R.id.btnStatus);
                callsList = (ListView) findViewById(R.id.listaChiamate);
                statusScroll = (ScrollView) findViewById(R.id.lytStati);

                //
                // Lista conversazioni
                //

                conversations = new ArrayList<>();

                // Same loading as in normal mode. The fake home has no long-press menu because
                // registerForContextMenu is not called here.
                ArrayList<Conversation> storedConversations = conversationStore.getConversations(messageStore);
                if (storedConversations != null) {
                    conversations = storedConversations;
                }

                conversationAdapter = new ChatAdapter(getApplicationContext(), conversations);

                conversationsList = (ListView) findViewById(R.id.listaConversazioni);
                conversationsList.setAdapter(conversationAdapter);
                conversationsList.setOnItemClickListener(this);
                updateEmptyState();

                //
                // Stati
                //

                this.statusesByContact = statusStore.getStatuses(conversations);

                // Views for the status tab. refreshStatuses fills them and needs statusesByContact
                // loaded just above.
                statusProgress = (CircleProgressView) findViewById(R.id.circleSta);
                myStatusInfo = (TextView) findViewById(R.id.txtMyStaInfo);
                myStatusImage = (ImageView) findViewById(R.id.imgSta);
                statusOptionsButton = (ImageView) findViewById(R.id.imgStaOptions);
                newStatusHeader = (LinearLayout) findViewById(R.id.lytNewStaHead);
                newStatusLayout = (LinearLayout) findViewById(R.id.lytNewSta);
                oldStatusHeader = (LinearLayout) findViewById(R.id.lytOldStaHead);
                oldStatusLayout = (LinearLayout) findViewById(R.id.lytOldSta);

                //
                // Lista chiamate
                //

                callLogStore = CallLogDatabase.getInstance(getApplicationContext());

                // Call log entries are built against the loaded conversations, so the conversation
                // list must be read first.
                callLogEntries = callLogStore.getEntries(conversations);
                callLogAdapter = new ConversationAdapter(getApplicationContext(), callLogEntries);

                callsList.setAdapter(callLogAdapter);

                // Lo scorrimento orizzontale cambia scheda
                SwipeGestureListener swipeListener = new SwipeGestureListener(this) {
                    // One listener serves all three tab views. A right swipe calls
                    // moveCurrentTab(true), which moves one tab toward chats, and a left swipe
                    // moves toward calls. Vertical swipes are ignored so the lists can still
                    // scroll.
                    @Override
                    public void onSwipeUp() { }

                    @Override
                    public void onSwipeRight() { moveCurrentTab(true); }

                    @Override
                    public void onSwipeLeft() { moveCurrentTab(false); }

                    @Override
                    public void onSwipeDown() { }
                };

                conversationsList.setOnTouchListener(swipeListener);
                callsList.setOnTouchListener(swipeListener);
                statusScroll.setOnTouchListener(swipeListener);

                String addStatusText = getResources().getString(R.string.touch_to_add_status);

                if (addStatusText.length() > 1) {
                    addStatusText = addStatusText.substring(0, 1).toUpperCase() + addStatusText.substring(1);
                }

                //
                // Proprietà dei click
                //

                callsButton.setOnClickListener(new View.OnClickListener() {
                    // Tab buttons map to fixed indices: calls 2, chats 0, status 1.
                    @Override
                    public void onClick(View v) {
                        setCurrentTab(2);
                    }
                });

                chatsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCurrentTab(0);
                    }
                });

                statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCurrentTab(1);
                    }
                });

                FrameLayout myStatusContainer = (FrameLayout) findViewById(R.id.lytMySta);

                // The large button acts only on the status tab, where it opens the status manager.
                // On the chats and calls tabs a tap does nothing.
                newSomethingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentTab == 1) {
                            openStatusManager();
                        }
                    }
                });

                newTextStatusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStatusManager(true);
                    }
                });

                // With no own statuses (key -1 absent) a tap starts adding one. Otherwise it opens
                // the viewer at the user's first status.
                myStatusContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!statusesByContact.containsKey(-1)) {
                            openStatusManager();
                        } else {
                            openFullscreenStatus(-1, 0);
                        }
                    }
                });

                statusOptionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStatusManager();
                    }
                });

                // Runs after the click listeners and views are in place. It also refreshes the
                // status tab label through updateTabButtons.
                refreshStatuses();

                //
                // Tutorial modalità fake
                //

                if (!prefs.getBoolean("fkStart", false)) {
                    // Shows the fake-mode tutorial once. The flag is stored before the dialog
                    // appears.
                    prefs.edit().putBoolean("fkStart", true).apply();
                    new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                            .setIcon(R.drawable.icona_fake)
                            .setHeaderColor(R.color.md_light_blue_500)
                            .setTitle(getResources().getString(R.string.info))
                            .setDescription(getResources().getString(R.string.fake_mode_tutorial))
                            .setCancelable(false)
                            .setPositive(getString(android.R.string.ok), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog md, DialogAction which) {
                                    md.dismiss();
                                }
                            })
                            .build()
                            .show();
                }
            }

            // Attached in both modes, because conversationAdapter was created in either branch.
            // The adapter calls back with a conversation and its position.
            if(betaEnabled) {
                conversationAdapter.setClickListener(new OnMessageActionListener() {
                    @Override
                    public void onMessageAction(final Conversation conversation, final int position) {

                        // Skips the dialog when there is no conversation or the activity is
                        // closing, so no fragment transaction is started on a finishing activity.
                        if (conversation == null || isFinishing()) {
                            return;
                        }

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        QuickContactInfo contactInfoDialog = new QuickContactInfo();

                        // A freshly built fragment, passed the conversation under "con" so the
                        // dialog can show it.
                        if (!contactInfoDialog.isAdded()) {
                            Bundle args = new Bundle();
                            args.putSerializable("con", conversation);

                            contactInfoDialog.setArguments(args);

                            contactInfoDialog.setListener(new QuickContactInfo.OnContactActionListener() {
                                @Override
                                public void onAction(QuickContactInfo.ContactAction action) {
                                    // The position from the adapter is used as the list index, so
                                    // the action opens the conversation that was shown in that
                                    // row.
                                    openConversation(position, action);
                                }
                            });

                            contactInfoDialog.show(ft, "quickContactInfo");
                        }
                    }
                });
            }

            //
            // Conversazioni da widget
            //

            if (fromWidgetConv != -1) {

                // Linear search by conversation id, not by list index. If no conversation matches,
                // nothing opens.
                for (int i = 0; i < conversations.size(); i++) {
                    // The widget path passes a null action, so startConversationActivity adds no
                    // "azione" extra.
                    if (conversations.get(i).conversationId.intValue() == fromWidgetConv) {
                        openConversation(i, null);
                        break;
                    }
                }
            }

            //
            // Dialogo "Lo sapevi?"
            //

            if (!prefs.getBoolean("dykshown", false)) {
                // The "did you know" dialog appears once the stored count plus one exceeds 2.
                // onPause also raises the count while the activity is not finishing. So stored 0
                // gives launchCount 1, which is saved, and a stored 2 gives launchCount 3, which shows
                // the dialog. Only the "wow" button stops it from coming back.
                int launchCount = prefs.getInt("dykcount", 0) + 1;
                if (launchCount > 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.did_you_know);
                    final GifView gifView = new GifView(this);
                    gifView.setGifResource(R.mipmap.introg);
                    gifView.play();
                    builder.setView(gifView);

                    builder.setPositiveButton(R.string.wow, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            prefs.edit().putBoolean("dykshown", true).apply();
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                    FrameLayout.LayoutParams gifParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    gifParams.gravity = Gravity.CENTER;
                    gifView.setLayoutParams(gifParams);
                } else {
                    // Below the threshold only the incremented count is saved, so the dialog is
                    // tried again on a later launch.
                    prefs.edit().putInt("dykcount", launchCount).apply();
                }
            }

        } else {
            // Reached when the application object is not an AnalyticsApplication. No views are
            // built and the activity closes.
            Toast.makeText(this,"An error has occurred, please retry!",Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Scales by the system display density divided by the 160 dpi baseline. For example, at 480
     * dpi a height of 10 becomes 30. The context argument is not read.
     */
    public static float scaleForDensity(float height, Context context) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * height;
    }

    /**
     * Opens the manager for an image status; the text-status button calls the overload with true.
     */
    public void openStatusManager() { openStatusManager(false); }

    /**
     * Sends the conversations and the status map (under "con_pos"). The manager's result returns
     * under request code 13155, where the returned map replaces statusesByContact.
     */
    public void openStatusManager(boolean textStatus) {
        Intent staIntent = new Intent(getApplicationContext(), StaManagerActivity.class);
        staIntent.putExtra("con", conversations);
        staIntent.putExtra("con_pos", statusesByContact);
        staIntent.putExtra("txtStatus", textStatus);
        startActivityForResult(staIntent, 13155);
    }

    /**
     * "pos" carries the contact key (-1 for own statuses) and "con_pos" the index of the status to
     * start at. Read state and replies return under request code 13156.
     */
    public void openFullscreenStatus(int contactId, int position) {
        Intent staIntent = new Intent(getApplicationContext(), FullscreenStaActivity.class);
        staIntent.putExtra("pos", contactId);
        staIntent.putExtra("con", statusesByContact);
        staIntent.putExtra("con_pos", position);
        staIntent.putExtra("conversa", conversations);
        startActivityForResult(staIntent, 13156);
    }

    /**
     * The flag is named "left" but describes the swipe direction: false moves toward calls, true
     * toward chats. Ends are clamped, so from tab 2 a further move toward calls does nothing and
     * from 0 a move toward chats does nothing.
     */
    public void moveCurrentTab(boolean left) {
        if (!left) {
            if (currentTab == 2) return;
            currentTab++;
        }
        else {
            if (currentTab == 0) return;
            currentTab--;
        }

        setCurrentTab(currentTab);
    }

    /**
     * Shows one of the three views and matches the action icon to it: phone for calls, camera for
     * status, message for chats. Any value other than 1 or 2 falls to the chats branch.
     */
    public void setCurrentTab(int position) {
        currentTab = position;
        updateTabButtons();

        // Chiamate
        if (currentTab == 2) {
            // The text-status button is hidden outside the status tab, because it only makes sense
            // there.
            conversationsList.setVisibility(View.GONE);
            statusScroll.setVisibility(View.GONE);
            callsList.setVisibility(View.VISIBLE);
            newTextStatusButton.setVisibility(View.GONE);

            newSomethingButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_phone_24dp));
            newSomethingButton.setColorFilter(null);
        }
        // Stati
        else if (currentTab == 1){
            // The camera icon is tinted white; the other icons clear the filter so earlier tints
            // do not remain.
            conversationsList.setVisibility(View.GONE);
            statusScroll.setVisibility(View.VISIBLE);
            callsList.setVisibility(View.GONE);
            newTextStatusButton.setVisibility(View.VISIBLE);

            newSomethingButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.camera_rounded));
            newSomethingButton.setColorFilter(Color.WHITE);
        }
        // Conversazioni
        else {
            conversationsList.setVisibility(View.VISIBLE);
            statusScroll.setVisibility(View.GONE);
            callsList.setVisibility(View.GONE);
            newTextStatusButton.setVisibility(View.GONE);

            newSomethingButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.message_icon_white));
            newSomethingButton.setColorFilter(null);
        }
    }

    /**
     * Styles the selected tab and marks the status label with " ●" while the unread header is
     * visible. refreshStatuses sets that header's visibility before calling this, so the marker
     * follows the latest statuses.
     */
    public void updateTabButtons() {
        styleTabButton(callsButton, currentTab == 2);
        styleTabButton(chatsButton, currentTab == 0);
        styleTabButton(statusButton, currentTab == 1);

        // Reads the header's visibility, so it must run after refreshStatuses has updated the
        // header.
        if (newStatusHeader.getVisibility() == View.VISIBLE) {
            statusButton.setText(getText(R.string.menu_status) + " ●");
        } else {
            statusButton.setText(getText(R.string.menu_status));
        }
    }

    /**
     * Selected tabs get white text and the highlight background; others get the unselected colour
     * on a transparent background.
     */
    public void styleTabButton(Button button, boolean enable) {

        if (enable) {
            button.setTextColor(ContextCompat.getColor(this, R.color.white));
            button.setBackgroundResource(R.drawable.fake_mode_top_buttons);
        } else {
            button.setTextColor(ContextCompat.getColor(this, R.color.home_button_unselected));
            button.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Uses the custom name stored under "fkappname" when it is non-empty, otherwise the app name.
     * Errors, such as a missing action bar, are swallowed.
     */
    public void updateTitle() {
        try {
            String customAppName = prefs.getString("fkappname", "");
            if (!customAppName.isEmpty() && !customAppName.equals("")) {
                getSupportActionBar().setTitle(customAppName);
            } else {
                getSupportActionBar().setTitle(R.string.app_name);
            }
        } catch (Exception e) { }
    }

    //
    //    Aggiorna lo stato delle liste se sono vuote
    //

    public void updateEmptyState()
    {
        // The empty-state views may be missing from a layout, so they are toggled only when both
        // exist. The adapter is refreshed either way.
        if (noConversationsText != null && noConversationsImage != null) {

            if (conversations.size() == 0) {
                noConversationsText.setVisibility(View.VISIBLE);
                noConversationsImage.setVisibility(View.VISIBLE);
            } else {
                noConversationsText.setVisibility(View.GONE);
                noConversationsImage.setVisibility(View.GONE);
            }
        }

        conversationAdapter.notifyDataSetChanged();
    }

    //
    // Avvio activity della conversazione
    //

    public void startConversationActivity() {
        // Posts the whole list as a sticky event so the conversation screen can read it. The
        // returned-result branch for request 1818 removes it.
        EventBus.getDefault().postSticky(conversations);
        // Requires pendingConversation to be set, so callers set it first, including before
        // showing an ad whose close callback ends here.
        Intent conversationIntent = new Intent(getApplicationContext(), ConversazioneActivity.class);
        conversationIntent.putExtra("con", pendingConversation.first);
        conversationIntent.putExtra("con_pos", pendingConversation.second);
        conversationIntent.putExtra("nuovo", isNewConversation);

        // The action is sent as its ordinal number, so the receiving screen must use the same enum
        // order.
        if (pendingAction != null) {
            conversationIntent.putExtra("azione", pendingAction.ordinal());
        }

        // Request code 1818 is matched in onActivityResult, which puts the edited conversation
        // back at its index.
        startActivityForResult(conversationIntent, 1818);
    }

    //
    //    Crea una conversazione o un gruppo
    //

    public void createConversation(boolean isGroup) {

        // Analytics event sent only when a tracker was obtained in onCreate.
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Azione")
                    .setAction("Nuova Conversazione")
                    .setLabel("Nuova Conversazione")
                    .build());
        }

        // A new conversation gets the default status date, and groups also get the default group
        // name, before it is stored.
        Conversation newConversation = new Conversation();
        newConversation.setStatusDate(getResources().getString(R.string.default_date));

        if (isGroup) {
            newConversation.setFriendName(getString(R.string.default_group_name));
        }

        // Group type depends on betaEnabled: a group is stored as 2 when beta is on and 1 when it
        // is off, and a one-to-one chat is stored as 0. For example, with beta on,
        // createConversation(true) stores type 2.
        conversationStore.insertConversation(newConversation, messageStore, isGroup ? (betaEnabled ? 1 : 0) + 1 : 0);
        // The new id is read back right after the insert, so nothing may insert another
        // conversation in between.
        newConversation.conversationId = conversationStore.getLastConversationId();
        newConversation.setIsGroup(isGroup ? (betaEnabled ? 1 : 0) + 1 : 0);

        // Appended at the end, so its index is size - 1, which is the position stored in
        // pendingConversation below.
        conversations.add(newConversation);
        updateEmptyState();

        pendingConversation = new Pair<>(newConversation, conversations.size() - 1);
        isNewConversation = true;
        pendingAction = QuickContactInfo.ContactAction.NONE;

        // Shows the ad when one is loaded. Its close callback then opens the conversation;
        // otherwise the conversation opens at once.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            startConversationActivity();
        }
    }

    //
    // Eventi
    //

    @Override
    protected void onResume() {
        // Registration here pairs with unregister in onPause. The sticky ON_HOME event tells other
        // subscribers that the home screen is in front.
        EventBus.getDefault().register(this);
        EventBus.getDefault().postSticky(new ChatUpdateEvent(ChatUpdateEvent.ChatUpdateType.ON_HOME));
        super.onResume();
    }

    @Override
    public void onPause() {
        // The sticky event is removed before unregistering, so later subscribers do not receive a
        // stale ON_HOME.
        EventBus.getDefault().removeStickyEvent(ChatUpdateEvent.class);
        EventBus.getDefault().unregister(this);

        // Each pause that does not finish the activity raises the "did you know" counter until
        // that dialog has been marked as shown.
        if (!isFinishing()) {
            if (!prefs.getBoolean("dykshown", false)) {
                prefs.edit().putInt("dykcount", prefs.getInt("dykcount", 0) + 1).apply();
            }
        }

        super.onPause();
    }

    /**
     * Delivered on the main thread, so the list and adapter can be changed directly. Event types
     * other than NEW_MESSAGE are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatUpdateEvent event) {
        if (event.getType() == ChatUpdateEvent.ChatUpdateType.NEW_MESSAGE) {
            updateConversation(event);
        }
    }

    /**
     * Finds the conversation by id and replaces it at the same index with a fresh copy from the
     * database. The row keeps its position and shows the new data. If no id matches, nothing
     * changes.
     */
    public void updateConversation(ChatUpdateEvent newData) {
        int i = 0;
        while (i < conversations.size()) {
            Conversation conversation = conversations.get(i);
            if (conversation.conversationId.intValue() != newData.getConversationId()) {
                i++;
                continue;
            }

            // Takes the first result of the lookup by id, so the conversation must still exist in
            // the store.
            Conversation updatedData = conversationStore.getConversationById(messageStore, conversation.conversationId.intValue()).get(0);

            // Remove then add at i keeps the list order and the index the adapter shows.
            conversations.remove(i);
            conversations.add(i, updatedData);

            conversationAdapter.notifyDataSetChanged();

            break;
        }
    }

    //
    //    Apre la conversazione selezionata
    //

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain row click opens the conversation with no extra action.
        openConversation(position, QuickContactInfo.ContactAction.NONE);
    }

    public void openConversation(int position, QuickContactInfo.ContactAction action) {
        // An index past the end is ignored, so a stale position opens nothing.
        if (position < conversations.size()) {
            pendingConversation = new Pair<>(conversations.get(position), position);
            isNewConversation = false;
            pendingAction = action;

            // Same ad-or-direct choice as createConversation. The pending fields are set above, so
            // the ad's close callback opens this conversation.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                startConversationActivity();
            }
        }
    }

    //
    //    Apre il menu della conversazione premuta lungamente
    //

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the conversation list gets this menu. The header shows the pressed conversation's
        // name.
        if (v.getId() == R.id.listaConversazioni) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // A position past the end adds no items, so no menu entries are offered for a stale
            // row.
            if (info.position < conversations.size()) {
                menu.setHeaderTitle(conversations.get(info.position).getFriendName());

                // Voci nel menu
                String menuItems[] = getResources().getStringArray(R.array.menu_conversazione);

                // Aggiungi tutti gli elementi al menu
                for (int i = 0; i < menuItems.length; i++) {
                    // Each item's id is its index in the string array, which onContextItemSelected
                    // uses to pick the action.
                    menu.add(Menu.NONE, i, i, menuItems[i]);
                }
            }
        }
    }

    //
    //    Gestisce l'azione selezionata dal menu
    //

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu ids are array indices: 0 and 1 set the read status of every message in the
        // conversation to 1 or 2, and 2 deletes the conversation.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        // Reads the conversation at the pressed position before any deletion changes the list.
        Conversation chat = conversations.get(info.position);

        switch (menuItemIndex) {

            // Elimina la conversazione con i suoi dati e file
            case 2:
                // Deletion clears messages, the conversation row, groups stored under this id, its
                // statuses and its picture and background files, then the media files of its
                // loaded messages.
                messageStore.deleteByConversation(chat.conversationId);
                conversationStore.deleteConversation(chat.conversationId.intValue());
                groupStore.deleteGroupsByGroupId(chat.conversationId);
                statusStore.deleteStatuses(chat.conversationId.intValue());
                AppUtils.deleteMediaFile(chat.getUserPictureUrl(), Message.MessageType.IMAGE);
                AppUtils.deleteMediaFile(chat.getBackgroundImageUrl(), Message.MessageType.IMAGE);

                if (chat.messages != null) {
                    for (Message message : chat.messages) {
                        AppUtils.deleteMediaFile(message.getPicture(), message.messageType);
                    }
                }

                // Rimuove i messaggi del contatto dai gruppi
                if (!chat.isGroup()) {
                    // Only type 2 groups keep contacts' conversation ids as member orders.
                    ArrayList<Integer> contactGroups = new ArrayList<>();
                    // Collects the ids of type 2 groups. Only these are passed to
                    // takeGroupsByConversation.
                    for (Conversation conversation : conversations) {
                        if (conversation.getIsGroup() == 2) contactGroups.add(conversation.conversationId);
                    }
                    // The returned map gives, for each group the contact belonged to, the value
                    // passed to deleteByType for that group. For example, an entry 5 → 3 deletes
                    // type 3 messages in group 5.
                    HashMap<Integer, Integer> groupParticipations = groupStore.takeGroupsByConversation(chat.conversationId, contactGroups);
                    boolean groupsChanged = false;

                    // Only type 2 groups with an entry in the map have messages removed, and
                    // groupsChanged records that at least one was touched.
                    for (Conversation conversation : conversations) {
                        if (conversation.getIsGroup() == 2 && groupParticipations.containsKey(conversation.conversationId)) {
                            messageStore.deleteByType(conversation.conversationId, groupParticipations.get(conversation.conversationId).intValue());
                            groupsChanged = true;
                        }
                    }

                    if (groupsChanged) {
                        // Reloading with clear and addAll keeps the same list object that the
                        // adapter was built with, instead of replacing the reference.
                        conversations.clear();

                        ArrayList<Conversation> storedConversations = conversationStore.getConversations(messageStore);
                        if (storedConversations != null) {
                            conversations.addAll(storedConversations);
                        }
                    }
                }

                conversations.remove(chat);
                updateEmptyState();

                if (fakeMode) {
                    refreshStatuses();
                }
                break;

            // Marks the conversation read status 1 both in the database and on the loaded
            // messages, so the list shows it without reloading.
            case 0:
                messageStore.updateReadStatus(chat.conversationId.intValue(), 1);

                if (chat.messages != null) {
                    for (Message message : chat.messages) {
                        message.setReadStatus(1);
                    }
                }
                updateEmptyState();
                break;

            // Same as case 0 but with read status 2.
            case 1:
                messageStore.updateReadStatus(chat.conversationId.intValue(), 2);

                if (chat.messages != null) {
                    for (Message message : chat.messages) {
                        message.setReadStatus(2);
                    }
                }
                updateEmptyState();
                break;
        }
        return true;
    }

    /**
     * Dispatches on request code: 1818 conversation edited, 1717 settings, 13156 status viewer,
     * 13155 status manager. The 1717 and 13155 branches do not check resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the sticky conversation list is removed and the edited conversation replaces
        // the one at the returned index.
        if (requestCode == 1818 && resultCode == RESULT_OK) {
            EventBus.getDefault().removeStickyEvent(conversations);
            Conversation returnedConversation = (Conversation) data.getSerializableExtra("con");
            int position = data.getIntExtra("con_pos", 0);

            // An index past the end is skipped, so a list that shrank in the meantime is left as
            // it is.
            if (position < conversations.size()) {
                conversations.remove(position);
                conversations.add(position, returnedConversation);
            }

            updateEmptyState();
        }

        // Settings may have changed the custom app name, so the title is refreshed whatever the
        // result.
        if (requestCode == 1717) {
            updateTitle();
        }

        // Aggiorna le conversazioni su richiesta dalla fullscreen activity
        if (requestCode == 13156 && resultCode == RESULT_OK) {
            // readData maps conversation id to read status, and replyData maps conversation id to
            // new messages written in the viewer.
            HashMap<Integer, Integer> readData = (HashMap<Integer, Integer>) data.getSerializableExtra("dataConv");
            HashMap<Integer, ArrayList<Message>> replyData = (HashMap<Integer, ArrayList<Message>>) data.getSerializableExtra("dataReply");

            for (Conversation con : conversations) {
                // Aggiorna lo stato di lettura
                if (readData.containsKey(con.conversationId)) {
                    int readStatus = readData.get(con.conversationId);
                    // Read status only moves forward. For example, stored 1 and returned 3 updates
                    // to 3, while returned 0 leaves 1.
                    if (con.getReadStatus() < readStatus) {
                        statusesByContact.get(con.conversationId).get(0).getContact().setReadStatus(readStatus);
                        // Aggiorna il database
                        con.setReadStatus(readStatus);
                        conversationStore.updateConversation(con);
                    }
                }

                // Crea nuovi messaggi
                if (replyData.containsKey(con.conversationId)) {
                    // Reply messages are appended to the loaded conversation's message list.
                    for (Message textData : replyData.get(con.conversationId)) {
                        con.messages.add(textData);
                    }
                }
            }

            updateEmptyState();
            refreshStatuses();
        }

        // Aggiorna gli stati restituiti dal gestore degli stati
        if (requestCode == 13155) {
            // The manager returns the whole status map under "con". A null map shows an error
            // toast and keeps the current statuses.
            HashMap<Integer, ArrayList<StatusEntry>> returnedStatuses = (HashMap<Integer, ArrayList<StatusEntry>>) data.getSerializableExtra("con");
            if (returnedStatuses == null) {
                Toast.makeText(MainActivity.this, "Error :-( (109) - Please write us an email and restart the app!", Toast.LENGTH_LONG).show();
                return;
            }
            statusesByContact = returnedStatuses;

            // Copies each contact's read status from the status map's first entry onto the
            // conversation, saving only when it differs.
            if (conversations.size() > 0) {
                for (Conversation conversation : conversations) {

                    if (statusesByContact.containsKey(conversation.conversationId)) {
                        int readStatus = statusesByContact.get(conversation.conversationId).get(0).getContact().getReadStatus();

                        if (conversation.getReadStatus() != readStatus) {
                            conversation.setReadStatus(readStatus);
                            conversationStore.updateConversation(conversation);
                        }
                    }
                }
            }

            refreshStatuses();
        }

    }

    //
    // Aggiornamento degli stati
    //

    public void refreshStatuses() {

        // The 24-hour setting is read once and used for every status time shown below.
        final boolean is24Format = DateFormat.is24HourFormat(this);

        // Both sections are rebuilt from scratch on every call, so rows are never duplicated.
        newStatusLayout.removeAllViews();
        oldStatusLayout.removeAllViews();

        // One entry per contact key, holding that contact's latest status. The map returned by
        // StatusUtils.sortByKey then sets the row order.
        TreeMap<Integer, StatusEntry> entries = new TreeMap<>();

        for (Map.Entry<Integer, ArrayList<StatusEntry>> entry : statusesByContact.entrySet()) {
            // Key -1 holds the user's own statuses. They go in too: the loop below sets up the
            // header ring for them instead of adding a row.
            ArrayList<StatusEntry> entryList = entry.getValue();
            // Takes the last entry as the latest, so each list in statusesByContact must hold at
            // least one status.
            StatusEntry statusForContact = entryList.get(entryList.size() - 1);

            // The sort key is derived from the latest status's formatted time.
            statusForContact.sortKey = StatusUtils.toSortKey(statusForContact.formatTime(true));
            entries.put(entry.getKey(), statusForContact);
        }

        // Visits contacts in the order produced by sortByKey and builds one row per contact,
        // except the user's own key.
        for (final Map.Entry<Integer, StatusEntry> entry : StatusUtils.sortByKey(entries).entrySet()) {
            ArrayList<StatusEntry> entryList = statusesByContact.get(entry.getKey());
            int readStatus;
            // Number of statuses for this contact, used for the read/unread split and for the
            // user's progress ring.
            int totalStatuses = entryList.size();

            // Non aggiungere il proprio stato alla lista esterna
            if (entry.getKey() == -1) {
                // For the user's own statuses the ring gets one block per status, starting empty.
                // For example, 3 statuses give a ring of 3 blocks.
                statusProgress.setMaxValue(totalStatuses);
                statusProgress.setValue(0);
                statusProgress.setBlockCount(totalStatuses);

                RotateAnimation animation =
                        (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_sta);

                statusProgress.startAnimation(animation);
                continue;
            }

            // The contact is read from the first status entry. Entries without a contact are
            // skipped and get no row.
            Conversation conversation = entryList.get(0).getContact();

            if (conversation == null) {
                continue;
            }

            // A contact goes to the "seen" section when readStatus + 1 reaches its status count.
            // For example, 3 statuses with readStatus 2 give 3 >= 3 (seen), and readStatus 0 gives
            // 1 < 3 (new).
            readStatus = conversation.getReadStatus();

            final StatusRow row = new StatusRow(this);
            row.bind(entryList, readStatus, is24Format);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the viewer for this contact at index readStatus + 1. The read status
                    // is read at click time, not when the row was built.
                    openFullscreenStatus(conversation.conversationId, conversation.getReadStatus() + 1);
                }
            });

            // Aggiungi agli stati letti o meno
            if (conversation.getReadStatus() + 1 >= totalStatuses) {
                oldStatusLayout.addView(row);
            } else {
                newStatusLayout.addView(row);
            }
        }

        // Barra degli stati letti
        if (oldStatusLayout.getChildCount() == 0) {
            // Each header is shown only when its section has at least one row. The new-status
            // header's visibility also drives the tab marker in updateTabButtons.
            oldStatusHeader.setVisibility(View.GONE);
        } else {
            oldStatusHeader.setVisibility(View.VISIBLE);
        }

        // Barra degli stati non letti
        if (newStatusLayout.getChildCount() == 0) {
            newStatusHeader.setVisibility(View.GONE);
        } else {
            newStatusHeader.setVisibility(View.VISIBLE);
        }

        // Aggiorna il proprio stato
        if (statusesByContact.containsKey(-1) && statusesByContact.get(-1).size() > 0) {
            // With at least one own status, the ring is shown and the header uses the latest
            // status's image, cropped to a circle, with its time below.
            statusProgress.setVisibility(View.VISIBLE);

            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .placeholder(R.drawable.warning_icon)
                    .centerCrop()
                    .apply(new com.bumptech.glide.request.RequestOptions().transforms(new com.bumptech.glide.load.Transformation[]{new CircleTransform(this)}));

            Glide.with(this)
                    .load(statusesByContact.get(-1).get(statusesByContact.get(-1).size() - 1).getImagePath())
                    .apply(options)
                    .into(myStatusImage);

            // Padding is cleared for the photo and set to 12 dp in the else branch, so the plus
            // icon sits inset within the same frame.
            myStatusImage.setPadding(0, 0, 0, 0);
            myStatusInfo.setText(StatusPagerAdapter.formatStatusTime(
                    MainActivity.this, statusesByContact.get(-1).get(statusesByContact.get(-1).size() - 1), is24Format));
        } else {
            // INVISIBLE rather than GONE keeps the ring's space, so the header layout does not
            // shift.
            statusProgress.setVisibility(View.INVISIBLE);

            // For example, 12 dp becomes 36 px on a screen with a density factor of 3.
            int padding = (int) dpToPixels(12);
            myStatusImage.setPadding(padding, padding, padding, padding);

            myStatusImage.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_add_white_24dp));
            myStatusInfo.setText(getText(R.string.touch_to_add_status));
        }

        // Called last, so the status tab marker reflects the header visibility just set.
        updateTabButtons();
    }

    /**
     * Converts dp to pixels with this activity's own display metrics.
     */
    public float dpToPixels(int height) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
    }

    //
    // Ricarica l'interstitial ad
    //

    private void loadInterstitial() {
        // Does nothing when ads are turned off, so callers need no check of their own.
        if (interstitialAd != null)
            interstitialAd.loadAd(AppUtils.buildAdRequest());
    }

    //
    //    Gestisce la navigation bar e il menu
    //

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then collapses the normal-mode floating menu, and only
        // then leaves. The fake layout has no drawer, hence the null check.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (!fakeMode && newConvMenu != null && newConvMenu.isExpanded()) {
            newConvMenu.collapse();
        } else {
            // Resets the shared mode flag before leaving, so the application no longer reports
            // fake mode.
            analyticsApplication.fakeMode = false;
            super.onBackPressed();
        }
    }

    /**
     * Inflates a different menu per mode. With beta off, the schedule and fake-launcher items are
     * hidden from the extensions submenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!fakeMode) {
            getMenuInflater().inflate(R.menu.main, menu);
            if (!betaEnabled) {
                menu.findItem(R.id.actionExtensions).getSubMenu().findItem(R.id.actionSchedule).setVisible(false);
                menu.findItem(R.id.actionExtensions).getSubMenu().findItem(R.id.actionFakeLauncher).setVisible(false);
            }
        }
        else {
            getMenuInflater().inflate(R.menu.menu_home_fakemode, menu);
            // The fake-mode menu item is hidden only when the shared preference is explicitly
            // false; it defaults to shown.
            if (!prefs.getBoolean(ConversazioneActivity.PREF_DOTS_CONV_MENU, true)) {
                menu.findItem(R.id.dots_conv_menu).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings use request code 1717, so the title is refreshed on return.
        if (id == R.id.actionSettings) {
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivityForResult(settingsIntent, 1717);
            return true;
        } else if (id == R.id.actionSchedule) {
            // Counts non-group conversations. Scheduling needs at least one, otherwise a warning
            // is shown instead.
            int normalConversations = 0;

            for (Conversation conversation : conversations) {
                if (!conversation.isGroup()) {
                    normalConversations++;
                }
            }

            if (normalConversations == 0) {
                new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                        .setIcon(R.drawable.warning_icon)
                        .setHeaderColor(R.color.warning_color)
                        .setTitle(getResources().getString(R.string.warning))
                        .setDescription(getResources().getString(R.string.no_conversations_no_open))
                        .setCancelable(false)
                        .setPositive("Ok!", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog md, DialogAction which) {
                                md.dismiss();
                            }
                        })
                        .build()
                        .show();
            } else {
                Intent scheduleIntent = new Intent(getApplicationContext(), ScheduleMainActivity.class);
                scheduleIntent.putExtra("convlist", conversations);
                startActivity(scheduleIntent);
            }

            return true;
        } else if (id == R.id.actionFakeLauncher) {
            // This branch does not return true, so the call continues to the superclass after
            // starting the screen.
            startActivity(new Intent(this, IconWidgetConfigureActivity.class));
        }

        // Checked separately from the chain above.
        if (id == R.id.actionFakeMode) {
            openFakeMode();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a new instance of this activity with fake_mode set, which builds the fake home in
     * onCreate. It first marks "did you know" as shown.
     */
    public void openFakeMode() {

        // Saved before the restart, so the new instance skips that dialog.
        prefs.edit().putBoolean("dykshown", true).apply();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fake_mode", true);
        intent.putExtra("fake_name", fakeName);
        // Sent with NEW_TASK and CLEAR_TOP so the normal-mode instance is not left underneath.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Handles drawer items, which exist only in the normal layout. The drawer is closed after any
     * item.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Opens the store page. It is routed to the store app when that package is installed,
        // otherwise the system chooses a handler such as a browser.
        if (id == R.id.rate_app) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=f.industries.fakewhats"));
            // Relies on appContext, which onCreate set earlier.
            if (isPackageInstalled(appContext, "com.android.vending")) {
                rateIntent.setPackage("com.android.vending");
            }

            startActivity(rateIntent);
        }

        // Shares the app name as subject and the share text plus the store link as body. Failures
        // are swallowed.
        if (id == R.id.share_app) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                String shareText = getString(R.string.share_text) + "\n";
                shareText = shareText + "https://play.google.com/store/apps/details?id=f.industries.fakewhats";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app)));
            } catch (Exception e) {
            }
        }

        if (id == R.id.info_app) {
            Intent infoIntent = new Intent(this, AboutActivity.class);
            startActivity(infoIntent);
        }

        if (id == R.id.follow_twitter) {
            openTwitterProfile();
        }

        // This item opens the same store page as rate_app.
        if (id == R.id.calcolo_resti) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=f.industries.fakewhats"));
            if (isPackageInstalled(appContext, "com.android.vending")) {
                rateIntent.setPackage("com.android.vending");
            }
            startActivity(rateIntent);
        }

        if (id == R.id.translate_app) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.localize.im/v/YOUR_PROJECT_ID")));
        }

        if (id == R.id.report_bug) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://feedback.userreport.com/YOUR_FEEDBACK_ID/")));
        }

        // Runs for every item, including ones not matched above.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Tries the Twitter app's own URI scheme first and falls back to the web profile when no app
     * handles it. The analytics event is sent in both cases.
     */
    public void openTwitterProfile() {
        // startActivity throws when no activity can handle the intent, and the catch turns that
        // into the web fallback.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=example_user"));
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_user")));
        }

        // Sent after either path, only when a tracker exists.
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Azione")
                    .setAction("Twitter")
                    .setLabel("Visualizza profilo Whats Fake")
                    .build());
        }
    }

    /**
     * Scans the installed application list for an exact package name match; it returns false when
     * there is none.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        // Flags 0 requests the basic application info, which is enough to compare package names.
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);

        for (ApplicationInfo ai : installedApps) {
            if (ai.packageName.equals(packagename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the dialog under a fixed tag, removing any earlier fragment with that tag in the same
     * transaction so two are never stacked. A null fragment does nothing.
     */
    private void showChangelogDialog(DialogFragment fragment) {
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Looked up before the transaction commits, so the remove and the show apply together.
            Fragment prev = fm.findFragmentByTag("changelogdemo_dialog");

            if (prev != null) {
                ft.remove(prev);
            }

            fragment.show(ft, "changelogdemo_dialog");
        }
    }

    //
    //    Avvisa l'utente dei permessi mancanti
    //

    public static void showPermissionWarning(Context context, String permission) {
        // A null permission shows the generic missing-permissions warning. Both dialogs can be
        // dismissed, and their buttons add no action.
        if (permission == null) {
            new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(context)
                    .setIcon(R.drawable.warning_icon)
                    .setHeaderColor(R.color.warning_color)
                    .setTitle(context.getResources().getString(R.string.warning))
                    .setDescription(context.getResources().getString(R.string.no_permissions))
                    .setCancelable(true)
                    .setPositive("Ok!", new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog md, DialogAction which) {
                        }
                    })
                    .build()
                    .show();
        } else {
            // Camera and record-audio have their own messages. Any other permission, not only the
            // write permission, gets the write-permission text.
            int messageId = R.string.no_write_permissions;
            if ("android.permission.CAMERA".equals(permission)) {
                messageId = R.string.no_camera_permissions;
            } else if ("android.permission.RECORD_AUDIO".equals(permission)) {
                messageId = R.string.no_audio_permissions;
            }

            new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(context)
                    .setIcon(R.drawable.warning_icon)
                    .setHeaderColor(R.color.warning_color)
                    .setTitle(context.getResources().getString(R.string.warning))
                    .setDescription(context.getResources().getString(messageId))
                    .setCancelable(true)
                    .setPositive(context.getResources().getString(android.R.string.ok), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog md, DialogAction which) {
                        }
                    })
                    .build()
                    .show();
        }
    }

}
