/*
 * Shows one forum thread. A WebView loads a bundled HTML page, and when that page finishes
 * loading, worker threads fetch the main post and one page of replies. The results are then pushed
 * into the page one entry at a time through JavaScript calls. The page calls back through the
 * "reply" bridge object to ask for the next entry, to copy, quote or light a reply, and to open
 * images or videos. Almost every view change is posted as a message to the single Handler so that
 * it runs on the UI thread. A resize listener on the root layout detects the soft keyboard and
 * switches the reply bar between its collapsed and expanded forms, carrying the draft text and
 * quote prefix across.
 */
package com.welrozo.sns.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.hdtmobile.imocha.IMochaAd;
import com.hdtmobile.imocha.IMochaAdListener;
import com.hdtmobile.imocha.IMochaAdView;
import com.hdtmobile.imocha.IMochaEventCode;
import com.welrozo.sns.R;
import com.welrozo.sns.base.BaseActivity;
import com.welrozo.sns.base.Constant;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.handler.JsonParser;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.data.model.HupuBBSMainPost;
import com.welrozo.sns.data.model.HupuBBSReply;
import com.welrozo.sns.ui.component.HupuResizeLayout;
import com.welrozo.sns.ui.component.HupuResizeLayout.OnResizeListener;
import com.welrozo.sns.ui.component.HupuSNSNavigationBar;
import com.welrozo.sns.ui.component.HupuWebView;
import com.welrozo.sns.ui.component.HupuWebView.HupuWebViewListener;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lint's API-level check is silenced for the whole class; newer calls such as ClipData and
 * setPluginState are guarded at run time by a caught NoClassDefFoundError or an SDK_INT test.
 */
@SuppressLint("NewApi") 
public class HupuBBSPostActivity extends BaseActivity{

	/** 软键盘收回 */
	private static final int HIDE_SOFTKB = 9999;
	
	/**
	 * These codes share one switch with the unqualified inherited codes (SHOW_LOADING,
	 * SHOW_LOGIN_OFF, SHOW_TOAST) and the Constant codes, so a new value must differ from all of
	 * them or the case labels will not compile.
	 */
	private static final int REPLY_QUOTE = 10000;
	private static final int REPLY_COPY = 10001;
	private static final int PUBLISH_REPLY = 10002;
	private static final int STOP_LOAD_MORE = 10003;
	private static final int STOP_LOAD_MORE_HINT = 10004;
	
	/**
	 * Sent by the root layout's resize listener when its height shrinks or grows by at least
	 * skb_Height pixels.
	 */
	private static final int SOFT_KB_SHOWN = 10005;
	private static final int SOFT_KB_HIDDEN = 10006;
	private static final int LOAD_PUBLISH_END = 10007;
	private static final int DISMISS_PUBLISH_STATUS = 10008;
	private static final int START_RECOMMEND = 10009;
	private static final int STOP_RECOMMEND = 10010;
	private static final int UPDATE_REPLY = 10011;
	/**
	 * Disables the page menu button while a page fetch is in flight; STOP_LOAD_MORE enables it
	 * again.
	 */
	private static final int UNABLE_MORE_BTN = 10012;
	private static final int SHOW_PLAYER_ERROR = 10013;
	private static final int ADD_HDT_AD = 10014;
	private static final int INIT_HTD_AD = 10015;
	private static final int ADD_GOOGLE_AD = 10016;
	/**
	 * The bridge methods send these codes instead of calling loadReply or loadLight directly, so
	 * the page.loadUrl calls run on the UI thread.
	 */
	private static final int WEBVIEW_UPDATE_REPLY = 10017;
	private static final int WEBVIEW_UPDATE_LIGHT_REPLY = 10018;
	private static final int WEBVIEW_UPDATE_MORE_REPLY = 10019;
	
	/**
	 * The WebView inside hupuWebView; every javascript: call that builds the thread is sent to
	 * this view.
	 */
	private WebView page;
	/**
	 * Rebuilt each time a large image popup is opened, and read later by the popup's listeners and
	 * LargeImageDelegate.
	 */
	private WebView image_page;
	private LinearLayout moreBtn;
	private Button moreBtnImg;
	private LinearLayout replyInputBtn;
	private Button firstBtn;
	private Button previousBtn;
	private TextView pageInfo;
	private Button nextBtn;
	private Button lastBtn;
	private LinearLayout firstBtnCon;
	private LinearLayout previousBtnCon;
	private LinearLayout nextBtnCon;
	private LinearLayout lastBtnCon;
	private RelativeLayout moreMenuCon;
	
	private EditText replyInput;
	private Button publish;
	private LinearLayout inputLayout;
	private LinearLayout navigationBar;
	
	/**
	 * The draft text with the quote prefix stripped off; it is saved when the keyboard hides and
	 * put back into the input when it shows again.
	 */
	private String replyContent = "";
	/**
	 * One-based page number; after each fetch it is overwritten with the page number the server
	 * reports.
	 */
	private int pageIndex = 1;
	/**
	 * True while the soft keyboard is treated as open; it is set and cleared by the SOFT_KB_SHOWN
	 * and SOFT_KB_HIDDEN cases and by hideKB.
	 */
	private boolean isActive = false;
	
	private String fid = "";
	private String fname = "";
	private String postId = "";
	private boolean hasRecommend = false;
	/**
	 * quoteHint is the text placed in front of the draft when quoting, and quoteId is the pid of
	 * the quoted reply, which is sent with the publish request.
	 */
	private String quoteHint = "";
	private String quoteId = "";
	/**
	 * The board password; every request sends its MD5 digest, and it is read from the database
	 * only for a logged-in user.
	 */
	private String boardpw = "";
	
	/**
	 * Both lists are replaced by worker threads and read by the handler, so a page fetch changes
	 * what an index passed from the page refers to.
	 */
	private ArrayList<HupuBBSReply> replies;
	private ArrayList<HupuBBSReply> lights;
	
	private HupuBBSMainPost mainPost;
	
	private HupuDatabaseHelper databaseHelper;
	
	private HupuResizeLayout rootLayout;
	
	private HupuHttpConnection httpConnection;

	private Handler handler;
	
	private HupuWebView hupuWebView;
	
	/**
	 * area 0 means the lights list and any other value means the replies list; lightPid is the pid
	 * of the reply being lit, and the handler's SHOW_OPT_HINT case reads both.
	 */
	private int area = 0;
	private String lightPid = "";
	
	/**
	 * Cursors of the next light and reply to push into the page; each successful loadLight or
	 * loadReply call advances its cursor by one.
	 */
	private int loadLightIndex = 0;
	private int loadReplyIndex = 0;
	
	private LinearLayout adBanner;
	/**
	 * skb_Height starts as a 10 px threshold; the first resize that passes it replaces it with the
	 * measured height change.
	 */
	private boolean isFirst = true;
	private int skb_Height = 10;
	private PopupWindow publishLoading;
	private Animation anim;
	private IMochaAdView adView;
	private AdView goAdView;
	
	private boolean needHint = false;
	
	/**
	 * Reply bar heights in dp when collapsed and when expanded; dp2Px converts them to pixels.
	 */
	private int inputLayoutH = 47;
	private int inputLayoutH_expand = 65;
	
	/**
	 * Set when the banner ad is touched, so onPause and onResume leave the WebView timers alone.
	 */
	private boolean clickAd;
	
	private PopupWindow pw;
	
