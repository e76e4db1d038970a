package io.presage.actions;

import android.content.Context;

import io.presage.helper.Permissions;

/**
 * What an ad page can ask the library to do. Its fields come from the page's JSON; the context
 * and permissions from the bridge that runs it.
 */
public abstract class NewAction {

    /**
     * Gson skips transient fields, so a page's JSON can never set these; init fills them instead.
     */
    protected transient Context context;
    protected transient Permissions permissions;

    public void init(Context context, Permissions permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    /**
     * Expects init to have run first; without it, context is null.
     */
    public abstract void execute() throws ActionException;
}
