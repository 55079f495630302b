/*
 * Forwards smartcard requests from a single shared instance to the remote service API, passing the
 * client token from Pritanex.getToken() with every call. Each checked call hands the service a
 * fresh RemotePritanexException holder, and after the call returns the holder is queried in a
 * fixed order so that errors reported by the service surface as checked exceptions. A binder
 * DeadObjectException becomes PritanexNoExclusiveAccessException, and any other RemoteException
 * becomes PritanexNotOpenException. A session returned by startSession_v3 (or its deprecated
 * forms) is the handle passed to exchangeAPDU, exchangePPS and stopSession. Insert and remove
 * events reach listeners through one static list that the package-private dispatch methods drive.
 */
package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Class utilizing the smartcard functionality in the Pritanex.
 */
public final class PritanexSmartcard{
	
	/**
	 * Created eagerly, and the listener list is static, so every caller of getInstance shares the
	 * same registrations.
	 */
	private static final PritanexSmartcard instance = new PritanexSmartcard();
	/**
	 * @deprecated
	 */
	@Deprecated
	public static enum Slot{
		PRIMARY_SLOT(0),
		SAM_SLOT(1);

		private byte m_value;
		private Slot(int value){
			m_value = (byte)value;
		}
		
		/**
		 * Package-private; the session methods in this class send the constant's name through
		 * toString(), not this byte.
		 */
		byte getValue(){
			return m_value;
		}
	}
	
	/**
	 * The constants differ in name from Slot (PRIMARY_SAM rather than SAM_SLOT), so a Slot name
	 * and an InterfaceID name are not the same string when sent to the service.
	 */
	public static enum InterfaceID{
		PRIMARY_SLOT(0),
		PRIMARY_SAM(1);
		private byte m_value;
		private InterfaceID(int value){
			m_value = (byte)value;
		}
		
		byte getValue(){
			return m_value;
		}
	}
	
	/**
	 * Static and final, so all registrations live for the process until reset() empties the list.
	 */
	private final static EventListenerList<PritanexSmartcardListener> smartcardEventHandlers = new EventListenerList<PritanexSmartcardListener>();

	/**
	 * Removes every registered listener at once; package-private, so only code in this package can
	 * call it.
	 */
	static void reset(){
		smartcardEventHandlers.clear();
	}

