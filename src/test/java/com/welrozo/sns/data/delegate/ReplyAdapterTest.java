/*
 * Builds a ReplyAdapter from a main post and reply lists that JsonParser parses out of literal
 * JSON, then reads each row's views to check the layout. Rows come in a fixed order: the main
 * post, the lit-replies title, the lit replies, the all-replies title, then all replies. That
 * gives six rows here for one lit reply and two ordinary replies. The main post's HTML goes into a
 * WebView and is read back through the shadow's last loadData call.
 */
package com.welrozo.sns.data.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.TestSupport;
import com.welrozo.sns.data.handler.JsonParser;
import com.welrozo.sns.data.model.HupuBBSMainPost;
import com.welrozo.sns.data.model.HupuBBSReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReplyAdapterTest {

	/**
	 * Returns the text of the TextView with the given id inside a row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** What a WebView reads from loadData: base64 decoded, else the text of a data: URL, which a # ends. */
	private static String page(WebView view) {
		ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
		if ("base64".equals(data.encoding)) {
			return new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8);
		}
		// The content checked below contains "#1", so the full body assertion can only pass
		// through the base64 branch.
		return data.data.split("#")[0];
	}

	@Test
	public void aThreadBecomesRowsOfThePostTheLitRepliesAndAllReplies() throws Exception {
		TestSupport.reset();
		// The parser sends any error messages to this handler on the main looper; none are read
		// here.
		Handler handler = new Handler(Looper.getMainLooper());
		HupuBBSMainPost post = JsonParser.getInstance().parseToMainPost(handler, "{\"result\":{\"tid\":\"5001\",\"fid\":\"11\","
				+ "\"subject\":\"湖人vs勇士\",\"postdate\":1765000000,\"lastpost\":1765000060,\"lastposter\":\"篮板王\","
				+ "\"username\":\"球迷小王\",\"uid\":\"1001\",\"replies\":2,\"content\":\"<p>集锦 #1 命中率100%</p>\",\"locked\":0,\"digest\":0,"
				+ "\"lights\":1,\"recs\":3,\"boardname\":\"NBA\",\"boardurl\":\"b\",\"url\":\"u\"}}");
		// Returns two lists, lit replies at index 0 and all replies at index 1, each tagged with
		// thread id 5001.
		ArrayList<ArrayList<HupuBBSReply>> all = JsonParser.getInstance().parseToReplies(handler, "{\"result\":{\"data\":{"
				+ "\"lightReplies\":[{\"pid\":\"2\",\"author\":\"路人甲\",\"authorid\":\"1003\",\"postdate\":5,\"content\":\"好\",\"light\":4}],"
				+ "\"replies\":[{\"pid\":\"1\",\"author\":\"篮板王\",\"authorid\":\"1002\",\"postdate\":5,\"content\":\"第一\",\"light\":0},"
				+ "{\"pid\":\"2\",\"author\":\"路人甲\",\"authorid\":\"1003\",\"postdate\":6,\"content\":\"好\",\"light\":4}]}}}", "5001");
		ReplyAdapter adapter = new ReplyAdapter(RuntimeEnvironment.getApplication(), post, all.get(0), all.get(1));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

		// the post, the lit title and one lit reply, the all title and two replies
		assertEquals(6, adapter.getCount());
		View main = adapter.getView(0, null, parent);
		assertEquals("湖人vs勇士", text(main, R.id.post_title));
		// The outline joins lights, replies and recs from the post JSON: 1, 2 and 3.
		assertEquals("1亮 2回复 3推荐", text(main, R.id.post_outline));
		assertEquals("球迷小王", text(main, R.id.post_uname));
		// The info line ends with three spaces and 楼主, marking the original poster.
		assertTrue(text(main, R.id.post_info).endsWith("   楼主"));
		String html = page((WebView) main.findViewById(R.id.post_content));
		assertTrue(html, html.contains("<body><p>集锦 #1 命中率100%</p></body>"));

		assertEquals("这些回帖亮了", text(adapter.getView(1, null, parent), R.id.list_title));
		View lit = adapter.getView(2, null, parent);
		assertEquals("路人甲", text(lit, R.id.uname));
		assertEquals("亮了(4)", text(lit, R.id.light_num));
		// The lit reply with pid 2 shows 1楼, so floors are numbered by position within each list,
		// not by pid.
		assertEquals("1楼", text(lit, R.id.position));
		assertEquals("好", text(lit, R.id.content));
		assertEquals("全部回帖", text(adapter.getView(3, null, parent), R.id.list_title));
		// Row 5 is the second of all replies. The same pid 2 is 2楼 here and still shows its light
		// count of 4.
		View second = adapter.getView(5, null, parent);
		assertEquals("路人甲", text(second, R.id.uname));
		assertEquals("亮了(4)", text(second, R.id.light_num));
		assertEquals("2楼", text(second, R.id.position));
		assertEquals("好", text(second, R.id.content));
	}
}
