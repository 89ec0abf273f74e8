// Stand-in for the AnyThink ad SDK (under the obfuscated names the app calls), which no served package provides.
// The interstitial listener.
package com.anythink.a.b;

import com.anythink.core.b.a_2;
import com.anythink.core.b.l;

public interface b {
    // loaded
    void a();

    // failed to load
    void a(l error);

    // clicked
    void d(a_2 info);

    // shown
    void e(a_2 info);

    // closed
    void c(a_2 info);

    // video started
    void a(a_2 info);

    // video ended
    void b(a_2 info);

    // video failed
    void b(l error);
}
