/*
 * Declares the binder calls a client makes on the driver service, grouped by feature through the
 * method-name prefix: barcode, fingerprint, contactless card protocols, smartcard, UHF,
 * preferences and utilities. Every method takes a long token and throws RemoteException, but the
 * token's position varies, so callers must match each signature rather than assume one argument
 * order. Most feature groups pair an is...Supported query with the calls that act on the hardware.
 * The nested Stub binds an implementation only within one process: a client's IBinder is turned
 * back into the same object through its registered descriptor.
 */
package com.pritanex;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls the SDK makes on the Pritanex driver service. Arguments of type RemotePritanexException are
 * filled by the service with the error it met and read back by the caller after the call returns.
 */
public interface IPritanexService extends IInterface {

	/**
	 * Unlike the other PritanexIB_ calls that take both, this one and the two that follow put the
	 * token first and the error holder last.
	 */
	void PritanexIB_keepAlive(long token, RemotePritanexException remoteEx) throws RemoteException;
	boolean PritanexIB_isPritanexIBEnabled(long token, RemotePritanexException remoteEx) throws RemoteException;
	void PritanexIB_cleanPackets(long token, RemotePritanexException remoteEx) throws RemoteException;
	/**
	 * Takes no error holder, so a failure in the service can reach the caller only as a
	 * RemoteException.
	 */
	void setBackgroundPriority(long token, boolean isBackground) throws RemoteException;
	/**
	 * Acquire and release take only the token and, like setBackgroundPriority, have no error
	 * argument to report through.
	 */
	void acquirePritanex(long token) throws RemoteException;
	void releasePritanex(long token) throws RemoteException;
	/**
	 * The _v2 suffix marks a variant that takes an error holder; no plain isConnected is declared
	 * here.
	 */
	boolean isConnected_v2(long token, RemotePritanexException exception) throws RemoteException;
	String getHardwareVersion(long token, RemotePritanexException exception) throws RemoteException;
	String getFirmwareVersion(long token, RemotePritanexException exception) throws RemoteException;
	boolean PritanexGetLeftButtonState(long token, RemotePritanexException exception) throws RemoteException;
	boolean PritanexGetRightButtonState(long token, RemotePritanexException exception) throws RemoteException;
	int getBatteryLevel(long token, RemotePritanexException exception) throws RemoteException;
	/**
	 * Preference getters and setters take the error holder before the String key, and setters put
	 * the new value last.
	 */
	boolean Pritanex_getBoolPreference(long token, RemotePritanexException exception, String key) throws RemoteException;
	int Pritanex_getIntPreference(long token, RemotePritanexException exception, String key) throws RemoteException;
	/**
	 * The Default getters share the signatures of the plain getters at the two lines above, so a
	 * mix-up between them compiles silently.
	 */
	boolean Pritanex_getDefaultBoolPreference(long token, RemotePritanexException exception, String key) throws RemoteException;
	int Pritanex_getDefaultIntPreference(long token, RemotePritanexException exception, String key) throws RemoteException;
	void Pritanex_setBoolPreference(long token, RemotePritanexException exception, String key, boolean value) throws RemoteException;
	void Pritanex_setIntPreference(long token, RemotePritanexException exception, String key, int value) throws RemoteException;
	/**
	 * Save and reset take no key and act on the preference store as a whole.
	 */
	void Pritanex_savePreferences(long token, RemotePritanexException exception) throws RemoteException;
	void Pritanex_resetPreferences(long token, RemotePritanexException exception) throws RemoteException;
	/**
	 * These Barcode support queries take only the token, unlike several other is...Supported calls
	 * further down that also take an error holder.
	 */
	boolean Barcode_isBarcodeSupported(long token) throws RemoteException;
	boolean Barcode_isPresentationModeSupported(long token) throws RemoteException;
	boolean Barcode_isImagerSupported(long token) throws RemoteException;
	boolean PritanexBarcode_isOCRSupported(long token) throws RemoteException;
	/**
	 * The boolean selects the direction of the trigger; no return value confirms the outcome, so
	 * any failure comes back through the error holder.
	 */
	void Barcode_trigger(long token, RemotePritanexException e, boolean scan) throws RemoteException;
	byte[] Barcode_takePhoto(long token, RemotePritanexException e) throws RemoteException;
	String PritanexBarcode_scanOCR(long token, RemotePritanexException e, boolean enable, String ocrLanguageData) throws RemoteException;
	void PritanexBarcode_presentationMode(long token, RemotePritanexException e, boolean enable) throws RemoteException;
	boolean PritanexContactlessPayment_isPritanexContactlessPaymentsSupported(long token) throws RemoteException;
	void PritanexContactlessPayment_trigger(long token, RemotePritanexException ex, boolean activate) throws RemoteException;
	byte[] PritanexContactlessPayment_getTrack2Data(long token, RemotePritanexException ex) throws RemoteException;
	boolean PritanexDesfire_isSupported(long token) throws RemoteException;
	/**
	 * Puts the token and error holder after the data arguments, unlike the PritanexDesfire_ calls
	 * around it that start with them.
	 */
	void PritanexMifare_loadKey(boolean b, byte[] k1, byte[] k2, long token, RemotePritanexException ex) throws RemoteException;
	byte[] PritanexDesfire_selectCard(long token, RemotePritanexException ex) throws RemoteException;
	void PritanexDesfire_selectApp(long token, RemotePritanexException ex, byte[] data) throws RemoteException;
	/**
	 * Eight parameters in a fixed order: key number, auth bytes, key type, more auth bytes, an IV
	 * flag and a delay byte, all after the token and error holder.
	 */
	void PritanexDesfire_authenticate(long token, RemotePritanexException ex, byte keyNo, byte[] authEnc, byte authKeyType, byte[] authData, boolean requireIV, byte delay) throws RemoteException;
	/**
	 * The file number and crypto mode are bytes while offset and length are ints; the write call
	 * below swaps length for the data and adds an append flag.
	 */
	byte[] PritanexDesfire_readData(long token, RemotePritanexException ex, byte fileNo, int offset, int length, byte cryptoComm) throws RemoteException;
	void PritanexDesfire_writeData(long token, RemotePritanexException ex, byte fileNo, int offset, byte[] data, byte cryptoComm, boolean append) throws RemoteException;
	boolean PritanexEUDL_isPritanexEUDLSupported(long token) throws RemoteException;
	PritanexBerTlv PritanexEUDL_getDataFromMRZ(long token, RemotePritanexException ex, String documentNumber, int selectCard) throws RemoteException;
	boolean Fingerprint_isFingerprintSupported(long token) throws RemoteException;
	void Fingerprint_clearFingerprintDatabase(long token, RemotePritanexException remoteException) throws RemoteException;
	void PritanexFingerprint_resetDatabase(long token, RemotePritanexException remoteException) throws RemoteException;
	/**
	 * Has the same parameter list as the non-_v2 enrol call declared a few lines below, so both
	 * overloads accept identical arguments.
	 */
	void Fingerprint_enrolFingerprintToDatabase_v2(long token, RemotePritanexException remoteException, int hand, int finger, int timeout, int attemps, PritanexFingerprintUserRecord userData) throws RemoteException;
	void Fingerprint_enrolFingerprint_v2(long token, RemotePritanexException remoteException, int hand, int finger, int timeout, int attempts) throws RemoteException;
	void Fingerprint_verifyFingerprint_v2(long token, RemotePritanexException remoteException, byte[] templateData, int templateType) throws RemoteException;
	void Fingerprint_identifyFingerprint_v2(long token, RemotePritanexException remoteException) throws RemoteException;
	/**
	 * Returns an int alongside an array of user records and a maxResults bound.
	 */
	int PritanexFingerprint_compareTemplates(long token, RemotePritanexException remoteException, byte[] querytemplatedata, PritanexFingerprintUserRecord[] templateUserdata, int maxResults) throws RemoteException;
	/**
	 * Older enrol, verify and identify calls mirror the _v2 set above exactly in parameters.
	 */
	void Fingerprint_enrolFingerprintToDatabase(long token, RemotePritanexException remoteException, int hand, int finger, int timeout, int attepmts, PritanexFingerprintUserRecord userData) throws RemoteException;
	void Fingerprint_enrolFingerprint(long token, RemotePritanexException remoteException, int hand, int finger, int timeout, int attempts) throws RemoteException;
	void Fingerprint_verifyFingerprint(long token, RemotePritanexException remoteException, byte[] templateData, int templateType) throws RemoteException;
	void Fingerprint_identifyFingerprint(long token, RemotePritanexException remoteException) throws RemoteException;
	Bitmap Fingerprint_decodeWSQFile(long token, RemotePritanexException remoteException, byte[] encodedImage, boolean flag) throws RemoteException;
	void PritanexFingerprint_abort(long token, RemotePritanexException remoteException) throws RemoteException;
	boolean PritanexHIDiClass_isPritanexHIDiClassSupported(long token) throws RemoteException;
	/**
	 * The HIDiClass calls put the token and error holder last, after their own arguments such as
	 * scheme, mode, key or block number.
	 */
	byte[] PritanexHIDiClass_selectCard(int scheme, long token, RemotePritanexException remote) throws RemoteException;
	void PritanexHIDiClass_loadKey(int mode, byte[] key, long token, RemotePritanexException remote) throws RemoteException;
	void PritanexHIDiClass_selectReaderKey(int keyOffset, long token, RemotePritanexException remote) throws RemoteException;
	byte[] PritanexHIDiClass_readBlock(int blocknum, long token, RemotePritanexException remote) throws RemoteException;
	void PritanexHIDiClass_writeBlock(int blocknum, byte[] data, long token, RemotePritanexException remote) throws RemoteException;
	void PritanexHIDiClass_powerDown(long token, RemotePritanexException remote) throws RemoteException;
	boolean PritanexHIDiClassSE_isPritanexHIDiClassSESupported(long token) throws RemoteException;
	/**
	 * HIDiClassSE keeps the same trailing token-and-holder order, except transmitRawChannel, which
	 * puts the buffer after them.
	 */
	void PritanexHIDiClassSE_loadKey(boolean write, byte[] loadpars, byte[] encryptionkey, long token, RemotePritanexException remote) throws RemoteException;
	byte[] PritanexHIDiClassSE_iClassSelect(int card_app_type, int options, long token, RemotePritanexException remote) throws RemoteException;
	void PritanexHIDiClassSE_iClassAuthenticate(boolean write, byte[] auth_par, byte[] encryptionkey, long token, RemotePritanexException remote) throws RemoteException;
	byte[] PritanexHIDiClassSE_iClassReadBlock(int address, long token, RemotePritanexException remote) throws RemoteException;
	byte[] PritanexHIDiClassSE_iClassRead4Block(int address, long token, RemotePritanexException remote) throws RemoteException;
	void PritanexHIDiClassSE_iClassWriteBlock(int address, byte[] data, long token, RemotePritanexException remote) throws RemoteException;
	void PritanexHIDiClassSE_powerDown(long token, RemotePritanexException remote) throws RemoteException;
	byte[] PritanexHIDiClassSE_transmitRawChannel(long token, RemotePritanexException remote, byte[] buf) throws RemoteException;
	boolean PritanexIB_isIBFingerprintSupported(long token, RemotePritanexException remote) throws RemoteException;
	void PritanexIB_enterPassthrough(long token, RemotePritanexException remote) throws RemoteException;
	void PritanexIB_exitPassthrough(long token, RemotePritanexException remote) throws RemoteException;
	/**
	 * Buffer and length come between the token and the error holder; the length is passed
	 * separately from the array.
	 */
	int PritanexIB_usbBulkWrite(long token, byte[] buffer, int length, RemotePritanexException remote) throws RemoteException;
	/**
	 * Returns the bytes read; endpoint, timeout and buffer size all come before the error holder.
	 */
	byte[] PritanexIB_usbBulkRead(long token, int endpoint, int timeout, int buffersize, RemotePritanexException remote) throws RemoteException;
	boolean PritanexISO14443A_isPritanexISO14443ASupported(long token) throws RemoteException;
	byte[] PritanexISO14443A_findPICC(long token, RemotePritanexException remote) throws RemoteException;
	/**
	 * Takes the byte array returned by findPICC and returns an int, while the ISO14443BHelper
	 * selectPICC below returns bytes instead.
	 */
	int PritanexISO14443A_selectPICC(long token, RemotePritanexException remote, byte[] picc) throws RemoteException;
	byte[] PritanexISO14443A_exchangeData(long token, RemotePritanexException remote, byte[] buf) throws RemoteException;
	void PritanexISO14443A_deselectPICC(long token, RemotePritanexException remote) throws RemoteException;
	void PritanexISO14443A_powerdown(long token, RemotePritanexException remote) throws RemoteException;
	/**
	 * This support query, like the ISO14443BHelper, ISO15693 and IB fingerprint ones, takes an
	 * error holder, so a failed check can be told apart from a plain false.
	 */
	boolean PritanexISO14443B_isPritanexISO14443BSupported(long token, RemotePritanexException e) throws RemoteException;
	byte[] PritanexISO14443B_REQB(long token, RemotePritanexException e, byte AFI) throws RemoteException;
	byte[] PritanexISO14443B_WUPB(long token, RemotePritanexException e, byte AFI) throws RemoteException;
	byte[] PritanexISO14443B_HLTB(long token, RemotePritanexException e, byte[] PUPI) throws RemoteException;
	byte[] PritanexISO14443B_ATTRIB(long token, RemotePritanexException e, byte[] DATA) throws RemoteException;
	byte[] PritanexISO14443B_exchangeData(long token, RemotePritanexException e, byte[] DATA) throws RemoteException;
	void PritanexISO14443B_deselectPICC(long token, RemotePritanexException e) throws RemoteException;
	void PritanexISO14443B_powerdown(long token, RemotePritanexException e) throws RemoteException;
	boolean PritanexISO14443BHelper_isPritanexISO14443BHelperSupported(long token, RemotePritanexException e) throws RemoteException;
	byte[] PritanexISO14443BHelper_findPICC(long token, RemotePritanexException e) throws RemoteException;
	byte[] PritanexISO14443BHelper_selectPICC(long token, RemotePritanexException e, byte[] PUPI) throws RemoteException;
	boolean GrabbaISO14443Part4_isGrabbaISO14443Part4Supported(long token) throws RemoteException;
	boolean PritanexISO14443Part4_selectCard(long token, RemotePritanexException e) throws RemoteException;
	byte[] PritanexISO14443Part4_exchangeData(long token, RemotePritanexException e, byte[] apdu) throws RemoteException;
	void PritanexISO14443Part4_powerdown(long token, RemotePritanexException e) throws RemoteException;
	boolean PritanexISO15693_isPritanexISO15693Supported(long token, RemotePritanexException e) throws RemoteException;
	byte[] PritanexISO15693_findVICC(long token, RemotePritanexException e) throws RemoteException;
	byte[] PritanexISO15693_selectVICC(long token, RemotePritanexException e, byte[] UID) throws RemoteException;
	byte[] PritanexISO15693_readBlock(long token, RemotePritanexException e, byte blockNumber) throws RemoteException;
	/**
	 * Start block and count are ints here, while the single-block read above takes its block
	 * number as a byte.
	 */
	byte[] PritanexISO15693_readMultiBlock(long token, RemotePritanexException e, int startBlock, int blockNumber) throws RemoteException;
	void PritanexISO15693_writeBlock(long token, RemotePritanexException e, byte blockNumber, byte[] DATA) throws RemoteException;
	void PritanexISO15693_writeMultiBlock(long token, RemotePritanexException e, int startBlock, int blockNumber, byte[] DATA) throws RemoteException;
	void PritanexISO15693_powerdown(long token, RemotePritanexException e) throws RemoteException;
	boolean Iris_isIrisSupported(long token) throws RemoteException;
	void Iris_startIrisCapture(long token, RemotePritanexException exception) throws RemoteException;
	void Iris_stopIrisCapture(long token, RemotePritanexException exception) throws RemoteException;
	boolean PritanexMRTD_isPritanexMRTDSupported(long token) throws RemoteException;
	PritanexBerTlv PritanexMRTD_getDataFromMRZ(long token, RemotePritanexException exception, String mrz, int mode) throws RemoteException;
	void PritanexMRTD_powerDown(long token, RemotePritanexException exception) throws RemoteException;
	boolean Magstripe_isMagstripeSupported(long token) throws RemoteException;
	boolean PritanexMifare_isSupported(long token) throws RemoteException;
	byte[] PritanexMifare_selectCard(long token, RemotePritanexException exception) throws RemoteException;
	/**
	 * Mifare calls other than selectCard, halt and powerDown put the token and holder last.
	 */
	byte[] PritanexMifare_getRandom(int dataLen, int dataInterface, boolean deviceHold, long token, RemotePritanexException exception) throws RemoteException;
	byte[] PritanexMifare_readBlock(int memType, int memNum, boolean deviceHold, boolean startPresented, long token, RemotePritanexException exception) throws RemoteException;
	void PritanexMifare_mutualAuth(byte[] key, byte[] uid, int memNum, int endKeyMem, long token, RemotePritanexException exception) throws RemoteException;
	void PritanexMifare_halt(long token, RemotePritanexException exception) throws RemoteException;
	void PritanexMifare_writeBlock(int memNum, byte[] data, boolean deviceHold, boolean startPresented, long token, RemotePritanexException exception) throws RemoteException;
	void PritanexMifare_powerDown(long token, RemotePritanexException exception) throws RemoteException;
	boolean Passport_isPassportSupported(long token) throws RemoteException;
	void PritanexProxcard_trigger(long token, RemotePritanexException remoteException, boolean startScanningCards) throws RemoteException;
	boolean Proxcard_isProxcardSupported(long token) throws RemoteException;
	String Proxcard_formatAsString(long token, RemotePritanexException remoteException, byte[] uid) throws RemoteException;
	/**
	 * Takes an application title and a callback object and returns a String, with no error holder.
	 */
	String pritanexOpen(long token, String applicationTitle, IPritanexCallback pritanexCallbackImpl) throws RemoteException;
	boolean signatureCapture_isSignatureCaptureSupported(long token) throws RemoteException;
	void signatureCapture_start(long token, RemotePritanexException remotePritanexException) throws RemoteException;
	void signatureCapture_stop(long token, RemotePritanexException remotePritanexException) throws RemoteException;
	Bitmap signatureCapture_getSignatureBitmap(long token, RemotePritanexException remotePritanexException) throws RemoteException;
	boolean Smartcard_isSmartcardInserted(long token, RemotePritanexException ex) throws RemoteException;
	boolean Smartcard_isSAMAvailable(long token, RemotePritanexException ex) throws RemoteException;
	boolean Smartcard_isValid(long token, String slot, RemotePritanexException ex) throws RemoteException;
	/**
	 * Three start variants return a session object: no argument, a slot string, or an identifier
	 * string; the session must be passed back to stopSession, exchangeAPDU and exchangePPS.
	 */
	PritanexSmartcardSession Smartcard_startSession(long token, RemotePritanexException ex) throws RemoteException;
	PritanexSmartcardSession Smartcard_startSession_v2(long token, String slot, RemotePritanexException ex) throws RemoteException;
	PritanexSmartcardSession Smartcard_startSession_v3(long token, String identifier, RemotePritanexException ex) throws RemoteException;
	void PritanexSmartcard_stopSession(long token, RemotePritanexException ex, PritanexSmartcardSession session) throws RemoteException;
	/**
	 * Takes the session and an APDU and returns a response object, so a session from one of the
	 * start calls must exist first.
	 */
	PritanexResponseAPDU Smartcard_exchangeAPDU(long token, RemotePritanexException ex, PritanexSmartcardSession session, PritanexAPDU apdu) throws RemoteException;
	void PritanexSmartcard_exchangePPS(long token, RemotePritanexException ex, PritanexSmartcardSession session, int ppsV) throws RemoteException;
	boolean Smartcard_isSmartcardSupported(long token) throws RemoteException;
	boolean PritanexUHF_isPritanexUHFSupported(long token) throws RemoteException;
	/**
	 * Here bank, address, length and password precede the token and error holder, the reverse of
	 * the readTagMultiple calls below.
	 */
	byte[] PritanexUHF_readTagData(int bank, int startAddress, int lenWords, int password, long token, RemotePritanexException ex) throws RemoteException;
	void PritanexUHF_writeTagData(int bank, int startAddress, byte[] data, int password, long token, RemotePritanexException ex) throws RemoteException;
	PritanexProxcardDataType[] PritanexUHF_readTagMultiple(long token, RemotePritanexException ex, byte method, int bank, int startAddress, int lenWords, byte[] targetIDs, boolean passwordMatch) throws RemoteException;
	/**
	 * Identical to readTagMultiple with one extra int appended at the end.
	 */
	PritanexProxcardDataType[] PritanexUHF_readTagMultiple_v2(long token, RemotePritanexException ex, byte method, int bank, int startAddress, int lenWords, byte[] targetIDs, boolean passwordMatch, int xORLimit) throws RemoteException;
	PritanexProxcardDataType[] PritanexUHF_readMultipleTagData(long token, RemotePritanexException ex, int antennaID, int command, int identifier, int identifierLength, int offset, byte memoryMap, int count, int wordCount, byte[] data, boolean passwordMatch) throws RemoteException;
	/**
	 * Data, offset and width sit between the token and the error holder, and an int is returned.
	 */
	int PritanexUtil_decodeJPEG2k_v2(long token, byte[] data, int offset, int maxWidth, RemotePritanexException ex) throws RemoteException;
	byte[] PritanexUtil_fetchJPEG2k_v2(long token, int column, RemotePritanexException ex) throws RemoteException;
	void PritanexUtil_beep(long token, RemotePritanexException ex) throws RemoteException;

	/**
	 * Base of a service implementation. Only works in-process: asInterface returns the local object
	 * found by queryLocalInterface. The driver's transaction codes are not known, so there is no
	 * Proxy, and a binder from another process makes asInterface throw.
	 */
	abstract class Stub extends Binder implements IPritanexService {

		/**
		 * Used both to register this object and to look it up again, so the two uses stay in step.
		 */
		private static final String DESCRIPTOR = "com.pritanex.IPritanexService";

		public Stub() {
			// Registers this object under the descriptor so that queryLocalInterface on the same
			// binder returns it.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null rather than an exception.
		 */
		public static IPritanexService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Returns the object registered under the descriptor, or null when the binder carries
			// no local object for it.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// Fails for null too, so any binder without a local registration falls through to the
			// exception.
			if (iin instanceof IPritanexService) {
				return (IPritanexService) iin;
			}
			// Without a Proxy there is no way to marshal calls to another process, so the method
			// refuses instead of returning an unusable object.
			throw new UnsupportedOperationException("Pritanex service is not in this process");
		}

		@Override
		public IBinder asBinder() {
			// The Stub is itself the Binder, so the object it hands out is itself.
			return this;
		}
	}
}
