/*
 * Calls s.g with the given activity and logs a warning, rather than rethrowing, when it throws a
 * RuntimeException.
 */
package org.lorvolin.port135545;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135545", "Update check unavailable", e);
        }
    }
}
