/*
 * Robolectric tests for the board screen against the local test server. The first test checks the
 * thread list, pull-to-refresh, loading the next page and opening a thread. It drives the list
 * with synthetic touch gestures from drag and watches PreferenceStore keys that the screen writes.
 * The other tests cover a board that asks for a password until the answer is right, and collecting
 * a board and then removing it. Login state set by TestSupport.login is read when an activity is
 * built, so each test logs in before building the screen that depends on it.
 */
package com.welrozo.sns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.TestSupport;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.model.HupuBBSForum;
import com.welrozo.sns.ui.component.HupuBBSListView;
import com.welrozo.sns.utilities.PreferenceStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HupuBBSForumActivityTest {
	@Rule
	public final TestSupport.ServerRule serverRule = new TestSupport.ServerRule();


	/**
	 * Builds the row with a null convertView and reads its post_title text. Position 0 is the list
	 * header, so threads start at 1.
	 */
	private static String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.post_title)).getText().toString();
	}

	/**
	 * Sends DOWN at fromY, then five MOVE events 10 ms apart spaced evenly, then UP at 60 ms. For
	 * 50 to 450 the moves land at 130, 210, 290, 370 and 450.
	 */
	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void aBoardListsItsThreadsRefreshesLoadsTheNextPageAndOpensAThread() throws Exception {
		HupuBBSForumActivity forum = Robolectric.buildActivity(HupuBBSForumActivity.class,
				TestSupport.openBoard(0, 3, 0)).setup().get();
		assertEquals("NBA", ((TextView) forum.findViewById(R.id.navigation_title)).getText().toString());
		final HupuBBSListView list = (HupuBBSListView) forum.findViewById(R.id.post_list);
		// header, 20 threads, footer
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 22);
		assertEquals("【讨论】奇才赛后", title(list, 1));
		TextView info = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.postInfo);
		// The trailing space is part of the expected text.
		assertEquals("0回复 ", info.getText().toString());
		String time = ((TextView) list.findViewById(R.id.xlistview_header_time)).getText().toString();
		// The header shows either a relative time ending in "前" or "刚刚", depending on timing, so
		// both are accepted.
		assertTrue(time, time.endsWith("前") || time.equals("刚刚"));

		final PreferenceStore prefs = PreferenceStore.getInstance(forum);
		// The key is "posts_update_time" followed by board id 11. Planting 1000 makes any refresh
		// visibly raise it.
		prefs.putLong("posts_update_time11", 1000L);
		// Dragging down from near the top pulls the header and starts a refresh.
		drag(list, 50, 450);
		TestSupport.waitFor(() -> prefs.getLong("posts_update_time11", 0) > 1000L);

		// Selecting the footer row and forcing a 480 by 600 layout gives the list a size and a
		// bottom. Without that layout, the upward drag could not count as reaching the end.
		list.setSelection(list.getAdapter().getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 600);
		drag(list, 500, 100);
		// 27 is the previous 22 plus 5 threads from page two, which are inserted before the footer
		// at positions 22 onward.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 27);
		assertEquals("【讨论】热火赛后", title(list, 22));
		assertEquals("【集锦】湖人vs勇士", title(list, 23));
		assertTrue(((TextView) list.getAdapter().getView(23, null, list).findViewById(R.id.postInfo)).getText().toString()
				.startsWith("4亮 45回复"));
		// Under the board id "11" the screen stores the last page it loaded, which is now 2.
		assertEquals("2", prefs.getString("11", ""));

		// Position 3 is the third thread, because the header takes position 0.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		Intent thread = shadowOf(forum).getNextStartedActivity();
		assertEquals(HupuBBSPostActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals(5023L, thread.getLongExtra("tid", 0));
		assertEquals("11", thread.getStringExtra("fid"));
	}

	/**
	 * Returns the latest dialog only if it contains the board_pw field, so other dialogs count as
	 * none.
	 */
	private static AlertDialog passwordDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.findViewById(R.id.board_pw) != null ? dialog : null;
	}

	@Test
	public void aBoardWithAPasswordAsksForItUntilItIsRight() throws Exception {
		TestSupport.login("篮板王", "abc123");
		HupuBBSForumActivity forum = Robolectric.buildActivity(HupuBBSForumActivity.class,
				TestSupport.openBoard(1, 2, 1)).setup().get();
		// the main screen's update check may show its own dialog: wait for the password's
		TestSupport.waitFor(() -> passwordDialog() != null);
		AlertDialog first = passwordDialog();
		((EditText) first.findViewById(R.id.board_pw)).setText("wrong");
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A wrong password brings up a new dialog. Requiring a dialog other than first tells the
		// new one apart from the one still on record.
		TestSupport.waitFor(() -> passwordDialog() != null && passwordDialog() != first);
		AlertDialog second = passwordDialog();
		assertNotSame(first, second);
		((EditText) second.findViewById(R.id.board_pw)).setText("zhongchao");
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		final ListView list = (ListView) forum.findViewById(R.id.post_list);
		// Three rows are the header, the board's one thread, and the footer.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("中超第一轮", title(list, 1));
		// The accepted password is saved in the database and read back with these two ids.
		assertEquals("zhongchao", HupuDatabaseHelper.getInstance(forum).queryForumPwByFid("22", "1002"));
	}

	@Test
	public void collectingABoardAddsItToMyBoardsAndTheMenuRemovesIt() throws Exception {
		Intent board = TestSupport.openBoard(0, 3, 0);
		HupuBBSForumActivity loggedOut = Robolectric.buildActivity(HupuBBSForumActivity.class, board).setup().get();
		// While logged out, the collect button leads to the login screen instead of collecting.
		loggedOut.findViewById(R.id.settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HupuBBSLoginActivity.class.getName(),
				shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

		TestSupport.login("球迷小王", "123456");
		// The screen is rebuilt after login so the button reflects the new login state.
		final HupuBBSForumActivity forum = Robolectric.buildActivity(HupuBBSForumActivity.class, board).setup().get();
		assertEquals("收藏", ((TextView) forum.findViewById(R.id.settings)).getText().toString());
		forum.findViewById(R.id.settings).performClick();
		TestSupport.waitFor(() -> TestSupport.toasts().contains("收藏成功!"));
		// Once the board is collected, the collect button is hidden.
		assertEquals(View.GONE, forum.findViewById(R.id.settings).getVisibility());
		// "1001" is the uid the server gives this user, as the login test shows.
		HupuBBSForum saved = HupuDatabaseHelper.getInstance(forum).queryAllUserForum("1001").get(0);
		assertEquals("NBA", saved.getForumName());

		HupuBBSActivity main = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();
		final ListView mine = (ListView) main.findViewById(R.id.allcategorylist);
		// With a collected board, the main screen's list shows that one board.
		TestSupport.waitFor(() -> mine.getAdapter().getCount() == 1);
		assertEquals("NBA", ((TextView) mine.getAdapter().getView(0, null, mine).findViewById(R.id.forum_name)).getText().toString());

		// RoboMenu lets the test run the screen's menu callbacks without a real options menu.
		// Preparing it labels the delete item for a collected board.
		RoboMenu menu = new RoboMenu(forum);
		forum.onPrepareOptionsMenu(menu);
		assertEquals("删除收藏", menu.findItem(R.id.del_favo).getTitle().toString());
		forum.onOptionsItemSelected(menu.findItem(R.id.del_favo));
		TestSupport.waitFor(() -> TestSupport.toasts().contains("移除成功!"));
		assertTrue(HupuDatabaseHelper.getInstance(forum).queryAllUserForum("1001").isEmpty());
		// Removing the board from the menu leaves the screen open.
		assertFalse(forum.isFinishing());
	}
}
