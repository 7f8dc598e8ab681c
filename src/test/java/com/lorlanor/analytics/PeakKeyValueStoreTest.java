/*
 * Robolectric tests for PeakKeyValueStore, which holds strings and longs addressed by a store name
 * and a key. They also test PeakLog, whose three levels reach the host as PeakAnalyticsSDK
 * messages.
 */
package com.lorlanor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import caravan.renroria.net.caravanandroidtools.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeakKeyValueStoreTest {

    @Test
    public void storesReadsAndRemovesStringsAndLongs() {
        Host.start(null);
        PeakKeyValueStore.SetString("peak", "user", "ada");
        // A stored 0 and a missing key both read back as 0L, so Contains is the only way to tell
        // them apart.
        PeakKeyValueStore.SetLong("peak", "zero", 0L);
        PeakKeyValueStore.SetLong("peak", "installed", 1700000000000L);

        assertEquals("ada", PeakKeyValueStore.GetString("peak", "user"));
        assertEquals(1700000000000L, PeakKeyValueStore.GetLong("peak", "installed"));
        assertEquals(0L, PeakKeyValueStore.GetLong("peak", "zero"));
        assertTrue(PeakKeyValueStore.Contains("peak", "zero"));
        assertFalse(PeakKeyValueStore.Contains("peak", "missing"));
        assertEquals(0L, PeakKeyValueStore.GetLong("peak", "missing"));

        PeakKeyValueStore.Remove("peak", "user");
        assertNull(PeakKeyValueStore.GetString("peak", "user"));
        assertFalse(PeakKeyValueStore.Contains("peak", "user"));
        // Keys are scoped by store name, so "installed" in "peak" is not visible in "other".
        assertFalse(PeakKeyValueStore.Contains("other", "installed"));
    }

    @Test
    public void logsReachThePeakAnalyticsObject() {
        // Each level arrives as its own method name, OnLogDebug, OnLogWarning or OnLogError, with
        // the text as its argument, in call order.
        PeakLog.debug("d");
        PeakLog.warning("w");
        PeakLog.error("e");
        assertEquals(List.of("PeakAnalyticsSDK.OnLogDebug(d)", "PeakAnalyticsSDK.OnLogWarning(w)",
                "PeakAnalyticsSDK.OnLogError(e)"), Host.messages());
    }
}
