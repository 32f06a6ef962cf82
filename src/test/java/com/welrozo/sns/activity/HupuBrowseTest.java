/*
 * Checks that the in-app browser loads its url extra into the WebView and that its back, forward,
 * refresh and close buttons drive that WebView. A shadow WebView loads no pages, so history is
 * pushed by hand. Back and forward are then judged by the shadow's invocation counts and its
 * current url. A pause-stop-restart cycle in between checks that leaving the app and returning
 * keeps the current page.
 */
package com.welrozo.sns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.welrozo.sns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HupuBrowseTest {

	@Test
	public void itLoadsTheUrlAndMovesBackForwardRefreshesAndCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HupuBrowse.class);
		// The address is passed under the extra key "url", and the activity loads it during setup.
		intent.putExtra("url", "http://localhost:18080/thread/5001.html");
		ActivityController<HupuBrowse> controller = Robolectric.buildActivity(HupuBrowse.class, intent).setup();
		HupuBrowse browse = controller.get();
		WebView webView = (WebView) browse.findViewById(R.id.webview);
		ShadowWebView web = shadowOf(webView);
		assertEquals("http://localhost:18080/thread/5001.html", web.getLastLoadedUrl());

		// the pages visited: the first one, then a link on it
		web.pushEntryToHistory("http://localhost:18080/thread/5001.html");
		web.pushEntryToHistory("http://localhost:18080/thread/5003.html");
		// With two entries pushed, back moves the shadow to the first entry, which webView.getUrl
		// then reports.
		browse.findViewById(R.id.browse_back).performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals("http://localhost:18080/thread/5001.html", webView.getUrl());
		browse.findViewById(R.id.browse_advance).performClick();
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals("http://localhost:18080/thread/5003.html", webView.getUrl());
		// Refresh is checked only by its count; the url is not compared.
		browse.findViewById(R.id.browse_refresh).performClick();
		assertEquals(1, web.getReloadInvocations());

		// the user leaves the app and comes back: the page stays
		controller.pause().stop().restart().start().resume();
		assertEquals("http://localhost:18080/thread/5003.html", webView.getUrl());
		browse.findViewById(R.id.browse_close).performClick();
		assertTrue(browse.isFinishing());
	}
}
