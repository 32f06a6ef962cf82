/*
 * Feeds JsonParser literal JSON bodies and records the messages it sends to a Handler on the main
 * looper. Those messages are delivered only when the looper is idled. The parser is a singleton
 * that keeps paging and ad fields from its last replies parse, and it also clears the shared login
 * token. The tests show four rules. An "error" object wins over any "result". A body that is not
 * the expected JSON object yields an empty list. A result missing required fields sends no
 * message. Times of the main post turn from seconds into milliseconds.
 */
package com.welrozo.sns.data.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrozo.sns.TestSupport;
import com.welrozo.sns.base.BaseActivity;
import com.welrozo.sns.base.Constant;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.data.model.HupuBBSMainPost;
import com.welrozo.sns.data.model.HupuBBSReply;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {
	/**
	 * Holds copies of every handled message, because a message is recycled once handleMessage
	 * returns.
	 */
	private final List<Message> messages = new ArrayList<Message>();
	private Handler handler;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
	}

	/**
	 * Runs the messages queued on the main looper; until this runs, messages stays empty.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anErrorSendsItsTextOrThePasswordCodeAndGivesNoResult() {
		JsonParser parser = JsonParser.getInstance();
		// The error wins although a result list is present: the list is empty and SHOW_ERROR
		// carries the error text under "text".
		assertTrue(parser.parseToCategory(handler,
				"{\"error\":{\"id\":7,\"text\":\"服务器忙\"},\"result\":[{\"fid\":\"1\",\"name\":\"篮球\"}]}").isEmpty());
		// Error id 404 is reported as SHOW_FORUM_PW rather than as a text error.
		assertTrue(parser.parseToPost(handler, "{\"error\":{\"id\":404,\"text\":\"版块需要密码\"}}").isEmpty());
		idle();
		assertEquals(2, messages.size());
		assertEquals(Constant.SHOW_ERROR, messages.get(0).what);
		assertEquals("服务器忙", messages.get(0).getData().getString("text"));
		assertEquals(Constant.SHOW_FORUM_PW, messages.get(1).what);
	}

	@Test
	public void isloginZeroWithATokenClearsTheLogin() {
		HupuBBSLoginInfo.getInstance().setUid("1001");
		HupuBBSLoginInfo.getInstance().setToken("old-token");
		// An islogin of 0 while a token is held clears the token and sends SHOW_LOGIN_OFF.
		JsonParser.getInstance().parseToUserForum(handler,
				"{\"error\":{\"id\":401,\"text\":\"登录已过期\"},\"islogin\":0}", "1001");
		idle();
		assertNull(HupuBBSLoginInfo.getInstance().getToken());
		assertEquals(BaseActivity.SHOW_LOGIN_OFF, messages.get(0).what);

		// without a token nothing more is reported
		messages.clear();
		// With the token already null, islogin 0 sends nothing.
		JsonParser.getInstance().parseToCategory(handler, "{\"result\":[],\"islogin\":0}");
		idle();
		assertTrue(messages.isEmpty());
	}

	@Test
	public void aBodyThatIsNotJsonGivesAnEmptyList() {
		// "[]" is JSON but not an object, and "<html>" is not JSON; both give an empty list rather
		// than an exception.
		assertTrue(JsonParser.getInstance().parseToCategory(handler, "[]").isEmpty());
		assertTrue(JsonParser.getInstance().parseToForum(handler, "<html>", "1", "0").isEmpty());
	}

	@Test
	public void repliesCarryPagingLitRepliesAndADefaultLight() {
		JsonParser parser = JsonParser.getInstance();
		ArrayList<ArrayList<HupuBBSReply>> all = parser.parseToReplies(handler, "{\"result\":{\"ad\":2,\"pagecount\":3,\"page\":\"2\","
				+ "\"data\":{\"lightReplies\":[{\"pid\":\"9\",\"author\":\"a\",\"authorid\":\"1\",\"postdate\":5,\"content\":\"c\",\"light\":4}],"
				+ "\"replies\":[{\"pid\":\"21\",\"author\":\"b\",\"authorid\":\"2\",\"postdate\":6,\"content\":\"d\"},"
				+ "{\"pid\":\"22\",\"author\":\"b\",\"authorid\":\"2\",\"postdate\":7,\"content\":\"e\",\"light\":1,\"next\":0}]}}}", "5001");
		// The ad, pagecount and page fields are kept on the parser, and page arrives as the string
		// "2" but is read as 2.
		assertEquals(2, parser.getAdStatus());
		assertEquals(3, parser.getTotalPages());
		assertEquals(2, parser.getPageIndex());
		assertEquals(4, all.get(0).get(0).getLights());
		// The reply JSON has no tid, so each reply takes the thread id passed in, 5001.
		assertEquals("5001", all.get(0).get(0).getTid());
		// A reply without a light field gets 0.
		assertEquals(0, all.get(1).get(0).getLights());

		// a later answer without paging fields reports the defaults, not the last thread's
		all = parser.parseToReplies(handler, "{\"result\":{\"data\":{\"replies\":[{\"pid\":\"1\",\"author\":\"b\","
				+ "\"authorid\":\"2\",\"postdate\":6,\"content\":\"d\"}]}}}", "5002");
		// A parse without paging fields resets to ad 0, one page and page 1 instead of keeping 2,
		// 3 and 2.
		assertEquals(0, parser.getAdStatus());
		assertEquals(1, parser.getTotalPages());
		assertEquals(1, parser.getPageIndex());
		// With no lightReplies array, the first list is empty, not null.
		assertTrue(all.get(0).isEmpty());
	}

	@Test
	public void theMainPostsTimesTurnFromSecondsToMilliseconds() {
		HupuBBSMainPost post = JsonParser.getInstance().parseToMainPost(handler, "{\"result\":{\"tid\":\"5001\",\"fid\":\"11\","
				+ "\"subject\":\"s\",\"postdate\":1300000000,\"lastpost\":1300000060,\"lastposter\":\"l\",\"username\":\"u\","
				+ "\"uid\":\"1\",\"replies\":3,\"content\":\"c\",\"locked\":1,\"digest\":0,\"lights\":2,\"recs\":1,"
				+ "\"boardname\":\"NBA\",\"boardurl\":\"b\",\"url\":\"u\"}}");
		// Seconds times 1000: 1300000000 becomes 1300000000000.
		assertEquals(1300000000000L, post.getPostDate());
		assertEquals(1300000060000L, post.getLastpost());
		assertTrue(post.isLocked());
		// A result holding only tid gives null instead of a half-filled post.
		assertNull(JsonParser.getInstance().parseToMainPost(handler, "{\"result\":{\"tid\":\"5001\"}}"));
	}

	@Test
	public void publishAndLightAnswersBecomeMessages() {
		JsonParser parser = JsonParser.getInstance();
		// A publish answer with pid, content and postdate sends SHOW_PUBLISH_REPLY; one holding
		// only pid sends nothing.
		parser.parseToPublishReply(handler, "{\"result\":{\"pid\":\"77\",\"content\":\"好\",\"postdate\":9}}");
		parser.parseToPublishReply(handler, "{\"result\":{\"pid\":\"78\"}}");
		// A light answer sends SHOW_OPT_HINT with the light count as hint; an empty result sends
		// nothing, so two messages arrive in all.
		parser.parseToLightOptResult(handler, "{\"result\":{\"light\":3}}");
		parser.parseToLightOptResult(handler, "{\"result\":{}}");
		idle();
		assertEquals(2, messages.size());
		assertEquals(Constant.SHOW_PUBLISH_REPLY, messages.get(0).what);
		assertEquals("77", messages.get(0).getData().getString("pid"));
		assertEquals("好", messages.get(0).getData().getString("content"));
		// This postdate stays 9 and is not turned into milliseconds like the main post's times.
		assertEquals(9, messages.get(0).getData().getLong("postdate"));
		assertEquals(Constant.SHOW_OPT_HINT, messages.get(1).what);
		assertEquals(3, messages.get(1).getData().getInt("hint"));
	}
}
