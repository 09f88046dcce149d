/*
 * Names the ways a reader can be connected, plus an UNKNOWN value.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CommunicationType {
    Bluetooth,
    AudioJack,
    UNKNOWN,
}
