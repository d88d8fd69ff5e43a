/*
 * Defines the callback interface the game-package service uses to report back: reset with
 * arguments, join, leave, and the start, progress and end of a search. A client implements Stub
 * and hands it to IGamePackages.init; in the service process asInterface turns the received binder
 * into a Proxy, whose calls arrive in the client's onTransact and are dispatched by code to the
 * matching method. Each Proxy method is two-way, so the service waits until the client's method
 * returns.
 */
package com.seltatro.ruulaitv.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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

  public abstract void onReset(String args)
    throws RemoteException;

  public abstract void onUpdateSearch(String json)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IGamePackagesListener
  {
    /**
     * Must equal the token written by the Proxy, or enforceInterface rejects the call with a
     * SecurityException.
     */
    private static final String DESCRIPTOR = "com.seltatro.ruulaitv.service.IGamePackagesListener";
    /**
     * These codes must equal the codes used by the calling process.
     */
    static final int TRANSACTION_afterSearch = 6;
    static final int TRANSACTION_beforeSearch = 4;
    static final int TRANSACTION_onJoin = 2;
    static final int TRANSACTION_onLeave = 3;
    static final int TRANSACTION_onReset = 1;
    static final int TRANSACTION_onUpdateSearch = 5;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the client's own Stub when service and client share a
     * process, and a Proxy otherwise.
     */
    public static IGamePackagesListener asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof IGamePackagesListener)))
        return (IGamePackagesListener)localInterface;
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
      // Lets a caller ask which interface this binder implements.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_onReset:
        data.enforceInterface(DESCRIPTOR);
        // The string is read right after the interface token, in the order the Proxy wrote it; a
        // null written by the Proxy comes back as null.
        onReset(data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_onJoin:
        data.enforceInterface(DESCRIPTOR);
        // No arguments and no result: the reply holds only the no-exception marker, which the
        // Proxy's readException consumes.
        onJoin();
        reply.writeNoException();
        return true;
      case TRANSACTION_onLeave:
        data.enforceInterface(DESCRIPTOR);
        onLeave();
        reply.writeNoException();
        return true;
      case TRANSACTION_beforeSearch:
        data.enforceInterface(DESCRIPTOR);
        beforeSearch();
        reply.writeNoException();
        return true;
      case TRANSACTION_onUpdateSearch:
        data.enforceInterface(DESCRIPTOR);
        // The search update arrives as one string and is passed on unparsed.
        onUpdateSearch(data.readString());
        reply.writeNoException();
        return true;
      // The afterSearch case has no body and falls through to the code after the switch.
      case TRANSACTION_afterSearch:
      }
      // Only afterSearch reaches here. Every other known case returns inside the switch, and
      // unknown codes go to the default.
      data.enforceInterface(DESCRIPTOR);
      // Same sequence as the other cases: check the token, call the method, write the no-exception
      // marker.
      afterSearch();
      reply.writeNoException();
      return true;
    }

    private static class Proxy
      implements IGamePackagesListener
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      @Override
      public void afterSearch()
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          // Code 6 sends this to the afterSearch path after the switch in the receiving Stub.
          this.mRemote.transact(TRANSACTION_afterSearch, request, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          request.recycle();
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
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_beforeSearch, request, reply, 0);
          // An exception the client side writes into the reply is rethrown here by readException.
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          request.recycle();
        }
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      @Override
      public void onJoin()
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_onJoin, request, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          request.recycle();
        }
      }

      @Override
      public void onLeave()
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_onLeave, request, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          request.recycle();
        }
      }

      @Override
      public void onReset(String args)
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          // The argument follows the interface token, matching the order the Stub reads it in.
          request.writeString(args);
          this.mRemote.transact(TRANSACTION_onReset, request, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          request.recycle();
        }
      }

      @Override
      public void onUpdateSearch(String json)
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          // A null string is written as a null marker and reaches onUpdateSearch as null.
          request.writeString(json);
          this.mRemote.transact(TRANSACTION_onUpdateSearch, request, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          // Returned to the Parcel pool in finally, even when transact or readException throws.
          reply.recycle();
          request.recycle();
        }
      }
    }
  }
}
