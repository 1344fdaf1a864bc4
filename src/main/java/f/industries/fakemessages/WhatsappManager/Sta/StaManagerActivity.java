/*
 * Screen for managing status posts, with three bottom-navigation tabs: the user's own statuses in
 * a list, friends' statuses as one row per conversation, and a settings pane. It takes a contact
 * list and a map from conversation id to status lists from intent extras. It edits that map in
 * place as statuses are added, opened or deleted, and returns the whole map as its result when the
 * user leaves by back or the home arrow. Changes are written through a StatusUtils instance. The
 * single-status and single-friend editors report back through onActivityResult, keyed by request
 * code. New own statuses come from image picking plus cropping, or from the text-status screen,
 * and both paths end in saveStatusImage.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import f.industries.fakemessages.MainActivity;
import f.industries.fakemessages.Utils.AppUtils;
import f.industries.fakemessages.Utils.IconDialogHelper;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.Sta.Manager.MyStaSeenByEditActivity;
import f.industries.fakemessages.WhatsappManager.Sta.Manager.StaFriendEditActivity;
import f.industries.fakemessages.WhatsappManager.Sta.Manager.StaRowAdapter;
import f.industries.fakemessages.WhatsappManager.Sta.Manager.TxtStaActivity;
import f.industries.fakemessages.WhatsappManager.StatusUtils;
import f.industries.fakemessages.adapters.ChatAdapter;
import f.industries.fakewhats.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StaManagerActivity extends AppCompatActivity {

    @BindView(R.id.staManNavigation)
    BottomNavigationView staManNavigation;
    @BindView(R.id.lytMe)
    RelativeLayout lytMe;
    @BindView(R.id.lytFriend)
    RelativeLayout lytFriend;
    @BindView(R.id.lytSettings)
    ScrollView lytSettings;
    @BindView(R.id.lstMySta)
    ListView lstMySta;
    @BindView(R.id.lytNoStatusMe)
    RelativeLayout lytNoStatusMe;
    @BindView(R.id.lytNoStatusFriends)
    RelativeLayout lytNoStatusFriends;
    @BindView(R.id.lytFriendSta)
    LinearLayout lytFriendSta;
    @BindView(R.id.btnClearAllSta)
    Button btnClearAllSta;
    /**
     * Recreated in saveStatusImage whenever myStatuses is pointed at a different list, so the list
     * view keeps showing the list that myStatuses refers to.
     */
    StaRowAdapter statusAdapter;

    /**
     * Set by the navigation listener. inMeTab decides what the new-status action offers and
     * whether a finished crop is saved. inSettingsTab makes onCreateOptionsMenu hide every item.
     */
    boolean inMeTab = true;
    boolean inSettingsTab = false;
    /**
     * Read once from the device setting and passed to each friend row to format its time label.
     */
    boolean is24Hour;
    StatusUtils statusStore;
    /**
     * Conversations from the con extra. They supply the seen-by editor, the friend picker, and the
     * ids whose stored statuses clearAllStatuses deletes.
     */
    ArrayList<Conversation> contacts;
    /**
     * Usually the same list object as the -1 entry of friendStatuses, so edits through either
     * reference reach both. It becomes a separate list when onCreate finds no -1 key or
     * clearAllStatuses removes that key; saveStatusImage and onBackPressed join them again.
     */
    ArrayList<StatusEntry> myStatuses;
    /**
     * Received from the con_pos extra, changed in place by every add, edit and delete, and handed
     * back whole from onBackPressed. refreshFriendStatuses removes entries whose list has become
     * empty.
     */
    HashMap<Integer, ArrayList<StatusEntry>> friendStatuses;
    /**
     * Index into myStatuses of the status last opened in the seen-by editor. The returned seen-by
     * list is written to this index, so the list must keep its order while that editor is open.
     */
    int selectedPosition = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sta_manager);

        // Must follow setContentView so the @BindView fields resolve against the inflated layout;
        // before this call every view field is null.
        ButterKnife.bind(this);

        // getSupportActionBar returns null when the theme has no action bar; the resulting
        // exception is swallowed so the screen still opens, just without the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ex) {
        }

        is24Hour = android.text.format.DateFormat.is24HourFormat(this);
        statusStore = StatusUtils.getInstance(getApplicationContext());
        // Both extras are required, read with raw casts: con must be an ArrayList of Conversation
        // and con_pos a HashMap from conversation id to status lists. friendStatuses is used just
        // below without a null check.
        contacts = (ArrayList) getIntent().getSerializableExtra("con");
        friendStatuses = (HashMap) getIntent().getSerializableExtra("con_pos");

        // After each selection exactly one of the three panes is visible, and the two flags record
        // which one, for the menu and for the crop result.
        staManNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.action_sta_me) {
                            lytMe.setVisibility(View.VISIBLE);
                            lytFriend.setVisibility(View.GONE);
                            lytSettings.setVisibility(View.GONE);
                            inMeTab = true;
                            inSettingsTab = false;
                        } else if (menuItem.getItemId() == R.id.action_sta_friends) {
                            lytMe.setVisibility(View.GONE);
                            lytFriend.setVisibility(View.VISIBLE);
                            lytSettings.setVisibility(View.GONE);
                            inMeTab = false;
                            inSettingsTab = false;
                        } else if (menuItem.getItemId() == R.id.action_sta_settings) {
                            lytMe.setVisibility(View.GONE);
                            lytFriend.setVisibility(View.GONE);
                            lytSettings.setVisibility(View.VISIBLE);
                            inMeTab = false;
                            inSettingsTab = true;
                        }

                        // Makes the system call onCreateOptionsMenu again, which inflates the menu
                        // afresh and hides its items only on the settings tab.
                        invalidateOptionsMenu();
                        // Returning true lets the navigation view show the tapped item as
                        // selected.
                        return true;
                    }
                });


        // key -1 holds the user's own statuses
        myStatuses = new ArrayList<>();
        // Takes the map's own list rather than a copy, so later edits to myStatuses appear in
        // friendStatuses without putting the list back.
        if (friendStatuses.containsKey(-1))
            myStatuses = friendStatuses.get(-1);

        statusAdapter = new StaRowAdapter(this, myStatuses, this, null);
        lstMySta.setAdapter(statusAdapter);

        // A tap opens the seen-by editor for the tapped status through openMyStatus.
        lstMySta.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMyStatus(position);
            }
        });

        btnClearAllSta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first, because clearAllStatuses wipes own and friends'
                // statuses both in memory and in the store.
                new MaterialStyledDialog.Builder(StaManagerActivity.this)
                        .setIcon(R.drawable.warning_icon)
                        .setHeaderColor(R.color.warning_color)
                        .setTitle(getResources().getString(R.string.warning))
                        .setDescription(getResources().getString(R.string.sure_to_delete))
                        .setCancelable(true)
                        .setPositive(getResources().getString(android.R.string.yes), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                clearAllStatuses();
                                dialog.dismiss();
                            }
                        })
                        .setNegative(getResources().getString(android.R.string.no), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).build().show();
            }
        });

        // Draws both tabs from the loaded data.
        refreshAll();

        // When the caller sets txtStatus, the text choice of the new-status dialog is started at
        // once through PermissionHelper.requestTextPermissions.
        if (getIntent().getBooleanExtra("txtStatus", false))
            PermissionHelper.requestTextPermissions(this);
    }

    public void openMyStatus(int position) {
        if (myStatuses == null) {
            Toast.makeText(this, "Error :-( (110) - Please write us an email!", Toast.LENGTH_LONG).show();
            return;
        }
        // Valid positions run from 0 to size minus 1, so with 3 statuses position 3 is rejected
        // here and nothing opens.
        if (myStatuses.size() <= position) {
            Toast.makeText(this, "Error :-( (111) - Please write us an email!", Toast.LENGTH_LONG).show();
            return;
        }

        // Remembered so onActivityResult knows which status the returned seen-by list belongs to.
        selectedPosition = position;
        Intent intent = new Intent(StaManagerActivity.this, MyStaSeenByEditActivity.class);
        intent.putExtra("con", contacts);
        intent.putExtra("con_pos", myStatuses.get(position));
        // Request code 14010 sends the result to the seen-by branch of onActivityResult.
        startActivityForResult(intent, 14010);
    }

    /**
     * Delegates to MainActivity to show the warning for the missing read-storage permission.
     */
    void showStoragePermissionWarning() {
        MainActivity.showPermissionWarning(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Refreshes the own tab and rebuilds the friends tab from the current map.
     */
    public void refreshAll() {
        updateMeVisibility();
        refreshFriendStatuses();
        hookStatusUpdates();
    }


    /**
     * Persists the whole own list through the static StatusUtils.saveStatuses, then refreshes the
     * own tab. Callers change myStatuses first and call this afterwards.
     */
    public void saveMyStatuses() {
        StatusUtils.saveStatuses(myStatuses);
        updateMeVisibility();
    }


    /**
     * The placeholder follows the list size, and the adapter is told to redraw because the list
     * may have been changed in place.
     */
    public void updateMeVisibility() {
        if (myStatuses.size() > 0)
            lytNoStatusMe.setVisibility(View.GONE);
        else
            lytNoStatusMe.setVisibility(View.VISIBLE);

        statusAdapter.notifyDataSetChanged();
    }


    /**
     * Removes the entry through the store instance, then saves and redraws myStatuses; it does not
     * take the entry out of myStatuses itself.
     */
    public void removeStatusFromStore(StatusEntry status) {
        statusStore.removeStatus(status);
        saveMyStatuses();
    }


    /**
     * Deletes the stored row by id and the image file at the entry's path, then drops the entry
     * from the in-memory list and redraws. Unlike removeStatusFromStore, it does not call
     * saveMyStatuses.
     */
    public void deleteMyStatus(StatusEntry status) {
        statusStore.deleteStatus(status.getId());
        AppUtils.deleteMediaFile(status.getImagePath(), Message.MessageType.IMAGE);

        if (myStatuses.size() > 0)
            myStatuses.remove(status);

        updateMeVisibility();
    }

    /**
     * Rebuilds the friends tab from scratch with one StatusRow per map entry. Key -1 is skipped.
     * An entry with an empty list is removed from the map. A list whose first status has no
     * contact stays in the map but gets no row.
     */
    public void refreshFriendStatuses() {
        lytFriendSta.removeAllViews();
        // An explicit iterator is used so empty entries can be removed while looping; removing
        // through the map itself would throw ConcurrentModificationException.
        Iterator<Map.Entry<Integer, ArrayList<StatusEntry>>> iterator = friendStatuses.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ArrayList<StatusEntry>> entry = iterator.next();

            final ArrayList<StatusEntry> value = entry.getValue();

            if (entry.getKey() == -1)
                continue;
            if (value.size() == 0) {
                iterator.remove();
                continue;
            }
            // The row's contact comes from the first status. It is captured final for the click
            // handlers below.
            final Conversation conversation = value.get(0).getContact();
            if (conversation == null)
                continue;


            StatusRow row = new StatusRow(this);

            // Position -1 makes StatusRow.bind set the ring's value to 0 out of the list size, so
            // no block is filled.
            row.bind(value, -1, is24Hour, conversation);
            row.showDeleteButton();
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the friend editor; its result replaces this map entry in
                    // onActivityResult.
                    openFriendStatus(conversation);
                }
            });

            row.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new MaterialStyledDialog.Builder(StaManagerActivity.this)
                            .setIcon(R.drawable.warning_icon)
                            .setHeaderColor(R.color.warning_color)
                            .setTitle(getResources().getString(R.string.warning))
                            .setDescription(getResources().getString(R.string.sure_to_delete))
                            .setCancelable(true)
                            .setPositive(getResources().getString(android.R.string.yes), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // The contact's read state is reset before clearFriendStatuses
                                    // drops the entry and rebuilds the rows.
                                    conversation.setReadStatus(0);
                                    clearFriendStatuses(conversation.conversationId);
                                    dialog.dismiss();
                                }
                            })
                            .setNegative(getResources().getString(android.R.string.no), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).build().show();
                }
            });

            lytFriendSta.addView(row);
        }
        // The placeholder follows the number of rows actually added, not the map size, so entries
        // skipped for key -1 or a missing contact count as nothing to show.
        if (lytFriendSta.getChildCount() == 0)
            lytNoStatusFriends.setVisibility(View.VISIBLE);
        else
            lytNoStatusFriends.setVisibility(View.GONE);
    }

    /**
     * Puts an empty list in the map for a conversation with no statuses yet, so a friend picked
     * from the menu can be edited. If that list comes back empty, onActivityResult removes it
     * again.
     */
    public void openFriendStatus(Conversation conversation) {
        if (!friendStatuses.containsKey(conversation.conversationId))
            friendStatuses.put(conversation.conversationId, new ArrayList<StatusEntry>());

        Intent intent = new Intent(getApplicationContext(), StaFriendEditActivity.class);
        intent.putExtra("con", conversation);
        intent.putExtra("con_pos", friendStatuses.get(conversation.conversationId));
        // Request code 14011 sends the edited list back to the friend branch of onActivityResult.
        startActivityForResult(intent, 14011);
    }


    /**
     * Removes the entry from the map and the rows from the store, then rebuilds the friends tab.
     */
    public void clearFriendStatuses(int conversationId) {
        if (friendStatuses.containsKey(conversationId))
            friendStatuses.remove(conversationId);

        statusStore.deleteStatusesFor(conversationId);
        refreshFriendStatuses();
    }


    public void hookStatusUpdates() {

    }

    /**
     * Removes key -1 and also clears myStatuses in place, so the list behind the adapter empties
     * too.
     */
    public void clearAllStatuses() {
        if (friendStatuses.containsKey(-1))
            friendStatuses.remove(-1);

        if (myStatuses.size() > 0)
            myStatuses.clear();

        statusStore.deleteStatusesFor(-1);
        // Deletes stored statuses for every contact id, whether or not it had any, and drops each
        // from the map before both tabs are redrawn.
        for (Conversation conversation : contacts) {
            if (friendStatuses.containsKey(conversation.conversationId))
                friendStatuses.remove(conversation.conversationId);

            statusStore.deleteStatusesFor(conversation.conversationId);
        }

        refreshAll();
    }


    /**
     * Adds an image status for conversationId, where -1 is the user. With mustCopy, the content at
     * imgUri is decoded and written as a new file in the app's images folder; otherwise the URI's
     * path is used as the file path directly. The entry is then inserted, given its id, appended
     * to the map's list and saved. Any exception, including the one from a null bitmap after a
     * failed decode, is only logged, and nothing is added.
     */
    public void saveStatusImage(Uri imgUri, int conversationId, boolean mustCopy) {
        try {
            String imgPath;
            if (mustCopy) {
                Bitmap bitmap;
                // try-with-resources closes the input stream even if decoding throws.
                try (InputStream in = getContentResolver().openInputStream(imgUri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

                File imagesDir = AppUtils.getImagesDir(this);
                // The name comes from AppUtils.generateFileName, for example
                // img_181226-064512.345.42.jpg. The data itself is written as JPEG at quality 80.
                File statusFile = new File(imagesDir, "/img_" + AppUtils.generateFileName() + ".jpg");
                try (FileOutputStream fOut = new FileOutputStream(statusFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                }
                imgPath = statusFile.getAbsolutePath();
            } else {
                // Used when the caller already has a file on disk, as the text-status result does.
                imgPath = imgUri.getPath();
            }

            StatusEntry statusEntry = new StatusEntry();
            statusEntry.setContactId(conversationId);
            statusEntry.setImagePath(imgPath);
            statusEntry.setDate(Calendar.getInstance());
            // insertStatus must run before getLastStatusId, whose value becomes the entry's id;
            // deleteMyStatus later deletes by that id.
            statusStore.insertStatus(statusEntry);
            statusEntry.setId(statusStore.getLastStatusId(true));

            if (!friendStatuses.containsKey(conversationId))
                friendStatuses.put(conversationId, new ArrayList<StatusEntry>());

            friendStatuses.get(conversationId).add(statusEntry);

            // If myStatuses was an empty list outside the map, it is replaced by the map's list
            // and a fresh adapter is bound, so the tab and the map share one list again. For
            // example, the first own status after clearAllStatuses goes through here.
            if (conversationId == -1 && myStatuses.size() == 0) {
                myStatuses = friendStatuses.get(conversationId);
                statusAdapter = new StaRowAdapter(this, myStatuses, this, null);
                lstMySta.setAdapter(statusAdapter);
            }

            saveMyStatuses();
        } catch (Exception ex) {
            Log.d("IMG", "Exception Save IMG: " + ex.getMessage());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Seen-by result: the list under con replaces the seen-by list of the status at
        // selectedPosition, then the own list is saved.
        if (requestCode == 14010 && resultCode == RESULT_OK) {
            ArrayList<StatusItem> seenBy = (ArrayList) data.getSerializableExtra("con");

            myStatuses.get(selectedPosition).setSeenBy(seenBy);
            saveMyStatuses();

        } else if (requestCode == 14011 && resultCode == RESULT_OK) {
            // Friend editor result: con carries the conversation id, con_pos the edited list, and
            // readState the contact's read state. An empty list drops the entry. Otherwise the
            // list replaces the old entry and the read state is set on its first status's contact,
            // then the friends tab is rebuilt.
            int conversationId = (Integer) data.getSerializableExtra("con");
            ArrayList<StatusEntry> statuses = (ArrayList) data.getSerializableExtra("con_pos");
            int readState = (Integer) data.getSerializableExtra("readState");

            if (statuses.size() == 0) {
                if (friendStatuses.containsKey(conversationId))
                    friendStatuses.remove(conversationId);
            } else {
                if (friendStatuses.containsKey(conversationId)) {
                    if (friendStatuses.containsKey(conversationId))
                        friendStatuses.remove(conversationId);

                    friendStatuses.put(conversationId, statuses);
                    friendStatuses.get(conversationId).get(0).getContact().setReadStatus(readState);
                } else {
                    friendStatuses.put(conversationId, statuses);
                    friendStatuses.get(conversationId).get(0).getContact().setReadStatus(readState);
                }
            }
            refreshFriendStatuses();
        } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            // The crop frame is locked to the screen's width-to-height ratio, for example 1080 by
            // 1920 on a portrait display, so the cropped image has the screen's proportions.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Turns the chooser result into an image URI and hands it to the cropper, whose result
            // comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            CropImage
                    .activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setAspectRatio(size.x, size.y)
                    .setFixAspectRatio(true)
                    .start(this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // This branch is entered for any result code. A cancelled crop matches neither inner
            // branch and does nothing, and a crop finished while the friends tab is active is not
            // saved.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                if (inMeTab)
                    saveStatusImage(resultUri, -1, true);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                if (error != null)
                    Log.d("IMG", error.getMessage());
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 14012 && resultCode == RESULT_OK) {
            // Text-status result: the txtStatus extra holds a URI string, and its path is used as
            // the image file as it is.
            saveStatusImage(Uri.parse(data.getStringExtra("txtStatus")), -1, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Puts myStatuses back under -1 only when it is non-empty, so after every own status is
        // deleted the returned map has no -1 key. The map is then returned under con, and finish
        // closes the screen without the base back handling.
        if (friendStatuses.containsKey(-1))
            friendStatuses.remove(-1);

        if (myStatuses.size() > 0)
            friendStatuses.put(-1, myStatuses);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("con", friendStatuses);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sta_manager, menu);

        // Only on the settings tab is every inflated item hidden. The tab listener calls
        // invalidateOptionsMenu so this runs again on every tab change.
        if (inSettingsTab) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow goes through onBackPressed, so it returns the same result as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.actionNewSta) {

            // On the own tab the new-status action offers an image or a text status; choice 0 is
            // the image, and any other choice is text.
            if (inMeTab) {
                IconDialogHelper.IconDialogItem[] actions = new IconDialogHelper.IconDialogItem[]{
                        new IconDialogHelper.IconDialogItem(
                                getString(R.string.add_image),
                                R.drawable.camera_rounded),
                        new IconDialogHelper.IconDialogItem(
                                getString(R.string.add_text_status),
                                R.drawable.ic_title_white_24dp)
                };

                IconDialogHelper.showIconDialog(this, getString(R.string.edit), actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            PermissionHelper.requestPermissions(StaManagerActivity.this);
                        } else {
                            PermissionHelper.requestTextPermissions(StaManagerActivity.this);
                        }
                    }
                });
            } else {
                // On the friends tab only non-group conversations are offered. If there are none,
                // a warning is shown and no editor opens.
                ArrayList<Conversation> items = new ArrayList<>();

                for (Conversation conversation : contacts)
                    if (!conversation.isGroup())
                        items.add(conversation);

                if (items.size() == 0) {

                    new MaterialStyledDialog.Builder(this)
                            .setIcon(R.drawable.warning_icon)
                            .setHeaderColor(R.color.warning_color)
                            .setTitle(getResources().getString(R.string.warning))
                            .setDescription(getResources().getString(R.string.no_more_conversations))
                            .setCancelable(false)
                            .setPositive("Ok!", new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .build().show();

                    return true;
                }

                final ChatAdapter chatAdapter = new ChatAdapter(getApplicationContext(), items);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_account_circle_black_24dp);
                builder.setTitle(R.string.select_conversation);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setAdapter(chatAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked conversation opens in the friend editor, with an empty list
                        // if it had no statuses yet.
                        Conversation conversation = chatAdapter.getItemAt(which);
                        openFriendStatus(conversation);
                    }
                });

                builder.show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts TxtStaActivity with request code 14012; its result becomes an own status through
     * saveStatusImage without copying.
     */
    void openTextStatus() {
        Intent intent = new Intent(getApplicationContext(), TxtStaActivity.class);
        startActivityForResult(intent, 14012);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the permission answer on to PermissionHelper after the base class has handled it.
        PermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }


    /**
     * Opens the cropping library's image chooser; its result arrives under
     * PICK_IMAGE_CHOOSER_REQUEST_CODE and is sent on to the cropper.
     */
    public void startImageCrop() {
        CropImage.startPickImageActivity(this);
    }
}
