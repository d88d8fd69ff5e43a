/*
 * A ManagerTask that overrides nothing, so it behaves exactly as its base.
 */
package com.seltatro.games.cocos390;

import android.content.Context;

import com.seltatro.utils.task.ManagerTask;

public class CocosDownload extends ManagerTask {

    public CocosDownload(Context context) {
        super(context);
    }
}
