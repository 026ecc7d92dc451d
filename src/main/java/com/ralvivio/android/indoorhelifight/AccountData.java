/*
 * Stores a user name, a password and a save-password flag in the app-private file account.dat and
 * reads them back. save writes each string as a 16-bit length followed by its bytes in the default
 * charset, then the flag. load reads the same fields in the same order, so the two methods must
 * change together. Both return success as a boolean and log any IOException instead of throwing
 * it.
 */
package com.ralvivio.android.indoorhelifight;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AccountData{
  private String _name;
  private String _pass;
  private boolean _savePass;
  
  public AccountData(){
    _name = "";
    _pass = "";
    _savePass = false;
  }
  
  /**
   * Replaces the file's content on each call and returns true only when every write and both
   * closes complete.
   */
  public boolean save( Context context ){
    boolean ret = false;
    
    try{
      FileOutputStream   outFile = context.openFileOutput("account.dat",Context.MODE_PRIVATE);
      ObjectOutputStream outObj = new ObjectOutputStream(outFile);
      int size;
      byte[] data;
      
      data = _name.getBytes();
      size = data.length;
      // The length prefix is written as a 16-bit value, and load reads it back with readShort
      // before reading that many bytes.
      outObj.writeShort(size);
      outObj.write(data);
      
      data = _pass.getBytes();
      size = data.length;
      outObj.writeShort(size);
      outObj.write(data);
      outObj.writeBoolean(_savePass);
      
      outObj.close();
      outFile.close();
      ret = true;
      
      Debug.Log("保存成功");
    }catch( IOException e ){
      Debug.Log("保存失敗 "+e.toString());
    }
    
    return ret;
  }
  
  /**
   * Fields are assigned as they are read, so a failure after the name leaves the new name
   * alongside the old password and flag.
   */
  public boolean load( Context context ){
    boolean ret = false;
    
    try( FileInputStream   inFile = context.openFileInput("account.dat");
         ObjectInputStream inObj = new ObjectInputStream(inFile) ){
      short size;
      byte[] data;
      
      size = inObj.readShort();
      data = new byte[size];
      inObj.read(data,0,size);
      _name = new String(data);

      size = inObj.readShort();
      data = new byte[size];
      inObj.read(data,0,size);
      _pass = new String(data);
      
      _savePass = inObj.readBoolean();
      ret = true;
      
      Debug.Log("読込成功");
    }catch( IOException e ){
      Debug.Log("読込失敗 "+e.toString());
    }
    
    return ret;
  }
  
  public void   setName( String val ){ _name = val; }
  public String getName( ){ return _name; }
  
  public void   setPass( String val ){ _pass = val; }
  public String getPass( ){ return _pass; }
  
  public void   setSavePass( boolean val ){ _savePass = val; }
  public boolean getSavePass( ){ return _savePass; }
}
