/*
 * Starts StaFriendEditActivity's image picker only when both external storage read and write
 * permissions are held, asking for them first if they are not. request and onPermissionResult
 * share request code 9, so a result is acted on only for that code and only when every permission
 * was granted.
 */
package f.industries.fakemessages.WhatsappManager.Sta.Manager;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class StoragePermissions {

    private static final String[] storagePermissions = new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

    static void request(StaFriendEditActivity activity){
        if(PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
           activity.startImagePicker();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 9);
        }
    }

    static void onPermissionResult(StaFriendEditActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == 9 && PermissionUtils.verifyPermissions(grantResults)) {
            activity.startImagePicker();
        }
    }
}
