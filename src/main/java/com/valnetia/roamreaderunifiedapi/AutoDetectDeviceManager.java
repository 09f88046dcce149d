package com.valnetia.roamreaderunifiedapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;

import java.util.List;
import java.util.Map;

/**
 * Presents one DeviceManager that tries each type in preferredDeviceTypes in list order and
 * delegates every call to whichever manager is currently selected. An error from that manager
 * moves selection to the next type.
 */
public final class AutoDetectDeviceManager implements DeviceManager {

	//GLOBAL INSTANCE OF THE MAIN DEVICE MANAGER
	private static AutoDetectDeviceManager instance;
	/**
	 * Only the first call uses detectPriorityList. Later calls return the existing instance and
	 * ignore their argument.
	 */
	public static DeviceManager getInstance(List<DeviceType> detectPriorityList)
	{
		if (instance == null) {
			instance = new AutoDetectDeviceManager(detectPriorityList);
		}
		return instance;
	}

	//CURRENT INSTANCE OF THE DEVICE MANAGER BEING USED
	private DeviceManager currentManager;
	//LIST OF DEVICE TYPES TO BE USED FOR DETECTION, IN ORDER OF PREFERENCE
	private List<DeviceType> preferredDeviceTypes;
	//REMAINING ATTEMPTS
	private int remainingAttempts;
	//CURRENT INDEX FOR THE PREFERRED DEVICE LIST
	private int currentIndex;
	//INSTANCE OF THE CONTEXT
	private Context context;
	//THE DEVICE STATUS HANDLER PROVIDED BY THE CALLER
	private DeviceStatusHandler statusHandler;
	//THE DEVICE STATUS HANDLER INTERNALLY IMPLEMENTED FOR DEVICE DETECTION
	private DetectionStatusHandler detectionStatusHandler;
	//CONNECTED STATUS OF THE DEVICE
	private boolean connected;
	//RESTART PENDING. SET WHEN A CONNECTED G2X DEVICE DISCONNECTS
	private boolean restartPending;
	
	private AutoDetectDeviceManager(List<DeviceType> detectPriorityList)
	{
		this.preferredDeviceTypes = detectPriorityList;
		// -1 means nothing is selected yet, so nextDeviceIndex would yield 0.
		this.currentIndex = -1;
		detectionStatusHandler = new DetectionStatusHandler();
		resetAttempts();
	}
	
	/**
	 * Returns false for an out-of-range index and leaves state unchanged. Whether the outgoing
	 * manager is a LandiReader must be read before currentManager is replaced below.
	 */
	private boolean selectManager(int index)
	{
		boolean wasLandiReader = false;
		if (index < 0 || index >= preferredDeviceTypes.size())
		{
			//INVALID INDEX
			return false;
		}

		if (currentManager instanceof LandiReader){
			wasLandiReader= true;
		}
		//UNREGISTER FROM THE CURRENT DEVICE MANAGER
		if (currentManager != null)
		{
			// Detaches the old manager so its callbacks no longer reach detectionStatusHandler.
			currentManager.registerDeviceStatusHandler(null);
		}
		//SET THE CURRENT MANAGER
		currentIndex = index;
		currentManager = RoamReaderUnifiedAPI.getDeviceManager(preferredDeviceTypes.get(index));
		
		//MAKE A CALL TO INITIALIZE
		if (currentManager.getType() == DeviceType.G2x && wasLandiReader){
			// wait for 2.5 seconds before re-initializing
			Handler mainHandler = new Handler(Looper.getMainLooper());
			// Switching from a LandiReader to G2x delays initialize by 2500 ms on the main looper.
			// The runnable reads currentManager when it runs, so it initializes whichever manager
			// is current at that moment.
			Runnable initializeTask = new Runnable() {
                @Override
                public void run() {
                    currentManager.initialize(context, detectionStatusHandler);
                }
            };
            mainHandler.postDelayed(initializeTask,2500);
		} else {
		    currentManager.initialize(context, detectionStatusHandler);
		}

		return true;
	}
	
	/**
	 * Decrements before testing, so with a list of 3 and a fresh count, only 2 further types are
	 * tried after the first. Example: size 3, currentIndex 2, remainingAttempts 3 gives
	 * remainingAttempts 2 and index 0.
	 */
	private int nextDeviceIndex()
	{
		int index = -1;
		if (--remainingAttempts > 0)
		{
			index = currentIndex + 1;
			if (index >= preferredDeviceTypes.size())
			{
				index = 0;
			}
		}
		return index;
	}
	
	private void resetAttempts()
	{
		// One attempt per listed type, which allows one full pass through the list.
		remainingAttempts = preferredDeviceTypes.size();
	}
	
	@Override
	public boolean initialize(Context context, DeviceStatusHandler statusHandler) {
		//SET INSTANCE VARIABLES
		this.context = context;
		this.statusHandler = statusHandler;
		//CALL INITIALIZE ON THE FIRST DEVICE MANAGER
		selectManager(0);
		return true;
	}

	@Override
	public ConfigurationManager getConfigurationManager() {
		//RETURN THE CONFIGURATION MANAGER FROM INSIDE THE CURRENT DEVICE MANAGER
		if (currentManager != null)
		{
			return currentManager.getConfigurationManager();
		}
		return null;
	}

	@Override
	public DeviceStatus getStatus() {
		//RETURN THE DEVICE STATUS FROM THE CURRENT DEVICE MANAGER
		if (currentManager != null)
		{
			return currentManager.getStatus();
		}
		return null;
	}

	@Override
	public TransactionManager getTransactionManager() {
		//RETURN THE TRANSACTION MANAGER FROM INSIDE THE CURRENT DEVICE MANAGER
		if (currentManager != null)
		{
			return currentManager.getTransactionManager();
		}
		return null;
	}

