/*
 * Builds contactless configuration commands for the reader and sends them using the connection
 * state inherited from LandiReader: mCommManager, connectionHandler, mTimeout and the activated
 * device identifier. Each sending method encodes its options as a hex string, wraps the caller's
 * handler in a ResponseCallback and passes a LandiCommand to execute, which checks the connection
 * before anything is sent. The DOL setters also record the list in the shared fields
 * contactlessOnlineDOL and contactlessResponseDOL. The "Expected" variants only record the list
 * and send nothing.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;
import java.util.List;

public abstract class ContactlessLandiReader extends LandiReader {

    @Override
    public void configureContactlessTransactionOptions(boolean enableCVM, boolean enableAmex, boolean enableCryptogram17, boolean enableOnlineCryptogram, boolean enableOnline, boolean enableMagStripe, boolean enableMagChip, boolean enableQVSDC, boolean enableMSD, final DeviceResponseHandler responseHandler) {
        // Passing -1 as the display time selects the shorter command form, which has two flag
        // bytes and no time field.
        this.configureContactlessTransactionOptions(enableCVM, enableAmex, enableCryptogram17, enableOnlineCryptogram, enableOnline, enableMagStripe, enableMagChip, enableQVSDC, enableMSD,
                -1, responseHandler);
    }

    @Override
    public void configureContactlessTransactionOptions(boolean enableCVM, boolean enableAmex, boolean enableCryptogram17, boolean enableOnlineCryptogram, boolean enableOnline, boolean enableMagStripe, boolean enableMagChip, boolean enableQVSDC, boolean enableMSD, final int resultScreenDisplayTime, final DeviceResponseHandler responseHandler) {

        // The display time goes into a two-byte field, so larger values are rejected here. The
        // error is posted to the handler on the UI thread and no command is built or sent.
        if (resultScreenDisplayTime > 65535) {
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
            response.put(Parameter.Command, Command.ConfigureContactlessTransaction);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, response);
            return;
        }

        // Each option sets its own bit in one of two flag bytes, so adding never carries. For
        // example, CVM plus Amex gives 0x44.
        int value1 = 0x00;
        int value2 = 0x00;

        if (enableCVM)
            value1 += 0x40;
        if (enableAmex)
            value1 += 0x04;
        if (enableCryptogram17)
            value1 += 0x02;
        if (enableOnlineCryptogram)
            value1 += 0x01;

        // For example, online plus MSD gives 0x81.
        if (enableOnline)
            value2 += 0x80;
        if (enableMagStripe)
            value2 += 0x10;
        if (enableMagChip)
            value2 += 0x08;
        if (enableQVSDC)
            value2 += 0x04;
        if (enableMSD)
            value2 += 0x01;

        String cmdHexString;

        // Any negative time, not only -1, takes the short form. Example: flags 0x44 and 0x81 with
        // time 10 give "FF81240000044481000A00". The byte before the flags is the payload length:
        // 04 for two flag bytes plus two time bytes, or 02 in the short form.
        if (-1 < resultScreenDisplayTime) {
            cmdHexString = String.format("FF8124000004%02X%02X%04X00", value1 & 0xFF, value2 & 0xFF, resultScreenDisplayTime);
        } else {
            cmdHexString = String.format("FF8124000002%02X%02X00", value1 & 0xFF, value2 & 0xFF);
        }

        final ResponseCallback callback = new ResponseCallback(responseHandler);
        LandiCommand command = new LandiCommand(Command.ConfigureContactlessTransaction, cmdHexString, mTimeout);
        // shouldSetupConnection decides whether execute opens the device before sending.
        command.execute(shouldSetupConnection(), mCommManager, this.getActivatedDeviceIdentifier(), connectionHandler, callback);
    }

    @Override
    public void setExpectedContactlessOnlineDOL(List<Parameter> parameters) {
        // Only records the list for later use; no command reaches the reader.
        contactlessOnlineDOL = parameters;
    }

    @Override
    public void setExpectedContactlessResponseDOL(List<Parameter> parameters) {
        contactlessResponseDOL = parameters;
    }

    @Override
    public void setContactlessOnlineDOL(final List<Parameter> parameters, DeviceResponseHandler responseHandler) {
        // The field is updated before the command is sent, so it holds the new list even if the
        // reader later rejects the command.
        contactlessOnlineDOL = parameters;
        ResponseCallback callback = new ResponseCallback(responseHandler);
        String commandHexString = getConfigureDOLListCommand(Command.ConfigureContactlessOnlineDOLData, parameters);
        LandiCommand command = new LandiCommand(Command.ConfigureContactlessOnlineDOLData, commandHexString, mTimeout);
        command.execute(shouldSetupConnection(), mCommManager, this.getActivatedDeviceIdentifier(), connectionHandler, callback);
    }

    @Override
    public void setContactlessResponseDOL(final List<Parameter> parameters, DeviceResponseHandler responseHandler) {
        contactlessResponseDOL = parameters;
        ResponseCallback callback = new ResponseCallback(responseHandler);
        String commandHexString = getConfigureDOLListCommand(Command.ConfigureContactlessResponseDOLData, parameters);
        LandiCommand command = new LandiCommand(Command.ConfigureContactlessResponseDOLData, commandHexString, mTimeout);
        command.execute(shouldSetupConnection(), mCommManager, this.getActivatedDeviceIdentifier(), connectionHandler, callback);
    }

    @Override
    public void enableContactless(final DeviceResponseHandler responseHandler) {
        ResponseCallback callback = new ResponseCallback(responseHandler);
        // Enable and disable share one command builder and differ only in its boolean argument and
        // the Command reported to the handler.
        LandiCommand command = new LandiCommand(Command.EnableContactless, getEnableContactlessCommand(true), mTimeout);
        command.execute(shouldSetupConnection(), mCommManager, this.getActivatedDeviceIdentifier(), connectionHandler, callback);
    }

    @Override
    public void disableContactless(final DeviceResponseHandler responseHandler) {
        ResponseCallback callback = new ResponseCallback(responseHandler);
        LandiCommand command = new LandiCommand(Command.DisableContactless, getEnableContactlessCommand(false), mTimeout);
        command.execute(shouldSetupConnection(), mCommManager, this.getActivatedDeviceIdentifier(), connectionHandler, callback);
    }
}
