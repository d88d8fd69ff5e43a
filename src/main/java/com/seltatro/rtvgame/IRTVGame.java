/*
 * Lists the calls made into a running game from another process and carries the Binder code that
 * moves them. Proxy turns each call into a numbered transaction whose arguments go into a Parcel.
 * Stub.onTransact reads them back in the same order and calls the game's implementation. Both ends
 * must agree on the descriptor, the codes, and the type and order of every value. Each call blocks
 * the caller until the reply arrives, and an exception reported in the reply is rethrown on the
 * caller's side.
 */
package com.seltatro.rtvgame;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface a running game hands to IRTVService.ready. Stub is the game side and Proxy the
 * service side.
 */
public interface IRTVGame extends IInterface
{
    public abstract int playerCount()
        throws RemoteException;

    public abstract int playerLimit()
        throws RemoteException;

    public abstract boolean onJoin(String uuid)
        throws RemoteException;

    public abstract void onLeave(String uuid)
        throws RemoteException;

    public abstract void onKey(String uuid, String key, String action)
        throws RemoteException;

    public abstract void onAuthenticated(String uuid, int expected, String login)
        throws RemoteException;

    public abstract void onPurchased(String uuid, String purchasing, String extra)
        throws RemoteException;

    public abstract boolean onClose(String uuid)
        throws RemoteException;

    public static abstract class Stub extends Binder implements IRTVGame
    {
        /**
         * The token Proxy writes first into every request and that enforceInterface checks. If the
         * two ends differ, every call fails.
         */
        private static final String DESCRIPTOR = "com.seltatro.rtvgame.IRTVGame";
        /**
         * These codes are wire values shared with the other process, so renumbering them makes an
         * older peer run a different method. They start at 1, Binder's first call code.
         */
        static final int TRANSACTION_playerCount = 1;
        static final int TRANSACTION_playerLimit = 2;
        static final int TRANSACTION_onJoin = 3;
        static final int TRANSACTION_onLeave = 4;
        static final int TRANSACTION_onKey = 5;
        static final int TRANSACTION_onAuthenticated = 6;
        static final int TRANSACTION_onPurchased = 7;
        static final int TRANSACTION_onClose = 8;

        public Stub()
        {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process hands back this object itself.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object when the binder lives in this
         * process. Otherwise it wraps the binder in a Proxy; for example, a binder from another
         * process gives null from queryLocalInterface and so yields a Proxy.
         */
        public static IRTVGame asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof IRTVGame)))
                return (IRTVGame) localInterface;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder()
        {
            // A Stub is its own binder, so sending it to another process exposes this very object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            // Each incoming call runs here on one of the process's Binder threads, so
            // implementations may be entered off the main thread and concurrently. Returning true
            // marks the code as handled.
            switch (code)
            {
            default:
                // Codes not listed here go to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            // Answers a query for the interface name, without a token check.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_playerCount:
                // Throws unless the request starts with this descriptor, so a call meant for
                // another interface never reaches the game.
                data.enforceInterface(DESCRIPTOR);
                int count = playerCount();
                // Written before the result because Proxy reads the exception marker first and
                // only then the value; swapping them would misread the reply.
                reply.writeNoException();
                reply.writeInt(count);
                return true;
            case TRANSACTION_playerLimit:
                data.enforceInterface(DESCRIPTOR);
                int limit = playerLimit();
                reply.writeNoException();
                reply.writeInt(limit);
                return true;
            case TRANSACTION_onJoin:
                data.enforceInterface(DESCRIPTOR);
                boolean joined = onJoin(data.readString());
                reply.writeNoException();
                // Booleans travel as ints: 1 for true and 0 for false.
                reply.writeInt(joined ? 1 : 0);
                return true;
            case TRANSACTION_onLeave:
                data.enforceInterface(DESCRIPTOR);
                // A void call sends back only the exception marker, which Proxy still waits for
                // because the call is not one-way.
                onLeave(data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_onKey:
                data.enforceInterface(DESCRIPTOR);
                // Reads uuid, key and action in the order Proxy wrote them, since arguments are
                // evaluated left to right.
                onKey(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_onAuthenticated:
                data.enforceInterface(DESCRIPTOR);
                // Mixed types must be read with the same calls used for writing, in order: string,
                // int, string.
                onAuthenticated(data.readString(), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_onPurchased:
                data.enforceInterface(DESCRIPTOR);
                onPurchased(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_onClose:
                data.enforceInterface(DESCRIPTOR);
                boolean closed = onClose(data.readString());
                reply.writeNoException();
                reply.writeInt(closed ? 1 : 0);
                return true;
            }
        }

        private static class Proxy implements IRTVGame
        {
            /**
             * The binder of the game's process; every call becomes one transaction on it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                // Returns the remote binder rather than this wrapper, so passing the proxy on
                // hands over the game's own binder.
                return this.mRemote;
            }

            /**
             * Reports the same token this proxy writes into every request.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public int playerCount()
                throws RemoteException
            {
                // Both parcels come from Android's pool and are returned in finally, even when
                // transact or readException throws.
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that blocks until the game's onTransact
                    // returns. If the game's process has died, transact throws a RemoteException.
                    this.mRemote.transact(TRANSACTION_playerCount, request, reply, 0);
                    // Rethrows an exception the game reported in its reply; on success it only
                    // consumes the marker from writeNoException.
                    reply.readException();
                    // Read after the marker, matching the write order in onTransact.
                    return reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public int playerLimit()
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_playerLimit, request, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public boolean onJoin(String uuid)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(uuid);
                    this.mRemote.transact(TRANSACTION_onJoin, request, reply, 0);
                    reply.readException();
                    // Any nonzero value counts as true.
                    return reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void onLeave(String uuid)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(uuid);
                    this.mRemote.transact(TRANSACTION_onLeave, request, reply, 0);
                    // No result follows, so only a remote exception is checked.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void onKey(String uuid, String key, String action)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // Written in the order onTransact reads them: uuid, key, action.
                    request.writeString(uuid);
                    request.writeString(key);
                    request.writeString(action);
                    this.mRemote.transact(TRANSACTION_onKey, request, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void onAuthenticated(String uuid, int expected, String login)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(uuid);
                    // An int between two strings, so onTransact must read string, int, string in
                    // that order.
                    request.writeInt(expected);
                    request.writeString(login);
                    this.mRemote.transact(TRANSACTION_onAuthenticated, request, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void onPurchased(String uuid, String purchasing, String extra)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(uuid);
                    request.writeString(purchasing);
                    request.writeString(extra);
                    this.mRemote.transact(TRANSACTION_onPurchased, request, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public boolean onClose(String uuid)
                throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(uuid);
                    this.mRemote.transact(TRANSACTION_onClose, request, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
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
