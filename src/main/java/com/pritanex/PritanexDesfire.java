/*
 * Gives client code Desfire card operations by forwarding each call, with the caller's token from
 * Pritanex.getToken(), to the remote service API. Each operating method creates a
 * RemotePritanexException holder, passes it into the remote call, and turns binder failures into
 * local exceptions: DeadObjectException becomes PritanexNoExclusiveAccessException and any other
 * RemoteException becomes PritanexNotOpenException. After the call returns, the holder is asked to
 * rethrow service-side errors before any result is handed back. Key loading goes through the
 * service's PritanexMifare_loadKey entry rather than a Desfire one.
 */
package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Add support for Mifare Desfire cards.
 *
 * 
 */
public class PritanexDesfire {
	/**
	 * Created when the class loads and handed out by getInstance; the private constructor stops
	 * other classes from creating further instances.
	 */
	static PritanexDesfire instance = new PritanexDesfire();
	
	public static PritanexDesfire getInstance(){
		return instance;
	}
	
	private PritanexDesfire() {
		
	}

	/**
	 * A dead binder is reported as "not supported" by returning false, while other remote failures
	 * escape as PritanexNotOpenException, which is unchecked because this method declares no
	 * exceptions.
	 */
	public boolean isPritanexDesfireSupported() {
		try
		{
			return PritanexRemote.getServiceAPI().PritanexDesfire_isSupported(Pritanex.getToken());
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
	
	public void loadKey(boolean regKey,byte[] key,byte[] newKey) throws
			PritanexNotConnectedException,
			PritanexFunctionNotSupportedException,
			PritanexBusyException,
			PritanexIOException, PritanexNoExclusiveAccessException {
		// The holder is filled in by the remote side and only inspected after the call returns, so
		// the throws checks must stay after the try block.
		RemotePritanexException ex = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().PritanexMifare_loadKey(regKey,
														 key,
														 newKey, Pritanex.getToken(), ex);
		}
		catch (DeadObjectException e)
		{
			// DeadObjectException means the service process behind the binder is gone; it is
			// reported as lost exclusive access rather than as PritanexNotOpenException.
			throw new PritanexNoExclusiveAccessException();
		}
		catch (RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		
		// The checks run in a fixed order: exclusive access, connection, support, busy, IO. If the
		// holder carries more than one error, the earliest of these checks decides which exception
		// the caller sees; every operating method here uses the same order.
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexIOException();			
	}

	public byte[] selectCard() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException,
			PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
		byte[] ret = null;
		RemotePritanexException ex = new RemotePritanexException();
		try
		{
			ret = PritanexRemote.getServiceAPI().PritanexDesfire_selectCard(Pritanex.getToken(), ex);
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
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexIOException();		
		// Reached only when no check threw, so the caller never gets a result alongside a recorded
		// error.
		return ret;
	}
	public void selectApp(byte[] data) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException,
			PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {

		RemotePritanexException ex = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().PritanexDesfire_selectApp(Pritanex.getToken(), ex, data);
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
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexIOException();		
	}

	
	public void authenticate(int keyNo, byte [] authEnc, int authKeyType, byte [] authData, boolean requireIV, int delay) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {

		RemotePritanexException ex = new RemotePritanexException();
		try
		{
			// keyNo, authKeyType and delay are narrowed to byte, so only their low 8 bits are
			// sent: keyNo 257 arrives as 1, and delay 200 arrives as the signed byte -56.
			PritanexRemote.getServiceAPI().PritanexDesfire_authenticate(Pritanex.getToken(), ex, (byte)keyNo, authEnc, (byte)authKeyType, authData, requireIV, (byte)delay);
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
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexIOException();			
	}

	public byte[] readData(byte fileNo, int offset, int length, byte cryptoComm) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {
		byte[] data = null;
		RemotePritanexException ex = new RemotePritanexException();
		try
		{
			// fileNo and cryptoComm are already bytes and go through unchanged, while offset and
			// length are sent as full ints.
			data = PritanexRemote.getServiceAPI().PritanexDesfire_readData(Pritanex.getToken(), ex, fileNo, offset, length, cryptoComm);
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
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexIOException();	
		return data;
	}

	public void writeData(byte fileNo, int offset, byte[] data, byte cryptoComm, boolean append) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {
		RemotePritanexException ex = new RemotePritanexException();
		try
		{
			// The append flag is forwarded as is, leaving the choice between appending and writing
			// at offset to the remote side.
			PritanexRemote.getServiceAPI().PritanexDesfire_writeData(Pritanex.getToken(), ex, fileNo, offset, data, cryptoComm, append);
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
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexIOException();			
	}

	
}
