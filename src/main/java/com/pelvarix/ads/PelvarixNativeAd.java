/*
 * Wraps one native ad. The caller builds it with an activity and banner ID, sets a listener and
 * calls loadAd. After onPelvarixReceiveAd, the caller reads the text and image assets and passes a
 * view to registerViewForInteraction, so that touches and clicks reach the controller. loadAd
 * builds a fresh NativeAdController keyed by this object's random nativeAdId. The controller fills
 * the assets through the onReceived callbacks and reports lifecycle events through the onVpon
 * callbacks, which are relayed to the listener on the UI thread. Assets are cleared on every load
 * and on destroy, so the getters return null until the controller supplies them again.
 */
package com.pelvarix.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import pelvarix.ActivityHolder;
import pelvarix.AdEventTracker;
import pelvarix.ControllerListener;
import pelvarix.DeviceConfig;
import pelvarix.DeviceDataCollector;
import pelvarix.LogUtil;
import pelvarix.NativeAdController;
import pelvarix.NativeAssetListener;
import pelvarix.PermissionUtil;

/**
 * 原生廣告的 Model Object
 * 可用的方法有:
 * 		在此頁面明確宣告的:
 * 			 loadAd(PelvarixAdRequest pelvarixAdRequest) :  讓此 Object 開始載入廣告
 * 			 destroy() : 刪除此廣告.
 *  	    getAdCallToAction():  取得廣告的 Call To Action Text
 *  	    getAdStarRating() : 取得廣告的星數評比
 * 	        getAdSocialContext() : 取得廣告的 Social Context Text
 * 		    getAdTitle() : 取得廣告的標題 Text
 * 		    getAdBody(): 取得廣告的內文
 * 		    getAdCoverImage(): 取得廣告的 Cover URL 與其大小
 * 		    getAdIcon() : 取得Icon 的  URL 與其大小
 * 		    registerViewForInteraction(View view): 需要呼叫此方法，才能正常進行廣告的點擊動作。
 * 		    unregisterView(): 停止點擊動作
 * 		    isReady(): 檢查是否已經載入廣告還是沒有廣告.
 * 
 * 		setOnTouchListener(View.OnTouchListener): 設定使用者自訂的 OnTouchListener .
 * 		setAdListener(PelvarixAdListener): 設定開發者會收到的廣告相關事件.
 * 
 */
public class PelvarixNativeAd implements View.OnClickListener, View.OnTouchListener, PelvarixAd, ControllerListener, NativeAssetListener {
  /**
   *  用於管理 Native廣告圖片的 內部類別 
   *  以 PelvarixNativeAd.downloadAndDisplayImage的方法來將圖片放入指定的 ImageView 中
   *  
   */
  public class Image {
    private int height;
    private String url;
    private int width;

    /**
     * The constructor is private, so within this code images are created only by
     * onReceivedCoverImageUrl and onReceivedIconUrl, from the URL and size the controller reports.
     */
    private Image(String url, int width, int height) {
      this.url = url;
      this.width = width;
      this.height = height;
    }
    
    /**
     * 取得制定廣告元件的 圖片 URL
     * @return String
     */
    public String getUrl() {
      return this.url;
    }
    
    /**
     * 取得制定廣告元件的 圖片 高度
     * @return int
     */
    public int getHeight() {
      return this.height;
    }
    /**
     * 取得制定廣告元件的 圖片 寬度
     * @return int
     */
    public int getWidth() {
      return this.width;
    }
    
    /**
     * 轉換此物件的屬性成字串.
     * @return String
     */
    public String toString() {
      return "image url:" + this.url + "w:" + this.width + " h:" + this.height;
    }
  }
  

  /**
   * 用於管理 Native廣告星數評比的 內部類別 
   */
  public class Rating {
    /**
     * Both fields are package-visible but are set only through the private constructor, which
     * onReceivedRating calls with the scale first and the value second.
     */
    double scale;
    double value;

