/*
 * Supplies the G4x DeviceType to AudioJackSwipeReader, which uses it to name the device it
 * reports. One shared instance is created on the first getInstance call and returned on every call
 * after that.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * The G4x magnetic-stripe reader in the audio jack.
 */
public final class G4XDeviceManager extends AudioJackSwipeReader {

    private static DeviceManager instance = null;

    private G4XDeviceManager() {
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new G4XDeviceManager();
        }
        return instance;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.G4x;
    }
}
