package com.manager.smart;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's usage events. The analytics service is not part of this build: each event is handed to the log.
 */
public class Analytics {
    /**
     * The level is raised to INFO in the static block below, so the events pass even though the
     * start-up sets the root logger to WARNING.
     */
    private static final Logger logger = AppLogger.getLogger(Analytics.class);
    /**
     * Made when the class loads; getInstance always returns this one object.
     */
    private static final Analytics instance = new Analytics();

    static {
        // The start-up sets the root logger to WARNING; the events are logged at INFO.
        logger.setLevel(Level.INFO);
    }

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * These four factories are alike: each returns a new Event, so parameters never carry over
     * from one event to the next.
     */
    public static Event getTracker() {
        return new Event();
    }

    public static Event tracker() {
        return new Event();
    }

    public static Event event() {
        return new Event();
    }

    public static Event newEvent() {
        return new Event();
    }

    /**
     * Logged at once, with category "screen" and the screen name as its action.
     */
    public void trackScreen(String screen) {
        new Event().event("screen", screen).send();
    }

    public Event event(String category, String action) {
        return new Event().event(category, action);
    }

    public Event trackEvent(String category, String action) {
        return event(category, action);
    }

    /** One event: a category, an action and its parameters, sent once complete. */
    public static class Event {
        /**
         * These defaults stand when event() is never called: category "command" and an empty
         * action.
         */
        private String category = "command";
        private String action = "";
        /**
         * The LinkedHashMap logs parameters in the order first added. A repeated key keeps its
         * first place and takes the last value.
         */
        private final Map<String, Object> params = new LinkedHashMap<String, Object>();

        public Event event(String category, String action) {
            this.category = category;
            this.action = action;
            return this;
        }

        public Event param(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public Event addParam(String key, Object value) {
            return param(key, value);
        }

        public Event put(String key, Object value) {
            return param(key, value);
        }

        /**
         * Every entry is copied, and a key already present is overwritten.
         */
        public Event put(Map<String, ?> values) {
            params.putAll(values);
            return this;
        }

        public Event putAll(Map<String, ?> values) {
            return put(values);
        }

        public Event putStats(Map<String, ?> values) {
            return put(values);
        }

        public Event putSummary(Map<String, ?> values) {
            return put(values);
        }

        public Event params(Map<String, ?> values) {
            return put(values);
        }

        public Event putCount(int count) {
            return param("count", count);
        }

        /**
         * Nothing is reset, so each call logs the same event again. Example line: "event
         * menu_bottom/cut {loc=...}".
         */
        public void send() {
            logger.info("event " + category + "/" + action + " " + params);
        }
    }

    /** The name an event gives a command's result. */
    public static class OperationStatus {
        public static String toName(Enum<?> result) {
            // The constant's name in lower case, e.g. SUCCESS gives "success"; null gives
            // "undefined".
            return result == null ? "undefined" : result.name().toLowerCase();
        }

        public static String fromResult(Enum<?> result) {
            return toName(result);
        }

        public static String nameOf(Enum<?> result) {
            return toName(result);
        }

        public static String toLabel(Enum<?> result) {
            return toName(result);
        }
    }
}
