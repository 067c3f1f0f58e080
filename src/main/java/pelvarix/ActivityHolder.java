package pelvarix;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One holder per activity that shows ads, kept until an ad of that activity is destroyed.
 */
public class ActivityHolder {
  private static final Map<Activity, ActivityHolder> holders = new WeakHashMap<>();

  private final Activity activity;

  private ActivityHolder(Activity activity) {
    this.activity = activity;
  }

  /**
   * Synchronized, so there is one holder per activity across threads until release.
   */
  public static synchronized ActivityHolder getInstance(Activity activity) {
    ActivityHolder holder = holders.get(activity);
    if (holder == null) {
      holder = new ActivityHolder(activity);
      holders.put(activity, holder);
    }
    return holder;
  }

  /**
   * Locks the class, the same monitor as getInstance. The next getInstance then makes a new
   * holder.
   */
  public void release() {
    synchronized (ActivityHolder.class) {
      holders.remove(this.activity);
    }
  }
}
