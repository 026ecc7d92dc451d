/*
 * Shows the bundled HTML help in a WebView, choosing the Japanese page for a Japanese locale, and
 * turns on the WebView's built-in zoom controls.
 */
package com.ralvivio.android.playing;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralvivio.android.indoorhelifight.R;

import java.util.Locale;

public class HelpActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        _webView = (WebView)findViewById(R.id.webView);

        // Matches only the exact ja_JP locale; other Japanese locales get help.htm.
        if(Locale.JAPAN.equals(Locale.getDefault())){
        	_webView.loadUrl("file:///android_asset/help/help_jpn.htm");
        }else{
        	_webView.loadUrl("file:///android_asset/help/help.htm");
        }
        
        _webView.getSettings().setBuiltInZoomControls(true);
	}
	
	private WebView _webView;
}
