/*
 * Handles one client of the command server over a non-blocking SocketChannel. It does no I/O on
 * its own: the owner calls poll repeatedly. Each call reads the bytes that arrived, splits them
 * into ';'-terminated JSON messages and dispatches them, then writes every object that sendMessage
 * queued since the last call. The first message fixes the session id. A different client_uuid, end
 * of stream or an I/O error closes both channels through disconnectAndClose, after which poll does
 * nothing.
 */
package com.seltatro.rtvservice.syntrol.socket2;

import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolClient;
import com.seltatro.rtvservice.syntrol.a.server.BaseServer;
import com.seltatro.utils.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection extends SyntrolClient {

    private static final String TAG = SocketConnection.class.getSimpleName();
    private SocketChannel channel;
    private SocketChannel secondaryChannel;
    /**
     * Partially received messages are not lost between polls, because decoded characters
     * accumulate in receiveBuffer until a terminator arrives.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(1024 * 1024);
    private ByteBuffer writeBuffer = ByteBuffer.allocate(1024 * 1024);
    private StringBuffer receiveBuffer = new StringBuffer();
    /**
     * This is the largest gap allowed between a message's "time" and the previous message's. The
     * default Long.MAX_VALUE lets actions through unless a smaller value is set.
     */
    private long timeout = Long.MAX_VALUE;
    private long lastTime = 0;

    public SocketConnection(ClientListener listener) {
        super(listener);
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public void attachChannel(SocketChannel channel) {
        this.channel = channel;
        try {
            // Disabling Nagle's algorithm sends small JSON messages without delay; if this fails
            // it is only logged and the connection proceeds.
            getChannel().socket().setTcpNoDelay(true);
        } catch (Exception ex) {
            Log.e(TAG, "set socket no delay failed", ex);
        }
        this.sendGreeting();
    }

    public SocketChannel getSecondaryChannel() {
        return secondaryChannel;
    }

    public void setSecondaryChannel(SocketChannel secondaryChannel) {
        this.secondaryChannel = secondaryChannel;
    }

    public void poll() {
        pump();
    }

    private void pump() {
        if (getChannel() == null) {
            return;
        }

        if (getChannel().isConnected()) {
            readMessages();
            writeMessages();
        } else if (!getChannel().isConnectionPending()) {
            Log.e(TAG, "remote connection pending");
            disconnectAndClose();
        }
    }

    private void readMessages() {
        int numBytes;
        try {
            SocketChannel ch = getChannel();
            numBytes = ch.read(this.readBuffer);
            if (numBytes > 0) {
                this.readBuffer.flip();
                // UTF-8 never yields more characters than bytes, so sizing the char buffer to the
                // byte count always leaves room.
                CharBuffer chars = CharBuffer.allocate(this.readBuffer.remaining());
                Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                        .decode(this.readBuffer, chars, false);
                chars.flip();
                this.receiveBuffer.append(chars);
                // the bytes of a character cut off at the end stay for the next read
                this.readBuffer.compact();
                int index;
                // each message is a JSON object terminated by ';'
                while ((index = this.receiveBuffer.indexOf("};")) > 0) {
                    // Example: with receiveBuffer holding {"a":1};{"b" the index is 6 and json is
                    // {"a":1}. The delete then removes 8 characters, leaving {"b" for a later
                    // poll.
                    String json = this.receiveBuffer.substring(0, index + 1);

                    try {
                        JSONObject jObj = new JSONObject(json);
                        long time = jObj.optLong("time");
                        String uuid = jObj.optString("client_uuid");
                        String action = jObj.optString("action");

                        // Any later message with a different client_uuid closes the whole
                        // connection and abandons the rest of the buffer.
                        if (getSessionId() == null) {
                            setSessionId(uuid);
                        } else if (!uuid.equals(getSessionId())) {
                            disconnectAndClose();
                            Log.d(TAG, "not equal uuid (" + uuid + "," + getSessionId() + ")");
                            return;
                        }
                        if (this.isOnline()) {
                            if ("unregister".equals(action)) {
                                disconnect();
                            } else if ("config".equals(action)) {
                                onProfileReceived(jObj.optJSONObject("detail"));
                            } else if ((time - getLastTime()) < getTimeout()) {
                                handleAction(action, jObj.optJSONObject("detail"));
                            }
                        } else if ("register".equals(action)) {
                            register(jObj.optJSONObject("detail"));
                            sendSync();
                        } else if ("connect".equals(action)) {
                            this.greetIfReady();
                        }
                        // This runs for every message that passes the session check, whichever
                        // branch it took.
                        setLastTime(time);

                    } catch (JSONException ex) {
                        Logger.e("parse read data error", ex);
                    }
                    // The JSON and its ';' are deleted even when parsing failed, so a bad message
                    // is skipped rather than retried on every poll.
                    this.receiveBuffer.delete(0, index + 2);
                }
            } else if (numBytes < 0) {
                this.disconnectAndClose();
                Logger.d("read -1");
            }
        } catch (IOException e) {
            this.disconnectAndClose();
            Log.e(TAG, "read socket error", e);
        }
    }

    private void writeMessages() {
        byte[] buffer;
        //同步命令
        while (!getMessageQueue().isEmpty()) {
            JSONObject data = getMessageQueue().poll();
            try {
                if (getChannel() != null && getChannel().isConnected()) {
                    buffer = (data.toString() + ";").getBytes("UTF-8");
                    int pos = 0;
                    // written in chunks of 1024 bytes
                    while (pos < buffer.length) {
                        writeBuffer.clear();
                        // Example: a 2500-byte message goes out as chunks of 1024, 1024 and 452
                        // bytes.
                        if (pos + 1024 < buffer.length) {
                            writeBuffer.put(buffer, pos, 1024);
                        } else {
                            writeBuffer.put(buffer, pos, buffer.length - pos);
                        }
                        writeBuffer.flip();
                        // On a non-blocking channel a write may take only part of the buffer, so
                        // it repeats until the chunk is gone.
                        while (writeBuffer.hasRemaining()) {
                            getChannel().write(writeBuffer);
                        }
                        pos += 1024;
                    }
                }
            } catch (Exception ex) {
                this.disconnectAndClose();
                Logger.e("handleCmdWrite", ex);
            }
        }
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    protected void sendMessage(BaseServer.Protocol protocol, JSONObject action) {
        getMessageQueue().offer(action);
    }

    public void disconnectAndClose() {
        Log.d(TAG, "on disconnect");
        disconnectAndNotify();
        try {
            if (channel != null) {
                channel.close();
            }
            if (secondaryChannel != null) {
                secondaryChannel.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "disconnect ", ex);
        }
        // With channel null, later calls to poll return immediately.
        channel = null;
        secondaryChannel = null;
    }
}
