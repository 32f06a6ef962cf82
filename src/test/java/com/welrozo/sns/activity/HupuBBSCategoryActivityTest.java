/*
 * Robolectric tests for the category screen, run against the local test server that ServerRule
 * manages around each test. The first test reaches the screen as a user would: it clicks the first
 * row of the main screen's category list and reuses the Intent that click started. It then checks
 * the board rows on screen, the rows saved in the database, and the per-category timestamp in
 * PreferenceStore that decides whether a later open fetches again. The second test builds the
 * Intent by hand for a category with no boards.
 */
package com.welrozo.sns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.TestSupport;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.model.HupuBBSForum;
import com.welrozo.sns.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HupuBBSCategoryActivityTest {
	@Rule
	public final TestSupport.ServerRule serverRule = new TestSupport.ServerRule();


	@Test
	public void aCategoryRowListsItsBoardsAndCachesThemForSixHours() throws Exception {
		HupuBBSActivity main = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();
		final ListView categories = (ListView) main.findViewById(R.id.allcategorylist);
		// Loading finishes off the main thread, so the test polls until the server's three
		// categories are in the adapter.
		TestSupport.waitFor(() -> categories.getAdapter().getCount() == 3);
		categories.getAdapter().getView(0, null, categories).performClick();
		// The Intent the click started carries the extras the category screen reads, so all three
		// opens below reuse it.
		Intent intent = shadowOf(main).getNextStartedActivity();

		HupuBBSCategoryActivity first = Robolectric.buildActivity(HupuBBSCategoryActivity.class, intent).setup().get();
		assertEquals("篮球", ((TextView) first.findViewById(R.id.navigation_title)).getText().toString());
		final ListView list = (ListView) first.findViewById(R.id.forumslist);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(List.of("NBA", "CBA", "街球"), names(list));
		List<String> saved = new ArrayList<String>();
		// Category id "1" belongs to the first row, so this reads back what the first open saved.
		for (HupuBBSForum forum : HupuDatabaseHelper.getInstance(first).queryAllForumById("1", null)) {
			saved.add(forum.getForumName());
		}
		assertEquals(List.of("NBA", "CBA", "街球"), saved);

		PreferenceStore prefs = PreferenceStore.getInstance(first);
		// The timestamp key is "forums_update_time" followed by the category id, which gives
		// forums_update_time1 here.
		long fetched = prefs.getLong("forums_update_time1", 0);
		HupuBBSCategoryActivity cached = Robolectric.buildActivity(HupuBBSCategoryActivity.class, intent).setup().get();
		// Only the main looper is idled here, because cached rows come from the database without a
		// network round trip.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("NBA", "CBA", "街球"), names((ListView) cached.findViewById(R.id.forumslist)));
		// The sleep gives any background fetch time to finish, so an unchanged timestamp shows
		// that the second open used only the cache.
		Thread.sleep(300);
		assertEquals(fetched, prefs.getLong("forums_update_time1", 0));

		// Seven hours is past the six-hour window, so the next open must fetch again. The L suffix
		// keeps the product in long.
		final long sevenHoursAgo = System.currentTimeMillis() - 7 * 3600 * 1000L;
		prefs.putLong("forums_update_time1", sevenHoursAgo);
		Robolectric.buildActivity(HupuBBSCategoryActivity.class, intent).setup();
		// A stored value more than an hour after the planted one shows it was rewritten with the
		// current time.
		TestSupport.waitFor(() -> prefs.getLong("forums_update_time1", 0) > sevenHoursAgo + 3600 * 1000L);
		assertTrue(TestSupport.toasts().isEmpty());
	}

	@Test
	public void aCategoryWithNoBoardsStopsTheLoadingStatus() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HupuBBSCategoryActivity.class);
		intent.putExtra("post_cid", "9");
		intent.putExtra("name", "空分区");
		Robolectric.buildActivity(HupuBBSCategoryActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The loading status is a PopupWindow. It is read after idling, so it is the one this open
		// showed.
		final PopupWindow loading = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TestSupport.waitFor(() -> !loading.isShowing());
	}

	/**
	 * Each row is built with a null convertView, so the names come from the adapter's data rather
	 * than from laid-out views.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.forum_name)).getText().toString());
		}
		return names;
	}
}
