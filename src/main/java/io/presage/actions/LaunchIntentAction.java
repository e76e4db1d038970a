/*
 * Parses the page's intent URI and starts it from the context that init supplied, so init must run
 * before execute.
 */
package io.presage.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.net.URISyntaxException;

/**
 * Opens the intent URI that the page gives in "intent".
 */
public class LaunchIntentAction extends NewAction {

    private String intent;

    @Override
    public void execute() throws ActionException {
        try {
            context.startActivity(Intent.parseUri(intent, 0));
        } catch (URISyntaxException | ActivityNotFoundException e) {
            // A URI that does not parse, or one no installed activity handles, both surface as
            // this one exception type.
            throw new ActionException("Can't launch " + intent, e);
        }
    }
}
