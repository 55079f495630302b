// Stand-in for the card-reader SDK's (com.zallatia.device) device core: keeps the reader's type and
// link. It reaches no reader by itself: a reader links when a BLE search finds it among the paired
// devices, the reader's data is played through the listener, and commands need a linked reader.
package com.zallatia.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;

import java.io.File;

public class IDT_Device {
	public static final int RETURN_CODE_DO_SUCCESS = 0;
	public static final int RETURN_CODE_NO_READER = 0xFF01;

	public static DEVICE_TYPE _bypassDevice;
	public static boolean _isDeviceFilter;
	public static boolean _isSRED;
	private static boolean usbBypass;

	protected OnReceiverListener listener;
	private final Context context;
	private DEVICE_TYPE deviceType;
	private boolean connected;
	private String xmlFile;
	private boolean verboseLogging, saveLog;
	private FirmwareUpdateTool firmwareTool;
	private String rkiUrl;

	public IDT_Device(OnReceiverListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	public static boolean getUSBBypass() {
		return usbBypass;
	}

	public boolean device_setDeviceType(DEVICE_TYPE deviceType) {
		this.deviceType = deviceType;
		return true;
	}

	public boolean device_setDeviceType(DEVICE_TYPE deviceType, boolean isAudioJack, boolean bypassUSBCheck, boolean isUSB, int index) {
		return device_setDeviceType(deviceType);
	}

	public DEVICE_TYPE device_getDeviceType() {
		return deviceType;
	}

	public void setIDT_Device(FirmwareUpdateTool tool) {
		firmwareTool = tool;
	}

	/** The stand-in has no USB or audio-jack plug events to listen for. */
	public void registerListen() {
	}

	public void unregisterListen() {
	}

	public void release() {
		setConnected(false);
		listener = null;
	}

	public String config_getSDKVersion() {
		return "stand-in";
	}

	public String config_getXMLVersionInfo() {
		return xmlFile;
	}

	public String phone_getInfoManufacture() {
		return Build.MANUFACTURER;
	}

	public String phone_getInfoModel() {
		return Build.MODEL;
	}

	public void log_setVerboseLoggingEnable(boolean enable) {
		verboseLogging = enable;
	}

	public void log_setSaveLogEnable(boolean enable) {
		saveLog = enable;
	}

	/** The stand-in saves no log files, so none are deleted. */
	public int log_deleteLogs() {
		return 0;
	}

	public void config_setXMLFileNameWithPath(String path) {
		xmlFile = path;
	}

	public boolean config_loadingConfigurationXMLFile(boolean replaceFileIfExists) {
		return xmlFile != null && new File(xmlFile).exists();
	}

	/** Audio-jack connection: the stand-in has no audio-jack reader, so only a linked reader counts. */
	public boolean device_connectWithProfile(StructConfigParameters profile) {
		return connected;
	}

	public boolean device_isConnected() {
		return connected;
	}

	/**
	 * Links the paired reader with the given name: 1 no device type, 2 no Bluetooth LE, 3 no
	 * adapter, 4 Bluetooth off, 5 not paired.
	 */
	public int device_enableBLESearch(DEVICE_TYPE type, String name, int timeout) {
		if (type == null)
			return 1;
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			return 2;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return 3;
		if (!adapter.isEnabled())
			return 4;
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (name != null && name.equals(device.getName())) {
				setConnected(true);
				return 0;
			}
		}
		return 5;
	}

	public boolean device_disconnectBLE() {
		if (!connected)
			return false;
		setConnected(false);
		return true;
	}

	private void setConnected(boolean link) {
		if (connected == link)
			return;
		connected = link;
		if (listener != null) {
			if (link)
				listener.deviceConnected();
			else
				listener.deviceDisconnected();
		}
	}

	/** A command is handed to the reader: accepted while one is linked; its answers come through the listener. */
	protected int command() {
		return connected ? RETURN_CODE_DO_SUCCESS : RETURN_CODE_NO_READER;
	}

	public int device_startRKI() { return command(); }
	public void device_setSymmetric_RKI_URL(String url) { rkiUrl = url; }
	public int device_setMerchantRecord(int KSN, boolean autoTransmit, String RSA, String ExP) { return command(); }
	public int device_getMerchantRecord(int KSN, ResDataStruct response) { return command(); }
	public int device_getFirmwareVersion(StringBuilder firmwareVersion) { return command(); }
	public int device_pingDevice() { return command(); }
	public int device_setBurstMode(byte bmOn) { return command(); }
	public int device_setPollMode(byte pmOn) { return command(); }
	public int device_controlUserInterface(byte[] command) { return command(); }
	public int device_getTransactionResults(IDTMSRData ret) { return command(); }
	public int config_getSerialNumber(StringBuilder serialNumber) { return command(); }
	public int device_sendDataCommand(String TagID, boolean isVASD, String commandBuilder, ResDataStruct response) { return command(); }
	public int device_sendDataCommand(String TagID, boolean isVASD, String commandBuilder, ResDataStruct response, int timeoutMilliseconds) { return command(); }
	public int device_updateFirmware(String[] metadatas) { return command(); }
	public int device_reviewAllSetting(ResDataStruct response) { return command(); }
	public int icc_passthroughOnICC() { return command(); }
	public int icc_passthroughOffICC() { return command(); }
	public int ctls_retrieveApplicationData(String aid_hexString, ResDataStruct response) { return command(); }
	public int ctls_removeApplicationData(String aid_hexString, ResDataStruct response) { return command(); }
	public int ctls_setApplicationData(byte[] TLVData, ResDataStruct response) { return command(); }
	public int ctls_setConfigurationGroup(byte[] groupNameAndGroupData, ResDataStruct response) { return command(); }
	public int ctls_getConfigurationGroup(int groupNameLength, ResDataStruct response) { return command(); }
	public int ctls_getAllConfigurationGroups(ResDataStruct response) { return command(); }
	public int ctls_removeConfigurationGroup(int groupNameLength) { return command(); }
	public int ctls_retrieveTerminalData(ResDataStruct response) { return command(); }
	public int ctls_setTerminalData(byte[] TLVData, ResDataStruct response) { return command(); }
	public int ctls_retrieveAidList(ResDataStruct response) { return command(); }
	public int ctls_removeAllApplicationData() { return command(); }
	public int ctls_startTransaction(double Amount, double OtherAmount, int EMVTag, int timeout, byte[] dataOut) { return command(); }
	public int ctls_cancelTransaction() { return command(); }
}
