/*
 * Shows a web page in a WebView under a title banner, reading the URL, title and a hide-banner
 * flag from the launching intent. setRootView builds the whole screen: it configures and loads the
 * view, and it installs a client that keeps navigation inside the view and shows progDlg while a
 * page loads. Page scripts can call an object registered as yhm to close the screen or open
 * MainActivity on a given fragment. The banner's back button walks web history before closing.
 */
package com.tormelix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.tormelix.R;
import com.tormelix.utils.CheckUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class WebActivity extends BaseActivity implements View.OnClickListener{
    RelativeLayout web_banner;
	private static final String TAG = "WebActivity";
	private WebView web_view;
	private TextView tv_title;
	private Button btn_guanzhu;
	private X509Certificate[] mX509Certificates;
	private String news_url;
	private String Url;
	private PrivateKey mPrivateKey;
	private String title;
	private ImageView web_back;
	private String news_content;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setRootView() {
		Intent intent = getIntent();
		// The title defaults to empty, which makes onPageFinished use the page's own title
		// instead.
		title = intent.getExtras().getString("title", "");
		news_url = intent.getStringExtra("url");
		news_content = intent.getStringExtra("news_content");
		setContentView(R.layout.web_view);
		web_banner = (RelativeLayout) findViewById(R.id.web_banner);
		web_back = (ImageView) findViewById(R.id.web_back);
		tv_title = (TextView) findViewById(R.id.web_title);
		btn_guanzhu = (Button) findViewById(R.id.btn_guanzhu);
		web_back.setOnClickListener(this);
		web_view = (WebView) findViewById(R.id.web_view);
		
		boolean hide_hearde=intent.getBooleanExtra("hide", false);
		web_banner.setVisibility(hide_hearde?View.GONE:View.VISIBLE);
		web_view.getSettings().setUseWideViewPort(true);
        web_view.getSettings().setLoadWithOverviewMode(true);
        web_view.getSettings().setSupportZoom(true);
        web_view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.getSettings().setBlockNetworkImage(false);
		web_view.getSettings().setBlockNetworkLoads(false);
		tv_title.setText(title);
		if (news_url!=null) {
			try {
				if(CheckUtils.isNetworkConnected(this)){
					web_view.loadUrl(URLDecoder.decode(news_url, "utf-8"));
				}else
					Toast.makeText(WebActivity.this, "请先连接网络", Toast.LENGTH_LONG).show();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// A title equal to this fixed string loads a bundled asset page, requested after any URL
		// load above.
		if(title.equals("免责条款")){
			web_view.loadUrl(" file:///android_asset/proxy.html ");
		}
		
		web_view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for every URL keeps navigation in this view. tel: opens the
				// dialer, one fixed card-list URL is not loaded at all, and any other URL loads
				// here. Timers paused in the first two cases are resumed by the back button.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					web_view.pauseTimers();
				} else if(url.equals("http://xyk.cmbchina.com/Latte/card/cardList")){
					web_view.pauseTimers();
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progDlg.show();
			}

			@Override
			public void onPageFinished(WebView view, String url){
				if (title.isEmpty()) {
					tv_title.setText(view.getTitle());
				}
				progDlg.dismiss();
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Default handling cancels the load on certificate errors
				super.onReceivedSslError(view, handler, error);
			}
		});
		web_view.setWebChromeClient(new WebChromeClient());
		web_view.addJavascriptInterface(new Html4Android(), "yhm");

	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	 /**
	  * Methods callable from page JavaScript: close the screen, or open MainActivity on fragment 0
	  * or 2 and close this screen.
	  */
	 class Html4Android{
		 @JavascriptInterface
		 public void Js_finish(){
			finish();
		 }
		 @JavascriptInterface
		 public void Js_Continue(){
			Intent intent=new Intent(WebActivity.this,MainActivity.class);
			intent.putExtra("fragment", 0);
			startActivity(intent);
			WebActivity.this.finish();
		 }
		 @JavascriptInterface
		 public void Js_MyAccount(){
			Intent intent=new Intent(WebActivity.this,MainActivity.class);
			intent.putExtra("fragment", 2);
			startActivity(intent);
			finish();
		 }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.web_back:
			// Goes back in history only when there is history and the URL does not contain
			// attention_shop; otherwise the screen closes. resumeTimers undoes a pause set by the
			// URL handler.
			if (web_view.canGoBack()&&(news_url==null||!news_url.contains("attention_shop"))) {
				web_view.goBack();
				web_view.resumeTimers();
			}else
				finish();
			break;
		}

	}
}
