/*
 * Picks the server class for a protocol: COMMAND gives a CommandServer, BINARY gives a
 * BinaryServer. A null protocol throws at the equals call.
 */
package com.seltatro.rtvservice.syntrol.a.server;

import android.content.Context;

import com.seltatro.rtvservice.syntrol.a.callback.SessionListener;

public class ServerFactory {
    public static BaseServer create(Context context, BaseServer.Protocol protocol, SessionListener listener) {
        if (protocol.equals(BaseServer.Protocol.COMMAND)) {
            return new CommandServer(context, protocol, listener);
        } else if (protocol.equals(BaseServer.Protocol.BINARY)) {
            return new BinaryServer(context, protocol, listener);
        }
        return null;
    }
}
