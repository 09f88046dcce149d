/*
 * Drives an audio-jack reader through the Landi library, and also serves as its own configuration
 * and transaction manager. initialize must run first: it sets the context and mCommManager and
 * registers for plug broadcasts, and a plug then opens the link through startOpenDeviceTask. Most
 * commands take a frame from frame() and go through send, which wraps them in a LandiCommand with
 * the current timeout, the activated device's identifier, connectionHandler and a fresh
 * ResponseCallback. deviceStatus is shared state: it decides whether each command first sets up
 * the connection. canCallCancelWait is also shared: commands that wait for the card holder set it,
 * and any final outcome or cancelLastCommand clears it. Commands the reader lacks are answered
 * locally by notSupported, and every status change, response and progress is posted to the main
 * looper.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the readers driven through the Landi communication library. It follows the reader's
 * link (in the audio jack, through the headset plug broadcasts) and sends each command that a
 * reader does not build itself as a frame through LandiCommand. Outcomes reach the caller's
 * handler on the UI thread as response maps, built by ResponseCallback.
 */
public abstract class LandiReader implements DeviceManager, ConfigurationManager, TransactionManager {

    /**
     * Headers (FF, instruction, two parameter bytes) of the frames built here. A frame goes on with
     * its data's two-byte length and the data where there are data, and ends with 00.
     */
    private static final Map<Command, String> FRAME_HEADERS = new EnumMap<Command, String>(Command.class);

    static {
        // frame() reads this map. A command without an entry, such as RawCommand or
        // UpdateFirmware, gets a null frame. With no data, ReadVersion's frame is "FF100000"
        // followed by "00".
        FRAME_HEADERS.put(Command.ConfigureUserInterfaceOptions, "FF810602"); // the reader's defaults
        FRAME_HEADERS.put(Command.ConfigureAmountDOLData, "FF813000");
        FRAME_HEADERS.put(Command.ConfigureOnlineDOLData, "FF813100");
        FRAME_HEADERS.put(Command.ConfigureResponseDOLData, "FF813200");
        FRAME_HEADERS.put(Command.ConfigureContactlessOnlineDOLData, "FF813300");
        FRAME_HEADERS.put(Command.ConfigureContactlessResponseDOLData, "FF813400");
        FRAME_HEADERS.put(Command.SubmitAIDsList, "FF820100");
        FRAME_HEADERS.put(Command.SubmitContactlessAIDsList, "FF820200");
        FRAME_HEADERS.put(Command.ClearAIDsList, "FF820300");
        FRAME_HEADERS.put(Command.SubmitPublicKey, "FF830100");
        FRAME_HEADERS.put(Command.RevokePulicKey, "FF830200");
        FRAME_HEADERS.put(Command.ClearPublicKeys, "FF830300");
        FRAME_HEADERS.put(Command.LoadSessionKey, "FF840000");
        FRAME_HEADERS.put(Command.ReadVersion, "FF100000");
        FRAME_HEADERS.put(Command.GenerateBeep, "FF110000");
        FRAME_HEADERS.put(Command.ReadCapabilities, "FF120000");
        FRAME_HEADERS.put(Command.RetrieveKSN, "FF130000");
        FRAME_HEADERS.put(Command.ResetDevice, "FF140000");
        FRAME_HEADERS.put(Command.BatteryInfo, "FF150000");
        FRAME_HEADERS.put(Command.DeviceStatistics, "FF160000");
        FRAME_HEADERS.put(Command.EnableFirmwareUpdateMode, "FF170000");
        // EnableContactless and DisableContactless share the first three header bytes and differ
        // only in the last, and getEnableContactlessCommand picks between them.
        FRAME_HEADERS.put(Command.EnableContactless, "FF180001");
        FRAME_HEADERS.put(Command.DisableContactless, "FF180000");
        FRAME_HEADERS.put(Command.WaitForMagneticCardSwipe, "FF190000");
        FRAME_HEADERS.put(Command.StopWaitingForMagneticCardSwipe, "FF1A0000");
        FRAME_HEADERS.put(Command.CancelWait, "FF1B0000");
        FRAME_HEADERS.put(Command.EMVStartTransaction, "FF900000");
        FRAME_HEADERS.put(Command.EMVFinalApplicationSelection, "FF900100");
        FRAME_HEADERS.put(Command.EMVTransactionData, "FF900200");
        FRAME_HEADERS.put(Command.EMVCompleteTransaction, "FF900300");
        FRAME_HEADERS.put(Command.EMVTransactionStop, "FF900400");
    }

