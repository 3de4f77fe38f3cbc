package standin;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server (StandInServer) once per test JVM, from surefire, before any Robolectric sandbox exists, and
 * stops it when the run ends.
 */
public final class StandInListener extends RunListener {
    @Override public void testRunStarted(Description description) throws Exception { StandInServer.start(); }
    @Override public void testRunFinished(Result result) { StandInServer.stop(); }
}
