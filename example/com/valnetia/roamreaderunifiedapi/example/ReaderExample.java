/*
 * Runs the library end to end under Robolectric. It queues three version answers on StandInReader,
 * plugs it in, then initializes a manager over RP750x and RP350x. Once connected, the manager's
 * status handler reads the version and then beeps. One shared handler prints every response and
 * progress message. The library posts its callbacks to the main looper, so idling that looper at
 * the end is what makes them run before the frames are printed.
 */
package com.valnetia.roamreaderunifiedapi.example;

import android.content.Context;
import android.os.Looper;

import com.landicorp.emv.comm.api.StandInReader;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app: it plugs the stand-in reader into the audio jack, lets an auto-detecting manager over
 * RP750x and RP350x find it, then reads its version and beeps. Robolectric plays the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    /**
     * Writes each ASCII byte as two upper-case hex digits, so "RP" gives "5250".
     */
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Builds one TLV element: the tag, the text's length as two hex digits, then the text in hex.
     * For example, tlv("DF01", "RP350x") gives "DF0106" and twelve hex digits. For ASCII the
     * character count equals the byte count, but text over 255 characters would need more than two
     * length digits.
     */
    private static String tlv(String tag, String text) {
        return tag + String.format("%02X", text.length()) + hex(text);
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        String boot = "P0001_S001_BOOT C001_F_001______0105_0001_01____________________";
        // ReadVersion's response parsing turns DF01 into the ReaderVersionInfo's hardware type and
        // DF02 into its boot file version.
        String versionAnswer = tlv("DF01", "RP350x") + tlv("DF02", boot) + "9000";
        // One answer to each version read: RP750x's and RP350x's while detecting, then the app's.
        StandInReader.answer(versionAnswer);
        StandInReader.answer(versionAnswer);
        StandInReader.answer(versionAnswer);
        // The answers are queued before the plug so that they are in place for the reads made
        // while detecting.
        StandInReader.plugIn(context);

        final DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.RP750x, DeviceType.RP350x));
        // One handler serves both commands, and each response map's Parameter.Command tells them
        // apart.
        final DeviceResponseHandler printer = new DeviceResponseHandler() {
            public void onResponse(Map<Parameter, Object> response) {
                System.out.println("Response: " + response);
            }

            public void onProgress(ProgressMessage progressMessage, String additionalMessage) {
                System.out.println("Progress: " + progressMessage);
            }
        };
        manager.initialize(context, new DeviceStatusHandler() {
            public void onConnected() {
                System.out.println("Connected: " + manager.getType());
                // readVersion and generateBeep go out back to back without waiting for each other,
                // and each one gets its own ResponseCallback.
                manager.getConfigurationManager().readVersion(printer);
                manager.getConfigurationManager().generateBeep(printer);
            }

            public void onDisconnected() {
                System.out.println("Disconnected");
            }

            public void onError(String error) {
                System.out.println("Error: " + error);
            }
        });
        // Robolectric's main looper runs posted tasks only when it is idled. Without this line,
        // none of the connect, response or progress callbacks would print.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Frames the reader received: " + StandInReader.received());
    }
}
