/*
 * Hosts a game page in a WebView, served either by a local HTTP server on a random port or from
 * the app's assets, and reacts to alert messages from that page by showing ads, opening store
 * pages or sharing the app. onCreate sets up the loading dialog, the optional server, the banner,
 * the ad objects and a delayed floating icon; the ad objects and the icon are skipped when
 * AppConfig.purchased is set. The handler field carries delayed ad shows, the launch ad and the
 * 15-second refresh loop of the floating icon, and onDestroy clears its queue. Interstitial shows
 * fall back to rewarded video, and AnyThink interaction shows fall back to the interstitial. The
 * floating icon's window state is held in static fields and torn down when the activity is
 * destroyed.
 */
package com.melmerix.gamebox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.systemtools.CpsAgent;
import com.android.systemtools.util.CommUtil;
import com.android.systemtools.util.CpsLog;
import com.anythink.core.b.l;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.melmerix.gamebox.dialog.LoadingDialog;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Main web view activity for the game box app.
 * Handles WebView setup, ad display, and popup management.
 */
public class WebviewActivity extends Activity implements View.OnClickListener {

    static String TAG = "WebviewActivity";

    // Popup floating window state
    private static int POPUP_VIEW_ID = 1000;
    /**
     * These fields are static, so they outlive one activity instance. showPopupAd builds the
     * window parameters only while popupWindowManager is null, and onDestroy removes the view and
     * nulls the manager so that the next activity builds its own.
     */
    private static WindowManager popupWindowManager;
    private static CpsAgent.CpsAppInfo currentAppInfo;
    private static WindowManager.LayoutParams popupLayoutParams;
    private static RelativeLayout popupView;

    // UI components
    ImageButton giftButton;
    /**
     * Assigned in setupWebView. With the local server that call runs only once the server reports
     * it has started, so until then the field is still null.
     */
    WebView webView;
    /**
     * Non-cancelable dialog that covers the waits before ads: 1.5 s before interstitial or
     * rewarded shows when showLoadingBeforeAd is set, and 6 s before the launch ad.
     */
    LoadingDialog loadingDialog = null;
    private Context appContext = null;

    // Ad tracking
    private long adCounter = 1;
    /**
     * Counts the Play Store redirects made from the prompt dialog's button 1002. The game-over
     * prompt is offered only while this is 0 or 1, so after two such redirects it stops appearing.
     */
    private long redirectCount = 0;

    // Local HTTP server for rendering app content
    Server localServer = null;

    // Ad instances
    com.anythink.b.b.a_2 rewardVideoAd = null; // AnyThink rewarded video
    /**
     * A new instance replaces this one after every show attempt in showInteractionAdDelayed.
     */
    com.anythink.a.b.a_2 interactionAd = null; // AnyThink interstitial
    /**
     * Replaced by a fresh instance after each close and whenever a show finds it not loaded.
     */
    InterstitialAd interstitialAd = null;
    /**
     * Fetched again from MobileAds and reloaded after each close and whenever a show finds nothing
     * loaded.
     */
    private RewardedVideoAd rewardedVideoAd;
    private AdView bannerAdView = null;

    // Timestamps
    long lastShownTime = 0;
    /**
     * Time of the last back press that only showed the exit toast. A second press within 1000 ms
     * of it exits.
     */
    private long lastBackPressTime = 0;

