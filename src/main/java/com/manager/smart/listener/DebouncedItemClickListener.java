/*
 * Filters item clicks by uptime so that onDebouncedItemClick runs only when more than
 * intervalMillis has passed since the previous click on any item.
 */
package com.manager.smart.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * An OnItemClickListener which rejects click events received within the interval
 * after the previous click.
 */
public abstract class DebouncedItemClickListener implements AdapterView.OnItemClickListener {
    private final long intervalMillis;
    /**
     * Null until the first click, so the first click always passes.
     */
    private Long lastClickTime;

    public DebouncedItemClickListener(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /** Uses 200ms as interval. */
    public DebouncedItemClickListener() {
        this(200);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long currentUptime = SystemClock.uptimeMillis();
        if (lastClickTime == null || currentUptime - lastClickTime > intervalMillis) {
            onDebouncedItemClick(parent, view, position, id);
        }
        // Updated for rejected clicks too, so tapping every 150ms with a 200ms interval keeps
        // rejecting every click after the first.
        lastClickTime = currentUptime;
    }

    public abstract void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id);
}
