/*
 * Keeps the app in the foreground with an ongoing notification while its Unity activity runs.
 * onCreate starts a Timer that calls startForeground() after 1 s and then every 5 s. Each call
 * waits until UnityPlayer.currentActivity exists, creates the channel on API 26+, and posts
 * notification id 1 with a tap intent that reopens that activity's class. onDestroy cancels the
 * timer and removes the notification.
 */
package com.qualerix.uxrunityplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.util.AppUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ForegroundService extends Service {
    /**
     * Holds the last Intent passed to onStartCommand.
     */
    Intent activityIntent;
    /**
     * Created in onCreate and cancelled in onDestroy, so onDestroy needs onCreate to have run
     * first.
     */
    Timer mNotificationTimer;

    public ForegroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogX.i("ForegroundService onCreate");
        mNotificationTimer = new Timer();
        // The task runs on the Timer's own thread. Delay 1000 ms and period 5000 ms mean calls at
        // about 1 s, 6 s, 11 s and so on. Each call reposts the same notification id, so a missed
        // early call is covered by a later one.
        mNotificationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startForeground();
            }
        }, 1000, 1000 * 5);
    }

    private void startForeground() {
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26, so on older versions no channel is created.
            channelId = createNotificationChannel("UXR_APP_ID", "ForegroundService");
        }

        Intent intent = null;
        PendingIntent pendingIntent = null;

        // With no Unity activity yet there is nothing to reopen, so this tick posts nothing and
        // the next tick 5 s later tries again.
        if(UnityPlayer.currentActivity == null)
            return;

        intent = new Intent(this, UnityPlayer.currentActivity.getClass());
        // The millisecond time is cast to int, which keeps its low 32 bits, so the request code
        // differs from one tick to the next.
        int requestCode = (int) new Date().getTime();
        // API 31 and later require an explicit mutability flag, so FLAG_IMMUTABLE is used above
        // API 30 and FLAG_UPDATE_CURRENT below it.
        pendingIntent =  Build.VERSION.SDK_INT> Build.VERSION_CODES.R ? PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
                :         PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String appName = AppUtils.getAppName(this);
        final int appIconId = AppUtils.getAppIcon(this);
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(appIconId)
                .setContentTitle(appName + " APP")
                .setContentText("App "+appName+" 正在运行！")
                .setWhen(System.currentTimeMillis())
                .setTicker(appName +  "运行通知")
                .setColor(Color.parseColor("#FEDA26"))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();

        // Reusing id 1 on every tick updates one notification in place rather than adding new
        // ones.
        startForeground(1, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        // IMPORTANCE_MIN keeps the channel as quiet as the system allows, and VISIBILITY_PRIVATE
        // hides the content on the lock screen.
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, importance);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is only started and stopped.
        return null;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled before stopForeground so that no later tick can post the
        // notification again after it has been removed.
        mNotificationTimer.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        super.onStartCommand(intent, flags, start);
        activityIntent = intent;
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
