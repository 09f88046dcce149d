package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

public abstract class KeyPadControl {

    public static  enum PIN_TYPE {
        TDES_BLOCK_PIN,
        MASTER_SESSION_PIN,
        UNKNOWN
    };

    /**
     * Stays UNKNOWN until setPinType is called. The field is package-private, so same-package code
     * can also set it directly.
     */
    PIN_TYPE pinType = PIN_TYPE.UNKNOWN;

    public PIN_TYPE getPinType() {
        return this.pinType;
    }

    public void setPinType(PIN_TYPE pinType) {
        this.pinType = pinType;
    }

	public abstract void setClickFrequency(int dueTime, int frequency, DeviceResponseHandler responseHandler);
	/**
	 * Both prompt variants return the PIN result through deviceResponseHandler.
	 */
	public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String textLine1, String textLine2, String encryptedPan, String ksn, boolean minimumPINDigits, int maximumPINDigits, DeviceResponseHandler deviceResponseHandler);
	public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String textLine1, String textLine2, String encryptedPan, boolean minimumPINDigits, int maximumPINDigits, DeviceResponseHandler deviceResponseHandler);

}
