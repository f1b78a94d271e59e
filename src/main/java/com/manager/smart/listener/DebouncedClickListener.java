package com.manager.smart.listener;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * An OnClickListener which rejects click events on a view received within the interval
 * after the previous click on the same view.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private final long intervalMillis;
    /**
     * Weak keys let views that are gone drop out of the map without being removed here.
     */
    private Map<View, Long> lastClickTimes;

    public DebouncedClickListener(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        lastClickTimes = new WeakHashMap<View, Long>();
    }

    /** Uses 150ms as interval. */
    public DebouncedClickListener() {
        this(150);
    }

    /**
     * Final, so subclasses handle clicks only through onDebouncedClick and cannot skip the check.
     */
    @Override
    public final void onClick(View view) {
        Long lastClickTime = lastClickTimes.get(view);
        long currentUptime = SystemClock.uptimeMillis();
        // The time is stored before the check, so every click on the view restarts the interval,
        // even a rejected one.
        lastClickTimes.put(view, currentUptime);
        // A view clicked for the first time has no entry and always passes; with 150ms, clicks at
        // 0, 100 and 200 fire only the first.
        if (lastClickTime == null || currentUptime - lastClickTime > intervalMillis) {
            onDebouncedClick(view);
        }
    }

    public abstract void onDebouncedClick(View v);
}
