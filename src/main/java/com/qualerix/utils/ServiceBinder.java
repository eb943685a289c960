/*
 * Binds to a service named by package and class and, when that binder's process dies, binds again
 * with the stored intent and weakly held context. bind must run first: it sets the listener,
 * intent and context that the callbacks and rebind read.
 */
package com.qualerix.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

/**
 * 绑定service，service被kill的时候会自动重新开启
 */
public class ServiceBinder implements IBinder.DeathRecipient {

    private OnServiceConnection listener;
    private WeakReference<Context> mContextRef;
    private Intent intent;

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service == null) {
                return;
            }
            try {
                // Death of the remote process then calls binderDied; if the binder is already dead
                // this throws, the error is only printed, and the listener is still told.
                service.linkToDeath(ServiceBinder.this, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            listener.onConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            listener.onDisconnected();
        }
    };

    public void bind(Context context, String packageName, String serviceClassFullName, OnServiceConnection listener) {
        // Held weakly, so once the context is collected, rebind does nothing.
        this.mContextRef = new WeakReference<>(context);
        this.listener = listener;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, serviceClassFullName));
        this.intent = intent;
        // BIND_AUTO_CREATE starts the service if needed; a false return means no binding was made,
        // and that is reported as an exception.
        if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            throw new RuntimeException("the service is not exist" + packageName + serviceClassFullName);
        }
    }

    private void rebind() {
        if (mContextRef.get() == null) {
            return;
        }
        mContextRef.get().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void binderDied() {
        rebind();
    }

    public interface OnServiceConnection {

        void onConnected(IBinder service);

        void onDisconnected();
    }
}
