package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Told how a LandiCommand went: sent, progress, then one of response, error or timeout. Data are
 * hex.
 */
interface CommandResponseHandler {

    void onCommandSent(Command command, String hexCommand);

    void onCommandResponse(Command command, String data);

    void onCommandError(Command command, ErrorCode errorCode, String message, String data);

    void onCommandTimeout(Command command, String message);

    void onCommandProgress(Command command, ProgressMessage progressMessage, String message);
}
