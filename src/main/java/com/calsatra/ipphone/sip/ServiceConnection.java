/*
 * Runs the SIP registration as a started service and mirrors its state in an ongoing status
 * notification. onStartCommand posts the notification in its waiting state and then asks the
 * application to register. It passes a listener whose callbacks set the application's registered
 * flag and redraw the notification icon and text. The builder, its custom view and the manager are
 * kept in fields, so each update re-posts under the same notification id. onDestroy clears the
 * registered flag and removes the notification.
 */
package com.calsatra.ipphone.sip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.sip.SipRegistrationListener;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calsatra.ipphone.fragments.StartActivity;

import calsatra.ipphone.sipua.R;

public class ServiceConnection extends Service {
    NotificationCompat.Builder builder;
    RemoteViews contentView;
    NotificationManager mNotificationManager;


    private SipApplication mApplication;
    Resources res;

    /**
     * Every notify and cancel uses this id, so each status update replaces the single notification
     * instead of adding a new one.
     */
    private static final int FM_NOTIFICATION_ID = 1140310;
    NotificationManager manager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        res = getResources();
        mApplication = (SipApplication) getApplication();
        addNotification();
        // The notification is built before registration starts, so builder and contentView exist
        // when listener callbacks update them; START_NOT_STICKY means the system does not restart
        // the service after killing it.
        startRegistration();
        return Service.START_NOT_STICKY;
    }

    private void addNotification() {
        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.presence_away)
                .setContentTitle("IP-Phone")
                .setContentText(res.getString(R.string.service_waiting));
        // An ongoing notification cannot be swiped away or removed by "clear all".
        builder.setOngoing(true);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The custom layout repeats the title, status text and status icon; updateNotification
        // changes the icon and text in this view together with the small icon.
        contentView = new RemoteViews(getPackageName(), R.layout.notification);
        contentView.setImageViewResource(R.id.ivNotification, R.drawable.ic_launcher);
        contentView.setTextViewText(R.id.tvAppNotif, "IP-Phone");
        contentView.setTextViewText(R.id.tvStatusRegist, res.getString(R.string.service_waiting));
        contentView.setImageViewResource(R.id.ivNotificationStatusIcon, android.R.drawable.presence_away);
        builder.setContent(contentView);
        Intent notificationIntent = new Intent(this, StartActivity.class);
        // Tapping the notification opens StartActivity the way the launcher does; FLAG_IMMUTABLE
        // keeps the pending intent's contents fixed.
        notificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        mNotificationManager.notify(FM_NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        // Marking the application unregistered here stops its flag from reporting a registration
        // after the service is gone.
        mApplication.setRegistered(false);
        mApplication = null;
        CancelNotification(getBaseContext(), FM_NOTIFICATION_ID);
        super.onDestroy();
    }

    public static void CancelNotification(Context ctx, int notifyId)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    private void startRegistration() {
        // When SIP is unavailable, only a toast is shown; nothing is registered and the
        // notification stays in its waiting state.
        if (!mApplication.isSipAvailable()) {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_support_sip),
                    Toast.LENGTH_LONG).show();
        } else {
            // status codes: 0 registering, 1 registered, -1 failed
            SipRegistrationListener registrationListener = new SipRegistrationListener() {

                @Override
                public void onRegistering(String localProfileUri) {
                    updateRegisterStatus(0);
                    updateNotification(android.R.drawable.presence_away,
                            res.getString(R.string.service_connection));
                }
                @Override
                public void onRegistrationDone(String localProfileUri, long expiryTime) {
                    updateRegisterStatus(1);
                    updateNotification(android.R.drawable.presence_online,
                            res.getString(R.string.service_connected));
                }
                @Override
                public void onRegistrationFailed(String localProfileUri, int errorCode,
                                                 String errorMessage) {
                    updateRegisterStatus(-1);
                    updateNotification(android.R.drawable.presence_offline,
                            res.getString(R.string.service_disconnected));
                }
            };
            mApplication.sipRegister(registrationListener);
        }

    }

    /**
     * iconRes is a drawable id, shown both as the status image and as the small icon.
     */
    private void updateNotification(int iconRes, String status) {
        contentView.setImageViewResource(R.id.ivNotificationStatusIcon, iconRes);
        contentView.setTextViewText(R.id.tvStatusRegist, status);
        builder.setSmallIcon(iconRes);
        mNotificationManager.notify(FM_NOTIFICATION_ID, builder.build());
    }

    /**
     * Maps the listener's codes to the application's flag: only 1 sets it true, while 0, -1 and
     * any other value set it false. The Runnable is run directly, so the update happens on
     * whatever thread delivered the listener callback.
     */
    private void updateRegisterStatus(final int status) {
        Runnable startRun = new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    mApplication.setRegistered(false);
                } else if (status == 1) {
                    mApplication.setRegistered(true);
                } else {
                    mApplication.setRegistered(false);
                }
            }
        };
        startRun.run();
    }
}
