/*
 * Builds an outgoing message in big-endian form: a short command id, then the local player's int
 * id unless the id is an entry or login one, then each field in call order. Write failures are
 * printed and skipped. getBytes closes the stream and returns what has been written.
 */
package com.ralvivio.android.indoorhelifight;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MsgMaker {
	ByteArrayOutputStream _buf;
	DataOutputStream _outStr;

	public MsgMaker(short com) {
		_buf = new ByteArrayOutputStream();
		_outStr = new DataOutputStream(_buf);

		try {
			_outStr.writeShort(com);
			// these message ids are sent without the player id
			if (com != Global.ID_ENTRY && com != Global.ID_LOGIN && com != Global.ID_LOGIN2) {
				_outStr.writeInt(Global.player.getId());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeByte(int val) {
		try {
			_outStr.writeByte(val);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeShort(int val) {
		try {
			_outStr.writeShort(val);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeInt(int val) {
		try {
			_outStr.writeInt(val);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeFloat(float val) {
		try {
			_outStr.writeFloat(val);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The string's byte count goes first as a short, using the platform default charset, so a
	 * non-ASCII string counts bytes, not characters.
	 */
	public void writeString(String val) {
		byte[] v = val.getBytes();
		writeShort(v.length);
		try {
			_outStr.write(v);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public byte[] getBytes() {
		try {
			_outStr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return _buf.toByteArray();
	}
}
