/*
 * A callback with no arguments and no result, which Run posts to the main thread.
 */
package com.vellavex.bleclient.handler.runable;

public interface Action {
    void call();
}
