/*
 * Base activity for screens that exchange command messages with a server over UDP. Each resume
 * opens a UDPConnecter on Global.PORT_SEND and starts a MsgReceiver on Global.PORT_RECV. Each
 * pause stops the check timers and closes both, so sending works only between the two. Replies
 * tagged with their port pass through receiveMessage, which answers pop-up text itself and hands
 * everything else to the subclass's onReceive; onDefaultReceive gives subclasses the standard
 * reply for commands they don't handle. suspendConnect and resumeConnect tell the server when the
 * app steps away, as when the help button opens HelpActivity.
 */
package com.ralvivio.android.indoorhelifight;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdView;
import com.ralvivio.android.playing.HelpActivity;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

abstract public class AsyncReceiverActivity extends AdViewActivity{
  /**
   * Static, so timer start and stop are serialized across every instance of this class.
   */
  private static Integer  _lockTimer  = new Integer(2000);
  /**
   * Static lock held for each request and reply on the sender and for direct results on PORT_SEND,
   * so only one exchange uses the port at a time.
   */
  private static Integer  LOCK_SEND_PORT = new Integer(1000); 
  /**
   * Indexed by server error code. Slot 0 is never used because getErrorText accepts only codes
   * from 1 to 12.
   */
  private static final int[] ERROR_CODE = new int[]{
    0
    ,R.string.err1
    ,R.string.err2
    ,R.string.err3
    ,R.string.err4
    ,R.string.err5
    ,R.string.err6
    ,R.string.err7
    ,R.string.err8
    ,R.string.err9
    ,R.string.err10
    ,R.string.err11
    ,R.string.err12
  };
  private MsgReceiver _msgReceiver;
  private Connecter   _msgSender;
  private ProgressDialog _dlgConnecting = null;
  private Timer _timer = null;
  private Timer _timer2 = null;
  private Integer _lock = new Integer(1000);
  private boolean _checkConnect = true;
  
  /**
   * Hides the _adView of AdViewActivity; code in this class, including onDestroy, reads this
   * field.
   */
  protected AdView  _adView = null;
  private Boolean _suspend = new Boolean(false);
  
  /**
   * Created with the activity on the UI thread, so posted pop-up toasts run there rather than on a
   * sending or receiving thread.
   */
  private Handler   _popHandler = new Handler();
  
  /**
   * タイムアウト
   * @param commandID
   */
  public void onTimeout( int commandID ){
    //  接続中ダイアログ消去
    dismissDlgConnecting();
  }
  
  /**
   * 作成
   */
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    
    // Must run before any content view is set, so subclasses set their layout after calling
    // super.onCreate.
    requestWindowFeature( Window.FEATURE_NO_TITLE );
    
