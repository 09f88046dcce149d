/*
 * Checks detection by RoamReaderUnifiedAPI.getDeviceManager over a list of types. detect plugs the
 * reader in, queues version answers and initializes the returned manager. Each test then reads the
 * status events, the detected type and the FF10000000 version requests the reader got;
 * EmvReaderTest shows FF10000000 as the frame readVersion sends.
 */
package com.valnetia.roamreaderunifiedapi;

import com.landicorp.emv.comm.api.StandInReader;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AutoDetectTest extends ReaderTestSupport {

    private Status status;

    /**
     * Plugs the reader in, with a version answer of each hardware type queued, and starts
     * detection over the types.
     */
    private DeviceManager detect(List<DeviceType> types, String... hardwareTypes) {
        StandInReader.plugIn(context);
        for (String hardwareType : hardwareTypes) {
            StandInReader.answer(versionAnswer(hardwareType));
        }
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(types);
        status = new Status();
        manager.initialize(context, status);
        idle();
        return manager;
    }

    @Test
    public void aLandiReaderConnectsOnlyOnceItsHardwareTypeMatches() {
        // RP750x is tried first and is not chosen from the first RP350x answer. The second answer
        // makes RP350x connect, so one version request is sent for each listed type.
        DeviceManager manager = detect(Arrays.asList(DeviceType.RP750x, DeviceType.RP350x), "RP350x", "RP350x");

        assertEquals(Arrays.asList("connected"), status.events);
        assertEquals(DeviceType.RP350x, manager.getType());
        assertTrue(manager.isReady());
        assertEquals(Arrays.asList("FF10000000", "FF10000000"), StandInReader.received());
    }

    @Test
    public void aReaderOfNoListedTypeEndsDetectionAfterOnePass() {
        // Three answers are queued but only two requests go out, one per listed type, and no
        // connect is reported.
        detect(Arrays.asList(DeviceType.RP750x, DeviceType.RP350x), "RP100x", "RP100x", "RP100x");

        assertTrue(status.events.isEmpty());
        assertEquals(2, StandInReader.received().size());
    }

    @Test
    public void rp100xAndRp170cPassOnTheirOwnHardwareType() {
        // The first RP170C answer does not connect RP100x; the second connects RP170c.
        DeviceManager manager = detect(Arrays.asList(DeviceType.RP100x, DeviceType.RP170c), "RP170C", "RP170C");

        assertEquals(Arrays.asList("connected"), status.events);
        assertEquals(DeviceType.RP170c, manager.getType());
    }

    @Test
    public void aG2xDisconnectAndANewPlugRestartDetectionFromTheFirstType() {
        DeviceManager manager = detect(Arrays.asList(DeviceType.RP350x, DeviceType.G2x), "G2x");
        // Leaving a Landi reader for G2x waits 2.5 seconds.
        idleFor(2500);
        assertEquals(DeviceType.G2x, manager.getType());
        assertEquals(Arrays.asList("connected"), status.events);

        // After the unplug, a new plug restarts detection at RP350x, the first listed type. That
        // type answers its version this time and is chosen.
        StandInReader.unplug(context);
        idle();
        StandInReader.answer(versionAnswer("RP350x"));
        StandInReader.plugIn(context);
        idle();

        assertEquals(Arrays.asList("connected", "disconnected", "connected"), status.events);
        assertEquals(DeviceType.RP350x, manager.getType());
    }
}
