package com.welrozo.sns;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrozo.sns.activity.HupuBBSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BbsServer;

/**
 * Starts the program as a user does: the forum stand-in, then HupuBBSActivity in Robolectric, and
 * prints what the main screen shows. Left out of the normal test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.reset();
		BbsServer server = TestSupport.startServer();
		try {
			HupuBBSActivity activity = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();
			final ListView list = (ListView) activity.findViewById(R.id.allcategorylist);
			// Blocks until the app's background load has filled the adapter.
			TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
			StringBuilder screen = new StringBuilder("\n== ");
			screen.append(text(activity.findViewById(R.id.navigation_title))).append(" ==\n");
			screen.append(text(activity.findViewById(R.id.user_forum))).append(" | ")
					.append(text(activity.findViewById(R.id.all_category))).append('\n');
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				screen.append("  ").append(text(adapter.getView(i, null, list).findViewById(R.id.category_name))).append('\n');
			}
			System.out.println(screen);
		} finally {
			// Runs even when the wait times out, so the fixed port is freed for the next run.
			server.stop();
		}
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}
}
