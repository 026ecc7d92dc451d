/*
 * Holds one player's identity, lobby and room flags, and last result figures. set fills the slot
 * and marks it enabled with ready, setting and host cleared, while remove empties it to id 0 and
 * name "-". remove leaves _type alone, and neither method touches the result fields, which only
 * setScore changes.
 */
package com.ralvivio.android.indoorhelifight;

public class User {

    private int _pos;
    private int _id;
    private String _name;
    private int _rank;
    private int _type;
    private boolean _enable;
    private boolean _ready;
    private boolean _setting;
    private boolean _host;
    
    private short   _resRate;
    private short   _resHit;
    private short   _resDam;
    private short   _resScore;
    private int     _roomRank;
    private short   _score;
    
    /**
     * A blank slot: disabled, id 0, name "-"; _type and the result fields keep the Java default of
     * zero.
     */
    public User(){
        remove();
    }
    
    public User(int id, String name, int rank, int type){
        set(id, name, rank, type);
    }
    
    /**
     * Also resets _pos to 0, so a position must be set again after each call.
     */
    public void set(int id, String name, int rank, int type){
        _id         = id;
        _name       = name;
        _rank       = rank;
        _type       = type;
        _enable     = true;
        _ready      = false;
        _setting    = false;
        _host       = false;
        _pos        = 0;
    }
    
    public void remove(){
        _id         = 0;
        _name       = "-";
        _rank       = 0;
        _enable     = false;
        _ready      = false;
        _setting    = false;
        _host      = false;
        _pos        = 0;
    }
    
    public int getId(){
        return _id;
    }
    
    public String getName(){
        return _name;
    }
    
    public int getRank(){
        return _rank;
    }
    
    public void setRank(int val){
        _rank = val;
    }
    
    public boolean isEnable(){
        return _enable;
    }
    
    public boolean isReady(){
        return _ready;
    }
    
    public void setReady(boolean val){
        _ready = val;
    }
    
    public boolean isSetting(){
        return _setting;
    }
    
    public void setSetting(boolean val){
        _setting = val;
    }
    
    public boolean isHost(){
        return _host;
    }
    
    public void setHost(boolean val){
        _host = val;
    }
    
    public void setPos(int val){
        _pos = val;
    }
    
    public int getPos(){
        return _pos;
    }

    public void setType(int type) {
        _type = type;
    }
    
    public int getType(){
        return _type;
    }

    /**
     * Stores the result figures and room rank together; identity and flags are left unchanged.
     */
    public void setScore(short rate, short hit, short dam, short score, int roomRank){
        _resRate  = rate;
        _resHit   = hit;
        _resDam   = dam;
        _resScore = score;
        _roomRank = roomRank;
    }
    
    public short getResRate(){
        return _resRate;
    }
    
    public short getResHit(){
        return _resHit;
    }
    
    public short getResDam(){
        return _resDam;
    }
    
    public short getResScore(){
        return _resScore;
    }
    
    public int getRoomRank(){
        return _roomRank;
    }
    
}
