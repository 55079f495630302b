/*
 * Forwards UHF tag reads and writes to the remote service from one shared instance, passing the
 * client token with every call. Each checked method gives the service a RemotePritanexException
 * holder and, once the call returns, rethrows the errors it reports in a fixed order. A
 * DeadObjectException maps to PritanexNoExclusiveAccessException, and any other RemoteException
 * maps to the unchecked PritanexNotOpenException. The position of the token differs between calls:
 * readTagData and writeTagData pass it after their own arguments, while the multi-tag reads pass
 * it first.
 */
package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

public class PritanexUHF {
	/**
	 * Package-private and not final, unlike the smartcard singleton, so code in this package can
	 * reassign it.
	 */
	static PritanexUHF instance = new PritanexUHF();
	
	private PritanexUHF(){}
	
	public static PritanexUHF getInstance(){
		return instance;
	}
	
	/**
	 * A dead connection is swallowed by the empty catch and reported as false; other remote
	 * failures throw.
	 */
	public boolean isPritanexUHFSupported(){
		boolean isUHFSupported = false;
		try {
			isUHFSupported = PritanexRemote.getServiceAPI().PritanexUHF_isPritanexUHFSupported(Pritanex.getToken());
		} catch (DeadObjectException e){
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		return isUHFSupported;
	}
	
	
	/**
	 * The bank, address, word count and password go to the service unchanged, and the returned
	 * array's length is not checked here.
	 */
	public byte[] readTagData(int bank, int startAddress, int lenWords, int password) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException{
		RemotePritanexException ex = new RemotePritanexException();
		byte[] result = null;
		try {
			result = PritanexRemote.getServiceAPI().PritanexUHF_readTagData(bank, startAddress, lenWords, password, Pritanex.getToken(), ex);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		// Tag absence is reported with the Proxcard no-card-in-field exception type, which comes
		// after the busy check in this method.
		ex.throwsPritanexProxcardNoCardInFieldException();
		ex.throwsPritanexIOException();
		return result;
	}
	
	

	/**
	 * Sends data as given and returns nothing; failures arrive only as exceptions.
	 */
	public void writeTagData(int bank, int startAddress, byte[] data, int password) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException{
		RemotePritanexException ex = new RemotePritanexException();

		try {
			PritanexRemote.getServiceAPI().PritanexUHF_writeTagData(bank, startAddress, data, password, Pritanex.getToken(), ex);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexProxcardNoCardInFieldException();
		ex.throwsPritanexIOException();
	}
	/**
	 * @deprecated Use the readMultipleTags overload that takes an additional int parameter.
	 */
	@Deprecated
	public PritanexProxcardDataType[] readMultipleTags(byte method, int bank, int startAddress, int lenWords, byte[] targetIDs, boolean passwordMatch) throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException, PritanexProxcardNoCardInFieldException{
		RemotePritanexException ex = new RemotePritanexException();
		PritanexProxcardDataType[] result = null;
		try {
			result = PritanexRemote.getServiceAPI().PritanexUHF_readTagMultiple(Pritanex.getToken(), ex, method, bank, startAddress, lenWords, targetIDs, passwordMatch);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// Unlike the single-tag methods, the multi-tag reads test for no tag in the field before
		// any other error.
		ex.throwsPritanexProxcardNoCardInFieldException();
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexIOException();

		return result;
	}
	
	/**
	 * The same as the deprecated overload, but it also passes xORLimit to
	 * PritanexUHF_readTagMultiple_v2.
	 */
	public PritanexProxcardDataType[] readMultipleTags(byte method, int bank, int startAddress, int lenWords, byte[] targetIDs, boolean passwordMatch, int xORLimit) throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException, PritanexProxcardNoCardInFieldException{
		RemotePritanexException ex = new RemotePritanexException();
		PritanexProxcardDataType[] result = null;
		try {
			// Identical to the deprecated overload apart from calling
			// PritanexUHF_readTagMultiple_v2 and appending xORLimit.
			result = PritanexRemote.getServiceAPI().PritanexUHF_readTagMultiple_v2(Pritanex.getToken(), ex, method, bank, startAddress, lenWords, targetIDs, passwordMatch, xORLimit);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexProxcardNoCardInFieldException();
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexIOException();

		return result;
	}
	
	/**
	 * All ten caller arguments go to PritanexUHF_readMultipleTagData unchanged and in the same
	 * order, after the token and the error holder.
	 */
	public PritanexProxcardDataType[] readMultipleTagData(int antennaID, int command, int identifier, int identifierLength, int offset, byte memoryMap, int count, int wordCount, byte[] data, boolean passwordMatch) throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException, PritanexProxcardNoCardInFieldException{
		RemotePritanexException ex = new RemotePritanexException();
		PritanexProxcardDataType[] result = null;
		try {
			result = PritanexRemote.getServiceAPI().PritanexUHF_readMultipleTagData(Pritanex.getToken(), ex, antennaID, command, identifier, identifierLength, offset, memoryMap, count, wordCount, data, passwordMatch);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// Uses the same check order as readMultipleTags, with the no-tag check first.
		ex.throwsPritanexProxcardNoCardInFieldException();
		ex.throwsPritanexNoExclusiveAccessException();
		ex.throwsPritanexNotConnectedException();
		ex.throwsPritanexFunctionNotSupportedException();
		ex.throwsPritanexBusyException();
		ex.throwsPritanexIOException();

		return result;
	}
}
