/*
 * Exposes the iClass SE reader functions of the remote service to apps through one shared
 * instance. Each method builds a fresh RemotePritanexException holder, passes it with its
 * arguments and the Pritanex.getToken() value to the matching PritanexHIDiClassSE_ service method,
 * maps a dead service to PritanexNoExclusiveAccessException and any other RemoteException to
 * PritanexNotOpenException, then runs the holder's throws checks in a fixed order. Byte arrays
 * from the service are returned as given. The class holds no session state, so it does not itself
 * enforce that a card is selected or authenticated before block access.
 */
package com.pritanex;

public class PritanexHIDiClassSE {
		
		/**
		 * Created once when the class loads; package-visible and not final.
		 */
		static PritanexHIDiClassSE instance = new PritanexHIDiClassSE();

		private PritanexHIDiClassSE() {
		}

		public static PritanexHIDiClassSE getInstance() {
			return instance;
		}
		
		/**
		 * Returns false when the service process has died; any other RemoteException surfaces as
		 * the unchecked PritanexNotOpenException, since no throws clause is declared.
		 */
		public boolean isPritanexHIDiClassSESupported() {
			try {
				return PritanexRemote.getServiceAPI().PritanexHIDiClassSE_isPritanexHIDiClassSESupported(Pritanex.getToken());
			} catch (android.os.DeadObjectException dead) {
				return false;
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
		}
		
		/**
		 * write, loadpars and encryptionkey go to the service unchanged; loading a key is checked
		 * for access, connection, support, busy and IO errors, but not for a card in the field.
		 */
		public void loadKey(boolean write, byte[] loadpars, byte[] encryptionkey) throws PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException, PritanexNoExclusiveAccessException {


			RemotePritanexException remote = new RemotePritanexException();
			try {
				PritanexRemote.getServiceAPI().PritanexHIDiClassSE_loadKey(write,loadpars,encryptionkey, Pritanex.getToken(), remote);						
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			// Order matters when the holder carries several errors: the first check that applies
			// is the exception the caller receives.
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexIOException();
		}
		
		/**
		 * card_app_type and options pass through as plain ints; the returned bytes are whatever
		 * the service produced and reach the caller only after all six checks pass.
		 */
		public byte[] iClassSelect(int card_app_type, int options) throws PritanexNotConnectedException,
				PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException,
				PritanexIOException, PritanexNoExclusiveAccessException {

			byte[] ret = null;
			RemotePritanexException remote = new RemotePritanexException();
			try {
				ret = PritanexRemote.getServiceAPI().PritanexHIDiClassSE_iClassSelect(card_app_type, options, Pritanex.getToken(), remote);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexNotConnectedException();	
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexProxcardNoCardInFieldException();
			remote.throwsPritanexIOException();
			return ret;
		}
		
		/**
		 * Same three-argument shape as loadKey, but since it acts on a card it also checks for a
		 * missing card, after the busy check.
		 */
		public void iClassAuthenticate(boolean write, byte[] auth_par, byte[] encryptionkey) throws PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException {

			RemotePritanexException remote = new RemotePritanexException();
			try {
				PritanexRemote.getServiceAPI().PritanexHIDiClassSE_iClassAuthenticate(write, auth_par, encryptionkey, Pritanex.getToken(), remote);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexProxcardNoCardInFieldException();
			remote.throwsPritanexIOException();

		}
		
		/**
		 * ret stays null until the service call returns, and is handed back only if none of the
		 * six checks throws.
		 */
		public byte[] iClassReadBlock(int address) throws PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException {
	
			byte[] ret = null;

			RemotePritanexException remote = new RemotePritanexException();
			try {
				ret = PritanexRemote.getServiceAPI().PritanexHIDiClassSE_iClassReadBlock(address, Pritanex.getToken(), remote);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexProxcardNoCardInFieldException();
			remote.throwsPritanexIOException();
			return ret;

		}

		/**
		 * Same flow as iClassReadBlock but through the four-block service call; the result is
		 * returned whole, with no splitting into blocks here.
		 */
		public byte[] iClassRead4Block(int address) throws PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException {
	
			byte[] ret = null;

			RemotePritanexException remote = new RemotePritanexException();
			try {
				ret = PritanexRemote.getServiceAPI().PritanexHIDiClassSE_iClassRead4Block(address, Pritanex.getToken(), remote);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexProxcardNoCardInFieldException();
			remote.throwsPritanexIOException();
			return ret;

		}
		
		/**
		 * address and data are forwarded as given, with no length check before the call.
		 */
		public void iClassWriteBlock(int address, byte[] data) throws PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException {

			RemotePritanexException remote = new RemotePritanexException();
			try {
				PritanexRemote.getServiceAPI().PritanexHIDiClassSE_iClassWriteBlock(address,data,Pritanex.getToken(),remote);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexProxcardNoCardInFieldException();
			remote.throwsPritanexIOException();

		}
		
		/**
		 * Checks only four errors, in the order access, busy, support, connection, which differs
		 * from the order used by the card operations above.
		 */
		public void powerDown() throws PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexBusyException, PritanexNoExclusiveAccessException {


			RemotePritanexException remote = new RemotePritanexException();
			try {
				PritanexRemote.getServiceAPI().PritanexHIDiClassSE_powerDown(Pritanex.getToken(), remote);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexNotConnectedException();

		}
		
		/**
		 * The service call takes token and holder before buf. No IO or card-in-field error is
		 * checked, only the same four as powerDown and in the same order.
		 */
		public byte[] transmitRawChannel(byte[] buf) throws PritanexNoExclusiveAccessException, PritanexBusyException, PritanexFunctionNotSupportedException, PritanexNotConnectedException {

		    byte[] ret = null;
			RemotePritanexException remote = new RemotePritanexException();
			try {
				ret = PritanexRemote.getServiceAPI().PritanexHIDiClassSE_transmitRawChannel(Pritanex.getToken(), remote, buf);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexNotConnectedException();
			return ret;

		}
	

}
