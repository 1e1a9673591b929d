/*
 * Exposes one method to page script that builds a video API request from the shared current URL
 * and a cookie, then asks the system to open it as video.
 */
package com.unicom.xfgc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.net.URLEncoder;

/**
 * 页面脚本 window.JSInterface 调用的定向视频接口
 */
public class JSInterface {
	/**
	 * Used only to start the player activity.
	 */
	private Context mContext;

	public JSInterface(Context context) {
		mContext = context;
	}

	/** 通过定向流量服务器播放截获的视频(ActivityHtml.currUrl) */
	@JavascriptInterface
	public void startVideo(int type, String cookie) {
		// Reads the shared static ActivityHtml.currUrl at call time, so the URL is whatever the
		// web client last recorded. The type is appended raw, and the URL and cookie are
		// percent-encoded.
		String url = Constants.videoApiUrl + "?type=" + type + "&url=" + URLEncoder.encode(ActivityHtml.currUrl)
				+ "&cookie=" + URLEncoder.encode(cookie);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		mContext.startActivity(intent);
	}
}
