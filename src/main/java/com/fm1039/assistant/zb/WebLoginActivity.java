/*
 * Hosts a web login page and reports credentials back to the caller through the activity result.
 * The page at the "URL" extra loads in a WebView with JavaScript on and caching off, and cookies
 * are wiped on each resume so an earlier session cannot carry over. After each page finishes,
 * MyWebViewClient reads the cookies for that URL. Once a loginstate cookie appears, it finishes
 * with RESULT_OK plus Username and Password extras if the state parses as true, and with
 * RESULT_CANCELED otherwise. MyWebChromeClient hides the spinner at full progress.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class WebLoginActivity extends Activity {
	
	private String url ;
	private WebView webView ;
	ProgressBar progressBar ; // 加载网页时，显示加载框 

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.weblogin );
		// The result defaults to cancelled, so leaving by back or before any login state appears
		// reports no login.
		setResult(RESULT_CANCELED);
		
		// getExtras() returns null for an intent without extras, so this line needs the "URL"
		// extra to be supplied.
		url = getIntent() .getExtras() .getString("URL");
		
		progressBar = (ProgressBar) findViewById(R.id.pb_web_login_view);
		progressBar .setVisibility( View.VISIBLE );
		
		webView = (WebView) findViewById(R.id.web_login_view);
		webView .getSettings().setJavaScriptEnabled( true );
		webView .getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		webView .setWebViewClient( new MyWebViewClient( this ) );
		webView .setWebChromeClient( new MyWebChromeClient( this ) );
		webView .loadUrl( url );
	}

	protected void onResume() {
		// 清除所有 cookie 并同步
		CookieSyncManager.createInstance( this );
		CookieManager cm = CookieManager.getInstance();
		cm .removeAllCookie();
		CookieSyncManager.getInstance().sync();
		super.onResume();
		StatService.onResume( this );
	}

	protected void onPause() {
		super.onPause() ;
		StatService.onPause( this );
	}
	
	private final class MyWebViewClient extends WebViewClient {
		
		private WebLoginActivity activity ;
		
		public MyWebViewClient( WebLoginActivity activity ) {
			this.activity = activity ;
		}
		
		/**
		 * Every link loads in this same WebView, keeping the login flow where onPageFinished can
		 * read its cookies.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view .loadUrl( url );
			return true ;
		}

		public void onPageFinished( WebView view , String url ) {
			String cookie = CookieManager.getInstance() .getCookie( url );
			// Pages whose cookies lack loginstate leave the activity open.
			if ( cookie != null && cookie .indexOf("loginstate") != -1 ) {
				String[] _info = cookie .split(";");
				String _isvalidate = "" ;
				String _username = "" ;
				String _password = "" ;
				for ( int i = 0 ; i < _info .length ; i ++ ) {
					String _item = _info[i].trim();
					// indexOf matches any cookie whose text contains the name, and the branches
					// are tried in order. The fixed offsets remove the name and '=': "loginstate="
					// is 11 characters, and "username=" and "password=" are 9 each. For example,
					// "loginstate=true" becomes "true".
					if ( _item .indexOf("loginstate") != -1 ) {
						_isvalidate = _item .substring( 11 ); // loginstate=true/false，去掉前 11 个字符
					} else if ( _item .indexOf("username") != -1 ) {
						_username = _item .substring( 9 ); // username=...，去掉前 9 个字符
					} else if ( _item .indexOf("password") != -1 ) {
						_password = _item .substring( 9 ); // password=...，去掉前 9 个字符
					}
				}
				// parseBoolean ignores case and yields false for any other text, including "" when
				// no value was found.
				if ( Boolean .parseBoolean( _isvalidate ) ) {
					// Turning '/' into '%' makes the value percent-encoded, and it is then decoded
					// as GB2312 bytes; for example "/C4" becomes "%C4" before decoding.
					_username = _username .replace( '/' , '%' ) ;
					try {
						// If the charset is unsupported, the value keeps its percent form.
						_username = URLDecoder .decode( _username , "gb2312" ) ;
					} catch ( UnsupportedEncodingException Uee ) {
						Uee .printStackTrace();
					}
					Intent data = new Intent();
					data .putExtra( "Username" , _username );
					data .putExtra( "Password" , _password );
					activity .setResult( RESULT_OK , data );
					activity .finish();
				} else {
					activity .setResult( RESULT_CANCELED );
					activity .finish();
				}
			} else {
				super .onPageFinished( view , url );
			}
		}
		
	}
	
	private final class MyWebChromeClient extends WebChromeClient {
		
		private WebLoginActivity activity ;
		
		public MyWebChromeClient( WebLoginActivity activity ) {
			this.activity = activity ;
		}
		
		/**
		 * The spinner is shown only in onCreate, so hiding it at 100 leaves it hidden for later
		 * page loads.
		 */
		public void onProgressChanged( WebView view , int newProgress ) {
			if ( newProgress == 100 ) {
	        	activity.progressBar .setVisibility( View.INVISIBLE );
	        }
		}
		
	}
	
}
