/*
 * Drives StateMachine over WifiState under the WifiValidStates rules, checking the boolean each
 * move returns and the current state it leaves.
 */
package net.miridor.miridorCheckin.statemachine;

import static net.miridor.miridorCheckin.wifi.WifiState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.miridor.miridorCheckin.wifi.WifiState;
import net.miridor.miridorCheckin.wifi.WifiValidStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    @Test
    public void invalidMoveIsKeptOutUnlessForcedAndWildcardsAlwaysEnter() {
        // Starts at WIFI_OFF; a false second argument asks for an unforced move, which the rules
        // may refuse.
        StateMachine<WifiState> machine = new StateMachine<WifiState>(WIFI_OFF, new WifiValidStates());
        final List<String> logged = new ArrayList<String>();
        machine.addLogListener(logged::add);

        assertFalse(machine.changeState(VALIDATING, false));
        assertEquals(WIFI_OFF, machine.getCurrentState());
        // The refused move is expected to have logged exactly one message.
        assertEquals(1, logged.size());

        assertTrue(machine.changeState(WIFI_ON, false));
        assertTrue(machine.changeState(TESTING_EACH_WIFI, false));
        assertTrue(machine.changeState(CONNECTED_UNKNOWN_YET, false));
        // The one-argument call is expected to return false and still leave the machine at IDLE.
        assertFalse(machine.changeState(IDLE));
        assertEquals(IDLE, machine.getCurrentState());
    }

    @Test
    public void changeOnlyIfNeedsTheCurrentStateListed() {
        StateMachine<WifiState> machine = new StateMachine<WifiState>(IDLE, new WifiValidStates());
        // Only WIFI_OFF is listed as an allowed current state, so from IDLE the move is refused
        // and the state stays.
        assertFalse(machine.changeStateOnlyIf(TESTING_EACH_WIFI, false, WIFI_OFF));
        assertEquals(IDLE, machine.getCurrentState());
        // With IDLE added to the list, the same move goes through.
        assertTrue(machine.changeStateOnlyIf(TESTING_EACH_WIFI, false, WIFI_OFF, IDLE));
        assertEquals(TESTING_EACH_WIFI, machine.getCurrentState());
    }
}
