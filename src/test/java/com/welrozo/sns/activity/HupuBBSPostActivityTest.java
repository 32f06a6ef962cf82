/*
 * Robolectric tests for the thread screen, whose content is drawn by a WebView. PostPage wraps
 * that WebView, and the RecordingWebView shadow records the script calls the activity makes, so
 * page.main, page.lights, page.replies and page.calls reflect what was pushed to the page. open
 * builds the screen and waits for the first load, settle drains later calls, and page.reply plays
 * a call from the page back into the activity. The activity and page fields are replaced on every
 * open, so a test that opens a second thread works only with the new one.
 */
package com.welrozo.sns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.ads.AdView;
import com.hdtmobile.imocha.IMochaAdView;
import com.welrozo.sns.PostPage;
import com.welrozo.sns.R;
import com.welrozo.sns.TestSupport;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.ui.component.HupuResizeLayout;
import com.welrozo.sns.ui.component.HupuResizeLayout.OnResizeListener;
import com.welrozo.sns.ui.component.HupuWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostPage.RecordingWebView.class)
public class HupuBBSPostActivityTest {
	@Rule
	public final TestSupport.ServerRule serverRule = new TestSupport.ServerRule();
	private HupuBBSPostActivity activity;
	private PostPage page;


	/** Opens a thread as the forum's row does, and lets the page load. */
	private void open(long tid, String name, String fid) throws Exception {
		// The extras match what a board row sends: tid as a long, plus name and fid strings.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HupuBBSPostActivity.class);
		intent.putExtra("tid", tid);
		intent.putExtra("name", name);
		intent.putExtra("fid", fid);
		activity = Robolectric.buildActivity(HupuBBSPostActivity.class, intent).setup().get();
		page = new PostPage(((HupuWebView) activity.findViewById(R.id.reply_list)).getWebView());
		page.load();
	}

	private void tap(int id) throws Exception {
		activity.findViewById(id).performClick();
		page.settle();
	}

	private static String position(List<String> reply) {
		// Index 1 of each recorded reply holds its floor label, such as "1楼".
		return reply.get(1);
	}

	/** The soft keyboard opens or closes: the root layout hears that its height changed. */
	private void keyboard(boolean show) throws Exception {
		resize(show);
		page.settle();
	}

	private void resize(boolean keyboardShown) {
		// The layout's private listener is read by reflection and called directly. The second and
		// fourth arguments swap 400 and 700, so a shown keyboard reads as the height shrinking.
		HupuResizeLayout root = (HupuResizeLayout) activity.findViewById(R.id.root_layout);
		OnResizeListener listener = ReflectionHelpers.getField(root, "mListener");
		listener.OnResize(480, keyboardShown ? 400 : 700, 480, keyboardShown ? 700 : 400);
	}

	/** Publish hides the keyboard at once, before the server answers. */
	private void publishAndCloseTheKeyboard() throws Exception {
		// The keyboard is closed right after the click, with no settle in between, so it closes
		// before the server's answer arrives.
		activity.findViewById(R.id.publish).performClick();
		resize(false);
		page.settle();
	}

