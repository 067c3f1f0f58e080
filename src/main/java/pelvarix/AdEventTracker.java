package pelvarix;

/**
 * Counts the ads that failed to load and the ads that were destroyed.
 */
public class AdEventTracker {
  /**
   * One instance per process; the counts are never reset.
   */
  private static final AdEventTracker INSTANCE = new AdEventTracker();

  private int failedAds;
  private int destroyedAds;

  public static AdEventTracker instance() {
    return INSTANCE;
  }

  /**
   * Synchronized, so concurrent calls lose no count.
   */
  public synchronized void onAdFailed() {
    this.failedAds++;
    LogUtil.debug("AdEventTracker", "failed ads: " + this.failedAds);
  }

  public synchronized void onAdDestroyed() {
    this.destroyedAds++;
    LogUtil.debug("AdEventTracker", "destroyed ads: " + this.destroyedAds);
  }
}
