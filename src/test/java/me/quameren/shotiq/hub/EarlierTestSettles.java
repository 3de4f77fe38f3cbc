package me.quameren.shotiq.hub;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test starts once the app's background work from the test before has left the app's code, for up to ten
 * seconds. Robolectric then resets the loopers, so nothing that work posts to the main thread lands in the new test.
 */
public final class EarlierTestSettles implements TestEnvironmentLifecyclePlugin {
    @Override public void onSetupApplicationState() {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (appCodeRunsElsewhere() && System.nanoTime() < deadline) {
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** Whether a thread other than this one is in the app's code. */
    public static boolean appCodeRunsElsewhere() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) if (frame.getClassName().startsWith("me.quameren.shotiq.hub.")) return true;
        }
        return false;
    }
}
