/*
 * Gives an app one process-wide handle to a Pritanex device service reached over Android binder.
 * open() binds the service once and stores the singleton that getInstance() returns later. Each
 * query fetches the service interface from PritanexRemote, passes the process token and a
 * RemotePritanexException for the service to fill in, and maps binder failures to SDK exceptions.
 * The protected dispatch methods, called from within the package, update the cached connection
 * state and notify three listener lists. Exclusive access is requested on a background thread and
 * released on the caller's thread, both under one shared lock.
 */
package com.pritanex;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;

/**
 * The class exposes functionalities provided by Pritanex
 * 
 */
public final class Pritanex {

	/**
	 * Log tag prefix; open() appends the class's simple name after a colon.
	 */
	static final String TAG = "PritanexSDK";

	/**
	 * Set once by open(); nothing here resets it, so a second open() returns the first instance
	 * even when given a different applicationID.
	 */
	private static Pritanex instance = null;
	/**
	 * Guards the check-and-create in open(), so two threads calling it at once bind the service
	 * only once.
	 */
	private static final Object instanceLock = new Object();

	/**
	 * Drawn once when the class loads and sent with every service call made in this file; the
	 * package-private getter lets other package classes send the same value.
	 */
	private static final long token = new SecureRandom().nextLong();

	static long getToken() {
		return token;
	}

	/**
	 * Each list is notified through dispatchEvent, which takes an EventRunner whose run() is
	 * invoked with a listener of that list's type.
	 */
	private final EventListenerList<PritanexConnectionListener> connectionListeners = new EventListenerList<PritanexConnectionListener>();
	private final EventListenerList<PritanexExclusiveAccessListener> exclusiveAccessListeners = new EventListenerList<PritanexExclusiveAccessListener>();
	private final EventListenerList<PritanexButtonListener> buttonListeners = new EventListenerList<PritanexButtonListener>();

	/**
	 * A local copy of the last connect or disconnect event, not a query to the service; volatile
	 * because the dispatch methods and the getters may run on different threads.
	 */
	protected volatile boolean pritanexConnected = false;

	/**
	 * Stays "unknown" until setDriverVersion is called.
	 */
	private volatile String driverVersion = "unknown";

	/**
	 * Empty until the first connected event, and kept after a disconnect; getModel() and
	 * getSerialNumber() hide the stale value by checking pritanexConnected first.
	 */
	private String serialNumber = "";
	private String modelType = "";
	
	/**
	 * Makes acquiring and releasing exclusive access mutually exclusive within this process.
	 */
	private final Object acquirePritanexLock = new Object();
	
