/*
 * Implementations found through ServiceLoader have initializeService called on every
 * Reporter.loadServices run.
 */
package com.sylalor.commons.reporter;

import android.support.annotation.Keep;

@Keep
public interface ReporterService {
    void initializeService();
}
