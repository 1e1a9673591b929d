/*
 * Robolectric tests that start ActivityHtml with a url extra and reach its shared static webView
 * and currUrl. They call the shadow's web view client, chrome client, download listener and
 * JavaScript bridge directly. Results are checked through the last loaded URL, started intents,
 * toasts and dialogs. Static state such as Constants.urlList and the webView carries over between
 * starts and tests, so tests clear the list first or read the view right after starting.
 */
package com.unicom.xfgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.unicom.sdqcsq.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActivityHtmlTest {

	/**
	 * setup() drives create, start and resume, so the web view exists and has loaded the url extra
	 * on return.
	 */
	private ActivityController<ActivityHtml> controller(String url) {
		return Robolectric.buildActivity(ActivityHtml.class, new Intent().putExtra("url", url)).setup();
	}

	private ActivityHtml start(String url) {
		return controller(url).get();
	}

	/**
	 * Reads through the static webView, so it always refers to the most recently started
	 * activity's view.
	 */
	private WebViewClient client() {
		return shadowOf(ActivityHtml.webView).getWebViewClient();
	}

	private String lastLoaded() {
		return shadowOf(ActivityHtml.webView).getLastLoadedUrl();
	}

	/** -Durl=... opens a page of one's own choosing */
	@Test
	public void opensPage() {
		// Falls back to a fixed page when no -Durl system property is given.
		String url = System.getProperty("url", "http://m.letv.com/");
		ActivityHtml activity = start(url);
		assertEquals(url, lastLoaded());
		assertTrue(ActivityHtml.webView.getSettings().getJavaScriptEnabled());
		assertTrue(start("http://m.letv.com/").isLetv);
		assertTrue(start("http://m.kugou.com/").isKugou);
		// The left button must both finish the activity and leave its decor view with no children.
		activity.findViewById(R.id.LeftButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(0, ((ViewGroup) activity.getWindow().getDecorView()).getChildCount());
	}

	@Test
	public void progressBarFollowsLoadThenHides() {
		start("http://example.com/");
		ProgressWebView view = ActivityHtml.webView;
		// The progress bar is child 0 because the ProgressWebView constructor adds it before any
		// page content.
		ProgressBar bar = (ProgressBar) view.getChildAt(0);
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void linksPlayOrAreRefusedOrLoad() {
		// Cleared so that hosts added by other tests do not change which links are refused.
		Constants.urlList.clear();
		ActivityHtml activity = start("http://m.letv.com/");
		ProgressWebView view = ActivityHtml.webView;
		// A .3gp link is consumed (returns true) and handed to an external ACTION_VIEW viewer with
		// the same URL.
		assertTrue(client().shouldOverrideUrlLoading(view, "http://m.letv.com/a.3gp"));
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("http://m.letv.com/a.3gp", player.getDataString());
		// A link whose host is not on the list loads in place and clears the site flag set at
		// start.
		client().shouldOverrideUrlLoading(view, "http://example.com/b");
		assertEquals("http://example.com/b", lastLoaded());
		assertFalse(activity.isLetv);
		// A host from the built-in list is refused with a toast, and nothing new loads, so the
		// last URL stays the previous page.
		client().shouldOverrideUrlLoading(view, "http://www.youku.com/v");
		assertEquals("此链接不走定向流量，不能直接下载！", ShadowToast.getTextOfLatestToast());
		assertEquals("http://example.com/b", lastLoaded());
	}

	@Test
	public void addUrlListTrimsSkipsEmptyAndKeepsEachHostOnce() {
		Constants.urlList.clear();
		// The input "a.com,, ,b.com " splits on commas, each part is trimmed, and empty or blank
		// parts are dropped. The repeat "a.com" on the next line is not added twice, and the five
		// built-in hosts come back ahead of the added ones after clear().
		Constants.addUrlList("a.com,, ,b.com ");
		Constants.addUrlList("a.com");
		assertEquals(Arrays.asList("tudou.com", "hunantv.com", "tv.sohu.com", "youku.com", "m.baidu.com", "a.com", "b.com"), Constants.urlList);
	}

	@Test
	public void siteScriptsGoToTheirSites() {
		ActivityHtml activity = start("http://m.kugou.com/");
		ProgressWebView view = ActivityHtml.webView;
		// Page starts on known sites inject each site's own script as a javascript: URL.
		client().onPageStarted(view, "http://m.letv.com/v", null);
		assertTrue(lastLoaded().contains("letvtab xfooter"));
		client().onPageStarted(view, "http://m.kugou.com/", null);
		assertTrue(lastLoaded().contains("parseAudio"));
		// onPageFinished records the page URL in the static currUrl.
		client().onPageFinished(view, "http://m.y.qq.com/n");
		assertEquals("http://m.y.qq.com/n", ActivityHtml.currUrl);
		client().onLoadResource(view, "http://3g.163.com/a.css");
		assertTrue(lastLoaded().contains("index-p31 header-channel"));
		// a phone runs more than one task; the code reads the second
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(new RunningTaskInfo(), new RunningTaskInfo()));
		client().onLoadResource(view, "http://www.letv.com/a.js");
		// With the two running tasks set up above, this resource load injects the stored Constants
		// script.
		assertEquals("javascript:" + Constants.letvJs, lastLoaded());
		// other sites from a kugou page: video blanked, audio kept; after leaving kugou audio too
		client().onLoadResource(view, "http://example.com/a.js");
		assertTrue(lastLoaded().contains("getElementsByTagName('video')"));
		// Navigating away through shouldOverrideUrlLoading clears the start-page flag, so the next
		// injection blanks audio as well.
		client().shouldOverrideUrlLoading(view, "http://example.com/");
		client().onLoadResource(view, "http://example.com/a.js");
		assertTrue(lastLoaded().contains("getElementsByTagName('audio')"));
	}

	@Test
	public void blockedRequestsGetEmptyResponses() {
		start("http://example.com/");
		ProgressWebView view = ActivityHtml.webView;
		// A play request is answered with a response whose data is null, so the page gets an empty
		// body; its URL is kept in currUrl for the bridge.
		String play = "http://pv.funshion.com/v7/video/play/?id=1";
		assertNull(client().shouldInterceptRequest(view, play).getData());
		assertEquals(play, ActivityHtml.currUrl);
		assertNull(client().shouldInterceptRequest(view, "http://jobsfe.funshion.com/a").getData());
		assertNull(client().shouldInterceptRequest(view, "http://ws.stream.qqmusic.qq.com/a.m4a").getData());
		// Requests that are not blocked return null, which lets the WebView fetch them normally.
		assertNull(client().shouldInterceptRequest(view, "http://example.com/a.js"));
	}

	@Test
	public void bridgePlaysCaughtVideoThroughVideoApi() throws Exception {
		ActivityHtml activity = start("http://m.letv.com/");
		ProgressWebView view = ActivityHtml.webView;
		// Registered under "JSInterface", the same name the injected javascript: calls use.
		JSInterface bridge = (JSInterface) shadowOf(view).getJavascriptInterface("JSInterface");
		String play = "http://pm.funshion.com/v7/media/play/?id=7";
		// Intercepting a play request makes the client load a script call to startVideo with type
		// 0 and an empty cookie.
		client().shouldInterceptRequest(view, play);
		assertEquals("javascript:window.JSInterface.startVideo(0,'')", lastLoaded());
		bridge.startVideo(0, "");
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		// An empty cookie encodes to nothing, so the data URL ends in "cookie=".
		assertEquals(Constants.videoApiUrl + "?type=0&url=" + URLEncoder.encode(play, "UTF-8") + "&cookie=", video.getDataString());
		String api = "http://api.letv.com/mms/out/video/play?id=8";
		// A cookie stored for the API URL is read back and passed as the second startVideo
		// argument.
		CookieManager.getInstance().setCookie(api, "uid=5");
		client().onLoadResource(view, api);
		assertEquals("javascript:window.JSInterface.startVideo(0,'uid=5')", lastLoaded());
		bridge.startVideo(0, "uid=5");
		// "uid=5" percent-encodes to "uid%3D5".
		assertEquals(Constants.videoApiUrl + "?type=0&url=" + URLEncoder.encode(api, "UTF-8") + "&cookie=uid%3D5",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backKeyGoesBackThenClosesOnKugouHome() {
		ActivityHtml activity = start("http://example.com/");
		ShadowWebView web = shadowOf(ActivityHtml.webView);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history available, back calls goBack once and the key counts as handled.
		web.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, web.getGoBackInvocations());
		web.setCanGoBack(false);
		// An empty currUrl with no history must not finish the activity.
		ActivityHtml.currUrl = "";
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		// With no history on the start page, back is handled by finishing.
		ActivityHtml.currUrl = "http://m.kugou.com/";
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(activity.isFinishing());
	}

	/**
	 * Resets toasts, fires the download listener with empty user agent, disposition and MIME type,
	 * then polls up to 200 times at 25 ms, about 5 seconds. Each pass idles the main looper so
	 * toasts posted from the download's background work get shown. It returns null if no toast
	 * appears in time.
	 */
	private String download(String url) throws InterruptedException {
		ShadowToast.reset();
		shadowOf(ActivityHtml.webView).getDownloadListener().onDownloadStart(url, "", "", "", 0);
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void downloadSavesOpensOrFails() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 takes a free local port. Every request is counted, and paths starting with
		// /missing get a 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = "song".getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			// Mounted storage makes the download save under the xfgc folder of external storage.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ActivityHtml activity = start("http://example.com/");
			File file = new File(Environment.getExternalStorageDirectory(), "xfgc/song.mp3");
			assertEquals("下载完成！", download(base + "song.mp3"));
			// The progress shown during the download must be a cancelable ProgressDialog.
			assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertEquals("song", new String(Files.readAllBytes(file.toPath())));
			Intent open = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(Uri.fromFile(file), open.getData());
			assertEquals("audio/*", open.getType());
			// The same file name again reports completion without a new request, so the count
			// stays 1.
			assertEquals("下载完成！", download(base + "song.mp3"));
			assertEquals(1, requests.get());
			// A 404 yields the failure toast and leaves no partial file behind.
			assertEquals("下载失败！", download(base + "missing.pdf"));
			assertFalse(new File(file.getParentFile(), "missing.pdf").exists());
			// An encoded "../" in the name fails, and nothing is written outside the folder.
			assertEquals("下载失败！", download(base + "..%2Fescape.txt"));
			assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.txt").exists());
			// With storage removed, a different toast appears while a request is still made,
			// taking the count to 2.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			assertEquals("开始下载！", download(base + "other.mp3"));
			assertEquals(2, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pauseClearsProxyAndDestroyEndsView() {
		// Set beforehand so that pause clearing it to "" can be seen.
		System.setProperty("http.proxyHost", "proxy");
		ActivityController<ActivityHtml> controller = controller("http://example.com/");
		ShadowWebView web = shadowOf(ActivityHtml.webView);
		controller.pause();
		assertEquals("", System.getProperty("http.proxyHost"));
		assertTrue(web.wasOnPauseCalled());
		controller.stop().destroy();
		assertTrue(web.wasDestroyCalled());
		AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
		// Somewhere in the lifecycle, the activity must have requested audio focus with a
		// transient-gain duration hint.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
	}
}
