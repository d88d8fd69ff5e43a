/*
 * Passes its context to ManagerTask and adds nothing else.
 */
package com.seltatro.rlsimulator;

import android.content.Context;

import com.seltatro.utils.task.ManagerTask;

public class RLSimulatorTask extends ManagerTask {

    public RLSimulatorTask(Context context) {
        super(context);
    }
}
