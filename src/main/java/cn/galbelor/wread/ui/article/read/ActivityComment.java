/*
 * Shows the comment screen for one article, whose non-zero id arrives as an intent extra, and lets
 * the user post a new comment or reply to an existing one. The comment lists are built by the
 * shared ArticleCommentController, and its view is placed in the frame container. The initial data
 * comes from the shared CommentInitDataModel, whose finish callback hands that model to the
 * controller. The controller talks back only through EventBus MessageEvents, handled in onEvent,
 * which toggle the empty-state text and switch the input into reply mode. onDestroy undoes the
 * registrations made in onCreate and registerListeners.
 */
package cn.galbelor.wread.ui.article.read;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.article.comment.CommentInitDataModel;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.my.account.ActivityLogin;

import de.greenrobot.event.EventBus;

public class ActivityComment extends ActivityBase implements View.OnClickListener
        , AppAttriManager.OnChangeSkinModeListener, CommentInitDataModel.GetCommentInitDataListener {

    /**
     * Default input hint; it is restored when the keyboard closes while the input is empty.
     */
    private static final String kHintText = "发表评论...";

    /**
     * Intent extra key shared by open and initData for the article id.
     */
    private static final String kKeyAid = "key_aid";

    private LinearLayout mLinearInput;
    private EditText mEtInput;

    private TextView mTvNoContent;

    private Account mAccount;

    private FrameLayout mFrameCommentContainer;

    private CommentInitDataModel mCommentInitDataModel;

    private ArticleCommentController mCommentController;

    private long mAid;

    private View vOverlay;

    private ScrollBottomScrollView scrollView;

    /**
     * Target of a reply. It is set from a kReplyComment event and read on send only while
     * isReplyState is true.
     */
    private Comment mReplySourceComment;
    private boolean isReplyState = false;

    /**
     * Starts the screen for the given article id; initData rejects an id of 0.
     */
    public static void open(Context context, long aid) {
        Intent intent = new Intent(context, ActivityComment.class);
        intent.putExtra(kKeyAid, aid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request and EventBus registration run only when the activity is not already
        // finishing; both need mCommentInitDataModel and mAid, which initData sets.
        if (!isFinishing()) {
            // The result arrives in onGetCommentInitDataFinish, which registerListeners attaches
            // to the model.
            mCommentInitDataModel.update(mAid);
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_comment;
    }

    @Override
    protected boolean initData() {
        Bundle bundle = getIntent().getExtras();
        // Bundle.getLong returns 0 for a missing key, so an absent extra takes the failure branch
        // below.
        mAid = bundle.getLong(kKeyAid);
        if (0 == mAid) {
            LogEx.e("文章id传递失败");
            return false;
        }
        mAccount = AppInstances.getAccount();
        mCommentInitDataModel = AppInstances.getCommentInitDataModel();
        return true;
    }

    @Override
    protected void getViews() {
        mFrameCommentContainer = (FrameLayout) findViewById(R.id.frameCommentContainer);
        // Process-wide singleton; its view only exists after initViews calls controller.initViews.
        mCommentController = ArticleCommentController.getInstance();
        mTvNoContent = (TextView) findViewById(R.id.tvNoContent);
        mLinearInput = (LinearLayout) findViewById(R.id.llWrite);
        mEtInput = (EditText) findViewById(R.id.etInput);
        vOverlay = findViewById(R.id.vOverlay);
        scrollView = (ScrollBottomScrollView) findViewById(R.id.scrollView);

    }

    @Override
    protected void initViews() {
        // Must run before getView, because the controller inflates its view inside initViews.
        mCommentController.initViews(this, mAid);
        View view = mCommentController.getView();
        mFrameCommentContainer.addView(view);
        mEtInput.setHint(kHintText);
    }

    @Override
    protected void registerListeners() {
        findViewById(R.id.bnSendComment).setOnClickListener(this);
        mCommentInitDataModel.registerGetCommentInitDataListener(this);
        // Reaching the bottom of the outer scroll view is the only trigger for paging new
        // comments; the controller ignores it when nothing more can load.
        scrollView.registerOnScrollViewScrollToBottom(new ScrollBottomScrollView.OnScrollBottomListener() {
            @Override
            public void srollToBottom() {
                mCommentController.tryLoadMoreNewComments();
            }
        });

        // On a press outside the input bar while the keyboard shows, hides the keyboard and
        // consumes the touch; other touches pass through. Example: the bar spans y 1500 to 1600
        // and the press is at y 200, so the rect misses and the keyboard closes.
        vOverlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isDo = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect rect = new Rect();
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    mLinearInput.getGlobalVisibleRect(rect);
                    if (!rect.contains(x, y) && mIsKeyboardShowing) {
                        AndroidPlatformUtil.hideSoftInput(ActivityComment.this);
                        isDo = true;
                    }
                }
                return isDo;
            }
        });
    }

    /**
     * EventBus handler, registered in onCreate. The controller posts show/dismiss after each
     * new-list update and posts kReplyComment when a comment row is clicked.
     */
    public void onEvent(MessageEvent event) {
        if (event.getEventType() == MessageEvent.MessageEventType.kShowNoCommentView) {
            if (mTvNoContent.getVisibility() != View.VISIBLE) {
                mTvNoContent.setVisibility(View.VISIBLE);
            }
        } else if (event.getEventType() == MessageEvent.MessageEventType.kDismissNoCommentView) {
            if (View.GONE != mTvNoContent.getVisibility()) {
                mTvNoContent.setVisibility(View.GONE);
            }
        } else if (event.getEventType() == MessageEvent.MessageEventType.kReplyComment) {
            mReplySourceComment = (Comment) event.getData();
            // The hint names the reply target, and the next send goes out as a reply instead of a
            // new comment.
            mEtInput.setHint("回复 " + mReplySourceComment._writerName + ":");
            isReplyState = true;

            AndroidPlatformUtil.showSoftInput(mEtInput,this);
        }
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bnSendComment:
                onClickSendButton();
                break;
        }
    }

    private void onClickSendButton() {
        // Guests go to login instead; the typed text stays in the input.
        if (mAccount.isGuest()) {
            ActivityLogin.open(this, "请先登录哦");
        } else {
            String content = mEtInput.getText().toString();
            // Only an exactly empty string is rejected, so whitespace-only text is still sent.
            if (null == content || content.equals("")) {
                ToastUtil.showLENGTH_SHORT("还没有输入评论!");
            } else {
                AndroidPlatformUtil.hideSoftInput(this);
                // The input is cleared before dispatch; the controller's finish callbacks insert
                // the new comment or show the error.
                mEtInput.setText("");
                if(isReplyState) {
                    mCommentController.replyComment(mReplySourceComment._id,content);
                    // Reply mode covers one send only; the hint is reset later by
                    // keyboardStateChange once the keyboard closes with the input empty.
                    isReplyState = false;
                } else {
                    mCommentController.postComment(content);
                }
            }
        }
    }

    @Override
    public void keyboardStateChange(boolean isShow) {
        // When the keyboard closes with the input empty, leaves reply mode and restores the
        // default hint; if text remains, the reply target is kept.
        if(!isShow) {
            //清空状态
            if(TextUtils.isEmpty(mEtInput.getText().toString())) {
                mEtInput.setHint(kHintText);
                isReplyState = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        scrollView.unRegisterOnScrollViewScrollToBottom();
        // The controller's clear also drops its singleton, so the next screen gets a fresh
        // instance.
        mCommentController.clear();
        mCommentInitDataModel.unregisterGetCommentInitDataListener(this);
    }

    @Override
    public void onGetCommentInitDataFinish(boolean res, String msg) {
        if (res) {
            mCommentController.initViewWhenUpdateDataBy(mCommentInitDataModel);
            // Hot count is the hot array's length, while the new count is the model's total
            // comment count. The empty text shows only when both are 0: a hot array of 0 items
            // with a count of 3 leaves it hidden.
            int hotCount = 0;
            int newCount = 0;
            if (null != mCommentInitDataModel.getJSONHotComment()) {
                hotCount = mCommentInitDataModel.getJSONHotComment().length();
            }
            if (null != mCommentInitDataModel.getJSONNewComment()) {
                newCount = mCommentInitDataModel.getCommentCount();
            }
            if (0 == hotCount && 0 == newCount) {
                mTvNoContent.setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtil.showLENGTH_SHORT(msg);
        }
    }

}
