/*
 * Drives an RP750x card reader through the Landi communication library. initialize reads the
 * channel held in commChannel and builds the shared communication manager and the display and
 * keypad helpers on it; over Bluetooth it also starts opening the device, and on the audio jack it
 * registers for plug events instead. Most requests build a hex command string, wrap it in a
 * LandiCommand with the shared timeout and execute it against the activated device, with results
 * returned through a ResponseCallback around the caller's handler. Unsupported features and failed
 * argument checks answer at once on the UI thread with an error map. Device search reports bonded
 * Bluetooth devices from a background task alongside devices found by the library's own search.
 * The display and keypad getters return null until initialize has run.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Device manager for the RP750x reader, communicating over Bluetooth or the audio jack.
 */
public final class RP750XDeviceManager extends ContactlessLandiReader implements CommunicationManagerBase.DeviceSearchListener {

    /**
     * Created lazily by getInstance and typed as the DeviceManager interface, so the whole app
     * shares one reader manager.
     */
    private static DeviceManager instance = null;

    /**
     * Display helper bound to the communication manager it was built with. Each operation either
     * sends a fixed or assembled hex command, or, for features this reader lacks, posts a
     * NOT_SUPPORTED_BY_READER error without contacting the reader.
     */
    private class DisplayControlImpl implements DisplayControl {
        /**
         * Captured when initialize builds this helper; a later initialize builds a new helper
         * around the new manager rather than updating this field.
         */
        private CommunicationManagerBase commManager;

        public DisplayControlImpl(CommunicationManagerBase commManager) {
            this.commManager = commManager;
        }

        @Override
        public void enableBackLight(boolean lightON, DeviceResponseHandler handler) {
            ResponseCallback responseCallback = new ResponseCallback(handler);
            String commandCode;
            // The two backlight command strings differ in a single byte, chosen by the flag.
            if (lightON)
                commandCode = "FF04000300";
            else
                commandCode = "FF04000200";
            LandiCommand landiCommand = new LandiCommand(Command.DisplayControl, commandCode, mTimeout);
            // shouldSetupConnection, getActivatedDeviceIdentifier and connectionHandler come from
            // the base class; every reader command in this class is sent through this same execute
            // pattern.
            landiCommand.execute(shouldSetupConnection(), commManager, getActivatedDeviceIdentifier(), connectionHandler, responseCallback);
        }

        @Override
        public void clearDisplay(DeviceResponseHandler handler) {
            ResponseCallback responseCallback = new ResponseCallback(handler);
            LandiCommand landiCommand = new LandiCommand(
                    Command.DisplayControl, "FF04000000", mTimeout);
            landiCommand.execute(shouldSetupConnection(), commManager, getActivatedDeviceIdentifier(), connectionHandler, responseCallback);
        }

