/*
 * Registers one receiver for a list of actions, and unregisters it without throwing when it was
 * never registered or was already removed.
 */
package com.miui.extraphoto.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

public abstract class ReceiverUtils {
    private static final String TAG = "ReceiverUtils";

    public static void registerReceiver(Context context, BroadcastReceiver receiver, int flags, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The flags pass straight through to Context.registerReceiver; with no actions, the filter
        // matches nothing.
        context.registerReceiver(receiver, filter, flags);
    }

    public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "receiver not registered", e);
        }
    }
}
