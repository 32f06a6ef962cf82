package com.welrozo.sns.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrozo.sns.TestSupport;
import com.welrozo.sns.utilities.PreferenceStore;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

	private String ago(long ms) {
		prefs.putLong("t", System.currentTimeMillis() - ms);
		return Settings.getInstance().getUpdateTime(context, "t");
	}

	@Test
	public void updateTimeNamesSecondsMinutesHoursOrTheDate() {
		assertEquals("1秒前", Settings.getInstance().getUpdateTime(context, "never"));
		assertEquals("6秒前", ago(5500));
		assertEquals("2分钟前", ago(150000));
		assertEquals("3小时前", ago(3 * 3600000L + 1000));
		long then = System.currentTimeMillis() - 3 * 86400000L;
		prefs.putLong("t", then);
		Date date = new Date(then);
		assertEquals((date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + date.getDate(),
				Settings.getInstance().getUpdateTime(context, "t"));
	}

	@Test
	public void refreshSpaceTimeIsZeroUntilSetThenTheTimeSince() throws Exception {
		assertEquals(0, Settings.getInstance().getRefreshSpaceTime(context, "k"));
		Settings.getInstance().setUpdateTime(context, "k");
		Thread.sleep(30);
		long space = Settings.getInstance().getRefreshSpaceTime(context, "k");
		assertTrue(space >= 30 && space < 5000);
	}

	@Test
	public void needToUpdateOncePerPeriod() {
		assertTrue(prefs.needToUpdate("ads", PreferenceStore.DAY_MS));
		assertFalse(prefs.needToUpdate("ads", PreferenceStore.DAY_MS));
		prefs.putLong("lastupdate_ads", System.currentTimeMillis() - PreferenceStore.DAY_MS - 1000);
		assertTrue(prefs.needToUpdate("ads", PreferenceStore.DAY_MS));
	}
}
