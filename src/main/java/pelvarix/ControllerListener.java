package pelvarix;

import com.pelvarix.ads.PelvarixAdRequest;

/**
 * The ad events that a controller reports to the ad object that created or bound it.
 */
public interface ControllerListener {
  /**
   * From NativeAdController, received and failed arrive on the main thread.
   */
  void onVponAdReceived();

  void onVponAdFailed(PelvarixAdRequest.PelvarixErrorCode code);

  void onVponPresent();

  void onVponDismiss();

  void onVponLeaveApplication();
}
