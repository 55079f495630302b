package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Pritanex contactless payment card scanning.
 *
 */
public class PritanexContactlessPayment {

	/**
	 * Single instance, with listeners held in a static list shared by every caller.
	 */
	private static final PritanexContactlessPayment instance = new PritanexContactlessPayment();
	private static final EventListenerList<PritanexContactlessPaymentListener> eventHandlers = new EventListenerList<PritanexContactlessPaymentListener>();

	static void dispatchTriggeredEvent()
	{
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexContactlessPaymentListener>(){
			@Override
			public void run(PritanexContactlessPaymentListener eventListener) {
				eventListener.paymentCardScanTriggerEvent();
			}			
		});
	}

	/**
	 * Arguments are captured by the runner and passed unchanged to every registered listener.
	 */
	static void dispatchScannedEvent(final byte[] pan, final byte[] cardID, final boolean issuerIdentificationNumberIssuerConfigured, final int issuerIdentificationNumberType) {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexContactlessPaymentListener>() {
			@Override
			public void run(PritanexContactlessPaymentListener eventListener) {
				eventListener.paymentCardScannedEvent(pan, cardID,
                        issuerIdentificationNumberIssuerConfigured,
                        issuerIdentificationNumberType);
			}			
		});
		
	}

	static void dispatchTimeoutEvent() {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexContactlessPaymentListener>() {
			@Override
			public void run(PritanexContactlessPaymentListener eventListener) {
				eventListener.paymentCardScanTimeoutEvent();
			}			
		});	
	}

	static void dispatchStoppedEvent() {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexContactlessPaymentListener>() {
			@Override
			public void run(PritanexContactlessPaymentListener eventListener) {
				eventListener.paymentCardScanningStopped();
			}
		});
	
	}

	// I am a singleton
	private PritanexContactlessPayment() {
	}

	public static PritanexContactlessPayment getInstance() {
		return instance;
	}

	/**
	 * Check if contactless payment card scanning is possible
	 * @return true if contactless payment cards scanning can be used
	 */
	public boolean isPritanexContactlessPaymentsSupported() {		
		try
		{
			// A dead binder reports "not supported" instead of throwing. Any other remote failure
			// is reported as not opened.
			return PritanexRemote.getServiceAPI().PritanexContactlessPayment_isPritanexContactlessPaymentsSupported(Pritanex.getToken());
		}
		catch (DeadObjectException e)
		{
			// the remote binder does not exist anymore
			return false;
		}
		catch (RemoteException e)
		{
			throw new PritanexNotOpenException();
		}		
	}

	/**
	 * Add a listener for contactless payment card scanning events
	 * @param eventListener
	 */
	public void addEventListener(PritanexContactlessPaymentListener eventListener) {
		eventHandlers.addListener(eventListener);
	}

	/**
	 * Remove a listener for contactless payment card scanning events
	 * @param eventListener
	 */
	public void removeEventListener(PritanexContactlessPaymentListener eventListener) {
		eventHandlers.removeListener(eventListener);
	}

	/**
	 * Activates or Deactivates scanning for Payment Cards.
	 *
	 * @param activate set true to activate contactless payment card scanning, false to deactivate it
	 */
	public void trigger(boolean activate) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		// Collects the error the service reports. It is checked only after the call returns, by
		// the throws calls below.
		RemotePritanexException ex = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().PritanexContactlessPayment_trigger(Pritanex.getToken(), ex, activate);		
		}
		catch (DeadObjectException e)
		{
			// A dead binder during an operation is reported as loss of exclusive access.
			throw new PritanexNoExclusiveAccessException();
		}
		catch (RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		// These calls run in order, so if several errors were recorded, the first one checked is
		// the one thrown.
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexBusyException();					
	}

    /**
     * Returns the track 2 data.
     *
     * @return the track 2 data
     *
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexIOException
     * @throws PritanexNotConnectedException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexBusyException
     * @throws PritanexNoExclusiveAccessException
     */
    public byte[] getTrack2Data() throws PritanexFunctionNotSupportedException, PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
		byte[] ret = null;
		RemotePritanexException ex = new RemotePritanexException();
		try
		{
			ret = PritanexRemote.getServiceAPI().PritanexContactlessPayment_getTrack2Data(Pritanex.getToken(), ex);
		}
		catch (DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch (RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexBusyException();	
		ex.throwsPritanexIOException();
		return ret;
    }
}
