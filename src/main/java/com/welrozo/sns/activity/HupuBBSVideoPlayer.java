/*
 * Plays a video by loading a bundled HTML page into a WebView and then calling that page's
 * initVideo with the VIDEO_URL extra and the visible window size in dp. The page-finished callback
 * posts SHOW_VIDEO through the handler, so updateVideo runs on the main thread only after the
 * page's script exists. Pause and resume are forwarded to the WebView's own onPause and onResume
 * by reflection, and its timers are paused or resumed alongside.
 */
package com.welrozo.sns.activity;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrozo.sns.R;
import com.welrozo.sns.base.BaseActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HupuBBSVideoPlayer extends BaseActivity {
	
	private static final int SHOW_WITH_ANIM = 1000001;
	public static final String VIDEO_URL = "VIDEO_URL";
	private static final int SHOW_VIDEO = 1000000;
	
	private Handler handler;
	private String url;
	private WebView page;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		url = getIntent().getStringExtra(VIDEO_URL);
		page = (WebView) findViewById(R.id.video_con);
		// The handler is created before loadPage so that onPageFinished always has something to
		// post to; messages arriving while finishing are dropped.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(HupuBBSVideoPlayer.this.isFinishing())
					return;
				switch (msg.what) {
				case SHOW_VIDEO:
					updateVideo(page, url);
					break;
				default:
					break;
				}
			}
		};
		loadPage();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

	}
	
	protected void onStop() {
		super.onStop();

	}
	
	private void loadPage(){
		page.getSettings().setLoadsImagesAutomatically(true);
		page.getSettings().setJavaScriptEnabled(true);
		page.getSettings().setAllowFileAccess(true);
		// Below API 16 plugins are switched on with setPluginsEnabled; later versions use
		// setPluginState.
		if (Build.VERSION.SDK_INT < 16) {
			page.getSettings().setPluginsEnabled(true);
		} else {
			page.getSettings().setPluginState(PluginState.ON);
		}
		// Exposes WebViewDelegate to the page's script under the name "video".
		page.addJavascriptInterface(new WebViewDelegate(), "video");
		page.setWebViewClient(new VideoWebViewClient());
		page.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		page.loadUrl("file:///android_asset/video.html");
	}
	
	private void updateVideo(WebView webView,String url){
		DisplayMetrics dm = getDisplayMetrics();
		Rect frame = getAppRect();
		// Converts pixels to dp, e.g. a 1080x1776 visible frame at density 3.0 gives w=360 and
		// h=592; the visible frame leaves out the status bar.
		int w = (int) ((frame.width()) / dm.density);
		int h = (int) ((frame.height() ) / dm.density);
		webView.setVisibility(View.VISIBLE);
		// escape the url so it stays inside the JavaScript string literal
		String safeUrl = url == null ? null : toJsString(url);
		webView.loadUrl("javascript:initVideo(\"" + safeUrl + "\", " + w +", "+ h + ")");
	}
	
	private class VideoWebViewClient extends WebViewClient{

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Although the message is sent from a new thread, it is handled on the main thread
			// where the WebView may be touched.
			new Thread(new Runnable(){
				@Override
				public void run() {
					sendMessage(SHOW_VIDEO);
				}
			}).start();
		}
	}
	
	private class WebViewDelegate {
		
		public WebViewDelegate() {}
		
		public void debug(String debugInfo) {
		}
		
		public void show(){
			sendMessage(SHOW_WITH_ANIM);
		}
	}
	
	protected void onPause() {
		super.onPause();
		callHiddenWebViewMethod("onPause");
		page.pauseTimers();
	}
	
	protected void onResume() {
		super.onResume();
		callHiddenWebViewMethod("onResume");
		page.resumeTimers();
	}
	
	private void callHiddenWebViewMethod(String name) {
		if(page != null){
			try {
				// getMethod finds only public methods; if the lookup or the call fails, the
				// exception is swallowed and the step is skipped.
				Method method = WebView.class.getMethod(name);
				method.invoke(page);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}		
		}
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	private void sendMessage(int id){
		Message msg = new Message();
		msg.what = id;
		handler.sendMessage(msg);
	}
	
	private DisplayMetrics getDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	
	private Rect getAppRect() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame;
	}
}
