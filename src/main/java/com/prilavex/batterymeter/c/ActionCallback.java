/*
 * Callback for an action's prepare, complete and cancel stages.
 */
package com.prilavex.batterymeter.c;

public interface ActionCallback {
    void onPrepare();
    void onComplete();
    void onCancel();
}