    // Main-thread handler, also drives the periodic popup refresh
    Handler handler = null;
    private final int pollIntervalMs = 15000; // Refresh interval for popup ads
    /**
     * Reposts itself every 15 s on the handler for as long as it runs without an exception
     * escaping before the repost. showPopupAd posts the first run, and onDestroy ends the loop by
     * clearing the handler's queue.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // With no handler there is nothing to repost on, so the loop stops here.
                if (handler == null) {
                    return;
                }
                // The icon is only refreshed once the popup window exists; before that each run
                // just reposts itself.
                if (popupWindowManager != null && popupView != null) {
                    // Once randomAppAfterSeconds have passed since install the icon rotates
                    // through random apps; before that it stays on the one getAppInfo returns.
                    if (hasElapsedSeconds(AppConfig.randomAppAfterSeconds)) {
                        currentAppInfo = CpsAgent.getInstance().getAppInfoRandom();
                    } else {
                        currentAppInfo = CpsAgent.getInstance().getAppInfo();
                    }
                    showFloatingIcon();
                }
                // The repost sits inside the try, so an exception thrown earlier in run ends the
                // loop.
                handler.postDelayed(pollRunnable, pollIntervalMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext is the activity itself, so the dialogs and toasts created later get an
        // activity context.
        appContext = this;
        // CpsAgent is initialized first because the floating icon and the launch-ad fallback later
        // ask it for app info and icons.
        CpsAgent.getInstance().init(appContext);

        TTAdSdk.getAdManager().requestPermissionIfNecessary(appContext);

        // The handler is created once, on the main looper; every later postDelayed on this field
        // runs on the UI thread.
        if (null == handler) {
            handler = new Handler(getMainLooper());
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setLoadingImage(R.drawable.ad_loading);
        loadingDialog.setMessage("Showing Ad...");
        // Back and outside touches cannot dismiss the dialog, so only hideLoading closes it after
        // the timed wait.
        loadingDialog.setBackCancelable(false);
        loadingDialog.setTouchOutsideCancelable(false);

        if (AppConfig.useLocalServer) {
            startLocalServer();
        }

        // Starting one below adFrequency makes the first game over show an ad. With adFrequency 3
        // the counter starts at 2, the first over raises it to 3, shows the interaction ad and
        // resets it to 0; after that, every third over reaches 3 again.
        adCounter = AppConfig.adFrequency - 1;
        MobileAds.initialize(this, AppConfig.admobAppId);
        // The layout must be in place before setupGiftButton and setupBannerAd, because both look
        // up views by id.
        setContentView(R.layout.activity_webview);
        setupGiftButton();
        if (AppConfig.landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setupBannerAd();
        // With purchased set, no ad objects are created and no floating icon is scheduled;
        // setupBannerAd hides the banner on its own.
        if (!AppConfig.purchased) {
            initAds();
            loadInterstitialAd();
            loadRewardedVideo();
            schedulePopup();
        }
    }

    /**
     * When no local server is used, this first sets up the WebView and then positions and animates
     * the gift button, using margins derived from the screen size.
     */
    public void setupGiftButton() {
        if (!AppConfig.useLocalServer) {
            setupWebView(this.getApplicationContext());
        }
        try {
            giftButton = findViewById(R.id.image_gift_button);
            FrameLayout giftLayout = findViewById(R.id.fl_image_gift_button);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(giftLayout.getLayoutParams());

            // The button width of 40 dp converted to pixels for this screen, used to place the
            // button at the right edge.
            int giftBtnWidth = dpToPx(appContext, 40.0f);
            int screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
            int screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
            // The top margin is a fraction of the screen height. With heightPixels 1920, numerator
            // 1 and denominator 3 it gives 640. The multiplication comes first, so integer
            // division does not round the fraction to zero.
            int topMargin = screenHeight * AppConfig.giftTopNumerator / AppConfig.giftTopDenominator;

            if (AppConfig.giftButtonOnRight) {
                // On the right the button sits 40 dp in from the right edge instead of at the
                // left.
                layoutParams.setMargins(screenWidth - giftBtnWidth, topMargin, 0, 0);
            } else {
                layoutParams.setMargins(0, topMargin, 0, 0);
            }
            // Copies the margins into FrameLayout params and sets both sizes to wrap content, so
            // only the position comes from the computed margins.
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(layoutParams);
            frameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            frameParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            giftLayout.setLayoutParams(frameParams);

            if (!AppConfig.giftButtonVisible) {
                giftButton.setVisibility(View.GONE);
                giftLayout.setVisibility(View.GONE);
            } else {
                // Fades from almost invisible to fully opaque in 500 ms and restarts indefinitely,
                // so the button keeps blinking.
                AlphaAnimation fadeAnim = new AlphaAnimation(0.01f, 1.00f);
                fadeAnim.setDuration(500);
                fadeAnim.setRepeatCount(Animation.INFINITE);
                fadeAnim.setRepeatMode(Animation.RESTART);
                giftButton.setAnimation(fadeAnim);
                fadeAnim.start();
                giftButton.setOnClickListener(this);
            }
        } catch (Exception ex) {
            // Any failure here, such as a missing view, is only logged, and the button keeps its
            // layout defaults.
            ex.printStackTrace();
        }
    }

