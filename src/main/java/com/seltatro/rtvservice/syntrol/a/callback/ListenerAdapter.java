/*
 * Gives empty bodies for all five SessionListener callbacks. A subclass then overrides only the
 * events it handles, and every other event is ignored.
 */
package com.seltatro.rtvservice.syntrol.a.callback;

import com.seltatro.rtvservice.syntrol.socket.DataWriter;
import com.seltatro.rtvservice.syntrol.socket.SocketEvent;

import java.nio.channels.SocketChannel;

public abstract class ListenerAdapter implements SessionListener {
    @Override
    public void onSessionCreated(SocketEvent event) {

    }

    @Override
    public void onDataReceived(SocketEvent event) {

    }

    @Override
    public void onMessageSent(SocketEvent event, DataWriter writer) {

    }

    @Override
    public void onSessionClosed(SocketEvent event) {

    }

    @Override
    public void onChannelClosed(SocketChannel channel) {

    }
}
