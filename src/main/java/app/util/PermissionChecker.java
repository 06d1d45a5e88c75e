package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Storage permission for saving pictures to the gallery (needed only before Android 10). */
public final class PermissionChecker {

    private PermissionChecker() {
    }

    /** True when saving may go ahead; otherwise asks for the permission (requestCode) and returns false. */
    public static boolean checkPermission(Context context, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) return true;
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        return false;
    }
}
