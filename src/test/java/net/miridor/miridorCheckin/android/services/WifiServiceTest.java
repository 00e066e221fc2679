package net.miridor.miridorCheckin.android.services;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import net.miridor.miridorCheckin.OldCoreHarness;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.storage.MainStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    private OldCoreHarness harness;

    @Before
    public void setUp() {
        harness = new OldCoreHarness();
    }

    @After
    public void tearDown() {
        harness.stopService();
    }

    @Test
    public void serviceModeRunsTheTokensSync() throws Exception {
        harness.startService();

        assertEquals(RunningMode.SERVICE, ZonaGratis.getInstance().getRunningMode());

        // the bundled first page lands in the wifi table
        final MainStorage storage = ZonaGratis.getMainStorage();
        OldCoreHarness.waitFor("the bundled tokens", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storage.getWifi().isThisNetworkZonaGratis("02:00:00:00:00:03");
            }
        });
        assertEquals("zq9dyDXUjb/RFuZbnb8feq7CiXMJgxIUPGyyby5aCRI=", storage.getWifi().getPassword("02:00:00:00:00:03"));

        // the last page comes from the server once the engine is connected, and the sync is recorded
        OldCoreHarness.waitFor("the sync to finish", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storage.getAppStates().getLastSyncTimestamp() > 0;
            }
        });
        assertEquals(2, storage.getTokensControl().getLastIndexSync());
    }
}
