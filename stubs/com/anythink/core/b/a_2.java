// Stand-in for the AnyThink ad SDK (under the obfuscated names the app calls), which no served package provides.
// The information on a shown ad.
package com.anythink.core.b;

public class a_2 {
}
