/*
 * Defines a Binder callback contract that lets one process send one-way notifications to another,
 * covering connection, buttons, smartcard, barcode, fingerprint, magstripe, passport, prox card,
 * contactless payment, signature capture, progress, exclusive access and iris. A receiver extends
 * Stub and implements the abstract methods; a sender gets an IPritanexCallback from
 * Stub.asInterface and calls it like a local object. When the receiver is remote, Proxy writes the
 * interface token and each argument into a Parcel and sends it under a fixed transaction code.
 * Stub.onTransact then checks the token, reads the arguments back in the same order and calls the
 * matching method. The Parcel carries no field names, so for each code the write order in Proxy
 * and the read order in onTransact must stay identical.
 */
package com.pritanex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method returns void. Through Proxy, every call is sent with FLAG_ONEWAY, so the sender
 * gets no result and does not see exceptions thrown by the receiver's method. A RemoteException
 * reports only a transport failure. When asInterface returns a local Stub, calls are plain Java
 * calls and exceptions do propagate to the caller.
 */
public abstract interface IPritanexCallback extends IInterface
{
  /**
   * Sent as transaction 1: devicePath, then serialNumber, then type. A null string is written as
   * null and read back as null.
   */
  public abstract void pritanexConnectedEvent(String devicePath, String serialNumber, int type)
    throws RemoteException;

  /**
   * Carries no arguments, so the receiver can tell it apart from other argument-free events only
   * by its transaction code.
   */
  public abstract void pritanexDisconnectedEvent()
    throws RemoteException;

  /**
   * appName is the only value written after the token, as one string.
   */
  public abstract void pritanexDeviceAcquiredInOtherApp(String appName)
	    throws RemoteException;

  /**
   * The boolean crosses as an int, 1 for true and 0 for false, and the receiver reads any nonzero
   * value as true.
   */
  public abstract void pritanexLeftButtonEvent(boolean state)
    throws RemoteException;

  public abstract void pritanexRightButtonEvent(boolean state)
    throws RemoteException;

  /**
   * Carries only the interface token. Inserted and removed are told apart solely by codes 6 and 7.
   */
  public abstract void smartcardInsertedEvent()
    throws RemoteException;

  public abstract void smartcardRemovedEvent()
    throws RemoteException;

  public abstract void barcodeTriggeredEvent()
    throws RemoteException;

  /**
   * barcode is written before barcodeSymbology. Swapping them on only one side would make the
   * receiver read the string slot as an int.
   */
  public abstract void barcodeScannedEvent(String barcode, int barcodeSymbology)
    throws RemoteException;

  public abstract void barcodeTimeoutEvent()
    throws RemoteException;

  public abstract void barcodeStoppedEvent()
    throws RemoteException;

  /**
   * record may be null. A leading int flag, 1 or 0, tells the receiver whether
   * PritanexFingerprintUserRecord data follows the three ints.
   */
  public abstract void fingerprint_userMessageEvent(int messageType, int status, int errorOrQuality, PritanexFingerprintUserRecord record)
    throws RemoteException;

  /**
   * The array goes first, then errorOrQuality. A null array arrives as null.
   */
  public abstract void fingerprint_templateDataEvent(byte[] templateData, int errorOrQuality)
    throws RemoteException;

  /**
   * The layout is one byte array followed by three ints in the order width, height,
   * errorOrDensity.
   */
  public abstract void fingerprint_imageDataEvent(byte[] imageData, int width, int height, int errorOrDensity)
    throws RemoteException;

  /**
   * The three arrays are written in fixed track order, and each may be null independently of the
   * others.
   */
  public abstract void magstripe_magstripeReadEvent(byte[] track1Buffer, byte[] track2Buffer, byte[] track3Buffer)
    throws RemoteException;

  /**
   * mrz travels as a single string and may be null.
   */
  public abstract void passport_passportReadEvent(String mrz)
    throws RemoteException;

  public abstract void proxcardTriggeredEvent()
    throws RemoteException;

  /**
   * cardId is written as a byte array before systemCode.
   */
  public abstract void proxcardScannedEvent(byte[] cardId, int systemCode)
    throws RemoteException;

  public abstract void proxcardTimeoutEvent()
    throws RemoteException;

