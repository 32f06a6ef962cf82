package com.welrozo.sns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.TestSupport;
import com.welrozo.sns.base.Settings;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BbsServer;

@RunWith(RobolectricTestRunner.class)
public class HupuBBSActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void startShowsMainScreenAndHintsWhenTheServerIsDown() throws Exception {
		// No server is started here, so the category load fails and the stored net hint must
		// appear as a toast.
		HupuBBSActivity activity = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();

		assertEquals(activity.getString(R.string.home_title),
				((TextView) activity.findViewById(R.id.navigation_title)).getText().toString());
		Button userForum = (Button) activity.findViewById(R.id.user_forum);
		Button allCategory = (Button) activity.findViewById(R.id.all_category);
		assertEquals("我的版块", userForum.getText().toString());
		assertEquals("所有版块", allCategory.getText().toString());
		// All categories is the tab shown at start, in opaque white; my boards uses the
		// category_list_text colour.
		assertEquals(0xffffffff, allCategory.getCurrentTextColor());
		assertEquals(activity.getResources().getColor(R.color.category_list_text), userForum.getCurrentTextColor());

		final String hint = PreferenceStore.getInstance(activity).getHintInfo("net_hint_info", "");
		assertTrue(hint.length() > 0);
		// The toast may come from a background thread, so the test waits for it rather than
		// checking at once.
		TestSupport.waitFor(() -> TestSupport.toasts().contains(hint));
	}

	@Test
	public void categoriesComeFromTheServerThenFromTheCacheAndBackAsksBeforeClosing() throws Exception {
		final List<String[]> categories = TestSupport.records("category");
		BbsServer server = TestSupport.startServer();
		try {
			HupuBBSActivity activity = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();
			final ListView list = (ListView) activity.findViewById(R.id.allcategorylist);
			// The rows must match the data file's category records one for one and in order.
			TestSupport.waitFor(() -> list.getAdapter().getCount() == categories.size());
			assertRows(list, categories);
			// The first and last rows have their own backgrounds, compared by the resource ids
			// they were created from.
			assertEquals(R.drawable.forums_bg_first, shadowOf(row(list, 0).getBackground()).getCreatedFromResId());
			assertEquals(R.drawable.forums_bg_last,
					shadowOf(row(list, categories.size() - 1).getBackground()).getCreatedFromResId());
		} finally {
			server.stop();
		}

		// Opened after the server has stopped, so the rows can only come from what the first run
		// stored, and no network toast may appear.
		HupuBBSActivity again = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();
		// A fixed pause followed by one idle gives any background load time to post its rows.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertRows((ListView) again.findViewById(R.id.allcategorylist), categories);
		assertTrue(TestSupport.toasts().isEmpty());

		// Back must ask before closing, and confirming the dialog finishes the activity.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出星辰体育论坛？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing());
	}

	@Test
	public void myBoardsOpensTheLoginThenListsTheCollectedBoards() throws Exception {
		BbsServer server = TestSupport.startServer();
		try {
			HupuBBSActivity activity = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();
			// With no one logged in, my boards opens the login screen instead of a list.
			activity.findViewById(R.id.user_forum).performClick();
			assertEquals(HupuBBSLoginActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

			TestSupport.login("球迷小王", "123456");
			String api = Settings.getInstance().getApiHostPath(activity, "apiHostPath", "");
			Handler handler = new Handler(Looper.getMainLooper());
			// Boards are collected straight through the connection with the new session, without
			// the board screens; each call must report success.
			assertTrue(HupuHttpConnection.getInstance().favouriteHandle(activity, api + "addusercollectedboards?boardid=21", handler));
			assertTrue(HupuHttpConnection.getInstance().favouriteHandle(activity, api + "addusercollectedboards?boardid=11", handler));

			activity.findViewById(R.id.user_forum).performClick();
			final ListView list = (ListView) activity.findViewById(R.id.allcategorylist);
			// Waits for both collected boards.
			TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
			assertEquals("英超", ((TextView) row(list, 0).findViewById(R.id.forum_name)).getText().toString());
			assertEquals("NBA", ((TextView) row(list, 1).findViewById(R.id.forum_name)).getText().toString());
			// The boards are also stored locally under the user id 1001.
			assertEquals(2, HupuDatabaseHelper.getInstance(activity).queryAllUserForum("1001").size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void myBoardsWithNoneCollectedSaysSo() throws Exception {
		BbsServer server = TestSupport.startServer();
		try {
			// Logged in before the main screen opens, so the empty-boards toast appears with no
			// click.
			TestSupport.login("路人甲", "pass3");
			Robolectric.buildActivity(HupuBBSActivity.class).setup();
			TestSupport.waitFor(() -> TestSupport.toasts().size() > 0);
			assertTrue(TestSupport.toasts().get(0).startsWith("您还没有收藏版块"));
		} finally {
			server.stop();
		}
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Field 2 of each category record is the name the row shows.
	 */
	private static void assertRows(ListView list, List<String[]> categories) {
		assertEquals(categories.size(), list.getAdapter().getCount());
		for (int i = 0; i < categories.size(); i++) {
			assertEquals(categories.get(i)[2],
					((TextView) row(list, i).findViewById(R.id.category_name)).getText().toString());
		}
	}
}
