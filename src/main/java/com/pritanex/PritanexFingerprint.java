/*
 * Wraps a remote fingerprint service behind one shared object. Each command method builds a
 * RemotePritanexException and passes it, with Pritanex.getToken(), to the service interface
 * obtained from PritanexRemote. Binder failures are mapped to library exceptions in catch blocks,
 * and the errors the service recorded in the holder are raised afterwards. Long-running commands
 * return nothing, so their progress, templates and images reach callers only through the
 * package-private dispatch methods, which fan out to listeners added with addEventListener. Static
 * helpers turn raw image buffers into ARGB bitmaps and map the nested integer codes to display
 * text.
 */
package com.pritanex;

import android.graphics.Bitmap;
import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Holds no per-instance state: the listener list and the sole instance are static, so getInstance
 * always hands back the same object.
 */
public final class PritanexFingerprint
{

	/**
	 * Integer codes passed as the first argument of userMessageEvent. The values are not in
	 * declaration order, so compare against the named constants rather than ranges.
	 */
	public static final class UserMessageType
	{
		/** Message informing the user to place a finger. */
		public static final int PLACE_FINGER_FOR_ACQUISITION = 11;

		/** Message informing the user to place a finger. */
		public static final int PLACE_1ST_FINGER_FOR_ACQUISITION = 12;

		/** Message informing the user to place a finger. */
		public static final int PLACE_2ND_FINGER_FOR_ACQUISITION = 13;

		/** Message informing the user to place their finger. */
		public static final int PLACE_YOUR_FINGER = 1;

		/** Message informing the user to move their finger. */
		public static final int MOVE_YOUR_FINGER = 7;

		/** Message informing the user to remove their finger. */
		public static final int REMOVE_YOUR_FINGER = 8;

		/** Message informing the user to move their finger up. */
		public static final int MOVE_UP = 2;

		/** Message informing the user to move their finger down. */
		public static final int MOVE_DOWN = 3;

		/** Message informing the user to move their finger left. */
		public static final int MOVE_LEFT = 4;

		/** Message informing the user to move their finger right. */
		public static final int MOVE_RIGHT = 5;

		/** Message informing the user to press their finger harder onto the scanner. */
		public static final int PRESS_HARDER = 6;

		/** Message informing the user that data acquisition is complete. */
		public static final int ACQUISITION_COMPLETE = 9;

		/**
		 * Code 10 sits between ACQUISITION_COMPLETE (9) and the placement prompts (11 to 13).
		 */
		public static final int IMAGE_MESSAGE = 10;
		
		/**
		 * Codes 14 to 18 report match outcomes: 14 is the only success, and the rest each name a
		 * reason the match failed.
		 */
		public static final int MATCH_SUCCESSFUL = 14;
		public static final int MATCH_UNSUCCESSFUL_NOT_SAME_FINGER = 15;
		public static final int MATCH_UNSUCCESSFUL_DATABASE_EMPTY = 16;
		public static final int MATCH_UNSUCCESSFUL_FALSE_FINGER_DETECTED = 17;
		public static final int MATCH_UNSUCCESSFUL_MOIST_FINGER = 18;
		/**
		 * From 19 on the codes are errors and progress reports. Each from 19 to 31 has a text in
		 * getUserMessageStringFromIndex, while 32 has no case there and maps to an empty string.
		 */
		public static final int ERROR_ALREADY_ENROLLED = 19;

		public static final int ERROR_INVALID_USER_ID = 20;
	
		public static final int ERROR_INVALID_USER_DATA = 21;
/** Enrolment command progress message. */
		public static final int IMAGE_PROGRESS = 22;

		/** Enrolment command detect quality message. */
		public static final int IMAGE_DETECT_QUALITY = 23;

		/** Enrolment command code quality message. */
		public static final int IMAGE_CODE_QUALITY = 24;

		/** Command timeout message. */
		public static final int ERROR_TIMEOUT = 25;

		public static final int ERROR_SAME_FINGER = 26;

		public static final int ERROR_NO_DATABASE = 27;

		public static final int ERROR_COMMAND_IN_PROGRESS = 28;

		public static final int ERROR_DATABASE_FULL = 29;

		public static final int ERROR_ILV = 30;

		public static final int ERROR_NOT_SUPPORTED = 31;

		public static final int ERROR_INVALID_TEMPLATE = 32;

		/**
		 * Private so the class is never instantiated; it only carries constants.
		 */
		private UserMessageType()
		{
		}
	}

