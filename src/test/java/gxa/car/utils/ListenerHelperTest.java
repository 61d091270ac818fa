/*
 * Checks ListenerHelper's registration lifecycle with a Helper whose registerWithServer throws on
 * the first call and succeeds only on call succeedAt. The first addListener registers, failures
 * are retried on the main looper after a delay, removing the last listener unregisters or drops a
 * pending retry, and foreach posts each delivery, logging a listener that throws and going on.
 */
package gxa.car.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenerHelperTest {

    /** Registration fails until the given attempt; a RemoteException counts as a failure. */
    private static class Helper extends ListenerHelper<String> {
        int registerCalls;
        int unregisterCalls;
        int succeedAt;
        final List<String> delivered = new ArrayList<>();

        Helper(int succeedAt) {
            this.succeedAt = succeedAt;
        }

        @Override
        protected boolean registerWithServer() throws RemoteException {
            registerCalls++;
            if (registerCalls == 1) {
                throw new RemoteException("server not up");
            }
            return registerCalls == succeedAt;
        }

        @Override
        protected void unregisterFromServer() {
            unregisterCalls++;
        }

        void dispatch() {
            foreach(listener -> {
                if (listener.equals("bad")) {
                    throw new RemoteException("dead listener");
                }
                delivered.add(listener);
            });
        }
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firstAddRegistersWithRetriesAndLastRemoveUnregisters() {
        Helper helper = new Helper(3);
        helper.addListener("a", null);
        assertEquals(1, helper.registerCalls);
        // The first retry comes exactly 2000 ms after the failed first call: nothing at 1999, call
        // 2 at 2000.
        idleFor(1999);
        assertEquals(1, helper.registerCalls);
        idleFor(1);
        assertEquals(2, helper.registerCalls);
        idleFor(10000);
        // Call 3 succeeds within the next 10000 ms and no further call follows.
        assertEquals(3, helper.registerCalls);

        helper.addListener("a", null);
        // A duplicate add does not register again; it is only logged.
        assertEquals(3, helper.registerCalls);
        assertEquals("The listener a has been added before!",
                ShadowLog.getLogsForTag("ListenerHelper").get(1).msg);
        assertThrows(NullPointerException.class, () -> helper.addListener(null, null));

        helper.removeListener("a");
        // Removing the only listener unregisters once, since registration succeeded.
        assertEquals(1, helper.unregisterCalls);
    }

    @Test
    public void removingTheLastListenerCancelsAPendingRetry() {
        Helper helper = new Helper(Integer.MAX_VALUE);
        helper.addListener("a", null);
        helper.addListener("b", null);
        // b was added while registration was pending and caused no call of its own; one listener
        // remains, so the retry at 2000 ms still runs.
        helper.removeListener("a");
        idleFor(2000);
        assertEquals(2, helper.registerCalls);

        helper.removeListener("b");
        idleFor(10000);
        assertEquals(2, helper.registerCalls);
        // With the last listener gone the pending retry is dropped, and unregisterFromServer is
        // not called because registration never succeeded.
        assertEquals(0, helper.unregisterCalls);
    }

    @Test
    public void foreachPostsToEachListenerAndSurvivesARemoteException() {
        Helper helper = new Helper(2);
        helper.addListener("bad", null);
        helper.addListener("good", null);
        helper.dispatch();
        // foreach only posts, so nothing arrives until the looper runs; registration has not
        // succeeded yet, and delivery does not wait for it.
        assertEquals(Arrays.asList(), helper.delivered);

        idleFor(0);
        assertEquals(Arrays.asList("good"), helper.delivered);
        assertEquals("Error in monitored listener.",
                ShadowLog.getLogsForTag("ListenerHelper").get(1).msg);
    }
}
