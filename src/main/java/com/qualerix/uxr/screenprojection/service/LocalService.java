/*
 * Bound service that owns the projection pipeline: on creation it broadcasts an action, prepares
 * the page and clears the image queue, queues a default screen, then starts a control thread and
 * an HTTP server. Clients bind and use the binder to start or stop projection, which posts
 * messages to the control handler instead of doing the work on the caller's thread. Destroying the
 * service stops the server, posts a final stop and ends the control thread.
 */
package com.qualerix.uxr.screenprojection.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;

import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.screenprojection.ScreenProjection;
import com.qualerix.uxr.screenprojection.data.HttpServer;
import com.qualerix.uxr.screenprojection.data.NotifyImageGenerator;

public class LocalService extends Service {

    private static final String TAG = "LocalService";

    private static final String ACTION_START_RECORD = "android.intent.action.CAMERA_WALLPAPER_START";

    /**
     * Created in onCreate and returned by every onBind call, so all bound clients share one
     * binder.
     */
    private InnerBinder mBinder;
    private HandlerThread mHandlerThread;
    private ControlHandler mControlHandler;
    private NotifyImageGenerator mNotifyImageGenerator;

    private HttpServer mHttpServer;

    public class InnerBinder extends android.os.Binder {

        public void startProjection() {
            LogX.i("startProjection");

            mControlHandler.sendEmptyMessage(ControlHandler.HANDLER_START_STREAMING);
        }

        public void stopProjection() {
            LogX.i("stopProjection");

            mControlHandler.sendEmptyMessage(ControlHandler.HANDLER_STOP_STREAMING);

            // The queue is cleared at once on the caller's thread, while the posted stop runs
            // later on the handler thread. The default screen is added after the clear so it is
            // not wiped.
            ScreenProjection.getAppData().getImageQueue().clear();
            mNotifyImageGenerator.addDefaultScreen();
        }
    }

    @Override
    public void onCreate() {
        LogX.i("onCreate");

        mBinder = new InnerBinder();

        Intent intent = new Intent();
        intent.setAction(ACTION_START_RECORD);
        sendBroadcast(intent);

        ScreenProjection.getAppData().initIndexHtmlPage(this);

        ScreenProjection.getAppData().getImageQueue().clear();

        mNotifyImageGenerator = new NotifyImageGenerator(getApplicationContext());
        mNotifyImageGenerator.addDefaultScreen();

        // background thread that runs the projection control handler
        mHandlerThread = new HandlerThread(LocalService.class.getSimpleName(), -1);
        // getLooper waits for the started thread to prepare its looper, so the thread must be
        // started before the handler is built on it.
        mHandlerThread.start();
        mControlHandler = new ControlHandler(mHandlerThread.getLooper());

        mHttpServer = new HttpServer();
        mHttpServer.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogX.i("onStartCommand");

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LogX.i("onDestroy");

        try {
            mHttpServer.stop(null);
            // The image generator stops with the service; quitSafely still delivers the messages
            // already due, this stop and one posted just before.
            mControlHandler.sendEmptyMessage(ControlHandler.HANDLER_STOP_STREAMING);
            mHandlerThread.quitSafely();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogX.i("onBind");

        return mBinder;
    }
}