    private Rating(double scale, double value) {
      this.scale = scale;
      this.value = value;
    }
    /**
     * 取得制定廣告元件的 Star Rating 的 最大值
     * @return double
     */
    public double getScale() {
      return this.scale;
    }
    /**
     * 取得制定廣告元件的 Star Rating 的值
     * @return double
     */
    public double getValue() {
      return this.value;
    }
    /**
     * 轉換此物件的屬性成字串.
     * @return String
     */
    public String toString() {
      return "Rating scale:" + this.scale + " value:" + this.value;
    }
  }

  /**
   * This ID is random per instance and keys every call into the controller. The copy constructor
   * keeps the source's controller but binds under its own new ID, so a copy is tracked apart from
   * its source.
   */
  private String nativeAdId = UUID.randomUUID().toString();
  private NativeAdController controller;
  private PelvarixAdListener adListener;
  private String bannerId;
  private Activity activity;
  private String platform;
  private boolean initFailed = false;
  private Image adCoverImage;
  private Image adIcon;
  private String adTitle;
  private String adBody;
  private String adCallToAction;
  private Rating adStarRating;
  private String adSocialContext;
  /**
   * Wall-clock time of the last click in milliseconds, held as a double. Zero means no click has
   * been seen yet, so the first click is never debounced.
   */
  private double mClickTimeStamp = 0.0D;

  public String getAdTitle() {
    return this.adTitle;
  }

  public String getAdBody() {
    return this.adBody;
  }

  public String getAdCallToAction() {
    return this.adCallToAction;
  }

  public Image getAdCoverImage() {
    return this.adCoverImage;
  }

  public Image getAdIcon() {
    return this.adIcon;
  }

  public Rating getAdStarRating() {
    return this.adStarRating;
  }

  public String getAdSocialContext() {
    return this.adSocialContext;
  }

