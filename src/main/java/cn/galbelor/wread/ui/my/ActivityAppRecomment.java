/*
 * Shows a web page of recommended apps in a WebView and lets the user download an apk from it, one
 * at a time. When the page starts a download, the apk name is taken from the address and
 * DownloadTask saves the file into the app directory. Progress comes through
 * onDownloadProgressUpdate as messages to mHandler, which draws a custom notification under id 0.
 * When the download succeeds, the handler removes that notification and opens the system installer
 * on the saved file. The fields notification, contentView, __downloadTask and _currentApkName hold
 * the state of the current download between these steps.
 */
package cn.galbelor.wread.ui.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RemoteViews;

import cn.cydevex.netlib.DownloadTask;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.utils.FormatUtils;
import cn.galbelor.wread.ui.widget.NavigationBar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 应用推荐
 */
@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
public class ActivityAppRecomment extends ActivityBase implements
		CompoundButton.OnCheckedChangeListener, DownloadTask.ProgressListener,
		View.OnClickListener {

	// Posts and cancels the single download notification, always under id 0.
	private NotificationManager notifiManager; // 通知管理器
	// Built lazily on the first progress message of each download; downloadApp sets it back to
	// null so each new download gets a new notification.
	private Notification notification;
	// Notification layout, recreated by initViews for each download so views hidden or shown at
	// the last completion start fresh.
	private RemoteViews contentView;
	// Non-null while a download runs; the download listener refuses a second download until
	// onTaskFinish clears it.
	private DownloadTask __downloadTask;
	private WebView _webView;
	private NavigationBar _navBar;
	// Base name of the apk being downloaded, used for the save path, the notification texts and
	// the install path.
	private String _currentApkName;

	// Starts this screen from the given activity with a plain explicit intent.
	public static void open(Activity from) {
		Intent intent = new Intent(from, ActivityAppRecomment.class);
		from.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// _webView is assigned only in getViews, so these lines rely on getViews having run inside
		// super.onCreate.
		_webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webSettings = _webView.getSettings();
		webSettings.setSupportZoom(true); // 支持缩放
		webSettings.setJavaScriptEnabled(true); // 支持js
		webSettings.setBuiltInZoomControls(true);// 显示缩放控件
		webSettings.setDomStorageEnabled(true);// 设置启用或禁用DOM
												// store API（也称“本地存储”）
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存

		_webView.loadUrl("http://apprec.example/tuijian/android.html");

		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps every followed link inside this WebView; returning true tells the WebView
				// the load was handled here.
				view.loadUrl(url);
				return true;
			}

		});

		_webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Only one download at a time: a request that arrives while __downloadTask is set
				// only shows a toast.
				if (__downloadTask != null) {
					ToastUtil.showLENGTH_SHORT("正在下载");
				} else {
					String decodedUrl = null;
					try {
						// The decoded address is used only to pick a file name; the download
						// itself uses the raw url.
						decodedUrl = URLDecoder.decode(url, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					String[] query = decodedUrl.split("\\u003F");
					// For .../foo.apk?name=Reader the query is name=Reader, and splitting on name=
					// gives an empty part and Reader, so the name becomes Reader; everything after
					// name= is kept, including any later parameters.
					String[] nameParts = query.length > 1 ? query[1]
							.split("name=") : new String[0];
					// Without a name parameter the file in the address names the apk.
					_currentApkName = new File(nameParts.length > 1 ? nameParts[1] : query[0]).getName();
					Log.e("myMessage", "_currentApkName" + _currentApkName);
					downloadApp(url);
				}
			}

		});
		_webView.requestFocus();
	}

	/** 下载应用 */
	private void downloadApp(String url) {
		// The file is saved in the app directory as the name plus .apk, and openInstallViewBy
		// rebuilds this same path, so both must change together.
		final String saveFn = AppInstances.getPathManager().appDir()
				+ _currentApkName + ".apk";
		notification = null; // 新的下载用新的进度通知
		initViews();
		HttpEngine engine = AppInstances.getHttpEngine();
		__downloadTask = new DownloadTask(url, engine, saveFn, null, false,
				false, new HttpTask.Listener() {
					@Override
					public void onTaskFinish(HttpTask task) {
						// Cleared first, so a new download can start whether this one succeeded or
						// failed.
						__downloadTask = null;
						if (task.m_result._succ) {
							ToastUtil.showLENGTH_SHORT("下载完成请安装");
							// The installer is started through mHandler with what 0, so it runs on
							// the thread that created the handler.
							Message message = mHandler.obtainMessage();
							message.what = 0;
							message.sendToTarget();

						} else {
							ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
						}
					}
				});
		// Progress arrives in onDownloadProgressUpdate, which forwards it to mHandler.
		__downloadTask.setProgressListener(this);
		__downloadTask.execute();
		ToastUtil.showLENGTH_SHORT("开始下载...");
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_app_recommend;
	}

	@Override
	protected boolean initData() {
		notifiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		return true;
	}

	@Override
	protected void getViews() {
		_webView = (WebView) findViewById(R.id.webView);
		_navBar = (NavigationBar) findViewById(R.id.navBar);
	}

	@Override
	protected void initViews() {
		contentView = new RemoteViews(AppController.instance().getPackageName(),
				R.layout.notify_update);
	}

	@Override
	protected void registerListeners() {
		_navBar.getLeftView().setOnClickListener(this);
	}

	@Override
	protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType modeTypeTarget) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	// Handles three message kinds: 0 when a download has succeeded (drop the notification and open
	// the installer), 1 for progress with arg1 as total and arg2 as downloaded bytes, and 2 to
	// drop the notification.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				notifiManager.cancel(0);
				openInstallViewBy();
				break;
			case 1:
				int totalBytes = msg.arg1;
				int downloadBytes = msg.arg2;
				if (notification == null) {
					notification = new Notification();
					notification.icon = R.drawable.ic_launcher;
					notification.contentView = contentView;
				}
				// Below the total, the notification shows both sizes and a progress bar. Reaching
				// the total switches it to the finished layout. For 3 MB of 10 MB, the bar gets
				// max 10485760 and progress 3145728.
				if (downloadBytes < totalBytes) {

					notification.tickerText = _currentApkName;

					String downloadedSizeStr = FormatUtils
							.formatBytesToMB(downloadBytes);
					String audioSizeStr = FormatUtils
							.formatBytesToMB(totalBytes);
					String percent = downloadedSizeStr + "/" + audioSizeStr;
					contentView.setTextViewText(R.id.tvProgress, percent);
					contentView.setProgressBar(R.id.pBar, totalBytes,
							downloadBytes, false);
				} else {
					// Auto-cancel removes the notification when it is tapped, and the tap sends
					// the install broadcast through pIntent.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					contentView.setViewVisibility(R.id.linearDownloading,
							View.GONE);
					contentView.setViewVisibility(R.id.tvDownloaded,
							View.VISIBLE);

					notification.contentView = contentView;
					notification.when = System.currentTimeMillis();
					Intent intent = new Intent(
							"cn.galbelor.wread.installUpdateApk");
					PendingIntent pIntent = PendingIntent.getBroadcast(
							ActivityAppRecomment.this, 0, intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
					// setLatestEventInfo 已被移除, 改用 Notification.Builder
					notification = Notification.Builder.recoverBuilder(
							ActivityAppRecomment.this, notification).setContentTitle(_currentApkName)
							.setContentText("下载完成!").setContentIntent(pIntent).build();
				}
				// Each message reposts id 0, which replaces the shown notification rather than
				// adding a new one.
				notifiManager.notify(0, notification);
				break;
			case 2:
				notifiManager.cancel(0);
				break;
			default:
				break;
			}
		}
	};

	// ProgressListener

	@Override
	public void onDownloadProgressUpdate(int totalBytes, int downloadBytes) {
		// Wraps the counts in a what 1 message so all notification updates happen in mHandler; as
		// ints they can hold sizes up to Integer.MAX_VALUE bytes.
		Message message = mHandler.obtainMessage();
		message.what = 1;
		message.arg1 = totalBytes;
		message.arg2 = downloadBytes;
		message.sendToTarget();
	}

	// Passes the saved apk to the package installer with an ACTION_VIEW intent, a file Uri and the
	// apk MIME type.
	private void openInstallViewBy() {
		String fileName = AppInstances.getPathManager().appDir()
				+ _currentApkName + ".apk";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fileName)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The navigation bar's left view closes the screen.
		case R.id.vgNavbarLeft:
			finish();
			break;

		default:
			break;
		}

	}
}
