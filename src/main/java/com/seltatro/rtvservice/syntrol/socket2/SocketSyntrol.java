/*
 * Hosts the socket transport: it runs a command server and a binary server, advertises the command
 * port, and keeps one SocketConnection per accepted command channel. All connection I/O happens
 * inside onIdle, which the command server's accept thread calls whenever no new client is waiting.
 * Reading, dispatching and writing for every client therefore share that one thread. Connections
 * that report a disconnect are collected and removed after each polling pass.
 */
package com.seltatro.rtvservice.syntrol.socket2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolClient;
import com.seltatro.rtvservice.syntrol.SyntrolHostBase;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.publish.HostAddressPublisher;
import com.seltatro.rtvservice.syntrol.publish.JmDnsPublisher;
import com.seltatro.rtvservice.syntrol.publish.Publisher;
import com.seltatro.rtvservice.syntrol.util.DeviceInfo;
import com.seltatro.utils.logger.Logger;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketSyntrol extends SyntrolHostBase implements SyntrolClient.ClientListener, SocketServer.Listener {

    private static final String TAG = SocketSyntrol.class.getSimpleName();

    private SocketServer commandServer;
    private SocketServer binaryServer;
    private final List<SocketConnection> connections = new ArrayList<>();
    private final List<Publisher> publishers = new ArrayList<>();
    /**
     * onDisconnected fills this list, and each onIdle pass empties it at the end.
     */
    private final List<SocketConnection> closedConnections = new ArrayList<>();

    public SocketSyntrol(Context context) {
        super(context);
    }


    @Override
    public void onStart() {

        // onStart returns at once; the servers and publishers appear later, on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Tearing down first makes a repeated onStart replace the earlier servers and
                // publishers instead of leaving them running.
                onStop();

                commandServer = new SocketServer(SocketServer.ChannelType.COMMAND, SocketSyntrol.this);
                binaryServer = new SocketServer(SocketServer.ChannelType.BINARY, SocketSyntrol.this);

                commandServer.start();
                binaryServer.start();

                // A server that failed to start reports port 0, and then both servers are stopped,
                // including the one that succeeded.
                if (commandServer.getPort() <= 0 ||
                        binaryServer.getPort() <= 0) {
                    onStop();
                    return;
                }
                JmDnsPublisher jmDnsPublisher =
                        new JmDnsPublisher(getContext(),
                                DeviceInfo.getDeviceName(SyntrolService.getInstance()),
                                commandServer.getPort());
                publishers.add(jmDnsPublisher);

                HostAddressPublisher addressPublisher = new HostAddressPublisher(getContext(), commandServer.getPort());
                publishers.add(addressPublisher);

                for (Publisher publisher : publishers) {
                    publisher.start();
                }

                InetAddress ipAddr = DeviceInfo.getLocalAddress();

                if (ipAddr != null) {
                    String hostAddress = ipAddr.getHostAddress();
                    if (!TextUtils.isEmpty(hostAddress)) {
                        JSONObject detail;
                        detail = new JSONObject();
                        try {
                            detail.put("netid", DeviceInfo.getNetId(getContext()));
                            detail.put("host", hostAddress);
                            detail.put("port", commandServer.getPort());
                            detail.put("debug", true);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        // The reset notice is sent only when a non-empty local address exists. A
                        // JSON error leaves the later fields out but the notice is still sent.
                        SyntrolService.getInstance().notifyReset(detail.toString());
                    }
                    Logger.d("address:" + hostAddress + " port:" + commandServer.getPort());
                }

            }
        }).start();

    }

    @Override
    public void onStop() {
        if (commandServer != null) {
            commandServer.stop();
            commandServer = null;
        }

        if (binaryServer != null) {
            binaryServer.stop();
            binaryServer = null;
        }

        for (Publisher publisher : publishers) {
            publisher.stop();
        }
        publishers.clear();
    }


    @Override
    public void onConnected(SocketServer.ChannelType type, SocketChannel channel) {
        Log.d(TAG, "onConnected");
        if (channel == null) {
            return;
        }

        switch (type) {
            case COMMAND:
                SocketConnection connection = new SocketConnection(this);
                connection.attachChannel(channel);
                synchronized (this.connections) {
                    this.connections.add(connection);
                }
                break;
            case BINARY:
                break;
        }
    }

    @Override
    public void onIdle() {
        synchronized (this.connections) {
            for (SocketConnection connection : connections) {
                connection.poll();
            }

            // Removal waits until after the polling loop, so connections reported closed during
            // polling are never removed from the list while it is being iterated.
            for (SocketConnection connection : closedConnections) {
                connections.remove(connection);
                connection.disconnectAndClose();
            }
            closedConnections.clear();
        }
    }

    @Override
    public boolean allowGreeting(SyntrolClient client) {
        // A new client whose session id already belongs to another listed connection is closed and
        // refused, so each session keeps only its first connection.
        if (client instanceof SocketConnection) {
            SocketConnection socketClient = (SocketConnection) client;
            for (SocketConnection connection : connections) {
                if (connection == client) {
                    continue;
                }
                if (client.getSessionId().equals(connection.getSessionId())) {
                    socketClient.disconnectAndClose();
                    return false;
                }
            }
        }
        Log.d(TAG, "connected " + client);
        return true;
    }

    @Override
    public void onDisconnected(SyntrolClient socketClient) {
        if (socketClient instanceof SocketConnection) {
            // Only socket clients are recorded; they leave the list at the end of the next onIdle.
            closedConnections.add((SocketConnection) socketClient);
        }
    }

    @Override
    public JSONObject buildInfo() {
        JSONObject ret = null;
        // This returns null until both servers exist, and otherwise something like
        // {"type":"socket","cport":8453,"bport":8579} when the first two listed ports were bound.
        if (commandServer != null && binaryServer != null) {
            ret = new JSONObject();
            try {
                ret.put("type", "socket");
                ret.put("cport", commandServer.getPort());
                ret.put("bport", binaryServer.getPort());
            } catch (Exception ex) {
                ret = null;
            }
        }
        return ret;
    }

    @Override
    public JSONObject buildStatus() {
        return null;
    }


}