	@Test
	public void aThreadShowsItsPostLitRepliesAndPagesOfReplies() throws Exception {
		open(5001, "NBA", "11");
		assertEquals("【集锦】湖人vs勇士", page.main.get(0));
		assertEquals("4亮 45回复 ", page.main.get(1));
		assertEquals("球迷小王", page.main.get(2));
		// The main post's rows are title, counts, author, and a time line ending in "   楼主".
		assertTrue(page.main.get(3).endsWith("   楼主"));
		assertEquals("这些回帖亮了", page.lightsTitle);
		assertEquals(4, page.lights.size());
		// For lit replies, index 2 is the light count and index 3 is the content.
		assertEquals("12", page.lights.get(0).get(2));
		assertTrue(page.lights.get(0).get(3).contains("第10条回复"));
		assertEquals("全部回帖", page.repliesTitle);
		// 20 replies fit on a page, so 45 replies make 3 pages of 20, 20 and 5. That gives "1/3"
		// and a last page ending at 45楼.
		assertEquals(20, page.replies.size());
		assertEquals("1楼", position(page.replies.get(0)));
		assertEquals("20楼", position(page.replies.get(19)));

		tap(R.id.more_btn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.more_menu_con).getVisibility());
		assertEquals("1/3", ((TextView) activity.findViewById(R.id.page_info)).getText().toString());
		tap(R.id.first_btn_con);
		// Going to the first page while already on it only shows a toast.
		assertTrue(TestSupport.toasts().contains("已经在第一页了"));
		tap(R.id.next_btn_con);
		assertEquals("21楼", position(page.replies.get(0)));
		// Changing page clears the old replies through clearPost before the new ones are drawn.
		assertTrue(page.calls.contains("clearPost"));
		tap(R.id.last_btn_con);
		assertEquals(5, page.replies.size());
		assertEquals("45楼", position(page.replies.get(4)));
		tap(R.id.next_btn_con);
		assertTrue(TestSupport.toasts().contains("已经在最后一页了"));
		tap(R.id.previous_btn_con);
		assertEquals("21楼", position(page.replies.get(0)));
		tap(R.id.first_btn_con);
		// Coming back to page 1 draws the main post again.
		assertEquals("【集锦】湖人vs勇士", page.main.get(0));
		assertEquals("1楼", position(page.replies.get(0)));

