/*
 * Checks that WifiPassLocalData keeps its counters, connection times, SSID set, blacklist counter
 * and saved passwords in its SQL store, so that a second WifiPassLocalData built on the same
 * application reads back what the first one wrote. setUp takes the local data from the application
 * Robolectric builds for each test, so every test starts from an empty store. The tests also check
 * the zero and null answers of that empty store, how connected time is summed and reset, and the
 * two separate "last BSSID" memories. The time tests depend on call order: a span opened by
 * setLastConnected is only added to the totals when resetLastConnected(true) closes it.
 */
package net.miridor.miridorCheckin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.local.networks.Network;
import net.miridor.miridorCheckin.data.bean.local.networks.PasswordInTime;
import net.miridor.miridorCheckin.data.handling.WifiPassLocalData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local data of WifiPass, kept in its SQL store. */
@RunWith(RobolectricTestRunner.class)
public class WifiPassLocalDataTest {

    private WifiPass app;
    private WifiPassLocalData data;

    @Before
    public void setUp() {
        // The cast needs the test application to be a WifiPass; any other class fails here with a
        // ClassCastException before a test runs.
        app = (WifiPass) RuntimeEnvironment.getApplication();
        data = app.getLocalData();
    }

    @Test
    public void countersSurviveANewLocalDataOnTheSameDatabase() throws Exception {
        data.setNetworksConnected(3L);
        data.setNetworksConnectedTotal(7L);
        data.setActualNetworksScanned(100L);
        data.setTotalNetworksScanned(120L);
        data.setNetworksScannedLastFiveMin(20L);
        data.setIncrementTimeDelta(15000L);
        data.setTotalTimeIncrement(1234L);
        data.setLastConnected(true);
        // Keeps the open-network span at least 30 ms long, which the later check on the connected
        // total relies on.
        Thread.sleep(30);
        // Passing true adds the running span to the stored totals before the second instance reads
        // them. Without this step the time would exist only in this instance's memory.
        data.resetLastConnected(true);
        // Read after the span has been added, so it holds the 30 ms or more. The new instance must
        // then report this same figure both as the live total and as the ever total.
        long connected = data.getLiveTotalConnected(false);
        // assertEquals on sets uses Set.equals, so the order kept by the LinkedHashSet does not
        // matter to the check.
        Set<String> ssids = new LinkedHashSet<String>(Arrays.asList("CafeOpen", "PlazaOpen"));
        data.updateSsidsToDelete(ssids);
        data.getBlacklist().incrementNotDirectInternetCounter("02:00:00:00:00:02");
        Network network = new Network();
        network.setMac("02:00:00:00:00:03");
        network.setPassword(new PasswordInTime("secret-key"));
        data.getNetworks().update(network);

        // A fresh instance has none of the first one's in-memory fields, so every assert below
        // reads only what was written to storage.
        WifiPassLocalData again = new WifiPassLocalData(app);

        assertEquals(Long.valueOf(3), again.getNetworksConnected());
        assertEquals(Long.valueOf(7), again.getNetworksConnectedTotal());
        assertEquals(100L, again.getActualNetworksScanned());
        assertEquals(120L, again.getTotalNetworksScanned());
        assertEquals(20L, again.getNetworksScannedLastFiveMin());
        assertEquals(15000L, again.getIncrementTimeDelta());
        assertEquals(1234L, again.getTotalTimeIncrement());
        assertTrue(connected >= 30);
        assertEquals(connected, again.getLiveTotalConnected(true));
        assertEquals(connected, again.getLiveTotalEverConnected(true));
        assertEquals(ssids, again.getSsidsToDelete());
        assertEquals(1, again.getBlacklist().getNotDirectInternetCounter("02:00:00:00:00:02"));
        assertEquals("secret-key", again.getWifiPassword("02:00:00:00:00:03"));
    }

