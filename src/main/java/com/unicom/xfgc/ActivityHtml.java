/*
 * Hosts one web page in a ProgressWebView, loaded from the launching intent's "url" extra, and
 * changes what pages show by injecting JavaScript and intercepting requests. The WebViewClient set
 * in onCreate sorts each URL by host into the isLetv, isKugou and isQQMusic flags. On page start,
 * page finish and each resource load, it runs scripts that hide page elements, rewrite or blank
 * audio and video sources, or call into the JSInterface object registered on the page. Link clicks
 * are handed to an external viewer, refused when they match an entry of Constants.urlList, or
 * loaded in place. Downloads go through MyWebViewDownLoadListener to a DownloaderTask that writes
 * into an xfgc folder on external storage, shows progress in a shared static ProgressDialog and
 * opens the saved file when done.
 */
package com.unicom.xfgc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.unicom.sdqcsq.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * htmlActivity
 */
@SuppressLint("NewApi")
public class ActivityHtml extends Activity {
	/**
	 * Same object as the activity; used as the Context for toasts, the progress dialog and system
	 * services, including from the inner listener and task classes.
	 */
	private Context mContext = this;
	/**
	 * Static, so it holds the view of the most recently created instance; every lifecycle method
	 * here acts on it.
	 */
	public static ProgressWebView webView;
	/**
	 * Static and shared by every DownloaderTask; null means no dialog is showing.
	 * showProgressDialog creates one only when this is null, and closeProgressDialog or a
	 * cancelled task sets it back to null.
	 */
	private static ProgressDialog mDialog;// 下载对话框
	/**
	 * Download folder, assigned by MyWebViewDownLoadListener before a DownloaderTask starts;
	 * doInBackground and onPostExecute both resolve file names against it.
	 */
	private File baseDirectory;// 文件路径
	/**
	 * Last media or page URL recorded by the web client callbacks; onKeyDown compares it with a
	 * fixed start URL when there is no history to go back to.
	 */
	public static String currUrl = "";
	public static  boolean isReturn = false;
	public static String lastUrl = "";
	public static boolean isShouldUrlLoading = false;
	public static boolean  news = false;

	/**
	 * Stops the audio element it looks up by id from autoplaying or preloading, and points its
	 * source at the fixed host in the script. parseAudio takes the text after 'storage', puts '80'
	 * before the part up to the first '.', and uses that as a port. For
	 * '...storage25.example/a.mp3' the port is 8025, inside 8021..8035, so the source becomes that
	 * host on port 8025 with path '/a.mp3'. For 'storage3.' the port 803 is out of range, so the
	 * source goes to the AudioPlay endpoint with the original URL. A hidden marker div stops the
	 * 'player' listener from being added twice.
	 */
	private static final String audioJS = "javascript:  if(document.getElementById('kugou')&&(document.getElementById('kugou').src).indexOf('203.0.113.10')==-1){ document.getElementById('kugou').preload='none';  document.getElementById('kugou').removeAttribute('autoplay');  parseAudio();};  if( document.getElementById('kugou')){ document.getElementById('kugou').preload='none'; document.getElementById('kugou').removeAttribute('autoplay');  document.getElementById('kugou').addEventListener('loadstart',function(){parseAudio();  return true; });  document.getElementById('kugou').addEventListener('play',function(){alert('playurl='+src); });  }  if(document.getElementById('player')&&!document.getElementById('xfgc_audio_event')){ var tempFlagDiv = document.createElement('div'); tempFlagDiv.id='xfgc_audio_event'; tempFlagDiv.style.display='none'; document.getElementById('player').parentNode.appendChild(tempFlagDiv); document.getElementById('player').addEventListener('DOMNodeInserted', parseAudio, false);} function parseAudio(){  var urlxfgc = document.getElementById('kugou').src;  if (urlxfgc.indexOf('203.0.113.10')>=0) return; if(urlxfgc==''||!urlxfgc){ return; }; var tempUrl =urlxfgc.substring(urlxfgc.indexOf('storage')+7);  var port ='80'+tempUrl.substring(0,tempUrl.indexOf('.')); var url ='http://203.0.113.10:'+port+tempUrl.substring(tempUrl.indexOf('/')); var intPort = parseInt(port); if(intPort>8020&&intPort<8036){    document.getElementById('kugou').src=url;}else{   document.getElementById('kugou').src = 'http://203.0.113.10:8088/xfgc/AudioPlay?type=3&url='+urlxfgc;}; };";

