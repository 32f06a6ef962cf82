package com.welrozo.sns;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrozo.sns.activity.HupuBBSActivity;
import com.welrozo.sns.activity.HupuBBSCategoryActivity;
import com.welrozo.sns.activity.HupuBBSLoginActivity;
import com.welrozo.sns.base.Settings;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.handler.JsonParser;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.BbsServer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Shared test set-up: fresh singletons, a connected WIFI network, and waiting on background threads. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Drops the app's singletons, which outlive Robolectric's per-test application, and connects WIFI. */
	public static void reset() throws Exception {
		// Each pair names a class and its private static instance field; renaming such a field in
		// the app makes reset throw NoSuchFieldException.
		clear(PreferenceStore.class, "preferenceStore");
		clear(HupuBBSLoginInfo.class, "loginInfo");
		clear(HupuHttpConnection.class, "httpConnection");
		clear(HupuDatabaseHelper.class, "databaseHelper");
		clear(Settings.class, "settings");
		clear(JsonParser.class, "jsonParse");
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so it is written into the field directly.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Recreated at once against the new application context, after the old instance was
		// dropped above.
		PreferenceStore.getInstance(context);
	}

	private static void clear(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		// Static fields take null as the target object.
		f.set(null, null);
	}

	/** Starts the forum stand-in on the port that res/raw/snsapi names. */
	public static BbsServer startServer() throws Exception {
		// A relative path, so tests must run with the project directory as the working directory.
		return startServer(Paths.get("stubs/server/bbs-data.txt"));
	}

	public static BbsServer startServer(Path data) throws Exception {
		// The port is fixed, so only one server can be bound at a time and each test must stop its
		// own.
		BbsServer server = new BbsServer(18080, data);
		server.start();
		return server;
	}

	/** Resets the app's singletons and runs the forum stand-in around each test. */
	public static class ServerRule extends ExternalResource {
		public BbsServer server;

		@Override
		protected void before() throws Throwable {
			reset();
			server = startServer();
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	/** The stand-in's data records of one kind, split into their fields. */
	public static List<String[]> records(String kind) throws Exception {
		List<String[]> list = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/server/bbs-data.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith(kind + "|")) {
				// Limit -1 keeps trailing empty fields, so kind|x|y| splits into four fields with
				// the last one empty.
				list.add(line.split("\\|", -1));
			}
		}
		return list;
	}

	/** Logs in through the login screen, as a user does. */
	public static void login(String uname, String pwd) throws Exception {
		final HupuBBSLoginActivity login = Robolectric.buildActivity(HupuBBSLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.uname)).setText(uname);
		((EditText) login.findViewById(R.id.pwd)).setText(pwd);
		// The click starts the login; finishing the login screen is taken as the sign that it went
		// through.
		login.findViewById(R.id.submit).performClick();
		waitFor(() -> login.isFinishing());
	}

	/** Opens a category's screen from the main screen's row, then the board's screen from its row. */
	public static Intent openBoard(int categoryRow, final int boards, int boardRow) throws Exception {
		HupuBBSActivity main = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();
		// Selects the all-categories tab so the list holds categories.
		main.findViewById(R.id.all_category).performClick();
		final ListView categories = (ListView) main.findViewById(R.id.allcategorylist);
		// Waits only until the chosen row exists, not for the full list.
		waitFor(() -> categories.getAdapter().getCount() > categoryRow);
		categories.getAdapter().getView(categoryRow, null, categories).performClick();
		// The category screen is built from the intent the click produced, as Android would launch
		// it.
		HupuBBSCategoryActivity category = Robolectric.buildActivity(HupuBBSCategoryActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView forums = (ListView) category.findViewById(R.id.forumslist);
		// boards must be the exact board count, or the wait times out after ten seconds.
		waitFor(() -> forums.getAdapter() != null && forums.getAdapter().getCount() == boards);
		forums.getAdapter().getView(boardRow, null, forums).performClick();
		// Returns the board screen's intent without starting it; the caller builds that activity.
		return shadowOf(category).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper is idled before each check, so work posted by background threads runs
			// first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			// The 20 ms pause gives background threads time between checks.
			Thread.sleep(20);
		}
	}

	/** The app starts its work with new Thread(), whose threads are named Thread-N. */
	public static boolean appThreadRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matches default thread names only, so any default-named live thread counts,
			// including ones the app did not start.
			if (thread.isAlive() && thread.getName().matches("Thread-\\d+")) {
				return true;
			}
		}
		return false;
	}

	/** The texts of the toasts shown so far, whose views are the app's toast_layout. */
	public static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			View view = toast.getView();
			// Each shown toast must carry a view with toast_text, or this throws.
			texts.add(((TextView) view.findViewById(R.id.toast_text)).getText().toString());
		}
		return texts;
	}
}
