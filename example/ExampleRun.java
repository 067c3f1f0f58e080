/*
 * Runs ExampleActivity under Robolectric against an ad server that AdServer.start opens on port
 * 8765 with a stub ads file. It then prints the native ad's assets, the url a tap opened, and
 * whether the interstitial still shows after Close is pressed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pelvarix.DeviceConfig;

/** The device's part of the example (mvn test -Pexample): runs ExampleActivity and prints each step. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
  @Test
  public void run() throws Exception {
    HttpServer server = AdServer.start(8765, Paths.get("stubs/example-ads.txt"));
    // Set before the activity is built, because onCreate starts both loads and each load thread
    // reads this url.
    DeviceConfig.adServerUrl = "http://localhost:8765/ad";
    try {
      ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
      // Polls up to 1000 rounds, 10 ms apart, so for about ten seconds, until the cover has a
      // drawable and a dialog exists; idling the main looper runs the posted load results, which
      // is when the interstitial shows.
      for (int i = 0; i < 1000 && (activity.cover.getDrawable() == null || ShadowDialog.getLatestDialog() == null); i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
      System.out.println("native ad: title=" + activity.title.getText() + ", body=" + activity.body.getText()
          + ", call to action=" + activity.callToAction.getText() + ", cover image="
          + activity.cover.getDrawable().getIntrinsicWidth() + "x" + activity.cover.getDrawable().getIntrinsicHeight());

      activity.title.performClick();
      System.out.println("tapped the native ad: opened " + shadowOf(activity).getNextStartedActivity().getDataString());

      ArrayList<View> close = new ArrayList<>();
      // The Close button has no id, so it is found by its text in the dialog's view tree.
      ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
      close.get(0).performClick();
      // Lets the dismissal and the dismiss callback run before the state is printed.
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("pressed Close: interstitial showing=" + ShadowDialog.getLatestDialog().isShowing());
    } finally {
      // Stopped in finally so the port is freed even when a step throws.
      server.stop(0);
    }
  }
}
