// Stand-in for the AdMob SDK, which no served package provides: loads at once and reports through its listener.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
