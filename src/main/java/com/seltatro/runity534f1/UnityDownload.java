/*
 * A ManagerTask built from a context that adds nothing of its own.
 */
package com.seltatro.runity534f1;

import android.content.Context;

import com.seltatro.utils.task.ManagerTask;

public class UnityDownload extends ManagerTask {

    public UnityDownload(Context context) {
        super(context);
    }
}
