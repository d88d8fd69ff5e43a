/*
 * Builds broadcast intents and sends them through the given context. The two shorter overloads
 * funnel into the four-argument one, which adds a "syntrol" URI and the gameId and diskId extras.
 */
package com.seltatro.rtvservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BroadcastHelper {

    public static void sendBroadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    /**
     * The intent's data is "syntrol:&lt;id&gt;" and its extra gameId the id.
     */
    public static void sendBroadcast(Context context, String action, String id) {
        sendBroadcast(context, action, id, null);
    }

    /**
     * Like the three-argument form, but also attaches diskId. A null diskId is still put, so
     * receivers find the key with no value.
     */
    public static void sendBroadcast(Context context, String action, String id, String diskId) {
        Intent intent = new Intent(action, Uri.fromParts("syntrol", id, null));
        intent.putExtra("gameId", id);
        intent.putExtra("diskId", diskId);
        context.sendBroadcast(intent);
    }
}
