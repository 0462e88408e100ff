/*
 * Shows one article in a WebView and wires its bottom bar to likes, favourites, comments, sharing
 * and font size. The article arrives through the static handoff set by open, and initData copies
 * it out before the base class builds views and listeners. A page loads from the local article
 * cache or from its link, and after each page finishes the day script and, in night mode, the
 * night script are run in it. The page is hidden while that script runs and is shown again by a
 * delayed fallback or by the page's loadJSFinished call, which also restores the saved scroll
 * position. Page scripts call back through JSInterface, and each call is posted to the main
 * handler before it touches views or starts activities.
 */
package cn.galbelor.wread.ui.article.read;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.data.Picture;
import cn.cydevex.netlib.Util;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.article.ArticleInfo;
import cn.galbelor.wread.background.article.cache.ArticleCacheModel;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.FavouriteListManager;
import cn.galbelor.wread.background.manager.ReadStateManager;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.StatReport;
import cn.galbelor.wread.background.utils.StateReportDataUnit;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.article.read.showimage.ActivityShowArticleImages;
import cn.galbelor.wread.ui.my.account.ActivityLogin;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;
import cn.galbelor.wread.ui.utils.ShareHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Reader screen that listens for font-size changes, article-info results and like-state changes,
 * and reacts to comment add/remove events from EventBus.
 */
