/*
 * Sends messages through a UDPConnecter on Global.PORT_SEND; open creates it and close drops it.
 * send runs a request-reply exchange on a new thread. It hands the reply to the listener, or with
 * no reply calls onTimeout with the command id read from the message's first two bytes. sendOnly
 * and sendResult send without waiting for a reply.
 */
package com.ralvivio.android.indoorhelifight;

import java.io.IOException;

public class MsgSender {
	/**
	 * Static, so every MsgSender instance shares one lock, and all sends, exchanges and closes run
	 * one at a time.
	 */
	private static Integer LOCK_SEND_PORT = new Integer(1000);

	private Connecter _connecter;
	private MsgListener _listener;

	public MsgSender(MsgListener listener) {
		_connecter = null;
		_listener = listener;
	}

	public void open() {
		_connecter = new UDPConnecter(Global.PORT_SEND);
		_connecter.open();
	}

	public void close() {
		synchronized (LOCK_SEND_PORT) {
			if (_connecter != null) {
				_connecter.close();
				_connecter = null;
			}
		}
	}

	public void send(byte[] msg) {
		Thread thread = new Thread(new RunnableSendMessage(msg));
		thread.start();
	}

	public void sendOnly(byte[] msg) {
		synchronized (LOCK_SEND_PORT) {
			if (_connecter == null) {
				Debug.Log("Socket is closed");
			} else {
				_connecter.send(msg);
			}
		}
	}

	/**
	 * Acknowledgement message: ID_RESULT header, the acknowledged command id as a short, then 1 or
	 * 0.
	 */
	protected void sendResult(short com, boolean result) {
		MsgMaker msg = new MsgMaker(Global.ID_RESULT);
		msg.writeShort(com);
		msg.writeByte(result ? 1 : 0);

		synchronized (LOCK_SEND_PORT) {
			if (_connecter == null) {
				Debug.Log("Socket is closed");
			} else {
				_connecter.send(msg.getBytes());
			}
		}
	}

	public class RunnableSendMessage implements Runnable {
		private byte[] _msg;

		public RunnableSendMessage(byte[] msg) {
			_msg = msg.clone();
		}

		@Override
		public void run() {
			synchronized (LOCK_SEND_PORT) {
				if (_connecter == null) {
					Debug.Log("Socket is closed");
				} else {
					_connecter.flush();

					byte[] res = _connecter.connect(_msg);
					if (res != null) {
						_listener.onReceive(res, Global.PORT_SEND);
					} else {
						MsgReader reader = new MsgReader(_msg);
						try {
							_listener.onTimeout(reader.readShort());
						} catch (IOException e) {
							Debug.Log("エラー15:" + e.toString());
						}
					}
				}
			}
		}
	}
}
