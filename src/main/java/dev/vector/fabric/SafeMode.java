/*
 * Keeps a set of failed feature names for the whole session, which any thread can add to and
 * check. No method removes a name. testPoint lets a system property force one named feature to
 * fail.
 */
package dev.vector.fabric;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

/**
 * Per-feature safe mode. A feature that fails calls {@link #trip} with its name and is then reported
 * as {@link #off} for the rest of the session.
 */
public final class SafeMode {
    private SafeMode() {}

    private static final Set<String> TRIPPED = ConcurrentHashMap.newKeySet();
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final String FORCE = System.getProperty("vectors.test.forceFailure", "");

    /** Throws when the {@code vectors.test.forceFailure} property names this feature. */
    public static void testPoint(String feature) {
        if (!FORCE.isEmpty() && FORCE.equals(feature)) {
            throw new IllegalStateException("forced test failure: " + feature);
        }
    }

    public static boolean off(String feature) {
        return !TRIPPED.isEmpty() && TRIPPED.contains(feature);
    }

    /** Disables {@code feature} for the session (logged once). */
    public static void trip(String feature, Throwable t) {
        // add returns false for a name already present, so only a feature's first failure is
        // logged.
        if (TRIPPED.add(feature)) {
            LoggerFactory.getLogger("Vectors")
                    .error("Vectors safe mode: '{}' failed and is now disabled for this session; Minecraft's own behaviour is used instead.", feature, t);
        }
    }

    public static Set<String> tripped() {
        // Returns an immutable copy, so callers get a fixed view and cannot change the set.
        return Set.copyOf(TRIPPED);
    }
}
