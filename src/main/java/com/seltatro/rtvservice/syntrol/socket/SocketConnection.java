/*
 * Turns the byte stream of one command socket into JSON commands and acts on them, and hands
 * outgoing commands to the handler for queued writing. appendData decodes each chunk as UTF-8,
 * keeps the trailing bytes of a partly received character in pendingBytes, and splits the decoded
 * text on the "};" terminator. Each command's client_uuid fixes the session id on first use, and
 * its action then drives registration, config and other actions through the inherited client
 * methods. Sent commands end in ";" so the peer can split them the same way, and
 * disconnectAndClose notifies the base client before closing both channels.
 */
package com.seltatro.rtvservice.syntrol.socket;

import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolClient;
import com.seltatro.rtvservice.syntrol.a.callback.ListenerAdapter;
import com.seltatro.rtvservice.syntrol.a.server.BaseServer.Protocol;
import com.seltatro.utils.logger.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection extends SyntrolClient {
    private final static String TAG = SocketConnection.class.getSimpleName();

    private ListenerAdapter handler;

    private final SocketChannel commandChannel;
    private SocketChannel binaryChannel;

    /**
     * Time field of the last parsed command; a general action is handled only when the new time
     * minus this is below maxDelay.
     */
    private long lastTime;
    /**
     * With Long.MAX_VALUE the delay check fails only when the difference is exactly
     * Long.MAX_VALUE, since any wrapped difference is smaller.
     */
    private long maxDelay;

    /**
     * Undecoded tail of the previous chunk, put in front of the next payload.
     */
    private volatile byte[] pendingBytes;
    private int pendingLength;

    /**
     * Decoded text not yet split into commands; anything after the last "};" stays here until more
     * data arrives.
     */
    private StringBuilder buffer;

    public SocketConnection(SocketChannel channel, ListenerAdapter handler, ClientListener listener) {
        super(listener);
        this.handler = handler;
        commandChannel = channel;
        maxDelay = Long.MAX_VALUE;

        try {
            // Disables Nagle's algorithm so short commands are sent without waiting to be batched;
            // a failure is only logged and the connection still works.
            commandChannel.socket().setTcpNoDelay(true);
        } catch (Exception e) {
            Log.e(TAG, "set socket no delay failed", e);
        }

        buffer = new StringBuilder();
        sendGreeting();
    }

    protected SocketChannel getCommandChannel() {
        return commandChannel;
    }

    protected void setBinaryChannel(SocketChannel channel) {
        binaryChannel = channel;
    }

    protected Object getBinaryChannel() {
        return binaryChannel;
    }

    protected void appendData(byte[] payload) {
        // Null or empty payloads return before any state changes, so pendingBytes keeps its tail.
        if (payload == null || payload.length == 0) {
            return;
        }

        pendingLength = pendingBytes == null ? 0 : pendingBytes.length;

        // 将缓冲区中未解析的信息与本次接收到的新数据合并
        byte[] input = new byte[pendingLength + payload.length];
        if (pendingLength > 0) {
            System.arraycopy(pendingBytes, 0, input, 0, pendingLength);
        }
        System.arraycopy(payload, 0, input, pendingLength, payload.length);

        // 合并至带解析字符串
        ByteBuffer bytes = ByteBuffer.wrap(input);
        CharBuffer chars = CharBuffer.allocate(input.length);
        // endOfInput false makes the decoder stop before an incomplete multibyte sequence instead
        // of replacing it, while malformed bytes become replacement characters; a capacity of
        // input.length chars is enough because every char costs at least one byte.
        StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .decode(bytes, chars, false);
        ((Buffer) chars).flip();
        buffer.append(chars);
        // 末尾还解析不出来的数据(不完整的字符), 就存下来等下包
        pendingBytes = Arrays.copyOfRange(input, bytes.position(), input.length);

        // 开始循环解析
        while (true) {
            // 找到第一个"};"位置
            int index = buffer.indexOf("};");

            // Stops when no terminator is left (-1); a terminator at index 0 stops the loop as
            // well.
            if (index <= 0) {
                break;
            }

            // Keeps the closing brace but not the semicolon: for {"a":1};{"b" the command is
            // {"a":1}, and deleting through index + 2 leaves {"b" for the next chunk.
            String command = buffer.substring(0, index + 1);
            try {

                // 根据每个命令中的消息类型进行处理
                JSONObject object = new JSONObject(command);
                long time = object.optLong("time");
                String uuid = object.optString("client_uuid");
                String action = object.optString("action");
                // The first parsed command fixes the session id; a command with another
                // client_uuid closes the connection and ends parsing, and the finally block still
                // removes that command.
                if (getSessionId() == null) {
                    setSessionId(uuid);
                } else if (!uuid.equals(getSessionId())) {
                    disconnectAndClose();
                    Log.d(TAG, "not equal uuid (" + uuid + "," + getSessionId() + ")");
                    return;
                }

                // Once online, unregister, config and other actions are handled; before that only
                // register and connect do anything and other actions are ignored.
                if (isOnline()) {
                    if ("unregister".equals(action)) {
                        detach();
                    } else if ("config".equals(action)) {
                        onProfileReceived(object.optJSONObject("detail"));
                    } else {
                        if ((time - lastTime) < maxDelay) {
                            handleAction(action, object.optJSONObject("detail"));
                        }
                    }
                } else {
                    if ("register".equals(action)) {
                        register(object.optJSONObject("detail"));
                        sendSync();
                    } else if ("connect".equals(action)) {
                        greetIfReady();
                    }
                }

                // Recorded for every command that gets this far, including ones whose action was
                // ignored.
                lastTime = time;

            } catch (JSONException e) {
                // Text that isn't valid JSON is logged and dropped; the finally block still
                // deletes it so the loop moves on to the next command.
                Logger.e("parse read data error", e);
            } finally {
                // 将已经处理的命令从缓冲区中删除
                buffer.delete(0, index + 2);
            }
        }

    }

    protected void onBinaryReady() {

    }

    /**
     * A command is sent as its JSON text plus ";" in UTF-8, wrapped in a DataWriter and passed to
     * the handler with the command channel; any exception closes the connection.
     */
    @Override
    protected void sendMessage(Protocol protocol,
                               JSONObject detail) {
        try {
            if (protocol.equals(Protocol.COMMAND)) {
                DataWriter dataWriter = new DataWriter();
                String json = detail.toString();
                dataWriter.setData((json + ";").getBytes("UTF-8"));
                handler.onMessageSent(new SocketEvent(protocol, commandChannel), dataWriter);
            } else if (protocol.equals(Protocol.BINARY)) {
                DataWriter dataWriter = new DataWriter();
                // TODO: 发送二进制
                handler.onMessageSent(new SocketEvent(protocol, commandChannel), dataWriter);
            }
        } catch (Exception e) {
            Log.e(TAG, "send data failed", e);
            disconnectAndClose();
        }
    }

    /**
     * Close errors are printed and swallowed, so the second channel is still closed after the
     * first one fails.
     */
    private void closeChannel(SocketChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 断开连接
     */
    public void disconnectAndClose() {
        Log.d(TAG, "disconnect");
        // Notifies the base client before closing; binaryChannel may still be null, which
        // closeChannel skips.
        super.disconnectAndNotify();

        closeChannel(commandChannel);
        closeChannel(binaryChannel);
    }
}
