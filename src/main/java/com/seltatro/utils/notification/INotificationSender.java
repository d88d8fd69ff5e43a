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

  public static abstract class Stub extends Binder implements com.seltatro.utils.notification.INotificationSender
  {
    private static final java.lang.String DESCRIPTOR = "com.seltatro.utils.notification.INotificationSender";
    static final int TRANSACTION_test = 1;
    static final int TRANSACTION_send = 2;

    public Stub()
    {
      attachInterface(this, "com.seltatro.utils.notification.INotificationSender");
    }

    public static com.seltatro.utils.notification.INotificationSender asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.seltatro.utils.notification.INotificationSender");
      if ((localIInterface != null) && ((localIInterface instanceof com.seltatro.utils.notification.INotificationSender)))
        return (com.seltatro.utils.notification.INotificationSender)localIInterface;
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
        paramParcel2.writeString("com.seltatro.utils.notification.INotificationSender");
        return true;
      case 1:
        paramParcel1.enforceInterface("com.seltatro.utils.notification.INotificationSender");
        boolean bool = test();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(bool ? 1 : 0);
        return true;
      case 2:
        paramParcel1.enforceInterface("com.seltatro.utils.notification.INotificationSender");
        send(paramParcel1.readString(), paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      }
    }

    private static class Proxy
      implements INotificationSender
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
        return "com.seltatro.utils.notification.INotificationSender";
      }

      @Override
      public boolean test()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.utils.notification.INotificationSender");
          this.mRemote.transact(1, localParcel1, localParcel2, 0);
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
      public void send(String type, String json)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.seltatro.utils.notification.INotificationSender");
          localParcel1.writeString(type);
          localParcel1.writeString(json);
          this.mRemote.transact(2, localParcel1, localParcel2, 0);
          localParcel2.readException();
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
