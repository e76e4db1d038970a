/*
 * Maps an Android context to the Application it belongs to, so that callers holding an activity, a
 * service or the application itself all get the same object. Each recognised kind is logged on the
 * debug channel. A null context or any other kind of context gives null.
 */
package io.presage.logging;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;

public class ApplicationResolver {

    public static final String TAG = ApplicationResolver.class.getSimpleName();

    /**
     * Activity is tested before Application and Service. Any context that is none of these three
     * yields null and is not unwrapped any further.
     */
    public static Application resolveApplication(Context context) {
        Application application = null;
        if (context == null) {
            application = null;
        } else if (context instanceof Activity) {
            PresageLog.debug(TAG, "the context is an activity");
            application = ((Activity) context).getApplication();
        } else if (context instanceof Application) {
            PresageLog.debug(TAG, "the context is an application");
            application = (Application) context;
        } else if (context instanceof Service) {
            PresageLog.debug(TAG, "the context is a service");
            application = ((Service) context).getApplication();
        } else {
            PresageLog.debug(TAG, "the context is of type unknown");
            application = null;
        }

        return application;
    }

}
