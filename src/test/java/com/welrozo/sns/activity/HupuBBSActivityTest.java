package com.welrozo.sns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.TestSupport;
import com.welrozo.sns.utilities.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HupuBBSActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void startShowsMainScreenAndHintsWhenTheServerIsDown() throws Exception {
		HupuBBSActivity activity = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();

		assertEquals(activity.getString(R.string.home_title),
				((TextView) activity.findViewById(R.id.navigation_title)).getText().toString());
		Button userForum = (Button) activity.findViewById(R.id.user_forum);
		Button allCategory = (Button) activity.findViewById(R.id.all_category);
		assertEquals("我的版块", userForum.getText().toString());
		assertEquals("所有版块", allCategory.getText().toString());
		assertEquals(0xffffffff, allCategory.getCurrentTextColor());
		assertEquals(activity.getResources().getColor(R.color.category_list_text), userForum.getCurrentTextColor());

		final String hint = PreferenceStore.getInstance(activity).getHintInfo("net_hint_info", "");
		assertTrue(hint.length() > 0);
		TestSupport.waitFor(() -> TestSupport.toasts().contains(hint));
	}
}
