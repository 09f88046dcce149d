package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Whether the reader is open and ready for commands.
 */
public enum DeviceStatus {
    Connected,
    Disconnected
}
