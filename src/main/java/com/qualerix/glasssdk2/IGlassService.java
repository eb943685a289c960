/*
 * A binder interface that lets clients register and unregister IOnGlassEvent callbacks across
 * processes. asInterface returns the local object when the binder lives in the same process, and
 * otherwise wraps the binder in a Proxy. The Proxy writes the interface token and the callback's
 * binder into a Parcel and transacts with code 1 or 2. Stub.onTransact checks the token, turns the
 * binder back into an IOnGlassEvent and calls the implementation. A static default set through
 * setDefaultImpl is used only when a transact returns false, and Default is a no-op
 * implementation.
 */
package com.qualerix.glasssdk2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGlassService extends IInterface {
    /**
     * The callback is sent as a binder, so the service can later call into the client's process
     * through it.
     */
    void registerCallback(IOnGlassEvent glassEvent) throws RemoteException;

    void unRegisterCallback(IOnGlassEvent glassEvent) throws RemoteException;

    public static abstract class Stub extends Binder implements IGlassService {
        private static final String DESCRIPTOR = "com.qualerix.glasssdk2.IGlassService";
        /**
         * These codes are shared by Proxy and onTransact; both sides must agree on them, or a call
         * will reach the wrong method or none at all.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unRegisterCallback = 2;

        public Stub() {
            // Attaching the descriptor makes queryLocalInterface return this object inside the
            // same process, so asInterface can skip Parcels completely.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IGlassService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
                // A binder from another process has no local interface, so it is wrapped in a
                // Proxy that marshals every call.
                return iInterface != null && iInterface instanceof IGlassService ? (IGlassService) iInterface : new Proxy(binder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            IOnGlassEvent glassEvent;
            switch(code) {
                case TRANSACTION_registerCallback:
                    // Throws SecurityException when the token that the Proxy wrote does not equal
                    // DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    // A null binder yields a null callback, which is passed on to registerCallback
                    // unchanged.
                    glassEvent = com.qualerix.glasssdk2.IOnGlassEvent.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(glassEvent);
                    // Writes the reply header that the Proxy's readException checks.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unRegisterCallback:
                    data.enforceInterface(descriptor);
                    glassEvent = com.qualerix.glasssdk2.IOnGlassEvent.Stub.asInterface(data.readStrongBinder());
                    this.unRegisterCallback(glassEvent);
                    reply.writeNoException();
                    return true;
                // It only returns the descriptor, so no interface token is checked.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    // Codes not handled here go to Binder.onTransact, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Set-once: once a default is stored, every later call throws, even with null; a null
         * first call stores nothing and returns false.
         */
        public static boolean setDefaultImpl(IGlassService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IGlassService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IGlassService {
            private IBinder mRemote;
            /**
             * Static, so one default serves all proxies in the process.
             */
            public static IGlassService sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void registerCallback(IOnGlassEvent glassEvent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder(glassEvent != null ? glassEvent.asBinder() : null);
                    boolean status = this.mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    // The default is used only when transact returns false and a default exists;
                    // otherwise readException rethrows any exception written into the reply.
                    if (status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().registerCallback(glassEvent);
                } finally {
                    // The finally block recycles both Parcels even when readException or the
                    // default throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            public void unRegisterCallback(IOnGlassEvent glassEvent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(glassEvent != null ? glassEvent.asBinder() : null);
                    boolean status = this.mRemote.transact(Stub.TRANSACTION_unRegisterCallback, data, reply, 0);
                    if (status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().unRegisterCallback(glassEvent);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }

    /**
     * A no-op implementation whose asBinder is null, so it has no binder to transact through.
     */
    public static class Default implements IGlassService {
        public Default() {
        }

        @Override
        public void registerCallback(IOnGlassEvent glassEvent) throws RemoteException {

        }

        @Override
        public void unRegisterCallback(IOnGlassEvent glassEvent) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
