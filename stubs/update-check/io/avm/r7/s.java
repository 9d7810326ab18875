/*
 * Stand-in for the third-party update-check SDK that Entry.show calls. No registry serves the
 * SDK and there is no update server here, so this stand-in checks nothing and shows nothing.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) {
    }
}
