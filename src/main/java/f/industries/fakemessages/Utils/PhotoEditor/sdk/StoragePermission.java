/*
 * Tells whether the app may write to storage: always before Android 6, afterwards only once the
 * user has granted WRITE_EXTERNAL_STORAGE.
 */
package f.industries.fakemessages.Utils.PhotoEditor.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import f.industries.fakemessages.MainActivity;

public class StoragePermission {

    public static boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
