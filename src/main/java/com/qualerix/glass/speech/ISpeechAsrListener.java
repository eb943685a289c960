/*
 * Declares six speech-recognition callbacks, each carrying an int micContext, together with the
 * Binder plumbing that carries them between processes. Proxy is the calling side: it writes the
 * interface token and arguments into a Parcel and sends them under a fixed transaction code. Stub
 * is the receiving side: onTransact switches on that code, checks the token, reads the arguments
 * in the same order and calls the matching method on the subclass. asInterface picks between the
 * local Stub object and a new Proxy. A process-wide default implementation receives a call when
 * the remote side reports that it did not handle a transaction.
 */
package com.qualerix.glass.speech;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISpeechAsrListener extends IInterface {

    /**
     * Default implementation for ISpeechAsrListener.
     */
    class Default implements ISpeechAsrListener {
        @Override
        public void onStart(int micContext) throws RemoteException {

        }

        @Override
        public void onIntermediateResult(int micContext, String text, String boostScene) throws RemoteException {

        }

        @Override
        public void onAsrComplete(int micContext, String text) throws RemoteException {

        }

        @Override
        public void onComplete(int micContext, String intent, String response) throws RemoteException {

        }

        @Override
        public void onCancel(int micContext) throws RemoteException {

        }

        @Override
        public void onError(int micContext, int code) throws RemoteException {

        }

        /**
         * Default has no Binder of its own, so it returns null. Its empty methods make it usable
         * as a do-nothing target, for example as the fallback passed to setDefaultImpl.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ISpeechAsrListener {
        /**
         * Both sides must use exactly the same descriptor. Proxy writes it as the token, and
         * enforceInterface in onTransact compares the incoming token against it.
         */
        private static final String DESCRIPTOR = "com.qualerix.glass.speech.ISpeechAsrListener";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in asInterface
            // can return it directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.qualerix.glass.speech.ISpeechAsrListener interface,
         * generating a proxy if needed.
         */
        public static ISpeechAsrListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the Binder lives in this process, so the object is returned
            // and used without any Parcel marshalling. Otherwise the calls go through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISpeechAsrListener))) {
                return ((ISpeechAsrListener) iin);
            }
            return new Proxy(obj);
        }

        /**
         * Only the first non-null implementation is stored. Later calls, or a null argument,
         * return false and leave the stored value unchanged.
         */
        public static boolean setDefaultImpl(ISpeechAsrListener impl) {
            if (Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ISpeechAsrListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The codes follow declaration order from IBinder.FIRST_CALL_TRANSACTION, which is 1, so
         * onStart is 1 and onComplete is 1 + 3 = 4. Both peers must agree on this numbering, or a
         * call is dispatched to the wrong method.
         */
        static final int TRANSACTION_onStart = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onIntermediateResult = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onAsrComplete = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onComplete = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onCancel = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 5);

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // This built-in code asks for the descriptor and is answered before any token
                // check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onStart: {
                    // Reads the token that Proxy wrote and throws if it does not match, before any
                    // argument is read.
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onStart(_arg0);
                    // Writes the no-exception status that the Proxy's readException then consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onIntermediateResult: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // The reads must match the Proxy's write order: micContext, then text, then
                    // boostScene. Swapping the two string reads would silently swap their values.
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    this.onIntermediateResult(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAsrComplete: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    this.onAsrComplete(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onComplete: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    this.onComplete(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCancel: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onCancel(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // Both values are ints, so order alone tells micContext from the error code.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onError(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling, which lets the Proxy see a
                    // false status and fall back to the default implementation.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISpeechAsrListener {
            /**
             * The remote Binder that every call is sent through, and what asBinder returns.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onStart(int micContext) throws RemoteException {
                // Both Parcels come from Parcel's pool and are recycled in the finally block, even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(micContext);
                    // Flags 0 makes this a two-way call that waits until the remote onTransact has
                    // written its reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStart, _data, _reply, 0);
                    // A false status means the remote side did not handle this code. The call then
                    // goes to the default implementation if one is set, and the reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onStart(micContext);
                        return;
                    }
                    // Rethrows an exception that the remote side reported in the reply, and
                    // otherwise consumes the status written by writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onIntermediateResult(int micContext, String text, String boostScene) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(micContext);
                    _data.writeString(text);
                    _data.writeString(boostScene);
                    // Arguments are written in the order onTransact reads them.
                    // Stub.TRANSACTION_onIntermediateResult is FIRST_CALL_TRANSACTION + 1, which
                    // is 2.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onIntermediateResult, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onIntermediateResult(micContext, text, boostScene);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAsrComplete(int micContext, String text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(micContext);
                    _data.writeString(text);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onAsrComplete, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onAsrComplete(micContext, text);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onComplete(int micContext, String intent, String response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(micContext);
                    _data.writeString(intent);
                    _data.writeString(response);
                    // The intent and response strings go out in that order and are read back into
                    // _arg1 and _arg2.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onComplete, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onComplete(micContext, intent, response);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCancel(int micContext) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(micContext);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCancel, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCancel(micContext);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(int micContext, int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(micContext);
                    _data.writeInt(code);
                    // micContext is written before code, matching the two readInt calls in
                    // onTransact.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onError(micContext, code);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by every Proxy in the process. It is set only through Stub.setDefaultImpl and
             * read through Stub.getDefaultImpl.
             */
            public static ISpeechAsrListener sDefaultImpl;
        }
    }

    public void onStart(int micContext) throws RemoteException;

    public void onIntermediateResult(int micContext, String text, String boostScene) throws RemoteException;

    public void onAsrComplete(int micContext, String text) throws RemoteException;

    public void onComplete(int micContext, String intent, String response) throws RemoteException;

    public void onCancel(int micContext) throws RemoteException;

    public void onError(int micContext, int code) throws RemoteException;

}
