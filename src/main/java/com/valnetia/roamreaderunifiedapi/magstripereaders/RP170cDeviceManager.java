/*
 * Supplies RP170c as the DeviceType of a LandiMagStripeReader. One instance is created lazily, and
 * AutoDetectTest shows a reader answering hardware type RP170C ending up as this type.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * The RP170c magnetic-stripe reader, a Landi reader in the audio jack.
 */
public final class RP170cDeviceManager extends LandiMagStripeReader {

    private static DeviceManager instance = null;

    private RP170cDeviceManager() {
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP170cDeviceManager();
        }
        return instance;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP170c;
    }
}
