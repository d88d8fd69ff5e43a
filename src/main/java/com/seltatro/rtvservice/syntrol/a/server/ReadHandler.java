/*
 * Reads bytes from client channels on the selector thread and hands each chunk off as a
 * SocketEvent. The event goes through the inherited add. process later casts each message back to
 * a SocketEvent and passes it to the listener's onDataReceived.
 */
package com.seltatro.rtvservice.syntrol.a.server;

import com.seltatro.android.service.BaseHandler;
import com.seltatro.rtvservice.syntrol.a.callback.SessionListener;
import com.seltatro.rtvservice.syntrol.socket.SocketEvent;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class ReadHandler extends BaseHandler {
    private static final String TAG = ReadHandler.class.getSimpleName();
    private static final int BUFFER_SIZE = 8192;

    private final SessionListener listener;
    /**
     * This single buffer is reused for every read, which works only because read is called from
     * the one selector thread.
     */
    private final ByteBuffer buffer;

    @Override
    public void process(Object message) {
        dispatch((SocketEvent) message);
    }

    protected ReadHandler(SessionListener listener) {
        this.listener = listener;
        this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
    }

    /**
     * Each call does one read of at most 8192 bytes, so a larger message arrives as several
     * events. A read of 0 bytes still queues an event with an empty payload.
     */
    protected void read(final BaseServer.Protocol protocol, SelectionKey key) throws IOException {
        SocketChannel clientChannel = (SocketChannel) key.channel();

        ((Buffer) buffer).clear();
        int numRead;

        try {
            numRead = clientChannel.read(buffer);
        } catch (IOException e) {
            // A read error closes the channel here without calling onChannelClosed.
            key.cancel();
            clientChannel.close();
            return;
        }

        if (numRead == -1) {
            // End of stream is thrown so that the server loop closes the channel, drops its
            // pending writes and calls onChannelClosed.
            throw new IOException("remote client has closed");
        }

        ((Buffer) buffer).flip();
        // The bytes are copied out of the buffer because the next read clears and refills it.
        byte[] data = new byte[numRead];
        buffer.get(data);

        SocketEvent event = new SocketEvent(protocol, clientChannel);
        event.setPayload(data);
        add(event);
    }

    public void dispatch(SocketEvent event) {
        listener.onDataReceived(event);
    }
}
