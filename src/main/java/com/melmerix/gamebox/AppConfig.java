package com.melmerix.gamebox;

/**
 * Settings that WebviewActivity reads. They are plain static fields so a build can change them.
 */
public class AppConfig {
    // Ads are shown only while the app is not purchased.
    public static boolean purchased = false;
    // Every adFrequency-th game over shows an ad.
    public static int adFrequency = 3;
    // Seconds after install before the bottom banner shows.
    public static int adShowCount = 0;
    // Seconds after install before the floating promo icon shows.
    public static int remoteVersion = 0;
    // Seconds after install after which promoted apps are picked at random.
    public static int sessionTimeoutSeconds = 3600;

    public static String admobAppId = "admob-app-id";
    public static String bannerAdUnitId = "admob-rewarded-video-unit";
    public static String interstitialAdUnitId = "admob-interstitial-unit";
    public static String nativePlacementId = "anythink-reward-video-placement";
    public static String rewardPlacementId = "anythink-interstitial-placement";

    // Serve g.html from the local server instead of file:///android_asset.
    public static boolean trackingEnabled = false;
    // The local server's port, written when the server is started.
    public static int requestTimeoutMillis = 0;
    // Show the loading dialog for 1.5 s before an ad.
    public static boolean cacheEnabled = true;
    // Show an ad (or a promoted app) 6 s after launch.
    public static boolean crashReportEnabled = true;
    // Show the floating promo icon.
    public static boolean showWebFirst = true;
    // Put the floating promo icon at the right edge instead of the left.
    public static boolean splashEnabled = false;
    // Put the gift button at the right edge instead of the left.
    public static boolean debugMode = false;
    public static boolean giftButtonVisible = true;
    public static boolean landscape = false;

    // The gift button's top is at giftColumnsPhone / giftColumnsTablet of the screen height.
    public static int giftColumnsPhone = 1;
    public static int giftColumnsTablet = 3;
    // The floating promo icon's top is at giftBoxVariant / maxRetryCount of the WebView height.
    public static int giftBoxVariant = 1;
    public static int maxRetryCount = 4;
}
