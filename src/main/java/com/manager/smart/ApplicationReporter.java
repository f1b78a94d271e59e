package com.manager.smart;

import android.content.Context;

import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;
import com.sylalor.commons.reporter.ReporterService;

/**
 * Initialises the Reporter with this app's package, version and report endpoint (the setting reporter_endpoint).
 * Listed for ServiceLoader, so Reporter.loadServices finds it.
 */
public class ApplicationReporter implements ReporterService {

    public static void init() {
        Context context = App.getInstance().getAppContext();
        String buildType = "release";
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Reporter.initialize(info.packageName, info.versionCode, info.versionName, buildType,
                    context.getString(R.string.reporter_endpoint));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Reporter.initialize(context.getPackageName(), 0, "", buildType, context.getString(R.string.reporter_endpoint));
        }
    }

    @Override
    public void initializeService() {
        init();
    }
}
