/*
 * Defines the callbacks a server uses to report activity to its owner. BaseServer calls
 * onSessionCreated for each accepted connection and onChannelClosed after dropping a failed
 * channel, and ReadHandler calls onDataReceived for each chunk it reads.
 */
package com.seltatro.rtvservice.syntrol.a.callback;

import com.seltatro.rtvservice.syntrol.socket.DataWriter;
import com.seltatro.rtvservice.syntrol.socket.SocketEvent;

import java.nio.channels.SocketChannel;

public interface SessionListener {
    void onSessionCreated(SocketEvent event);
    void onDataReceived(SocketEvent event);
    void onSessionClosed(SocketEvent event);
    void onMessageSent(SocketEvent event, DataWriter writer);
    void onChannelClosed(SocketChannel channel);
}
