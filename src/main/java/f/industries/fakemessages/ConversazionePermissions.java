/*
 * Runs ConversazioneActivity actions that need audio, camera or external storage access, either at
 * once or after the user answers the system dialog. Four actions take no argument, and
 * onPermissionResult simply calls them again after a grant. The crop picker, image picker and
 * audio picker carry a sender int, so their request methods first store a GrantableRequest in a
 * static field, which onPermissionResult grants and then clears. Each field holds one pending
 * request, so a second request of the same kind made before the result arrives replaces the first.
 * A denial shows the audio, camera or storage warning on the activity.
 */
package f.industries.fakemessages;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Each request method in this class runs its action at once when PermissionUtils.hasSelfPermissions accepts the permission
 * array. Otherwise it asks the system with a request code from 0 to 6, and onPermissionResult must
 * handle that same code.
 */
final class ConversazionePermissions {

    /**
     * Requested alone under code 0.
     */
    private static final String[] audioPermissions = {"android.permission.RECORD_AUDIO"};
    /**
     * The five storage arrays list the same two permissions, but each is tied to its own request
     * code: storage 1, crop picker 2, media 3, gallery 4, document 5. Each case in
     * onPermissionResult checks its own array for a rationale.
     */
    private static final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] cropPickerPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] mediaPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] galleryPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] documentPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Requested alone under code 6.
     */
    private static final String[] cameraPermissions = {"android.permission.CAMERA"};

    /**
     * These fields are static, so all activity instances share them. Each is set only just before
     * its system request, and it is read and set to null only in the matching case of
     * onPermissionResult. Example: requestMedia(activity, 2) stores a PendingMediaAction with
     * sender 2; a grant under code 3 calls startImagePicker(2), and the field is null afterwards
     * whatever the answer.
     */
    private static GrantableRequest pendingStorageAction;
    private static GrantableRequest pendingMediaAction;
    private static GrantableRequest pendingCropPickerAction;

    /**
     * When the permission is already held, this only calls noOp on the activity.
     */
    static void requestAudio(ConversazioneActivity conversazioneActivity) {
        if (PermissionUtils.hasSelfPermissions(conversazioneActivity, audioPermissions)) {
            conversazioneActivity.noOp();
        } else {
            ActivityCompat.requestPermissions(conversazioneActivity, audioPermissions, 0);
        }
    }

    /**
     * takeScreenshot needs storage access; after a grant, case 4 calls it again.
     */
    static void requestGallery(ConversazioneActivity conversazioneActivity) {
        if (PermissionUtils.hasSelfPermissions(conversazioneActivity, galleryPermissions)) {
            conversazioneActivity.takeScreenshot();
        } else {
            ActivityCompat.requestPermissions(conversazioneActivity, galleryPermissions, 4);
        }
    }

    /**
     * exportChatToTxt needs storage access; after a grant, case 5 calls it again.
     */
    static void requestDocument(ConversazioneActivity conversazioneActivity) {
        if (PermissionUtils.hasSelfPermissions(conversazioneActivity, documentPermissions)) {
            conversazioneActivity.exportChatToTxt();
        } else {
            ActivityCompat.requestPermissions(conversazioneActivity, documentPermissions, 5);
        }
    }

    /**
     * startVideoCall needs the camera; after a grant, case 6 calls it again.
     */
    static void requestCamera(ConversazioneActivity conversazioneActivity) {
        if (PermissionUtils.hasSelfPermissions(conversazioneActivity, cameraPermissions)) {
            conversazioneActivity.startVideoCall();
        } else {
            ActivityCompat.requestPermissions(conversazioneActivity, cameraPermissions, 6);
        }
    }

    /**
     * The sender is kept in the deferred action so that startCropPicker gets the same sender after
     * the user grants access.
     */
    static void requestCropPicker(ConversazioneActivity conversazioneActivity, int sender) {
        if (PermissionUtils.hasSelfPermissions(conversazioneActivity, cropPickerPermissions)) {
            conversazioneActivity.startCropPicker(sender);
            return;
        }
        // The pending action is stored before the dialog so it exists when the result arrives.
        // Because of the early return above, nothing is stored when access is already held.
        pendingCropPickerAction = new PendingCropPickerAction(conversazioneActivity, sender);
        ActivityCompat.requestPermissions(conversazioneActivity, cropPickerPermissions, 2);
    }

    /**
     * Same pattern as requestCropPicker, but it launches the image picker under code 3.
     */
    static void requestMedia(ConversazioneActivity conversazioneActivity, int sender) {
        if (PermissionUtils.hasSelfPermissions(conversazioneActivity, mediaPermissions)) {
            conversazioneActivity.startImagePicker(sender);
            return;
        }
        pendingMediaAction = new PendingMediaAction(conversazioneActivity, sender);
        ActivityCompat.requestPermissions(conversazioneActivity, mediaPermissions, 3);
    }

    /**
     * Despite the general array name, this launches startAudioPicker, under code 1.
     */
    static void requestStorage(ConversazioneActivity conversazioneActivity, int sender) {
        if (PermissionUtils.hasSelfPermissions(conversazioneActivity, storagePermissions)) {
            conversazioneActivity.startAudioPicker(sender);
            return;
        }
        pendingStorageAction = new PendingStorageAction(conversazioneActivity, sender);
        ActivityCompat.requestPermissions(conversazioneActivity, storagePermissions, 1);
    }

    /**
     * Must be called from the activity's permission-result callback with the code it received;
     * codes outside 0 to 6 do nothing. In every case a grant runs the action, and a denial shows
     * the warning whether or not a rationale applies, because both denial branches call the same
     * method.
     */
    static void onPermissionResult(ConversazioneActivity conversazioneActivity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    conversazioneActivity.noOp();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(conversazioneActivity, audioPermissions)) {
                    conversazioneActivity.showAudioPermissionWarning();
                } else {
                    conversazioneActivity.showAudioPermissionWarning();
                }
                break;
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // If no action is pending when the result arrives (for example, an earlier
                    // result already cleared it), the grant does nothing.
                    if (pendingStorageAction != null) {
                        pendingStorageAction.grant();
                    }
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(conversazioneActivity, storagePermissions)) {
                    conversazioneActivity.showStoragePermissionWarning();
                } else {
                    conversazioneActivity.showStoragePermissionWarning();
                }
                // Cleared after both a grant and a denial, so a later code-1 result cannot run an
                // old action again and the static field stops holding the request.
                pendingStorageAction = null;
                break;
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCropPickerAction != null) {
                        pendingCropPickerAction.grant();
                    }
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(conversazioneActivity, cropPickerPermissions)) {
                    conversazioneActivity.showStoragePermissionWarning();
                } else {
                    conversazioneActivity.showStoragePermissionWarning();
                }
                pendingCropPickerAction = null;
                break;
            case 3:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingMediaAction != null) {
                        pendingMediaAction.grant();
                    }
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(conversazioneActivity, mediaPermissions)) {
                    conversazioneActivity.showStoragePermissionWarning();
                } else {
                    conversazioneActivity.showStoragePermissionWarning();
                }
                pendingMediaAction = null;
                break;
            case 4:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    conversazioneActivity.takeScreenshot();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(conversazioneActivity, galleryPermissions)) {
                    conversazioneActivity.showStoragePermissionWarning();
                } else {
                    conversazioneActivity.showStoragePermissionWarning();
                }
                break;
            case 5:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    conversazioneActivity.exportChatToTxt();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(conversazioneActivity, documentPermissions)) {
                    conversazioneActivity.showStoragePermissionWarning();
                } else {
                    conversazioneActivity.showStoragePermissionWarning();
                }
                break;
            case 6:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    conversazioneActivity.startVideoCall();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(conversazioneActivity, cameraPermissions)) {
                    conversazioneActivity.showCameraPermissionWarning();
                } else {
                    conversazioneActivity.showCameraPermissionWarning();
                }
                break;
        }
    }

    /**
     * Deferred startCropPicker call with the saved sender. The activity is held through a
     * WeakReference so the static field does not keep a destroyed activity alive; if the activity
     * has been collected, grant does nothing.
     */
    private static final class PendingCropPickerAction implements GrantableRequest {
        private final WeakReference<ConversazioneActivity> activityRef;
        private final int sender;

        private PendingCropPickerAction(ConversazioneActivity conversazioneActivity, int sender) {
            activityRef = new WeakReference<>(conversazioneActivity);
            this.sender = sender;
        }

        @Override
        public void grant() {
            ConversazioneActivity conversazioneActivity = activityRef.get();
            if (conversazioneActivity != null) {
                conversazioneActivity.startCropPicker(sender);
            }
        }
    }

    /**
     * Deferred startImagePicker call with the saved sender; it is weakly held in the same way as
     * PendingCropPickerAction.
     */
    private static final class PendingMediaAction implements GrantableRequest {
        private final WeakReference<ConversazioneActivity> activityRef;
        private final int sender;

        private PendingMediaAction(ConversazioneActivity conversazioneActivity, int sender) {
            activityRef = new WeakReference<>(conversazioneActivity);
            this.sender = sender;
        }

        @Override
        public void grant() {
            ConversazioneActivity conversazioneActivity = activityRef.get();
            if (conversazioneActivity != null) {
                conversazioneActivity.startImagePicker(sender);
            }
        }
    }

    /**
     * Deferred startAudioPicker call with the saved sender; it is weakly held in the same way as
     * PendingCropPickerAction.
     */
    private static final class PendingStorageAction implements GrantableRequest {
        private final WeakReference<ConversazioneActivity> activityRef;
        private final int sender;

        private PendingStorageAction(ConversazioneActivity conversazioneActivity, int sender) {
            activityRef = new WeakReference<>(conversazioneActivity);
            this.sender = sender;
        }

        @Override
        public void grant() {
            ConversazioneActivity conversazioneActivity = activityRef.get();
            if (conversazioneActivity != null) {
                conversazioneActivity.startAudioPicker(sender);
            }
        }
    }
}
