package tracing;

import android.os.Trace;

/**
 * Hands trace sections on to android.os.Trace.
 */
public final class Tracing {

    private Tracing() {
    }

    public static boolean isEnabled() {
        return Trace.isEnabled();
    }

    public static void beginSection(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
