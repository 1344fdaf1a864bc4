/*
 * Settings screen backed by the private SharedPreferences file "PREF": it shows and replaces the
 * profile picture, toggles the dots, audio and photo-editor options, and edits a stored app name.
 * A new profile picture travels from the edit button through SettingsPermissions, the picker
 * result, a cropping step and saveCroppedImage, which writes the file and stores its path under
 * "PROFILE_IMAGE". Switches save their preference as soon as they change. The app name is saved
 * only in onBackPressed, which the save button, the save menu item and the home arrow all call.
 */
package f.industries.fakemessages;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import f.industries.fakemessages.Utils.AppUtils;
import f.industries.fakemessages.Utils.SettingsSwitch;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakewhats.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SettingsActivity extends AppCompatActivity{


    @BindView(R.id.imgSettingsProfile) ImageView imgProfile;
    @BindView(R.id.btnSettingsEditProfileImage) Button btnEditProfileImage;
    @BindView(R.id.btnSettingsRemoveProfileImage) Button btnRemoveProfileImage;

    @BindView(R.id.imgShowDots) ImageView imgShowDots;
    @BindView(R.id.switchShowDots) SwitchCompat switchShowDots;
    @BindView(R.id.txtFakeAppName) EditText txtFakeAppName;
    @BindView(R.id.btnSaveSettings) Button btnSaveSettings;

    @BindView(R.id.swEnableAudio) SettingsSwitch ssEnableAudio;
    @BindView(R.id.swEnablePhotoEditor) SettingsSwitch ssEnablePhotoEditor;



    /**
     * Opened in onCreate before any listener can fire; every handler reads and writes through it.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ButterKnife.bind(this);
        setTitle(getString(R.string.action_settings));

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }catch (Exception ignored){ }

        prefs = getSharedPreferences("PREF", Context.MODE_PRIVATE);

        // A stored path that is absent or not a regular file falls back to the bundled avatar.
        File profileImage = new File(prefs.getString("PROFILE_IMAGE", ""));
        if (profileImage.exists() && profileImage.isFile()) {
            Glide.with(this).load(profileImage).apply(new RequestOptions().placeholder(R.drawable.avatar)).into(imgProfile);
        } else {
            Glide.with(this)
                    .load(R.drawable.avatar)
                    .into(imgProfile);
        }


        btnEditProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permission handling continues in onRequestPermissionsResult, which passes the
                // result to SettingsPermissions.
                SettingsPermissions.requestStorage(SettingsActivity.this);
            }
        });
        btnRemoveProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file is deleted through the old path before the preference is cleared;
                // reversing the two steps would lose the path and leave the file on disk.
                AppUtils.deleteMediaFile(prefs.getString("PROFILE_IMAGE", ""), Message.MessageType.IMAGE);
                prefs.edit().putString("PROFILE_IMAGE", "").apply();

                Glide.with(SettingsActivity.this)
                        .load(R.drawable.avatar)
                        .into(imgProfile);
            }
        });


        // Defaults to on when nothing is stored; the listener only calls refreshShowDotsState,
        // which does the saving.
        switchShowDots.setChecked(prefs.getBoolean(ConversazioneActivity.PREF_DOTS_CONV_MENU, true));
        switchShowDots.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshShowDotsState();
            }
        });

        ssEnableAudio.setChecked(prefs.getBoolean(ConversazioneActivity.KEY_ENABLE_AUDIO, true));
        // Saved on click rather than on checked change, taking ssEnableAudio.isChecked() at the
        // moment of the click; defaults to true when unset.
        ssEnableAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putBoolean(ConversazioneActivity.KEY_ENABLE_AUDIO, ssEnableAudio.isChecked()).apply();
            }
        });


        ssEnablePhotoEditor.setChecked(prefs.getBoolean(ConversazioneActivity.KEY_ENABLE_PHOTO_EDITOR, true));
        ssEnablePhotoEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putBoolean(ConversazioneActivity.KEY_ENABLE_PHOTO_EDITOR, ssEnablePhotoEditor.isChecked()).apply();
            }
        });



        // The save itself happens in onBackPressed, which writes the app name before leaving.
        btnSaveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        txtFakeAppName.setText(prefs.getString("fkappname", ""));
        // Runs once at start so the preview image matches the switch; it also writes the current
        // state back.
        refreshShowDotsState();
    }

    /**
     * Swaps the preview image to match the switch and saves the state at once.
     */
    private void refreshShowDotsState(){

        if(switchShowDots.isChecked())
            imgShowDots.setImageResource(R.drawable.dots_enabled);
        else
            imgShowDots.setImageResource(R.drawable.dots_disabled);

        prefs.edit().putBoolean(ConversazioneActivity.PREF_DOTS_CONV_MENU, switchShowDots.isChecked()).apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        SettingsPermissions.onPermissionResult(this, requestCode, grantResults);
    }

    public void openCropImage(){
        CropImage.startPickImageActivity(this);
    }


    void showStoragePermissionWarning()
    {
        MainActivity.showPermissionWarning(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }




    /**
     * Home and the save item both go through onBackPressed, so the app name is stored on either
     * path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.actionSave:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_impostazioni, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The only place the app name is saved, and it must run before super.onBackPressed finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {
        prefs.edit().putString("fkappname", txtFakeAppName.getText().toString()).apply();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            // The picked image Uri goes to a CropImage builder set to guidelines ON and an OVAL
            // shape; its result comes back as CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .start(this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // The crop result is read before resultCode is checked, because both the success
            // branch and the error branch use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                saveCroppedImage(result.getUri());

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("IMG", result.getError().getMessage());
            }
        }
    }

    /**
     * Decodes the cropped image, writes it as JPEG into the images directory under a new name from
     * AppUtils.generateFileName, and makes it the profile picture. The old picture is deleted only
     * after the new file is closed, so a failure while decoding or writing leaves the stored path
     * and the old file untouched. Any exception is only logged, including the one raised when the
     * stream can't be decoded and bitmap is null.
     */
    public void saveCroppedImage(Uri croppedUri) {
        Log.d("IMG", "Crop Uri: " + croppedUri.getPath());

        try (InputStream in = getContentResolver().openInputStream(croppedUri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);

            String imgPath = AppUtils.getImagesDir(this).getAbsolutePath() + "/img_" + AppUtils.generateFileName() + ".jpg";
            FileOutputStream out = new FileOutputStream(imgPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

            AppUtils.deleteMediaFile(prefs.getString("PROFILE_IMAGE", ""), Message.MessageType.IMAGE);
            prefs.edit().putString("PROFILE_IMAGE", imgPath).apply();

            Glide.with(SettingsActivity.this).load(imgPath).apply(new RequestOptions().placeholder(R.drawable.avatar)).into(imgProfile);

        } catch (Exception ex) {
            Log.d("IMG", "Exception Save IMG: " + ex.getMessage());
        }
    }

}
