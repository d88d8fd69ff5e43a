/*
 * Describes a change to a channel's selection key, queued for the loop thread to apply. The loop
 * acts only on TYPE_CHANGE_OPS and discards every other type.
 */
package com.seltatro.rtvservice.syntrol.a.server;

import java.nio.channels.SocketChannel;

public class ChangeRequest {
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_CHANGE_OPS = 2;

    public SocketChannel channel;
    public int type;
    public int ops;

    public ChangeRequest(SocketChannel channel, int type, int ops) {
        this.channel = channel;
        this.type = type;
        this.ops = ops;
    }
}
