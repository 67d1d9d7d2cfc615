/*
 * Posts a status-bar notification that reports whether an upload succeeded, based on the upload
 * data carried by the received broadcast. Tapping the notification reopens the top activity of the
 * first running task whose top activity's class name contains the app's package name, or
 * SplashActivity when there is no such task. The intent it opens always carries a flag saying it
 * came from the notification.
 */
package com.drarerex.android.idchecker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.data.UploadData;
import com.drarerex.android.idchecker.service.APIService;

import java.util.List;

public class APIServiceBroadcastReceiver extends BroadcastReceiver
{
    public static final String ACTION_RECEIVE = "com.drarerex.android.idchecker.intent.RECEIVE";
    public static final String PERMISSION_STATUS_BAR_NOTIFICATION = "com.drarerex.android.idchecker.permission.STATUS_BAR_NOTIFICATION";

    public APIServiceBroadcastReceiver()
    {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The SuccesFull flag of this object later picks between the success and failure ticker
        // text.
        UploadData uploadData = intent.getParcelableExtra(APIService.EXTRA_UPLOAD_DATA);

        Intent notificationIntent = new Intent();
        // This extra lets whichever activity is opened tell that the user reached it through the
        // notification.
        notificationIntent.putExtra(Extra.EXTRA_OPENED_FROM_NOTIFICATION, true);

        ComponentName topActivity = null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 100 tasks are scanned in the order returned, and the first match wins. That
        // activity is reopened so the user goes back to the screen they were on in the app.
        List< ActivityManager.RunningTaskInfo > taskInfo = manager.getRunningTasks(100);

        for (ActivityManager.RunningTaskInfo task : taskInfo)
        {
            if (task.topActivity.getClassName().contains("com.drarerex.android.idchecker"))
            {
                topActivity = task.topActivity;

                break;
            }
        }

        if (topActivity != null)
        {
            try
            {
                // The target class is loaded from the matched activity's name. If loading fails,
                // the stack trace is printed and the intent is left without a target class.
                notificationIntent.setClass(context, Class.forName(topActivity.getClassName()));
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            notificationIntent.setClass(context, SplashActivity.class);
        }

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the target
        // and extras set above replace older ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_warning;
        notification.contentIntent = contentIntent;

        if (uploadData.SuccesFull)
        {
            notification.tickerText = context.getString(R.string.notification_upload_data_ok);
        }
        else
        {
            notification.tickerText = context.getString(R.string.notification_upload_data_nok);
        }

        notification.when = System.currentTimeMillis();
        notification.defaults = Notification.DEFAULT_ALL;
        // The ticker text is also used as the body line under the upload title.
        notification.setLatestEventInfo(context.getApplicationContext(), context.getString(R.string.notification_upload_data), notification.tickerText, contentIntent);

        // Because the id is fixed, a newer upload result replaces the previous notification rather
        // than adding a second one.
        notificationManager.notify(com.drarerex.android.idchecker.config.Notification.NOTIFICATION_UPLOAD_FINISHED, notification);
    }
}
