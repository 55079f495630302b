package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * 
 * Provides access to a Proxcard reader integrated in the Pritanex.
 *
 */
public class PritanexProxcard {

	/**
	 * Type specifiers used to indicate the type of proxcard that was scanned.
	 *
	 */
	public static final class TYPE {

		/**
		 * Indicates that the type is unknown.
		 */
		public final static int UNKNOWN = -1;

		/**
		 * Proxcard of type iCLASS.
		 */
		public final static int ICLASS = 0;

		/**
		 * Proxcard of type ISO14443a Mifare.
		 */
		public final static int MIFARE = 1;
		
		/**
		 * Proxcard of type ISO14443a Mifare 4K.
		 */
		public final static int MIFARE4K = 2;
		
		/**
		 * Proxcard of type ISO14443a Mifare UltraLight.
		 */
		public final static int MIFAREUL = 3;

		/**
		 * Proxcard of type Mifare Proxcard.
		 */
		public final static int MIFAREPROX = 4;

		/**
		 * Proxcard of type SLE55RXX.
		 */
		public final static int SLE55RXX = 5;

		/**
		 * Proxcard of type SLE66CL160S.
		 */
		public final static int SLE66CL160S = 6;

		/**
		 * Proxcard of type ICODE.
		 */
		public final static int ICODE = 7;

		/**
		 * Proxcard of type ICODE SLI.
		 */
		public final static int ICODESLI = 8;

		/**
		 * Proxcard of type Tag-it.
		 */
		public final static int TAGIT = 9;

		/**
		 * Proxcard of type Tag-it HF-I.
		 */
		public final static int TAGITHFI = 10;

		/**
		 * Proxcard of type ICODE EPC.
		 */
		public final static int ICODEEPC = 11;

		/**
		 * ICODEUID Proxcard.
		 */
		public final static int ICODEUID = 12;

		/**
		 * Proxcard of type ISO15693.
		 */
		public final static int ISO15693 = 13;

		/**
		 * Proxcard of type ISO15693.
		 */
		public final static int LRI512 = 14;

		/**
		 * Proxcard of type ISO15693.
		 */
		public final static int SRF55VXXP = 15;

		/**
		 * Proxcard of type ISO15693.
		 */
		public final static int SRF55VXXS = 16;

		/**
		 * Proxcard of type Tempsense.
		 */
		public final static int TEMPSENSE = 17;

		/**
		 * Proxcard of type SR176.
		 */
		public final static int SR176 = 18;

		/**
		 * Proxcard of type FELICA.
		 */
		public final static int FELICA = 19;

		/**
		 * Proxcard of type EM4X02.
		 */
		public final static int EM4X02 = 20;

		/**
		 * Proxcard of type EM4X05.
		 */
		public final static int EM4X05 = 21;

		/**
		 * Proxcard of type EM4X50.
		 */
		public final static int EM4X50 = 22;

		/**
		 * Proxcard of type HITAG1.
		 */
		public final static int HITAG1 = 23;

		/**
		 * Proxcard of type HITAG2.
		 */
		public final static int HITAG2 = 24;

		/**
		 * Proxcard of type Q5.
		 */
		public final static int Q5 = 25;
		
		/**
		 * Proxcard of type HID Prox.
		 */
		public final static int HIDPROX = 26;

		/**
		 * Proxcard of type ISO14443a.
		 */
		public final static int ISO14443A = 27;

		/**
		 * Proxcard of type ISO14443b.
		 */
		public final static int ISO14443B = 28;

		/**
		 * Proxcard of type ISO14443c.
		 */
		public final static int ISO14443C = 29;

		/**
		 * Proxcard of type iCLASS ProgrammedID.
		 */
		public final static int ICLASS_PROGRAMMED_ID = 30;

		/**
		 * Proxcard of type TI RFID.
		 */
		public final static int TI_RFID = 31;

		/**
		 * Proxcard of type UHF.
		 */
		public final static int UHF = 32;

		/**
		 * Proxcard of type DESFire.
		 */
		public final static int DESFIRE = 33;

		/**
		 * Proxcard of type HDX.
		 */
		public final static int HDX = 34;

