/*
 * Callback for receiving a raw byte array of incoming data.
 */
package com.ralvivio.android.indoorhelifight;

public interface AsyncReceiver {
  public void onReceive(byte[] data);
}
