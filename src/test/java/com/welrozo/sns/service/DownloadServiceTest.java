/*
 * Exercises the update download from two sides. On the full path, the main activity's daily check
 * offers a release, the confirm button starts DownloadService, and the finished file goes to the
 * package installer. On the failure paths, the download cannot connect or is stopped midway. A
 * local BBS server supplies the release record and package. A JDK HttpServer that sends part of a
 * body and then waits on a latch serves as a slow download. Completion comes back as a broadcast
 * on an action named in the service intent, so the test also checks that the same action from
 * another package starts nothing.
 */
package com.welrozo.sns.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.welrozo.sns.TestSupport;
import com.welrozo.sns.activity.HupuBBSActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.BbsServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Test
	public void theDailyCheckOffersTheReleaseWhichIsDownloadedAndInstalled() throws Exception {
		TestSupport.reset();
		// Fields of the first release record used below: 1 is the version, 2 the package length in
		// bytes and 3 the dialog message.
		final String[] release = TestSupport.records("release").get(0);
		BbsServer server = TestSupport.startServer();
		try {
			final HupuBBSActivity main = Robolectric.buildActivity(HupuBBSActivity.class).setup().get();
			// The check answers after setup has returned, so the dialog is polled for.
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(release[3], shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			final Application app = RuntimeEnvironment.getApplication();
			TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(Integer.parseInt(release[2]), start.getIntExtra("length", 0));
			// The service is built from the captured intent and started by hand with no flags and
			// start id 1; a notification exists right after.
			Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			assertTrue(shadowOf(notifications).getAllNotifications().size() > 0);

			TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The install data is a file path. The file's size must equal the advertised length,
			// and its text must begin with the version, a space and the message.
			byte[] bytes = Files.readAllBytes(new File(install.getData().getPath()).toPath());
			assertEquals(Integer.parseInt(release[2]), bytes.length);
			assertTrue(new String(bytes, StandardCharsets.UTF_8).startsWith(release[1] + " " + release[3]));

			// another app that sends the same action with its own package is not heard
			PackageInfo other = new PackageInfo();
			other.packageName = "com.example.other";
			// The other package is installed so createPackageContext can return a context for it.
			shadowOf(app.getPackageManager()).installPackage(other);
			Intent foreign = new Intent("com.welrozo.sns.service.DownloadService_auto");
			foreign.putExtra("apkUpdate", "/sdcard/other.apk");
			app.createPackageContext("com.example.other", 0).sendBroadcast(foreign);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(main).getNextStartedActivity());

			// checked once a day
			ShadowAlertDialog.reset();
			Robolectric.buildActivity(HupuBBSActivity.class).setup();
			// A second main activity on the same day shows no dialog. The sleep gives any check
			// time to run before the looper is idled.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aFailedOrCancelledDownloadClearsItsNotificationAndHandsOnNoPackage() throws Exception {
		TestSupport.reset();
		final CountDownLatch cancelled = new CountDownLatch(1);
		// Declares a 4096-byte body but sends only 1024 bytes, then waits up to ten seconds on the
		// latch before sending the last 3072.
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 18081), 0);
		slow.createContext("/package.apk", exchange -> {
			exchange.sendResponseHeaders(200, 4096);
			exchange.getResponseBody().write(new byte[1024]);
			exchange.getResponseBody().flush();
			try {
				cancelled.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write(new byte[3072]);
			exchange.close();
		});
		slow.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// the server is not there
			final ServiceController<DownloadService> failed = Robolectric.buildService(DownloadService.class,
					download("http://localhost:18082/package.apk")).create().startCommand(0, 1);
			TestSupport.waitFor(() -> shadowOf(failed.get()).isStoppedBySelf());
			assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

			// the service is stopped while the package comes
			final ServiceController<DownloadService> stopped = Robolectric.buildService(DownloadService.class,
					download("http://localhost:18081/package.apk")).create().startCommand(0, 1);
			// Waits until the service has counted the first 1024 bytes in downloadFileSize, so
			// destroy comes in the middle of the download.
			TestSupport.waitFor(() -> (Integer) ReflectionHelpers.getField(stopped.get(), "downloadFileSize") == 1024);
			stopped.destroy();
			// Releasing the latch lets the server send the rest of the body.
			cancelled.countDown();
			TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty() && !TestSupport.appThreadRunning());
			shadowOf(Looper.getMainLooper()).idle();
			// A stopped download sends no completion broadcast, so no package is handed on.
			assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		} finally {
			slow.stop(0);
		}
	}

	/**
	 * Sets className to the activity, serviceName to the completion action, apkUpdate to the
	 * package URL and length to 4096, the size the slow server declares.
	 */
	private static Intent download(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
		intent.putExtra("className", HupuBBSActivity.class.getName());
		intent.putExtra("serviceName", "com.welrozo.sns.service.DownloadService_auto");
		intent.putExtra("apkUpdate", url);
		intent.putExtra("length", 4096);
		return intent;
	}
}
