/*
 * Gives apps one shared object for ISO 14443A contactless card operations carried out by the
 * remote service. Each method sends a new RemotePritanexException holder and the
 * Pritanex.getToken() value with its service call, turns a dead service into
 * PritanexNoExclusiveAccessException (false for the support query) and any other RemoteException
 * into PritanexNotOpenException, and runs the holder's throws checks afterwards. The class stores
 * nothing between calls; anything a later call needs, such as the picc bytes for selectPICC, comes
 * from the caller.
 */
package com.pritanex;

public class PritanexISO14443A {
		
		static PritanexISO14443A instance = new PritanexISO14443A();

		private PritanexISO14443A() {
		}

		public static PritanexISO14443A getInstance() {
			return instance;
		}
		
		
		/**
		 * A dead service gives false; other binder failures throw the unchecked
		 * PritanexNotOpenException.
		 */
		public boolean isPritanexISO14443ASupported() {
				
			try {
				return PritanexRemote.getServiceAPI().PritanexISO14443A_isPritanexISO14443ASupported(Pritanex.getToken());
			} catch (android.os.DeadObjectException dead) {
				return false;
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
		}
		
		/**
		 * Checks only access, connection, support and busy, so no card-in-field or IO error is
		 * raised here; the returned array is whatever the service gave.
		 */
		public byte[] findPICC() throws PritanexNotConnectedException,
				PritanexFunctionNotSupportedException, PritanexBusyException, PritanexNoExclusiveAccessException {
	
			byte[] ret = null;

			RemotePritanexException remote = new RemotePritanexException();
			try {
				ret = PritanexRemote.getServiceAPI().PritanexISO14443A_findPICC(Pritanex.getToken(), remote);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexBusyException();
			return ret;

		}
		
		/**
		 * ret starts at 0 but is returned only after the call succeeds and every check passes;
		 * here not-supported is checked before not-connected.
		 */
		public int selectPICC(byte[] picc) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
		    PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException {
			   
			int ret = 0;
			RemotePritanexException remote = new RemotePritanexException();
			
			try {
				ret = PritanexRemote.getServiceAPI().PritanexISO14443A_selectPICC(Pritanex.getToken(), remote, picc);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexProxcardNoCardInFieldException();
			remote.throwsPritanexIOException();
			return ret;
		}


		
		/**
		 * Sends buf and returns the service's reply bytes; the service call takes buf after the
		 * holder.
		 */
		public byte[] exchangeData(byte[] buf) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
		    PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException {
			   
			byte[] ret = null;
			RemotePritanexException remote = new RemotePritanexException();
			
			try {
				ret = PritanexRemote.getServiceAPI().PritanexISO14443A_exchangeData(Pritanex.getToken(), remote, buf);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();			
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexProxcardNoCardInFieldException();
			remote.throwsPritanexIOException();
			return ret;
		}


		
		/**
		 * The IO error is checked before the card-in-field error here, the reverse of selectPICC
		 * and exchangeData.
		 */
		public void deselectPICC() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
		    PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
			   

			RemotePritanexException remote = new RemotePritanexException();
			
			try {
				PritanexRemote.getServiceAPI().PritanexISO14443A_deselectPICC(Pritanex.getToken(), remote);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexIOException();
			remote.throwsPritanexProxcardNoCardInFieldException();
		}
		
		/**
		 * Checks only access, support, connection and busy, in that order, with no card or IO
		 * check.
		 */
		public void powerdown() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
		PritanexBusyException, PritanexNoExclusiveAccessException {
		
	
			RemotePritanexException remote = new RemotePritanexException();
			
			try {
				PritanexRemote.getServiceAPI().PritanexISO14443A_powerdown(Pritanex.getToken(), remote);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexBusyException();
		}
	
}
