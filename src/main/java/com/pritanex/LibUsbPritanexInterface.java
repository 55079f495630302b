package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

public class LibUsbPritanexInterface {

	private final static Object mSyncReadThreadLock = new Object();
	private final static Object mSyncWriteThreadLock = new Object();

	private LibUsbPritanexInterface() {
	}

	/**
	 * Keeps the USB connection to the Pritanex open.
	 * <p>
	 * In order to keep the USB connection constantly active, this method should be called periodically.
	 */
	public static void keepDeviceBusy() {
		// Allocated before the enabled check so the same holder shape is used for every service
		// call; the remote side fills it in during the call.
		RemotePritanexException remoteEx = new RemotePritanexException();

		// Does nothing unless the USB connection is already open, so this never opens a connection
		// by itself.
		if (!isPritanexIBEnabled())
			return;

		try {
			// Non-blocking lookup, so a periodic caller is never held up waiting for the service
			// to bind; a null result skips the call.
			IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
			if (service != null)
				service.PritanexIB_keepAlive(Pritanex.getToken(), remoteEx);
		} catch (PritanexNotOpenException e) {
			// Not being open yet is expected early on and is only logged, so periodic callers
			// never see an exception.
			Log.e("keepDeviceBusy", "KeepDeviceBusy pritanex not open yet");
		} catch (Exception ex) {
			Log.e("keepDeviceBusy", "Exception: =" + ex.toString());
		}

	}

	/**
	 * Checks whether the USB connection to the Pritanex is open.
	 *
	 * @return <code>true</code> if the USB connection is open, <code>false</code> otherwise.
	 */
	public static boolean isPritanexIBEnabled() {
		// Any failure, including an unbound service or a remote error, is reported as false.
		RemotePritanexException remoteEx = new RemotePritanexException();
		IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
		if (service != null) {
			try {
				return service.PritanexIB_isPritanexIBEnabled(Pritanex.getToken(), remoteEx);
			} catch (RemoteException e) {
				Log.e("isPritanexIBEnabled", "Exception: =" + e.toString());
			}
		}
		return false;
	}


	/**
	 * Clears queued packets on the service side. Remote failures, including a dead service
	 * process, are only logged.
	 */
	static void cleanPackets() {
		RemotePritanexException remoteEx = new RemotePritanexException();
		try {
			IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
			if (service != null)
				service.PritanexIB_cleanPackets(Pritanex.getToken(), remoteEx);

		} catch (DeadObjectException e) {
			Log.e("cleanPackets", "DeadObject exception" + e.toString());
		} catch (RemoteException e) {
			Log.e("cleanPackets", "remote exception" + e.toString());
		}
	}

	/**
	 * Performs a USB bulk read.
	 *
	 * @param endpoint Endpoint to read data from
	 * @param usbPacketLength Maximum number of bytes to retrieve
	 * @param timeOut_ms Timeout in milliseconds
	 * @return The response as a byte array, or an empty array if the read failed
	 */
	public static byte[] usbBulkRead(int endpoint, int usbPacketLength, int timeOut_ms) {
		// Reads are serialised on their own lock, separate from writes, so one read and one write
		// can run at the same time.
		synchronized (mSyncReadThreadLock) {
			try {
				return PritanexIBFingerprint.getInstance().usbBulkReadInternal(endpoint, usbPacketLength, timeOut_ms);
			} catch (PritanexNoExclusiveAccessException ex) {
				Log.e("usbBulkRead", "PritanexNoExclusiveAccessException");
			} catch (PritanexNotConnectedException ex) {
				Log.e("usbBulkRead", "PritanexNotConnectedException");
			} catch (Exception ex) {
				Log.e("usbBulkRead", "Exception " + ex.toString());
			}
		}

		// An empty array signals every failure, so callers cannot tell a failed read from a read
		// that returned no data.
		return new byte[0];
	}

	/**
	 * Performs a USB bulk write.
	 *
	 * @param endpoint Endpoint to write data to (not used)
	 * @param data Data to send to the Pritanex
	 * @param timeOut_ms Timeout in milliseconds
	 * @return The result of the write, or 0 if there is no exclusive access or the Pritanex is not connected.
	 */
	public static int usbBulkWrite(int endpoint, byte[] data, int timeOut_ms) {
		// Writes are serialised on a lock separate from reads.
		synchronized (mSyncWriteThreadLock) {
			try {
				// The endpoint argument is not forwarded; the write always goes where the internal
				// method sends it.
				return PritanexIBFingerprint.getInstance().usbBulkWriteInternal(data, timeOut_ms);
			} catch (PritanexNoExclusiveAccessException ex) {
				Log.e("usbBulkWrite", "PritanexNoExclusiveAccessException");
			} catch (PritanexNotConnectedException ex) {
				Log.e("usbBulkWrite", "Exception " + ex.toString());
			}
		}
		// Returns 0 only after a caught access or connection failure; other exceptions propagate
		// to the caller.
		return 0;
	}
}
