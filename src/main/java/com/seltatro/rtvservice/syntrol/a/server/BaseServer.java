/*
 * Runs a non-blocking TCP server on a single selector thread. start binds to the first free
 * preferred port, or to a system-chosen port, and then starts the loop thread. Each pass of the
 * loop first applies queued interest-op changes, then selects and handles accept, read or write
 * for each ready key. Reads go to a ReadHandler. Any thread can call enqueueWrite, which queues
 * data per channel and asks the loop to switch that channel to OP_WRITE. The subclass hooks
 * onStart and onStop run after every start attempt and every stop.
 */
package com.seltatro.rtvservice.syntrol.a.server;

import android.content.Context;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.a.callback.SessionListener;
import com.seltatro.rtvservice.syntrol.socket.DataWriter;
import com.seltatro.rtvservice.syntrol.socket.SocketEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class BaseServer {
    public enum Protocol {
        COMMAND,
        BINARY
    }

    private static final String TAG = BaseServer.class.getSimpleName();

    /**
     * The ports are probed in this order, and the first one that binds is used.
     */
    private static final List<Integer> PREFERRED_PORTS = new ArrayList<Integer>() {
        {
            add(8453);
            add(8579);
            add(8724);
            add(15721);
        }
    };

    private final Context context;
    private final Protocol protocol;
    private final SessionListener listener;

    /**
     * Holds a FIFO queue of outgoing writers for each client channel. enqueueWrite callers and the
     * loop thread share it, so every access locks on the map itself.
     */
    private Map<SocketChannel, List<DataWriter>> pendingWrites;
    /**
     * enqueueWrite locks this list first and pendingWrites second, while the loop locks each one
     * on its own. A channel's write request and its data are therefore queued together.
     */
    private List<ChangeRequest> pendingChanges;
    private ReadHandler handler;

    /**
     * These fields are volatile because stop nulls them from another thread, and the loop reads
     * serverChannel again on every pass.
     */
    private volatile Selector selector;
    private volatile ServerSocketChannel serverChannel;

    private volatile boolean running = false;

    protected BaseServer(Context context, Protocol protocol, SessionListener listener) {
        this.context = context;
        this.protocol = protocol;
        this.listener = listener;
        pendingWrites = new HashMap<>();
        pendingChanges = new ArrayList<>();
        // The handler thread starts with the server object; start resumes it and stop ends it, so a
        // start after a stop makes a new one.
        handler = new ReadHandler(listener);
        handler.start();
    }

    public Context getContext() {
        return context;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns 0 while stopped or before the bind succeeds. Because findFreePort may return 0, the
     * real port is read from the bound socket rather than from the preferred list.
     */
    public int getPort() {
        return serverChannel != null && running ? serverChannel.socket().getLocalPort() : 0;
    }

    /**
     * Returns true only if the channel was bound and the loop thread started. On any exception
     * running stays false, the handler is paused and onStop runs instead of onStart.
     */
    public boolean start() {
        // stop exits the handler and sets it to null, so a restart must build a new one here.
        if (handler == null) {
            handler = new ReadHandler(listener);
            handler.start();
        }
        try {
            selector = Selector.open();
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            // If a preferred port is taken between the probe and this bind, the bind throws and
            // start returns false.
            serverChannel.socket().bind(new InetSocketAddress(findFreePort()));
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);

            running = true;
            Thread thread = new Thread(loopTask);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            handler.resume();//start handler
        } catch (Exception e) {
            running = false;
            handler.pause();//stop handler
        } finally {
            // The hooks run on the caller's thread, after the outcome is known.
            if (running) {
                onStart();
            } else {
                onStop();
            }
        }
        return running;
    }

    /**
     * running is cleared first so that the loop's condition fails. Closing the selector and the
     * server channel also stops the loop if it is blocked in select.
     */
    public void stop() {
        running = false;
        if (serverChannel != null) {
            try {
                serverChannel.close();
            } catch (IOException e) {
                Log.e(TAG, "close socket error", e);
            } finally {
                serverChannel = null;
            }
        }
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                Log.e(TAG, "close selector error", e);
            } finally {
                selector = null;
            }
        }
        if (handler != null) {
            handler.exit();
            handler = null;
        }
        onStop();
    }

    private Runnable loopTask = new Runnable() {

        public void run() {
            // Each pass handles one round of changes and one select, then checks the condition
            // again.
            while (serverChannel != null && running) {
                SelectionKey key = null;
                try {
                    // Only this thread touches selection keys, so other threads queue interest
                    // changes here instead of changing keys directly. If keyFor returns null, the
                    // exception occurs while key is still null, so the catch block closes nothing.
                    synchronized (pendingChanges) {
                        Iterator<ChangeRequest> changes = pendingChanges.iterator();

                        while (changes.hasNext()) {
                            ChangeRequest change = changes.next();

                            changes.remove();
                            switch (change.type) {
                                case ChangeRequest.TYPE_CHANGE_OPS:
                                    change.channel.keyFor(selector).interestOps(change.ops);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // select blocks until a key is ready or until enqueueWrite calls wakeup. A
                    // wakeup returns 0, and the loop then goes straight back to apply the pending
                    // changes.
                    if (selector.select() > 0) {
                        Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
                        while (iter.hasNext()) {
                            key = iter.next();
                            // The key is removed from the selected set so that the next select
                            // does not report it again.
                            iter.remove();

                            if (!key.isValid())
                                continue;

                            // Only one operation runs per key on each pass, in the order accept,
                            // read, write.
                            if (key.isAcceptable()) {
                                accept(key);
                            } else if (key.isReadable()) {
                                read(key);
                            } else if (key.isWritable()) {
                                write(key);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Close the channel whose handling failed and drop its pending writes
                    if (key != null) {
                        try {
                            key.channel().close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        key.cancel();
                        if (key.channel() instanceof SocketChannel) {
                            synchronized (pendingWrites) {
                                pendingWrites.remove(key.channel());
                            }
                            listener.onChannelClosed((SocketChannel) key.channel());
                        }
                    }
                }
            }
        }
    };

    /**
     * The listener is told about the session before the channel is registered for reads, so no
     * data from the client can be dispatched before onSessionCreated.
     */
    void accept(SelectionKey key) throws IOException {
        ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
        SocketChannel clientChannel = serverChannel.accept();
        clientChannel.configureBlocking(false);

        SocketEvent session = createSession(clientChannel);
        listener.onSessionCreated(session);

        clientChannel.register(selector, SelectionKey.OP_READ);
    }

    void read(SelectionKey key) throws IOException {
        handler.read(protocol, key);
    }

    /**
     * Drains the channel's queue from the head. A writer that returns false stays first in the
     * queue for the next writable event. Once the queue is empty, the key returns to OP_READ so
     * the selector stops waking for writability.
     */
    void write(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();

        synchronized (pendingWrites) {
            List<DataWriter> dataQueue = pendingWrites.get(channel);
            while (!dataQueue.isEmpty()) {
                DataWriter data = dataQueue.get(0);
                if (data.writeTo(channel)) {
                    dataQueue.remove(0);
                    data.writeTo(channel);
                } else {
                    break;
                }
            }
            if (dataQueue.isEmpty()) {
                key.interestOps(SelectionKey.OP_READ);
            }
        }
    }

    /**
     * Subclasses may override this to build their own session type. The result is passed straight
     * to onSessionCreated.
     */
    SocketEvent createSession(SocketChannel channel) {
        return new SocketEvent(protocol, channel);
    }

    abstract void onStart();

    abstract void onStop();

    /**
     * Can be called from any thread. Each call queues one OP_WRITE change, even if one is already
     * pending, and appends the data behind the channel's earlier writers.
     */
    public void enqueueWrite(SocketChannel channel, DataWriter data) {
        synchronized (pendingChanges) {
            pendingChanges.add(new ChangeRequest(channel, ChangeRequest.TYPE_CHANGE_OPS, SelectionKey.OP_WRITE));
            synchronized (pendingWrites) {
                List<DataWriter> pendingData = pendingWrites.get(channel);
                if (pendingData == null) {
                    pendingData = new LinkedList<>();
                    pendingWrites.put(channel, pendingData);
                }
                pendingData.add(data);
            }
        }
        // Without this wakeup a blocked select would not return, and the change would wait until
        // the next network event.
        selector.wakeup();
    }

    // Returns the first preferred port that can be bound, or 0 to let the system choose one
    private int findFreePort() {
        for (int port : PREFERRED_PORTS) {
            if (isPortFree(port)) {
                return port;
            }
        }
        return 0;
    }

    /**
     * Binds a throwaway socket, which try-with-resources closes at once. Any exception counts as
     * the port being in use.
     */
    private boolean isPortFree(int port) {
        boolean result = false;
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(port));
            result = true;
        } catch (Exception e) {
        }
        return result;
    }
}
