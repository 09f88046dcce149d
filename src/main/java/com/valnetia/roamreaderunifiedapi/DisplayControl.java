/*
 * Holds the screen commands for a reader and is reached through
 * ConfigurationManager.getDisplayControl(). Every call returns void and reports its outcome
 * through the DeviceResponseHandler it is given.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

public interface DisplayControl {
	
	public void enableBackLight(boolean enableBackLight, DeviceResponseHandler responseHandler);
	public void startScreensaver(DeviceResponseHandler responseHandler);
	public void stopScreensaver(DeviceResponseHandler responseHandler);
	public void clearDisplay(DeviceResponseHandler responseHandler);
	/**
	 * backLightIntensity is a raw byte, and no range check happens at this level.
	 */
	public void setBackLightControl(boolean backLightOnIdle, byte backLightIntensity, DeviceResponseHandler responseHandler);
	public void setDisplayMode(String modeName, DeviceResponseHandler responseHandler);
	/**
	 * Places text at rowIndex, columnIndex using the given textCharset.
	 */
	public void writeText(int rowIndex, int columnIndex, DisplayTextCharset textCharset, String text, DeviceResponseHandler responseHandler);
}
