/*
 * Declares the transaction calls. sendCommand takes a request map keyed by Parameter and answers
 * through a DeviceResponseHandler. The card swipe wait and the two stop calls return nothing.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

public interface TransactionManager {
	
	public void sendCommand(Map<Parameter, Object> request, DeviceResponseHandler responseHandler);
	public void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler); 
	public void stopWaitingForMagneticCardSwipe();
	public void cancelLastCommand();
}
