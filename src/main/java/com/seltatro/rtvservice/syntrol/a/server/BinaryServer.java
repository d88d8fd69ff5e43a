/*
 * Overrides start to return false without opening a selector or binding a port, so this server
 * never accepts connections. Its hooks do nothing, and createSession returns null.
 */
package com.seltatro.rtvservice.syntrol.a.server;

import android.content.Context;

import com.seltatro.rtvservice.syntrol.a.callback.SessionListener;
import com.seltatro.rtvservice.syntrol.socket.SocketEvent;

import java.nio.channels.SocketChannel;

public class BinaryServer extends BaseServer {

    protected BinaryServer(Context context, Protocol protocol, SessionListener listener) {
        super(context, protocol, listener);
    }

    @Override
    public boolean start() {
        // isRunning stays false and getPort returns 0, while the ReadHandler thread started by the
        // base constructor keeps running.
        return false;
    }

    @Override
    void onStart() {

    }

    @Override
    SocketEvent createSession(SocketChannel channel) {
        return null;
    }

    @Override
    void onStop() {

    }

}
