package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Singleton front end for eUDL document reading through the remote service.
 */
public class PritanexEUDL {
	static PritanexEUDL instance = new PritanexEUDL();
	private static EventListenerList<PritanexEUDLProgressListener> eventHandlers = new EventListenerList<PritanexEUDLProgressListener>();

	private PritanexEUDL() {

	}

	public static final PritanexEUDL getInstance() {
		return instance;
	}

	/**
	 * Checks if eUDL is supported.
	 * @return true if EUDL is supported.
	 */
	public boolean isPritanexEUDLSupported() {
		try
		{
			return PritanexRemote.getServiceAPI().PritanexEUDL_isPritanexEUDLSupported(Pritanex.getToken());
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

	public void addEventListener(PritanexEUDLProgressListener l) {
		eventHandlers.addListener(l);
	}

	public void removeEventListener(PritanexEUDLProgressListener l) {
		eventHandlers.removeListener(l);
	}

  /**
   * Forwards a progress percentage to every registered listener.
   */
  static void progressUpdate(final int percentage) {
	  eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexEUDLProgressListener>() {
		  @Override
		  public void run(PritanexEUDLProgressListener eventListener) {
			  eventListener.progressUpdate(percentage);
		  }
	  });      
  }

   /**
   * Reads the document data based on the given MRZ.
   *
   * @param documentNumber
   * @param selectCard
   * @return TLV Structured data containing the document data.
   * @throws PritanexIOException
   * @throws PritanexNoExclusiveAccessException
   * @throws PritanexBusyException
   * @throws PritanexSmartcardException
   * @throws PritanexNotConnectedException
   * @throws PritanexSmartcardNoCardPresentException
   * @throws PritanexFunctionNotSupportedException
   */
  public static PritanexBerTlv getDataFromMRZ(String documentNumber,int selectCard) throws
      PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException,
      PritanexBusyException, PritanexNoExclusiveAccessException, PritanexSmartcardNoCardPresentException,
      PritanexSmartcardException {
	  RemotePritanexException ex = new RemotePritanexException();
	  PritanexBerTlv t = null;
		try
		{
			// Returns the parsed tree built by the service. It may be null if an error was
			// recorded in ex.
			t = PritanexRemote.getServiceAPI().PritanexEUDL_getDataFromMRZ(Pritanex.getToken(), ex, documentNumber, selectCard);
		}
		catch (DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch (RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		
		// Error checks run in this order, so the first matching recorded error is the one thrown.
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexIOException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexSmartcardException();
		ex.throwsPritanexSmartcardNoCardPresentException();		
		
		return t;
  }

}
