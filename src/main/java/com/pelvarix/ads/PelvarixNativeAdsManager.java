/*
 * Loads up to six native ads in one round. loadAds creates a cached thread pool, and
 * DownLoadNativeAds queues one task per ad. Each task builds a PelvarixNativeAd and starts its
 * load on the UI thread, and the downloader listens to every ad. When received plus failed reaches
 * adCount, the successful ads replace nativeAds, the ready and loading flags are set, and the
 * manager's Listener is told whether any ads arrived. nextNativeAd then hands ads out in rotation.
 */
package com.pelvarix.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pelvarix.LogUtil;

/**
 * Native廣告的管理器
 * 可透過  PelvarixNativeAdsManager nativeAdsManager = new PelvarixNativeAdsManager(activity,"這裡填寫Banner ID",3($可填入的廣告數));
 *  <p/>
 *  可用的方法有:
 *  	public int getUniqueNativeAdCount(): 取得可用的廣告數量
 *  	nextNativeAd(): 取得下一個Native廣告的內容
 *  	isLoading(): 目前廣告是否正在載入廣告
 *  	isReady(): 廣告載入是否已經完成(無論成敗).
 *  <p/>
 */
public class PelvarixNativeAdsManager {

	
	//廣告管理器的管理做法比較簡單。
	// 廣告使用方面直接開啟 count個廣告下載，所有廣告下載任務完成後，透過Listener 通知開發者即可。
	// 廣告下載部分使用thread pool service 來下載指定的廣告。
	// 廣告下載完成後會計算廣告下載結果，若結果 > 0 則通知開發者已收到廣告。
	// 若無則通知開發者載入失敗
  /**
   * 要下載的廣告數量.
   */
  private final int adCount;

  /**
   * 負責底下所有下載的廣告的管理與對外提供相關資訊.
   */
  private List<PelvarixNativeAd> nativeAds;

  /**
   * 用以下載廣告的請求
   */
  private PelvarixAdRequest request = null;

  /**
   * 此廣告管理器是否正在透過loadAds()載入廣告
   */
  private volatile boolean loading;

  /**
   * 此廣告管理器是否已經完成廣告載入，無論成敗
   */
  private volatile boolean ready;

  /**
   * 下一個要回傳的廣告索引，超過廣告數量後會循環使用已載入的廣告。
   */
  private int nextIndex;

  /**
   * 此廣告管理器的Activity
   */
  private Activity activity;

  /**
   * 此Native廣告的Banner ID
   */
  private String bannerId;

  /**
   * 此Native廣告管理器的Listener
   */
  private Listener listener;


  /**
   * Listener for completing loading ads
   * this listener is used for checking Native Ad complete
   */

  public interface Listener {
    void onPelvarixReceiveAds();

    void onPelvarixFailedToReceiveAds(PelvarixAdRequest.PelvarixErrorCode errorCode);
  }


  public PelvarixNativeAdsManager(Activity activity, String bannerId, int adCount) {
    this.activity = activity;
    this.bannerId = bannerId;

    // Counts above 6 become 6; negative counts become 0.
    if (adCount > 6) {
      adCount = 6;
    }
    this.adCount = Math.max(adCount, 0);

    // The list is synchronized, but checkLoadComplete later replaces it with a plain ArrayList
    // copy of the round's successful ads.
    this.nativeAds = Collections.synchronizedList(new ArrayList());

    this.loading = false;
    this.ready = false;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }
  /**
   * 開始透過此廣告管理器進行廣告下載，此時廣告還未顯示出來。
   */
  public void loadAds() {
    loadAds(null);
  }

