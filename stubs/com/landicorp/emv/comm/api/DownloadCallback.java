/*
 * Stand-in for the reader maker's communication library, which no registry serves: a small
 * replacement written from this library's calls. See README.md.
 */
package com.landicorp.emv.comm.api;

/**
 * Told how a firmware download goes: progress in bytes, then an error code or completion.
 */
public interface DownloadCallback {

    void onDownloadProgress(int current, int total);

    void onDownloadError(int errorCode);

    void onDownloadComplete();
}