	/**
	 * Replaces window.onload with a handler that hides the element with id 'update' if it exists;
	 * the constants below follow the same pattern for other ids or for the first element with a
	 * given class name.
	 */
	private static final String hiddenTianyaJS = "javascript:window.onload=function(){if(document.getElementById('update')){ document.getElementById('update').style.display='none';} };";
	
	/**
	 * Checks each of the three ids separately, so any that are missing are skipped.
	 */
	private static final String hiddenkugouJS = "javascript:window.onload=function(){if(document.getElementById('mod_subnav')){ document.getElementById('mod_subnav').style.display='none';} if(document.getElementById('fmlist')){ document.getElementById('fmlist').style.display='none';} if(document.getElementById('playlist')){document.getElementById('playlist').style.display='none';} };";
	
	private static final String hidden163JS = "javascript:window.onload=function(){if(document.getElementsByClassName('index-p31 header-channel')){ document.getElementsByClassName('index-p31 header-channel')[0].style.display='none';};  }; ";
	
	private static final String hiddenqqMusicJS = "javascript:window.onload=function(){if(document.getElementsByClassName('mv')){ document.getElementsByClassName('mv')[0].style.display='none';}};";
	
	private static final String hiddenToutiaoJs = "javascript:window.onload=function(){if(document.getElementsByClassName('top_bar')){ document.getElementsByClassName('top_bar')[0].style.display='none';};  }; ";
	
	private static final String hiddenLetvJS = "javascript:window.onload=function(){if(document.getElementsByClassName('letvtab xfooter')){ document.getElementsByClassName('letvtab xfooter')[0].style.display='none';} }; ";

