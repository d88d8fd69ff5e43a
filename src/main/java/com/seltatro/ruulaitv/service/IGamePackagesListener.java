package com.seltatro.ruulaitv.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Passed to IGamePackages.init as a binder. Calls from the other process go through Proxy into a
 * local Stub.
 */
public interface IGamePackagesListener extends IInterface
{
  public abstract void afterSearch()
    throws RemoteException;

  public abstract void beforeSearch()
    throws RemoteException;

  public abstract void onJoin()
    throws RemoteException;

  public abstract void onLeave()
    throws RemoteException;

  public abstract void onReset(String paramString)
    throws RemoteException;

  public abstract void onUpdateSearch(String paramString)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IGamePackagesListener
  {
    private static final String DESCRIPTOR = "com.seltatro.ruulaitv.service.IGamePackagesListener";
    /**
     * These codes must equal the literals in Proxy and the codes used by the calling process.
     */
    static final int TRANSACTION_afterSearch = 6;
    static final int TRANSACTION_beforeSearch = 4;
    static final int TRANSACTION_onJoin = 2;
    static final int TRANSACTION_onLeave = 3;
    static final int TRANSACTION_onReset = 1;
    static final int TRANSACTION_onUpdateSearch = 5;

    public Stub()
    {
      attachInterface(this, "com.seltatro.ruulaitv.service.IGamePackagesListener");
    }

    public static IGamePackagesListener asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      // Gives the local object when in the same process, otherwise a Proxy. A null binder gives
      // null.
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.seltatro.ruulaitv.service.IGamePackagesListener");
      if ((localIInterface != null) && ((localIInterface instanceof IGamePackagesListener)))
        return (IGamePackagesListener)localIInterface;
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
      // Descriptor query from the platform, answered with the interface name.
      case 1598968902:
        paramParcel2.writeString("com.seltatro.ruulaitv.service.IGamePackagesListener");
        return true;
      case 1:
        paramParcel1.enforceInterface("com.seltatro.ruulaitv.service.IGamePackagesListener");
        // The string may be null, since writeString and readString carry null through.
        onReset(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 2:
        paramParcel1.enforceInterface("com.seltatro.ruulaitv.service.IGamePackagesListener");
        onJoin();
        paramParcel2.writeNoException();
        return true;
      case 3:
        paramParcel1.enforceInterface("com.seltatro.ruulaitv.service.IGamePackagesListener");
        onLeave();
        paramParcel2.writeNoException();
        return true;
      case 4:
        paramParcel1.enforceInterface("com.seltatro.ruulaitv.service.IGamePackagesListener");
        beforeSearch();
        paramParcel2.writeNoException();
        return true;
      case 5:
        paramParcel1.enforceInterface("com.seltatro.ruulaitv.service.IGamePackagesListener");
        onUpdateSearch(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      // Case 6 has no body and falls through to the code after the switch.
      case 6:
      }
      // Only case 6 reaches here. Every other known case returns inside the switch, and unknown
      // codes go to the default.
      paramParcel1.enforceInterface("com.seltatro.ruulaitv.service.IGamePackagesListener");
      afterSearch();
      paramParcel2.writeNoException();
      return true;
    }

    private static class Proxy
      implements IGamePackagesListener
    {
      private IBinder mRemote;

      Proxy(IBinder paramIBinder)
      {
        this.mRemote = paramIBinder;
      }

      @Override
      public void afterSearch()
        throws RemoteException
      {
        // Every proxy method is a blocking call. Flag 0 makes transact wait for the reply, and
        // readException rethrows a failure raised remotely.
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.ruulaitv.service.IGamePackagesListener");
          this.mRemote.transact(6, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          // Recycled in finally so pooled parcels return even when the call throws.
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public IBinder asBinder()
      {
        return this.mRemote;
      }

      @Override
      public void beforeSearch()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.ruulaitv.service.IGamePackagesListener");
          this.mRemote.transact(4, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public String getInterfaceDescriptor()
      {
        return "com.seltatro.ruulaitv.service.IGamePackagesListener";
      }

      @Override
      public void onJoin()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.ruulaitv.service.IGamePackagesListener");
          this.mRemote.transact(2, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void onLeave()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.ruulaitv.service.IGamePackagesListener");
          this.mRemote.transact(3, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void onReset(String paramString)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.ruulaitv.service.IGamePackagesListener");
          // Write order must match the Stub's read order: the token first, then the string.
          localParcel1.writeString(paramString);
          this.mRemote.transact(1, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void onUpdateSearch(String paramString)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.ruulaitv.service.IGamePackagesListener");
          localParcel1.writeString(paramString);
          this.mRemote.transact(5, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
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