	/**
	 * Package-private trigger that calls smartcardInsertedEvent on the registered listeners
	 * through the list's dispatchEvent.
	 */
	static void dispatchInsertedEvent(){
		smartcardEventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexSmartcardListener>(){
			@Override
			public void run(PritanexSmartcardListener listener) {
				listener.smartcardInsertedEvent();
			}
		});
	}

	/**
	 * The counterpart of dispatchInsertedEvent, calling smartcardRemovedEvent instead.
	 */
	static void dispatchRemovedEvent(){
		smartcardEventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexSmartcardListener>(){
			@Override
			public void run(PritanexSmartcardListener listener) {
				listener.smartcardRemovedEvent();
			}
		});
	}
	
	private PritanexSmartcard(){}

	public static PritanexSmartcard getInstance(){
		return instance;
	}
	
	/**
	 * Adding and removing go straight to the static list, so registering through this instance is
	 * global.
	 */
	public void addEventListener(PritanexSmartcardListener listener) {
		smartcardEventHandlers.addListener(listener);
	}
	
	public void removeEventListener(PritanexSmartcardListener listener) {
		smartcardEventHandlers.removeListener(listener);
	}
	
	/**
	 * Detects if a smartcard is inserted in the Grabbas smartcard slot.
	 * @return true if smartcard is inserted
	 * @throws PritanexNotConnectedException
	 * @throws PritanexNoExclusiveAccessException 
	 */
	public boolean isSmartcardInserted() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException{
		// Out-parameter that the service fills with any error; it is only read after the remote
		// call returns.
		RemotePritanexException ex = new RemotePritanexException();
		boolean result = false;
		try{
			result = PritanexRemote.getServiceAPI().Smartcard_isSmartcardInserted(Pritanex.getToken(), ex);
		} catch (DeadObjectException e){
			// DeadObjectException subclasses RemoteException, so it must be caught ahead of the
			// generic branch or it would turn into PritanexNotOpenException.
			throw new PritanexNoExclusiveAccessException();
		}catch (RemoteException e) {
			// PritanexNotOpenException is thrown without being declared, so it has to be an
			// unchecked exception.
			throw new PritanexNotOpenException();
		}
		// Only one exception can escape, so when the holder records more than one error, the first
		// check in this order decides which is thrown.
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		return result;
	}


	/**
	 * Detects if a SAM module is Available in the Pritanex.
	 * @return true if a SAM module is inserted
	 * @throws PritanexNotConnectedException
	 * @throws PritanexNoExclusiveAccessException 
	 */
	public boolean isSAMAvailable() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException {
		RemotePritanexException ex = new RemotePritanexException();
		boolean result = false;
		try {
			result = PritanexRemote.getServiceAPI().Smartcard_isSAMAvailable(Pritanex.getToken(), ex);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		return result;
	}
	


	/**
	 * Indicates if the inserted card is still a valid card.
	 * @param slot
	 * @return true if card is valid
	 * @throws PritanexNoExclusiveAccessException 
	 */
	public boolean isValid(InterfaceID slot) throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		RemotePritanexException ex = new RemotePritanexException();
		boolean result = false;
		try {
			// toString() on an enum without an override gives its constant name, so
			// InterfaceID.PRIMARY_SAM is sent as "PRIMARY_SAM", not as its byte value 1.
			result = PritanexRemote.getServiceAPI().Smartcard_isValid(Pritanex.getToken(), slot.toString(), ex);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		return result;
	}
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public PritanexSmartcardSession startSession() throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException{
		// The deprecated form takes no slot argument and leaves the service to choose the
		// interface.
		RemotePritanexException ex = new RemotePritanexException();
		PritanexSmartcardSession result = null;
		try{
			result = PritanexRemote.getServiceAPI().Smartcard_startSession(Pritanex.getToken(), ex);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// The session-start checks share this order: access, connection, support, I/O, no card,
		// card error, busy.
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexIOException();
		ex.throwsPritanexSmartcardNoCardPresentException();
		ex.throwsPritanexSmartcardException();
		ex.throwsPritanexBusyException();
		return result;
	}

	/**
	 * @param slot specifies which interface that has the smartcard inserted
	 * @return a new session that should be passed to all the getters, methods and setters below
	 * @throws PritanexIOException
	 * @throws PritanexNotConnectedException
	 * @throws PritanexFunctionNotSupportedException
	 * @throws PritanexSmartcardException
	 * @throws PritanexSmartcardNoCardPresentException
	 * @throws PritanexBusyException
	 * @deprecated
	 */
	@Deprecated
	public PritanexSmartcardSession startSession_v2(Slot slot) throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException {
		RemotePritanexException ex = new RemotePritanexException();
		PritanexSmartcardSession result = null;
		try{
			// Sends the Slot constant name, for example "SAM_SLOT" for the second slot.
			result = PritanexRemote.getServiceAPI().Smartcard_startSession_v2(Pritanex.getToken(), slot.toString(), ex);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexIOException();
		ex.throwsPritanexSmartcardNoCardPresentException();
		ex.throwsPritanexSmartcardException();
		ex.throwsPritanexBusyException();
		return result;
	}
	
	/**
	 * @param identifier specifies which interface that has the smartcard inserted
	 * @return a new session that should be passed to all the getters, methods and setters below
	 * @throws PritanexIOException
	 * @throws PritanexNotConnectedException
	 * @throws PritanexFunctionNotSupportedException
	 * @throws PritanexSmartcardException
	 * @throws PritanexSmartcardNoCardPresentException
	 * @throws PritanexBusyException
	 */
	public PritanexSmartcardSession startSession_v3(InterfaceID identifier) throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException {
		RemotePritanexException ex = new RemotePritanexException();
		PritanexSmartcardSession result = null;
		try{
			// Sends the InterfaceID constant name, so PRIMARY_SLOT goes across as "PRIMARY_SLOT".
			result = PritanexRemote.getServiceAPI().Smartcard_startSession_v3(Pritanex.getToken(), identifier.toString(), ex);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexIOException();
		ex.throwsPritanexSmartcardNoCardPresentException();
		ex.throwsPritanexSmartcardException();
		ex.throwsPritanexBusyException();
		return result;
	}
	
	
	/**
	 * The error holder goes before the session in this call's arguments, the reverse of the start
	 * calls, where the identifier comes before it.
	 */
	public void stopSession(PritanexSmartcardSession session) throws PritanexNoExclusiveAccessException, PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexIOException, PritanexBusyException{
		RemotePritanexException ex = new RemotePritanexException();
		try {
			// The session object crosses to the service through its Parcelable form, so only the
			// fields that PritanexSmartcardSession writes reach the service.
			PritanexRemote.getServiceAPI().PritanexSmartcard_stopSession(Pritanex.getToken(), ex, session);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexIOException();
		ex.throwsPritanexBusyException();
	}
	
	
	/**
	 * Sends the session and the command APDU to the service and returns the service's
	 * PritanexResponseAPDU once every error check has passed.
	 */
	public PritanexResponseAPDU exchangeAPDU(PritanexSmartcardSession session, PritanexAPDU apdu) throws PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException{
		RemotePritanexException ex = new RemotePritanexException();
		PritanexResponseAPDU result = null;
		try {
			result = PritanexRemote.getServiceAPI().Smartcard_exchangeAPDU(Pritanex.getToken(), ex, session, apdu);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// The check order here differs from the start calls: the no-card and card-error checks
		// come before the I/O and connection checks.
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexSmartcardNoCardPresentException();
		ex.throwsPritanexSmartcardException();
		ex.throwsPritanexIOException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexBusyException();
		return result;
	}
	
	public void exchangePPS(PritanexSmartcardSession session, int ppsV) throws PritanexFunctionNotSupportedException, PritanexSmartcardNoCardPresentException, PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		RemotePritanexException ex = new RemotePritanexException();
		try{
			// ppsV is passed on unchanged; this method does no range check on it.
			PritanexRemote.getServiceAPI().PritanexSmartcard_exchangePPS(Pritanex.getToken(), ex, session, ppsV);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e){
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexSmartcardNoCardPresentException();
		ex.throwsPritanexSmartcardException();
		ex.throwsPritanexIOException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexBusyException();
	}
	
	
	/**
	 * True if this device has a smartcard interface
	 * @return true if smartcards are supported, false also when the service connection is dead
	 */
	public boolean isSmartcardSupported(){
		// Takes no error holder, so the only failure paths are the remote exceptions below.
		boolean result = false;
		try {
			// A dead service connection is swallowed by the empty catch, which leaves result at
			// false, so the method reports no support instead of throwing.
			result = PritanexRemote.getServiceAPI().Smartcard_isSmartcardSupported(Pritanex.getToken());
		} catch (DeadObjectException e){
		} catch (RemoteException e) {
			// Any other remote failure still throws the unchecked PritanexNotOpenException.
			throw new PritanexNotOpenException();
		}
		return result;
	}
}