	/**
	 * Image format codes passed as imageType to imageDataEvent and getBitmapFromImageData, which
	 * decodes only codes 1, 3 and 4.
	 */
	public static final class ImageType
	{
		/**
		 * Has no case in getBitmapFromImageData or getImageTypeStringFromIndex, so it yields null
		 * and an empty string there.
		 */
		public static final int UNKNOWN = -1;

		/** No image for this capture. */
		public static final int NO_IMAGE = 0;

		/** Uncompressed image. */
		public static final int IMG_NO_COMPRESSION = 1;

		/** Sagem compressed image. */
		public static final int IMG_V1_COMPRESSION = 2;

		/**
		 * Not decoded locally: getBitmapFromImageData sends these bytes to the service through
		 * decodeWSQFile.
		 */
		public static final int IMG_WSQ_COMPRESSION = 3;

		/**
		 * Packed one bit per pixel and drawn by getBlackAndWhiteBitmapFromData.
		 */
		public static final int IMG_PREVIEW = 4;

		/**
		 * Private so the class only carries constants.
		 */
		private ImageType()
		{
		}
	}

	/**
	 * Template format codes passed as templateType to templateDataEvent and to the verify methods.
	 * getTemplateTypeStringFromIndex names codes 0 to 10.
	 */
	public static final class TemplateType
	{
		/**
		 * Falls to the default branch of getTemplateTypeStringFromIndex and yields an empty
		 * string.
		 */
		public static final int UNKNOWN = -1;

		/** No template for this capture */
		public static final int NO_TEMPLATE = 0;

		/** Sagem compressed template. */
		public static final int PK_COMP_V2 = 1;

		/** Sagem compressed template, normalised. */
		public static final int PK_COMP_V2_NORM = 2;

		/** Sagem uncompressed template. */
		public static final int PK_MAT = 3;

		/** Sagem uncompressed template, normalised. */
		public static final int PK_MAT_NORM = 4;

		/** ANSI INCITS 378-2004 template */
		public static final int ISO_PK_DATA_ANSI_378 = 5;

		/** ISO PK Minex A specification */
		public static final int ISO_PK_DATA_MINEX_A = 6;

		/** ISO fingerprint minutiae record */
		public static final int ISO_PK_DATA_FMR = 7;

		/** ISO normal format */
		public static final int ISO_PK_DATA_FMC_NS = 8;

		/** ISO compact format */
		public static final int ISO_PK_DATA_FMC_CS = 9;
		
		/** DIN compact format. */
		public static final int PK_DIN_V66400 = 10;

		/**
		 * Private so the class only carries constants.
		 */
		private TemplateType()
		{
		}
	}

	/**
	 * Static so that the static dispatch methods, which have no instance to work from, reach the
	 * same listeners that were registered through the shared instance.
	 */
	private static final EventListenerList<PritanexFingerprintListener> eventHandlers = new EventListenerList<PritanexFingerprintListener>();

	/**
	 * Created eagerly during class initialisation. The constructor does nothing, so its order
	 * against eventHandlers does not matter.
	 */
	private static final PritanexFingerprint instance = new PritanexFingerprint();

	/**
	 * Private so getInstance is the only way to reach the object.
	 */
	private PritanexFingerprint()
	{
	}

