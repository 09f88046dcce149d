/*
 * Tests how each magnetic stripe reader type behaves through the unified API's device managers,
 * with `StandInReader` queuing reader answers and recording the commands sent. Each test gets a
 * manager for one device type and connects it through the `connect` helper. It then queues any
 * answer before issuing the request and runs the main looper with `idle()` so callbacks land
 * before the asserts. Checks cover the connection events, the card fields parsed from a swipe, and
 * the `NOT_SUPPORTED_BY_READER` error for features these readers lack.
 */
package com.valnetia.roamreaderunifiedapi;

import com.landicorp.emv.comm.api.StandInReader;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MagStripeReaderTest extends ReaderTestSupport {

    /**
     * Track data queued as the reader's answer; the swipe tests expect its fields as PAN,
     * cardholder name, a four-character expiration date and a three-character service code.
     */
    private static final String TRACK1 = "%B5555********4444^SMITH/ANN^2711201000?";

    @Test
    public void eachMagneticStripeReaderFollowsThePlug() {
        // Each type gets its own singleton manager, so one loop can cover all four types in a
        // single test.
        for (DeviceType type : Arrays.asList(DeviceType.G2x, DeviceType.G4x, DeviceType.RP100x, DeviceType.RP170c)) {
            DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(type);
            assertEquals(type, manager.getType());
            Status status = connect(manager);
            assertTrue(manager.isReady());
            StandInReader.unplug(context);
            idle();
            // Exactly two events must arrive in this order, with no "error"; the type and the
            // recorded events are added to the failure message.
            assertEquals(type + " " + status.events, Arrays.asList("connected", "disconnected"), status.events);
            // Released at the end of each pass, after the asserts.
            manager.release();
        }
    }

    @Test
    public void aGReaderSwipeReturnsTheCardDataItAnswered() {
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G4x);
        connect(manager);
        // A G reader's answer is queued as plain ASCII hex, without the TLV wrapper and trailing
        // "9000" that the RP100x test uses.
        StandInReader.answer(hex(TRACK1));
        Responses responses = new Responses();
        manager.getTransactionManager().waitForMagneticCardSwipe(responses);
        idle();

        // The swipe sends exactly one command to the reader.
        assertEquals(Arrays.asList("FF19000000"), StandInReader.received());
        Map<Parameter, Object> response = responses.last();
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        assertEquals("5555********4444", response.get(Parameter.PAN));
        assertEquals("SMITH/ANN", response.get(Parameter.CardHolderName));
        // From the field "2711201000", the first four characters are the expiration date and the
        // next three are the service code.
        assertEquals("2711", response.get(Parameter.ExpirationDate));
        assertEquals("201", response.get(Parameter.ServiceCode));
    }

    @Test
    public void aGReaderHasNothingToConfigureAndNoFirmwareOrBattery() {
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G2x);
        connect(manager);
        Responses responses = new Responses();
        // Both calls are answered locally, so `received()` stays empty; `responses` keeps call
        // order, with battery at index 0 and firmware at index 1.
        manager.getBatteryStatus(responses);
        manager.updateFirmware("firmware.bin", responses);
        idle();

        assertNull(manager.getConfigurationManager());
        assertError(responses.responses.get(0));
        assertError(responses.responses.get(1));
        assertTrue(StandInReader.received().isEmpty());
    }

    @Test
    public void aGReaderSwipeWithoutAReaderReportsNotConnected() {
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G2x);
        // Initialized but never plugged in, so no reader is attached when the swipe is requested.
        manager.initialize(context, new Status());
        Responses responses = new Responses();
        manager.getTransactionManager().waitForMagneticCardSwipe(responses);
        idle();
        assertEquals(ErrorCode.CardReaderNotConnected, responses.last().get(Parameter.ErrorCode));
    }

    @Test
    public void aLandiMagneticStripeReaderSwipesButHasNoChipDisplayOrKeypad() {
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP100x);
        connect(manager);
        // Here the track bytes are wrapped in tag 56 and followed by "9000".
        StandInReader.answer(tlv("56", hex(TRACK1)) + "9000");
        Responses responses = new Responses();
        manager.getTransactionManager().waitForMagneticCardSwipe(responses);
        Map<Parameter, Object> request = new EnumMap<>(Parameter.class);
        request.put(Parameter.Command, Command.EMVStartTransaction);
        manager.getTransactionManager().sendCommand(request, responses);
        manager.getConfigurationManager().submitAIDList(Collections.emptySet(), responses);
        manager.getConfigurationManager().setUserInterfaceOptions(responses);
        idle();

        assertEquals(Arrays.asList("FF19000000"), StandInReader.received());
        // There is one response per request, but only the swipe reached the reader.
        assertEquals(4, responses.responses.size());
        for (Map<Parameter, Object> response : responses.responses) {
            // Responses are told apart by their Command entry rather than by position.
            if (response.get(Parameter.Command) == Command.WaitForMagneticCardSwipe) {
                assertEquals("SMITH/ANN", response.get(Parameter.CardHolderName));
            } else {
                assertError(response);
            }
        }
        // Unlike a G2x, an RP100x has a configuration manager, but it offers no display or keypad
        // control.
        assertNull(manager.getConfigurationManager().getDisplayControl());
        assertNull(manager.getConfigurationManager().getKeypadControl());
    }

    /**
     * Unsupported features must report both an Error response code and this specific error code.
     */
    private static void assertError(Map<Parameter, Object> response) {
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, response.get(Parameter.ErrorCode));
    }
}
