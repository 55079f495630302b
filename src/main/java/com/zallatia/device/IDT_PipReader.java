/*
 * Pins a shared IDT_Device to the PiP reader type and forwards most calls to it unchanged. Each
 * constructor builds a new IDT_Device and stores it in a static field, so every instance and the
 * static getter see the most recently constructed device. The type is fixed at construction,
 * either on the device itself or, when the USB bypass flag is on, through IDT_Device's static
 * bypass field. Later calls to device_setDeviceType accept only the PiP type. Integer results from
 * the forwarded calls can be turned into text with device_getResponseCodeString, which does not
 * use the device.
 */
package com.zallatia.device;

import android.content.Context;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;

public class IDT_PipReader {
	/**
	 * Static, so constructing a second reader replaces the device used by earlier instances; null
	 * until a constructor has run.
	 */
	private static IDT_Device device;
	/**
	 * With the USB bypass on, the type is only recorded in IDT_Device's static bypass field
	 * instead of being set on the new device.
	 */
	public IDT_PipReader(OnReceiverListener listener, Context context){
		device = new IDT_Device(listener,context);
		if(IDT_Device.getUSBBypass()) {
			IDT_Device._bypassDevice=DEVICE_TYPE.DEVICE_PIP_READER;
		}else {
			device.device_setDeviceType(DEVICE_TYPE.DEVICE_PIP_READER);
		}
	}
	/**
	 * Sets a process-wide static flag on IDT_Device, not tied to any reader instance.
	 */
	public static void useUSBIntentFilter() {
		IDT_Device._isDeviceFilter = true;
	}
	/**
	 * Any type other than DEVICE_PIP_READER is rejected with false and the device is not touched.
	 */
	public boolean device_setDeviceType(DEVICE_TYPE deviceType){
		if(deviceType==DEVICE_TYPE.DEVICE_PIP_READER){
			return device.device_setDeviceType(DEVICE_TYPE.DEVICE_PIP_READER);
		}else{
			return false;
		}
	}
	/**
	 * Unlike the two-argument constructor, this one always sets the type on the device and
	 * forwards bypassUSBCheck; the other three arguments are fixed at false, false and 0.
	 */
	public IDT_PipReader(OnReceiverListener listener, Context context,boolean bypassUSBCheck){
		device = new IDT_Device(listener,context);
		device.device_setDeviceType(DEVICE_TYPE.DEVICE_PIP_READER,false,bypassUSBCheck,false,0);
	}
	/**
	 * Same PiP-only guard as the one-argument overload, forwarding the same fixed extra arguments
	 * as the three-argument constructor.
	 */
	public boolean device_setDeviceType(DEVICE_TYPE deviceType, boolean bypassUSBCheck){
		if(deviceType==DEVICE_TYPE.DEVICE_PIP_READER){
			return device.device_setDeviceType(DEVICE_TYPE.DEVICE_PIP_READER,false,bypassUSBCheck,false,0);
		}else{
			return false;
		}
	}
	public void setIDT_Device(FirmwareUpdateTool tool) {
		device.setIDT_Device(tool);
	}
	/**
	 * Reads a static IDT_Device flag rather than asking this instance's device.
	 */
	public boolean device_isSRED() {
		return IDT_Device._isSRED;
	}
	public DEVICE_TYPE device_getDeviceType(){
		return device.device_getDeviceType();
	}
	public void registerListen(){
		device.registerListen();
	}
	/**
	 * Returns whichever device the most recent constructor created, or null if no constructor has
	 * run yet.
	 */
	public static IDT_Device getIDT_Device(){
		return device;
	}
	public void unregisterListen(){
		device.unregisterListen();
	}
	public void release(){
		device.release();
	}
	public String config_getSDKVersion(){
		return device.config_getSDKVersion();
	}
	public String config_getXMLVersionInfo(){
		return device.config_getXMLVersionInfo();
	}
	public String phone_getInfoManufacture(){
		return device.phone_getInfoManufacture();
	}
	public String phone_getInfoModel(){
		return device.phone_getInfoModel();
	}
	public void log_setVerboseLoggingEnable(boolean enable){
		device.log_setVerboseLoggingEnable(enable);
	}
	public void log_setSaveLogEnable(boolean enable){
		device.log_setSaveLogEnable(enable);
	}
	public int log_deleteLogs(){
		return device.log_deleteLogs();
	}
	public void config_setXMLFileNameWithPath(String path){
		device.config_setXMLFileNameWithPath(path);
	}
	public boolean config_loadingConfigurationXMLFile(boolean replaceFileIfExists){
		return device.config_loadingConfigurationXMLFile(replaceFileIfExists);
	}
	public boolean device_connectWithProfile(StructConfigParameters _profile){
		return device.device_connectWithProfile(_profile);
	}
	public boolean device_isConnected(){
		return device.device_isConnected();
	}
	public int device_startRKI(){
		return device.device_startRKI();
	}
	public void device_setSymmetric_RKI_URL(String url){
		device.device_setSymmetric_RKI_URL(url);
	}
	public int device_setMerchantRecord(int KSN, boolean autoTransmit, String RSA, String ExP){
		return device.device_setMerchantRecord(KSN, autoTransmit, RSA, ExP);
	}
	public int device_getMerchantRecord(int KSN, ResDataStruct response){
		return device.device_getMerchantRecord(KSN, response);
	}
	public int device_getFirmwareVersion(StringBuilder firmwareVersion){
		return device.device_getFirmwareVersion(firmwareVersion);
	}
	public int device_pingDevice(){
		return device.device_pingDevice();
	}
	public int device_setBurstMode(byte bmOn){
		return device.device_setBurstMode(bmOn);
	}
	public int device_setPollMode(byte pmOn){
		return device.device_setPollMode(pmOn);
	}
	public int device_controlUserInterface(byte[] command){
		return device.device_controlUserInterface(command);
	}
	public int device_getTransactionResults(IDTMSRData ret){
		return device.device_getTransactionResults(ret);
	}
	public int config_getSerialNumber(StringBuilder serialNumber){
		return device.config_getSerialNumber(serialNumber);
	}
	/**
	 * Looks the code up in ErrorCodeInfo only, without any call on the device.
	 */
	public String device_getResponseCodeString(int returnCode){
		return ErrorCodeInfo.getErrorCodeDescription(returnCode);
	}
	/**
	 * This overload passes no timeout; the next one differs only by forwarding
	 * timeoutMilliseconds.
	 */
	public int device_sendDataCommand(String TagID, boolean isVASD, String commandBuilder, ResDataStruct response){
		return device.device_sendDataCommand(TagID, isVASD, commandBuilder, response);
	}
	public int device_sendDataCommand(String TagID, boolean isVASD, String commandBuilder, ResDataStruct response, int timeoutMilliseconds){
		return device.device_sendDataCommand(TagID, isVASD, commandBuilder, response, timeoutMilliseconds);
	}
	public int device_updateFirmware(String[] metadatas){
		return device.device_updateFirmware(metadatas);
	}
	public int device_reviewAllSetting(ResDataStruct response){
		return device.device_reviewAllSetting(response);
	}
	public int icc_passthroughOnICC(){
		return device.icc_passthroughOnICC();
	}
	public int icc_passthroughOffICC(){
		return device.icc_passthroughOffICC();
	}
	public int ctls_retrieveApplicationData(String aid_hexString, ResDataStruct response){
		return device.ctls_retrieveApplicationData(aid_hexString, response);
	}
	public int ctls_removeApplicationData(String aid_hexString, ResDataStruct response){
		return device.ctls_removeApplicationData(aid_hexString, response);
	}
	public int ctls_setApplicationData(byte[] TLVData, ResDataStruct response){
		return device.ctls_setApplicationData(TLVData, response);
	}
	public int ctls_setConfigurationGroup(byte[] groupNameAndGroupData, ResDataStruct response){
		return device.ctls_setConfigurationGroup(groupNameAndGroupData, response);
	}
	/**
	 * groupNameLength is forwarded as given, with no range check here.
	 */
	public int ctls_getConfigurationGroup(int groupNameLength,ResDataStruct response){
		return device.ctls_getConfigurationGroup(groupNameLength, response);
	}
	public int ctls_getAllConfigurationGroups(ResDataStruct response){
		return device.ctls_getAllConfigurationGroups(response);
	}
	public int ctls_removeConfigurationGroup(int groupNameLength){
		return device.ctls_removeConfigurationGroup(groupNameLength);
	}
	public int ctls_retrieveTerminalData(ResDataStruct response){
		return device.ctls_retrieveTerminalData(response);
	}
	public int ctls_setTerminalData(byte[] TLVData, ResDataStruct response){
		return device.ctls_setTerminalData(TLVData, response);
	}
	public int ctls_retrieveAidList(ResDataStruct response){
		return device.ctls_retrieveAidList(response);
	}
	public int ctls_removeAllApplicationData(){
		return device.ctls_removeAllApplicationData();
	}
	/**
	 * Amounts, tag, timeout and the dataOut buffer are all handed to the device unchanged.
	 */
	public int ctls_startTransaction(double Amount, double OtherAmount, int EMVTag, int timeout, byte[] dataOut){
		return device.ctls_startTransaction(Amount, OtherAmount, EMVTag, timeout, dataOut);
	}
	public int ctls_cancelTransaction(){
		return device.ctls_cancelTransaction();
	}
}