  public abstract void proxcardStoppedEvent()
    throws RemoteException;

  public abstract void pritanexContactlessPaymentTriggeredEvent()
    throws RemoteException;

  /**
   * The layout is two byte arrays, then isFromMagStripe as an int 1 or 0, then systemCode.
   */
  public abstract void pritanexContactlessPaymentScannedEvent(byte[] traceData, byte[] panData, boolean isFromMagStripe, int systemCode)
    throws RemoteException;

  public abstract void pritanexContactlessPaymentTimeoutEvent()
    throws RemoteException;

  public abstract void pritanexContactlessPaymentStoppedEvent()
    throws RemoteException;

  public abstract void signatureCapture_startedEvent()
    throws RemoteException;

  public abstract void signatureCapture_stoppedEvent()
    throws RemoteException;

  /**
   * Sent as a typed array, and each point is rebuilt on the receiving side through its CREATOR.
   */
  public abstract void signatureCapture_penPointsEvent(PritanexSignatureCapturePoint[] capturePoints)
    throws RemoteException;

  public abstract void signatureCapture_penUpEvent()
    throws RemoteException;

  /**
   * percentage is passed as given. Nothing on either side limits it to a range.
   */
  public abstract void pritanexMRTD_progressUpdate(int percentage)
    throws RemoteException;

  public abstract void pritanexAcquiredExclusiveAccessEvent()
    throws RemoteException;
  
  /**
   * The parameter is named deviceId here and appName in Proxy. Only its position in the parcel
   * matters, so the differing names have no effect on what is delivered.
   */
  public abstract void pritanexExclusiveAccessQueuedEvent(String deviceId)
		    throws RemoteException;
  
  public abstract void pritanexLostExclusiveAccessEvent(String deviceId)
		    throws RemoteException;
  
  /**
   * Uses the same layout as magstripe_magstripeReadEvent but code 33, so the receiver tells the
   * two apart only by code.
   */
  public abstract void magstripe_magstripeRawReadEvent(byte[] track1Buffer, byte[] track2Buffer, byte[] track3Buffer)
			    throws RemoteException;
  
  /**
   * Like pritanexMRTD_progressUpdate, this sends a single unchecked int, but under code 34.
   */
  public abstract void pritanexEUDL_progressUpdate(int percentage)
			    throws RemoteException;
  
  /**
   * Uses the same parcel layout as fingerprint_imageDataEvent under its own code 35, so the two
   * events never reach each other's method.
   */
  public abstract void iris_imageDataEvent(byte[] imageData, int width, int height, int errorOrDensity)
	    throws RemoteException;

