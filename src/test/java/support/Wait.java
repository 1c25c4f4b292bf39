/*
 * Both helpers poll in 10 ms steps and run the main looper's tasks on each pass, so callbacks
 * posted from HTTP threads run on the test thread. An interrupt during a sleep becomes an
 * AssertionError.
 */
package support;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waits for work on other threads (HTTP replies) while running what they post to the main looper. */
public final class Wait {
    private Wait() {
    }

    public static void until(String what, BooleanSupplier condition) {
        // 15 seconds from now. The condition is read once more after the deadline passes, before
        // the assert fails.
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets in-flight replies land, for checks that something did not happen. */
    public static void settle() {
        // settle always takes the full half second. A last idle after the loop runs anything
        // posted during the final sleep.
        long end = System.nanoTime() + 500_000_000L;
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
