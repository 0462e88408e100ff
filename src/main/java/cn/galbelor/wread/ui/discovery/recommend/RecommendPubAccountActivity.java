/*
 * Screen where the user picks a public account, writes an optional reason of up to 200 characters
 * and posts a recommendation, either for a topic when the topic id is above 0 or on its own
 * otherwise. The account comes from the opening intent or from ActivitySearch, which is opened for
 * a result and whose chosen account is read back in onActivityResult. The nav bar's right button
 * runs the checks and the POST, and mTask keeps only one request in flight. On success the caller
 * gets RESULT_OK; a stand-alone recommendation also stores its time in the user preferences.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.search.ActivitySearch;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for user to recommend a PubAccount.
 */
public class RecommendPubAccountActivity extends ActivityBase implements View.OnClickListener {

    /**
     * Checked against the trimmed input in onClickNavRight, so surrounding spaces do not count;
     * the input hint also states this 200-character limit.
     */
    public static final int kMaxInputLength = 200;

    /** 如果用户给微信公众号推荐过，就把最后一次推荐时间写入配置文件 */
    public static final String kKeyLastRecommendTime = "key_last_recommend";

    private static final String kKeyPubAccount = "PubAccount";
    private static final String kKeyTopicId = "topicId";
    /**
     * Request code for ActivitySearch; onActivityResult only accepts a picked account when this
     * code comes back with RESULT_OK.
     */
    private static final int kRequestCodeSearch = 1;

    private EditText etInput;
    private TextView tvImport;
    private PubAccountBaseInfo mPubAccount;
    /** 如果是给专题页面推荐的公众号，则会有专题ID，否则topicId值应该<=0 */
    private long mTopicId;
    /**
     * Non-null while a recommend POST is in flight; onClickNavRight skips executeTask while it is
     * set, and the task listener clears it first.
     */
    private HttpTask mTask;