        @Override
        public void startScreensaver(DeviceResponseHandler handler) {
            // Nothing is sent to the reader: the handler receives a map with the command, an Error
            // response code and NOT_SUPPORTED_BY_READER, posted on the UI thread.
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.DisplayControl);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode,
                    ErrorCode.NOT_SUPPORTED_BY_READER);
            postResponseOnUiThread(handler, response);
        }

        @Override
        public void stopScreensaver(DeviceResponseHandler handler) {
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.DisplayControl);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode,
                    ErrorCode.NOT_SUPPORTED_BY_READER);
            postResponseOnUiThread(handler, response);
        }

        @Override
        public void setDisplayMode(String displayMode,
                                   DeviceResponseHandler handler) {
            ResponseCallback responseCallback = new ResponseCallback(handler);
            // displayMode is spliced into the hex command unchanged, so it must already be hex
            // digits; for example "01" yields "FF040012010100".
            String commandCode = "FF040012" + displayMode + "0100";
            LandiCommand landiCommand = new LandiCommand(
                    Command.DisplayControl, commandCode, mTimeout);
            landiCommand.execute(shouldSetupConnection(), commManager, getActivatedDeviceIdentifier(),
                    connectionHandler, responseCallback);
        }

        @Override
        public void setBackLightControl(boolean enableOnStartup,
                                        byte backlightBrightness, DeviceResponseHandler handler) {
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.DisplayControl);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode,
                    ErrorCode.NOT_SUPPORTED_BY_READER);
            postResponseOnUiThread(handler, response);
        }

        @Override
        public void writeText(int rowIndex, int columnIndex,
                              DisplayTextCharset textCharset, String text,
                              DeviceResponseHandler handler) {
            ResponseCallback responseCallback = new ResponseCallback(handler);
            // The command is built as this prefix, then a charset byte, a length byte, the row and
            // column bytes, the text and a closing 00.
            StringBuilder builder = new StringBuilder("FF0500");
            // EMVL1 adds 00 and EMVL2 adds 01; any other charset adds no byte here.
            if (textCharset == DisplayTextCharset.EMVL1)
                builder.append("00");
            else if (textCharset == DisplayTextCharset.EMVL2)
                builder.append("01");
            // text is hex, two characters per byte, so the length counts the row and column bytes
            // plus the text bytes; a 10-character hex text gives 2 + 5 = 7, written "07".
            builder.append(String.format("%02X", 2 + (text.length() / 2))); //Length in hex
            // Each index becomes two hex digits; row 1 and column 10 give "010A".
            builder.append(String.format("%02X%02X", rowIndex, columnIndex)); //Row and column Component
            builder.append(text); //Text bytes
            builder.append("00");
            LandiCommand landiCommand = new LandiCommand(
                    Command.DisplayText, builder.toString(), mTimeout);
            landiCommand.execute(shouldSetupConnection(), commManager, getActivatedDeviceIdentifier(),
                    connectionHandler, responseCallback);
        }
    }

    /**
     * Keypad helper sharing the same command path. Its PIN prompts record the PIN type through
     * setPinType and set the inherited canCallCancelWait flag.
     */
    private class KeypadControlImpl extends KeyPadControl {
        private CommunicationManagerBase commManager;

        public KeypadControlImpl(CommunicationManagerBase commManager) {
            this.commManager = commManager;
        }

        @Override
        public void setClickFrequency(int clickDuration, int clickFrequency, DeviceResponseHandler handler) {
            // Duration and frequency each take four hex digits, so both must fit in 16 bits to
            // keep the layout; 100 and 2000 give "0064" and "07D0", making "FF080000006407D000".
            StringBuilder builder = new StringBuilder("FF080000");
            String inputConfiguration = String.format("%04X%04X00", clickDuration, clickFrequency);
            builder.append(inputConfiguration);
            ResponseCallback responseCallback = new ResponseCallback(handler);
            LandiCommand landiCommand = new LandiCommand(
                    Command.KeyPadControl, builder.toString(), mTimeout);
            landiCommand.execute(shouldSetupConnection(), commManager, getActivatedDeviceIdentifier(),
                    connectionHandler, responseCallback);
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(
                LanguageCode languageCode, String pinBlockFormat,
                String keyLocator, String cardLast4Digits,
                String macData, boolean clearOnlyLastDigitEntered,
                int interDigitTimeout, DeviceResponseHandler handler) {
            // interDigitTimeout must fit the four-digit field (at most 0xFFFF), the language must
            // be present, and format, key locator and last four digits must be non-empty; macData
            // may be empty. On failure InvalidParameters is posted and nothing is sent.
            if (interDigitTimeout > 0xFFFF || null == languageCode || TextUtils.isEmpty(pinBlockFormat)
                    || TextUtils.isEmpty(keyLocator) || TextUtils.isEmpty(cardLast4Digits)) {
                EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
                response.put(Parameter.Command, Command.KeyPadControl);
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(handler, response);
            } else {
                StringBuilder commandBuilder = new StringBuilder();
                commandBuilder.append("FF080008");
                String pinEntryConfiguration = null;
                // With MAC data the configuration ends with the MAC length in bytes and then the
                // MAC itself; a 16-character MAC is written as length "08". Without it the fixed
                // "0000" ends the configuration.
                if (!TextUtils.isEmpty(macData)) {
                    // Fields are joined as given: language hex, block format, key locator, a fixed
                    // run of zero digits, the last four digits, the clear flag as 00 or 01, and
                    // the timeout as four hex digits.
                    pinEntryConfiguration = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X%02X%s", languageCode.getISO689CodeInHex(), pinBlockFormat,
                            keyLocator, cardLast4Digits, clearOnlyLastDigitEntered ? 1 : 0, interDigitTimeout, macData.length() / 2, macData);
                } else {
                    pinEntryConfiguration = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X0000", languageCode.getISO689CodeInHex(), pinBlockFormat,
                            keyLocator, cardLast4Digits, clearOnlyLastDigitEntered ? 1 : 0, interDigitTimeout);
                }

                // One length byte counts the configuration in bytes (hex characters divided by
                // two), followed by the configuration and a closing 00; an 80-character
                // configuration gives "28".
                commandBuilder.append(String.format("%02X%s00", pinEntryConfiguration.length() / 2, pinEntryConfiguration));

                ResponseCallback responseCallback = new ResponseCallback(handler);
                this.setPinType(PIN_TYPE.TDES_BLOCK_PIN);
                // Here the PIN type and canCallCancelWait are both set before the command is
                // executed.
                canCallCancelWait = true;
                LandiCommand landiCommand = new LandiCommand(
                        Command.KeyPadControl, commandBuilder.toString(), mTimeout);
                landiCommand.execute(shouldSetupConnection(), commManager, getActivatedDeviceIdentifier(),
                        connectionHandler, responseCallback);
            }
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(
                LanguageCode languageCode,
                String pinBlockFormat, String keyLocator,
                String cardLast4Digits, boolean clearOnlyLastDigitEntered,
                int interDigitTimeout, DeviceResponseHandler handler) {
            StringBuilder commandBuilder = new StringBuilder();
            commandBuilder.append("FF080009");
            // Same field order as the TDES prompt's form without MAC, but with no closing "0000"
            // and under the "FF080009" prefix.
            String pinEntryConfiguration = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X", languageCode.getISO689CodeInHex(), pinBlockFormat,
                    keyLocator, cardLast4Digits, clearOnlyLastDigitEntered ? 1 : 0, interDigitTimeout);
            // Length byte, configuration and closing 00 are built exactly as in the TDES prompt.
            commandBuilder.append(String.format("%02X%s00", pinEntryConfiguration.length() / 2, pinEntryConfiguration));

            ResponseCallback responseCallback = new ResponseCallback(handler);
            this.setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            LandiCommand landiCommand = new LandiCommand(
                    Command.KeyPadControl, commandBuilder.toString(), mTimeout);
            landiCommand.execute(shouldSetupConnection(), commManager, getActivatedDeviceIdentifier(),
                    connectionHandler, responseCallback);
            // Here canCallCancelWait is set after execute has been called, while the PIN type was
            // set before it.
            canCallCancelWait = true;
        }
    }
    /**
     * Target of library search results; cancelSearch sets it to null so later results are dropped.
     */
    private SearchListener searchListener;
    private RP750XDeviceManager.DisplayControlImpl displayControl = null;
    private RP750XDeviceManager.KeypadControlImpl keypadControl = null;

    //The singleton instance of DeviceManager class
    public static DeviceManager getInstance() {
        // The first call creates the instance; every later call returns that same object.
        if (instance == null)
            instance = new RP750XDeviceManager();
        return instance;
    }

    private RP750XDeviceManager() {
        // The constructor is private, so instances come only from getInstance; it logs the library
        // version on creation.
        LogUtils.write("RP750XDeviceManager", "RP750x API version::" + CommunicationManagerBase.getLibVersion());
    }

    /**
     * Initializes the communication layer for the configured channel. Over Bluetooth the device is opened;
     * otherwise headset plug and audio-becoming-noisy events are listened for.
     *
     * @param ctx           Application context
     * @param statusHandler interface that receives device status updates
     */
    @Override
    public boolean initialize(Context ctx, DeviceStatusHandler statusHandler) {
        // A repeat initialize first removes the receiver registered by the previous call, so the
        // receiver is not registered twice and the old context is not left holding it.
        if (null != context && isRegisteredForHeadsetPlugStateUpdates) {
            context.unregisterReceiver(mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = false;
        }
        // The application context is kept rather than the caller's, so a short-lived component is
        // not retained by this singleton.
        this.context = ctx.getApplicationContext();
        this.currentDeviceStatusHandler = statusHandler;

        LogUtils.write("RP750XDeviceManager", "initialize::communicationChannel::" + commChannel.toString());
        // commChannel is read here, so the channel must be set before initialize; both helpers are
        // rebuilt around the manager obtained for it.
        mCommManager = CommunicationManagerBase.getInstance(commChannel, this.context);
        displayControl = new DisplayControlImpl(mCommManager);
        keypadControl = new KeypadControlImpl(mCommManager);

        IntentFilter filter = new IntentFilter();
        // Bluetooth starts opening the device at once; on any other channel no open is started
        // here, and only plug and becoming-noisy broadcasts are subscribed.
        if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
            startOpenDeviceTask();
        } else {
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            this.context.registerReceiver(this.mHeadsetPlugStateReceiver, filter);
            isRegisteredForHeadsetPlugStateUpdates = true;
        }

        // Returns true on every path once the manager and helpers exist.
        isInitialized = true;
        return true;
    }

    /**
     * Closes the device and unregisters the audio jack receiver if it was registered.
     */
    @Override
    public boolean release() {
        LogUtils.write("RP750XDeviceManager", "release::" + commChannel.toString());
        try {
            // Close is started with no handler, before the receiver is removed; any exception is
            // logged and release still returns true.
            startCloseDeviceTask(null);
            if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK &&
                    this.isRegisteredForHeadsetPlugStateUpdates) {
                context.unregisterReceiver(mHeadsetPlugStateReceiver);
            }
            // Both flags are reset whatever the channel, so a later initialize won't try to
            // unregister again.
            isRegisteredForHeadsetPlugStateUpdates = false;
            isInitialized = false;
        } catch (Exception exception) {
            LogUtils.write("RP750XDeviceManager", exception);
        }
        return true;
    }

    /**
     * Reports already paired matching Bluetooth devices and starts a device search.
     *
     * @param ctx      Application context
     * @param listener interface communicates progress of search activity to hosting application
     */
    @Override
    public void searchDevices(Context ctx, SearchListener listener) {
        // Stored for the library's search results; the paired-device task below gets the same
        // listener directly and keeps its own reference.
        this.searchListener = listener;

        // Find paired devices if they exist.
        new DeviceSearchTask(listener).runSearch();
        // Search for devices through the communication library.
        CommunicationManagerBase.searchDevices(this, true, true, 5000, ctx);
    }

    /**
     * Turns off the notification of any ongoing search activity on the
     * device.
     */
    @Override
    public void cancelSearch() {
        // Only library search results stop reaching the app; a paired-device task already started
        // still reports to the listener it was given.
        this.searchListener = null;
    }

    /**
     * Gives the list of Bluetooth devices paired with the mobile device.
     *
     * @return List of paired devices
     */
    @Override
    public List<Device> getAvailableDevices() {
        // Unlike DeviceSearchTask, every bonded device is listed with no address filter, each
        // labelled RP750x over Bluetooth.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        List<Device> devices = new ArrayList<>();
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            devices.add(new Device(DeviceType.RP750x, CommunicationType.Bluetooth, device
                    .getName(), device.getAddress()));
        }
        return devices;
    }

    /**
     * Lets hosting apps know if the device has been opened successfully
     *
     * @return is connection succeeded
     */
    @Override
    public boolean isReady() {
        // Ready only while the inherited status is OPEN_DEVICE_SUCCESS; any other status,
        // including before an open finishes, returns false.
        if (deviceStatus == LandiDeviceStatus.OPEN_DEVICE_SUCCESS)
            return true;
        return false;
    }

    public void discoverComplete() {
        // Skipped once cancelSearch has cleared the listener.
        if (searchListener != null) {
            searchListener.onDiscoveryComplete();
        }
    }

    public void discoverOneDevice(DeviceInfo deviceInfo) {
        Device device = null;
        // An audio-jack result is labelled AudioJack and every other channel Bluetooth; the
        // library identifier becomes the device's address field.
        if (deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
            device = new Device(DeviceType.RP750x, CommunicationType.AudioJack,
                    deviceInfo.getName(), deviceInfo.getIdentifier());
        else
            device = new Device(DeviceType.RP750x, CommunicationType.Bluetooth,
                    deviceInfo.getName(), deviceInfo.getIdentifier());
        LogUtils.write("RP750XDeviceManager", "discoverOneDevice::" + device.toString());
        // Logged even when no listener is set, so results after cancelSearch still appear in the
        // log.
        if (searchListener != null) {
            searchListener.onDeviceDiscovered(device);
        }
    }

    /**
     * Returns pre-defined specific interface group offering specific capabilities
     *
     * @return interface of display specific capabilities
     */
    @Override
    public DisplayControl getDisplayControl() {
        return displayControl;
    }

    /**
     * Returns pre-defined specific interface group offering specific capabilities
     *
     * @return interface of keypad specific capabilities
     */
    @Override
    public KeyPadControl getKeypadControl() {
        return keypadControl;
    }

    /**
     * Configures the card insertion timeout, merchant language, PIN pad options and backlight control of the device.
     *
     * @param cardInsertionTimeout  card insertion timeout in seconds; sent in milliseconds, at most 65535
     * @param merchantLanguageCode  merchant language
     * @param pinPadOptions         PIN pad options
     * @param backlightControl      backlight control, 0 or 1
     * @param handler               interface communicates the result of command execution to hosting application
     */
    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout,
                                        LanguageCode merchantLanguageCode, byte pinPadOptions,
                                        byte backlightControl, DeviceResponseHandler handler) {
        // The timeout is given in seconds but sent in milliseconds in four hex digits, so at most
        // 65 seconds passes: 65 gives 65000, while 66 gives 66000, above 0xFFFF, and is rejected.
        // The backlight must be 0 or 1, and errors are reported under the DisplayControl command.
        if (cardInsertionTimeout * 1000 > 0xFFFF || null == merchantLanguageCode || ((backlightControl != 0) && (backlightControl != 1))) {
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.DisplayControl);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(handler, response);
        } else {
            StringBuilder builder = new StringBuilder("FF810600"); //Appending the command code constant
            // A 30-second timeout becomes 30000 = 0x7530, written "7530", followed by the language
            // hex, the pad options byte and the backlight byte.
            String userInterfaceOptions = String.format("%04X%s%02X%02X", (cardInsertionTimeout * 1000), merchantLanguageCode.getISO689CodeInHex(), pinPadOptions, backlightControl); //Creating the configure options data
            // This length is two bytes (four hex digits), unlike the one-byte lengths of the
            // display and keypad commands; a 12-character options string gives "0006".
            builder.append(String.format("%04X%s00", userInterfaceOptions.length() / 2, userInterfaceOptions)); //Appending the length and the options data

            ResponseCallback responseCallback = new ResponseCallback(handler);
            LandiCommand landiCommand = new LandiCommand(Command.ConfigureUserInterfaceOptions, builder.toString(), mTimeout);
            landiCommand.execute(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, responseCallback);
        }
    }

    /**
     * Configures the card insertion timeout, languages, PIN pad options, currency display and backlight control of the device.
     *
     * @param cardInsertionTimeout        card insertion timeout in seconds; sent in milliseconds, at most 65535
     * @param merchantLanguageCode        merchant language
     * @param cardHolderLanguageSupport   whether the card holder may select a language
     * @param supportedLanguageCodes      languages for card holder selection
     * @param pinPadOptions               PIN pad options
     * @param backlightControl            backlight control, 0 or 1
     * @param currencyFormattingOption    currency formatting option
     * @param currencyGroupingOption      currency grouping option, 0 or 1
     * @param handler                     interface communicates the result of command execution to hosting application
     */
    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode,
                                        Boolean cardHolderLanguageSupport, List<LanguageCode> supportedLanguageCodes,
                                        byte pinPadOptions,
                                        byte backlightControl,
                                        byte currencyFormattingOption,
                                        byte currencyGroupingOption,
                                        DeviceResponseHandler handler) {
        // Timeout and backlight limits match the shorter overload; at least one supported language
        // is needed, the currency grouping option must be 0 or 1 and the formatting option 0 to 4.
        if ((cardInsertionTimeout * 1000 > 0xFFFF) || null == merchantLanguageCode ||
                (null == supportedLanguageCodes || supportedLanguageCodes.size() == 0) ||
                ((currencyGroupingOption != 0) && (currencyGroupingOption != 1)) ||
                (currencyFormattingOption < 0 || currencyFormattingOption > 4) ||
                ((backlightControl != 0) && (backlightControl != 1))) {
            // Any failed check posts InvalidParameters under the DisplayControl command and sends
            // nothing.
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.DisplayControl);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(handler, response);
        } else {
            StringBuilder cmdBuilder = new StringBuilder("FF810601"); //Appending the command code constant
            //Language Set Code
            StringBuilder languageSetCode = new StringBuilder();
            // Languages go in list order; their count is written just before them.
            for (LanguageCode languageCode : supportedLanguageCodes) {
                languageSetCode.append(languageCode.getISO689CodeInHex());
            }

            // Layout: timeout in milliseconds as four hex digits, merchant language, one count
            // byte, the languages, the holder-selection flag as 01 or 00, then the pad options,
            // formatting, grouping and backlight bytes.
            String userInterfaceOptions = String.format("%04X%s%02X%s%s%02X%02X%02X%02X", (cardInsertionTimeout * 1000),
                    merchantLanguageCode.getISO689CodeInHex(), supportedLanguageCodes.size(), languageSetCode.toString(),
                    cardHolderLanguageSupport ? "01" : "00", pinPadOptions, currencyFormattingOption, currencyGroupingOption, backlightControl); //Creating the configure options data
            // Two-byte length in bytes, the options, then a closing 00, as in the shorter
            // overload.
            cmdBuilder.append(String.format("%04X%s00", userInterfaceOptions.length() / 2, userInterfaceOptions)); //Appending the length and the options data
            ResponseCallback responseCallback = new ResponseCallback(handler);
            LandiCommand landiCommand = new LandiCommand(Command.ConfigureUserInterfaceOptions, cmdBuilder.toString(), mTimeout);
            landiCommand.execute(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, responseCallback);
        }
    }

    /**
     * Downloads the given firmware file to the reader on a background thread, reporting progress and the result to the handler.
     *
     * @param formattedFilePath Absolute path of the firmware binary file that is being used for update
     * @param callback          interface communicates the result of firmware upgrade process
     */
    @Override
    public void updateFirmware(final String formattedFilePath,
                               final DeviceResponseHandler callback) {
        // The library download runs on a new plain thread so the calling thread is not held for
        // the whole transfer; results come back through FirmwareDownloadCallback.
        Thread updateFirmwareThread = new Thread() {
            @Override
            public void run() {
                mCommManager.downLoad(formattedFilePath,
                        new FirmwareDownloadCallback(callback));
            }
        };
        updateFirmwareThread.start();
    }

    /**
     * Turns library download callbacks into handler messages posted on the UI thread. After an
     * error or completion the handler is dropped, so a download produces one final response.
     */
    private class FirmwareDownloadCallback implements DownloadCallback {
        private DeviceResponseHandler responseHandler;

        private FirmwareDownloadCallback(DeviceResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
        }

        /**
         * Reports the progress of the firmware download to the handler
         */
        @Override
        public void onDownloadProgress(int current, int total) {
            LogUtils.write("RP750XDeviceManager", "onDownloadProgress::" + current + "/" + total);
            // Progress is sent as the text "current/total", such as "512/2048".
            postProgressOnUiThread(responseHandler, ProgressMessage.UpdatingFirmware, current + "/" + total);
        }

        /**
         * Method returns error code in case of firmware upgrade failure
         */
        @Override
        public void onDownloadError(int errorCode) {
            LogUtils.write("RP750XDeviceManager", "onDownloadError::" + errorCode);
            ErrorCode error = null;
            // Library codes -1 to -15 each map to their own ErrorCode, and any other value maps to
            // DOWNLOAD_ERROR_UNKNOWN_ERROR; every one of them is reported with an Error response
            // code.
            switch (errorCode) {
                case -1:
                    error = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
                    break;
                case -2:
                    error = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
                    break;
                case -3:
                    error = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
                    break;
                case -4:
                    error = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
                    break;
                case -5:
                    error = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
                    break;
                case -6:
                    error = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
                    break;
                case -7:
                    error = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
                    break;
                case -8:
                    error = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
                    break;
                case -9:
                    error = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
                    break;
                case -10:
                    error = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
                    break;
                case -11:
                    error = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
                    break;
                case -12:
                    error = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
                    break;
                case -13:
                    error = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
                    break;
                case -14:
                    error = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
                    break;
                case -15:
                    error = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
                    break;
                default:
                    error = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
                    break;
            }
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.UpdateFirmware);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, error);
            postResponseOnUiThread(responseHandler, response);
            // Dropping the handler means later callbacks from the same download have no handler to
            // post to.
            responseHandler = null;
        }

        /**
         * Method returns success after complete firmware upgrade process
         */
        @Override
        public void onDownloadComplete() {
            LogUtils.write("RP750XDeviceManager", "onDownloadComplete");
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.UpdateFirmware);
            response.put(Parameter.ResponseCode, ResponseCode.Success);
            postResponseOnUiThread(responseHandler, response);
            // Cleared for the same reason as after an error, ending this download's reporting.
            responseHandler = null;
        }
    }

    /**
     * Use this command to get statistics from the device
     *
     * @param handler callback function for getting device response.
     */
    @Override
    public void getDeviceStatistics(final DeviceResponseHandler handler) {
        // The command string comes from the base class; only the command type and timeout are set
        // here.
        ResponseCallback responseCallback = new ResponseCallback(handler);
        LandiCommand landiCommand = new LandiCommand(Command.DeviceStatistics,
                getDeviceStatisticsCommand(), mTimeout);
        landiCommand.execute(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(),
                connectionHandler, responseCallback);
    }

    /**
     * Sends the command that enables firmware update mode on the reader.
     *
     * @param handler callback function for getting device response.
     */
    @Override
    public void enableFirmwareUpdateMode(final DeviceResponseHandler handler) {
        ResponseCallback responseCallback = new ResponseCallback(handler);
        LandiCommand landiCommand = new LandiCommand(Command.EnableFirmwareUpdateMode, getEnableFirmwareUpdateCommand(), mTimeout);
        landiCommand.execute(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, responseCallback);
    }

    /**
     * Lists bonded Bluetooth devices off the UI thread and reports the matches on the UI thread in
     * onPostExecute. An AsyncTask runs once, so searchDevices creates a new task on each call.
     */
    private class DeviceSearchTask extends
            AsyncTask<Void, Void, List<Device>> {

        /**
         * Reports go to the listener given at construction, not to the outer searchListener, so
         * cancelSearch does not stop them.
         */
        private SearchListener searchListener;

        private DeviceSearchTask(SearchListener callback) {
            this.searchListener = callback;
        }

        protected List<Device> findMatchingDevices(Void... args) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            List<Device> devices = new ArrayList<>();
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                // Devices with no address are skipped, and only addresses starting with this fixed
                // prefix are reported, typed through getType.
                if ((null != device.getAddress()) && device.getAddress().startsWith("8C:DE:52")) {
                    devices.add(new Device(getType(), CommunicationType.Bluetooth, device.getName(),
                            device.getAddress()));
                }
            }
            return devices;
        }

        protected void notifyDevicesFound(List<Device> devices) {
            for (Device device : devices) {
                // Each match is reported separately; no completion call is made from this task.
                searchListener.onDeviceDiscovered(device);
            }
        }

        @SuppressLint("NewApi")
        protected void runSearch() {
            // From Honeycomb on, the thread-pool executor lets this task run alongside other
            // AsyncTasks instead of waiting in the default serial queue; older versions use plain
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }

        @Override
        protected void onPostExecute(List<Device> devices) {
            // Runs on the UI thread with the list from doInBackground.
            notifyDevicesFound(devices);
        }

        @Override
        protected List<Device> doInBackground(Void... args) {
            // Runs on a worker thread; the lookup is kept in findMatchingDevices.
            return findMatchingDevices(args);
        }
    }

    @Override
    public DeviceType getType() {
        // Also used by DeviceSearchTask to label the devices it finds.
        return DeviceType.RP750x;
    }
}
