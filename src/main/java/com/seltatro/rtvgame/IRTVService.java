/*
 * Lists the calls a game makes into the service and carries the Binder code that moves them
 * between processes. The proxy writes the descriptor and each argument into a request Parcel under
 * a numbered code, and Stub.onTransact reads them back in the same order before calling the
 * service implementation. ready also sends the game's own IRTVGame binder, which gives the service
 * a way to call back into the game. The descriptor, codes and argument order must match on both
 * ends.
 */
package com.seltatro.rtvgame;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface a game binds to with the action of this class's name. Stub is the service side
 * and Proxy the game side.
 */
public interface IRTVService extends IInterface
{
    public abstract void ready(IRTVGame game, String path)
        throws RemoteException;

    public abstract void end(String path)
        throws RemoteException;

    public abstract void require(String path, String uuid, String[] data)
        throws RemoteException;

    public abstract void update(String path, String uuid, String data)
        throws RemoteException;

    public abstract void sloton(String path, String uuid, int slot)
        throws RemoteException;

    public abstract void auth(String path, String uuid, int feature)
        throws RemoteException;

    public abstract void purchase(String path, String uuid, String product, String extra)
        throws RemoteException;

    public abstract String reinstall(String path)
        throws RemoteException;

    public static abstract class Stub extends Binder implements IRTVService
    {
        /**
         * The token every request starts with. It must be identical in the game's process and the
         * service's process, or enforceInterface rejects every call.
         */
        private static final String DESCRIPTOR = "com.seltatro.rtvgame.IRTVService";
        /**
         * Wire values shared with the other process; changing any number makes an older peer
         * dispatch to the wrong method. They start at 1, Binder's first call code.
         */
        static final int TRANSACTION_ready = 1;
        static final int TRANSACTION_end = 2;
        static final int TRANSACTION_require = 3;
        static final int TRANSACTION_update = 4;
        static final int TRANSACTION_sloton = 5;
        static final int TRANSACTION_auth = 6;
        static final int TRANSACTION_purchase = 7;
        static final int TRANSACTION_reinstall = 8;

        public Stub()
        {
            // Registers this object, so a caller in the same process gets it back from asInterface
            // with no parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder and the service object itself when it lives in this
         * process. Any other binder is wrapped in a Proxy, so every method call becomes a
         * transaction.
         */
        public static IRTVService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof IRTVService)))
                return (IRTVService) localInterface;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder()
        {
            // The Stub itself is what other processes receive and call into.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            // Runs on a Binder thread of the service's process for every incoming call, so service
            // methods may run concurrently and off the main thread.
            switch (code)
            {
            default:
                // Codes not listed here go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            // Replies to an interface-name query without a token check.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_ready:
                // Rejects requests lacking this descriptor; the binder is read before the path
                // because Proxy wrote it first.
                data.enforceInterface(DESCRIPTOR);
                // A null binder from the caller arrives as a null game.
                ready(IRTVGame.Stub.asInterface(data.readStrongBinder()), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_end:
                data.enforceInterface(DESCRIPTOR);
                end(data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_require:
                data.enforceInterface(DESCRIPTOR);
                // createStringArray reads the length and then the strings that writeStringArray
                // wrote, and a null array comes back as null.
                require(data.readString(), data.readString(), data.createStringArray());
                reply.writeNoException();
                return true;
            case TRANSACTION_update:
                data.enforceInterface(DESCRIPTOR);
                update(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_sloton:
                data.enforceInterface(DESCRIPTOR);
                // Two strings, then an int, matching the proxy's writes exactly.
                sloton(data.readString(), data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_auth:
                data.enforceInterface(DESCRIPTOR);
                auth(data.readString(), data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_purchase:
                data.enforceInterface(DESCRIPTOR);
                // Four strings in a row: path, uuid, product, extra. Swapping two writes on the
                // proxy side would silently swap the values.
                purchase(data.readString(), data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_reinstall:
                data.enforceInterface(DESCRIPTOR);
                // The result may be null, since a null string survives writeString and readString.
                String result = reinstall(data.readString());
                reply.writeNoException();
                // Follows the exception marker, because the proxy reads the marker first and then
                // the string.
                reply.writeString(result);
                return true;
            }
        }

        private static class Proxy implements IRTVService
        {
            /**
             * The service's binder in its own process; each method is one transaction on it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                // Hands out the remote binder, not this wrapper, so passing the proxy on keeps
                // pointing at the service.
                return this.mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void ready(IRTVGame game, String path)
                throws RemoteException
            {
                // Pooled parcels are recycled in finally, even when the call throws.
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // A null game is sent as a null binder.
                    request.writeStrongBinder(game != null ? game.asBinder() : null);
                    // The path follows the binder, which is the order onTransact reads them in.
                    request.writeString(path);
                    // Two-way call: this blocks until the service's onTransact has returned. If
                    // the service process has died, transact throws a RemoteException.
                    this.mRemote.transact(TRANSACTION_ready, request, reply, 0);
                    // Rethrows here an exception the service reported; otherwise it just consumes
                    // the success marker.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void end(String path)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(path);
                    this.mRemote.transact(TRANSACTION_end, request, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void require(String path, String uuid, String[] data)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(path);
                    request.writeString(uuid);
                    // Sent as a length followed by the strings, and a null array is sent so that
                    // it arrives as null.
                    request.writeStringArray(data);
                    this.mRemote.transact(TRANSACTION_require, request, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void update(String path, String uuid, String data)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(path);
                    request.writeString(uuid);
                    request.writeString(data);
                    this.mRemote.transact(TRANSACTION_update, request, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void sloton(String path, String uuid, int slot)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(path);
                    request.writeString(uuid);
                    // The int comes last, after the two strings, matching onTransact's reads.
                    request.writeInt(slot);
                    this.mRemote.transact(TRANSACTION_sloton, request, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void auth(String path, String uuid, int feature)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(path);
                    request.writeString(uuid);
                    request.writeInt(feature);
                    this.mRemote.transact(TRANSACTION_auth, request, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void purchase(String path, String uuid, String product, String extra)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(path);
                    request.writeString(uuid);
                    request.writeString(product);
                    // extra is the fourth string, read last by onTransact.
                    request.writeString(extra);
                    this.mRemote.transact(TRANSACTION_purchase, request, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public String reinstall(String path)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(path);
                    this.mRemote.transact(TRANSACTION_reinstall, request, reply, 0);
                    reply.readException();
                    // Read only after readException, matching the order the Stub wrote the reply
                    // in.
                    return reply.readString();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }
}
