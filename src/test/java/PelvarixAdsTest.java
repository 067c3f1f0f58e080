/*
 * Runs the public ad classes under Robolectric against a local HTTP server that answers from a
 * temporary ads file, and records every callback as a string in Events. setUp writes four ad lines
 * keyed by banner id, two of them under n1. It points DeviceConfig at the server and builds a bare
 * activity. Tests wait through await, which idles the main looper so posted load results and
 * listener calls run. They then check state, the dialog Robolectric tracked last, and the intents
 * the activity started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;
import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixInterstitialAd;
import com.pelvarix.ads.PelvarixNativeAd;
import com.pelvarix.ads.PelvarixNativeAdsManager;
import com.pelvarix.ads.PelvarixVideoInterstitialAd;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pelvarix.DeviceConfig;

/** The native ad, the native ads manager and the interstitials against the stand-in ad server, as an app uses them. */
@RunWith(RobolectricTestRunner.class)
public class PelvarixAdsTest {
  /**
   * A fresh folder per test gives each run its own ads file and picture copy.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private HttpServer server;
  private String files;
  private Activity activity;
  private final Events events = new Events();

  @Before
  public void setUp() throws Exception {
    // The picture is copied beside the ads file; the ads reference it through the files url built
    // below.
    Path ads = folder.getRoot().toPath().resolve("ads.txt");
    Files.copy(Paths.get("stubs/placeholder.png"), ads.resolveSibling("placeholder.png"));
    // Port 0 lets the system pick a free port, read back through getAddress.
    server = AdServer.start(0, ads);
    files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    // Written only after the server starts, because the ad urls embed its port.
    Files.write(ads, Arrays.asList(
        "n1 {\"title\":\"T1\",\"body\":\"B1\",\"action\":\"Install\",\"social\":\"S1\","
            + "\"icon\":{\"url\":\"" + files + "icon.png\",\"width\":32,\"height\":32},"
            + "\"cover\":{\"url\":\"" + files + "placeholder.png\",\"width\":120,\"height\":80},"
            + "\"rating\":{\"scale\":5,\"value\":4.5},\"click\":\"https://example.com/one\"}",
        "n1 {\"title\":\"T2\",\"click\":\"https://example.com/two\"}",
        "v1 {\"video\":\"" + files + "ad.mp4\",\"click\":\"https://example.com/video\"}",
        "i1 {\"image\":\"" + files + "placeholder.png\",\"click\":\"https://example.com/image\"}"));
    // Must be set before any loadAd, since each load thread reads it.
    DeviceConfig.adServerUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
    // A plain activity with no layout; tests build their own ad views.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void nativeAdLoadsItsAssets() throws Exception {
    PelvarixNativeAd ad = load("n1");
    // Events is a list, so one comparison checks both the count and the order of callbacks.
    assertEquals(Arrays.asList("received"), events);
    assertTrue(ad.isReady());
    assertEquals("T1", ad.getAdTitle());
    assertEquals("B1", ad.getAdBody());
    assertEquals("Install", ad.getAdCallToAction());
    assertEquals("S1", ad.getAdSocialContext());
    assertEquals(files + "placeholder.png", ad.getAdCoverImage().getUrl());
    assertEquals(120, ad.getAdCoverImage().getWidth());
    assertEquals(80, ad.getAdCoverImage().getHeight());
    assertEquals(files + "icon.png", ad.getAdIcon().getUrl());
    // The JSON scale 5 arrives as 5.0; a delta of 0 demands exact values.
    assertEquals(5.0, ad.getAdStarRating().getScale(), 0);
    assertEquals(4.5, ad.getAdStarRating().getValue(), 0);
  }

  @Test
  public void adImageIsShownInTheImageView() throws Exception {
    PelvarixNativeAd ad = load("n1");
    ImageView view = new ImageView(activity);
    PelvarixNativeAd.downloadAndDisplayImage(ad.getAdCoverImage(), view);
    // The download is asynchronous, so the test polls; the asserted width 120 and the height 80
    // checked later put placeholder.png at 120 by 80 pixels.
    await(() -> view.getDrawable() != null);
    assertEquals(120, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

    ImageView untouched = new ImageView(activity);
    // A null image must leave the view untouched, checked at once without waiting.
    PelvarixNativeAd.downloadAndDisplayImage(null, untouched);
    assertNull(untouched.getDrawable());
  }

  @Test
  public void tapOpensTheClickUrlAndTouchesReachTheApp() throws Exception {
    PelvarixNativeAd ad = load("n1");
    LinearLayout adView = adView();
    ArrayList<MotionEvent> touches = new ArrayList<>();
    ad.setOnTouchListener((v, event) -> touches.add(event));
    ad.registerViewForInteraction(adView);

    // performClick runs whatever click listener registration put on the child.
    tap(adView.getChildAt(0));
    assertEquals("https://example.com/one", nextUrl());
    // The leave event is expected right after the tap, without idling the looper.
    assertEquals(Arrays.asList("received", "leave"), events);
    // A raw ACTION_DOWN at (1, 1) on the second child must reach the app's touch listener exactly
    // once.
    adView.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertEquals(1, touches.size());
  }

  @Test
  public void managerLoadsDistinctAdsAndCyclesThem() throws Exception {
    PelvarixNativeAdsManager manager = new PelvarixNativeAdsManager(activity, "n1", 2);
    manager.setListener(events);
    manager.loadAds();
    // Checked before any idle, so loading must be reported synchronously after loadAds.
    assertTrue(manager.isLoading());
    await(() -> manager.isReady());
    assertEquals(Arrays.asList("receivedAds"), events);
    assertFalse(manager.isLoading());
    // Two distinct titles show that both n1 lines arrived.
    assertEquals(2, manager.getUniqueNativeAdCount());
    PelvarixNativeAd first = manager.nextNativeAd();
    PelvarixNativeAd second = manager.nextNativeAd();
    assertEquals(new HashSet<>(Arrays.asList("T1", "T2")),
        new HashSet<>(Arrays.asList(first.getAdTitle(), second.getAdTitle())));

    // A third call, past the unique count of 2, must give a new object with the first ad's
    // content.
    PelvarixNativeAd copy = manager.nextNativeAd();
    assertNotSame(first, copy);
    assertEquals(first.getAdTitle(), copy.getAdTitle());
    LinearLayout adView = adView();
    copy.registerViewForInteraction(adView);
    tap(adView.getChildAt(0));
    // Which of T1 or T2 came first is not fixed, so the expected url follows the copy's title.
    assertEquals(first.getAdTitle().equals("T1") ? "https://example.com/one" : "https://example.com/two", nextUrl());

    // A manager with no listener must still load.
    PelvarixNativeAdsManager withoutListener = new PelvarixNativeAdsManager(activity, "n1", 1);
    withoutListener.loadAds();
    await(() -> withoutListener.isReady());
    assertEquals(1, withoutListener.getUniqueNativeAdCount());
  }

  @Test
  public void failuresReachTheListener() throws Exception {
    // Banner none has no line in the ads file; NO_FILL is what NativeAdController reports for a
    // 204 answer.
    load("none");
    assertEquals(Arrays.asList("failed:NO_FILL"), events);

    PelvarixNativeAdsManager manager = new PelvarixNativeAdsManager(activity, "none", 2);
    manager.setListener(events);
    manager.loadAds();
    await(() -> manager.isReady());
    // Index 1, because the native ad's failure is already entry 0.
    assertEquals("failedAds:NO_FILL", events.get(1));

    // With the server stopped, the connection fails and the IOException path reports
    // NETWORK_ERROR.
    server.stop(0);
    load("n1");
    assertEquals("failed:NETWORK_ERROR", events.get(2));

    PelvarixNativeAd noBanner = new PelvarixNativeAd(activity, null);
    noBanner.loadAd();
    // Checked without waiting, so this only holds that a null banner id is not ready right away.
    assertFalse(noBanner.isReady());
  }

  @Test
  public void missingPermissionGivesInternalError() {
    // Leaves only INTERNET declared; the failure is expected synchronously, with no await.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
        .requestedPermissions = new String[] {"android.permission.INTERNET"};
    PelvarixNativeAd ad = new PelvarixNativeAd(activity, "n1");
    ad.setAdListener(events);
    ad.loadAd();
    assertEquals(Arrays.asList("failed:INTERNAL_ERROR"), events);
  }

  @Test
  public void secondTapWithin500msIsDropped() throws Exception {
    PelvarixNativeAd ad = load("n1");
    LinearLayout adView = adView();
    ad.registerViewForInteraction(adView);
    tap(adView.getChildAt(0));
    // The second tap comes within 500 ms of the first, so it must start no activity; after the 600
    // ms sleep a tap opens the url again.
    tap(adView.getChildAt(1));
    assertEquals("https://example.com/one", nextUrl());
    assertNull(shadowOf(activity).getNextStartedActivity());
    Thread.sleep(600);
    tap(adView.getChildAt(1));
    assertEquals("https://example.com/one", nextUrl());
  }

  @Test
  public void onlyListedViewsAreClickable() throws Exception {
    PelvarixNativeAd ad = load("n1");
    LinearLayout adView = adView();
    // Only the image view is listed, so a tap on the text view must do nothing.
    ad.registerViewForInteraction(adView, Arrays.asList(adView.getChildAt(1)));
    tap(adView.getChildAt(0));
    assertNull(shadowOf(activity).getNextStartedActivity());
    tap(adView.getChildAt(1));
    assertEquals("https://example.com/one", nextUrl());
  }

  @Test
  public void unregisterAndDestroyStopTheTaps() throws Exception {
    PelvarixNativeAd ad = load("n1");
    LinearLayout adView = adView();
    ad.registerViewForInteraction(adView);
    ad.unregisterView();
    tap(adView.getChildAt(0));
    assertNull(shadowOf(activity).getNextStartedActivity());

    ad.registerViewForInteraction(adView);
    ad.destroy();
    // Idles so that anything destroy posted runs before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ad.isReady());
    tap(adView.getChildAt(0));
    // Unregistering after destroy must not throw.
    ad.unregisterView();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void reloadClearsTheAssetsAndKeepsTheRegisteredView() throws Exception {
    PelvarixNativeAd ad = load("n1");
    LinearLayout adView = adView();
    ad.registerViewForInteraction(adView);
    ad.loadAd();
    // Reloading clears the old assets at once, before the new answer arrives.
    assertNull(ad.getAdTitle());
    await(() -> events.size() == 2);
    assertEquals("T2", ad.getAdTitle());
    // The second n1 line has no body, so it must not keep B1.
    assertNull(ad.getAdBody());

    // The view registered before the reload must open the new ad's url.
    tap(adView.getChildAt(0));
    assertEquals("https://example.com/two", nextUrl());
    // Waits past the 500 ms window so that the tap below would count; a silent tap then proves the
    // unregistering, not the throttle.
    Thread.sleep(600);
    ad.unregisterView();
    tap(adView.getChildAt(0));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void videoInterstitialShowsClosesAndOpensTheClickUrl() throws Exception {
    PelvarixVideoInterstitialAd ad = new PelvarixVideoInterstitialAd(activity, "v1", "TW");
    ad.setAdListener(events);
    ad.loadAd(new PelvarixAdRequest());
    await(() -> events.contains("received"));
    ad.show();
    // Lets any posted listener calls run before the dialog is inspected.
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    VideoView video = find(dialog.getWindow().getDecorView(), VideoView.class);
    // The shadow records the uri set on the VideoView, so no playback is needed.
    assertEquals(files + "ad.mp4", shadowOf(video).getVideoURIString());

    tap(video);
    assertEquals("https://example.com/video", nextUrl());
    Button close = find(dialog.getWindow().getDecorView(), Button.class);
    assertEquals("Close", close.getText().toString());
    tap(close);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    // Present comes from show, leave from the video tap, and dismiss from Close.
    assertEquals(Arrays.asList("received", "present", "leave", "dismiss"), events);
  }

  @Test
  public void interstitialShowsItsPictureOrFailsWithNoFill() throws Exception {
    PelvarixInterstitialAd empty = new PelvarixInterstitialAd(activity, "none", "TW");
    empty.setAdListener(events);
    // A null request is passed straight to the controller.
    empty.loadAd(null);
    await(() -> !events.isEmpty());
    empty.show();
    // show before an ad is ready must open no dialog.
    assertNull(ShadowDialog.getLatestDialog());

    PelvarixInterstitialAd ad = new PelvarixInterstitialAd(activity, "i1", "TW");
    ad.setAdListener(events);
    ad.loadAd(null);
    await(() -> events.size() == 2);
    ad.show();
    ImageView picture = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class);
    // The decoded picture's height 80 shows that the image bytes came through prepare.
    assertEquals(80, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
    assertEquals(Arrays.asList("failed:NO_FILL", "received", "present"), events);
  }

  private PelvarixNativeAd load(String bannerId) throws InterruptedException {
    // Records the event count first, so the wait works on a list that already has entries.
    int before = events.size();
    PelvarixNativeAd ad = new PelvarixNativeAd(activity, bannerId);
    ad.setAdListener(events);
    ad.loadAd();
    await(() -> events.size() > before);
    return ad;
  }

  /**
   * Two children: a text view at index 0 and an image view at index 1.
   */
  private LinearLayout adView() {
    LinearLayout adView = new LinearLayout(activity);
    adView.addView(new TextView(activity));
    adView.addView(new ImageView(activity));
    return adView;
  }

  private static void tap(View view) {
    view.performClick();
  }

  private String nextUrl() {
    // Pops the next started intent, so each call consumes one; a second call returns null when
    // only one was started.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    return intent.getDataString();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 1000 rounds of 10 ms, about ten seconds; the final assert turns a timeout into a test
    // failure.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * A depth-first search that returns the first match in child order, or null.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Records what the SDK tells the app. */
  static class Events extends ArrayList<String> implements PelvarixAdListener, PelvarixNativeAdsManager.Listener {
    public void onPelvarixReceiveAd(PelvarixAd ad) { add("received"); }
    public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode code) { add("failed:" + code); }
    public void onPelvarixPresentScreen(PelvarixAd ad) { add("present"); }
    public void onPelvarixDismissScreen(PelvarixAd ad) { add("dismiss"); }
    public void onPelvarixLeaveApplication(PelvarixAd ad) { add("leave"); }
    public void onPelvarixReceiveAds() { add("receivedAds"); }
    public void onPelvarixFailedToReceiveAds(PelvarixAdRequest.PelvarixErrorCode code) { add("failedAds:" + code); }
  }
}
