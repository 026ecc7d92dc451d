/*
 * A debug screen that builds protocol test messages from two spinners, sends them through the
 * inherited sendMessage, and shows every outgoing and incoming message as a coloured line in a
 * scrolling log. Pressing the send button turns the chosen command's spinner position into a
 * message id, appends fixed sample arguments for that id and posts a yellow log line. onReceive
 * reads a short id from each datagram, decodes that reply's fields into text, and posts a blue
 * line followed by a grey hex dump. Every log line goes through _handler, and a Login reply also
 * replaces Global.player.
 */
package com.ralvivio.android.indoorhelifight;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;

public class TestActivity extends AsyncReceiverActivity {
    
    /**
     * Command names in id order: entry k names message id k + 1 both when sending and when
     * decoding replies, since onClick and onReceive both index it with id - 1, so reordering it
     * changes which id each name stands for.
     */
    public static final String[] SPN_ITEM = new String[]{
        "Entry",
        "Login",
        "Logout",
        "LobbyIn",
        "LobbyOut",
        "AddLobbyUser",
        "RemoveLobbyUser",
        "MakeRoom",
        "ChangeRoomState",
        "RoomIn",
        "RoomOut",
        "AddRoomUser",
        "RemoveRoomUser",
        "ReadyGame",
        "StartGame",
        "ReadyFight",
        "StartFight",
        "SetPoisition",
        "Shot",
        "Hit",
        "Bomb",
        "EndGame",
        "SetHost",
        "LobbyInfo",
        "RoomInfo",
        "NowSetting",
        "Kick",
        "LobbyInfoEnd",
        "RoomInfoEnd",
    };
    
    /**
     * Sample user names offered for Entry and Login; the chosen one is sent together with a fixed
     * password string.
     */
    public static final String[] SPN_NAME = new String[]{
        "aaaa",
        "bbbb",
        "cccc",
        "dddd",
        "eeee",
    };
    
    private Spinner _spnSend;
    private Spinner _spnName;
    private Button  _btnSend;
    /**
     * Log container that RunnableLog appends to and trims to 100 lines.
     */
    private LinearLayout _layoutLog;

    /**
     * Builds and sends one test message per click, with the spinner selection as the id and
     * hard-coded sample values as the body.
     */
    private class OnClickBtnSend implements View.OnClickListener{
    
        @Override
        public void onClick(View arg0) {
            
            // Spinner positions start at 0 and ids at 1, so choosing MakeRoom at position 7 gives
            // id 8, which writes one short and five bytes below.
            short id = (short)(_spnSend.getSelectedItemPosition() + 1);
            MsgMaker msg = new MsgMaker(id);
            String log = "[dummy]";
            
            // Commands are numbered by their position in SPN_ITEM, starting at 1
            switch(id){
            // Entry (1) and Login (2) carry the selected name and the literal password; the log
            // shows both, as in [aaaa][password].
            case 1:
            case 2:
                String name = SPN_NAME[_spnName.getSelectedItemPosition()];
                msg.writeString(name);
                msg.writeString("password");
                log = "[" + name+ "][password]";
                break;
            // These ids carry a single zero byte, and their log keeps the [dummy] text.
            case 3:
            case 4:
            case 5:
            case 11:
            case 15:
            case 16:
            case 17:
            case 24:
            case 25:
                msg.writeByte(0);
                break;
            case 8:
                msg.writeShort(1);
                msg.writeByte(2);
                msg.writeByte(3);
                msg.writeByte(4);
                msg.writeByte(5);
                msg.writeByte(6);
                log = "[1][2][3][4][5][6]";
                break;
            case 10:
                msg.writeShort(1);
                log = "[1]";
                break;
            case 14:
            case 23:
            case 26:
                msg.writeByte(1);
                log = "[1]";
                break;
            case 18:
                msg.writeFloat(1);
                msg.writeFloat(2);
                msg.writeFloat(3);
                msg.writeFloat(4);
                msg.writeFloat(5);
                msg.writeFloat(6);
                msg.writeFloat(7);
                log = "[1.0][2.0][3.0][4.0][5.0][6.0][7.0]";
                break;
            case 19:
                msg.writeFloat(1);
                msg.writeFloat(2);
                msg.writeFloat(3);
                msg.writeFloat(4);
                msg.writeFloat(5);
                msg.writeFloat(6);
                log = "[1.0][2.0][3.0][4.0][5.0][6.0]";
                break;
            case 20:
                msg.writeInt(1);
                msg.writeShort(2);
                log = "[1][2]";
                break;
            case 21:
            case 22:
            case 27:
                msg.writeInt(1);
                log = "[1]";
                break;
            // Ids with no sample body (6, 7, 9, 12, 13, 28 and 29) only log a yellow notice and
            // return before anything is sent.
            default:
                _handler.post(new RunnableLog("-- 無効コマンド", Color.YELLOW));
                return;
            }
            
             byte[] data = msg.getBytes();
             
            // The outgoing line looks like << CLogin [aaaa][password]; replies are logged with a
            // >> S prefix instead.
            _handler.post(new RunnableLog(String.format("<< C%s %s", SPN_ITEM[id - 1], log), Color.YELLOW));
            
            // Sent through the screen's own connection on its own thread, so the reply reaches onReceive.
            sendMessage(data);
        }
    
    }
    
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; log lines
     * from both onClick and onReceive are queued through it rather than touching views directly.
     */
    private Handler _handler = new Handler();
    
    /**
     * Appends one coloured TextView to the log; it modifies views, so it runs only when posted to
     * _handler.
     */
    private class RunnableLog implements Runnable{
        private String _log;
        private int _color;
    
        public RunnableLog(String log, int color){
            _log = log;
            _color = color;
        }
        
