package com.vellavex.bleclient.handler;

import android.os.Handler;
import android.os.Looper;

import com.vellavex.bleclient.handler.runable.Action;

import java.util.concurrent.CountDownLatch;

/**
 * Runs actions on the main thread.
 */
public class Run {

    public static void onUiAsync(final Action action) {
        new Handler(Looper.getMainLooper()).post(action::call);
    }

    /**
     * Returns once the action has run: at once when called on the main thread.
     */
    public static void onUiSync(final Action action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.call();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                action.call();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
