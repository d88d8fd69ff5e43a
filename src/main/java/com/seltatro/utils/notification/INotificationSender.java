/*
 * Binder contract between the notification senders and NotificationService, with two calls, test
 * and send. The client's Proxy writes the interface token and the arguments into a Parcel and
 * transacts with a fixed code. The service's Stub reads them back in onTransact in the same order
 * and calls its own implementation. The descriptor and the transaction codes must match on both
 * sides, or calls are rejected or reach the wrong method.
 */
package com.seltatro.utils.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to NotificationService. Stub is the service side and Proxy the client side.
 */
public interface INotificationSender extends IInterface
{
  public abstract boolean test()
    throws RemoteException;

  public abstract void send(String type, String json)
    throws RemoteException;

  public static abstract class Stub extends Binder implements INotificationSender
  {
    private static final String DESCRIPTOR = "com.seltatro.utils.notification.INotificationSender";
    /**
     * Codes start at 1, the first user transaction code; each one ties a Proxy method to its case
     * in onTransact.
     */
    static final int TRANSACTION_test = 1;
    static final int TRANSACTION_send = 2;

    public Stub()
    {
      // Registers this object under the descriptor so queryLocalInterface finds it for callers in
      // the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static INotificationSender asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // A binder from the same process gives back the object itself, so its calls skip parceling;
      // any other binder is wrapped in a new Proxy.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof INotificationSender)))
        return (INotificationSender)localInterface;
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
      // INTERFACE_TRANSACTION is the framework's query for the descriptor; answering it lets a
      // client check what it is bound to.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_test:
        // enforceInterface reads the token the Proxy wrote first and throws when it is not this
        // descriptor.
        data.enforceInterface(DESCRIPTOR);
        boolean result = test();
        reply.writeNoException();
        // The boolean travels as an int, 1 or 0, and the Proxy reads any nonzero value as true.
        reply.writeInt(result ? 1 : 0);
        return true;
      case TRANSACTION_send:
        data.enforceInterface(DESCRIPTOR);
        // type is read before json, the order in which Proxy.send writes them; changing the order
        // on either side would swap the two arguments.
        send(data.readString(), data.readString());
        // The reply holds only the no-exception marker, which Proxy.send checks.
        reply.writeNoException();
        return true;
      }
    }

    /**
     * Client side of the contract. Each call blocks until the service answers, because transact is
     * called with flags 0.
     */
    private static class Proxy
      implements INotificationSender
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
      public boolean test()
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_test, request, reply, 0);
          // Rethrows here an exception that the service wrote into the reply.
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          // Both Parcels come from a pool and are handed back in finally, also when transact
          // throws.
          reply.recycle();
          request.recycle();
        }
      }

      @Override
      public void send(String type, String json)
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken(DESCRIPTOR);
          request.writeString(type);
          request.writeString(json);
          this.mRemote.transact(TRANSACTION_send, request, reply, 0);
          reply.readException();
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
