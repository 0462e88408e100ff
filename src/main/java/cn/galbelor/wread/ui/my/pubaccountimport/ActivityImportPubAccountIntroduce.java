/*
 * Shows an import help page in a WebView and starts the screenshot import flow from its button.
 * The page is loaded in onCreate, while the WebView settings and the progress listener are set up
 * in initViews. A click opens the picture selector under request code 104. A non-empty selection
 * is passed on to ActivityImportPubAccount under code 105, and a successful import result closes
 * this screen. The progress bar follows page loading and is hidden once loading completes.
 */
package cn.galbelor.wread.ui.my.pubaccountimport;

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

public class ActivityImportPubAccountIntroduce extends ActivityBase implements View.OnClickListener {

    /**
     * The two request codes tell apart the results handled in onActivityResult, so their values
     * must differ.
     */
    private static final int kRequestCodeSelectPics = 104;
    private static final int kRequestCodeImportOfficialAccount = 105;

    private Button bnImportScreenShot;
    private WebView webView;
    private ProgressBar pBar;

    public static void open(Context context) {
        Intent intent = new Intent(context, ActivityImportPubAccountIntroduce.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // webView has to be assigned by the time super.onCreate returns, because loadUrl on a null
        // field throws NullPointerException.
        webView.loadUrl("http://docs.example/help/import/android.html");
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
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // With LOAD_NO_CACHE the page is fetched from the network on each load instead of from the
        // cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The progress callbacks of this client drive pBar while the page loads.
        webView.setWebChromeClient(new MyWebChromeClient());
    }

    @Override
    protected void registerListeners() {
        bnImportScreenShot.setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bnImportScreenShot:
                // The selection comes back in onActivityResult under kRequestCodeSelectPics.
                ActivitySelectPictures.open(this, null, kRequestCodeSelectPics, ActivitySelectPictures.PictureSelectType.kDefault);

                UMAnalyticsHelper.reportEvent(this, "import", "上传截图按钮点击");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (kRequestCodeSelectPics == requestCode) {
            if (RESULT_OK == resultCode) {
                // The selector returns its paths under the "pics" extra; a null or empty list
                // shows a toast instead of starting the import.
                ArrayList<String> selectedPictures = data.getStringArrayListExtra("pics");
                if (selectedPictures != null && selectedPictures.size() > 0) {
                    ActivityImportPubAccount.open(this, selectedPictures, kRequestCodeImportOfficialAccount);
                }
                else {
                    ToastUtil.showLENGTH_SHORT("照片选择错误");
                }
            }
        }
        else if (kRequestCodeImportOfficialAccount == requestCode) {
            // Only a successful import closes this screen, so a cancelled import returns the user
            // to the help page.
            if (RESULT_OK == resultCode) {
                finish();
            }
        }

        // The base class is called after this handling, so it also receives every result,
        // including the two handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the bar is removed from the layout; any other value only moves it, for
            // example 40 sets the bar to 40.
            if (100 == newProgress) {
                pBar.setVisibility(View.GONE);
            }
            else {
                pBar.setProgress(newProgress);
            }
        }
    }
}
