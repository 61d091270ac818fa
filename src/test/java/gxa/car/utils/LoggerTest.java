/*
 * Checks where Logger's static methods write, through Robolectric's ShadowLog: each level logs
 * under the caller's tag, infoForUml builds its tag from its first argument, and aggregate mode
 * puts everything under the Logger tag with the original tag as a prefix.
 */
package gxa.car.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void logsEachLevelUnderTheCallersTag() {
        Exception e = new Exception("boom");
        Throwable tr = new Throwable("cause");
        Logger.verbose("T", "v");
        Logger.debug("T", "d");
        Logger.info("T", "i", tr);
        Logger.warning("T", e);
        Logger.error("T", "e");
        Logger.infoForUml("A", "m");

        List<LogItem> logs = ShadowLog.getLogsForTag("T");
        // Five, because the infoForUml line goes under the tag A : rather than T.
        assertEquals(5, logs.size());
        assertEquals(Log.VERBOSE, logs.get(0).type);
        assertEquals("v", logs.get(0).msg);
        assertEquals(Log.DEBUG, logs.get(1).type);
        assertEquals(Log.INFO, logs.get(2).type);
        assertSame(tr, logs.get(2).throwable);
        assertEquals(Log.WARN, logs.get(3).type);
        // warning given an exception logs its stack trace text as the message.
        assertEquals(Log.getStackTraceString(e), logs.get(3).msg);
        assertEquals(Log.ERROR, logs.get(4).type);
        assertEquals("m", ShadowLog.getLogsForTag("A : ").get(0).msg);
    }

    @Test
    public void aggregateModeLogsUnderOneTagUntilTurnedOff() {
        Logger.setAggregateLog(true);
        Logger.warning("T", "w");
        Logger.infoForUml("A", "m");
        Logger.setAggregateLog(false);
        Logger.debug("T", "d");

        List<LogItem> logs = ShadowLog.getLogsForTag("Logger");
        assertEquals(2, logs.size());
        assertEquals("T w", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(0).type);
        // Aggregate mode joins tag and message with a space, or with space, colon, space for
        // infoForUml; once turned off, debug logs under T again.
        assertEquals("A : m", logs.get(1).msg);
        assertEquals("d", ShadowLog.getLogsForTag("T").get(0).msg);
    }
}