	/**
	 * Called from within the package to report progress. The parameters are final because the
	 * anonymous runner captures them and forwards them unchanged to whichever listener
	 * dispatchEvent hands it.
	 */
	static void dispatchUserMessageEvent(final int messageId, final int number, final int total,
	            final PritanexFingerprintUserRecord userRecord)
	{
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexFingerprintListener>()
		{
			@Override
			public void run(PritanexFingerprintListener listener)
			{
				// number and total land in the slots the listener interface calls quality and
				// percentDone.
				listener.userMessageEvent(messageId, number, total, userRecord);
			}
		});
	}

	/**
	 * Every listener the runner is applied to receives the same array object, so a listener that
	 * changes the bytes changes what later listeners see.
	 */
	static void dispatchTemplateDataEvent(final byte data[], final int templateType)
	{
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexFingerprintListener>()
		{
			@Override
			public void run(PritanexFingerprintListener listener)
			{
				listener.templateDataEvent(data, templateType);
			}
		});
	}

	/**
	 * numRows and numColumns correspond to the height and width arguments of
	 * getBitmapFromImageData. For example, a 300-row by 200-column image is decoded with height
	 * 300 and width 200.
	 */
	static void dispatchImageDataEvent(final byte data[], final int imageType, final int numRows,
	            final int numColumns)
	{
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexFingerprintListener>()
		{
			@Override
			public void run(PritanexFingerprintListener listener)
			{
				listener.imageDataEvent(data, imageType, numRows, numColumns);
			}
		});
	}

	public static PritanexFingerprint getInstance()
	{
		return instance;
	}

	/**
	 * Stored in the static list that all three dispatch methods use.
	 */
	public void addEventListener(PritanexFingerprintListener listener)
	{
		eventHandlers.addListener(listener);
	}

	public void removeEventListener(PritanexFingerprintListener listener)
	{
		eventHandlers.removeListener(listener);
	}

	/**
	 * Check whether a Pritanex that supports fingerprint recognition is connected.
	 * 
	 * @return true if fingerprint recognition is supported, false otherwise or if the service has died.
	 * 
	 */
	public boolean isFingerprintSupported()
	{

		// DeadObjectException is a subclass of RemoteException, so its catch must come first. A
		// dead service is reported as "not supported" rather than as an error, while any other
		// binder failure becomes PritanexNotOpenException.
		try
		{
			return PritanexRemote.getServiceAPI().Fingerprint_isFingerprintSupported(Pritanex.getToken());
		}
		catch(DeadObjectException e)
		{
			return false;
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
	}

	public void clearFingerprintDatabase() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
	            PritanexBusyException, PritanexIOException, PritanexNoExclusiveAccessException
	{
		// The service fills this holder during the call. Errors it records are raised only by the
		// throws calls after the call returns, whereas binder failures are mapped in the catch
		// blocks and never reach those calls.
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().Fingerprint_clearFingerprintDatabase(Pritanex.getToken(), remoteException);
		}
		catch(DeadObjectException e)
		{
			// In the command methods a dead service is reported as loss of exclusive access,
			// unlike isFingerprintSupported, which returns false.
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		// The checks run in this fixed order after a completed transaction. This method also
		// checks for an I/O error, which the reset and capture commands below do not.
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
		remoteException.throwsPritanexIOException();
	}

	/**
	 * Same call pattern as clearFingerprintDatabase, but through a different service entry point
	 * and with only the first four checks.
	 */
	public void resetFingerprintDatabase() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
	            PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().PritanexFingerprint_resetDatabase(Pritanex.getToken(), remoteException);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	public void abort() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException,
	            PritanexNoExclusiveAccessException
	{
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			// Uses the non-blocking accessor. When it returns null, the abort call is skipped and
			// the checks below run against a holder the service never touched.
			IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
			if(service != null)
			{
				service.PritanexFingerprint_abort(Pritanex.getToken(), remoteException);			}
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	/**
	 * Passes hand, finger, timeout, attempts and userData to the service unchanged. Nothing is
	 * returned, so outcomes reach the caller only through the holder's exceptions or the
	 * dispatched events.
	 */
	public void enrolFingerprintToDatabase_v2(int hand, int finger, int timeout, final int attempts,
	            PritanexFingerprintUserRecord userData) throws PritanexFunctionNotSupportedException,
	            PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().Fingerprint_enrolFingerprintToDatabase_v2(Pritanex.getToken(), remoteException,
		            hand, finger, timeout, attempts, userData);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	/**
	 * Same as enrolFingerprintToDatabase_v2, but no user record is sent to the service.
	 */
	public void enrolFingerprint_v2(int hand, int finger, int timeout, int attempts)
	            throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException,
	            PritanexNoExclusiveAccessException
	{
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().Fingerprint_enrolFingerprint_v2(Pritanex.getToken(), remoteException, hand,
		            finger, timeout, attempts);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	/**
	 * templateType should be one of the TemplateType codes; it is forwarded unchanged with the
	 * template bytes.
	 */
	public void verifyFingerprint_v2(byte[] templateData, int templateType) throws PritanexFunctionNotSupportedException,
	            PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().Fingerprint_verifyFingerprint_v2(Pritanex.getToken(), remoteException, templateData, templateType);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	/**
	 * Takes no input, so any identification outcome reaches the caller only through events or the
	 * holder's exceptions.
	 */
	public void identifyFingerprint_v2() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
	            PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().Fingerprint_identifyFingerprint_v2(Pritanex.getToken(), remoteException);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	/**
	 * The only command that returns a value. The service's int is returned only after all five
	 * checks pass, and maxResults is forwarded unchanged.
	 */
	public int compareTemplates(byte querytemplatedata[], PritanexFingerprintUserRecord templateUserdata[],
	            int maxResults) throws PritanexNoExclusiveAccessException, PritanexFunctionNotSupportedException,
	            PritanexNotConnectedException, PritanexBusyException, PritanexIOException
	{
		RemotePritanexException remoteException = new RemotePritanexException();
		// Initialised because the assignment inside try might not run; every path on which it
		// doesn't run ends in a throw.
		int result = 0;
		try
		{
			result = PritanexRemote.getServiceAPI().PritanexFingerprint_compareTemplates(Pritanex.getToken(),
		            remoteException, querytemplatedata, templateUserdata, maxResults);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
		remoteException.throwsPritanexIOException();
		return result;
	}

	/**
	 * @deprecated use enrolFingerprintToDatabase_v2 instead.
	 */
	@Deprecated
	public void enrolFingerprintToDatabase(int hand, int finger, int timeout, final int attempts,
	            PritanexFingerprintUserRecord userData) throws PritanexFunctionNotSupportedException,
	            PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		// Same pattern as the _v2 method, through the older service entry point.
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().Fingerprint_enrolFingerprintToDatabase(Pritanex.getToken(), remoteException,
		            hand, finger, timeout, attempts, userData);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	/**
	 * @deprecated use enrolFingerprint_v2 instead.
	 */
	@Deprecated
	public void enrolFingerprint(int hand, int finger, int timeout, int attempts)
	            throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException,
	            PritanexNoExclusiveAccessException
	{
		// Same pattern as enrolFingerprint_v2, through the older service entry point.
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().Fingerprint_enrolFingerprint(Pritanex.getToken(), remoteException, hand, finger,
		            timeout, attempts);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	/**
	 * @deprecated use verifyFingerprint_v2 instead.
	 */
	@Deprecated
	public void verifyFingerprint(byte[] templateData, int templateType) throws PritanexFunctionNotSupportedException,
	            PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		// Same pattern as verifyFingerprint_v2, through the older service entry point.
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().Fingerprint_verifyFingerprint(Pritanex.getToken(), remoteException,
		            templateData, templateType);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	/**
	 * @deprecated use identifyFingerprint_v2 instead.
	 */
	@Deprecated
	public void identifyFingerprint() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
	            PritanexBusyException, PritanexNoExclusiveAccessException
	{
		// Same pattern as identifyFingerprint_v2, through the older service entry point.
		RemotePritanexException remoteException = new RemotePritanexException();
		try
		{
			PritanexRemote.getServiceAPI().Fingerprint_identifyFingerprint(Pritanex.getToken(), remoteException);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexBusyException();
	}

	/**
	 * @deprecated use getBitmapFromImageData instead.
	 */
	@Deprecated
	public Bitmap decodeWSQFile(byte encodedImage[]) throws PritanexFunctionNotSupportedException,
	            PritanexNotConnectedException, PritanexIOException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remoteException = new RemotePritanexException();
		// Returned as null only if the service itself returns null; every failure path throws
		// instead.
		Bitmap b = null;
		try
		{
			// The decode runs in the service, not locally, and the final argument here is always
			// false.
			b = PritanexRemote.getServiceAPI().Fingerprint_decodeWSQFile(Pritanex.getToken(), remoteException,
		            encodedImage, false);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		remoteException.throwsPritanexNoExclusiveAccessException();
		remoteException.throwsPritanexFunctionNotSupportedException();
		remoteException.throwsPritanexNotConnectedException();
		remoteException.throwsPritanexIOException();
		return b;
	}

	/** Returns a greyscale bitmap object for IMG_NO_COMPRESSION and IMG_WSQ_COMPRESSION, a black and white bitmap object
   * for IMG_PREVIEW, and null for any other image type.
   * * @param imageData Pointer to the byte array containing the image data.
   *  * @param imageType Image type index.
   *  * @param height Height of the bitmap object (in pixels).
   *  * @param width Width of the bitmap object (in pixels).
   *  */
	public static Bitmap getBitmapFromImageData(byte imageData[], int imageType, int height, int width)
	            throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexIOException,
	            PritanexNoExclusiveAccessException
	{
		// Stays null for IMG_V1_COMPRESSION, NO_IMAGE, UNKNOWN and any code without a case.
		Bitmap decodedBitmap = null;
		switch(imageType)
		{
		case PritanexFingerprint.ImageType.IMG_NO_COMPRESSION:
			// The helper takes width first, so this method's height and width parameters are
			// swapped back into the helper's order here.
			decodedBitmap = getGreyscaleBitmapFromData(width, height, imageData);
			break;
		case PritanexFingerprint.ImageType.IMG_WSQ_COMPRESSION:
			// This is a static method, so it goes through getInstance to reach the service.
			// Exceptions from the decode propagate unchanged.
			decodedBitmap = getInstance().decodeWSQFile(imageData);
			break;
		case PritanexFingerprint.ImageType.IMG_PREVIEW:
			decodedBitmap = getBlackAndWhiteBitmapFromData(width, height, imageData);
			break;
		// Explicitly left null; no local decoder exists for this format.
		case PritanexFingerprint.ImageType.IMG_V1_COMPRESSION:
			break;
		}
		return decodedBitmap;
	}

	// read from 1 bpp data buffer to create a black and white bitmap object
	@Deprecated
	public static final Bitmap getBlackAndWhiteBitmapFromData(final int width, final int height, byte[] blackWhiteData)
	{
		
		// Bits are read most significant first, and rows are packed back to back with no padding.
		// The input therefore needs at least (width*height+7)/8 bytes; for width 3 and height 2,
		// all six pixels come from the first byte.
		int pixelIndex = 0;
		int size = (width * height);
		int pixels[] = new int[size];

		int bitIndex = 0;
		int byteIndex = 0;
		for(int row = 0; row < height; row++)
		{
			for(int column = 0; column < width; column++)
			{
				// Shifting left by bitIndex moves the wanted bit into position 7 before the mask,
				// so byte 0xA0 yields white, black, white, black for its first four pixels. Sign
				// extension of negative bytes only sets bits above 7, which the mask drops.
				boolean bitColour = (blackWhiteData[byteIndex] << bitIndex & 0x080) > 0;
				++bitIndex;
				// After eight pixels the next byte is started, regardless of where a row ends.
				if(bitIndex == 8)
				{
					++byteIndex;
					bitIndex = 0; // next byte of data
				}
				// Set bits become opaque white and clear bits opaque black.
				pixels[pixelIndex++] = (bitColour) ? 0xFFFFFFFF : 0xFF000000;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	// Utility function to extract a greyscale bitmap object from a byte array data buffer
	@Deprecated
	public static final Bitmap getGreyscaleBitmapFromData(final int width, final int height, byte[] greyscaleData)
	{
		// One byte per pixel in row order, so the input needs at least width*height bytes.
		int pixelIndex = 0;
		int size = (width * height);
		int pixels[] = new int[size];

		// now unpack the data with a simple mapped 8bpp greyscale map 
		for(int row = 0; row < height; row++)
		{
			for(int column = 0; column < width; column++)
			{
				// The mask undoes sign extension, so byte -1 becomes 255 and gives opaque white
				// 0xFFFFFFFF, while 128 gives 0xFF808080.
				int thisGrey = greyscaleData[pixelIndex]&0xFF;
				// pixelIndex walks input and output together, since each pixel has exactly one
				// byte.
				pixels[pixelIndex++] = 0xFF000000 | (thisGrey<<16) | (thisGrey<<8) | thisGrey;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Returns an empty string, never null, for codes without a case, including UNKNOWN.
	 */
	public static final String getImageTypeStringFromIndex(int index)
	{
		switch(index)
		{
		case ImageType.NO_IMAGE:
			return "No image";

		case ImageType.IMG_NO_COMPRESSION:
			return "Image without Compression";

		case ImageType.IMG_V1_COMPRESSION:
			return "Image with Sagem MorphoSmart(TM) Compression";

		case ImageType.IMG_WSQ_COMPRESSION:
			return "Image with Wavelet Scalar Quantisation Compression";

		case ImageType.IMG_PREVIEW:
			return "Preview image";

		default:
			return "";
		}
	}

	/**
	 * Codes 0 to 10 have names. The default branch breaks out to the empty string after the
	 * switch, which has the same effect as returning it directly.
	 */
	public static final String getTemplateTypeStringFromIndex(int index)
	{
		switch(index)
		{
		case TemplateType.NO_TEMPLATE:
			return "No Template";

		case TemplateType.PK_COMP_V2:
			return "Sagem Compressed Template";

		case TemplateType.PK_COMP_V2_NORM:
			return "Sagem Compressed Template (Normalised)";

		case TemplateType.PK_MAT:
			return "Sagem Uncompressed Template";

		case TemplateType.PK_MAT_NORM:
			return "Sagem Uncompressed Template (Normalised)";

		case TemplateType.ISO_PK_DATA_ANSI_378:
			return "ANSI INCITS 378-2004 Template";

		case TemplateType.ISO_PK_DATA_MINEX_A:
			return "MINEX A Specification (Restricted ANSI INCITS 378-2004) Template";

		case TemplateType.ISO_PK_DATA_FMR:
			return "ISO/IEC 19794-2 Finger Minutiae Record";

		case TemplateType.ISO_PK_DATA_FMC_NS:
			return "ISO/IEC 19794-2 Finger Minutiae Card Record, Normal Size";

		case TemplateType.ISO_PK_DATA_FMC_CS:
			return "ISO/IEC 19794-2 Finger Minutiae Card Record, Compact Size";

		case TemplateType.PK_DIN_V66400:
			return "DIN V66400 fingerprint template, Compact Size";

		default:
			break;
		}
		return "";
	}

	/**
	 * Covers codes 1 to 31; any other value, including ERROR_INVALID_TEMPLATE, returns an empty
	 * string.
	 */
	public static final String getUserMessageStringFromIndex(int index)
	{

		switch(index)
		{
		case UserMessageType.PLACE_FINGER_FOR_ACQUISITION:
			return "Place finger for acquisition";

		case UserMessageType.PLACE_1ST_FINGER_FOR_ACQUISITION:
			return "Place 1st finger for acquisition";

		case UserMessageType.PLACE_2ND_FINGER_FOR_ACQUISITION:
			return "Place 2nd finger for acquisition";

		case UserMessageType.PLACE_YOUR_FINGER:
			return "Place your finger";

		case UserMessageType.MOVE_YOUR_FINGER:
			return "Move your finger";

		case UserMessageType.REMOVE_YOUR_FINGER:
			return "Remove your finger";

		case UserMessageType.MOVE_UP:
			return "Move up";

		case UserMessageType.MOVE_DOWN:
			return "Move down";

		case UserMessageType.MOVE_LEFT:
			return "Move left";

		case UserMessageType.MOVE_RIGHT:
			return "Move right";

		case UserMessageType.PRESS_HARDER:
			return "Press harder";

		case UserMessageType.ACQUISITION_COMPLETE:
			return "Acquisition completed successfully";

		case UserMessageType.IMAGE_MESSAGE:
			return "Image message";

		case UserMessageType.MATCH_SUCCESSFUL:
			return "Match successful";

		case UserMessageType.MATCH_UNSUCCESSFUL_NOT_SAME_FINGER:
			return "Match unsuccessful, not the same finger";

		case UserMessageType.MATCH_UNSUCCESSFUL_DATABASE_EMPTY:
			return "Match unsuccessful, database empty";

		case UserMessageType.MATCH_UNSUCCESSFUL_FALSE_FINGER_DETECTED:
			return "Match unsuccessful, false finger detected";

		case UserMessageType.MATCH_UNSUCCESSFUL_MOIST_FINGER:
			return "Match unsuccessful, finger too moist or scanner is wet";

		case UserMessageType.ERROR_ALREADY_ENROLLED:
			return "This user is already enrolled.";

		case UserMessageType.ERROR_INVALID_USER_ID:
			return "The user ID is invalid.";

		case UserMessageType.ERROR_INVALID_USER_DATA:
			return "The user data is invalid.";

		case UserMessageType.IMAGE_PROGRESS:
			return "Image progress message";

		case UserMessageType.IMAGE_DETECT_QUALITY:
			return "Image detect quality message";
			
		case UserMessageType.IMAGE_CODE_QUALITY:
			return "Image code quality message";
			
		case UserMessageType.ERROR_TIMEOUT:
			return "Timed out.";
			
		case UserMessageType.ERROR_SAME_FINGER:
			return "Same finger detected.";
			
		case UserMessageType.ERROR_NO_DATABASE:
			return "Local database was not found.";
		case UserMessageType.ERROR_COMMAND_IN_PROGRESS:
			return "Command currently in progress.";
		case UserMessageType.ERROR_DATABASE_FULL:
			return "Local database is full.";
			
		case UserMessageType.ERROR_ILV:
			return "Received ILV error.";
		case UserMessageType.ERROR_NOT_SUPPORTED:
			return "This function is not supported on this device.";
		default:
			return "";
		}

	}

}
