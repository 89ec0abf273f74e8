// Stand-in for the AnyThink ad SDK (under the obfuscated names the app calls), which no served package provides.
// The interstitial: a() loads at once, b() tells if it is ready, c() shows and closes it and uses it up.
package com.anythink.a.b;

import android.content.Context;

public class a_2 {
    private b listener;
    private boolean ready;

    public a_2(Context context, String placementId) {
    }

    public void a(b listener) {
        this.listener = listener;
    }

    public void a() {
        ready = true;
        listener.a();
    }

    public boolean b() {
        return ready;
    }

    public void c() {
        if (ready) {
            ready = false;
            com.anythink.core.b.a_2 info = new com.anythink.core.b.a_2();
            listener.e(info);
            listener.c(info);
        }
    }
}