  /**
   * Stub is both the receiving Binder and the IPritanexCallback a receiver implements. Subclasses
   * supply the abstract methods, and onTransact routes incoming transactions to them.
   */
  public static abstract class Stub extends Binder
    implements IPritanexCallback
  {
    /**
     * Interface token written by every Proxy call and checked by enforceInterface in onTransact.
     */
    private static final String DESCRIPTOR = "com.pritanex.IPritanexCallback";
    /**
     * Transaction codes 1 to 35 are matched by these constants in onTransact and Proxy. Appending
     * new codes keeps older peers working, but renumbering an existing code breaks every peer
     * built against the old numbering.
     */
    static final int TRANSACTION_pritanexConnectedEvent = 1;
    static final int TRANSACTION_pritanexDisconnectedEvent = 2;
    static final int TRANSACTION_pritanexDeviceAcquiredInOtherApp = 3;
    static final int TRANSACTION_pritanexLeftButtonEvent = 4;
    static final int TRANSACTION_pritanexRightButtonEvent = 5;
    static final int TRANSACTION_smartcardInsertedEvent = 6;
    static final int TRANSACTION_smartcardRemovedEvent = 7;
    static final int TRANSACTION_barcodeTriggeredEvent = 8;
    static final int TRANSACTION_barcodeScannedEvent = 9;
    static final int TRANSACTION_barcodeTimeoutEvent = 10;
    static final int TRANSACTION_barcodeStoppedEvent = 11;
    static final int TRANSACTION_fingerprint_userMessageEvent = 12;
    static final int TRANSACTION_fingerprint_templateDataEvent = 13;
    static final int TRANSACTION_fingerprint_imageDataEvent = 14;
    static final int TRANSACTION_magstripe_magstripeReadEvent = 15;
    static final int TRANSACTION_passport_passportReadEvent = 16;
    static final int TRANSACTION_proxcardTriggeredEvent = 17;
    static final int TRANSACTION_proxcardScannedEvent = 18;
    static final int TRANSACTION_proxcardTimeoutEvent = 19;
    static final int TRANSACTION_proxcardStoppedEvent = 20;
    static final int TRANSACTION_pritanexContactlessPaymentTriggeredEvent = 21;
    static final int TRANSACTION_pritanexContactlessPaymentScannedEvent = 22;
    static final int TRANSACTION_pritanexContactlessPaymentTimeoutEvent = 23;
    static final int TRANSACTION_pritanexContactlessPaymentStoppedEvent = 24;
    static final int TRANSACTION_signatureCapture_startedEvent = 25;
    static final int TRANSACTION_signatureCapture_stoppedEvent = 26;
    static final int TRANSACTION_signatureCapture_penPointsEvent = 27;
    static final int TRANSACTION_signatureCapture_penUpEvent = 28;
    static final int TRANSACTION_pritanexMRTD_progressUpdate = 29;
    static final int TRANSACTION_pritanexAcquiredExclusiveAccessEvent = 30;
    static final int TRANSACTION_pritanexExclusiveAccessQueuedEvent = 31;
    static final int TRANSACTION_pritanexLostExclusiveAccessEvent = 32;
    static final int TRANSACTION_magstripe_magstripeRawReadEvent = 33;
    static final int TRANSACTION_pritanexEUDL_progressUpdate = 34;
    /**
     * The highest code in use is 35, so a newly appended method would take 36 and need matching
     * cases in onTransact and Proxy.
     */
    static final int TRANSACTION_iris_imageDataEvent = 35;

    /**
     * attachInterface registers this object under DESCRIPTOR, so that queryLocalInterface in
     * asInterface finds it when sender and receiver share a process.
     */
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the Stub itself when the binder is local, and otherwise a
     * new Proxy wrapping the remote binder. A local result means calls run directly on the
     * caller's thread with no parceling.
     */
    public static IPritanexCallback asInterface(IBinder obj)
    {
      // Callers must check for null, because a null binder gives no Proxy.
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof check rejects a local object registered under the same descriptor that does
      // not implement this interface. In that case a Proxy is built instead.
      if ((iin != null) && ((iin instanceof IPritanexCallback))) {
        return (IPritanexCallback)iin;
      }
      // Each call builds a new Proxy. Two results for the same remote binder are different objects
      // that share one mRemote.
      return new Proxy(obj);
    }

    /**
     * For a Stub the binder is the object itself, so asBinder on a local result of asInterface
     * returns that same instance.
     */
    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Runs for each incoming transaction, on a Binder thread of the receiving process when the
     * call is remote. Every numbered case first calls enforceInterface, which throws
     * SecurityException if the token is not DESCRIPTOR, then reads the arguments and returns true.
     * No numbered case writes to reply, which matches the one-way sends in Proxy.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // INTERFACE_TRANSACTION is the framework's request for the descriptor.
      // This is the only case that writes to reply.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_pritanexConnectedEvent:
        // Java evaluates method arguments left to right, so these reads happen in the order
        // devicePath, serialNumber, type, matching the writes in Proxy.
        data.enforceInterface(DESCRIPTOR);
        pritanexConnectedEvent(data.readString(), data.readString(), data.readInt());
        return true;
      case TRANSACTION_pritanexDisconnectedEvent:
        data.enforceInterface(DESCRIPTOR);
        // Argument-free events read nothing after the token check.
        pritanexDisconnectedEvent();
        return true;        
      case TRANSACTION_pritanexDeviceAcquiredInOtherApp:
        data.enforceInterface(DESCRIPTOR);
        pritanexDeviceAcquiredInOtherApp(data.readString());
        return true;
      case TRANSACTION_pritanexLeftButtonEvent:
        data.enforceInterface(DESCRIPTOR);
        // Any nonzero int reads as true. Proxy only ever writes 1 or 0.
        pritanexLeftButtonEvent(data.readInt() != 0);
        return true;
      case TRANSACTION_pritanexRightButtonEvent:
        data.enforceInterface(DESCRIPTOR);
        pritanexRightButtonEvent(data.readInt() != 0);
        return true;
      case TRANSACTION_smartcardInsertedEvent:
        data.enforceInterface(DESCRIPTOR);
        smartcardInsertedEvent();
        return true;
      case TRANSACTION_smartcardRemovedEvent:
        data.enforceInterface(DESCRIPTOR);
        smartcardRemovedEvent();
        return true;
      case TRANSACTION_barcodeTriggeredEvent:
        data.enforceInterface(DESCRIPTOR);
        barcodeTriggeredEvent();
        return true;
      case TRANSACTION_barcodeScannedEvent:
        data.enforceInterface(DESCRIPTOR);
        barcodeScannedEvent(data.readString(), data.readInt());
        return true;
      case TRANSACTION_barcodeTimeoutEvent:
        data.enforceInterface(DESCRIPTOR);
        barcodeTimeoutEvent();
        return true;
      case TRANSACTION_barcodeStoppedEvent:
        data.enforceInterface(DESCRIPTOR);
        barcodeStoppedEvent();
        return true;
      case TRANSACTION_fingerprint_userMessageEvent:
        data.enforceInterface(DESCRIPTOR);
        // The three ints are read into locals first, and only then the presence flag and record,
        // in the same order Proxy wrote them.
        int _arg0 = data.readInt();
        int _arg1 = data.readInt();
        int _arg2 = data.readInt();
        // A flag of 0 yields null without reading further. Any nonzero flag hands the remaining
        // bytes to the record's CREATOR, which must consume exactly what writeToParcel wrote.
        PritanexFingerprintUserRecord _arg3 = data.readInt() != 0 ? PritanexFingerprintUserRecord.CREATOR.createFromParcel(data) : null;
        fingerprint_userMessageEvent(_arg0, _arg1, _arg2, _arg3);
        return true;
      case TRANSACTION_fingerprint_templateDataEvent:
        data.enforceInterface(DESCRIPTOR);
        // createByteArray reads a length and then the bytes, returning null when the sender wrote
        // a null array. errorOrQuality is read only after the whole array.
        fingerprint_templateDataEvent(data.createByteArray(), data.readInt());
        return true;
      case TRANSACTION_fingerprint_imageDataEvent:
        data.enforceInterface(DESCRIPTOR);
        fingerprint_imageDataEvent(data.createByteArray(), data.readInt(), data.readInt(), data.readInt());
        return true;
      case TRANSACTION_magstripe_magstripeReadEvent:
        data.enforceInterface(DESCRIPTOR);
        // The three arrays are read in the order track1, track2, track3, mirroring Proxy.
        magstripe_magstripeReadEvent(data.createByteArray(), data.createByteArray(), data.createByteArray());
        return true;
      case TRANSACTION_passport_passportReadEvent:
        data.enforceInterface(DESCRIPTOR);
        passport_passportReadEvent(data.readString());
        return true;
      case TRANSACTION_proxcardTriggeredEvent:
        data.enforceInterface(DESCRIPTOR);
        proxcardTriggeredEvent();
        return true;
      case TRANSACTION_proxcardScannedEvent:
        data.enforceInterface(DESCRIPTOR);
        proxcardScannedEvent(data.createByteArray(), data.readInt());
        return true;
      case TRANSACTION_proxcardTimeoutEvent:
        data.enforceInterface(DESCRIPTOR);
        proxcardTimeoutEvent();
        return true;
      case TRANSACTION_proxcardStoppedEvent:
        data.enforceInterface(DESCRIPTOR);
        proxcardStoppedEvent();
        return true;
      case TRANSACTION_pritanexContactlessPaymentTriggeredEvent:
        data.enforceInterface(DESCRIPTOR);
        pritanexContactlessPaymentTriggeredEvent();
        return true;
      case TRANSACTION_pritanexContactlessPaymentScannedEvent:
        data.enforceInterface(DESCRIPTOR);
        // Reads two arrays, then isFromMagStripe from an int with nonzero meaning true, then
        // systemCode.
        pritanexContactlessPaymentScannedEvent(data.createByteArray(), data.createByteArray(), data.readInt() != 0, data.readInt());
        return true;
      case TRANSACTION_pritanexContactlessPaymentTimeoutEvent:
        data.enforceInterface(DESCRIPTOR);
        pritanexContactlessPaymentTimeoutEvent();
        return true;
      case TRANSACTION_pritanexContactlessPaymentStoppedEvent:
        data.enforceInterface(DESCRIPTOR);
        pritanexContactlessPaymentStoppedEvent();
        return true;
      case TRANSACTION_signatureCapture_startedEvent:
        data.enforceInterface(DESCRIPTOR);
        signatureCapture_startedEvent();
        return true;
      case TRANSACTION_signatureCapture_stoppedEvent:
        data.enforceInterface(DESCRIPTOR);
        signatureCapture_stoppedEvent();
        return true;
      case TRANSACTION_signatureCapture_penPointsEvent:
        data.enforceInterface(DESCRIPTOR);
        // createTypedArray rebuilds each element through PritanexSignatureCapturePoint.CREATOR,
        // mirroring writeTypedArray in Proxy.
        PritanexSignatureCapturePoint[] capturePoints = data.createTypedArray(PritanexSignatureCapturePoint.CREATOR);
        signatureCapture_penPointsEvent(capturePoints);
        return true;
      case TRANSACTION_signatureCapture_penUpEvent:
        data.enforceInterface(DESCRIPTOR);
        signatureCapture_penUpEvent();
        return true;
      case TRANSACTION_pritanexMRTD_progressUpdate:
        data.enforceInterface(DESCRIPTOR);
        // The percentage is passed on exactly as read, with no range check.
        pritanexMRTD_progressUpdate(data.readInt());
        return true;
      case TRANSACTION_pritanexAcquiredExclusiveAccessEvent:
    	  data.enforceInterface(DESCRIPTOR);
          pritanexAcquiredExclusiveAccessEvent();
          return true;
      case TRANSACTION_pritanexExclusiveAccessQueuedEvent:
    	  data.enforceInterface(DESCRIPTOR);
          // The string read here reaches the implementation as deviceId, whatever name the sender
          // used.
          pritanexExclusiveAccessQueuedEvent(data.readString());
          return true;
      case TRANSACTION_pritanexLostExclusiveAccessEvent:
    	  data.enforceInterface(DESCRIPTOR);
          pritanexLostExclusiveAccessEvent(data.readString());
          return true;
      case TRANSACTION_magstripe_magstripeRawReadEvent:
          data.enforceInterface(DESCRIPTOR);
          // Decoded exactly like code 15, but dispatched to the raw-read method.
          magstripe_magstripeRawReadEvent(data.createByteArray(), data.createByteArray(), data.createByteArray());
          return true;
      case TRANSACTION_pritanexEUDL_progressUpdate:
    	  data.enforceInterface(DESCRIPTOR);
          pritanexEUDL_progressUpdate(data.readInt());
          return true;
      case TRANSACTION_iris_imageDataEvent:
          data.enforceInterface(DESCRIPTOR);
          // The reads match fingerprint_imageDataEvent: one array, then width, height and
          // errorOrDensity.
          iris_imageDataEvent(data.createByteArray(), data.readInt(), data.readInt(), data.readInt());
          return true;
      }
      // Codes not listed here, including any code a peer with more methods might send, go to
      // Binder's default handling and reach no callback method.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Proxy stands in for a receiver in another process. Each method packs its arguments into a
     * freshly obtained Parcel and sends it one-way under that method's transaction code.
     */
    private static class Proxy
      implements IPritanexCallback
    {
      /**
       * mRemote is the binder every call goes through. It is set once in the constructor and never
       * reassigned.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      /**
       * Returns the wrapped remote binder, so passing it to asInterface again yields another Proxy
       * over the same binder.
       */
      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public void pritanexConnectedEvent(String devicePath, String serialNumber, int type)
        throws RemoteException
      {
        // Parcel.obtain takes a parcel from a shared pool. The finally block returns it with
        // recycle even when transact throws, and the parcel must not be touched after that.
        Parcel _data = Parcel.obtain();
        try {
          // The token must be written first, because onTransact calls enforceInterface before it
          // reads anything else.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(devicePath);
          _data.writeString(serialNumber);
          _data.writeInt(type);
          // With FLAG_ONEWAY, transact returns once the data is queued and the reply parcel
          // is never used, so null is passed. A RemoteException can still be raised, for example
          // when the receiving process has died.
          this.mRemote.transact(Stub.TRANSACTION_pritanexConnectedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void pritanexDisconnectedEvent()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the token is sent, so the transaction code alone identifies the event.
          this.mRemote.transact(Stub.TRANSACTION_pritanexDisconnectedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
      
      public void pritanexDeviceAcquiredInOtherApp(String appName) throws RemoteException {
          Parcel _data = Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(appName);
            this.mRemote.transact(Stub.TRANSACTION_pritanexDeviceAcquiredInOtherApp, _data, null, IBinder.FLAG_ONEWAY);
          } finally {
            _data.recycle();
          }
        }

      public void pritanexLeftButtonEvent(boolean state) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // true is sent as 1 and false as 0.
          _data.writeInt(state ? 1 : 0);
          this.mRemote.transact(Stub.TRANSACTION_pritanexLeftButtonEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void pritanexRightButtonEvent(boolean state) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(state ? 1 : 0);
          this.mRemote.transact(Stub.TRANSACTION_pritanexRightButtonEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void smartcardInsertedEvent()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_smartcardInsertedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void smartcardRemovedEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_smartcardRemovedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void barcodeTriggeredEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_barcodeTriggeredEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void barcodeScannedEvent(String barcode, int barcodeSymbology)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(barcode);
          _data.writeInt(barcodeSymbology);
          this.mRemote.transact(Stub.TRANSACTION_barcodeScannedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void barcodeTimeoutEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_barcodeTimeoutEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void barcodeStoppedEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_barcodeStoppedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void fingerprint_userMessageEvent(int messageType, int status, int errorOrQuality, PritanexFingerprintUserRecord record)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(messageType);
          _data.writeInt(status);
          _data.writeInt(errorOrQuality);

          // The presence flag lets a null record cross the boundary. Without it, the receiver
          // could not tell an absent record from one whose data begins with an int.
          if (record != null) {
            _data.writeInt(1);
            // Flags 0 asks for plain serialization of the record.
            record.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }

          this.mRemote.transact(Stub.TRANSACTION_fingerprint_userMessageEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void fingerprint_templateDataEvent(byte[] templateData, int errorOrQuality)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // writeByteArray writes a length and then the bytes. A null array is written so that
          // createByteArray on the receiving side returns null.
          _data.writeByteArray(templateData);
          _data.writeInt(errorOrQuality);
          this.mRemote.transact(Stub.TRANSACTION_fingerprint_templateDataEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void fingerprint_imageDataEvent(byte[] imageData, int width, int height, int errorOrDensity)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(imageData);
          _data.writeInt(width);
          _data.writeInt(height);
          _data.writeInt(errorOrDensity);
          this.mRemote.transact(Stub.TRANSACTION_fingerprint_imageDataEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void magstripe_magstripeReadEvent(byte[] track1Buffer, byte[] track2Buffer, byte[] track3Buffer)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // This order must match the three createByteArray calls in onTransact.
          _data.writeByteArray(track1Buffer);
          _data.writeByteArray(track2Buffer);
          _data.writeByteArray(track3Buffer);
          this.mRemote.transact(Stub.TRANSACTION_magstripe_magstripeReadEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void passport_passportReadEvent(String mrz) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mrz);
          this.mRemote.transact(Stub.TRANSACTION_passport_passportReadEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void proxcardTriggeredEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_proxcardTriggeredEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      /**
       * cardId goes first, then systemCode, mirroring the two reads for code 18.
       */
      public void proxcardScannedEvent(byte[] cardId, int systemCode) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(cardId);
          _data.writeInt(systemCode);
          this.mRemote.transact(Stub.TRANSACTION_proxcardScannedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void proxcardTimeoutEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_proxcardTimeoutEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void proxcardStoppedEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_proxcardStoppedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void pritanexContactlessPaymentTriggeredEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_pritanexContactlessPaymentTriggeredEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      /**
       * Writes two arrays, then the boolean as an int 1 or 0, then systemCode.
       */
      public void pritanexContactlessPaymentScannedEvent(byte[] traceData, byte[] panData, boolean isFromMagStripe, int systemCode) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(traceData);
          _data.writeByteArray(panData);
          _data.writeInt(isFromMagStripe ? 1 : 0);
          _data.writeInt(systemCode);
          this.mRemote.transact(Stub.TRANSACTION_pritanexContactlessPaymentScannedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void pritanexContactlessPaymentTimeoutEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_pritanexContactlessPaymentTimeoutEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void pritanexContactlessPaymentStoppedEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_pritanexContactlessPaymentStoppedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void signatureCapture_startedEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_signatureCapture_startedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void signatureCapture_stoppedEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_signatureCapture_stoppedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void signatureCapture_penPointsEvent(PritanexSignatureCapturePoint[] capturePoints) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 is passed for each point, and each point writes itself with its own
          // writeToParcel.
          _data.writeTypedArray(capturePoints, 0);
          this.mRemote.transact(Stub.TRANSACTION_signatureCapture_penPointsEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void signatureCapture_penUpEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_signatureCapture_penUpEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
      
      public void pritanexMRTD_progressUpdate(int percentage) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // percentage is sent as given, so a value outside 0 to 100 reaches the receiver
          // unchanged.
          _data.writeInt(percentage);
          this.mRemote.transact(Stub.TRANSACTION_pritanexMRTD_progressUpdate, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
      
      @Override
      public void pritanexAcquiredExclusiveAccessEvent() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_pritanexAcquiredExclusiveAccessEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
      @Override
      public void pritanexExclusiveAccessQueuedEvent(String appName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // appName is the only value after the token, and onTransact reads it back as a single
          // string.
          _data.writeString(appName);
          this.mRemote.transact(Stub.TRANSACTION_pritanexExclusiveAccessQueuedEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      @Override
      public void pritanexLostExclusiveAccessEvent(String appName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appName);
          this.mRemote.transact(Stub.TRANSACTION_pritanexLostExclusiveAccessEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      /**
       * Writes the same layout as magstripe_magstripeReadEvent but under code 33, so the receiver
       * can tell the two apart only by code.
       */
      public void magstripe_magstripeRawReadEvent(byte[] track1Buffer, byte[] track2Buffer, byte[] track3Buffer)
    	    throws RemoteException
    	  {
    	    Parcel _data = Parcel.obtain();
    	    try {
    	      _data.writeInterfaceToken(DESCRIPTOR);
    	      _data.writeByteArray(track1Buffer);
    	      _data.writeByteArray(track2Buffer);
    	      _data.writeByteArray(track3Buffer);
    	      this.mRemote.transact(Stub.TRANSACTION_magstripe_magstripeRawReadEvent, _data, null, IBinder.FLAG_ONEWAY);
    	    } finally {
    	      _data.recycle();
    	    }
    	  }
      
      @Override
      public void pritanexEUDL_progressUpdate(int percentage) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(percentage);
          // This sends under code 34, not code 29, so the receiver gets
          // pritanexEUDL_progressUpdate rather than the MRTD progress method.
          this.mRemote.transact(Stub.TRANSACTION_pritanexEUDL_progressUpdate, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
      
      /**
       * Writes the same layout as fingerprint_imageDataEvent under code 35: one array, then width,
       * height and errorOrDensity.
       */
      public void iris_imageDataEvent(byte[] imageData, int width, int height, int errorOrDensity)
	      throws RemoteException
	    {
	      Parcel _data = Parcel.obtain();
	      try {
	        _data.writeInterfaceToken(DESCRIPTOR);
	        _data.writeByteArray(imageData);
	        _data.writeInt(width);
	        _data.writeInt(height);
	        _data.writeInt(errorOrDensity);
	        this.mRemote.transact(Stub.TRANSACTION_iris_imageDataEvent, _data, null, IBinder.FLAG_ONEWAY);
	      } finally {
	        _data.recycle();
	      }
	    }
    }
  }
}
