/*
 * Defines a Binder contract for a background encoding service. Callers can query running state,
 * progress, saved and unsaved counts, status text, file name and the item list, and can submit
 * items, cancel or clear notifications. EncodingServiceStub runs in the service: it decodes each
 * incoming transaction code and calls the matching abstract method. EncodingServiceProxy runs in
 * the client and encodes each call into a Parcel under the same code. Both sides must agree on the
 * codes (1 for isRunning through 10 for clearNotifications) and on the write and read order of
 * every argument and result, so a change on one side needs the same change on the other.
 */
package com.cyrono.gomsaver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.cyrono.gomsaver.data.MediaItem;

import java.util.List;

public interface IEncodingService extends IInterface {
  void cancel() throws RemoteException;

  int getProgressPercent() throws RemoteException;

  List<MediaItem> getItems() throws RemoteException;

  int getUnsavedCount() throws RemoteException;

  String getFileName() throws RemoteException;

  int getSavedCount() throws RemoteException;

  String getStatusMessage() throws RemoteException;

  boolean isRunning() throws RemoteException;

  void clearNotifications() throws RemoteException;

  /**
   * wifiOnly travels as an int, 1 for true and 0 for false.
   */
  void saveItems(List<MediaItem> itemList, boolean wifiOnly) throws RemoteException;

  /**
   * The base class a service subclasses to implement the interface; because it is itself a Binder,
   * the service can hand the instance to clients directly.
   */
  abstract class EncodingServiceStub extends Binder implements IEncodingService {
    public EncodingServiceStub() {
      // Registers this object under the descriptor so that queryLocalInterface on the same Binder
      // returns it, which lets same-process callers of asInterface skip parceling.
      this.attachInterface(this, "com.cyrono.gomsaver.service.IEncodingService");
    }


    /**
     * Turns a Binder received from a connection into an IEncodingService: null stays null, a
     * Binder from the same process yields the local stub itself, and anything else is wrapped in a
     * new proxy that parcels each call.
     */
    public static IEncodingService asInterface(IBinder obj) {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface("com.cyrono.gomsaver.service.IEncodingService");
      if (iin != null && iin instanceof IEncodingService) {
        return (IEncodingService) iin;
      }
      return new EncodingServiceProxy(obj);
    }


    public static IEncodingService getDefaultImpl() {
      return EncodingServiceProxy.defaultImpl;
    }

