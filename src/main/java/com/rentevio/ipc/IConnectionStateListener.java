package com.rentevio.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callbacks reporting connection changes, with two calls and no arguments.
 */
public interface IConnectionStateListener extends IInterface {

    void onConnected() throws RemoteException;

    void onDisconnected() throws RemoteException;

    abstract class Stub extends Binder implements IConnectionStateListener {
        /**
         * The descriptor is written by the proxy and checked by the stub, so both processes must
         * use the same string.
         */
        private static final String DESCRIPTOR = "com.rentevio.core.IConnectionStateListener";

        // 事务代码
        static final int TRANSACTION_onConnected = 1;
        /**
         * Codes are the wire contract, so changing them breaks peers built with the old values.
         */
        static final int TRANSACTION_onDisconnected = 2;

        /**
         * 将IBinder对象转为IConnectionStateListener接口，<br>
         * 非本地对象时生成代理
         */
        public static IConnectionStateListener asInterface(IBinder obj) {
            // A null binder gives a null listener, not a proxy.
            if (obj == null) {
                return null;
            }
            // An object registered for this descriptor in the same process is returned directly,
            // with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && (iin instanceof IConnectionStateListener)) {
                return ((IConnectionStateListener) iin);
            }
            return new Proxy(obj);
        }

        /**
         * 方法执行事务
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnected: {
                    // enforceInterface throws SecurityException when the caller's token does not
                    // match the descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    onConnected();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    onDisconnected();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not handled here go to Binder, which serves its own system codes.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IConnectionStateListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking two-way call that waits for the reply.
                    remote.transact(Stub.TRANSACTION_onConnected, _data, _reply, 0);
                    // This rethrows any exception that the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // The parcels are recycled in finally so they return to the pool even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDisconnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_onDisconnected, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
