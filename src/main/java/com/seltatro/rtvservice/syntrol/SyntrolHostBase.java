/*
 * Abstract base for a host that keeps its Android Context and acts as the ClientListener for
 * SyntrolClient instances. Subclasses provide the start and stop hooks and build the info and
 * status JSON.
 */
package com.seltatro.rtvservice.syntrol;

import android.content.Context;

import com.seltatro.rtvservice.syntrol.a.callback.ListenerAdapter;

import org.json.JSONObject;

/**
 * Host base class that implements the listener for the clients.
 *
 */
 abstract public class SyntrolHostBase 
        extends ListenerAdapter
        implements SyntrolClient.ClientListener {
	
	private final Context mContext;
	
	public SyntrolHostBase(Context context) {
		mContext = context;
	}
	
	protected Context getContext() {
        return mContext;
    }
	
	abstract public void onStart();
	abstract public void onStop();
	
	abstract public JSONObject buildInfo();
	abstract public JSONObject buildStatus();
	
}