    /**
     * Dispatches on the transaction code; each case checks the interface token, calls the
     * implementation, then writes the no-exception header before any result, because the proxy
     * reads that header first and only then the payload.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      List<MediaItem> items;
      boolean wifiOnly;
      switch (code) {
        // Answers the framework's descriptor query by writing the same descriptor string the proxy
        // puts in each token.
        case INTERFACE_TRANSACTION: {
          reply.writeString("com.cyrono.gomsaver.service.IEncodingService");
          return true;
        }
        case 1: {
          // enforceInterface throws a SecurityException if the caller's token is not this
          // descriptor, so a mismatched client fails before any method runs.
          data.enforceInterface("com.cyrono.gomsaver.service.IEncodingService");
          boolean _result = isRunning();
          reply.writeNoException();
          reply.writeInt((_result) ? 1 : 0);
          return true;
        }
        case 2: {
          data.enforceInterface("com.cyrono.gomsaver.service.IEncodingService");
          items = getItems();
          reply.writeNoException();
          reply.writeTypedList(items);
          return true;
        }
        case 3: {
          data.enforceInterface("com.cyrono.gomsaver.service.IEncodingService");
          // Reads in the order the proxy writes: the typed item list first, then wifiOnly as an
          // int where any nonzero value means true.
          items = data.createTypedArrayList(MediaItem.CREATOR);
          wifiOnly = (0 != data.readInt());
          saveItems(items, wifiOnly);
          reply.writeNoException();
          return true;
        }
        case 4: {
          data.enforceInterface("com.cyrono.gomsaver.service.IEncodingService");
          cancel();
          reply.writeNoException();
          return true;
        }
        case 5: {
          data.enforceInterface("com.cyrono.gomsaver.service.IEncodingService");
          int result = getProgressPercent();
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case 6: {
          data.enforceInterface("com.cyrono.gomsaver.service.IEncodingService");
          int result = getSavedCount();
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case 7: {
          data.enforceInterface("com.cyrono.gomsaver.service.IEncodingService");
          int result = getUnsavedCount();
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case 8: {
          data.enforceInterface("com.cyrono.gomsaver.service.IEncodingService");
          String label = getStatusMessage();
          reply.writeNoException();
          reply.writeString(label);
          return true;
        }
        case 9: {
          data.enforceInterface("com.cyrono.gomsaver.service.IEncodingService");
          String _result = getFileName();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case 10: {
          data.enforceInterface("com.cyrono.gomsaver.service.IEncodingService");
          clearNotifications();
          reply.writeNoException();
          return true;
        }
        // Unknown codes fall through to Binder, which handles its own system transactions and
        // returns false for the rest; that false result is what lets a proxy fall back to the
        // default implementation.
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    private static class EncodingServiceProxy implements IEncodingService {
      public static IEncodingService defaultImpl;
      private IBinder mRemote;

      EncodingServiceProxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public int getProgressPercent() throws RemoteException {
        // Every proxy method follows this pattern: obtain two pooled parcels, write the token and
        // arguments, call transact synchronously (flags 0 waits for the reply), and recycle both
        // parcels in finally even when a RemoteException escapes.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.cyrono.gomsaver.service.IEncodingService");
          boolean _status = mRemote.transact(5, data, reply, 0);
          // transact returns false when the remote side does not handle code 5; only then, and
          // only if a default implementation is set, is the call answered locally instead of
          // reading the reply.
          if (!_status && EncodingServiceStub.getDefaultImpl() != null) {
            return EncodingServiceStub.getDefaultImpl().getProgressPercent();
          }
          // readException rethrows any exception the service side recorded, so the int is read
          // only after a successful call.
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public String getFileName() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.cyrono.gomsaver.service.IEncodingService");
          boolean _status = mRemote.transact(9, data, reply, 0);
          if (!_status && EncodingServiceStub.getDefaultImpl() != null) {
            return EncodingServiceStub.getDefaultImpl().getFileName();
          }
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public List<MediaItem> getItems() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.cyrono.gomsaver.service.IEncodingService");
          boolean _status = mRemote.transact(2, data, reply, 0);
          if (!_status && EncodingServiceStub.getDefaultImpl() != null) {
            return EncodingServiceStub.getDefaultImpl().getItems();
          }
          reply.readException();
          // A null list written by the service comes back as null here, not as an empty list.
          return reply.createTypedArrayList(MediaItem.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void clearNotifications() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.cyrono.gomsaver.service.IEncodingService");
          boolean _status = mRemote.transact(10, data, reply, 0);
          if (!_status && EncodingServiceStub.getDefaultImpl() != null) {
            // Void methods return right after the fallback, so they never read the reply parcel,
            // which the remote side did not fill.
            EncodingServiceStub.getDefaultImpl().clearNotifications();
            return;
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public IBinder asBinder() {
        // Returns the remote Binder rather than this proxy, so callers compare against or link to
        // death on the real connection.
        return mRemote;
      }

      @Override
      public boolean isRunning() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.cyrono.gomsaver.service.IEncodingService");
          boolean _status = mRemote.transact(1, data, reply, 0);
          if (!_status && EncodingServiceStub.getDefaultImpl() != null) {
            return EncodingServiceStub.getDefaultImpl().isRunning();
          }
          reply.readException();
          // The stub sends the boolean as 1 or 0; any nonzero int is taken as true.
          return 0 != reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void cancel() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.cyrono.gomsaver.service.IEncodingService");
          boolean _status = mRemote.transact(4, data, reply, 0);
          if (!_status && EncodingServiceStub.getDefaultImpl() != null) {
            EncodingServiceStub.getDefaultImpl().cancel();
            return;
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void saveItems(List<MediaItem> itemList, boolean wifiOnly) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.cyrono.gomsaver.service.IEncodingService");
          // Arguments go in the exact order case 3 reads them; swapping these two writes would
          // make the stub misread the list.
          data.writeTypedList(itemList);
          data.writeInt((wifiOnly) ? 1 : 0);
          boolean _status = mRemote.transact(3, data, reply, 0);
          if (!_status && EncodingServiceStub.getDefaultImpl() != null) {
            EncodingServiceStub.getDefaultImpl().saveItems(itemList, wifiOnly);
            return;
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public String getStatusMessage() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.cyrono.gomsaver.service.IEncodingService");
          boolean _status = mRemote.transact(8, data, reply, 0);
          if (!_status && EncodingServiceStub.getDefaultImpl() != null) {
            return EncodingServiceStub.getDefaultImpl().getStatusMessage();
          }
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int getSavedCount() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.cyrono.gomsaver.service.IEncodingService");
          boolean _status = mRemote.transact(6, data, reply, 0);
          if (!_status && EncodingServiceStub.getDefaultImpl() != null) {
            return EncodingServiceStub.getDefaultImpl().getSavedCount();
          }
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int getUnsavedCount() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.cyrono.gomsaver.service.IEncodingService");
          boolean _status = mRemote.transact(7, data, reply, 0);
          if (!_status && EncodingServiceStub.getDefaultImpl() != null) {
            return EncodingServiceStub.getDefaultImpl().getUnsavedCount();
          }
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
