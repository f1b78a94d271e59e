/*
 * Collects one report through chained setters and turns it into a JSON payload handed to a
 * ReporterEngine. A builder starts at level DEBUG, name UNNAMED and empty content. It resolves its
 * thread name through the engine when constructed, so the thread recorded is the one that created
 * the builder, not the one that sends it. Each setter overwrites a single slot, so within a chain
 * the last call for a slot wins. send checks the process-wide once-per-name set, then buildPayload
 * assembles the packageInfo, event, build and unlimitedParams keys and passes the object to
 * engine.submit.
 */
package com.sylalor.commons.reporter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ReportBuilder {
    /**
     * Shared by every builder in the process and holds the names reported with once(). A second
     * once() report under the same name is dropped, even when it comes from another builder.
     */
    static Set<String> sentNames = new HashSet<String>();
    String level = "DEBUG";    //DEBUG, WARNING, ERROR, CRITICAL
    String name = "UNNAMED";
    Object content = "";
    Object param = null;
    Throwable throwable = null;
    /**
     * 0 when a caller's throwable is attached and 1 when withStackTrace created one at the call
     * site; it is passed along with the throwable to engine.formatThrowable.
     */
    int stackMode = 0;
    boolean sendOnce = false;
    boolean includeBuild = true;
    /**
     * Only forwarded as the payload's unlimitedParams flag; detailed() turns it on.
     */
    boolean unlimitedParams = false;
    private final ReporterEngine engine;
    private String threadName;

    public ReportBuilder(ReporterEngine engine) {
        this.engine = engine;
        captureThread();
    }

    /**
     * Sets both name and level, while the no-argument level methods below change the level and
     * leave the name as it was.
     */
    public ReportBuilder debug(String name) {
        try {
            return setName(name).setLevel("DEBUG");
        } catch(Exception ignore) {
            return this;
        }
    }

    public ReportBuilder warning(String name) {
        try {
            return setName(name).setLevel("WARNING");
        } catch(Exception e) {
            e.printStackTrace();
            return this;
        }

    }

    public ReportBuilder error(String name) {
        try {
            return setName(name).setLevel("ERROR");
        } catch(Exception e) {
            e.printStackTrace();
            return this;
        }

    }

    public ReportBuilder critical(String name) {
        try {
            return setName(name).setLevel("CRITICAL");
        } catch(Exception e) {
            e.printStackTrace();
            return this;
        }
    }

    public ReportBuilder once() {
        sendOnce = true;
        return this;
    }

    /**
     * Shares its field with withStackTrace, so whichever of the two is called last decides what
     * gets formatted.
     */
    public ReportBuilder withThrowable(Throwable throwable) {
        this.throwable = throwable;
        stackMode = 0;
        return this;
    }

    public ReportBuilder withStackTrace() {
        // The Throwable is created here, so its stack trace shows the chain's caller at this
        // moment rather than the place where send later runs.
        this.throwable = new Throwable("STACKTRACE");
        stackMode = 1;
        return this;
    }

    public ReportBuilder setName(String loggerName) {
        name = loggerName;
        return this;
    }

    public ReportBuilder setLevel(String level) {
        this.level = level;
        return this;
    }

    public ReportBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    public ReportBuilder setParam(Object param) {
        this.param = param;
        return this;
    }

    // The vocabulary of the app's report chains: level words set level, name words set name,
    // payload words set content, param or throwable, and the rest only join a chain.
    public ReportBuilder debug() { return setLevel("DEBUG"); }
    public ReportBuilder verbose() { return debug(); }
    public ReportBuilder event() { return debug(); }
    public ReportBuilder event(String name) { return debug(name); }
    public ReportBuilder info(String name) { return debug(name); }
    public ReportBuilder warning() { return setLevel("WARNING"); }
    public ReportBuilder important() { return warning(); }
    public ReportBuilder flag() { return warning(); }
    public ReportBuilder error() { return setLevel("ERROR"); }
    public ReportBuilder error(Throwable throwable) { return error().withThrowable(throwable); }
    public ReportBuilder asError() { return error(); }
    public ReportBuilder markError() { return error(); }
    public ReportBuilder nonFatal() { return error(); }
    public ReportBuilder critical() { return setLevel("CRITICAL"); }
    public ReportBuilder fatal() { return critical(); }
    public ReportBuilder fatal(String name) { return critical(name); }
    public ReportBuilder severe() { return critical(); }
    public ReportBuilder markSevere() { return critical(); }
    public ReportBuilder urgent() { return critical(); }
    public ReportBuilder highPriority() { return critical(); }
    public ReportBuilder message(String name) { return setName(name); }
    public ReportBuilder setMessage(String name) { return setName(name); }
    public ReportBuilder withMessage(String name) { return setName(name); }
    public ReportBuilder errorMessage(String name) { return error(name); }
    public ReportBuilder title(String name) { return setName(name); }
    public ReportBuilder tag(String name) { return setName(name); }
    public ReportBuilder withTag(String name) { return setName(name); }
    public ReportBuilder withTag() { return this; }
    public ReportBuilder category(String name) { return setName(name); }
    public ReportBuilder addPackageFilter(String name) { return setName(name); }
    /**
     * Unlike setContent, this accepts any Object, which is placed under the event's content key.
     */
    public ReportBuilder detail(Object content) { this.content = content; return this; }
    public ReportBuilder detail() { return this; }
    public ReportBuilder details(Object content) { return detail(content); }
    public ReportBuilder withDetail(Object content) { return detail(content); }
    public ReportBuilder data(Object param) { return setParam(param); }
    public ReportBuilder extra(Object param) { return setParam(param); }
    public ReportBuilder attach(Object param) { return setParam(param); }
    public ReportBuilder setExtra(Object param) { return setParam(param); }
    public ReportBuilder addParam(Object param) { return setParam(param); }
    public ReportBuilder exception(Throwable throwable) { return withThrowable(throwable); }
    public ReportBuilder withException(Throwable throwable) { return withThrowable(throwable); }
    public ReportBuilder setException(Throwable throwable) { return withThrowable(throwable); }
    public ReportBuilder cause(Throwable throwable) { return withThrowable(throwable); }
    public ReportBuilder setCause(Throwable throwable) { return withThrowable(throwable); }
    public ReportBuilder attachStackTrace() { return withStackTrace(); }
    public ReportBuilder throttled() { return once(); }
    public ReportBuilder detailed() { unlimitedParams = true; return this; }
    public ReportBuilder withContext() { includeBuild = true; return this; }
    public ReportBuilder withDefaults() { return this; }
    public ReportBuilder prepare() { return this; }
    public ReportBuilder build() { return this; }
    public ReportBuilder builder() { return this; }
    public ReportBuilder newEvent() { return this; }
    public ReportBuilder loadServices() { return this; }
    public void submit() { send(); }
    /**
     * Overwrites any param set earlier in the chain before sending.
     */
    public void send(Object param) { setParam(param).send(); }

    /**
     * Exceptions from the lookup are printed and leave threadName null, which the event then
     * records as JSON null.
     */
    private ReportBuilder captureThread() {
        try {
            resolveThread(Thread.currentThread().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    ReportBuilder resolveThread(String threadName) {
        try {
            // The engine's provider maps the raw name; Reporter.create installs one that folds
            // pool thread names into a single value.
            this.threadName = engine.threadNameProvider.provide(threadName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public void send() {
        // The name is recorded before the payload is built, so if building or submitting fails the
        // name still counts as sent and later once() reports under it are skipped.
        if (sendOnce) {
            if (sentNames.contains(name)) {
                return;
            }
            sentNames.add(name);
        }
        // Exceptions from building or submitting are printed and swallowed, so send does not pass
        // them on to the caller.
        try {
            JSONObject payload = buildPayload();
            engine.submit(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        JSONObject build = buildInfo();
        JSONObject packageInfo = packageInfo();
        JSONObject event = eventJson();
        putOrNull(payload, "packageInfo", packageInfo);
        putOrNull(payload, "event", event);
        // With includeBuild off, the build key is still present and holds JSON null.
        if (includeBuild) {
            putOrNull(payload, "build", build);
        } else {
            putOrNull(payload, "build", null);
        }
        putOrNull(payload, "unlimitedParams", Boolean.valueOf(unlimitedParams));
        return payload;
    }

    JSONObject buildInfo() throws JSONException {
        return ReporterEngine.buildInfo();
    }

    JSONObject packageInfo() throws JSONException {
        return engine.packageInfo();
    }

    JSONObject eventJson() throws JSONException {
        JSONObject payload = new JSONObject();
        putOrNull(payload, "type", level);
        putOrNull(payload, "content", content);
        putOrNull(payload, "name", name);
        putOrNull(payload, "thread", threadName);
        // With a throwable, param is folded into the engine's formatted output; otherwise param is
        // stored as it is.
        if (throwable != null) {
            try {
                putOrNull(payload, "param", engine.formatThrowable(throwable, stackMode, param, true));
            } catch(JSONException e) {
                // The fallback text keeps the throwable's simple class name and the param. For
                // example, an IOException with param 42 gives the message followed by
                // IOException,42.
                putOrNull(payload, "param", "Reporter Formatting Exception Ocurred : " + throwable.getClass().getSimpleName() + "," + param);
                e.printStackTrace();
            }
        } else {
            putOrNull(payload, "param", param);
        }
        return payload;
    }

    static void putOrNull(JSONObject payload, String key, Object value) throws JSONException {
        // In org.json, put with a null value removes the key, so JSONObject.NULL keeps every key
        // present with an explicit null.
        if (value == null) {
            payload.put(key, JSONObject.NULL);
        } else {
            payload.put(key, value);
        }
    }

}
