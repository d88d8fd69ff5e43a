/*
 * Describes one socket event: which protocol server it came from, the channel involved, and
 * optionally the received bytes and an arbitrary attachment. Most getters read straight through to
 * the channel or its Socket, so they report the live socket state at call time, not a snapshot
 * taken when the event was made.
 */
package com.seltatro.rtvservice.syntrol.socket;

import com.seltatro.rtvservice.syntrol.a.server.BaseServer;

import java.net.InetAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

public class SocketEvent {

	private BaseServer.Protocol type;
	private SocketChannel channel;
	/**
	 * Package-private, unlike the other fields, so code in this package can reach it without the
	 * accessor.
	 */
	Object attachment;

	/**
	 * Null until setPayload is called; SocketService passes it to SocketConnection.appendData,
	 * which returns early on null or empty.
	 */
	private byte[] payload = null;

	/**
	 * 构造函数
	 *
	 * @param type
	 * @param channel
	 */
	public SocketEvent(BaseServer.Protocol type, SocketChannel channel) {
		this.type = type;
		this.channel = channel;
	}

	/**
	 * 获得服务器类型
	 *
	 * @return
	 */
	public BaseServer.Protocol getType() {
		return this.type;
	}

	/**
	 * 获得通道
	 *
	 * @return
	 */
	public SocketChannel getChannel() {
		return this.channel;
	}

	/**
	 * 远程 InetAddres
	 *
	 * @return
	 */
	public InetAddress getRemoteAddress() {
		// Socket.getInetAddress gives null when the socket isn't connected, and getRemotePort then
		// gives 0.
		return this.channel.socket().getInetAddress();
	}

	/**
	 * 远程端口
	 *
	 * @return
	 */
	public int getRemotePort() {
		return this.channel.socket().getPort();
	}

	/**
	 * 判断通道是否连接
	 *
	 * @return
	 */
	public boolean isConnected() {
		return this.channel.isConnected();
	}

	/**
	 * 判断通道是否阻塞
	 *
	 * @return
	 */
	public boolean isBlocking() {
		return this.channel.isBlocking();
	}

	/**
	 * 判断通道是否正在连接中
	 *
	 * @return
	 */
	public boolean isConnectionPending() {
		return this.channel.isConnectionPending();
	}

	/**
	 * 获得keepAlive
	 *
	 * @return
	 * @throws SocketException
	 */
	public boolean getKeepAlive() throws SocketException {
		return this.channel.socket().getKeepAlive();
	}

	/**
	 * 获得通道超时
	 *
	 * @return
	 * @throws SocketException
	 */
	public int getSoTimeout() throws SocketException {
		return this.channel.socket().getSoTimeout();
	}

	/**
	 * 获得noDelay
	 *
	 * @return
	 * @throws SocketException
	 */
	public boolean getTcpNoDelay() throws SocketException {
		return this.channel.socket().getTcpNoDelay();
	}

	/**
	 * 判断通到是否已经关闭
	 *
	 * @return
	 */
	public boolean isClosed() {
		return this.channel.socket().isClosed();
	}

	/**
	 * 设置附件
	 *
	 * @param object
	 */
	public void setAttachment(Object object) {
		this.attachment = object;
	}

	/**
	 * 获得附件
	 *
	 * @return
	 */
	public Object getAttachment() {
		return this.attachment;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
}
