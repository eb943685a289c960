/*
 * Binds to a glass service in another package, found by action and package name, and registers a
 * binder callback. Raw byte events from that callback go to a GlassEventParse, which passes them
 * to the OnGlassEvent callbacks added through registerCallback. Connect stores the host package
 * and schedules a retry on the main looper 2 seconds later. onServiceConnected cancels that retry,
 * while onServiceDisconnected clears the service and schedules a new one, so reconnection repeats
 * until disConnect removes the pending runnable. The optional GlassStatusListener is told of each
 * connect and disconnect.
 */
package com.qualerix.glasssdk2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public class GlassClient {
    private final String TAG = "GLASS CLIENT";

    private IGlassService mIGlassService;
    private PackageManager mPackageManager;
    private Context mContext;
    private String HostName;
    private GlassStatusListener mListener = null;
    private GlassEventParse mGlassEventParse;
    /**
     * Each incoming binder call is handed straight to the shared parser, which dispatches it to
     * the callbacks added through registerCallback.
     */
    private IOnGlassEvent mIOnGlassEvent = new IOnGlassEvent.Stub() {
        @Override
        public void onDataChange(byte[] value) throws RemoteException {
            mGlassEventParse.EventParse(value);
        }
    };

    private ServiceConnection mGlassServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");

            // Cancels the retry scheduled by Connect so that a bind which has already succeeded is
            // not repeated.
            handler.removeCallbacks(runnable);
            mIGlassService = IGlassService.Stub.asInterface(service);
            // A failure here is only logged, and onConnect below is still called.
            try {
                mIGlassService.registerCallback(mIOnGlassEvent);
            } catch (Exception e) {
                Log.d(TAG, "registerCallback failed " + e.toString());
            }

            if (mListener != null) mListener.onConnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mIGlassService = null;
            if (mListener != null) mListener.onDisconnect();
            // Schedules a reconnect to the stored HostName in 2000 ms. The runnable calls Connect,
            // which posts another retry, so the attempts repeat until a connection cancels them.
            handler.postDelayed(runnable, 2000);
        }
    };

    /**
     * Bound to the main looper, so retries and their bindService calls run on the main thread
     * whichever thread called Connect.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    // retries the connection to the last host
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Connect(HostName);
        }
    };

    /**
     * Returns null unless exactly one service resolves. Zero matches and several matches both give
     * null.
     */
    private static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (null == resolveInfo || resolveInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // The copy keeps the action and package of the implicit intent and adds the resolved
        // component.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    public GlassClient(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mGlassEventParse = new GlassEventParse();
    }

    public GlassClient(Context context, GlassStatusListener lis) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mListener = lis;
        mGlassEventParse = new GlassEventParse();
    }

    public void Connect(String packagename) {
        try {
            HostName = packagename;
            Intent it = new Intent();
            it.setAction("com.qualerix.glasssdk2.GlassService");
            it.setPackage(packagename);

            // Any exception from resolving or binding is swallowed, and the retry below is
            // scheduled either way.
            Intent eit = new Intent(getExplicitIntent(mContext, it));
            mContext.bindService(eit, mGlassServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }

        // The pending retry is removed by onServiceConnected or by disConnect.
        handler.postDelayed(runnable, 2000);
    }

    /**
     * Unregisters the binder callback only while a service is held, and ignores unbind errors such
     * as never having been bound. Removing the runnable stops the retry loop. Unbinding does not
     * call onServiceDisconnected, so no new retry is posted that way.
     */
    public void disConnect() {
        try {
            if(mIGlassService != null)
                mIGlassService.unRegisterCallback(mIOnGlassEvent);
        } catch (Exception ee) {
        }
        try {
            mContext.unbindService(mGlassServiceConnection);
        } catch (Exception ee) {
        }

        handler.removeCallbacks(runnable);
    }

    /**
     * Callbacks are stored in the parser rather than sent to the service, so they can be added
     * before or after Connect.
     */
    public void registerCallback(OnGlassEvent cb) {
        Log.d(TAG, "registerCallback callback");
        mGlassEventParse.add(cb);
    }

    public void unRegisterCallback(OnGlassEvent cb) {
        Log.d(TAG, "unRegisterCallback callback");
        mGlassEventParse.remove(cb);
    }
}