    /**
     * Open this activity
     * @param requestCode   which will set to startActivityForResult
     * @param topicId       if recommend a PubAccount to a topic page, this param will
     *                      be greater than 0, otherwise this param will not be greater than 0.
     * @param pubAccount    if recommend a PubAccount to a topic page, then this param could be null,
     *                      but if user special a PubAccount to be recommend, then this param cannot be null.
     */
    public static void open(Activity activity, int requestCode, long topicId, PubAccountBaseInfo pubAccount) {
        // The topic id is always put on the intent, so 0 or a negative value means no topic.
        Intent intent = new Intent(activity, RecommendPubAccountActivity.class);
        intent.putExtra(kKeyTopicId, topicId);
        // The account is added only when given; initData ignores a missing or
        // non-PubAccountBaseInfo extra and leaves mPubAccount null.
        if (pubAccount != null) {
            intent.putExtra(kKeyPubAccount, pubAccount);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the entry-source analytics label: a topic id above 0 means from a topic, otherwise
        // a preset account means from account details, else from discovery.
        if (mTopicId > 0) {
            UMAnalyticsHelper.reportEvent(this, "recommend_pubaccount", "推荐公众号页面进入事件_从专题");
        } else {
            if (mPubAccount == null) {
                UMAnalyticsHelper.reportEvent(this, "recommend_pubaccount", "推荐公众号页面进入事件_从发现");
            } else {
                UMAnalyticsHelper.reportEvent(this, "recommend_pubaccount", "推荐公众号页面进入事件_从公众号详情");
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.recommend_pubaccount_activity;
    }

    @Override
    protected boolean initData() {
        // A missing extra defaults to 0, which every topic check here treats as a stand-alone
        // recommendation.
        mTopicId = getIntent().getLongExtra(kKeyTopicId, 0);

        Serializable pubAccount = getIntent().getSerializableExtra(kKeyPubAccount);
        if (pubAccount instanceof PubAccountBaseInfo) {
            this.mPubAccount = (PubAccountBaseInfo)pubAccount;
        }

        return true;
    }

    @Override
    protected void getViews() {
        tvImport = (TextView) findViewById(R.id.tvImport);
        etInput = (EditText) findViewById(R.id.etInput);
    }

    @Override
    protected void initViews() {
        etInput.setHint("写下你的推荐理由吧(200字以内)");
        updateTvImport();
    }

    /**
     * With no account chosen, the label keeps whatever text the layout gives it.
     */
    private void updateTvImport() {
        if (mPubAccount != null) {
            tvImport.setText(mPubAccount._name);
        }
    }

    @Override
    protected void registerListeners() {
        tvImport.setOnClickListener(this);
        // Submitting only works if this right view has the id vgNavbarRight, because onClick only
        // calls onClickNavRight for that id.
        navBar.getRightView().setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        // The mode argument is not read; the day/night choice comes from the app attribute
        // manager.
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            this.tvImport.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_change_page, 0);
        } else {
            this.tvImport.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_change_page_night, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvImport:
                UMAnalyticsHelper.reportEvent(this, "recommend_pubaccount", "选择公众号 操作点击事件");
                // The topic id is passed on so the search screen can check the picked account
                // against the same topic before returning it.
                ActivitySearch.open(this, kRequestCodeSearch, ActivitySearch.kTypeRecommend, mTopicId);
                break;
            case R.id.vgNavbarRight:
                onClickNavRight();
                break;
            default:
                break;
        }
    }

    private void onClickNavRight() {
        String inputMsg = etInput.getText().toString().trim();
        // An account is required, but empty reason text is accepted; a trimmed text of 201
        // characters is rejected with a toast and nothing is sent.
        if (mPubAccount == null) {
            ToastUtil.showLENGTH_SHORT("请选择公众号");
        } else if(inputMsg.length() > kMaxInputLength){
            ToastUtil.showLENGTH_SHORT("您输入文字超过200字!");
        } else {
            // Repeated taps while a POST is running are ignored.
            if (mTask == null) {
                executeTask();
            }
        }
    }

    private void executeTask() {
        SDProgressHUD.showProgressHUB(this);
        String inputMsg = etInput.getText().toString().trim();

        // The body holds tid only for topic recommendations, plus pid (the account id) and the
        // trimmed text; a JSONException is only printed and the post still goes out.
        JSONObject object = new JSONObject();
        try {
            if (mTopicId > 0) {
                object.put("tid", mTopicId);
            }
            object.put("pid", mPubAccount._id);
            object.put("text", inputMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = null;
        // The endpoint follows the same topic-id test as tid, so topic posts and stand-alone posts
        // go to different paths.
        if (mTopicId > 0) {
            url = "/pubaccountRecommend/recommend_topic";
        } else {
            url = "/pubaccountRecommend/recommendPubaccount";
        }
        mTask = ServerHelper.post(url, object, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Cleared before anything else so a failed request can be submitted again.
                RecommendPubAccountActivity.this.mTask = null;
                SDProgressHUD.dismiss(RecommendPubAccountActivity.this);
                if (task.m_result._succ) {
                    String msg = task.m_result.succMsg();
                    // The server's success message is shown when present, otherwise a default
                    // success toast.
                    if (TextUtils.isEmpty(msg)) {
                        ToastUtil.showLENGTH_SHORT("推荐成功");
                    } else {
                        ToastUtil.showLENGTH_SHORT(msg);
                    }

                    // 如果用户是给一个微信公众号推荐的，则记录他最后一次推荐公众号的时间
                    if (mTopicId <= 0) {
                        SharedPreferences pref = AppInstances.getUserPreference();
                        long now = System.currentTimeMillis();
                        pref.edit().putLong(kKeyLastRecommendTime, now).commit();
                    }

                    // The caller sees RESULT_OK only after a successful post; on failure the
                    // screen stays open with the input kept.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        String inputMsg = etInput.getText().toString().trim();
        // With no account and empty text there is nothing to lose, so back leaves at once.
        if(mPubAccount==null && TextUtils.isEmpty(inputMsg)){
            super.onBackPressed();
            return;
        }
        // When SDAlertDlg.onBackPressed returns false, a confirm dialog is shown; only confirming
        // finishes, with no result set, so the caller gets RESULT_CANCELED.
        if(!SDAlertDlg.onBackPressed(this)){
            SDAlertDlg.showDlg("提示", "确定放弃本次操作?", this,
                    new SDAlertDlg.SDAlertDlgClickListener() {
                        @Override
                        public void onAlertDlgClicked(boolean isConfirm) {
                            if (isConfirm) {
                                RecommendPubAccountActivity.this.finish();
                            }
                        }
                    }, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the search request with RESULT_OK is handled; a cancelled search keeps the current
        // account.
        if (kRequestCodeSearch == requestCode
                && RESULT_OK == resultCode) {
            Serializable serializable = data.getExtras().getSerializable(ActivitySearch.kKeyPubAccount);
            if (serializable instanceof PubAccountBaseInfo) {
                // User select a PubAccount which he want to recommend.
                mPubAccount = (PubAccountBaseInfo) serializable;
                updateTvImport();
            } else {
                LogEx.e("公众号选择错误");
            }
        }
    }
}
