package f.industries.fakemessages;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

/**
 * Request code 8 is unique among the permission helpers and must match the case in
 * onPermissionResult.
 */
final class SettingsPermissions {
    
    private static final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    static void requestStorage(SettingsActivity activity) {
        if (b.a.b_2.a((Context) activity, storagePermissions)) {
            activity.openCropImage();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 8);
        }
    }

    /**
     * Both branches after a refusal make the same call. Only code 8 is handled.
     */
    static void onPermissionResult(SettingsActivity settingsActivity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 8:
                if (b.a.b_2.a(grantResults)) {
                    settingsActivity.openCropImage();
                } else if (b.a.b_2.a(settingsActivity, storagePermissions)) {
                    settingsActivity.requestStoragePermission();
                } else {
                    settingsActivity.requestStoragePermission();
                }
                break;
        }
    }
}
