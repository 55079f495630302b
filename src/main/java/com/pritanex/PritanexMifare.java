package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Provides access to mifare features of the pritanex driver
 */
public class PritanexMifare {
	/**
	 * Eager, package-visible singleton with no listeners.
	 */
	static PritanexMifare instance = new PritanexMifare();

	/**
	 * Private use hidden
	 */
	private PritanexMifare() {
		//privately constructed singleton
	}

	/**
	 * get singleton instance of PritanexMifare
	 */
	public static PritanexMifare getInstance() {
		return instance;
	}

	/**
	 * Finds if the Pritanex mifare reader is supported<br/>
	 * Must call Pritanex open before calling using.
	 * @return true if the mifare reader is supported
	 * @throws PritanexNotOpenException if you have not called Pritanex open
	 */
	public boolean isPritanexMifareSupported() {
		try {
			// A dead service reports unsupported, and any other remote failure is treated as the
			// driver not being open.
			return PritanexRemote.getServiceAPI().PritanexMifare_isSupported(Pritanex.getToken());
		} catch (DeadObjectException e) {
			return false;
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}

	}

	/**
	 * Loads the key into the security reader key memory
	 * @param useEndKeyMem the end key memory to use 1 or 0
	 * @param keyMemId the id to give the key memory location
	 * @param keyValue the key based on the type value and mem id above
	 * @throws PritanexBusyException if the device is currently busy
	 * @throws PritanexFunctionNotSupportedException if ProxCard module not present
	 * @throws PritanexNotConnectedException if Pritanex has not been connected
	 * @throws PritanexIOException if an I/O error occurred while communicating with Pritanex
	 * @throws PritanexNoExclusiveAccessException if this application has not acquired exclusive access to Pritanex.
	 */
	public void loadKey(boolean useEndKeyMem, byte[] keyMemId, byte[] keyValue) throws PritanexNotConnectedException,
			PritanexFunctionNotSupportedException, PritanexBusyException,
			PritanexIOException, PritanexNoExclusiveAccessException {
		// The holder receives errors from the service; the calls below rethrow them in the order
		// listed.
		RemotePritanexException exception = new RemotePritanexException();
		try {
			// Unlike most service calls, the token and error holder come last in this argument
			// list.
			PritanexRemote.getServiceAPI().PritanexMifare_loadKey(useEndKeyMem, keyMemId, keyValue, Pritanex.getToken(), exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// Connection and support errors take priority over busy and IO errors when more than one
		// is set.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexIOException();
	}
	
	/**
	 * Try to select the card and load the UID
	 * @return the serial number of the card
	 * @throws PritanexNotConnectedException if Pritanex is not connected
	 * @throws PritanexBusyException if the device is currently busy
	 * @throws PritanexIOException if an I/O error occurred while communicating with Pritanex
	 * @throws PritanexProxcardNoCardInFieldException if no card has been presented to Pritanex
	 * @throws PritanexFunctionNotSupportedException if Pritanex does not support proxcard / mifare
	 * @throws PritanexNoExclusiveAccessException if this application has not acquired exclusive access to Pritanex.
	 */
	public byte[] mifareSelectCard() throws PritanexNotConnectedException, PritanexBusyException,
			PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {	
		// The holder collects service errors; these are checked before data is returned.
		RemotePritanexException exception = new RemotePritanexException();
		byte[] data;
		try {
			// A dead service is reported as lost exclusive access, and other remote errors as the
			// driver not being open.
			data = PritanexRemote.getServiceAPI().PritanexMifare_selectCard(Pritanex.getToken(), exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// The missing-card error is checked after busy and before IO, so a busy device hides the
		// absence of a card.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		exception.throwsPritanexIOException();
		// Whatever the service returned is passed back unchanged, and only after all error checks
		// pass.
		return data;
	}
	
	/**
	 * For testing the ISO14443-3 Mifare Random function
	 * 
	 * @param dataLen the number of bytes of random data to get from Mifare chip
	 * @param dataInterface the interface to test (UART, USB etc..)
	 * @param deviceHold Hold the device in non-running state (true no hold, false = hold card field on)
	 * @return the random data
	 * @throws PritanexNotConnectedException if Pritanex is not connected
	 * @throws PritanexBusyException if the device is currently busy
	 * @throws PritanexIOException if an I/O error occurred while communicating with Pritanex
	 * @throws PritanexProxcardNoCardInFieldException if no card has been presented to Pritanex
	 * @throws PritanexFunctionNotSupportedException if Pritanex does not support proxcard / mifare
	 * @throws PritanexNoExclusiveAccessException if this application has not acquired exclusive access to Pritanex.
	 */
	public byte[] mifareGetRandom(int dataLen, int dataInterface, boolean deviceHold)  throws PritanexNotConnectedException, PritanexBusyException,
			PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {	
		// The holder collects errors from the random-data request on the service side.
		RemotePritanexException exception = new RemotePritanexException();
		byte[] data;
		try {
			// dataLen, dataInterface and deviceHold are passed to the service unchecked.
			data = PritanexRemote.getServiceAPI().PritanexMifare_getRandom(dataLen, dataInterface, deviceHold, Pritanex.getToken(), exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// Errors are rethrown in the same order as mifareSelectCard.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		exception.throwsPritanexIOException();
		return data;
	}
	
	/**
	 * For testing the ISO14443-3 Mifare ReadBlock function
	 * 
	 * @param memType the memory type (Key, EEprom etc..)
	 * @param memNum the memory device (A0, D0, C0, A1, D1, C1 etc..)
	 * @param deviceHold Hold the device in non-running state (true no hold, false = hold card field on)
	 * @param startPresented Work with the startup cardpresent bit (true ignored, false = will only function if cardpresent bit is set in status)
	 * @return the data read from the block
	 * @throws PritanexNotConnectedException if Pritanex is not connected
	 * @throws PritanexBusyException if the device is currently busy
	 * @throws PritanexIOException if an I/O error occurred while communicating with Pritanex
	 * @throws PritanexProxcardNoCardInFieldException if no card has been presented to Pritanex
	 * @throws PritanexFunctionNotSupportedException if Pritanex does not support proxcard / mifare
	 * @throws PritanexNoExclusiveAccessException if this application has not acquired exclusive access to Pritanex.
	 */
	public byte[] mifareReadBlock(int memType, int memNum, boolean deviceHold, boolean startPresented)  throws PritanexNotConnectedException, PritanexBusyException,
			PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {	
		// The holder collects errors from the block read on the service side.
		RemotePritanexException exception = new RemotePritanexException();
		byte[] data;
		try {
			// memType and memNum are passed to the service without range checks.
			data = PritanexRemote.getServiceAPI().PritanexMifare_readBlock(memType, memNum, deviceHold, startPresented, Pritanex.getToken(), exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// The check order matches the other card operations, so callers see consistent priority.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		exception.throwsPritanexIOException();
		return data;
	}
	
	
	/**
	 * Mutually authenticates the reader and the card
	 * @param key the key used to authenticate
	 * @param uid the uid of the card 
	 * @param memNum the memory device (A0, D0, C0, A1, D1, C1 etc..)
	 * @param endKeyMem the EndKeymemory to use 0 or 1
	 * @throws PritanexNotConnectedException if Pritanex is not connected
	 * @throws PritanexBusyException if the device is currently busy
	 * @throws PritanexIOException if an I/O error occurred while communicating with Pritanex
	 * @throws PritanexProxcardNoCardInFieldException if no card has been presented to Pritanex
	 * @throws PritanexFunctionNotSupportedException if Pritanex does not support proxcard / mifare
	 * @throws PritanexNoExclusiveAccessException if this application has not acquired exclusive access to Pritanex.
	 */
	public void mifareMutualAuth(byte[] key, byte[] uid, int memNum, int endKeyMem) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException,
			PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {	
		// This returns nothing; a failed authentication shows up only as one of the exceptions
		// below.
		RemotePritanexException exception = new RemotePritanexException();
		try {
			// The key and uid arrays are passed straight to the service with no length checks
			// here.
			PritanexRemote.getServiceAPI().PritanexMifare_mutualAuth(key, uid, memNum, endKeyMem, Pritanex.getToken(), exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// Exclusive access is checked first, then connection, support, busy, card and IO.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		exception.throwsPritanexIOException();
	}

	/**
	 * Halts the card
	 * @throws PritanexNotConnectedException if Pritanex is not connected
	 * @throws PritanexBusyException if the device is currently busy
	 * @throws PritanexIOException if an I/O error occurred while communicating with Pritanex
	 * @throws PritanexProxcardNoCardInFieldException if no card has been presented to Pritanex
	 * @throws PritanexFunctionNotSupportedException if Pritanex does not support proxcard / mifare
	 * @throws PritanexNoExclusiveAccessException if this application has not acquired exclusive access to Pritanex.
	 */
	public void mifareHalt()  throws PritanexNotConnectedException, PritanexBusyException,
			PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {
		// The holder collects halt errors on the service side.
		RemotePritanexException exception = new RemotePritanexException();
		try {
			// A dead service is reported as lost exclusive access, matching every other call in
			// this class.
			PritanexRemote.getServiceAPI().PritanexMifare_halt(Pritanex.getToken(), exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// Even a halt can report a missing card, so callers must handle that error.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		exception.throwsPritanexIOException();
	}

	/**
	 * @param memNum the memory data device (D0, D1)
	 * @param data the data to write to the memory device
	 * @param deviceHold Hold the device in non-running state (true no hold, false = hold card field on)
	 * @param startPresented Work with the startup cardpresent bit (true ignored, false = will only function if cardpresent bit is set in status)
	 * @throws PritanexNotConnectedException if Pritanex is not connected
	 * @throws PritanexBusyException if the device is currently busy
	 * @throws PritanexIOException if an I/O error occurred while communicating with Pritanex
	 * @throws PritanexProxcardNoCardInFieldException if no card has been presented to Pritanex
	 * @throws PritanexFunctionNotSupportedException if Pritanex does not support proxcard / mifare
	 * @throws PritanexNoExclusiveAccessException if this application has not acquired exclusive access to Pritanex.
	 */
	public void mifareWriteBlock(int memNum, byte[] data, boolean deviceHold, boolean startPresented) 
			throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException,
			PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {
		// The holder collects write errors on the service side.
		RemotePritanexException exception = new RemotePritanexException();
		try {
			// The data array is passed unchanged, with no length check against the block size
			// here.
			PritanexRemote.getServiceAPI().PritanexMifare_writeBlock(memNum, data, deviceHold, startPresented, Pritanex.getToken(), exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		}
		catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// The order matches mifareReadBlock, so reads and writes fail the same way.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		exception.throwsPritanexIOException();
	}
	
	/**
	 * powerdown the PICC
	 */
	public void powerDown() throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		// Power down checks no IO or card errors, only the four below.
		RemotePritanexException exception = new RemotePritanexException();
		try { 
			PritanexRemote.getServiceAPI().PritanexMifare_powerDown(Pritanex.getToken(), exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// Busy is checked before support and connection here, which is a different order from the
		// other Mifare calls.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
	}
	
}