public class ActivityRead extends ActivityBase implements View.OnClickListener, AppAttriManager.OnChangeDataFontListener
        , ArticleInfo.OnGetArticleInfoListener, ArticleInfo.OnLikeStateChangeListener {

    /**
     * Request codes passed to the login screen; onActivityResult uses them to tell a login for
     * favouriting (101) from a login for liking (102).
     */
    public static final int kKeyRequestCodeLogin = 101;
    public static final int kKeyRequestCodeLoginLike = 102;

    /**
     * Handoff slot that open fills and initData empties, so the article must be set through open
     * before the activity is created; initData rejects a null article or one with an empty link.
     */
    private static ArticleBaseInfo sArticleBaseInfo;

    public static void open(Context fromContext, ArticleBaseInfo articleBaseInfo) {
        sArticleBaseInfo = articleBaseInfo;

        Intent intent = new Intent(fromContext, ActivityRead.class);
        fromContext.startActivity(intent);
    }

    /**
     * Article read by this instance, copied from the static slot during initData and used by every
     * later step.
     */
    private ArticleBaseInfo _articleBaseInfo;

    /**
     * Reading-statistics record: initData fills its ids and start time in seconds, and onDestroy
     * adds the end time and queues it for reporting.
     */
    private StateReportDataUnit _stateUploadDataUnit = new StateReportDataUnit();

    private View llNav;
    private ImageView mIvBack;
    private ImageView mIvZoomFontSize;
    private WebView mWebView;
    private TextView tvTitle;
    private TextView mTvCopy;
    private TextView mTvOpenByBrowser;
    private ImageView mIvClickUrlDivide;
    private ImageView mIvToastFlag;
    private LinearLayout mlRiangleDivide;
    private TextView tvCommentCount;
    private TextView tvLikeCount;

    private RelativeLayout mRlBrowserToast;
    private View mVNightMask;
    private ViewArticleMoreActions viewMore;
    private ImageView ivLikeArticle;
    private ImageView ivFavor;
    private RelativeLayout rlSkipToComment;
    private ImageView ivShare;
    private RelativeLayout rlLike;

    private View divide3;
    private View divide4;

    private ProgressBar pBar;

    private FavouriteListManager _favouriteListManager;

    private ArticleInfo mArticleInfo;
    private Account mAccount;
    private StatReport _statUploadReporter;

    private ReadStateManager _readStateManager;

    private Handler mMainHandler;

    /**
     * Script text for day and night page styling, read in initJSStrs from the downloaded cache
     * files or from bundled assets; both stay null when injection is disabled.
     */
    private String mWXModeDayStr = null;
    private String mWXModeNightStr = null;
    /**
     * True until the first skin-mode callback, which is treated differently because the freshly
     * loaded page already has day styling.
     */
    private boolean mIsInitSkinMode = true;
    /**
     * Both flags come from the online config; when either is set, loadArticle skips the local
     * cache, and the injection flag alone also suppresses every script run in the page.
     */
    private boolean mDisableInjection = false;
    private boolean mDisableCache = false;
    /**
     * Set in onDestroy so that delayed runnables posted from page callbacks don't touch a
     * destroyed web view.
     */
    private boolean mDestroyed;

    /**
     * Object exposed to page scripts as window.jsListener.
     */
    private JSInterface mJsListener = new JSInterface();
    /**
     * Vertical scroll to restore after scripts finish; it starts as the saved read position and is
     * replaced by the live scroll when the page is reloaded for day mode.
     */
    private int mScrollYDistance;
    /**
     * Local comment count: set from the fetched article info and then adjusted by one for each
     * comment add or remove event.
     */
    private int mCommentCount = 0;

    /**
     * loadArticle and update use the article and web view set by initData and getViews, so they
     * run only after super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips loading when the activity is already finishing, for example after setup rejected
        // the article.
        if (!isFinishing()) {
            this.loadArticle();
            mArticleInfo.update();
        }
    }

    /**
     * Either loads the article's link directly or renders cached HTML, whose image sources have
     * been rewritten, with the assets folder as base URL. The cache path is taken only when
     * neither config flag is set, the record loads from the local database and the model reports
     * it as cacheable; any other outcome falls back to the network link.
     */
    private void loadArticle() {
        LogEx.i("mDisableInjection: " + mDisableInjection + ", mDisableCache: " + mDisableCache);
        if (mDisableInjection || mDisableCache) {
            mWebView.loadUrl(_articleBaseInfo.sLink);
        } else {
            final ArticleCacheModel mArticleCacheModel = new ArticleCacheModel(_articleBaseInfo._id, _articleBaseInfo.sLink);
            if (mArticleCacheModel.loadFromLocalDB() && mArticleCacheModel.canCache()) {
                String data = mArticleCacheModel.getAndReplaceUrlSourceImgs();
                LogEx.i("user cache");
                //base url 用于加载文章的资源文件和配图
                mWebView.loadDataWithBaseURL("file:///android_asset/",
                        data, "text/html", "UTF-8", null);
            } else {
                mWebView.loadUrl(_articleBaseInfo.sLink);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_read;
    }

    /**
     * Returns false to reject the screen when no article with a link was handed over, or when
     * injection is enabled but either styling script could not be read. On success it takes
     * ownership of the handed-over article, clearing the static slot, and prepares the managers,
     * statistics record and saved scroll position.
     */
    @Override
    protected boolean initData() {
        if (sArticleBaseInfo == null || TextUtils.isEmpty(sArticleBaseInfo.sLink)) {
            return false;
        }

        final JSONObject config = AppInstances.getOnlineConfig().config();
        // optInt yields 0 for a missing key, so both flags stay off unless the config holds
        // exactly 1.
        mDisableCache = 1 == config.optInt("article_use_cache_disable");
        mDisableInjection = 1 == config.optInt("article_js_injection_disable");

        // Scripts are needed only when injection is on; with injection off a missing script does
        // not block reading.
        if (!mDisableInjection && !initJSStrs()) {
            return false;
        }

        _articleBaseInfo = sArticleBaseInfo;
        // Cleared so that the next open call starts from an empty slot.
        sArticleBaseInfo = null;

        mArticleInfo = new ArticleInfo(_articleBaseInfo);
        mAccount = AppInstances.getAccount();

        _favouriteListManager = AppInstances.getFavouriteListManager();
        _statUploadReporter = AppInstances.getStatReporter();

        _stateUploadDataUnit._articleID = _articleBaseInfo._id;
        _stateUploadDataUnit._officalAccountID = _articleBaseInfo._pubAccountID;
        // Start time is in whole seconds, matching the end time set in onDestroy.
        _stateUploadDataUnit._beginReadTime = System.currentTimeMillis() / 1000;
        _stateUploadDataUnit._categoryID = _articleBaseInfo._categoryID;

        _readStateManager = AppInstances.getReadStateManager();
        // Read position saved by onPause during an earlier visit to the same article id; 0 means
        // no scroll is restored.
        mScrollYDistance = _readStateManager.getPositionByID(mArticleInfo.getArticleBaseInfo()._id);

        mMainHandler = new Handler();

        return true;
    }

    /**
     * Reads each styling script, preferring a downloaded cache file that exists and otherwise
     * loading the bundled asset. Returns true only when both the day and the night text were
     * obtained.
     */
    private boolean initJSStrs() {
        final String dayJSPath = AppInstances.getOnlineResourceManager().getDayJsCachePath();
        if (dayJSPath != null && new File(dayJSPath).exists()) {
            LogEx.i("dayJSPath: " + dayJSPath);
            mWXModeDayStr = FileEx.stringFromFile(new File(dayJSPath), "UTF-8");
        } else {
            mWXModeDayStr = FileEx.loadFromAssets(this.getAssets(), "weixin_android.js", "UTF-8");
        }

        final String nightJSPath = AppInstances.getOnlineResourceManager().getNightJsCachePath();
        if (nightJSPath != null && new File(nightJSPath).exists()) {
            LogEx.i("nightJSPath: " + nightJSPath);
            mWXModeNightStr = FileEx.stringFromFile(new File(nightJSPath), "UTF-8");
        } else {
            mWXModeNightStr = FileEx.loadFromAssets(this.getAssets(), "weixin_night_android.js", "UTF-8");
        }

        return mWXModeDayStr != null && mWXModeNightStr != null;
    }

    @Override
    protected void getViews() {
        llNav = findViewById(R.id.llNav);
        mWebView = (WebView) findViewById(R.id.webView);
        mIvBack = (ImageView) findViewById(R.id.vBack);
        mIvZoomFontSize = (ImageView) findViewById(R.id.vZoomFontSize);
        // Created here rather than looked up, and later unregistered from skin-mode changes in
        // onDestroy.
        this.viewMore = new ViewArticleMoreActions(this);
        ivLikeArticle = (ImageView) findViewById(R.id.ivLikeArticle);
        ivFavor = (ImageView) findViewById(R.id.ivFavor);
        rlSkipToComment = (RelativeLayout) findViewById(R.id.rlSkipToComment);
        ivShare = (ImageView) findViewById(R.id.ivShare);
        divide3 = this.findViewById(R.id.divide3);
        divide4 = this.findViewById(R.id.divide4);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        pBar = (ProgressBar) this.findViewById(R.id.pBar);
        tvCommentCount = (TextView) findViewById(R.id.tvCommentCount);
        mVNightMask = findViewById(R.id.vNightMask);
        mRlBrowserToast = (RelativeLayout) findViewById(R.id.rlBrowserToast);
        mlRiangleDivide = (LinearLayout) this.findViewById(R.id.lRiangleDivide);
        mTvCopy = (TextView) this.findViewById(R.id.tvCopy);
        mTvOpenByBrowser = (TextView) this.findViewById(R.id.tvOpenByBrowser);
        mIvClickUrlDivide = (ImageView) this.findViewById(R.id.ivClickUrlDivide);
        mIvToastFlag = (ImageView) this.findViewById(R.id.ivToastFlag);
        tvLikeCount = (TextView) findViewById(R.id.tvLikeCount);
        rlLike = (RelativeLayout) findViewById(R.id.rlLike);
    }

    @Override
    protected void initViews() {
        // The web view is configured before the first font-size call, which writes into its
        // settings.
        initWebView();
        this.changeFontSize();

        // Favourite button state follows whether the article id is already in the favourites list.
        final boolean isSelected = this._favouriteListManager.containValue(mArticleInfo.getArticleBaseInfo()._id);
        this.ivFavor.setSelected(isSelected);

        // The title bar shows the article link; tapping it opens the copy / open-in-browser popup.
        tvTitle.setText(_articleBaseInfo.sLink);
    }

    /**
     * Enables JavaScript for the styling scripts and the jsListener bridge, allows file access for
     * the asset base URL used with cached HTML, and prefers cached network resources.
     */
    private void initWebView() {
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.addJavascriptInterface(mJsListener,"jsListener");
        mWebView.setWebChromeClient(new MyWebChromeClient());
    }

    @Override
    protected void registerListeners() {
        mIvBack.setOnClickListener(this);
        mIvZoomFontSize.setOnClickListener(this);
        rlLike.setOnClickListener(this);
        ivFavor.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        rlSkipToComment.setOnClickListener(this);
        _appAttriManager.registerOnChangeFontSizeListener(this);
        tvTitle.setOnClickListener(this);
        mTvCopy.setOnClickListener(this);
        mTvOpenByBrowser.setOnClickListener(this);

        mArticleInfo.setOnGetArticleInfoListener(this);
        mArticleInfo.setOnLikeStateChangeListener(this);
        EventBus.getDefault().register(this);

        // Closes the link popup when a touch lands outside its copy button, divider and browser
        // button; such a touch is consumed so it doesn't also reach the page.
        findViewById(R.id.topView).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean isConsume = false;
                if (event.getAction()==MotionEvent.ACTION_DOWN) {
                    if(mRlBrowserToast.getVisibility() == View.VISIBLE){

                        int x = (int)event.getRawX();
                        int y = (int)event.getRawY();

                        Rect rectLeft = new Rect();
                        mTvCopy.getGlobalVisibleRect(rectLeft);
                        Rect rectMiddle = new Rect();
                        mlRiangleDivide.getGlobalVisibleRect(rectMiddle);
                        Rect rectRight = new Rect();
                        mTvOpenByBrowser.getGlobalVisibleRect(rectRight);

                        // Positions are compared in screen coordinates because getRawX/getRawY and
                        // getGlobalVisibleRect both use the screen frame.
                        if (!(rectLeft.contains(x, y) || rectMiddle.contains(x, y) || rectRight.contains(x, y))) {
                            mRlBrowserToast.setVisibility(View.GONE);
                            isConsume = true;
                        }
                    }
                }
                return isConsume;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen stays on only while the reader is in the foreground; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UMAnalyticsHelper.reportEvent(this, "original_article_detail", "页面进入");

        // WebView onResume is called by name through reflection, so a platform without it only
        // prints the failure.
        try {
            Method method = mWebView.getClass().getMethod("onResume");
            method.invoke(mWebView, (Object[])null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            Method method = mWebView.getClass().getMethod("onPause");
            method.invoke(mWebView, (Object[])null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Stores the current scroll for this article id so the next visit can restore it through
        // initData and loadJSFinished.
        if (_readStateManager != null) {
            _readStateManager.addReadPosition(_articleBaseInfo._id, mWebView.getScrollY());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleanup order: stop the event bus, mark destruction for pending runnables, report
        // reading time, drop font and skin listeners, tear down the web view, then detach the
        // article-info listeners.
        EventBus.getDefault().unregister(this);
        mDestroyed = true;
        if (_statUploadReporter != null) {
            _stateUploadDataUnit._endReadTime = System.currentTimeMillis() / 1000;
            _statUploadReporter.addReportUnit(_stateUploadDataUnit);
            _statUploadReporter.tryReport();
        }
        if (_appAttriManager != null) {
            _appAttriManager.unRegisterOnChangeFontSizeListener(this);
            _appAttriManager.unregisterOnChangeSkinModeListener(viewMore);
        }

        // The web view is stopped and removed from the root view before its children are cleared
        // and it is destroyed.
        if (mWebView != null) {
            mWebView.stopLoading();
            ((ViewGroup)mRootView).removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
        }

        if (mArticleInfo != null) {
            mArticleInfo.setOnGetArticleInfoListener(null);
            mArticleInfo.setOnLikeStateChangeListener(null);
        }
    }

    /**
     * Day uses the bg_f9 colour and night uses bg_25; any other mode leaves the background
     * unchanged.
     */
    @Override
    protected void changeRootViewBGBy(AppAttriManager.SkinModeType mode) {
        if (mode == AppAttriManager.SkinModeType.Day) {
            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_f9));
        } else if (mode == AppAttriManager.SkinModeType.Night) {
            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_25));
        }
    }

    /**
     * Recolours the nav bar, bottom bar, progress bar and web view background for the mode, and
     * shows the night mask over the page only in night mode. Page styling is switched as well,
     * except that on the very first call only night mode needs it.
     */
    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        final Resources resources = this.getResources();

        setWebViewMaskVisibility(mode);
        // First call after loading: the page already carries day styling, so a day mode request
        // skips the reload that setWebViewSkinMode would do.
        if (mIsInitSkinMode) {
            if (AppAttriManager.SkinModeType.Night == mode) {
                setWebViewSkinMode(mode);
            }
        } else {
            setWebViewSkinMode(mode);
        }
        mIsInitSkinMode = false;

        if (AppAttriManager.SkinModeType.Night == mode) {
            llNav.setBackgroundResource(R.color.bg_33);
            mIvBack.setBackgroundResource(R.drawable.item_click_selector_read_night);
            tvTitle.setTextColor(resources.getColor(R.color.text_color_gray_50));
            mIvZoomFontSize.setBackgroundResource(R.drawable.item_click_selector_read_night);
            pBar.setProgressDrawable(resources.getDrawable(R.drawable.article_pbar_night));
            mWebView.setBackgroundColor(Color.parseColor("#3a3a3a"));

            divide3.setBackgroundResource(R.color.text_color_gray_50);
            divide4.setBackgroundResource(R.color.text_color_gray_50);

            rlSkipToComment.setBackgroundResource(R.drawable.item_click_selector_read_night);
            rlLike.setBackgroundResource(R.drawable.item_click_selector_read_night);
            ivLikeArticle.setImageResource(R.drawable.like_selector_night);

            ivFavor.setBackgroundResource(R.drawable.item_click_selector_read_night);
            ivFavor.setImageResource(R.drawable.favor_selector_night);

            ivShare.setBackgroundResource(R.drawable.item_click_selector_read_night);

            tvLikeCount.setTextColor(resources.getColor(R.color.text_color_gray_50));
            tvCommentCount.setTextColor(resources.getColor(R.color.text_color_gray_50));
        } else {
            llNav.setBackgroundResource(R.color.bg_f9);
            mIvBack.setBackgroundResource(R.drawable.common_item_click_selector);
            tvTitle.setTextColor(resources.getColor(R.color.gray_b2));
            mIvZoomFontSize.setBackgroundResource(R.drawable.common_item_click_selector);
            pBar.setProgressDrawable(resources.getDrawable(R.drawable.article_pbar));
            mWebView.setBackgroundColor(getResources().getColor(R.color.bg_f9));

            divide3.setBackgroundResource(R.color.divide_line_day);
            divide4.setBackgroundResource(R.color.divide_line_day);

            rlSkipToComment.setBackgroundResource(R.drawable.common_item_click_selector);
            rlLike.setBackgroundResource(R.drawable.common_item_click_selector);
            ivLikeArticle.setImageResource(R.drawable.like_selector);

            ivFavor.setBackgroundResource(R.drawable.common_item_click_selector);
            ivFavor.setImageResource(R.drawable.favor_selector);

            ivShare.setBackgroundResource(R.drawable.common_item_click_selector);

            tvLikeCount.setTextColor(resources.getColor(R.color.gray_b2));
            tvCommentCount.setTextColor(resources.getColor(R.color.gray_b2));
        }
    }

    /**
     * Day mode cannot simply undo the night script, so it saves the current scroll and reloads the
     * article; the reload's onPageFinished reapplies the day script, and loadJSFinished scrolls
     * back. Night mode runs the night script in place when injection is enabled.
     */
    private void setWebViewSkinMode(AppAttriManager.SkinModeType mode) {
        if (mode == AppAttriManager.SkinModeType.Day) {
            mScrollYDistance = mWebView.getScrollY();
            this.loadArticle();
        } else {
            if (!mDisableInjection) {
                mWebView.loadUrl("javascript:(function(){" + mWXModeNightStr + "})()");
            }
        }
    }

    /**
     * The mask is visible only in night mode and hidden in every other mode.
     */
    private void setWebViewMaskVisibility(AppAttriManager.SkinModeType mode) {
        if (AppAttriManager.SkinModeType.Night == mode) {
            this.mVNightMask.setVisibility(View.VISIBLE);
        } else {
            this.mVNightMask.setVisibility(View.GONE);
        }
    }

    /**
     * Handles every bar button and popup button; tag collects an analytics label for the font and
     * share buttons, which is reported once after the switch.
     */
    @Override
    public void onClick(View v) {
        String tag = null;
        switch (v.getId()) {
            case R.id.vBack: {
                finish();
                break;
            }
            case R.id.tvTitle: {
                // Popup colours are set each time it opens so they match the current skin.
                if (mRlBrowserToast.getVisibility() != View.VISIBLE) {
                    setRlBrowserToastBg();
                    mRlBrowserToast.setVisibility(View.VISIBLE);
                }
                UMAnalyticsHelper.reportEvent(this, "original_article_detail", "网址点击");
                break;
            }
            case R.id.vZoomFontSize: {
                this.viewMore.show(this);
                tag = "字体调整按钮点击";
                break;
            }
            case R.id.rlLike: {
                // Guests are sent to login with the like request code, and the method returns
                // before any like change or analytics report.
                if (mAccount.isGuest()) {
                    ActivityLogin.open(this, kKeyRequestCodeLoginLike, "请先登录哦");
                    return;
                }

                // Requests the opposite of the icon's current state; the icon itself is updated
                // later through onLikeStateChange.
                mArticleInfo.changeLikeStateTo(!ivLikeArticle.isSelected());
                break;
            }
            case R.id.rlSkipToComment: {
                ActivityComment.open(this, mArticleInfo.getArticleBaseInfo()._id);
                break;
            }
            case R.id.ivFavor: {
                onClickFavorButton();
                break;
            }
            case R.id.ivShare: {
                showShareView();
                tag = "分享按钮点击";
                break;
            }

            // Copies the article link to the clipboard, confirms with a toast and closes the
            // popup.
            case R.id.tvCopy:{
                ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(_articleBaseInfo.sLink);
                UMAnalyticsHelper.reportEvent(this, "original_article_detail", "网址复制");
                ToastUtil.showLENGTH_SHORT("链接已复制");
                mRlBrowserToast.setVisibility(View.GONE);
                break;
            }
            // Opens the article link with a VIEW intent; a failure such as no matching app is only
            // printed, and the popup closes in either case.
            case  R.id.tvOpenByBrowser:{
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(_articleBaseInfo.sLink);
                    intent.setData(content_url);
                    startActivity(intent);
                    UMAnalyticsHelper.reportEvent(this, "original_article_detail", "点击在浏览器中打开");
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                mRlBrowserToast.setVisibility(View.GONE);
            }
        }

        if (tag != null) {
            UMAnalyticsHelper.reportEvent(this, "original_article_detail", tag);
        }
    }

    /**
     * Day mode uses the light triangle and white text; any other mode uses the dark triangle and
     * gray text.
     */
    private void setRlBrowserToastBg() {
        if(_appAttriManager.currentSkinIsDayMode()){
            mIvToastFlag.setImageResource(R.drawable.triangle);
            mTvCopy.setBackgroundResource(R.drawable.click_url_toast_left_bg);
            mTvCopy.setTextColor(getResources().getColor(R.color.white));
            mTvOpenByBrowser.setBackgroundResource(R.drawable.click_url_toast_right_bg);
            mTvOpenByBrowser.setTextColor(getResources().getColor(R.color.white));
            mIvClickUrlDivide.setBackgroundColor(Color.parseColor("#5a5a5a"));
            mIvClickUrlDivide.setImageResource(R.color.white);
        }
        else{
            mIvToastFlag.setImageResource(R.drawable.triangle_black);
            mTvCopy.setBackgroundResource(R.drawable.click_url_toast_left_night_bg);
            mTvCopy.setTextColor(getResources().getColor(R.color.gray_b2));
            mTvOpenByBrowser.setBackgroundResource(R.drawable.click_url_toast_right_night_bg);
            mTvOpenByBrowser.setTextColor(getResources().getColor(R.color.gray_b2));
            mIvClickUrlDivide.setBackgroundColor(Color.parseColor("#444444"));
            mIvClickUrlDivide.setImageResource(R.color.gray_b2);
        }
    }

    /**
     * Shares the app's article page, built from the server share prefix plus "article.html?id="
     * and the article id, so an id of 42 gives the prefix followed by "article.html?id=42". The
     * original link is passed as the extra share URL, the title is the message, and the image may
     * be null.
     */
    private void showShareView() {
        final String targetUrl = ServerHelper.getShareUrlPrefix() + "article.html?id=" + _articleBaseInfo._id;
        final String extraShareUrl = _articleBaseInfo.sLink;
        final Bitmap bitmap = this.getShareImg();
        final String msg = _articleBaseInfo._title;

        ShareHelper shareHelper = new ShareHelper(this);
        shareHelper.setShareContent(msg, targetUrl, bitmap);
        shareHelper.setExtraShareContent(msg, extraShareUrl);
        shareHelper.setArticleID(_articleBaseInfo._id);
        shareHelper.show();
    }

    /**
     * Returns the first article picture's bitmap only when that picture has been downloaded; with
     * no images or an undownloaded one it returns null.
     */
    private Bitmap getShareImg() {
        Bitmap bitmap = null;
        if (_articleBaseInfo._imgList.size() > 0) {
            Picture pic = _articleBaseInfo._imgList.get(0).getPicture();
            if (pic.isDownloaded()) {
                bitmap = pic.getBitmap();
            }
        }
        return bitmap;
    }

    /**
     * Guests are sent to login with the favourite request code; a logged-in user toggles the
     * favourite according to the manager's list, not the button state.
     */
    private void onClickFavorButton() {
        Account accountInfo = AppInstances.getAccount();
        if (accountInfo.isGuest()) {
            ActivityLogin.open(this, kKeyRequestCodeLogin, "请先登录哦");
            return;
        }

        if (_favouriteListManager.containValue(_articleBaseInfo._id)) {
            doRemoveFavouriteTask();
            UMAnalyticsHelper.reportEvent(this, "original_article_detail", "取消收藏按钮点击");
        } else {
            doAddFavouriteTask();
            UMAnalyticsHelper.reportEvent(this, "original_article_detail", "收藏按钮点击");
        }
    }

    /**
     * On success the button is selected; on failure the manager's error message is shown and the
     * button is left as it was.
     */
    private void doAddFavouriteTask() {
        _favouriteListManager.addFavourite(this._articleBaseInfo, new FavouriteListManager.FavouriteTaskListener() {
            @Override
            public void result(boolean succ, String errMessage) {
                if (succ) {
                    ToastUtil.showLENGTH_SHORT("收藏成功");
                    ActivityRead.this.ivFavor.setSelected(true);
                } else {
                    ToastUtil.showLENGTH_SHORT(errMessage);
                }
            }
        });
    }

    /**
     * On success the button is deselected; on failure the error message is shown and the state is
     * unchanged.
     */
    private void doRemoveFavouriteTask() {
        _favouriteListManager.removeFavourite(this._articleBaseInfo, new FavouriteListManager.FavouriteTaskListener() {
            @Override
            public void result(boolean succ, String errMessage) {
                if (succ) {
                    ToastUtil.showLENGTH_SHORT("取消收藏成功");
                    ActivityRead.this.ivFavor.setSelected(false);
                } else {
                    ToastUtil.showLENGTH_SHORT(errMessage);
                }
            }
        });
    }

    /**
     * After a successful login the pending action resumes: a favourite-triggered login adds the
     * favourite, while a like-triggered login only refreshes the article info instead of toggling
     * the like.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (kKeyRequestCodeLogin == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                doAddFavouriteTask();
            }
        } else if (kKeyRequestCodeLoginLike == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                mArticleInfo.update();
            }
        }
    }

    /**
     * Back first closes the more-actions panel, then the link popup, and only when neither is open
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (this.viewMore.isShowing()) {
            this.viewMore.dismiss();
            return;
        }

        if (mRlBrowserToast.getVisibility() == View.VISIBLE) {
            mRlBrowserToast.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }


    /**
     * Maps the stored font mode to web view text size: 1 is smaller, 3 larger, 4 largest, and
     * every other value is normal.
     */
    @Override
    public void changeFontSize() {
        int fontSize = _appAttriManager.getCurrentDataFontMode();

        // Platforms before Ice Cream Sandwich use the TextSize enum; newer ones use a percentage
        // zoom.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (fontSize == 1) {
                mWebView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
            }
            else if (fontSize == 3){
                mWebView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
            }
            else if (fontSize == 4){
                mWebView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
            }
            else {
                mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            }

        } else {
            // Mode 1 gives 88 percent, 3 gives 117, 4 gives 133, and any other mode, for example
            // 2, gives 100.
            if (fontSize == 1) {
                mWebView.getSettings().setTextZoom(88);
            }
            else if (fontSize == 3)
            {
                mWebView.getSettings().setTextZoom(117);
            }
            else if (fontSize == 4)
            {
                mWebView.getSettings().setTextZoom(133);
            }
            else
            {
                mWebView.getSettings().setTextZoom(100);
            }
        }
    }


    /**
     * On success the comment count and like state are taken from the fetched info; a failure is
     * only logged and the bar keeps its previous values.
     */
    @Override
    public void onGetArticleFinished(boolean res, String errorMsg) {
        if (res) {
            LogEx.v("文章info获取成功!");

            this.mCommentCount = mArticleInfo.getCommentCount();
            setCommentCountView();
            updateViewLike();
        } else {
            LogEx.e("文章info获取失败");
        }
    }

    /**
     * Like state changes go through ArticleInfo, so the icon and count are refreshed from it
     * rather than from the click.
     */
    @Override
    public void onLikeStateChange() {
        updateViewLike();
    }

    /**
     * Counts of zero or below show an empty label; for example a count of 0 followed by a remove
     * event becomes -1 and still shows nothing.
     */
    private void setCommentCountView() {
        if (mCommentCount > 0) {
            tvCommentCount.setText("" + mCommentCount);
        } else {
            tvCommentCount.setText("");
        }
    }

    /**
     * The like count is shown only when above zero; otherwise its label is hidden entirely.
     */
    private void updateViewLike() {
        ivLikeArticle.setSelected(mArticleInfo.beLiked());
        if (mArticleInfo.getLikedCount() > 0) {
            tvLikeCount.setText("" + mArticleInfo.getLikedCount());
            tvLikeCount.setVisibility(View.VISIBLE);
        } else {
            tvLikeCount.setVisibility(View.GONE);
        }
    }

    /**
     * EventBus delivers MessageEvent here because the activity registers itself in
     * registerListeners; comment add and remove events move the local count by one without a new
     * fetch.
     */
    public void onEvent(MessageEvent event) {
        if (event.getEventType() == MessageEvent.MessageEventType.kCommentAdd) {
            ++this.mCommentCount;
            setCommentCountView();
        } else if (event.getEventType() == MessageEvent.MessageEventType.kCommentReduce) {
            --this.mCommentCount;
            setCommentCountView();
        }
    }

    /**
     * Drives the top progress bar and hides it once loading reaches 100.
     */
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if(100 == newProgress){
                pBar.setVisibility(View.GONE);
            }else{
                pBar.setProgress(newProgress);
            }
        }
    }

    /**
     * Keeps navigation inside the article and runs the styling scripts after every page load.
     */
    private class MyWebViewClient  extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 页面内的链接跳转一律不加载
            return true;
        }

        /**
         * With injection on, the page is hidden so the unstyled content does not flash; a runnable
         * shows it again after 1000 ms in case loadJSFinished never arrives.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogEx.i("onPageStarted");

            // With injection off, nothing is restyled, so the page stays visible.
            if (!mDisableInjection) {
                ActivityRead.this.mWebView.setVisibility(View.INVISIBLE);
            }
            ActivityRead.this.mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed){
                        ActivityRead.this.mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            addLocalJSToWebView();
        }

        /**
         * Runs the day script, then signals the end of scripting, then applies the night script
         * when the app is not in day mode; the scroll restore and reveal in loadJSFinished are
         * delayed by 200 ms.
         */
        private void addLocalJSToWebView() {
            if (!ActivityRead.this.mDisableInjection) {
                ActivityRead.this.mWebView.loadUrl("javascript:(function(){" + mWXModeDayStr + "})()");
            }
            // On API level 10 the Java side is called directly; on other levels the page calls
            // window.jsListener so the signal follows the injected script.
            if (Build.VERSION.SDK_INT == 10) {
                mJsListener.loadJSFinished();
            } else {
                ActivityRead.this.mWebView.loadUrl("javascript:(function(){window.jsListener.loadJSFinished();})()");
            }

            // Night styling is applied after each finished load, since a reload brings back day
            // styling.
            if (!_appAttriManager.currentSkinIsDayMode()) {
                setWebViewSkinMode(AppAttriManager.SkinModeType.Night);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Methods called from page scripts. They may not run on the main thread, so every call that
     * touches views or starts activities is posted to the main handler.
     */
    public class JSInterface {
        @JavascriptInterface
        public void clickPub() {
            // Opens the public account of the article only when the network is connected;
            // otherwise the tap is ignored.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(Util.isNetWorkConnected(ActivityRead.this)) {
                        ActivityPubAccountDetail.open(ActivityRead.this, mArticleInfo.getPubInfo(), PubAccountFrom.kArticle);
                        UMAnalyticsHelper.reportEvent(ActivityRead.this, "original_article_detail", "公众号点击");
                    }
                }
            });
        }

        /**
         * Opens a link from the page in an outside browser, only with a network connection and
         * only for http or https URLs; other schemes are dropped.
         */
        @JavascriptInterface
        public void clickOpenSourceUrl(final String url) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(Util.isNetWorkConnected(ActivityRead.this)){
                        try {
                            Uri content_url = Uri.parse(url);
                            if (!isWebScheme(content_url)) {
                                return;
                            }
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            // BROWSABLE limits the intent to activities that accept links from a
                            // browser.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(content_url);
                            startActivity(intent);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Scheme match ignores case, so "HTTPS" is accepted; a URI without a scheme gives null and
         * is rejected.
         */
        private boolean isWebScheme(Uri uri) {
            String scheme = uri.getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }

        /**
         * Opens the image viewer at the tapped image; a null list is ignored before anything is
         * posted.
         */
        @JavascriptInterface
        public void onImgClick(final String[] imgUrls, final String curImgUrl) {
            if (null == imgUrls)
                return;

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ActivityShowArticleImages.open(ActivityRead.this, imgUrls, curImgUrl);
                }
            });
        }

        @JavascriptInterface
        public void log(String text) {
            if (null != text) {
                LogEx.e(text);
            }
        }

        /**
         * Restores the saved scroll, when nonzero, and reveals the page 200 ms after the scripts
         * report completion, unless the activity has been destroyed.
         */
        @JavascriptInterface
        public void loadJSFinished() {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed){
                        // Zero means no saved position, so the page stays at its top.
                        if (mScrollYDistance != 0) {
                            mWebView.scrollTo(0, mScrollYDistance);
                        }
                        ActivityRead.this.mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 200);
        }
    }
}
