package com.seltatro.ruulaitv.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the game package service. Stub is the service side and Proxy the client
 * side.
 */
public interface IGamePackages extends IInterface
{
  public abstract boolean heartbeat()
    throws RemoteException;

  public abstract void init(IGamePackagesListener paramIGamePackagesListener)
    throws RemoteException;

  public abstract boolean isSearching()
    throws RemoteException;

  public abstract String syncData()
    throws RemoteException;

  /**
   * Transaction codes must match between Stub, Proxy and the remote process. Renumbering one side
   * sends calls into the wrong method.
   */
  public static abstract class Stub extends Binder implements com.seltatro.ruulaitv.service.IGamePackages
  {
    private static final java.lang.String DESCRIPTOR = "com.seltatro.ruulaitv.service.IGamePackages";
    static final int TRANSACTION_heartbeat = 4;
    static final int TRANSACTION_init = 1;
    static final int TRANSACTION_isSearching = 3;
    static final int TRANSACTION_syncData = 2;

    public Stub()
    {
      attachInterface(this, "com.seltatro.ruulaitv.service.IGamePackages");
    }

    /**
     * Returns null for a null binder. Returns the local object when caller and service share a
     * process, and a Proxy otherwise.
     */
    public static com.seltatro.ruulaitv.service.IGamePackages asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.seltatro.ruulaitv.service.IGamePackages");
      if ((localIInterface != null) && ((localIInterface instanceof com.seltatro.ruulaitv.service.IGamePackages)))
        return (com.seltatro.ruulaitv.service.IGamePackages)localIInterface;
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
      // Answers the platform's descriptor query by writing the interface name.
      case 1598968902:
        paramParcel2.writeString("com.seltatro.ruulaitv.service.IGamePackages");
        return true;
      case 1:
        // Rejects parcels whose token was not written by writeInterfaceToken with this descriptor.
        paramParcel1.enforceInterface("com.seltatro.ruulaitv.service.IGamePackages");
        // A null binder from the caller arrives as a null listener.
        init(com.seltatro.ruulaitv.service.IGamePackagesListener.Stub.asInterface(paramParcel1.readStrongBinder()));
        paramParcel2.writeNoException();
        return true;
      case 2:
        paramParcel1.enforceInterface("com.seltatro.ruulaitv.service.IGamePackages");
        String str2 = syncData();
        // writeNoException must come before the result, since the proxy calls readException before
        // reading it.
        paramParcel2.writeNoException();
        paramParcel2.writeString(str2);
        return true;
      case 3:
        paramParcel1.enforceInterface("com.seltatro.ruulaitv.service.IGamePackages");
        boolean bool2 = isSearching();
        paramParcel2.writeNoException();
        // Booleans travel as an int, 1 or 0.
        paramParcel2.writeInt(bool2 ? 1 : 0);
        return true;
      case 4:
        paramParcel1.enforceInterface("com.seltatro.ruulaitv.service.IGamePackages");
        boolean bool1 = heartbeat();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(bool1 ? 1 : 0);
        return true;
      }
    }

    private static class Proxy
      implements IGamePackages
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
        return "com.seltatro.ruulaitv.service.IGamePackages";
      }

      @Override
      public boolean heartbeat()
        throws RemoteException
      {
        boolean bool = false;
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.ruulaitv.service.IGamePackages");
          this.mRemote.transact(4, localParcel1, localParcel2, 0);
          localParcel2.readException();
          int i = localParcel2.readInt();
          // Any nonzero int reads as true.
          if (i != 0)
            bool = true;
          return bool;
        }
        finally
        {
          // Parcels come from a pool and are returned in finally, even when transact or
          // readException throws.
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void init(com.seltatro.ruulaitv.service.IGamePackagesListener paramIGamePackagesListener)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.ruulaitv.service.IGamePackages");
          // A null listener is sent as a null binder.
          localParcel1.writeStrongBinder(paramIGamePackagesListener != null ? paramIGamePackagesListener.asBinder() : null);
          this.mRemote.transact(1, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public boolean isSearching()
        throws RemoteException
      {
        boolean bool = false;
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.ruulaitv.service.IGamePackages");
          this.mRemote.transact(3, localParcel1, localParcel2, 0);
          localParcel2.readException();
          int i = localParcel2.readInt();
          if (i != 0)
            bool = true;
          return bool;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public String syncData()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.ruulaitv.service.IGamePackages");
          this.mRemote.transact(2, localParcel1, localParcel2, 0);
          localParcel2.readException();
          String str = localParcel2.readString();
          return str;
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
