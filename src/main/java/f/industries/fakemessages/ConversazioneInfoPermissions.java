/*
 * Lets ConversazioneInfoActivity start its crop-image step only when both storage permissions are
 * held. requestStorage starts cropping at once when they are, and otherwise asks the system under
 * request code 7. The activity must pass its permission results to onPermissionResult, where code
 * 7 starts cropping on a grant and shows the storage warning on a denial.
 */
package f.industries.fakemessages;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ConversazioneInfoPermissions {
    
    private static final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};


    static void requestStorage(ConversazioneInfoActivity conversazioneInfoActivity) {
        if (PermissionUtils.hasSelfPermissions(conversazioneInfoActivity, storagePermissions)) {
            conversazioneInfoActivity.startCropImage();
        } else {
            ActivityCompat.requestPermissions(conversazioneInfoActivity, storagePermissions, 7);
        }
    }

    static void onPermissionResult(ConversazioneInfoActivity conversazioneInfoActivity, int requestCode, int[] grantResults) {
        // Any code other than 7 falls through the switch with no effect.
        switch (requestCode) {
            case 7:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    conversazioneInfoActivity.startCropImage();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(conversazioneInfoActivity, storagePermissions)) {
                    // The warning is shown whether or not the system says a rationale should be
                    // given, because both branches call the same method.
                    conversazioneInfoActivity.showStoragePermissionWarning();
                } else {
                    conversazioneInfoActivity.showStoragePermissionWarning();
                }
                break;
        }
    }
}
