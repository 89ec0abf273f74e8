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
    public static int bannerDelaySeconds = 0;
    // Seconds after install before the floating promo icon shows.
    public static int floatingIconDelaySeconds = 0;
    // Seconds after install after which promoted apps are picked at random.
    public static int randomAppAfterSeconds = 3600;

    public static String admobAppId = "admob-app-id";
    public static String rewardedVideoAdUnitId = "admob-rewarded-video-unit";
    public static String interstitialAdUnitId = "admob-interstitial-unit";
    public static String rewardVideoPlacementId = "anythink-reward-video-placement";
    public static String interactionPlacementId = "anythink-interstitial-placement";

    // Serve g.html from the local server instead of file:///android_asset.
    public static boolean useLocalServer = false;
    // The local server's port, written when the server is started.
    public static int localServerPort = 0;
    // Show the loading dialog for 1.5 s before an ad.
    public static boolean showLoadingBeforeAd = true;
    // Show an ad (or a promoted app) 6 s after launch.
    public static boolean showLaunchAd = true;
    // Show the floating promo icon.
    public static boolean floatingIconEnabled = true;
    // Put the floating promo icon at the right edge instead of the left.
    public static boolean floatingIconOnRight = false;
    // Put the gift button at the right edge instead of the left.
    public static boolean giftButtonOnRight = false;
    public static boolean giftButtonVisible = true;
    public static boolean landscape = false;

    // The gift button's top is at giftTopNumerator / giftTopDenominator of the screen height.
    public static int giftTopNumerator = 1;
    public static int giftTopDenominator = 3;
    // The floating promo icon's top is at floatingIconTopNumerator / floatingIconTopDenominator
    // of the WebView height.
    public static int floatingIconTopNumerator = 1;
    public static int floatingIconTopDenominator = 4;
}
