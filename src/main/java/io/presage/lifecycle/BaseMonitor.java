/*
 * Base for monitors that share one listener; subclasses begin their work in start().
 */
package io.presage.lifecycle;

public abstract class BaseMonitor {
    protected MonitorListener listener;


    public BaseMonitor(MonitorListener listener) {
        this.listener = listener;
    }

    public abstract void start();
}
