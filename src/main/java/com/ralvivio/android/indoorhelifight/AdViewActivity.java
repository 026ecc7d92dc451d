/*
 * Base activity that chooses a layout by screen width and adds a Google Mobile Ads banner to the
 * view R.id.mainLayout. Subclasses turn the banner on with setAdViewEnable. The banner is then
 * created on the next focus gain, sized to the laid-out container, and built only once. Pause,
 * resume and destroy are passed on to the banner whenever it exists.
 */
package com.ralvivio.android.indoorhelifight;

import android.app.Activity;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdViewActivity extends Activity{
  /**
   * View id assigned to every banner this class creates.
   */
  static final int ID_ADVIEW = 11111;
  protected AdView _adView = null;
  private boolean _enable = false;
  
  protected void onPause(){
    if( _adView != null ){
      _adView.pause();
    }
    super.onPause();
  }
  
  protected void onResume(){
    super.onResume();
    if( _adView != null ){
      _adView.resume();
    }
  }
  
  protected void onDestroy(){
    if( _adView != null ){
      _adView.destroy();
    }
    super.onDestroy();
  }
  
  /**
   * ディスプレイサイズごとのレイアウトを設定します。
   * @param normalId
   * @param fullId
   * @param bigId
   */
  public void setContentView( int normalId,int fullId,int bigId ){
    // Width is in pixels. For example, 1200 selects bigId on a tablet but fullId on a phone, 900
    // selects fullId, and 800 selects normalId. checkTablet runs only when the width test passes.
    Display display = getWindowManager().getDefaultDisplay();
    float width = display.getWidth();
    if( width >= 1000.0f &&  checkTablet() ){
      Log.v("test","ビッグ用レイアウト");
      setContentView(bigId);
    }else if( width >= 850.0f ){
      Log.v("test","フル用レイアウト");
      setContentView(fullId);
    }else{
      Log.v("test","通常レイアウト");
      setContentView(normalId);
    }
  }
  
  @Override
  public void onWindowFocusChanged( boolean hasFocus ){
    super.onWindowFocusChanged(hasFocus);
    
    // By the time the window gains focus mainLayout has normally been laid out, so calAdSize reads
    // its real size. The null check keeps later focus changes from adding a second banner.
    if( hasFocus ){
      if( _enable && _adView == null ){
        createAdView();
      }
    }
    
  }
  
  protected void setAdViewEnable( boolean val ){
    _enable = val;
  }
  
  /**
   * Adを表示する
   */
  private void createAdView( ){
    //  サイズを計算  
    LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
    // Without mainLayout nothing is created and _adView stays null, so the next focus gain tries
    // again.
    if( layout != null ){
      AdSize size = calAdSize(layout);
      //  AdViewを生成
      _adView = new AdView( this );
      // The ad unit id is picked to match the size that calAdSize chose.
      if( size == AdSize.LEADERBOARD ){ 
        Log.v("test","ビッグバナー");
        //  ビッグバナー
        _adView.setAdUnitId("YOUR_AD_UNIT_ID_LEADERBOARD");
      }else if( size == AdSize.FULL_BANNER ){
        Log.v("test","フルバナー");
        //  フルバナー
        _adView.setAdUnitId("YOUR_AD_UNIT_ID_FULL_BANNER");
      }else{
        Log.v("test","通常バナー");
        //  通常バナー
        _adView.setAdUnitId("YOUR_AD_UNIT_ID_BANNER");
      }
      _adView.setAdSize(size);
      _adView.setId(ID_ADVIEW);
      _adView.setAdListener(new AdListener(){
        public void onAdLoaded(){
          Log.v("test","AdView : onAdLoaded");
        }
        public void onAdFailedToLoad( int errorCode ){
          Log.v("test","AdView : onAdFailedToLoad");
        }
        public void onAdOpened(){
          Log.v("test","AdView : onAdOpened");
        }
        public void onAdClosed(){
          Log.v("test","AdView : onAdClosed");
        }
        public void onAdLeftApplication(){
          Log.v("test","AdView : onAdLeftApplication");
        }
      });
      
      //  レイアウトにAdViewを追加
      layout.addView( _adView );
        
      //  AdViewを読み込む
      AdRequest adRequest = new AdRequest.Builder().build();
      _adView.loadAd(adRequest);
    }
  }
  
  /**
   * 可能なら大きいサイズのAdを生成します。
   * @param layout
   * @return
   */
  private AdSize calAdSize( LinearLayout layout ){
    int    width   = layout.getWidth();
    int    height  = layout.getHeight();
    
    // Each standard size is converted to pixels for this screen so it can be compared with the
    // layout's pixel size. At density 1.5, for example, FULL_BANNER becomes 702x90 and LEADERBOARD
    // 1092x135, so an 800x100 layout gets FULL_BANNER.
    int    big_width   = AdSize.LEADERBOARD.getWidthInPixels(this);
    int    big_height  = AdSize.LEADERBOARD.getHeightInPixels(this);
    int    full_width  = AdSize.FULL_BANNER.getWidthInPixels(this);
    int    full_height = AdSize.FULL_BANNER.getHeightInPixels(this);
    int    normal_width  = AdSize.BANNER.getWidthInPixels(this);
    int    normal_height = AdSize.BANNER.getHeightInPixels(this);
    
    Log.v("test","レイアウトサイズ : ("+width+","+height+")");
    Log.v("test","ビッグバナーサイズ : ("+big_width+","+big_height+")");
    Log.v("test","フルバナーサイズ : ("+full_width+","+full_height+")");
    Log.v("test","通常バナーサイズ : ("+normal_width+","+normal_height+")");
    
    //  隙間に表示できるか？
    if( width >= big_width && height >= big_height && checkTablet() ){
      return AdSize.LEADERBOARD;
    }
    if( width >= full_width && height >= full_height ){
      return AdSize.FULL_BANNER;
    }else{
      return AdSize.BANNER;
    }
  }

  /**
   * WebVeiwを使用して、タブレットか携帯電話か判断します。
   * @return タブレットか？
   */
  private boolean checkTablet(){
    // Builds a throwaway WebView to read the default User-Agent. A tablet is reported when Android
    // appears after the first character and Mobile does not appear; every other case returns false
    // and only logs.
    boolean ret = false;
    
    //  User-Agent取得
    WebView webview = new WebView(this);
    String  userAgent = webview.getSettings().getUserAgentString();
    if( userAgent.indexOf("Android") > 0 ){
      if( userAgent.indexOf("Mobile") == -1 ){
        Log.v("test","タブレット");
        ret = true;
      }else if( userAgent.indexOf("Mobile") > 0 ){
        Log.v("test","携帯電話");
      }else{
        Log.v("test","Androidの何か");
      }
    }else{
      Log.v("test","その他機種");
    }
    
    return ret;
  }
}
