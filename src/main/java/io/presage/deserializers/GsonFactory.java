/*
 * Turns an ad page's JSON into an action of the requested class and calls init on it with the
 * context and permissions fixed at construction, so each returned action can execute at once.
 */
package io.presage.deserializers;

import android.content.Context;

import com.google.gson.Gson;

import io.presage.actions.NewAction;
import io.presage.helper.Permissions;

/**
 * Builds actions from an ad page's JSON and hands them the bridge's context and permissions.
 */
public class GsonFactory {

    private final Gson gson = new Gson();
    private final Context context;
    private final Permissions permissions;

    private GsonFactory(Context context, Permissions permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    public static GsonFactory createGson(Context context, Permissions permissions) {
        return new GsonFactory(context, permissions);
    }

    public <T extends NewAction> T deserialize(String json, Class<T> type) {
        // Gson fills only the declared fields; context and permissions are transient, so the JSON
        // cannot set them, and init fills them next.
        T action = gson.fromJson(json, type);
        action.init(context, permissions);
        return action;
    }
}
