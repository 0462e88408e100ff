/*
 * Shows one article in a WebView together with its comments and its favourite, follow, share and
 * reading-statistics actions. open passes the ArticleBaseInfo through a static field, and initData
 * copies that field and clears it. onCreate then loads the ArticleDetail from the local database
 * or from the network and renders it as HTML. The comment view is attached only after both the
 * page has finished loading and the comments have been updated. The page calls back through the
 * JSInterface registered as "imagelistener", and the activity drives the page by loading
 * javascript: URLs that call jingxuan functions for images, the avatar, skin mode, font and follow
 * state. Pending picture downloads are tracked in _downloadingPics so that onDestroy can cancel
 * them, and onDestroy also records reading time and scroll position.
 */
package cn.galbelor.wread.ui.read;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.data.article.ArticleDetail;
import cn.galbelor.wread.background.data.article.ArticleDetailImpl;
import cn.galbelor.wread.background.data.article.ArticleImage;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.FavouriteListManager;
import cn.galbelor.wread.background.manager.FollowListManager;
import cn.galbelor.wread.background.manager.ReadFlagManager;
import cn.galbelor.wread.background.picture.Picture;
import cn.galbelor.wread.background.picture.PictureManager;
import cn.galbelor.wread.background.utils.ArticleHtmlFormatTool;
import cn.galbelor.wread.background.utils.SocialShareManager;
import cn.galbelor.wread.background.utils.StatReport;
import cn.galbelor.wread.background.utils.StateReportDataUnit;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.ActivityOfficalAccountDetail;
import cn.galbelor.wread.ui.my.account.ActivityLogin;
import cn.galbelor.wread.ui.read.showimage.ActivityShowArticleImages;
import cn.galbelor.wread.ui.widget.SDEditSheet;
import cn.galbelor.wread.ui.widget.SDEditSheetNight;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.HashSet;