	/**
	 * Maps a pid to its light count as a string, so that replies on the page that also appear
	 * among the lights can be marked.
	 */
	private HashMap<String,String> lightsMap = new HashMap<String,String>();
	
	private int totalPages = 1;
	private int pageSize = Constant.REPLY_NUM;
	
	/**
	 * When true, page 1 redraws the main post before its replies; the page's initLightPost
	 * callback clears it.
	 */
	private boolean needMainPost = true;
	
	/**
	 * Pid of the last reply on the most recently rendered page; seeing the same pid again on the
	 * last page means there is nothing more to load.
	 */
	private String lastReplyId = "";
	
	/**
	 * Compared with totalPages in STOP_LOAD_MORE to choose between scrolling to the first reply
	 * and scrolling to the last reply.
	 */
	private int lastTotalPages = 0;
	
	private boolean hasConnect = false;
	
	private View showLargeCon;
	
	/**
	 * Lets only the first onStart call loadPage, so returning to the activity does not reload the
	 * thread.
	 */
	private boolean canRunning = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_content);

		rootLayout = (HupuResizeLayout) findViewById(R.id.root_layout);

		// The same extras are passed on when a link to another thread opens a new instance of this
		// activity.
		fname = getIntent().getStringExtra("name");
		fid = getIntent().getStringExtra("fid");

        navigationBar = ((LinearLayout)findViewById(R.id.navigationbar));
        navigationBar.addView(HupuSNSNavigationBar.getInstance().getNavigationBar(this, fname, HupuSNSNavigationBar.POST_SCREEN));
		
		hupuWebView = (HupuWebView) findViewById(R.id.reply_list);
		// Pulling past the end calls onLoadMore, which runs LoadMoreDataTask below.
		hupuWebView.setPullLoadEnable(true);
		
		page = hupuWebView.getWebView();

		
		replyInput = (EditText) findViewById(R.id.edit_reply);
		inputLayout = (LinearLayout) findViewById(R.id.reply_input);
		publish = (Button) findViewById(R.id.publish);

		moreMenuCon = (RelativeLayout) findViewById(R.id.more_menu_con);
		moreBtn = (LinearLayout) findViewById(R.id.more_btn);
		
		moreBtnImg = (Button) findViewById(R.id.more_btn_img);
		
		replyInputBtn = (LinearLayout) findViewById(R.id.reply_input_btn);
		
		firstBtn = (Button) findViewById(R.id.first_btn);
		previousBtn = (Button) findViewById(R.id.previous_btn);
		pageInfo = (TextView) findViewById(R.id.page_info);
		nextBtn = (Button) findViewById(R.id.next_btn);
		lastBtn = (Button) findViewById(R.id.last_btn);
		
		firstBtnCon = (LinearLayout) findViewById(R.id.first_btn_con);
		previousBtnCon = (LinearLayout) findViewById(R.id.previous_btn_con);
		nextBtnCon = (LinearLayout) findViewById(R.id.next_btn_con);
		lastBtnCon = (LinearLayout) findViewById(R.id.last_btn_con);
		
		adBanner = hupuWebView.getAdBanner();

		replies = new ArrayList<HupuBBSReply>();
		lights = new ArrayList<HupuBBSReply>();

		httpConnection = HupuHttpConnection.getInstance();
		
		databaseHelper = HupuDatabaseHelper.getInstance(this);
		
		// Without a login, boardpw stays empty and only its digest is sent.
		if (HupuBBSLoginInfo.getInstance().isLogin()) {
			boardpw = databaseHelper.queryForumPwByFid(fid, HupuBBSLoginInfo.getInstance().getUid());
		}
		
		// The handler is created on the main thread, so handleMessage runs there; worker threads
		// and the JavaScript bridge both funnel their view work through it.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Messages that arrive after finish() has been called are dropped.
				if (!HupuBBSPostActivity.this.isFinishing()) {
					switch (msg.what) {
					case SHOW_LOADING:
						showConnectStatus(HupuBBSPostActivity.this, getWindow().getDecorView().findViewById(android.R.id.content), navigationBar);
						break;
					case SHOW_LOGIN_OFF: {
						String hint = msg.getData().getString("hint");
						showToast(hint);
						showLoginOffHint();
						break;
					}
					case SHOW_TOAST:
						showToast(msg.getData().getString("hint"));
						// hasRecommend is set by the recommend thread before it posts this toast,
						// so a successful recommend also leaves the button disabled.
						if (hasRecommend && findViewById(R.id.settings).isEnabled()) {
							findViewById(R.id.settings).setEnabled(false);
							findViewById(R.id.settings).setBackgroundResource(R.drawable.hupu_button_unable);
						}
						break;
					// arg1 carries the area (0 means lights) and arg2 the index into that list, as
					// set by the bridge's copy method.
					case REPLY_COPY:
						try {
							ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							if (msg.arg1 == 0) {
								clip.setPrimaryClip(ClipData.newPlainText(lights.get(msg.arg2).getContent(), lights.get(msg.arg2).getContent()));
							} else {
								clip.setPrimaryClip(ClipData.newPlainText(replies.get(msg.arg2).getContent(), replies.get(msg.arg2).getContent()));
							}
						} catch (NoClassDefFoundError e) {
							android.text.ClipboardManager clip = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							if (msg.arg1 == 0) {
								clip.setText(lights.get(msg.arg2).getContent());
							} else {
								clip.setText(replies.get(msg.arg2).getContent());
							}
						}
						showToast("复制完成");
						break;
					case HIDE_SOFTKB:
						moreMenuCon.setVisibility(View.INVISIBLE);
						if (isActive) {
							hideKB();
						}
						break;
					case REPLY_QUOTE:
						showSoftKB();
						break;
					// hideKB runs first so that replyContent holds the typed text without the
					// quote prefix; for example, with quoteHint "引用3楼\n", the input "引用3楼\nhello"
					// leaves replyContent as "hello" and keeps quoteId.
					case PUBLISH_REPLY:
						hideKB();
						if (replyContent.trim().length() > 0) {
							showPublishLoading(inputLayout);
							startThreadToReply();
						} else {
							showToast("回复内容不能为空");
						}
						break;
					case STOP_LOAD_MORE_HINT:
						hupuWebView.stopLoadMore();
						dismissShowConnect();
						if (needHint) {
							showToast("暂时没有更多回复了");
						}
						break;
					// Sent when the page asks for another reply and none is left; it refreshes the
					// ad banner and enables the page menu again.
					case STOP_LOAD_MORE:
						initAdBanner();
						moreBtn.setEnabled(true);
						moreBtnImg.setEnabled(true);
						hupuWebView.stopLoadMore();
						// If the last page is loaded twice in a row, it scrolls to the last reply;
						// otherwise it scrolls to the first reply. For example, moving from page 4
						// to page 5 of 5 scrolls to the first reply and sets lastTotalPages to 5,
						// so the next load of page 5 scrolls to the end.
						if (pageIndex == totalPages && lastTotalPages == totalPages) {
							hupuWebView.scrollToLastReply();
						} else {
							hupuWebView.scrollToFirstReply();
							if (hasConnect) {
								lastTotalPages = pageIndex;
							}
						}
						
						dismissShowConnect();
						break;
					// Expands the reply bar: the ad and page menu are hidden, and the input is
					// made 70 dp narrower than the screen to leave room for the publish button.
					case SOFT_KB_SHOWN: {
						isActive = true;
						adBanner.setVisibility(View.GONE);
						moreMenuCon.setVisibility(View.INVISIBLE);
						moreBtn.setVisibility(View.GONE);
						replyInputBtn.setVisibility(View.GONE);
						
						inputLayout.setBackgroundResource(R.drawable.reply_bg);
						ViewGroup.LayoutParams expandedLayoutParams = inputLayout.getLayoutParams();
						expandedLayoutParams.height = dp2Px(inputLayoutH_expand);
						inputLayout.setLayoutParams(expandedLayoutParams);
						
						publish.setVisibility(View.VISIBLE);
						replyInput.setVisibility(View.VISIBLE);
						
						ViewGroup.LayoutParams expandedInputParams = replyInput.getLayoutParams();
						expandedInputParams.width = getWindowManager().getDefaultDisplay().getWidth() - dp2Px(70);
						replyInput.setLayoutParams(expandedInputParams);
						
						replyInput.requestFocus();
						
						// Puts the saved draft back behind the quote prefix with the cursor at the
						// end; replyContent is cleared because the input now holds the text.
						if (replyContent != "" || quoteHint != "") {
							replyInput.setText(quoteHint + replyContent);
							replyInput.setSelection((quoteHint + replyContent).length());
							replyContent = "";
						}
						break;
					}
					// contentHeight is in CSS pixels, so multiplying by the scale gives screen
					// pixels; subtracting the view height gives the bottom scroll position, and 80
					// more pixels are added past it.
					case LOAD_PUBLISH_END:
						page.scrollTo(page.getScrollX(), 
								(int) (page.getContentHeight() * page.getScale()) - page.getHeight() + 80);
						break;
					// Works out the draft the same way as hideKB: if the user deleted or changed
					// the quote prefix, the quote is dropped; otherwise the prefix is cut off the
					// saved text.
					case SOFT_KB_HIDDEN: {
						isActive = false;
						moreBtn.setVisibility(View.VISIBLE);
						replyInputBtn.setVisibility(View.VISIBLE);
						
						replyContent = replyInput.getText().toString();
						if (!replyContent.startsWith(quoteHint)) {
							quoteHint = "";
							quoteId = "";
						} else {
							replyContent = replyContent.substring(quoteHint.length());
						}
						
						replyInput.setText("");
						
						inputLayout.setBackgroundResource(R.drawable.reply_bg);
						ViewGroup.LayoutParams collapsedLayoutParams = inputLayout.getLayoutParams();
						collapsedLayoutParams.height = dp2Px(inputLayoutH);
						inputLayout.setLayoutParams(collapsedLayoutParams);
						
						ViewGroup.LayoutParams collapsedInputParams = replyInput.getLayoutParams();
						// A width of 0 collapses the input, which is then hidden along with the
						// publish button.
						collapsedInputParams.width = dp2Px(0);
						replyInput.setLayoutParams(collapsedInputParams);
						
						replyInput.setVisibility(View.INVISIBLE);
						publish.setVisibility(View.GONE);
						break;
					}
					case DISMISS_PUBLISH_STATUS:
						dismissShowPublishLoading();
						break;
					// Swaps the recommend button's label for a loading indicator while the request
					// runs.
					case START_RECOMMEND:
						findViewById(R.id.settings).setEnabled(false);
						((Button) findViewById(R.id.settings)).setText("");
						findViewById(R.id.settings_loading).setVisibility(View.VISIBLE);
						break;
					case STOP_RECOMMEND:
						findViewById(R.id.settings).setEnabled(true);
						((Button) findViewById(R.id.settings)).setText(R.string.recommend);
						findViewById(R.id.settings_loading).setVisibility(View.INVISIBLE);
						break;
					// Sent after a page fetch in append; the cursor is reset so that rendering
					// starts again from the first reply of the new page.
					case UPDATE_REPLY:
						loadReplyIndex = 0;
						loadMoreReply();
						break;
					case UNABLE_MORE_BTN:
						moreBtn.setEnabled(false);
						moreBtnImg.setEnabled(false);
						break;
					case SHOW_PLAYER_ERROR:
						showToast("您需要安装flash播放器才能观看视频.");
						break;
					case ADD_HDT_AD:
						addHdtAd();
						break;
					case ADD_GOOGLE_AD:
						addGoogleAd();
						break;
					case WEBVIEW_UPDATE_REPLY:
						loadReply(loadReplyIndex);
						break;
					case WEBVIEW_UPDATE_LIGHT_REPLY:
						loadLight(loadLightIndex);
						break;
					case WEBVIEW_UPDATE_MORE_REPLY:
						loadMoreReply();
						break;
					case Constant.SHOW_TOAST_NET_INFO:
						showToast(PreferenceStore.getInstance(HupuBBSPostActivity.this)
								.getHintInfo("net_hint_info", ""));
						break;
					// Renders mainPost into the page; it is sent after a fresh post is saved and
					// when a cached post exists at page load.
					case Constant.UPDATE_POST:
						updateContent(page);
						break;
					// Sent after the first reply fetch and by the page's initLightPost callback;
					// it starts rendering the lights, then the replies.
					case Constant.UPDATE_REPLY:
						initPost();
						break;
					case Constant.SHOW_FORUM_PW:
						buildDialog().show();
						break;
					case Constant.SHOW_ERROR: {
						String error_info = msg.getData().getString("text");
						showToast(error_info);
						break;
					}
					// The hint value is the new light count, and 0 counts as failure; the count
					// and the pid saved by the light thread are passed on to lightSuccess.
					case Constant.SHOW_OPT_HINT: {
						int lightResult = msg.getData().getInt("hint");
						showToast(lightResult != 0? "点亮成功" : "点亮失败啦");
						lightSuccess(lightResult, lightPid, area);
						break;
					}
					// Builds the new reply locally from the pid, content and postdate in the
					// bundle. It caches the reply, appends it to replies and renders it at the
					// current reply cursor, which points just past the replies already shown.
					case Constant.SHOW_PUBLISH_REPLY: {
						showToast("回帖成功");
						quoteHint = "";
						quoteId = "";
						replyContent = "";
						Bundle bundle = msg.getData();
						String pid = bundle.getString("pid");
						String content = bundle.getString("content");
						long postDate = bundle.getLong("postdate");
						HupuBBSReply publishReply = new HupuBBSReply(postId, pid, 
								HupuBBSLoginInfo.getInstance().getUname(), 
								HupuBBSLoginInfo.getInstance().getUid(), 
								postDate, content, 0);
						ArrayList<HupuBBSReply> newReply = new ArrayList<HupuBBSReply>();
						newReply.add(publishReply);
						databaseHelper.saveReplies(newReply);
						replies.add(publishReply);
						loadPublish(loadReplyIndex);
						break;
					}
					}
				}
			}

		};

		rootLayout.setOnResizeListener(new OnResizeListener() {
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A shrinking height is read as the keyboard opening; changes involving a zero
				// height, as during the first layout, are ignored. For example, going from 1200 to
				// 700 sets the threshold to 500, after which smaller changes are ignored.
				int what = SOFT_KB_HIDDEN;
				if (h < oldh) {
					what = SOFT_KB_SHOWN;
				}
				if (Math.abs(oldh - h) >= skb_Height) {
					if (h != 0 && oldh != 0) {
						if (isFirst) {
							isFirst = false;
							skb_Height = Math.abs(oldh - h);
						}
						sendMessage(what);
					}
					
				}
			}
		});
		
		hupuWebView.setOnHupuWebViewListener(new HupuWebViewListener() {
			
			@Override
			public void onLoadMore() {
				new LoadMoreDataTask().execute();
			}
		});
		
		// A logged-in user gets the keyboard; otherwise a locked post shows a notice instead of
		// the login prompt.
		replyInputBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (HupuBBSLoginInfo.getInstance().isLogin()) {
					showSoftKB();
				} else {
					if (mainPost != null && mainPost.isLocked()) {
						showToast("本帖已经锁定，暂时不能回复啦!");
					} else {
						showLoginDialog("回复需要登录的呀!");
					}
				}
			}
		});

		publish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessage(PUBLISH_REPLY);
			}
		});
		
		// The tid extra defaults to 0, giving postId "0" when it is missing.
		postId = String.valueOf(getIntent().getLongExtra("tid", 0));
		findViewById(R.id.settings).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (HupuBBSLoginInfo.getInstance().isLogin()) {
					// The recommend request runs off the UI thread, with the spinner shown before
					// it and hidden after it; the result comes back as a SHOW_TOAST message.
					new Thread() {

						@Override
						public void run() {
							sendMessage(START_RECOMMEND);
							boolean result = HupuHttpConnection.getInstance().recommendPost(settings.getApiHostPath(HupuBBSPostActivity.this, "apiHostPath", "www.forum.example") + "recommendthread?boardpw=" + get32MD5Str(boardpw), postId, handler);
							sendMessage(STOP_RECOMMEND);
							Message msg = new Message();
							msg.what = SHOW_TOAST;
							Bundle bundle = new Bundle();
							if (result) {
								hasRecommend = true;
								bundle.putString("hint", "推荐成功!");
							} else {
								bundle.putString("hint", "推荐失败...");
							}
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
						
					}.start();
				} else {
					showLoginDialog("推荐需要登录的呀!");
				}
			}
			
		});
		
		findViewById(R.id.go_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
			}
			
		});
		
		publish.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.hupu_publish_1);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.hupu_publish_0);
				}
				return false;
			}
		});

		// One listener serves both the button and its image; it toggles the page menu and
		// refreshes the "page/total" text.
		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				moreMenuCon.setVisibility(moreMenuCon.getVisibility() == View.VISIBLE? View.INVISIBLE : View.VISIBLE);
				pageInfo.setText(pageIndex + "/" + totalPages);
			}
		};
		
		moreBtn.setOnClickListener(clickListener);
		
		moreBtnImg.setOnClickListener(clickListener);

		// Each paging button only changes pageIndex and calls append, which does the fetch; the
		// server's reply may then correct pageIndex.
		firstBtnCon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				moreMenuCon.setVisibility(View.INVISIBLE);
				if (pageIndex != 1) {
					pageIndex = 1;
					append();
				} else {
					showToast("已经在第一页了");
				}
			}
		});
		
		previousBtnCon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				moreMenuCon.setVisibility(View.INVISIBLE);
				if (pageIndex > 1) {
					pageIndex--;
					append();
				} else {
					showToast("已经在第一页了");
				}
			}
		});
		
		nextBtnCon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				moreMenuCon.setVisibility(View.INVISIBLE);
				if (pageIndex < totalPages) {
					pageIndex++;
					append();
				} else {
					showToast("已经在最后一页了");
				}
			}
		});
		
		lastBtnCon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				moreMenuCon.setVisibility(View.INVISIBLE);
				if (pageIndex != totalPages) {
					pageIndex = totalPages;
					append();
				} else {
					showToast("已经在最后一页了");
				}
			}
		});
		
		// The cached post is read synchronously; it answers the locked check before any network
		// result and is rendered as soon as the page loads.
		mainPost = databaseHelper.queryPostById(postId);
		
	}
	private void showLoginDialog(String hint) {
		// Goes through the handler so that bridge methods, which run off the UI thread, can call
		// it.
		Message msg = new Message();
		msg.what = SHOW_LOGIN_OFF;
		Bundle bundle = new Bundle();
		bundle.putString("hint", hint);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	private void hideKB() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Only acts while the keyboard is open; it saves the draft with the quote prefix removed,
		// or drops the quote if the prefix was changed, before hiding the keyboard.
		if (isActive) {
			isActive = false;
			
			replyContent = replyInput.getText().toString();
			if (!replyContent.startsWith(quoteHint)) {
				quoteHint = "";
				quoteId = "";
			} else {
				replyContent = replyContent.substring(quoteHint.length());
			}
			
			imm.hideSoftInputFromWindow(replyInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// clickAd is reset on every start, so returning from an opened ad restores normal timer
		// pausing.
		clickAd = false;
		if (canRunning) {
			canRunning = false;
			loadPage();
		}
		
	}
	
	private void showPublishLoading(View parent) {
		// A single popup is built once and reused; it is one reply bar high and is shown near the
		// bottom of the screen.
		if (publishLoading == null) {
			View popupView = LayoutInflater.from(this).inflate(R.layout.toast_connect_hint, null);
			publishLoading =
	                new PopupWindow(
	                		popupView, 
	                		LayoutParams.FILL_PARENT,
	                		dp2Px(inputLayoutH));
		}
		publishLoading.showAtLocation(parent, Gravity.CENTER, parent.getLeft(), 
				getWindowManager().getDefaultDisplay().getHeight() - dp2Px(inputLayoutH));
	}
	
	private void dismissShowPublishLoading() {
		// Also called from onStop, so a popup left open by a pending publish is not kept over a
		// stopped window.
		if (publishLoading != null && publishLoading.isShowing()) {
			publishLoading.dismiss();
		}
	}
	@Override
	protected void onStop() {
		dismissShowPublishLoading();
		super.onStop();
	}
	/**
	 * The request reads replyContent, quoteId and the password digest from the worker thread; the
	 * loading popup is always dismissed when the call returns.
	 */
	private void startThreadToReply() {
		new Thread() {

			@Override
			public void run() {
				httpConnection.publishReply(HupuBBSPostActivity.this, 
						handler, 
						settings.getApiHostPath(HupuBBSPostActivity.this, "apiHostPath", "") +"replythread?", 
						postId, replyContent, quoteId, get32MD5Str(boardpw), "1");
				sendMessage(DISMISS_PUBLISH_STATUS);
			}
			
		}.start();
	}
	
	private void startThreadToUpdatePost(final String postId) {
		new Thread() {

			@Override
			public void run() {
				
				// The field is overwritten even when the result is null, so a failed fetch also
				// drops a cached post.
				mainPost = httpConnection.getPost(HupuBBSPostActivity.this, handler, settings.getApiHostPath(HupuBBSPostActivity.this, "apiHostPath", "") +"getthreaddata?type=2&tid=" + postId + "&boardpw=" + get32MD5Str(boardpw));
				
				if (mainPost != null) {
					databaseHelper.savePost(mainPost);
					sendMessage(Constant.UPDATE_POST);
					// Replies are fetched only after the post is saved, and only if the post
					// reports at least one reply.
					if (mainPost.getReplies() > 0) {
						startThreadToUpdateReply(postId);
					}
				}
				
				dismissShowConnect();
			}
			
		}.start();
	}
	
	private void startThreadToUpdateReply(final String postId) {
		
		// Reset on the calling thread before the fetch; the server's value replaces it once the
		// request returns.
		totalPages = 1;
		
		new Thread() {

			@Override
			public void run() {
				ArrayList<ArrayList<HupuBBSReply>> allReplies = httpConnection.getReplies(HupuBBSPostActivity.this, 
						handler, 
						settings.getApiHostPath(HupuBBSPostActivity.this, "apiHostPath", "") +"getthreadreplies?sort=1&tid=" + postId + "&page=" + pageIndex + "&pagecount=" + pageSize + "&boardpw=" + get32MD5Str(boardpw),
						postId);
				
				// Page count and page number are read from the shared parser after the request, so
				// they reflect the parse that getReplies just did.
				totalPages = JsonParser.getInstance().getTotalPages();
				pageIndex = JsonParser.getInstance().getPageIndex();
				hasConnect = true;
				int i = 0;
				//开始读取lightList
				if (allReplies.get(0).size() != 0) {
					
					lights = allReplies.get(0);
					for (i = 0; i < lights.size(); i++) {
						lightsMap.put(lights.get(i).getPid(), String.valueOf(lights.get(i).getLights()));
					}
				} else {
					//第一页没有读取到点亮时舍弃以前的点亮
					if (pageIndex == 1) {
						lights.clear();
						lightsMap.clear();
					}
				}
				
				//得出所有的点亮之后读取分楼列表
				ArrayList<HupuBBSReply> newReplies = allReplies.get(1);
				
				//从lightsMap中查找，pid相同则标记为点亮回帖
				for (i = 0; i < newReplies.size(); i++) {
					if ((lightsMap.get(newReplies.get(i).getPid())) != null) {
						// For example, with lightsMap {"123": "7"}, the reply with pid "123" gets
						// 7 lights and is flagged as a lit reply.
						newReplies.get(i).setLights(Integer.valueOf(lightsMap.get(newReplies.get(i).getPid())));
						newReplies.get(i).setLightPost(true);
					}
				}
				
				replies.clear();
				replies.addAll(newReplies);
				sendMessage(Constant.UPDATE_REPLY);
			}
			
		}.start();
		
	}
	/**
	 * The bridge and the client must be set before the asset loads; the client's onPageFinished is
	 * what starts the post and reply fetches.
	 */
	private void loadPage() {
		
		page.getSettings().setLoadsImagesAutomatically(true);
		page.getSettings().setJavaScriptEnabled(true);
		page.getSettings().setAllowFileAccess(true);
		// The plugin switch differs by API level; SDK 16 and later only accept setPluginState.
		if (Build.VERSION.SDK_INT < 16) {
			page.getSettings().setPluginsEnabled(true);
		} else {
			page.getSettings().setPluginState(PluginState.ON);
		}
		
		page.addJavascriptInterface(new WebViewDelegate(), "reply");
		
		page.setWebViewClient(new PostWebViewClient());
		
		page.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		page.loadUrl("file:///android_asset/post_page.html");
	}

	private void showSoftKB() {
		InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput is called first; showSoftInput is called as well only while the keyboard
		// is not yet marked open.
		imm.toggleSoftInput(0, 0);
		replyInput.clearFocus();
		replyInput.requestFocus();
		if (!isActive) {
			imm.showSoftInput(replyInput, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	private void hideSoftKB() {
		// Goes through the handler because the bridge method that calls it runs off the UI thread.
		sendMessage(HIDE_SOFTKB);
	}
	
	/**
	 * The background step does no work; the task exists so that onPostExecute runs the paging
	 * logic on the UI thread after a pull.
	 */
	private class LoadMoreDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return new String[]{};
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			// On the last page the index stays the same, so a pull fetches the same page again and
			// loadMoreReply can detect that nothing new arrived.
			if (pageIndex < totalPages) {
				pageIndex++;
			}
			append();
			
			super.onPostExecute(result);
		}
	} 
	
	private void append() {
		
		// The enabled state of the page menu button serves as the in-flight flag; the
		// UNABLE_MORE_BTN message disables it until STOP_LOAD_MORE.
		if (moreBtn.isEnabled()) {
			
			// Lets the "no more replies" toast show for fetches started here.
			needHint = true;
			sendMessage(UNABLE_MORE_BTN);
			new Thread() {
				
				@Override
				public void run() {
					ArrayList<ArrayList<HupuBBSReply>> allReplies = httpConnection.getReplies(HupuBBSPostActivity.this, 
							handler, 
							settings.getApiHostPath(HupuBBSPostActivity.this, "apiHostPath", "") +"getthreadreplies?sort=1&tid=" + postId + "&page=" + pageIndex + "&pagecount=" + pageSize + "&boardpw=" + get32MD5Str(boardpw),
							postId);

					totalPages = JsonParser.getInstance().getTotalPages();
					pageIndex = JsonParser.getInstance().getPageIndex();
					
					// Only the replies are replaced; lights from page 1 and lightsMap are kept as
					// they were.
					ArrayList<HupuBBSReply> newReplies = allReplies.get(1);
					replies.clear();
					replies.addAll(newReplies);
					sendMessage(UPDATE_REPLY);
				}
				
			}.start();
			
		}
	}
	
	private void updateContent(WebView webView) {
		
		// Posted to the UI thread because the UPDATE_POST path can be reached from worker threads
		// through the handler.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// The page menu stays disabled until the page finishes its chain of requests and
				// STOP_LOAD_MORE arrives.
				moreBtn.setEnabled(false);
				moreBtnImg.setEnabled(false);
				if (mainPost != null) {
					// Builds the summary line by appending counts and resource labels, skipping
					// zero light and recommend counts; with 0 lights, 12 replies and 3 recommends
					// it is "12" + the reply label + "3" + the recommended label.
					String outlineValue = "";
					if (mainPost.getLights() != 0) {
						outlineValue += mainPost.getLights() + getResources().getString(R.string.light);
					}
					outlineValue += mainPost.getReplies() + getResources().getString(R.string.reply);
					if (mainPost.getRecs() != 0) {
						outlineValue += mainPost.getRecs() + getResources().getString(R.string.recommended);
					}
					
					// Subject, author and content go through toJsString before being embedded in
					// the double-quoted JavaScript call.
					String title = toJsString(mainPost.getSubject());
					String uname = toJsString(mainPost.getUsername());
					String position = mainPost.getDate(mainPost.getPostDate()) + "   楼主";
					String content = toJsString(mainPost.getContent());
					
					webView.loadUrl("javascript:addMainPost(\"" + title + "\",\"" + outlineValue + "\",\"" + uname + "\",\"" + position + "\",\"" + content + "\")");
				}
			}
		});
	}
	
	private void initPost() {
		// Both cursors restart at 0; only the first entry is pushed here, and the page asks for
		// each following one through loadNextLight or loadNextReply.
		loadLightIndex = 0;
		loadReplyIndex = 0;
		if (lights.size() != 0) {
			
			page.loadUrl("javascript:addLightTitle(\"这些回帖亮了\", true)");
			loadLight(loadLightIndex);
			
		} else {
			initMoreMenu();
			page.loadUrl("javascript:addLightTitle(\"\", false)");
			if (replies.size() != 0) {
				page.loadUrl("javascript:addAllTitle(\"\", true)");
				loadReply(loadReplyIndex);
			} else {
				page.loadUrl("javascript:addAllTitle(\"\", false)");
			}
			
		}
	}
	
	private void initMoreMenu() {
		// Hides the ad banner whenever the paging images are refreshed.
		if (adBanner.getVisibility() == View.VISIBLE) {
			adBanner.setVisibility(View.GONE);
		}
		// pageIndex == 1 is checked first, so a single-page thread ends up with all four buttons
		// shown as disabled.
		if (pageIndex == 1) {
			firstBtn.setBackgroundResource(R.drawable.first_page_unable);
			previousBtn.setBackgroundResource(R.drawable.previous_page_unable);
			if (totalPages == 1) {
				nextBtn.setBackgroundResource(R.drawable.next_page_unable);
				lastBtn.setBackgroundResource(R.drawable.last_page_unable);
			} else {
				nextBtn.setBackgroundResource(R.drawable.next_page);
				lastBtn.setBackgroundResource(R.drawable.last_page);
			}
			
		} else if (pageIndex == totalPages) {
			nextBtn.setBackgroundResource(R.drawable.next_page_unable);
			lastBtn.setBackgroundResource(R.drawable.last_page_unable);
			if (totalPages == 1) {
				firstBtn.setBackgroundResource(R.drawable.first_page_unable);
				previousBtn.setBackgroundResource(R.drawable.previous_page_unable);
			} else {
				firstBtn.setBackgroundResource(R.drawable.first_page);
				previousBtn.setBackgroundResource(R.drawable.previous_page);
			}
		} else {
			firstBtn.setBackgroundResource(R.drawable.first_page);
			previousBtn.setBackgroundResource(R.drawable.previous_page);
			nextBtn.setBackgroundResource(R.drawable.next_page);
			lastBtn.setBackgroundResource(R.drawable.last_page);
		}
	}
	
	private void loadMoreReply() {
		initMoreMenu();
		// Acts only when the cursor is still at the start of a page that has replies; later
		// replies come from loadReply through the bridge.
		if (replies.size() > loadReplyIndex) {
			if (pageIndex == 1 && loadReplyIndex == 0) {
				// On page 1, the main post is redrawn first; the page then calls initLightPost,
				// which clears needMainPost and routes the next pass to the replies branch.
				if (needMainPost) {
					updateContent(page);
				}  else {
					if (lights.size() != 0) {
						page.loadUrl("javascript:addAllTitle(\"全部回帖\", true)");
					} else {
						page.loadUrl("javascript:addAllTitle(\"\", true)");
					}
					loadReply(loadReplyIndex);
				}
			} else if (pageIndex != 1 && loadReplyIndex == 0) {
				// Leaving page 1 sets needMainPost again, so coming back to page 1 redraws the
				// main post that clearPost removed.
				needMainPost = true;
				
				String outlineValue = "";
				if (mainPost.getLights() != 0) {
					outlineValue += mainPost.getLights() + getResources().getString(R.string.light);
				}
				outlineValue += mainPost.getReplies() + getResources().getString(R.string.reply);
				if (mainPost.getRecs() != 0) {
					outlineValue += mainPost.getRecs() + getResources().getString(R.string.recommended);
				}
				
				page.loadUrl("javascript:clearPost(\"" + outlineValue + "\")");
				
			}
		}
		
		if (replies.size() > 0) {
			// On the last page, a last pid equal to the one seen before means the fetch returned
			// nothing new, so loading stops with a hint; otherwise the pid is remembered.
			if (pageIndex == totalPages && lastReplyId.equals(replies.get(replies.size() - 1).getPid())) {
				sendMessage(STOP_LOAD_MORE_HINT);
			} else {
				lastReplyId = replies.get(replies.size() - 1).getPid();
			}
		}
	}
	
	private void loadPublish(int i) {
		// The replies header is only added when the new reply is the first entry in the list.
		if (i == 0 && lights.size() != 0) {
			page.loadUrl("javascript:addAllTitle(\"全部回帖\", true)");
		} else if (i == 0) {
			page.loadUrl("javascript:addAllTitle(\"\", true)");
		}
		String uname = toJsString(replies.get(i).getAuthor());
		// The floor counts across pages; for example, on page 3 with a page size of 20, index 5 is
		// floor 46.
		String position = (i + 1 + (pageIndex - 1) * pageSize) + "楼";
		String content = toJsString(replies.get(i).getContent());
		String pid = replies.get(i).getPid();
		page.loadUrl("javascript:loadPublish(\"" + uname + "\",\"" + position + "\",\"" + replies.get(i).getLights() + "\",\"" + content + "\",\"" + i + "\",\"" + pid + "\")");
		loadReplyIndex++;
	}
	
	private void sendMessage(int what) {
		// Sends an empty message with only the code set; cases that need data build their own
		// Message.
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	private synchronized void loadLight(int i) {
		// An index past the end is ignored and the cursor does not move. Lights are numbered by
		// their place in the lights list, not by their floor in the thread.
		if (i < lights.size()) {
			loadLightIndex++;
			String uname = toJsString(lights.get(i).getAuthor());
			String position = (i + 1) + "楼";
			int lightCount = lights.get(i).getLights();
			String content = toJsString(lights.get(i).getContent());
			String pid = lights.get(i).getPid();
			page.loadUrl("javascript:addLightPost(\"" + uname + "\",\"" + position + "\",\"" + lightCount + "\",\"" + content + "\",\"" + i + "\",\"" + pid + "\")");
		}
	}
	
	private synchronized void loadReply(int i) {
		if (i < replies.size()) {
			loadReplyIndex++;
			String uname = toJsString(replies.get(i).getAuthor());
			// For example, on page 2 with a page size of 20, index 0 is floor 21.
			String position = ((pageIndex - 1) * pageSize + i + 1) + "楼";
			String content = toJsString(replies.get(i).getContent());
			String pid = replies.get(i).getPid();
			page.loadUrl("javascript:addAllPost(\"" + uname + "\",\"" + position + "\",\"" + replies.get(i).getLights() + "\",\"" + content + "\",\"" + i + "\",\"" + pid + "\")");
		}
	}
	
	private class PostWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links to forum pages ending in .html open another instance of this activity; the tid
			// is the last path segment before its first dot, cut at the first '_' or else '-', so
			// ".../12345_2.html" gives 12345.
			if (url.startsWith("http://bbs.forum.example/") && url.endsWith(".html")) {
				String[] transit = url.split("\\/");
				String pid = transit[transit.length - 1].split("\\.")[0];
				if (pid.indexOf("_") != -1) {
					pid = pid.split("\\_")[0];
				} else if (pid.indexOf("-") != -1) {
					pid = pid.split("\\-")[0];
				}
				Intent intent = new Intent(HupuBBSPostActivity.this, HupuBBSPostActivity.class);
				try {
					intent.putExtra("tid", Long.parseLong(pid));
				} catch (NumberFormatException e) {
					// not a thread's page, such as a board's: the browser opens it
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				intent.putExtra("name", fname);
				intent.putExtra("fid", fid);
				startActivity(intent);
			} else {
				Uri uri = Uri.parse(url);      
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);      
				startActivity(intent);   
			}
			// Returning true means the WebView never navigates away from the bundled thread page.
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The fetch starts on a new thread; a cached post, if there is one, is rendered right
			// away without waiting for the network.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					sendMessage(SHOW_LOADING);
					startThreadToUpdatePost(postId);
					if (mainPost != null) {
						sendMessage(Constant.UPDATE_POST);
					}
				}
			}).start();
		}
	}
	
	/**
	 * 根据广告状态初始化广告栏
	 */
	private void initAdBanner() {
		// The ad status comes from the shared parser's last result: 0 removes and destroys both
		// banners, 1 adds the iMocha banner once, and 2 adds the Google banner once.
		switch (JsonParser.getInstance().getAdStatus()) {
		case 0:
			adBanner.removeAllViews();
			if (adView != null) {
				adView.destroy();
				adView = null;
			}
			if (goAdView != null) {
				goAdView.destroy();
				goAdView = null;
			}
			break;
		case 1:
			if (adView == null) {
				adBanner.removeAllViews();
				sendMessage(ADD_HDT_AD);
			}
			break;
		case 2:
			if (goAdView == null) {
				adBanner.removeAllViews();
				sendMessage(ADD_GOOGLE_AD);
			}
			break;
		}
		
	}
	
	/**
	 * 添加海豚贴广告
	 */
	private void addHdtAd() {
		// The banner refreshes by itself; its listener only logs events.
		adView = new IMochaAdView(this);
		adView.setTestMode(false);
    	adView.setRefresh(true);
    	adView.setIMochaAdListener(new IMochaAdListener(){
			@Override
			public void onEvent(IMochaAd ad, IMochaEventCode code) {
				Log.i("iMocha", code.getValue());
				if (code == IMochaEventCode.adWillDisplay) {
					@SuppressWarnings("unused")
					int height = adBanner.getHeight();
				}
			}
		});
    	adView.setIconId(new int[]{R.drawable.imocha_icon0, R.drawable.imocha_icon1,
				R.drawable.imocha_icon2, R.drawable.imocha_icon3,
				R.drawable.imocha_icon4, R.drawable.imocha_icon5,
				R.drawable.imocha_icon6, R.drawable.imocha_icon7});
    	// Returning false lets the ad still handle the touch; the flag only changes how onPause
    	// and onResume treat WebView timers.
    	adView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clickAd = true;
				return false;
			}
		});
    	adBanner.addView(adView);
    	adView.downloadAd();
	}
	
	/**
	 * 添加Google广告
	 */
	private void addGoogleAd() {
		// The banner is added to the strip before the request, so it takes its place when the ad
		// loads.
		goAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
    	adBanner.addView(goAdView);
    	AdRequest adRequest = new AdRequest();
    	goAdView.loadAd(adRequest);
	}
	
	@Override
	protected void onDestroy() {
		// Ad views still held at this point are destroyed before the activity goes away.
		if (adView != null) {
			adView.destroy();
		}
		if (goAdView != null) {
			goAdView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Exposed to the page's JavaScript as "reply"; WebView calls these methods on its own bridge
	 * thread, so most of them only set fields or post handler messages.
	 */
	private class WebViewDelegate {
		
		public WebViewDelegate() {}
		
		public void debug(String debugInfo) {
        	Log.d("debugInfo", debugInfo);
			// The started thread does nothing; only the log line has an effect.
			new Thread() {
				
				@Override
				public void run() {
				}
				
			}.start();
        }
		
		public void hideSoftKB() {
			HupuBBSPostActivity.this.hideSoftKB();
		}
		
		public void initLightPost() {
			// The page calls this after the main post is drawn; clearing needMainPost makes the
			// page-1 branch of loadMoreReply go straight to the replies.
			needMainPost = false;
			sendMessage(Constant.UPDATE_REPLY);
		}
		
		public void loadNextLight() {
			// Chains the rendering: the next light is sent while any remain, after which the first
			// reply is requested if there is one.
			if (loadLightIndex < lights.size()) {
				sendMessage(WEBVIEW_UPDATE_LIGHT_REPLY);
			} else if (replies.size() > loadReplyIndex) {
				sendMessage(WEBVIEW_UPDATE_MORE_REPLY);
			}
		}
        
        public void loadNextReply() {
			// When the reply cursor reaches the end, STOP_LOAD_MORE ends the chain and restores
			// the page menu.
			if (loadReplyIndex < replies.size()) {
				sendMessage(WEBVIEW_UPDATE_REPLY);
			} else {
				sendMessage(STOP_LOAD_MORE);
			}
        }
        
        public void copy(int position, int area) {
			// position indexes the list selected by area, as in the handler's REPLY_COPY case.
			Message msg = new Message();
			msg.what = REPLY_COPY;
			msg.arg1 = area;
			msg.arg2 = position;
			handler.sendMessage(msg);
        }
        
        public void quote(int position, int area) {
        	if (HupuBBSLoginInfo.getInstance().isLogin()) {
        		if (area == 0) {
        			quoteId = lights.get(position).getPid();
        		} else {
        			quoteId = replies.get(position).getPid();
        		}
        		// Lights are numbered by their place in the lights list, and replies by their
        		// floor in the thread; for example, reply position 4 on page 2 with a page size of
        		// 20 gives floor 25.
        		quoteHint = "引用" +( area == 0? position + 1 :
        			position + 1 + pageSize * (pageIndex - 1)) + "楼\n";
        		sendMessage(REPLY_QUOTE);
        	} else {
        		showLoginDialog("回复需要登录的呀!");
        	}
        }
        
        public void light(final int position, final int area) {
        	if (HupuBBSLoginInfo.getInstance().isLogin()) {
        		new Thread() {

                	@Override
                	public void run() {
                		// area and lightPid are set before the request because the handler's
                		// SHOW_OPT_HINT case reads them once the result arrives.
                		HupuBBSPostActivity.this.area = area;
            			if (area == 0) {
                			lightPid = lights.get(position).getPid();
                		} else {
                			lightPid = replies.get(position).getPid();
                		}
        				httpConnection.lightReply(HupuBBSPostActivity.this, 
        						handler, 
        						settings.getApiHostPath(HupuBBSPostActivity.this, "apiHostPath", "") +  "setbbslights?fid=" + fid + "&tid=" + postId + "&pid=" + lightPid);
	            	}
            	}.start();
        	} else {
        		showLoginDialog("点亮操作需要登录的呀!");
        	}
        }
        
        /** 回帖加载后调用 */
        public void loadPublishEnd() {
        	// Called by the page after a newly published reply is drawn, to scroll to the bottom.
        	sendMessage(LOAD_PUBLISH_END);
        }
        
        /** 显示大图片 **/
        public void showLargeImage(String url) {
        	// The popup is anchored to the thread's WebView.
        	HupuBBSPostActivity.this.showLargeImage(url, page);
        }
        
        public void showVideo(String url) {
        	// Playback starts only when the player check passes; otherwise the check has already
        	// queued an error toast.
        	if (checkPlayer()) {
        		HupuBBSPostActivity.this.showVideo(url);
        	}
        }
	}
	
	private void lightSuccess(int light, String pid, int area) {
		// Only the replies list is searched; the matching reply gets the new count and is saved.
		// The page is then told the result either way, including a count of 0 on failure.
		for (int i = 0; i < replies.size(); i++) {
			if (replies.get(i).getPid().equals(pid)) {
				ArrayList<HupuBBSReply> newReply = new ArrayList<HupuBBSReply>();
				HupuBBSReply reply = replies.get(i);
				reply.setLights(light);
				newReply.add(reply);
				databaseHelper.saveReplies(newReply);
				break;
			}
		}
		page.loadUrl("javascript:lightSuccess(" + light + ",\"" + pid + "\"," + area + ")");
	}
	
	private Dialog buildDialog() {
		// The password field is read when the user confirms; it is trimmed, saved for this board
		// and user, and the post is fetched again with the new password.
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.forum_pw_dialog, null);
		final EditText edit_text = (EditText) textEntryView.findViewById(R.id.board_pw);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(fname);
		builder.setView(textEntryView);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				boardpw = edit_text.getText().toString().trim();
				databaseHelper.saveForumPwd(fid, boardpw, HupuBBSLoginInfo.getInstance().getUid());
				sendMessage(SHOW_LOADING);
				startThreadToUpdatePost(postId);
			}
			
		});
		CheckBox cb = (CheckBox) textEntryView.findViewById(R.id.show_pw);
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox switches the field between visible and masked password input.
				if (isChecked) {
					edit_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					edit_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		builder.setNegativeButton("取消", null);
		return builder.create();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
        // WebView's onPause is looked up by reflection, so platforms without it skip the call.
        // pauseTimers stops timers for every WebView in the process, so it is skipped after an ad
        // was clicked.
        callHiddenWebViewMethod("onPause");
        if (!clickAd) {
        	page.pauseTimers();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Mirrors onPause: timers resume only if they were paused there.
        callHiddenWebViewMethod("onResume");
        if (!clickAd) {
        	page.resumeTimers();
        }
	}
	
	
	private void callHiddenWebViewMethod(String name){
        if(page != null){
            try {
                // The method is looked up by name with no arguments; a missing or failing method
                // is silently ignored.
                Method method = WebView.class.getMethod(name);
                method.invoke(page);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
	
	private boolean checkPlayer() {
		boolean isInstalled = false;
		// Scans every installed package for the flash player's package name; if it is not found,
		// the error toast is queued and false is returned.
		List<PackageInfo> infoList = getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
		PackageInfo flashInfo = null;
		for (PackageInfo info : infoList) {
			if ("com.adobe.flashplayer".equals(info.packageName)) {
				isInstalled = true;
				flashInfo = info;
			}
		}
		if (flashInfo == null) {
			isInstalled = false;
			sendMessage(SHOW_PLAYER_ERROR);
		} 
		return isInstalled;
	}
	
	@Override
	public void finish() {
		// While the large image popup is showing, finish only dismisses it, so going back closes
		// the image before the thread.
		if (pw != null && pw.isShowing()) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					pw.dismiss();
					pw = null;
				}
			});
		} else {
			super.finish();
		}
	}
	
	private void showVideo(String data) {
		// The stream address is passed to the player activity under the "VIDEO_URL" extra.
		Intent intent = new Intent(this, HupuBBSVideoPlayer.class);
		intent.putExtra("VIDEO_URL", data);
		startActivity(intent);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void showLargeImage(final String st_url, ViewGroup parent) {
		// Builds a full-screen popup with its own WebView. Once the image page loads, it gets the
		// image address and the screen size in scaled units, then reports the fitted size back
		// through the "image" bridge. A tap that is not a drag closes the popup.
		if (anim == null) {
			anim = AnimationUtils.loadAnimation(this, R.anim.zoom);
		}
		View popupView = LayoutInflater.from(this).inflate(R.layout.large_image, null);
        pw = new PopupWindow(
        		popupView, 
        		LayoutParams.FILL_PARENT, 
        		LayoutParams.FILL_PARENT);
        
        popupView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (pw != null) {
					pw.dismiss();
					pw = null;
				}
			}
		});
        image_page = (WebView) popupView.findViewById(R.id.large_image_page);
        image_page.getSettings().setLoadsImagesAutomatically(true);
		image_page.getSettings().setJavaScriptEnabled(true);
		image_page.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT < 16) {
			image_page.getSettings().setPluginsEnabled(true);
		} else {
			image_page.getSettings().setPluginState(PluginState.ON);
		}
		image_page.setScrollbarFadingEnabled(true);
		
		final LargeImageDelegate largeImageDelegate = new LargeImageDelegate();
		
		image_page.addJavascriptInterface(largeImageDelegate, "image");
		image_page.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		//页面加载完成后按屏幕尺寸初始化图片
		image_page.setWebViewClient(new WebViewClient() {
			private DisplayMetrics dm = getDisplayMetrics();
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				image_page.post(new Runnable() {
					
					@Override
					public void run() {
						// The screen size is passed in scaled units; for example, 720 by 1280
						// pixels at a scaledDensity of 2 gives 360 by 640.
						float w = dm.widthPixels / dm.scaledDensity;
						float h = dm.heightPixels / dm.scaledDensity;
						image_page.loadUrl("javascript:initImage(\"" + toJsString(st_url) + "\", " + w + ", " + h +")");
					}
				});
			}
		});
		image_page.setOnTouchListener(new OnTouchListener() {
			
			// Records whether the finger moved, so that ACTION_UP closes the popup only for a tap;
			// the flag is reset on every ACTION_UP.
			private boolean hasMove = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE: {
					hasMove = true;
					break;
				}
				case MotionEvent.ACTION_UP: {
					if (!hasMove) {
						if (pw != null) {
							pw.dismiss();
							pw = null;
						}
					}
					hasMove = false;
				}
				default: {
					break;
				}
				}
				return false;
			}
		});
		image_page.loadUrl("file:///android_asset/large_image.html");
		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);
		
		Button showLarge = (Button) popupView.findViewById(R.id.show_large);
		showLargeCon = popupView.findViewById(R.id.show_large_con);
		showLarge.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DisplayMetrics dm = getDisplayMetrics();
				ViewGroup.LayoutParams lp = image_page.getLayoutParams();
				// Shows the image at its source size, capped at the screen; for example, a 500 px
				// wide source on a 720 px screen gets width 500, and a 900 px wide source fills
				// the width.
				if (largeImageDelegate.src_w < dm.widthPixels) {
					lp.width = largeImageDelegate.src_w;
				} else {
					lp.width = LayoutParams.FILL_PARENT;
				}
				if (largeImageDelegate.src_h < dm.heightPixels) {
					lp.height = largeImageDelegate.src_h;
				} else {
					lp.height = LayoutParams.FILL_PARENT;
				}
				image_page.setLayoutParams(lp);
				image_page.loadUrl("javascript:restoreImg()");
				showLargeCon.setVisibility(View.GONE);
			}
		});
		
	}
	
	private class LargeImageDelegate {
		/**
		 * The image's source size in pixels, reported by the page through show and read by the
		 * "show large" button.
		 */
		private int src_h;
		private int src_w;
		@SuppressWarnings("unused")
		public void show(final float width, final float height, final float src_w, final float src_h) {
			// the page calls this on a bridge thread, so the views change on the UI thread
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DisplayMetrics dm = getDisplayMetrics();
					ViewGroup.LayoutParams lp = image_page.getLayoutParams();
					// The page reports sizes in scaled units, so they are multiplied back by
					// scaledDensity to get pixels.
					lp.width = (int) (width * dm.scaledDensity);
					lp.height = (int) (height * dm.scaledDensity);
					LargeImageDelegate.this.src_w = (int) (src_w * dm.scaledDensity);
					LargeImageDelegate.this.src_h = (int) (src_h * dm.scaledDensity);
					// The "show large" control appears only when the source is at least as wide or
					// as tall as the screen.
					if (LargeImageDelegate.this.src_w >= dm.widthPixels || LargeImageDelegate.this.src_h >= dm.heightPixels) {
						showLargeCon.setVisibility(View.VISIBLE);
					}
					
					image_page.setLayoutParams(lp);
					image_page.setVisibility(View.VISIBLE);
					image_page.startAnimation(anim);
				}
			});
		}
		
		public void debug(String debugInfo) {
			Log.d("debugInfo", debugInfo);
		}
	}
	
	private DisplayMetrics getDisplayMetrics() {
		// Reads the metrics of the default display each time it is called, so a rotation is picked
		// up.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	
	private int dp2Px(int dp) {
		/**
		 *  px = dp * dm.density
		 */
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel; for example, 47 dp at a density of 1.5 is 70.5 +
		// 0.5, giving 71 px.
		return (int) (dp * scale + 0.5f);
	}
}
