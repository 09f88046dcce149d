package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Receives the outcome of a command on the UI thread: progress while it runs, then one response
 * map holding at least Parameter.Command and Parameter.ResponseCode.
 */
public interface DeviceResponseHandler {

	public void onResponse(Map<Parameter, Object> response);
	public void onProgress(ProgressMessage progressMessage, String additionalMessage);
}
