/*
 * Supplies RP100x as the DeviceType of a LandiMagStripeReader. One instance is created lazily, and
 * the private constructor leaves getInstance as the only way to obtain it.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * The RP100x magnetic-stripe reader, a Landi reader in the audio jack.
 */
public final class RP100xDeviceManager extends LandiMagStripeReader {

    private static DeviceManager instance = null;

    private RP100xDeviceManager() {
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP100xDeviceManager();
        }
        return instance;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP100x;
    }
}
