/*
 * Tests BackgroundExecutor under Robolectric, where the main looper is paused and its clock moves
 * only when idled. An undelayed main-thread task must run before the call returns, a delayed one
 * waits its full delay, and a cancelled one never runs. Delayed background work must run on a
 * thread other than the main one.
 */
package com.peldafen.passenger.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peldafen.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundExecutorTest {

    @Test
    public void runsInlineOnMainThreadAndDelaysAndCancels() {
        assertEquals("Passenger", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        // One flag per task, held in an array so the lambdas can set them.
        boolean[] ran = new boolean[3];
        BackgroundExecutor.executeOnMainThread(() -> ran[0] = true);
        assertTrue(ran[0]);

        BackgroundExecutor.executeOnMainThread(() -> ran[1] = true, 500);
        // The same lambda object is handed to both the delayed call and cancel.
        Runnable cancelled = () -> ran[2] = true;
        BackgroundExecutor.executeOnMainThread(cancelled, 500);
        BackgroundExecutor.cancel(cancelled);
        // 499 ms leaves the task due at 500 ms pending; the next 1 ms reaches it exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(ran[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(ran[1]);
        assertFalse(ran[2]);
    }

    @Test
    public void delayedBackgroundWorkLeavesTheMainThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Thread[] thread = new Thread[1];
        BackgroundExecutor.executeOnBackground(() -> {
            thread[0] = Thread.currentThread();
            done.countDown();
        }, 200);
        // Advances the clock by the delay; the latch then waits up to five seconds for the other
        // thread to run the task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertFalse(thread[0] == Looper.getMainLooper().getThread());
    }
}
