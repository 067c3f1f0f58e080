/*
 * Five callbacks an ad delivers to the app: loaded, failed with a code, screen presented, screen
 * dismissed, app left.
 */
package com.pelvarix.ads;

/**
 * 開發者透過 setAdListener 收到的廣告相關事件.
 */
public interface PelvarixAdListener {
  void onPelvarixReceiveAd(PelvarixAd ad);

  void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode);

  void onPelvarixPresentScreen(PelvarixAd ad);

  void onPelvarixDismissScreen(PelvarixAd ad);

  void onPelvarixLeaveApplication(PelvarixAd ad);
}
