/*
 * Stand-in for the card reader itself (a device, not rebuilt here): a plain model that lets the
 * library's code run. See README.md.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The reader: attached on a link or not. It keeps each frame it receives, as hex, and answers it
 * with the next answer its caller queued (9000 when none is); queued progress frames come first,
 * and a queued "no answer" lets the exchange time out.
 */
public final class StandInReader {
    public static final String NAME = "Stand-in reader";
    public static final String IDENTIFIER = "8C:DE:52:00:00:01";

    private static final byte[] SUCCESS = {(byte) 0x90, 0x00};

    /**
     * A queued frame: a progress frame, an answer, or no answer (null data).
     */
    private static final class Queued {
        final byte[] data;
        final boolean progress;

        Queued(byte[] data, boolean progress) {
            this.data = data;
            this.progress = progress;
        }
    }

    private static CommunicationManagerBase.DeviceCommunicationChannel attachedChannel;
    private static boolean open;
    private static CommunicationCallBack linkCallBack;
    private static final Deque<Queued> answers = new ArrayDeque<>();
    private static final List<String> received = new ArrayList<>();
    private static final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

    private StandInReader() {
    }

    /**
     * Detached, closed, nothing queued or kept.
     */
    public static synchronized void reset() {
        attachedChannel = null;
        open = false;
        linkCallBack = null;
        answers.clear();
        received.clear();
        firmware.reset();
    }

    /**
     * Attaches the reader on a link (null detaches it). An open Bluetooth link that drops tells the
     * callback given to openDevice onError; the audio jack's broadcasts tell of an unplug.
     */
    public static synchronized void attach(CommunicationManagerBase.DeviceCommunicationChannel channel) {
        if (channel == null && open && attachedChannel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
            final CommunicationCallBack lost = linkCallBack;
            new Handler(Looper.getMainLooper()).post(() -> lost.onError(-1, "The Bluetooth link is lost"));
        }
        attachedChannel = channel;
        open = open && channel != null;
    }

    /**
     * Plugs the reader into the audio jack, which the phone announces by a headset plug broadcast.
     */
    public static void plugIn(Context context) {
        attach(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
        announceHeadset(context, 1);
    }

    public static void unplug(Context context) {
        attach(null);
        announceHeadset(context, 0);
    }

    private static void announceHeadset(Context context, int state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", state);
        intent.putExtra("microphone", state);
        context.sendStickyBroadcast(intent);
    }

    /**
     * Queues the answer to a coming frame: its data followed by its two status bytes, as hex.
     */
    public static synchronized void answer(String hex) {
        answers.add(new Queued(toBytes(hex), false));
    }

    /**
     * Queues a progress frame, sent before the next answer.
     */
    public static synchronized void progress(String hex) {
        answers.add(new Queued(toBytes(hex), true));
    }

    /**
     * Queues silence: the next frame gets no answer.
     */
    public static synchronized void noAnswer() {
        answers.add(new Queued(null, false));
    }

    /**
     * Every frame received so far, as upper-case hex.
     */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public static synchronized byte[] firmware() {
        return firmware.toByteArray();
    }

    static synchronized CommunicationManagerBase.DeviceCommunicationChannel attachedChannel() {
        return attachedChannel;
    }

    static synchronized boolean isOpen() {
        return open;
    }

    /**
     * Opens or closes the link; callBack hears of the link while it is open.
     */
    static synchronized void setOpen(boolean isOpen, CommunicationCallBack callBack) {
        open = isOpen;
        linkCallBack = callBack;
    }

    /**
     * Keeps the frame and returns the progress frames queued ahead of its answer.
     */
    static synchronized List<byte[]> receive(String frameHex) {
        received.add(frameHex);
        List<byte[]> progress = new ArrayList<>();
        while (!answers.isEmpty() && answers.peek().progress) {
            progress.add(answers.poll().data);
        }
        return progress;
    }

    /**
     * The answer to the frame just received, or null for none.
     */
    static synchronized byte[] nextAnswer() {
        return answers.isEmpty() ? SUCCESS : answers.poll().data;
    }

    static synchronized void receiveFirmware(byte[] file, int offset, int length) {
        firmware.write(file, offset, length);
    }

    private static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
