/*
 * Thread that binds a UDP socket to one port, queues the datagrams it receives until close is
 * called, and hands them out oldest first through popMessage. Call open before start so the loop
 * has a socket. close only sets a flag, and the loop closes the socket once its current receive
 * returns. sendData sends from the same socket to Global.SERVER_ADDRESS on that same port.
 * _lockSocket guards the socket and _lockStack guards the queue.
 */
package com.ralvivio.android.indoorhelifight;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 受信スレッドです。
 */
public class BufferedMsgReceiver extends Thread implements Runnable{
  private int _port;
  private boolean _end;
  private ArrayList<byte[]> _msgStack;
  private DatagramSocket  _socket;
  /**
   * Datagrams longer than 128 bytes are cut to 128, since the socket discards whatever doesn't fit
   * the buffer.
   */
  private byte[] _receiveBuffer;
  private Integer _lockSocket;
  private Integer _lockStack;
  
  public BufferedMsgReceiver( int port ){
    _port = port;
    _end = false;
    _msgStack = new ArrayList<byte[]>();
    
    _lockSocket = new Integer(1000);
    _lockStack = new Integer(2000);
    
    _socket = null;
    _receiveBuffer = new byte[128];
  }
  
  /**
   * ダミーメッセージを転送します。
   */
  public void sendDummy( ){
    byte[] msg = new byte[1];
    sendData( msg );
  }
  
  /**
   * メッセージを送信
   * @param msg
   */
  public void sendData( byte[] msg ){
    // Does nothing before open or after the loop has closed the socket. Otherwise it waits for the
    // send thread, so the call is effectively synchronous.
    if( _socket != null ){
      Thread t = new Thread( new RunnableSend( msg ) );
      t.start();
      try{
        t.join();
      }catch(InterruptedException e){
        Debug.Log("エラー17:"+e.toString());
      }
    }
  }
  
  /**
   * 受信スレッド開始
   * @see java.lang.Thread#run()
   */
  public void run(){
    // receive returns null on each timeout, so with open(1000) a close is noticed within about a
    // second.
    while( !_end ){
      byte[] msg = receive();
      
      if( msg != null ){
        synchronized( _lockStack ){
          _msgStack.add( msg );
        }
      }
    }
    synchronized ( _lockSocket ){
      if( _socket != null ){
        _socket.close();
        _socket = null;
      }
    }
  }
  
  /**
   * スレッドは終了しているか
   * @return
   */
  public boolean isEnd( ){
    return _end;
  }
  
  /**
   * 受信メッセージを先頭から取り出します。
   * @return
   */
  public byte[] popMessage( ){
    synchronized( _lockStack ){
      if( _msgStack.isEmpty() ){
        return null;
      }else{
        byte[] msg = _msgStack.get(0);
        _msgStack.remove(0);
        return msg;
      }
    }
  }
  
  /**
   * 開始
   */
  public void open( int time_out ){
    // If binding fails the socket stays null, so receive returns null and sendData sends nothing.
    try{
      synchronized ( _lockSocket ){
        _socket = new DatagramSocket( _port );
        _socket.setSoTimeout( time_out );
      }
    }catch( SocketException e ){
      Debug.Log("エラー16:"+e.toString());
    }
  }
  
  /**
   * 終了
   */
  public void close( ){
    _end = true;
    
    if( _socket != null ){
      _socket.disconnect();
    }
  }
  
  /**
   * 受信処理です。タイムアウトなどでアプリを終了可能にしておく。
   * @return
   */
  private byte[] receive( ){
    // The lock is held through the blocking receive, so the socket cannot be closed while a
    // receive is in progress.
    synchronized ( _lockSocket ){
      if( _socket != null ){
        try{
          DatagramPacket receivePacket = new DatagramPacket(_receiveBuffer,_receiveBuffer.length);
          _socket.receive( receivePacket );
          // Only the packet's own bytes are queued, not the rest of the buffer.
          return Arrays.copyOf( receivePacket.getData(),receivePacket.getLength() );
        }catch( IOException e ){
          
        }
      }
      return null;
    }
  }
  
  /**
   * 送信処理です。
   */
  private class RunnableSend implements Runnable{
    private byte[] _data;
    
    public RunnableSend( byte[] data ){
      _data = data;
    }
    
    public void run(){
      try{
        InetSocketAddress address = new InetSocketAddress(Global.SERVER_ADDRESS,_port);
        DatagramPacket sendPacket = new DatagramPacket(_data,_data.length,address);
        _socket.send(sendPacket);
      }catch(Exception e){
        Debug.Log("エラー4:"+e.toString());
      }
    }
  }
}
