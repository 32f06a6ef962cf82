/*
 * Minimal in-app browser that loads the "url" extra into a WebView, with back, forward, reload and
 * close buttons. The buttons are wired in onCreate, while WebView settings and the client are
 * applied in onStart before the first load.
 */
package com.welrozo.sns.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welrozo.sns.R;

public class HupuBrowse extends Activity {
	
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hupubrowse);
		// This replaces the field's initial value even when the extra is absent, in which case url
		// becomes null.
		url  = this.getIntent().getStringExtra("url");
		webView = (WebView) findViewById(R.id.webview);
		back = (Button) findViewById(R.id.browse_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back and forward do nothing at either end of the history.
				if(webView.canGoBack()){
					webView.goBack();
				}
			}
		});
		advance = (Button) findViewById(R.id.browse_advance);
		advance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(webView.canGoForward()){
					webView.goForward();
				}
			}
		});
		refresh =  (Button) findViewById(R.id.browse_refresh);
		refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		opt = (Button) findViewById(R.id.browse_opt);
		opt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		close = (Button) findViewById(R.id.browse_close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to an external browser.
		webView.setWebViewClient(new HupuBrowseClient());
		// only the first start loads the url: a later one keeps the page the user went to
		if (webView.getUrl() == null) {
			webView.loadUrl(url);
		}
	}
	
	private class HupuBrowseClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			initHupuBrowse();
		}
		
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			initHupuBrowse();
		};
	}
	
	private void initHupuBrowse(){
		webView.canGoBack();
		webView.canGoForward();
	}
	private Button back;
	private Button advance;
	private Button refresh;
	private Button opt;
	private Button close;
	/**
	 * This initial value is always overwritten in onCreate by the intent extra.
	 */
	private String url = "http://voice.sns.example/nba/topic/sample";
}
