/*
 * Checks the save and query methods of HupuDatabaseHelper. Each save upserts by a key (cid, fid,
 * tid, or board plus user), so saving again changes a row rather than adding one. The helper is
 * fetched in setUp after TestSupport.reset. The forum tests show that a forum's type holds either
 * "0" or the uid of the user who collected it.
 */
package com.welrozo.sns.data.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrozo.sns.TestSupport;
import com.welrozo.sns.data.model.HupuBBSCategory;
import com.welrozo.sns.data.model.HupuBBSForum;
import com.welrozo.sns.data.model.HupuBBSPost;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HupuDatabaseHelperTest {
	private HupuDatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		db = HupuDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void categoriesAreUpsertedByCid() {
		// Saving cid 1 again replaces its name, so the count stays 2; an unknown cid gives null.
		db.saveCategory(new ArrayList<HupuBBSCategory>(Arrays.asList(new HupuBBSCategory("1", "篮球"), new HupuBBSCategory("2", "足球"))));
		db.saveCategory(new ArrayList<HupuBBSCategory>(Arrays.asList(new HupuBBSCategory("1", "篮球场"))));
		assertEquals(2, db.queryAllCategory().size());
		assertEquals("篮球场", db.queryCategoryById("1").getCategoryName());
		assertNull(db.queryCategoryById("3"));
	}

	@Test
	public void forumsAreUpsertedByFidAndKeepTheUsersCollectedType() {
		// With null as the user, the forums are saved with type "0", and a query with null lists
		// those rows of category 1.
		db.saveForum(new ArrayList<HupuBBSForum>(Arrays.asList(new HupuBBSForum("1", "11", "NBA", "0"),
				new HupuBBSForum("1", "12", "CBA", "0"))), null);
		assertEquals(2, db.queryAllForumById("1", null).size());
		// Collecting fid 11 for user 1001 sets its type to 1001.
		db.saveUserForum(new HupuBBSForum("1", "11", "NBA", "1001"));
		// Saving fid 11 again with a new name under user 1001 updates the name but keeps type 1001
		// instead of the "0" in the new object.
		db.saveForum(new ArrayList<HupuBBSForum>(Arrays.asList(new HupuBBSForum("1", "11", "NBA新", "0"))), "1001");
		HupuBBSForum forum = db.queryForumById("11");
		assertEquals("NBA新", forum.getForumName());
		assertEquals("1001", forum.getForumType());
		// one row per fid: the row moved to the user, the other stays under "0"
		assertEquals(1, db.queryAllForumById("1", "1001").size());
		assertEquals(1, db.queryAllForumById("1", null).size());
	}

	@Test
	public void aNewlyCollectedForumGoesToTheEndOfTheUsersList() {
		db.saveUserForums(new ArrayList<HupuBBSForum>(Arrays.asList(new HupuBBSForum("1", "11", "NBA", "1001"),
				new HupuBBSForum("1", "12", "CBA", "1001"), new HupuBBSForum("2", "21", "英超", "1001"))));
		// Collecting fid 12 again moves it to the end, and new fid 31 follows it, giving 11, 21,
		// 12, 31.
		db.saveUserForum(new HupuBBSForum("1", "12", "CBA", "1001"));
		db.saveUserForum(new HupuBBSForum("3", "31", "灌水区", "1001"));
		ArrayList<HupuBBSForum> mine = db.queryAllUserForum("1001");
		String[] order = new String[mine.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = mine.get(i).getForumId();
		}
		assertEquals(Arrays.asList("11", "21", "12", "31"), Arrays.asList(order));
	}

	@Test
	public void postsAreUpsertedByTid() {
		db.savePostList(new ArrayList<HupuBBSPost>(Arrays.asList(new HupuBBSPost(5001, "11", "标题", 100, 200, 1, 0),
				new HupuBBSPost(5002, "11", "另一个", 100, 150, 0, 0))));
		// Saving tid 5001 again updates its replies and last post without adding a row; 5001 is
		// expected at index 0.
		db.savePostList(new ArrayList<HupuBBSPost>(Arrays.asList(new HupuBBSPost(5001, "11", "标题", 100, 300, 2, 1))));
		ArrayList<HupuBBSPost> posts = db.queryAllPostListById("11", true);
		assertEquals(2, posts.size());
		assertEquals(2, posts.get(0).getReplies());
		assertEquals(300, posts.get(0).getLastPost());
		// Clearing by fid removes every post of forum 11.
		db.clearForumPostListByFid("11");
		assertEquals(0, db.queryAllPostListById("11", true).size());
	}

	@Test
	public void boardPasswordsAreKeptPerBoardAndUser() {
		db.saveForumPwd("22", "one", "1001");
		db.saveForumPwd("22", "two", "1002");
		// A later password for the same board and user overwrites the earlier one, while another
		// user's is kept apart.
		db.saveForumPwd("22", "three", "1001");
		assertEquals("three", db.queryForumPwByFid("22", "1001"));
		assertEquals("two", db.queryForumPwByFid("22", "1002"));
		// A missing password gives the empty string, not null.
		assertEquals("", db.queryForumPwByFid("23", "1001"));
	}
}
