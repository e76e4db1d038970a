/*
 * Binds to the advertising id service inside Play services, waits up to ten seconds for its
 * binder, and sends one raw binder call carrying the service's interface token. It then reads the
 * id string from the reply. The ServiceConnection hands the binder to the waiting thread through a
 * blocking queue, because onServiceConnected runs on the main thread. The finally block frees both
 * parcels and unbinds whether the call succeeds or throws.
 */
package io.presage.logging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the device's advertising id from Google Play services' advertising id service. It blocks,
 * so it must not be called on the main thread.
 */
public class AdvertisingIdProvider {

    private static final String PLAY_SERVICES = "com.google.android.gms";

    public static AdvertisingInfo getAdvertisingInfo(Context context) throws Exception {
        // Throws NameNotFoundException when Play services is not installed.
        context.getPackageManager().getPackageInfo(PLAY_SERVICES, 0);

        // A queue rather than a field, so the handoff from the callback thread is visible and can
        // be waited on with a timeout.
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage(PLAY_SERVICES);
        // A false result means nothing answered the intent; this throw comes before the try, so no
        // unbind is attempted for a binding that never happened.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("advertising id service not found");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Null after ten seconds without a connection; that path still unbinds in the finally
            // block.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("advertising id service not connected");
            }
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            // FIRST_CALL_TRANSACTION calls the interface's first method; its reply holds an
            // exception header followed by one string.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows any exception the service wrote into the reply before the string is read.
            reply.readException();
            return new AdvertisingInfo(reply.readString());
        } finally {
            reply.recycle();
            data.recycle();
            context.unbindService(connection);
        }
    }

    public static class AdvertisingInfo {

        private final String id;

        AdvertisingInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
