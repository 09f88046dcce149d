/*
 * Tracks whether a reader is plugged in and runs its swipe commands. A headset-plug receiver,
 * registered in initialize and removed in release, sets the shared connected flag that isReady and
 * getStatus read. It also posts onConnected or onDisconnected to the main thread. Each swipe
 * command opens the device through AudioJackManager and sends a fixed frame. An Exchange callback
 * then builds the response map with LandiReader.response, adds the masked track 1's fields when an
 * answer arrives, and posts the map to the UI thread. initialize must run before any command:
 * until then commManager is null and every exchange answers CardReaderNotConnected.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.emvreaders.MaskedTrack1Data;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base of the audio-jack magnetic-stripe readers that are not Landi readers (G2x, G4x). The
 * headset plug broadcasts tell when one is there. A swipe goes through the communication
 * library's AudioJackManager, and the reader answers it with the card's masked track 1. They have
 * nothing to configure, and answer the rest as not supported.
 */
abstract class AudioJackSwipeReader implements DeviceManager, TransactionManager {

    /**
     * Both frames are sent exactly as written; the wait and stop frames differ only in their
     * second byte.
     */
    private static final List<Byte> WAIT_FOR_SWIPE_FRAME = Arrays.asList((byte) 0xFF, (byte) 0x19, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    private static final List<Byte> STOP_WAITING_FRAME = Arrays.asList((byte) 0xFF, (byte) 0x1A, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    /**
     * Passed to exchangeData, so a swipe that never comes ends through onTimeout as ReaderTimeout
     * after 20000 ms, which is 20 seconds.
     */
    private static final int TIMEOUT_MILLIS = 20000;

    private Context context;
    private DeviceStatusHandler statusHandler;
    private CommunicationManagerBase commManager;
    /**
     * The only value isReady and getStatus read. The receiver writes it, and initialize and
     * release clear it to false.
     */
    private boolean connected;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean isRegisteredForHeadsetPlugStateUpdates;

    /**
     * Reports onConnected when a plug shows a device, onDisconnected when it goes.
     */
    private final BroadcastReceiver headsetPlugStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Any action other than HEADSET_PLUG, here the becoming-noisy broadcast the filter
            // also takes, counts as unplugged. A missing state extra reads as 0, which is also
            // unplugged.
            final boolean plugged = Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.getIntExtra("state", 0) == 1;
            // Repeated broadcasts of the same state, such as becoming-noisy followed by an unplug,
            // are reported only once.
            if (plugged == connected) {
                return;
            }
            connected = plugged;
            // statusHandler is read when the post runs on the main looper, so the handler set last
            // by registerDeviceStatusHandler gets the event; with no handler set, nothing is
            // reported.
            new Handler(Looper.getMainLooper()).post(() -> {
                DeviceStatusHandler handler = statusHandler;
                if (handler != null) {
                    if (plugged) {
                        handler.onConnected();
                    } else {
                        handler.onDisconnected();
                    }
                }
            });
        }
    };

    @Override
    public boolean initialize(Context aContext, DeviceStatusHandler deviceStatusHandler) {
        // A second initialize first drops the earlier registration, under the earlier context, so
        // the receiver is never registered twice.
        if (isRegisteredForHeadsetPlugStateUpdates) {
            context.unregisterReceiver(headsetPlugStateReceiver);
        }
        // The application context is kept so the registration is not tied to the lifetime of an
        // Activity passed in.
        context = aContext.getApplicationContext();
        statusHandler = deviceStatusHandler;
        // Cleared before registering. Because HEADSET_PLUG is a sticky broadcast, registerReceiver
        // delivers the current plug state at once, so a reader that is already plugged in reports
        // onConnected right away.
        connected = false;
        commManager = AudioJackManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(headsetPlugStateReceiver, intentFilter);
        isRegisteredForHeadsetPlugStateUpdates = true;
        return true;
    }

