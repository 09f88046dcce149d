/*
 * Stand-in for the reader maker's communication library, which no registry serves: a small
 * replacement written from this library's calls. See README.md. It carries frames between the
 * caller and StandInReader, the stand-in of the reader itself.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;

/**
 * One link to the reader. Answers reach the caller's CommunicationCallBack on the main looper.
 */
public class CommunicationManagerBase {

    public enum DeviceCommunicationChannel {
        AUDIOJACK,
        BLUETOOTH
    }

    /**
     * Told of each reader that searchDevices finds, then once when it is done.
     */
    public interface DeviceSearchListener {
        void discoverOneDevice(DeviceInfo deviceInfo);

        void discoverComplete();
    }

    static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;
    static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;
    private static final int DOWNLOAD_PIECE_SIZE = 1024;

    private static CommunicationManagerBase bluetoothManager;

    private final DeviceCommunicationChannel channel;

    CommunicationManagerBase(DeviceCommunicationChannel channel) {
        this.channel = channel;
    }

    public static String getLibVersion() {
        return "stand-in 1.0";
    }

    public static synchronized CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
        if (channel == DeviceCommunicationChannel.AUDIOJACK) {
            return AudioJackManager.getInstance(context);
        }
        if (bluetoothManager == null) {
            bluetoothManager = new CommunicationManagerBase(DeviceCommunicationChannel.BLUETOOTH);
        }
        return bluetoothManager;
    }

    /**
     * Reports the reader where it can be reached, then completes.
     */
    public static void searchDevices(DeviceSearchListener listener, boolean bluetooth, boolean audioJack, long timeoutMillis, Context context) {
        DeviceCommunicationChannel readerChannel = StandInReader.attachedChannel();
        if (readerChannel != null) {
            listener.discoverOneDevice(new DeviceInfo(StandInReader.NAME, StandInReader.IDENTIFIER, readerChannel));
        }
        listener.discoverComplete();
    }

    public boolean isConnected() {
        return StandInReader.attachedChannel() == channel;
    }

    /**
     * 0 once the link is open: the reader must be attached on this link, and over Bluetooth be the
     * one named.
     */
    public int openDevice(String identifier, CommunicationCallBack callBack) {
        boolean reachable = isConnected()
                && (channel == DeviceCommunicationChannel.AUDIOJACK || StandInReader.IDENTIFIER.equals(identifier));
        StandInReader.setOpen(reachable, callBack);
        return reachable ? 0 : -1;
    }

    public void closeDevice() {
        StandInReader.setOpen(false, null);
    }

    /**
     * Sends the frame and returns 0; the reader's progress, then its answer or a timeout, follow
     * on the callback. Non-zero when the link is not open, or for no frame.
     */
    public int exchangeData(List<Byte> data, int timeoutMillis, final CommunicationCallBack callBack) {
        if (data == null || !StandInReader.isOpen()) {
            return -1;
        }
        StringBuilder frame = new StringBuilder();
        for (byte b : data) {
            frame.append(String.format("%02X", b & 0xFF));
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(callBack::onSendOK);
        for (final byte[] progress : StandInReader.receive(frame.toString())) {
            mainHandler.post(() -> callBack.onProgress(progress));
        }
        final byte[] answer = StandInReader.nextAnswer();
        if (answer == null) {
            mainHandler.postDelayed(callBack::onTimeout, timeoutMillis);
        } else {
            mainHandler.post(() -> callBack.onReceive(answer));
        }
        return 0;
    }

    /**
     * Reads the file and hands it to the reader in pieces, reporting progress after each.
     */
    public int downLoad(String filePath, DownloadCallback callback) {
        if (!StandInReader.isOpen()) {
            callback.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
            return DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
        }
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(filePath));
        } catch (IOException | InvalidPathException | NullPointerException e) {
            callback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
            return DOWNLOAD_ERROR_FILEPATH_WRONG;
        }
        for (int sent = 0; sent < file.length; ) {
            int piece = Math.min(DOWNLOAD_PIECE_SIZE, file.length - sent);
            StandInReader.receiveFirmware(file, sent, piece);
            sent += piece;
            callback.onDownloadProgress(sent, file.length);
        }
        callback.onDownloadComplete();
        return 0;
    }
}
