/*
 * Declares the configuration and upkeep calls made on a connected reader. Nearly every call
 * returns void and passes its result to a DeviceResponseHandler as a map keyed by Parameter.
 * getAvailableDevices, activateDevice and the two control getters return their results directly
 * instead. The setExpected... methods and setCommandTimeout take no handler, so nothing reports
 * back from them. Display and keypad work is reached through getDisplayControl and
 * getKeypadControl rather than being declared here.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

public interface ConfigurationManager {
	
	/**
	 * This pair is synchronous: the device list is returned to the caller, and activation reports
	 * only through its boolean.
	 */
	public List<Device> getAvailableDevices();
	public boolean activateDevice(Device device);
	/**
	 * The overloads grow step by step. The first takes only the handler. The second adds a
	 * timeout, the merchant language and raw pin pad and backlight bytes. The third adds
	 * cardholder language support, a list of language codes and two currency bytes.
	 */
	public void setUserInterfaceOptions(DeviceResponseHandler responseHandler);
	public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode, byte pinPadOptions, byte backlightControl, DeviceResponseHandler responseHandler);

	/**
	 * cardHolderLanguageSupport is a boxed Boolean, so a caller can pass null as well as true or
	 * false.
	 */
	public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode, Boolean cardHolderLanguageSupport, List<LanguageCode> supportedLanguageCodes, byte pinPadOptions, byte backlightControl, byte currencyFormattingOption, byte currencyGroupingOption, DeviceResponseHandler responseHandler);
	/**
	 * AutoDetectDeviceManager calls this as soon as a Landi-based reader connects. A response
	 * whose Parameter.ResponseCode is ResponseCode.Error gets no further handling. Any other
	 * response must carry a ReaderVersionInfo whose hardware type matches the selected DeviceType
	 * before the connection is reported.
	 */
	public void readVersion(DeviceResponseHandler responseHandler);
	
	//Expected
	public void setExpectedAmountDOL(List<Parameter> dol);
	/**
	 * Unlike setOnlineDOL further down, these take no handler, so the caller gets no success or
	 * failure from them.
	 */
	public void setExpectedOnlineDOL(List<Parameter> dol);
	public void setExpectedResponseDOL(List<Parameter> dol);
	
	//Contactless expected
	public void setExpectedContactlessOnlineDOL(List<Parameter> dol);
	public void setExpectedContactlessResponseDOL(List<Parameter> dol);
	
	//Timeout
	public void setCommandTimeout(int timeout);
	/**
	 * Beep and KSN retrieval both answer only through the handler.
	 */
	public void generateBeep(DeviceResponseHandler responseHandler);
	public void retrieveKSN(DeviceResponseHandler responseHandler);
	public void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler);
	
	/**
	 * These take a handler, unlike the setExpected... methods above that accept the same kind of
	 * Parameter list.
	 */
	public void setAmountDOL(List<Parameter> tags, DeviceResponseHandler responseHandler);
	public void setOnlineDOL(List<Parameter> tags, DeviceResponseHandler responseHandler);
	public void setResponseDOL(List<Parameter> tags, DeviceResponseHandler responseHandler);
	
	//Contactless
	public void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler);
	/**
	 * These are the contactless counterparts of setOnlineDOL and setResponseDOL, and they also
	 * take a handler.
	 */
	public void setContactlessOnlineDOL(List<Parameter> dol, DeviceResponseHandler responseHandler);
	public void setContactlessResponseDOL(List<Parameter> dol, DeviceResponseHandler responseHandler);
	
	/**
	 * The second overload adds resultScreenDisplayTime. Otherwise both take the same nine flags
	 * in the same order.
	 */
	public void configureContactlessTransactionOptions(boolean enableCVM, boolean enableAmex, boolean enableCryptogram17, boolean enableOnlineCryptogram, boolean enableOnline, boolean enableMagStripe, boolean enableMagChip, boolean enableQVSDC, boolean enableMSD, DeviceResponseHandler responseHandler);
	public void configureContactlessTransactionOptions(boolean enableCVM, boolean enableAmex, boolean enableCryptogram17, boolean enableOnlineCryptogram, boolean enableOnline, boolean enableMagStripe, boolean enableMagChip, boolean enableQVSDC, boolean enableMSD, int resultScreenDisplayTime, DeviceResponseHandler responseHandler);
	
	/**
	 * Contactless is switched on and off by two separate calls rather than by a boolean argument.
	 */
	public void enableContactless(DeviceResponseHandler responseHandler);
	public void disableContactless(DeviceResponseHandler responseHandler);

	//Public Keys
	public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler);
	/**
	 * clearAIDSList is declared among the key calls, but it takes the same handler-only form as
	 * clearPublicKeys.
	 */
	public void clearPublicKeys(DeviceResponseHandler responseHandler);
	public void clearAIDSList(DeviceResponseHandler responseHandler);
	public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler);
	
	//AID List
	public void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler);
	
	//Reset
	public void resetDevice(DeviceResponseHandler responseHandler);
	
	//DisplayControl
	public DisplayControl getDisplayControl();
	
	//KeypadControl
	public KeyPadControl getKeypadControl();

	/**
	 * The command is passed as a String, with no Parameter map around it.
	 */
	public void sendRawcommand(String rawCommand, DeviceResponseHandler responseHandler);

	//Insert Master Session Key
	public void loadSessionKey(int sessionIndex, String encryptedSessionKey, String sessionKeyCheckValue, String ksn, String dukptGroupIdentifier, String tm3Data, DeviceResponseHandler responseHandler);
}
