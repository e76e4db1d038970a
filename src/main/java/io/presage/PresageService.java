package io.presage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declared by every host app with the action io.presage.PresageService.PIVOT, so that the hosts
 * on a device can find each other; it binds nothing.
 */
public class PresageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means a bind to this service never gets a binder.
        return null;
    }
}
