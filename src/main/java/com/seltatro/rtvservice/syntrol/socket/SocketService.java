/*
 * Hosts the socket transport: starts a command server and a binary server on a background thread
 * and keeps one SocketConnection per accepted command channel. Server callbacks are routed by
 * protocol: a new command channel creates a connection, a new binary channel is attached to the
 * connection whose command socket has the same remote host, and received command bytes go to that
 * connection's appendData. Writers from connections come back through onMessageSent and are queued
 * on the server of the same protocol. Disconnected connections are collected in pendingRemovals
 * and dropped from connections later by removeMarked.
 */
package com.seltatro.rtvservice.syntrol.socket;

import android.content.Context;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolClient;
import com.seltatro.rtvservice.syntrol.SyntrolClient.ClientListener;
import com.seltatro.rtvservice.syntrol.SyntrolHostBase;
import com.seltatro.rtvservice.syntrol.a.callback.SessionListener;
import com.seltatro.rtvservice.syntrol.a.server.BaseServer;
import com.seltatro.rtvservice.syntrol.a.server.BaseServer.Protocol;
import com.seltatro.rtvservice.syntrol.a.server.ServerFactory;
import com.seltatro.rtvservice.syntrol.util.DeviceInfo;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SocketService extends SyntrolHostBase implements SessionListener, ClientListener, Runnable {

	private final static String TAG = SocketService.class.getSimpleName();

	/**
	 * Copy-on-write, so the loops in buildInfo, buildStatus and onMessageSent keep working while
	 * run() or onStop() change the list.
	 */
	private final List<BaseServer> transports;
	/**
	 * Guarded by synchronizing on the list itself.
	 */
	private final List<SocketConnection> connections;

	/**
	 * Filled by onDisconnected and drained by removeMarked, which runs after the loops over
	 * connections have finished, so connections is not changed while it is being iterated.
	 */
	private final List<SocketConnection> pendingRemovals;

	public SocketService(Context context) {
		super(context);

		this.transports = new CopyOnWriteArrayList<>();
		this.connections = new ArrayList<>();
		this.pendingRemovals = new ArrayList<>();
	}

	@Override
	public void onStart() {
		// Server startup runs off the caller's thread.
		new Thread(this).start();
	}

	@Override
	public void run() {
		// Stops and clears servers from any earlier start, so a second onStart does not leave the
		// old servers running beside the new ones.
		onStop();

		// ServerFactory may return null, and only servers that were created are added.
		BaseServer cmdServer = ServerFactory.create(getContext(), Protocol.COMMAND, this);
		if (cmdServer != null) {
			transports.add(cmdServer);
		}

		BaseServer dataServer = ServerFactory.create(getContext(), Protocol.BINARY, this);
		if (dataServer != null) {
			transports.add(dataServer);
		}

		for (BaseServer s : transports) {
			// A server that fails to start is stopped but stays in transports.
			if (!s.start()) {
				s.stop();
			}
		}
	}

	@Override
	public void onStop() {
		for (BaseServer s : transports) {
			s.stop();
		}
		transports.clear();
	}

	@Override
	public JSONObject buildInfo() {
		JSONObject j = new JSONObject();

		try {
			j.put("type", "socket");

			// cport and bport each come from the last matching server; a missing server just
			// leaves its key out.
			for (BaseServer s : transports) {
				if (s.getProtocol().equals(Protocol.COMMAND)) {
					j.put("cport", s.getPort());
				} else if (s.getProtocol().equals(Protocol.BINARY)) {
					j.put("bport", s.getPort());
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "get port failed", e);
		}

		return j;
	}

	@Override
	public JSONObject buildStatus() {
		JSONObject j = new JSONObject();

		try {
			j.put("devicename", DeviceInfo.getDeviceName(getContext()));
			j.put("netid", DeviceInfo.getNetId(getContext()));
			j.put("host", DeviceInfo.getLocalAddress().getHostAddress());

			// Only the first command server's port is reported, under the key "port".
			for (BaseServer s : transports) {
				if (s.getProtocol().equals(Protocol.COMMAND)) {
					j.put("port", s.getPort());
					break;
				}
			}
		} catch (Exception e) {
			// Any failure is logged, and the fields put before it are still returned.
			Log.e(TAG, "get basic info failed", e);
		}

		return j;
	}

	@Override
	public void onSessionCreated(SocketEvent event) {
		Log.d(TAG, "onConnected from " +
				event.getChannel().socket().getInetAddress().getHostName() +
				":" + event.getChannel().socket().getPort());

		switch (event.getType()) {
			case BINARY:
				// The binary channel is attached to every connection whose command socket has the
				// same remote host address, so two clients on one host both get it.
				synchronized (connections) {
					for (SocketConnection c : connections) {
						if (c.getCommandChannel().socket() != null &&
								c.getCommandChannel().socket().getInetAddress().getHostAddress().equals(event.getRemoteAddress().getHostAddress())) {
							c.setBinaryChannel(event.getChannel());
						}
					}
				}
				break;

			case COMMAND:
				// This service is passed as both the write handler and the client listener.
				SocketConnection connection = new SocketConnection(event.getChannel(), this, this);
				synchronized (connections) {
					connections.add(connection);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onDataReceived(SocketEvent event) {
//		为了处理分包和多包, 在SocketConnection中处理数据
		switch (event.getType()) {
			// Binary data is matched by the connection's binary channel and only triggers
			// onBinaryReady; the payload is not passed on.
			case BINARY:
				synchronized (connections) {
					SocketConnection found = null;
					for (SocketConnection c : connections) {
						if (event.getChannel().equals(c.getBinaryChannel())) {
							found = c;
							break;
						}
					}
					if (found != null) {
						found.onBinaryReady();
					}
					break;
				}

			case COMMAND:
				synchronized (connections) {
					SocketConnection found = null;
					for (SocketConnection c : connections) {
						// Channels are compared with equals; the connection keeps partial data
						// across calls, so a payload may hold part of a command or several
						// commands.
						if (c.getCommandChannel().equals(event.getChannel())) {
							found = c;
							break;
						}
					}
					if (found != null) {
						found.appendData(event.getPayload());
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onSessionClosed(SocketEvent event) {
	}

	@Override
	public void onMessageSent(SocketEvent event, DataWriter dataWriter) {
		synchronized (transports) {
			// Each writer is queued on every server whose protocol matches the event type.
			for (BaseServer s : transports) {
				if (s.getProtocol().equals(event.getType())) {
					s.enqueueWrite(event.getChannel(), dataWriter);
				}
			}
		}
	}

	@Override
	public void onChannelClosed(SocketChannel socketChannel) {
		Log.d(TAG, "onError");

		synchronized (connections) {
			for (SocketConnection c : connections) {
				// Compared by identity; after the loop, removeMarked drops the connections marked
				// through onDisconnected.
				if (c.getCommandChannel() == socketChannel) {
					c.disconnectAndClose();
				}
			}
			removeMarked();
		}
	}

	/**
	 * When another connection already holds this client's session id, that other connection is
	 * closed and false is returned; with no clash, or for a client that isn't a SocketConnection,
	 * the result is true.
	 */
	@Override
	public boolean allowGreeting(SyntrolClient client) {
		Log.d(TAG, "onConnected:" + client);

		boolean allow = true;
		synchronized (connections) {
			if (client instanceof SocketConnection) {
				SocketConnection target = (SocketConnection)client;
				for (SocketConnection session : connections) {
					if (session != target && target.getSessionId().equals(session.getSessionId())) {
						session.disconnectAndClose();
						allow = false;
					}
				}

				if (!allow) {
					removeMarked();
				}
			}
		}

		return allow;
	}

	@Override
	public void onDisconnected(SyntrolClient client) {
		// Only marks the client; it leaves connections on the next removeMarked call.
		if (client instanceof SocketConnection) {
			pendingRemovals.add((SocketConnection)client);
		}
	}

	/**
	 * Locks connections, which its callers already hold; Java locks are reentrant, so nesting them
	 * is allowed.
	 */
	private void removeMarked() {
		synchronized (connections) {
			for (SocketConnection c : pendingRemovals) {
				connections.remove(c);
			}

			pendingRemovals.clear();
		}
	}
}