    public void startLocalServer() {
        // The port is picked at random between 10000 and 11023. It is stored in AppConfig so that
        // setupWebView can build the page URL from it.
        AppConfig.localServerPort = new Random().nextInt(1024) + 10000;
        CpsLog.i(TAG, "port:" + AppConfig.localServerPort);
        // Requests to the server time out after 10 seconds. The listener decides when and how the
        // WebView is set up.
        localServer = AndServer.serverBuilder(appContext)
                .port(AppConfig.localServerPort)
                .timeout(10, TimeUnit.SECONDS)
                .listener(new Server.ServerListener() {
                    @Override
                    public void onStarted() {
                        // With the local server the WebView is set up from here once the server
                        // is up, or from onException when it cannot start. Otherwise
                        // setupGiftButton sets it up, so each launch takes exactly one of the paths.
                        setupWebView(appContext);
                    }

                    @Override
                    public void onStopped() {
                    }

                    @Override
                    public void onException(Exception e) {
                        // The server could not start (its port may be taken), so the page is
                        // loaded from the assets instead, as without the local server.
                        e.printStackTrace();
                        // The flag is restored to true right after the call, so later checks of
                        // useLocalServer still see the server as configured.
                        AppConfig.useLocalServer = false;
                        setupWebView(appContext);
                        AppConfig.useLocalServer = true;
                    }
                })
                .build();
        // Startup reports back through the listener above, which is what triggers setupWebView on
        // this path.
        localServer.startup();
    }

    // Initializes the AnyThink rewarded video and interstitial ads
    void initAds() {
        // Both AnyThink ads are created here. onCreate then creates the Google interstitial and
        // rewarded video separately.
        initRewardVideo();
        loadInteractionAd();
    }

    /**
     * Builds a new ad object for rewardVideoPlacementId and registers a listener whose callbacks
     * log. The callback that logs onRewardedVideoAdClosed calls onRewardVideoClosed and then this
     * method again, so each close leaves a fresh instance in rewardVideoAd.
     */
    void initRewardVideo() {
        rewardVideoAd = new com.anythink.b.b.a_2(this, AppConfig.rewardVideoPlacementId);
        rewardVideoAd.a(new com.anythink.b.b.b() {
            @Override
            public void a() {
                Log.e(TAG, "onRewardedVideoAdLoaded");
            }

            @Override
            public void a(l error) {
                Log.e(TAG, "onRewardedVideoAdFailed : " + error.d());
            }

            @Override
            public void a(com.anythink.core.b.a_2 aTAdInfo) {
                Log.e(TAG, "onRewardedVideoAdPlayStart");
            }

            @Override
            public void b(com.anythink.core.b.a_2 aTAdInfo) {
                Log.e(TAG, "onRewardedVideoAdPlayEnd");
            }

            @Override
            public void a(l error, com.anythink.core.b.a_2 aTAdInfo) {
                Log.e(TAG, "onRewardedVideoAdPlayFailed errorCode:" + error.d());
            }

            @Override
            public void c(com.anythink.core.b.a_2 aTAdInfo) {
                Log.e(TAG, "onRewardedVideoAdClosed");
                // The hook runs before the instance is replaced, so it still sees the closed ad
                // object.
                onRewardVideoClosed();
                initRewardVideo();
            }

            @Override
            public void e(com.anythink.core.b.a_2 aTAdInfo) {
                Log.e(TAG, "onReward");
            }

            @Override
            public void d(com.anythink.core.b.a_2 aTAdInfo) {
                Log.e(TAG, "onRewardedVideoAdPlayClicked");

            }
        });
        rewardVideoAd.a();
    }

    /**
     * Returns true after calling c() when b() holds on the current ad object; otherwise it calls
     * a() and returns false. The onJsAlert caller ignores the result.
     */
    boolean showRewardIfReady() {
        if (rewardVideoAd.b()) {
            rewardVideoAd.c();
            return true;
        } else {
            rewardVideoAd.a();
            return false;
        }
    }

    /**
     * Called from the close callback before the ad is rebuilt. It only logs.
     */
    void onRewardVideoClosed() {
        Log.e(TAG, "onATRewardVideoClose");
    }

