/*
 * Robolectric tests for the login screen against the local test server. The submit helper builds a
 * fresh screen, fills in the name and password fields and clicks submit. Each test then watches
 * the server's answer arrive through dialogs, HupuBBSLoginInfo, PreferenceStore, the database and
 * started Intents. The last test restarts the server, which drops every token it had issued, so
 * the app must notice a stale login on its next request.
 */
package com.welrozo.sns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.welrozo.sns.R;
import com.welrozo.sns.TestSupport;
import com.welrozo.sns.base.Settings;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.model.HupuBBSCategory;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HupuBBSLoginActivityTest {
	@Rule
	public final TestSupport.ServerRule serverRule = new TestSupport.ServerRule();


	/**
	 * Each call builds a new login screen, so a second submit in one test uses a different
	 * activity from the first.
	 */
	private HupuBBSLoginActivity submit(String uname, String pwd) throws Exception {
		HupuBBSLoginActivity login = Robolectric.buildActivity(HupuBBSLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.uname)).setText(uname);
		((EditText) login.findViewById(R.id.pwd)).setText(pwd);
		login.findViewById(R.id.submit).performClick();
		return login;
	}

	/**
	 * Reads the message of the most recent alert dialog. It expects a dialog to exist.
	 */
	private static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aRightPasswordStoresTheUserClearsTheCacheAndCloses() throws Exception {
		HupuDatabaseHelper db = HupuDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// A category is cached first so the test can see that a successful login empties the
		// cache.
		db.saveCategory(new ArrayList<HupuBBSCategory>(Arrays.asList(new HupuBBSCategory("1", "篮球"))));

		final HupuBBSLoginActivity login = submit("球迷小王", "123456");
		// The screen finishes itself only after the server accepts the login.
		TestSupport.waitFor(() -> login.isFinishing());
		HupuBBSLoginInfo info = HupuBBSLoginInfo.getInstance();
		assertEquals("1001", info.getUid());
		assertEquals("球迷小王", info.getUname());
		assertTrue(info.isLogin());
		// The stored user info must contain the token that later requests send.
		assertTrue(PreferenceStore.getInstance(login).getString(HupuBBSLoginInfo.USER_INFO, "").contains(info.getToken()));
		// the password is kept only as the digest that the login sends
		assertEquals("e14fcd72fc01736928c70c08a0328de5", PreferenceStore.getInstance(login).getString("password", ""));
		// Cached categories are cleared so they load again for the logged-in user.
		assertTrue(db.queryAllCategory().isEmpty());

		// later requests carry the token: a call that needs login answers
		String api = Settings.getInstance().getApiHostPath(login, "apiHostPath", "");
		// favouriteHandle returns true here only if the server accepts the stored token.
		assertTrue(HupuHttpConnection.getInstance().favouriteHandle(login, api + "addusercollectedboards?boardid=11",
				new Handler(Looper.getMainLooper())));
	}

	@Test
	public void aWrongPasswordShowsTheServersTextAndAnEmptyFieldTheHint() throws Exception {
		final HupuBBSLoginActivity login = submit("球迷小王", "654321");
		// The error dialog appears only after the server answers, so the test polls for it.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("密码错误，请重新输入", dialogText());
		assertFalse(login.isFinishing());
		assertFalse(HupuBBSLoginInfo.getInstance().isLogin());

		submit("球迷小王", "");
		// No wait is needed here, because an empty field is rejected before any request, with the
		// app's own hint text.
		assertEquals(login.getString(R.string.login_error), dialogText());
	}

	@Test
	public void forgetOpensTheBrowser() throws Exception {
		HupuBBSLoginActivity login = Robolectric.buildActivity(HupuBBSLoginActivity.class).setup().get();
		login.findViewById(R.id.forget).performClick();
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The forgotten-password link opens a VIEW Intent on the server's sendpwd page.
		assertTrue(browser.getDataString().contains("/sendpwd?"));
	}

	@Test
	public void aTokenTheServerNoLongerKnowsClearsTheLoginAndOpensTheLoginScreen() throws Exception {
		TestSupport.login("球迷小王", "123456");
		serverRule.server.stop();
		// The new server has not issued the old token. The rule's field is reassigned so the rule
		// stops this new server afterwards.
		serverRule.server = TestSupport.startServer();

		final HupuBBSActivity main = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();
		// The main screen's first request is rejected, which clears the login.
		TestSupport.waitFor(() -> !HupuBBSLoginInfo.getInstance().isLogin());
		// peek leaves the Intent in place so the next line can consume it.
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(HupuBBSLoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// the stale token is dropped: the categories load again
		main.findViewById(R.id.all_category).performClick();
		TestSupport.waitFor(() -> ((android.widget.ListView) main.findViewById(R.id.allcategorylist)).getAdapter().getCount() == 3);
	}
}
