package com.manager.smart.listener;

/**
 * Listener *funzionali* per il progresso
 */
public interface ProgressListener {
    /**
     * Reports progress p out of total; both are longs for large sizes.
     */
    void onProgress(long p, long total);
}
