package com.valnetia.roamreaderunifiedapi.emvreaders;

/**
 * The state of a Landi reader's link.
 */
enum LandiDeviceStatus {
    DEVICE_CLOSED,
    OPEN_DEVICE_SUCCESS,
    OPEN_DEVICE_FAILED
}
