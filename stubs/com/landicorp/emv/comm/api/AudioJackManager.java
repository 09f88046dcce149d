/*
 * Stand-in for the reader maker's communication library, which no registry serves: a small
 * replacement written from this library's calls. See README.md.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;

/**
 * The link to a reader in the audio jack.
 */
public class AudioJackManager extends CommunicationManagerBase {
    private static AudioJackManager instance;

    private AudioJackManager() {
        super(DeviceCommunicationChannel.AUDIOJACK);
    }

    public static synchronized AudioJackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioJackManager();
        }
        return instance;
    }
}
