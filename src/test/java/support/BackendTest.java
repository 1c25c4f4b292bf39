/*
 * Each test gets app from Robolectric and the process-wide backend, which is started once and
 * reset to its empty state before every test.
 */
package support;

import android.app.Application;

import backend.StandInBackend;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A test of the app against the stand-in backend, which starts fresh for each test. */
public abstract class BackendTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StandInBackend backend;

    @Before
    public void startBackend() {
        backend = StandInBackend.start();
        backend.reset();
    }
}
