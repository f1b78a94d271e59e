/*
 * Provides the process-wide entry point for reports: a Reporter wraps one ReporterEngine and hands
 * out ReportBuilders bound to it. initialize stores the first instance, built from explicit build
 * details. Without that instance, getInstance runs ServiceLoader lookups and then falls back to a
 * cached instance built from the app's package info or from placeholder values. create sets up the
 * engine with package filters, starts it and installs a thread name provider.
 */
package com.sylalor.commons.reporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ServiceLoader;
import java.util.logging.Logger;

/**
 * Proxy class of ReporterEngine
 */
@SuppressWarnings("unused")

public class Reporter {
    protected final static Logger logger = Logger.getLogger("snmcommons.Reporter");

    private static Reporter instance;
    private static final Object lock = new Object();
    /**
     * Used only while instance is unset; once instance exists, getInstance returns it instead.
     */
    private static Reporter fallbackInstance;
    private final ReporterEngine engine;

    /**
     * The first call wins; later calls return the existing instance and ignore their arguments.
     */
    public static Reporter initialize(String packageName, int versionCode, String version, String buildType, String endpoint) {
        if (instance == null) {
            instance = create(packageName, versionCode, version, buildType, endpoint);
        }
        return instance;
    }

    /**
     * Calls initializeService on every ReporterService that ServiceLoader finds. Returns true if
     * at least one was found; otherwise it logs the error five times.
     */
    public static boolean loadServices() {
        boolean resolved = false;
        ServiceLoader<ReporterService> services = ServiceLoader.load(ReporterService.class);
        for (ReporterService service : services) {
            service.initializeService();
            resolved = true;
        }
        if (!resolved) {
            for (int i = 0; i < 5; i++) {
                logger.severe("REPORTER CANNOT FIND REPORTER SERVICE IMPL!!!!!");
            }
        }
        return resolved;
    }


    public static Reporter getDefault() {
        return getInstance(null);
    }

    public static Reporter getInstance() {
        return getDefault();
    }

    public static Reporter getInstance(Context context) {
        synchronized (lock) {
            // While instance is unset, each call reruns loadServices, so services are initialized
            // again on every lookup until instance is set.
            if (instance == null) {
                loadServices();
                // Checked again because a service run above may have set instance through
                // initialize.
                if (instance != null) {
                    return instance;
                }
                if (fallbackInstance == null) {
                    try {
                        // Without a context, or when the package lookup fails, placeholder package
                        // details are used below.
                        if (context != null) {
                            fallbackInstance = createFromPackage(context, "release", "http://reports.example");
                        }
                    } catch (PackageManager.NameNotFoundException ignore) {
                    }
                    if (fallbackInstance == null) {
                        fallbackInstance = create("XXXX.XXXX.XXXX", 1, "1.0", "release", "http://reports.example");
                    }
                }
                return fallbackInstance;
            } else {
                return instance;
            }
        }
    }

    public static ReportBuilder newReport() {
        return Reporter.getDefault().newBuilder();
    }

    static Reporter createFromPackage(Context context, String buildType, String endpoint) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
        return create(info.packageName, info.versionCode, info.versionName, buildType, endpoint);
    }

    /**
     * A malformed endpoint leaves uri null, and the engine is still built.
     */
    static Reporter create(String packageName, int versionCode, String version, String buildType, String endpoint) {
        URI uri = null;
        try {
            uri = new URI(endpoint);
        } catch (URISyntaxException ignore) {}
        ReporterEngine engine = new ReporterEngine(packageName, versionCode, version, buildType, uri);
        engine.addPackageFilter("com.sylalor");
        engine.addPackageFilter("android.support");
        try {
            engine.start();
            // Set after start, so if start throws the provider is not installed, but the Reporter
            // is still returned.
            engine.setThreadNameProvider(new ReporterEngine.ThreadNameProvider() {
                @Override
                public String provide(String engineThreadName) {
                    String threadName = super.provide(engineThreadName);
                    // Names from executor pools, such as pool-1-thread-3, are reported as
                    // pool-thread so they group under one name.
                    if (threadName.startsWith("pool")) {
                        return "pool-thread";
                    } else {
                        return threadName;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Reporter(engine);
    }

    Reporter(ReporterEngine engine) {
        this.engine = engine;
    }

    public void addPackageFilter(String prefix) {
        try {
            this.engine.addPackageFilter(prefix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each builder captures the calling thread's name when it is created here.
     */
    public ReportBuilder newBuilder() {
        return new ReportBuilder(engine);
    }

    public ReportBuilder newEvent() {
        return newBuilder();
    }

    public ReportBuilder report(String name) {
        return newBuilder().setName(name);
    }

}
