/*
 * Binds to a separate Android service, keeps its binder interface in one static field, and routes
 * every callback from that service to the matching static dispatcher of a feature class.
 * bindService must run first, because it stores the context and title that the connection
 * callbacks reuse. onServiceConnected opens a session, publishes the interface and wakes waiting
 * callers. getServiceAPI blocks worker threads until that has happened. On disconnect the field is
 * cleared and the service is rebound at once; the following connect replays background priority
 * and exclusive access.
 */
package com.pritanex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

/**
 * Class containing static methods which handle remote communications between the client application
 * and the central Pritanex service.
 *
 */
class PritanexRemote {

	/**
	 * Set by bindService and reused by onServiceDisconnected to rebind without a caller supplying
	 * a context.
	 */
	private static Context applicationContext;
	
	/**
	 * Stays "unknown" until bindService runs; it is passed to pritanexOpen on every connect,
	 * including each automatic reconnect.
	 */
	private static String applicationTitle = "unknown";

	/**
	 * Only read in onServiceConnected, where they decide which settings to replay once the service
	 * has been rebound.
	 */
	protected volatile static boolean isBackgroundPriority = false;
	protected volatile static boolean requestedExclusiveAccess = false;
	/**
	 * True between a disconnect and the next connect, so the very first connect replays nothing.
	 */
	private volatile static boolean serviceWasDisconnected = false;
	
	/**
	 * Guards publication of remotePritanex and serves as the monitor for the wait in getServiceAPI
	 * and the notifyAll in onServiceConnected.
	 */
	private final static Object remotePritanexLock = new Object();

	/**
	 * Null before the first connect and after any disconnect; volatile so getServiceAPINonBlocking
	 * sees the latest value without taking the lock.
	 */
	private volatile static IPritanexService remotePritanex;

