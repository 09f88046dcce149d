/*
 * Narrows LandiReader for readers that only read a stripe. Each override here answers through
 * LandiReader.notSupported with the Command the call stands for, and none of them contacts the
 * reader. Their arguments are ignored, so nothing is validated: a cardInsertionTimeout that RP350x
 * would refuse as InvalidParameters gets the not-supported answer instead. Everything not
 * overridden is left to LandiReader. Subclasses add only their DeviceType and a singleton.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the Landi magnetic-stripe readers in the audio jack (RP100x, RP170c). They connect as
 * RP350x does; having no chip reader, display or keypad, they answer EMV transactions and their
 * configuration as not supported.
 */
abstract class LandiMagStripeReader extends LandiReader {

    /**
     * All three overloads report the same Command, ConfigureUserInterfaceOptions, so a response
     * does not show which form was called.
     */
    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler responseHandler) {
        notSupported(Command.ConfigureUserInterfaceOptions, responseHandler);
    }

    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode, byte pinPadOptions, byte backlightControl, DeviceResponseHandler responseHandler) {
        notSupported(Command.ConfigureUserInterfaceOptions, responseHandler);
    }

    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode, Boolean cardHolderLanguageSupport, List<LanguageCode> supportedLanguageCodes, byte pinPadOptions, byte backlightControl, byte currencyFormattingOption, byte currencyGroupingOption, DeviceResponseHandler responseHandler) {
        notSupported(Command.ConfigureUserInterfaceOptions, responseHandler);
    }

    /**
     * Each DOL setter reports its own Command. The tag list is never read, so a null list answers
     * the same way.
     */
    @Override
    public void setAmountDOL(List<Parameter> tags, DeviceResponseHandler responseHandler) {
        notSupported(Command.ConfigureAmountDOLData, responseHandler);
    }

    @Override
    public void setOnlineDOL(List<Parameter> tags, DeviceResponseHandler responseHandler) {
        notSupported(Command.ConfigureOnlineDOLData, responseHandler);
    }

    @Override
    public void setResponseDOL(List<Parameter> tags, DeviceResponseHandler responseHandler) {
        notSupported(Command.ConfigureResponseDOLData, responseHandler);
    }

    /**
     * The AID calls report their own Commands, and the identifiers are never read.
     */
    @Override
    public void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler) {
        notSupported(Command.SubmitContactlessAIDsList, responseHandler);
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler) {
        notSupported(Command.SubmitAIDsList, responseHandler);
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler responseHandler) {
        notSupported(Command.ClearAIDsList, responseHandler);
    }

    /**
     * Key submission, revocation and clearing each answer with their own Command without reading
     * the key.
     */
    @Override
    public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        notSupported(Command.SubmitPublicKey, responseHandler);
    }

    @Override
    public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        notSupported(Command.RevokePulicKey, responseHandler);
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler responseHandler) {
        notSupported(Command.ClearPublicKeys, responseHandler);
    }

    /**
     * None of the session-key values is read or sent.
     */
    @Override
    public void loadSessionKey(int sessionIndex, String encryptedSessionKey, String sessionKeyCheckValue, String ksn, String dukptGroupIdentifier, String tm3Data, DeviceResponseHandler responseHandler) {
        notSupported(Command.LoadSessionKey, responseHandler);
    }

    /**
     * A request without Parameter.Command passes null to notSupported.
     */
    @Override
    public void sendCommand(Map<Parameter, Object> request, DeviceResponseHandler responseHandler) {
        notSupported((Command) request.get(Parameter.Command), responseHandler);
    }
}
