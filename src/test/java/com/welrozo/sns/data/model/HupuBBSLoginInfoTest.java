/*
 * Covers HupuBBSLoginInfo in three ways. It restores a login from the JSON stored in
 * PreferenceStore under USER_INFO, clears that login with init, and keeps the token suffix of
 * HupuHttpConnection in step with setToken. The suffix is read from that singleton's private field
 * "param" by reflection. The md5 helper of BaseActivity is also checked here, called by reflection
 * on an About activity that is built but never set up.
 */
package com.welrozo.sns.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.welrozo.sns.TestSupport;
import com.welrozo.sns.activity.HupuBBSAboutActivity;
import com.welrozo.sns.base.BaseActivity;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HupuBBSLoginInfoTest {
	private PreferenceStore prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Reads the private "param" field that holds the token suffix added to requests.
	 */
	private static String param() {
		return ReflectionHelpers.getField(HupuHttpConnection.getInstance(), "param");
	}

	@Test
	public void aSavedLoginIsRestoredAndInitClearsIt() throws Exception {
		// The saved login is written before the test's first getInstance, which reads it.
		prefs.putString(HupuBBSLoginInfo.USER_INFO,
				"{\"result\":{\"user\":{\"uid\":\"1001\",\"username\":\"球迷小王\",\"token\":\"a b&c\"}}}");
		HupuBBSLoginInfo info = HupuBBSLoginInfo.getInstance();
		assertTrue(info.isLogin());
		assertEquals("1001", info.getUid());
		assertEquals("球迷小王", info.getUname());
		// The token "a b&c" is URL-encoded into the suffix, turning the space into + and & into
		// %26.
		assertEquals("&token=a+b%26c", param());

		// After init, the uid is null and the suffix is empty. The stored USER_INFO is set to the
		// empty string rather than removed, since the default "x" is not returned.
		info.init(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
		assertFalse(info.isLogin());
		assertNull(info.getUid());
		assertEquals("", param());
		assertEquals("", prefs.getString(HupuBBSLoginInfo.USER_INFO, "x"));
	}

	@Test
	public void aMalformedSavedLoginIsNoLogin() throws Exception {
		// A result with no user gives no login instead of an exception, and so does text that is
		// not JSON.
		prefs.putString(HupuBBSLoginInfo.USER_INFO, "{\"result\":{}}");
		assertFalse(HupuBBSLoginInfo.getInstance().isLogin());
		TestSupport.reset();
		prefs.putString(HupuBBSLoginInfo.USER_INFO, "not json");
		assertFalse(HupuBBSLoginInfo.getInstance().isLogin());
	}

	@Test
	public void setTokenAddsAndDropsTheTokenOfEveryRequest() {
		HupuBBSLoginInfo.getInstance().setToken("t=1");
		// "=" is encoded as %3D, and a null token clears the suffix.
		assertEquals("&token=t%3D1", param());
		HupuBBSLoginInfo.getInstance().setToken(null);
		assertEquals("", param());
	}

	@Test
	public void md5IsThirtyTwoLowercaseHexOfTheUtf8Bytes() {
		// The activity is only constructed, without setup, which is all the reflected call needs.
		HupuBBSAboutActivity activity = Robolectric.buildActivity(HupuBBSAboutActivity.class).get();
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(activity, ""));
		assertEquals("e10adc3949ba59abbe56e057f20f883e", md5(activity, "123456"));
		// The hash is taken over UTF-8 bytes, so the expected value for the non-ASCII 中超 depends
		// on that encoding.
		assertEquals("a9881a8149db5764ad2b862bab97d20d", md5(activity, "中超"));
	}

	private static String md5(HupuBBSAboutActivity activity, String s) {
		return ReflectionHelpers.callInstanceMethod(BaseActivity.class, activity, "get32MD5Str",
				ClassParameter.from(String.class, s));
	}
}
