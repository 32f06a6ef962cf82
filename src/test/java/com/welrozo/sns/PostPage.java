package com.welrozo.sns;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the part of assets/post_page.html, whose script Robolectric does not run: it reads the
 * javascript: calls that HupuBBSPostActivity loads, keeps what the page would show, and calls back
 * through the "reply" object as the script does.
 */
public class PostPage {
	/**
	 * A WebView shadow that keeps every URL loaded, not only the last, and refuses a call from
	 * another thread than the main one, as a WebView does.
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		public final List<String> urls = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			// Throwing here fails the test whenever the app touches the WebView from a background
			// thread.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException("WebView called on " + Thread.currentThread().getName());
			}
			urls.add(url);
			super.loadUrl(url);
		}
	}

	private final WebView webView;
	private final RecordingWebView shadow;
	/**
	 * Index of the next unhandled entry in shadow.urls; entries are never removed.
	 */
	private int read = 0;
	public List<String> main = new ArrayList<String>();
	public String lightsTitle = "";
	public String repliesTitle = "";
	public final List<List<String>> lights = new ArrayList<List<String>>();
	public final List<List<String>> replies = new ArrayList<List<String>>();
	public final List<String> calls = new ArrayList<String>();

	public PostPage(WebView webView) {
		this.webView = webView;
		this.shadow = Shadow.extract(webView);
	}

	/** The page has loaded: the WebViewClient hears of it. */
	public void load() throws Exception {
		shadow.getWebViewClient().onPageFinished(webView, "file:///android_asset/post_page.html");
		settle();
	}

	/** Calls a method of the page's "reply" object, as the script does. */
	public void reply(String name, Object... args) throws Exception {
		Object delegate = shadow.getJavascriptInterface("reply");
		// Every public method with that name and argument count is invoked, so two overloads of
		// the same arity would both run.
		for (Method m : delegate.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				m.invoke(delegate, args);
			}
		}
	}

	/**
	 * Runs the app and the page until neither has had anything to do for half a second, and none of
	 * the app's background threads is running (for twenty seconds at most).
	 */
	public void settle() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		long quietSince = System.currentTimeMillis();
		// Example: a URL handled at 100 ms resets quietSince, so the loop runs at least until 600
		// ms; only the 20-second limit ends it sooner.
		while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Handles one URL per pass with the looper idled in between, so work posted by a reply
			// is run before the next URL.
			if (read < shadow.urls.size()) {
				run(shadow.urls.get(read++));
				quietSince = System.currentTimeMillis();
			} else {
				// A running app thread counts as activity, since it may still post work or load a
				// URL.
				if (TestSupport.appThreadRunning()) {
					quietSince = System.currentTimeMillis();
				}
				Thread.sleep(20);
			}
		}
	}

	private void run(String url) throws Exception {
		if (!url.startsWith("javascript:")) {
			return;
		}
		String call = url.substring("javascript:".length());
		String name = call.substring(0, call.indexOf('('));
		// Example: javascript:addLightTitle("t",true) gives the name addLightTitle and the
		// arguments [t, true].
		List<String> a = args(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
		calls.add(name);
		if (name.equals("addMainPost")) {
			main = a;
			lightsTitle = "";
			lights.clear();
			repliesTitle = "";
			replies.clear();
			reply("initLightPost");
		} else if (name.equals("addLightTitle")) {
			// The title is kept only when the second argument is the literal true; otherwise it is
			// stored empty.
			lightsTitle = a.get(1).equals("true") ? a.get(0) : "";
			lights.clear();
		} else if (name.equals("addAllTitle")) {
			repliesTitle = a.get(1).equals("true") ? a.get(0) : "";
			replies.clear();
		} else if (name.equals("addLightPost")) {
			lights.add(a);
			reply("loadNextLight");
		} else if (name.equals("addAllPost")) {
			replies.add(a);
			reply("loadNextReply");
		} else if (name.equals("loadPublish")) {
			replies.add(a);
			reply("loadPublishEnd");
		} else if (name.equals("clearPost")) {
			// clearPost replaces the main post, empties both lists, sets the fixed replies title
			// and asks for the first reply again.
			main = a;
			lightsTitle = "";
			lights.clear();
			replies.clear();
			repliesTitle = "全部回帖";
			reply("loadNextReply");
		} else if (name.equals("lightSuccess")) {
			for (List<String> r : replies) {
				// The reply whose sixth field equals the second argument gets its third field set
				// to the new light count; a count of "0" leaves it unchanged.
				if (r.get(5).equals(a.get(1)) && !a.get(0).equals("0")) {
					r.set(2, a.get(0));
				}
			}
		}
	}

	/**
	 * The arguments of a JavaScript call: strings with backslash escapes, numbers and booleans. A
	 * line break inside a string is a syntax error, as in JavaScript.
	 */
	static List<String> args(String s) {
		List<String> list = new ArrayList<String>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				// A string with no closing quote runs past the end and throws
				// StringIndexOutOfBoundsException.
				for (i++; s.charAt(i) != '"'; i++) {
					if (s.charAt(i) == '\n' || s.charAt(i) == '\r') {
						throw new IllegalArgumentException("SyntaxError: line break in a string: " + s);
					}
					if (s.charAt(i) == '\\') {
						c = s.charAt(++i);
						// A backslash followed by x reads two hex digits and one followed by u
						// reads four, so u0041 after a backslash becomes A; n and r become line
						// breaks, and any other escaped character stands for itself.
						int hex = c == 'x' ? 2 : c == 'u' ? 4 : 0;
						if (hex > 0) {
							sb.append((char) Integer.parseInt(s.substring(i + 1, i + 1 + hex), 16));
							i += hex;
							continue;
						}
						sb.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
						continue;
					}
					sb.append(s.charAt(i));
				}
				list.add(sb.toString());
				i++;
			} else if (c == ',' || c == ' ') {
				i++;
			} else {
				// A bare token runs to the next comma and is trimmed, so true, 12 and -1 come back
				// as the strings "true", "12" and "-1".
				int end = s.indexOf(',', i);
				end = end < 0 ? s.length() : end;
				list.add(s.substring(i, end).trim());
				i = end;
			}
		}
		return list;
	}
}
