package pelvarix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Collects the device data sent with each ad request: the advertising id.
 */
public class DeviceDataCollector {
  /**
   * Looked up by name rather than imported, so the SDK runs without Google Play services on the
   * classpath.
   */
  private static final String ADVERTISING_ID_CLIENT =
      "com.google.android.gms.ads.identifier.AdvertisingIdClient";
  private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
  private static final DeviceDataCollector INSTANCE = new DeviceDataCollector();

  private volatile String advertisingId;

  public static DeviceDataCollector instance() {
    return INSTANCE;
  }

  public boolean isExistGooglePlayServiceClass() {
    try {
      Class.forName(ADVERTISING_ID_CLIENT);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public boolean isRunningGooglePlayService(Context context) {
    try {
      // Installed but disabled counts as not running.
      return context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Returns the advertising id, kept after the first call: through Google Play services when they
   * are enabled, else the device's ANDROID_ID. Blocks, so it is called off the main thread.
   */
  public String getAdvertisingId(Context context) {
    // Two threads may both look the id up; whichever value is written last is kept.
    if (this.advertisingId == null) {
      if (DeviceConfig.googlePlayServicesEnabled) {
        try {
          // A static method, hence the null target. Any failure falls back to ANDROID_ID below.
          Object info = Class.forName(ADVERTISING_ID_CLIENT)
              .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
          this.advertisingId = (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Exception e) {
          LogUtil.logException("DeviceDataCollector", "getAdvertisingIdInfo failed", e);
        }
      }
      // Also reached when Google Play services answered with a null id.
      if (this.advertisingId == null) {
        this.advertisingId =
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      }
    }
    // May still be null; NativeAdController then sends an empty adid.
    return this.advertisingId;
  }
}