    /**
     * Each call replaces interactionAd with a new instance. Its listener only logs, so the only
     * reload comes from showInteractionAdDelayed.
     */
    void loadInteractionAd() {
        CpsLog.e(TAG, "loadInteractionAd");
        interactionAd = new com.anythink.a.b.a_2(this, AppConfig.interactionPlacementId);
        interactionAd.a(new com.anythink.a.b.b() {
            @Override
            public void a() {
                CpsLog.e(TAG, "onInterstitialAdLoaded");
            }

            @Override
            public void a(l error) {
                CpsLog.e(TAG, "onInterstitialAdLoadFail:" + error.d());
            }

            @Override
            public void d(com.anythink.core.b.a_2 adInfo) {
                CpsLog.e(TAG, "onInterstitialAdClicked");
            }

            @Override
            public void e(com.anythink.core.b.a_2 adInfo) {
                CpsLog.e(TAG, "onInterstitialAdShow");
            }

            @Override
            public void c(com.anythink.core.b.a_2 adInfo) {
                CpsLog.e(TAG, "onInterstitialAdClose");
            }

            @Override
            public void a(com.anythink.core.b.a_2 adInfo) {
                CpsLog.e(TAG, "onInterstitialAdVideoStart");
            }

            @Override
            public void b(com.anythink.core.b.a_2 adInfo) {
                CpsLog.e(TAG, "onInterstitialAdVideoEnd");
            }

            @Override
            public void b(l error) {
                CpsLog.e(TAG, "onInterstitialAdVideoError");
            }
        });
        interactionAd.a();
    }

