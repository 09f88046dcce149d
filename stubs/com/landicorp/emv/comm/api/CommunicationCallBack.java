/*
 * Stand-in for the reader maker's communication library, which no registry serves: a small
 * replacement written from this library's calls. See README.md.
 */
package com.landicorp.emv.comm.api;

/**
 * Told how one exchange with the reader went.
 */
public interface CommunicationCallBack {

    void onSendOK();

    void onReceive(byte[] data);

    void onProgress(byte[] data);

    void onTimeout();

    void onError(int code, String message);
}
