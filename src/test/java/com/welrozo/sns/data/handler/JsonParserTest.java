package com.welrozo.sns.data.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrozo.sns.TestSupport;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {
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

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anErrorSendsItsTextOrThePasswordCodeAndGivesNoResult() {
		JsonParser parser = JsonParser.getInstance();
		assertTrue(parser.parseToCategory(handler,
				"{\"error\":{\"id\":7,\"text\":\"服务器忙\"},\"result\":[{\"fid\":\"1\",\"name\":\"篮球\"}]}").isEmpty());
		assertTrue(parser.parseToPost(handler, "{\"error\":{\"id\":404,\"text\":\"版块需要密码\"}}").isEmpty());
		idle();
		assertEquals(2, messages.size());
		assertEquals(200006, messages.get(0).what);
		assertEquals("服务器忙", messages.get(0).getData().getString("text"));
		assertEquals(200005, messages.get(1).what);
	}

	@Test
	public void isloginZeroWithATokenClearsTheLogin() {
		HupuBBSLoginInfo.getInstance().setUid("1001");
		HupuBBSLoginInfo.getInstance().setToken("old-token");
		JsonParser.getInstance().parseToUserForum(handler,
				"{\"error\":{\"id\":401,\"text\":\"登录已过期\"},\"islogin\":0}", "1001");
		idle();
		assertNull(HupuBBSLoginInfo.getInstance().getToken());
		assertEquals(2000, messages.get(0).what);

		// without a token nothing more is reported
		messages.clear();
		JsonParser.getInstance().parseToCategory(handler, "{\"result\":[],\"islogin\":0}");
		idle();
		assertTrue(messages.isEmpty());
	}

	@Test
	public void aBodyThatIsNotJsonGivesAnEmptyList() {
		assertTrue(JsonParser.getInstance().parseToCategory(handler, "[]").isEmpty());
		assertTrue(JsonParser.getInstance().parseToForum(handler, "<html>", "1", "0").isEmpty());
	}
}
