/*
 * Checks a status text on a web server and enables or disables a view based on it. run disables
 * the view and then fetches R.string.serverPath with HTTP GET. Only the reply ok enables the view
 * again; a reply beginning with ng shows the rest as a server message in an alert, and anything
 * else leaves the view disabled. View and dialog work is posted to the handler, so run itself can
 * block on the network on another thread.
 */
package com.ralvivio.android.indoorhelifight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CheckServer implements Runnable{
  Activity _activity;
  Handler _handler;
  View    _view;
  /**
   * Written before the alert runnable is posted, which then reads it.
   */
  String  _message;
  
  public CheckServer( Activity activity,Handler handler,View view ){
    _activity = activity;
    _handler = handler;
    _view = view;
  }
  
  @Override
  public void run( ){
    _handler.post( new Runnable(){
      public void run(){
        _view.setEnabled(false);
      }
    });
    
    
    String serverPath = _activity.getResources().getString( R.string.serverPath );
    String result = get_http(serverPath);
    
    Log.v("test","server status : "+result);
    // An empty result covers a non-200 status, an empty body and a failed request alike. The
    // serverError text is substituted and then tested like any server reply.
    if( result.equals("") ){
      result = _activity.getResources().getString( R.string.serverError );
    }
        
    /*
     * OKの場合処理を終わる
     * NGの場合ポップアップを出した上で処理を終わる
     *   その際の、ポップアップの文字列はサーバ上のものを使用する
     */
    
    if( result.equals("ok") ){
      
      _handler.post( new Runnable(){
        public void run(){
          _view.setEnabled(true);
        }
      });
      
    } else if( result.substring(0, Math.min(2,result.length())).equals("ng") ){
      
      // The message is the text after the first three characters, for example "ng:Closed" shows
      // "Closed"; a bare "ng" shows an empty message.
      _message = result.substring(Math.min(3,result.length()));
      Log.v("test","server msg : "+_message);
      _handler.post( new Runnable(){
        public void run(){
          new AlertDialog.Builder(_activity)
          .setTitle(R.string.serverMsg)
          .setMessage(_message)
          .setPositiveButton(R.string.serverOk,new DialogInterface.OnClickListener(){
            // The OK button only closes the alert.
            public void onClick( DialogInterface dialog,int which ){

            }
          }).show();
        }
      });
      
    }
  }
  
  /**
   * http通信を実行する
   * 
   * @param url
   * @return ファイルの内容
   */
  private String get_http(String url){
    HttpGet request = new HttpGet(url);
    HttpClient httpClient = new DefaultHttpClient();
    
    ResponseHandler<String> rh = new ResponseHandler<String>(){
      public String handleResponse( HttpResponse response ) throws ClientProtocolException,IOException{
        String result = "";
        // Only a 200 response yields text, decoded as Shift_JIS; every other status gives an empty
        // string.
        switch( response.getStatusLine().getStatusCode() ){
        case HttpStatus.SC_OK:
          result = EntityUtils.toString(response.getEntity(),"SHIFT-JIS");
          break;
          
        case HttpStatus.SC_NOT_FOUND:
        default:
          break;
        }
        return result;
      }
    };
    
    String result = "";
    
    try{
      // Exceptions are printed and leave the result empty; finally shuts the connection manager
      // down on every path.
      result = httpClient.execute(request,rh);
    }catch( ClientProtocolException e ){
      e.printStackTrace();
    }catch( IOException e ){
      e.printStackTrace();
    }finally{
      httpClient.getConnectionManager().shutdown();
    }
    return result;
  }
}
