/*
 * Defines a Binder IPC contract with a single call, decodeImage, which turns raw image bytes into
 * a BitmapImage across process boundaries. A caller wraps an IBinder with asInterface: inside the
 * service's own process it gets the service object directly, and elsewhere it gets a Proxy. The
 * Proxy writes the interface token and the byte array into a Parcel, runs the transaction, then
 * reads back an exception marker, a presence flag and the parceled image. Stub.onTransact does the
 * reverse on the service side, calling the concrete decodeImage and writing replies in that same
 * layout.
 */
package at.valtedor.android.imagedecoder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IImageDecoderService extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IImageDecoderService
    {
        /**
         * Both ends must use this exact string, because enforceInterface on the stub side checks
         * the token that the proxy writes with writeInterfaceToken.
         */
        private static final String DESCRIPTOR = "at.valtedor.android.imagedecoder.IImageDecoderService";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IImageDecoderService interface, generating a
         * proxy if needed.
         */
        public static IImageDecoderService asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // This finds the object the constructor registered through attachInterface, so a
            // caller in the same process skips parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IImageDecoderService))) {
                return ((IImageDecoderService)iin);
            }
            return new IImageDecoderService.Stub.Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Clients send INTERFACE_TRANSACTION to ask which interface this binder
                    // implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_decodeImage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    BitmapImage _result = this.decodeImage(_arg0);
                    reply.writeNoException();
                    // The int written here lets the proxy tell a null result from an image: 1
                    // means a parceled BitmapImage follows, and 0 means null.
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IImageDecoderService
        {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public BitmapImage decodeImage(byte[] imageData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(imageData);
                    // transact returns false when the call was not handled, and only in that case,
                    // with a default set, is the call answered locally instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_decodeImage, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().decodeImage(imageData);
                    }
                    // The service wrote writeNoException before the flag, so this must be read
                    // first; it rethrows any exception the service reported.
                    _reply.readException();
                    if ((0!=_reply.readInt())) {
                        return at.valtedor.android.imagedecoder.BitmapImage.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        return null;
                    }
                }
                finally {
                    // The Parcels from obtain are recycled in finally, so they are released even
                    // when transact or reading the reply throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static IImageDecoderService sDefaultImpl;
        }

        /**
         * The proxy and the stub switch on this same code, so changing it on one side alone breaks
         * dispatch.
         */
        static final int TRANSACTION_decodeImage = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public static boolean setDefaultImpl(IImageDecoderService impl) {
            // A second registration throws, while passing null returns false and leaves nothing
            // registered.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IImageDecoderService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
    public BitmapImage decodeImage(byte[] imageData) throws RemoteException;

    /**
     * Every decodeImage call returns null and asBinder returns no binder, which makes this a no-op
     * implementation.
     */
    class Default implements IImageDecoderService {
        @Override public IBinder asBinder() {
            return null;
        }
        @Override
        public BitmapImage decodeImage(byte[] imageData) throws RemoteException {
            return null;
        }
    }
}
