/*
 * Defines the common contract for every reader family. RoamReaderUnifiedAPI hands out one
 * implementation for each DeviceType, and AutoDetectDeviceManager both implements this interface
 * and wraps those implementations. AutoDetectDeviceManager starts a reader with initialize,
 * passing a Context and a status handler. It detaches that handler with
 * registerDeviceStatusHandler(null) and calls release before it moves to another reader.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public interface DeviceManager {
	
	public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler);
	public boolean release();
	public boolean isReady();
	public void searchDevices(Context context, SearchListener searchListener);
	public void cancelSearch();
	public ConfigurationManager getConfigurationManager();
	public DeviceType getType();
	public DeviceStatus getStatus();
	public TransactionManager getTransactionManager();
	/**
	 * Passing null detaches the current handler. AutoDetectDeviceManager relies on this when it
	 * moves between readers.
	 */
	public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler);
	public void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler);
	public void updateFirmware(String absoluteFilePath, DeviceResponseHandler responseHandler);
	public void getBatteryStatus(DeviceResponseHandler responseHandler);
	public void getDeviceStatistics(DeviceResponseHandler responseHandler);
}
