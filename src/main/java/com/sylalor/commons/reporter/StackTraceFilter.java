/*
 * Trims stack traces to frames from classes under registered prefixes. filter first runs
 * nullifyForeign, which keeps index 0 and puts null in place of each non-matching frame. It then
 * runs compact, which drops every null that directly follows another null.
 */
package com.sylalor.commons.reporter;

import java.util.ArrayList;
import java.util.TreeSet;

class StackTraceFilter {
    /**
     * The TreeSet drops duplicate prefixes; with none registered, every frame after the first
     * becomes null.
     */
    final TreeSet<String> prefixes;

    StackTraceFilter() {
        this.prefixes = new TreeSet<String>();
    }

    void addPrefix(String prefix) {
        prefixes.add(prefix);
    }

    public boolean matchesPrefix(StackTraceElement elem) {
        String className = elem.getClassName();
        for (String prefix : prefixes) {
            // Prefix matching is plain string matching, so "com.sylalor" also matches
            // "com.socialnmobilex".
            if (className.startsWith("" + prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the first element and collapses each run of elements outside the
     * filtered prefixes into a single null entry.
     */
    public StackTraceElement[] filter(StackTraceElement[] elements) {
        return compact(nullifyForeign(elements));
    }

    StackTraceElement[] nullifyForeign(StackTraceElement[] elements) {
        ArrayList<StackTraceElement> newElems = new ArrayList<StackTraceElement>();
        for (int i = 0; i < elements.length; i++) {
            StackTraceElement elem = elements[i];
            if (i == 0 || matchesPrefix(elem)) {
                newElems.add(elem);
            } else {
                newElems.add(null);
            }
        }
        return newElems.toArray(new StackTraceElement[0]);
    }

    /**
     * lastNull starts false, so a leading null survives. For example, [A, x, y, C, z] with x, y
     * and z foreign becomes [A, null, null, C, null] and then [A, null, C, null].
     */
    StackTraceElement[] compact(StackTraceElement[] elements) {
        ArrayList<StackTraceElement> newElems = new ArrayList<StackTraceElement>();
        boolean lastNull = false;
        for (StackTraceElement elem : elements) {
            if (elem != null || !lastNull) {
                newElems.add(elem);
            }
            lastNull = elem == null;
        }
        return newElems.toArray(new StackTraceElement[0]);
    }
}
