package pelvarix;

/**
 * Receives each asset of a loaded native ad; an asset the ad server did not send is not handed on.
 */
public interface NativeAssetListener {
  void onReceivedTitle(String adTitle);

  void onReceivedBody(String adBody);

  void onReceivedActionName(String adCallToAction);

  /**
   * A missing width or height arrives as 0, a missing url as null.
   */
  void onReceivedCoverImageUrl(String url, int width, int height);

  void onReceivedIconUrl(String url, int width, int height);

  /**
   * A missing scale or value arrives as NaN.
   */
  void onReceivedRating(double ratingScale, double ratingValue);

  void onReceivedSocialContext(String adSocialContext);
}
