package com.pritanex;

import android.graphics.Bitmap;
import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Manager instance for signature capture functionality.
 */
public class PritanexSignatureCapture
{
	private PritanexSignatureCapture() { }	
	/**
	 * A single eagerly created instance; the constructor is private, so getInstance is the only
	 * way to obtain it.
	 */
	private static PritanexSignatureCapture instance = new PritanexSignatureCapture();	
	/**
	 * The listener list is static, so listeners are shared no matter how the instance is obtained,
	 * and the static dispatch methods can reach them.
	 */
	private static EventListenerList<PritanexSignatureCaptureListener> eventListeners = new EventListenerList<PritanexSignatureCaptureListener>();
	
	/**
	 * Gets the PritanexSignatureCapture instance.
	 *
	 * @return A PritanexSignatureCapture instance.
	 */
	public static PritanexSignatureCapture getInstance() { return instance; }
		
	/**
	 * Add an event listener to an instance.
	 *
	 * @param listener The event listener to add.
	 */
	public void addEventListener (PritanexSignatureCaptureListener listener)
	{
		eventListeners.addListener(listener);
	}
	
	/**
	 * remove an event listener from an object
	 *
	 * @param listener The event listener to remove.
	 */
	public void removeEventListener (PritanexSignatureCaptureListener listener)
	{
		eventListeners.removeListener(listener);
	}
	
	/**
	 * Gets a value indicating whether the signature capture functionality is supported by the
	 * Pritanex unit.
	 *
	 * @return true if signature capture functionality is supported; otherwise, false.
	 */
	public boolean isSignatureCaptureSupported()
	{
		try
		{
			// The session token from Pritanex identifies this client to the service on every call.
			return PritanexRemote.getServiceAPI().signatureCapture_isSignatureCaptureSupported(Pritanex.getToken());
		}
		catch (DeadObjectException e)
		{
			return false;
		}
		catch(RemoteException e)
		{
			// Any other remote failure is reported as the connection not being open.
			throw new PritanexNotOpenException();
		}
	}
	
	/**
	 * The static dispatch methods are package-private so that only code in this package can raise
	 * events to the registered listeners.
	 */
	static void dispatchStartedEvent ()
	{
		PritanexSignatureCapture.eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener> ()
		{
			public void run(PritanexSignatureCaptureListener listener)
			{
				listener.signatureCaptureStartPressed();
			}
		});
	}
	
	static void dispatchStoppedEvent ()
	{
		PritanexSignatureCapture.eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener> ()
        {
                public void run(PritanexSignatureCaptureListener listener)
                {
                        listener.signatureCaptureStopPressed();
                }
        });
	}
	
	/**
	 * The same array instance is passed to every listener, so a change made by one listener is
	 * seen by the listeners after it.
	 */
	static void penPoints (final PritanexSignatureCapturePoint points[])
	{
		PritanexSignatureCapture.eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener> ()
        {
                public void run(PritanexSignatureCaptureListener listener)
                {
                        listener.signatureCapturePenPoints(points);
                }
        });
	}
	
	static void penUp ()
	{
		PritanexSignatureCapture.eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener> ()
        {
                public void run(PritanexSignatureCaptureListener listener)
                {
                        listener.signatureCapturePenUp();
                }
        });
	}
	
	/**
	 * Starts signature capture mode.
	 *
	 * @throws PritanexFunctionNotSupportedException
	 *         Pritanex unit does not support this function
	 * @throws PritanexNotConnectedException
	 *         The Pritanex unit is disconnected or connection is lost
	 * @throws PritanexBusyException
	 *         The operation was aborted because the Pritanex unit was busy performing another operation
	 * @throws PritanexNoExclusiveAccessException
	 *         Another application has exclusive access or exclusive access failed
	 */
	public final void startCapture() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		// The service records any error in this holder instead of throwing across the process
		// boundary. The throws calls that follow turn it back into a local exception.
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().signatureCapture_start(Pritanex.getToken(), remotePritanexException);
		}
		catch(DeadObjectException e)
		{
			// For these calls a dead service is reported as lost exclusive access, unlike
			// isSignatureCaptureSupported, which returns false.
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
               
        	// The checks run in a fixed order, so if several errors are recorded, exclusive access
        	// wins first, then function-not-supported, not-connected and busy.
        	remotePritanexException.throwsPritanexNoExclusiveAccessException();
        	remotePritanexException.throwsPritanexFunctionNotSupportedException();
        		remotePritanexException.throwsPritanexNotConnectedException();		
        	remotePritanexException.throwsPritanexBusyException();
    }
	
	/**
	 * Stops signature capture mode.
	 *
	 * @throws PritanexFunctionNotSupportedException
	 *         Pritanex unit does not support this function
	 * @throws PritanexNotConnectedException
	 *         The Pritanex unit is disconnected or connection is lost
	 * @throws PritanexBusyException
	 * 	   The operation was aborted because the Pritanex unit was busy performing another operation
	 * @throws PritanexNoExclusiveAccessException
	 * 	   Another application has exclusive access or exclusive access failed
	 */
	public final void stopCapture() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().signatureCapture_stop(Pritanex.getToken(), remotePritanexException);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();	
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}

		remotePritanexException.throwsPritanexNoExclusiveAccessException();
		remotePritanexException.throwsPritanexFunctionNotSupportedException();
        	remotePritanexException.throwsPritanexNotConnectedException();
		remotePritanexException.throwsPritanexBusyException();
	}
	
	/**
	 * Gets signature bitmap.
	 *
	 * @return Bitmap
	 *         		Signature bitmap.
	 * @throws PritanexFunctionNotSupportedException
	 *         		Pritanex unit does not support this function
	 * @throws PritanexNotConnectedException
	 *         		The Pritanex unit is disconnected or connection is lost
	 * @throws PritanexNoExclusiveAccessException
	 * 	   		Another application has exclusive access or exclusive access failed
	 */
	public final Bitmap getSignatureBitmap() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexNoExclusiveAccessException
	{
		Bitmap bitmap;
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		try
		{
			bitmap = PritanexRemote.getServiceAPI().signatureCapture_getSignatureBitmap(Pritanex.getToken(), remotePritanexException);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();			
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}				

		// No busy check is made here, matching the throws clause of getSignatureBitmap.
		remotePritanexException.throwsPritanexNoExclusiveAccessException(); 	
		remotePritanexException.throwsPritanexFunctionNotSupportedException();
        	remotePritanexException.throwsPritanexNotConnectedException();
		
		// The bitmap is returned only after every recorded error has been checked.
		return bitmap;
	}
}
