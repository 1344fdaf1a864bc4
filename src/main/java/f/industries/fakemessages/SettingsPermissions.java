/*
 * Lets SettingsActivity open its crop-image step only when both storage permissions are held.
 * requestStorage calls openCropImage at once when they are, and otherwise asks the system under
 * request code 8. The activity must pass its permission results to onPermissionResult, where code
 * 8 opens the crop step on a grant and shows the storage warning on a denial.
 */
package f.industries.fakemessages;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SettingsPermissions {
    
    private static final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    static void requestStorage(SettingsActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.openCropImage();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 8);
        }
    }

    static void onPermissionResult(SettingsActivity settingsActivity, int requestCode, int[] grantResults) {
        // Only code 8 is handled, which is distinct from the codes 0 to 7 used by the conversation
        // screens; any other code is ignored.
        switch (requestCode) {
            case 8:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    settingsActivity.openCropImage();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(settingsActivity, storagePermissions)) {
                    settingsActivity.showStoragePermissionWarning();
                } else {
                    settingsActivity.showStoragePermissionWarning();
                }
                break;
        }
    }
}
