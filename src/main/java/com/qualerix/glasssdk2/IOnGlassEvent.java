/*
 * A binder interface through which the service pushes event byte arrays into a client. It follows
 * the same Stub, Proxy and Default layout as IGlassService, with one transaction, code 1, that
 * carries one byte array. The Proxy writes the token and array and transacts synchronously.
 * Stub.onTransact checks the token, reads the array back and calls onDataChange on the client's
 * own implementation.
 */
package com.qualerix.glasssdk2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOnGlassEvent extends IInterface {
    public static abstract class Stub extends Binder implements IOnGlassEvent {

        private static final String DESCRIPTOR = "com.qualerix.glasssdk2.IOnGlassEvent";
        /**
         * Shared by Proxy and onTransact; both sides must use the same value.
         */
        static final int TRANSACTION_onDataChange = 1;

        public Stub(){
            // Lets asInterface return this object inside one process, so onDataChange becomes a
            // direct call with no Parcel copy.
            this.attachInterface(this,DESCRIPTOR);
        }

        public static IOnGlassEvent asInterface(IBinder binder){
            if (binder==null){
                return null;
            }
            IInterface iInterface=binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface!=null&&(iInterface instanceof IOnGlassEvent)){
                return (IOnGlassEvent)iInterface;
            }
            // A binder from another process is wrapped so that each onDataChange is marshalled.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor=DESCRIPTOR;
            switch (code){
                case INTERFACE_TRANSACTION:{
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onDataChange:{
                    // Throws SecurityException when the token in data does not equal DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    // Reads the array written by writeByteArray; a null array written by the Proxy
                    // comes back as null.
                    byte[] _arg0=data.createByteArray();
                    // Runs on a binder thread of the receiving process, not on its main thread.
                    onDataChange(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:{
                    return super.onTransact(code,data,reply,flags);
                }
            }
        }

        private static class Proxy implements IOnGlassEvent{
            private IBinder mRemote;
            Proxy(IBinder binder){
                mRemote=binder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor(){
                return DESCRIPTOR;
            }

            @Override
            public void onDataChange(byte[] value) throws RemoteException {
                Parcel _data=Parcel.obtain();
                Parcel _reply=Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(value);
                    // Flags 0 makes the call synchronous, so when GlassService's event thread is
                    // the caller, it waits until the client's onDataChange returns.
                    boolean _status=mRemote.transact(Stub.TRANSACTION_onDataChange,_data,_reply,0);
                    // Falls back to the default only when transact returns false and a default is
                    // set; otherwise readException rethrows any exception from the reply.
                    if (!_status&&getDefaultImpl()!=null){
                        getDefaultImpl().onDataChange(value);
                    }else{
                        _reply.readException();
                    }
                }finally {
                    // Both Parcels are recycled even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Static, so one default is shared by every Proxy in the process.
             */
            public static IOnGlassEvent sDefaultImpl;
        }

        /**
         * Set-once: after a default is stored, any further call throws, null included; a null
         * first call returns false and stores nothing.
         */
        public static boolean setDefaultImpl(IOnGlassEvent impl){
            if (Proxy.sDefaultImpl!=null){
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl!=null){
                Proxy.sDefaultImpl=impl;
                return true;
            }
            return false;
        }

        public static IOnGlassEvent getDefaultImpl(){
            return Proxy.sDefaultImpl;
        }
    }

    void onDataChange(byte[] data) throws RemoteException;

    /**
     * A no-op implementation whose asBinder is null, so it has no binder to transact through.
     */
    public static class Default implements IOnGlassEvent{
        public Default(){

        }

        @Override
        public void onDataChange(byte[] data) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