    // Tags of the version answer's elements, each value ASCII text. User and parameter files may
    // repeat.
    private static final String VERSION_TAG_HARDWARE_TYPE = "DF01";
    private static final String VERSION_TAG_BOOT_FILE = "DF02";
    private static final String VERSION_TAG_CONTROL_FILE = "DF03";
    private static final String VERSION_TAG_USER_FILE = "DF04";
    private static final String VERSION_TAG_PARAMETER_FILE = "DF05";

    /**
     * Holds the application context and stays null until initialize, which raiseVolume, receiver
     * registration and release all rely on.
     */
    protected Context context;
    /**
     * Replaced by initialize and registerDeviceStatusHandler. Open-task posts read it when they
     * run, not when they are queued.
     */
    protected DeviceStatusHandler currentDeviceStatusHandler;
    /**
     * Null until initialize sets it to the AudioJackManager instance. startCloseDeviceTask checks
     * for null, but send and startOpenDeviceTask use it directly.
     */
    protected CommunicationManagerBase mCommManager;
    /**
     * Command timeout in seconds.
     */
    protected int mTimeout = 20;
    protected CommunicationManagerBase.DeviceCommunicationChannel commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    /**
     * Only OPEN_DEVICE_SUCCESS counts as ready, so both a failed open and a closed link make every
     * command ask LandiCommand to set up the connection first.
     */
    protected LandiDeviceStatus deviceStatus = LandiDeviceStatus.DEVICE_CLOSED;
    protected boolean isInitialized;
    /**
     * Guards unregisterReceiver in initialize and release, so the receiver is only unregistered
     * after it has been registered.
     */
    protected boolean isRegisteredForHeadsetPlugStateUpdates;
    /**
     * True while a command that waits for the card holder is out, so that CancelWait may be sent.
     */
    protected boolean canCallCancelWait;
    /**
     * The setExpected* methods only record these lists, while setAmountDOL, setOnlineDOL and
     * setResponseDOL also send them to the reader. The two contactless lists change only through
     * setExpected*.
     */
    protected List<Parameter> amountDOL;
    protected List<Parameter> onlineDOL;
    protected List<Parameter> responseDOL;
    protected List<Parameter> contactlessOnlineDOL;
    protected List<Parameter> contactlessResponseDOL;
    /**
     * Null until activateDevice is called, and getActivatedDeviceIdentifier then yields a null
     * identifier.
     */
    private Device activatedDevice;

    /**
     * Listens to the link that openDevice opens; a lost link closes the reader, as an unplug does.
     */
    protected final CommunicationCallBack connectionHandler = new CommunicationCallBack() {
        // These are left empty because this callback only reacts to a failing link.
        public void onSendOK() {
        }

        public void onReceive(byte[] data) {
        }

        public void onProgress(byte[] data) {
        }

        public void onTimeout() {
        }

        public void onError(int code, String message) {
            LogUtils.write("LandiReader", "connection error::" + code + "::" + message);
            // The close tells the current status handler of the disconnect only when the link had
            // been open.
            startCloseDeviceTask(currentDeviceStatusHandler);
        }
    };

