// Stand-in for the Pangle ad SDK, which no served package provides: its permission request asks nothing.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager manager = new TTAdManager();

    public static TTAdManager getAdManager() {
        return manager;
    }

    public static class TTAdManager {
        public void requestPermissionIfNecessary(Context context) {
        }
    }
}
