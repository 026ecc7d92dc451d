/*
 * Runs a thread that owns a UDP socket on one port and repeatedly receives datagrams, handing a
 * copy of each to the current receiver activity along with the port. open must be called to create
 * the socket with a timeout; until then receive returns null and the loop just repeats. The
 * timeout lets the loop re-check _end. close sets _end and joins, and the loop itself then closes
 * the socket. Sends go to Global.SERVER_ADDRESS on the same port through this socket.
 */
package com.ralvivio.android.indoorhelifight;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

public class MsgReceiver extends Thread implements Runnable {
	private volatile boolean _end;
	private int _port;
	/**
	 * Guards receive and setReceiver, so a receiver swap waits until a pending receive returns, at
	 * most one socket timeout.
	 */
	private Integer _lock;
	private DatagramSocket _socket;
	private AsyncReceiverActivity _receiver;
	private byte[] _receiveBuffer;

	public MsgReceiver(int port, AsyncReceiverActivity receiver) {
		_port = port;
		_end = false;
		_lock = new Integer(1000);
		_socket = null;
		// Longer datagrams are cut to 128 bytes. Each received copy holds only the packet's bytes.
		_receiveBuffer = new byte[128];

		_receiver = receiver;
	}

	public void sendDummy() {
		sendData(new byte[1]);
	}

	/**
	 * Sends on a new thread and blocks until that thread ends, so the caller waits for the send.
	 */
	public void sendData(byte[] msg) {
		Thread t = new Thread(new RunnableSend(msg));
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Debug.Log("エラー10:" + e.toString());
		}
	}

	// 受信スレッド
	@Override
	public void run() {
		while (!_end) {
			byte[] msg = null;

			synchronized (_lock) {
				msg = receive();
			}

			if (msg != null) {
				_receiver.receiveMessage(msg, _port);
			}
		}
		synchronized (_lock) {
			if (_socket != null) {
				_socket.close();
				_socket = null;
			}
		}
	}

	public boolean isEnd() {
		return _end;
	}

	public void open(int timeout/*[ミリ秒]*/) { 
		try {
			_socket = new DatagramSocket(_port);
			_socket.setSoTimeout(timeout);
		} catch (SocketException e) {
			Debug.Log("エラー12:" + e.toString());
		}
	}

	public void close() {
		_end = true;
		if (_socket != null) {
			_socket.disconnect();
		}
		try {
			join();
		} catch (InterruptedException e) {
			Debug.Log("エラー13:" + e.toString());
		}
	}

	private byte[] receive() {
		if (_socket != null) {
			try {
				DatagramPacket receivePacket = new DatagramPacket(_receiveBuffer, _receiveBuffer.length);
				_socket.receive(receivePacket);
				// A timeout or any other IOException yields null, so the loop tries again.
				return Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
			} catch (IOException e) {}
		}
		return null;
	}

	public void setReceiver(AsyncReceiverActivity receiver) {
		synchronized(_lock) {
			_receiver = receiver;
		}
	}

	private class RunnableSend implements Runnable {
		private byte[] _data;

		public RunnableSend(byte[] data) {
			_data = data;
		}

		@Override
		public void run() {
			try {
				InetSocketAddress address = new InetSocketAddress(Global.SERVER_ADDRESS, _port);
				DatagramPacket sendPacket = new DatagramPacket(_data, _data.length, address);
				if (_socket != null) {
					_socket.send(sendPacket);
				}
			} catch (Exception e) {
				Debug.Log("エラー11:" + e.toString());
			}
		}
	}
}
