package io.presage.actions;

/**
 * An action that could not be carried out.
 */
public class ActionException extends Exception {

    /**
     * cause keeps the underlying failure, such as a bad URI or a missing activity.
     */
    public ActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
