// Stand-in for the AnyThink ad SDK (under the obfuscated names the app calls), which no served package provides.
// The rewarded video listener.
package com.anythink.b.b;

import com.anythink.core.b.a_2;
import com.anythink.core.b.l;

public interface b {
    // loaded
    void a();

    // failed to load
    void a(l error);

    // play started
    void a(a_2 info);

    // play ended
    void b(a_2 info);

    // play failed
    void a(l error, a_2 info);

    // closed
    void c(a_2 info);

    // rewarded
    void e(a_2 info);

    // clicked
    void d(a_2 info);
}