	/**
	 * Stores serial number and model before raising pritanexConnected, so getModel() and
	 * getSerialNumber() never pass their check while still seeing the previous device's values.
	 * The firmware version argument is not stored.
	 */
	protected void dispatchConnectedEvent(final String serialNumber, final String modelType, int firmwareVersion) {
		this.serialNumber = serialNumber;
		this.modelType = modelType;
		
		pritanexConnected = true;
		connectionListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexConnectionListener>() {

			@Override
			public void run(PritanexConnectionListener l) {
				l.pritanexConnectedEvent();
			}
		});
	}

	/**
	 * The flag is lowered before listeners run, so a listener that calls getModel() during this
	 * event gets PritanexNotConnectedException; the stored serial number and model are left in
	 * place.
	 */
	protected void dispatchDisconnectedEvent() {
		pritanexConnected = false;
		connectionListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexConnectionListener>() {

			@Override
			public void run(PritanexConnectionListener l) {
				l.pritanexDisconnectedEvent();
			}
		});
	}
	
	/**
	 * Carries no data; the application title is passed only to the queued and lost events below.
	 */
	protected void dispatchAcquiredExclusiveAccessEvent() {
		exclusiveAccessListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexExclusiveAccessListener>() {
			@Override
			public void run(PritanexExclusiveAccessListener l) {
				l.pritanexAcquiredExclusiveAccessEvent();
			}
		});
	}
	
	protected void dispatchExclusiveAccessQueuedEvent(final String applicationTitle) {
		exclusiveAccessListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexExclusiveAccessListener>() {
			@Override
			public void run(PritanexExclusiveAccessListener l) {
				l.pritanexExclusiveAccessQueuedEvent(applicationTitle);
			}
		});
	}
	
	protected void dispatchLostExclusiveAccessEvent(final String applicationTitle) {
		exclusiveAccessListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexExclusiveAccessListener>() {
			@Override
			public void run(PritanexExclusiveAccessListener l) {
				l.pritanexLostExclusiveAccessEvent(applicationTitle);
			}
		});
	}

	/**
	 * The boolean is passed to listeners unchanged; the same pattern serves the right button
	 * below.
	 */
	protected void dispatchLeftButtonEvent(final boolean state) {
		buttonListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexButtonListener>() {

			@Override
			public void run(PritanexButtonListener l) {
				l.pritanexLeftButtonEvent(state);
			}
		});
	}

	protected void dispatchRightButtonEvent(final boolean state) {
		buttonListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexButtonListener>() {

			@Override
			public void run(PritanexButtonListener l) {
				l.pritanexRightButtonEvent(state);
			}
		});
	}

	/**
	 * Stored without checks; getDriverVersion() returns it as given.
	 */
	protected void setDriverVersion(String version) {
		this.driverVersion = version;
	}
	
	/**
	 * If bindService throws, the constructor fails before open() assigns instance, so instance
	 * stays null and open() can be tried again.
	 */
	private Pritanex(Context context, String applicationID) throws PritanexDriverNotInstalledException {
		PritanexRemote.bindService(context, applicationID);
	}

	public static Pritanex open(Context context, String applicationID) throws PritanexDriverNotInstalledException {
		synchronized (instanceLock) {
			if (instance == null) {
				// Binds with the application context rather than the caller's, so the singleton
				// does not keep an Activity alive.
				instance = new Pritanex(context.getApplicationContext(), applicationID);
			} else {
				// A repeated call only logs a warning and returns the existing instance; the
				// arguments of this call are ignored.
				Log.w(TAG + ":" + Pritanex.class.getSimpleName(), Pritanex.class.getSimpleName() + ".open() called while already open");
			}
			return instance;
		}
	}
	
	/**
	 * Reads instance without instanceLock; throws PritanexNotOpenException, unchecked here, until
	 * open() has succeeded.
	 */
	public static Pritanex getInstance() {
		if (instance == null)
			throw new PritanexNotOpenException();
		
		return instance;
	}
	
	public void acquirePritanex() {
		// A new thread is started on each call, and the caller gets no result back: failures are
		// only logged.
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				// Shares the lock with releasePritanex so a release cannot interleave with an
				// acquire that is still setting the flag and calling the service.
				synchronized (acquirePritanexLock) {
					IPritanexService service;
					
					try {
						// The flag is set before the service is contacted, so it stays set even if
						// getServiceAPI or the remote call then fails.
						PritanexRemote.requestedExclusiveAccess = true;
						service = PritanexRemote.getServiceAPI();
						service.acquirePritanex(token);
					} catch (DeadObjectException e) {
					} catch (RemoteException e) {
						// No caller waits on this thread to catch it, so the failure is only logged.
						Log.e(TAG, e.toString());
					}
				}
			}
		};
		thread.start();
	}
	
	public void releasePritanex() {
		synchronized (acquirePritanexLock) {
			// Uses the non-blocking lookup; when it yields null the method returns at once,
			// leaving requestedExclusiveAccess as it was.
			IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
			
			if (service == null) {
				return;
			}
			
			try {
				// Cleared only once a service is available, just before the release call.
				PritanexRemote.requestedExclusiveAccess = false;
				service.releasePritanex(token);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Records the wish in PritanexRemote before calling the service, so it is kept even when the
	 * call fails. Every exception is swallowed, including a failure to reach the service.
	 */
	public void setBackgroundPriority(boolean isBackground) {
		try {
			PritanexRemote.isBackgroundPriority = isBackground;
			PritanexRemote.getServiceAPI().setBackgroundPriority(token, isBackground);
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * The add and remove methods below only delegate to the matching listener list.
	 */
	public void addConnectionListener(PritanexConnectionListener connectionListener) {
		connectionListeners.addListener(connectionListener);
	}
	
	public void addExclusiveAccessListener(PritanexExclusiveAccessListener exclusiveAccessListener) {
		exclusiveAccessListeners.addListener(exclusiveAccessListener);
	}
	
	public void removeExclusiveAccessListener(PritanexExclusiveAccessListener exclusiveAccessListener) {
		exclusiveAccessListeners.removeListener(exclusiveAccessListener);
	}

	public void removeConnectionListener(PritanexConnectionListener connectionListener) {
		connectionListeners.removeListener(connectionListener);
	}

	public void addButtonListener(PritanexButtonListener buttonListener) {
		buttonListeners.addListener(buttonListener);
	}

	public void removeButtonListener(PritanexButtonListener buttonListener) {
		buttonListeners.removeListener(buttonListener);
	}

	/**
	 * Unlike getModel(), this asks the service each time. A DeadObjectException becomes
	 * PritanexNoExclusiveAccessException; any other RemoteException becomes the unchecked
	 * PritanexNotOpenException.
	 */
	public boolean isConnected() throws PritanexNoExclusiveAccessException {
		boolean isConnected = false;
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			isConnected = service.isConnected_v2(token, exception);
		}  catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		
		// Checked after the try block, so an error the service reported is handled apart from
		// binder failures.
		exception.throwsPritanexNoExclusiveAccessException();
		
		return isConnected;
	}

	/**
	 * Returns the value last given to setDriverVersion, or "unknown" if none was given.
	 */
	public String getDriverVersion() {
		IPritanexService service = PritanexRemote.getServiceAPI();
		return driverVersion;
	}
	
	/**
	 * Reads only the cached flag and fields, so it makes no service call and needs no exclusive
	 * access.
	 */
	public String getModel() throws PritanexNotConnectedException {
		if (!pritanexConnected) {
			throw new PritanexNotConnectedException();
		}
		
		return modelType;
	}
	
	public String getSerialNumber() throws PritanexNotConnectedException {
		if (!pritanexConnected) {
			throw new PritanexNotConnectedException();
		}
		
		return serialNumber;
	}

	/**
	 * Follows the isConnected() pattern; after the call the not-connected report is checked before
	 * the exclusive-access one.
	 */
	public String getHardwareVersion() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException {
		String hardwareVersion = "";
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			hardwareVersion = service.getHardwareVersion(token, exception);
		}  catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexNoExclusiveAccessException();
		
		return hardwareVersion;
	}
	
	public String getFirmwareVersion() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException {
		String firmwareVersion = "";
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			firmwareVersion = service.getFirmwareVersion(token, exception);
		}  catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexNoExclusiveAccessException();
		
		return firmwareVersion;
	}
	
	/**
	 * Differs from the methods above: a RemoteException other than DeadObjectException is logged
	 * and reported as PritanexNotConnectedException rather than PritanexNotOpenException.
	 */
	public boolean getLeftButtonState() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException {
		boolean state;
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			state = service.PritanexGetLeftButtonState(token, exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			throw new PritanexNotConnectedException();
		}
		
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexNoExclusiveAccessException();
		
		return state;
	}
	
	public boolean getRightButtonState() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException {
		boolean state;
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			state = service.PritanexGetRightButtonState(token, exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			throw new PritanexNotConnectedException();
		}
		
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexNoExclusiveAccessException();
		
		return state;
	}
	
	
	
	/**
	 * Four service-reported errors are checked, and in a different order from
	 * getHardwareVersion(): exclusive access first, then connection, busy, and I/O.
	 */
	public int getBatteryLevel() throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexNoExclusiveAccessException {
		int batteryLevel = 0;
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			batteryLevel = service.getBatteryLevel(token, exception);
		}  catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexIOException();
		
		return batteryLevel;
	}
	
	/**
	 * Returns the service's answer from inside the try block; binder failures are mapped as in the
	 * methods above.
	 */
	public boolean getBoolPreference(String key) throws PritanexNoExclusiveAccessException {
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			return service.Pritanex_getBoolPreference(token, exception, key);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
	}
	
	/**
	 * Same shape as getBoolPreference, for integer values.
	 */
	public int getIntPreference(String key) throws PritanexNoExclusiveAccessException {
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			return service.Pritanex_getIntPreference(token, exception, key);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
	}
	
	/**
	 * Asks the service for the default value of the key rather than the stored one; binder
	 * failures are mapped as above.
	 */
	public boolean getDefaultBoolPreference(String key) throws PritanexNoExclusiveAccessException {
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			return service.Pritanex_getDefaultBoolPreference(token, exception, key);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
	}
	
	public int getDefaultIntPreference(String key) throws PritanexNoExclusiveAccessException {
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			return service.Pritanex_getDefaultIntPreference(token, exception, key);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
	}
	
	/**
	 * Sends the value to the service and returns nothing; binder failures are mapped as above.
	 */
	public void setBoolPreference(String key, boolean value) throws PritanexNoExclusiveAccessException {
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			service.Pritanex_setBoolPreference(token, exception, key, value);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
	}
	
	public void setIntPreference(String key, int value) throws PritanexNoExclusiveAccessException {
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			service.Pritanex_setIntPreference(token, exception, key, value);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
	}
	
	/**
	 * After the call, only the service's exclusive-access report is checked.
	 */
	public void savePreferences() throws PritanexNoExclusiveAccessException {
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			service.Pritanex_savePreferences(token, exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		
		exception.throwsPritanexNoExclusiveAccessException();
	}
	
	/**
	 * Mirrors savePreferences(): one remote call, then the exclusive-access check.
	 */
	public void resetPreferences() throws PritanexNoExclusiveAccessException {
		IPritanexService service;
		RemotePritanexException exception = new RemotePritanexException();
		
		try {
			service = PritanexRemote.getServiceAPI();
			service.Pritanex_resetPreferences(token, exception);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		
		exception.throwsPritanexNoExclusiveAccessException();
	}
}
