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
        private static final String DESCRIPTOR = "com.seltatro.rtvgame.IRTVGame";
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
            attachInterface(this, DESCRIPTOR);
        }

        public static IRTVGame asInterface(IBinder paramIBinder)
        {
            if (paramIBinder == null)
                return null;
            IInterface localIInterface = paramIBinder.queryLocalInterface(DESCRIPTOR);
            if ((localIInterface != null) && ((localIInterface instanceof IRTVGame)))
                return (IRTVGame) localIInterface;
            return new Proxy(paramIBinder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
            throws RemoteException
        {
            switch (paramInt1)
            {
            default:
                return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
            case 1598968902:
                paramParcel2.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_playerCount:
                paramParcel1.enforceInterface(DESCRIPTOR);
                int count = playerCount();
                paramParcel2.writeNoException();
                paramParcel2.writeInt(count);
                return true;
            case TRANSACTION_playerLimit:
                paramParcel1.enforceInterface(DESCRIPTOR);
                int limit = playerLimit();
                paramParcel2.writeNoException();
                paramParcel2.writeInt(limit);
                return true;
            case TRANSACTION_onJoin:
                paramParcel1.enforceInterface(DESCRIPTOR);
                boolean joined = onJoin(paramParcel1.readString());
                paramParcel2.writeNoException();
                paramParcel2.writeInt(joined ? 1 : 0);
                return true;
            case TRANSACTION_onLeave:
                paramParcel1.enforceInterface(DESCRIPTOR);
                onLeave(paramParcel1.readString());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_onKey:
                paramParcel1.enforceInterface(DESCRIPTOR);
                onKey(paramParcel1.readString(), paramParcel1.readString(), paramParcel1.readString());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_onAuthenticated:
                paramParcel1.enforceInterface(DESCRIPTOR);
                onAuthenticated(paramParcel1.readString(), paramParcel1.readInt(), paramParcel1.readString());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_onPurchased:
                paramParcel1.enforceInterface(DESCRIPTOR);
                onPurchased(paramParcel1.readString(), paramParcel1.readString(), paramParcel1.readString());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_onClose:
                paramParcel1.enforceInterface(DESCRIPTOR);
                boolean closed = onClose(paramParcel1.readString());
                paramParcel2.writeNoException();
                paramParcel2.writeInt(closed ? 1 : 0);
                return true;
            }
        }

        private static class Proxy implements IRTVGame
        {
            private IBinder mRemote;

            Proxy(IBinder paramIBinder)
            {
                this.mRemote = paramIBinder;
            }

            @Override
            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public int playerCount()
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_playerCount, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                    return localParcel2.readInt();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public int playerLimit()
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_playerLimit, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                    return localParcel2.readInt();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public boolean onJoin(String uuid)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(uuid);
                    this.mRemote.transact(TRANSACTION_onJoin, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                    return localParcel2.readInt() != 0;
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void onLeave(String uuid)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(uuid);
                    this.mRemote.transact(TRANSACTION_onLeave, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void onKey(String uuid, String key, String action)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(uuid);
                    localParcel1.writeString(key);
                    localParcel1.writeString(action);
                    this.mRemote.transact(TRANSACTION_onKey, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void onAuthenticated(String uuid, int expected, String login)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(uuid);
                    localParcel1.writeInt(expected);
                    localParcel1.writeString(login);
                    this.mRemote.transact(TRANSACTION_onAuthenticated, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void onPurchased(String uuid, String purchasing, String extra)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(uuid);
                    localParcel1.writeString(purchasing);
                    localParcel1.writeString(extra);
                    this.mRemote.transact(TRANSACTION_onPurchased, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public boolean onClose(String uuid)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(uuid);
                    this.mRemote.transact(TRANSACTION_onClose, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                    return localParcel2.readInt() != 0;
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
        }
    }
}
