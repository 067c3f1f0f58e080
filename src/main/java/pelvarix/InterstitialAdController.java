/*
 * Extends the native controller's load path in two ways. prepare() downloads a picture on the
 * loading thread. show() builds a full-screen dialog on the activity. The format set here,
 * interstitial or video, is sent in the request query. Taps on the creative go through the
 * inherited handleClick. Showing and dismissing the dialog report present and dismiss to the
 * listener bound to the ad id.
 */
package pelvarix;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Loads an interstitial ad (a picture) or, after prepareVideoAd(), a video ad through the same
 * request as NativeAdController, and shows it over the whole activity.
 */
public class InterstitialAdController extends NativeAdController {
  private static final String TAG = "InterstitialAdController";

  private Bitmap image;

  public InterstitialAdController(Activity activity, ControllerListener listener, String adId) {
    // No asset listener is passed, so finishLoad hands on no native assets.
    super(activity, listener, null, adId);
    this.format = "interstitial";
  }

  /**
   * Call before loadAd; the request thread reads format when it builds the url.
   */
  public void prepareVideoAd() {
    this.format = "video";
  }

  /** Downloads the ad's picture, so that show() has it. */
  @Override
  protected void prepare(JSONObject loaded) throws IOException {
    // No image key, or a 204 for the picture, leaves it null; an IOException here fails the whole
    // load as NETWORK_ERROR.
    byte[] picture = loaded.has("image") ? get(loaded.optString("image")) : null;
    // decodeByteArray gives null for bytes it cannot decode, so image may stay null.
    this.image = picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
  }

  /**
   * Shows the loaded ad in a full-screen dialog: its video, or its picture, and a Close button.
   */
  public void show(final String adId) {
    if (!isAdReady()) {
      LogUtil.warn(TAG, "show() is called before an ad has loaded");
      return;
    }
    // Read once here; the dismiss listener below keeps using this reference.
    final ControllerListener listener = this.listeners.get(adId);
    View creative;
    // A video key takes precedence; otherwise the picture fetched in prepare is shown.
    if (this.ad.has("video")) {
      VideoView video = new VideoView(this.activity);
      video.setVideoURI(Uri.parse(this.ad.optString("video")));
      video.start();
      creative = video;
    } else {
      ImageView picture = new ImageView(this.activity);
      picture.setImageBitmap(this.image);
      creative = picture;
    }
    creative.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        handleClick(adId);
      }
    });
    FrameLayout layout = new FrameLayout(this.activity);
    layout.addView(creative, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    Button close = new Button(this.activity);
    close.setText("Close");
    layout.addView(close, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

    // The dialog is tied to the activity.
    final Dialog dialog = new Dialog(this.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setContentView(layout);
    close.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialogInterface) {
        listener.onVponDismiss();
      }
    });
    dialog.show();
    // Reported right after the dialog is shown.
    listener.onVponPresent();
  }
}
