/*
 * Shared HUD state. Every field is volatile, so a value written on one thread is seen by readers
 * on other threads without locks. The bottleneck label and the test message each have their own
 * expiry field.
 */
package dev.vector.fabric;

/** HUD-side mutable state. */
public final class HudExtras {
    private HudExtras() {}

    public static volatile String bottleneck = "";
    public static volatile long bottleneckWantedUntil;

    /** Test indicator message, shown while {@link System#nanoTime()} is before {@code testUntil}. */
    public static volatile String test = "";
    public static volatile long testUntil;

    public static volatile boolean splitForced;

    public static volatile boolean persistentBuffersSupported;

    public static String testLine() {
        return System.nanoTime() < testUntil ? test : "";
    }
}
