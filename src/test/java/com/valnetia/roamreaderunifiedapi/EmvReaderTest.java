/*
 * Drives the RP350x and RP750x managers through StandInReader. Each test connects a manager,
 * queues answers, calls the API and runs idle so work posted to the main thread finishes. It then
 * compares the frames the reader got, as hex strings, and the response maps collected by
 * Responses. rp350x() and rp750x() fetch the manager anew on each call, and the assertions rely on
 * getDeviceManager returning the same instance with its state.
 */
package com.valnetia.roamreaderunifiedapi;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.emv.comm.api.StandInReader;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EmvReaderTest extends ReaderTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceManager rp350x() {
        return RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP350x);
    }

    private DeviceManager rp750x() {
        return RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
    }

    /**
     * Checks the ErrorCode as well as the Error response code, so a success carrying an ErrorCode
     * fails, and so does an error with a different code.
     */
    private static void assertError(ErrorCode errorCode, Map<Parameter, Object> response) {
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(errorCode, response.get(Parameter.ErrorCode));
    }

    /**
     * Every frame the reader got, in order.
     */
    private static List<String> frames() {
        return StandInReader.received();
    }

    /**
     * The firmware download runs on its own thread.
     */
    private static void awaitResponse(Responses responses) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about 5 seconds, running idle each round so the
        // response posted to the main thread gets delivered. If nothing arrives it returns
        // quietly, and the assertion after it fails instead.
        for (int i = 0; i < 500 && responses.responses.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void aPlugConnectsTheReaderAndAnUnplugDisconnectsIt() {
        DeviceManager manager = rp350x();
        Status status = connect(manager);
        assertEquals(Arrays.asList("connected"), status.events);
        assertTrue(manager.isReady());
        assertEquals(DeviceStatus.Connected, manager.getStatus());

        StandInReader.unplug(context);
        // The disconnect is reported through the main thread, so idle runs before the checks.
        idle();
        assertEquals(Arrays.asList("connected", "disconnected"), status.events);
        assertEquals(DeviceStatus.Disconnected, manager.getStatus());
    }

    @Test
    public void aPlugOfAReaderThatWontOpenReportsAnError() {
        Status status = new Status();
        rp750x().initialize(context, status);
        StandInReader.plugIn(context);
        // With attach(null) the plugged reader does not open, and this shows up as an "error"
        // event with no "connected".
        StandInReader.attach(null);
        idle();
        assertEquals(Arrays.asList("error"), status.events);
        assertFalse(rp750x().isReady());
    }

    @Test
    public void afterReleaseThePlugIsNoLongerFollowed() {
        DeviceManager manager = rp350x();
        Status status = connect(manager);
        // After release, the unplug and the new plug add no events, so the list still holds only
        // the connect from before.
        manager.release();
        StandInReader.unplug(context);
        StandInReader.plugIn(context);
        idle();
        assertEquals(Arrays.asList("connected"), status.events);
        assertFalse(manager.isReady());
    }

    @Test
    public void rp350xFindsItsReaderInTheAudioJack() {
        final List<Device> found = new ArrayList<>();
        final boolean[] complete = {false};
        rp350x().searchDevices(context, new SearchListener() {
            public void onDeviceDiscovered(Device device) {
                found.add(device);
            }

            public void onDiscoveryComplete() {
                complete[0] = true;
            }
        });
        // Discovery has already completed when searchDevices returns, with no idle run in between.
        assertTrue(complete[0]);
        assertEquals(1, found.size());
        assertEquals(CommunicationType.AudioJack, found.get(0).getConnectionType());
        assertEquals(DeviceType.RP350x, found.get(0).getDeviceType());
        assertEquals(DeviceType.RP350x, rp350x().getConfigurationManager().getAvailableDevices().get(0).getDeviceType());
    }

    @Test
    public void rp750xMovesFromTheJackToTheBluetoothReaderItFoundAndFollowsThatLink() {
        Status status = connect(rp750x());
        // With a Bluetooth channel attached, the search reports the reader under
        // StandInReader.IDENTIFIER instead of the audio jack.
        StandInReader.attach(DeviceCommunicationChannel.BLUETOOTH);
        final List<Device> found = new ArrayList<>();
        rp750x().searchDevices(context, new SearchListener() {
            public void onDeviceDiscovered(Device device) {
                found.add(device);
            }

            public void onDiscoveryComplete() {
            }
        });
        idle();
        assertEquals(CommunicationType.Bluetooth, found.get(0).getConnectionType());
        assertEquals(StandInReader.IDENTIFIER, found.get(0).getIdentifier());

        assertTrue(rp750x().getConfigurationManager().activateDevice(found.get(0)));
        // Each of the two initialize calls reports "connected" again, which gives three events
        // together with the one from connect.
        rp750x().initialize(context, status);
        rp750x().initialize(context, status);
        idle();
        assertEquals(Arrays.asList("connected", "connected", "connected"), status.events);
        assertTrue(rp750x().isReady());

        // Detaching the channel reports "disconnected" and the manager is no longer ready.
        StandInReader.attach(null);
        idle();
        assertEquals(Arrays.asList("connected", "connected", "connected", "disconnected"), status.events);
        assertFalse(rp750x().isReady());

        // Once the channel is back, a beep succeeds without another initialize.
        StandInReader.attach(DeviceCommunicationChannel.BLUETOOTH);
        Responses responses = new Responses();
        rp750x().getConfigurationManager().generateBeep(responses);
        idle();
        assertEquals(ResponseCode.Success, responses.last().get(Parameter.ResponseCode));
    }

    @Test
    public void readVersionBuildsTheReaderVersionInfoFromTheAnswer() {
        connect(rp350x());
        // One version request is sent, and the answer fills the hardware type and the boot,
        // control, user and parameter file versions.
        StandInReader.answer(versionAnswer("RP350x"));
        Responses responses = new Responses();
        rp350x().getConfigurationManager().readVersion(responses);
        idle();

        assertEquals(Arrays.asList("FF10000000"), frames());
        ReaderVersionInfo info = (ReaderVersionInfo) responses.last().get(Parameter.ReaderVersionInfo);
        assertEquals(ResponseCode.Success, responses.last().get(Parameter.ResponseCode));
        assertEquals("RP350x", info.getHardwareType());
        assertEquals("BOOT0", info.getBootFileVersion().fileType);
        assertEquals("0200", info.getControlFileVersion().version);
        assertEquals("0300", info.getUserFileVersions().get(0).version);
        assertEquals("0400", info.getParameterFileVersions().get(0).version);
    }

    @Test
    public void userInterfaceOptionsGoOutInAllThreeForms() {
        connect(rp750x());
        ConfigurationManager configuration = rp750x().getConfigurationManager();
        Responses responses = new Responses();
        configuration.setUserInterfaceOptions(responses);
        configuration.setUserInterfaceOptions(30, LanguageCode.ENGLISH, (byte) 1, (byte) 0, responses);
        configuration.setUserInterfaceOptions(30, LanguageCode.ENGLISH, true, Arrays.asList(LanguageCode.FRENCH, LanguageCode.GERMAN),
                (byte) 2, (byte) 1, (byte) 4, (byte) 0, responses);
        idle();

        // Each overload sends one frame and gets one response, in call order. The form without
        // arguments sends the shortest frame.
        assertEquals(Arrays.asList("FF81060200", "FF81060000067530656E010000",
                "FF810601000E7530656E0266726465010204000100"), frames());
        assertEquals(3, responses.responses.size());
    }

    @Test
    public void userInterfaceOptionsOutOfRangeAreRefusedWithoutContactingTheReader() {
        connect(rp350x());
        ConfigurationManager configuration = rp350x().getConfigurationManager();
        Responses responses = new Responses();
        // Each refused call changes one value from the accepted calls in the previous test:
        // timeout 66 instead of 30, an empty or null language list with cardholder language
        // support on, and currency formatting 5 instead of 4.
        configuration.setUserInterfaceOptions(66, LanguageCode.ENGLISH, (byte) 0, (byte) 0, responses);
        configuration.setUserInterfaceOptions(30, LanguageCode.ENGLISH, true, Collections.<LanguageCode>emptyList(), (byte) 0, (byte) 0, (byte) 0, (byte) 0, responses);
        configuration.setUserInterfaceOptions(30, LanguageCode.ENGLISH, true, null, (byte) 0, (byte) 0, (byte) 0, (byte) 0, responses);
        connect(rp750x());
        rp750x().getConfigurationManager().setUserInterfaceOptions(30, LanguageCode.ENGLISH, true, Arrays.asList(LanguageCode.FRENCH),
                (byte) 0, (byte) 0, (byte) 5, (byte) 0, responses);
        idle();

        assertEquals(4, responses.responses.size());
        for (Map<Parameter, Object> response : responses.responses) {
            assertError(ErrorCode.InvalidParameters, response);
        }
        // All four are refused with InvalidParameters before any frame is sent, on RP350x and
        // RP750x alike.
        assertTrue(frames().isEmpty());
    }

    @Test
    public void expectedDolsAreOnlyRecordedWhileSetDolsAreSent() {
        connect(rp350x());
        ConfigurationManager configuration = rp350x().getConfigurationManager();
        List<Parameter> dol = Arrays.asList(Parameter.AmountAuthorizedNumeric, Parameter.TransactionCurrencyCode);
        // The expected DOLs are only stored, so all three frames come from the set calls. In each
        // frame, 0004 counts the 4 bytes of the two two-byte tags, and the closing 00 is not
        // counted.
        configuration.setExpectedAmountDOL(dol);
        configuration.setExpectedOnlineDOL(dol);
        configuration.setExpectedResponseDOL(dol);
        Responses responses = new Responses();
        configuration.setAmountDOL(dol, responses);
        configuration.setOnlineDOL(dol, responses);
        configuration.setResponseDOL(dol, responses);
        idle();

        assertEquals(Arrays.asList("FF8130000004" + "9F025F2A" + "00", "FF8131000004" + "9F025F2A" + "00",
                "FF8132000004" + "9F025F2A" + "00"), frames());
        assertEquals(ResponseCode.Success, responses.last().get(Parameter.ResponseCode));
    }

    @Test
    public void theCommandTimeoutIsInSeconds() {
        connect(rp350x());
        // The timeout counts seconds: 2 gives no response by 1999 ms and ReaderTimeout at 2000 ms.
        rp350x().getConfigurationManager().setCommandTimeout(2);
        StandInReader.noAnswer();
        Responses responses = new Responses();
        rp350x().getConfigurationManager().generateBeep(responses);
        idleFor(1999);
        assertTrue(responses.responses.isEmpty());
        idleFor(1);
        assertError(ErrorCode.ReaderTimeout, responses.last());
    }

    @Test
    public void beepKsnAndCapabilitiesReturnTheAnswersData() {
        connect(rp750x());
        ConfigurationManager configuration = rp750x().getConfigurationManager();
        // Answers are queued in the order the commands go out: beep, KSN, then capabilities.
        StandInReader.answer("9000");
        StandInReader.answer(tlv("DF10", "FFFF9876543210E00001") + "9000");
        StandInReader.answer("0102039000");
        Responses responses = new Responses();
        configuration.generateBeep(responses);
        configuration.retrieveKSN(responses);
        configuration.getDeviceCapabilities(responses);
        idle();

        assertEquals(Arrays.asList("FF11000000", "FF13000000", "FF12000000"), frames());
        assertEquals(Command.GenerateBeep, responses.responses.get(0).get(Parameter.Command));
        // The KSN is the value of the answer's DF10 TLV. For capabilities, the data ahead of 9000
        // come back raw as 010203.
        assertEquals("FFFF9876543210E00001", responses.responses.get(1).get(Parameter.KSN));
        assertEquals("010203", responses.responses.get(2).get(Parameter.RawResponse));
    }

    @Test
    public void aidsAndPublicKeysGoOutInTheirFormattedForm() {
        connect(rp350x());
        ConfigurationManager configuration = rp350x().getConfigurationManager();
        ApplicationIdentifier aid = new ApplicationIdentifier("A000000003", "1010", "0096", "0096", "01", "00");
        ApplicationIdentifier contactlessAid = new ApplicationIdentifier("A000000004", "1010", "0002", "0002", "02", "00",
                "000000001000", "000000003000", "000000005000", "E0F8C8", "9F3501");
        PublicKey key = new PublicKey("A000000003", "92", "C0FFEE", "03");
        Responses responses = new Responses();
        configuration.submitAIDList(Collections.singleton(aid), responses);
        configuration.submitContactlessAIDList(Collections.singleton(contactlessAid), responses);
        configuration.clearAIDSList(responses);
        configuration.submitPublicKey(key, responses);
        configuration.revokePublicKey(key, responses);
        configuration.clearPublicKeys(responses);
        idle();

        String keyData = key.getFormattedString();
        // Each submit frame carries a two-byte length equal to the formatted string's hex length
        // divided by 2, then the data and a closing 00. The clear commands carry no data.
        assertEquals(Arrays.asList(
                String.format("FF820100%04X%s00", aid.getFormattedString().length() / 2, aid.getFormattedString()),
                String.format("FF820200%04X%s00", contactlessAid.getFormattedString().length() / 2, contactlessAid.getFormattedString()),
                "FF82030000",
                String.format("FF830100%04X%s00", keyData.length() / 2, keyData),
                String.format("FF830200%04X%s00", keyData.length() / 2, keyData),
                "FF83030000"), frames());
        assertEquals(6, responses.responses.size());
        // A key that differs only in its checksum equals the first, so the set holds one key.
        PublicKey withChecksum = new PublicKey("A000000003", "92", "C0FFEE", "03", "0123");
        assertEquals(1, new HashSet<>(Arrays.asList(key, withChecksum)).size());
    }

    @Test
    public void contactlessIsRp750xOnly() {
        connect(rp750x());
        Responses responses = new Responses();
        ConfigurationManager configuration = rp750x().getConfigurationManager();
        configuration.configureContactlessTransactionOptions(true, false, false, true, true, false, false, false, false, 3000, responses);
        configuration.configureContactlessTransactionOptions(true, false, false, true, true, false, false, false, false, responses);
        configuration.setContactlessOnlineDOL(Arrays.asList(Parameter.ApplicationCryptogram), responses);
        configuration.setContactlessResponseDOL(Arrays.asList(Parameter.ApplicationCryptogram), responses);
        configuration.enableContactless(responses);
        configuration.disableContactless(responses);
        idle();
        // The 3000 in the first form adds 0BB8, which is 3000 in hex, so the length grows from
        // 0002 to 0004. The contactless DOLs send the tag 9F26 with length 0002.
        assertEquals(Arrays.asList("FF812400000441800BB800", "FF81240000024180" + "00", "FF81330000029F2600",
                "FF81340000029F2600", "FF18000100", "FF18000000"), frames());

        Responses refused = new Responses();
        // RP350x refuses contactless calls with NOT_SUPPORTED_BY_READER.
        rp350x().getConfigurationManager().enableContactless(refused);
        rp350x().getConfigurationManager().setContactlessOnlineDOL(Arrays.asList(Parameter.ApplicationCryptogram), refused);
        idle();
        assertError(ErrorCode.NOT_SUPPORTED_BY_READER, refused.responses.get(0));
        assertError(ErrorCode.NOT_SUPPORTED_BY_READER, refused.responses.get(1));
    }

    @Test
    public void resetRawCommandAndSessionKeyReachTheReader() {
        connect(rp350x());
        ConfigurationManager configuration = rp350x().getConfigurationManager();
        // Two answers are queued for three commands, yet all three commands get responses. The raw
        // command's answer ABCD9000 becomes RawResponse ABCD.
        StandInReader.answer("9000");
        StandInReader.answer("ABCD9000");
        Responses responses = new Responses();
        configuration.resetDevice(responses);
        configuration.sendRawcommand("FF99000000", responses);
        configuration.loadSessionKey(1, "1122", "33", "44", "55", "66", responses);
        idle();

        // In the session-key frame, 07 counts 7 bytes: the index 01, then 1122, 33, 44, 55 and 66
        // as given.
        assertEquals(Arrays.asList("FF14000000", "FF99000000", "FF840000000701112233445566" + "00"), frames());
        assertEquals("ABCD", responses.responses.get(1).get(Parameter.RawResponse));
        assertEquals(3, responses.responses.size());
    }

    @Test
    public void rp750xDrivesItsDisplayAndTheOthersHaveNone() {
        connect(rp750x());
        DisplayControl display = rp750x().getConfigurationManager().getDisplayControl();
        Responses responses = new Responses();
        display.enableBackLight(true, responses);
        display.clearDisplay(responses);
        display.setDisplayMode("01", responses);
        display.writeText(1, 3, DisplayTextCharset.EMVL1, hex("ABC"), responses);
        display.startScreensaver(responses);
        display.setBackLightControl(true, (byte) 5, responses);
        idle();

        assertEquals(Arrays.asList("FF04000300", "FF04000000", "FF040012010100", "FF05000005" + "0103" + "414243" + "00"), frames());
        int notSupported = 0;
        for (Map<Parameter, Object> response : responses.responses) {
            notSupported += response.get(Parameter.ErrorCode) == ErrorCode.NOT_SUPPORTED_BY_READER ? 1 : 0;
        }
        assertEquals(6, responses.responses.size());
        assertEquals(2, notSupported);
        // RP350x has neither a display nor a keypad control, so both getters return null.
        assertNull(rp350x().getConfigurationManager().getDisplayControl());
        assertNull(rp350x().getConfigurationManager().getKeypadControl());
    }

    @Test
    public void rp750xKeypadSetsTheClickAndPromptsForThePin() {
        connect(rp750x());
        KeyPadControl keypad = rp750x().getConfigurationManager().getKeypadControl();
        Responses responses = new Responses();
        keypad.setClickFrequency(100, 2000, responses);
        keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "01", "02", "1111", null, true, 30, responses);
        keypad.promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode.ENGLISH, "01", "02", "1111", false, 30, responses);
        Responses refused = new Responses();
        // A null language is refused with InvalidParameters and sends no frame, which is why only
        // three frames go out.
        keypad.promptPinTDESBlockWithEncryptedPAN(null, "01", "02", "1111", null, true, 30, refused);
        idle();

        String zeros = "000000000000000000000000000000000000";
        // The click frame carries 100 and 2000 as 64 and 07D0. The PIN frames' lengths, 1D (29)
        // and 1B (27), count the bytes after them except the closing 00; the TDES form has two
        // more bytes at its end.
        assertEquals(Arrays.asList("FF080000006407D000",
                "FF0800081D656E0102" + zeros + "1111" + "01001E000000",
                "FF0800091B656E0102" + zeros + "1111" + "00001E00"), frames());
        // getPinType follows the last prompt that was sent.
        assertEquals(KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN, keypad.getPinType());
        assertEquals(3, responses.responses.size());
        assertError(ErrorCode.InvalidParameters, refused.last());
    }

    @Test
    public void sendCommandSendsTheRequestAsTlvAndReturnsTheAnswersTlv() {
        connect(rp350x());
        StandInReader.answer(tlv("9F26", "1122334455667788") + tlv("9F27", "80") + "9000");
        Map<Parameter, Object> request = new EnumMap<>(Parameter.class);
        request.put(Parameter.Command, Command.EMVStartTransaction);
        request.put(Parameter.AmountAuthorizedNumeric, "000000001000");
        request.put(Parameter.TransactionType, "00");
        Responses responses = new Responses();
        rp350x().getTransactionManager().sendCommand(request, responses);
        idle();

        // 0C is 12: 9 bytes for the amount TLV (9F02, 06 and six value bytes) plus 3 bytes for the
        // transaction-type TLV (9C, 01, 00).
        assertEquals(Arrays.asList("FF90000000" + "0C" + "9F0206000000001000" + "9C0100" + "00"), frames());
        // The answer's TLVs come back under their Parameters.
        assertEquals("1122334455667788", responses.last().get(Parameter.ApplicationCryptogram));
        assertEquals("80", responses.last().get(Parameter.CryptogramInformationData));
    }

    @Test
    public void tlvValuesOf128BytesAndMoreTakeTheLongLengthForm() {
        connect(rp350x());
        // 260 hex zeros, which is a value of 130 bytes.
        String script = String.format("%0260d", 0);
        // The answer's 9F26 value is 128 bytes and is already written in the long form, 81 80.
        StandInReader.answer("9F268180" + script.substring(0, 256) + "9000");
        Map<Parameter, Object> request = new EnumMap<>(Parameter.class);
        request.put(Parameter.Command, Command.EMVCompleteTransaction);
        request.put(Parameter.IssuerAuthenticationData, script);
        Responses responses = new Responses();
        rp350x().getTransactionManager().sendCommand(request, responses);
        idle();

        // A length of 130 is written as 81 82. The frame length 0085 is 133: the tag 91, the two
        // length bytes and the 130 value bytes.
        assertEquals("FF9003000085" + "918182" + script + "00", frames().get(0));
        assertEquals(script.substring(0, 256), responses.last().get(Parameter.ApplicationCryptogram));
    }

    @Test
    public void aRequestWithoutCommandIsRefused() {
        connect(rp350x());
        Responses responses = new Responses();
        rp350x().getTransactionManager().sendCommand(new EnumMap<Parameter, Object>(Parameter.class), responses);
        idle();
        // Without a Command the request is refused with MISSING_MANDATORY_PARAMETERS before any
        // frame is sent.
        assertError(ErrorCode.MISSING_MANDATORY_PARAMETERS, responses.last());
        assertTrue(frames().isEmpty());
    }

    @Test
    public void aSwipeReturnsTheCardDataOfTheMaskedTrack1() {
        connect(rp350x());
        // Two zero bytes pad the track. MaskedTrack1Data reads them as spaces, and the
        // discretionary group stops at the question mark, so they never reach a field.
        String track1 = hex("%B4111********1111^DOE/JOHN^2512101000000000?") + "0000";
        StandInReader.answer(tlv("56", track1) + "9000");
        Responses responses = new Responses();
        rp350x().getTransactionManager().waitForMagneticCardSwipe(responses);
        rp350x().getTransactionManager().stopWaitingForMagneticCardSwipe();
        idle();

        // The stop sends its own frame but adds no response; the only response is the swipe's.
        assertEquals(Arrays.asList("FF19000000", "FF1A000000"), frames());
        Map<Parameter, Object> response = responses.last();
        assertEquals(1, responses.responses.size());
        assertEquals("4111********1111", response.get(Parameter.PAN));
        assertEquals("DOE/JOHN", response.get(Parameter.CardHolderName));
        // The seven digits after the name split into expiry 2512 and service code 101.
        assertEquals("2512", response.get(Parameter.ExpirationDate));
        assertEquals("101", response.get(Parameter.ServiceCode));
    }

    @Test
    public void cancelLastCommandSendsCancelWaitOnlyWhileACommandWaits() {
        connect(rp350x());
        TransactionManager transactions = rp350x().getTransactionManager();
        // With nothing waiting, this first cancel sends nothing. After the swipe, the first cancel
        // sends FF1B000000 and the second sends nothing.
        transactions.cancelLastCommand();
        StandInReader.noAnswer();
        transactions.waitForMagneticCardSwipe(new Responses());
        transactions.cancelLastCommand();
        transactions.cancelLastCommand();
        assertEquals(Arrays.asList("FF19000000", "FF1B000000"), frames());
    }

    @Test
    public void aReaderStatusOtherThan9000IsItsErrorCode() {
        connect(rp350x());
        // 8E05 maps through ErrorCode to InvalidParameters. 90 is a single byte, shorter than a
        // two-byte status, and ends as InvalidCommandResponse.
        StandInReader.answer("8E05");
        StandInReader.answer("90");
        Responses responses = new Responses();
        rp350x().getConfigurationManager().resetDevice(responses);
        rp350x().getConfigurationManager().resetDevice(responses);
        idle();
        assertError(ErrorCode.InvalidParameters, responses.responses.get(0));
        assertError(ErrorCode.InvalidCommandResponse, responses.responses.get(1));
    }

    @Test
    public void theReadersProgressComesBeforeTheAnswer() {
        connect(rp750x());
        StandInReader.progress("C003");
        StandInReader.progress("C0FF");
        Responses responses = new Responses();
        rp750x().getTransactionManager().waitForMagneticCardSwipe(responses);
        idle();
        // C003 maps to FirstPinEntryPrompt; C0FF names no message and comes back as Unknown. Both
        // arrive ahead of the final response.
        assertEquals(Arrays.asList(ProgressMessage.FirstPinEntryPrompt, ProgressMessage.Unknown), responses.progress);
        assertEquals(ResponseCode.Success, responses.last().get(Parameter.ResponseCode));
    }

    @Test
    public void aCommandWithoutAReaderReportsNotConnected() {
        // Initialized but never plugged in, so the command gets CardReaderNotConnected.
        rp350x().initialize(context, new Status());
        Responses responses = new Responses();
        rp350x().getConfigurationManager().generateBeep(responses);
        idle();
        assertError(ErrorCode.CardReaderNotConnected, responses.last());
    }

    @Test
    public void rp750xEntersFirmwareUpdateModeAndReadsItsStatistics() {
        connect(rp750x());
        Responses responses = new Responses();
        rp750x().enableFirmwareUpdateMode(responses);
        rp750x().getDeviceStatistics(responses);
        rp750x().getBatteryStatus(responses);
        idle();
        assertEquals(Arrays.asList("FF17000000", "FF16000000", "FF15000000"), frames());
        assertEquals(3, responses.responses.size());
    }

    @Test
    public void rp750xUpdatesItsFirmwareWithProgress() throws Exception {
        connect(rp750x());
        byte[] firmware = new byte[2500];
        Arrays.fill(firmware, (byte) 7);
        File file = folder.newFile("firmware.bin");
        Files.write(file.toPath(), firmware);
        Responses responses = new Responses();
        rp750x().updateFirmware(file.getPath(), responses);
        awaitResponse(responses);

        // The 2500-byte file gives three UpdatingFirmware progress messages before the final
        // Success. The bytes the reader holds then equal the file.
        assertEquals(Arrays.asList(ProgressMessage.UpdatingFirmware, ProgressMessage.UpdatingFirmware, ProgressMessage.UpdatingFirmware), responses.progress);
        assertEquals(Command.UpdateFirmware, responses.last().get(Parameter.Command));
        assertEquals(ResponseCode.Success, responses.last().get(Parameter.ResponseCode));
        assertArrayEquals(firmware, StandInReader.firmware());
    }

    @Test
    public void aFirmwareFileThatCantBeReadIsReported() throws Exception {
        connect(rp750x());
        Responses responses = new Responses();
        rp750x().updateFirmware(new File(folder.getRoot(), "missing.bin").getPath(), responses);
        awaitResponse(responses);
        // A path that cannot be read answers DOWNLOAD_ERROR_FILEPATH_WRONG, delivered from the
        // download's own thread.
        assertError(ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG, responses.last());
    }

    @Test
    public void rp350xHasNoFirmwareUpdateOrStatistics() {
        connect(rp350x());
        Responses responses = new Responses();
        rp350x().enableFirmwareUpdateMode(responses);
        rp350x().updateFirmware("firmware.bin", responses);
        rp350x().getDeviceStatistics(responses);
        idle();
        assertEquals(3, responses.responses.size());
        for (Map<Parameter, Object> response : responses.responses) {
            assertError(ErrorCode.NOT_SUPPORTED_BY_READER, response);
        }
        // RP350x answers all three calls as not supported without sending a frame.
        assertTrue(frames().isEmpty());
    }
}
