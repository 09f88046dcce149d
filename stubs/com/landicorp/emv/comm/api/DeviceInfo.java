/*
 * Stand-in for the reader maker's communication library, which no registry serves: a small
 * replacement written from this library's calls. See README.md.
 */
package com.landicorp.emv.comm.api;

/**
 * A reader found by a search, and the link it was found on.
 */
public class DeviceInfo {
    private final String name;
    private final String identifier;
    private final CommunicationManagerBase.DeviceCommunicationChannel devChannel;

    public DeviceInfo(String name, String identifier, CommunicationManagerBase.DeviceCommunicationChannel devChannel) {
        this.name = name;
        this.identifier = identifier;
        this.devChannel = devChannel;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel() {
        return devChannel;
    }
}
