/*
 * Shows one recommendation of a public account: a scrolling header with the recommender, time,
 * reason, up count, the avatars of users who upped it and the account itself, followed by a
 * comment list and a comment input bar. open() packs the source and the recommendation into the
 * Intent, and initData reads them back. onCreate then requests fresh detail from the server, which
 * re-parses the recommendation in place, seeds the shared RecommendUpManager, rebuilds the member
 * list and redraws the header. Up state is shared with RecommendUpManager, and onUpStateUpdate
 * redraws from it. Item clicks set mReplySourceComment as the reply target; a successful post, or
 * hiding the keyboard with empty input, clears it.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.CommonListener;
import cn.cydevex.data.Picture;
import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.data.recommend.RecommendPubAccountInfo;
import cn.galbelor.wread.background.discovery.recommend.RecommendComments;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpManager;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpTask;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.picture.PictureImpl;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.common.ViewCommentItem;
import cn.galbelor.wread.ui.my.account.ActivityLogin;
import cn.galbelor.wread.ui.my.member.ActivityMember;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;
import cn.galbelor.wread.ui.utils.FormatUtils;
import cn.galbelor.wread.ui.utils.ShareHelper;
import cn.galbelor.wread.ui.widget.PictureView;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the header and nav views, as the up-state listener registered
 * with the shared RecommendUpManager, and as the item click and long-click listener of the comment
 * list.
 */
