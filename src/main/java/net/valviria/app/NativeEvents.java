package net.valviria.app;

import android.util.Log;

import org.json.JSONObject;

/**
 * The native→JS event channel: callers build the event {@link JSONObject} (with {@link Util#obj})
 * and {@link #emit} hands its serialised string to whatever sink is registered. With no sink
 * registered {@link #emit} is a silent no-op - never a throw.
 */
final class NativeEvents {

    private NativeEvents() {}

    /** Delivers one already-serialised event to JS. Implementations may be called off the main
     *  thread. */
    interface Sink {
        void deliver(String json);
    }

    /** volatile: set and read from different threads; emit reads the latest. */
    private static volatile Sink sink;

    static void setSink(Sink s) {
        // Replaces any earlier sink; only the last one registered gets events.
        sink = s;
    }

    /** Unregisters {@code s} only when it is still current - a newer sink must survive a stale
     *  unregistration. */
    static void clearSink(Sink s) {
        // Reference comparison: only the very sink instance that was registered clears itself.
        if (sink == s) sink = null;
    }

    static void emit(JSONObject ev) {
        // Serialised here, on the caller's thread.
        emit(ev.toString());
    }

    static void emit(String json) {
        // Read once into a local so a concurrent clearSink() between the null check and deliver()
        // can't null it.
        Sink s = sink;
        if (s == null) return; // no listener registered
        try {
            s.deliver(json);
        } catch (Throwable t) {
            // A failing sink must not escape into the caller (e.g. a download worker thread);
            // log and drop the event instead.
            Log.w("DQ", "event delivery failed", t);
        }
    }

    /** Reports a permission's granted state to the page. */
    static void permission(String name, boolean granted) {
        emit(Util.obj("type", "permission", "name", name, "granted", granted));
    }
}
