/*
 * Defines a Binder interface in the AIDL pattern for a game-package service in another process:
 * heartbeat, init with a listener, isSearching and syncData. The service side extends Stub, whose
 * onTransact unpacks each call by its code and writes the result; a client wraps the service's
 * IBinder with asInterface and calls through Proxy, which packs the call into a Parcel and blocks
 * on transact. Both sides must share the descriptor and the codes 1 to 4, or calls reach the wrong
 * method or fail the interface check.
 */
package com.seltatro.ruulaitv.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGamePackages extends IInterface
{
  public abstract boolean heartbeat()
    throws RemoteException;

  public abstract void init(IGamePackagesListener listener)
    throws RemoteException;

  public abstract boolean isSearching()
    throws RemoteException;

  public abstract String syncData()
    throws RemoteException;

  public static abstract class Stub extends Binder implements IGamePackages
  {
    /**
     * Written at the head of every request and checked by enforceInterface on receipt; it is also
     * the key queryLocalInterface uses to find an in-process Stub.
     */
    private static final String DESCRIPTOR = "com.seltatro.ruulaitv.service.IGamePackages";
    static final int TRANSACTION_heartbeat = 4;
    static final int TRANSACTION_init = 1;
    static final int TRANSACTION_isSearching = 3;
    static final int TRANSACTION_syncData = 2;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IGamePackages asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // In the same process this returns the Stub itself, so calls go straight to the
      // implementation with no Parcel; otherwise a Proxy carries them across.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof IGamePackages)))
        return (IGamePackages)localInterface;
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_init:
        data.enforceInterface(DESCRIPTOR);
        // A null binder from the client becomes a null listener here, since asInterface returns
        // null for null.
        init(IGamePackagesListener.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case TRANSACTION_syncData:
        data.enforceInterface(DESCRIPTOR);
        String result = syncData();
        reply.writeNoException();
        reply.writeString(result);
        return true;
      case TRANSACTION_isSearching:
        data.enforceInterface(DESCRIPTOR);
        boolean searching = isSearching();
        reply.writeNoException();
        // Booleans travel as ints: true is written as 1, and the proxy turns any non-zero value
        // back into true.
        reply.writeInt(searching ? 1 : 0);
        return true;
      case TRANSACTION_heartbeat:
        data.enforceInterface(DESCRIPTOR);
        boolean alive = heartbeat();
        reply.writeNoException();
        reply.writeInt(alive ? 1 : 0);
        return true;
      }
    }

    private static class Proxy
      implements IGamePackages
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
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
      public boolean heartbeat()
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 makes this a two-way call that waits for the reply; readException then
          // rethrows any exception the service wrote instead of a result.
          this.mRemote.transact(TRANSACTION_heartbeat, request, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          // Both parcels come from a shared pool, so they go back in finally whether or not the
          // call threw.
          reply.recycle();
          request.recycle();
        }
      }

      @Override
      public void init(IGamePackagesListener listener)
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          request.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.mRemote.transact(TRANSACTION_init, request, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          request.recycle();
        }
      }

      @Override
      public boolean isSearching()
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_isSearching, request, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          request.recycle();
        }
      }

      @Override
      public String syncData()
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_syncData, request, reply, 0);
          reply.readException();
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
