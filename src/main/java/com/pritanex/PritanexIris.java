package com.pritanex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Provides access to iris scanner features of the pritanex driver
 */
public final class PritanexIris {
	/**
	 * Created eagerly at class load, so getInstance never returns null and needs no locking.
	 */
	private static final PritanexIris instance = new PritanexIris();
	/**
	 * Static, so listeners are shared by every caller of this class, not held per instance.
	 */
	private static final EventListenerList<PritanexIrisListener> eventHandlers = new EventListenerList<PritanexIrisListener>();

	/**
	 * Called from within the package; each registered listener gets the same array, type code and
	 * size.
	 */
	static void dispatchImageDataEvent(final byte[] data, final int imageType, final int width, final int height) {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexIrisListener>() {

			@Override
			public void run(PritanexIrisListener listener) {
				listener.imageDataEvent(data, imageType, width, height);
			}
		});
	}

	private PritanexIris() {
		//hidden
	}

	/**
	 * Get the singleton instance of PritanexIris
	 */
	public static PritanexIris getInstance() {
		return instance;
	}

	/**
	 * Adds a PritanexIrisListener to this object<br/>
	 * <strong>NOTE: you should always remove listener objects using
	 * removeEventListener when they are no longer required</strong>
	 */
	public void addEventListener(PritanexIrisListener listener) {
		eventHandlers.addListener(listener);
	}

	/**
	 * Removes a PritanexIrisListener from this object<br/>
	 * <strong>NOTE: you should always remove listener objects using removeEventListener
	 * when they are no longer required</strong>
	 */
	public void removeEventListener(PritanexIrisListener listener) {
		eventHandlers.removeListener(listener);
	}

	/**
	 * Finds if the Iris scanner is supported<br/>
	 * Must call Pritanex open before calling using.
	 * @return true if the device has an Iris scanner
	 * @throws PritanexNotOpenException if you have not called Pritanex open
	 */
	public boolean isIrisSupported() {
		// A dead service reports the scanner as unsupported instead of throwing.
		try {
			return PritanexRemote.getServiceAPI().Iris_isIrisSupported(Pritanex.getToken());
		} catch (DeadObjectException e) {
			return false;
		} catch (RemoteException e) {
			// Any other binder failure is reported as the driver not being open, an unchecked
			// exception.
			throw new PritanexNotOpenException();
		}
	}

	/**
	 * Invokes the scanner for doing an Iris scan. 
	 * 
	 * The captured Iris image can be received with a listener
	 * 
	 * @throws PritanexFunctionNotSupportedException	if no Iris scanner is connected	
	 * @throws PritanexNotConnectedException	if Pritanex is not connected to android
	 */
	public void startIrisScanner() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		// The service fills this holder with any device error, because checked exceptions cannot
		// cross the binder call.
		RemotePritanexException exception = new RemotePritanexException();
		try {
			PritanexRemote.getServiceAPI().Iris_startIrisCapture(Pritanex.getToken(), exception);
		} catch (DeadObjectException e) {
			// A dead service during a scan is reported as lost exclusive access.
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// The holder is checked in a fixed order, so if several errors were set only the first one
		// listed is thrown.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
	}


	/**
	 * Stop taking IRIS image
	 * 
	 * @throws PritanexFunctionNotSupportedException	if no Iris scanner is connected	
	 * @throws PritanexNotConnectedException	if Pritanex is not connected to android
	 */
	public void stopIrisCapture() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		RemotePritanexException exception = new RemotePritanexException();
		try {
			// Uses the non-blocking service handle; when it is null the stop request is skipped
			// silently and nothing is thrown.
			IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
			if (service != null) {
				service.Iris_stopIrisCapture(Pritanex.getToken(), exception);
			}
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
	}
	
	/**
	 * Constant holder for the imageType codes passed to PritanexIrisListener; UNKNOWN is the only
	 * negative value.
	 */
	public static final class ImageType {
		private ImageType() {
			//hidden
		}

		/**
		 * null image
		 */
		public static final int NO_IMAGE = 0x00;
		/**
		 * unknown format
		 */
		public static final int UNKNOWN = -0x01;
		/**
		 * Iriscanner raw data format image
		 */
		public static final int IRITECH_RAW = 0x82;
		/**
		 * Iriscanner jpeg 2000 format image
		 */
		public static final int IRITECH_JPEG2000 = 0x8A;
		/**
		 * Mono jpeg format image
		 */
		public static final int MONO_JPEG = 0x06;
		/**
		 * Mono raw format image
		 */
		public static final int MONO_RAW = 0x02;
		/**
		 * Mono png format image
		 */
		public static final int MONO_PNG = 0x0E;
		/**
		 * Mono jpeg 2000 format image
		 */
		public static final int MONO_JPEG2000 = 0x0A;
	}

	/**
	 * Expects one byte per pixel in row-major order, so rawImage needs at least width * height
	 * bytes or indexing throws.
	 */
	private static final Bitmap getGreyscaleBitmapFromData( int width, int height, byte[] rawImage ) {

		int[] pixels = new int[width * height];

		int index = 0;

		for ( int row = 0; row < height; ++row ) {
			for ( int col = 0; col < width; ++col ) {
				// The mask reads the byte as 0 to 255, so a value of -1 becomes 255 rather than a
				// negative grey.
				int value = rawImage[index] & 0xFF;
				// Copies the grey level into red, green and blue with full alpha; for example 0x80
				// gives 0xFF808080.
				pixels[index] = 0xFF000000 | ( value << 16 ) | ( value << 8 ) | value;
				index++;
			}
		}

		return Bitmap.createBitmap( pixels, width, height, Bitmap.Config.ARGB_8888 );
	}

	/**
	 * Converts Iris image data to a greyscale Bitmap, or null for a type not decoded here
	 * @throws PritanexNotConnectedException if you have not called Pritanex connect()
	 * @throws PritanexFunctionNotSupportedException if Iris scanner is not connected
	 * @throws PritanexIOException if an I/O error occurred while communicating with Pritanex
	 * @throws PritanexNoExclusiveAccessException if this application has not acquired exclusive access to Pritanex.
	 */
	public static Bitmap getBitmapFromImageData(byte[] imageData, int imageType, int width, int height) throws
			PritanexFunctionNotSupportedException, PritanexNotConnectedException,
			PritanexIOException, PritanexNoExclusiveAccessException {
		// Raw types hold one grey byte a pixel; jpeg and png are decoded as files. JPEG 2000 and
		// any other type give null.
		Bitmap b = null;
		switch (imageType) {
		case ImageType.IRITECH_RAW:
		case ImageType.MONO_RAW:
			b = getGreyscaleBitmapFromData(width, height, imageData);
			break;
		case ImageType.MONO_JPEG:
		case ImageType.MONO_PNG:
			b = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			break;
		}
		return b;
	}

}
