/*
 * Screen for managing one contact's statuses: it receives the Conversation under "con" and its
 * StatusEntry list under "con_pos", and shows them as a single StatusRow plus a list adapter. The
 * user can add image statuses or delete existing ones. Adding goes from the menu item through
 * StoragePermissions to onActivityResult; saveImageStatus then writes the image file, inserts the
 * entry through StatusUtils and appends it. Each add or delete sets the conversation's read status
 * to -1 and ends in refreshView. Back returns the id, the list and that read status to the caller.
 */
package f.industries.fakemessages.WhatsappManager.Sta.Manager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import f.industries.fakemessages.Utils.AppUtils;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.StatusUtils;
import f.industries.fakemessages.WhatsappManager.Sta.FullscreenStaActivity;
import f.industries.fakemessages.WhatsappManager.Sta.StatusEntry;
import f.industries.fakemessages.WhatsappManager.Sta.StatusRow;
import f.industries.fakewhats.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class StaFriendEditActivity extends AppCompatActivity {

    @BindView(R.id.lytFriendSta)
    LinearLayout lytFriendSta;
    @BindView(R.id.lstFriendSta)
    ListView lstFriendSta;

    @BindView(R.id.lytNoSta)
    RelativeLayout lytNoSta;

    StatusUtils statusManager;

    StaRowAdapter adapter;
    Conversation conversation;
    /**
     * Shared with the adapter and with the StatusRow, so every add or remove here is what they
     * show after the next refreshView.
     */
    ArrayList<StatusEntry> statuses;

    boolean is24Hour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sta_friend_edit);
        ButterKnife.bind(this);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ex) {}

        statusManager = StatusUtils.getInstance(getApplicationContext());

        conversation = (Conversation) getIntent().getSerializableExtra("con");
        statuses = (ArrayList) getIntent().getSerializableExtra("con_pos");

        is24Hour = DateFormat.is24HourFormat(this);

        getSupportActionBar().setTitle(conversation.getFriendName());

        // Created before refreshView is called, because refreshView ends in updateEmptyState,
        // which notifies this adapter.
        adapter = new StaRowAdapter(this, statuses, null, this);
        lstFriendSta.setAdapter(adapter);

        refreshView();
    }

    public void refreshView() {

        // The header is rebuilt from scratch on every refresh: old views are removed, and a fresh
        // StatusRow is bound to the full list starting at index 0.
        this.lytFriendSta.removeAllViews();

        StatusRow row = new StatusRow(this);
        row.bind(statuses, 0, is24Hour, conversation);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing when the list is empty. Otherwise it opens the full-screen viewer
                // with a one-entry map from this conversation id to its statuses, that id as
                // "pos", and 0 as the starting index.
                if (statuses.size() > 0) {

                    HashMap<Integer, ArrayList<StatusEntry>> staList = new HashMap<>();
                    staList.put(conversation.conversationId, statuses);

                    Intent intent = new Intent(getApplicationContext(), FullscreenStaActivity.class);
                    intent.putExtra("pos", conversation.conversationId);
                    intent.putExtra("con", staList);
                    intent.putExtra("con_pos", 0);

                    startActivity(intent);

                }

            }
        });
        this.lytFriendSta.addView(row);
        updateEmptyState();
    }

    /**
     * Deletes the entry through statusManager, then saves the in-memory list, which also refreshes
     * the view.
     */
    public void removeStatus(StatusEntry sta) {

        conversation.setReadStatus(-1);
        statusManager.deleteStatus(sta);

        saveStatuses();

    }

    public void saveStatuses() {
        StatusUtils.saveStatuses(statuses);
        refreshView();
    }

    /**
     * Deletes by the entry's id, removes the image file from disk, drops the entry from the
     * list and redraws.
     */
    public void deleteStatusAndFile(StatusEntry sta) {
        conversation.setReadStatus(-1);
        statusManager.deleteStatusById(sta.getId());
        AppUtils.deleteMediaFile(sta.getImagePath(), Message.MessageType.IMAGE);
        statuses.remove(sta);
        refreshView();
    }

    public void updateEmptyState() {
        if (statuses.size() > 0) {
            lytNoSta.setVisibility(View.GONE);
        } else {
            lytNoSta.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, including ids not handled here.
        boolean result = true;
        switch (item.getItemId()) {

            case R.id.actionNewSta:
                StoragePermissions.request(this);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When the image chooser returns OK, the returned Uri is handed to a CropImage builder along
        // with the screen's width and height. The crop result carries the image that
        // saveImageStatus stores, and a crop error only logs the error.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {

            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getSize(point);

            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setAspectRatio(point.x, point.y)
                    .setFixAspectRatio(true)
                    .start(this);

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();
                saveImageStatus(resultUri);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                Exception error = result.getError();
                Log.d("IMG", error.getMessage());

            }

        }

    }

    /**
     * Decodes the image and writes it as JPEG to the app's images directory under a name from
     * AppUtils.generateFileName, then creates a StatusEntry for this conversation dated now. The
     * entry is inserted first and gets its id from generateId(true) afterwards, which
     * deleteStatusAndFile relies on. A failure before statuses.add is only logged, and no entry is
     * added.
     */
    public void saveImageStatus(Uri imageUri) {
        try {

            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                bitmap = BitmapFactory.decodeStream(in);
            }

            conversation.setReadStatus(-1);

            File root = AppUtils.getImagesDir(this);
            File image = new File(root, "/img_" + AppUtils.generateFileName() + ".jpg");

            try (FileOutputStream foStream = new FileOutputStream(image)) {  // save
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, foStream);
            }

            StatusEntry sta = new StatusEntry();
            sta.setContactId(conversation.conversationId);
            sta.setImagePath(image.getAbsolutePath());
            sta.setDate(Calendar.getInstance());
            sta.setContact(conversation);

            statusManager.insertStatus(sta);
            sta.setId(statusManager.generateId(true));

            statuses.add(sta);

            saveStatuses();

        } catch (Exception ex) {
            Log.d("IMG", "Exception Save IMG: " + ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_sta_manager_friend, menu);
        return true;

    }

    @Override
    public void onBackPressed() {

        // Returns the id, the possibly changed list and the read status, which stays as it came in
        // unless a status was added or deleted.
        Intent data = new Intent();
        data.putExtra("con", conversation.conversationId);
        data.putExtra("con_pos", statuses);
        data.putExtra("readState", conversation.getReadStatus());

        setResult(RESULT_OK, data);
        finish();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermissions.onPermissionResult(this, requestCode, grantResults);
    }

    public void startImagePicker() {
        CropImage.startPickImageActivity(this);
    }
}