	/**
	 * Each method only forwards its arguments to one static dispatcher, so listeners run on the
	 * binder thread that delivered the call.
	 */
	private final static IPritanexCallback pritanexCallbackImpl = new IPritanexCallback.Stub() {

		@Override
		public void pritanexConnectedEvent(final String serialNumber, final String firmwareVersion, final int hardwareVersion)
				throws RemoteException {

			Pritanex.getInstance().dispatchConnectedEvent(serialNumber, firmwareVersion, hardwareVersion);
		}

		@Override
		public void pritanexDisconnectedEvent() throws RemoteException {

			Pritanex.getInstance().dispatchDisconnectedEvent();
		}

		@Override
		public void smartcardInsertedEvent() throws RemoteException {

			PritanexSmartcard.dispatchInsertedEvent();
		}

		@Override
		public void smartcardRemovedEvent() throws RemoteException {

			PritanexSmartcard.dispatchRemovedEvent();
		}

		@Override
		public void barcodeTriggeredEvent() throws RemoteException {
			
			PritanexBarcode.dispatchTriggeredEvent();
		}
		
		@Override
		public void barcodeScannedEvent(final String data, final int dataType) throws RemoteException {
			
			PritanexBarcode.dispatchScannedEvent(data, dataType);
		}
		
		@Override
		public void barcodeTimeoutEvent() throws RemoteException {
			
			PritanexBarcode.dispatchTimeoutEvent();
		}
		
		@Override
		public void barcodeStoppedEvent() throws RemoteException {
			
			PritanexBarcode.dispatchStoppedEvent();
		}

		@Override
		public void fingerprint_userMessageEvent(final int msgType, final int arg1, final int arg2, final PritanexFingerprintUserRecord params)
				throws RemoteException {
			
			PritanexFingerprint.dispatchUserMessageEvent(msgType, arg1, arg2, params);
		}
		
		@Override
		public void fingerprint_templateDataEvent(final byte[] data, final int length)
				throws RemoteException {

			PritanexFingerprint.dispatchTemplateDataEvent(data, length);
		}
		
		@Override
		public void fingerprint_imageDataEvent(final byte[] data, final int sizeX, final int sizeY, final int resolution)
				throws RemoteException {

			PritanexFingerprint.dispatchImageDataEvent(data, sizeX, sizeY, resolution);
		}

		@Override
		public void magstripe_magstripeReadEvent(final byte[] track1, final byte[] track2, final byte[] track3)
				throws RemoteException {

			PritanexMagstripe.dispatchMagstripeReadEvent(track1, track2, track3);
		}

		@Override
		public void passport_passportReadEvent(final String passportData) throws RemoteException {

			PritanexPassport.dispatchPassportReadEvent(passportData);
		}

		@Override
		public void proxcardTriggeredEvent() throws RemoteException {
			
			PritanexProxcard.dispatchProxcardTriggeredEvent();
		}

		@Override
		public void proxcardScannedEvent(final byte[] data, final int dataType) throws RemoteException {

			PritanexProxcard.dispatchProxcardScannedEvent(data, dataType);
		}

		@Override
		public void proxcardTimeoutEvent() throws RemoteException {

			PritanexProxcard.dispatchProxcardTimeoutEvent();
		}

		@Override
		public void proxcardStoppedEvent() throws RemoteException {

			PritanexProxcard.dispatchProxcardStoppedEvent();
		}

		@Override
		public void pritanexLeftButtonEvent(boolean isPressed) throws RemoteException {

			Pritanex.getInstance().dispatchLeftButtonEvent(isPressed);
		}

		@Override
		public void pritanexRightButtonEvent(boolean isPressed) throws RemoteException {

			Pritanex.getInstance().dispatchRightButtonEvent(isPressed);
		}

		@Override
		public void pritanexContactlessPaymentTriggeredEvent() throws RemoteException {
			
			PritanexContactlessPayment.dispatchTriggeredEvent();
		}

		@Override
		public void pritanexContactlessPaymentScannedEvent(byte[] onlineUID,
				byte[] extitem, boolean success, int errorCode) throws RemoteException {

			PritanexContactlessPayment.dispatchScannedEvent(onlineUID, extitem, success, errorCode);
		}

		@Override
		public void pritanexContactlessPaymentTimeoutEvent() throws RemoteException {
			
			PritanexContactlessPayment.dispatchTimeoutEvent();
		}

		@Override
		public void pritanexContactlessPaymentStoppedEvent() throws RemoteException {
			
			PritanexContactlessPayment.dispatchStoppedEvent();
		}

		@Override
		public void signatureCapture_startedEvent() throws RemoteException {
			PritanexSignatureCapture.dispatchStartedEvent();
		}

		@Override
		public void signatureCapture_stoppedEvent() throws RemoteException {
			PritanexSignatureCapture.dispatchStoppedEvent();
		}

		@Override
		public void signatureCapture_penPointsEvent(PritanexSignatureCapturePoint[] points) throws RemoteException {
			PritanexSignatureCapture.penPoints(points);
		}

		@Override
		public void signatureCapture_penUpEvent() throws RemoteException {
			PritanexSignatureCapture.penUp();
		}

		@Override
		public void pritanexMRTD_progressUpdate(int progress) throws RemoteException {
			PritanexMRTD.progressUpdate(progress);
		}
		
		@Override
		public void pritanexAcquiredExclusiveAccessEvent()
		{
			Pritanex.getInstance().dispatchAcquiredExclusiveAccessEvent();
		}
		
		@Override
		public void pritanexExclusiveAccessQueuedEvent(String applicationTitle)
		{
			Pritanex.getInstance().dispatchExclusiveAccessQueuedEvent(applicationTitle);
		}
		
		@Override
		public void pritanexLostExclusiveAccessEvent(String applicationTitle)
		{
			Pritanex.getInstance().dispatchLostExclusiveAccessEvent(applicationTitle);
		}

		@Override
		public void pritanexDeviceAcquiredInOtherApp(String applicationTitle)
		{
			// Does nothing at this time.
		}

		/**
		 * Forwards raw magnetic stripe track data to the registered listeners.
		 */
		@Override
		public void magstripe_magstripeRawReadEvent(byte[]track1, byte[] track2, byte[] track3) throws RemoteException {
			PritanexMagstripe.dispatchMagstripeRawReadEvent(track1, track2, track3);
		}

		@Override
		public void pritanexEUDL_progressUpdate(int progress) throws RemoteException {
			PritanexEUDL.progressUpdate(progress);
		}
		
		@Override
		public void iris_imageDataEvent(final byte[] data, final int sizeX, final int sizeY, final int resolution)
				throws RemoteException {

			PritanexIris.dispatchImageDataEvent(data, sizeX, sizeY, resolution);
		}
	};


