/*
 * Shows an import help page in a WebView with a progress bar, and starts the screenshot import
 * flow from its button. Tapping the button opens the picture picker with request code 104. If the
 * pick succeeds and its "pics" list is non-empty, the import screen opens with request code 105;
 * if the list is empty or missing, a toast is shown instead. When the import screen reports
 * success, this page finishes too, so the user returns past both screens.
 */
package cn.galbelor.wread.ui.my.officialaccountimport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.utils.select_pictures.ActivitySelectPictures;

import java.util.ArrayList;

// 介绍页面
public class ActivityImportOfficialAccountIntroduce extends ActivityBase implements View.OnClickListener {

    /**
     * Static entry point; the page needs no extras, so any Context can start it.
     */
    public static void open(Context context) { // 启动入口
        Intent intent = new Intent(context, ActivityImportOfficialAccountIntroduce.class);
        context.startActivity(intent);
    }
    /**
     * The two request codes let onActivityResult tell the picker's reply from the import screen's
     * reply, so they must stay distinct.
     */
    private static final int kRequestCodeSelectPics = 104; // 请求码 请求选择图片
    private static final int kRequestCodeImportOfficialAccount = 105; // 请求码 请求导入公众号

    private WebView webView;
    private ProgressBar pBar;
    private Button bnImportScreenShot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // webView is only assigned in getViews, so this load relies on super.onCreate having run
        // that step first; otherwise this line would throw.
        webView.loadUrl("http://reader-help.example/help/import/android.html");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_import_officialaccount_introduce;
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void getViews() {
        bnImportScreenShot = (Button) findViewById(R.id.bnImportScreenShot);
        webView = (WebView) findViewById(R.id.webView);
        pBar = (ProgressBar) findViewById(R.id.pBar);
    }

    @Override
    protected void initViews() {
        // JavaScript and DOM storage are turned on for the help page, and LOAD_NO_CACHE makes
        // every visit fetch the page fresh.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Without this client the progress bar would never update or hide.
        webView.setWebChromeClient(new MyWebChromeClient());
    }

    @Override
    protected void registerListeners() {
        bnImportScreenShot.setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType type) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.bnImportScreenShot: { // 导入公众号长截屏按钮
                // The picker's reply arrives in onActivityResult under kRequestCodeSelectPics.
                ActivitySelectPictures.open(this, null, kRequestCodeSelectPics, ActivitySelectPictures.PictureSelectType.kDefault);

                UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventImport, UMAnalyticsHelper.kTagImportClickUploadPic);
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 返回图片地址
        if (kRequestCodeSelectPics == requestCode) {
            // -1 is Activity.RESULT_OK; a cancelled pick falls through and does nothing.
            if (-1 == resultCode) {
                ArrayList<String> imagePaths = data.getStringArrayListExtra("pics"); // 选择图片名称数组
                if (imagePaths != null && imagePaths.size() > 0) { // 打开导入公众号页面
                    ActivityImportOfficialAccount.open(this, imagePaths, kRequestCodeImportOfficialAccount);
                } else {
                    ToastUtil.showLENGTH_SHORT("照片选择错误"); // 弹出Toast提示
                }
            }
        } else if (kRequestCodeImportOfficialAccount == requestCode) { // 导入公众号页面返回
            // Only a successful import closes this page; a cancelled import leaves the user here
            // to try again.
            if (-1 == resultCode) {
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // For example, 45 sets the bar to 45, and 100 hides it for good, since nothing here
            // shows it again.
            if (100 == newProgress) {
                pBar.setVisibility(View.GONE);
            } else {
                pBar.setProgress(newProgress);
            }
        }
    }
}
