/*
 * Drives WebviewActivity under Robolectric with the inputs the page and the user produce: alert
 * messages fed to the page's WebChromeClient, prompt clicks, back presses, touches on the floating
 * icon and real HTTP requests to the local server. Before each test every public static AppConfig
 * field is saved, the launch ad and floating icon are turned off and the static popup state is
 * cleared. After each test the saved values are written back, so a test can change settings
 * freely. App time moves only through idle, and private or static activity state is read through
 * ReflectionHelpers.
 */
package com.melmerix.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.systemtools.CpsAgent;
import com.google.android.gms.ads.InterstitialAd;
import com.melmerix.gamebox.dialog.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    /**
     * Prefix of the store URIs the activity is expected to start.
     */
    private static final String STORE = "market://details?id=";

    /**
     * AppConfig's values from before the test, keyed by field, so they can be written back
     * afterwards.
     */
    private final Map<Field, Object> shippedConfig = new HashMap<>();
    private ActivityController<WebviewActivity> controller;
    private WebviewActivity activity;

    @Before
    public void setUp() throws Exception {
        // getFields returns only public fields, and every AppConfig setting is public static, so
        // get(null) reads each one.
        for (Field field : AppConfig.class.getFields()) {
            shippedConfig.put(field, field.get(null));
        }
        // The launch ad and the floating icon run only in the tests that look at them.
        AppConfig.showLaunchAd = false;
        AppConfig.floatingIconEnabled = false;
        // The popup window state is static and outlives each test's activity.
        ReflectionHelpers.setStaticField(WebviewActivity.class, "popupWindowManager", null);
    }

    @After
    public void restoreConfig() throws Exception {
        // Restores each setting even when the test failed part way.
        for (Map.Entry<Field, Object> entry : shippedConfig.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
    }

    private void launch() {
        // Each call builds a new controller and activity, so a test that launches twice checks the
        // second one.
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        activity = controller.get();
    }

    // Runs the main looper for millis of app time, in steps so that delays posted on the way count from when they were posted.
    private static void idle(long millis) {
        // The plain idle runs tasks already due, so idle(0) flushes posted work without moving the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
        // For example, idle(1500) takes 15 steps of 100 ms, while anything from 1 to 100 takes one
        // step.
        for (long time = 0; time < millis; time += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    private android.webkit.WebView page() {
        return (android.webkit.WebView) activity.webView.getView();
    }

    // Passes the message to the page's alert handler as the page's alert() would.
    private boolean alert(String message) {
        // The returned boolean is the handler's own result, which tests use to tell a handled
        // message from an ignored one.
        return shadowOf(page()).getWebChromeClient().onJsAlert(page(), "", message, new JsResult(result -> { }));
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertStoreOpened(String packageName) {
        // The data URI must match exactly, so a store link with a referrer appended would not pass
        // here.
        assertEquals(STORE + packageName, nextStarted().getDataString());
    }

    @Test
    public void launchLoadsGamePageIntoLayout() {
        launch();
        // With useLocalServer off, the page is expected to load from the assets.
        assertEquals("file:///android_asset/g.html", shadowOf(page()).getLastLoadedUrl());
        assertNotNull(activity.findViewById(R.id.fl_image_gift_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_gift_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView_bottom).getVisibility());
    }

    /**
     * Checks the order in which game overs fall back between ad sources.
     */
    @Test
    public void gameOverShowsAnyThinkThenAdMobThenRewardedVideo() {
        launch();
        // Holds the first ad objects so that their state can still be read after the test swaps
        // new ones in.
        com.anythink.a.b.a_2 anyThink = activity.interactionAd;
        InterstitialAd adMob = activity.interstitialAd;
        assertTrue(alert("over"));
        idle(1000);
        // a_2.b() reports its ready flag, which c() clears, so false here and a still-loaded adMob
        // mean the first game over went to interactionAd.
        assertFalse(anyThink.b());
        assertTrue(adMob.isLoaded());

        // An interactionAd that was never loaded forces the fallback, and adFrequency game overs
        // in a row make sure one of them lands on an ad turn, whatever the counter holds.
        activity.interactionAd = new com.anythink.a.b.a_2(activity, "not loaded");
        for (int i = 0; i < AppConfig.adFrequency; i++) {
            alert("over");
        }
        // Three seconds covers the loading dialog shown before the ad.
        idle(3000);
        assertFalse(adMob.isLoaded());

        activity.interactionAd = new com.anythink.a.b.a_2(activity, "not loaded");
        // With both interstitials unusable, the ad turn is expected to reach the rewarded video,
        // whose reward shows the coins toast.
        activity.interstitialAd = new InterstitialAd(activity);
        for (int i = 0; i < AppConfig.adFrequency; i++) {
            alert("over");
        }
        idle(4000);
        assertEquals("Get Game Coins!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gameOverWithoutAdOffersPromptHalfTheTime() {
        // A frequency of Integer.MAX_VALUE keeps ad turns out of reach, so the game overs test
        // only the path without an ad.
        AppConfig.adFrequency = Integer.MAX_VALUE;
        launch();
        alert("over");
        for (int i = 0; i < 200; i++) {
            alert("over");
        }
        long prompts = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PromptDialog).count();
        // At one half over about 200 trials the expected count is near 100, with a standard
        // deviation of about 7, so the 70 to 130 band is over four deviations on each side and
        // seldom fails by chance.
        assertTrue("prompts: " + prompts, prompts > 70 && prompts < 130);
    }

    @Test
    public void pageMessagesOpenStoreRewardAndShare() {
        launch();
        com.anythink.b.b.a_2 video = activity.rewardVideoAd;
        alert("reward");
        assertFalse(video.b());

        // rank opens this app's own store page, and appid:X opens X's page.
        alert("rank");
        assertStoreOpened(activity.getPackageName());
        alert("appid:com.example.other");
        assertStoreOpened("com.example.other");
        // An empty package after the colon is expected to start nothing.
        alert("appid:");
        assertNull(nextStarted());

        alert("share");
        // share starts a chooser whose EXTRA_INTENT holds the subject and a text made of
        // share_text followed directly by the package name.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("GameBox", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.share_text) + activity.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

        // An empty message is not handled, so the alert reports false.
        assertFalse(alert(""));
    }

    @Test
    public void moreShowsInterstitialAfterLoadingDialog() {
        launch();
        InterstitialAd adMob = activity.interstitialAd;
        alert("more");
        // idle(0) only flushes posted work, so the loading dialog can be seen before the clock
        // moves.
        idle(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        // After 1.5 s of app time the dialog is expected to be gone and the interstitial shown, so
        // it no longer reports loaded.
        idle(1500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(adMob.isLoaded());
    }

    /**
     * Shows the prompt, clicks the button with the given id through its view and checks that the
     * dialog closed itself.
     */
    private void clickPrompt(boolean shouldExit, int buttonId) {
        activity.showPromptDialog(shouldExit);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(buttonId).performClick();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void promptButtonsRateShareAndExit() {
        launch();
        clickPrompt(false, 1002);
        assertStoreOpened(activity.getPackageName());
        // One rate click is expected to leave the private redirectCount at 1.
        assertEquals(1L, (long) ReflectionHelpers.getField(activity, "redirectCount"));
        clickPrompt(false, 1003);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        // Exit finishes the activity only when the prompt was shown with shouldExit true.
        clickPrompt(false, 1001);
        assertFalse(activity.isFinishing());
        clickPrompt(true, 1001);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void giftButtonIsPlacedByRatioAndShowsAdOnClick() {
        launch();
        View giftLayout = activity.findViewById(R.id.fl_image_gift_button);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) giftLayout.getLayoutParams();
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // For example, a 1920 px tall screen with the shipped 1/3 gives a top margin of 640 px;
        // multiplying before dividing keeps integer precision.
        assertEquals(screenHeight * AppConfig.giftTopNumerator / AppConfig.giftTopDenominator, params.topMargin);
        // giftButtonOnRight ships as false, so the button sits at the left edge.
        assertEquals(0, params.leftMargin);
        InterstitialAd adMob = activity.interstitialAd;
        activity.findViewById(R.id.image_gift_button).performClick();
        idle(1500);
        assertFalse(adMob.isLoaded());
    }

    @Test
    public void giftButtonGoesRightWhenAskedAndHidesWhenNotVisible() {
        AppConfig.giftButtonOnRight = true;
        AppConfig.giftButtonVisible = false;
        launch();
        View giftLayout = activity.findViewById(R.id.fl_image_gift_button);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // On the right, the left margin is expected to be the screen width less 40 dp converted by
        // dpToPx.
        assertEquals(width - WebviewActivity.dpToPx(activity, 40), ((ViewGroup.MarginLayoutParams) giftLayout.getLayoutParams()).leftMargin);
        assertEquals(View.GONE, giftLayout.getVisibility());
    }

    @Test
    public void bannerHidesBeforeAdShowCountAndWhenPurchased() {
        // The install time is stored on first use, so a delay of one hour counted from install
        // keeps the banner hidden on this fresh run.
        AppConfig.bannerDelaySeconds = 3600;
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.adView_bottom).getVisibility());
        AppConfig.bannerDelaySeconds = 0;
        // A purchase hides the banner even with no delay and leaves no interstitial created.
        AppConfig.purchased = true;
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.adView_bottom).getVisibility());
        assertNull(activity.interstitialAd);
    }

    @Test
    public void backTwiceWithinASecondExits() {
        launch();
        // Both presses happen at the same app time, well inside the one-second window, so only the
        // first shows the toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchAdOpensPromotedAppWhenNoInterstitialIsLoaded() {
        AppConfig.showLaunchAd = true;
        launch();
        // The InterstitialAd is swapped for a fresh one that has not loaded before the 6 s pass,
        // so the launch ad falls back to the first promoted app.
        activity.interstitialAd = new InterstitialAd(activity);
        // At launch the latest dialog is expected to be showing, and it is expected to close when
        // the launch ad fires.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(6000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertStoreOpened(CpsAgent.getInstance().getAppInfo().strPacketName);
    }

    @Test
    public void floatingIconShowsDragsOpensStoreAndRefreshes() {
        AppConfig.floatingIconEnabled = true;
        launch();
        // Five seconds lets the delayed icon appear.
        idle(5000);
        ViewGroup icon = ReflectionHelpers.getStaticField(WebviewActivity.class, "popupView");
        String first = CpsAgent.getInstance().getAppInfo().strPacketName;
        // Child 0 is expected to hold the decoded icon bitmap and child 1 the " AD " label.
        assertTrue(((BitmapDrawable) ((ImageView) icon.getChildAt(0)).getDrawable()).getBitmap() != null);
        assertEquals(" AD ", ((TextView) icon.getChildAt(1)).getText().toString());

        WindowManager.LayoutParams params = ReflectionHelpers.getStaticField(WebviewActivity.class, "popupLayoutParams");
        int startY = params.y;
        // A drag goes down at (10,10) and moves to (60,110); the test expects x to stay at 0 and y
        // to move by the 100 px vertical change.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 110, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 110, 0));
        assertEquals(0, params.x);
        assertEquals(startY + 100, params.y);
        // An up that ends a drag opens nothing.
        assertNull(nextStarted());

        icon = ReflectionHelpers.getStaticField(WebviewActivity.class, "popupView");
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 2 px move between down and up counts as a tap, which opens the current app's store
        // page with the referrer source po.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 12, 0));
        assertEquals(STORE + first + "&referrer=utm_source%3Dpo", nextStarted().getDataString());

        // Before randomAppAfterSeconds have passed the refresh keeps the current app, then it picks at random.
        idle(15000);
        assertEquals(first, ((CpsAgent.CpsAppInfo) ReflectionHelpers.getStaticField(WebviewActivity.class, "currentAppInfo")).strPacketName);
        AppConfig.randomAppAfterSeconds = 0;
        boolean other = false;
        // Waits up to 20 rounds of 15 s for currentAppInfo to move to another package.
        for (int i = 0; i < 20 && !other; i++) {
            idle(15000);
            other = !first.equals(((CpsAgent.CpsAppInfo) ReflectionHelpers.getStaticField(WebviewActivity.class, "currentAppInfo")).strPacketName);
        }
        assertTrue(other);

        // Destroying the activity ends the refresh loop, takes the icon off its window and destroys the page.
        icon = ReflectionHelpers.getStaticField(WebviewActivity.class, "popupView");
        android.webkit.WebView page = page();
        controller.pause().stop().destroy();
        // Runs work posted during destroy before the checks.
        idle(0);
        assertFalse(activity.handler.hasCallbacks(ReflectionHelpers.getField(activity, "pollRunnable")));
        assertFalse(icon.isAttachedToWindow());
        assertNull(ReflectionHelpers.getStaticField(WebviewActivity.class, "popupWindowManager"));
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    /**
     * Polls up to 100 times, 50 ms of real time each and 5 s in all, flushing the main looper each
     * time, until webView is set; the real sleep lets work on other threads progress.
     */
    private void launchAndAwaitPage() throws InterruptedException {
        launch();
        for (int i = 0; i < 100 && activity.webView == null; i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    @Test
    public void localServerServesGamePageUntilDestroyed() throws Exception {
        AppConfig.useLocalServer = true;
        launchAndAwaitPage();
        idle(1000);
        int port = AppConfig.localServerPort;
        // The chosen port is expected in 10000 to 11023, a range of 1024 ports.
        assertTrue(port >= 10000 && port <= 11023);
        String url = "http://127.0.0.1:" + port + "/g.html";
        assertEquals(url, shadowOf(page()).getLastLoadedUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes next() return the whole body, which is expected to hold the
            // page's alert('over') call.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("alert('over')"));
        }
        com.yanzhenjie.andserver.Server server = activity.localServer;
        controller.destroy();
        // Stopping happens off the test thread, so this waits up to 5 s of real time for isRunning
        // to turn false.
        for (int i = 0; i < 100 && server.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertFalse(server.isRunning());
    }

    @Test
    public void localServerThatCannotStartLeavesGamePageFromAssets() throws Exception {
        AppConfig.useLocalServer = true;
        List<ServerSocket> taken = new ArrayList<>();
        try {
            // Binds every port in the range it can; ports already held elsewhere are skipped, as
            // they cannot be used either way.
            for (int port = 10000; port <= 11023; port++) {
                try {
                    taken.add(new ServerSocket(port));
                } catch (IOException inUse) {
                }
            }
            launchAndAwaitPage();
        } finally {
            for (ServerSocket socket : taken) {
                socket.close();
            }
        }
        // With no free port the page is expected to load from the assets, while the useLocalServer
        // setting stays true.
        assertEquals("file:///android_asset/g.html", shadowOf(page()).getLastLoadedUrl());
        assertTrue(AppConfig.useLocalServer);
    }
}