    @Override
    public boolean release() {
        if (isRegisteredForHeadsetPlugStateUpdates) {
            context.unregisterReceiver(headsetPlugStateReceiver);
        }
        isRegisteredForHeadsetPlugStateUpdates = false;
        connected = false;
        // commManager is kept after closeDevice, and the next exchange opens the device again.
        if (commManager != null) {
            commManager.closeDevice();
        }
        return true;
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public DeviceStatus getStatus() {
        return connected ? DeviceStatus.Connected : DeviceStatus.Disconnected;
    }

    @Override
    public void searchDevices(Context aContext, SearchListener searchListener) {
        // Nothing is scanned: one device of this reader's type, named after its DeviceType, is
        // reported, and discovery completes before the method returns.
        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, getType().name(), "Audio Jack"));
        searchListener.onDiscoveryComplete();
    }

    /**
     * Nothing to cancel, because searchDevices has already finished when it returns.
     */
    @Override
    public void cancelSearch() {
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        // Callers get null here instead of a configuration manager.
        return null;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
        statusHandler = deviceStatusHandler;
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler) {
        LandiReader.notSupported(Command.EnableFirmwareUpdateMode, responseHandler);
    }

    @Override
    public void updateFirmware(String absoluteFilePath, DeviceResponseHandler responseHandler) {
        LandiReader.notSupported(Command.UpdateFirmware, responseHandler);
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler responseHandler) {
        LandiReader.notSupported(Command.BatteryInfo, responseHandler);
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler responseHandler) {
        LandiReader.notSupported(Command.DeviceStatistics, responseHandler);
    }

    @Override
    public void sendCommand(Map<Parameter, Object> request, DeviceResponseHandler responseHandler) {
        // The Command is taken from the request as it stands. A value of another type fails the
        // cast with ClassCastException, and the reader is never contacted.
        LandiReader.notSupported((Command) request.get(Parameter.Command), responseHandler);
    }

    /**
     * The card's data come under their Parameters.
     */
    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler) {
        exchange(Command.WaitForMagneticCardSwipe, WAIT_FOR_SWIPE_FRAME, responseHandler);
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        // Goes through the same open-and-send path as the swipe, but with no response handler.
        exchange(Command.StopWaitingForMagneticCardSwipe, STOP_WAITING_FRAME, null);
    }

    /**
     * The only command that waits is the swipe.
     */
    @Override
    public void cancelLastCommand() {
        // Tries to send the stop frame on each call, whether or not a swipe is waiting.
        stopWaitingForMagneticCardSwipe();
    }

    private void exchange(Command command, List<Byte> frame, DeviceResponseHandler responseHandler) {
        Exchange exchange = new Exchange(command, responseHandler);
        // The device is opened before every exchange. If initialize has not run, or openDevice
        // returns anything but 0, the frame is not sent and the answer is CardReaderNotConnected.
        // The same Exchange is the callback for both the open and the send.
        if (commManager == null || commManager.openDevice(null, exchange) != 0) {
            exchange.finish(ResponseCode.Error, ErrorCode.CardReaderNotConnected, null);
        } else {
            commManager.exchangeData(frame, TIMEOUT_MILLIS, exchange);
        }
    }

    /**
     * Turns the outcome of one exchange into the response map.
     */
    private static final class Exchange implements CommunicationCallBack {
        private final Command command;
        private final DeviceResponseHandler responseHandler;

        private Exchange(Command command, DeviceResponseHandler responseHandler) {
            this.command = command;
            this.responseHandler = responseHandler;
        }

        @Override
        public void onSendOK() {
        }

        @Override
        public void onReceive(byte[] data) {
            finish(ResponseCode.Success, null, data);
        }

        @Override
        public void onProgress(byte[] data) {
        }

        @Override
        public void onTimeout() {
            finish(ResponseCode.Error, ErrorCode.ReaderTimeout, null);
        }

        @Override
        public void onError(int code, String message) {
            // The library's int error code is turned into an ErrorCode through ErrorCode.getEnum.
            finish(ResponseCode.Error, ErrorCode.getEnum(code), null);
        }

        private void finish(ResponseCode responseCode, ErrorCode errorCode, byte[] track1) {
            Map<Parameter, Object> response = LandiReader.response(command, responseCode, errorCode);
            // Only a received answer carries track data. Timeouts, errors and failed opens produce
            // a response with the code alone.
            if (track1 != null) {
                MaskedTrack1Data.putCardData(response, track1);
            }
            LandiReader.postResponseOnUiThread(responseHandler, response);
        }
    }
}
