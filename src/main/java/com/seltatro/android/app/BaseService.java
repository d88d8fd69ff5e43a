/*
 * Gives the app's services a shared base whose tag() names the concrete subclass for logging.
 */
package com.seltatro.android.app;

import android.app.Service;

/**
 * Base of the app's services.
 */
public abstract class BaseService extends Service {

    /**
     * @return the log tag: the service's class name
     */
    protected String tag() {
        return getClass().getSimpleName();
    }
}
