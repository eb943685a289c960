/*
 * A bound Android service that loads the native library, creates a native handle and starts a
 * background thread when it is created. The thread waits for native events in 1000 ms slices and
 * sends each event array longer than one byte to every callback in mRemoteCallbackList. Clients
 * add and remove those callbacks through the IGlassService binder returned from onBind. onDestroy
 * clears the running flag and joins the thread before it releases the native handle.
 */
package com.qualerix.glasssdk2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

public class GlassService extends Service {

    /**
     * Set once in onCreate and passed to every native call in this class, from both the event
     * thread and onDestroy.
     */
    private long NativeHandle;

    private final String TAG="GLASS SERVICE";

    private EventThread mEventThread;
    /**
     * volatile so that the false written by onDestroy on the main thread is seen by the loop check
     * on the event thread.
     */
    private volatile boolean mThreadRunning;

    private class EventThread extends Thread{
        @Override
        public void run() {
            byte[] event;
            // Registers once per thread run; the returned handle is used by each wait and
            // unregistered after the loop ends.
            long ev=GlassRegisterEvent(NativeHandle,0x800000C0);
            while(mThreadRunning){
                // The 1000 ms timeout bounds how long a wait can delay the next check of
                // mThreadRunning, and so how long onDestroy's join can block.
                event=GlassWaitEvent(NativeHandle,ev,1000);
                // Arrays of length 0 or 1 are skipped, so only longer arrays reach the callbacks.
                if (event.length>1){
                    // Returns the number of callbacks in a snapshot that getBroadcastItem indexes
                    // into; finishBroadcast ends that snapshot.
                    int n=mRemoteCallbackList.beginBroadcast();
                    if (n==0){
                       continue;
                    }
                    for (int i=0;i<n;i++){
                        try {
                            // Every callback receives the same array instance.
                            mRemoteCallbackList.getBroadcastItem(i).onDataChange(event);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    mRemoteCallbackList.finishBroadcast();
                }
            }
            GlassUnRegisterEvent(NativeHandle,ev);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate");
        // Must run before the native init call on the next line.
        System.loadLibrary("GlassSDK");
        NativeHandle=GlassEventNativeInit();
        // Set before start so the new thread does not find the flag false and exit at once.
        mThreadRunning=true;
        mEventThread=new EventThread();
        mEventThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        if (mEventThread!=null){
            mThreadRunning=false;
            try{
                // Waits until the thread has made its unregister call, so the native handle is
                // released after that call.
                mEventThread.join();
            }catch (Exception e){
                Log.d(TAG,"wait error:"+e.toString());
            }
            mEventThread=null;
        }
        GlassEventNativeRelease(NativeHandle);
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        // Every bind gets the same binder object.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG,"onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Callbacks are keyed by their binder, so registering the same binder twice keeps one entry,
     * and callbacks whose process dies are dropped.
     */
    private RemoteCallbackList<IOnGlassEvent> mRemoteCallbackList=new RemoteCallbackList<>();

    private IGlassService.Stub mBinder=new IGlassService.Stub() {
        @Override
        public void registerCallback(IOnGlassEvent glassEvent) throws RemoteException {
            Log.d(TAG,"registerCallback");
            mRemoteCallbackList.register(glassEvent);
        }

        @Override
        public void unRegisterCallback(IOnGlassEvent glassEvent) throws RemoteException {
            Log.d(TAG,"unRegisterCallback");
            mRemoteCallbackList.unregister(glassEvent);
        }
    };

    public native long GlassEventNativeInit();

    public native long GlassRegisterEvent(long aHandle,int dwEventFilters);

    public native boolean GlassUnRegisterEvent(long aHandle, long EventHandle);

    public native byte[] GlassWaitEvent(long aHandle, long hDriver, int dwMilliseconds);

    public native void GlassEventNativeRelease(long handle);

}
