/*
 * Carries an exception across a Parcel boundary as class names plus a message. The server side
 * records a throwable with setThrowable, and writeToParcel sends four strings. On the client,
 * CREATOR and readFromParcel rebuild the object and at once rethrow any recorded runtime exception
 * or error. Recorded checked exceptions stay stored until the caller invokes the matching throwsX
 * method. The text "no exception" marks an empty slot in each name field.
 */
package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

/**
 * This class is needed to properly pass exceptions returned from the server to the client.
 */
class RemotePritanexException implements Parcelable {
	
	/**
	 * Each throwsX method compares this name for exact equality, so a subclass of the expected
	 * exception type never matches. For example, a recorded PritanexIOException is ignored by
	 * throwsPritanexException.
	 */
	private String checkedExceptionClassName = "no exception";
	private String runtimeExceptionClassName = "no exception";
	private String errorClassName = "no exception";
	/**
	 * Holds getMessage() of the recorded throwable, which may be null. Only the constructors that
	 * take a message receive it.
	 */
	private String message = "";

	void throwsPritanexException() throws PritanexException {
		if (checkedExceptionClassName.equals(PritanexException.class
				.getName())) {
			throw new PritanexException(message);
		}
	}

	void throwsPritanexIOException() throws PritanexIOException {
		if (checkedExceptionClassName.equals(PritanexIOException.class
				.getName())) {
			throw new PritanexIOException(message);
		}
	}

	void throwsPritanexNotConnectedException()
			throws PritanexNotConnectedException {
		if (checkedExceptionClassName
				.equals(PritanexNotConnectedException.class.getName())) {
			throw new PritanexNotConnectedException();
		}
	}

	void throwsPritanexFunctionNotSupportedException()
			throws PritanexFunctionNotSupportedException {
		if (checkedExceptionClassName
				.equals(PritanexFunctionNotSupportedException.class.getName())) {
			throw new PritanexFunctionNotSupportedException();
		}
	}

	/**
	 * This method can raise either of two types, so callers of it must handle the waiting-time
	 * exception too.
	 */
	void throwsPritanexSmartcardException()
			throws PritanexSmartcardException {
		if (checkedExceptionClassName.equals(PritanexSmartcardException.class
				.getName())) {
			throw new PritanexSmartcardException(message);
		}

		if (checkedExceptionClassName
				.equals(PritanexSmartcardWaitingTimeExceededException.class
						.getName())) {
			throw new PritanexSmartcardWaitingTimeExceededException();
		}
	}
	
	void throwsPritanexSmartcardNoCardPresentException()
			throws PritanexSmartcardNoCardPresentException {
		if (checkedExceptionClassName
				.equals(PritanexSmartcardNoCardPresentException.class
						.getName())) {
			throw new PritanexSmartcardNoCardPresentException();
		}
	}
	
	void throwsPritanexBusyException() throws PritanexBusyException {
		if (checkedExceptionClassName
				.equals(PritanexBusyException.class
						.getName())) {
			throw new PritanexBusyException();
		}

	}

	void throwsPritanexProxcardNoCardInFieldException()
			throws PritanexProxcardNoCardInFieldException {
		if (checkedExceptionClassName
				.equals(PritanexProxcardNoCardInFieldException.class.getName())) {
			throw new PritanexProxcardNoCardInFieldException(message);
		}
	}

	void throwsPritanexNoExclusiveAccessException()
	throws PritanexNoExclusiveAccessException {
		if (checkedExceptionClassName
		.equals(PritanexNoExclusiveAccessException.class.getName())) {
			throw new PritanexNoExclusiveAccessException();
		}
	}

	/**
	 * Rebuilds the error by reflection through its no-argument constructor, so the original
	 * message is not restored.
	 */
	private void throwsErrors() {
		if (errorClassName.equals("no exception"))
			return;

		Log.e("Pritanex Driver", "preparing to throw error: "
				+ errorClassName);
		Error e = null;
		// A missing class, a missing no-argument constructor, or a failed cast to Error is
		// swallowed here and leaves e null. That case produces the generic Error below.
		try {
			e = (Error) Class.forName(errorClassName).newInstance();
		} catch (Throwable t) {
		}
		if (e != null) {
			Log.e("Pritanex Driver", "throwing error: " + errorClassName);
			throw e;
		} else {
			throw new Error("Unable to reproduce error: "
					+ errorClassName);
		}
	}

	/**
	 * Works the same way as throwsErrors, but for RuntimeException subclasses; the message is lost
	 * as well.
	 */
	void throwsRuntimeExceptions() {
		if (runtimeExceptionClassName.equals("no exception"))
			return;

		Log.e("Pritanex Driver",
				"preparing to throw runtime exception: "
						+ runtimeExceptionClassName);
		RuntimeException e = null;
		try {
			e = (RuntimeException) Class.forName(runtimeExceptionClassName)
					.newInstance();
		} catch (Throwable t) {
		}
		if (e != null) {
			Log.e("Pritanex Driver", "Throwing runtime exception: "
					+ runtimeExceptionClassName);
			throw e;
		} else {
			throw new RuntimeException("Unable to reproduce runtime exception: "
					+ runtimeExceptionClassName);
		}
	}

	/**
	 * Each category keeps one class name, so a later call overwrites an earlier one. The shared
	 * message always comes from the most recent call.
	 */
	public void setThrowable(Throwable throwable) throws RemoteException {
		if (throwable instanceof RemoteException) {
			// this is a RemoteException, so we need to throw this one
			throw (RemoteException) throwable;
		} else if (throwable instanceof RuntimeException) {
			runtimeExceptionClassName = throwable.getClass().getName();
			message = throwable.getMessage();
		} else if (throwable instanceof Error) {
			errorClassName = throwable.getClass().getName();
			message = throwable.getMessage();
		} else {
			// a checked exception
			checkedExceptionClassName = throwable.getClass().getName();
			message = throwable.getMessage();
		}
	}


	/**
	 * Reads member variables from a parcel
	 */
	public void readFromParcel(Parcel parcel) {
		// The read order must match writeToParcel exactly: checked name, runtime name, message,
		// error name.
		checkedExceptionClassName = parcel.readString();
		runtimeExceptionClassName = parcel.readString();
		message = parcel.readString();
		errorClassName = parcel.readString();
		// Runs while the object is being unmarshalled, so createFromParcel itself throws. If both
		// names are set, the runtime exception wins and the error is never raised.
		throwsRuntimeExceptions();
		throwsErrors();
	}

	/**
	 * Writes member variables to a parcel
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(checkedExceptionClassName);
		parcel.writeString(runtimeExceptionClassName);
		parcel.writeString(message);
		parcel.writeString(errorClassName);
	}

	/**
	 * The Parcelable machinery uses this factory to rebuild instances. createFromParcel delegates
	 * to readFromParcel, so the same rethrow rules apply.
	 */
	public static final Creator<RemotePritanexException> CREATOR =
			new Creator<RemotePritanexException>() {
				@Override
				public RemotePritanexException[] newArray(int size) {
					return new RemotePritanexException[size];
				}

				@Override
				public RemotePritanexException createFromParcel(Parcel in) {
					RemotePritanexException exception = new RemotePritanexException();
					exception.readFromParcel(in);

					return exception;
				}
			};

	/**
	 * Gives a hint to the integrating program as to how to
	 * interpret this Parcelable object.
	 *
	 * @return An integer constant representing the interpretation for the data array within the object
	 */
	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}
}
