package com.valnetia.roamreaderunifiedapi;

import com.landicorp.emv.comm.api.StandInReader;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AutoDetectTest extends ReaderTestSupport {

    @Test
    public void aLandiReaderConnectsOnlyOnceItsHardwareTypeMatches() {
        StandInReader.plugIn(context);
        StandInReader.answer(versionAnswer("RP350x"));
        StandInReader.answer(versionAnswer("RP350x"));
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.RP750x, DeviceType.RP350x));
        Status status = new Status();
        manager.initialize(context, status);
        idle();

        assertEquals(Arrays.asList("connected"), status.events);
        assertEquals(DeviceType.RP350x, manager.getType());
        assertTrue(manager.isReady());
        assertEquals(Arrays.asList("FF10000000", "FF10000000"), StandInReader.received());
    }

    @Test
    public void aReaderOfNoListedTypeEndsDetectionAfterOnePass() {
        StandInReader.plugIn(context);
        StandInReader.answer(versionAnswer("RP100x"));
        StandInReader.answer(versionAnswer("RP100x"));
        StandInReader.answer(versionAnswer("RP100x"));
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.RP750x, DeviceType.RP350x));
        Status status = new Status();
        manager.initialize(context, status);
        idle();

        assertTrue(status.events.isEmpty());
        assertEquals(2, StandInReader.received().size());
    }

    @Test
    public void rp100xAndRp170cPassOnTheirOwnHardwareType() {
        StandInReader.plugIn(context);
        StandInReader.answer(versionAnswer("RP170C"));
        StandInReader.answer(versionAnswer("RP170C"));
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.RP100x, DeviceType.RP170c));
        Status status = new Status();
        manager.initialize(context, status);
        idle();

        assertEquals(Arrays.asList("connected"), status.events);
        assertEquals(DeviceType.RP170c, manager.getType());
    }

    @Test
    public void aG2xDisconnectAndANewPlugRestartDetectionFromTheFirstType() {
        StandInReader.plugIn(context);
        StandInReader.answer(versionAnswer("G2x"));
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.RP350x, DeviceType.G2x));
        Status status = new Status();
        manager.initialize(context, status);
        idle();
        // Leaving a Landi reader for G2x waits 2.5 seconds.
        idleFor(2500);
        assertEquals(DeviceType.G2x, manager.getType());
        assertEquals(Arrays.asList("connected"), status.events);

        StandInReader.unplug(context);
        idle();
        StandInReader.answer(versionAnswer("RP350x"));
        StandInReader.plugIn(context);
        idle();

        assertEquals(Arrays.asList("connected", "disconnected", "connected"), status.events);
        assertEquals(DeviceType.RP350x, manager.getType());
    }
}
