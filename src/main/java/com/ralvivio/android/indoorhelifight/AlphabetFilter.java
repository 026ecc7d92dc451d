/*
 * Input filter that keeps an inserted chunk only when every character is an ASCII letter or digit,
 * and otherwise drops the whole chunk.
 */
package com.ralvivio.android.indoorhelifight;

import android.text.InputFilter;
import android.text.Spanned;

public class AlphabetFilter implements InputFilter{
  public AlphabetFilter( ){
  }
  
  @Override
  public CharSequence filter( CharSequence source,int start,int end,Spanned dest,int dstart,int dend ){
    String val = source.toString();
    
    //  半角英数字だけ?
    if( val.matches("^[a-zA-Z0-9]+$") ){
      return source;
    }
    return "";
  }
}
