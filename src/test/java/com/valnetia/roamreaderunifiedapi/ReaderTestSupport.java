/*
 * Base class for the reader tests, run under Robolectric. Before each test it clears every manager
 * singleton and resets `StandInReader`, so state from one test never carries into the next.
 * Helpers drive the paused main looper, connect a manager, and build the hex, TLV and version
 * strings queued as reader answers. `Responses` and `Status` record callbacks in arrival order so
 * tests can assert on them after `idle()`.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;
import android.os.Looper;

import com.landicorp.emv.comm.api.StandInReader;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G2XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP100xDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP170cDeviceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts with new managers and a detached stand-in reader with nothing queued.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestSupport {

    protected Context context;

    /**
     * Runs before each test, so `getDeviceManager` builds a fresh manager instead of returning one
     * kept from an earlier test.
     */
    @Before
    public void resetReadersAndManagers() throws Exception {
        for (Class<?> type : new Class<?>[]{AutoDetectDeviceManager.class, RP350XDeviceManager.class, RP750XDeviceManager.class,
                RP100xDeviceManager.class, RP170cDeviceManager.class, G2XDeviceManager.class, G4XDeviceManager.class}) {
            // Each listed class must declare a field named "instance", or setup fails with
            // `NoSuchFieldException`.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The receiver is null because the field is static; setting it to null drops the
            // cached manager.
            instance.set(null, null);
        }
        StandInReader.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task already queued on the main looper, which delivers the callbacks the managers
     * post before a test asserts.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by the given time and runs the delayed tasks that become due.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Initializes the manager and plugs the reader in, which must connect it.
     */
    protected Status connect(DeviceManager manager) {
        Status status = new Status();
        // The status handler is registered before the plug-in, so the resulting connected event is
        // recorded in the returned `Status`.
        manager.initialize(context, status);
        StandInReader.plugIn(context);
        idle();
        return status;
    }

    /**
     * The hex of an ASCII text.
     */
    protected static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            // Each byte becomes two uppercase hex digits; for example "%B" gives "2542".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    protected static String tlv(String tag, String valueHex) {
        // The length field is the byte count of the value, which is half its hex digits. For
        // example, `tlv("56", "2542")` gives "56022542". The field stays two digits only up to 255
        // bytes.
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    /**
     * A 64-character file version string as the reader gives it; a five-character file type keeps
     * it free of spaces, as a UNS listing states it.
     */
    protected static String fileVersion(String fileType, String version) {
        // A type is left-padded with spaces to five characters, and longer types are not cut. With
        // a four-character version the result is 11+5+16+4+8+20 = 64 characters.
        return String.format("P0001_S001_%-5sC001_F_001______%s_0001_01", fileType, version) + "____________________";
    }

    /**
     * A successful version answer for the hardware type, with one user and one parameter file.
     */
    protected static String versionAnswer(String hardwareType) {
        // Tags DF01 to DF05 carry the hardware type followed by four file versions.
        return tlv("DF01", hex(hardwareType)) + tlv("DF02", hex(fileVersion("BOOT0", "0100")))
                + tlv("DF03", hex(fileVersion("CTRL0", "0200"))) + tlv("DF04", hex(fileVersion("USER0", "0300")))
                + tlv("DF05", hex(fileVersion("PARAM", "0400"))) + "9000";
    }

    /**
     * Records what a command reports.
     */
    protected static class Responses implements DeviceResponseHandler {
        /**
         * Each map is stored as received, in callback order.
         */
        public final List<Map<Parameter, Object>> responses = new ArrayList<>();
        public final List<ProgressMessage> progress = new ArrayList<>();

        @Override
        public void onResponse(Map<Parameter, Object> response) {
            responses.add(response);
        }

        @Override
        public void onProgress(ProgressMessage progressMessage, String additionalMessage) {
            // Only the message kind is kept; the additional text is dropped.
            progress.add(progressMessage);
        }

        public Map<Parameter, Object> last() {
            // Throws `IndexOutOfBoundsException` when no response has arrived.
            return responses.get(responses.size() - 1);
        }
    }

    /**
     * Records status events as "connected", "disconnected" and "error".
     */
    protected static class Status implements DeviceStatusHandler {
        public final List<String> events = new ArrayList<>();

        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onError(String error) {
            // The error text is not kept, only that an error occurred.
            events.add("error");
        }
    }
}
