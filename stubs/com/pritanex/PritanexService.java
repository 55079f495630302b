// Stand-in for the Pritanex driver app's service (com.pritanex/com.pritanex.PritanexService) that the SDK binds to.
// Answers the SDK's calls in-process; a run plays the reader through the callbacks the SDK registered (see callbacks()).
package com.pritanex;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PritanexService extends Service {

	/** Callbacks registered by pritanexOpen, by client token. */
	private static final Map<Long, IPritanexCallback> callbacks = Collections.synchronizedMap(new LinkedHashMap<Long, IPritanexCallback>());

	/** Features of the attached reader, as answered by the is...Supported calls; a run may change them. */
	public static final Set<String> features = Collections.synchronizedSet(new HashSet<>(Arrays.asList("BARCODE", "MAGSTRIPE", "PASSPORT", "PROXCARD", "MRTD")));

	/** BER-TLV bytes of the document chip in the reader's field (e.g. DG2); null when no chip is there. */
	public static volatile byte[] chip;

	/** MRZ the last chip read was asked with. */
	public static volatile String lastMrz;

	/** True while the app has the proxcard (RF) reader triggered. */
	public static volatile boolean proxcardScanning;

	/** The callbacks the SDK registered, for a run to play the reader's events through. */
	public static List<IPritanexCallback> callbacks() {
		synchronized (callbacks) {
			return new ArrayList<>(callbacks.values());
		}
	}

	private final Map<String, Object> preferences = new HashMap<>();
	private volatile boolean acquired;

	private final IPritanexService.Stub binder = new IPritanexService.Stub() {

		@Override
		public String pritanexOpen(long token, String applicationTitle, IPritanexCallback callback) {
			callbacks.put(token, callback);
			return "stand-in";
		}

		@Override
		public void acquirePritanex(long token) throws RemoteException {
			acquired = true;
			IPritanexCallback callback = callbacks.get(token);
			if (callback != null) {
				callback.pritanexAcquiredExclusiveAccessEvent();
			}
		}

		@Override
		public void releasePritanex(long token) {
			acquired = false;
		}

		@Override
		public void setBackgroundPriority(long token, boolean isBackground) {
		}

		@Override
		public boolean isConnected_v2(long token, RemotePritanexException exception) {
			return acquired;
		}

		@Override
		public boolean Pritanex_getBoolPreference(long token, RemotePritanexException exception, String key) {
			synchronized (preferences) {
				return Boolean.TRUE.equals(preferences.get(key));
			}
		}

		@Override
		public int Pritanex_getIntPreference(long token, RemotePritanexException exception, String key) {
			synchronized (preferences) {
				Object value = preferences.get(key);
				return value instanceof Integer ? (Integer) value : 0;
			}
		}

		@Override
		public void Pritanex_setBoolPreference(long token, RemotePritanexException exception, String key, boolean value) {
			synchronized (preferences) {
				preferences.put(key, value);
			}
		}

		@Override
		public void Pritanex_setIntPreference(long token, RemotePritanexException exception, String key, int value) {
			synchronized (preferences) {
				preferences.put(key, value);
			}
		}

		@Override
		public void Pritanex_savePreferences(long token, RemotePritanexException exception) {
		}

		@Override
		public void Pritanex_resetPreferences(long token, RemotePritanexException exception) {
			synchronized (preferences) {
				preferences.clear();
			}
		}

		@Override
		public boolean Barcode_isBarcodeSupported(long token) {
			return features.contains("BARCODE");
		}

		@Override
		public boolean Magstripe_isMagstripeSupported(long token) {
			return features.contains("MAGSTRIPE");
		}

		@Override
		public boolean Passport_isPassportSupported(long token) {
			return features.contains("PASSPORT");
		}

		@Override
		public boolean Proxcard_isProxcardSupported(long token) {
			return features.contains("PROXCARD");
		}

		@Override
		public boolean PritanexMRTD_isPritanexMRTDSupported(long token) {
			return features.contains("MRTD");
		}

		@Override
		public boolean PritanexUHF_isPritanexUHFSupported(long token) {
			return features.contains("UHF");
		}

		@Override
		public void PritanexProxcard_trigger(long token, RemotePritanexException remoteException, boolean startScanningCards) {
			proxcardScanning = startScanningCards;
		}

		@Override
		public PritanexBerTlv PritanexMRTD_getDataFromMRZ(long token, RemotePritanexException exception, String mrz, int mode) throws RemoteException {
			lastMrz = mrz;
			byte[] data = chip;
			try {
				if (data == null) {
					throw new PritanexProxcardNoCardInFieldException();
				}
				return new PritanexBerTlv(data);
			} catch (PritanexException e) {
				exception.setThrowable(e);
				return null;
			}
		}

		// Features this stand-in's reader does not have: default answers.
		@Override public void PritanexIB_keepAlive(long token, RemotePritanexException remoteEx) { }
		@Override public boolean PritanexIB_isPritanexIBEnabled(long token, RemotePritanexException remoteEx) { return false; }
		@Override public void PritanexIB_cleanPackets(long token, RemotePritanexException remoteEx) { }
		@Override public String getHardwareVersion(long token, RemotePritanexException exception) { return null; }
		@Override public String getFirmwareVersion(long token, RemotePritanexException exception) { return null; }
		@Override public boolean PritanexGetLeftButtonState(long token, RemotePritanexException exception) { return false; }
		@Override public boolean PritanexGetRightButtonState(long token, RemotePritanexException exception) { return false; }
		@Override public int getBatteryLevel(long token, RemotePritanexException exception) { return 0; }
		@Override public boolean Pritanex_getDefaultBoolPreference(long token, RemotePritanexException exception, String key) { return false; }
		@Override public int Pritanex_getDefaultIntPreference(long token, RemotePritanexException exception, String key) { return 0; }
		@Override public boolean Barcode_isPresentationModeSupported(long token) { return false; }
		@Override public boolean Barcode_isImagerSupported(long token) { return false; }
		@Override public boolean PritanexBarcode_isOCRSupported(long token) { return false; }
		@Override public void Barcode_trigger(long token, RemotePritanexException e, boolean scan) { }
		@Override public byte[] Barcode_takePhoto(long token, RemotePritanexException e) { return null; }
		@Override public String PritanexBarcode_scanOCR(long token, RemotePritanexException e, boolean enable, String ocrLanguageData) { return null; }
		@Override public void PritanexBarcode_presentationMode(long token, RemotePritanexException e, boolean enable) { }
		@Override public boolean PritanexContactlessPayment_isPritanexContactlessPaymentsSupported(long token) { return false; }
		@Override public void PritanexContactlessPayment_trigger(long token, RemotePritanexException ex, boolean activate) { }
		@Override public byte[] PritanexContactlessPayment_getTrack2Data(long token, RemotePritanexException ex) { return null; }
		@Override public boolean PritanexDesfire_isSupported(long token) { return false; }
		@Override public void PritanexMifare_loadKey(boolean b, byte[] k1, byte[] k2, long token, RemotePritanexException ex) { }
		@Override public byte[] PritanexDesfire_selectCard(long token, RemotePritanexException ex) { return null; }
		@Override public void PritanexDesfire_selectApp(long token, RemotePritanexException ex, byte[] data) { }
		@Override public void PritanexDesfire_authenticate(long token, RemotePritanexException ex, byte keyNo, byte[] authEnc, byte authKeyType, byte[] authData, boolean requireIV, byte delay) { }
		@Override public byte[] PritanexDesfire_readData(long token, RemotePritanexException ex, byte fileNo, int offset, int length, byte cryptoComm) { return null; }
		@Override public void PritanexDesfire_writeData(long token, RemotePritanexException ex, byte fileNo, int offset, byte[] data, byte cryptoComm, boolean append) { }
		@Override public boolean PritanexEUDL_isPritanexEUDLSupported(long token) { return false; }
		@Override public PritanexBerTlv PritanexEUDL_getDataFromMRZ(long token, RemotePritanexException ex, String documentNumber, int selectCard) { return null; }
		@Override public boolean Fingerprint_isFingerprintSupported(long token) { return false; }
		@Override public void Fingerprint_clearFingerprintDatabase(long token, RemotePritanexException remoteException) { }
		@Override public void PritanexFingerprint_resetDatabase(long token, RemotePritanexException remoteException) { }
		@Override public void Fingerprint_enrolFingerprintToDatabase_v2(long token, RemotePritanexException remoteException, int hand, int finger, int timeout, int attemps, PritanexFingerprintUserRecord userData) { }
		@Override public void Fingerprint_enrolFingerprint_v2(long token, RemotePritanexException remoteException, int hand, int finger, int timeout, int attempts) { }
		@Override public void Fingerprint_verifyFingerprint_v2(long token, RemotePritanexException remoteException, byte[] templateData, int templateType) { }
		@Override public void Fingerprint_identifyFingerprint_v2(long token, RemotePritanexException remoteException) { }
		@Override public int PritanexFingerprint_compareTemplates(long token, RemotePritanexException remoteException, byte[] querytemplatedata, PritanexFingerprintUserRecord[] templateUserdata, int maxResults) { return 0; }
		@Override public void Fingerprint_enrolFingerprintToDatabase(long token, RemotePritanexException remoteException, int hand, int finger, int timeout, int attepmts, PritanexFingerprintUserRecord userData) { }
		@Override public void Fingerprint_enrolFingerprint(long token, RemotePritanexException remoteException, int hand, int finger, int timeout, int attempts) { }
		@Override public void Fingerprint_verifyFingerprint(long token, RemotePritanexException remoteException, byte[] templateData, int templateType) { }
		@Override public void Fingerprint_identifyFingerprint(long token, RemotePritanexException remoteException) { }
		@Override public Bitmap Fingerprint_decodeWSQFile(long token, RemotePritanexException remoteException, byte[] encodedImage, boolean flag) { return null; }
		@Override public void PritanexFingerprint_abort(long token, RemotePritanexException remoteException) { }
		@Override public boolean PritanexHIDiClass_isPritanexHIDiClassSupported(long token) { return false; }
		@Override public byte[] PritanexHIDiClass_selectCard(int scheme, long token, RemotePritanexException remote) { return null; }
		@Override public void PritanexHIDiClass_loadKey(int mode, byte[] key, long token, RemotePritanexException remote) { }
		@Override public void PritanexHIDiClass_selectReaderKey(int keyOffset, long token, RemotePritanexException remote) { }
		@Override public byte[] PritanexHIDiClass_readBlock(int blocknum, long token, RemotePritanexException remote) { return null; }
		@Override public void PritanexHIDiClass_writeBlock(int blocknum, byte[] data, long token, RemotePritanexException remote) { }
		@Override public void PritanexHIDiClass_powerDown(long token, RemotePritanexException remote) { }
		@Override public boolean PritanexHIDiClassSE_isPritanexHIDiClassSESupported(long token) { return false; }
		@Override public void PritanexHIDiClassSE_loadKey(boolean write, byte[] loadpars, byte[] encryptionkey, long token, RemotePritanexException remote) { }
		@Override public byte[] PritanexHIDiClassSE_iClassSelect(int card_app_type, int options, long token, RemotePritanexException remote) { return null; }
		@Override public void PritanexHIDiClassSE_iClassAuthenticate(boolean write, byte[] auth_par, byte[] encryptionkey, long token, RemotePritanexException remote) { }
		@Override public byte[] PritanexHIDiClassSE_iClassReadBlock(int address, long token, RemotePritanexException remote) { return null; }
		@Override public byte[] PritanexHIDiClassSE_iClassRead4Block(int address, long token, RemotePritanexException remote) { return null; }
		@Override public void PritanexHIDiClassSE_iClassWriteBlock(int address, byte[] data, long token, RemotePritanexException remote) { }
		@Override public void PritanexHIDiClassSE_powerDown(long token, RemotePritanexException remote) { }
		@Override public byte[] PritanexHIDiClassSE_transmitRawChannel(long token, RemotePritanexException remote, byte[] buf) { return null; }
		@Override public boolean PritanexIB_isIBFingerprintSupported(long token, RemotePritanexException remote) { return false; }
		@Override public void PritanexIB_enterPassthrough(long token, RemotePritanexException remote) { }
		@Override public void PritanexIB_exitPassthrough(long token, RemotePritanexException remote) { }
		@Override public int PritanexIB_usbBulkWrite(long token, byte[] buffer, int length, RemotePritanexException remote) { return 0; }
		@Override public byte[] PritanexIB_usbBulkRead(long token, int endpoint, int timeout, int buffersize, RemotePritanexException remote) { return null; }
		@Override public boolean PritanexISO14443A_isPritanexISO14443ASupported(long token) { return false; }
		@Override public byte[] PritanexISO14443A_findPICC(long token, RemotePritanexException remote) { return null; }
		@Override public int PritanexISO14443A_selectPICC(long token, RemotePritanexException remote, byte[] picc) { return 0; }
		@Override public byte[] PritanexISO14443A_exchangeData(long token, RemotePritanexException remote, byte[] buf) { return null; }
		@Override public void PritanexISO14443A_deselectPICC(long token, RemotePritanexException remote) { }
		@Override public void PritanexISO14443A_powerdown(long token, RemotePritanexException remote) { }
		@Override public boolean PritanexISO14443B_isPritanexISO14443BSupported(long token, RemotePritanexException e) { return false; }
		@Override public byte[] PritanexISO14443B_REQB(long token, RemotePritanexException e, byte AFI) { return null; }
		@Override public byte[] PritanexISO14443B_WUPB(long token, RemotePritanexException e, byte AFI) { return null; }
		@Override public byte[] PritanexISO14443B_HLTB(long token, RemotePritanexException e, byte[] PUPI) { return null; }
		@Override public byte[] PritanexISO14443B_ATTRIB(long token, RemotePritanexException e, byte[] DATA) { return null; }
		@Override public byte[] PritanexISO14443B_exchangeData(long token, RemotePritanexException e, byte[] DATA) { return null; }
		@Override public void PritanexISO14443B_deselectPICC(long token, RemotePritanexException e) { }
		@Override public void PritanexISO14443B_powerdown(long token, RemotePritanexException e) { }
		@Override public boolean PritanexISO14443BHelper_isPritanexISO14443BHelperSupported(long token, RemotePritanexException e) { return false; }
		@Override public byte[] PritanexISO14443BHelper_findPICC(long token, RemotePritanexException e) { return null; }
		@Override public byte[] PritanexISO14443BHelper_selectPICC(long token, RemotePritanexException e, byte[] PUPI) { return null; }
		@Override public boolean GrabbaISO14443Part4_isGrabbaISO14443Part4Supported(long token) { return false; }
		@Override public boolean PritanexISO14443Part4_selectCard(long token, RemotePritanexException e) { return false; }
		@Override public byte[] PritanexISO14443Part4_exchangeData(long token, RemotePritanexException e, byte[] apdu) { return null; }
		@Override public void PritanexISO14443Part4_powerdown(long token, RemotePritanexException e) { }
		@Override public boolean PritanexISO15693_isPritanexISO15693Supported(long token, RemotePritanexException e) { return false; }
		@Override public byte[] PritanexISO15693_findVICC(long token, RemotePritanexException e) { return null; }
		@Override public byte[] PritanexISO15693_selectVICC(long token, RemotePritanexException e, byte[] UID) { return null; }
		@Override public byte[] PritanexISO15693_readBlock(long token, RemotePritanexException e, byte blockNumber) { return null; }
		@Override public byte[] PritanexISO15693_readMultiBlock(long token, RemotePritanexException e, int startBlock, int blockNumber) { return null; }
		@Override public void PritanexISO15693_writeBlock(long token, RemotePritanexException e, byte blockNumber, byte[] DATA) { }
		@Override public void PritanexISO15693_writeMultiBlock(long token, RemotePritanexException e, int startBlock, int blockNumber, byte[] DATA) { }
		@Override public void PritanexISO15693_powerdown(long token, RemotePritanexException e) { }
		@Override public boolean Iris_isIrisSupported(long token) { return false; }
		@Override public void Iris_startIrisCapture(long token, RemotePritanexException exception) { }
		@Override public void Iris_stopIrisCapture(long token, RemotePritanexException exception) { }
		@Override public void PritanexMRTD_powerDown(long token, RemotePritanexException exception) { }
		@Override public boolean PritanexMifare_isSupported(long token) { return false; }
		@Override public byte[] PritanexMifare_selectCard(long token, RemotePritanexException exception) { return null; }
		@Override public byte[] PritanexMifare_getRandom(int dataLen, int dataInterface, boolean deviceHold, long token, RemotePritanexException exception) { return null; }
		@Override public byte[] PritanexMifare_readBlock(int memType, int memNum, boolean deviceHold, boolean startPresented, long token, RemotePritanexException exception) { return null; }
		@Override public void PritanexMifare_mutualAuth(byte[] key, byte[] uid, int memNum, int endKeyMem, long token, RemotePritanexException exception) { }
		@Override public void PritanexMifare_halt(long token, RemotePritanexException exception) { }
		@Override public void PritanexMifare_writeBlock(int memNum, byte[] data, boolean deviceHold, boolean startPresented, long token, RemotePritanexException exception) { }
		@Override public void PritanexMifare_powerDown(long token, RemotePritanexException exception) { }
		@Override public String Proxcard_formatAsString(long token, RemotePritanexException remoteException, byte[] uid) { return null; }
		@Override public boolean signatureCapture_isSignatureCaptureSupported(long token) { return false; }
		@Override public void signatureCapture_start(long token, RemotePritanexException remotePritanexException) { }
		@Override public void signatureCapture_stop(long token, RemotePritanexException remotePritanexException) { }
		@Override public Bitmap signatureCapture_getSignatureBitmap(long token, RemotePritanexException remotePritanexException) { return null; }
		@Override public boolean Smartcard_isSmartcardInserted(long token, RemotePritanexException ex) { return false; }
		@Override public boolean Smartcard_isSAMAvailable(long token, RemotePritanexException ex) { return false; }
		@Override public boolean Smartcard_isValid(long token, String slot, RemotePritanexException ex) { return false; }
		@Override public PritanexSmartcardSession Smartcard_startSession(long token, RemotePritanexException ex) { return null; }
		@Override public PritanexSmartcardSession Smartcard_startSession_v2(long token, String slot, RemotePritanexException ex) { return null; }
		@Override public PritanexSmartcardSession Smartcard_startSession_v3(long token, String identifier, RemotePritanexException ex) { return null; }
		@Override public void PritanexSmartcard_stopSession(long token, RemotePritanexException ex, PritanexSmartcardSession session) { }
		@Override public PritanexResponseAPDU Smartcard_exchangeAPDU(long token, RemotePritanexException ex, PritanexSmartcardSession session, PritanexAPDU apdu) { return null; }
		@Override public void PritanexSmartcard_exchangePPS(long token, RemotePritanexException ex, PritanexSmartcardSession session, int ppsV) { }
		@Override public boolean Smartcard_isSmartcardSupported(long token) { return false; }
		@Override public byte[] PritanexUHF_readTagData(int bank, int startAddress, int lenWords, int password, long token, RemotePritanexException ex) { return null; }
		@Override public void PritanexUHF_writeTagData(int bank, int startAddress, byte[] data, int password, long token, RemotePritanexException ex) { }
		@Override public PritanexProxcardDataType[] PritanexUHF_readTagMultiple(long token, RemotePritanexException ex, byte method, int bank, int startAddress, int lenWords, byte[] targetIDs, boolean passwordMatch) { return null; }
		@Override public PritanexProxcardDataType[] PritanexUHF_readTagMultiple_v2(long token, RemotePritanexException ex, byte method, int bank, int startAddress, int lenWords, byte[] targetIDs, boolean passwordMatch, int xORLimit) { return null; }
		@Override public PritanexProxcardDataType[] PritanexUHF_readMultipleTagData(long token, RemotePritanexException ex, int antennaID, int command, int identifier, int identifierLength, int offset, byte memoryMap, int count, int wordCount, byte[] data, boolean passwordMatch) { return null; }
		@Override public int PritanexUtil_decodeJPEG2k_v2(long token, byte[] data, int offset, int maxWidth, RemotePritanexException ex) { return 0; }
		@Override public byte[] PritanexUtil_fetchJPEG2k_v2(long token, int column, RemotePritanexException ex) { return null; }
		@Override public void PritanexUtil_beep(long token, RemotePritanexException ex) { }
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
