package pelvarix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelvarix.ads.PelvarixAdRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads one ad from the ad server for the ad object that created it, hands the ad's assets on,
 * keeps the views registered for each ad id and opens the ad's click url on a tap.
 */
public class NativeAdController {
  private static final String TAG = "NativeAdController";

  protected final Activity activity;
  /** The listener bound to each ad id: the ad that created this controller, and its copies. */
  protected final Map<String, ControllerListener> listeners = new HashMap<>();
  private final NativeAssetListener assetListener;
  /** The views registered for each ad id, each with the views that got its listeners (null: all). */
  private final Map<String, Map<View, List<View>>> adViews = new HashMap<>();
  /** Every view this controller holds for an ad. */
  private final List<View> registeredViews = new ArrayList<>();
  private String bannerId;
  private String platform;
  /** The ad format asked of the ad server: native, interstitial or video. */
  protected String format = "native";
  /** The loaded ad; null until an ad arrives, and after it is cleared. */
  protected JSONObject ad;
  /** The ad id whose load is under way; the answer of a stopped load is dropped. */
  private volatile String loadingId;

  public NativeAdController(Activity activity, ControllerListener listener,
      NativeAssetListener assetListener, String nativeAdId) {
    this.activity = activity;
    this.assetListener = assetListener;
    this.listeners.put(nativeAdId, listener);
  }

  public void setBannerId(String bannerId) {
    this.bannerId = bannerId;
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }

