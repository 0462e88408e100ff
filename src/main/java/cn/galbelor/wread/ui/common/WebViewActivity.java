/*
 * Shows a web page with its title in the navigation bar. open puts the title and URL in the Intent
 * under the two keys, and initData reads them back. getViews finds the WebView and progress bar,
 * and initViews configures the WebView and attaches a client that drives the bar. onCreate loads
 * the URL once the base class has set these up.
 */
package cn.galbelor.wread.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.ActivityBase;

/**
 * 网页界面: 标题显示在导航栏, 网页地址由 open 传入 (隐私条款、免责声明等)。
 */
public class WebViewActivity extends ActivityBase {

    /**
     * Extra keys shared by open and initData; a change to one must match the other.
     */
    protected static final String kKeyTitle = "title";
    protected static final String kKeyUrl = "url";

    private WebView webView;
    private ProgressBar pBar;
    private String _title;
    private String _url;

    public static void open(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(kKeyTitle, title);
        intent.putExtra(kKeyUrl, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on super.onCreate having already filled _url and webView, which only initData and
        // getViews set.
        webView.loadUrl(_url);
    }

    @Override
    protected int getLayoutResId() {
        // 与免责声明界面 (ActivityDisclaimer) 共用布局
        return R.layout.activity_disclaimer;
    }

    @Override
    protected boolean initData() {
        _title = getIntent().getStringExtra(kKeyTitle);
        _url = getIntent().getStringExtra(kKeyUrl);
        return true;
    }

    @Override
    protected void getViews() {
        webView = (WebView) findViewById(R.id.webView);
        pBar = (ProgressBar) findViewById(R.id.pBar);
    }

    @Override
    protected void initViews() {
        navBar.setLeftTextView(_title);

        WebSettings settings = webView.getSettings();
        // Support JavaScript
        settings.setJavaScriptEnabled(true);
        // Text encoding
        settings.setDefaultTextEncodingName("UTF-8");

        // User settings
        settings.setDomStorageEnabled(true);

        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // Every load goes to the network instead of using the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 显示页面加载进度
        webView.setWebChromeClient(new MyWebChromeClient());
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {

    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // For example, progress 40 sets the bar to 40, while 100 hides it; the shown code
            // never makes the bar visible again, so a later load in this page shows no progress.
            if (100 == newProgress) {
                pBar.setVisibility(View.GONE);
            } else {
                pBar.setProgress(newProgress);
            }
        }

    }

}
