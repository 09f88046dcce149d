/*
 * Represents one request to the reader: a Command, its hex payload and a reply timeout, plus the
 * CommunicationCallBack that the communication manager notifies for this exchange. execute checks
 * the payload and the connection and optionally opens the device. sendHexCommand then reports the
 * hex as sent and converts it to bytes, and transmit hands those bytes to exchangeData with this
 * object as the listener. Replies come back through onReceive, onError, onTimeout and onProgress,
 * which all use the callback field that transmit saves. Progress codes are turned into
 * ProgressMessage values by the inherited mapper.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.List;

class LandiCommand extends ProgressMessageMapper implements CommunicationCallBack {

    /**
     * The constructor always overwrites this initial value.
     */
    private int timeoutMillis = 20000;

    private Command command;
    private String hexData;
    private CommandResponseHandler callback;

    LandiCommand(final Command command, final String hexData, int timeout) {
        this.command = command;
        this.hexData = hexData;
        // The timeout is given in seconds and stored in milliseconds; for example, 20 becomes
        // 20000.
        this.timeoutMillis = timeout * 1000;
    }

    void execute(boolean shouldOpenDevice, final CommunicationManagerBase mCommManager, final String activatedDeviceIdentifier, final CommunicationCallBack connectionHandler, final CommandResponseHandler callback) {

        // A null payload is reported as invalid parameters before the connection is checked.
        if (null == hexData) {
            callback.onCommandError(this.getCommand(), ErrorCode.InvalidParameters, "", null);
            return;
        }

        if (null == mCommManager || false == mCommManager.isConnected()) {
            callback.onCommandError(this.getCommand(), ErrorCode.CardReaderNotConnected, "", null);
            return;
        }

        if (shouldOpenDevice) {
            LogUtils.write("LandiCommand", "openDevice::" + shouldOpenDevice);
            // A result of 0 from openDevice counts as success. Any other value is reported as not
            // connected and nothing is sent.
            if (0 == mCommManager.openDevice(activatedDeviceIdentifier, connectionHandler)) {
                sendHexCommand(this.hexData, mCommManager, callback);
            } else {
                callback.onCommandError(this.getCommand(), ErrorCode.CardReaderNotConnected, "", null);
                return;
            }
        } else {
            sendHexCommand(this.hexData, mCommManager, callback);
        }
    }

    public Command getCommand() {
        return command;
    }

    public void onError(int msgInt, String msg) {
        LogUtils.write("LandiCommand", "onError::msgInt::" + msgInt + "::msg::" + msg);
        // The device's numeric error is mapped to an ErrorCode through ErrorCode.getEnum.
        ErrorCode errorCode = ErrorCode.getEnum(msgInt);
        callback.onCommandError(this.getCommand(), errorCode, msg, null);
    }

    public void onReceive(byte[] data) {
        LogUtils.write("LandiCommand", "onReceive::data::" + ByteUtil.bytesToHex(data));
        ResponseParser parser;

        try {
            parser = new ResponseParser(data);

            // ResponseParser decides success. An unsuccessful reply still passes its parsed data
            // along with the error code and message.
            if (parser.isSuccess()) {
                callback.onCommandResponse(this.getCommand(), parser.getData());
            } else {
                callback.onCommandError(this.getCommand(),
                        parser.getErrorCode(),
                        "Error Message: " + parser.getErrorMessage(),
                        parser.getData());
            }
        } catch (Exception e) {
            // Any exception raised while parsing the reply is reported as InvalidCommandResponse.
            LogUtils.write("LandiCommand", e);
            callback.onCommandError(this.getCommand(), ErrorCode.InvalidCommandResponse, "received empty response", null);
        }
    }

    public void onSendOK() {
        LogUtils.write("LandiCommand", "Send OK");
    }

    public void onTimeout() {
        callback.onCommandTimeout(this.getCommand(), "Timeout exceeded");
    }

    // 设备发送数据，timeoutMillis表示发送完数据后的等待时间，timeoutMillis之内若设备未给出回复，会有onTimeout的回调
    private void transmit(List<Byte> data, CommunicationManagerBase mCommManager, CommandResponseHandler callback) {

        if (mCommManager == null) {
            return;
        }

        // The callback is saved here because the later reply callbacks read this field rather than
        // a parameter.
        this.callback = callback;
        int ret = mCommManager.exchangeData(data, timeoutMillis, this);

        // A nonzero exchangeData result is reported only as DeviceBusy progress. No error is
        // raised and the exchange is not retried.
        if (ret != 0) {
            this.callback.onCommandProgress(this.command, ProgressMessage.DeviceBusy, null);
        }
    }

    private void sendHexCommand(String hexCommand, CommunicationManagerBase mCommManager, CommandResponseHandler callback) {
        // The handler is told the command was sent before the hex is converted or transmitted.
        callback.onCommandSent(this.getCommand(), hexCommand);
        // Spaces are removed first so the payload may be written in groups. hexToBytes returns
        // null for an odd length or a non-hex character, and that null is passed on to transmit.
        List<Byte> sendData = ByteUtil.hexToBytes(hexCommand.replaceAll(" ", ""));
        transmit(sendData, mCommManager, callback);
    }

    @Override
    public String toString() {
        return this.command.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LandiCommand other = (LandiCommand) obj;
        // Equality depends only on the Command: two instances with different payloads or timeouts
        // compare equal.
        if (getCommand() != other.getCommand())
            return false;
        return true;
    }

    public void onProgress(byte[] data) {
        // The progress bytes become uppercase hex such as "C00A", and the mapper compares them
        // case-insensitively.
        String message = ByteUtil.bytesToHex(data);
        LogUtils.write("LandiCommand", "onProgress: " + message);
        callback.onCommandProgress(command, getProgressMessage(message), message);
    }
}