	/**
	 * Both callbacks hold remotePritanexLock, so a caller of getServiceAPI never sees the
	 * interface half updated.
	 */
	private final static ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			synchronized(remotePritanexLock) {
				
				// Open the connection and register the callback with the service.
				Log.i("PritanexSDK", "onServiceConnected");
				// If pritanexOpen throws, the driver version is left unset, but the interface is
				// still published below.
				try {
					// Open must happen before remotePritanex is published, so no waiting caller can
					// reach the service before this app is registered with it.
					String firmwareVersion = IPritanexService.Stub.asInterface(service)
							.pritanexOpen(Pritanex.getToken(), applicationTitle, pritanexCallbackImpl);

					// The string returned by pritanexOpen is what is stored as the driver version.
					Pritanex.getInstance().setDriverVersion(firmwareVersion);
				} catch (RemoteException e) {
				}
				
				remotePritanex = IPritanexService.Stub.asInterface(service);
				// Wakes every thread blocked in getServiceAPI; this must come after remotePritanex
				// is set or they would wake to null.
				remotePritanexLock.notifyAll();
				
				// Replays state only after a reconnect: on the first connect the flag is false,
				// but after onServiceDisconnected it is true, so the session is restored.
				if (serviceWasDisconnected)
				{
					// Called only when the flag is true, since false is already the default on a
					// fresh connection.
					if (isBackgroundPriority)
						Pritanex.getInstance().setBackgroundPriority(isBackgroundPriority);
					if (requestedExclusiveAccess)
						Pritanex.getInstance().acquirePritanex();
					// Cleared last, so a later connect without an intervening disconnect replays
					// nothing.
					serviceWasDisconnected = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			synchronized(remotePritanexLock) {
				// Setting the flag first makes the next onServiceConnected restore priority and
				// exclusive access.
				serviceWasDisconnected = true;
				remotePritanex = null;
				// The disconnected event is sent only when the device was marked connected and
				// this app had requested exclusive access.
				if (Pritanex.getInstance().pritanexConnected && requestedExclusiveAccess)
					Pritanex.getInstance().dispatchDisconnectedEvent();
				// Rebinds with the stored context and title. A bind failure is ignored here, so
				// remotePritanex stays null and later getServiceAPI calls time out and throw.
				try {
					bindService(applicationContext, applicationTitle);
				} catch (PritanexDriverNotInstalledException e) {
					
				}
			}
		}
	};

	/**
	 * The title and context are stored before binding because the connection callbacks read them,
	 * possibly on another thread.
	 */
	static void bindService(Context context, String _applicationTitle) throws PritanexDriverNotInstalledException {
		applicationTitle = _applicationTitle;
		applicationContext = context;
		Intent intent = new Intent("com.pritanex.android.IPritanexService");
		// An explicit component is set, so only the one named service can answer this bind.
		intent.setComponent(new ComponentName("com.pritanex",
				"com.pritanex.PritanexService"));

		// A false result means the service could not be found or bound, which is reported as the
		// driver not being installed.
		if (!applicationContext.bindService(intent, mConnection,
				Context.BIND_AUTO_CREATE)) {
			Log.e("PritanexSDK", "Failed to bind pritanex service");
			throw new PritanexDriverNotInstalledException();
		}
	}

	/**
	 * Must be given the same ServiceConnection that was used for binding, which is why the shared
	 * mConnection is passed.
	 */
	static void unbindService(Context context) {
		context.unbindService(mConnection);
	}

	/**
	 * Returns the live interface, blocking until the first connect if needed. It throws on the
	 * main thread because the wait below can take ten seconds and because onServiceConnected needs
	 * the main thread to run.
	 */
	static IPritanexService getServiceAPI() {

		if (Thread.currentThread() == Looper.getMainLooper().getThread())
			throw new PritanexEventDispatchException();
		synchronized (remotePritanexLock) {
			if (remotePritanex == null) {
				try {
					// Waits up to ten seconds for onServiceConnected; an interrupt ends the wait
					// early and the interrupt flag is restored for the caller.
					remotePritanexLock.wait(10000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

				// Checked once after the wait, whether it ended through notifyAll, the timeout, an
				// interrupt or a spurious wakeup. For example, if the service binds after 3 s, the
				// field is set and returned; if it is still null after 10000 ms, an Error is
				// thrown.
				if (remotePritanex == null) {
					throw new Error("Pritanex service did not bind");
				}
			}
			return remotePritanex;
		}
	}
	
	/**
	 * Neither waits nor checks the thread, so it is callable from the main thread but may return
	 * null before connect or after a disconnect.
	 */
	static IPritanexService getServiceAPINonBlocking() {
		return remotePritanex;
	}
}
