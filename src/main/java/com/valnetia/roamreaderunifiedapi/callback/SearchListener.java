package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Told of each reader a search finds, then once when the search ends.
 */
public interface SearchListener {

	public void onDeviceDiscovered(Device device);
	public void onDiscoveryComplete();
}
