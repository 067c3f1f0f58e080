/*
 * Checks in list order that the app holds INTERNET and ACCESS_NETWORK_STATE for its own package,
 * returning false at the first one not granted.
 */
package pelvarix;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Checks that the app's manifest asks for the permissions the SDK needs.
 */
public class PermissionUtil {
  private static final String[] REQUIRED_PERMISSIONS = {
      "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};

  public static boolean hasRequiredPermissions(Activity activity) {
    PackageManager packageManager = activity.getPackageManager();
    for (String permission : REQUIRED_PERMISSIONS) {
      if (packageManager.checkPermission(permission, activity.getPackageName())
          != PackageManager.PERMISSION_GRANTED) {
        LogUtil.warn("PermissionUtil", "missing permission: " + permission);
        // Only the first missing permission is logged, since the loop stops there.
        return false;
      }
    }
    return true;
  }
}
