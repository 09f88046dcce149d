/*
 * Abstract base for keypad and PIN entry, obtained from ConfigurationManager.getKeypadControl().
 * Subclasses supply the click setting and the two PIN prompts. The base class holds one field, the
 * PIN type, which starts as UNKNOWN until setPinType changes it.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

public abstract class KeyPadControl {

    public enum PIN_TYPE {
        TDES_BLOCK_PIN,
        MASTER_SESSION_PIN,
        UNKNOWN
    }

    /**
     * The field is package-private, so other classes in this package can read or change it without
     * going through the accessors.
     */
    PIN_TYPE pinType = PIN_TYPE.UNKNOWN;

    public PIN_TYPE getPinType() {
        return this.pinType;
    }

    public void setPinType(PIN_TYPE pinType) {
        this.pinType = pinType;
    }

	public abstract void setClickFrequency(int clickDuration, int clickFrequency, DeviceResponseHandler responseHandler);
	/**
	 * Of the two prompts, only this one takes macData. Otherwise both take the same arguments in
	 * the same order.
	 */
	public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keyLocator, String cardLast4Digits, String macData, boolean clearOnlyLastDigitEntered, int interDigitTimeout, DeviceResponseHandler deviceResponseHandler);
	public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keyLocator, String cardLast4Digits, boolean clearOnlyLastDigitEntered, int interDigitTimeout, DeviceResponseHandler deviceResponseHandler);

}
