/*
 * Checks read and write external storage together before an action runs. When both are already
 * held, the image crop or text-status editor opens at once. Otherwise the system is asked for
 * them, and the activity must pass its result to onPermissionResult, which resumes the action when
 * permission is granted or shows the storage warning when it is denied.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Storage permission gate placed before image cropping and the text-status editor. Request codes
 * 10 and 11 link each request to its result.
 */
final class PermissionHelper {

    /**
     * Both entries must be granted for hasSelfPermissions to pass, and a denial of either one
     * fails verifyPermissions.
     */
    private final static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};


    /**
     * If storage is already granted, the crop starts right away; otherwise it waits until
     * onPermissionResult receives request code 10.
     */
    static void requestPermissions(StaManagerActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS))
        {
            activity.startImageCrop();
        }
        else
        {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 10);
        }
    }

    static void requestTextPermissions(StaManagerActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS))
            activity.openTextStatus();
        else
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 11);
    }

    /**
     * Codes other than 10 and 11 fall through the switch and do nothing. Any denied entry in
     * grantResults leads to the same storage warning, whether or not a rationale could be shown.
     */
    static void onPermissionResult(StaManagerActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode)
        {
            case 10:
                if (PermissionUtils.verifyPermissions(grantResults))
                {
                    activity.startImageCrop();
                }
                else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS))
                {
                    activity.showStoragePermissionWarning();
                }
                else
                {
                    activity.showStoragePermissionWarning();
                }
                break;
            case 11:
                if (PermissionUtils.verifyPermissions(grantResults))
                    activity.openTextStatus();
                else
                    activity.showStoragePermissionWarning();
                break;
        }
    }
}
