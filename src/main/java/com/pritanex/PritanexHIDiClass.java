/*
 * Gives apps one shared object for working an HID iClass card through the remote service from
 * PritanexRemote.getServiceAPI(). Every operation follows one pattern: make a fresh
 * RemotePritanexException holder, pass it to the matching service method along with the arguments
 * and the Pritanex.getToken() value, turn binder failures into local exceptions, then run the
 * holder's throws checks before returning. A dead service process becomes
 * PritanexNoExclusiveAccessException for operations but a plain false for the support query. The
 * class keeps no state beyond the singleton, so it does not itself enforce any order between
 * selectCard, loadKey, selectReaderKey and the block operations.
 */
package com.pritanex;

public class PritanexHIDiClass {
		
		/**
		 * Created eagerly when the class loads; the field is package-visible and not final, so
		 * code in com.pritanex can reassign it.
		 */
		static PritanexHIDiClass instance = new PritanexHIDiClass();

		/**
		 * Private, so the static field above holds the only instance made by this class.
		 */
		private PritanexHIDiClass() {
		}

		public static PritanexHIDiClass getInstance() {
			return instance;
		}
		
		/**
		 * A dead service yields false rather than an error; any other RemoteException becomes
		 * PritanexNotOpenException, which must be unchecked because this method declares no throws
		 * clause.
		 */
		public boolean isPritanexHIDiClassSupported() {
			try {
				return PritanexRemote.getServiceAPI().PritanexHIDiClass_isPritanexHIDiClassSupported(Pritanex.getToken());
			} catch (android.os.DeadObjectException dead) {
				return false;
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
		}
		
		
		
		/**
		 * Passes scheme through unchanged and returns whatever byte array the service produced,
		 * but only once all six holder checks have passed.
		 */
		public byte[] selectCard(int scheme) throws PritanexNotConnectedException,
				PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException,
				PritanexIOException, PritanexNoExclusiveAccessException {
			
			
			byte[] ret = null;
			// A new holder per call keeps this call's reported error separate from any earlier
			// call.
			RemotePritanexException remote = new RemotePritanexException();
			try {
				ret = PritanexRemote.getServiceAPI().PritanexHIDiClass_selectCard(scheme, Pritanex.getToken(), remote);
			} 
			catch (android.os.DeadObjectException dead) {
				// Unlike the support query, a dead service here is reported as lost exclusive
				// access instead of false.
				throw new PritanexNoExclusiveAccessException();
			} 
			catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			
			// The checks run in this order, so if the holder carries more than one error the
			// earliest check here decides which exception the caller sees.
			remote.throwsPritanexNoExclusiveAccessException();			
			remote.throwsPritanexNotConnectedException();			
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexBusyException();
			remote.throwsPritanexProxcardNoCardInFieldException();
			remote.throwsPritanexIOException();
			return ret;
		}
		
		/**
		 * Forwards mode and key bytes as given; unlike selectCard, the IO error is checked second,
		 * before the connection error, and no card-in-field check is made.
		 */
		public void loadKey(int mode, byte[] key) throws PritanexIOException, PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexBusyException, PritanexNoExclusiveAccessException {

  
			RemotePritanexException remote = new RemotePritanexException();
			
			try {
				PritanexRemote.getServiceAPI().PritanexHIDiClass_loadKey(mode, key, Pritanex.getToken(), remote);						
			} 
			catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} 
			catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexIOException();			
			remote.throwsPritanexNotConnectedException();			
			remote.throwsPritanexFunctionNotSupportedException();
			remote.throwsPritanexBusyException();
	
		}
		
		/**
		 * Same shape and check order as loadKey with a single keyOffset argument; nothing is
		 * returned, so success shows only as the absence of an exception.
		 */
		public void selectReaderKey(int keyOffset) throws PritanexIOException, PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		
  
		RemotePritanexException remote = new RemotePritanexException();
		
		try {
			PritanexRemote.getServiceAPI().PritanexHIDiClass_selectReaderKey(keyOffset, Pritanex.getToken(), remote);						
		} 
		catch (android.os.DeadObjectException dead) {
			throw new PritanexNoExclusiveAccessException();
		} 
		catch (android.os.RemoteException e) {
			throw new PritanexNotOpenException();
		}

		remote.throwsPritanexNoExclusiveAccessException();
		remote.throwsPritanexIOException();			
		remote.throwsPritanexNotConnectedException();			
		remote.throwsPritanexFunctionNotSupportedException();
		remote.throwsPritanexBusyException();

		}
			
		/**
		 * The array for blocknum comes straight from the service; no length or null check is made
		 * here before it is returned.
		 */
		public byte[] readBlock(int blocknum) throws PritanexIOException, PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexProxcardNoCardInFieldException, PritanexBusyException, PritanexNoExclusiveAccessException {
	
		byte[] ret = null;

		RemotePritanexException remote = new RemotePritanexException();
		
		try {
			ret = PritanexRemote.getServiceAPI().PritanexHIDiClass_readBlock(blocknum, Pritanex.getToken(), remote);						
		} 
		catch (android.os.DeadObjectException dead) {
			throw new PritanexNoExclusiveAccessException();
		} 
		catch (android.os.RemoteException e) {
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
		 * Sends data for blocknum as given; the checks follow the same order as readBlock, with
		 * the IO error last.
		 */
		public void writeBlock(int blocknum, byte[] data) throws PritanexIOException, PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexProxcardNoCardInFieldException, PritanexBusyException, PritanexNoExclusiveAccessException {
	
		RemotePritanexException remote = new RemotePritanexException();
		
		try {
			PritanexRemote.getServiceAPI().PritanexHIDiClass_writeBlock(blocknum, data, Pritanex.getToken(), remote);						
		} 
		catch (android.os.DeadObjectException dead) {
			throw new PritanexNoExclusiveAccessException();
		} 
		catch (android.os.RemoteException e) {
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
		 * Only four errors are checked here, and busy is checked before not-supported, the reverse
		 * of the other operations in this class.
		 */
		public void powerDown() throws PritanexNotConnectedException,
		PritanexFunctionNotSupportedException, PritanexBusyException, PritanexNoExclusiveAccessException {

  
		RemotePritanexException remote = new RemotePritanexException();
		
		try {
			PritanexRemote.getServiceAPI().PritanexHIDiClass_powerDown(Pritanex.getToken(), remote);						
		} 
		catch (android.os.DeadObjectException dead) {
			throw new PritanexNoExclusiveAccessException();
		} 
		catch (android.os.RemoteException e) {
			throw new PritanexNotOpenException();
		}
		remote.throwsPritanexNoExclusiveAccessException();			
		remote.throwsPritanexNotConnectedException();			
		remote.throwsPritanexBusyException();
		remote.throwsPritanexFunctionNotSupportedException();
		
		}
	
	

}