  /**
   * 開始透過此廣告管理器進行廣告下載，此時廣告還未顯示出來。
   * @param request
   */
  public void loadAds(PelvarixAdRequest request) {
    LogUtil.debug("PelvarixNativeAdsManager", "call loadAds");
    // ready is cleared even when the call is then refused because a round is already loading.
    this.ready = false;

    // A second call during a round returns at once. loading is cleared again only in
    // checkLoadComplete.
    if (this.loading) {
      LogUtil.warn("PelvarixNativeAdsManager", "call loadAds method, but isLoading == true");
      return;
    }
    this.loading = true;
    this.request = request;

    // Each round gets its own pool. The tasks only construct ads and post work to the UI thread,
    // so the pool finishes quickly, well before the ads themselves load.
    ExecutorService executor = Executors.newCachedThreadPool();
    DownLoadNativeAds downloader =
        new DownLoadNativeAds(this.activity, this.bannerId, "TW", executor, this.adCount);
    downloader.download();
    // shutdown lets the queued tasks finish while refusing new ones, which allows isTerminated to
    // become true.
    executor.shutdown();
    LogUtil.verbose("PelvarixNativeAdsManager", "ExecutorService is not entered executorService.isTerminated() yet");
    // This thread polls the pool every 200 ms until it terminates, logs that it has, and then
    // exits. It does not change the manager's state.
    new Thread(new Runnable() {
      public void run() {
        while (this.running) {
          if (!executor.isTerminated())
            try {
              Thread.sleep(200);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          else {
            LogUtil.verbose("PelvarixNativeAdsManager", "ExecutorService enter executorService.isTerminated() ");
            stop();
            break;
          }
        }
      }

      private boolean running = true;

      public void stop() {
        this.running = false;
      }
    }).start();
  }

  /**
   * Returns the count of ads actually loaded.
   */
  public int getUniqueNativeAdCount() {
    return this.nativeAds.size();
  }

  /**
   * Returns a loaded ad. If no ads have been loaded, this will return {@code null}. If more ads are
   * requested than were loaded, previously returned ads will be reused.
   */
  public PelvarixNativeAd nextNativeAd() {
    // Returns null when no ads are held, either before any round completes or when a round
    // produced none.
    if (this.nativeAds.size() == 0) {
      return null;
    }

    // The index rises on every call and wraps by modulo. With three ads, calls 0 to 2 return the
    // originals, and call 3 returns a copy of ad 0 built by the copy constructor, bound under its
    // own ID.
    int index = this.nextIndex++;
    PelvarixNativeAd ad = this.nativeAds.get(index % this.nativeAds.size());
    if (index >= this.nativeAds.size())
      return new PelvarixNativeAd(ad);

    return ad;
  }

  /**
   * 此廣告管理器是否還在下載廣告中
   * @return
   */
  public boolean isLoading() {
    return this.loading;
  }

  /**
   * 此廣告管理器是否已經完成廣告載入
   * @return
   */
  public boolean isReady() {
    return this.ready;
  }

  class DownLoadNativeAds implements PelvarixAdListener {

      private Activity activity;
    private String bannerId;
    private String platform;
    private int adCount;
    private Executor executor;
    private volatile int receivedCount = 0;

    private volatile int failedCount = 0;

    private ArrayList<PelvarixNativeAd> loadedAds;

    private DownLoadNativeAds(Activity activity, String bannerId, String platform,
        Executor executor, int adCount) {
      this.activity = activity;
      this.bannerId = bannerId;
      this.platform = platform;
      this.executor = executor;
      this.adCount = adCount;

      this.loadedAds = new ArrayList(adCount);
    }

    public void download() {
      // With no ads to fetch, the round completes immediately with NO_FILL, because 0 + 0 equals
      // 0.
      if (this.adCount == 0) {
        checkLoadComplete(this.adCount);
      }
      for (int i = 0; i < this.adCount; i++) {
        executor.execute(new Runnable() {
          public void run() {
            // The ad object is built on a pool thread, but its load is started on the UI thread.
            final PelvarixNativeAd ad =
                new PelvarixNativeAd(DownLoadNativeAds.this.activity, DownLoadNativeAds.this.bannerId,
                    DownLoadNativeAds.this.platform);
            ad.setAdListener(DownLoadNativeAds.this);

            DownLoadNativeAds.this.activity.runOnUiThread(new Runnable() {
              public void run() {
                ad.loadAd(PelvarixNativeAdsManager.this.request);
                // The ad is recorded after loadAd returns. Callbacks are counted only for ads
                // already in loadedAds, so this add must happen before they arrive.
                synchronized (DownLoadNativeAds.this) {
                  DownLoadNativeAds.this.loadedAds.add(ad);
                }
              }
            });
          }
        });
      }
    }

    private void checkLoadComplete(int length) {
      // This only fires when received plus failed equals adCount. With adCount 0, download calls
      // it at once, so the round ends with no ads.
      if (this.receivedCount + this.failedCount == length) {
        // By this point failed ads have been removed, so the snapshot holds only received ones.
        // For example, with adCount 3, two received and one failed gives 3 and a list of two, and
        // onPelvarixReceiveAds fires.
        PelvarixNativeAdsManager.this.nativeAds = new ArrayList(this.loadedAds);
        if (PelvarixNativeAdsManager.this.nativeAds.size() == 0) {
          PelvarixNativeAdsManager.this.ready = true;
          PelvarixNativeAdsManager.this.loading = false;
          if (PelvarixNativeAdsManager.this.listener != null)
            PelvarixNativeAdsManager.this.listener
                .onPelvarixFailedToReceiveAds(PelvarixAdRequest.PelvarixErrorCode.NO_FILL);
        } else {
          PelvarixNativeAdsManager.this.ready = true;
          PelvarixNativeAdsManager.this.loading = false;
          if (PelvarixNativeAdsManager.this.listener != null)
            PelvarixNativeAdsManager.this.listener.onPelvarixReceiveAds();
        }
      }
    }

    public void onPelvarixReceiveAd(PelvarixAd ad) {
      synchronized (this) {
        // A callback from an ad that is not in loadedAds is logged and not counted toward
        // completion.
        if (this.loadedAds.contains(ad)) {
          LogUtil.debug("DownLoadNativeAds", "onPelvarixReceiveAd(PelvarixAd ad) : Arrays.asList(nativeAdsArray).contains(ad) return true");
          this.receivedCount += 1;
          checkLoadComplete(this.adCount);
        } else {
          LogUtil.warn("DownLoadNativeAds", "onPelvarixReceiveAd(PelvarixAd ad) : Arrays.asList(nativeAdsArray).contains(ad) return false");
        }
      }
    }

    public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode error) {
      synchronized (this) {
        if (this.loadedAds.contains(ad)) {
          LogUtil.debug("DownLoadNativeAds", "onPelvarixFailedToReceiveAd(...) : Arrays.asList(nativeAdsArray).contains(ad) return true");
          // The failed ad is removed, so it is left out of the snapshot that checkLoadComplete
          // takes.
          this.loadedAds.remove(ad);
          this.failedCount += 1;
          checkLoadComplete(this.adCount);
        } else {
          LogUtil.warn("DownLoadNativeAds", "onPelvarixFailedToReceiveAd(...) : Arrays.asList(nativeAdsArray).contains(ad) return false");
        }
      }

    }


    public void onPelvarixPresentScreen(PelvarixAd ad) {}

    public void onPelvarixDismissScreen(PelvarixAd ad) {}

    public void onPelvarixLeaveApplication(PelvarixAd ad) {}
  }

}
