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
        private static final String DESCRIPTOR = "com.seltatro.rtvgame.IRTVService";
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
            attachInterface(this, DESCRIPTOR);
        }

        public static IRTVService asInterface(IBinder paramIBinder)
        {
            if (paramIBinder == null)
                return null;
            IInterface localIInterface = paramIBinder.queryLocalInterface(DESCRIPTOR);
            if ((localIInterface != null) && ((localIInterface instanceof IRTVService)))
                return (IRTVService) localIInterface;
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
            case TRANSACTION_ready:
                paramParcel1.enforceInterface(DESCRIPTOR);
                // A null binder from the caller arrives as a null game.
                ready(IRTVGame.Stub.asInterface(paramParcel1.readStrongBinder()), paramParcel1.readString());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_end:
                paramParcel1.enforceInterface(DESCRIPTOR);
                end(paramParcel1.readString());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_require:
                paramParcel1.enforceInterface(DESCRIPTOR);
                require(paramParcel1.readString(), paramParcel1.readString(), paramParcel1.createStringArray());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_update:
                paramParcel1.enforceInterface(DESCRIPTOR);
                update(paramParcel1.readString(), paramParcel1.readString(), paramParcel1.readString());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_sloton:
                paramParcel1.enforceInterface(DESCRIPTOR);
                sloton(paramParcel1.readString(), paramParcel1.readString(), paramParcel1.readInt());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_auth:
                paramParcel1.enforceInterface(DESCRIPTOR);
                auth(paramParcel1.readString(), paramParcel1.readString(), paramParcel1.readInt());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_purchase:
                paramParcel1.enforceInterface(DESCRIPTOR);
                purchase(paramParcel1.readString(), paramParcel1.readString(), paramParcel1.readString(), paramParcel1.readString());
                paramParcel2.writeNoException();
                return true;
            case TRANSACTION_reinstall:
                paramParcel1.enforceInterface(DESCRIPTOR);
                String str = reinstall(paramParcel1.readString());
                paramParcel2.writeNoException();
                paramParcel2.writeString(str);
                return true;
            }
        }

        private static class Proxy implements IRTVService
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
            public void ready(IRTVGame game, String path)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    // A null game is sent as a null binder.
                    localParcel1.writeStrongBinder(game != null ? game.asBinder() : null);
                    localParcel1.writeString(path);
                    this.mRemote.transact(TRANSACTION_ready, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void end(String path)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(path);
                    this.mRemote.transact(TRANSACTION_end, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void require(String path, String uuid, String[] data)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(path);
                    localParcel1.writeString(uuid);
                    localParcel1.writeStringArray(data);
                    this.mRemote.transact(TRANSACTION_require, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void update(String path, String uuid, String data)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(path);
                    localParcel1.writeString(uuid);
                    localParcel1.writeString(data);
                    this.mRemote.transact(TRANSACTION_update, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void sloton(String path, String uuid, int slot)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(path);
                    localParcel1.writeString(uuid);
                    localParcel1.writeInt(slot);
                    this.mRemote.transact(TRANSACTION_sloton, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void auth(String path, String uuid, int feature)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(path);
                    localParcel1.writeString(uuid);
                    localParcel1.writeInt(feature);
                    this.mRemote.transact(TRANSACTION_auth, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public void purchase(String path, String uuid, String product, String extra)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(path);
                    localParcel1.writeString(uuid);
                    localParcel1.writeString(product);
                    localParcel1.writeString(extra);
                    this.mRemote.transact(TRANSACTION_purchase, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            @Override
            public String reinstall(String path)
                throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken(DESCRIPTOR);
                    localParcel1.writeString(path);
                    this.mRemote.transact(TRANSACTION_reinstall, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                    return localParcel2.readString();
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