		// pulling up at the bottom of the page loads the next page
		HupuWebView view = (HupuWebView) activity.findViewById(R.id.reply_list);
		long t = SystemClock.uptimeMillis();
		// Pulls up from 600 to 300. Measuring and laying out at each move gives the view a size,
		// so reaching the bottom can be detected.
		float[] ys = { 600, 500, 400, 300 };
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			view.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 480, 700);
		}
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, ys[3], 0));
		page.settle();
		// The first reply is now 21楼, which shows that page two loaded.
		assertEquals("21楼", position(page.replies.get(0)));
	}

	@Test
	public void aReplyIsPublishedAndShownAtTheEndAlsoWithAQuote() throws Exception {
		TestSupport.login("篮板王", "abc123");
		open(5003, "NBA", "11");
		assertEquals(3, page.replies.size());

		tap(R.id.reply_input_btn);
		// The publish button shows only once the keyboard is reported open.
		keyboard(true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.publish).getVisibility());
		tap(R.id.publish);
		// An empty reply is rejected locally with a toast.
		assertTrue(TestSupport.toasts().contains("回复内容不能为空"));

		keyboard(false);
		tap(R.id.reply_input_btn);
		keyboard(true);
		((EditText) activity.findViewById(R.id.edit_reply)).setText("好球!\n漂亮");
		publishAndCloseTheKeyboard();
		TestSupport.waitFor(() -> TestSupport.toasts().contains("回帖成功"));
		page.settle();
		assertEquals(4, page.replies.size());
		assertEquals("4楼", position(page.replies.get(3)));
		assertEquals("篮板王", page.replies.get(3).get(0));
		// The newline typed in the reply is shown as <br>.
		assertEquals("好球!<br>漂亮", page.replies.get(3).get(3));
		assertTrue(page.calls.contains("loadPublish"));

		// Plays the page's "quote" call back into the activity. This fills the input with a quote
		// header.
		page.reply("quote", 0, 1);
		page.settle();
		keyboard(true);
		EditText input = (EditText) activity.findViewById(R.id.edit_reply);
		assertTrue(input.getText().toString().startsWith("引用1楼\n"));
		input.append("同意");
		publishAndCloseTheKeyboard();
		TestSupport.waitFor(() -> page.replies.size() == 5);
		// The published reply wraps the quoted author and text in a blockquote, followed by the
		// new text.
		assertEquals("<blockquote>引用 球迷小王: <p>同意楼上0</p></blockquote>同意", page.replies.get(4).get(3));
	}

	@Test
	public void namesAndRepliesShowQuotesBackslashesPercentsAndLineBreaksAsWritten() throws Exception {
		// Double quotes, a backslash, a percent sign and a newline must reach the page unchanged
		// in both the name and the content.
		String content = "<p>他说\"这球\\进了\"，命中率100%</p>\n<p>'第二行'</p>";
		// The test server's maps are changed by reflection before the thread is opened. Threads
		// are keyed by a long tid and users by a string uid.
		Object topic = ((Map<?, ?>) ReflectionHelpers.getField(serverRule.server, "threads")).get(5003L);
		ReflectionHelpers.setField(((List<?>) ReflectionHelpers.getField(topic, "replies")).get(0), "content", content);
		Object user = ((Map<?, ?>) ReflectionHelpers.getField(serverRule.server, "users")).get("1001");
		ReflectionHelpers.setField(user, "name", "球迷\"小王\"");
		open(5003, "NBA", "11");
		assertEquals(3, page.replies.size());
		assertEquals("球迷\"小王\"", page.replies.get(0).get(0));
		assertEquals(content, page.replies.get(0).get(3));
	}

	@Test
	public void aLinkToAThreadOpensItAndAnyOtherPageTheBrowser() throws Exception {
		open(5003, "NBA", "11");
		WebView web = ((HupuWebView) activity.findViewById(R.id.reply_list)).getWebView();
		// Link handling is called directly. A link ending in a number and .html opens that thread
		// by tid, and any other link goes to a VIEW Intent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://bbs.forum.example/5001.html");
		assertEquals(5001L, shadowOf(activity).getNextStartedActivity().getLongExtra("tid", 0));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://bbs.forum.example/nba.html");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://bbs.forum.example/nba.html", browser.getDataString());
	}

	@Test
	public void replyingNeedsLoginAndALockedThreadSaysSo() throws Exception {
		open(5003, "NBA", "11");
		tap(R.id.reply_input_btn);
		// While logged out, asking to reply shows a toast and opens the login screen.
		assertTrue(TestSupport.toasts().contains("回复需要登录的呀!"));
		assertEquals(HupuBBSLoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		open(5002, "NBA", "11");
		tap(R.id.reply_input_btn);
		// Thread 5002 is locked, so replying only shows a toast.
		assertTrue(TestSupport.toasts().contains("本帖已经锁定，暂时不能回复啦!"));
	}

	@Test
	public void lightingCopyingAndRecommending() throws Exception {
		TestSupport.login("路人甲", "pass3");
		open(5001, "NBA", "11");
		page.reply("light", 1, 1);
		TestSupport.waitFor(() -> TestSupport.toasts().contains("点亮成功"));
		page.settle();
		// After the first light, reply 1's count at index 2 becomes "1". A second light by the
		// same user fails.
		assertEquals("1", page.replies.get(1).get(2));
		page.reply("light", 1, 1);
		TestSupport.waitFor(() -> TestSupport.toasts().contains("点亮失败啦"));

		page.reply("copy", 2, 0);
		page.settle();
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts lit reply 2's content (index 3) on the clipboard.
		assertEquals(page.lights.get(2).get(3), clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(TestSupport.toasts().contains("复制完成"));

		View recommend = activity.findViewById(R.id.settings);
		assertEquals("推荐", ((TextView) recommend).getText().toString());
		recommend.performClick();
		TestSupport.waitFor(() -> TestSupport.toasts().contains("推荐成功!"));
		// The recommend button is disabled after success, so it cannot be clicked twice.
		assertFalse(recommend.isEnabled());
	}

	@Test
	public void anImageOpensTheLargeImageAndAVideoNeedsTheFlashPlayer() throws Exception {
		open(5001, "NBA", "11");
		page.reply("showLargeImage", "http://localhost:18080/img/highlight.png");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		final WebView image = (WebView) popup.getContentView().findViewById(R.id.large_image_page);
		// The large image opens in a popup whose WebView loads a bundled page. When that page
		// finishes, the activity calls initImage with the image URL.
		assertEquals("file:///android_asset/large_image.html", shadowOf(image).getLastLoadedUrl());
		shadowOf(image).getWebViewClient().onPageFinished(image, "file:///android_asset/large_image.html");
		TestSupport.waitFor(() -> shadowOf(image).getLastLoadedUrl()
				.startsWith("javascript:initImage(\"http://localhost:18080/img/highlight.png\", "));
		// the page tells the image's size on its bridge thread
		final Object bridge = shadowOf(image).getJavascriptInterface("image");
		// The bridge's show method is found by reflection and made accessible, because its class
		// is not known to the test.
		final Method show = bridge.getClass().getMethod("show", float.class, float.class, float.class, float.class);
		show.setAccessible(true);
		final List<Throwable> errors = new ArrayList<Throwable>();
		// Calls the bridge from a separate thread, as the page would. Exceptions are collected
		// because a failure on that thread would not fail the test by itself.
		Thread thread = new Thread(() -> {
			try {
				show.invoke(bridge, 160f, 120f, 320f, 240f);
			} catch (Exception e) {
				errors.add(e);
			}
		});
		thread.start();
		thread.join();
		// Runs whatever the bridge posted to the main thread before the image's visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), errors);
		assertEquals(View.VISIBLE, image.getVisibility());

		page.reply("showVideo", "http://localhost:18080/video/highlight.swf");
		page.settle();
		// Without the player package installed, a video only shows a toast.
		assertTrue(TestSupport.toasts().contains("您需要安装flash播放器才能观看视频."));

		// Installing a package under the name the check looks for makes the next video start the
		// player with VIDEO_URL.
		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.adobe.flashplayer";
		shadowOf(activity.getPackageManager()).installPackage(flash);
		page.reply("showVideo", "http://localhost:18080/video/highlight.swf");
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(HupuBBSVideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals("http://localhost:18080/video/highlight.swf", video.getStringExtra("VIDEO_URL"));
		HupuBBSVideoPlayer player = Robolectric.buildActivity(HupuBBSVideoPlayer.class, video).setup().get();
		final WebView videoPage = (WebView) player.findViewById(R.id.video_con);
		// The player loads its bundled page, and once that page finishes it calls initVideo with
		// the URL.
		assertEquals("file:///android_asset/video.html", shadowOf(videoPage).getLastLoadedUrl());
		shadowOf(videoPage).getWebViewClient().onPageFinished(videoPage, "file:///android_asset/video.html");
		TestSupport.waitFor(() -> shadowOf(videoPage).getLastLoadedUrl()
				.startsWith("javascript:initVideo(\"http://localhost:18080/video/highlight.swf\", "));
	}

	@Test
	public void theAdBannerFollowsTheBoardsAdStatus() throws Exception {
		// The banner depends on the board: fid 11 gets one ad view class, fid 12 the other, and
		// fid 134 gets none.
		open(5003, "NBA", "11");
		LinearLayout banner = ((HupuWebView) activity.findViewById(R.id.reply_list)).getAdBanner();
		assertTrue(banner.getChildAt(0) instanceof IMochaAdView);
		open(6001, "CBA", "12");
		banner = ((HupuWebView) activity.findViewById(R.id.reply_list)).getAdBanner();
		assertTrue(banner.getChildAt(0) instanceof AdView);
		open(3782503, "意见反馈", "134");
		banner = ((HupuWebView) activity.findViewById(R.id.reply_list)).getAdBanner();
		assertEquals(0, banner.getChildCount());
		// Nothing in this test logs in, so these banners are the ones a logged-out user sees.
		assertFalse(HupuBBSLoginInfo.getInstance().isLogin());
	}
}