    /**
     * A plug opens the reader; an unplug, or audio becoming noisy, closes it.
     */
    protected final BroadcastReceiver mHeadsetPlugStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            LogUtils.write("LandiReader", "headset::" + intent.getAction() + "::" + intent.getIntExtra("state", 0));
            // Only a headset-plug broadcast with state 1 opens the reader. An unplug (state 0), a
            // missing extra (which defaults to 0) and ACTION_AUDIO_BECOMING_NOISY all close it.
            // ACTION_HEADSET_PLUG is sticky, so registering also delivers the current plug state
            // at once.
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.getIntExtra("state", 0) == 1) {
                startOpenDeviceTask();
            } else {
                startCloseDeviceTask(currentDeviceStatusHandler);
            }
        }
    };

    /**
     * Follows the reader in the audio jack through the headset plug broadcasts.
     */
    @Override
    public boolean initialize(Context aContext, DeviceStatusHandler deviceStatusListener) {

        LogUtils.write(getClass().getSimpleName(), "initialize");

        // On a repeat initialize, the receiver registered against the earlier context is removed
        // first, so it is never registered twice.
        if (null != context && isRegisteredForHeadsetPlugStateUpdates) {
            context.unregisterReceiver(mHeadsetPlugStateReceiver);
        }

        // Keeping the application context stops the long-lived singleton from holding on to the
        // caller's Activity.
        context = aContext.getApplicationContext();
        currentDeviceStatusHandler = deviceStatusListener;

        // This has to run after context is assigned, because raiseVolume reads it.
        raiseVolume();
        // This is set before the receiver is registered, because a plug broadcast leads to
        // startOpenDeviceTask, which calls mCommManager.
        mCommManager = AudioJackManager.getInstance(context);

        IntentFilter intentFilter = new IntentFilter();

        // Both broadcasts relate to headset plug changes, which is how the audio-jack reader's
        // presence is followed.
        intentFilter.addAction(android.content.Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // Each initialize registers against the new application context, after any earlier
        // registration has been removed above.
        context.registerReceiver(mHeadsetPlugStateReceiver, intentFilter);
        isRegisteredForHeadsetPlugStateUpdates = true;
        isInitialized = true;
        return true;
    }

    @Override
    public boolean release() {
        LogUtils.write(getClass().getSimpleName(), "release");
        // Any exception from closing or unregistering is only logged. If it is thrown early, the
        // flags below keep their old values, and release still returns true.
        try {
            // Passing null closes the link without any onDisconnected being posted.
            this.startCloseDeviceTask(null);
            if (isRegisteredForHeadsetPlugStateUpdates) {
                context.unregisterReceiver(mHeadsetPlugStateReceiver);
            }
            isRegisteredForHeadsetPlugStateUpdates = false;
            isInitialized = false;
        } catch (Exception e) {
            LogUtils.write(getClass().getSimpleName(), e.getMessage());
        }

        return true;
    }

    @Override
    public boolean isReady() {
        // A successful open sets the status, and only a close resets it, so this stays true until
        // an unplug, a link error or release.
        return deviceStatus == LandiDeviceStatus.OPEN_DEVICE_SUCCESS;
    }

    @Override
    public DeviceStatus getStatus() {
        return isReady() ? DeviceStatus.Connected : DeviceStatus.Disconnected;
    }

    @Override
    public void searchDevices(Context aContext, SearchListener searchListener) {
        // Both callbacks run on the caller's thread before searchDevices returns. The audio-jack
        // entry is the only device reported, and aContext is not read.
        searchListener.onDeviceDiscovered(getAudioJackDevice());
        searchListener.onDiscoveryComplete();
    }

    /**
     * The search reports its one reader at once, so there is nothing to cancel.
     */
    @Override
    public void cancelSearch() {
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
        currentDeviceStatusHandler = deviceStatusHandler;
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler) {
        // Each not-supported command posts an Error response with NOT_SUPPORTED_BY_READER on the
        // main looper and sends nothing to the reader.
        notSupported(Command.EnableFirmwareUpdateMode, responseHandler);
    }

    @Override
    public void updateFirmware(String absoluteFilePath, DeviceResponseHandler responseHandler) {
        notSupported(Command.UpdateFirmware, responseHandler);
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler responseHandler) {
        // With no data this sends "FF15000000", the header followed by the closing 00.
        send(Command.BatteryInfo, frame(Command.BatteryInfo, null), responseHandler);
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler responseHandler) {
        notSupported(Command.DeviceStatistics, responseHandler);
    }

    @Override
    public List<Device> getAvailableDevices() {
        // Each call builds a new one-element list around a fresh audio-jack Device.
        return Collections.singletonList(getAudioJackDevice());
    }

    /**
     * The reader and its link that later commands use; initialize opens a Bluetooth one.
     */
    @Override
    public boolean activateDevice(Device device) {
        activatedDevice = device;
        // Any connection type other than Bluetooth maps to the audio-jack channel. The device's
        // identifier is passed to openDevice and to every LandiCommand from now on.
        commChannel = device.getConnectionType() == CommunicationType.Bluetooth
                ? CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH
                : CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
        return true;
    }

    /**
     * Sets the reader's own default options.
     */
    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler responseHandler) {
        send(Command.ConfigureUserInterfaceOptions, frame(Command.ConfigureUserInterfaceOptions, null), responseHandler);
    }

    /**
     * The answer's ReaderVersionInfo comes under Parameter.ReaderVersionInfo.
     */
    @Override
    public void readVersion(DeviceResponseHandler responseHandler) {
        send(Command.ReadVersion, frame(Command.ReadVersion, null), responseHandler);
    }

    @Override
    public void setExpectedAmountDOL(List<Parameter> dol) {
        // This only records the list locally, and nothing is sent to the reader.
        amountDOL = dol;
    }

    @Override
    public void setExpectedOnlineDOL(List<Parameter> dol) {
        onlineDOL = dol;
    }

    @Override
    public void setExpectedResponseDOL(List<Parameter> dol) {
        responseDOL = dol;
    }

    @Override
    public void setExpectedContactlessOnlineDOL(List<Parameter> dol) {
        contactlessOnlineDOL = dol;
    }

    @Override
    public void setExpectedContactlessResponseDOL(List<Parameter> dol) {
        contactlessResponseDOL = dol;
    }

    /**
     * In seconds.
     */
    @Override
    public void setCommandTimeout(int timeout) {
        // The value is passed to each LandiCommand when it is built, so commands already out keep
        // their old timeout.
        mTimeout = timeout;
    }

    @Override
    public void generateBeep(DeviceResponseHandler responseHandler) {
        ResponseCallback callback = new ResponseCallback(responseHandler);
        // Unlike send, the frame comes from the overridable getGenerateBeepCommand, so a subclass
        // can change it. The outcome still travels the same way.
        LandiCommand command = new LandiCommand(Command.GenerateBeep, getGenerateBeepCommand(), mTimeout);
        command.execute(shouldSetupConnection(), mCommManager, this.getActivatedDeviceIdentifier(), connectionHandler, callback);
    }

    /**
     * The KSN comes under Parameter.KSN.
     */
    @Override
    public void retrieveKSN(DeviceResponseHandler responseHandler) {
        send(Command.RetrieveKSN, frame(Command.RetrieveKSN, null), responseHandler);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler responseHandler) {
        ResponseCallback callback = new ResponseCallback(responseHandler);
        // As with the beep, the frame comes from the overridable getReadCapabilitiesCommand.
        LandiCommand capabilityCommand = new LandiCommand(Command.ReadCapabilities, getReadCapabilitiesCommand(), mTimeout);
        capabilityCommand.execute(shouldSetupConnection(), mCommManager, this.getActivatedDeviceIdentifier(), connectionHandler, callback);

    }

    @Override
    public void setAmountDOL(List<Parameter> tags, DeviceResponseHandler responseHandler) {
        // The list is stored before sending, so it is kept even when the reader answers with an
        // error. The same holds for setOnlineDOL and setResponseDOL.
        amountDOL = tags;
        // For example, [AmountAuthorizedNumeric, TransactionDate] gives the tags "9F029A", which
        // is 3 bytes, and the frame "FF813000" + "0003" + "9F029A" + "00".
        send(Command.ConfigureAmountDOLData, getConfigureDOLListCommand(Command.ConfigureAmountDOLData, tags), responseHandler);
    }

    @Override
    public void setOnlineDOL(List<Parameter> tags, DeviceResponseHandler responseHandler) {
        onlineDOL = tags;
        send(Command.ConfigureOnlineDOLData, getConfigureDOLListCommand(Command.ConfigureOnlineDOLData, tags), responseHandler);
    }

    @Override
    public void setResponseDOL(List<Parameter> tags, DeviceResponseHandler responseHandler) {
        responseDOL = tags;
        send(Command.ConfigureResponseDOLData, getConfigureDOLListCommand(Command.ConfigureResponseDOLData, tags), responseHandler);
    }

    @Override
    public void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler) {
        send(Command.SubmitContactlessAIDsList, getAIDListCommand(Command.SubmitContactlessAIDsList, aids), responseHandler);
    }

    @Override
    public void setContactlessOnlineDOL(List<Parameter> dol, DeviceResponseHandler responseHandler) {
        // Unlike setAmountDOL, this does not store the list.
        notSupported(Command.ConfigureContactlessOnlineDOLData, responseHandler);
    }

    @Override
    public void setContactlessResponseDOL(List<Parameter> dol, DeviceResponseHandler responseHandler) {
        notSupported(Command.ConfigureContactlessResponseDOLData, responseHandler);
    }

    @Override
    public void configureContactlessTransactionOptions(boolean enableCVM, boolean enableAmex, boolean enableCryptogram17, boolean enableOnlineCryptogram, boolean enableOnline, boolean enableMagStripe, boolean enableMagChip, boolean enableQVSDC, boolean enableMSD, DeviceResponseHandler responseHandler) {
        notSupported(Command.ConfigureContactlessTransaction, responseHandler);
    }

    @Override
    public void configureContactlessTransactionOptions(boolean enableCVM, boolean enableAmex, boolean enableCryptogram17, boolean enableOnlineCryptogram, boolean enableOnline, boolean enableMagStripe, boolean enableMagChip, boolean enableQVSDC, boolean enableMSD, int resultScreenDisplayTime, DeviceResponseHandler responseHandler) {
        notSupported(Command.ConfigureContactlessTransaction, responseHandler);
    }

    @Override
    public void enableContactless(DeviceResponseHandler responseHandler) {
        notSupported(Command.EnableContactless, responseHandler);
    }

    @Override
    public void disableContactless(DeviceResponseHandler responseHandler) {
        notSupported(Command.DisableContactless, responseHandler);
    }

    @Override
    public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        // The key's formatted hex becomes the frame data, and its length in bytes is taken from
        // the hex length.
        send(Command.SubmitPublicKey, frame(Command.SubmitPublicKey, publicKey.getFormattedString()), responseHandler);
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler responseHandler) {
        send(Command.ClearPublicKeys, frame(Command.ClearPublicKeys, null), responseHandler);
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler responseHandler) {
        send(Command.ClearAIDsList, frame(Command.ClearAIDsList, null), responseHandler);
    }

    @Override
    public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        send(Command.RevokePulicKey, frame(Command.RevokePulicKey, publicKey.getFormattedString()), responseHandler);
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler) {
        send(Command.SubmitAIDsList, getAIDListCommand(Command.SubmitAIDsList, aids), responseHandler);
    }

    @Override
    public void resetDevice(DeviceResponseHandler responseHandler) {
        send(Command.ResetDevice, frame(Command.ResetDevice, null), responseHandler);
    }

    @Override
    public DisplayControl getDisplayControl() {
        // There is no display or keypad control here, so callers get null from both getters.
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    /**
     * The answer's data come under Parameter.RawResponse.
     */
    @Override
    public void sendRawcommand(String rawCommand, DeviceResponseHandler responseHandler) {
        // The raw hex goes out as given, with no header, length or closing 00 added, and it does
        // not set canCallCancelWait.
        send(Command.RawCommand, rawCommand, responseHandler);
    }

    /**
     * The session index as one byte, then the other values as the hex they are given in.
     */
    @Override
    public void loadSessionKey(int sessionIndex, String encryptedSessionKey, String sessionKeyCheckValue, String ksn, String dukptGroupIdentifier, String tm3Data, DeviceResponseHandler responseHandler) {
        // The session index takes two hex digits only when it is 0 to 255. For example, 1 gives
        // "01", but 256 gives "100", three digits, which shifts every later byte.
        String data = String.format("%02X%s%s%s%s%s", sessionIndex, encryptedSessionKey, sessionKeyCheckValue, ksn, dukptGroupIdentifier, tm3Data);
        send(Command.LoadSessionKey, frame(Command.LoadSessionKey, data), responseHandler);
    }

    /**
     * Sends the request's Command with its data elements as TLV (each value the element's hex);
     * the answer's TLV comes back under its Parameters.
     */
    @Override
    public void sendCommand(Map<Parameter, Object> request, DeviceResponseHandler responseHandler) {
        // A value that is not a Command fails this cast. A missing one is answered at once with an
        // Error map whose Command is null.
        Command command = (Command) request.get(Parameter.Command);
        if (command == null) {
            postResponseOnUiThread(responseHandler, response(null, ResponseCode.Error, ErrorCode.MISSING_MANDATORY_PARAMETERS));
            return;
        }
        StringBuilder tlv = new StringBuilder();
        // Only data elements (keys with an EMV tag) become TLV, so Command and other tagless keys
        // are skipped. The elements follow the request map's iteration order.
        for (Map.Entry<Parameter, Object> element : request.entrySet()) {
            if (element.getKey().getTag() != null) {
                tlv.append(ByteUtil.toTLV(element.getKey().getTag(), String.valueOf(element.getValue())));
            }
        }
        // The flag is set before sending so that cancelLastCommand can send CancelWait while the
        // command is out. ResponseCallback.finish clears it.
        canCallCancelWait = true;
        send(command, frame(command, tlv.toString()), responseHandler);
    }

    /**
     * The card's data come under their Parameters.
     */
    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler) {
        canCallCancelWait = true;
        send(Command.WaitForMagneticCardSwipe, frame(Command.WaitForMagneticCardSwipe, null), responseHandler);
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        // With no handler, the outcome is not reported to anyone, but its finish still clears
        // canCallCancelWait.
        send(Command.StopWaitingForMagneticCardSwipe, frame(Command.StopWaitingForMagneticCardSwipe, null), null);
    }

    /**
     * Sends CancelWait while a command that waits for the card holder is out; otherwise there is
     * nothing to cancel.
     */
    @Override
    public void cancelLastCommand() {
        if (canCallCancelWait) {
            // The flag is cleared before sending, so a second call made before any answer sends
            // nothing more.
            canCallCancelWait = false;
            send(Command.CancelWait, frame(Command.CancelWait, null), null);
        }
    }

    /**
     * The reader in the audio jack draws its power from the audio signal, so music plays at full
     * volume.
     */
    protected void raiseVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Passing 0 as flags changes the music volume without showing volume UI or playing a
        // sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    /**
     * Opens the reader and reports onConnected, or onError when it won't open.
     */
    protected void startOpenDeviceTask() {
        // The && short-circuits, so openDevice is called only while the manager reports a
        // connection, and it must return 0 to count as opened.
        final boolean opened = mCommManager.isConnected()
                && 0 == mCommManager.openDevice(getActivatedDeviceIdentifier(), connectionHandler);
        // The status is set before posting, so commands issued from onConnected already see a
        // ready reader and skip setting up the connection.
        deviceStatus = opened ? LandiDeviceStatus.OPEN_DEVICE_SUCCESS : LandiDeviceStatus.OPEN_DEVICE_FAILED;
        LogUtils.write(getClass().getSimpleName(), "open::" + deviceStatus);
        new Handler(Looper.getMainLooper()).post(() -> {
            // The handler is read when the post runs, so a registerDeviceStatusHandler made in
            // between receives the result.
            DeviceStatusHandler statusHandler = currentDeviceStatusHandler;
            if (statusHandler != null) {
                if (opened) {
                    statusHandler.onConnected();
                } else {
                    statusHandler.onError("The reader could not be opened");
                }
            }
        });
    }

    /**
     * Closes the reader; where it was open, tells statusHandler (if any) that it is gone.
     */
    protected void startCloseDeviceTask(final DeviceStatusHandler statusHandler) {
        // The state is captured before the reset, so only a reader that was open reports
        // onDisconnected, and a second close in a row reports nothing.
        boolean wasOpen = isReady();
        // This is null before initialize, and skipping the call lets release run even then.
        if (mCommManager != null) {
            mCommManager.closeDevice();
        }
        deviceStatus = LandiDeviceStatus.DEVICE_CLOSED;
        if (wasOpen && statusHandler != null) {
            new Handler(Looper.getMainLooper()).post(statusHandler::onDisconnected);
        }
    }

    /**
     * The link is opened before a command when it is not open yet.
     */
    protected boolean shouldSetupConnection() {
        // The result goes to every LandiCommand at the moment it is executed.
        return !isReady();
    }

    protected String getActivatedDeviceIdentifier() {
        return activatedDevice == null ? null : activatedDevice.getIdentifier();
    }

    protected Device getAudioJackDevice() {
        DeviceType deviceType = getType();
        CommunicationType commType = CommunicationType.AudioJack;
        return new Device(deviceType, commType, deviceType.name(), "Audio Jack");
    }

    /**
     * Sends one frame; its outcome reaches responseHandler (when there is one) through
     * ResponseCallback.
     */
    protected void send(Command command, String hexCommand, DeviceResponseHandler responseHandler) {
        LandiCommand landiCommand = new LandiCommand(command, hexCommand, mTimeout);
        // Each send builds its own LandiCommand and ResponseCallback, so overlapping commands each
        // report to their own handler.
        landiCommand.execute(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, new ResponseCallback(responseHandler));
    }

    /**
     * A response map: the command, its outcome, and where it failed its error.
     */
    public static Map<Parameter, Object> response(Command command, ResponseCode responseCode, ErrorCode errorCode) {
        // An EnumMap keeps keys in Parameter's declared order, so Command and ResponseCode come
        // first when the map is printed.
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        response.put(Parameter.Command, command);
        response.put(Parameter.ResponseCode, responseCode);
        // A Success map never gets an ErrorCode key, even when a non-null error code is passed.
        if (responseCode == ResponseCode.Error) {
            response.put(Parameter.ErrorCode, errorCode);
        }
        return response;
    }

    /**
     * Answers a command that the reader doesn't have, without contacting it.
     */
    public static void notSupported(Command command, DeviceResponseHandler responseHandler) {
        postResponseOnUiThread(responseHandler, response(command, ResponseCode.Error, ErrorCode.NOT_SUPPORTED_BY_READER));
    }

    public static void postResponseOnUiThread(final DeviceResponseHandler responseHandler, final Map<Parameter, Object> response) {
        // With a null handler, the response is dropped and nothing is posted.
        if (responseHandler != null) {
            new Handler(Looper.getMainLooper()).post(() -> responseHandler.onResponse(response));
        }
    }

    protected static void postProgressOnUiThread(final DeviceResponseHandler responseHandler, final ProgressMessage progressMessage, final String additionalMessage) {
        if (responseHandler != null) {
            new Handler(Looper.getMainLooper()).post(() -> responseHandler.onProgress(progressMessage, additionalMessage));
        }
    }

    /**
     * The frame of a command whose header is kept here: the header, the data's two-byte length and
     * the data where there are data (null for none), then 00. Null for any other command.
     */
    static String frame(Command command, String data) {
        String header = FRAME_HEADERS.get(command);
        if (header == null) {
            return null;
        }
        // The length field counts bytes as half the hex length, so "9F029A" gives "0003", and an
        // odd digit is dropped by integer division. Empty data gives header + "0000" + "00", while
        // null gives header + "00".
        return data == null ? header + "00" : String.format("%s%04X%s00", header, data.length() / 2, data);
    }

    protected String getGenerateBeepCommand() {
        return frame(Command.GenerateBeep, null);
    }

    protected String getReadCapabilitiesCommand() {
        return frame(Command.ReadCapabilities, null);
    }

    protected String getDeviceStatisticsCommand() {
        return frame(Command.DeviceStatistics, null);
    }

    protected String getEnableFirmwareUpdateCommand() {
        return frame(Command.EnableFirmwareUpdateMode, null);
    }

    protected String getEnableContactlessCommand(boolean enable) {
        return frame(enable ? Command.EnableContactless : Command.DisableContactless, null);
    }

    /**
     * The DOL's tags, in order.
     */
    protected String getConfigureDOLListCommand(Command command, List<Parameter> dol) {
        StringBuilder tags = new StringBuilder();
        // The tags are joined with no length bytes, so the reader relies on each tag's own
        // encoding to split them.
        for (Parameter parameter : dol) {
            tags.append(parameter.getTag());
        }
        return frame(command, tags.toString());
    }

    private String getAIDListCommand(Command command, Set<ApplicationIdentifier> aids) {
        StringBuilder data = new StringBuilder();
        for (ApplicationIdentifier aid : aids) {
            // Each AID's formatted hex is appended in the set's iteration order.
            data.append(aid.getFormattedString());
        }
        return frame(command, data.toString());
    }

    /**
     * Builds the ReaderVersionInfo from the version answer's elements.
     */
    private static ReaderVersionInfo getReaderVersionInfo(List<String[]> elements) {
        // Elements absent from the answer leave these fields null or their lists empty.
        String hardwareType = null;
        String bootFile = null;
        String controlFile = null;
        List<String> userFiles = new ArrayList<String>();
        List<String> parameterFiles = new ArrayList<String>();
        for (String[] element : elements) {
            // Every element's value is decoded from hex to text, including tags the switch
            // ignores.
            String value = Track1Data.hexToText(element[1]);
            switch (element[0]) {
                // Only the last DF01, DF02 or DF03 counts, while every DF04 and DF05 is kept in
                // order.
                case VERSION_TAG_HARDWARE_TYPE:
                    hardwareType = value;
                    break;
                case VERSION_TAG_BOOT_FILE:
                    bootFile = value;
                    break;
                case VERSION_TAG_CONTROL_FILE:
                    controlFile = value;
                    break;
                case VERSION_TAG_USER_FILE:
                    userFiles.add(value);
                    break;
                case VERSION_TAG_PARAMETER_FILE:
                    parameterFiles.add(value);
                    break;
                default:
                    break;
            }
        }
        return new ReaderVersionInfo.Builder(hardwareType)
                .bootFileVersion(bootFile)
                .controlFileVersion(controlFile)
                .userFileVersions(userFiles)
                .parameterFileVersions(parameterFiles)
                .build();
    }

    /**
     * Turns each outcome of a LandiCommand into the response map: Command, ResponseCode, the
     * ErrorCode where it failed, and the answer's data (its hex under RawResponse, its TLV elements
     * under their Parameters, and what ReadVersion and a swipe carry). Progress goes on as it
     * comes.
     */
    protected class ResponseCallback implements CommandResponseHandler {
        private final DeviceResponseHandler responseHandler;

        public ResponseCallback(DeviceResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
        }

        @Override
        public void onCommandSent(Command command, String hexCommand) {
            LogUtils.write("ResponseCallback", "sent::" + command + "::" + hexCommand);
        }

        @Override
        public void onCommandResponse(Command command, String data) {
            // The null error code is ignored because the outcome is Success.
            Map<Parameter, Object> response = response(command, ResponseCode.Success, null);
            // With no data, the map holds only Command and ResponseCode.
            if (!TextUtils.isEmpty(data)) {
                response.put(Parameter.RawResponse, data);
                List<String[]> elements = ByteUtil.parseTLV(data);
                for (String[] element : elements) {
                    // Elements whose tag has no Parameter are dropped. A repeated tag keeps its
                    // last value, and values stay as hex.
                    Parameter parameter = Parameter.forTag(element[0]);
                    if (parameter != null) {
                        response.put(parameter, element[1]);
                    }
                }
                if (command == Command.ReadVersion) {
                    // The version tags DF01 to DF05 have no Parameter, so their values reach the
                    // caller only through this ReaderVersionInfo.
                    response.put(Parameter.ReaderVersionInfo, getReaderVersionInfo(elements));
                }
                if (response.containsKey(Parameter.Track1Data)) {
                    // When the answer carries track 1 data, MaskedTrack1Data writes its entries
                    // into the same map before it is posted.
                    new MaskedTrack1Data((String) response.get(Parameter.Track1Data)).putInto(response);
                }
            }
            finish(response);
        }

        @Override
        public void onCommandError(Command command, ErrorCode errorCode, String message, String data) {
            LogUtils.write("ResponseCallback", "error::" + command + "::" + errorCode + "::" + message);
            // The error's data is discarded, and its message is only logged.
            finish(response(command, ResponseCode.Error, errorCode));
        }

        @Override
        public void onCommandTimeout(Command command, String message) {
            // Every timeout becomes an Error with ReaderTimeout, and its message is not passed on.
            finish(response(command, ResponseCode.Error, ErrorCode.ReaderTimeout));
        }

        @Override
        public void onCommandProgress(Command command, ProgressMessage progressMessage, String message) {
            // Progress does not end the command, so canCallCancelWait stays as it is.
            postProgressOnUiThread(responseHandler, progressMessage, message);
        }

        private void finish(Map<Parameter, Object> response) {
            // Any final outcome, whether response, error or timeout, clears the flag, so
            // cancelLastCommand sends nothing once the waiting command has finished.
            canCallCancelWait = false;
            postResponseOnUiThread(responseHandler, response);
        }
    }
}