		/**
		 * Proxcard of type FDX-B.
		 */
		public final static int FDXB = 35;
		
		/**
		 * Proxcard of type Gallagher Proximity LF.
		 */
		public final static int GALLAGHER = 38;

		private TYPE() {
		}

		/**
		 * Returns a string version of the specified type.
		 * 
		 * @param type
		 *            The type to return as a string.
		 * 
		 * @return A human readable string of the supplied type.
		 */
		public final static String getString(int type) {
			// Values 36 and 37 have no constant and fall to the default, as do -1 and any code the
			// service adds later, so the result is never null.
			switch (type) {
			case ICLASS:
				return "iCLASS";
			case MIFARE:
				return "Mifare";
			case MIFARE4K:
				return "Mifare 4k";
			case MIFAREUL:
				return "Mifare UL";
			case MIFAREPROX:
				return "Mifare Prox";
			case SLE55RXX:
				return "SLE55RXX";
			case SLE66CL160S:
				return "SLE66CL160S";
			case ICODE:
				return "ICODE";
			case ICODESLI:
				return "ICODESLI";
			case TAGIT:
				return "TAGIT";
			case TAGITHFI:
				return "TAGITHFI";
			case ICODEEPC:
				return "ICODEEPC";
			case ICODEUID:
				return "ICODEUID";
			case ISO15693:
				return "ISO15693";
			case LRI512:
				return "LRI512";
			case SRF55VXXP:
				return "SRF55VXXP";
			case SRF55VXXS:
				return "SRF55VXXS";
			case TEMPSENSE:
				return "TEMPSENSE";
			case SR176:
				return "SR176";
			case FELICA:
				return "FELICA";
			case EM4X02:
				return "EM4X02";
			case EM4X05:
				return "EM4X05";
			case EM4X50:
				return "EM4X50";
			case HITAG1:
				return "HITAG1";
			case HITAG2:
				return "HITAG2";
			case Q5:
				return "Q5";
			case HIDPROX:
				return "HIDPROX";
			case ISO14443A:
				return "ISO14443A";
			case ISO14443B:
				return "ISO14443B";
			case ISO14443C:
				return "ISO14443C";
			case ICLASS_PROGRAMMED_ID:
				return "ICLASS_PROGRAMMED_ID";
			case TI_RFID:
				return "TI_RFID";
			case UHF:
				return "UHF";
			case DESFIRE:
				return "DESFIRE";
			case HDX:
				return "HDX";
			case FDXB:
				// Display strings do not always match constant names, so "FDX-B" and "Gallagher
				// LF" must not be used to look a type back up.
				return "FDX-B";
			case GALLAGHER:
				return "Gallagher LF";
			default:
				return "UNKNOWN";
			}
		}
	};

	/**
	 * Built eagerly at class load, so getInstance never returns null and needs no locking.
	 */
	private static PritanexProxcard instance = new PritanexProxcard();
	/**
	 * Static, so listeners are shared by every caller and outlive any single connection to the
	 * service.
	 */
	private static EventListenerList<PritanexProxcardListener> eventListeners = new EventListenerList<PritanexProxcardListener>();

	private PritanexProxcard() {
	}

	/**
	 * Returns the shared Pritanex Proxcard object.
	 * 
	 * @return The single PritanexProxcard instance.
	 */
	public static PritanexProxcard getInstance() {
		return instance;
	}