    _dlgConnecting = new ProgressDialog(this);
    _dlgConnecting.setTitle( getString(R.string.msgConnecting) );
    _dlgConnecting.setProgressStyle( ProgressDialog.STYLE_SPINNER );
  }
  
  /**
   * 再開
   */
  public void onResume( ){
    super.onResume();
    
    //  コネクタ（送信先ポートを設定）
    _msgSender = new UDPConnecter( Global.PORT_SEND );
    _msgSender.open();
    //  受信開始
    _msgReceiver = new MsgReceiver( Global.PORT_RECV,this );
    _msgReceiver.open( 1000 );
    _msgReceiver.start();
    
    //  30秒ごとにサーバ接続状態をチェックする。
    startCheckConnect();
  }
  
  /**
   * 開始
   */
  public void onStart( ){
    super.onStart();
    
    //  ヘルプボタンを設定する 
    View v = findViewById( R.id.btnHelp );
    if( v != null ){
      v.setOnClickListener( new View.OnClickListener(){
        public void onClick( View v2 ){
          //  サーバをサスペンド
          suspendConnect(false);
          //  ヘルプ画面起動
          Intent intent = new Intent( AsyncReceiverActivity.this,HelpActivity.class );
          startActivity( intent );
        }
      });
    }
  }

  /**
   * 停止
   */
  public void onPause( ){
    super.onPause();
    
    // Timers are cancelled before the sockets close, so no new scheduled check or result starts
    // against closed connections.
    endCheckConnect();
    
    //  受信停止
    _msgReceiver.close();
    //  送信停止
    _msgSender.close();
  }
  
  /**
   * 破棄
   */
  protected void onDestroy(){
    if( _adView != null ){
      _adView.destroy();
      _adView = null;
    }
    
    // Clears _checkConnect as well as cancelling the timers, so a later startCheckConnect call
    // does nothing.
    setCheckConnectEnable(false);
    super.onDestroy();
  }
  
  /**
   * インスタンス保存
   * @param bundle
   */
  public void onSaveInstanceState( Bundle bundle ){
    super.onSaveInstanceState( bundle );
    bundle.putBoolean(Global.KEY_SUSPEND, _suspend );
    bundle.putBoolean(Global.KEY_CONNECT, _checkConnect );
  }
  
  /**
   * インスタンス復元
   * @param bundle
   */
  public void onRestoreInstanceState( Bundle bundle ){
    super.onRestoreInstanceState( bundle );
    _suspend = bundle.getBoolean(Global.KEY_SUSPEND);
    _checkConnect = bundle.getBoolean(Global.KEY_CONNECT);
  }
  
  /**
   * サーバ接続時イベントスレッドを設定します。
   */
  public void setCheckConnectEnable( boolean val ){
    _checkConnect = val;
    if( _checkConnect ){
      startCheckConnect();
    }else if( !_checkConnect ){
      endCheckConnect();
    }
    
  }
  
  /**
   * サーバ接続イベント開始
   */
  public void startCheckConnect( ){
    synchronized( _lockTimer ){
      // Does nothing while _checkConnect is false. Earlier timers are cancelled before they are
      // replaced.
      if( _checkConnect ){
        //  30秒ごとにサーバに送信する
        Debug.Log("CheckConnect:Start");
        if( _timer != null ){
          _timer.cancel();
        }
        _timer = new Timer(true);
        // The first run comes after 30 s and then every 30 s; each run starts a new sending thread
        // through sendMessage.
        _timer.schedule(new TimerTask(){
          public void run(){
            MsgMaker msg = new MsgMaker( Global.ID_CHECK_CONNECT );
            sendMessage( msg.getBytes() );
          }
        },30000,30000);
        
        //    5秒ごとに結果を送る
        if( _timer2 != null ){
          _timer2.cancel();
        }
        _timer2 = new Timer(true);
        // Every 5 s a positive ID_RESULT goes back through the receiver socket, since PORT_RECV
        // selects that path in sendResult.
        _timer2.schedule(new TimerTask(){
          public void run(){
            sendResult( Global.PORT_RECV,Global.ID_RESULT,true );
          }
        },5000,5000);
      }
    }
  }
  
  /**
   * サーバ接続イベント停止
   */
  public void endCheckConnect( ){
    synchronized( _lockTimer ){
      if( _timer != null ){
        Debug.Log("CheckConnect:End");
        _timer.cancel();
        _timer = null;
      }
      if( _timer2 != null ){
        _timer2.cancel();
        _timer2 = null;
      }
    }
  }
  
  /**
   * 返信受信
   */
  public void receiveMessage( byte[] data,int port ){
    synchronized( _lock ){
      //  ポップメッセージ受信を解析
      MsgReader reader = new MsgReader(data);
      try{
        short commandID = reader.readShort();
        // A pop-up message carries two strings, the default text and then the Japanese text. The
        // second replaces the first only under a Japanese default locale. The message is
        // acknowledged and never reaches onReceive.
        if( commandID == Global.ID_POP_TEXT ){
          String msg = reader.readString();
            //  日本語なら日本語メッセージを取得
            if( Locale.JAPAN.equals(Locale.getDefault()) ){
              msg = reader.readString();
            }
            //  ポップメッセージを表示
            _popHandler.post(new RunnableToast(this,msg,true));
            sendResult(port,commandID,true);
            return;
        }
      }catch(IOException e){
        // When parsing fails, the raw data still goes to onReceive below.
        Debug.Log("エラー9:"+e.toString());
      }
      
      // Runs under _lock, so onReceive calls on one instance never overlap.
      onReceive(data,port);
    }
  }
  
  /**
   * デフォルト受信処理
   * @param commandID
   */
  public void onDefaultReceive( short commandID,int port ){
    // ID_CONNECT_FAIL counts as a timeout. A connection check on PORT_RECV is acknowledged only
    // while checking is enabled, and a result from PORT_SEND is ignored. Any other command is a
    // timeout when it came from PORT_SEND and gets a positive result otherwise.
    if( commandID == Global.ID_CONNECT_FAIL ){
      //  タイムアウトまでレスポンスが戻ってこない場合もタイムアウトとする
      onTimeout( commandID );
    }else if( port == Global.PORT_RECV && commandID == Global.ID_CHECK_CONNECT ){
      //  接続チェックにはチェックを返す
      if( _checkConnect ){
        sendResult(port,commandID,true);
      }
    }else if( port == Global.PORT_SEND && commandID == Global.ID_RESULT ){
      //  待機してたユーザや、エラーのユーザを返すときは処理を中断
    }else{
      //  その他
      if( port == Global.PORT_SEND ){
        //  生身サーバからの返答は、taskmain経由とみなしてエラーとする。
        onTimeout(commandID);
      }else{
        sendResult(port,commandID,true);
      }
    }
  }
  
  /**
   * サブクラス受信処理
   * @param res
   * @param port
   */
  abstract protected void onReceive( byte[] res,int port );
  
  /**
   * 接続中メッセージを表示
   */
  public void showDlgConnecting(){
    if( !_dlgConnecting.isShowing() ){
      _dlgConnecting.show();
    }
  };
  
  /**
   * 接続中ダイアログを消去
   */
  public void dismissDlgConnecting(){
    if( _dlgConnecting.isShowing() ){
      _dlgConnecting.dismiss();
    }
  }
  
  /**
   * メッセージ送信 
   */
  public void sendMessage( byte[] msg ){
    // Returns at once; the exchange runs on its own thread and waits for LOCK_SEND_PORT there.
    new Thread( new RunnableSendMessage(msg) ).start();
  }
  
  /**
   * メッセージ送信（一回）
   */
  public void sendMessageOnce( byte[] msg ){
    new Thread( new RunnableSendMessage(msg,true) ).start();
  }
 
  public class RunnableSendMessage implements Runnable{
    private byte[] _msg;
    private boolean _once = false;
    public RunnableSendMessage( byte[] msg ){
      _msg = msg.clone();
    }
    public RunnableSendMessage( byte[] msg,boolean once ){
      _msg = msg.clone();
      _once = true;
    }
    
    public void run( ){
      // The lock is reentrant, so a reply handler that calls sendResult on PORT_SEND from this
      // same thread does not block.
      synchronized(LOCK_SEND_PORT){
        byte[] res;
        _msgSender.flush();
        if( _once ){
          res = _msgSender.connectOnce( _msg );
        }else{
          res = _msgSender.connect( _msg );
        }
        // With no reply, the command id is taken from the first short of the outgoing message and
        // reported to onTimeout.
        if( res == null ){
          MsgReader reader = new MsgReader( _msg );
          try{
            onTimeout( reader.readShort() );
          }catch(IOException e){
            Debug.Log("エラー7:"+e.toString());
          }
        }else{
          receiveMessage( res,Global.PORT_SEND );
        }
      }
    }
  }
  
  /**
   * サーバへのコマンド結果送信
   * @param result
   */
  protected void sendResult( int port,short commandID,boolean result ){
    // Result layout: the ID_RESULT header, the echoed command id as a short, then one byte that is
    // 1 for success and 0 for failure.
    MsgMaker msg = new MsgMaker( Global.ID_RESULT );
    msg.writeShort( commandID );
    msg.writeByte( result ? 1 : 0 );
    
    // On PORT_SEND the send thread is joined under the lock, so the result is out before this
    // returns. Other ports reply through the receiver's socket.
    if( port == Global.PORT_SEND ){
      //  サーバからの返信結果
      //  UDPならここに直送。
      synchronized( LOCK_SEND_PORT ){
        Debug.Log("send : Result("+Global.getCommandName(commandID)+") PORT:"+port);
        Thread t = _msgSender.send( msg.getBytes() );
        try{
          t.join();
        }catch(InterruptedException e){
          Debug.Log("エラー8:"+e.toString());
        }
      }
    }else{
      //  ゲームからの返信結果
      //  UDPならこっち。
      Debug.Log("send : Result("+Global.getCommandName(commandID)+") PORT:"+port);
      _msgReceiver.sendData( msg.getBytes() );
    }
  } 
  
  /**
   * サーバへのコマンド結果送信
   * @param result
   */
  protected void sendResultToConnect( int port,short commandID,boolean result ){
    // On PORT_SEND the result goes out through sendMessage as a full exchange on its own thread;
    // other ports use sendResult.
    if( port == Global.PORT_SEND ){
      MsgMaker msg = new MsgMaker( Global.ID_RESULT );
      msg.writeShort( commandID );
      msg.writeByte( result ? 1 : 0 );
      sendMessage( msg.getBytes() );
    }else{
      sendResult(port,commandID,result);
    }
  } 
  
  /**
   * エラーテキストを取得
   * @param code
   * @return
   */
  public String getErrorText( short code ){
    // Example: code 3 gives the err3 text, while 0, negative codes and codes of 13 or more give
    // Error.
    return code>0 && code<ERROR_CODE.length ? getString( ERROR_CODE[code] ) : "Error";
  }
  
  /**
   * サーバ接続を停止します（プログラム啓動等を行うため、一時的に接続を切断します。）
   * このとき、taskmainを除く全てのサーバ接続処理は中断します。
   * これを逃して通信失敗しても問題ないエラーとみなします。
   * @return 
   */
  public boolean suspendConnect( boolean newConnect ){
    synchronized( this ){
      Debug.Log("Suspend");
      // Acts only when not already suspended and while checking is enabled; otherwise it returns
      // false without sending.
      if( !_suspend && _checkConnect ){
        _suspend = true;
        //  taskmainサーバとの接続のみ残す。
        //  他は停止。
  
        //  一時停止を送る。
        Connecter con;
        // With newConnect a temporary connecter is opened and closed here. Without it _msgSender
        // is used, which is open only between onResume and onPause.
        if( newConnect ){
          con = new UDPConnecter( Global.PORT_SEND );
          con.open();
        }else{
          con = _msgSender;
        }
        MsgMaker msg = new MsgMaker( Global.ID_SUSPEND_CONNECT );
        // The suspend notice is sent three times, each send awaited; an interrupt stops the
        // repeats.
        for( int i=0;i<3;i++ ){
          try{
            con.send( msg.getBytes() ).join();
          }catch(InterruptedException e){
            e.printStackTrace();
            break;
          }
        }
        if( newConnect ){
          con.close();
        }
        return true;
      }
      return false;
    }
  }
  
  /**
   * サーバ接続を再開します。
   */
  public boolean resumeConnect( ){
    synchronized( this ){
      Debug.Log("Resume");
      if( _suspend ){
        MsgMaker msg = new MsgMaker( Global.ID_RESUME_CONNECT );
        // The resume notice goes out asynchronously and the flag clears at once, without waiting
        // for a reply.
        sendMessage( msg.getBytes() );
        
        //  継続を送る。
        _suspend = false;
        return true;
      }
      return false;
    }
  }
}
