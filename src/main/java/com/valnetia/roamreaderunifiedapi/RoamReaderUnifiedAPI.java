/*
 * Static entry point that maps each DeviceType to its device manager and wraps a priority list in
 * the auto-detecting manager. It also reports the API version, turns debug logging on or off, and
 * reads a UNS firmware file to decide whether a connected reader needs an update.
 */
package com.valnetia.roamreaderunifiedapi;

import com.landicorp.uns.unsUtil;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G2XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP100xDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP170cDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public final class RoamReaderUnifiedAPI {	
	//PRIVATE INSTANCE VARIABLE
	private static List<DeviceType> supportedDevices;
	
	//STATIC INITIALIZER
	static
	{
		// The list is built once, when the class loads, and is never changed inside this class.
		supportedDevices = new ArrayList<DeviceType>();
		
		supportedDevices.add(DeviceType.G4x);
		
		supportedDevices.add(DeviceType.RP100x);
		supportedDevices.add(DeviceType.RP170c);
		supportedDevices.add(DeviceType.RP350x);
		supportedDevices.add(DeviceType.RP750x);
		supportedDevices.add(DeviceType.G2x);
	}
	
	//PRIVATE CONSTRUCTOR
	private RoamReaderUnifiedAPI()
	{
	}
	
	//PUBLIC STATIC METHODS
	public static List<DeviceType> getSupportedDevices()
	{
		// The shared list itself is returned, so any change a caller makes to it is seen by every
		// later caller.
		return supportedDevices;
	}
	
	public static DeviceManager getDeviceManager(DeviceType deviceType)
	{
		// The version line is logged on every lookup, even when deviceType is null.
		LogUtils.write("RoamReaderUnifiedAPI","API version::1.4.3");
		// A null type, or a type not handled by the switch, returns null.
		if (deviceType != null)
		{
			switch (deviceType) {
			case G2x:
				return G2XDeviceManager.getInstance();
			case G4x:
				return G4XDeviceManager.getInstance();
			case RP100x:
				return RP100xDeviceManager.getInstance();
			case RP170c:
				return RP170cDeviceManager.getInstance();
			case RP350x:
				return RP350XDeviceManager.getInstance();
			case RP750x:
				return RP750XDeviceManager.getInstance();
			}
		}	
		return null;
	}
	
	/**
	 * A null or empty list returns null. The first non-empty list builds the shared
	 * AutoDetectDeviceManager, and any list passed on a later call is ignored.
	 */
	public static DeviceManager getDeviceManager(List<DeviceType> detectPriorityList)
	{
		if (detectPriorityList != null && detectPriorityList.size() != 0)
		{
			return AutoDetectDeviceManager.getInstance(detectPriorityList);
		}
		return null;
	}

	public static void enableDebugLogging(boolean writeDebugLog) {
		LogUtils.enableLogging(writeDebugLog);
	}

	public static String getApiVersion(){
		return "1.4.3";
	}
	public static List<FileVersionInfo> getUnsFileVersionInfo(String unsFilePath){
		unsUtil util = new unsUtil();//创建一个unsUtil对象来获取一些关于UNS文件的信息
		List<FileVersionInfo> list = null;
		int nCount = util.unsUtil_GetSubFileCount(unsFilePath);//获取当前UNS文件中子文件的个数
		// A negative sub-file count is treated as zero, so a file that cannot be read gives an
		// empty list rather than an exception.
		if(nCount < 0){
			nCount =0;
		}
		list = new ArrayList<>(nCount);
		for(int i =0; i <nCount ;i++ ) {
			FileVersionInfo fileVersionInfo = FileVersionInfo.newInstance(util.unsUtil_GetSubFileVersionInfo(unsFilePath, i));//获取当前UNS文件中指定子文件的名称，存储路径和版本号信息
			// Entries that FileVersionInfo.newInstance turns into null are skipped, so the list
			// can be shorter than nCount.
			if (fileVersionInfo != null){
				list.add(fileVersionInfo);
			}
		}
		return list;
	}

	/**
	 * Returns true at the first UNS sub-file that the reader either lacks or holds in an older
	 * version. If the list is empty, or every reader version is as new, it returns false. For
	 * example, with three sub-files where the second is missing on the reader, it returns true
	 * after checking two.
	 */
	public static boolean isUpdateRequired(List<FileVersionInfo> unsFileVersionInfoList ,ReaderVersionInfo readerVersionInfo){
		for (FileVersionInfo unsFileVersionInfo : unsFileVersionInfoList) {
			FileVersionInfo readerFileVersionInfo = readerVersionInfo.getFileVersionInfoFor(unsFileVersionInfo);
			if (readerFileVersionInfo == null) {
				return true;
			} else if (unsFileVersionInfo.isNewerThan(readerFileVersionInfo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Convenience overload that parses the UNS file first, then runs the same check.
	 */
	public static boolean isUpdateRequired(String unsFilePath ,ReaderVersionInfo readerVersionInfo){
		return isUpdateRequired(getUnsFileVersionInfo(unsFilePath), readerVersionInfo);
	}
}