	@Override
	public DeviceType getType() {
		//RETURN THE DEVICE TYPE FROM THE CURRENT DEVICE MANAGER
		if (currentManager != null)
		{
			return currentManager.getType();
		}
		return null;
	}

	@Override
	public boolean isReady() {
		//RETURN THE IS READY STATE FROM THE CURRENT DEVICE MANAGER
		if (currentManager != null)
		{
			return currentManager.isReady();
		}
		return false;
	}

	@Override
	public boolean release() {
		//RELEASE THE CURRENT DEVICE MANAGER
		if (currentManager != null)
		{
			return currentManager.release();
		}
		return true;
	}

	@Override
	public void searchDevices(Context context, SearchListener searchListener) {
		//CALL SEARCH DEVICES FROM THE CURRENT DEVICE MANAGER
		if (currentManager != null)
		{
			currentManager.searchDevices(context, searchListener);
		}
	}

	@Override
	public void cancelSearch() {
		//CALL CANCEL SEARCH FROM THE CURRENT DEVICE MANAGER
		if (currentManager != null)
		{
			currentManager.cancelSearch();
		}
	}

	@Override
	public void registerDeviceStatusHandler(DeviceStatusHandler statusHandler) {
		//REGISTER THE DEVICE STATUS HANDLER FOR CALLBACKS
		this.statusHandler = statusHandler;
	}

	@Override
	public void enableFirmwareUpdateMode(DeviceResponseHandler deviceResponseHandler) {
		if (currentManager != null) {
			currentManager.enableFirmwareUpdateMode(deviceResponseHandler);
		}
	}

	@Override
	public void updateFirmware(String filePath, DeviceResponseHandler deviceResponseHandler) {
		if (currentManager != null) {
			currentManager.updateFirmware(filePath, deviceResponseHandler);
		}
	}

	@Override
	public void getBatteryStatus(DeviceResponseHandler deviceResponseHandler) {
		if (currentManager != null) {
			currentManager.getBatteryStatus(deviceResponseHandler);
		}
	}

	@Override
	public void getDeviceStatistics(DeviceResponseHandler deviceResponseHandler) {
		if (currentManager != null) {
			currentManager.getDeviceStatistics(deviceResponseHandler);
		}
	}

	//INTERNAL DETECTION STATUS HANDLER
	private final class DetectionStatusHandler implements DeviceStatusHandler
	{
		@Override
		public void onConnected() {
			// A LandiReader connection is reported only after a version read confirms the hardware
			// type.
			if (currentManager instanceof LandiReader) {
				currentManager.getConfigurationManager().readVersion(new ReaderVersionCallback());
				return;
			}

			// After a G2x disconnect, the next connect is treated as an error and detection
			// restarts. currentIndex -1 makes the next index 0, and the extra attempt offsets the
			// decrement in onError. Example: size 3 gives 4, then 3 after the decrement, so a full
			// pass remains.
			if (restartPending) {
				restartPending = false;
				currentIndex = -1;
				resetAttempts();
				remainingAttempts++;
				onError("Don't start detection with G2x device manager");
				return;
			}
			notifyConnected();
		}

		/**
		 * Resetting attempts here lets a later error start a fresh full pass.
		 */
		private void notifyConnected() {
			//SET THE CONNECTED FLAG
			connected = true;
			//RESET THE ATTEMPTS
			resetAttempts();
			//NOTIFY THE CALLER BACK
			if (statusHandler != null)
			{
				statusHandler.onConnected();
			}
		}

		/**
		 * The connected flag makes repeated disconnects produce a single caller callback.
		 */
		@Override
		public void onDisconnected() {
			//NOTIFY ONLY IF WE ARE CONNECTED
			if (connected)
			{
				//RESET THE CONNECTED FLAG
				connected = false;
				//NOTIFY THE CALLER BACK
				if (statusHandler != null)
				{
					statusHandler.onDisconnected();
				}

				if (currentManager.getType() == DeviceType.G2x) {
					restartPending = true;
				}
			}
		}

		/**
		 * The error text is not used. Once attempts run out, detection stops without notifying the
		 * caller and the count is reset.
		 */
		@Override
		public void onError(String error) {
			//DETERMINE THE NEXT IN THE SEQUENCE
			int nextIndex = nextDeviceIndex();
			//TRY TO USE THE NEXT DEVICE IN THE SEQUENCE
			if (nextIndex != -1)
			{
				release();
				selectManager(nextIndex);
			}
			else
			{
				//RESET THE ATTEMPTS
				resetAttempts();
			}
		}

		private final class ReaderVersionCallback implements DeviceResponseHandler {

			@Override
			public void onResponse(Map<Parameter, Object> response) {

				// An Error response neither connects nor advances to the next type. A missing
				// ResponseCode is not equal to Error, so it proceeds.
				if (ResponseCode.Error != response.get(Parameter.ResponseCode)) {
					ReaderVersionInfo versionInfo = (ReaderVersionInfo) response.get(Parameter.ReaderVersionInfo);

					if (versionInfo != null) {
						// Compares the reported hardware type against the type of the currently
						// selected manager.
						boolean hwTypeMatch = currentManager.getType().matchesHardwareType(versionInfo.getHardwareType());

						if (hwTypeMatch) {
							//NOTIFY CONNECTED ONLY IF THE HARDWARE TYPE MATCHES
							notifyConnected();
						} else {
							onError("Hardware Type Mismatch");
						}
					} else {
						onError("ReadVersionInfo tag not in response");
					}
				}
			}

			@Override
			public void onProgress(ProgressMessage progressMessage, String additionalMessage) { }
		}
	}
}