	/**
	 * Host-type flags, set in onCreate and reset for every in-place link in
	 * shouldOverrideUrlLoading; onLoadResource reads them to decide whether to leave audio and
	 * video sources alone.
	 */
	public boolean isLetv = false ;
	public boolean isQQMusic = false ;
	/**
	 * Start URL taken from the launching intent's "url" extra.
	 */
	private String url;
	public boolean isKugou = false ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");
			Log.i("", "lala---"+url);
		}

		// Sorts the start URL by prefix, setting at most one flag. news is static and is not reset
		// anywhere in this class, so once set it stays true for later instances in the same
		// process.
		if (url.startsWith("http://m.letv.com")) {
			isLetv = true;
		} else if(url.startsWith("http://m.kugou.com")){
			isKugou = true ;
		} else if(url.startsWith("http://m.y.qq.com")){
			isQQMusic = true ;
		}else if(url.startsWith("http://www.yidianzixun.com")){
			news = true  ;
		}else{
			isLetv = false ;
		}
		setContentView(R.layout.report);
		Button btnLeft = (Button) this.findViewById(R.id.LeftButton);
		// The left button closes the activity rather than stepping back through web history.
		OnClickListener backButtononClickListener = new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		//为控件添加事件
		btnLeft.setOnClickListener(backButtononClickListener);
		webView = (ProgressWebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true); // support zoom
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setSavePassword(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webView.requestFocus();
		// Routes downloads to MyWebViewDownLoadListener and exposes a JSInterface object to page
		// scripts as window.JSInterface, which the injected startVideo calls use.
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		webView.addJavascriptInterface(new JSInterface(this), "JSInterface");
		// Constants.addUrlList is called only while Constants.urlList is empty;
		// shouldOverrideUrlLoading later scans that list for refused links.
		if (Constants.urlList.isEmpty()) {
			Constants.addUrlList(null);
		}
		try {
			Thread.sleep(200);
		} catch (Exception e) {
		} 
		int index = url.indexOf("m.letv");
		Log.i("haha", "bijiao--" + index);
		webView.loadUrl(url);
		// The client is attached after loadUrl has been called; all per-page behavior below lives
		// in it.
		webView.setWebViewClient(new WebViewClient(){
			 @SuppressLint("NewApi")
			@Override
		    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		    {
		        Log.e("shouldInterceptRequest url ===============", url);
		        WebResourceResponse response = null ;
		         // Requests with these two play prefixes are not fetched. The URL goes into
		         // currUrl, the page is asked to call JSInterface.startVideo with an empty cookie
		         // string, and an empty response with no data stream is returned in place of the
		         // network response.
		         if(url.startsWith("http://pv.funshion.com/v7/video/play/?id=") 
		        		 || url.startsWith("http://pm.funshion.com/v7/media/play/?id=") ){
		        	 currUrl = url ;
						String CookieStr = "";
						view.loadUrl("javascript:window.JSInterface.startVideo(0,'"+CookieStr+"')");
						Log.e("sunzn", "Cookies = "+ CookieStr);
						
						response = new WebResourceResponse("application/octet-stream", "UTF-8", null);
		        }else if(url.startsWith("http://jobsfe.funshion.com")){
		        	Log.e("shouldInterceptRequest url===", url);
		        	response = new WebResourceResponse("application/octet-stream", "UTF-8", null);
		        }else{
						 // Streams from this host get an empty response with no MIME type; every
						 // other URL falls through to the default handling.
						 if(url.startsWith("http://ws.stream.qqmusic.qq.com") ){
				        	response = new WebResourceResponse(null, "UTF-8", null);
				        }else{
				        	 response =  super. shouldInterceptRequest(view, url) ;
				        }
				}
		        return response  ;
		    }          
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("shouldOverrideUrlLoading url ===============", url);
				 isShouldUrlLoading = true; 
				 // Links containing one of these video extensions or the '#stat_play' marker go to
				 // whichever app handles ACTION_VIEW and are not loaded here. Matching is
				 // case-sensitive, so '.MP4' matches but '.mp4' does not.
				 if(url.indexOf(".3gp")!=-1||url.indexOf(".MP4")!=-1||url.indexOf(".avi")!=-1||url.indexOf(".rmvb")!=-1||url.indexOf(".wmv")!=-1||url.indexOf(".flv")!=-1||url.indexOf("#stat_play")!=-1){
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						view.getContext().startActivity(intent);
		        }else{
		        	// Resets all three flags so that exactly one or none is true for the page
		        	// about to load; unlike onCreate, the third branch matches its host text
		        	// anywhere in the URL.
		        	if (url.startsWith("http://m.letv.com")) {
						isLetv = true ;
						isKugou = false ;
						isQQMusic = false;
					} else if(url.startsWith("http://m.kugou.com")){
						isKugou = true ;
						isQQMusic = false;
						isLetv = false ;
					} else if(url.indexOf("qq.com")!=-1){
						isQQMusic = true ;
						isKugou = false ;
						isLetv = false ;
					} else{
						isLetv = false;
						isKugou = false ;
						isQQMusic = false;
					}
		        	// A link that contains any entry of Constants.urlList as a substring shows a
		        	// warning toast and is not loaded; the first match ends the scan.
		        	boolean isForbideUrl = false ;
		        	for(String tempUrl : Constants.urlList){
		        		if(url.indexOf(tempUrl)!=-1){
		        			Toast t = Toast.makeText(mContext, "此链接不走定向流量，不能直接下载！", Toast.LENGTH_LONG);
		        			t.setGravity(Gravity.CENTER, 0, 0);
		        			t.show();
		        			isForbideUrl = true ;
		        			break;
		        		}
		        	}
		        	if(!isForbideUrl){
		        		view.loadUrl(url);
		        	}
		        }
				Log.d("WebView url===", url);
				// Always returns true, so the WebView never follows links on its own; every
				// in-place load goes through view.loadUrl above.
				return true;
			}
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				Log.e("onPageStarted  url =============== ", url);
				// Injects a host-specific script as soon as the page starts, then records the URL
				// in lastUrl.
				if (url.startsWith("http://m.letv.com")) {
					view.loadUrl(hiddenLetvJS);
				} else if(url.indexOf("kugou.com")>=0){
					view.loadUrl(audioJS);
				}else if(url.indexOf("qq.com")>=0){
					view.loadUrl("javascript:"+Constants.qqmusicJs);
				}
				lastUrl = url  ;
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				Log.e("onPageFinished  url =============== ", url);
				
				// Runs the hiding and music scripts again once the page has loaded; for the
				// matching music host it also records the page URL in currUrl.
				if (url.startsWith("http://m.letv.com")) {
					view.loadUrl(hiddenLetvJS);
				}else if(url.indexOf("qq.com")>=0){
					view.loadUrl(hiddenqqMusicJS);
					view.loadUrl("javascript:"+Constants.qqmusicJs);
					 currUrl = url  ;
				}
				super.onPageFinished(view, url);
			}

			public void onLoadResource(WebView view, String url) {
				Log.e("onLoadResource  url =============== ", url);
				
				/** 乐视视频定向代码 **/
				if (url.startsWith("http://api.letv.com")) {
					 // For this API host, records the resource URL and passes its cookies, as
					 // returned by CookieManager, to JSInterface.startVideo through an injected
					 // call.
					 currUrl = url   ;
					CookieManager cookieManager = CookieManager.getInstance();
					String CookieStr = cookieManager.getCookie(url);
					view.loadUrl("javascript:window.JSInterface.startVideo(0,'"+CookieStr+"')");
					Log.e("sunzn", "Cookies = "+ CookieStr);
				} else if(url.indexOf("qq.com")>=0){
					view.loadUrl(hiddenqqMusicJS);
					view.loadUrl("javascript:"+Constants.qqmusicJs);
				}else if (url.indexOf("letv.com") != -1) {
					ActivityManager am = (ActivityManager) ActivityHtml.this.getSystemService(Context.ACTIVITY_SERVICE);  
					List<RunningTaskInfo> taskInfos = am.getRunningTasks(2);  
					RunningTaskInfo task = taskInfos.get(1);  
					ComponentName topActivity = task.topActivity;  
					// Runs Constants.letvJs on each resource load from the matching host, apart
					// from the API host handled above.
					view.loadUrl("javascript:"+Constants.letvJs);
				}else if(url.indexOf("tianya.cn")!=-1){
					// Each of these hosts gets a script that hides one page element when the page
					// loads.
					view.loadUrl(hiddenTianyaJS);
				}else if(url.indexOf("163.com")!=-1){
					view.loadUrl(hidden163JS);
				}else if(url.indexOf("m.toutiao.com")!=-1){
					view.loadUrl(hiddenToutiaoJs);
				} else {
					// For any other host, blanks the src of every video element unless isLetv is
					// set, and of every audio element unless isQQMusic or isKugou is set. This
					// runs on every resource load, so media added later is cleared too.
					if(!isLetv){
						String videoUrl = "javascript: if(document.getElementsByTagName('video') && document.getElementsByTagName('video').length>0){  for(var i=0 ;i<document.getElementsByTagName('video').length;i++){  document.getElementsByTagName('video')[i].src='';  }  } ";
						view.loadUrl(videoUrl);
					}
					
					if(!isQQMusic && !isKugou){
						String audioUrl = "javascript: if(document.getElementsByTagName('audio') && document.getElementsByTagName('audio').length>0){  for(var i=0 ;i<document.getElementsByTagName('audio').length;i++){  document.getElementsByTagName('audio')[i].src='';  }  } ";
						view.loadUrl(audioUrl);
					}
				} 
				
				super.onLoadResource(view, url);
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through web history first. With no history it finishes only when currUrl
		// equals a fixed start URL, ignoring case. Otherwise the key goes to the default Activity
		// handling, as do all other keys.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return handled;
			} else if(currUrl.equalsIgnoreCase("http://m.kugou.com/")){
				finish();
				return handled;
			}
		}
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the static WebView together with the activity.
		webView.onResume();
	}

	@Override
	public void onPause() {
		// Sets the HTTP and HTTPS proxy system properties to empty strings before pausing. These
		// are process-wide, so any later Java networking in the app that reads them sees the empty
		// values.
		System.setProperty("http.proxyHost", "");
		System.setProperty("http.proxyPort", "");
		System.setProperty("https.proxyHost", "");
		System.setProperty("https.proxyPort", "");
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onDestroy() {
		// Requests transient music audio focus with a listener that ignores changes; the current
		// holder of focus is told it lost it before the WebView is torn down.
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(new OnAudioFocusChangeListener() {

			@Override
			public void onAudioFocusChange(int focusChange) {
			}
		}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		// Stops loading and hides the view before destroying it; in between, a
		// ZoomButtonsController for the view is set invisible.
		webView.stopLoading();
		webView.setVisibility(View.GONE);
		new ZoomButtonsController(webView).setVisible(false);
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Removes every view from the window's decor view, the WebView included, before the
		// activity finishes.
		ViewGroup view = (ViewGroup) getWindow().getDecorView();
		view.removeAllViews();
		super.finish();
	}

	/** 自定义下载 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		/**
		 * Without mounted external storage, only a toast is shown and nothing is downloaded.
		 * Otherwise it creates the xfgc folder under the external storage root (mkdir creates only
		 * that one level) and starts a new DownloaderTask with the URL. The MIME type, length and
		 * user agent given here are not passed on.
		 */
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// 判断是否有SDCard
			String sdCardState = Environment.getExternalStorageState();
			if (!sdCardState.equals(Environment.MEDIA_MOUNTED)) {
				Toast t = Toast.makeText(mContext, "开始下载！", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			} else {
				// 定义下载文件的保存路径
				File sdCardFile = Environment.getExternalStorageDirectory();
				String strPath = sdCardFile.getPath() + "/xfgc";
				baseDirectory = new File(strPath);
				if (!baseDirectory.exists()) {
					baseDirectory.mkdir();
				}
				// 用异步类DownloaderTask来做具体的下载工作
				DownloaderTask task = new DownloaderTask();
				task.execute(url);
			}
		}
	}

	/**
	 * 下载具体的步骤
	 */
	private class DownloaderTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set by onCancelled(); the copy loop checks it together with isCancelled() on every
		 * chunk.
		 */
		private boolean iscancel = false;

		public DownloaderTask() {
		}

		@Override
		protected String doInBackground(String... params) {
			// 分解出来URL,然后得到文件名，建立新的下载文件
			String url = params[0];
			int pos = url.lastIndexOf("/");
			String fileName = url.substring(pos + 1);
			fileName = URLDecoder.decode(fileName);
			Log.i("tag", "fileName=" + fileName);

			File file = new File(baseDirectory, fileName);
			if (!isInsideDirectory(baseDirectory, file)) {
				return null;
			}
			// A file of the same name is not downloaded again, but its name is still returned, so
			// onPostExecute opens the existing copy.
			if (file.exists()) {
				Log.i("tag", "The file has already exists.");
			} else {
				try {
					// 根据URL，创建请求
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response = client.execute(get);
					// Any status other than 200, or any exception from the request, sets the
					// result to null, which onPostExecute reports as a failure.
					if (HttpStatus.SC_OK == response.getStatusLine()
							.getStatusCode()) {
						// 获得返回的消息实体
						HttpEntity entity = response.getEntity();
						int len = (int) entity.getContentLength();
						InputStream input = entity.getContent();
						// 判断SDCard是否存在，创建文件、以更新文件内容
						String sdCardState = Environment.getExternalStorageState();
						if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
							try {
								FileOutputStream fos = new FileOutputStream(file);
								// Copies in 20 KB chunks.
								byte[] b = new byte[20480];
								int j = 0;
								int total = 0;
								while ((j = input.read(b)) != -1) {
									// After cancel, AsyncTask calls onCancelled instead of
									// onPostExecute, so the dialog is dismissed here. The partial
									// file is deleted and the request aborted.
									if (iscancel || isCancelled()) {
										if (mDialog != null) {
											mDialog.dismiss();
											mDialog = null;
										}
										deleteFile(file);
										get.abort();
										return null;
									} else {
										// Percent is the running byte total over the reported
										// content length: 10240 of 40960 bytes gives 25.
										total += j;
										// 更新进度条
										int temp = (int) (((float) total / len) * 100);
										publishProgress(temp);
										fos.write(b, 0, j);
									}
								}
								fos.flush();
								fos.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							Log.i("tag", "NO SDCard.");
						}
						if (input != null) {
							input.close();
						}
					} else {
						fileName = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					fileName = null;
				}
			}
			return fileName;
		}

		@Override
		protected void onCancelled(String result) { // 返回的String就是下载的文件名
			super.onCancelled(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			iscancel = true;
		}

		/**
		 * Runs on the UI thread: closes the dialog, then either reports failure, or reports
		 * success and opens the file with the intent from getFileIntent.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			closeProgressDialog();
			if (null == result) {
				Toast t = Toast.makeText(mContext, "下载失败！", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			} else {
				Toast t = Toast.makeText(mContext, "下载完成！", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				File file = new File(baseDirectory, result);
				Log.i("tag", "Path=" + file.getAbsolutePath());

				Intent intent = getFileIntent(file);
				startActivity(intent);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Passing this task lets the dialog's cancel listener call cancel(true) on it.
			showProgressDialog(this);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Ignored when no dialog is showing, for example after it has already been closed.
			int temp = values[0];
			if (null != mDialog) {
				mDialog.setProgress(temp);
			}
		}
	}

	/**
	 * Builds a horizontal progress dialog from 0 to 100, but only if none exists. The back key
	 * cancels it; touches outside do not.
	 */
	private void showProgressDialog(DownloaderTask task) {
		if (null == mDialog) {
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle("正在下载...");
			mDialog.setIcon(R.drawable.ic_launcher);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 样式(水平)
			mDialog.setMessage("\u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u93c2\u3086\u5af9\u9354\ue048\u6553\u93c2\u3086\u5af9\u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u93c2\u3086\u5af9\u95bf\u71b8\u67bb\u93b7\ufffd...");
			mDialog.setMax(100);
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
				}
			});
			mDialog.show();
		}
	}

	/**
	 * Does nothing when no dialog is showing, and clears mDialog so that the next download creates
	 * a new one.
	 */
	private void closeProgressDialog() {
		if (null != mDialog) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/** 打开指定路径的文件 */
	public Intent getFileIntent(File file) {
		// Builds an ACTION_VIEW intent for a file Uri, typed by getMIMEType;
		// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
		Uri uri = Uri.fromFile(file);
		String type = getMIMEType(file);
		Log.i("tag", "type=" + type);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, type);
		return intent;// 调用系统布局打开文件
	}

	/** 删除文件 */
	public void deleteFile(File file) {
		// The boolean result of delete is ignored.
		file.delete();
	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved first. Requiring
	 * the base plus a separator as prefix rejects a sibling such as '/sdcard/xfgc2/a' for base
	 * '/sdcard/xfgc', and also rejects the folder itself. Any IOException counts as outside.
	 */
	private boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/** 判断文件MimeType的方法 */
	private String getMIMEType(File f) {
		String type = "";
		String fileName = f.getName();
		// 取出文件的后缀名
		String end = fileName.substring(fileName.lastIndexOf(".") + 1,
				fileName.length()).toLowerCase();
		// 按后缀名的不同，确定对应的type类型
		if (end.equals("pdf")) {
			type = "application/pdf";
		} else if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio/*";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video/*";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image/*";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*/*";
		}
		return type;
	}
}
