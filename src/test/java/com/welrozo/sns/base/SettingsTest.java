/*
 * Tests the time helpers of Settings and the update throttle of PreferenceStore on real shared
 * preferences. It also checks the start-up rule that a database over a size limit drops its cached
 * content. Times are stored as milliseconds and compared with System.currentTimeMillis, so each
 * case stores a time an exact offset in the past.
 */
package com.welrozo.sns.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.welrozo.sns.TestSupport;
import com.welrozo.sns.activity.HupuBBSActivity;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.model.HupuBBSCategory;
import com.welrozo.sns.data.model.HupuBBSMainPost;
import com.welrozo.sns.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Context context;
	private PreferenceStore prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceStore.getInstance(context);
	}

	/**
	 * Stores a time ms before now under key "t" and returns the label that getUpdateTime gives for
	 * it.
	 */
	private String ago(long ms) {
		prefs.putLong("t", System.currentTimeMillis() - ms);
		return Settings.getInstance().getUpdateTime(context, "t");
	}

	@Test
	public void updateTimeNamesSecondsMinutesHoursOrTheDate() {
		// A key never written reads as 1秒前, not as zero or an error.
		assertEquals("1秒前", Settings.getInstance().getUpdateTime(context, "never"));
		// 5500 ms reads as 6秒前, so the part second is not dropped.
		assertEquals("6秒前", ago(5500));
		// 150000 ms is two and a half minutes and reads 2分钟前, so the half minute is dropped.
		assertEquals("2分钟前", ago(150000));
		// Three hours plus one second reads 3小时前.
		assertEquals("3小时前", ago(3 * 3600000L + 1000));
		// Three days back, the label becomes year-month-day with an unpadded month and day. The
		// expected text is built here from the Date getters in the default time zone.
		long then = System.currentTimeMillis() - 3 * 86400000L;
		prefs.putLong("t", then);
		Date date = new Date(then);
		assertEquals((date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + date.getDate(),
				Settings.getInstance().getUpdateTime(context, "t"));
	}

	@Test
	public void refreshSpaceTimeIsZeroUntilSetThenTheTimeSince() throws Exception {
		// An unset key gives 0. After setUpdateTime the result is the elapsed milliseconds, so 30
		// ms of sleep gives at least 30.
		assertEquals(0, Settings.getInstance().getRefreshSpaceTime(context, "k"));
		Settings.getInstance().setUpdateTime(context, "k");
		Thread.sleep(30);
		long space = Settings.getInstance().getRefreshSpaceTime(context, "k");
		assertTrue(space >= 30 && space < 5000);
	}

	@Test
	public void needToUpdateOncePerPeriod() {
		// The first call for a key reports true and records the time, so a second call within the
		// period reports false.
		assertTrue(prefs.needToUpdate("ads", PreferenceStore.DAY_MS));
		assertFalse(prefs.needToUpdate("ads", PreferenceStore.DAY_MS));
		// The stamp is kept under "lastupdate_" plus the key. Setting it a day and a second back
		// makes the check due again.
		prefs.putLong("lastupdate_ads", System.currentTimeMillis() - PreferenceStore.DAY_MS - 1000);
		assertTrue(prefs.needToUpdate("ads", PreferenceStore.DAY_MS));
	}

	@Test
	public void aDatabaseOfTwoMegabytesLosesItsCacheAtStartAndNoNetworkIsToasted() throws Exception {
		HupuDatabaseHelper db = HupuDatabaseHelper.getInstance(context);
		db.saveCategory(new ArrayList<HupuBBSCategory>(Arrays.asList(new HupuBBSCategory("1", "篮球"))));
		db.saveForumPwd("22", "zhongchao", "1001");
		// A 2 MB limit on a nearly empty database clears nothing, and the category stays.
		Settings.getInstance().clearCache(context, 2f);
		assertEquals(1, db.queryAllCategory().size());

		// A 2,200,000-character post body pushes the database past the limit, so building the main
		// activity clears the cache.
		char[] big = new char[2200000];
		Arrays.fill(big, 'x');
		db.savePost(new HupuBBSMainPost("5001", "11", "s", 1, 2, "l", "u", "1001", 0, new String(big), 0, 0, 0, 0, "NBA", "b", "u"));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, creating the main activity shows the stored net_hint_info text
		// as a toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(HupuBBSActivity.class).create();
		assertTrue(TestSupport.toasts().contains(prefs.getHintInfo("net_hint_info", "")));
		// Categories and posts are cleared, but the board password for user 1001 survives.
		assertTrue(db.queryAllCategory().isEmpty());
		assertNull(db.queryPostById("5001"));
		assertEquals("zhongchao", db.queryForumPwByFid("22", "1001"));
	}
}
