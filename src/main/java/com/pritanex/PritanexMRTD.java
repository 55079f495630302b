package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Provides access to MRTD features of the pritanex driver
 */
public class PritanexMRTD {
	/**
	 * Created eagerly and package-visible; getInstance always returns this object.
	 */
	static PritanexMRTD instance = new PritanexMRTD();
	/**
	 * Shared by all callers, since the list is static.
	 */
	private static EventListenerList<PritanexMRTDProgressListener> eventListeners = new EventListenerList<PritanexMRTDProgressListener>();

	private PritanexMRTD() {
		//hidden constructor
	}

	/**
	 * get singleton instance of PritanexMRTD
	 */
	public static final PritanexMRTD getInstance() {
		return instance;
	}

	/**
	 * Finds if the Pritanex MRTD feature is supported<br/>
	 * Must call Pritanex open before calling using.
	 * @return true if the MRTD feature is supported
	 * @throws PritanexNotOpenException if you have not called Pritanex open
	 */
	public boolean isPritanexMRTDSupported() {
		try {
			// A dead service counts as unsupported, while other remote errors mean the driver is
			// not open.
			return PritanexRemote.getServiceAPI().PritanexMRTD_isPritanexMRTDSupported(Pritanex.getToken());
		} catch (DeadObjectException e) {
			return false;
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}

	}

	/**
	 * Adds a PritanexMrtdProgressListener to this object<br/>
	 * <strong>NOTE: you should always remove a listener object using
	 * removeEventListener when it is no longer required</strong>
	 */
	public void addEventListener(PritanexMRTDProgressListener listener) {
		eventListeners.addListener(listener);
	}

	/**
	 * Remove the PritanexMrtdProgressListener object from this object<br/>
	 * <strong>NOTE: you should always remove a listener object using
	 * removeEventListener when it is no longer required</strong>
	 */
	public void removeEventListener(PritanexMRTDProgressListener listener) {
		eventListeners.removeListener(listener);
	}

	/**
	 * Dispatches progress updates to any registered listeners
	 * @param percentage the current progress in percent
	 */
	static void progressUpdate(final int percentage) {
		eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexMRTDProgressListener>() {

			@Override
			public void run(PritanexMRTDProgressListener listener) {
				listener.progressUpdate(percentage);
				
			}
		});
	}
	/**
	 * Obtains the MRZ data accesed
	 * 
	 * @param mrz The machine readable zone string
	 * @param mode - type of passport based on MRZ: 0x01 in case MRZ is 2 lines only, 0x03 in case MRZ is 3 lines
	 * @return the data read from the document
	 */
	public static PritanexBerTlv getDataFromMRZ(final String mrz, final int mode) throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
		// Collects device errors from the remote call; they are rethrown only after the call
		// returns.
		RemotePritanexException exception = new RemotePritanexException();
		PritanexBerTlv data;
		try {
			// This is static yet still needs an open driver token, because Pritanex.getToken is
			// passed through.
			data = PritanexRemote.getServiceAPI().PritanexMRTD_getDataFromMRZ(Pritanex.getToken(), exception, mrz, mode);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// The checks run in order, so exclusive access failures take priority over IO and missing
		// card errors.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexIOException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		// Only reached when no stored error was thrown, so data is the service's result.
		return data;
	}
	
	/**
	 * powerdown the PICC
	 */
	public void powerdown() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		// Errors are rethrown in the same order as the other MRTD calls, without IO or card
		// checks.
		RemotePritanexException exception = new RemotePritanexException();
		try {
			PritanexRemote.getServiceAPI().PritanexMRTD_powerDown(Pritanex.getToken(), exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
	}
	
}
