/*
 * Routes fingerprint passthrough and raw USB bulk transfers through the remote service, always
 * using the non-blocking service lookup. When that lookup returns null, each method skips the
 * service call: the support query gives false, enable and disable do nothing, the bulk write
 * returns 0 and the bulk read returns null. Errors come back through a RemotePritanexException
 * holder that is checked after the call, and binder failures are mapped to local exceptions; the
 * bulk helpers are protected, so only the package and subclasses can reach them.
 */
package com.pritanex;

import android.util.Log;

public class PritanexIBFingerprint {
		
		private static final PritanexIBFingerprint instance = new PritanexIBFingerprint();

		private PritanexIBFingerprint() {
		}

		public static final PritanexIBFingerprint getInstance() {
			return instance;
		}
		
		/**
		 * Never throws: a missing service or any RemoteException, a dead service included, results
		 * in false, and the holder passed in is never checked.
		 */
		public boolean isPritanexIBFingerprintSupported(){
			
			RemotePritanexException remote = new RemotePritanexException();
			IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
			
			if(service != null){
				
				try {
					return service.PritanexIB_isIBFingerprintSupported(Pritanex.getToken(), remote);
				} catch (android.os.RemoteException e) {}
			}
			
			return false;	
		}	
		
		/**
		 * Enters passthrough only when a service is available; with none, the holder stays
		 * untouched and the method returns quietly.
		 */
		public void enableIBFingerprint() throws PritanexNotConnectedException, 
		PritanexNoExclusiveAccessException {
			
			RemotePritanexException remote = new RemotePritanexException();
			try {
				
				IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
				
				if(service != null) service.PritanexIB_enterPassthrough(Pritanex.getToken(),remote);
			} catch (android.os.DeadObjectException dead) {
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				throw new PritanexNotOpenException();
			}
			
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexNotConnectedException();	
		}	
		
		public void disableIBFingerprint() throws PritanexNotConnectedException, 
		PritanexNoExclusiveAccessException {
			
			RemotePritanexException remote = new RemotePritanexException();
			try {
				
				IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
				
				if(service != null) service.PritanexIB_exitPassthrough(Pritanex.getToken(),remote);
			} catch (android.os.DeadObjectException dead) {
				// Logs under the "exitPassthrough" tag before mapping the failure, which
				// enableIBFingerprint does not do.
				Log.e("exitPassthrough","DeadObject exception" + dead.toString());
				throw new PritanexNoExclusiveAccessException();
			} catch (android.os.RemoteException e) {
				Log.e("exitPassthrough","remote exception" + e.toString());
				throw new PritanexNotOpenException();
			}
			
			remote.throwsPritanexNoExclusiveAccessException();
			remote.throwsPritanexNotConnectedException();		
		}
		
		/**
		 * Returns the int the service gives, or 0 when there is no service. Only RemoteException
		 * is caught, so a dead service, being a DeadObjectException, is also reported as
		 * PritanexNotOpenException here.
		 */
		protected int usbBulkWriteInternal(byte[] buffer, int length) throws PritanexNotConnectedException, PritanexNoExclusiveAccessException {
			
			RemotePritanexException remote = new RemotePritanexException();
			int error = 0;
	        
			try{
				IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
				
				if(service != null){
					error = service.PritanexIB_usbBulkWrite(Pritanex.getToken(),buffer,length,remote);
				}
				
			} catch (android.os.RemoteException e) {
				Log.e("UsbBulkWrite","remote exception" + e.toString());
				throw new PritanexNotOpenException();
			}
			
			// These two checks run in the reverse order of the enable and disable methods, so
			// connection errors win over access errors.
			remote.throwsPritanexNotConnectedException();
			remote.throwsPritanexNoExclusiveAccessException();

			return error;	
		}
		
		/**
		 * endpoint, timeout and buffersize pass through unchanged; with no service ret stays null,
		 * and the holder checks still run before it is returned.
		 */
		protected byte[] usbBulkReadInternal(int endpoint,int timeout, int buffersize) throws PritanexNotConnectedException, 
		PritanexNoExclusiveAccessException{
		
			RemotePritanexException remote = new RemotePritanexException();	
			
			IPritanexService service = PritanexRemote.getServiceAPINonBlocking();

			byte[] ret = null;

			if(service != null){
				try {
					ret = service.PritanexIB_usbBulkRead(Pritanex.getToken(),endpoint,timeout,buffersize,remote);
				}catch (android.os.DeadObjectException dead) {
					throw new PritanexNoExclusiveAccessException();
				}catch (android.os.RemoteException e) {
					throw new PritanexNotOpenException();
				}
			}
			
			remote.throwsPritanexNotConnectedException();			
			remote.throwsPritanexNoExclusiveAccessException();

			return ret;	
		
		}
        

}
