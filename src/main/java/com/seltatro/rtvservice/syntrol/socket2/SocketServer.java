/*
 * Listens on one TCP port for either command or binary connections. start binds the first free
 * port from a fixed list and runs a low-priority thread that keeps polling the non-blocking server
 * channel. Each accepted channel is made non-blocking and handed to the listener. On a COMMAND
 * server, every accept that finds no client also calls onIdle, which gives the owner its chance to
 * service connections. stop closes and clears the channel, which also ends that loop.
 */
package com.seltatro.rtvservice.syntrol.socket2;

import android.util.Log;

import com.seltatro.utils.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class SocketServer {

    public enum ChannelType {COMMAND, BINARY}

    private static final String TAG = SocketServer.class.getSimpleName();
    /**
     * These are the candidate ports, tried in this order.
     */
    private static final List<Integer> PORTS = new ArrayList<>();

    static {
        PORTS.add(8453);
        PORTS.add(8579);
        PORTS.add(8724);
        PORTS.add(15721);
    }

    private final ChannelType channelType;
    private ServerSocketChannel serverChannel;
    private boolean stopped = false;
    private Listener listener = null;

    private Runnable acceptLoop = new Runnable() {
        @Override
        public void run() {
            // Because accept never blocks here, the loop spins continuously. The condition is
            // checked on every turn, so clearing serverChannel in stop ends the thread.
            while (serverChannel != null && !stopped) {
                try {
                    SocketChannel channel = serverChannel.accept();
                    if (channel != null) {
                        channel.configureBlocking(false);
                        channel.socket().setKeepAlive(true);
                        channel.socket().setSoTimeout(1000);

                        if(listener != null){
                            listener.onConnected(channelType, channel);
                        }
                        Logger.d("Incoming connection from: " + channel.socket().getRemoteSocketAddress());
                    } else if (channelType == ChannelType.COMMAND) {
                        if (listener != null) {
                            listener.onIdle();
                        }
                    }

                } catch (Exception ex) {
                    // Errors are logged and the loop goes on; only the loop condition stops it.
                    Log.e(TAG, "socket selecting error ", ex);
                }
            }
        }
    };

    public SocketServer(ChannelType channelType, Listener listener) {
        this.channelType = channelType;
        this.listener = listener;
    }

    public void start() {
        try {
            serverChannel = ServerSocketChannel.open();
            serverChannel.socket().bind(new InetSocketAddress(findFreePort()));
            serverChannel.configureBlocking(false);
            stopped = false;
            Thread thread = new Thread(acceptLoop);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        } catch (Exception ex) {
            Log.e(TAG, "socket start error", ex);
            // A failed start closes anything opened and leaves serverChannel null, so getPort
            // returns 0, which callers treat as failure.
            stop();
        }
    }

    public int getPort() {
        if (serverChannel != null && !this.stopped) {
            return this.serverChannel.socket().getLocalPort();
        } else {
            return 0;
        }
    }

    public void stop() {
        if (serverChannel == null) {
            return;
        }
        try {
            serverChannel.close();
        } catch (IOException ex) {
            Log.e(TAG, "close socket error", ex);
        } finally {
            serverChannel = null;
        }
    }

    private int findFreePort() {
        for (int val : PORTS) {
            if (isPortFree(val)) {
                return val;
            }
        }
        // If every listed port is taken, 0 is returned, and binding to port 0 lets the system pick
        // any free port. Example: with 8453 in use and 8579 free, the server gets 8579.
        return 0;
    }

    private boolean isPortFree(int port) {
        boolean flag = false;
        // try-with-resources closes the probe socket, freeing the port again before start binds
        // it.
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(port));
            flag = true;
        } catch (Exception ex) {
            // the port could not be bound
        }
        return flag;
    }

    public interface Listener {
        void onConnected(ChannelType channelType, SocketChannel channel);

        void onIdle();
    }


}
