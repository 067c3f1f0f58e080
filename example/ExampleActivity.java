/*
 * Builds a vertical layout of three text views and an image view in code and starts loading one
 * native ad and one video interstitial, with this activity listening to both. When an ad arrives,
 * onPelvarixReceiveAd tells the two apart by identity. The native ad's assets fill the views and
 * the whole layout is registered for taps. Any other ad is treated as the interstitial and shown
 * at once. The remaining callbacks only print.
 */
import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;
import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixNativeAd;
import com.pelvarix.ads.PelvarixVideoInterstitialAd;

/** The app's part of the example: a native ad in views built in code, and a video interstitial. */
public class ExampleActivity extends Activity implements PelvarixAdListener {
  /**
   * ExampleRun reads title, body, callToAction and cover directly, so these stay package-private.
   */
  LinearLayout adView;
  TextView title;
  TextView body;
  TextView callToAction;
  ImageView cover;
  private PelvarixNativeAd nativeAd;
  private PelvarixVideoInterstitialAd interstitial;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adView = new LinearLayout(this);
    adView.setOrientation(LinearLayout.VERTICAL);
    title = new TextView(this);
    body = new TextView(this);
    callToAction = new TextView(this);
    cover = new ImageView(this);
    adView.addView(title);
    adView.addView(body);
    adView.addView(callToAction);
    adView.addView(cover);
    setContentView(adView);

    nativeAd = new PelvarixNativeAd(this, "native-demo");
    nativeAd.setAdListener(this);
    nativeAd.loadAd();
    interstitial = new PelvarixVideoInterstitialAd(this, "video-demo", "TW");
    interstitial.setAdListener(this);
    interstitial.loadAd(new PelvarixAdRequest());
  }

  public void onPelvarixReceiveAd(PelvarixAd ad) {
    // Only nativeAd and interstitial use this listener, so any ad that is not the native one
    // reaches the else branch and is shown.
    if (ad == nativeAd) {
      title.setText(nativeAd.getAdTitle());
      body.setText(nativeAd.getAdBody());
      callToAction.setText(nativeAd.getAdCallToAction());
      // The cover image is fetched apart from the text assets, so it can appear after the text is
      // set.
      PelvarixNativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), cover);
      // After this, tapping any view in the layout opens the ad's click url, as ExampleRun shows
      // by clicking the title.
      nativeAd.registerViewForInteraction(adView);
    } else {
      interstitial.show();
    }
  }

  public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode) {
    System.out.println("app: no ad: " + errorCode);
  }

  public void onPelvarixPresentScreen(PelvarixAd ad) {
    System.out.println("app: interstitial presented");
  }

  public void onPelvarixDismissScreen(PelvarixAd ad) {
    System.out.println("app: interstitial dismissed");
  }

  public void onPelvarixLeaveApplication(PelvarixAd ad) {
    System.out.println("app: left for the ad's click url");
  }
}
