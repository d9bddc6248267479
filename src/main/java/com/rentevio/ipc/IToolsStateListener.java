package com.rentevio.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callbacks that report the on/off state of each drawing tool.
 */
public interface IToolsStateListener extends IInterface {

    void setPenEnabled(boolean enabled) throws RemoteException;

    void setEraserEnabled(boolean enabled) throws RemoteException;

    void setPointerEnabled(boolean enabled) throws RemoteException;

    void setHighlighterEnabled(boolean enabled) throws RemoteException;

    void setLaserEnabled(boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements IToolsStateListener {
        /**
         * The proxy and stub share this descriptor, and a mismatch makes enforceInterface throw
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.rentevio.core.IToolsStateListener";

        // 事务代码
        static final int TRANSACTION_setPenEnabled = 1;
        /**
         * Each code pairs one proxy method with one stub case, and changing a value breaks the
         * other side.
         */
        static final int TRANSACTION_setEraserEnabled = 2;
        static final int TRANSACTION_setPointerEnabled = 3;
        static final int TRANSACTION_setHighlighterEnabled = 4;
        static final int TRANSACTION_setLaserEnabled = 5;

        /**
         * Null gives null. A local object under the descriptor is returned as is, and any other
         * binder is wrapped in a Proxy.
         */
        public static IToolsStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IToolsStateListener) {
                return (IToolsStateListener) iin;
            } else {
                return new Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Binder's interface query is answered with the descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setPenEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag arrives as an int after the token, and any nonzero value means
                    // enabled.
                    boolean enabled = data.readInt() != 0;
                    setPenEnabled(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setEraserEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = data.readInt() != 0;
                    setEraserEnabled(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPointerEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = data.readInt() != 0;
                    setPointerEnabled(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setHighlighterEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = data.readInt() != 0;
                    setHighlighterEnabled(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLaserEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = data.readInt() != 0;
                    setLaserEnabled(enabled);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side that turns each call into a blocking transaction on the remote binder.
         */
        private static class Proxy implements IToolsStateListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void setPenEnabled(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the token first and then the flag as 1 or 0, the same order in which
                    // the stub reads them.
                    _data.writeInt(enabled ? 1 : 0);
                    // Flag 0 waits for the remote method to finish.
                    remote.transact(Stub.TRANSACTION_setPenEnabled, _data, _reply, 0);
                    // This rethrows an exception reported by the remote implementation.
                    _reply.readException();
                } finally {
                    // The parcels are recycled in finally so a failed transact does not leak them.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setEraserEnabled(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enabled ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setEraserEnabled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setPointerEnabled(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enabled ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setPointerEnabled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setHighlighterEnabled(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enabled ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setHighlighterEnabled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLaserEnabled(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enabled ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setLaserEnabled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