    // Show AnyThink interaction ad (falls back to interstitial when not ready)
    void showInteractionAdDelayed() {
        // Runs one second later on the handler field, so onDestroy cancels it if it is still
        // pending. When interactionAd.b() is false, the Google interstitial path is used instead,
        // and that path can fall through further to rewarded video. In either case a new
        // interaction ad is created afterwards.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interactionAd.b()) {
                    CpsLog.e(TAG, "showInteractionAd");
                    interactionAd.c();
                } else {
                    showInterstitialDelayed(appContext, 0);
                }
                loadInteractionAd();
            }
        }, 1000);
    }

    public void loadInterstitialAd() {
        // Uses the application context, and each call builds a new InterstitialAd, so any listener
        // or load state of the previous one is dropped.
        interstitialAd = new InterstitialAd(this.getApplicationContext());
        interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Reloads after every close, so a loaded ad is ready for the next show.
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e(TAG, "Ad Interstitial onAdFailedToLoad:" + i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e(TAG, "Ad Interstitial onAdLoaded Success");
            }
        });
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Posts on a Handler of its own rather than the handler field, so onDestroy's
     * removeCallbacksAndMessages does not cancel these runs.
     */
    public void showInterstitialDelayed(final Context context, int delayMs) {
        Handler handler = new Handler(this.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With showLoadingBeforeAd the loading dialog is shown for 1.5 s before the ad;
                // otherwise the ad is shown at once.
                if (AppConfig.showLoadingBeforeAd) {
                    // Trace with showLoadingBeforeAd and delayMs 0: the dialog shows at once and
                    // closes at 1.5 s. If no interstitial is loaded, the rewarded path then shows
                    // the dialog for another 1.5 s, so a rewarded video can appear about 3 s after
                    // the call.
                    loadingDialog.showLoading();
                    Handler delayHandler = new Handler(appContext.getMainLooper());
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.hideLoading();
                            try {
                                if (interstitialAd.isLoaded()) {
                                    interstitialAd.show();
                                } else {
                                    // The interstitial is requested again here, so a later show
                                    // has a chance of finding one loaded, and the rewarded video
                                    // is tried right away as a substitute.
                                    loadInterstitialAd();
                                    showRewardedVideoDelayed(0);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 1500);
                } else {
                    try {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else {
                            loadInterstitialAd();
                            showRewardedVideoDelayed(0);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, delayMs);
    }

    private void setupBannerAd() {
        // The banner view is looked up in every case, so it can be hidden whenever ads are not
        // shown.
        bannerAdView = findViewById(R.id.adView_bottom);
        if (AppConfig.purchased) {
            bannerAdView.setVisibility(View.GONE);
            return;
        }
        // The banner stays hidden until bannerDelaySeconds have passed since install. It is
        // checked only once, at creation.
        if (!hasElapsedSeconds(AppConfig.bannerDelaySeconds)) {
            bannerAdView.setVisibility(View.GONE);
            return;
        }
        // Reached only for users who have not purchased and once the install delay has passed. The
        // listener only logs.
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e(TAG, "Ad Banner onAdFailedToLoad:" + i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e(TAG, "Ad Banner onAdLoaded success");
            }
        });
        bannerAdView.loadAd(adRequest);
    }

    private void loadRewardedVideo() {
        // Re-fetches the shared rewarded instance and replaces its listener on every call, so only
        // the latest listener receives events.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new com.google.android.gms.ads.reward.RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.e(TAG, "Ad Video onRewardedVideoAdLoaded");
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Log.e(TAG, "Ad Video onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                Log.e(TAG, "Ad Video onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Reloads on close, so a following showRewardedVideoDelayed can find a loaded
                // video.
                loadRewardedVideo();
                Log.e(TAG, "Ad Video onRewardedVideoAdClosed");
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The toast is the only effect of a reward in this class.
                Toast.makeText(appContext, "Get Game Coins!!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Log.e(TAG, "Ad Video onAdFailedToLoad");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                Log.e(TAG, "Ad Video onRewardedVideoAdFailedToLoad:" + i);
            }

            @Override
            public void onRewardedVideoCompleted() {
                Log.e(TAG, "Ad Video onRewardedVideoCompleted");
            }
        });
        rewardedVideoAd.loadAd(AppConfig.rewardedVideoAdUnitId, new AdRequest.Builder().build());
    }

    /**
     * Same timing as showInterstitialDelayed, but there is no further fallback. When no video is
     * loaded, it only requests one, and the user sees nothing beyond the loading dialog.
     */
    public void showRewardedVideoDelayed(int delayMs) {
        Handler handler = new Handler(this.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.showLoadingBeforeAd) {
                    loadingDialog.showLoading();
                    Handler videoHandler = new Handler(appContext.getMainLooper());
                    videoHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.hideLoading();
                            try {
                                if (rewardedVideoAd.isLoaded()) {
                                    rewardedVideoAd.show();
                                } else {
                                    loadRewardedVideo();
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 1500);
                } else {
                    try {
                        if (rewardedVideoAd.isLoaded()) {
                            rewardedVideoAd.show();
                        } else {
                            loadRewardedVideo();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, delayMs);
    }

    /**
     * Configures the WebView, wires the alert-message handling to the ad and store actions, loads
     * g.html from the server or the assets, and schedules the launch ad. It may run from onStarted
     * or onException of the server, or from setupGiftButton.
     */
    private void setupWebView(final Context context) {
        this.webView = this.findViewById(R.id.webview);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        // These extra settings are applied in their own method, where any Throwable is caught.
        enableExtendedWebSettings(webSettings);
        // LOAD_NO_CACHE fetches the page anew on each load instead of using the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.setVerticalScrollbarOverlay(true);
        this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.contains("localhost") || url.contains("127.0.0.1") || url.contains("file://")) {
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // A centered Loading toast appears at the start of every page load, including
                // in-page navigations that pass the filter above.
                Toast t = Toast.makeText(appContext, "Loading...", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            // The game page signals its events through alert messages
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (!TextUtils.isEmpty(message)) {
                    Log.i(TAG, "message:" + message);
                    result.confirm();
                    if (message.contains("over") || message.contains("over_cn")) {
                        if (!AppConfig.purchased) {
                            // Trace with adFrequency 3 after a reset: overs bring the counter to
                            // 1, 2 and then 3, and on the third one the interaction ad is shown
                            // and the counter drops to 0. On overs that show no ad, the random
                            // prompt may appear instead.
                            adCounter++;
                            if (adCounter >= AppConfig.adFrequency) {
                                showInteractionAdDelayed();
                                adCounter = 0;
                            } else {
                                // adType is 0..5, so half of these calls offer the prompt.
                                int adType = new Random().nextInt(6);
                                if (adType <= 2) {
                                    // This keeps the prompt from reappearing once the user has
                                    // been sent to the store twice through it.
                                    if (redirectCount <= 1) {
                                        showPromptDialog(false);
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    if (message.contains("reward") || message.contains("video")) {
                        if (!AppConfig.purchased) {
                            showRewardIfReady();
                        }
                        return true;
                    }
                    if (message.contains("rank")) {
                        // Opens this app's own store page, using the context passed into
                        // setupWebView.
                        CommUtil.redirect2PlayStore(context, context.getPackageName());
                        return true;
                    }
                    if (message.contains("more")) {
                        // The same path as the gift button: an interstitial, falling back to
                        // rewarded video. showInterstitialAd returns early for purchased users.
                        showInterstitialAd(false);
                        return true;
                    }
                    if (message.contains("appid:")) {
                        // Every occurrence of "appid:" is removed and the rest is used as the
                        // package name, so "appid:com.example.game" gives com.example.game. Text
                        // before the prefix stays part of the result.
                        String packageName = message.replace("appid:", "");
                        if (!TextUtils.isEmpty(packageName)) {
                            CommUtil.redirect2PlayStore(context, packageName);
                        }
                        return true;
                    }
                    if (message.contains("share")) {
                        shareApp();
                        return true;
                    }
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, String s1, JsResult jsResult) {
                return super.onJsConfirm(webView, url, s1, jsResult);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // Only progress 0 shows a toast; every other value goes straight to the default
                // handling.
                switch (newProgress) {
                    case 0:
                        Toast.makeText(context, "Loading...", Toast.LENGTH_SHORT).show();
                        break;
                }
                super.onProgressChanged(webView, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
            }
        });

        if (AppConfig.useLocalServer) {
            Handler delayHandler = new Handler(getMainLooper());
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("http://127.0.0.1:" + AppConfig.localServerPort + "/g.html");
                }
            }, 1000);
        } else {
            this.webView.loadUrl("file:///android_asset/g.html");
        }

        // The launch ad keeps the loading dialog up for 6 s. It then shows the interstitial if one
        // is loaded; otherwise it opens the store page of a promoted app, a random one once
        // randomAppAfterSeconds have passed since install. Any Throwable is caught, including one
        // from a null app info.
        if (!AppConfig.purchased && AppConfig.showLaunchAd) {
            loadingDialog.showLoading();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.hideLoading();
                    try {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else {
                            if (hasElapsedSeconds(AppConfig.randomAppAfterSeconds)) {
                                CpsAgent.CpsAppInfo appInfo = CpsAgent.getInstance().getAppInfoRandom();
                                openPromoApp(context, appInfo.strPacketName, false);
                            } else {
                                CpsAgent.CpsAppInfo appInfo = CpsAgent.getInstance().getAppInfo();
                                openPromoApp(context, appInfo.strPacketName, false);
                            }
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }, 6000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Content URIs and file-to-file access are allowed, while file pages stay barred from
     * universal cross-origin access. A Throwable from any setter is logged and skips the setters
     * after it.
     */
    private void enableExtendedWebSettings(WebSettings webSettings) {
        try {
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the gift button registers this listener. It takes the same interstitial path as the
        // "more" message.
        if (v.getId() == R.id.image_gift_button) {
            showInterstitialAd(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at time t shows the toast; a second press at t+800 ms exits, while one
        // at t+1200 ms shows the toast again and restarts the window.
        if (System.currentTimeMillis() - lastBackPressTime < 1000) {
            super.onBackPressed();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.exit_toast), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause in pairs on each activity.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the server frees its port. Nulling the field keeps a second shutdown from
        // running on it.
        if (localServer != null) {
            localServer.shutdown();
            localServer = null;
        }
        // The popup refresh loop and the other posts end with the activity, and the static popup
        // window state is dropped so that it holds no dead activity and a new one builds its own.
        handler.removeCallbacksAndMessages(null);
        if (popupView != null) {
            try {
                // Removal can throw if the view was never added, since addView failures are
                // ignored in showFloatingIcon, so the exception is caught here and the reference
                // is dropped anyway.
                popupWindowManager.removeView(popupView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            popupView = null;
        }
        popupWindowManager = null;
        // The WebView is torn down last, after the handler can no longer post loads to it.
        clearWebView();
    }

    public void exitApp() {
        // The WebView is cleared before finish, so the page stops before the activity closes.
        clearWebView();
        finish();
    }

    public void clearWebView() {
        // Clear the static sConfigCallback held by the WebView internals, then destroy the WebView
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Field configCallbackField = WebView.class.getDeclaredField("mWebViewCore").getType()
                        .getDeclaredField("mBrowserFrame").getType().getDeclaredField("sConfigCallback");
                configCallbackField.setAccessible(true);
                configCallbackField.set(null, null);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        } else {
            try {
                try {
                    Class<?> frameClass = Class.forName("android.webkit.BrowserFrame");
                    Field configCallbackField = frameClass.getDeclaredField("sConfigCallback");
                    if (configCallbackField != null) {
                        configCallbackField.setAccessible(true);
                        configCallbackField.set(null, null);
                    }
                } catch (NoSuchFieldException e) {
                } catch (ClassNotFoundException e) {
                }
            } catch (IllegalAccessException e) {
            }
        }
        try {
            // Child views are removed before destroy. A failure, including a null webView before
            // setup, is only logged.
            webView.removeAllViewsInLayout();
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Button 1001 exits only when shouldExit is set, 1002 opens this app's store page and counts
     * the redirect, and 1003 shares. The game-over path passes false, so 1001 just closes without
     * exiting.
     */
    public void showPromptDialog(final boolean shouldExit) {
        try {
            PromptDialog dialog = new PromptDialog(appContext, R.style.new_dialog, new PromptDialog.PromptListener() {
                @Override
                public void onButtonClick(Dialog dialog, int buttonId) {
                    if (buttonId == 1001) {
                        if (shouldExit) {
                            exitApp();
                        }
                    } else if (buttonId == 1002) {
                        CommUtil.redirect2PlayStore(appContext, appContext.getPackageName());
                        redirectCount++;

                    } else if (buttonId == 1003) {
                        shareApp();
                    }
                }
            });
            // setCancelable(false) stops the back key from dismissing the dialog, so one of its
            // buttons has to handle it.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void shareApp() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The share text is share_text directly followed by the package name, with no
            // separator added.
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format("%s%s", getString(R.string.share_text), appContext.getPackageName()));
            // NEW_TASK lets the chooser start even when the context is not treated as an activity
            // context.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(shareIntent, "Share to"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Install time is read in seconds and compared with the current time in seconds. Example:
     * installed at 1000 s, now 1300 s, seconds 300 gives 300 >= 300, which is true. A zero or
     * negative argument is true at once.
     */
    public boolean hasElapsedSeconds(int seconds) {
        return (System.currentTimeMillis() / 1000 - SettingsStore.getInstallTime(appContext)) >= seconds;
    }

    public void schedulePopup() {
        if (AppConfig.floatingIconEnabled) {
            // The check runs once, 5 s after creation. If floatingIconDelaySeconds have not yet
            // passed since install, the icon is not tried again while this activity lives.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((System.currentTimeMillis() / 1000 - SettingsStore.getInstallTime(appContext)) >= AppConfig.floatingIconDelaySeconds) {
                        showPopupAd();
                    }
                }
            }, 5000);
        }
    }

    public void showPopupAd() {
        try {
            // The first icon always uses getAppInfo. Random rotation starts only in later
            // refreshes and taps. With null info, no window is built, but the finally block still
            // starts the poll loop, which then only reposts.
            currentAppInfo = CpsAgent.getInstance().getAppInfo();
            Log.i(TAG, "addPopup");
            if (currentAppInfo != null) {
                // The window state is static and built once per activity. Later calls return
                // without adding an icon and rely on the poll loop to refresh it.
                if (popupWindowManager == null) {
                    popupWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                    popupLayoutParams = new WindowManager.LayoutParams();
                    // An application panel bound to the decor view's token is attached to this
                    // activity's window, so it needs the activity to be showing.
                    popupLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    popupLayoutParams.token = getWindow().getDecorView().getWindowToken();
                    popupLayoutParams.format = PixelFormat.TRANSPARENT;
                    // Not focusable and not touch-modal, so touches outside the icon still reach
                    // the game underneath.
                    popupLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    popupLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    // The icon is a square sized from the WebView width. Portrait 1080 px gives
                    // 1080 / 8 = 135 px, and landscape 1920 px gives 1920 / 14 = 137 px. It needs
                    // the WebView laid out, which the 5 s delay normally allows.
                    popupLayoutParams.width = webView.getWidth() / (AppConfig.landscape ? 14 : 8);
                    popupLayoutParams.height = webView.getWidth() / (AppConfig.landscape ? 14 : 8);
                    popupLayoutParams.x = AppConfig.floatingIconOnRight ? (webView.getWidth() - popupLayoutParams.width) : 0;
                    // Vertical position as a fraction of the WebView height. A height of 1800 with
                    // 1/4 gives y = 450.
                    popupLayoutParams.y = webView.getHeight() * AppConfig.floatingIconTopNumerator / AppConfig.floatingIconTopDenominator;
                    popupLayoutParams.gravity = Gravity.START | Gravity.TOP;
                    showFloatingIcon();
                    return;
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including early returns and exceptions, so each call starts one
            // poll loop.
            if (handler != null) {
                handler.postDelayed(pollRunnable, pollIntervalMs);
            }
        }
    }

    /**
     * Rebuilds the icon for currentAppInfo. Any existing view is removed first, so at most one
     * icon stays in the window. It is called from the poll loop, from showPopupAd and after a tap.
     */
    private void showFloatingIcon() {
        try {
            if (popupView != null) {
                try {
                    popupWindowManager.removeView(popupView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                popupView = null;
            }
            popupView = new RelativeLayout(this);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ImageView imageView = new ImageView(this);
            // With no bitmap, the ImageView stays empty and only the AD label shows.
            Bitmap appIcon = CpsAgent.getInstance().getAppIcon(currentAppInfo.strPacketName);
            if (appIcon != null) {
                imageView.setImageBitmap(appIcon);
            }
            popupView.setLayoutParams(rl);
            popupView.setClickable(true);
            popupView.setId(POPUP_VIEW_ID);
            popupView.addView(imageView);
            TextView adLabel = new TextView(this);
            adLabel.setText(" AD ");
            adLabel.setTextColor(getResources().getColor(R.color.white));
            adLabel.setTextSize(7);
            adLabel.setBackgroundColor(getResources().getColor(R.color.colorBlack));
            popupView.addView(adLabel);
            popupView.setOnTouchListener(new View.OnTouchListener() {
                // Drag state is kept per view. On down, the finger and the window position are
                // recorded so that moves apply offsets relative to that start.
                int offsetX;
                int offsetY;
                int startPosX;
                int startPosY;
                boolean handled = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startPosX = (int) event.getRawX();
                                startPosY = (int) event.getRawY();
                                this.offsetX = popupLayoutParams.x;
                                this.offsetY = popupLayoutParams.y;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int touchY = (int) event.getRawY();
                                int deltaY = touchY - startPosY;
                                // Only vertical dragging is applied. x is pinned to the configured
                                // edge, and y follows the finger. A finger moved up 100 px from y
                                // 450 puts the icon at 350.
                                popupLayoutParams.x = AppConfig.floatingIconOnRight ? (webView.getWidth() - popupLayoutParams.width) : 0;
                                popupLayoutParams.y = offsetY + deltaY;
                                popupWindowManager.updateViewLayout(popupView, popupLayoutParams);
                                break;
                            case MotionEvent.ACTION_UP:
                                int upX = (int) event.getRawX();
                                int upY = (int) event.getRawY();
                                int diffX = upX - startPosX;
                                int diffY = upY - startPosY;
                                // A release within 16 px of the press in both axes counts as a
                                // tap. For example, a shift of 10 px right and 5 px down opens the
                                // store page, while 20 px counts as a drag.
                                if (Math.abs(diffX) < 16 && Math.abs(diffY) < 16) {
                                    handled = false;
                                    // After the tap opens the store page with the "po" tag, the
                                    // icon switches to the next app, chosen the same way the poll
                                    // loop chooses it.
                                    Intent storeIntent = CommUtil.redirect2PlayStorePending(appContext, currentAppInfo.strPacketName, "po");
                                    appContext.startActivity(storeIntent);
                                    if (hasElapsedSeconds(AppConfig.randomAppAfterSeconds)) {
                                        currentAppInfo = CpsAgent.getInstance().getAppInfoRandom();
                                    } else {
                                        currentAppInfo = CpsAgent.getInstance().getAppInfo();
                                    }
                                    showFloatingIcon();
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return handled;
                }
            });
            try {
                // A failed addView is swallowed, which leaves popupView set but not attached. The
                // next refresh then removes and re-adds it.
                popupWindowManager.addView(popupView, popupLayoutParams);
            } catch (Throwable e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to the nearest pixel. 40 dp at density 2.75 gives 110 + 0.5 = 110.5, which truncates
     * to 110.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * With withDelay the redirect waits one second on the handler field, so onDestroy cancels it
     * if it is still pending. Otherwise it opens at once on the calling thread.
     */
    public void openPromoApp(final Context context, final String packageName, boolean withDelay) {
        Runnable open = new Runnable() {
            @Override
            public void run() {
                CommUtil.redirect2PlayStore(context, packageName);
            }
        };
        if (withDelay) {
            handler.postDelayed(open, 1000);
        } else {
            open.run();
        }
    }

    /**
     * Purchased users get no ad. withVideo picks the rewarded video over the interstitial path,
     * and both paths start without delay.
     */
    public void showInterstitialAd(boolean withVideo) {
        if (AppConfig.purchased) {
            return;
        }
        if (withVideo) {
            showRewardedVideoDelayed(0);
        } else {
            showInterstitialDelayed(appContext, 0);
        }
    }
}
