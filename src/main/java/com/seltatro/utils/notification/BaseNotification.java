/*
 * Base for the notification senders. register binds NotificationService; the connection callback
 * then stores the binder in sender, and send turns key/value pairs into JSON tagged with the
 * subclass's type. Binding completes asynchronously, so send returns false until
 * onServiceConnected has run, and again after a disconnect. AbstractManagerTask treats that false
 * as a cue to bind again.
 */
package com.seltatro.utils.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.seltatro.rtvservice.notification.NotificationService;
import com.seltatro.utils.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A binding to NotificationService that sends JSON of one notification type.
 */
public abstract class BaseNotification {
    private final String type;
    private INotificationSender sender;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns the service object itself when it is in the same process, and
            // otherwise a Proxy that marshals each call.
            sender = INotificationSender.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sender = null;
        }
    };

    protected BaseNotification(String type) {
        this.type = type;
    }

    public void register(Context context) {
        // BIND_AUTO_CREATE starts the service if it is not running. The result of bindService is
        // not looked at, so a failed bind shows only as later false sends.
        context.bindService(new Intent(context, NotificationService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Callers register with the application context, so that is the one unbound.
     */
    public void unregister(Context context) {
        context.getApplicationContext().unbindService(connection);
    }

    /**
     * Sends key, value pairs as one JSON object; null values are left out. False when unbound or
     * the call fails.
     */
    protected boolean send(String... pairs) {
        if (sender == null) {
            // Until onServiceConnected runs nothing is sent, and the pairs are not kept to send
            // later.
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                // Pairs are read two at a time, the key at an even index and its value after it:
                // ("opt", "start", "id", "x1") gives {"opt":"start","id":"x1"}, and a repeated key
                // keeps its last value.
                json.put(pairs[i], pairs[i + 1]);
            }
            // The type picks the kind of card on the service side; json carries the object as a
            // single string.
            sender.send(type, json.toString());
            return true;
        } catch (JSONException | RemoteException e) {
            Logger.e(e);
            return false;
        }
    }
}
