package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Told as the reader comes and goes.
 */
public interface DeviceStatusHandler {

	public void onConnected();
	public void onDisconnected();
	public void onError(String error);
}