public class ActivityRead extends ActivityBase
        implements View.OnClickListener, Picture.PictureDownloadListener,
        AppAttriManager.OnChangeDataFontListener, ScrollBottomScrollView.OnScrollBottomListener,
        ViewCommentItem.OnClickReplyListener, SDEditSheet.OnEditItemSelectedListener {
    /**
     * post writes a new comment and replay answers _replySourceComment. The write bar or a
     * comment's reply button chooses the value, and onClickSendComment reads it.
     */
    public enum SendType {
        post,
        replay
    }

    /**
     * Passes data from open to initData. initData copies the value and resets it to null, so a
     * start of this activity that did not go through open finds null, and initData returns false.
     */
    private static ArticleBaseInfo sArticleBaseInfo;

    private ArticleDetail _article;
    private ArticleBaseInfo _articleBaseInfo;
    private ArticleHtmlFormatTool _htmlTool;
    private PictureManager _picManager;
    private Account _accout;
    private FollowListManager _followListManager;
    private FavouriteListManager _favouriteListManager;
    /**
     * Stays null until the write bar or a reply button is used. onClickSendComment sends nothing
     * for null.
     */
    private SendType _sendType;
    private Comment _replySourceComment;
    private StatReport _statUploadReporter;
    private SocialShareManager _socialShareManager;
    private ReadFlagManager _readFlagManager;
    private SocializeListeners.SnsPostListener _snsPostListener;
    /**
     * onDestroy sets this to true. The article, comment and image-click callbacks test it and
     * return, because they can arrive after the activity is destroyed.
     */
    private boolean _finished;

    /**
     * These tags are given to the sheet items in initSheet and matched in onEditItemSelected, so
     * the four values must stay distinct.
     */
    private final int TAG_WX = 1;
    private final int TAG_CIRCLE = 2;
    private final int TAG_SINA = 3;
    private final int TAG_QZONE = 4;
    /**
     * onEditItemSelected appends the article's numeric id directly to this prefix to build the
     * shared link.
     */
    private final String URL_SHARE_ARTICLE = "http://s.reader.example/article.html?id=";

    /**
     * The Handler is created with the activity on the main thread. Runnables posted here from the
     * JavaScript bridge therefore run on the UI thread, where views can be touched.
     */
    private Handler mainHandler = new Handler();

    /**
     * The info travels in a static field, not in the Intent. If open is called twice before the
     * first activity reads it, only the second value is seen.
     */
    public static void open(Context fromContext,ArticleBaseInfo articleBaseInfo) {
        ActivityRead.sArticleBaseInfo = articleBaseInfo;
        Intent intent = new Intent(fromContext,ActivityRead.class);
        fromContext.startActivity(intent);
    }

    private FrameLayout rootView;
    private View divide1,divide2,divide3;
    private WebView webView;
    private LinearLayout vgNavbarLeft, vgNavbarRight;
    private LinearLayout linearWrite;
    private FrameLayout frameSkipToComment;
    private ScrollBottomScrollView bottomScrollView;
    private FrameLayout frameCommentContainer;
    private ViewArticleComment commentView;
    private ViewArticleMoreActions viewMore;
    private LinearLayout linearWriteComment;
    private EditText etInput;
    private Button bnSendComment;
    private ImageView ivFavor;
    private ImageView ivShare;
    private TextView tvTitle;
    private SDEditSheet sheet;
    private SDEditSheetNight sheetNight;
    private RelativeLayout relativeNavi;
    private TextView tvReadOriginalLink;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_read;
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        // Both branches set the same views. A view added to one branch must also be added to the
        // other, or switching modes leaves it with the previous mode's look.
        final Resources res = getResources();
        if (AppAttriManager.SkinModeType.Night == mode) {
            webView.setBackgroundColor(res.getColor(R.color.bg_25));
            bottomScrollView.setBackgroundResource(R.color.bg_25);
            relativeNavi.setBackgroundResource(R.color.bg_33);
            divide1.setBackgroundResource(R.color.text_color_gray_50);
            divide2.setBackgroundResource(R.color.text_color_gray_50);
            divide3.setBackgroundResource(R.color.text_color_gray_50);
            linearWrite.setBackgroundResource(R.drawable.item_click_selector_read_night);
            frameSkipToComment.setBackgroundResource(R.drawable.item_click_selector_read_night);
            ivFavor.setBackgroundResource(R.drawable.item_click_selector_read_night);
            ivShare.setBackgroundResource(R.drawable.item_click_selector_read_night);
            vgNavbarLeft.setBackgroundResource(R.drawable.item_click_selector_read_night);
            vgNavbarRight.setBackgroundResource(R.drawable.item_click_selector_read_night);

            ivFavor.setImageResource(R.drawable.favor_selector_night);
            tvTitle.setTextColor(res.getColor(R.color.gray_b2));

            linearWriteComment.setBackgroundResource(R.color.bg_33);
            bnSendComment.setBackgroundResource(R.drawable.bn_blue_selector_night);
            bnSendComment.setTextColor(res.getColor(R.color.gray_b2));
            etInput.setHintTextColor(res.getColor(R.color.text_color_gray_50));
            etInput.setTextColor(res.getColor(R.color.text_color_gray_80));
            etInput.setBackgroundResource(R.drawable.et_bg_blue_selector_night);

            tvReadOriginalLink.setTextColor(Color.parseColor("#2d5082"));
        }
        else {
            webView.setBackgroundColor(getResources().getColor(R.color.bg_f8));
            bottomScrollView.setBackgroundResource(R.color.bg_f9);
            relativeNavi.setBackgroundResource(R.color.bg_f9);
            divide1.setBackgroundResource(R.color.divide_line_day);
            divide2.setBackgroundResource(R.color.divide_line_day);
            divide3.setBackgroundResource(R.color.divide_line_day);
            linearWrite.setBackgroundResource(R.drawable.common_item_click_selector);
            frameSkipToComment.setBackgroundResource(R.drawable.common_item_click_selector);
            ivFavor.setBackgroundResource(R.drawable.common_item_click_selector);
            ivShare.setBackgroundResource(R.drawable.common_item_click_selector);
            vgNavbarLeft.setBackgroundResource(R.drawable.common_item_click_selector);
            vgNavbarRight.setBackgroundResource(R.drawable.common_item_click_selector);

            ivFavor.setImageResource(R.drawable.favor_selector);
            tvTitle.setTextColor(res.getColor(R.color.black));

            linearWriteComment.setBackgroundResource(R.color.white);
            bnSendComment.setBackgroundResource(R.drawable.bn_blue_selector);
            bnSendComment.setTextColor(res.getColor(R.color.white));
            etInput.setHintTextColor(res.getColor(R.color.gray_b2));
            etInput.setTextColor(res.getColor(R.color.text_color_gray_22));
            etInput.setBackgroundResource(R.drawable.et_bg_blue_selector);

            tvReadOriginalLink.setTextColor(Color.parseColor("#4073ba"));
        }

        // The page styles its own content, so after the native views change, the page is told the
        // new mode through JavaScript.
        jsRefreshWebViewSkinMode();
    }

    @Override
    protected boolean initData() {
        // Returns false when open did not hand over an info, for example when the static field was
        // already consumed.
        if (sArticleBaseInfo == null) {
            return false;
        }

        _articleBaseInfo = sArticleBaseInfo;
        // make next open don't use this static variable
        sArticleBaseInfo = null;
        // Only the id is given here. The body, images and comments come later from
        // loadArticleAndComment.
        _article = new ArticleDetailImpl(_articleBaseInfo._id);
        _htmlTool = AppInstances.getHtmlFormatTool();
        _picManager = AppInstances.getPictureManager();
        _accout = AppInstances.getAccount();
        _followListManager = AppInstances.getFollowListManager();
        _favouriteListManager = AppInstances.getFavouriteListManager();
        _statUploadReporter = AppInstances.getStatReporter();
        _stateUploadDataUnit._articleID = _articleBaseInfo._id;
        _stateUploadDataUnit._officalAccountID = _articleBaseInfo._officialAccountID;
        // The start time is stored in whole seconds. onDestroy stores the end time in the same
        // unit, so a begin of 1000 and an end of 1090 mean 90 seconds of reading.
        _stateUploadDataUnit._beginReadTime = System.currentTimeMillis() / 1000;
        _stateUploadDataUnit._categoryID = _articleBaseInfo._categoryID;
        _socialShareManager = AppInstances.getsSocialShareManager();
        // The share controller's own toast is switched off, and the listener below shows the
        // result instead.
        _socialShareManager.mController.getConfig().closeToast();

        _readFlagManager = AppInstances.getReadFlagManager();

        _snsPostListener = new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {

            }
            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
                // A code of 200 shows the success toast, 40000 is passed over with no toast, and
                // any other code shows the failure toast.
                if(eCode == 200){
                    ToastUtil.showLENGTH_SHORT("分享成功");
                }else if(eCode != 40000){
                    ToastUtil.showLENGTH_SHORT("分享失败");
                }
            }
        };

        return true;
    }

    @Override
    protected void getViews() {
        webView = (WebView) findViewById(R.id.webview);
        vgNavbarLeft = (LinearLayout) findViewById(R.id.vgNavbarLeft);
        vgNavbarRight = (LinearLayout) findViewById(R.id.vgNavbarRight);
        // viewMore and commentView are built in code, not found in the layout. commentView needs
        // the article id, so _article must already be set by initData.
        viewMore = new ViewArticleMoreActions(this);
        frameCommentContainer = (FrameLayout) findViewById(R.id.frameCommentContainer);
        linearWrite = (LinearLayout) findViewById(R.id.linearWrite);
        linearWriteComment = (LinearLayout) findViewById(R.id.linearInput);
        etInput = (EditText) findViewById(R.id.etInput);
        bnSendComment = (Button) findViewById(R.id.bnSendComment);
        bottomScrollView = (ScrollBottomScrollView) findViewById(R.id.bottomScrollView);
        ivFavor = (ImageView) findViewById(R.id.ivFavor);
        frameSkipToComment = (FrameLayout)findViewById(R.id.frameSkipToComment);
        ivShare = (ImageView) findViewById(R.id.ivShare);
        commentView = new ViewArticleComment(this, _article.getID());
        relativeNavi = (RelativeLayout)findViewById(R.id.relativeNavi);
        divide1 = findViewById(R.id.divide1);
        divide2 = findViewById(R.id.divide2);
        divide3 = findViewById(R.id.divide3);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        // There is one share sheet per skin mode. onClick picks a sheet by the current mode, and
        // onBackPressed asks both sheets.
        sheet = new SDEditSheet(this, this, "分享给好友");
        sheetNight = new SDEditSheetNight(this, this, "分享给好友");
        tvReadOriginalLink = (TextView) findViewById(R.id.tvReadOriginalLink);
        rootView = (FrameLayout) findViewById(R.id.rootView);
    }

    @Override
    protected void initViews() {
        initWebView();
        // The favourite state is read from the local list once here. Later changes come only from
        // the favourite task callbacks.
        boolean isSelected = _favouriteListManager.containValue(_article.getID());
        ivFavor.setSelected(isSelected);
        initSheet();
    }

    private void initSheet() {
        // Both sheets list the same four items in the same order with the same tags; only the
        // icons differ. The last argument is true only for the final item.
        sheet.addEditItem("微信朋友圈", R.drawable.wx_circle_logo, TAG_CIRCLE, false);
        sheet.addEditItem("微信好友", R.drawable.wx_logo, TAG_WX, false);
        sheet.addEditItem("新浪微博", R.drawable.sina_logo, TAG_SINA, false);
        sheet.addEditItem("QQ空间", R.drawable.qzone_logo, TAG_QZONE, true);

        sheetNight.addEditItem("微信朋友圈", R.drawable.wx_circle_logo_night, TAG_CIRCLE, false);
        sheetNight.addEditItem("微信好友", R.drawable.wx_logo_night, TAG_WX, false);
        sheetNight.addEditItem("新浪微博", R.drawable.sina_logo_night, TAG_SINA, false);
        sheetNight.addEditItem("QQ空间", R.drawable.qzone_logo_night, TAG_QZONE, true);
    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript must be enabled for both the "imagelistener" bridge and the jingxuan calls
        // made through loadUrl.
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setAppCacheEnabled(true);
        // Exposes JSInterface to page script as window.imagelistener. On API 17 and up, only its
        // @JavascriptInterface methods can be called from the page.
        webView.addJavascriptInterface(new JSInterface(this), "imagelistener");
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void registerListeners() {
        vgNavbarLeft.setOnClickListener(this);
        vgNavbarRight.setOnClickListener(this);
        linearWrite.setOnClickListener(this);
        bnSendComment.setOnClickListener(this);
        ivFavor.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        frameSkipToComment.setOnClickListener(this);
        // Registers for font size changes. onDestroy removes this listener, and also the
        // scroll-to-bottom listener registered just below.
        _appAttriManager.registerOnChangeFontSizeListener(this);
        bottomScrollView.registerOnScrollViewScrollToBottom(this);
        commentView.setOnClickReplyListener(this);
        tvReadOriginalLink.setOnClickListener(this);

        // A down touch outside the comment input panel closes the panel and keeps its text.
        findViewById(R.id.topView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect rect = new Rect();
                    // Raw coordinates are screen-relative, which matches the panel's global
                    // visible rect, so no view offset is needed.
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    linearWriteComment.getGlobalVisibleRect(rect);

                    if (!rect.contains(x, y)) {
                        // The touch is consumed only when the panel was visible and has just been
                        // hidden. Otherwise it is passed on.
                        return hideInputView(false);
                    }
                }

                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventArticleDetail, UMAnalyticsHelper.kTagArticleDetailEnter);

        try {
            // Calls WebView.onResume through reflection. Any throwable, such as a missing method,
            // is printed and ignored, so resuming continues.
            webView.getClass().getMethod("onResume").invoke(webView, (Object[]) null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Calls WebView.onPause through reflection in the same way. Failures are printed and
            // ignored.
            webView.getClass().getMethod("onPause").invoke(webView, (Object[]) null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArticleAndComment();
    }

    private void loadArticleAndComment() {
        // _article is set only by initData, so if initData did not set it, nothing is loaded.
        if (_article == null) {
            return;
        }

        // If a stored copy exists, the article shows at once and only the comments are refreshed.
        // Without one, a progress HUD covers a network fetch of the article.
        boolean loadOK = _article.loadFromLocalDB();
        if (loadOK) {
            displayArticle();

            _article.updateComments(new ArticleDetail.OnUpdateCommentFinished() {
                @Override
                public void updateCommentFinish(boolean res, String errorMsg) {
                    if (_finished) {
                        return;
                    }

                    if (res) {
                        // Marks the comments as ready. showCommentView attaches the view only once
                        // onPageFinished has also set _articleDisplayed.
                        _commentHasUpdated = true;
                        showCommentView();
                    } else {
                        ToastUtil.showLENGTH_SHORT(errorMsg);
                    }
                }
            });
        } else {
            SDProgressHUD.showProgressHUB(this, null, true);

            _article.updateArticle(new ArticleDetail.GetFinishedListener() {
                @Override
                public void onGetArticleFinished(boolean res, String errMsg) {
                    if (_finished) {
                        return;
                    }

                    SDProgressHUD.dismiss(ActivityRead.this);
                    if (res) {
                        // Whichever comes second, this callback or onPageFinished, attaches the
                        // comments.
                        displayArticle();
                        _commentHasUpdated = true;
                        showCommentView();
                    } else {
                        // On failure the HUD is already dismissed and only the error toast is
                        // shown, so no article is rendered.
                        ToastUtil.showLENGTH_SHORT(errMsg);
                    }
                }
            });
        }
    }

    private void displayArticle() {
        // Keeps the generated HTML in _htmlString and loads it with the asset base URL, so
        // relative references in the HTML resolve against the app's assets.
        _htmlString = _htmlTool.getHtmlStringBy(_article);
        webView.loadDataWithBaseURL("file:///android_asset/", _htmlString, "text/html", "UTF-8", null);
    }

    private String _htmlString = null;
    private StateReportDataUnit _stateUploadDataUnit = new StateReportDataUnit();


    /**
     * These two readiness flags are combined in showCommentView; both must be true before comments
     * are attached.
     */
    private boolean _commentHasUpdated = false, _articleDisplayed = false;

    // WebViewClient
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Image downloads start only after the page exists, because each finished download is
            // pushed into the page by jsDisplayWebViewImage.
            _articleDisplayed = true;
            // The pictures returned are kept so that onDestroy can unregister this activity from
            // them and cancel them.
            _downloadingPics.addAll(_article.downloadImgs(ActivityRead.this));
            showCommentView();
            initOriginalLinkTextView();
            // Restores the scroll position that onDestroy saved the last time this article was
            // read.
            initScrollViewPosition();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }


    private void showCommentView() {
        // Both flags must be true, and both are reset together, so each ready pair adds
        // commentView once. If comments finish first, the flags are (true, false) and nothing
        // happens. When the page then finishes they become (true, true), the view is added, and
        // they return to (false, false).
        if (_commentHasUpdated && _articleDisplayed) {
            _commentHasUpdated = _articleDisplayed = false;
            frameCommentContainer.addView(commentView);
            commentView.initViewWhenUpdateDataBy(_article);
        }
    }


    // JSInterface
    public class JSInterface {

        private Context context;

        public JSInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void clickSmallOrNoImg(final String id) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_finished) {
                        return;
                    }
                    // The page sends the id as a string. It is parsed to a long and used to look
                    // up the big web picture.
                    long picID = Long.parseLong(id);
                    Picture pic = _picManager.getPicture(Picture.Type.kWebPicBig, picID);
                    // The picture is tracked before the download starts, so onDestroy can cancel
                    // it. onPictureDownloadFinish removes it and injects the image into the page.
                    _downloadingPics.add(pic);
                    pic.registerPictureDownloadListener(ActivityRead.this);
                    pic.download(true);
                }
            });
        }

        @JavascriptInterface
        public void clickBigImg(String id) {
            // Collects the ids of all article images in article order and opens the gallery at the
            // clicked one.
            long clickPicID = Long.valueOf(id);
            ArrayList<Long> ids = new ArrayList<Long>();

            for (ArticleImage img : _article.getArticleImages()) {
                ids.add(img._id);
            }
            ActivityShowArticleImages.open(ActivityRead.this, clickPicID,ids);
        }

        @JavascriptInterface
        public void changeWebViewHeight(final int height) {
            // The height the page reports is applied only after a font size change in this
            // activity. Until then the layout keeps its own height.
            if (_hasChangeFontSize) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = webView.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = AndroidPlatformUtil.dp2px(ActivityRead.this, height);
                        webView.setLayoutParams(params);
                    }
                });
            }

        }

        @JavascriptInterface
        public void clickBookPub() {
            // Toggles following of the article's publisher, based on the local follow list. The
            // page is told the new state only when the task succeeds: 2 after unfollowing, 1 after
            // following.
            String tag = "";
            if (_followListManager.containValue(_article.getPubInfo()._id)) {
                _followListManager.cancelFocus(_article.getPubInfo(), new FollowListManager.FollowTaskListener() {
                    @Override
                    public void result(boolean succ, String errMessage) {
                        if (succ) {
                            jsFollowOfficalAccount(2);
                        } else {
                            ToastUtil.showLENGTH_SHORT(errMessage);
                        }
                    }
                });

                tag = UMAnalyticsHelper.kTagArticleDetailUnSubscription;
            } else {
                _followListManager.fouces(_article.getPubInfo(), new FollowListManager.FollowTaskListener() {
                    @Override
                    public void result(boolean succ, String errMessage) {
                        if (succ) {
                            jsFollowOfficalAccount(1);
                        } else {
                            ToastUtil.showLENGTH_SHORT(errMessage);
                        }
                    }
                });

                tag = UMAnalyticsHelper.kTagArticleDetailSubscription;
            }
            // The tag records the action attempted. It is reported at once, before the follow
            // task's result arrives.
            UMAnalyticsHelper.reportEvent(ActivityRead.this, UMAnalyticsHelper.kEventArticleDetail, tag);
        }

        @JavascriptInterface
        public void clickPub() {
            ActivityOfficalAccountDetail.open(ActivityRead.this, _article.getPubInfo());
            UMAnalyticsHelper.reportEvent(ActivityRead.this, UMAnalyticsHelper.kEventArticleDetail, UMAnalyticsHelper.kTagArticleDetailSubjectEnter);
        }
    }

    @Override
    public void onClickReplyButton(Comment sourceComment) {
        // Remembers the comment being answered. Sends are replies until the write bar sets post
        // again.
        _replySourceComment = sourceComment;
        _sendType = SendType.replay;
        enableWriteCommentView();
    }

    @Override
    public void onClick(View v) {
        // The tag stays empty for vgNavbarLeft and ivFavor. The favourite events are reported
        // inside onClickFavorButton.
        String tag = "";
        switch (v.getId()) {
            case R.id.tvReadOriginalLink:
                openUrlByBrowser();
                tag = UMAnalyticsHelper.kTagArticleDetailSeeSource;
                break;

            case R.id.vgNavbarLeft:
                finish();
                break;
            case R.id.vgNavbarRight:
                viewMore.show(this);
                tag = UMAnalyticsHelper.kTagArticleDetailSetting;
                break;
            case R.id.linearWrite:
                _sendType = SendType.post;
                enableWriteCommentView();
                tag = UMAnalyticsHelper.kTagArticleDetailCommentButton;
                break;
            case R.id.frameSkipToComment:
                bottomScrollView.skipToCommentAndReturn();
                tag = UMAnalyticsHelper.kTagArticleDetailCommentShow;
                break;
            case R.id.ivFavor:
                onClickFavorButton();
                break;
            case R.id.ivShare:
                tag = UMAnalyticsHelper.kTagArticleDetailShareButton;
                // Picks the sheet that matches the current skin mode.
                if(_appAttriManager.getCurrentSkinMode() == AppAttriManager.SkinModeType.Night){
                    sheetNight.show();
                }else{
                    sheet.show();
                }
                break;
            case R.id.bnSendComment:
                onClickSendComment();
                tag = UMAnalyticsHelper.kTagArticleDetailCommentSend;
                break;
        }
        // Reports one event per click, with the tag chosen in the case above.
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventArticleDetail, tag);
    }

    private void openUrlByBrowser(){
        Intent intent = new  Intent();
        // An ACTION_VIEW intent on the original link lets whichever app handles that URI open it.
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(_article.getOriginaLink());
        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    public void onEditItemSelected(int tag) {
        String tagEvent = "";
        String targetUrl = URL_SHARE_ARTICLE + _articleBaseInfo._id;
        // Uses the article's first downloaded image. If there is none, it falls back to the
        // bundled share logo, so a bitmap is always passed on.
        Bitmap bitmap = getArticleImg();

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
        }
        // The share data is set before the switch, so every target shares the same title, image
        // and link.
        _socialShareManager.setShareImageAndTextData(this, "微读", _articleBaseInfo._title,bitmap,targetUrl);

        // A tag other than the four constants posts nothing and reports the event with an empty
        // tag.
        switch (tag) {
            case TAG_WX:
                _socialShareManager.mController.postShare(this, SHARE_MEDIA.WEIXIN, _snsPostListener);
                tagEvent = UMAnalyticsHelper.kTagArticleDetailShareWechatSession;
                break;
            case TAG_CIRCLE:
                _socialShareManager.mController.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, _snsPostListener);
                tagEvent = UMAnalyticsHelper.kTagArticleDetailShareWechatTimeline;
                break;
            case TAG_SINA:
                _socialShareManager.mController.postShare(this, SHARE_MEDIA.SINA, _snsPostListener);
                tagEvent = UMAnalyticsHelper.kTagArticleDetailShareWeibo;
                break;
            case TAG_QZONE:
                _socialShareManager.mController.postShare(this, SHARE_MEDIA.QZONE, _snsPostListener);
                tagEvent = UMAnalyticsHelper.kTagArticleDetailShareQzone;
                break;
        }

        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventArticleDetail, tagEvent);
    }

    private Bitmap getArticleImg() {
        Bitmap bitmap = null;

        // Only the first listed image is considered. Its cached sizes are tried in order: big,
        // then small, then the list thumbnail. The result is null when the list is empty or no
        // size is downloaded.
        if (_articleBaseInfo._imgList.size() > 0) {
            long id = _articleBaseInfo._imgList.get(0)._id;
            Picture picBig = _picManager.getPicture(Picture.Type.kWebPicBig, id);
            Picture picSmall = _picManager.getPicture(Picture.Type.kWebPicSmall, id);
            Picture picList = _picManager.getPicture(Picture.Type.kArticleList, id);

            if (picBig.isDownloaded()) {
                bitmap = picBig.getBitmap();
            } else if (picSmall.isDownloaded()) {
                bitmap = picSmall.getBitmap();
            } else if (picList.isDownloaded()) {
                bitmap = picList.getBitmap();
            }
        }

        return bitmap;
    }

    private void onClickFavorButton() {
        // Guests are sent to login with request 3211. onActivityResult adds the favourite when
        // that login returns RESULT_OK.
        if (AppInstances.getAccount().isGuest()) {
            ActivityLogin.open(this, 3211);
            ToastUtil.showLENGTH_SHORT("请先登录！");
        } else {
            // The local favourite list decides whether this click removes or adds.
            if (_favouriteListManager.containValue(_articleBaseInfo._id)) {
                doRemoveFavouriteTask();
                UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventArticleDetail, UMAnalyticsHelper.kTagArticleDetailUnCollection);
            } else {
                doAddFavouriteTask();
                UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventArticleDetail, UMAnalyticsHelper.kTagArticleDetailCollection);
            }
        }
    }

    private void doAddFavouriteTask() {
        _favouriteListManager.addFavourite(_articleBaseInfo, new FavouriteListManager.FavouriteTaskListener() {
            @Override
            public void result(boolean succ, String errMessage) {
                if (succ) {
                    ToastUtil.showLENGTH_SHORT("收藏成功");
                    // The icon changes only after the task succeeds. On failure the task's message
                    // is toasted and the state is kept.
                    ivFavor.setSelected(true);
                } else {
                    ToastUtil.showLENGTH_SHORT(errMessage);
                }
            }
        });
    }

    private void doRemoveFavouriteTask() {
        _favouriteListManager.removeFavourite(_articleBaseInfo,new FavouriteListManager.FavouriteTaskListener(){
            @Override
            public void result(boolean succ, String errMessage) {
                if (succ) {
                    ToastUtil.showLENGTH_SHORT("取消收藏成功");
                    ivFavor.setSelected(false);
                } else {
                    ToastUtil.showLENGTH_SHORT(errMessage);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code from onClickFavorButton. The login opened by
        // enableWriteCommentView uses 0 and is ignored here.
        if(requestCode == 3211 && resultCode == Activity.RESULT_OK){
            doAddFavouriteTask();
        }
    }

    private void onClickSendComment() {
        String content = etInput.getText().toString();
        // Empty input only shows a toast; the panel stays open and nothing is sent.
        if (content == null || content.equals("")) {
            ToastUtil.showLENGTH_SHORT("还没有输入评论！");
        } else {
            // content has already been read, so the panel can be hidden and cleared before the
            // comment is sent.
            hideInputView(true);

            if (_sendType == SendType.post) {
                commentView.postComment(content);
            } else if (_sendType == SendType.replay) {
                // A reply with no stored source comment sends nothing, even though the input was
                // already cleared.
                if (_replySourceComment != null) {
                    commentView.replyComment(_replySourceComment._id, content);
                }
            }
        }
    }

    private void enableWriteCommentView() {
        // Guests go to login with request 0 instead of seeing the panel. onActivityResult takes no
        // action for that code.
        if (_accout.isGuest()) {
            ActivityLogin.open(this, 0);
            ToastUtil.showLENGTH_SHORT("请先登录!");
        } else {
            // The panel and keyboard are shown only if the panel is gone, so repeated taps do
            // nothing more.
            if (linearWriteComment.getVisibility() == View.GONE) {
                linearWriteComment.setVisibility(View.VISIBLE);
                AndroidPlatformUtil.showSoftInput(etInput, this);
            }
        }
    }

    /**
     * hide the input view
     *
     * @param clearText clear the text which in input view
     * @return whether the input view was visible
     */
    private boolean hideInputView(boolean clearText) {
        // Visibility is read before hiding. onBackPressed and the topView touch listener use this
        // result to know whether anything was closed.
        boolean res = (linearWriteComment.getVisibility() == View.VISIBLE);
        if (clearText) {
            etInput.setText("");
        }

        AndroidPlatformUtil.hideSoftInput(this);
        linearWriteComment.setVisibility(View.GONE);

        return res;
    }

    /**
     * Pictures this activity is listening to. They are added on page finish and on image clicks,
     * removed when they complete, and cancelled in onDestroy.
     */
    private final HashSet<Picture> _downloadingPics = new HashSet<Picture>();

    @Override
    public void onPictureDownloadFinish(Picture pic, boolean res, String tips) {
        // Removed first, so the set holds only pending downloads.
        _downloadingPics.remove(pic);
        pic.unregisterPictureDownloadListener(this);

        if (res) {
            if (pic.getType() == Picture.Type.kPubAvatar) {
                // The publisher avatar is passed to the page by its cache path.
                jsDisplayPubAvatar(pic.cachePath());
            } else if (pic.getType() == Picture.Type.kWebPicBig ||
                    pic.getType() == Picture.Type.kWebPicSmall) {

                // Finds the article image with the same id, and only the first match is injected.
                for (ArticleImage img : _article.getArticleImages()) {
                    if (pic.getID() == img._id) {
                        String type = "";
                        if (pic.getType() == Picture.Type.kWebPicBig) {
                            type = "big";
                        } else {
                            type = "small";
                        }

                        // Tiny images use "ori" whether the big or the small picture finished.
                        if (img.isTiny()) {
                            type = "ori";
                        }

                        // Only "small" uses the small dimensions; "big" and "ori" use the big
                        // ones. For a non-tiny image whose small picture arrives, "small" is sent
                        // with getSmallWidth and getSmallHeight. For a tiny image, "ori" is sent
                        // with the big sizes.
                        float w = type.equals("small") ? img.getSmallWidth() : img.getBigWidth();
                        float h = type.equals("small") ? img.getSmallHeight() : img.getBigHeight();
                        jsDisplayWebViewImage(pic.cachePath(), img._id, type, w, h);

                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time, in this order: the more-actions panel, the day sheet,
        // the night sheet, then the comment input. The activity leaves only when none of these
        // took the press.
        if (viewMore.isShowing()) {
            viewMore.dismiss();
        } else if (!sheet.onBackPressed() && !sheetNight.onBackPressed() && !hideInputView(false)) {
            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Set first, so callbacks arriving from now on return early.
        _finished = true;
        if (bottomScrollView != null) {
            bottomScrollView.unRegisterOnScrollViewScrollToBottom();
        }

        if (_statUploadReporter != null) {
            // The end time uses the same seconds unit as the begin time set in initData. The unit
            // is queued and a report is tried.
            _stateUploadDataUnit._endReadTime = System.currentTimeMillis() / 1000;
            _statUploadReporter.addReportUnit(_stateUploadDataUnit);
            _statUploadReporter.tryReport();
        }

        // Removes the listeners held by the shared attribute manager, so it stops calling this
        // activity and viewMore.
        if (_appAttriManager != null) {
            _appAttriManager.unRegisterOnChangeFontSizeListener(this);
            _appAttriManager.unregisterOnChangeSkinModeListener(viewMore);
            _appAttriManager.unRegisterOnChangeImageModeListener();
        }

        if (commentView != null) {
            commentView.clear();
        }

        // Each picture still pending has this listener removed and its download cancelled.
        for (Picture pic : _downloadingPics) {
            pic.unregisterPictureDownloadListener(this);
            pic.cancelDownload();
        }

        if (_readFlagManager != null) {
            // Saves the current scroll offset under the article id. initScrollViewPosition reads
            // it back the next time the article is opened.
            _readFlagManager.addItem(_articleBaseInfo._id, bottomScrollView.getScrollY());
        }
    }

     /**
      * Becomes true on the first font change in this activity and stays true. changeWebViewHeight
      * resizes only after that.
      */
     private boolean _hasChangeFontSize = false;

    @Override
    public void changeFontSize() {
        _hasChangeFontSize = true;
        // The mode number is mapped to a page font name by jsSetFont.
        int fontSize = _appAttriManager.getCurrentDataFontMode();
        jsSetFont(fontSize);
    }

    @Override
    public void srollToBottom() {
        // Reaching the bottom of the scroll view asks the comment view for more comments.
        commentView.tryLoadMoreNewComments();
    }


    private void initOriginalLinkTextView(){
        // The original-link view is shown only when the article's original link is not empty.
        if(!_article.getOriginaLink().equals("")){
            tvReadOriginalLink.setVisibility(View.VISIBLE);
        }else{
            tvReadOriginalLink.setVisibility(View.GONE);
        }
    }

    private void initScrollViewPosition(){
        long tempID = _articleBaseInfo._id;
        // Only articles with a saved position are scrolled. The position is the scrollY that
        // onDestroy stored.
        if(_readFlagManager.containID(tempID)){
            final int position = _readFlagManager.getPositionByID(tempID);
            // The scroll runs 100 ms after onPageFinished instead of immediately.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomScrollView.scrollTo(0,position);
                }
            },100);

        }
    }

    private void jsDisplayWebViewImage(String path, long id, String type, float w, float h) {
        // Each argument is wrapped in single quotes, and floats print with a decimal. Path /p.jpg,
        // id 42, "big", 320 and 240 give jingxuan.loadImage('/p.jpg','42','big','320.0','240.0').
        webView.loadUrl("javascript:jingxuan.loadImage('" + path + "','" + id + "','" + type + "','" + w + "','" + h + "')");
    }

    private void jsDisplayPubAvatar(String path) {
        webView.loadUrl("javascript:jingxuan.loadAvatar('" + path + "')");
    }

    private void jsRefreshWebViewSkinMode() {
        String jsCode = null;
        // Day is sent as 'day' and Night as 'night'.
        if (_appAttriManager.getCurrentSkinMode() == AppAttriManager.SkinModeType.Day) {
            jsCode = "javascript:jingxuan.setMode('day')";
        } else if (_appAttriManager.getCurrentSkinMode() == AppAttriManager.SkinModeType.Night) {
            jsCode = "javascript:jingxuan.setMode('night')";
        }
        webView.loadUrl(jsCode);
    }

    private void jsSetFont(int fontSize) {
        // Maps the font mode to a page font name: 1 is small, 3 is big, 4 is huge, and any other
        // value, 2 included, is middle.
        if (fontSize == 1) {
            webView.loadUrl("javascript:jingxuan.setFont('small')");
        } else if (fontSize == 3) {
            webView.loadUrl("javascript:jingxuan.setFont('big')");
        } else if (fontSize == 4) {
            webView.loadUrl("javascript:jingxuan.setFont('huge')");
        } else {
            webView.loadUrl("javascript:jingxuan.setFont('middle')");
        }
    }

    private void jsFollowOfficalAccount(int type) {
        // Sends 1 after a successful follow or 2 after a successful unfollow, as a quoted string.
        webView.loadUrl("javascript:jingxuan.followCallback('" + type + "')");
    }
}