	/**
	 * Starts or stops scanning for proxcards.
	 * 
	 * @param startScanningCards
	 *            If true, start scanning proxcards otherwise stop the current
	 *            scanning.
	 * 
	 * @exception PritanexNotOpenException
	 *                Thrown if not connected in any way, shape or form to the
	 *                Pritanex.
	 * @exception PritanexFunctionNotSupportedException
	 *                Thrown if the function is not supported by this Pritanex.
	 * @exception PritanexNotConnectedException
	 *                Thrown if the Pritanex is denoted as not being connected.
	 * @exception PritanexBusyException
	 *                Thrown if another command is currently being processed.
	 */
	public void trigger(boolean startScanningCards) throws PritanexFunctionNotSupportedException,
			PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {

		// The service reports its own failures by filling this holder rather than throwing across
		// the binder; it is checked only after the call returns.
		RemotePritanexException remoteException = new RemotePritanexException();

		try {
			// getServiceAPI throws if called on the main thread and may block up to ten seconds
			// waiting for the service to bind.
			PritanexRemote.getServiceAPI().PritanexProxcard_trigger(Pritanex.getToken(), remoteException,
					startScanningCards);
		} catch (DeadObjectException e) {
			// A dead binder means the service process went away; here it is reported as lost
			// exclusive access rather than as a closed connection.
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			// PritanexNotOpenException is not declared on this method, so it must be unchecked to
			// pass through.
			throw new PritanexNotOpenException();
		}

		// Order matters: only the first recorded condition is raised, so exclusive access is
		// checked before support, connection and busy state.
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	/**
	 * Adds a proxcard listener.
	 * 
	 * @param listener
	 *            Listener to be added.
	 */
	public void addEventListener(PritanexProxcardListener listener) {
		eventListeners.addListener(listener);
	}

	/**
	 * Removes a proxcard listener.
	 * 
	 * @param listener
	 *            Listener to be removed.
	 */
	public void removeEventListener(PritanexProxcardListener listener) {
		eventListeners.removeListener(listener);
	}

	/**
	 * Send proxcard triggered event to all registered listeners.
	 */
	static void dispatchProxcardTriggeredEvent() {

		// Dispatch is reached from the binder callback in PritanexRemote, so listeners run on
		// whatever thread the shared list delivers on, not necessarily the main thread.
		eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {
			public void run(PritanexProxcardListener listener) {
				listener.proxcardScanTriggerEvent();
			}
		});
	}

	/**
	 * Send Proxcard scanned event to all registered listeners.
	 * 
	 * @param uid
	 *            Proxcard unique id.
	 * @param type
	 *            Proxcard type.
	 */
	static void dispatchProxcardScannedEvent(final byte[] uid, final int type) {

		// The uid array is handed to every listener as it came from the service, so a listener
		// that changes it changes what later listeners see.
		eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {
			public void run(PritanexProxcardListener listener) {
				listener.proxcardScannedEvent(uid, type);
			}
		});
	}

	/**
	 * Send proxcard scanner timed out event to all registered listeners.
	 */
	static void dispatchProxcardTimeoutEvent() {

		eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {
			public void run(PritanexProxcardListener listener) {
				listener.proxcardScanTimeoutEvent();
			}
		});
	}

	/**
	 * Send proxcard scanning stopped event to all registered listeners.
	 */
	static void dispatchProxcardStoppedEvent() {

		eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {
			public void run(PritanexProxcardListener listener) {
				listener.proxcardScanningStopped();
			}
		});
	}

	/**
	 * Reports to the caller if a proxcard reader is supported.
	 * 
	 * @return true if a proxcard reader is supported.
	 */
	public boolean isProxcardSupported() {

		try {
			// Unlike the other calls, this one has no error holder, so service-side conditions
			// cannot be reported here.
			return PritanexRemote.getServiceAPI().Proxcard_isProxcardSupported(Pritanex.getToken());
		} catch (DeadObjectException e) {
			// A dead service is read as "not supported" instead of an error, so callers can probe
			// without catching.
			return false;
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
	}

	/**
	 * Formats the supplied proxcard data as a string using the Pritanex service.
	 * 
	 * @param uid
	 *            Proxcard data to format.
	 * 
	 * @return The formatted string.
	 */
	public final String formatAsString(final byte[] uid) throws PritanexNotConnectedException,
			PritanexNoExclusiveAccessException {

		RemotePritanexException remoteException = new RemotePritanexException();
		String formatted;

		try {
			// The uid is passed through without checks; what an empty or null array yields is left
			// to the service.
			formatted = PritanexRemote.getServiceAPI().Proxcard_formatAsString(Pritanex.getToken(),
					remoteException, uid);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}

		// Only exclusive access and connection are checked, in that order; formatted is returned only if
		// neither was recorded.
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexNotConnectedException();

		return formatted;
	}

}
