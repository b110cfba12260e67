package com.vellavex.bleclient.bluetooth.util;

import android.content.Context;

/**
 * The application context that BleClient connects with.
 */
public class BleContecxt {

    private static Context context;

    public static void set(Context applicationContext) {
        context = applicationContext;
    }

    public static Context get() {
        return context;
    }
}
