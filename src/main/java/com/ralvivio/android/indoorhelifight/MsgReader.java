/*
 * Reads big-endian fields in the layout MsgMaker writes, so callers must read in the exact order
 * the sender wrote. Reading past the end throws EOFException, an IOException.
 */
package com.ralvivio.android.indoorhelifight;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MsgReader {
	private DataInputStream _inStr;
	private ByteArrayInputStream _bais;	

	public MsgReader(byte[] data) {
		_bais = new ByteArrayInputStream(data);
		_inStr = new DataInputStream(_bais);
	}

	public byte readByte() throws IOException {
		return _inStr.readByte();
	}

	public short readShort() throws IOException {
		return _inStr.readShort();
	}

	public int readInt() throws IOException {
		return _inStr.readInt();
	}

	public float readFloat() throws IOException {
		return _inStr.readFloat();
	}

	/**
	 * Reads a short byte count and then that many bytes, decoded with the platform default
	 * charset; a negative count throws.
	 */
	public String readString() throws IOException {
		int size = readShort();
		if (size < 0) {
			throw new IOException("Invalid string length: " + size);
		}
		byte[] buffer = new byte[size];
		_inStr.read(buffer, 0, size);

		return new String(buffer);
	}
}
