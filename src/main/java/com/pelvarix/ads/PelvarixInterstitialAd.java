/*
 * A public interstitial ad that wraps an InterstitialAdController. The constructor registers this
 * object as the controller's listener under a random id, and loadAd and show pass that id on. The
 * controller's onVpon callbacks come back here, and each one is relayed to the app's
 * PelvarixAdListener on the activity's UI thread.
 */
package com.pelvarix.ads;

import android.app.Activity;

import java.util.UUID;
import java.util.function.Consumer;

import pelvarix.ControllerListener;
import pelvarix.InterstitialAdController;

/**
 * 插播廣告: 建立後以 loadAd(PelvarixAdRequest) 載入廣告，收到廣告後以 show() 顯示於整個 Activity 上.
 */
public class PelvarixInterstitialAd implements PelvarixAd, ControllerListener {
  /**
   * A fresh UUID per ad; the controller keys this object's listener entry by it.
   */
  private final String adId = UUID.randomUUID().toString();
  private final Activity activity;
  private PelvarixAdListener adListener;
  protected InterstitialAdController controller;

  public PelvarixInterstitialAd(Activity activity, String bannerId, String platform) {
    this.activity = activity;
    this.controller = new InterstitialAdController(activity, this, this.adId);
    this.controller.setBannerId(bannerId);
    this.controller.setPlatform(platform);
  }

  public void setAdListener(PelvarixAdListener listener) {
    this.adListener = listener;
  }

  public void loadAd(PelvarixAdRequest request) {
    this.controller.loadAd(this.adId, request);
  }

  public void show() {
    // If no ad has loaded yet, the controller only logs a warning.
    this.controller.show(this.adId);
  }

  /** Each listener call is posted to the UI thread; the listener is read when it runs. */
  private void notifyListener(final Consumer<PelvarixAdListener> call) {
    this.activity.runOnUiThread(new Runnable() {
      public void run() {
        // Without a listener the event is dropped.
        if (PelvarixInterstitialAd.this.adListener != null)
          call.accept(PelvarixInterstitialAd.this.adListener);
      }
    });
  }

  public void onVponAdReceived() {
    notifyListener(listener -> listener.onPelvarixReceiveAd(this));
  }

  public void onVponAdFailed(PelvarixAdRequest.PelvarixErrorCode code) {
    notifyListener(listener -> listener.onPelvarixFailedToReceiveAd(this, code));
  }

  public void onVponPresent() {
    notifyListener(listener -> listener.onPelvarixPresentScreen(this));
  }

  public void onVponDismiss() {
    notifyListener(listener -> listener.onPelvarixDismissScreen(this));
  }

  public void onVponLeaveApplication() {
    notifyListener(listener -> listener.onPelvarixLeaveApplication(this));
  }
}