        @Override
        public void run() {
            
            TextView txt = new TextView(TestActivity.this);
            txt.setText(_log);
            txt.setTextColor(_color);
            _layoutLog.addView(txt);
            // Keeps at most 100 lines by removing the oldest one, at index 0, first.
            while(_layoutLog.getChildCount() > 100){
                _layoutLog.removeViewAt(0);
            }
        }
    }
    
    /**
     * Binds the four views from R.layout.test and fills both spinners straight from the static
     * arrays, so spinner positions match SPN_ITEM and SPN_NAME indexes; the click listener is
     * attached last, once both spinners have adapters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        
        _spnSend  = (Spinner)     findViewById(R.id.spnSend);
        _spnName  = (Spinner)     findViewById(R.id.spnName);
        _btnSend  = (Button)      findViewById(R.id.btnSend);
        _layoutLog= (LinearLayout)findViewById(R.id.layoutLog);
        
        ArrayAdapter<String> sendAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        for(int i = 0; i < SPN_ITEM.length; i++) sendAdapter.add(SPN_ITEM[i]);
        sendAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spnSend.setAdapter(sendAdapter);
        _spnSend.setSelection(0);

        ArrayAdapter<String> nameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        for(int i = 0; i < SPN_NAME.length; i++) nameAdapter.add(SPN_NAME[i]);
        nameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spnName.setAdapter(nameAdapter);
        _spnName.setSelection(0);
        
        _btnSend.setOnClickListener(new OnClickBtnSend());
    }
    
    /**
     * Decodes one received datagram: the first short is the message id, and each case reads that
     * message's fields in wire order, because MsgReader reads sequentially and a wrong type or
     * count would shift every later field.
     */
    @Override
    public void onReceive(byte[] data, int port) {
        
        MsgReader msg = new MsgReader(data);
        String log = "";
        // Starts at 1 so the error path has an id to name; if readShort itself fails, the error
        // line is labelled Entry.
        short id = 1;
        
        try {
            id = msg.readShort();

            switch(id){
            case 1:
            case 3:
            case 4:
            case 5:
            case 8:
            case 11:
                log = String.format("[%d]", msg.readByte());
                break;
            // Login reply: a state byte, the user id, then one more int; the user id becomes
            // Global.player, with an empty name and zero rank and type.
            case 2:
                byte state = msg.readByte();
                int userId = msg.readInt();
                log = String.format("[%d][%d][%d]",
                        state,
                        userId,
                        msg.readInt());
                Global.player = new User(userId, "", 0, 0);
                break;
            case 6:
                log = String.format("[%d][%s][%d]",
                        msg.readInt(),
                        msg.readString(),
                        msg.readInt());
                break;
            case 7:
            case 13:
            case 16:
            case 22:
            case 23:
            case 27:
                log = String.format("[%d]", msg.readInt());
                break;
            case 9:
                log = String.format("[%d][%d][%d][%d][%d][%d][%d][%d]",
                        msg.readShort(),
                        msg.readByte(),
                        msg.readByte(),
                        msg.readByte(),
                        msg.readByte(),
                        msg.readByte(),
                        msg.readByte(),
                        msg.readByte());
                break;
            case 10:
                log = String.format("[%d][%d][%d][%d][%d][%d][%d]",
                        msg.readShort(),
                        msg.readByte(),
                        msg.readByte(),
                        msg.readByte(),
                        msg.readByte(),
                        msg.readByte(),
                        msg.readByte());
                break;
            case 12:
                log = String.format("[%d][%d][%s][%d][%d]",
                        msg.readByte(),
                        msg.readInt(),
                        msg.readString(),
                        msg.readInt(),
                        msg.readByte());
                break;
            case 14:
            case 26:
                log = String.format("[%d][%d]",
                        msg.readInt(),
                        msg.readByte());
                break;
            case 15:
            case 17:
                log = String.format("[dummy]");
                break;
            // SetPoisition replies are dropped with neither a log line nor a hex dump.
            case 18:
                return;
            case 19:
                log = String.format("[%d](%f,%f,%f)(%f,%f,%f)",
                        msg.readShort(),
                        msg.readFloat(),
                        msg.readFloat(),
                        msg.readFloat(),
                        msg.readFloat(),
                        msg.readFloat(),
                        msg.readFloat());
                break;
            case 20:
                log = String.format("[%d][%d][%d]",
                        msg.readInt(),
                        msg.readInt(),
                        msg.readShort());
                break;
            case 21:
                log = String.format("[%d][%d]",
                        msg.readInt(),
                        msg.readInt());
                break;
            // Unknown ids are logged with their number and return early, so no hex dump follows.
            default:
                log = String.format(">> ???[ID:%d]", id);
                _handler.post(new RunnableLog(log, 0xFF0080FF));
                return;
            }
            
            // For example, a RoomOut reply (id 11) holding byte 0 becomes >> SRoomOut[0].
            log = ">> S" + SPN_ITEM[id - 1] + log;
        }catch(IOException e){
            // id is still 1 if readShort failed, or the parsed id when a later field read failed;
            // the range check keeps the array index valid in both cases.
            String item = (id >= 1 && id <= SPN_ITEM.length) ? SPN_ITEM[id - 1] : "???[ID:" + id + "]";
            log = ">> S" + item + "コマンドエラー";
            e.printStackTrace();
        }
        
        _handler.post(new RunnableLog(log, 0xFF0080FF));
        
        log = "";
        // Dumps at most the first 16 bytes; a Byte formatted with %02x prints its unsigned value,
        // so -1 shows as [ff] and 11 as [0b].
        for (int i=0; i<16 && i<data.length; i++) {
            log+=String.format("[%02x]", data[i]);
        }
        _handler.post(new RunnableLog(log, 0xFF404040));
        
    }

}
