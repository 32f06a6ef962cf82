/*
 * Drives the BBS settings screen against a local stub BBS server and checks which screen or dialog
 * each row of its list opens. Rows are read through the adapter's views and clicked by position.
 * After each click the main looper is drained, so the started intent can be taken from the
 * activity's shadow. The first test covers the logged-out rows, the register link, feedback and
 * about, then logs in and logs out through the confirm dialog. The second test points the update
 * row at a release list whose version equals the app's, then at one that offers a release. Each
 * test stops its server in finally.
 */
package com.welrozo.sns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.TestSupport;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BbsServer;

@RunWith(RobolectricTestRunner.class)
public class HupuBBSSettingsActivityTest {

	/**
	 * Gets the row at position from the adapter with no view to reuse and returns the text of its
	 * setting_name label, so a row can be read without the list having laid out any children.
	 */
	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.setting_name)).getText().toString();
	}

	/**
	 * Simulates a tap on the row, passing position as both the position and the id. It then idles
	 * the main looper so work posted by the click runs, and returns the next intent the activity
	 * started, or null when the click started none.
	 */
	private static Intent click(HupuBBSSettingsActivity settings, int position) {
		ListView list = (ListView) settings.findViewById(R.id.hupu_settings);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void theRowsOpenLoginFeedbackAboutAndLogout() throws Exception {
		TestSupport.reset();
		BbsServer server = TestSupport.startServer();
		try {
			HupuBBSSettingsActivity settings = Robolectric.buildActivity(HupuBBSSettingsActivity.class).setup().get();
			ListView list = (ListView) settings.findViewById(R.id.hupu_settings);
			assertEquals("登录", row(list, 0));
			assertEquals("意见反馈", row(list, 1));
			// Logged out, row 0 opens the login screen.
			assertEquals(HupuBBSLoginActivity.class.getName(), click(settings, 0).getComponent().getClassName());
			// When logged out, the settings view starts an intent whose data is a register URL;
			// only that path is checked, not the query values.
			settings.findViewById(R.id.settings).performClick();
			assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().contains("/register?"));

			Intent feedback = click(settings, 1);
			assertEquals(HupuBBSPostActivity.class.getName(), feedback.getComponent().getClassName());
			// Feedback opens the post screen on a fixed thread, with tid 3782503 as a long and fid
			// "134" as a string.
			assertEquals(3782503L, feedback.getLongExtra("tid", 0));
			assertEquals("134", feedback.getStringExtra("fid"));

			// The intent from row 3 is passed straight to buildActivity, so the About screen is
			// built from exactly what the settings screen started.
			HupuBBSAboutActivity about = Robolectric.buildActivity(HupuBBSAboutActivity.class, click(settings, 3)).setup().get();
			assertEquals("1.0 (Android)", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

			// A new settings activity is built after login, so its first row is made with the user
			// name in place of 登录.
			TestSupport.login("球迷小王", "123456");
			settings = Robolectric.buildActivity(HupuBBSSettingsActivity.class).setup().get();
			list = (ListView) settings.findViewById(R.id.hupu_settings);
			assertEquals("球迷小王", row(list, 0));
			// A board password is stored for user 1001 before logging out, so the logout can be
			// seen to delete it.
			HupuDatabaseHelper.getInstance(settings).saveForumPwd("22", "zhongchao", "1001");
			// Logged in, row 0 opens a confirm dialog instead of starting an activity.
			click(settings, 0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("确定退出登录？", shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(HupuBBSLoginInfo.getInstance().isLogin());
			// The old list reference is reused: after logout the same adapter's row 0 reads 登录
			// again without the activity being rebuilt.
			assertEquals("登录", row(list, 0));
			// The password is not yet gone when the click returns, so the lookup for board 22 and
			// user 1001 is polled until it comes back empty.
			TestSupport.waitFor(() -> HupuDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
					.queryForumPwByFid("22", "1001").isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	public void checkingForUpdatesToastsOrOffersTheRelease() throws Exception {
		TestSupport.reset();
		// Copies the stub data with the release version changed from 1.1 to 1.0, the same as the
		// About screen's version, so no newer release is offered.
		Path data = Files.createTempFile("bbs-data", ".txt");
		Files.write(data, Files.readString(Paths.get("stubs/server/bbs-data.txt"), StandardCharsets.UTF_8)
				.replace("release|1.1|", "release|1.0|").getBytes(StandardCharsets.UTF_8));
		BbsServer server = TestSupport.startServer(data);
		HupuBBSSettingsActivity settings = Robolectric.buildActivity(HupuBBSSettingsActivity.class).setup().get();
		try {
			// Row 2 starts no activity; the answer comes later as a toast, which is polled for.
			assertNull(click(settings, 2));
			TestSupport.waitFor(() -> TestSupport.toasts().contains("感谢您对我们的持续支持，暂时还没有可用更新！"));
		} finally {
			server.stop();
		}

		// A server started without the edited file offers a release on the same activity. The
		// dialog message must equal the fourth field of the first release record.
		server = TestSupport.startServer();
		try {
			click(settings, 2);
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(TestSupport.records("release").get(0)[3],
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			// the user leaves before the answer comes: no dialog on the closed screen
			ShadowAlertDialog.reset();
			// Finishing right after the click, then waiting for the app's background thread to
			// end, checks that an answer arriving after finish shows no dialog.
			click(settings, 2);
			settings.finish();
			TestSupport.waitFor(() -> !TestSupport.appThreadRunning());
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			server.stop();
		}
	}
}