    @Test
    public void countersStartAtZeroSoTheFirstIncrementGivesOne() {
        // These values hold only on an empty store. Counters read 0, not null, so the first
        // increment gives 1.
        assertEquals(Long.valueOf(0), data.getNetworksConnected());
        assertEquals(Long.valueOf(0), data.getNetworksConnectedTotal());
        assertEquals(0L, data.getLastResetConnectedTime());
        assertEquals(0L, data.getLiveTotalConnected(true));
        assertTrue(data.getSsidsToDelete().isEmpty());
        // An unknown MAC and a null MAC both give null rather than an exception.
        assertNull(data.getWifiPassword("02:00:00:00:00:09"));
        assertNull(data.getNetworks().getNetwork(null));
    }

    @Test
    public void timeConnectedCountsOnlyOpenNetworksAndResetKeepsTheTotalEver() throws Exception {
        // Time spent joined to a network that is not open is never counted: after 20 ms the total
        // is still 0.
        data.setLastConnected(false);
        Thread.sleep(20);
        assertEquals(0L, data.getLiveTotalConnected(true));

        data.setLastConnected(true);
        Thread.sleep(30);
        // joined again to an open network: the running count goes on
        data.setLastConnected(true);
        // The second setLastConnected(true) must not restart the span, or less than the 30 ms
        // slept would be counted.
        long live = data.getLiveTotalConnected(true);
        assertTrue(live >= 30);
        // With false the running span is left out. Nothing has been added to the stored total yet,
        // so the result is 0.
        assertEquals(0L, data.getLiveTotalConnected(false));

        // Clears the running total and stamps the reset time. The ever total keeps the 30 ms or
        // more counted so far.
        data.resetConnectedTime();
        assertTrue(data.getLastResetConnectedTime() > 0);
        assertTrue(data.getLiveTotalConnected(true) < live);
        assertTrue(data.getLiveTotalEverConnected(false) >= 30);

        // a reset without adding drops the running time
        long ever = data.getLiveTotalEverConnected(false);
        Thread.sleep(20);
        data.resetLastConnected(false);
        // Even with true, the result is the earlier figure. The 20 ms slept before the drop went
        // into neither total.
        assertEquals(ever, data.getLiveTotalEverConnected(true));
        assertEquals(0L, data.getLiveTotalConnected(true));
    }

    @Test
    public void networksConnectedResetTimeIsReadUnderTheNameItIsWrittenWith() {
        // The setter and the getter have differently ordered names. The test checks that both use
        // one stored value, read from memory and then from a new instance.
        data.setTimeNetworksConnectedSinceLastReset(1000L);

        assertEquals(1000L, data.getNetworksConnectedTimeSinceLastReset());
        assertEquals(1000L, new WifiPassLocalData(app).getNetworksConnectedTimeSinceLastReset());
    }

    @Test
    public void lastBssidToNotifyChangesOnlyOnANewBssidOrAfterCleaning() {
        // The first BSSID always counts as a change; the same BSSID again does not.
        assertTrue(data.checkIfChangedAndRegisterLastBssidToNotify("02:00:00:00:00:01"));
        assertFalse(data.checkIfChangedAndRegisterLastBssidToNotify("02:00:00:00:00:01"));
        // the sound memory is apart
        assertTrue(data.checkIfChangedAndRegisterLastBssidToMakeSoundAndVib("02:00:00:00:00:01"));
        // A different BSSID counts as a change and becomes the one remembered.
        assertTrue(data.checkIfChangedAndRegisterLastBssidToNotify("02:00:00:00:00:05"));

        data.cleanLastBssidToNotify();
        // After cleaning, the BSSID just remembered counts as new again.
        assertTrue(data.checkIfChangedAndRegisterLastBssidToNotify("02:00:00:00:00:05"));
        // Cleaning the notify memory left the sound memory holding the earlier BSSID, so that one
        // is not a change there.
        assertFalse(data.checkIfChangedAndRegisterLastBssidToMakeSoundAndVib("02:00:00:00:00:01"));
        data.cleanLastBssidToMakeSoundAndVib();
        assertTrue(data.checkIfChangedAndRegisterLastBssidToMakeSoundAndVib("02:00:00:00:00:01"));
    }
}
