/*
 * Wraps one UDP socket bound to a local port and exchanges datagrams with Global.SERVER_ADDRESS on
 * the same port number. open must run first, since connect, connectOnce, send and flush do nothing
 * or return null while the socket is null. connect and connectOnce send a request and block for a
 * single reply; send hands the request to a new thread without waiting; flush discards datagrams
 * already queued; close shuts the socket and sets end.
 */
package com.ralvivio.android.indoorhelifight;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPConnecter implements Connecter{

    /**
     * Receive timeout for connect and for the socket after open; connectOnce waits six times this,
     * 30000 ms.
     */
    static final int TIMEOUT = 5000;//ms
    /**
     * Sends per connect or send call; with TIMEOUT, a connect that never gets a reply blocks about
     * 15 s across its three sends.
     */
    static final int RETRY_MAX = 3;
    /**
     * Receive attempts per send; at 1, a failed receive goes straight on to the next retry.
     */
    static final int LOOP_MAX = 1;

    /**
     * close takes this same static monitor, so it waits for any send in progress on any instance
     * before closing its socket.
     */
    private static Integer _lock = new Integer(1000);
    private DatagramSocket _socket = null;
    private int port;
    private boolean end;
    
    /**
     * Each receiving method has its own buffer, so a reply returned by connect is not overwritten
     * by connectOnce or flush, only by the next connect.
     */
    private byte[] connectBuffer = new byte[10000];
    private byte[] connectOnceBuffer = new byte[10000];
    private byte[] flushBuffer = new byte[10000];
    
    public UDPConnecter(int p){
        port = p;
        end = false;
    }
    
    /**
     * Copies the data at construction so the caller may reuse its array as soon as send returns.
     */
    private class RunnableSend implements Runnable{
        private byte[] _data;
        
        public RunnableSend(byte[] data){
            _data = data.clone(); 
        }
        
        @Override
        public void run() {
            synchronized (_lock) { // sends from all instances go out one at a time

                int retry;

                if (_socket != null) {

                    // Stops at the first send that does not throw, logging each failure, for at
                    // most RETRY_MAX tries.
                    for (retry = 0; retry < RETRY_MAX; retry++) {
                        end = false;
      
                        InetSocketAddress address = new InetSocketAddress(Global.SERVER_ADDRESS, port);
                        
                        try {
                            sendMessage(_socket, address, _data);
                            break;
                        }catch(IOException e){
                            Debug.Log("エラー18:" + e.toString());
                        }
                    }
                }
            }
        }
        
    }

    /**
     * Sends msg and waits up to TIMEOUT for one datagram, resending up to RETRY_MAX times; returns
     * null if the socket was never opened or no try got a reply. Any datagram arriving on the port
     * counts as the reply.
     */
    @Override
    public byte[] connect(byte[] msg) {

        byte[] res = null;

        boolean finish = false;
        int retry = 0;
        int i;

        if (_socket != null) {

            for (retry = 0; retry < RETRY_MAX; retry++) {
                end = false;
                finish = false;

                InetSocketAddress address = new InetSocketAddress(Global.SERVER_ADDRESS, port);

                try {
                    sendMessage(_socket, address, msg);

                    DatagramPacket receivePacket = new DatagramPacket(connectBuffer, connectBuffer.length);
                    _socket.setSoTimeout(TIMEOUT);

                    for (i = 0; i < LOOP_MAX; i++) {

                        if (end)
                            break;

                        try {
                            _socket.receive(receivePacket);
                        } catch (Exception ex) {
                            Debug.Log("エラー1:" + ex.toString());
                            continue;
                        }

                        finish = true;
                        break;
                    }

                    if (finish != true) {
                        Debug.Log("受信失敗");
                        continue;
                    }

                    // getData() returns connectBuffer itself, all 10000 bytes, and the next call
                    // overwrites it.
                    res = receivePacket.getData();

                    break;

                } catch (UnknownHostException e) {
                    Debug.Log("エラー2:" + e.toString());
                } catch (IOException e) {
                    Debug.Log("エラー3:" + e.toString());
                }
            }

            // finish is true only when the final try received a datagram, so res is returned only
            // then.
            return (finish) ? res : null;
        }
        
        return null; 
    }
    
    /**
     * Like connect, but sends once and waits up to 30 s; any failure returns null with no resend.
     */
    public byte[] connectOnce(byte[] msg){

        boolean finish = false;

        end = false;
        finish = false;

        if (_socket == null) return null;

        InetSocketAddress address = new InetSocketAddress(Global.SERVER_ADDRESS, port);

        try {
            sendMessage(_socket, address, msg);

            DatagramPacket receivePacket = new DatagramPacket(connectOnceBuffer, connectOnceBuffer.length);
            _socket.setSoTimeout(TIMEOUT*6);

            for (int i = 0; i < LOOP_MAX; i++) {

                if (end)
                    break;

                try {
                    _socket.receive(receivePacket);
                } catch (Exception ex) {
                    Debug.Log("エラー1:" + ex.toString());
                    continue;
                }

                finish = true;
                break;
            }

            if (finish != true) {
                Debug.Log("受信失敗");
                return null;
            }

            // This is connectOnceBuffer itself, reused by the next call.
            return receivePacket.getData();

        } catch (UnknownHostException e) {
            Debug.Log("エラー2:" + e.toString());
        } catch (IOException e) {
            Debug.Log("エラー3:" + e.toString());
        }

        return null;
    }
    
    /**
     * Returns the started thread so a caller can join it to wait until the send finishes.
     */
    public Thread send(byte[] msg){
        Thread t = new Thread(new RunnableSend(msg));
        t.start();
        return t;
    }
    
    /**
     * Wraps any send failure, runtime exceptions included, in an IOException, which is the one
     * type the retry loops catch.
     */
    private void sendMessage(DatagramSocket socket, InetSocketAddress address, byte[] msg) throws IOException{
        if (socket != null) {
            try {
                DatagramPacket sendPacket = new DatagramPacket(msg, msg.length, address);
                socket.send(sendPacket);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }
    }
    
    /**
     * Binds the local port; if that fails, the error is logged and _socket keeps its earlier
     * value, null before the first open.
     */
    public void open(){
        try {
            _socket = new DatagramSocket(port);

            if (_socket != null) {
                _socket.setSoTimeout(TIMEOUT); 
            }
        } catch (SocketException e) {
            Debug.Log("エラー19:" + e.toString());
        }
    }
    
    public void close(){
        
        synchronized (_lock) {
            
            end = true;
            if (_socket != null) {
                _socket.close();
            }
        }
    }
    
    /**
     * Receives with a 1 ms timeout until the receive throws, discarding each datagram. The timeout
     * stays at 1 ms afterwards, but connect and connectOnce set their own before receiving.
     */
    public void flush(){
        DatagramPacket receivePacket = new DatagramPacket(flushBuffer, flushBuffer.length);
        try {
            if (_socket != null) {
                
                _socket.setSoTimeout(1); 
                
                // Drain pending packets until the receive times out
                for (;;) {
                    _socket.receive(receivePacket);
                    MsgReader msg = new MsgReader(receivePacket.getData());
                    msg.readShort();
                }
            }
        } catch (Exception ex) {
        }
    }
}