  /**
   * 使用網路下載圖片並設定至傳入的ImageView中
   * 
   * @param image
   * @param imageView
   * 
   *  <h2>使用範例如下: </h2>
   *  <p/>
   *  <pre>
   *  PelvarixNativeAd nativeAd;
   *	public void onPelvarixReceiveAd(PelvarixAd ad) {
   *	  nativeAd = (PelvarixNativeAd) ad;
   *	  LinearLayout container = (LinearLayout) findViewById(R.id.pelvarix_native_ad_container);
   *	  container.removeAllViews();
   *	  container.addView(inflateAd(nativeAd));
   *	}
   *	
   *	private View inflateAd(PelvarixNativeAd nativeAd) {
   *	  this.nativeAd = nativeAd;
   *	  // Inflate the Ad view. 底下是建立廣告內容的程式，圖片Layout則透過一下程式碼建立。
   *	  ImageView nativeAdImage;
   *	  RelativeLayout adView = new RelativeLayout(this);
   *	  adView.setLayoutParams(new RelativeLayout.LayoutParams(
   *	    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
   *	
   *	  nativeAdImage = new ImageView(this);
   *	  nativeAdImage.setId(R.id.pelvarix_native_ad_image);
   *	  LayoutParams coverImageParams = new LayoutParams(
   *	    LayoutParams.MATCH_PARENT, 180);
   *	  coverImageParams.addRule(RelativeLayout.BELOW,
   *	  R.id.pelvarix_native_ad_call_to_action);
   *	  nativeAdImage.setLayoutParams(coverImageParams);
   *	  RelativeLayout.LayoutParams adSocialContextParams = new RelativeLayout.LayoutParams(
   *	   android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
   *	    android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
   *	  adView.addView(nativeAdImage, adSocialContextParams);
   *
   *	  PelvarixNativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), nativeAdImage);
   *	  return adView;
   *	}
   *  <p/>
   *  </pre>
   *  
   */
  public static void downloadAndDisplayImage(final Image image, final ImageView imageView) {
    // The image is skipped when it is null, when its URL is null, or when its URL is the literal
    // text "null". In that case only the warning at the end is logged.
    if ((image != null) && (image.getUrl() != null) && (!image.getUrl().equals("null"))) {
      new Thread(new Runnable() {
        public void run() {
          try {
            // The URL content is fetched on a new background thread, because network access is not
            // allowed on the Android main thread.
            InputStream inputStream = (InputStream) new URL(image.getUrl()).getContent();
            // BitmapFactory.decodeStream returns null when the bytes cannot be decoded, and that
            // null is still posted, which leaves the ImageView with no bitmap.
            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            // ImageView may only be touched on the main thread, so the decoded bitmap is posted to
            // a Handler bound to the main Looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              public void run() {
                imageView.setImageBitmap(bitmap);
              }
            });
          } catch (MalformedURLException mfe) {
            LogUtil.logException("PelvarixNativeAd", "downloadAndDisplayImage throw MalformedURLException", mfe);
          } catch (IOException ioe) {
            LogUtil.logException("PelvarixNativeAd",
                "downloadAndDisplayImage throw IOException url:" + image.getUrl(), ioe);
          }
        }
      }).start();
      return;
    }
    LogUtil.warn("PelvarixNativeAd",
        "downloadAndDisplayImage [ (image == null || image.getUrl() == null) || image.getUrl().equals(\"null\") ]");
  }


  private void setListenersOnChildren(ViewGroup viewGroup) {
    // Walks the children from last to first and recurses into each ViewGroup. Every descendant,
    // including nested groups, gets this object as both its click and touch listener. The group
    // passed in gets neither listener.
    for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
      View child = viewGroup.getChildAt(i);
      if ((child instanceof ViewGroup)) {
        child.setOnClickListener(this);
        child.setOnTouchListener(this);
        setListenersOnChildren((ViewGroup) child);
      } else if (child != null) {
        child.setOnClickListener(this);
        child.setOnTouchListener(this);
      }
    }
  }

  /**
   * Registers the whole view tree as clickable. A view that is already registered is first removed
   * and detached from the controller, so calling this twice on the same view re-registers it
   * instead of registering it twice.
   */
  public void registerViewForInteraction(View nativeAdView) {

    if (nativeAdView == null) {
      LogUtil.warn("PelvarixNativeAd", "registerViewForInteraction VIEW IS NULL");
      return;
    }

    boolean isRegisteredView = this.controller.isRegisteredView(nativeAdView);
    LogUtil.debug("PelvarixNativeAd", "call registerViewForInteraction, isRegisteredView:" + isRegisteredView);
    if (isRegisteredView) {
      this.controller.removeRegisteredView(nativeAdView);
      this.controller.detachView(this.nativeAdId, nativeAdView);
    }
    // A null clickable list tells the controller the whole view is the click target.
    this.controller.registerView(this.nativeAdId, nativeAdView, null);

    // A plain view gets the listeners itself. For a ViewGroup, only its descendants get them,
    // through setListenersOnChildren.
    if (!(nativeAdView instanceof ViewGroup)) {
      nativeAdView.setOnClickListener(this);
      nativeAdView.setOnTouchListener(this);
    } else {
      setListenersOnChildren((ViewGroup) nativeAdView);
    }
  }

  /**
   * Like setListenersOnChildren, but a child gets the listeners only when it is in clickableViews.
   * The recursion still descends into groups that are not listed, so a listed view nested at any
   * depth is found. A null list sets no listeners.
   */
  private void setListenersOnListedChildren(ViewGroup viewGroup, List<View> clickableViews) {
    for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
      View child = viewGroup.getChildAt(i);
      if ((child instanceof ViewGroup)) {
        if ((clickableViews != null) && (clickableViews.contains(child))) {
          child.setOnClickListener(this);
          child.setOnTouchListener(this);
        }
        setListenersOnListedChildren((ViewGroup) child, clickableViews);
      } else {
        if ((child != null) && (clickableViews != null) && (clickableViews.contains(child))) {
          child.setOnClickListener(this);
          child.setOnTouchListener(this);
        }
      }
    }
  }

  /**
   * Registers the view with the controller together with clickableViews. Then only the listed
   * views, whether they are the root or nested anywhere below it, get this object's click and
   * touch listeners.
   */
  public void registerViewForInteraction(View nativeAdView, List<View> clickableViews) {
    if (nativeAdView == null) {
      LogUtil.warn("PelvarixNativeAd", "registerViewForInteraction VIEW IS NULL");
      return;
    }

    boolean isRegisteredView = this.controller.isRegisteredView(nativeAdView);
    LogUtil.debug("PelvarixNativeAd", "call registerViewForInteraction, isRegisteredView:" + isRegisteredView);
    if (isRegisteredView) {
      this.controller.removeRegisteredView(nativeAdView);
      this.controller.detachView(this.nativeAdId, nativeAdView);
    }
    this.controller.registerView(this.nativeAdId, nativeAdView, clickableViews);

    if (!(nativeAdView instanceof ViewGroup)) {
      // When the root is not a group, it gets the listeners only if it appears in clickableViews
      // itself. With a null or non-matching list, nothing on screen forwards clicks.
      if ((clickableViews != null) && (clickableViews.contains(nativeAdView))) {
        nativeAdView.setOnClickListener(this);
        nativeAdView.setOnTouchListener(this);
      }
    } else {
      setListenersOnListedChildren((ViewGroup) nativeAdView, clickableViews);
    }
  }


  /**
   * Detaches every view registered under this ad's ID. Exceptions from the controller are logged
   * and not rethrown.
   */
  public void unregisterView() {
    try {
      if (this.controller != null) {
        this.controller.unregisterViews(this.nativeAdId);
      } else {
        LogUtil.warn("PelvarixNativeAd",
            "Call unregisterView() but mController is null. Don't Call destroy() before unregisterView() ");
      }
    } catch (Exception e) {
      LogUtil.logException("PelvarixNativeAd", "unregisterView() throws Exception", e);
    }
  }


  /**
   * An optional touch listener from the app. onTouch delegates to it, since this object takes the
   * views' only touch listener slot.
   */
  private View.OnTouchListener userTouchListener;

  /**
   * Internal use only.
   * @param bind
   */
  public PelvarixNativeAd(PelvarixNativeAd bind) {
    // Copies the assets, banner ID and platform, and shares the source's controller by binding
    // this instance's own ID to it. The ad listener and touch listener are not copied, so a copy
    // starts with neither.
    this.activity = bind.activity;
    this.controller = bind.controller;
    this.controller.bindNativeAd(this.nativeAdId, this);
    this.adCoverImage = bind.adCoverImage;
    this.adIcon = bind.adIcon;
    this.adTitle = bind.adTitle;
    this.adBody = bind.adBody;
    this.adCallToAction = bind.adCallToAction;
    this.adSocialContext = bind.adSocialContext;
    this.adStarRating = bind.adStarRating;
    this.bannerId = bind.bannerId;
    this.platform = bind.platform;
  }

  /**
   * 建立此Native 廣告選染處理Object。
   * @param activity
   * @param bannerId
   */
  public PelvarixNativeAd(Activity activity, String bannerId) {
    // Uses "TW" as the platform when none is given.
    this(activity, bannerId, "TW");
  }

  /**
   * 建立此Native 廣告選染處理Object。
   * @param activity
   * @param bannerId
   * @param platform 
   */
  public PelvarixNativeAd(Activity activity, String bannerId, String platform) {
    this.activity = activity;
    this.bannerId = bannerId;
    this.platform = platform;

    // The holder is called only for its side effect with this activity. destroy later calls
    // release on the holder for the same activity.
    ActivityHolder.getInstance(activity);
  }
  /**
   * 檢查此原生廣告物件是不是已經準備好可以供 PelvarixNativeAd.registerViewForInteraction(View v) 使用。
   * @return
   */
  public boolean isReady() {
    // No controller exists before the first loadAd or after destroy, and both cases report not
    // ready.
    if (this.controller != null) {
      return this.controller.isAdReady();
    }
    return false;
  }

  /**
   * 開始準備 Native 廣告內容
   */
  public void loadAd() {
    loadAd(null);
  }
  
  /**
   * 開始準備 Native 廣告內容
   * @param request
   */
  public void loadAd(PelvarixAdRequest request) {
    LogUtil.debug("PelvarixNativeAd", "Call LoadAd");

    // Old assets are dropped before reloading, so the getters return null until the controller
    // reports new values.
    clearAdAssets();

    List controllers = null;
    // On a reload, the old controller is stopped and cleared, and its sub-controllers are taken
    // out before it is removed, so they can be handed to the new controller.
    if (this.controller != null) {
      LogUtil.debug("PelvarixNativeAd", "Call LoadAd but IS RE-LOADAD");
      this.controller.stopLoading(this.nativeAdId);
      this.controller.clearAd(this.nativeAdId);
      controllers = this.controller.takeAdControllers(this.nativeAdId);
      this.controller.removeAd(this.nativeAdId);
    }

    // createController returns null when the banner ID or platform is null, which ends the load at
    // the check below.
    this.controller = createController(this.activity, this.bannerId, this.platform);

    if (controllers != null) {
      this.controller.restoreAdControllers(this.nativeAdId, controllers);
      this.controller.setAdControllers(controllers);
    }


    if (this.controller == null) {
      LogUtil.warn("PelvarixNativeAd", "bannerId & platformStr -checking is failed in loadAd!!");
      return;
    }

    // A failed permission check is reported to the listener as INTERNAL_ERROR, and no load is
    // started.
    if (!PermissionUtil.hasRequiredPermissions(this.activity)) {
      LogUtil.warn("PelvarixNativeAd", "[NativeAd] permission-checking is failed in loadAd!!");
      if (this.adListener != null) {
        this.adListener.onPelvarixFailedToReceiveAd(this, PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);
      }
      return;
    }

    // Clears the global Google Play services flag when the services classes are absent or the
    // services are not running. This method only ever sets the flag to false.
    if (DeviceDataCollector.instance().isExistGooglePlayServiceClass()) {
      if (!DeviceDataCollector.instance().isRunningGooglePlayService(this.activity)) {
        LogUtil.error("PelvarixNativeAd", "isRunningGooglePlayService(mContext) return false");
        DeviceConfig.googlePlayServicesEnabled = false;
      }
    } else {
      LogUtil.error("PelvarixNativeAd", "isExistGooglePlayServiceClass() return false");
      DeviceConfig.googlePlayServicesEnabled = false;
    }

    // initFailed is set only inside createController.
    if (!this.initFailed) {
      final Activity activity = this.activity;
      final Runnable task = new Runnable() {
        public void run() {
          // destroy may have nulled the controller before this task runs, hence the check. Assets
          // are cleared again right before the load.
          if (PelvarixNativeAd.this.controller != null) {
            PelvarixNativeAd.this.clearAdAssets();
            PelvarixNativeAd.this.controller.loadAd(PelvarixNativeAd.this.nativeAdId, request);
          }
        }
      };
      // Fetch the advertising id off the main thread, then load the ad on the main thread.
      new Thread(new Runnable() {
        public void run() {
          try {
            // The ID is fetched for its side effect on DeviceDataCollector. A failure is logged,
            // and the load is still posted afterwards.
            DeviceDataCollector.instance().getAdvertisingId(activity);
          } catch (Exception ex) {
            LogUtil.logException("PelvarixNativeAd",
                "DeviceDataCollector.instance().getAdvertisingId(mc); return Exception", ex);
          }
          try {
            // Posting to the activity's main Looper runs controller.loadAd on the UI thread, after
            // the advertising ID fetch has finished.
            new Handler(activity.getMainLooper()).post(task);
          } catch (Exception e) {
            LogUtil.logException("PelvarixNativeAd", "go back main thread throw Exception", e);
          }
        }
      }).start();
    } else {
      LogUtil.warn("PelvarixNativeAd", "[banner] invalid parameters in loadAd!!");
      if (this.adListener != null) {
        this.adListener.onPelvarixFailedToReceiveAd(this, PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);
      }
    }
  }
  /*!!
   * 建立主要的Banner Loader Controller
   * 負責連接主要 loader與 banner View的相關設定
   */
  private NativeAdController createController(Activity activity, String bannerId, String platformStr) {
    // Sets initFailed and returns null when either the banner ID or the platform is null.
    NativeAdController controller = new NativeAdController(activity, this, this, nativeAdId);
    if (bannerId != null) {
      controller.setBannerId(bannerId);
    } else {
      this.initFailed = true;
      return null;
    }
    if (platformStr != null) {
      controller.setPlatform(platformStr);
    } else {
      this.initFailed = true;
      return null;
    }
    return controller;
  }

  /*!!
   * 設定廣告的各種狀態的Listener
   */
  public void setAdListener(PelvarixAdListener listener) {
    this.adListener = listener;
  }

  public void stopLoading() {}



  public void setOnTouchListener(View.OnTouchListener listener) {
    this.userTouchListener = listener;
  }

  /**
   * Returns whatever the app's listener returns. Android treats a true return as consuming the
   * touch, which can keep onClick from firing. Without an app listener, this returns false and the
   * click proceeds.
   */
  public boolean onTouch(View view, MotionEvent event) {
    if (this.userTouchListener != null) {
      return this.userTouchListener.onTouch(view, event);
    }

    return false;
  }

  /*
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   * Ignores clicks within 500 ms of the previous one, otherwise forwards the click
   * to the controller.
   */
  public void onClick(View view) {

    double tmpClickTimeStamp = System.currentTimeMillis();
    // A click within 500 ms of the previous one is dropped, and the timestamp still moves forward.
    // Clicks at 0, 300 and 600 ms therefore forward only the first, because each later gap is 300
    // ms.
    if ((this.mClickTimeStamp != 0.0D) && (tmpClickTimeStamp - this.mClickTimeStamp < 500.0D)) {
      this.mClickTimeStamp = tmpClickTimeStamp;
      LogUtil.warn("PelvarixNativeAd", "if(tmpClickTimeStamp - mClickTimeStamp < 500)");

      return;
    }

    this.mClickTimeStamp = tmpClickTimeStamp;

    // Clicks before the ad is ready, or after destroy, are logged and not passed on.
    if (isReady())
      this.controller.handleClick(this.nativeAdId);
    else
      LogUtil.warn("PelvarixNativeAd", "Call onClick but isReady return false");
  }


  public void onVponAdReceived() {
    // The controller may call back from another thread, so each listener event is posted to the UI
    // thread. The null check runs when the post executes, so a listener set in the meantime is
    // used.
    this.activity.runOnUiThread(new Runnable() {
      public void run() {
        if (PelvarixNativeAd.this.adListener != null)
          PelvarixNativeAd.this.adListener.onPelvarixReceiveAd(PelvarixNativeAd.this);
      }
    });
  }

  public void onVponAdFailed(final PelvarixAdRequest.PelvarixErrorCode code) {

    LogUtil.error("PelvarixNativeAd", "onVponAdFailed VponErrorCode code:" + code.toString());
    this.activity.runOnUiThread(new Runnable() {
      public void run() {
        if (PelvarixNativeAd.this.adListener != null)
          PelvarixNativeAd.this.adListener.onPelvarixFailedToReceiveAd(PelvarixNativeAd.this, code);
      }
    });
    // The tracker is told right away, without waiting for the posted listener call.
    AdEventTracker.instance().onAdFailed();
  }

  public void onVponPresent() {
    this.activity.runOnUiThread(new Runnable() {
      public void run() {
        if (PelvarixNativeAd.this.adListener != null)
          PelvarixNativeAd.this.adListener.onPelvarixPresentScreen(PelvarixNativeAd.this);
      }
    });
  }

  public void onControllerWebViewReady(int width, int height) {}

  public void onVponDismiss() {
    this.activity.runOnUiThread(new Runnable() {
      public void run() {
        if (PelvarixNativeAd.this.adListener != null)
          PelvarixNativeAd.this.adListener.onPelvarixDismissScreen(PelvarixNativeAd.this);
      }
    });
  }

  public void onVponLeaveApplication() {
    this.activity.runOnUiThread(new Runnable() {
      public void run() {
        if (PelvarixNativeAd.this.adListener != null)
          PelvarixNativeAd.this.adListener.onPelvarixLeaveApplication(PelvarixNativeAd.this);
      }
    });
  }

  public void onPrepareExpandMode() {}

  public void onLeaveExpandMode() {}


  /**
   * 刪除此Native 廣告顯染物件
   */
  public void destroy() {
    // The tracker and the activity holder are updated at once. The controller teardown is only
    // posted.
    AdEventTracker.instance().onAdDestroyed();
    ActivityHolder.getInstance(this.activity).release();

    // new Handler() binds to the calling thread's Looper, so destroy must be called from a thread
    // that has one, such as the main thread.
    new Handler().post(new Runnable() {
      public void run() {
        try {
          // The controller is stopped, its resources are released and it is destroyed, in that
          // order. It is then nulled, so isReady, onClick and unregisterView treat the ad as gone.
          if (PelvarixNativeAd.this.controller != null) {
            PelvarixNativeAd.this.controller.stopAll();
            PelvarixNativeAd.this.controller.releaseResources();

            PelvarixNativeAd.this.controller.destroy();
            PelvarixNativeAd.this.controller = null;
          }

          if (PelvarixNativeAd.this.activity != null) {
            PelvarixNativeAd.this.clearAdAssets();
            PelvarixNativeAd.this.activity = null;
          }
        } catch (Exception ex) {
          LogUtil.logException("PelvarixNativeAd", "destroy() throws Exception!", ex);
        }
      }
    });
  }

  /**
   * Resets every asset to null. This runs at the start of each load, inside the posted load task,
   * and on destroy.
   */
  private void clearAdAssets() {
    this.adCoverImage = null;
    this.adIcon = null;
    this.adTitle = null;
    this.adBody = null;
    this.adCallToAction = null;
    this.adSocialContext = null;
    this.adStarRating = null;
  }

  /**
   * The onReceived callbacks are how the controller fills the assets. Each one overwrites the
   * previous value, and a new Image or Rating is built for the URLs and ratings.
   */
  public void onReceivedTitle(String adTitle) {
    this.adTitle = adTitle;
  }

  public void onReceivedBody(String adBody) {
    this.adBody = adBody;
  }

  public void onReceivedActionName(String adCallToAction) {
    this.adCallToAction = adCallToAction;
  }

  public void onReceivedCoverImageUrl(String url, int width, int height) {
    this.adCoverImage = new Image(url, width, height);
  }

  public void onReceivedIconUrl(String url, int width, int height) {
    this.adIcon = new Image(url, width, height);
  }

  public void onReceivedRating(double ratingScale, double ratingValue) {
    this.adStarRating = new Rating(ratingScale, ratingValue);
  }

  public void onReceivedSocialContext(String adSocialContext) {
    this.adSocialContext = adSocialContext;
  }

}
