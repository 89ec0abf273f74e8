// Stand-in for the AnyThink ad SDK (under the obfuscated names the app calls), which no served package provides.
// An ad error; d() gives its code.
package com.anythink.core.b;

public class l {
    private String code;

    public String d() {
        return code;
    }
}
