package pelvarix;

/**
 * Settings shared by every ad.
 */
public class DeviceConfig {
  /** Cleared when Google Play services are missing or not running; the advertising id then comes from ANDROID_ID. */
  public static volatile boolean googlePlayServicesEnabled = true;

  /** The ad server's address; each ad request is a GET to it. */
  public static volatile String adServerUrl = "http://localhost:8080/";
}
