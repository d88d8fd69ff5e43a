/*
 * Adds only a constructor to ManagerTask and inherits all of its behaviour.
 */
package com.seltatro.ppsspp;

import android.content.Context;

import com.seltatro.utils.task.ManagerTask;

public class PSPSimulatorTask extends ManagerTask {

    public PSPSimulatorTask(Context context) {
        super(context);
    }
}
