/*
 * Holds one outgoing byte array and writes it to a socket channel over one or more calls; the
 * wrapped buffer's position remembers how much has already gone out.
 */
package com.seltatro.rtvservice.syntrol.socket;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class DataWriter {

	private static final String TAG = DataWriter.class.getSimpleName();

	private ByteBuffer buffer;

	public void setData(byte[] array) {
		buffer = ByteBuffer.wrap(array);
	}

	/**
	 * Returns true once every byte is written, false when the channel takes zero bytes (the rest
	 * waits for a later call), and throws EOFException on a negative count.
	 */
	public boolean writeTo(SocketChannel sc) throws IOException {
		while (buffer.hasRemaining()) {
			int len = sc.write(buffer);
			if (len < 0) {
				throw new EOFException();
			}
			if (len == 0) {
				return false;
			}
		}
		return true;
	}
}
