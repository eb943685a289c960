/*
 * Posts an ongoing notification, on a minimum-importance channel, that brings the app back when
 * tapped, and removes it by id. The short overload fills in the target class and app name and
 * delegates to the full one; cancel must get the same id that was posted.
 */
package com.qualerix.uxr.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.qualerix.uxr.base.util.AppUtils;

import java.util.Date;

public class NotifyHelper {

    public static void showAppRunNotify(Context context, int id) {
        // The intent targets the context's own runtime class, so calling this from an activity
        // makes a tap reopen that activity.
        Class<?> cls = context.getClass();
        String name = AppUtils.getAppName(context);
        showAppRunNotify(context,cls,name,id);
    }

    public static void showAppRunNotify(Context context, Class<?> cls, String className, int id) {
        Intent intent = new Intent(context, cls);
        // The request code is the current time in milliseconds cut to an int (low 32 bits,
        // possibly negative), so calls usually get distinct PendingIntents; FLAG_UPDATE_CURRENT
        // refreshes one that matches.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) new Date().getTime(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id depends only on the package name, so every call targets the same channel
        // and re-creating it each time does not add new channels.
        String notifyName = "UXR_APP_ID_" + context.getPackageName();
        NotificationChannel runningChannel = new NotificationChannel(notifyName, "UXR_APP_RUNNING", NotificationManager.IMPORTANCE_MIN);
        runningChannel.enableLights(true);
        runningChannel.setLightColor(Color.GREEN);
        runningChannel.setShowBadge(false);
        manager.createNotificationChannel(runningChannel);
        int smallIcon = AppUtils.getAppIcon(context);
        // The large icon is decoded from the same resource as the small icon; setOngoing keeps the
        // user from swiping it away, so only cancel removes it.
        Notification notification = new NotificationCompat.Builder(context, runningChannel.getId())
                .setContentTitle(className + " APP")
                .setContentText("App " + className + " 正在运行，点击返回！")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(smallIcon)
                .setTicker("UXR 运行通知")
                .setColor(Color.parseColor("#FEDA26"))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIcon))
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .build();
        // Posting again with the same id replaces the shown notification rather than adding a
        // second one.
        manager.notify(id, notification);
    }

    public static void cancel(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
