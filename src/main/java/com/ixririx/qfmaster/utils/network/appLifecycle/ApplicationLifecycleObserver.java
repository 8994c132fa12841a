/*
 * Logs when the whole app process goes to the background or back to the foreground.
 * ProcessLifecycleOwner delivers its ON_STOP and ON_START events to the two annotated methods.
 */
package com.ixririx.qfmaster.utils.network.appLifecycle;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class ApplicationLifecycleObserver implements LifecycleObserver {
    /**
     * Process-level ON_STOP follows the stop of the last visible activity, not of each single
     * activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
        // App moves to background
        Log.d("iCommObserver", "Moving to background…");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {
        // App returns to foreground
        Log.d("iCommObserver", "Returning to foreground…");
    }
}