public class RecommendDetailActivity extends ActivityBase
        implements View.OnClickListener, RecommendUpManager.OnUpStateUpdateListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Both extras are required: initData casts them and immediately dereferences mFrom.topicId and
     * mRPubAccountInfo.id, so a missing extra throws NullPointerException.
     */
    private static final String kKeyRPubAccountInfo = "key_r_pubaccount_info";
    private static final String kKeyFrom = "from";
    /**
     * Default input hint, restored whenever the reply target is dropped.
     */
    private static final String kHintText = "发表评论...";
    /**
     * Together with the cap of 14 in MemberAdapter.getCount, the avatar grid shows at most two
     * rows of seven.
     */
    private static final int gvNumColumns = 7;

    /**
     * Entry point for other screens; both objects travel as serializable extras under the keys
     * above and are read back in initData.
     */
    public static void open(Context context, PubAccountFrom from, RecommendPubAccountInfo rPubInfo) {
        Intent intent = new Intent(context, RecommendDetailActivity.class);
        intent.putExtra(kKeyFrom, from);
        intent.putExtra(kKeyRPubAccountInfo, rPubInfo);
        context.startActivity(intent);
    }

    /**
     * Comment list; the inflated recommendation header is added as its first header row in
     * getViews, so it scrolls together with the comments.
     */
    private QueryListView lvComment;
    private CommentAdapter mCommentAdapter;

    private PictureView pvRecommenderAvatar;//推荐者头像
    private TextView tvRecommender;//推荐者名字
    private TextView tvRecommendTime;//推荐时间
    private TextView tvRText;//推荐理由
    private TextView tvUpCount;//up数量
    private View rlUp;
    private GridView gvUpMembers;//members
    private View dividerUpMembers;//members与评论list之间的分割线
    private PubAccountInRecommendDetail vPubAccount;
    private TextView tvUpTitle;//基本banner标题
    private View tvCommentTitle;//基本banner标题
    private LinearLayout mLinearInput;//输入框
    private EditText mEtInput;//输入框
    /**
     * Full-screen touch catcher; its listener in registerListeners hides the soft keyboard when a
     * tap lands outside the input bar.
     */
    private View vOverlay;

    //数据
    private RecommendPubAccountInfo mRPubAccountInfo;//推荐数据
    private RecommendComments mComments;//评论
    /**
     * Null means a top-level comment. onItemClick sets it, and it is cleared after a successful
     * post or when the keyboard hides with empty input.
     */
    private Comment mReplySourceComment;//回复原评论
    private MemberAdapter mMemberAdapter;
    /**
     * List order is display order. The server reply replaces the whole list, and the current user
     * is inserted at index 0 on up and removed on cancel.
     */
    private ArrayList<MemberUnit> mMembers = new ArrayList<MemberUnit>();//头像们
    private RecommendUpTask mRecommendUpTask; //对推荐的up逻辑
    private RecommendUpManager mRecommendUpManager;//对所有的推荐up的管理
    private PubAccountFrom mFrom;

    /**
     * Relies on super.onCreate having run initData, because mComments is used here. It reports the
     * page-entry event and then starts the two network loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UMAnalyticsHelper.reportEvent(this, "recommend_detail", "推荐详情 页面进入事件");

        // Skips both requests when the activity is already finishing.
        if (!isFinishing()) {
            //获取推荐up们的数据
            updateRPubAccountInfo();
            //获取评论数据
            mComments.refresh();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recommend_detail;
    }

    /**
     * Always returns true. It builds the comment list keyed by the topic id of the source and the
     * recommendation id.
     */
    @Override
    protected boolean initData() {
        mFrom = (PubAccountFrom) getIntent().getSerializableExtra(kKeyFrom);
        mRPubAccountInfo = (RecommendPubAccountInfo) getIntent().getSerializableExtra(kKeyRPubAccountInfo);
        mMemberAdapter = new MemberAdapter();
        mRecommendUpTask = RecommendUpTask.getInstance();
        mRecommendUpManager = AppInstances.getRecommendUpManager();

        mComments = new RecommendComments(mFrom.topicId, mRPubAccountInfo.id);
        mCommentAdapter = new CommentAdapter();

        return true;
    }

    /**
     * The header is inflated without a parent and attached with addHeaderView, while the list,
     * overlay and input bar come from the activity layout itself.
     */
    @Override
    protected void getViews() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_recommend_detail_header, null);
        pvRecommenderAvatar = (PictureView) view.findViewById(R.id.pvRecommenderAvatar);
        tvRecommender = (TextView) view.findViewById(R.id.tvRecommender);
        tvRecommendTime = (TextView) view.findViewById(R.id.tvRecommendTime);
        tvRText = (TextView) view.findViewById(R.id.tvRText);
        tvUpCount = (TextView) view.findViewById(R.id.tvUpCount);
        rlUp = view.findViewById(R.id.rlUp);
        gvUpMembers = (GridView) view.findViewById(R.id.gvUpMembers);
        dividerUpMembers = view.findViewById(R.id.dividerUpMembers);
        vPubAccount = (PubAccountInRecommendDetail) view.findViewById(R.id.vPubAccount);
        tvUpTitle = (TextView) view.findViewById(R.id.tvUpTitle);
        tvCommentTitle = view.findViewById(R.id.tvCommentTitle);
        lvComment = (QueryListView) findViewById(R.id.lvComment);
        lvComment.listView().addHeaderView(view);
        vOverlay = findViewById(R.id.vOverlay);
        mLinearInput = (LinearLayout) findViewById(R.id.llWrite);
        mEtInput = (EditText) findViewById(R.id.etInput);
    }

    /**
     * Draws the header from the Intent data first; the server reply later redraws it through
     * initRPubAccountViews.
     */
    @Override
    protected void initViews() {
        initRPubAccountViews();
        //gvMembers
        gvUpMembers.setNumColumns(gvNumColumns);
        gvUpMembers.setAdapter(mMemberAdapter);
        //评论的输入框
        navBar.setLeftTextView(mRPubAccountInfo.pubInfo._name);
        mEtInput.setHint(kHintText);
        //评论的List
        lvComment.disableHeaderView();
        lvComment.disableLoadFailView();
        lvComment.init(mComments, mCommentAdapter);
        //评论的Title
        updateViewCommentTitle();
        updateViewUpTitleAndMembers();
    }

    /**
     * Runs from initViews with the Intent data and again after the detail request succeeds, so it
     * resets every header field each time instead of assuming a blank view.
     */
    private void initRPubAccountViews() {
        //推荐者，推荐时间
        tvRecommender.setText(mRPubAccountInfo.mName);
        tvRecommendTime.setText(FormatUtils.formatRecommendDate(mRPubAccountInfo.mCreateTime));
        //推荐语
        if (TextUtils.isEmpty(mRPubAccountInfo.rText)) {
            tvRText.setVisibility(View.GONE);
        } else {
            tvRText.setVisibility(View.VISIBLE);
            tvRText.setText(mRPubAccountInfo.rText);
        }
        //up数量
        initUpView();
        //up栏
        updateViewUpTitleAndMembers();
        //avatar
        Picture avatar = AppInstances.getPictureManager().getPicture(PictureImpl.Type.kAvatar,
                mRPubAccountInfo.mRecommenderAvatarId);
        pvRecommenderAvatar.setData(avatar, ImageView.ScaleType.CENTER_CROP, true);
        pvRecommenderAvatar.setMaskBackgroundRes(R.drawable.avatar_mask);
        //PubAccount名字
        vPubAccount.setDataAndSkinMode(mRPubAccountInfo.pubInfo);
    }

    /**
     * Reads count and state from the shared RecommendUpManager rather than from mRPubAccountInfo,
     * so an up made elsewhere shows here too. There are four cases, skin mode times upped; for
     * example, day mode and upped gives a red count on the selected background.
     */
    private void initUpView() {
        //up的数量
        long id = mRPubAccountInfo.id;
        int upCount = mRecommendUpManager.getUpCountBy(id);
        boolean upped = mRecommendUpManager.getUpStateBy(id);

        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            if (upped) {
                // Appending "" makes the count a String; TextView.setText(int) would treat the
                // number as a resource id.
                tvUpCount.setText(upCount + "");
                rlUp.setBackgroundResource(R.drawable.up_select_selector);
                tvUpCount.setTextColor(getResources().getColor(R.color.bg_red_normal));
            } else {
                tvUpCount.setText(upCount + "");
                rlUp.setBackgroundResource(R.drawable.up_noselect_selector);
                tvUpCount.setTextColor(getResources().getColor(R.color.text_color_gray_92));
            }
        } else {
            if (upped) {
                tvUpCount.setText(upCount + "");
                rlUp.setBackgroundResource(R.drawable.up_select_selector_night);
                tvUpCount.setTextColor(getResources().getColor(R.color.bg_red_normal_night));
            } else {
                tvUpCount.setText(upCount + "");
                rlUp.setBackgroundResource(R.drawable.up_noselect_selector_night);
                tvUpCount.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            }
        }
    }

    /**
     * An empty member list hides the title, the grid and the divider. Otherwise the divider is
     * left to updateViewDividerUpMembers, which runs after the adapter is notified.
     */
    private void updateViewUpTitleAndMembers() {
        if (mMembers.size() == 0) {
            tvUpTitle.setVisibility(View.GONE);
            gvUpMembers.setVisibility(View.GONE);
            dividerUpMembers.setVisibility(View.GONE);
        } else {
            tvUpTitle.setVisibility(View.VISIBLE);
            gvUpMembers.setVisibility(View.VISIBLE);
        }
        mMemberAdapter.notifyDataSetChanged();
        updateViewDividerUpMembers();
    }

    /**
     * Called from initViews and on every comment list update, so the title appears only once at
     * least one comment exists.
     */
    private void updateViewCommentTitle() {
        if (mComments.itemCount() > 0) {
            tvCommentTitle.setVisibility(View.VISIBLE);
        } else {
            tvCommentTitle.setVisibility(View.GONE);
        }
        updateViewDividerUpMembers();
    }

    /**
     * The divider sits between the two sections, so it shows only when both are non-empty; with 3
     * members and 0 comments it stays hidden.
     */
    private void updateViewDividerUpMembers() {
        if (mMembers.size() > 0 && mComments.itemCount() > 0) {
            dividerUpMembers.setVisibility(View.VISIBLE);
        } else {
            dividerUpMembers.setVisibility(View.GONE);
        }
    }

    /**
     * Reapplies the account data and skin every time the screen comes back to the foreground, not
     * only at creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        vPubAccount.setDataAndSkinMode(mRPubAccountInfo.pubInfo);
    }

    /**
     * Every click target below is routed to onClick, which tells them apart by view id.
     */
    @Override
    protected void registerListeners() {
        findViewById(R.id.bnSendComment).setOnClickListener(this);
        lvComment.listView().setOnItemClickListener(this);
        lvComment.listView().setOnItemLongClickListener(this);

        tvRecommender.setOnClickListener(this);
        pvRecommenderAvatar.setOnClickListener(this);
        rlUp.setOnClickListener(this);
        vPubAccount.setOnClickListener(this);
        // onClick matches this view as R.id.vgNavbarRight, so sharing fires only if the nav bar's
        // right view carries that id.
        navBar.getRightView().setOnClickListener(this);

        // Paired with the unregister call in onDestroy; without it the shared manager would keep
        // calling back into a destroyed activity.
        mRecommendUpManager.registerOnUpStateUpdateListener(this);

        //评论
        mComments.registerOnListUpdateListener(new BaseList.OnListUpdateListener() {
            @Override
            public void onListUpdate() {
                // List callbacks can arrive after the user has left, so the view is not updated
                // once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                updateViewCommentTitle();
            }
        });


        //撤销评论输入框的监听
        vOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect rect = new Rect();
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    mLinearInput.getGlobalVisibleRect(rect);
                    if (rect.contains(x, y)) {
                        return false;
                    } else if (mIsKeyboardShowing) {
                        AndroidPlatformUtil.hideSoftInput(RecommendDetailActivity.this);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Picks the root background colour for the day or night skin.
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
     * Re-runs initUpView because the up background and count colour depend on the skin; the up
     * title colour and share icon also switch here.
     */
    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        vPubAccount.setSkinMode();
        initUpView();
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            tvUpTitle.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            navBar.setRightImageResource(R.drawable.icon_share);
        } else {
            tvUpTitle.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            navBar.setRightImageResource(R.drawable.icon_share_night);
        }
    }

    /**
     * Releases the picture and comment-item views that the adapters recorded. The null checks
     * cover an activity torn down before initData built them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMemberAdapter != null) {
            mMemberAdapter.clear();
        }
        if (mCommentAdapter != null) {
            mCommentAdapter.clear();
        }
        if (mRecommendUpManager != null) {
            mRecommendUpManager.unregisterOnUpStateUpdateListener(this);
        }
    }


    //////////////////////////////////Click///////////////////////////////////
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //发送评论
            case R.id.bnSendComment:
                onClickSendButton();
                break;
            //分享
            case R.id.vgNavbarRight:
                doSharePubAccount();
                break;
            //进入推荐者首页
            case R.id.pvRecommenderAvatar:
            // The avatar and the name both open the recommender's member page, using mId and not
            // the recommendation id.
            case R.id.tvRecommender:
                ActivityMember.open(this, mRPubAccountInfo.mId);
                break;
            //点赞或取消点赞
            case R.id.rlUp:
                onClickUpView();
                break;
            //进入公众号详情
            case R.id.vPubAccount:
                ActivityPubAccountDetail.open(this, mRPubAccountInfo.pubInfo, mFrom);
                break;
        }
    }

    /**
     * When the keyboard closes over empty input, the reply is abandoned and the hint reset.
     * Non-empty text keeps the reply target so the user can carry on.
     */
    @Override
    public void keyboardStateChange(boolean isShow) {
        if (!isShow && TextUtils.isEmpty(mEtInput.getText().toString())) {
            mEtInput.setHint(kHintText);
            mReplySourceComment = null;
        }
    }

    //发送评论
    private void onClickSendButton() {
        // Guests are sent to login and nothing is posted.
        if (AppInstances.getAccount().isGuest()) {//引导去登陆
            ActivityLogin.open(this, "请先登录哦");
        } else {//发送评论
            // Trimmed first, so input of only whitespace counts as empty and gets the toast.
            String content = mEtInput.getText().toString().trim();
            if (!TextUtils.isEmpty(content)) {//评论不为空
                AndroidPlatformUtil.hideSoftInput(this);
                SDProgressHUD.showProgressHUB(this, true);
                // Passes the reply target, or null for a top-level comment. On success the input
                // and target are cleared. On failure the text and target stay for a retry; the
                // progress HUD is dismissed either way.
                mComments.postComment(content, mReplySourceComment, new CommonListener() {
                    @Override
                    public void onFinish(boolean res, String tips) {
                        SDProgressHUD.dismiss(RecommendDetailActivity.this);
                        if (res) {
                            mReplySourceComment = null;
                            mEtInput.setHint(kHintText);
                            mEtInput.setText("");
                        }
                    }
                });
            } else {
                ToastUtil.showLENGTH_SHORT("还没有输入评论!");
            }
        }
    }

    //点赞or取消点赞
    private void onClickUpView() {
        // Chooses cancel or up from the manager's state, not from whether the user appears in
        // mMembers. On success only the avatar list is changed here.
        if (mRecommendUpManager.getUpStateBy(mRPubAccountInfo.id)) {
            //取消赞
            mRecommendUpTask.cancelUp(mFrom.topicId, mRPubAccountInfo.id, new RecommendUpTask.OnUpTaskListener() {
                @Override
                public void onTaskFinished(boolean succ, String msg) {
                    if (succ) {
                        //更新成员视图
                        setUpMemberViewStateBy(false);
                    } else {
                        ToastUtil.showLENGTH_SHORT(msg);
                    }
                }
            });
        } else {
            //赞
            mRecommendUpTask.up(mFrom.topicId, mRPubAccountInfo.id, new RecommendUpTask.OnUpTaskListener() {
                @Override
                public void onTaskFinished(boolean succ, String msg) {
                    if (succ) {
                        //更新成员视图
                        setUpMemberViewStateBy(true);
                    } else {
                        ToastUtil.showLENGTH_SHORT(msg);
                    }
                }
            });
        }
    }

    /**
     * Finds the current user in mMembers by user id. Upping adds the user only when absent, so
     * repeated ups never duplicate, and cancelling removes only when present. For members [5, 9],
     * user 7 upping gives [7, 5, 9], and cancelling restores [5, 9].
     */
    private void setUpMemberViewStateBy(boolean beUpped) {
        MemberUnit currentUnit = null;
        long userId = AppInstances.getAccount().getUserId();
        //查找membersArray中是否有自己在里面
        for (MemberUnit unit : mMembers) {
            if (unit.id == userId) {
                currentUnit = unit;
                break;
            }
        }
        if (beUpped) {
            if (null == currentUnit) {
                MemberUnit newUnit = new MemberUnit();
                newUnit.id = userId;
                newUnit.avatarId = AppInstances.getAccount().getAvatarId();
                mMembers.add(0, newUnit);
                updateViewUpTitleAndMembers();
            }
        } else {
            if (null != currentUnit) {
                mMembers.remove(currentUnit);
                updateViewUpTitleAndMembers();
            }
        }

    }

    //////////////////////////////////share////////////////////////////////////
    private void doSharePubAccount() {

        UMAnalyticsHelper.reportEvent(this, "recommend_detail", "推荐详情右上角 分享 点击事件");

        PubAccountBaseInfo shareInfo = mRPubAccountInfo.pubInfo;

        String targetUrl = ServerHelper.getShareUrlPrefix() + "recommend.html?id=" + shareInfo._id + "&rid="
                + mRPubAccountInfo.id;

        Bitmap bitmap = shareInfo.getCover().getBitmap();
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
        }

        String msg = "发现一个很不错的公众号《" + shareInfo._name + "》: " + mRPubAccountInfo.rText;

        ShareHelper helper = new ShareHelper(this);
        helper.setShareContent(msg, targetUrl, bitmap);
        helper.setExtraShareContent(msg, targetUrl);
        helper.show();
    }

    /////////////////////////onUpStateUpdate/////////////////////////////
    @Override
    public void onUpStateUpdate() {
        initUpView();
    }

    /////////////////////////获取当前页面的PubAccount的数据/////////////////////////////
    private void updateRPubAccountInfo() {
        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/pubaccountRecommend/recommendDetail");
        String token = AppInstances.getAccount().getToken();
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("rid", mRPubAccountInfo.id);
            if (mFrom.topicId > 0) {
                params.put("recomm_type", "topic");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(params);
        HttpTask task = new PostTask(url, engine, params, new cn.cydevex.netlib.HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ) {
                    //成功
                    JSONObject data = task.m_result._data;
                    //解析推荐项的内容
                    JSONObject info = data.optJSONObject("info");
                    // Re-parses into the same object the header reads from, so the following
                    // initRPubAccountViews shows the server values.
                    mRPubAccountInfo.parseJSONObject(info);
                    //up逻辑
                    mRecommendUpManager.add(mRPubAccountInfo.id, mRPubAccountInfo.beUpped,
                            mRPubAccountInfo.ups);//添加点赞数据
                    //up用户
                    JSONArray upMembersArray = data.optJSONArray("up_members");
                    // Cleared before refilling, so a reply without "up_members" leaves an empty
                    // list and hides the up section.
                    mMembers.clear();
                    for (int i = 0; upMembersArray != null && i < upMembersArray.length(); i++) {
                        try {
                            JSONObject unitJSON = upMembersArray.getJSONObject(i);
                            MemberUnit unit = new MemberUnit();
                            // optLong yields 0 for a missing key, so an entry without id or avatar
                            // still gets added with 0.
                            unit.id = unitJSON.optLong("id");
                            unit.avatarId = unitJSON.optLong("avatar");
                            mMembers.add(unit);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    //刷新头部
                    initRPubAccountViews();
                } else {
                    ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
                }
            }
        });
        task.execute();
    }

    //////////////////////////////////////////评论事件////////////////////////////////
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (view.getTag() instanceof Comment) {//setTag是为了得到评论的实际对象
            mReplySourceComment = (Comment) view.getTag();
            mEtInput.setHint("回复 " + mReplySourceComment._writerName + ":");
            AndroidPlatformUtil.showSoftInput(mEtInput, this);
        }
    }

    /**
     * Only the author may delete, and other users get a toast. It returns true for any comment
     * row, even a refused one, so the long press is consumed; non-comment rows return false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        boolean res = false;
        if (view.getTag() instanceof Comment) {
            final Comment comment = (Comment) view.getTag();
            Account account = AppInstances.getAccount();
            if (comment._writerID != account.getUserId()) {
                ToastUtil.showLENGTH_SHORT("无权删除别人评论");
            } else {
                // Passes the night dialog layout only in night mode.
                int resID = AppInstances.getAppAttriManager().currentSkinIsDayMode() ?
                        0 : R.layout.view_alert_dlg_night;
                SDAlertDlg.showDlg(resID, "提示", "确定要删除这条评论?", this, new SDAlertDlg.SDAlertDlgClickListener() {
                    @Override
                    public void onAlertDlgClicked(boolean isConfirm) {
                        if (isConfirm) {
                            deleteComment(comment);
                        }
                    }
                });
            }
            res = true;
        }
        return res;
    }

    /**
     * Shows a progress HUD until the request ends and reports tips only on failure.
     */
    private void deleteComment(Comment comment) {
        SDProgressHUD.showProgressHUB(this, true);
        mComments.deleteComment(comment, new CommonListener() {
            @Override
            public void onFinish(boolean res, String tips) {
                SDProgressHUD.dismiss(RecommendDetailActivity.this);
                if (!res) {
                    ToastUtil.showLENGTH_SHORT(tips);
                }
            }
        });
    }

    //////////////////////////////////////////////Adapter////////////////////////////////////////
    class CommentAdapter extends BaseAdapter implements Clearable {
        /**
         * Records each row created so onDestroy can clear it; recycled rows are already in the
         * set.
         */
        private HashSet<ViewCommentItem> views = new HashSet<>();

        @Override
        public int getCount() {
            return mComments.itemCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewCommentItem vComment;
            if (view == null) {
                vComment = new ViewCommentItem(RecommendDetailActivity.this);
                views.add(vComment);
            } else {
                vComment = (ViewCommentItem) view;
            }
            // The second argument is true only for the last row; with 5 comments, i = 4 gives 4 +
            // 1 == 5.
            vComment.setData((Comment) mComments.itemAt(i), i + 1 == mComments.itemCount());
            // The skin is reapplied on every bind so recycled rows follow the current mode.
            vComment.setSkinMode();
            return vComment;
        }

        @Override
        public void clear() {
            for (ViewCommentItem view : views) {
                view.clear();
            }
        }
    }

    /**
     * Feeds the avatar grid from mMembers. Each cell loads the member's avatar through the picture
     * manager and opens that member's page on click.
     */
    class MemberAdapter extends BaseAdapter implements Clearable {
        private LayoutInflater mInflater;
        private HashSet<PictureView> views = new HashSet<>();

        MemberAdapter() {
            mInflater = LayoutInflater.from(RecommendDetailActivity.this);
        }

        @Override
        public int getCount() {
            // With 7 columns this gives at most two rows; 20 members show only the first 14.
            return Math.min(mMembers.size(), 14);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            PictureView cover;
            if (view == null) {
                view = mInflater.inflate(R.layout.view_up_avatar, null);
                cover = (PictureView) view.findViewById(R.id.picCover);
            } else {
                cover = (PictureView) view.findViewById(R.id.picCover);
            }
            Picture pic = AppInstances.getPictureManager()
                    .getPicture(PictureImpl.Type.kAvatar, mMembers.get(position).avatarId);
            cover.setData(pic, ImageView.ScaleType.CENTER_CROP, true);
            cover.setMaskBackgroundRes(R.drawable.avatar_mask);
            // Each bind installs a fresh listener for the current position, replacing the one from
            // the cell's previous use. The member is looked up when the click happens.
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityMember.open(RecommendDetailActivity.this, mMembers.get(position).id);
                }
            });
            // Added on every bind; the HashSet keeps one entry per view for clearing in onDestroy.
            views.add(cover);
            return view;
        }

        @Override
        public void clear() {
            for (PictureView pic : views) {
                pic.clear();
            }
        }
    }

    /**
     * id is compared with the account's user id in setUpMemberViewStateBy, and avatarId is the key
     * for the avatar picture; both default to 0.
     */
    class MemberUnit {
        long id;
        long avatarId;
    }
}
