/*
 * Reports the user's online status on a repeating alarm. init schedules the alarm to start this
 * service. Each start posts one SubmitRequest and stops the service once that request finishes.
 */
package com.duowan.meow.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.duowan.meow.net.request.SubmitRequest;
import com.duowan.mobile.netroid.Listener;

public class AutoCheckService extends Service{
    /**
     * 初始化命令
     */
    public void init(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        
        Intent it = new Intent(ctx,AutoCheckService.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this service, and cancel
        // clears an alarm set with a matching intent, so repeated init calls leave one schedule.
        // The first run comes one minute after init, then every ten minutes, on ELAPSED_REALTIME,
        // which does not wake a sleeping device.
        PendingIntent mAlarmSender = PendingIntent.getService(ctx, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
        //取消之前的alarm
        am.cancel(mAlarmSender);
        // 十分钟检查一次
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1 * 60 * 1000, 10 * 60 * 1000,
                mAlarmSender);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = "http://api.example/user/reportStatus.do";
        new SubmitRequest(url, new Listener<Boolean>() {

            @Override
            public void onSuccess(Boolean response) {
            }
            
            @Override
            public void onFinish(){
                super.onFinish();
                // Stopping in onFinish rather than in onSuccess lets the service end after a
                // failed report too.
                AutoCheckService.this.stopSelf();
            }
        }).execute();
        
        return super.onStartCommand(intent, flags, startId);
    }

}
