/*
 * Manages the RP350x reader through a single lazily created instance, and builds its
 * user-interface configuration commands. Both setUserInterfaceOptions overloads validate their
 * arguments first. On failure they post an InvalidParameters error naming DisplayControl on the UI
 * thread. Otherwise they build "FF8106" followed by a sub-command byte (00 or 01), a two-byte
 * parameter length, the parameters and a trailing 00. The command is sent through LandiCommand
 * using the connection state inherited from LandiReader.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;

public final class RP350XDeviceManager extends LandiReader implements DeviceManager, TransactionManager {

    /**
     * getInstance creates this on its first call and returns the same object afterwards.
     */
    private static DeviceManager instance = null;

    private RP350XDeviceManager() {

        // The constructor only logs the library version reported by CommunicationManagerBase.
        String libVersion = CommunicationManagerBase.getLibVersion();
        LogUtils.write("RP350XDeviceManager", "RP350x API version::" + libVersion);
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP350XDeviceManager();
        }
        return instance;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP350x;
    }

    @Override
    public void setUserInterfaceOptions(int screenTimeout, LanguageCode languageCode, byte pinPadFlags, byte backlightControlFlags, DeviceResponseHandler responseHandler) {

        // screenTimeout is in seconds but is sent in milliseconds in two bytes, so 65 (65000) is
        // accepted and 66 (66000) is rejected. The backlight flag must be 0 or 1, and pinPadFlags
        // is not checked.
        if (((screenTimeout * 1000) > 65535) || (null == languageCode) || (backlightControlFlags < 0 || backlightControlFlags > 1)) {
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
            response.put(Parameter.Command, Command.DisplayControl);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, response);
            return;
        }

        StringBuilder commandHexString = new StringBuilder();
        commandHexString.append("FF810600");

        // From here on the variable holds milliseconds; for example, 30 becomes 30000, which is
        // written as 7530.
        screenTimeout *= 1000;

        String commandParameterString = String.format("%04X%s%02X%02X", screenTimeout, languageCode.getISO689CodeInHex(), pinPadFlags, backlightControlFlags);
        // The length field counts bytes of the parameter string, which is half its hex length, and
        // is written as four hex digits before the parameters.
        commandHexString.append(String.format("%04X%s00", (commandParameterString.length() / 2), commandParameterString));

        ResponseCallback callback = new ResponseCallback(responseHandler);
        LandiCommand command = new LandiCommand(Command.ConfigureUserInterfaceOptions, commandHexString.toString(), mTimeout);
        command.execute(shouldSetupConnection(), mCommManager, this.getActivatedDeviceIdentifier(), connectionHandler, callback);
    }

    @Override
    public void setUserInterfaceOptions(final int screenTimeout,
                                        final LanguageCode merchantPreferredLanguageCode,
                                        final Boolean cardHolderLanguageSelectionSupport,
                                        final List<LanguageCode> languageSelectionsSupported,
                                        final byte pinPadFlags,
                                        final byte backlightControlFlags,
                                        final byte currencyFormattingOption,
                                        final byte currencyGroupingOption,
                                        final DeviceResponseHandler responseHandler) {

        // In addition to the checks of the shorter overload, at least one supported language is
        // required, the grouping option must be 0 or 1 and the formatting option must not be
        // negative.
        if (((screenTimeout * 1000) > 65535) ||
                (null == merchantPreferredLanguageCode) ||
                (null == languageSelectionsSupported || languageSelectionsSupported.size() == 0) ||
                (currencyGroupingOption < 0 || currencyGroupingOption > 1) ||
                (currencyFormattingOption < 0) ||
                (backlightControlFlags < 0 || backlightControlFlags > 1)) {
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
            response.put(Parameter.Command, Command.DisplayControl);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, response);
            return;
        }

        StringBuilder commandHexString = new StringBuilder();
        commandHexString.append("FF810601");

        String languagesSupported = "";
        StringBuilder builder = new StringBuilder();
        // The supported languages are concatenated in list order, and the count byte written
        // before them tells the reader how many follow.
        for (LanguageCode code : languageSelectionsSupported) {
            builder.append(code.getISO689CodeInHex());
        }
        languagesSupported = builder.toString();

        // Field order is: timeout in milliseconds, preferred language, language count, language
        // list, selection support (01 or 00), PIN pad flags, currency formatting, currency
        // grouping, backlight.
        String commandParameterString =
                String.format("%04X%s%02X%s%s%02X%02X%02X%02X",
                        (screenTimeout * 1000),
                        merchantPreferredLanguageCode.getISO689CodeInHex(), languageSelectionsSupported.size(), languagesSupported,
                        cardHolderLanguageSelectionSupport ? "01" : "00", pinPadFlags, currencyFormattingOption, currencyGroupingOption, backlightControlFlags);

        // As in the shorter overload, the length counts bytes of the parameter string, and a 00
        // byte ends the command.
        commandHexString.append(String.format("%04X%s00", commandParameterString.length() / 2, commandParameterString));

        ResponseCallback callback = new ResponseCallback(responseHandler);
        LandiCommand command = new LandiCommand(Command.ConfigureUserInterfaceOptions, commandHexString.toString(), mTimeout);
        command.execute(shouldSetupConnection(), mCommManager, this.getActivatedDeviceIdentifier(), connectionHandler, callback);
    }
}
