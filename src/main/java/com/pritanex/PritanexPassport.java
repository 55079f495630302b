package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Passport look up features<br>
 * <strong>Note: this requires a RFID SDK Key to function</strong><br>
 *
 * @see Pritanex
 */
public class PritanexPassport {
	/**
	 * Eager singleton; getInstance always returns this instance.
	 */
	private static final PritanexPassport instance = new PritanexPassport();
	/**
	 * Static and shared by every user of PritanexPassport.
	 */
	private static final EventListenerList<PritanexPassportListener> eventHandlers = new EventListenerList<PritanexPassportListener>();

	private PritanexPassport() {
		//hidden
	}

	/**
	 * Package-level entry point that forwards the passport string to each registered listener.
	 */
	static void dispatchPassportReadEvent(final String passportData) {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexPassportListener>() {

			@Override
			public void run(PritanexPassportListener listener) {
				listener.passportReadEvent(passportData);
				
			}
		});
	}

	/**
	 * Get the singleton instance of PritanexPassport
	 */
	public static final PritanexPassport getInstance() {
		return instance;
	}

	/**
	 * Add an event listener for passport driver events
	 */
	public final void addEventListener(PritanexPassportListener listener) {
		eventHandlers.addListener(listener);
	}

	/**
	 * Remove an event listener for passport events
	 */
	public final void removeEventListener(PritanexPassportListener listener) {
		eventHandlers.removeListener(listener);
	}

	/**
	 * Finds if the Passport scanner is supported<br/>
	 * Must call Pritanex open before calling using.
	 * @return true if the device has an Passport scanner
	 * @throws PritanexNotOpenException if you have not called Pritanex open
	 */
	public final boolean isPassportSupported() {
		try {
			// A dead service is treated as unsupported rather than as an error.
			return PritanexRemote.getServiceAPI().Passport_isPassportSupported(Pritanex.getToken());
		} catch (DeadObjectException e) {
			return false;
		} catch (RemoteException e) {
			// Any other remote failure is reported as the driver not being open.
			throw new PritanexNotOpenException();
		}
	}
}
