package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

public class PritanexUtil {
	private PritanexUtil(){
		
	}
	
	/**
	 * Converts the input into a hex string.
	 * If UIDData is null, the hex string "null" is returned.
	 * If UIDData is empty, an empty string is returned.
	 * @param UIDData the data to be converted to a string
	 * @return The hex string
	 */
	public static String getHexString(byte ... UIDData){
		if(UIDData==null)
			return "null";
		if(UIDData.length == 0)
			return "";		
		// For n bytes the result is n two-character pairs plus n-1 spaces, so 3n-1 characters. For
		// 2 bytes, "0A FF" is 5 characters.
		StringBuffer buffer = new StringBuffer(3*UIDData.length-1);

		for(int i = 0; i < UIDData.length; i++){
			if(i != 0){
				buffer.append(" ");
			}
			// Adding 0x100 forces three hex digits, so dropping the first keeps a leading zero.
			// 0x0A becomes "10a", then "0a", then "0A".
			buffer.append(Integer.toString((UIDData[i]&(0xFF))+0x100, 16).substring(1).toUpperCase());
		}
		
		return buffer.toString();
	}
	
	/**
	 * Decodes JPEG 2000 image data and fetches the decoded result in chunks.
	 * @param data
	 * @param offset
	 * @param maxWidth
	 * @return The extracted and decoded image data
	 * @throws PritanexNoExclusiveAccessException 
	 */
	public static byte[] decodeJpeg2k(byte[] data, int offset, int maxWidth) throws PritanexNoExclusiveAccessException {
		// Decoding runs on the service side. Only the total size comes back, and the bytes are
		// then pulled in chunks.
		int totalNumOfBytes = decodeJpeg2k_v2(data, offset, maxWidth);
		// A negative total is treated as zero, which produces an empty array.
		if(totalNumOfBytes < 0){
			totalNumOfBytes = 0;
		}
		byte[] returnRawImage = new byte[totalNumOfBytes];
		int byteCounter = 0;

		while(true){
			if(byteCounter >= totalNumOfBytes){
				break;
			}
			
			// The argument is the byte offset already filled. The service returns the chunk
			// starting there.
			byte[] buffer = fetchJpeg2k_v2(byteCounter);
			
			// If a chunk would run past the reported total, copying stops and the array keeps the
			// bytes received so far. Unfilled bytes stay zero.
			if(buffer.length + byteCounter <= returnRawImage.length){
				System.arraycopy(buffer, 0, returnRawImage, byteCounter, buffer.length);
			} else {
				break;
			}
			byteCounter+=buffer.length;
		}
		
		return returnRawImage;
	}
	
	/**
	 * Starts decoding on the service side.
	 * @param data
	 * @param offset
	 * @param maxWidth
	 * @return the total number of decoded bytes
	 * @throws PritanexNoExclusiveAccessException 
	 */
	private static int decodeJpeg2k_v2(byte[] data, int offset, int maxWidth) throws PritanexNoExclusiveAccessException{
		RemotePritanexException ex = new RemotePritanexException();
		int result = 0;
		try {
			result = PritanexRemote.getServiceAPI().PritanexUtil_decodeJPEG2k_v2(Pritanex.getToken(), data, offset, maxWidth, ex);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		return result;
	}
	
	/**
	 * Fetches a chunk of the decoded image starting at the given byte position.
	 * @param column
	 * @return the next chunk of decoded bytes
	 * @throws PritanexNoExclusiveAccessException 
	 */
	private static byte[] fetchJpeg2k_v2(int column) throws PritanexNoExclusiveAccessException {
		RemotePritanexException ex = new RemotePritanexException();
		byte[] result = null;
		try {
			result = PritanexRemote.getServiceAPI().PritanexUtil_fetchJPEG2k_v2(Pritanex.getToken(), column, ex);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
		return result;
	}

	/**
	 * Makes the Pritanex beep
	 * @throws PritanexNoExclusiveAccessException 
	 */
	public static void beep() throws PritanexNoExclusiveAccessException{
		RemotePritanexException ex = new RemotePritanexException();
		try {
			PritanexRemote.getServiceAPI().PritanexUtil_beep(Pritanex.getToken(), ex);
		} catch (DeadObjectException e){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		ex.throwsPritanexNoExclusiveAccessException();
	}
}
