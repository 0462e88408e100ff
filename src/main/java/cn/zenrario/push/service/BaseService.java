/*
 * Base for the push services: logs every lifecycle callback with the concrete subclass's simple
 * name, and returns START_STICKY so Android recreates the service after killing it while started.
 */
package cn.zenrario.push.service;

import android.app.Service;
import android.content.Intent;

public abstract class BaseService extends Service {
    public void onCreate() {
        super.onCreate();
        L.v("service:%s, onCreate", this.getClass().getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        L.v("service:%s, onStartCommand", this.getClass().getSimpleName());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.v("service:%s, onDestroy", this.getClass().getSimpleName());
    }
}