  /**
   * Requests the ad off the main thread; the answer is handed on on the main thread.
   */
  public void loadAd(final String nativeAdId, PelvarixAdRequest request) {
    // Set before the thread starts. A stopLoading, or a loadAd for another id, made meanwhile
    // makes finishLoad drop this answer. For the same id, the first answer to arrive is taken and
    // the later one dropped.
    this.loadingId = nativeAdId;
    // finishLoad runs on the main thread, where the listeners and views are touched.
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      public void run() {
        JSONObject answer = null;
        PelvarixAdRequest.PelvarixErrorCode error = null;
        try {
          String adId = DeviceDataCollector.instance().getAdvertisingId(activity);
          String url = Uri.parse(DeviceConfig.adServerUrl).buildUpon()
              .appendQueryParameter("bid", bannerId)
              .appendQueryParameter("platform", platform)
              .appendQueryParameter("format", format)
              .appendQueryParameter("adid", adId == null ? "" : adId)
              .build().toString();
          // Only a 204 gives null, and so NO_FILL. Any code other than 200 throws and gives
          // NETWORK_ERROR.
          byte[] body = get(url);
          if (body == null) {
            error = PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
          } else {
            // The body must be one JSON object; anything else gives INTERNAL_ERROR.
            answer = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // An IOException here fails the whole load, and the parsed answer is not kept.
            prepare(answer);
          }
        } catch (IOException e) {
          LogUtil.logException(TAG, "the ad server cannot be reached", e);
          error = PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR;
        } catch (JSONException e) {
          LogUtil.logException(TAG, "the ad server's answer is not an ad", e);
          error = PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
        }
        final JSONObject loaded = answer;
        final PelvarixAdRequest.PelvarixErrorCode code = error;
        mainHandler.post(new Runnable() {
          public void run() {
            finishLoad(nativeAdId, loaded, code);
          }
        });
      }
    }).start();
  }

  /**
   * Fetches what the ad needs before it can be shown; runs off the main thread.
   */
  protected void prepare(JSONObject loaded) throws IOException {}

  private void finishLoad(String nativeAdId, JSONObject loaded, PelvarixAdRequest.PelvarixErrorCode error) {
    // Drops the answer of a load that stopLoading, stopAll or a later loadAd has replaced.
    if (!nativeAdId.equals(this.loadingId)) {
      LogUtil.debug(TAG, "the load of " + nativeAdId + " was stopped");
      return;
    }
    // Cleared before the listener runs, so a loadAd made from inside the listener is not taken for
    // this one.
    this.loadingId = null;
    ControllerListener listener = this.listeners.get(nativeAdId);
    // A failed load leaves any earlier ad in place.
    if (error != null) {
      listener.onVponAdFailed(error);
      return;
    }
    // Assets go out before onVponAdReceived, so the ad's getters already answer when the app hears
    // of it.
    this.ad = loaded;
    if (this.assetListener != null) {
      handAssets(loaded);
    }
    listener.onVponAdReceived();
  }

  private void handAssets(JSONObject loaded) {
    if (loaded.has("title")) {
      this.assetListener.onReceivedTitle(loaded.optString("title"));
    }
    if (loaded.has("body")) {
      this.assetListener.onReceivedBody(loaded.optString("body"));
    }
    if (loaded.has("action")) {
      this.assetListener.onReceivedActionName(loaded.optString("action"));
    }
    if (loaded.has("social")) {
      this.assetListener.onReceivedSocialContext(loaded.optString("social"));
    }
    JSONObject icon = loaded.optJSONObject("icon");
    if (icon != null) {
      // E.g. url, width 32 and height 32 give (url, 32, 32). A missing url arrives as null, a
      // missing size as 0.
      this.assetListener.onReceivedIconUrl(icon.optString("url", null), icon.optInt("width"), icon.optInt("height"));
    }
    JSONObject cover = loaded.optJSONObject("cover");
    if (cover != null) {
      this.assetListener.onReceivedCoverImageUrl(cover.optString("url", null), cover.optInt("width"), cover.optInt("height"));
    }
    JSONObject rating = loaded.optJSONObject("rating");
    if (rating != null) {
      this.assetListener.onReceivedRating(rating.optDouble("scale"), rating.optDouble("value"));
    }
  }

  /**
   * Answers the body of a GET, or null for 204 (no content).
   */
  protected static byte[] get(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      int code = connection.getResponseCode();
      if (code == HttpURLConnection.HTTP_NO_CONTENT) {
        return null;
      }
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("the ad server answered " + code + " to " + url);
      }
      try (InputStream in = connection.getInputStream()) {
        return in.readAllBytes();
      }
    } finally {
      // Disconnects on every path, 204 and error codes included.
      connection.disconnect();
    }
  }

  public boolean isAdReady() {
    return this.ad != null;
  }

  /**
   * Opens the ad's click url and tells the listener bound to the ad id.
   */
  public void handleClick(String nativeAdId) {
    String clickUrl = this.ad == null ? null : this.ad.optString("click", null);
    if (clickUrl == null) {
      LogUtil.warn(TAG, "handleClick: the ad has no click url");
      return;
    }
    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
    // Looked up by id, so each bound copy hears of its own taps. For an unbound id the url still
    // opens, but no event is sent.
    ControllerListener listener = this.listeners.get(nativeAdId);
    if (listener != null) {
      listener.onVponLeaveApplication();
    }
  }

  /**
   * Binds another id to the ad this controller loaded, replacing that id's listener.
   */
  public void bindNativeAd(String nativeAdId, ControllerListener listener) {
    this.listeners.put(nativeAdId, listener);
  }

  public boolean isRegisteredView(View view) {
    return this.registeredViews.contains(view);
  }

  public void removeRegisteredView(View view) {
    this.registeredViews.remove(view);
  }

  /**
   * Registering a view again replaces its clickable list, but adds the view to registeredViews a
   * second time.
   */
  public void registerView(String nativeAdId, View view, List<View> clickableViews) {
    views(nativeAdId).put(view, clickableViews);
    this.registeredViews.add(view);
  }

  public void detachView(String nativeAdId, View view) {
    Map<View, List<View>> views = this.adViews.get(nativeAdId);
    if (views != null && views.containsKey(view)) {
      detachListeners(view, views.remove(view));
    }
  }

  public void unregisterViews(String nativeAdId) {
    Map<View, List<View>> views = this.adViews.remove(nativeAdId);
    if (views == null) {
      return;
    }
    for (Map.Entry<View, List<View>> entry : views.entrySet()) {
      this.registeredViews.remove(entry.getKey());
      detachListeners(entry.getKey(), entry.getValue());
    }
  }

  /**
   * A LinkedHashMap, so taken and restored views keep their registration order.
   */
  private Map<View, List<View>> views(String nativeAdId) {
    Map<View, List<View>> views = this.adViews.get(nativeAdId);
    if (views == null) {
      views = new LinkedHashMap<>();
      this.adViews.put(nativeAdId, views);
    }
    return views;
  }

  /**
   * Takes the listeners off the views that registering set them on: a plain view itself, or the
   * descendants of a group; only the listed ones when there is a list.
   */
  private static void detachListeners(View view, List<View> clickableViews) {
    if (!(view instanceof ViewGroup)) {
      clearListeners(view, clickableViews);
      return;
    }
    ViewGroup group = (ViewGroup) view;
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      // The call below never clears a group itself, so child groups are cleared here. Each
      // descendant is cleared once, and the top group never.
      if (child instanceof ViewGroup) {
        clearListeners(child, clickableViews);
      }
      detachListeners(child, clickableViews);
    }
  }

  private static void clearListeners(View view, List<View> clickableViews) {
    // A null list means every view reached.
    if (clickableViews == null || clickableViews.contains(view)) {
      view.setOnClickListener(null);
      view.setOnTouchListener(null);
    }
  }

  public void stopLoading(String nativeAdId) {
    if (nativeAdId.equals(this.loadingId)) {
      this.loadingId = null;
    }
  }

  public void clearAd(String nativeAdId) {
    // The ad is shared, so every id bound to this controller loses it.
    this.ad = null;
  }

  /**
   * Takes the views registered for the ad id, each with its clickable views, out of this
   * controller, so that the ad's next controller holds them.
   */
  public List<Map.Entry<View, List<View>>> takeAdControllers(String nativeAdId) {
    // The views keep their listeners; the caller moves them to the next controller.
    Map<View, List<View>> views = this.adViews.remove(nativeAdId);
    if (views == null) {
      return new ArrayList<>();
    }
    this.registeredViews.removeAll(views.keySet());
    return new ArrayList<>(views.entrySet());
  }

  public void removeAd(String nativeAdId) {
    this.listeners.remove(nativeAdId);
  }

  /** Registers the taken views under the ad id again. */
  public void restoreAdControllers(String nativeAdId, List<Map.Entry<View, List<View>>> controllers) {
    // Fills only the per-id map; setAdControllers adds the views to registeredViews.
    for (Map.Entry<View, List<View>> entry : controllers) {
      views(nativeAdId).put(entry.getKey(), entry.getValue());
    }
  }

  /** Holds the taken views as this controller's registered views. */
  public void setAdControllers(List<Map.Entry<View, List<View>>> controllers) {
    // Fills only registeredViews; restoreAdControllers fills the per-id map.
    for (Map.Entry<View, List<View>> entry : controllers) {
      this.registeredViews.add(entry.getKey());
    }
  }

  /**
   * Any load under way is dropped, whatever its id.
   */
  public void stopAll() {
    this.loadingId = null;
  }

  /**
   * Forgets the views without taking their listeners off them; the bound listeners stay.
   */
  public void releaseResources() {
    this.adViews.clear();
    this.registeredViews.clear();
    this.ad = null;
  }

  public void destroy() {
    // The views and the loaded ad stay; releaseResources clears those.
    this.listeners.clear();
  }
}
